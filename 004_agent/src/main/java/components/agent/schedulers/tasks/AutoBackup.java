/*
 * Runs the agent backup on the configured automatic backup interval. A backup interval of zero
 * disables it; this is checked by isEnabled and again inside runTask under the task lock. A run
 * writes into a fresh temporary directory under the configured temp path and removes it after the
 * backup finishes.
 */
package components.agent.schedulers.tasks;

import components.agent.backup.AgentBackup;
import components.agent.manager.AgentManager;
import components.base.utils.PathUtils;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;

import java.nio.file.Files;
import java.nio.file.Paths;

public class AutoBackup extends Task {

    public AutoBackup(String id) {
        super(id);
        setExecuteOnStale(true);
        setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(this.id)
                .getBackupConfig().getAutoBackupIntervalConfig());
    }

    /**
     * Reads the interval from the live configuration on each call, so setting it to zero takes
     * effect without rebuilding the task.
     */
    @Override
    public synchronized boolean isEnabled() {
        return AgentManager.getInstance().getConfigHandler(this.id)
                .getBackupConfig().getBackupInterval() != 0;
    }

    public boolean runTask() {

        try {
            // A run that finds the task lock already held returns true at once, so overlapping
            // runs are skipped rather than queued.
            if (!getTaskLock().tryLock()) {
                return true;
            }
            if (AgentManager.getInstance().getConfigHandler(this.id)
                    .getBackupConfig().getBackupInterval() != 0) {
                // Files.createTempDirectory appends a generated name to the "backupdata" prefix,
                // so each run gets its own directory.
                String dataPath =
                        Files.createTempDirectory(
                                        Paths.get(
                                                AgentManager.getInstance().getConfigHandler(this.id)
                                                        .getSystemConfig().getTempPath()),
                                        "backupdata")
                                .toAbsolutePath()
                                .toString();
                AgentBackup backup =
                        new AgentBackup(
                                AgentManager.getInstance()
                                        .getConfigHandler(this.id)
                                        .getBackupConfig(),
                                dataPath);
                backup.runBackup(AgentManager.getInstance().getAgentHandlerHolder(this.id));
                PathUtils.delete(dataPath, true);
            }
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
            return true;
        } finally {
            if (this.getTaskLock().isHeldByCurrentThread()) {
                this.getTaskLock().unlock();
            }
        }
        return true;
    }
}
