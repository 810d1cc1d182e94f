/*
 * Periodically checks registered task schedulers for tasks that have overrun their allowed time,
 * and restarts any scheduler that holds one. start launches a timer thread. Whenever no handler is
 * active, the timer spawns a handler thread, then sleeps for the check interval and calls
 * notifyAll on checkTaskNotify. The handler blocks on that monitor, so each wake-up produces one
 * pass over every started scheduler, and taskLock skips a pass while another still runs. stop
 * clears the started flag and interrupts the timer, which cuts its sleep short, so the following
 * notify lets the handler see the cleared flag and exit.
 */
package components.common.scheduler;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TaskWatchDog {

	/**
	 * Iterated by the handler thread on each pass.
	 */
	private List<TaskScheduler> watchedSchedulers = new ArrayList<TaskScheduler>();
	private boolean started;

	final private Lock timerLock = new ReentrantLock();

	private String name = "TaskWatchDog";
	private Thread checkTaskThread = null;
	/**
	 * Set while a handler thread runs checkSchedulerTasks, so the timer spawns a new handler only
	 * when none is active.
	 */
	private boolean inHandler = false;
	protected Object checkTaskNotify = new Object();
	private checkTask task = null;
	/**
	 * Milliseconds between checks: 900000 ms is 15 minutes.
	 */
	private long checkIntervall = 900000L;

	class SchedulerThreadFactory implements ThreadFactory {
		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, name);
		}
	}

	public synchronized boolean isStarted() {
		return started;
	}

	public void addScheduler(TaskScheduler scheduler) {
		watchedSchedulers.add(scheduler);
	}

	public void removeScheduler(TaskScheduler scheduler) {
		watchedSchedulers.remove(scheduler);
	}

	public void start() throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException,
			IllegalArgumentException, InvocationTargetException {

		// A second start while running returns here without creating another timer thread.
		if (isStarted()) {
			return;
		}

		timerLock.lock();

		try {

			this.task = new checkTask();
			this.task.setDaemon(false);

			// Set before the thread starts because run loops only while started is true.
			started = true;
			this.task.start();

			LogManager.logger.getLog().info("Scheduler Task WatchDog started");

		} finally {

			timerLock.unlock();

		}
	}

	public void stop(boolean wait) {

		if (!isStarted()) {

			return;

		}

		timerLock.lock();

		try {

			// Clearing the flag ends both the timer loop and the handler loop at their next test.
			started = false;

			if (this.task != null) {
				// The interrupt ends the timer's sleep early, so it reaches the notify at once and
				// wakes the handler.
				this.task.interrupt();				
			}

			this.task = null;

			LogManager.logger.getLog().info("Scheduler Task WatchDog stopped");

		} finally {

			timerLock.unlock();

		}
	}

	private class checkTask extends Thread {

		public checkTask() {}

		@Override
		public void run() {

			Thread.currentThread().setName("TaskWatchDog Timer");

			while (started == true) {

				if (!inHandler) {

					checkTaskThread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.currentThread().setName("TaskWatchDog Handler");
								checkSchedulerTasks();
							} catch (InterruptedException e) {
								;
							}
						}
					});
					checkTaskThread.setDaemon(false);
					checkTaskThread.start();

				}

				try {
					// An interrupt ends this sleep early and is swallowed, so the notify below
					// still runs.
					Thread.sleep(checkIntervall);
				} catch (InterruptedException e) {
					;
				}

				synchronized (checkTaskNotify) {

					// Wakes the handler blocked in checkSchedulerTasks for one pass.
					checkTaskNotify.notifyAll();

				}
			}
		}
	}
	
	private final ReentrantLock taskLock = new ReentrantLock();
	
	private synchronized ReentrantLock getTaskLock()
	{
		return taskLock;
	}
	

	private void checkSchedulerTasks() throws InterruptedException {
		
		try {
			
			inHandler = true;
			
			while (started == true) {				

				synchronized (checkTaskNotify) {
					// Blocks until the timer's next notifyAll; an interrupt propagates out and
					// ends the handler.
					checkTaskNotify.wait();
				}

				// tryLock skips this pass instead of waiting if another pass still holds the lock.
				if (getTaskLock().tryLock()) {

					LogManager.logger.getLogScheduler().info("Scheduler Task WatchDog checking for staled timer tasks.");
					
					try {

						for (TaskScheduler scheduler : watchedSchedulers) {

							if (scheduler.isStarted()) {
								checkSchedulerTasks(scheduler);
							}
						}
						
					} catch (Exception e) {

						ErrorHandler.handleException(e);

					} finally {
						
						if (getTaskLock().isHeldByCurrentThread()) {
							getTaskLock().unlock();
						}
						
					}
				}
			}
		} finally {
			if (getTaskLock().isHeldByCurrentThread()) {
				getTaskLock().unlock();
			}
			// Reset on exit so the timer spawns a fresh handler on its next loop.
			inHandler = false;
		}
	}

	/**
	 * A task is stale when now is past its base time plus an allowance. The base is its last
	 * execution time, or its next run time if it has none, plus getStaledHours, plus 5 more hours
	 * while the scheduler runs a long task. For example, execution at 10:00 with 2 stale hours and
	 * a long task running gives a deadline of 17:00. Stale tasks lead to one stop and start of the
	 * whole scheduler after all its tasks are scanned.
	 */
	private void checkSchedulerTasks(TaskScheduler scheduler) throws InterruptedException {
		
		boolean restart = false;		
		
		try {

			for (Task t : scheduler.getTasks()) {

				// Disabled tasks and tasks without a next run are never judged stale.
				if (!t.isEnabled()) {
					continue;
				}

				Date next = t.getNextRun();

				if (next == null) {
					continue;
				}

				Calendar cal = new GregorianCalendar();

				if (t.getExecutionTime()!=null) {
					cal.setTime(t.getExecutionTime());
				} else {
					cal.setTime(next);
				}
				
				cal.add(Calendar.HOUR,t.getStaledHours());
				
				if (scheduler.isExecutingLongTask()) {
					cal.add(Calendar.HOUR,5);
				}					

				Calendar cal2 = new GregorianCalendar();
				cal2.setTime(new Date());
				
				if (cal.before(cal2)) {
					
					LogManager.logger.getLogScheduler().warning(
							"Scheduler: " + scheduler.getClass().getSimpleName()
									+ ". Detected staled Timerjob for Task: " + t.getClass().getSimpleName()
									+ " -> Planned: " + t.getNextRun() + " -> Started: " + t.getExecutionTime());
					
					LogManager.logger.getLogScheduler().warning("Restarting scheduler: " + scheduler.getClass().getSimpleName());	
					
					LogManager.logger.getLog().warning(
							"Scheduler: " + scheduler.getClass().getSimpleName()
									+ ". Detected staled Timerjob for Task: " + t.getClass().getSimpleName()
									+ " -> Planned: " + t.getNextRun() + " -> Started: " + t.getExecutionTime());

					LogManager.logger.getLog().warning("Restarting scheduler: " + scheduler.getClass().getSimpleName());
					
					t.setStaled(true);					
					restart = true;

				}
			}

		} catch (Exception e) {

			// An exception during the scan is reported, but a restart already flagged still
			// happens.
			ErrorHandler.handleException(e);

		}

		if (restart) {

			try {
				// stop and start are tried separately, so a failing stop still attempts the start.
				scheduler.stop(false);
			} catch (Exception e) {
				ErrorHandler.handleException(e);
			}

			try {
				scheduler.start();
			} catch (Exception e) {
				ErrorHandler.handleException(e);
			}

			
		} else {
			
			LogManager.logger.getLogScheduler().info("TaskWatchdog checked Tasks for Scheduler: " + scheduler.getClass().getSimpleName() + " -> ok");
			
		}
	}

}
