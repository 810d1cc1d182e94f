/*
 * Scans each device group that has automatic scanning switched on, in group scan mode, using the
 * group's own IP ranges and assigning found devices to that group. It copies the group list under
 * a read lock, then scans group by group while holding the RegularyJobs lock, which ScanDevices
 * also takes. Like ScanDevices, it moves its run minute off the tracking minute and saves its last
 * run time to the agent's tasks-run configuration.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.agent.schedulers.RegularyJobs;
import components.base.log.LogManager;
import components.common.scheduler.Task;
import components.common.scheduler.TaskIntervalConfig;
import components.core.device.DeviceGroup;
import components.core.error.AgentErrorHandler;
import components.core.manager.NetworkManager;
import components.core.netscan.ScanModes;
import components.core.netscan.ScanSettings;

import java.util.Date;

public class ScanGroups extends Task {

    /**
     * The Constructor.
     */
    public ScanGroups(String agentId) {
        super(agentId);
        this.setStaledHours(5);
        // do not run at same minutes as track task, to not wait for track while scanning
        if (AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getGroupScanIntervalConfig().runMinute == AgentManager.getInstance()
                .getConfigHandler(id).getTrackingConfig().getTrackIntervalConfig().runMinute) {
            // The shift is two minutes, one more than ScanDevices uses, so two scans that share
            // the tracking minute also end up apart from each other. Example: all three at minute
            // 15 gives device scans at 16 and group scans at 17; a group minute of 58 becomes 60
            // and wraps to 0, and 59 becomes 1.
            AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getGroupScanIntervalConfig().runMinute += 2;
            if (AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getGroupScanIntervalConfig().runMinute >= 60) {
                AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getGroupScanIntervalConfig().runMinute -= 60;
            }
        }
        this.setTaskIntervalConfigInt(
                AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getGroupScanIntervalConfig());
    }

    /**
     * Constructor that applies the interval through the logging setter.
     */
    public ScanGroups(String agentId, Object dummy) {
        super(agentId);
        this.setStaledHours(5);
        // do not run at same minutes as track task, to not wait for track while scanning
        if (AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getGroupScanIntervalConfig().runMinute == AgentManager.getInstance()
                .getConfigHandler(id).getTrackingConfig().getTrackIntervalConfig().runMinute) {
            AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getGroupScanIntervalConfig().runMinute += 2;
            if (AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getGroupScanIntervalConfig().runMinute >= 60) {
                AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getGroupScanIntervalConfig().runMinute -= 60;
            }
        }
        // As in ScanDevices, this variant applies the interval through the overridden setter,
        // which also logs it.
        this.setTaskIntervalConfig(
                AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getGroupScanIntervalConfig());
    }

    @Override
    public synchronized void setTaskIntervalConfig(TaskIntervalConfig taskIntervalConfig) {
        super.setTaskIntervalConfig(taskIntervalConfig);
        LogManager.logger.getLogScheduler().info(String.format("Task: %s is using interval configuration: %s",
                this.getClass().getSimpleName(), taskIntervalConfig.toString()));
    }

    public boolean runTask() {
        try {
            // run only one instance can't wait for locks
            if (!this.getTaskLock().tryLock()) {
                // A run already in progress makes this one return true without waiting for the
                // lock.
                return true;
            }

            // lock running task lock
            RegularyJobs.lock.lock();

            // run scan configuration, copy base configuration
            ScanSettings scanSettings = new ScanSettings(AgentManager.getInstance().getConfigHandler(id).getNetworkConfig());

            // set group scan options
            scanSettings.auto = true;
            scanSettings.scanMode = ScanModes.group.getValue();
            // Found devices are not assigned to a group by this option, and other group ranges are
            // not merged in, because each pass below sets its own group id and ranges.
            scanSettings.assignNewToGroup = false;
            scanSettings.includeGroupRanges = false;

            DeviceGroup[] groups = null;
            try {
                AgentManager.getInstance().getDeviceHandler(id).getDeviceGroups().getReadLock();
                // The groups are copied to an array inside the read lock, so the loop works on a
                // snapshot and the lock is not held during the scans.
                groups = AgentManager.getInstance().getDeviceHandler(id).getDeviceGroups()
                        .toArray(new DeviceGroup[AgentManager.getInstance().getDeviceHandler(id).getDeviceGroups().size()]);
            } finally {
                AgentManager.getInstance().getDeviceHandler(id).getDeviceGroups().releaseReadLock();

            }
            for (DeviceGroup g : groups) {
                if (g.autoScan) {
                    // set group id for devices discovered
                    scanSettings.deviceGroupId = g.groupId;

                    // add ip ranges to scan
                    scanSettings.ipRanges = g.ipRanges;

                    // change scan with agent
                    scanSettings.scanLocalAgent = g.autoScanLocalAgent;

                    // make the scan
                    NetworkManager.getInstance().scanforDevices(scanSettings);
                }
            }
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
            return false;
        } finally {
            if (RegularyJobs.lock.isHeldByCurrentThread()) {
                RegularyJobs.lock.unlock();
            }
            if (this.getTaskLock().isHeldByCurrentThread()) {
                this.getTaskLock().unlock();
            }
        }

        return true;
    }

    @Override
    public synchronized void setLastRun(Date date) {
        super.setLastRun(date);
        // remember and persist the last group scan time
        AgentManager.getInstance().getConfigHandler(id).getTasksRunned().setLastGroupScan(super.getLastRun());
        // The save failure is handled here without undoing the last group scan time already set in
        // memory.
        try {
            AgentManager.getInstance().getConfigHandler(id).getTasksRunned()
                    .save(AgentManager.getInstance().getConfigHandler(id).getConfigPath(), true, true);
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
        }
    }

}
