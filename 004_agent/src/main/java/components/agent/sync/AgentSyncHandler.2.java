package components.agent.sync;
import components.agent.handler.DefinitionHandler;
import components.agent.handler.StoreHandler;
import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.agent.store.AgentStore;
import components.base.branding.Branding;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.utils.ZipUtils;
import components.common.configuration.DatabaseConfig;
import components.common.store.DbEngineTypes;
import components.core.configuration.SmtpConfig;
import components.core.contacts.LocationList;
import components.core.device.NetworkDevice;
import components.core.device.list.OrderRunList;
import components.core.device.list.TonerLevelList;
import components.core.error.AgentErrorHandler;
import components.core.thinagent.ThinAgentClient;
import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class AgentSyncHandler
{
    private IStoreHandler storeHandler = null;
    private AgentSyncData syncData;
    private String agentId;
    private boolean serverSync = false;
    private boolean cryptData = false;
    private boolean manualPackage = false;
    private static String requiredServerVersion = "2.2.0";

    private void buildAgentSyncData(boolean force, IAgentHandlers agentHandler) throws Exception
    {
        force |= AgentManager.getInstance().getConfigHandler(agentId).isFullSyncRequested();

        syncData = new AgentSyncData();
        syncData.forced = force;
        syncData.agentId = AgentManager.getInstance().getConfigHandler(agentId).getAgentConfig().getAgentId();
        if (!manualPackage)
            syncData.syncId = agentHandler.getSyncId();
        else
            syncData.syncId = null;
        syncData.syncTimestamp = new Timestamp((new Date()).getTime());
        syncData.lastUpSync = agentHandler.getConfigHandler().getTasksRunned().getLastSync();
        syncData.lastDownSync = agentHandler.getConfigHandler().getTasksRunned().getLastDownSync();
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
        int[] stats = RuntimeUtils.getInstance().getDiskSpaceStats();
        syncData.agentDiskSpace = stats[0];
        syncData.agentDiskFreeSpace = stats[2];
        String filter = "";
        if (!force)
        {
            if (syncData.lastUpSync != null)
                filter = new String(String.format("(recordTimestamp > '%s')", new SimpleDateFormat(storeHandler.getStore().getDataStore().timestampFormat).format(syncData.lastUpSync)));
            else
            {
                force = true;
                syncData.forced = force;
            }
        }
        syncData.syncVersion = 2;
        if (syncData.forced) syncData.syncVersion = 3;
        if (!force)
        {
            storeHandler.fillObjectChanges(syncData.changedItems, filter, "", 0, 0);
        }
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
        if (agentHandler.getConfigHandler().getSyncConfig().isUltraPrivacy())
        {
            if (syncData.smtpConfig != null) syncData.smtpConfig = new SmtpConfig();
            if (syncData.syncConfig != null) syncData.syncConfig = syncData.syncConfig.getSyncClone();
        }

        String dataPrefix = "/agentdata_";
        if (cryptData) dataPrefix += "3_";
        syncData.exportPath = new String(Files.createTempDirectory(Paths.get(getSystemConfig().getTempPath()), "dataExport").toAbsolutePath().toString());
        syncData.dataFile = new String(syncData.exportPath + dataPrefix + StringUtils.FormatDateTimeLong(syncData.syncTimestamp) + ".xml");
        syncData.dataArchive = new String(Paths.get(getSystemConfig().getTempPath()) + dataPrefix + StringUtils.FormatDateTimeLong(syncData.syncTimestamp) + ".scd");

        if ((force) && (syncData.syncVersion >= 3) && (storeHandler.getStore().getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded))
        {
            PathUtils.createDirectory(syncData.exportPath + "/db");
            storeHandler.getStore().getDataStore().backupDatabase(syncData.exportPath + "/db/hsql/", false, false);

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
            syncData.recipients = agentHandler.getContactHandler().getRecipients().getUnsynced(force, syncData.changedItems, syncData.lastUpSync);
            syncData.locations = agentHandler.getContactHandler().getLocations().getUnsynced(force, syncData.changedItems, syncData.lastUpSync);
            syncData.recipientGroups = agentHandler.getContactHandler().getRecipientGroups().getUnsynced(force, syncData.changedItems, syncData.lastUpSync);
            syncData.deviceGroups = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceGroups().getUnsynced(force, syncData.changedItems, syncData.lastUpSync);
            syncData.supplyParts = AgentManager.getInstance().getDeviceHandler(agentId).getSupplyParts().getUnsynced(force, syncData.changedItems, syncData.lastUpSync);
            syncData.tCounterNames = agentHandler.getDeviceHandler().getTCounterNames();
            if (syncData.syncVersion >= 2)
            {
                syncData.deviceDataPath = syncData.exportPath + "/deviceData";
                PathUtils.createDirectory(syncData.deviceDataPath);
                syncData.deviceIds = new ArrayList<>();
            }

            List<Future<Boolean>> threadList = new ArrayList<>();
            int loadingThreads = AgentManager.getInstance().getStoreHandler(agentId).getStore().getCalculatedLoadingThreads(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getMaxLoadingThreads());
            ExecutorService threadExecutor = Executors.newFixedThreadPool(loadingThreads);

            AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getReadLock();
            try
            {
                for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices())
                {
                    try
                    {
                        if (device.needsSync(true, syncData.changedItems, syncData.lastUpSync))
                        {
                            NetworkDevice clone = device.cloneForSync(force, !serverSync, syncData.changedItems, syncData.lastUpSync);
                            if (syncData.syncVersion == 1) syncData.managedDevices.add(clone);
                            else syncData.deviceIds.add(clone.deviceId);
                            if (clone.printDevice != null) threadList.add(threadExecutor.submit(new deviceDataLoader(clone, storeHandler, filter, agentHandler.getDeviceHandler())));
                            else if (syncData.syncVersion >= 2) agentHandler.getDeviceHandler().saveDeviceFile(clone, new String(syncData.deviceDataPath + "/" + device.deviceId + ".xml"));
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
                AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
            }
            AgentManager.getInstance().getDeviceHandler(agentId).getUnmanagedDevices().getReadLock();
            try
            {
                for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(agentId).getUnmanagedDevices())
                {
                    try
                    {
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

            if (agentHandler.getConfigHandler().getTasksRunned().needsSync(force, syncData.changedItems, syncData.lastUpSync))
                syncData.tasksRunned = agentHandler.getConfigHandler().getTasksRunned();
            syncData.clearings = agentHandler.getNotificationHandler().getClearings().getUnsynced(force, syncData.lastUpSync);
            syncData.orderRuns = new OrderRunList();
            storeHandler.fillOrderRuns(syncData.orderRuns, filter, "", 0, 0);
            syncData.incTonerlevels = new TonerLevelList(null);
            storeHandler.fillIncTonerLevels(syncData.incTonerlevels, filter, "", 0, 0);
            syncData.tickets = storeHandler.getTickets(filter, "", 0, 0);
            syncData.events = storeHandler.getEvents(filter, "", 0, 0);

            for (Future<Boolean> f : threadList) f.get();
            threadExecutor.shutdown();
            while(!threadExecutor.awaitTermination(1, TimeUnit.MINUTES)) {}
            threadList.clear();
            threadList = null;
        }
        if (agentHandler.getConfigHandler().getAgentConfig().isThinAgentServiceBooked())
        {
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
        if (!force) lastSync = syncData.lastUpSync;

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
        DefinitionHandler.validateDefinitionPath(new String(syncData.exportPath + "/devicedefs"), true, true, LogManager.logger.getLogSync());
        FileUtils.copyNew(agentHandler.getConfigHandler().getSystemConfig().getTicketPath(), new String(syncData.exportPath + "/tickets"), lastSync, true);
        FileUtils.copyNew(agentHandler.getConfigHandler().getSystemConfig().getMibWalkPath(), new String(syncData.exportPath + "/mibwalks"), lastSync, true);

        if (AgentManager.getInstance().getConfigHandler(agentId).isLogSyncRequested())
            ZipUtils.zipLogDir(syncData.exportPath + "/agentlogs.zip", agentHandler.getConfigHandler().getSystemConfig().getLogFilesPath());

        LogManager.logger.getLogSync().info(new String("Agent SyncData prepared."));

        LogManager.logger.getLogSync().info(new String("Generating Agent SyncData xml stream."));
        syncData.saveList(syncData.dataFile, cryptData);
        LogManager.logger.getLogSync().info(new String("Agent SyncData xml stream generated."));

        LogManager.logger.getLogSync().info(new String("Generating Agent SyncData archive."));
        if (cryptData)
            ZipUtils.zipDir(syncData.dataArchive, syncData.exportPath, AgentManager.getInstance().getAgentKey(agentId));
        else
            ZipUtils.zipDir(syncData.dataArchive, syncData.exportPath);
        LogManager.logger.getLogSync().info(new String("Agent SyncData archive generated."));

        PathUtils.delete(syncData.exportPath, true);
        AgentManager.getInstance().getConfigHandler(agentId).setFullSyncRequested(false);
        AgentManager.getInstance().getConfigHandler(agentId).setPushSyncRequested(false);
        AgentManager.getInstance().getConfigHandler(agentId).setLogSyncRequested(false);

        try
        {
            Timestamp dbTimestamp = storeHandler.getStore().getTimestamp();
            if (dbTimestamp != null)
            {
                agentHandler.getConfigHandler().getTasksRunned().setDbTimestamp(dbTimestamp);
                agentHandler.getConfigHandler().getTasksRunned().save(agentHandler.getConfigHandler().getSystemConfig().getConfigPath(), true, true);
            }
        }
        catch (Exception e) {}
    }
}
