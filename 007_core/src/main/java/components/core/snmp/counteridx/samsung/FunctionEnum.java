/*
 * Maps function codes to constants and serialises them as JSON objects through Jackson. get
 * returns the matching constant, for example get(0xb) gives Scan, and unknown for codes not
 * listed.
 */
package components.core.snmp.counteridx.samsung;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape=JsonFormat.Shape.OBJECT)
public enum FunctionEnum {
	unknown(0),
	Printer(0x1),
	Copier(0x2),
	Fax(0x3),
	FaxSend(0x4),
	PrinterReport(0x6),
	Scan(0xb);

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

	public static FunctionEnum get(int value) {
		for (final FunctionEnum item : FunctionEnum.values()) {
			if (item.value == value)
				return item;
		}
		return FunctionEnum.unknown;
	}
}
