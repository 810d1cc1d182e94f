/*
 * Narrows the core handler contract so agent code receives agent-level store, device and config
 * handlers without casts, and adds access to the thin agent client list.
 */
package components.agent.interfaces;

import components.common.configuration.DatabaseConfig;
import components.core.thinagent.ThinAgentClientList;

public interface IAgentHandlers extends components.core.interfaces.IAgentHandlers {

    /**
     * These overrides compile only because each agent handler type extends its core counterpart,
     * permitting covariant return types.
     */
    @Override
    IStoreHandler initStoreHandler() throws Exception;

    @Override
    IStoreHandler createStoreHandler() throws Exception;

    @Override
    IStoreHandler initStoreHandler(long storeId) throws Exception;

    @Override
    IStoreHandler initStoreHandler(DatabaseConfig databaseConfig) throws Exception;

    @Override
    IStoreHandler getStoreHandler(DatabaseConfig databaseConfig) throws Exception;

    @Override
    IStoreHandler getStoreHandler() throws Exception;

    @Override
    IStoreHandler getStoreHandler(long storeId) throws Exception;

    @Override
    IDeviceHandler getDeviceHandler();

    @Override
    IConfigHandler getConfigHandler();

    ThinAgentClientList getThinAgentClients();

    void setThinAgentClients(ThinAgentClientList thinAgentClients);

}
