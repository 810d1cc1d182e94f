package components.core.snmp;

import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.core.configuration.SnmpSetting;
import components.core.device.NetworkDevice;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.DeviceStatus;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.PrinterStatus;
import components.core.device.enums.TrackingWarningFlags;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.manager.ConfigManager;
import components.core.snmp.injector.SnmpDataInjector;
import components.snmp.MibTranslator;
import components.snmp.SnmpAPI;
import components.snmp.SnmpConfiguration;
import components.snmp.SnmpException;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;
import java.lang.instrument.Instrumentation;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class SnmpCore {
	private static SnmpCore instance = null;
	public boolean finalized = false;
	private boolean isInstance = false;
	private Logger snmpLog = null;

	private MibTranslator mibTranslator;

	private SnmpAPI snmpAPI;

	public static Instrumentation instrumentation;

	private DeviceDefinition defaultDefinition;
	private SnmpConfiguration defaultConfig;

	public void testModelCleanup() {
		NetworkDevice device = new NetworkDevice("testid");
		device.sysDescription = "Linux RISO-PRINTER 4.14.13-pms #3 SMP Tue May 22 17:52:21 JST 2018 x86_64";
		device.deviceDescription = "ComColor black FT1430";
		try {
			parseModel(device, device.deviceDescription, device.sysDescription, parseManufacturer(device));
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("Detected: " + device.manufacturer + "/" + device.model);
	}

	private SnmpCore(boolean initLog) {
		if (initLog) {
			LogHandler.getHandler(LogManager.logger).initLogSnmp();
			snmpLog = LogHandler.getHandler(LogManager.logger).logSnmp;
		}
	}

	private Pattern indexPattern = Pattern.compile("^.*\\.(.*$)");

	public synchronized MibTranslator getMibTranslator() {
		return mibTranslator;
	}

	public synchronized Logger getSnmpLog() {
		return snmpLog;
	}

	public synchronized void setSnmpLog(Logger snmpLog) {
		this.snmpLog = snmpLog;
	}

	public synchronized SnmpAPI getSnmpAPI() {
		return snmpAPI;
	}

	public static SnmpCore getInstance() {
		return instance;
	}

	public static void initInstance(boolean initLog) throws Exception {
		if (instance == null) {
			try {
				instance = new SnmpCore(initLog);
				instance.isInstance = true;
				instance.initSnmpAPI(true);
				instance.loadDefaultDefinition();
				if (!StringUtils.isNullOrEmpty(SnmpDataInjector.emulatorIp)) {
					SnmpDataInjector.initInjector(instance);
				}
			} catch (Exception e) {
				AgentErrorHandler.handleException(e);
				throw new LoggedException(e);
			}
		}
	}

	public static SnmpCore getNewInstance(boolean initLog) throws Exception {
		try {
			SnmpCore snmpCore = new SnmpCore(initLog);
			snmpCore.initSnmpAPI(false);
			snmpCore.loadDefaultDefinition();
			return snmpCore;
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}

	@Override
	protected void finalize() {
		snmpAPI.discard();
		mibTranslator.discard();
		snmpAPI = null;
		mibTranslator = null;
		finalized = true;

		if (isInstance) {
			instance = null;
		}
	}

	public boolean checkDeviceIsReachable(NetworkDevice device, SnmpRequest request, boolean log, int jobId) throws Exception {
		boolean sessionFlag = false;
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
			request.resetOIDs();
			request.addOID(defaultDefinition.oidDeviceSysDescription);
			request.setClearUSM(true);
			snmpAPI.snmpGet(request);
			device.isReachable = true;
			if (device.isPrinter()) {
				if (device.printDevice.deviceStatus == DeviceStatus.notReachable.getValue()) {
					device.printDevice.deviceStatus = DeviceStatus.reachable.getValue();
				}
			}
		} catch (Exception e)  // Error getting results, e.g. a timeout communicating with the host
		{
			if (e.getCause() instanceof TimeoutException) {
				if (log) {
					snmpLog.warning(
							String.format("SNMP JobId: %d Device: %s/%s does not respond to Snmp Requests for Config: %s", jobId, device.name, device.ipAddress, ((SnmpSetting) request.getConfig()).getConfigName()));
				}
				device.isReachable = false;
				if (snmpLog.getLevel() == Level.FINE || device.snmpDebug) {
					snmpLog.fine("Device: " + device.ipAddress + " not reachable");
				}
				if (device.isPrinter()) {
					device.printDevice.deviceStatus = DeviceStatus.notReachable.getValue();
					device.printDevice.printerStatus = PrinterStatus.offline.getValue();
				}
			} else {
				if (e instanceof InterruptedException) {
					throw e;
				}
				if (e.getMessage().startsWith("SNMPv3 protocol error Error:") && log) {
					snmpLog.warning(
							String.format("SNMP JobId: %d Device: %s/%s does not respond to Snmp Requests for Config: %s", jobId, device.name, device.ipAddress, ((SnmpSetting) request.getConfig()).getConfigName()));
				}
				if (e.getCause() != null) {
					if (e.getMessage().contains(e.getCause().getMessage())) {
						snmpLog.warning(String.format("SNMP JobId: %d Device: %s/%s", jobId, device.name, device.ipAddress) + " " + e.getMessage());
					} else {
						snmpLog.warning(String.format("SNMP JobId: %d Device: %s/%s", jobId, device.name, device.ipAddress) + " " + e.getMessage() + " Reason: " + e.getCause().getMessage());
					}
				} else {
					snmpLog.severe(String.format("SNMP JobId: %d Device: %s/%s", jobId, device.name, device.ipAddress) + " " + e.getMessage());
				}
				device.isReachable = false;
				if (snmpLog.getLevel() == Level.FINE || device.snmpDebug) {
					snmpLog.fine("Device: " + device.ipAddress + " not reachable");
				}
				if (device.isPrinter()) {
					device.printDevice.deviceStatus = DeviceStatus.notReachable.getValue();
					device.printDevice.printerStatus = PrinterStatus.offline.getValue();
				}
			}
		} finally {
			if (request != null && sessionFlag) {
				request.closeSession();
			}
			device.releaseWriteLock(snmpLog);
		}
		return device.isReachable;
	}

	public boolean checkIpIsReachable(String ipAddress, SnmpRequest request, boolean log) throws Exception {
		boolean isReachable = false;
		boolean sessionFlag = false;
		if (snmpLog.getLevel() == Level.FINE) {
			snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for IP: " + ipAddress);
		}
		try {
			if (request == null) {
				request = getNewRequest(ipAddress);
				sessionFlag = true;
			}
			request.resetOIDs();
			request.addOID(defaultDefinition.oidDeviceSysDescription);
			snmpAPI.snmpGet(request);
			isReachable = true;
		} catch (Exception e)  // Error getting results, e.g. a timeout communicating with the host
		{
			if (e.getCause() instanceof TimeoutException) {
				if (log) {
					snmpLog.warning(String.format("IP: %s does not respond to Snmp Requests.", ipAddress));
				}
			} else if (e instanceof InterruptedException) {
				throw e;
			}
		} finally {
			if (request != null && sessionFlag) {
				request.closeSession();
			}
		}
		return isReachable;
	}

	public boolean checkWalkIsReachable(NetworkDevice device, SnmpRequest request, boolean log) throws Exception {
		boolean isReachable = false;
		boolean sessionFlag = false;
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
			request.resetOIDs();
			request.addOID(defaultDefinition.oidDeviceSysDescription);
			snmpAPI.snmpGet(request);
			isReachable = true;
		} catch (Exception e)  // Error getting results, e.g. a timeout communicating with the host
		{
			if (e.getCause() instanceof TimeoutException) {
				if (log) {
					snmpLog.warning(String.format("Device: %s/%s does not respond to Snmp Requests.", device.name, device.ipAddress));
				}
				isReachable = false;
			} else if (e.getCause() instanceof InterruptedException) {
				throw e;
			} else {
				isReachable = false;
			}
		} finally {
			if (request != null && sessionFlag) {
				request.closeSession();
			}
			device.releaseWriteLock(snmpLog);
		}
		return isReachable;
	}

	public void getDeviceTypeAndIndex(NetworkDevice device, SnmpRequest request) throws SnmpException, UnknownHostException, Exception {
		boolean sessionFlag = false;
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
			request.resetOIDs();
			String oid0 = request.addOID(defaultDefinition.oidDeviceObjectId);
			String oid1 = request.addOID(defaultDefinition.oidDeviceSysDescription);
			String oid2 = request.addOID(defaultDefinition.oidDeviceHostname);
			SnmpResult result = snmpAPI.snmpGet(request);
			if (result.getResultList().containsKey(oid1)) {
				device.sysDescription = ((SnmpPDU) result.getResultList().get(oid1)).getValue();
				device.deviceType = DeviceTypes.OtherSNMPEnabled.getValue();
			}
			if (result.getResultList().containsKey(oid2)) {
				device.name = ((SnmpPDU) result.getResultList().get(oid2)).getValue();
			}
			if (StringUtils.isNullOrEmpty(device.name) && !StringUtils.isNullOrEmpty(device.hostName)) {
				if (device.hostName.equals(device.ipAddress)) {
					device.name = device.ipAddress;
				} else {
					String[] host = device.hostName.split("\\.");
					if (host.length > 0) {
						device.name = host[0];
					} else {
						device.name = device.hostName;
					}
				}
			}

			if (result.getResultList().containsKey(oid0) && ((SnmpPDU) result.getResultList().get(oid0)).getValue() != null) {
				if (((SnmpPDU) result.getResultList().get(oid0)).getValue().contains(".1.3.6.1.4.1.311.1")) {
					device.deviceType = DeviceTypes.WindowsPC.getValue();
				} else if (((SnmpPDU) result.getResultList().get(oid0)).getValue().contains(".1.3.6.1.4.1.9999999")) {
					device.deviceType = DeviceTypes.LinuxPC.getValue();
				} else if (((SnmpPDU) result.getResultList().get(oid0)).getValue().contains(".1.3.6.1.4.1.1248.1.1.2.1.3.5.69.69.80.83.50")) {
					request.resetOIDs();
					oid1 = request.addOID("host.hrDevice.hrDeviceTable.hrDeviceEntry.hrDeviceDescr.1");
					result = snmpAPI.snmpGet(request);
					if (result.getResultList().containsKey(oid1)) {
						String sanityScanner = ((SnmpPDU) result.getResultList().get(oid1)).getValue();
						if (!StringUtils.isNullOrEmpty(sanityScanner) && sanityScanner.toUpperCase().startsWith("EPSON DS-")) {
							device.forcePrinter = true;
						}
					}
				} else if (((SnmpPDU) result.getResultList().get(oid0)).getValue().contains(".1.3.6.1.4.1.8072.3.2.10"))  // NetSnmp (Canon DR-S)
				{
					request.resetOIDs();
					oid1 = request.addOID("private.enterprises.25278.1.1.1.2.1.0");
					result = snmpAPI.snmpGet(request);
					if (result.getResultList().containsKey(oid1)) {
						String sanityScanner = ((SnmpPDU) result.getResultList().get(oid1)).getValue();
						if (!StringUtils.isNullOrEmpty(sanityScanner) && sanityScanner.toUpperCase().startsWith("DR-S")) {
							device.forcePrinter = true;
							device.cmanufacturer = "CANON";
							device.manufacturer = "CANON";
							device.cmodel = sanityScanner.toUpperCase();
							device.model = device.cmodel;
						}
					}
				} else if (((SnmpPDU) result.getResultList().get(oid0)).getValue().contains(".1.3.6.1.4.1.11.2.3.9.5"))  // mfg = HP
				{
					request.resetOIDs();
					oid1 = request.addOID("host.hrDevice.hrDeviceTable.hrDeviceEntry.hrDeviceDescr.1");
					result = snmpAPI.snmpGet(request);
					if (result.getResultList().containsKey(oid1)) {
						String sanityScanner = ((SnmpPDU) result.getResultList().get(oid1)).getValue();
						if (!StringUtils.isNullOrEmpty(sanityScanner) && sanityScanner.toUpperCase().startsWith("HP DIGITAL SENDER ")) {
							device.forcePrinter = true;
						}
					}
				} else if (((SnmpPDU) result.getResultList().get(oid0)).getValue().contains(".1.3.6.1.4.1.29999.1"))  // HP Officejet PRO
				{
					request.resetOIDs();
					oid1 = request.addOID("host.hrDevice.hrDeviceTable.hrDeviceEntry.hrDeviceDescr.1");
					result = snmpAPI.snmpGet(request);
					if (result.getResultList().containsKey(oid1)) {
						String sanityScanner = ((SnmpPDU) result.getResultList().get(oid1)).getValue();
						if (!StringUtils.isNullOrEmpty(sanityScanner) && sanityScanner.toUpperCase().startsWith("OFFICEJET ")) {
							device.forcePrinter = true;
						}
					}
				}
			}
			if (device.deviceType == DeviceTypes.OtherSNMPEnabled.getValue()) {
				getNetworkDeviceTypeAndIndex(device, request);
			}
			else if (ConfigManager.getCurrentConfig().getSnmpConfig().isEnableKyoLocalAgent() && (device.deviceType == DeviceTypes.WindowsPC.getValue() || device.deviceType == DeviceTypes.LinuxPC.getValue())) {
				getLocalDeviceTypeAndIndex(device, request);
			}
		} finally {
			if (request != null && sessionFlag) {
				request.closeSession();
			}
			device.releaseWriteLock(snmpLog);
		}
	}

	public void getLocalDeviceTypeAndIndex(NetworkDevice device, SnmpRequest request) throws SnmpException, UnknownHostException, Exception {
		boolean sessionFlag = false;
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
			request.resetOIDs();
			String oid1 = request.addOID(defaultDefinition.oidKyoLocalAgent);
			String oid2 = request.addOID(defaultDefinition.oidKyoLocalAgentDevices);
			SnmpResult result = snmpAPI.snmpGet(request);
			if (!result.getResultList().containsKey(oid1) || ((SnmpPDU) result.getResultList().get(oid1)).getValue() == null
					|| !((SnmpPDU) result.getResultList().get(oid1)).getValue().toLowerCase().contains("kyolocalagent")) {
				return;
			}
			if (result.getResultList().containsKey(oid2) && ((SnmpPDU) result.getResultList().get(oid2)).getValue().equals("0")) {
				return;
			}
			device.deviceType = DeviceTypes.KyoLocalAgent.getValue();
			device.initPrintDevice();
			DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition("KYOCERA", "KYOLOCALAGENT_165", device);
			device.mainDeviceIndex = 1;

			request.resetOIDs();
			oid1 = request.addOID(defaultDefinition.oidKyoLocalAgentVersion);
			oid2 = request.addOID(deviceDefinition.oidDeviceDescription.replace("?", String.valueOf(device.mainDeviceIndex)));
			String oid5 = request.addOID(deviceDefinition.oidDeviceSysDescription.replace("?", String.valueOf(device.mainDeviceIndex)));
			String oid6 = request.addOID(deviceDefinition.oidPrtDeviceSerialNo.replace("?", String.valueOf(device.mainDeviceIndex)));
			String oid7 = request.addOID(deviceDefinition.oidDeviceHostname.replace("?", String.valueOf(device.mainDeviceIndex)));

			result = snmpAPI.snmpGet(request);
			if (result.getResultList().containsKey(oid2)) {
				device.deviceDescription = ((SnmpPDU) result.getResultList().get(oid2)).getValue();
			}
			if (result.getResultList().containsKey(oid5)) {
				device.sysDescription = ((SnmpPDU) result.getResultList().get(oid5)).getValue();
			}
			if (result.getResultList().containsKey(oid6)) {
				device.printDevice.serialNo = ((SnmpPDU) result.getResultList().get(oid6)).getValue();
				if (!StringUtils.isNullOrEmpty(device.printDevice.serialNo)) {
					device.printDevice.serialNo = this.cleanSerialNp(device, device.printDevice.serialNo, deviceDefinition.serialNoPattern);
					device.trackingWarningFlags &= ~TrackingWarningFlags.SerialNo.getValue();
				} else {
					device.trackingWarningFlags |= TrackingWarningFlags.SerialNo.getValue();
				}
			} else {
				device.trackingWarningFlags |= TrackingWarningFlags.SerialNo.getValue();
			}
			if (result.getResultList().containsKey(oid7)) {
				device.macAddress = device.ipAddress + "_" + ((SnmpPDU) result.getResultList().get(oid7)).getValue();
			} else {
				device.macAddress = device.ipAddress;
			}

			parseModel(device, device.deviceDescription, device.sysDescription, parseManufacturer(device));
			device.sysDescription = "KyoLocalAgent";
			if (result.getResultList().containsKey(oid1)) {
				device.sysDescription += " " + ((SnmpPDU) result.getResultList().get(oid1)).getValue();
			}
			device.printDevice.console.numberOfDisplayLines = 4;
			device.printDevice.console.numberOfDisplayChars = 80;
			device.printDevice.console.updateTimestamp();
		} finally {
			if (request != null && sessionFlag) {
				request.closeSession();
			}
			device.releaseWriteLock(snmpLog);
		}
	}

	private class refIndexes {
		String refOID;
		String refOID2;
		String refIndex;
		String deviceIndex;
	}
}
