package components.core.contacts;

import components.base.mapper.XMLMapper;
import components.common.backend.login.UserLogin;
import components.common.contacts.Contact;
import components.common.contacts.ContactTypes;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChangesList;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

/**
 * The customer whose devices the agent watches, with the logins of its users.
 */
@XmlRootElement
@StoreMapper.Entity
public class Customer extends Contact {

	@StoreMapper.ColumnIgnore
	public UserLoginList logins = new UserLoginList();

	public Customer()
	{
		super();
		contactType = ContactTypes.Customer.getValue();
	}

	public void updateMaxTimestamp(Timestamp timestamp)
	{
		if (recordTimestamp.before(timestamp))
			recordTimestamp = timestamp;
	}

	// the logins travel with the customer, so a changed login makes it sync too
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

		for (UserLogin login : logins)
		{
			if (login.needsSync(force, changeList, syncTimestamp))
				return true;
		}

		return changeList.hasChange(this.contactId, this.getClass().getSimpleName());
	}

	public boolean syncPropertyChanges(Customer remoteObject, ObjectChangesList remoteChanges, ObjectChangesList localChanges) throws Exception
	{
		return ObjectChangesList.syncPropertyChanges(
								remoteObject,
								remoteChanges.getMaxChanges(remoteObject.contactId, "Customer"),
								this,
								localChanges.getMaxChanges(this.contactId, "Customer") );
	}

	public synchronized boolean load(String ressourcePath) throws XMLStreamException, IOException
	{
		String fileName = ressourcePath + "/Customer.xml";
		if (Files.exists(Paths.get(fileName, new String[0]), new LinkOption[] { LinkOption.NOFOLLOW_LINKS })) 
		{
			XMLMapper.updateFromXMLFile(fileName, this);
			return true;
		}
		return false;
	}	
	
	public synchronized void save(String ressourcePath) throws XMLStreamException, IOException
	{
		String fileName = ressourcePath + "/Customer.xml";
		XMLMapper.toXMLFile(this, fileName);
	}
}
