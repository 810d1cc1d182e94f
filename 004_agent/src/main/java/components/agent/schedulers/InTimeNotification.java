/*
 * Builds the in-time notification scheduler by registering three tasks, for change requests,
 * alerts and contingent warnings, each bound to the agent id from the current configuration. The
 * Task handles are kept in static fields shared by the whole process, so constructing another
 * instance overwrites them. Its log messages call it On Demand Notification.
 */
package components.agent.schedulers;

import components.agent.schedulers.tasks.NotifyAlerts;
import components.agent.schedulers.tasks.NotifyChangeRequests;
import components.agent.schedulers.tasks.NotifyContingentWarning;
import components.base.log.LogManager;
import components.common.scheduler.BaseScheduler;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;
import components.core.manager.ConfigManager;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Logger;

public class InTimeNotification extends BaseScheduler {

    public static Task notifyChangeRequests;
    public static Task notifyAlerts;
    public static Task notifyContingentWarning;

    public InTimeNotification(Logger log) {
        super(log, "InTimeNotification");
        // Any reflective failure while creating a task is passed to the agent error handler. The
        // constructor therefore never throws these exceptions, and tasks after the failing one
        // stay unregistered.
        try {
            InTimeNotification.notifyChangeRequests =
                    add(new NotifyChangeRequests(ConfigManager.getCurrentConfig().getAgentId()));
            InTimeNotification.notifyAlerts =
                    add(new NotifyAlerts(ConfigManager.getCurrentConfig().getAgentId()));
            InTimeNotification.notifyContingentWarning =
                    add(new NotifyContingentWarning(ConfigManager.getCurrentConfig().getAgentId()));
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException
                | IllegalArgumentException | InvocationTargetException e) {
            AgentErrorHandler.handleException(e);
        }
    }

    @Override
    public void start() throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException,
            IllegalArgumentException, InvocationTargetException {
        // If the base start throws, the exception propagates and the started message is not
        // logged.
        super.start();
        LogManager.logger.getLog().info("On Demand Notification started.");
    }

    @Override
    public void stop(final boolean wait) {
        super.stop(wait);
        LogManager.logger.getLog().info("On Demand Notification stopped.");
    }
}
