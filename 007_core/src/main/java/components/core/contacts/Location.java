/*
 * Keeps a location contact's record timestamp at the latest value seen, decides whether the
 * location needs syncing, and merges its property changes with a remote copy through
 * ObjectChangesList.
 */
package components.core.contacts;

import components.common.contacts.Contact;
import components.common.contacts.ContactTypes;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChangesList;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A site of the customer that devices and device groups stand at.
 */
@XmlRootElement
@StoreMapper.Entity
public class Location extends Contact {

	public Location()
	{
		super();
		contactType = ContactTypes.Location.getValue();
	}

	public void updateMaxTimestamp(Timestamp timestamp)
	{
		// Keeps the later time: with 10:00 stored, a call with 09:00 leaves 10:00, and a call with
		// 11:00 stores 11:00.
		if (recordTimestamp == null || recordTimestamp.before(timestamp))
			recordTimestamp = timestamp;
	}

	/**
	 * Checks in order: force, then a missing sync or record timestamp, then a record newer than
	 * the last sync; only when none of these holds is the change list asked.
	 */
	public boolean needsSync(boolean force, ObjectChangesList changeList, Timestamp syncTimestamp) throws InterruptedException
	{
		if (force)
			return true;

		if (syncTimestamp == null)
			return true;

		if (recordTimestamp == null)
			return true;

		if (recordTimestamp.compareTo(syncTimestamp) > 0)
			return true;

		// Looks up changes under this contact's id and its class's simple name.
		return changeList.hasChange(this.contactId, this.getClass().getSimpleName());
	}

	public boolean syncPropertyChanges(Location remoteObject, ObjectChangesList remoteChanges, ObjectChangesList localChanges) throws Exception
	{
		return ObjectChangesList.syncPropertyChanges(
								remoteObject,
								remoteChanges.getMaxChanges(remoteObject.contactId, "Location"),
								this,
								localChanges.getMaxChanges(this.contactId, "Location") );
	}
}
