package components.core.contacts;

import components.common.contacts.Contact;
import components.common.contacts.ContactTypes;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A contact that receives notification mails (supplier, manager or other); the flags tell which
 * notifications of its recipient groups it takes.
 */
@XmlRootElement
@StoreMapper.Entity
public class Recipient extends Contact {

	@ObjectPropertyChange
	public boolean receiveCounterNotifications = true;

	@ObjectPropertyChange
	public boolean receiveCounterClearings = true;

	@ObjectPropertyChange
	public boolean receiveContingentNotifications = true;

	@ObjectPropertyChange
	public boolean receiveContingentClearings = true;

	@ObjectPropertyChange
	public boolean receiveContingentWarnings = true;

	@ObjectPropertyChange
	public boolean receiveSuppliesNotifications = true;

	@ObjectPropertyChange
	public boolean receiveSuppliesOrders = true;

	@ObjectPropertyChange
	public boolean receiveSuppliesOrderNotifications = true;

	@ObjectPropertyChange
	public boolean receiveSuppliesChanges = true;

	@ObjectPropertyChange
	public boolean receiveSuppliesChangeRequests = true;

	// tickets, alerts and service requests
	@ObjectPropertyChange
	public boolean receiveTickets = true;

	@ObjectPropertyChange
	public boolean receiveNewDeviceNotifications = true;

	@ObjectPropertyChange
	public boolean receiveEventNotifications = true;

	@ObjectPropertyChange
	public boolean receiveTrayLevelNotifications = true;

	/**
	 * A new recipient is of type Other, whose defaults in setTypeDefaults are all flags true, the
	 * same as the field initialisers.
	 */
	public Recipient()
	{
		super();
		contactType = ContactTypes.Other.getValue();
	}

	public void setTypeDefaults(ContactTypes type)
	{
		contactType = type.getValue();
		setTypeDefaults();
	}

	/**
	 * Sets the flags a recipient of its contact type takes by default: a supplier the orders, supply
	 * changes and tickets, a manager all but the orders and supply changes (which go to the supplier),
	 * any other recipient all.
	 */
	public void setTypeDefaults()
	{
		// contactType is compared by its int value; for any type other than Supplier and Manager
		// both stay false and every flag is set.
		boolean supplier = contactType == ContactTypes.Supplier.getValue();
		boolean manager = contactType == ContactTypes.Manager.getValue();

		receiveCounterNotifications = !supplier;
		receiveCounterClearings = !supplier;
		receiveContingentNotifications = !supplier;
		receiveContingentClearings = !supplier;
		receiveContingentWarnings = !supplier;
		receiveSuppliesNotifications = !supplier;
		// Orders and supply changes are the only flags a manager drops, and a supplier keeps only
		// these two and tickets.
		receiveSuppliesOrders = !manager;
		receiveSuppliesOrderNotifications = !supplier;
		receiveSuppliesChanges = !manager;
		receiveSuppliesChangeRequests = !supplier;
		receiveTickets = true;
		receiveNewDeviceNotifications = !supplier;
		receiveEventNotifications = !supplier;
		receiveTrayLevelNotifications = !supplier;
	}

	/**
	 * Sets the flags from a string of '0' and '1', one a flag in the order of the notification types:
	 * counter, counter clearing, contingent, contingent clearing, contingent warning, supplies level,
	 * supplies order, supplies ordered, supplies change, supplies change request, ticket, new device,
	 * event, tray level. Flags past the end of the string stay as they are.
	 */
	public void setTypeFlags(String flags)
	{
		// The array starts from the current values, so flags past the end of the string keep their
		// value. Any character other than '1' clears a flag, and characters past the fourteenth
		// are ignored. For example, "01" clears counter notifications, sets counter clearings and
		// leaves the other twelve as they were.
		boolean[] values = new boolean[] { receiveCounterNotifications, receiveCounterClearings,
				receiveContingentNotifications, receiveContingentClearings, receiveContingentWarnings,
				receiveSuppliesNotifications, receiveSuppliesOrders, receiveSuppliesOrderNotifications,
				receiveSuppliesChanges, receiveSuppliesChangeRequests, receiveTickets,
				receiveNewDeviceNotifications, receiveEventNotifications, receiveTrayLevelNotifications };

		for (int i = 0; i < flags.length() && i < values.length; i++)
			values[i] = flags.charAt(i) == '1';

		// The indices must follow the array order above and the order in the method comment.
		receiveCounterNotifications = values[0];
		receiveCounterClearings = values[1];
		receiveContingentNotifications = values[2];
		receiveContingentClearings = values[3];
		receiveContingentWarnings = values[4];
		receiveSuppliesNotifications = values[5];
		receiveSuppliesOrders = values[6];
		receiveSuppliesOrderNotifications = values[7];
		receiveSuppliesChanges = values[8];
		receiveSuppliesChangeRequests = values[9];
		receiveTickets = values[10];
		receiveNewDeviceNotifications = values[11];
		receiveEventNotifications = values[12];
		receiveTrayLevelNotifications = values[13];
	}

	/**
	 * The record timestamp only ever moves forward: an earlier timestamp leaves it as it is.
	 */
	public void updateMaxTimestamp(Timestamp timestamp)
	{
		if (recordTimestamp == null || recordTimestamp.before(timestamp))
			recordTimestamp = timestamp;
	}

	/**
	 * Any of the first four checks forces a sync: force, no sync yet, no record timestamp, or a
	 * record newer than the last sync. Otherwise only a recorded change counts.
	 */
	public boolean needsSync(boolean force, ObjectChangesList changeList, Timestamp syncTimestamp) throws InterruptedException
	{
		if (force)
			return true;

		if (syncTimestamp == null)
			return true;

		if (recordTimestamp == null)
			return true;

		// The record must be strictly later; equal to the sync timestamp is not enough.
		if (recordTimestamp.compareTo(syncTimestamp) > 0)
			return true;

		// The changes are looked up under the runtime class's simple name, which is "Recipient"
		// only for this class itself.
		return changeList.hasChange(this.contactId, this.getClass().getSimpleName());
	}

	public boolean syncPropertyChanges(Recipient remoteObject, ObjectChangesList remoteChanges, ObjectChangesList localChanges) throws Exception
	{
		// The changes of each side are fetched under that side's own contactId.
		return ObjectChangesList.syncPropertyChanges(
								remoteObject,
								remoteChanges.getMaxChanges(remoteObject.contactId, "Recipient"),
								this,
								localChanges.getMaxChanges(this.contactId, "Recipient") );
	}
}
