package components.core.snmp;

import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.common.enums.FillingTypes;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.events.FleetEventTypes;
import components.core.configuration.SnmpSetting;
import components.core.device.Cover;
import components.core.device.DeviceAlert;
import components.core.device.InputTray;
import components.core.device.NetworkDevice;
import components.core.device.OutputTray;
import components.core.device.PrintCounter;
import components.core.device.SupplyPart;
import components.core.device.TCounter;
import components.core.device.TCounterRow;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.definition.CounterIndex;
import components.core.device.definition.CustomTonerLevel;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.definition.IdxOidFirmware;
import components.core.device.definition.TCountersDefinition;
import components.core.device.definition.TonerLevelTranslation;
import components.core.device.enums.A3CounterMode;
import components.core.device.enums.CapacityUnitTypes;
import components.core.device.enums.CharSets;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.CounterUnitTypes;
import components.core.device.enums.DeliveryOrientationTypes;
import components.core.device.enums.DeviceStatus;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.HostDeviceTypes;
import components.core.device.enums.MediaUnitTypes;
import components.core.device.enums.PJLStatusCodes;
import components.core.device.enums.PrinterErrorStatus;
import components.core.device.enums.PrinterStatus;
import components.core.device.enums.StackingOrderTypes;
import components.core.device.enums.TechnologieTypes;
import components.core.device.enums.TonerUnitTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceAlertList;
import components.core.device.list.InputTrayList;
import components.core.device.list.OutputTrayList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.locale.ThreadLocalizer;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.manager.NetworkManager;
import components.core.snmp.counteridx.CounterIdxSnmp;
import components.core.snmp.counteridx.sharp.CounterIdxSharp;
import components.core.snmp.injector.SnmpDataInjector;
import components.snmp.MibTranslator;
import components.snmp.SnmpAPI;
import components.snmp.SnmpConfiguration;
import components.snmp.SnmpException;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;
import components.snmp.SnmpVersionEnum;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.instrument.Instrumentation;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.stream.XMLStreamException;

/**
 * This class implements the core of all SNMP functions used in the device agent.
 * This includes e.g. SNMP Device initialization and related functions.
 */
public class SnmpCore {
	/**
	 * Shared singleton. It is assigned only by initInstance while it is still null, and cleared by
	 * finalize when the finalized object is this instance; getInstance returns whatever is stored
	 * here.
	 */
	private static SnmpCore instance = null;
	/**
	 * Set to false at the end of initSnmpAPI and to true by finalize after the API and translator
	 * have been discarded, so code holding a reference can see that this object no longer has a
	 * usable snmpAPI.
	 */
	public boolean finalized = false;
	/**
	 * True only for the object created by initInstance. finalize checks it so that discarding an
	 * object made by getNewInstance leaves the shared singleton in place.
	 */
	private boolean isInstance = false;
	// *****************************************************
	// initialize vars
	// *****************************************************

	// logger for this class
	private Logger snmpLog = null;

	/**
	 * Built in initSnmpAPI from the public MIB path plus each configured MIB file. It is handed to
	 * SnmpAPI and also used directly to translate the printer type OID into numbers during network
	 * device detection.
	 */
	private MibTranslator mibTranslator;

    // SNMP API
    private SnmpAPI snmpAPI;

	/**
	 * Passed unchanged to SnmpAPI.getNewInstance. It is read only inside initSnmpAPI, so a value
	 * assigned after an instance has been initialized has no effect on that instance.
	 */
	public static Instrumentation instrumentation;

	/**
	 * Loaded by loadDefaultDefinition. It supplies the generic OIDs used for reachability, type
	 * and index detection, interface and MAC lookups and location or contact reads, and serves as
	 * the baseline against which device-specific definitions are compared to decide whether a
	 * second query is worth sending.
	 */
	private DeviceDefinition defaultDefinition;
	/**
	 * Default SNMP setting taken from configuration in initSnmpAPI. Every getNewRequest and
	 * getNewWriteRequest variant uses it when the configuration argument is null, which includes a
	 * device whose own setting is null.
	 */
	private SnmpConfiguration defaultConfig;

	/**
	 * Runs the manufacturer and model parsers on a fixed pair of sample descriptions and prints
	 * the outcome to standard output. The return value of parseManufacturer is passed as the mode
	 * of parseModel, exactly as the discovery paths do. Exceptions are printed rather than
	 * rethrown, so the output line still appears with whatever fields were set before the failure.
	 */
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

	/**
	 * With initLog true the SNMP log is initialized in LogHandler and its logger stored; with
	 * false snmpLog stays null. Almost every method calls snmpLog.getLevel() first, so an object
	 * built with false needs setSnmpLog before any query.
	 */
	private SnmpCore(boolean initLog) {
		if (initLog) {
			LogHandler.getHandler(LogManager.logger).initLogSnmp();
			snmpLog = LogHandler.getHandler(LogManager.logger).logSnmp;
		}
	}

    // Captures the last component of an OID (the table index)
    private Pattern indexPattern = Pattern.compile("^.*\\.(.*$)");

	/**
	 * The accessors below are synchronized on this object; the lock only covers reading the field,
	 * not later use of the returned translator, logger or API.
	 */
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

	/**
	 * Returns null until initInstance has assigned the singleton and again after that object has
	 * been finalized.
	 */
	public static SnmpCore getInstance() {
		return instance;
	}

	/**
	 * Builds the singleton in a fixed order: constructor, initSnmpAPI with version logging,
	 * loadDefaultDefinition, and then the emulator injector only when an emulator IP is
	 * configured. The injector is given the already initialized instance. Once instance is
	 * non-null, further calls return without doing anything. Any failure is passed to
	 * AgentErrorHandler and rethrown wrapped in LoggedException, so callers see one exception
	 * type.
	 */
	public static void initInstance(boolean initLog) throws Exception {
		if (instance == null) {
			try {
				instance = new SnmpCore(initLog);
				// Marked before initialization so that a finalize of this object, whenever it
				// happens, also clears the static field.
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

	/**
	 * Creates an independent object that is not stored as the singleton and has isInstance false;
	 * initSnmpAPI is called without version logging. The caller owns it and its API; failures are
	 * handled and wrapped like in initInstance.
	 */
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

	/**
	 * Discards the API and translator and nulls both fields, so the object cannot send queries
	 * afterwards; the finalized flag records this. Only the singleton object also resets the
	 * static instance field.
	 */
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

	/**
	 * Probes a device with one Get of the default system-description OID and records the outcome
	 * on the device: isReachable and, for printers, deviceStatus and printerStatus. A passed
	 * request is reused, otherwise one is opened from the device settings and closed in finally.
	 * Any failure other than an InterruptedException is absorbed and reported as unreachable, so
	 * the method returns false instead of throwing; jobId and log only shape the warning text and
	 * whether it is written.
	 */
	public boolean checkDeviceIsReachable(NetworkDevice device, SnmpRequest request, boolean log, int jobId) throws Exception {
		boolean sessionFlag = false;
		if (snmpLog.getLevel() == Level.FINE) {
			snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		if (device.snmpDebug) {
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		try {
			// The write lock is held across the probe because isReachable and the printer status
			// fields are written by this method; the finally releases it on every path.
			device.getWriteLock(snmpLog);
			if (request == null) {
				request = getNewRequest(device);
				sessionFlag = true;
			}
			request.resetOIDs();
			request.addOID(defaultDefinition.oidDeviceSysDescription);
			request.setClearUSM(true);
			snmpAPI.snmpGet(request);
			// Reaching this line means the Get returned without an exception. Only a printer
			// previously marked notReachable is switched back to reachable; other status values
			// are left for the status query to replace.
			device.isReachable = true;
			if (device.isPrinter()) {
				if (device.printDevice.deviceStatus == DeviceStatus.notReachable.getValue()) {
					device.printDevice.deviceStatus = DeviceStatus.reachable.getValue();
				}
			}
		} catch (Exception e)  // Error getting results, e.g. a timeout communicating with the host
		{
			// Only a TimeoutException carried as the cause is treated as a timeout here; any other
			// exception, including a bare TimeoutException, goes to the generic branch below.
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
				// Interruption is rethrown so a cancelled job ends instead of marking the device
				// offline; the finally still closes an own session and releases the lock.
				if (e instanceof InterruptedException) {
					throw e;
				}
				// An SNMPv3 protocol error gets the same 'does not respond' warning as a timeout
				// when logging is enabled, and then also receives the generic warning below.
				if (e.getMessage().startsWith("SNMPv3 protocol error Error:") && log) {
					snmpLog.warning(
							String.format("SNMP JobId: %d Device: %s/%s does not respond to Snmp Requests for Config: %s", jobId, device.name, device.ipAddress, ((SnmpSetting) request.getConfig()).getConfigName()));
				}
				// When the cause's message is already part of the exception message the text is
				// logged once; otherwise the cause is appended after 'Reason:'. A failure without
				// a cause is logged as severe instead of warning.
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
			// Only a session opened by this call is closed; a request passed in by the caller
			// stays open for its next query.
			if (request != null && sessionFlag) {
				request.closeSession();
			}
			device.releaseWriteLock(snmpLog);
		}
		return device.isReachable;
	}

	/**
	 * Same probe as checkDeviceIsReachable but for a bare address: no device lock, no device
	 * fields, and the result exists only in the return value. Any exception other than
	 * InterruptedException yields false; only timeouts are logged, and only when log is true.
	 * getNewValidatedRequest for addresses relies on this to decide on a version fallback.
	 */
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

	/**
	 * Sends one Get of the system-description OID under the device lock and returns whether it
	 * answered, without changing isReachable or the printer status. Interruption is rethrown only
	 * when it arrives as the cause of the caught exception; every other failure, timeouts
	 * included, returns false, and only timeouts are logged.
	 */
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

	/**
	 * First discovery step. One Get reads object ID, system description and host name; a system
	 * description makes the device a generic SNMP device, the host name or a DNS name supplies
	 * device.name, and a few object-ID prefixes trigger a follow-up Get that may set forcePrinter.
	 * Finally the matching detector runs on the same request: getNetworkDeviceTypeAndIndex for
	 * generic SNMP devices, getLocalDeviceTypeAndIndex for the PC types when the local agent is
	 * enabled in the SNMP configuration. A device answering without a system description keeps its
	 * previous deviceType.
	 */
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
			// The system description alone classifies the device as generic SNMP; the object-ID
			// checks below may change it to a PC type, and the resulting type decides which
			// detector runs at the end.
			if (result.getResultList().containsKey(oid1)) {
				device.sysDescription = result.getResultList().get(oid1).getValue();
				device.deviceType = DeviceTypes.OtherSNMPEnabled.getValue();
			}
			if (result.getResultList().containsKey(oid2)) {
				device.name = result.getResultList().get(oid2).getValue();
			}
			// Name fallback when the device gave no host name: a host name equal to the IP is used
			// as is, otherwise the first dot-separated label, so 'prn7.floor2' becomes 'prn7'. A
			// host name that splits into nothing is kept whole.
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

			// The object-ID checks use contains, so a returned ID that includes one of these
			// literal prefixes anywhere matches, and only the first matching branch runs.
			if (result.getResultList().containsKey(oid0) && result.getResultList().get(oid0).getValue() != null) {
				if (result.getResultList().get(oid0).getValue().contains(".1.3.6.1.4.1.311.1")) {
					device.deviceType = DeviceTypes.WindowsPC.getValue();
				} else if (result.getResultList().get(oid0).getValue().contains(".1.3.6.1.4.1.9999999")) {
					device.deviceType = DeviceTypes.LinuxPC.getValue();
				} else if (result.getResultList().get(oid0).getValue().contains(".1.3.6.1.4.1.1248.1.1.2.1.3.5.69.69.80.83.50")) {
					// The follow-up queries reuse the request after a reset, rebinding oid1 and
					// replacing result. Each branch only acts when the returned description,
					// upper-cased, starts with the prefix it expects; otherwise the device keeps
					// its classification and forcePrinter stays as it was.
					request.resetOIDs();
					oid1 = request.addOID("host.hrDevice.hrDeviceTable.hrDeviceEntry.hrDeviceDescr.1");
					result = snmpAPI.snmpGet(request);
					if (result.getResultList().containsKey(oid1)) {
						String sanityScanner = result.getResultList().get(oid1).getValue();
						if (!StringUtils.isNullOrEmpty(sanityScanner) && sanityScanner.toUpperCase().startsWith("EPSON DS-")) {
							device.forcePrinter = true;
						}
					}
				} else if (result.getResultList().get(oid0).getValue().contains(".1.3.6.1.4.1.8072.3.2.10"))  // NetSnmp (Canon DR-S)
				{
					request.resetOIDs();
					oid1 = request.addOID("private.enterprises.25278.1.1.1.2.1.0");
					result = snmpAPI.snmpGet(request);
					if (result.getResultList().containsKey(oid1)) {
						String sanityScanner = result.getResultList().get(oid1).getValue();
						if (!StringUtils.isNullOrEmpty(sanityScanner) && sanityScanner.toUpperCase().startsWith("DR-S")) {
							device.forcePrinter = true;
							// The 'c' fields act as overrides: parseManufacturer and parseModel
							// replace whatever they parse with cmanufacturer and cmodel when those
							// are non-empty, so assigning them here pins manufacturer and model
							// for later parsing.
							device.cmanufacturer = "CANON";
							device.manufacturer = "CANON";
							device.cmodel = sanityScanner.toUpperCase();
							device.model = device.cmodel;
						}
					}
				} else if (result.getResultList().get(oid0).getValue().contains(".1.3.6.1.4.1.11.2.3.9.5"))  // mfg = HP
				{
					request.resetOIDs();
					oid1 = request.addOID("host.hrDevice.hrDeviceTable.hrDeviceEntry.hrDeviceDescr.1");
					result = snmpAPI.snmpGet(request);
					if (result.getResultList().containsKey(oid1)) {
						String sanityScanner = result.getResultList().get(oid1).getValue();
						if (!StringUtils.isNullOrEmpty(sanityScanner) && sanityScanner.toUpperCase().startsWith("HP DIGITAL SENDER ")) {
							device.forcePrinter = true;
						}
					}
				} else if (result.getResultList().get(oid0).getValue().contains(".1.3.6.1.4.1.29999.1"))  // HP Officejet PRO
				{
					request.resetOIDs();
					oid1 = request.addOID("host.hrDevice.hrDeviceTable.hrDeviceEntry.hrDeviceDescr.1");
					result = snmpAPI.snmpGet(request);
					if (result.getResultList().containsKey(oid1)) {
						String sanityScanner = result.getResultList().get(oid1).getValue();
						if (!StringUtils.isNullOrEmpty(sanityScanner) && sanityScanner.toUpperCase().startsWith("OFFICEJET ")) {
							device.forcePrinter = true;
						}
					}
				}
			}
			// Printer detection only runs for generic SNMP devices; a device flagged forcePrinter
			// above still enters it and skips the type checks there.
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

	/**
	 * Recognizes a host running the local agent: the agent OID must contain the marker text and
	 * the reported device count must not be '0'. The device then becomes the local-agent type with
	 * main index 1, and a second Get through the fixed local-agent definition reads version,
	 * descriptions, serial number and host name. The MAC field is synthesized from IP and host
	 * name, and the console size is fixed because it is not queried for this type.
	 */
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
			// The marker test is case-insensitive through toLowerCase; a missing or null agent
			// value returns before any device field changes, and the finally still cleans up.
			if (!result.getResultList().containsKey(oid1) || result.getResultList().get(oid1).getValue() == null
					|| !result.getResultList().get(oid1).getValue().toLowerCase().contains("kyolocalagent")) {
				return;
			}
			// A count reported as the text '0' stops detection and leaves the PC type; a missing
			// count entry does not stop it.
			if (result.getResultList().containsKey(oid2) && result.getResultList().get(oid2).getValue().equals("0")) {
				return;
			}
			device.deviceType = DeviceTypes.KyoLocalAgent.getValue();
			// The print-device part is initialized before the serial number and console fields
			// below are written on it.
			device.initPrintDevice();
			DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition("KYOCERA", "KYOLOCALAGENT_165", device);
			device.mainDeviceIndex = 1;

			request.resetOIDs();
			oid1 = request.addOID(defaultDefinition.oidKyoLocalAgentVersion);
			// '?' in each template becomes the main index 1 set above; the version OID comes from
			// the default definition, the other four from the local-agent definition.
			oid2 = request.addOID(deviceDefinition.oidDeviceDescription.replace("?", String.valueOf(device.mainDeviceIndex)));
			String oid5 = request.addOID(deviceDefinition.oidDeviceSysDescription.replace("?", String.valueOf(device.mainDeviceIndex)));
			String oid6 = request.addOID(deviceDefinition.oidPrtDeviceSerialNo.replace("?", String.valueOf(device.mainDeviceIndex)));
			String oid7 = request.addOID(deviceDefinition.oidDeviceHostname.replace("?", String.valueOf(device.mainDeviceIndex)));

			result = snmpAPI.snmpGet(request);
			if (result.getResultList().containsKey(oid2)) {
				device.deviceDescription = result.getResultList().get(oid2).getValue();
			}
			if (result.getResultList().containsKey(oid5)) {
				device.sysDescription = result.getResultList().get(oid5).getValue();
			}
			if (result.getResultList().containsKey(oid6)) {
				device.printDevice.serialNo = result.getResultList().get(oid6).getValue();
				// A non-empty serial is cleaned with the definition's serial pattern and clears
				// the SerialNo warning bit; an empty or missing value sets it, so reports can show
				// that no serial was read.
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
				// The identifier is IP, '_' and host name, e.g. host name 'pc12' gives
				// '<ip>_pc12'; validateDevice later compares against the same form built by the
				// local-agent MAC helper.
				device.macAddress = device.ipAddress + "_" + result.getResultList().get(oid7).getValue();
			} else {
				device.macAddress = device.ipAddress;
			}

			// Model parsing uses the agent's descriptions and must come before sysDescription is
			// overwritten with the marker text and version, because parseManufacturer reads
			// sysDescription.
			parseModel(device, device.deviceDescription, device.sysDescription, parseManufacturer(device));
			device.sysDescription = "KyoLocalAgent";
			if (result.getResultList().containsKey(oid1)) {
				device.sysDescription += " " + result.getResultList().get(oid1).getValue();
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

	/**
	 * Working record for one candidate device index during type detection: deviceIndex is the
	 * candidate, refIndex the index it refers to through the index table or itself, and refOID and
	 * refOID2 hold the OIDs queried at each. refOID is reused, first for the index lookup and then
	 * for the type query.
	 */
	private class refIndexes {
		String refOID;
		String refOID2;
		String refIndex;
		String deviceIndex;
	}

    /**
     * Finds which device-table index of a generic SNMP device is a printer and makes it the main
     * index. Candidates come from walking the reference-index column, or indices 1 to 7 when the
     * walk returns nothing; each candidate's referenced index is looked up, the type at both
     * indices is read, and the first printer-typed index that passes sanityCheckPrinter wins. If
     * none does, a per-index fallback OID is read and each answered index is checked the same way.
     * A device matching nothing keeps its type, but the descriptions of the last checked index
     * remain on it.
     */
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
            // A forced device skips all type checks: it becomes a network printer at index 1, its
            // descriptions are read, and forcePrinter is cleared so the force applies to this one
            // detection.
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
                    // Empty reference values are skipped entirely; the walk result map supplies
                    // values only, the OIDs themselves are not used.
                    if (!StringUtils.isNullOrEmpty(s.getValue())) {
                        refIndexes index = new refIndexes();
                        // Reference values 0 and -1 both become candidate 1, any other value is
                        // used as the candidate index, so values 0, 3 and 3 yield candidates 1, 3
                        // and 3; duplicates are not removed.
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
                // Without reference entries, candidates 1 through 7 are probed; the loop stops
                // before 8.
                for (int i = 1; i < 8; i++) {
                    refIndexes index = new refIndexes();
                    index.deviceIndex = String.valueOf(i);
                    indexes.add(index);
                }
            }

            request.resetOIDs();
            // One Get reads every candidate's index-table entry.
            for (refIndexes s : indexes) {
                s.refOID = request.addOID(defaultDefinition.oidDeviceIndex.replace("?", s.deviceIndex));
            }
            result = snmpAPI.snmpGet(request);
            for (refIndexes s : indexes) {
                // A candidate the device does not answer for refers to itself, so its type is
                // queried only once below.
                if (result.getResultList().containsKey(s.refOID)) {
                    s.refIndex = result.getResultList().get(s.refOID).getValue();
                } else {
                    s.refIndex = s.deviceIndex;
                }
            }

            request.resetOIDs();
            for (refIndexes s : indexes) {
                s.refOID = request.addOID(defaultDefinition.oidDeviceType.replace("?", s.deviceIndex));
                // A second type OID is added only when the referenced index differs from the
                // candidate, so each candidate costs one or two type rows in the same Get.
                if (!StringUtils.isNullOrEmpty(s.refIndex) && !s.refIndex.equals(s.deviceIndex)) {
                    s.refOID2 = request.addOID(defaultDefinition.oidDeviceType.replace("?", s.refIndex));
                }
            }

            result = snmpAPI.snmpGet(request);
            // An empty type answer skips straight to the fallback method below.
            if (result.getResultList().size() > 0) {
                for (refIndexes s : indexes) {
                    if (result.getResultList().containsKey(s.refOID)) {
                        SnmpPDU p = result.getResultList().get(s.refOID);
                        snmpLog.fine(device.ipAddress + " - found DeviceType for Index: " + shortenTextOid(p.getOidName()) + " is: " + getCleanTagString(p));
                        // The value is compared with two spellings, the translated printer type
                        // OID and a fixed numeric literal; either counts as a printer.
                        if (p.getValue().equals(mibTranslator.translateToNumbers(HostDeviceTypes.Printer.getOID())) ||
                            p.getValue().equals(".0.1.3.6.1.2.1.25.3.1")) {
                            // Descriptions are read before the sanity check because it looks up
                            // the device definition by the manufacturer and model they produce;
                            // they stay on the device even when the check fails.
                            getDeviceDescriptions(device, request, Integer.parseInt(s.deviceIndex));
                            if (sanityCheckPrinter(device, request, Integer.parseInt(s.deviceIndex)))
                               return;
                        }
                        else {
                            snmpLog.info(device.ipAddress + " - not identifies as Printer. DeviceType for Index: " + shortenTextOid(p.getOidName()) + " is: " + getCleanTagString(p));
                        }
                    }
                    if (s.refOID2 != null && result.getResultList().containsKey(s.refOID2)) {
                        SnmpPDU p = result.getResultList().get(s.refOID2);
                        snmpLog.fine(device.ipAddress + " - found DeviceType for Index: " + shortenTextOid(p.getOidName()) + " is: " + getCleanTagString(p));
                        if (p.getValue().equals(mibTranslator.translateToNumbers(HostDeviceTypes.Printer.getOID())) ||
                            p.getValue().equals(".0.1.3.6.1.2.1.25.3.1")) {
                            // A match at the referenced index still uses the candidate deviceIndex
                            // for descriptions, sanity check and therefore the main index.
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
            // The fallback reads the index back from each answered OID's last component, e.g. an
            // OID ending in '.2' gives index 2. Indices are tried in result order, and the first
            // that passes the sanity check ends detection.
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

    /**
     * Reads the system and device description at one index and refines them in up to three Gets.
     * The first uses the default definition's OIDs; the system description yields a manufacturer
     * and a device-specific definition, and if that definition names other description OIDs they
     * are queried again. After both are parsed into manufacturer and model the definition is
     * looked up once more, its forcePrinter flag copied to the device, and if its OIDs differ from
     * those last used the descriptions are read a third time and parsed again.
     */
    private void getDeviceDescriptions(NetworkDevice device, SnmpRequest request, int index) throws SnmpException, UnknownHostException, Exception {
        request.resetOIDs();
        // Before initPrintDevice has run there is no print device and UTF-8 is passed to
        // getEncodedString; afterwards the device's own encoding is used.
        String encoding = "UTF-8";
        if (device.printDevice != null) {
            encoding = device.printDevice.encoding;
        }

        // Both templates get the index in place of '?', so the same definition fields serve any
        // candidate index.
        String oid1 = request.addOID(defaultDefinition.oidDeviceSysDescription.replace("?", String.valueOf(index)));
        String oid2 = request.addOID(defaultDefinition.oidDeviceDescription.replace("?", String.valueOf(index)));

        DeviceDefinition deviceDefinition = null;
        SnmpResult result = snmpAPI.snmpGet(request);
        if (result.getResultList().containsKey(oid1)) {
            device.sysDescription = getEncodedString(result.getResultList().get(oid1).getByteValue(), encoding, true);
            parseManufacturer(device);
            deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);
            // Only when the device-specific definition differs in either description OID is a
            // second Get spent; otherwise the first result is kept and oid1 and oid2 still point
            // into it.
            if (deviceDefinition != null && (!deviceDefinition.oidDeviceDescription.equalsIgnoreCase(defaultDefinition.oidDeviceDescription) || !deviceDefinition.oidDeviceSysDescription.equalsIgnoreCase(defaultDefinition.oidDeviceSysDescription))) {
                request.resetOIDs();
                oid1 = request.addOID(deviceDefinition.oidDeviceSysDescription.replace("?", String.valueOf(index)));
                oid2 = request.addOID(deviceDefinition.oidDeviceDescription.replace("?", String.valueOf(index)));
                result = snmpAPI.snmpGet(request);
            }
        }
        // oid2 is read from whichever result is current. If the system description was missing, no
        // definition is looked up and only the default device description can be used.
        if (result.getResultList().containsKey(oid2)) {
            device.deviceDescription = getEncodedString(result.getResultList().get(oid2).getByteValue(), encoding, true);
        }

        // Model parsing needs at least one description; parseManufacturer runs again because the
        // device description may now allow its second attempt.
        if (result.getResultList().containsKey(oid1) || result.getResultList().containsKey(oid2)) {
            parseModel(device, device.deviceDescription, device.sysDescription, parseManufacturer(device));
            DeviceDefinition deviceDefinition2 = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);
            if (deviceDefinition2 != null){
                device.forcePrinter = deviceDefinition2.isForcePrinter();
                // The comparison is made against the definition whose OIDs were queried last, so a
                // third Get only happens when the newly matched definition would read different
                // OIDs.
                DeviceDefinition queriedDefinition = deviceDefinition != null ? deviceDefinition : defaultDefinition;
                if( !deviceDefinition2.oidDeviceDescription.equalsIgnoreCase(queriedDefinition.oidDeviceDescription) || !deviceDefinition2.oidDeviceSysDescription.equalsIgnoreCase(queriedDefinition.oidDeviceSysDescription)  ) {
                    request.resetOIDs();
                    oid1 = request.addOID(deviceDefinition2.oidDeviceSysDescription.replace("?", String.valueOf(index)));
                    oid2 = request.addOID(deviceDefinition2.oidDeviceDescription.replace("?", String.valueOf(index)));
                    result = snmpAPI.snmpGet(request);
                    if (result.getResultList().containsKey(oid1))
                        device.sysDescription = getEncodedString(result.getResultList().get(oid1).getByteValue(), encoding, true);
                    if (result.getResultList().containsKey(oid2))
                        device.deviceDescription = getEncodedString(result.getResultList().get(oid2).getByteValue(), encoding, true);
                    parseModel(device, device.deviceDescription, device.sysDescription, parseManufacturer(device));
                }
            }
        }
    }

    /**
     * Confirms a printer-typed index by asking for the definition's two sanity OIDs at that index,
     * plus a printer-status row for one manufacturer. Any answered OID, or a set forcePrinter,
     * promotes the device to network printer with this main index, clears the NotScanned bit,
     * initializes the print part and clears forcePrinter. Otherwise false is returned and the
     * device is not changed.
     */
    private boolean sanityCheckPrinter(NetworkDevice device, SnmpRequest request, int index) throws SnmpException, UnknownHostException, Exception {

        request.resetOIDs();
        DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);
        String oid2 = "";
        // The extra status OID is added only for the manufacturer tested here; for every other
        // manufacturer oid2 stays empty and only the two sanity OIDs and forcePrinter decide.
        if (device.manufacturer.toUpperCase().equals("HP")) {
            oid2 = request.addOID("host.hrDevice.hrPrinterTable.hrPrinterEntry.hrPrinterStatus.?".replace("?", String.valueOf(index)));
        }
        String oid3 = request.addOID(deviceDefinition.oidDeviceTypeSanity.replace("?", String.valueOf(index)));
        String oid4 = request.addOID(deviceDefinition.oidDeviceTypeSanity2.replace("?", String.valueOf(index)));

        SnmpResult result = snmpAPI.snmpGet(request);
        // All answers are checked for presence only; their values are not inspected.
        if (!result.getResultList().containsKey(oid2) && !result.getResultList().containsKey(oid3) && !result.getResultList().containsKey(oid4) && !device.forcePrinter) {
            return false;
        }
        else {
            // forcePrinter is cleared on success so a definition's force flag, copied in
            // getDeviceDescriptions, does not carry over to the next detection.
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
        // Checks that the device at this address is still the stored one: the MAC read now must
        // equal device.macAddress and the serial read now must equal printDevice.serialNo, with
        // the tolerances below. With RuntimeUtils.skipMacCheck set both checks count as passed. On
        // mismatch the device is marked unreachable and offline, a validation event is raised
        // once, and an SnmpException with a MacValidateException cause is thrown; on success the
        // validation bits are cleared. The method returns true or throws, never false.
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
            // The local-agent type has no interface MAC; its identifier is IP plus host name, the
            // same form getLocalDeviceTypeAndIndex stored.
            if (device.deviceType == DeviceTypes.KyoLocalAgent.getValue()) {
                macAddress = getKyoLocalAgentMacAddress(device, request);
            } else {
                macAddress = getDeviceMacAddress(device, request);
            }

            boolean macMatches = false;
            boolean serialMatches = false;
            String serialNo = "";

            if (!RuntimeUtils.getInstance().skipMacCheck) {

                // An empty MAC makes comparison impossible. The cause's flags are (false, true)
                // here and (true, false) for a real mismatch, so the two situations can be told
                // apart.
                if (StringUtils.isNullOrEmpty(macAddress)) {
                    throw new SnmpException("Mac validation not possible for device: " + device.ipAddress + ". Device updating will be suspended.",
                            new MacValidateException(false, true, device.macAddress, macAddress));
                }

                // Three ways to accept the MAC: exact match; no stored MAC, so the new one is
                // adopted; or the stored value equals the host name ignoring case, so it is
                // replaced. Anything else leaves macMatches false.
                if(macAddress.equals(device.macAddress)) {              //Mac address is ok
                    macMatches = true;
                } else if (StringUtils.isNullOrEmpty(device.macAddress)) { // Agent has empty Mac Address
                    device.macAddress = macAddress;
                    // Adopting the read MAC here means validateDevice also fills in a missing MAC
                    // on first contact.
                    macMatches = true;
                } else if(device.macAddress.equalsIgnoreCase(device.hostName)) {     // host name stored as mac Address
                    device.macAddress = macAddress;
                    macMatches = true;
                }

                //Now lets check the serial no:
                serialNo = getDeviceSerialNo(device, request);
                // An empty serial from the device skips the serial check. A non-empty one must
                // match the stored serial after trimming; with no stored serial it is only adopted
                // when the MAC matched.
                if (!StringUtils.isNullOrEmpty(serialNo)) {
                    if (!StringUtils.isNullOrEmpty(device.printDevice.serialNo)) {  //device had serialNo already
                        if (serialNo.trim().equals(device.printDevice.serialNo.trim())) {          //Serial is ok
                            serialMatches = true;
                        } else {
                            // Two manufacturer-specific tolerances: for one, a stored serial
                            // containing the received one is accepted and replaced; for the other,
                            // a stored serial ending in '00' is compared without those characters,
                            // so stored 'X1200' and received 'X12' match and 'X12' is stored,
                            // mirroring the '00' stripping in cleanSerialNp.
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
                        // Storing the serial only after a MAC match keeps a different device at
                        // the same address from writing its serial onto this record.
                        device.printDevice.serialNo = serialNo;         // lets save the serialNo now
                        serialMatches = true;
                    }
                } else {
                    // The serial check counts as passed when the device reports none, so only the
                    // MAC decides for such devices.
                    serialMatches = true; //No serialNo available, so the serial check is skipped
                }

            } else {
                // Skipping the check still clears the DeviceValidate bit and the validation event
                // state below.
                macMatches = true;
                serialMatches = true;
            }

            if (macMatches && serialMatches) {
                device.trackingWarningFlags &= ~TrackingWarningFlags.DeviceValidate.getValue();
                device.eventState &= ~FleetEventTypes.deviceValidation.getFlag();
            } else {
                // The event is created only while the deviceValidation bit is clear in eventState;
                // the bit is then set so repeated failures do not raise duplicate events, and the
                // next successful validation clears it. An error creating the event is logged and
                // does not replace the validation exception.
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
                // A MAC failure takes precedence in the message; a serial failure reuses
                // MacValidateException with the serial numbers in the MAC slots.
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
        // Scans interfaces 1 to the reported interface count with one Get each and keeps the last
        // index whose type is 6 or 7 and whose operational or administrative state is 1. Example:
        // with three interfaces, where 2 has type 6 and is up and 3 has type 6 but both states are
        // 2, the result is 2. The NetInterface bit is set first and cleared only when an index is
        // found.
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
                // A missing interface count leaves the result 0, which getDeviceMacAddress reads
                // as no known interface.
                int ifNo = result.getResultList().get(oid1).getValueAsInt();
                // One Get per interface keeps each request small; a device with many interfaces
                // costs that many round trips.
                for (int i = 1; i <= ifNo; i++) {
                    request.resetOIDs();
                    String oid2 = request.addOID(defaultDefinition.oidDeviceInterfaceType.replace("?", String.valueOf(i)));
                    String oid3 = request.addOID(defaultDefinition.oidDeviceInterfaceOpState.replace("?", String.valueOf(i)));
                    String oid4 = request.addOID(defaultDefinition.oidDeviceInterfaceAdminState.replace("?", String.valueOf(i)));
                    result = snmpAPI.snmpGet(request);
                    if (result.getResultList().containsKey(oid2) && result.getResultList().containsKey(oid3) && result.getResultList().containsKey(oid4)) {
                        // An interface missing any of the three values is skipped, so an index is
                        // only taken when type and both states were answered.
                        if (result.getResultList().get(oid3).getValueAsInt() == 1 || result.getResultList().get(oid4).getValueAsInt() == 1) {
                            if (result.getResultList().get(oid2).getValueAsInt() == 6 ||            //ifType 6
                                    result.getResultList().get(oid2).getValueAsInt() == 7) {    //ifType 7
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
            // '$Ip' in the template is replaced by the device's dotted IP, so the OID addresses
            // the row indexed by that address.
            String oid1 = request.addOID(defaultDefinition.oidDeviceInterfaceIndexIp.replace("$Ip", device.ipAddress));
            SnmpResult result = snmpAPI.snmpGet(request);
            if (result.getResultList().containsKey(oid1)) {
                // getValueAsInt(0) gives 0 when no number can be read; 0 keeps the NetInterface
                // bit set and makes getDeviceMacAddress fall back to the full scan.
                interfaceIndex = result.getResultList().get(oid1).getValueAsInt(0);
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

	/**
	 * Looks up the index of the network interface that carries the given IP
	 * address. The request parameter allows an existing SnmpRequest to be reused,
	 * if null the method starts a new request.
	 * 
	 * @param ipAddress The IP of the device
	 * @param request   A previous created SnmpRequest object to use.
	 * @return The interface index, or 0 if the device did not report one.
	 * @throws SnmpException
	 * @throws UnknownHostException
	 * @throws Exception
	 */
	public int getDeviceNetInterfaceIndex(String ipAddress, SnmpRequest request) throws SnmpException, UnknownHostException, Exception {
		// Address-only variant of the fast lookup: no device fields or warning bits change.
		boolean sessionFlag = false;
		int interfaceIndex = 0;
		if (snmpLog.getLevel() == Level.FINE) {
			snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + ipAddress);
		}
		try {
			if (request == null) {
				request = getNewRequest(ipAddress);
				sessionFlag = true;
			}

			request.resetOIDs();
			String oid1 = request.addOID(this.defaultDefinition.oidDeviceInterfaceIndexIp.replace("$Ip", ipAddress));

			SnmpResult result = snmpAPI.snmpGet(request);
			if (result.getResultList().containsKey(oid1)) {
				// The value is parsed with Integer.parseInt, so a non-numeric answer throws
				// NumberFormatException to the caller instead of returning 0.
				interfaceIndex = Integer.parseInt(result.getResultList().get(oid1).getValue());
			}
		} finally {

			if (request != null && sessionFlag) {
				request.closeSession();
			}

		}
		return interfaceIndex;
	}

	/**
	 * Retrieves the serial number from the given device. If the device does not
	 * report one, an empty string is returned and the serial number warning flag
	 * is set. The request parameter allows an existing SnmpRequest to be reused,
	 * if null the method starts a new request.
	 * 
	 * @param device  The device to query.
	 * @param request A previous created SnmpRequest object to use.
	 * @throws SnmpException
	 * @throws UnknownHostException
	 * @throws Exception
	 */
	public String getDeviceSerialNo(NetworkDevice device, SnmpRequest request) throws SnmpException, UnknownHostException, Exception {
		// Reads the serial at the main device index through the device's definition, cleans it
		// with the definition's serial pattern via cleanSerialNp and updates the SerialNo bit. It
		// only returns the value; callers decide whether to store it in printDevice.serialNo.
		boolean sessionFlag = false;
		String serialNo = "";
		if (snmpLog.getLevel() == Level.FINE) {
			snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		if (device.snmpDebug) {
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		try {
			if (request == null) {
				request = getNewRequest(device);
				sessionFlag = true;
			}

			// The definition is chosen from the manufacturer and model already on the device, so
			// detection must have run before this call.
			DeviceDefinition deviceDefinition = DefinitionCache
					.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

			request.resetOIDs();
			String oid1 = request.addOID(
					deviceDefinition.oidPrtDeviceSerialNo.replace("?", String.valueOf(device.mainDeviceIndex)));

			SnmpResult result = snmpAPI.snmpGet(request);
			// A present but empty answer is handled like a missing one: empty result and SerialNo
			// bit set.
			if (result.getResultList().containsKey(oid1)) {
				serialNo = result.getResultList().get(oid1).getValue();
				if (!StringUtils.isNullOrEmpty(serialNo)) {
					serialNo = cleanSerialNp(device, serialNo, deviceDefinition.serialNoPattern);
					device.trackingWarningFlags &= ~TrackingWarningFlags.SerialNo.getValue();
				} else {
					device.trackingWarningFlags |= TrackingWarningFlags.SerialNo.getValue();
				}
			} else {
				device.trackingWarningFlags |= TrackingWarningFlags.SerialNo.getValue();
			}
		} finally {

			if (request != null && sessionFlag) {
				request.closeSession();
			}

		}
		return serialNo;
	}

	/**
	 * Retrieves the MAC address from the given device. If no MAC address can be
	 * determined, an empty string is returned. The request parameter allows an
	 * existing SnmpRequest to be reused, if null the method starts a new request.
	 * 
	 * @param device  The device to query.
	 * @param request A previous created SnmpRequest object to use.
	 * @throws SnmpException
	 * @throws UnknownHostException
	 * @throws Exception
	 */
	public String getDeviceMacAddress(NetworkDevice device, SnmpRequest request) throws SnmpException, UnknownHostException, Exception {
		// Returns the MAC as upper-case hex pairs joined by colons. A definition with its own MAC
		// OID is queried at the current interface index; otherwise the interface index is found by
		// the fast lookup and then the full scan, unless the definition fixes it, and the default
		// MAC OID is read there. If still empty for one manufacturer, three text OIDs are tried.
		// The Mac bit is updated along the way; the result is not stored on the device.
		boolean sessionFlag = false;
		String macAddress = "";
		if (snmpLog.getLevel() == Level.FINE) {
			snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		if (device.snmpDebug) {
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		try {
			if (request == null) {
				request = getNewRequest(device);
				sessionFlag = true;
			}

			DeviceDefinition deviceDefinition = DefinitionCache
					.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

			// A definition-fixed interface index overrides detection; it is applied before and
			// again after the lookups below, so detection never replaces it.
			if (!StringUtils.isNullOrEmpty(deviceDefinition.netInterfaceIndex)) {
				device.netInterfaceIndex = Integer.parseInt(deviceDefinition.netInterfaceIndex);
				device.trackingWarningFlags &= ~TrackingWarningFlags.NetInterface.getValue();
			}

			// A device-specific MAC OID is used with the stored interface index as it is, without
			// running the interface lookups first.
			if (!deviceDefinition.oidDeviceMacAddress.equalsIgnoreCase(defaultDefinition.oidDeviceMacAddress)) {
				request.resetOIDs();
				String oid1 = request.addOID(deviceDefinition.oidDeviceMacAddress.replace("?", String.valueOf(device.netInterfaceIndex)));

				SnmpResult result = snmpAPI.snmpGet(request);
				if (result.getResultList().containsKey(oid1)) {
					byte[] macBytes = result.getResultList().get(oid1).getByteValue();
					StringBuilder sb = new StringBuilder();
					for (byte b : macBytes) {
						// '%02X' prints a byte as its unsigned two-digit hex form, so byte -1
						// becomes 'FF'.
						sb.append(String.format("%02X:", b));
					}

					// Six bytes give 'AA:BB:CC:DD:EE:FF:' with a trailing colon, 18 characters;
					// keeping the first 17 removes it, and longer values are cut to their first
					// six bytes.
					if (sb.length() > 17) {
						macAddress = sb.substring(0, 17);
					} else {
						macAddress = sb.toString();
					}

					if (!StringUtils.isNullOrEmpty(macAddress)) {
						device.trackingWarningFlags &= ~TrackingWarningFlags.Mac.getValue();
					} else {
						device.trackingWarningFlags |= TrackingWarningFlags.Mac.getValue();
					}
				} else {
					device.trackingWarningFlags |= TrackingWarningFlags.Mac.getValue();
				}

			} else {
				// When updateOptions asks for the MAC, the stored interface index is discarded so
				// both lookups below run again; without updateOptions the stored index is reused.
				if (device.updateOptions != null && device.updateOptions.macAddress) {
					// force updating the network interface index
					device.netInterfaceIndex = 0;
				}

				// 0 marks an unknown interface, so the full scan only runs when the fast lookup
				// found nothing.
				if (device.netInterfaceIndex == 0) {
					device.netInterfaceIndex = getDeviceNetInterfaceIndexFastMode(device, request);
				}

				if (device.netInterfaceIndex == 0) {
					device.netInterfaceIndex = getDeviceNetInterfaceIndex(device, request);
				}

				if (!StringUtils.isNullOrEmpty(deviceDefinition.netInterfaceIndex)) {
					device.netInterfaceIndex = Integer.parseInt(deviceDefinition.netInterfaceIndex);
					device.trackingWarningFlags &= ~TrackingWarningFlags.NetInterface.getValue();
				}

				// Without an interface index no MAC is queried in this branch and the Mac bit is
				// left as it was.
				if (device.netInterfaceIndex > 0) {
					request.resetOIDs();
					String oid1 = request.addOID(
							defaultDefinition.oidDeviceMacAddress.replace("?", String.valueOf(device.netInterfaceIndex)));
					SnmpResult result = snmpAPI.snmpGet(request);
					if (result.getResultList().containsKey(oid1)) {
						byte[] macBytes = result.getResultList().get(oid1).getByteValue();
						StringBuilder sb = new StringBuilder();
						for (byte b : macBytes) {
							sb.append(String.format("%02X:", b));
						}

						if (sb.length() > 17) {
							macAddress = sb.substring(0, 17);
						} else {
							macAddress = sb.toString();
						}

						if (!StringUtils.isNullOrEmpty(macAddress)) {
							device.trackingWarningFlags &= ~TrackingWarningFlags.Mac.getValue();
						} else {
							device.trackingWarningFlags |= TrackingWarningFlags.Mac.getValue();
						}
					} else {
						device.trackingWarningFlags |= TrackingWarningFlags.Mac.getValue();
					}
				}

			}

			// Fallback for one manufacturer when no MAC was read: three text OIDs are fetched in
			// one Get and parsed in order, stopping at the first that yields a MAC. Only success
			// clears the Mac bit.
			if (!StringUtils.isNullOrEmpty(device.manufacturer) && StringUtils.isNullOrEmpty(macAddress))
				if (device.isManufacturer("samsung")) {
					// try to fetch mac
					String samsungFixOID1 = "private.enterprises.236.11.5.11.53.51.14.1.1.4.1.1";
					String samsungFixOID2 = "private.enterprises.236.11.5.1.12.7.4.0";
					String samsungFixOID3 = "private.enterprises.236.11.5.11.53.51.57.1.2.0";
					request.resetOIDs();
					String oid1 = request.addOID(samsungFixOID1);
					String oid2 = request.addOID(samsungFixOID2);
					String oid3 = request.addOID(samsungFixOID3);

					SnmpResult result = snmpAPI.snmpGet(request);
					// Each answer goes through parseSamsungMacText, which returns empty text when
					// its marker is absent, so the next OID is tried.
					if (result.getResultList().containsKey(oid1)) {
						macAddress = parseSamsungMacText(result.getResultList().get(oid1).getValue());
					}

					if (StringUtils.isNullOrEmpty(macAddress) && result.getResultList().containsKey(oid2)) {
						macAddress = parseSamsungMacText(result.getResultList().get(oid2).getValue());
					}

					if (StringUtils.isNullOrEmpty(macAddress) && result.getResultList().containsKey(oid3)) {
						macAddress = parseSamsungMacText(result.getResultList().get(oid3).getValue());
					}

					if (!StringUtils.isNullOrEmpty(macAddress)) {
						device.trackingWarningFlags &= ~TrackingWarningFlags.Mac.getValue();
					}
				}

		} finally {

			if (request != null && sessionFlag) {
				request.closeSession();
			}

		}
		return macAddress;
	}

	/**
	 * Extracts the MAC address from a text that contains it after "(SEC" and
	 * formats it as colon separated byte pairs.
	 * 
	 * @param macText The text reported by the device.
	 * @return The MAC address, or an empty string if none was found.
	 */
	private String parseSamsungMacText(String macText) {
		// Takes the characters after the '(SEC' marker up to but excluding the last character,
		// splits them into two-character groups and joins them with colons. Example: 'ID
		// (SEC001122AABBCC)' gives '001122AABBCC', then '00:11:22:AA:BB:CC:', cut to 17 characters
		// '00:11:22:AA:BB:CC'. Text without the marker gives an empty string.
		String macAddress = "";
		if (!StringUtils.isNullOrEmpty(macText)) {
			// The marker is matched case-sensitively and only its first occurrence counts.
			int startIdx = macText.indexOf("(SEC");
			
			if(startIdx >= 0) {
				// startIdx + 4 skips the four marker characters; length - 1 drops the final
				// character, which in the expected form closes the bracket.
				macText = macText.substring(startIdx + 4, macText.length() - 1);
				// The lookbehind '(?<=\\G..)' splits after every second character, so 'A1B2C3'
				// becomes 'A1', 'B2', 'C3'; an odd length leaves a one-character last group.
				StringBuilder sb = new StringBuilder();
				// split into pairs of two characters
				for (String mb : macText.split("(?<=\\G..)")) {
					sb.append(String.format("%s:", mb));
				}

				// Same 17-character cut as for binary MACs, removing the trailing colon of a
				// six-pair value.
				if (sb.length() > 17) {
					macAddress = sb.substring(0, 17);
				} else {
					macAddress = sb.toString();
				}
			}
		}

		return macAddress;
	}

	/**
	 * Builds an identifier for a Kyocera local agent from its IP address and the
	 * host name it reports; if no host name is reported, the IP address alone is
	 * returned.
	 * 
	 * @param device  The device to query.
	 * @param request A previous created SnmpRequest object to use.
	 * @throws SnmpException
	 * @throws UnknownHostException
	 * @throws Exception
	 */
	public String getKyoLocalAgentMacAddress(NetworkDevice device, SnmpRequest request) throws SnmpException, UnknownHostException, Exception {
		// Builds the identifier used in place of a MAC for the local-agent type: IP, '_' and the
		// host name read through the fixed local-agent definition, or the IP alone when no host
		// name is returned. It queries under the device lock and does not store the result.
		boolean sessionFlag = false;
		String macAddress = "";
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

			// The fixed local-agent definition is used regardless of the manufacturer and model on
			// the device, matching getLocalDeviceTypeAndIndex.
			DeviceDefinition deviceDefinition = DefinitionCache
					.getInstance(ConfigManager.getCurrentConfig().getAgentId())
					.getDeviceDefinition("KYOCERA", "KYOLOCALAGENT_165", device);

			request.resetOIDs();
			String oid1 = request.addOID(
					deviceDefinition.oidDeviceHostname.replace("?", String.valueOf(device.mainDeviceIndex)));

			SnmpResult result = snmpAPI.snmpGet(request);
			// A present but empty host name still yields '<ip>_' with nothing after the
			// underscore.
			if (result.getResultList().containsKey(oid1)) {
				macAddress = device.ipAddress + "_" + result.getResultList().get(oid1).getValue();
			} else {
				macAddress = device.ipAddress;
			}
			return macAddress;
		} finally {

			if (request != null && sessionFlag) {
				request.closeSession();
			}
			device.releaseWriteLock(snmpLog);

		}
	}

	/**
	 * Retrieves the device location and contact information from the given
	 * device. If the device reports them, the "location" and "contact" fields of
	 * the device are set with the fetched information, otherwise they stay
	 * unchanged. The request parameter allows an existing SnmpRequest to be
	 * reused, if null the method starts a new request.
	 * 
	 * @param device  The device to query.
	 * @param request A previous created SnmpRequest object to use.
	 * @throws UnknownHostException
	 * @throws SnmpException
	 * @throws Exception
	 */
	public void getDeviceInformations(NetworkDevice device, SnmpRequest request)
			throws UnknownHostException, SnmpException, Exception {
		// Fills location and contact, and the MAC when missing. With no main index yet it first
		// runs getDeviceTypeAndIndex on the same request, because the OID templates need that
		// index. Location and contact come from the default definition's OIDs and are only
		// replaced when empty or when configuration allows overwriting. The description timestamp
		// and the device timestamp are refreshed at the end.
		DeviceDefinition localDefinition = null;
		if (snmpLog.getLevel() == Level.FINE) {
			snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		if (device.snmpDebug) {
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		
		boolean sessionFlag = false;
		try {
			device.getWriteLock(snmpLog);
			if (request == null) {
				request = getNewRequest(device);
				sessionFlag = true;
			}

			// Main index 0 means detection has not run; the nested call takes the device lock
			// again while it is held here.
			if (device.mainDeviceIndex == 0) {
				getDeviceTypeAndIndex(device, request);
			}
			
			// localDefinition is null at this point and always becomes the default definition, so
			// this method never uses device-specific location or contact OIDs.
			if(localDefinition == null) {
				localDefinition = this.defaultDefinition;
			}

			request.resetOIDs();

			String oid3 = request.addOID(localDefinition.oidDeviceLocation.replace("?", String.valueOf(device.mainDeviceIndex)));
			String oid4 = request.addOID(localDefinition.oidDeviceContact.replace("?", String.valueOf(device.mainDeviceIndex)));

			SnmpResult result = snmpAPI.snmpGet(request);

			String encoding = "UTF-8";
			
			if(device.printDevice != null) {
				encoding = device.printDevice.encoding;
			}

			// The overwrite rule keeps values edited in the agent: an existing location is only
			// replaced when isAllowDataOverwrite is set.
			if (result.getResultList().containsKey(oid3) && result.getResultList().get(oid3) != null && (StringUtils.isNullOrEmpty(device.location) || ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataOverwrite())) {
				device.location = getEncodedString(result.getResultList().get(oid3).getByteValue(), encoding, true);
			}

			if (result.getResultList().containsKey(oid4) && result.getResultList().get(oid4) != null && (StringUtils.isNullOrEmpty(device.contact) || ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataOverwrite())) {
				device.contact = getEncodedString(result.getResultList().get(oid4).getByteValue(), encoding, true);
			}

			// A device without a stored MAC gets one here; an existing MAC is not refreshed by
			// this method.
			if (StringUtils.isNullOrEmpty(device.macAddress)) {
				device.macAddress = getDeviceMacAddress(device, request);
			}

			// The description timestamp is set even when neither value was returned.
			device.lastDescriptionUpdate = new Timestamp(new Date().getTime());
			
			device.updateTimestamp();
		} finally {

			if (request != null && sessionFlag) {
				request.closeSession();
			}
			device.releaseWriteLock(snmpLog);
			
		}
	}

	/**
	 * Reads the general and console locale of a print device and stores the
	 * matching encodings and languages in the device's print data.
	 * 
	 * @param device  The device to query.
	 * @param request A previous created SnmpRequest object to use.
	 */
	public void getPrintDeviceEncoding(NetworkDevice device, SnmpRequest request) throws UnknownHostException, SnmpException, Exception {
		// Reads two locale indices, for general output and for the console, and for each received
		// one looks up charset and language in the locale table with '?' as main index and '*' as
		// locale index. A STRING charset is stored only if Charset.forName accepts it; an INTEGER
		// one is mapped through CharSets. Languages are stored as received, and values not
		// returned leave the previous settings. encoding and consoleEncoding feed later
		// getEncodedString calls for this device.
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

			DeviceDefinition deviceDefinition = DefinitionCache
					.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

			request.resetOIDs();
			// Both locale indices are fetched in one Get before any table lookup.
			String oid1 = request.addOID(
					deviceDefinition.oidGeneralLocale.replace("?", String.valueOf(device.mainDeviceIndex)));
			String oid2 = request.addOID(
					deviceDefinition.oidConsoleLocale.replace("?", String.valueOf(device.mainDeviceIndex)));

			SnmpResult result = snmpAPI.snmpGet(request);

			// -99999 marks a locale index that was not received. The 'DE' defaults only live in
			// local variables; device fields are written from received values only.
			int localeIdP = -99999;
			int localeIdC = -99999;
			String consoleLanguage = "DE";
			String generalLanguage = "DE";

			if (result.getResultList().containsKey(oid1)) {
				localeIdP = result.getResultList().get(oid1).getValueAsInt();
			}

			if (result.getResultList().containsKey(oid2)) {
				localeIdC = result.getResultList().get(oid2).getValueAsInt();
			}

			// The general locale writes encoding and deviceLanguage; the block below does the same
			// for the console locale into consoleEncoding and consoleLanguage.
			if (localeIdP != -99999) {
				request.resetOIDs();
				oid1 = request.addOID(deviceDefinition.oidLocaleCharset
						.replace("?", String.valueOf(device.mainDeviceIndex))
						.replace("*", String.valueOf(localeIdP)));
				oid2 = request.addOID(deviceDefinition.oidLocaleLanguage
						.replace("?", String.valueOf(device.mainDeviceIndex))
						.replace("*", String.valueOf(localeIdP)));

				result = snmpAPI.snmpGet(request);
				if (result.getResultList().containsKey(oid1)) {
					// The charset column may be typed STRING, a charset name, or INTEGER, an
					// enumerated code; other types are ignored and keep the current encoding.
					if (result.getResultList().get(oid1).getValueType().equals("STRING")) {
						try {
							// only accept charset names the JVM knows
							@SuppressWarnings("unused")
							Charset cs = Charset
									.forName(result.getResultList().get(oid1).getValue());
							device.printDevice.encoding = result.getResultList().get(oid1).getValue();
						} catch (Exception uex) {
							
						}
					} else if (result.getResultList().get(oid1).getValueType().equals("INTEGER")) {
						// getValueAsInt(-1) gives -1 for unreadable values before the CharSets
						// lookup; the mapped entry's encoding name is stored.
						CharSets charset = CharSets
								.get(result.getResultList().get(oid1).getValueAsInt(-1));
						device.printDevice.encoding = charset.getEncoding();
					}
				}

				if (result.getResultList().containsKey(oid2)) {
					generalLanguage = result.getResultList().get(oid2).getValue();
					device.printDevice.deviceLanguage = generalLanguage;
				}
			}

			// Same two lookups for the console locale, so console text can be decoded differently
			// from other device text.
			if (localeIdC != -99999) {
				request.resetOIDs();
				oid1 = request.addOID(deviceDefinition.oidLocaleCharset
						.replace("?", String.valueOf(device.mainDeviceIndex))
						.replace("*", String.valueOf(localeIdC)));
				oid2 = request.addOID(deviceDefinition.oidLocaleLanguage
						.replace("?", String.valueOf(device.mainDeviceIndex))
						.replace("*", String.valueOf(localeIdC)));
				result = snmpAPI.snmpGet(request);

				if (result.getResultList().containsKey(oid1)) {
					if (result.getResultList().get(oid1).getValueType().equals("STRING")) {
						try {
							@SuppressWarnings("unused")
							Charset cs = Charset
									.forName(result.getResultList().get(oid1).getValue());
							device.printDevice.consoleEncoding = result.getResultList().get(oid1)
									.getValue();
						} catch (Exception uex) {
							
						}
					} else if (result.getResultList().get(oid1).getValueType().equals("INTEGER")) {
						CharSets charset = CharSets
								.get(result.getResultList().get(oid1).getValueAsInt(-1));
						device.printDevice.consoleEncoding = charset.getEncoding();
					}
				}

				if (result.getResultList().containsKey(oid2)) {
					consoleLanguage = result.getResultList().get(oid2).getValue();
					device.printDevice.consoleLanguage = consoleLanguage;
				}
			}

			if (snmpLog.getLevel() == Level.FINE) {
				snmpLog.finer("Language for Device: " + device.ipAddress + " is " + device.printDevice.deviceLanguage);
			}
			if (snmpLog.getLevel() == Level.FINE) {
				snmpLog.finer("Encoding for Device: " + device.ipAddress + " is " + device.printDevice.encoding);
			}
			if (snmpLog.getLevel() == Level.FINE) {
				snmpLog.finer("Console Language for Device: " + device.ipAddress + " is "
						+ device.printDevice.consoleLanguage);
			}
			if (snmpLog.getLevel() == Level.FINE) {
				snmpLog.finer("Console Encoding for Device: " + device.ipAddress + " is "
						+ device.printDevice.consoleEncoding);
			}
		} finally {
			device.releaseWriteLock(snmpLog);

			if (request != null && sessionFlag) {
				request.closeSession();
			}
		}
	}

	/**
	 * Completes the print-device profile after detection: host name and serial number, then one
	 * Get for operator, service person, technology, counter unit, process and spot color counts,
	 * power-on count, printer name and inventory number. Text fields go through getEncodedString
	 * with the device encoding; operator, service person and inventory number keep existing values
	 * unless empty or overwriting is allowed. Values the device omits leave fields untouched, and
	 * a 'printer found' line goes to the scan log or, without one, to the SNMP log.
	 */
	public void getPrintDeviceInformations(NetworkDevice device, SnmpRequest request) throws UnknownHostException, SnmpException, Exception {
		SnmpResult result = null;

		String oidHost, newName, oid2, oid3, oid4, oid5, oid6, oid7, oid8, oid9, oid10;

		boolean sessionFlag = false; // Wurde ein Request übergeben? Dann die Session nicht schließen, wenn wir fertig sind

		if (snmpLog.getLevel() == Level.FINE) {
			snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		if (device.snmpDebug) {
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}

		try {
			device.getWriteLock(snmpLog);

			if (request == null) {
				request = this.getNewRequest(device);
				sessionFlag = true;
			}

			// Laden der DeviceDefinition
			DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

			//SNMP GET des Gerätenamens
			request.resetOIDs();
			// The host-name template is used as it is, without '?' replacement, unlike the other
			// OIDs of this method.
			oidHost = request.addOID(deviceDefinition.oidDeviceHostname);
			newName = "";

			result = snmpAPI.snmpGet(request);
			if (result.getResultList().containsKey(oidHost)) {
				newName = result.getResultList().get(oidHost).getValue();
			}

			// Device Name nur ändern, wenn ein Gerätename ermittelt wurde
			if (!StringUtils.isNullOrEmpty(newName)) {
				device.name = newName;
			}

			// The serial lookup shares the request and returns a cleaned value; an empty result
			// keeps the stored serial instead of clearing it.
			String serialNo = getDeviceSerialNo(device, request);
			if (!StringUtils.isNullOrEmpty(serialNo)) {
				device.printDevice.serialNo = serialNo;
			}

			request.resetOIDs();
			// All remaining OIDs use the main device index and are sent in a single Get.
			oid2 = request.addOID(deviceDefinition.oidPrtCurrentOperator.replace("?", String.valueOf(device.mainDeviceIndex)));
			oid3 = request.addOID(deviceDefinition.oidPrtServicePerson.replace("?", String.valueOf(device.mainDeviceIndex)));
			oid4 = request.addOID(deviceDefinition.oidPrtTechnologie.replace("?", String.valueOf(device.mainDeviceIndex)));
			oid5 = request.addOID(deviceDefinition.oidPrtCounterUnit.replace("?", String.valueOf(device.mainDeviceIndex)));
			oid6 = request.addOID(deviceDefinition.oidPrtNoProcessColors.replace("?", String.valueOf(device.mainDeviceIndex)));
			oid7 = request.addOID(deviceDefinition.oidPrtNoSpotColors.replace("?", String.valueOf(device.mainDeviceIndex)));
			oid8 = request.addOID(deviceDefinition.oidPrtPowerCount.replace("?", String.valueOf(device.mainDeviceIndex)));
			oid9 = request.addOID(deviceDefinition.oidPrtGeneralPrinterName.replace("?", String.valueOf(device.mainDeviceIndex)));
			oid10 = request.addOID(deviceDefinition.oidDeviceInventory);

			result = snmpAPI.snmpGet(request);
			// Besides presence, a non-null byte value is required, so a row answered without
			// octets leaves the operator unchanged.
			if (result.getResultList().containsKey(oid2) && result.getResultList().get(oid2).getByteValue() != null) {
				if (StringUtils.isNullOrEmpty(device.printDevice.operator) || ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataOverwrite()) {
					device.printDevice.operator = this.getEncodedString(result.getResultList().get(oid2).getByteValue(), device.printDevice.encoding,true);
				}
			}

			if (result.getResultList().containsKey(oid3) && result.getResultList().get(oid3).getByteValue() != null) {
				if (StringUtils.isNullOrEmpty(device.printDevice.servicePerson) || ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataOverwrite()) {
					device.printDevice.servicePerson = this.getEncodedString(result.getResultList().get(oid3).getByteValue(), device.printDevice.encoding, true);
				}
			}

			// Ermitteln des Druckertyps
			if (result.getResultList().containsKey(oid4)) {
				// A null enum lookup leaves the previous technology type in place; the counter
				// unit below follows the same rule.
				TechnologieTypes e = TechnologieTypes.get(result.getResultList().get(oid4).getValueAsInt());
				if (e != null) {
					device.printDevice.technologieType = e.getValue();
				}
			}

			// Ermitteln der Zählereinheit
			if (result.getResultList().containsKey(oid5)) {
				CounterUnitTypes e = CounterUnitTypes.get(result.getResultList().get(oid5).getValueAsInt());
				if (e != null) {
					device.printDevice.counterUnitType = e.getValue();
				}
			}

			// Anzahl der prozesse Farben
			if (!StringUtils.isNullOrEmpty(deviceDefinition.prtNoProcessColors)) { // Statischer Wert aus der DeviceDefinition
				// A static count in the definition wins over the device's answer, e.g.
				// prtNoProcessColors '4' gives 4 even if the device reports 1. getDeviceToners
				// compares the number of colored supplies against these counts.
				device.printDevice.numberOfProcessColors = Integer.parseInt(deviceDefinition.prtNoProcessColors);
			} else if (result.getResultList().containsKey(oid6)) { // Dynamischer Wert aus OID
				device.printDevice.numberOfProcessColors = result.getResultList().get(oid6).getValueAsInt();
			}

			// Anzahl Spotfarben
			if (!StringUtils.isNullOrEmpty(deviceDefinition.prtNoSpotColors)) { // Statischer Wert aus der DeviceDefinition
				device.printDevice.numberOfSpotColors = Integer.parseInt(deviceDefinition.prtNoSpotColors);
			} else if (result.getResultList().containsKey(oid7)) { // Dynamischer Wert aus OID
				device.printDevice.numberOfSpotColors = result.getResultList().get(oid7).getValueAsInt();
			}

			// Power On Count
			if (result.getResultList().containsKey(oid8)) {
				try { // Erst als Long, sonst als Int lesen
					// Read as long first and as int if that fails; if both fail the previous
					// power-on count is kept.
					device.printDevice.powerOnCount = result.getResultList().get(oid8).getValueAsLong();
				} catch (Exception e) {
					try {
						device.printDevice.powerOnCount = result.getResultList().get(oid8).getValueAsInt();
					} catch (Exception e1) {
					}
				}
			}

			// General Printer Name
			if (result.getResultList().containsKey(oid9) && result.getResultList().get(oid9).getByteValue() != null) {
				// Der Name wird ohne Bereinigung übernommen
				device.printDevice.printerName = this.getEncodedString(result.getResultList().get(oid9).getByteValue(), device.printDevice.encoding, false);
			}

			// Inventarnummer
			if (result.getResultList().containsKey(oid10) && result.getResultList().get(oid10).getByteValue() != null) {
				if (StringUtils.isNullOrEmpty(device.printDevice.inventoryNo) || ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataOverwrite()) {
					device.printDevice.inventoryNo = this.getEncodedString(result.getResultList().get(oid10).getByteValue(), device.printDevice.encoding, true);
				}
			}
			// The timestamp is set even when some values were missing, so it records when the
			// profile was last read, not that it is complete.
			device.lastDescriptionUpdate = new Timestamp((new Date()).getTime());

			// The localized 'printer found' format takes name, IP, manufacturer and model in that
			// order.
			if (LogHandler.getHandler(LogManager.logger).logScan != null) {
				LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().printerFound, device.name, device.ipAddress, device.manufacturer, device.model));
			} else {
				snmpLog.info(String.format(ThreadLocalizer.getRestLocalizer().printerFound, device.name, device.ipAddress, device.manufacturer, device.model));
			}
		} finally {
			if (request != null && sessionFlag) {
				request.closeSession();
			}
			device.releaseWriteLock(snmpLog);
		}
	}

	/**
	 * Einige Hersteller liefern die Seriennummer mit Trenner o.ä. im snmp string wir hier geschaut was man da am besten
	 * rausstampelt.
	 * 
	 * @param device NetworkDevice
	 * @param rawSerialNo Seriennummer wie aus snmp gelesen
	 * @param pattern Pattern (regexp) um rawSerialNo zu zerlegen.
	 * @return Die bereinigte Seriennummer
	 */
	public String cleanSerialNp(NetworkDevice device, String rawSerialNo, String pattern) {
		// Normalizes a raw serial: cleanMibString first; with a pattern the whole value must match
		// and group 1 becomes the serial, while a non-matching or invalid pattern logs a warning
		// and yields an empty serial; without a pattern the cleaned value is used. The result is
		// trimmed, and for one manufacturer a trailing '00' is removed. Example: pattern
		// 'S/N:(\w+)' on 'S/N:AB12' gives 'AB12', and for that manufacturer 'AB1200' becomes
		// 'AB12'.
		String serialNo = "";
		rawSerialNo = StringUtils.cleanMibString(rawSerialNo);
		if (!StringUtils.isNullOrEmpty(rawSerialNo)) {
			if (!StringUtils.isNullOrEmpty(pattern)) {
				try {
					// matches() needs the whole cleaned string to fit the pattern; a pattern
					// without a group 1 lands in the catch and gives an empty serial.
					Matcher fm = Pattern.compile(pattern).matcher(rawSerialNo);
					if (fm.matches()) {
						serialNo = fm.group(1);
					} else {
						snmpLog.warning("Failed to match device serial : " + rawSerialNo + " Pattern: " + pattern);
					}
				} catch (Exception ex) {
					snmpLog.warning("Failed to match device serial : " + rawSerialNo + " Pattern: " + pattern);
				}
			} else {
				serialNo = rawSerialNo;
			}
		}
		// Trimming and the '00' rule apply to both the pattern and the non-pattern result, and
		// also to an empty serial.
		serialNo = serialNo.trim();
		if (device.isManufacturer("SHARP")) {
			if (serialNo.endsWith("00")) {
				serialNo = serialNo.substring(0, serialNo.length() - 2);
			}
		}
		return serialNo;
	}

	/**
	 * String aus SNMP dekodieren und optional bereinigen
	 * 
	 * @param bytes Input
	 * @param encoding Welches Encoding aus der Definition angegeben wurde
	 * @param clean Entfernt vorne und hinten Müll und Ersetzt Umlaute gegen Zeichensatzsichere ISO Varianten
	 * @return Bearbeiteter String
	 */
	public String getEncodedString(byte bytes[], String encoding, boolean clean) {
		// Decodes SNMP octets by trial. If the bytes decode without error in the JVM default
		// charset, that result is used; otherwise UTF-8, Cp1252, US-ASCII, ISO-8859-1, Cp850 and
		// Cp852 are tried in order, skipping the one equal to the encoding argument, and the first
		// clean decode wins. If none succeeds or a charset is unsupported, the platform default
		// decoding is kept. With clean set, a literal 'NULL' in any case becomes empty and the
		// text goes through cleanMibString and umlaut replacement. Each decoded string is trimmed.
		String res = "";
		try {
			// The default charset is tested first, so on a UTF-8 platform valid UTF-8 text never
			// reaches the candidate list.
			if (encodingIsCorrect(bytes, Charset.defaultCharset().name())) {
				res = new String(bytes, Charset.defaultCharset()).trim();
			} else {
				boolean foundEnc = false;
				// ISO-8859-1 maps every byte value, so when it is reached and not skipped it
				// succeeds; the entries after it are only tried when it is the skipped encoding.
				String[] testEncodings = new String[] { "UTF-8", "Cp1252", "US-ASCII", "ISO-8859-1", "Cp850", "Cp852" };
				// The comparison with encoding is case-insensitive, so 'utf-8' passed by a
				// definition skips the 'UTF-8' entry.
				for (String enc : testEncodings) {
					if (!encoding.equalsIgnoreCase(enc)) {
						if (encodingIsCorrect(bytes, enc)) {
							res = new String(bytes, enc).trim();
							foundEnc = true;
							break;
						} else {
							// Until a candidate succeeds, res holds the platform default decoding,
							// which is what remains when every candidate fails.
							if (!foundEnc) {
								res = new String(bytes).trim();
							}
						}
					}
				}
			}

		} catch (UnsupportedEncodingException e) {
			// An unsupported charset name in new String ends the search with the platform default
			// decoding.
			res = new String(bytes).trim();
		}
		// Cleaning runs after decoding so umlauts are replaced in the decoded text, not in raw
		// bytes.
		if (clean) {
			if (res.equalsIgnoreCase("NULL")) {
				res = "";
			}
			res = StringUtils.replaceCharsetUmlauts(StringUtils.cleanMibString(res));
		}
		return res;
	}

	/**
	 * Prüft ob das Encoding korrekt ist
	 * 
	 * @param bytes Input
	 * @param charset Name des Encoding
	 * @return true, wenn die Bytes mit diesem Encoding fehlerfrei dekodiert werden können
	 */
	private boolean encodingIsCorrect(byte bytes[], String charset) {
		// A decoder from newDecoder reports malformed or unmappable input by throwing, so this
		// returns true only for a complete error-free decode; an unknown charset name also returns
		// false.
		try {
			CharsetDecoder decoder = Charset.forName(charset).newDecoder();
			decoder.decode(ByteBuffer.wrap(bytes));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Get active Toner for Device
	 * 
	 * @param device
	 * @param request SnmpRequest reference, a new one is created and closed if null
	 * @return true if all toners were received
	 * @throws UnknownHostException
	 * @throws SnmpException
	 */
	public boolean getDeviceToners(NetworkDevice device, SnmpRequest request) throws UnknownHostException, SnmpException, Exception {
		// Rebuilds the device's supply list and each supply's static data. It skips when
		// configured to while a cover is open and returns success at once for scanner definitions.
		// Supply types are walked, or read with Gets for rows 1 to 20 when the walk is empty; new
		// indices are added, known ones keep their objects, and definition-only indices are
		// appended. For each supply it then reads color index, color, description, filling type,
		// unit, type, serial and max level, where custom definitions may replace any OID or give a
		// fixed value. The list is sorted and lastTonerUpdate is set only when the count check
		// passed.
		boolean sessionFlag = false;
		boolean successFlag = true;
		if (snmpLog.getLevel() == Level.FINE) {
			snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		if (device.snmpDebug) {
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		try {
			device.getWriteLock(snmpLog);
			// With the skip option on and a door open no supply data is read; the
			// CoverOpenNoSupplies bit records why, and the method returns false before opening a
			// session.
			if (ConfigManager.getCurrentConfig().getSnmpConfig().isSkipSuppliesOnOpenCover()  && device.hasDoorOpen()) {
				// skip supplies check for this device.
				snmpLog.info("Skipping getDeviceToners for device: " + device.getDeviceLogShort() + " Device has open cover/door.");
				device.trackingWarningFlags |= TrackingWarningFlags.CoverOpenNoSupplies.getValue();
				return false;
			}
			device.trackingWarningFlags &= ~TrackingWarningFlags.CoverOpenNoSupplies.getValue();

			// Create an own request if none was given
			if (request == null) {
				request = getNewRequest(device);
				sessionFlag = true;
			}

			DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);
			// The marker index fills '?' in supply OIDs; a definition value overrides the main
			// index, e.g. prtMarkerIndex '1' on a device whose main index is 2.
			int prtMarkerIndex = device.mainDeviceIndex;
			if (!StringUtils.isNullOrEmpty(deviceDefinition.prtMarkerIndex)) {
				prtMarkerIndex = Integer.parseInt(deviceDefinition.prtMarkerIndex);
			}

			// Scanner definitions return true with the Toners bit cleared, so a scanner is never
			// reported as missing supplies.
			if (deviceDefinition.isScanner()) {
				device.trackingWarningFlags &= ~TrackingWarningFlags.Toners.getValue();
				return true;
			}

			/*
			 * Force a supply status update on devices whenever it is supported.
			 */
			request.resetOIDs();
			// The walk's answer is discarded; the one-second sleep gives the device time before
			// the type walk that follows.
			if (!StringUtils.isNullOrEmpty(deviceDefinition.oidForceTonerUpdate)) {
				request.addOID(deviceDefinition.oidForceTonerUpdate);
				snmpAPI.snmpWalk(request);
				Thread.sleep(1000);
			}

			/*
			 * Query Toner types to get all installed toners.
			 */
			request.resetOIDs();
			// Replacing '?' and then removing '.*' turns the row template into its column prefix:
			// a template ending '.?.*' with marker index 1 ends '.1', and walking it returns one
			// entry per supply row.
			String oid = deviceDefinition.oidTonerTyp.replace("?", String.valueOf(prtMarkerIndex)).replace(".*", "");
			request.addOID(oid);
			// An empty walk result is taken to mean the device does not support walking this
			// column, and the Get fallback below is used.
			SnmpResult result = snmpAPI.snmpWalk(request);

			if(snmpLog.getLevel() == Level.FINE) {
				snmpLog.fine("Device: " +device.ipAddress + " -> TonerType Oid request: " + oid +" returned " + result.getResultList().size() + " entries");
			}

			/*
			 * If walk is not working use get to query toners.
			 */
			if (result.getResultList().size() == 0) {
				request.resetOIDs();
				// Rows 1 to 20 are probed in one Get; only rows present in the result are
				// processed below.
				for (int i=1; i<=20; i++) {
					oid = deviceDefinition.oidTonerTyp.replace("?", String.valueOf(prtMarkerIndex)).replace("*",
							String.valueOf(i));
					request.addOID(oid);
				}
				result = snmpAPI.snmpGet(request);
			}

			// entry only numbers rows for the FINE log; it has no other use.
			int entry = 0;
			for (SnmpPDU p : result.getResultList().values()) {
				entry++;
				// A type whose value is -1 skips the row below. An existing supply keeps its
				// object and only its type is updated, so serials, levels and ids already attached
				// stay with it.
				TonerTypes type = TonerTypes.get(p.getValueAsInt());
				Toner t = new Toner(device, ConfigManager.getCurrentConfig().getAgentId());
				t.deviceId = device.deviceId;
				t.tonerType = type.getValue();

				// Get Toner Index from OID
				Matcher matcher = indexPattern.matcher(p.getOidNumber());
				// The supply index is the last OID component, e.g. 3 for a row OID ending in '.3'.
				matcher.find();
				t.tonerIndex = Integer.parseInt(matcher.group(1));
				
				if(snmpLog.getLevel() == Level.FINE) {
					snmpLog.fine("Device: " +device.ipAddress + " -> TonerType entry: " + entry + " is of type:" + type.getName());
				}

				// Store Toner in Device
				if (t.tonerType != -1 && t.tonerIndex != -1) {
					// Lookup is by index, so a device that renumbers its supplies appears here as
					// new supplies while the old entries stay in the list.
					Toner old = device.printDevice.toners.getByIndex(t.tonerIndex);
					if (old == null) {
						device.printDevice.toners.add(t);
					} else {
						if (t.tonerType != old.tonerType) {
							old.tonerType = t.tonerType;
						}
					}

				}
			}

			// Sanity check
			if (device.printDevice.toners.size() == 0 || device.printDevice.toners.getByTypeSet(Toner.coloredTonerSet).size() < (device.printDevice.numberOfProcessColors + device.printDevice.numberOfSpotColors)) {
				// Sanity rule: at least one supply and at least as many colored supplies as
				// process plus spot colors. With 4 process and 0 spot colors but only 3 colored
				// supplies, the Toners bit is set and the method will return false, though the
				// remaining steps still run.
				snmpLog.warning(String.format("Unable to receive Toners for Device: %s/%s - %s/%s", device.name, device.ipAddress, device.manufacturer, device.model));
				device.trackingWarningFlags |= TrackingWarningFlags.Toners.getValue();
				successFlag &= false;
			} else {
				device.trackingWarningFlags &= ~TrackingWarningFlags.Toners.getValue();
			}

			/*
			 * Check for additional Toners that we might not have found with 
			 * default queries and add them (Check for Tonerindex).
			 */
			for (CustomTonerLevel ul : deviceDefinition.customTonerLevels) {
				// Definition entries with a supply index the device did not report are added,
				// typed from the definition when it gives a type; indices already present are left
				// alone.
				if (!StringUtils.isNullOrEmpty(ul.tonerIndex)) {
					Toner old = device.printDevice.toners.getByIndex(Integer.parseInt(ul.tonerIndex));
					if (old == null) {
						Toner t = new Toner(device, ConfigManager.getCurrentConfig().getAgentId());
						t.deviceId = device.deviceId;
						t.tonerIndex = Integer.parseInt(ul.tonerIndex);

						// add type info if available from definitions
						if (!StringUtils.isNullOrEmpty(ul.tonerTyp)) {
							t.tonerType = Integer.parseInt(ul.tonerTyp);
						}
						device.printDevice.toners.add(t);
					}
				}
			}

			/*
			 * Clean up store handlers of the agent.
			 */
			AgentManager.getInstance().getAgentHandlerHolder(ConfigManager.getCurrentConfig().getAgentId()).cleanupStoreHandlers();

			/*
			 * Query Details for each Toner
			 */
			for (Toner toner : device.printDevice.toners) {
				// Custom definitions are looked up by supply index here; if none exists, a lookup
				// by color follows once the color is known.
				CustomTonerLevel ul = null;
				// get supply level custom definitions by index
				ul = deviceDefinition.getCustomTonerLevel(toner.tonerIndex);

				/*
				 * Query Color for each Toner
				 */
				request.resetOIDs();
				// The default color-index OID uses marker index and supply index; a custom OID
				// only gets '?', since it already names its row.
				oid = deviceDefinition.oidTonerColorIndex.replace("?", String.valueOf(prtMarkerIndex)).replace("*", String.valueOf(toner.tonerIndex));
				// A custom color-index OID replaces the default; a fixed custom color index
				// replaces the query and leaves oid empty so nothing is sent.
				if (ul != null) {
					if (!StringUtils.isNullOrEmpty(ul.oidTonerColorIndex)) {
						oid = ul.oidTonerColorIndex.replace("?", String.valueOf(prtMarkerIndex));

					} else if (!StringUtils.isNullOrEmpty(ul.tonerColorIndex)) {
						oid = "";
						toner.colorIndex = Integer.parseInt(ul.tonerColorIndex);
					}
				}
				// A request is only sent when an OID remains; a fixed color index needs no round
				// trip.
				if (!StringUtils.isNullOrEmpty(oid)) {
					oid = request.addOID(oid);
					result = snmpAPI.snmpGet(request);
					if (result.getResultList().containsKey(oid)) {
						toner.colorIndex = result.getResultList().get(oid).getValueAsInt();
					}
				}

				/*
				 * If toner is a colored supply -> set color corresponding to colorIndex.
				 */
				if (toner.isColoredSupply()) {

					// Colored supplies need a usable color index to look up their color; -99999,
					// -1 and 0 are treated as unknown and replaced by 1.
					if (toner.colorIndex == -99999 || toner.colorIndex == -1 || toner.colorIndex == 0) {
						toner.colorIndex = 1;	// fall back to the first color index
					}

					/*
					 * Check for Toner and OID Colors
					 */
					request.resetOIDs();
					// Color source order: custom color OID, else fixed custom color, which may
					// also mark the supply as a colorant, else the default color table at the
					// color index.
					oid = deviceDefinition.oidTonerColor.replace("?", String.valueOf(prtMarkerIndex))
							.replace("*", String.valueOf(toner.colorIndex));

					if (ul != null) {
						if (!StringUtils.isNullOrEmpty(ul.oidTonerColor)) {
							oid = ul.oidTonerColor.replace("?", String.valueOf(prtMarkerIndex));
						} else if (!StringUtils.isNullOrEmpty(ul.tonerColor)) {
							oid = "";
							// TonerColors.get with the definition text converts the configured
							// color name to its stored value.
							toner.tonerColor = TonerColors.get(ul.tonerColor).getValue();

							// overwrite if an explicit def says so
							if (!StringUtils.isNullOrEmpty(ul.isColorant) && ul.isColorant.equalsIgnoreCase("true")) {
								toner.isColorant = true;
							}
						}

					}

					// get supplycolor from device if no custom definitions were found.
					if (!StringUtils.isNullOrEmpty(oid)) {
						oid = request.addOID(oid);
						result = snmpAPI.snmpGet(request);
						if (result.getResultList().containsKey(oid)) {
							String color = result.getResultList().get(oid).getValue().trim().toLowerCase();
							if (snmpLog.getLevel() == Level.FINE) {
								snmpLog.fine("Received SupplyColor: " + color + " for Device: " + device.ipAddress + " SupplyIndex: " + toner.tonerIndex);
							}
							if (device.snmpDebug) {
								snmpLog.info("Received SupplyColor: " + color + " for Device: " + device.ipAddress + " ColorIndex: " + toner.colorIndex);
							}
							// An empty color text and a missing answer both give black; other text
							// is lower-cased and mapped by TonerColors.getFromText.
							if (color.equals("")) {
								toner.tonerColor = TonerColors.black.getValue();
							} else {
								toner.tonerColor = TonerColors.getFromText(color).getValue();
							}
						} else {
							toner.tonerColor = TonerColors.black.getValue();
						}
					}

					// set toner color to black if no color was found
					if (toner.tonerColor == TonerColors.unknownColor.getValue()) {
						// A color still unknown after these steps also becomes black, so every
						// colored supply leaves this branch with a concrete color and isColorant
						// true.
						toner.tonerColor = TonerColors.black.getValue();
					}

					toner.isColorant = true;
				} else if (toner.colorIndex > 0) {
					// Non-colored supplies with a color index still get a color, but are never
					// colorants; supplies without one keep their previous color.
					toner.isColorant = false;
					request.resetOIDs();
					oid = deviceDefinition.oidTonerColor.replace("?", String.valueOf(prtMarkerIndex)).replace("*", String.valueOf(toner.colorIndex));

					if (ul != null) {
						if (!StringUtils.isNullOrEmpty(ul.oidTonerColor)) {
							oid = ul.oidTonerColor.replace("?", String.valueOf(prtMarkerIndex));
						} else if (!StringUtils.isNullOrEmpty(ul.tonerColor)) {
							oid = "";
							toner.tonerColor = TonerColors.get(ul.tonerColor).getValue();
						}
					}

					if (!StringUtils.isNullOrEmpty(oid)) {
						oid = request.addOID(oid);
						result = snmpAPI.snmpGet(request);
						if (result.getResultList().containsKey(oid)) {
							String color = result.getResultList().get(oid).getValue().trim().toLowerCase();
							if(snmpLog.getLevel() == Level.FINE) {
								snmpLog.fine("Received SupplyColor: " + color +" for Device: " + device.ipAddress + " SupplyIndex: " + toner.tonerIndex);
							}
							if (device.snmpDebug) {
								snmpLog.info("Received SupplyColor: " + color + " for Device: " + device.ipAddress + " ColorIndex: " + toner.colorIndex);
							}
							toner.tonerColor = TonerColors.getFromText(color).getValue();
						}
					}
				} else {
					toner.isColorant = false;
				}

				// Query Description, Material, Supply unit, type, serialno and max level
				request.resetOIDs();
				// Default OIDs for the remaining supply fields at this row; type and serial start
				// empty and are only queried when a definition provides them.
				String oidTonerDescription = deviceDefinition.oidTonerDescription.replace("?", String.valueOf(prtMarkerIndex)).replace("*", String.valueOf(toner.tonerIndex));
				String oidTonerFillingType = deviceDefinition.oidTonerFillingType.replace("?", String.valueOf(prtMarkerIndex)).replace("*", String.valueOf(toner.tonerIndex));
				String oidTonerUnitType = deviceDefinition.oidTonerSupplyUnit.replace("?", String.valueOf(prtMarkerIndex)).replace("*", String.valueOf(toner.tonerIndex));
				String oidTonerType = "";
				String oidTonerSN = "";
				String oidTonerMaxLevel = deviceDefinition.oidTonerMaxLevel.replace("?", String.valueOf(prtMarkerIndex)).replace("*", String.valueOf(toner.tonerIndex));

				// The serial OID comes from the definition and gets both marker and supply index;
				// for one manufacturer or brand the next check empties it for non-colored supply
				// types.
				if (!StringUtils.isNullOrEmpty(deviceDefinition.oidTonerSerial)) {
					oidTonerSN = deviceDefinition.oidTonerSerial.replace("?", String.valueOf(prtMarkerIndex)).replace("*", String.valueOf(toner.tonerIndex));
					// lexmark devices: only query serialno for colored supplies
					if (device.isManufacturer("lexmark") || deviceDefinition.isLexmarkBrand()) {
						if (!Toner.coloredTonerSet.contains(TonerTypes.get(toner.tonerType))) {
							oidTonerSN = "";
							toner.tonerSerialNo = "";
						}
					}
				}

				// fall back to custom definitions by color
				if (ul == null) {
					// The lookup by color name runs only when no index-based entry exists, using
					// the color determined above.
					TonerColors tcolor = TonerColors.get(toner.tonerColor);
					if (tcolor != null) {
						ul = deviceDefinition.getCustomTonerLevel(tcolor.getName());
					}
				}

				// Every field follows one rule: a custom OID replaces the default OID, otherwise a
				// fixed custom value is stored directly and the OID is emptied so it is not
				// queried. Example: tonerMaxLevel '500' stores 500 and skips the device's
				// max-level answer.
				if (ul != null) {
					if (!StringUtils.isNullOrEmpty(ul.oidTonerDescription)) {
						oidTonerDescription = ul.oidTonerDescription.replace("?", String.valueOf(prtMarkerIndex));
					} else if (!StringUtils.isNullOrEmpty(ul.tonerDescription)) {
						oidTonerDescription = "";
						toner.tonerDescription = ul.tonerDescription;
					}

					// Filling type and unit from the definition are numeric codes mapped through
					// their enums before storing.
					if (!StringUtils.isNullOrEmpty(ul.oidTonerFillingType)) {
						oidTonerFillingType = ul.oidTonerFillingType.replace("?", String.valueOf(prtMarkerIndex));
					} else if (!StringUtils.isNullOrEmpty(ul.tonerFillingType)) {
						oidTonerFillingType = "";
						toner.tonerFillingType = FillingTypes.get(Integer.parseInt(ul.tonerFillingType)).getValue();
					}

					if (!StringUtils.isNullOrEmpty(ul.oidTonerSupplyUnit)) {
						oidTonerUnitType = ul.oidTonerSupplyUnit.replace("?", String.valueOf(prtMarkerIndex));
					} else if (!StringUtils.isNullOrEmpty(ul.tonerSupplyUnit)) {
						oidTonerUnitType = "";
						toner.tonerUnitType = TonerUnitTypes.get(Integer.parseInt(ul.tonerSupplyUnit)).getValue();
					}

					if (!StringUtils.isNullOrEmpty(ul.oidTonerTyp)) {
						oidTonerType = ul.oidTonerTyp.replace("?", String.valueOf(prtMarkerIndex));
					} else if (!StringUtils.isNullOrEmpty(ul.tonerTyp)) {
						oidTonerType = "";
						toner.tonerType = TonerTypes.get(Integer.parseInt(ul.tonerTyp)).getValue();
					}

					if (!StringUtils.isNullOrEmpty(ul.oidTonerSerial)) {
						oidTonerSN = ul.oidTonerSerial.replace("?", String.valueOf(prtMarkerIndex)).replace("*", String.valueOf(toner.tonerIndex));
					}

					/*
					 * Overwrite tonerMaxLevel only when we have a custom def.
					 */
					if (!StringUtils.isNullOrEmpty(ul.oidTonerMaxLevel)) {
						// Only the max level keeps the default OID when the custom entry names
						// neither an OID nor a value.
						oidTonerMaxLevel = ul.oidTonerMaxLevel.replace("?", String.valueOf(prtMarkerIndex));
					} else if (!StringUtils.isNullOrEmpty(ul.tonerMaxLevel)) {
						oidTonerMaxLevel = "";
						toner.tonerMaxLevel = Integer.parseInt(ul.tonerMaxLevel);
					}

				}

				// Only non-empty OIDs are added; addOID's return value is the key looked up in the
				// result, so each variable is reassigned to it.
				if (!StringUtils.isNullOrEmpty(oidTonerDescription)) {
					oidTonerDescription = request.addOID(oidTonerDescription);
				}

				if (!StringUtils.isNullOrEmpty(oidTonerFillingType)) {
					oidTonerFillingType = request.addOID(oidTonerFillingType);
				}

				if (!StringUtils.isNullOrEmpty(oidTonerUnitType)) {
					oidTonerUnitType = request.addOID(oidTonerUnitType);
				}

				if (!StringUtils.isNullOrEmpty(oidTonerType)) {
					oidTonerType = request.addOID(oidTonerType);
				}
				
				if (!StringUtils.isNullOrEmpty(oidTonerSN)) {
					oidTonerSN = request.addOID(oidTonerSN);
				}

				if (!StringUtils.isNullOrEmpty(oidTonerMaxLevel)) {
					oidTonerMaxLevel = request.addOID(oidTonerMaxLevel);
				}

				// All remaining fields of this supply come back in one Get.
				result = snmpAPI.snmpGet(request);

				// A description is only stored when it decodes to non-empty text, so an empty
				// answer keeps the previous one.
				if (result.getResultList().containsKey(oidTonerDescription)) {
					String tonerDescription = getEncodedString(result.getResultList().get(oidTonerDescription).getByteValue(), device.printDevice.encoding, true);
					if (!StringUtils.isNullOrEmpty(tonerDescription)) {
						toner.tonerDescription = tonerDescription;

						// take the xerox serialno from the description
						if (device.isManufacturer("xerox")) {
							// For one manufacturer the supply serial is embedded in the
							// description after ';', e.g. 'Black Toner;SN12345' gives 'SN12345'.
							// Values containing 'SNUNKNOWN' or starting with 'SN00000000000000'
							// are rejected with a warning, and a description without ';SN' at a
							// position above 0 clears the serial. This runs before
							// cleanTonerDescription, which turns ';' into ',' and would hide the
							// marker.
							try {
								int idx = toner.tonerDescription.indexOf(";SN");
								if (idx > 0) {
									String serialNo = toner.tonerDescription.substring(idx + 1);
									if (!StringUtils.isNullOrEmpty(serialNo)) {
										if (!serialNo.toUpperCase().contains("SNUNKNOWN") && !serialNo.toUpperCase().startsWith("SN00000000000000")) {
											if (!StringUtils.isNullOrEmpty(toner.tonerSerialNo)) {
												if (!toner.tonerSerialNo.equalsIgnoreCase(serialNo)) {
													snmpLog.info(String.format("New Supply SerialNo %s received for Device: %s/%s - %s/%s and Supply %d - %s", serialNo, device.name, device.ipAddress, device.manufacturer, device.model, toner.tonerIndex, toner.tonerDescription));
												}
											} else {
												snmpLog.info(String.format("New Supply SerialNo %s received for Device: %s/%s - %s/%s and Supply %d - %s", serialNo, device.name, device.ipAddress, device.manufacturer, device.model, toner.tonerIndex, toner.tonerDescription));
											}
											toner.tonerSerialNo = serialNo;
										} else {
											snmpLog.warning(String.format("Invalid Supply SerialNo %s received for Device: %s/%s - %s/%s and Supply %d - %s", serialNo, device.name, device.ipAddress, device.manufacturer, device.model, toner.tonerIndex, toner.tonerDescription));
											if (toner.tonerSerialNo.toUpperCase().contains("SNUNKNOWN")) {
												toner.tonerSerialNo = "";
											}
										}
									}
								} else {
									toner.tonerSerialNo = "";
								}
							} catch (Exception e) {
								// ignore silently here
							}
						} // xerox end

						// clean description
						toner.tonerDescription = cleanTonerDescription(device, toner.tonerDescription);

						// Supplies of the 'other colored' kind take the first TonerColors value
						// whose English name, or its German translation, occurs in the lower-cased
						// description; other supplies keep their color.
						for (TonerColors col : TonerColors.values()) {
							// take the color of other colored supplies from the description
							if (toner.isOtherColoredSupply()) {
								if (toner.tonerDescription.toLowerCase().contains(col.getName().toLowerCase())) {
									toner.tonerColor = col.getValue();
									break;
								}
								// also match the german color name
								else if (toner.tonerDescription.toLowerCase().contains(TonerColors.translateColorStringToGerman(col.getName()))) {
									toner.tonerColor = col.getValue();
									break;
								}
							}
						}

					}
				}

				if (result.getResultList().containsKey(oidTonerFillingType)) {
					// Enum lookups use -1 as default value; a null mapping keeps the current
					// filling type, and unit and type below follow the same rule.
					FillingTypes e = FillingTypes.get(result.getResultList().get(oidTonerFillingType).getValueAsInt(-1));
					if (e != null) {
						toner.tonerFillingType = e.getValue();
					}
				}

				// The unit type tells how raw levels are measured; it is only replaced by a
				// recognized code.
				if (result.getResultList().containsKey(oidTonerUnitType)) {
					TonerUnitTypes e = TonerUnitTypes.get(result.getResultList().get(oidTonerUnitType).getValueAsInt(-1));
					if (e != null) {
						toner.tonerUnitType = e.getValue();
					}
				}

				if (result.getResultList().containsKey(oidTonerType)) {
					TonerTypes e = TonerTypes.get(result.getResultList().get(oidTonerType).getValueAsInt(-1));
					if (e != null) {
						toner.tonerType = e.getValue();
					}
				}

				if (result.getResultList().containsKey(oidTonerMaxLevel)) {
					// Max-level rule: accept the device value when old and new are both positive
					// or the old one is the -99999 never-read marker; otherwise accept it only
					// when the old value is negative and the new one positive. Old -2 and new 500
					// gives 500; old 300 and new -2 keeps 300; old 0 and new 500 keeps 0.
					if ((toner.tonerMaxLevel > 0 && result.getResultList().get(oidTonerMaxLevel).getValueAsInt() > 0) || toner.tonerMaxLevel == -99999) {
						toner.tonerMaxLevel = result.getResultList().get(oidTonerMaxLevel).getValueAsInt();
					} else if (toner.tonerMaxLevel < 0 && result.getResultList().get(oidTonerMaxLevel).getValueAsInt() > 0) {
						toner.tonerMaxLevel = result.getResultList().get(oidTonerMaxLevel).getValueAsInt();
					}
				}

				try {
					// A missing serial answer clears any stored serial, and a serial equal to the
					// manufacturer name is discarded; failures here are logged and do not stop the
					// remaining supplies.
					if (result.getResultList().containsKey(oidTonerSN)) {
						toner.tonerSerialNo = result.getResultList().get(oidTonerSN).getValue();
						if (!StringUtils.isNullOrEmpty(toner.tonerSerialNo)) {
							// Clean serialno String
							toner.tonerSerialNo = StringUtils.cleanMibString(toner.tonerSerialNo);
							// drop the serialno if the device returned the manufacturer instead
							if (toner.tonerSerialNo.equalsIgnoreCase(device.manufacturer)) {
								toner.tonerSerialNo = "";
							}
						}
					} else {
						// don't keep serialno that we may have had
						toner.tonerSerialNo = "";
					}
				} catch (Exception e) {
					AgentErrorHandler.handleException(snmpLog, e, device, true);
				}

				// Each supply's timestamp is refreshed even when none of its values changed.
				toner.updateTimestamp();

			}
			
			// Sorting runs after all supplies are updated; lastTonerUpdate only advances when the
			// count check passed, so a failed check leaves the previous time.
			device.printDevice.toners.sortGeneral();
			
			if(successFlag) {
				device.printDevice.lastTonerUpdate = new Timestamp(new Date().getTime());
			}
			
		} finally {
			if (request != null && sessionFlag) {
				request.closeSession();
			}
			device.releaseWriteLock(snmpLog);
		}
		return successFlag;
	}

	/**
	 * Runs the configured supply cleaner for the manufacturer, then rewrites separators: ';'
	 * becomes ',' and colon forms become spaces. Example: 'Toner : Black;Cyan' becomes 'Toner :
	 * Black,Cyan' and then 'Toner Black,Cyan', assuming the cleaner leaves it unchanged. The ' : '
	 * form is replaced before ': ' and ':' so each colon becomes exactly one space.
	 */
	public String cleanTonerDescription(NetworkDevice device, String tonerDescription)
			throws XMLStreamException, IOException {
		tonerDescription = AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId())
				.getSupplyCleaner().clean(tonerDescription, device.manufacturer).trim();
		tonerDescription = tonerDescription.replaceAll(";", ",");
		tonerDescription = tonerDescription.replaceAll(" : ", " ");
		tonerDescription = tonerDescription.replaceAll(": ", " ");
		tonerDescription = tonerDescription.replaceAll(":", " ");
		return tonerDescription;
	}

	/**
	 * Reads levels of all supplies without forced acceptance.
	 */
	public boolean getDeviceTonersLevels(NetworkDevice device, SnmpRequest request)
			throws UnknownHostException, SnmpException, Exception {
		return getDeviceTonersLevels(device, request, null, false, false);
	}

	/**
	 * Runs the single-supply form for each given supply; each call takes its own lock and opens
	 * its own session when request is null, and the results are AND-combined, so one failure
	 * yields false.
	 */
	public boolean getDeviceTonersLevels(NetworkDevice device, SnmpRequest request, List<Toner> toners)
			throws UnknownHostException, SnmpException, Exception {
		boolean result = true;
		for (Toner toner : toners) {
			result &= getDeviceTonersLevels(device, request, toner.tonerId, false, false);
		}
		return result;
	}

	/**
	 * Reads current levels for all supplies, or only for the supply with the given tonerId. For
	 * each queried supply it picks level, max-level, description and serial OIDs, where custom
	 * definitions may replace them or give fixed values, reads them in one Get, validates max
	 * level and description, translates the level, computes a percent level and offers it to the
	 * supply's history. The history's answer marks the reading inconsistent, waiting for a
	 * possible supply change, or accepted, which may re-read the description. Warning bits and
	 * lastTonerLevelUpdate are set at the end.
	 */
	public boolean getDeviceTonersLevels(NetworkDevice device, SnmpRequest request, String tonerId, boolean forceAccept,
			boolean forceChanged) throws UnknownHostException, SnmpException, Exception {
		boolean sessionFlag = false;
		boolean successFlag = true;
		boolean inconsistentFlag = false;
		if (this.snmpLog.getLevel() == Level.FINE) {
			this.snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		try {
			device.getWriteLock(this.snmpLog);
			if ((ConfigManager.getCurrentConfig().getSnmpConfig().isSkipSuppliesOnOpenCover())
					&& (device.hasDoorOpen())) {
				this.snmpLog.info("Skipping getDeviceTonersLevels for device: " + device.getDeviceLogShort()
						+ " Device has open cover/door.");
				device.trackingWarningFlags |= TrackingWarningFlags.CoverOpenNoSupplies.getValue();
				return false;
			}
			// XOR with 0xFFFFFFFF inverts every bit, so this equals '& ~flag': for flag 0x10 the
			// mask is 0xFFFFFFEF and only that bit is cleared.
			device.trackingWarningFlags &= (TrackingWarningFlags.CoverOpenNoSupplies.getValue() ^ 0xFFFFFFFF);
			if (request == null) {
				request = getNewRequest(device);
				sessionFlag = true;
			}
			DeviceDefinition deviceDefinition = DefinitionCache
					.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

			// Marker index override as in getDeviceToners, so both methods address the same rows.
			int prtMarkerIndex = device.mainDeviceIndex;
			if (!StringUtils.isNullOrEmpty(deviceDefinition.prtMarkerIndex)) {
				prtMarkerIndex = Integer.parseInt(deviceDefinition.prtMarkerIndex);
			}
			boolean firstRun = true;
			// As in getDeviceToners, the force-update OID is walked with its answer ignored,
			// followed by a one-second pause.
			if (!StringUtils.isNullOrEmpty(deviceDefinition.oidForceTonerUpdate)) {
				request.addOID(deviceDefinition.oidForceTonerUpdate);
				this.snmpAPI.snmpWalk(request);
				Thread.sleep(1000L);
			}
			request.resetOIDs();
			// Supplies come from the list built by getDeviceToners; an empty list reads nothing
			// and still returns true.
			for (Toner toner : device.printDevice.toners) {
				// Supplies skipped by the tonerId filter are not queried, but their stored state
				// still counts: an invalid-level flag makes the run inconsistent, and a stored
				// maximum reading with percent level -99999 makes it unsuccessful.
				if ((!StringUtils.isNullOrEmpty(tonerId)) && (!toner.tonerId.equals(tonerId))) {
					inconsistentFlag |= toner.isTonerLevelInvalid;
					TonerLevel level = toner.tonerLevels.getMaxLevel();
					if ((level != null) && (level.tonerPercentLevel == -99999)) {
						successFlag &= false;
					}
					firstRun = false;
				} else {
					SupplyPart part = toner.getPart();
					// A supply tied to a part is only queried when the part allows it; supplies
					// without a part are always queried.
					if ((part == null || (part != null && part.querySupply))) {
						request.resetOIDs();
						String oid1 = deviceDefinition.oidTonerLevel.replace("?", String.valueOf(prtMarkerIndex))
								.replace("*", String.valueOf(toner.tonerIndex));
						String oid2 = deviceDefinition.oidTonerMaxLevel.replace("?", String.valueOf(prtMarkerIndex))
								.replace("*", String.valueOf(toner.tonerIndex));
						String oid3 = deviceDefinition.oidTonerDescription.replace("?", String.valueOf(prtMarkerIndex))
								.replace("*", String.valueOf(toner.tonerIndex));
						// A fresh reading is prepared for every queried supply with level, check
						// and record dates set to now; it is offered to the history only at the
						// end.
						TonerLevel level = new TonerLevel(ConfigManager.getCurrentConfig().getAgentId());
						level.deviceId = device.deviceId;
						level.tonerId = toner.tonerId;
						level.updateLevelDate();
						level.updateCheckDate();
						level.updateTimestamp();
						CustomTonerLevel ul = null;
						// Custom level lookup order: by supply index, then by color name plus
						// type, then by color name alone for colored supplies.
						ul = deviceDefinition.getCustomTonerLevel(toner.tonerIndex);
						if (ul == null) {
							TonerColors tColor = TonerColors.get(toner.tonerColor);
							TonerTypes tType = TonerTypes.get(toner.tonerType);
							if ((tColor != null) && (tType != null)) {
								ul = deviceDefinition.getCustomTonerLevel(tColor.getName(), tType.getValue());
							}
							// The color-only lookup is limited to colored supplies so
							// black-and-white parts do not pick up a color entry by accident of
							// their default color.
							if ((ul == null) && (tColor != null) && (toner.isColoredSupply())) {
								ul = deviceDefinition.getCustomTonerLevel(tColor.getName());
							}
						}
						String brotherPointer = "";
						String brotherPointerOid = "";
						if (ul != null) {
							// With a level pointer the level comes from a structured value read
							// from the custom level OID and decoded by getPointerValueBrother; the
							// default level OID is still queried as fallback. Max level and
							// description follow the usual override rules.
							if (!StringUtils.isNullOrEmpty(ul.oidTonerLevelPointer)) {
								brotherPointer = ul.oidTonerLevelPointer;
								if (!StringUtils.isNullOrEmpty(ul.oidTonerLevel)) {
									brotherPointerOid = ul.oidTonerLevel.replace("?", String.valueOf(prtMarkerIndex))
											.replace("*", String.valueOf(toner.tonerIndex));
								}
								if (!StringUtils.isNullOrEmpty(ul.oidTonerMaxLevel)) {
									oid2 = ul.oidTonerMaxLevel.replace("?", String.valueOf(prtMarkerIndex))
											.replace("*", String.valueOf(toner.tonerIndex));
								} else if (!StringUtils.isNullOrEmpty(ul.tonerMaxLevel)) {
									oid2 = "";
									level.tonerMaxLevel = Integer.parseInt(ul.tonerMaxLevel);
									toner.tonerMaxLevel = level.tonerMaxLevel;
								}
							} else {
								if (!StringUtils.isNullOrEmpty(ul.oidTonerLevel)) {
									oid1 = ul.oidTonerLevel.replace("?", String.valueOf(prtMarkerIndex))
											.replace("*", String.valueOf(toner.tonerIndex));
								} else if (!StringUtils.isNullOrEmpty(ul.tonerLevel)) {
									// A fixed level from the definition is stored on the reading
									// and the level OID emptied, so newLevel below starts from
									// that value and stays there.
									oid1 = "";
									level.tonerLevel = Integer.parseInt(ul.tonerLevel);
								}
								if (!StringUtils.isNullOrEmpty(ul.oidTonerMaxLevel)) {
									oid2 = ul.oidTonerMaxLevel.replace("?", String.valueOf(prtMarkerIndex))
											.replace("*", String.valueOf(toner.tonerIndex));
								} else if (!StringUtils.isNullOrEmpty(ul.tonerMaxLevel)) {
									oid2 = "";
									level.tonerMaxLevel = Integer.parseInt(ul.tonerMaxLevel);
									toner.tonerMaxLevel = level.tonerMaxLevel;
								}
							}
							if (!StringUtils.isNullOrEmpty(ul.oidTonerDescription)) {
								oid3 = ul.oidTonerDescription.replace("?", String.valueOf(prtMarkerIndex)).replace("*",
										String.valueOf(toner.tonerIndex));
							} else if (!StringUtils.isNullOrEmpty(ul.tonerDescription)) {
								oid3 = "";
								toner.tonerDescription = ul.tonerDescription;
							}
						}
						// Only non-empty OIDs are added; each variable becomes the key used for
						// the result lookup.
						if (!StringUtils.isNullOrEmpty(oid1)) {
							oid1 = request.addOID(oid1);
						}
						if (!StringUtils.isNullOrEmpty(brotherPointerOid)) {
							brotherPointerOid = request.addOID(brotherPointerOid);
						}
						if (!StringUtils.isNullOrEmpty(oid2)) {
							oid2 = request.addOID(oid2);
						}
						if (!StringUtils.isNullOrEmpty(oid3)) {
							oid3 = request.addOID(oid3);
						}
						String oid4 = "";
						if ((ul != null) && (!StringUtils.isNullOrEmpty(ul.oidTonerSerial))) {
							oid4 = ul.oidTonerSerial.replace("?", String.valueOf(prtMarkerIndex)).replace("*",
									String.valueOf(toner.tonerIndex));
						}
						// Serial OID order: custom, else the definition's, else for one
						// manufacturer the description OID, where the serial sits inside the text;
						// the next check removes it for non-colored supplies of another
						// manufacturer or brand.
						if ((!StringUtils.isNullOrEmpty(deviceDefinition.oidTonerSerial))
								&& (StringUtils.isNullOrEmpty(oid4))) {
							oid4 = deviceDefinition.oidTonerSerial.replace("?", String.valueOf(prtMarkerIndex))
									.replace("*", String.valueOf(toner.tonerIndex));
						} else if ((device.isManufacturer("xerox")) && (StringUtils.isNullOrEmpty(oid4))) {
							oid4 = deviceDefinition.oidTonerDescription.replace("?", String.valueOf(prtMarkerIndex))
									.replace("*", String.valueOf(toner.tonerIndex));
						}
						// Lexmark: no serial numbers for non-colored supplies
						if ((!device.isManufacturer("lexmark")) && (!deviceDefinition.isLexmarkBrand())
								|| (Toner.coloredTonerSet.contains(TonerTypes.get(toner.tonerType)))) {
						} else {
							oid4 = "";
							toner.tonerSerialNo = "";
						}
						// The serial OID is sent in the same Get as the level, so serial and level
						// of one reading belong together.
						if (!StringUtils.isNullOrEmpty(oid4)) {
							oid4 = request.addOID(oid4);
						}
						SnmpResult result = this.snmpAPI.snmpGet(request);
						// newLevel starts from the reading's level, a fixed definition value or
						// the reading's initial value, and is replaced only when the level OID
						// answered.
						int newLevel = level.tonerLevel;
						if (result.getResultList().containsKey(oid1)) {
							newLevel = -99999;
							if ((!StringUtils.isNullOrEmpty(brotherPointer))
									&& (result.getResultList().containsKey(brotherPointerOid))) {
								// The pointer value arrives as hex, split into one two-character
								// group per byte. The decoded value is divided by 100 with integer
								// division, e.g. 0x1388 = 5000 gives 50; when the pointer record
								// is not found the plain level value is used.
								String hex = result.getResultList().get(brotherPointerOid).getHexString();
								String[] hexArray = hex.split("(?<=\\G.{2})");
								long value = getPointerValueBrother(hexArray, brotherPointer, 2);
								if (value == -99999L) {
									newLevel = result.getResultList().get(oid1).getValueAsInt();
								} else {
									newLevel = Integer.parseInt(Long.toString(value)) / 100;
								}
							} else {
								newLevel = result.getResultList().get(oid1).getValueAsInt();
							}
						}
						// reassign collects changes that require the device to recompute which
						// part this supply belongs to.
						boolean reassign = false;
						boolean invalidMaxOrDescription = false;
						// Max-level rule as in getDeviceToners but with '<= 0' in the second case,
						// so old 0 and new 500 is accepted here. A changed max level or
						// description sets reassign; a rejected max level is logged and marks the
						// reading suspicious.
						if (result.getResultList().containsKey(oid2)) {
							int maxLevel = result.getResultList().get(oid2).getValueAsInt();
							level.tonerMaxLevel = maxLevel;
							if (maxLevel != toner.tonerMaxLevel) {
								if (((toner.tonerMaxLevel > 0) && (maxLevel > 0)) || (toner.tonerMaxLevel == -99999)) {
									toner.tonerMaxLevel = maxLevel;
									reassign = true;
								} else if ((toner.tonerMaxLevel <= 0) && (maxLevel > 0)) {
									toner.tonerMaxLevel = maxLevel;
									reassign = true;
								} else {
									this.snmpLog.warning(String.format(
											"Ignoring invalid Maxlevel: %d/%d received for Device: %s/%s - %s/%s and Supply %d - %s",
											new Object[] { Integer.valueOf(maxLevel), Integer.valueOf(toner.tonerMaxLevel), device.name,
													device.ipAddress, device.manufacturer, device.model,
													Integer.valueOf(toner.tonerIndex), toner.tonerDescription }));
									invalidMaxOrDescription = true;
								}
							}
						}
						String tonerDescription;
						// An empty description while one is stored is treated as invalid, like a
						// rejected max level; a non-empty one is cleaned before the
						// case-insensitive comparison.
						if (result.getResultList().containsKey(oid3)) {
							tonerDescription = getEncodedString(
									result.getResultList().get(oid3).getByteValue(),
									device.printDevice.encoding, true);
							if (!StringUtils.isNullOrEmpty(tonerDescription)) {
								tonerDescription = cleanTonerDescription(device, tonerDescription);
								if (toner.tonerDescription == null) {
									toner.tonerDescription = "";
								}
								// A null stored description is normalized to empty first, so the
								// first received text always counts as a change.
								if (!toner.tonerDescription.equalsIgnoreCase(tonerDescription)) {
									toner.tonerDescription = tonerDescription;
									reassign = true;
								}
							} else if (!StringUtils.isNullOrEmpty(toner.tonerDescription)) {
								this.snmpLog.warning(String.format(
										"Ignoring invalid SupplyDescription: %s received for Device: %s/%s - %s/%s and Supply %d - %s",
										new Object[] { tonerDescription, device.name, device.ipAddress,
												device.manufacturer, device.model, Integer.valueOf(toner.tonerIndex),
												toner.tonerDescription }));
								invalidMaxOrDescription |= true;
							}
						}
						boolean invalidLevel = false;
						// A zero level is distrusted when max level or description was invalid, or
						// when the newest counter has life count 0. Such a reading keeps its
						// initial level, is not offered normally, and goes to setDownIncLevel with
						// the current maximum instead.
						if ((device.printDevice.counters.getMaxCounter() != null)
								&& (device.printDevice.counters.getMaxCounter().lifeCount == 0L) && (newLevel == 0)) {
							invalidMaxOrDescription |= true;
						}
						if ((invalidMaxOrDescription) && (newLevel == 0)) {
							this.snmpLog.warning(String.format(
									"Assumning invalid Supplylevel: %d received for Device: %s/%s - %s/%s and Supply %d - %s",
									new Object[] { Integer.valueOf(newLevel), device.name, device.ipAddress,
											device.manufacturer, device.model, Integer.valueOf(toner.tonerIndex),
											toner.tonerDescription }));
							invalidLevel = true;
						} else {
							level.tonerLevel = newLevel;
						}
						// Part reassignment happens before the reading is stored, so the history
						// is compared against the supply's updated part.
						if (reassign) {
							device.reassignPart(toner);
						}
						boolean xerox0EmptySerial = false;
						boolean xerox0InvalidLevel = false;
						// For one manufacturer the serial answer is a description: the part after
						// ';' is the serial. 'SNUNKNOWN' is rejected; the 'SN00000000000000'
						// prefix with a 0 percent level marks the reading invalid and keeps that
						// serial on the reading only; no ';SN' marker with a positive level clears
						// the serial. Other manufacturers store the cleaned raw value, dropped
						// when it equals the manufacturer name.
						if (result.getResultList().containsKey(oid4)) {
							if (device.isManufacturer("xerox")) {
								tonerDescription = getEncodedString(
										result.getResultList().get(oid4).getByteValue(),
										device.printDevice.encoding, false);
								if (!StringUtils.isNullOrEmpty(tonerDescription)) {
									try {
										int idx = tonerDescription.indexOf(";SN");
										if (idx > 0) {
											String serialNo = tonerDescription.substring(idx + 1);
											if (!StringUtils.isNullOrEmpty(serialNo)) {
												if (serialNo.toUpperCase().contains("SNUNKNOWN")) {
													this.snmpLog.warning(String.format(
															"Invalid Supply SerialNo %s received for Device: %s/%s - %s/%s and Supply %d - %s",
															new Object[] { serialNo, device.name, device.ipAddress, device.manufacturer,
																	device.model, Integer.valueOf(toner.tonerIndex), toner.tonerDescription }));
													if (toner.tonerSerialNo.toUpperCase().contains("SNUNKNOWN")) {
														toner.tonerSerialNo = "";
													}
												} else if (serialNo.toUpperCase().startsWith("SN00000000000000")) {
													if (level.tonerPercentLevel == 0) {
														this.snmpLog.warning(String.format(
																"Invalid Supply SerialNo %s and tonerLevel = 0 received for Device: %s/%s - %s/%s and Supply %d - %s",
																new Object[] { serialNo, device.name, device.ipAddress, device.manufacturer,
																		device.model, Integer.valueOf(toner.tonerIndex),
																		toner.tonerDescription }));
														xerox0InvalidLevel = true;
														xerox0EmptySerial = true;
														level.tonerSerialNo = serialNo;
													}
												} else {
													if (!StringUtils.isNullOrEmpty(toner.tonerSerialNo)) {
														if (!toner.tonerSerialNo.equalsIgnoreCase(serialNo)) {
															this.snmpLog.info(String.format(
																	"New Supply SerialNo %s received for Device: %s/%s - %s/%s and Supply %d - %s",
																	new Object[] { serialNo, device.name, device.ipAddress, device.manufacturer,
																			device.model, Integer.valueOf(toner.tonerIndex), toner.tonerDescription }));
														}
													} else {
														this.snmpLog.info(String.format(
																"New Supply SerialNo %s received for Device: %s/%s - %s/%s and Supply %d - %s",
																new Object[] { serialNo, device.name, device.ipAddress, device.manufacturer,
																		device.model, Integer.valueOf(toner.tonerIndex), toner.tonerDescription }));
													}
													toner.tonerSerialNo = serialNo;
												}
											}
										} else {
											if (level.tonerLevel > 0) {
												toner.tonerSerialNo = "";
												xerox0EmptySerial = true;
											}
										}
									} catch (Exception e) {
									}
								}
							} else {
								toner.tonerSerialNo = result.getResultList().get(oid4).getValue();
								if (!StringUtils.isNullOrEmpty(toner.tonerSerialNo)) {
									toner.tonerSerialNo = StringUtils.cleanMibString(toner.tonerSerialNo);
									if (toner.tonerSerialNo.equalsIgnoreCase(device.manufacturer)) {
										toner.tonerSerialNo = "";
									}
								}
							}
						} else {
							toner.tonerSerialNo = "";
						}
						// A translation table maps exact raw level values, e.g. an entry with
						// level -3 and translatedLevel 0 turns a raw -3 into 0; only the first
						// matching entry applies, and it runs before the percent calculation.
						if ((ul != null) && (ul.tonerLevelTranslation != null)) {
							Iterator iterator = ul.tonerLevelTranslation.iterator();
							while (iterator.hasNext()) {
								TonerLevelTranslation tr = (TonerLevelTranslation) iterator.next();
								if (tr.level == level.tonerLevel) {
									level.tonerLevel = tr.translatedLevel;
									break;
								}
							}
						}
						// The reading carries the supply serial unless the invalid-serial case
						// above already stored its own.
						if (!xerox0EmptySerial) {
							level.tonerSerialNo = toner.tonerSerialNo;
						}
						// After calcTonerLevel a tonerPercentLevel of -99999 is treated as no
						// level: it is logged and makes the method return false.
						level.calcTonerLevel(deviceDefinition, toner);
						if (level.tonerPercentLevel == -99999) {
							this.snmpLog.warning(String.format(
									"Unable to receive Supply Level for Device: %s/%s - %s/%s and Supply %d - %s",
									new Object[] { device.name, device.ipAddress, device.manufacturer, device.model,
											Integer.valueOf(toner.tonerIndex), toner.tonerDescription }));
							successFlag &= false;
						}
						int addRes = 0;
						// Invalid readings always take the inconsistent path (code 2). Otherwise
						// addTonerLevel decides, with forceAccept or forceChanged asking it to
						// accept the reading.
						if ((xerox0InvalidLevel) || (invalidLevel)) {
							addRes = 2;
							toner.setDownIncLevel(device, level, toner.tonerLevels.getMaxLevel());
						} else {
							addRes = toner.tonerLevels.addTonerLevel(level, forceAccept | forceChanged, deviceDefinition,
									this.snmpLog);
						}
						// Return codes handled here: 2 inconsistent, warning and
						// TonerLevelsInconsistent bit; 3 a possible supply change still being
						// confirmed, info only; anything else accepted, and an accepted reading
						// with isTonerChanged, or forceChanged, re-reads the supply description.
						if (addRes == 2) {
							this.snmpLog.warning(String.format(
									"Received inconsistent Supply Level for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> NewLevel: %d",
									new Object[] { device.name, device.ipAddress, device.manufacturer, device.model,
											Integer.valueOf(toner.tonerIndex), toner.tonerDescription,
											Integer.valueOf(toner.tonerLevels.getMaxLevel().tonerPercentLevel),
											Integer.valueOf(level.tonerPercentLevel) }));
							inconsistentFlag |= true;
						} else if (addRes == 3) {
							this.snmpLog.info(String.format(
									"Waiting for possible Supply Change for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> NewLevel: %d, possibleChangeCount: %d -> lifeCount: %d",
									new Object[] { device.name, device.ipAddress, device.manufacturer, device.model,
											Integer.valueOf(toner.tonerIndex), toner.tonerDescription,
											Integer.valueOf(toner.tonerLevels.getMaxLevel().tonerPercentLevel),
											Integer.valueOf(level.tonerPercentLevel),
											Long.valueOf(toner.possibleChangeLifecount),
											Long.valueOf(device.printDevice.counters.getMaxCounter().lifeCount) }));
							toner.updateTimestamp();
							firstRun = false;
						} else if ((toner.isTonerChanged) || (forceChanged)) {
							updateSupplyDescription(device, request, toner, deviceDefinition);
						}
						toner.updateTimestamp();
						firstRun = false;
					}
				}
			}
			// Bits summarize the whole run: TonerLevels when any level was unusable,
			// TonerLevelsInconsistent when any supply, queried or skipped, was inconsistent.
			if (successFlag) {
				device.trackingWarningFlags
						&= (TrackingWarningFlags.TonerLevels.getValue() ^ 0xFFFFFFFF);
			} else {
				device.trackingWarningFlags |= TrackingWarningFlags.TonerLevels.getValue();
			}
			if (inconsistentFlag) {
				device.trackingWarningFlags |= TrackingWarningFlags.TonerLevelsInconsistent.getValue();
			} else {
				device.trackingWarningFlags &= (TrackingWarningFlags.TonerLevelsInconsistent
						.getValue() ^ 0xFFFFFFFF);
			}
			// The level timestamp is set whether or not every level was read.
			device.printDevice.lastTonerLevelUpdate = new Timestamp(new Date().getTime());
		} finally {
			if ((request != null) && (sessionFlag)) {
				request.closeSession();
			}
			device.releaseWriteLock(this.snmpLog);
		}
		return successFlag;
	}

    /**
     * Re-reads one supply's description, using a custom OID or fixed text from the definition
     * entry for the supply index, cleans it, and when it differs ignoring case stores it and lets
     * the device reassign the supply's part. A passed definition is reused, a null one is looked
     * up. An empty answer is logged and keeps the stored text.
     */
    public void updateSupplyDescription(NetworkDevice device, SnmpRequest request, Toner toner,
            DeviceDefinition deviceDefinition) throws Exception {
        boolean sessionFlag = false;

        try {
            device.getWriteLock(snmpLog);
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
            // Only the index-based custom entry is consulted here, not the color-based ones used
            // by the level reader.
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
            // The key returned by addOID is used for the lookup below; a fixed text from the
            // definition has already been stored.
            oid1 = request.addOID(oid);

            SnmpResult result = snmpAPI.snmpGet(request);
            if (result.getResultList().containsKey(oid1)) {
                String tonerDescription = getEncodedString(result.getResultList().get(oid1).getByteValue(),
                        device.printDevice.encoding, true);
                if (!StringUtils.isNullOrEmpty(tonerDescription)) {
                    tonerDescription = cleanTonerDescription(device, tonerDescription);
                    // Reassignment is only requested on a real change, since it may move the
                    // supply to a different part.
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

    /**
     * Walks the cover-description column and adds or replaces one Cover per row, keyed by the
     * index from each OID's last component. Returns true only when the walk returned at least one
     * row; covers missing from the walk are not removed, and the Covers bit is cleared whenever
     * the walk completes.
     */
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
            // A definition cover index overrides the main index in '?', the same way marker
            // indices work for supplies.
            int prtCoverIndex = device.mainDeviceIndex;
            if (!StringUtils.isNullOrEmpty(deviceDefinition.prtCoverIndex)) {
                prtCoverIndex = Integer.parseInt(deviceDefinition.prtCoverIndex);
            }

            //
            // Get all covers
            request.resetOIDs();
            // Removing '.*' after filling the cover index gives the column prefix to walk.
            request.addOID(deviceDefinition.oidCoverDescription.replace("?", String.valueOf(prtCoverIndex))
                    .replace(".*", ""));
            SnmpResult result = snmpAPI.snmpWalk(request);
            // Each walked row becomes one cover; its description is cleaned with cleanMibString.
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

                // Any walked row counts as success, even one skipped for an index of -1.
                successFlag = true;
            }

            // The bit is cleared even when the walk returned no rows.
            device.trackingWarningFlags &= ~TrackingWarningFlags.Covers.getValue();
        } finally {
            if (request != null && sessionFlag) {
                request.closeSession();
            }
            device.releaseWriteLock(snmpLog);
        }
        return successFlag;
    }

    /**
     * Reads each known cover's state with one Get per cover. A missing answer keeps the old state
     * but still updates the cover timestamp and lastCoverStatusUpdate. Covers come from
     * getDeviceCovers; an empty list queries nothing. Returns true unless an exception escapes.
     */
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
                // '?' gets the cover table index and '*' the cover's own row index.
                oid1 = request.addOID(deviceDefinition.oidCoverState.replace("?", String.valueOf(prtCoverIndex)).replace(
                        "*",
                        String.valueOf(c.coverIndex)));
                SnmpResult result = snmpAPI.snmpGet(request);
                if (result.getResultList().containsKey(oid1)) {
                    c.coverStatus = result.getResultList().get(oid1).getValueAsInt();
                }

                // Timestamps are written per cover inside the loop, so the last one reflects the
                // last cover read.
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

    /**
     * Synchronizes the tray list with the device: trays are walked by type, each valid row is
     * added or replaced and recorded as found, and trays not found in this walk are stored in
     * unfoundTrays and removed. Then one Get per remaining tray reads description, name, capacity
     * unit, max level, vendor, model, version, serial, dimension unit and maximum dimensions.
     */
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
            // The input index overrides the main index in every tray OID of this method.
            int prtInputIndex = device.mainDeviceIndex;
            if (!StringUtils.isNullOrEmpty(deviceDefinition.prtInputIndex)) {
                prtInputIndex = Integer.parseInt(deviceDefinition.prtInputIndex);
            }

            //
            // Get all inputTrays
            request.resetOIDs();
            // Removing '.*' gives the tray-type column prefix for the walk.
            request.addOID(deviceDefinition.oidInputTrayType.replace("?", String.valueOf(prtInputIndex)).replace(
                    ".*", ""));
            SnmpResult result = snmpAPI.snmpWalk(request);
            InputTrayList foundTrays = new InputTrayList(device);
            for (SnmpPDU p : result.getResultList().values()) {
                InputTray t = new InputTray(ConfigManager.getCurrentConfig().getAgentId());
                t.updateTimestamp();
                t.deviceId = device.deviceId;
                // The tray type is the walked value; the tray index comes from the OID's last
                // component below.
                t.trayTyp = p.getValueAsInt();

                Matcher matcher = indexPattern.matcher(p.getOidNumber());
                matcher.find();
                t.trayIndex = Integer.parseInt(matcher.group(1));

                if (t.trayTyp != -1 && t.trayIndex != -1) {
                    // A row with type and index other than -1 is added or replaced in the device
                    // list and collected in foundTrays; a row with -1 in either sets the
                    // InputTrays bit and makes the result false.
                    foundTrays.add(device.printDevice.inputTrays.addReplace(t));
                    device.trackingWarningFlags &= ~TrackingWarningFlags.InputTrays.getValue();
                } else {
                    snmpLog.warning(String.format("Unable to receive InputTrays for Device: %s/%s - %s/%s", device.name,
                            device.ipAddress, device.manufacturer, device.model));
                    device.trackingWarningFlags |= TrackingWarningFlags.InputTrays.getValue();
                    successFlag &= false;
                }
            }

            // Trays absent from this walk are kept in unfoundTrays before they are removed from
            // the list, so the walk must return every tray for none to be dropped.
            device.printDevice.inputTrays.unfoundTrays = device.printDevice.inputTrays.getUnfoundTrays(foundTrays);

            // Removal happens after the comparison, so the list is not modified while
            // getUnfoundTrays reads it.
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
                // Text values are cleaned with cleanMibString; missing answers keep the previous
                // values.
                if (result.getResultList().containsKey(oid1)) {
                    t.trayDesc = StringUtils.cleanMibString(result.getResultList().get(oid1).getValue());
                }
                if (result.getResultList().containsKey(oid2)) {
                    t.trayName = StringUtils.cleanMibString(result.getResultList().get(oid2).getValue());
                }

                if (result.getResultList().containsKey(oid3)) {
                    // Unit codes are mapped with -1 as default value, and an unknown code keeps
                    // the stored unit.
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

            // Reaching here clears the InputTrays bit for the whole device.
            device.trackingWarningFlags &= ~TrackingWarningFlags.InputTrays.getValue();
        } finally {
            if (request != null && sessionFlag) {
                request.closeSession();
            }
            device.releaseWriteLock(snmpLog);
        }
        return successFlag;
    }

    /**
     * For each known tray, one Get reads level, status, media name, color and type and chosen
     * dimensions; calcTrayLevel then works from these values, and the result is written to the
     * tray-level log when one is configured. Trays come from getDeviceInputTrays. Returns true
     * unless an exception escapes.
     */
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
                // Levels use the same input index as the tray list, so both methods address
                // identical rows.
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

                // calcTrayLevel receives the device and log, so it runs after all values of this
                // tray have been stored.
                t.calcTrayLevel(device, snmpLog);

                device.printDevice.lastInputTrayLevelUpdate = new Timestamp(new Date().getTime());
                t.recordTimestamp = new Timestamp(new Date().getTime());

                // The tray-level log only exists when configured; without it nothing is logged
                // here.
                if (LogHandler.getHandler(LogManager.logger).logTrayLevels != null) {
                    LogHandler.getHandler(LogManager.logger).logTrayLevels.info("TrayLevel for device: "
                            + device.getDeviceLogShort() + " Tray: " + t.trayName + " Level: " + t.trayLevel + "/"
                            + t.trayPercentLevel);
                }

                // The InputTrayLevels bit is cleared inside the loop, so it stays untouched when
                // the device has no trays.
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

  // --- Public Usable Methods ---------------------------------------------------------------------------------------

  public boolean getDeviceOutputTrays(NetworkDevice device, SnmpRequest request) throws UnknownHostException, SnmpException, Exception {
    // Same synchronization as for input trays applied to output trays: walk by type, add or
    // replace found rows, remove trays not found, then one Get per tray for fifteen descriptive
    // values. Capacity unit, delivery orientation and stacking order are mapped with -1 as default
    // value.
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
      // '?' takes the output index and '.*' is removed to walk the whole type column.
      request.addOID(deviceDefinition.oidOutputTrayType //
          .replace("?", String.valueOf(prtOutputIndex))//
          .replace(".*", ""));//

      // Führe Gerätespezifische Abfrage durch
      SnmpResult result = snmpAPI.snmpWalk(request);

      OutputTrayList foundTrays = new OutputTrayList(device);
      // Each walked row gives the tray type as value and the tray index as last OID component.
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

      // As for input trays, trays missing from this walk are kept in unfoundTrays and then removed
      // from the list.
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
        // The capacity, orientation and stacking-order enums are stored through getValue directly.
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

  /**
   * Per output tray, one Get reads level, status, delivery orientation and stacking order,
   * followed by calcTrayLevel and timestamps; the OutputTrayLevels bit is cleared when the loop
   * completes. Returns true unless an exception escapes.
   */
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

      // Output index override as in getDeviceOutputTrays.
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

        // calcTrayLevel runs after level and status are stored, per tray.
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

  /**
   * Builds a counter from one structured value: the counter-pointer OID at the main index holds a
   * byte sequence of records, and each counter the definition names by a hex record ID is
   * extracted with getPointerValueBrother. The life count is read normally in the same Get. Totals
   * come from calculateTotals, and the counter is stored under the device lock even with total 0,
   * which sets the Counters bit and returns false. No session is opened here; the caller's request
   * is used.
   */
  public boolean getDevicePrintCountersFromPointer(NetworkDevice device, SnmpRequest request, DeviceDefinition deviceDefinition) throws UnknownHostException, SnmpException, Exception {
    boolean successFlag = true;

    if (snmpLog.getLevel() == Level.FINE)
      snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

    // ### Suche CounterIndex to Device #########################
    String brotherPointerOid = "";
    // '?' in the pointer OID takes the main index, not the marker index.
    brotherPointerOid = deviceDefinition.oidCounterPointer //
        .replace("?", String.valueOf(device.mainDeviceIndex));

    // ### Suche den Counter ####################################
    OidRequestList oid1 = new OidRequestList(device, request, deviceDefinition.oidPrtLifeCount //
        .replace("?", String.valueOf(device.mainDeviceIndex)));

    // The life-count list is built against the request before this, so the pointer OID joins the
    // same Get.
    brotherPointerOid = request.addOID(brotherPointerOid);
    SnmpResult result = snmpAPI.snmpGet(request);

    PrintCounter c = new PrintCounter();
    c.deviceId = device.deviceId;
    c.counterType = CounterTypes.ReadOut.getValue();

    oid1.fillResults(result);
    // calcResult reduces the life-count answers to one value.
    c.lifeCount = oid1.calcResult();

    // sizeOffset 2 matches records laid out as ID byte, one further byte, length byte, then the
    // value bytes; getPointerValueBrother shows a traced example.
    int sizeOffset = 2;
    // Verarbeitung der Werte, die über Pointer gelesen werden müssen
    if (result.getResultList().containsKey(brotherPointerOid)) {
      // The hex string is split into two-character groups, one per byte, before the records are
      // searched.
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

      // A total of 0 or less is stored but flagged, so the missing counter is visible in the
      // warning bits.
      if (c.total > 0) {
        device.trackingWarningFlags &= ~TrackingWarningFlags.Counters.getValue();
      } else {
        snmpLog.warning(String.format(//
            "Unable to receive Counters for Device: %s/%s - %s/%s", //
            device.name, device.ipAddress, device.manufacturer, device.model));
        device.trackingWarningFlags |= TrackingWarningFlags.Counters.getValue();
        successFlag &= false;
      }

      // The counter timestamp is set whether or not the total was positive.
      device.printDevice.lastCounterUpdate = new Timestamp(new Date().getTime());
    } finally {
      device.releaseWriteLock(snmpLog);
    }

    return successFlag;
  }

	/**
	 * Get printer/mfp counters
	 * 
	 * @param device  - device object
	 * @param request - the request context to use
	 * @param reCtx   - true if re-try context invocation step
	 * @return boolean
	 * @throws Exception
	 */
	public boolean getDevicePrintCounters(NetworkDevice device, SnmpRequest request, boolean reCtx)
			throws UnknownHostException, SnmpException, Exception {
		// Reads one counter snapshot. It may trigger a counter refresh, builds the counter-index
		// context, detects the A3 counting mode, and either hands off to the pointer format or
		// sends one Get with dozens of counter OIDs prepared by the context. Indexed, T and
		// per-format or scan counters may add queries. After totals are calculated, optionally
		// replaced from total OIDs, a context failing validation causes one retry with a reset
		// context, and for one manufacturer a zero total switches once to an alternative
		// definition file. The snapshot is stored under the device lock.
		boolean sessionFlag = false;
		boolean successFlag = true;
		boolean useTotalOids = false;

		// --- Trace current method.
		if (snmpLog.getLevel() == Level.FINE) {
			snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}

		// --- Log in info channel only if in debugging mode.
		if (device.snmpDebug) {
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		try {
			if (request == null) {
				request = getNewRequest(device);
				sessionFlag = true;
			}

			// --- Load the device definition for this device
			DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId())
					.getDeviceDefinition(device);

			// --- Obtain numeric Printer index value to be used if an OID
			// contains questionmark (?) as index character
			int prtMarkerIndex = device.mainDeviceIndex;
			if (!StringUtils.isNullOrEmpty(deviceDefinition.prtMarkerIndex)) {
				prtMarkerIndex = Integer.parseInt(deviceDefinition.prtMarkerIndex);
			}

			// --- Check if to force update of device internal counters
			if (!StringUtils.isNullOrEmpty(deviceDefinition.oidForceCounterUpdate)) {
				// The force-update OID is read with a Get whose answer is ignored; the OID list is
				// reset only later, before the A3 mode query.
				request.addOID(deviceDefinition.oidForceCounterUpdate);
				snmpAPI.snmpGet(request);
			}

			// --- Determine the counter index context
			CounterIndex ctx = CounterIndex.getCounterIndex(snmpAPI, request, device, deviceDefinition);

			// --- Determine the A3 counter mode
			request.resetOIDs();
			// The A3 mode query only runs when the definition names an A3 mode OID.
			if (deviceDefinition.oidA3CounterMode != null
					&& !StringUtils.isNullOrEmpty(deviceDefinition.oidA3CounterMode.oid)) {
				String a3Oid = request.addOID(deviceDefinition.oidA3CounterMode.oid);
				SnmpResult result = snmpAPI.snmpGet(request);
				if (result.getResultList().containsKey(a3Oid)) {
					// When both double and single codes are defined, the device value selects
					// doubleCount, singleCount or unknown; with only the double code defined, any
					// other value means unknown. -99999 marks an undefined code. Double counting
					// enables total OIDs when the definition forces them. Example: codes 2 and 1
					// with answer 2 give doubleCount.
					if (deviceDefinition.oidA3CounterMode.a3CounterDoubleInt.intValue() != -99999
							&& deviceDefinition.oidA3CounterMode.a3CounterSingleInt.intValue() != -99999) {
						if (result.getResultList().get(a3Oid).getValueAsInt() == deviceDefinition.oidA3CounterMode.a3CounterDoubleInt
								.intValue()) {
							if (deviceDefinition.oidA3CounterMode.forceTotalOids) {
								useTotalOids = true;
							}
							device.printDevice.a3CounterMode = A3CounterMode.doubleCount.getValue();
						} else if (result.getResultList().get(a3Oid).getValueAsInt() == deviceDefinition.oidA3CounterMode.a3CounterSingleInt
								.intValue()) {
							useTotalOids = false;
							device.printDevice.a3CounterMode = A3CounterMode.singleCount.getValue();
						} else {
							useTotalOids = false;
							device.printDevice.a3CounterMode = A3CounterMode.unknown.getValue();
						}
					} else if (deviceDefinition.oidA3CounterMode.a3CounterDoubleInt.intValue() != -99999) {
						if (result.getResultList().get(a3Oid).getValueAsInt() == deviceDefinition.oidA3CounterMode.a3CounterDoubleInt
								.intValue()) {
							if (deviceDefinition.oidA3CounterMode.forceTotalOids) {
								useTotalOids = true;
							}
							device.printDevice.a3CounterMode = A3CounterMode.doubleCount.getValue();
						} else {
							useTotalOids = false;
							device.printDevice.a3CounterMode = A3CounterMode.unknown.getValue();
						}
					}
				}
			}
			// The request is cleared before the counter OIDs are registered, so the A3 query is
			// not repeated in the main Get.
			request.resetOIDs();

			// --- If OID-Counter-pointer is set, counters are read through the pointer
			if (!StringUtils.isNullOrEmpty(deviceDefinition.oidCounterPointer)) {
				// Pointer-based counters take the whole job; the extended, indexed and total steps
				// below and the context retry do not run for them.
				return this.getDevicePrintCountersFromPointer(device, request, deviceDefinition);
			}

			// --- Setup individual OID requests for the basic counters
			OidRequestList oid1 = new OidRequestList(device, request,
					deviceDefinition.oidPrtLifeCount.replace("?", String.valueOf(prtMarkerIndex)));
			// Each OidRequestList is created against the request before the Get and later filled
			// from its result; OIDs pass through the counter-index context's prepareOid first.
			OidRequestList oid2 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPrinterMono));
			OidRequestList oid3 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPrinterColor));
			OidRequestList oid4 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidCopierMono));
			OidRequestList oid5 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidCopierColor));
			OidRequestList oid6 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidFaxMono));
			OidRequestList oid7 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidFaxColor));
			OidRequestList oid8 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidScannerCopier));
			OidRequestList oid9 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidScannerFax));
			OidRequestList oid10 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidScannerOther));
			OidRequestList oid11 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidDuplex));
			OidRequestList oid12 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidStapples));
			OidRequestList oid13t = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesA3));
			OidRequestList oid13 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesMonoA3));
			OidRequestList oid14 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorA3));
			OidRequestList oid15t = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesA4));
			OidRequestList oid15 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesMonoA4));
			OidRequestList oid16 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorA4));
			OidRequestList oid17t = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesA5));
			OidRequestList oid17 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesMonoA5));
			OidRequestList oid18 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorA5));
			OidRequestList oid19t = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesOther));
			OidRequestList oid19 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesMonoOther));
			OidRequestList oid20 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorOther));

			// --- Additional OID requests for color level counters
			OidRequestList oid21 = null;
			OidRequestList oid22 = null;
			OidRequestList oid23 = null;
			OidRequestList oid24 = null;
			OidRequestList oid25 = null;
			OidRequestList oid26 = null;
			OidRequestList oid27 = null;
			OidRequestList oid28 = null;
			OidRequestList oid29 = null;
			OidRequestList oid30 = null;
			OidRequestList oid31 = null;
			OidRequestList oid32 = null;
			OidRequestList oid33 = null;
			OidRequestList oid34 = null;
			OidRequestList oid35 = null;
			OidRequestList oid36 = null;
			OidRequestList oid37 = null;
			OidRequestList oid38 = null;
			OidRequestList oid39 = null;
			OidRequestList oid40 = null;
			OidRequestList oid41 = null;
			OidRequestList oid42 = null;
			OidRequestList oid43 = null;
			OidRequestList oid44 = null;
			OidRequestList oid45 = null;
			OidRequestList oid46 = null;
			OidRequestList oid47 = null;
			OidRequestList oid48 = null;

			// --- Detailed color level OIDs (levels 0-3) for print, copy, fax and page formats
			// Fetch only if counters for level breakdown are desired
			if (device.isFetchColorLevelCounters()) {
				// Color-level OIDs are only prepared, and later read, when the device asks for
				// level breakdowns; both blocks test the same flag, which keeps the null lists
				// from being read.
				oid21 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPrinterColorLevel1));
				oid22 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPrinterColorLevel2));
				oid23 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPrinterColorLevel3));
				oid24 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPrinterColorLevel0));
				oid25 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidCopierColorLevel1));
				oid26 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidCopierColorLevel2));
				oid27 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidCopierColorLevel3));
				oid28 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidCopierColorLevel0));
				oid29 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidFaxColorLevel1));
				oid30 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidFaxColorLevel2));
				oid31 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidFaxColorLevel3));
				oid32 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidFaxColorLevel0));
				oid33 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorA3Level1));
				oid34 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorA3Level2));
				oid35 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorA3Level3));
				oid36 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorA3Level0));
				oid37 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorA4Level1));
				oid38 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorA4Level2));
				oid39 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorA4Level3));
				oid40 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorA4Level0));
				oid41 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorA5Level1));
				oid42 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorA5Level2));
				oid43 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorA5Level3));
				oid44 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorA5Level0));
				oid45 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorOtherLevel1));
				oid46 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorOtherLevel2));
				oid47 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorOtherLevel3));
				oid48 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorOtherLevel0));
			}

			// --- Additional total counter OIDs
			String oidT = "";
			String oidPT = "";

			// --- Total mono/color OIDs, if total OIDs are to be used
			OidRequestList oidTM = null;
			OidRequestList oidTC = null;
			// Total OIDs are used when enabled globally or when A3 double counting forced them;
			// they are read after calculateTotals so their values override the computed totals.
			if (ConfigManager.getCurrentConfig().getSnmpConfig().isUseTotalOIDs() || useTotalOids) {
				oidTM = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidTotalMono));
				oidTC = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidTotalColor));
			}

			// --- Check if to obtain total counters from extra OIDs
			if (!StringUtils.isNullOrEmpty(deviceDefinition.oidTotal)) {
				// Direct total OIDs, when defined, join the same Get; their values replace total
				// and pagesTotalA4 after all calculations.
				oidT = request.addOID(
						ctx.prepareOid(deviceDefinition.oidTotal.replace("?", String.valueOf(prtMarkerIndex))));
			}
			if (!StringUtils.isNullOrEmpty(deviceDefinition.oidPagesTotal)) {
				oidPT = request.addOID(ctx.prepareOid(
						deviceDefinition.oidPagesTotal.replace("?", String.valueOf(prtMarkerIndex))));
			}

			// --- Perform request
			SnmpResult result = this.snmpAPI.snmpGet(request);

			// ---Parse request results
			PrintCounter c = new PrintCounter();
			// A new counter is built per call, so a discarded retry never mixes values into the
			// stored one.
			c.deviceId = device.deviceId;
			c.counterType = CounterTypes.ReadOut.getValue();

			// --- Basic counters
			oid1.fillResults(result);
			// Every list reads its answers from the one shared result, and calcResult turns them
			// into the counter value.
			c.lifeCount = oid1.calcResult();
			oid2.fillResults(result);
			c.printerMono = oid2.calcResult();
			oid3.fillResults(result);
			c.printerColor = oid3.calcResult();
			oid4.fillResults(result);
			c.copierMono = oid4.calcResult();
			oid5.fillResults(result);
			c.copierColor = oid5.calcResult();
			oid6.fillResults(result);
			c.faxMono = oid6.calcResult();
			oid7.fillResults(result);
			c.faxColor = oid7.calcResult();
			oid8.fillResults(result);
			c.scannerCopier = oid8.calcResult();
			oid9.fillResults(result);
			c.scannerFax = oid9.calcResult();
			oid10.fillResults(result);
			c.scannerOther = oid10.calcResult();
			oid11.fillResults(result);
			c.duplex = oid11.calcResult();
			oid12.fillResults(result);
			c.stapples = oid12.calcResult();
			oid13t.fillResults(result);
			c.pagesTotalA3 = oid13t.calcResult();
			oid13.fillResults(result);
			c.pagesMonoA3 = oid13.calcResult();
			oid14.fillResults(result);
			c.pagesColorA3 = oid14.calcResult();
			oid15t.fillResults(result);
			c.pagesTotalA4 = oid15t.calcResult();
			oid15.fillResults(result);
			c.pagesMonoA4 = oid15.calcResult();
			oid16.fillResults(result);
			c.pagesColorA4 = oid16.calcResult();
			oid17t.fillResults(result);
			c.pagesTotalA5 = oid17t.calcResult();
			oid17.fillResults(result);
			c.pagesMonoA5 = oid17.calcResult();
			oid18.fillResults(result);
			c.pagesColorA5 = oid18.calcResult();
			oid19t.fillResults(result);
			c.pagesTotalOther = oid19t.calcResult();
			oid19.fillResults(result);
			c.pagesMonoOther = oid19.calcResult();
			oid20.fillResults(result);
			c.pagesColorOther = oid20.calcResult();

			// --- Extended (color level) counters
			if (device.isFetchColorLevelCounters()) {
				oid21.fillResults(result);
				c.printerColorLevel1 = oid21.calcResult();
				oid22.fillResults(result);
				c.printerColorLevel2 = oid22.calcResult();
				oid23.fillResults(result);
				c.printerColorLevel3 = oid23.calcResult();
				oid24.fillResults(result);
				c.printerColorLevel0 = oid24.calcResult();
				oid25.fillResults(result);
				c.copierColorLevel1 = oid25.calcResult();
				oid26.fillResults(result);
				c.copierColorLevel2 = oid26.calcResult();
				oid27.fillResults(result);
				c.copierColorLevel3 = oid27.calcResult();
				oid28.fillResults(result);
				c.copierColorLevel0 = oid28.calcResult();
				oid29.fillResults(result);
				c.faxColorLevel1 = oid29.calcResult();
				oid30.fillResults(result);
				c.faxColorLevel2 = oid30.calcResult();
				oid31.fillResults(result);
				c.faxColorLevel3 = oid31.calcResult();
				oid32.fillResults(result);
				c.faxColorLevel0 = oid32.calcResult();
				oid33.fillResults(result);
				c.pagesColorA3Level1 = oid33.calcResult();
				oid34.fillResults(result);
				c.pagesColorA3Level2 = oid34.calcResult();
				oid35.fillResults(result);
				c.pagesColorA3Level3 = oid35.calcResult();
				oid36.fillResults(result);
				c.pagesColorA3Level0 = oid36.calcResult();
				oid37.fillResults(result);
				c.pagesColorA4Level1 = oid37.calcResult();
				oid38.fillResults(result);
				c.pagesColorA4Level2 = oid38.calcResult();
				oid39.fillResults(result);
				c.pagesColorA4Level3 = oid39.calcResult();
				oid40.fillResults(result);
				c.pagesColorA4Level0 = oid40.calcResult();
				oid41.fillResults(result);
				c.pagesColorA5Level1 = oid41.calcResult();
				oid42.fillResults(result);
				c.pagesColorA5Level2 = oid42.calcResult();
				oid43.fillResults(result);
				c.pagesColorA5Level3 = oid43.calcResult();
				oid44.fillResults(result);
				c.pagesColorA5Level0 = oid44.calcResult();
				oid45.fillResults(result);
				c.pagesColorOtherLevel1 = oid45.calcResult();
				oid46.fillResults(result);
				c.pagesColorOtherLevel2 = oid46.calcResult();
				oid47.fillResults(result);
				c.pagesColorOtherLevel3 = oid47.calcResult();
				oid48.fillResults(result);
				c.pagesColorOtherLevel0 = oid48.calcResult();
			}

			// --- Extended T counters
			if (device.isFetchExtendedCounters()) {
				// T counters are read with a separate Get and attached to this snapshot.
				this.getDeviceTCounters(device, c, request);
			}

			// --- Index-Pointer - numeric values 'hidden' behind an index need additional
			// requests to the printer
			if ((deviceDefinition.oidPrinterMonoIdx != null)
					|| (deviceDefinition.oidPrinterColorIdx != null)
					|| (deviceDefinition.oidFaxMonoIdx != null)) {

				// - Determine the right Index Type
				int type = 0;
				// With several indexed counters defined, the fax entry's index type wins, then
				// color, then mono; type 0 uses the generic index reader, type 1 the alternative
				// reader, and other types none.
				if (deviceDefinition.oidPrinterMonoIdx != null) {
					type = deviceDefinition.oidPrinterMonoIdx.idxType;
				}
				if (deviceDefinition.oidPrinterColorIdx != null) {
					type = deviceDefinition.oidPrinterColorIdx.idxType;
				}
				if (deviceDefinition.oidFaxMonoIdx != null) {
					type = deviceDefinition.oidFaxMonoIdx.idxType;
				}
				// Indexed readers fill their counters into c directly, before totals are
				// calculated.
				if (type == 0) {
					CounterIdxSnmp.getPageCounters(this.snmpAPI, device, request, deviceDefinition, c);
				} else if (type == 1) {
					CounterIdxSharp.getPageCounters(this.snmpAPI, device, request, deviceDefinition, c);
				}
			}

			// - Separate counters by paper format
			if ((deviceDefinition.oidPagesMonoA4Idx != null)
					|| (deviceDefinition.oidPagesColorA4Idx != null)) {
				// - (always standard Index Type)
				CounterIdxSnmp.getPageFormatCounters(this.snmpAPI, device, request, deviceDefinition, c);
			}

			// - Separate scan counters (Other, Fax & Copier)
			if ((deviceDefinition.oidScannerOtherIdx != null)
					|| (deviceDefinition.oidScannerFaxIdx != null)
					|| (deviceDefinition.oidScannerCopierIdx != null)) {
				// - Determine the right Index Type
				int type = 0;
				if (deviceDefinition.oidScannerOtherIdx != null) {
					type = deviceDefinition.oidScannerOtherIdx.idxType;
				}
				if (deviceDefinition.oidScannerFaxIdx != null) {
					type = deviceDefinition.oidScannerFaxIdx.idxType;
				}
				if (deviceDefinition.oidScannerCopierIdx != null) {
					type = deviceDefinition.oidScannerCopierIdx.idxType;
				}
				// Scan counter index type is chosen by the same last-assignment rule, with copier
				// winning over fax and fax over other.
				if (type == 0) {
					CounterIdxSnmp.getScanCounters(this.snmpAPI, device, request, deviceDefinition, c);
				} else if (type == 1) {
					CounterIdxSharp.getScanCounters(this.snmpAPI, device, request, deviceDefinition, c);
				}
			}

			// --- Update counter date, check date and timestamp
			c.updateCounterDate();
			// Dates and timestamp are set before calculateTotals, and the retries below create a
			// fresh counter, so only the final snapshot reaches the device.
			c.updateCheckDate();
			c.updateTimestamp();

			// --- Calculate totals
			c.calculateTotals(deviceDefinition);

			// --- Replace totals with total OID values if activated
			if (ConfigManager.getCurrentConfig().getSnmpConfig().isUseTotalOIDs() || useTotalOids) {
				oidTM.fillResults(result);
				long totalMono = oidTM.calcResult();
				// -99999 from calcResult means the total OID gave no value; the computed total is
				// kept in that case.
				if (totalMono != -99999) {
					c.totalMono = totalMono;
				}

				oidTC.fillResults(result);
				long totalColor = oidTC.calcResult();
				if (totalColor != -99999) {
					c.totalColor = totalColor;
				}

				// --- Recalulate total using new OID-retrieved values
				if ((totalMono != -99999) || (totalColor != -99999)) {
					// Only when a total OID answered is the overall total recomputed from the
					// OID-based mono and color totals.
					c.calculateOIDTotal();
				}
			}

			// --- Parse total oids if set, gets the number directly from the result
			if (result.getResultList().containsKey(oidT)) {
				// A direct total answer overrides everything computed above.
				c.total = result.getResultList().get(oidT).getValueAsLong();
			}
			if (result.getResultList().containsKey(oidPT)) {
				c.pagesTotalA4 = result.getResultList().get(oidPT).getValueAsLong();
			}

			// --- Validate ctx index is not corrupt - retry count if wrong value is obtained
			if (!reCtx && (ctx.validateCtx(c) == false)) {
				// One retry with a reset context when the counter fails validation; reCtx true on
				// the recursive call prevents a second retry, and passing the same request means
				// the inner call neither opens nor closes a session.
				ctx.resetCtx(device);
				return this.getDevicePrintCounters(device, request, true);
			}

			// --- Canon devices without a total: retry once with the "T" definition file,
			// switch back to "auto" if that did not help either
			if (device.isManufacturer("canon") && !deviceDefinition.isScanner() && c.total <= 0) {
				// For one manufacturer, a non-scanner with no positive total retries once with the
				// detected definition file name plus 'T', but only while the setting is 'auto' and
				// the detected file is current, e.g. 'XYZ' becomes 'XYZT'. If the 'T' file is
				// active and the total is still not positive, the setting goes back to 'auto' and
				// this snapshot is stored.
				String detectedName = DeviceDefinition.getDefinitionFileName(device.manufacturer, device.model,
						ConfigManager.getCurrentConfig().getAgentId());
				if (device.printDevice.detectedDefinitionFile.equalsIgnoreCase(detectedName)
						&& device.printDevice.deviceDefinitionFile.equalsIgnoreCase("auto")) {
					device.printDevice.deviceDefinitionFile = detectedName + "T";

					return this.getDevicePrintCounters(device, request, false);
				} else if (device.printDevice.deviceDefinitionFile.equalsIgnoreCase(detectedName + "T")) {
					device.printDevice.deviceDefinitionFile = "auto";
				}
			}

			// --- Store counter on the device
			try {
				// Storing and flag updates happen under the lock; the reads above ran without it.
				device.getWriteLock(this.snmpLog);
				device.printDevice.counters.addMaxCounter(c);

				// --- Log counter check issues
				if (c.total <= 0 && !((deviceDefinition.isScanner() || deviceDefinition.isScannerVBM())
						&& c.scannerTotal > 0)) {
					// Scanner definitions with a positive scanner total count as success even
					// without a print total.
					this.snmpLog.warning(String.format("Unable to receive Counters for Device: %s/%s - %s/%s", device.name, device.ipAddress,
							device.manufacturer, device.model));
					device.trackingWarningFlags |= TrackingWarningFlags.Counters.getValue();
					successFlag &= false;
				} else {
					device.trackingWarningFlags &= ~TrackingWarningFlags.Counters.getValue();
				}
				// The counter timestamp is updated even when the counter was flagged.
				device.printDevice.lastCounterUpdate = new Timestamp(new Date().getTime());

			} // end try
			finally {
				device.releaseWriteLock(this.snmpLog);
			}
		} // end try
		finally {
			if ((request != null) && sessionFlag) {
				request.closeSession();
			}
		}

		// --- Return success flag
		return successFlag;
	}


    /**
     * Reads the extended counter set defined for the device in one Get and stores found values in
     * a TCounterRow attached to pCounter. Each counter whose OID answered also registers a copy
     * keyed by the answered OID in the agent-wide counter-name list, which is re-sorted when
     * anything new was added. Nothing is attached when pCounter is null or no counter answered;
     * returns true unless an exception escapes.
     */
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
                // IdentityHashMap keys by object identity, so two TCounter entries that compare
                // equal still keep their own OID key.
                Map<TCounter, String> counterOids = new IdentityHashMap<TCounter, String>();
                // '?' takes the main index in each counter OID, and all of them go into one Get.
                for(TCounter tCounter : countersDefinition.tCounters) {
                    // Add the OID for the counter to the snmp request(s)
                    counterOids.put(tCounter, request.addOID(tCounter.counterOid.replace("?", String.valueOf(device.mainDeviceIndex))));
                }

                // Attempt get
                result = snmpAPI.snmpGet(request);

                // Create new row
                TCounterRow counter = new TCounterRow();

                if(pCounter != null) {
                    boolean found = false;
                    for(TCounter tCounter : countersDefinition.tCounters) {
                        try {
                            // The device lock is taken per counter around setting the row value
                            // and registering the name, not around the Get.
                            device.getWriteLock(snmpLog);

                            // Only answered OIDs contribute; a missing one leaves its row value
                            // unset.
                            if (result.getResultList().containsKey(counterOids.get(tCounter))) {
                                found = true;
                                tCounter.setRowValue(counter,result.getResultList().get(counterOids.get(tCounter)).getValueAsLong());
                                TCounter counterName = tCounter.smallClone();
                                counterName.counterOid = counterOids.get(tCounter);
                                added |= AgentManager.getInstance().getDeviceHandler(ConfigManager.getCurrentConfig().getAgentId()).getTCounterNames().addCounter(counterName);
                            }
                        }
                        finally {
                            device.releaseWriteLock(snmpLog);
                        }
                    }

                    // Sorting only after new names were added keeps repeated polls from re-sorting
                    // an unchanged list.
                    if(added)
                        AgentManager.getInstance().getDeviceHandler(ConfigManager.getCurrentConfig().getAgentId()).getTCounterNames().sortByName();

                    // The row is only attached when at least one value was found, so an empty row
                    // never replaces pCounter.tCounter.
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

    /**
     * Reads the volatile state in one Get: uptime, device and printer status, error bits, firmware
     * and host name, plus contact, location and operator when empty or overwriting is allowed.
     * Empty status values become unknown, and for one manufacturer the printer status is remapped
     * from printer and device status. A timeout as cause sets device and printer status offline
     * before the exception is rethrown; other errors propagate unchanged.
     */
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
            // With an index-based firmware definition IdxOidFirmware returns the OID to read;
            // otherwise the template is filled with the main index.
            if (deviceDefinition.oidDeviceFirmwareIdx != null)
                firmwareOid = IdxOidFirmware.getFirmwareIndex(snmpAPI, device, request, deviceDefinition);
            else
                firmwareOid = deviceDefinition.oidDeviceFirmware.replace("?", String.valueOf(device.mainDeviceIndex));



            // All status OIDs use the main index and go out in the single Get below.
            String oid1 = request.addOID(deviceDefinition.oidDeviceUptime.replace("?", String.valueOf(device.mainDeviceIndex)));
            String oid2 = request.addOID(deviceDefinition.oidDeviceState.replace("?", String.valueOf(device.mainDeviceIndex)));
            String oid3 = request.addOID(deviceDefinition.oidDevicePrinterState.replace("?", String.valueOf(device.mainDeviceIndex)));
            String oid4 = request.addOID(deviceDefinition.oidDevicePrinterErrorState.replace("?", String.valueOf(device.mainDeviceIndex)));
            String oid5 = request.addOID(firmwareOid);

            // oid6 to oid8 are only added when the stored value may be replaced.
            String oid6 = "";
            String oid7 = "";
            String oid8 = "";

            // =============================================================================
            // Only add contact/location/operator if overwriting is allowed or it's blank...
            // =============================================================================
            if(StringUtils.isNullOrEmpty(device.contact) || ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataOverwrite())
                oid6 = request.addOID(deviceDefinition.oidDeviceContact.replace("?", String.valueOf(device.mainDeviceIndex)));

            // Same overwrite rule as for the contact: an existing location is only replaced when
            // overwriting is allowed.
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
                device.upTime = result.getResultList().get(oid1).getValueAsLong();


            // ========================
            // Get device stutus values
            // ========================
            if(result.getResultList().containsKey(oid2)) {
                // An empty answer sets the status to unknown instead of keeping a stale value.
                if (!result.getResultList().get(oid2).isEmpty())
                    device.printDevice.deviceStatus = result.getResultList().get(oid2).getValueAsInt();
                else
                    device.printDevice.deviceStatus = DeviceStatus.unknown.getValue();
            }

            if(result.getResultList().containsKey(oid3)) {
                // The printer status is read after the device status because the manufacturer
                // remap needs both.
                if (!result.getResultList().get(oid3).isEmpty()) {
                    device.printDevice.printerStatus = result.getResultList().get(oid3).getValueAsInt();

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
                // Only the first byte of the error-state octets is used, masked with 0xff so byte
                // 0x80 becomes 128 instead of -128; an empty value keeps the previous error
                // status.
                if (result.getResultList().get(oid4).getByteValue().length > 0)
                    device.printDevice.errorStatus = result.getResultList().get(oid4).getByteValue()[0] & 0xff;
            }

            // ======================
            // Get Device Firmware...
            // ======================
            if(result.getResultList().containsKey(oid5))
                if(!result.getResultList().get(oid5).isEmpty()) {

                    // ============================
                    // Force to the device encoding
                    // Then send to our cleaner
                    // ============================
                    String firmware = this.getEncodedString(
                            result.getResultList().get(oid5).getValue().getBytes(),
                            device.printDevice.encoding,
                            true);

                    // ===================================
                    // If available, use sepcific pattern!
                    // ===================================
                    if(!StringUtils.isNullOrEmpty(deviceDefinition.firmwarePattern)) {
                        // The firmware text is re-encoded with the platform charset and decoded
                        // and cleaned by getEncodedString. With a firmware pattern the whole
                        // cleaned text must match and group 1 is stored; no match clears the
                        // version, while an invalid pattern only logs and keeps the previous
                        // version. Without a pattern the configured firmware cleaner is used.
                        try {
                            Matcher fm = Pattern.compile(deviceDefinition.firmwarePattern).matcher(firmware);
                            if(fm.matches())
                                device.printDevice.firmwareVersion = fm.group(1);
                            else {
                                // =====================
                                // No match: clear the firmware version
                                // =====================
                                snmpLog.warning("Failed to match device firmware : " + result.getResultList().get(oid5).getValue() + " Pattern: " + deviceDefinition.firmwarePattern );
                                device.printDevice.firmwareVersion = "";
                            }
                        }
                        catch(Exception ex) {
                            snmpLog.warning("Failed to match device firmware : " + result.getResultList().get(oid5).getValue() + " Pattern: " + deviceDefinition.firmwarePattern );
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
                if(result.getResultList().get(oid6).getByteValue() != null)
                    device.contact = this.getEncodedString(result.getResultList().get(oid6).getByteValue(), device.printDevice.encoding, true);

            // ===========================
            // Do we have a location name
            // ===========================
            if(result.getResultList().containsKey(oid7))
                if(result.getResultList().get(oid7).getByteValue() != null)
                    device.location = this.getEncodedString(result.getResultList().get(oid7).getByteValue(), device.printDevice.encoding, true);

            // ============================
            // Do we have an Operator tag ?
            // ============================
            if(result.getResultList().containsKey(oid8))
                if(result.getResultList().get(oid8).getByteValue() != null)
                    device.printDevice.operator = this.getEncodedString(result.getResultList().get(oid8).getByteValue(), device.printDevice.encoding, true);

            // ==========================
            // Grab the SNMP Device Name
            // ==========================
            if(result.getResultList().containsKey(oid9))
            {
                // The host name is trimmed and only replaces device.name when non-empty.
                String name = result.getResultList().get(oid9).getValue();

                // An empty host name keeps the stored name, which may come from DNS.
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
            // A timeout marks device and printer offline so the stored status reflects it, then
            // the exception continues to the caller; the finally still cleans up.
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
    	// Looks for a serverless print client among the first five rows of the definition's client
    	// table. The first name matching one of two case-insensitive patterns is stored and its
    	// version read from the same row, then the search stops. Without a client-name OID nothing
    	// is queried. clientName and clientVersion are set to empty strings when still null, so
    	// later code can rely on non-null values.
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
    			// Rows 1 to 5 are tried one Get at a time, only '*' is filled, and the loop ends
    			// at the first matching name.
    			for (int i = 1; i <= 5; i++) {
    				//getClientName
    				request.resetOIDs();
    				oid = request.addOID(deviceDefinition.oidClientName.replace("*", String.valueOf(i)));
    				result = this.snmpAPI.snmpGet(request);
    				if(result.getResultList().containsKey(oid)){
    					String val = result.getResultList().get(oid).getValue();
    					// '(?iu)' makes the match case-insensitive with Unicode case folding, and
    					// matches() must cover the whole value, hence the leading and trailing
    					// '.*'. Example: 'my IQ Serverless v2' matches the first pattern.
    					if( val.matches("(?iu).*IQ.*Serverless.*")) {
    						device.printDevice.clientName = val;
    						//getClientVersion
    						request.resetOIDs();
    						oid = request.addOID(deviceDefinition.oidClientVersion.replace("*", String.valueOf(i)));
    						result = this.snmpAPI.snmpGet(request);
    						if(result.getResultList().containsKey(oid)){
    							device.printDevice.clientVersion = result.getResultList().get(oid).getValue();
    						}
    						break;

    					} else if( val.matches("(?iu).*KC.*Serverless.*") ) {
    						device.printDevice.clientName = val;
    						//getClientVersion
    						request.resetOIDs();
    						oid = request.addOID(deviceDefinition.oidClientVersion.replace("*", String.valueOf(i)));
    						result = this.snmpAPI.snmpGet(request);
    						if(result.getResultList().containsKey(oid)){
    							device.printDevice.clientVersion = result.getResultList().get(oid).getValue();
    						}
    						break;
    					}
    				}
    			}
    		}

    		// Earlier values are kept when no match was found; only null is replaced.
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

    /**
     * Reads the display size, then each display line with its own Get, decoding with the console
     * encoding and keeping only non-blank trimmed lines. The previous lines are cleared at the
     * first answered line, so a device returning no line keeps the old display. An extra line from
     * the definition, when set, is appended. The console timestamp is set at the first answered
     * line or, if it never had one, at the end.
     */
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

            // The console index overrides the main index in every console OID.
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
                device.printDevice.console.numberOfDisplayLines = result.getResultList().get(oid1).getValueAsInt();

            if (result.getResultList().containsKey(oid2))
                device.printDevice.console.numberOfDisplayChars = result.getResultList().get(oid2).getValueAsInt();

            // Second: get each line of oidPrtDisplayBuffer
            boolean firstLine = true;

            // The loop bound comes from the answered line count or, if absent, the stored count; a
            // count of 0 reads no lines and leaves the Console bit and the lines unchanged.
            for (int line = 1; line <= device.printDevice.console.numberOfDisplayLines; line++) {
                request.resetOIDs();
                String oid3 = request.addOID(deviceDefinition.oidPrtDisplayBuffer.replace("?", String.valueOf(prtConsoleIndex)).replace("*", String.valueOf(line)));

                result = snmpAPI.snmpGet(request);

                // The first answered line clears the old lines and the Console bit; before that,
                // each missing line sets the bit and marks the call unsuccessful.
                if (result.getResultList().containsKey(oid3)) {
                    // =========================================
                    // Clear the display lines and timestamp it ?
                    // =========================================
                    if (firstLine) {
                        // Clearing waits for the first answered line so a failed read does not
                        // erase the last known display.
                        device.printDevice.console.displayLines.clear();
                        device.printDevice.console.updateTimestamp();

                        // Clear console issue bit
                        device.trackingWarningFlags &= ~TrackingWarningFlags.Console.getValue();

                        firstLine = false;
                    }

                    byte[] buf = result.getResultList().get(oid3).getByteValue();

                    // A null byte value is skipped; blank lines after trimming are not added
                    // either.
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
                // The extra line is appended after the regular lines, even when they were not
                // refreshed.
                request.resetOIDs();
                oid1 = request.addOID(deviceDefinition.oidConsoleExtraLine.replace("?", String.valueOf(prtConsoleIndex)));
                result = snmpAPI.snmpGet(request);

                if(result.getResultList().containsKey(oid1)){
                    byte[] buf = result.getResultList().get(oid1).getByteValue();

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
		// Walks the alert-code column; for each row a Get reads uptime, severity, training level,
		// group, group index, description, time and location. Alert time is converted by
		// calculateAlertTime, or set to now when missing or failing. The stored console text is
		// attached, alerts are collected unless RuntimeUtils.skipAlerts is set, and the list goes
		// to updateAlerts as polled alerts with the trap flag false. Returns true unless an
		// exception escapes.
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
			
			// The alert index overrides the main index in '?' for every alert OID.
			int prtAlertIndex = device.mainDeviceIndex;
			if(!StringUtils.isNullOrEmpty(deviceDefinition.prtAlertIndex)) {
				prtAlertIndex = Integer.parseInt(deviceDefinition.prtAlertIndex);
			}
			
			// Create SNMP Walk Request
			request.resetOIDs();
			// Walk
			request.addOID(deviceDefinition.oidPrtAlertCode.replace("?", String.valueOf(prtAlertIndex)).replace(".*", ""));
			// The walk returns one row per active alert; its value is the alert code.
			SnmpResult result = this.snmpAPI.snmpWalk(request);
			DeviceAlertList fetchedAlerts = new DeviceAlertList(device);
			
			DeviceAlert alert;
			Matcher matcher;
			for(SnmpPDU p : result.getResultList().values()) {
				
				// Create a new DeviceAlert with ID of device
				alert = new DeviceAlert(device);
				alert.updateDeviceId(device.deviceId);
				
				// The alert index is the last OID component of the walked row.
				matcher = this.indexPattern.matcher(p.getOidNumber());
				matcher.find();
				alert.alertIndex = Integer.parseInt(matcher.group(1));
				
				alert.alertCode = p.getValueAsInt();
				
				// Get additional info for Alert
				request.resetOIDs();
				// The uptime OID is filled with the alert table index, like the other alert OIDs.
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
					// getValueAsInt(-1) leaves -1 for unreadable severity, training level, group
					// and group index.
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
						// A null byte value yields an empty description rather than keeping
						// earlier text.
						alert.alertDescription = StringUtils.cleanMibString(alert.alertDescription);
					} else {
						alert.alertDescription = "";
					}
				}
				
				if(result.getResultList().containsKey(oid8)) {
					alert.alertLocation = result.getResultList().get(oid8).getValueAsInt(0);
				}
				
				// The alert time needs the uptime read in the same Get to be converted; conversion
				// errors fall back to the record time.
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
					// The console text comes from the last console read; this method does not read
					// the console itself.
					alert.displayText = device.printDevice.console.displayText();			
				} catch (Exception e) { }
				
				// Update alert timestamp
				alert.updateTimestamp();
				
				// With skipAlerts set, alerts are still read and timestamped but an empty list is
				// handed on.
				if (!RuntimeUtils.getInstance().skipAlerts) {
					// Add new Alert to existing Alert List
					fetchedAlerts.add(alert);
				}
			}
			
			// release the lock while the alert handler runs
			device.releaseWriteLock(this.snmpLog);
			device.printDevice.alerts.updateAlerts(fetchedAlerts, ConfigManager.getCurrentConfig().getAgentId(), 
					request, false, deviceDefinition, this.snmpLog);
			// Re-acquiring after updateAlerts keeps the finally's release balanced and covers the
			// timestamp and flag updates below.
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
		// Turns a received trap into alerts: it skips one fixed varbind, takes uptime from the
		// uptime varbind, and creates one alert per new index found among the alert-code varbinds,
		// reading code, severity, training level, group, group index and location from the trap's
		// own values. A missing description is fetched with a Get. Afterwards the console and
		// device status are re-read, the alerts go to updateAlerts as trap alerts, and the device
		// data is persisted. Returns true unless an exception escapes.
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
			
			// The lock is taken after the request is opened here, the reverse of most methods, and
			// held through the nested console and status reads.
			device.getWriteLock(this.snmpLog);
			
			DeviceDefinition deviceDefinition = DefinitionCache.getInstance(
					ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);
			
			DeviceAlertList fetchedAlerts = new DeviceAlertList(device);
			
			int alertIndex = -1;
			// addOID is used here only to obtain the uptime OID string that varbinds are matched
			// against; its value comes from the trap.
			String oidTime = request.addOID(deviceDefinition.oidDeviceUptime);
			long upTime = 0;
			
			Matcher matcher;
			for(SnmpPDU p : result.getResultList().values()) {
				// Varbinds are recognized with contains, so the uptime varbind must appear before
				// the alert varbinds for its value to reach the alerts.
				if(p.getOidNumber().contains(".1.3.6.1.6.3.1.1.4.1.0")) {
					continue;
				} else if(p.getOidNumber().contains(oidTime)) {
					upTime = p.getValueAsLong();
				} else if (p.getOidNumber().contains(".1.3.6.1.2.1.43.18.1.1.7")) {
					// The index is the last component of the varbind's OID.
					matcher = indexPattern.matcher(p.getOidNumber());
					matcher.find();
					
					int index = Integer.parseInt(matcher.group(1));
					// Consecutive varbinds for the same index create only one alert, since
					// alertIndex remembers the last index handled; index 0 or below is ignored.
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
						// After this reset only the description OID remains in the request, so the
						// fallback Get below asks for the description alone; oid1 to oid7 remain
						// usable as keys into the trap values.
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
												
						// With a trap time of 0 the alert time comes from the alert-time varbind
						// when present, else the record time is used; a non-zero trap time is
						// converted directly.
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
						
						// A description inside the trap is used directly; only its absence costs
						// an extra Get.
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
						
						// Only alerts with a code of 0 or more are collected; every alert is
						// logged to the trap log.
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
			
			// The alerts go to updateAlerts with the trap flag set after the console read above;
			// getDeviceStatus then refreshes status on the same request before
			// persistFetchedDeviceData stores everything.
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
		// Writes device.contact to the contact OID as bytes in the platform default charset. If
		// the device answers with error code 10, the value is written again as a string with
		// umlauts substituted. Remaining error text raises SnmpException. Without a passed request
		// getNewRequest is used, which opens with openSession(false), unlike the write request
		// setManagementData passes.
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

			// '?' gets the main index and any '.*' suffix is dropped, so the set addresses one
			// object.
			request.addOIDValueByte(deviceDefinition.oidDeviceContact.replace("?",
					String.valueOf(device.mainDeviceIndex)).replace(".*", ""),
					device.contact.getBytes(), "STRING");
			SnmpResult result = this.snmpAPI.snmpSet(request);

			// The retry replaces the byte value with a substituted string on the same OID; a
			// second error is reported below.
			if (result.getErrorCode() == 10) {
				request.resetOIDs();
				String contact = StringUtils.substituteUmlauts(device.contact);
				request.addOIDValue(deviceDefinition.oidDeviceContact.replace("?",
						String.valueOf(device.mainDeviceIndex)).replace(".*", ""), contact, "STRING");
				result = this.snmpAPI.snmpSet(request);
			}

			// Any error text left after the retry raises SnmpException naming the contact field.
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
		// Same write-and-retry sequence as setSNMPContact for device.location: platform-charset
		// bytes first, an umlaut-substituted string after error 10, and an SnmpException for any
		// error left.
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

			// Error 10 triggers the single umlaut-substituted retry.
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
		// Writes the inventory number once as a string to the inventory OID, used without index
		// replacement; there is no retry, and any error text raises SnmpException.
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

			// The inventory OID is used exactly as defined, like in getPrintDeviceInformations.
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

	/**
	 * Writes the operator name as bytes in the device's encoding, retries with umlauts substituted
	 * on error code 10, and raises SnmpException for remaining errors. The boolean given to
	 * SnmpException is true for error code 17 or a 'no such object' message and false otherwise,
	 * so callers can tell an unsupported OID from other failures.
	 */
	public boolean setSNMPOperator(NetworkDevice device, SnmpRequest request) throws UnknownHostException, SnmpException, Exception {
		boolean sessionFlag = false;
		boolean successFlag = true;

        if (snmpLog.getLevel() == Level.FINE) {
            snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        }

		if (device.snmpDebug) {
            snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        }

		SnmpResult result;
		try {
			if (request == null) {
				request = getNewRequest(device);
				sessionFlag = true;
			}

			DeviceDefinition deviceDefinition = DefinitionCache
					.getInstance(ConfigManager.getCurrentConfig().getAgentId())
					.getDeviceDefinition(device);

			request.resetOIDs();

			// getBytes with the device encoding throws UnsupportedEncodingException for an unknown
			// charset name before anything is sent.
			request.addOIDValueByte(deviceDefinition.oidPrtCurrentOperator.replace("?", String.valueOf(device.mainDeviceIndex)).replace(".*", ""), device.printDevice.operator.getBytes(device.printDevice.encoding), "STRING");

			result = snmpAPI.snmpSet(request);

			// Error 10 leads to one retry with substituted umlauts, sent as a string.
			if (result.getErrorCode() == 10) {
				// On a wrong-value error, replace umlauts in the operator name and try again
				request.resetOIDs();
				String operator = StringUtils.substituteUmlauts(device.printDevice.operator);
				request.addOIDValue(deviceDefinition.oidPrtCurrentOperator.replace("?", String.valueOf(device.mainDeviceIndex)).replace(".*", ""), operator, "STRING");
				result = snmpAPI.snmpSet(request);
			}
			if (!StringUtils.isNullOrEmpty(result.getError())) {
				// Both checks feed only the flag of the exception; every remaining error still
				// throws.
				if (result.getErrorCode() == 17 || result.getError().contains("There is no such object in this MIB")) {
                    throw new SnmpException("SNMPOperator -> " + result.getError(), true);
				} else {
                    throw new SnmpException("SNMPOperator -> " + result.getError(), false);
				}
			}

		} finally {
			if (request != null) {
				if (sessionFlag) {
					request.closeSession();
				}
			}
		}

		return successFlag;

	}

	/**
	 * Writes device.name to the host-name OID; the set result is not inspected, so errors reported
	 * in it do not raise an exception.
	 */
	public boolean setSNMPHostname(NetworkDevice device, SnmpRequest request) throws UnknownHostException, SnmpException, Exception {
		boolean sessionFlag = false;
		boolean successFlag = true;

        if (snmpLog.getLevel() == Level.FINE) {
            snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        }

		if (device.snmpDebug) {
            snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        }

		try {
			if (request == null) {
				request = getNewRequest(device);
				sessionFlag = true;
			}

			DeviceDefinition deviceDefinition = DefinitionCache
					.getInstance(ConfigManager.getCurrentConfig().getAgentId())
					.getDeviceDefinition(device);

			request.resetOIDs();

			// '?' gets the main index and '.*' is dropped, as for the other setters.
			request.addOIDValue(deviceDefinition.oidDeviceHostname.replace("?", String.valueOf(device.mainDeviceIndex)).replace(".*", ""), device.name, "STRING");
			snmpAPI.snmpSet(request);

		} finally {
			if (request != null) {
				if (sessionFlag) {
					request.closeSession();
				}
			}
		}

		return successFlag;

	}

	/**
	 * Read request from the device's own SNMP setting; a null setting falls back to the default
	 * configuration in the two-argument form.
	 */
	public SnmpRequest getNewRequest(NetworkDevice device) throws UnknownHostException, SnmpException {
		return getNewRequest(device, device.getSnmpSetting());
	}


	/**
	 * Opens a request and makes sure it is usable: the device must answer a probe, with a second
	 * attempt over SNMPv1 when the setting is the combined v2c/v1 mode; the phase-2 timeout is
	 * applied when configured, and with MAC validation on validateDevice must pass. Returns null
	 * when the device cannot be reached; validation failures propagate as exceptions after the
	 * session is closed. The caller owns the returned open session.
	 */
	public SnmpRequest getNewValidatedRequest(NetworkDevice device, SnmpConfiguration config) throws Exception {
		SnmpRequest request = null;
		request = getNewRequest(device, config);

		SnmpSetting v1config = null;
		// Check reachability; V2c_V1 settings fall back to SNMPv1
		if (!checkDeviceIsReachable(device, request, request.getConfig().getVersion() != SnmpVersionEnum.V2c_V1.getValue(), 0)) {
			// Warnings are suppressed on the first probe when a v1 retry will follow, so only the
			// final failure is logged.
			if (request.getConfig().getVersion() == SnmpVersionEnum.V2c_V1.getValue()) {
				// Try again with SNMPv1:
				v1config = new SnmpSetting((SnmpSetting) request.getConfig());
				// The retry uses a new SnmpSetting built from the current one with its version set
				// to v1; the original setting object is not changed here.
				v1config.setVersion(SnmpVersionEnum.V1.getValue());

				// Close first session
				if (request != null) {
					// The first session is closed before the v1 session is opened, so only one is
					// open at a time.
					request.closeSession();
				}

				// Create new session
				request = getNewRequest(device, v1config);

				// Try again:
				if (!checkDeviceIsReachable(device, request, true, 0)) {
					// A failed v1 probe closes its session and returns null, the same as an
					// unreachable device.
					request.closeSession();
					return null;
				}
			} else {
				request.closeSession();
				return null;
			}

		}

		// The phase-2 timeout is applied only after a probe has succeeded.
		if (((SnmpSetting) request.getConfig()).isUsePhase2Timeout()) {
			request.setTimeout(((SnmpSetting) request.getConfig()).getSnmpPhase2Timeout());
		}

		try {
			// MAC validation runs only when enabled in the agent's SNMP configuration;
			// validateDevice throws on failure, which the catch turns into a closed session and a
			// rethrow.
			if (AgentManager
					.getInstance()
					.getConfigHandler(ConfigManager.getCurrentConfig().getAgentId())
					.getSnmpConfig().isValidateMacOnTrack()
					&& !validateDevice(device, request)) {
				request.closeSession();
				return null;
			}
		} catch (Exception e) {
			request.closeSession();
			throw e;
		}

		return request;
	}

	/**
	 * Creates and opens a read session for the device's current address from NetworkManager,
	 * re-resolved on each call, and passes the device's snmpDebug flag to the request. Broadcast
	 * is off and the session is opened with openSession(false).
	 */
	public SnmpRequest getNewRequest(NetworkDevice device, SnmpConfiguration config) throws UnknownHostException, SnmpException {
		SnmpRequest request = null;
        // Fall back to the default configuration when none is given
		if (config == null) {
			// A null configuration falls back to the default setting loaded in initSnmpAPI.
			request = snmpAPI.getNewRequestInstance(defaultConfig);
		} else {
			request = snmpAPI.getNewRequestInstance(config);
		}
		// The target comes from NetworkManager rather than device.ipAddress, so an updated address
		// is used for this session.
		InetAddress target = NetworkManager.getInstance().getUpdatedIp(device);
		request.setTarget(target.getHostAddress());
		request.setEnableDebug(device.snmpDebug);
		request.setBroadcast(false);
		// openSession(false) opens the read form; getNewWriteRequest passes true.
		request.openSession(false);
		return request;
	}
	
	/**
	 * Address-only form of getNewValidatedRequest: probe, optional v1 retry and phase-2 timeout,
	 * but no MAC validation.
	 */
	public SnmpRequest getNewValidatedRequest(String ip, SnmpConfiguration config) throws Exception {
		SnmpRequest request = null;
		request = getNewRequest(ip, config);

		SnmpSetting v1config = null;
		// Check reachability; V2c_V1 settings fall back to SNMPv1
		if (!checkIpIsReachable(ip, request, request.getConfig().getVersion() != SnmpVersionEnum.V2c_V1.getValue())) {
			// The v1 retry applies only to the combined v2c/v1 setting; any other failing version
			// returns null at once.
			if (request.getConfig().getVersion() == SnmpVersionEnum.V2c_V1.getValue()) {
				// Try again with SNMPv1:
				v1config = new SnmpSetting((SnmpSetting) request.getConfig());
				v1config.setVersion(SnmpVersionEnum.V1.getValue());

				// Close first session
				if (request != null) {
					request.closeSession();
				}

				// Create new session
				request = getNewRequest(ip, v1config);

				// Try again:
				if (!checkIpIsReachable(ip, request, true)) {
					request.closeSession();
					return null;
				}
			} else {
				request.closeSession();
				return null;
			}

		}

		if (((SnmpSetting) request.getConfig()).isUsePhase2Timeout()) {
			request.setTimeout(((SnmpSetting) request.getConfig()).getSnmpPhase2Timeout());
		}

		return request;
	}	

	/**
	 * Resolves the address with InetAddress.getByName, which also accepts a host name and throws
	 * UnknownHostException when it cannot be resolved; no debug flag is set.
	 */
	public SnmpRequest getNewRequest(String ip, SnmpConfiguration config) throws UnknownHostException, SnmpException {
	    SnmpRequest request = null;
		// Fall back to the default configuration when none is given
	    if (config == null) {
			request = snmpAPI.getNewRequestInstance(defaultConfig);
	    } else {
	        request = snmpAPI.getNewRequestInstance(config);
	    }
		// The resolved address is used in numeric form as target.
		InetAddress target = InetAddress.getByName(ip);
	    request.setTarget(target.getHostAddress());
		request.setBroadcast(false);
		request.openSession(false);
	    return request;
	}

	/**
	 * Read request with the default configuration.
	 */
	public SnmpRequest getNewRequest(String ip) throws UnknownHostException, SnmpException {
	    return getNewRequest(ip, null);
	}

	/**
	 * Write request from the device's own SNMP setting.
	 */
	public SnmpRequest getNewWriteRequest(NetworkDevice device) throws UnknownHostException, SnmpException {
		return getNewWriteRequest(device, device.getSnmpSetting());
	}
	
	
	/**
	 * Same as getNewRequest but opened with openSession(true), the form setManagementData uses for
	 * writes.
	 */
	public SnmpRequest getNewWriteRequest(NetworkDevice device, SnmpConfiguration config) throws UnknownHostException, SnmpException {
		SnmpRequest request = null;
		// Fall back to the default configuration when none is given
		if (config == null) {
			request = snmpAPI.getNewRequestInstance(defaultConfig);
		} else {
			request = snmpAPI.getNewRequestInstance(config);
		}
		InetAddress target = NetworkManager.getInstance().getUpdatedIp(device);
		request.setTarget(target.getHostAddress());
		request.setEnableDebug(device.snmpDebug);
		request.setBroadcast(false);
		// openSession(true) is the only difference to the read request.
		request.openSession(true);
		return request;
	}
	
	/**
	 * Address-only write request; a null configuration uses the default setting.
	 */
	public SnmpRequest getNewWriteRequest(String ip, SnmpConfiguration config) throws UnknownHostException, SnmpException {
		SnmpRequest request = null;
        // Fall back to the default configuration when none is given
		if (config == null) {
			request = snmpAPI.getNewRequestInstance(defaultConfig);
		} else {
	        request = snmpAPI.getNewRequestInstance(config);
		}
		InetAddress target = InetAddress.getByName(ip);
		request.setTarget(target.getHostAddress());
		request.setBroadcast(false);
		request.openSession(true);
		return request;
	}	

	/**
	 * Write request with the default configuration.
	 */
	public SnmpRequest getNewWriteRequest(String ip) throws UnknownHostException, SnmpException {
	    return getNewWriteRequest(ip, null);
	}
	
	/**
	 * Loads the default definition, reading the definition handler's encryption setting and the
	 * agent ID from the current configuration at call time.
	 */
	private void loadDefaultDefinition() throws Exception {
		defaultDefinition = DeviceDefinition.loadDefaultDefinition(AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).isEnableCrypt(), ConfigManager.getCurrentConfig().getAgentId());
	}

	/**
	 * Builds the MIB translator from the public MIB path plus every configured MIB file, then the
	 * SnmpAPI for the configured implementation name, 'v1' when none is set. If that raises
	 * UnsupportedClassVersionError the other one is tried: 'v2' when 'v1' failed, otherwise 'v1'.
	 * The API gets this object's SNMP log, the default config is taken from configuration and
	 * finalized is reset.
	 */
	private void initSnmpAPI(boolean logVersion) throws Exception {

		mibTranslator = MibTranslator.getNewInstance(ConfigManager.getCurrentConfig().getSystemConfig().getPublicMibFilePath());
		for (String mibFile : ConfigManager.getCurrentConfig().getMibConfig().getMibFiles()) {
			mibTranslator.loadMibFile(mibFile);
		}
		String snmpImplementation = "v1";
		// An empty configured name keeps 'v1'.
		if (!StringUtils.isNullOrEmpty(ConfigManager.getCurrentConfig().getSnmpConfig().getSnmpImplementation())) {
			snmpImplementation = ConfigManager.getCurrentConfig().getSnmpConfig().getSnmpImplementation();
		}

        // Only UnsupportedClassVersionError triggers the fallback; other failures propagate to
        // initInstance or getNewInstance.
        try {
		    snmpAPI = SnmpAPI.getNewInstance(mibTranslator, snmpImplementation, logVersion, instrumentation);
        } catch (UnsupportedClassVersionError e) {
            String snmpFallback = "v1";
            if (snmpImplementation.equalsIgnoreCase("v1")) {
                snmpFallback = "v2";
            }
            LogHandler.getHandler(LogManager.logger).getLog().warning("Failed to initialize snmp implemenation: " + snmpImplementation + " Trying fallback version: " + snmpFallback);
            snmpAPI = SnmpAPI.getNewInstance(mibTranslator, snmpFallback, logVersion, instrumentation);
        }
		// The API logs through snmpLog as set at this point.
		snmpAPI.setLog(snmpLog);
		// The default setting is read once here; later configuration changes do not reach an
		// existing instance.
		defaultConfig = ConfigManager.getCurrentConfig().getSnmpConfig().getDefaultSetting();
		finalized = false;
	}

	/**
	 * Derives device.manufacturer from sysDescription through the configured manufacturer cleaner
	 * and preferred brands, retrying with deviceDescription when the first result is not a known
	 * manufacturer or sysDescription is empty. A non-empty cmanufacturer overrides the result.
	 * Returns -1 with 'not parsable' and the Manufacturer bit when nothing is left, 2 or 3 for two
	 * specific manufacturer names, and 0 otherwise; parseModel uses the value as its mode.
	 */
	private int parseManufacturer(NetworkDevice device) throws XMLStreamException, IOException {
		String manufacturer = "";
		int ret = 0;
		if (!StringUtils.isNullOrEmpty(device.sysDescription)) {
			manufacturer = device.sysDescription;
			// A leading literal word is removed before cleaning, and an empty remainder becomes a
			// single space so the cleaner still receives non-empty input.
			if (manufacturer.startsWith("Linux")) {
				manufacturer = manufacturer.replaceFirst("Linux", "");
			}
			// The single space is trimmed away again after cleaning, so such a description can end
			// up unparsable.
			if (StringUtils.isNullOrEmpty(manufacturer)) {
				manufacturer = " ";
			}
			manufacturer = AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).getManufacturerCleaner().clean(manufacturer, ConfigManager.getCurrentConfig().getPreferredBrands().getPreffered()).trim();

			// The second attempt replaces the first result even if the description also gives no
			// known manufacturer.
			if (!AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).isKnownManufacturer(manufacturer)) {
				if (!StringUtils.isNullOrEmpty(device.deviceDescription)) {
					/* If no known manufacturer is found in the SysDescription,
					 * a second try is done with the DeviceDescription. */
					manufacturer = device.deviceDescription;
					manufacturer = AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).getManufacturerCleaner().clean(manufacturer, ConfigManager.getCurrentConfig().getPreferredBrands().getPreffered()).trim();

				}
			}
		} else {
			// Without a system description only the device description can supply the
			// manufacturer, and a warning is logged because parsing may fail.
			if (!StringUtils.isNullOrEmpty(device.deviceDescription)) {
                snmpLog.warning(String.format("Empty SysDescription detected for Device: %s/%s. Parsing manufacturer/model may fail!!!", device.name, device.ipAddress));
				manufacturer = device.deviceDescription;
				manufacturer = AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).getManufacturerCleaner().clean(manufacturer, ConfigManager.getCurrentConfig().getPreferredBrands().getPreffered()).trim();

			}
		}
		// The override applies after all parsing, including the unparsable case, so a set
		// cmanufacturer never yields -1.
		if (!StringUtils.isNullOrEmpty(device.cmanufacturer)) {
			manufacturer = device.cmanufacturer;
		}
		// An empty result marks the manufacturer unparsable and leaves mode -1 for parseModel.
		if (manufacturer.equals("")) {
			device.manufacturer = "not parsable";
			device.trackingWarningFlags |= TrackingWarningFlags.Manufacturer.getValue();
            snmpLog.warning(String.format("Device manufacturer not parsable for Device: %s/%s", device.name, device.ipAddress));
			return -1;
		}
		device.trackingWarningFlags &= ~TrackingWarningFlags.Manufacturer.getValue();
		device.manufacturer = manufacturer;
		// The two names are compared ignoring case and produce modes 2 and 3, which make
		// parseModel use the system description.
		if (manufacturer.equalsIgnoreCase("DEVELOP")) {
			ret = 2;
		}
		if (manufacturer.equalsIgnoreCase("KATUN")) {
			ret = 3;
		}
		return ret;
	}

	/**
	 * Sets device.model from one description: mode 0 with a non-empty description1 uses
	 * description1; otherwise description2 is used unless it is empty and mode is 0 or below,
	 * which yields 'not parsable' and the Model bit. The chosen text has '/P' removed, slashes and
	 * backslashes turned into '_', the manufacturer removed ignoring case, and the model cleaner
	 * applied. Example: 'ABC Laser 500/P' with manufacturer 'ABC' becomes 'Laser 500' before
	 * cleaning. A non-empty cmodel replaces the result; false is returned only when nothing could
	 * be set.
	 */
	private boolean parseModel(NetworkDevice device, String description1, String description2, int mode)
			throws XMLStreamException, IOException {
		// Callers pass the device description as description1 and the system description as
		// description2.
		if (!StringUtils.isNullOrEmpty(description1) && mode == 0) {
			device.model = description1.replaceAll("\\/P", "").replaceAll("\\\\", "_").replaceAll("\\/", "_").trim();
			// The manufacturer is inserted into a regular expression unescaped, so names
			// containing characters such as '.' or '+' are matched as patterns, not literally.
			device.model = device.model.replaceAll("(?i)" + device.manufacturer, "").trim();

			device.model = AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).getModelCleaner().clean(device.model, device.manufacturer).trim();

			device.trackingWarningFlags &= ~TrackingWarningFlags.Model.getValue();
            if (snmpLog.getLevel() == Level.FINE) {
                snmpLog.fine("Model Parsed for Device: " + device.ipAddress + " as " + device.model);
            }
			//Here we override the detected values
			if (!StringUtils.isNullOrEmpty(device.cmodel)) {
				device.model = device.cmodel;
			}
			return true;
		} else {
			// Modes 2 and 3 always reach the description2 branch, even with an empty description2.
			if (StringUtils.isNullOrEmpty(description2) && mode <= 0) {
				device.model = "not parsable";
				device.trackingWarningFlags |= TrackingWarningFlags.Model.getValue();
				if (snmpLog.getLevel() == Level.FINE) {
					snmpLog.warning(String.format("Device model: %s not parsable for Device: %s/%s", description1, device.name, device.ipAddress));
				}
				//Here we override the detected values
				if (!StringUtils.isNullOrEmpty(device.cmodel)) {
					device.model = device.cmodel;
					return true;
				} else {
					return false;
				}
			} else {
				device.model = description2.replaceAll("\\/P", "").replaceAll("\\\\", "_").replaceAll("\\/", "_").trim();
				device.model = device.model.replaceAll("(?i)" + device.manufacturer, "").trim();

				device.model = AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).getModelCleaner().clean(device.model, device.manufacturer).trim();

				device.trackingWarningFlags &= ~TrackingWarningFlags.Model.getValue();
                if (snmpLog.getLevel() == Level.FINE) {
                    snmpLog.fine("Model Parsed for Device: " + device.ipAddress + " as " + device.model);
                }
				//Here we override the detected values
				if (!StringUtils.isNullOrEmpty(device.cmodel)) {
					device.model = device.cmodel;
				}
				return true;
			}
		}
	}

	/**
	 * Device wrapper around the address-based doWalk: it only opens a session from the device
	 * settings when none is passed and closes it afterwards; no device lock is taken and no device
	 * field changes.
	 */
	public List<OidPair> doWalk(NetworkDevice device, SnmpRequest request, String oid, List<SnmpPDU> extraPDUList, List<SnmpPDU> privateExtraSinglePDUs) throws UnknownHostException, SnmpException, Exception {
		boolean sessionFlag = false;

        if (snmpLog.getLevel() == Level.FINE) {
            snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        }

		if (device.snmpDebug) {
            snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        }
		try {
			if (request == null) {
				request = getNewRequest(device);
				sessionFlag = true;
			}
			return doWalk(device.ipAddress, request, oid, extraPDUList, privateExtraSinglePDUs);
		} finally {
			if (request != null) {
				if (sessionFlag) {
					request.closeSession();
				}
			}
		}

	}

	/**
	 * Walks one OID plus extra OIDs, each with its own root, and converts each answer into an
	 * OidPair with shortened name, numeric OID, type, value and tag text; extra single OIDs are
	 * then read with a Get and appended. A four-byte value may carry an additional float reading,
	 * and TIMETICKS values use the object's string form instead of the plain value. Results keep
	 * the order of the result map.
	 */
	public List<OidPair> doWalk(String ip, SnmpRequest request, String oid, List<SnmpPDU> extraPDUList, List<SnmpPDU> privateExtraSinglePDUs) throws UnknownHostException, SnmpException, Exception {
		
		List<OidPair> resultList = new ArrayList<OidPair>();
		boolean sessionFlag = false;
		
        if (snmpLog.getLevel() == Level.FINE) {
            snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + ip);
        }
		
		try {

			if (request == null) {
				request = getNewRequest(ip, null);
				sessionFlag = true;
			}
			
			request.resetOIDs();
			
			// The main OID is walked together with any extra OIDs, each added with its own root so
			// the walk for it stays within that subtree.
			request.addOID(oid);
			if (extraPDUList != null) {
				for (SnmpPDU extraPDU : extraPDUList) {
					// Extra PDUs supply both OID and root OID; their answers are mixed into the
					// same result list.
					request.addOID(extraPDU.getOid(), extraPDU.getRootOid());
				}
			}
			SnmpResult result = snmpAPI.snmpWalk(request);
			for (SnmpPDU p : result.getResultList().values()) {
				OidPair op = new OidPair(
						shortenTextOid(p.getOidName()),
						p.getOidNumber(),
						p.getValueType(),
						p.getValue(),
						getCleanTagString(p),
						p.getValueType() == "STRING" && p.getByteValue().length == 4 ? String.valueOf(p.getHexValueAsFloat()) : null);
				// The type comparison is case-insensitive, so 'Timeticks' and 'TIMETICKS' are both
				// converted.
				if (p.getValueType().toUpperCase().equals("TIMETICKS")) {
					op.value = p.getObjectValue().toString();
				}
				resultList.add(op);
			}

			// Extra single OIDs are read with one Get after the walk, on the same request.
			if (privateExtraSinglePDUs != null) {
				request.resetOIDs();
				for (SnmpPDU extraPDU : privateExtraSinglePDUs) {
					request.addOID(extraPDU.getOid());
				}
				result = snmpAPI.snmpGet(request);
				for (SnmpPDU p : result.getResultList().values()) {
					OidPair op = new OidPair(
							shortenTextOid(p.getOidName()),
							p.getOidNumber(),
							p.getValueType(),
							p.getValue(),
							getCleanTagString(p),
							p.getValueType() == "STRING" && p.getByteValue().length == 4 ? String.valueOf(p.getHexValueAsFloat()) : null	
					);
					if (p.getValueType().toUpperCase().equals("TIMETICKS")) {
						op.value = p.getObjectValue().toString();
					}
					resultList.add(op);
				}
			}
				
		} finally { 
			if (request != null) {
				if (sessionFlag) {
					request.closeSession();
				}
			}
		}	
		return resultList;
	}
	
	/**
	 * Removes the 'Object ID: <name>' part and every line break from the PDU's tag text, leaving
	 * the rest on one line for log lines and OidPair display.
	 */
	private String getCleanTagString(SnmpPDU snmpPDU) {
		String res = snmpPDU.getTagString().replace("Object ID: " + snmpPDU.getOidName(), "");
		res = res.replace("\n","");
		return res;
	}

	/**
	 * Strips the standard named prefix components from a textual OID. Example:
	 * 'iso.org.dod.internet.mgmt.mib-2.system.sysDescr.0' becomes '.system.sysDescr.0' and then
	 * 'system.sysDescr.0'.
	 */
	private String shortenTextOid(String oid) {
		if (!oid.startsWith(".")) {
			oid = "." + oid;
		}
		// The removals are case-insensitive and apply anywhere in the name, so a later component
		// beginning with one of these words is shortened too; '.mib-2' and '.mib-1' are removed
		// before the shorter '.mib'.
		oid = oid.replaceAll("(?i)\\.iso", "");
		oid = oid.replaceAll("(?i)\\.org", "");
		oid = oid.replaceAll("(?i)\\.dod", "");
		oid = oid.replaceAll("(?i)\\.internet", "");
		oid = oid.replaceAll("(?i)\\.mgmt", "");
		oid = oid.replaceAll("(?i)\\.mib-2", "");
		oid = oid.replaceAll("(?i)\\.mib-1", "");
		oid = oid.replaceAll("(?i)\\.mib", "");
		if (oid.startsWith(".")) {
			oid = oid.substring(1);
		}
		return oid;
	}

	/**
	 * set some deviceData into the device via SNMP
	 * 
	 * @param device
	 *            - device to update
	 * @param request
	 * @throws Exception
	 */
	public boolean setManagementData(NetworkDevice device, SnmpRequest request) throws Exception {
		// Writes locally edited data back to the device. Nothing happens unless data updates are
		// allowed and the device is a network printer. Under the device lock and on a write
		// request it sets host name, only when allowed, then contact, location, inventory number
		// and operator, each only when non-empty; the pendingSet bit is cleared once all setters
		// returned. A setter's exception propagates and leaves pendingSet set. Returns true in
		// every completed case, including when it did nothing.
		boolean functionCanRun = true;
		boolean closeSession = false;
		boolean success = true;

		// Both conditions must hold; either one turns the method into a no-op that still returns
		// true.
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

				// A write request is opened when none is passed; a caller's request is used as
				// given for all setters.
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

				// pendingSet is only cleared after every setter ran without throwing.
				device.trackingWarningFlags &= ~TrackingWarningFlags.pendingSet.getValue();

			} finally {
				if (request != null && closeSession)
					request.closeSession();
				device.releaseWriteLock(snmpLog);
			}
		}

		return success;
	}

	/**
	 * Builds a counter for a local-agent device from mono and color prints, read in one Get
	 * through the fixed local-agent definition; the life count is their sum, e.g. 1200 mono and
	 * 300 color give 1500. Unlike getDevicePrintCounters the counter is stored only when its total
	 * is positive; otherwise only the Counters bit is set and false returned.
	 */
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

			// Both OidRequestLists were registered on the reset request, so this Get reads exactly
			// the two counters.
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
			counter.lifeCount = counter.printerMono + counter.printerColor;
			// Dates and totals are computed after the life count is set, so calculateTotals sees
			// the summed value.
			counter.updateCounterDate();
			counter.updateCheckDate();
			counter.updateTimestamp();
			counter.calculateTotals(deviceDefinition);

			// add counter to the device
			try {
				device.getWriteLock(snmpLog);
				// The positive-total check decides storage, so a zero reading never becomes the
				// device's newest counter.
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

		// Maps a status code from the local agent to printer, device and error status and a short
		// console message, and stores the firmware value as read. Console lines are cleared only
		// when a status code arrives; named codes set fixed combinations, and other codes are
		// grouped by range: 42000-42999 and 44000-44999 as jams, 50000-59999 as service requests,
		// anything else unknown. The messages are German console texts.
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
				device.printDevice.firmwareVersion = result.getResultList().get(oid1String).getValue();
			}

			// get status data
			if (result.getResultList().containsKey(oid2String)) {

				// The console is rebuilt from the status code alone; the agent provides no display
				// lines.
				device.printDevice.console.displayLines.clear();

				// getValueAsInt(-1) gives -1 for unreadable values before the enum lookup.
				int codeVal = result.getResultList().get(oid2String).getValueAsInt(-1);

				PJLStatusCodes code = PJLStatusCodes.get(codeVal);
				device.printDevice.errorStatus = PrinterErrorStatus.unset.getValue();

				// The error status is reset before the switch, so busy, online, offline, toner low
				// and power save leave it unset; toner low changes no status field, only the
				// console text.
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
						// Range examples: 42015 and 44120 are jams, 51000 is shown as service
						// requested, 43000 lies outside every range and becomes unknown.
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

		// Scans a byte sequence of records laid out as ID, sizeOffset-1 further bytes, length,
		// then that many value bytes, and returns the value of the record whose ID equals the
		// pointer, both read as hex, or -99999 when none does. Value bytes are concatenated as hex
		// and parsed. Example with sizeOffset 2 and bytes 01 00 02 00 0A 05 00 01 07: record 01 is
		// skipped, length 2, next record at position 5; record 05 matches, its length is 1 and its
		// value 07 gives 7.
		long value = -99999;
		String valueString;

		for (int i = 0; i < hexArray.length;) {
			// Both the record ID and the pointer are parsed as hex, so pointer '0A' matches a
			// record ID byte 0A.
			if (Integer.parseInt(hexArray[i], 16) != Integer.parseInt(pointer, 16)) {
				i += sizeOffset;
				i += Integer.parseInt(hexArray[i], 16);
				i++;
			} else {
				// get value and break
				i += sizeOffset;
				valueString = "";
				// Value bytes run from the byte after the length through length positions,
				// concatenated in order, so bytes 13 88 give '1388'.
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
