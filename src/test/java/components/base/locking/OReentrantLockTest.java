/*
 * Checks that an interrupted thread waiting in getOLock still ends up holding the lock and keeps
 * its interrupt flag set.
 */
package components.base.locking;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class OReentrantLockTest {

	@Test
	void interruptedWaiterStillGetsTheLockAndKeepsTheInterrupt() throws Exception {
		OReentrantLock lock = new OReentrantLock();
		AtomicBoolean heldAndInterrupted = new AtomicBoolean();
		lock.lock();
		Thread waiter = new Thread(() -> {
			lock.getOLock();
			heldAndInterrupted.set(lock.isHeldByCurrentThread() && Thread.currentThread().isInterrupted());
			lock.unlock();
		});
		waiter.start();
		// The test polls until the waiter is queued so the interrupt lands while it waits, not
		// before it calls getOLock.
		while (!lock.hasQueuedThread(waiter))
			Thread.sleep(10);
		waiter.interrupt();
		Thread.sleep(100);
		lock.unlock();
		waiter.join(10000);
		assertTrue(heldAndInterrupted.get());
	}
}
