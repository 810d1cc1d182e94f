/*
 * Scheduled task that refreshes toner levels and counters, or does a full update when one is due,
 * for the licensed printers of one agent id. It also runs add scans for devices flagged as not yet
 * scanned. It takes the track, notification and counter locks from LockManager, builds a work list
 * under the device list's read lock, and fetches the data. It then persists the results in the
 * configured save mode and checks global contingents. When its next run matches the notify-orders
 * task, it hands over to that task through a shared monitor. It may then start a push sync on a
 * separate thread, and its finally block releases every lock on every path.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.agent.schedulers.DeviceTracking;
import components.agent.schedulers.RegularyNotification;
import components.agent.sync.AgentSyncHandler;
import components.agent.sync.SyncTransportThread;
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

import java.util.Date;

/**
 * Device tracking class, updates toner levels and counters (or runs a full update).
 * Stores fetched device data
 */
public class TrackDeviceCounterAndLevel extends Task {
	/**
	 * Upper bound in milliseconds (60000 = one minute) for the wait on the notify-orders task.
	 */
	public long syncWaitTime = 60000;
	/**
	 * The hand-over code always synchronizes on the syncLock of the instance in
	 * DeviceTracking.trackDeviceCounterAndLevel rather than on this, so every caller meets on that
	 * one monitor.
	 */
	public Object syncLock = new Object();
	
	public TrackDeviceCounterAndLevel(String id) {
		super(id);
		// Sets runAtStart on the track interval config before it is applied. This constructor uses
		// setTaskIntervalConfigInt, which skips the logging override below.
		AgentManager.getInstance().getConfigHandler(this.id).getTrackingConfig().getTrackIntervalConfig().runAtStart = true;
		setTaskIntervalConfigInt(AgentManager.getInstance().getConfigHandler(this.id).getTrackingConfig().getTrackIntervalConfig());
	}
	
	public TrackDeviceCounterAndLevel(String id, Object v) {
		super(id);
		// Unlike the one-argument constructor, this one goes through the overridden setter, so the
		// chosen interval is logged.
		AgentManager.getInstance().getConfigHandler(this.id).getTrackingConfig().getTrackIntervalConfig().runAtStart = true;
		setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(this.id).getTrackingConfig().getTrackIntervalConfig());
	}

	@Override
	public synchronized void setTaskIntervalConfig(TaskIntervalConfig taskIntervalConfig) {
		super.setTaskIntervalConfig(taskIntervalConfig);
		LogManager.logger.getLogScheduler().info(String.format("Task: %s is using interval configuration: %s", this.getClass().getSimpleName(), taskIntervalConfig.toString()));
	}
	
	@Override
	public boolean runTask() {
		boolean isFullUpdateRun = false;
		try {
			// A run that cannot get the task lock still reports true to the scheduler.
			if(!getTaskLock().tryLock())
				return true;
			
			if(RuntimeUtils.getInstance().skipTrack)return true;
			if(SnmpDataInjector.injectorEnabled)return true;

			//check if Notifying order task is in progress wait X ms or just lock
			LockManager.getInstance().getTrackTaskLock();
			LockManager.getInstance().getNotificationTaskLock();
			LockManager.getInstance().getCounterTaskLock();
			
			// The schedules match and the order-run lock is held, so the notify-orders task may be
			// waiting on syncLock, and notify() wakes one such waiter.
			if(RegularyNotification.notifyOrders.getNextRun().equals(this.getNextRun()) && LockManager.getInstance().isOrderRunTaskLocked()){
				synchronized (((TrackDeviceCounterAndLevel) DeviceTracking.trackDeviceCounterAndLevel).syncLock) {
					((TrackDeviceCounterAndLevel) DeviceTracking.trackDeviceCounterAndLevel).syncLock.notify();
					LogManager.logger.getLogScheduler().info("TrackDeviceCounterAndLevel Task notifying ready to NotifyOrders Task.");
				}
			}
			
			AgentManager.getInstance().getLicenseHandler(this.id).checkKeys();
			
			DeviceList procList = new DeviceList();
			
			//start update
			if(AgentManager.getInstance().getDeviceHandler(this.id).getManagedDevices().count() > 0) {
				//add only printers to operation list
				try {
					AgentManager.getInstance().getDeviceHandler(this.id).getManagedDevices().getReadLock();
					for(NetworkDevice d : AgentManager.getInstance().getDeviceHandler(this.id).getManagedDevices()) {
						// Licensed printers get a full update when the tasks-runned record says
						// one is due, and levels and counters otherwise. The setter's boolean
						// decides whether the device is queued. isFullUpdateRun becomes true even
						// if setFullUpdateOptions returned false.
						if(d.isPrinter() && d.useLicense) {	
							//full update time yet?
							if(AgentManager.getInstance().getConfigHandler(this.id).getSnmpConfig().isFullUpdateDeviceNeeded(AgentManager.getInstance().getConfigHandler(this.id).getTasksRunned())) {
								if(NetworkDevice.setFullUpdateOptions(d))
									procList.add(d);
								isFullUpdateRun = true;
							}else {
								//set update only for levels and counters
								if(NetworkDevice.setUpdateOptions(d))
									procList.add(d);
							}
						}else if((d.trackingWarningFlags & TrackingWarningFlags.NotScanned.getValue()) > 0) {
							if(NetworkDevice.setDeviceAddOptions(d))
								procList.add(d);
						}
					}
				}finally {
					// The read lock is released in finally, so an exception while building the
					// list cannot leave the device list locked.
					AgentManager.getInstance().getDeviceHandler(this.id).getManagedDevices().releaseReadLock();
				}
				
				//update each device asynchronously			
				if(procList.count() > 0 ) {
					// The last-update time is stamped only when there is at least one device to
					// fetch, and before the fetch rather than after it.
					DeviceTracking.setLastUpdate(new Date());
					if(AgentManager.getInstance().getDeviceHandler(this.id).fetchDeviceData(procList, "Toner and Counters update")) {
						// Save mode 0 is rewritten to 2 in the system config, so it is treated as
						// threaded persistence from then on. Any value other than 1 or 2 persists
						// nothing.
						if(AgentManager.getInstance().getConfigHandler(this.id).getSystemConfig().getFetchedDataSaveMode() == 0) {
							AgentManager.getInstance().getConfigHandler(this.id).getSystemConfig().setFetchedDataSaveMode(2);
						}
						
						if(AgentManager.getInstance().getConfigHandler(this.id).getSystemConfig().getFetchedDataSaveMode() == 1) {
							LogHandler.getHandler(LogManager.logger).logSnmp.info("Persisting fetched devices data");
							// Mode 1 persists devices one by one; each device's exception is
							// handled on its own, so one failure does not stop the rest.
							for(NetworkDevice dev : procList) {
								try {
									boolean trayErr = false;
									// trayErr is the OR of the four tray flags. For example, only
									// inputTrays set gives true, and none set gives false.
									trayErr |= dev.updateOptions.inputtrayLevels | dev.updateOptions.outputtrayLevels | dev.updateOptions.inputTrays | dev.updateOptions.outputTrays;
									// When type data was fetched and the device is not deleted,
									// the full device record is stored before the fetched data.
									// Both branches pass the same arguments to
									// persistFetchedDeviceData.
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
							AgentManager.getInstance().getStoreHandler(this.id).getStore().persistFetchedDevicesThreaded(procList, AgentManager.getInstance().getConfigHandler(this.id).getSystemConfig().getMaxLoadingThreads());
							LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished persisting fetched device data");
						}
						
						// Contingents are checked only after a fetch that reported success.
						AgentManager.getInstance().getNotificationHandler(this.id).checkGlobalContingents();
						
						// The full-update time is advanced and saved only after a successful
						// fetch, so a failed fetch leaves the recorded time unchanged.
						if(isFullUpdateRun) {
							AgentManager.getInstance().getConfigHandler(this.id).getTasksRunned().updateLastFullDevicesUpdate();
							AgentManager.getInstance().getConfigHandler(this.id).getTasksRunned().save(AgentManager.getInstance().getConfigHandler(this.id).getSystemConfig().getConfigPath(), true, true);
						}
					}
				}
			}
			
			//release locks
			LockManager.getInstance().freeNotificationTaskLock();

			// Schedules match but the order-run lock is not held. The wait releases the syncLock
			// monitor and returns on a notify or after syncWaitTime.
			if(RegularyNotification.notifyOrders.getNextRun().equals(this.getNextRun()) && !LockManager.getInstance().isOrderRunTaskLocked()){
				synchronized (((TrackDeviceCounterAndLevel) DeviceTracking.trackDeviceCounterAndLevel).syncLock) {
					LogManager.logger.getLogScheduler().info("TrackDeviceCounterAndLevel Task waiting for NotifyOrders Task.");
					((TrackDeviceCounterAndLevel) DeviceTracking.trackDeviceCounterAndLevel).syncLock.wait(syncWaitTime);
					LogManager.logger.getLogScheduler().info("TrackDeviceCounterAndLevel Task got notify from NotifyOrders Task.");
				}
			}
			
			//sync changes
			if(AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig().isSyncAfterVBMCounterUpdate() && 
					AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig().isSyncEnabled()) {
				// Push sync needs sync-after-counter-update and sync enabled, skipSync off, and
				// the upstream lock free.
				if(!RuntimeUtils.getInstance().skipSync) {
					if(!LockManager.getInstance().isUpstreamTaskLocked()) {
						LockManager.getInstance().getUpstreamTaskLock();
						LockManager.getInstance().getDownstreamTaskLock();
						
						LogManager.logger.getLogSync().info("Running Track Push Sync");
						AgentSyncHandler syncnHandler = AgentSyncHandler.getNewInstance(this.id);
			
						try {
							// Clock sync runs only on a Raspberry; its failure is handled and does
							// not stop the push sync.
							if(RuntimeUtils.getInstance().isRaspberry()) {
				    			syncnHandler.syncTime();
				    		}
						} catch (Exception e) {
							AgentErrorHandler.handleException(e);
						}
						
						//full sync? set long task to avoid unnecessary kill of schedulers
						if(AgentManager.getInstance().getConfigHandler(this.id).isFullSyncRequested()) {
							// The long-task flag is cleared again in finally on every path.
							this.getScheduler().setExecutingLongTask(true);
						}
						if(syncnHandler.buildSyncData(false, false)) {
							Object lockObj = new Object();
							// The transport thread is started while this thread holds lockObj's
							// monitor, and wait() releases that monitor. Any notify on lockObj
							// from the thread therefore arrives only once this thread is waiting.
							// The locks are freed first so the sync thread is not held up by them.
							synchronized(lockObj) {
								//start transport thread
								SyncTransportThread syncThread = new SyncTransportThread(syncnHandler, "Track Push Sync");
								syncThread.started = lockObj;
								syncThread.start();
								LockManager.getInstance().freeOrderRunTaskLock();
								LockManager.getInstance().freeScanLock();
								LockManager.getInstance().freeUpstreamTaskLock();
								LockManager.getInstance().freeTrackTaskLock();
								//wait max 30sek
								lockObj.wait(30000);
							}
						}	
					}else
						LogManager.logger.getLogSync().warning("Skipping Track Push Sync because UpStreamTask is locked");
				}
			}
		} catch (Exception e) {
			// Exceptions are handled here and the method still returns true.
			AgentErrorHandler.handleException(e);
		} finally {
			//always release this task
			this.getScheduler().setExecutingLongTask(false);
			// Releases every lock this method may take, whichever path was taken.
			LockManager.getInstance().freeCounterTaskLock();
			LockManager.getInstance().freeNotificationTaskLock();
			LockManager.getInstance().freeScanLock();
			LockManager.getInstance().freeDownstreamTaskLock();
			LockManager.getInstance().freeUpstreamTaskLock();
			LockManager.getInstance().freeTrackTaskLock();
			
			// Unlock runs only when this thread holds the task lock, because unlocking a lock the
			// thread does not own throws.
			if(this.getTaskLock().isHeldByCurrentThread())
				this.getTaskLock().unlock();
		}
		
		return true;
	}

}
