/*
 * Builds counter notifications on the interval from the notification config; the task is flagged
 * as a track task with execute-on-stale set. It holds the task lock and LockManager's notification
 * lock, which it shares with the alert and change-request tasks, and finally frees both. A busy
 * task lock returns false; caught errors still return true.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;
import components.core.manager.LockManager;

public class NotifyCounter extends Task {

    public NotifyCounter(String id) {
        super(id);
        this.setExecuteOnStale(true);
        this.setTrackTask(true);
        this.setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(this.id).getNotificationConfig().getCounterNotificationIntervalConfig());
    }

    @Override
    public boolean runTask() {
        try {
            if (!this.getTaskLock().tryLock()) {
                return false;
            }

            LockManager.getInstance().getNotificationTaskLock();

            AgentManager.getInstance().getNotificationHandler(this.id).buildCounterNotifications();

        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
            return true;
        } finally {
            LockManager.getInstance().freeNotificationTaskLock();
            if (this.getTaskLock().isHeldByCurrentThread()) this.getTaskLock().unlock();
        }
        return true;
    }

}
