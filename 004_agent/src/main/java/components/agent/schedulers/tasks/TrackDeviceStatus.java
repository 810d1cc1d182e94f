/*
 * Scheduled task that refreshes device status for one agent id. Status update options go to
 * licensed printers and add-scan options to devices flagged as not yet scanned. It holds the track
 * and notification locks from LockManager, builds the work list under the device list's read lock,
 * and fetches. It then persists the results according to the fetched-data save mode. Unlike the
 * counter task it does no full update, no notify-orders hand-over and no sync.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.common.scheduler.Task;
import components.common.scheduler.TaskIntervalConfig;
import components.core.device.NetworkDevice;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.manager.LockManager;
import components.core.snmp.injector.SnmpDataInjector;

public class TrackDeviceStatus extends Task {
	
	public TrackDeviceStatus(String id) {
		super(id);
		// Sets runAtStart on the status interval config before it is applied; this constructor
		// skips the logging override.
		AgentManager.getInstance().getConfigHandler(this.id).getTrackingConfig().getStatusIntervalConfig().runAtStart = true;
		setTaskIntervalConfigInt(AgentManager.getInstance().getConfigHandler(this.id).getTrackingConfig().getStatusIntervalConfig());
	}
	
	public TrackDeviceStatus(String id, Object v) {
		super(id);
		// Goes through the overridden setter, so the interval used is logged.
		AgentManager.getInstance().getConfigHandler(this.id).getTrackingConfig().getStatusIntervalConfig().runAtStart = true;
		setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(this.id).getTrackingConfig().getStatusIntervalConfig());
	}
	
	@Override
	public synchronized void setTaskIntervalConfig(TaskIntervalConfig taskIntervalConfig) {
		super.setTaskIntervalConfig(taskIntervalConfig);
		LogManager.logger.getLogScheduler().info(String.format("Task: %s is using interval configuration: %s", this.getClass().getSimpleName(), taskIntervalConfig.toString()));
	}
	
	@Override
	public boolean runTask() {
		try {
			// The skip flags are checked before the task lock is tried, so skipping never takes
			// the task lock.
			if(RuntimeUtils.getInstance().skipTrack)return true;
			if(SnmpDataInjector.injectorEnabled)return true;
			if(!getTaskLock().tryLock())
				return true;
			
			LockManager.getInstance().getTrackTaskLock();
			LockManager.getInstance().getNotificationTaskLock();

			
			AgentManager.getInstance().getLicenseHandler(this.id).checkKeys();
			
			DeviceList procList = new DeviceList();
			
			//start update
			if(AgentManager.getInstance().getDeviceHandler(this.id).getManagedDevices().count() > 0) {
				//add only printers to operation list
				try {
					AgentManager.getInstance().getDeviceHandler(this.id).getManagedDevices().getReadLock();
					for(NetworkDevice d : AgentManager.getInstance().getDeviceHandler(this.id).getManagedDevices()) {
						if(d.isPrinter() && d.useLicense) {	
							// Licensed printers are queued only when setStatusUpdateOptions
							// returns true.
							if(NetworkDevice.setStatusUpdateOptions(d))
								procList.add(d);
						}else if((d.trackingWarningFlags & TrackingWarningFlags.NotScanned.getValue()) > 0) {
							if(NetworkDevice.setDeviceAddOptions(d))
								procList.add(d);
						}
					}
				}finally {
					// Released in finally so a failure while building the list cannot leave the
					// device list read-locked.
					AgentManager.getInstance().getDeviceHandler(this.id).getManagedDevices().releaseReadLock();
				}
				
				//update each device asynchronously			
				if(procList.count() > 0 ) {
					if(AgentManager.getInstance().getDeviceHandler(this.id).fetchDeviceData(procList, "Device Status update")) {
						// Mode 0 is rewritten to 2, so it becomes threaded persistence. Values
						// other than 1 and 2 persist nothing.
						if(AgentManager.getInstance().getConfigHandler(this.id).getSystemConfig().getFetchedDataSaveMode() == 0) {
							AgentManager.getInstance().getConfigHandler(this.id).getSystemConfig().setFetchedDataSaveMode(2);
						}
						
						if(AgentManager.getInstance().getConfigHandler(this.id).getSystemConfig().getFetchedDataSaveMode() == 1) {
							LogHandler.getHandler(LogManager.logger).logSnmp.info("Persisting fetched devices data");
							// Mode 1 persists each device separately and handles each device's
							// exception on its own.
							for(NetworkDevice dev : procList) {
								try {
									boolean trayErr = false;
									// For example, only outputtrayLevels set gives trayErr true.
									trayErr |= dev.updateOptions.inputtrayLevels | dev.updateOptions.outputtrayLevels | dev.updateOptions.inputTrays | dev.updateOptions.outputTrays;
									// Devices with type data that are not deleted have their full
									// record stored before the fetched data.
									if(dev.updateOptions.type && !dev.deleted) {
										//update device coupling if full update
										AgentManager.getInstance().getStoreHandler(this.id).persistDeviceFull(dev);
										AgentManager.getInstance().getDeviceHandler(this.id).persistFetchedDeviceData(dev, dev.updateOptions.tonerLevels, dev.updateOptions.counters, trayErr, dev.updateOptions.coverStatus, dev.updateOptions.alerts, dev.updateOptions.console, dev.updateOptions.status);
									}else
										AgentManager.getInstance().getDeviceHandler(this.id).persistFetchedDeviceData(dev, dev.updateOptions.tonerLevels, dev.updateOptions.counters, trayErr, dev.updateOptions.coverStatus, dev.updateOptions.alerts, dev.updateOptions.console, dev.updateOptions.status);
								}catch(Exception e) {
									AgentErrorHandler.handleException(e, dev);
								}
							}
							LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished persisting fetched device data");
						}else if(AgentManager.getInstance().getConfigHandler(this.id).getSystemConfig().getFetchedDataSaveMode() == 2) {
							LogHandler.getHandler(LogManager.logger).logSnmp.info("Persisting fetched devices data");
							// Mode 2 hands the whole list to the store's threaded persister,
							// bounded by the configured maximum loading threads.
							AgentManager.getInstance().getStoreHandler(this.id).getStore().persistFetchedDevicesThreaded(procList,
									AgentManager.getInstance().getConfigHandler(this.id).getSystemConfig().getMaxLoadingThreads());
							LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished persisting fetched device data");
						}
					}
				}
			}
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			// Returns true after an error, the same as a normal run.
			return true;
		} finally {
			//always release this task
			LockManager.getInstance().freeNotificationTaskLock();
			// The finally block releases the notification, track and scan locks on every path,
			// including early returns.
			LockManager.getInstance().freeTrackTaskLock();
			LockManager.getInstance().freeScanLock();
			// The task lock is released only when this thread holds it, because unlocking an
			// unowned lock throws.
			if(this.getTaskLock().isHeldByCurrentThread())
				this.getTaskLock().unlock();
		}
		
		return true;
	}

}
