/*
 * Maps numeric output tray type codes to enum constants with localized display text, falling back
 * to unknown (2) for codes not listed.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum OutputTrayTypes {
	unset(-1),
	other(1),
	unknown(2),
	removableBin(3),
	unRemovableBin(4),
	continuousRollDevice(5),
	mailBox(6),
	continuousFanFold(7);
	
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
	
	private OutputTrayTypes(int value) {
		this.value = value;
	}
	
	/**
	 * For example, 6 yields mailBox, and 0 or 8 yield unknown.
	 */
	public static OutputTrayTypes get(int value) {
		for(OutputTrayTypes l: OutputTrayTypes.values()) {
			if(l.value==value) return l;
		}
		return OutputTrayTypes.unknown;
	}	
}
