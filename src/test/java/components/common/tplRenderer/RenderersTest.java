/*
 * Checks that the CSV, XLS, HTML table and XML renderers write the same two rows from one
 * definition, and that CSV and XLS read those rows back into objects. Each renderer is loaded from
 * a shared definition, with a Pages column added at the placeholder's position. The last test
 * loads every shipped template, picking the renderer class by its subfolder, and fills each field
 * of the HTML documents.
 */
package components.common.tplRenderer;

import static org.junit.jupiter.api.Assertions.*;

import components.common.templates.FieldRenderer;
import components.common.templates.FieldTypes;
import components.common.templates.RenderField;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RenderersTest {
	static class Row {
		String ip;
		long pages;
		Row(String ip, long pages) { this.ip = ip; this.pages = pages; }
	}

	/**
	 * The second address holds the separator and double quotes, so each format has to quote or
	 * escape it.
	 */
	static final Row[] ROWS = { new Row("10.0.0.1", 5), new Row("10.0.0.2; \"x\"", 7) };

	@TempDir
	Path dir;

	private <T extends FieldRenderer> T load(Class<T> cls) throws Exception {
		Path def = dir.resolve("def.xml");
		Files.writeString(def, "<CSVFile><separator>;</separator><field name=\"IP\" sourceObject=\"Row\" sourceField=\"ip\"/>"
				+ "<field name=\"marker\" sourceField=\"tCounters\" type=\"PlaceHolder\"/></CSVFile>");
		T tpl = FieldRenderer.loadDefinition(def.toString(), cls);
		// extended columns go before the placeholder, which is dropped on output
		tpl.addField(tpl.getFieldIndex(tpl.getFieldBySourceName("tCounters")), "Pages", "pages", "Row", "", FieldTypes.Long, "");
		return tpl;
	}

	private void render(FieldRenderer tpl, IORenderer out) throws Exception {
		for (Row r : ROWS) {
			// Cleared for each row so that no value from the previous row carries over; RED is
			// passed as the line's color.
			tpl.clearFieldValues();
			tpl.fillFieldValues(r, null);
			out.renderLine("RED");
		}
		out.closeOut();
	}

	private <T extends FieldRenderer & IORenderer> void roundTrip(Class<T> cls, byte[] data) throws Exception {
		T in = load(cls);
		in.openIn(new ByteArrayInputStream(data));
		in.readHeader();
		assertTrue(((components.common.templates.FieldReader) in).matchesDefinition());
		for (Row r : ROWS) {
			assertTrue(in.readLine());
			// Starts empty, so both values must come from the line just read.
			Row got = new Row(null, 0);
			((components.common.templates.FieldReader) in).getFieldValues(got, null);
			assertEquals(r.ip, got.ip);
			assertEquals(r.pages, got.pages);
		}
		// Only two rows were written, so a third read fails.
		assertFalse(in.readLine());
	}

	@Test
	void csvHoldsRowsAndReadsBack() throws Exception {
		CSVFile csv = load(CSVFile.class);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		csv.openOut(out);
		render(csv, csv);
		String text = out.toString(StandardCharsets.UTF_8);
		// The header lists IP and Pages but not the marker. The second IP is quoted because it
		// holds the separator, with its inner quotes doubled, and every line ends in CR LF.
		assertEquals("IP;Pages\r\n10.0.0.1;5\r\n\"10.0.0.2; \"\"x\"\"\";7\r\n", text);
		roundTrip(CSVFile.class, out.toByteArray());
	}

	@Test
	void xlsHoldsRowsAndReadsBack() throws Exception {
		XLSFile xls = load(XLSFile.class);
		xls.setReportName("Report");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		xls.openOut(out);
		render(xls, xls);
		roundTrip(XLSFile.class, out.toByteArray());
	}

	@Test
	void htmlTableHoldsRows() throws Exception {
		HTMLTable tbl = load(HTMLTable.class);
		// Output is collected in a string, read back with getString after close.
		tbl.setStringWriter(true);
		tbl.open("");
		tbl.renderTableStart("");
		tbl.renderTableHeader();
		for (Row r : ROWS) {
			tbl.fillFieldValues(r, null);
			tbl.renderTableLine("RED");
		}
		tbl.renderTableEnd();
		tbl.close();
		String html = tbl.getString();
		assertTrue(html.contains("<tr><th>IP</th><th>Pages</th></tr>"), html);
		// The RED line color appears as an inline red style on the row.
		assertTrue(html.contains("<tr style=\"color:red\"><td>10.0.0.1</td><td>5</td></tr>"), html);
		// Double quotes in a cell are escaped as &quot;.
		assertTrue(html.contains("<td>10.0.0.2; &quot;x&quot;</td><td>7</td>"), html);
	}

	@Test
	void xmlFileHoldsRows() throws Exception {
		XMLFile xml = load(XMLFile.class);
		Path file = dir.resolve("out.xml");
		xml.openOut(file.toString());
		for (Row r : ROWS) {
			xml.fillFieldValues(r, "");
			xml.renderLine();
		}
		xml.closeOut();
		String text = Files.readString(file);
		assertTrue(text.contains("<line>\n\t\t<IP>10.0.0.1</IP>\n\t\t<Pages>5</Pages>\n\t</line>"), text);
		assertTrue(text.contains("<IP>10.0.0.2; \"x\"</IP>"), text);
	}

	@Test
	void shippedTemplatesLoadAndFillEveryPlaceholder() throws Exception {
		Path root = Path.of("templates");
		for (Path p : (Iterable<Path>) Files.walk(root).filter(f -> f.toString().endsWith(".xml"))::iterator) {
			// The first subfolder below templates decides the renderer; files directly in
			// templates get an empty name and so load as HTMLDoc.
			String dir = root.relativize(p).getNameCount() > 1 ? root.relativize(p).getName(0).toString() : "";
			// For example, bodyTables gives HTMLTable, and import or any folder ending in Files
			// other than xmlFiles gives CSVFile.
			Class<? extends FieldRenderer> cls = dir.equals("bodyTables") ? HTMLTable.class : dir.equals("xmlFiles") ? XMLFile.class
					: dir.equals("xlsLabels") ? XLSTemplate.class : dir.endsWith("Files") || dir.equals("import") ? CSVFile.class : HTMLDoc.class;
			FieldRenderer tpl = FieldRenderer.loadDefinition(p.toString(), cls);
			assertEquals("1.0", tpl.getTplVersion(), p.toString());
			assertFalse(tpl.getFieldList().isEmpty(), p.toString());
			if (tpl instanceof HTMLDoc) {
				HTMLDoc doc = (HTMLDoc) tpl;
				// The HTML body sits beside the definition under the same name, ending in .html.
				doc.loadTemplateBody(p.toString().replace(".xml", ".html"));
				for (RenderField f : doc.getFieldList()) {
					// Every field gets the value v, so any ${ left after parsing is a placeholder
					// that no field covers.
					doc.setFieldValueBySourceName(f.getPrefix(), f.getSourceField(), "v");
				}
				assertFalse(doc.parseTemplate().contains("${"), p.toString());
			}
		}
	}
}
