/*
 * Lists how a network scan treats newly found devices, giving each choice a fixed integer code
 * that get maps back to the constant. The JSON annotation makes Jackson write each constant as an
 * object built from its getters.
 */
package components.core.netscan;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum ScanGroupHandling {
	addManaged(0), // add devices as managed
	addUnmanaged(1), // add devices as unmanaged
	ignore(2), // ignore new devices
	createManufacturerGroup(3); // create group from manufacturer

	private int value;

	public int getValue() {
		return value;
	}

	public String getName() {
		return name();
	}

	public String getDisplayValue() {
		return ThreadLocalizer.getEnumLocalizer().translate(this);
	}

	private ScanGroupHandling(int value) {
		this.value = value;
	}

	/**
	 * Linear search over values(): get(3) returns createManufacturerGroup, and an unmatched code
	 * such as 7 returns null.
	 */
	public static ScanGroupHandling get(int value) {
		for(ScanGroupHandling l : values())
		{
			if(l.value == value) {
				return l;
			}
		}

		return null;
	}
}
