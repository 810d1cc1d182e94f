/*
 * Keeps one agent's configuration objects in memory, reads them from and writes them to the
 * agent's config directory, and applies edits to them at runtime. Instances come from
 * getNewInstance, which sets up the data path and loads the system and agent config. init must
 * then create the remaining objects before loadConfig or loadConfigNoSave fills them, and before
 * any setter runs, because the setters dereference syncConfig. A setter called without override
 * builds a change list against the object it replaces, persists it through the agent's store
 * handler (in most setters only when sync is enabled), pushes changed intervals into the static
 * scheduler task definitions, swaps the object and reschedules the affected scheduler if it is
 * started. The same objects also feed and receive config archives, template and branding sets,
 * server data exports and IP range lists, and most accessors are synchronized on the instance
 * while the load, save, import and export methods are not.
 */
package components.agent.handler;

import components.agent.backend.AgentBackendService;
import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IConfigHandler;
import components.agent.manager.AgentManager;
import components.agent.manager.ScheduleManager;
import components.agent.schedulers.DeviceTracking;
import components.agent.schedulers.NetscanJobs;
import components.agent.schedulers.NotificationQueueHandler;
import components.agent.schedulers.RegularyJobs;
import components.agent.schedulers.RegularyNotification;
import components.agent.store.AgentStore;
import components.agent.widget.WidgetMessageQueue;
import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.PlatformUtils;
import components.base.utils.StringUtils;
import components.base.utils.ZipUtils;
import components.common.backend.login.UserLogin;
import components.common.configuration.DatabaseConfig;
import components.common.objectchanges.ObjectChangesList;
import components.common.store.DataStoreConfig;
import components.common.store.DbEngineTypes;
import components.common.templates.FieldReader;
import components.common.templates.FieldRenderer;
import components.common.tplRenderer.CSVFile;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.RenderType;
import components.common.tplRenderer.XLSFile;
import components.core.configuration.AgentConfig;
import components.core.configuration.AmqSyncConfig;
import components.core.configuration.BackupConfig;
import components.core.configuration.ConfigVersion;
import components.core.configuration.EventConfig;
import components.core.configuration.MibConfig;
import components.core.configuration.NetworkConfig;
import components.core.configuration.NotificationConfig;
import components.core.configuration.PreferredBrands;
import components.core.configuration.SmtpConfig;
import components.core.configuration.SnmpConfig;
import components.core.configuration.SnmpSetting;
import components.core.configuration.SyncConfig;
import components.core.configuration.SystemConfig;
import components.core.configuration.TasksRunned;
import components.core.configuration.TrackingConfig;
import components.core.configuration.UpdateConfig;
import components.core.contacts.Client;
import components.core.contacts.Customer;
import components.core.contacts.RecipientGroupList;
import components.core.contacts.RecipientList;
import components.core.device.DeviceGroup;
import components.core.device.IpRange;
import components.core.device.alerts.AlertSetFixes;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.interfaces.IContactHandler;
import components.core.locale.ThreadLocalizer;
import components.core.manager.LockManager;
import components.core.manager.NetworkManager;
import components.core.netscan.ScanResult;
import components.core.sync.SyncModes;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The constructor is private, so getNewInstance is the only way to obtain a handler, and it fixes
 * the first steps of setup.
 */
public class ConfigHandler implements IConfigHandler {

	/**
	 * Key for every AgentManager lookup in this class (store, device, contact and alert handlers),
	 * so it must be set before any setter or import runs. It stays null until getNewInstance
	 * assigns it, either from its argument or from the loaded agent config.
	 */
	private String agentId = null;
	/**
	 * Created by setupBaseDataPath and the source of every directory path used here: config, temp,
	 * templates, branding, alert sets and database files. The fields below it stay null until init
	 * runs.
	 */
	private SystemConfig systemConfig;
	private AgentConfig agentConfig;
	private SmtpConfig smtpConfig;
	private NetworkConfig networkConfig;
	private DatabaseConfig databaseConfig;
	private MibConfig mibConfig;
	private SnmpConfig snmpConfig;
	private TrackingConfig trackingConfig;
	private NotificationConfig notificationConfig;
	private TasksRunned tasksRunned;
	private SyncConfig syncConfig;
	private UpdateConfig updateConfig;
	private BackupConfig backupConfig;
	private PreferredBrands preferredBrands;
	private EventConfig eventConfig;

	/**
	 * These request flags are only stored and returned through the synchronized accessors below;
	 * nothing in this class acts on them.
	 */
	private boolean fullSyncRequested = false;
	private boolean pushSyncRequested = false;
	private boolean logSyncRequested = false;

	private ConfigHandler() {
	}

	/**
	 * Creates a handler, prepares its data path and loads only the system and agent config; all
	 * other config objects are still null until init is called. When agentId is null, the id is
	 * taken from the loaded agent config instead. The id is stored before setupBaseDataPath on
	 * purpose: that method copies the bundled folders only while agentId is still null, so a
	 * handler created for a known agent never triggers that copy.
	 */
	public static ConfigHandler getNewInstance(String baseDataPath, String agentId) throws Exception {
		ConfigHandler instance = new ConfigHandler();

		if (agentId != null)
			instance.agentId = agentId;
		instance.setupBaseDataPath(baseDataPath);
		instance.systemConfig.setAgentId(agentId);
		// The agent config is created after setupBaseDataPath because that call replaces
		// systemConfig, and the id must be set on the new object.
		instance.agentConfig = new AgentConfig();
		if (agentId != null) {
			instance.systemConfig.setAgentId(agentId);
			instance.agentConfig.setAgentId(agentId);
		}

		// The config directory is created first so that load has a place to look. The load results
		// are ignored here, so missing files leave the defaults in memory without writing them,
		// unlike loadConfig.
		String path = instance.systemConfig.getConfigPath();
		PathUtils.createDirectory(path);
		instance.systemConfig.load(path);
		instance.agentConfig.load(path, true);

		// Without a given id, the id read from agentConfig.xml is used, or whatever default
		// AgentConfig holds when that file is missing.
		if (agentId == null) {
			instance.agentId = instance.agentConfig.getAgentId();
		}
		// The system id always mirrors the agent config's id, whichever way the id was obtained.
		instance.systemConfig.setSystemId(instance.agentConfig.getAgentId());

		return instance;

	}

	/**
	 * Replaces systemConfig with one rooted at an absolute base path. A null or empty argument
	 * falls back to the process working directory; for example, "" resolves to the directory the
	 * agent was started from.
	 */
	public synchronized void setupBaseDataPath(String baseDataPath) {
		if (StringUtils.isNullOrEmpty(baseDataPath)) {
			systemConfig = new SystemConfig(Paths.get("").toAbsolutePath().toString());
		} else {
			systemConfig = new SystemConfig(Paths.get(baseDataPath).toAbsolutePath().toString());
		}
		// Copies the ddl, deviceDefs, certs, templates and installer folders from the working
		// directory into the new data directory, but only for an explicit base path and while no
		// agent id is set. All five copies share one try block, so a failure in an early copy
		// skips the later ones; the error is only printed and never reaches the caller.
		if (!StringUtils.isNullOrEmpty(baseDataPath) && (agentId == null)) {
			try {
				FileUtils.copy(Paths.get("").toAbsolutePath().toString() + "/ddl", systemConfig.getDdlPath(),
						false);
				FileUtils.copy(Paths.get("").toAbsolutePath().toString() + "/deviceDefs",
						systemConfig.getDeviceDefinitionPath(), false);
				FileUtils.copy(Paths.get("").toAbsolutePath().toString() + "/certs", systemConfig.getCertPath(),
						false);
				FileUtils.copy(Paths.get("").toAbsolutePath().toString() + "/templates",
						systemConfig.getTemplatePath(), false);
				FileUtils.copy(Paths.get("").toAbsolutePath().toString() + "/installer",
						systemConfig.getInstallerPath(), false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Replaces every remaining config object with a fresh default instance, discarding whatever
	 * was loaded before. DatabaseConfig and BackupConfig take systemConfig, so setupBaseDataPath
	 * must have run first. loadDataExport calls this again right before loadConfig to reset state
	 * before it reads the imported files.
	 */
	public synchronized void init() throws Exception {
		smtpConfig = new SmtpConfig();
		networkConfig = new NetworkConfig();
		databaseConfig = new DatabaseConfig(systemConfig, Branding.agentSchemaName);
		mibConfig = new MibConfig();
		snmpConfig = new SnmpConfig();
		trackingConfig = new TrackingConfig();
		notificationConfig = new NotificationConfig();
		tasksRunned = new TasksRunned();
		syncConfig = new SyncConfig();
		updateConfig = new UpdateConfig();
		backupConfig = new BackupConfig(systemConfig);
		preferredBrands = new PreferredBrands();
		eventConfig = new EventConfig();
	}

	@Override
	public synchronized boolean isFullSyncRequested() {
		return fullSyncRequested;
	}

	@Override
	public synchronized void setFullSyncRequested(boolean fullSyncRequested) {
		this.fullSyncRequested = fullSyncRequested;
	}

	@Override
	public synchronized boolean isPushSyncRequested() {
		return pushSyncRequested;
	}

	@Override
	public synchronized void setPushSyncRequested(boolean pushSyncRequested) {
		this.pushSyncRequested = pushSyncRequested;
	}

	@Override
	public synchronized boolean isLogSyncRequested() {
		return logSyncRequested;
	}

	@Override
	public synchronized void setLogSyncRequested(boolean logSyncRequested) {
		this.logSyncRequested = logSyncRequested;
	}

	/**
	 * Deletes the temp directory recursively. Any failure, such as a locked file or a missing
	 * directory, is swallowed.
	 */
	public synchronized void cleanTemp() {
		try {
			PathUtils.delete(systemConfig.getTempPath(), true);
		} catch (Exception e) {
			// ignore
		}
	}

	@Override
	public synchronized String getAgentId() {
		return agentId;
	}

	/**
	 * Changes only the key used for AgentManager lookups; the ids held inside systemConfig,
	 * agentConfig and tasksRunned are left unchanged.
	 */
	public synchronized void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	@Override
	public synchronized NetworkConfig getNetworkConfig() {
		return this.networkConfig;
	}

	/**
	 * @param networkConfig
	 * @return true if restart of GUI is required
	 */
	@Override
	public synchronized boolean setNetworkConfig(NetworkConfig networkConfig, boolean override) throws Exception {
		// With override the object is stored as is: no change list, scheduler or service side
		// effects, and the method returns false.
		if (override)
			this.networkConfig = networkConfig;
		else {

			// Range ids are refreshed on the incoming object before the change list is built, so
			// the persisted changes carry the updated ids.
			networkConfig.getIpRanges().updateRangeIds();
			// The change list is the difference between the incoming object and the current one.
			// It is persisted only when sync is enabled, but the rest of the method runs either
			// way.
			if (syncConfig.isSyncEnabled()) {
				ObjectChangesList changes = networkConfig.buildChangesList(this.networkConfig, null);
				AgentManager.getInstance().getStoreHandler(agentId).persistObjectChanges(changes);
			}

			boolean reScheduleNetscan = false;
			boolean restartGui = false;
			// The hostapd state is read now because this.networkConfig is replaced further down,
			// and the start/stop decision needs the old value.
			boolean wasEnabled = this.networkConfig.isHostapdEnabled();

			// only consider changes if running
			if (NetworkManager.getInstance() != null) {
				// A changed interval is written straight into the static task definition, so the
				// next reschedule picks it up. For example, a system scan interval change from 6
				// to 12 hours updates scanDevices and sets reScheduleNetscan.
				if (!networkConfig.getSystemScanIntervalConfig().equals(this.networkConfig.getSystemScanIntervalConfig())) {
					reScheduleNetscan = true;
					NetscanJobs.scanDevices.setTaskIntervalConfig(networkConfig.getSystemScanIntervalConfig());
				}
				if (!networkConfig.getGroupScanIntervalConfig().equals(this.networkConfig.getGroupScanIntervalConfig())) {
					reScheduleNetscan = true;
					NetscanJobs.scanGroups.setTaskIntervalConfig(networkConfig.getGroupScanIntervalConfig());
				}
				// Toggling autoscan changes no task interval; it only forces a reschedule after
				// making sure the netscan jobs object exists.
				if (networkConfig.isAutoScan() != this.networkConfig.isAutoScan()) {
					ScheduleManager.getInstance().getNetscanJobs(); // instantiate Object
					reScheduleNetscan = true;
				}
				// Any change to either port number or either port enable flag sets restartGui. For
				// example, server port 8080 changing to 8081 makes the method return true and
				// schedules a server restart.
				if (networkConfig.isSecureServerPortEnabled() != this.networkConfig.isSecureServerPortEnabled())
					restartGui = true;
				if (networkConfig.isServerPortEnabled() != this.networkConfig.isServerPortEnabled())
					restartGui = true;
				if (networkConfig.getServerPort() != this.networkConfig.getServerPort())
					restartGui = true;
				if (networkConfig.getSecureServerPort() != this.networkConfig.getSecureServerPort())
					restartGui = true;
			}

			// The swap happens before the side effects, so startHostService, rebuildDesktopUrlFile
			// and the reschedule all see the new config.
			this.networkConfig = networkConfig;

			// Service and scheduler side effects need both managers, so both are checked again
			// after the swap.
			if ((NetworkManager.getInstance() != null) && (ScheduleManager.getInstance() != null)) {
				if (wasEnabled != networkConfig.isHostapdEnabled()) {
					if (networkConfig.isHostapdEnabled())
						NetworkManager.getInstance().startHostService();
					else
						NetworkManager.getInstance().stopHostService();
				}

				if (reScheduleNetscan) {
					// The netscan reschedule only happens while the regular jobs scheduler reports
					// itself as started; otherwise the new intervals wait in the task definitions.
					if (ScheduleManager.getInstance().getRegularyJobs().isStarted()) // Scheduler laeuft
						ScheduleManager.getInstance().getNetscanJobs().reScheduleTasks();
				}

				if (restartGui) {
					// The desktop URL file is rebuilt synchronously. The server restart runs on a
					// separate single-thread executor after a 1000 ms sleep, so this method
					// returns before the restart begins, and any exception from the restart is
					// dropped.
					this.networkConfig.rebuildDesktopUrlFile();
					Executors.newSingleThreadExecutor().submit(new Thread() {
						public void run() {
							try {
								Thread.sleep(1000);
								AgentBackendService.getInstance().restartServer();
							} catch (Exception e) {
							}
						}
					});
				}

			}
			// true only when a port setting changed while NetworkManager and ScheduleManager were
			// both present, which is the case where a restart was queued.
			return restartGui;
		}
		return false;
	}

	@Override
	public synchronized boolean setNetworkConfig(NetworkConfig networkConfig) throws Exception {
		return setNetworkConfig(networkConfig, false);
	}

	@Override
	public synchronized UpdateConfig getUpdateConfig() {
		return this.updateConfig;
	}

	@Override
	public synchronized void setUpdateConfig(UpdateConfig updateConfig) throws Exception {
		setUpdateConfig(updateConfig, false);
	}

	@Override
	public synchronized void setUpdateConfig(UpdateConfig updateConfig, boolean override) throws Exception {
		// Unlike most setters here, the update config change list is persisted whether or not sync
		// is enabled.
		if (override)
			this.updateConfig = updateConfig;
		else {

			// build and save upstream changes
			ObjectChangesList changes = updateConfig.buildChangesList(this.updateConfig, null);
			AgentManager.getInstance().getStoreHandler(agentId).persistObjectChanges(changes);

			// Only a change of the auto-update flag triggers a reschedule of the regular jobs;
			// other update settings take effect without one.
			boolean restartUpdateCheck = false;
			if (this.updateConfig.isAutoUpdateEnabled() != updateConfig.isAutoUpdateEnabled())
				restartUpdateCheck = true;
			this.updateConfig = updateConfig;

			if (restartUpdateCheck)
				if (ScheduleManager.getInstance().getRegularyJobs().isStarted()) // Scheduler laeuft
					ScheduleManager.getInstance().getRegularyJobs().reScheduleTasks();

		}
	}

	@Override
	public synchronized BackupConfig getBackupConfig() {
		return this.backupConfig;
	}

	@Override
	public synchronized void setBackupConfig(BackupConfig backupConfig) throws Exception {
		setBackupConfig(backupConfig, false);
	}

	@Override
	public synchronized void setBackupConfig(BackupConfig backupConfig, boolean override) throws Exception {
		// As with the update config, the change list is persisted without checking whether sync is
		// enabled.
		if (override)
			this.backupConfig = backupConfig;
		else {

			// build and save upstream changes
			ObjectChangesList changes = backupConfig.buildChangesList(this.backupConfig, null);
			AgentManager.getInstance().getStoreHandler(agentId).persistObjectChanges(changes);

			boolean restartAutoBackup = false;
			// The autoBackup task follows the backup interval, and an interval of 0 disables it.
			// For example, 24 → 0 sets the task's interval config, disables it and reschedules; 0
			// → 24 re-enables it.
			if (this.backupConfig.getBackupInterval() != backupConfig.getBackupInterval()) {
				restartAutoBackup = true;
				RegularyJobs.autoBackup.setTaskIntervalConfig(backupConfig.getAutoBackupIntervalConfig());
				RegularyJobs.autoBackup.setEnabled(backupConfig.getBackupInterval() != 0);
			}
			// The swap happens before the reschedule so that any task reading the backup config
			// gets the new one.
			this.backupConfig = backupConfig;

			if (restartAutoBackup)
				if (ScheduleManager.getInstance().getRegularyJobs().isStarted()) // Scheduler laeuft
					ScheduleManager.getInstance().getRegularyJobs().reScheduleTasks();

		}
	}

	@Override
	public synchronized NotificationConfig getNotificationConfig() {
		return notificationConfig;
	}

	@Override
	public synchronized void setNotificationConfig(NotificationConfig notificationConfig) throws Exception {
		setNotificationConfig(notificationConfig, false);
	}

	@Override
	public synchronized void setNotificationConfig(NotificationConfig notificationConfig, boolean override)
			throws Exception {
		// With override the object is stored without change persistence or scheduler updates.
		if (override)
			this.notificationConfig = notificationConfig;
		else {
			if (syncConfig.isSyncEnabled()) {
				ObjectChangesList changes = notificationConfig.buildChangesList(this.notificationConfig, null);
				AgentManager.getInstance().getStoreHandler(agentId).persistObjectChanges(changes);
			}

			boolean reScheduleRegulary = false;
			boolean reScheduleRegularyJobs = false;
			// On a server site, every scheduler and tray-log adjustment is skipped, and the new
			// object is only stored.
			if (!AgentManager.getInstance().isServerSite()) {
				// Each comparison is made against the still-current object, which is why they all
				// run before the swap. Counter, supplies, contingent and order notification
				// intervals belong to RegularyNotification, while counter clearing and contingent
				// period belong to RegularyJobs, so two separate reschedule flags are kept.
				if (!notificationConfig.getCounterNotificationIntervalConfig()
						.equals(this.notificationConfig.getCounterNotificationIntervalConfig())) {
					reScheduleRegulary = true;
					RegularyNotification.notifyCounter.setTaskIntervalConfig(
							notificationConfig.getCounterNotificationIntervalConfig());
				}
				if (!notificationConfig.getCounterClearingIntervalConfig()
						.equals(this.notificationConfig.getCounterClearingIntervalConfig())) {
					reScheduleRegularyJobs = true;
					RegularyJobs.counterClearing
							.setTaskIntervalConfig(notificationConfig.getCounterClearingIntervalConfig());
				}
				if (!notificationConfig.getContingentPeriodConfig()
						.equals(this.notificationConfig.getContingentPeriodConfig())) {
					reScheduleRegularyJobs = true;
					RegularyJobs.contingentClearing
							.setTaskIntervalConfig(notificationConfig.getContingentPeriodConfig());
				}
				if (!notificationConfig.getSuppliesNotificationIntervalConfig()
						.equals(this.notificationConfig.getSuppliesNotificationIntervalConfig())) {
					reScheduleRegulary = true;
					RegularyNotification.notifySuppliesLevel.setTaskIntervalConfig(
							notificationConfig.getSuppliesNotificationIntervalConfig());
				}
				if (!notificationConfig.getContingentNotificationIntervalConfig()
						.equals(this.notificationConfig.getContingentNotificationIntervalConfig())) {
					reScheduleRegulary = true;
					RegularyNotification.notifyContingent.setTaskIntervalConfig(
							notificationConfig.getContingentNotificationIntervalConfig());
				}
				// One interval drives two tasks: notifyOrders and notifyChanges both take the
				// supplies order interval.
				if (!notificationConfig.getSuppliesOrderIntervalConfig()
						.equals(this.notificationConfig.getSuppliesOrderIntervalConfig())) {
					reScheduleRegulary = true;
					RegularyNotification.notifyOrders
							.setTaskIntervalConfig(notificationConfig.getSuppliesOrderIntervalConfig());
					RegularyNotification.notifyChanges
							.setTaskIntervalConfig(notificationConfig.getSuppliesOrderIntervalConfig());
				}
				// Toggling tray level notification enables or disables its task and opens or
				// closes the tray level log to match, then forces a notification reschedule.
				if (notificationConfig.isDoTrayLevelNotification() != this.notificationConfig
						.isDoTrayLevelNotification()) {
					RegularyNotification.notifyTrayLevels.setEnabled(notificationConfig.isDoTrayLevelNotification());
					if (notificationConfig.isDoTrayLevelNotification())
						LogHandler.getHandler(LogManager.logger).initLogTrayLevels();
					else
						LogHandler.getHandler(LogManager.logger).closeLogTrayLevels();
					reScheduleRegulary = true;
				}
			}
			this.notificationConfig = notificationConfig;

			// Each scheduler is rescheduled only if one of its own tasks changed and it is
			// currently started.
			if (!AgentManager.getInstance().isServerSite()) {
				if (reScheduleRegulary)
					if (ScheduleManager.getInstance().getRegularyNotification().isStarted()) // Scheduler laeuft
						ScheduleManager.getInstance().getRegularyNotification().reScheduleTasks();
				if (reScheduleRegularyJobs)
					if (ScheduleManager.getInstance().getRegularyJobs().isStarted()) // Scheduler laeuft
						ScheduleManager.getInstance().getRegularyJobs().reScheduleTasks();
			}
		}

	}

	@Override
	public synchronized TrackingConfig getTrackingConfig() {
		return trackingConfig;
	}

	@Override
	public synchronized void setTrackingConfig(TrackingConfig trackingConfig) throws Exception {
		setTrackingConfig(trackingConfig, false);
	}

	@Override
	public synchronized void setTrackingConfig(TrackingConfig trackingConfig, boolean override) throws Exception {
		// With override the object is stored without change persistence, device handler updates or
		// rescheduling.
		if (override)
			this.trackingConfig = trackingConfig;
		else {
			if (syncConfig.isSyncEnabled()) {
				ObjectChangesList changes = trackingConfig.buildChangesList(this.trackingConfig, null);
				AgentManager.getInstance().getStoreHandler(agentId).persistObjectChanges(changes);
			}

			boolean reSchedule = false;

			// only consider changes if running
			if (NetworkManager.getInstance() != null) {
				if (!trackingConfig.getTrackIntervalConfig().equals(this.trackingConfig.getTrackIntervalConfig())) {
					reSchedule = true;
					DeviceTracking.trackDeviceCounterAndLevel
							.setTaskIntervalConfig(trackingConfig.getTrackIntervalConfig());
				}
				if (!trackingConfig.getReTrackIntervalConfig().equals(this.trackingConfig.getReTrackIntervalConfig())) {
					reSchedule = true;
					DeviceTracking.reTrackDeviceCounterAndLevel
							.setTaskIntervalConfig(trackingConfig.getReTrackIntervalConfig());
				}
				if (!trackingConfig.getStatusIntervalConfig()
						.equals(this.trackingConfig.getStatusIntervalConfig())) {
					reSchedule = true;
					DeviceTracking.trackDeviceStatus.setTaskIntervalConfig(trackingConfig.getStatusIntervalConfig());
				}
			}

			boolean retrackEnabledChanged = false;
			boolean trackColorChanged = false;
			boolean trackExtendedChanged = false;

			// All three flag changes are captured before the swap, because afterwards
			// this.trackingConfig already holds the new values.
			trackColorChanged = (this.trackingConfig.isTrackColorLevelCounters() != trackingConfig
					.isTrackColorLevelCounters());
			trackExtendedChanged = (this.trackingConfig.isTrackExtendedCounters() != trackingConfig
					.isTrackExtendedCounters());
			retrackEnabledChanged = (this.trackingConfig.isEnableReTrack() != trackingConfig.isEnableReTrack());

			this.trackingConfig = trackingConfig;

			// Turning re-tracking on or off needs a reschedule even when no interval changed.
			if (retrackEnabledChanged)
				reSchedule = true;

			// On a color-level toggle, the device handler's flag is set from what its managed
			// device list reports, evaluated after the new config has been stored.
			if (trackColorChanged)
				AgentManager.getInstance().getDeviceHandler(agentId)
						.setColorLevelCounterEnabled(AgentManager.getInstance().getDeviceHandler(agentId)
								.getManagedDevices().isFetchColorLevelCountersEnabled());

			if (trackExtendedChanged) {
				AgentManager.getInstance().getDeviceHandler(agentId)
						.setExtendedCounterEnabled(AgentManager.getInstance().getDeviceHandler(agentId)
								.getManagedDevices().isFetchExtendedCountersEnabled());
				// Enabling extended counters also loads the stored TCounter values for both
				// managed and unmanaged devices. Disabling loads nothing.
				if (trackingConfig.isTrackExtendedCounters()) {
					// load existing TCounter
					AgentManager.getInstance().getStoreHandler(agentId).loadTCounters(
							AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices());
					AgentManager.getInstance().getStoreHandler(agentId).loadTCounters(
							AgentManager.getInstance().getDeviceHandler(agentId).getUnmanagedDevices());
				}
			}

			// The tracking reschedule needs both managers and a started DeviceTracking scheduler.
			if ((NetworkManager.getInstance() != null) && (ScheduleManager.getInstance() != null)) {
				if (reSchedule)
					if (ScheduleManager.getInstance().getDeviceTracking().isStarted()) // Scheduler laeuft
						ScheduleManager.getInstance().getDeviceTracking().reScheduleTasks();
			}
		}
	}

	@Override
	public synchronized SnmpConfig getSnmpConfig() {
		return snmpConfig;
	}

	@Override
	public synchronized SnmpConfig getSnmpConfigSafe() {
		// Returns a copy for display in which every non-empty privacy or authentication password
		// is replaced by the twelve-character mask. Empty or null passwords stay as they are, so a
		// caller can still tell that no password is set. The masks are written to objects returned
		// by clone(), collected in a new list that is assigned to the cloned config.
		SnmpConfig config = snmpConfig.clone();
		SnmpSetting newSetting;

		List<SnmpSetting> safeSnmpSettings = new ArrayList<SnmpSetting>();
		for (SnmpSetting origSettings : config.snmpSettings) {
			newSetting = origSettings.clone();
			safeSnmpSettings.add(newSetting);
			if (!StringUtils.isNullOrEmpty(newSetting.getPrivPassword()))
				newSetting.setPrivPassword("############");
			if (!StringUtils.isNullOrEmpty(newSetting.getAuthPassword()))
				newSetting.setAuthPassword("############");
		}
		config.snmpSettings = safeSnmpSettings;

		return config;
	}

	@Override
	public synchronized void setSnmpConfigSafe(SnmpConfig snmpConfig) throws Exception {
		SnmpSetting origSetting;

		// Geheimes wiederherstellen, falls nicht veraendert
		for (SnmpSetting cloneSetting : snmpConfig.snmpSettings) {
			if (!"############".equals(cloneSetting.getPrivPassword())
					&& !"############".equals(cloneSetting.getAuthPassword()))
				continue;

			origSetting = this.snmpConfig.getSetting(cloneSetting.getSnmpConfigId());
			// When no current setting has that id, for example a setting added in the client, the
			// mask string remains as the password value.
			if (origSetting != null) {
				if ("############".equals(cloneSetting.getPrivPassword()))
					cloneSetting.setPrivPassword(origSetting.getPrivPassword());
				if ("############".equals(cloneSetting.getAuthPassword()))
					cloneSetting.setAuthPassword(origSetting.getAuthPassword());
			}
		}
		// After the secrets are restored, the config goes through the normal non-override path,
		// including change persistence and trap receiver handling.
		setSnmpConfig(snmpConfig, false);
	}

	public synchronized void setSnmpConfig(SnmpConfig snmpConfig) throws Exception {
		setSnmpConfig(snmpConfig, false);
	}

	@Override
	public synchronized void setSnmpConfig(SnmpConfig snmpConfig, boolean override) throws Exception {
		// With override the object is stored without change persistence, trap receiver handling or
		// recalculation.
		if (override)
			this.snmpConfig = snmpConfig;
		else {
			if (syncConfig.isSyncEnabled()) {
				ObjectChangesList changes = snmpConfig.buildChangesList(this.snmpConfig, null);
				AgentManager.getInstance().getStoreHandler(agentId).persistObjectChanges(changes);
			}

			boolean wasEnabled = false;
			boolean recalcEstimatedReach = false;

			// only used if NetworkManager is running
			if (NetworkManager.getInstance() != null)
				wasEnabled = this.snmpConfig.isTrapReceiverEnabled();

			// A different number of last changes used for reach estimation forces a reload of the
			// calculation base once the new config is stored.
			if (this.snmpConfig.getCalcNLastChanges() != snmpConfig.getCalcNLastChanges())
				recalcEstimatedReach = true;

			this.snmpConfig = snmpConfig;

			// only used if NetworkManager is running
			if (NetworkManager.getInstance() != null) {
				if (wasEnabled != snmpConfig.isTrapReceiverEnabled()) {
					if (snmpConfig.isTrapReceiverEnabled()) {
						// Start or stop failures are logged and not thrown, so the new config
						// stays stored even when the trap receiver state does not follow it.
						try {
							NetworkManager.getInstance().startTrapReceiver();
						} catch (Exception e) {
							ErrorHandler.handleException(e);
							LogManager.logger.getLog()
									.severe("Unable to start TrapReceiver. Receiving of status traps is disabled!");
						}
					} else {
						try {
							NetworkManager.getInstance().stopTrapReceiver();
						} catch (Exception e) {
							ErrorHandler.handleException(e);
							LogManager.logger.getLog().severe("Unable to stop TrapReceiver.");
						}
					}
				}
			}

			if (recalcEstimatedReach) {
				// Reloads the toner reach calculation base for managed devices only, using the new
				// N. For example, raising calcNLastChanges from 3 to 5 reloads the base over the
				// last 5 changes.
				AgentManager.getInstance().getStoreHandler(agentId).loadTonerReachCalculationBase(
						AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices(),
						snmpConfig.getCalcNLastChanges());
			}
		}

	}

	@Override
	public synchronized EventConfig getEventConfig() {
		return eventConfig;
	}

	@Override
	public synchronized void setEventConfig(EventConfig eventConfig) throws Exception {
		setEventConfig(eventConfig, false);
	}

	@Override
	public synchronized void setEventConfig(EventConfig eventConfig, boolean override) throws Exception {
		// The event config has no scheduler side effects; the only extra step is persisting
		// changes when sync is enabled.
		if (override)
			this.eventConfig = eventConfig;
		else {
			if (syncConfig.isSyncEnabled()) {
				ObjectChangesList changes = eventConfig.buildChangesList(this.eventConfig, null);
				AgentManager.getInstance().getStoreHandler(agentId).persistObjectChanges(changes);
			}

			this.eventConfig = eventConfig;
		}
	}

	/**
	 * Not synchronized, unlike most getters, so a caller may read the reference while
	 * setSystemConfig replaces it.
	 */
	@Override
	public SystemConfig getSystemConfig() {
		return systemConfig;
	}

	@Override
	public synchronized void setSystemConfig(SystemConfig systemConfig) throws Exception {
		setSystemConfig(systemConfig, false);
	}

	/**
	 * Replacing systemConfig changes every path used afterwards by loads, saves, exports and
	 * template handling.
	 */
	public synchronized void setSystemConfig(SystemConfig systemConfig, boolean override) throws Exception {
		if (override)
			this.systemConfig = systemConfig;
		else {
			if (syncConfig.isSyncEnabled()) {
				ObjectChangesList changes = systemConfig.buildChangesList(this.systemConfig, null);
				AgentManager.getInstance().getStoreHandler(agentId).persistObjectChanges(changes);
			}

			this.systemConfig = systemConfig;
		}
	}

	@Override
	public synchronized AgentConfig getAgentConfig() {
		return agentConfig;
	}

	@Override
	public synchronized void setAgentConfig(AgentConfig agentConfig) {
		this.agentConfig = agentConfig;
	}

	@Override
	public synchronized SmtpConfig getSmtpConfig() {
		return smtpConfig;
	}

	@Override
	public synchronized void setSmtpConfig(SmtpConfig smtpConfig) throws Exception {
		setSmtpConfig(smtpConfig, false);
	}

	@Override
	public synchronized void setSmtpConfig(SmtpConfig smtpConfig, boolean override) throws Exception {
		// The SMTP config has no runtime side effects here beyond change persistence when sync is
		// enabled.
		if (override)
			this.smtpConfig = smtpConfig;
		else {
			if (syncConfig.isSyncEnabled()) {
				ObjectChangesList changes = smtpConfig.buildChangesList(this.smtpConfig, null);
				AgentManager.getInstance().getStoreHandler(agentId).persistObjectChanges(changes);
			}

			this.smtpConfig = smtpConfig;
		}
	}

	@Override
	public synchronized DatabaseConfig getDatabaseConfig() {
		return databaseConfig;
	}

	@Override
	public synchronized void setDatabaseConfig(DatabaseConfig databaseConfig) throws Exception {
		setDatabaseConfig(databaseConfig, false);
	}

	public synchronized void setDatabaseConfig(DatabaseConfig databaseConfig, boolean override) throws Exception {
		if (override)
			this.databaseConfig = databaseConfig;
		else {
			this.databaseConfig = databaseConfig;
		}
		this.databaseConfig = databaseConfig;
	}

	@Override
	public synchronized MibConfig getMibConfig() {
		return mibConfig;
	}

	@Override
	public synchronized void setMibConfig(MibConfig mibConfig) {
		this.mibConfig = mibConfig;
	}

	@Override
	public synchronized TasksRunned getTasksRunned() {
		return tasksRunned;
	}

	@Override
	public synchronized void setTasksRunned(TasksRunned tasksRunned) {
		this.tasksRunned = tasksRunned;
	}

	@Override
	public synchronized SyncConfig getSyncConfig() {
		return syncConfig;
	}

	@Override
	public synchronized void setSyncConfig(SyncConfig syncConfig) throws Exception {
		setSyncConfig(syncConfig, false);
	}

	@Override
	public synchronized void setSyncConfig(SyncConfig syncConfig, boolean override) throws Exception {
		// With override the object is stored without change persistence, queue handling or
		// rescheduling.
		if (override)
			this.syncConfig = syncConfig;
		else {
			// Unlike the other setters, this check reads the incoming object, so a change that
			// turns sync on is persisted and one that turns it off is not.
			if (syncConfig.isSyncEnabled()) {
				ObjectChangesList changes = syncConfig.buildChangesList(this.syncConfig, null);
				AgentManager.getInstance().getStoreHandler(agentId).persistObjectChanges(changes);
			}

			boolean reScheduleMailQueue = false;
			boolean reScheduleUpStreamPush = false;

			// only consider changes if running
			if (NetworkManager.getInstance() != null) {
				// A change of bidirectional sync or of the sync mode forces the mail queue task to
				// be reconfigured even when its interval is unchanged.
				if ((syncConfig.isSyncBidiEnabled() != this.syncConfig.isSyncBidiEnabled())
						|| (syncConfig.getSyncMode() != this.syncConfig.getSyncMode()))
					reScheduleMailQueue = true;

				if (!syncConfig.getMailQueueIntervalConfig().equals(this.syncConfig.getMailQueueIntervalConfig())
						|| reScheduleMailQueue) {
					reScheduleMailQueue = true;
					NotificationQueueHandler.mailInQueue
							.setTaskIntervalConfig(syncConfig.getMailQueueIntervalConfig());
					// The mail-in queue runs only for bidirectional sync in eMail mode. For
					// example, bidi true with eMail mode enables it, and bidi true with any other
					// mode disables it.
					NotificationQueueHandler.mailInQueue
							.setEnabled(syncConfig.isSyncBidiEnabled() && (syncConfig.getSyncMode() == SyncModes.eMail
									.getValue()));
				}

				// The upstream push task follows both the sync interval and its enable flag, and a
				// change in either reschedules the regular jobs.
				if (!syncConfig.getSyncIntervalConfig().equals(this.syncConfig.getSyncIntervalConfig())
						|| (syncConfig.isSyncIntervalEnabled() != this.syncConfig.isSyncIntervalEnabled())) {
					reScheduleUpStreamPush = true;
					RegularyJobs.upstreamPush.setTaskIntervalConfig(syncConfig.getSyncIntervalConfig());
					RegularyJobs.upstreamPush.setEnabled(syncConfig.isSyncIntervalEnabled());
				}
			}
			this.syncConfig = syncConfig;
			if ((NetworkManager.getInstance() != null) && (ScheduleManager.getInstance() != null)) {
				// The sync log is started once when sync becomes enabled and has no log yet.
				// Nothing here closes it when sync is turned off.
				if (syncConfig.isSyncEnabled() && (LogManager.logger.getLogSync() == null)) {
					LogManager.logger.initLogSync();
				}
				// The widget message queue state is brought in line with the direct sync flag on
				// every non-override call, not only when that flag changes.
				if (syncConfig.isDirectSync()) {
					if (!WidgetMessageQueue.getInstance().isQueueStartet())
						WidgetMessageQueue.getInstance().startMessageQueue();
				} else {
					if (WidgetMessageQueue.getInstance().isQueueStartet())
						WidgetMessageQueue.getInstance().stopMessageQueue();
				}
				if (reScheduleMailQueue)
					if (ScheduleManager.getInstance().getNotificationQueue().isStarted()) // Scheduler laeuft
						ScheduleManager.getInstance().getNotificationQueue().reScheduleTasks();
				if (reScheduleUpStreamPush)
					if (ScheduleManager.getInstance().getRegularyJobs().isStarted()) // Scheduler laeuft
						ScheduleManager.getInstance().getRegularyJobs().reScheduleTasks();
			}
		}
	}

	@Override
	public PreferredBrands getPreferredBrands() {
		return preferredBrands;
	}

	@Override
	public synchronized void setPreferredBrands(PreferredBrands preferredBrands) {
		this.preferredBrands = preferredBrands;
	}

	/**
	 * Writes every config object to the config directory in a fixed order. It is not synchronized,
	 * so a concurrent setter can swap an object while this runs. init must have run, or the later
	 * saves hit null fields.
	 */
	public void saveConfig(boolean updateTimestamp) throws Exception {
		String path = systemConfig.getConfigPath();
		systemConfig.save(path, updateTimestamp, false);
		agentConfig.save(path, true, updateTimestamp, false);
		networkConfig.save(path, updateTimestamp, true);
		databaseConfig.save(path, updateTimestamp, false);
		mibConfig.save(path, updateTimestamp, false);
		snmpConfig.save(path, updateTimestamp, true);
		smtpConfig.save(path, true, updateTimestamp);
		trackingConfig.save(path, updateTimestamp, false);
		notificationConfig.save(path, updateTimestamp, true);
		tasksRunned.save(path, updateTimestamp, true);
		syncConfig.save(path, updateTimestamp, false);
		updateConfig.save(path, updateTimestamp, false);
		backupConfig.save(path, updateTimestamp, false);
		preferredBrands.save(path, updateTimestamp, false);
		eventConfig.save(path, updateTimestamp, false);
	}

	/**
	 * Loads each config object from the config directory and writes defaults back for any whose
	 * load returns false, typically a missing file. The agent id is refreshed from
	 * agentConfig.xml, so the file's id wins over the one held in memory.
	 */
	public void loadConfig() throws Exception {

		try {
			String path = systemConfig.getConfigPath();

			PathUtils.createDirectory(path);

			if (!systemConfig.load(path))
				systemConfig.save(path, true, false);

			if (!agentConfig.load(path, true))
				agentConfig.save(path, true, true, false);
			agentId = agentConfig.getAgentId();
			systemConfig.setSystemId(agentId);

			// The task record, network, SNMP and notification configs get a second chance: a load
			// exception is logged, then the backup copy is tried and, if it loads, written back as
			// the main file. A failure of the backup attempt is swallowed, leaving that object in
			// whatever state the failed loads left it.
			try {
				if (!tasksRunned.load(path))
					tasksRunned.save(path, true, false);
			} catch (Exception e) {
				AgentErrorHandler.handleException(e);
				try {
					if (tasksRunned.loadBak(path))
						tasksRunned.save(path, true, false);
				} catch (Exception e1) {
				}
			}
			tasksRunned.setAgentId(agentConfig.getAgentId());

			try {
				if (!networkConfig.load(path))
					networkConfig.save(path, true, false);
			} catch (Exception e) {
				AgentErrorHandler.handleException(e);
				try {
					if (networkConfig.loadBak(path)) {
						networkConfig.save(path, true, false);
					}
				} catch (Exception e1) {
				}
			}

			if (!databaseConfig.load(path))
				databaseConfig.save(path, true, false);
			if (!mibConfig.load(path))
				mibConfig.save(path, true, false);
			try {
				if (!snmpConfig.load(path))
					snmpConfig.save(path, true, false);
			} catch (Exception e) {
				AgentErrorHandler.handleException(e);
				try {
					if (snmpConfig.loadBak(path)) {
						snmpConfig.save(path, true, false);
					}
				} catch (Exception e1) {
				}
			}
			if (!smtpConfig.load(path, true))
				smtpConfig.save(path, true, true);
			if (!trackingConfig.load(path))
				trackingConfig.save(path, true, false);
			try {
				if (!notificationConfig.load(path))
					notificationConfig.save(path, true, false);
			} catch (Exception e) {
				AgentErrorHandler.handleException(e);
				try {
					if (notificationConfig.loadBak(path)) {
						notificationConfig.save(path, true, false);
					}
				} catch (Exception e1) {
				}
			}
			// When updateConfig reports that it changed the loaded notification settings, the
			// result is saved at once so the file matches memory.
			if (notificationConfig.updateConfig())
				notificationConfig.save(path, true, true);

			if (!syncConfig.load(path))
				syncConfig.save(path, true, false);
			if (!updateConfig.load(path))
				updateConfig.save(path, true, false);
			if (!backupConfig.load(path))
				backupConfig.save(path, true, false);
			if (!preferredBrands.load(path))
				preferredBrands.save(path, true, false);
			if (!eventConfig.load(path))
				eventConfig.save(path, true, false);
			// The store configs are derived from the system paths and schema name, and the file is
			// rewritten only when the build reports a change.
			if (databaseConfig.buildStoreConfigs(systemConfig, Branding.agentSchemaName))
				databaseConfig.save(path, true, false);

		} catch (Exception e) {
			System.out.println(AgentErrorHandler.getMessage(e));
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}

	/**
	 * Reads the same files as loadConfig but never writes. Load results are ignored, so a missing
	 * file keeps the defaults that init created.
	 */
	public void loadConfigNoSave() throws Exception {

		try {
			String path = systemConfig.getConfigPath();

			PathUtils.createDirectory(path);

			systemConfig.load(path);
			agentConfig.load(path, true);
			agentId = agentConfig.getAgentId();
			systemConfig.setSystemId(agentId);
			// A broken task record with no usable backup only produces a warning. A broken
			// network, SNMP or notification file with no usable backup rethrows the original
			// exception, which is then wrapped in LoggedException.
			try {
				tasksRunned.load(path);
			} catch (Exception e) {
				AgentErrorHandler.handleException(e);
				if (!tasksRunned.loadBak(path))
					LogManager.logger.getLog().warning(
							"Failed to load tasksRunned.xml for Agent: " + agentId + " continuing without.");
			}

			try {
				networkConfig.load(path);
			} catch (Exception e) {
				AgentErrorHandler.handleException(e);
				if (!networkConfig.loadBak(path))
					throw e;
			}

			databaseConfig.load(path);
			mibConfig.load(path);
			try {
				snmpConfig.load(path);
			} catch (Exception e) {
				AgentErrorHandler.handleException(e);
				if (!snmpConfig.loadBak(path))
					throw e;
			}
			smtpConfig.load(path, true);
			trackingConfig.load(path);
			try {
				notificationConfig.load(path);
			} catch (Exception e) {
				AgentErrorHandler.handleException(e);
				if (!notificationConfig.loadBak(path))
					throw e;
			}
			// The result of updateConfig is not saved here, so any adjustment it makes lives only
			// in memory.
			notificationConfig.updateConfig();
			syncConfig.load(path);
			updateConfig.load(path);
			backupConfig.load(path);
			preferredBrands.load(path);
			eventConfig.load(path);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}

	@Override
	public String getConfigPath() {
		return systemConfig.getConfigPath();
	}

	/**
	 * Builds a config archive in a fresh temp directory under tempPath, zips it to tempPath plus
	 * the archive name, deletes the temp directory and returns the archive path. Without a name,
	 * the file is named from the brand short name and the current date/time with the .scp
	 * extension. The config version and client record are always written; everything else depends
	 * on its flag.
	 */
	@Override
	public String createConfigExport(String tempPath, String archive, boolean includeSnmp, boolean includeTracking,
			boolean includeNotification, boolean includeSync, boolean includeUpdate, boolean includeRecipients,
			boolean includeTemplates, boolean includeAlertsets, boolean includeFiltersets, boolean includeBackup,
			boolean includeSmtp, boolean includeUserLogins, boolean includePreferredBrands, boolean includeScanConfig,
			boolean includeEvents) throws Exception {

		IContactHandler contactHandler = AgentManager.getInstance().getContactHandler(agentId);

		String exportDir = Files.createTempDirectory(Paths.get(tempPath), "cfgExport").toAbsolutePath().toString();
		if (StringUtils.isNullOrEmpty(archive)) {
			archive = tempPath + "/" + Branding.agentShortName + "_" + StringUtils.FormatDateTimeShort(new Date())
					+ ".scp";
		} else {
			archive = tempPath + "/" + archive;
		}

		ConfigVersion version = new ConfigVersion();
		version.save(exportDir, false, false);
		contactHandler.getClient().save(exportDir);

		// include user logins
		if (includeUserLogins)
			contactHandler.getCustomer().save(exportDir);

		if (includeSnmp) {
			snmpConfig.save(exportDir, false, false);
		}

		if (includeSmtp) {
			smtpConfig.save(exportDir, true, false);
		}

		if (includeTracking) {
			trackingConfig.save(exportDir, false, false);
		}

		if (includeNotification) {
			notificationConfig.save(exportDir, false, false);
		}

		if (includeSync) {
			syncConfig.save(exportDir, false, false);
		}

		if (includeUpdate) {
			updateConfig.save(exportDir, false, false);
		}

		if (includeScanConfig) {
			networkConfig.save(exportDir, false, false);
		}
		if (includePreferredBrands) {
			preferredBrands.save(exportDir, false, false);
		}
		if (includeEvents) {
			eventConfig.save(exportDir, false, false);
		}

		// local file paths are not exported
		if (includeBackup) {
			// A backup target starting with "file:" in any case, for example "FILE:/backup", is
			// blanked in the saved copy and restored in memory right after saving. The import side
			// then keeps the local default when the imported path is empty.
			String unc = backupConfig.getBackupUncPath();
			if (unc.toLowerCase().startsWith("file:"))
				backupConfig.setBackupUncPath(null);
			backupConfig.save(exportDir, false, false);
			backupConfig.setBackupUncPath(unc);
		}

		if (includeRecipients) {
			// include recipients
			RecipientList recipientList = contactHandler.getRecipients();
			recipientList.save(exportDir);
			RecipientGroupList recipientGroupList = contactHandler.getRecipientGroups();
			recipientGroupList.save(exportDir);
		}

		// Templates, alert sets and alert filters are copied as whole directories under fixed
		// names, which loadConfigExport and loadDataExport look for.
		if (includeTemplates) {
			FileUtils.copy(systemConfig.getCustomTplPath(), exportDir + "/customtpls", false);
		}
		if (includeAlertsets) {
			FileUtils.copy(systemConfig.getAlertSetsPath(), exportDir + "/alertsets", false);
		}
		if (includeFiltersets) {
			FileUtils.copy(systemConfig.getAlertFilterPath(), exportDir + "/alertfilters", false);
		}

		ZipUtils.zipDir(archive, exportDir);
		PathUtils.delete(exportDir, true);
		return archive;
	}

	/**
	 * Erzeugt einen Konfigurations-Export fuer Thin-Agents
	 */
	public String createThinConfigExport(String tempPath, String archive, boolean includeSnmp, boolean includeTracking,
			boolean includeUpdate, boolean includeScanConfig, boolean includeBackup) throws Exception {

		IContactHandler contactHandler = AgentManager.getInstance().getContactHandler(agentId);

		String exportDir = Files.createTempDirectory(Paths.get(tempPath), "cfgExport").toAbsolutePath().toString();
		if (StringUtils.isNullOrEmpty(archive)) {
			archive = tempPath + "/ThinAgent_" + StringUtils.FormatDateTimeShort(new Date()) + ".scp";
		} else {
			archive = tempPath + "/" + archive;
		}

		ConfigVersion version = new ConfigVersion();
		version.save(exportDir, false, false);
		contactHandler.getClient().save(exportDir);

		if (includeSnmp) {
			snmpConfig.save(exportDir, false, false);
		}
		if (includeTracking) {
			trackingConfig.save(exportDir, false, false);
		}
		AmqSyncConfig thinSyncConfig = new AmqSyncConfig();
		thinSyncConfig.setDealerNo(contactHandler.getClient().contactNo);
		thinSyncConfig.setMasterAgentId(agentId);
		thinSyncConfig.save(exportDir, false, false);

		if (includeUpdate) {
			updateConfig.save(exportDir, false, false);
		}
		if (includeScanConfig) {
			networkConfig.save(exportDir, false, false);
		}
		preferredBrands.save(exportDir, false, false);

		// local file paths are not exported
		if (includeBackup) {
			String unc = backupConfig.getBackupUncPath();
			if (unc.toLowerCase().startsWith("file:"))
				backupConfig.setBackupUncPath(null);
			backupConfig.save(exportDir, false, false);
			backupConfig.setBackupUncPath(unc);
		}

		ZipUtils.zipDir(archive, exportDir);
		PathUtils.delete(exportDir, true);
		return archive;
	}

	
	
	/**
	 * Unpacks a branding set into the persistent branding directory, not a temp directory, so
	 * restoreBrandingSet can apply the same files again later. Each known part present in the set
	 * is copied to its fixed path relative to the working directory.
	 */
	@Override
	public void loadBrandingSet(String tempPath, String archive) throws Exception {
		String exportDir = systemConfig.getBrandingPath();
		PathUtils.createDirectory(exportDir);
		ZipUtils.unzipArchive(archive, exportDir, false);
		// The old short name must be read before reloadBranding replaces it, because it is needed
		// to find and rewrite the old name in the stored settings.
		String oldShortName = Branding.agentShortName;

		// Branding.nfo
		if (Files.exists(Paths.get(exportDir + "/brand.nfo", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(exportDir + "/brand.nfo", "lib/brand.nfo", false);
		}

		// brand.js
		if (Files.exists(Paths.get(exportDir + "/brand.js", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(exportDir + "/brand.js", "gui/desktop/resources/brand.js", false);
			FileUtils.copy(exportDir + "/brand.js", "gui/login/resources/brand.js", false);
		}

		// images
		if (Files.exists(Paths.get(exportDir + "/agent/desktop/images", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(exportDir + "/agent/desktop/images", "gui/desktop/resources/images", false);
		}
		if (Files.exists(Paths.get(exportDir + "/agent/desktop/locale", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(exportDir + "/agent/desktop/locale", "gui/desktop/resources/locale", false);
		}
		if (Files.exists(Paths.get(exportDir + "/agent/login/images", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(exportDir + "/agent/login/images", "gui/login/resources/images", false);
		}
		if (Files.exists(Paths.get(exportDir + "/agent/login/locale", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(exportDir + "/agent/login/locale", "gui/login/resources/locale", false);
		}
		if (Files.exists(Paths.get(exportDir + "/agent/login/css", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(exportDir + "/agent/login/css", "gui/login/resources/css", false);
		}

		// replace the old brand name in the configuration
		Branding.reloadBranding();
		// Plain substring replacement. For example, with old name "Old" and new name "New", an
		// SNMP config name "Old default" becomes "New default"; the SMTP sender address and sync
		// mail subject are rewritten the same way.
		for (SnmpSetting s : snmpConfig.snmpSettings) {
			if (s.getConfigName().contains(oldShortName))
				s.setConfigName(s.getConfigName().replace(oldShortName, Branding.agentShortName));
		}
		if (smtpConfig.getSenderAddress().contains(oldShortName))
			smtpConfig.setSenderAddress(smtpConfig.getSenderAddress().replace(oldShortName, Branding.agentShortName));
		if (syncConfig.getSyncMailSubject().contains(oldShortName))
			syncConfig.setSyncMailSubject(
					syncConfig.getSyncMailSubject().replace(oldShortName, Branding.agentShortName));

		// Writes the configs touched above plus the notification config. The uploaded archive is
		// deleted only after all of this succeeds.
		String path = systemConfig.getConfigPath();
		snmpConfig.save(path, true, true);
		notificationConfig.save(path, true, false);
		smtpConfig.save(path, true, true);
		syncConfig.save(path, true, false);

		PathUtils.delete(archive, false);

	}

	@Override
	public void restoreBrandingSet() throws Exception {
		String exportDir = systemConfig.getBrandingPath();
		if (!FileUtils.exists(exportDir + "/brand.nfo")) {
			// no branding set to restore
			return;
		}

		// Branding.nfo
		if (Files.exists(Paths.get(exportDir + "/brand.nfo", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(exportDir + "/brand.nfo", "lib/brand.nfo", true);
		}

		// brand.js
		if (Files.exists(Paths.get(exportDir + "/brand.js", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(exportDir + "/brand.js", "gui/desktop/resources/brand.js", true);
			FileUtils.copy(exportDir + "/brand.js", "gui/login/resources/brand.js", true);
		}

		// images
		if (Files.exists(Paths.get(exportDir + "/agent/desktop/images", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(exportDir + "/agent/desktop/images", "gui/desktop/resources/images", true);
		}
		if (Files.exists(Paths.get(exportDir + "/agent/desktop/locale", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(exportDir + "/agent/desktop/locale", "gui/desktop/resources/locale", true);
		}
		if (Files.exists(Paths.get(exportDir + "/agent/login/images", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(exportDir + "/agent/login/images", "gui/login/resources/images", true);
		}
		if (Files.exists(Paths.get(exportDir + "/agent/login/locale", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(exportDir + "/agent/login/locale", "gui/login/resources/locale", true);
		}
		if (Files.exists(Paths.get(exportDir + "/agent/login/css", ""), LinkOption.NOFOLLOW_LINKS)) {
			FileUtils.copy(exportDir + "/agent/login/css", "gui/login/resources/css", true);
		}

		Branding.reloadBranding();

	}
	
	/**
	 * Unpacks a template archive into a temp directory, replaces the custom templates with its
	 * customtpls folder and overlays them onto the standard templates. The archive and temp
	 * directory are deleted in finally, so a rejected archive is removed too.
	 */
	@Override
	public void loadTemplates(String tempPath, String archive) throws Exception {
		String exportDir = "";
		try {
			LogManager.logger.getLog().info("Start loading templates for Agent: " + agentId + " ...");

			exportDir = Files.createTempDirectory(Paths.get(tempPath), "templateExport").toAbsolutePath().toString();

			ZipUtils.unzipArchive(archive, exportDir, true);

			if (!Files.exists(Paths.get(exportDir + "/customtpls", ""), LinkOption.NOFOLLOW_LINKS))
				throw new Exception("Path /customtpls not found in template archive.");

			// cleanBefore is true, so xml, xls and html files already in each existing target
			// folder are deleted before the archive's files are copied in.
			copyTemplates(exportDir + "/customtpls", systemConfig.getCustomTplPath(), false, true);

			restoreCustomTpls(systemConfig.getCustomTplPath());

			LogManager.logger.getLog().info("Finished loading templates for Agent: " + agentId + "...");
		} finally {
			PathUtils.delete(archive, false);
			PathUtils.delete(exportDir, true);
		}
	}

	/**
	 * Same steps as loadTemplates for a directory that is already unpacked. The source directory
	 * is not deleted, and a missing customtpls folder throws.
	 */
	public void loadExtractedTemplates(String templatePath) throws Exception {
		String exportDir = "";
		LogManager.logger.getLog().info("Start loading templates for Agent: " + agentId + " ...");
		exportDir = new File(templatePath).getAbsolutePath().toString();
		if (Files.exists(Paths.get(exportDir + "/customtpls", ""), LinkOption.NOFOLLOW_LINKS)) {
			copyTemplates(exportDir + "/customtpls", systemConfig.getCustomTplPath(), false, true);
			restoreCustomTpls(systemConfig.getCustomTplPath());
			LogManager.logger.getLog().info("Finished loading templates for Agent: " + agentId + "...");
		} else {
			throw new Exception("Path /customtpls not found in template archive.");
		}
	}

	/**
	 * Zips the standard and custom template trees into tempPath/archive, each only if it exists.
	 * keepTime is true and nothing in the temp copy is cleaned first. The temp directory is
	 * removed in finally, but the archive is left for the caller.
	 */
	@Override
	public void exportTemplates(String tempPath, String archive) throws Exception {
		String exportDir = "";
		try {
			LogManager.logger.getLog().info("Start exporting templates for Agent: " + agentId + " ...");

			exportDir = Files.createTempDirectory(Paths.get(tempPath), "templateExport").toAbsolutePath().toString();

			if (Files.exists(Paths.get(systemConfig.getTemplatePath(), ""), LinkOption.NOFOLLOW_LINKS)) {
				copyTemplates(systemConfig.getTemplatePath(), exportDir + "/templates", true, false);
			}

			if (Files.exists(Paths.get(systemConfig.getCustomTplPath(), ""), LinkOption.NOFOLLOW_LINKS)) {
				copyTemplates(systemConfig.getCustomTplPath(), exportDir + "/customtpls", true, false);
			}

			ZipUtils.zipDir(Paths.get(tempPath, archive).toString(), exportDir, true);

			LogManager.logger.getLog().info("Finished exporting templates for Agent: " + agentId + " ...");
		} finally {
			PathUtils.delete(exportDir, true);
		}
	}

	/**
	 * Recursively copies the template files from sourcePath to targetPath, creating the target
	 * folder when it is absent. When cleanBefore is set and the folder already exists, its
	 * matching files are deleted first, so stale templates at that level do not survive.
	 */
	private void copyTemplates(String sourcePath, String targetPath, boolean keepTime, boolean cleanBefore)
			throws IOException {
		File sourcefolder = new File(sourcePath);
		File targetfolder = new File(targetPath);
		if (!Files.exists(Paths.get(targetPath, ""), LinkOption.NOFOLLOW_LINKS)) {
			PathUtils.createDirectory(targetPath);
		} else if (cleanBefore) {
			cleanTemplates(targetPath);
		}
		// Accepts directories, so recursion can descend into them, and only files with the
		// extension xml, xls or html; any other file type is neither copied nor descended into.
		FileFilter filter = new FileFilter() {
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return true;
				} else if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals("xml")) {
					return true;
				} else if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals("xls")) {
					return true;
				} else if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals("html")) {
					return true;
				}
				return false;
			}
		};
		for (File path : sourcefolder.listFiles(filter)) {
			if (path.isFile()) {
				// The target path is derived by swapping the source prefix in the file's absolute
				// path. For example, source /a/customtpls and file /a/customtpls/de/x.xml give
				// /b/tpls/de/x.xml for target /b/tpls.
				FileUtils.copy(path.getAbsolutePath(), path.getAbsolutePath()
						.replace(sourcefolder.getAbsolutePath(), targetfolder.getAbsolutePath()), keepTime);
			}
			if (path.isDirectory()) {
				copyTemplates(path.getAbsolutePath(), path.getAbsolutePath()
						.replace(sourcefolder.getAbsolutePath(), targetfolder.getAbsolutePath()), keepTime, cleanBefore);
			}
		}
	}

	/**
	 * Deletes only the xml, xls and html files directly inside the folder. Subfolders are handled
	 * when copyTemplates recurses into them and calls this again.
	 */
	private void cleanTemplates(String targetPath) throws IOException {
		File sourcefolder = new File(targetPath);
		FileFilter filter = new FileFilter() {
			public boolean accept(File pathname) {
				if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals("xml")) {
					return true;
				} else if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals("xls")) {
					return true;
				} else if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals("html")) {
					return true;
				}
				return false;
			}
		};
		for (File path : sourcefolder.listFiles(filter)) {
			if (path.isFile()) {
				FileUtils.delete(path);
			}
		}
	}
	
	

	@Override
	public void restoreCustomTpls() throws IOException {
		restoreCustomTpls(null);
	}

	/**
	 * Copies every custom template file over its counterpart in the standard template tree,
	 * starting at startPath or, when that is null or empty, at the custom template root. It is
	 * skipped with a warning when the standard template directory does not exist.
	 */
	public void restoreCustomTpls(String startPath) throws IOException {
		if (!new File(systemConfig.getTemplatePath()).exists()) {
			LogManager.logger.getLog().warning(
					"Template Path does not exist. Skipping Template restore for Agent: " + agentId + " ...");
			return;
		}
		if (StringUtils.isNullOrEmpty(startPath))
			startPath = systemConfig.getCustomTplPath();

		File folder = new File(startPath);
		FileFilter filter = new FileFilter() {
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return true;
				} else if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals("xml")) {
					return true;
				} else if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals("xls")) {
					return true;
				} else if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals("html")) {
					return true;
				}
				return false;
			}
		};
		for (File path : folder.listFiles(filter)) {
			if (path.isFile()) {
				// The target is found by replacing the custom template path string inside each
				// file's absolute path with the template path, so both config paths must appear in
				// the same form File.getAbsolutePath produces.
				FileUtils.copy(path.getAbsolutePath(), path.getAbsolutePath()
						.replace(systemConfig.getCustomTplPath(), systemConfig.getTemplatePath()), true);
			}
			if (path.isDirectory()) {
				restoreCustomTpls(path.getAbsolutePath());
			}
		}
	}

	/**
	 * Applies a config archive made by createConfigExport, one part per flag. It returns an empty
	 * string on success, or a localized warning when the set is older than the current format.
	 */
	public String loadConfigExport(String tempPath, String archive, boolean includeClient, boolean includeSnmp,
			boolean includeTracking, boolean includeNotification, boolean includeSync, boolean includeUpdate,
			boolean includeRecipients, boolean includeSupplierRecipients, boolean includeTemplates,
			boolean includeAlertsets, boolean includeFiltersets, boolean includeBackup, boolean includeSmtp,
			boolean includeUserLogins, boolean includePreferredBrands, boolean includeScanConfig,
			boolean includeEvents) throws Exception {
		LogManager.logger.getLog().info("Start loading config export for Agent: " + agentId + " ...");
		String response = "";

		IContactHandler contactHandler = AgentManager.getInstance().getContactHandler(agentId);

		String exportDir = Files.createTempDirectory(Paths.get(tempPath), "cfgExport").toAbsolutePath().toString();

		ZipUtils.unzipArchive(archive, exportDir, false);

		ConfigVersion version = new ConfigVersion();
		// A set without a readable version file, or with a version below 1, is rejected before
		// anything is imported. A set with a version below actualVersion is still imported, and
		// only the returned warning is set.
		if (!version.load(exportDir))
			throw new Exception(ThreadLocalizer.getRestLocalizer().incompatibleConfigSetVersion);
		if (version.getVersion() < 1)
			throw new Exception(ThreadLocalizer.getRestLocalizer().incompatibleConfigSetVersion);
		// altes Konfigset geladen gibt Warning
		if (version.getVersion() < version.actualVersion())
			response = ThreadLocalizer.getRestLocalizer().oldConfigSetVersion;

		if (includeClient) {
			Client client = new Client();
			if (client.load(exportDir)) {
				// replace the contact id "1" and matching login ids
				if (client.contactId.equals("1")) {
					client.contactId = "11111111111111111111111111111111";
					for (UserLogin login : client.logins) {
						if (login.contactId.equals("1"))
							login.contactId = "11111111111111111111111111111111";
						if (login.userId.equals("1"))
							login.userId = "11111111111111111111111111111111";
					}
				}

				contactHandler.importClient(client);
			}
		}

		// includeUserLogins
		if (includeUserLogins) {
			Customer customer = new Customer();
			if (customer.load(exportDir)) {
				contactHandler.importUserLogins(customer.logins);
			}
		}

		if (includeSnmp) {
			// SNMP is loaded straight into the current object and saved, bypassing setSnmpConfig,
			// so no change list, trap receiver or reach recalculation step runs.
			if (snmpConfig.load(exportDir))
				snmpConfig.save(systemConfig.getConfigPath(), true, true);
		}

		if (includeSmtp) {
			// The SMTP file is first read with the flag set to true; if that throws, it is read
			// again with false.
			try {
				if (smtpConfig.load(exportDir, true))
					smtpConfig.save(systemConfig.getConfigPath(), true, true);
			} catch (Exception e) {
				// retry loading without the flag
				if (smtpConfig.load(exportDir, false))
					smtpConfig.save(systemConfig.getConfigPath(), true, true);
			}
		}
		if (includeTracking) {
			TrackingConfig newTrackingConfig = new TrackingConfig();
			if (newTrackingConfig.load(exportDir)) {
				// limit daily intervals to 1
				if ((newTrackingConfig.getTrackIntervalConfig().intervalUnit == 1)
						&& (newTrackingConfig.getTrackIntervalConfig().interval > 1))
					newTrackingConfig.getTrackIntervalConfig().interval = 1;
				if ((newTrackingConfig.getStatusIntervalConfig().intervalUnit == 1)
						&& (newTrackingConfig.getStatusIntervalConfig().interval > 1))
					newTrackingConfig.getStatusIntervalConfig().interval = 1;
				if ((newTrackingConfig.getReTrackIntervalConfig().intervalUnit == 1)
						&& (newTrackingConfig.getReTrackIntervalConfig().interval > 1))
					newTrackingConfig.getReTrackIntervalConfig().interval = 1;
				newTrackingConfig.save(systemConfig.getConfigPath(), true, false);
				setTrackingConfig(newTrackingConfig);
			}
		}
		if (includeNotification) {
			NotificationConfig newNotificationConfig = new NotificationConfig();
			if (newNotificationConfig.load(exportDir)) {
				// Notification, event, sync, preferred brand and update configs follow the same
				// pattern: saved to the config path first, then applied through the non-override
				// setter for its side effects.
				newNotificationConfig.save(systemConfig.getConfigPath(), true, false);
				setNotificationConfig(newNotificationConfig);
			}
		}
		if (includeEvents) {
			EventConfig newEventConfig = new EventConfig();
			if (newEventConfig.load(exportDir)) {
				newEventConfig.save(systemConfig.getConfigPath(), true, false);
				setEventConfig(newEventConfig);
			}
		}
		if (includeSync) {
			SyncConfig newSyncConfig = new SyncConfig();
			if (newSyncConfig.load(exportDir)) {
				newSyncConfig.save(systemConfig.getConfigPath(), true, false);
				setSyncConfig(newSyncConfig);
			}
		}
		if (includePreferredBrands) {
			PreferredBrands newPreferredBrands = new PreferredBrands();
			if (newPreferredBrands.load(exportDir)) {
				newPreferredBrands.save(systemConfig.getConfigPath(), true, false);
				setPreferredBrands(newPreferredBrands);
			}
		}

		if (includeUpdate) {
			UpdateConfig newUpdateConfig = new UpdateConfig();
			if (newUpdateConfig.load(exportDir)) {
				newUpdateConfig.save(systemConfig.getConfigPath(), true, false);
				setUpdateConfig(newUpdateConfig);
			}
		}
		if (includeScanConfig) {
			NetworkConfig newNetworkConfig = new NetworkConfig();
			if (newNetworkConfig.load(exportDir)) {
				// Only selected scan settings are merged into the current network config: group
				// range inclusion, new device notification, system scan interval, autoscan and
				// local autoscan. IP ranges and server ports stay as they are.
				NetworkConfig cfg = getNetworkConfig();
				cfg.setIncludeGroupRanges(newNetworkConfig.isIncludeGroupRanges());
				cfg.setNotifyNewDevices(newNetworkConfig.isNotifyNewDevices());

				boolean reScheduleNetscan = false;

				if (!newNetworkConfig.getSystemScanIntervalConfig()
						.equals(cfg.getSystemScanIntervalConfig()) && NetscanJobs.scanDevices != null) {
					NetscanJobs.scanDevices
							.setTaskIntervalConfig(newNetworkConfig.getSystemScanIntervalConfig());
					reScheduleNetscan = true;
				}
				// The ScheduleManager null check guards only this branch; the reschedule below
				// calls ScheduleManager.getInstance() without one.
				if (newNetworkConfig.isAutoScan() != cfg.isAutoScan() && ScheduleManager.getInstance() != null) {
					ScheduleManager.getInstance().getNetscanJobs(); // instantiate Object
					reScheduleNetscan = true;
				}
				cfg.setSystemScanIntervalConfig(newNetworkConfig.getSystemScanIntervalConfig());
				cfg.setAutoScan(newNetworkConfig.isAutoScan());
				cfg.setAutoScanLocalAgent(newNetworkConfig.isAutoScanLocalAgent());
				cfg.save(systemConfig.getConfigPath(), true, false);

				if (reScheduleNetscan) {
					if (ScheduleManager.getInstance().getRegularyJobs().isStarted()) // Scheduler laeuft
						ScheduleManager.getInstance().getNetscanJobs().reScheduleTasks();
				}
			}
		}
		if (includeBackup) {
			BackupConfig newBackupConfig = new BackupConfig(systemConfig);
			// The default UNC path of a fresh BackupConfig is kept when the imported path is
			// empty, which is what createConfigExport writes for local "file:" targets.
			String unc = newBackupConfig.getBackupUncPath();
			if (newBackupConfig.load(exportDir)) {
				if (StringUtils.isNullOrEmpty(newBackupConfig.getBackupUncPath()))
					newBackupConfig.setBackupUncPath(unc);
				newBackupConfig.save(systemConfig.getConfigPath(), true, false);
				setBackupConfig(newBackupConfig);
			}
		}

		if (includeTemplates) {
			if (Files.exists(Paths.get(exportDir + "/customtpls", ""), LinkOption.NOFOLLOW_LINKS)) {
				// Imported custom templates are written both to the custom folder and over the
				// standard templates, so they take effect at once.
				FileUtils.copy(exportDir + "/customtpls", systemConfig.getCustomTplPath(), false);
				FileUtils.copy(exportDir + "/customtpls", systemConfig.getTemplatePath(), false);
			}
		}
		if (includeAlertsets) {
			if (Files.exists(Paths.get(exportDir + "/alertsets", ""), LinkOption.NOFOLLOW_LINKS)) {
				FileUtils.copy(exportDir + "/alertsets", systemConfig.getAlertSetsPath(), false);
				// After alert sets or filters are copied in, the alert handler reloads them so the
				// running agent uses the imported files.
				AgentManager.getInstance().getAlertHandler(agentId).getAlertHandlingSets().load(agentId);
			}
		}
		if (includeFiltersets) {
			if (Files.exists(Paths.get(exportDir + "/alertfilters", ""), LinkOption.NOFOLLOW_LINKS)) {
				FileUtils.copy(exportDir + "/alertfilters", systemConfig.getAlertFilterPath(), false);
				AgentManager.getInstance().getAlertHandler(agentId).getAlertFilterSets().load(agentId);
			}
		}

		// A full recipient import takes precedence. The supplier import runs only when recipients
		// are not selected and loads the groups first, because importRecipientsSupplier needs the
		// group list.
		if (includeRecipients) {
			RecipientList recipientList = new RecipientList();
			if (recipientList.load(exportDir)) {
				contactHandler.importRecipients(recipientList);
			}
			RecipientGroupList recipientGroupList = new RecipientGroupList();
			if (recipientGroupList.load(exportDir)) {
				contactHandler.importRecipientGroups(recipientGroupList);
			}
		} else if (includeSupplierRecipients) {
			RecipientGroupList recipientGroupList = new RecipientGroupList();
			if (recipientGroupList.load(exportDir)) {
				contactHandler.importRecipientGroupsSupplier(recipientGroupList);
			}
			RecipientList recipientList = new RecipientList();
			if (recipientList.load(exportDir)) {
				contactHandler.importRecipientsSupplier(recipientList, recipientGroupList);
			}
		}

		PathUtils.delete(archive, false);
		PathUtils.delete(exportDir, true);

		// Store ids are refreshed and custom templates overlaid again after the import, and alert
		// set repairs run with their exceptions dropped. The archive and temp directory are
		// deleted only when the import gets this far.
		AgentManager.getInstance().getStoreHandler(agentId).refreshStoreIds();
		
		restoreCustomTpls();

		try {
			AlertSetFixes.fixAlertSets(AgentManager.getInstance().getAlertHandler(agentId),
					AgentManager.getInstance().getConfigHandler(agentId));
			AlertSetFixes.buildAlertFilters(AgentManager.getInstance().getAlertHandler(agentId),
					AgentManager.getInstance().getConfigHandler(agentId));
			AlertSetFixes.buildAlertLocations();
		} catch (Exception e) {
		}

		PlatformUtils.flushDisk();
		LogManager.logger.getLog().info("finished loading config export for Agent: " + agentId + " ...");
		return response;
	}

	@Override
	public String loadConfigExport(String tempPath, String archive) throws Exception {
		// Imports every part, including the client record. Because the full recipient flag is
		// true, the supplier-only branch is never taken.
		return loadConfigExport(tempPath, archive, true, true, true, true, true, true, true, true, true, true, true,
				true, true, true, true, true, true);
	}

	/**
	 * Replaces this agent's data with a server data export. The scheduler is stopped and the
	 * upstream and downstream task locks are taken first, so no job touches the store during the
	 * copy. The locks are freed in finally, but the scheduler is not restarted here.
	 */
	@Override
	public void loadDataExport(String tempPath, String archive) throws Exception {
		try {
			LogManager.logger.getLog().info("Start loading server data export for Agent: " + agentId + " ...");

			// Scheduler anhalten
			ScheduleManager.getInstance().stop(true);
			LockManager.getInstance().getUpstreamTaskLock();
			LockManager.getInstance().getDownstreamTaskLock();

			String exportDir = Files.createTempDirectory(Paths.get(tempPath), "dataExport").toAbsolutePath().toString();
			ZipUtils.unzipArchive(archive, exportDir, true);

			IAgentHandlers agentHandler = AgentManager.getInstance().getAgentHandlerHolder(agentId);
			DatabaseConfig targetDbConfig = null;
			// lade DB-Configuration aus Export und passe Pfade an das lokale System an
			if (Files.exists(Paths.get(exportDir + "/config/databaseConfig.xml", ""), LinkOption.NOFOLLOW_LINKS)) {
				targetDbConfig = new DatabaseConfig(systemConfig, Branding.agentSchemaName);
				targetDbConfig.load(exportDir + "/config");
				for (DataStoreConfig dConfig : targetDbConfig.getStoreConfigs()) {
					if (dConfig.isEmbedded()) {
						dConfig.ddlPath = systemConfig.getDdlPath();
						dConfig.path = systemConfig.getEmbeddedDbPath();
						dConfig.logPath = systemConfig.getLogFilesPath();
					}
				}
				targetDbConfig.save(exportDir + "/config", true, false);
			}

			// The source store uses the current store's catalog but reads its files from the
			// unpacked export directory.
			DatabaseConfig databaseConfig = new DatabaseConfig(
					agentHandler.getConfigHandler().getDatabaseConfig().getStoreConfig().catalog, exportDir,
					systemConfig.getDdlPath(), systemConfig.getLogFilesPath());

			AgentStore sourceStore = new AgentStore(databaseConfig.getStoreConfig(), agentId);

			// An embedded HSQL target is closed and its files are copied over directly. For any
			// other engine, both stores are opened and the data is copied through
			// StoreHandler.copyStore.
			if (agentHandler.getStoreHandler().getStore().getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded) {
				agentHandler.getStoreHandler().getStore().closeDatabase();

				if (targetDbConfig != null)
					StoreHandler.copyStoreFiles(sourceStore, new AgentStore(targetDbConfig.getStoreConfig(), agentId),
							null);
				else
					StoreHandler.copyStoreFiles(sourceStore, agentHandler.getStoreHandler().getStore(), null);
			} else {
				sourceStore.openDatabase(null, true);
				AgentStore targetStore = null;
				if (targetDbConfig != null) {
					targetStore = new AgentStore(targetDbConfig.getStoreConfig(), agentId);
					targetStore.openDatabase(null, true);
				} else {
					targetStore = agentHandler.getStoreHandler().getStore();
				}
				StoreHandler.copyStore(sourceStore, targetStore, false, null);
				sourceStore.closeDatabase();
			}

			if (Files.exists(Paths.get(exportDir + "/alertsets", ""), LinkOption.NOFOLLOW_LINKS)) {
				FileUtils.copy(exportDir + "/alertsets", systemConfig.getAlertSetsPath(), false);
			}

			if (Files.exists(Paths.get(exportDir + "/alertfilters", ""), LinkOption.NOFOLLOW_LINKS)) {
				FileUtils.copy(exportDir + "/alertfilters", systemConfig.getAlertFilterPath(), false);
			}
			if (Files.exists(Paths.get(exportDir + "/customtpls", ""), LinkOption.NOFOLLOW_LINKS)) {
				FileUtils.copy(exportDir + "/customtpls", systemConfig.getCustomTplPath(), false);
				FileUtils.copy(exportDir + "/customtpls", systemConfig.getTemplatePath(), false);
			}
			if ((Files.exists(Paths.get(exportDir + "/notifications", ""), LinkOption.NOFOLLOW_LINKS)
					&& (Files.exists(Paths.get(exportDir + "/notifications/tickets", ""), LinkOption.NOFOLLOW_LINKS)))) {
				FileUtils.copy(exportDir + "/notifications/tickets", systemConfig.getTicketPath(), false);
			}
			// systemConfig.xml is deleted from the export before the copy so the local system
			// config, and with it every local path, is kept.
			if (Files.exists(Paths.get(exportDir + "/config", ""), LinkOption.NOFOLLOW_LINKS)) {
				if (Files.exists(Paths.get(exportDir + "/config/systemConfig.xml", ""), LinkOption.NOFOLLOW_LINKS)) {
					FileUtils.delete(exportDir + "/config/systemConfig.xml");
				}
				FileUtils.copy(exportDir + "/config", systemConfig.getConfigPath(), false);
				// init discards the in-memory objects and loadConfig reads the copied files. The
				// MAC address from the export is then cleared and the agent config saved.
				init();
				loadConfig();
				agentConfig.setMacAddress("");
				agentConfig.save(systemConfig.getConfigPath(), true, true, false);
			}
			PathUtils.delete(archive, false);
			PathUtils.delete(exportDir, true);
			LogManager.logger.getLog().info("Finished loading server data export for Agent: " + agentId + " ...");
		} finally {
			LockManager.getInstance().freeUpstreamTaskLock();
			LockManager.getInstance().freeDownstreamTaskLock();
		}
	}

	@Override
	public ScanResult importIpRangeList(InputStream stream, String fileName, String groupId) throws Exception {
		LogManager.logger.getLog().info("Start importing ip range list for Agent: " + agentId + " ...");

		String defFile = "/import/IpRangeList.xml";

		ScanResult res = new ScanResult(0, 0, 0);

		FieldReader impFile = null;
		FieldRenderer renderer = null;

		if (PathUtils.getFileExtension(fileName).equals("xlsx"))
			renderer = XLSFile.loadDefinition(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig()
					.getTemplatePath() + defFile);
		else
			renderer = CSVFile.loadDefinition(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig()
					.getTemplatePath() + defFile);

		((IORenderer) renderer).openIn(stream);
		((IORenderer) renderer).readHeader();

		if (!((FieldReader) renderer).matchesDefinition())
			throw new Exception("Invalid input format");

		DeviceGroup group = null;
		// With a group id, that group's ranges are cleared and refilled from the rows, each range
		// tied to the group with an empty range id, and the group is persisted. Without one, the
		// network config's own ranges are replaced and saved.
		if (!StringUtils.isNullOrEmpty0(groupId)) {
			group = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceGroups().getById(groupId);
			if (group == null)
				throw new Exception("Unknown Device Group");
			group.ipRanges.clear();
			while (((IORenderer) renderer).readLine()) {
				IpRange range = new IpRange(((FieldReader) renderer).getFieldBySourceName("ipRangeStart").get(),
						((FieldReader) renderer).getFieldBySourceName("ipRangeEnd").get());
				range.groupId = groupId;
				range.rangeId = "";
				group.ipRanges.add(range);
				// The row count is reported through printDevices. For example, a file with 3 data
				// rows returns 3.
				res.printDevices++;
			}
			group.updateTimestamp();
			AgentManager.getInstance().getStoreHandler(agentId).persistDeviceGroup(group);
		} else {
			networkConfig.getIpRanges().clear();
			while (((IORenderer) renderer).readLine()) {
				IpRange range = new IpRange(((FieldReader) renderer).getFieldBySourceName("ipRangeStart").get(),
						((FieldReader) renderer).getFieldBySourceName("ipRangeEnd").get());
				range.rangeId = "";
				networkConfig.getIpRanges().add(range);
				res.printDevices++;
			}
			networkConfig.save(systemConfig.getConfigPath(), true, true);
		}

		while (((IORenderer) renderer).readLine()) {
			IpRange range = new IpRange(((FieldReader) renderer).getFieldBySourceName("ipRangeStart").get(),
					((FieldReader) renderer).getFieldBySourceName("ipRangeEnd").get());
			networkConfig.getIpRanges().add(range);
			res.printDevices++;
		}
		networkConfig.save(systemConfig.getConfigPath(), true, true);
		LogManager.logger.getLog().info("Finished importing ip range list for Agent: " + agentId + " ...");
		return res;
	}

	/**
	 * Writes one line per IP range, either from the given device group or from the network config,
	 * using the IpRangeList template in the requested render type. An unknown group id throws
	 * after the output stream has been opened and before closeOut runs.
	 */
	@Override
	public void exportIpRangeList(OutputStream stream, Map<String, Object> filters, String name, RenderType renderType,
			String groupId) throws Exception {
		LogManager.logger.getLog().info("Start exporting ip range list for Agent: " + agentId + " ...");

		String defFile = "../import/IpRangeList";

		FieldRenderer outFile = AgentManager.getInstance().getNotificationHandler(agentId)
				.loadRendererTemplate(defFile, "", renderType);
		outFile.setReportName(name);
		((IORenderer) outFile).openOut(stream);

		if (!StringUtils.isNullOrEmpty0(groupId)) {
			DeviceGroup group = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceGroups().getById(groupId);
			if (group == null)
				throw new Exception("Unknown Device Group");
			// Fields are cleared before each row so no value from the previous range carries over
			// into the next line.
			for (IpRange range : group.ipRanges) {
				outFile.clearFieldValues();
				outFile.setFieldValueBySourceName("ipRangeStart", range.fromIp);
				outFile.setFieldValueBySourceName("ipRangeEnd", range.toIp);
				((IORenderer) outFile).renderLine();
			}
		} else
			for (IpRange range : networkConfig.getIpRanges()) {
				outFile.clearFieldValues();
				outFile.setFieldValueBySourceName("ipRangeStart", range.fromIp);
				outFile.setFieldValueBySourceName("ipRangeEnd", range.toIp);
				((IORenderer) outFile).renderLine();
			}
		((IORenderer) outFile).closeOut();

		LogManager.logger.getLog().info("Finished exporting ip range list for Agent: " + agentId + " ...");
	}
}
