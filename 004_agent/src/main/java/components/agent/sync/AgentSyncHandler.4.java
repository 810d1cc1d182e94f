package components.agent.sync;

import components.agent.amq.AmqManager;
import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IConfigHandler;
import components.agent.interfaces.IDeviceHandler;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.agent.thinagent.ThinAgentCore;
import components.base.locking.ReadWriteLockList;
import components.base.log.LogManager;
import components.base.utils.BeanUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.objectchanges.ObjectChangesList;
import components.core.configuration.SyncConfig;
import components.core.contacts.Location;
import components.core.contacts.LocationList;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.TonerOrder;
import components.core.device.list.TonerOrderList;
import components.core.device.tickets.TicketList;
import components.core.error.AgentErrorHandler;
import components.core.events.DeviceEventList;
import components.core.interfaces.IContactHandler;
import components.core.sync.SyncModes;
import components.core.thinagent.ThinAgentClient;
import java.util.List;

public class AgentSyncHandler
{
	private IStoreHandler storeHandler = null;
	private AgentSyncData syncData;
    private String agentId;
    private ObjectChangesList localChangedItems = null;
	
    public void importAgentConfigData(IAgentHandlers agentHandler) throws Exception
    {
    	LogManager.logger.getLogSync().info("Importing Agent Config data.");
    	IConfigHandler config = agentHandler.getConfigHandler();
    	
    	if (syncData.systemConfig != null)
    	{
    		syncData.systemConfig.setBaseDataPath(config.getSystemConfig().getBaseDataPath());
    		syncData.systemConfig.setAgentId(null);
    		
       		config.setSystemConfig(syncData.systemConfig);
            config.getSystemConfig().updateMaxTimestamp(syncData.systemConfig.getRecordTimestamp());
            config.getSystemConfig().save(config.getSystemConfig().getConfigPath(), false, false);
    	}

    	if (syncData.agentConfig != null)
    	{
    		config.setAgentConfig(syncData.agentConfig);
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
        
    	if (syncData.smtpConfig != null && !agentHandler.getConfigHandler().getSyncConfig().isUltraPrivacy())
    	{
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
				syncData.agentServiceLinks.saveServiceLinkList(config.getSystemConfig().getConfigPath() + "/serviceLinks.xml");
			}
			catch (Exception ex)
			{
				AgentErrorHandler.handleException(LogManager.logger.getLogSync(), ex, true);
			}
    	}
    	
    	if (RuntimeUtils.getInstance().thinAgentServiceBooked)
    		syncData.thinAgentServiceBooked = true;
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
	    		if (syncData.client.syncPropertyChanges(contacts.getClient(), localChangedItems, syncData.changedItems))
	    			syncData.client.updateMaxTimestamp(contacts.getClient().recordTimestamp);
        		syncData.client.logins.setCurrent(contacts.getClient().logins);
        		contacts.getClient().logins.Sync(syncData.client.logins, this.localChangedItems, syncData.changedItems, agentHandler);
	    		contacts.setClient(syncData.client);
	    	}
	    	else
        		contacts.getClient().logins.Sync(null, this.localChangedItems, syncData.changedItems, agentHandler);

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
	    		if (syncData.contract.syncPropertyChanges(devices.getContract(), localChangedItems, syncData.changedItems))
	    			syncData.contract.updateTimestamp();
	    		devices.setContract(syncData.contract);
	    		this.storeHandler.persistContract(devices.getContract());
	    	}
	    	
	    	LocationList changedLocations =
	    	contacts.getLocations().Sync(syncData.locations, localChangedItems, syncData.changedItems, agentHandler, agentHandler.getThinAgentClients());
	    	this.storeHandler.persistContacts((ReadWriteLockList) contacts.getLocations());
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

	    	boolean deletedParts = devices.getSupplyParts().Sync(syncData.supplyParts, this.localChangedItems, syncData.changedItems, agentHandler);
	    	if (deletedParts)
	    		devices.reasignParts();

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
	    			if (device.extServiceTypes == 5)
	    			{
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
	    	
	    	devices.buildFilterMap();

	    	if (syncData.incTonerlevels != null)
	    		this.storeHandler.persistTonerIncLevels(syncData.incTonerlevels);
	    	if (syncData.orders != null)
	    	{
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
		    					 BeanUtils.copyObject(order, local, true);
		    					 local.tonerChangedDate = order.tonerChangedDate;
		    					 if (device.extServiceTypes == 5)
		    					 {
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
	    	this.storeHandler.getStore().forceUpdate = false;
	    	LogManager.logger.getLogSync().info(new String("Finished Import of Agent Database data."));
    	}
    }

	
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
				result = sendByMail(this.syncData.dataArchive);
				if (result)
					LogManager.logger.getLogSync().info(new String("Agent Syncdata successfully added to mailout queue."));
				break;
			default:
				break;
		}
		return true;
	}
}
