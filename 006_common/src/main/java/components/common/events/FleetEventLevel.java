/*
 * Maps fleet event levels, ordered by rising severity from 0 to 4, to their stored int values and
 * to English or German display text. The text is chosen by the calling thread's language in
 * BaseThreadLocalizer.
 */
package components.common.events;

import components.common.locale.BaseThreadLocalizer;

import java.util.Arrays;

// Level of a fleet event
public enum FleetEventLevel {
	unknown(0, "Unknown", "Unbekannt"),
	info(1, "Info", "Info"),
	warning(2, "Warning", "Warnung"),
	error(3, "Error", "Fehler"),
	criticalError(4, "Critical Error", "Kritischer Fehler");

	private final int value;
	private final String text;
	private final String textDE;

	private FleetEventLevel(int value, String text, String textDE) {
		this.value = value;
		this.text = text;
		this.textDE = textDE;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name();
	}

	public String getDisplayValue() {
		return BaseThreadLocalizer.isGerman() ? textDE : text;
	}

	/**
	 * Linear lookup of a stored value. Any value without a level, such as 7 or -1, yields unknown
	 * rather than null.
	 */
	public static FleetEventLevel get(int value) {
		for (FleetEventLevel l : values()) {
			if (l.value == value) {
				return l;
			}
		}
		return unknown;
	}

	// the levels offered in the GUI
	public static FleetEventLevel[] visibleValues() {
		return Arrays.stream(values()).filter(l -> l != unknown).toArray(FleetEventLevel[]::new);
	}
}
