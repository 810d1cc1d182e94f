/*
 * Query helpers over a lock-protected list of counter clearings. Each method takes the read lock
 * for its whole scan and releases it in finally, even when it returns early or throws. Filtered
 * results come back as new ClearingList instances that hold the same element objects, not copies.
 */
package components.core.device.list;

import components.base.locking.ReadWriteLockList;
import components.core.device.CounterClearing;

import java.sql.Timestamp;
import java.util.Iterator;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class ClearingList extends ReadWriteLockList<CounterClearing> {

	/**
	 * Returns the first clearing whose clearingId equals id, or null if none matches.
	 */
	public CounterClearing getById(int id) throws InterruptedException {
		getReadLock();
		try {
			Iterator iterator = iterator();
			while (iterator.hasNext()) {
				CounterClearing object = (CounterClearing) iterator.next();
				if (object.clearingId == id)
					return object;
			}
			return null;
		} finally {
			releaseReadLock();
		}
	}

	public ClearingList getByType(int clearingType) throws InterruptedException {
		getReadLock();
		try {
			ClearingList list = new ClearingList();
			Iterator iterator = iterator();
			while (iterator.hasNext()) {
				CounterClearing object = (CounterClearing) iterator.next();
				if (object.clearingType == clearingType)
					list.add(object);

			}
			return list;
		} finally {
			releaseReadLock();
		}
	}

	/**
	 * Starting id at 0 means only positive ids can win: ids 3 and 7 give the 7 entry, while ids 0
	 * and -1 give null.
	 */
	public CounterClearing getMaxId(int clearingType) throws InterruptedException {
		getReadLock();
		try {
			CounterClearing clearing = null;
			int id = 0;
			Iterator iterator = iterator();
			while (iterator.hasNext()) {
				CounterClearing object = (CounterClearing) iterator.next();
				if (object.clearingType == clearingType) {
					if (object.clearingId > id) {
						id = object.clearingId;
						clearing = object;
					}
				}
			}
			return clearing;
		} finally {
			releaseReadLock();
		}
	}

	@XmlTransient
	public ClearingList getUnsynced(boolean newOnly, Timestamp syncTime) throws InterruptedException {
		getReadLock();
		try {
			ClearingList ret = new ClearingList();
			for (CounterClearing clearing : this) {
				// Which clearings count as unsynced is decided entirely by each element's
				// needsSync.
				if (clearing.needsSync(newOnly, syncTime))
					ret.add(clearing);
			}
			return ret;
		} finally {
			releaseReadLock();
		}

	}

}
