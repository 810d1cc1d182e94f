/*
 * Runs one sync cycle on its own thread: it takes the upstream lock, wakes threads waiting on
 * started, sends sync data, then takes the downstream lock and receives bidirectional sync data.
 * If both steps succeed and the config asks for a full or push sync, a fresh handler builds and
 * sends data again. Both locks are freed in finally, also when an exception ends the run.
 */
package components.agent.sync;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.core.manager.ConfigManager;
import components.core.manager.LockManager;

public class SyncTransportThread extends Thread {

	
	private AgentSyncHandler syncHandler;
	private String syncType;
	
	public SyncTransportThread(AgentSyncHandler syncHandler, String syncType)
	{
		super("SyncTransportThread");
		this.syncHandler = syncHandler;
		this.syncType = syncType;

	}

	public Object started = new Object();

	@Override
	public void run()
	{
		try
		{

			// lock upStreamTasks
			LockManager.getInstance().getUpstreamTaskLock();
			
			// The notify comes only after the upstream lock is held, so a thread waiting on
			// started resumes once the lock is taken.
			synchronized (started) {
				started.notifyAll();
			}
			
			boolean result = syncHandler.sendSyncData(false, false);
			
			// lock downStreamTasks
			LockManager.getInstance().getDownstreamTaskLock();
			
			// A failed send skips the receive, which also skips the server-requested resend.
			if (result)
				result = syncHandler.receiveBidiSyncData(false, false);

			// send back requested by server?
			if (result & (ConfigManager.getCurrentConfig().isFullSyncRequested() || ConfigManager.getCurrentConfig().isPushSyncRequested()))
			{
				if(ConfigManager.getCurrentConfig().isFullSyncRequested()) LogManager.logger.getLogSync().info("Full Upstream Push Sync requested by server");
				else if(ConfigManager.getCurrentConfig().isPushSyncRequested()) LogManager.logger.getLogSync().info("Upstream Push Sync requested by server");
				
				AgentSyncHandler syncHandler = AgentSyncHandler.getNewInstance(ConfigManager.getCurrentConfig().getAgentId());
				if (syncHandler.buildSyncData(false, false))
					result = syncHandler.sendSyncData(false, false);
			}

			LogManager.logger.getLogSync().info(syncType + " is finished");

		} catch (Exception e)
		{
			ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
		} finally
		{
			LockManager.getInstance().freeDownstreamTaskLock();
			LockManager.getInstance().freeUpstreamTaskLock();
		}

	}

}
