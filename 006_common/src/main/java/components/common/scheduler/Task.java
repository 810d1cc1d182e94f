package components.common.scheduler;

import components.base.error.ErrorHandler;

import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * A timed job: runTask() runs on its scheduler's thread whenever its TaskIntervalConfig plans a run.
 * A run whose following planned run has already come is stale and skipped unless executeOnStale is set.
 * At start a track task plans from its last run (restored at startup), so a run missed while stopped is caught up.
 */
public abstract class Task {

	protected String id;

	private TaskIntervalConfig taskIntervalConfig;
	private TaskScheduler scheduler;
	private final ReentrantLock taskLock = new ReentrantLock();

	private boolean enabled = true;
	private boolean executeOnStale = false;
	private boolean trackTask = false;
	private boolean logExecution = true;
	private boolean staled = false;
	private int staledHours = 1;

	private Date lastRun;
	private Date nextRun;
	private Date executionTime;

	// the scheduler's current plan for this task; runs of older plans are dropped
	long plan;
	ScheduledFuture<?> future;

	public Task(String id) {
		this.id = id;
	}

	/** The job; false if it did not run (its last run stays unchanged) */
	public abstract boolean runTask();

	public synchronized boolean isEnabled() {
		return enabled;
	}

	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public ReentrantLock getTaskLock() {
		return taskLock;
	}

	public synchronized void setTaskIntervalConfig(TaskIntervalConfig taskIntervalConfig) {
		setTaskIntervalConfigInt(taskIntervalConfig);
	}

	// not overridable, for constructors
	protected final synchronized void setTaskIntervalConfigInt(TaskIntervalConfig taskIntervalConfig) {
		this.taskIntervalConfig = taskIntervalConfig;
	}

	public synchronized void setExecuteOnStale(boolean executeOnStale) {
		this.executeOnStale = executeOnStale;
	}

	public synchronized void setTrackTask(boolean trackTask) {
		this.trackTask = trackTask;
	}

	public synchronized void setLogExecution(boolean logExecution) {
		this.logExecution = logExecution;
	}

	public synchronized int getStaledHours() {
		return staledHours;
	}

	public synchronized void setStaledHours(int staledHours) {
		this.staledHours = staledHours;
	}

	public synchronized void setStaled(boolean staled) {
		this.staled = staled;
	}

	public synchronized Date getLastRun() {
		return lastRun;
	}

	public synchronized void setLastRun(Date lastRun) {
		this.lastRun = lastRun;
	}

	public synchronized Date getNextRun() {
		return nextRun;
	}

	/** Start of the current run, null while not running */
	public synchronized Date getExecutionTime() {
		return executionTime;
	}

	public synchronized TaskScheduler getScheduler() {
		return scheduler;
	}

	synchronized void setScheduler(TaskScheduler scheduler) {
		this.scheduler = scheduler;
	}

	// plans the next run; at start a hanging run reported by the watch dog is given up
	synchronized Date planNextRun(Date now, boolean atStart) {
		if (atStart && staled) {
			staled = false;
			executionTime = null;
		}
		if (taskIntervalConfig == null)
			nextRun = null;
		else if (atStart && taskIntervalConfig.runAtStart)
			nextRun = now;
		else {
			// a track task catches up from its last run what was missed while stopped
			nextRun = taskIntervalConfig.getNextExecutionTime(this, (atStart && trackTask && lastRun != null) ? lastRun : now);
			if (isStale(now))
				nextRun = taskIntervalConfig.getNextExecutionTime(this, now);
		}
		return nextRun;
	}

	private synchronized boolean isStale(Date now) {
		if (executeOnStale || nextRun == null)
			return false;
		Date following = taskIntervalConfig.getNextExecutionTime(this, nextRun);
		return following != null && !following.after(now);
	}

	// one planned run, on the scheduler's thread
	void execute(Logger log) {
		Date start = new Date();
		String name = getClass().getSimpleName();
		if (isStale(start)) {
			if (log != null)
				log.info("Task " + name + ": skipping stale run planned for " + getNextRun());
			return;
		}
		synchronized (this) {
			executionTime = start;
		}
		if (logExecution && log != null)
			log.info("Task " + name + " started");
		boolean done = false;
		try {
			done = runTask();
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		} finally {
			synchronized (this) {
				executionTime = null;
			}
		}
		if (done)
			setLastRun(start);
		if (logExecution && log != null)
			log.info("Task " + name + " finished" + (done ? "" : " without run"));
	}
}
