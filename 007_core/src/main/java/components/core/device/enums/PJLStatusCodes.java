/*
 * Maps a small set of numeric PJL status codes to constants with localized display text. Any code
 * not listed falls back to UNKNOWN.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

/**
 * Standard PJL status codes, see PJL Command Reference
 *
 * 
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum PJLStatusCodes {
	UNKNOWN(-1),
	ONLINE(10001),
	OFFLINE(10002),
	TONERLOW(10006),
	BUSY(10023),
	POWERSAFE(35078);
	
	private int value;
	public int getValue() {
		return this.value;
	}
	public String getName() {
		return name();
	}
	
	public String getDisplayValue() {
		return ThreadLocalizer.getEnumLocalizer().translate(this);
	}	
	
	private PJLStatusCodes(int value) {
		this.value = value;
	}
	
	/**
	 * For example, 10023 yields BUSY, while 10003 is not listed and yields UNKNOWN.
	 */
	public static PJLStatusCodes get(int value) {
		for(PJLStatusCodes l: PJLStatusCodes.values()) {
			if(l.value==value) return l;
		}
		return PJLStatusCodes.UNKNOWN;
	}	
}
