/*
 * Builds an alert notification for one recipient group from the first device in the given list. It
 * renders row fragments for the device's display lines, toners, ticket recipients and alerts, then
 * merges them into an HTML body file, and writes one attachment row per alert when an attachment
 * is opened. An empty ticketId gives a body under the notification path plus an attachment;
 * otherwise only a body under the ticket path is written. build holds the device write lock while
 * rendering and then stores group id, body path and attachment on inherited fields. setSend later
 * marks each given device's alerts as reported and persists them under the same lock.
 */
package components.agent.notifications;

import components.agent.manager.AgentManager;
import components.base.utils.StringUtils;
import components.common.contacts.Contact;
import components.common.mapper.StoreMapper;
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
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/** Notification for Alerts, includes Toner levels */
@XmlRootElement
@StoreMapper.Entity
public class AlertNotification extends AgentNotificationBase {

  /**
   * Names of the row fragment templates, each loaded per sanitized group name; the CSV and body
   * templates share the name "Alert".
   */
  private final String suppliesLine = "TonerLine";
  private final String managerLine = "ManagerLine";
  private final String displayLine = "DisplayLine";
  private final String alertLine = "AlertLine";
  private final String csvTemplate = "Alert";
  private final String bodyTemplate = "Alert";
  
  /**
   * Chooses the output mode in build: null or empty writes a regular notification with attachment,
   * anything else writes only a ticket body named after this id.
   */
  public String ticketId;
  

  /**
   * The render type comes from the agent's alerts renderer setting and decides the attachment
   * format loaded in build.
   */
  public AlertNotification(String agentId){
    super(agentId);
    prefix = "Alert_";
    notificationType = NotificationTypes.alert.getValue();
    renderType = RenderType.get(AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getAlertsRenderer());
  }


  /** Build Notification Files and fill fields */
  public void build(RecipientGroup group, List<NetworkDevice> groupDevices) throws
      SQLException, IOException, Exception {
    // Every character other than letters, digits, dot and hyphen becomes an underscore, so "Floor
    // 2/East" becomes "Floor_2_East" for template lookup and file names.
    String groupName = group.groupName.replaceAll("[^a-zA-Z0-9.-]", "_");
    HTMLDoc bodyFile = loadDocTemplate(bodyTemplate, groupName);
    HTMLDoc suppliesDoc = loadTableLineTemplate(suppliesLine, groupName);
    HTMLDoc managerDoc = loadTableLineTemplate(managerLine, groupName);
    HTMLDoc displayDoc = loadTableLineTemplate(displayLine, groupName);
    HTMLDoc alertsDoc = loadTableLineTemplate(alertLine, groupName);

    FieldRenderer attachmentFile = null;
    String attachmentName = "";
    String bodyName = "";

    // Only the first device is rendered; an empty list makes get(0) throw
    // IndexOutOfBoundsException before any file is opened.
    NetworkDevice device = groupDevices.get(0);
    // The lock is released in the finally block, so display lines, toners and alerts are read
    // while the lock is held.
    device.getWriteLock();
    try{
	
	    if (StringUtils.isNullOrEmpty(ticketId)) {
	      bodyName = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getNotificationPath()
	          + "/" + getExportName(device, groupName) + ".html";
	      attachmentName = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getAttachmentPath()
	          + "/" + getExportFileName(device, groupName);
	      // The attachment stays null in ticket mode, and every later attachment step checks for
	      // that.
	      attachmentFile = AgentManager.getInstance().getNotificationHandler(agentId).loadRendererTemplate(csvTemplate, groupName,
	          renderType);
	      attachmentFile.setReportName(getExportName());
	      ( (IORenderer) attachmentFile).openOut(attachmentName);
	    } else {
	      bodyName = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTicketPath() + "/" + getExportName( ticketId, groupName)
	          + ".html";
	    }
	
	    //  DISPLAY
	    int i = 1;
	    // Each display line becomes one fragment row numbered from 1.
	    for (String d : device.printDevice.console.displayLines) {
	      displayDoc.clearFieldValues();
	      displayDoc.setFieldValueBySourceName("id", Integer.valueOf(i));
	      displayDoc.setFieldValueBySourceName("displayLine", d);
	      displayDoc.parseTemplate();
	      i++;
	    }
	
	    //  SUPPLIES
	    for (Toner t : device.printDevice.toners) {

	      suppliesDoc.clearFieldValues();
	      suppliesDoc.fillFieldValues(t, null);
	      // Fields come from the toner first and then from its highest level, so level fields with
	      // the same source names take the later value.
	      suppliesDoc.fillFieldValues(t.tonerLevels.getMaxLevel(), null);
	
	      // The SupplyPart fields are cleared and refilled from the toner's part after the toner
	      // and level fields.
	      suppliesDoc.clearFieldValues("SupplyPart");
	      suppliesDoc.fillFieldValues(t.getPart(), null);
	      
	      suppliesDoc.setFieldValueBySourceName("id", Integer.valueOf(i));
	      suppliesDoc.setFieldValueBySourceName("tonerColorDesc", t.tonerColorDesc());
	      suppliesDoc.setFieldValueBySourceName("tonerColorName", t.tonerColorName());
	      suppliesDoc.parseTemplate();
	      i++;
	    }
	
	    //  MANAGERS
	    i = 1;
	    // Recipients come from the group's ticket list, numbered again from 1.
	    for (Contact c : group.getRecipientsTicket()) {
	      managerDoc.clearFieldValues();
	      managerDoc.fillFieldValues(c, null);
	      managerDoc.setFieldValueBySourceName("id", Integer.valueOf(i));
	      managerDoc.setFieldValueBySourceName("fqName", c.fqName());
	      managerDoc.setFieldValueBySourceName("fqName2", c.fqName2());
	      managerDoc.setFieldValueBySourceName("fqName3", c.fqName3());
	      managerDoc.parseTemplate();
	      i++;
	    }
	
	    //  Alerts
	    i = 1;
	    // Each alert adds one fragment row and, when an attachment is open, one attachment row
	    // carrying device, group, customer, location and manager fields.
	    for (DeviceAlert a : device.printDevice.alerts) {
	      alertsDoc.clearFieldValues();
	      alertsDoc.setFieldValueBySourceName("id", Integer.valueOf(i));
	      alertsDoc.setFieldValueBySourceName("alertCode", Integer.valueOf(a.alertCode));
	      alertsDoc.setFieldValueBySourceName("alertCodeDesc", a.alertCodeDesc());
	      alertsDoc.setFieldValueBySourceName("alertsubUnitDesc", a.getSubUnitDesc());
	      alertsDoc.setFieldValueBySourceName("alertLevelDesc", a.alertLevelDesc());
	      alertsDoc.setFieldValueBySourceName("alertDescription", a.alertDescription);
	      alertsDoc.parseTemplate();
	
	      Contact contact = device.getContact();
	      Contact manager = device.getManager();
	// export alert ------------------------------------------------------------------------------------------
	      if (attachmentFile != null) {
	        attachmentFile.clearFieldValues();
	        attachmentFile.fillFieldValues(device, null);
	        attachmentFile.fillFieldValues(device.printDevice, null);
	        attachmentFile.fillFieldValues(a, null);
	        attachmentFile.fillFieldValues(device.getGroup(), null);
	
	        attachmentFile.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "customer");
	        attachmentFile.fillFieldValues(contact, "location");
	        attachmentFile.fillFieldValues(manager, "manager");
	
	        // The contract type's display text is set under an empty prefix, because the raw
	        // contract type value is all the device supplies.
	        attachmentFile.setFieldValueBySourceName("", "contractTypeName",
	            DeviceContractTypes.get(device.contractType).getDisplayValue());
	        attachmentFile.setFieldValueBySourceName("manager", "fqName", manager.fqName());
	        attachmentFile.setFieldValueBySourceName("manager", "fqName2", manager.fqName2());
	        attachmentFile.setFieldValueBySourceName("manager", "fqName3", manager.fqName3());
	        ( (IORenderer) attachmentFile).renderLine();
	      }
	// end export alert --------------------------------------------------------------------------------------
	      i++;
	    }
	
	
	    // The linefeed template is set before the body is opened and filled.
	    bodyFile.setHtmlLinefeedsTpl();
	    bodyFile.open(bodyName);
	
	    // Only the first alert returned by getFirstNotify feeds the body's alert fields.
	    DeviceAlert alert = device.printDevice.alerts.getFirstNotify();
	    bodyFile.fillFieldValues(alert, "");
	    bodyFile.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "");
	    bodyFile.fillFieldValues(group, "");
	
	    bodyFile.fillFieldValues(device, null);
	    bodyFile.fillFieldValues(device.printDevice, null);
	
	    Contact contact = device.getContact();
	    String phone = "";
	    // A non-empty phone is appended in parentheses to the first address line, giving
	    // "<address> (<phone>)".
	    if (!StringUtils.isNullOrEmpty(contact.phone)) {
	      phone = " (" + contact.phone + ")";
	    }
	    bodyFile.setFieldValueBySourceName("addressPart1", contact.getAddressPart1() + phone);
	    bodyFile.setFieldValueBySourceName("addressPart2", contact.getAddressPart2());
	
	    // The highest ReadOut counter is filled under the "counter" prefix.
	    PrintCounter counter = device.printDevice.counters.getMaxCounter(CounterTypes.ReadOut);
	    bodyFile.fillFieldValues(counter, "counter");
	
	    //  DISPLAY
	    bodyFile.setFieldValueBySourceName("display", displayDoc.getParsed());
	
	    //  SUPPLIES
	    bodyFile.setFieldValueBySourceName("toners", suppliesDoc.getParsed());
	
	    //  MANAGERS
	    bodyFile.setFieldValueBySourceName("managers", managerDoc.getParsed());
	
	    //  Alerts
	    bodyFile.setFieldValueBySourceName("alerts", alertsDoc.getParsed());
	
	    bodyFile.setFieldValueBySourceName("", "contractTypeName",
	        DeviceContractTypes.get(device.contractType).getDisplayValue());
	
	    // The subject is parsed after all body fields, including the fragment tables, have been
	    // set.
	    subject = bodyFile.parseTemplate(subjectTpl);
	
	    // The attachment is closed only after every alert row has been written.
	    if (attachmentFile != null) {
	      ( (IORenderer) attachmentFile).closeOut();
	    }
	
	    bodyFile.render();
	    bodyFile.close();
	    
    } finally {
      device.releaseWriteLock();
    }

    // These fields are assigned only after the lock is released and only if rendering finished
    // without an exception.
    recipientGroupId = group.groupId;
    this.bodyFile = bodyName;

    attachment1 = attachmentName;
    // In ticket mode attachment1 stays an empty string, while attachment1Name still receives a
    // freshly built file name.
    attachment1Name = getExportFileName();
  }


  public void setSend(List<NetworkDevice> groupDevices, String id)
      throws SQLException,
      IOException, Exception {

    for(NetworkDevice device : groupDevices){
	    device.getWriteLock();
	    try{
		    // Alerts are marked reported and persisted first; the device is then timestamped and
		    // persisted, all while its lock is held.
		    for (DeviceAlert a : device.printDevice.alerts) {
		      a.setReported();
		    }
		    AgentManager.getInstance().getStoreHandler(agentId).persistAlerts(device, false);
		    device.updateTimestamp();
		    AgentManager.getInstance().getStoreHandler(agentId).persistDevice(device);
	    } finally {
	      device.releaseWriteLock();
	    }	    
    }
  }


}
