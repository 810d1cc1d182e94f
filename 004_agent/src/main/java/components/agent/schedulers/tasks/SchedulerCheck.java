/*
 * Periodically looks for stalled scheduled jobs and restarts the scheduler that holds them. On
 * each run it checks the enabled tasks of its own scheduler, then those of the regular
 * notification scheduler from ScheduleManager. A task counts as stale when its next run time is
 * more than one hour in the past. Any stale task makes the scheduler stop and start again, once
 * per check. The task lock keeps two runs from overlapping.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.ScheduleManager;
import components.base.log.LogManager;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.Task;
import components.common.scheduler.TaskIntervalConfig;
import components.common.scheduler.TaskScheduler;
import components.core.error.AgentErrorHandler;

import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Scheduler check task, checks if timer tasks contains outdated job runs
 */
@Deprecated
public class SchedulerCheck extends Task {

	public SchedulerCheck(String id) {
		super(id);
		//every 5 minutes
		TaskIntervalConfig interval = new TaskIntervalConfig(IntervalUnitEnum.Minute, 5, false);
		interval.setHours(true);
		interval.setDays(true);
		this.setTaskIntervalConfig(interval);
	}

	@Override
	public boolean runTask() {
		// Returns false only when another run already holds the task lock; a run that gets the
		// lock returns true, even when a check throws.
		if (!this.getTaskLock().tryLock())
			return false;
		try {
			// Jobs are checked first; an exception there jumps to the catch and skips the
			// notification check for this run.
			checkRegularyJobs();
			checkRegularyNotifications();
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
			return true;
		} finally {
			if(this.getTaskLock().isHeldByCurrentThread())
				this.getTaskLock().unlock();
		}
		
		return true;
	}
	
	/**
	 * Checks the scheduler that owns this task; tasks with no next run are skipped.
	 */
	private void checkRegularyJobs() throws Exception {
		boolean restart = false;
		TaskScheduler s = this.getScheduler();
		for (Task t : s.getTasks()) {
			if(!t.isEnabled())continue;
			//if timerjob is late for mor than 1 hour -> restart it
			Date next = t.getNextRun();
			if(next == null)continue;
			
			Calendar cal = new GregorianCalendar();
			cal.setTime(t.getNextRun());
			// Example: next run 10:00 gives a limit of 11:00; at 11:05 the limit is before now and
			// the task is stale, while at exactly 11:00 it is not, because before() is strict.
			cal.add(Calendar.HOUR, 1);
			Calendar cal2 = new GregorianCalendar();
			cal2.setTime(new Date());
			
			if(cal.before(cal2)) {
				LogManager.logger.getLog().warning("Scheduler: " + s.getClass().getSimpleName() + ". Detected staled Timerjob for Timer: " +
						t.getClass().getSimpleName() + " -> " + t.getNextRun());
				LogManager.logger.getLog().warning("Restarting scheduler: " + s.getClass().getSimpleName());
				restart = true;
			}
		}
		
		// Several stale tasks still lead to one stop/start; reflection errors from start() are
		// handled here, and other exceptions go up to runTask.
		if(restart) {
			s.stop(false);
			try {
				s.start();
			} catch (InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException e) {
				AgentErrorHandler.handleException(e);
			}
		}
	}
	
	private void checkRegularyNotifications() throws Exception {
		boolean restart = false;
		// Same staleness rule as checkRegularyJobs, applied to the regular notification scheduler.
		TaskScheduler s = ScheduleManager.getInstance().getRegularyNotification();
		for (Task t : s.getTasks()) {
			if(!t.isEnabled())continue;
			//if timerjob is late for mor than 1 hour -> restart it
			Date next = t.getNextRun();
			if(next == null)continue;
			
			Calendar cal = new GregorianCalendar();
			cal.setTime(t.getNextRun());
			cal.add(Calendar.HOUR, 1);
			Calendar cal2 = new GregorianCalendar();
			cal2.setTime(new Date());
			
			if(cal.before(cal2)) {
				LogManager.logger.getLog().warning("Scheduler: " + s.getClass().getSimpleName() + ". Detected staled Timerjob for Timer: " +
						t.getClass().getSimpleName() + " -> " + t.getNextRun());
				LogManager.logger.getLog().warning("Restarting scheduler: " + s.getClass().getSimpleName());
				restart = true;
			}
		}
		
		if(restart) {
			s.stop(false);
			try {
				s.start();
			} catch (InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException e) {
				AgentErrorHandler.handleException(e);
			}
		}
	}

}
