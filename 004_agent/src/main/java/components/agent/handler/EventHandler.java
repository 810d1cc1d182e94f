package components.agent.handler;

import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.common.events.FleetEventLevel;
import components.common.events.FleetEventTypes;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.events.DeviceEvent;
import components.core.interfaces.IEventHandler;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * Provides occurring Events within this application.
 */
public class EventHandler implements IEventHandler {

	/**
	 * Agent ID for this EventHandler instance.
	 */
	protected String agentId;

	/**
	 * Private constructor, instances are created by getNewInstance.
	 */
	private EventHandler() {
	}

	/**
	 * Returns a new instance of the EventHandler.
	 * 
	 * @return IEventHandler object.
	 * @throws Exception
	 */
	public static IEventHandler getNewInstance(String agentId) throws Exception {
		EventHandler instance = new EventHandler();
		instance.agentId = agentId;
		return (IEventHandler) instance;
	}

	/**
	 * Sets the reviewed state for the given event.
	 * 
	 * @param event    DeviceEvent to handle.
	 * @param reviewed Boolean value, true sets this event to reviewed.
	 * @throws Exception
	 */
	public void setReviewedState(DeviceEvent event, boolean reviewed) throws Exception {
		if (reviewed) {
			event.reviewed = true;
			event.updateReviewedTimestamp();
			persistEvent(event);
		} else {
			event.reviewed = false;
			event.reviewedDate = null;
			persistEvent(event);
		}
	}

	/**
	 * Adds an order-has-been-suppressed Event for the given Device.
	 * 
	 * @param device       NetworkDevice for this action.
	 * @param toner        Toner for this action.
	 * @param level        TonerLevel object.
	 * @param counter      PrintCounter object for this action.
	 * @param pagesSupply  Current pages printed for suppress supply.
	 * @param pagesLast    Current pages printed for last order.
	 * @param pagesDone    Current pages printed since last supply.
	 * @param packOrder    True, if the originating Order was a PackOrder.
	 * @throws Exception
	 */
	@Override
	public void addOrderSuppressed(NetworkDevice device, Toner toner, TonerLevel level, PrintCounter counter,
			long pagesSupply, long pagesLast, long pagesDone, boolean packOrder) throws Exception {
		if (device.inactive)
			return;
		DeviceEvent event = new DeviceEvent(agentId, device);

		event.eventLevel = FleetEventLevel.warning.getValue();
		event.eventType = FleetEventTypes.orderSuppressed.getValue();
		if (packOrder) {
			event.eventType = FleetEventTypes.packOrderSuppressed.getValue();
		}
		event.tonerId = toner.tonerId;
		event.counterId = counter.counterId;
		event.newVal1 = String.format("%d%%", level.tonerPercentLevel);
		event.tonerLevelId = level.tonerLevelId;
		event.counter1 = pagesSupply;
		event.counter2 = pagesLast;
		event.counter3 = pagesDone;
		event.buildEventDescription(toner);
		event.updateEventTimestamp();
		persistEvent(event);

		AgentManager.getInstance().getNotificationHandler(agentId).notifyEvent(event, device, toner);
	}

	/**
	 * Adds a change-has-been-suppressed Event for the given Device.
	 * 
	 * @param device       NetworkDevice for this action.
	 * @param toner        Toner for this action.
	 * @param level        TonerLevel object.
	 * @param counter      PrintCounter object for this action.
	 * @param pagesSupply  Current pages printed for suppress change.
	 * @param pagesLast    Current pages printed for last change.
	 * @param pagesDone    Current pages printed since last change.
	 * @param noPrevOrder  True, if no previous order can be found.
	 * @throws Exception
	 */
	@Override
	public void addChangeSuppressed(NetworkDevice device, Toner toner, TonerLevel level, PrintCounter counter,
			long pagesSupply, long pagesLast, long pagesDone, boolean noPrevOrder) throws Exception {
		if (device.inactive)
			return;
		DeviceEvent event = new DeviceEvent(agentId, device);

		event.eventLevel = FleetEventLevel.warning.getValue();
		event.eventType = FleetEventTypes.changeSuppressed.getValue();
		if (noPrevOrder) {
			event.eventType = FleetEventTypes.changeSuppressedNoOrder.getValue();
		}
		event.tonerId = toner.tonerId;
		event.counterId = counter.counterId;
		event.newVal1 = String.format("%d%%", level.tonerPercentLevel);
		event.tonerLevelId = level.tonerLevelId;
		event.counter1 = pagesSupply;
		event.counter2 = pagesLast;
		event.counter3 = pagesDone;
		event.buildEventDescription(toner);
		event.updateEventTimestamp();
		persistEvent(event);

		AgentManager.getInstance().getNotificationHandler(agentId).notifyEvent(event, device, toner);
	}

	/**
	 * Adds a inconsistent downward level has been found event for the given Device.
	 * 
	 * @param device       NetworkDevice for this action.
	 * @param toner        Toner for this action.
	 * @param level        TonerLevel object.
	 * @param counter      PrintCounter object for this action.
	 * @param tonerLevelNew Current level in percent for this Toner supply.
	 * @param tonerLevelOld Old level in percent for this Toner supply.
	 * @param pagesDone    Current pages printed since last supply.
	 * @throws Exception
	 */
	public void addInconsistentLevelDown(NetworkDevice device, Toner toner, TonerLevel level, PrintCounter counter,
			int tonerLevelNew, int tonerLevelOld, long pagesDone) throws Exception {
		if (device.inactive)
			return;
		DeviceEvent event = new DeviceEvent(agentId, device);

		event.eventLevel = FleetEventLevel.warning.getValue();
		event.eventType = FleetEventTypes.inconsistentLevelDown.getValue();
		event.tonerId = toner.tonerId;
		if (counter != null) {
			event.counterId = counter.counterId;
		}
		event.newVal1 = String.format("%d%%", tonerLevelNew);
		event.oldVal1 = String.format("%d%%", tonerLevelOld);
		event.tonerLevelId = level.tonerLevelId;
		event.counter3 = pagesDone;
		event.buildEventDescription(toner);
		event.updateEventTimestamp();
		persistEvent(event);

		AgentManager.getInstance().getNotificationHandler(agentId).notifyEvent(event, device, toner);
	}

	/**
	 * Adds a inconsistent upward level has been found event for the given Device.
	 * 
	 * @param device       NetworkDevice for this action.
	 * @param toner        Toner for this action.
	 * @param level        TonerLevel object.
	 * @param counter      PrintCounter object for this action.
	 * @param tonerLevelNew Current level in percent for this Toner supply.
	 * @param tonerLevelOld Old level in percent for this Toner supply.
	 * @param pagesDone    Current pages printed since last supply.
	 * @throws Exception
	 */
	public void addInconsistentLevelUp(NetworkDevice device, Toner toner, TonerLevel level, PrintCounter counter,
			int tonerLevelNew, int tonerLevelOld, long pagesDone) throws Exception {
		if (device.inactive)
			return;
		DeviceEvent event = new DeviceEvent(agentId, device);

		event.eventLevel = FleetEventLevel.warning.getValue();
		event.eventType = FleetEventTypes.inconsistentLevelUp.getValue();
		event.tonerId = toner.tonerId;
		if (counter != null) {
			event.counterId = counter.counterId;
		}
		event.newVal1 = String.format("%d%%", tonerLevelNew);
		event.oldVal1 = String.format("%d%%", tonerLevelOld);
		event.tonerLevelId = level.tonerLevelId;
		event.counter3 = pagesDone;
		event.buildEventDescription(toner);
		event.updateEventTimestamp();
		persistEvent(event);

		AgentManager.getInstance().getNotificationHandler(agentId).notifyEvent(event, device, toner);
	}

	/**
	 * Adds a device-has-been-added event for the given Device.
	 * 
	 * @param device NetworkDevice for this action.
	 * @throws Exception
	 */
	@Override
	public void addDeviceAdded(NetworkDevice device) throws Exception {
		DeviceEvent event = new DeviceEvent(agentId, device);

		event.eventLevel = FleetEventLevel.info.getValue();
		event.eventType = FleetEventTypes.deviceAdded.getValue();
		event.buildEventDescription(device);
		event.updateEventTimestamp();

		AgentManager.getInstance().getNotificationHandler(agentId).notifyEvent(event, device, null);
	}

	/**
	 * Adds a device-has-been-deleted event for the given Device.
	 * 
	 * @param device NetworkDevice for this action.
	 * @throws Exception
	 */
	@Override
	public void addDeviceDeleted(NetworkDevice device) throws Exception {
		DeviceEvent event = new DeviceEvent(agentId, device);

		event.eventLevel = FleetEventLevel.info.getValue();
		event.eventType = FleetEventTypes.deviceDeleted.getValue();
		event.buildEventDescription(device);
		event.updateEventTimestamp();
		persistEvent(event);

		AgentManager.getInstance().getNotificationHandler(agentId).notifyEvent(event, device, null);
	}

	/**
	 * Adds a device could not be validated event for the given Device.
	 * 
	 * @param device NetworkDevice for this action.
	 * @param oldMac Old MAC address for this device.
	 * @param newMac New MAC address for this device.
	 * @param oldSerial Old Serial for this device.
	 * @param newSerial New Serial for this device.
	 * @throws Exception
	 */
	public void addDeviceValidation(NetworkDevice device, String oldMac, String newMac, String oldSerial,
			String newSerial) throws Exception {
		if (device.inactive)
			return;
		DeviceEvent event = new DeviceEvent(agentId, device);

		event.eventLevel = FleetEventLevel.error.getValue();
		event.eventType = FleetEventTypes.deviceValidation.getValue();
		event.oldVal1 = oldMac;
		event.newVal1 = newMac;
		event.oldVal2 = oldSerial;
		event.newVal2 = newSerial;
		event.buildEventDescription(device);
		event.updateEventTimestamp();
		persistEvent(event);

		AgentManager.getInstance().getNotificationHandler(agentId).notifyEvent(event, device, null);
	}

	/**
	 * Adds a device cannot be accessed event for the given Device.
	 * 
	 * @param device NetworkDevice for this action.
	 * @param since  null, or Timestamp of the last data query.
	 * @throws Exception
	 */
	@Override
	public void addDeviceNotAccessible(NetworkDevice device, Timestamp since) throws Exception {

		if (device.inactive)
			return;
		DeviceEvent event = new DeviceEvent(agentId, device);

		event.eventLevel = FleetEventLevel.warning.getValue();
		event.eventType = FleetEventTypes.deviceNotAccessible.getValue();
		if (since != null) {
			event.newVal1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(since);
		}
		event.buildEventDescription(device);
		event.updateEventTimestamp();
		persistEvent(event);

		AgentManager.getInstance().getNotificationHandler(agentId).notifyEvent(event, device, null);
	}

	/**
	 * Persists the given DeviceEvent through the StoreHandler of this Agent.
	 * 
	 * @param event DeviceEvent object to persist.
	 * @throws Exception
	 */
	private void persistEvent(DeviceEvent event) throws Exception {
		event.updateTimestamp();
		IStoreHandler store = AgentManager.getInstance().getStoreHandler(agentId);
		store.persistEvent(event, false);
	}

}
