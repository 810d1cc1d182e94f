package components.core.snmp;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceAlertList;
import components.core.handler.LogHandler;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.snmp.SnmpAPI;
import components.snmp.SnmpException;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SnmpCore {
	private Logger snmpLog = null;

	private SnmpAPI snmpAPI;
	private Pattern indexPattern = Pattern.compile("^.*\\.(.*$)");

	/**
	 * Gets Device Alerts via SNMP Walk + Get OIDs.
	 * The alert codes are walked, then the additional info of every alert is read with an SNMP Get.
	 * All fetched alerts are handed as a DeviceAlertList to the PrintDevice-Alert Handler.
	 * 
	 * @see SnmpCore#getNewRequest(NetworkDevice)
	 * 
	 * @param device <NetworkDevice> Network Device to query
	 * @param request <SnmpRequest> Request to make, a new one is created if null
	 * @return <Boolean> always true
	 * @throws UnknownHostException 
	 * @throws SnmpException
	 * @throws Exception
	 */
	public boolean getDeviceAlerts(NetworkDevice device, SnmpRequest request) throws UnknownHostException, SnmpException, Exception {
		boolean sessionFlag = false;
		boolean successFlag = true;
		
		if(snmpLog.getLevel() == Level.FINE) {
			this.snmpLog.fine("Executing "+TraceUtils.getMethodName(0)+" for Device: "+device.ipAddress);
		}

		if(device.snmpDebug) {
			snmpLog.info("Executing "+TraceUtils.getMethodName(0)+" for Device: "+device.ipAddress);
		}
		try{
			device.getWriteLock(this.snmpLog);
						
			// Create SnmpRequest if none passed
			if(request == null) {
				request = this.getNewRequest(device);
				sessionFlag = true;
			}
			
			DeviceDefinition deviceDefinition = DefinitionCache.getInstance(
					ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);
			
			int prtAlertIndex = device.mainDeviceIndex;
			if(!StringUtils.isNullOrEmpty(deviceDefinition.prtAlertIndex)) {
				prtAlertIndex = Integer.parseInt(deviceDefinition.prtAlertIndex);
			}
			
			// Create SNMP Walk Request
			request.resetOIDs();
			// Walk
			request.addOID(deviceDefinition.oidPrtAlertCode.replace("?", String.valueOf(prtAlertIndex)).replace(".*", ""));
			SnmpResult result = this.snmpAPI.snmpWalk(request);
			DeviceAlertList fetchedAlerts = new DeviceAlertList(device);
			
			DeviceAlert alert;
			Matcher matcher;
			for(SnmpPDU p : result.getResultList().values()) {
				
				// Create a new DeviceAlert with ID of device
				alert = new DeviceAlert(device);
				alert.updateDeviceId(device.deviceId);
				
				matcher = this.indexPattern.matcher(p.getOidNumber());
				matcher.find();
				alert.alertIndex = Integer.parseInt(matcher.group(1));
				
				alert.alertCode = p.getValueAsInt();
				
				// Get additional info for Alert
				request.resetOIDs();
				String oid1 = request.addOID(deviceDefinition.oidDeviceUptime.replace("?", String.valueOf(prtAlertIndex)));
				String oid2 = request.addOID(deviceDefinition.oidPrtAlertServerityLevel.replace("?", 
						String.valueOf(prtAlertIndex)).replace("*", String.valueOf(alert.alertIndex)));
				String oid3 = request.addOID(deviceDefinition.oidPrtAlertTrainingLevel.replace("?", 
						String.valueOf(prtAlertIndex)).replace("*", String.valueOf(alert.alertIndex)));
				String oid4 = request.addOID(deviceDefinition.oidPrtAlertGroup.replace("?", 
						String.valueOf(prtAlertIndex)).replace("*", String.valueOf(alert.alertIndex)));
				String oid5 = request.addOID(deviceDefinition.oidPrtAlertGroupIndex.replace("?", 
						String.valueOf(prtAlertIndex)).replace("*", String.valueOf(alert.alertIndex)));
				String oid6 = request.addOID(deviceDefinition.oidPrtAlertDescription.replace("?", 
						String.valueOf(prtAlertIndex)).replace("*", String.valueOf(alert.alertIndex)));
				String oid7 = request.addOID(deviceDefinition.oidPrtAlertTime.replace("?", 
						String.valueOf(prtAlertIndex)).replace("*", String.valueOf(alert.alertIndex)));
				String oid8 = request.addOID(deviceDefinition.oidPrtAlertLocation.replace("?", 
						String.valueOf(prtAlertIndex)).replace("*", String.valueOf(alert.alertIndex)));
				// GET
				result = this.snmpAPI.snmpGet(request);
				if(result.getResultList().containsKey(oid1)) {
					alert.sysUpTime = result.getResultList().get(oid1).getValueAsLong();
				}
				
				if(result.getResultList().containsKey(oid2)) {
					alert.alertLevel = result.getResultList().get(oid2).getValueAsInt(-1);
				}
				if(result.getResultList().containsKey(oid3)) {
					alert.alertTrainingLevel = result.getResultList().get(oid3).getValueAsInt(-1);
				}
				
				if(result.getResultList().containsKey(oid4)) {
					alert.alertGroup = result.getResultList().get(oid4).getValueAsInt(-1);
				}
				if(result.getResultList().containsKey(oid5)) {
					alert.alertGroupIndex = result.getResultList().get(oid5).getValueAsInt(-1);
				}
				if(result.getResultList().containsKey(oid6)) {
					if(result.getResultList().get(oid6).getByteValue() != null) {
						alert.alertDescription = getEncodedString(result.getResultList().get(oid6).getByteValue(), device.printDevice.encoding, true);
						alert.alertDescription = StringUtils.cleanMibString(alert.alertDescription);
					} else {
						alert.alertDescription = "";
					}
				}
				
				if(result.getResultList().containsKey(oid8)) {
					alert.alertLocation = result.getResultList().get(oid8).getValueAsInt(0);
				}
				
				if(result.getResultList().containsKey(oid7)) {
					try{
						alert.alertTime = result.getResultList().get(oid7).getValueAsLong();
						// Calculate real time the Alert happened
						alert.calculateAlertTime();	
					} catch (Exception e) {
						alert.alertRealTime = new Timestamp(new Date().getTime());
					}
				} else {
					/*  Use Record time as AlertRealTime
					 *  if prtAlertTime is not supported
					 */
					alert.alertRealTime = new Timestamp(new Date().getTime());
				}
				
				// Record the displayed text on the alerting device
				try{
					alert.displayText = device.printDevice.console.displayText();			
				} catch (Exception e) { }
				
				// Update alert timestamp
				alert.updateTimestamp();
				
				if (!RuntimeUtils.getInstance().skipAlerts) {
					// Add new Alert to existing Alert List
					fetchedAlerts.add(alert);
				}
			}
			
			// release the lock while the alert handler runs
			device.releaseWriteLock(this.snmpLog);
			device.printDevice.alerts.updateAlerts(fetchedAlerts, ConfigManager.getCurrentConfig().getAgentId(), 
					request, false, deviceDefinition, this.snmpLog);
			device.getWriteLock(this.snmpLog);
			
			device.printDevice.lastAlertsUpdate = new Timestamp(new Date().getTime());
			device.trackingWarningFlags &= ~TrackingWarningFlags.Alerts.getValue();
			
		} finally {
			if(request != null && sessionFlag) {
				request.closeSession();
			}
			
			device.releaseWriteLock(this.snmpLog);
		}
		
		return successFlag;
	}
	
	/**
	 * Analyzes the given Result for Trap Data, then adds it to the Alert-Handler
	 * 
	 * @param device <NetworkDevice> NetworkDevice to query
	 * @param result <SnmpResult> Results of the Trap Messages
	 * @param request <SnmpRequest> SnmpRequest for this Device
	 * @return <boolean> always true
	 * @throws Exception
	 */
	public boolean handleTrap (NetworkDevice device, SnmpResult result,  SnmpRequest request) throws Exception {
		boolean successFlag = true;
		boolean sessionFlag = false;
		
		if(snmpLog.getLevel() == Level.FINE) {
			snmpLog.fine("Executing "+TraceUtils.getMethodName(0)+" for Device: "+device.ipAddress);
		}

		if(device.snmpDebug) {
			snmpLog.info("Executing "+TraceUtils.getMethodName(0)+" for Device: "+device.ipAddress);
		}
				
		try {
			if(request == null) {
				request = this.getNewRequest(device);
				sessionFlag = true;
			}
			
			device.getWriteLock(this.snmpLog);
			
			DeviceDefinition deviceDefinition = DefinitionCache.getInstance(
					ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);
			
			DeviceAlertList fetchedAlerts = new DeviceAlertList(device);
			
			int alertIndex = -1;
			String oidTime = request.addOID(deviceDefinition.oidDeviceUptime);
			long upTime = 0;
			
			Matcher matcher;
			for(SnmpPDU p : result.getResultList().values()) {
				if(p.getOidNumber().contains(".1.3.6.1.6.3.1.1.4.1.0")) {
					continue;
				} else if(p.getOidNumber().contains(oidTime)) {
					upTime = p.getValueAsLong();
				} else if (p.getOidNumber().contains(".1.3.6.1.2.1.43.18.1.1.7")) {
					matcher = indexPattern.matcher(p.getOidNumber());
					matcher.find();
					
					int index = Integer.parseInt(matcher.group(1));
					if(index != alertIndex && index > 0) {
						alertIndex = index;
						
						DeviceAlert alert = new DeviceAlert(device);
						alert.alertByTrap = true;
						alert.updateDeviceId(device.deviceId);
						
						alert.alertIndex = alertIndex;
						alert.sysUpTime = upTime;
						alert.trapType = result.getTrapType();
						alert.privateTrapType = result.getSpecificTrapType();
						alert.alertTime = result.getTrapTime();
						
						// Create Snmp Request and add oids - later read values in "result"
						request.resetOIDs();
						String oid1 = request.addOID(deviceDefinition.oidPrtAlertCode.replace("?",
								String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(alert.alertIndex)));
						String oid2 = request.addOID(deviceDefinition.oidPrtAlertServerityLevel.replace("?",
								String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(alert.alertIndex)));
						String oid3 = request.addOID(deviceDefinition.oidPrtAlertTrainingLevel.replace("?",
								String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(alert.alertIndex)));
						String oid4 = request.addOID(deviceDefinition.oidPrtAlertGroup.replace("?",
								String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(alert.alertIndex)));
						String oid5 = request.addOID(deviceDefinition.oidPrtAlertGroupIndex.replace("?",
								String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(alert.alertIndex)));
						String oid6 = request.addOID(deviceDefinition.oidPrtAlertLocation.replace("?",
								String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(alert.alertIndex)));
						String oid7 = request.addOID(deviceDefinition.oidPrtAlertTime.replace("?",
								String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(alert.alertIndex)));
						request.resetOIDs();
						String oid8 = request.addOID(deviceDefinition.oidPrtAlertDescription.replace("?",
								String.valueOf(device.mainDeviceIndex)).replace("*", String.valueOf(alert.alertIndex)));
						
						if(result.getResultList().containsKey(oid1)) {
							alert.alertCode = result.getResultList().get(oid1).getValueAsInt();
						}
						
						if(result.getResultList().containsKey(oid2)) {
							alert.alertLevel = result.getResultList().get(oid2).getValueAsInt();
						}
						if(result.getResultList().containsKey(oid3)) {
							alert.alertTrainingLevel = result.getResultList().get(oid3).getValueAsInt();
						}
						
						if(result.getResultList().containsKey(oid4)) {
							alert.alertGroup = result.getResultList().get(oid4).getValueAsInt();
						}
						if(result.getResultList().containsKey(oid5)) {
							alert.alertGroupIndex = result.getResultList().get(oid5).getValueAsInt();
						}
						
						if(result.getResultList().containsKey(oid6)) {
							alert.alertLocation = result.getResultList().get(oid6).getValueAsInt(0);
						}
												
						if(alert.alertTime == 0) {
							if(result.getResultList().containsKey(oid7)) {
								try{
									alert.alertTime = result.getResultList().get(oid7).getValueAsLong();
									// Calculate real time the Alert happened
									alert.calculateAlertTime();	
								} catch (Exception e) {
									this.snmpLog.warning("Failed to convert Alert Time: "+ result.getResultList().get(oid7).getValue());
									alert.alertRealTime = new Timestamp(new Date().getTime());	
								}
							} else {
								/*  Use Record time as AlertRealTime
								 *  if prtAlertTime is not supported
								 */
								alert.alertRealTime = new Timestamp(new Date().getTime());
							}
						} else {
							try{
								// Calculate real time the Alert happened
								alert.calculateAlertTime();	
							} catch (Exception e) {
								this.snmpLog.warning("Failed to convert Alert Time: "+ result.getResultList().get(oid7).getValue());
								alert.alertRealTime = new Timestamp(new Date().getTime());	
							}
						}
						
						if(result.getResultList().containsKey(oid8)) {
							if(result.getResultList().containsKey(oid8)) {
								if(result.getResultList().get(oid8).getByteValue() != null) {
									alert.alertDescription = getEncodedString(result.getResultList().get(oid8).getByteValue(), device.printDevice.encoding, true);
								} else {
									alert.alertDescription = "";
								}
							}
						} else {
							//If there is no description add a SNMP Get to fetch the additional info
							result = this.snmpAPI.snmpGet(request);
							if(result.getResultList().containsKey(oid8)) {
								if(result.getResultList().get(oid8).getByteValue() != null) {
									alert.alertDescription = getEncodedString(result.getResultList().get(oid8).getByteValue(), device.printDevice.encoding, true);
								} else {
									alert.alertDescription = "";
								}
							}
						}
						
						alert.recordTimestamp = new Timestamp(new Date().getTime());
						
						if(alert.alertCode > -1) {
							fetchedAlerts.add(alert);
						}

						LogHandler.getHandler(LogManager.logger).logTrap.info(
								"SNMP TrapReceiver received Alert: "+alert.toString()+" for Device: "+device.ipAddress);
					}
				}
			}
			// Read Console, then hand the alerts to the handler
			this.getDeviceConsole(device, request);
			
			device.printDevice.alerts.updateAlerts(fetchedAlerts, ConfigManager.getCurrentConfig().getAgentId(), 
					request, true, deviceDefinition, this.snmpLog);
			device.printDevice.lastAlertsUpdate = new Timestamp(new Date().getTime());
			
			// Read the device status
			this.getDeviceStatus(device, request); 
			
			// Persist the updated data from the Device
			AgentManager.getInstance().getDeviceHandler(ConfigManager.getCurrentConfig().getAgentId()).persistFetchedDeviceData(
					device, true, true, false, false, true, true, true );
		} finally {
			if(request != null && sessionFlag) {
				request.closeSession();
			}
			device.releaseWriteLock(this.snmpLog);
		}
		
		return successFlag;
	}

	/**
	 * This will set the contact stored in device object to the device.
	 * If the device rejects the value with error code 10,
	 * the set is retried with umlauts substituted.
	 */
	public boolean setSNMPContact(NetworkDevice device, SnmpRequest request) throws UnknownHostException, SnmpException, Exception {
		boolean sessionFlag = false;
		boolean successFlag = true;

		if (this.snmpLog.getLevel() == Level.FINE) {
			this.snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}

		if (device.snmpDebug) {
			this.snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}

		try {

			if (request == null) {
				request = this.getNewRequest(device);
				sessionFlag = true;
			}

			DeviceDefinition deviceDefinition = DefinitionCache.getInstance(
					ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

			request.resetOIDs();

			request.addOIDValueByte(deviceDefinition.oidDeviceContact.replace("?",
					String.valueOf(device.mainDeviceIndex)).replace(".*", ""),
					device.contact.getBytes(), "STRING");
			SnmpResult result = this.snmpAPI.snmpSet(request);

			if (result.getErrorCode() == 10) {
				request.resetOIDs();
				String contact = StringUtils.substituteUmlauts(device.contact);
				request.addOIDValue(deviceDefinition.oidDeviceContact.replace("?",
						String.valueOf(device.mainDeviceIndex)).replace(".*", ""), contact, "STRING");
				result = this.snmpAPI.snmpSet(request);
			}

			if (!StringUtils.isNullOrEmpty(result.getError())) {
				throw new SnmpException("SNMPContact -> " + result.getError());
			}

		} finally {
			if (request != null && sessionFlag) {
				request.closeSession();
			}
		}
		return successFlag;
	}

	/**
	 * This will set the location stored in device object to the device.
	 * If the device rejects the value with error code 10,
	 * the set is retried with umlauts substituted.
	 */
	public boolean setSNMPLocation(NetworkDevice device, SnmpRequest request) throws UnknownHostException, SnmpException, Exception {
		boolean sessionFlag = false;
		boolean successFlag = true;

		if (this.snmpLog.getLevel() == Level.FINE) {
			this.snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}

		if (device.snmpDebug) {
			this.snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}

		try {

			if (request == null) {
				request = this.getNewRequest(device);
				sessionFlag = true;
			}

			DeviceDefinition deviceDefinition = DefinitionCache.getInstance(
					ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

			request.resetOIDs();

			request.addOIDValueByte(deviceDefinition.oidDeviceLocation.replace("?",
					String.valueOf(device.mainDeviceIndex)).replace(".*", ""),
					device.location.getBytes(), "STRING");
			SnmpResult result = this.snmpAPI.snmpSet(request);

			if (result.getErrorCode() == 10) {
				request.resetOIDs();
				String location = StringUtils.substituteUmlauts(device.location);
				request.addOIDValue(deviceDefinition.oidDeviceLocation.replace("?",
						String.valueOf(device.mainDeviceIndex)).replace(".*", ""), location, "STRING");
				result = this.snmpAPI.snmpSet(request);
			}

			if (!StringUtils.isNullOrEmpty(result.getError())) {
				throw new SnmpException("SNMPLocation -> " + result.getError());
			}

		} finally {
			if (request != null && sessionFlag) {
				request.closeSession();
			}
		}
		return successFlag;
	}

	/**
	 * This will set the inventory stored in device object to the device.
	 */
	public boolean setSNMPInventory(NetworkDevice device, SnmpRequest request) throws UnknownHostException, SnmpException, Exception {
		boolean sessionFlag = false;
		boolean successFlag = true;

		if (this.snmpLog.getLevel() == Level.FINE) {
			this.snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}

		if (device.snmpDebug) {
			this.snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}

		try {
			if (request == null) {
				request = this.getNewRequest(device);
				sessionFlag = true;
			}

			DeviceDefinition deviceDefinition = DefinitionCache.getInstance(
					ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);
			request.resetOIDs();

			request.addOIDValue(deviceDefinition.oidDeviceInventory, device.printDevice.inventoryNo, "STRING");
			SnmpResult result = this.snmpAPI.snmpSet(request);

			if (!StringUtils.isNullOrEmpty(result.getError())) {
				throw new SnmpException("SNMPInventory -> " + result.getError());
			}

		} finally {
			if (request != null && sessionFlag) {
				request.closeSession();
			}
		}

		return successFlag;
	}

}
