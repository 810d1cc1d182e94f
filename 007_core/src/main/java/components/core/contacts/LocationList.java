/*
 * Keeps the locations in a read/write-locked list and merges them with a remote copy. Lookups by
 * contactId run under the read lock, and changes to the list under the write lock. getUnsynced
 * collects the entries a sync has to send. Sync first hands remote deletions to the contact
 * handler and drops local deletions from the remote list. It then adds or replaces each remote
 * entry, returns all of them, and points matching thin agent clients at the new objects.
 */
package components.core.contacts;

import components.base.locking.ReadWriteLockList;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IAgentHandlers;
import components.core.thinagent.ThinAgentClient;
import components.core.thinagent.ThinAgentClientList;

import java.sql.Timestamp;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlRootElement
@XmlSeeAlso({Location.class,ReadWriteLockList.class})
public class LocationList extends ReadWriteLockList<Location> {

	// JAXB writes the list itself, one location element per entry.
	@XmlElement(name="location")
	public List<Location> getLocations(){
		return (this);
	}

	// Linear search that returns the first entry with an equal contactId, or null. Every entry
	// needs a non-null contactId, since equals is called on it.
	public Location getById(String contactId) throws InterruptedException
	{
		getReadLock();
		try{
			for (Location l : this)
			{
				if (l.contactId.equals(contactId))
					return l;
			}
			return null;
		}
		finally{
			releaseReadLock();
		}
	}

	public void removeById(String contactId) throws InterruptedException
	{
		Location l = getById(contactId);
		getWriteLock();
		try{
			if (l != null)
			{
				remove(l);
			}
		}
		finally{
			releaseWriteLock();
		}
	}

	// The list must hold an entry with the same contactId; without one, indexOf gives -1 and
	// remove(-1) throws. The new entry takes the old one's position, and the old one is returned.
	public Location replace(Location location) throws InterruptedException
	{
		Location old = null;
		getWriteLock();
		try{
			old = getById(location.contactId);
			int idx = indexOf( old );
			remove( idx );
			add( idx, location );
		}
		finally{
			releaseWriteLock();
		}
		return old;
	}

	// Builds a new list of the same Location objects for which needsSync is true; with force set,
	// every entry is taken.
	public LocationList getUnsynced(boolean force, ObjectChangesList changeList, Timestamp syncTimestamp) throws InterruptedException
	{
		getReadLock();
		try
		{
			LocationList resultList = new LocationList();
			for (Location l : this){
				if (!l.needsSync(force, changeList, syncTimestamp))
					continue;

				resultList.add(l);
			}
			return resultList;
		}
		finally{
			releaseReadLock();
		}
	}

	/**
	 * Applies the remote deletions and changes; returns the locations taken over from the remote list.
	 * Thin agent clients at one of them get the new location object.
	 */
	public LocationList Sync(LocationList remoteList, ObjectChangesList localChanges, ObjectChangesList remoteChanges, IAgentHandlers agentHandler, ThinAgentClientList thinAgents) throws Exception
	{
		LocationList changed = new LocationList();

		// A remote deletion is only passed to the contact handler's deleteLocation; this loop does
		// not remove the entry itself. A failure is handled per item, so the remaining deletions
		// still run.
		for (ObjectChange item : remoteChanges.getDeletions("Location")) {
			Location object = null;
			try {
				object = getById(item.objectId);
				if (object != null) {
					agentHandler.getContactHandler().deleteLocation(object);
				}
			} catch (Exception e) {
				AgentErrorHandler.handleException(e);
			}
		}

		if (remoteList != null)
		{
			// Locally deleted entries are dropped from the remote list before the merge loop, so
			// that loop does not add them back.
			for (ObjectChange item : localChanges.getDeletions("Location")) {
				Location object = null;
				try {
					object = remoteList.getById(item.objectId);
					if (object != null) {
						remoteList.remove(object);
					}
				} catch (Exception e) {
					AgentErrorHandler.handleException(e);
				}
			}

			for (Location remote : remoteList)
			{
				Location local = getById(remote.contactId);
				if (local == null) {
					getWriteLock();
					try{
						this.add(remote);
					}
					finally{
						releaseWriteLock();
					}
				}
				else {
					// When the property merge returns true, the remote entry also takes the local
					// timestamp if that one is later.
					if (remote.syncPropertyChanges(local, localChanges, remoteChanges))
						remote.updateMaxTimestamp(local.recordTimestamp);

					this.replace(remote);
				}
				// Both newly added and replaced entries end up in the returned list.
				changed.add(remote);

				// A client whose locationId equals the contactId gets the new object, so it no
				// longer holds the replaced one.
				if (thinAgents != null && thinAgents.getClients() != null)
				{
					for (ThinAgentClient client : thinAgents.getClients())
					{
						if (remote.contactId.equals(client.locationId))
							client.location = remote;
					}
				}
			}
		}
		return changed;
	}
}
