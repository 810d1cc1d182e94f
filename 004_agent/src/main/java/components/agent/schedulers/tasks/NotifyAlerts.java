/*
 * Every two minutes, builds alert notifications through the agent's notification handler while
 * holding LockManager's sync-data and notification locks; finally frees them in reverse order. A
 * busy task lock makes the run return false; every other outcome, including a caught exception,
 * returns true.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.Task;
import components.common.scheduler.TaskIntervalConfig;
import components.core.error.AgentErrorHandler;
import components.core.manager.LockManager;

public class NotifyAlerts extends Task {

    public NotifyAlerts(String id) {
        super(id);
        // A fixed interval of 2 minutes, set in code rather than read from config.
        TaskIntervalConfig conf = new TaskIntervalConfig(IntervalUnitEnum.Minute, 2, false);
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

            LockManager.getInstance().getSyncDataTaskLock();
            LockManager.getInstance().getNotificationTaskLock();

            AgentManager.getInstance().getNotificationHandler(this.id).buildAlertNotifications();

        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
            return true;
        } finally {
            LockManager.getInstance().freeNotificationTaskLock();
            LockManager.getInstance().freeSyncDataTaskLock();
            if (this.getTaskLock().isHeldByCurrentThread()) this.getTaskLock().unlock();
        }
        return true;
    }

}
