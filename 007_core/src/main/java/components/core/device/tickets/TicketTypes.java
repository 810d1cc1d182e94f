/*
 * Ticket kinds whose ordinal serves as the stored integer value.
 */
package components.core.device.tickets;

import components.core.locale.ThreadLocalizer;

public enum TicketTypes {
	manualTicket, alertTicket, unknownTicketType;

	public int getValue() {
		return this.ordinal();
	}

	/**
	 * Numbers without a matching kind map to unknownTicketType; for example, get(1) gives
	 * alertTicket and get(7) gives unknownTicketType.
	 */
	public static TicketTypes get(int value) {
		for (TicketTypes l : TicketTypes.values()) {
			if (l.ordinal() == value)
				return l;
		}

		return TicketTypes.unknownTicketType;

	}

	public String getDisplayValue() {
		return ThreadLocalizer.getEnumLocalizer().translate(this);
	}
}
