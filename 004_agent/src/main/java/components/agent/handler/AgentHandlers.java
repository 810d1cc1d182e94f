/*
 * AgentHandlers keeps, for one agent id, the domain handlers and a thread-keyed table of store
 * handlers that all share a single StoreIdManager. Callers set up the config and license handlers,
 * then call initHandlers, which creates the other handlers. Store handlers are created lazily by
 * getStoreHandler. Which slot is used depends on supportsThreading, read from the data store of
 * the most recently initialized handler. When entries leave the table, StoreRemovedListener closes
 * their stores.
 */
package components.agent.handler;

import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IConfigHandler;
import components.agent.interfaces.IDeviceHandler;
import components.agent.interfaces.IStoreHandler;
import components.agent.store.AgentStoreIdManager;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.CleanableThreadLocal;
import components.common.configuration.DatabaseConfig;
import components.common.notifications.IQueueManager;
import components.common.objectchanges.ObjectChangesList;
import components.common.store.StoreIdManager;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IAlertHandler;
import components.core.interfaces.ICommandHandler;
import components.core.interfaces.IContactHandler;
import components.core.interfaces.IDefinitionHandler;
import components.core.interfaces.IEventHandler;
import components.core.interfaces.ILicenseHandler;
import components.core.interfaces.INotificationHandler;
import components.core.interfaces.ISessionDataHandler;
import components.core.manager.LockManager;
import components.core.thinagent.ThinAgentClientList;

import java.nio.file.Paths;

public class AgentHandlers implements IAgentHandlers 
{
	/**
	 * agentId is passed to every handler factory and appears in every log line; syncId is only
	 * stored and returned.
	 */
	private String agentId = null;
	private String syncId = null;

	private IDeviceHandler deviceHandler;
	private IConfigHandler configHandler;
	private IAlertHandler alertHandler;
	private IContactHandler contactHandler;
	private ILicenseHandler licenseHandler;
	/**
	 * Entries are kept either under an explicit id (slot 1 when the store supports threading, or a
	 * caller-given id) or under the calling thread through the no-argument set and get.
	 */
	private CleanableThreadLocal<IStoreHandler> storeHandler;
	private IDefinitionHandler definitionHandler;
	/**
	 * Shared by every store handler built here; it is created on the first init after a reset, and
	 * only that init passes first=true to StoreHandler.getNewInstance.
	 */
	private StoreIdManager idManager;
	private DatabaseConfig databaseConfig;
	private ICommandHandler commandHandler;
	private ISessionDataHandler sessionDataHandler;
	private INotificationHandler notificationHandler;
	private IEventHandler eventHandler;
	/**
	 * Starts as an empty list, so getThinAgentClients has a value before initHandlers replaces it
	 * or when loading fails.
	 */
	private ThinAgentClientList thinAgentClients = new ThinAgentClientList();
	
	/**
	 * Declared final and false, so isDoCheckpoint always returns false.
	 */
	private final boolean doCheckpoint = false;

	
	/**
	 * Overwritten from the data store by each initStoreHandler variant; it decides whether
	 * getStoreHandler reads slot 1 or the calling thread's slot.
	 */
	private boolean supportsThreading = false;
	private boolean resyncNeeded = false;
	
	// Closes per-thread stores when their thread-local entries are removed
	private class StoreRemovedListener implements CleanableThreadLocal.RemoveListener<IStoreHandler>
	{
		/**
		 * Close failures go to ErrorHandler and do not stop the log lines; exceptions from logging
		 * itself are swallowed.
		 */
		@Override
		public void threadVarRemoved(IStoreHandler store, String threadName, long threadId, int remaining) 
		{
			try
			{
				store.close();
			}
			catch(Exception e)
			{
				ErrorHandler.handleException(e);
			}

			try
			{
				LogManager.logger.getLogPerformance().fine("Agent: " + agentId + " ThreadDB closed for: " + threadName + " ID:" + threadId);
				LogManager.logger.getLogPerformance().fine("Agent: " + agentId + " remaining ThreadDBs: " + remaining);
			}
			catch(Exception e){}
		}

		@Override
		public void threadVarAdded(IStoreHandler store, String threadName, long threadId, int remaining) 
		{
			// Logs the current thread's name and id, not the threadName and threadId parameters,
			// and reads the count from storeHandler.remaining().
			LogManager.logger.getLogPerformance().fine("Agent: " + agentId + " ThreadDB opened for: " + Thread.currentThread().getName() + " ID:" + Thread.currentThread().getId());
			LogManager.logger.getLogPerformance().fine("Agent: " + agentId + " current ThreadDBs: " + storeHandler.remaining());
		}
	}
	
	public AgentHandlers(String agentId)
	{
		this.agentId = agentId;
		
		// The listener is an inner class so it can read agentId for its log lines.
		storeHandler = new CleanableThreadLocal<IStoreHandler>(new StoreRemovedListener(), IStoreHandler.class);
	}
	
	public void setConfigHandler(components.core.interfaces.IConfigHandler configHandler)
	{
		// The argument must be the agent's IConfigHandler type, or the cast throws
		// ClassCastException.
		this.configHandler = (IConfigHandler)configHandler;
	}

	@Override
	public IConfigHandler initConfigHandler() throws Exception
	{
		// Paths.get("").toAbsolutePath() resolves to the process working directory, which becomes
		// the config base path.
		configHandler = ConfigHandler.getNewInstance(Paths.get("").toAbsolutePath().toString(), agentId);

		return configHandler;
	}

	@Override
	public IConfigHandler initConfigHandler(String basePath) throws Exception
	{
		configHandler = ConfigHandler.getNewInstance(basePath, agentId);

		return configHandler;
	}
	
	@Override
	public void resetStoreHandlers() 
	{
		// Setting idManager to null makes the next store init create a new AgentStoreIdManager and
		// pass first=true.
		idManager = null;

		// Unlike cleanStoreHandlers, the old table is not cleared first; it is only replaced by a
		// new empty one.
		storeHandler = new CleanableThreadLocal<IStoreHandler>(new StoreRemovedListener(), IStoreHandler.class);
	}

	public void cleanStoreHandlers() 
	{
		idManager = null;
		
		// The current entries are cleared before the table is replaced with a fresh one.
		storeHandler.clear();

		storeHandler = new CleanableThreadLocal<IStoreHandler>(new StoreRemovedListener(), IStoreHandler.class);
	}

	/**
	 * Closes every stored handler and leaves storeHandler null, so resetStoreHandlers must run
	 * before any other store method is used on this instance.
	 */
	public void clearStoreHandlers() 
	{
		idManager = null;

		boolean checkpoint = false;
		
		for(IStoreHandler store : storeHandler.getValues())
		{
			if(checkpoint)
			{
				try
				{
					store.getStore().getDataStore().checkpointDb(false);
					checkpoint = false;
				}
				catch(Exception e)
				{
					ErrorHandler.handleException(e);
				}
			}
			// Each close has its own try block, so one failing store does not keep the rest from
			// closing.
			try
			{
				store.close();
			}
			catch(Exception e)
			{
				ErrorHandler.handleException(e);
			}
		}

		storeHandler.clear();
		storeHandler = null;
	}
	
	@Override
	public IStoreHandler initStoreHandler() throws Exception 
	{
		// first is computed before idManager is created, so it is true only for the first init
		// since idManager was last cleared.
		boolean first = idManager == null;

		if(idManager == null)
			idManager = new AgentStoreIdManager();
			
		IStoreHandler handler = StoreHandler.getNewInstance(agentId, idManager, databaseConfig, first);
		// The store reports whether it can be shared across threads. If it can, the handler goes
		// into fixed slot 1; if not, it goes into the calling thread's slot.
		supportsThreading = handler.getStore().getDataStore().supportsThreading;

		if (supportsThreading)
			this.storeHandler.set(handler, 1L);
		else
			this.storeHandler.set(handler);
		
		return handler;
	}

	/**
	 * Builds a handler with the shared id manager but does not register it or update
	 * supportsThreading, so the removal listener never closes it; the caller owns it.
	 */
	@Override
	public IStoreHandler createStoreHandler() throws Exception 
	{
		boolean first = idManager == null;

		if(idManager == null)
			idManager = new AgentStoreIdManager();

		IStoreHandler handler = StoreHandler.getNewInstance(agentId, idManager, databaseConfig, first);
				
		return handler;
	}

	@Override
	public IStoreHandler initStoreHandler(long threadId) throws Exception 
	{
		boolean first = idManager == null;

		if(idManager == null)
			idManager = new AgentStoreIdManager();

		// Stored under the given id, and supportsThreading is then read back from that same entry.
		this.storeHandler.set(StoreHandler.getNewInstance(agentId, idManager, databaseConfig, first), threadId);
		supportsThreading = storeHandler.get(threadId).getStore().getDataStore().supportsThreading;
		return storeHandler.get(threadId);
	}
	
	@Override
	public IStoreHandler initStoreHandler(DatabaseConfig databaseConfig) throws Exception
	{
		boolean first = idManager == null;

		if(idManager == null)
			idManager = new AgentStoreIdManager();
			
		// The config is remembered, so later lazy inits through getStoreHandler use it too.
		this.databaseConfig = databaseConfig;
		// Always uses the calling thread's slot, whatever supportsThreading was before.
		this.storeHandler.set(StoreHandler.getNewInstance(agentId, idManager, databaseConfig, first));
		supportsThreading = storeHandler.get().getStore().getDataStore().supportsThreading;
		
		return storeHandler.get();
	}

	@Override
	public void initLicenseHandler() throws Exception 
	{
		licenseHandler = LicenseHandler.getNewInstance(agentId);
	}

	@Override
	public void initHandlers(boolean loadDevices, boolean setupDefaults, IQueueManager queueManager) throws Exception
	{
		// getStoreHandler may create the store here. A fresh ObjectChangesList is attached to it
		// while the handlers are built and is set back to null afterward.
		getStoreHandler().getStore().changelist = new ObjectChangesList();

		definitionHandler = DefinitionHandler.getNewInstance(agentId);
		contactHandler = ContactHandler.getNewInstance(agentId, setupDefaults);
		alertHandler = AlertHandler.getNewInstance(agentId);
		deviceHandler = DeviceHandler.getNewInstance(agentId);
		commandHandler = CommandHandler.getNewInstance(agentId);
		sessionDataHandler = SessionDataHandler.getNewInstance(agentId);
		eventHandler = EventHandler.getNewInstance(agentId);

		// licenseHandler must already be set through initLicenseHandler or setLicenseHandler,
		// because it is dereferenced when loadDevices is true.
		if(loadDevices)
		{
			licenseHandler.resetLicenses();
			deviceHandler.initData();
		}
		
		// The notification handler is created after device data is loaded and is the only handler
		// given the queue manager.
		notificationHandler = NotificationHandler.getNewInstance(agentId, queueManager);

		getStoreHandler().getStore().changelist = null;

		try
		{
			// If loading fails, the error goes to AgentErrorHandler and the previous list is kept.
			thinAgentClients = ThinAgentClientList.load("thinAgentClients", agentId);
		}
		catch(Exception e)
		{
			AgentErrorHandler.handleException(e);
		}
	}

	/**
	 * Checks the shutdown lock first. supportsThreading starts false, so the first call takes the
	 * no-argument path, and initStoreHandler() then reads the real flag. If the flag is true, that
	 * handler sits in slot 1 and every later call from any thread gets it; if false, each thread
	 * gets its own handler on its first call.
	 */
	@Override
	public synchronized IStoreHandler getStoreHandler() throws Exception
	{
		if (LockManager.getInstance().isShutDownLock())
			throw new Exception("System is shutting down. Database access is locked");

		if(supportsThreading)
		{
			if (storeHandler.get(1L) == null)
				initStoreHandler(1L);
	
			return storeHandler.get(1L);
		}
		
		if (storeHandler.get() == null)
			initStoreHandler();
		
		return storeHandler.get();
	}	

	/**
	 * When the store does not support threading, threadId is ignored and the calling thread's
	 * handler from getStoreHandler() is returned.
	 */
	@Override
	public synchronized IStoreHandler getStoreHandler(long threadId) throws Exception
	{
		if (LockManager.getInstance().isShutDownLock())
			throw new Exception("System is shutting down. Database access is locked");
		
		if(supportsThreading)
		{
			if (storeHandler.get(threadId) == null)
				initStoreHandler(threadId);
	
			return storeHandler.get(threadId);
		}
		else
			return getStoreHandler();
	}	

	@Override
	public synchronized void cleanupStoreHandlers() throws Exception
	{
		// Delegates to CleanableThreadLocal.cleanUp.
		storeHandler.cleanUp();
	}	

	/**
	 * databaseConfig is used only when the calling thread has no entry. Unlike getStoreHandler(),
	 * this path ignores supportsThreading and never reads slot 1.
	 */
	@Override
	public synchronized IStoreHandler getStoreHandler(DatabaseConfig databaseConfig) throws Exception
	{
		if (LockManager.getInstance().isShutDownLock())
			throw new Exception("System is shutting down. Database access is locked");

		if (storeHandler.get() == null)
			initStoreHandler(databaseConfig);
		
		return storeHandler.get();
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		// Only the references are dropped; no store is closed here.
		storeHandler = null;
		idManager = null;
		
		super.finalize();
	}

	/**
	 * Returns the live table, not a copy; resetStoreHandlers, cleanStoreHandlers and
	 * clearStoreHandlers replace or null it, so a held reference can go stale.
	 */
	public CleanableThreadLocal<IStoreHandler> getStoresThreadLocal()
	{
		return storeHandler;
	}

	public synchronized void setDatabaseConfig(DatabaseConfig databaseConfig) 
	{
		this.databaseConfig = databaseConfig;
	}

	@Override
	public synchronized String getAgentId() 
	{
		return agentId;
	}

	public synchronized void setAgentId(String agentId)
	{
		this.agentId = agentId;
	}

	@Override
	public synchronized String getSyncId() 
	{
		return syncId;
	}

	@Override
	public synchronized void setSyncId(String syncId) 
	{
		this.syncId = syncId;
	}

	@Override
	public synchronized IDeviceHandler getDeviceHandler() 
	{
		return deviceHandler;
	}

	public synchronized void setDeviceHandler(components.core.interfaces.IDeviceHandler deviceHandler)
	{
		this.deviceHandler = (IDeviceHandler)deviceHandler;
	}

	@Override
	public synchronized IAlertHandler getAlertHandler()
	{
		return alertHandler;
	}

	public synchronized void setAlertHandler(IAlertHandler alertHandler) 
	{
		this.alertHandler = alertHandler;
	}

	@Override
	public synchronized IContactHandler getContactHandler() 
	{
		return contactHandler;
	}

	public synchronized void setContactHandler(IContactHandler contactHandler) 
	{
		this.contactHandler = contactHandler;
	}

	@Override
	public synchronized ILicenseHandler getLicenseHandler() 
	{
		return licenseHandler;
	}

	public synchronized void setLicenseHandler(ILicenseHandler licenseHandler) 
	{
		this.licenseHandler = licenseHandler;
	}

	@Override
	public synchronized IDefinitionHandler getDefinitionHandler() 
	{
		return definitionHandler;
	}

	public synchronized void setDefinitionHandler(IDefinitionHandler definitionHandler) 
	{
		this.definitionHandler = definitionHandler;
	}

	public synchronized StoreIdManager getIdManager() 
	{
		return idManager;
	}

	public synchronized void setIdManager(StoreIdManager idManager)
	{
		this.idManager = idManager;
	}

	@Override
	public synchronized ICommandHandler getCommandHandler() 
	{
		return commandHandler;
	}

	public synchronized void setCommandHandler(ICommandHandler commandHandler) 
	{
		this.commandHandler = commandHandler;
	}

	@Override
	public synchronized ISessionDataHandler getSessionDataHandler() 
	{
		return sessionDataHandler;
	}

	public synchronized void setSessionDataHandler(ISessionDataHandler sessionDataHandler)
	{
		this.sessionDataHandler = sessionDataHandler;
	}

	@Override
	public synchronized INotificationHandler getNotificationHandler() 
	{
		return notificationHandler;
	}

	public synchronized void setNotificationHandler(INotificationHandler notificationHandler) 
	{
		this.notificationHandler = notificationHandler;
	}

	public synchronized IEventHandler getEventHandler() 
	{
		return eventHandler;
	}

	public synchronized void setEventHandler(IEventHandler eventHandler) 
	{
		this.eventHandler = eventHandler;
	}

	public synchronized boolean isSupportsThreading() 
	{
		return supportsThreading;
	}

	public synchronized void setSupportsThreading(boolean supportsThreading) 
	{
		this.supportsThreading = supportsThreading;
	}

	public synchronized boolean isResyncNeeded()
	{
		return resyncNeeded;
	}

	@Override
	public synchronized void setResyncNeeded(boolean resyncNeeded) 
	{
		this.resyncNeeded = resyncNeeded;
	}

	@Override
	public synchronized IConfigHandler getConfigHandler()
	{
		return this.configHandler;
	}

	
	public synchronized DatabaseConfig getDatabaseConfig()
	{
		return databaseConfig;
	}

	public synchronized boolean isDoCheckpoint() {
		return doCheckpoint;
	}
	
	@Override
	public ThinAgentClientList getThinAgentClients() {
		return thinAgentClients;
	}

	@Override
	public void setThinAgentClients(ThinAgentClientList clients)
	{
		this.thinAgentClients = clients;
	}
}
