/*
 * Maps output-mode codes to constants: get(1) returns Simplex, get(2) returns Duplex, and every
 * other value, including 0, returns unknown.
 */
package components.core.snmp.counteridx.samsung;

public enum OutputMode {
	unknown(0),
	Simplex(0x1),
	Duplex(0x2);

	private int value;

	public int getValue() {
		return this.value;
	}

	public String getName() {
		return this.name();
	}
	
	private OutputMode(int value) {
		this.value = value;
	}

	public static OutputMode get(int value) {
		for (final OutputMode item : OutputMode.values()) {
			if (item.value == value)
				return item;
		}
		return OutputMode.unknown;
	}
}
