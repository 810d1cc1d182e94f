package components.core.contacts;

import components.common.contacts.ContactTypes;
import components.common.mapper.StoreMapper;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The customer whose devices the agent watches, with the logins of its users.
 */
@XmlRootElement
@StoreMapper.Entity
public class Customer extends LoginContact {

	public Customer()
	{
		super();
		contactType = ContactTypes.Customer.getValue();
	}
}
