/*
 * Maps the integer function codes used for this vendor's counters to named constants. The
 * JsonFormat OBJECT shape makes Jackson write each constant as an object built from its getters
 * rather than as a bare name.
 */
package components.core.snmp.counteridx.lexmark;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape=JsonFormat.Shape.OBJECT)

public enum FunctionEnum {
	unknown(0),
	PrinterMono(0x11),
	PrinterMono2(0x41),
	PrinterColor(0x12),
	CopierMono(0x21),
	CopierMono2(0x42),
	CopierColor(0x22),
	FaxMono(0x31),
	FaxColor(0x32),
	ColorLevel1(0x5A),
	ColorLevel2(0x5B),
	ColorLevel3(0x5C);

	private int value;

	public int getValue() {
		return this.value;
	}

	public String getName() {
		return this.name();
	}
	
	private FunctionEnum(int value) {
		this.value = value;
	}

	/**
	 * Walks values() in declaration order and returns the first constant whose code equals the
	 * argument. Any unlisted code, including 0, yields unknown, never null.
	 */
	public static FunctionEnum get(int value) {
		for (final FunctionEnum item : FunctionEnum.values()) {
			if (item.value == value)
				return item;
		}
		return FunctionEnum.unknown;
	}
}
