/*
 * Computes a task's next run time, in the system time zone, from an interval, a unit and masks of
 * allowed week days and hours. Without fixedTime, it steps whole intervals from the task's last
 * run and then moves hour by hour into an allowed slot. With fixedTime, it walks clock-aligned
 * candidates one unit at a time, up to MAX_STEPS, and takes the first that fits the interval grid
 * and the masks and lies after the start time. Task calls it both to plan runs and to detect stale
 * ones.
 */
package components.common.scheduler;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import components.common.objectchanges.ObjectPropertyChange;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;

/**
 * When a task runs: every interval units (IntervalUnitEnum value), only on enabled week days (0 = Sunday) and hours.
 * fixedTime runs keep to the clock: minutes of the day (offset runMinute), hours at runMinute, days at the first
 * enabled hour, months on their first enabled day; other runs follow the task's last run by whole intervals.
 * runAtStart asks for a run when the scheduler starts.
 */
public class TaskIntervalConfig {

	/**
	 * Caps the fixedTime search. With Minute steps this covers about 13.9 days, so a rule that
	 * matches less often than that yields null.
	 */
	private static final int MAX_STEPS = 20000;

	@ObjectPropertyChange
	public int intervalUnit;
	@ObjectPropertyChange
	public int interval;
	@ObjectPropertyChange
	public int runMinute;
	@ObjectPropertyChange
	public boolean fixedTime;
	@ObjectPropertyChange
	public boolean runAtStart;
	@ObjectPropertyChange
	@JsonProperty
	public boolean[] days = new boolean[7];
	@ObjectPropertyChange
	@JsonProperty
	public boolean[] hours = new boolean[24];

	public TaskIntervalConfig() {
		// Daily at a fixed time with every day and hour enabled; with runMinute 0 this means each
		// midnight.
		this(IntervalUnitEnum.Day, 1, true);
	}

	public TaskIntervalConfig(IntervalUnitEnum unit, int interval, boolean fixedTime) {
		this.intervalUnit = unit.getValue();
		this.interval = interval;
		this.fixedTime = fixedTime;
		setDays(true);
		setHours(true);
	}

	@JsonIgnore
	public void setDays(boolean enabled) {
		Arrays.fill(days, enabled);
	}

	@JsonIgnore
	public void setHours(boolean enabled) {
		Arrays.fill(hours, enabled);
	}

	public void setHour(int hour, boolean enabled) {
		// The hour must be 0 to 23, or the array access throws.
		hours[hour] = enabled;
	}

	/** The first run after from, null if no day or hour is enabled */
	public Date getNextExecutionTime(Task task, Date from) {
		IntervalUnitEnum unit = IntervalUnitEnum.get(intervalUnit);
		int firstHour = indexOf(hours);
		// An unknown unit, or no enabled hour or day, means no run at all.
		if (unit == null || firstHour < 0 || indexOf(days) < 0)
			return null;
		// An interval of 0 or below counts as 1.
		int step = Math.max(1, interval);
		ZoneId zone = ZoneId.systemDefault();
		LocalDateTime t = LocalDateTime.ofInstant(from.toInstant(), zone);
		LocalDateTime next = null;

		if (!fixedTime) {
			Date last = (task == null) ? null : task.getLastRun();
			// Counting starts at the last run, unless there is none or it lies after from; then it
			// starts at from.
			LocalDateTime anchor = (last == null || last.after(from)) ? t : LocalDateTime.ofInstant(last.toInstant(), zone);
			// Jumps to the first whole interval after the anchor past t. For example, last run
			// 10:00, from 12:30, hourly: between is 2, so next is 10:00 plus 3 hours, 13:00. With
			// step 2 the result is 14:00.
			next = anchor.plus((unit.unit.between(anchor, t) / step + 1) * step, unit.unit);
			// Month arithmetic can clamp the day. Last run Jan 31 with from Feb 28 gives Feb 28,
			// which is not after from, so one more step yields Mar 28.
			while (!next.isAfter(t))
				next = next.plus(step, unit.unit);
			// Moves to the start of the next hour until both the day and the hour are allowed, so
			// a disallowed 13:30 becomes 14:00. This ends because at least one day and one hour
			// are enabled.
			while (!allowed(next))
				next = next.truncatedTo(ChronoUnit.HOURS).plusHours(1);
		} else {
			// For the Hour, Day and Month units, runMinute is taken modulo 60, so 75 gives minute
			// 15.
			int minute = Math.floorMod(runMinute, 60);
			LocalDateTime c;
			if (unit == IntervalUnitEnum.Minute)
				c = t.truncatedTo(ChronoUnit.MINUTES);
			else if (unit == IntervalUnitEnum.Hour)
				c = t.truncatedTo(ChronoUnit.HOURS).withMinute(minute);
			else
				c = t.truncatedTo(ChronoUnit.DAYS).withHour(firstHour).withMinute(minute);
			if (unit == IntervalUnitEnum.Month)
				c = c.withDayOfMonth(1);

			// c advances one unit per step, while run may be moved further ahead in the Month
			// case.
			for (int i = 0; i < MAX_STEPS && next == null; i++, c = c.plus(1, unit.unit)) {
				LocalDateTime run = c;
				boolean match;
				switch (unit) {
				case Minute:
					// Minutes since midnight, counted from runMinute, must be a multiple of step.
					// For example, step 15 with runMinute 5 gives :05, :20, :35 and :50, and the
					// count restarts each day.
					match = allowed(c) && Math.floorMod(c.getHour() * 60 + c.getMinute() - runMinute, step) == 0;
					break;
				case Hour:
					// The hour of the day must be a multiple of step; step 6 gives 0, 6, 12 and 18
					// at the chosen minute.
					match = allowed(c) && c.getHour() % step == 0;
					break;
				case Day:
					// The day number since 1970-01-01 must be a multiple of step, so a two-day
					// rule keeps the same days whatever date the search starts from.
					match = days[weekDay(c)] && c.toLocalDate().toEpochDay() % step == 0;
					break;
				default:
					// A month run moves from the 1st to the first enabled week day; with only
					// Monday enabled, it falls on the month's first Monday.
					while (!days[weekDay(run)])
						run = run.plusDays(1);
					// Months are counted from year 0, so step 3 always picks January, April, July
					// and October.
					match = (c.getYear() * 12 + c.getMonthValue() - 1) % step == 0;
				}
				// Only a match strictly after t counts; a slot equal to from is skipped.
				if (match && run.isAfter(t))
					next = run;
			}
			if (next == null)
				return null;
		}
		return Date.from(next.atZone(zone).toInstant());
	}

	private boolean allowed(LocalDateTime t) {
		return days[weekDay(t)] && hours[t.getHour()];
	}

	private static int weekDay(LocalDateTime t) {
		// Maps ISO Monday 1 to Sunday 7 onto 1 to 6, with Sunday as 0, matching the days index.
		return t.getDayOfWeek().getValue() % 7;
	}

	private static int indexOf(boolean[] flags) {
		for (int i = 0; i < flags.length; i++) {
			if (flags[i])
				return i;
		}
		return -1;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TaskIntervalConfig))
			return false;
		TaskIntervalConfig o = (TaskIntervalConfig) obj;
		// Arrays are compared by content, in line with hashCode.
		return intervalUnit == o.intervalUnit && interval == o.interval && runMinute == o.runMinute
				&& fixedTime == o.fixedTime && runAtStart == o.runAtStart && Arrays.equals(days, o.days)
				&& Arrays.equals(hours, o.hours);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new int[] { intervalUnit, interval, runMinute, fixedTime ? 1 : 0, runAtStart ? 1 : 0,
				Arrays.hashCode(days), Arrays.hashCode(hours) });
	}

	@Override
	public String toString() {
		// Days print as joined digits, such as 0123456; hours print comma-separated.
		StringBuilder d = new StringBuilder(), h = new StringBuilder();
		for (int i = 0; i < days.length; i++)
			d.append(days[i] ? String.valueOf(i) : "");
		for (int i = 0; i < hours.length; i++)
			h.append(hours[i] ? (h.length() > 0 ? "," : "") + i : "");
		return String.format("every %d %s (runMinute %d, fixedTime %b, runAtStart %b, days %s, hours %s)", interval,
				IntervalUnitEnum.get(intervalUnit), runMinute, fixedTime, runAtStart, d, h);
	}
}
