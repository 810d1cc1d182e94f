/*
 * Translates delivery orientation codes into faceUp or faceDown, or into unset for -1. Any other
 * code falls back to unknownDeliveryOrientation, and display text comes from the thread's enum
 * localizer.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

/**
 * Type definition for the delivery orientation types.
 * 
 * 
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum DeliveryOrientationTypes {
	unknownDeliveryOrientation(-2),
	unset(-1),
	faceUp(3),
	faceDown(4);
	
	private int value;
	public int getValue() {
		return this.value;
	}
	public String getName() {
		return name();
	}
	
	public String getDisplayValue() {
		return ThreadLocalizer.getEnumLocalizer().translate(this);
	}	
	
	private DeliveryOrientationTypes(int value) {
		this.value = value;
	}
	
	/**
	 * For example, 4 gives faceDown, while 0 or 5 give unknownDeliveryOrientation.
	 */
	public static DeliveryOrientationTypes get(int value) {
		for(DeliveryOrientationTypes l: DeliveryOrientationTypes.values()) {
			if(l.value==value) return l;
		}
		return DeliveryOrientationTypes.unknownDeliveryOrientation;
	}	
}
