package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

/**
 * Type definition for the fetch types (Fetch account charging element or not and How?).
 * 
 * 
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum FetchTypes {
	no(0),
	yes(1),
	systemDefault(2);
	
	private int value;
	
	public int getValue() {
		return this.value;
	}
	public String getName() {
		return name();
	}
	
	private FetchTypes(int value) {
        this.value = value;
    }	
	
	/**
	 * Returns null, not a default, for any value other than 0, 1 or 2, so callers must check for
	 * it.
	 */
	public static FetchTypes get(int value) {
		for(FetchTypes l: FetchTypes.values()) {
			if(l.value==value) return l;
		}
		return null;
	}
}
