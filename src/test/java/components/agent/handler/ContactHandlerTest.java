/*
 * Checks that customer contact data written through the contact handler survives a full restart of
 * the agent's store: the test fills in and persists the customer, shuts the database down, closes
 * the store, rebuilds the store handler and all handlers, then reads the customer back through the
 * new contact handler.
 */
package components.agent.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import components.agent.TestAgent;
import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.QueueManager;
import components.core.contacts.Customer;
import components.core.interfaces.IContactHandler;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContactHandlerTest {

	@TempDir
	Path base;

	@Test
	void persistedCustomerReadsBackAfterHandlersAreBuiltAgain() throws Exception {
		IAgentHandlers agent = TestAgent.start(base);
		Customer customer = agent.getContactHandler().getCustomer();
		customer.company = "Musterdruck GmbH";
		customer.contactNo = "K-4711";
		customer.updateTimestamp();
		agent.getContactHandler().persistCustomer();

		// restart the store and build the handlers again, as agent.service.Main does after its database scripts
		IStoreHandler store = agent.getStoreHandler();
		// The database is shut down before the store is closed, and only then are the handlers
		// rebuilt, so the values asserted below can only come from what persistCustomer wrote.
		store.getStore().getDataStore().shutdownDb();
		store.close();
		agent.initStoreHandler();
		agent.initHandlers(true, true, QueueManager.getInstance());

		IContactHandler contacts = agent.getContactHandler();
		assertEquals("Musterdruck GmbH", contacts.getCustomer().company);
		assertEquals("K-4711", contacts.getCustomer().contactNo);
		// client and customer are separate contacts
		assertNotEquals(contacts.getClient().contactId, contacts.getCustomer().contactId);
	}
}
