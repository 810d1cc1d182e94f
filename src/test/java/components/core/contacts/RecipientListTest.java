/*
 * Tests storing recipients and groups in a folder, matching recipients, setting type flags, and
 * merging posted user logins into the current ones. A test agent is started once for the class in
 * a shared temporary folder. Every recipient is built by one helper that applies the defaults of
 * its contact type.
 */
package components.core.contacts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.agent.TestAgent;
import components.common.backend.login.UserLogin;
import components.common.contacts.ContactTypes;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecipientListTest {

	@TempDir
	static Path base;

	@BeforeAll
	static void setUp() throws Exception {
		TestAgent.start(base);
	}

	static Recipient recipient(String id, ContactTypes type, String name1, String name2) {
		Recipient r = new Recipient();
		r.contactId = id;
		r.name1 = name1;
		r.name2 = name2;
		// Type defaults set the notification flags; a Supplier receives supplies orders but no
		// counter notifications.
		r.setTypeDefaults(type);
		return r;
	}

	@Test
	void recipientsOfAConfigSetReadBackWithTheirGroups(@TempDir Path dir) throws Exception {
		RecipientList recipients = new RecipientList();
		assertFalse(recipients.load(dir.toString()));
		recipients.add(recipient("r1", ContactTypes.Supplier, "Hans", "Huber"));
		recipients.save(dir.toString());
		RecipientGroupList groups = new RecipientGroupList();
		RecipientGroup group = new RecipientGroup();
		group.groupId = "g1";
		group.groupName = "Toner";
		// A group holds only recipient ids and is saved to the same folder as the recipients.
		group.addRecipient("r1");
		groups.add(group);
		groups.save(dir.toString());

		RecipientList loaded = new RecipientList();
		assertTrue(loaded.load(dir.toString()));
		Recipient r = loaded.getById("r1");
		assertEquals("Huber", r.name2);
		assertTrue(r.receiveSuppliesOrders);
		assertFalse(r.receiveCounterNotifications);
		RecipientGroupList loadedGroups = new RecipientGroupList();
		assertTrue(loadedGroups.load(dir.toString()));
		assertEquals("[r1]", loadedGroups.getById("g1").getRecipientIds().toString());
	}

	@Test
	void findEqualMatchesTypeAndNameIgnoringCase() throws Exception {
		RecipientList recipients = new RecipientList();
		Recipient hans = recipient("r1", ContactTypes.Manager, "Hans", "Huber");
		recipients.add(hans);

		// The name match ignores case and a trailing space, so "hans " matches Hans.
		assertSame(hans, recipients.findEqual(recipient(null, ContactTypes.Manager, "hans ", "HUBER")));
		// A different type, or a missing second name, gives no match.
		assertNull(recipients.findEqual(recipient(null, ContactTypes.Supplier, "Hans", "Huber")));
		assertNull(recipients.findEqual(recipient(null, ContactTypes.Manager, "Hans", null)));
	}

	@Test
	void typeFlagsSetTheFlagsInOrderAndLeaveTheRest() {
		Recipient r = recipient("r1", ContactTypes.Other, "Hans", "Huber");
		// counter, counter clearing, contingent
		r.setTypeFlags("010");

		assertFalse(r.receiveCounterNotifications);
		assertTrue(r.receiveCounterClearings);
		assertFalse(r.receiveContingentNotifications);
		// Tray level is beyond the three given flags, so it keeps what setTypeDefaults set for
		// Other.
		assertTrue(r.receiveTrayLevelNotifications);
	}

	@Test
	void postedLoginsKeepTheCurrentLoginsTheyLack() throws Exception {
		UserLogin admin = new UserLogin();
		admin.userId = "u1";
		admin.userLogin = "admin";
		admin.twoPassPwd = "4711";
		UserLogin user = new UserLogin();
		user.userId = "u2";
		user.userLogin = "Meier";
		UserLoginList current = new UserLoginList();
		current.add(admin);
		current.add(user);

		UserLogin postedAdmin = new UserLogin();
		postedAdmin.userId = "u1";
		postedAdmin.userLogin = "admin";
		UserLoginList posted = new UserLoginList();
		posted.add(postedAdmin);
		// setCurrent adds the current logins that the posted list lacks, here u2, and fills u1's
		// two-pass password from its current entry.
		posted.setCurrent(current);

		assertEquals(2, posted.size());
		// getByLoginEx finds Meier by meier while getByLogin does not, so of these two lookups
		// only the Ex one ignores case.
		assertSame(user, posted.getByLoginEx("meier"));
		assertNull(posted.getByLogin("meier"));
		assertEquals("4711", posted.getById("u1").twoPassPwd);
	}
}
