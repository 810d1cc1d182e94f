/*
 * Runs the automatic network scan for one agent. It first re-scans and persists managed devices
 * whose type is still unknown, then scans the configured IP ranges, optionally extended with every
 * device group's ranges. The constructors move the scan minute off the tracking minute. The
 * RegularyJobs lock, which ScanGroups also takes, keeps the two scans from overlapping. Each
 * recorded last run is saved to the agent's tasks-run configuration.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.agent.schedulers.RegularyJobs;
import components.base.log.LogManager;
import components.common.scheduler.Task;
import components.common.scheduler.TaskIntervalConfig;
import components.core.device.DeviceGroup;
import components.core.device.IpRange;
import components.core.device.NetworkDevice;
import components.core.device.enums.DeviceTypes;
import components.core.device.list.DeviceList;
import components.core.error.AgentErrorHandler;
import components.core.manager.LockManager;
import components.core.manager.NetworkManager;
import components.core.netscan.ScanResult;
import components.core.netscan.ScanSettings;

import java.util.Date;

public class ScanDevices extends Task {

    /**
     * The Constructor.
     */
    public ScanDevices(String agentId) {
        super(agentId);
        this.setStaledHours(5);
        // do not run at same minutes as track task, to not wait for track while scanning
        if (AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getSystemScanIntervalConfig().runMinute == AgentManager.getInstance().getConfigHandler(id).getTrackingConfig()
                .getTrackIntervalConfig().runMinute) {
            // The shift is written into the network config object itself. Example: scan and track
            // both at minute 20 gives 21; both at 59 gives 60, which wraps to 0.
            AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getSystemScanIntervalConfig().runMinute++;
            if (AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getSystemScanIntervalConfig().runMinute >= 60) {
                AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getSystemScanIntervalConfig().runMinute -= 60;
            }
        }
        // Applied after the shift, so the task is scheduled with the adjusted minute.
        this.setTaskIntervalConfigInt(AgentManager.getInstance().getConfigHandler(id).getNetworkConfig()
                .getSystemScanIntervalConfig());
    }

    /**
     * Constructor that applies the interval through the logging setter.
     */
    public ScanDevices(String agentId, Object dummy) {
        super(agentId);
        this.setStaledHours(5);
        // do not run at same minutes as track task, to not wait for track while scanning
        if (AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getSystemScanIntervalConfig().runMinute == AgentManager.getInstance().getConfigHandler(id).getTrackingConfig()
                .getTrackIntervalConfig().runMinute) {
            AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getSystemScanIntervalConfig().runMinute++;
            if (AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getSystemScanIntervalConfig().runMinute >= 60) {
                AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getSystemScanIntervalConfig().runMinute -= 60;
            }
        }
        // This variant uses the overridden setTaskIntervalConfig, so the adjusted interval is also
        // logged.
        this.setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(id).getNetworkConfig()
                .getSystemScanIntervalConfig());
    }

    @Override
    public synchronized void setTaskIntervalConfig(TaskIntervalConfig taskIntervalConfig) {
        super.setTaskIntervalConfig(taskIntervalConfig);
        LogManager.logger.getLogScheduler().info(String.format("Task: %s is using interval configuration: %s",
                this.getClass().getSimpleName(), taskIntervalConfig.toString()));
    }

    @Override
    public synchronized boolean isEnabled() {
        return AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().isAutoScan();
    }

    public boolean runTask() {
        // run scan
        try {
            // run only one instance can't wait for locks
            if (!this.getTaskLock().tryLock()) {
                // A run already in progress makes this one return true without waiting; false
                // comes only from a non-zero scan result or an exception.
                return true;
            }

            // only if is enabled
            if (!AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().isAutoScan()) {
                // The auto scan flag is read again at run time, so a run already due is dropped
                // once auto scan is switched off.
                return true;
            }

            // Unlike the task lock, this lock is waited for, so the scan starts only after another
            // job holding it finishes.
            RegularyJobs.lock.lock();

            // update devices with unknown type
            updateUnscannedDevices();

            // run scan configuration
            ScanSettings scanSettings = new ScanSettings(AgentManager.getInstance().getConfigHandler(id).getNetworkConfig());
            scanSettings.auto = true;
            if (scanSettings.includeGroupRanges) {
                for (DeviceGroup group : AgentManager.getInstance().getDeviceHandler(id).getDeviceGroups()) {
                    for (IpRange range : group.ipRanges) {
                        // A group range is added only when getByRange finds no matching range in
                        // the list, so a range configured both globally and in a group is scanned
                        // once.
                        if (scanSettings.ipRanges.getByRange(range) == null) {
                            scanSettings.ipRanges.add(range);
                        }
                    }
                }
            }

            // scan devices for normal range
            ScanResult scanResult = NetworkManager.getInstance().scanforDevices(scanSettings);
            if (scanResult.resultCode != 0) {
                return false; // non-zero result code means the scan failed
            }
            return true;
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
            return false;
        } finally {
            // Both checks are needed because the finally block also runs after the early returns,
            // when neither lock may be held.
            if (RegularyJobs.lock.isHeldByCurrentThread()) {
                RegularyJobs.lock.unlock();
            }
            if (this.getTaskLock().isHeldByCurrentThread()) {
                this.getTaskLock().unlock();
            }
        }
    }

    @Override
    public synchronized void setLastRun(Date date) {
        super.setLastRun(date);
        // remember and persist the last device scan time
        AgentManager.getInstance().getConfigHandler(id).getTasksRunned().setLastDeviceScan(super.getLastRun());
        // A failed save is handled here and does not undo the last run time already set in memory.
        try {
            AgentManager.getInstance().getConfigHandler(id).getTasksRunned()
                    .save(AgentManager.getInstance().getConfigHandler(id).getConfigPath(), true, true);
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
        }
    }

    private void updateUnscannedDevices() throws Exception {
        // Unknown devices are not re-scanned at all while the scan lock is held.
        if (LockManager.getInstance().isScanLocked()) {
            return;
        }

        // return devices of unknown type
        DeviceList unscannedDevices = new DeviceList();

        // get devices lock
        AgentManager.getInstance().getDeviceHandler(id).getManagedDevices().getReadLock();
        try {
            // Unknown devices are only collected under the read lock; scanning and persisting
            // happen after it is released, so the device list is not held during the scan.
            for (NetworkDevice d : AgentManager.getInstance().getDeviceHandler(id).getManagedDevices()) {
                if (d.deviceType == DeviceTypes.Unknown.getValue()) {
                    unscannedDevices.add(d);
                }
            }
        } finally {
            // release devices list read lock
            AgentManager.getInstance().getDeviceHandler(id).getManagedDevices().releaseReadLock();
        }

        // process devices of unknown type
        if (unscannedDevices.count() > 0) {
            // scan devices
            NetworkManager.getInstance().scanDeviceList(unscannedDevices, "");

            // Every collected device is persisted in full after the scan; an exception here ends
            // runTask with false before the range scan.
            for (NetworkDevice d : unscannedDevices) {
                // update devices
                AgentManager.getInstance().getStoreHandler(id).persistDeviceFull(d);
            }
        }
    }

}
