/*
 * Maps paper-size codes to named formats; only FormatA3 (0x14) and FormatA4 (0x05) carry codes
 * other than 0, and get returns unknown for anything it cannot match.
 */
package components.core.snmp.counteridx.samsung;

public enum PaperSizeEnum {
	unknown(0),
	FormatA3(0x14),
	FormatA4(0x05),
	FormatA5(0x00),
	FormatA6(0x00),
	FormatLetter(0x00),
	FormatUniversal(0x00),
	FormatUserdefined(0x00),
	FormatB5(0x00),
	Format11x17(0x00);

	private int value;

	public int getValue() {
		return this.value;
	}

	public String getName() {
		return this.name();
	}
	
	private PaperSizeEnum(int value) {
		this.value = value;
	}

	/**
	 * Eight constants share code 0 with unknown; because values() follows declaration order,
	 * get(0) returns unknown and those formats are never returned by this lookup.
	 */
	public static PaperSizeEnum get(int value) {
		for (final PaperSizeEnum item : PaperSizeEnum.values()) {
			if (item.value == value)
				return item;
		}
		return PaperSizeEnum.unknown;
	}
	
}
