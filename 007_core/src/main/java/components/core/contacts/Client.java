package components.core.contacts;

import components.common.contacts.ContactTypes;
import components.common.mapper.StoreMapper;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The client (dealer) the agent runs for, with the logins of its users.
 */
@XmlRootElement
@StoreMapper.Entity
public class Client extends LoginContact {

	public Client()
	{
		super();
		contactType = ContactTypes.Client.getValue();
	}
}
