/*
 * Lists the mailbox connection kinds with their mail store protocol, whether STARTTLS is enabled
 * and whether it is required. isOAuth marks the two Office 365 types, which both use implicit SSL
 * protocols.
 */
package components.common.mail.store;

public enum MailStoreTypes {
	POP3("pop3", false, false),
	POP3_SSL("pop3s", false, false),
	POP3_TLS("pop3", true, false),
	POP3_TLS_SSL("pop3", true, true),
	IMAP("imap", false, false),
	IMAP_SSL("imaps", false, false),
	IMAP_TLS("imap", true, false),
	IMAP_TLS_SSL("imap", true, true),
	O365_IMAP("imaps", false, false),
	O365_POP("pop3s", false, false);

	private int value;
	private String protocol;
	private boolean startTls;
	private boolean startTlsRequired;

	private MailStoreTypes(String protocol, boolean startTls, boolean startTlsRequired) {
		// The stored value is the ordinal, so the constants must keep their order. get returns
		// null for values with no constant.
		this.value = ordinal();
		this.protocol = protocol;
		this.startTls = startTls;
		this.startTlsRequired = startTlsRequired;
	}

	// the Jakarta Mail store protocol: pop3, pop3s, imap or imaps
	public String getProtocol() {
		return protocol;
	}

	public boolean isStartTls() {
		return startTls;
	}

	public boolean isStartTlsRequired() {
		return startTlsRequired;
	}

	public boolean isOAuth() {
		return this == O365_IMAP || this == O365_POP;
	}

	public String getName() {
		return name();
	}

	public int getValue() {
		return this.value;
	}

	public static MailStoreTypes get(int value) {
		for (MailStoreTypes l : MailStoreTypes.values()) {
			if (l.value == value)
				return l;
		}
		return null;
	}
}
