package components.common.tplRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A template renderer writing and reading files line by line
 */
public interface IORenderer {

	void openOut(String fileName) throws IOException;

	void openOut(OutputStream stream) throws IOException;

	void renderLine() throws IOException;

	/** render a line in the given colour name (BLACK, RED, ...) where the format knows colours */
	void renderLine(String color) throws IOException;

	void closeOut() throws IOException;

	void openIn(InputStream stream) throws IOException;

	void readHeader() throws IOException;

	boolean readLine() throws IOException;

	void closeIn() throws IOException;

	/** number of the line read last */
	int getLine();
}
