/*
 * Lists the synchronisation transports, each with a numeric code and a default port, zero where no
 * port is used. Display text comes from the current thread's enum localizer, and constants
 * serialise as JSON objects.
 */
package components.core.sync;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape=JsonFormat.Shape.OBJECT)
public enum SyncModes {
	disabled(0,0),
	eMail(1,0),
	HTTP(2,80),
	HTTPS(3,443)
	;

	private int value;
	private int port;

	public int getValue() {
		return this.value;
	}

	public String getName() {
		return this.name();
	}
	
	/**
	 * Returns the port given as the second constructor argument, such as 443 for HTTPS.
	 */
	public int getXvalue() {
		return this.port;
	}

	public String getDisplayValue() {
		return ThreadLocalizer.getEnumLocalizer().translate(this);
	}
	
	private SyncModes(int value, int port) {
		this.value = value;
		this.port = port;
	}

	/**
	 * Unlike the counter enums, an unmatched code returns null rather than a default constant, so
	 * callers must check.
	 */
	public static SyncModes get(int value) {
		for (final SyncModes item : SyncModes.values()) {
			if (item.value == value)
				return item;
		}
		return null;
	}
}
