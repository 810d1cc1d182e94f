/*
 * Address family with a fixed integer code per constant; get maps a code back to its constant and
 * falls back to Unsupported for any unknown code.
 */
package components.common.net;

// Address family of a network or device address
public enum NetworkTypeEnum {
	Unsupported(0),
	IPV4(1),
	IPV6(2);

	private final int value;

	private NetworkTypeEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name();
	}

	public static NetworkTypeEnum get(int value) {
		for (NetworkTypeEnum t : values()) {
			if (t.value == value) {
				return t;
			}
		}
		return Unsupported;
	}
}
