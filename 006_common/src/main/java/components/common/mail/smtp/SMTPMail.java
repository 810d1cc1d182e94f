/*
 * Holds the parts of one outgoing mail and turns them into a MIME message for a given session in
 * buildMessage. The sender comes from SMTPProperties at construction. Recipients, subject, body
 * and attachment files are set beforehand and read only when the message is built.
 */
package components.common.mail.smtp;

import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One mail to send: recipients (comma separated), subject, body (html or plain text) and file attachments.
 */
public class SMTPMail {
	private String from;
	private String to = "";
	private String cc = "";
	private String subject = "";
	private String body = "";
	private Date sentDate;
	/**
	 * Each entry is {file path, display name}. An empty display name keeps the file's own name.
	 */
	private List<String[]> attachments = new ArrayList<String[]>();

	public SMTPMail(SMTPProperties properties) {
		this.from = properties.getSenderAddress();
	}

	public void setTo(String to) {
		this.to = to;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setSentDate(Date sentDate) {
		this.sentDate = sentDate;
	}

	public void addAttachment(String fileName, String displayName) {
		attachments.add(new String[] { fileName, displayName });
	}

	// builds the MIME message; the agent id goes into the "ClientId" header
	public MimeMessage buildMessage(Session session, String agentId) throws MessagingException, IOException {
		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(from));
		msg.setRecipients(MimeMessage.RecipientType.TO, InternetAddress.parse(to));
		// A blank cc adds no CC header. to and cc may each list several comma-separated addresses.
		if (cc != null && !cc.trim().isEmpty())
			msg.setRecipients(MimeMessage.RecipientType.CC, InternetAddress.parse(cc));
		msg.setSubject(subject, "UTF-8");
		msg.setSentDate(sentDate != null ? sentDate : new Date());
		if (agentId != null)
			msg.setHeader("ClientId", agentId);

		MimeBodyPart text = new MimeBodyPart();
		// The body is sent as text/html when it holds anything tag-like, such as "<p>" or "</b>",
		// and as text/plain otherwise. "level < 5" stays plain because a letter or slash must
		// follow the bracket.
		String html = body != null && body.matches("(?s).*<[a-zA-Z/][^>]*>.*") ? "html" : "plain";
		text.setText(body == null ? "" : body, "UTF-8", html);
		Multipart multipart = new MimeMultipart();
		multipart.addBodyPart(text);
		for (String[] a : attachments) {
			MimeBodyPart part = new MimeBodyPart();
			part.attachFile(new File(a[0]));
			if (a[1] != null && !a[1].isEmpty())
				part.setFileName(a[1]);
			multipart.addBodyPart(part);
		}
		msg.setContent(multipart);
		// Updates the derived headers so they match the final content before the message is sent.
		msg.saveChanges();
		return msg;
	}
}
