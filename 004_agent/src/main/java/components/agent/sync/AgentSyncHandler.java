/*
 * Moves one agent's data to and from the sync server. Upstream, buildSyncData gathers metadata,
 * configs, contacts, device data and file trees into a temp export directory, writes the data XML
 * and zips that directory into a .scd archive. sendSyncData then uploads the archive by HTTP or
 * HTTPS, either pushed directly or pushed and then polled by job id, or queues it as mail
 * notifications. Downstream, the get methods and checkForAgentsMail fetch an archive,
 * parseDataArchive unpacks it, and handleReceivedData checks it and imports configs, files and
 * database records in a fixed order. Each instance holds the current syncData, a store handler
 * opened by openAgentStore and closed in finally blocks, and the local changes used to merge
 * incoming records, so buildSyncData must run before sendSyncData on the same instance.
 */
package components.agent.sync;

import components.agent.amq.AmqManager;
import components.agent.handler.DefinitionHandler;
import components.agent.handler.StoreHandler;
import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IConfigHandler;
import components.agent.interfaces.IDeviceHandler;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.agent.manager.ConfigManager;
import components.agent.manager.QueueManager;
import components.base.net.HTTPConnection;
import components.base.net.HTTPSConnection;
import components.agent.notifications.SyncData;
import components.agent.store.AgentStore;
import components.agent.thinagent.ThinAgentCore;
import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.exceptions.ExceptionUtils;
import components.base.exceptions.LoggedException;
import components.base.locking.ReadWriteLockList;
import components.base.log.LogManager;
import components.base.mapper.DateTimeAdapter;
import components.base.mapper.XMLMapper;
import components.base.services.AgentService;
import components.base.utils.BeanUtils;
import components.base.utils.DateUtils;
import components.base.utils.FileSplitter;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.PlatformUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.utils.ZipUtils;
import components.common.configuration.DatabaseConfig;
import components.common.mail.store.MailStore;
import components.common.mail.store.MailStoreTypes;
import components.common.mail.store.MailUtils;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.common.store.DbEngineTypes;
import components.core.configuration.NetworkConfig;
import components.core.configuration.SmtpConfig;
import components.core.configuration.SyncConfig;
import components.core.configuration.SystemConfig;
import components.core.contacts.Location;
import components.core.contacts.LocationList;
import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.TonerOrder;
import components.core.device.alerts.AlertFilterSet;
import components.core.device.alerts.AlertHandlingSet;
import components.core.device.list.DeviceAlertList;
import components.core.device.list.OrderRunList;
import components.core.device.list.TonerLevelList;
import components.core.device.list.TonerOrderList;
import components.core.device.tickets.Ticket;
import components.core.device.tickets.TicketList;
import components.core.device.tickets.TicketTypes;
import components.core.error.AgentErrorHandler;
import components.core.events.DeviceEventList;
import components.core.helpers.CertLoader;
import components.core.interfaces.IContactHandler;
import components.core.locale.RestLocalizer_EN;
import components.core.locale.ThreadLocalizer;
import components.core.manager.LockManager;
import components.core.sync.SyncModes;
import components.core.thinagent.ThinAgentClient;
import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * This class handles the sync requests for one agent. It unpacks the received data and handles them accordingly.
 */
public class AgentSyncHandler {

  /**
   * The store handler that hold all Stores for this agent and backup modes
   */
  private IStoreHandler storeHandler = null;

  /**
   * The current data set to sync with the server
   */
  private AgentSyncData syncData;

  /**
   * The id of the agent handled with this instance
   */
  private String agentId;

  /**
   * Local object changes recorded since the last down-sync. handleReceivedData fills this for a
   * non-forced import and leaves it empty for a forced one. The import helpers pass it to their
   * syncPropertyChanges and Sync merges, so locally edited records can be weighed against the
   * incoming changedItems. It stays null until the first import on this instance.
   */
  private ObjectChangesList localChangedItems = null;

	/**Pattern to check for agentData Files**/
	private static Pattern agentDataPattern = Pattern.compile("agentdata.*\\.scd");

  /**
   * The negation of this flag is the second argument of each cloneForSync call in
   * buildAgentSyncData. With the false default, that argument is true.
   */
  private boolean serverSync = false;
  /**
   * When false, each upload and download path deletes the archive file once the transfer is
   * finished or has failed, so the archive does not stay in the temp path.
   */
  private boolean keepSyncArchives = false;
  /**
   * Chosen in getNewInstance from the sync mode. When true, the data file name gets the "3_"
   * marker, the XML is written encrypted, the directory is zipped with the agent key, and uploads
   * send the header CryptArchive=true so the server knows how to open the archive.
   */
  private boolean cryptData = false;
  /**
   * Set only by the two-argument factory. A manual package is built without a syncId, is never
   * encrypted, and logs "Generating Upstream Full Agent Data Package" instead of the usual start
   * line.
   */
  private boolean manualPackage = false;

  /**
   * The current syncronisation version used by this agent client. Increase this after we've made changes to the syncdata object structure!!
   */
  private static final int syncVersion = 2;

  /**
   * The current forcedsyncronisation version used by this agent client. Increase this after we've made changes to the syncdata object structure!!
   */
  private static final int forcedSyncVersion = 3;

  /**
   * The maximum number of retries
   */
  private static final int maxRetries = 5;

  /**
   * Copied into syncRequiredVersion of each built package. On receipt, handleReceivedData compares
   * the same field of incoming data against this agent's own implementation version and refuses
   * data that needs a newer agent.
   */
  private static String requiredServerVersion = "2.2.0";

  /**
   * Reads the globally current configuration, not this agent's config handler. It is used for the
   * temp path by the archive build, the downloads and the parsing of mailed data, including from
   * static methods that have no agentId.
   */
  private static SystemConfig getSystemConfig() {
    return ConfigManager.getCurrentConfig().getSystemConfig();
  }

  /**
   * @return the currently handled sync data
   */
  public synchronized AgentSyncData getSyncData() {
    // Set by buildAgentSyncData and replaced by handleReceivedData. After a receive, it therefore
    // holds the imported data, not the last package built on this instance.
    return syncData;
  }

  /**
   * @param syncData
   *          the sync data to be handled
   */
  public synchronized void setSyncData(final AgentSyncData syncData) {
    // sendAgentData reads dataArchive and forced from this field, so replacing it before
    // sendSyncData changes which archive is uploaded and how long pull mode waits for the result.
    this.syncData = syncData;
  }

  /**
   * Instances come only from getNewInstance, which sets agentId and the encryption choice before
   * any other method reads them.
   */
  private AgentSyncHandler() {
  }

  /**
   * Get a new instance  
   *
   * @param agentId
   *          the id of the agent
   * @param manualPackage
   *          whether a manual agent data package is generated
   * @return the new instance
   */
  public static AgentSyncHandler getNewInstance(final String agentId, final boolean manualPackage) {
    // The switch picks encryption from the agent's sync mode. HTTPS leaves the archive plain
    // because the transport is already TLS. HTTP and mail encrypt unless isDisableEncrypt is set,
    // and any other mode keeps the false default.
    final AgentSyncHandler instance = new AgentSyncHandler();
    instance.agentId = agentId;
    instance.manualPackage = manualPackage;

    final SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();

    switch (SyncModes.get(syncConfig.getSyncMode())) {
      case HTTPS:
        instance.cryptData = false;
        break;

      case HTTP:
        instance.cryptData = !syncConfig.isDisableEncrypt();
        break;

      // eMail falls through into the empty default, so the value set here stands.
      case eMail:
        instance.cryptData = !syncConfig.isDisableEncrypt();
      default:
	
    }

    /* manual agent data packages are never encrypted */
    if (manualPackage) {
      // Applied after the switch so that it overrides an HTTP or mail setting that asked for
      // encryption.
      instance.cryptData = false;
    }

    return instance;
  }


  /**
   * Get a new instance  
   *
   * @param agentId
   *          the id of the agent
   * @return the new instance
   */
  public static AgentSyncHandler getNewInstance(final String agentId) {
    // Uses the same mode-based encryption choice as the two-argument factory. manualPackage stays
    // false, so the built package carries the agent's syncId, and encryption follows the sync
    // config alone.
    final AgentSyncHandler instance = new AgentSyncHandler();
    instance.agentId = agentId;

    final SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();

    switch (SyncModes.get(syncConfig.getSyncMode())) {
      case HTTPS:
        instance.cryptData = false;
        break;

      case HTTP:
        instance.cryptData = !syncConfig.isDisableEncrypt();
        break;

      case eMail:
        instance.cryptData = !syncConfig.isDisableEncrypt();
      default:
	
    }

    return instance;
  }

  /**
   * Fetches the agent's store handler from AgentManager. A handler already held is first released
   * through closeAgentStore, so the agent's store handlers are cleaned up before a new one is
   * taken. Building and importing both call this before they touch storeHandler.
   */
  public void openAgentStore() throws Exception {
    if (storeHandler != null) {
      closeAgentStore();
    }

    storeHandler = AgentManager.getInstance().getStoreHandler(agentId);
  }

  /**
   * Returns at once when no store is held. This lets the finally blocks in buildSyncData and
   * handleReceivedData call it even when a failure came before openAgentStore ran.
   */
  public void closeAgentStore() throws Exception {
    if (storeHandler == null) {
      return;
    }

    // The field is cleared before cleanup runs, so a failing cleanupStoreHandlers still leaves it
    // null, and a later close returns early instead of cleaning up again.
    storeHandler = null;
    /* Release all Store handlers */
    AgentManager.getInstance().getAgentHandlerHolder(agentId).cleanupStoreHandlers();
  }

  /**
   * Checks that sync is enabled and correctly configured, then builds the archive while holding
   * the sync data task lock. For those two configuration problems it returns false to scheduled
   * callers but throws a LoggedException to GUI callers, so the user sees the reason. It returns
   * true once the archive has been written. sendSyncData must follow on the same instance to
   * upload it.
   */
  public boolean buildSyncData(final boolean force, final boolean byGui) throws Exception {
    boolean fforce = force;
    final SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
    /* check if we need to do a full sync */
    fforce |= AgentManager.getInstance().getConfigHandler(agentId).isFullSyncRequested();

    // Disabled sync ends here before the lock or the store is touched, so nothing needs releasing.
    if (!syncConfig.isSyncEnabled()) {
      LogManager.logger.getLog().info(new String("Agent synchronisation disabled."));
      if (byGui) {
        throw new LoggedException(new String("Agent synchronisation disabled."));
      }

      return false;
    }

    // checkConfig is agent-specific. A failed check is logged to the sync log and treated like
    // disabled sync.
    if (!syncConfig.checkConfig(agentId)) {
      LogManager.logger.getLogSync().info(new String("Agent synchronisation not correctly setup. Skipping Upstream Agent synchronisation."));
      if (byGui) {
        throw new LoggedException(new String("Agent synchronisation not correctly setup. Skipping Upstream Agent synchronisation."));
      }

      return false;
    }

    /* hold the sync data task lock while building */
    try {
      // The lock is taken inside the try, so the finally frees it on every way out, including when
      // the handler lookup or the build below throws.
      LockManager.getInstance().getSyncDataTaskLock();
      final IAgentHandlers agentHandler = AgentManager.getInstance().getAgentHandlerHolder(agentId);
      // An agent that never finished an upstream sync has no baseline timestamp to filter on, so
      // its first package must contain everything.
      if (agentHandler.getConfigHandler().getTasksRunned().getLastSync() == null) {
        fforce = true;
      }

      // Only the log line differs here. A manual full package is reported as package generation,
      // while any other full or incremental run is reported as a synchronisation start.
      if (fforce && manualPackage) {
        LogManager.logger.getLogSync().info(new String("Generating Upstream Full Agent Data Package."));

      } else {
        if (fforce) {
          LogManager.logger.getLogSync().info(new String("Starting Upstream Full Agent synchronisation."));
        } else {
          LogManager.logger.getLogSync().info(new String("Starting Upstream Agent synchronisation."));
        }

      }

      // Opened inside the try so the finally below closes it after success or failure. The build
      // reads storeHandler throughout.
      openAgentStore();

      // The local fforce is passed on. buildAgentSyncData can still upgrade it to a full build
      // when no last up-sync timestamp exists.
      buildAgentSyncData(fforce, agentHandler);
      if (fforce) {
        LogManager.logger.getLogSync().info(new String("Full Agent Syncdata successfully generated."));
      } else {
        LogManager.logger.getLogSync().info(new String("Agent Syncdata successfully generated."));
      }

    } catch (final Exception e) {
      // Logged and rethrown unchanged. The finally still closes the store and frees the lock
      // before the exception leaves.
      LogManager.logger.getLogSync().severe(new String("Agent Upstream synchronisation failed."));
      throw e;
    } finally {
      // The store is closed before the lock is freed, so the next build that takes the lock finds
      // no store handler left over from this run.
      closeAgentStore();
      LockManager.getInstance().freeSyncDataTaskLock();
    }




    return true;
  }

  /**
   * Uploads the archive from the last buildSyncData through sendAgentData. On a true result it
   * records syncTimestamp as the last sync, clears the failure flag and text, and saves
   * tasksRunned. If sendAgentData returns false, nothing is recorded but the method still returns
   * true. Any exception sets the failure flag with a message, saves, and is rethrown.
   */
  public boolean sendSyncData(final boolean inForce, final boolean byGui) throws Exception {
    try {


      // Needs buildSyncData to have run first, because syncData supplies the forced flag, the
      // archive path and the timestamp recorded below.
      final boolean force = syncData.forced;
      if (sendAgentData(byGui)) {
        /* store the sync timestamp as last sync */
        AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().setLastSync(syncData.syncTimestamp);
        // A successful upload clears any failure left by an earlier run, so the stored state
        // always reflects the latest attempt.
        AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().setSyncFail(false);
        AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().setSyncFailError("");
        // Saved straight away, so the new last-sync timestamp survives a restart and the next
        // incremental build filters from it.
        AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().save(AgentManager.getInstance().getConfigHandler(agentId).getConfigPath(), true, true);
        LogManager.logger.getLogSync().info(new String("Setting last UpSync Timestamp to: " + syncData.syncTimestamp));
        if (force) {
          LogManager.logger.getLogSync().info(new String("Finished Upstream Full Agent synchronisation."));
        } else {
          LogManager.logger.getLogSync().info(new String("Finished Upstream Agent synchronisation."));
        }

      }
    } catch (final Exception e) {
      LogManager.logger.getLogSync().severe(new String("Agent Upstream synchronisation failed."));
      AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().setSyncFail(true);
      // The send methods wrap the underlying error in a LoggedException carrying it as the cause,
      // so the cause's message is stored when present. It names the actual failure, such as the
      // server status text, rather than the generic wrapper text.
      if (e.getCause() != null) {
        AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().setSyncFailError(e.getCause().getMessage());
      } else {
        AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().setSyncFailError(e.getMessage());
      }
      // The failed state is persisted before rethrowing, so it is kept even if the caller does not
      // handle the exception.
      AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().save(AgentManager.getInstance().getConfigHandler(agentId).getConfigPath(), true, true);
      throw e;
    }
    return true;
  }

  /**
   * Runs downstream sync only when bidirectional sync is enabled. HTTP and HTTPS each pick the
   * pull or push variant from isUsePullSync. Mail mode does nothing here, because mailed data
   * arrives through checkForAgentsMail. The method returns true whenever no exception is thrown,
   * including when downstream sync is switched off.
   */
  public boolean receiveBidiSyncData(final boolean force, final boolean byGui) throws Exception {

    final SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();

    try {
      /* check if downstream synchronisation is enabled */
      if (syncConfig.isSyncBidiEnabled()) {
        switch (SyncModes.get(syncConfig.getSyncMode())) {
          case HTTPS:
            LogManager.logger.getLogSync().info(new String("Starting Downstream Agent synchronisation."));
            if (syncConfig.isUsePullSync()) {
              // GUI calls get a single connection try so the user is not kept waiting. Scheduled
              // calls use the configured number of tries and the wait between them.
              getByHTTPSPullmode(byGui ? 1 : syncConfig.getSyncConnectTries(), syncConfig.getSyncReconnectWait());
            } else {
              getByHTTPS(byGui ? 1 : syncConfig.getSyncConnectTries(), syncConfig.getSyncReconnectWait());
            }
            LogManager.logger.getLogSync().info(new String("Finished Downstream Agent synchronisation."));
            break;

          case HTTP:
            LogManager.logger.getLogSync().info(new String("Starting Downstream Agent synchronisation."));
            if (syncConfig.isUsePullSync()) {
              getByHTTPPullmode(byGui ? 1 : syncConfig.getSyncConnectTries(), syncConfig.getSyncReconnectWait());
            } else {
              getByHTTP(byGui ? 1 : syncConfig.getSyncConnectTries(), syncConfig.getSyncReconnectWait());
            }

            LogManager.logger.getLogSync().info(new String("Finished Downstream Agent synchronisation."));

            break;

          case eMail:
          default:
        }
      }
      return true;
    } catch (final Exception e) {
      // Failures from the download methods are logged once more at this level and rethrown
      // unchanged to the caller.
      LogManager.logger.getLogSync().severe(new String("Agent Downstream synchronisation failed."));
      throw e;
    }


  }

    /**
     * Creates a fresh syncData and writes it out as an archive. It fills agent metadata, picks the
     * configs, contacts and devices to include, copies file trees into a temp export directory,
     * writes the data XML and zips the directory into dataArchive. Full builds take everything,
     * and incremental builds take only records whose recordTimestamp is after lastUpSync.
     * openAgentStore must have run first. The full, push and log request flags are cleared once
     * the archive exists.
     */
    private void buildAgentSyncData(boolean force, IAgentHandlers agentHandler) throws Exception
    {
        // Repeats the check in buildSyncData, so a pending full-sync request is honoured whichever
        // path reaches this method.
        force |= AgentManager.getInstance().getConfigHandler(agentId).isFullSyncRequested();

        syncData = new AgentSyncData();
        syncData.forced = force;
        syncData.agentId = AgentManager.getInstance().getConfigHandler(agentId).getAgentConfig().getAgentId();
        // A manual package carries no syncId. handleReceivedData checks the syncId only when it is
        // non-empty, so data without one never triggers the multiple-instance warning.
        if (!manualPackage)
            syncData.syncId = agentHandler.getSyncId();
        else
            syncData.syncId = null;
        // Taken now. It becomes both the file name suffix and, after a successful upload, the
        // stored last-sync time that the next incremental build filters from.
        syncData.syncTimestamp = new Timestamp((new Date()).getTime());
        syncData.lastUpSync = agentHandler.getConfigHandler().getTasksRunned().getLastSync();
        syncData.lastDownSync = agentHandler.getConfigHandler().getTasksRunned().getLastDownSync();
        // Nothing is logged when both timestamps are null, which is the case for an agent that has
        // never synced in either direction.
        if ((syncData.lastUpSync != null) && (syncData.lastDownSync != null))
            LogManager.logger.getLogSync().info(new String("Preparing " + ((syncData.forced) ? "full " : "") + "Agent SyncData with Timestamps (ST:" + syncData.syncTimestamp + "/LU:" + syncData.lastUpSync + "/LD:" + syncData.lastDownSync + ")"));
        else
        if (syncData.lastUpSync != null)
            LogManager.logger.getLogSync().info(new String("Preparing " + ((syncData.forced) ? "full " : "") + "Agent SyncData with Timestamps (ST:" + syncData.syncTimestamp + "/LU:" + syncData.lastUpSync + "/LD:)"));
        else
        if (syncData.lastDownSync != null)
            LogManager.logger.getLogSync().info(new String("Preparing " + ((syncData.forced) ? "full " : "") + "Agent SyncData with Timestamps (ST:" + syncData.syncTimestamp + "/LU:/LD:" + syncData.lastDownSync + ")"));
        syncData.agentVersion = RuntimeUtils.getInstance().getPackage("agent.service").implementationVersion;
        syncData.agentBuild = RuntimeUtils.getInstance().getPackage("agent.service").specificationVendor;
        // The build date is parsed from the specificationVersion of the agent.service package in
        // dd.MM.yyyy form. A value in any other form throws ParseException and aborts the whole
        // build.
        syncData.agentBuildDate = (new SimpleDateFormat("dd.MM.yyyy")).parse(RuntimeUtils.getInstance().getPackage("agent.service").specificationVersion);
        syncData.agentBrand = Branding.brand;
        syncData.agentBrandDate = Branding.brandDate;
        syncData.agentBrandName = Branding.agentShortName;
        syncData.agentIP = agentHandler.getConfigHandler().getNetworkConfig().getIpAddress();
        syncData.agentHostname = agentHandler.getConfigHandler().getNetworkConfig().getHostName();
        syncData.syncRequiredVersion = requiredServerVersion;
        syncData.agentGUIVersion = RuntimeUtils.getInstance().getPackage("agent.gui").implementationVersion;
        syncData.agentDbVersion = storeHandler.getStore().getVersion();
        syncData.agentDbFixLevel = storeHandler.getStore().getFixLevel();
        syncData.agentOs = RuntimeUtils.getInstance().osName + " (" + RuntimeUtils.getInstance().osVersion + ")";
        syncData.agentJREVersion = RuntimeUtils.getInstance().javaVersion;
        syncData.agentSysArch = RuntimeUtils.getInstance().osArch;
        // Entries 0 and 2 of the array returned by getDiskSpaceStats feed the total and free disk
        // space fields.
        int[] stats = RuntimeUtils.getInstance().getDiskSpaceStats();
        syncData.agentDiskSpace = stats[0];
        syncData.agentDiskFreeSpace = stats[2];
        // An empty filter puts no restriction on the store queries. Incremental builds restrict
        // each query to records newer than lastUpSync, as "(recordTimestamp > '<ts>')". The
        // timestamp is formatted with the store's own timestampFormat so that the literal matches
        // the database's expected form.
        String filter = "";
        if (!force)
        {
            if (syncData.lastUpSync != null)
                filter = new String(String.format("(recordTimestamp > '%s')", new SimpleDateFormat(storeHandler.getStore().getDataStore().timestampFormat).format(syncData.lastUpSync)));
            else
            {
                // With no last up-sync there is no baseline to filter against. The build becomes
                // full, and syncData.forced is updated so the receiving side also treats it as
                // full.
                force = true;
                syncData.forced = force;
            }
        }
        syncData.syncVersion = syncVersion;
        // Because syncData.forced always equals force here, every forced build has version 3 and
        // every incremental build has version 2. The branch choice below follows from this.
        if (syncData.forced) syncData.syncVersion = forcedSyncVersion;
        if (!force)
        {
            // Object changes are collected only for incremental builds. A forced build leaves
            // changedItems as AgentSyncData created it, and the needsSync calls below then decide
            // on force alone.
            storeHandler.fillObjectChanges(syncData.changedItems, filter, "", 0, 0);
        }
        // Each config joins the package only if needsSync reports a change against changedItems
        // and lastUpSync, or if force is set. A config left out stays null, and
        // importAgentConfigData skips null configs on the receiving side.
        if (agentHandler.getConfigHandler().getAgentConfig().needsSync(force, syncData.changedItems, syncData.lastUpSync))
            syncData.agentConfig = agentHandler.getConfigHandler().getAgentConfig();
        if (agentHandler.getConfigHandler().getDatabaseConfig().needsSync(force, syncData.changedItems, syncData.lastUpSync))
            syncData.databaseConfig = agentHandler.getConfigHandler().getDatabaseConfig();
        if (agentHandler.getConfigHandler().getMibConfig().needsSync(force, syncData.changedItems, syncData.lastUpSync))
            syncData.mibConfig = agentHandler.getConfigHandler().getMibConfig();
        if (agentHandler.getConfigHandler().getNetworkConfig().needsSync(force, syncData.changedItems, syncData.lastUpSync))
            syncData.networkConfig = agentHandler.getConfigHandler().getNetworkConfig();
        if (agentHandler.getConfigHandler().getNotificationConfig().needsSync(force, syncData.changedItems, syncData.lastUpSync))
            syncData.notificationConfig = agentHandler.getConfigHandler().getNotificationConfig();
        if (agentHandler.getConfigHandler().getSmtpConfig().needsSync(force, syncData.changedItems, syncData.lastUpSync))
            syncData.smtpConfig = agentHandler.getConfigHandler().getSmtpConfig();
        if (agentHandler.getConfigHandler().getSnmpConfig().needsSync(force, syncData.changedItems, syncData.lastUpSync))
            syncData.snmpConfig = agentHandler.getConfigHandler().getSnmpConfig();
        if (agentHandler.getConfigHandler().getSystemConfig().needsSync(force, syncData.changedItems, syncData.lastUpSync))
            syncData.systemConfig = agentHandler.getConfigHandler().getSystemConfig();
        if (agentHandler.getConfigHandler().getSyncConfig().needsSync(force, syncData.changedItems, syncData.lastUpSync))
            syncData.syncConfig = agentHandler.getConfigHandler().getSyncConfig();
        if (agentHandler.getConfigHandler().getUpdateConfig().needsSync(force, syncData.changedItems, syncData.lastUpSync))
            syncData.updateConfig = agentHandler.getConfigHandler().getUpdateConfig();
        if (agentHandler.getConfigHandler().getBackupConfig().needsSync(force, syncData.changedItems, syncData.lastUpSync))
            syncData.backupConfig = agentHandler.getConfigHandler().getBackupConfig();
        if (agentHandler.getConfigHandler().getTrackingConfig().needsSync(force, syncData.changedItems, syncData.lastUpSync))
            syncData.trackingConfig = agentHandler.getConfigHandler().getTrackingConfig();
        if (agentHandler.getConfigHandler().getPreferredBrands().needsSync(force, syncData.changedItems, syncData.lastUpSync))
            syncData.preferredBrands = agentHandler.getConfigHandler().getPreferredBrands();
        if (agentHandler.getConfigHandler().getEventConfig().needsSync(force, syncData.changedItems, syncData.lastUpSync))
            syncData.eventConfig = agentHandler.getConfigHandler().getEventConfig();
        // With ultra privacy enabled, an SMTP config that was picked is replaced by an empty
        // SmtpConfig, and the sync config by its getSyncClone result. Both replace the reference
        // in syncData only, so the agent's live configs are not changed.
        if (agentHandler.getConfigHandler().getSyncConfig().isUltraPrivacy())
        {
            if (syncData.smtpConfig != null) syncData.smtpConfig = new SmtpConfig();
            if (syncData.syncConfig != null) syncData.syncConfig = syncData.syncConfig.getSyncClone();
        }

        String dataPrefix = "/agentdata_";
        // The "3_" marker in the name is how parseDataArchive and receiveFromMail later recognise
        // an encrypted package. A plain name looks like "/agentdata_<timestamp>.xml", an encrypted
        // one like "/agentdata_3_<timestamp>.xml".
        if (cryptData) dataPrefix += "3_";
        // Files.createTempDirectory adds a unique suffix to "dataExport", so parallel builds for
        // different agents cannot share an export directory.
        syncData.exportPath = new String(Files.createTempDirectory(Paths.get(getSystemConfig().getTempPath()), "dataExport").toAbsolutePath().toString());
        syncData.dataFile = new String(syncData.exportPath + dataPrefix + StringUtils.FormatDateTimeLong(syncData.syncTimestamp) + ".xml");
        // The archive goes straight into the temp path, outside exportPath. Zipping exportPath
        // therefore never includes the archive itself, and deleting exportPath afterwards leaves
        // the archive in place. It shares its base name with the XML, which lets parseDataArchive
        // work out the XML's name from the archive's name.
        syncData.dataArchive = new String(Paths.get(getSystemConfig().getTempPath()) + dataPrefix + StringUtils.FormatDateTimeLong(syncData.syncTimestamp) + ".scd");

        // A forced HSQL build ships a backup of the live database instead of object lists. The
        // backup is opened as a separate store and its objectchanges table is emptied, so the
        // change log goes out empty while the live store's table stays as it is.
        if ((force) && (syncData.syncVersion >= 3) && (storeHandler.getStore().getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded))
        {
            PathUtils.createDirectory(syncData.exportPath + "/db");
            // Written below db/hsql, inside the export directory, so it ends up in the archive.
            storeHandler.getStore().getDataStore().backupDatabase(syncData.exportPath + "/db/hsql/", false, false);

            // The DatabaseConfig reuses the live catalog name but points at the export directory,
            // so the store opened below works on the copy.
            DatabaseConfig databaseConfig = new DatabaseConfig(agentHandler.getConfigHandler().getDatabaseConfig().getStoreConfig().catalog, syncData.exportPath + "/db", agentHandler.getConfigHandler().getSystemConfig().getDdlPath(), agentHandler.getConfigHandler().getSystemConfig().getLogFilesPath());
            AgentStore targetStore = new AgentStore(databaseConfig.getStoreConfig(), agentId);

            LogManager.logger.getLogSync().info("Clearing Datatable: objectchanges");
            targetStore.openDatabase(LogManager.logger.getLogSync(), false);
            targetStore.getDataStore().clearStoreTable("objectchanges");
        }
        else if ((force) && (syncData.syncVersion >= 3))
        {
            PathUtils.createDirectory(syncData.exportPath + "/db");

            DatabaseConfig databaseConfig = new DatabaseConfig(agentHandler.getConfigHandler().getDatabaseConfig().getStoreConfig().catalog, syncData.exportPath + "/db", agentHandler.getConfigHandler().getSystemConfig().getDdlPath(), agentHandler.getConfigHandler().getSystemConfig().getLogFilesPath());
            AgentStore targetStore = new AgentStore(databaseConfig.getStoreConfig(), agentId);
            targetStore.openDatabase(LogManager.logger.getLogSync(), true);

            StoreHandler.copyStore(storeHandler.getStore(), targetStore, filter, false, LogManager.logger.getLogSync());

            targetStore.closeDatabase();
        }
        else
        {
            if (agentHandler.getContactHandler().getClient().needsSync(force, syncData.changedItems, syncData.lastUpSync))
                syncData.client = agentHandler.getContactHandler().getClient();
            if (agentHandler.getContactHandler().getCustomer().needsSync(force, syncData.changedItems, syncData.lastUpSync))
                syncData.customer = agentHandler.getContactHandler().getCustomer();
            if (agentHandler.getDeviceHandler().getContract().needsSync(force, syncData.changedItems, syncData.lastUpSync))
                syncData.contract = agentHandler.getDeviceHandler().getContract();
            // getUnsynced returns only entries changed since lastUpSync, judged by changedItems. A
            // forced call would return them all.
            syncData.recipients = agentHandler.getContactHandler().getRecipients().getUnsynced(force, syncData.changedItems, syncData.lastUpSync);
            syncData.locations = agentHandler.getContactHandler().getLocations().getUnsynced(force, syncData.changedItems, syncData.lastUpSync);
            syncData.recipientGroups = agentHandler.getContactHandler().getRecipientGroups().getUnsynced(force, syncData.changedItems, syncData.lastUpSync);
            syncData.deviceGroups = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceGroups().getUnsynced(force, syncData.changedItems, syncData.lastUpSync);
            syncData.supplyParts = AgentManager.getInstance().getDeviceHandler(agentId).getSupplyParts().getUnsynced(force, syncData.changedItems, syncData.lastUpSync);
            syncData.tCounterNames = agentHandler.getDeviceHandler().getTCounterNames();
            if (syncData.syncVersion >= 2)
            {
                // The device files go inside the export directory, so they are zipped with the
                // rest. On receipt, parseDataArchive points deviceDataPath at the same subfolder.
                syncData.deviceDataPath = syncData.exportPath + "/deviceData";
                PathUtils.createDirectory(syncData.deviceDataPath);
                syncData.deviceIds = new ArrayList<>();
            }

            List<Future<Boolean>> threadList = new ArrayList<>();
            // The number of loader threads comes from the store, capped by the configured maximum,
            // so stores that cannot handle many connections get fewer parallel loaders.
            int loadingThreads = AgentManager.getInstance().getStoreHandler(agentId).getStore().getCalculatedLoadingThreads(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getMaxLoadingThreads());
            ExecutorService threadExecutor = Executors.newFixedThreadPool(loadingThreads);

            // The read lock keeps the managed device list from changing while it is iterated. It
            // is released in the finally, also when a device throws.
            AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getReadLock();
            try
            {
                for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices())
                {
                    try
                    {
                        // Managed devices are checked with force true, while the unmanaged devices
                        // below are checked with the build's own force value.
                        if (device.needsSync(true, syncData.changedItems, syncData.lastUpSync))
                        {
                            // A clone is sent, so the loaders can fill in and later strip the
                            // history data without touching the live device in the handler.
                            NetworkDevice clone = device.cloneForSync(force, !serverSync, syncData.changedItems, syncData.lastUpSync);
                            if (syncData.syncVersion == 1) syncData.managedDevices.add(clone);
                            else syncData.deviceIds.add(clone.deviceId);
                            // Devices with a printDevice need their counters, alerts and toner
                            // history loaded from the store, which is done on the thread pool.
                            // Other devices are written to their XML file at once.
                            if (clone.printDevice != null) threadList.add(threadExecutor.submit(new deviceDataLoader(clone, storeHandler, filter, agentHandler.getDeviceHandler())));
                            else if (syncData.syncVersion >= 2) agentHandler.getDeviceHandler().saveDeviceFile(clone, new String(syncData.deviceDataPath + "/" + device.deviceId + ".xml"));
                        }
                    }
                    catch (Exception e)
                    {
                        // The device is logged with its context, then the exception is rethrown,
                        // so one failing device aborts the whole build rather than producing an
                        // incomplete package.
                        AgentErrorHandler.handleException(LogManager.logger.getLogSync(), e, device, true);
                        throw e;
                    }
                }
            }
            finally
            {
                AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
            }
            AgentManager.getInstance().getDeviceHandler(agentId).getUnmanagedDevices().getReadLock();
            try
            {
                for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(agentId).getUnmanagedDevices())
                {
                    try
                    {
                        // Unlike the managed loop, unmanaged devices are tested with the build's
                        // own force value.
                        if (device.needsSync(force, syncData.changedItems, syncData.lastUpSync))
                        {
                            NetworkDevice clone = device.cloneForSync(force, !serverSync, syncData.changedItems, syncData.lastUpSync);
                            if (syncData.syncVersion == 1) syncData.unmanagedDevices.add(clone);
                            else syncData.deviceIds.add(clone.deviceId);
                            if (clone.printDevice != null) threadList.add(threadExecutor.submit(new deviceDataLoader(clone, storeHandler, filter, agentHandler.getDeviceHandler())));
                            else if (syncData.syncVersion >= 2) agentHandler.getDeviceHandler().saveDeviceFile(device, new String(syncData.deviceDataPath + "/" + device.deviceId + ".xml"));
                        }
                    }
                    catch (Exception e)
                    {
                        AgentErrorHandler.handleException(LogManager.logger.getLogSync(), e, device, true);
                        throw e;
                    }
                }
            }
            finally
            {
                AgentManager.getInstance().getDeviceHandler(agentId).getUnmanagedDevices().releaseReadLock();
            }

            // tasksRunned is sent only when needsSync reports a change, like the configs above.
            if (agentHandler.getConfigHandler().getTasksRunned().needsSync(force, syncData.changedItems, syncData.lastUpSync))
                syncData.tasksRunned = agentHandler.getConfigHandler().getTasksRunned();
            // Clearings take no changedItems, only force and lastUpSync.
            syncData.clearings = agentHandler.getNotificationHandler().getClearings().getUnsynced(force, syncData.lastUpSync);
            syncData.orderRuns = new OrderRunList();
            // These store queries run on this thread, alongside the loader threads. With a
            // non-threading store, each loader opens its own handler, so these queries do not
            // share one with them.
            storeHandler.fillOrderRuns(syncData.orderRuns, filter, "", 0, 0);
            syncData.incTonerlevels = new TonerLevelList(null);
            storeHandler.fillIncTonerLevels(syncData.incTonerlevels, filter, "", 0, 0);
            syncData.tickets = storeHandler.getTickets(filter, "", 0, 0);
            syncData.events = storeHandler.getEvents(filter, "", 0, 0);

            // Waits for every loader. get() rethrows a loader's exception wrapped in an
            // ExecutionException, which aborts the build before the archive is written. The pool
            // is then shut down and awaited in one-minute steps until every thread has ended.
            for (Future<Boolean> f : threadList) f.get();
            threadExecutor.shutdown();
            while(!threadExecutor.awaitTermination(1, TimeUnit.MINUTES)) {}
            threadList.clear();
            threadList = null;
        }
        // When the ThinAgent service is booked, thin agent clients are added to the package. Each
        // client's location is also added when it is missing from the list, so the receiver can
        // resolve every client's locationId.
        if (agentHandler.getConfigHandler().getAgentConfig().isThinAgentServiceBooked())
        {
            // A forced build skips the incremental branch and leaves locations null, so an empty
            // list is created before the thin agent locations are added.
            if (syncData.locations == null) syncData.locations = new LocationList();

            if (agentHandler.getThinAgentClients() != null)
            {
                syncData.thinAgents = agentHandler.getThinAgentClients();
                if (syncData.thinAgents.getClients() != null)
                    for (ThinAgentClient thinCl : syncData.thinAgents.getClients())
                        if ((syncData.locations.getById(thinCl.locationId) == null) && (thinCl.location != null))
                            syncData.locations.add(thinCl.location);
            }
        }

        Date lastSync = null;
        // A null cut-off makes the copyNew calls below copy whole trees for a full build. An
        // incremental build passes lastUpSync as the cut-off.
        if (!force) lastSync = syncData.lastUpSync;

        // Directories are always accepted so the copy can descend into subfolders. Extensions are
        // compared in lower case, so "Report.XLS" is copied and "notes.txt" is not.
        FilenameFilter templatefilter = new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                boolean match = false;
                match |= new File(dir, name).isDirectory();
                match |= name.toLowerCase().endsWith(".xml");
                match |= name.toLowerCase().endsWith(".xls");
                match |= name.toLowerCase().endsWith(".html");
                return match;
            }
        };
        FilenameFilter xmlfilter = new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                boolean match = false;
                match |= new File(dir, name).isDirectory();
                match |= name.toLowerCase().endsWith(".xml");
                return match;
            }
        };
        // The same four extensions are accepted when importAgentFilesystemData copies devicedefs
        // back, so both directions handle the same definition file types.
        FilenameFilter definitionfilter = new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                boolean match = false;
                match |= new File(dir, name).isDirectory();
                match |= name.toLowerCase().endsWith(".scmf");
                match |= name.toLowerCase().endsWith(".scec");
                match |= name.toLowerCase().endsWith(".nfo");
                match |= name.toLowerCase().endsWith(".xml");
                return match;
            }
        };
        FileUtils.copyNew(agentHandler.getConfigHandler().getSystemConfig().getTemplatePath(), new String(syncData.exportPath + "/templates"), lastSync, true, templatefilter);
        FileUtils.copyNew(agentHandler.getConfigHandler().getSystemConfig().getCustomTplPath(), new String(syncData.exportPath + "/customtpls"), lastSync, true, templatefilter);
        FileUtils.copyNew(agentHandler.getConfigHandler().getSystemConfig().getAlertSetsPath(), new String(syncData.exportPath + "/alertsets"), lastSync, true, xmlfilter);
        FileUtils.copyNew(agentHandler.getConfigHandler().getSystemConfig().getAlertFilterPath(), new String(syncData.exportPath + "/alertfilters"), lastSync, true, xmlfilter);
        FileUtils.copyNew(agentHandler.getConfigHandler().getSystemConfig().getDeviceDefinitionPath(), new String(syncData.exportPath + "/devicedefs"), lastSync, true, definitionfilter);
        // The exported definitions are validated in the export copy, so problems are logged to the
        // sync log before they are packed.
        DefinitionHandler.validateDefinitionPath(new String(syncData.exportPath + "/devicedefs"), true, true, LogManager.logger.getLogSync());
        // Tickets and MIB walks are copied with no name filter, only the cut-off date.
        FileUtils.copyNew(agentHandler.getConfigHandler().getSystemConfig().getTicketPath(), new String(syncData.exportPath + "/tickets"), lastSync, true);
        FileUtils.copyNew(agentHandler.getConfigHandler().getSystemConfig().getMibWalkPath(), new String(syncData.exportPath + "/mibwalks"), lastSync, true);

        // Agent logs are packed only on request. The request flag is cleared below together with
        // the others.
        if (AgentManager.getInstance().getConfigHandler(agentId).isLogSyncRequested())
            ZipUtils.zipLogDir(syncData.exportPath + "/agentlogs.zip", agentHandler.getConfigHandler().getSystemConfig().getLogFilesPath());

        LogManager.logger.getLogSync().info(new String("Agent SyncData prepared."));

        LogManager.logger.getLogSync().info(new String("Generating Agent SyncData xml stream."));
        // Written last, after every list and file has been gathered, so the XML describes the full
        // contents of the directory that is zipped next.
        syncData.saveList(syncData.dataFile, cryptData);
        LogManager.logger.getLogSync().info(new String("Agent SyncData xml stream generated."));

        LogManager.logger.getLogSync().info(new String("Generating Agent SyncData archive."));
        // An encrypted archive is zipped with the agent's key. The downloads and receiveFromMail
        // fetch the same key through getAgentKey to open incoming archives.
        if (cryptData)
            ZipUtils.zipDir(syncData.dataArchive, syncData.exportPath, AgentManager.getInstance().getAgentKey(agentId));
        else
            ZipUtils.zipDir(syncData.dataArchive, syncData.exportPath);
        LogManager.logger.getLogSync().info(new String("Agent SyncData archive generated."));

        // The export directory is deleted once zipped. The archive stays in the temp path until
        // the upload code deletes it.
        PathUtils.delete(syncData.exportPath, true);
        // The request flags are cleared as soon as the archive exists, not after the upload, so a
        // failed upload does not bring a full-sync request back.
        AgentManager.getInstance().getConfigHandler(agentId).setFullSyncRequested(false);
        AgentManager.getInstance().getConfigHandler(agentId).setPushSyncRequested(false);
        AgentManager.getInstance().getConfigHandler(agentId).setLogSyncRequested(false);

        try
        {
            // Recording the store timestamp is best effort. Any exception is swallowed, because
            // the archive is already complete at this point.
            Timestamp dbTimestamp = storeHandler.getStore().getTimestamp();
            if (dbTimestamp != null)
            {
                agentHandler.getConfigHandler().getTasksRunned().setDbTimestamp(dbTimestamp);
                agentHandler.getConfigHandler().getTasksRunned().save(agentHandler.getConfigHandler().getSystemConfig().getConfigPath(), true, true);
            }
        }
        catch (Exception e) {}
    }
   // loads the stored data of one device and, for sync version 2 and later, writes it to its own file
   private class deviceDataLoader implements Callable<Boolean> {
      /**
       * The builder's own store handler. It is used directly only when the data store supports
       * threading, and is never closed here.
       */
      IStoreHandler parentStore = null;
      NetworkDevice device = null;
      IDeviceHandler deviceHandler = null;
      /**
       * The same timestamp filter as the build, so each device's history is limited to the same
       * window as the rest of the package.
       */
      String filter = "";
      
      public deviceDataLoader(NetworkDevice device, IStoreHandler parentStore, String filter, IDeviceHandler deviceHandler) throws Exception {
        this.parentStore = parentStore;
        this.device = device;
        this.filter = filter;
        this.deviceHandler = deviceHandler;
      }

      @Override
      public Boolean call() throws Exception {
        try {
            // The thread is named after the device, so log lines and thread dumps show which
            // device a loader is working on. Pool threads keep the name after the task ends.
            Thread.currentThread().setName(new String("Syncdata: "+device.deviceId));
            IStoreHandler storeHandler = null;
            boolean storeOpenend = false;
            // A store that supports threading is shared. Otherwise each task opens its own handler
            // with the parent's id manager and closes it once loading is done, so tasks never use
            // one connection at the same time.
            if (parentStore.getStore().getDataStore().supportsThreading) {
                storeHandler = parentStore;
            }
            else {
                storeHandler = StoreHandler.getNewInstance(agentId,parentStore.getStore().getIdManager());
                storeOpenend = true;
            }
            // Each call fills the clone's own lists, such as alerts, print counters and per-toner
            // levels, orders, changes and change requests, restricted by the same filter.
            storeHandler.fillAlerts(device, filter, "", 0, 0);
            storeHandler.fillPrintCounters(device, filter, "", 0, 0);
            for (Toner toner: device.printDevice.toners) {
                storeHandler.fillTonerLevels(device, toner, filter, "", 0, 0);
                storeHandler.fillTonerOrders(device, toner, filter, "", 0, 0);
                storeHandler.fillTonerChanges(device, toner, filter, "", 0, 0);
                storeHandler.fillTonerChangeRequests(device, toner, filter, "", 0, 0);
            }
            // Only a handler opened by this task is closed. The shared one stays open for the
            // builder and the other loaders.
            if (storeOpenend) 
               storeHandler.close();
            storeHandler = null;
            
            // syncData here is the enclosing handler's field, since this is a non-static inner
            // class. From version 2 on, the filled clone is written to deviceData/<deviceId>.xml.
            if (syncData.syncVersion >= 2) {
               deviceHandler.saveDeviceFile(device, new String(syncData.deviceDataPath+"/"+device.deviceId+".xml"));
               // Once the file is written, the clone's lists are cleared and their parent links
               // cut. Only the id stays in syncData.deviceIds, so the loaded history can be
               // reclaimed while other devices are still loading.
               device.printDevice.counters.clear();
               device.printDevice.counters.parent = null;
               device.printDevice.counters = null;
               for (DeviceAlert alert: device.printDevice.alerts) 
                  alert.parent = null;
               device.printDevice.alerts.clear();
               device.printDevice.alerts.parent = null;
               device.printDevice.alerts = null;
               device.printDevice.console = null;
               for (Toner toner: device.printDevice.toners) {
                  toner.parent = null;
                  toner.tonerLevels.parent = null;
                  toner.tonerLevels.clear();
                  toner.tonerLevels = null;
                  toner.tonerChanges.parent = null;
                  toner.tonerChanges.clear();
                  toner.tonerChanges = null;
                  toner.tonerOrders.clear();
                  toner.tonerOrders.parent = null;
                  toner.tonerOrders = null;
                  toner.tonerChangeRequests.clear();
                  toner.tonerChangeRequests.parent = null;
                  toner.tonerChangeRequests = null;
               }
               device.printDevice.toners.clear();
               device.printDevice.toners.parent = null;
               device.printDevice.toners = null;
               device.printDevice.parent = null;
               device.printDevice = null;
               device = null;               
            }
        }
        catch(Exception e) {
            // The failure is logged with the device, then rethrown, so the future's get() in the
            // builder fails and the build aborts.
            AgentErrorHandler.handleException(LogManager.logger.getLogSync(), e, device, true);
            throw e;
        }
        // References held by this task object are dropped once it has finished.
        device = null;
        filter = null;
        deviceHandler = null;
        return true;
      }
   }   
   
   /**
    * Opens the archive as a file stream and hands it to the stream variant. The finally closes the
    * stream whether parsing succeeds or fails.
    */
   public static AgentSyncData parseDataArchive(String workDir, String archivePath, Key agentKey) throws Exception {
      InputStream archiveStream = new FileInputStream(archivePath);
      AgentSyncData res;
      try {
         res = parseDataArchive(workDir, archivePath, archiveStream, agentKey);
      }
      finally {
         if (archiveStream!=null) archiveStream.close();
      }
      return res;      
   } 
   
   /**
    * Unpacks the archive into a new temp directory under workDir, decrypting with agentKey when
    * one is given, then loads the data XML. The XML name is taken from the archive name, so
    * ".../agentdata_3_X.scd" leads to "<dataPath>/agentdata_3_X.xml". The caller owns the unpacked
    * directory and must delete it with cleanUp once finished. On failure the directory is deleted
    * here and the exception is rethrown.
    */
   public static AgentSyncData parseDataArchive(String workDir, String archivePath, InputStream archiveStream, Key agentKey) throws Exception {
      
      String dataPath = new String(Files.createTempDirectory(Paths.get(workDir), "agentdata").toAbsolutePath().toString());
      try {
         long kilobytes = 0;         
         if (agentKey == null)
            kilobytes = ZipUtils.unzipArchive(archiveStream, dataPath);
         else
            kilobytes = ZipUtils.unzipArchive(archiveStream, dataPath, agentKey);
         // The unzip result is divided by 1024 for the log line only. This is integer division, so
         // 5000 gives 4.
         kilobytes = (long)Math.round(kilobytes/1024);
         
         String dataFile = dataPath+"/"+PathUtils.getFileWithoutExtension(FileUtils.getFileName(archivePath))+".xml";
         LogManager.logger.getLogSync().info(new String("Parsing ("+kilobytes+" kb) Agentdata Archive: "+dataFile));
         
         boolean crypted = false;
         // Whether the XML is encrypted is read from the file name. Names containing
         // "agentdata_2_" or "agentdata_3_" are decrypted, and any other name is read as plain
         // XML.
         if (dataFile.contains("agentdata_2_"))
            crypted = true;
         if (dataFile.contains("agentdata_3_"))
            crypted = true;         
         AgentSyncData syncData = AgentSyncData.loadList(dataFile, crypted);
         // The unpacked root is recorded, so importAgentFilesystemData can find templates,
         // devicedefs and the other trees, and cleanUp can delete the whole directory later.
         syncData.dataPath = dataPath;
         // This matches the deviceData folder the sender wrote, from which importAgentVariableData
         // reads the per-device files.
         syncData.deviceDataPath = new String(dataPath+"/deviceData");
         return syncData;
      }
      catch (Exception e) {
         // Errors while deleting are swallowed, so the original parse or unzip error is what
         // reaches the caller.
         try {PathUtils.delete(dataPath, true); } catch (Exception deleteError) {}
         throw e;
      }
      
   }    
   
   /**
    * Wraps a ticket and copies of its alert references into TicketSyncData and uploads it through
    * the configured mode. The alerts go into a new list created with a null parent. result only
    * decides whether the success line is logged, and the method returns true on every path that
    * does not throw.
    */
   public static boolean sendTicket(String agentId, Ticket ticket, DeviceAlertList alerts) throws Exception {
      TicketSyncData data = new TicketSyncData(agentId);
      data.ticket = ticket;
      data.alerts = new DeviceAlertList(null);
      for (DeviceAlert alert: alerts) 
         data.alerts.add(alert);
      
      boolean result = false;
      SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
      
      switch (SyncModes.get(syncConfig.getSyncMode())) {
      case HTTPS:
         LogManager.logger.getLogSync().info(new String("Uploading Agent Ticket to Server."));
         // A manual ticket passes 0 as the try count, while other tickets use the configured
         // number of tries.
         if (ticket.ticketType == TicketTypes.manualTicket.getValue())
            result = data.sendByHTTPS(0,syncConfig.getSyncReconnectWait());
         else 
            result = data.sendByHTTPS(syncConfig.getSyncConnectTries(),syncConfig.getSyncReconnectWait());
         if (result)
            LogManager.logger.getLogSync().info(new String("Agent Ticket successfully uploaded to server."));
         break;   
      case HTTP:
         LogManager.logger.getLogSync().info(new String("Uploading Agent Ticket to Server."));
         if (ticket.ticketType == TicketTypes.manualTicket.getValue())
            result = data.sendByHTTP(0,syncConfig.getSyncReconnectWait());
         else 
            result = data.sendByHTTP(syncConfig.getSyncConnectTries(),syncConfig.getSyncReconnectWait());
         if (result)
            LogManager.logger.getLogSync().info(new String("Agent Ticket successfully uploaded to server."));
         break;                     
      default:
         break;
      }
      return true;
   }
   
   /**Import Agent sync data
    * Returns true if successfully
    */
   public boolean handleReceivedData(AgentSyncData syncData) throws Exception {
      // Validates incoming data and then imports it in a fixed order: configs, files, a reload of
      // alert sets and definitions, then database records, and finally the remote commands. A
      // false result means the data was rejected and nothing was imported. A true result means it
      // was imported, or skipped as older than the last down-sync. Setting the field first lets
      // the import helpers read the data without a parameter.
      this.syncData = syncData;
      try {
         // check if agentId is not empty
         if (StringUtils.isNullOrEmpty(syncData.agentId)) {
            LogManager.logger.getLogSync().warning(new String("Invalid Syncdata received - missing agentId"));
            return false;
         }
         // check if correct agentId
         if (!syncData.agentId.equals(this.agentId)) { 
            LogManager.logger.getLogSync().warning(new String("Syncdata received is not for this agent: "+syncData.agentId));
            return false;
         }
         
         IAgentHandlers agentHandler = AgentManager.getInstance().getAgentHandlerHolder(syncData.agentId);
         // check syncId field
         if (!StringUtils.isNullOrEmpty(syncData.syncId)) {
            // The first syncId received is adopted as this agent's own. A different id on later
            // data means another installation is syncing under the same agentId, so the data is
            // refused with a warning.
            if (StringUtils.isNullOrEmpty(agentHandler.getSyncId()))
               agentHandler.setSyncId(syncData.syncId);
            else if (!syncData.syncId.equals(agentHandler.getSyncId())) {
               LogManager.logger.getLogSync().warning(new String("Syncdata received has different SyncId for this agent: " + syncData.agentId + " known SyncId: " + agentHandler.getSyncId()+" used SyncId: "+syncData.syncId));
               LogManager.logger.getLogSync().warning(new String("Please check if there are running multiple instances this agent: " + syncData.agentId + "!!!"));
               return false;               
            }
         }
         
            
         // Data older than the last down-sync returns true, so callers treat it as handled. For
         // mailed data this means receiveFromMail marks the mail handled and deletes it instead of
         // reading it again and again.
         if ((agentHandler.getConfigHandler().getTasksRunned().getLastDownSync() != null) && 
             (syncData.syncTimestamp.before(agentHandler.getConfigHandler().getTasksRunned().getLastDownSync()))) {
            LogManager.logger.getLogSync().warning(new String("Skipped Syncdata processing for Agent: "+agentId+". Data is older then local downsync timestamp."));
            return true;
         }
         // A package without a required version is refused. A false result leaves a mailed package
         // unmarked in the mailbox.
         if (StringUtils.isNullOrEmpty(syncData.syncRequiredVersion)) {
            LogManager.logger.getLogSync().warning(new String("Skipped Syncdata processing for Agent: "+agentId+". Newer Server Version is required."));
            return false;
         }
         
         // A positive comparison means the package needs a newer agent version than the one
         // running, so it is refused before anything is changed.
         if (StringUtils.compareVersionStrings(syncData.syncRequiredVersion,RuntimeUtils.getInstance().getPackage("agent.service").implementationVersion)>0) {
            LogManager.logger.getLogSync().warning(new String("Skipped Syncdata processing for Agent: "+agentId+". Data requires a newer Agent Version: "+syncData.syncRequiredVersion));
            return false;
         }
         
         if ((syncData.lastUpSync != null) && (syncData.lastDownSync != null)) 
            LogManager.logger.getLogSync().info(new String("Processing incoming Agent Syncdata (ST:" +syncData.syncTimestamp+"/LU:"+syncData.lastUpSync+"/LD:"+syncData.lastDownSync+")"));
         else if ((syncData.lastUpSync != null) && (syncData.lastDownSync == null)) 
            LogManager.logger.getLogSync().info(new String("Processing incoming Agent Syncdata (ST:" +syncData.syncTimestamp+"/LU:"+syncData.lastUpSync+"/LD:)"));
         else if ((syncData.lastUpSync == null) && (syncData.lastDownSync != null)) 
            LogManager.logger.getLogSync().info(new String("Processing incoming Agent Syncdata (ST:" +syncData.syncTimestamp+"/LU:/LD:"+syncData.lastDownSync+")"));
         
         // Adopts the server's record of this agent's last up-sync. If that record is null, the
         // next buildSyncData finds no baseline and sends a full package.
         agentHandler.getConfigHandler().getTasksRunned().setLastSync(syncData.lastUpSync);
         agentHandler.getConfigHandler().getTasksRunned().save(agentHandler.getConfigHandler().getConfigPath(),true,true);
         LogManager.logger.getLogSync().info(new String("Setting last UpSync Timestamp to: "+syncData.lastUpSync));
         
         // The store is opened only after all checks pass, so refused data never touches it. The
         // finally below closes it again.
         openAgentStore();
         
         localChangedItems  = new ObjectChangesList();
         if (!syncData.forced) {
            // Without a last down-sync, every recorded local change counts. Otherwise only changes
            // at or after that time are collected, and the comparison includes the boundary
            // through >=.
            if (syncData.lastDownSync == null)
               storeHandler.fillObjectChanges(localChangedItems,  "","",0,0);
            else
               storeHandler.fillObjectChanges(localChangedItems, new String(String.format("(recordTimestamp >= '%s')", new SimpleDateFormat(storeHandler.getStore().getDataStore().timestampFormat).format(syncData.lastDownSync))), "", 0, 0);
         } 
         else {
            // A forced package replaces everything. The in-memory device and contact lists and the
            // whole store are cleared, so the import rebuilds them from the incoming data alone.
            agentHandler.getDeviceHandler().getManagedDevices().clear();
            agentHandler.getDeviceHandler().getUnmanagedDevices().clear();
            agentHandler.getDeviceHandler().getDeviceGroups().clear();
            agentHandler.getDeviceHandler().getSupplyParts().clear();
            agentHandler.getContactHandler().getRecipientGroups().clear();
            agentHandler.getContactHandler().getRecipients().clear();
            agentHandler.getContactHandler().getLocations().clear();
            StoreHandler.clearStore(storeHandler.getStore(), LogManager.logger.getLogSync());
         }         
         
         // A fresh change list is attached to the store for the duration of the import and
         // detached once the database records are in.
         storeHandler.getStore().changelist = new ObjectChangesList();
         importAgentConfigData(agentHandler);
         importAgentFilesystemData(agentHandler); 
         // note: reread AlertSets if Sets where imported
         agentHandler.getAlertHandler().getAlertHandlingSets().load(agentId);
         agentHandler.getAlertHandler().getAlertFilterSets().load(agentId);
         // Alert sets, filter sets and definitions are reloaded after the files were copied and
         // before the database import, so they reflect the new files when the device data is
         // imported next.
         agentHandler.getDefinitionHandler().loadDefinitions();
         importAgentVariableData(agentHandler);
                  
         
         storeHandler.getStore().changelist = null;
         
         // The sender's timestamp becomes the new last down-sync. Later packages with an older
         // syncTimestamp are skipped by the staleness check above.
         agentHandler.getConfigHandler().getTasksRunned().setLastDownSync(syncData.syncTimestamp);
         agentHandler.getConfigHandler().getTasksRunned().save(agentHandler.getConfigHandler().getConfigPath(),true,true);
         LogManager.logger.getLogSync().info(new String("Setting last DownSync Timestamp to: "+syncData.syncTimestamp));
         // The server can ask for a full upstream sync through requestFullUpdate. The next
         // buildSyncData reads the flag, and a false value clears a pending request.
         agentHandler.getConfigHandler().setFullSyncRequested(syncData.requestFullUpdate);
         
         // History days can only grow. For example, with 90 days set locally, an incoming 180 is
         // saved, while an incoming 30 or 0 is ignored.
         if (syncData.historyDays > 0)
            if (syncData.historyDays > agentHandler.getConfigHandler().getSystemConfig().getHistoryDays()) {
               agentHandler.getConfigHandler().getSystemConfig().setHistoryDays(syncData.historyDays);
               agentHandler.getConfigHandler().getSystemConfig().save(agentHandler.getConfigHandler().getSystemConfig().getConfigPath(),true,false);
            }
         
         PlatformUtils.flushDisk();
         
         // Remote commands run last, after all imported data is in place and while the store is
         // still open.
         runAgentRemoteCommands(agentHandler);

      }
      finally {
        // Closed on every way out, including the early false returns that happen before
        // openAgentStore was called.
        closeAgentStore(); 
      } 
      
      LogManager.logger.getLogSync().info("Agent Syncdata successfully processed");
      
      return true;
   }
   
   
   /**
    * Deletes the unpacked directory of the given data. receiveFromMail uses this form because it
    * holds only the data object.
    */
   public static void cleanUp(AgentSyncData syncData) {
      PathUtils.delete(syncData.dataPath, true);
   }
   
   /**
    * Deletes the unpacked directory of the data last built or received on this instance.
    */
   public void cleanUp() {
      PathUtils.delete(syncData.dataPath, true);
   }
   
   /**
    * Appends the incoming commands to the agent's command queue and runs it. A null or empty
    * command list skips both steps.
    */
   public void runAgentRemoteCommands(IAgentHandlers agentHandler) {
      if ((syncData.remoteCommands != null) && 
          (syncData.remoteCommands.size() > 0)) {
            LogManager.logger.getLogSync().info(new String("Running Agent remote Commands."));
            agentHandler.getCommandHandler().getRemoteCommands().addAll(syncData.remoteCommands);
            agentHandler.getCommandHandler().runRemoteCommands();
      }
      
   }   
   
   /**
    * Copies each file tree present in the unpacked data over the matching local path, removes
    * alert handling and filter sets listed as deletions in changedItems, and reloads branding or
    * custom templates when those were replaced. An IOException is logged and the import goes on.
    * Other exceptions propagate to handleReceivedData.
    */
   public void importAgentFilesystemData(IAgentHandlers agentHandler) throws InterruptedException {
      LogManager.logger.getLogSync().info(new String("Importing Agent Filesystem data."));
      try {
         IConfigHandler config = agentHandler.getConfigHandler();
         boolean brandUpdated = false;
         boolean customTplsUpdated = false;
         
         // Every tree is optional in a package, so each copy is done only when its directory
         // exists in the unpacked data.
         if (new File(new String(syncData.dataPath+"/templates")).exists()) 
            FileUtils.copy(new String(syncData.dataPath+"/templates"),config.getSystemConfig().getTemplatePath(), true); 
         if (new File(new String(syncData.dataPath+"/customtpls")).exists()) {
            FileUtils.copy(new String(syncData.dataPath+"/customtpls"), config.getSystemConfig().getCustomTplPath(), true);
            customTplsUpdated = true;
         }
         if (new File(new String(syncData.dataPath+"/alertsets")).exists())
            FileUtils.copy(new String(syncData.dataPath+"/alertsets"), config.getSystemConfig().getAlertSetsPath(), true);
         
         // Deletions are applied by object id. The set's file is removed from the alert sets path
         // and the set is taken out of the in-memory list. Unknown ids are skipped.
         for (ObjectChange item: syncData.changedItems.getDeletions("AlertHandlingSet")) {
            AlertHandlingSet set = agentHandler.getAlertHandler().getAlertHandlingSets().getById(item.objectId);
            if (set != null) {
               set.delete(config.getSystemConfig().getAlertSetsPath(),null);
               agentHandler.getAlertHandler().getAlertHandlingSets().removeById(set.setId);
            }                  
         }
         
         if (new File(new String(syncData.dataPath+"/alertfilters")).exists()) 
            FileUtils.copy(new String(syncData.dataPath+"/alertfilters"),config.getSystemConfig().getAlertFilterPath(), true);
         
        for (ObjectChange item: syncData.changedItems.getDeletions("AlertFilterSet")) {
            // Filter sets are looked up by the object id but removed from the list by their
            // manufacturer.
            AlertFilterSet set = agentHandler.getAlertHandler().getAlertFilterSets().get(item.objectId);
            if (set != null) {
               set.delete(config.getSystemConfig().getAlertFilterPath(),null);
               agentHandler.getAlertHandler().getAlertFilterSets().remove(set.manufacturer);
            }                  
         }
         
         // This accepts the same extensions as the definition filter used when exporting, so only
         // definition files and folders are copied into the local definition path.
         FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                boolean match = false;
                match |= new File (dir,name).isDirectory();
                match |= name.toLowerCase().endsWith(".scmf");
                match |= name.toLowerCase().endsWith(".scec");
                match |= name.toLowerCase().endsWith(".nfo");
                match |= name.toLowerCase().endsWith(".xml");
                return match;
            }
         };   
         if (new File(new String(syncData.dataPath+"/devicedefs")).exists())
            FileUtils.copy(new String(syncData.dataPath+"/devicedefs"), config.getSystemConfig().getDeviceDefinitionPath(), true, filter);
         
         // Branding comes only from downstream data, since buildAgentSyncData exports no branding
         // tree.
         if (new File(new String(syncData.dataPath+"/branding")).exists()) {
            FileUtils.copy(new String(syncData.dataPath+"/branding"), config.getSystemConfig().getBrandingPath(), true);
            brandUpdated = true;
         }
         
         if (brandUpdated) {
            // The branding is reloaded from the copied files first. A failure of
            // restoreBrandingSet is logged and does not stop the import.
            Branding.reloadBranding();
            try {
               config.restoreBrandingSet();            
            } catch (Exception e) {
               ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
            }
           
         }
         if (customTplsUpdated)
            config.restoreCustomTpls();
         
      } catch (IOException e) {
         // An IO failure ends the file import early, but handleReceivedData still goes on with the
         // reloads and the database import.
         ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
      } 
      
      
      LogManager.logger.getLogSync().info(new String("Finished Import of Agent Filesystem data."));
      
   }
	
    /**
     * Replaces or merges each config that the package carries and saves it to the config path. A
     * forced package replaces a config outright. An incremental one merges it through
     * syncPropertyChanges with the local and incoming change lists. The configs stay null in the
     * package when unchanged. The method then applies the ThinAgent and Widget service flags,
     * where a flag booked at runtime overrides the package.
     */
    public void importAgentConfigData(IAgentHandlers agentHandler) throws Exception
    {
    	LogManager.logger.getLogSync().info("Importing Agent Config data.");
    	IConfigHandler config = agentHandler.getConfigHandler();
    	
    	if (syncData.systemConfig != null)
    	{
    		// The incoming system config keeps this agent's base data path and has its agentId
    		// cleared before it replaces the local config.
    		syncData.systemConfig.setBaseDataPath(config.getSystemConfig().getBaseDataPath());
    		syncData.systemConfig.setAgentId(null);
    		
       		config.setSystemConfig(syncData.systemConfig);
            // The record timestamp is raised to the incoming one, so the next incremental build
            // does not send this config back as a local change.
            config.getSystemConfig().updateMaxTimestamp(syncData.systemConfig.getRecordTimestamp());
            config.getSystemConfig().save(config.getSystemConfig().getConfigPath(), false, false);
    	}

    	if (syncData.agentConfig != null)
    	{
    		config.setAgentConfig(syncData.agentConfig);
    		// After a new agent config, licenses are recalculated in order: active count, reset,
    		// key check, then applied to the managed devices, which this import has not replaced
    		// yet.
    		agentHandler.getLicenseHandler().calculateActiveLicenses();
    		agentHandler.getLicenseHandler().resetLicenses();
    		agentHandler.getLicenseHandler().checkKeys();
    		agentHandler.getLicenseHandler().applyLicense(agentHandler.getDeviceHandler().getManagedDevices());
    		
            config.getAgentConfig().save(config.getSystemConfig().getConfigPath(), true, false, false);
    	}
    	if (syncData.databaseConfig != null)
    	{
    		config.setDatabaseConfig(syncData.databaseConfig);
            config.getDatabaseConfig().save(config.getSystemConfig().getConfigPath(), false, false);
    	}
    	if (syncData.mibConfig != null)
    	{
    		config.setMibConfig(syncData.mibConfig);
            config.getMibConfig().save(config.getSystemConfig().getConfigPath(), false, false);
    	}
    	if (syncData.tasksRunned != null)
    	{
    		config.setTasksRunned(syncData.tasksRunned);
            config.getTasksRunned().save(config.getSystemConfig().getConfigPath(), false, true);
    	}
        
    	// With ultra privacy, the incoming SMTP config is ignored entirely. The matching build
    	// step sends an empty SmtpConfig in its place, so the local SMTP settings are kept.
    	if (syncData.smtpConfig != null && !agentHandler.getConfigHandler().getSyncConfig().isUltraPrivacy())
    	{
    		// Forced data replaces the config. Otherwise syncPropertyChanges merges the incoming
    		// properties with the local config, using both change lists to decide which side wins
    		// for each property.
    		if (syncData.forced)
    			config.setSmtpConfig(syncData.smtpConfig, true);
    		else
    			config.setSmtpConfig(syncData.smtpConfig.syncPropertyChanges(config.getSmtpConfig(), this.localChangedItems, syncData.changedItems), false);
    		config.getSmtpConfig().updateMaxTimestamp(syncData.smtpConfig.getRecordTimestamp());
    		config.getSmtpConfig().save(config.getSystemConfig().getConfigPath(), true, false);
    	}
    	if (syncData.syncConfig != null)
    	{
    		if (agentHandler.getConfigHandler().getSyncConfig().isUltraPrivacy())
    			syncData.syncConfig.setMailStoreConfig(config.getSyncConfig().getMailStoreConfig());
    		if (syncData.forced)
    			config.setSyncConfig(syncData.syncConfig, true);
    		else
    			config.setSyncConfig(syncData.syncConfig.syncPropertyChanges(config.getSyncConfig(), this.localChangedItems, syncData.changedItems), false);
    		config.getSyncConfig().updateMaxTimestamp(syncData.syncConfig.getRecordTimestamp());
    		config.getSyncConfig().save(config.getSystemConfig().getConfigPath(), false, false);
    	}
    	if (syncData.updateConfig != null)
    	{
    		if (syncData.forced)
    			config.setUpdateConfig(syncData.updateConfig, true);
    		else
    			config.setUpdateConfig(syncData.updateConfig.syncPropertyChanges(config.getUpdateConfig(), this.localChangedItems, syncData.changedItems), false);
    		config.getUpdateConfig().updateMaxTimestamp(syncData.updateConfig.getRecordTimestamp());
    		config.getUpdateConfig().save(config.getSystemConfig().getConfigPath(), false, false);
    	}
    	if (syncData.backupConfig != null)
    	{
    		if (syncData.forced)
    			config.setBackupConfig(syncData.backupConfig, true);
    		else
    			config.setBackupConfig(syncData.backupConfig.syncPropertyChanges(config.getBackupConfig(), this.localChangedItems, syncData.changedItems), false);
    		config.getBackupConfig().updateMaxTimestamp(syncData.backupConfig.getRecordTimestamp());
    		config.getBackupConfig().save(config.getSystemConfig().getConfigPath(), false, false);
    	}
    	if (syncData.networkConfig != null)
    	{
    		if (syncData.forced)
    			config.setNetworkConfig(syncData.networkConfig, true);
    		else
    			config.setNetworkConfig(syncData.networkConfig.syncPropertyChanges(config.getNetworkConfig(), this.localChangedItems, syncData.changedItems), false);
    		config.getNetworkConfig().updateMaxTimestamp(syncData.networkConfig.getRecordTimestamp());
    		config.getNetworkConfig().save(config.getSystemConfig().getConfigPath(), false, false);
    	}
    	if (syncData.notificationConfig != null)
    	{
    		if (syncData.forced)
    			config.setNotificationConfig(syncData.notificationConfig, true);
    		else
    			config.setNotificationConfig(syncData.notificationConfig.syncPropertyChanges(config.getNotificationConfig(), this.localChangedItems, syncData.changedItems), false);
    		config.getNotificationConfig().updateMaxTimestamp(syncData.notificationConfig.getRecordTimestamp());
    		config.getNotificationConfig().save(config.getSystemConfig().getConfigPath(), false, false);
    	}
    	if (syncData.snmpConfig != null)
    	{
    		if (syncData.forced)
    			config.setSnmpConfig(syncData.snmpConfig, true);
    		else
    			config.setSnmpConfig(syncData.snmpConfig.syncPropertyChanges(config.getSnmpConfig(), this.localChangedItems, syncData.changedItems), false);
    		config.getSnmpConfig().updateMaxTimestamp(syncData.snmpConfig.getRecordTimestamp());
    		config.getSnmpConfig().save(config.getSystemConfig().getConfigPath(), false, true);
    	}
    	if (syncData.trackingConfig != null)
    	{
    		if (syncData.forced)
    			config.setTrackingConfig(syncData.trackingConfig, true);
    		else
    			config.setTrackingConfig(syncData.trackingConfig.syncPropertyChanges(config.getTrackingConfig(), this.localChangedItems, syncData.changedItems), false);
    		config.getTrackingConfig().updateMaxTimestamp(syncData.trackingConfig.getRecordTimestamp());
    		config.getTrackingConfig().save(config.getSystemConfig().getConfigPath(), false, false);
    	}
    	if (syncData.preferredBrands != null)
    	{
    		// Preferred brands are replaced only by forced data. For an incremental package, only
    		// the local object's timestamp is raised to the incoming one before it is saved.
    		if (syncData.forced)
    			config.setPreferredBrands(syncData.preferredBrands);
    		config.getPreferredBrands().updateMaxTimestamp(syncData.preferredBrands.getRecordTimestamp());
    		config.getPreferredBrands().save(config.getSystemConfig().getConfigPath(), false, false);
    	}
    	if (syncData.eventConfig != null)
    	{
    		if (syncData.forced)
    			config.setEventConfig(syncData.eventConfig, true);
    		else
    			config.setEventConfig(syncData.eventConfig.syncPropertyChanges(config.getEventConfig(), this.localChangedItems, syncData.changedItems), false);
    		config.getEventConfig().updateMaxTimestamp(syncData.eventConfig.getRecordTimestamp());
    		config.getEventConfig().save(config.getSystemConfig().getConfigPath(), false, false);
    	}
    	if (syncData.agentServiceLinks != null)
    	{
			try
			{
				// Service links are written to serviceLinks.xml in the config path. A write
				// failure is logged and the import continues.
				syncData.agentServiceLinks.saveServiceLinkList(config.getSystemConfig().getConfigPath() + "/serviceLinks.xml");
			}
			catch (Exception ex)
			{
				AgentErrorHandler.handleException(LogManager.logger.getLogSync(), ex, true);
			}
    	}
    	
    	// A ThinAgent service booked at runtime counts as booked whatever the package says, so the
    	// server cannot switch it off here.
    	if (RuntimeUtils.getInstance().thinAgentServiceBooked)
    		syncData.thinAgentServiceBooked = true;
    	// Only a change of the flag is acted on. It is saved, the dealer number is taken from the
    	// incoming client when one is present, and the ThinAgent is initialised again.
    	if (config.getAgentConfig().isThinAgentServiceBooked() != syncData.thinAgentServiceBooked)
    	{
    		if (syncData.thinAgentServiceBooked)
    			LogManager.logger.getLogSync().info("ThinAgent Service activated by server.");
    		else
    			LogManager.logger.getLogSync().info("ThinAgent Service deactivated by server.");
    		
    		config.getAgentConfig().setThinAgentServiceBooked(syncData.thinAgentServiceBooked);
    		config.getAgentConfig().save(config.getSystemConfig().getConfigPath(), true, true, false);
    		
    		if (syncData.client != null && !StringUtils.isNullOrEmpty(syncData.client.contactNo))
    			AmqManager.getInstance().setDealerNo(syncData.client.contactNo);
    		
    		// a failed ThinAgent initialisation does not abort the import
    		try
    		{
    			AmqManager.getInstance().initThinAgent();
    		}
    		catch (Exception ex) { }
    	}

    	// The Widget flag follows the same rule as the ThinAgent flag: booked at runtime overrides
    	// the package, and only a change is logged and saved.
    	if (RuntimeUtils.getInstance().widgetServiceBooked)
    		syncData.widgetServiceBooked = true;
    	if (config.getAgentConfig().isWidgetServiceBooked() != syncData.widgetServiceBooked)
    	{
    		if (syncData.widgetServiceBooked)
    			LogManager.logger.getLogSync().info("Widget Service activated by server.");
    		else
    			LogManager.logger.getLogSync().info("Widget Service deactivated by server.");
    		
    		config.getAgentConfig().setWidgetServiceBooked(syncData.widgetServiceBooked);
    		config.getAgentConfig().save(config.getSystemConfig().getConfigPath(), true, true, false);
    	}
    	
    	LogManager.logger.getLogSync().info("Finished Import of Agent Config data.");
    }
    
    /**
     * Imports the database records in dependency order: client, customer, contract, locations,
     * recipients, groups, clearings, order runs, device groups, supply parts, devices, then toner
     * levels, orders, tickets and events. forceUpdate is set on the store for the whole import and
     * reset in the finally, also on failure.
     */
    public void importAgentVariableData(IAgentHandlers agentHandler) throws Exception
    {
    	LogManager.logger.getLogSync().info("Importing Agent Database data.");

    	try
    	{
	    	IDeviceHandler devices = agentHandler.getDeviceHandler();
	    	IContactHandler contacts = agentHandler.getContactHandler();
	    	this.storeHandler.getStore().forceUpdate = true;
	    	
	    	if (syncData.client != null)
	    	{
	    		// When the merge changes the incoming client, its timestamp is raised to the local
	    		// record's, so the merged record is not judged older than the one it replaces.
	    		if (syncData.client.syncPropertyChanges(contacts.getClient(), localChangedItems, syncData.changedItems))
	    			syncData.client.updateMaxTimestamp(contacts.getClient().recordTimestamp);
        		// Logins are merged separately. The incoming list is first given the local one as
        		// its current state, then the local list is synced against it.
        		syncData.client.logins.setCurrent(contacts.getClient().logins);
        		contacts.getClient().logins.Sync(syncData.client.logins, this.localChangedItems, syncData.changedItems, agentHandler);
	    		contacts.setClient(syncData.client);
	    	}
	    	else
        		contacts.getClient().logins.Sync(null, this.localChangedItems, syncData.changedItems, agentHandler);

	    	// The client is persisted whether or not it changed.
	    	this.storeHandler.persistContact(contacts.getClient());

	    	if (syncData.customer != null)
	    	{
	    		if (syncData.customer.syncPropertyChanges(contacts.getCustomer(), localChangedItems, syncData.changedItems))
	    			syncData.customer.updateMaxTimestamp(contacts.getCustomer().recordTimestamp);
	    		contacts.getCustomer().logins.Sync(syncData.customer.logins, this.localChangedItems, syncData.changedItems, agentHandler);
	    		contacts.setCustomer(syncData.customer);
	    	}
	    	else
	    		contacts.getCustomer().logins.Sync(null, this.localChangedItems, syncData.changedItems, agentHandler);

	    	this.storeHandler.persistContact(contacts.getCustomer());

	    	if (syncData.contract != null)
	    	{
	    		// The contract's timestamp is refreshed only when the merge changed it.
	    		if (syncData.contract.syncPropertyChanges(devices.getContract(), localChangedItems, syncData.changedItems))
	    			syncData.contract.updateTimestamp();
	    		devices.setContract(syncData.contract);
	    		this.storeHandler.persistContract(devices.getContract());
	    	}
	    	
	    	// Sync returns the locations that changed, which is used next to fill in the thin
	    	// agent clients' server sync time.
	    	LocationList changedLocations =
	    	contacts.getLocations().Sync(syncData.locations, localChangedItems, syncData.changedItems, agentHandler, agentHandler.getThinAgentClients());
	    	this.storeHandler.persistContacts((ReadWriteLockList) contacts.getLocations());
	    	// A thin agent client at a changed location that has never had a server sync time gets
	    	// this package's lastDownSync. Clients that already have one are left alone.
	    	for (Location location : changedLocations)
	    	{
	    		for (ThinAgentClient client : agentHandler.getThinAgentClients().getClients())
	    		{
	    			if (client.locationId.equals(location.contactId) && client.serverSyncTime == null)
	    				client.serverSyncTime = syncData.lastDownSync;
	    		}
	    	}
    		agentHandler.getThinAgentClients().save("thinAgentClients", agentId);

    		contacts.getRecipients().Sync(syncData.recipients, this.localChangedItems, syncData.changedItems, agentHandler);
	    	this.storeHandler.persistContacts((ReadWriteLockList) contacts.getRecipients());
	    	
	    	// A failure while syncing recipient groups is swallowed, so the rest of the database
	    	// import goes ahead.
	    	try
	    	{
	    		contacts.getRecipientGroups().Sync(syncData.recipientGroups, this.localChangedItems, syncData.changedItems, agentHandler);
	    		this.storeHandler.persistRecipientGroups(contacts.getRecipientGroups());
	    	}
	    	catch (Exception ex) {};
	    	if (syncData.clearings != null)
	    		this.storeHandler.persistClearings(syncData.clearings);
	    	if (syncData.orderRuns != null)
	    		this.storeHandler.persistOrderRuns(syncData.orderRuns);

	    	devices.getDeviceGroups().Sync(syncData.deviceGroups, this.localChangedItems, syncData.changedItems, agentHandler);

	    	// When parts were deleted, the remaining parts are reassigned through reasignParts.
	    	boolean deletedParts = devices.getSupplyParts().Sync(syncData.supplyParts, this.localChangedItems, syncData.changedItems, agentHandler);
	    	if (deletedParts)
	    		devices.reasignParts();

	    	// Version 1 packages carry the device objects themselves. Later versions carry only
	    	// ids, and Sync reads each device from its file under deviceDataPath and returns the
	    	// devices it deleted.
	    	if (syncData.syncVersion == 1)
	    	{
	    		devices.getPrintDevices().Sync(syncData.managedDevices, this.localChangedItems, syncData.changedItems, agentHandler, false);
	    		devices.getPrintDevices().Sync(syncData.unmanagedDevices, this.localChangedItems, syncData.changedItems, agentHandler, false);
	    	}
	    	else
	    	{
	    		List<NetworkDevice> deleted = devices.getPrintDevices().Sync(syncData.deviceIds, this.localChangedItems, syncData.changedItems, agentHandler, false, syncData.deviceDataPath, null);
	    		for (NetworkDevice device : deleted)
	    		{
	    			// service type 5: device handled through a thin agent
	    			if (device.extServiceTypes == AgentService.service_THINAGENT)
	    			{
	    				// A deleted thin agent device that still has a known thin agent gets one
	    				// last sync, with its toner list dropped. It is then removed from the
	    				// client list, and both thin agent records are saved.
	    				if (!StringUtils.isNullOrEmpty(agentHandler.getThinAgentClients().getDeviceAgentId(device.deviceId)))
	    				{
	    					if (device.printDevice != null)
	    						device.printDevice.toners = null;
	    					ThinAgentCore.getInstance(agentId).sendSyncData(device, agentHandler.getThinAgentClients().getDeviceAgentId(device.deviceId), AgentManager.getInstance().getStoreHandler(agentId), 0, null);
    						agentHandler.getThinAgentClients().removeThinDevice(device.deviceId);
				    		agentHandler.getThinAgentClients().save("thinAgentClients", agentId);
			    			agentHandler.getThinAgentClients().getDeviceSyncTimes().save("deviceSyncTimes", agentId);
	    				}
	    			}
	    		}
	    	}
	    	
	    	// The filter map is rebuilt after the device set has changed.
	    	devices.buildFilterMap();

	    	if (syncData.incTonerlevels != null)
	    		this.storeHandler.persistTonerIncLevels(syncData.incTonerlevels);
	    	if (syncData.orders != null)
	    	{
	    		// Incoming orders are merged through a throwaway list. Each updated order is
	    		// copied onto the matching local order, found through device, then toner, then
	    		// order id. An order whose device, toner or order is missing locally is skipped.
	    		TonerOrderList dummyList = new TonerOrderList(null);
	    		TonerOrderList updated = dummyList.sync(syncData.orders, this.localChangedItems, syncData.changedItems, agentHandler, false);
	    		for (TonerOrder order : updated)
	    		{
	    			NetworkDevice device = devices.getPrintDevices().getById(order.deviceId);
	    			if (device != null)
	    			{
	    				Toner toner = device.printDevice.toners.getById(order.tonerId);
	    				if (toner != null)
	    				{
	    					TonerOrder local = toner.tonerOrders.getById(order.tonerOrderId);
	    					if (local != null)
	    					{
		    					 // The properties are copied onto the local order, and
		    					 // tonerChangedDate is set explicitly afterwards.
		    					 BeanUtils.copyObject(order, local, true);
		    					 local.tonerChangedDate = order.tonerChangedDate;
		    					 if (device.extServiceTypes == AgentService.service_THINAGENT)
		    					 {
		    						 // For a thin agent device, the newest change record of the
		    						 // order is persisted and the device's server sync time is set
		    						 // to this package's lastDownSync.
		    						 this.storeHandler.persistObjectChanges(this.storeHandler.getObjectChanges().getMaxChanges(local.tonerOrderId, "TonerOrder", true));
		    						 agentHandler.getThinAgentClients().getDeviceSyncTimes().setServerSyncTime(device.deviceId, syncData.lastDownSync);
					    			 agentHandler.getThinAgentClients().getDeviceSyncTimes().save("deviceSyncTimes", agentId);
		    					 }
	    					}
	    				}
	    			}
	    		}
	    	}
	    	if (syncData.tickets != null)
	    	{
	    		// Tickets and events are synced into throwaway lists. Sync is the only part that
	    		// matters here.
	    		TicketList dummyList = new TicketList();
	    		dummyList.sync(syncData.tickets, this.localChangedItems, syncData.changedItems, agentHandler, false);
	    	}
	    	if (syncData.events != null)
	    	{
	    		DeviceEventList dummyList = new DeviceEventList();
	    		dummyList.sync(syncData.events, this.localChangedItems, syncData.changedItems, agentHandler, false);
	    	}
    	}
    	finally
    	{
	    	// Reset in the finally, so store writes after the import run without forced updates
	    	// even when the import throws.
	    	this.storeHandler.getStore().forceUpdate = false;
	    	LogManager.logger.getLogSync().info(new String("Finished Import of Agent Database data."));
    	}
    }

	
	/**
	 * Sends the built archive by the configured mode. GUI calls get one connection try. Pull mode
	 * also receives the forced flag, which extends how long it waits for the server's result. Any
	 * other mode returns false.
	 */
	private boolean sendAgentData(boolean byGui) throws Exception
	{
		boolean result = false;

		SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(this.agentId).getSyncConfig();

		switch (SyncModes.get(syncConfig.getSyncMode()))
		{
			case HTTPS:
				LogManager.logger.getLogSync().info(new String("Uploading Agent Syncdata to Server."));
				if (syncConfig.isUsePullSync())
				{
					result = sendByHTTPSPullmode(this.syncData.dataArchive, byGui ? 1 : syncConfig.getSyncConnectTries(), syncConfig.getSyncReconnectWait(), this.syncData.forced);
				}
				else
				{
					result = sendByHTTPS(this.syncData.dataArchive, byGui ? 1 : syncConfig.getSyncConnectTries(), syncConfig.getSyncReconnectWait());
				}
				if (result)
					LogManager.logger.getLogSync().info(new String("Agent Syncdata successfully uploaded to server."));
				break;
	   		case HTTP:
				LogManager.logger.getLogSync().info(new String("Uploading Agent Syncdata to Server."));
				if (syncConfig.isUsePullSync())
				{
					result = this.sendByHTTPPullmode(this.syncData.dataArchive, byGui ? 1 : syncConfig.getSyncConnectTries(), syncConfig.getSyncReconnectWait(), this.syncData.forced);
				}
				else
				{
					result = sendByHTTP(this.syncData.dataArchive, byGui ? 1 : syncConfig.getSyncConnectTries(), syncConfig.getSyncReconnectWait());
				}
				if (result)
					LogManager.logger.getLogSync().info(new String("Agent Syncdata successfully uploaded to server."));
	   			break;
			case eMail:
				LogManager.logger.getLogSync().info(new String("Adding Agent Syncdata to mailout queue."));
				// Mail mode only queues notifications. A true result means the parts were queued,
				// not that they were delivered.
				result = sendByMail(this.syncData.dataArchive);
				if (result)
					LogManager.logger.getLogSync().info(new String("Agent Syncdata successfully added to mailout queue."));
				break;
			default:
				break;
		}
		return result;
	}
	
	/**
	 * send zipped Sync data as Notification
	 * 
	 * @param dataArchive archive to send
	 * @return false if no sync mail address is configured
	 * @throws Exception
	 */
	private boolean sendByMail(String dataArchive) throws Exception{
		// Check if we can send with mail, if mailAddress is set.
		if(StringUtils.isNullOrEmpty(AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig().getSyncMailAddress())){
			// Retrun with false if no mail is set.
			return false;
		}
		
		// If attachment Size is set to 0 send the file in one attachment.
		// If its over 0 we need to split it.
		if(AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig().getSyncMailMaxAttachementSize()>0){
			// With a size limit set, the archive may be split, and each part becomes its own
			// notification.
			List<String> parts = splitArchive(dataArchive);
			int partNo = 1;
			for(String part:parts){
				SyncData notification = new SyncData(agentId);
				notification.dataArchive = part;
				notification.agentId = agentId;
				// Every part records the total number of parts and its own 1-based number. With
				// three parts they are numbered 1, 2 and 3, each with ofPart 3.
				notification.ofPart   = parts.size();
				notification.part     = partNo;
				notification.build(null, null);
				
				// Each notification is saved before it is queued.
				QueueManager.getInstance().saveNotification( notification );
				QueueManager.getInstance().queueAdd( notification);
				
				partNo++;
			}
		} else {
			SyncData notification = new SyncData(agentId);
			notification.dataArchive = dataArchive;
			notification.agentId = agentId;
			notification.build(null, null);
			
			QueueManager.getInstance().saveNotification(notification);
			QueueManager.getInstance().queueAdd( notification );
		}
		
		// Clean up unused files, if needed don't delete zipped data.
		if(!keepSyncArchives){		
			if(FileUtils.exists(dataArchive)){
				FileUtils.delete(dataArchive);
			}			
		}
		
		return true;		
	}
		
	/**
	 * split archive file into fileparts for sending by mail
	 * 
	 * @param dataArchive archive to split
	 * @return List of fileparts
	 * @throws Exception
	 */
	private List<String> splitArchive(String dataArchive) throws Exception{
		// Splits the archive into chunks of the configured size, or returns a one-item list
		// holding the archive itself when it already fits.
		List<String> resList = null;
				
		// The limit is in megabytes and is turned into bytes. For example, 5 gives 5 × 1048576 =
		// 5242880. The product is an int, so the setting must stay at or below 2047 to give a
		// positive chunk size.
		int chunkSize =  AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig().getSyncMailMaxAttachementSize() * 1048576;
		if(FileSplitter.needsSplitting(dataArchive, chunkSize)){
			resList = FileSplitter.splitFile(dataArchive, chunkSize);			
		}else{
			resList = new ArrayList<String>();
			resList.add(dataArchive);
		}
		
		return resList;
	}
	
	/**
	 * Sending Sync archive by HTTPS push mode
	 * 
	 * @param dataArchive Archivefile to send
	 * @param connectTries How many tries before Exception is thrown
	 * @param reconnectWait Wait time between retries
	 * @return true for success
	 * @throws Exception
	 */
	private boolean sendByHTTPS(String dataArchive, int connectTries, int reconnectWait) throws Exception{
		// Pushes the archive to /sync/ and interprets the status code. A 202 answer re-posts up to
		// maxRetries times, waiting the RetryWait minutes between posts. A connection or timeout
		// error starts a new attempt up to connectTries. Any status other than 200 throws a
		// LoggedException. The finally deletes the archive unless keepSyncArchives is set.
		SyncConfig syncConfig     = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		NetworkConfig networkConfig = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();
		
		// With no server URL this returns false before the try, so the archive is not deleted.
		if(StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL())){
			return false;
		}

		int tryCount = 0;
		int result = 0;
		boolean retry = true;
		try {
			// Each pass of this loop is one connection attempt with a freshly configured
			// connection. Only a connect or socket timeout error sets retry back to true.
			while(retry ){
				//Save sync data on server and send signal to server Client
				HTTPSConnection https = new HTTPSConnection();
				// With certificate checking on, only the root CA loaded from agentCA.p12 in the
				// cert path is trusted and host checking stays on. With it off, every host is
				// accepted.
				if(syncConfig.isCheckServerCert()){
					//Load trustedm Servers Certificate
					X509Certificate[] chain = new X509Certificate[1];
					X509Certificate ca = CertLoader.loadRootCa("rootCa", "<keystore-password>".toCharArray(), ConfigManager.getCurrentConfig().getSystemConfig().getCertPath()+"/agentCA.p12");
					chain[0] = ca;
					https.setTrusted(chain);
					https.setThrustAllHosts(false);			
				} else {
					https.setTrusted(null);
					https.setThrustAllHosts(true);
				}
				https.setUseSSLTunnel(networkConfig.isProxyUseSSLTunnel());
				
				// The connect timeout and the read timeout both come from the server settings. The
				// pull variants use the pull read timeout instead.
				https.setTimeout(syncConfig.getSyncServerTimeout());
				https.setReadTimeout(syncConfig.getSyncServerReadTimeout());
				https.setProxyServer(networkConfig.getProxyServer());
				https.setProxyPort(networkConfig.getProxyPort());
				
				https.setProxyUser(networkConfig.getProxyUser());
				https.setProxyPassword(networkConfig.getProxyPassword());
				https.setProxyUseDefault(networkConfig.isProxyUseDefault());
				
				// The header tells the server whether the archive was zipped with the agent key.
				https.setHeaderField("CryptArchive", Boolean.toString(cryptData));

				// add throttled stream
				long fileSize = new File(dataArchive).length();
				// A new stream is opened for each attempt, because a posted stream has been
				// consumed. The catches below close it.
				FileInputStream stream = new FileInputStream(dataArchive);

				String url = syncConfig.getSyncServerURL();
				// The configured URL is joined with the port and a path. For example, a URL value
				// "host" with port 8443 gives "host:8443/sync/".
				url += ":"+syncConfig.getSyncServerPort();
				String urlPath = url+"/sync/";
								
				try {
					if(!StringUtils.isNullOrEmpty(networkConfig.getProxyServer())&&!networkConfig.isProxyUseDefault()){
						LogManager.logger.getLogSync().info( new String("Connecting to AgentManager @: https://" + url + " through Proxy: "+networkConfig.getProxyServer()+":"+networkConfig.getProxyPort()));
					} else {
						LogManager.logger.getLogSync().info( new String("Connecting to AgentManager @: https://" + url));
					}
					// do throttle to avoid sending to fast
					int retryCount = maxRetries;				
					https.setHeaderField("RemainingRetries", String.valueOf(retryCount));				
					// The post is throttled to the configured speed limit and sends the file size
					// along with the stream.
					https.sendPostThrottled(urlPath, stream, FileUtils.getFileName(dataArchive), agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), syncConfig.getSyncPostSpeedLimit(), fileSize);
					
					LogManager.logger.getLogSync().info(new String("Waiting for server upload response."));
					result = https.getResponse();
					
					// On 202 Accepted the upload is repeated. With maxRetries 5, up to five
					// re-posts follow the first one, and RemainingRetries is sent as 4, 3, 2, 1
					// and 0.
					while(result == HttpURLConnection.HTTP_ACCEPTED&&retryCount>0){
						int waitTime = 0;
						try{
							// RetryWait is in minutes. A missing or unparsable header leaves 0,
							// which means the upload is repeated at once.
							waitTime = Integer.parseInt(https.getHeaderField("RetryWait"));
						} catch (Exception e){
							// We dont really care if we cant parse the header;
						}
						
						if(waitTime==0){
							LogManager.logger.getLogSync().warning( new String ("Server responded with retry Upload."));
						} else {
							LogManager.logger.getLogSync().warning( new String ("Server responded with to busy. Retry upload in "+waitTime +" min."));					
							// Minutes are turned into milliseconds. For example, 3 gives 180000
							// ms.
							Thread.sleep(waitTime*60*1000);
						}
						
						retryCount--;
						// The old stream and connection are closed and a new stream is opened,
						// because the previous post read the file to its end.
						stream.close();
						https.close();
						stream = new FileInputStream(dataArchive);
						https.setHeaderField("RemainingRetries", String.valueOf(retryCount));	
						https.sendPostThrottled(urlPath, stream, FileUtils.getFileName(dataArchive), agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), syncConfig.getSyncPostSpeedLimit(), fileSize);
						
						result = https.getResponse();
					}
					// Still 202 after every re-post is turned into 408, so it ends in the timeout
					// branch of the switch below.
					if(result == HttpURLConnection.HTTP_ACCEPTED){
						// Retries are used up, treat it as a timeout.
						result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
					}
					LogManager.logger.getLogSync().info( new String ("Got resultcode: " + result + " as server upload response."));
					stream.close();
					https.close();
					// Set before the switch, so a status error thrown below is not retried. Only
					// network errors loop again.
					retry = false;
					
					// The server's ServerErrorMessage header, when present, is appended to the
					// status messages below.
					String serverError = "";
					if(!StringUtils.isNullOrEmpty(https.getHeaderField("ServerErrorMessage"))){
						serverError = " -> ServerError: "+https.getHeaderField("ServerErrorMessage");
					}
					
					switch(result){
						case HttpURLConnection.HTTP_OK:
							https = null;
							break;
						case HttpURLConnection.HTTP_MOVED_TEMP:
							// Each error is logged with the English text and thrown with the
							// thread's localised text. The thrown message is the one users see,
							// and the log stays in English.
							LogManager.logger.getLogSync().severe(new String (String.format(ThreadLocalizer.getRestLocalizer("EN").syncError302+serverError, url)));
							throw new LoggedException(new String (String.format(ThreadLocalizer.getRestLocalizer().syncError302+serverError, url)));
						case HttpURLConnection.HTTP_FORBIDDEN:
							LogManager.logger.getLogSync().severe(new String (String.format(ThreadLocalizer.getRestLocalizer("EN").syncError403+serverError, url)));
							throw new LoggedException(new String (String.format(ThreadLocalizer.getRestLocalizer().syncError403+serverError, url)));
						case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
							LogManager.logger.getLogSync().severe(new String (String.format(ThreadLocalizer.getRestLocalizer("EN").syncError406+serverError, url)));
							throw new LoggedException(new String (String.format(ThreadLocalizer.getRestLocalizer().syncError406+serverError, url)));
						case HttpURLConnection.HTTP_PROXY_AUTH:
							LogManager.logger.getLogSync().severe(new String (String.format(ThreadLocalizer.getRestLocalizer("EN").syncError407+serverError, url)));
							throw new LoggedException(new String (String.format(ThreadLocalizer.getRestLocalizer().syncError407+serverError, url)));
						case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
							LogManager.logger.getLogSync().severe(new String (String.format(ThreadLocalizer.getRestLocalizer("EN").syncError408+serverError, url)));
							throw new LoggedException(new String (String.format(ThreadLocalizer.getRestLocalizer().syncError408+serverError, url)));
						// For 500, the server's message is thrown on its own when present, and the
						// generic 500 text is used otherwise.
						case HttpURLConnection.HTTP_INTERNAL_ERROR:
							LogManager.logger.getLogSync().severe(new String (String.format(ThreadLocalizer.getRestLocalizer("EN").syncError500, url)));
							if(!StringUtils.isNullOrEmpty(https.getHeaderField("ServerErrorMessage"))){
								LogManager.logger.getLogSync().severe(new String (https.getHeaderField("ServerErrorMessage")));
								throw new LoggedException (https.getHeaderField("ServerErrorMessage"));
							}
							throw new LoggedException(new String (String.format(ThreadLocalizer.getRestLocalizer().syncError500, url)));
						default:
							LogManager.logger.getLogSync().severe(new String(String.format(new RestLocalizer_EN().syncErrorDefault, url, result)));
							throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, url,result)));
					}
				} catch ( ConnectException | SocketTimeoutException e) {
					if(stream != null){
						stream.close();
					}
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					retry = ++tryCount < connectTries;
					if(!retry){
						LogManager.logger.getLogSync().severe( new String ("Failed to send Agentdata to Server: " + url) );
						throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
					} else {
						LogManager.logger.getLogSync().info( new String ("Waiting for next connection try.") );
						Thread.sleep(  reconnectWait );
					}
				} catch ( Exception e) {
					if(stream != null){
						stream.close();
					}
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					LogManager.logger.getLogSync().severe( new String ("Failed to send Agentdata to Server: " + url) );
					throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
				}
			}
		} finally {
			// The archive is deleted even when the upload failed, so every new attempt needs a new
			// build.
			if(!keepSyncArchives){		
				// Clean up unused files, if needed don't delete zipped data.
				if(FileUtils.exists(dataArchive)){
					FileUtils.delete(dataArchive);
				}			
			}
		}
		return result == HttpURLConnection.HTTP_OK;
	}
	
	/**
	 * Send SyncData to the remote Server in pull mode and poll for the result
	 * @param dataArchive Local ZipArchive to send
	 * @param connectTries  How many tries to make till throwing error
	 * @param reconnectWait  Time between reconnect 
	 * @param forced  allows a longer wait for the server result
	 * @return  true on success
	 * @throws Exception
	 */
	private boolean sendByHTTPSPullmode(String dataArchive, int connectTries, int reconnectWait, boolean forced) throws Exception{
		// Pushes the archive to /sync/pushSync like sendByHTTPS, then polls /sync/getUpSyncResult
		// with the returned job id while the server answers 206. Polling stops after 60 minutes,
		// or 360 when forced, and that case becomes a 408 error. The status handling, retries and
		// archive deletion match the push variant.
		SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		NetworkConfig networkConfig = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();
		
		if(StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL())){
			return false;
		}
		
		int tryCount = 0;
		int result = 0;
		boolean retry = true;
		try {
			while(retry ){
				//Save sync data on server and send signal to server Client
				HTTPSConnection https = new HTTPSConnection();
				if(syncConfig.isCheckServerCert()){
					//Load trustedm Servers Certificate
					X509Certificate[] chain = new X509Certificate[1];
					X509Certificate ca = CertLoader.loadRootCa("rootCa", "<keystore-password>".toCharArray(), ConfigManager.getCurrentConfig().getSystemConfig().getCertPath()+"/agentCA.p12");
					chain[0] = ca;
					https.setTrusted(chain);
					https.setThrustAllHosts(false);			
				} else {
					https.setTrusted(null);
					https.setThrustAllHosts(true);
				}
				https.setUseSSLTunnel(networkConfig.isProxyUseSSLTunnel());
				
				https.setTimeout(syncConfig.getSyncServerTimeout());
				// The pull read timeout is used, since the upload and the result polls can be
				// answered more slowly than a plain push.
				https.setReadTimeout(syncConfig.getSyncPullReadTimeout());
				https.setProxyServer(networkConfig.getProxyServer());
				https.setProxyPort(networkConfig.getProxyPort());
				
				https.setProxyUser(networkConfig.getProxyUser());
				https.setProxyPassword(networkConfig.getProxyPassword());
				https.setProxyUseDefault(networkConfig.isProxyUseDefault());
				
				https.setHeaderField("CryptArchive", Boolean.toString(cryptData));

				// add throttled stream
				long fileSize = new File(dataArchive).length();
				FileInputStream stream = new FileInputStream(dataArchive);

				String url = syncConfig.getSyncServerURL();
				url += ":"+syncConfig.getSyncServerPort();
				String urlPath = url+"/sync/pushSync";
								
				try {
					if(!StringUtils.isNullOrEmpty(networkConfig.getProxyServer())&&!networkConfig.isProxyUseDefault()){
						LogManager.logger.getLogSync().info( new String("Connecting to AgentManager @: https://" + url + " through Proxy: "+networkConfig.getProxyServer()+":"+networkConfig.getProxyPort()));
					} else {
						LogManager.logger.getLogSync().info( new String("Connecting to AgentManager @: https://" + url));
					}
					// do throttle to avoid sending to fast
					int retryCount = maxRetries;				
					https.setHeaderField("RemainingRetries", String.valueOf(retryCount));				
					https.sendPostThrottled(urlPath, stream, FileUtils.getFileName(dataArchive), agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), syncConfig.getSyncPostSpeedLimit(), fileSize);
					
					LogManager.logger.getLogSync().info(new String("Waiting for server upload response."));
					result = https.getResponse();
					
					while(result == HttpURLConnection.HTTP_ACCEPTED&&retryCount>0){
						int waitTime = 0;
						try{
							waitTime = Integer.parseInt(https.getHeaderField("RetryWait"));
						} catch (Exception e){
							// We dont really care if we cant parse the header;
						}
						
						if(waitTime==0){
							LogManager.logger.getLogSync().warning( new String ("Server responded with retry Upload."));
						} else {
							LogManager.logger.getLogSync().warning( new String ("Server responded with to busy. Retry upload in "+waitTime +" min."));					
							Thread.sleep(waitTime*60*1000);
						}
						
						retryCount--;
						stream.close();
						https.close();
						stream = new FileInputStream(dataArchive);
						https.setHeaderField("RemainingRetries", String.valueOf(retryCount));	
						https.sendPostThrottled(urlPath, stream, FileUtils.getFileName(dataArchive), agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), syncConfig.getSyncPostSpeedLimit(), fileSize);
						
						result = https.getResponse();
					}
					if(result == HttpURLConnection.HTTP_ACCEPTED){
						// Retries are used up, treat it as a timeout.
						result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
					}
					// Job id of the upload, used to poll for the result
					String jobId = https.getHeaderField("syncJobId");
					stream.close();
					https.close();
					retry = false;
					
					// Reuses the same connection object, now pointed at the result endpoint,
					// together with the job id from the upload response.
					urlPath = url+"/sync/getUpSyncResult";
					// Map for SyncJobId
					Map<String, String> map = new HashMap<String, String>();
					map.put("syncJobId", jobId);
					long timeStart = System.currentTimeMillis();
					// Elapsed time is counted in whole minutes from just after the upload.
					long timeSpan = (System.currentTimeMillis() - timeStart)/60000;
					
					long allowedTimeSpan = 60; // Only wait for max 60 min for server to respond.
					
					if(forced){
						allowedTimeSpan = 360; // Pull requests shall wait only longer if forced.
					}					
					
					// The first result query is made only after a successful upload. Any other
					// upload status goes straight to the switch below.
					if(result == HttpURLConnection.HTTP_OK){
						https.sendGet(urlPath, agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), map);
						result = https.getResponse();
						https.close();
					}
					
					// Polls back to back while the server reports 206. The pull read timeout
					// bounds each query.
					while(result == HttpURLConnection.HTTP_PARTIAL){
						LogManager.logger.getLogSync().info(new String("Server is still processing SyncData."));
						https.sendGet(urlPath, agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), map);
						result = https.getResponse();
						https.close();
						
						// Integer division truncates. For example, 61.5 minutes counts as 61,
						// which is more than 60, so an unforced poll that gets 206 again at that
						// point becomes 408.
						timeSpan = (System.currentTimeMillis() - timeStart)/60000;
						if(result == HttpURLConnection.HTTP_PARTIAL && timeSpan > allowedTimeSpan){
							result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
						}
					}

					LogManager.logger.getLogSync().info( new String ("Got resultcode: " + result + " as server upload response."));
	
					
					String serverError = "";
					if(!StringUtils.isNullOrEmpty(https.getHeaderField("ServerErrorMessage"))){
						serverError = " -> ServerError: "+https.getHeaderField("ServerErrorMessage");
					}
					
					switch(result){
						case HttpURLConnection.HTTP_OK:
							break;
						case HttpURLConnection.HTTP_MOVED_TEMP:
							LogManager.logger.getLogSync().severe(new String (String.format(ThreadLocalizer.getRestLocalizer("EN").syncError302+serverError, url)));
							throw new LoggedException(new String (String.format(ThreadLocalizer.getRestLocalizer().syncError302+serverError, url)));
						case HttpURLConnection.HTTP_FORBIDDEN:
							LogManager.logger.getLogSync().severe(new String (String.format(ThreadLocalizer.getRestLocalizer("EN").syncError403+serverError, url)));
							throw new LoggedException(new String (String.format(ThreadLocalizer.getRestLocalizer().syncError403+serverError, url)));
						case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
							LogManager.logger.getLogSync().severe(new String (String.format(ThreadLocalizer.getRestLocalizer("EN").syncError406+serverError, url)));
							throw new LoggedException(new String (String.format(ThreadLocalizer.getRestLocalizer().syncError406+serverError, url)));
						case HttpURLConnection.HTTP_PROXY_AUTH:
							LogManager.logger.getLogSync().severe(new String (String.format(ThreadLocalizer.getRestLocalizer("EN").syncError407+serverError, url)));
							throw new LoggedException(new String (String.format(ThreadLocalizer.getRestLocalizer().syncError407+serverError, url)));
						case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
							LogManager.logger.getLogSync().severe(new String (String.format(ThreadLocalizer.getRestLocalizer("EN").syncError408+serverError, url)));
							throw new LoggedException(new String (String.format(ThreadLocalizer.getRestLocalizer().syncError408+serverError, url)));
						case HttpURLConnection.HTTP_INTERNAL_ERROR:
							LogManager.logger.getLogSync().severe(new String (String.format(ThreadLocalizer.getRestLocalizer("EN").syncError500, url)));
							if(!StringUtils.isNullOrEmpty(https.getHeaderField("ServerErrorMessage"))){
								LogManager.logger.getLogSync().severe(new String (https.getHeaderField("ServerErrorMessage")));
								throw new LoggedException (https.getHeaderField("ServerErrorMessage"));
							}
							throw new LoggedException(new String (String.format(ThreadLocalizer.getRestLocalizer().syncError500, url)));
						default:
							LogManager.logger.getLogSync().severe(new String(String.format(new RestLocalizer_EN().syncErrorDefault, url, result)));
							throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, url,result)));
					}
				} catch ( ConnectException | SocketTimeoutException e) {
					if(stream != null){
						stream.close();
					}
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					retry = ++tryCount < connectTries;
					if(!retry){
						LogManager.logger.getLogSync().severe( new String ("Failed to send Agentdata to Server: " + url) );
						throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
					} else {
						LogManager.logger.getLogSync().info( new String ("Waiting for next connection try.") );
						Thread.sleep(  reconnectWait );
					}
				} catch ( Exception e) {
					if(stream != null){
						stream.close();
					}
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					LogManager.logger.getLogSync().severe( new String ("Failed to send Agentdata to Server: " + url) );
					throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
				}
			}
		} finally {
			if(!keepSyncArchives){		
				// Clean up unused files, if needed don't delete zipped data.
				if(FileUtils.exists(dataArchive)){
					FileUtils.delete(dataArchive);
				}			
			}
		}
		return result == HttpURLConnection.HTTP_OK;
	}

	/**
	 * sync an exception to the server
	 * 
	 * @param connectTries	Number of retries
	 * @param reconnectWait	Milliseconds to sleep between retries
	 * @throws Exception
	 */
	public boolean sendErrorByHTTPS(SyncException ex, int connectTries, int reconnectWait) throws Exception {
		// Posts a SyncException as XML to /sync/syncException. Connection and timeout errors are
		// retried up to connectTries. Any other failure, including a status other than 200, is
		// logged and ends the attempts without throwing. It returns true only for a 200 answer.
		// The download methods call it with one try and no wait to report a failed download.
		String dataArchive = "";
		AgentSyncData syncData = null;
		SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		NetworkConfig networkConfig = 
				AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();

		if (StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL())) {
			return false;
		}

		int tryCount = 0;
		int result = 0;
		boolean retry = true;

		try {

			while (retry) {

				ByteArrayOutputStream nStream;

				HTTPSConnection https = new HTTPSConnection();

				if (syncConfig.isCheckServerCert()) {
					X509Certificate[] chain = new X509Certificate[1];
					X509Certificate ca = CertLoader.loadRootCa(
							"rootCa",
							"KEYSTORE_PASSWORD".toCharArray(),
							ConfigManager.getCurrentConfig().getSystemConfig().getCertPath() + "/agentCA.p12");
					chain[0] = ca;						
					https.setTrusted(chain);
					https.setThrustAllHosts(false);
				}
				else {
					https.setTrusted(null);
					https.setThrustAllHosts(true);
				}

				https.setUseSSLTunnel(networkConfig.isProxyUseSSLTunnel());

				https.setTimeout(syncConfig.getSyncServerTimeout());
				
				https.setProxyServer(networkConfig.getProxyServer());
				https.setProxyPort(networkConfig.getProxyPort());
				https.setProxyUser(networkConfig.getProxyUser());
				https.setProxyPassword(networkConfig.getProxyPassword());
				https.setProxyUseDefault(networkConfig.isProxyUseDefault());

				String url = syncConfig.getSyncServerURL();
				url = url + ":" + syncConfig.getSyncServerPort();
				String urlPath = url + "/sync/syncException";

				try {
					nStream = new ByteArrayOutputStream();
					// The exception is serialised into memory first, so its exact byte size can be
					// passed to the throttled post.
					XMLMapper.toXMLStream(ex, nStream);
					// An empty file name is sent, since the body is an in-memory XML document
					// rather than a file.
					https.sendPostThrottled(
							urlPath, 
							new ByteArrayInputStream(nStream.toByteArray()), 
							"", 
							agentId,
							syncConfig.getSyncServerLoginName(), 
							syncConfig.getSyncServerLoginPasswd(),
							syncConfig.getSyncPostSpeedLimit(),
							nStream.size());
					
					LogManager.logger.getLogSync().info(
							"Waiting for server error response.");
					result = https.getResponse();
					https.close();
					retry = false;

					switch (result) {
					case HttpURLConnection.HTTP_OK:
						break;
					case HttpURLConnection.HTTP_INTERNAL_ERROR:
						// Unexpected Server Error
						LogManager.logger.getLogSync().severe(
								String.format(ThreadLocalizer.getRestLocalizer().syncError500, url));
						if (!StringUtils.isNullOrEmpty(https.getHeaderField("ServerErrorMessage"))) {
							LogManager.logger.getLogSync().severe(https.getHeaderField("ServerErrorMessage"));
							throw new LoggedException(https.getHeaderField("ServerErrorMessage"));
						}
						else {
							throw new LoggedException(
									String.format(ThreadLocalizer.getRestLocalizer().syncError500, url));
						}
					default:
						LogManager.logger.getLogSync().severe(
								String.format(
										ThreadLocalizer.getRestLocalizer().syncErrorDefault,
										url,
										Integer.valueOf(result)));
						throw new LoggedException(
								String.format(
										ThreadLocalizer.getRestLocalizer().syncErrorDefault,
										url,
										Integer.valueOf(result)));
					}

				} catch (ConnectException | SocketTimeoutException e) {
					// A network failure on the last try is only logged. The method then returns
					// false instead of throwing.
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					retry = ++tryCount < connectTries;
					if (!retry) {
						LogManager.logger.getLogSync().severe("Failed to send Agenterror to Server: " + url);
					}
					else {
						// Wait some time for next try
						Thread.sleep(reconnectWait);
					}						
				} catch (Exception e) {
					// Not a network problem
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					// A LoggedException thrown by the status switch also ends here, so a server
					// error is logged but never reaches the caller.
					retry = false;
					LogManager.logger.getLogSync().severe("Failed to send Agenterror to Server: " + url);
				}
			}
		} finally {
			// Delete archive from temp directory and not needed sync data
			if (FileUtils.exists(dataArchive)) {
				FileUtils.delete(dataArchive);
			}
			if(syncData!=null){
				PathUtils.delete(syncData.dataPath, true);
			}
		}
		return result == HttpURLConnection.HTTP_OK;
	}
	
	/**
	 * downloads all syncdata from the server
	 * 
	 * @param connectTries	Number of retries
	 * @param reconnectWait	Milliseconds to sleep between retries
	 * @throws Exception
	 */
	public boolean getByHTTPS(int connectTries, int reconnectWait) throws Exception {
		String dataArchive = "";
		AgentSyncData syncData = null;
		SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		NetworkConfig networkConfig = 
				AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();

		if (StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL())) {
			return false;
		}

		int tryCount = 0;
		int result = 0;
		boolean retry = true;

		try {

			while (retry) {

				HTTPSConnection https = new HTTPSConnection();

				if (syncConfig.isCheckServerCert()) {
					X509Certificate[] chain = new X509Certificate[1];
					X509Certificate ca = CertLoader.loadRootCa(
							"rootCa",
							"KEYSTORE_PASSWORD".toCharArray(),
							ConfigManager.getCurrentConfig().getSystemConfig().getCertPath() + "/agentCA.p12");
					chain[0] = ca;						
					https.setTrusted(chain);
					https.setThrustAllHosts(false);
				}
				else {
					https.setTrusted(null);
					https.setThrustAllHosts(true);
				}
				
				https.setUseSSLTunnel(networkConfig.isProxyUseSSLTunnel());

				https.setTimeout(syncConfig.getSyncServerTimeout());
				https.setReadTimeout(syncConfig.getSyncServerReadTimeout());
				

				https.setProxyServer(networkConfig.getProxyServer());
				https.setProxyPort(networkConfig.getProxyPort());
				https.setProxyUser(networkConfig.getProxyUser());
				https.setProxyPassword(networkConfig.getProxyPassword());
				https.setProxyUseDefault(networkConfig.isProxyUseDefault());
				
				https.setProxyUseDefault(networkConfig.isProxyUseDefault());

				String url = syncConfig.getSyncServerURL();
				url = url + ":" + syncConfig.getSyncServerPort();
				String urlPath = url + "/sync/syncData";

				try {
					https.sendGet(
							urlPath, 
							agentId, 
							syncConfig.getSyncServerLoginName(), 
							syncConfig.getSyncServerLoginPasswd());
					LogManager.logger.getLogSync().info(new String(
							"Waiting for server download response."));
					result = https.getResponse();
					LogManager.logger.getLogSync().info(new String(
							"Got resultcode: " + result + " as server download response."));
					retry = false;

					switch (result) {
					case HttpURLConnection.HTTP_OK: {

							InputStream stream = https.getResponseStream();

							// Get archive name from Header
							String archiveName = https.getConnection().getHeaderField("ArchiveName");
							// A missing ArchiveName header raises an exception, which the generic
							// catch reports to the server.
							if(StringUtils.isNullOrEmpty(archiveName))
								throw new Exception("Unable to handle received sync data. HTTP Header ArchiveName not set.");
							// The name comes from the server, so resolveArchivePath checks that it
							// points inside the temp path before anything is written there.
							dataArchive = new String(resolveArchivePath(getSystemConfig().getTempPath(), archiveName));

							FileUtils.rewrite(stream, dataArchive);
							String crypted = https.getHeaderField("CryptArchive");
							Key agentKey = null;
							// Encryption is taken from the CryptArchive header, compared
							// case-insensitively, rather than from the local cryptData setting.
							if (!StringUtils.isNullOrEmpty(crypted) && crypted.equalsIgnoreCase("true")) {
								agentKey = AgentManager.getInstance().getAgentKey(agentId);
							}
		
							syncData = parseDataArchive(getSystemConfig().getTempPath(), dataArchive, agentKey);
							
							stream.close();
							https.close();
							
							// Called while the response stream is already closed. Import errors
							// end in the generic catch and are reported to the server like
							// download errors.
							handleReceivedData(syncData);
							
						}
						break;
					case HttpURLConnection.HTTP_FORBIDDEN:
						// CodeEx Forbidden status
						LogManager.logger.getLogSync().severe(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError403, url)));
						throw new LoggedException(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError403, url)));
					case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
						// CodeEx No acceptable status
						LogManager.logger.getLogSync().severe(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError406, url)));
						throw new LoggedException(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError406, url)));
					case HttpURLConnection.HTTP_PROXY_AUTH:
						// CodeEx Proxy authentication required
						LogManager.logger.getLogSync().severe(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError407, url)));
						throw new LoggedException(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError407, url)));
					case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
						// CodeEx Client timeout
						LogManager.logger.getLogSync().severe(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError408, url)));
						throw new LoggedException(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError408, url)));
					case HttpURLConnection.HTTP_INTERNAL_ERROR:
						// CodeEx Unexpected server error
						LogManager.logger.getLogSync().severe(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError500, url)));
						throw new LoggedException(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError500, url)));
					default:
						LogManager.logger.getLogSync().severe(new String(
								String.format(
										ThreadLocalizer.getRestLocalizer().syncErrorDefault, 
										url, 
										Integer.valueOf(result))));
						throw new LoggedException(
								new String(
										String.format(
												ThreadLocalizer.getRestLocalizer().syncErrorDefault,
												url,
												Integer.valueOf(result))));
					}

				} catch (ConnectException | SocketTimeoutException e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					
					retry = ++tryCount < connectTries;
					if (!retry) {
					LogManager.logger.getLogSync().severe(new String(
							"Failed to download Agentdata from Server: " + url));
						throw new LoggedException(
								ThreadLocalizer.getRestLocalizer().syncFailed, 
								e);
					}
					else {
						// Wait some time for next try
						Thread.sleep(reconnectWait);
					}						
				} catch (Exception e) {
					// Not a network problem
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					// Every non-network failure is also sent to the server as a SyncException with
					// message, stack trace, agent, last down-sync and error time. The report gets
					// one try and no wait, and its own failures are ignored so the original error
					// is the one thrown.
					SyncException se = new SyncException();
					se.message = e.toString() + e.getMessage();
					se.trace = ExceptionUtils.getStackTrace(e);
					se.agentId = agentId;
					se.downSyncTimestamp = AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().getLastDownSync();
					se.errorTimestamp = new Timestamp(new Date().getTime());
					try {
						sendErrorByHTTPS(se, 1, 0);
					} catch (Exception e1) {
					}
					LogManager.logger.getLogSync().severe(new String(
							"Failed to download Agentdata from Server: " + url));
					throw new LoggedException(
							ThreadLocalizer.getRestLocalizer().syncFailed, 
							e);
				}
			}
		} finally {
			// Delete archive from temp directory and not needed sync data
			if (!keepSyncArchives && FileUtils.exists(dataArchive)) {
				FileUtils.delete(dataArchive);
			}
			// The unpacked directory is removed even when the import failed, while the archive is
			// kept when keepSyncArchives is set.
			if(syncData!=null){
				PathUtils.delete(syncData.dataPath, true);
			}
		}
		return result == HttpURLConnection.HTTP_OK;
	}

	/**
	 * downloads all syncdata from the server if requested
	 * 
	 * @param connectTries	Number of retries
	 * @param reconnectWait	Milliseconds to sleep between retries
	 * @throws Exception
	 */
	public boolean getByHTTPSPullmode(int connectTries, int reconnectWait) throws Exception {
		String dataArchive = "";
		AgentSyncData syncData = null;
		SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		NetworkConfig networkConfig = 
				AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();

		if (StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL())) {
			return false;
		}

		int tryCount = 0;
		int result = 0;
		boolean retry = true;

		try {

			while (retry) {

				HTTPSConnection https = new HTTPSConnection();

				if (syncConfig.isCheckServerCert()) {
					X509Certificate[] chain = new X509Certificate[1];
					X509Certificate ca = CertLoader.loadRootCa(
							"rootCa",
							"KEYSTORE_PASSWORD".toCharArray(),
							ConfigManager.getCurrentConfig().getSystemConfig().getCertPath() + "/agentCA.p12");
					chain[0] = ca;						
					https.setTrusted(chain);
					https.setThrustAllHosts(false);
				}
				else {
					https.setTrusted(null);
					https.setThrustAllHosts(true);
				}
				
				https.setUseSSLTunnel(networkConfig.isProxyUseSSLTunnel());

				https.setTimeout(syncConfig.getSyncServerTimeout());
				https.setReadTimeout(syncConfig.getSyncPullReadTimeout());
				
				https.setProxyServer(networkConfig.getProxyServer());
				https.setProxyPort(networkConfig.getProxyPort());
				https.setProxyUser(networkConfig.getProxyUser());
				https.setProxyPassword(networkConfig.getProxyPassword());
				https.setProxyUseDefault(networkConfig.isProxyUseDefault());

				String url = syncConfig.getSyncServerURL();
				url = url + ":" + syncConfig.getSyncServerPort();
				String urlPath = url + "/sync/requestSync";

				try {
					https.sendGet(
							urlPath, 
							agentId, 
							syncConfig.getSyncServerLoginName(), 
							syncConfig.getSyncServerLoginPasswd());
					LogManager.logger.getLogSync().info(new String(
							"Waiting for server download response."));
					result = https.getResponse();
					// The job id is read before the connection is closed, and every poll below
					// sends it as a parameter.
					String jobId= https.getHeaderField("syncJobId");
					https.close();
					retry = false;
					urlPath = url + "/sync/getDownSyncResult";
					Map<String,String> map = new HashMap <String,String>();
					map.put("syncJobId", jobId);
					// Poll until the server has finished generating the sync data
					while( result == HttpURLConnection.HTTP_PARTIAL){
						LogManager.logger.getLogSync().info(new String(
								"Server is still generating SyncData."));

						https.sendGet(
								urlPath, 
								agentId, 
								syncConfig.getSyncServerLoginName(), 
								syncConfig.getSyncServerLoginPasswd(),
								map);
						result = https.getResponse();
						// The connection is closed only while the answer is still 206, so the
						// stream of a final 200 stays open to be read below.
						if(result== HttpURLConnection.HTTP_PARTIAL){
							https.close();
						}
					}
					
					LogManager.logger.getLogSync().info(new String(
							"Got resultcode: " + result + " as server download response."));

					switch (result) {
					case HttpURLConnection.HTTP_OK: {

							InputStream stream = https.getResponseStream();

							// Get archive name from Header
							String archiveName = https.getConnection().getHeaderField("ArchiveName");
							if(StringUtils.isNullOrEmpty(archiveName))
								throw new Exception("Unable to handle received sync data. HTTP Header ArchiveName not set.");
							dataArchive = new String(resolveArchivePath(getSystemConfig().getTempPath(), archiveName));

							FileUtils.rewrite(stream, dataArchive);
							String crypted = https.getHeaderField("CryptArchive");
							Key agentKey = null;
							if (!StringUtils.isNullOrEmpty(crypted) && crypted.equalsIgnoreCase("true")) {
								agentKey = AgentManager.getInstance().getAgentKey(agentId);
							}
		
							syncData = parseDataArchive(getSystemConfig().getTempPath(), dataArchive, agentKey);
							
							stream.close();
							https.close();
							
							handleReceivedData(syncData);
							
						}
						break;
					case HttpURLConnection.HTTP_FORBIDDEN:
						// CodeEx Forbidden status
						LogManager.logger.getLogSync().severe(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError403, url)));
						throw new LoggedException(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError403, url)));
					case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
						// CodeEx No acceptable status
						LogManager.logger.getLogSync().severe(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError406, url)));
						throw new LoggedException(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError406, url)));
					case HttpURLConnection.HTTP_PROXY_AUTH:
						// CodeEx Proxy authentication required
						LogManager.logger.getLogSync().severe(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError407, url)));
						throw new LoggedException(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError407, url)));
					case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
						// CodeEx Client timeout
						LogManager.logger.getLogSync().severe(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError408, url)));
						throw new LoggedException(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError408, url)));
					case HttpURLConnection.HTTP_INTERNAL_ERROR:
						// CodeEx Unexpected server error
						LogManager.logger.getLogSync().severe(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError500, url)));
						throw new LoggedException(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError500, url)));
					default:
						LogManager.logger.getLogSync().severe(new String(
								String.format(
										ThreadLocalizer.getRestLocalizer().syncErrorDefault, 
										url, 
										Integer.valueOf(result))));
						throw new LoggedException(
								new String(
										String.format(
												ThreadLocalizer.getRestLocalizer().syncErrorDefault,
												url,
												Integer.valueOf(result))));
					}

				} catch (ConnectException | SocketTimeoutException e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					
					retry = ++tryCount < connectTries;
					if (!retry) {
					LogManager.logger.getLogSync().severe(new String(
							"Failed to download Agentdata from Server: " + url));
						throw new LoggedException(
								ThreadLocalizer.getRestLocalizer().syncFailed, 
								e);
					}
					else {
						// Wait some time for next try
						Thread.sleep(reconnectWait);
					}						
				} catch (Exception e) {
					// Not a network problem
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					SyncException se = new SyncException();
					se.message = new String(e.toString() + e.getMessage());
					se.trace = ExceptionUtils.getStackTrace(e);
					se.agentId = agentId;
					se.downSyncTimestamp = AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().getLastDownSync();
					se.errorTimestamp = new Timestamp(new Date().getTime());
					try {
						sendErrorByHTTPS(se, 1, 0);
					} catch (Exception e1) {
					}
					LogManager.logger.getLogSync().severe(new String(
							"Failed to download Agentdata from Server: " + url));
					throw new LoggedException(
							ThreadLocalizer.getRestLocalizer().syncFailed, 
							e);
				}
			}
		} finally {
			// Delete archive from temp directory and not needed sync data
			if (!keepSyncArchives && FileUtils.exists(dataArchive)) {
				FileUtils.delete(dataArchive);
			}
			if(syncData!=null){
				PathUtils.delete(syncData.dataPath, true);
			}
		}
		return result == HttpURLConnection.HTTP_OK;
	}

    /**
     * Resolves the server-supplied archive name inside the temp path and refuses names that leave
     * it or resolve to the path itself. For example, "data.scd" is accepted, while "../data.scd",
     * an absolute path outside the temp path, and "." are rejected. The returned string is
     * basePath, a slash, and the name as given.
     */
    private static String resolveArchivePath(String basePath, String archiveName) throws Exception
    {
        Path base = Paths.get(basePath).toAbsolutePath().normalize();
        Path target = base.resolve(archiveName).normalize();
        if(!target.startsWith(base) || target.equals(base))
            throw new Exception("Unable to handle received sync data. HTTP Header ArchiveName is not a file name inside the temp path: " + archiveName);
        return basePath + "/" + archiveName;
    }

    /**
     * The plain HTTP form of sendErrorByHTTPS. It uses the same endpoint and retry rules, with no
     * certificate handling and no read timeout.
     */
    public boolean sendErrorByHTTP(SyncException ex, int connectTries, int reconnectWait) throws Exception
    {
        String          dataArchive = "";
        AgentSyncData   syncData = null;
        SyncConfig      syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
        NetworkConfig   networkConfig = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();

        if(StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL()))
            return false;

        int tryCount = 0;
        int result = 0;
        boolean retry = true;

        try
        {
            while(retry)
            {
                HTTPConnection  http = new HTTPConnection();

                http.setTimeout(syncConfig.getSyncServerTimeout());
                http.setProxyServer(networkConfig.getProxyServer());
                http.setProxyPort(networkConfig.getProxyPort());
                http.setProxyUser(networkConfig.getProxyUser());
                http.setProxyPassword(networkConfig.getProxyPassword());
                http.setProxyUseDefault(networkConfig.isProxyUseDefault());

                String url = syncConfig.getSyncServerURL();

                // Now add port and path to URL
                url = url + ":" + syncConfig.getSyncServerPort();
                String urlPath = url + "/sync/syncException";

                try
                {
                    ByteArrayOutputStream nStream = new ByteArrayOutputStream();

                    XMLMapper.toXMLStream(ex, nStream);

                    // The throttled post takes the byte size of the in-memory XML, as in the HTTPS
                    // form.
                    http.sendPostThrottled(urlPath, new ByteArrayInputStream(nStream.toByteArray()), "", agentId, syncConfig.getSyncServerLoginName(),
                            syncConfig.getSyncServerLoginPasswd(), syncConfig.getSyncPostSpeedLimit(), nStream.size());

                    LogManager.logger.getLogSync().info("Waiting for server error response.");

                    result = http.getResponse();
                    http.close();
                    retry = false;
                    switch(result)
                    {
                        case HttpURLConnection.HTTP_OK:
                            // Sync Erfolgreich
                            break;
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError500, url));
                            if(!StringUtils.isNullOrEmpty(http.getHeaderField("ServerErrorMessage")))
                            {
                                LogManager.logger.getLogSync().severe(http.getHeaderField("ServerErrorMessage"));
                                throw new LoggedException(http.getHeaderField("ServerErrorMessage"));
                            }
                            else
                            {
                                throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError500, url));
                            }
                        default:
                            LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, url, result));
                            throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, url, result));
                    }

                }
                catch(ConnectException|SocketTimeoutException e)
                {
                    ErrorHandler.handleException(LogManager.logger.getLogSync(), e);

                    retry = (++tryCount < connectTries);
                    if(!retry)
                    {
                        LogManager.logger.getLogSync().severe("Failed to send Agenterror to Server: " + url);
                    }
                    else
                    {
                        Thread.sleep(reconnectWait);
                    }
                }
                catch(Exception e)
                {
                    ErrorHandler.handleException(LogManager.logger.getLogSync(), e);

                    retry = false;
                    // Any non-network error, including the LoggedException from the status switch,
                    // is only logged. The method then returns false.
                    LogManager.logger.getLogSync().severe("Failed to send Agenterror to Server: " + url);
                }
            }
        }
        finally
        {
            if (FileUtils.exists(dataArchive))
            {
                FileUtils.delete(dataArchive);
            }
            if (syncData != null)
            {
                PathUtils.delete(syncData.dataPath, true);
            }
        }

        return (result == HttpURLConnection.HTTP_OK);
    }

    //normal HTTP-Mode for synchronisation.
    public boolean getByHTTP(int connectTries, int reconnectWait) throws Exception
    {
        // Plain HTTP push download. It uses the same flow as getByHTTPS: GET /sync/syncData, write
        // the archive named by the server, unpack, import, and report failures to the server.
        String          dataArchive = "";
        AgentSyncData   syncData = null;
        SyncConfig      syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
        NetworkConfig   networkConfig = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();

        if(StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL()))
            return false;

        int tryCount = 0;
        int result = 0;
        boolean retry = true;

        try
        {
            while(retry)
            {
                HTTPConnection  http = new HTTPConnection();

                http.setTimeout(syncConfig.getSyncServerTimeout());
                http.setReadTimeout(syncConfig.getSyncServerReadTimeout());
                http.setProxyServer(networkConfig.getProxyServer());
                http.setProxyPort(networkConfig.getProxyPort());
                http.setProxyUser(networkConfig.getProxyUser());
                http.setProxyPassword(networkConfig.getProxyPassword());
                http.setProxyUseDefault(networkConfig.isProxyUseDefault());

                String url = syncConfig.getSyncServerURL();

                // Now add port and path to URL
                url = url + ":" + syncConfig.getSyncServerPort();
                String urlPath = url + "/sync/syncData";

                try
                {
                    http.sendGet(urlPath, agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd());

                    LogManager.logger.getLogSync().info(new String("Waiting for server download response."));

                    result = http.getResponse();
                    LogManager.logger.getLogSync().info(new String("Got resultcode: " + result + " as server download response."));

                    retry = false;
                    // The encryption header is read before the status is checked, so it is ready
                    // for the 200 case below.
                    String crypted = http.getHeaderField("CryptArchive");
                    Key agentKey = null;

                    if (!StringUtils.isNullOrEmpty(crypted) && crypted.equalsIgnoreCase("true"))
                    {
                        agentKey = AgentManager.getInstance().getAgentKey(agentId);
                    }

                    switch(result)
                    {
                        case HttpURLConnection.HTTP_MOVED_TEMP:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError302, url)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError302, url)));
                        case HttpURLConnection.HTTP_FORBIDDEN:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError403, url)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError403, url)));
                        case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError406, url)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError406, url)));
                        case HttpURLConnection.HTTP_PROXY_AUTH:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError407, url)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError407, url)));
                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError408, url)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError408, url)));
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError500, url)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError500, url)));
                        case HttpURLConnection.HTTP_OK:
                        {
                            InputStream stream = http.getResponseStream();
                            String archiveName = http.getConnection().getHeaderField("ArchiveName");
                            if(StringUtils.isNullOrEmpty(archiveName))
                                throw new Exception("Unable to handle received sync data. HTTP Header ArchiveName not set.");
                            // The archive name from the server is confined to the temp path before
                            // the file is written.
                            dataArchive = new String(resolveArchivePath(getSystemConfig().getTempPath(), archiveName));
                            FileUtils.rewrite(stream, dataArchive);

                            syncData = parseDataArchive(getSystemConfig().getTempPath(), dataArchive, agentKey);
                            stream.close();
                            http.close();

                            // Import errors thrown here end in the generic catch, so they are also
                            // reported to the server.
                            this.handleReceivedData(syncData);
                            break;
                        }
                        default:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, url, result)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, url, result)));
                    }

                }
                catch(ConnectException|SocketTimeoutException e)
                {
                    ErrorHandler.handleException(LogManager.logger.getLogSync(), e);

                    retry = (++tryCount < connectTries);
                    if(!retry)
                    {
                        LogManager.logger.getLogSync().severe(new String("Failed to download Agentdata from Server: " + url));
                        throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
                    }
                    else
                    {
                        Thread.sleep(reconnectWait);
                    }
                }
                catch(Exception e)
                {
                    ErrorHandler.handleException(LogManager.logger.getLogSync(), e);

                    SyncException se = new SyncException();
                    // Here only getMessage() is reported, while the HTTPS variants send toString()
                    // followed by the message.
                    se.message = new String(e.getMessage());
                    se.trace = ExceptionUtils.getStackTrace(e);
                    se.agentId = agentId;
                    se.downSyncTimestamp = AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().getLastDownSync();
                    se.errorTimestamp = new Timestamp(new Date().getTime());

                    try
                    {
                        sendErrorByHTTP(se,1,0);
                    }
                    catch(Exception ex){}

                    LogManager.logger.getLogSync().severe(new String("Failed to download Agentdata from Server: " + url));
                    throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
                }
            }
        }
        finally
        {
            if (!keepSyncArchives && FileUtils.exists(dataArchive))
            {
                FileUtils.delete(dataArchive);
            }
            if (syncData != null)
            {
                PathUtils.delete(syncData.dataPath, true);
            }
        }

        return (result == HttpURLConnection.HTTP_OK);
    }

    /*
     * In this synctype the Agent asks the Server for data. The Server exports the Data to be delivered,
     * and gives the Agent a job id with which the Agent asks the server repeatedly for the status.
     * When the server is done generating the data, the status changes to code 200 and the data is delivered.
     */
    public boolean getByHTTPPullmode(int connectTries, int reconnectWait) throws Exception
    {
        String          dataArchive = "";
        AgentSyncData   syncData = null;
        SyncConfig      syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
        NetworkConfig   networkConfig = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();

        if(StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL()))
            return false;

        int tryCount = 0;
        int result = 0;
        boolean retry = true;
        // Created once for all attempts. Each attempt puts its new job id under the same key,
        // replacing the old one.
        Map<String, String> map = new HashMap<>();

        try
        {
            while(retry)
            {
                HTTPConnection  http = new HTTPConnection();

                http.setTimeout(syncConfig.getSyncServerTimeout());
                http.setReadTimeout(syncConfig.getSyncPullReadTimeout());
                http.setProxyServer(networkConfig.getProxyServer());
                http.setProxyPort(networkConfig.getProxyPort());
                http.setProxyUser(networkConfig.getProxyUser());
                http.setProxyPassword(networkConfig.getProxyPassword());
                http.setProxyUseDefault(networkConfig.isProxyUseDefault());

                String url = syncConfig.getSyncServerURL();

                // Now add port and path to URL
                url = url + ":" + syncConfig.getSyncServerPort();
                String urlPath = url + "/sync/requestSync";

                try
                {
                    http.sendGet(urlPath, agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd());

                    LogManager.logger.getLogSync().info(new String("Waiting for server download response."));

                    result = http.getResponse();

                    // The job id is taken from the request response and is needed for every poll
                    // below.
                    String jobId = http.getHeaderField("syncJobId");

                    http.close();

                    retry = false;

                    urlPath = url + "/sync/getDownSyncResult";

                    map.put("syncJobId", jobId);

                    // 206: the server is still generating the sync data
                    while(result == HttpURLConnection.HTTP_PARTIAL)
                    {
                        LogManager.logger.getLogSync().info(new String("Server is still generating SyncData."));

                        http.sendGet(urlPath, agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), map);
                        result = http.getResponse();
                        // The connection is closed only while the answer is still 206, so a final
                        // 200 leaves the response stream readable.
                        if(result == HttpURLConnection.HTTP_PARTIAL)
                            http.close();
                    }

                    LogManager.logger.getLogSync().info(new String("Got resultcode: " + result + " as server download response."));

                    switch(result)
                    {
                        case HttpURLConnection.HTTP_MOVED_TEMP:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError302, url)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError302, url)));
                        case HttpURLConnection.HTTP_FORBIDDEN:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError403, url)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError403, url)));
                        case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError406, url)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError406, url)));
                        case HttpURLConnection.HTTP_PROXY_AUTH:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError407, url)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError407, url)));
                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError408, url)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError408, url)));
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError500, url)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError500, url)));
                        case HttpURLConnection.HTTP_OK:
                        {
                            InputStream stream = http.getResponseStream();
                            String archiveName = http.getConnection().getHeaderField("ArchiveName");
                            if(StringUtils.isNullOrEmpty(archiveName))
                                throw new Exception("Unable to handle received sync data. HTTP Header ArchiveName not set.");
                            // The archive name is confined to the temp path before the file is
                            // written.
                            dataArchive = new String(resolveArchivePath(getSystemConfig().getTempPath(), archiveName));
                            FileUtils.rewrite(stream, dataArchive);
                            String crypted = http.getHeaderField("CryptArchive");
                            Key agentKey = null;

                            if (!StringUtils.isNullOrEmpty(crypted) && crypted.equalsIgnoreCase("true"))
                            {
                                agentKey = AgentManager.getInstance().getAgentKey(agentId);
                            }

                            syncData = parseDataArchive(getSystemConfig().getTempPath(), dataArchive, agentKey);
                            stream.close();
                            http.close();

                            this.handleReceivedData(syncData);
                            break;
                        }
                        default:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, url, result)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, url, result)));
                    }

                }
                catch(ConnectException|SocketTimeoutException e)
                {
                    ErrorHandler.handleException(LogManager.logger.getLogSync(), e);

                    retry = (++tryCount < connectTries);
                    if(!retry)
                    {
                        LogManager.logger.getLogSync().severe(new String("Failed to download Agentdata from Server: " + url));
                        throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
                    }
                    else
                    {
                        Thread.sleep(reconnectWait);
                    }
                }
                catch(Exception e)
                {
                    ErrorHandler.handleException(LogManager.logger.getLogSync(), e);

                    SyncException se = new SyncException();
                    se.message = new String(e.getMessage());
                    se.trace = ExceptionUtils.getStackTrace(e);
                    se.agentId = agentId;
                    se.downSyncTimestamp = AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().getLastDownSync();
                    se.errorTimestamp = new Timestamp(new Date().getTime());

                    try
                    {
                        sendErrorByHTTP(se,1,0);
                    }
                    catch(Exception ex){}

                    LogManager.logger.getLogSync().severe(new String("Failed to download Agentdata from Server: " + url));
                    throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
                }
            }
        }
        finally
        {
            if (!keepSyncArchives && FileUtils.exists(dataArchive))
            {
                FileUtils.delete(dataArchive);
            }
            if (syncData != null)
            {
                PathUtils.delete(syncData.dataPath, true);
            }
        }

        return (result == HttpURLConnection.HTTP_OK);
    }

	/**
	 * Plain HTTP push upload with the same rules as sendByHTTPS. A 202 answer re-posts up to
	 * maxRetries times with RetryWait minutes between posts. A connection error starts a new
	 * attempt up to connectTries. Any other status throws, and the archive is deleted in the
	 * finally unless keepSyncArchives is set.
	 */
	private boolean sendByHTTP(String dataArchive, int connectTries, int reconnectWait) throws Exception {
		SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(this.agentId).getSyncConfig();
		NetworkConfig networkConfig = AgentManager.getInstance().getConfigHandler(this.agentId).getNetworkConfig();

		if (StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL())) {
			return false;
		}

		int tryCount = 0;
		int result = 0;
		boolean retry = true;

		try {
			while (retry) {
				HTTPConnection http = new HTTPConnection();
				http.setTimeout(syncConfig.getSyncServerTimeout());
				http.setReadTimeout(syncConfig.getSyncServerReadTimeout());
				http.setProxyServer(networkConfig.getProxyServer());
				http.setProxyPort(networkConfig.getProxyPort());
				http.setProxyUser(networkConfig.getProxyUser());
				http.setProxyPassword(networkConfig.getProxyPassword());
				http.setProxyUseDefault(networkConfig.isProxyUseDefault());
				// The header tells the server whether the archive was zipped with the agent key.
				http.setHeaderField("CryptArchive", Boolean.toString(this.cryptData));

				long fileSize = (new File(dataArchive)).length();
				// A new stream is opened for each attempt, and the catches below close it on
				// failure.
				FileInputStream stream = new FileInputStream(dataArchive);
				String url = syncConfig.getSyncServerURL();

				url += (":" + syncConfig.getSyncServerPort());
				String urlPath = url + "/sync/";

				try {
					if (!StringUtils.isNullOrEmpty(networkConfig.getProxyServer()) && !networkConfig.isProxyUseDefault()) {
						LogManager.logger.getLogSync().info("Connecting to AgentManager @: http://" + url + " through Proxy: " + networkConfig.getProxyServer() + ":" + networkConfig.getProxyPort());
					} else {
						LogManager.logger.getLogSync().info("Connecting to AgentManager @: http://" + url);
					}

					int retryCount = maxRetries; // Uploads might be retried 5 times
					http.setHeaderField("RemainingRetries", String.valueOf(retryCount));
					http.sendPostThrottled(urlPath, stream, FileUtils.getFileName(dataArchive), this.agentId,
							syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), syncConfig.getSyncPostSpeedLimit(), fileSize);
					LogManager.logger.getLogSync().info("Waiting for server upload response.");
					result = http.getResponse();

					while (result == HttpURLConnection.HTTP_ACCEPTED && retryCount > 0) {
						int waitTime = 0;

						try {
							waitTime = Integer.parseInt(http.getHeaderField("RetryWait"));
						} catch (Exception e) {
							// Ignore missing or empty "RetryWait" Header and retry immediately
						}

						if (waitTime == 0) {
							// Server asked to retry upload
							LogManager.logger.getLogSync().warning("Server responded with retry Upload.");
						} else {
							// waitTime was provided by a busy server
							LogManager.logger.getLogSync().warning("Server responded with to busy. Retry upload in " + waitTime + " min.");
							// Minutes are turned into milliseconds. For example, 2 gives 120000
							// ms.
							Thread.sleep(waitTime * 60000);
						}

						retryCount--;
						stream.close();
						http.close();

						// The file is opened again, because the previous post read the stream to
						// its end.
						stream = new FileInputStream(dataArchive);
						http.setHeaderField("RemainingRetries", String.valueOf(retryCount));
						http.sendPostThrottled(urlPath, stream, FileUtils.getFileName(dataArchive), this.agentId,
								syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), syncConfig.getSyncPostSpeedLimit(), fileSize);
						result = http.getResponse();
					}

					// If we get a 202 after all retries, we set it to a request timeout
					if (result == HttpURLConnection.HTTP_ACCEPTED) {
						result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
					}

					LogManager.logger.getLogSync().info("Got resultcode: " + result + " as server upload response.");
					stream.close();
					http.close();
					// Set before the switch, so status errors are thrown rather than retried.
					retry = false;

					String serverError = "";

					if (!StringUtils.isNullOrEmpty(http.getHeaderField("ServerErrorMessage"))) {
						serverError = " -> ServerError: " + http.getHeaderField("ServerErrorMessage");
					}

					switch (result) {
						case HttpURLConnection.HTTP_OK:
							break;
						case HttpURLConnection.HTTP_MOVED_TEMP:
							LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError302 + serverError, url));
							throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError302 + serverError, url));
						case HttpURLConnection.HTTP_FORBIDDEN:
							LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError403 + serverError, url));
							throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError403 + serverError, url));
						case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
							LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError406 + serverError, url));
							throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError406 + serverError, url));
						case HttpURLConnection.HTTP_PROXY_AUTH:
							LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError407 + serverError, url));
							throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError407 + serverError, url));
						case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
							LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError408 + serverError, url));
							throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError408 + serverError, url));
						case HttpURLConnection.HTTP_INTERNAL_ERROR:
							LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError500, url));

							if (!StringUtils.isNullOrEmpty(http.getHeaderField("ServerErrorMessage"))) {
								LogManager.logger.getLogSync().severe(http.getHeaderField("ServerErrorMessage"));
								throw new LoggedException(http.getHeaderField("ServerErrorMessage"));
							} else {
								throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError500, url));
							}
						default:
							LogManager.logger.getLogSync().severe(String.format((new RestLocalizer_EN()).syncErrorDefault, url, result));
							throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, url, result));
					}
				} catch (ConnectException | SocketTimeoutException e) {
					if (stream != null) {
						stream.close();
					}

					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);

					// For example, with connectTries 3 the third consecutive connection failure
					// throws, and the earlier ones wait reconnectWait ms first.
					tryCount++;
					retry = tryCount < connectTries;

					if (!retry) {
						LogManager.logger.getLogSync().severe("Failed to send Agentdata to Server: " + url);
						throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
					}

					LogManager.logger.getLogSync().info("Waiting for next connection try.");
					Thread.sleep(reconnectWait);
				} catch (Exception e) { // NOSONAR
					if (stream != null) {
						stream.close();
					}

					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					LogManager.logger.getLogSync().severe("Failed to send Agentdata to Server: " + url);
					throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
				}
			}
		} finally {
			if (!this.keepSyncArchives && FileUtils.exists(dataArchive)) {
				FileUtils.delete(dataArchive);
			}
		}

		return (result == HttpURLConnection.HTTP_OK);
	}
	
	/**
	 * Uploads the data archive to the sync server and then polls the server for
	 * the result of processing it, while the server answers that it is still
	 * processing (206).
	 * 
	 * @param dataArchive the archive file to upload
	 * @param forced allows a longer wait for the processing result
	 * @return true if the server reported success
	 * @throws Exception
	 */
	
	private boolean sendByHTTPPullmode(String dataArchive, int connectTries, int reconnectWait, boolean forced) throws Exception {
		// Plain HTTP form of sendByHTTPSPullmode. It uploads to /sync/pushSync, then polls
		// /sync/getUpSyncResult with the job id for up to 60 minutes, or 360 when forced, after
		// which a 206 becomes 408.
		SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(this.agentId).getSyncConfig();
		NetworkConfig networkConfig = AgentManager.getInstance().getConfigHandler(this.agentId).getNetworkConfig();

		if (StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL())) {
			return false;
		}

		int tryCount = 0;
		int result = 0;
		boolean retry = true;

		try {
			while (retry) {
				HTTPConnection http = new HTTPConnection();
				http.setTimeout(syncConfig.getSyncServerTimeout());
				http.setReadTimeout(syncConfig.getSyncPullReadTimeout());
				http.setProxyServer(networkConfig.getProxyServer());
				http.setProxyPort(networkConfig.getProxyPort());
				http.setProxyUser(networkConfig.getProxyUser());
				http.setProxyPassword(networkConfig.getProxyPassword());
				http.setProxyUseDefault(networkConfig.isProxyUseDefault());
				http.setHeaderField("CryptArchive", Boolean.toString(this.cryptData));

				long fileSize = (new File(dataArchive)).length();
				FileInputStream stream = new FileInputStream(dataArchive);
				String url = syncConfig.getSyncServerURL();

				url += (":" + syncConfig.getSyncServerPort());
				String urlPath = url + "/sync/pushSync";

				try {
					if (!StringUtils.isNullOrEmpty(networkConfig.getProxyServer()) && !networkConfig.isProxyUseDefault()) {
						LogManager.logger.getLogSync().info("Connecting to AgentManager @: http://" + url + " through Proxy: " + networkConfig.getProxyServer() + ":" + networkConfig.getProxyPort());
					} else {
						LogManager.logger.getLogSync().info("Connecting to AgentManager @: http://" + url);
					}

					int retryCount = maxRetries;
					http.setHeaderField("RemainingRetries", String.valueOf(retryCount));
					http.sendPostThrottled(urlPath, stream, FileUtils.getFileName(dataArchive), this.agentId,
							syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), syncConfig.getSyncPostSpeedLimit(), fileSize);
					LogManager.logger.getLogSync().info("Waiting for server upload response.");
					result = http.getResponse();

					while (result == HttpURLConnection.HTTP_ACCEPTED && retryCount >= 0) {
						int waitTime = 0;

						try {
							waitTime = Integer.parseInt(http.getHeaderField("RetryWait"));
						} catch (Exception e) {
							// Ignore missing or empty "RetryWait" Header and retry immediately
						}

						if (waitTime == 0) {
							// Server asked to retry upload
							LogManager.logger.getLogSync().warning("Server responded with retry Upload.");
						} else {
							// waitTime was provided by a busy server
							LogManager.logger.getLogSync().warning("Server responded with to busy. Retry upload in " + waitTime + " min.");
							Thread.sleep(waitTime * 60000);
						}

						retryCount--;
						stream.close();
						http.close();

						stream = new FileInputStream(dataArchive);
						http.setHeaderField("RemainingRetries", String.valueOf(retryCount));
						http.sendPostThrottled(urlPath, stream, FileUtils.getFileName(dataArchive), this.agentId,
								syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), syncConfig.getSyncPostSpeedLimit(), fileSize);
						result = http.getResponse();
					}

					// If we get a 202 after all retries, we set it to a request timeout
					if (result == HttpURLConnection.HTTP_ACCEPTED) {
						result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
					}

					// The job id is read from the last upload response before the connection is
					// closed, and the polls below send it.
					String jobId = http.getHeaderField("syncJobId");
					
					stream.close();
					http.close();
					retry = false;

					// Ask the server for the processing result of the uploaded sync job
					urlPath = url + "/sync/getUpSyncResult";

					Map<String, String> map = new HashMap<String, String>();
					map.put("syncJobId", jobId);
					// Elapsed minutes are measured from here, after the upload, so a slow upload
					// does not use up the polling time.
					long timeStart = System.currentTimeMillis();
					long timeSpan = (System.currentTimeMillis() - timeStart) / 60000;
					long allowedTimeSpan = 60;

					if (forced) {
						allowedTimeSpan = 360;
					}

					// Poll while the server is still processing (206), until the allowed time span in minutes is exceeded
					if (result == HttpURLConnection.HTTP_OK) {
						http.sendGet(urlPath, this.agentId, syncConfig.getSyncServerLoginName(),
								syncConfig.getSyncServerLoginPasswd(), map);
						result = http.getResponse();
						http.close();
					}

					while (result == HttpURLConnection.HTTP_PARTIAL) {
						LogManager.logger.getLogSync().info("Server is still processing SyncData.");

						http.sendGet(urlPath, this.agentId, syncConfig.getSyncServerLoginName(),
								syncConfig.getSyncServerLoginPasswd(), map);
						http.close();

						result = http.getResponse();
						// Elapsed minutes are integer-truncated. For example, 360.9 minutes counts
						// as 360, which is not over the forced limit yet.
						timeSpan = (System.currentTimeMillis() - timeStart) / 60000;
						
						if (result == HttpURLConnection.HTTP_PARTIAL && timeSpan > allowedTimeSpan) {
							result = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
						}
					}

					LogManager.logger.getLogSync().info("Got resultcode: " + result + " as server upload response.");

					String serverError = "";

					if (!StringUtils.isNullOrEmpty(http.getHeaderField("ServerErrorMessage"))) {
						serverError = " -> ServerError: " + http.getHeaderField("ServerErrorMessage");
					}

					switch (result) {
						case HttpURLConnection.HTTP_OK:
							break;
						case HttpURLConnection.HTTP_MOVED_TEMP:
							LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError302 + serverError, url));
							throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError302 + serverError, url));
						case HttpURLConnection.HTTP_FORBIDDEN:
							LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError403 + serverError, url));
							throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError403 + serverError, url));
						case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
							LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError406 + serverError, url));
							throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError406 + serverError, url));
						case HttpURLConnection.HTTP_PROXY_AUTH:
							LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError407 + serverError, url));
							throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError407 + serverError, url));
						case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
							LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError408 + serverError, url));
							throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError408 + serverError, url));
						case HttpURLConnection.HTTP_INTERNAL_ERROR:
							LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError500, url));

							if (!StringUtils.isNullOrEmpty(http.getHeaderField("ServerErrorMessage"))) {
								LogManager.logger.getLogSync().severe(http.getHeaderField("ServerErrorMessage"));
								throw new LoggedException(http.getHeaderField("ServerErrorMessage"));
							} else {
								throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError500, url));
							}
						default:
							LogManager.logger.getLogSync().severe(String.format((new RestLocalizer_EN()).syncErrorDefault, url, result));
							throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, url, result));
					}
				} catch (ConnectException | SocketTimeoutException e) {
					if (stream != null) {
						stream.close();
					}

					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);

					tryCount++;
					retry = tryCount < connectTries;

					if (!retry) {
						LogManager.logger.getLogSync().severe("Failed to send Agentdata to Server: " + url);
						throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
					}

					LogManager.logger.getLogSync().info("Waiting for next connection try.");
					Thread.sleep(reconnectWait);
				} catch (Exception e) { // NOSONAR
					if (stream != null) {
						stream.close();
					}

					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					LogManager.logger.getLogSync().severe("Failed to send Agentdata to Server: " + url);
					throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
				}
			}
		} finally {
			if (!this.keepSyncArchives && FileUtils.exists(dataArchive)) {
				FileUtils.delete(dataArchive);
			}
		}

		return (result == HttpURLConnection.HTTP_OK);
	}

	/**
	 * Reads the sync mailbox, imports agent data mailed to this agent, then builds and sends an
	 * upstream package if a full or push sync is now requested. Handled and failed mails are
	 * marked in the finally before the mailbox is disconnected, so deletions happen while the
	 * connection is open. It returns false only when the mail store is not configured.
	 */
	public static boolean checkForAgentsMail() throws Exception {
		if (!ConfigManager.getCurrentConfig().getSyncConfig().checkStoreConfig()) {
			LogManager.logger.getLogMail().warning("Mail store not configured. Skipping IncomingMailQueue handling");
			return false;
		}

		List<MarkMailSync> markList = new ArrayList<MarkMailSync>();
		MailStore incomingStore = new MailStore();

		try {
			// search for messages
			LogManager.logger.getLogSync().info("Checking mail store for new agentdata.");

			// connect
			incomingStore.initProperties(ConfigManager.getCurrentConfig().getSyncConfig().getMailStoreConfig(), ConfigManager.getCurrentConfig().getNetworkConfig().getAllowedSSLProtocols());
			incomingStore.connect(ConfigManager.getCurrentConfig().getNetworkConfig());

			// Messages are found by the configured subject prefix. The agent id follows the prefix
			// in the subject.
			List<Message> foundMessages = incomingStore.searchSubjectStartsWith(false, ConfigManager.getCurrentConfig().getSyncConfig().getSyncMailSubject());

			// process messages
			for (Message message : foundMessages) {
				// Mails sent from this agent's own sender address are skipped, so the agent's
				// outgoing sync mails are not read as incoming data.
				if (!MailUtils.addressEquals(message.getFrom()[0], ConfigManager.getCurrentConfig().getSmtpConfig().getSenderAddress())) {
					// The agent id is what remains of the subject after the prefix is removed and
					// spaces are trimmed. For example, "<prefix> agent42" gives "agent42".
					String agentId = message.getSubject().replace(ConfigManager.getCurrentConfig().getSyncConfig().getSyncMailSubject(), "").trim();

					if ((message.getReceivedDate() != null)) {
						LogManager.logger.getLogSync().info("Found AgentData for Agent: " + agentId + " Sent on: " + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(message.getSentDate()) +
								" Received on: " + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(message.getReceivedDate()));
					} else {
						LogManager.logger.getLogSync().info("Found AgentData for Agent: " + agentId + " Sent on: " + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(message.getSentDate()));
					}

					// Only mails for this agent are read. Others are logged and left unmarked in
					// the mailbox.
					if (ConfigManager.getCurrentConfig().getAgentId().equalsIgnoreCase(agentId)) {
						// receive from mail
						receiveFromMail(incomingStore, message, markList);
					} else {
						LogManager.logger.getLogSync().severe("The received Agentdata is not for this agent");
					}
				}
			}

			// Imported data can request a full sync, and the push flag can also be set, so the
			// upstream package is built here right after the mailed data has been processed.
			if (ConfigManager.getCurrentConfig().isFullSyncRequested() || ConfigManager.getCurrentConfig().isPushSyncRequested()) {
				if (ConfigManager.getCurrentConfig().isFullSyncRequested()) {
					LogManager.logger.getLogSync().info("Full Upstream Sync requested");
				}

				AgentSyncHandler syncHandler = AgentSyncHandler.getNewInstance(ConfigManager.getCurrentConfig().getAgentId());

				if (syncHandler.buildSyncData(false, false)) {
					syncHandler.sendSyncData(false, false);
				}
			}

		} finally {
			// Marking runs even when processing threw, so mails already handled are still deleted
			// or moved.
			markHandledMails(incomingStore, markList);

			if (incomingStore != null) {
				incomingStore.disconnect();
			}
		}

		return true;
	}


	/**
	 * This method retrieves the sync data from an incoming mail store
	 * @param incomingStore The store with the new mails
	 * @param message The messages with the agent data
	 * @param markList The list for already handled mails
	 */
	public static void receiveFromMail(MailStore incomingStore, Message message, List<MarkMailSync> markList) throws Exception {

		// A ClientId header is optional. When present, it must match this agent, or the mail is
		// marked failed without its attachments being read.
		String[] headerId = message.getHeader("ClientId");
		String agentId = "";
		if (headerId != null && headerId.length > 0) {
			agentId = headerId[0];
		}

		if (!StringUtils.isNullOrEmpty(agentId) && !ConfigManager.getCurrentConfig().getAgentId().equalsIgnoreCase(agentId)) {
			//Agentdata error not for self
			LogManager.logger.getLogSync().severe("The received Agentdata is not for this agent");
			MarkMailSync mark = new MarkMailSync();
			mark.markFailed = true;
			mark.markDate = new Date();
			mark.markMessage = message;
			mark.failedText = "Unknown AgentId";
			markList.add(mark);
			return;
		}
	    List<BodyPart> attachements = incomingStore.getAttachments(message);
        for (BodyPart attachement : attachements) {
            //Handle only Attachements that match our agentData File format
            if (agentDataPattern.matcher(attachement.getFileName()).matches()) {
            	AgentSyncData syncData = null;
            	try {
            		Key agentKey = null;
            		// Encrypted packages are recognised by the "agentdata_3_" marker and opened
            		// with this agent's key.
            		if (attachement.getFileName().contains("agentdata_3_")) {
            			agentKey = AgentManager.getInstance().getAgentKey(ConfigManager.getCurrentConfig().getAgentId());
            		}
            	    // The attachment name stands in for the archive path, because parseDataArchive
            	    // only needs it to work out the XML file name.
            	    syncData = AgentSyncHandler.parseDataArchive(getSystemConfig().getTempPath(), attachement.getFileName(),
            	    		attachement.getInputStream(), agentKey);
					if (syncData != null) {
						LogManager.logger.getLogSync().info(new String("Handling incoming AgentData for Agent: " + syncData.agentId));
						if (ConfigManager.getCurrentConfig().getAgentId().equalsIgnoreCase(syncData.agentId)) {
							AgentSyncHandler syncHandler = AgentSyncHandler.getNewInstance(syncData.agentId);
							// The mail is marked handled only when handleReceivedData returns
							// true, which includes data skipped as stale. A false result leaves
							// the mail unmarked, so it is read again on the next check.
							if (syncHandler.handleReceivedData(syncData)) {
								MarkMailSync mark = new MarkMailSync();
								mark.markHandled = true;
								mark.markDate = new Date();
								mark.markMessage = message;
								markList.add(mark);
							}
						} else {
							//Agentdata error not for self
							LogManager.logger.getLogSync().severe("The received Agentdata is not for this agent");
							MarkMailSync mark = new MarkMailSync();
							mark.markFailed = true;
							mark.markDate = new Date();
							mark.markMessage = message;
							mark.failedText = "Unknown AgentId";
							markList.add(mark);
						}
					}
				} catch (Exception e) {
					// A failed attachment is logged and the mail stays unmarked, so it is read
					// again next time.
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
					LogManager.logger.getLogSync().severe(new String("Failed to handle sync data from: " + message.getFrom() + " !!!"));
				} finally {
					try {
						if (syncData != null) {
							// The unpacked directory is deleted after every parsed attachment,
							// whatever the outcome.
							cleanUp(syncData);
						}
						syncData = null;
					} catch (Exception e) {
						ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
					} 
				}
            }
        }
	}



	/**
	 * A mark can carry the handled flag, the failed flag, or both, and each set flag triggers its
	 * action.
	 */
	public static void markHandledMails(MailStore incomingStore, List<MarkMailSync> markList) throws Exception {
		for (MarkMailSync mark : markList) {
			if (mark.markHandled) {
				markAsHandled(incomingStore, mark.markMessage, mark.markDate);
			}
			if (mark.markFailed) {
				markAsFailed(incomingStore, mark.markMessage, mark.failedText, mark.markDate);
			}
		}

	}



	/**
	 * Deletes a handled mail. IMAP stores first add a copy when keepSyncMails is set. POP3 stores
	 * only delete, since they cannot store a copy.
	 */
	private static void markAsHandled(MailStore incomingStore, Message message, Date handledDate) throws Exception {
		//keep a copy of the mail if configured and delete it
		switch (MailStoreTypes.get(incomingStore.getMailStoreConfig().getMailStoreType())) {
			case IMAP :
			case IMAP_SSL :
			case IMAP_TLS :
			case IMAP_TLS_SSL : {
				if (ConfigManager.getCurrentConfig().getSyncConfig().isKeepSyncMails()) {
					//add the mail to the store with handled timestamp
					MimeMessage newmsg = new MimeMessage((MimeMessage) message);
					// The copy's subject is prefixed with the handling time in the form
					// "[dd-MM-yyyy HH:mm] ", so kept mails no longer start with the sync subject
					// prefix and are not picked up again.
					newmsg.setSubject("[" + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(handledDate) + "] " + message.getSubject());
					incomingStore.addMessage(newmsg);
				}
				//delete mail
				incomingStore.deleteMessage(message);
				break;
			}
			case O365_IMAP : {
				if (ConfigManager.getCurrentConfig().getSyncConfig().isKeepSyncMails()) {
					//add the mail to the store with handled timestamp and matching thread topic
					MimeMessage newmsg = new MimeMessage((MimeMessage) message);
					newmsg.setSubject("[" + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(handledDate) + "] " + message.getSubject());
					// The O365 copy also sets Thread-Topic to the new subject, so the header
					// matches the changed subject.
					newmsg.setHeader("Thread-Topic",newmsg.getSubject());
					incomingStore.addMessage(newmsg);
				}
				//delete mail
				incomingStore.deleteMessage(message);
				break;
			}
			case POP3 :
			case POP3_SSL :
			case POP3_TLS :
			case POP3_TLS_SSL :
			case O365_POP : {
				//delete mail
				incomingStore.deleteMessage(message);
				break;
			}
		} //switch
	}



	/**
	 * Handles failed mails the same way as handled ones, but the subject of a kept copy records
	 * the failure and its reason. For example, it becomes "[Failed: <dd-MM-yyyy HH:mm>] [Unknown
	 * AgentId] <original subject>".
	 */
	private static void markAsFailed(MailStore incomingStore, Message message, String error, Date handledDate) throws Exception {
		//keep a copy of the mail marked as failed if configured and delete it
		switch (MailStoreTypes.get(incomingStore.getMailStoreConfig().getMailStoreType())) {
			case IMAP :
			case IMAP_SSL :
			case IMAP_TLS :
			case IMAP_TLS_SSL :
				if (ConfigManager.getCurrentConfig().getSyncConfig().isKeepSyncMails()) {
					MimeMessage newmsg = new MimeMessage((MimeMessage) message);
					newmsg.setSubject("[Failed: " + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(handledDate) + "] ["+error+"] " + message.getSubject());
					incomingStore.addMessage(newmsg);
				}
				incomingStore.deleteMessage(message);
				break;
				
			case O365_IMAP : {
				if (ConfigManager.getCurrentConfig().getSyncConfig().isKeepSyncMails()) {
					//add the mail to the store with matching thread topic
					MimeMessage newmsg = new MimeMessage((MimeMessage) message);
					newmsg.setSubject("[Failed: " + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(handledDate) + "] ["+error+"] " + message.getSubject());
					newmsg.setHeader("Thread-Topic",newmsg.getSubject());
					incomingStore.addMessage(newmsg);
				}
				//delete mail
				incomingStore.deleteMessage(message);
				break;
			}
			case POP3 :
			case POP3_SSL :
			case POP3_TLS :
			case POP3_TLS_SSL :
			case O365_POP : {
				//delete mail
				incomingStore.deleteMessage(message);
				break;
			}
			
		} //switch
	}


	//performs a sync of agent time with the server time
	public void syncTime() {
		// Reads the server time from /sync/getTime/ over HTTP or HTTPS and sets the machine clock
		// when it differs from the local time by more than five minutes. Mail mode and other modes
		// do nothing. All errors are logged and never thrown.
		int result = 0;
		Date serverTime = null;
		// The local time is taken before the request, so the comparison uses the time the request
		// started.
		Date locTime = new Date();
		NetworkConfig networkConfig = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();
		SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig(); 

		switch (SyncModes.get(syncConfig.getSyncMode())) {
			case HTTPS : {
				try {
					LogManager.logger.getLogSync().info("Syncing local time with server time");
					HTTPSConnection https = new HTTPSConnection();
					if(syncConfig.isCheckServerCert()) {
						X509Certificate[] chain = new X509Certificate[1];
						X509Certificate ca = CertLoader.loadRootCa("rootCa", "KEYSTORE_PASSWORD".toCharArray(), ConfigManager.getCurrentConfig().getSystemConfig().getCertPath() + "/agentCA.p12"); 
						chain[0] = ca;
						https.setTrusted(chain);
						https.setThrustAllHosts(false);
					} else {
						https.setTrusted(null);
						https.setThrustAllHosts(true);
					}
					https.setUseSSLTunnel(networkConfig.isProxyUseSSLTunnel());
					https.setTimeout(syncConfig.getSyncServerTimeout());
					https.setProxyServer(networkConfig.getProxyServer());
					https.setProxyPort(networkConfig.getProxyPort());
					https.setProxyUser(networkConfig.getProxyUser());
					https.setProxyPassword(networkConfig.getProxyPassword());
					https.setProxyUseDefault(networkConfig.isProxyUseDefault());
					String url = syncConfig.getSyncServerURL();
					url = url + ":" + syncConfig.getSyncServerPort();
					String urlPath = url + "/sync/getTime/";
					https.sendGet(urlPath, agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd());
					result = https.getResponse();
					https.close();
					switch (result) {
						case HttpURLConnection.HTTP_OK: {
							// The serverTime header is parsed with DateTimeAdapter. A missing or
							// empty header leaves serverTime null, and the clock is not touched.
							if (!StringUtils.isNullOrEmpty(https.getHeaderField("serverTime"))) {
								serverTime = new DateTimeAdapter().unmarshal(https.getHeaderField("serverTime").toString());
							}
							break;
						}
						default: break;
					}
				} catch (Exception e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
				}
				break;
			}
			case HTTP : {
				try {
					LogManager.logger.getLogSync().info("Syncing local time with server time");
					HTTPConnection http = new HTTPConnection();
					http.setTimeout(syncConfig.getSyncServerTimeout());
					http.setProxyServer(networkConfig.getProxyServer());
					http.setProxyPort(networkConfig.getProxyPort());
					http.setProxyUser(networkConfig.getProxyUser());
					http.setProxyPassword(networkConfig.getProxyPassword());
					http.setProxyUseDefault(networkConfig.isProxyUseDefault());
					String url = syncConfig.getSyncServerURL();
					url = url + ":" + syncConfig.getSyncServerPort();
					String urlPath = url + "/sync/getTime/";
					http.sendGet(urlPath, agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd());
					result = http.getResponse();
					http.close();
					switch (result) {
						case HttpURLConnection.HTTP_OK: {
							if (!StringUtils.isNullOrEmpty(http.getHeaderField("serverTime"))) {
								serverTime = new DateTimeAdapter().unmarshal(http.getHeaderField("serverTime"));
							}
							break;
						}
						default: break;
					}
				} catch (Exception e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
				} 
				break;

			}
		} //switch

		if (serverTime != null) {
			// The absolute difference in minutes is used, so the clock is corrected whether it
			// runs fast or slow. For example, server 10:07 against local 10:00 gives 7, which is
			// over 5, so the machine date is set. A difference of 4 leaves it unchanged.
			int diff = Math.abs(DateUtils.getMinuteDifference(serverTime, locTime));
			if (diff > 5) {
				try {
					LogManager.logger.getLogSync().info("Updateing local time");
					// Failing to set the clock, for example for lack of rights, is only logged.
					PlatformUtils.setMaschineDate(serverTime);
				} catch (Exception e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
				}
			}
		}

	}

}
