/*
 * Builds the HTML mail body that announces one newly added device. build takes the first device of
 * the list and fills the body from the device, print device, highest ReadOut counter and contact
 * address while holding the device's write lock. In its finally block it renders the body with the
 * customer, group and subject, then stores the body path and group id. Nothing happens on send.
 */
package components.agent.notifications;

import components.agent.manager.AgentManager;
import components.common.contacts.Contact;
import components.common.mapper.StoreMapper;
import components.common.notifications.NotificationTypes;
import components.common.tplRenderer.HTMLDoc;
import components.core.contacts.RecipientGroup;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.enums.CounterTypes;
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@StoreMapper.Entity
public class NewDeviceNotification extends AgentNotificationBase {
    private final String bodyTemplate = "NewDeviceAdded";

    /**
     * Sets the prefix for export names and the new-device notification type.
     */
    public NewDeviceNotification(String agentId) {
        super(agentId);
        this.prefix = "NewDevice_";
        this.notificationType = NotificationTypes.newDeviceNotification.getValue();

    }

    @Override
    public void build(RecipientGroup group, List<NetworkDevice> groupDevices)  throws SQLException, IOException, Exception {
        // Non-alphanumeric characters other than dot and hyphen become underscores, so the group
        // name can go into the file name.
        String   groupName  = group.groupName.replaceAll("[^a-zA-Z0-9.-]", "_");
        HTMLDoc bodyFile   = loadDocTemplate(bodyTemplate, groupName);
        // Only the first device is reported, so an empty list throws here.
        NetworkDevice d = groupDevices.get(0);
        String bodyName = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getNotificationPath() + "/" + getExportName(d, groupName) + ".html";

        try {
            d.getWriteLock();
            bodyFile.fillFieldValues(d, null);
            bodyFile.fillFieldValues(d.printDevice, null);
            PrintCounter counter = d.printDevice.counters.getMaxCounter(CounterTypes.ReadOut);
            bodyFile.fillFieldValues(counter, "counter");
            Contact contact = d.getContact();
            bodyFile.setFieldValueBySourceName("addressPart1", contact.getAddressPart1());
            bodyFile.setFieldValueBySourceName("addressPart2", contact.getAddressPart2());
        } finally {
            // After the lock is released, the body is rendered even when filling threw; the
            // exception then propagates before the path is stored.
            d.releaseWriteLock();
            bodyFile.open(bodyName);
            bodyFile.fillFieldValues(AgentManager.getInstance().getContactHandler(agentId).getCustomer(), "");
            bodyFile.fillFieldValues(group, "");
            subject = bodyFile.parseTemplate(subjectTpl);
            bodyFile.setHtmlLinefeedsTpl();
            bodyFile.render();
            bodyFile.close();

        }
        recipientGroupId = group.groupId;
        this.bodyFile = bodyName;
    }

    /**
     * No state changes after sending.
     */
    @Override
    public void setSend(List<NetworkDevice> groupDevices, String id)throws SQLException, IOException, Exception {
    }
}
