/*
 * Loads and checks the template files that agent notifications render with, and builds names for
 * export files. Each loader takes its folder from the agent's configured template path and prefers
 * a group-specific file named template_groupName over the generic template file. Body-table,
 * document and table-line lookups first try a subfolder for the system language, then the
 * unlocalised root. Every definition that loads is passed through validateRenderTpl, which may
 * rewrite it on disk. Subclasses supply build and setSend, and the export-name helpers combine the
 * inherited prefix, a group name, a device address or id and the current time.
 */
package components.core.notifications;

import components.base.utils.StringUtils;
import components.common.locale.SystemLocale;
import components.common.mapper.StoreMapper;
import components.common.notifications.NotificationBase;
import components.common.templates.FieldRenderer;
import components.common.templates.FieldTypes;
import components.common.templates.RenderField;
import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.HTMLTable;
import components.common.tplRenderer.RenderType;
import components.common.tplRenderer.XLSTemplate;
import components.core.contacts.RecipientGroup;
import components.core.device.NetworkDevice;
import components.core.manager.AgentManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
@StoreMapper.Entity
public abstract class AgentNotificationBase extends NotificationBase {

    public abstract void build(RecipientGroup rcGroup, List<NetworkDevice> devices) throws SQLException, IOException, Exception;

    public abstract void setSend(List<NetworkDevice> devices, String address) throws SQLException, IOException, Exception;

    protected AgentNotificationBase() {
        super();
    }

    /**
     * The agentId given here is what the template loaders use to look up this agent's configured
     * template path.
     */
    public AgentNotificationBase(String agentId) {
        super(agentId);

    }

    /**
     * Load a body table template
     *
     * @param template               - template name
     * @param groupName              - recipient group name
     * @return                       - parsed table or null
     */
    protected HTMLTable loadBodyTableTemplate(String template, String groupName) throws XMLStreamException, IOException {
        HTMLTable tplFile = null;
        // If neither file exists in the language folder, the lookup is repeated in the root. For
        // template "alert", group "ops" and language "de", the order is
        // root/de/bodyTables/alert_ops.xml, root/de/bodyTables/alert.xml,
        // root/bodyTables/alert_ops.xml, then root/bodyTables/alert.xml.
        tplFile = loadBodyTableTemplate(template, groupName, SystemLocale.getLanguage());
        if (tplFile == null) {
            tplFile = loadBodyTableTemplate(template,groupName, null);
        }
        return tplFile;
    }

    /**
     * Load a body table template
     *
     * @param template               - template name
     * @param groupName              - recipient group name
     * @param locale                 - template locale
     * @return                       - parsed table or null
     */
    protected HTMLTable loadBodyTableTemplate(String template, String groupName, String locale) throws XMLStreamException, IOException {
        String tplPath = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath();

        if (locale != null) {
            // A null locale means the unlocalised template root, which is what the two-argument
            // overload falls back to.
            tplPath += "/" + locale;
        }

        HTMLTable tplFile = null;

        //looking for template name: template_groupName.xml
        if ((new File(tplPath + "/bodyTables/" + template + "_" + groupName + ".xml")).isFile()) {
            // The generic file is only checked when no group-specific one exists. If neither
            // exists, null is returned rather than an exception being thrown.
            tplFile = HTMLTable.loadDefinition(tplPath + "/bodyTables/" + template + "_" + groupName + ".xml");
        } else if ((new File(tplPath + "/bodyTables/" + template + ".xml")).isFile()) {
            tplFile = HTMLTable.loadDefinition(tplPath + "/bodyTables/" + template + ".xml");
        }

        if (tplFile != null) {
            // Validation can change field types and save the definition back to its file before it
            // is returned.
            validateRenderTpl(tplFile);
        }

        return tplFile;
    }

    /**
     * Load a template
     *
     * @param template               - template name
     * @param groupName              - recipient group name
     * @return                       - parsed template or null
     */
    protected HTMLDoc loadDocTemplate(String template, String groupName) throws XMLStreamException, IOException {
        HTMLDoc tplFile = null;
        // Uses the same language-first, then root fallback as the body-table loader, but looks
        // directly in the template folder with no subfolder.
        tplFile = loadDocTemplate(template, groupName, SystemLocale.getLanguage());
        if (tplFile == null) {
            tplFile = loadDocTemplate(template, groupName, null);
        }
        return tplFile;
    }

    /**
     * Load a template
     *
     * @param template               - template name
     * @param groupName              - recipient group name
     * @param locale                 - template locale
     * @return                       - parsed template or null
     */
    protected HTMLDoc loadDocTemplate(String template, String groupName, String locale) throws XMLStreamException, IOException {
        String tplPath = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath();

        if (locale != null) {
            tplPath += "/" + locale;
        }

        HTMLDoc tplFile = null;

        //looking for template name: template_groupName.xml
        if ((new File(tplPath + "/" + template + "_" + groupName + ".xml")).isFile()) {
            tplFile = HTMLDoc.loadDefinition(tplPath + "/" + template + "_" + groupName + ".xml");
        } else if ((new File(tplPath + "/" + template + ".xml")).isFile()) {
            tplFile = HTMLDoc.loadDefinition(tplPath + "/" + template + ".xml");
        }

        if (tplFile != null) {
            // Validation runs before the body is loaded, so a rewritten definition is saved
            // without the HTML body.
            validateRenderTpl(tplFile);

            //load template body
            if ((new File(tplPath + "/" + template + "_" + groupName + ".html")).isFile()) {
                // The .html body is chosen separately from the .xml definition. A group-specific
                // body is used even when the definition was the generic one, and if no .html
                // exists the body is simply left unloaded.
                tplFile.loadTemplateBody(tplPath + "/" + template + "_" + groupName + ".html");
            } else if ((new File(tplPath + "/" + template + ".html")).isFile()) {
                tplFile.loadTemplateBody(tplPath + "/" + template + ".html");
            }

            // Only document templates have their subject line parsed here, and only after the body
            // has been loaded; table-line templates skip this step.
            parseSubjectTplLine(tplFile);
        }    

        return tplFile;
    }
    
    /**
     * Load a label template
     *
     * @param template               - template name
     * @param groupName              - recipient group name
     * @return                       - parsed template or null
     */
    protected XLSTemplate loadLabelTemplate(String template, String groupName) throws IOException, XMLStreamException {
        // Label templates have no language lookup and are always read from xlsLabels under the
        // template root.
        String tplPath = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath();
        XLSTemplate tplFile = null;

        //looking for template name: template_groupName.xml
        if ((new File(tplPath + "/xlsLabels/" + template + "_" + groupName + ".xml")).isFile()) {
            tplFile = XLSTemplate.loadDefinition(tplPath + "/xlsLabels/" + template + "_" + groupName + ".xml");
        } else {
            // Unlike the other loaders, the generic definition is loaded without checking that the
            // file exists. What happens when it is missing depends on XLSTemplate.loadDefinition.
            tplFile = XLSTemplate.loadDefinition(tplPath + "/xlsLabels/" + template + ".xml");
        }

        if (tplFile != null) {
            validateRenderTpl(tplFile);

            //set the xlsx template file, preferring template_groupName.xlsx
            if ((new File(tplPath + "/xlsLabels/" + template + "_" + groupName + ".xlsx")).isFile()) {
                tplFile.setTemplateFile(tplPath + "/xlsLabels/" + template + "_" + groupName + ".xlsx");
            } else {
                // The .xlsx workbook is chosen separately from the .xml definition and falls back
                // to the generic path without an existence check.
                tplFile.setTemplateFile(tplPath + "/xlsLabels/" + template + ".xlsx");
            }
        }

        return tplFile;
    }

    /**
     * Load a table line template
     *
     * @param template               - template name
     * @param groupName              - recipient group name
     * @return                       - parsed template or null
     */
    protected HTMLDoc loadTableLineTemplate(String template, String groupName) throws XMLStreamException, IOException {
        HTMLDoc tplFile = null;
        // Same two-step fallback as the other loaders, but the files are searched in the
        // tableLines subfolder.
        tplFile = loadTableLineTemplate(template, groupName, SystemLocale.getLanguage());
        if (tplFile == null) {
            tplFile = loadTableLineTemplate(template, groupName, null);
        }
        return tplFile;
    }

    /**
     * Load a table line template
     *
     * @param template               - template name
     * @param groupName              - recipient group name
     * @param locale                 - template locale
     * @return                       - parsed template or null
     */
    protected HTMLDoc loadTableLineTemplate(String template, String groupName, String locale) throws XMLStreamException, IOException {
        String tplPath = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath();

        if (locale != null) {
            tplPath += "/" + locale;
        }

        HTMLDoc tplFile = null;

        //looking for template name: template_groupName.xml
        if ((new File(tplPath + "/tableLines/" + template + "_" + groupName + ".xml")).isFile()) {
            tplFile = HTMLDoc.loadDefinition(tplPath + "/tableLines/" + template + "_" + groupName + ".xml");
        } else if ((new File(tplPath + "/tableLines/" + template + ".xml")).isFile()) {
            tplFile = HTMLDoc.loadDefinition(tplPath + "/tableLines/" + template + ".xml");
        }

        if (tplFile != null) {
            // Table-line templates get a body but no subject parsing, unlike document templates.
            validateRenderTpl(tplFile);

            //load template body
            if ((new File(tplPath + "/tableLines/" + template + "_" + groupName + ".html")).isFile()) {
                tplFile.loadTemplateBody(tplPath + "/tableLines/" + template + "_" + groupName + ".html");
            } else if ((new File(tplPath + "/tableLines/" + template + ".html")).isFile()) {
                tplFile.loadTemplateBody(tplPath + "/tableLines/" + template + ".html");
            }
        }

        return tplFile;
    }

    /**
     * Validate a RenderTemplate - sets id fields to string type and saves the updated definition
     *
     * @param tpl                   - template
     */
    public void validateRenderTpl(FieldRenderer tpl) throws XMLStreamException, IOException {
        // Any version other than exactly "1.0", including null or empty, triggers the upgrade. For
        // example, version "0.9" with a field whose source is "DeviceID" gets that field set to
        // String type, and the file is saved as version 1.0.
        boolean fixit = false;
        String tplVersion = tpl.getTplVersion();
        //templates without version 1.0 get their id fields changed to string
        if (StringUtils.isNullOrEmpty(tplVersion)) {
            fixit = true;
        } else if (!tplVersion.equals("1.0")) {
            fixit = true;
        }

        if (fixit) {
            // The version is set before saving, so the rewritten file is skipped on later loads
            // and the upgrade happens only once per file.
            tpl.setTplVersion("1.0");

            for (RenderField f : tpl.getFieldList()) {
                // Source names are matched ignoring case, and only these five id fields are
                // changed. All other fields keep their types.
                if (f.getSourceField().equalsIgnoreCase("deviceId")) f.setType(FieldTypes.String);
                if (f.getSourceField().equalsIgnoreCase("groupId")) f.setType(FieldTypes.String);
                if (f.getSourceField().equalsIgnoreCase("partId")) f.setType(FieldTypes.String);
                if (f.getSourceField().equalsIgnoreCase("tonerId")) f.setType(FieldTypes.String);
                if (f.getSourceField().equalsIgnoreCase("contactId")) f.setType(FieldTypes.String);
            }

            // The definition is written back over the file it was loaded from, so the template
            // files on disk change as a side effect of loading.
            tpl.saveDefinition(tpl.getTplPath());
        }
    }

    public String getExportName(NetworkDevice device, String groupName) {
        return prefix + groupName + "_" + device.ipAddress + "_" + StringUtils.FormatDateTimeShort(new Date());
    }

    public String getExportName(NetworkDevice device, String groupName, String extraMark) {
        return prefix + groupName + "_" + device.ipAddress + "_" + extraMark + "_" + StringUtils.FormatDateTimeShort(new Date());
    }

    public String getExportFileName(NetworkDevice device, String groupName) {
        String format = ".csv";
        // Only the excel render type gives .xlsx; every other render type produces a .csv name.
        if (renderType == RenderType.excel) {
            format = ".xlsx";
        }
        return prefix + groupName + "_" + device.ipAddress + "_" + StringUtils.FormatDateTimeShort(new Date()) + format;
    }

    public String getExportFileName(String id, String groupName) {
        String format = ".csv";
        if (renderType == RenderType.excel) {
            format = ".xlsx";
        }
        // Has the same layout as the device overload, with the caller's id in place of the
        // device's IP address.
        return prefix + groupName + "_" + id + "_" + StringUtils.FormatDateTimeShort(new Date()) + format;
    }
}
