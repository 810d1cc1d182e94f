/*
 * Notification of the service type whose build and send steps do nothing. Building one therefore
 * writes no body or attachment files.
 */
package components.agent.notifications;

import components.common.mapper.StoreMapper;
import components.common.notifications.NotificationTypes;
import components.core.contacts.RecipientGroup;
import components.core.device.NetworkDevice;
import components.core.notifications.AgentNotificationBase;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@StoreMapper.Entity
public class ServiceNotification extends AgentNotificationBase {

    public ServiceNotification(String agentId) {
        super(agentId);
        this.notificationType = NotificationTypes.service.getValue();
    }

    /**
     * Leaves the body, attachment, subject and group id at whatever the base class holds.
     */
    @Override
    public void build(RecipientGroup group, List<NetworkDevice> groupDevices) throws SQLException, IOException, Exception {

    }

    /**
     * Nothing is persisted or marked after sending.
     */
    @Override
    public void setSend(List<NetworkDevice> groupDevices, String id) throws SQLException, IOException, Exception {

    }
}
