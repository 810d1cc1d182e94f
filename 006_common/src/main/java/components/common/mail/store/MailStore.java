/*
 * Wraps one mailbox connection. initProperties supplies the settings, connect opens the store and
 * a read-write folder, and the search, attachment, append and delete methods work on that folder
 * until disconnect closes it. Messages flagged by deleteMessage are removed only when disconnect
 * closes the folder with expunge. For the Office 365 types, the password is replaced by an OAuth2
 * token from SMTPMailer.getOAuthToken.
 */
package components.common.mail.store;

import components.base.utils.StringUtils;
import components.common.configuration.ProxyConfig;
import components.common.mail.smtp.SMTPMailer;

import jakarta.mail.BodyPart;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.search.SubjectTerm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A mailbox (POP3 or IMAP, plain, STARTTLS, SSL or Office 365 with OAuth2) the sync mails are read from.
 */
public class MailStore {
	private static final int CONNECT_TIMEOUT = 30000;
	private static final int TIMEOUT = 60000;

	private MailStoreProperties mailStoreConfig;
	private String allowedSSLProtocols;
	private Store store;
	private Folder folder;

	public void initProperties(MailStoreProperties mailStoreConfig, String allowedSSLProtocols) {
		this.mailStoreConfig = mailStoreConfig;
		this.allowedSSLProtocols = allowedSSLProtocols;
	}

	public MailStoreProperties getMailStoreConfig() {
		return mailStoreConfig;
	}

	// opens the store and its folder for reading and writing
	public void connect(ProxyConfig proxyConfig) throws Exception {
		MailStoreTypes type = MailStoreTypes.get(mailStoreConfig.getMailStoreType());
		String protocol = type.getProtocol();
		String password = mailStoreConfig.getMailStorePasswd();

		Properties props = new Properties();
		props.put("mail." + protocol + ".connectiontimeout", String.valueOf(CONNECT_TIMEOUT));
		props.put("mail." + protocol + ".timeout", String.valueOf(TIMEOUT));
		if (type.isStartTls()) {
			props.put("mail." + protocol + ".starttls.enable", "true");
			// Only the TLS_SSL types require STARTTLS. The other TLS types use it when the server
			// offers it.
			props.put("mail." + protocol + ".starttls.required", String.valueOf(type.isStartTlsRequired()));
		}
		// The SSL protocol list applies to STARTTLS types and to pop3s and imaps, the implicit-SSL
		// protocols whose names end in s.
		if ((type.isStartTls() || protocol.endsWith("s")) && !StringUtils.isNullOrEmpty(allowedSSLProtocols))
			props.put("mail." + protocol + ".ssl.protocols", allowedSSLProtocols.replace(',', ' ').trim());
		if (type.isOAuth()) {
			password = SMTPMailer.getOAuthToken(mailStoreConfig.getTenantId(), mailStoreConfig.getClientId(), mailStoreConfig.getClientSecret(), proxyConfig);
			props.put("mail." + protocol + ".auth.mechanisms", "XOAUTH2");
		}

		store = Session.getInstance(props).getStore(protocol);
		// For OAuth types, the configured user is sent with the token as its password.
		store.connect(mailStoreConfig.getMailStoreServer(), mailStoreConfig.getMailStorePort(), mailStoreConfig.getMailStoreUser(), password);
		// An empty folder setting falls back to INBOX.
		folder = store.getFolder(StringUtils.isNullOrEmpty(mailStoreConfig.getMailStoreFolder()) ? "INBOX" : mailStoreConfig.getMailStoreFolder());
		// Read-write mode lets deleteMessage set the deleted flag and lets disconnect expunge.
		folder.open(Folder.READ_WRITE);
	}

	// closes the folder (removing the messages marked deleted) and the store
	public void disconnect() throws MessagingException {
		try {
			if (folder != null && folder.isOpen())
				folder.close(true);
		} finally {
			// The fields are cleared even when closing the folder fails, so a second disconnect
			// does nothing.
			folder = null;
			if (store != null && store.isConnected())
				store.close();
			store = null;
		}
	}

	public List<Message> searchSubjectStartsWith(boolean caseSensitive, String subject) throws MessagingException {
		List<Message> result = new ArrayList<Message>();
		// The server search matches the text anywhere in the subject, ignoring case, and the loop
		// keeps only subjects that start with it. For "Sync" without case sensitivity, it keeps
		// "sync 42" but drops "RE: Sync".
		for (Message m : folder.search(new SubjectTerm(subject))) {
			String s = m.getSubject();
			if (s != null && (caseSensitive ? s.startsWith(subject) : s.toLowerCase().startsWith(subject.toLowerCase())))
				result.add(m);
		}
		return result;
	}

	// every part of the message that carries a file
	public List<BodyPart> getAttachments(Message message) throws MessagingException, IOException {
		List<BodyPart> result = new ArrayList<BodyPart>();
		if (message.isMimeType("multipart/*"))
			collectAttachments((Multipart) message.getContent(), result);
		return result;
	}

	/**
	 * Walks nested multiparts depth first and takes every leaf part that is marked as an
	 * attachment or carries a file name, so inline parts with a file name count too.
	 */
	private void collectAttachments(Multipart multipart, List<BodyPart> result) throws MessagingException, IOException {
		for (int i = 0; i < multipart.getCount(); i++) {
			BodyPart part = multipart.getBodyPart(i);
			if (part.isMimeType("multipart/*"))
				collectAttachments((Multipart) part.getContent(), result);
			else if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || !StringUtils.isNullOrEmpty(part.getFileName()))
				result.add(part);
		}
	}

	public void addMessage(Message message) throws MessagingException {
		folder.appendMessages(new Message[] { message });
	}

	public void deleteMessage(Message message) throws MessagingException {
		// Only flags the message. It disappears from the mailbox when disconnect closes the folder
		// with expunge.
		message.setFlag(Flags.Flag.DELETED, true);
	}
}
