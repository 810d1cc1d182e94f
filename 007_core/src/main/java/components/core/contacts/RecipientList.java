/*
 * Keeps the recipients of notifications in a read/write-locked list, persists it to Recipients.xml
 * and merges it with a remote copy. Reads run under the read lock, and reordering or replacing
 * under the write lock. Sync passes remotely deleted recipients to the contact handler and strips
 * local deletions from the remote list. It then adds each remote recipient unknown here, and
 * replaces each known one after merging its properties.
 */
package components.core.contacts;

import components.base.locking.ReadWriteLockList;
import components.base.mapper.XMLMapper;
import components.common.contacts.ContactTypes;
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
@XmlSeeAlso({Recipient.class,ReadWriteLockList.class})
public class RecipientList extends ReadWriteLockList<Recipient> {

	// JAXB writes one recipient element per entry.
	@XmlElement(name="recipient")
	public List<Recipient> getRecipients(){
		return (this);
	}

	// Returns the first entry with an equal contactId, or null. Each entry needs a non-null
	// contactId.
	public Recipient getById(String contactId) throws InterruptedException
	{
		getReadLock();
		try{
			for (Recipient r : this)
			{
				if (r.contactId.equals(contactId))
					return r;
			}
			return null;
		}
		finally{
			releaseReadLock();
		}
	}

	// Compares the numeric contact type value. The result is a new list of the same objects, and
	// it is empty if none match.
	public RecipientList getByType(ContactTypes type) throws InterruptedException
	{
		RecipientList result = new RecipientList();

		getReadLock();
		try{
			for (Recipient r : this)
			{
				if (r.contactType == type.getValue())
					result.add(r);
			}
		}
		finally{
			releaseReadLock();
		}
		return result;
	}

	/**
	 * The recipient of the same type and name (first and second name, case ignored), or null.
	 */
	public Recipient findEqual(Recipient recipient) throws InterruptedException
	{
		getReadLock();
		try{
			for (Recipient r : this)
			{
				// Null names count as empty and surrounding spaces are trimmed. So name1 " Office"
				// matches "office", and a null name2 matches "".
				if (r.contactType == recipient.contactType
						&& nvl(r.name1).trim().equalsIgnoreCase(nvl(recipient.name1).trim())
						&& nvl(r.name2).trim().equalsIgnoreCase(nvl(recipient.name2).trim()))
					return r;
			}
			return null;
		}
		finally{
			releaseReadLock();
		}
	}

	private static String nvl(String s)
	{
		return s == null ? "" : s;
	}

	public void removeById(String contactId) throws InterruptedException
	{
		Recipient r = getById(contactId);
		getWriteLock();
		try{
			if (r != null)
			{
				remove(r);
			}
		}
		finally{
			releaseWriteLock();
		}
	}

	// Needs an entry with the same contactId; without one, indexOf gives -1 and remove(-1) throws.
	// The new object keeps the old one's position.
	public Recipient replace(Recipient recipient) throws InterruptedException
	{
		Recipient old = null;
		getWriteLock();
		try{
			old = getById(recipient.contactId);
			int idx = indexOf( old );
			remove( idx );
			add( idx, recipient );
		}
		finally{
			releaseWriteLock();
		}
		return old;
	}

	// by contact type, then by name
	public void sortByTypeName() throws InterruptedException
	{
		// Sorts in place under the write lock: lower type values first, then fqName without regard
		// to case. For example, type 1 "b" comes before type 2 "a", and type 1 "A" comes before
		// type 1 "b".
		getWriteLock();
		try{
			Collections.sort(this, new Comparator<Recipient>() {
				@Override
				public int compare(Recipient o1, Recipient o2) {
					if (o1.contactType != o2.contactType)
						return o1.contactType < o2.contactType ? -1 : 1;
					return o1.fqName().compareToIgnoreCase( o2.fqName() );
				}
			});
		}
		finally{
			releaseWriteLock();
		}
	}

	public synchronized boolean load(String ressourcePath) throws XMLStreamException, IOException
	{
		String fileName = ressourcePath + "/Recipients.xml";
		if (Files.exists(Paths.get(fileName, new String[0]), new LinkOption[] { LinkOption.NOFOLLOW_LINKS })) 
		{
			// Entries are appended to those already held, so loading twice gives duplicates. If no
			// file exists, the method returns false.
			addAll(XMLMapper.fromXMLFile(fileName, RecipientList.class));
			return true;
		}
		return false;
	}	
	
	public synchronized void save(String ressourcePath) throws XMLStreamException, IOException
	{
		String fileName = ressourcePath + "/Recipients.xml";
		XMLMapper.toXMLFile(this, fileName);
	}

	// Returns a new list of the same Recipient objects for which needsSync is true; force takes
	// every entry.
	public RecipientList getUnsynced(boolean force, ObjectChangesList changeList, Timestamp syncTimestamp) throws InterruptedException
	{
		getReadLock();
		try
		{
			RecipientList resultList = new RecipientList();
			for (Recipient r : this){
				if (!r.needsSync(force, changeList, syncTimestamp))
					continue;

				resultList.add(r);
			}
			return resultList;
		}
		finally{
			releaseReadLock();
		}
	}

	public void Sync(RecipientList remoteList, ObjectChangesList localChanges, ObjectChangesList remoteChanges, IAgentHandlers agentHandler) throws Exception 
	{
		// Each deletion is only handed to deleteRecipient. A failure is handled per item, so the
		// later deletions still run.
		for (ObjectChange item : remoteChanges.getDeletions("Recipient")) {
			Recipient object = null;
			try {
				object = getById(item.objectId);
				if (object != null) {
					agentHandler.getContactHandler().deleteRecipient(object);
				}
			} catch (Exception e) {
				AgentErrorHandler.handleException(e);
			}
		}

		if (remoteList != null)
		{
			// This must run before the merge loop, or locally deleted recipients would be added
			// back.
			for (ObjectChange item : localChanges.getDeletions("Recipient")) {
				Recipient object = null;
				try {
					object = remoteList.getById(item.objectId);
					if (object != null) {
						remoteList.remove(object);
					}
				} catch (Exception e) {
					AgentErrorHandler.handleException(e);
				}
			}

			for (Recipient remote : remoteList)
			{
				Recipient local = getById(remote.contactId);
				if (local == null) {
					getWriteLock();
					try{
						this.add(remote);
					}
					finally{
						releaseWriteLock();
					}
					// A new recipient is taken over as it is, without a property merge.
					continue;
				}

				// A true result from the merge also lets the remote object take the local
				// timestamp if that one is later.
				if (remote.syncPropertyChanges(local, localChanges, remoteChanges))
					remote.updateMaxTimestamp(local.recordTimestamp);

				this.replace(remote);
			}
		}
	}
}
