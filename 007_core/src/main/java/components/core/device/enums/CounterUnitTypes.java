/*
 * Resolves numeric counter unit codes to enum constants and returns unknownCounterUnit for any
 * code not listed. Jackson writes each constant as an object, and getDisplayValue asks the
 * thread's enum localizer for its text.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

/**
 * Counter Unit Type Enum
 * 
 * 
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum CounterUnitTypes {
	unknownCounterUnit(-2),
	unset(-1),
	other(1),
	unknown(2),
	tenThousandthsOfInches(3),
	micrometers(4),
	characters(5),
	lines(6),
	impressions(7),
	sheets(8),
	dotRow(9),
	hours(11),
	feet(16),
	meters(17);
	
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
	
	private CounterUnitTypes(int value) {
		this.value = value;
	}
	
	/**
	 * Scans values() in order. The code 10 lies between dotRow(9) and hours(11) and is absent, so
	 * it yields unknownCounterUnit.
	 */
	public static CounterUnitTypes get(int value) {
		for(CounterUnitTypes l: CounterUnitTypes.values()) {
			if(l.value==value) return l;
		}
		return CounterUnitTypes.unknownCounterUnit;
	}	
}
