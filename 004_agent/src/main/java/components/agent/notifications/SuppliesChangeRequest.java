/*
 * Builds a toner change-request notification for the first device of a recipient group. For each
 * toner whose newest request exists and whose checkChangeRequestSend returns false, one row is
 * written to an in-memory HTML table, and that table is embedded in an HTML body as changeTable.
 * setSend then flags unsent requests on every given device with the notification id and persists
 * them, together with each affected toner and device, under the device's write lock.
 */
package components.agent.notifications;

import components.agent.manager.AgentManager;
import components.common.contacts.Contact;
import components.common.mapper.StoreMapper;
import components.common.notifications.NotificationTypes;
import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.HTMLTable;
import components.core.contacts.RecipientGroup;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.TonerChangeRequest;
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@StoreMapper.Entity
public class SuppliesChangeRequest extends AgentNotificationBase {

	private final String tableTemplate = "SuppliesChangeRequest";
	private final String bodyTemplate = "SuppliesChangeRequest";

	public SuppliesChangeRequest(final String agentId) {
		super(agentId);
		this.prefix = "ChangeRequest_";
		this.notificationType = NotificationTypes.suppliesChangeRequest
				.getValue();
	}

	public void build(final RecipientGroup group,
			final List<NetworkDevice> groupDevices) throws SQLException,
			IOException, Exception {
		// Characters other than letters, digits, dot and hyphen become underscores so the group
		// name is usable in file names.
		final String groupName = group.groupName.replaceAll("[^a-zA-Z0-9.-]", "_");
		final HTMLDoc bodyFile = this.loadDocTemplate(this.bodyTemplate,
				groupName);
		final HTMLTable tableFile = this.loadBodyTableTemplate(
				this.tableTemplate, groupName);
		// Only the first device is used; an empty list makes get(0) throw
		// IndexOutOfBoundsException. The body file name is derived from this device and the group
		// name.
		final NetworkDevice d = groupDevices.get(0);
		final String bodyName = AgentManager.getInstance()
				.getConfigHandler(this.agentId).getSystemConfig()
				.getNotificationPath()
				+ "/" + this.getExportName(d, groupName) + ".html";

		tableFile.setStringWriter(true);
		tableFile.open("");
		tableFile.renderTableStart("");
		tableFile.renderTableHeader();
		try {
			d.getWriteLock();
			bodyFile.fillFieldValues(d, null);
			bodyFile.fillFieldValues(d.printDevice, null);
			tableFile.fillFieldValues(d, null);
			tableFile.fillFieldValues(d.printDevice, null);

			for (final Toner t : d.printDevice.toners) {
				// Only the request with the highest id gets a row, whereas setSend flags every
				// unsent request of the toner.
				final TonerChangeRequest request = t.tonerChangeRequests
						.getMaxId();
				if (request != null && !t.checkChangeRequestSend()) {

					tableFile.clearFieldValues("Toner");
					tableFile.fillFieldValues(t, null);
					tableFile.clearFieldValues("SupplyPart");
					tableFile.fillFieldValues(t.getPart(), null);
					tableFile.clearFieldValues("TonerChangeRequest");
					tableFile.fillFieldValues(request, null);
					tableFile.setFieldValueBySourceName("tonerColorDesc",
							t.tonerColorDesc());
					tableFile.setFieldValueBySourceName("tonerColorName",
							t.tonerColorName());
					tableFile.renderTableLine();

				}
			}
		} finally {
			// The body is rendered in the finally block, so it is written even if the loop throws;
			// in that case the exception still propagates and recipientGroupId and bodyFile are
			// not set.
			d.releaseWriteLock();
			tableFile.renderTableEnd();
			tableFile.close();

			bodyFile.open(bodyName);
			bodyFile.fillFieldValues(AgentManager.getInstance()
					.getContactHandler(this.agentId).getCustomer(), "");
			bodyFile.fillFieldValues(group, "");
			final Contact contact = d.getContact();
			// supplyLocation is set only when the device has a contact.
			if (contact != null) {
				bodyFile.setFieldValueBySourceName("supplyLocation",
						contact.name2);
			}
			bodyFile.setFieldValueBySourceName("changeTable",
					tableFile.getString());
			this.subject = bodyFile.parseTemplate(this.subjectTpl);
			bodyFile.setHtmlLinefeedsTpl();
			bodyFile.render();
			bodyFile.close();
		}
		this.recipientGroupId = group.groupId;
		this.bodyFile = bodyName;
	}

	public void setSend(final List<NetworkDevice> groupDevices, final String id)
			throws SQLException, IOException, Exception {
		for (final NetworkDevice networkDevice : groupDevices) {
			final NetworkDevice d = networkDevice;
			d.getWriteLock();
			try {
				for (final Toner t : d.printDevice.toners) {
					// Only toners whose checkChangeRequestSend returns false are touched; each
					// unsent request is flagged and persisted, then the flags are cleared and the
					// device and toner are persisted with fresh timestamps.
					if (!t.checkChangeRequestSend()) {
						for (final TonerChangeRequest request : t.tonerChangeRequests) {
							if (!request.tonerRequestSend) {
								request.setSend();
								request.notificationId = id;
								AgentManager.getInstance()
										.getStoreHandler(this.agentId)
										.persistTonerChangeRequest(d, request);
							}
						}
						t.tonerChangeRequests.clearSend(true);
						d.updateTimestamp();
						t.updateTimestamp();
						AgentManager.getInstance()
								.getStoreHandler(this.agentId)
								.persistDevice(d);
						AgentManager.getInstance()
								.getStoreHandler(this.agentId)
								.persistToner(d, t);
					}
				}
			} finally {
				d.releaseWriteLock();
			}
		}
	}
}
