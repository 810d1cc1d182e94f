/*
 * Builds a low-contingent warning for one recipient group and, through setSend, records which
 * contracts it warned about. build writes the same two sections as the contingent report: the
 * agent-wide contract and global device-group contracts, then listed devices with their own
 * non-global contract. A contract qualifies only when it has a contingent, is flagged
 * contingentLow and is not flagged contingentLowNotified. Tables are embedded in the HTML body,
 * and attachments are set only for sections with rows. setSend applies the same tests and calls
 * setNotified on each matching contract, then persists it.
 */
package components.agent.notifications;

import components.agent.manager.AgentManager;
import components.base.utils.StringUtils;
import components.common.mapper.StoreMapper;
import components.common.notifications.NotificationTypes;
import components.common.templates.FieldRenderer;
import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.HTMLTable;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.RenderType;
import components.core.contacts.RecipientGroup;
import components.core.device.Contract;
import components.core.device.DeviceGroup;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.locale.ThreadLocalizer;
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The type Contingent Warning
 */
@XmlRootElement
@StoreMapper.Entity
public class ContingentWarning extends AgentNotificationBase {

    /**
     * The attachment and table templates are shared with the contingent report; only the file
     * prefixes and the body template differ.
     */
    private final String csvTemplateGlobal = "ContingentGlobal";
    private final String tableTemplateGlobal = "ContingentGlobal";
    private final String csvTemplateDevice = "ContingentDevice";
    private final String tableTemplateDevice = "ContingentDevice";
    private final String prefixGlobal = "ContingentWarningGlobal_";
    private final String prefixDevice = "ContingentWarningDevice_";

    private final String bodyTemplate = "ContingentWarning";

    /**
     * Render type is read from the same contingent renderer setting, so warnings use the same
     * attachment format as contingent reports.
     */
    public ContingentWarning(String agentId) {
        super(agentId);
        this.prefix = "ContingentWarning_";
        this.notificationType = NotificationTypes.contingentWarning.getValue();
        this.renderType = RenderType.get(AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getContingentRenderer());
    }

    /**
     * A contract is selected by four tests: hasContingent, the global flag, contingentLow, and
     * contingentLowNotified being false. groupDevices only feeds the per-device section.
     */
    public void build(RecipientGroup group, List<NetworkDevice> groupDevices) throws SQLException, IOException, Exception {

        // Characters other than letters, digits, dots and hyphens become underscores. For example,
        // "Lab 2/B" becomes "Lab_2_B", which then appears in the attachment file names.
        String groupName = group.groupName.replaceAll("[^a-zA-Z0-9.-]", "_");
        HTMLDoc bodyFile = loadDocTemplate(bodyTemplate, groupName);

        // Template
        FieldRenderer attachmentFile1 = AgentManager.getInstance().getNotificationHandler(agentId).loadRendererTemplate(csvTemplateGlobal, groupName, renderType);
        // Both attachment renderers share renderType, so the two warning files always come out in
        // the same format.
        attachmentFile1.setReportName(getExportName1());
        FieldRenderer attachmentFile2 = AgentManager.getInstance().getNotificationHandler(agentId).loadRendererTemplate(csvTemplateDevice, groupName, renderType);
        attachmentFile2.setReportName(getExportName2());
        // The HTML tables render into strings; their text is placed into the warning body at the
        // end.
        HTMLTable tableFile1 = loadBodyTableTemplate(tableTemplateGlobal, groupName);
        tableFile1.setStringWriter(true);
        HTMLTable tableFile2 = loadBodyTableTemplate(tableTemplateDevice, groupName);
        tableFile2.setStringWriter(true);

        // Names
        String attachmentName1 = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getAttachmentPath() + "/" + getExportFileName1(groupName);
        // Both attachments go to the configured attachment directory, and the body goes to the
        // notification directory as an .html file.
        String attachmentName2 = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getAttachmentPath() + "/" + getExportFileName2(groupName);
        String bodyName = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getNotificationPath() + "/" + this.getExportName(groupName) + ".html";

        // Open for writing
        bodyFile.open(bodyName);
        ((IORenderer)attachmentFile1).openOut(attachmentName1);
        // The header is rendered before any row, and fields are cleared so the first row starts
        // empty.
        tableFile1.setStringWriter(true);
        tableFile1.open("");
        tableFile1.renderTableStart("");
        tableFile1.renderTableHeader();
        attachmentFile1.clearFieldValues();
        tableFile1.clearFieldValues();

        // Build
        boolean out1 = false;
        // The flags record whether each section got at least one row. They decide whether the
        // matching attachment and table appear in the warning.
        boolean out2 = false;
        // The agent-wide contract qualifies only while it is flagged low and the low state is not
        // yet flagged as notified. It is shown as a made-up group under the localized all-devices
        // label, with the system counter.
        if (AgentManager.getInstance().getDeviceHandler(agentId).getContract().hasContingent() && AgentManager.getInstance().getDeviceHandler(agentId).getContract().isGlobal &&
                AgentManager.getInstance().getDeviceHandler(agentId).getContract().contingentLow && !AgentManager.getInstance().getDeviceHandler(agentId).getContract().contingentLowNotified) {

            Contract contract = AgentManager.getInstance().getDeviceHandler(agentId).getContract();
            PrintCounter sum = AgentManager.getInstance().getNotificationHandler(agentId).getSystemContingentCounter();
            DeviceGroup deviceGroup = new DeviceGroup(agentId);
            deviceGroup.groupName = ThreadLocalizer.getRestLocalizer().allDevices;

            attachmentFile1.fillFieldValues(contract, "");
            attachmentFile1.fillFieldValues(deviceGroup, "");
            attachmentFile1.fillFieldValues(sum, "contingentSum");
            attachmentFile1.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");

            tableFile1.fillFieldValues(contract, "");
            tableFile1.fillFieldValues(deviceGroup, "");
            tableFile1.fillFieldValues(sum, "contingentSum");
            tableFile1.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");

            ((IORenderer)attachmentFile1).renderLine();
            tableFile1.renderTableLine();

            out1 = true;
        }

        // Every device group of the agent is checked, not only those of the recipient group, using
        // the same four tests as the agent-wide contract.
        for (DeviceGroup deviceGroup : AgentManager.getInstance().getDeviceHandler(agentId).getDeviceGroups()) {
            if (deviceGroup.contract.hasContingent() && deviceGroup.contract.isGlobal &&
                    deviceGroup.contract.contingentLow && !deviceGroup.contract.contingentLowNotified ) {

                Contract contract = deviceGroup.contract;

                // attachment 1
                attachmentFile1.clearFieldValues();
                tableFile1.clearFieldValues();
                // The group's counter is looked up by its group id in the notification handler's
                // per-group counters.
                PrintCounter sum = AgentManager.getInstance().getNotificationHandler(agentId).getGroupContingentCounters().get(deviceGroup.groupId);

                attachmentFile1.fillFieldValues(contract, "");
                attachmentFile1.fillFieldValues(deviceGroup, "");
                attachmentFile1.fillFieldValues(sum, "contingentSum");
                attachmentFile1.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");

                tableFile1.fillFieldValues(contract, "");
                tableFile1.fillFieldValues(deviceGroup, "");
                tableFile1.fillFieldValues(sum, "contingentSum");
                tableFile1.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");

                ((IORenderer)attachmentFile1).renderLine();
                tableFile1.renderTableLine();

                out1 = true;
            }
        }

        // Close
        ((IORenderer)attachmentFile1).closeOut();
        // The attachment is closed and the table finished even when no contract qualified.
        tableFile1.renderTableEnd();
        tableFile1.close();

        // Open for writing
        ((IORenderer)attachmentFile2).openOut(attachmentName2);
        // The device section repeats the open, header and clear steps on its own attachment and
        // table.
        tableFile2.setStringWriter(true);
        tableFile2.open("");
        tableFile2.renderTableStart("");
        tableFile2.renderTableHeader();
        attachmentFile2.clearFieldValues();
        tableFile2.clearFieldValues();

        for (NetworkDevice device : groupDevices) {

            Contract contract = device.getContract();

            // The null test must come first because every later test dereferences the contract.
            // Global contracts are left out here because the first section already covers them.
            if ((contract != null) && contract.hasContingent() && (!contract.isGlobal) &&
                contract.contingentLow && !contract.contingentLowNotified) {

                attachmentFile2.clearFieldValues();
                tableFile2.clearFieldValues();

                // Device rows use the device's own contingent counter.
                PrintCounter sum =  device.printDevice.counters.getContingentSum();

                attachmentFile2.fillFieldValues(contract, "");
                attachmentFile2.fillFieldValues(device, "");
                attachmentFile2.fillFieldValues(sum, "contingentSum");
                attachmentFile2.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");

                tableFile2.fillFieldValues(contract, "");
                tableFile2.fillFieldValues(device, "");
                tableFile2.fillFieldValues(sum, "contingentSum");
                tableFile2.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");

                ((IORenderer)attachmentFile2).renderLine();
                tableFile2.renderTableLine();

                out2 = true;
            }

        }

        // Close
        ((IORenderer)attachmentFile2).closeOut();
        tableFile2.renderTableEnd();
        tableFile2.close();

        // Customer and group fields are filled before the subject is parsed, so subjectTpl can
        // refer to them.
        bodyFile.open(bodyName);
        bodyFile.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "");
        bodyFile.fillFieldValues(group, "");
        this.subject = bodyFile.parseTemplate(subjectTpl);

        bodyFile.setHtmlLinefeedsTpl();

        // A section's file and table reach the warning only if that section wrote a row. Otherwise
        // attachment1 or attachment2 is left as it was.
        if (out1) {
            this.attachment1 = attachmentName1;
            this.attachment1Name = getExportFileName1();
            // The rendered global table HTML is inserted under the contingentGlobal source name in
            // the body.
            bodyFile.setFieldValueBySourceName("contingentGlobal", tableFile1.getString());
        }
        if (out2) {
            this.attachment2 = attachmentName2;
            this.attachment2Name = getExportFileName2();
            bodyFile.setFieldValueBySourceName("contingentDevice", tableFile2.getString());
        }
        bodyFile.render();
        bodyFile.close();

        // The group id and body path are kept on the notification after build returns.
        this.recipientGroupId = group.groupId;
        this.bodyFile = bodyName;
    }

    /**
     * Uses the same four tests as build. Passing the same groupDevices list, with contracts in the
     * same state, makes it mark the contracts that build listed.
     */
    public void setSend(List<NetworkDevice> groupDevices, String id) throws SQLException, IOException, Exception {

        if (AgentManager.getInstance().getDeviceHandler(agentId).getContract().hasContingent() && AgentManager.getInstance().getDeviceHandler(agentId).getContract().isGlobal &&
             AgentManager.getInstance().getDeviceHandler(agentId).getContract().contingentLow && !AgentManager.getInstance().getDeviceHandler(agentId).getContract().contingentLowNotified) {
            Contract contract = AgentManager.getInstance().getDeviceHandler(agentId).getContract();
            // Each qualifying contract is marked and persisted right away, with one store call per
            // contract. If a call throws, contracts handled before it stay marked while later ones
            // are left untouched.
            contract.setNotified();
            AgentManager.getInstance().getStoreHandler(agentId).persistContract(contract);
        }

        // Groups are taken from the device handler again, not from the recipient group, matching
        // the global section of build.
        for (DeviceGroup deviceGroup : AgentManager.getInstance().getDeviceHandler(agentId).getDeviceGroups()) {
            if (deviceGroup.contract.hasContingent() && deviceGroup.contract.isGlobal &&
                deviceGroup.contract.contingentLow && !deviceGroup.contract.contingentLowNotified) {
                Contract contract = deviceGroup.contract;
                contract.setNotified();
                AgentManager.getInstance().getStoreHandler(agentId).persistContract(contract);
            }
        }

        // Only the devices passed in are checked here, so a device contract outside groupDevices
        // is not marked.
        for (NetworkDevice device : groupDevices) {
            Contract contract = device.getContract();
            if ((contract != null) && contract.hasContingent() && (!contract.isGlobal) &&
                    contract.contingentLow && !contract.contingentLowNotified) {
                contract.setNotified();
                AgentManager.getInstance().getStoreHandler(agentId).persistContract(contract);
            }
        }
    }

    /**
     * A name without a group is the prefix plus the timestamp plus the suffix. The suffix is .xlsx
     * only for the excel render type and .csv otherwise.
     */
    public String getExportFileName1() {
        String suffix = ".csv";
        if (this.renderType == RenderType.excel) {
            suffix = ".xlsx";
        }
        // The time is read on each call, so names built at different moments of one build call can
        // differ.
        return prefixGlobal + StringUtils.FormatDateTimeShort(new Date()) + suffix;
    }

    public String getExportName1() {
        return prefixGlobal + StringUtils.FormatDateTimeShort(new Date());
    }

    /**
     * Places the sanitized group name and an underscore between the prefix and the timestamp.
     */
    public String getExportName1(String groupName) {
        return prefixGlobal + groupName + "_" + StringUtils.FormatDateTimeShort(new Date());
    }

    /**
     * This grouped file name is the one used for the global attachment path in build.
     */
    public String getExportFileName1(String groupName) {
        String suffix = ".csv";
        if (this.renderType == RenderType.excel) {
            suffix = ".xlsx";
        }
        return prefixGlobal + groupName + "_" + StringUtils.FormatDateTimeShort(new Date()) + suffix;
    }

    public String getExportFileName2() {
        String suffix = ".csv";
        if (this.renderType == RenderType.excel) {
            suffix = ".xlsx";
        }
        return prefixDevice + StringUtils.FormatDateTimeShort(new Date()) + suffix;
    }

    public String getExportName2() {
        return prefixDevice + StringUtils.FormatDateTimeShort(new Date());
    }

    public String getExportName2(String groupName) {
        return prefixDevice + groupName + "_" + StringUtils.FormatDateTimeShort(new Date());
    }

    /**
     * This grouped file name is the one used for the device attachment path in build. The
     * displayed name comes from getExportFileName2, which has no group part.
     */
    public String getExportFileName2(String groupName) {
        String suffix = ".csv";
        if (this.renderType == RenderType.excel) {
            suffix = ".xlsx";
        }
        return prefixDevice + groupName + "_" + StringUtils.FormatDateTimeShort(new Date()) + suffix;
    }

}
