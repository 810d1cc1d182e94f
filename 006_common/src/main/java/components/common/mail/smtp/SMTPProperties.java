/*
 * Holds the outgoing mail server settings read by SMTPMailer and SMTPMail, serializable to XML and
 * JSON with unknown JSON fields ignored. Every accessor is synchronized on the instance. Each
 * single read or write is therefore atomic, but no lock spans the several getter calls
 * SMTPMailer.send makes in a row.
 */
package components.common.mail.smtp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.objectchanges.ObjectPropertyChange;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Settings of the outgoing mail server (SmtpConfig stores them).
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class SMTPProperties {
	@ObjectPropertyChange
	private String smtpServer = "";
	@ObjectPropertyChange
	private int smtpPort = 25;
	@ObjectPropertyChange
	private int smtpTransport = SMTPTransports.SMTP.getValue();
	@ObjectPropertyChange
	private String smtpUser = "";
	@ObjectPropertyChange
	private String smtpPasswd = "";
	@ObjectPropertyChange
	private String senderAddress = "";
	@ObjectPropertyChange
	private String clientId = "";
	@ObjectPropertyChange
	private String clientSecret = "";
	@ObjectPropertyChange
	private String tenantId = "";

	public synchronized String getSmtpServer() {
		return smtpServer;
	}

	public synchronized void setSmtpServer(String smtpServer) {
		this.smtpServer = smtpServer;
	}

	public synchronized int getSmtpPort() {
		return smtpPort;
	}

	public synchronized void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}

	public synchronized int getSmtpTransport() {
		return smtpTransport;
	}

	public synchronized void setSmtpTransport(int smtpTransport) {
		this.smtpTransport = smtpTransport;
	}

	public synchronized String getSmtpUser() {
		return smtpUser;
	}

	public synchronized void setSmtpUser(String smtpUser) {
		this.smtpUser = smtpUser;
	}

	public synchronized String getSmtpPasswd() {
		return smtpPasswd;
	}

	public synchronized void setSmtpPasswd(String smtpPasswd) {
		this.smtpPasswd = smtpPasswd;
	}

	public synchronized String getSenderAddress() {
		return senderAddress;
	}

	public synchronized void setSenderAddress(String senderAddress) {
		this.senderAddress = senderAddress;
	}

	public synchronized String getClientId() {
		return clientId;
	}

	public synchronized void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public synchronized String getClientSecret() {
		return clientSecret;
	}

	public synchronized void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public synchronized String getTenantId() {
		return tenantId;
	}

	public synchronized void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
}
