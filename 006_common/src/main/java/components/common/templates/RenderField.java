package components.common.templates;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One field (column / placeholder) of a template definition: its display name,
 * where its value comes from (sourceObject class, sourceField member, prefix of the
 * filling call), its type and format, and the value filled in.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class RenderField {
	public static final String DATE_FORMAT = "dd.MM.yyyy HH:mm";

	@XmlAttribute
	private String name = "";
	@XmlAttribute
	private String sourceObject = "";
	@XmlAttribute
	private String sourceField = "";
	@XmlAttribute
	private String prefix = "";
	@XmlAttribute
	private FieldTypes type = FieldTypes.String;
	@XmlAttribute
	private String format = "";
	private Object value = null;

	public RenderField() {
	}

	public RenderField(String name, String sourceField, String sourceObject, String prefix, FieldTypes type, String format) {
		this.name = name;
		this.sourceField = sourceField;
		this.sourceObject = sourceObject == null ? "" : sourceObject;
		this.prefix = prefix == null ? "" : prefix;
		this.type = type;
		this.format = format == null ? "" : format;
	}

	public String getName() {
		return name;
	}

	public String getSourceField() {
		return sourceField;
	}

	public String getSourceObject() {
		return sourceObject == null ? "" : sourceObject;
	}

	public String getPrefix() {
		return prefix == null ? "" : prefix;
	}

	public FieldTypes getType() {
		return type;
	}

	public void setType(FieldTypes type) {
		this.type = type;
	}

	public String getFormat() {
		return format;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * True when values of the object may fill this field: no source object given
	 * or the object's class (or one of its super classes) has that simple name.
	 */
	public boolean matchesObject(Object obj) {
		if (getSourceObject().isEmpty()) {
			return true;
		}
		for (Class<?> cls = obj.getClass(); cls != null; cls = cls.getSuperclass()) {
			if (cls.getSimpleName().equals(sourceObject)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The plain value as string ("" when unset)
	 */
	public String get() {
		return value == null ? "" : value.toString();
	}

	public boolean getBool() {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		String s = get().trim();
		return s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("ja") || s.equalsIgnoreCase("x");
	}

	/**
	 * The value formatted for output: dates and numbers by the field's format
	 */
	public String render() {
		if (value == null) {
			return "";
		}
		if (value instanceof Date) {
			return new SimpleDateFormat(format == null || format.isEmpty() ? DATE_FORMAT : format).format((Date) value);
		}
		if (value instanceof Number && format != null && !format.isEmpty()) {
			return new DecimalFormat(format).format(value);
		}
		return value.toString();
	}
}
