/*
 * Scheduled push sync for one agent id, enabled by the interval sync switch in the sync config. A
 * run is skipped when sync is globally suppressed, when another run holds the task lock, when the
 * counter-and-level tracking task is due at the same moment with sync-after-counter-update on, or
 * when the upstream lock is taken. Otherwise it holds LockManager's track, upstream and downstream
 * locks, builds the sync data and hands it to a transport thread. The finally block frees all of
 * them.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.agent.schedulers.DeviceTracking;
import components.agent.sync.AgentSyncHandler;
import components.agent.sync.SyncTransportThread;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;
import components.core.manager.LockManager;

public class IntervalSync extends Task {

    public IntervalSync(String id) {
        super(id);
        this.setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig().getSyncIntervalConfig());
    }

    @Override
    public synchronized boolean isEnabled() {
        return AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig().isSyncIntervalEnabled();
    }

    @Override
    public boolean runTask() {
        try {
            if (RuntimeUtils.getInstance().skipSync) return true;
            if (!this.getTaskLock().tryLock()) return true;

            // Equal next-run times mean both tasks fire together; with sync-after-counter-update
            // and sync enabled, this run returns and leaves the push to the tracking task.
            if (java.util.Objects.equals(DeviceTracking.trackDeviceCounterAndLevel.getNextRun(), this.getNextRun())
                    && AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig().isSyncAfterVBMCounterUpdate()
                    && AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig().isSyncEnabled()) {
                LogManager.logger.getLogSync().warning("Skipping Interval Push Sync because Track Push Sync is already running");
                return true;
            }

            if (AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig().isSyncIntervalEnabled()
                    && AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig().isSyncEnabled()) {

                LockManager.getInstance().getTrackTaskLock();

                if (!LockManager.getInstance().isUpstreamTaskLocked()) {

                    LockManager.getInstance().getUpstreamTaskLock();
                    LockManager.getInstance().getDownstreamTaskLock();

                    LogManager.logger.getLogSync().info("Running Interval Push Sync");
                    AgentSyncHandler syncHandler = AgentSyncHandler.getNewInstance(this.id);

                    if (RuntimeUtils.getInstance().isRaspberry()) syncHandler.syncTime();

                    // When buildSyncData returns false, nothing is sent and no transport thread is
                    // started.
                    if (syncHandler.buildSyncData(false, false)) {
                        Object lock = new Object();
                        // Because the lock object's monitor is held while the thread starts, any
                        // notify from the thread must wait until wait() below releases it, so it
                        // cannot be missed. The wait ends on notify or after 30000 ms.
                        synchronized (lock) {
                            SyncTransportThread transport = new SyncTransportThread(syncHandler, "Interval Push Sync");
                            transport.started = lock;
                            transport.start();

                            // The upstream lock is freed as soon as the transport starts; the
                            // downstream and track locks stay held until the finally block.
                            LockManager.getInstance().freeUpstreamTaskLock();

                            lock.wait(30000);
                        }
                    }

                } else {
                    LogManager.logger.getLogSync().warning("Skipping Interval Push Sync because UpstreamTask is locked");
                }
            }
        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
            // Failures are reported, and the task still returns true.
            return true;
        } finally {
            LockManager.getInstance().freeUpstreamTaskLock();
            LockManager.getInstance().freeDownstreamTaskLock();
            LockManager.getInstance().freeTrackTaskLock();
            if (this.getTaskLock().isHeldByCurrentThread()) this.getTaskLock().unlock();
        }
        return true;
    }

}
