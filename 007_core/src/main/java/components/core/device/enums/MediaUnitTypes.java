/*
 * Maps numeric media unit codes to constants that also carry a factor relating the unit to
 * millimetres. Unlisted codes fall back to unknownMediaUnit.
 */
package components.core.device.enums;

/**
 * Media Unit Type Enum
 * 
 * 
 */
public enum MediaUnitTypes {
	unknownMediaUnit(-2, 1f),
	unset(-1, 1f),
	tenThousandthsOfInches(3, 393.7f),
	micrometers(4, 1000.0f);
	
	private int value;
	/**
	 * Units per millimetre: 393.7 ten-thousandths of an inch or 1000 micrometres make one
	 * millimetre, so dividing a measurement by it gives millimetres. The two fallback constants
	 * use 1.
	 */
	private float mmFactor;

	public int getValue() {
		return this.value;
	}
	
	public float getFactor() {
		return this.mmFactor;
	}
	public String getName() {
		return name();
	}
	
	private MediaUnitTypes(int value, float mmFactor) {
		this.value = value;
		this.mmFactor = mmFactor;
	}
	
	public static MediaUnitTypes get(int value) {
		for(MediaUnitTypes l: MediaUnitTypes.values()) {
			if(l.value==value) return l;
		}
		return MediaUnitTypes.unknownMediaUnit;
	}	
}
