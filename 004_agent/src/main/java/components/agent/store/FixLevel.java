/*
 * Brings an agent's stored data up to the current fix level by running numbered one-time repair
 * steps in ascending order. checkFixlevel reads the stored level and calls runFixLevel for each
 * higher level up to the static target, and runFixLevel dispatches to the matching runLevelN
 * method. Each step reads devices, toners, tickets or contacts through the agent's handlers and
 * the IStoreHandler, corrects fields, persists the records and then records its own level with
 * updateFixLevel. Several steps only do their work on non-server sites. Several steps set the
 * store's forceUpdate flag while they run and clear it in a finally block.
 */
package components.agent.store;

import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.agent.manager.QueueManager;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;
import components.common.enums.FillingTypes;
import components.common.enums.TonerTypes;
import components.core.device.DeviceAlert;
import components.core.device.DeviceGroup;
import components.core.device.InputTray;
import components.core.device.NetworkDevice;
import components.core.device.OutputTray;
import components.core.device.PrintCounter;
import components.core.device.SupplyPart;
import components.core.device.Toner;
import components.core.device.TonerChange;
import components.core.device.TonerLevel;
import components.core.device.TonerOrder;
import components.core.device.definition.CounterIndex;
import components.core.device.tickets.Ticket;
import components.core.device.tickets.TicketList;
import components.core.device.tickets.TicketTypes;

import java.util.List;

public class FixLevel
{
	/**
	 * Highest fix level checkFixlevel will run up to. A new step needs this raised along with a
	 * new case in runFixLevel, or it is never reached. In runLevel8 and later, the parameter of
	 * the same name hides this field, so inside those methods it means the level being run.
	 */
	private static int fixLevel = 17;

	/**
	 * Runs every level above the stored one, one at a time and lowest first. For example, a stored
	 * level of 14 runs 15, 16 and 17, and returns 17. A stored level at or above 17 skips the loop
	 * and is returned unchanged. If a step throws, the exception leaves the loop before dbFixLevel
	 * is set, but levels already finished have recorded themselves through updateFixLevel.
	 */
	public static int checkFixlevel(IStoreHandler store) throws Exception
	{
		int curLevel = store.getStore().getFixLevel();
		if (curLevel < fixLevel) {
			for (int i=curLevel+1; i<=fixLevel; i++) {
				// curLevel takes runFixLevel's return value, which is always the level passed in.
				// So a level with no case, such as 3 or 4, still counts as done in memory even
				// though it records nothing in the store.
				curLevel = runFixLevel(i, store);
			}
		}
		// Keeps the in-memory data store's level in step with the last level run, whether or not
		// that level recorded itself in the store.
		store.getStore().getDataStore().dbFixLevel = curLevel;
		return curLevel;
	}

	/**
	 * Maps a level number to its repair step and returns the same number, whether or not a step
	 * ran. Levels without a case fall to default and do nothing.
	 */
	public static int runFixLevel(int level, IStoreHandler store) throws Exception {

		switch (level) {
		case 2:
			runLevel2(store);
			break;
		case 5:
			// On server sites runLevel5 is skipped entirely, including its updateFixLevel(5) call.
			// checkFixlevel still moves its in-memory level past 5.
			if (!AgentManager.getInstance().isServerSite())
				runLevel5(store);
			break;
		case 6:
			runLevel6(store);
			break;
		case 7:
			runLevel7(store);
			break;
		case 8:
			runLevel8(store, level);
			break;
		case 9:
			runLevel9(store, level);	
			break;
		case 10:
			runLevel10(store, level);
			break;
		case 11:
			runLevel11(store, level);
			break;
		case 12:
			runLevel12(store, level);
			break;
		case 13:
			runLevel13(store, level);
			break;
		case 14:
			runLevel14(store, level);
			break;
		case 15:
			runLevel15(store, level);
			break;
		case 16:
			runLevel16(store, level);
			break;
		case 17:
			runLevel17(store, level);
			break;
		// checkFixlevel's loop stops at the static target of 17, so this test case runs only when
		// runFixLevel is called directly with 9999.
		case 9999:
			runLevelFake(store, level);
			break;
		default:
			break;
		}		
		return level;
	}

	// Replace toner change threshold -1 with -99999 and reinitialize handlers
	public static void runLevel2(IStoreHandler store) throws Exception {
		LogManager.logger.getLog().info("Running Fixlevel 2 on Database for Agent: "+store.getAgentId());
		String sql = "update toners set tonerchangeThreshold = -99999 where tonerchangeThreshold = -1";
		// A raw SQL update against the toners table, rather than a walk over loaded objects.
		store.getStore().execStatement(sql);
		// The level is recorded before compaction and reconnect, so a failure in the steps after
		// this still leaves level 2 marked as done.
		store.getStore().updateFixLevel(2);
		store.getStore().compactDatabase();
		// The connection is closed and reopened after compaction. Licenses and handlers are then
		// reset and rebuilt, so what they hold is reloaded over the new connection.
		store.getStore().closeDatabase();
		store.getStore().openConnection(true);
		AgentManager.getInstance().getLicenseHandler(store.getAgentId()).resetLicenses();
		AgentManager.getInstance().getAgentHandlerHolder(store.getAgentId()).initHandlers(true, true, QueueManager.getInstance());
		LogManager.logger.getLog().info("Finished Fixlevel 2 on Database for Agent: "+store.getAgentId());
	}

	// Fix Toner Coverage
	public static void runLevel5(IStoreHandler store) throws Exception {
		LogManager.logger.getLog().info("Running Fixlevel 5 on Database for Agent: "+store.getAgentId());
		// Runs for every print device on the agent. Each stored toner change gets its insert and
		// change counts refreshed from the print counters its ids point to.
		for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getPrintDevices()) {
			List<TonerChange> changes = store.getTonerChanges(device, "", "", 0, 0);
			for (TonerChange change : changes) {
				PrintCounter counter = store.getPrintCounter(change.insertCounterId, false, false);
				// A change whose insert counter can't be loaded is left as it is and not
				// persisted.
				if (counter != null) {
					change.insertTotalCount = counter.total;
					change.insertMonoCount = counter.totalMono;
					change.insertColorCount = counter.totalColor;
					// A changeCounterId of 0 or less means there is no change counter. Only the
					// insert counts are refreshed then, and the coverage is not recalculated.
					if (change.changeCounterId > 0) {
						PrintCounter counter2 = store.getPrintCounter(change.changeCounterId, false, false);
						if (counter2 != null) {
							change.changeTotalCount = counter2.total;
							change.changeMonoCount = counter2.totalMono;
							change.changeColorCount = counter2.totalColor;
							// Coverage is only recalculated when the device has loaded print data
							// and one of its toners has the change's tonerId.
							Toner toner = device.printDevice != null ? device.printDevice.toners.getById(change.tonerId) : null;
							if (toner != null) {
								toner.updateInsertPart(toner.getPart(), false);
								toner.calcChangeCoverage(change, counter2);
							}
						}
					}
					change.updateTimestamp();
					store.persistTonerChange(device, change);						
				}
			}
		}
		store.getStore().updateFixLevel(5);
		LogManager.logger.getLog().info("Finished Fixlevel 5 on Database for Agent: "+store.getAgentId());
	}

	// Fix Device Contact Ids
	public static void runLevel6(IStoreHandler store) throws Exception {
		// The check runs only on non-server sites, but the level is recorded on every site. On
		// server sites the "Finished" line is logged without a matching "Running" line.
		if (!AgentManager.getInstance().isServerSite()) {
			LogManager.logger.getLog().info("Running Fixlevel 6 on Database for Agent: "+store.getAgentId());
			for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getPrintDevices()) {
				// After this step every device's contactId is either "-1" or the id of a location
				// the contact handler knows. An empty id, or one that matches no location, becomes
				// "-1".
				if (StringUtils.isNullOrEmpty(device.contactId)) {
					device.contactId = "-1";
					device.updateTimestamp();
					store.persistDevice(device);
				} else if (!device.contactId.equals("-1")) {
					if (AgentManager.getInstance().getContactHandler(store.getAgentId()).getLocations().getById(device.contactId) == null) {
						device.contactId = "-1";
						device.updateTimestamp();
						store.persistDevice(device);
					}
				}
			}
		}
		store.getStore().updateFixLevel(6);
		LogManager.logger.getLog().info("Finished Fixlevel 6 on Database for Agent: "+store.getAgentId());
	}

	// Copy alert levels and groups to alert tickets
	public static void runLevel7(IStoreHandler store) throws Exception {
		LogManager.logger.getLog().info("Running Fixlevel 7 on Database for Agent: "+store.getAgentId());
		TicketList tickets = store.getTickets("", "", 0, 0);
		for (Ticket ticket : tickets) {
			// Only alert tickets are touched. An alert ticket with no alert found for its ticketId
			// keeps its old values.
			if (ticket.ticketType == TicketTypes.alertTicket.getValue()) {
				DeviceAlert alert = store.getAlertByTicket(ticket.ticketId);
				if (alert != null) {
					ticket.ticketServerityLevel = alert.alertLevel;
					ticket.ticketTrainingLevel = alert.alertTrainingLevel;
					ticket.ticketAlertGroup = alert.alertGroup;
					ticket.ticketAlertGroupIndex = alert.alertGroupIndex;
					store.persistTicket(ticket, true);
				}
			}
		}
		store.getStore().updateFixLevel(7);
		LogManager.logger.getLog().info("Finished Fixlevel 7 on Database for Agent: "+store.getAgentId());
	}	
	
	// Fix Device Group Ids
	public static void runLevel8(IStoreHandler store, int fixLevel) throws Exception {
		if (!AgentManager.getInstance().isServerSite()) {
			LogManager.logger.getLog().info("Running Fixlevel "+fixLevel+" on Database for Agent: "+store.getAgentId());
			for (DeviceGroup group : AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getDeviceGroups()) {
				// Each empty group id, as judged by isNullOrEmpty0, becomes "-1" and moves the
				// timestamp. The group is persisted whether or not anything changed.
				if (StringUtils.isNullOrEmpty0(group.serviceGroupId)) {
					group.serviceGroupId = "-1";
					group.updateTimestamp();
				}
				if (StringUtils.isNullOrEmpty0(group.supplyGroupId)) {
					group.supplyGroupId = "-1";
					group.updateTimestamp();
				}
				if (StringUtils.isNullOrEmpty0(group.managerGroupId)) {
					group.managerGroupId = "-1";
					group.updateTimestamp();
				}
				store.persistDeviceGroup(group);
			}
			// Devices get the same three group-id defaults as the groups above, and each one is
			// also persisted unconditionally.
			for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getPrintDevices()) {
				if (StringUtils.isNullOrEmpty0(device.serviceGroupId)) {
					device.serviceGroupId = "-1";
					device.updateTimestamp();
				}
				if (StringUtils.isNullOrEmpty0(device.supplyGroupId)) {
					device.supplyGroupId = "-1";
					device.updateTimestamp();
				}
				if (StringUtils.isNullOrEmpty0(device.managerGroupId)) {
					device.managerGroupId = "-1";
					device.updateTimestamp();
				}
				store.persistDevice(device);
			}			
			// Counter indexes are cleaned once after all groups and devices are saved, and only on
			// non-server sites.
			CounterIndex.cleanCounterIndexes();
		}
		store.getStore().updateFixLevel(fixLevel);
		LogManager.logger.getLog().info("Finished Fixlevel "+fixLevel+" on Database for Agent: "+store.getAgentId());
	}
	
	// Set Device Contract Type on Toner Orders
	public static void runLevel9(IStoreHandler store, int fixLevel) throws Exception {
		if (!AgentManager.getInstance().isServerSite()) {
			LogManager.logger.getLog().info("Running Fixlevel "+fixLevel+" on Database for Agent: "+store.getAgentId());
			for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getPrintDevices()) {
				if (device.printDevice != null) {
					// The device's contract type is copied onto both the toner orders held by its
					// ordered toners and the orders read back from the store for the device.
					for (Toner toner : device.printDevice.toners.getOrderedToners()) {
						for (TonerOrder order : toner.tonerOrders) {
							order.contractType = device.contractType;
							order.updateTimestamp();
							store.persistTonerOrder(device, order);
						}
					}
					for (TonerOrder order : store.getTonerOrders(device, "", "", 0, 0)) {
						order.contractType = device.contractType;
						order.updateTimestamp();
						store.persistTonerOrder(device, order);
					}					
				}
			}			
		}
		store.getStore().updateFixLevel(fixLevel);
		LogManager.logger.getLog().info("Finished Fixlevel "+fixLevel+" on Database for Agent: "+store.getAgentId());
	}
	
	// Mark Toner Orders with Run Id "0" as handled
	public static void runLevel10(IStoreHandler store, int fixLevel) throws Exception {
		if (!AgentManager.getInstance().isServerSite()) {
			LogManager.logger.getLog().info("Running Fixlevel "+fixLevel+" on Database for Agent: "+store.getAgentId());
			for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getPrintDevices()) {
				if (device.printDevice != null) {
					for (Toner toner : device.printDevice.toners.getOrderedToners()) {
						for (TonerOrder order : toner.tonerOrders) {
							// The null check comes before equals, so orders without a run id are
							// skipped instead of throwing. Orders already handled are not
							// persisted again.
							if (order.orderRunId != null && order.orderRunId.equals("0") && !order.orderHandled) {
								order.orderHandled = true;
								order.updateTimestamp();
								store.persistTonerOrder(order, false);
							}								
						}
						// Called once per toner after the loop over that same order list has
						// finished.
						toner.tonerOrders.clearHandled(true);
					}	
				}
			}
			CounterIndex.cleanCounterIndexes();
		}
		store.getStore().updateFixLevel(fixLevel);
		LogManager.logger.getLog().info("Finished Fixlevel "+fixLevel+" on Database for Agent: "+store.getAgentId());
	}	
	
	// Update timestamps of Client and Customer Contacts and their Logins
	public static void runLevel11(IStoreHandler store, int fixLevel) throws Exception {
		if (!AgentManager.getInstance().isServerSite()) {
			LogManager.logger.getLog().info("Running Fixlevel "+fixLevel+" on Database for Agent: "+store.getAgentId());
			// The client contact and all of its logins get new timestamps before the contact is
			// persisted. The customer contact below goes through the same steps.
			AgentManager.getInstance().getContactHandler(store.getAgentId()).getClient().updateTimestamp();
			for (UserLogin u : AgentManager.getInstance().getContactHandler(store.getAgentId()).getClient().logins) {
				u.updateTimestamp();
			}
			store.persistContact(AgentManager.getInstance().getContactHandler(store.getAgentId()).getClient());
			AgentManager.getInstance().getContactHandler(store.getAgentId()).getCustomer().updateTimestamp();
			for (UserLogin u : AgentManager.getInstance().getContactHandler(store.getAgentId()).getCustomer().logins) {
				u.updateTimestamp();
			}
			store.persistContact(AgentManager.getInstance().getContactHandler(store.getAgentId()).getCustomer());
		}
		store.getStore().updateFixLevel(fixLevel);
		LogManager.logger.getLog().info("Finished Fixlevel "+fixLevel+" on Database for Agent: "+store.getAgentId());
	}

	// Fill Supply Part data on Toner Changes without Toner Description
	public static void runLevel12(IStoreHandler store, int fixLevel) throws Exception {
		// forceUpdate stays true while the step persists changes and is reset in finally, even
		// when an exception leaves the step. In that case updateFixLevel below is never reached,
		// so the level will run again next time. Unlike most steps, this one runs on server sites
		// too.
		try {
			store.getStore().forceUpdate = true;
			LogManager.logger.getLog().info("Running Fixlevel "+fixLevel+" on Database for Agent: "+store.getAgentId());
			for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getPrintDevices()) {
				if (device.printDevice != null) {
					for (Toner toner : device.printDevice.toners) {
						// The first pass covers toner changes already held on the loaded toner.
						// The second pass covers the ones read from the store for that toner.
						for (TonerChange insert : toner.tonerChanges) {
							SupplyPart part = null;
							try {
								part = toner.getPart();
							} catch (Exception ex) {}
							// Only changes with an empty toner description are filled. Each one
							// gets the part's coverage, reach, description and number, plus the
							// toner's description and serial number.
							if (part != null && StringUtils.isNullOrEmpty(insert.tonerDescription)) {
								insert.supplyPagesCoverage = part.supplyPagesCoverage;
								insert.supplyPagesReach = part.supplyPagesReach;
								insert.supplyPartDescription = part.supplyPartDescription;
								insert.supplyPartNo = part.supplyPartNo;
								insert.tonerDescription = toner.tonerDescription;
								insert.tonerSerialNo = toner.tonerSerialNo;
								store.persistTonerChange(device, insert);
							}
							
						}
						for (TonerChange insert : store.getTonerChanges(toner, null, null, 0, 0)) {
							SupplyPart part = null;
							try {
								part = toner.getPart();
							} catch (Exception ex) {}
							if (part != null && StringUtils.isNullOrEmpty(insert.tonerDescription)) {
								insert.supplyPagesCoverage = part.supplyPagesCoverage;
								insert.supplyPagesReach = part.supplyPagesReach;
								insert.supplyPartDescription = part.supplyPartDescription;
								insert.supplyPartNo = part.supplyPartNo;
								insert.tonerDescription = toner.tonerDescription;
								insert.tonerSerialNo = toner.tonerSerialNo;
								store.persistTonerChange(device, insert);
							}
							
						}						
					}	
				}
			}			
		} finally {
			store.getStore().forceUpdate = false;
		}
		store.getStore().updateFixLevel(fixLevel);
		LogManager.logger.getLog().info("Finished Fixlevel "+fixLevel+" on Database for Agent: "+store.getAgentId());
	}	
	
	// Set Max Toner Level for Toner 
	public static void runLevel13(IStoreHandler store, int fixLevel) throws Exception {
		try {
			store.getStore().forceUpdate = true;
			LogManager.logger.getLog().info("Running Fixlevel "+fixLevel+" on Database for Agent: "+store.getAgentId());
			for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getPrintDevices()) {
				if (device.printDevice != null) {
					for (Toner toner : device.printDevice.toners) {
						// Toners with no levels, where getMaxLevel gives null, are left alone.
						TonerLevel maxLevel = toner.tonerLevels.getMaxLevel();
						if (maxLevel != null) { 
							toner.tonerMaxLevel = maxLevel.tonerMaxLevel;
							// The toner is persisted before the supply part lookup. A failure in
							// the lookup below is passed to ErrorHandler and does not undo this
							// save or stop the loop.
							store.persistToner(device, toner);
							SupplyPart part = null;
							try {
								// The part is found by partId when that is set. Otherwise it falls
								// back to the old device-and-toner key.
								if (!StringUtils.isNullOrEmpty0(toner.partId)) {
									part = AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getSupplyParts().getById(toner.partId);
								} else {
									part = AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getSupplyParts().getByTonerOldKey(device, toner);
								}
								// A part's tonerMaxLevel is filled only while it is 0, so a value
								// already set on the part is kept.
								if (part != null && part.tonerMaxLevel == 0) {
									part.tonerMaxLevel = toner.tonerMaxLevel;
									store.persistSupplyPart(part);
								}
								toner.getPart();
							} catch (Exception ex) {
								ErrorHandler.handleException(ex);
							}
						}
						
					}	
				}
			}			
		} finally {
			store.getStore().forceUpdate = false;
		}
		store.getStore().updateFixLevel(fixLevel);
		LogManager.logger.getLog().info("Finished Fixlevel "+fixLevel+" on Database for Agent: "+store.getAgentId());
	}		
	
	// Build Toner Changes for ordered Xerox Toners above the order threshold
	public static void runLevel14(IStoreHandler store, int fixLevel) throws Exception {
		if (!AgentManager.getInstance().isServerSite()) {
			try {
				store.getStore().forceUpdate = true;
				LogManager.logger.getLog().info("Running Fixlevel "+fixLevel+" on Database for Agent: "+store.getAgentId());
				// Only devices returned by getByManufacturer for the given manufacturer string are
				// checked.
				for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getPrintDevices().getByManufacturer("Xerox")) { 
					if (device.printDevice != null) {
						for (Toner toner : device.printDevice.toners) { 
							// Only toners of the getsUsed filling type that are flagged as ordered
							// qualify.
							if (toner.tonerFillingType == FillingTypes.getsUsed.getValue() && toner.isTonerOrdered) {
								TonerLevel maxLevel = toner.tonerLevels.getMaxLevel();
								// A toner change is built when the highest stored level is above
								// the order threshold. For example, a threshold of 20 with a max
								// level of 85 builds a change, while a max level of 15 does not. A
								// failure on one toner is handled and the loop goes on to the
								// next.
								if (maxLevel != null && maxLevel.tonerPercentLevel > toner.getTonerOrderThresholdValue()) { 
									try {
										AgentManager.getInstance().getDeviceHandler(store.getAgentId()).buildTonerChange(device, toner, false, null);
										store.persistToner(device, toner);										
									} catch (Exception ex) {
										ErrorHandler.handleException(ex);
									}
								}
							}							
						}	
					}
				}			
			} finally {
				store.getStore().forceUpdate = false;
			}
		}
		store.getStore().updateFixLevel(fixLevel);
		LogManager.logger.getLog().info("Finished Fixlevel "+fixLevel+" on Database for Agent: "+store.getAgentId());
	}		
	
	// Fix Mib Strings in Print Devices Trays 	
	public static void runLevel15(IStoreHandler store, int fixLevel) throws Exception {
		try {
			store.getStore().forceUpdate = true;
			LogManager.logger.getLog().info("Running Fixlevel "+fixLevel+" on Database for Agent: "+store.getAgentId());
			for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getPrintDevices()) {
				if (device.printDevice != null) {
					// Every text field of each input and output tray goes through cleanMibString.
					// The trays are then saved per device, once per tray kind.
					for (InputTray tray : device.printDevice.inputTrays) { 
						tray.trayDesc = StringUtils.cleanMibString(tray.trayDesc);
						tray.trayName = StringUtils.cleanMibString(tray.trayName);
						tray.trayVendorName = StringUtils.cleanMibString(tray.trayVendorName);
						tray.trayModel = StringUtils.cleanMibString(tray.trayModel);
						tray.trayVersion = StringUtils.cleanMibString(tray.trayVersion);
						tray.traySerialNo = StringUtils.cleanMibString(tray.traySerialNo);
						tray.updateTimestamp();
					}		
					store.persistInputTrays(device);
					for (OutputTray tray : device.printDevice.outputTrays) { 
						tray.trayDesc = StringUtils.cleanMibString(tray.trayDesc);
						tray.trayName = StringUtils.cleanMibString(tray.trayName);
						tray.trayVendorName = StringUtils.cleanMibString(tray.trayVendorName);
						tray.trayModel = StringUtils.cleanMibString(tray.trayModel);
						tray.trayVersion = StringUtils.cleanMibString(tray.trayVersion);
						tray.traySerialNo = StringUtils.cleanMibString(tray.traySerialNo);
						tray.updateTimestamp();
					}	
					store.persistOutputTrays(device);
				}
			}			
		} finally {
			store.getStore().forceUpdate = false;
		}
		store.getStore().updateFixLevel(fixLevel);
		LogManager.logger.getLog().info("Finished Fixlevel "+fixLevel+" on Database for Agent: "+store.getAgentId());
	}	
	
	// Fix SerialNo for Latest Toner Orders 	
	public static void runLevel16(IStoreHandler store, int fixLevel) throws Exception {
		try {
			store.getStore().forceUpdate = true;
			LogManager.logger.getLog().info("Running Fixlevel "+fixLevel+" on Database for Agent: "+store.getAgentId());
			for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getPrintDevices()) {
				if (device.printDevice != null) {
					for (Toner toner : device.printDevice.toners) { 
						// Only the order found by getMaxId is updated. If its toner has not been
						// changed yet, the toner's serial goes into tonerOrderSerialNo; otherwise
						// it goes into tonerChangeSerialNo.
						TonerOrder order = toner.tonerOrders.getMaxId();
						if (order != null) {
							if (!order.tonerChanged) {
								order.tonerOrderSerialNo = toner.tonerSerialNo;
								order.updateTimestamp();
							} else {
								order.tonerChangeSerialNo = toner.tonerSerialNo;
								order.updateTimestamp();
							}
							store.persistTonerOrder(device, order);
						}
					}
				}
			}			
		} finally {
			store.getStore().forceUpdate = false;
		}
		store.getStore().updateFixLevel(fixLevel);
		LogManager.logger.getLog().info("Finished Fixlevel "+fixLevel+" on Database for Agent: "+store.getAgentId());
	}	
		
	// Fix Lexmark Insert Level 
	public static void runLevel17(IStoreHandler store, int fixLevel) throws Exception {
		try {
			store.getStore().forceUpdate = true;
			LogManager.logger.getLog().info("Running Fixlevel "+fixLevel+" on Database for Agent: "+store.getAgentId());
			for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getPrintDevices()) {
				// The empty check comes before isManufacturer, so devices with no manufacturer are
				// skipped without calling it.
				if (!StringUtils.isNullOrEmpty(device.manufacturer)) {
					if (device.isManufacturer("lexmark")) {
						if (device.printDevice != null) {
							for (Toner toner : device.printDevice.toners) { 
								// Only toner types outside Toner.coloredTonerSet are checked.
								if (!Toner.coloredTonerSet.contains(TonerTypes.get(toner.tonerType))) {
									for (TonerChange change : store.getTonerChanges(toner, null, null, 0, 0)) {
										// Manual changes, and changes without a change date, are
										// never deleted.
										if (!change.manualChange && change.tonerchangeDate != null) {
											// Deletes an automatic change whose insert and change
											// levels are within 5 points, or whose level ids are
											// equal. For example, an insert level of 80 and a
											// change level of 77 differ by 3, so the change is
											// deleted. Levels of 80 and 40 with different level
											// ids are kept.
											if (Math.abs(change.insertLevel - change.changeLevel) <= 5 || (change.insertLevelId == change.changeLevelId)) {
												store.deleteTonerChange(change);
											}
										}
									}
								}
							}
						}
					}
				}
			}			
		} finally {
			store.getStore().forceUpdate = false;
		}
		store.getStore().updateFixLevel(fixLevel);
		LogManager.logger.getLog().info("Finished Fixlevel "+fixLevel+" on Database for Agent: "+store.getAgentId());
	}		
	
	// Test level, throws on non-server sites
	public static void runLevelFake(IStoreHandler store, int fixLevel) throws Exception {
		// On non-server sites this throws before logging "Finished". On server sites it only logs
		// and never calls updateFixLevel.
		if (!AgentManager.getInstance().isServerSite()) {
			LogManager.logger.getLog().info("Running Fixlevel "+fixLevel+" on Database for Agent: "+store.getAgentId());
			throw new NullPointerException();
		}
		LogManager.logger.getLog().info("Finished Fixlevel "+fixLevel+" on Database for Agent: "+store.getAgentId());
	}	
}
