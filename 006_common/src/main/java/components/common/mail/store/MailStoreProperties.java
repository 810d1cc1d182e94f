/*
 * Holds the incoming mailbox settings read by MailStore.connect, serializable to XML and JSON with
 * unknown JSON fields ignored. Each accessor is synchronized on the instance, so single reads and
 * writes are atomic, but no lock spans the several getters connect calls.
 */
package components.common.mail.store;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.objectchanges.ObjectPropertyChange;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Settings of the incoming mailbox (POP3 or IMAP) the sync mails are read from.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class MailStoreProperties {
	@ObjectPropertyChange
	private int mailStoreType = MailStoreTypes.POP3.getValue();
	@ObjectPropertyChange
	private String mailStoreServer = "";
	@ObjectPropertyChange
	private int mailStorePort = 110;
	@ObjectPropertyChange
	private String mailStoreUser = "";
	@ObjectPropertyChange
	private String mailStorePasswd = "";
	@ObjectPropertyChange
	private String mailStoreFolder = "INBOX";
	@ObjectPropertyChange
	private String clientId = "";
	@ObjectPropertyChange
	private String clientSecret = "";
	@ObjectPropertyChange
	private String tenantId = "";

	public synchronized int getMailStoreType() {
		return mailStoreType;
	}

	public synchronized void setMailStoreType(int mailStoreType) {
		this.mailStoreType = mailStoreType;
	}

	public synchronized String getMailStoreServer() {
		return mailStoreServer;
	}

	public synchronized void setMailStoreServer(String mailStoreServer) {
		this.mailStoreServer = mailStoreServer;
	}

	public synchronized int getMailStorePort() {
		return mailStorePort;
	}

	public synchronized void setMailStorePort(int mailStorePort) {
		this.mailStorePort = mailStorePort;
	}

	public synchronized String getMailStoreUser() {
		return mailStoreUser;
	}

	public synchronized void setMailStoreUser(String mailStoreUser) {
		this.mailStoreUser = mailStoreUser;
	}

	public synchronized String getMailStorePasswd() {
		return mailStorePasswd;
	}

	public synchronized void setMailStorePasswd(String mailStorePasswd) {
		this.mailStorePasswd = mailStorePasswd;
	}

	public synchronized String getMailStoreFolder() {
		return mailStoreFolder;
	}

	public synchronized void setMailStoreFolder(String mailStoreFolder) {
		this.mailStoreFolder = mailStoreFolder;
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
