/*
 * Base for contacts that carry a list of user logins and are stored as an XML file named after
 * their runtime class. needsSync and syncPropertyChanges key changes by contactId and the runtime
 * simple class name, so each subclass is tracked under its own name.
 */
package components.core.contacts;

import components.base.mapper.XMLMapper;
import components.common.backend.login.UserLogin;
import components.common.contacts.Contact;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChangesList;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.sql.Timestamp;

import javax.xml.stream.XMLStreamException;

/**
 * A contact with the logins of its users (the client and the customer), kept in <i>ClassName</i>.xml.
 */
public abstract class LoginContact extends Contact {

	@StoreMapper.ColumnIgnore
	public UserLoginList logins = new UserLoginList();

	/**
	 * Keeps the later of the two times. With 10:00 stored and 11:00 given, it becomes 11:00; with
	 * 12:00 stored, it stays 12:00.
	 */
	public void updateMaxTimestamp(Timestamp timestamp)
	{
		if (recordTimestamp == null || recordTimestamp.before(timestamp))
			recordTimestamp = timestamp;
	}

	// the logins travel with the contact, so a changed login makes it sync too
	public boolean needsSync(boolean force, ObjectChangesList changeList, Timestamp syncTimestamp) throws InterruptedException
	{
		// Checks run in this order: force, no last sync time, no record time, a record time after
		// the last sync, any login that needs a sync, and finally a recorded change of this
		// contact.
		if (force)
			return true;

		if (syncTimestamp == null)
			return true;

		if (recordTimestamp == null)
			return true;

		if (recordTimestamp.compareTo(syncTimestamp) > 0)
			return true;

		for (UserLogin login : logins)
		{
			if (login.needsSync(force, changeList, syncTimestamp))
				return true;
		}

		return changeList.hasChange(this.contactId, this.getClass().getSimpleName());
	}

	/**
	 * Merges the properties of both objects using each side's latest recorded changes. Callers
	 * treat a true result as the reason to raise the timestamp.
	 */
	public boolean syncPropertyChanges(LoginContact remoteObject, ObjectChangesList remoteChanges, ObjectChangesList localChanges) throws Exception
	{
		return ObjectChangesList.syncPropertyChanges(
								remoteObject,
								remoteChanges.getMaxChanges(remoteObject.contactId, getClass().getSimpleName()),
								this,
								localChanges.getMaxChanges(this.contactId, getClass().getSimpleName()) );
	}

	public synchronized boolean load(String ressourcePath) throws XMLStreamException, IOException
	{
		String fileName = ressourcePath + "/" + getClass().getSimpleName() + ".xml";
		// With NOFOLLOW_LINKS, a link is checked itself rather than its target. If no file exists,
		// the method returns false and leaves the object unchanged; otherwise the XML is read into
		// this instance.
		if (Files.exists(Paths.get(fileName, new String[0]), new LinkOption[] { LinkOption.NOFOLLOW_LINKS })) 
		{
			XMLMapper.updateFromXMLFile(fileName, this);
			return true;
		}
		return false;
	}	
	
	/**
	 * Overwrites the same file that load reads.
	 */
	public synchronized void save(String ressourcePath) throws XMLStreamException, IOException
	{
		String fileName = ressourcePath + "/" + getClass().getSimpleName() + ".xml";
		XMLMapper.toXMLFile(this, fileName);
	}
}
