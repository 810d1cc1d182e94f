/*
 * A ReentrantLock that can report which code holds it and which code is asking for it, plus a
 * getOLock method that waits in five-minute rounds. Each round that ends without the lock logs a
 * possible-deadlock warning with both threads' stack traces. The holder-based reports return an
 * empty string when no thread owns the lock.
 */
package components.base.locking;

import components.base.log.LogManager;
import components.base.utils.TraceUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.bind.annotation.XmlTransient;

public class OReentrantLock extends ReentrantLock {

    /**
     * Minutes per tryLock round in getOLock, also printed in the warning.
     */
    private static final int waitLog = 5;

    @XmlTransient
    public String getHolder(int currentStack) {
        if (this.getOwner() != null) {
            StackTraceElement[] trace = this.getOwner().getStackTrace();
            // Skips one more frame than asked, e.g. currentStack 2 reads element 3 of the owner's
            // trace, so currentStack must be less than the trace length minus one.
            StackTraceElement stackTraceElement = trace[currentStack + 1];
            if (stackTraceElement != null) {
                return stackTraceElement.getMethodName() + " Line: " + stackTraceElement.getLineNumber();
            }
        }
        return "";
    }

    @XmlTransient
    public String getHolderStackTrace() {
        if (this.getOwner() != null) {
            StringBuilder sb = new StringBuilder();

            StackTraceElement[] trace = this.getOwner().getStackTrace();
            for (StackTraceElement stackTraceElement : trace) {
                sb.append(stackTraceElement.toString());
                sb.append("\n");
            }
            return sb.toString();
        }
        return "";
    }

    @XmlTransient
    public String getCallerStackTrace() {
        if (this.getOwner() != null) {
            StringBuilder sb = new StringBuilder();

            // Lists the calling thread's frames, not the owner's; ownership only decides whether
            // anything is returned.
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            for (StackTraceElement stackTraceElement : trace) {
                sb.append(stackTraceElement.toString());
                sb.append("\n");
            }
            return sb.toString();
        }
        return "";
    }

    @XmlTransient
    public String getCallerFunction() {
        StringBuilder sb = new StringBuilder();
        // Element 0 is getStackTrace and 1 is this method, so 3 names the caller's caller.
        StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[3];

        sb.append(stackTraceElement.getClassName() + ":" + stackTraceElement.getMethodName() + ":" + stackTraceElement.getLineNumber());
        return sb.toString();
    }

    public void getOLock() {
        try {
            // Repeats until the lock is taken, so a normal return always holds the lock.
            while (!tryLock(waitLog, TimeUnit.MINUTES)) {
                LogManager.logger.getLog().warning("possible deadlock: can't get Lock for " + waitLog + " Minutes " + TraceUtils.getMethodName(1) + " currentTrace: " + TraceUtils.getStackTrace() + " holdertrace: " + this.getHolderStackTrace());
            }
        } catch (InterruptedException ex) {
            // An interrupt falls back to an uninterruptible lock() so the caller still ends up
            // holding it, then sets the interrupt flag again because the exception cleared it.
            lock();
            Thread.currentThread().interrupt();
        }
    }

}
