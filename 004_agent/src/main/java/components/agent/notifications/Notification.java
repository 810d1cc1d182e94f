/*
 * Agent-side notification entity, mapped to the XML element "notification" and marked for the
 * store mapper. It is created either by copying properties from another notification or from an
 * agent id, and its build and send hooks do nothing here.
 */
package components.agent.notifications;

import components.base.utils.BeanUtils;
import components.common.mapper.StoreMapper;
import components.common.notifications.NotificationBase;
import components.core.contacts.RecipientGroup;
import components.core.device.NetworkDevice;
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "notification")
@StoreMapper.Entity
public class Notification extends AgentNotificationBase {

    public Notification(NotificationBase notification)
            throws IllegalAccessException, NoSuchFieldException {
        super();

        // Copies the matching properties of the given notification onto this instance, after the
        // superclass defaults are set.
        BeanUtils.copyKnownProperties(notification, this, true);
    }

    /**
     * JAXB needs a no-argument constructor to unmarshal the XML element.
     */
    protected Notification() {
    }

    public Notification(String agentId) {
        super(agentId);
    }

    /**
     * Empty, so building for a recipient group leaves this notification unchanged.
     */
    @Override
    public void build(RecipientGroup group, List<NetworkDevice> groupDevices) throws SQLException, IOException, Exception {
    }

    @Override
    public void setSend(List<NetworkDevice> groupDevices, String id) throws SQLException, IOException, Exception {
    }
}
