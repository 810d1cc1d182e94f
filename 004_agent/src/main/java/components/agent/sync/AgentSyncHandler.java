package components.agent.sync;

import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.agent.manager.ConfigManager;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.common.objectchanges.ObjectChangesList;
import components.core.configuration.SyncConfig;
import components.core.configuration.SystemConfig;
import components.core.manager.LockManager;
import components.core.sync.SyncModes;
import java.util.regex.Pattern;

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

  private ObjectChangesList localChangedItems = null;

  private static Pattern agentDataPattern = Pattern.compile("agentdata.*\\.scd");

  private boolean serverSync = false;
  private boolean keepSyncArchives = false;
  private boolean cryptData = false;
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

  private static String requiredServerVersion = "2.2.0";

  private static SystemConfig getSystemConfig() {
    return ConfigManager.getCurrentConfig().getSystemConfig();
  }

  /**
   * @return the currently handled sync data
   */
  public synchronized AgentSyncData getSyncData() {
    return syncData;
  }

  /**
   * @param syncData
   *          the sync data to be handled
   */
  public synchronized void setSyncData(final AgentSyncData syncData) {
    this.syncData = syncData;
  }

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

      case eMail:
        instance.cryptData = !syncConfig.isDisableEncrypt();
      default:
	
    }

    /* manual agent data packages are never encrypted */
    if (manualPackage) {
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

  public void openAgentStore() throws Exception {
    if (storeHandler != null) {
      closeAgentStore();
    }

    storeHandler = AgentManager.getInstance().getStoreHandler(agentId);
  }

  public void closeAgentStore() throws Exception {
    if (storeHandler == null) {
      return;
    }

    storeHandler = null;
    /* Release all Store handlers */
    AgentManager.getInstance().getAgentHandlerHolder(agentId).cleanupStoreHandlers();
  }

  public boolean buildSyncData(final boolean force, final boolean byGui) throws Exception {
    boolean fforce = force;
    final SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
    /* check if we need to do a full sync */
    fforce |= AgentManager.getInstance().getConfigHandler(agentId).isFullSyncRequested();

    if (!syncConfig.isSyncEnabled()) {
      LogManager.logger.getLog().info(new String("Agent synchronisation disabled."));
      if (byGui) {
        throw new LoggedException(new String("Agent synchronisation disabled."));
      }

      return false;
    }

    if (!syncConfig.checkConfig(agentId)) {
      LogManager.logger.getLogSync().info(new String("Agent synchronisation not correctly setup. Skipping Upstream Agent synchronisation."));
      if (byGui) {
        throw new LoggedException(new String("Agent synchronisation not correctly setup. Skipping Upstream Agent synchronisation."));
      }

      return false;
    }

    /* hold the sync data task lock while building */
    try {
      LockManager.getInstance().getSyncDataTaskLock();
      final IAgentHandlers agentHandler = AgentManager.getInstance().getAgentHandlerHolder(agentId);
      if (agentHandler.getConfigHandler().getTasksRunned().getLastSync() == null) {
        fforce = true;
      }

      if (fforce && manualPackage) {
        LogManager.logger.getLogSync().info(new String("Generating Upstream Full Agent Data Package."));

      } else {
        if (fforce) {
          LogManager.logger.getLogSync().info(new String("Starting Upstream Full Agent synchronisation."));
        } else {
          LogManager.logger.getLogSync().info(new String("Starting Upstream Agent synchronisation."));
        }

      }

      openAgentStore();

      buildAgentSyncData(fforce, agentHandler);
      if (fforce) {
        LogManager.logger.getLogSync().info(new String("Full Agent Syncdata successfully generated."));
      } else {
        LogManager.logger.getLogSync().info(new String("Agent Syncdata successfully generated."));
      }

    } catch (final Exception e) {
      LogManager.logger.getLogSync().severe(new String("Agent Upstream synchronisation failed."));
      throw e;
    } finally {
      closeAgentStore();
      LockManager.getInstance().freeSyncDataTaskLock();
    }




    return true;
  }

  public boolean sendSyncData(final boolean inForce, final boolean byGui) throws Exception {
    try {


      final boolean force = syncData.forced;
      if (sendAgentData(byGui)) {
        /* store the sync timestamp as last sync */
        AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().setLastSync(syncData.syncTimestamp);
        AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().setSyncFail(false);
        AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().setSyncFailError("");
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
      if (e.getCause() != null) {
        AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().setSyncFailError(e.getCause().getMessage());
      } else {
        AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().setSyncFailError(e.getMessage());
      }
      AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().save(AgentManager.getInstance().getConfigHandler(agentId).getConfigPath(), true, true);
      throw e;
    }
    return true;
  }

  public boolean receiveBidiSyncData(final boolean force, final boolean byGui) throws Exception {

    final SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();

    try {
      /* check if downstream synchronisation is enabled */
      if (syncConfig.isSyncBidiEnabled()) {
        switch (SyncModes.get(syncConfig.getSyncMode())) {
          case HTTPS:
            LogManager.logger.getLogSync().info(new String("Starting Downstream Agent synchronisation."));
            if (syncConfig.isUsePullSync()) {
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
      LogManager.logger.getLogSync().severe(new String("Agent Downstream synchronisation failed."));
      throw e;
    }


  }

}
