package components.core.device.enums;

/**
 * Type definition for the clearing types.
 *
 * 
 */
public enum ClearingTypes {
	counterPeriod, // Hardware Counter Whole month
	contingentPeriod; // VirtualCounter whole month

	public int getValue() {
		return this.value;
	}
	public String getName() {
		return name();
	}

	
	private int value;
	private ClearingTypes() {
        this.value = this.ordinal();
    }	
	
	public static ClearingTypes get(int value) {
		for(ClearingTypes l: ClearingTypes.values()) {
			if(l.value==value) return l;
		}
		return null;
	}
}
