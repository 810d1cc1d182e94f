/*
 * Talks to a local agent running on a host and maps what it reports onto the agent's NetworkDevice
 * records. A request is created per device unless the caller passes one in; each public method
 * then closes only the sessions it opened itself. connectAgent checks reachability.
 * getLocalAgentDevices turns the agent's device list into one NetworkDevice per reported printer.
 * updateLocalDevice fetches printer details and hands them to updateLocalDeviceData, which copies
 * each data group chosen by the device's updateOptions under the device's write lock. The same MAC
 * derived by buildVirtualMac identifies devices in discovery, updating and validation.
 */
package components.core.localagent;

import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.common.enums.FillingTypes;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.core.contacts.Location;
import components.core.device.DeviceAlert;
import components.core.device.InputTray;
import components.core.device.NetworkDevice;
import components.core.device.OutputTray;
import components.core.device.PrintCounter;
import components.core.device.SupplyPart;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.DeviceStatus;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.PJLStatusCodes;
import components.core.device.enums.PrinterErrorStatus;
import components.core.device.enums.PrinterStatus;
import components.core.device.enums.TonerUnitTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceAlertList;
import components.core.device.list.DeviceList;
import components.core.handler.LogHandler;
import components.core.locale.ThreadLocalizer;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.manager.NetworkManager;
import components.core.snmp.MacValidateException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;

/**
 * Holds the agent id used for every config, contact, definition and request lookup, plus a lazily
 * created shared instance and a finished marker.
 */
public class LocalAgentCore {

	/**
	 * Set right after construction by both factory methods; every handler and cache lookup in this
	 * class keys on it, so an instance must not be used before it is assigned.
	 */
	protected String agentId;

	/**
	 * Shared instance returned by getInstance; cleared again by finalize so that a later
	 * getInstance call builds a fresh one.
	 */
	private static LocalAgentCore instance = null;

	// Captures the last three '&'-separated parts of a device instance id
	private Pattern macPattern = Pattern.compile(".*\\.*\\&(.*)&(.*)&(.*)");

	/**
	 * False after initLocalAgentAPI and true once finalize has run on this object.
	 */
	public boolean finalized = false;

	/**
	 * Only the factory methods construct instances; each construction prepares the local-agent log
	 * through the log handler.
	 */
	private LocalAgentCore() {
		LogHandler.getHandler(LogManager.logger).initLogLocalAgent();
	}

	/**
	 * Builds the shared instance on the first call only; later calls return that instance and
	 * ignore their agentId argument, so the id from the first call stays in effect until finalize
	 * clears it.
	 */
	public static LocalAgentCore getInstance(String agentId) {
		if (instance == null) {
			instance = new LocalAgentCore();
			instance.agentId = agentId;
			instance.initLocalAgentAPI();
		}
		return instance;
	}

	/**
	 * Always builds a separate instance for the given agent id, leaving the shared instance
	 * untouched.
	 */
	public static LocalAgentCore getNewInstance(String agentId) {
		LocalAgentCore core = new LocalAgentCore();
		core.agentId = agentId;
		core.initLocalAgentAPI();
		return core;
	}

	/**
	 * Resets the finished marker so a newly built instance reports false.
	 */
	private void initLocalAgentAPI() {
		finalized = false;
	}

	@Override
	protected void finalize() {
		// Marking the object finished and dropping the static reference lets the next getInstance
		// call create a new shared instance.
		finalized = true;
		instance = null;
	}

	/**
	 * Returns whether a local-agent session could be opened to the device. A caller-supplied
	 * request is opened here but left open for the caller; a request built here is closed again in
	 * the finally block. Any exception is swallowed and turns into an unreachable, offline device
	 * instead of propagating.
	 */
	public boolean connectAgent(NetworkDevice device, LocalAgentRequest request, boolean log)
			throws IOException, LocalAgentConnectException {
		// True only when this method built the request, so only that request gets closed in the
		// finally block.
		boolean sessionFlag = false;

		LogHandler.getHandler(LogManager.logger).logLocalAgent.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

		try {
			// The device fields changed below (isReachable and the print status) are written while
			// holding the device write lock.
			device.getWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);

			if (request == null) {
				// Create a new LocalAgent Request
				request = getNewRequest(device);
				sessionFlag = true;
			}

			// Open the LocalAgent Client session
			request.openSession();
			// Reached only if openSession did not throw, so reaching this line is what marks the
			// device reachable.
			device.isReachable = true;

		} catch (Exception ex) {
			if (log) {
				LogHandler.getHandler(LogManager.logger).logLocalAgent.warning(
						String.format("Device: %s/%s does not respond to LocalAgent Requests.", device.name, device.ipAddress));
			}
			// Any failure, including one from building the request, lands here and marks the
			// device unreachable.
			device.isReachable = false;

			// Only devices with a print part get their printer and device status forced to
			// offline.
			if (device.isPrinter()) {
				device.printDevice.deviceStatus = DeviceStatus.offline.getValue();
				device.printDevice.printerStatus = PrinterStatus.offline.getValue();
			}

		} finally {
			// A caller-owned request is never closed here, even after a failure.
			if (request != null && sessionFlag)
				request.closeSession();

			device.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
		}

		// The result is read back from the device, so it reflects the try or catch path just
		// taken.
		return device.isReachable;

	}

	/**
	 * Reads the agent's info and creates or updates one NetworkDevice per reported device id. The
	 * first id that matches nothing in devices is mapped onto the scanned device itself; later
	 * unmatched ids are also looked up among the managed devices and, failing that, become new
	 * devices appended to added. Exceptions from the request propagate after the session and lock
	 * are released.
	 */
	public void getLocalAgentDevices(NetworkDevice device, DeviceList devices, DeviceList added,
			LocalAgentRequest request) throws Exception {
		// Here a caller-supplied request is used as-is and must already be open; only a request
		// built here is opened and then closed in finally.
		boolean sessionFlag = false;

		LogHandler.getHandler(LogManager.logger).logLocalAgent.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

		try {
			device.getWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);

			if (request == null) {
				// Create a new LocalAgent Request
				request = getNewRequest(device);

				// Open the LocalAgent Client session
				request.openSession();
				sessionFlag = true;
			}

			// try to get agent information
			AgentInfo info = request.getAgentInfo();

			// check information
			if (info != null) {

				// Counts processed device ids; zero means the current id is the first one, which
				// decides whether the scanned device can be reused.
				int count = 0;

				DeviceList managedDevices = null;

				// A failure to read the managed devices is swallowed, which leaves managedDevices
				// null and skips both managed-device lookups below.
				try {
					managedDevices = AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices(false);
				} catch (Exception ex) {

				}

				Location location = null;

				// The agent location replaces any stored location with the same contactId, but
				// only when it carries a contact number or company; otherwise the stored location
				// found by id, if any, is used as is.
				if (info.agentLocation != null) {
					location = AgentManager.getInstance().getContactHandler(agentId).getLocations()
							.getById(info.agentLocation.contactId);

					if (!StringUtils.isNullOrEmpty(info.agentLocation.contactNo) || !StringUtils.isNullOrEmpty(info.agentLocation.company)) {
						if (location != null) {
							AgentManager.getInstance().getContactHandler(agentId).getLocations()
									.removeById(info.agentLocation.contactId);
						}
						// The agent location is both kept in memory and persisted, then used as
						// the contact for every device below.
						AgentManager.getInstance().getContactHandler(agentId).getLocations().add(info.agentLocation);
						AgentManager.getInstance().getContactHandler(agentId).persistLocation(info.agentLocation);

						location = info.agentLocation;
					}

				}

				// parse deviceIds
				for (DeviceId deviceId : info.deviceIds) {

					// find device
					NetworkDevice cDevice = devices.getByLocalDeviceId(deviceId.deviceInstanceId);

					// Falls back to matching by the virtual MAC derived from the same instance id,
					// for devices that have no local device id stored.
					if (cDevice == null) {
						cDevice = devices.getByMac(buildVirtualMac(deviceId.deviceInstanceId));
					}

					// Managed devices are searched only from the second id onwards; the first id
					// is instead bound to the scanned device by the next check.
					if (cDevice == null && count > 0 && managedDevices != null) {
						cDevice = managedDevices.getByLocalDeviceId(deviceId.deviceInstanceId);
					}

					if (cDevice == null && count > 0 && managedDevices != null) {
						cDevice = managedDevices.getByMac(buildVirtualMac(deviceId.deviceInstanceId));
					}

					if (cDevice == null && count == 0) {
						cDevice = device;
					}

					// A new device inherits address, host name and update options from the scanned
					// device and is treated as reachable without a separate check.
					if (cDevice == null) {
						cDevice = new NetworkDevice(ConfigManager.getCurrentConfig().getAgentId());
						cDevice.ipAddress = device.ipAddress;
						cDevice.hostName = device.hostName;
						cDevice.updateOptions = device.updateOptions;
						cDevice.isReachable = true;

						// add device to list
						added.add(cDevice);

					}

					// Port names are appended to the scanned device's base name. When
					// nameCleanPattern matches, its first group is that base name, so an existing
					// suffix is not stacked on again.
					String origName = device.name;

					Matcher match = NetworkManager.nameCleanPattern.matcher(device.name);
					if (match.matches())
						origName = match.group(1);

					// The name is only replaced when empty or still equal to the base name, so
					// user-edited names survive. For base name PC01 and port USB001 the result is
					// PC01_#USB001.
					if (StringUtils.isNullOrEmpty(cDevice.name) || cDevice.name.equals(origName)) {
						// update name
						cDevice.name = origName + "_#" + deviceId.portName;
					}

					// An existing MAC is kept; only an empty one is filled with the virtual MAC.
					if (StringUtils.isNullOrEmpty(cDevice.macAddress)) {
						cDevice.macAddress = buildVirtualMac(deviceId.deviceInstanceId);
					}
					cDevice.deviceType = DeviceTypes.SCLocalAgent.getValue();
					cDevice.sysDescription = info.agentName + " " + info.agentVersion;
					if (location != null)
						cDevice.contactId = location.contactId;
					if (cDevice.printDevice == null)
						cDevice.initPrintDevice();
					if (!StringUtils.isNullOrEmpty(deviceId.deviceInstanceId))
						cDevice.printDevice.localDeviceId = deviceId.deviceInstanceId;
					// Warning flags are copied from the scanned device with the Mac and NotScanned
					// bits cleared, so any earlier flags of cDevice are replaced, not merged.
					cDevice.trackingWarningFlags = device.trackingWarningFlags
							& ~TrackingWarningFlags.Mac.getValue();
					cDevice.trackingWarningFlags = cDevice.trackingWarningFlags
							& ~TrackingWarningFlags.NotScanned.getValue();
					// Incremented at the end so that only the first loop pass sees count == 0.
					count++;

				}

			}
		} finally {
			// Closes only a session this method opened; the write lock is released on every path.
			if (request != null && sessionFlag)
				request.closeSession();

			device.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
		}
	}

	/**
	 * Fetches printer details through a request (building and opening one when none is passed) and
	 * applies them with updateLocalDeviceData, then pushes model info back to the agent when the
	 * configured manufacturer or model differs. Locking is left to updateLocalDeviceData, which
	 * takes the write lock per data group.
	 */
	public void updateLocalDevice(NetworkDevice device, LocalAgentRequest request, boolean acceptLevels,
			String tonerId) throws Exception {
		boolean sessionFlag = false;

		LogHandler.getHandler(LogManager.logger).logLocalAgent.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

		try {

			if (request == null) {
				// Create a new LocalAgent Request
				request = getNewRequest(device);

				// Open the LocalAgent Client session
				request.openSession();
				sessionFlag = true;
			}

			// try to get printer information
			PrinterDetailInfo info = request.getPrinterDetails(device);
			// Called even when info is null; in that case updateLocalDeviceData marks the device
			// offline and unreachable.
			updateLocalDeviceData(device, info, acceptLevels, tonerId);

			// check for push model
			if (info != null && (!StringUtils.isNullOrEmpty(device.cmanufacturer) || !StringUtils.isNullOrEmpty(device.cmodel))) {
				boolean push = false;
				if (!StringUtils.isNullOrEmpty(device.cmanufacturer))
					push |= !device.cmanufacturer.equalsIgnoreCase(info.manufacturer);
				if (!StringUtils.isNullOrEmpty(device.cmodel))
					push |= !device.cmodel.equalsIgnoreCase(info.model);

				if (push) {
					request.pushModelInfo(device);
				}
			}

		} finally {

			// Only a session opened here is closed; a caller-supplied request stays open.
			if (request != null && sessionFlag)
				request.closeSession();
		}
	}

	/**
	 * Applies one PrinterDetailInfo to the device in a fixed order: validation, identity,
	 * description, counters, toner set, toner levels, console, trays, alerts and status. Each
	 * group runs only when its updateOptions flag is set and takes and releases the device write
	 * lock on its own, so a failure in one group skips the rest. A null info marks the device
	 * offline and unreachable.
	 */
	public void updateLocalDeviceData(NetworkDevice device, PrinterDetailInfo info, boolean acceptLevels,
			String tonerId) throws Exception {
		LogHandler.getHandler(LogManager.logger).logLocalAgent.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

		try {

			if (info != null) {
				// Validate MacAddress when requested
				if (device.updateOptions.validateMac) {
					// validateDeviceMacAddress either returns true or throws, so a device that
					// fails validation leaves this method through that exception before any field
					// is written.
					if (!validateDeviceMacAddress(device, info)) {
						// not same or valid device
						return;

					}
				}

				// Validate MacAddress when requested or present
				if (device.updateOptions.validateMacExists) {
					// This variant validates only when the device already has a MAC; a device
					// without one is accepted unchecked.
					if (!StringUtils.isNullOrEmpty(device.macAddress)) {
						if (!validateDeviceMacAddress(device, info)) {
							// not same or valid device
							return;

						}
					}
				}

				// Set MacAddress
				if (device.updateOptions.macAddress) {
					try {
						device.getWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);

						// The MAC is always derived from the agent's instance id, overwriting any
						// stored value; an id without three '&' parts yields an empty string.
						device.macAddress = buildVirtualMac(info.deviceInstanceID);
					} finally {
						device.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
					}
				}

				// Set printer description
				if (device.updateOptions.description) {
					try {
						device.getWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);

						device.model = info.model;
						device.manufacturer = info.manufacturer;

						// Location and contact are filled when empty, and overwritten only when
						// the SNMP config allows data overwrite.
						if (StringUtils.isNullOrEmpty(device.location)) {
							device.location = info.location;
						} else if (ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataOverwrite()) {
							device.location = info.location;
						}

						if (StringUtils.isNullOrEmpty(device.contact)) {
							device.contact = info.comment;
						} else if (ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataOverwrite()) {
							device.contact = info.comment;
						}
					} finally {
						device.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
					}
				}

				// Set printer Description
				if (device.updateOptions.printerDescription) {
					try {
						device.getWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);

						// The SerialNo warning flag follows the new serial number: set when it is
						// empty, cleared otherwise.
						device.printDevice.serialNo = info.serialNo;
						if (!StringUtils.isNullOrEmpty(device.printDevice.serialNo)) {
							device.trackingWarningFlags = device.trackingWarningFlags & ~TrackingWarningFlags.SerialNo.getValue();
						} else {
							device.trackingWarningFlags = device.trackingWarningFlags | TrackingWarningFlags.SerialNo.getValue();
						}

						device.printDevice.firmwareVersion = info.firmware;
						device.printDevice.powerOnCount = info.powerOnCount;
						device.printDevice.technologieType = info.technologieType;
						device.printDevice.numberOfProcessColors = info.numberOfProcessColors;
						device.printDevice.numberOfSpotColors = info.numberOfSpotColors;
						device.printDevice.counterUnitType = info.counterUnitType;

						// Log
						if (LogHandler.getHandler(LogManager.logger).logScan != null) {
							LogHandler.getHandler(LogManager.logger).logScan
									.info(String
											.format(ThreadLocalizer.getRestLocalizer().printerFound, device.name,
													device.ipAddress, device.manufacturer, device.model));
						} else {
							LogHandler.getHandler(LogManager.logger).logLocalAgent
									.info(String
											.format(ThreadLocalizer.getRestLocalizer().printerFound, device.name,
													device.ipAddress, device.manufacturer, device.model));
						}
					} finally {
						device.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
					}
				}

				// Fetched once here and shared by the counter totals and the toner-level
				// calculations below.
				DeviceDefinition deviceDefinition = DefinitionCache.getInstance(agentId)
						.getDeviceDefinition(device);

				// Get Counters
				if (device.updateOptions.counters) {
					// Each update builds a new ReadOut counter from the agent's values instead of
					// changing the stored one.
					PrintCounter c = new PrintCounter();
					c.deviceId = device.deviceId;
					c.counterType = CounterTypes.ReadOut.getValue();

					c.lifeCount = info.counter.lifeCount;
					c.printerColor = info.counter.printerColor;
					c.printerMono = info.counter.printerMono;
					c.copierColor = info.counter.copierColor;
					c.copierMono = info.counter.copierMono;
					c.faxColor = info.counter.faxColor;
					c.faxMono = info.counter.faxMono;
					c.scannerCopier = info.counter.scannerCopier;
					c.scannerFax = info.counter.scannerFax;
					c.scannerOther = info.counter.scannerOther;
					c.duplex = info.counter.duplex;
					c.stapples = info.counter.stapples;

					// specialized counters
					c.pagesMonoA4 = info.counter.pagesMonoA4;
					c.pagesColorA4 = info.counter.pagesColorA4;
					c.pagesMonoA3 = info.counter.pagesMonoA3;
					c.pagesColorA3 = info.counter.pagesColorA3;
					c.pagesMonoA5 = info.counter.pagesMonoA5;
					c.pagesColorA5 = info.counter.pagesColorA5;
					c.pagesMonoOther = info.counter.pagesMonoOther;
					c.pagesColorOther = info.counter.pagesColorOther;

					c.counterDate = info.counter.counterDate;
					// Both dates start from the agent's counter date; either one still missing is
					// set by the update calls further down.
					c.counterCheckDate = info.counter.counterDate;

					// A lifeCount of -99999 is rebuilt from whichever printer counters do not
					// carry -99999. With printerMono 100 and printerColor 50 the result is 150;
					// with only printerMono 100 usable it is 100; with neither it stays -99999.
					if (c.lifeCount == -99999L) {
						if (c.printerMono != -99999L && c.printerColor != -99999L) {
							c.lifeCount = c.printerMono + c.printerColor;
						} else if (c.printerMono != -99999L) {
							c.lifeCount = c.printerMono;
						} else if (c.printerColor != -99999L) {
							c.lifeCount = c.printerColor;
						}
					}

					if (c.counterDate == null)
						c.updateCounterDate();
					if (c.counterCheckDate == null)
						c.updateCheckDate();
					c.updateTimestamp();

					// Totals depend on the device definition and must be computed before total is
					// checked below.
					c.calculateTotals(deviceDefinition);

					try {
						device.getWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
						device.printDevice.counters.addMaxCounter(c);

						// update warningFlags
						if (c.total > 0) {
							device.trackingWarningFlags = device.trackingWarningFlags
									& ~TrackingWarningFlags.Counters.getValue();
						} else {
							LogHandler.getHandler(LogManager.logger).logLocalAgent
							.warning(String.format("Unable to receive Counters for Device: %s", device.ipAddress));
							device.trackingWarningFlags = device.trackingWarningFlags
									| TrackingWarningFlags.Counters.getValue();
						}

						// Prefers the agent's own update time and falls back to the current time.
						if (info.lastCounterUpdate != null) {
							device.printDevice.lastCounterUpdate = info.lastCounterUpdate;
						} else {
							device.printDevice.lastCounterUpdate = new Timestamp(new Date().getTime());
						}
					} finally {
						device.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
					}
				}

				// Get Toner Definitions
				if (device.updateOptions.toners) {
					try {
						device.getWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);

						// Builds a Toner for each reported supply but stores it only when the
						// device has no toner at that index, so existing toners are not changed
						// here; their max level and description are refreshed in the toner-level
						// group.
						for (Supply supply : info.supplies) {

							TonerTypes type;

							// A numeric type of -1 means the supply gave its type only by name, so
							// the type is resolved by name. The same rule applies to color and
							// filling type below.
							if (supply.tonerType == -1) {
								type = TonerTypes.get(supply.tonerTypeName);
							} else {
								type = TonerTypes.get(supply.tonerType);
							}

							Toner toner = new Toner(device, ConfigManager.getCurrentConfig().getAgentId());
							toner.deviceId = device.deviceId;
							toner.tonerType = type.getValue();
							toner.colorIndex = supply.colorIndex;
							toner.tonerIndex = supply.tonerIndex;
							toner.isColorant = supply.isColorant;

							String tonerDescription = supply.tonerDescription;

							// check for description
							if (!StringUtils.isNullOrEmpty(tonerDescription)) {
								toner.tonerDescription = cleanTonerDescription(device, tonerDescription);
							} else if (!StringUtils.isNullOrEmpty(toner.tonerDescription)) {
								LogHandler
										.getHandler(LogManager.logger).logLocalAgent
										.warning(String
												.format("Ignoring invalid SupplyDescription: %s received for Device: %s/%s - %s/%s and Supply %d - %s",
														tonerDescription, device.name, device.ipAddress, device.manufacturer,
														device.model, toner.tonerIndex, toner.tonerDescription));
							}

							// Max level rule: accept the supply value when the stored value is
							// -99999 or both values are positive, or when the stored value is
							// negative and the supply value positive. A stored -99999 with supply
							// -2 becomes -2; a stored 500 with supply -3 keeps 500 and logs a
							// warning.
							if ((toner.tonerMaxLevel > 0 && supply.tonerMaxLevel > 0) || toner.tonerMaxLevel == -99999) {
								toner.tonerMaxLevel = supply.tonerMaxLevel;
							} else if (toner.tonerMaxLevel < 0 && supply.tonerMaxLevel > 0) {
								toner.tonerMaxLevel = supply.tonerMaxLevel;
							} else {
								LogHandler
										.getHandler(LogManager.logger).logLocalAgent
										.warning(String
												.format("Ignoring invalid Maxlevel: %d/%d received for Device: %s/%s - %s/%s and Supply %d - %s",
														supply.tonerMaxLevel, toner.tonerMaxLevel, device.name,
														device.ipAddress, device.manufacturer, device.model, toner.tonerIndex,
														toner.tonerDescription));
							}

							if (supply.tonerColor == -1) {
								toner.tonerColor = TonerColors.get(supply.tonerColorName).getValue();
							} else {
								toner.tonerColor = TonerColors.get(supply.tonerColor).getValue();
							}

							if (supply.tonerFillingType == -1) {
								toner.tonerFillingType = FillingTypes.get(supply.tonerFillingTypeName).getValue();
							} else {
								toner.tonerFillingType = FillingTypes.get(supply.tonerFillingType).getValue();
							}

							// A unit type of -1 falls back to percent.
							if (supply.tonerUnitType == -1) {
								toner.tonerUnitType = TonerUnitTypes.percent.getValue();
							} else {
								toner.tonerUnitType = TonerUnitTypes.get(supply.tonerUnitType).getValue();
							}

							// Toners with type -1 or index -1 are built but never added to the
							// device.
							if (toner.tonerType != -1 && toner.tonerIndex != -1) {

								Toner old = device.printDevice.toners.getByIndex(toner.tonerIndex);

								if (old == null)
									device.printDevice.toners.add(toner);

							}

							// Set on every loop pass; when the toner check below succeeds it is
							// overwritten with the current time.
							if (info.lastTonerUpdate != null) {
								device.printDevice.lastTonerUpdate = info.lastTonerUpdate;
							} else {
								device.printDevice.lastTonerUpdate = new Timestamp(new Date().getTime());
							}

							toner.updateTimestamp();

						}

						// update warningFlags
						if (device.printDevice.toners.size() == 0
								|| device.printDevice.toners.getByTypeSet(Toner.coloredTonerSet).size() < device.printDevice.numberOfProcessColors
										+ device.printDevice.numberOfSpotColors) {
							LogHandler
									.getHandler(LogManager.logger).logLocalAgent
									.warning(String.format("Unable to receive Toners for Device: %s/%s - %s/%s",
											device.name, device.ipAddress, device.manufacturer, device.model));
							device.trackingWarningFlags = device.trackingWarningFlags
									| TrackingWarningFlags.Toners.getValue();
						} else {
							device.trackingWarningFlags = device.trackingWarningFlags
									& ~TrackingWarningFlags.Toners.getValue();
							device.printDevice.lastTonerUpdate = new Timestamp(new Date().getTime());
						}
					} finally {
						device.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
					}
				}

				// Get toner levels
				if (device.updateOptions.tonerLevels) {
					try {

						// Stays true only if no processed toner ended up with a -99999 percent
						// level; decides the TonerLevels flag after the loop.
						boolean successFlag = true;
						// Becomes true if any toner got an inconsistent level (result 2 below) or
						// already had an invalid level; decides the TonerLevelsInconsistent flag.
						boolean inconsistentFlag = false;

						device.getWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);

						for (Supply supply : info.supplies) {

							// Supplies whose index matches no stored toner are skipped and do not
							// affect either flag.
							Toner toner = device.printDevice.toners.getByIndex(supply.tonerIndex);

							if (toner != null) {
								// With a tonerId given, only that toner gets a new level; the
								// other toners still feed both flags from their stored state in
								// the else branch.
								if (StringUtils.isNullOrEmpty(tonerId) || toner.tonerId.equals(tonerId)) {

									// Set when max level or description changed, so the toner's
									// part assignment is recomputed once.
									boolean reassign = false;

									// Uses the same max-level acceptance rule as toner creation
									// above, but only when the values differ.
									if (supply.tonerMaxLevel != toner.tonerMaxLevel) {
										if ((toner.tonerMaxLevel > 0 && supply.tonerMaxLevel > 0)
												|| toner.tonerMaxLevel == -99999) {
											toner.tonerMaxLevel = supply.tonerMaxLevel;
											reassign = true;
										} else if (toner.tonerMaxLevel < 0 && supply.tonerMaxLevel > 0) {
											toner.tonerMaxLevel = supply.tonerMaxLevel;
											reassign = true;
										} else {
											LogHandler
													.getHandler(LogManager.logger).logLocalAgent
													.warning(String
															.format("Ignoring invalid Maxlevel: %d/%d received for Device: %s/%s - %s/%s and Supply %d - %s",
																	supply.tonerMaxLevel, toner.tonerMaxLevel, device.name,
																	device.ipAddress, device.manufacturer, device.model,
																	toner.tonerIndex, toner.tonerDescription));
										}

									}

									String tonerDescription = supply.tonerDescription;

									// check for description
									if (!StringUtils.isNullOrEmpty(tonerDescription)) {
										// The cleaned description replaces the stored one when the
										// stored one is empty or differs ignoring case.
										tonerDescription = cleanTonerDescription(device, tonerDescription);

										if (StringUtils.isNullOrEmpty(toner.tonerDescription)) {
											toner.tonerDescription = tonerDescription;
											reassign = true;
										} else if (!toner.tonerDescription.equalsIgnoreCase(tonerDescription)) {
											toner.tonerDescription = tonerDescription;
											reassign = true;
										}
									} else if (!StringUtils.isNullOrEmpty(toner.tonerDescription)) {
										LogHandler
												.getHandler(LogManager.logger).logLocalAgent
												.warning(String
														.format("Ignoring invalid SupplyDescription: %s received for Device: %s/%s - %s/%s and Supply %d - %s",
																tonerDescription, device.name, device.ipAddress,
																device.manufacturer, device.model, toner.tonerIndex,
																toner.tonerDescription));
									}

									if (reassign)
										device.reassignPart(toner);

									// check for part if it is supplied by Part
									// do not process
									SupplyPart part = toner.getPart();

									// Toners whose part has querySupply false get no new level,
									// and skipping them leaves both flags unaffected.
									if (part != null && !part.querySupply)
										continue;

									TonerLevel level = new TonerLevel(ConfigManager.getCurrentConfig().getAgentId());
									level.deviceId = device.deviceId;
									level.tonerId = toner.tonerId;

									// Both dates come from the agent's level update time; either
									// one still missing is set by the update calls that follow.
									level.tonerLevelDate = info.lastTonerLevelUpdate;
									level.tonerLevelCheckDate = info.lastTonerLevelUpdate;

									if (level.tonerLevelDate == null)
										level.updateLevelDate();
									if (level.tonerLevelCheckDate == null)
										level.updateCheckDate();
									level.updateTimestamp();

									level.tonerLevel = supply.tonerLevel;
									level.tonerMaxLevel = supply.tonerMaxLevel;

									// Derives tonerPercentLevel from the raw level, max level,
									// device definition and toner.
									level.calcTonerLevel(
											DefinitionCache.getInstance(agentId).getDeviceDefinition(device), toner);

									// A percent of -99999 clears successFlag; the level is still
									// added below.
									if (level.tonerPercentLevel == -99999) {
										LogHandler
												.getHandler(LogManager.logger).logLocalAgent
												.warning(String
														.format("Unable to receive Supply Level for Device: %s/%s - %s/%s and Supply %d - %s",
																device.name, device.ipAddress, device.manufacturer,
																device.model, toner.tonerIndex, toner.tonerDescription));
										successFlag &= false;
									} else if (level.tonerLevel == -4 || level.tonerLevel == -5) {
										// replace the special levels -4 and -5 with the calculated percent
										level.tonerLevel = level.tonerPercentLevel;
									}

									// A result of 2 is treated as an inconsistent level and logged
									// with the previous and new percent.
									int result = toner.tonerLevels.addTonerLevel(level, acceptLevels, deviceDefinition,
											LogHandler.getHandler(LogManager.logger).logLocalAgent);

									if (result == 2) {
										LogHandler
												.getHandler(LogManager.logger).logLocalAgent
												.warning(String
														.format("Received inconsistent Supply Level for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> NewLevel: %d",
																device.name, device.ipAddress, device.manufacturer,
																device.model, toner.tonerIndex, toner.tonerDescription,
																toner.lastLevel.tonerPercentLevel,
																level.tonerPercentLevel));

										inconsistentFlag |= true;
									}

									toner.updateTimestamp();

								} // if toner Filter

								else {
									// Toners outside the tonerId filter keep their stored state
									// but still count toward both flags.
									inconsistentFlag |= toner.isTonerLevelInvalid;

									TonerLevel level = toner.tonerLevels.getMaxLevel();
									if (level != null && level.tonerPercentLevel == -99999)
										successFlag &= false;
								}

							} // if toner found

						} // for each new supply

						// The flags are written only after all supplies are processed, so one
						// failing toner sets the flag for the whole device.
						if (successFlag) {
							device.trackingWarningFlags = device.trackingWarningFlags
									& ~TrackingWarningFlags.TonerLevels.getValue();
						} else {
							device.trackingWarningFlags = device.trackingWarningFlags
									| TrackingWarningFlags.TonerLevels.getValue();
						}

						if (inconsistentFlag) {
							device.trackingWarningFlags = device.trackingWarningFlags
									| TrackingWarningFlags.TonerLevelsInconsistent.getValue();
						} else {
							device.trackingWarningFlags = device.trackingWarningFlags
									& ~TrackingWarningFlags.TonerLevelsInconsistent.getValue();
						}

						device.printDevice.lastTonerLevelUpdate = info.lastTonerLevelUpdate;

					} finally {
						device.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
					}
				}

				// Get console messages
				if (device.updateOptions.console) {
					try {
						device.getWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
						// Display lines are cleared first, so lines missing from this reply do not
						// survive from an earlier one; up to four non-null lines are added in
						// order.
						device.printDevice.console.displayLines.clear();

						device.printDevice.console.numberOfDisplayLines = info.numberOfDisplayLines;

						if (info.displayLine1 != null)
							device.printDevice.console.displayLines.add(info.displayLine1);
						if (info.displayLine2 != null)
							device.printDevice.console.displayLines.add(info.displayLine2);
						if (info.displayLine3 != null)
							device.printDevice.console.displayLines.add(info.displayLine3);
						if (info.displayLine4 != null)
							device.printDevice.console.displayLines.add(info.displayLine4);
						device.printDevice.console.updateTimestamp();

						// Uses the console time as the device status update time; when the status
						// group also runs it overwrites this value later.
						if (info.lastConsoleUpdate != null) {
							device.printDevice.lastDeviceStatusUpdate = info.lastConsoleUpdate;
						} else {
							device.printDevice.lastDeviceStatusUpdate = new Timestamp(new Date().getTime());
						}
					} finally {
						device.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
					}

				}

				// Get input Trays
				if (device.updateOptions.inputTrays) {
					try {
						device.getWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);

						// Unknown tray indexes are adopted as new trays owned by this device;
						// known ones take over the reported values through update. Trays are never
						// removed here.
						for (InputTray tray : info.inputTrays) {

							InputTray old = device.printDevice.inputTrays.getByIndex(tray.trayIndex);

							if (old == null) {
								// add new tray
								tray.updateDeviceId(device.deviceId);
								tray.calcTrayLevel(device, LogHandler.getHandler(LogManager.logger).logLocalAgent);
								device.printDevice.inputTrays.add(tray);
								tray.updateTimestamp();
							} else {
								old.update(tray);
								old.calcTrayLevel(device, LogHandler.getHandler(LogManager.logger).logLocalAgent);
								old.updateTimestamp();
							}
						}
					} finally {
						device.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
					}
				}

				// Get input Trays Levels
				if (device.updateOptions.inputtrayLevels) {
					try {
						device.getWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
						// Only levels of trays already on the device are updated; unknown trays
						// are ignored in this group.
						for (InputTray tray : info.inputTrays) {

							InputTray old = device.printDevice.inputTrays.getByIndex(tray.trayIndex);

							if (old != null) {
								old.updateLevel(tray);
								old.updateTimestamp();
								old.calcTrayLevel(device, LogHandler.getHandler(LogManager.logger).logLocalAgent);
							}
						}

						if (info.lastInputTrayLevelUpdate != null) {
							device.printDevice.lastInputTrayLevelUpdate = info.lastInputTrayLevelUpdate;
						} else {
							device.printDevice.lastInputTrayLevelUpdate = new Timestamp(new Date().getTime());
						}
					} finally {
						device.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
					}
				}

				// Get output Trays
				if (device.updateOptions.outputTrays) {

					try {
						device.getWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
						// Same merge rule as for input trays: new indexes are added, existing ones
						// updated, none removed.
						for (OutputTray tray : info.outputTrays) {

							OutputTray old = device.printDevice.outputTrays.getByIndex(tray.trayIndex);

							if (old == null) {
								// add new tray
								tray.updateDeviceId(device.deviceId);
								tray.calcTrayLevel();
								device.printDevice.outputTrays.add(tray);
								tray.updateTimestamp();
							} else {
								old.update(tray);
								old.calcTrayLevel();
								old.updateTimestamp();

							}
						}
					} finally {
						device.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
					}
				}

				// Get output Trays Levels
				if (device.updateOptions.outputtrayLevels) {
					try {
						device.getWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
						// Only output trays already on the device get their levels refreshed.
						for (OutputTray tray : info.outputTrays) {

							OutputTray old = device.printDevice.outputTrays.getByIndex(tray.trayIndex);

							if (old != null) {
								old.updateLevel(tray);
								old.updateTimestamp();
								old.calcTrayLevel();
							}

						}

						if (info.lastOutputTrayLevelUpdate != null) {
							device.printDevice.lastOutputTrayLevelUpdate = info.lastOutputTrayLevelUpdate;
						} else {
							device.printDevice.lastOutputTrayLevelUpdate = new Timestamp(new Date().getTime());
						}
					} finally {
						device.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
					}
				}

				// Get Alerts
				if (device.updateOptions.alerts) {

					try {

						// Alerts are prepared before the write lock is taken; only the merge into
						// the device's alert list happens under the lock.
						DeviceAlertList fetchedAlerts = new DeviceAlertList(device);

						for (DeviceAlert alert : info.alerts) {

							// set parent
							alert.setParent(device);

							alert.updateDeviceId(device.deviceId);

							// An alertTime of -1, or a failure to convert it, gives the alert the
							// current time as its real time.
							if (alert.alertTime != -1) {
								try {
									alert.calculateAlertTime();
								} catch (Exception ex) {
									alert.alertRealTime = new Timestamp(new Date().getTime());
								}
							} else {
								alert.alertRealTime = new Timestamp(new Date().getTime());
							}
							alert.updateTimestamp();
							fetchedAlerts.add(alert);

						}

						device.getWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
						// Merges the fetched alerts into the stored list instead of replacing it.
						device.printDevice.alerts.updateAlerts(fetchedAlerts,
								ConfigManager.getCurrentConfig().getAgentId(), null, false, null,
								LogHandler.getHandler(LogManager.logger).logLocalAgent);
						device.printDevice.lastAlertsUpdate = new Timestamp(new Date().getTime());
					} finally {
						device.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
					}

				}

				// Get Status
				if (device.updateOptions.status) {
					try {
						device.getWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);

						// The agent's status code is mapped through PJLStatusCodes; codes without
						// a named case are classified by numeric range in the default branch.
						PJLStatusCodes code = PJLStatusCodes.get(info.statusCode);

						// Reset first so an error from an earlier update does not remain when no
						// error range matches now.
						device.printDevice.errorStatus = 0;
						device.printDevice.firmwareVersion = info.firmware;

						if (StringUtils.isNullOrEmpty(device.location)) {
							device.location = info.location;
						} else if (ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataOverwrite()) {
							device.location = info.location;
						}

						if (StringUtils.isNullOrEmpty(device.contact)) {
							device.contact = info.comment;
						} else if (ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataOverwrite()) {
							device.contact = info.comment;
						}

						// TONERLOW leaves printer and device status as they were.
						switch (code) {
						case BUSY:
							device.printDevice.printerStatus = PrinterStatus.printing.getValue();
							device.printDevice.deviceStatus = DeviceStatus.running.getValue();
							break;
						case OFFLINE:
							device.printDevice.printerStatus = PrinterStatus.offline.getValue();
							device.printDevice.deviceStatus = DeviceStatus.offline.getValue();
							break;
						case ONLINE:
							device.printDevice.printerStatus = PrinterStatus.idle.getValue();
							device.printDevice.deviceStatus = DeviceStatus.running.getValue();
							break;
						case POWERSAFE:
							device.printDevice.printerStatus = PrinterStatus.idle.getValue();
							device.printDevice.deviceStatus = DeviceStatus.running.getValue();
							break;
						case TONERLOW:
							break;
						default:
							// set default
							if (info.statusCode >= 35000 && info.statusCode < 36000) {
								device.printDevice.printerStatus = PrinterStatus.other.getValue();
								device.printDevice.deviceStatus = DeviceStatus.warning.getValue();
								device.printDevice.errorStatus = PrinterErrorStatus.offline.getValue();
							} else if (info.statusCode >= 40000 && info.statusCode < 41000) {
								device.printDevice.printerStatus = PrinterStatus.other.getValue();
								device.printDevice.deviceStatus = DeviceStatus.warning.getValue();
								device.printDevice.errorStatus = PrinterErrorStatus.offline.getValue();
							} else if (info.statusCode >= 41000 && info.statusCode < 42000) {
								device.printDevice.printerStatus = PrinterStatus.other.getValue();
								device.printDevice.deviceStatus = DeviceStatus.warning.getValue();
								device.printDevice.errorStatus = PrinterErrorStatus.noPaper.getValue();
							} else if (info.statusCode >= 42000 && info.statusCode < 43000) {
								device.printDevice.printerStatus = PrinterStatus.idle.getValue();
								device.printDevice.deviceStatus = DeviceStatus.warning.getValue();
								device.printDevice.errorStatus = PrinterErrorStatus.jammed.getValue();
							} else if (info.statusCode >= 43000 && info.statusCode < 44000) {
								device.printDevice.printerStatus = PrinterStatus.other.getValue();
								device.printDevice.deviceStatus = DeviceStatus.warning.getValue();
								device.printDevice.errorStatus = PrinterErrorStatus.noPaper.getValue();
							} else if (info.statusCode >= 44000 && info.statusCode < 45000) {
								device.printDevice.printerStatus = PrinterStatus.idle.getValue();
								device.printDevice.deviceStatus = DeviceStatus.warning.getValue();
								device.printDevice.errorStatus = PrinterErrorStatus.jammed.getValue();
							} else if (info.statusCode >= 50000 && info.statusCode < 60000) {
								device.printDevice.printerStatus = PrinterStatus.idle.getValue();
								device.printDevice.deviceStatus = DeviceStatus.down.getValue();
								device.printDevice.errorStatus = PrinterErrorStatus.serviceRequested.getValue();
							} else {
								device.printDevice.printerStatus = PrinterStatus.unknown.getValue();
								device.printDevice.deviceStatus = DeviceStatus.unknown.getValue();
								device.printDevice.errorStatus = PrinterErrorStatus.unknown.getValue();
							}
						}

						// An offline report from the agent overrides whatever status the code
						// mapping produced.
						if (!info.isOnline) {
							device.printDevice.deviceStatus = DeviceStatus.offline.getValue();
							device.printDevice.printerStatus = PrinterStatus.offline.getValue();
						}

						if (info.lastDeviceStatusUpdate != null) {
							device.printDevice.lastDeviceStatusUpdate = info.lastDeviceStatusUpdate;
						} else {
							device.printDevice.lastDeviceStatusUpdate = new Timestamp(new Date().getTime());
						}
					} finally {
						device.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
					}

				}
			} else {
				// A null info means no details were received, so the device is marked offline and
				// unreachable.
				device.printDevice.printerStatus = PrinterStatus.offline.getValue();
				device.printDevice.deviceStatus = DeviceStatus.offline.getValue();
				device.isReachable = false;
			}

		} finally {

			device.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logLocalAgent);
		}
	}

	/**
	 * Runs the description through the configured supply cleaner for the device manufacturer, then
	 * swaps separators. For a cleaned value of "Black; Cyan: 1" the result is "Black, Cyan 1".
	 */
	public String cleanTonerDescription(NetworkDevice device, String tonerDescription)
			throws XMLStreamException, IOException {
		tonerDescription = AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig()
				.getAgentId()).getSupplyCleaner().clean(tonerDescription, device.manufacturer).trim();

		// Ensure no semicolon and colon in structured Tonername
		tonerDescription = tonerDescription.replaceAll(";", ",");
		tonerDescription = tonerDescription.replaceAll(" : ", " ");
		tonerDescription = tonerDescription.replaceAll(": ", " ");
		tonerDescription = tonerDescription.replaceAll(":", " ");
		return tonerDescription;
	}

	/**
	 * Confirms the agent still reports the same device. Serial numbers decide when both sides have
	 * one; otherwise the virtual MAC is compared. It returns true or throws an Exception wrapping
	 * a MacValidateException, and never returns false. The DeviceValidate warning flag is cleared
	 * on success and set on a mismatch.
	 */
	public boolean validateDeviceMacAddress(NetworkDevice device, PrinterDetailInfo info)
			throws UnknownHostException, Exception {

		LogHandler.getHandler(LogManager.logger).logLocalAgent.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);

		String macAddress = buildVirtualMac(info.deviceInstanceID);

		// When both serials are present the MAC is not checked at all; the comparison ignores case
		// by upper-casing both values.
		if (!StringUtils.isNullOrEmpty(device.printDevice.serialNo) && !StringUtils.isNullOrEmpty(info.serialNo)) {
			if (info.serialNo.toUpperCase().equals(device.printDevice.serialNo.toUpperCase())) {
				device.trackingWarningFlags = device.trackingWarningFlags
						& ~TrackingWarningFlags.DeviceValidate.getValue();

				return true;
			} else {
				device.trackingWarningFlags = device.trackingWarningFlags
						| TrackingWarningFlags.DeviceValidate.getValue();

				throw new Exception(
						"SerialNo validation failed for device: " + device.ipAddress + ". SerialNo expected: "
								+ device.printDevice.serialNo + " SerialNo received: " + info.serialNo,
						new MacValidateException(true, false, device.printDevice.serialNo, info.serialNo));
			}
		}

		// An empty derived MAC, meaning the instance id lacks three '&' parts, cannot be checked,
		// so this case throws with different MacValidateException arguments.
		if (!StringUtils.isNullOrEmpty(macAddress)) {
			if (macAddress.equals(device.macAddress) && !StringUtils.isNullOrEmpty(device.macAddress)) {
				device.trackingWarningFlags = device.trackingWarningFlags
						& ~TrackingWarningFlags.DeviceValidate.getValue();

				return true;

			} else if (StringUtils.isNullOrEmpty(device.macAddress)) {
				device.macAddress = macAddress;

				device.trackingWarningFlags = device.trackingWarningFlags
						& ~TrackingWarningFlags.DeviceValidate.getValue();

				return true;
			}
			// at this point we have to double check and verify mac
			else {
				device.trackingWarningFlags = device.trackingWarningFlags
						| TrackingWarningFlags.DeviceValidate.getValue();
			} // if no valid device

			throw new Exception(
					"Mac Address validation failed for device: " + device.ipAddress + ". Mac expected: "
							+ device.macAddress + " Mac received: " + macAddress,
					new MacValidateException(true, false, device.macAddress, macAddress));
		} else {
			throw new Exception(
					"Mac Address validation not possible for device: " + device.ipAddress
							+ ". Device updating will be suspended.",
					new MacValidateException(false, true, device.macAddress, macAddress));
		}

	}

	/**
	 * Joins the last three '&'-separated parts of the instance id with underscores, so
	 * "abc&11&22&33" becomes "11_22_33". An id with fewer than three '&' does not match, and the
	 * result is an empty string.
	 */
	public String buildVirtualMac(String deviceId) {
		String mac = "";

		Matcher matcher = macPattern.matcher(deviceId);
		
		if (matcher.matches()) {
			mac = matcher.group(1).toString() + "_" + matcher.group(2).toString() + "_" + matcher.group(3).toString();
		}

		return mac;
	}

	/**
	 * Targets the device's current address as resolved by NetworkManager, using this agent's SNMP
	 * config for the request.
	 */
	public LocalAgentRequest getNewRequest(NetworkDevice device) throws UnknownHostException {
		LocalAgentRequest request = null;

		request = new LocalAgentRequest(AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig());

		InetAddress target = NetworkManager.getInstance().getUpdatedIp(device);
		request.setTarget(target.getHostAddress());
		return request;
	}

	/**
	 * Resolves the given host name or address with InetAddress.getByName, which can throw
	 * UnknownHostException, and uses this agent's SNMP config.
	 */
	public LocalAgentRequest getNewRequest(String ip) throws UnknownHostException {
		LocalAgentRequest request = null;

		request = new LocalAgentRequest(AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig());

		InetAddress target = InetAddress.getByName(ip);
		request.setTarget(target.getHostAddress());
		return request;
	}

}
