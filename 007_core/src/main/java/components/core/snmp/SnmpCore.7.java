package components.core.snmp;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.core.device.Cover;
import components.core.device.InputTray;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.definition.CustomTonerLevel;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.CapacityUnitTypes;
import components.core.device.enums.MediaUnitTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.InputTrayList;
import components.core.handler.LogHandler;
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

    // Captures the last component of an OID (the table index)
    private Pattern indexPattern = Pattern.compile("^.*\\.(.*$)");

    public void updateSupplyDescription(NetworkDevice device, SnmpRequest request, Toner toner,
            DeviceDefinition deviceDefinition) throws Exception {
        boolean sessionFlag = false;

        try {
            if (request == null) {
                request = getNewRequest(device);
                sessionFlag = true;
            }

            if (deviceDefinition == null) {
                deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId())
                        .getDeviceDefinition(device);
            }
            int prtMarkerIndex = device.mainDeviceIndex;
            if (!StringUtils.isNullOrEmpty(deviceDefinition.prtMarkerIndex)) {
                prtMarkerIndex = Integer.parseInt(deviceDefinition.prtMarkerIndex);
            }

            CustomTonerLevel ul = null;
            ul = deviceDefinition.getCustomTonerLevel(toner.tonerIndex);

            String oid, oid1;

            request.resetOIDs();
            oid = deviceDefinition.oidTonerDescription.replace("?", String.valueOf(prtMarkerIndex)).replace("*",
                    String.valueOf(toner.tonerIndex));
            if (ul != null) {
                if (!StringUtils.isNullOrEmpty(ul.oidTonerDescription)) {
                    oid = ul.oidTonerDescription.replace("?", String.valueOf(prtMarkerIndex));
                } else if (!StringUtils.isNullOrEmpty(ul.tonerDescription)) {
                    oid = "";
                    toner.tonerDescription = ul.tonerDescription;
                }
            }
            oid1 = request.addOID(oid);

            SnmpResult result = snmpAPI.snmpGet(request);
            if (result.getResultList().containsKey(oid1)) {
                String tonerDescription = getEncodedString(result.getResultList().get(oid1).getByteValue(),
                        device.printDevice.encoding, true);
                if (!StringUtils.isNullOrEmpty(tonerDescription)) {
                    tonerDescription = cleanTonerDescription(device, tonerDescription);
                    if (!toner.tonerDescription.equalsIgnoreCase(tonerDescription)) {
                        toner.tonerDescription = tonerDescription;
                        device.reassignPart(toner);
                    }
                } else {
                    if (!StringUtils.isNullOrEmpty(toner.tonerDescription)) {
                        snmpLog.warning(String.format(
                                "Ignoring invalid SupplyDescription: %s received for Device: %s/%s - %s/%s and Supply %d - %s",
                                tonerDescription, device.name, device.ipAddress, device.manufacturer, device.model,
                                toner.tonerIndex,
                                toner.tonerDescription));
                    }
                }

                toner.updateTimestamp();
            }
        } finally {
            if (request != null && sessionFlag) {
                request.closeSession();
            }
            device.releaseWriteLock(snmpLog);
        }
    }

    public boolean getDeviceCovers(NetworkDevice device, SnmpRequest request) throws UnknownHostException, SnmpException,
            Exception {
        boolean sessionFlag = false;
        boolean successFlag = false;

        if (snmpLog.getLevel() == Level.FINE) {
            snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        }

        if (device.snmpDebug) {
            snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        }
        try {
            device.getWriteLock(snmpLog);
            if (request == null) {
                request = getNewRequest(device);
                sessionFlag = true;
            }

            DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId())
                    .getDeviceDefinition(device);
            int prtCoverIndex = device.mainDeviceIndex;
            if (!StringUtils.isNullOrEmpty(deviceDefinition.prtCoverIndex)) {
                prtCoverIndex = Integer.parseInt(deviceDefinition.prtCoverIndex);
            }

            //
            // Get all covers
            request.resetOIDs();
            request.addOID(deviceDefinition.oidCoverDescription.replace("?", String.valueOf(prtCoverIndex))
                    .replace(".*", ""));
            SnmpResult result = snmpAPI.snmpWalk(request);
            for (SnmpPDU p : result.getResultList().values()) {
                Cover c = new Cover();
                c.deviceId = device.deviceId;

                Matcher matcher = indexPattern.matcher(p.getOidNumber());
                matcher.find();
                c.coverIndex = Integer.parseInt(matcher.group(1));

                c.coverDescription = StringUtils.cleanMibString(p.getValue());
                c.updateTimestamp();
                if (c.coverIndex != -1) {
                    device.printDevice.covers.addReplace(c);
                }

                successFlag = true;
            }

            device.trackingWarningFlags &= ~TrackingWarningFlags.Covers.getValue();
        } finally {
            if (request != null && sessionFlag) {
                request.closeSession();
            }
            device.releaseWriteLock(snmpLog);
        }
        return successFlag;
    }

    public boolean getDeviceCoversStatus(NetworkDevice device, SnmpRequest request) throws UnknownHostException,
            SnmpException, Exception {
        boolean sessionFlag = false;
        boolean successFlag = true;
        String oid1;

        if (snmpLog.getLevel() == Level.FINE) {
            snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        }

        if (device.snmpDebug) {
            snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        }
        try {
            device.getWriteLock(snmpLog);
            if (request == null) {
                request = getNewRequest(device);
                sessionFlag = true;
            }

            DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId())
                    .getDeviceDefinition(device);
            int prtCoverIndex = device.mainDeviceIndex;
            if (!StringUtils.isNullOrEmpty(deviceDefinition.prtCoverIndex)) {
                prtCoverIndex = Integer.parseInt(deviceDefinition.prtCoverIndex);
            }

            //
            // Get status of each cover
            for (Cover c : device.printDevice.covers) {
                request.resetOIDs();
                oid1 = request.addOID(deviceDefinition.oidCoverState.replace("?", String.valueOf(prtCoverIndex)).replace(
                        "*",
                        String.valueOf(c.coverIndex)));
                SnmpResult result = snmpAPI.snmpGet(request);
                if (result.getResultList().containsKey(oid1)) {
                    c.coverStatus = result.getResultList().get(oid1).getValueAsInt();
                }

                device.printDevice.lastCoverStatusUpdate = new Timestamp(new Date().getTime());
                c.recordTimestamp = new Timestamp(new Date().getTime());
            }

            device.trackingWarningFlags &= ~TrackingWarningFlags.CoverStates.getValue();
        } finally {
            if (request != null && sessionFlag) {
                request.closeSession();
            }
            device.releaseWriteLock(snmpLog);
        }
        return successFlag;
    }

    public boolean getDeviceInputTrays(NetworkDevice device, SnmpRequest request) throws UnknownHostException, SnmpException,
            Exception {
        boolean sessionFlag = false;
        boolean successFlag = true;
        String oid1, oid2, oid3, oid4, oid5, oid6, oid7, oid8, oid9, oid10, oid11;

        if (snmpLog.getLevel() == Level.FINE) {
            snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        }

        if (device.snmpDebug) {
            snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        }
        try {
            device.getWriteLock(snmpLog);
            if (request == null) {
                request = getNewRequest(device);
                sessionFlag = true;
            }

            DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId())
                    .getDeviceDefinition(device);
            int prtInputIndex = device.mainDeviceIndex;
            if (!StringUtils.isNullOrEmpty(deviceDefinition.prtInputIndex)) {
                prtInputIndex = Integer.parseInt(deviceDefinition.prtInputIndex);
            }

            //
            // Get all inputTrays
            request.resetOIDs();
            request.addOID(deviceDefinition.oidInputTrayType.replace("?", String.valueOf(prtInputIndex)).replace(
                    ".*", ""));
            SnmpResult result = snmpAPI.snmpWalk(request);
            InputTrayList foundTrays = new InputTrayList(device);
            for (SnmpPDU p : result.getResultList().values()) {
                InputTray t = new InputTray(ConfigManager.getCurrentConfig().getAgentId());
                t.updateTimestamp();
                t.deviceId = device.deviceId;
                t.trayTyp = p.getValueAsInt();

                Matcher matcher = indexPattern.matcher(p.getOidNumber());
                matcher.find();
                t.trayIndex = Integer.parseInt(matcher.group(1));

                if (t.trayTyp != -1 && t.trayIndex != -1) {
                    foundTrays.add(device.printDevice.inputTrays.addReplace(t));
                    device.trackingWarningFlags &= ~TrackingWarningFlags.InputTrays.getValue();
                } else {
                    snmpLog.warning(String.format("Unable to receive InputTrays for Device: %s/%s - %s/%s", device.name,
                            device.ipAddress, device.manufacturer, device.model));
                    device.trackingWarningFlags |= TrackingWarningFlags.InputTrays.getValue();
                    successFlag &= false;
                }
            }

            device.printDevice.inputTrays.unfoundTrays = device.printDevice.inputTrays.getUnfoundTrays(foundTrays);

            for (InputTray t : device.printDevice.inputTrays.unfoundTrays) {
                device.printDevice.inputTrays.remove(t);
            }

            //
            // Get details of each input
            for (InputTray t : device.printDevice.inputTrays) {
                request.resetOIDs();
                oid1 = request.addOID(deviceDefinition.oidInputTrayDescription
                        .replace("?", String.valueOf(prtInputIndex))
                        .replace("*", String.valueOf(t.trayIndex)));
                oid2 = request.addOID(deviceDefinition.oidInputTrayName.replace("?", String.valueOf(prtInputIndex)).replace(
                        "*",
                        String.valueOf(t.trayIndex)));
                oid3 = request.addOID(deviceDefinition.oidInputTrayCapacityUnit.replace("?", String.valueOf(prtInputIndex))
                        .replace("*", String.valueOf(t.trayIndex)));
                oid4 = request.addOID(deviceDefinition.oidInputTrayMaxLevel.replace("?", String.valueOf(prtInputIndex))
                        .replace("*", String.valueOf(t.trayIndex)));

                oid5 = request.addOID(deviceDefinition.oidInputTrayVendorName.replace("?", String.valueOf(prtInputIndex))
                        .replace("*", String.valueOf(t.trayIndex)));
                oid6 = request.addOID(deviceDefinition.oidInputTrayModel.replace("?", String.valueOf(prtInputIndex)).replace(
                        "*",
                        String.valueOf(t.trayIndex)));
                oid7 = request.addOID(deviceDefinition.oidInputTrayVersion.replace("?", String.valueOf(prtInputIndex))
                        .replace("*", String.valueOf(t.trayIndex)));
                oid8 = request.addOID(deviceDefinition.oidInputTraySerialNo.replace("?", String.valueOf(prtInputIndex))
                        .replace("*", String.valueOf(t.trayIndex)));
                oid9 = request.addOID(deviceDefinition.oidInputTrayDimUnit.replace("?", String.valueOf(prtInputIndex)).replace(
                        "*",
                        String.valueOf(t.trayIndex)));
                oid10 = request.addOID(deviceDefinition.oidInputTrayDimMaxX.replace("?", String.valueOf(prtInputIndex))
                        .replace("*", String.valueOf(t.trayIndex)));
                oid11 = request.addOID(deviceDefinition.oidInputTrayDimMaxY.replace("?", String.valueOf(prtInputIndex))
                        .replace("*", String.valueOf(t.trayIndex)));

                result = snmpAPI.snmpGet(request);
                if (result.getResultList().containsKey(oid1)) {
                    t.trayDesc = StringUtils.cleanMibString(result.getResultList().get(oid1).getValue());
                }
                if (result.getResultList().containsKey(oid2)) {
                    t.trayName = StringUtils.cleanMibString(result.getResultList().get(oid2).getValue());
                }

                if (result.getResultList().containsKey(oid3)) {
                    CapacityUnitTypes cU = CapacityUnitTypes.get(result.getResultList().get(oid3).getValueAsInt(-1));
                    if (cU != null) {
                        t.trayCapacityUnitType = cU.getValue();
                    }
                }

                if (result.getResultList().containsKey(oid4)) {
                    t.trayMaxLevel = result.getResultList().get(oid4).getValueAsInt();
                }

                if (result.getResultList().containsKey(oid5)) {
                    t.trayVendorName = StringUtils.cleanMibString(result.getResultList().get(oid5).getValue());
                }
                if (result.getResultList().containsKey(oid6)) {
                    t.trayModel = StringUtils.cleanMibString(result.getResultList().get(oid6).getValue());
                }
                if (result.getResultList().containsKey(oid7)) {
                    t.trayVersion = StringUtils.cleanMibString(result.getResultList().get(oid7).getValue());
                }
                if (result.getResultList().containsKey(oid8)) {
                    t.traySerialNo = StringUtils.cleanMibString(result.getResultList().get(oid8).getValue());
                }

                if (result.getResultList().containsKey(oid9)) {
                    MediaUnitTypes dU = MediaUnitTypes.get(result.getResultList().get(oid9).getValueAsInt(-1));
                    if (dU != null) {
                        t.trayDimensionUnitType = dU.getValue();
                    }
                }
                if (result.getResultList().containsKey(oid10)) {
                    t.trayDimMaxX = result.getResultList().get(oid10).getValueAsInt();
                }
                if (result.getResultList().containsKey(oid11)) {
                    t.trayDimMaxY = result.getResultList().get(oid11).getValueAsInt();
                }

                t.updateTimestamp();
            }

            device.trackingWarningFlags &= ~TrackingWarningFlags.InputTrays.getValue();
        } finally {
            if (request != null && sessionFlag) {
                request.closeSession();
            }
            device.releaseWriteLock(snmpLog);
        }
        return successFlag;
    }

    public boolean getDeviceInputTraysLevels(NetworkDevice device, SnmpRequest request) throws UnknownHostException,
            SnmpException, Exception {
        boolean sessionFlag = false;
        boolean successFlag = true;
        String oid1, oid2, oid3, oid4, oid5, oid6, oid7;

        if (snmpLog.getLevel() == Level.FINE) {
            snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        }

        if (device.snmpDebug) {
            snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        }
        try {
            device.getWriteLock(snmpLog);
            if (request == null) {
                request = getNewRequest(device);
                sessionFlag = true;
            }

            DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId())
                    .getDeviceDefinition(device);
            int prtInputIndex = device.mainDeviceIndex;
            if (!StringUtils.isNullOrEmpty(deviceDefinition.prtInputIndex)) {
                prtInputIndex = Integer.parseInt(deviceDefinition.prtInputIndex);
            }

            for (InputTray t : device.printDevice.inputTrays) {
                request.resetOIDs();
                oid1 = request.addOID(deviceDefinition.oidInputTrayLevel.replace("?", String.valueOf(prtInputIndex)).replace(
                        "*",
                        String.valueOf(t.trayIndex)));
                oid2 = request.addOID(deviceDefinition.oidInputTrayStatus.replace("?", String.valueOf(prtInputIndex)).replace(
                        "*",
                        String.valueOf(t.trayIndex)));
                oid3 = request.addOID(deviceDefinition.oidInputTrayMediaName.replace("?", String.valueOf(prtInputIndex))
                        .replace("*", String.valueOf(t.trayIndex)));
                oid4 = request.addOID(deviceDefinition.oidInputTrayMediaColor.replace("?", String.valueOf(prtInputIndex))
                        .replace("*", String.valueOf(t.trayIndex)));
                oid5 = request.addOID(deviceDefinition.oidInputTrayMediaType.replace("?", String.valueOf(prtInputIndex))
                        .replace("*", String.valueOf(t.trayIndex)));
                oid6 = request.addOID(deviceDefinition.oidInputTrayDimChoosenX.replace("?", String.valueOf(prtInputIndex))
                        .replace("*", String.valueOf(t.trayIndex)));
                oid7 = request.addOID(deviceDefinition.oidInputTrayDimChoosenY.replace("?", String.valueOf(prtInputIndex))
                        .replace("*", String.valueOf(t.trayIndex)));

                SnmpResult result = snmpAPI.snmpGet(request);
                if (result.getResultList().containsKey(oid1)) {
                    t.trayLevel = result.getResultList().get(oid1).getValueAsInt();
                }
                if (result.getResultList().containsKey(oid2)) {
                    t.trayStatus = result.getResultList().get(oid2).getValueAsInt();
                }
                if (result.getResultList().containsKey(oid3)) {
                    t.trayMediaName = StringUtils.cleanMibString(result.getResultList().get(oid3).getValue());
                }
                if (result.getResultList().containsKey(oid4)) {
                    t.trayMediaColor = StringUtils.cleanMibString(result.getResultList().get(oid4).getValue());
                }
                if (result.getResultList().containsKey(oid5)) {
                    t.trayMediaType = StringUtils.cleanMibString(result.getResultList().get(oid5).getValue());
                }
                if (result.getResultList().containsKey(oid6)) {
                    t.trayDimChoosenX = result.getResultList().get(oid6).getValueAsInt();
                }
                if (result.getResultList().containsKey(oid7)) {
                    t.trayDimChoosenY = result.getResultList().get(oid7).getValueAsInt();
                }

                t.calcTrayLevel(device, snmpLog);

                device.printDevice.lastInputTrayLevelUpdate = new Timestamp(new Date().getTime());
                t.recordTimestamp = new Timestamp(new Date().getTime());

                if (LogHandler.getHandler(LogManager.logger).logTrayLevels != null) {
                    LogHandler.getHandler(LogManager.logger).logTrayLevels.info("TrayLevel for device: "
                            + device.getDeviceLogShort() + " Tray: " + t.trayName + " Level: " + t.trayLevel + "/"
                            + t.trayPercentLevel);
                }

                device.trackingWarningFlags &= ~TrackingWarningFlags.InputTrayLevels.getValue();
            }
        } finally {
            if (request != null && sessionFlag) {
                request.closeSession();
            }
            device.releaseWriteLock(snmpLog);
        }
        return successFlag;
    }
}
