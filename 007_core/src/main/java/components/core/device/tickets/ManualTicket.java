/*
 * A hand-made ticket: typed as manual, with a fixed alert code and the field-service training
 * level.
 */
package components.core.device.tickets;

import components.core.device.enums.AlertTrainingLevels;

public class ManualTicket extends Ticket {
	public ManualTicket() {
		this.ticketType = TicketTypes.manualTicket.ordinal();
		this.ticketAlertCode = 9999;
		this.ticketTrainingLevel = AlertTrainingLevels.fieldService.getValue();
	}

}
