package components.core.snmp;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.core.device.NetworkDevice;
import components.core.device.OutputTray;
import components.core.device.PrintCounter;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.CapacityUnitTypes;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.DeliveryOrientationTypes;
import components.core.device.enums.MediaUnitTypes;
import components.core.device.enums.StackingOrderTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.OutputTrayList;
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

  // --- Public Usable Methods ---------------------------------------------------------------------------------------

  public boolean getDeviceOutputTrays(NetworkDevice device, SnmpRequest request) throws UnknownHostException, SnmpException, Exception {
    boolean sessionFlag = false;
    boolean successFlag = true;

    if (snmpLog.getLevel() == Level.FINE)
      snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

    if (device.snmpDebug)
      snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

    try {
      device.getWriteLock(snmpLog);
      if (request == null) {
        request = getNewRequest(device);
        sessionFlag = true;
      }

      DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

      int prtOutputIndex = device.mainDeviceIndex;
      if (!StringUtils.isNullOrEmpty(deviceDefinition.prtOutputIndex))
        prtOutputIndex = Integer.parseInt(deviceDefinition.prtOutputIndex);

      //Suche alle im System vorhandenen OutputTrays
      request.resetOIDs();
      request.addOID(deviceDefinition.oidOutputTrayType //
          .replace("?", String.valueOf(prtOutputIndex))//
          .replace(".*", ""));//

      // Führe Gerätespezifische Abfrage durch
      SnmpResult result = snmpAPI.snmpWalk(request);

      OutputTrayList foundTrays = new OutputTrayList(device);
      for (SnmpPDU p : result.getResultList().values()) {
        OutputTray t = new OutputTray();
        t.updateTimestamp();
        t.deviceId = device.deviceId;
        t.trayTyp = p.getValueAsInt();

        Matcher matcher = indexPattern.matcher(p.getOidNumber());
        matcher.find();
        t.trayIndex = Integer.parseInt(matcher.group(1));

        if (t.trayTyp != -1 && t.trayIndex != -1) {
          foundTrays.add(device.printDevice.outputTrays.addReplace(t));
          device.trackingWarningFlags &= ~TrackingWarningFlags.InputTrays.getValue();
        } else {
          snmpLog.warning(String.format(//
              "Unable to receive OutputTrays for Device: %s/%s - %s/%s", //
              device.name, device.ipAddress, device.manufacturer, device.model));
          device.trackingWarningFlags |= TrackingWarningFlags.InputTrays.getValue();
          successFlag &= false;
        }
      }

      device.printDevice.outputTrays.unfoundTrays = device.printDevice.outputTrays.getUnfoundTrays(foundTrays);
      //TODO: Soll aus der Liste eigenlich nur entfernt werden wenn das Gerät nicht mehr gefunden wird.
      for (OutputTray t : device.printDevice.outputTrays.unfoundTrays)
        device.printDevice.outputTrays.remove(t);

      for (OutputTray t : device.printDevice.outputTrays) {
        request.resetOIDs();

        String oid1 = request.addOID(deviceDefinition.oidOutputTrayDescription //
            .replace("?", String.valueOf(prtOutputIndex)) //
            .replace("*", String.valueOf(t.trayIndex)));
        String oid2 = request.addOID(deviceDefinition.oidOutputTrayName//
            .replace("?", String.valueOf(prtOutputIndex)) //
            .replace("*", String.valueOf(t.trayIndex)));
        String oid3 = request.addOID(deviceDefinition.oidOutputTrayCapacityUnit//
            .replace("?", String.valueOf(prtOutputIndex)) //
            .replace("*", String.valueOf(t.trayIndex)));
        String oid4 = request.addOID(deviceDefinition.oidOutputTrayDeliveryOrientation//
            .replace("?", String.valueOf(prtOutputIndex)) //
            .replace("*", String.valueOf(t.trayIndex)));
        String oid5 = request.addOID(deviceDefinition.oidOutputTrayStackingOrder//
            .replace("?", String.valueOf(prtOutputIndex)) //
            .replace("*", String.valueOf(t.trayIndex)));
        String oid6 = request.addOID(deviceDefinition.oidOutputTrayMaxLevel//
            .replace("?", String.valueOf(prtOutputIndex)) //
            .replace("*", String.valueOf(t.trayIndex)));
        String oid7 = request.addOID(deviceDefinition.oidOutputTrayVendorName//
            .replace("?", String.valueOf(prtOutputIndex)) //
            .replace("*", String.valueOf(t.trayIndex)));
        String oid8 = request.addOID(deviceDefinition.oidOutputTrayModel//
            .replace("?", String.valueOf(prtOutputIndex)) //
            .replace("*", String.valueOf(t.trayIndex)));
        String oid9 = request.addOID(deviceDefinition.oidOutputTrayVersion//
            .replace("?", String.valueOf(prtOutputIndex)) //
            .replace("*", String.valueOf(t.trayIndex)));
        String oid10 = request.addOID(deviceDefinition.oidOutputTraySerialNo//
            .replace("?", String.valueOf(prtOutputIndex)) //
            .replace("*", String.valueOf(t.trayIndex)));
        String oid11 = request.addOID(deviceDefinition.oidOutputTrayDimUnit//
            .replace("?", String.valueOf(prtOutputIndex)) //
            .replace("*", String.valueOf(t.trayIndex)));
        String oid12 = request.addOID(deviceDefinition.oidOutputTrayDimMaxX//
            .replace("?", String.valueOf(prtOutputIndex)) //
            .replace("*", String.valueOf(t.trayIndex)));
        String oid13 = request.addOID(deviceDefinition.oidOutputTrayDimMaxY//
            .replace("?", String.valueOf(prtOutputIndex)) //
            .replace("*", String.valueOf(t.trayIndex)));
        String oid14 = request.addOID(deviceDefinition.oidOutputTrayDimMinX//
            .replace("?", String.valueOf(prtOutputIndex)) //
            .replace("*", String.valueOf(t.trayIndex)));
        String oid15 = request.addOID(deviceDefinition.oidOutputTrayDimMinY//
            .replace("?", String.valueOf(prtOutputIndex)) //
            .replace("*", String.valueOf(t.trayIndex)));

        result = snmpAPI.snmpGet(request);

        if (result.getResultList().containsKey(oid1))
          t.trayDesc = StringUtils.cleanMibString(result.getResultList().get(oid1).getValue());
        if (result.getResultList().containsKey(oid2))
          t.trayName = StringUtils.cleanMibString(result.getResultList().get(oid2).getValue());
        if (result.getResultList().containsKey(oid3))
          t.trayCapacityUnitType = CapacityUnitTypes.get(result.getResultList().get(oid3).getValueAsInt(-1)).getValue();
        if (result.getResultList().containsKey(oid4))
          t.trayDeliveryOrientation = DeliveryOrientationTypes.get(result.getResultList().get(oid4).getValueAsInt(-1)).getValue();
        if (result.getResultList().containsKey(oid5))
          t.trayStackingOrder = StackingOrderTypes.get(result.getResultList().get(oid5).getValueAsInt(-1)).getValue();
        if (result.getResultList().containsKey(oid6))
          t.trayMaxLevel = result.getResultList().get(oid6).getValueAsInt();
        if (result.getResultList().containsKey(oid7))
          t.trayVendorName = StringUtils.cleanMibString(result.getResultList().get(oid7).getValue());
        if (result.getResultList().containsKey(oid8))
          t.trayModel = StringUtils.cleanMibString(result.getResultList().get(oid8).getValue());
        if (result.getResultList().containsKey(oid9))
          t.trayVersion = StringUtils.cleanMibString(result.getResultList().get(oid9).getValue());
        if (result.getResultList().containsKey(oid10))
          t.traySerialNo = StringUtils.cleanMibString(result.getResultList().get(oid10).getValue());
        if (result.getResultList().containsKey(oid11)) {
          MediaUnitTypes dU = MediaUnitTypes.get(result.getResultList().get(oid11).getValueAsInt(-1));
          if (dU != null)
            t.trayDimensionUnitType = dU.getValue();
        }
        if (result.getResultList().containsKey(oid12))
          t.trayDimMaxX = result.getResultList().get(oid12).getValueAsInt();
        if (result.getResultList().containsKey(oid13))
          t.trayDimMaxY = result.getResultList().get(oid13).getValueAsInt();
        if (result.getResultList().containsKey(oid14))
          t.trayDimMinX = result.getResultList().get(oid14).getValueAsInt();
        if (result.getResultList().containsKey(oid15))
          t.trayDimMinY = result.getResultList().get(oid15).getValueAsInt();
        t.updateTimestamp();
      }
      device.trackingWarningFlags &= ~TrackingWarningFlags.OutputTrays.getValue();
    } finally {
      if (request != null && sessionFlag) {
        request.closeSession();
      }
      device.releaseWriteLock(snmpLog);
    }
    return successFlag;
  }

  public boolean getDeviceOutputTraysLevels(NetworkDevice device, SnmpRequest request) throws UnknownHostException, SnmpException, Exception {
    boolean sessionFlag = false;
    boolean successFlag = true;

    if (snmpLog.getLevel() == Level.FINE)
      snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

    if (device.snmpDebug)
      snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

    try {
      device.getWriteLock(snmpLog);
      if (request == null) {
        request = getNewRequest(device);
        sessionFlag = true;
      }

      DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

      int prtOutputIndex = device.mainDeviceIndex;
      if (!StringUtils.isNullOrEmpty(deviceDefinition.prtOutputIndex))
        prtOutputIndex = Integer.parseInt(deviceDefinition.prtOutputIndex);

      for (OutputTray t : device.printDevice.outputTrays) {
        request.resetOIDs();

        String oid1 = request.addOID(deviceDefinition.oidOutputTrayLevel //
            .replace("?", String.valueOf(prtOutputIndex)) //
            .replace("*", String.valueOf(t.trayIndex)));
        String oid2 = request.addOID(deviceDefinition.oidOutputTrayStatus //
            .replace("?", String.valueOf(prtOutputIndex)) //
            .replace("*", String.valueOf(t.trayIndex)));
        String oid4 = request.addOID(deviceDefinition.oidOutputTrayDeliveryOrientation //
            .replace("?", String.valueOf(prtOutputIndex)) //
            .replace("*", String.valueOf(t.trayIndex)));
        String oid5 = request.addOID(deviceDefinition.oidOutputTrayStackingOrder //
            .replace("?", String.valueOf(prtOutputIndex)) //
            .replace("*", String.valueOf(t.trayIndex)));

        SnmpResult result = snmpAPI.snmpGet(request);

        if (result.getResultList().containsKey(oid1))
          t.trayLevel = result.getResultList().get(oid1).getValueAsInt();
        if (result.getResultList().containsKey(oid2))
          t.trayStatus = result.getResultList().get(oid2).getValueAsInt();
        if (result.getResultList().containsKey(oid4))
          t.trayDeliveryOrientation = DeliveryOrientationTypes.get(result.getResultList().get(oid4).getValueAsInt(-1)).getValue();
        if (result.getResultList().containsKey(oid5))
          t.trayStackingOrder = StackingOrderTypes.get(result.getResultList().get(oid5).getValueAsInt(-1)).getValue();

        t.calcTrayLevel();

        device.printDevice.lastOutputTrayLevelUpdate = new Timestamp(new Date().getTime());
        t.recordTimestamp = new Timestamp(new Date().getTime());
      }
      device.trackingWarningFlags &= ~TrackingWarningFlags.OutputTrayLevels.getValue();
    } finally {
      if (request != null && sessionFlag) {
        request.closeSession();
      }
      device.releaseWriteLock(snmpLog);
    }
    return successFlag;
  }

  public boolean getDevicePrintCountersFromPointer(NetworkDevice device, SnmpRequest request, DeviceDefinition deviceDefinition) throws UnknownHostException, SnmpException, Exception {
    boolean successFlag = true;

    if (snmpLog.getLevel() == Level.FINE)
      snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

    // ### Suche CounterIndex to Device #########################
    String brotherPointerOid = "";
    brotherPointerOid = deviceDefinition.oidCounterPointer //
        .replace("?", String.valueOf(device.mainDeviceIndex));

    // ### Suche den Counter ####################################
    OidRequestList oid1 = new OidRequestList(device, request, deviceDefinition.oidPrtLifeCount //
        .replace("?", String.valueOf(device.mainDeviceIndex)));

    brotherPointerOid = request.addOID(brotherPointerOid);
    SnmpResult result = snmpAPI.snmpGet(request);

    PrintCounter c = new PrintCounter();
    c.deviceId = device.deviceId;
    c.counterType = CounterTypes.ReadOut.getValue();

    oid1.fillResults(result);
    c.lifeCount = oid1.calcResult();

    int sizeOffset = 2;
    // Verarbeitung der Werte, die über Pointer gelesen werden müssen
    if (result.getResultList().containsKey(brotherPointerOid)) {
      String hex = result.getResultList().get(brotherPointerOid).getHexString();
      String[] hexArray = hex.split("(?<=\\G.{2})");

      if (!StringUtils.isNullOrEmpty(deviceDefinition.oidPrinterMono))
        c.printerMono = getPointerValueBrother(hexArray, deviceDefinition.oidPrinterMono, sizeOffset);
      if (!StringUtils.isNullOrEmpty(deviceDefinition.oidPrinterColor))
        c.printerColor = getPointerValueBrother(hexArray, deviceDefinition.oidPrinterColor, sizeOffset);

      if (!StringUtils.isNullOrEmpty(deviceDefinition.oidCopierMono))
        c.copierMono = getPointerValueBrother(hexArray, deviceDefinition.oidCopierMono, sizeOffset);
      if (!StringUtils.isNullOrEmpty(deviceDefinition.oidCopierColor))
        c.copierColor = getPointerValueBrother(hexArray, deviceDefinition.oidCopierColor, sizeOffset);

      if (!StringUtils.isNullOrEmpty(deviceDefinition.oidFaxMono))
        c.faxMono = getPointerValueBrother(hexArray, deviceDefinition.oidFaxMono, sizeOffset);
      if (!StringUtils.isNullOrEmpty(deviceDefinition.oidFaxColor))
        c.faxColor = getPointerValueBrother(hexArray, deviceDefinition.oidFaxColor, sizeOffset);

      if (!StringUtils.isNullOrEmpty(deviceDefinition.oidPagesMonoA4))
        c.pagesMonoA4 = getPointerValueBrother(hexArray, deviceDefinition.oidPagesMonoA4, sizeOffset);
      if (!StringUtils.isNullOrEmpty(deviceDefinition.oidPagesColorA4))
        c.pagesColorA4 = getPointerValueBrother(hexArray, deviceDefinition.oidPagesColorA4, sizeOffset);
      if (!StringUtils.isNullOrEmpty(deviceDefinition.oidPagesMonoA3))
        c.pagesMonoA3 = getPointerValueBrother(hexArray, deviceDefinition.oidPagesMonoA3, sizeOffset);
      if (!StringUtils.isNullOrEmpty(deviceDefinition.oidPagesColorA3))
        c.pagesColorA3 = getPointerValueBrother(hexArray, deviceDefinition.oidPagesColorA3, sizeOffset);
    }

    c.updateCounterDate();
    c.updateCheckDate();
    c.updateTimestamp();
    c.calculateTotals(deviceDefinition);

    try {
      device.getWriteLock(snmpLog);
      device.printDevice.counters.addMaxCounter(c);

      if (c.total > 0) {
        device.trackingWarningFlags &= ~TrackingWarningFlags.Counters.getValue();
      } else {
        snmpLog.warning(String.format(//
            "Unable to receive Counters for Device: %s/%s - %s/%s", //
            device.name, device.ipAddress, device.manufacturer, device.model));
        device.trackingWarningFlags |= TrackingWarningFlags.Counters.getValue();
        successFlag &= false;
      }

      device.printDevice.lastCounterUpdate = new Timestamp(new Date().getTime());
    } finally {
      device.releaseWriteLock(snmpLog);
    }

    return successFlag;
  }

}
