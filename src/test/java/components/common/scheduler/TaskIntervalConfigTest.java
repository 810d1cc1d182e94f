/*
 * Checks how TaskIntervalConfig finds the next run time for day, hour, minute and month units,
 * given enabled hours, enabled days and a run minute. It covers absolute intervals and an interval
 * relative to the task's last run, and checks that a config survives JAXB XML and Jackson JSON
 * round trips, compared by equals.
 */
package components.common.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringReader;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlRootElement;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

class TaskIntervalConfigTest {

	// 2024-01-01 is a Monday
	static Date at(int month, int day, int hour, int minute) {
		// Builds a local time in the default zone, so expected and computed times use the same
		// zone.
		return Date.from(LocalDateTime.of(2024, month, day, hour, minute).atZone(ZoneId.systemDefault()).toInstant());
	}

	static Date next(TaskIntervalConfig c, Date from) {
		// No task is passed, so the result depends only on the config and the start time.
		return c.getNextExecutionTime(null, from);
	}

	@Test
	void dayRunsAtFirstEnabledHourOnEnabledDays() {
		TaskIntervalConfig c = new TaskIntervalConfig(IntervalUnitEnum.Day, 1, true);
		c.setHours(false);
		c.setHour(9, true);
		c.runMinute = 30;
		// Starting Monday at 10:00, after the only enabled hour 9, the next run is Tuesday at
		// 9:30. With days[2] off, it moves to Wednesday, so days[0] is Sunday and days[2] is
		// Tuesday.
		assertEquals(at(1, 2, 9, 30), next(c, at(1, 1, 10, 0)));
		c.days[2] = false; // no Tuesday
		assertEquals(at(1, 3, 9, 30), next(c, at(1, 1, 10, 0)));
	}

	@Test
	void hourAndMinuteRunOnlyInEnabledHours() {
		TaskIntervalConfig h = new TaskIntervalConfig(IntervalUnitEnum.Hour, 1, true);
		h.setHours(false);
		h.setHour(9, true);
		h.setHour(14, true);
		// From 9:05 with hours 9 and 14 enabled, the next hourly run is 14:00, because 10:00 falls
		// in a disabled hour.
		assertEquals(at(1, 1, 14, 0), next(h, at(1, 1, 9, 5)));

		TaskIntervalConfig m = new TaskIntervalConfig(IntervalUnitEnum.Minute, 10, true);
		m.runMinute = 5;
		// Every 10 minutes at minute 5 gives :05, :15 and so on, so from 10:07 the next run is
		// 10:15. With only hour 10 enabled, 11:05 is out, so from 10:57 the run waits until 10:05
		// the next day. With no hours enabled, the result is null.
		assertEquals(at(1, 1, 10, 15), next(m, at(1, 1, 10, 7)));
		m.setHours(false);
		m.setHour(10, true);
		assertEquals(at(1, 2, 10, 5), next(m, at(1, 1, 10, 57)));
		m.setHours(false);
		assertNull(next(m, at(1, 1, 10, 57)));
	}

	@Test
	void monthRunsOnFirstEnabledDayOfMonth() {
		TaskIntervalConfig c = new TaskIntervalConfig(IntervalUnitEnum.Month, 1, true);
		// From the middle of the month, the next monthly run is midnight on the first day of the
		// following month. With only Sundays enabled, it moves to that month's first Sunday.
		assertEquals(at(2, 1, 0, 0), next(c, at(1, 15, 12, 0)));
		c.setDays(false);
		c.days[0] = true; // Sundays only: 2024-02-04
		assertEquals(at(2, 4, 0, 0), next(c, at(1, 15, 12, 0)));
	}

	@Test
	void relativeIntervalKeepsPhaseOfLastRun() {
		// The relative interval counts from the last run at 8:20 in 2-hour steps, giving 10:20 and
		// 12:20. From 11:00 the next run is 12:20, which keeps the :20 phase.
		Task task = new TaskSchedulerTest.CountTask(null);
		task.setLastRun(at(1, 1, 8, 20));
		TaskIntervalConfig c = new TaskIntervalConfig(IntervalUnitEnum.Hour, 2, false);
		assertEquals(at(1, 1, 12, 20), c.getNextExecutionTime(task, at(1, 1, 11, 0)));
	}

	/**
	 * JAXB needs a root element, so the config is wrapped in a public field, and Jackson
	 * serializes the same holder.
	 */
	@XmlRootElement
	public static class Holder {
		public TaskIntervalConfig config;
	}

	@Test
	void survivesXmlAndJsonSaving() throws Exception {
		Holder h = new Holder();
		h.config = new TaskIntervalConfig(IntervalUnitEnum.Day, 2, true);
		h.config.setHours(false);
		h.config.setHour(3, true);
		h.config.runMinute = 7;
		StringWriter xml = new StringWriter();
		JAXB.marshal(h, xml);
		assertEquals(h.config, JAXB.unmarshal(new StringReader(xml.toString()), Holder.class).config);
		ObjectMapper mapper = new ObjectMapper();
		assertEquals(h.config, mapper.readValue(mapper.writeValueAsString(h), Holder.class).config);
	}
}
