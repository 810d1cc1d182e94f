/*
 * Delivers two sync mails with one binary attachment into a GreenMail IMAP mailbox and reads them
 * back through MailStore. A lower-case subject-prefix search must find only the mail whose subject
 * starts with the prefix. Its attachment name and bytes are checked, and after deleteMessage and
 * disconnect only the bracketed copy is left on the server.
 */
package components.common.mail.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;
import jakarta.activation.DataHandler;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class MailStoreTest {

	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.IMAP.createCopy("127.0.0.1").dynamicPort());

	/**
	 * Builds a two-part mail: a plain text part and a binary part named like a sync file.
	 * getAttachments later returns only the binary part, so the text part is not counted as an
	 * attachment.
	 */
	private static MimeMessage syncMail(String subject, byte[] data) throws Exception {
		MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
		msg.setFrom(new InternetAddress("server@localhost"));
		msg.setRecipients(Message.RecipientType.TO, "sync@localhost");
		msg.setSubject(subject);
		MimeBodyPart text = new MimeBodyPart();
		text.setText("sync data");
		MimeBodyPart file = new MimeBodyPart();
		file.setDataHandler(new DataHandler(new ByteArrayDataSource(data, "application/octet-stream")));
		file.setFileName("agentdata_3_1.scd");
		msg.setContent(new MimeMultipart(text, file));
		return msg;
	}

	@Test
	void readsSyncMailBackAndDeletesIt() throws Exception {
		GreenMailUser user = greenMail.setUser("sync@localhost", "sync", "secret");
		byte[] data = { 1, 2, 3, 4 };
		user.deliver(syncMail("SC AgentData agent-1", data));
		// an already handled copy is not found again
		user.deliver(syncMail("[01-01-2025 10:00] SC AgentData agent-1", data));

		MailStoreProperties config = new MailStoreProperties();
		config.setMailStoreType(MailStoreTypes.IMAP.getValue());
		config.setMailStoreServer("127.0.0.1");
		config.setMailStorePort(greenMail.getImap().getPort());
		config.setMailStoreUser("sync");
		config.setMailStorePasswd("secret");
		MailStore store = new MailStore();
		// The store is configured with the IMAP settings and a comma-separated protocol list, then
		// connected, before any search runs.
		store.initProperties(config, "TLSv1.2,TLSv1.3");
		store.connect(null);

		// The lower-case prefix matches the subject that starts with SC AgentData, so the match
		// ignores case. The bracketed subject contains the same words after a prefix and is not
		// found, so the match is anchored at the start.
		List<Message> found = store.searchSubjectStartsWith(false, "sc agentdata");
		assertEquals(1, found.size());
		List<BodyPart> attachments = store.getAttachments(found.get(0));
		assertEquals(1, attachments.size());
		assertEquals("agentdata_3_1.scd", attachments.get(0).getFileName());
		assertArrayEquals(data, attachments.get(0).getInputStream().readAllBytes());

		// After deleting and disconnecting, exactly one message is left, the bracketed one, so
		// only the found mail was removed.
		store.deleteMessage(found.get(0));
		store.disconnect();
		MimeMessage[] left = greenMail.getReceivedMessagesForDomain("localhost");
		assertEquals(1, left.length);
		assertEquals("[01-01-2025 10:00] SC AgentData agent-1", left[0].getSubject());
	}
}
