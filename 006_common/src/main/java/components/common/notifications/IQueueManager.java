/*
 * Contract for the holder of the pending notification queue. It covers adding and removing
 * entries, loading the queue and saving a notification, cleaning entries up, resolving recipients
 * for an agent, building the SMTP mail and sending a test mail with given SMTP settings.
 */
package components.common.notifications;

import components.common.mail.smtp.SMTPMail;
import components.common.mail.smtp.SMTPProperties;

public interface IQueueManager {

	void queueAdd(NotificationBase notification) throws InterruptedException;

	void queueRemove(NotificationBase notification) throws InterruptedException;

	NotificationQueue getNotificationQueue();

	void loadNotificationQueue() throws Exception;

	void saveNotification(NotificationBase notification) throws Exception;

	void sendTestMail(String recipient, SMTPProperties smtpConfig) throws Exception;

	void cleanUp(NotificationBase notification) throws Exception;

	void clean(NotificationBase notification) throws Exception;

	void buildRecipients(NotificationBase notification, String agentId) throws Exception;

	boolean checkRecipientGroup(NotificationBase notification, String agentId) throws Exception;

	SMTPMail getSMTPMail(NotificationBase notification, String agentId) throws Exception;
}
