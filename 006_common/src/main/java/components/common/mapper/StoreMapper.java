package components.common.mapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * maps store rows to entity objects: a column fills the field of the same name (case ignored)
 */
public class StoreMapper {

	/** class persisted in the store, a table with a column per field */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface Entity {
	}

	/** field that is no column of the entity's table */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface ColumnIgnore {
	}

	private static final Map<Class<?>, Map<String, Field>> columnFields = new ConcurrentHashMap<Class<?>, Map<String, Field>>();

	private static Map<String, Field> getColumnFields(Class<?> clazz) {
		Map<String, Field> fields = columnFields.get(clazz);
		if (fields == null) {
			fields = new HashMap<String, Field>();
			for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					int mod = f.getModifiers();
					if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || Modifier.isTransient(mod)
							|| f.isAnnotationPresent(ColumnIgnore.class)) {
						continue;
					}
					String key = f.getName().toLowerCase();
					// fields of a subclass hide those of its super classes
					if (!fields.containsKey(key)) {
						f.setAccessible(true);
						fields.put(key, f);
					}
				}
			}
			columnFields.put(clazz, fields);
		}
		return fields;
	}

	/**
	 * fills the fields of entity from the columns of the current row of rs; columns without a field are left out
	 */
	public static void mapFromResultSet(ResultSet rs, Object entity) throws SQLException, IllegalAccessException {
		Map<String, Field> fields = getColumnFields(entity.getClass());
		ResultSetMetaData meta = rs.getMetaData();

		for (int i = 1; i <= meta.getColumnCount(); i++) {
			Field f = fields.get(meta.getColumnLabel(i).toLowerCase());
			if (f == null) {
				continue;
			}
			Class<?> type = f.getType();
			Object value;
			if (type == String.class) {
				value = rs.getString(i);
			} else if (type == int.class || type == Integer.class) {
				value = rs.getInt(i);
			} else if (type == long.class || type == Long.class) {
				value = rs.getLong(i);
			} else if (type == boolean.class || type == Boolean.class) {
				value = rs.getBoolean(i);
			} else if (type == double.class || type == Double.class) {
				value = rs.getDouble(i);
			} else if (type == float.class || type == Float.class) {
				value = rs.getFloat(i);
			} else if (type == short.class || type == Short.class) {
				value = rs.getShort(i);
			} else if (type == java.sql.Date.class) {
				value = rs.getDate(i);
			} else if (type == java.sql.Timestamp.class || type == java.util.Date.class) {
				value = rs.getTimestamp(i);
			} else {
				// lists and other objects are no columns
				continue;
			}
			if (rs.wasNull()) {
				if (type.isPrimitive()) {
					continue;
				}
				value = null;
			}
			f.set(entity, value);
		}
	}
}
