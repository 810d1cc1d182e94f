package components.core.snmp;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.DeviceStatus;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.PJLStatusCodes;
import components.core.device.enums.PrinterErrorStatus;
import components.core.device.enums.PrinterStatus;
import components.core.device.enums.TrackingWarningFlags;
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

public class SnmpCore {

	// *****************************************************
	// initialize vars
	// *****************************************************

	// logger for this class
	private Logger snmpLog = null;

	private SnmpAPI snmpAPI;

	/**
	 * set some deviceData into the device via SNMP
	 * 
	 * @param device
	 *            - device to update
	 * @param request
	 * @throws Exception
	 */
	public boolean setManagementData(NetworkDevice device, SnmpRequest request) throws Exception {
		boolean functionCanRun = true;
		boolean closeSession = false;
		boolean success = true;

		if (!ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataUpdate())
			functionCanRun = false;

		if (device.deviceType != DeviceTypes.NetworkPrinter.getValue())
			functionCanRun = false;

		if (functionCanRun) {

			if (snmpLog.getLevel() == Level.FINE)
				snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

			if (device.snmpDebug)
				snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

			try {
				device.getWriteLock(snmpLog);

				if (request == null) {
					request = getNewWriteRequest(device);
					closeSession = true;
				}

				// reset oids
				request.resetOIDs();

				// set hostname (if allowed in configuration) / contact / location /
				// inventory number / operator where defined
				if (!StringUtils.isNullOrEmpty(device.name)
						&& ConfigManager.getCurrentConfig().getSnmpConfig().isAllowHostnameSet()) {
					setSNMPHostname(device, request);
				}
				if (!StringUtils.isNullOrEmpty(device.contact)) {
					setSNMPContact(device, request);
				}
				if (!StringUtils.isNullOrEmpty(device.location)) {
					setSNMPLocation(device, request);
				}
				if (!StringUtils.isNullOrEmpty(device.printDevice.inventoryNo)) {
					setSNMPInventory(device, request);
				}
				if (!StringUtils.isNullOrEmpty(device.printDevice.operator)) {
					setSNMPOperator(device, request);
				}

				device.trackingWarningFlags &= ~TrackingWarningFlags.pendingSet.getValue();

			} finally {
				if (request != null && closeSession)
					request.closeSession();
				device.releaseWriteLock(snmpLog);
			}
		}

		return success;
	}

	public boolean getKyoLocalAgentCounterData(NetworkDevice device, SnmpRequest request)
			throws SnmpException, UnknownHostException, Exception {
		boolean closeSession = false;
		boolean success = true;

		if (snmpLog.getLevel() == Level.FINE)
			snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

		if (device.snmpDebug)
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

		try {
			if (request == null) {
				request = getNewRequest(device);
				closeSession = true;
			}

			// reset oids
			request.resetOIDs();

			PrintCounter counter;
			DeviceDefinition deviceDefinition;
			long counterResult;
			OidRequestList oidCounterMono;
			OidRequestList oidCounterColor;

			// get definition of current device
			deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId())
					.getDeviceDefinition("KYOCERA", "KYOLOCALAGENT_165", device);

			// create oid definition for Mono counter
			oidCounterMono = new OidRequestList(device, request,
					deviceDefinition.oidPrinterMono.replace("?", String.valueOf(device.mainDeviceIndex)));

			// create oid definition for Color Counter
			oidCounterColor = new OidRequestList(device, request,
					deviceDefinition.oidPrinterColor.replace("?", String.valueOf(device.mainDeviceIndex)));

			SnmpResult result = snmpAPI.snmpGet(request);
			counter = new PrintCounter();
			counter.deviceId = device.deviceId;
			counter.counterType = CounterTypes.ReadOut.getValue();

			// count mono
			oidCounterMono.fillResults(result);
			counterResult = oidCounterMono.calcResult();
			counter.printerMono = counterResult;

			// count color
			oidCounterColor.fillResults(result);
			counterResult = oidCounterColor.calcResult();
			counter.printerColor = counterResult;

			// calculate totals
			counter.lifeCount = counter.printerMono + counter.printerTotal;
			counter.updateCounterDate();
			counter.updateCheckDate();
			counter.updateTimestamp();
			counter.calculateTotals(deviceDefinition);

			// add counter to the device
			try {
				device.getWriteLock(snmpLog);
				if (counter.total > 0) {
					device.printDevice.counters.addMaxCounter(counter);
					device.trackingWarningFlags &= ~TrackingWarningFlags.Counters.getValue();
				} else {
					snmpLog.warning(String.format("Unable to receive Counters for Device: %s/%s - %s/%s", device.name,
							device.ipAddress, device.manufacturer, device.model));
					device.trackingWarningFlags |= TrackingWarningFlags.Counters.getValue();
					success &= false;
				}

				device.printDevice.lastCounterUpdate = new Timestamp(new Date().getTime());
			} finally {
				device.releaseWriteLock(snmpLog);
			}
		} finally {
			if (request != null && closeSession)
				request.closeSession();
		}

		return success;
	}

	/**
	 * Get Status information from the given device
	 * 
	 * @param device
	 *            - device to check
	 * @param request
	 */
	public boolean getKyoLocalAgentStatus(NetworkDevice device, SnmpRequest request) throws SnmpException, UnknownHostException, Exception {

		SnmpResult result;
		String oid1String;
		String oid2String;
		boolean closeSession = false;
		boolean success = true;

		if (snmpLog.getLevel() == Level.FINE)
			snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

		if (device.snmpDebug)
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

		try {

			device.getWriteLock(snmpLog);
			if (request == null) {
				request = getNewRequest(device);
				closeSession = true;
			}

			// reset oids
			request.resetOIDs();

			// definition of current device
			DeviceDefinition deviceDefinition = DefinitionCache
					.getInstance(ConfigManager.getCurrentConfig().getAgentId())
					.getDeviceDefinition("KYOCERA", "KYOLOCALAGENT_165", device);

			// OID collection
			oid1String = request.addOID(deviceDefinition.oidDeviceFirmware.replace("?", String.valueOf(device.mainDeviceIndex)));
			oid2String = request.addOID(deviceDefinition.oidDevicePrinterState.replace("?", String.valueOf(device.mainDeviceIndex)));

			result = snmpAPI.snmpGet(request);

			// get firmware data from received data
			if (result.getResultList().containsKey(oid1String)) {
				device.printDevice.firmwareVersion = ((SnmpPDU) result.getResultList().get(oid1String)).getValue();
			}

			// get status data
			if (result.getResultList().containsKey(oid2String)) {

				device.printDevice.console.displayLines.clear();

				int codeVal = ((SnmpPDU) result.getResultList().get(oid2String)).getValueAsInt(-1);

				PJLStatusCodes code = PJLStatusCodes.get(codeVal);
				device.printDevice.errorStatus = PrinterErrorStatus.unset.getValue();

				switch (code) {
					case BUSY :
						device.printDevice.printerStatus = PrinterStatus.printing.getValue();
						device.printDevice.deviceStatus = DeviceStatus.running.getValue();
						device.printDevice.console.displayLines.add("Belegt....");
						break;
					case ONLINE :
						device.printDevice.printerStatus = PrinterStatus.idle.getValue();
						device.printDevice.deviceStatus = DeviceStatus.running.getValue();
						break;
					case OFFLINE :
						device.printDevice.printerStatus = PrinterStatus.offline.getValue();
						device.printDevice.deviceStatus = DeviceStatus.offline.getValue();
						break;
					case TONERLOW :
						device.printDevice.console.displayLines.add("Toner fast leer....");
						break;
					case POWERSAFE :
						device.printDevice.printerStatus = PrinterStatus.idle.getValue();
						device.printDevice.deviceStatus = DeviceStatus.running.getValue();
						device.printDevice.console.displayLines.add("Ruhemodus....");
						break;
					default :
						if (codeVal >= 42000 && codeVal < 43000) {
							device.printDevice.printerStatus = PrinterStatus.offline.getValue();
							device.printDevice.deviceStatus = DeviceStatus.warning.getValue();
							device.printDevice.errorStatus = PrinterErrorStatus.jammed.getValue();
							device.printDevice.console.displayLines.add("Papierstau....");
						} else if (codeVal >= 44000 && codeVal < 45000) {
							device.printDevice.printerStatus = PrinterStatus.offline.getValue();
							device.printDevice.deviceStatus = DeviceStatus.warning.getValue();
							device.printDevice.errorStatus = PrinterErrorStatus.jammed.getValue();
							device.printDevice.console.displayLines.add("Papierstau....");
						} else if (codeVal >= 50000 && codeVal < 60000) {
							device.printDevice.printerStatus = PrinterStatus.offline.getValue();
							device.printDevice.deviceStatus = DeviceStatus.down.getValue();
							device.printDevice.errorStatus = PrinterErrorStatus.serviceRequested.getValue();
							device.printDevice.console.displayLines.add("Hardwarefehler....");
						} else {
							device.printDevice.printerStatus = PrinterStatus.unknown.getValue();
							device.printDevice.deviceStatus = DeviceStatus.unknown.getValue();
							device.printDevice.errorStatus = PrinterErrorStatus.unknown.getValue();
						}
						break;
				}

			}
		} finally {
			if (request != null && closeSession)
				request.closeSession();
			device.releaseWriteLock(snmpLog);
		}

		return success;
	}

	// **********************************************************************************
	// PRIVATE METHODS & FUNCTIONS
	// **********************************************************************************

	private long getPointerValueBrother(String[] hexArray, String pointer, int sizeOffset) {

		long value = -99999;
		String valueString;

		for (int i = 0; i < hexArray.length;) {
			if (Integer.parseInt(hexArray[i], 16) != Integer.parseInt(pointer, 16)) {
				i += sizeOffset;
				i += Integer.parseInt(hexArray[i], 16);
				i++;
			} else {
				// get value and break
				i += sizeOffset;
				valueString = "";
				for (int p = (i + 1); p <= (i + Integer.parseInt(hexArray[i], 16)); p++) {
					valueString += hexArray[p];
				}

				value = Integer.parseInt(valueString, 16);
				break;
			}
		}
		return value;
	}

}
