/*
 * Holds the change requests of one toner and keeps them down to a single entry, since
 * addTonerChangeRequest and sync both clear the list before adding. Lookups run under the read
 * lock and replacements under the write lock. clearSend removes requests flagged as sent but keeps
 * the highest-id request.
 */
package components.core.device.list;

import components.base.log.LogManager;
import components.core.device.Toner;
import components.core.device.TonerChangeRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TonerChangeRequestList extends BaseParentList<TonerChangeRequest> {

	private TonerChangeRequestList() {}
	
	public TonerChangeRequestList(Toner parent) {
		super(parent);
	}
	
	/**
	 * Ascending by tonerChangeRequestId under the write lock; equal ids keep their relative order.
	 */
	public void sortById() throws InterruptedException {
		getWriteLock();
		try {
			Collections.sort(this, new Comparator<TonerChangeRequest>() {
	            @Override
	            public int compare(final TonerChangeRequest object1, final TonerChangeRequest object2) {
	            	if (object1.tonerChangeRequestId == object2.tonerChangeRequestId)
	            		return 0;
	            	else
	            		return (object1.tonerChangeRequestId < object2.tonerChangeRequestId) ? -1 : 1; 
	            }
			});
		}
		finally {
			releaseWriteLock();
		}
	}

	/**
	 * Returns the highest-id request, or null when the list is empty. An id of 0 is taken whenever
	 * met and resets the running maximum, so a later positive id can win again.
	 */
	public TonerChangeRequest getMaxId() throws InterruptedException {
		getReadLock();
		try {
			TonerChangeRequest s = null;
			int maxId = 0;
			for (TonerChangeRequest p : this) {
				if (p.tonerChangeRequestId > maxId || p.tonerChangeRequestId == 0) {
					maxId = p.tonerChangeRequestId;
					s = p;
				}
			}
			return s;
		}
		finally {
			releaseReadLock();
		}
	}

	public TonerChangeRequest getById(int tonerChangeRequestId) throws InterruptedException {
		getReadLock();
		try {
			for (TonerChangeRequest t : this) {
				if (t.tonerChangeRequestId == tonerChangeRequestId)
					return t;
			}
			return null;
		}
		finally {
			releaseReadLock();
		}
	}

	/**
	 * Replaces the whole content with the given request. A null request returns false and leaves
	 * the list unchanged, and the finally block still releases the lock.
	 */
	public boolean addTonerChangeRequest(TonerChangeRequest changeRequest) throws InterruptedException {
		getWriteLock();
		try {
			if (changeRequest != null) {
				this.clear();
				this.add(changeRequest);
			}
			else
				return false;
		}
		finally {
			releaseWriteLock();
		}
		return true;
	}

	/**
	 * Removes the requests flagged as sent, and appends the highest-id request again when it was
	 * one of them, so the latest request stays in the list.
	 */
	public void clearSend(boolean keepLast) throws InterruptedException {
		TonerChangeRequest changeRequest = getMaxId();
		ArrayList<TonerChangeRequest> resultList = new ArrayList<>();
		for (TonerChangeRequest change : this) {
			if (change.tonerRequestSend)
				resultList.add(change);
		}
		for (TonerChangeRequest tonerChange : resultList) {
			this.remove(tonerChange);
		}
		if (changeRequest!=null && resultList.contains(changeRequest))
			this.add(changeRequest);
	}

	/**
	 * Keeps only whichever of the two lists' maxima has the higher id, with the remote one winning
	 * ties, under a write lock taken with the sync logger. An empty remote list leaves this list
	 * untouched.
	 */
	public void sync(TonerChangeRequestList remote) throws InterruptedException {
		final TonerChangeRequest r = remote.getMaxId();
		final TonerChangeRequest l = this.getMaxId();
		if (r != null) {
			getWriteLock(LogManager.logger.getLogSync());
			try {
				this.clear();
				if (l != null) {
					if (r.tonerChangeRequestId >= l.tonerChangeRequestId)
						this.add(r);
					else
						this.add(l);
				}
				else {
					this.add(r);
				} 
			}
			finally {
				releaseWriteLock(LogManager.logger.getLogSync());
			}
		}
	}
		

}
