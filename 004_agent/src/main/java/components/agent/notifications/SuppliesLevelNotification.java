/*
 * Builds a supplies-level notification for one recipient group: an attachment written with the
 * configured renderer type, and an HTML body that embeds a table of the same rows. For each
 * device, build holds the device's write lock and fills both the attachment renderer and the table
 * renderer. It fills them with device, print device, group, customer, location and manager fields,
 * then renders one row per toner. After the loop it closes the attachment, renders the body with
 * the table HTML, parses the subject, and stores the body and attachment paths on inherited fields
 * for sending. buildCsvExport writes the same attachment rows, unfiltered, to a caller's stream.
 */
package components.agent.notifications;

import components.agent.manager.AgentManager;
import components.base.utils.StringUtils;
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
import components.core.device.enums.CounterTypes;
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@StoreMapper.Entity
public class SuppliesLevelNotification extends AgentNotificationBase {

	/**
	 * Each template name goes to a different loader: the document loader, the renderer loader and
	 * the body-table loader.
	 */
	private final String bodyTemplate = "SuppliesLevel";
	private final String csvTemplate = "SuppliesLevel";

	private final String tableTemplate = "SuppliesLevel";

	/**
	 * The renderer type comes from the agent's notification config once, here. The prefix feeds
	 * getCsvfileName.
	 */
	public SuppliesLevelNotification(final String agentId) {
		super(agentId);
		this.prefix = "Levels_";
		this.notificationType = NotificationTypes.suppliesLevel.getValue();
		this.renderType = RenderType.get(AgentManager.getInstance()
				.getConfigHandler(agentId).getNotificationConfig()
				.getSuppliesRenderer());
	}

	public void build(final RecipientGroup group,
			final List<NetworkDevice> groupDevices) throws SQLException,
			IOException, Exception {
		// Every character other than letters, digits, dot and hyphen becomes an underscore, so
		// "Sales / HQ" turns into "Sales___HQ". The templates and export names get this form.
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
		final String attachmentName = AgentManager.getInstance()
				.getConfigHandler(this.agentId).getSystemConfig()
				.getAttachmentPath()
				+ "/" + this.getExportFileName(groupName);
		final String bodyName = AgentManager.getInstance()
				.getConfigHandler(this.agentId).getSystemConfig()
				.getNotificationPath()
				+ "/" + this.getExportName(groupName) + ".html";
		// When true, only devices with low supplies and only toners that are low or empty get
		// rows.
		final boolean onlyLow = AgentManager.getInstance()
				.getConfigHandler(this.agentId).getNotificationConfig()
				.isDoSuppliesNotificationOnlyLow();
		// The table renders into a string writer rather than a file, so getString can return the
		// HTML that is later placed into the body's suppliesTable field.
		tableFile.setStringWriter(true);
		tableFile.open("");
		tableFile.renderTableStart("");
		tableFile.renderTableHeader();

		((IORenderer) attachmentFile).openOut(attachmentName);
		// lines counts devices let through the filter, including those without a print device, and
		// not toner rows; it resets on each build.
		this.lines = 0;
		for (final NetworkDevice networkDevice : groupDevices) {
			final NetworkDevice d = networkDevice;
			try {
				// A device with no print device is never skipped here; it passes through and is
				// dropped later at the null check.
				if (d.printDevice != null && !d.printDevice.hasLowSupplyLevel()) {
					if (onlyLow) {
						continue;
					}
				}
				this.lines++;
				attachmentFile.clearFieldValues();
				tableFile.clearFieldValues();
				// The finally block releases this lock whenever the iteration ends, whether by
				// continue or by an exception.
				d.getWriteLock();
				final Contact contact = d.getContact();
				final Contact manager = d.getManager();

				// Device, print device and group fields are filled without a source name;
				// customer, location and manager are filled under named sources. The manager's
				// three qualified names are then set explicitly.
				attachmentFile.fillFieldValues(d, null);
				attachmentFile.fillFieldValues(d.printDevice, null);
				attachmentFile.fillFieldValues(d.getGroup(), null);
				attachmentFile.fillFieldValues(AgentManager.getInstance()
						.getContactHandler(this.agentId).getCustomer(),
						"customer");
				attachmentFile.fillFieldValues(contact, "location");
				attachmentFile.fillFieldValues(manager, "manager");
				attachmentFile.setFieldValueBySourceName("manager", "fqName",
						manager.fqName());
				attachmentFile.setFieldValueBySourceName("manager", "fqName2",
						manager.fqName2());
				attachmentFile.setFieldValueBySourceName("manager", "fqName3",
						manager.fqName3());

				tableFile.fillFieldValues(d, null);
				tableFile.fillFieldValues(d.printDevice, null);
				tableFile.fillFieldValues(d.getGroup(), null);
				tableFile.fillFieldValues(AgentManager.getInstance()
						.getContactHandler(this.agentId).getCustomer(),
						"customer");
				tableFile.fillFieldValues(contact, "location");
				tableFile.fillFieldValues(manager, "manager");
				tableFile.setFieldValueBySourceName("manager", "fqName",
						manager.fqName());
				tableFile.setFieldValueBySourceName("manager", "fqName2",
						manager.fqName2());
				tableFile.setFieldValueBySourceName("manager", "fqName3",
						manager.fqName3());

				// Such a device has its fields filled but renders no row, because rows are only
				// rendered per toner.
				if (d.printDevice == null) {
					continue;
				}
				// This single counter is shared by every toner row of the device.
				final PrintCounter counter = d.printDevice.counters
						.getMaxCounter(CounterTypes.ReadOut);
				attachmentFile.fillFieldValues(counter, "counter");
				tableFile.fillFieldValues(counter, "counter");

				// Example: black is low and cyan is neither low nor empty. With onlyLow set, only
				// black gets a row; without it, both do. Each row goes to the attachment and to
				// the table.
				for (final Toner t : d.printDevice.toners) {
					if (!(t.isTonerLevelLow || t.isTonerLevelEmpty)) {
						if (onlyLow) {
							continue;
						}
					}
					// The Toner, SupplyPart and TonerLevel sources are cleared before refilling.
					// Otherwise, where a fill leaves a field unset, the previous toner's values
					// could remain on this row.
					attachmentFile.clearFieldValues("Toner");
					attachmentFile.fillFieldValues(t, null);
					attachmentFile.clearFieldValues("SupplyPart");
					attachmentFile.fillFieldValues(t.getPart(), null);
					attachmentFile.setFieldValueBySourceName("tonerColorDesc",
							t.tonerColorDesc());
					attachmentFile.setFieldValueBySourceName("tonerColorName",
							t.tonerColorName());
					attachmentFile.clearFieldValues("TonerLevel");
					attachmentFile.fillFieldValues(t.tonerLevels.getMaxLevel(),
							null);
					((IORenderer) attachmentFile).renderLine();

					tableFile.clearFieldValues("Toner");
					tableFile.fillFieldValues(t, null);
					tableFile.clearFieldValues("SupplyPart");
					tableFile.fillFieldValues(t.getPart(), null);
					tableFile.setFieldValueBySourceName("tonerColorDesc",
							t.tonerColorDesc());
					tableFile.setFieldValueBySourceName("tonerColorName",
							t.tonerColorName());
					tableFile.clearFieldValues("TonerLevel");
					tableFile.fillFieldValues(t.tonerLevels.getMaxLevel(),
							null);
					tableFile.renderTableLine();
				}
			} finally {
				d.releaseWriteLock();
			}
		}
		((IORenderer) attachmentFile).closeOut();
		tableFile.renderTableEnd();
		tableFile.close();
		bodyFile.open(bodyName);
		bodyFile.fillFieldValues(AgentManager.getInstance()
				.getContactHandler(this.agentId).getCustomer(), "");
		bodyFile.fillFieldValues(group, "");
		// The whole rendered table HTML is placed into one body field.
		bodyFile.setFieldValueBySourceName("suppliesTable",
				tableFile.getString());
		if (!onlyLow) {
			// onlyLow is a text field of the body template: empty when all supplies are listed,
			// the fixed word "niedrigen" when filtering.
			bodyFile.setFieldValueBySourceName("onlyLow", "");
		} else {
			bodyFile.setFieldValueBySourceName("onlyLow", "niedrigen");
		}
		// The subject is parsed from subjectTpl with the body's field values already set, before
		// HTML line feeds are enabled for rendering the body.
		this.subject = bodyFile.parseTemplate(this.subjectTpl);
		bodyFile.setHtmlLinefeedsTpl();
		bodyFile.render();
		bodyFile.close();
		this.recipientGroupId = group.groupId;
		this.bodyFile = bodyName;
		this.attachment1 = attachmentName;
		// The file on disk is named with the group, while the name shown for the attachment comes
		// from the group-less getExportFileName().
		this.attachment1Name = this.getExportFileName();
	}

	/**
	 * Writes rows to the caller's stream with an empty group name for the template. No onlyLow
	 * filter applies here and no table is built, so every toner of every print device yields a
	 * line.
	 */
	public void buildCsvExport(final List<NetworkDevice> groupDevices,
			final OutputStream stream) throws SQLException, IOException,
			Exception {

		final FieldRenderer attachmentFile = AgentManager.getInstance()
				.getNotificationHandler(this.agentId)
				.loadRendererTemplate(this.csvTemplate, "", this.renderType);
		attachmentFile.setReportName(getExportName());
		((IORenderer) attachmentFile).openOut(stream);
		this.lines = 0;

		for (final NetworkDevice networkDevice : groupDevices) {
			final NetworkDevice d = networkDevice;
			try {

				this.lines++;
				attachmentFile.clearFieldValues();
				d.getWriteLock();
				final Contact contact = d.getContact();
				final Contact manager = d.getManager();

				attachmentFile.fillFieldValues(d, null);
				attachmentFile.fillFieldValues(d.printDevice, null);
				attachmentFile.fillFieldValues(d.getGroup(), null);
				attachmentFile.fillFieldValues(AgentManager.getInstance()
						.getContactHandler(this.agentId).getCustomer(),
						"customer");
				attachmentFile.fillFieldValues(contact, "location");
				attachmentFile.fillFieldValues(manager, "manager");
				attachmentFile.setFieldValueBySourceName("manager", "fqName",
						manager.fqName());
				attachmentFile.setFieldValueBySourceName("manager", "fqName2",
						manager.fqName2());
				attachmentFile.setFieldValueBySourceName("manager", "fqName3",
						manager.fqName3());

				if (d.printDevice == null) {
					continue;
				}
				final PrintCounter counter = d.printDevice.counters
						.getMaxCounter(CounterTypes.ReadOut);
				attachmentFile.fillFieldValues(counter, "counter");

				for (final Toner t : d.printDevice.toners) {
					attachmentFile.clearFieldValues("Toner");
					attachmentFile.fillFieldValues(t, null);
					attachmentFile.clearFieldValues("SupplyPart");
					attachmentFile.fillFieldValues(t.getPart(), null);
					attachmentFile.setFieldValueBySourceName("tonerColorDesc",
							t.tonerColorDesc());
					attachmentFile.setFieldValueBySourceName("tonerColorName",
							t.tonerColorName());
					attachmentFile.clearFieldValues("TonerLevel");
					attachmentFile.fillFieldValues(t.tonerLevels.getMaxLevel(),
							null);
					((IORenderer) attachmentFile).renderLine();
				}

			} catch (final Exception ex) {
				// The exception is rethrown unchanged; the finally block still releases the device
				// lock.
				throw ex;
			} finally {
				d.releaseWriteLock();
			}
		}
		((IORenderer) attachmentFile).closeOut();
	}

	public void setSend(final List<NetworkDevice> groupDevices, final String id)
			throws SQLException, IOException, Exception {

	}

	/**
	 * The name is the "Levels_" prefix, the current time in short date-time format, then ".csv".
	 */
	public String getCsvfileName() {
		return this.prefix + StringUtils.FormatDateTimeShort(new Date())
				+ ".csv";
	}

}
