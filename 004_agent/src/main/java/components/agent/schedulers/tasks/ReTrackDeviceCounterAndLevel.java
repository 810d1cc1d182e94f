/*
 * Re-fetches counters, toner levels and alerts for licensed printers whose last update is older
 * than the last regular tracking run. It filters managed devices under read locks, fetches data
 * for the remaining list, persists it according to the configured save mode and then checks global
 * contingents. It stands aside while a scan holds the scan lock, and also when tracking is skipped
 * or SNMP data injection is enabled.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.agent.schedulers.DeviceTracking;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.common.scheduler.Task;
import components.core.device.NetworkDevice;
import components.core.device.list.DeviceList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.manager.LockManager;
import components.core.snmp.injector.SnmpDataInjector;

public class ReTrackDeviceCounterAndLevel extends Task {

    /**
     * The Constructor.
     */
    public ReTrackDeviceCounterAndLevel(String agentId) {
        super(agentId);
        this.setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(id).getTrackingConfig().getReTrackIntervalConfig());
    }

    @Override
    public synchronized boolean isEnabled() {
        return AgentManager.getInstance().getConfigHandler(id).getTrackingConfig().isEnableReTrack();
    }

    public boolean runTask() {
        try {
            if (!this.getTaskLock().tryLock()) {
                // Return values: true when another run holds the task lock, when tracking is
                // skipped or when re-tracking is disabled; false only when the scan lock is held;
                // exceptions are handled and also end in true.
                return true;
            }

            // do not track if skip tracking is present
            if (RuntimeUtils.getInstance().skipTrack || SnmpDataInjector.injectorEnabled) {
                return true;
            }

            // The enable flag is read again at run time, as in isEnabled, so a run already due is
            // dropped once re-tracking is switched off.
            if (!AgentManager.getInstance().getConfigHandler(id).getTrackingConfig().isEnableReTrack()) {
                return true;
            }

            if (LockManager.getInstance().isScanLocked()) {
                return false;
            }

            // The track task lock is held from here through filtering, fetching and persisting
            // until the finally block.
            LockManager.getInstance().getTrackTaskLock();

            // check keys
            AgentManager.getInstance().getLicenseHandler(id).checkKeys();

            // track devices compare with lastTrackStart to see if reTrack is needed
            if (AgentManager.getInstance().getDeviceHandler(id).getManagedDevices().count() > 0
                    && DeviceTracking.getLastUpdate() != null) {
                // devices for fetch
                DeviceList procList = new DeviceList();

                // try fetch counters and toner levels
                try {
                    AgentManager.getInstance().getDeviceHandler(id).getManagedDevices().getReadLock();

                    // The managed list stays read locked for the whole loop, while each device is
                    // read locked only while its update options are trimmed.
                    for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(id).getManagedDevices()) {
                        // only printers that use license
                        if (device.isPrinter() && device.useLicense) {
                            // set update options
                            if (NetworkDevice.setUpdateOptions(device)) {
                                try {
                                    device.getReadLock();

                                    // skip data already updated since the last tracking
                                    if (device.printDevice.lastCounterUpdate != null && device.printDevice.lastCounterUpdate
                                            .getTime() >= DeviceTracking.getLastUpdate().getTime()) {
                                        device.updateOptions.counters &= false;
                                    }

                                    if (device.printDevice.lastTonerLevelUpdate != null && device.printDevice.lastTonerLevelUpdate
                                            .getTime() >= DeviceTracking.getLastUpdate().getTime()) {
                                        device.updateOptions.tonerLevels &= false;
                                    }

                                    if (device.printDevice.lastAlertsUpdate != null && device.printDevice.lastAlertsUpdate
                                            .getTime() >= DeviceTracking.getLastUpdate().getTime()) {
                                        device.updateOptions.alerts &= false;
                                    }

                                    // anything to track? add device
                                    if (device.updateOptions.hasOneActive()) {
                                        procList.add(device);
                                    }
                                } catch (Exception e) {
                                    // A failure on one device is handled with that device, and the
                                    // loop moves on to the next.
                                    AgentErrorHandler.handleException(e, device);
                                } finally {
                                    device.releaseReadLock();
                                }
                            }
                        }
                    }
                } finally {
                    AgentManager.getInstance().getDeviceHandler(id).getManagedDevices().releaseReadLock();
                }

                // if we have devices for fetch verify anything with toner to fetch
                if (procList.count() > 0) {
                    // try fetch data
                    if (AgentManager.getInstance().getDeviceHandler(id).fetchDeviceData(procList, "Toner and Counters verify")) {
                        // an unset save mode (0) defaults to threaded persisting (2)
                        if (AgentManager.getInstance().getConfigHandler(id).getSystemConfig()
                                .getFetchedDataSaveMode() == 0) {
                            // This branch is reached only after fetchDeviceData reports success.
                            // The default is written back into the system config, so later runs
                            // read mode 2 directly.
                            AgentManager.getInstance().getConfigHandler(id).getSystemConfig()
                                    .setFetchedDataSaveMode(
                                            2);
                        }

                        // mode 1 persists each device separately
                        if (AgentManager.getInstance().getConfigHandler(id).getSystemConfig()
                                .getFetchedDataSaveMode() == 1) {
                            LogHandler.getHandler(LogManager.logger).logSnmp.info("Persisting fetched devices data");
                            for (NetworkDevice device : procList) {
                                // Tray data is persisted when any of the four tray options is set;
                                // the non-short-circuit | evaluates all four and gives the same
                                // result as ||.
                                boolean persistTrays = device.updateOptions.inputtrayLevels |
                                        device.updateOptions.outputtrayLevels |
                                        device.updateOptions.inputTrays |
                                        device.updateOptions.outputTrays;
                                try {
                                    // The first two flags are true for every device; the remaining
                                    // flags follow the device's own update options.
                                    AgentManager.getInstance().getDeviceHandler(id).persistFetchedDeviceData(device, true, true, persistTrays,
                                            device.updateOptions.coverStatus,
                                            device.updateOptions.alerts,
                                            device.updateOptions.console,
                                            device.updateOptions.status);
                                } catch (Exception e) {
                                    // One device's persist failure is handled, and the remaining
                                    // devices are still persisted.
                                    AgentErrorHandler.handleException(e, device);
                                }
                            }
                            LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished persisting fetched device data");
                        } else if (AgentManager.getInstance().getConfigHandler(id).getSystemConfig()
                                .getFetchedDataSaveMode() == 2) {
                            LogHandler.getHandler(LogManager.logger).logSnmp.info("Persisting fetched devices data");
                            // Mode 2 hands the whole list to the store, limited by the configured
                            // maximum loading threads. A mode other than 1 or 2 persists nothing
                            // but still reaches the contingent check.
                            AgentManager.getInstance().getStoreHandler(id).getStore()
                                    .persistFetchedDevicesThreaded(procList, AgentManager.getInstance()
                                            .getConfigHandler(id).getSystemConfig().getMaxLoadingThreads());
                            LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished persisting fetched device data");
                        }

                        // check if in warning limits
                        AgentManager.getInstance().getNotificationHandler(id).checkGlobalContingents();
                    }
                }
            }
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
        } finally {
            LockManager.getInstance().freeNotificationTaskLock();
            if (this.getTaskLock().isHeldByCurrentThread()) {
                this.getTaskLock().unlock();
            }
            LockManager.getInstance().freeScanLock();
            LockManager.getInstance().freeTrackTaskLock();
        }
        return true;
    }
}
