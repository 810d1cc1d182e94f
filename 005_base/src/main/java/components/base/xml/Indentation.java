package components.base.xml;

/**
 * Contract for setting and reading the indent and line-break strings, with two spaces and "\n"
 * given as constants.
 */
public interface Indentation
{
	public final static String DEFAULT_INDENT = "  ";
	public final static String NORMAL_END_OF_LINE = "\n";
	
	void setIndent(String indent);
	String getIndent();
	void setNewLine(String newLine);
	String getNewLine();
}
