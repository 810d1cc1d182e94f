/*
 * Builds tray level notifications for one agent every five minutes, serialized with the other
 * notification tasks through the notification lock. Unlike those tasks, its interval is fixed in
 * the constructor. Its enabled state is read from ConfigManager's current config rather than from
 * the agent's config handler.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.Task;
import components.common.scheduler.TaskIntervalConfig;
import components.core.error.AgentErrorHandler;
import components.core.manager.ConfigManager;
import components.core.manager.LockManager;

public class NotifyTrayLevels extends Task {

    /**
     * The Constructor.
     */
    public NotifyTrayLevels(String agentId) {
        super(agentId);
        // The interval is built here rather than read from configuration, so changing the
        // notification settings does not alter the five minute period.
        TaskIntervalConfig interval = new TaskIntervalConfig(IntervalUnitEnum.Minute, 5, false);
        interval.setHours(true);
        interval.setDays(true);
        setTaskIntervalConfig(interval);
    }

    @Override
    public synchronized boolean isEnabled() {
        return ConfigManager.getCurrentConfig().getNotificationConfig().isDoTrayLevelNotification();
    }

    public boolean runTask() {
        try {
            if (!this.getTaskLock().tryLock()) {
                return false;
            }

            // synchronize always with NotifyOrders
            LockManager.getInstance().getNotificationTaskLock();

            AgentManager.getInstance().getNotificationHandler(id).buildTrayLevelNotifications(false);
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
        } finally {
            LockManager.getInstance().freeNotificationTaskLock();
            if (this.getTaskLock().isHeldByCurrentThread()) {
                this.getTaskLock().unlock();
            }
        }
        return true;
    }
}
