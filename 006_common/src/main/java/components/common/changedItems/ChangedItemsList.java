package components.common.changedItems;

import components.base.utils.BeanUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Tracks the changes of the fields marked @TrackChangedItem of objects of type T: the fields of T itself
 * and those of a sub object of T (e.g. the PrintDevice of a NetworkDevice), and keeps the changed items.
 */
public class ChangedItemsList<T> extends ArrayList<ChangedItem> {

	private static final long serialVersionUID = 1L;

	protected String objectName;
	// field of T that holds the object id
	protected String objectIdProperty;

	private Class<?> mainClass;
	// tracked field and the field of T holding its sub object (null for a field of T itself)
	private final List<Field[]> trackedItems = new ArrayList<>();

	public ChangedItemsList(String objectName) {
		this.objectName = objectName;
	}

	// adds the marked fields of cls: of T itself (main) or of the sub object of T with that class
	protected void fillTrackedItems(boolean main, Class<?> cls) {
		if (main) {
			mainClass = cls;
		}
		Field holder = main ? null : findHolder(cls);
		if (!main && holder == null) {
			return;
		}
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.isAnnotationPresent(TrackChangedItem.class)) {
					trackedItems.add(new Field[] { f, holder });
				}
			}
		}
	}

	// the tracked fields that differ between the two versions; they are also kept in this list
	public List<ChangedItem> buildChangedItems(T oldObject, T newObject) throws IllegalAccessException, NoSuchFieldException {
		List<ChangedItem> items = new ArrayList<>();
		if (oldObject == null || newObject == null) {
			return items;
		}
		String objectId = objectIdProperty == null ? null : String.valueOf(BeanUtils.getProperty(newObject, objectIdProperty));
		for (Field[] item : trackedItems) {
			Object oldHolder = item[1] == null ? oldObject : BeanUtils.getProperty(oldObject, item[1]);
			Object newHolder = item[1] == null ? newObject : BeanUtils.getProperty(newObject, item[1]);
			if (oldHolder == null || newHolder == null) {
				continue;
			}
			Object oldValue = BeanUtils.getProperty(oldHolder, item[0]);
			Object newValue = BeanUtils.getProperty(newHolder, item[0]);
			if (!Objects.equals(oldValue, newValue)) {
				items.add(new ChangedItem(objectName, objectId, item[0].getName(),
						oldValue == null ? null : oldValue.toString(), newValue == null ? null : newValue.toString()));
			}
		}
		addAll(items);
		return items;
	}

	private Field findHolder(Class<?> cls) {
		for (Class<?> c = mainClass; c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getType() == cls) {
					return f;
				}
			}
		}
		return null;
	}
}
