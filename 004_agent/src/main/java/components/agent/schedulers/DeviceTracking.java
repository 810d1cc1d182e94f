/*
 * Registers the device tracking tasks with the base scheduler: counter-and-level tracking, its
 * re-tracking counterpart and status tracking. Each returned Task is published in a static field,
 * so other code can reach it without the scheduler instance. A last-update timestamp is kept as
 * process-wide static state behind class-level synchronized accessors. Start and stop defer to the
 * base scheduler and log only after it returns.
 */
package components.agent.schedulers;

import components.agent.schedulers.tasks.ReTrackDeviceCounterAndLevel;
import components.agent.schedulers.tasks.TrackDeviceCounterAndLevel;
import components.agent.schedulers.tasks.TrackDeviceStatus;
import components.base.log.LogManager;
import components.common.scheduler.BaseScheduler;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;
import components.core.manager.ConfigManager;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.logging.Logger;

public class DeviceTracking extends BaseScheduler {

    /**
     * Null until setLastUpdate is first called. Every read and write goes through the synchronized
     * static accessors, which lock on the class object.
     */
    private static Date lastUpdate;

    public static Task trackDeviceCounterAndLevel;
    public static Task reTrackDeviceCounterAndLevel;
    public static Task trackDeviceStatus;

    public static synchronized Date getLastUpdate() {
        return DeviceTracking.lastUpdate;
    }

    public static synchronized void setLastUpdate(Date lastUpdate) {
        DeviceTracking.lastUpdate = lastUpdate;
    }

    public DeviceTracking(Logger log) {
        super(log, "DeviceTracking");
        // Registration stops at the first reflective failure, which is handed to the error handler
        // instead of thrown. The scheduler is still built, and any later task fields keep their
        // earlier value, which is null on first construction.
        try {
            DeviceTracking.trackDeviceCounterAndLevel =
                    add(new TrackDeviceCounterAndLevel(ConfigManager.getCurrentConfig().getAgentId(), null));
            DeviceTracking.reTrackDeviceCounterAndLevel =
                    add(new ReTrackDeviceCounterAndLevel(ConfigManager.getCurrentConfig().getAgentId()));
            DeviceTracking.trackDeviceStatus =
                    add(new TrackDeviceStatus(ConfigManager.getCurrentConfig().getAgentId(), null));
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException
                | IllegalArgumentException | InvocationTargetException e) {
            AgentErrorHandler.handleException(e);
        }
    }

    @Override
    public void start() throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException,
            IllegalArgumentException, InvocationTargetException {
        super.start();
        LogManager.logger.getLog().info("Device Tracking Scheduler started.");
    }

    @Override
    public void stop(final boolean wait) {
        super.stop(wait);
        LogManager.logger.getLog().info("Device Tracking Scheduler stopped.");
    }
}
