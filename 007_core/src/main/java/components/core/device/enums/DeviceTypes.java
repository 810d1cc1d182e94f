/*
 * Maps numeric device type codes to enum constants and returns Unknown (0) for codes not listed.
 * Jackson writes each constant as an object built from its getters.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

/**
 * Type definition for the device types.
 *
 * 
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum DeviceTypes {
	unset(-1),
	Unknown(0),
	NetworkPrinter(1),
	WindowsPC(2),
	LinuxPC(3),
	OfflinePrinter(4),
	OtherSNMPEnabled(5),
	KyoLocalAgent(6), 		// Kyocera Local
	SCLocalAgent(7), 		// Pullprint scanning, windows tcp				
	NetworkScanner(8),
	SCPushLocalAgent(9); 	// Pushprint scanning, windows unc   

	private int value;
	public int getValue() {
		return this.value;
	}
	public String getName() {
		return name();
	}
	
	private DeviceTypes(int value) {
		this.value = value;
	}
	
	private DeviceTypes() {
		this.value = this.ordinal();
	}
	
	/**
	 * For example, 9 gives SCPushLocalAgent and 10 gives Unknown, never null.
	 */
	public static DeviceTypes get(int value) {
		for(DeviceTypes l: DeviceTypes.values()) {
			if(l.value==value) return l;
		}
		return DeviceTypes.Unknown;
	}
}
