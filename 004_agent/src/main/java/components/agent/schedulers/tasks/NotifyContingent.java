/*
 * Builds contingent notifications on the interval set in the notification config; the task is
 * flagged as a track task with execute-on-stale set. Only the task lock guards it, with no
 * LockManager lock. A busy lock returns false, and a caught error still returns true.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;

public class NotifyContingent extends Task {

    public NotifyContingent(String id) {
        super(id);
        this.setExecuteOnStale(true);
        this.setTrackTask(true);
        this.setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(this.id).getNotificationConfig().getContingentNotificationIntervalConfig());
    }

    @Override
    public boolean runTask() {
        try {
            if (!this.getTaskLock().tryLock()) {
                return false;
            }

            AgentManager.getInstance().getNotificationHandler(this.id).buildContingentNotifications();

        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
            return true;
        } finally {
            if (this.getTaskLock().isHeldByCurrentThread()) this.getTaskLock().unlock();
        }
        return true;
    }

}
