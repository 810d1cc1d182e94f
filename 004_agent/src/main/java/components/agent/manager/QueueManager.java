/*
 * Manages the agent's in-memory notification queue and each notification's life around mail
 * delivery. The queue is filled from the current agent's store handler, and single notifications
 * are persisted or deleted through it. getSMTPMail builds a mail from a notification's body text,
 * body file and up to three attachments, and fills the recipients from its recipient group,
 * filtered per notification type by validateRecipient. cleanUp and clean remove the files on disk
 * and the stored records, cleanUp only as far as the notification settings allow. initInstance
 * loads the queue at once, so AgentManager and ConfigManager must be ready before it runs.
 */
package components.agent.manager;

import components.base.branding.Branding;
import components.base.utils.StringUtils;
import components.common.mail.smtp.SMTPMail;
import components.common.mail.smtp.SMTPMailer;
import components.common.mail.smtp.SMTPProperties;
import components.common.notifications.IQueueManager;
import components.common.notifications.NotificationBase;
import components.common.notifications.NotificationQueue;
import components.common.notifications.NotificationTypes;
import components.core.contacts.Recipient;
import components.core.contacts.RecipientGroup;
import components.core.error.AgentErrorHandler;
import components.core.manager.ConfigManager;

import java.io.File;
import java.io.IOException;

public class QueueManager implements IQueueManager {

    /**
     * Shared singleton; null until initInstance runs.
     */
    private static IQueueManager instance = null;

    private QueueManager() {}

    /**
     * add and remove go through this queue's own write lock.
     */
    private NotificationQueue notificationQueue = new NotificationQueue();

    public static IQueueManager getInstance() {
        return QueueManager.instance;
    }

    /**
     * The instance is assigned before loading, so if loading throws, later calls return it without
     * loading again; reinitInstance forces a fresh load.
     */
    public static IQueueManager initInstance() throws Exception {
        if (QueueManager.instance == null) {
            QueueManager.instance = new QueueManager();
            instance.loadNotificationQueue();
        }
        return QueueManager.instance;
    }

    /**
     * Builds a new instance and reloads the queue from the store; code still holding the old
     * reference keeps the old queue.
     */
    public static IQueueManager reinitInstance() throws Exception {
        QueueManager.instance = null;
        return QueueManager.initInstance();
    }

    @Override
    public void queueAdd(NotificationBase notification) throws InterruptedException {
        // The lock is taken before the try, so an interrupted wait never reaches the release; the
        // finally releases it even when add throws.
        this.notificationQueue.getWriteLock();
        try {
            this.notificationQueue.add(notification);
        } finally {
            this.notificationQueue.releaseWriteLock();
        }
    }

    @Override
    public void queueRemove(NotificationBase notification) throws InterruptedException {
        this.notificationQueue.getWriteLock();
        try {
            this.notificationQueue.remove(notification);
        } finally {
            this.notificationQueue.releaseWriteLock();
        }
    }

    @Override
    public synchronized NotificationQueue getNotificationQueue() {
        return this.notificationQueue;
    }

    @Override
    public void loadNotificationQueue() throws Exception {
        this.notificationQueue.clear();
        AgentManager.getInstance().getStoreHandler(ConfigManager.getCurrentConfig().getAgentId()).loadNotificationQueue(this.notificationQueue);
    }

    @Override
    public void saveNotification(NotificationBase notification) throws Exception {
        AgentManager.getInstance().getStoreHandler(ConfigManager.getCurrentConfig().getAgentId()).persistNotification(notification);
    }

    public void deleteNotification(NotificationBase notification) throws Exception {
        AgentManager.getInstance().getStoreHandler(ConfigManager.getCurrentConfig().getAgentId()).deleteNotification(notification);
    }

    /**
     * The store handler decides which stored notifications count as previous to this one.
     */
    public void deletePreviousNotifications(NotificationBase notification) throws Exception {
        AgentManager.getInstance().getStoreHandler(ConfigManager.getCurrentConfig().getAgentId()).deletePreviousNotifications(notification);
    }

    @Override
    public void sendTestMail(String recipient, SMTPProperties smtpConfig) throws Exception {
        SMTPMail mail = new SMTPMail(smtpConfig);
        mail.setSubject(Branding.agentShortName + " test eMail");
        mail.setTo(recipient);
        mail.setBody("Test mail from " + Branding.agentShortName + ".\r\n\r\n Have a nice day.");
        SMTPMailer.getInstance(smtpConfig, ConfigManager.getCurrentConfig().getNetworkConfig().getAllowedSSLProtocols(), ConfigManager.getCurrentConfig().getNetworkConfig())
                .send(mail, ConfigManager.getCurrentConfig().getAgentId());
    }

    @Override
    public void cleanUp(NotificationBase notification) throws Exception {
        // Attachments are deleted when keep-attachments is off, and always for syncData
        // notifications whatever the setting.
        if (!ConfigManager.getCurrentConfig().getNotificationConfig().isKeepAttachments() || notification.notificationType == NotificationTypes.syncData.getValue()) {
            if (!StringUtils.isNullOrEmpty(notification.attachment1)) {
                File f = new File(notification.attachment1);
                if (f.exists()) {
                    f.delete();
                }
            }
            if (!StringUtils.isNullOrEmpty(notification.attachment2)) {
                File f = new File(notification.attachment2);
                if (f.exists()) {
                    f.delete();
                }
            }
            if (!StringUtils.isNullOrEmpty(notification.attachment3)) {
                File f = new File(notification.attachment3);
                if (f.exists()) {
                    f.delete();
                }
            }
            notification.cleaned = true;
        }
        // Checked on its own: with keepAttachments on, keepNotifications off and a counter
        // notification, the attachments stay, the body file is deleted, the earlier stored
        // notifications are removed and cleaned becomes true.
        if (!ConfigManager.getCurrentConfig().getNotificationConfig().isKeepNotifications()) {
            if (!StringUtils.isNullOrEmpty(notification.bodyFile)) {
                File f = new File(notification.bodyFile);
                if (f.exists()) {
                    f.delete();
                }
            }
            notification.cleaned = true;
            this.deletePreviousNotifications(notification);
        }
    }

    @Override
    public void clean(NotificationBase notification) throws Exception {
        if (!StringUtils.isNullOrEmpty(notification.attachment1)) {
            File f = new File(notification.attachment1);
            if (f.exists()) {
                f.delete();
            }
        }
        if (!StringUtils.isNullOrEmpty(notification.attachment2)) {
            File f = new File(notification.attachment2);
            if (f.exists()) {
                f.delete();
            }
        }
        if (!StringUtils.isNullOrEmpty(notification.attachment3)) {
            File f = new File(notification.attachment3);
            if (f.exists()) {
                f.delete();
            }
        }
        if (!StringUtils.isNullOrEmpty(notification.bodyFile)) {
            File f = new File(notification.bodyFile);
            if (f.exists()) {
                f.delete();
            }
        }
        this.deleteNotification(notification);
    }

    @Override
    public void buildRecipients(NotificationBase notification, String agentId) throws Exception {
        if (agentId != null) {
            RecipientGroup group = AgentManager.getInstance().getContactHandler(agentId).getRecipientGroup(notification.recipientGroupId);
            if (group != null) {
                notification.recipients = "";
                for (Recipient c : group.getRecipients()) {
                    if (this.validateRecipient(c, notification)) {
                        if (!StringUtils.isNullOrEmpty(c.mail)) {
                            notification.recipients += c.mail + ",";
                        }
                    }
                }
                notification.recipients = StringUtils.removeLastChar(notification.recipients, ",");
            }
        }
    }

    @Override
    public boolean checkRecipientGroup(NotificationBase notification, String agentId) throws Exception {
        // if no recipientgroup has been set (global)
        if (agentId != null) {
            if (notification.recipientGroupId.equals("0")) {
                return true;
            } else {
                RecipientGroup group = AgentManager.getInstance().getContactHandler(agentId).getRecipientGroup(notification.recipientGroupId);
                if (group != null) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public SMTPMail getSMTPMail(NotificationBase notification, String agentId) throws Exception {
        SMTPMail mail = new SMTPMail(AgentManager.getInstance().getConfigHandler(agentId).getSmtpConfig());
        mail.setSubject(notification.subject);
        // The body is the text alone, the body file alone, or the text plus "<br><br>" plus the
        // file content when both are set. If reading the file throws IOException, the error is
        // handled and the mail keeps whatever body was built before that.
        String myBody = "";
        try {
            if (!StringUtils.isNullOrEmpty(notification.body)) {
                myBody += notification.body;
            }
            if (!StringUtils.isNullOrEmpty(notification.body) && !StringUtils.isNullOrEmpty(notification.bodyFile)) {
                myBody += "<br><br>" + notification.getBody(notification.bodyFile);
            } else {
                if (!StringUtils.isNullOrEmpty(notification.bodyFile)) {
                    myBody += notification.getBody(notification.bodyFile);
                }
            }
        } catch (IOException e) {
            AgentErrorHandler.handleException(e);
        }
        mail.setBody(myBody);
        // The To list comes from buildRecipients; when no group is found, the notification's
        // previous recipients are used.
        this.buildRecipients(notification, agentId);
        mail.setTo(notification.recipients);
        if (!StringUtils.isNullOrEmpty(notification.copyRecipients)) {
            mail.setCc(notification.copyRecipients);
        }
        // Uses the notification's creation time, not the time of sending.
        mail.setSentDate(notification.createDate);
        if (!StringUtils.isNullOrEmpty(notification.attachment1)) {
            mail.addAttachment(notification.attachment1, notification.getAttachmentDisplayName("attachment1"));
        }
        if (!StringUtils.isNullOrEmpty(notification.attachment2)) {
            mail.addAttachment(notification.attachment2, notification.getAttachmentDisplayName("attachment2"));
        }
        if (!StringUtils.isNullOrEmpty(notification.attachment3)) {
            mail.addAttachment(notification.attachment3, notification.getAttachmentDisplayName("attachment3"));
        }
        return mail;
    }

    public boolean validateRecipient(Recipient recipient, NotificationBase notification) {
        // Maps each notification type to the matching opt-in flag of the recipient. mibWalk always
        // passes, ticket, alert and service share receiveTickets, and syncData reaches only
        // contacts with id "-99" or "-98". Any type not listed gives false.
        switch (NotificationTypes.get(notification.notificationType)) {
            case contingent:
                return recipient.receiveContingentNotifications;
            case contingentWarning:
                return recipient.receiveContingentWarnings;
            case counter:
                return recipient.receiveCounterNotifications;
            case counterClearing:
                return recipient.receiveCounterClearings;
            case mibWalk:
                return true;
            case suppliesChange:
                return recipient.receiveSuppliesChanges;
            case suppliesChangeRequest:
                return recipient.receiveSuppliesChangeRequests;
            case suppliesLevel:
                return recipient.receiveSuppliesNotifications;
            case suppliesOrder:
                return recipient.receiveSuppliesOrders;
            case suppliesOrdered:
                return recipient.receiveSuppliesOrderNotifications;
            case ticket:
            case alert:
            case service:
                return recipient.receiveTickets;
            case newDeviceNotification:
                return recipient.receiveNewDeviceNotifications;
            case eventNotification:
                return recipient.receiveEventNotifications;
            case trayLevelNotification:
                return recipient.receiveTrayLevelNotifications;
            case syncData:
                return recipient.contactId.equals(String.valueOf(-99)) || recipient.contactId.equals(String.valueOf(-98));
            default:
                break;
        }
        return false;
    }

}
