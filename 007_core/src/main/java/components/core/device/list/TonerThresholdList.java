/*
 * Holds a device's toner threshold values in a lockable list, with lookups by id, SOAP id,
 * equality and threshold type. Both add overloads give any element lacking an id a fresh one, so
 * the id lookups can rely on it. Sync merges a remote copy using two change logs, while save and
 * load write the list to, or refresh it from, an XML file and report failure by logging and
 * returning false.
 */
package components.core.device.list;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.locking.ReadWriteLockList;
import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.base.utils.StringUtils;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.core.device.TonerThresholdValue;
import components.core.device.enums.ThresholdTypes;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class TonerThresholdList extends ReadWriteLockList<TonerThresholdValue> {
	/**
	 * Linear scan that returns the first element whose thresholdId equals the argument, or null;
	 * each element needs a non-null id, which add supplies.
	 */
	public synchronized TonerThresholdValue getById(String thresholdId) {
		for (TonerThresholdValue t : this) {
			if (t.thresholdId.equals(thresholdId))
				return t;
		}
		return null;
	}

	public synchronized TonerThresholdValue getBySoapId(int soapId) {
		for (TonerThresholdValue t : this) {
			if (t.thresholdSoapId == soapId)
				return t;
		}
		return null;
	}

	public synchronized TonerThresholdValue getByValue(TonerThresholdValue tv) {
		for (TonerThresholdValue t : this) {
			if (t.equals(tv))
				return t;
		}
		return null;
	}

	/**
	 * Unlike getByValue, this collects every match, and it returns an empty list rather than null
	 * when nothing matches.
	 */
	public synchronized List<TonerThresholdValue> getAllByValue(TonerThresholdValue tv) {
		List<TonerThresholdValue> res = new ArrayList<TonerThresholdValue>();
		for (TonerThresholdValue t : this) {
			if (t.equals(tv))
				res.add(t);
		}
		return res;
	}

	/**
	 * Removes only the first element with that id; an unknown id is ignored.
	 */
	public synchronized void removeById(String groupId) {
		TonerThresholdValue g = getById(groupId);
		if (g != null) {
			this.remove(g);
		}
	}

	/**
	 * Filters on the type's integer value; the result is a new list holding the same element
	 * objects, so edits to them show in both lists.
	 */
	public synchronized TonerThresholdList getByType(ThresholdTypes type) {
		TonerThresholdList res = new TonerThresholdList();
		for (TonerThresholdValue t : this) {
			if (t.thresholdType == type.getValue())
				res.add(t);
		}
		return res;

	}

	public synchronized boolean contains(TonerThresholdValue tv) {
		for (TonerThresholdValue t : this) {
			if (t.equals(tv))
				return true;
		}
		return false;
	}

	private synchronized String getNewId() {
		return StringUtils.getUUDIString();
	}

	@Override
	public synchronized void add(int index, TonerThresholdValue element) {
		// A null or empty id is replaced before insertion; an existing id is kept.
		if (StringUtils.isNullOrEmpty0(element.thresholdId))
			element.thresholdId = getNewId();
		super.add(index, element);
	}

	@Override
	public synchronized boolean add(TonerThresholdValue element) {
		if (StringUtils.isNullOrEmpty0(element.thresholdId))
			element.thresholdId = getNewId();
		return super.add(element);
	}

	/**
	 * Order matters: remote deletions are applied to both lists first, then local deletions to the
	 * remote list, and only then are remote items merged, so a deleted item is not re-added below.
	 * A null remoteList only applies remote deletions locally.
	 */
	public void Sync(TonerThresholdList remoteList, ObjectChangesList localChanges, ObjectChangesList remoteChanges)
			throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {

		// First process deletions
		for (ObjectChange item : remoteChanges.getDeletions("TonerThresholdValue")) {
			TonerThresholdValue object = null;

			// Remove local item
			object = this.getById(item.objectId);
			if (object != null) {
				this.remove(object);
			}

			// Remove remote item
			object = remoteList != null ? remoteList.getById(item.objectId) : null;
			if (object != null) {
				remoteList.remove(object);
			}
		}

		if (remoteList != null) {
			// First process deletions
			for (ObjectChange item : localChanges.getDeletions("TonerThresholdValue")) {
				TonerThresholdValue object = null;

				// Remove remote item
				object = remoteList.getById(item.objectId);
				if (object != null) {
					remoteList.remove(object);
				}
			}

			for (TonerThresholdValue remote : remoteList) {
				// Items are matched by thresholdId; a known item is reconciled property by
				// property using the highest recorded change from each side.
				TonerThresholdValue local = this.getById(remote.thresholdId);

				// Add if not found
				if (local == null) {
					// A remote item unknown locally is taken over as is and keeps its id, because
					// add fills only missing ids.
					this.add(remote);
				} else {
					// Sync
					ObjectChangesList.syncPropertyChanges(local,
							localChanges.getMaxChanges(local.thresholdId, "TonerThresholdValue"), remote,
							remoteChanges.getMaxChanges(local.thresholdId, "TonerThresholdValue"));
				}

			}
		}
	}

	public synchronized boolean save(String path, String fileName) {
		try {
			XMLMapper.toXMLFile(this, Paths.get(path, fileName).toString());
			return true;
		} catch (Exception e) {
			LogManager.logger.getLog().severe("Failed to save TonerThresholdList: " + fileName);
			return false;
		}
	}

	public synchronized boolean load(String path, String fileName) {
		// A missing file returns false and leaves the list unchanged; the existence check does not
		// follow symbolic links.
		if (Files.exists(Paths.get(path, fileName, ""), LinkOption.NOFOLLOW_LINKS)) {
			try {
				XMLMapper.updateFromXMLFile(Paths.get(path, fileName, "").toString(), this);
				return true;
			} catch (Exception e) {
				LogManager.logger.getLog().severe("Failed to load TonerThresholdList: " + fileName);
				return false;
			}
		} else
			return false;
	}
}
