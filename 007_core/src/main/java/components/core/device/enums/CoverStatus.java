/*
 * Maps numeric cover status codes to enum constants, with unknownCoverStatus as the fallback for
 * unlisted codes. Unlike its siblings, it offers no localized display text.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

/**
 * Cover Status
 * 
 * 
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum CoverStatus {
	unknownCoverStatus(-2),
	unset(-1),
	unknown(0),
	other(1),
	coverOpen(3),
	coverClosed(4),
	interlockOpen(5),
	interlockClosed(6);
	
	private int value;
	public int getValue() {
		return this.value;
	}
	public String getName() {
		return name();
	}
	private CoverStatus(int value) {
		this.value = value;
	}
	
	/**
	 * The code 2 is not listed, so it returns unknownCoverStatus.
	 */
	public static CoverStatus get(int value) {
		for(CoverStatus l: CoverStatus.values()) {
			if(l.value==value) return l;
		}
		return CoverStatus.unknownCoverStatus;
	}	
}
