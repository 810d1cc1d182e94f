/*
 * Every five minutes, builds toner change requests through the agent's notification handler while
 * holding LockManager's notification lock, which it shares with the alert and counter tasks. The
 * run returns false only when another run holds the task lock; errors are reported and still
 * return true.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.Task;
import components.common.scheduler.TaskIntervalConfig;
import components.core.error.AgentErrorHandler;
import components.core.manager.LockManager;

public class NotifyChangeRequests extends Task {

    public NotifyChangeRequests(String id) {
        super(id);
        TaskIntervalConfig conf = new TaskIntervalConfig(IntervalUnitEnum.Minute, 5, false);
        conf.setHours(true);
        conf.setDays(true);
        this.setTaskIntervalConfig(conf);
    }

    @Override
    public boolean runTask() {
        try {
            if (!this.getTaskLock().tryLock()) {
                return false;
            }

            // Taken after the task lock and freed in finally, even when the handler throws.
            LockManager.getInstance().getNotificationTaskLock();

            AgentManager.getInstance().getNotificationHandler(this.id).buildTonerChangeRequest();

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
