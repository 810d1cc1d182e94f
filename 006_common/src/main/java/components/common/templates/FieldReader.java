package components.common.templates;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A template that also reads: the header of an input file maps column names to
 * positions, each line read fills the fields by their names, and the values are
 * copied into objects by the fields' source names.
 */
public abstract class FieldReader extends FieldRenderer {
	private Map<String, Integer> header = null;

	protected void setHeader(List<String> names) {
		header = new HashMap<String, Integer>();
		for (int i = 0; i < names.size(); i++) {
			header.put(names.get(i).trim().toLowerCase(), i);
		}
	}

	protected void setLineValues(List<String> values) {
		clearFieldValues();
		for (RenderField f : fields) {
			Integer idx = header.get(f.getName().trim().toLowerCase());
			if (idx != null && idx < values.size()) {
				f.setValue(values.get(idx));
			}
		}
	}

	/**
	 * True when the header read holds a column for every field of the definition
	 */
	public boolean matchesDefinition() {
		if (header == null) {
			return false;
		}
		for (RenderField f : fields) {
			if (f.getType() != FieldTypes.PlaceHolder && !header.containsKey(f.getName().trim().toLowerCase())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The value read for the column of that name ("" when none)
	 */
	public String get(String name) {
		for (RenderField f : fields) {
			if (f.getName().equals(name)) {
				return f.get();
			}
		}
		return "";
	}

	/**
	 * Copy the values read into the members of obj named by the source fields
	 * (fields of the given prefix whose source object matches obj).
	 */
	public void getFieldValues(Object obj, String prefix) throws IllegalAccessException, ParseException {
		for (RenderField f : fields) {
			if (f.getValue() == null || !f.getPrefix().equals(prefix == null ? "" : prefix) || !f.matchesObject(obj)) {
				continue;
			}
			Field member = findField(obj.getClass(), f.getSourceField());
			if (member == null || java.lang.reflect.Modifier.isFinal(member.getModifiers())) {
				continue;
			}
			Class<?> t = member.getType();
			String s = f.get().trim();
			Object value;
			if (t == String.class) {
				value = f.get();
			} else if (s.isEmpty()) {
				continue;
			} else if (t == int.class || t == Integer.class) {
				value = Integer.valueOf(s);
			} else if (t == long.class || t == Long.class) {
				value = Long.valueOf(s);
			} else if (t == double.class || t == Double.class) {
				value = Double.valueOf(s.replace(',', '.'));
			} else if (t == float.class || t == Float.class) {
				value = Float.valueOf(s.replace(',', '.'));
			} else if (t == boolean.class || t == Boolean.class) {
				value = f.getBool();
			} else if (Date.class.isAssignableFrom(t)) {
				Date d = new SimpleDateFormat(f.getFormat().isEmpty() ? RenderField.DATE_FORMAT : f.getFormat()).parse(s);
				value = t == Timestamp.class ? new Timestamp(d.getTime()) : d;
			} else {
				continue;
			}
			member.setAccessible(true);
			member.set(obj, value);
		}
	}
}
