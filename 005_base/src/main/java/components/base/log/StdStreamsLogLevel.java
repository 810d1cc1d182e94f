package components.base.log;

import java.util.logging.Level;

// Log level of lines written to the redirected standard streams
public class StdStreamsLogLevel extends Level {

	public static final Level STDOUT = new StdStreamsLogLevel("STDOUT", Level.INFO.intValue() + 53);

	private StdStreamsLogLevel(String name, int value) {
		super(name, value);
	}
}
