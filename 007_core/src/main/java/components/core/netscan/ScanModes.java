/*
 * Numeric scan modes matched against ScanSettings.scanMode, serialized by Jackson as objects.
 */
package components.core.netscan;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum ScanModes {
	network(1),
	group(2),
	manual(99);

	private int value;

	public int getValue() {
		return value;
	}

	public String getName() {
		return name();
	}

	private ScanModes(int value) {
		this.value = value;
	}

	/**
	 * Reverse lookup by number; an unknown value returns null.
	 */
	public static ScanModes get(int value) {
		for(ScanModes l : values())
		{
			if(l.value == value) {
				return l;
			}
		}

		return null;
	}
}
