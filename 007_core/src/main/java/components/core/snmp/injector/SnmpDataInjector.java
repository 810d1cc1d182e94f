/*
 * Replays recorded toner-level history from a CSV or XLSX file into one network device, as though
 * the values had been read from it, and only for the device whose IP equals the configured
 * emulator address. initInjector reads the enable flag, file path, toner filter, iteration mode
 * and step interval from the emulator by SNMP into static fields, which the instance methods then
 * read. runUnitTest picks a mode: level mode walks the history rows in date order, and time mode
 * moves a clock in fixed minute steps and looks up the row that covers each instant for each
 * toner. Both paths call injectCounter and injectLevel, persist through the store handler, run
 * supply checks and can trigger order runs on the configured schedule. While a run is active, the
 * simulated time is published in the static levelDate and orderRunDate, and both are set back to
 * null when the run ends.
 */
package components.core.snmp.injector;

import components.base.log.LogManager;
import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.enums.TonerColors;
import components.common.scheduler.Task;
import components.common.templates.FieldReader;
import components.common.templates.RenderField;
import components.common.tplRenderer.CSVFile;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.XLSFile;
import components.core.device.DeviceAlert;
import components.core.device.InputTray;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.AlertCodes;
import components.core.device.enums.AlertGroups;
import components.core.device.enums.AlertServerityLevels;
import components.core.device.enums.AlertTrainingLevels;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceAlertList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.history.HistoryList;
import components.core.history.TonerLevelHistory;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.manager.LockManager;
import components.core.netscan.ScanModes;
import components.core.netscan.ScanSettings;
import components.core.snmp.SnmpCore;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;

import java.io.FileInputStream;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class SnmpDataInjector {

	/**
	 * Read once when the class loads. Only a device whose ipAddress equals this string is
	 * injected, and a null or empty value makes initInjector return false.
	 */
	public static String emulatorIp = RuntimeUtils.getInstance().snmpEmulatorIP;
	/**
	 * All five settings sit under this shared base and are fetched together in a single GET.
	 */
	private static final String baseOid = ".1.3.6.1.3";
	private static final String injectorEnabledOid = baseOid + ".1.0";
	private static final String injectorLevelFileOid = baseOid + ".1.1";
	private static final String injectorUsedTonersOid = baseOid + ".1.2";
	private static final String injectorIterateModeOid = baseOid + ".1.3";
	private static final String injectorIterateTimeOid = baseOid + ".1.4";

	/**
	 * Callback told about each injected step, but only when the agent runs as a sub-agent.
	 */
	public static IUnitTestHandler testDataHandling;

	/**
	 * These static settings are shared by every instance and written only by initInjector. Until
	 * it succeeds, both run methods return false at once.
	 */
	public static boolean injectorEnabled = false;
	static String injectorLevelFile = "";
	static String injectorUsedToners = "";
	/**
	 * runUnitTest matches exactly "Level" or "Time". Any other value makes it return false without
	 * touching the device.
	 */
	static String injectorIterateMode = "Time";
	/**
	 * Minutes added to the simulated clock on each step in time mode.
	 */
	public static int injectorIterateTimeInterval = 10;
	public static boolean executeOrderRun = true;
	
	/**
	 * Simulated times exposed to other code during a run. They are null outside a run because both
	 * run methods reset them at the end.
	 */
	public static Timestamp orderRunDate = null;
	public static Timestamp levelDate = null;

	/**
	 * Returns false only when no emulator IP is set. It returns true when the injector ends up
	 * disabled, when the enable OID is missing from the reply, and when an exception is thrown, so
	 * the return value says whether an emulator was configured, not whether injection is on.
	 */
	public static boolean initInjector(SnmpCore snmpCore) {
		try {

			if (!StringUtils.isNullOrEmpty(emulatorIp)) {
				SnmpRequest request = snmpCore.getNewRequest(emulatorIp);
				request.setTimeout(5);

				request.addOID(injectorEnabledOid);
				request.addOID(injectorLevelFileOid);
				request.addOID(injectorUsedTonersOid);
				request.addOID(injectorIterateModeOid);
				request.addOID(injectorIterateTimeOid);

				SnmpResult result = snmpCore.getSnmpAPI().snmpGet(request);

				// If the reply lacks the enable OID, every setting keeps its previous value.
				if (result.getResultList().containsKey(injectorEnabledOid)) {
					// Any value above zero enables injection.
					injectorEnabled = result.getResultList().get(injectorEnabledOid).getValueAsInt() > 0;

					if (injectorEnabled) {
						if (result.getResultList().containsKey(injectorLevelFileOid)) {
							injectorLevelFile = result.getResultList().get(injectorLevelFileOid).getValue();
							
							// An empty file path disables injection, but the remaining OIDs are
							// still read into their fields.
							if (StringUtils.isNullOrEmpty(injectorLevelFile)) injectorEnabled = false;

							if (result.getResultList().containsKey(injectorUsedTonersOid))
								injectorUsedToners = result.getResultList().get(injectorUsedTonersOid).getValue();
							
							if (result.getResultList().containsKey(injectorIterateModeOid))
								injectorIterateMode = result.getResultList().get(injectorIterateModeOid).getValue();
							
							if (result.getResultList().containsKey(injectorIterateTimeOid))
								injectorIterateTimeInterval = result.getResultList().get(injectorIterateTimeOid).getValueAsInt();

						} else {
							// Without a file path nothing can be replayed, so injection is turned
							// off.
							injectorEnabled = false;
						}

					}
					
					if (injectorEnabled) {
						System.out.println("SnmpDataInjector: Injector enabled");
						return true;
						
					} else {
						System.out.println("SnmpDataInjector: Injector disabled");
					}

				}

				return true;
			}

			return false;

		} catch (Exception e) {
			// Fields assigned before the failure keep their new values.
			System.out.println("SnmpDataInjector: " + e.getMessage());
			return true;
			
		} finally {
		}
	}

	boolean injectMaxLevel = false;

	/**
	 * Taken from the current config when the instance is built. It keys every handler, cache and
	 * store lookup below.
	 */
	String agentId = ConfigManager.getCurrentConfig().getAgentId();

	/**
	 * Index into the alerts and trayLevels tables.
	 */
	int round = 0;
	
	public SnmpDataInjector() {
	}
	
	public boolean runUnitTest(NetworkDevice device) {
		boolean res=false;

		switch (injectorIterateMode) {
		case "Level":
			res = runUnitTest_LevelIterate(device);
			break;
		case "Time":
			res = runUnitTest_TimeIterate(device);
			break;

		default:
			break;
		}
		
		return res;
	}

	/**
	 * Rows come from loadHistoryFile sorted by tonerLevelDate. Each row is injected twice: once at
	 * its tonerLevelDate and once at its tonerLevelCheckDate, so the stored history holds that
	 * value across the row's interval. The method returns false only when injection is off or the
	 * IP does not match, and true even if an exception ended the loop early.
	 */
	public boolean runUnitTest_LevelIterate(NetworkDevice device) {

		Map<Integer, Integer> tlast = new HashMap<Integer, Integer>();

		if (!injectorEnabled)
			return false;

		if (!emulatorIp.equals(device.ipAddress))
			return false;

		try {
			// Manual-mode scan settings, used only when an unregistered device has to be
			// registered first.
			ScanSettings scSettings = new ScanSettings(AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig());
			scSettings.scanMode = ScanModes.manual.getValue();

			Calendar nextRun = null;
			
			if (!StringUtils.isNullOrEmpty0(injectorLevelFile)) {
				LevelHistoryList levels = loadHistoryFile(injectorLevelFile, device);
				
				DeviceDefinition deviceDefinition = DefinitionCache.getInstance(agentId).getDeviceDefinition(device);

				// A device without an id is registered first, so the counters and levels built
				// below carry a deviceId.
				if (StringUtils.isNullOrEmpty(device.deviceId)) {
					AgentManager.getInstance().getDeviceHandler(agentId).handleFoundDevice(device, true, scSettings);
					device.statusWidgetDeployed = true;
				}

				for (Toner toner : device.printDevice.toners) {
					tlast.put(toner.tonerIndex, 0);
				}

				for (TonerLevelHistory level : levels) {
					boolean save = true;

					Timestamp currentDate = new Timestamp(level.tonerLevelDate.getTime());

					// The filter is a list of toner indices, each followed by ';'. For example,
					// "1;3;" keeps rows for indices 1 and 3, and an empty filter keeps every row.
					if (!StringUtils.isNullOrEmpty(injectorUsedToners) && !injectorUsedToners.contains(level.tonerIndex+";")) {
						continue;
					}

					// Rows whose tonerIndex matches no toner on the device are skipped.
					Toner toner = device.printDevice.toners.getByIndex(level.tonerIndex);
					if (toner != null) {
						
						toner.tonerSerialNo = level.tonerSerialNo;
						
						levelDate=currentDate;
						System.out.println("Injector Current Time: " + currentDate.toString());
						
						// A counter is injected only when the row's lifecount is above the current
						// maximum, so replayed counters never go down. If the device has no
						// counter yet, the row's counter is injected unconditionally.
						if (device.printDevice.counters.getMaxCounter() != null) {
							if (level.levelLifecount > device.printDevice.counters.getMaxCounter().lifeCount) {
								injectCounter(device, deviceDefinition, level.levelLifecount, level.levelMonocount, level.levelColorcount, currentDate);

								if (save)
									AgentManager.getInstance().getStoreHandler(agentId).persistCounters(device);
							}
						} else {
							injectCounter(device, deviceDefinition, level.levelLifecount, level.levelMonocount, level.levelColorcount, currentDate);
							if (save) {
								AgentManager.getInstance().getStoreHandler(agentId).persistCounters(device);
							}
						}
						
						injectLevel(device, toner, deviceDefinition, level.tonerLevel, level.tonerMaxLevel, currentDate);
						AgentManager.getInstance().getStoreHandler(agentId).persistTonerLevels(device);						
						AgentManager.getInstance().getStoreHandler(agentId).persistLastTonerLevels(device);
						
						AgentManager.getInstance().getDeviceHandler(agentId).checkSupplies(device);
						
						// nextRun is computed lazily from the first simulated date, using the
						// configured order interval and a throwaway task. For example, if the
						// schedule gives 08:00 and rows arrive at 07:50 and 08:10, the order run
						// fires on the 08:10 row, and the next time is then computed from 08:10.
						if (executeOrderRun) {
							if (nextRun==null) {
								nextRun = new GregorianCalendar();
								nextRun.setTime(ConfigManager.getCurrentConfig().getNotificationConfig().getSuppliesOrderIntervalConfig().getNextExecutionTime(new dummyTask("test"), currentDate));
							}
							
							// Published before the comparison, so code called by the order run
							// sees the pending schedule time.
							orderRunDate = new Timestamp(nextRun.getTimeInMillis());
							
							if (currentDate.getTime() >= nextRun.getTime().getTime()) {
								
								System.out.println("Running OrderRun : " +
										nextRun.getTime().toString() + " -> " + 
										currentDate.toString());
								
								nextRun.setTime(ConfigManager.getCurrentConfig().getNotificationConfig().getSuppliesOrderIntervalConfig().getNextExecutionTime(new dummyTask("test"), currentDate));
									
								// A sub-agent advances the schedule but does not run the order
								// itself.
								if (!AgentManager.getInstance().isSubAgent())
									AgentManager.getInstance().getNotificationHandler(agentId).runTonerOrderRun(false);
							}
						}						
						
						// Second injection, with the same level values at the row's check date,
						// closing the interval that the row covers.
						currentDate = new Timestamp(level.tonerLevelCheckDate.getTime());
						
						levelDate = currentDate;
						injectLevel(device, toner, deviceDefinition, level.tonerLevel, level.tonerMaxLevel, currentDate);
						
						AgentManager.getInstance().getStoreHandler(agentId).persistTonerLevels(device);						
						AgentManager.getInstance().getStoreHandler(agentId).persistLastTonerLevels(device);
						
						AgentManager.getInstance().getDeviceHandler(agentId).checkSupplies(device);
						
						if (AgentManager.getInstance().isSubAgent() && testDataHandling != null) {
							testDataHandling.leveladded(device);
						}						
					}
					
				}
			}
		} catch (Exception e1) {
			// An exception stops the remaining rows, but the timestamp update and the reset of the
			// static fields below still run.
			e1.printStackTrace();
		}

		try {
			device.updateTimestamp();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		orderRunDate = null;
		levelDate = null;
		
		System.out.println("Injector finished");
		return true;
	}
	
	
	
	
	
	/**
	 * The clock starts at the earliest tonerLevelDate cut down to the full hour and stops after
	 * the latest check date cut down to the minute, moving injectorIterateTimeInterval minutes per
	 * step. For example, with rows from 09:37 to 11:05 and a 10-minute step, the steps are 09:00,
	 * 09:10 and so on up to 11:00, and 11:10 ends the loop.
	 */
	public boolean runUnitTest_TimeIterate (NetworkDevice device) {

		Map<Integer, Integer> tlast = new HashMap<Integer, Integer>();

		if (!injectorEnabled)
			return false;

		if (!emulatorIp.equals(device.ipAddress))
			return false;

		try {
			ScanSettings scSettings = new ScanSettings(AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig());
			scSettings.scanMode = ScanModes.manual.getValue();

			Calendar nextRun = null;
			
			if (!StringUtils.isNullOrEmpty0(injectorLevelFile)) {
				LevelHistoryList levels = loadHistoryFile(injectorLevelFile, device);
				
				// Both lookups rely on the list sorted by tonerLevelDate. An empty file makes
				// get(0) throw, which the catch below absorbs, so nothing is injected.
				Timestamp startTimestamp = levels.getMinTimestamp();
				Timestamp endTimestamp = levels.getMaxTimestamp();
				
				Calendar currentTime = new Calendar.Builder().build();
				currentTime.setTime(startTimestamp);
				// Minutes, seconds and milliseconds are cleared, so the start falls on an hour
				// boundary.
				currentTime.set(Calendar.MINUTE, 0);
				currentTime.set(Calendar.MILLISECOND, 0);
				currentTime.set(Calendar.SECOND, 0);
				
				Calendar endTime = new Calendar.Builder().build();
				endTime.setTime(endTimestamp);
				
				endTime.set(Calendar.MILLISECOND, 0);
				endTime.set(Calendar.SECOND, 0);
				
				DeviceDefinition deviceDefinition = DefinitionCache.getInstance(agentId).getDeviceDefinition(device);

				if (StringUtils.isNullOrEmpty(device.deviceId)) {
					AgentManager.getInstance().getDeviceHandler(agentId).handleFoundDevice(device, true, scSettings);
					device.statusWidgetDeployed = true;
				}

				for (Toner toner : device.printDevice.toners) {
					tlast.put(toner.tonerIndex, 0);
				}

				while (currentTime.equals(endTime) || currentTime.before(endTime)) {
					
					// Set when any toner's covering row changed since the previous step. Only then
					// are counters and levels persisted in this step.
					boolean save = false;
					
					for (Toner toner : device.printDevice.toners) {
						
						if (!StringUtils.isNullOrEmpty(injectorUsedToners) && !injectorUsedToners.contains(toner.tonerIndex+";")) {
							continue;
						}
						
						Timestamp currentDate = new Timestamp(currentTime.getTime().getTime());

						// Returns null where no row covers this instant, and the toner is then
						// left untouched for this step.
						TonerLevelHistory level = levels.getNext(currentDate, toner.tonerIndex);
						
						if (level != null) {
							toner.tonerSerialNo = level.tonerSerialNo;

							levelDate = currentDate;
							
							// tlast was seeded with 0 for every toner, and row ids start at 1, so
							// the first row found for a toner always counts as a change.
							int tlid = tlast.get(toner.tonerIndex);
							if (tlid!=level.tonerLevelId) {
								save = true;
								tlast.put(toner.tonerIndex, level.tonerLevelId);
							}
							
							if (device.printDevice.counters.getMaxCounter() != null) {
								if (level.levelLifecount > device.printDevice.counters.getMaxCounter().lifeCount) {
									injectCounter(device, deviceDefinition, level.levelLifecount, level.levelMonocount, level.levelColorcount, currentDate);
									
									if (save)
										AgentManager.getInstance().getStoreHandler(agentId).persistCounters(device);
								}
							} else {
								injectCounter(device, deviceDefinition, level.levelLifecount, level.levelMonocount, level.levelColorcount, currentDate);
								if (save) {
									AgentManager.getInstance().getStoreHandler(agentId).persistCounters(device);
								}
							}

							// The level is injected in memory on every step, even when the row is
							// unchanged. It is persisted only when save is set.
							injectLevel(device, toner, deviceDefinition, level.tonerLevel, level.tonerMaxLevel, currentDate);						
							
						}
						
					}
					
					if (save) {
						AgentManager.getInstance().getStoreHandler(agentId).persistTonerLevels(device);						
						AgentManager.getInstance().getStoreHandler(agentId).persistLastTonerLevels(device);
					}
					
					AgentManager.getInstance().getDeviceHandler(agentId).checkSupplies(device);
					
					// Same schedule handling as level mode, but driven by the step clock instead
					// of row dates.
					if (executeOrderRun) {
						if (nextRun==null) {
							nextRun = new GregorianCalendar();
							nextRun.setTime(ConfigManager.getCurrentConfig().getNotificationConfig().getSuppliesOrderIntervalConfig().getNextExecutionTime(new dummyTask("test"), currentTime.getTime()));
						}
						
						orderRunDate = new Timestamp(nextRun.getTimeInMillis());
						
						if (currentTime.getTimeInMillis() >= nextRun.getTimeInMillis()) {
							
							System.out.println("Running OrderRun : " +
									nextRun.getTime().toString() + " -> " + 
									currentTime.getTime().toString());
							
							nextRun.setTime(ConfigManager.getCurrentConfig().getNotificationConfig().getSuppliesOrderIntervalConfig().getNextExecutionTime(new dummyTask("test"), currentTime.getTime()));
								
							if (!AgentManager.getInstance().isSubAgent())
								AgentManager.getInstance().getNotificationHandler(agentId).runTonerOrderRun(false);
						}
					}						
					
					if (AgentManager.getInstance().isSubAgent() && testDataHandling != null) {
						testDataHandling.leveladded(device);
					}						
					
					
					currentTime.add(Calendar.MINUTE, injectorIterateTimeInterval);
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try {
			device.updateTimestamp();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		orderRunDate = null;
		levelDate = null;
		
		System.out.println("Injector finished");
		return true;
		
	}
	
	/**
	 * Builds a ReadOut counter whose three dates all equal the simulated time, lets the device
	 * definition fill in the totals, and adds it through addMaxCounter. Later rows compare against
	 * getMaxCounter().lifeCount.
	 */
	private void injectCounter(NetworkDevice device, DeviceDefinition deviceDefinition, long lifecount, long monocount, long colorcount, Timestamp currentDate) throws Exception {

		PrintCounter counter = new PrintCounter();

		counter.deviceId = device.deviceId;
		counter.counterType = CounterTypes.ReadOut.getValue();
		
		counter.lifeCount=lifecount;
		counter.printerMono=monocount;
		counter.printerColor=colorcount;

		counter.counterDate = currentDate;
		counter.counterCheckDate = currentDate;
		counter.recordTimestamp = currentDate;
		
		counter.calculateTotals(deviceDefinition);
		
		device.printDevice.counters.addMaxCounter(counter);
		device.printDevice.lastCounterUpdate = currentDate;

	}

	/**
	 * Set to wall-clock time on the first call and kept afterwards, so repeated injections report
	 * the same alert time.
	 */
	static Timestamp alert14Tst = null;
	/**
	 * Builds a fresh alert list holding at most one fixed alert, chosen by the flag for the
	 * current round, and passes it to updateAlerts with the current wall-clock time as the update
	 * stamp.
	 */
	private void injectAlerts(NetworkDevice device, DeviceDefinition deviceDefinition) throws InterruptedException {

		DeviceAlertList fetchedAlerts = new DeviceAlertList(device);
		
		if (alert14Tst == null)
			alert14Tst = new Timestamp(new Date().getTime());
		
		if (alerts[round]) {
			DeviceAlert alert = fakeAlert(device, AlertCodes.subunitAlmostFull, AlertServerityLevels.warningBinaryChangeEvent,
					AlertTrainingLevels.trained, AlertGroups.markerSupplies, 2, 10214, "Tonerauffangeinheit fast voll",
					alert14Tst);
			System.out.println("Injecting Alert : " + alert.toString());
			fetchedAlerts.add(alert);
		}
		
		device.printDevice.lastAlertsUpdate = new Timestamp(new Date().getTime());
		
		device.printDevice.alerts.updateAlerts(fetchedAlerts, agentId, null, false, deviceDefinition, null);

	}
	/**
	 * Reconciles the file's max level with the toner's. Both positive, or the toner at the -99999
	 * marker: the toner adopts the file value and is reassigned. Toner not positive and file
	 * positive: it adopts too. Otherwise a non-zero file value is logged as invalid. For example,
	 * with a toner max of 500, a file max of 0 changes nothing and the level uses 500, while a
	 * file max of -3 sets the invalid flag.
	 */
	private void injectLevel(NetworkDevice device, Toner toner, DeviceDefinition deviceDefinition, int newLevel, int maxLevel,Timestamp currentDate) throws Exception {

		boolean reassign = false;
		boolean successFlag = true;
		boolean invalidMaxOrDescription = false;
		boolean inconsistentFlag = false;
		
		TonerLevel level = new TonerLevel(agentId);
		
		level.deviceId = device.deviceId;
		level.tonerId = toner.tonerId;

		// A non-positive max from the file falls back to the toner's current max.
		if (maxLevel > 0) {
			level.tonerMaxLevel = maxLevel;
		} else {
			level.tonerMaxLevel = toner.tonerMaxLevel;
		}

		if (maxLevel != toner.tonerMaxLevel) {
			if ((toner.tonerMaxLevel > 0 && maxLevel > 0) ||
					(toner.tonerMaxLevel == -99999)) {
				toner.tonerMaxLevel = maxLevel;
				reassign = true;
				
			} else if (toner.tonerMaxLevel <= 0 && maxLevel > 0) {
				toner.tonerMaxLevel = maxLevel;
				reassign = true;
				
			} else {
				if (maxLevel != 0) {
					LogHandler.getHandler(LogManager.logger).logSnmp.warning(String.format(
							"Ignoring invalid Maxlevel: %d/%d received for Device: %s/%s - %s/%s and Supply %d - %s", maxLevel,
							toner.tonerMaxLevel, device.name, device.ipAddress, device.manufacturer, device.model,
							toner.tonerIndex, toner.tonerDescription));

					invalidMaxOrDescription = true;
				}
			}
		}

		boolean invalidLevel = false;
		// A level of 0 arriving with an invalid max is not stored as a level. It goes through
		// setDownIncLevel and counts as inconsistent.
		if (invalidMaxOrDescription && newLevel == 0) {
			LogHandler.getHandler(LogManager.logger).logSnmp.warning(
					String.format("Assumning invalid Supplylevel: %d received for Device: %s/%s - %s/%s and Supply %d - %s",
							newLevel, device.name, device.ipAddress, device.manufacturer, device.model,
							toner.tonerIndex, toner.tonerDescription));

			invalidLevel = true;
			
		} else {
			level.tonerLevel = newLevel;
		}
		
		// Done after tonerMaxLevel was updated, so the reassigned part carries the new max.
		if (reassign) device.reassignPart(toner);
		
		level.tonerSerialNo=toner.tonerSerialNo;
		level.tonerLevelDate = currentDate;
		level.tonerLevelCheckDate = currentDate;
		level.recordTimestamp = currentDate;

		// Computes the percentage from the definition and the toner. A result of -99999 marks the
		// read as failed.
		level.calcTonerLevel(deviceDefinition, toner);
		
		if (level.tonerPercentLevel == -99999) {
			LogHandler.getHandler(LogManager.logger).logSnmp.warning(String.format(
					"Unable to receive Supply Level for Device: %s/%s - %s/%s and Supply %d - %s", device.name,
					device.ipAddress, device.manufacturer, device.model, toner.tonerIndex,
					toner.tonerDescription));
			successFlag &= false;
		}		

		int addRes=0;

		// 2 = inconsistent level, 3 = possible supply change pending
		if (invalidLevel) {
			addRes=2;
			toner.setDownIncLevel(device, level, toner.tonerLevels.getMaxLevel());
		} else {
			// Return codes 2 and 3 follow the comment above, and any other value needs no handling
			// here.
			addRes = toner.tonerLevels.addTonerLevel(level, false, deviceDefinition, LogHandler.getHandler(LogManager.logger).logSnmp);
		}
		

		if (addRes == 2) {
			LogHandler.getHandler(LogManager.logger).logSnmp.warning(String.format(
					"Received inconsistent Supply Level for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> NewLevel: %d",
					device.name, device.ipAddress, device.manufacturer, device.model, toner.tonerIndex,
					toner.tonerDescription, toner.tonerLevels.getMaxLevel().tonerPercentLevel, level.tonerPercentLevel));

			inconsistentFlag |= true;
			
		} else if (addRes == 3) {
			LogHandler.getHandler(LogManager.logger).logSnmp.info(String.format(
					"Waiting for possible Supply Change for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> NewLevel: %d, possibleChangeCount: %d -> lifeCount: %d",
					device.name, device.ipAddress, device.manufacturer, device.model, toner.tonerIndex,
					toner.tonerDescription, toner.tonerLevels.getMaxLevel().tonerPercentLevel, level.tonerPercentLevel, toner.possibleChangeLifecount, device.printDevice.counters.getMaxCounter().lifeCount));

			// The toner's record time moves to the simulated date while a supply change is
			// pending.
			toner.recordTimestamp = currentDate;
		}

		// Each call sets or clears both warning bits based on this one toner alone, so after a run
		// they reflect the last toner injected.
		if (successFlag) {
			device.trackingWarningFlags &= ~TrackingWarningFlags.TonerLevels.getValue();
		} else {
			device.trackingWarningFlags |= TrackingWarningFlags.TonerLevels.getValue();
		}

		if (inconsistentFlag) {
			device.trackingWarningFlags |= TrackingWarningFlags.TonerLevelsInconsistent.getValue();
		} else {
			device.trackingWarningFlags &= ~TrackingWarningFlags.TonerLevelsInconsistent.getValue();
		}
		
		device.printDevice.lastTonerLevelUpdate=currentDate;

	}

	/**
	 * For each tray whose index is listed in trayIndeces, writes the level for the current round,
	 * provided round is within trayLevels, and recalculates it. Then it stamps the wall-clock
	 * update time and, if tray notifications are enabled, builds them under the notification task
	 * lock.
	 */
	private void injectTrayLevel(NetworkDevice device, DeviceDefinition deviceDefinition) throws Exception {

		if (trayLevels.length > round) {
			for (int i : trayIndeces) {
				for (InputTray tray : device.printDevice.inputTrays) {
					if (tray.trayIndex == i) {
						System.out.println(
								"Injecting trayLevel for: " + tray.trayDesc + " Value: " + trayLevels[round]);
						tray.trayLevel = trayLevels[round];
						tray.calcTrayLevel(device, null);
					}
				}
			}
		}

		device.printDevice.lastInputTrayLevelUpdate = new Timestamp(new Date().getTime());
		
		if (ConfigManager.getCurrentConfig().getNotificationConfig().isDoTrayLevelNotification()) {
			try {
				LockManager.getInstance().getNotificationTaskLock();

				// build Messages for to low Tray Levels
				AgentManager.getInstance().getNotificationHandler(agentId).buildTrayLevelNotifications(false);

			} catch (Exception e) {
				AgentErrorHandler.handleException(e);
				
			} finally {
				// Released in finally, so a failure while building notifications still frees the
				// lock.
				LockManager.getInstance().freeNotificationTaskLock();
			}
		}

	}

	/**
	 * Copies the enum codes and the given values into a new alert tied to the device.
	 */
	private DeviceAlert fakeAlert(NetworkDevice device, AlertCodes code, AlertServerityLevels severiry,
			AlertTrainingLevels training, AlertGroups group, int groupidx, int location, String desc, Timestamp alertTime) {
		DeviceAlert alert = new DeviceAlert(device);

		alert.deviceId = device.deviceId;
		alert.alertCode = code.getValue();
		alert.alertGroup = group.getValue();
		alert.alertGroupIndex = groupidx;
		alert.alertRealTime = alertTime;
		alert.alertLevel = severiry.getValue();
		alert.alertTrainingLevel = training.getValue();
		alert.alertLocation = location;
		alert.alertDescription = desc;

		return alert;
	}

	
	
	
	
	
	
	
	
	/**
	 * Inner class holding the history rows, sorted by loadHistoryFile. It caches the last row
	 * matched for each toner index to speed up the per-step lookups in time mode.
	 */
	public class LevelHistoryList extends HistoryList<TonerLevelHistory> {
		private static final long serialVersionUID = 1L;
		
		private Map<Integer, TonerLevelHistory> cache = new HashMap<Integer, TonerLevelHistory>();
		
		/**
		 * Assumes the list is non-empty and sorted ascending by tonerLevelDate.
		 */
		public Timestamp getMinTimestamp() {
			return get(0).tonerLevelDate;
		}
		
		/**
		 * Takes the check date of the last row by tonerLevelDate, which need not be the latest
		 * check date in the file.
		 */
		public Timestamp getMaxTimestamp() {
			return get(size()-1).tonerLevelCheckDate;
		}
		
		/**
		 * Both interval ends are inclusive, and a cache hit wins. For example, with row A covering
		 * 08:00 to 09:00 and row B covering 09:00 to 10:00, the instant 09:00 returns A while A is
		 * cached. On a miss, the first row in list order that covers the instant is cached and
		 * returned.
		 */
		public TonerLevelHistory getNext(Timestamp current, int tonerIndex) {

			TonerLevelHistory cacheLevel = cache.get(tonerIndex);
			if (cacheLevel!=null && current.getTime() >= cacheLevel.tonerLevelDate.getTime() && current.getTime() <= cacheLevel.tonerLevelCheckDate.getTime()) {
				return cacheLevel;
			}
				
			for (TonerLevelHistory level : this) {
				
				if (level.tonerIndex == tonerIndex && 
						current.getTime() >= level.tonerLevelDate.getTime() && current.getTime() <= level.tonerLevelCheckDate.getTime()) {
					cache.put(level.tonerIndex, level);
					return level;
				}
			}
					
			return null;
		}
	}
	
	/**
	 * Needed only as a task identity for getNextExecutionTime. runTask does nothing and returns
	 * false.
	 */
	public class dummyTask extends Task {

		public dummyTask(String id) {
			super(id);
		}

		@Override
		public boolean runTask() {
			return false;
		}
		
	};
	
	/**
	 * Picks the XLS reader when the extension is exactly "xlsx" and the CSV reader otherwise, both
	 * loading the same field definition from the template path. A header that does not match the
	 * definition throws. Each row is then read, sorted by date, mapped to a toner, numbered and
	 * cut down to whole minutes.
	 */
	public LevelHistoryList loadHistoryFile (String fileName, NetworkDevice device) throws Exception {
		
		LevelHistoryList resList = new LevelHistoryList();
		
		String defFile = "/csvFiles/TonerLevelHistory.xml";
		
		FileInputStream stream = new FileInputStream(fileName);
		Object impFile = null;
		
		if (PathUtils.getFileExtension(fileName).equals("xlsx"))
			impFile = XLSFile.loadDefinition (AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath() + defFile);
		else
			impFile = CSVFile.loadDefinition (AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath() + defFile);
		
		((IORenderer) impFile).openIn(stream);
		((IORenderer) impFile).readHeader();
		

		if (!((FieldReader) impFile).matchesDefinition()) {
			throw new Exception ("Invalid input format");
		} else {
			while (((IORenderer) impFile).readLine()) {
				TonerLevelHistory inLevel = new TonerLevelHistory();
				((FieldReader) impFile).getFieldValues(inLevel, null);
				
				RenderField col = ((FieldReader) impFile).getFieldBySourceName("tonerColorName");
				// The literal "keine", in any case, maps to color -1. Any other text is translated
				// to a color code.
				if (col != null) {
					if (col.getValue().toString().equalsIgnoreCase("keine")) {
						inLevel.tonerColor = -1;
					} else {
						inLevel.tonerColor = TonerColors.getFromText(TonerColors.translateColorString(col.getValue().toString())).getValue();
					}
				}
				
				resList.add(inLevel);
			}
		}
		
		// Sorting comes before numbering, so ids follow date order. The run methods and
		// getMinTimestamp depend on this order.
		Map<String, String> sort = new HashMap<String, String>();
		sort.put("tonerLevelDate", "ASC");
		resList.sortBy(sort);
		
		int lvId = 0;
		
		for (TonerLevelHistory level : resList) {
			
			// A toner is matched by color and description first, then by color alone. Without a
			// match, the row keeps the tonerIndex it was read with.
			Toner toner = device.printDevice.toners.getByColorAndDescription(level.tonerColor, level.tonerDescription);
			if (toner == null)
				toner = device.printDevice.toners.getByColor(level.tonerColor);
			
		    if (toner != null)
		    	level.tonerIndex = toner.tonerIndex;
		    
		    // Ids run 1..n, so the 0 seeded in tlast never equals a real row.
		    lvId++;
		    level.tonerLevelId = lvId;
		    
			// Clearing nanos and seconds aligns row dates with the whole-minute steps of time
			// mode. For example, 08:00:45 becomes 08:00:00, so the 08:00 step falls inside the
			// row.
			level.tonerLevelDate.setNanos(0);
			level.tonerLevelCheckDate.setNanos(0);
			
			level.tonerLevelDate.setSeconds(0);
			level.tonerLevelCheckDate.setSeconds(0);
		}
		
		return resList;
	}
	
	/**
	 * generate some alerts
	 */
	public boolean[] alerts = {
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
	};
	
	/**
	 * Tray indices written by injectTrayLevel. trayLevels below gives the level per round, for
	 * example round 2 writes 150.
	 */
	public int[] trayIndeces = {3};
	
	/**
	 * generate some trayLevel
	 */
	public int[] trayLevels = {250,200,150,100,80,60,40,20,10,0};

}
