/*
 * Keeps recorded ObjectChange entries in a lock-guarded list and works with them in two ways. The
 * static methods compare two versions of an object by reflection: buildChangesList adds an update
 * entry for each @ObjectPropertyChange field whose value differs, and syncPropertyChanges copies a
 * property from one version into the other when the first version's change is newer. The instance
 * queries filter entries by object id, object name and operation through collect, which holds the
 * read lock, or the write lock when the matches are also removed. collect always returns a new
 * list.
 */
package components.common.objectchanges;

import components.base.locking.ReadWriteLockList;
import components.base.utils.BeanUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * List of recorded object changes. Builds the changes between two versions of an object
 * (fields marked @ObjectPropertyChange) and merges two versions property by property:
 * the newer change of a property wins.
 */
@XmlRootElement
public class ObjectChangesList extends ReadWriteLockList<ObjectChange> {

	private static final long serialVersionUID = 1L;

	// records every marked field of newObject that differs from origObject, named by the class of newObject
	public static ObjectChangesList buildChangesList(String objectId, Object origObject, Object newObject, String userId)
			throws NoSuchFieldException, SecurityException, IllegalAccessException {
		return buildChangesList(new ObjectChangesList(), objectId, origObject, newObject, userId);
	}

	public static ObjectChangesList buildChangesList(ObjectChangesList changes, String objectId, Object origObject, Object newObject, String userId)
			throws NoSuchFieldException, SecurityException, IllegalAccessException {
		if (newObject == null) {
			return changes;
		}
		// The object name defaults to the simple class name of newObject.
		return buildChangesList(changes, newObject.getClass().getSimpleName(), objectId, origObject, newObject, userId);
	}

	public static ObjectChangesList buildChangesList(ObjectChangesList changes, String objectName, String objectId, Object origObject, Object newObject, String userId)
			throws NoSuchFieldException, SecurityException, IllegalAccessException {
		// If either version is missing there is nothing to compare, and the given list comes back
		// unchanged.
		if (origObject == null || newObject == null) {
			return changes;
		}
		// Fields come from newObject's class only; origObject is read by each field's name.
		for (Field field : getChangeFields(newObject.getClass())) {
			Object oldValue = BeanUtils.getProperty(origObject, field.getName());
			Object newValue = BeanUtils.getProperty(newObject, field);
			// deepEquals compares array contents, so equal arrays count as unchanged, and null
			// against null is unchanged too.
			if (!Objects.deepEquals(oldValue, newValue)) {
				// objectId2 stays null for property updates, and the new value is stored as text
				// through valueString.
				ObjectChange change = new ObjectChange(objectId, null, objectName, ObjectChange.UPDATE, field.getName(), valueString(newValue));
				change.userId = userId;
				changes.add(change);
			}
		}
		return changes;
	}

	/**
	 * Copies into changedObject each property of origObject whose change (in origChanges) is newer
	 * than the change of the same property in changedChanges, or has none there.
	 * @return true if a value of changedObject changed
	 */
	public static boolean syncPropertyChanges(Object origObject, ObjectChangesList origChanges, Object changedObject, ObjectChangesList changedChanges)
			throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException {
		boolean changed = false;
		if (origObject == null || changedObject == null || origChanges == null) {
			return false;
		}
		for (ObjectChange change : origChanges) {
			// Only update entries that name a property take part; add and delete entries are
			// skipped.
			if (change.property == null || !ObjectChange.UPDATE.equals(change.operation)) {
				continue;
			}
			// With no changedChanges list, every update in origChanges counts as the newest.
			ObjectChange other = changedChanges != null ? changedChanges.getByProperty(change.property) : null;
			// Changes of equal age keep the value in changedObject, because isNewerThan is false
			// for them.
			if (other != null && !change.isNewerThan(other)) {
				continue;
			}
			Field field = findField(changedObject.getClass(), change.property);
			// A property missing from either class is skipped instead of failing.
			if (field == null || findField(origObject.getClass(), change.property) == null) {
				continue;
			}
			Object value = BeanUtils.getProperty(origObject, change.property);
			// Only real differences are written, so the result is true only when at least one
			// field got a new value.
			if (!Objects.deepEquals(value, BeanUtils.getProperty(changedObject, field))) {
				BeanUtils.setProperty(changedObject, field, value);
				changed = true;
			}
		}
		return changed;
	}

	// the latest property change of each property of the object
	public ObjectChangesList getMaxChanges(String objectId, String objectName) throws InterruptedException {
		return getMaxChanges(objectId, objectName, false);
	}

	// with remove the property changes of the object are taken out of this list
	public ObjectChangesList getMaxChanges(String objectId, String objectName, boolean remove) throws InterruptedException {
		// LinkedHashMap keeps properties in the order in which they first appear in the list.
		Map<String, ObjectChange> latest = new LinkedHashMap<>();
		for (ObjectChange c : collect(objectId, true, objectName, ObjectChange.UPDATE, remove)) {
			ObjectChange cur = latest.get(c.property);
			// For example, updates of one property with ids 3 and 8 at equal times leave only id
			// 8; entries with no property are ignored.
			if (c.property != null && (cur == null || c.isNewerThan(cur))) {
				latest.put(c.property, c);
			}
		}
		ObjectChangesList result = new ObjectChangesList();
		// When remove is set, all matching updates have been taken out of this list, including the
		// older ones that are not returned.
		result.addAll(latest.values());
		return result;
	}

	public ObjectChangesList getDeletions(String objectName) throws InterruptedException {
		// matchId false ignores objectId, so deletions of every object with this name are
		// returned.
		return collect(null, false, objectName, ObjectChange.DELETE, false);
	}

	public ObjectChangesList getDeletions(String objectId, String objectName) throws InterruptedException {
		return collect(objectId, true, objectName, ObjectChange.DELETE, false);
	}

	public ObjectChangesList getDeletions(String objectId, String objectName, boolean remove) throws InterruptedException {
		return collect(objectId, true, objectName, ObjectChange.DELETE, remove);
	}

	// deletions of sub objects of the object objectId2 (e.g. the toner changes of a toner)
	public ObjectChangesList getDeletionsId2(String objectId2, String objectName) throws InterruptedException {
		ObjectChangesList result = new ObjectChangesList();
		// Filters by name and operation under the lock, then by objectId2 on the copy.
		for (ObjectChange c : collect(null, false, objectName, ObjectChange.DELETE, false)) {
			if (Objects.equals(objectId2, c.objectId2)) {
				result.add(c);
			}
		}
		return result;
	}

	public boolean hasChange(String objectId, String objectName) throws InterruptedException {
		// A null operation matches every operation, so an add, update or delete all count.
		return !collect(objectId, true, objectName, null, false).isEmpty();
	}

	public void removeById(int changeId) throws InterruptedException {
		// Takes the write lock because removeIf changes the list; every entry with this changeId
		// is removed, and an unknown id removes nothing.
		getWriteLock();
		try {
			removeIf(c -> c.changeId == changeId);
		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * Returns the first update of the property in list order, not necessarily the newest; the
	 * caller has already checked that property is not null.
	 */
	private ObjectChange getByProperty(String property) {
		for (ObjectChange c : this) {
			if (property.equals(c.property) && ObjectChange.UPDATE.equals(c.operation)) {
				return c;
			}
		}
		return null;
	}

	private ObjectChangesList collect(String objectId, boolean matchId, String objectName, String operation, boolean remove)
			throws InterruptedException {
		ObjectChangesList result = new ObjectChangesList();
		// Removal needs the write lock, while read-only queries share the read lock. The lock is
		// taken before try, so finally releases only a lock that is actually held.
		if (remove) {
			getWriteLock();
		} else {
			getReadLock();
		}
		try {
			for (ObjectChange c : this) {
				// Null filter values match only entries whose field is also null, because
				// Objects.equals treats two nulls as equal.
				if ((!matchId || Objects.equals(objectId, c.objectId)) && Objects.equals(objectName, c.objectName)
						&& (operation == null || operation.equals(c.operation))) {
					result.add(c);
				}
			}
			if (remove) {
				// ObjectChange does not override equals, so removeAll takes out exactly the
				// collected entries, by identity.
				removeAll(result);
			}
		} finally {
			if (remove) {
				releaseWriteLock();
			} else {
				releaseReadLock();
			}
		}
		return result;
	}

	private static List<Field> getChangeFields(Class<?> cls) {
		List<Field> fields = new ArrayList<>();
		// Walks up to and including Object. Static fields are left out, while private and final
		// ones are kept. A field name declared in both a subclass and a superclass appears once
		// per class.
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.isAnnotationPresent(ObjectPropertyChange.class) && !Modifier.isStatic(f.getModifiers())) {
					fields.add(f);
				}
			}
		}
		return fields;
	}

	private static Field findField(Class<?> cls, String name) {
		// The nearest declaration wins, so a subclass field hides a superclass field of the same
		// name.
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// look in the super class
			}
		}
		return null;
	}

	private static String valueString(Object value) {
		if (value == null) {
			return null;
		}
		// Wrapping the value in an array lets deepToString render nested arrays by content: an
		// int[] {1, 2} gives [[1, 2]], and cutting the outer brackets leaves [1, 2]; a plain 42
		// becomes 42.
		String s = Arrays.deepToString(new Object[] { value });
		return s.substring(1, s.length() - 1);
	}
}
