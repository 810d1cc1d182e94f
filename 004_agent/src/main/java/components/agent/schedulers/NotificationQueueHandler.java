/*
 * Sets up the mail queue scheduler: the outgoing queue task is registered first, then the incoming
 * one, both for the current agent id. Their Task handles are stored in static fields. Two static
 * warning counters sit beside them as process-wide state.
 */
package components.agent.schedulers;

import components.agent.schedulers.tasks.MailInQueue;
import components.agent.schedulers.tasks.MailOutQueue;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.common.scheduler.BaseScheduler;
import components.common.scheduler.Task;
import components.core.manager.ConfigManager;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Logger;

public class NotificationQueueHandler extends BaseScheduler {

    public static Task mailOutQueue;
    public static Task mailInQueue;
    /**
     * Both counters start at zero and are not changed anywhere in this class.
     */
    public static int mailOutQueueWarnings = 0;
    public static int mailInQueueWarnings = 0;

    public NotificationQueueHandler(Logger log) {
        super(log, "NotificationQueueHandler");

        // Reflective failures here go to the base error handler rather than the agent one the
        // other schedulers use. The constructor completes even if mailInQueue was never assigned.
        try {
            NotificationQueueHandler.mailOutQueue =
                    add(new MailOutQueue(ConfigManager.getCurrentConfig().getAgentId()));
            NotificationQueueHandler.mailInQueue =
                    add(new MailInQueue(ConfigManager.getCurrentConfig().getAgentId()));
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException
                | IllegalArgumentException | InvocationTargetException e) {
            ErrorHandler.handleException(e);
        }
    }

    @Override
    public void start() throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException,
            IllegalArgumentException, InvocationTargetException {
        super.start();
        LogManager.logger.getLog().info("Mail Queue handling started.");
    }

    @Override
    public void stop(final boolean wait) {
        super.stop(wait);
        LogManager.logger.getLog().info("Mail Queue handling stopped.");
    }
}
