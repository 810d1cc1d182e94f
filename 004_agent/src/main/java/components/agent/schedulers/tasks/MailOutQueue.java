/*
 * Sends the agent's queued notifications on a schedule, either directly by SMTP or by posting them
 * to the sync server over HTTP or HTTPS when server-side mail handling is on. Each run checks the
 * sync and SMTP settings, copies the shared notification queue under its read lock, then handles
 * each copied entry under the queue's write lock. An entry is sent, bounced, or left queued for a
 * later run. Sent and bounced entries are marked as sent, saved, removed from the queue and
 * cleaned up. The HTTP and HTTPS helpers retry only on connect failures and timeouts, and they
 * turn every non-200 reply into an exception.
 */
package components.agent.schedulers.tasks;

import com.sun.mail.smtp.SMTPAddressFailedException;

import components.agent.manager.AgentManager;
import components.agent.manager.QueueManager;
import components.base.net.HTTPConnection;
import components.base.net.HTTPSConnection;
import components.agent.notifications.Notification;
import components.agent.schedulers.NotificationQueueHandler;
import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.mail.smtp.SMTPMail;
import components.common.mail.smtp.SMTPMailer;
import components.common.notifications.NotificationBase;
import components.common.notifications.NotificationQueue;
import components.common.notifications.NotificationTransportTypes;
import components.common.notifications.NotificationTypes;
import components.common.scheduler.Task;
import components.core.configuration.NetworkConfig;
import components.core.configuration.SyncConfig;
import components.core.error.AgentErrorHandler;
import components.core.helpers.CertLoader;
import components.core.locale.ThreadLocalizer;
import components.core.manager.ConfigManager;
import components.core.sync.SyncModes;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.internet.AddressException;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

/**
 * Scheduled task bound to one agent id. Every configuration lookup goes through AgentManager with
 * that id, so each run reads the current settings instead of values cached at construction.
 */
public class MailOutQueue extends Task {

    /**
     * Shared queue owned by QueueManager. Runs never iterate it directly; they copy it under its
     * read lock and take its write lock for each notification.
     */
    private NotificationQueue mailQueue;

    /**
     * Static, so the flag is shared by every MailOutQueue instance. It stops an SMTP login failure
     * from being logged again on every run, and it is cleared after the next successful send.
     */
    private static boolean loginFailureLogged = false;

    /**
     * Turns off per-run execution logging and takes the run interval from the SMTP configuration's
     * mail queue interval setting.
     */
    public MailOutQueue(String agentId) {
        super(agentId);
        this.mailQueue = null;
        this.setLogExecution(false);
        this.mailQueue = QueueManager.getInstance().getNotificationQueue();
        this.setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(id).getSmtpConfig().getMailQueueIntervalConfig());
    }

    /**
     * Returns false when another run holds the task lock or a configuration check skips the run.
     * Otherwise it returns true, even if some or all notifications failed to send.
     */
    public boolean runTask() {

        //Prrüfungen
        if(!this.getTaskLock().tryLock()) {
            // The task lock is only tried, never waited on, so an overlapping trigger gives up at
            // once instead of queuing behind a run that is still going.
            return false;
        }

        // The outer finally releases the task lock on every path after this point, including the
        // early returns below.
        try {

            // In eMail and disabled sync modes, server-side mail handling is forced off in the
            // live sync config. The next checks then treat these modes as local SMTP delivery,
            // whatever the stored flag said.
            if ((SyncModes.get(AgentManager.getInstance().getConfigHandler(id).getSyncConfig().getSyncMode()) == SyncModes.eMail)
                || SyncModes.get(AgentManager.getInstance().getConfigHandler(id).getSyncConfig().getSyncMode()) == SyncModes.disabled)
            {
                AgentManager.getInstance().getConfigHandler(id).getSyncConfig().setServerSideMailHandling(false);
            }

            // Skips the run only when SMTP is not usable and the server would not send the mail
            // either. With server-side handling on, a broken SMTP config does not block delivery.
            if (!AgentManager.getInstance().getConfigHandler(id).getSmtpConfig().checkConfig()  && !AgentManager.getInstance().getConfigHandler(id).getSyncConfig().isServerSideMailHandling()) {
                // The warning counter lives on NotificationQueueHandler. It only grows, so once it
                // passes 3 this skip is no longer logged.
                if(NotificationQueueHandler.mailOutQueueWarnings <= 3) {
                    LogManager.logger.getLogMail().warning("SMTP not configured. Skipping MailOutQueue handling");
                    NotificationQueueHandler.mailOutQueueWarnings +=1;
                }
                return false;
            }

            // Server-side handling needs an HTTP or HTTPS sync mode, because those are the only
            // transports that can post a notification to the server.
            if (AgentManager.getInstance().getConfigHandler(id).getSyncConfig().isServerSideMailHandling() && (SyncModes.get(AgentManager.getInstance().getConfigHandler(id).getSyncConfig().getSyncMode()) != SyncModes.HTTPS && SyncModes.get(AgentManager.getInstance().getConfigHandler(id).getSyncConfig().getSyncMode()) != SyncModes.HTTP)) {
                LogManager.logger.getLogMail().warning("HTTP/HTTPS Upsync not configured. Skipping MailOutQueue handling");
                return false;
            }

            // In a dev environment the run stops here unless syncMailout is set. In that case the
            // loop still runs, but the check at the top of the loop passes only syncData
            // notifications.
            if (RuntimeUtils.getInstance().skipMailout) {
                LogManager.logger.getLogMail().warning("Dev Environment. Skipping MailOutQueue handling");
                if (RuntimeUtils.getInstance().syncMailout == false) {
                    return false;
                }
            }

            LogManager.logger.getLogMail().finer("Entering MailQueue handling loop");
            // Iterating a copy lets queueRemove change the live queue during the loop without
            // disturbing the iteration. The read lock is held only while the copy is made.
            this.mailQueue.getReadLock(LogManager.logger.getLogMail());
            NotificationQueue localQueue = new NotificationQueue(this.mailQueue);
            this.mailQueue.releaseReadLock(LogManager.logger.getLogMail());

            // Entries are handled one at a time. A failure in one is caught inside the loop and
            // does not stop the rest, except for an authentication failure.
            for (NotificationBase n : localQueue) {

                // Applies only when the dev skip flag is set together with syncMailout, so that
                // only sync-data notifications go out.
                if (NotificationTypes.get(n.notificationType) != NotificationTypes.syncData && RuntimeUtils.getInstance().skipMailout ) {
                    continue;
                }

                try {
                    // The write lock covers the whole handling of one notification, including a
                    // network send, and the finally block below releases it on every path.
                    this.mailQueue.getWriteLock(LogManager.logger.getLogMail());

                    //Empfänger ermitteln
                    QueueManager.getInstance().buildRecipients(n, id);

                    //Prüfen Empfängergruppe
                    if (!QueueManager.getInstance().checkRecipientGroup(n, id)) {
                        // A missing recipient group is permanent, so the notification is bounced.
                        // It is flagged as sent and saved, then removed from the queue and cleaned
                        // up, so it is never retried. The same four steps end every bounce below.
                        LogManager.logger.getLogMail().warning("Not existing RecipientGroup. Bounced NotificationId: " + n.notificationId + " Group: " + n.recipientGroupId + " Type: " + NotificationTypes.get(n.notificationType));
                        n.recordTimestamp = new Timestamp((new Date()).getTime());
                        n.isSend = true;
                        QueueManager.getInstance().saveNotification(n);
                        QueueManager.getInstance().queueRemove(n);
                        QueueManager.getInstance().cleanUp(n);
                        continue;
                    }

                    // A group id of "0" means the notification carries its own recipient list, so
                    // the masked addresses are logged. Otherwise the group name is looked up
                    // through the contact handler.
                    if (n.recipientGroupId.equals("0")) {
                        LogManager.logger.getLogMail().finer("Handling NotificationId: " + n.notificationId + " Recipients: " + maskRecipients(n.recipients) + " Type: " + NotificationTypes.get(n.notificationType));
                    } else {
                        LogManager.logger.getLogMail().finer("Handling NotificationId: " + n.notificationId + " Group: " + AgentManager.getInstance().getContactHandler(id).getRecipientGroup(n.recipientGroupId).groupName + " Type: " + NotificationTypes.get(n.notificationType));
                    }

                    //BodyFile prüfen
                    if(!n.checkBody()) {
                        // A missing or invalid body can't heal by itself, so the notification is
                        // bounced at once rather than retried.
                        if (n.recipientGroupId.equals("0")) {
                            LogManager.logger.getLogMail().warning("Invalid Bodyfile. Bounced NotificationId: " + n.notificationId + " Recipients: " + maskRecipients(n.recipients) + " Type: " + NotificationTypes.get(n.notificationType));
                        } else {
                            LogManager.logger.getLogMail().warning("Invalid Bodyfile. Bounced NotificationId: " + n.notificationId + " Group: " + n.recipientGroupId + " Type: " + NotificationTypes.get(n.notificationType));
                        }
                        n.recordTimestamp = new Timestamp((new Date()).getTime());
                        n.isSend = true;
                        QueueManager.getInstance().saveNotification(n);
                        QueueManager.getInstance().queueRemove(n);
                        QueueManager.getInstance().cleanUp(n);
                        continue;
                    }

                    //Attachements prüfen
                    if(!n.checkAttachements()) {
                        // Invalid attachments are bounced at once, like an invalid body, with the
                        // same log form chosen by group id.
                        if (n.recipientGroupId.equals("0")) {
                            LogManager.logger.getLogMail().warning("Invalid Attachements. Bounced NotificationId: " + n.notificationId + " Recipients: " + maskRecipients(n.recipients) + " Type: " + NotificationTypes.get(n.notificationType));
                        } else {
                            LogManager.logger.getLogMail().warning("Invalid Attachements. Bounced NotificationId: " + n.notificationId + " Group: " + AgentManager.getInstance().getContactHandler(id).getRecipientGroup(n.recipientGroupId).groupName + " Type: " + NotificationTypes.get(n.notificationType));
                        }
                        n.recordTimestamp = new Timestamp((new Date()).getTime());
                        n.isSend = true;
                        QueueManager.getInstance().saveNotification(n);
                        QueueManager.getInstance().queueRemove(n);
                        QueueManager.getInstance().cleanUp(n);
                        continue;
                    }

                    // The recipients were filled in by buildRecipients above. An empty result
                    // takes the retry-and-expire branch below instead of being sent.
                    if (!StringUtils.isNullOrEmpty(n.recipients)) {

                        //Notification versenden
                        n.tryCount += 1;

                        // With server-side handling on, the sync mode decides the transport. The
                        // transport type is stored on the notification before sending so that the
                        // generic catch below can name the server it tried.
                        if (AgentManager.getInstance().getConfigHandler(id).getSyncConfig().isServerSideMailHandling()) {
                            switch (SyncModes.get(AgentManager.getInstance().getConfigHandler(id).getSyncConfig().getSyncMode())) {
                                case HTTP: {
                                        n.transportType = NotificationTransportTypes.http.getValue();
                                        // Sends a Notification copy with one connect attempt and
                                        // no wait. Any failure comes back as an exception, so the
                                        // boolean result can be ignored here.
                                        sendByHTTP(new Notification(n), 1, 0);
                                    break;
                                }
                                case HTTPS: {
                                        n.transportType = NotificationTransportTypes.https.getValue();
                                        sendByHTTPS(new Notification(n), 1, 0);
                                    break;
                                }
                                // Falls back to SMTP for any other sync mode. It uses the shared
                                // SMTPMailer built from the SMTP settings and the allowed SSL
                                // protocols.
                                default: {
                                        n.transportType = NotificationTransportTypes.smtp.getValue();
                                        SMTPMail mail = QueueManager.getInstance().getSMTPMail(n, id);
                                        SMTPMailer.getInstance(AgentManager.getInstance().getConfigHandler(id).getSmtpConfig(), AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getAllowedSSLProtocols(), AgentManager.getInstance().getConfigHandler(id).getNetworkConfig()).send(mail, id);
                                    break;
                                }
                            }
                        } else {
                            // Local delivery: the mail is built by QueueManager and sent through
                            // the SMTPMailer for this agent's SMTP and network settings.
                            n.transportType = NotificationTransportTypes.smtp.getValue();
                            SMTPMail mail = QueueManager.getInstance().getSMTPMail(n, id);
                            SMTPMailer.getInstance(AgentManager.getInstance().getConfigHandler(id).getSmtpConfig(), AgentManager.getInstance().getConfigHandler(id).getNetworkConfig().getAllowedSSLProtocols(), AgentManager.getInstance().getConfigHandler(id).getNetworkConfig()).send(mail, id);
                        }
                        // Runs only if the send returned without an exception. The send time and
                        // record time are both taken now, just before the notification is saved
                        // and dequeued.
                        n.sentDate = new Timestamp((new Date()).getTime());
                        n.recordTimestamp = new Timestamp((new Date()).getTime());
                        n.isSend = true;
                        QueueManager.getInstance().saveNotification(n);
                        QueueManager.getInstance().queueRemove(n);
                        QueueManager.getInstance().cleanUp(n);
                        // A successful send shows the login works again, so the next
                        // authentication failure will be logged.
                        loginFailureLogged = false;
                        LogManager.logger.getLogMail().info("NotificationId: " + n.notificationId + " with subject: " + n.subject + " send to:" + maskRecipients(n.recipients));
                        LogManager.logger.getLogMail().finer("NotificationId: " + n.notificationId + " send and dequeued");

                    } else {

                        // Warns only while tryCount is 0, 1 or 2 before the increment, so at most
                        // three warnings per notification.
                        if(n.tryCount <= 2) {
                            LogManager.logger.getLogMail().warning("No valid recipients. Skipped NotificationId: " + n.notificationId + " Group: " + n.recipientGroupId + " Type: " + NotificationTypes.get(n.notificationType));
                        }
                        n.tryCount += 1;
                        // Saved so the raised try count is kept even when the notification stays
                        // queued.
                        QueueManager.getInstance().saveNotification(n);
                        //bounce nach 14 Tagen
                        if (n.createDate != null) {
                            // Notifications with a create date expire 14 days after it. For
                            // example, one created on day 1 gets c1 on day 15 and is bounced on
                            // the first run after that moment.
                            Calendar c1 = Calendar.getInstance();
                            Calendar c2 = Calendar.getInstance();

                            c1.setTime(n.createDate);
                            c1.add(Calendar.DAY_OF_YEAR, 14);

                            if(c1.before(c2)) {
                                n.recordTimestamp = new Timestamp((new Date()).getTime());
                                n.isSend = true;
                                QueueManager.getInstance().saveNotification(n);
                                QueueManager.getInstance().queueRemove(n);
                                QueueManager.getInstance().cleanUp(n);
                                LogManager.logger.getLogMail().warning("No valid recipients. Bounced after 14 days NotificationId: " + n.notificationId + " Group: " + n.recipientGroupId + " Type: " + NotificationTypes.get(n.notificationType));
                            }
                        } else {
                            // Without a create date the limit is a try count. Each run that
                            // reaches this branch adds one, so the bounce happens on the run where
                            // tryCount becomes 3001.
                            if(n.tryCount > 3000) {
                                n.recordTimestamp = new Timestamp((new Date()).getTime());
                                n.isSend = true;
                                QueueManager.getInstance().saveNotification(n);
                                QueueManager.getInstance().queueRemove(n);
                                QueueManager.getInstance().cleanUp(n);
                                LogManager.logger.getLogMail().warning("No valid recipients. Bounced after 3000 tries NotificationId: " + n.notificationId + " Group: " + n.recipientGroupId + " Type: " + NotificationTypes.get(n.notificationType));
                            }
                        }
                    }

                } catch (SMTPAddressFailedException e) {
                    // The server refused a recipient address. This is treated as permanent: the
                    // error goes to both the general and the mail log, and the notification is
                    // bounced.
                    LogManager.logger.getLog().severe("Failed to send Notification: " + n.notificationId + " Type: " + NotificationTypes.get(n.notificationType));
                    AgentErrorHandler.handleException(LogManager.logger.getLogMail(), e, "Failed to send Notification: " + n.notificationId + " Type: " + NotificationTypes.get(n.notificationType), true);
                    n.recordTimestamp = new Timestamp((new Date()).getTime());
                    n.isSend = true;
                    QueueManager.getInstance().saveNotification(n);
                    QueueManager.getInstance().queueRemove(n);
                    QueueManager.getInstance().cleanUp(n);
                } catch (AddressException e) {
                    // A malformed address is bounced the same way as a refused one, with no retry.
                    LogManager.logger.getLog().severe("Failed to send Notification: " + n.notificationId + " Type: " + NotificationTypes.get(n.notificationType));
                    AgentErrorHandler.handleException(LogManager.logger.getLogMail(), e, "Failed to send Notification: " + n.notificationId + " Type: " + NotificationTypes.get(n.notificationType), true);
                    n.recordTimestamp = new Timestamp((new Date()).getTime());
                    n.isSend = true;
                    QueueManager.getInstance().saveNotification(n);
                    QueueManager.getInstance().queueRemove(n);
                    QueueManager.getInstance().cleanUp(n);
                } catch (AuthenticationFailedException e) {
                    //Keine Retries bei falschem Passwort
                    if (!loginFailureLogged) {
                        // A wrong SMTP login fails the same way for every notification, so the
                        // error is handled only once until a send succeeds.
                        AgentErrorHandler.handleException(e);
                        AgentErrorHandler.logException(LogManager.logger.getLogMail(), e);
                        loginFailureLogged = true;
                    }
                    // Leaves the loop, so the remaining notifications are not tried this run and
                    // stay queued. The finally still releases the write lock first.
                    break;
                } catch (Exception e) {
                    // Any other error leaves the notification in the queue for a later run. The
                    // log names the SMTP server or the sync server URL, depending on the transport
                    // type set before the send.
                    if(n.transportType == NotificationTransportTypes.smtp.getValue()) {
                        LogManager.logger.getLogMail().severe("Failed to send Agentnotification: " + n.notificationId + " Type: " + NotificationTypes.get(n.notificationType) + " to Server: " + AgentManager.getInstance().getConfigHandler(id).getSmtpConfig().getSmtpServer());
                    } else {
                        LogManager.logger.getLogMail().severe("Failed to send Agentnotification: " + n.notificationId + " Type: " + NotificationTypes.get(n.notificationType) + " to Server: " + AgentManager.getInstance().getConfigHandler(id).getSyncConfig().getSyncServerURL());
                    }
                    AgentErrorHandler.handleException(LogManager.logger.getLogMail(), e, "Failed to send Notification: " + n.notificationId + " Type: " + NotificationTypes.get(n.notificationType), true);
                } finally {
                    // Released for every notification, including the ones that skip ahead with
                    // continue or leave the loop with break.
                    this.mailQueue.releaseWriteLock(LogManager.logger.getLogMail());
                }

            }
        } catch (Exception e) {
            // Catches failures outside the per-notification handling, such as config lookups or
            // taking the read lock, so that the scheduler still sees the run as finished.
            AgentErrorHandler.handleException(e);
            AgentErrorHandler.logException(LogManager.logger.getLogMail(), e);
        } finally {
            // Unlocks only if this thread holds the lock, so an unlock is never attempted on a
            // lock this run did not get.
            if (this.getTaskLock().isHeldByCurrentThread()) {
                this.getTaskLock().unlock();
            }
        }
        LogManager.logger.getLogMail().finer("Leaving MailQueue handling loop");
        // Reached after the loop ends or breaks, and after the outer catch has handled an error.
        return true;

    }

    /**
     * Masks each comma-separated address in the list for logging and joins the results again with
     * commas. It works on the whole string, so it expects recipients to be non-null.
     */
    private String maskRecipients(String recipients) {

        String result = "";
        String[] split = recipients.split(",");

        for (String r : split) {

            if (!StringUtils.isNullOrEmpty(result)) {
                result += ",";
            }

            // keeps the first character of the local part and the first two of the domain, masks the rest up to the last dot
            result += r.replaceAll("(?<=.{1}).(?=[^@]*?@)|(?:(?<=@.{2})|(?!^)\\G(?=[^@]*$)).(?=.*\\.)", "*");

        }

        // An address without an @ and a dot is left mostly as it is, since both parts of the
        // pattern need those characters.
        return result;

    }
    
    /**
     * Posts the notification to the sync server's push endpoint over TLS. It returns false only
     * when no server URL is configured. Otherwise it returns true or throws, because every non-200
     * reply raises a LoggedException.
     */
    private boolean sendByHTTPS(NotificationBase n, int connectTries, int reconnectWait) throws Exception {
        int result = 0;

        SyncConfig syncConfig  = AgentManager.getInstance().getConfigHandler(id).getSyncConfig();
        NetworkConfig networkConfig = AgentManager.getInstance().getConfigHandler(id).getNetworkConfig();

        if (StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL())) {
            return false;
        }

        // The try count is local, so each call starts again and allows at most connectTries
        // connect or timeout failures.
        int tryCount = 0;
        boolean retry = true;
        while (retry) {
            // A new connection is built on every attempt, so a retry never reuses state from a
            // failed connection.
            HTTPSConnection https = new HTTPSConnection();
            // With server certificate checking on, the agent root CA is loaded from agentCA.p12 in
            // the configured certificate path and is the only trusted entry. With checking off, no
            // trust list is set and all hosts are accepted.
            if (syncConfig.isCheckServerCert()) {
                X509Certificate[] chain = new X509Certificate[1];
                X509Certificate ca = CertLoader.loadRootCa("rootCa", "CERT_STORE_PASSWORD".toCharArray(), ConfigManager.getCurrentConfig().getSystemConfig().getCertPath() + "/agentCA.p12");
                chain[0] = ca;
                https.setTrusted(chain);
                https.setThrustAllHosts(false);
            } else {
                https.setTrusted(null);
                https.setThrustAllHosts(true);
            }
            // The proxy settings, including SSL tunnelling, come from the network config and are
            // applied on each attempt.
            https.setUseSSLTunnel(networkConfig.isProxyUseSSLTunnel());
            https.setTimeout(syncConfig.getSyncServerTimeout());
            https.setProxyServer(networkConfig.getProxyServer());
            https.setProxyPort(networkConfig.getProxyPort());
            https.setProxyUser(networkConfig.getProxyUser());
            https.setProxyPassword(networkConfig.getProxyPassword());
            https.setProxyUseDefault(networkConfig.isProxyUseDefault());

            String url = syncConfig.getSyncServerURL();
            url += ":" + syncConfig.getSyncServerPort();
            String urlPath = url + "/sync/pushNotification/";
                
            try {
                https.sendMail(urlPath, n, id, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), syncConfig.getSyncPostSpeedLimit());
                LogManager.logger.getLogMail().finer("Waiting for server response.");
                result = https.getResponse();
                https.close();
                // Retry is turned off as soon as any reply arrives. The status exceptions below
                // therefore leave the method, and only connect failures and timeouts loop again.
                retry = false;

                String serverError = "";
                if (!StringUtils.isNullOrEmpty(https.getHeaderField("ServerErrorMessage"))) {
                    serverError = " -> ServerError: " + https.getHeaderField("ServerErrorMessage");
                } 

                // Each error status is logged in English for the mail log, while the thrown
                // exception uses the localizer's default language.
                switch (result) {
                    case HttpURLConnection.HTTP_OK: {
                        break;
                    }
                    case HttpURLConnection.HTTP_FORBIDDEN: {
                        LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncMailError403 + serverError, (url)));
                        throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncMailError403 + serverError, (url)));
                    }
                    case HttpURLConnection.HTTP_NOT_ACCEPTABLE: {
                        LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncMailError406 + serverError, (url)));
                        throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncMailError406 + serverError, (url)));
                    }
                    case HttpURLConnection.HTTP_PROXY_AUTH: {
                        LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError407 + serverError, (url)));
                        throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError407 + serverError, (url)));
                    }
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT: {
                        LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncMailError408 + serverError, (url)));
                        throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncMailError408 + serverError, (url)));
                    }
                    // For a 500 reply, the server's own error message is preferred as the
                    // exception text. The generic localized text is used only when the header is
                    // empty.
                    case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                        LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncMailError500, (url)));
                        if (!StringUtils.isNullOrEmpty(https.getHeaderField("ServerErrorMessage"))) {
                            LogManager.logger.getLogMail().severe(https.getHeaderField("ServerErrorMessage"));
                            throw new LoggedException(https.getHeaderField("ServerErrorMessage"));
                        } else {
                            throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncMailError500, (url)));
                        }
                    }
                    // Any other status, including other 2xx codes, is treated as an error, and the
                    // code is passed to the format string after the URL.
                    default: {
                        LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, (url), result));
                        throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, (url), result));
                    }
                }
            } catch (ConnectException | SocketTimeoutException e) {
                // Retry
                ErrorHandler.handleException(LogManager.logger.getLogMail(), e);
                // With connectTries 1, the first failure makes tryCount 1, and 1 < 1 is false, so
                // it throws at once. With 3, it sleeps after the first two failures and throws
                // after the third.
                retry = ((++tryCount) < connectTries);
                if (!retry) {
                    LogManager.logger.getLogMail().severe("Failed to send Agentnotification: " + n.notificationId + " Type: " + NotificationTypes.get(n.notificationType) + " to Server: " + url);
                    throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncMailFailed, e);
                } else {
                    // Waits reconnectWait milliseconds before the next attempt. With 0, as passed
                    // by runTask, it retries at once.
                    Thread.sleep(reconnectWait);
                }
            }
        }

        // Only an HTTP_OK reply leaves the loop without an exception, so this is true whenever it
        // is reached.
        return (result == HttpURLConnection.HTTP_OK);

    }

    /**
     * Plain HTTP version of sendByHTTPS, with the same endpoint, status handling and retry rules,
     * but without certificate or SSL-tunnel settings.
     */
    private boolean sendByHTTP(NotificationBase n, int connectTries, int reconnectWait) throws Exception {
        int result = 0;

        SyncConfig syncConfig  = AgentManager.getInstance().getConfigHandler(id).getSyncConfig();
        NetworkConfig networkConfig = AgentManager.getInstance().getConfigHandler(id).getNetworkConfig();

        if (StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL())) {
            return false;
        }

        int tryCount = 0;
        boolean retry = true;
        // Each attempt builds a fresh connection with the sync server timeout and the proxy
        // settings from the network config.
        while (retry) {
            HTTPConnection http = new HTTPConnection();
            http.setTimeout(syncConfig.getSyncServerTimeout());
            http.setProxyServer(networkConfig.getProxyServer());
            http.setProxyPort(networkConfig.getProxyPort());
            http.setProxyUser(networkConfig.getProxyUser());
            http.setProxyPassword(networkConfig.getProxyPassword());
            http.setProxyUseDefault(networkConfig.isProxyUseDefault());

            String url = syncConfig.getSyncServerURL();
            url += ":" + syncConfig.getSyncServerPort();
            String urlPath = url + "/sync/pushNotification/";
                
            try {
                http.sendMail(urlPath, n, id, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), syncConfig.getSyncPostSpeedLimit());
                LogManager.logger.getLogMail().finer("Waiting for server response.");
                result = http.getResponse();
                http.close();
                // As in the HTTPS version, any reply ends the retries, so only connect failures
                // and timeouts are tried again.
                retry = false;

                String serverError = "";
                if (!StringUtils.isNullOrEmpty(http.getHeaderField("ServerErrorMessage"))) {
                    serverError = " -> ServerError: " + http.getHeaderField("ServerErrorMessage");
                }

                switch (result) {
                    case HttpURLConnection.HTTP_OK: {
                        break;
                    }
                    case HttpURLConnection.HTTP_FORBIDDEN: {
                        LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncMailError403 + serverError, (url)));
                        throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncMailError403 + serverError, (url)));
                    }
                    case HttpURLConnection.HTTP_NOT_ACCEPTABLE: {
                        LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncMailError406 + serverError, (url)));
                        throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncMailError406 + serverError, (url)));
                    }
                    case HttpURLConnection.HTTP_PROXY_AUTH: {
                        LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError407 + serverError, (url)));
                        throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError407 + serverError, (url)));
                    }
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT: {
                        LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncMailError408 + serverError, (url)));
                        throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncMailError408 + serverError, (url)));
                    }
                    case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                        LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncMailError500, (url)));
                        if (!StringUtils.isNullOrEmpty(http.getHeaderField("ServerErrorMessage"))) {
                            LogManager.logger.getLogMail().severe(http.getHeaderField("ServerErrorMessage"));
                            throw new LoggedException(http.getHeaderField("ServerErrorMessage"));
                        } else {
                            throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncMailError500, (url)));
                        }
                    }
                    default: {
                        LogManager.logger.getLogMail().severe(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, (url), result));
                        throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, (url), result));
                    }
                }
            } catch (ConnectException | SocketTimeoutException e) {
                // Retry
                ErrorHandler.handleException(LogManager.logger.getLogMail(), e);
                // The retry count works as in sendByHTTPS: connectTries is the total number of
                // attempts, and the last failure throws a LoggedException that wraps the cause.
                retry = ((++tryCount) < connectTries);
                if (!retry) {
                    LogManager.logger.getLogMail().severe("Failed to send Agentnotification: " + n.notificationId + " Type: " + NotificationTypes.get(n.notificationType) + " to Server: " + url);
                    throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncMailFailed, e);
                } else {
                    Thread.sleep(reconnectWait);
                }
            }
        }

        return (result == HttpURLConnection.HTTP_OK);

    }



}
