/*
 * Tests building property change lists from two objects and merging two lists property by property
 * by timestamp. Only fields marked ObjectPropertyChange produce changes. The setup installs a
 * proxy logger when LogManager has none, so code that logs has a Logger to write to.
 */
package components.common.objectchanges;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.base.log.ILogHandler;
import components.base.log.LogManager;

import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ObjectChangesListTest {

	/**
	 * Two tracked fields, one of them private, and one untracked field. Together they show that
	 * private fields are read and that unmarked ones are filtered out.
	 */
	static class Item {
		@ObjectPropertyChange
		private String location = "";
		@ObjectPropertyChange
		int level = 0;
		String notTracked = "";
	}

	@BeforeAll
	static void logger() {
		// A logger is installed only when none is set. The proxy answers any method returning
		// Logger with a logger named test, and returns null for every other method.
		if (LogManager.logger == null) {
			LogManager.logger = (ILogHandler) Proxy.newProxyInstance(ILogHandler.class.getClassLoader(), new Class<?>[] { ILogHandler.class },
					(p, m, a) -> m.getReturnType() == Logger.class ? Logger.getLogger("test") : null);
		}
	}

	@Test
	void recordsOnlyChangedMarkedProperties() throws Exception {
		Item orig = new Item();
		Item changed = new Item();
		changed.location = "Floor 2";
		changed.notTracked = "x";
		// orig and changed differ in location and notTracked, but only location is marked. The
		// result is exactly one change, carrying the object id, the class's simple name, the
		// property and the new value.
		ObjectChangesList changes = ObjectChangesList.buildChangesList("7", orig, changed, "admin");
		assertEquals(1, changes.size());
		ObjectChange c = changes.get(0);
		assertEquals("7", c.objectId);
		assertEquals("Item", c.objectName);
		assertEquals("location", c.property);
		assertEquals("Floor 2", c.value);
		assertTrue(changes.hasChange("7", "Item"));
		assertFalse(changes.hasChange("8", "Item"));
	}

	@Test
	void syncTakesTheNewerChangeOfAProperty() throws Exception {
		Item local = new Item();
		local.location = "local";
		local.level = 5;
		Item remote = new Item();
		remote.location = "remote";
		remote.level = 9;
		// Both lists hold a location change at index 0 and a level change at index 1, and the
		// timestamp setup below relies on that order.
		ObjectChangesList localChanges = ObjectChangesList.buildChangesList("1", new Item(), local, null);
		ObjectChangesList remoteChanges = ObjectChangesList.buildChangesList("1", new Item(), remote, null);
		localChanges.get(0).recordTimestamp = new Timestamp(2000); // location: local is newer
		remoteChanges.get(0).recordTimestamp = new Timestamp(1000);
		localChanges.get(1).recordTimestamp = new Timestamp(1000); // level: remote is newer
		remoteChanges.get(1).recordTimestamp = new Timestamp(2000);

		// For each property the newer change wins. For location, local's 2000 beats remote's 1000,
		// so remote takes local's value; for level, remote's 2000 is newer, so remote keeps 9. The
		// call returns true here, where remote was altered.
		assertTrue(ObjectChangesList.syncPropertyChanges(local, localChanges.getMaxChanges("1", "Item"), remote,
				remoteChanges.getMaxChanges("1", "Item")));
		assertEquals("local", remote.location);
		assertEquals(9, remote.level);
	}
}
