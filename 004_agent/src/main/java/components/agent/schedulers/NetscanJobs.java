/*
 * Registers the device scan and group scan tasks with the base scheduler, each created with the
 * current agent id and a null second argument. The returned Task handles are exposed through
 * static fields. Start and stop delegate to the base scheduler and then log.
 */
package components.agent.schedulers;

import components.agent.schedulers.tasks.ScanDevices;
import components.agent.schedulers.tasks.ScanGroups;
import components.base.log.LogManager;
import components.common.scheduler.BaseScheduler;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;
import components.core.manager.ConfigManager;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Logger;

public class NetscanJobs extends BaseScheduler {

    public static Task scanDevices;
    public static Task scanGroups;

    public NetscanJobs(Logger log) {
        super(log, "NetscanJobs");
        // Scan devices is registered before scan groups; if its creation fails, the error is
        // handled here and scanGroups is never assigned.
        try {
            NetscanJobs.scanDevices =
                    add(new ScanDevices(ConfigManager.getCurrentConfig().getAgentId(), null));
            NetscanJobs.scanGroups =
                    add(new ScanGroups(ConfigManager.getCurrentConfig().getAgentId(), null));
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException
                | IllegalArgumentException | InvocationTargetException e) {
            AgentErrorHandler.handleException(e);
        }
    }

    @Override
    public void start() throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException,
            IllegalArgumentException, InvocationTargetException {
        super.start();
        LogManager.logger.getLog().info("Netscan Scheduler started.");
    }

    @Override
    public void stop(final boolean wait) {
        // The wait flag is passed through unchanged, and the stopped message is logged once the
        // base stop returns.
        super.stop(wait);
        LogManager.logger.getLog().info("Netscan Scheduler stopped.");
    }
}
