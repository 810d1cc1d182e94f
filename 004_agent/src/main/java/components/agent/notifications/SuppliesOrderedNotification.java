/*
 * Builds the "supplies ordered" notification for one recipient group, using only the first device
 * in the list. Holding that device's write lock, build adds one HTML table row for each toner
 * whose highest-id order exists and is not yet notified for run.orderRunId. The table, rendered to
 * a string, is then placed into the HTML body as orderTable. setSend afterwards marks the orders
 * as notified. run must be set before build.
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
import components.core.device.OrderRun;
import components.core.device.Toner;
import components.core.device.TonerOrder;
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@StoreMapper.Entity
public class SuppliesOrderedNotification extends AgentNotificationBase {

	
    private final String tableTemplate = "SuppliesOrdered"; 
    private final String bodyTemplate = "SuppliesOrdered"; 
    
	public OrderRun run;
	
	public SuppliesOrderedNotification(String agentId) {
		super(agentId);
		this.notificationType = NotificationTypes.suppliesOrdered.getValue();
		this.prefix = "Ordered_";
	}
	
	public void build(RecipientGroup group, List<NetworkDevice> groupDevices ) throws SQLException, IOException, Exception {

		String groupName = group.groupName.replaceAll("[^a-zA-Z0-9.-]", "_");
		HTMLDoc bodyFile = this.loadDocTemplate(bodyTemplate, groupName);
		HTMLTable tableFile = this.loadBodyTableTemplate(tableTemplate, groupName);
		
		// Only element 0 is used, so an empty list throws here; the body file name is derived from
		// this device and the group name.
		NetworkDevice d = groupDevices.get(0);

		String bodyName = AgentManager.getInstance()
				.getConfigHandler(agentId).getSystemConfig().getNotificationPath() + "/" + this.getExportName(d, groupName) + ".html";
		
		tableFile.setStringWriter(true);
		tableFile.open("");
		tableFile.renderTableStart("");
		tableFile.renderTableHeader();
		
		d.getWriteLock();
		try {
			bodyFile.fillFieldValues(d, null);
			bodyFile.fillFieldValues(d.printDevice, null);
			
			tableFile.fillFieldValues(d, null);
			tableFile.fillFieldValues(d.printDevice, null);
			
			// only add toner, when order is set
			for ( Toner t : d.printDevice.toners) {
				// Only the order with the highest id per toner is shown; older orders of the same
				// toner are ignored.
				TonerOrder order = t.tonerOrders.getMaxId();
				if ( order != null ) {
					if ( ! t.checkOrderNotified(run.orderRunId)  ) {
												
						tableFile.clearFieldValues("Toner");
						tableFile.fillFieldValues(t, null);
						tableFile.clearFieldValues("TonerOrder");
						tableFile.fillFieldValues(order, null);
						tableFile.setFieldValueBySourceName("tonerColorDesc", t.tonerColorDesc());
						tableFile.setFieldValueBySourceName("tonerColorName", t.tonerColorName());
						tableFile.renderTableLine();
						
					}
				}
			}
		} finally {
			// The body is rendered in finally, so it is written even when the toner loop throws;
			// the exception then propagates and recipientGroupId and bodyFile below stay unset.
			d.releaseWriteLock();	
			
			tableFile.renderTableEnd();
			tableFile.close();
			
			bodyFile.open(bodyName);
			bodyFile.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "");
			bodyFile.fillFieldValues(group, "");
			Contact contact = d.getContact();
			if ( contact != null ) {
				// supplyLocation is set to the contact's name2 only when the device has a contact.
				bodyFile.setFieldValueBySourceName("supplyLocation", contact.name2);
			}
			
			bodyFile.setFieldValueBySourceName("orderTable", tableFile.getString());
			this.subject = bodyFile.parseTemplate(this.subjectTpl);
			bodyFile.setHtmlLinefeedsTpl();
			bodyFile.render();
			bodyFile.close();
			
			
			
		}
		this.recipientGroupId = group.groupId;
		this.bodyFile = bodyName;
		
	}
	
	/**
	 * For each toner not yet notified for id, every one of its orders is marked notified and
	 * persisted, including orders already notified; devices and toners themselves are not
	 * persisted.
	 */
	public void setSend(List<NetworkDevice> groupDevices, String id ) throws SQLException, IOException, Exception {
		for ( NetworkDevice d : groupDevices ) {
			d.getWriteLock();
			try {
				for ( Toner t : d.printDevice.toners) {
					if ( ! t.checkOrderNotified(id) ) {
						for ( TonerOrder order : t.tonerOrders) {
							order.setNotified();
							AgentManager.getInstance()
									.getStoreHandler(agentId).persistTonerOrder(d, order);
						} 						
					}
				}							
			} finally {
				d.releaseWriteLock();
			}
		}
	}	
	
}
