/*
 * Writes records as XML through a StAX writer. openOut starts the document and the root element,
 * each renderLine adds one line element with one child per field, and closeOut ends both elements
 * and closes the file. Indentation comes from the newline and tab characters written between
 * elements.
 */
package components.common.tplRenderer;

import components.common.templates.FieldRenderer;
import components.common.templates.RenderField;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * XML file: a root element holding one line element per rendered record,
 * with one child element per field (named by the field name).
 */
@XmlRootElement
public class XMLFile extends FieldRenderer {
	/**
	 * rootElement and lineElement are saved in the definition, so each template can name its own
	 * elements.
	 */
	@XmlElement
	protected String rootElement = "list";
	@XmlElement
	protected String lineElement = "line";
	private OutputStream out;
	private XMLStreamWriter writer;

	public void openOut(String fileName) throws IOException, XMLStreamException {
		// Removes placeholders, so only real fields become child elements.
		removePlaceHolders();
		out = new FileOutputStream(fileName);
		writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
		writer.writeStartDocument("UTF-8", "1.0");
		writer.writeCharacters("\n");
		writer.writeStartElement(rootElement);
	}

	public void renderLine() throws XMLStreamException {
		writer.writeCharacters("\n\t");
		writer.writeStartElement(lineElement);
		for (RenderField f : fields) {
			writer.writeCharacters("\n\t\t");
			// The field name is used as the element name unchanged, so it has to be a valid XML
			// name.
			writer.writeStartElement(f.getName());
			writer.writeCharacters(f.render());
			writer.writeEndElement();
		}
		writer.writeCharacters("\n\t");
		writer.writeEndElement();
	}

	public void closeOut() throws IOException, XMLStreamException {
		writer.writeCharacters("\n");
		writer.writeEndElement();
		writer.writeEndDocument();
		// Closing an XMLStreamWriter does not close its underlying stream, so out is closed
		// separately.
		writer.close();
		out.close();
	}
}
