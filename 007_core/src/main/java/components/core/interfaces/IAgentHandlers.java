/*
 * Describes the object that holds one agent's handlers and identity: getters and setters for the
 * config, device, alert, contact, license, definition, command, session-data, notification and
 * event handlers, the store id manager, the agent and sync ids, and threading, resync and
 * checkpoint flags. Store handlers are reached by default, by store id or by database
 * configuration. Each of these has init and get overloads, and only the default also has a create
 * form. Reset, clean, clear and cleanup operations and a thread-local of stores sit alongside
 * them.
 */
package components.core.interfaces;

import components.base.utils.CleanableThreadLocal;
import components.common.configuration.DatabaseConfig;
import components.common.notifications.IQueueManager;
import components.common.store.StoreIdManager;

public interface IAgentHandlers {

    public void setConfigHandler(IConfigHandler configHandler);

    /**
     * Both init overloads return the resulting config handler, unlike setConfigHandler, which
     * installs one supplied by the caller; the second overload also takes a customization
     * directory.
     */
    public IConfigHandler initConfigHandler() throws Exception;

    public IConfigHandler initConfigHandler(String customizeDir) throws Exception;

    /**
     * Of the four store-handler lifecycle calls, this one, clean, clear and cleanupStoreHandlers,
     * only cleanupStoreHandlers declares a checked exception.
     */
    public void resetStoreHandlers();

    public void cleanStoreHandlers();

    public void clearStoreHandlers();

    public IStoreHandler initStoreHandler() throws Exception;

    public IStoreHandler createStoreHandler() throws Exception;

    public IStoreHandler initStoreHandler(long aStoreId) throws Exception;

    public IStoreHandler initStoreHandler(DatabaseConfig databaseConfig) throws Exception;

    public IStoreHandler getStoreHandler(DatabaseConfig databaseConfig) throws Exception;

    public IStoreHandler getStoreHandler() throws Exception;

    public IStoreHandler getStoreHandler(long aStoreId) throws Exception;

    /**
     * Returned with a wildcard type, so this interface does not fix the element type.
     */
    public CleanableThreadLocal<?> getStoresThreadLocal();

    public void initLicenseHandler() throws Exception;

    /**
     * The threading and checkpoint flags passed here are read back through isSupportsThreading and
     * isDoCheckpoint; only threading also has a setter of its own.
     */
    public void initHandlers(boolean supportsThreading, boolean doCheckPoint, IQueueManager aQueueManager) throws Exception;

    public void cleanupStoreHandlers() throws Exception;

    /**
     * Declares no checked exception, unlike the initStoreHandler overload that takes a
     * DatabaseConfig.
     */
    public void setDatabaseConfig(DatabaseConfig aDatabaseConfig);

    public String getAgentId();

    public void setAgentId(String aAgentId);

    public String getSyncId();

    public void setSyncId(String aSyncId);

    public IDeviceHandler getDeviceHandler();

    public void setDeviceHandler(IDeviceHandler aDeviceHandler);

    public IAlertHandler getAlertHandler();

    public void setAlertHandler(IAlertHandler aAlertHandler);

    public IContactHandler getContactHandler();

    public void setContactHandler(IContactHandler aContactHandler);

    public ILicenseHandler getLicenseHandler();

    public void setLicenseHandler(ILicenseHandler aLicenseHandler);

    public IDefinitionHandler getDefinitionHandler();

    public void setDefinitionHandler(IDefinitionHandler aDefinitionHandler);

    public StoreIdManager getIdManager();

    public void setIdManager(StoreIdManager aDefinitionHandler);

    public ICommandHandler getCommandHandler();

    public void setCommandHandler(ICommandHandler aCommandHandler);

    public ISessionDataHandler getSessionDataHandler();

    public void setSessionDataHandler(ISessionDataHandler aSessionDataHandler);

    public INotificationHandler getNotificationHandler();

    public void setNotificationHandler(INotificationHandler aNotificationHandler);

    public IEventHandler getEventHandler();

    public void setEventHandler(IEventHandler aEventHandler);

    public boolean isSupportsThreading();

    public void setSupportsThreading(boolean aSupportsThreading);

    public boolean isResyncNeeded();

    public void setResyncNeeded(boolean aResyncNeeded);

    public IConfigHandler getConfigHandler();

    public DatabaseConfig getDatabaseConfig();

    public boolean isDoCheckpoint();

}
