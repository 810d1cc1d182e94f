/*
 * Produces counter-clearing notifications for a recipient group. For each device that has a print
 * device, `build` fills two renderers with device, group, customer, location, manager and period
 * start, end and sum counter fields: an attachment renderer written to a file and an HTML table
 * rendered into a string. That string is then embedded in an HTML body document, and the file
 * paths are recorded on the notification. `buildCsvExport` writes the same attachment rows to a
 * caller's stream, reading counters from the device itself. `setSend` marks the clearing as sent
 * and persists it, so `clearing` must be set before `build` or `setSend` run.
 */
package components.agent.notifications;

import components.agent.manager.AgentManager;
import components.base.utils.StringUtils;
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
import components.core.device.CounterClearing;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.TCounter;
import components.core.device.enums.CounterTypes;
import components.core.device.list.PrintCounterList;
import components.core.device.list.TCounterList;
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@StoreMapper.Entity
public class CounterClearingNotification extends AgentNotificationBase {

    // render file base names
    private final String bodyTemplate = "Clearing";
    /**
     * Not final because `build` and `buildCsvExport` switch these two names to the color-level
     * templates when that device option is on. The switch stays on this instance for any later
     * call.
     */
    private String csvTemplate = "Clearing";
    private String tableTemplate = "Clearing";
    private final String csvTemplateLevel = "ClearingColorLevel";
    private final String tableTemplateLevel = "ClearingColorLevel";


    /**
     * Starts as null, yet `build` reads `clearing.clearingId` and `setSend` calls methods on it. A
     * caller has to assign the clearing being reported before either runs.
     */
    public CounterClearing clearing = null;

// ------------------------------------------------------------------------------------------------------------------

    public CounterClearingNotification(String agentId) {
        super(agentId);
        // The prefix starts the attachment display name set at the end of `build`. The render type
        // comes from the agent's notification config, so construction needs a config handler for
        // this `agentId`.
        prefix  = "Clearings_";
        notificationType = NotificationTypes.counterClearing.getValue();
        renderType = RenderType.get(AgentManager.getInstance()
                .getConfigHandler(agentId)
                .getNotificationConfig()
                .getClearingRenderer());
    }

// ------------------------------------------------------------------------------------------------------------------

    @Override
    public void build(RecipientGroup group, List<NetworkDevice> groupDevices) throws SQLException, IOException, Exception {

        // Read once, then used both to insert the extra columns and to fill their values, so the
        // header and the rows agree within one build.
        boolean appendExtendedCounters = AgentManager.getInstance().getDeviceHandler(agentId).isExtendedCounterEnabled();

        if (AgentManager.getInstance().getDeviceHandler(agentId).isColorLevelCounterEnabled()) {
            csvTemplate   = csvTemplateLevel;
            tableTemplate = tableTemplateLevel;
        }

        // Every character other than letters, digits, dot and hyphen becomes an underscore. For
        // example, "Sales & Ops" becomes "Sales___Ops". The result picks the group's templates and
        // names the output files.
        String groupName = group.groupName.replaceAll("[^a-zA-Z0-9.-]", "_");
        HTMLDoc bodyFile = loadDocTemplate(bodyTemplate, groupName );
        FieldRenderer attachmentFile = AgentManager.getInstance().getNotificationHandler(agentId).loadRendererTemplate(csvTemplate, groupName,renderType);
        attachmentFile.setReportName(getExportName());
        HTMLTable tableFile = loadBodyTableTemplate(tableTemplate, groupName);

        String attachmentName = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getAttachmentPath() + "/" + getExportFileName(groupName);
        String bodyName = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getNotificationPath() + "/" + getExportName(groupName) + ".html";

        // Extra columns must be inserted before the table header is rendered below, or the header
        // would not list them.
        if (appendExtendedCounters) {
            appendExtendedCounters( attachmentFile, AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames() );
            appendExtendedCounters( tableFile, AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames() );
        }

        // The table is written to an in-memory string rather than a file, hence the empty path.
        // `getString` later hands it to the body document.
        tableFile.setStringWriter( true );
        tableFile.open( "" );
        tableFile.renderTableStart("");
        tableFile.renderTableHeader();

        ((IORenderer)attachmentFile).openOut( attachmentName );
        // Counts only devices that have a print device, since the rest are skipped before the
        // increment.
        lines = 0;
        for (NetworkDevice d : groupDevices) {
            if (d.printDevice == null) continue;
            try {
                lines +=1;
                // Values are cleared per device so that a counter type missing for this device
                // leaves its columns empty instead of showing the previous row's numbers.
                attachmentFile.clearFieldValues();
                tableFile.clearFieldValues();
                // The device write lock is held while contact, manager and counters are read. The
                // finally block releases it and still renders the row when filling throws, after
                // which the exception leaves `build`.
                d.getWriteLock();
                Contact contact = d.getContact();
                Contact manager = d.getManager();
                attachmentFile.fillFieldValues(d, null);
                attachmentFile.fillFieldValues(d.printDevice, null);
                attachmentFile.fillFieldValues(d.getGroup(), null);
                attachmentFile.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(),"customer");
                attachmentFile.fillFieldValues(contact, "location");
                attachmentFile.fillFieldValues(manager, "manager");
                // These three calls dereference `manager`, so every device reaching here needs a
                // manager contact. The name variants go under source "manager" for templates to
                // use.
                attachmentFile.setFieldValueBySourceName("manager","fqName", manager.fqName());
                attachmentFile.setFieldValueBySourceName("manager","fqName2", manager.fqName2());
                attachmentFile.setFieldValueBySourceName("manager","fqName3", manager.fqName3());
                tableFile.fillFieldValues(d, null);
                tableFile.fillFieldValues(d.printDevice, null);
                tableFile.fillFieldValues(d.getGroup(), null);
                tableFile.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(),"customer");
                tableFile.fillFieldValues(contact, "location");
                tableFile.fillFieldValues(manager, "manager");
                tableFile.setFieldValueBySourceName("manager","fqName", manager.fqName());
                tableFile.setFieldValueBySourceName("manager","fqName2", manager.fqName2());
                tableFile.setFieldValueBySourceName("manager","fqName3", manager.fqName3());

                // Counters come from the store for this device and this clearing's id.
                // `getMaxCounter` picks one per period type, and a null result leaves that type's
                // fields blank.
                PrintCounterList counters = AgentManager.getInstance().getStoreHandler(agentId).getClearedCounters( d, clearing.clearingId );
                PrintCounter startCount = counters.getMaxCounter( CounterTypes.PeriodStart );
                if (startCount != null) {
                    attachmentFile.fillFieldValues(startCount, "counterStart");
                    tableFile.fillFieldValues(startCount, "counterStart");
                    // Extended values are set only when the start counter carries a `tCounter`
                    // row. Otherwise those columns stay empty, unlike the `-99999` marker in
                    // `buildCsvExport`.
                    if (appendExtendedCounters && startCount.tCounter != null)
                    {
                        for (TCounter counter : AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames() )
                        {
                            // `getRowValue` takes this counter's value from the row. The source
                            // "counterStart" plus the counter name matches the field that
                            // `appendExtendedCounters` inserted.
                            attachmentFile.setFieldValueBySourceName("counterStart", counter.counterName, counter.getRowValue(startCount.tCounter));
                            tableFile.setFieldValueBySourceName("counterStart", counter.counterName, counter.getRowValue(startCount.tCounter));
                        }
                    }
                }
                PrintCounter endCount = counters.getMaxCounter( CounterTypes.PeriodEnd );
                if (endCount != null) {
                    attachmentFile.fillFieldValues(endCount, "counterEnd");
                    tableFile.fillFieldValues(endCount, "counterEnd");
                    if (appendExtendedCounters && endCount.tCounter != null)
                    {
                        for (TCounter counter : AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames() )
                        {
                            attachmentFile.setFieldValueBySourceName("counterEnd", counter.counterName, counter.getRowValue(endCount.tCounter));
                            tableFile.setFieldValueBySourceName("counterEnd", counter.counterName, counter.getRowValue(endCount.tCounter));
                        }
                    }
                }
                PrintCounter sumCount = counters.getMaxCounter( CounterTypes.PeriodSum );
                if (sumCount != null) {
                    attachmentFile.fillFieldValues(sumCount, "counterSum");
                    tableFile.fillFieldValues(sumCount, "counterSum");
                    if (appendExtendedCounters && sumCount.tCounter != null)
                    {
                        for (TCounter counter : AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames() )
                        {
                            attachmentFile.setFieldValueBySourceName("counterSum", counter.counterName, counter.getRowValue(sumCount.tCounter));
                            tableFile.setFieldValueBySourceName("counterSum", counter.counterName, counter.getRowValue(sumCount.tCounter));
                        }
                    }
                }
            } finally {
                // The lock is released before rendering, and the row is emitted from whatever
                // values were filled, even partial ones.
                d.releaseWriteLock();
                ((IORenderer)attachmentFile).renderLine();
                tableFile.renderTableLine();
            }
        }
        ((IORenderer)attachmentFile).closeOut();

        // Closing the table comes after all rows, so `getString` below returns the complete table
        // markup.
        tableFile.renderTableEnd();
        tableFile.close();

        bodyFile.open( bodyName );
        // The customer and group fill the body with an empty source name, unlike the named sources
        // used for rows.
        bodyFile.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "");
        bodyFile.fillFieldValues(group, "");
        // Places the finished table HTML into the body's "counterTable" field before the subject
        // and body are produced.
        bodyFile.setFieldValueBySourceName("counterTable", tableFile.getString());
        // The subject is parsed from `subjectTpl` with the body's field values, and this happens
        // before `setHtmlLinefeedsTpl` is called.
        subject = (bodyFile.parseTemplate(subjectTpl));
        bodyFile.setHtmlLinefeedsTpl();
        bodyFile.render();
        bodyFile.close();

        // These fields record what was built. The attachment's stored path differs from its
        // display name, which is `prefix` plus the current short date-time plus ".csv".
        recipientGroupId = group.groupId;
        this.bodyFile = bodyName;
        attachment1 = attachmentName;
        attachment1Name = prefix + StringUtils.FormatDateTimeShort(new Date()) + ".csv";
    }

    /**
     * Finds the three marker fields "tCountersStart", "tCountersEnd" and "tCountersSum" and
     * inserts one Long field per counter at each marker's index. Each field uses the counter name
     * as both its name and label, under the matching period source. Insertion happens only when
     * the index is above zero, so a renderer without these markers keeps its columns unchanged.
     */
    private void appendExtendedCounters(FieldRenderer renderer, TCounterList tCounters) {
        RenderField tcounters = renderer.getFieldBySourceName("tCountersStart");
        int idx = renderer.getFieldIndex(tcounters);
        if (idx > 0) {
            for (TCounter tCounter : tCounters) {
                renderer.addField(idx, tCounter.counterName, tCounter.counterName, "counterStart", FieldTypes.Long, "");
                // Moving the index on by one per counter keeps the counters in list order. For
                // example, with the marker at index 5 and counters A and B, A goes in at 5 and B
                // at 6.
                idx++;
            }
        }

        tcounters = renderer.getFieldBySourceName("tCountersEnd");
        idx = renderer.getFieldIndex(tcounters);
        if (idx > 0) {
            for (TCounter tCounter : tCounters) {
                renderer.addField(idx, tCounter.counterName, tCounter.counterName, "counterEnd", FieldTypes.Long, "");
                idx++;
            }
        }

        tcounters = renderer.getFieldBySourceName("tCountersSum");
        idx = renderer.getFieldIndex(tcounters);
        if (idx > 0) {
            for (TCounter tCounter : tCounters) {
                renderer.addField(idx, tCounter.counterName, tCounter.counterName, "counterSum", FieldTypes.Long, "");
                idx++;
            }
        }
    }

// ------------------------------------------------------------------------------------------------------------------

    @Override
    public void setSend(List<NetworkDevice> groupDevices, String id) throws SQLException, IOException, Exception {
        // An id of "1" delegates to `clearing.setSend()`. Any other id sets the sent flag and
        // refreshes the timestamp directly. Both paths then persist the clearing, and the device
        // list is not consulted.
        if (id.equals("1")) {
            clearing.setSend();
        } else {
            clearing.clearingSend = true;
            clearing.updateTimestamp();
        }
        AgentManager.getInstance().getStoreHandler(agentId).persistClearing(clearing);
    }

// ------------------------------------------------------------------------------------------------------------------

    public void buildCsvExport(List<NetworkDevice> groupDevices, OutputStream stream) throws SQLException, IOException, Exception {

        // The same row logic as `build`, but with no table or body. The template is loaded under
        // an empty group key and written to the given stream, and `clearing` is not used.
        boolean appendExtendedCounters = AgentManager.getInstance().getDeviceHandler(agentId).isExtendedCounterEnabled();

        if (AgentManager.getInstance().getDeviceHandler(agentId).isColorLevelCounterEnabled()) {
            csvTemplate   = csvTemplateLevel;
            tableTemplate = tableTemplateLevel;
        }

        FieldRenderer attachmentFile = AgentManager.getInstance().getNotificationHandler(agentId).loadRendererTemplate(csvTemplate, "",renderType);
        if (appendExtendedCounters) {
            appendExtendedCounters( attachmentFile, AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames() );
        }
        attachmentFile.setReportName(getExportName());
        ((IORenderer)attachmentFile).openOut( stream );
        lines = 0;
        for (NetworkDevice d : groupDevices) {
            if (d.printDevice == null) continue;
            try {
                lines +=1;
                attachmentFile.clearFieldValues();
                d.getWriteLock();
                Contact contact = d.getContact();
                Contact manager = d.getManager();
                attachmentFile.fillFieldValues(d, null);
                attachmentFile.fillFieldValues(d.printDevice, null);
                attachmentFile.fillFieldValues(d.getGroup(), null);
                attachmentFile.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(),"customer");
                attachmentFile.fillFieldValues(contact, "location");
                attachmentFile.fillFieldValues(manager, "manager");
                attachmentFile.setFieldValueBySourceName("manager","fqName", manager.fqName());
                attachmentFile.setFieldValueBySourceName("manager","fqName2", manager.fqName2());
                attachmentFile.setFieldValueBySourceName("manager","fqName3", manager.fqName3());

                // -99999 marks extended counters that are missing for this device
                PrintCounter startCount = d.printDevice.counters.getMaxCounter( CounterTypes.PeriodStart );
                // Counters are taken from the device's own counter list rather than the store, so
                // this export reflects the device's current period values, not a stored clearing.
                if (startCount != null) {
                    attachmentFile.fillFieldValues(startCount, "counterStart");
                    if (appendExtendedCounters)
                    {
                        for (TCounter counter : AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames() )
                        {
                            // The check is made per counter, so when a period counter lacks a
                            // `tCounter` row, every extended column of that period gets the marker
                            // value.
                            if (startCount.tCounter != null) {
                                attachmentFile.setFieldValueBySourceName("counterStart", counter.counterName, counter.getRowValue(startCount.tCounter));
                            } else {
                                attachmentFile.setFieldValueBySourceName("counterStart", counter.counterName, -99999);
                            }
                        }
                    }
                }
                PrintCounter endCount = d.printDevice.counters.getMaxCounter( CounterTypes.PeriodEnd );
                if (endCount != null) {
                    attachmentFile.fillFieldValues(endCount, "counterEnd");
                    if (appendExtendedCounters)
                    {
                        for (TCounter counter : AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames() )
                        {
                            if (endCount.tCounter != null) {
                                attachmentFile.setFieldValueBySourceName("counterEnd", counter.counterName, counter.getRowValue(endCount.tCounter));
                            } else {
                                attachmentFile.setFieldValueBySourceName("counterEnd", counter.counterName, -99999);
                            }
                        }
                    }
                }
                PrintCounter sumCount = d.printDevice.counters.getMaxCounter( CounterTypes.PeriodSum );
                if (sumCount != null) {
                    attachmentFile.fillFieldValues(sumCount, "counterSum");
                    if (appendExtendedCounters)
                    {
                        for (TCounter counter : AgentManager.getInstance().getDeviceHandler(agentId).getTCounterNames() )
                        {
                            if (sumCount.tCounter != null) {
                                attachmentFile.setFieldValueBySourceName("counterSum", counter.counterName, counter.getRowValue(sumCount.tCounter));
                            } else {
                                attachmentFile.setFieldValueBySourceName("counterSum", counter.counterName, -99999);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // The exception is rethrown unchanged, so the caller still sees it. The finally
                // block releases the lock and renders the row before it propagates.
                throw ex;
            } finally {
                // Same order as in `build`: unlock first, then emit the row from the filled
                // values.
                d.releaseWriteLock();
                ((IORenderer)attachmentFile).renderLine();
            }
        }
        ((IORenderer)attachmentFile).closeOut();
    }
}
