/*
 * Maps colour-mode codes to constants: get(0x3) returns BW, get(0x1) returns FullColor, and any
 * other code returns unknown.
 */
package components.core.snmp.counteridx.samsung;

public enum ColorEnum {
	unknown(0),
	BW(0x3),
	FullColor(0x1);

	private int value;

	public int getValue() {
		return this.value;
	}

	public String getName() {
		return this.name();
	}
	
	private ColorEnum(int value) {
		this.value = value;
	}

	public static ColorEnum get(int value) {
		for (final ColorEnum item : ColorEnum.values()) {
			if (item.value == value)
				return item;
		}
		return ColorEnum.unknown;
	}
}
