/*
 * Maps integer paper-size codes to named formats. get returns the first constant whose code
 * matches, so get(0x44) gives FormatA4, while a code no constant lists, such as 1, gives unknown.
 */
package components.core.snmp.counteridx.lexmark;

public enum PaperSizeEnum {
	unknown(0),
	FormatA3(0x43),
	FormatA4(0x44),
	FormatA5(0x45),
	FormatA6(0x46),
	FormatLetter(0x08),
	FormatUniversal(0x03),
	FormatUserdefined(0x02),
	FormatB5(0x8D),
	Format11x17(0x0E);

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

	public static PaperSizeEnum get(int value) {
		for (final PaperSizeEnum item : PaperSizeEnum.values()) {
			if (item.value == value)
				return item;
		}
		return PaperSizeEnum.unknown;
	}
}
