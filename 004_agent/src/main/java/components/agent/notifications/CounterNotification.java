/*
 * Builds the counter report for one recipient group: an HTML mail body, an HTML table placed
 * inside that body, and an attachment file whose format comes from the configured renderer, with
 * one row per device. build loads the three templates, switches to the color-level templates if
 * that feature is on, and inserts one column per extended counter. It then fills both row
 * renderers for each device while holding that device's write lock. The finished table string goes
 * into the body's "counterTable" field, and the body and attachment paths are kept on the
 * notification. buildCsvExport runs the same row loop for the attachment alone and writes it to a
 * stream the caller supplies.
 */
package components.agent.notifications;

import components.agent.manager.AgentManager;
import components.common.contacts.Contact;
import components.common.mapper.StoreMapper;
import components.common.notifications.NotificationTypes;
import components.common.templates.FieldRenderer;
import components.common.templates.FieldTypes;
import components.common.templates.RenderField;
import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.HTMLTable;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.RenderType;
import components.core.contacts.RecipientGroup;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.TCounter;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.DeviceContractTypes;
import components.core.device.list.TCounterList;
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Counter report notification; it keeps the three template names it renders with and the two
 * color-level names that can replace them.
 */
@XmlRootElement
@StoreMapper.Entity
public class CounterNotification extends AgentNotificationBase {
    /**
     * Template names handed to the loaders. The csv and table names are overwritten with the
     * color-level names when that feature is enabled, and the change stays on this instance for
     * later calls.
     */
    private String bodyTemplate = "Counter";
    private String csvTemplate = "Counter";
    private String tableTemplate = "Counter";
    private final String csvTemplateLevel = "CounterColorLevel";
    private final String tableTemplateLevel= "CounterColorLevel";

    /**
     * Sets the prefix used by the inherited export-name helpers and the counter notification type.
     * It also reads the counter renderer setting from the agent's notification config, which picks
     * the attachment format.
     */
    public CounterNotification(String agentId) {
        super(agentId);
        this.prefix = "Counters_";
        this.notificationType = NotificationTypes.counter.getValue();
        this.renderType = RenderType.get(AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getCounterRenderer());
    }

    /**
     * Renders the body, table and attachment for the group's devices, then stores the body path,
     * attachment path, attachment name, subject and group id on this notification.
     */
    @Override
    public void build(RecipientGroup group, List<NetworkDevice> groupDevices) throws SQLException, IOException, Exception {
        // Read once, so the column insertion below and the per-row counter values follow the same
        // setting.
        boolean appendExtendedCounters = AgentManager.getInstance().getDeviceHandler(agentId).isExtendedCounterEnabled();

        if (AgentManager.getInstance().getDeviceHandler(agentId).isColorLevelCounterEnabled()) {
            this.csvTemplate = this.csvTemplateLevel;
            this.tableTemplate = this.tableTemplateLevel;
        }

        // Every character that is not a letter, digit, dot or hyphen becomes an underscore, e.g.
        // "Floor 2/East" becomes "Floor_2_East", so the name can go into file names.
        String   groupName  = group.groupName.replaceAll("[^a-zA-Z0-9.-]", "_");
        HTMLDoc  bodyFile   = loadDocTemplate(bodyTemplate, groupName);
        FieldRenderer attachmentFile = AgentManager.getInstance().getNotificationHandler(agentId).loadRendererTemplate(csvTemplate, groupName, renderType);
        attachmentFile.setReportName(getExportName());
        HTMLTable tableFile = loadBodyTableTemplate(tableTemplate, groupName);
        // The attachment goes under the system attachment path and the body under the notification
        // path, both named with the group name.
        String attachmentName = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getAttachmentPath() + "/" + getExportFileName(groupName);
        String bodyName = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getNotificationPath() + "/" + getExportName(groupName) + ".html";

        // Columns must exist before rows are filled, because the per-row values are set by counter
        // name and need a field with that source name.
        if (appendExtendedCounters) {
            appendExtendedCounters(attachmentFile, AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames());
            appendExtendedCounters(tableFile, AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames());
        }

        // The table is rendered into an in-memory string rather than a file, so it is opened with
        // an empty name. Its text is read back with getString when the body is built.
        tableFile.setStringWriter(true);
        tableFile.open("");
        tableFile.renderTableStart("");
        tableFile.renderTableHeader();

        ((IORenderer) attachmentFile).openOut(attachmentName);
        // lines counts devices and is reset here. It is incremented before any work, so a device
        // whose filling throws is still counted.
        lines = 0;
        for (NetworkDevice d : groupDevices) {
            try {
                this.lines++;
                // Values are cleared per device so nothing from the previous row carries over,
                // e.g. counter fields when this device has no ReadOut counter.
                attachmentFile.clearFieldValues();
                tableFile.clearFieldValues();
                // The device is read under its write lock, which the finally block releases
                // whether or not the filling succeeds.
                d.getWriteLock();
                Contact contact = d.getContact();
                Contact manager = d.getManager();

                attachmentFile.fillFieldValues(d, null);
                attachmentFile.fillFieldValues(d.printDevice, null);
                // Combined field, e.g. manufacturer "Acme" and model "X1" give "Acme X1".
                attachmentFile.setFieldValueBySourceName("", "manufacturerModel", d.manufacturer + " " + d.model);
                attachmentFile.setFieldValueBySourceName("", "contractTypeName", DeviceContractTypes.get(d.contractType).getDisplayValue());
                attachmentFile.fillFieldValues(d.getGroup(), null);

                // The source prefixes "customer", "location" and "manager" keep the three
                // contacts' fields apart in the template.
                attachmentFile.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");
                attachmentFile.fillFieldValues(contact, "location");
                attachmentFile.fillFieldValues(manager, "manager");
                attachmentFile.setFieldValueBySourceName("manager", "fqName", manager.fqName());
                attachmentFile.setFieldValueBySourceName("manager", "fqName2", manager.fqName2());
                attachmentFile.setFieldValueBySourceName("manager", "fqName3", manager.fqName3());

                // The table row receives the same values as the attachment row, so both outputs
                // show the same data per device.
                tableFile.fillFieldValues(d, null);
                tableFile.fillFieldValues(d.printDevice, null);
                tableFile.setFieldValueBySourceName("", "manufacturerModel", d.manufacturer + " " + d.model);
                tableFile.setFieldValueBySourceName("", "contractTypeName", DeviceContractTypes.get(d.contractType).getDisplayValue());
                tableFile.fillFieldValues(d.getGroup(), null);

                tableFile.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");
                tableFile.fillFieldValues(contact, "location");
                tableFile.fillFieldValues(manager, "manager");
                tableFile.setFieldValueBySourceName("manager", "fqName", manager.fqName());
                tableFile.setFieldValueBySourceName("manager", "fqName2", manager.fqName2());
                tableFile.setFieldValueBySourceName("manager", "fqName3", manager.fqName3());

                // Highest ReadOut counter of the device. When it is null, the counter and extended
                // columns stay empty for this row.
                PrintCounter clickCount = d.printDevice.counters.getMaxCounter(CounterTypes.ReadOut);

                if (clickCount != null) {
                    attachmentFile.fillFieldValues(clickCount, "counter");
                    tableFile.fillFieldValues(clickCount, "counter");
                    if (appendExtendedCounters) {
                        // One value per configured extended counter is read from the counter's
                        // tCounter. If the counter has no tCounter, each column gets the fixed
                        // value -99999 instead.
                        for (TCounter counter : AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames()) {
                            if (clickCount.tCounter != null) {
                                attachmentFile.setFieldValueBySourceName(counter.counterName, Long.valueOf(counter.getRowValue(clickCount.tCounter)));
                                tableFile.setFieldValueBySourceName(counter.counterName, Long.valueOf(counter.getRowValue(clickCount.tCounter)));
                            } else {
                                attachmentFile.setFieldValueBySourceName(counter.counterName, -99999);
                                tableFile.setFieldValueBySourceName(counter.counterName, -99999);
                            }
                        }
                    }
                }
            } finally {
                // After the lock is released, the row is rendered to both outputs even when
                // filling threw; the exception then leaves the loop.
                d.releaseWriteLock();
                ((IORenderer) attachmentFile).renderLine();
                tableFile.renderTableLine();
            }
        } // end of group loop

        ((IORenderer) attachmentFile).closeOut();
        // The table is ended and closed before its string is placed into the body below.
        tableFile.renderTableEnd();
        tableFile.close();

        bodyFile.open(bodyName);
        bodyFile.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "");
        bodyFile.fillFieldValues(group, "");
        // The rendered table HTML becomes the body's counterTable field.
        bodyFile.setFieldValueBySourceName("counterTable", tableFile.getString());
        // The subject is parsed after the customer and group fields are filled, so its
        // placeholders can use them.
        subject = bodyFile.parseTemplate(subjectTpl);
        bodyFile.setHtmlLinefeedsTpl();
        bodyFile.render();
        bodyFile.close();
        recipientGroupId = group.groupId;
        this.bodyFile = bodyName;
        this.attachment1 = attachmentName;
        // The attachment's display name comes from getExportFileName without the group name, while
        // the stored path uses the group-name variant.
        this.attachment1Name = getExportFileName();
    }

    /**
     * Finds the field whose source name is "tCounters" and inserts one Long field per extended
     * counter starting at its index. The index goes up each time so the list order is kept; e.g.
     * at index 5, counters A and B go to 5 and 6. Nothing is inserted when the index is 0 or less.
     */
    private void appendExtendedCounters(FieldRenderer attachmentFile, TCounterList tCounters) {
        RenderField tcounters = attachmentFile.getFieldBySourceName("tCounters");
        int idx = attachmentFile.getFieldIndex(tcounters);
        if (idx > 0) {
            for (TCounter tCounter : tCounters) {
                attachmentFile.addField(idx, tCounter.counterName, tCounter.counterName, "", FieldTypes.Long, "");
                idx++;
            }
        }
    }

    /**
     * Counter reports need no follow-up once sent, so this does nothing.
     */
    @Override
    public void setSend(List<NetworkDevice> groupDevices, String id) throws SQLException, IOException, Exception {
    }

    /**
     * Writes only the attachment rows to the given stream, loading the csv template with an empty
     * group name. Unlike build, it does not set the manufacturerModel or contractTypeName fields.
     */
    public void buildCsvExport(List<NetworkDevice> groupDevices, OutputStream stream) throws SQLException, IOException, Exception {
        boolean appendExtendedCounters = AgentManager.getInstance().getDeviceHandler(agentId).isExtendedCounterEnabled();

        if (AgentManager.getInstance().getDeviceHandler(agentId).isColorLevelCounterEnabled()) {
            this.csvTemplate = this.csvTemplateLevel;
            this.tableTemplate = this.tableTemplateLevel;
        }
        FieldRenderer  attachmentFile = AgentManager.getInstance().getNotificationHandler(agentId).loadRendererTemplate(csvTemplate, "", renderType);
        attachmentFile.setReportName(getExportName());
        if (appendExtendedCounters) {
            appendExtendedCounters(attachmentFile, AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames());
        }
        ((IORenderer) attachmentFile).openOut(stream);
        // Same per-device row filling as build, including the -99999 value for extended counters
        // when the ReadOut counter has no tCounter.
        lines = 0;
        for (NetworkDevice d : groupDevices) {
            try {
                this.lines++;
                attachmentFile.clearFieldValues();
                d.getWriteLock();
                Contact contact = d.getContact();
                Contact manager = d.getManager();

                attachmentFile.fillFieldValues(d, null);
                attachmentFile.fillFieldValues(d.printDevice, null);
                attachmentFile.fillFieldValues(d.getGroup(), null);
                attachmentFile.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");
                attachmentFile.fillFieldValues(contact, "location");
                attachmentFile.fillFieldValues(manager, "manager");
                attachmentFile.setFieldValueBySourceName("manager", "fqName", manager.fqName());
                attachmentFile.setFieldValueBySourceName("manager", "fqName2", manager.fqName2());
                attachmentFile.setFieldValueBySourceName("manager", "fqName3", manager.fqName3());
                PrintCounter clickCount = d.printDevice.counters.getMaxCounter(CounterTypes.ReadOut);
                if (clickCount != null) {
                    attachmentFile.fillFieldValues(clickCount, "counter");
                    if (appendExtendedCounters) {
                        for (TCounter counter : AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames()) {
                            if (clickCount.tCounter != null) {
                                attachmentFile.setFieldValueBySourceName(counter.counterName, Long.valueOf(counter.getRowValue(clickCount.tCounter)));
                            } else {
                                attachmentFile.setFieldValueBySourceName(counter.counterName, -99999);
                            }
                        }
                    }
                }
            } finally {
                // Releases the lock and renders the row even when filling threw.
                d.releaseWriteLock();
                ((IORenderer) attachmentFile).renderLine();
            }
        } // end of group loop
        ((IORenderer) attachmentFile).closeOut();
    }
}
