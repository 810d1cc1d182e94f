package components.agent.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IConfigHandler;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.base.log.ILogHandler;
import components.base.log.LogManager;
import components.common.configuration.DatabaseConfig;
import components.common.store.DbEngineTypes;
import components.core.configuration.SystemConfig;
import components.core.contacts.Customer;
import components.core.interfaces.IContactHandler;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContactHandlerTest {

	static final String AGENT = "contacttest";

	@TempDir
	Path dir;

	IStoreHandler store;

	static Object defaultValue(Class<?> type) {
		return type == boolean.class ? false : type == int.class ? 0 : type == long.class ? 0L : null;
	}

	void setUpAgent(DatabaseConfig dbConfig) throws Exception {
		if (LogManager.logger == null) {
			LogManager.logger = (ILogHandler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ILogHandler.class },
					(p, m, a) -> m.getReturnType() == Logger.class ? Logger.getLogger("test") : null);
		}
		SystemConfig systemConfig = new SystemConfig(dir.toString());
		IConfigHandler config = (IConfigHandler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IConfigHandler.class },
				(p, m, a) -> m.getName().equals("getAgentId") ? AGENT : m.getName().equals("getSystemConfig") ? systemConfig : defaultValue(m.getReturnType()));
		IAgentHandlers agent = (IAgentHandlers) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IAgentHandlers.class },
				(p, m, a) -> m.getName().equals("getAgentId") ? AGENT : m.getName().equals("getConfigHandler") ? config
						: m.getName().equals("getStoreHandler") ? store : defaultValue(m.getReturnType()));
		AgentManager.initInstance(false, false);
		AgentManager.getInstance().addAgent(agent);
	}

	@Test
	void persistedCustomerReadsBackAfterHandlersAreBuiltAgain() throws Exception {
		DatabaseConfig dbConfig = new DatabaseConfig("sctest", dir.resolve("db").toString(), "ddl", dir.toString());
		dbConfig.setDbEngine(DbEngineTypes.HSQLEmbedded.getValue());
		setUpAgent(dbConfig);
		store = (IStoreHandler) StoreHandler.getNewInstance(AGENT, null, dbConfig, true);

		IContactHandler contacts = ContactHandler.getNewInstance(AGENT, true);
		Customer customer = contacts.getCustomer();
		customer.company = "Musterdruck GmbH";
		customer.contactNo = "K-4711";
		customer.updateTimestamp();
		contacts.persistCustomer();
		store.close();

		// a new store and new handlers read the customer back
		store = (IStoreHandler) StoreHandler.getNewInstance(AGENT, null, dbConfig, false);
		contacts = ContactHandler.getNewInstance(AGENT, false);
		store.close();

		assertEquals("Musterdruck GmbH", contacts.getCustomer().company);
		assertEquals("K-4711", contacts.getCustomer().contactNo);
		// client and customer are separate contacts
		assertNotEquals(contacts.getClient().contactId, contacts.getCustomer().contactId);
	}
}
