/*
 * Owns the agent's schedulers for device tracking, in-time and regular notifications, regular
 * jobs, network scans and the notification queue, and starts, stops and clears them as a group.
 * initInstance builds them with the scheduler logger and registers five of them with a watchdog.
 * It then restores last-run times from stored notifications, from the config's record of finished
 * tasks and from counter clearings, so schedules resume from earlier runs rather than starting
 * fresh. ConfigManager and AgentManager must be initialized first.
 */
package components.agent.manager;

import components.agent.schedulers.DeviceTracking;
import components.agent.schedulers.InTimeNotification;
import components.agent.schedulers.NetscanJobs;
import components.agent.schedulers.NotificationQueueHandler;
import components.agent.schedulers.RegularyJobs;
import components.agent.schedulers.RegularyNotification;
import components.base.log.LogManager;
import components.common.notifications.NotificationTypes;
import components.common.scheduler.TaskWatchDog;
import components.core.device.CounterClearing;
import components.core.device.enums.ClearingTypes;
import components.core.handler.LogHandler;
import components.core.manager.ConfigManager;
import components.core.notifications.AgentNotificationBase;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;

public class ScheduleManager {

	/**
	 * Null until initInstance; reinitInstance replaces it.
	 */
	private static ScheduleManager instance = null;

	private DeviceTracking deviceTracking = null;
	private InTimeNotification inTimeNotification = null;
	private RegularyNotification regularyNotification = null;
	private RegularyJobs regularyJobs = null;
	private NetscanJobs netscanJobs = null;
	private NotificationQueueHandler notificationQueue = null;
	private TaskWatchDog watchDog = null;

	private ScheduleManager() {
		// inits the schedule logger
		if (Level.parse(ConfigManager.getCurrentConfig().getSystemConfig().getLogLevelScheduler()) != Level.OFF) {
			LogHandler.getHandler(LogManager.logger).initLogScheduler();
		}
		// The scheduler logger is passed to every scheduler, even when the level is OFF and
		// initLogScheduler was skipped.
		this.deviceTracking = new DeviceTracking(LogHandler.getHandler(LogManager.logger).getLogScheduler());
		this.inTimeNotification = new InTimeNotification(LogHandler.getHandler(LogManager.logger).getLogScheduler());
		this.regularyNotification = new RegularyNotification(LogHandler.getHandler(LogManager.logger).getLogScheduler());
		this.regularyJobs = new RegularyJobs(LogHandler.getHandler(LogManager.logger).getLogScheduler());
		this.netscanJobs = new NetscanJobs(LogHandler.getHandler(LogManager.logger).getLogScheduler());
		this.notificationQueue = new NotificationQueueHandler(LogHandler.getHandler(LogManager.logger).getLogScheduler());
		// Five of the six schedulers are watched; the notification queue handler is not
		// registered.
		this.watchDog = new TaskWatchDog();
		this.watchDog.addScheduler(this.regularyJobs);
		this.watchDog.addScheduler(this.netscanJobs);
		this.watchDog.addScheduler(this.regularyNotification);
		this.watchDog.addScheduler(this.deviceTracking);
		this.watchDog.addScheduler(this.inTimeNotification);
	}

	/**
	 * Runs only while no instance exists. Last-run times are set on static task fields of the
	 * scheduler classes, and each regular notification resumes from the createDate of the newest
	 * stored notification of its type. A type with no stored notification keeps its default.
	 */
	public static void initInstance() throws Exception {
		if (instance == null) {
			instance = new ScheduleManager();
			AgentNotificationBase n = null;
			// initial rebuild the schedule start time by the last notification
			n = AgentManager.getInstance().getStoreHandler(ConfigManager.getCurrentConfig().getAgentId()).getLastNotification(NotificationTypes.counter);
			if (n != null) {
				RegularyNotification.notifyCounter.setLastRun(n.createDate);
			}
			n = AgentManager.getInstance().getStoreHandler(ConfigManager.getCurrentConfig().getAgentId()).getLastNotification(NotificationTypes.suppliesLevel);
			if (n != null) {
				RegularyNotification.notifySuppliesLevel.setLastRun(n.createDate);
			}
			n = AgentManager.getInstance().getStoreHandler(ConfigManager.getCurrentConfig().getAgentId()).getLastNotification(NotificationTypes.suppliesOrder);
			if (n != null) {
				RegularyNotification.notifyOrders.setLastRun(n.createDate);
			}
			n = AgentManager.getInstance().getStoreHandler(ConfigManager.getCurrentConfig().getAgentId()).getLastNotification(NotificationTypes.suppliesChange);
			if (n != null) {
				RegularyNotification.notifyChanges.setLastRun(n.createDate);
			}
			n = AgentManager.getInstance().getStoreHandler(ConfigManager.getCurrentConfig().getAgentId()).getLastNotification(NotificationTypes.contingent);
			if (n != null) {
				RegularyNotification.notifyContingent.setLastRun(n.createDate);
			}
			// Scan times come from the config's record of finished tasks, not from the store.
			NetscanJobs.scanDevices.setLastRun(ConfigManager.getCurrentConfig().getTasksRunned().getLastDeviceScan());
			NetscanJobs.scanGroups.setLastRun(ConfigManager.getCurrentConfig().getTasksRunned().getLastGroupScan());

			// try to set last clearing date
			CounterClearing c = AgentManager.getInstance().getNotificationHandler(ConfigManager.getCurrentConfig().getAgentId()).getClearings().getMaxId(ClearingTypes.counterPeriod.getValue());
			if (c != null) {
				RegularyJobs.counterClearing.setLastRun(c.clearingDate);
			}
			CounterClearing c2 = AgentManager.getInstance().getNotificationHandler(ConfigManager.getCurrentConfig().getAgentId()).getClearings().getMaxId(ClearingTypes.contingentPeriod.getValue());
			if (c2 != null) {
				RegularyJobs.contingentClearing.setLastRun(c2.clearingDate);
			}
		}
	}

	/**
	 * Closes the scheduler log so the new constructor can open it again; the old instance's
	 * schedulers are not stopped here.
	 */
	public static void reinitInstance() throws Exception {
		LogHandler.getHandler(LogManager.logger).closeLogScheduler();
		instance = null;
		initInstance();
	}

	public static ScheduleManager getInstance() {
		return instance;
	}

	public synchronized DeviceTracking getDeviceTracking() {
		return this.deviceTracking;
	}

	public synchronized InTimeNotification getInTimeNotification() {
		return this.inTimeNotification;
	}

	public synchronized RegularyNotification getRegularyNotification() {
		return this.regularyNotification;
	}

	public synchronized RegularyJobs getRegularyJobs() {
		return this.regularyJobs;
	}

	public synchronized NetscanJobs getNetscanJobs() {
		return this.netscanJobs;
	}

	public synchronized NotificationQueueHandler getNotificationQueue() {
		return this.notificationQueue;
	}

	/**
	 * The watchdog starts before the schedulers. If a start throws, the schedulers started before
	 * it keep running.
	 */
	public synchronized void start() throws InstantiationException, IllegalAccessException, NoSuchMethodException,
			SecurityException, IllegalArgumentException, InvocationTargetException {
		this.watchDog.start();
		this.regularyNotification.start();
		this.regularyJobs.start();
		this.netscanJobs.start();
		this.inTimeNotification.start();
		this.notificationQueue.start();
		this.deviceTracking.start();
	}

	/**
	 * The watchdog stops first, then each scheduler; the wait flag is passed to every one.
	 */
	public synchronized void stop(boolean wait) {
		this.watchDog.stop(wait);
		this.deviceTracking.stop(wait);
		this.regularyNotification.stop(wait);
		this.regularyJobs.stop(wait);
		this.netscanJobs.stop(wait);
		this.inTimeNotification.stop(wait);
		this.notificationQueue.stop(wait);
	}

	/**
	 * Clears the tasks of all six schedulers; the watchdog is not touched.
	 */
	public synchronized void clearTasks() {
		this.deviceTracking.clearTasks();
		this.regularyNotification.clearTasks();
		this.regularyJobs.clearTasks();
		this.netscanJobs.clearTasks();
		this.inTimeNotification.clearTasks();
		this.notificationQueue.clearTasks();
	}

}
