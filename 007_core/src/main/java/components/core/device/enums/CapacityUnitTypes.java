/*
 * Maps numeric capacity unit codes and constant names to enum constants, falling back to
 * unknownCapacityUnit when nothing matches. Jackson writes each constant as an object built from
 * its getters, and display text comes from the thread's enum localizer.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

/**
 * Capacity Unit Type Enum
 * 
 * 
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum CapacityUnitTypes {
	unknownCapacityUnit(-2),
	unset(-1),
	other(1),
	unknown(2),
	tenThousandthsOfInches(3),
	micrometers(4),
	sheets(8),
	feet(16),
	meters(17),
	items(18),
	percent(19);
	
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
	
	private CapacityUnitTypes(int value) {
		this.value = value;
	}
	
	/**
	 * Scans values() in order, so 17 returns meters, while 5 matches nothing and yields
	 * unknownCapacityUnit rather than null.
	 */
	public static CapacityUnitTypes get(int value) {
		for(CapacityUnitTypes l: CapacityUnitTypes.values()) {
			if(l.value==value) return l;
		}
		return CapacityUnitTypes.unknownCapacityUnit;
	}
	/**
	 * Compares against the exact, case-sensitive constant name, and a null argument also falls
	 * through to unknownCapacityUnit.
	 */
	public static CapacityUnitTypes get(String value) {
		for(CapacityUnitTypes l: CapacityUnitTypes.values()) {
			if(l.name().equals(value)) return l;
		}
		return CapacityUnitTypes.unknownCapacityUnit;
	}
}
