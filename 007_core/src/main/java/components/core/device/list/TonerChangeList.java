/*
 * Holds the toner-change records of one toner and answers lookups over them by id and by whether a
 * change date is set. Queries run under the list's read lock, and most additions and removals run
 * under its write lock. Records with a change date count as recorded changes, and the send flag
 * decides what clearSend drops and what getUnsend returns. sync first applies the deletions logged
 * on each side, then cuts this list down to the one record with the higher id of the two lists.
 */
package components.core.device.list;

import components.base.log.LogManager;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.core.device.Toner;
import components.core.device.TonerChange;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IAgentHandlers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TonerChangeList extends BaseParentList<TonerChange> {

	private TonerChangeList() {}
	
	public TonerChangeList(Toner parent) {
		super(parent);
	}

	/**
	 * Orders records ascending by tonerChangeId under the write lock; equal ids compare as 0, so
	 * the stable sort keeps their relative order.
	 */
	public void sortById() throws InterruptedException {
		getWriteLock();
		try {
			Collections.sort(this, new Comparator<TonerChange>() {
	            @Override
	            public int compare(final TonerChange object1, final TonerChange object2) {
	            	if (object1.tonerChangeId == object2.tonerChangeId)
	            		return 0;
	            	else
	            		return (object1.tonerChangeId < object2.tonerChangeId) ? -1 : 1; 
	            }
			});
		}
		finally {
			releaseWriteLock();
		}
	}
	
	/**
	 * Returns the highest-id record, or null when the list is empty. An id of 0 is taken whenever
	 * it is met and resets the running maximum to 0, so for ids 5, 0, 3 in that order the 0
	 * replaces 5 and then 3 replaces the 0, giving 3.
	 */
	public TonerChange getMaxId() throws InterruptedException {
		getReadLock();
		try {
			TonerChange s = null;
			int maxId = 0;
			for (TonerChange p : this) {
				if (p.tonerChangeId > maxId || p.tonerChangeId == 0) {
					maxId = p.tonerChangeId;
					s = p;
				}
			}
			return s;
		}
		finally {
			releaseReadLock();
		}
	}

	/**
	 * The first record is always taken, then any nonzero id below the running minimum replaces it,
	 * and a minimum of 0 loses to any nonzero id. For ids 0, 7, 4 the picks are 0, then 7, then 4.
	 * A record with id 0 is returned only when no record has a nonzero id.
	 */
	public TonerChange getMinId() throws InterruptedException {
		getReadLock();
		try {
			TonerChange s = null;
			int minId = 0;
			for (TonerChange p : this) {
				if (s == null || (p.tonerChangeId != 0 && (p.tonerChangeId < minId || minId == 0))) {
					minId = p.tonerChangeId;
					s = p;
				}
			}
			return s;
		}
		finally {
			releaseReadLock();
		}
	}

	/**
	 * Same selection as getMaxId, limited to records that have a change date; null if none do.
	 */
	public TonerChange getMaxChanged() throws InterruptedException {
		getReadLock();
		try {
			TonerChange s = null;
			int maxId = 0;
			for (TonerChange p : this) {
				if ((p.tonerChangeId > maxId || p.tonerChangeId == 0) && p.tonerchangeDate!=null) {
					maxId = p.tonerChangeId;
					s = p;
				}
			}
			return s;
		}
		finally {
			releaseReadLock();
		}
	}

	/**
	 * Same selection as getMinId, limited to dated records, so the first dated record seeds the
	 * result; removeMinChanged uses it to drop the oldest recorded change.
	 */
	public TonerChange getMinChanged() throws InterruptedException {
		getReadLock();
		try {
			TonerChange s = null;
			int maxId = 0;
			for (TonerChange p : this) {
				if ((s == null || (p.tonerChangeId != 0 && (p.tonerChangeId < maxId || maxId == 0))) && p.tonerchangeDate!=null) {
					maxId = p.tonerChangeId;
					s = p;
				}
			}
			return s;
		}
		finally {
			releaseReadLock();
		}
	}

	/**
	 * Counts the dated records; addTonerChangeCalcBase compares this count with its keepChanges
	 * limit.
	 */
	public int getChangedCount() throws InterruptedException {
		getReadLock();
		try {
			int count = 0;
			for (TonerChange p : this) {
				if (p.tonerchangeDate!=null)
					count++;
			}
			return count;
		}
		finally {
			releaseReadLock();
		}
	}

	/**
	 * Same selection as getMaxId, over the records that have no change date.
	 */
	public TonerChange getMaxUnChanged() throws InterruptedException {
		getReadLock();
		try {
			TonerChange s = null;
			int maxId = 0;
			for (TonerChange p : this) {
				if ((p.tonerChangeId > maxId || p.tonerChangeId == 0) && p.tonerchangeDate==null) {
					maxId = p.tonerChangeId;
					s = p;
				}
			}
			return s;
		}
		finally {
			releaseReadLock();
		}
	}

	public TonerChange getById(int tonerChangeId) throws InterruptedException {
		getReadLock();
		try {
			for (TonerChange t : this) {
				if (t.tonerChangeId == tonerChangeId)
					return t;
			}
			return null;
		}
		finally {
			releaseReadLock();
		}
	}

	/**
	 * Drops every record flagged as sent. The newest dated record, found before the scan, is
	 * appended again when it was flagged as sent, so the latest recorded change stays in the list.
	 */
	public void clearSend(boolean keepLast) throws InterruptedException {
		TonerChange changed = getMaxChanged();
		ArrayList<TonerChange> resultList = new ArrayList<>();
		for (TonerChange change : this) {
			if (change.tonerChangeSend)
				resultList.add(change);
		}
		for (TonerChange tonerChange : resultList) {
			this.remove(tonerChange);
		}
		if (changed!=null && changed.tonerChangeSend)
			this.add(changed);
	}

	/**
	 * Collects, under the read lock, the records with a nonzero id and a change date that are not
	 * flagged as sent; the result is a new list, separate from this one.
	 */
	public List<TonerChange> getUnsend() throws InterruptedException {
		ArrayList<TonerChange> resultList = new ArrayList<>();
		getReadLock();
		try {
			for (TonerChange p : this) {
				if ((p.tonerChangeId != 0 && p.tonerchangeDate!=null) && !p.tonerChangeSend)
					resultList.add(p);
			}
		}
		finally {
			releaseReadLock();
		}
		return resultList;
	}

	/**
	 * A null change adds nothing and returns false.
	 */
	public boolean addTonerChange(TonerChange change) throws InterruptedException {
		if (change != null) {
			getWriteLock();
			try {
				this.add(change);
			}
			finally {
				releaseWriteLock();
			}
			return true;
		}
		return false;
	}

	/**
	 * Before adding, removes the oldest dated record when more than keepChanges records are dated.
	 * With keepChanges 3 and four dated records, one is removed and then the new one is added. At
	 * most one record is removed per call, and the count, the removal and the add each take the
	 * lock separately.
	 */
	public boolean addTonerChangeCalcBase(TonerChange change, int keepChanges) throws InterruptedException {
		if (change != null) {
			if (getChangedCount() > keepChanges) {
				removeMinChanged();
			}
			getWriteLock();
			try {
				this.add(change);
			}
			finally {
				releaseWriteLock();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Finds the record under the read lock, then removes it under the write lock; nothing changes
	 * when the list has no dated record.
	 */
	public void removeMinChanged() throws InterruptedException {
		TonerChange c = getMinChanged();
		getWriteLock();
		try {
			if (c != null)
				this.remove(c);
		}
		finally {
			releaseWriteLock();
		}
	}

	/**
	 * Finds the record under the read lock, then removes it under the write lock; nothing changes
	 * when no id matches.
	 */
	public void removeById(final int changeId) throws InterruptedException {
		TonerChange change = getById(changeId);
		getWriteLock();
		try {
			if (change != null)
				this.remove(change);
		}
		finally {
			releaseWriteLock();
		}
	}
	
	public void sync(Toner toner, TonerChangeList remoteList, ObjectChangesList localChanges, ObjectChangesList remoteChanges, IAgentHandlers agentHandler) 
			throws InterruptedException {
		TonerChange object = null;
		// Each remote deletion for this toner is applied to this list and to the store, and then
		// its change entry is dropped. A failure, including an objectId that is not a number, goes
		// to the error handler and leaves that entry in remoteChanges.
		for (ObjectChange item : remoteChanges.getDeletionsId2(toner.tonerId, "TonerChange")) {
			object = null;
			try {
				object = this.getById(Integer.parseInt(item.objectId));
				if (object != null) {
					this.removeById(Integer.parseInt(item.objectId));
				}
				agentHandler.getStoreHandler().deleteTonerChange(Integer.parseInt(item.objectId));
				remoteChanges.removeById(item.changeId);
			}
			catch (Exception e) {
				AgentErrorHandler.handleException(e);
			}
		}
		// Local deletions are mirrored onto the remote list only when one is given, and the final
		// trim also needs it.
		if (remoteList != null) {
			for (ObjectChange item : localChanges.getDeletionsId2(toner.tonerId, "TonerChange")) {
				object = null;
				try {
					object = remoteList.getById(Integer.parseInt(item.objectId));
					if (object != null) {
						remoteList.removeById(Integer.parseInt(item.objectId));
					}
					localChanges.removeById(item.changeId);
				}
				catch (Exception e) {
					AgentErrorHandler.handleException(e);
				}
			}
			// Keeps a single record: whichever of the two lists' maxima has the higher id, with
			// ties going to the remote one. When the remote list has no records, this list is left
			// as is.
			final TonerChange r = remoteList.getMaxId();
			final TonerChange l = this.getMaxId();
			if (r != null) {
				getWriteLock(LogManager.logger.getLogSync());
				try {
					this.clear();
					if (l != null) {
						if (r.tonerChangeId >= l.tonerChangeId)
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

}
