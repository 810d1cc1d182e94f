package components.agent.sync;
import components.agent.handler.StoreHandler;
import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IConfigHandler;
import components.agent.interfaces.IDeviceHandler;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.PlatformUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.utils.ZipUtils;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.core.configuration.SyncConfig;
import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.alerts.AlertFilterSet;
import components.core.device.alerts.AlertHandlingSet;
import components.core.device.list.DeviceAlertList;
import components.core.device.tickets.Ticket;
import components.core.device.tickets.TicketTypes;
import components.core.error.AgentErrorHandler;
import components.core.sync.SyncModes;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.concurrent.Callable;

public class AgentSyncHandler {
   // loads the stored data of one device and, for sync version 2 and later, writes it to its own file
   private class deviceDataLoader implements Callable<Boolean> {
      IStoreHandler parentStore = null;
      NetworkDevice device = null;
      IDeviceHandler deviceHandler = null;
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
            Thread.currentThread().setName(new String("Syncdata: "+device.deviceId));
            IStoreHandler storeHandler = null;
            boolean storeOpenend = false;
            if (parentStore.getStore().getDataStore().supportsThreading) {
                storeHandler = parentStore;
            }
            else {
                storeHandler = StoreHandler.getNewInstance(agentId,parentStore.getStore().getIdManager());
                storeOpenend = true;
            }
            storeHandler.fillAlerts(device, filter, "", 0, 0);
            storeHandler.fillPrintCounters(device, filter, "", 0, 0);
            for (Toner toner: device.printDevice.toners) {
                storeHandler.fillTonerLevels(device, toner, filter, "", 0, 0);
                storeHandler.fillTonerOrders(device, toner, filter, "", 0, 0);
                storeHandler.fillTonerChanges(device, toner, filter, "", 0, 0);
                storeHandler.fillTonerChangeRequests(device, toner, filter, "", 0, 0);
            }
            if (storeOpenend) 
               storeHandler.close();
            storeHandler = null;
            
            if (syncData.syncVersion >= 2) {
               deviceHandler.saveDeviceFile(device, new String(syncData.deviceDataPath+"/"+device.deviceId+".xml"));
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
            AgentErrorHandler.handleException(LogManager.logger.getLogSync(), e, device, true);
            throw e;
        }
        device = null;
        filter = null;
        deviceHandler = null;
        return true;
      }
   }   
   
   private static final int syncVersion  = 2;
   
   private IStoreHandler storeHandler = null;
   private AgentSyncData syncData;
   private String agentId;
   private ObjectChangesList localChangedItems = null;   
   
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
   
   public static AgentSyncData parseDataArchive(String workDir, String archivePath, InputStream archiveStream, Key agentKey) throws Exception {
      
      String dataPath = new String(Files.createTempDirectory(Paths.get(workDir), "agentdata").toAbsolutePath().toString());
      try {
         long kilobytes = 0;         
         if (agentKey == null)
            kilobytes = ZipUtils.unzipArchive(archiveStream, dataPath);
         else
            kilobytes = ZipUtils.unzipArchive(archiveStream, dataPath, agentKey);
         kilobytes = (long)Math.round(kilobytes/1024);
         
         String dataFile = dataPath+"/"+PathUtils.getFileWithoutExtension(FileUtils.getFileName(archivePath))+".xml";
         LogManager.logger.getLogSync().info(new String("Parsing ("+kilobytes+" kb) Agentdata Archive: "+dataFile));
         
         boolean crypted = false;
         if (dataFile.contains("agentdata_2_"))
            crypted = true;
         if (dataFile.contains("agentdata_3_"))
            crypted = true;         
         AgentSyncData syncData = AgentSyncData.loadList(dataFile, crypted);
         syncData.dataPath = dataPath;
         syncData.deviceDataPath = new String(dataPath+"/deviceData");
         return syncData;
      }
      catch (Exception e) {
         try {PathUtils.delete(dataPath, true); } catch (Exception deleteError) {}
         throw e;
      }
      
   }    
   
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
            if (StringUtils.isNullOrEmpty(agentHandler.getSyncId()))
               agentHandler.setSyncId(syncData.syncId);
            else if (!syncData.syncId.equals(agentHandler.getSyncId())) {
               LogManager.logger.getLogSync().warning(new String("Syncdata received has different SyncId for this agent: " + syncData.agentId + " known SyncId: " + agentHandler.getSyncId()+" used SyncId: "+syncData.syncId));
               LogManager.logger.getLogSync().warning(new String("Please check if there are running multiple instances this agent: " + syncData.agentId + "!!!"));
               return false;               
            }
         }
         
            
         if ((agentHandler.getConfigHandler().getTasksRunned().getLastDownSync() != null) && 
             (syncData.syncTimestamp.before(agentHandler.getConfigHandler().getTasksRunned().getLastDownSync()))) {
            LogManager.logger.getLogSync().warning(new String("Skipped Syncdata processing for Agent: "+agentId+". Data is older then local downsync timestamp."));
            return true;
         }
         if (StringUtils.isNullOrEmpty(syncData.syncRequiredVersion)) {
            LogManager.logger.getLogSync().warning(new String("Skipped Syncdata processing for Agent: "+agentId+". Newer Server Version is required."));
            return false;
         }
         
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
         
         agentHandler.getConfigHandler().getTasksRunned().setLastSync(syncData.lastUpSync);
         agentHandler.getConfigHandler().getTasksRunned().save(agentHandler.getConfigHandler().getConfigPath(),true,true);
         LogManager.logger.getLogSync().info(new String("Setting last UpSync Timestamp to: "+syncData.lastUpSync));
         
         openAgentStore();
         
         localChangedItems  = new ObjectChangesList();
         if (!syncData.forced) {
            if (syncData.lastDownSync == null)
               storeHandler.fillObjectChanges(localChangedItems,  "","",0,0);
            else
               storeHandler.fillObjectChanges(localChangedItems, new String(String.format("(recordTimestamp >= '%s')", new SimpleDateFormat(storeHandler.getStore().getDataStore().timestampFormat).format(syncData.lastDownSync))), "", 0, 0);
         } 
         else {
            agentHandler.getDeviceHandler().getManagedDevices().clear();
            agentHandler.getDeviceHandler().getUnmanagedDevices().clear();
            agentHandler.getDeviceHandler().getDeviceGroups().clear();
            agentHandler.getDeviceHandler().getSupplyParts().clear();
            agentHandler.getContactHandler().getRecipientGroups().clear();
            agentHandler.getContactHandler().getRecipients().clear();
            agentHandler.getContactHandler().getLocations().clear();
            StoreHandler.clearStore(storeHandler.getStore(), LogManager.logger.getLogSync());
         }         
         
         storeHandler.getStore().changelist = new ObjectChangesList();
         importAgentConfigData(agentHandler);
         importAgentFilesystemData(agentHandler); 
         // note: reread AlertSets if Sets where imported
         agentHandler.getAlertHandler().getAlertHandlingSets().load(agentId);
         agentHandler.getAlertHandler().getAlertFilterSets().load(agentId);
         agentHandler.getDefinitionHandler().loadDefinitions();
         importAgentVariableData(agentHandler);
                  
         
         storeHandler.getStore().changelist = null;
         
         agentHandler.getConfigHandler().getTasksRunned().setLastDownSync(syncData.syncTimestamp);
         agentHandler.getConfigHandler().getTasksRunned().save(agentHandler.getConfigHandler().getConfigPath(),true,true);
         LogManager.logger.getLogSync().info(new String("Setting last DownSync Timestamp to: "+syncData.syncTimestamp));
         agentHandler.getConfigHandler().setFullSyncRequested(syncData.requestFullUpdate);
         
         if (syncData.historyDays > 0)
            if (syncData.historyDays > agentHandler.getConfigHandler().getSystemConfig().getHistoryDays()) {
               agentHandler.getConfigHandler().getSystemConfig().setHistoryDays(syncData.historyDays);
               agentHandler.getConfigHandler().getSystemConfig().save(agentHandler.getConfigHandler().getSystemConfig().getConfigPath(),true,false);
            }
         
         PlatformUtils.flushDisk();
         
         runAgentRemoteCommands(agentHandler);

      }
      finally {
        closeAgentStore(); 
      } 
      
      LogManager.logger.getLogSync().info("Agent Syncdata successfully processed");
      
      return true;
   }
   
   
   public static void cleanUp(AgentSyncData syncData) {
      PathUtils.delete(syncData.dataPath, true);
   }
   
   public void cleanUp() {
      PathUtils.delete(syncData.dataPath, true);
   }
   
   public void runAgentRemoteCommands(IAgentHandlers agentHandler) {
      if ((syncData.remoteCommands != null) && 
          (syncData.remoteCommands.size() > 0)) {
            LogManager.logger.getLogSync().info(new String("Running Agent remote Commands."));
            agentHandler.getCommandHandler().getRemoteCommands().addAll(syncData.remoteCommands);
            agentHandler.getCommandHandler().runRemoteCommands();
      }
      
   }   
   
   public void importAgentFilesystemData(IAgentHandlers agentHandler) throws InterruptedException {
      LogManager.logger.getLogSync().info(new String("Importing Agent Filesystem data."));
      try {
         IConfigHandler config = agentHandler.getConfigHandler();
         boolean brandUpdated = false;
         boolean customTplsUpdated = false;
         
         if (new File(new String(syncData.dataPath+"/templates")).exists()) 
            FileUtils.copy(new String(syncData.dataPath+"/templates"),config.getSystemConfig().getTemplatePath(), true); 
         if (new File(new String(syncData.dataPath+"/customtpls")).exists()) {
            FileUtils.copy(new String(syncData.dataPath+"/customtpls"), config.getSystemConfig().getCustomTplPath(), true);
            customTplsUpdated = true;
         }
         if (new File(new String(syncData.dataPath+"/alertsets")).exists())
            FileUtils.copy(new String(syncData.dataPath+"/alertsets"), config.getSystemConfig().getAlertSetsPath(), true);
         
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
            AlertFilterSet set = agentHandler.getAlertHandler().getAlertFilterSets().get(item.objectId);
            if (set != null) {
               set.delete(config.getSystemConfig().getAlertFilterPath(),null);
               agentHandler.getAlertHandler().getAlertFilterSets().remove(set.manufacturer);
            }                  
         }
         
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
         
         if (new File(new String(syncData.dataPath+"/branding")).exists()) {
            FileUtils.copy(new String(syncData.dataPath+"/branding"), config.getSystemConfig().getBrandingPath(), true);
            brandUpdated = true;
         }
         
         if (brandUpdated) {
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
         ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
      } 
      
      
      LogManager.logger.getLogSync().info(new String("Finished Import of Agent Filesystem data."));
      
   }
   
}
