/*
 * Every five minutes, builds contingent warnings through the agent's notification handler, guarded
 * only by the task lock and no LockManager lock. A busy task lock returns false; caught exceptions
 * are reported, and the run still returns true.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.Task;
import components.common.scheduler.TaskIntervalConfig;
import components.core.error.AgentErrorHandler;

public class NotifyContingentWarning extends Task {

    public NotifyContingentWarning(String id) {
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

            AgentManager.getInstance().getNotificationHandler(this.id).buildContingentWarnings();

        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
            return true;
        } finally {
            if (this.getTaskLock().isHeldByCurrentThread()) this.getTaskLock().unlock();
        }
        return true;
    }

}
