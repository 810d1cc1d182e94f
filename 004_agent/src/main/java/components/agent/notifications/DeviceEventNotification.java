/*
 * Builds the HTML mail body for one device event, which may concern a single toner, and marks the
 * event as notified after sending. build uses only the first device in the list. It fills the body
 * from the device, toner, event, display names and highest ReadOut counter while holding the
 * device's write lock. It then renders the body in the finally block. setSend stamps the event and
 * persists it through the store handler.
 */
package components.agent.notifications;

import components.agent.manager.AgentManager;
import components.common.contacts.Contact;
import components.common.events.FleetEventLevel;
import components.common.events.FleetEventTypes;
import components.common.mapper.StoreMapper;
import components.common.notifications.NotificationTypes;
import components.common.tplRenderer.HTMLDoc;
import components.core.contacts.RecipientGroup;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.DeviceContractTypes;
import components.core.events.DeviceEvent;
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@StoreMapper.Entity
public class DeviceEventNotification extends AgentNotificationBase {
    private final String bodyTemplate = "DeviceEvent";

    /**
     * Optional toner the event concerns. When it is null, the toner fields and the toner index in
     * the file name are left out.
     */
    private Toner toner;
    private DeviceEvent event;


    public DeviceEventNotification(String agentId, DeviceEvent event, Toner toner) {
        super(agentId);
        this.prefix = "DeviceEvent_";
        this.toner = toner;
        this.event = event;
        this.notificationType = NotificationTypes.eventNotification.getValue();
    }

    /**
     * Only the first device is used, so an empty list throws before any file is written.
     */
    @Override
    public void build(RecipientGroup group, List<NetworkDevice> groupDevices)  throws SQLException, IOException, Exception {
        String   groupName  = group.groupName.replaceAll("[^a-zA-Z0-9.-]", "_");
        HTMLDoc bodyFile   = loadDocTemplate(bodyTemplate, groupName);
        NetworkDevice d = groupDevices.get(0);
        String bodyName = "";
        // Adding the toner index to the file name gives separate toner events on the same device
        // separate body files.
        if(toner != null) {
            bodyName = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getNotificationPath() + "/" + getExportName(d, groupName, String.valueOf(toner.tonerIndex)) + ".html";
        } else {
            bodyName = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getNotificationPath() + "/" + getExportName(d, groupName) + ".html";
        }

        try {
            d.getWriteLock();
            bodyFile.fillFieldValues(d, null);
            bodyFile.fillFieldValues(d.printDevice, null);

            if(toner != null) {
                bodyFile.fillFieldValues(toner, null);
                bodyFile.setFieldValueBySourceName("tonerTypeDesc", toner.tonerTypeDesc());
                bodyFile.setFieldValueBySourceName("tonerColorDesc", toner.tonerColorDesc());
                bodyFile.setFieldValueBySourceName("tonerColorName", toner.tonerColorName());
            }

            bodyFile.fillFieldValues(event, null);
            // The event type and level codes are turned into display text through their enums.
            bodyFile.setFieldValueBySourceName("eventTypeDesc", FleetEventTypes.get(event.eventType).getDisplayValue());
            bodyFile.setFieldValueBySourceName("eventLevelDesc", FleetEventLevel.get(event.eventLevel).getDisplayValue());
            bodyFile.setFieldValueBySourceName("", "contractTypeName", DeviceContractTypes.get(d.contractType).getDisplayValue());

            PrintCounter counter = d.printDevice.counters.getMaxCounter(CounterTypes.ReadOut);
            bodyFile.fillFieldValues(counter, "counter");

            Contact contact = d.getContact();
            // Address fields are set only when the device has a contact.
            if (contact != null) {
                bodyFile.setFieldValueBySourceName("addressPart1", contact.getAddressPart1());
                bodyFile.setFieldValueBySourceName("addressPart2", contact.getAddressPart2());
            }
        } finally {
            // After the lock is released, the body is still opened, rendered and closed even if
            // filling threw; the exception then propagates and the fields below are not set.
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
     * Runs after sending: marks the event notified, updates its timestamp and persists it, so the
     * stored event shows it was reported.
     */
    @Override
    public void setSend(List<NetworkDevice> groupDevices, String id) throws SQLException, IOException, Exception {
        event.setNotified();
        event.updateTimestamp();
        AgentManager.getInstance().getStoreHandler(agentId).persistEvent(event, false);

    }
}
