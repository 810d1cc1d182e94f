/*
 * Receives sync packages from thin agents and local agents over AMQP, merges their locations,
 * client records and device data into this agent's handlers and store, and answers with a package
 * of the changes made here since the last exchange. Each handleReceivedData overload updates the
 * client record. For the thin-agent device package it first maps remote counter, alert, level,
 * change and order ids onto local ids through fixRemoteIds, fixIncLevelIds and fixReferenceIds,
 * and only then merges. Two of the overloads open the agent store into the storeHandler field at
 * the start, then close it and save the client list in their finally blocks, so that field is set
 * only during one of those calls. sendSyncData builds the reply from filtered object changes,
 * alerts and toner history, and records the down-sync times once the package has been handed to
 * AmqManager.
 */
package components.agent.thinagent;

import com.rabbitmq.client.AMQP;

import components.agent.amq.AmqManager;
import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.services.AgentService;
import components.base.utils.StringUtils;
import components.common.contacts.ContactTypes;
import components.common.objectchanges.ObjectChangesList;
import components.core.contacts.Location;
import components.core.contacts.LocationList;
import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.TCounter;
import components.core.device.Toner;
import components.core.device.TonerChange;
import components.core.device.TonerLevel;
import components.core.device.TonerOrder;
import components.core.device.TonerThresholdValue;
import components.core.device.definition.DefinitionCache;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceAlertList;
import components.core.device.list.TonerLevelList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.interfaces.CommandEnum;
import components.core.localagent.LocalAgentCore;
import components.core.localagent.PrinterDetailInfo;
import components.core.locale.ThreadLocalizer;
import components.core.manager.ConfigManager;
import components.core.manager.NetworkManager;
import components.core.netscan.ScanModes;
import components.core.netscan.ScanSettings;
import components.core.sync.RemoteCommand;
import components.core.thinagent.ThinAgentClient;
import components.core.thinagent.ThinAgentSyncData;
import components.core.thinagent.ThinAgentTonerList;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;

/**
 * Holds no data of its own beyond the agent id and a temporary store handle; all device, contact
 * and client state is reached through the AgentManager handler holder for agentId.
 */
public class ThinAgentCore {

	/**
	 * Key for every AgentManager lookup made here: handler holder, store handler, config handler,
	 * device handler and definition cache.
	 */
	protected String agentId;
	/**
	 * Set by openAgentStore and cleared by closeAgentStore; sendSyncData reads its own
	 * storeHandler parameter, which the callers fill from this field.
	 */
	protected IStoreHandler storeHandler = null;
	protected String name;
	
	/**
	 * Shared instance created lazily by getInstance and cleared by finalize.
	 */
	private static ThinAgentCore instance = null;

	/**
	 * False after initThinAgentAPI and set to true by finalize.
	 */
	public boolean finalized = false;
	
	//private constructor
	private ThinAgentCore(){
		
	}

	/**
	 * Only the first call's agentId is used; a later call with another id gets the existing
	 * instance back with its original agentId, e.g. getInstance("A") then getInstance("B") both
	 * return the object bound to "A".
	 */
	public static ThinAgentCore getInstance(String agentId){
		if(ThinAgentCore.instance == null){
			ThinAgentCore.instance = new ThinAgentCore();
			ThinAgentCore.instance.agentId = agentId;
			ThinAgentCore.instance.initThinAgentAPI();
		} 
		return ThinAgentCore.instance;
	}	
	
	/**
	 * Builds a separate object bound to the given agent id without touching the shared instance
	 * field.
	 */
	public static ThinAgentCore getNewInstance(String agentId) {
		ThinAgentCore ea = new ThinAgentCore();
		ea.agentId = agentId;
		ea.initThinAgentAPI();
		return ea;
	}
		
	private void initThinAgentAPI(){
		this.finalized = false;
	}

	/**
	 * Clearing the static reference makes the next getInstance call build and initialise a fresh
	 * object.
	 */
	@Override
	protected void finalize(){
		this.finalized = true;		
		ThinAgentCore.instance = null;
	}


	/**
	 * An already open handle is closed first, so the holder's store handler cleanup runs before a
	 * new handle is fetched.
	 */
	private void openAgentStore() throws Exception{
		if(this.storeHandler != null){
			this.closeAgentStore();
		}		
		this.storeHandler = AgentManager.getInstance().getStoreHandler(this.agentId);
	}
	
	/**
	 * No-op when nothing is open; the field is nulled before the cleanup call, so it is already
	 * null even if cleanupStoreHandlers throws.
	 */
	private void closeAgentStore() throws Exception{
		if(this.storeHandler == null){
			return;
		}
		this.storeHandler = null;
		AgentManager.getInstance().getAgentHandlerHolder(this.agentId).cleanupStoreHandlers();
	}

	/**
	 * Wraps the command in a plain, non-ack sync package and sends it to whichever agent the thin
	 * client list maps the command's device id to; any failure is logged and not rethrown.
	 */
	public void sendRemoteCmd(RemoteCommand remoteCmd) {
		try {
			ThinAgentSyncData syncData = new ThinAgentSyncData(false);
			syncData.remoteCommand = remoteCmd;
			AmqManager.getInstance().sendSyncData(syncData,AgentManager.getInstance().getAgentHandlerHolder(this.agentId).getThinAgentClients().getDeviceAgentId(remoteCmd.deviceId));
		}catch(Exception e){
			AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logThinAgent, e, true);
		}
		
	}
	
    
    /**
     * Quotes a value for the object-change filters by doubling embedded single quotes, e.g. O'Neil
     * becomes 'O''Neil'; String.valueOf turns a null into the text null inside the quotes.
     */
    private static String toSqlLiteral(Object value) {
    	return "'" + String.valueOf(value).replace("'", "''") + "'";
    }
    
    /**
     * Returns the earlier of two nullable times, or the one that is set, or null when both are
     * null; e.g. 09:00 and 10:00 give 09:00.
     */
    private Timestamp getLowestDownSyncTimestamp(Timestamp lastDeviceDownSync,Timestamp lastServerSyncTime){
    	if(lastDeviceDownSync != null && lastServerSyncTime != null) {
			// On equal times before() is false, so the server sync time is returned, which is the
			// same instant.
			if(lastDeviceDownSync.before(lastServerSyncTime)){
				return lastDeviceDownSync;
			} else {
				return lastServerSyncTime;
			}
		} else if(lastDeviceDownSync != null) {
			return lastDeviceDownSync;
		}
    	return lastServerSyncTime;
    }
	
	
	/**
	 * Builds and sends the reply package for targetAgentId: client-level sync times and toner
	 * thresholds, the device's changes, alerts and toner history when a device is given, and the
	 * client's location. Only after a successful send are the device's down-sync time and the
	 * client's down-sync timestamp moved to this call's syncTimestamp.
	 */
	public void sendSyncData(NetworkDevice device, String targetAgentId, IStoreHandler storeHandler, int syncResult, String ackId){
		IAgentHandlers agentHandler = AgentManager.getInstance().getAgentHandlerHolder(this.agentId);
		// Null when targetAgentId is not a known client; then all three timestamps stay null and
		// the client-level filter stays at 1=1, matching every change.
		ThinAgentClient client = agentHandler.getThinAgentClients().getThinAgentClient(targetAgentId);
		// Taken before the package is built and later stored as the down-sync time, so records
		// stamped while the package is being built still fall after it on the next run.
		Timestamp syncTimestamp = new Timestamp((new Date()).getTime());
		Timestamp lastUpSync = null, lastDownSync = null, serverSyncTime = null;
		if(client != null) {
			// Returns before building anything, so no package is sent and no timestamps change;
			// the local-agent handleReceivedData overload marks its clients with agentType 1,
			// which lands here.
			if(client.agentType > 0) {
				//no push agents here!
				return;
			}
			lastUpSync = client.upSyncTimestamp;
			lastDownSync = client.downSyncTimestamp;
			serverSyncTime = client.serverSyncTime;
			
			// The down-sync point is never earlier than the time the client was added, e.g.
			// down-sync 10:00 with added 11:00 gives 11:00; with no down-sync at all the added
			// time is used.
			if(client.downSyncTimestamp != null && client.agentAddedTimestamp != null) {
				if(client.downSyncTimestamp.before(client.agentAddedTimestamp)) {
					lastDownSync = client.agentAddedTimestamp; 
				}
			} else if(client.agentAddedTimestamp != null) {
				lastDownSync = client.agentAddedTimestamp; 
			}
		}
		// A neutral predicate, so appending AND ObjectId = ... below still gives a valid filter
		// when no sync time is known.
		String filter = "1=1";
		String filter2 = "1=1";
		if(lastDownSync != null){	
			// Uses the earlier of the client's down-sync and server sync time, formatted in the
			// store's own timestamp format, with a strict greater-than comparison.
			filter = new String(String.format("(recordTimestamp > '%s')", new SimpleDateFormat(storeHandler.getStore().getDataStore().timestampFormat).format(getLowestDownSyncTimestamp(lastDownSync, serverSyncTime))));
		}
		try {
			ThinAgentSyncData syncData = null;
			// The handleReceivedData callers pass the received package id here, so the reply is
			// built through the ack constructor; without one a plain package is built as in
			// sendRemoteCmd.
			if(ackId != null){
				syncData = new ThinAgentSyncData(ackId);
			}else{
				syncData = new ThinAgentSyncData(false);				
			}
			syncData.syncResult = syncResult;
			syncData.syncTimestamp = syncTimestamp;
			syncData.lastUpSync = lastUpSync;
			syncData.lastDownSync = lastDownSync;
			syncData.serverSyncTime = serverSyncTime;
			
			// The thresholds are copied one by one into a new list owned by the package.
			syncData.orderThresholds = new ArrayList<TonerThresholdValue>();
			
			for(TonerThresholdValue value : agentHandler.getConfigHandler().getNotificationConfig().getTonerThresholdValues()) {
				syncData.orderThresholds.add(value);
			}
			
			// Everything device-specific is skipped when device is null, which is how the
			// basic-package handler sends only client-level data.
			if(device != null) {
				syncData.deviceLastUpSync = agentHandler.getThinAgentClients().getDeviceSyncTimes().getUpSyncTime(device.deviceId);
				syncData.deviceServerSyncTime = agentHandler.getThinAgentClients().getDeviceSyncTimes().getServerSyncTime(device.deviceId);
				// The device's down-sync point is the earlier of its stored down-sync time and its
				// server sync time, and it also drives filter2 below.
				syncData.deviceLastDownSync = getLowestDownSyncTimestamp(agentHandler.getThinAgentClients().getDeviceSyncTimes().getDownSyncTime(device.deviceId),syncData.deviceServerSyncTime );
				syncData.deviceId = device.deviceId;
				
				if(device.printDevice != null) {
					syncData.deviceSerial = device.printDevice.serialNo;
				}
				
				if(syncData.deviceLastDownSync != null){
					// filter2 selects the device's alerts, toner orders, changes and levels by the
					// device's own sync time, while filter (client time) is used for object
					// changes.
					filter2 = new String(String.format("(recordTimestamp > '%s')", new SimpleDateFormat(storeHandler.getStore().getDataStore().timestampFormat).format(syncData.deviceLastDownSync)));
				}
				
				// Object changes recorded for the device itself are added to the package's
				// changedItems.
				storeHandler.fillObjectChanges(syncData.changedItems,  filter + " AND ObjectId = " + toSqlLiteral(device.deviceId), "", 0,0);
		
				try{
					syncData.tonerExtraData = new ThinAgentTonerList();
					// The alerts, orders, changes and levels below are filled into this clone, and
					// the clone is what is sent as smtpDeviceData.
					NetworkDevice clone = device.cloneForSync(false,false,syncData.changedItems,syncData.lastUpSync);
					storeHandler.fillAlerts(clone, filter2, "",0,0);
					
					// Each alert id is replaced by the originId of the matching local alert,
					// looked up first on the live device and then in the store; if neither finds
					// it, the id is sent unchanged.
					for(DeviceAlert alert : clone.printDevice.alerts){
						DeviceAlert idLocal = device.printDevice.alerts.getById(alert.alertId);
						if(idLocal == null){
							idLocal = agentHandler.getStoreHandler().getStore().getAlert(alert.alertId);
						}
						if(idLocal != null){
							alert.alertId = idLocal.originId;
						}
					}
					
					// The device's order threshold id travels next to the global threshold list.
					syncData.deviceOrderThreshold = device.getTonerOrderThresholdId();
					
					for (Toner toner : clone.printDevice.toners) {
						// Extra data is built from the live device's toner with the same id, not
						// from the clone's toner.
						syncData.tonerExtraData.add(syncData.tonerExtraData.createTonerExtraData(device.printDevice.toners.getById(toner.tonerId)));
						storeHandler.fillTonerOrders(clone, toner, filter2, "",0,0);
						// For each order its object changes are added and its counter id is
						// translated to that counter's originId, first from the live device's
						// counters and then from the store.
						for(TonerOrder order : toner.tonerOrders){
							storeHandler.fillObjectChanges(syncData.changedItems,  filter + " AND ObjectId = " + toSqlLiteral(order.tonerOrderId), "", 0,0);
							PrintCounter idLocal = device.printDevice.counters.getById(order.counterId);
							if(idLocal == null){
								idLocal = agentHandler.getStoreHandler().getPrintCounter(device, order.counterId);
							}
							if(idLocal != null){
								order.counterId = idLocal.originId;
							}
						}
						storeHandler.fillTonerChanges(clone, toner, filter2, "",0,0);
						// Both counter references of a toner change are translated to origin ids
						// in the same way as for orders.
						for(TonerChange change : toner.tonerChanges){
							storeHandler.fillObjectChanges(syncData.changedItems,  filter + " AND ObjectId = " + toSqlLiteral(change.tonerChangeId), "", 0,0);
							PrintCounter idLocal = device.printDevice.counters.getById(change.insertCounterId);
							if(idLocal == null){
								idLocal = agentHandler.getStoreHandler().getPrintCounter(device, change.insertCounterId);
							}
							if(idLocal != null){
								change.insertCounterId = idLocal.originId;
							}
							idLocal = device.printDevice.counters.getById(change.changeCounterId);
							if(idLocal == null){
								idLocal = agentHandler.getStoreHandler().getPrintCounter(device, change.changeCounterId);
							}
							if(idLocal != null){
								change.changeCounterId = idLocal.originId;
							}
						}
						storeHandler.fillTonerLevels(clone, toner, filter2, "",0,0);
						for(TonerLevel level : toner.tonerLevels) {
							// A level that carries no origin id is sent with its own id as origin,
							// so the receiver always has an origin to match on.
							if(level.originId == 0) {
								level.originId = level.tonerLevelId;
							}
						}
						// Results 4 to 6 are the handleFoundDevice codes logged as addKnown,
						// addFailed and addFailedGeneral by the handler; for them the toner is
						// sent with nullPart set and getPart is not called.
						if(syncResult >= 4 && syncResult <= 6){
							toner.nullPart = true;
						}else{
							toner.nullPart = false;
							toner.getPart();
						}
						
					}
					
					syncData.smtpDeviceData = clone;
				}catch(Exception e){
					LogManager.logger.getLogSync().severe("Failed to build syncdata for device: " + device.deviceId + " target agent: " + targetAgentId);
					AgentErrorHandler.handleException(LogManager.logger.getLogSync(), e, device, true);
					throw new LoggedException(e);
				}
			}
			
			// The location's object changes are added only when the client's location id resolves
			// to a known location.
			if(client != null) {
				syncData.agentLocation = agentHandler.getContactHandler().getLocations().getById(client.locationId);
				if(syncData.agentLocation != null) {
					storeHandler.fillObjectChanges(syncData.changedItems,  filter + " AND ObjectId = " + toSqlLiteral(client.locationId), "", 0,0);
				}
			}
						
			//send data
			AmqManager.getInstance().sendSyncData(syncData,targetAgentId);
	    	//update timestamp
		    if(device != null){
		    	// Reached only after sendSyncData returned without throwing; the device sync times
		    	// are saved at once.
		    	agentHandler.getThinAgentClients().getDeviceSyncTimes().setDownSyncTime(device.deviceId, syncTimestamp);
		    	agentHandler.getThinAgentClients().getDeviceSyncTimes().save("deviceSyncTimes", agentId);
		    }
		    if(client != null){
				// Only the in-memory client record changes here; the handleReceivedData overloads
				// save the client list in their finally blocks.
				client.downSyncTimestamp = syncTimestamp;			
		    }
		    
		}catch(Exception e){
			// Errors are logged and swallowed, so callers cannot tell whether the reply went out.
			AgentErrorHandler.handleException(LogManager.logger.getLogSync(), e, device, true);
		}
	}
	
	
	/**
	 * Handles a package without device data. It collects local changes since the sender's last
	 * up-sync, merges the sender's location, and updates the client record and its sync times. It
	 * then replies with client-level data through sendSyncData. Returns false if the store cannot
	 * be opened or processing fails.
	 */
	public boolean handleReceivedData(AMQP.BasicProperties properties, ThinAgentSyncData syncData) {		
		boolean result = true;
		IAgentHandlers agentHandler = AgentManager.getInstance().getAgentHandlerHolder(this.agentId);
		LogHandler.getHandler(LogManager.logger).logThinAgent.info("Received ThinAgent basic data package from Agent: " + syncData.agentId);
		LogHandler.getHandler(LogManager.logger).logThinAgent.info("Message Id: " + properties.getMessageId() + " --> Package Id: " + syncData.packageId);
		try {
			// If opening fails the method returns before the try/finally below, so nothing is
			// closed or saved.
			this.openAgentStore();		
		}catch(Exception e){
			AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logThinAgent, e);
			return false;
		}
		
		ObjectChangesList localChangedItems = new ObjectChangesList();

		try {
		    
		    // With no last up-sync every recorded change is read; otherwise the comparison is >=,
		    // inclusive, unlike the strict > used when building replies.
		    if(syncData.lastUpSync == null) {
				this.storeHandler.fillObjectChanges(localChangedItems,"","",0,0);				
		    } else {
				this.storeHandler.fillObjectChanges(localChangedItems,new String(String.format("(recordTimestamp >= '%s')", new SimpleDateFormat(this.storeHandler.getStore().getDataStore().timestampFormat).format(syncData.lastUpSync))),"",0,0);
		    }
		    LocationList remoteList = new LocationList();
			if(syncData.agentLocation != null) {
				// Only a contact whose type is Location is merged; any other contact type is
				// logged and ignored, as is a missing one.
				if(syncData.agentLocation.contactType == ContactTypes.Location.getValue()) {
					remoteList.add(syncData.agentLocation);						
					// The full list of local changes is passed here, whereas the device overload
					// passes only the changes of this one location.
					agentHandler.getContactHandler().getLocations().Sync(remoteList,localChangedItems,syncData.changedItems,agentHandler,null);
					agentHandler.getContactHandler().persistLocations();				
				} else {
					LogHandler.getHandler(LogManager.logger).logThinAgent.warning("Received invalid Location with Message Id: " + properties.getMessageId() + " --> Package Id: " + syncData.packageId + " from Agent: " + syncData.agentId);	
				}
			} else {
				LogHandler.getHandler(LogManager.logger).logThinAgent.warning("Received no Location with Message Id: " + properties.getMessageId() + " --> Package Id: " + syncData.packageId + " from Agent: " + syncData.agentId);
			}
			
			// The client is stored with the received location's id and object when a location came
			// along, and without them otherwise.
			if(syncData.thinAgentClient != null) {
				if(syncData.agentLocation != null) {
					syncData.thinAgentClient.locationId = syncData.agentLocation.contactId;
					syncData.thinAgentClient.location = syncData.agentLocation;
				}
				agentHandler.getThinAgentClients().addUpdateThinClient(syncData.thinAgentClient);
			} else {
				LogHandler.getHandler(LogManager.logger).logThinAgent.warning("Received no thinAgentClient with Message Id: " + properties.getMessageId() + " --> Package Id: " + syncData.packageId + " from Agent: " + syncData.agentId);
			}
			//empty the changelist when we are done.
			this.storeHandler.getStore().changelist = null;
			
			// The client takes the down-sync time the remote reports and the package's own
			// timestamp as up-sync; a server sync time the remote echoes back unchanged is
			// cleared.
			if(syncData.thinAgentClient != null) {
				syncData.thinAgentClient.downSyncTimestamp = syncData.lastDownSync;
				syncData.thinAgentClient.upSyncTimestamp = syncData.syncTimestamp;
				if(syncData.serverSyncTime != null && syncData.thinAgentClient.serverSyncTime != null 
						&& syncData.serverSyncTime.equals(syncData.thinAgentClient.serverSyncTime)) {
					syncData.thinAgentClient.serverSyncTime = null;
				}
			}
			
			// device is null, so only client-level data, thresholds and location go back, with
			// result 0 and the received package id as ack.
			sendSyncData(null,syncData.agentId, storeHandler,0,syncData.packageId);
			
		} catch(Exception e) {
			LogHandler.getHandler(LogManager.logger).logThinAgent.severe("Failed to update local data for Agent: " + syncData.agentId);
			AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logThinAgent, e);
			return false;    
		} finally {
			try {						
				this.storeHandler.getStore().changelist = null;				
				this.closeAgentStore();
				agentHandler.getThinAgentClients().save("thinAgentClients", this.agentId);
			} catch (Exception e) {
				AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logThinAgent, e);
			}
		}


		return result;
	}

	
	/**
	 * Handles a thin agent's device package. It merges location and client record, normalises
	 * remote ids, and syncs an existing device or registers a new one through handleFoundDevice.
	 * For accepted results it merges counters, alerts, toner orders, changes and levels, full or
	 * incremental as fullSync says, then saves sync times and replies. Deleted devices are dropped
	 * from the thin device list instead.
	 */
	public boolean handleReceivedData(AMQP.BasicProperties properties, ThinAgentSyncData syncData, NetworkDevice remoteDevice) {
		boolean result = true;
		
		IAgentHandlers agentHandler = AgentManager.getInstance().getAgentHandlerHolder(this.agentId);
		if(syncData.fullSync == true) {
			LogHandler.getHandler(LogManager.logger).logThinAgent.info("Received ThinAgent full device data package for DeviceId: " + syncData.deviceId + " and serial:" + syncData.deviceSerial + " from Agent: " + syncData.agentId);
		} else {
			LogHandler.getHandler(LogManager.logger).logThinAgent.info("Received ThinAgent device data package for DeviceId: " + syncData.deviceId + " and serial:" + syncData.deviceSerial + " from Agent: " + syncData.agentId);
		}
		LogHandler.getHandler(LogManager.logger).logThinAgent.info("Message Id: " + properties.getMessageId() + " --> Package Id: " + syncData.packageId);
		
		
		try {
			this.openAgentStore();		
		}catch(Exception e){
			AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logThinAgent, e);
			return false;
		}
		
		ObjectChangesList localChangedItems = new ObjectChangesList();
		
		try {
		    
		    // Same change collection as the basic handler: everything when lastUpSync is null,
		    // otherwise records at or after it.
		    if(syncData.lastUpSync == null) {
				this.storeHandler.fillObjectChanges(localChangedItems,"","",0,0);				
		    } else {
				this.storeHandler.fillObjectChanges(localChangedItems,new String(String.format("(recordTimestamp >= '%s')", new SimpleDateFormat(this.storeHandler.getStore().getDataStore().timestampFormat).format(syncData.lastUpSync))),"",0,0);
		    }
		    LocationList remoteList = new LocationList();
			if(syncData.agentLocation != null) {
				if(syncData.agentLocation.contactType == ContactTypes.Location.getValue()) {
					remoteList.add(syncData.agentLocation);						
					// getMaxChanges narrows the local changes to this contact id and the type
					// Location before the merge.
					agentHandler.getContactHandler().getLocations().Sync(remoteList,localChangedItems.getMaxChanges(syncData.agentLocation.contactId, "Location"),syncData.changedItems,agentHandler,null);
					agentHandler.getContactHandler().persistLocations();				
				} else {
					LogHandler.getHandler(LogManager.logger).logThinAgent.warning("Received invalid Location with Message Id: " + properties.getMessageId() + " --> Package Id: " + syncData.packageId + " from Agent: " + syncData.agentId);	
				}
			} else {
				LogHandler.getHandler(LogManager.logger).logThinAgent.warning("Received no Location with Message Id: " + properties.getMessageId() + " --> Package Id: " + syncData.packageId + " from Agent: " + syncData.agentId);
			}
			
			if(syncData.thinAgentClient != null) {
				if(syncData.agentLocation != null) {
					syncData.thinAgentClient.locationId = syncData.agentLocation.contactId;
					syncData.thinAgentClient.location = syncData.agentLocation;
				}
				agentHandler.getThinAgentClients().addUpdateThinClient(syncData.thinAgentClient);
			} else {
				LogHandler.getHandler(LogManager.logger).logThinAgent.warning("Received no thinAgentClient with Message Id: " + properties.getMessageId() + " --> Package Id: " + syncData.packageId + " from Agent: " + syncData.agentId);
			}
						
			// The remote device is stamped with this agent, itself as parent, the package's
			// location and the thin agent service type before any lookup or merge uses it.
			remoteDevice.setAgentId(this.agentId);
			remoteDevice.setParent(remoteDevice);
			if(syncData.agentLocation != null) {
				remoteDevice.contactId = syncData.agentLocation.contactId;
			}
			remoteDevice.extServiceTypes = AgentService.service_THINAGENT;
			// The lookup is by the remote's own deviceId.
			NetworkDevice localDevice = agentHandler.getDeviceHandler().getDeviceById(remoteDevice.deviceId);
			
			int syncResult = 0;
			// These manual-mode settings are used for handleFoundDevice and assignDeviceGroup
			// below.
			ScanSettings scSettings = new ScanSettings(AgentManager.getInstance().getConfigHandler(this.agentId).getNetworkConfig());
	    	scSettings.scanMode = ScanModes.manual.getValue();
	    	scSettings.fromThinAgent = true;
	    	scSettings.log = LogHandler.getHandler(LogManager.logger).logSnmp;
			
			// Known device: ids are mapped against it first, so ThinSync sees local counter, alert
			// and level ids.
			if(localDevice != null) {	
				if(syncData.agentLocation != null) {
					localDevice.contactId = syncData.agentLocation.contactId;
				}
				fixRemoteIds(agentHandler,remoteDevice,localDevice,syncData);				
				agentHandler.getDeviceHandler().getPrintDevices().ThinSync(remoteDevice,localChangedItems,syncData.changedItems,agentHandler,false);
			} else {
				// Unknown device: ThinSyncDelete runs first, and from then on the remote object
				// itself serves as the local device.
				agentHandler.getDeviceHandler().getPrintDevices().ThinSyncDelete(remoteDevice,localChangedItems,syncData.changedItems,agentHandler);
				localDevice = remoteDevice;
				if(!remoteDevice.deleted){			
					fixRemoteIds(agentHandler,remoteDevice,null,syncData);
					// The received alerts are moved aside and the device gets an empty list, so
					// updateAlerts merges them in as new alerts for this agent.
					DeviceAlertList alerts = localDevice.printDevice.alerts;					
					localDevice.printDevice.alerts = new DeviceAlertList(localDevice);
					NetworkDevice.setFullUpdateOptions(localDevice);
					localDevice.printDevice.alerts.updateAlerts(alerts,this.agentId,null,false,null,LogHandler.getHandler(LogManager.logger).logThinAgent);
					localDevice.needsPersist=true;
					// The result code is kept for the rest of the method; codes 1 to 8 each log a
					// localized message, and any other value logs nothing.
					switch(syncResult = AgentManager.getInstance().getDeviceHandler(this.agentId).handleFoundDevice(localDevice,true,scSettings)) {
					case 1:
						LogHandler.getHandler(LogManager.logger).logThinAgent.info( String.format(ThreadLocalizer.getRestLocalizer().addManaged, localDevice.name, localDevice.ipAddress, localDevice.manufacturer, localDevice.model));
						break;
					case 2:
						LogHandler.getHandler(LogManager.logger).logThinAgent.info( String.format(ThreadLocalizer.getRestLocalizer().addUnmanaged, localDevice.name, localDevice.ipAddress, localDevice.manufacturer, localDevice.model));
						break;
					case 3:
						LogHandler.getHandler(LogManager.logger).logThinAgent.info( String.format(ThreadLocalizer.getRestLocalizer().addManaged, localDevice.name, localDevice.ipAddress, localDevice.manufacturer, localDevice.model));
						LogHandler.getHandler(LogManager.logger).logThinAgent.warning( String.format(ThreadLocalizer.getRestLocalizer().addNoLicense, localDevice.name, localDevice.ipAddress, localDevice.manufacturer, localDevice.model));
						break;
					case 4:
						LogHandler.getHandler(LogManager.logger).logThinAgent.warning( String.format(ThreadLocalizer.getRestLocalizer().addKnown, localDevice.name, localDevice.ipAddress, localDevice.manufacturer, localDevice.model));
						break;
					case 5:
						LogHandler.getHandler(LogManager.logger).logThinAgent.warning( String.format(ThreadLocalizer.getRestLocalizer().addFailed, localDevice.name, localDevice.ipAddress, localDevice.manufacturer, localDevice.model));
						break;
					case 6:
						LogHandler.getHandler(LogManager.logger).logThinAgent.warning( String.format(ThreadLocalizer.getRestLocalizer().addFailedGeneral, localDevice.name, localDevice.ipAddress, localDevice.manufacturer, localDevice.model));
						break;
					case 7:
						LogHandler.getHandler(LogManager.logger).logThinAgent.warning( String.format(ThreadLocalizer.getRestLocalizer().addIgnored, localDevice.name, localDevice.ipAddress, localDevice.manufacturer, localDevice.model));
						break;
					case 8:
						LogHandler.getHandler(LogManager.logger).logThinAgent.info( String.format(ThreadLocalizer.getRestLocalizer().addGroupCreated, localDevice.name, localDevice.ipAddress, localDevice.manufacturer, localDevice.model,localDevice.manufacturer));
						break;						
					}
				}else{
					//Update this timestamps for deleted device regardless of syncResult code					
					this.sendSyncData(localDevice, syncData.agentId,storeHandler,syncResult,syncData.packageId);
				}
			}
			
			
			// Deletion on either side takes the device out of the thin device list and saves the
			// sync times; no data is merged and no reply is sent for an existing device in this
			// branch.
			if(localDevice.deleted || remoteDevice.deleted) {
				//delete device or delete pending				
				agentHandler.getThinAgentClients().removeThinDevice(localDevice.deviceId);
				agentHandler.getThinAgentClients().getDeviceSyncTimes().save("deviceSyncTimes", this.agentId);
				
			} else {
				
				// Proceeds for 0, which is a known device since handleFoundDevice was not called,
				// and for 1, 2, 3 and 8; results 4 to 7 skip the merge but still update the client
				// and get a reply below.
				if(syncResult < 4 || syncResult == 8) {								
					
					//wenn das gerät okay ist, machen wir hier nun das eigentliche update
					agentHandler.getDeviceHandler().assignDeviceGroup(localDevice, scSettings, false);	
					agentHandler.getThinAgentClients().addThinDevice(localDevice.deviceId, syncData.agentId);
					NetworkDevice.setFullUpdateOptions(localDevice);
					
					// Each remote counter is appended unless the local maximum has a higher origin
					// id; e.g. with a local max origin of 50, remote origins 40, 55 and 60 skip 40
					// and insert 55 and 60.
					if(syncData.fullSync == true) {
						boolean skipped = false;
						for(PrintCounter remoteCounter : remoteDevice.printDevice.counters) {
							boolean insertcounter = true;
							if(localDevice.printDevice.counters.getMaxCounter() != null) {
								if(localDevice.printDevice.counters.getMaxCounter().originId > remoteCounter.originId) {
									LogHandler.getHandler(LogManager.logger).logThinAgent.fine("Skipping counter: " + remoteCounter.originId);
									insertcounter = false;
									skipped = true;
								}
							}
							if(insertcounter) {
								localDevice.printDevice.counters.addMaxCounter(remoteCounter);
								LogHandler.getHandler(LogManager.logger).logThinAgent.fine("Inserting Counter: " + remoteCounter.originId);
							}
						}
						
						// Skipped counters are persisted directly only for an existing device.
						if(skipped && syncResult == 0) {
							try{
								AgentManager.getInstance().getStoreHandler(this.agentId).persistCounters(localDevice);
							} catch(Exception ex) {
								AgentErrorHandler.logError("Failed to save Counter.", localDevice);
							}
						}
						
					} else {
						//only the max counter of the remote device is taken over
						PrintCounter remoteCounter = remoteDevice.printDevice.counters.removeMaxCounter();
						if(remoteCounter != null) {
							boolean insertcounter = true;
							if(localDevice.printDevice.counters.getMaxCounter() != null) {
								if(localDevice.printDevice.counters.getMaxCounter().originId > remoteCounter.originId) {
									LogHandler.getHandler(LogManager.logger).logThinAgent.fine("Skipping counter: " + remoteCounter.originId);
									insertcounter = false;
								}
							}
							if(insertcounter) {
								localDevice.printDevice.counters.addMaxCounter(remoteCounter);
								LogHandler.getHandler(LogManager.logger).logThinAgent.fine("Inserting Counter: " + remoteCounter.originId);
							}
						}
					}
					
					//map remote level and counter references to local ids
					fixReferenceIds(agentHandler,remoteDevice,localDevice);
					
					//reload the counter set only if it holds more than one counter
					PrintCounter counterMax = localDevice.printDevice.counters.getMaxCounter();
					PrintCounter counterMin = localDevice.printDevice.counters.getMinCounter();
					
					// Counters compared by counterId; a single counter, or none, skips the reload.
					if(counterMax != null && counterMin != null && counterMax.counterId != counterMin.counterId) {
						agentHandler.getStoreHandler().loadCounterSet(localDevice);
					}

					
					// New devices already had their alerts merged when they were registered, so
					// only result 0 merges here.
					if(syncResult == 0) {
						//alerts niemals forcieren!
						localDevice.printDevice.alerts.updateAlerts(remoteDevice.printDevice.alerts,this.agentId,null,false,null,LogHandler.getHandler(LogManager.logger).logThinAgent);
					}
					
					if(syncData.fullSync == true) {
						// Set for the persistence calls below and cleared again once the levels
						// have been added.
						AgentManager.getInstance().getStoreHandler(this.agentId).getStore().forceUpdate = true;
						
						try{
							// Orders and changes are saved from the remote device, whose level and
							// counter references fixReferenceIds has just mapped; each failure is
							// logged and the next step still runs.
							AgentManager.getInstance().getStoreHandler(this.agentId).persistTonerOrders(remoteDevice);
						} catch(Exception ex) {
							AgentErrorHandler.logError("Failed to save TonerOrders", localDevice);
						}
						
						try{
							AgentManager.getInstance().getStoreHandler(this.agentId).persistTonerChanges(remoteDevice);
						} catch(Exception ex) {
							AgentErrorHandler.logError("Failed to save TonerChanges", localDevice);
						}
						
						//zuerst die extra incremental levels dazunehmen
						if(syncData.incTonerlevels != null) {
							try{
								AgentManager.getInstance().getStoreHandler(this.agentId).persistTonerIncLevels(syncData.incTonerlevels);
							} catch(Exception ex) {
								AgentErrorHandler.logError("Failed to save Tonerlevels.", localDevice);
							}
						}
						
						// Remote toners with no local toner of the same id are skipped entirely.
						for(Toner remoteToner : remoteDevice.printDevice.toners) {
							Toner localToner = localDevice.printDevice.toners.getById(remoteToner.tonerId);
							if(localToner != null){
								localToner.agentId = this.agentId;
								localDevice.reassignPart(localToner);
								
								for(TonerLevel level : remoteToner.tonerLevels) {
									boolean insertLevel = true;
									if(localToner.tonerLevels.getMaxLevel() != null) {
										// A level older than the local maximum is saved straight
										// to the store as history, while newer ones go through
										// addTonerLevel with the device definition.
										if(localToner.tonerLevels.getMaxLevel().originId > level.originId) {
											insertLevel = false;
											try{
												AgentManager.getInstance().getStoreHandler(this.agentId).persistTonerLevel(localDevice,localToner,level);
											} catch(Exception ex) {
												AgentErrorHandler.logError("Failed to save Tonerlevels.", localDevice);
											}
											LogHandler.getHandler(LogManager.logger).logThinAgent.fine("Skipping level: " + level.originId);					
										}
									}
									if(insertLevel) {
										localToner.tonerLevels.addTonerLevel(level,DefinitionCache.getInstance(this.agentId).getDeviceDefinition(localDevice),LogHandler.getHandler(LogManager.logger).logThinAgent);					
										LogHandler.getHandler(LogManager.logger).logThinAgent.fine("Inserting level: " + level.originId);		
									}
								}
								
							}
						}
						
						AgentManager.getInstance().getStoreHandler(this.agentId).getStore().forceUpdate = false;
						
						//jetzt hier das zuammenrechnen von Levels
						for(Toner toner : localDevice.printDevice.toners) {
							// The in-memory lists are cut down to the newest level and to the
							// newest unchanged and newest changed toner change; e.g. five levels
							// become one.
							if(toner.tonerLevels.size() > 1) {
								TonerLevel lMax = toner.tonerLevels.getMaxLevel();
								toner.tonerLevels.clear();
								if(lMax != null) {
									toner.tonerLevels.add(lMax);
								}								
							}
							
							if(toner.tonerChanges.size() > 1) {
								TonerChange lMax = toner.tonerChanges.getMaxUnChanged();
								TonerChange cMax = toner.tonerChanges.getMaxChanged();
								toner.tonerChanges.clear();
								if(lMax != null) {
									toner.tonerChanges.add(lMax);
								}
								if(cMax != null) {
									toner.tonerChanges.add(cMax);
								}	
							}
							
							//refresh order set
							agentHandler.getStoreHandler().loadTonerOrderSet(localDevice, toner);	
						}
						
						
					}  else {
						
						// Incremental path: each local toner takes at most one level from the
						// matching remote toner.
						for(Toner localToner : localDevice.printDevice.toners) {
							localToner.agentId = this.agentId;
							localDevice.reassignPart(localToner);
							
							Toner remoteToner = remoteDevice.printDevice.toners.getById(localToner.tonerId);
							// Without a matching remote toner the level is null and the toner is
							// only reassigned.
							TonerLevel level = remoteToner != null ? remoteToner.tonerLevels.removeMaxLevel() : null;
							if(level != null) {
								boolean insertLevel = true;
								boolean forceAccept = false;
								// A recorded incremental decrease wins over an increase, and both
								// replace the level just taken from the remote list; the accept
								// command is checked only when neither is present.
								if(remoteToner.lastIncLevelDecrease != null) {
									//das ersetzt den removemaxLevel.
									level = remoteToner.lastIncLevelDecrease;									
								} else if(remoteToner.lastIncLevelIncrease != null) {
									//das ersetzt den removemaxLevel.
									level = remoteToner.lastIncLevelIncrease;
								} else if(syncData.remoteCommand != null && syncData.remoteCommand.remoteCmd == CommandEnum.AcceptIncLevels) {									
									// With no toner id the accept command covers every toner of
									// its device; with one it covers just that toner.
									if(StringUtils.isNullOrEmpty(syncData.remoteCommand.tonerId)) {								
										if(syncData.remoteCommand.deviceId.equals(localToner.deviceId)){
											forceAccept = true;								
										}
									} else {
										if(syncData.remoteCommand.tonerId.equals(localToner.tonerId)) {
											forceAccept = true;	
										}
									}
								} 
								
								// The origin id compared here is the one of whichever level was
								// chosen above.
								if(localToner.tonerLevels.getMaxLevel() != null) {
									if(localToner.tonerLevels.getMaxLevel().originId > level.originId) {
										insertLevel = false;
										LogHandler.getHandler(LogManager.logger).logThinAgent.fine("Skipping level: " + level.originId);
									}
								}
								if(insertLevel) {
									localToner.tonerLevels.addTonerLevel(level,forceAccept,DefinitionCache.getInstance(this.agentId).getDeviceDefinition(localDevice),LogHandler.getHandler(LogManager.logger).logThinAgent);					
									LogHandler.getHandler(LogManager.logger).logThinAgent.fine("Inserting level: " + level.originId);
								}
							}							
						}
					}
					
					//now back to timestamps and saving things
					agentHandler.getDeviceHandler().persistFetchedDeviceData(localDevice);
					//empty the changelist when we are done.
					this.storeHandler.getStore().changelist = null;
					
					// The device's down-sync time is the one the remote reports, and its up-sync
					// time the package's timestamp; a server sync time the remote echoes back
					// unchanged is cleared before saving.
					agentHandler.getThinAgentClients().getDeviceSyncTimes().setDownSyncTime(localDevice.deviceId, syncData.deviceLastDownSync);
					agentHandler.getThinAgentClients().getDeviceSyncTimes().setUpSyncTime(localDevice.deviceId, syncData.syncTimestamp);
					if(syncData.deviceServerSyncTime != null 
							&& agentHandler.getThinAgentClients().getDeviceSyncTimes().getServerSyncTime(localDevice.deviceId) != null
							&& syncData.deviceServerSyncTime.equals(agentHandler.getThinAgentClients().getDeviceSyncTimes().getServerSyncTime(localDevice.deviceId))) {
						agentHandler.getThinAgentClients().getDeviceSyncTimes().setServerSyncTime(localDevice.deviceId, null);
					}
					agentHandler.getThinAgentClients().getDeviceSyncTimes().save("deviceSyncTimes", this.agentId);
				}

				// Client times are updated for every non-deleted device, whatever syncResult was,
				// and lastFullSync only for full packages.
				if(syncData.thinAgentClient != null) {
					syncData.thinAgentClient.downSyncTimestamp = syncData.lastDownSync;
				}
				if(syncData.thinAgentClient != null) {
					syncData.thinAgentClient.upSyncTimestamp = syncData.syncTimestamp;			
				}
				if(syncData.thinAgentClient != null && syncData.fullSync == true) {
					syncData.thinAgentClient.lastFullSync = syncData.syncTimestamp;				
				}
				if(syncData.serverSyncTime != null && syncData.thinAgentClient != null && syncData.thinAgentClient.serverSyncTime != null 
						&& syncData.serverSyncTime.equals(syncData.thinAgentClient.serverSyncTime)) {
					syncData.thinAgentClient.serverSyncTime = null;
				}
				// The reply carries syncResult, so results 4 to 6 make sendSyncData flag the
				// toners with nullPart.
				sendSyncData(localDevice, syncData.agentId,storeHandler,syncResult,syncData.packageId);	
			}
			
		} catch(Exception e) {
			// The failing device id is logged when there is one, and the method then returns
			// false.
			if(remoteDevice != null) {
				LogHandler.getHandler(LogManager.logger).logThinAgent.severe("Failed to update local data for device: " + remoteDevice.deviceId + " source agent: " + syncData.agentId);
			}
			AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logThinAgent, e);
			result = false;    
		} finally {
			// Same cleanup as the basic handler: changelist cleared, store closed, client list
			// saved.
			try {						
				this.storeHandler.getStore().changelist = null;				
				this.closeAgentStore();
				agentHandler.getThinAgentClients().save("thinAgentClients", this.agentId);
			} catch (Exception e) {
				AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logThinAgent, e);
			}
		}


		return result;
	}
	
	/**
	 * Handles a local agent's printer package without opening the agent store. It replaces the
	 * location and marks the client with agentType 1. It then finds the printer by local device id
	 * or virtual MAC, or creates it, and fills it from the printer details. Only a new printer
	 * goes through handleFoundDevice. No reply is sent.
	 */
	public boolean handleReceivedData(AMQP.BasicProperties properties, ThinAgentSyncData syncData, PrinterDetailInfo remoteDevice) {
		LocalAgentCore core = LocalAgentCore.getInstance(this.agentId);
		boolean result = true;		
		IAgentHandlers agentHandler = AgentManager.getInstance().getAgentHandlerHolder(this.agentId);
		boolean deviceAdded=false;
		
		LogHandler.getHandler(LogManager.logger).logThinAgent.info("Received Localagent device data package with DeviceId: " + syncData.deviceId + " and serial:" + syncData.deviceSerial + " from Agent: " + syncData.agentId);
		
		try {
		    Location location = null;
		    // The received location replaces any stored one with the same contact id without a
		    // contact type check, and is persisted at once.
		    if(syncData.agentLocation != null){
				location = agentHandler.getContactHandler().getLocations().getById(syncData.agentLocation.contactId);
				if(location != null){
					agentHandler.getContactHandler().getLocations().removeById(syncData.agentLocation.contactId);
				}
				agentHandler.getContactHandler().getLocations().add(syncData.agentLocation);		
				agentHandler.getContactHandler().persistLocation(syncData.agentLocation);
				location = syncData.agentLocation;
		    }

			if(syncData.thinAgentClient != null) {
				if(syncData.agentLocation != null) {
					syncData.thinAgentClient.locationId = syncData.agentLocation.contactId;
					syncData.thinAgentClient.location = syncData.agentLocation;
				}
				// Type 1 makes sendSyncData return early for this client.
				syncData.thinAgentClient.agentType = 1;
				agentHandler.getThinAgentClients().addUpdateThinClient(syncData.thinAgentClient);
				
				if(remoteDevice != null){					
					// Matched first by the printer's instance id, then by the virtual MAC built
					// from that id.
					NetworkDevice device = agentHandler.getDeviceHandler().getPrintDevices().getByLocalDeviceId(remoteDevice.deviceInstanceID);
					if(device == null){
						device = agentHandler.getDeviceHandler().getPrintDevices().getByMac(core.buildVirtualMac(remoteDevice.deviceInstanceID));
					}
					if(device == null){
						// A new device takes the agent's IP and host name; the first host label
						// becomes the name, e.g. host1.example.org gives host1, unless the host
						// name equals the IP. That name is replaced further down by the agent host
						// name.
						device= new NetworkDevice(ConfigManager.getCurrentConfig().getAgentId());
						device.ipAddress=syncData.thinAgentClient.agentIP;
						device.hostName=syncData.thinAgentClient.agentHostname;
						device.deviceAdded=new Timestamp(new Date().getTime());
						if(!device.ipAddress.equals(device.hostName)){
							device.name=device.hostName.split("\\.")[0];
						}else{
							device.name=device.ipAddress;
						}
						device.isReachable=true;
						// New devices get the scan options, found ones the full update options.
						device.updateOptions=ConfigManager.getCurrentConfig().getTrackingConfig().getSnmpScanOptions(device);
						deviceAdded=true;
					}else{
						device.updateOptions=ConfigManager.getCurrentConfig().getTrackingConfig().getFullUpdateOptions(device);
					}
					
					int syncResult = 0;
					ScanSettings scSettings = new ScanSettings(AgentManager.getInstance().getConfigHandler(this.agentId).getNetworkConfig());
			    	scSettings.scanMode = ScanModes.manual.getValue();
			    	scSettings.fromThinAgent = true;
			    	scSettings.log = LogHandler.getHandler(LogManager.logger).logSnmp;
					if(device.printDevice == null){
						device.initPrintDevice();
					}
					//derive the device name from the cleaned agent host name
					String origName = device.name = syncData.thinAgentClient.agentHostname;
					Matcher match = NetworkManager.nameCleanPattern.matcher(device.name);
					if(match.matches()){
						origName = match.group(1);
					}
					if(StringUtils.isNullOrEmpty(device.name) || device.name.equals(origName)){
						device.name = origName + "_#" + remoteDevice.portName;
					}					
					// An existing MAC is kept; the virtual one is only filled in when none is set.
					if(StringUtils.isNullOrEmpty(device.macAddress)){
						device.macAddress=core.buildVirtualMac(remoteDevice.deviceInstanceID);
					}
					if(!StringUtils.isNullOrEmpty(remoteDevice.deviceInstanceID)) {
						device.printDevice.localDeviceId = remoteDevice.deviceInstanceID;
					}
					device.sysDescription = syncData.thinAgentClient.agentName + " " + syncData.thinAgentClient.agentVersion;
					device.printDevice.serialNo = remoteDevice.serialNo;
					device.model = remoteDevice.model;
					device.manufacturer = remoteDevice.manufacturer;
					// Clearing these bits by AND with the complement leaves every other warning
					// flag as it was.
					device.trackingWarningFlags &= ~TrackingWarningFlags.Mac.getValue();
					device.trackingWarningFlags &= ~TrackingWarningFlags.NotScanned.getValue();
					// Sets the same type on the local and the received object.
					device.deviceType = remoteDevice.deviceType = DeviceTypes.SCPushLocalAgent.getValue();
					device.extServiceTypes = AgentService.service_THINAGENT;										
					if(location != null){
						device.contactId = location.contactId;
					}					
					// Found devices keep syncResult 0 and are not passed to handleFoundDevice
					// again.
					if(deviceAdded) {
						switch(syncResult = AgentManager.getInstance().getDeviceHandler(this.agentId).handleFoundDevice(device,true,scSettings)) {
						case 1:
							LogHandler.getHandler(LogManager.logger).logThinAgent.info( String.format(ThreadLocalizer.getRestLocalizer().addManaged, device.name, device.ipAddress, device.manufacturer, device.model));
							break;
						case 2:
							LogHandler.getHandler(LogManager.logger).logThinAgent.info( String.format(ThreadLocalizer.getRestLocalizer().addUnmanaged, device.name, device.ipAddress, device.manufacturer, device.model));
							break;
						case 3:
							LogHandler.getHandler(LogManager.logger).logThinAgent.info( String.format(ThreadLocalizer.getRestLocalizer().addManaged, device.name, device.ipAddress, device.manufacturer, device.model));
							LogHandler.getHandler(LogManager.logger).logThinAgent.warning( String.format(ThreadLocalizer.getRestLocalizer().addNoLicense, device.name, device.ipAddress, device.manufacturer, device.model));
							break;
						case 4:
							LogHandler.getHandler(LogManager.logger).logThinAgent.warning( String.format(ThreadLocalizer.getRestLocalizer().addKnown, device.name, device.ipAddress, device.manufacturer, device.model));
							break;
						case 5:
							LogHandler.getHandler(LogManager.logger).logThinAgent.warning( String.format(ThreadLocalizer.getRestLocalizer().addFailed, device.name, device.ipAddress, device.manufacturer, device.model));
							break;
						case 6:
							LogHandler.getHandler(LogManager.logger).logThinAgent.warning( String.format(ThreadLocalizer.getRestLocalizer().addFailedGeneral, device.name, device.ipAddress, device.manufacturer, device.model));
							break;
						case 7:
							LogHandler.getHandler(LogManager.logger).logThinAgent.warning( String.format(ThreadLocalizer.getRestLocalizer().addIgnored, device.name, device.ipAddress, device.manufacturer, device.model));
							break;
						case 8:
							LogHandler.getHandler(LogManager.logger).logThinAgent.info( String.format(ThreadLocalizer.getRestLocalizer().addGroupCreated, device.name, device.ipAddress, device.manufacturer, device.model,device.manufacturer));
							break;
						}
					}
					// Same acceptance rule as the thin agent handler: results below 4, and 8,
					// update and persist the device and link it to the sending agent.
					if(syncResult < 4 || syncResult == 8) {
						core.updateLocalDeviceData(device, remoteDevice,false,null);		
						agentHandler.getThinAgentClients().addThinDevice(device.deviceId, syncData.agentId);
						agentHandler.getDeviceHandler().persistFetchedDeviceData(device);
					}
					// Only the up-sync time is set for local agent clients.
					if(syncData.thinAgentClient != null) {
						syncData.thinAgentClient.upSyncTimestamp = syncData.syncTimestamp;
					}
				}
			}
		   		
		} catch(Exception e) {
			if(remoteDevice != null) {
				LogHandler.getHandler(LogManager.logger).logThinAgent.severe("Failed to update local data for device: " + remoteDevice.deviceInstanceID + " source agent: " + syncData.agentId);
			}
			AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logThinAgent, e);
		} finally {
			// Only the client list is saved here, since this overload never opened the store.
			try {						
				agentHandler.getThinAgentClients().save("thinAgentClients", this.agentId);
			} catch (Exception e) {
				AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logThinAgent, e);
			}
		}


		return result;
	}
	
    
	/**
	 * Rewrites remote toner change and order references from origin ids to local ids, looked up
	 * first in the local in-memory lists and then in the store; references with no local match
	 * keep their value. Levels are matched per toner by toner id.
	 */
	private void fixReferenceIds(IAgentHandlers agentHandler,NetworkDevice remote, NetworkDevice local)throws Exception{
		// Always true, so every change and order gets its timestamp updated.
		boolean updateTimestamps=true;
		for (Toner toner : remote.printDevice.toners) {
    	//fremd ids retten/ausbessern!
			toner.tonerChanges.sortById();
			for(TonerChange change : toner.tonerChanges) {                		
				if(updateTimestamps){
					change.updateTimestamp();
				}
				if(local != null && local.printDevice != null){
					Toner tonerLocal = local.printDevice.toners.getById(toner.tonerId);
					if(tonerLocal != null){
						TonerLevel idLocal = tonerLocal.tonerLevels.getByOrigin(change.insertLevelId);
						if(idLocal == null){
							idLocal = agentHandler.getStoreHandler().getTonerLevelByOrigin(tonerLocal, change.insertLevelId);
						}
						if(idLocal != null){
							change.insertLevelId = idLocal.tonerLevelId;
						}
						idLocal = tonerLocal.tonerLevels.getByOrigin(change.changeLevelId);
						if(idLocal == null){
							idLocal = agentHandler.getStoreHandler().getTonerLevelByOrigin(tonerLocal, change.changeLevelId);
						}
						if(idLocal != null){
							change.changeLevelId = idLocal.tonerLevelId;
						}							
						PrintCounter idCounter = local.printDevice.counters.getByOrigin(change.insertCounterId);
						if(idCounter == null){
							idCounter = agentHandler.getStoreHandler().getPrintCounterByOrigin(local, change.insertCounterId);
						}
						if(idCounter != null){
							change.insertCounterId = idCounter.counterId;
						}
						idCounter = local.printDevice.counters.getByOrigin(change.changeCounterId);
						if(idCounter == null){
							idCounter = agentHandler.getStoreHandler().getPrintCounterByOrigin(local, change.changeCounterId);
						}
						if(idCounter != null){
							change.changeCounterId = idCounter.counterId;
						}						
					}
				}
			}  
			for(TonerOrder order : toner.tonerOrders){
				if(updateTimestamps){
					order.updateTimestamp();
				}
				if(local != null && local.printDevice != null){
					Toner tonerLocal = local.printDevice.toners.getById(toner.tonerId);
					if(tonerLocal != null){
						TonerLevel idLocal = tonerLocal.tonerLevels.getByOrigin(order.tonerLevelId);
						if(idLocal == null){
							idLocal = agentHandler.getStoreHandler().getTonerLevelByOrigin(tonerLocal, order.tonerLevelId);
						}
						if(idLocal != null){
							order.tonerLevelId = idLocal.tonerLevelId;
						}
						PrintCounter idCounter = local.printDevice.counters.getByOrigin(order.counterId);
						if(idCounter == null){
							idCounter = agentHandler.getStoreHandler().getPrintCounterByOrigin(local, order.counterId);
						}
						if(idCounter != null){
							order.counterId = idCounter.counterId;
						}						
					}
				}
			}
          
		}
		
	}

	/**
	 * For each incremental level: the remote id becomes the origin id when none is set, the local
	 * id is reset to 0, and then the id of the stored incremental level with that origin is taken
	 * if one exists; e.g. an old-format level with id 17 and origin 0 becomes origin 17 with id 0,
	 * or the stored level's id.
	 */
	private void fixIncLevelIds(IAgentHandlers agentHandler,TonerLevelList incTonerLevels,NetworkDevice local)throws Exception{
		boolean updateTimestamps=true;
		
		for(TonerLevel level : incTonerLevels) {
    		    			
			if(updateTimestamps){
				level.updateTimestamp();
			}
						
			if(level.originId == 0) {
				//deal with levels from old agent versions
				level.originId = level.tonerLevelId;
				level.tonerLevelId = 0;
			} else {
				//deal with all levels from new agent versions
				level.tonerLevelId = 0;
			}
						
			
			if(local != null && local.printDevice != null){
				Toner tonerLocal = local.printDevice.toners.getById(level.tonerId);
				if(tonerLocal != null){
					TonerLevel idLocal = agentHandler.getStoreHandler().getIncTonerLevelByOrigin(tonerLocal, level.originId);
					if(idLocal != null){
						level.tonerLevelId = idLocal.tonerLevelId;
					}
				}
			}
		}    			   
		
	}
	
	/**
	 * Turns the remote device's counter, alert and level ids into origin ids and gives each record
	 * the id of its local match, or 0 when there is none. Incremental levels are handled before
	 * the toners, so their matches are known when the last increase and decrease levels are looked
	 * up. On full syncs with incremental levels, unmatched levels get new ids in origin order.
	 */
	private void fixRemoteIds(IAgentHandlers agentHandler, NetworkDevice remote, NetworkDevice local, ThinAgentSyncData syncData)throws Exception{
		boolean updateTimestamps=true;
		if(remote.printDevice != null){
			// Counters are processed in id order.
			remote.printDevice.counters.sortById();
    	//fremd ids retten/ausbessern!
			for (PrintCounter counter : remote.printDevice.counters) {
				if(updateTimestamps){
					counter.updateTimestamp();
				}
				
				TCounter tCounter = null;
									
				// An origin of 0 marks the old format, where the remote counter id becomes the
				// origin and the toner counter stored under that id is reset to counter id 0.
				if(counter.originId == 0) {
					//deal with counters from old agent versions
					counter.originId = counter.counterId;
					counter.counterId = 0;
									
					if(counter.tCounters != null){
						tCounter = counter.tCounters.getById(counter.originId);
					}
					if(tCounter != null){
						//deal with device toner counters from old agent versions
						tCounter.counterId = counter.counterId;
						if(updateTimestamps){
							tCounter.updateTimestamp();
						}
					}
								
				}else{
					counter.counterId = 0;
				}
				
				//set local ids
				if(local != null && local.printDevice != null){
					PrintCounter idLocal = local.printDevice.counters.getByOrigin(counter.originId);
					if(idLocal == null){
						idLocal = agentHandler.getStoreHandler().getPrintCounterByOrigin(local, counter.originId);
					}
					if(idLocal != null){
						counter.counterId = idLocal.counterId;
		                              
                        // The local counter's toner counter stored under the remote origin id is
                        // pointed at the local counter id.
                        if(counter.tCounters != null && idLocal.tCounters != null){
							TCounter idTLocal = idLocal.tCounters.getById(counter.originId);
							if(idTLocal != null){
								idTLocal.counterId = counter.counterId;
							}									
						}
					}
				}
			}
			
			remote.printDevice.alerts.sortById();
			for(DeviceAlert alert : remote.printDevice.alerts){
				if(updateTimestamps){
					alert.updateTimestamp();
				}
				//for alerts we later change the alertid to the local one
				if(alert.originId == 0){
					alert.originId = alert.alertId;
					alert.alertId = 0;
				}else{
					alert.alertId = 0;
				}
				
				if(local != null && local.printDevice != null){
					DeviceAlert idLocal = local.printDevice.alerts.getByOrigin(alert.originId);
					if(idLocal == null){
						idLocal = agentHandler.getStoreHandler().getAlertByOrigin(local, alert.originId);
					}
					if(idLocal != null && idLocal != null){
						//now we set it to the local one, a new one if we have a new origin alert, or the already existing local one if we got it
						alert.alertId = idLocal.alertId;							
					}
				}
			}
			
			// Done before the toner loop, because the last increase and decrease lookups below
			// search this list by origin id.
			if(syncData.incTonerlevels != null) {
				syncData.incTonerlevels.sortById();
				fixIncLevelIds(agentHandler, syncData.incTonerlevels, local);			
			}
								
			for (Toner toner : remote.printDevice.toners) {
				if(updateTimestamps){
					toner.updateTimestamp();
				}
				toner.tonerLevels.sortById();
				toner.tonerChanges.sortById();
				
				TonerLevelList combined = null;
				boolean preAssignIds = false;
				
				//here we fix the missed extra levels from this set and give them a new id before using them here. 
				if(syncData.incTonerlevels != null && syncData.fullSync == true) {
					//combine with incrementals					
					combined = syncData.incTonerlevels.getByTonerId(toner.tonerId);
					if(combined.size() > 0) {
						preAssignIds = true;
					}
				}
				
				if(preAssignIds) {
					//we only need ids for levels which are not yet assigned by the agent
					combined.addAll(toner.tonerLevels);
				}		
				
				for(TonerLevel level : toner.tonerLevels){
					
					if(updateTimestamps){
						level.updateTimestamp();
					}
					// Same origin rule as for counters: an old-format level takes its id as
					// origin, and every level's id is reset to 0 before the local match is looked
					// up.
					if(level.originId == 0) {
						//deal with levels from old agent versions
						level.originId = level.tonerLevelId;
						level.tonerLevelId = 0;
					} else {
						//deal with all levels from new agent versions
						level.tonerLevelId = 0;
					}
					
					if(local != null && local.printDevice != null){
						Toner tonerLocal = local.printDevice.toners.getById(toner.tonerId);
						if(tonerLocal != null){
							TonerLevel idLocal = tonerLocal.tonerLevels.getByOrigin(level.originId);
							if(idLocal == null){
								idLocal = agentHandler.getStoreHandler().getTonerLevelByOrigin(tonerLocal, level.originId);
							}
							if(idLocal != null){
								level.tonerLevelId = idLocal.tonerLevelId;
							}
						}
					}
				}
				
				if(preAssignIds) {
					//assign new local ids in origin order to levels without one
					combined.sortByOriginId();
					for(TonerLevel level : combined) {
						if(level.tonerLevelId == 0) {
							level.tonerLevelId = agentHandler.getStoreHandler().getStore().getIdManager().getTonerLevelId();
						}
					}
				}
				
				
				// Extra toner data from the package is applied once the toner's ids are settled.
				syncData.tonerExtraData.useTonerExtraData(toner,syncData);
									
				// The last decrease and increase levels get the same origin normalisation, but
				// their local id comes first from this package's incremental levels and then from
				// the stored incremental levels.
				if(toner.lastIncLevelDecrease != null) {
					if(updateTimestamps){								
						toner.lastIncLevelDecrease.updateTimestamp();
					}
					
					if(toner.lastIncLevelDecrease.originId == 0){
						//deal with levels from old agent versions
						toner.lastIncLevelDecrease.originId = toner.lastIncLevelDecrease.tonerLevelId;
						toner.lastIncLevelDecrease.tonerLevelId = 0;
					}else{
						//deal with all levels from new agent versions
						toner.lastIncLevelDecrease.tonerLevelId = 0;
					}
					
					if(local != null && local.printDevice != null){
						Toner tonerLocal = local.printDevice.toners.getById(toner.tonerId);
						if(tonerLocal != null){
							// Without incremental levels in the package the lookup goes straight
							// to the store.
							TonerLevel idLocal = syncData.incTonerlevels != null ? syncData.incTonerlevels.getByOrigin(toner.lastIncLevelDecrease.originId) : null;
							if(idLocal == null){
								idLocal = agentHandler.getStoreHandler().getIncTonerLevelByOrigin(tonerLocal, toner.lastIncLevelDecrease.originId);
							}
							if(idLocal != null){
								toner.lastIncLevelDecrease.tonerLevelId = idLocal.tonerLevelId;
							}
						}
					}	
				}
				
				// Same handling as the decrease level above, applied to the last increase level.
				if(toner.lastIncLevelIncrease != null){
					if(updateTimestamps){								
						toner.lastIncLevelIncrease.updateTimestamp();
					}
					if(toner.lastIncLevelIncrease.originId == 0){
						//deal with levels from old agent versions
						toner.lastIncLevelIncrease.originId = toner.lastIncLevelIncrease.tonerLevelId;
						toner.lastIncLevelIncrease.tonerLevelId = 0;
					}else{
						//deal with all levels from new agent versions
						toner.lastIncLevelIncrease.tonerLevelId = 0;
					}
					
					if(local != null && local.printDevice != null){
						Toner tonerLocal = local.printDevice.toners.getById(toner.tonerId);
						if(tonerLocal != null){
							TonerLevel idLocal = syncData.incTonerlevels != null ? syncData.incTonerlevels.getByOrigin(toner.lastIncLevelIncrease.originId) : null;
							if(idLocal == null){
								idLocal = agentHandler.getStoreHandler().getIncTonerLevelByOrigin(tonerLocal, toner.lastIncLevelIncrease.originId);
							}
							if(idLocal != null){
								toner.lastIncLevelIncrease.tonerLevelId = idLocal.tonerLevelId;
							}
						}				
					}
				}
			}
		}
	}

}
