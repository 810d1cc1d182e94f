/*
 * Writes and reads separator-delimited text files for the template's field list. openOut writes a
 * header line of field names, each renderLine writes one record from the fields' rendered values,
 * and closeOut flushes. For reading, openIn is called, then readHeader, then readLine repeatedly;
 * each passes its parsed record to the FieldReader base through setHeader or setLineValues. Values
 * holding the separator, quotes or line breaks are quoted with doubled quotes, and readRecord
 * undoes this.
 */
package components.common.tplRenderer;

import components.common.templates.FieldReader;
import components.common.templates.RenderField;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

/**
 * CSV file: a header line with the field names, then one line per rendered record;
 * reads such files back.
 */
@XmlRootElement
public class CSVFile extends FieldReader implements IORenderer {
	/**
	 * May be longer than one character; readRecord matches it with startsWith and writeRecord
	 * checks values for it as a whole.
	 */
	@XmlElement
	protected String separator = ";";
	@XmlElement
	protected String encoding = "UTF-8";
	private Writer writer = null;
	/**
	 * Set only when openOut opened the file itself, so closeOut closes only streams this class
	 * created and leaves a caller's stream open after the flush.
	 */
	private OutputStream ownStream = null;
	private BufferedReader reader = null;
	/**
	 * Incremented once per record in readRecord, so continuation lines of a quoted value do not
	 * add to it, while skipped blank lines do.
	 */
	private int line = 0;

	public static CSVFile loadDefinition(String fileName) throws XMLStreamException, IOException {
		return loadDefinition(fileName, CSVFile.class);
	}

	@Override
	public void openOut(String fileName) throws IOException {
		ownStream = new FileOutputStream(fileName);
		openOut(ownStream);
	}

	@Override
	public void openOut(OutputStream stream) throws IOException {
		// Placeholders are removed before the header is written, so the header and every later row
		// have the same columns.
		removePlaceHolders();
		writer = new BufferedWriter(new OutputStreamWriter(stream, encoding));
		List<String> names = new ArrayList<String>();
		for (RenderField f : fields) {
			names.add(f.getName());
		}
		writeRecord(names);
	}

	@Override
	public void renderLine() throws IOException {
		List<String> values = new ArrayList<String>();
		for (RenderField f : fields) {
			values.add(f.render());
		}
		writeRecord(values);
	}

	@Override
	public void renderLine(String color) throws IOException {
		renderLine();
	}

	private void writeRecord(List<String> values) throws IOException {
		for (int i = 0; i < values.size(); i++) {
			String v = values.get(i);
			// Example: with separator ";" the value a"b;c is written as "a""b;c"; values without
			// special characters are written bare.
			if (v.contains(separator) || v.contains("\"") || v.contains("\n") || v.contains("\r")) {
				v = "\"" + v.replace("\"", "\"\"") + "\"";
			}
			writer.write(i > 0 ? separator + v : v);
		}
		// Records end in CRLF whatever the platform.
		writer.write("\r\n");
	}

	@Override
	public void closeOut() throws IOException {
		// The flush is required because of the BufferedWriter; the writer itself is not closed, so
		// a stream passed in by the caller stays usable.
		writer.flush();
		if (ownStream != null) {
			ownStream.close();
			ownStream = null;
		}
	}

	@Override
	public void openIn(InputStream stream) throws IOException {
		reader = new BufferedReader(new InputStreamReader(stream, encoding));
		line = 0;
	}

	@Override
	public void readHeader() throws IOException {
		List<String> names = readRecord();
		if (names != null && !names.isEmpty()) {
			// Removes a byte order mark from the start of the first header name, which a UTF-8
			// file may carry; otherwise the first column name would not match.
			names.set(0, names.get(0).replace("\uFEFF", ""));
			setHeader(names);
		}
	}

	@Override
	public boolean readLine() throws IOException {
		List<String> values = readRecord();
		// Skips lines whose only value is blank; a line that holds only separators yields several
		// empty values and is kept.
		while (values != null && values.size() == 1 && values.get(0).trim().isEmpty()) {
			values = readRecord();
		}
		if (values == null) {
			return false;
		}
		setLineValues(values);
		return true;
	}

	/**
	 * Read one record, quoted values may hold separators, quotes ("") and line breaks
	 */
	private List<String> readRecord() throws IOException {
		String text = reader.readLine();
		if (text == null) {
			return null;
		}
		line++;
		List<String> values = new ArrayList<String>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; ; i++) {
			if (i == text.length()) {
				// At the end of a text line inside open quotes, the next line is joined with '\n'
				// as part of the value; if the input ends there, the value read so far is kept.
				String next = quoted ? reader.readLine() : null;
				if (next == null) {
					break;
				}
				value.append('\n');
				text = next;
				// -1 so that the loop's i++ restarts at index 0 of the new line.
				i = -1;
				continue;
			}
			char c = text.charAt(i);
			if (quoted) {
				if (c != '"') {
					value.append(c);
				} else if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
					value.append('"');
					i++;
				} else {
					quoted = false;
				}
			} else if (c == '"') {
				quoted = true;
			} else if (text.startsWith(separator, i)) {
				values.add(value.toString());
				value.setLength(0);
				// Skips the rest of a separator that is longer than one character.
				i += separator.length() - 1;
			} else {
				value.append(c);
			}
		}
		// The last value is added after the loop, so "a;" gives ["a", ""] and an empty line gives
		// [""].
		values.add(value.toString());
		return values;
	}

	@Override
	public void closeIn() throws IOException {
		reader.close();
	}

	@Override
	public int getLine() {
		return line;
	}
}
