/*
 * Runs the supplies order cycle for one agent on the order interval. It takes the sync-data lock,
 * then the order-run lock and then the notification lock. When it is due at the same moment as the
 * TrackDeviceCounterAndLevel task, it lines itself up with that task. It then has the agent's
 * notification handler run toner order runs, build the order and ordered notifications, and clear
 * finished runs. The finally block releases the locks, and runTask returns false only when another
 * run of this task already holds the task lock.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.agent.schedulers.DeviceTracking;
import components.base.log.LogManager;
import components.common.scheduler.Task;
import components.common.scheduler.TaskIntervalConfig;
import components.core.error.AgentErrorHandler;
import components.core.manager.LockManager;

public class NotifyOrders extends Task {

    /**
     * The Constructor.
     */
    public NotifyOrders(String agentId) {
        super(agentId);
        // Both constructors mark the task to execute when stale and to be tracked; they differ
        // only in which setter applies the supplies order interval.
        this.setExecuteOnStale(true);
        this.setTrackTask(true);
        this.setTaskIntervalConfigInt(AgentManager.getInstance().getConfigHandler(id).getNotificationConfig()
                .getSuppliesOrderIntervalConfig());
    }

    /**
     * Constructor that applies the interval through the logging setter.
     */
    public NotifyOrders(String agentId, Object dummy) {
        super(agentId);
        this.setExecuteOnStale(true);
        this.setTrackTask(true);
        // This constructor goes through the overridden setTaskIntervalConfig, so the chosen
        // interval is also written to the scheduler log.
        this.setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(id).getNotificationConfig()
                .getSuppliesOrderIntervalConfig());
    }

    @Override
    public synchronized void setTaskIntervalConfig(TaskIntervalConfig taskIntervalConfig) {
        super.setTaskIntervalConfig(taskIntervalConfig);
        LogManager.logger.getLogScheduler().info(String.format("Task: %s is using interval configuration: %s",
                this.getClass().getSimpleName(), taskIntervalConfig.toString()));
    }

    public boolean runTask() {
        try {
            if (!this.getTaskLock().tryLock()) {
                return false;
            }
            LockManager.getInstance().getSyncDataTaskLock();
            LockManager.getInstance().getOrderRunTaskLock();

            // synchronize the counter and level track task and this
            if (DeviceTracking.trackDeviceCounterAndLevel.getNextRun().equals(this.getNextRun())) {
                // With equal next run times: if the counter task lock is not yet held, this task
                // waits on the track task's syncLock for up to syncWaitTime or until notified; if
                // it is held, the waiting track task is notified instead. Object.wait and notify
                // require owning the monitor, hence the synchronized blocks.
                if (!LockManager.getInstance().isCounterTaskLocked()) {
                    synchronized (((TrackDeviceCounterAndLevel) DeviceTracking.trackDeviceCounterAndLevel).syncLock) {
                        LogManager.logger.getLogScheduler()
                                .info("NotifyOrders Task waiting for TrackDeviceCounterAndLevel Task.");
                        ((TrackDeviceCounterAndLevel) DeviceTracking.trackDeviceCounterAndLevel).syncLock
                                .wait(((TrackDeviceCounterAndLevel) DeviceTracking.trackDeviceCounterAndLevel).syncWaitTime);
                        LogManager.logger.getLogScheduler()
                                .info("NotifyOrders Task got notify from TrackDeviceCounterAndLevel Task.");
                    }
                } else {
                    synchronized (((TrackDeviceCounterAndLevel) DeviceTracking.trackDeviceCounterAndLevel).syncLock) {
                        ((TrackDeviceCounterAndLevel) DeviceTracking.trackDeviceCounterAndLevel).syncLock.notify();
                        LogManager.logger.getLogScheduler()
                                .info("NotifyOrders Task notifying ready to TrackDeviceCounterAndLevel Task.");
                    }
                }
            }

            LogManager.logger.getLogScheduler().info("NotifyOrders Task waiting for Notification Lock.");
            // Blocks until the notification lock is free, so the builds below do not overlap other
            // tasks that take the same lock.
            LockManager.getInstance().getNotificationTaskLock();
            LogManager.logger.getLogScheduler().info("NotifyOrders Task got Notification Lock.");

            AgentManager manager = AgentManager.getInstance();
            // The handler calls run in this order, so finished order runs are cleared only after
            // both notification builds.
            manager.getNotificationHandler(id).runTonerOrderRun(false);
            manager.getNotificationHandler(id).buildTonerOrderNotifications(false);
            manager.getNotificationHandler(id).buildTonerOrderedNotification(false);
            manager.getNotificationHandler(id).clearFinishedOrderRuns(false);

        } catch (Exception e) {
            // Any exception, including an interrupted wait, is handled here and the method still
            // returns true.
            AgentErrorHandler.handleException(e);
        } finally {
            LockManager.getInstance().freeCounterTaskLock();
            LockManager.getInstance().freeOrderRunTaskLock();
            LockManager.getInstance().freeSyncDataTaskLock();
            LockManager.getInstance().freeNotificationTaskLock();
            // The finally block also runs when tryLock failed at the start, so this check keeps it
            // from unlocking a task lock this thread never took.
            if (this.getTaskLock().isHeldByCurrentThread()) {
                this.getTaskLock().unlock();
            }
        }
        return true;
    }

}
