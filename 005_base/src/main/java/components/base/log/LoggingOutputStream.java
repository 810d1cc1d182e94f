/*
 * Collects written bytes and, on each flush, logs them as one record at the given level.
 */
package components.base.log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

// Output stream that hands each flushed line to a logger (System.out redirected into the log)
public class LoggingOutputStream extends ByteArrayOutputStream {

	private static final String lineSeparator = System.getProperty("line.separator");

	private final Logger logger;
	private final Level level;

	public LoggingOutputStream(Logger logger, Level level) {
		this.logger = logger;
		this.level = level;
	}

	@Override
	public synchronized void flush() throws IOException {
		super.flush();
		String record = this.toString();
		// The buffer is emptied before logging, so the next flush starts with fresh text even if
		// the logger throws.
		super.reset();
		// A flush of nothing, or of a bare line break as println() writes it, logs nothing.
		if (record.isEmpty() || record.equals(lineSeparator)) {
			return;
		}
		// Only one trailing separator is removed: "abc\n" is logged as "abc".
		if (record.endsWith(lineSeparator)) {
			record = record.substring(0, record.length() - lineSeparator.length());
		}
		logger.logp(level, "", "", record);
	}
}
