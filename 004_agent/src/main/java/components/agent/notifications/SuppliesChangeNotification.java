/*
 * Builds a toner-change notification for one recipient group. For each device in the group, every
 * unsent toner change on each of its toners becomes one line in a file attachment (written through
 * an IORenderer) and one row in an HTML table that is kept in memory as a string. That table is
 * then placed into an HTML body document, and the subject is parsed from the subject template.
 * build records the body path, attachment path, attachment name and group id on the notification.
 * setSend flags unsent, dated changes with the given notification id and persists them, together
 * with each affected toner and its device. Each device's write lock is held while its data is read
 * or changed.
 */
package components.agent.notifications;

import components.agent.manager.AgentManager;
import components.common.contacts.Contact;
import components.common.mapper.StoreMapper;
import components.common.notifications.NotificationTypes;
import components.common.templates.FieldRenderer;
import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.HTMLTable;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.RenderType;
import components.core.contacts.RecipientGroup;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.TonerChange;
import components.core.device.TonerLevel;
import components.core.device.enums.DeviceContractTypes;
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@StoreMapper.Entity
public class SuppliesChangeNotification extends AgentNotificationBase {

	/**
	 * Template name used to load the attachment renderer, which writes in the render type chosen
	 * by the constructor.
	 */
	private final String csvTemplate = "SuppliesChange";

	private final String tableTemplate = "SuppliesChange";
	private final String bodyTemplate = "SuppliesChange";

	public SuppliesChangeNotification(final String agentId) {
		super(agentId);
		this.prefix = "Changes_";
		this.notificationType = NotificationTypes.suppliesChange.getValue();
		// The attachment format comes from the agent's notification config and is passed to
		// loadRendererTemplate in build.
		this.renderType = RenderType.get(AgentManager.getInstance()
				.getConfigHandler(agentId).getNotificationConfig()
				.getSuppliesRenderer());
	}

	public void build(final RecipientGroup group,
			final List<NetworkDevice> groupDevices) throws SQLException,
			IOException, Exception {
		// Replaces every character that is not a letter, digit, dot or hyphen with an underscore,
		// so the group name can be used in file names; for example "Floor 2/East" becomes
		// "Floor_2_East".
		final String groupName = group.groupName.replaceAll("[^a-zA-Z0-9.-]", "_");
		final HTMLDoc bodyFile = this.loadDocTemplate(this.bodyTemplate,
				groupName);
		final FieldRenderer attachmentFile = AgentManager.getInstance()
				.getNotificationHandler(this.agentId)
				.loadRendererTemplate(this.csvTemplate, groupName,
						this.renderType);
		attachmentFile.setReportName(getExportName());
		final HTMLTable tableFile = this.loadBodyTableTemplate(
				this.tableTemplate, groupName);

		// The attachment goes under the configured attachment directory, and the HTML body goes
		// under the notification directory with ".html" appended.
		final String attachmentName = AgentManager.getInstance()
				.getConfigHandler(this.agentId).getSystemConfig()
				.getAttachmentPath()
				+ "/" + this.getExportFileName(groupName);
		final String bodyName = AgentManager.getInstance()
				.getConfigHandler(this.agentId).getSystemConfig()
				.getNotificationPath()
				+ "/" + this.getExportName(groupName) + ".html";

		// The table is rendered into a string writer rather than a file, because its text is later
		// placed into the body as the suppliesChangeTable field.
		tableFile.setStringWriter(true);
		tableFile.open("");
		tableFile.renderTableStart("");
		tableFile.renderTableHeader();

		((IORenderer) attachmentFile).openOut(attachmentName);

		// Counts devices, not rendered rows: it goes up once per device even when the device has
		// no unsent changes.
		this.lines = 0;
		for (final NetworkDevice networkDevice : groupDevices) {
			this.lines++;
			// Both renderers are cleared before each device so that fields from the previous
			// device are not carried into this one.
			attachmentFile.clearFieldValues();
			tableFile.clearFieldValues();
			final NetworkDevice d = networkDevice;
			// The lock covers reading the device, its contacts and all its toner changes, and the
			// finally block releases it even when a fill or store lookup throws.
			d.getWriteLock();
			try {

				final Contact contact = d.getContact();
				final Contact manager = d.getManager();

				// Device, contract, group, customer, location and manager fields are filled once
				// per device; the toner-specific groups are refilled for each change inside the
				// loop below.
				attachmentFile.fillFieldValues(d, null);
				attachmentFile.fillFieldValues(d.printDevice, null);
				attachmentFile.setFieldValueBySourceName("", "contractTypeName",
						DeviceContractTypes.get(d.contractType)
								.getDisplayValue());
				attachmentFile.fillFieldValues(d.getGroup(), null);
				attachmentFile.fillFieldValues(AgentManager.getInstance()
						.getContactHandler(this.agentId).getCustomer(),
						"customer");
				attachmentFile.fillFieldValues(contact, "location");
				attachmentFile.fillFieldValues(manager, "manager");
				// The three fqName variants are computed by the manager contact and set on top of
				// the filled manager fields.
				attachmentFile.setFieldValueBySourceName("manager", "fqName",
						manager.fqName());
				attachmentFile.setFieldValueBySourceName("manager", "fqName2",
						manager.fqName2());
				attachmentFile.setFieldValueBySourceName("manager", "fqName3",
						manager.fqName3());

				tableFile.fillFieldValues(d, null);
				tableFile.fillFieldValues(d.printDevice, null);

				tableFile.setFieldValueBySourceName("", "contractTypeName",
						DeviceContractTypes.get(d.contractType)
								.getDisplayValue());
				tableFile.fillFieldValues(d.getGroup(), null);
				tableFile.fillFieldValues(AgentManager.getInstance()
						.getContactHandler(this.agentId).getCustomer(),
						"customer");
				tableFile.fillFieldValues(contact, "location");
				// Only the HTML table receives the two location address parts; the attachment does
				// not.
				tableFile.setFieldValueBySourceName("location", "addressPart1",
						contact.getAddressPart1());
				tableFile.setFieldValueBySourceName("location", "addressPart2",
						contact.getAddressPart2());
				tableFile.fillFieldValues(manager, "manager");
				tableFile.setFieldValueBySourceName("manager", "fqName",
						manager.fqName());
				tableFile.setFieldValueBySourceName("manager", "fqName2",
						manager.fqName2());
				tableFile.setFieldValueBySourceName("manager", "fqName3",
						manager.fqName3());

				for (final Toner t : d.printDevice.toners) {
					// getUnsend yields only the changes not yet flagged as sent; setSend flags
					// them after the notification is built.
					for (final TonerChange change : t.tonerChanges.getUnsend()) {
						// The levels and counters at removal and at insertion are looked up by the
						// ids stored on the change; a lookup can return null.
						final TonerLevel changeTonerLevel = AgentManager
								.getInstance().getStoreHandler(this.agentId)
								.getTonerLevel(t, change.changeLevelId);
						final PrintCounter changePrintCounter = AgentManager
								.getInstance().getStoreHandler(this.agentId)
								.getPrintCounter(d, change.changeCounterId);
						final TonerLevel insertTonerLevel = AgentManager
								.getInstance().getStoreHandler(this.agentId)
								.getTonerLevel(t, change.insertLevelId);
						final PrintCounter insertPrintCounter = AgentManager
								.getInstance().getStoreHandler(this.agentId)
								.getPrintCounter(d, change.insertCounterId);
						// The total defaults to an empty counter and is summed only when both
						// counters were found, so totalCounter is never filled from null.
						PrintCounter totalPrintCounter = new PrintCounter();
						if (changePrintCounter != null
								&& insertPrintCounter != null) {
							totalPrintCounter = PrintCounter.buildCounterSum(
									insertPrintCounter, changePrintCounter,
									null);
						}

						// Each group is cleared before it is refilled so that no value from the
						// previous change or toner remains; for example, a null changeTonerLevel
						// leaves the level fields empty instead of stale.
						attachmentFile.clearFieldValues("Toner");
						attachmentFile.fillFieldValues(t, null);
						attachmentFile.clearFieldValues("SupplyPart");
						attachmentFile.fillFieldValues(t.getPart(), null);
						attachmentFile.clearFieldValues("TonerChange");
						attachmentFile.fillFieldValues(change, null);
						attachmentFile.setFieldValueBySourceName(
								"tonerColorDesc", t.tonerColorDesc());
						attachmentFile.setFieldValueBySourceName(
								"tonerColorName", t.tonerColorName());
						attachmentFile.clearFieldValues("TonerLevel");
						attachmentFile.fillFieldValues(changeTonerLevel,
								"changeLevel");
						attachmentFile.fillFieldValues(insertTonerLevel,
								"insertLevel");
						attachmentFile.clearFieldValues("PrintCounter");
						attachmentFile.fillFieldValues(changePrintCounter,
								"changeCounter");
						attachmentFile.fillFieldValues(insertPrintCounter,
								"insertCounter");
						attachmentFile.fillFieldValues(totalPrintCounter,
								"totalCounter");
						((IORenderer) attachmentFile).renderLine();

						tableFile.clearFieldValues("Toner");
						tableFile.fillFieldValues(t, null);
						tableFile.clearFieldValues("SupplyPart");
						tableFile.fillFieldValues(t.getPart(), null);
						tableFile.clearFieldValues("TonerChange");
						tableFile.fillFieldValues(change, null);
						tableFile.setFieldValueBySourceName("tonerColorDesc",
								t.tonerColorDesc());
						tableFile.setFieldValueBySourceName("tonerColorName",
								t.tonerColorName());
						tableFile.clearFieldValues("TonerLevel");
						tableFile.fillFieldValues(changeTonerLevel,
								"changeLevel");
						tableFile.fillFieldValues(insertTonerLevel,
								"insertLevel");
						tableFile.clearFieldValues("PrintCounter");
						tableFile.fillFieldValues(changePrintCounter,
								"changeCounter");
						tableFile.fillFieldValues(insertPrintCounter,
								"insertCounter");
						tableFile.fillFieldValues(totalPrintCounter,
								"totalCounter");
						tableFile.renderTableLine();
					}
				}
			} finally {
				d.releaseWriteLock();
			}
		}
		((IORenderer) attachmentFile).closeOut();
		// The table must be ended and closed before getString is read into the body below.
		tableFile.renderTableEnd();
		tableFile.close();

		bodyFile.open(bodyName);
		bodyFile.fillFieldValues(AgentManager.getInstance()
				.getContactHandler(this.agentId).getCustomer(), "");
		bodyFile.fillFieldValues(group, "");
		bodyFile.setFieldValueBySourceName("suppliesChangeTable",
				tableFile.getString());
		// The subject is parsed after the customer and group fields are filled, so the subject
		// template can use them.
		this.subject = bodyFile.parseTemplate(this.subjectTpl);
		bodyFile.setHtmlLinefeedsTpl();
		bodyFile.render();
		bodyFile.close();
		this.recipientGroupId = group.groupId;
		this.bodyFile = bodyName;
		this.attachment1 = attachmentName;
		// The displayed attachment name uses the export file name without the group name, while
		// the stored file path includes it.
		this.attachment1Name = this.getExportFileName();
	}

	/**
	 * For each toner whose checkChangeSend returns false, marks the qualifying changes as sent
	 * with this notification id, then persists the change, the device and the toner.
	 */
	public void setSend(final List<NetworkDevice> groupDevices, final String id)
			throws SQLException, IOException, Exception {
		for (final NetworkDevice networkDevice : groupDevices) {
			final NetworkDevice d = networkDevice;
			d.getWriteLock();
			try {
				for (final Toner t : d.printDevice.toners) {
					if (!t.checkChangeSend()) {
						for (final TonerChange change : t.tonerChanges) {
							// Changes that have no change date are left unflagged and stay unsent.
							if (!change.tonerChangeSend
									&& change.tonerchangeDate != null) {
								change.setSend();
								change.notificationId = id;
								AgentManager.getInstance()
										.getStoreHandler(this.agentId)
										.persistTonerChange(d, change);
							}
						}
						// Runs after the flagging loop, then refreshes both timestamps before the
						// device and toner are persisted.
						t.tonerChanges.clearSend(true);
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
