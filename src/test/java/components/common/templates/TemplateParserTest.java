/*
 * Loads a template definition from an XML file, fills its fields from a Device object and renders
 * the placeholders, once without a prefix and once with the counter prefix.
 */
package components.common.templates;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplateParserTest {
	static class Device {
		String ipAddress = "10.0.0.9";
		private int pages = 42;
		public String getModel() { return "M1"; }
	}

	@Test
	void fillsTemplateFieldsFromObject(@TempDir Path dir) throws Exception {
		Path def = dir.resolve("tpl.xml");
		Files.writeString(def, "<templateParser><tplVersion>1.0</tplVersion>"
				+ "<field name=\"ip\" sourceObject=\"Device\" sourceField=\"ipAddress\"/>"
				+ "<field name=\"model\" sourceObject=\"Device\" sourceField=\"model\"/>"
				+ "<field name=\"pages\" sourceObject=\"Device\" sourceField=\"pages\" prefix=\"counter\" format=\"#,##0\"/>"
				+ "<field name=\"other\" sourceObject=\"Toner\" sourceField=\"ipAddress\"/></templateParser>");
		TemplateParser tpl = FieldRenderer.loadDefinition(def.toString(), TemplateParser.class);
		tpl.setTemplate("${ipAddress} ${model} ${counter.pages} [${unknown}]");
		// With no prefix, the counter-prefixed pages field stays empty and the unknown placeholder
		// renders as nothing; model comes from getModel, since Device has no such field.
		tpl.fillFieldValues(new Device(), null);
		assertEquals("10.0.0.9 M1  []", tpl.parseTemplate());
		tpl.fillFieldValues(new Device(), "counter");
		assertEquals("10.0.0.9 M1 42 []", tpl.parseTemplate(tpl.getTemplate()));
		// The fourth field names Toner as its source object, so a Device leaves it null.
		assertNull(tpl.getFieldList().get(3).getValue());
	}
}
