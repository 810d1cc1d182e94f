/*
 * Builds supplies level notifications for one agent on the configured supplies notification
 * interval, holding the shared notification lock during the build. A busy task lock makes runTask
 * return false; exceptions are handled and still end in true.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;
import components.core.manager.LockManager;

public class NotifySuppliesLevel extends Task {
    /**
     * The Constructor.
     */
    public NotifySuppliesLevel(String agentId) {
        super(agentId);
        this.setExecuteOnStale(true);
        this.setTrackTask(true);
        this.setTaskIntervalConfig(
                AgentManager.getInstance().getConfigHandler(id).getNotificationConfig().getSuppliesNotificationIntervalConfig());
    }

    public boolean runTask() {
        try {
            if (!this.getTaskLock().tryLock()) {
                return false;
            }

            LockManager.getInstance().getNotificationTaskLock();
            AgentManager.getInstance().getNotificationHandler(id).buildSuppliesLevelNotifications(false);
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
        } finally {
            LockManager.getInstance().freeNotificationTaskLock();
            // Needed because this finally block also runs after a failed tryLock, when the task
            // lock is not held.
            if (this.getTaskLock().isHeldByCurrentThread()) {
                this.getTaskLock().unlock();
            }
        }
        return true;
    }
}
