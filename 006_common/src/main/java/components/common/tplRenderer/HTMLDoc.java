package components.common.tplRenderer;

import components.common.templates.TemplateParser;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

/**
 * HTML document: a template body (.html) whose ${...} placeholders are filled
 * from the fields of its definition and written to a file.
 */
@XmlRootElement
public class HTMLDoc extends TemplateParser {
	private Writer writer = null;

	public static HTMLDoc loadDefinition(String fileName) throws XMLStreamException, IOException {
		return loadDefinition(fileName, HTMLDoc.class);
	}

	public void open(String fileName) throws IOException {
		writer = new OutputStreamWriter(new FileOutputStream(fileName), tplEncoding);
	}

	/**
	 * Parse the template and write the result
	 */
	public void render() throws IOException {
		parseTemplate();
		renderParsed();
	}

	/**
	 * Write the text parsed so far
	 */
	public void renderParsed() throws IOException {
		writer.write(getParsed());
	}

	public void close() throws IOException {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}
}
