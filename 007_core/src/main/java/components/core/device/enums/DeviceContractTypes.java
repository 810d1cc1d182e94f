package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

/**
 * Enum for device contract modes.
 * Changes has to be done in properties as well!
 * 
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum DeviceContractTypes {
	none(0), // No contract 
	clicks(1), // + Click charging
	supplies(2), // + Supplies
	purchase(3), //  + Purchase
	invoicing(4), // + bulk invoicing
	direct(5), // standard no credit only
	foreign(6), // no credit
	manual(7); // only enabling or so one set from SCS / SES
	
	private int value;
	private DeviceContractTypes(int value) {
		this.value = value;
	}
	public int getValue() {
		return this.value;
	}
	public String getDisplayValue() {
		return ThreadLocalizer.getEnumLocalizer().translate(this);
	}	
	public static DeviceContractTypes get(int value) {
		for(DeviceContractTypes l: DeviceContractTypes.values()) {
			if(l.value==value) return l;
		}
		return DeviceContractTypes.none;
	}
	public static DeviceContractTypes getByName(String name) {
		for(DeviceContractTypes l: DeviceContractTypes.values()) {
			if(l.name().equalsIgnoreCase(name)) return l;
		}
		return DeviceContractTypes.none;		
	}
	
}
