/*
 * Clears the counters and then builds the counter clearing notifications through the agent's
 * notification handler, on the interval taken from the notification configuration.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.agent.schedulers.RegularyJobs;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;

public class CounterClearing extends Task {

    public CounterClearing(String agentId) {
        super(agentId);
        this.setExecuteOnStale(true);
        this.setTrackTask(true);
        setTaskIntervalConfig(
                AgentManager.getInstance()
                        .getConfigHandler(this.id)
                        .getNotificationConfig()
                        .getCounterClearingIntervalConfig());
    }

    public boolean runTask() {
        try {
            // When another run holds the task lock, this returns true without doing any work; the
            // only false result comes from a caught exception.
            if (!this.getTaskLock().tryLock()) {
                return true;
            }

            AgentManager.getInstance().getNotificationHandler(this.id).runCounterClearing();
            AgentManager.getInstance()
                    .getNotificationHandler(this.id)
                    .buildCounterClearingNotifications();
            return true;

        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
        } finally {
            // Releases the shared RegularyJobs lock only when this thread holds it, then the task
            // lock the same way. The finally block therefore never tries to unlock a lock owned by
            // another thread.
            if (RegularyJobs.lock.isHeldByCurrentThread()) {
                RegularyJobs.lock.unlock();
            }
            if (this.getTaskLock().isHeldByCurrentThread()) {
                this.getTaskLock().unlock();
            }
        }
        return false;
    }
}
