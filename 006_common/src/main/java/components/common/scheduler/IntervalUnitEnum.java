/*
 * Units of a TaskIntervalConfig interval, each holding its stored int value and the ChronoUnit
 * used for date arithmetic. Jackson writes them as objects through getValue and getName.
 */
package components.common.scheduler;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.temporal.ChronoUnit;

// Unit of a TaskIntervalConfig interval (stored as its value)
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum IntervalUnitEnum {
	Minute(0, ChronoUnit.MINUTES),
	Hour(1, ChronoUnit.HOURS),
	Day(2, ChronoUnit.DAYS),
	Month(3, ChronoUnit.MONTHS);

	private int value;
	/**
	 * Package-private so TaskIntervalConfig can use it for plus and between.
	 */
	final ChronoUnit unit;

	private IntervalUnitEnum(int value, ChronoUnit unit) {
		this.value = value;
		this.unit = unit;
	}

	public int getValue() {
		return this.value;
	}

	public String getName() {
		return this.name();
	}

	public static IntervalUnitEnum get(int value) {
		for (IntervalUnitEnum item : IntervalUnitEnum.values()) {
			if (item.value == value)
				return item;
		}
		// An unknown value gives null, which getNextExecutionTime treats as no run.
		return null;
	}
}
