/*
 * Keeps a list of tasks and, while started, gives each one pending run on a single-thread
 * ScheduledThreadPoolExecutor. After each run, or a skipped disabled one, the task is planned
 * again. Every schedule or cancel bumps the task's plan counter, and a run proceeds only if its
 * captured plan is still current, so queued runs of a stopped or rescheduled plan drop out. Start
 * plans tasks added before it; stop discards the executor, and the next start builds a new one.
 */
package components.common.scheduler;

import components.base.error.ErrorHandler;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Runs its tasks one after the other on its own timer thread, each at the run its interval config plans.
 * stop() drops all planned runs (a running task ends on its own); start() plans every task anew.
 */
public class TaskScheduler {

	private static final long STOP_WAIT_MINUTES = 5;

	protected final String name;
	protected Logger log = null;

	private final List<Task> tasks = new CopyOnWriteArrayList<Task>();
	private ScheduledThreadPoolExecutor timer = null;
	/**
	 * Set by the executor's thread factory; stop compares against it so a task never waits on
	 * itself.
	 */
	private Thread timerThread = null;
	private boolean started = false;
	private boolean executingLongTask = false;

	public TaskScheduler(String name) {
		this.name = name;
	}

	public Task add(Task task) throws InstantiationException, IllegalAccessException, NoSuchMethodException,
			SecurityException, IllegalArgumentException, InvocationTargetException {
		task.setScheduler(this);
		tasks.add(task);
		synchronized (this) {
			// Plans at once only while started; otherwise schedule returns and start plans the
			// task later.
			schedule(task, true);
		}
		return task;
	}

	public List<Task> getTasks() {
		return tasks;
	}

	public synchronized void clearTasks() {
		for (Task task : tasks) {
			// Cancelling before clearing invalidates runs already queued.
			cancel(task);
		}
		tasks.clear();
	}

	public synchronized boolean isStarted() {
		return started;
	}

	public synchronized boolean isExecutingLongTask() {
		return executingLongTask;
	}

	public synchronized void setExecutingLongTask(boolean executingLongTask) {
		this.executingLongTask = executingLongTask;
	}

	public synchronized void start() throws InstantiationException, IllegalAccessException, NoSuchMethodException,
			SecurityException, IllegalArgumentException, InvocationTargetException {
		if (started)
			return;
		// A single thread keeps runs of different tasks from overlapping; a long run delays the
		// others.
		timer = new ScheduledThreadPoolExecutor(1, r -> timerThread = new Thread(r, name));
		// Runs still delayed at shutdown are discarded, not executed.
		timer.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		timer.setRemoveOnCancelPolicy(true);
		started = true;
		executingLongTask = false;
		for (Task task : tasks) {
			schedule(task, true);
		}
	}

	/** Stops planning runs; wait: wait for a running task to end (not when called by one) */
	public void stop(boolean wait) {
		ScheduledThreadPoolExecutor old;
		synchronized (this) {
			if (!started)
				return;
			started = false;
			old = timer;
			timer = null;
			for (Task task : tasks) {
				cancel(task);
			}
			old.shutdown();
			// A task calling stop from its own run would otherwise wait for itself until the
			// timeout.
			wait &= Thread.currentThread() != timerThread;
		}
		try {
			// The wait happens outside the lock, so the ending run can still enter its finally
			// block.
			if (wait && !old.awaitTermination(STOP_WAIT_MINUTES, TimeUnit.MINUTES) && log != null)
				log.warning("Scheduler " + name + ": a task is still running after stop");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Plans every task anew, after its interval config changed */
	public synchronized void reScheduleTasks() {
		for (Task task : tasks) {
			// Passing false skips runAtStart and the catch-up of track tasks.
			schedule(task, false);
		}
	}

	private void cancel(Task task) {
		// The bumped plan stops a run that has already started its check, even if cancelling the
		// future comes too late.
		task.plan++;
		if (task.future != null)
			task.future.cancel(false);
		task.future = null;
	}

	// caller holds this
	private void schedule(final Task task, boolean atStart) {
		if (!started)
			return;
		cancel(task);
		// Captured after cancel, so the new future carries the now-current plan.
		final long plan = task.plan;
		Date now = new Date();
		Date next = task.planNextRun(now, atStart);
		if (next != null)
			task.future = timer.schedule(() -> run(task, plan), Math.max(0, next.getTime() - now.getTime()),
					TimeUnit.MILLISECONDS);
	}

	private void run(Task task, long plan) {
		synchronized (this) {
			if (!started || task.plan != plan)
				return;
		}
		try {
			// A disabled task skips its run but is still planned again.
			if (task.isEnabled())
				task.execute(log);
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		} finally {
			synchronized (this) {
				// Plans again only if nothing else replanned or cancelled meanwhile, so a task
				// never holds two futures.
				if (task.plan == plan)
					schedule(task, false);
			}
		}
	}
}
