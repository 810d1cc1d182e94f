package components.core.snmp;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.TCounter;
import components.core.device.TCounterRow;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.definition.IdxOidFirmware;
import components.core.device.definition.TCountersDefinition;
import components.core.device.enums.DeviceStatus;
import components.core.device.enums.PrinterStatus;
import components.core.device.enums.TrackingWarningFlags;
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
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SnmpCore {


    // Logging
    private Logger snmpLog = null;

    // SNMP API
    private SnmpAPI snmpAPI;


    public boolean getDeviceTCounters(
                NetworkDevice device, PrintCounter pCounter, SnmpRequest request)
                        throws  UnknownHostException,
                                SnmpException,
                                Exception {

        SnmpResult                  result = null;

        // Set state flags
        boolean sessionFlag = false;    // Local Session flag
        boolean successFlag = true;     // Success

        // ===========================
        // Validate current log level
        // ===========================
        if(snmpLog.getLevel() == Level.FINE)
            snmpLog.fine("Executing "
                    + TraceUtils.getMethodName(0)
                    + " for Device: "
                    + device.ipAddress);

        if(device.snmpDebug)
            snmpLog.info("Executing "
                    + TraceUtils.getMethodName(0)
                    + " for Device: "
                    + device.ipAddress);

        try
        {
            // ===========
            // New request
            // ===========
            if(request == null) {
                request = this.getNewRequest(device);
                sessionFlag = true;
            }

            // Fetch the counter definition for the device
            TCountersDefinition countersDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getTCounterDefinition(device);


            // =============
            // Clean OID table
            // =============
            request.resetOIDs();

            // Execute XML counter definition retrieval
            if(countersDefinition != null)
            {
                boolean added = false;
                for(TCounter tCounter : countersDefinition.tCounters) {
                    // Add the OID for the counter to the snmp request(s)
                    tCounter.counterOid = request.addOID(tCounter.counterOid.replace("?", String.valueOf(device.mainDeviceIndex)));
                }

                // Attempt get
                result = snmpAPI.snmpGet(request);

                // Create new row
                TCounterRow counter = new TCounterRow();

                if(pCounter != null) {
                    boolean found = false;
                    for(TCounter tCounter : countersDefinition.tCounters) {
                        try {
                            device.getWriteLock(snmpLog);

                            if (result.getResultList().containsKey(tCounter.counterOid)) {
                                found = true;
                                tCounter.setRowValue(counter,((SnmpPDU) result.getResultList().get(tCounter.counterOid)).getValueAsLong());
                                added |= AgentManager.getInstance().getDeviceHandler(ConfigManager.getCurrentConfig().getAgentId()).getTCounterNames().addCounter(tCounter);
                            }
                        }
                        finally {
                            device.releaseWriteLock(snmpLog);
                        }
                    }

                    if(added)
                        AgentManager.getInstance().getDeviceHandler(ConfigManager.getCurrentConfig().getAgentId()).getTCounterNames().sortByName();

                    if(found)
                        pCounter.tCounter = counter;
                }
            }
        }
        finally
        {
            // Close local snmp request
            if(request != null && sessionFlag)
                request.closeSession();
        }

        return successFlag;
    }

    public boolean getDeviceStatus(
                NetworkDevice device, SnmpRequest request)
                                                throws  UnknownHostException,
                                                        SnmpException,
                                                        Exception {
        // Set state flags
        boolean sessionFlag = false;    // Local Session flag
        boolean successFlag = true;     // Success

        // ===========================
        // Validate current log level
        // ===========================
        if(snmpLog.getLevel() == Level.FINE)
            snmpLog.fine("Executing "
                    + TraceUtils.getMethodName(0)
                    + " for Device: "
                    + device.ipAddress);

        if(device.snmpDebug)
            snmpLog.info("Executing "
                    + TraceUtils.getMethodName(0)
                    + " for Device: "
                    + device.ipAddress);

        try
        {
            // Grab write lock
            device.getWriteLock(snmpLog);

            // ===========
            // New request
            // ===========
            if(request == null) {
                request = this.getNewRequest(device);
                sessionFlag = true;
            }

            // ===========================
            // Fetch our device definition
            // ===========================
            DeviceDefinition deviceDefinition =
                    DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);


            // ================
            // Add all OID defs
            // ================
            request.resetOIDs();

            // =================================
            // Resolve the firmware OID, by index
            // lookup when the definition has one
            // =================================
            String firmwareOid = "";
            if (deviceDefinition.oidDeviceFirmwareIdx != null)
                firmwareOid = IdxOidFirmware.getFirmwareIndex(snmpAPI, device, request, deviceDefinition);
            else
                firmwareOid = deviceDefinition.oidDeviceFirmware.replace("?", String.valueOf(device.mainDeviceIndex));



            String oid1 = request.addOID(deviceDefinition.oidDeviceUptime.replace("?", String.valueOf(device.mainDeviceIndex)));
            String oid2 = request.addOID(deviceDefinition.oidDeviceState.replace("?", String.valueOf(device.mainDeviceIndex)));
            String oid3 = request.addOID(deviceDefinition.oidDevicePrinterState.replace("?", String.valueOf(device.mainDeviceIndex)));
            String oid4 = request.addOID(deviceDefinition.oidDevicePrinterErrorState.replace("?", String.valueOf(device.mainDeviceIndex)));
            String oid5 = request.addOID(firmwareOid);

            String oid6 = "";
            String oid7 = "";
            String oid8 = "";

            // =============================================================================
            // Only add contact/location/operator if overwriting is allowed or it's blank...
            // =============================================================================
            if(StringUtils.isNullOrEmpty(device.contact) || ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataOverwrite())
                oid6 = request.addOID(deviceDefinition.oidDeviceContact.replace("?", String.valueOf(device.mainDeviceIndex)));

            if(StringUtils.isNullOrEmpty(device.location) || ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataOverwrite())
                oid7 = request.addOID(deviceDefinition.oidDeviceLocation.replace("?", String.valueOf(device.mainDeviceIndex)));

            if(StringUtils.isNullOrEmpty(device.printDevice.operator) || ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataOverwrite())
                oid8 = request.addOID(deviceDefinition.oidPrtCurrentOperator.replace("?", String.valueOf(device.mainDeviceIndex)));

            String oid9 = request.addOID(deviceDefinition.oidDeviceHostname.replace("?", String.valueOf(device.mainDeviceIndex)));

            // Get the status values
            SnmpResult result = snmpAPI.snmpGet(request);

            // =====================
            // Get device up-time...
            // =====================
            if(result.getResultList().containsKey(oid1))
                device.upTime = ((SnmpPDU)result.getResultList().get(oid1)).getValueAsLong();


            // ========================
            // Get device stutus values
            // ========================
            if(result.getResultList().containsKey(oid2)) {
                if (!((SnmpPDU) result.getResultList().get(oid2)).isEmpty())
                    device.printDevice.deviceStatus = ((SnmpPDU) result.getResultList().get(oid2)).getValueAsInt();
                else
                    device.printDevice.deviceStatus = DeviceStatus.unknown.getValue();
            }

            if(result.getResultList().containsKey(oid3)) {
                if (!((SnmpPDU) result.getResultList().get(oid3)).isEmpty()) {
                    device.printDevice.printerStatus = ((SnmpPDU) result.getResultList().get(oid3)).getValueAsInt();

                    // ================================================
                    // Do we need to reformat the Canon Printer Status?
                    // ================================================
                    if (!StringUtils.isNullOrEmpty(device.manufacturer) && device.isManufacturer("canon"))
                        device.printDevice.printerStatus = PrinterStatus.getCanonStatus(device.printDevice.printerStatus, device.printDevice.deviceStatus).getValue();
                }
                else
                    device.printDevice.printerStatus = PrinterStatus.unknown.getValue();

            }

            if(result.getResultList().containsKey(oid4)) {
                if (((SnmpPDU) result.getResultList().get(oid4)).getByteValue().length > 0)
                    device.printDevice.errorStatus = ((SnmpPDU) result.getResultList().get(oid4)).getByteValue()[0] & 0xff;
            }

            // ======================
            // Get Device Firmware...
            // ======================
            if(result.getResultList().containsKey(oid5))
                if(!((SnmpPDU)result.getResultList().get(oid5)).isEmpty()) {

                    // ============================
                    // Force to the device encoding
                    // Then send to our cleaner
                    // ============================
                    String firmware = this.getEncodedString(
                            ((SnmpPDU) result.getResultList().get(oid5)).getValue().getBytes(),
                            device.printDevice.encoding,
                            true);

                    // ===================================
                    // If available, use sepcific pattern!
                    // ===================================
                    if(!StringUtils.isNullOrEmpty(deviceDefinition.firmwarePattern)) {
                        try {
                            Matcher fm = Pattern.compile(deviceDefinition.firmwarePattern).matcher(firmware);
                            if(fm.matches())
                                device.printDevice.firmwareVersion = fm.group(1);
                            else {
                                // =====================
                                // No match: clear the firmware version
                                // =====================
                                snmpLog.warning("Failed to match device firmware : " + ((SnmpPDU) result.getResultList().get(oid5)).getValue() + " Pattern: " + deviceDefinition.firmwarePattern );
                                device.printDevice.firmwareVersion = "";
                            }
                        }
                        catch(Exception ex) {
                            snmpLog.warning("Failed to match device firmware : " + ((SnmpPDU) result.getResultList().get(oid5)).getValue() + " Pattern: " + deviceDefinition.firmwarePattern );
                        }
                    }
                    else {
                        // =====================
                        // Use the Cleaner switch
                        // =====================
                        device.printDevice.firmwareVersion =
                                AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).getFirmwareCleaner().clean(firmware, device.manufacturer).trim();
                    }
                }

            // ==========================
            // Do we have a contact name
            // ==========================
            if(result.getResultList().containsKey(oid6))
                if(((SnmpPDU)result.getResultList().get(oid6)).getByteValue() != null)
                    device.contact = this.getEncodedString(((SnmpPDU)result.getResultList().get(oid6)).getByteValue(), device.printDevice.encoding, true);

            // ===========================
            // Do we have a location name
            // ===========================
            if(result.getResultList().containsKey(oid7))
                if(((SnmpPDU)result.getResultList().get(oid7)).getByteValue() != null)
                    device.location = this.getEncodedString(((SnmpPDU)result.getResultList().get(oid7)).getByteValue(), device.printDevice.encoding, true);

            // ============================
            // Do we have an Operator tag ?
            // ============================
            if(result.getResultList().containsKey(oid8))
                if(((SnmpPDU)result.getResultList().get(oid8)).getByteValue() != null)
                    device.printDevice.operator = this.getEncodedString(((SnmpPDU)result.getResultList().get(oid8)).getByteValue(), device.printDevice.encoding, true);

            // ==========================
            // Grab the SNMP Device Name
            // ==========================
            if(result.getResultList().containsKey(oid9))
            {
                String name = ((SnmpPDU)result.getResultList().get(oid9)).getValue();

                if (!StringUtils.isNullOrEmpty(name))
                    device.name = name.trim();
            }

            // ======================
            // Update timestamp
            // ======================
            device.printDevice.lastDeviceStatusUpdate = new Timestamp(new Date().getTime());

            // Reset issue bit
            device.trackingWarningFlags &= ~TrackingWarningFlags.Status.getValue();
        }
        catch(Exception e)
        {
            if(e.getCause() instanceof TimeoutException) {
                device.printDevice.deviceStatus = DeviceStatus.offline.getValue();
                device.printDevice.printerStatus = PrinterStatus.offline.getValue();
            }
            throw e;
        }
        finally
        {
            // ====================
            // Close local snmp handle
            // ====================
            if(request != null && sessionFlag)
                request.closeSession();

            // ================
            // Release the lock
            // ================
            device.releaseWriteLock(snmpLog);
        }

        return successFlag;
    }

    /**
     * Soft code to trap Sequi IQ clients
     */
    public boolean getSequiMeVersion(
    							NetworkDevice device, SnmpRequest request)
    						    				throws  UnknownHostException,
    						    						SnmpException,
    						    						Exception {
    	// ===========================
    	// Set state flags
    	// ===========================
    	boolean sessionFlag = false;    // Local Session flag
    	boolean successFlag = true;     // Success
    	String oid = "";
    	SnmpResult result = null;

    	// ===========================
    	// Validate current log level
    	// ===========================
    	if(this.snmpLog.getLevel() == Level.FINE)
    		this.snmpLog.fine("Executing "
    				+ TraceUtils.getMethodName(0)
    				+ " for Device: "
    				+ device.ipAddress);

    	if(device.snmpDebug)
    		this.snmpLog.info("Executing "
    				+ TraceUtils.getMethodName(0)
    				+ " for Device: "
    				+ device.ipAddress);

    	try {
    		// ===========
    		// Grab lock
    		// ===========
    		device.getWriteLock(this.snmpLog);

    		// ===========
    		// New request
    		// ===========
    		if(request == null) {
    			request = this.getNewRequest(device);
    			sessionFlag = true;
    		}

    		// =================
    		// Fetch definitions
    		// =================
    		DeviceDefinition deviceDefinition =
    				DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

    		// ==============================================================
    		// Check the first 5 client entries
    		// ==============================================================
    		if(!StringUtils.isNullOrEmpty(deviceDefinition.oidClientName)) {
    			for (int i = 1; i <= 5; i++) {
    				//getClientName
    				request.resetOIDs();
    				oid = request.addOID(deviceDefinition.oidClientName.replace("*", String.valueOf(i)));
    				result = this.snmpAPI.snmpGet(request);
    				if(result.getResultList().containsKey(oid)){
    					String val = ((SnmpPDU)result.getResultList().get(oid)).getValue();
    					if( val.matches("(?iu).*IQ.*Serverless.*")) {
    						device.printDevice.clientName = val;
    						//getClientVersion
    						request.resetOIDs();
    						oid = request.addOID(deviceDefinition.oidClientVersion.replace("*", String.valueOf(i)));
    						result = this.snmpAPI.snmpGet(request);
    						if(result.getResultList().containsKey(oid)){
    							device.printDevice.clientVersion = ((SnmpPDU)result.getResultList().get(oid)).getValue();
    						}
    						break;

    					} else if( val.matches("(?iu).*KC.*Serverless.*") ) {
    						device.printDevice.clientName = val;
    						//getClientVersion
    						request.resetOIDs();
    						oid = request.addOID(deviceDefinition.oidClientVersion.replace("*", String.valueOf(i)));
    						result = this.snmpAPI.snmpGet(request);
    						if(result.getResultList().containsKey(oid)){
    							device.printDevice.clientVersion = ((SnmpPDU)result.getResultList().get(oid)).getValue();
    						}
    						break;
    					}
    				}
    			}
    		}

    		if(device.printDevice.clientName == null) {
                device.printDevice.clientName = "";
            }
            if(device.printDevice.clientVersion == null) {
                device.printDevice.clientVersion = "";
            }

    	}
    	finally {
    		if(request != null && sessionFlag)
    			request.closeSession();

    		// Release the write lock
    		device.releaseWriteLock(this.snmpLog);
    	}

    	return successFlag;
    }

    public boolean getDeviceConsole(
                NetworkDevice device, SnmpRequest request)
                                                throws  UnknownHostException,
                                                        SnmpException,
                                                        Exception {
        // ===========================
        // Set state flags
        // ===========================
        boolean sessionFlag = false;    // Local Session flag
        boolean successFlag = true;     // Success

        // ===========================
        // Validate current log level
        // ===========================
        if(snmpLog.getLevel() == Level.FINE)
            snmpLog.fine("Executing "
                    + TraceUtils.getMethodName(0)
                    + " for Device: "
                    + device.ipAddress);

        if(device.snmpDebug)
            snmpLog.info("Executing "
                    + TraceUtils.getMethodName(0)
                    + " for Device: "
                    + device.ipAddress);

        try
        {
            // =====================
            // Grab the update lock
            // =====================
            device.getWriteLock(snmpLog);

            // ===========
            // New request
            // ===========
            if(request == null) {
                request = this.getNewRequest(device);
                sessionFlag = true;
            }

            // =======================================
            // Are we overriding the prtConsoleindex?
            // =======================================
            DeviceDefinition deviceDefinition =
                    DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

            int prtConsoleIndex = device.mainDeviceIndex;
            if (!StringUtils.isNullOrEmpty(deviceDefinition.prtConsoleIndex))
                prtConsoleIndex = Integer.parseInt(deviceDefinition.prtConsoleIndex);

            // Clean OID table
            request.resetOIDs();

            // First: Grab the display size
            // ------------------
            // Get Configuration
            // ------------------
            String oid1 = request.addOID(deviceDefinition.oidPrtDisplayLines.replace("?", String.valueOf(prtConsoleIndex)));
            String oid2 = request.addOID(deviceDefinition.oidPrtDisplayChars.replace("?", String.valueOf(prtConsoleIndex)));

            SnmpResult result = snmpAPI.snmpGet(request);

            // Get the number of lines
            if (result.getResultList().containsKey(oid1))
                device.printDevice.console.numberOfDisplayLines = ((SnmpPDU) result.getResultList().get(oid1)).getValueAsInt();

            if (result.getResultList().containsKey(oid2))
                device.printDevice.console.numberOfDisplayChars = ((SnmpPDU) result.getResultList().get(oid2)).getValueAsInt();

            // Second: get each line of oidPrtDisplayBuffer
            boolean firstLine = true;

            for (int line = 1; line <= device.printDevice.console.numberOfDisplayLines; line++) {
                request.resetOIDs();
                String oid3 = request.addOID(deviceDefinition.oidPrtDisplayBuffer.replace("?", String.valueOf(prtConsoleIndex)).replace("*", String.valueOf(line)));

                result = snmpAPI.snmpGet(request);

                if (result.getResultList().containsKey(oid3)) {
                    // =========================================
                    // Clear the display lines and timestamp it ?
                    // =========================================
                    if (firstLine) {
                        device.printDevice.console.displayLines.clear();
                        device.printDevice.console.updateTimestamp();

                        // Clear console issue bit
                        device.trackingWarningFlags &= ~TrackingWarningFlags.Console.getValue();

                        firstLine = false;
                    }

                    byte[] buf = ((SnmpPDU) result.getResultList().get(oid3)).getByteValue();

                    if (buf != null) {
                        // ==============================
                        // Line up the console encoding
                        // ==============================
                        String lineBuf = this.getEncodedString(buf, device.printDevice.consoleEncoding, true);

                        // strip it out.
                        if (!StringUtils.isNullOrEmpty(lineBuf.trim()))
                            device.printDevice.console.displayLines.add(lineBuf.trim());
                    }
                }
                else
                    if (firstLine) {
                        // Set console issue bit
                        device.trackingWarningFlags |= TrackingWarningFlags.Console.getValue();

                        // failed to get the first line... So, assume bad things!
                        successFlag &= false;
                    }
            }

            /*
            * Only query the extra line when its OID is defined.
            */
            if(!StringUtils.isNullOrEmpty(deviceDefinition.oidConsoleExtraLine)){
                request.resetOIDs();
                oid1 = request.addOID(deviceDefinition.oidConsoleExtraLine.replace("?", String.valueOf(prtConsoleIndex)));
                result = snmpAPI.snmpGet(request);

                if(result.getResultList().containsKey(oid1)){
                    byte[] buf = ((SnmpPDU)result.getResultList().get(oid1)).getByteValue();

                    if(buf != null) {
                        // ====================================
                        // Line up the console encoding
                        // ====================================
                        String lineBuf =
                                this.getEncodedString(buf,
                                        device.printDevice.consoleEncoding,
                                        true);

                        // Strip it out...
                        if(!StringUtils.isNullOrEmpty(lineBuf.trim()))
                            device.printDevice.console.displayLines.add(lineBuf.trim());
                    }
                }
            }

            // =====================================
            // Do we have a last updated timestamp?
            // =====================================
            if(device.printDevice.console.recordTimestamp == null) {
                // Update timestamp
                device.printDevice.console.updateTimestamp();
            }
        }
        finally {
            device.releaseWriteLock(snmpLog);

            if(request != null && sessionFlag)
                request.closeSession();
        }


        return successFlag;
    }

}
