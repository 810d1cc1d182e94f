package components.agent.handler;

import components.agent.manager.AgentManager;
import components.agent.notifications.AlertNotification;
import components.agent.notifications.ContingentClearingNotification;
import components.agent.notifications.ContingentNotification;
import components.agent.notifications.ContingentWarning;
import components.agent.notifications.CounterClearingNotification;
import components.agent.notifications.CounterNotification;
import components.agent.notifications.DeviceEventNotification;
import components.agent.notifications.MibWalkNotification;
import components.agent.notifications.NewDeviceNotification;
import components.agent.notifications.SuppliesChangeNotification;
import components.agent.notifications.SuppliesChangeRequest;
import components.agent.notifications.SuppliesLevelNotification;
import components.agent.notifications.SuppliesOrder;
import components.agent.notifications.SuppliesOrderedNotification;
import components.agent.notifications.Ticket;
import components.agent.notifications.TrayLevelNotification;
import components.agent.sync.AgentSyncHandler;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.StringUtils;
import components.common.events.FleetEventTypes;
import components.common.notifications.IQueueManager;
import components.common.templates.FieldRenderer;
import components.common.templates.FieldTypes;
import components.common.templates.RenderField;
import components.common.tplRenderer.CSVFile;
import components.common.tplRenderer.RenderType;
import components.common.tplRenderer.XLSFile;
import components.core.contacts.RecipientGroup;
import components.core.contacts.RecipientGroupList;
import components.core.device.Contract;
import components.core.device.CounterClearing;
import components.core.device.DeviceAlert;
import components.core.device.DeviceGroup;
import components.core.device.InputTray;
import components.core.device.NetworkDevice;
import components.core.device.OrderRun;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.TonerOrder;
import components.core.device.alerts.AlertHandlingEntry;
import components.core.device.enums.ClearingTypes;
import components.core.device.enums.CounterTypes;
import components.core.device.list.ClearingList;
import components.core.device.list.DeviceList;
import components.core.device.list.OrderRunList;
import components.core.device.list.PrintCounterList;
import components.core.device.tickets.AlertTicket;
import components.core.device.tickets.ManualTicket;
import components.core.error.AgentErrorHandler;
import components.core.events.DeviceEvent;
import components.core.interfaces.INotificationHandler;
import components.core.locale.ThreadLocalizer;
import components.core.snmp.injector.SnmpDataInjector;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

public class NotificationHandler implements INotificationHandler {

	/**
	 * The constructor is private, so instances come only from getNewInstance, which fills every
	 * field before returning; each instance serves the one agent id passed there.
	 */
	private NotificationHandler() {
	}

	protected String agentId;
	/**
	 * Clearings loaded from the store at creation and appended by runCounterClearing and
	 * runContingentClearing; the clearing notification builders pick the entries of their type
	 * whose clearingSend flag is unset.
	 */
	private ClearingList clearings;
	/**
	 * Order runs loaded from the store, extended by runTonerOrderRun and walked by the order run
	 * stages; those stages read it through the synchronized getter, so a list swapped in by
	 * setOrderRuns can't replace it while one of them runs.
	 */
	private OrderRunList orderRuns;
	/**
	 * Sum of the contingent sums of all devices under a systemGlobal contract;
	 * calculateGlobalContingentCounters replaces it with a new object on each run and
	 * checkGlobalContingents tests it against the agent's own contract.
	 */
	private PrintCounter systemContingentCounter;
	/**
	 * Keyed by device group id, the sum of contingent sums of the devices in that group under
	 * groupGlobal contracts; every group known when it was rebuilt has an entry, possibly an empty
	 * counter.
	 */
	private Map<String, PrintCounter> groupContingentCounters;
	private IQueueManager queueManager;

	/**
	 * Creates the handler, loads stored clearings and order runs, and, unless the agent runs on
	 * the server site, recomputes each managed device's contingent-low flag and then the system
	 * and group flags. Load or check failures propagate as exceptions, so no partly built instance
	 * is returned. When getManagedDevices(false) gives null, both contingent checks are skipped.
	 */
	public static INotificationHandler getNewInstance(String agentId, IQueueManager queueManager)
			throws Exception {
		NotificationHandler instance = new NotificationHandler();
		instance.clearings = new ClearingList();
		instance.orderRuns = new OrderRunList();
		instance.systemContingentCounter = new PrintCounter();
		instance.groupContingentCounters = new HashMap<String, PrintCounter>();
		instance.agentId = agentId;
		instance.queueManager = queueManager;
		instance.loadClearings();
		instance.loadOrderRuns();
		if (!AgentManager.getInstance().isServerSite()) {
			DeviceList devices = AgentManager.getInstance()
					.getDeviceHandler(agentId).getManagedDevices(false);
			if (devices != null) {
				// Device contracts are checked before the global ones; the two steps read
				// different counters, device sums here and aggregated sums in
				// checkGlobalContingents.
				for (NetworkDevice device : devices) {
					instance.checkDeviceContingent(device);
				}
				instance.checkGlobalContingents();
			}
		}
		return instance;
	}

	public synchronized OrderRunList getOrderRuns() {
		return orderRuns;
	}

	/**
	 * Replaces the whole list object; because the stage methods are synchronized on the same
	 * instance, a swap waits until a running stage finishes.
	 */
	public synchronized void setOrderRuns(OrderRunList orderRuns) {
		this.orderRuns = orderRuns;
	}


	/**
	 * The list is emptied first so a reload replaces entries instead of duplicating them; the
	 * store fills this same list object, so a reference taken from getClearings earlier sees the
	 * reloaded content.
	 */
	public void loadClearings() throws Exception {
		clearings.clear();
		AgentManager.getInstance().getStoreHandler(agentId)
				.loadClearings(clearings);
	}

	/**
	 * Emptied before loading for the same reason as loadClearings; the list object itself is kept.
	 */
	public void loadOrderRuns() throws Exception {
		orderRuns.clear();
		AgentManager.getInstance().getStoreHandler(agentId)
				.loadOrderRuns(orderRuns);
	}

	/**
	 * Sends one NewDeviceNotification per service group of the passed device that has new-device
	 * recipients. The maps are keyed by device id, but only this one device can enter them, so the
	 * outer loop runs at most once; with no qualifying group nothing is logged or queued. Failures
	 * go to AgentErrorHandler instead of the caller.
	 */
	@Override
	public void notifyNewDevice(NetworkDevice device) {
		try {
			Map<String, RecipientGroupList> groupMap = new HashMap<String, RecipientGroupList>();
			Map<String, NetworkDevice> deviceMap = new HashMap<String, NetworkDevice>();
			for (RecipientGroup g : device.getServiceGroups()) {
				if (g.getRecipientsNewDevice().size() > 0) {
					if (!deviceMap.containsKey(device.deviceId)) {
						deviceMap.put(device.deviceId, device);
						groupMap.put(device.deviceId,
								new RecipientGroupList());
					}
					groupMap.get(device.deviceId).add(g);
				}
			}
			if (deviceMap.size() > 0) {
				LogManager.logger.getLog().info(
						"Running new Device Notification");
				for (NetworkDevice d : deviceMap.values()) {
					List<NetworkDevice> tmpList = new ArrayList<NetworkDevice>();
					tmpList.add(d);
					for (RecipientGroup group : groupMap.get(d.deviceId)) {
						LogManager.logger
								.getLog()
								.info("Building new Device Notification for device: "
										+ d.deviceId
										+ " Group: "
										+ group.groupName);
						NewDeviceNotification notification = new NewDeviceNotification(
								agentId);
						notification.build(group, tmpList);
						// Each notification is saved through the queue manager before it is
						// queued, the same order every builder in this class keeps.
						queueManager.saveNotification(notification); 
						queueManager.queueAdd(notification);
					}
				}
			}
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}

	/**
	 * Filters the event by type against the agent's event configuration and returns without any
	 * notification when that type is switched off or is one this method never notifies. Only
	 * device added or deleted, change or order suppressed, not accessible, validation and
	 * inconsistent level up or down can pass the switch; every other type returns at once. A
	 * passing event yields one DeviceEventNotification per service group with event recipients.
	 */
	@Override
	public void notifyEvent(DeviceEvent event, NetworkDevice device, Toner toner) {
		try {
			switch (FleetEventTypes.get(event.eventType)) {
			case deviceAdded:
			case deviceDeleted:
				if (!AgentManager.getInstance().getConfigHandler(agentId)
						.getEventConfig().isDeviceEvents()) {
					return;
				}
				break;
			case changeSuppressed:
			case orderSuppressed:
				if (!AgentManager.getInstance().getConfigHandler(agentId)
						.getEventConfig().isSuppressedEvents()) {
					return;
				}
				// Suppressed events additionally need the toner to accept supply events at the
				// device's suppressed-event level; the toner argument is dereferenced here, so a
				// null toner ends in the catch block with no notification.
				if (!toner.isDoSupplyEvents(device.getSuppressedEvenLevel())) {
					return;
				}
				break;
			case deviceNotAccessible:
				if (!AgentManager.getInstance().getConfigHandler(agentId)
						.getEventConfig().isNotAccessibleEvents()) {
					return;
				}
				break;
			case deviceValidation:
				if (!AgentManager.getInstance().getConfigHandler(agentId)
						.getEventConfig().isValidationEvents()) {
					return;
				}
				break;
			case generalError:
				return;
			case inconsistentLevelDown:
			case inconsistentLevelUp:
				if (!AgentManager.getInstance().getConfigHandler(agentId)
						.getEventConfig().isInconsistentEvents()) {
					return;
				}
				// Inconsistent level events use the device's inconsistent-event level for the same
				// toner check.
				if (!toner.isDoSupplyEvents(device.getInconsistentEvenLevel())) {
					return;
				}
				break;
			case mailBounced:
				return;
			case mailTransportError:
				return;
			case supplyChanged:
			case supplyOrdered:
				return;
			case syncError:
				return;
			case unknownEvent:
				return;
			default:
				return;
			}
			// Reached only for event types that passed their configuration check above.
			Map<String, RecipientGroupList> groupMap = new HashMap<String, RecipientGroupList>();
			Map<String, NetworkDevice> deviceMap = new HashMap<String, NetworkDevice>();
			for (RecipientGroup g : device.getServiceGroups()) {
				if (g.getRecipientsEvents().size() > 0) {
					if (!deviceMap.containsKey(device.deviceId)) {
						deviceMap.put(device.deviceId, device);
						groupMap.put(device.deviceId,
								new RecipientGroupList());
					}
					groupMap.get(device.deviceId).add(g);
				}
			}
			if (deviceMap.size() > 0) {
				LogManager.logger.getLog().info("Running Device Event Notification");
				for (NetworkDevice d : deviceMap.values()) {
					List<NetworkDevice> tmpList = new ArrayList<NetworkDevice>();
					tmpList.add(d);
					for (RecipientGroup group : groupMap.get(d.deviceId)) {
						LogManager
								.logger
								.getLog()
								.info("Building Device Event Notification for device: "
										+ d.deviceId
										+ " Group: "
										+ group.groupName);
						DeviceEventNotification notification = new DeviceEventNotification(
								agentId, event, toner);
						notification.build(group, tmpList);
						queueManager.saveNotification(notification);
						queueManager.queueAdd(notification);
						// Unlike most builders here, which mark devices through a fresh instance
						// after the loop, each queued event notification calls setSend on itself
						// with no device list and no key.
						notification.setSend(null, null);
					}
				}
			}
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}


	/**
	 * Closes the current counter period on every printer: the period start and period sum leave
	 * the live counter list, a new period sum is started from the highest counter, and the old
	 * start, the old sum and a PeriodEnd copy of the highest counter are stored as cleared under
	 * the new clearing id. The clearing is persisted before the device loop and again afterwards
	 * with its period bounds. A failing device is reported and skipped, the others are still
	 * cleared.
	 */
	@Override
	public void runCounterClearing() {
		LogManager.logger.getLog().info("Running Counter Clearing");
		try {
			CounterClearing clearing = new CounterClearing(
					ClearingTypes.counterPeriod);
			clearing.clearingDate = new Timestamp(new Date().getTime());
			AgentManager.getInstance().getStoreHandler(agentId)
					.persistClearing(clearing);
			// periodStart starts at now and periodEnd at a fixed early date so the first cleared
			// device narrows both; the result is the earliest start counter date and the latest
			// check date over all cleared devices. Example: starts on day 5 and day 12 with last
			// checks on day 30 and day 28 give a period from day 5 to day 30. With no cleared
			// device, the clearing keeps now and the fixed date.
			Timestamp periodStart = new Timestamp(new Date().getTime());
			Timestamp periodEnd = new Timestamp(new SimpleDateFormat(
					"dd-MM-yyyy").parse("01-01-2012").getTime());
			// The list read lock is held for the whole loop, which walks an array copy of the
			// managed list taken while the lock is held.
			AgentManager.getInstance().getDeviceHandler(agentId)
					.getManagedDevices().getReadLock();
			try {
				for (NetworkDevice d : AgentManager.getInstance()
						.getDeviceHandler(agentId).getManagedDevices()
						.toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
					try {
						// The device write lock is taken inside the try, so the finally releases
						// it even when a step for this device throws.
						d.getWriteLock();
						if (d.isPrinter() && d.printDevice != null) {
							PrintCounterList counters = new PrintCounterList(d);
							PrintCounter sum = d.printDevice.counters
									.getPeriodSum();
							PrintCounter start = d.printDevice.counters
									.getPeriodStart();
							PrintCounter last = d.printDevice.counters
									.getMaxCounter();
							// A device is cleared only when it has a period sum, a period start
							// and a highest counter; otherwise its counters stay untouched and it
							// doesn't move the period bounds.
							if (sum != null
									& !(start == null | last == null)) {
								// The end counter is copied from the highest counter before
								// anything is removed, tagged with the PeriodEnd type value.
								PrintCounter end = new PrintCounter(last,
										CounterTypes.PeriodEnd.getValue());
								d.printDevice.counters.remove(start);
								d.printDevice.counters.remove(sum);
								// The new period sum is computed from the highest counter and the
								// device is persisted before the removed counters are stored as
								// cleared.
								d.printDevice.counters.calculatePeriodSum(last);
								AgentManager.getInstance()
										.getStoreHandler(agentId)
										.persistCounters(d);
								// The three old counters get this clearing's id and go into a
								// separate list that is persisted on its own;
								// calculateGlobalContingentClearingCounters later asks the store
								// for cleared counters by device and clearing id.
								sum.setCleared(clearing.clearingId);
								start.setCleared(clearing.clearingId);
								end.setCleared(clearing.clearingId);
								counters.addClearedCounter(sum);
								counters.addClearedCounter(start);
								counters.addClearedCounter(end);
								AgentManager.getInstance()
										.getStoreHandler(agentId)
										.persistCounters(counters);

								if (start.counterDate.before(periodStart)) {
									periodStart = start.counterDate;
								}
								if (last.counterCheckDate.after(periodEnd)) {
									periodEnd = last.counterCheckDate;
								}
							}
						}
					} catch (Exception e) {
						AgentErrorHandler.handleException(e);
					} finally {
						d.releaseWriteLock();
					}
				}
			} finally {
				AgentManager.getInstance().getDeviceHandler(agentId)
						.getManagedDevices().releaseReadLock();
			}
			clearing.periodStart = periodStart;
			clearing.periodEnd = periodEnd;
			clearing.updateTimestamp();
			AgentManager.getInstance().getStoreHandler(agentId)
					.persistClearing(clearing);
			// Added to the in-memory list only after the final persist, so the notification
			// builders see it with its period set; an exception after the first persist leaves it
			// out of this list until loadClearings runs again.
			clearings.add(clearing);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
		LogManager.logger.getLog().info("Finished Counter Clearing");
	}

	/**
	 * Same steps as runCounterClearing, using the contingent start and sum and a ContingentEnd
	 * copy, for printers that have a contract. After the counters are stored, the contract's
	 * states are cleared and the contract is persisted, inside the same device write lock.
	 */
	@Override
	public void runContingentClearing() {
		LogManager.logger.getLog().info("Running Contingent Clearing");
		try {
			CounterClearing clearing = new CounterClearing(
					ClearingTypes.contingentPeriod);
			clearing.clearingDate = new Timestamp(new Date().getTime());
			AgentManager.getInstance().getStoreHandler(agentId)
					.persistClearing(clearing);
			Timestamp periodStart = new Timestamp(new Date().getTime());
			Timestamp periodEnd = new Timestamp(new SimpleDateFormat(
					"dd-MM-yyyy").parse("01-01-2012").getTime());
			AgentManager.getInstance().getDeviceHandler(agentId)
					.getManagedDevices().getReadLock();
			try {
				for (NetworkDevice d : AgentManager.getInstance()
						.getDeviceHandler(agentId).getManagedDevices()
						.toArray(new NetworkDevice[AgentManager.getInstance()
								.getDeviceHandler(agentId)
								.getManagedDevices().size()])) {
					try {
						d.getWriteLock();
						// hasContract selects the devices here, where the counter clearing instead
						// checks that printDevice is set.
						if (d.isPrinter() && d.hasContract()) {
							PrintCounterList counters = new PrintCounterList(d);
							PrintCounter sum = d.printDevice.counters
									.getContingentSum();
							PrintCounter start = d.printDevice.counters
									.getContingentStart();
							PrintCounter last = d.printDevice.counters
									.getMaxCounter();
							if (sum != null
									& !(start == null | last == null)) {
								PrintCounter end = new PrintCounter(last,
										CounterTypes.ContingentEnd.getValue());
								d.printDevice.counters.remove(start);
								d.printDevice.counters.remove(sum);
								d.printDevice.counters.calculateContingentSum(last);
								AgentManager.getInstance()
										.getStoreHandler(agentId)
										.persistCounters(d);
								sum.setCleared(clearing.clearingId);
								start.setCleared(clearing.clearingId);
								end.setCleared(clearing.clearingId);
								counters.addClearedCounter(sum);
								counters.addClearedCounter(start);
								counters.addClearedCounter(end);
								AgentManager.getInstance()
										.getStoreHandler(agentId)
										.persistCounters(counters);
								// Clearing the contract states happens only for devices whose
								// counters were actually cleared; a device skipped by the check
								// above keeps its contract states.
								d.printDevice.contract.clearStates();
								AgentManager.getInstance()
										.getStoreHandler(agentId)
										.persistContract(d.printDevice.contract);
								if (start.counterDate.before(periodStart)) {
									periodStart = start.counterDate;
								}
								if (last.counterCheckDate.after(periodEnd)) {
									periodEnd = last.counterCheckDate;
								}
							}
						}
					} catch (Exception e) {
						AgentErrorHandler.handleException(e);
					} finally {
						d.releaseWriteLock();
					}
				}
			} finally {
				AgentManager.getInstance().getDeviceHandler(agentId)
						.getManagedDevices().releaseReadLock();
			}
			clearing.periodStart = periodStart;
			clearing.periodEnd = periodEnd;
			clearing.updateTimestamp();
			AgentManager.getInstance().getStoreHandler(agentId)
					.persistClearing(clearing);
			clearings.add(clearing);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
		LogManager.logger.getLog().info("Finished Contingent Clearing");
	}

	/**
	 * Rebuilds the system counter and all group counters from scratch by adding each device's
	 * contingent sum by contract type: groupGlobal sums go to the device's group entry,
	 * systemGlobal sums to the system counter, and any other type adds nothing. Afterwards every
	 * counter gets the same period bounds, the earliest sum date and the latest check date over
	 * all added sums, not bounds of its own.
	 */
	private void calculateGlobalContingentCounters() throws Exception {
		systemContingentCounter = new PrintCounter();
		groupContingentCounters.clear();
		for (DeviceGroup group : AgentManager.getInstance()
				.getDeviceHandler(agentId).getDeviceGroups()) {
			// Every known group gets an empty counter before the device pass, so groups without
			// contributing devices still have an entry when checkGlobalContingents looks them up.
			groupContingentCounters.put(group.groupId, new PrintCounter());
		}
		Timestamp periodStart = new Timestamp(new Date().getTime());
		Timestamp periodEnd = null;
		// The pattern and value are literals, so the empty catch only covers the checked
		// ParseException of parse.
		try {
			periodEnd = new Timestamp(new SimpleDateFormat("dd-MM-yyyy")
					.parse("01-01-2012").getTime());
		} catch (Exception e) {
		} // Doesn't matter
		AgentManager.getInstance().getDeviceHandler(agentId)
				.getManagedDevices().getReadLock();
		try {
			for (NetworkDevice device : AgentManager.getInstance()
					.getDeviceHandler(agentId).getManagedDevices()) {
				// The write lock is taken before the try, so the finally runs only once the lock
				// is held.
				device.getWriteLock();
				try {
					Contract contract = device.getContract();
					if (contract != null) {
						PrintCounter sum = device.printDevice.counters
								.getContingentSum();
						switch (contract.getType()) {
						case groupGlobal:
							PrintCounter groupSum = groupContingentCounters
									.get(device.groupId);
							// A device with no contingent sum, or whose group id has no entry in
							// the map, is skipped.
							if (sum != null & groupSum != null) {
								groupSum.add(sum);
								if (sum.counterDate.before(periodStart)) {
									periodStart = sum.counterDate;
								}
								if (sum.counterCheckDate.after(periodEnd)) {
									periodEnd = sum.counterCheckDate;
								}
							}
							break;
						case systemGlobal:
							if (sum != null) {
								systemContingentCounter.add(sum);
								if (sum.counterDate.before(periodStart)) {
									periodStart = sum.counterDate;
								}
								if (sum.counterCheckDate.after(periodEnd)) {
									periodEnd = sum.counterCheckDate;
								}
							}
							break;
						}
					}
				} finally {
					device.releaseWriteLock();
				}
			}
		} finally {
			AgentManager.getInstance().getDeviceHandler(agentId)
					.getManagedDevices().releaseReadLock();
		}
		// Example: two systemGlobal devices with sums dated day 3 and day 8 and checked on day 20
		// and day 25 give the system counter counterDate day 3 and counterCheckDate day 25; each
		// group counter receives these same bounds, even a group that received no sum.
		systemContingentCounter.counterDate = periodStart;
		systemContingentCounter.counterCheckDate = periodEnd;
		AgentManager.getInstance().getDeviceHandler(agentId)
				.getDeviceGroups().getReadLock();
		try {
			for (DeviceGroup group : AgentManager.getInstance()
					.getDeviceHandler(agentId).getDeviceGroups()) {
				PrintCounter groupContingentCounter = groupContingentCounters
						.get(group.groupId);
				groupContingentCounter.counterDate = periodStart;
				groupContingentCounter.counterCheckDate = periodEnd;
			}
		} finally {
			AgentManager.getInstance().getDeviceHandler(agentId)
					.getDeviceGroups().releaseReadLock();
		}
	}

	/**
	 * Same aggregation as calculateGlobalContingentCounters, but over the counters the store
	 * returns as cleared for the given clearing, and written into the clearing's own system and
	 * group counters instead of the handler's fields. A device still needs a contract right now
	 * for its cleared sum to count, and the type read is its current contract type.
	 */
	public void calculateGlobalContingentClearingCounters(
			CounterClearing clearing) throws Exception {
		clearing.systemContingentCounter = new PrintCounter();
		clearing.groupContingentCounters.clear();
		for (DeviceGroup group : AgentManager.getInstance()
				.getDeviceHandler(agentId).getDeviceGroups()) {
			clearing.groupContingentCounters
					.put(group.groupId, new PrintCounter());
		}
		// Period bounds start at now and a fixed early date and are narrowed the same way as in
		// the live aggregation.
		Timestamp periodStart = new Timestamp(new Date().getTime());
		Timestamp periodEnd = null;
		try {
			periodEnd = new Timestamp(new SimpleDateFormat("dd-MM-yyyy")
					.parse("01-01-2012").getTime());
		} catch (Exception e) {
		} // Doesn't matter
		AgentManager.getInstance().getDeviceHandler(agentId)
				.getManagedDevices().getReadLock();
		try {
			for (NetworkDevice device : AgentManager.getInstance()
					.getDeviceHandler(agentId).getManagedDevices()) {
				device.getWriteLock();
				try {
					Contract contract = device.getContract();
					if (contract != null) {
						PrintCounterList counters = AgentManager
								.getInstance().getStoreHandler(agentId)
								.getClearedCounters(device,
										clearing.clearingId);
						PrintCounter sum = counters.getContingentSum();
						switch (contract.getType()) {
						case groupGlobal:
							PrintCounter groupSum = clearing.groupContingentCounters
									.get(device.groupId);
							if (sum != null & groupSum != null) {
								groupSum.add(sum);
								if (sum.counterDate.before(periodStart)) {
									periodStart = sum.counterDate;
								}
								if (sum.counterCheckDate.after(periodEnd)) {
									periodEnd = sum.counterCheckDate;
								}
							}
							break;
						case systemGlobal:
							if (sum != null) {
								clearing.systemContingentCounter.add(sum);
								if (sum.counterDate.before(periodStart)) {
									periodStart = sum.counterDate;
								}
								if (sum.counterCheckDate.after(periodEnd)) {
									periodEnd = sum.counterCheckDate;
								}
							}
							break;
						}
					}
				} finally {
					device.releaseWriteLock();
				}
			}
		} finally {
			AgentManager.getInstance().getDeviceHandler(agentId)
					.getManagedDevices().releaseReadLock();
		}
		clearing.systemContingentCounter.counterDate = periodStart;
		clearing.systemContingentCounter.counterCheckDate = periodEnd;
		AgentManager.getInstance().getDeviceHandler(agentId)
				.getDeviceGroups().getReadLock();
		try {
			for (DeviceGroup group : AgentManager.getInstance()
					.getDeviceHandler(agentId).getDeviceGroups()) {
				PrintCounter groupContingentCounter = clearing.groupContingentCounters
						.get(group.groupId);
				groupContingentCounter.counterDate = periodStart;
				groupContingentCounter.counterCheckDate = periodEnd;
			}
		} finally {
			AgentManager.getInstance().getDeviceHandler(agentId)
					.getDeviceGroups().releaseReadLock();
		}
	}

	/**
	 * Recomputes the shared contingent counters, then tests the agent contract against the system
	 * counter and each group contract against its group counter. The timestamp is bumped only when
	 * the low flag flips, while every contract is persisted on each call. Example: a contract that
	 * was not low and now checks low gets contingentLow true and a new timestamp; one that stays
	 * low keeps its timestamp but is still persisted.
	 */
	@Override
	public void checkGlobalContingents() throws Exception {
		boolean low = false;
		calculateGlobalContingentCounters();
		Contract contract = AgentManager.getInstance()
				.getDeviceHandler(agentId).getContract();
		low = contract.contingentLow;
		contract.contingentLow = contract
				.checkContingentLow(systemContingentCounter);
		if (low != contract.contingentLow) {
			contract.updateTimestamp();
		}
		AgentManager.getInstance().getStoreHandler(agentId)
				.persistContract(contract);
		AgentManager.getInstance().getDeviceHandler(agentId)
				.getDeviceGroups().getReadLock();
		try {
			// The group read lock covers the whole group loop so the set of groups can't change
			// while their contracts are checked.
			for (DeviceGroup group : AgentManager.getInstance()
					.getDeviceHandler(agentId).getDeviceGroups()) {
				low = group.contract.contingentLow;
				group.contract.contingentLow = group.contract
						.checkContingentLow(groupContingentCounters
								.get(group.groupId));
				if (low != group.contract.contingentLow) {
					group.contract.updateTimestamp();
				}
				AgentManager.getInstance().getStoreHandler(agentId)
						.persistContract(group.contract);
			}
		} finally {
			AgentManager.getInstance().getDeviceHandler(agentId)
					.getDeviceGroups().releaseReadLock();
		}
	}

	/**
	 * Only contracts of type device, groupDevice or systemDevice are tested here, against the
	 * device's own contingent sum; other contract types fall through the switch and a device
	 * without a contract is skipped. The device write lock is held across the check and the
	 * persist, and the timestamp changes only when the low flag flips.
	 */
	@Override
	public void checkDeviceContingent(NetworkDevice device) throws Exception {
		device.getWriteLock();
		try {
			Contract contract = device.getContract();
			if (contract != null) {
				switch (contract.getType()) {
				case device:
				case groupDevice:
				case systemDevice:
					boolean low = false;
					low = contract.contingentLow;
					PrintCounter sum = device.printDevice.counters
							.getContingentSum();
					contract.contingentLow = contract
							.checkContingentLow(sum);
					if (low != contract.contingentLow) {
						contract.updateTimestamp();
					}
					AgentManager.getInstance().getStoreHandler(agentId)
							.persistContract(contract);
					break;
				}
			}
		} finally {
			device.releaseWriteLock();
		}
	}

	/**
	 * Collects toner orders without an order run id from every printer, grouped by the printer's
	 * contact id, then gives them all one new run id and the run's date and persists each order
	 * with its device and toner before storing the run. Returns true whenever at least one
	 * location entry was collected, even if no order is then assigned and no run is stored. With
	 * byGUI set, the first device failure is reported and rethrown; otherwise that device is
	 * skipped.
	 */
	@Override
	public synchronized boolean runTonerOrderRun(boolean byGUI) throws Exception {
		boolean result = false;
		Map<String, List<TonerOrder>> orderMap = new HashMap<String, List<TonerOrder>>();
		for (NetworkDevice d : AgentManager.getInstance()
				.getDeviceHandler(agentId).getManagedDevices()
				.toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
			try {
				d.getReadLock();
				if (d.isPrinter()) {
					// Orders are grouped by the device's contact id, which the pack ordering step
					// later passes to getByLocationId as the location id.
					String locationId = d.getContact().contactId;
					for (Toner toner : d.printDevice.toners) {
						for (TonerOrder order : toner.tonerOrders) {
							if (StringUtils.isNullOrEmpty(order.orderRunId)) {
								List<TonerOrder> localList = orderMap.get(locationId);
								if (localList == null) {
									localList = new ArrayList<TonerOrder>();
									orderMap.put(locationId, localList);
								}
								// The order takes the device's contract type at collection time.
								order.contractType = d.contractType;
								localList.add(order);
							} else if (AgentManager
									.getInstance()
									.getConfigHandler(agentId)
									.getNotificationConfig()
									.isDoSuppliesPackOrdering()) {
								// With pack ordering on, a location whose device holds an order
								// already assigned to a run today still gets an entry, possibly
								// empty, so the pack check below runs for that location even
								// without new orders. The day test compares day of year and year
								// in the default calendar: a run date on day 45 of this year
								// matches, day 45 of last year doesn't.
								if(order.orderRunDate != null) {
									Calendar cal = Calendar.getInstance();
									cal.setTime(order.orderRunDate);
									Calendar cal2 = Calendar.getInstance();
									cal2.setTime(new Date());
									if (cal.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) 
										&& cal.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
										List<TonerOrder> localList = orderMap.get(locationId);
										if (localList == null) {
											localList = new ArrayList<TonerOrder>();
											orderMap.put(locationId, localList);
										}
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				AgentErrorHandler.handleException(e, d);
				if (byGUI) {
					throw e;
				}
			} finally {
				d.releaseReadLock();
			}
		}
		if (orderMap.size() > 0) {
			result = true;
			OrderRun orderRun = new OrderRun();

			// When the SNMP data injector is enabled and holds a date, the run uses that date;
			// otherwise orderRunDate keeps whatever the OrderRun constructor set.
			if (SnmpDataInjector.injectorEnabled
					&& SnmpDataInjector.orderRunDate != null) {
				orderRun.orderRunDate = SnmpDataInjector.orderRunDate;
			} 
			
			// The run id is drawn from the store's id manager before any order is touched, so an
			// id is drawn even when no order ends up assigned.
			orderRun.orderRunId = AgentManager.getInstance()
					.getStoreHandler(agentId).getStore().getIdManager()
					.getOrderRunId();
			LogManager.logger.getLog().info(
					"Running Supply Orders with OrderRunId:"
							+ orderRun.orderRunId);

			// For each collected location, every managed device at that location is passed to
			// checkForTonerPackOrder together with that location's order list.
			if (AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoSuppliesPackOrdering()) {
				for (String locationId : orderMap.keySet()) {
					for (NetworkDevice device : AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getByLocationId(locationId).toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getByLocationId(locationId).size()])) {
						AgentManager.getInstance().getDeviceHandler(agentId).checkForTonerPackOrder(device, orderMap.get(locationId));
					}
				}
			}
			
			boolean ordersDone = false;
			for (List<TonerOrder> orders : orderMap.values()) {
				for (TonerOrder order : orders) {
					// Setting the run id and date here is what keeps the order out of the
					// unassigned set the next call collects.
					order.orderRunId = orderRun.orderRunId;
					order.orderRunDate = orderRun.orderRunDate;
					order.updateTimestamp();
					AgentManager.getInstance().getStoreHandler(agentId)
							.persistTonerOrder(order, false);
					// Orders carry only ids, so the device and toner are looked up again; a
					// missing device or toner only skips their persists, while the order stays
					// assigned.
					NetworkDevice device = AgentManager.getInstance()
							.getDeviceHandler(agentId)
							.getManagedDevices().getById(order.deviceId);
					if (device != null) {
						device.updateTimestamp();
						AgentManager.getInstance().getStoreHandler(agentId)
								.persistDevice(device);
						Toner toner = device.printDevice.toners
								.getById(order.tonerId);
						if (toner != null) {
							toner.updateTimestamp();
							AgentManager
									.getInstance()
									.getStoreHandler(agentId)
									.persistToner(device,
											toner);
						}
					}
					ordersDone = true;
					LogManager.logger.getLog().info(
							"Assigned Supply Order with OrderId: "
									+ order.tonerOrderId
									+ " to OrderRunId: "
									+ orderRun.orderRunId);
				}
			}
			// The run is persisted and added to the in-memory list only when at least one order
			// was assigned.
			if(ordersDone) {
				orderRun.updateTimestamp();
				AgentManager.getInstance().getStoreHandler(agentId).persistOrderRun(orderRun);
				getOrderRuns().add(orderRun);
			}
		}
		return result;
	}
	
	/**
	 * For each run whose order notifications aren't built, collects printers with an unsent order
	 * for that run, groups them by supply group with order recipients, builds one SuppliesOrder
	 * per group and, only if every group built, queues them, records the send for each group's
	 * devices and sets the run's build flag. A run that finds no qualifying device is scanned
	 * again on later calls and closed out after three tries.
	 */
	@Override
	public synchronized boolean buildTonerOrderNotifications(boolean byGUI)
			throws Exception {
		boolean result = false;
		for (OrderRun run : getOrderRuns()) {
			if(run.orderNotificationsBuild) continue;
			// The try counter rises on every visit, successful or not, but is checked only when no
			// device qualifies; it reaches the store only when the run itself is persisted below.
			run.orderNotificationsBuildTries++;
			Map<String, RecipientGroup> groupMap = new HashMap<String, RecipientGroup>();
			Map<String, DeviceList> deviceMap = new HashMap<String, DeviceList>();
			AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getReadLock();
			try {
				for (NetworkDevice d : AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
					try {
						d.getReadLock();
						if (d.isPrinter()) {
							boolean openTonerOrders = false;
							for (Toner toner : d.printDevice.toners) {
								// The OR over all toners makes the device qualify when at least
								// one toner reports its order for this run as not yet sent.
								openTonerOrders |= !toner.checkOrderSend(run.orderRunId);
							}
							if (openTonerOrders) {
								for (RecipientGroup g : d.getSupplyGroups()) {
									if (g.getRecipientsSuppliesOrders().size() > 0) {
										if (!groupMap.containsKey(g.groupId)) {
											groupMap.put(g.groupId, g);
											deviceMap.put(g.groupId, new DeviceList());
										}
										deviceMap.get(g.groupId).add(d);
									} else {
										LogManager.logger.getLog().info(
												"No order recipients found for Device: "
														+ d.deviceId
														+ " in Group: "
														+ g.groupName
														+ " OrderRun: "
														+ run.orderRunId);
									}
								}
							}
						}
					} catch (Exception e) {
						AgentErrorHandler.handleException(e, d);
						if (byGUI) {
							throw e;
						}
					} finally {
						d.releaseReadLock();
					}
				}
			} finally {
				AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
			}
			if (deviceMap.size() > 0) {
				List<SuppliesOrder> notifications = new ArrayList<SuppliesOrder>();
				result = true;
				LogManager.logger.getLog().info("Building Supply Order Notifications for OrderRun: " + run.orderRunId);
				try {
					for (RecipientGroup group : groupMap.values()) {
						LogManager.logger.getLog().info("Building Supply Order Notification for group: " + group.groupName);
						SuppliesOrder notification = new SuppliesOrder(agentId);
						notification.run = run;
						notification.build(group, deviceMap.get(group.groupId));
						notifications.add(notification);
					}
				} catch (Exception e) {
					AgentErrorHandler.handleException(e);
					if (byGUI) {
						throw e;
					}
				}
				try {
					// When a group failed to build and byGUI is off, the counts differ and nothing
					// of this run is queued or recorded, so the whole run is attempted again on
					// the next call.
					if (notifications.size() == groupMap.size()) {
						for (SuppliesOrder notification : notifications) {
							queueManager.saveNotification(notification);
							queueManager.queueAdd(notification);
						}
						for (RecipientGroup group : groupMap.values()) {
							// A fresh SuppliesOrder records the send for each group's devices
							// under this run id after all notifications are queued.
							new SuppliesOrder(agentId).setSend(deviceMap.get(group.groupId), run.orderRunId);
						}
						run.orderNotificationsBuild = true;
						run.updateTimestamp();
						AgentManager.getInstance().getStoreHandler(agentId).persistOrderRun(run);
					}
				} catch (Exception e) {
					AgentErrorHandler.handleException(e);
					if (byGUI) {
						throw e;
					}
				}
			} else {
				// Example: a run with no qualifying devices on three visits has tries 1, 2 and 3,
				// and on the third it is flagged as built so later calls skip it.
				if(run.orderNotificationsBuildTries >= 3) {
					run.orderNotificationsBuild = true;
					run.updateTimestamp();
					AgentManager.getInstance().getStoreHandler(agentId).persistOrderRun(run);
					LogManager.logger.getLog().warning("Max Order Notification Build tries has been reached for OrderRunId: " + run.orderRunId);
				}
			}
		}
		return result;
	}

	/**
	 * For each run without ordered notifications, collects printers with ordered notifications
	 * enabled and at least one toner not yet notified for the run, then builds one
	 * SuppliesOrderedNotification per device per manager group with recipients. A group's
	 * notifications are queued and its devices recorded only when every device in that group
	 * built. The run's flag is set once the group loop ends, even if some group built nothing.
	 */
	@Override
	public synchronized boolean buildTonerOrderedNotification(boolean byGUI) throws Exception {
		boolean result = false;
		for (OrderRun run : getOrderRuns()) {
			if (run.orderedNotificationsBuild) continue;
			Map<String, RecipientGroup> groupMap = new HashMap<String, RecipientGroup>();
			Map<String, DeviceList> deviceMap = new HashMap<String, DeviceList>();
			AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getReadLock();
			try {
				for (NetworkDevice d : AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
					try {
						d.getReadLock();
						if (d.isPrinter() && d.isDoSuppliesOrderNotification()) {
							boolean openTonerOrderNotifications = false;
							for (Toner toner : d.printDevice.toners) {
								openTonerOrderNotifications |= !toner.checkOrderNotified(run.orderRunId);
							}
							if (openTonerOrderNotifications) {
								for (RecipientGroup g : d.getManagerGroups()) {
									if (g.getRecipientsSuppliesOrderNotifications().size() > 0) {
										if (!groupMap.containsKey(g.groupId)) {
											groupMap.put(g.groupId, g);
											deviceMap.put(g.groupId, new DeviceList());
										}
										deviceMap.get(g.groupId).add(d);
									}
								}
							}
						}
					} catch (Exception e) {
						AgentErrorHandler.handleException(e, d);
						if (byGUI) {
							throw e;
						}
					} finally {
						d.releaseReadLock();
					}
				}
			} finally {
				AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
			}
			if (deviceMap.size() > 0) {
				result = true;
				LogManager.logger.getLog().info("Running Supply Ordered Notifications for OrderRun: " + run.orderRunId);
				try {
					for (RecipientGroup group : groupMap.values()) {
						List<SuppliesOrderedNotification> notifications = new ArrayList<SuppliesOrderedNotification>();
						try {
							LogManager.logger.getLog().info("Building Supply Ordered Notification for group: " + group.groupName);
							for (NetworkDevice device : deviceMap.get(group.groupId)) {
								SuppliesOrderedNotification notification = new SuppliesOrderedNotification(agentId);
								notification.run = run;
								List<NetworkDevice> tmpList = new ArrayList<NetworkDevice>();
								tmpList.add(device);
								notification.build(group, tmpList);
								notifications.add(notification);
							}
						} catch (Exception e) {
							AgentErrorHandler.handleException(e);
							if (byGUI) {
								throw e;
							}
						}
						// Partial groups are dropped: a group with three devices and two built
						// notifications queues none of them, while other groups still go out.
						if (notifications.size() == deviceMap.get(group.groupId).size()) {
							for (SuppliesOrderedNotification notification : notifications) {
								queueManager.saveNotification(notification);
								queueManager.queueAdd(notification);
							}
							new SuppliesOrderedNotification(agentId).setSend(deviceMap.get(group.groupId), run.orderRunId);
						}
					}
					run.orderedNotificationsBuild = true;
					run.updateTimestamp();
					AgentManager.getInstance().getStoreHandler(agentId).persistOrderRun(run);
				} catch (Exception e) {
					AgentErrorHandler.handleException(e);
					if (byGUI) {
						throw e;
					}
				}
			} else {
				// With no qualifying device, the run is closed out only once its order
				// notifications are built, so this stage waits for the order stage.
				if(run.orderNotificationsBuild) {
					run.orderedNotificationsBuild = true;
					run.updateTimestamp();
					AgentManager.getInstance().getStoreHandler(agentId).persistOrderRun(run);
					LogManager.logger.getLog().warning("Max Ordered Notification Build tries has been reached for OrderRunId: " + run.orderRunId);
				}
			}
		}
		return result;
	}

	/**
	 * For every run with both build flags set, each toner of every printer is told the run is
	 * handled and then clears its handled orders; afterwards the run list is asked to clear
	 * finished runs. result is never assigned, so the method returns false whenever it returns.
	 */
	@Override
	public synchronized boolean clearFinishedOrderRuns(boolean byGUI) throws Exception {
		boolean result = false;

		for (OrderRun run :getOrderRuns()) {
			if(run.orderedNotificationsBuild && run.orderNotificationsBuild) {
				AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getReadLock();
				try {
					for (NetworkDevice d : AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
						try {
							d.getReadLock();
							if (d.isPrinter() && d.printDevice != null) {
								for (Toner toner : d.printDevice.toners) {
									// Both calls happen for each toner once per finished run,
									// under the device read lock.
									toner.setOrderHandled(run.orderRunId);
									toner.tonerOrders.clearHandled(true);
								}
							}
						} catch (Exception e) {
							AgentErrorHandler.handleException(e, d);
							if (byGUI) {
								throw e;
							}
						} finally {
							d.releaseReadLock();
						}
					}
				} finally {
					AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
				}
			}
		}
		getOrderRuns().clearFinished();
		return result;
	}

	/**
	 * Collects printers with change requests enabled and at least one toner whose change request
	 * is not yet sent, and queues one SuppliesChangeRequest per device per manager group with
	 * change-request recipients. All collected devices are then passed to a single setSend call. A
	 * failure while building or queueing is reported and skips that call, so none of the devices
	 * are recorded.
	 */
	@Override
	public void buildTonerChangeRequest() {
		try {
			Map<String, RecipientGroupList> groupMap = new HashMap<String, RecipientGroupList>();
			Map<String, NetworkDevice> deviceMap = new HashMap<String, NetworkDevice>();
			AgentManager.getInstance().getDeviceHandler(agentId)
					.getManagedDevices().getReadLock();
			try {
				for (NetworkDevice d : AgentManager.getInstance()
						.getDeviceHandler(agentId).getManagedDevices()
						.toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
					try {
						d.getReadLock();
						if (d.isPrinter()
								&& d.isDoSuppliesChangeRequests()) {
							boolean openTonerChangeRequests = false;
							for (Toner toner : d.printDevice.toners) {
								openTonerChangeRequests |= (!toner
										.checkChangeRequestSend());
							}
							if (openTonerChangeRequests) {
								for (RecipientGroup g : d.getManagerGroups()) {
									if (g.getRecipientsSuppliesChangeRequests()
											.size() > 0) { 
										// Groups are collected per device here, since each request
										// covers one device.
										if (!deviceMap.containsKey(d.deviceId)) {
											deviceMap.put(d.deviceId, d);
											groupMap.put(d.deviceId,
													new RecipientGroupList());
										}
										groupMap.get(d.deviceId).add(g);
									}
								}
							}
						}
					} catch (Exception e) {
						AgentErrorHandler.handleException(e);
					} finally {
						d.releaseReadLock();
					}
				}
			} finally {
				AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
			}

			if (deviceMap.size() > 0) {
				LogManager.logger.getLog().info("Running Supply Change Requests");
				for (NetworkDevice device : deviceMap.values()) {
					List<NetworkDevice> tmpList = new ArrayList<NetworkDevice>();
					tmpList.add(device);
					for (RecipientGroup group : groupMap.get(device.deviceId)) {
						LogManager.logger.getLog().info("Building Supply Change Requests for group: " + group.groupName);
						SuppliesChangeRequest notification = new SuppliesChangeRequest(agentId);
						notification.build(group, tmpList);
						queueManager.saveNotification(notification);
						queueManager.queueAdd(notification);
					}
				}
				// The devices are recorded only after every request was queued.
				List<NetworkDevice> tmpList = new ArrayList<NetworkDevice>();
				for (NetworkDevice device : deviceMap.values()) {
					tmpList.add(device);
				}
				new SuppliesChangeRequest(agentId).setSend(tmpList, null);
			}
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}

	/**
	 * Groups printers that have at least one toner change not yet sent by supply group with change
	 * recipients, queues one SuppliesChangeNotification per group, then records each group's
	 * devices with a fresh instance. Per-device scan errors are reported and skipped, while build
	 * and queue errors propagate to the caller.
	 */
	@Override
	public void buildTonerChangeNotification() throws Exception {
		Map<String, RecipientGroup> groupMap = new HashMap<String, RecipientGroup>();
		Map<String, DeviceList> deviceMap = new HashMap<String, DeviceList>();
		AgentManager.getInstance().getDeviceHandler(agentId)
				.getManagedDevices().getReadLock();
		try {
			for (NetworkDevice d : AgentManager.getInstance()
					.getDeviceHandler(agentId).getManagedDevices()
					.toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
				try {
					d.getReadLock();
					if (d.isPrinter()
							&& d.isDoSuppliesChangeNotification()) {
						boolean openTonerChanges = false;
						for (Toner toner : d.printDevice.toners) {
							openTonerChanges |= (!toner.checkChangeSend());
						}
						if (openTonerChanges) {
							for (RecipientGroup g : d.getSupplyGroups()) {
								if (g.getRecipientsSuppliesChanges().size() > 0) {
									if (!groupMap.containsKey(g.groupId)) {
										groupMap.put(g.groupId, g);
										deviceMap.put(g.groupId,
												new DeviceList());
									}
									deviceMap.get(g.groupId).add(d);
								}
							}
						}
					}
				} catch (Exception e) {
					AgentErrorHandler.handleException(e);
				} finally {
					d.releaseReadLock();
				}
			}
		} finally {
			AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
		}

		if (deviceMap.size() > 0) {
			LogManager.logger.getLog().info("Running Change Notifications");
			for (RecipientGroup group : groupMap.values()) {
				LogManager.logger.getLog().info(
						"Building Change Notification for group: "
								+ group.groupName);
				SuppliesChangeNotification notification = new SuppliesChangeNotification(
						agentId);
				notification.build(group, deviceMap.get(group.groupId));
				queueManager.saveNotification(notification); // Safe it before sending to eMail
				queueManager.queueAdd(notification);
			}
			for (RecipientGroup group : groupMap.values()) {
				new SuppliesChangeNotification(
						agentId).setSend(deviceMap.get(group.groupId), null);
			}
		}
	}

	/**
	 * Queues one SuppliesLevelNotification per recipient group over all printers with supplies
	 * notifications on; there is no per-toner sent check and no setSend afterwards, so each call
	 * reports current levels again. When nothing qualifies and byGUI is set, a localized
	 * noSuppliesNotification exception tells the caller; scheduled calls just return.
	 */
	@Override
	public void buildSuppliesLevelNotifications(boolean byGUI) throws Exception {
		Map<String, RecipientGroup> groupMap = new HashMap<String, RecipientGroup>();
		Map<String, DeviceList> deviceMap = new HashMap<String, DeviceList>();
		AgentManager.getInstance().getDeviceHandler(agentId)
				.getManagedDevices().getReadLock();
		try {
			for (NetworkDevice d : AgentManager.getInstance()
					.getDeviceHandler(agentId).getManagedDevices()
					.toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
				try {
					d.getReadLock();
					if (d.isPrinter()
							&& d.isDoSuppliesNotification()) {
						for (RecipientGroup g : d
								.getSuppliesNotificationRecipientGroups()) {
							if (g.getRecipientsSuppliesNotifications().size() > 0) {
								if (!groupMap.containsKey(g.groupId)) {
									groupMap.put(g.groupId, g);
									deviceMap.put(g.groupId,
											new DeviceList());
								}
								deviceMap.get(g.groupId).add(d);
							}
						}
					}
				} catch (Exception e) {
					AgentErrorHandler.handleException(e);
					// With byGUI set, the first device failure is rethrown after being reported,
					// and the finally blocks still release both locks.
					if (byGUI) {
						throw e;
					}
				} finally {
					d.releaseReadLock();
				}
			}
		} finally {
			AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
		}

		if (deviceMap.size() > 0) {
			LogManager.logger.getLog().info("Running Supplies Notifications");
			for (RecipientGroup group : groupMap.values()) {
				LogManager.logger.getLog().info(
						"Building Supplies Notification for group: "
								+ group.groupName);
				SuppliesLevelNotification notification = new SuppliesLevelNotification(
						agentId);
				notification.build(group, deviceMap.get(group.groupId));
				queueManager.saveNotification(notification); // Safe it before sending to eMail
				queueManager.queueAdd(notification);
			}
		} else {
			if (byGUI) {
				throw new Exception(ThreadLocalizer.getRestLocalizer().noSuppliesNotification);
			}
		}
	}

	/**
	 * For every counter-period clearing not yet sent, groups printers with counter clearing
	 * enabled by their counter clearing recipient groups, queues one CounterClearingNotification
	 * per group carrying that clearing, then calls setSend on a fresh notification bound to the
	 * clearing with "1" when something was queued and "0" when no group qualified. setSend is
	 * called for the clearing either way, and an exception ends the handling of all remaining
	 * clearings.
	 */
	@Override
	public void buildCounterClearingNotifications() {
		try {
			ClearingList clearingList = clearings.getByType(ClearingTypes.counterPeriod.getValue());
			for(CounterClearing clearing : clearingList) {
				if(clearing.clearingSend) continue;
					Map<String, RecipientGroup> groupMap = new HashMap<String, RecipientGroup>();
					Map<String, DeviceList> deviceMap = new HashMap<String, DeviceList>();
					for (NetworkDevice d : AgentManager.getInstance()
							.getDeviceHandler(agentId).getManagedDevices()
							.toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
						try {
							d.getReadLock();
							if (d.isPrinter()
									&& d.isDoCounterClearing()) {
								for (RecipientGroup g : d
										.getCounterClearingRecipientGroups()) {
									if (g.getRecipientsCounterClearings().size() > 0) {
										if (!groupMap.containsKey(g.groupId)) {
											groupMap.put(g.groupId, g);
											deviceMap.put(g.groupId, new DeviceList());
										}
										deviceMap.get(g.groupId).add(d);
									}
								}
							}
						} catch (Exception e) {
							AgentErrorHandler.handleException(e);
						} finally {
							d.releaseReadLock();
						}
					}
					if (deviceMap.size() > 0) {
						LogManager.logger.getLog().info("Running Counter Clearing Notification for clearingId: " + clearing.clearingId);
						for (RecipientGroup group : groupMap.values()) {
							LogManager.logger.getLog().info("Building Counter Clearing Notification for group: " + group.groupName);
							CounterClearingNotification notification = new CounterClearingNotification(agentId);
							notification.clearing = clearing;
							notification.build(group, deviceMap.get(group.groupId));
							queueManager.saveNotification(notification); // Safe it before sending to eMail
							queueManager.queueAdd(notification);
						}
					}
					// The final call passes no devices, only the clearing and the "1" or "0" flag.
					CounterClearingNotification notification = new CounterClearingNotification(agentId);
					notification.clearing = clearing;
					if (deviceMap.size() > 0) {
						notification.setSend(null, "1");						
					} else {
						notification.setSend(null, "0");
					}
				}
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}

	/**
	 * Queues one CounterNotification per recipient group across printers with counter
	 * notifications on. A group whose counter-notification recipient list is null logs a
	 * configuration warning for each device instead of failing; with no setSend afterwards, each
	 * call reports the current counters again.
	 */
	@Override
	public void buildCounterNotifications() throws Exception {
		Map<String, RecipientGroup> groupMap = new HashMap<String, RecipientGroup>();
		Map<String, DeviceList> deviceMap = new HashMap<String, DeviceList>();
		AgentManager.getInstance().getDeviceHandler(agentId)
				.getManagedDevices().getReadLock();
		try {
			for (NetworkDevice d : AgentManager.getInstance()
					.getDeviceHandler(agentId).getManagedDevices()
					.toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
				try {
					d.getReadLock();
					if (d.isPrinter()
							&& d.isDoCounterNotification()) {
						for (RecipientGroup g : d
								.getCounterNotificationRecipientGroups()) {
							if (g.getRecipientsCounterNotifications() != null) {
								if (g.getRecipientsCounterNotifications().size() > 0) {
									if (!groupMap.containsKey(g.groupId)) {
										groupMap.put(g.groupId, g);
										deviceMap.put(g.groupId,
												new DeviceList());
									}
									deviceMap.get(g.groupId).add(d);
								}
							} else {
								LogManager.logger.getLog().warning("Counter Notifications no valid recipient group found!!! Please check your configuration.");
							}
						}
					}
				} catch (Exception e) {
					AgentErrorHandler.handleException(e);
				} finally {
					d.releaseReadLock();
				}
			}
		} finally {
			AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
		}

		if (deviceMap.size() > 0) {
			LogManager.logger.getLog().info("Running Counter Notifications");
			for (RecipientGroup group : groupMap.values()) {
				LogManager.logger.getLog().info(
						"Building Counter Notification for group: "
								+ group.groupName);
				CounterNotification notification = new CounterNotification(
						agentId);
				notification.build(group, deviceMap.get(group.groupId));
				queueManager.saveNotification(notification); // Safe it before sending to eMail
				queueManager.queueAdd(notification);
			}
		}
	}

	/**
	 * Same grouping as buildCounterNotifications for contingent notifications, limited to printers
	 * that also have a contract. Errors are reported and not thrown, and no devices are recorded
	 * as sent.
	 */
	@Override
	public void buildContingentNotifications() {
		try {
			Map<String, RecipientGroup> groupMap = new HashMap<String, RecipientGroup>();
			Map<String, DeviceList> deviceMap = new HashMap<String, DeviceList>();
			AgentManager.getInstance().getDeviceHandler(agentId)
					.getManagedDevices().getReadLock();
			try {
				for (NetworkDevice d : AgentManager.getInstance()
						.getDeviceHandler(agentId).getManagedDevices()
						.toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
					try {
						d.getReadLock();
						if (d.isPrinter()
								&& d.isDoContingentNotification()
								&& d.getContract() != null) {
							for (RecipientGroup g : d
									.getContingentNotificationRecipientGroups()) {
								if (g.getRecipientsContingentNotifications() != null) {
									if (g.getRecipientsContingentNotifications().size() > 0) {
										if (!groupMap.containsKey(g.groupId)) {
											groupMap.put(g.groupId, g);
											deviceMap.put(g.groupId,
													new DeviceList());
										}
										deviceMap.get(g.groupId).add(d);
									}
								} else {
									LogManager.logger.getLog().warning("Contingent Notifications no valid recipient group found!!! Please check your configuration.");
								}
							}
						}
					} catch (Exception e) {
						AgentErrorHandler.handleException(e);
					} finally {
						d.releaseReadLock();
					}
				}
			} finally {
				AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
			}

			if (deviceMap.size() > 0) {
				LogManager.logger.getLog().info("Running Contingent Notifications");
				for (RecipientGroup group : groupMap.values()) {					
					LogManager.logger.getLog().info("Building Contingent Notification for group: " + group.groupName);
					ContingentNotification notification = new ContingentNotification(agentId);
					notification.build(group, deviceMap.get(group.groupId));
					queueManager.saveNotification(notification); // Safe it before sending to eMail
					queueManager.queueAdd(notification);
				}
			}
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}

	/**
	 * Same flow as buildCounterClearingNotifications for contingent-period clearings, with the
	 * extra condition that a printer must have a contract to be included. Each unsent clearing
	 * ends with setSend "1" or "0" depending on whether any group was queued.
	 */
	@Override
	public void buildContingentClearingNotifications() {
		try {
			ClearingList clearingList = clearings.getByType(ClearingTypes.contingentPeriod.getValue());
			for(CounterClearing clearing : clearingList) {
				if(clearing.clearingSend) continue;
				Map<String, RecipientGroup> groupMap = new HashMap<String, RecipientGroup>();
				Map<String, DeviceList> deviceMap = new HashMap<String, DeviceList>();
				for (NetworkDevice d : AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
					try {
						d.getReadLock();
						if (d.isPrinter()
								&& d.isDoContingentClearingNotification()
								&& d.getContract() != null) {
							for (RecipientGroup g : d.getContingentClearingNotificationRecipientGroups()) {
								if (g.getRecipientsContingentClearingNotifications() != null) {
									if (g.getRecipientsContingentClearingNotifications().size() > 0) {
										if (!groupMap.containsKey(g.groupId)) {
											groupMap.put(g.groupId, g);
											deviceMap.put(g.groupId,
													new DeviceList());
										}
										deviceMap.get(g.groupId).add(d);
									}
								} else {
									LogManager.logger.getLog().warning("Contingent Clearing Notifications no valid recipient group found!!! Please check your configuration.");
								}
							}
						}
					} catch (Exception e) {
						AgentErrorHandler.handleException(e);
					} finally {
						d.releaseReadLock();
					}
				}
				if (deviceMap.size() > 0) {
					LogManager.logger.getLog().info("Running Contingent Clearing Notifications");
					for (RecipientGroup group : groupMap.values()) {
						LogManager.logger.getLog().info("Building Contingent Clearing Notification for group: " + group.groupName);
						ContingentClearingNotification notification = new ContingentClearingNotification(agentId);
						notification.clearing = clearing;
						notification.build(group, deviceMap.get(group.groupId));
						queueManager.saveNotification(notification); // Safe it before sending to eMail
						queueManager.queueAdd(notification);
					}
				}
				ContingentClearingNotification notification = new ContingentClearingNotification(agentId);
				notification.clearing = clearing;
				if (deviceMap.size() > 0) {
					notification.setSend(null, "1");						
				} else {
					notification.setSend(null, "0");
				}
			}
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}

	/**
	 * Only devices whose contract is contingent-low and not yet marked as notified qualify; after
	 * all groups are queued, each group's devices are passed to setSend on a fresh
	 * ContingentWarning. Any failure is reported and ends the method before that step.
	 */
	@Override
	public void buildContingentWarnings() {
		try {
			Map<String, RecipientGroup> groupMap = new HashMap<String, RecipientGroup>();
			Map<String, DeviceList> deviceMap = new HashMap<String, DeviceList>();
			AgentManager.getInstance().getDeviceHandler(agentId)
					.getManagedDevices().getReadLock();
			try {
				for (NetworkDevice d : AgentManager.getInstance()
						.getDeviceHandler(agentId).getManagedDevices()
						.toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
					try {
						d.getReadLock();
						if (d.isPrinter() && d.isDoContingentWarning()) {
							Contract contract = d.getContract();
							if(contract != null && contract.contingentLow && !contract.contingentLowNotified) {
								for (RecipientGroup g : d.getContingentWarningRecipientGroups()) {
									if (g.getRecipientsContingentWarnings().size() > 0) {
										if (!groupMap.containsKey(g.groupId)) {
											groupMap.put(g.groupId, g);
											deviceMap.put(g.groupId, new DeviceList());
										}
										deviceMap.get(g.groupId).add(d);
									} 
								}							
							}
						}
					} catch (Exception e) {
						AgentErrorHandler.handleException(e);
					} finally {
						d.releaseReadLock();
					}
				}
			} finally {
				AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
			}

			if (deviceMap.size() > 0) {
				LogManager.logger.getLog().info("Running Contingent Warnings");
				for (RecipientGroup group : groupMap.values()) {
					LogManager.logger.getLog().info("Building Contingent Warnings for group: " + group.groupName);
					ContingentWarning notification = new ContingentWarning(agentId);
					notification.build(group, deviceMap.get(group.groupId));
					queueManager.saveNotification(notification); // Safe it before sending to eMail
					queueManager.queueAdd(notification);
				}
				for (RecipientGroup group : groupMap.values()) {
					new ContingentWarning(agentId).setSend(deviceMap.get(group.groupId), null);
				}
			}
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}

	/**
	 * Creates an AlertTicket for one alert with a new id from the store's id manager, then renders
	 * an AlertNotification for the first service group to name the ticket file; this notification
	 * is not queued here. The alert is persisted with the ticket id before the ticket is, and the
	 * ticket goes to the sync handler when sync on ticket is enabled. Without device service
	 * groups, the contact handler's groups for the argument "-1" are used, and an empty list
	 * throws.
	 */
	public void buildAlertTicket(NetworkDevice device, DeviceAlert alert)
			throws Exception {
		AlertTicket ticket = new AlertTicket(alert);
		ticket.ticketSender = AgentManager.getInstance()
				.getConfigHandler(agentId).getSmtpConfig().getSenderAddress();
		ticket.updateTimestamp();
		ticket.ticketDate = new Timestamp(new Date().getTime());
		ticket.updateTicketId(AgentManager.getInstance()
				.getStoreHandler(agentId).getStore().getIdManager()
				.getTicketId());

		AlertNotification notification = new AlertNotification(agentId);
		RecipientGroupList serviceGroups = device.getServiceGroups();
		if(serviceGroups == null) {
			serviceGroups = AgentManager.getInstance().getContactHandler(agentId).getServiceGroups("-1", false);
		}
		if(serviceGroups.size() <= 0) {
			throw new Exception("No ServiceGroup available for Device: " + device.ipAddress + ". Unable to generate Ticket.");
		} else {
			RecipientGroup serviceGroup = serviceGroups.get(0);
			DeviceList tmpList = new DeviceList();
			tmpList.add(device);
			// The ticket id is set on the alert and the notification before build, so it is in
			// place when the body is rendered.
			alert.ticketId = ticket.ticketId;
			notification.ticketId = ticket.ticketId;
			notification.build(serviceGroup, tmpList);
			ticket.ticketFile = FileUtils.getFileName(notification.bodyFile);
			ticket.updateTimestamp();
			alert.updateTimestamp();
			AgentManager.getInstance().getStoreHandler(agentId)
					.persistAlert(device, alert);
			AgentManager.getInstance().getStoreHandler(agentId)
					.persistTicket(ticket, true);
			if (AgentManager.getInstance().getConfigHandler(agentId)
					.getSyncConfig().isSyncOnTicket()) {
				AgentSyncHandler.sendTicket(agentId, ticket,
						device.printDevice.alerts);
			}
		}
	}

	/**
	 * Makes two passes over each alert of ticket-enabled printers: an uncleared alert without a
	 * ticket first gets one, and an uncleared alert not yet sent adds the device's recipient
	 * groups chosen by its handling entry. Groups accumulate per device across alerts; each device
	 * then gets one AlertNotification per collected group, and all collected devices go to one
	 * setSend call.
	 */
	@Override
	public void buildAlertNotifications() {
		try {
			Map<String, RecipientGroupList> groupMap = new HashMap<String, RecipientGroupList>();
			Map<String, NetworkDevice> deviceMap = new HashMap<String, NetworkDevice>();
			AgentManager.getInstance().getDeviceHandler(agentId)
					.getManagedDevices().getReadLock();
			try {
				for (NetworkDevice d : AgentManager.getInstance()
						.getDeviceHandler(agentId).getManagedDevices()
						.toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
					try {
						d.getReadLock();
						if (d.isPrinter() && d.isDoTicketNotification()) {
							for (DeviceAlert alert : d.printDevice.alerts) {
								if (!alert.alertCleared && !alert.checkTicketCreated()) {
									// The device read lock is released around buildAlertTicket and
									// taken again in a finally, so the outer finally's release
									// still matches one acquire even when the ticket fails.
									d.releaseReadLock();
									try {
										buildAlertTicket(d, alert);
									} finally {
										d.getReadLock();
									}
								}
								if (!alert.alertCleared && !alert.checkAlertSend()) {
									AlertHandlingEntry entry = alert
											.getHandlingEntry();
									// ticketRecipient selects the groups: 0 and 1 use service
									// groups, 2 manager groups, 3 supply groups, 4 service and
									// manager groups; any other value adds none. Example: value 4
									// on a device with one service and one manager group, both
									// with ticket recipients, yields two notifications for that
									// device.
									switch (entry.ticketRecipient) {
									case 0:
									case 1:
										for (RecipientGroup g : d
												.getServiceGroups()) {
											if (g.getRecipientsTicket()
													.size() > 0) {
												if (!deviceMap
														.containsKey(d.deviceId)) {
													deviceMap
															.put(d.deviceId,
																	d);
													groupMap.put(
															d.deviceId,
															new RecipientGroupList());
												}
												groupMap.get(d.deviceId)
														.add(g);
											}
										}
										break;
									case 2:
										for (RecipientGroup g : d
												.getManagerGroups()) {
											if (g.getRecipientsTicket()
													.size() > 0) {
												if (!deviceMap
														.containsKey(d.deviceId)) {
													deviceMap
															.put(d.deviceId,
																	d);
													groupMap.put(
															d.deviceId,
															new RecipientGroupList());
												}
												groupMap.get(d.deviceId)
														.add(g);
											}
										}
										break;
									case 3:
										for (RecipientGroup g : d
												.getSupplyGroups()) {
											if (g.getRecipientsTicket()
													.size() > 0) {
												if (!deviceMap
														.containsKey(d.deviceId)) {
													deviceMap
															.put(d.deviceId,
																	d);
													groupMap.put(
															d.deviceId,
															new RecipientGroupList());
												}
												groupMap.get(d.deviceId)
														.add(g);
											}
										}
										break;
									case 4:
										for (RecipientGroup g : d
												.getServiceGroups()) {
											if (g.getRecipientsTicket()
													.size() > 0) {
												if (!deviceMap
														.containsKey(d.deviceId)) {
													deviceMap
															.put(d.deviceId,
																	d);
													groupMap.put(
															d.deviceId,
															new RecipientGroupList());
												}
												groupMap.get(d.deviceId)
														.add(g);
											}
										}
										for (RecipientGroup g : d
												.getManagerGroups()) {
											if (g.getRecipientsTicket()
													.size() > 0) {
												if (!deviceMap
														.containsKey(d.deviceId)) {
													deviceMap
															.put(d.deviceId,
																	d);
													groupMap.put(
															d.deviceId,
															new RecipientGroupList());
												}
												groupMap.get(d.deviceId)
														.add(g);
											}
										}
										break;
									}
								}
							}
						}
					} catch (Exception e) {
						AgentErrorHandler.handleException(e);
					} finally {
						d.releaseReadLock();
					}
				}
			} finally {
				AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
			}

			if (deviceMap.size() > 0) {
				LogManager.logger.getLog().info("Running Alert Notifications");
				for (NetworkDevice device : deviceMap.values()) {
					List<NetworkDevice> tmpList = new ArrayList<NetworkDevice>();
					tmpList.add(device);
					for (RecipientGroup group : groupMap
							.get(device.deviceId)) {
						LogManager.logger.getLog().info(
								"Building Alert Notification for device: "
										+ device.deviceId + " Group: "
										+ group.groupName);
						AlertNotification notification = new AlertNotification(
								agentId);
						notification.build(group, tmpList);
						queueManager.saveNotification(notification); // Safe it before sending to eMail
						queueManager.queueAdd(notification);
					}
				}
				List<NetworkDevice> tmpList = new ArrayList<NetworkDevice>();
				for (NetworkDevice device : deviceMap.values()) {
					tmpList.add(device);
				}
				new AlertNotification(agentId).setSend(tmpList, null);
			}
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}


	/**
	 * Printers with tray level notifications on qualify when any input tray needs a low or an
	 * empty notification; the recipient groups come from one configured group id, not from the
	 * device. Each group gets one TrayLevelNotification per device, queued and recorded with key
	 * "" only when all of that group's devices built. Returns true when any device qualified;
	 * failures, including those rethrown for GUI calls, end in the outer catch, so nothing is
	 * thrown to the caller.
	 */
	@Override
	public boolean buildTrayLevelNotifications(boolean byGUI) {
		boolean result = false;
		try {
			Map<String, RecipientGroup> groupMap = new HashMap<String, RecipientGroup>();
			Map<String, DeviceList> deviceMap = new HashMap<String, DeviceList>();
			AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().getReadLock();
			try {
				for (NetworkDevice d : AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().toArray(new NetworkDevice[AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().size()])) {
					try {
						d.getReadLock();
						if (d.isPrinter() && d.isDoTrayLevelNotification()) {
							boolean openLowLevelNotifications = false;
							boolean openEmptyLevelNotifications = false;
							for (InputTray tray : d.printDevice.inputTrays) {
								openLowLevelNotifications |= tray.needsLowLevelNotify();
								openEmptyLevelNotifications |= tray.needsEmptyLevelNotify();
							}
							if (openLowLevelNotifications || openEmptyLevelNotifications) {
								for (RecipientGroup g : 
									AgentManager.getInstance().getContactHandler(agentId).getRecipientGroups(AgentManager.getInstance().getConfigHandler(agentId)
											.getNotificationConfig().getTrayLevelNotificationRecipientGroupId())) {
									if (g.getRecipientsTrayLevelNotifications().size() > 0) {
										if (!groupMap.containsKey(g.groupId)) {
											groupMap.put(g.groupId, g);
											deviceMap.put(g.groupId, new DeviceList());
										}
										deviceMap.get(g.groupId).add(d);
									}
								}
							}
						}
					} catch (Exception e) {
						AgentErrorHandler.handleException(e, d);
						if (byGUI) {
							throw e;
						}
					} finally {
						d.releaseReadLock();
					}
				}
			} finally {
				AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().releaseReadLock();
			}
			if (deviceMap.size() > 0) {
				result = true;
				LogManager.logger.getLog().info("Running Tray Level Notifications");
				try {
					for (RecipientGroup group : groupMap.values()) {
						List<TrayLevelNotification> notifications = new ArrayList<TrayLevelNotification>();
						try {
							LogManager.logger.getLog().info("Building Tray Level Notification for group: " + group.groupName);
							for (NetworkDevice device : deviceMap.get(group.groupId)) {
								TrayLevelNotification notification = new TrayLevelNotification(agentId);
								List<NetworkDevice> tmpList = new ArrayList<NetworkDevice>();
								tmpList.add(device);
								notification.build(group, tmpList);
								notifications.add(notification);
							}
						} catch (Exception e) {
							AgentErrorHandler.handleException(e);
							if (byGUI) {
								throw e;
							}
						}
						// A group with any failed device queues nothing and records nothing, so
						// its devices still qualify on the next call.
						if (notifications.size() == deviceMap.get(group.groupId).size()) {
							for (TrayLevelNotification notification : notifications) {
								queueManager.saveNotification(notification);
								queueManager.queueAdd(notification);
							}
							new TrayLevelNotification(agentId).setSend(deviceMap.get(group.groupId), "");
						}
					}
				} catch (Exception e) {
					AgentErrorHandler.handleException(e);
					if (byGUI) {
						throw e;
					}
				}
			}
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
		return result;
	}



	/**
	 * Persists the manual ticket first, then builds and queues a Ticket for every service group of
	 * the device with ticket recipients; the first queued one names the ticket file and the ticket
	 * is persisted again. With no such group, sync off raises a localized noRecipients error,
	 * while sync on renders the ticket for the first service group without queueing it so the
	 * ticket still gets a file name.
	 */
	@Override
	public void sendManualTicket(ManualTicket ticket) throws Exception {
		try {

			NetworkDevice device = AgentManager.getInstance()
					.getDeviceHandler(agentId)
					.getDeviceById(ticket.deviceId);

			boolean hasRecipients = false;
			ticket.ticketSender = ticket.ticketEmail;
			// printDevice is dereferenced, so the ticket's device id must name a managed printer;
			// otherwise the failure is reported and rethrown as LoggedException by the outer
			// catch.
			ticket.ticketDisplayText = device.printDevice.console.displayText();
			ticket.updateTimestamp();
			ticket.ticketDate = new Timestamp(new Date().getTime());
			RecipientGroup firstGroup = null;
			AgentManager.getInstance().getStoreHandler(agentId)
					.persistTicket(ticket, false);
			for (RecipientGroup g : device.getServiceGroups()) {
				if(firstGroup == null) {
					firstGroup = g;
				}
				try {
					if (g.getRecipientsTicket().size() > 0) {
						Ticket notification = new Ticket(agentId);
						notification.buildManualTicket(g, ticket);
						queueManager.saveNotification(notification);
						queueManager.queueAdd(notification);
						if (!hasRecipients) {
							ticket.ticketFile = FileUtils
									.getFileName(notification.bodyFile);
							ticket.updateTimestamp();
							AgentManager
									.getInstance()
									.getStoreHandler(agentId)
									.persistTicket(ticket, true);
						}
						hasRecipients = true;
					}
				} catch (Exception e) {
					// A failure for one group stops the whole ticket: it is reported with the
					// device and wrapped, and the outer catch reports and wraps it again.
					AgentErrorHandler.handleException(e, device);
					throw new LoggedException(e);
				}
			}
			if(!hasRecipients && !AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig().isSyncEnabled()) {
				throw new Exception(ThreadLocalizer.getRestLocalizer().noRecipients);
			} else if (!hasRecipients) {
				Ticket notification = new Ticket(agentId);
				notification.buildManualTicket(firstGroup, ticket);
				ticket.ticketFile = FileUtils.getFileName(notification.bodyFile);
				ticket.updateTimestamp();
				AgentManager.getInstance().getStoreHandler(agentId).persistTicket(ticket, true);
			}
			if (AgentManager.getInstance()
					.getConfigHandler(agentId).getSyncConfig().isSyncOnTicket()) {
				AgentSyncHandler.sendTicket(agentId, ticket,
						device.printDevice.alerts);
			}
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}


	/**
	 * Queues one MibWalkNotification addressed directly to the given e-mail instead of a group's
	 * recipients, with group id "0", the given subject and the walk attached under its file name.
	 * Failures are reported and rethrown as LoggedException.
	 */
	@Override
	public void sendMibWalk(String mibwalk, String eMail, String subject) throws Exception {
		try {
			MibWalkNotification notification = new MibWalkNotification(agentId);
			notification.recipientGroupId = "0";
			notification.subject = subject;
			notification.recipients = eMail;
			notification.updateTimestamp();
			notification.attachment1 = mibwalk;
			notification.attachment1Name = FileUtils.getFileName(mibwalk);
			queueManager.saveNotification(notification);
			queueManager.queueAdd(notification);
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}

	/**
	 * These getters return the live objects, not copies. calculateGlobalContingentCounters
	 * replaces the system counter with a new object, so a caller holding the old one keeps the
	 * earlier sums, while the group map is cleared and refilled in place.
	 */
	@Override
	public synchronized ClearingList getClearings() {
		return clearings;
	}

	@Override
	public synchronized PrintCounter getSystemContingentCounter() {
		return systemContingentCounter;
	}

	@Override
	public synchronized Map<String, PrintCounter> getGroupContingentCounters() {
		return groupContingentCounters;
	}


	/**
	 * Resolves templates under the agent's configured template path.
	 */
	@Override
	public FieldRenderer loadRendererTemplate(String template, String groupName, RenderType renderType) throws XMLStreamException, Exception {
		return loadRendererTemplate(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath(), template, groupName, renderType);
	}

	/**
	 * Returns null for render types other than csv and excel.
	 */
	public static FieldRenderer loadRendererTemplate(String tplPath, String template, String groupName, RenderType renderType) throws XMLStreamException, Exception {
		FieldRenderer attachmentFile = null;
		if (renderType == RenderType.csv) {
			attachmentFile = loadCSVFileTemplate(tplPath, template, groupName);
		} else if (renderType == RenderType.excel) {
			attachmentFile = loadXLSFileTemplate(tplPath, template, groupName);
		}
		return attachmentFile;
	}

	/**
	 * Prefers csvFiles/template_groupName.xml and otherwise loads csvFiles/template.xml without
	 * checking it exists. Example: template "orders" and group "east" try
	 * csvFiles/orders_east.xml, then csvFiles/orders.xml. A loaded definition passes through
	 * validateRenderTpl, which may rewrite its file.
	 */
	public static CSVFile loadCSVFileTemplate(String tplPath, String template, String groupName) throws XMLStreamException, Exception {
		CSVFile tplFile = null;
		if (new File(tplPath + "/csvFiles/" + template + "_" + groupName + ".xml").isFile()) {
			tplFile = CSVFile.loadDefinition(tplPath + "/csvFiles/" + template + "_" + groupName + ".xml");
		} else {
			tplFile = CSVFile.loadDefinition(tplPath + "/csvFiles/" + template + ".xml");
		}
		if (tplFile != null) {
			validateRenderTpl(tplFile);
		}
		return tplFile;
	}

	/**
	 * Searches four definition files, group-specific before generic and xlsFiles before csvFiles,
	 * and returns null when none exists. A found definition is validated and then gets a
	 * spreadsheet body from xlsFiles, again group-specific .xlsx before generic; with neither, it
	 * is returned without a body.
	 */
	public static XLSFile loadXLSFileTemplate(String tplPath, String template, String groupName) throws XMLStreamException, IOException {
		XLSFile tplFile = null;
		if (new File(tplPath + "/xlsFiles/" + template + "_" + groupName + ".xml").isFile()) {
			tplFile = XLSFile.loadDefinition(tplPath + "/xlsFiles/" + template + "_" + groupName + ".xml");
		} else if (new File(tplPath + "/xlsFiles/" + template + ".xml").isFile()) {
			tplFile = XLSFile.loadDefinition(tplPath + "/xlsFiles/" + template + ".xml");
		} else if (new File(tplPath + "/csvFiles/" + template + "_" + groupName + ".xml").isFile()) {
			tplFile = XLSFile.loadDefinition(tplPath + "/csvFiles/" + template + "_" + groupName + ".xml");
		} else if (new File(tplPath + "/csvFiles/" + template + ".xml").isFile()) {
			tplFile = XLSFile.loadDefinition(tplPath + "/csvFiles/" + template + ".xml");
		}
		if (tplFile != null) {
			validateRenderTpl(tplFile);
			if(new File(tplPath + "/xlsFiles/" + template + "_" + groupName + ".xlsx").isFile()) {
				tplFile.loadTemplateBody(tplPath + "/xlsFiles/" + template + "_" + groupName + ".xlsx");
			} else if(new File(tplPath + "/xlsFiles/" + template + ".xlsx").isFile()) {
				tplFile.loadTemplateBody(tplPath + "/xlsFiles/" + template +".xlsx");
			} 
		}
		return tplFile;
	}

	/**
	 * A definition whose version is missing or isn't "1.0" is set to "1.0", has its deviceId,
	 * groupId, partId, tonerId and contactId source fields retyped to String, matched
	 * case-insensitively, and is saved back to its own path. A definition already at "1.0" is left
	 * alone, so after a successful save later loads skip the rewrite.
	 */
	public static void validateRenderTpl(FieldRenderer tpl) throws XMLStreamException, IOException {
		boolean fixit = false;
		String tplVersion = tpl.getTplVersion();
		if (StringUtils.isNullOrEmpty(tplVersion)) {
			fixit = true;
		} else if (!tplVersion.equals("1.0")) {
			fixit = true;
		}
		if(fixit) {
			tpl.setTplVersion("1.0");
			for(RenderField f : tpl.getFieldList()) {
				if(f.getSourceField().equalsIgnoreCase("deviceId")) {
					f.setType(FieldTypes.String);
				}
				if(f.getSourceField().equalsIgnoreCase("groupId")) {
					f.setType(FieldTypes.String);
				}
				if(f.getSourceField().equalsIgnoreCase("partId")) {
					f.setType(FieldTypes.String);
				}
				if(f.getSourceField().equalsIgnoreCase("tonerId")) {
					f.setType(FieldTypes.String);
				}
				if(f.getSourceField().equalsIgnoreCase("contactId")) {
					f.setType(FieldTypes.String);
				}				
			}
			tpl.saveDefinition(tpl.getTplPath());
		}
	}

}
