/*
 * Registers the recurring notification tasks with the base scheduler and keeps each returned Task
 * in a static field for access from elsewhere. Orders go first, created with the agent id and a
 * null second argument. Counter, supplies level, contingent, changes and tray level notifications
 * follow, each built with the current agent id only. Start and stop delegate to the base
 * scheduler, then log.
 */
package components.agent.schedulers;

import components.agent.schedulers.tasks.NotifyChanges;
import components.agent.schedulers.tasks.NotifyContingent;
import components.agent.schedulers.tasks.NotifyCounter;
import components.agent.schedulers.tasks.NotifyOrders;
import components.agent.schedulers.tasks.NotifySuppliesLevel;
import components.agent.schedulers.tasks.NotifyTrayLevels;
import components.base.log.LogManager;
import components.common.scheduler.BaseScheduler;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;
import components.core.manager.ConfigManager;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Logger;

public class RegularyNotification extends BaseScheduler {

    public static Task notifyCounter;
    public static Task notifySuppliesLevel;
    public static Task notifyContingent;

    public static Task notifyOrders;
    public static Task notifyChanges;

    public static Task notifyTrayLevels;

    public RegularyNotification(Logger log) {
        super(log, "RegularyNotification");
        // Registration order here differs from the field declaration order. Since all six
        // registrations share one try, a failure on NotifyOrders leaves every field unassigned on
        // first construction, while a later failure keeps the fields already set.
        try {
            RegularyNotification.notifyOrders =
                    add(new NotifyOrders(ConfigManager.getCurrentConfig().getAgentId(), null));
            RegularyNotification.notifyCounter =
                    add(new NotifyCounter(ConfigManager.getCurrentConfig().getAgentId()));
            RegularyNotification.notifySuppliesLevel =
                    add(new NotifySuppliesLevel(ConfigManager.getCurrentConfig().getAgentId()));
            RegularyNotification.notifyContingent =
                    add(new NotifyContingent(ConfigManager.getCurrentConfig().getAgentId()));
            RegularyNotification.notifyChanges =
                    add(new NotifyChanges(ConfigManager.getCurrentConfig().getAgentId()));
            RegularyNotification.notifyTrayLevels =
                    add(new NotifyTrayLevels(ConfigManager.getCurrentConfig().getAgentId()));
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException
                | IllegalArgumentException | InvocationTargetException e) {
            AgentErrorHandler.handleException(e);
        }
    }

    @Override
    public void start() throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException,
            IllegalArgumentException, InvocationTargetException {
        super.start();
        LogManager.logger.getLog().info("Notification Scheduler started.");
    }

    @Override
    public void stop(final boolean wait) {
        // The wait flag goes straight to the base scheduler, and the stop message is written only
        // after that call returns.
        super.stop(wait);
        LogManager.logger.getLog().info("Notification Scheduler stopped.");
    }
}
