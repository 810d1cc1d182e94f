/*
 * Keeps a list of named GUI state records behind the read-write lock of its base list, and serves
 * as an XML root element. Lookups take the read lock and removal and insertion take the write
 * lock. addReplace combines a lookup with either an in-place swap or an append, so a replaced
 * record keeps its position in the list.
 */
package components.common.backend;

import components.base.locking.ReadWriteLockList;
import components.base.utils.StringUtils;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class GUIStateRecords extends ReadWriteLockList<GUIStateRecord> {

	public GUIStateRecord getByName(String name) throws InterruptedException {
		this.getReadLock();
		try {
			for(GUIStateRecord t : this) {
				if (t.name.equals(name)) {
					return t;
				}
			}
		} finally {
			this.releaseReadLock();
		}
		return null;
	}	
	
	/**
	 * The loop does not stop at the first hit, so when names repeat only the last matching record
	 * is removed.
	 */
	public void removeByName(String name) throws InterruptedException {
		this.getWriteLock();
		try {
			GUIStateRecord remove = null;
			for(GUIStateRecord t : this) {
				if (t.name.equals(name)) {
					remove = t;
				}
			}			
			if (remove != null) {
				this.remove(remove);
			}
		} finally {
			this.releaseWriteLock();
		}
	}	
	
	public void addReplace(GUIStateRecord state) throws InterruptedException {
		GUIStateRecord old = getByName(state.name);
		if (old != null) {
			state.name = old.name;
			if (!StringUtils.isNullOrEmpty0(state.name)) {
				replace(old, state);
			}
		} else {
			getWriteLock();
			try {
				this.add(state);
			} finally {
				this.releaseWriteLock();
			}
		}
	}
	
	private void replace(GUIStateRecord old, GUIStateRecord state) throws InterruptedException {
		int idx = this.indexOf(old);
		getWriteLock();
		try {
			this.remove(idx);
			this.add(idx, state);
		} finally {
			releaseWriteLock();
		}
	}
	
	@XmlElement
	protected  GUIStateRecords getstateRecords() {
		return this;
	}

	/**
	 * addAll appends to whatever the list already holds and does not clear it first.
	 */
	protected  void  setstateRecords(GUIStateRecords list) {
		this.addAll(list);
	}	
}
