/*
 * Each constant maps the integer stored in the backup settings to a schedule unit and count plus
 * English and German names; weekly is seven Day units, and none has no unit.
 */
package components.common.backup;

import components.common.locale.BaseThreadLocalizer;
import components.common.scheduler.IntervalUnitEnum;

// How often the automatic backup runs (none = off)
public enum BackupIntervalEnum {
	none(0, null, 0, "None", "Keine"),
	daily(1, IntervalUnitEnum.Day, 1, "Daily", "Täglich"),
	weekly(2, IntervalUnitEnum.Day, 7, "Weekly", "Wöchentlich"),
	monthly(3, IntervalUnitEnum.Month, 1, "Monthly", "Monatlich");

	/**
	 * value is the number that gets stored and that get(int) looks up; the ordinal plays no part.
	 */
	private final int value;
	private final IntervalUnitEnum unit;
	private final int interval;
	private final String text;
	private final String textDE;

	private BackupIntervalEnum(int value, IntervalUnitEnum unit, int interval, String text, String textDE) {
		this.value = value;
		this.unit = unit;
		this.interval = interval;
		this.text = text;
		this.textDE = textDE;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name();
	}

	public String getDisplayValue() {
		return BaseThreadLocalizer.isGerman() ? textDE : text;
	}

	public IntervalUnitEnum getUnit() {
		return unit;
	}

	public int getInterval() {
		return interval;
	}

	public static BackupIntervalEnum get(int value) {
		for (BackupIntervalEnum b : values()) {
			if (b.value == value) {
				return b;
			}
		}
		// Any code with no constant, such as 5 or -1, maps to none rather than failing.
		return none;
	}
}
