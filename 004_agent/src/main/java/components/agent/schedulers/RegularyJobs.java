/*
 * Groups the periodic maintenance jobs into one scheduler. Counter clearing, contingent clearing,
 * the interval sync, garbage collection, an update check with its re-check, and automatic backup
 * are registered in that order with the current agent id. Each returned Task is kept in a static
 * field, and a static lock is shared with tasks outside this class. Start and stop hand off to the
 * base scheduler and log afterwards.
 */
package components.agent.schedulers;

import components.agent.schedulers.tasks.AutoBackup;
import components.agent.schedulers.tasks.ContingentClearing;
import components.agent.schedulers.tasks.CounterClearing;
import components.agent.schedulers.tasks.GarbageCollector;
import components.agent.schedulers.tasks.IntervalSync;
import components.agent.schedulers.tasks.UpdateCheck;
import components.agent.schedulers.tasks.UpdateReCheck;
import components.base.log.LogManager;
import components.common.scheduler.BaseScheduler;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;
import components.core.manager.ConfigManager;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

public class RegularyJobs extends BaseScheduler {

    // held by the scan tasks while they run
    public static final ReentrantLock lock = new ReentrantLock();

    public static Task counterClearing;
    public static Task contingentClearing;

    /**
     * Holds the registered IntervalSync task.
     */
    public static Task upstreamPush;

    public static Task garbageCollector;

    public static Task updateCheck;
    public static Task updateReCheck;

    public static Task autoBackup;

    public RegularyJobs(Logger log) {
        super(log, "RegularyJobs");

        // The seven registrations run in order inside one try, so a reflective failure in any of
        // them skips the rest. The error is handled and the constructor still returns normally.
        try {
            RegularyJobs.counterClearing = add(new CounterClearing(ConfigManager.getCurrentConfig().getAgentId()));
            RegularyJobs.contingentClearing =
                    add(new ContingentClearing(ConfigManager.getCurrentConfig().getAgentId()));
            RegularyJobs.upstreamPush =
                    add(new IntervalSync(ConfigManager.getCurrentConfig().getAgentId()));
            RegularyJobs.garbageCollector =
                    add(new GarbageCollector(ConfigManager.getCurrentConfig().getAgentId()));
            RegularyJobs.updateCheck = add(new UpdateCheck(ConfigManager.getCurrentConfig().getAgentId()));
            RegularyJobs.updateReCheck = add(new UpdateReCheck(ConfigManager.getCurrentConfig().getAgentId()));
            RegularyJobs.autoBackup = add(new AutoBackup(ConfigManager.getCurrentConfig().getAgentId()));

        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException
                | IllegalArgumentException | InvocationTargetException e) {
            AgentErrorHandler.handleException(e);
        }

    }

    @Override
    public void start() throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException,
            IllegalArgumentException, InvocationTargetException {
        super.start();
        LogManager.logger.getLog().info("Job Scheduler started.");
    }

    @Override
    public void stop(final boolean wait) {
        super.stop(wait);
        LogManager.logger.getLog().info("Job Scheduler stopped.");
    }
}
