/*
 * Lists the SMTP connection kinds and whether each uses STARTTLS or implicit SSL. The stored value
 * is the ordinal, so reordering the constants changes the meaning of saved settings, and get
 * returns null for values with no constant.
 */
package components.common.mail.smtp;

public enum SMTPTransports {
	SMTP(false, false),
	SMTP_TLS(true, false),
	SMTP_SSL(false, true),
	O365(true, false);

	private int value;
	private boolean startTls;
	private boolean ssl;

	private SMTPTransports(boolean startTls, boolean ssl) {
		this.value = ordinal();
		this.startTls = startTls;
		this.ssl = ssl;
	}

	public boolean isStartTls() {
		return startTls;
	}

	public boolean isSsl() {
		return ssl;
	}

	public String getName() {
		return name();
	}

	public int getValue() {
		return this.value;
	}

	public static SMTPTransports get(int value) {
		for (SMTPTransports l : SMTPTransports.values()) {
			if (l.value == value)
				return l;
		}
		return null;
	}
}
