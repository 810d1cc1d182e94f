/*
 * Keeps one process-wide registry of per-agent handler bundles keyed by agent id, plus a cache of
 * keys derived from id strings. initInstance must run before getInstance returns anything but
 * null. The getters look up a bundle by id and return one of its handlers, or null when the id is
 * not registered. The constructor starts a scheduler thread that, one minute after start and then
 * every twenty minutes, passes the set of live thread ids to each registered agent's thread-local
 * stores and logs CPU and memory stats. shutdownAgent and removeAgent release an agent's stores.
 */
package components.core.manager;

import components.base.cipher.AESFile;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.common.store.StoreIdManager;
import components.core.interfaces.IAgentHandlers;
import components.core.interfaces.IAlertHandler;
import components.core.interfaces.IConfigHandler;
import components.core.interfaces.IContactHandler;
import components.core.interfaces.IDefinitionHandler;
import components.core.interfaces.IDeviceHandler;
import components.core.interfaces.IEventHandler;
import components.core.interfaces.ILicenseHandler;
import components.core.interfaces.INotificationHandler;
import components.core.interfaces.ISessionDataHandler;
import components.core.interfaces.IStoreHandler;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class AgentManager {

	
	/**
	 * Set only by initInstance; null until then.
	 */
	protected static AgentManager instance = null;

	protected boolean serverSite = false;
	/**
	 * Both flags are set by the constructor; subAgent can later be changed through setSubAgent.
	 */
	protected boolean subAgent = false;

	/**
	 * Agent id to handler bundle, filled by addAgent and emptied by removeAgent; the clean task
	 * reads its values on the scheduler thread.
	 */
	protected Map<String, IAgentHandlers> agentHandlerMap;
	/**
	 * Keys derived by getAgentKey, one per id string; nothing in this class removes entries.
	 */
	protected Map<String, Key> agentKeyMap;

	protected ScheduledThreadPoolExecutor cleanTimer;

	public boolean assignParts = true;

	
	// Cleans up thread-local stores of finished threads and logs memory/CPU stats
	private class cleanTask extends TimerTask {

		/**
		 * Counts runs so that memory stats are logged only every memLogInterval runs, while CPU
		 * stats are logged on every run.
		 */
		private int memLogCounter = 0;
		private final int memLogInterval = 3;

		/**
		 * A run that finds this lock already held returns at once, so two runs of this task never
		 * clean at the same time.
		 */
		private final ReentrantLock taskLock = new ReentrantLock();

		private synchronized ReentrantLock getTaskLock() {
			return taskLock;
		}

		@Override
		public void run() {
			try {
				if (!getTaskLock().tryLock())
					return;
				// Ids of every thread alive at this moment, handed to each agent's store cleanUp.
				HashSet<Long> threadIdList = new HashSet<>();
				for (Thread thread : Thread.getAllStackTraces().keySet().toArray(
						new Thread[Thread.getAllStackTraces().keySet().size()])) {
					try {
						threadIdList.add(thread.getId());
					} catch (Exception e) {
						
					}
				}
				// Loops over an array copy of the values; a failure for one agent is reported and
				// the loop goes on to the next.
				for (IAgentHandlers agent : agentHandlerMap.values().toArray(
						new IAgentHandlers[agentHandlerMap.values().size()])) {
					try {
						agent.getStoresThreadLocal().cleanUp(threadIdList);
						LogManager.logger.getLogPerformance().finest("Runned ThreadLocal GC for Agent: " + agent.getAgentId());
					} catch (Exception e) {
						ErrorHandler.handleException(e);
					}
				}

				try {
					memLogCounter++;
					LogManager.logger.getLogPerformance().finest("MemoryLogCounter is: " + memLogCounter);
					// With memLogInterval 3 the counter goes 1, 2, 3; on the third run it resets
					// to 0 and memory stats are logged, so at the 20-minute period memory is
					// logged about once an hour.
					if (memLogCounter >= memLogInterval) {
						memLogCounter = 0;
						RuntimeUtils.getInstance().logMemoryStats(
								LogManager.logger.getLogPerformance());
					}
					RuntimeUtils.getInstance().logCPUUsageStats(
							LogManager.logger.getLogPerformance());
				} catch (Exception e) {
					ErrorHandler.handleException(e);
				}
			} catch (Exception e) {
				ErrorHandler.handleException(e);
			} finally {
				// The early return after a failed tryLock also passes through finally, and
				// unlocking a lock this thread does not hold would throw
				// IllegalMonitorStateException.
				if (getTaskLock().isHeldByCurrentThread()) {
					getTaskLock().unlock();
				}
			}
		}
		
	}
	

	/**
	 * Names the scheduler thread and marks it daemon, so it does not keep the JVM running at exit.
	 */
	class SchedulerThreadFactory implements ThreadFactory {
		
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "Agent ThreadLocal GC");
			t.setDaemon(true);
			return t;
		}
	}



	protected AgentManager(boolean serverSite, boolean subServer) {
		this.serverSite = serverSite;
		subAgent = subServer;
		agentHandlerMap = new HashMap<String, IAgentHandlers>();
		agentKeyMap = new HashMap<String, Key>();

		// Running Garbage Collektor for Maps
		cleanTimer = new ScheduledThreadPoolExecutor(1);
		// Periodic runs stop once the executor is shut down.
		cleanTimer.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		// mit daemon threads explizit beenden
		cleanTimer.setThreadFactory(new SchedulerThreadFactory());
		// First run after 60000 ms, which is one minute, then every 1200000 ms, which is twenty
		// minutes.
		cleanTimer.scheduleAtFixedRate(new cleanTask(), 60000L, 1200000L, TimeUnit.MILLISECONDS); //alle 20 min laufen
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		try
		{
			cleanTimer.shutdownNow();
			cleanTimer.purge();
		}
		catch(Exception e)
		{}
	}
	
	public void lockAgentGC()
	{
	}
	
	public void unLockAgentGC()
	{
	}

	/**
	 * Returns the cached key for the id string, or derives one from the id's characters with
	 * AESFile.generateKeyFromPassword and caches it, so repeated calls with the same id return the
	 * same Key object.
	 */
	public Key getAgentKey(String idString) throws NoSuchAlgorithmException, InvalidKeySpecException {
		Key agentKey = null;
		if (agentKeyMap.containsKey(idString)) {
			agentKey = agentKeyMap.get(idString);
		}
		if (agentKey == null) {
			agentKey = AESFile.generateKeyFromPassword(idString.toCharArray());
			agentKeyMap.put(idString, agentKey);
		}
		return agentKey;
	}

	/**
	 * Creates the instance only on the first call; later calls return the existing one and ignore
	 * their arguments.
	 */
	public static AgentManager initInstance(boolean serverSite, boolean subServer) {
		if (instance == null) {
			instance = new AgentManager(serverSite, subServer);
		}
		return instance;

	}

	public static AgentManager getInstance() {
		return instance;
	}

	public synchronized boolean isServerSite() {
		return serverSite;
	}

	/**
	 * The first bundle registered under an id wins: if the id is present, the argument is dropped
	 * and the stored bundle is returned, so callers should use the return value.
	 */
	public synchronized IAgentHandlers addAgent(IAgentHandlers agentData) {
		if(!agentHandlerMap.containsKey(agentData.getAgentId()))
		{
			agentHandlerMap.put (agentData.getAgentId(), agentData);
			return agentData;
		}
		return agentHandlerMap.get (agentData.getAgentId());
	}

	/**
	 * Removes the bundle from the map before clearing its stores; an exception from
	 * clearStoreHandlers is swallowed, and an unknown id does nothing.
	 */
	public synchronized void removeAgent(String agentId) {
		if (agentHandlerMap.containsKey(agentId))
		{
			IAgentHandlers agentData = agentHandlerMap.get(agentId);
			agentHandlerMap.remove(agentId);
			try
			{
				agentData.clearStoreHandlers();				
			}
		    catch(Exception e)
		    {
		    }
			agentData = null;
		}
	}

	public IAgentHandlers getAgentHandlerHolder(String agentId) {
		IAgentHandlers agentHandlerHolder = agentHandlerMap.get(agentId);
		return agentHandlerHolder;
	}

	/**
	 * Returns null for an unregistered id, like the other per-handler getters that follow.
	 */
	public IDeviceHandler getDeviceHandler(String agentId) {
		IAgentHandlers agentHandlerHolder = agentHandlerMap.get(agentId);
		if (agentHandlerHolder != null) {
            return agentHandlerHolder.getDeviceHandler();
        }
		return null;
	}

	public StoreIdManager getStoreIdManager(String agentId) {
		IAgentHandlers agentHandlerHolder = agentHandlerMap.get(agentId);
		if (agentHandlerHolder != null) {
            return agentHandlerHolder.getIdManager();
        }
		return null;
	}

	public IDefinitionHandler getDefinitionHandler(String agentId) {
		IAgentHandlers agentHandlerHolder = agentHandlerMap.get(agentId);
		if (agentHandlerHolder != null) {
            return agentHandlerHolder.getDefinitionHandler();
        }
		return null;
	}

	public IConfigHandler getConfigHandler(String agentId) {
		IAgentHandlers agentHandlerHolder = agentHandlerMap.get(agentId);
		if (agentHandlerHolder != null) {
            return agentHandlerHolder.getConfigHandler();
        }
		return null;
	}

	public IAlertHandler getAlertHandler(String agentId) {
		IAgentHandlers agentHandlerHolder = agentHandlerMap.get(agentId);
		if (agentHandlerHolder != null) {
            return agentHandlerHolder.getAlertHandler();
        }
		return null;
	}

	public IContactHandler getContactHandler(String agentId) {
		IAgentHandlers agentHandlerHolder = agentHandlerMap.get(agentId);
		if (agentHandlerHolder != null) {
            return agentHandlerHolder.getContactHandler();
        }
		return null;
	}

	public INotificationHandler getNotificationHandler(String agentId) {
		IAgentHandlers agentHandlerHolder = agentHandlerMap.get(agentId);
		if (agentHandlerHolder != null) {
            return agentHandlerHolder.getNotificationHandler();
        }
		return null;
	}

	public IEventHandler getEventHandler(String agentId) {
		IAgentHandlers agentHandlerHolder = agentHandlerMap.get(agentId);
		if (agentHandlerHolder != null) {
            return agentHandlerHolder.getEventHandler();
        }
		return null;
	}

	public ILicenseHandler getLicenseHandler(String agentId) {
		IAgentHandlers agentHandlerHolder = agentHandlerMap.get(agentId);
		if (agentHandlerHolder != null) {
            return agentHandlerHolder.getLicenseHandler();
        }
		return null;
	}

	public IStoreHandler getStoreHandler(String agentId) throws Exception {
		IAgentHandlers agentHandlerHolder = agentHandlerMap.get(agentId);
		if (agentHandlerHolder != null) {
            return agentHandlerHolder.getStoreHandler();
        }
		return null;
	}
	/**
	 * Asks the bundle to create a store handler instead of returning its current one; null for an
	 * unknown id.
	 */
	public IStoreHandler createStoreHandler(String agentId) throws Exception {
		IAgentHandlers agentHandlerHolder = agentHandlerMap.get(agentId);
		if (agentHandlerHolder != null) {
            return agentHandlerHolder.createStoreHandler();
        }
		return null;
	}
	/**
	 * Passes the thread id on to the bundle's lookup of a store handler for that thread.
	 */
	public IStoreHandler getStoreHandler(String agentId, long threadId) throws Exception {
		IAgentHandlers agentHandlerHolder = agentHandlerMap.get(agentId);
		if (agentHandlerHolder != null) {
            return agentHandlerHolder.getStoreHandler(threadId);
        }
		return null;
	}
	
	public ISessionDataHandler getSessionDataHandler(String agentId){
		IAgentHandlers agentHandlerHolder = agentHandlerMap.get(agentId);
		if (agentHandlerHolder != null) {
            return agentHandlerHolder.getSessionDataHandler();
        }
		return null;
	}

	
	
	/**
	 * When the agent's database config has compact-on-stop set, only its store handler's shutdown
	 * is called; otherwise all its store handlers are cleared. Device data is cleared in a
	 * separate try, so a failed database step still lets it run, and both failures are logged, not
	 * thrown. The bundle stays in the map until removeAgent is called.
	 */
	public synchronized void shutdownAgent(IAgentHandlers agentHandlerHolder)
	{
		try
		{
			if(agentHandlerHolder.getConfigHandler().getDatabaseConfig().isCompactOnStop())
			{
			agentHandlerHolder.getStoreHandler().shutdown();
			}
			else
			{
				agentHandlerHolder.clearStoreHandlers();		
			}
		}
		 catch(Exception e)
	      {
	     		LogManager.logger.getLog().severe("Failed to shutdown Database for Agent Id: " + agentHandlerHolder.getAgentId() + " !");
		  
	      }
			

		try
	    {
			agentHandlerHolder.getDeviceHandler().clearData();
		}
	    catch(Exception e)
	    {
	    		LogManager.logger.getLog().severe("Failed to Clear Devivedata for Agent Id: " + agentHandlerHolder.getAgentId() + " !");
	    }
		
	
		
	}

	/**
	 * @return the subAgent
	 */
	public synchronized boolean isSubAgent() {
		return subAgent;
	}

	/**
	 * @param subAgent the subAgent to set
	 */
	public synchronized void setSubAgent(boolean subAgent) {
		this.subAgent = subAgent;
	}
}
