package components.core.snmp;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.common.events.FleetEventTypes;
import components.core.device.NetworkDevice;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.DeviceStatus;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.HostDeviceTypes;
import components.core.device.enums.PrinterStatus;
import components.core.device.enums.TrackingWarningFlags;
import components.core.error.AgentErrorHandler;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.snmp.MibTranslator;
import components.snmp.SnmpAPI;
import components.snmp.SnmpException;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class implements the core of all SNMP functions used in the device agent.
 * This includes e.g. SNMP Device initialization and related functions.
 */
public class SnmpCore {
    private Logger snmpLog = null;
    private MibTranslator mibTranslator;
    private SnmpAPI snmpAPI;

    private DeviceDefinition defaultDefinition;

    private class refIndexes {
        String deviceIndex;
        String refIndex;
        String refOID;
        String refOID2;
    }

    private Pattern indexPattern = Pattern.compile("^.*\\.(.*$)");

    public void getNetworkDeviceTypeAndIndex(NetworkDevice device, SnmpRequest request) throws SnmpException, UnknownHostException, Exception {
        boolean sessionFlag = false;

        if (snmpLog.getLevel() == Level.FINE)
            snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        if (device.snmpDebug) {
            snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        }

        try {
            device.getWriteLock(snmpLog);

            if (request == null) {
                request = getNewRequest(device);
                sessionFlag = true;
            }
            if (device.forcePrinter) {
                snmpLog.info(device.ipAddress + " - Forced as Printer. No Type validation used.");
                request.resetOIDs();
                device.deviceType = DeviceTypes.NetworkPrinter.getValue();
                device.mainDeviceIndex = 1;
                device.trackingWarningFlags &= ~TrackingWarningFlags.NotScanned.getValue();
                device.initPrintDevice();
                getDeviceDescriptions(device, request, device.mainDeviceIndex);
                device.forcePrinter = false;
                return;
            }

            request.resetOIDs();
            request.addOID(defaultDefinition.oidDeviceRefIndex);
            SnmpResult result = snmpAPI.snmpWalk(request);
            List<refIndexes> indexes = new ArrayList<refIndexes>();
            if (result.getResultList().size() > 0) {
                for (SnmpPDU s : (Collection<SnmpPDU>) (Collection) result.getResultList().values()) {
                    if (!StringUtils.isNullOrEmpty(s.getValue())) {
                        refIndexes index = new refIndexes();
                        if (s.getValue().trim().equals("0")) {
                            index.deviceIndex = "1";
                        } else if (s.getValue().trim().equals("-1")) {
                            index.deviceIndex = "1";
                        } else {
                            index.deviceIndex = String.valueOf(s.getValue());
                        }
                        indexes.add(index);
                    }
                }
            } else {
                for (int i = 1; i < 8; i++) {
                    refIndexes index = new refIndexes();
                    index.deviceIndex = String.valueOf(i);
                    indexes.add(index);
                }
            }

            request.resetOIDs();
            for (refIndexes s : indexes) {
                s.refOID = request.addOID(defaultDefinition.oidDeviceIndex.replace("?", s.deviceIndex));
            }
            result = snmpAPI.snmpGet(request);
            for (refIndexes s : indexes) {
                if (result.getResultList().containsKey(s.refOID)) {
                    s.refIndex = ((SnmpPDU) result.getResultList().get(s.refOID)).getValue();
                } else {
                    s.refIndex = s.deviceIndex;
                }
            }

            request.resetOIDs();
            for (refIndexes s : indexes) {
                s.refOID = request.addOID(defaultDefinition.oidDeviceType.replace("?", s.deviceIndex));
                if (!StringUtils.isNullOrEmpty(s.refIndex) && !s.refIndex.equals(s.deviceIndex)) {
                    s.refOID2 = request.addOID(defaultDefinition.oidDeviceType.replace("?", s.refIndex));
                }
            }

            result = snmpAPI.snmpGet(request);
            if (result.getResultList().size() > 0) {
                for (refIndexes s : indexes) {
                    if (result.getResultList().containsKey(s.refOID)) {
                        SnmpPDU p = (SnmpPDU) result.getResultList().get(s.refOID);
                        snmpLog.fine(device.ipAddress + " - found DeviceType for Index: " + shortenTextOid(p.getOidName()) + " is: " + getCleanTagString(p));
                        if (p.getValue().equals(mibTranslator.translateToNumbers(HostDeviceTypes.Printer.getOID())) ||
                            p.getValue().equals(".0.1.3.6.1.2.1.25.3.1")) {
                            getDeviceDescriptions(device, request, Integer.parseInt(s.deviceIndex));
                            if (sanityCheckPrinter(device, request, Integer.parseInt(s.deviceIndex)))
                               return;
                        }
                        else {
                            snmpLog.info(device.ipAddress + " - not identifies as Printer. DeviceType for Index: " + shortenTextOid(p.getOidName()) + " is: " + getCleanTagString(p));
                        }
                    }
                    if (s.refOID2 != null && result.getResultList().containsKey(s.refOID2)) {
                        SnmpPDU p = (SnmpPDU) result.getResultList().get(s.refOID2);
                        snmpLog.fine(device.ipAddress + " - found DeviceType for Index: " + shortenTextOid(p.getOidName()) + " is: " + getCleanTagString(p));
                        if (p.getValue().equals(mibTranslator.translateToNumbers(HostDeviceTypes.Printer.getOID())) ||
                            p.getValue().equals(".0.1.3.6.1.2.1.25.3.1")) {
                            getDeviceDescriptions(device, request, Integer.parseInt(s.deviceIndex));
                            if (sanityCheckPrinter(device, request, Integer.parseInt(s.deviceIndex)))
                               return;
                        }
                        else {
                            snmpLog.info(device.ipAddress + " - not identifies as Printer. DeviceType for Index: " + shortenTextOid(p.getOidName()) + " is: " + getCleanTagString(p));
                        }
                    }
                }
            }

            snmpLog.info(device.ipAddress + " - has no DeviceType Flags. Using alternative fallback method.");
            request.resetOIDs();
            for (refIndexes s : indexes) {
                request.addOID(defaultDefinition.oidDeviceTypeFallback.replace("?", s.deviceIndex));
            }
            result = snmpAPI.snmpGet(request);
            for (SnmpPDU p : (Collection<SnmpPDU>) (Collection) result.getResultList().values()) {
                Matcher matcher = indexPattern.matcher(p.getOidNumber());
                matcher.find(); int index = Integer.parseInt(matcher.group(1));
                getDeviceDescriptions(device, request, index);
                if (sanityCheckPrinter(device, request, index))
                   return;
            }
        } finally {
            if (request != null && sessionFlag) {
                request.closeSession();
            }
            device.releaseWriteLock(snmpLog);
        }
    }

    private void getDeviceDescriptions(NetworkDevice device, SnmpRequest request, int index) throws SnmpException, UnknownHostException, Exception {
        request.resetOIDs();
        String encoding = "UTF-8";
        if (device.printDevice != null) {
            encoding = device.printDevice.encoding;
        }

        String oid1 = request.addOID(defaultDefinition.oidDeviceSysDescription.replace("?", String.valueOf(index)));
        String oid2 = request.addOID(defaultDefinition.oidDeviceDescription.replace("?", String.valueOf(index)));

        DeviceDefinition deviceDefinition = null;
        SnmpResult result = snmpAPI.snmpGet(request);
        if (result.getResultList().containsKey(oid1)) {
            device.sysDescription = getEncodedString(((SnmpPDU) result.getResultList().get(oid1)).getByteValue(), encoding, true);
            parseManufacturer(device);
            deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);
            if (deviceDefinition != null && (!deviceDefinition.oidDeviceDescription.equalsIgnoreCase(defaultDefinition.oidDeviceDescription) || !deviceDefinition.oidDeviceSysDescription.equalsIgnoreCase(defaultDefinition.oidDeviceSysDescription))) {
                request.resetOIDs();
                oid1 = request.addOID(deviceDefinition.oidDeviceSysDescription.replace("?", String.valueOf(index)));
                oid2 = request.addOID(deviceDefinition.oidDeviceDescription.replace("?", String.valueOf(index)));
                result = snmpAPI.snmpGet(request);
            }
        }
        if (result.getResultList().containsKey(oid2)) {
            device.deviceDescription = getEncodedString(((SnmpPDU) result.getResultList().get(oid2)).getByteValue(), encoding, true);
        }

        if (result.getResultList().containsKey(oid1) || result.getResultList().containsKey(oid2)) {
            parseModel(device, device.deviceDescription, device.sysDescription, parseManufacturer(device));
            DeviceDefinition deviceDefinition2 = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);
            if (deviceDefinition2 != null){
                device.forcePrinter = deviceDefinition.isForcePrinter();
                if( !deviceDefinition2.oidDeviceDescription.equalsIgnoreCase(deviceDefinition.oidDeviceDescription) || !deviceDefinition2.oidDeviceSysDescription.equalsIgnoreCase(deviceDefinition.oidDeviceSysDescription)  ) {
                    request.resetOIDs();
                    oid1 = request.addOID(deviceDefinition2.oidDeviceSysDescription.replace("?", String.valueOf(index)));
                    oid2 = request.addOID(deviceDefinition2.oidDeviceDescription.replace("?", String.valueOf(index)));
                    result = snmpAPI.snmpGet(request);
                    if (result.getResultList().containsKey(oid1))
                        device.sysDescription = getEncodedString(((SnmpPDU) result.getResultList().get(oid1)).getByteValue(), encoding, true);
                    if (result.getResultList().containsKey(oid2))
                        device.deviceDescription = getEncodedString(((SnmpPDU) result.getResultList().get(oid2)).getByteValue(), encoding, true);
                    parseModel(device, device.deviceDescription, device.sysDescription, parseManufacturer(device));
                }
            }
        }
    }

    private boolean sanityCheckPrinter(NetworkDevice device, SnmpRequest request, int index) throws SnmpException, UnknownHostException, Exception {

        request.resetOIDs();
        DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);
        String oid2 = "";
        if (device.manufacturer.toUpperCase().equals("HP")) {
            oid2 = request.addOID("host.hrDevice.hrPrinterTable.hrPrinterEntry.hrPrinterStatus.?".replace("?", String.valueOf(index)));
        }
        String oid3 = request.addOID(deviceDefinition.oidDeviceTypeSanity.replace("?", String.valueOf(index)));
        String oid4 = request.addOID(deviceDefinition.oidDeviceTypeSanity2.replace("?", String.valueOf(index)));

        SnmpResult result = snmpAPI.snmpGet(request);
        if (!result.getResultList().containsKey(oid2) && !result.getResultList().containsKey(oid3) && !result.getResultList().containsKey(oid4) && !device.forcePrinter) {
            return false;
        }
        else {
            device.forcePrinter = false;
            device.deviceType = DeviceTypes.NetworkPrinter.getValue();
            device.mainDeviceIndex = index;
            device.trackingWarningFlags &= ~TrackingWarningFlags.NotScanned.getValue();
            device.initPrintDevice();
            return true;
        }
    }

    /**
     * Use given SNMP Session or init a new SNMP Session with data from <code>NetworkDevice</code>.
     * And validates if MAC Address and serial number have not been changed.
     * Throws an exception if the validation fails or is not possible.
     * @param device
     * @param request
     * @return true if the device was validated
     * @throws components.snmp.SnmpException
     * @throws java.net.UnknownHostException
     */
    public boolean validateDevice(NetworkDevice device, SnmpRequest request) throws SnmpException, UnknownHostException, Exception {
        boolean sessionFlag = false;

        if (snmpLog.getLevel() == Level.FINE)
            snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        if (device.snmpDebug) {
            snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        }

        try {
            if (request == null) {
                request = getNewRequest(device);
                sessionFlag = true;
            }

            //... check mac
            String macAddress = "";
            if (device.deviceType == DeviceTypes.KyoLocalAgent.getValue()) {
                macAddress = getKyoLocalAgentMacAddress(device, request);
            } else {
                macAddress = getDeviceMacAddress(device, request);
            }

            boolean macMatches = false;
            boolean serialMatches = false;
            String serialNo = "";

            if (!RuntimeUtils.getInstance().skipMacCheck) {

                if (StringUtils.isNullOrEmpty(macAddress)) {
                    throw new SnmpException("Mac validation not possible for device: " + device.ipAddress + ". Device updating will be suspended.",
                            new MacValidateException(false, true, device.macAddress, macAddress));
                }

                if(macAddress.equals(device.macAddress)) {              //Mac address is ok
                    macMatches = true;
                } else if (StringUtils.isNullOrEmpty(device.macAddress)) { // Agent has empty Mac Address
                    device.macAddress = macAddress;
                    macMatches = true;
                } else if(device.macAddress.equalsIgnoreCase(device.hostName)) {     // host name stored as mac Address
                    device.macAddress = macAddress;
                    macMatches = true;
                }

                //Now lets check the serial no:
                serialNo = getDeviceSerialNo(device, request);
                if (!StringUtils.isNullOrEmpty(serialNo)) {
                    if (!StringUtils.isNullOrEmpty(device.printDevice.serialNo)) {  //device had serialNo already
                        if (serialNo.trim().equals(device.printDevice.serialNo.trim())) {          //Serial is ok
                            serialMatches = true;
                        } else {
                            if (device.isManufacturer("LEXMARK") && device.printDevice.serialNo.trim().contains(serialNo.trim())) {        //Lexmark: stored serial contains the received one
                                device.printDevice.serialNo = serialNo;
                                serialMatches = true;
                            }
                            if (device.isManufacturer("SHARP") && device.printDevice.serialNo.trim().endsWith("00") ){
                                String correctedSerial = device.printDevice.serialNo.substring(0, device.printDevice.serialNo.length()-2);
                                if (serialNo.trim().equals(correctedSerial.trim())) {   //Sharp: compare without the last 2 serial characters
                                    device.printDevice.serialNo = serialNo;
                                    serialMatches = true;
                                }
                            }
                        }
                    } else if (macMatches) {
                        device.printDevice.serialNo = serialNo;         // lets save the serialNo now
                        serialMatches = true;
                    }
                } else {
                    serialMatches = true; //No serialNo available, so the serial check is skipped
                }

            } else {
                macMatches = true;
                serialMatches = true;
            }

            if (macMatches && serialMatches) {
                device.trackingWarningFlags &= ~TrackingWarningFlags.DeviceValidate.getValue();
                device.eventState &= ~FleetEventTypes.deviceValidation.getFlag();
            } else {
                if ((device.eventState & FleetEventTypes.deviceValidation.getFlag()) != FleetEventTypes.deviceValidation.getFlag()) {
                    //lets create an event
                    try {
                        AgentManager.getInstance().getEventHandler(ConfigManager.getCurrentConfig().getAgentId()).addDeviceValidation(device, device.macAddress, macAddress, device.printDevice.serialNo, serialNo);
                        device.eventState |= FleetEventTypes.deviceValidation.getFlag();
                    } catch (Exception e) {
                        AgentErrorHandler.handleException(e, device);
                    }
                }
                device.isReachable = false;
                if (device.isPrinter()) {
                    device.printDevice.deviceStatus = DeviceStatus.notReachable.getValue();
                    device.printDevice.printerStatus = PrinterStatus.offline.getValue();
                }
                device.trackingWarningFlags |= TrackingWarningFlags.DeviceValidate.getValue();
                if (!macMatches) {
                    throw new SnmpException("Mac validation failed for device: " + device.ipAddress + ". Mac expected: " + device.macAddress + " Mac received: " + macAddress,
                        new MacValidateException(true, false, device.macAddress, macAddress));
                } else {
                    throw new SnmpException("SerialNo validation failed for device: " + device.ipAddress + ". SerialNo expected: " + device.printDevice.serialNo + " SerialNo received: " + serialNo,
                        new MacValidateException(true, false, device.printDevice.serialNo, serialNo));
                }
            }
            return true;
        } finally {
            if (request != null && sessionFlag) {
                request.closeSession();
            }
        }
    }

    /**
     * Returns the Net Interface Index for a Network Device by checking all Interfaces
     * and returning the ifIndex of the last Ethernet-type interface that is operationally or administratively up.
     * Returns 0 if no interfaces were found.
     * @param device
     * @param request
     * @return
     * @throws components.snmp.SnmpException
     * @throws java.net.UnknownHostException
     */
    public int getDeviceNetInterfaceIndex(NetworkDevice device, SnmpRequest request) throws SnmpException, UnknownHostException, Exception {
        boolean sessionFlag = false;
        int interfaceIndex = 0;

        if (snmpLog.getLevel() == Level.FINE)
            snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        if (device.snmpDebug) {
            snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        }

        try {
            if (request == null) {
                request = getNewRequest(device);
                sessionFlag = true;
            }

            //... check interface
            device.trackingWarningFlags |= TrackingWarningFlags.NetInterface.getValue();
            request.resetOIDs();
            String oid1 = request.addOID(defaultDefinition.oidDeviceNumberOfInterfaces);
            SnmpResult result = snmpAPI.snmpGet(request);
            if (result.getResultList().containsKey(oid1)) {
                int ifNo = ((SnmpPDU) result.getResultList().get(oid1)).getValueAsInt();
                for (int i = 1; i <= ifNo; i++) {
                    request.resetOIDs();
                    String oid2 = request.addOID(defaultDefinition.oidDeviceInterfaceType.replace("?", String.valueOf(i)));
                    String oid3 = request.addOID(defaultDefinition.oidDeviceInterfaceOpState.replace("?", String.valueOf(i)));
                    String oid4 = request.addOID(defaultDefinition.oidDeviceInterfaceAdminState.replace("?", String.valueOf(i)));
                    result = snmpAPI.snmpGet(request);
                    if (result.getResultList().containsKey(oid2) && result.getResultList().containsKey(oid3) && result.getResultList().containsKey(oid4)) {
                        if (((SnmpPDU) result.getResultList().get(oid3)).getValueAsInt() == 1 || ((SnmpPDU) result.getResultList().get(oid4)).getValueAsInt() == 1) {
                            if (((SnmpPDU) result.getResultList().get(oid2)).getValueAsInt() == 6 ||            //ifType 6
                                    ((SnmpPDU) result.getResultList().get(oid2)).getValueAsInt() == 7) {    //ifType 7
                                interfaceIndex = i;
                                if (interfaceIndex > 0) {
                                    device.trackingWarningFlags &= ~TrackingWarningFlags.NetInterface.getValue();
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            if (request != null && sessionFlag) {
                request.closeSession();
            }
        }
        return interfaceIndex;
    }

    public int getDeviceNetInterfaceIndexFastMode(NetworkDevice device, SnmpRequest request) throws SnmpException, UnknownHostException, Exception {
        boolean sessionFlag = false;
        int interfaceIndex = 0;

        if (snmpLog.getLevel() == Level.FINE)
            snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        if (device.snmpDebug) {
            snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        }

        try {
            if (request == null) {
                request = getNewRequest(device);
                sessionFlag = true;
            }

            //... check interface
            request.resetOIDs();
            device.trackingWarningFlags |= TrackingWarningFlags.NetInterface.getValue();
            String oid1 = request.addOID(defaultDefinition.oidDeviceInterfaceIndexIp.replace("$Ip", device.ipAddress));
            SnmpResult result = snmpAPI.snmpGet(request);
            if (result.getResultList().containsKey(oid1)) {
                interfaceIndex = ((SnmpPDU) result.getResultList().get(oid1)).getValueAsInt(0);
                if (interfaceIndex > 0) {
                    device.trackingWarningFlags &= ~TrackingWarningFlags.NetInterface.getValue();
                }
            }
        } finally {
            if (request != null && sessionFlag) {
                request.closeSession();
            }
        }
        return interfaceIndex;
    }


}
