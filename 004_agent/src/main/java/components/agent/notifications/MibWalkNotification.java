/*
 * Notification of the mibWalk type. It only sets that type on NotificationBase and adds no build
 * or send logic.
 */
package components.agent.notifications;

import components.common.mapper.StoreMapper;
import components.common.notifications.NotificationBase;
import components.common.notifications.NotificationTypes;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@StoreMapper.Entity
public class MibWalkNotification extends NotificationBase {

    public MibWalkNotification(String agentId) {
        super(agentId);
        this.notificationType = NotificationTypes.mibWalk.getValue();
    }
}
