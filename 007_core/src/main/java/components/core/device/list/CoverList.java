/*
 * Keeps a device's covers in a lock-guarded list that can be searched by cover index or by cover
 * id. Lookups hold the read lock and return the first match or null, while changes take the write
 * lock.
 */
package components.core.device.list;

import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.core.device.Cover;
import components.core.device.NetworkDevice;
import components.core.device.enums.CoverStatus;

import java.util.Iterator;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CoverList extends BaseParentList<Cover> {
	/**
	 * Only JAXB's reflective unmarshalling uses this no-arg constructor, hence the warning
	 * suppression.
	 */
	@SuppressWarnings("unused")
	private CoverList() {
		super();
	}

	public CoverList(NetworkDevice parent) {
		super(parent);
	}

	/**
	 * A cover whose index is already listed takes that entry's id and replaces it in place; a
	 * cover with an unknown index is appended.
	 */
	public void addReplace(Cover cover) throws InterruptedException {
		Cover foundTray = getByIndex(cover.coverIndex);
		if (foundTray != null) {
			cover.coverId = foundTray.coverId;
			// When isNullOrEmpty0 reports the inherited id, the incoming cover is dropped and the
			// list stays unchanged.
			if (!StringUtils.isNullOrEmpty0(cover.coverId))
				replace(cover);
		} else {
			getWriteLock();
			try {
				add(cover);
			} finally {
				releaseWriteLock();
			}
		}

	}

	public void replace(Cover cover) throws InterruptedException {
		// Removing and re-adding at the same position keeps the order of the other covers.
		int idx = indexOf(getById(cover.coverId));
		getWriteLock();
		try {
			remove(idx);
			add(idx, cover);
		} finally {
			releaseWriteLock();
		}
	}

	public Cover getByIndex(int coverIndex) throws InterruptedException {
		getReadLock();
		try {
			Iterator iterator = iterator();
			while (iterator.hasNext()) {
				Cover object = (Cover) iterator.next();
				if (object.coverIndex == coverIndex)
					return object;
			}
			return null;
		} finally {
			releaseReadLock();
		}
	}

	public Cover getById(String id) throws InterruptedException {
		getReadLock();
		try {
			Iterator iterator = iterator();
			while (iterator.hasNext()) {
				Cover object = (Cover) iterator.next();
				if (object.coverId != null && object.coverId.equals(id))
					return object;
			}
			return null;
		} finally {
			releaseReadLock();
		}
	}

	public boolean hasDoorOpen() throws InterruptedException {
		getReadLock();
		try {
			for (Cover cover : this) {
				// Covers described as a job separator, in any letter case, never count as an open
				// door.
				if (cover.coverDescription != null && cover.coverDescription.toLowerCase().contains("job separator")) {
					continue;
				}
				if (cover.coverStatus == CoverStatus.coverOpen.getValue()) {
					return true;
				}
			}
			return false;
		} finally {
			releaseReadLock();
		}
	}

	/**
	 * Only adds covers whose id is absent here; existing covers are neither updated nor removed.
	 */
	public void sync(CoverList coverList) throws InterruptedException {
		for (Cover object : coverList) {
			Cover foundCover = getById(object.coverId);
			if (foundCover == null) {
				getWriteLock(LogManager.logger.getLogSync());
				try {
					add(object);
				} finally {
					releaseWriteLock(LogManager.logger.getLogSync());
				}
			}
		}
	}

}
