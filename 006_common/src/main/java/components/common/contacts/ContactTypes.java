/*
 * Maps contact kinds to their stored numbers and to an English or German label, chosen by
 * BaseThreadLocalizer.isGerman().
 */
package components.common.contacts;

import components.common.locale.BaseThreadLocalizer;

// Kinds of contacts: the agent's client and customer, recipients (supplier, manager, other) and locations
public enum ContactTypes {
	Unknown(0, "Unknown", "Unbekannt"),
	Client(1, "Client", "Mandant"),
	Customer(2, "Customer", "Kunde"),
	Supplier(3, "Supplier", "Lieferant"),
	Manager(4, "Manager", "Betreuer"),
	Other(5, "Other", "Sonstige"),
	Location(6, "Location", "Standort");

	private final int value;
	private final String text;
	private final String textDE;

	private ContactTypes(int value, String text, String textDE) {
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

	public static ContactTypes get(int value) {
		for (ContactTypes t : values()) {
			if (t.value == value) {
				return t;
			}
		}
		// A number without a constant, such as 9, falls back to Unknown rather than null.
		return Unknown;
	}

	// the recipient types a user can choose
	public static ContactTypes[] publicValues() {
		// Builds a new array on each call; Unknown, Client, Customer and Location are left out.
		return new ContactTypes[] { Supplier, Manager, Other };
	}
}
