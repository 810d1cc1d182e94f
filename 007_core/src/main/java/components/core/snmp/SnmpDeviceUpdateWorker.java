/*
 * Refreshes one NetworkDevice over SNMP on its own thread, as one of several workers that share a
 * CountDownLatch for a job. run first finds a working SNMP setting and opens an SnmpRequest. If
 * the device has no setting yet, it tries every configured setting, then V1 copies of the combined
 * V2c/V1 settings. It then calls SnmpCore fetch methods in a fixed order, chosen by the device's
 * updateOptions flags, and each call writes its results into the device. Most fetch failures are
 * logged and recorded as trackingWarningFlags bits so the sequence goes on, while most timeouts
 * abort the update and mark the device offline.
 */
package components.core.snmp;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.core.configuration.SnmpSetting;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.enums.DeviceStatus;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.PrinterStatus;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceAlertList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.locale.ThreadLocalizer;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.snmp.injector.SnmpDataInjector;
import components.snmp.SnmpException;
import components.snmp.SnmpRequest;
import components.snmp.SnmpVersionEnum;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

/**
 * Holds one session at a time in request, which is replaced as settings are tried, reopened after
 * a lost session and swapped for a write request. Whichever request is current when run ends is
 * closed in the finally block.
 */
class SnmpDeviceUpdateWorker extends Thread {
    /**
     * Taken from snmpCore by both constructors, so job-level messages from every worker of that
     * core go to the same logger.
     */
    public Logger snmpLog = null;
    public NetworkDevice device;
    private SnmpCore snmpCore;
    private String locale;
    public int jobId;
    /**
     * Shared by all workers of one job; each worker counts it down once, in the finally block of
     * run, so the count reaches zero only after every worker has ended.
     */
    public CountDownLatch countDown;
    /**
     * Stays null until the first setting is tried; the finally block checks for null before
     * closing it.
     */
    public SnmpRequest request = null;
    /**
     * The default of 5 equals Thread.NORM_PRIORITY; the value is only applied inside run, to the
     * worker's own thread.
     */
    private int threadPrio = 5;

    /**
     * Uses normal thread priority; otherwise identical to the constructor that takes a priority.
     */
    SnmpDeviceUpdateWorker(SnmpCore snmpCore, NetworkDevice device, CountDownLatch countDown, int jobId, String locale){
        this.device = device;
        this.snmpCore = snmpCore;
        this.countDown = countDown;
        this.jobId = jobId;
        this.locale=locale;
        this.threadPrio=Thread.NORM_PRIORITY;
        this.snmpLog=this.snmpCore.getSnmpLog();
    }

    /**
     * threadPrio is passed to Thread.setPriority in run, so it must lie between
     * Thread.MIN_PRIORITY and Thread.MAX_PRIORITY.
     */
    SnmpDeviceUpdateWorker(SnmpCore snmpCore, NetworkDevice device, CountDownLatch countDown, int jobId, String locale, int threadPrio){
        this.device = device;
        this.snmpCore = snmpCore;
        this.countDown = countDown;
        this.jobId = jobId;
        this.locale=locale;
        this.threadPrio=threadPrio;
        this.snmpLog=this.snmpCore.getSnmpLog();
    }

    @Override
    public void run() {
        // The locale is thread-bound, so it is set first; localized texts such as
        // knownPrinterFound are then formatted in the job's locale.
        ThreadLocalizer.setLocaleString(this.locale);
        Thread.currentThread().setName("SNMP: " + device.ipAddress);
        Thread.currentThread().setPriority(threadPrio);
        String lastFunction="";
        try{
            // A printer that needs a license but has none is skipped. The return still passes
            // through finally, so the latch is counted down and data may still be persisted.
            if(device.useLicense && !device.hasLicense && device.isPrinter()){
                snmpLog
                        .info(String
                                .format("Skipped SNMP JobId: %d Update Device: %s. No License!!!", jobId, device.getDeviceLogEntry()));
                return;
            }
            snmpLog.fine(String.format("SNMP JobId: %d Update Device: %s", jobId, device.getDeviceLogEntry()));
            boolean configAssigned = false;
            SnmpSetting v1Config = null;
            // A snmpConfigId of "-1" means no setting is assigned yet. The first configured
            // setting whose reachability check passes is kept, and its id is stored on the device
            // so later runs take the else branch.
            if (device.snmpConfigId.equals(String.valueOf(-1))) {
                for (SnmpSetting snmpConfig : AgentManager.getInstance().getConfigHandler(ConfigManager.getCurrentConfig().getAgentId()).getSnmpConfig().snmpSettings) {
                    request = snmpCore.getNewRequest(device, snmpConfig);
                    // The third argument is true for every setting whose version is anything other
                    // than the combined V2c_V1 value.
                    if (snmpCore.checkDeviceIsReachable(device, request, (request.getConfig().getVersion() != SnmpVersionEnum.V2c_V1.getValue()), jobId)) {
                        configAssigned = true;
                        device.snmpConfigId = ((SnmpSetting) request.getConfig()).getSnmpConfigId();
                        break;
                    }
                }
                // Second pass, only when no setting answered: each combined V2c/V1 setting is
                // retried as a new SnmpSetting forced to V1, so setVersion acts on the new object
                // and not on the listed one.
                if (!configAssigned) {
                    for (SnmpSetting snmpConfig : AgentManager.getInstance().getConfigHandler(ConfigManager.getCurrentConfig().getAgentId()).getSnmpConfig().snmpSettings) {
                        if (snmpConfig.getVersion() != SnmpVersionEnum.V2c_V1.getValue()) {
                            continue;
                        }
                        v1Config = new SnmpSetting(snmpConfig);
                        v1Config.setVersion(SnmpVersionEnum.V1.getValue());
                        // The session from the previous attempt is closed before request is
                        // overwritten; otherwise it would never reach the close in finally.
                        if (request != null) {
                            request.closeSession();
                        }
                        request = snmpCore.getNewRequest(device, v1Config);
                        if (snmpCore.checkDeviceIsReachable(device, request, true, jobId)) {
                            configAssigned = true;
                            device.snmpConfigId = ((SnmpSetting) request.getConfig()).getSnmpConfigId();
                            break;
                        }
                        // Reset after a failed attempt, so after the loop v1Config is non-null
                        // only if a V1 copy answered. The setManagement step reuses that copy for
                        // its write request.
                        v1Config = null;
                    }
                }
                // No setting answered. The update ends here without setting isReachable, so the
                // device keeps its previous reachability value.
                if (!configAssigned) {
                    return;
                }
            } else {
                // With a setting already assigned, only one fallback exists: a failed check on a
                // combined V2c_V1 setting is retried once as a V1 copy, and any other failure ends
                // the update.
                request = snmpCore.getNewRequest(device);
                if (!snmpCore.checkDeviceIsReachable(device, request, (request.getConfig().getVersion() != SnmpVersionEnum.V2c_V1.getValue()), jobId)) {
                    if (request.getConfig().getVersion() != SnmpVersionEnum.V2c_V1.getValue()) {
                        return;
                    }
                    v1Config = new SnmpSetting((SnmpSetting) request.getConfig());
                    v1Config.setVersion(SnmpVersionEnum.V1.getValue());
                    if (request != null) {
                        request.closeSession();
                    }
                    request = snmpCore.getNewRequest(device, v1Config);
                    if (!snmpCore.checkDeviceIsReachable(device, request, true, jobId)) {
                        return;
                    }
                }
            }
            // The phase-2 timeout is set only after the reachability check, so the check runs with
            // the request's original timeout and only the data requests use the phase-2 value.
            if (((SnmpSetting) request.getConfig()).isUsePhase2Timeout()) {
                request.setTimeout(((SnmpSetting) request.getConfig()).getSnmpPhase2Timeout());
            }
            // With validateMac, a false result from validateDevice ends the update.
            // validateMacExists validates only when a MAC is already stored, so a device with no
            // MAC passes unchecked.
            if (device.updateOptions.validateMac) {
                if (!snmpCore.validateDevice(device, request)) {
                    return;
                }
            }
            if (device.updateOptions.validateMacExists) {
                if (!StringUtils.isNullOrEmpty(device.macAddress)) {
                    if (!snmpCore.validateDevice(device, request)) {
                        return;
                    }
                }
            }
            // Type and index are read again when requested, or when the stored identity is
            // incomplete. That means manufacturer "LINUX" in any case (for example "linux"), an
            // empty manufacturer or model, or model "mfp" in any case.
            if (device.updateOptions.type) {
                snmpCore.getDeviceTypeAndIndex(device, request);
            } else if (StringUtils.isEqualTextCI(device.manufacturer, "LINUX")) {
                snmpCore.getDeviceTypeAndIndex(device, request);
            } else if (StringUtils.isNullOrEmpty(device.manufacturer)) {
                snmpCore.getDeviceTypeAndIndex(device, request);
            } else if (StringUtils.isNullOrEmpty(device.model)) {
				snmpCore.getDeviceTypeAndIndex(device, request);
			} else if (device.model.equalsIgnoreCase("mfp")) {
				snmpCore.getDeviceTypeAndIndex(device, request);
			}
            
            // For the local agent device type, only counters and status are fetched, and the
            // method then returns. Covers, toners, trays, alerts, the write step and the final
            // isReachable = true are all skipped.
            if(device.deviceType == DeviceTypes.KyoLocalAgent.getValue()){
            	//update details for KYO LocalAgent
            	
            	//get counter data
				try {
					if (device.updateOptions.counters) {
						if (device.isPrinter()) {
							snmpCore.getKyoLocalAgentCounterData(device, request);
						}
					}
				} catch (SnmpException e) {
					// Each step keeps the same rule: an SnmpException caused by a TimeoutException
					// is rethrown to the outer catch, which marks the device offline and skips
					// every later step. Any other cause is logged, and the update continues.
					if (e.getCause() instanceof TimeoutException) {
						throw e;
					} else {
						AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
					}
				}
				
				try {
					if (device.updateOptions.status) {
						if (device.isPrinter()) {
							snmpCore.getKyoLocalAgentStatus(device, request);
						}
					}
				} catch (SnmpException e) {
					if (e.getCause() instanceof TimeoutException) {
						throw e;
					} else {
						 AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
					}
				}
				// a KYO LocalAgent gets no further updates
				return;
            	
            } else {
            	//Non-Kyo LocalAgent
            
	            try{
	            	if (device.isPrinter()){
	            		// Failures here and in the description steps set no trackingWarningFlags
	            		// bit; they are only logged.
	            		snmpCore.getPrintDeviceEncoding(device, request);
	            	}
	            }catch (SnmpException e){
	            	if (e.getCause() instanceof TimeoutException){
	            		
	            		throw e;
	            	} else {            		 
	            		AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
	            	}
	            }
	                    
	            // NOTE: If not detected, device remains unchanged!
	            try {
	                // Only devices whose type was recognised get their description refreshed; a
	                // device of type Unknown keeps its stored description.
	                if (device.updateOptions.description && device.deviceType != DeviceTypes.Unknown.getValue()) {
	                    snmpCore.getDeviceInformations(device, request);
	                }
	            } catch (SnmpException e) {
	                if (e.getCause() instanceof TimeoutException) {                    
	                    throw e;
	                } else {
	                	AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
	                }
	            }
	            try {
	                if (device.updateOptions.printerDescription) {
	                    if (device.isPrinter()) {
							// A printer without a deviceId is first looked up by MAC among the
							// agent's known devices. On a match, the known identity is copied over
							// and the method returns before any further SNMP fetches. isReachable
							// is not set in that case.
							if (StringUtils.isNullOrEmpty(device.deviceId)) {
								//check if this MAC has already been scanned
								try {
									NetworkDevice existingDevice = AgentManager.getInstance().getDeviceHandler(ConfigManager.getCurrentConfig().getAgentId()).getDeviceByMac(device.macAddress);
									if (existingDevice != null) {
										//this is a known printer
										
										if (!StringUtils.isNullOrEmpty(existingDevice.cmanufacturer)) {
											// The manufacturer and model are copied only when the
											// known device has non-empty values, so empty stored
											// fields never overwrite freshly read ones.
											device.cmanufacturer = existingDevice.cmanufacturer;
											device.manufacturer = device.cmanufacturer;
										}
										
										if (!StringUtils.isNullOrEmpty(existingDevice.cmodel)) {
											device.cmodel = existingDevice.cmodel;
											device.model = device.cmodel;
										}
										
										if (!StringUtils.isNullOrEmpty(existingDevice.name)) {
											device.name = existingDevice.name;
										}
										
										// Unlike the fields above, the setting id is copied
										// without any check, so the known device's setting
										// replaces the one found during this run.
										device.snmpConfigId = existingDevice.snmpConfigId;
										
										// skip additional SNMP requests and log to info
										if (LogHandler.getHandler(LogManager.logger).logScan != null) {
											// Uses the scan log when the handler provides one, and
											// otherwise falls back to the SNMP log with the same
											// localized message.
											LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().knownPrinterFound, device.name, device.ipAddress, device.manufacturer, device.model));
										} else {
											snmpLog.info(String.format(ThreadLocalizer.getRestLocalizer().knownPrinterFound, device.name, device.ipAddress, device.manufacturer, device.model));
										}
										
										return;	
									}

								} catch (Exception e) {
									// Any failure in the MAC lookup is only logged; the code then
									// falls through to getPrintDeviceInformations as for an
									// unknown printer.
									AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
								}

							}
	                    	
		                    snmpCore.getPrintDeviceInformations(device, request);	
	                    }
	                }
	            } catch (SnmpException e) {
	                if (e.getCause() instanceof TimeoutException) {                    
	                    throw e;
	                } else {
	                	AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
	                }
	            }
            
            }
            
            //************* Injection logic ****************
            if (!StringUtils.isNullOrEmpty(SnmpDataInjector.emulatorIp)) {
                // The injection path runs only when an emulator IP is configured, equals this
                // device's IP, and the injector initialises and is enabled. The first two fetches
                // are repeated later in the normal sequence.
                if (device.ipAddress.equals(SnmpDataInjector.emulatorIp)) {
                    if (SnmpDataInjector.initInjector(snmpCore)) {
                        SnmpDataInjector injector = new SnmpDataInjector();
                        if (SnmpDataInjector.injectorEnabled) {
                            if (device.updateOptions.status) {   
                        		try{
                                	if (device.isPrinter()){
                                		snmpCore.getDeviceStatus(device, request);
                                	}
                                }catch(SnmpException e){
                                	if (e.getCause() instanceof TimeoutException){
                                		throw e;
                                	} else {
                                		AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);

                                		// Warning bits are ORed in, so several failed steps
                                		// accumulate in the one int. For example, failing status
                                		// and toners leaves both the Status and Toners bits set.
                                		device.trackingWarningFlags |= TrackingWarningFlags.Status.getValue();
                                	}
                                }
                        	}
                            if (device.updateOptions.toners) {
								try{
									if (device.isPrinter()){
										snmpCore.getDeviceToners(device, request);
									}
								}catch (SnmpException e){
									if (e.getCause() instanceof TimeoutException){
										throw e;
									} else {
										AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);

										device.trackingWarningFlags |= TrackingWarningFlags.Toners.getValue();
									}
								}
							}
                            // Only a successful runUnitTest ends the update early and marks the
                            // device reachable. On a false result, execution continues with the
                            // normal fetch sequence below.
                            if (injector.runUnitTest(device)) {
                                device.isReachable = true;
                                return;
                            }
                        }
                    }
                }
            }

            // Unlike most steps, a timeout while reading covers is only logged and does not abort
            // the update; other errors set the Covers bit.
            if(device.updateOptions.covers && device.isPrinter()){
                try {
					snmpCore.getDeviceCovers(device, request);
            	} catch (SnmpException e){
					if (e.getCause() instanceof TimeoutException){
						// a timeout here is only logged, the update goes on
						snmpLog.warning(String.format("Timeout during Snmp cover update request for Device: %s", device.getDeviceLogEntry()));
					} else {
						AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);

						device.trackingWarningFlags |= TrackingWarningFlags.Covers.getValue();
					}
				}
            }

            if(device.updateOptions.coverStatus && device.isPrinter()){
                try {
					// if no covers are in the list and refetching is enabled, fetch them again
					if (device.printDevice.covers.size() == 0
							&& ConfigManager.getCurrentConfig().getTrackingConfig().isRefetchMissingCovers()) {
						// An empty cover list is fetched again before reading states, but only if
						// the tracking config allows refetching missing covers. Without that,
						// getDeviceCoversStatus runs against the empty list.
						snmpCore.getDeviceCovers(device, request);
					}

					snmpCore.getDeviceCoversStatus(device, request);
	            } catch (SnmpException e){
					if (e.getCause() instanceof TimeoutException){
						// a timeout here is only logged, the update goes on
						snmpLog.warning(String.format("Timeout during Snmp coverStatus update request for Device: %s", device.getDeviceLogEntry()));
					} else {
						AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);

						device.trackingWarningFlags |= TrackingWarningFlags.CoverStates.getValue();
					}
				}
            }
            
            try{
            	if (device.updateOptions.counters && device.isPrinter()){
            		// Counters are read through getDevicePrintCounters with false as its third
            		// argument; any other error sets the Counters warning bit.
            		snmpCore.getDevicePrintCounters(device, request, false);
            	}
            }catch (SnmpException e){
            	if (e.getCause() instanceof TimeoutException){
            		
            		throw e;
            	} else {
            		AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);

            		device.trackingWarningFlags |= TrackingWarningFlags.Counters.getValue();
            	}
            }


            // The supply list itself is fetched here; a second, conditional fetch happens in the
            // toner-levels step below when supplies look incomplete.
            if (device.updateOptions.toners && device.isPrinter()) {
				try {
					snmpCore.getDeviceToners(device, request);
				} catch (SnmpException e) {
					if (e.getCause() instanceof TimeoutException) {
						throw e;
					} else {
						AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);

						device.trackingWarningFlags |= TrackingWarningFlags.Toners.getValue();
					}
				}
            }
            

            try{
            	if (device.updateOptions.console && device.isPrinter()){
            		// Console failures other than timeouts set the Console warning bit and the
            		// update continues.
            		snmpCore.getDeviceConsole(device, request);
            	}
            }catch (SnmpException e){
            	if (e.getCause() instanceof TimeoutException){
            		throw e;
            	} else {            		 
            		AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);

            		device.trackingWarningFlags |= TrackingWarningFlags.Console.getValue();
            	}
            }

            // With the alerts option off and alert tracking disabled, a printer's stored alerts
            // are passed to updateAlerts against a newly built DeviceAlertList. Nothing happens
            // when the option is off but tracking stays enabled.
            try{
                if(device.updateOptions.alerts){
                    if (device.isPrinter()){
                        snmpCore.getDeviceAlerts(device, request);
                    }
                }
                else if (!ConfigManager.getCurrentConfig().getTrackingConfig().isTrackAlerts()) {
                    if (device.isPrinter() && device.printDevice.alerts.size() > 0){
                        snmpLog.warning("Tracking of Alerts is disabled for Device: " + device.deviceId + ". Cleaning all existing allerts");
                        DeviceAlertList fetchedAlerts = new DeviceAlertList(device);
                        device.printDevice.alerts.updateAlerts(fetchedAlerts, ConfigManager.getCurrentConfig().getAgentId(), this.request, false, null, snmpCore.getSnmpLog());                        
                    }
                }
            }catch (SnmpException e){
            	if (e.getCause() instanceof TimeoutException){
            		
            		throw e;
            	} else {            		  
            		AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);

            		device.trackingWarningFlags |= TrackingWarningFlags.Alerts.getValue();
            	}
            }
            
            try{
            	if (device.updateOptions.tonerLevels && device.isPrinter()){

            		// if no supplies are known, or fewer colored supplies than the device's colors,
					// and refetching is enabled -> fetch the supplies again
					if ((device.printDevice.toners.size() == 0 || device.printDevice.toners.getByTypeSet(Toner.coloredTonerSet).size() < device.printDevice.numberOfProcessColors + device.printDevice.numberOfSpotColors)
							&& ConfigManager.getCurrentConfig().getTrackingConfig().isRefetchMissingSupplies()){
                		snmpCore.getDeviceToners(device, request);
                	}
                	snmpCore.getDeviceTonersLevels(device, request);
            	}
            }catch (SnmpException e){
            	if (e.getCause() instanceof TimeoutException){
            		throw e;
            	} else {            		
            		AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
            				
            		device.trackingWarningFlags |= TrackingWarningFlags.TonerLevels.getValue();
            	}
            }
            
            try{
            	// Status is read after the levels step, so a run with both options reads toner
            	// levels before printer status.
            	if (device.updateOptions.status && device.isPrinter()){
            		snmpCore.getDeviceStatus(device, request);
            	}
            }catch (SnmpException e){
            	if (e.getCause() instanceof TimeoutException){
            		throw e;
            	} else {
            		AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);

            		device.trackingWarningFlags |= TrackingWarningFlags.Status.getValue();
            	}
            }

            try{
            	// When status is requested without toner levels, only the toners reported by
            	// getInconsistent are re-read. A failure here sets no warning bit.
            	if (device.updateOptions.status && !device.updateOptions.tonerLevels && device.isPrinter()){
            		snmpCore.getDeviceTonersLevels(device, request, device.printDevice.toners.getInconsistent());
            	}
            }catch (SnmpException e){
            	if (e.getCause() instanceof TimeoutException){
            		throw e;
            	} else {
            		AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
            	}
            }

            try{
            	if (device.updateOptions.inputTrays && device.isPrinter()){
            		snmpCore.getDeviceInputTrays(device, request);
            	}
            }catch (SnmpException e){
				if (e.getCause() instanceof TimeoutException) {
					throw e;
				} else if (e.getMessage().equals("The Session has not been established.")) {
					request = snmpCore.getNewRequest(device);
					AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);

					device.trackingWarningFlags |= TrackingWarningFlags.InputTrays.getValue();
				} else {
					AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);

					device.trackingWarningFlags |= TrackingWarningFlags.InputTrays.getValue();
				}
            }
            try{
            	if (device.updateOptions.inputtrayLevels && device.isPrinter()){
					// if no input trays are known and refetching is enabled, fetch them again
					if (device.printDevice.inputTrays.size() == 0 && ConfigManager.getCurrentConfig().getTrackingConfig().isRefetchMissingTrays()) {
						// An empty input tray list is fetched again only if the config allows
						// refetching missing trays; the levels are read in either case.
						snmpCore.getDeviceInputTrays(device, request);
					}
            		snmpCore.getDeviceInputTraysLevels(device, request);
            	}
            }catch (SnmpException e){
				if (e.getCause() instanceof TimeoutException) {
					throw e;
				} else if (e.getMessage().equals("The Session has not been established.")) {
					request = snmpCore.getNewRequest(device);
					AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);

					device.trackingWarningFlags |= TrackingWarningFlags.InputTrayLevels.getValue();
				} else {
					AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);

					device.trackingWarningFlags |= TrackingWarningFlags.InputTrayLevels.getValue();
				}
            }
            try{
            	if (device.updateOptions.outputTrays && device.isPrinter()){
            		snmpCore.getDeviceOutputTrays(device, request);
            	}
            }catch (SnmpException e){
				if (e.getCause() instanceof TimeoutException) {
					throw e;
				} else if (e.getMessage().equals("The Session has not been established.")) {
					// Same renewal on session loss, with the OutputTrays bit recorded in both
					// non-timeout branches.
					request = snmpCore.getNewRequest(device);
					AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);

					device.trackingWarningFlags |= TrackingWarningFlags.OutputTrays.getValue();
				} else {
					AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);

					device.trackingWarningFlags |= TrackingWarningFlags.OutputTrays.getValue();
				}
            }
            
            try{
            	if (device.updateOptions.outputtrayLevels && device.isPrinter()){
					// if no output trays are known and refetching is enabled, fetch them again
					if (device.printDevice.outputTrays.size() == 0 && ConfigManager.getCurrentConfig().getTrackingConfig().isRefetchMissingTrays()) {
						// An empty output tray list is fetched again under the same refetch
						// setting that governs input trays.
						snmpCore.getDeviceOutputTrays(device, request);
					}
            		snmpCore.getDeviceOutputTraysLevels(device, request);
            	}
            }catch (SnmpException e){
				if (e.getCause() instanceof TimeoutException) {
					throw e;
				} else if (e.getMessage().equals("The Session has not been established.")) {
					request = snmpCore.getNewRequest(device);
					AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);

					device.trackingWarningFlags |= TrackingWarningFlags.OutputTrayLevels.getValue();
				} else {
					AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);

					device.trackingWarningFlags |= TrackingWarningFlags.OutputTrayLevels.getValue();
				}
            }

            try{
                if (device.updateOptions.client && device.isPrinter()){
                    // A timeout while reading the client version is only logged, like the cover
                    // steps, and the update continues.
                    snmpCore.getSequiMeVersion(device, request);
                }
            }catch (SnmpException e){
            	if (e.getCause() instanceof TimeoutException){
            		// a timeout here is only logged, the update goes on
            		snmpLog.warning(String.format("Timeout during Snmp client update request for Device: %s", device.getDeviceLogEntry()));
            	} else {
            		AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
            	}
            }

            try {
                // Writing needs its own session, so the read session is closed first. If a V1 copy
                // answered earlier, the write request uses that same V1 setting; otherwise
                // getNewWriteRequest(device) is used.
                if (device.updateOptions.setManagement  && device.isPrinter()) {
                    if (request != null) {
                        request.closeSession();
                    }
					if (v1Config != null) {
						request = snmpCore.getNewWriteRequest(device, v1Config);
					} else {
						request = snmpCore.getNewWriteRequest(device);
					}
					snmpCore.setManagementData(device, request);
                }
            }catch (SnmpException e){
            	if (e.getCause() instanceof TimeoutException){
            		throw e;
            	}
            	else{
            		AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
            	}
            }
            // Reached only when the whole sequence ran without an early return or a rethrown
            // timeout. Every earlier return leaves isReachable as it was.
            device.isReachable = true;
        }
        catch (LoggedUnknownHostException e){
            // This exception type only marks the device unreachable and writes no message here,
            // unlike the plain UnknownHostException below.
            device.isReachable = false;
        }
        catch (UnknownHostException e){
            snmpLog
                    .severe(String
                            .format("Hostname %s of device: %s is unknown", device.hostName, device.getDeviceLogEntry()));
            device.isReachable = false;
        }
        catch (SnmpException e){
            // Every rethrown timeout lands here: the device becomes unreachable, and for a printer
            // both deviceStatus and printerStatus are set to offline.
            if (e.getCause() instanceof TimeoutException){
                snmpLog.warning(String.format("SNMP JobId: %d Device: %s Timeout during Snmp Requests.", jobId, device.getDeviceLogEntry()));
                device.isReachable = false;
                if(device.isPrinter()){
                    device.printDevice.deviceStatus = DeviceStatus.offline.getValue();
                    device.printDevice.printerStatus = PrinterStatus.offline.getValue();
                }            	
            } else {
				// A MAC validation failure is logged as severe when isValidationFailed is true and
				// as a warning otherwise. It is not passed to AgentErrorHandler.
				if (e.getCause() instanceof MacValidateException) {
					MacValidateException me = (MacValidateException) e.getCause();
					if (me.isValidationFailed()) {
						snmpLog.severe(e.getMessage());
					} else {
						snmpLog.warning(e.getMessage());
					}
				} else {
					// Other SNMP errors that escaped a step are logged with lastFunction and then
					// handed to AgentErrorHandler without the device argument.
					snmpLog.severe(String
							.format("Snmp Error during function: %s for Device: %s", lastFunction, device.getDeviceLogEntry()));
					AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, true);
				}
			}
        }
        
           catch (XMLStreamException | IOException e) {
            // XML or I/O errors that reach this point are reported as a failure to load the device
            // definition.
            snmpLog.severe(String
                    .format("Unable to load DeviceDefinition for Device: %s", device.getDeviceLogEntry()));
            AgentErrorHandler.handleException(e);
        }
        catch (InterruptedException e){
            // the stale thread was interrupted before it finished
            snmpLog.severe(String
                    .format("Staled Snmp Thread JobId: %d interrupted for Device: %s", jobId, device.getDeviceLogEntry()));
            // Interruption is only logged and handled; the interrupt flag is not restored, and the
            // finally block still runs.
            AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
        }
        catch (Exception e) {
        	AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
        }
        finally{
            // The latch is counted down before the close and persistence below, so a thread
            // waiting on it may resume while this worker is still saving.
            countDown.countDown();
            if (request != null){
                try {
                    // Errors while closing the session are logged only, so they cannot stop the
                    // logging and persistence that follow.
                    request.closeSession();
                }
                catch (Exception e){
                    ErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e);
                }
            }
            snmpLog.fine(String.format("End SNMP Update Device: %s", device.getDeviceLogEntry()));
            // Only a worker that sees the count at zero writes the job-finished message.
            if (countDown.getCount() == 0){
                snmpLog.fine(String.format("SNMP Update Job with JobId: %d finished", jobId));
            }
            try {
                // Fetched data is stored only when the system config's save mode is 3. Trays are
                // persisted if any tray or tray-level option was set, while covers, alerts,
                // console and status follow their own options.
                if (AgentManager.getInstance().getConfigHandler(ConfigManager.getCurrentConfig().getAgentId()).getSystemConfig().getFetchedDataSaveMode() == 3) {
                    boolean persistTrays = device.updateOptions.inputtrayLevels | device.updateOptions.outputtrayLevels | device.updateOptions.inputTrays | device.updateOptions.outputTrays;
                    // A type update on a device that is not deleted first stores the full device
                    // record, then the fetched data. Any other case stores only the fetched data.
                    if (device.updateOptions.type && !device.deleted) {
                        AgentManager.getInstance().getStoreHandler(ConfigManager.getCurrentConfig().getAgentId()).persistDeviceFull(device);
                        AgentManager.getInstance().getDeviceHandler(ConfigManager.getCurrentConfig().getAgentId()).persistFetchedDeviceData(device, true, true, persistTrays, device.updateOptions.coverStatus, device.updateOptions.alerts, device.updateOptions.console, device.updateOptions.status);
                    } else {
                        AgentManager.getInstance().getDeviceHandler(ConfigManager.getCurrentConfig().getAgentId()).persistFetchedDeviceData(device, true, true, persistTrays, device.updateOptions.coverStatus, device.updateOptions.alerts, device.updateOptions.console, device.updateOptions.status);
                    }
                }
            } catch (Exception e) {
                // Persistence errors are handled here, so nothing thrown in the finally block
                // escapes run.
                AgentErrorHandler.handleException(e, device);
            }
        }
    }
}
