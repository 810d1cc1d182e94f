/*
 * Maps numeric input tray type codes to enum constants with localized display text. An unlisted
 * code resolves to unknown (2), the same constant returned for code 2 itself.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum InputTrayTypes {
	unset(-1),
	other(1),
	unknown(2),
	sheetFeedAutoRemovableTray(3),
	sheetFeedAutoNonRemovableTray(4),
	sheetFeedManual(5),
	continuousRoll(6),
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
	
	private InputTrayTypes(int value) {
		this.value = value;
	}
	
	/**
	 * For example, 5 yields sheetFeedManual and 8 yields unknown.
	 */
	public static InputTrayTypes get(int value) {
		for(InputTrayTypes l: InputTrayTypes.values()) {
			if(l.value==value) return l;
		}
		return InputTrayTypes.unknown;
	}	
}
