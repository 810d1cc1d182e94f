package components.common.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TaskSchedulerTest {

	/**
	 * Releases a permit per run, so tests wait for runs with tryAcquire and a timeout.
	 */
	static class CountTask extends Task {
		final Semaphore runs = new Semaphore(0);

		CountTask(TaskIntervalConfig conf) {
			super("test");
			setTaskIntervalConfig(conf);
		}

		@Override
		public boolean runTask() {
			runs.release();
			return true;
		}
	}

	@Test
	void taskRunsOnIntervalAndStopsWithScheduler() throws Exception {
		// every minute after the last run, which is set to fall 150 ms from now
		CountTask task = new CountTask(new TaskIntervalConfig(IntervalUnitEnum.Minute, 1, false));
		BaseScheduler scheduler = new BaseScheduler(null, "TestScheduler");
		scheduler.add(task);
		// lastRun + 1 minute falls 150 ms from now.
		task.setLastRun(new Date(System.currentTimeMillis() - 60000 + 150));
		scheduler.start();
		assertTrue(task.runs.tryAcquire(3, TimeUnit.SECONDS));
		// planned anew after the run (its thread replans once runTask has returned): a minute after it
		for (int i = 0; i < 100 && task.getNextRun().getTime() < System.currentTimeMillis() + 30000; i++)
			Thread.sleep(10);
		assertTrue(task.getNextRun().getTime() > System.currentTimeMillis() + 30000);
		// A relative 1-minute interval puts the next run exactly 60000 ms after the last one.
		assertEquals(60000, task.getNextRun().getTime() - task.getLastRun().getTime());

		// planned 2 s ahead, further than a slow run takes to stop; once that time is past it has not run nor been planned anew
		task.setLastRun(new Date(System.currentTimeMillis() + 2000 - 60000));
		scheduler.reScheduleTasks();
		Date next = task.getNextRun();
		// After stop, the planned time must pass with neither a run nor a new plan.
		scheduler.stop(true);
		Thread.sleep(Math.max(0, next.getTime() - System.currentTimeMillis()) + 200);
		assertEquals(next, task.getNextRun());
		assertFalse(task.runs.tryAcquire());

		task.setLastRun(new Date(System.currentTimeMillis() - 60000 + 150));
		scheduler.start(); // restart as the watch dog does
		assertTrue(task.runs.tryAcquire(3, TimeUnit.SECONDS));
		scheduler.stop(true);
	}

	@Test
	void missedRunOfTrackTaskIsCaughtUpOnlyWhenExecuteOnStale() throws Exception {
		// Fixed interval, last run 5 minutes ago: without executeOnStale the missed runs are not
		// caught up and the next run is planned ahead.
		CountTask task = new CountTask(new TaskIntervalConfig(IntervalUnitEnum.Minute, 1, true));
		task.setTrackTask(true);
		task.setLastRun(new Date(System.currentTimeMillis() - 300000));
		TaskScheduler scheduler = new TaskScheduler("TestScheduler");
		scheduler.add(task);
		scheduler.start();
		// 1 s slack for the time between planning and this check.
		assertTrue(task.getNextRun().after(new Date(System.currentTimeMillis() - 1000)));
		scheduler.stop(true);

		// With executeOnStale the missed run happens right after start.
		task.setExecuteOnStale(true);
		scheduler.start();
		assertTrue(task.runs.tryAcquire(3, TimeUnit.SECONDS));
		scheduler.stop(true);
	}
}
