/*
 * Maps fleet event types to stored int values, to English or German display text picked by the
 * calling thread's language, and to one bit each in an int mask. get turns stored ints back into
 * types, and visibleValues leaves out unknownEvent for selection lists.
 */
package components.common.events;

import components.common.locale.BaseThreadLocalizer;

import java.util.Arrays;

// Types of fleet events; each type also has a bit flag for a device's eventState
public enum FleetEventTypes {
	unknownEvent(0, "Unknown event", "Unbekanntes Ereignis"),
	deviceAdded(1, "Device added", "Gerät hinzugefügt"),
	deviceDeleted(2, "Device deleted", "Gerät gelöscht"),
	deviceNotAccessible(3, "Device not accessible", "Gerät nicht erreichbar"),
	deviceValidation(4, "Device validation failed", "Geräteprüfung fehlgeschlagen"),
	inconsistentLevelDown(5, "Inconsistent level drop", "Inkonsistenter Füllstandsabfall"),
	inconsistentLevelUp(6, "Inconsistent level rise", "Inkonsistenter Füllstandsanstieg"),
	orderSuppressed(7, "Order suppressed", "Bestellung unterdrückt"),
	packOrderSuppressed(8, "Pack order suppressed", "Paketbestellung unterdrückt"),
	changeSuppressed(9, "Supply change suppressed", "Wechsel unterdrückt"),
	changeSuppressedNoOrder(10, "Supply change without order suppressed", "Wechsel ohne Bestellung unterdrückt"),
	generalError(11, "General error", "Allgemeiner Fehler"),
	mailBounced(12, "Mail bounced", "Mail unzustellbar"),
	mailTransportError(13, "Mail transport error", "Fehler beim Mailversand"),
	supplyChanged(14, "Supply changed", "Verbrauchsmaterial gewechselt"),
	supplyOrdered(15, "Supply ordered", "Verbrauchsmaterial bestellt"),
	syncError(16, "Sync error", "Synchronisationsfehler");

	private final int value;
	private final String text;
	private final String textDE;

	private FleetEventTypes(int value, String text, String textDE) {
		this.value = value;
		this.text = text;
		this.textDE = textDE;
	}

	public int getValue() {
		return value;
	}

	/**
	 * The bit position equals the value, so supplyChanged (14) gives 1 << 14 = 16384, and several
	 * flags combined with | fit in one int. Values must stay below 32, because Java masks the
	 * shift count and 1 << 32 equals 1 << 0.
	 */
	public int getFlag() {
		return 1 << value;
	}

	public String getName() {
		return name();
	}

	public String getDisplayValue() {
		return BaseThreadLocalizer.isGerman() ? textDE : text;
	}

	/**
	 * Unknown values such as 99 fall back to unknownEvent, never to null.
	 */
	public static FleetEventTypes get(int value) {
		for (FleetEventTypes t : values()) {
			if (t.value == value) {
				return t;
			}
		}
		return unknownEvent;
	}

	// the types offered in the GUI
	public static FleetEventTypes[] visibleValues() {
		return Arrays.stream(values()).filter(t -> t != unknownEvent).toArray(FleetEventTypes[]::new);
	}
}
