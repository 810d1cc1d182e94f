/*
 * Maps integer scan-function codes to named constants and serialises them to JSON as objects
 * through the Jackson OBJECT shape. Each code is listed once; codes run above one byte, so the
 * field is an int.
 */
package components.core.snmp.counteridx.lexmark;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape=JsonFormat.Shape.OBJECT)

public enum ScanFunctionEnum {
	unknown(0),
	ScanCopyAdf(0x01),
	ScanCopyFlat(0x101),
	ScanCopyDuplex(0x301),
	ScanFaxAdf(0x02),
	ScanFaxFlat(0x102),
	ScanFaxDupex(0x302),
	ScanNetAdf1(0x03),
	ScanNetAdf2(0x04),
	ScanNetFlat1(0x103),
	ScanNetFlat2(0x104),
	ScanNetDuplex1(0x303),
	ScanNetDuplex2(0x304);

	private int value;

	public int getValue() {
		return this.value;
	}

	public String getName() {
		return this.name();
	}
	
	private ScanFunctionEnum(int value) {
		this.value = value;
	}

	/**
	 * Linear search in declaration order: get(0x301) returns ScanCopyDuplex, and any value not
	 * listed returns unknown instead of null.
	 */
	public static ScanFunctionEnum get(int value) {
		for (final ScanFunctionEnum item : ScanFunctionEnum.values()) {
			if (item.value == value)
				return item;
		}
		return ScanFunctionEnum.unknown;
	}
}
