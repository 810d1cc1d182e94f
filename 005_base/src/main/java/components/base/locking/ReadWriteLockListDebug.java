/*
 * Wraps an ArrayList with a read/write lock that callers take and release around their own access;
 * the list operations themselves take no lock. Each acquire method retries a timed tryLock and,
 * after every timeout, logs a possible-deadlock warning with both the current trace and the
 * holder's trace. Request, acquire and release are also logged at FINEST. Every lock method has
 * two forms: one writes to the shared LogManager log and the other to a supplied Logger. Each get
 * call must be paired with a matching release.
 */
package components.base.locking;

import components.base.log.LogManager;
import components.base.utils.TraceUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ReadWriteLockListDebug<T> extends ArrayList<T> {

    /**
     * Length of each tryLock attempt. A lock that another thread holds for 12 minutes yields two
     * warnings before it is acquired on the third attempt.
     */
    private static final int deadLockWarningMinutes = 5;
    @XmlTransient
    protected OReentrantReadWriteLock lock;

    public ReadWriteLockListDebug() {
        super();
        lock = new OReentrantReadWriteLock();
    }

    public void getReadLock() throws InterruptedException {
        if (LogManager.logger.getLog().getLevel() == Level.FINEST) {
            LogManager.logger.getLog().finest("request readlock " + this.getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName(1));
        }
        // Loops until the read lock is granted, so the wait has no overall limit. An
        // InterruptedException from tryLock propagates to the caller.
        while (!lock.readLock().tryLock(deadLockWarningMinutes, TimeUnit.MINUTES)) {
            LogManager.logger.getLog().warning("possible deadlock: can't get readlock for " + deadLockWarningMinutes + " Minute " + this.getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName(1) + " currentTrace: " + TraceUtils.getStackTrace() + " holdertrace: " + lock.getHolderStackTrace());
        }
        if (LogManager.logger.getLog().getLevel() == Level.FINEST) {
            LogManager.logger.getLog().finest("got readlock " + this.getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName(1));
        }
    }

    /**
     * Same as getReadLock() but logs to the given logger, which must not be null.
     */
    public void getReadLock(Logger log) throws InterruptedException {
        // getLevel returns only the level set on this logger, so FINEST messages appear only when
        // it is set exactly to FINEST, not when the level is inherited or set to ALL.
        if (log.getLevel() == Level.FINEST) {
            log.finest("request readlock " + this.getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName(1));
        }
        while (!lock.readLock().tryLock(deadLockWarningMinutes, TimeUnit.MINUTES)) {
            log.warning("possible deadlock: can't get readlock for " + deadLockWarningMinutes + " Minute " + this.getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName(1) + " currentTrace: " + TraceUtils.getStackTrace() + " holdertrace: " + lock.getHolderStackTrace());
        }
        if (log.getLevel() == Level.FINEST) {
            log.finest("got readlock " + this.getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName(1));
        }
    }

    public void releaseReadLock() {
        try {
            // Any exception from unlock is swallowed, so a release without a matching acquire
            // returns silently and skips the FINEST message.
            lock.readLock().unlock();
            if (LogManager.logger.getLog().getLevel() == Level.FINEST) {
                LogManager.logger.getLog().finest("release readlock " + this.getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName(1));
            }
        } catch (Exception ignore) {
        }
    }

    public void releaseReadLock(Logger log) {
        try {
            lock.readLock().unlock();
            if (log.getLevel() == Level.FINEST) {
                log.finest("release readlock " + this.getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName(1));
            }
        } catch (Exception ignore) {
        }
    }

    public void getWriteLock() throws InterruptedException {
        if (LogManager.logger.getLog().getLevel() == Level.FINEST) {
            LogManager.logger.getLog().finest("request writelock " + this.getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName(1));
        }
        // Waits for exclusive access; the retry loop and the warning match the read-lock path.
        while (!lock.writeLock().tryLock(deadLockWarningMinutes, TimeUnit.MINUTES)) {
            LogManager.logger.getLog().warning("possible deadlock: can't get writelock for " + deadLockWarningMinutes + " Minute " + this.getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName(1) + " currentTrace: " + TraceUtils.getStackTrace() + " holdertrace: " +  lock.getHolderStackTrace());
        }
        if (LogManager.logger.getLog().getLevel() == Level.FINEST) {
            LogManager.logger.getLog().finest("got writelock " + this.getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName(1));
        }
    }

    public void getWriteLock(Logger log) throws InterruptedException {
        if (log.getLevel() == Level.FINEST) {
            log.finest("request writelock " + this.getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName(1));
        }
        while (!lock.writeLock().tryLock(deadLockWarningMinutes, TimeUnit.MINUTES)) {
            log.warning("possible deadlock: can't get writelock for " + deadLockWarningMinutes + " Minute " + this.getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName(1) + " currentTrace: " + TraceUtils.getStackTrace() + " holdertrace: " + lock.getHolderStackTrace());
        }
        if (log.getLevel() == Level.FINEST) {
            log.finest("got writelock " + this.getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName(1));
        }
    }

    public void releaseWriteLock() {
        try {
            // Unlocks before logging, so another thread may already hold the lock when the release
            // message is written.
            lock.writeLock().unlock();
            if (LogManager.logger.getLog().getLevel() == Level.FINEST) {
                LogManager.logger.getLog().finest("release writelock " + this.getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName(1));
            }
        } catch (Exception ignore) {
        }
    }

    public void releaseWriteLock(Logger log) {
        try {
            lock.writeLock().unlock();
            if (log.getLevel() == Level.FINEST) {
                log.finest("release writelock " + this.getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName(1));
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Suffix appended after the class name in every log message. It is empty here, so messages
     * identify only the class unless a subclass overrides it.
     */
    public String getLogId() {
        return "";
    }

}
