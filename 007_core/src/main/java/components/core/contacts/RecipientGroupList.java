/*
 * Keeps an agent's recipient groups in a lock-guarded list, with lookups by id and name, XML
 * persistence in RecipientGroups.xml and a two-way merge with another agent's list. Reads take the
 * read lock and changes take the write lock, while load and save are synchronized instead. Sync
 * drives the per-group merge in RecipientGroup and then stores the merged remote object in place
 * of the local one.
 */
package components.core.contacts;

import components.base.locking.ReadWriteLockList;
import components.base.mapper.XMLMapper;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IAgentHandlers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
@XmlSeeAlso({RecipientGroup.class,ReadWriteLockList.class})
public class RecipientGroupList extends ReadWriteLockList<RecipientGroup> {
	
    @XmlElement(name="recipientGroup")
    public List<RecipientGroup> getRecipientGroups(){
        return (this);
    }    

	// Linear scan returning the first match or null; each stored group needs a non-null groupId
	// because equals is called on it.
	public RecipientGroup getById(String groupId) throws InterruptedException
	{
	    getReadLock();
	    try{
    		for (RecipientGroup g : this)
    		{
    			if (g.groupId.equals(groupId))
    				return g;
    		}
    		return null;
	    }
	    finally{
	        releaseReadLock();
	    }
	}

	public RecipientGroup getByName(String groupName) throws InterruptedException
	{
        getReadLock();
        try{
    		for (RecipientGroup g : this)
    		{
    			if (g.groupName.equals(groupName))
    				return g;
    		}
    		return null;
        }
        finally{
            releaseReadLock();
        }
	}	

	// Lowercases both names with the default locale before comparing them.
	public RecipientGroup getByNameCI(String groupName) throws InterruptedException
	{
        getReadLock();
        try{
    		for (RecipientGroup g : this)
    		{
    			if (g.groupName.toLowerCase().equals(groupName.toLowerCase()))
    				return g;
    		}
    		return null;
        }
        finally{
            releaseReadLock();
        }
	}	

	// Position in iteration order, or -1 when no group has the id.
	public int getIdxById(String groupId) throws InterruptedException
	{
	    getReadLock();
	    try{
    		int idx = 0;
    		for (RecipientGroup g : this)
    		{
    			if (g.groupId.equals(groupId))
    				return idx;
    
    			idx++;
    		}
    		return -1;
	    }
	    finally{
	        releaseReadLock();
	    }
	}

	// Returns a new list holding the same group objects, matched through hasRecipient, so the list
	// itself can be changed without affecting this one.
	public RecipientGroupList getByRecipeintId(String contactId) throws InterruptedException
	{
		RecipientGroupList result = new RecipientGroupList();
		
		getReadLock();
		try{
    		for (RecipientGroup g : this)
    		{
    			if (g.hasRecipient(contactId)) {
    				result.add(g);
    			}
    		}
		}
		finally{
		    releaseReadLock();
		}
    	return result;
	}

	// The lookup takes and releases the read lock before the write lock is taken for the removal;
	// an unknown id changes nothing.
	public void removeById(String groupId) throws InterruptedException
	{
		RecipientGroup g = getById(groupId);
		getWriteLock();
		try{
    		if (g != null)
    		{
    			remove(g);
    		}
		}
		finally{
		    releaseWriteLock();
		}
	}

	// Keeps list order by putting the new group at the index of the stored group with the same
	// groupId, and returns the object it displaced.
	public RecipientGroup replace(RecipientGroup group) throws InterruptedException
	{
	    RecipientGroup old = null;
		getWriteLock();
        try{
            old = getById(group.groupId);
            int idx = indexOf( old );
            remove( idx );
            add( idx, group );
        }
        finally{
            releaseWriteLock();
        }
	    return old;
	}

	public void removeRecipient(Recipient recipient) throws Exception
	{
		getWriteLock();
		try{
    		for (RecipientGroup group : this)
    		{
    			group.removeRecipient(recipient);
    		}
		}
		finally{
		    releaseWriteLock();
		}
	}

	public void sortByName() throws InterruptedException 
	{
		getWriteLock();
		try{
			Collections.sort(this, new Comparator<RecipientGroup>() {
				@Override
				public int compare(RecipientGroup o1, RecipientGroup o2) {
			        return o1.groupName.compareToIgnoreCase( o2.groupName );
				}
			});
		}
		finally{
			releaseWriteLock();
		}
	}	

	// Appends the file's groups to whatever the list already holds. If the file is absent it
	// returns false and leaves the list as it is.
	public synchronized boolean load(String ressourcePath) throws XMLStreamException, IOException
	{
		String fileName = ressourcePath + "/RecipientGroups.xml";
		if (Files.exists(Paths.get(fileName, new String[0]), new LinkOption[] { LinkOption.NOFOLLOW_LINKS })) 
		{
			addAll(XMLMapper.fromXMLFile(fileName, RecipientGroupList.class));
			return true;
		}
		return false;
	}	
	
	public synchronized void save(String ressourcePath) throws XMLStreamException, IOException
	{
		String fileName = ressourcePath + "/RecipientGroups.xml";
		XMLMapper.toXMLFile(this, fileName);
	}

	// New list of the groups whose needsSync is true, in list order.
	public RecipientGroupList getUnsynced(boolean force, ObjectChangesList changeList, Timestamp syncTimestamp) throws InterruptedException
	{
		getReadLock();
		try
		{
			RecipientGroupList resultList = new RecipientGroupList();
			for (RecipientGroup c : this){
				if (!c.needsSync(force, changeList, syncTimestamp))
					continue;
	
				resultList.add(c);
			}
			return resultList;
		}
		finally{
			releaseReadLock();
		}
	}

	// Remote deletions first delete the matching local groups through the contact handler. Local
	// deletions are then removed from remoteList so they are not merged back. Each remaining
	// remote group is either appended as new or merged with the local one and stored in its place.
	// Deletion failures go to AgentErrorHandler and the loop continues.
	public void Sync(RecipientGroupList remoteList, ObjectChangesList localChanges, ObjectChangesList remoteChanges, IAgentHandlers agentHandler) throws Exception 
	{
		for (ObjectChange item : remoteChanges.getDeletions("RecipientGroup")) {
			RecipientGroup object = null;
			try {
				object = getById(item.objectId);
				if (object != null) {
					agentHandler.getContactHandler().deleteRecipientGroup(object);
				}
			} catch (Exception e) {
				AgentErrorHandler.handleException(e);
			}
		}

		if (remoteList != null)
		{
			for (ObjectChange item : localChanges.getDeletions("RecipientGroup")) {
				RecipientGroup object = null;
				try {
					object = remoteList.getById(item.objectId);
					if (object != null) {
						remoteList.remove(object);
					}
				} catch (Exception e) {
					AgentErrorHandler.handleException(e);
				}
			}

			for (RecipientGroup remote : remoteList)
			{
				RecipientGroup local = getById(remote.groupId);
				if (local == null) {
					// A new group keeps only members whose contacts exist here; each removal also
					// sets its recordTimestamp to now.
					for( String id: remote.getRecipientIds())
					{
						if( agentHandler.getContactHandler().getRecipients().getById( id ) == null)
							remote.removeRecipient( id );
					}
					
					getWriteLock();
					try{
						this.add(remote );
					}
					finally{
						releaseWriteLock();
					}
					continue;
				}	
				
				// Called on remote with local as its argument, so remote receives the merged
				// membership. If anything changed, its timestamp is raised to at least the local
				// one before it replaces local.
				if (remote.syncPropertyChanges(local, localChanges, remoteChanges))
					remote.updateMaxTimestamp(local.recordTimestamp);
				
				// remove all assigned ids from remote that are deleted meanwhile locally
				for( String id: remote.getRecipientIds())
				{
					if( agentHandler.getContactHandler().getRecipients().getById( id ) == null)
						remote.removeRecipient( id );
				}
					
				this.replace( remote );	
			}
		}		
	}
}
