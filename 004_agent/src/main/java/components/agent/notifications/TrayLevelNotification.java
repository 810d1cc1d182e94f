package components.agent.notifications;

import components.agent.manager.AgentManager;
import components.common.notifications.NotificationTypes;
import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.HTMLTable;
import components.core.contacts.RecipientGroup;
import components.core.device.InputTray;
import components.core.device.NetworkDevice;
import components.core.locale.ThreadLocalizer;
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

/**
 * This class extends AgentNotificationBase
 * with the functionality to process
 * NetworkDevice objects, which have one 
 * or more empty or low level trays 
 * 
 * The Class composes html input, with many String Values
 * embedded and sends them as eMail with an HTML-Body 
 */
public class TrayLevelNotification extends AgentNotificationBase {
	// we need 2 templates, one for the inner table and one for the
	// complete mailbody
	private final String tableTemplate = "TrayLevel";	// name of the inner-table-template used for the mail
	private final String bodyTemplate = "TrayLevel"; 	// name of the deviceSpecific mail template
	
	public TrayLevelNotification(String agentId) {
		super(agentId);

		this.notificationType = NotificationTypes.trayLevelNotification.getValue();
		prefix = "TrayLevel_";
	}

	/**
	 * Fills an HTML template with the tray information of the first
	 * device in groupDevices.
	 * 
	 * @param	group			group for report
	 * @param 	groupDevices	List of devices which should be used to
	 * 							compose the mail body.
	 * @throws	SQLException
	 * @throws	IOException
	 */
	@Override
	public void build(RecipientGroup group, List<NetworkDevice> groupDevices) throws SQLException, IOException, Exception {
		String groupName = group.groupName.replaceAll("[^a-zA-Z0-9.-]", "_");

		HTMLDoc bodyFile = loadDocTemplate(bodyTemplate, groupName);
		HTMLTable tableFile = loadBodyTableTemplate(tableTemplate, groupName);

		NetworkDevice d = groupDevices.get(0);
		
		String bodyName = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getNotificationPath() + "/" + getExportName(d, groupName) + ".html";
		
		tableFile.setStringWriter(true);
		tableFile.open("");
		
		// Tags for the TableStart und TableEnd will be set by the HtmlTableRenderer itself, via the Layout value
		tableFile.renderTableStart("");
		// the header templatestring holds final html-colGroup and colHeader sections for the
		// html table
		tableFile.renderTableHeader();

		d.getWriteLock();
		try {
			bodyFile.fillFieldValues(d, null);
			bodyFile.fillFieldValues(d.printDevice, null);
			tableFile.fillFieldValues(d, null);
			tableFile.fillFieldValues(d.printDevice, null);

			for(InputTray t : d.printDevice.inputTrays) {
					tableFile.clearFieldValues("InputTray");
					tableFile.fillFieldValues(t, null);

				tableFile.renderTableLine();

			} // for(InputTray t : d.printDevice.inputTrays)
		} finally {
			d.releaseWriteLock();
			tableFile.renderTableEnd();
			tableFile.close();

			bodyFile.open(bodyName);
			bodyFile.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "");
			bodyFile.fillFieldValues(group, null);

			if(d.printDevice.inputTrays.hastEmptyTray()) {
				bodyFile.setFieldValueBySourceName("trayState", ThreadLocalizer.getRestLocalizer().empty);
			} else {
				bodyFile.setFieldValueBySourceName("trayState", ThreadLocalizer.getRestLocalizer().low);
			}
			// sets the complete table into a Placeholder of the body-file
			bodyFile.setFieldValueBySourceName("trayLevelTable", tableFile.getString());
			subject = bodyFile.parseTemplate(subjectTpl);

			bodyFile.setHtmlLinefeedsTpl();
			bodyFile.render();

			bodyFile.close();
		}
		
		recipientGroupId = group.groupId;
		this.bodyFile = bodyName;
	}

	@Override
	public void setSend(List<NetworkDevice> groupDevices, String id) throws SQLException, IOException, Exception {
		for(NetworkDevice d : groupDevices) {
			d.getWriteLock();

			try {
				// Mail an Manager ist erfolgt, Tray sind berichtet
				for(InputTray t : d.printDevice.inputTrays) {
					if(t.needsLowLevelNotify()) {
						t.trayLowReported = true;
						t.trayLowReportedTime = new Timestamp(new Date().getTime());
					}
					else if(t.needsEmptyLevelNotify()) {
						t.trayEmptyReported = true;
						t.trayEmptyReportedTime = new Timestamp(new Date().getTime());
					}
				}
				AgentManager.getInstance().getStoreHandler(agentId).persistInputTrays(d);
			} finally {
				d.releaseWriteLock();
			}
		}
	}
}
