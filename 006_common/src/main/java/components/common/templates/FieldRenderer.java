/*
 * Loads and saves template definitions as XML through JAXB, and holds the ordered list of
 * RenderField entries that the subclasses write out. One JAXBContext is cached for each class.
 * Values reach the fields in two ways: by lookups on prefix and source field name, or by
 * reflection over an object in fillFieldValues. The clearing methods reset values to null between
 * records. Renderers call removePlaceHolders before writing, so PlaceHolder entries drop out of
 * headers and rows.
 */
package components.common.templates;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.stream.StreamSource;

/**
 * Base of all templates: a definition (XML file) holding the list of fields,
 * filled from objects by their source names and rendered by the subclasses.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class FieldRenderer {
	/**
	 * Shared cache keyed by the concrete class; it is only read and written inside the
	 * synchronized getContext, because a HashMap gives no thread safety of its own.
	 */
	private static final Map<Class<?>, JAXBContext> contexts = new HashMap<Class<?>, JAXBContext>();

	@XmlElement
	protected String tplVersion;
	@XmlElement(name = "field")
	protected List<RenderField> fields = new ArrayList<RenderField>();
	/**
	 * With XmlAccessType.NONE only the annotated tplVersion and fields are bound to XML, so
	 * tplPath and reportName are runtime state that is not saved.
	 */
	protected String tplPath;
	protected String reportName = "";

	/**
	 * Creates a context for a class on first use and reuses it afterwards, so loadDefinition and
	 * saveDefinition share one context for each renderer class.
	 */
	private static synchronized JAXBContext getContext(Class<?> cls) throws JAXBException {
		JAXBContext ctx = contexts.get(cls);
		if (ctx == null) {
			ctx = JAXBContext.newInstance(cls);
			contexts.put(cls, ctx);
		}
		return ctx;
	}

	/**
	 * Load a template definition of the given class from an XML file
	 * (the root element name is not checked, so definitions can be shared by renderers).
	 */
	public static <T extends FieldRenderer> T loadDefinition(String fileName, Class<T> cls) throws XMLStreamException, IOException {
		File file = new File(fileName);
		// Checking the file first gives a missing definition an IOException that names the path,
		// instead of a JAXB error.
		if (!file.isFile()) {
			throw new IOException("Template definition not found: " + fileName);
		}
		try {
			T tpl = getContext(cls).createUnmarshaller().unmarshal(new StreamSource(file), cls).getValue();
			tpl.tplPath = fileName;
			return tpl;
		} catch (JAXBException e) {
			// JAXB failures become XMLStreamException so callers handle one exception type on load
			// and save; the JAXB exception stays attached as the cause.
			throw new XMLStreamException(e.getLocalizedMessage(), e);
		}
	}

	public void saveDefinition(String fileName) throws XMLStreamException, IOException {
		try {
			// getClass() is the runtime subclass, so a CSVFile also saves its separator and
			// encoding elements.
			Marshaller marshaller = getContext(getClass()).createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
			marshaller.marshal(this, new File(fileName));
		} catch (JAXBException e) {
			throw new XMLStreamException(e.getLocalizedMessage(), e);
		}
	}

	public String getTplVersion() {
		return tplVersion;
	}

	public void setTplVersion(String tplVersion) {
		this.tplVersion = tplVersion;
	}

	public String getTplPath() {
		return tplPath;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public List<RenderField> getFieldList() {
		return fields;
	}

	public RenderField getFieldBySourceName(String sourceField) {
		// The empty prefix stands for fields without a prefix; RenderField.getPrefix maps a null
		// prefix to "", so both match here.
		return getFieldBySourceName("", sourceField);
	}

	public RenderField getFieldBySourceName(String prefix, String sourceField) {
		for (RenderField f : fields) {
			// Only the first field matching both prefix and source field is returned; a null
			// prefix is treated as "".
			if (f.getPrefix().equals(prefix == null ? "" : prefix) && f.getSourceField().equals(sourceField)) {
				return f;
			}
		}
		return null;
	}

	public int getFieldIndex(RenderField field) {
		// RenderField does not override equals, so this finds the position of this very instance,
		// or -1.
		return field == null ? -1 : fields.indexOf(field);
	}

	public void addField(int index, String name, String sourceField, String prefix, FieldTypes type, String format) {
		// An empty source object makes the field match any object in fillFieldValues (see
		// RenderField.matchesObject).
		addField(index, name, sourceField, "", prefix, type, format);
	}

	public void addField(int index, String name, String sourceField, String sourceObject, String prefix, FieldTypes type, String format) {
		// The index must lie between 0 and the list size; the fields after it shift one place to
		// the right.
		fields.add(index, new RenderField(name, sourceField, sourceObject, prefix, type, format));
	}

	/**
	 * Drop the fields that only mark a position, before rendering
	 */
	public void removePlaceHolders() {
		fields.removeIf(f -> f.getType() == FieldTypes.PlaceHolder);
	}

	public void clearFieldValues() {
		for (RenderField f : fields) {
			f.setValue(null);
		}
	}

	public void clearFieldValues(String sourceObject) {
		for (RenderField f : fields) {
			if (f.getSourceObject().equals(sourceObject)) {
				f.setValue(null);
			}
		}
	}

	public void clearFieldValues(String prefix, String sourceObject) {
		for (RenderField f : fields) {
			// Unlike the lookups by source name, the prefix is not mapped from null here, so a
			// null prefix clears no field.
			if (f.getPrefix().equals(prefix) && f.getSourceObject().equals(sourceObject)) {
				f.setValue(null);
			}
		}
	}

	public void setFieldValueBySourceName(String sourceField, Object value) {
		setFieldValueBySourceName("", sourceField, value);
	}

	public void setFieldValueBySourceName(String prefix, String sourceField, Object value) {
		// Unlike getFieldBySourceName, every matching field gets the value, so duplicate entries
		// stay in step.
		for (RenderField f : fields) {
			if (f.getPrefix().equals(prefix == null ? "" : prefix) && f.getSourceField().equals(sourceField)) {
				f.setValue(value);
			}
		}
	}

	/**
	 * Fill the fields of the given prefix whose source object matches obj
	 * with the values of obj's members (field or getter) named by their source field.
	 */
	public void fillFieldValues(Object obj, String prefix) {
		// A null object leaves every field value as it was.
		if (obj == null) {
			return;
		}
		for (RenderField f : fields) {
			// Placeholders are skipped, and matchesObject compares the simple names of the
			// object's class and its super classes with the field's source object.
			if (f.getType() != FieldTypes.PlaceHolder && f.getPrefix().equals(prefix == null ? "" : prefix) && f.matchesObject(obj)) {
				try {
					// A declared instance field of any visibility is tried first, searching the
					// superclasses too, and a public getter is only the fallback; e.g. source
					// field "tonerColor" with no such field calls getTonerColor().
					Field member = findField(obj.getClass(), f.getSourceField());
					if (member != null) {
						// Needed to read private or protected fields of the object.
						member.setAccessible(true);
						f.setValue(member.get(obj));
					} else {
						String name = f.getSourceField();
						if (name.isEmpty()) {
							continue;
						}
						// getMethod finds public methods only, inherited ones included.
						Method getter = obj.getClass().getMethod("get" + name.substring(0, 1).toUpperCase() + name.substring(1));
						f.setValue(getter.invoke(obj));
					}
				} catch (NoSuchMethodException e) {
					// the object has no such member: the field keeps its value
				} catch (ReflectiveOperationException e) {
					// Other reflection failures, such as a getter that throws, abort the whole
					// fill as an unchecked exception.
					throw new IllegalStateException("Cannot read " + f.getSourceField() + " of " + obj.getClass().getSimpleName(), e);
				}
			}
		}
	}

	/**
	 * Searches upward from the given class, so a subclass field hides a superclass field of the
	 * same name; static fields are skipped so only per-object values are read.
	 */
	protected static Field findField(Class<?> cls, String name) {
		for (; cls != null; cls = cls.getSuperclass()) {
			for (Field f : cls.getDeclaredFields()) {
				if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers())) {
					return f;
				}
			}
		}
		return null;
	}
}
