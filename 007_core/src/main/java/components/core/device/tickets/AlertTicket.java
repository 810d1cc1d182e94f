/*
 * Builds an alert ticket from a device alert, copying its alert details and stamping the current
 * time and the agent's short name as user.
 */
package components.core.device.tickets;

import components.base.branding.Branding;
import components.core.device.DeviceAlert;

import java.sql.Timestamp;
import java.util.Date;

public class AlertTicket extends Ticket {

	public AlertTicket(DeviceAlert alert) {
		this.ticketType = TicketTypes.alertTicket.ordinal();
		this.deviceId = alert.deviceId;
		this.ticketUser = Branding.agentShortName;
		this.ticketDate = new Timestamp(new Date().getTime());
		// Joins code, code description and alert description; for example, code 12 with
		// description Jam and detail Tray 2 gives "12 - Jam [Tray 2]".
		this.ticketText = alert.alertCode + " - " + alert.alertCodeDesc() + " [" + alert.alertDescription + "]";
		this.ticketAlertCode = alert.alertCode;
		this.ticketAlertCodeDesc = alert.alertCodeDesc();
		this.ticketDisplayText = alert.displayText;
		this.ticketServerityLevel = alert.alertLevel;
		this.ticketTrainingLevel = alert.alertTrainingLevel;
		this.ticketAlertGroup = alert.alertGroup;
		this.ticketAlertLocation = alert.alertLocation;
		this.ticketAlertGroupIndex = alert.alertGroupIndex;
		this.ticketAlertGroupIndex = alert.alertGroupIndex;
	}

}
