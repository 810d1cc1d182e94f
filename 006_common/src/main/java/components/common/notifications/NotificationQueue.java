package components.common.notifications;

import components.base.locking.ReadWriteLockList;

import java.util.Collection;

/**
 * Queue of notifications waiting to be sent, guarded by a read/write lock.
 */
public class NotificationQueue extends ReadWriteLockList<NotificationBase> {

	public NotificationQueue() {
		super();
	}

	// copy to iterate without holding the lock of the source queue
	public NotificationQueue(Collection<NotificationBase> source) {
		super();
		addAll(source);
	}
}
