/*
 * Builds the notification for one manual ticket from the device that the ticket names. Four row
 * templates (display, toner, manager and alert) are filled in loops. Their parsed rows are then
 * embedded into an HTML ticket document, and each alert also writes one line to an attachment file
 * through a renderer. The attachment is opened before the loops and closed before the ticket
 * document is rendered. The subject, the file paths and the group id are left in inherited fields.
 * build and setSend are empty, so buildManualTicket is the only method here that produces output.
 */
package components.agent.notifications;

import components.agent.manager.AgentManager;
import components.base.utils.StringUtils;
import components.common.contacts.Contact;
import components.common.notifications.NotificationTypes;
import components.common.templates.FieldRenderer;
import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.RenderType;
import components.core.contacts.RecipientGroup;
import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.DeviceContractTypes;
import components.core.device.tickets.ManualTicket;
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

/**
 * This class extends AgentNotificationBase
 * with the functionality to process
 * ManualTicket objects. 
 * 
 * The Class composes html input, with many String Values
 * embedded and sends them as eMail with an HTML-Body and
 * an alert attachment 
 */
public class Ticket extends AgentNotificationBase {

	/**
	 * Name of the renderer template loaded for the attachment file in buildManualTicket.
	 */
	private final String csvTemplate = "Alert";
	
	public Ticket(String agentId) {
		super(agentId);
		
		prefix = "Alert_";
		notificationType = NotificationTypes.ticket.getValue();
		// The configured alerts renderer decides the render type, and with it the format of the
		// attachment template loaded later.
		renderType = RenderType.get(AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getAlertsRenderer());
	}

	@Override
	public void build(RecipientGroup group, List<NetworkDevice> groupDevices) throws SQLException, IOException, Exception{
	}

	/**
	 * Fills the ticket HTML template and the alert attachment with the
	 * information of the device the manual ticket refers to.
	 * 
	 * @param	group			group for report, may be null
	 * @param	manualTicket	ticket which should be used to
	 * 							compose the mail
	 * @throws	SQLException
	 * @throws	IOException
	 */
	public void buildManualTicket(RecipientGroup group, ManualTicket manualTicket) throws SQLException, IOException, Exception {
		// The device is resolved through the ticket's deviceId. All displayed and attached data
		// comes from this device, not from the ticket itself.
		NetworkDevice device = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceById(manualTicket.deviceId);
		RecipientGroup managerGroup = device.getManagerGroups().get(0); // Nur Erster für die Ticketmanager (Manuelles Ticket)
		
		String groupName = "";
		// Every character except letters, digits, dot and hyphen becomes an underscore, so "Sales
		// Team/2" turns into "Sales_Team_2". Without a group, templates and export names are
		// looked up with an empty group name.
		if(group != null) {
			groupName = group.groupName.replaceAll("[^a-zA-Z0-9.-]", "_");
		}

		// Load the templates we use to render the ticket
		HTMLDoc ticketDoc = loadDocTemplate("Ticket", groupName);
		
		// Each row template collects one row per parseTemplate call, and getParsed later returns
		// all collected rows for embedding in the ticket.
		HTMLDoc managerLine = loadTableLineTemplate("ManagerLine", groupName);
		HTMLDoc tonerLine = loadTableLineTemplate("TonerLine", groupName);
		HTMLDoc displayLine = loadTableLineTemplate("DisplayLine", groupName);
		HTMLDoc alertLine = loadTableLineTemplate("AlertLine", groupName);

		// The attachment renderer is cast to IORenderer below to open, write and close the file.
		FieldRenderer attachmentFile = AgentManager.getInstance().getNotificationHandler(agentId).loadRendererTemplate(csvTemplate, groupName, renderType);
		attachmentFile.setReportName(getExportName());

		// open the attachment file
		String attachmentName = "";

		// The attachment file on disk and the HTML body below both use a name built from the
		// ticket id and the sanitized group name.
		attachmentName = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getAttachmentPath() + "/" + getExportFileName(manualTicket.ticketId , groupName);

		// open the ticket we use for sending the mail
		String docName = "";
		docName = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTicketPath() + "/" + getExportName(manualTicket.ticketId , groupName) + ".html";

		((IORenderer)attachmentFile).openOut(attachmentName);
		
		// Display
		int i = 1;
		// Rows are numbered from 1 through the shared counter i, which is reset before each
		// section.
		for(String d : device.printDevice.console.displayLines) {
			displayLine.clearFieldValues();
			displayLine.setFieldValueBySourceName("id", i);
			displayLine.setFieldValueBySourceName("displayLine", d);
			displayLine.parseTemplate();
			
			i++;
		}
		
		// Toner
		i = 1;
		for(Toner t : device.printDevice.toners) {
			tonerLine.clearFieldValues();
			tonerLine.fillFieldValues(t, null);
			tonerLine.setFieldValueBySourceName("id", i);
			// Max Level of Toner replaces level
			tonerLine.fillFieldValues(t.tonerLevels.getMaxLevel(), null);
			
			// Clears the SupplyPart fields set by the earlier fills, so the part values filled
			// next start from empty.
			tonerLine.clearFieldValues("SupplyPart");
			tonerLine.fillFieldValues(t.getPart(), null);
			tonerLine.setFieldValueBySourceName("tonerColorDesc", t.tonerColorDesc());
			tonerLine.setFieldValueBySourceName("tonerColorName", t.tonerColorName());
			tonerLine.parseTemplate();
			
			i++;
		}

		// Manager
		i = 1;
		// Only the ticket recipients of the first manager group become manager rows.
		for(Contact c : managerGroup.getRecipientsTicket()) {
			managerLine.clearFieldValues();
			managerLine.fillFieldValues(c, null);
			managerLine.setFieldValueBySourceName("id", i);
			managerLine.setFieldValueBySourceName("fqName", c.fqName());
			managerLine.setFieldValueBySourceName("fqName2", c.fqName2());
			managerLine.setFieldValueBySourceName("fqName3", c.fqName3());
			
			managerLine.parseTemplate();
			
			i++;
		}

		//Alerts
		i = 1;
		// Each alert yields one HTML row and one attachment line, and i numbers only the HTML
		// rows.
		for(DeviceAlert a : device.printDevice.alerts) {
			// prepare the row
			alertLine.clearFieldValues();
			alertLine.setFieldValueBySourceName("id", i);
			alertLine.setFieldValueBySourceName("alertCode", a.alertCode);
			alertLine.setFieldValueBySourceName("alertCodeDesc", a.alertCodeDesc());
			alertLine.setFieldValueBySourceName("alertsubUnitDesc", a.getSubUnitDesc());

			alertLine.setFieldValueBySourceName("alertLevelDesc", a.alertLevelDesc());
			
			alertLine.setFieldValueBySourceName("alertDescription", a.alertDescription);
			
			// finally parse the alertline into the list of alert lines
			alertLine.parseTemplate();
			
			// Clearing first keeps values from the previous alert's attachment line out of this
			// one.
			attachmentFile.clearFieldValues();
			
			// one attachment line per alert
			Contact contact = device.getContact();
			Contact manager = device.getManager();
			
			attachmentFile.fillFieldValues(device, null);
			attachmentFile.fillFieldValues(device.printDevice, null);
			attachmentFile.fillFieldValues(a, null);
			attachmentFile.fillFieldValues(device.getGroup(), null);
			// The prefixes "customer", "location" and "manager" keep fields of the same contact
			// type apart in the attachment.
			attachmentFile.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");
			attachmentFile.fillFieldValues(contact, "location");
			attachmentFile.fillFieldValues(manager, "manager");
			attachmentFile.setFieldValueBySourceName("manager", "fqName", manager.fqName());
			attachmentFile.setFieldValueBySourceName("manager", "fqName2", manager.fqName2());
			attachmentFile.setFieldValueBySourceName("manager", "fqName3", manager.fqName3());
			attachmentFile.setFieldValueBySourceName("", "contractTypeName", DeviceContractTypes.get(device.contractType).getDisplayValue());			
			((IORenderer)attachmentFile).renderLine();
			
			i++;
		}
		
		((IORenderer)attachmentFile).closeOut();
				
		// render the ticket document
		ticketDoc.open(docName);
		ticketDoc.fillFieldValues(device, null);
		ticketDoc.fillFieldValues(device.printDevice, null);
		// Only the highest ReadOut counter is shown, under the "counter" prefix.
		PrintCounter counter = device.printDevice.counters.getMaxCounter(CounterTypes.ReadOut);
		ticketDoc.fillFieldValues(counter, "counter");
		ticketDoc.fillFieldValues(manualTicket, "ticket");
        ticketDoc.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "");
		Contact contact = device.getContact();
		String phone = "";
		// The phone is appended in parentheses only when present, e.g. "Main St 1 (12345)".
		if(!StringUtils.isNullOrEmpty(contact.phone)) {
			phone = " (" + contact.phone + ")";
		}
		ticketDoc.setFieldValueBySourceName("addressPart1", contact.getAddressPart1() + phone);
		ticketDoc.setFieldValueBySourceName("addressPart2", contact.getAddressPart2());
		// Embeds the rows collected by the loops above, so those loops have to finish before this
		// point.
		ticketDoc.setFieldValueBySourceName("display", displayLine.getParsed());
		ticketDoc.setFieldValueBySourceName("toners", tonerLine.getParsed());
		ticketDoc.setFieldValueBySourceName("managers", managerLine.getParsed());
		ticketDoc.setFieldValueBySourceName("alerts", alertLine.getParsed());
		ticketDoc.setFieldValueBySourceName("", "contractTypeName", DeviceContractTypes.get(device.contractType).getDisplayValue());			

		// The subject is parsed from subjectTpl with the same field values before the body itself
		// is parsed and written.
		subject = ticketDoc.parseTemplate(subjectTpl);
		ticketDoc.parseTemplate();
		ticketDoc.setHtmlLinefeeds();
		ticketDoc.renderParsed();
		ticketDoc.close();
		
		// Without a group, recipientGroupId keeps its previous value.
		if(group != null) {
			recipientGroupId = group.groupId;
		}
		bodyFile = docName;
		attachment1 = attachmentName;	
		// The displayed attachment name comes from the no-argument getExportFileName, unlike the
		// file on disk, whose name includes the ticket id and group.
		attachment1Name = getExportFileName();
	}
	
	/**
	 * Nothing is done here, since building and sending depend only on the fields set by
	 * buildManualTicket.
	 */
	@Override
	public void setSend(List<NetworkDevice> groupDevices, String id) throws SQLException, IOException, Exception {
		// Nothing to do
	}
}
