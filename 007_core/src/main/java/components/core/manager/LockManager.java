/*
 * Keeps one shared set of named locks for the whole process, reached through a lazily created
 * single instance. Each named lock has a blocking getter and a matching free method, and some also
 * have a query method or, for the scan lock, a non-waiting try. A blocking getter waits in
 * 30-minute rounds and logs a deadlock warning with stack traces after every failed round. A free
 * method releases only when the calling thread holds the lock. A separate shutdown lock is only
 * tried once and then queried.
 */
package components.core.manager;

import components.base.locking.OReentrantLock;
import components.base.log.LogManager;
import components.base.utils.TraceUtils;
import components.core.handler.LogHandler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class LockManager {
	
	/**
	 * The constructor is private, so getInstance is the only way to obtain the manager and its
	 * locks.
	 */
	private LockManager(){}

	/**
	 * While true, every lock and release is logged at info as well as at fine.
	 */
	private boolean logLocking = true;

	/**
	 * Set on the first getInstance call and returned on every later call.
	 */
	private static LockManager instance;

	/**
	 * The wait in minutes for each tryLock round in the blocking getters, and the number quoted in
	 * the warning text.
	 */
	private static final int waitLog = 30;

	/**
	 * Creates the manager the first time it is called; later calls return that same object, so
	 * every caller shares the same lock fields.
	 */
	public static LockManager getInstance() {
		if (instance == null)
			instance = new LockManager();
		return instance;
	}

	/**
	 * Each of these locks guards a separate area, and each has its own get and free pair below;
	 * the class holds no two of them at once itself.
	 */
	protected final OReentrantLock scanLock = new OReentrantLock();
	protected final OReentrantLock scanLogLock = new OReentrantLock();
	protected final OReentrantLock snmpLock = new OReentrantLock();
	protected final OReentrantLock localAgentLock = new OReentrantLock();
	protected final OReentrantLock trackTaskLock = new OReentrantLock();
	protected final OReentrantLock notificationTaskLock = new OReentrantLock();
	protected final OReentrantLock upstreamTaskLock = new OReentrantLock();
	protected final OReentrantLock downstreamTaskLock = new OReentrantLock();
	protected final OReentrantLock syncDataTaskLock = new OReentrantLock();
	protected final OReentrantLock orderRunTaskLock = new OReentrantLock();
	protected final OReentrantLock counterTaskLock = new OReentrantLock();

	/**
	 * A plain ReentrantLock, unlike the others: it has no timed getter, no free method and no
	 * holder trace.
	 */
	protected final ReentrantLock shutDownLock = new ReentrantLock();

	// Non-blocking: tries the lock once without waiting
	public void getShutDownLock() throws InterruptedException {
		// The boolean from tryLock is not read, so the info line below is written whether this
		// call took the lock or not.
		shutDownLock.tryLock();
		LogManager.logger.getLog().info("Locking ShutDown");
	}

	/**
	 * True while any thread holds the shutdown lock, not only the caller.
	 */
	public boolean isShutDownLock() {
		return shutDownLock.isLocked();
	}

	/**
	 * Blocks until this thread holds localAgentLock; an InterruptedException from the timed
	 * tryLock is passed on to the caller.
	 */
	public void getLocalAgentLock() throws InterruptedException {
		// The loop has no retry limit: a thread blocked for 95 minutes logs warnings at about 30,
		// 60 and 90 minutes and keeps waiting. Each warning carries the caller name, this thread's
		// stack trace and the trace the lock reports for its holder, so both sides of a stall show
		// up in one entry.
		while (!localAgentLock.tryLock(waitLog, TimeUnit.MINUTES))
			LogHandler.getHandler(LogManager.logger).logLocking.warning("possible deadlock: can't get localAgentLock for " + waitLog + " Minutes "
					+ TraceUtils.getMethodName(1) + " currentTrace: " + TraceUtils.getStackTrace() + " holdertrace: " + localAgentLock.getHolderStackTrace());
		// Logged only after the lock is taken, so the caller name reported by the lock refers to
		// the new holder.
		LogHandler.getHandler(LogManager.logger).logLocking.fine("Locking localAgentLock for: " + localAgentLock.getCallerFunction());
		if (logLocking)
			LogHandler.getHandler(LogManager.logger).logLocking.info("Locking localAgentLock for: " + localAgentLock.getCallerFunction());
	}

	/**
	 * Can be called from any thread and at any time; if the caller does not hold localAgentLock,
	 * nothing is logged and nothing is released.
	 */
	public void freeLocalAgentLock() {
		// This check lets free run in a finally block even when the matching get was interrupted
		// before the lock was taken.
		if (localAgentLock.isHeldByCurrentThread()) {
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Releasing localAgentLock for: " + localAgentLock.getCallerFunction());
			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Releasing localAgentLock for: " + localAgentLock.getCallerFunction());
			// Unlocks after the release messages, so they are written while this thread still owns
			// the lock.
			localAgentLock.unlock();
		}
	}

	/**
	 * Waits in 30-minute rounds with a warning after each failed one, as for localAgentLock; here
	 * the info line comes before the fine line.
	 */
	public void getScanLock() throws InterruptedException {
		while (!scanLock.tryLock(waitLog, TimeUnit.MINUTES))
			LogHandler.getHandler(LogManager.logger).logLocking.warning("possible deadlock: can't get scanLock for " + waitLog + " Minutes " + TraceUtils.getMethodName(1)
					+ " currentTrace: " + TraceUtils.getStackTrace() + " holdertrace: " + scanLock.getHolderStackTrace());
		if (logLocking)
			LogHandler.getHandler(LogManager.logger).logLocking.info("Locking scanLock for: " + scanLock.getCallerFunction());
		LogHandler.getHandler(LogManager.logger).logLocking.fine("Locking scanLock for: " + scanLock.getCallerFunction());
	}

	/**
	 * Returns false at once when another thread holds scanLock, with no wait and no log; a true
	 * result must still be paired with freeScanLock.
	 */
	public boolean tryScanLock() {
		return scanLock.tryLock();
	}

	/**
	 * Releases scanLock only when the current thread holds it, logging the release first.
	 */
	public void freeScanLock() {
		if (scanLock.isHeldByCurrentThread()) {
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Releasing scanLock for: " + scanLock.getCallerFunction());
			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Releasing scanLock for: " + scanLock.getCallerFunction());
			scanLock.unlock();
		}
	}

	/**
	 * Reports whether any thread holds scanLock; the answer can change right after it is read.
	 */
	public boolean isScanLocked() {
		return scanLock.isLocked();
	}

	/**
	 * Blocks in 30-minute rounds until scanLogLock is held, with the same warning content as the
	 * other getters.
	 */
	public void getScanLogLock() throws InterruptedException {
		while (!scanLogLock.tryLock(waitLog, TimeUnit.MINUTES))
			LogHandler.getHandler(LogManager.logger).logLocking.warning("possible deadlock: can't get scanLogLock for " + waitLog + " Minutes " + TraceUtils.getMethodName(1)
					+ " currentTrace: " + TraceUtils.getStackTrace() + " holdertrace: " + scanLogLock.getHolderStackTrace());
		if (logLocking)
			LogHandler.getHandler(LogManager.logger).logLocking.info("Locking scanLogLock for: " + scanLogLock.getCallerFunction());
		LogHandler.getHandler(LogManager.logger).logLocking.fine("Locking scanLogLock for: " + scanLogLock.getCallerFunction());
	}

	/**
	 * Does nothing for a thread that does not hold scanLogLock.
	 */
	public void freeScanLogLock() {
		if (scanLogLock.isHeldByCurrentThread()) {
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Releasing scanLogLock for: " + scanLogLock.getCallerFunction());
			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Releasing scanLogLock for: " + scanLogLock.getCallerFunction());
			scanLogLock.unlock();
		}
	}

	/**
	 * Same wait-and-warn loop for snmpLock; it only returns once the lock is held or the wait
	 * throws.
	 */
	public void getSnmpLock() throws InterruptedException {
		while (!snmpLock.tryLock(waitLog, TimeUnit.MINUTES))
			LogHandler.getHandler(LogManager.logger).logLocking.warning("possible deadlock: can't get snmpLock for " + waitLog + " Minutes " + TraceUtils.getMethodName(1)
					+ " currentTrace: " + TraceUtils.getStackTrace() + " holdertrace: " + snmpLock.getHolderStackTrace());
		LogHandler.getHandler(LogManager.logger).logLocking.fine("Locking snmpLock for: " + snmpLock.getCallerFunction());
		if (logLocking)
			LogHandler.getHandler(LogManager.logger).logLocking.info("Locking snmpLock for: " + snmpLock.getCallerFunction());
	}

	/**
	 * Guarded release of snmpLock, logged before unlock.
	 */
	public void freeSnmpLock() {
		if (snmpLock.isHeldByCurrentThread()) {
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Releasing snmpLock for: " + snmpLock.getCallerFunction());
			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Releasing snmpLock for: " + snmpLock.getCallerFunction());
			snmpLock.unlock();
		}
	}

	/**
	 * Waits for trackTaskLock in 30-minute rounds, logging a possible deadlock after each timeout.
	 */
	public void getTrackTaskLock() throws InterruptedException {
		while (!trackTaskLock.tryLock(waitLog, TimeUnit.MINUTES))
			LogHandler.getHandler(LogManager.logger).logLocking.warning("possible deadlock: can't get trackTaskLock for " + waitLog + " Minutes " + TraceUtils.getMethodName(1)
					+ " currentTrace: " + TraceUtils.getStackTrace() + " holdertrace: " + trackTaskLock.getHolderStackTrace());
		LogHandler.getHandler(LogManager.logger).logLocking.fine("Locking trackTaskLock for: " + trackTaskLock.getCallerFunction());
		if (logLocking)
			LogHandler.getHandler(LogManager.logger).logLocking.info("Locking trackTaskLock for: " + trackTaskLock.getCallerFunction());
	}

	/**
	 * Releases trackTaskLock only for its holding thread.
	 */
	public void freeTrackTaskLock() {
		if (trackTaskLock.isHeldByCurrentThread()) {
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Releasing trackTaskLock for: " + trackTaskLock.getCallerFunction());
			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Releasing trackTaskLock for: " + trackTaskLock.getCallerFunction());
			trackTaskLock.unlock();
		}
	}

	/**
	 * Waits for notificationTaskLock with the same retry loop and warning.
	 */
	public void getNotificationTaskLock() throws InterruptedException {
		while (!notificationTaskLock.tryLock(waitLog, TimeUnit.MINUTES))
			LogHandler.getHandler(LogManager.logger).logLocking.warning("possible deadlock: can't get notificationTaskLock for " + waitLog + " Minutes "
					+ TraceUtils.getMethodName(1) + " currentTrace: " + TraceUtils.getStackTrace() + " holdertrace: " + notificationTaskLock.getHolderStackTrace());
		LogHandler.getHandler(LogManager.logger).logLocking.fine("Locking notificationTaskLock for: " + notificationTaskLock.getCallerFunction());
		if (logLocking)
			LogHandler.getHandler(LogManager.logger).logLocking.info("Locking notificationTaskLock for: " + notificationTaskLock.getCallerFunction());
	}

	/**
	 * Guarded release of notificationTaskLock.
	 */
	public void freeNotificationTaskLock() {
		if (notificationTaskLock.isHeldByCurrentThread()) {
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Releasing notificationTaskLock for: " + notificationTaskLock.getCallerFunction());
			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Releasing notificationTaskLock for: " + notificationTaskLock.getCallerFunction());
			notificationTaskLock.unlock();
		}
	}

	/**
	 * Waits for upstreamTaskLock; pair each call with freeUpstreamTaskLock on the same thread.
	 */
	public void getUpstreamTaskLock() throws InterruptedException {
		while (!upstreamTaskLock.tryLock(waitLog, TimeUnit.MINUTES))
			LogHandler.getHandler(LogManager.logger).logLocking.warning("possible deadlock: can't get upstreamTaskLock for " + waitLog + " Minutes "
					+ TraceUtils.getMethodName(1) + " currentTrace: " + TraceUtils.getStackTrace() + " holdertrace: " + upstreamTaskLock.getHolderStackTrace());
		LogHandler.getHandler(LogManager.logger).logLocking.fine("Locking upstreamTaskLock for: " + upstreamTaskLock.getCallerFunction());
		if (logLocking)
			LogHandler.getHandler(LogManager.logger).logLocking.info("Locking upstreamTaskLock for: " + upstreamTaskLock.getCallerFunction());
	}

	/**
	 * A call from a thread that does not hold upstreamTaskLock leaves the lock as it is.
	 */
	public void freeUpstreamTaskLock() {
		if (upstreamTaskLock.isHeldByCurrentThread()) {
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Releasing upstreamTaskLock for: " + upstreamTaskLock.getCallerFunction());
			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Releasing upstreamTaskLock for: " + upstreamTaskLock.getCallerFunction());
			upstreamTaskLock.unlock();
		}
	}

	/**
	 * True while any thread holds upstreamTaskLock.
	 */
	public boolean isUpstreamTaskLocked() {
		return upstreamTaskLock.isLocked();
	}

	/**
	 * Waits for downstreamTaskLock in 30-minute rounds with the usual warning.
	 */
	public void getDownstreamTaskLock() throws InterruptedException {
		while (!downstreamTaskLock.tryLock(waitLog, TimeUnit.MINUTES))
			LogHandler.getHandler(LogManager.logger).logLocking.warning("possible deadlock: can't get downstreamTaskLock for " + waitLog + " Minutes "
					+ TraceUtils.getMethodName(1) + " currentTrace: " + TraceUtils.getStackTrace() + " holdertrace: " + downstreamTaskLock.getHolderStackTrace());
		LogHandler.getHandler(LogManager.logger).logLocking.fine("Locking downstreamTaskLock for: " + downstreamTaskLock.getCallerFunction());
		if (logLocking)
			LogHandler.getHandler(LogManager.logger).logLocking.info("Locking downstreamTaskLock for: " + downstreamTaskLock.getCallerFunction());
	}

	/**
	 * Guarded release of downstreamTaskLock, logged before unlock.
	 */
	public void freeDownstreamTaskLock() {
		if (downstreamTaskLock.isHeldByCurrentThread()) {
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Releasing downstreamTaskLock for: " + downstreamTaskLock.getCallerFunction());
			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Releasing downstreamTaskLock for: " + downstreamTaskLock.getCallerFunction());
			downstreamTaskLock.unlock();
		}
	}

	/**
	 * True while any thread holds downstreamTaskLock; a snapshot only.
	 */
	public boolean isDownstreamTaskLocked() {
		return downstreamTaskLock.isLocked();
	}

	/**
	 * Waits for syncDataTaskLock with the same loop and warning.
	 */
	public void getSyncDataTaskLock() throws InterruptedException {
		while (!syncDataTaskLock.tryLock(waitLog, TimeUnit.MINUTES))
			LogHandler.getHandler(LogManager.logger).logLocking.warning("possible deadlock: can't get syncDataTaskLock for " + waitLog + " Minutes " + TraceUtils.getMethodName(1)
					+ " currentTrace: " + TraceUtils.getStackTrace() + " holdertrace: " + syncDataTaskLock.getHolderStackTrace());
		LogHandler.getHandler(LogManager.logger).logLocking.fine("Locking syncDataTaskLock for: " + syncDataTaskLock.getCallerFunction());
		if (logLocking)
			LogHandler.getHandler(LogManager.logger).logLocking.info("Locking syncDataTaskLock for: " + syncDataTaskLock.getCallerFunction());
	}

	/**
	 * Releases syncDataTaskLock only for the holding thread.
	 */
	public void freeSyncDataTaskLock() {
		if (syncDataTaskLock.isHeldByCurrentThread()) {
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Releasing syncDataTaskLock for: " + syncDataTaskLock.getCallerFunction());
			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Releasing syncDataTaskLock for: " + syncDataTaskLock.getCallerFunction());
			syncDataTaskLock.unlock();
		}
	}

	/**
	 * Waits for orderRunTaskLock in 30-minute rounds.
	 */
	public void getOrderRunTaskLock() throws InterruptedException {
		while (!orderRunTaskLock.tryLock(waitLog, TimeUnit.MINUTES))
			LogHandler.getHandler(LogManager.logger).logLocking.warning("possible deadlock: can't get orderRunTaskLock for " + waitLog + " Minutes " + TraceUtils.getMethodName(1)
					+ " currentTrace: " + TraceUtils.getStackTrace() + " holdertrace: " + orderRunTaskLock.getHolderStackTrace());
		LogHandler.getHandler(LogManager.logger).logLocking.fine("Locking orderRunTaskLock for: " + orderRunTaskLock.getCallerFunction());
		if (logLocking)
			LogHandler.getHandler(LogManager.logger).logLocking.info("Locking orderRunTaskLock for: " + orderRunTaskLock.getCallerFunction());
	}

	/**
	 * Guarded release of orderRunTaskLock.
	 */
	public void freeOrderRunTaskLock() {
		if (orderRunTaskLock.isHeldByCurrentThread()) {
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Releasing orderRunTaskLock for: " + orderRunTaskLock.getCallerFunction());
			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Releasing orderRunTaskLock for: " + orderRunTaskLock.getCallerFunction());
			orderRunTaskLock.unlock();
		}
	}

	/**
	 * True while any thread holds orderRunTaskLock.
	 */
	public boolean isOrderRunTaskLocked() {
		return orderRunTaskLock.isLocked();
	}

	/**
	 * Waits for counterTaskLock in 30-minute rounds, warning after each timeout.
	 */
	public void getCounterTaskLock() throws InterruptedException {
		while (!counterTaskLock.tryLock(waitLog, TimeUnit.MINUTES))
			LogHandler.getHandler(LogManager.logger).logLocking.warning("possible deadlock: can't get counterTaskLock for " + waitLog + " Minutes " + TraceUtils.getMethodName(1)
					+ " currentTrace: " + TraceUtils.getStackTrace() + " holdertrace: " + counterTaskLock.getHolderStackTrace());
		LogHandler.getHandler(LogManager.logger).logLocking.fine("Locking counterTaskLock for: " + counterTaskLock.getCallerFunction());
		if (logLocking)
			LogHandler.getHandler(LogManager.logger).logLocking.info("Locking counterTaskLock for: " + counterTaskLock.getCallerFunction());
	}

	/**
	 * True while any thread holds counterTaskLock; it does not say which thread.
	 */
	public boolean isCounterTaskLocked() {
		return counterTaskLock.isLocked();
	}

	/**
	 * Releases counterTaskLock only when the caller holds it, logging the release before unlock.
	 */
	public void freeCounterTaskLock() {
		if (counterTaskLock.isHeldByCurrentThread()) {
			LogHandler.getHandler(LogManager.logger).logLocking.fine("Releasing counterTaskLock for: " + counterTaskLock.getCallerFunction());
			if (logLocking)
				LogHandler.getHandler(LogManager.logger).logLocking.info("Releasing counterTaskLock for: " + counterTaskLock.getCallerFunction());
			counterTaskLock.unlock();
		}
	}

}
