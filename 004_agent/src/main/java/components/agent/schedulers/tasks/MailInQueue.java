/*
 * Polls the incoming mail queue for agent messages when bidirectional sync runs in e-mail mode.
 * runTask checks that a mail store is configured, takes LockManager's downstream lock and calls
 * AgentSyncHandler.checkForAgentsMail; finally frees that lock and the task lock. markAsHandled
 * and markAsFailed re-file a processed message in this task's own MailStore under a stamped
 * subject, then delete the original.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;
import components.agent.schedulers.NotificationQueueHandler;
import components.agent.sync.AgentSyncHandler;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.common.mail.store.MailStore;
import components.common.scheduler.Task;
import components.core.manager.LockManager;
import components.core.sync.SyncModes;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MailInQueue extends Task {

    private MailStore incomingStore;

    public MailInQueue(String id) {
        super(id);
        this.incomingStore = new MailStore();

        this.setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig().getMailQueueIntervalConfig());
    }

    @Override
    public synchronized boolean isEnabled() {
        return AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig().isSyncBidiEnabled()
                && AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig().getSyncMode() == SyncModes.eMail.getValue();
    }

    @Override
    public boolean runTask() {

        if (RuntimeUtils.getInstance().skipSync) return true;
        // A busy task lock returns false, unlike the skip-sync check above, which returns true.
        // This return sits outside the try, so the finally block does not run for it.
        if (!this.getTaskLock().tryLock()) return false;

        try {

            if (!AgentManager.getInstance().getConfigHandler(this.id).getSyncConfig().checkStoreConfig()) {
                // The warning counter lives on NotificationQueueHandler and logs while it is 3 or
                // less. Starting from 0, the warning appears four times and then stays silent, and
                // the run returns false.
                if (NotificationQueueHandler.mailInQueueWarnings <= 3) {
                    LogManager.logger.getLogMail().warning("Mail store not configured. Skipping IncomingMailQueue handling");
                    NotificationQueueHandler.mailInQueueWarnings++;
                }

                return false;
            }

            // Mail is read only if no other downstream work holds that lock.
            if (!LockManager.getInstance().isDownstreamTaskLocked()) {

                LogManager.logger.getLogMail().finer("Entering Incoming MailQueue handling loop");

                LockManager.getInstance().getDownstreamTaskLock();

                AgentSyncHandler.checkForAgentsMail();
            }
        } catch (Exception ex) {
            ErrorHandler.handleException(ex);
            ErrorHandler.logException(LogManager.logger.getLogMail(), ex);
        } finally {
            LockManager.getInstance().freeDownstreamTaskLock();
            if (this.getTaskLock().isHeldByCurrentThread()) this.getTaskLock().unlock();
        }

        LogManager.logger.getLogMail().finer("Leaving Incoming MailQueue handling loop");

        return true;
    }

    public void markAsHandled(Message message) throws Exception {
        // The message is copied so its subject can be changed. The copy is added before the
        // original is deleted, so if adding throws, the original stays in the store.
        MimeMessage newmsg = new MimeMessage((MimeMessage) message);

        newmsg.setSubject("[" + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date()) + "] " + message.getSubject());

        this.incomingStore.addMessage(newmsg);
        this.incomingStore.deleteMessage(message);
    }

    public void markAsFailed(Message message, String error) throws Exception {
        MimeMessage newmsg = new MimeMessage((MimeMessage) message);

        // The subject becomes [Failed: dd-MM-yyyy HH:mm] [error] followed by the old subject.
        newmsg.setSubject("[Failed: " + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date()) + "] [" + error + "] " + message.getSubject());

        this.incomingStore.addMessage(newmsg);
        this.incomingStore.deleteMessage(message);
    }

}
