package components.core.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.utils.StringUtils;
import components.common.events.FleetEvent;
import components.common.events.FleetEventTypes;
import components.common.locale.ThreadLocalizer;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChangesList;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.manager.AgentManager;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Diese Klasse kapselt ein Ereignis im Netzwerk.
 *
 */
@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown=true)
public class DeviceEvent extends FleetEvent {

	public String deviceId;

	// Die ID des Toners
	public String tonerId;

	/**
	 * These defaults only remain for events built without a device; the device constructor
	 * overwrites them.
	 */
	public String name = "";

	public String hostName = "";

	public String ipAddress = "";

	public String manufacturer = "";

	public String model = "";

	public String location = "";

	public String groupId = "0";

	public String contactId = "-1";

	public String serviceId = "";

	public String inventoryNo = "";

	public String serialNo = "";
	
	public int tonerLevelId = 0;

	public int counterId = 0;

	// Zähler 1
	public long counter1 = 0;

	// Zähler 2
	public long counter2 = 0;

	// Zähler 3
	public long counter3 = 0;

	public String newVal1 = "";

	public String oldVal1 = "";

	public String newVal2 = "";

	public String oldVal2 = "";

	/**
	 * Konstruktor: Übernimmt die Daten des übergebenen Device.
	 */
	public DeviceEvent(String agentId, NetworkDevice device) throws InterruptedException {
		super(agentId);
		
		// With a null device all fields keep their defaults and deviceId stays null.
		if (device!=null) {
			this.deviceId = device.deviceId;
			this.name = device.name;
			this.hostName = device.hostName;
			this.ipAddress = device.ipAddress;
			this.manufacturer = device.manufacturer;
			this.model = device.model;
			this.location = device.location;
			this.groupId = device.groupId;
			this.serviceId = device.printDevice.serviceId;
			this.inventoryNo = device.printDevice.inventoryNo;
			this.serialNo = device.printDevice.serialNo;
			this.contactId = device.contactId;
		}
	}

	/**
	 * Konstruktor.
	 * 
	 * @param agentId Agent Id
	 */
	public DeviceEvent(String agentId) {
		super(agentId);
	}

	/**
	 * Standard Konstruktor.
	 */
	protected DeviceEvent() {
		super();
	}

	/**
	 * Erzeugt eine sprechende Beschreibung des Events.
	 * 
	 * @param eventObject Referenz auf das Eventobjekt
	 */
	public void buildEventDescription(Object eventObject) throws Exception {
		// expectedPages is the smaller of the two counters; counter1=5000 and counter2=3200 give
		// 3200.
		long expectedPages = counter1>counter2 ?  counter2 : counter1;
		
		Toner toner = null;
		NetworkDevice device = null;
		
		if (eventObject!=null) {
			// An eventObject that is neither a Toner nor a NetworkDevice is ignored, and both are
			// resolved from the stored ids instead.
			if (eventObject instanceof Toner)
				toner = (Toner) eventObject;
			if (eventObject instanceof NetworkDevice) 
				device = (NetworkDevice) eventObject;
		}
		
		// Without a passed device, the device is looked up by deviceId through this agent's device
		// handler; a null or empty deviceId skips the lookup and leaves device null.
		if (device==null && !StringUtils.isNullOrEmpty(deviceId)) 
			device = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceById(deviceId);
		
		// The toner can only be found through the device's print device, so a tonerId without a
		// resolvable device leaves toner null.
		if (toner==null && !StringUtils.isNullOrEmpty(tonerId) && device!=null && device.printDevice!=null) 
			toner = device.printDevice.toners.getById(tonerId);

		switch (FleetEventTypes.get(eventType)) {
		case changeSuppressed:
			// If no toner or device was found, objectDescription keeps its previous value and the
			// format below still uses it.
			if (toner!=null) {
				buildObjectDescription(toner);
			}
			// The argument order (description, expected pages, counter3) must match the
			// placeholders of the localized format string.
			eventDescription = String.format(ThreadLocalizer.getRestLocalizer().changeSuppressed, objectDescription, expectedPages, counter3);
			break;
		case changeSuppressedNoOrder:
			if (toner!=null) {
				buildObjectDescription(toner);
			}
			eventDescription = String.format(ThreadLocalizer.getRestLocalizer().changeSuppressedNoOrder, objectDescription, expectedPages, counter3);
			break;
		case deviceAdded:
			if (device!=null) {
				buildObjectDescription(device);
			}
			eventDescription = String.format(ThreadLocalizer.getRestLocalizer().deviceAdded, objectDescription);
			break;
		case deviceDeleted:
			if (device!=null) {
				buildObjectDescription(device);
			}
			eventDescription = String.format(ThreadLocalizer.getRestLocalizer().deviceDeleted, objectDescription);
			break;
		case deviceNotAccessible:
			if (device!=null) {
				buildObjectDescription(device);
			}
			eventDescription = String.format(ThreadLocalizer.getRestLocalizer().deviceNotAccessible, objectDescription, newVal1);
			break;
		case inconsistentLevelDown:
			if (toner!=null) {
				buildObjectDescription(toner);
			}
			eventDescription = String.format(ThreadLocalizer.getRestLocalizer().inconsistentLevelDown, objectDescription, oldVal1, newVal1, counter3);
			break;
		case inconsistentLevelUp:
			if (toner!=null) {
				buildObjectDescription(toner);
			}
			eventDescription = String.format(ThreadLocalizer.getRestLocalizer().inconsistentLevelUp, objectDescription, oldVal1, newVal1);
			break;
		case orderSuppressed:
			if (toner!=null) {
				buildObjectDescription(toner);
			}
			eventDescription = String.format(ThreadLocalizer.getRestLocalizer().orderSuppressed, objectDescription, expectedPages, counter3);
			break;
		case packOrderSuppressed:
			if (toner!=null) {
				buildObjectDescription(toner);
			}
			eventDescription = String.format(ThreadLocalizer.getRestLocalizer().packOrderSuppressed, objectDescription, expectedPages, counter3);
			break;
		case deviceValidation:
			if (device!=null) {
				buildObjectDescription(device);
			}
			// The deviceValidation format string takes the old and new values interleaved:
			// oldVal2, oldVal1, newVal2, newVal1.
			eventDescription = String.format(ThreadLocalizer.getRestLocalizer().deviceValidation, objectDescription, oldVal2, oldVal1, newVal2, newVal1);
			break;
		// Event types not listed leave eventDescription unchanged.
		default:
			break;
		}
		
	}

	/**
	 * Ermittelt alle geänderten Feldwerte aus dieser und der übergebenen Instanz von DeviceEvent.
	 * 
	 * @param origEvent Referenz auf Original des aktuellen Event Datensatzes
	 * @param userId Userkontext mit Beschränkungen
	 * @return Liste mit den Feldwerten, jedes Objekt enthält zusätzlich den Feldwert der 2. Instanz
	 */
	public ObjectChangesList buildChangesList(DeviceEvent origEvent, String userId) throws NoSuchFieldException, SecurityException, IllegalAccessException {
		// origEvent is passed as the first and this event as the second instance, keyed by this
		// event's eventId.
		return ObjectChangesList.buildChangesList(eventId, origEvent, this, userId);
	}

	/**
	 * Synchronisiert die Eigenschaften, die im Vergleich zwischen lokaler und remote
	 * Version verändert wurden.
	 * 
	 * @param origEvent Original Event
	 * @param origChangeList Änderungsliste des Original Events
	 * @param changedChangeList Änderungsliste dieses Events
	 * @return true, wenn Änderungen übernommen wurden
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws NoSuchFieldException
	 * @throws InterruptedException 
	 */
	public boolean syncPropertyChanges(DeviceEvent origEvent, ObjectChangesList origChangeList, ObjectChangesList changedChangeList) 
			throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
		boolean changed = false;
		
			// Änderungen von der Fremdversion mit der lokalen Version abgleichen
			changed |= ObjectChangesList.syncPropertyChanges(origEvent, origChangeList.getMaxChanges(origEvent.eventId, "DeviceEvent"), this, changedChangeList.getMaxChanges(this.eventId, "DeviceEvent"
					));

		return changed;
	}

	/**
	 * Erzeugt eine sprechende Beschreibung aus den Daten des Toners.
	 * 
	 * @param toner Objekt der Klasse Toner
	 */
	public void buildObjectDescription(Toner toner) {
		if (toner!=null) {
			// A tonerDescription "T1" with color name "Cyan" gives "T1 (Cyan)".
			objectDescription = toner.tonerDescription + " (" + toner.getColorName() + ")";
		}
	}

	/**
	 * Erzeugt eine sprechende Beschreibung aus den Daten des Device.
	 * 
	 * @param device Netzwerk Device
	 */
	public void buildObjectDescription(NetworkDevice device) {
		if (device!=null) {
			objectDescription = device.manufacturer + " - " + device.model + " mit IP: " + device.ipAddress ;
		}
	}

}
