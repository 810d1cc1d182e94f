/*
 * Sends one mail through SMTPMailer to an in-process GreenMail SMTP server and inspects what
 * arrives. The mail has two recipients, an HTML body and a CSV file attached under a new name. The
 * test checks the subject, the ClientId header filled from send's second argument, the order of
 * the body parts, and the attachment's name and content.
 */
package components.common.mail.smtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class SMTPMailerTest {

	/**
	 * dynamicPort picks a free port, so the test reads the actual port back through getSmtp
	 * instead of using a fixed one.
	 */
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.createCopy("127.0.0.1").dynamicPort());

	@Test
	void sentMailArrivesWithSubjectBodyAndAttachment(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("Counter_123.csv");
		Files.write(file, "deviceId;total\ndev-1;4711\n".getBytes(StandardCharsets.UTF_8));

		// Creates the account that the SMTP user and password set below log in as.
		greenMail.setUser("agent@localhost", "agent", "secret");
		SMTPProperties smtp = new SMTPProperties();
		smtp.setSmtpServer("127.0.0.1");
		smtp.setSmtpPort(greenMail.getSmtp().getPort());
		smtp.setSmtpUser("agent");
		smtp.setSmtpPasswd("secret");
		smtp.setSenderAddress("agent@localhost");
		SMTPMail mail = new SMTPMail(smtp);
		mail.setTo("admin@localhost,service@localhost");
		mail.setSubject("Counter notification");
		mail.setBody("<p>Counters of group A</p>");
		mail.addAttachment(file.toString(), "Counters.csv");
		SMTPMailer.getInstance(smtp, "TLSv1.2,TLSv1.3", null).send(mail, "agent-1");

		MimeMessage[] received = greenMail.getReceivedMessages();
		// Two messages arrive because the comma-separated To list names two recipients, and each
		// gets its own copy.
		assertEquals(2, received.length);
		MimeMessage msg = received[0];
		assertEquals("Counter notification", msg.getSubject());
		assertEquals("agent-1", msg.getHeader("ClientId")[0]);
		// Part 0 is the HTML body and part 1 the attachment. The attachment carries the display
		// name given to addAttachment, not the name of the file on disk.
		MimeMultipart parts = (MimeMultipart) msg.getContent();
		assertTrue(parts.getBodyPart(0).isMimeType("text/html"));
		assertTrue(((String) parts.getBodyPart(0).getContent()).contains("Counters of group A"));
		BodyPart attachment = parts.getBodyPart(1);
		assertEquals("Counters.csv", attachment.getFileName());
		// a text attachment travels with CRLF line ends
		assertEquals("deviceId;total\r\ndev-1;4711\r\n", new String(attachment.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}
}
