/*
 * Maps numeric device status codes to enum constants with localized display text. Unlike most
 * sibling enums, an unlisted code falls back to the ordinary unknown constant (1) rather than a
 * dedicated marker.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

/**
 * Device status
 * 
 * 
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum DeviceStatus {
	unset(-1),
	offline(0),
	unknown(1),
	running(2),
	warning(3),
	testing(4),
	down(5),
	notReachable(99),
	reachable(100);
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
	
	private DeviceStatus(int value) {
		this.value = value;
	}
	/**
	 * So get(6) and get(1) both return unknown.
	 */
	public static DeviceStatus get(int value) {
		for(DeviceStatus l: DeviceStatus.values()) {
			if(l.value==value) return l;
		}
		return DeviceStatus.unknown;
	}	
}
