package components.common.tplRenderer;

import components.common.templates.FieldRenderer;
import components.common.templates.RenderField;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

/**
 * HTML table: a header row with the field names and one row per rendered record,
 * written to a file or kept as string (to be placed into a mail body).
 */
@XmlRootElement
public class HTMLTable extends FieldRenderer {
	private boolean stringWriter = false;
	private Writer writer = null;

	public static HTMLTable loadDefinition(String fileName) throws XMLStreamException, IOException {
		return loadDefinition(fileName, HTMLTable.class);
	}

	public void setStringWriter(boolean stringWriter) {
		this.stringWriter = stringWriter;
	}

	/**
	 * Open the output: the file, or a string when the string writer is set
	 */
	public void open(String fileName) throws IOException {
		writer = stringWriter ? new StringWriter() : new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8");
	}

	public void renderTableStart(String style) throws IOException {
		writer.write("<table border=\"1\" cellspacing=\"0\" cellpadding=\"3\"" + (style == null || style.isEmpty() ? "" : " style=\"" + style + "\"") + ">\n");
	}

	public void renderTableHeader() throws IOException {
		removePlaceHolders();
		writer.write("<tr>");
		for (RenderField f : fields) {
			writer.write("<th>" + escape(f.getName()) + "</th>");
		}
		writer.write("</tr>\n");
	}

	public void renderTableLine() throws IOException {
		renderTableLine(null);
	}

	/**
	 * Render a row, in the given colour name (BLACK, RED, ...) when set
	 */
	public void renderTableLine(String color) throws IOException {
		writer.write(color == null ? "<tr>" : "<tr style=\"color:" + color.toLowerCase().replaceAll("[ _]", "") + "\">");
		for (RenderField f : fields) {
			writer.write("<td>" + escape(f.render()) + "</td>");
		}
		writer.write("</tr>\n");
	}

	public void renderTableEnd() throws IOException {
		writer.write("</table>\n");
	}

	public void close() throws IOException {
		writer.flush();
		if (!stringWriter) {
			writer.close();
		}
	}

	public String getString() {
		return stringWriter && writer != null ? writer.toString() : "";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
