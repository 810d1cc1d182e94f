/*
 * Checks for and applies license key, model and agent or JRE updates for one agent when
 * auto-update is enabled in its config. runTask first takes the task's own lock with tryLock, then
 * takes six shared locks from LockManager before any check, and the finally block frees them all.
 * Each update kind is gated by its own config flag and runs in its own try block, so a failure in
 * one does not stop the rest. If any check finishes without an exception, the last-update-check
 * time is stored and saved under the config path.
 */
package components.agent.schedulers.tasks;

import components.agent.backend.AgentBackendService;
import components.agent.interfaces.IAgentHandlers;
import components.agent.manager.AgentManager;
import components.agent.update.SystemUpdater;
import components.base.log.LogManager;
import components.base.version.UpdateRequest;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.manager.LockManager;
import components.core.update.UpdateProductTypes;

import java.sql.Timestamp;
import java.util.Date;

public class UpdateCheck extends Task {

	/**
	 * Returns true here, but runTask asks it after taking the task lock, so an override returning
	 * false ends the run without any check.
	 */
	protected boolean needsCheck() {
		return true;
	}

	public UpdateCheck(String agentId) {
		super(agentId);
		this.setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(id).getSystemConfig().getUpdateCheckIntervalConfig());
	}

	@Override
	public synchronized boolean isEnabled() {
		// Reads the same auto-update flag that runTask checks again before doing any work.
		return AgentManager.getInstance().getConfigHandler(id).getUpdateConfig().isAutoUpdateEnabled();
	}

	public boolean runTask() {
		try {
			// Becomes true once any enabled check completes without throwing, and decides whether
			// the timestamp is saved.
			boolean checked = false;
			// If another thread holds the task lock, this run is skipped; like every path here, it
			// still returns true.
			if (!getTaskLock().tryLock())
				return true;
			if (!needsCheck())
				return true;

			if (AgentManager.getInstance().getConfigHandler(id).getUpdateConfig().isAutoUpdateEnabled()) {
				// These locks are freed in finally even when this point is never reached, such as
				// after a failed tryLock or with auto-update off.
				LockManager.getInstance().getTrackTaskLock();
				LockManager.getInstance().getUpstreamTaskLock();
				LockManager.getInstance().getDownstreamTaskLock();
				LockManager.getInstance().getLocalAgentLock();
				LockManager.getInstance().getSnmpLock();
				LockManager.getInstance().getScanLock();
				IAgentHandlers agentData = AgentManager.getInstance().getAgentHandlerHolder(id);
				if (AgentManager.getInstance().getConfigHandler(id).getUpdateConfig().isAutoKeyUpdate()) {
					try {
						LogHandler.getHandler(LogManager.logger).getLog().info("Checking for available License Key Update");
						SystemUpdater systemUpdater = new SystemUpdater();
						UpdateRequest uResponse = systemUpdater.checkForKeyUpdate(agentData, true);
						// An update is fetched only when the response marks it both available and
						// usable.
						boolean updateReceived = uResponse.updateAvailable && uResponse.updateUseable;
						if (updateReceived) {
							systemUpdater.getKeyUpdate(agentData, uResponse);
						}
						checked |= true;
					} catch (Exception e) {
						AgentErrorHandler.handleException(e);
					}
				}
				
				if (AgentManager.getInstance().getConfigHandler(id).getUpdateConfig().isAutoModelUpdate()) {
					try {
						LogHandler.getHandler(LogManager.logger).getLog().info("Checking for available Model Update");
						SystemUpdater systemUpdater = new SystemUpdater();
						UpdateRequest uResponse = systemUpdater.checkForModelUpdate(agentData, true);
						boolean updateReceived = uResponse.updateAvailable && uResponse.updateUseable;
						if (updateReceived) {
							systemUpdater.getModelUpdate(agentData, uResponse, agentData.getConfigHandler().getSystemConfig().getTempPath());
						}
						checked |= true;
					} catch (Exception e) {
						AgentErrorHandler.handleException(e);
					}				
				}
				
				if (AgentManager.getInstance().getConfigHandler(id).getUpdateConfig().isAutoAgentUpdate()) {
					try {
						LogHandler.getHandler(LogManager.logger).getLog().info("Checking for available Agent Update");
						SystemUpdater systemUpdater = new SystemUpdater();
						UpdateRequest uResponse = systemUpdater.checkForUpdatePackage(agentData, true);
						boolean updateReceived = uResponse.updateAvailable && uResponse.updateUseable;
						// One package check can report either an agent or a JRE update, told apart
						// by productType; the JRE branch tests only updateAvailable.
						if (updateReceived && uResponse.productType == UpdateProductTypes.agentUpdate.getValue()) {
							systemUpdater.getAgentUpdate(agentData, uResponse);
						}
						else if (uResponse.updateAvailable && uResponse.productType == UpdateProductTypes.jreUpdate.getValue()) {
							systemUpdater.getJREUpdate(agentData, uResponse, AgentBackendService.getInstance());
						}
						checked |= true;
					} catch (Exception e) {
						AgentErrorHandler.handleException(e);
					}				
				}
				// For example, if only key updates are enabled and that check throws, checked
				// stays false and no timestamp is written.
				if (checked) {
					AgentManager.getInstance().getConfigHandler(id).getTasksRunned().setLastUpdateCheck(new Timestamp(new Date().getTime()));
					AgentManager.getInstance().getConfigHandler(id).getTasksRunned().save(AgentManager.getInstance().getConfigHandler(id).getSystemConfig().getConfigPath(), true, true);
				}
			}
		} catch (Exception e) {
			// The exception is handled here, not propagated, and the task still reports true.
			AgentErrorHandler.handleException(e);
			return true;
		} finally {
			// Unlocks only if the tryLock above succeeded for this thread.
			if (getTaskLock().isHeldByCurrentThread())
				getTaskLock().unlock();
			LockManager.getInstance().freeUpstreamTaskLock();
			LockManager.getInstance().freeDownstreamTaskLock();
			LockManager.getInstance().freeLocalAgentLock();
			LockManager.getInstance().freeSnmpLock();
			LockManager.getInstance().freeScanLock();
			LockManager.getInstance().freeTrackTaskLock();
		}
		return true;
	}
}
