/*
 * Keeps one value per thread id in a map guarded by the instance lock, so code can store and read
 * data for the calling thread or for an explicit id. Every set and remove, and each timer run,
 * calls cleanUp, which drops entries whose id belongs to no live thread. Each drop is reported,
 * with the remaining size, to the optional listener. startCleanTimer puts this object on a
 * one-thread scheduled executor that runs cleanUp every minute, and finalize shuts that executor
 * down. Listener callbacks from set, remove, clear and cleanUp run while the lock is held.
 */
package components.base.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Szálazonosítóhoz kötött változók tárolója, amely a már nem futó szálakhoz tartozó értékeket kitakarítja.
 * A takarítás minden set/remove hívásnál, illetve startCleanTimer után időzítve is lefut.
 * @param <T> a tárolt érték típusa
 */
public class CleanableThreadLocal<T> extends TimerTask {
	private ScheduledThreadPoolExecutor cleanTimer;
	private int cleanInterval = 1;
	private Class<T> gType = null;
	private RemoveListener<T> listener;

	/**
	 * Callbacks get the value, a source label (a thread name, "clear" or "cleanUp"), the thread id
	 * and the map size after the change.
	 */
	public interface RemoveListener<T> {
		public void threadVarRemoved(T value, String from, long threadId, int size);
		public void threadVarAdded(T value, String from, long threadId, int size);
	}

	/**
	 * Daemon threads keep the scheduler from holding the JVM open; each is named through getName,
	 * for example "Timer CleanableThreadLocal<String>" for a String type.
	 */
	class SchedulerThreadFactory implements ThreadFactory {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, getName());
			t.setDaemon(true);
			return t;
		}
	}

	public CleanableThreadLocal(RemoveListener<T> listener, Class<T> type) {
		super();
		this.listener = listener;
		this.gType = type;
	}
	
	public CleanableThreadLocal(Class<T> type) {
		super();
		this.gType = type;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (cleanTimer != null) {
			try {
				cleanTimer.shutdownNow();
				cleanTimer.purge();
				cleanTimer = null;
			} catch (Exception e) {
				// hát megpróbáljuk, de ismerhetjük a GC útvesztőit
			}
		}
	}

	protected String getName() {
		if (gType != null) {
			return "Timer CleanableThreadLocal<" + gType.getSimpleName() + ">";
		} else {
			return "";
		}
	}

	/**
	 * Keyed by Thread.getId; a missing key and a stored null both make get return null.
	 */
	protected Map<Long, T> threadMap = new HashMap<Long, T>();


	public synchronized void set(T value) {
		threadMap.put(Thread.currentThread().getId(), value);
		// The listener hears only about non-null values, but a null is still stored and counts in
		// the size.
		if (listener != null && value != null) listener.threadVarAdded(value, Thread.currentThread().getName(), Thread.currentThread().getId(), threadMap.size());
		cleanUp();
	}

	/**
	 * Thread-hez kötött változó beállítása egy megadott threadId-hoz.
	 * 
	 * @param value cleanableThreadLocal változó értéke
	 * @param threadId a thread azonosítója
	 */
	public synchronized void set(T value, long threadId) {
		threadMap.put(threadId, value);
		// The name and id passed to the listener are those of the calling thread, not threadId.
		if (listener != null && value != null) listener.threadVarAdded(value, Thread.currentThread().getName(), Thread.currentThread().getId(), threadMap.size());
		cleanUp();
	}

	public synchronized T get() {
		return threadMap.get(Thread.currentThread().getId());
	}

	public synchronized T get(long threadId) {
		return threadMap.get(threadId);
	}

	public synchronized void remove() {
		T object = threadMap.get(Thread.currentThread().getId());
		threadMap.put(Thread.currentThread().getId(), null);
		threadMap.remove(Thread.currentThread().getId());
		if (listener != null && object != null) listener.threadVarRemoved(object, Thread.currentThread().getName(), Thread.currentThread().getId(), threadMap.size());
		cleanUp();
	}

	public synchronized List<T> getValues() {
		// Returns a copy, so callers can iterate it without holding the lock; it may contain
		// nulls.
		return (new ArrayList<T>(threadMap.values()));
	}

	public synchronized void clear() {
		// Loops over a copied key array so removing inside the loop does not throw
		// ConcurrentModificationException. Here the listener is called even for null values, and
		// cleanUp is not run.
		for (long t: threadMap.keySet().toArray(new Long[threadMap.keySet().size()])) {
			T object = threadMap.get(t);
			threadMap.put(t, null);
			threadMap.remove(t);
			if (listener != null) listener.threadVarRemoved(object, "clear", t, threadMap.size());
		}
	}

	public synchronized void setListener(RemoveListener<T> listener) {
		this.listener = listener;
	}

	public synchronized void cleanUp() {
		HashSet<Long> threadIdList = new HashSet<Long>();
		// Live thread ids are taken from Thread.getAllStackTraces.
		Thread[] threads = Thread.getAllStackTraces().keySet().toArray(new Thread[Thread.getAllStackTraces().keySet().size()]);
		for (Thread t: threads) {
			if (t != null) {
				threadIdList.add(t.getId());
			}
		}
		for (long t: threadMap.keySet().toArray(new Long[threadMap.keySet().size()])) {
			// Entries under id 1 are never dropped here. Example: keys {1, 5, 9} with live threads
			// {5} leaves {1, 5}, and the listener is called once, for 9, with size 2.
			if (t != 1 && !threadIdList.contains(t)) {
				T object = threadMap.get(t);
				threadMap.put(t, null);
				threadMap.remove(t);
				if (listener != null) listener.threadVarRemoved(object, "cleanUp", t, threadMap.size());
			}
		}
	}

	/**
	 * Takarítás a megadott, még élő thread-azonosítók alapján.
	 * 
	 * @param threadIdList az élő threadok azonosítói
	 */
	public synchronized void cleanUp(HashSet<Long> threadIdList) {
		// Same rule as cleanUp(), but the live ids come from the caller, so an incomplete set
		// drops values of threads that still run.
		for (long t: threadMap.keySet().toArray(new Long[threadMap.keySet().size()])) {
			if (t != 1 && !threadIdList.contains(t)) {
				T object = threadMap.get(t);
				threadMap.put(t, null);
				threadMap.remove(t);
				if (listener != null) listener.threadVarRemoved(object, "cleanUp", t, threadMap.size());
			}
		}
	}

	public synchronized int remaining() {
		return threadMap.size();
	}

	public synchronized void startCleanTimer() {
		// Each call builds a new executor; the first run comes 60 seconds after start, then one
		// every 60 seconds.
		this.cleanTimer = new ScheduledThreadPoolExecutor(1);
		// Makes periodic runs stop once the executor is shut down, as finalize does.
		cleanTimer.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		cleanTimer.setThreadFactory(new SchedulerThreadFactory());
		cleanTimer.scheduleAtFixedRate(this, 60 * 1000L, 60 * 1000L, TimeUnit.MILLISECONDS);
	}

	@Override
	public void run() {
		// run itself takes no lock; the locking comes from cleanUp.
		cleanUp();
	}

	public synchronized int getCleanInterval() {
		return cleanInterval;
	}

	public synchronized void setCleanInterval(int cleanInterval) {
		this.cleanInterval = cleanInterval;
	}

}
