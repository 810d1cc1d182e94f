/*
 * Models a named group of one agent's contacts. Member contact ids are stored as a bracketed,
 * comma-separated list of quoted ids in assignedContacts, and the agent's contact handler turns
 * them into Recipient objects when asked. Every membership query and edit goes through
 * getRecipientIds, which parses that string, and each edit rebuilds the string from scratch. The
 * getRecipients family filters the resolved members by per-recipient opt-in flags. needsSync,
 * buildChangesList and syncPropertyChanges compare and merge a group with another agent's copy,
 * using recordTimestamp and change lists.
 */
package components.core.contacts;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.base.utils.StringUtils;
import components.common.mapper.StoreMapper;
import components.common.notifications.NotificationTypes;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.core.locale.ThreadLocalizer;
import components.core.manager.AgentManager;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
public class RecipientGroup extends ReadWriteLockObject{
	/**
	 * Chooses which contact handler resolves member ids; every lookup in this class passes it to
	 * AgentManager, so it must be set before any getRecipients call.
	 */
	public String agentId;

	/**
	 * Compared as a string in getRecipients, so the ids "-99" and "-98" take the special branches
	 * there; it also keys the change-list lookups during sync.
	 */
	public String groupId;

	@ObjectPropertyChange
	public String groupName;

	@ObjectPropertyChange
	public boolean isDefaultService = false;
	
	@ObjectPropertyChange
	public boolean isDefaultSupply = false;
	
	@ObjectPropertyChange
	public boolean isDefaultManager = false;

	/**
	 * Sent to JSON clients alongside groupName, after passing groupName through translateDefaults
	 * of the localizer from ThreadLocalizer.getRestLocalizer().
	 */
	@JsonProperty
	public String getLocGroupName()
	{
		return ThreadLocalizer.getRestLocalizer().translateDefaults( groupName );
	}
	
	@ObjectPropertyChange
	public boolean publicGroup = true;

	/**
	 * Membership store, e.g. ["a","b"]; the initial "[]" parses to no ids. Parsing strips all
	 * quotes and brackets and splits on commas, so ids must not contain those characters.
	 */
	public String assignedContacts = "[]";

	/**
	 * Compared by needsSync; removeRecipient sets it to now and updateMaxTimestamp can only move
	 * it forward.
	 */
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

	/**
	 * For "-99" or "-98" the list holds just the single recipient the contact handler returns, and
	 * assignedContacts is ignored. Otherwise each parsed id is looked up, and ids with no matching
	 * recipient are dropped, so the result can be shorter than getRecipientIds(). No opt-in or
	 * mail check applies.
	 */
	@JsonIgnore
	public RecipientList getRecipients() throws InterruptedException
	{
		RecipientList list = new RecipientList();
		// special group ids resolve to the sync recipients
		if (groupId.equals(String.valueOf(-99)))
		{
			list.add(AgentManager.getInstance().getContactHandler(agentId).getSyncRecipient());
		}
		else if (groupId.equals(String.valueOf(-98)))
		{
			list.add(AgentManager.getInstance().getContactHandler(agentId).getSyncReceiveRecipient());
		}
		else {
			for (String contactId : getRecipientIds()) {
				if (StringUtils.isNullOrEmpty0(contactId))
					continue;

				Recipient recipient = AgentManager.getInstance().getContactHandler(agentId).getRecipients().getById(contactId);
				if (recipient != null)
					list.add(recipient);
			}
		}
		
		return list;
	}

	/**
	 * Keeps a resolved member only if its flag for the given type is set; alert, service and
	 * ticket all test receiveTickets. A type without a case falls through to the add and keeps
	 * every member. There is no special group id handling and no mail check here.
	 */
	@JsonIgnore
	public RecipientList getRecipients(int notificationType) throws InterruptedException
	{
		RecipientList list = new RecipientList();
		for (String contactId : getRecipientIds()) {
			if (StringUtils.isNullOrEmpty0(contactId))
				continue;

			Recipient recipient = AgentManager.getInstance().getContactHandler(agentId).getRecipients().getById(contactId);
			if (recipient != null) {
				// A continue inside a case moves on to the next contact id and skips the add
				// below; break only leaves the switch and lets the recipient through.
				switch (NotificationTypes.get(notificationType)) {
				case alert:
				    if (!recipient.receiveTickets)
				        continue;
				    break;
				case contingent:
					if (!recipient.receiveContingentNotifications)
						continue;
					break;
				case contingentWarning:
					if (!recipient.receiveContingentWarnings)
						continue;
					break;
				case counter:
					if (!recipient.receiveCounterNotifications)
						continue;
					break;
				case counterClearing:
					if (!recipient.receiveCounterClearings)
						continue;
					break;
				case service:
					if (!recipient.receiveTickets)
						continue;
					break;
				case suppliesChange:
					if (!recipient.receiveSuppliesChanges)
						continue;
					break;
				case suppliesChangeRequest:
					if (!recipient.receiveSuppliesChangeRequests)
						continue;
					break;
				case suppliesLevel:
					if (!recipient.receiveSuppliesNotifications)
						continue;
					break;
				case suppliesOrder:
					if (!recipient.receiveSuppliesOrders)
						continue;
					break;
				case suppliesOrdered:
					if (!recipient.receiveSuppliesOrderNotifications)
						continue;
					break;
                case ticket:
                    if (!recipient.receiveTickets)
                        continue;
                    break;
				case eventNotification:
					if (!recipient.receiveEventNotifications)
						continue;
					break;
				case trayLevelNotification:
					if (!recipient.receiveTrayLevelNotifications)
						continue;
					break;
				}
	
				list.add(recipient);
			}
		}
				
		return list;
	}

	/**
	 * Keeps members that opted into supplies orders and have a non-empty mail. The getters down to
	 * getRecipientsTrayLevelNotifications follow the same pattern, each with a different flag.
	 */
	@JsonIgnore
	public RecipientList getRecipientsSuppliesOrders() throws InterruptedException
	{
		RecipientList list = new RecipientList();
		for (String contactId : getRecipientIds()) {
			if (StringUtils.isNullOrEmpty0(contactId))
				continue;

			Recipient recipient = AgentManager.getInstance().getContactHandler(agentId).getRecipients().getById(contactId);
			if (recipient != null && recipient.receiveSuppliesOrders && !StringUtils.isNullOrEmpty(recipient.mail))
				list.add(recipient);
		}
		return list;
	}

	@JsonIgnore
	public RecipientList getRecipientsSuppliesOrderNotifications() throws InterruptedException
	{
		RecipientList list = new RecipientList();
		for (String contactId : getRecipientIds()) {
			if (StringUtils.isNullOrEmpty0(contactId))
				continue;

			Recipient recipient = AgentManager.getInstance().getContactHandler(agentId).getRecipients().getById(contactId);
			if (recipient != null && recipient.receiveSuppliesOrderNotifications && !StringUtils.isNullOrEmpty(recipient.mail))
				list.add(recipient);
		}
		return list;
	}

	@JsonIgnore
	public RecipientList getRecipientsSuppliesNotifications() throws InterruptedException
	{
		RecipientList list = new RecipientList();
		for (String contactId : getRecipientIds()) {
			if (StringUtils.isNullOrEmpty0(contactId))
				continue;

			Recipient recipient = AgentManager.getInstance().getContactHandler(agentId).getRecipients().getById(contactId);
			if (recipient != null && recipient.receiveSuppliesNotifications && !StringUtils.isNullOrEmpty(recipient.mail))
				list.add(recipient);
		}

		return list;
	}


	@JsonIgnore
	public RecipientList getRecipientsSuppliesChanges() throws InterruptedException
	{
		RecipientList list = new RecipientList();
		for (String contactId : getRecipientIds()) {
			if (StringUtils.isNullOrEmpty0(contactId))
				continue;

			Recipient recipient = AgentManager.getInstance().getContactHandler(agentId).getRecipients().getById(contactId);
			if (recipient != null && recipient.receiveSuppliesChanges && !StringUtils.isNullOrEmpty(recipient.mail))
				list.add(recipient);
		}

		return list;
	}

	@JsonIgnore
	public RecipientList getRecipientsSuppliesChangeRequests() throws InterruptedException
	{
		RecipientList list = new RecipientList();
		for (String contactId : getRecipientIds()) {
			if (StringUtils.isNullOrEmpty0(contactId))
				continue;

			Recipient recipient = AgentManager.getInstance().getContactHandler(agentId).getRecipients().getById(contactId);
			if (recipient != null && recipient.receiveSuppliesChangeRequests && !StringUtils.isNullOrEmpty(recipient.mail))
				list.add(recipient);
		}

		return list;
	}

	@JsonIgnore
	public RecipientList getRecipientsCounterNotifications() throws InterruptedException
	{
		RecipientList list = new RecipientList();
		for (String contactId : getRecipientIds()) {
			if (StringUtils.isNullOrEmpty0(contactId))
				continue;

			Recipient recipient = AgentManager.getInstance().getContactHandler(agentId).getRecipients().getById(contactId);
			if (recipient != null && recipient.receiveCounterNotifications && !StringUtils.isNullOrEmpty(recipient.mail))
				list.add(recipient);
		}

		return list;
	}

	@JsonIgnore
	public RecipientList getRecipientsCounterClearings() throws InterruptedException
	{
		RecipientList list = new RecipientList();
		for (String contactId : getRecipientIds()) {
			if (StringUtils.isNullOrEmpty0(contactId))
				continue;

			Recipient recipient = AgentManager.getInstance().getContactHandler(agentId).getRecipients().getById(contactId);
			if (recipient != null && recipient.receiveCounterClearings && !StringUtils.isNullOrEmpty(recipient.mail))
				list.add(recipient);
		}

		return list;
	}

	@JsonIgnore
	public RecipientList getRecipientsContingentNotifications() throws InterruptedException
	{
		RecipientList list = new RecipientList();
		for (String contactId : getRecipientIds()) {
			if (StringUtils.isNullOrEmpty0(contactId))
				continue;

			Recipient recipient = AgentManager.getInstance().getContactHandler(agentId).getRecipients().getById(contactId);
			if (recipient != null && recipient.receiveContingentNotifications && !StringUtils.isNullOrEmpty(recipient.mail))
				list.add(recipient);
		}

		return list;
	}

	/**
	 * Tests receiveContingentClearings, a flag the getRecipients(int) switch has no case for.
	 */
	@JsonIgnore
	public RecipientList getRecipientsContingentClearingNotifications() throws InterruptedException
	{
		RecipientList list = new RecipientList();
		for (String contactId : getRecipientIds()) {
			if (StringUtils.isNullOrEmpty0(contactId))
				continue;

			Recipient recipient = AgentManager.getInstance().getContactHandler(agentId).getRecipients().getById(contactId);
			if (recipient != null && recipient.receiveContingentClearings && !StringUtils.isNullOrEmpty(recipient.mail))
				list.add(recipient);
		}

		return list;
	}

	@JsonIgnore
	public RecipientList getRecipientsContingentWarnings() throws InterruptedException
	{
		RecipientList list = new RecipientList();
		for (String contactId : getRecipientIds()) {
			if (StringUtils.isNullOrEmpty0(contactId))
				continue;

			Recipient recipient = AgentManager.getInstance().getContactHandler(agentId).getRecipients().getById(contactId);
			if (recipient != null && recipient.receiveContingentWarnings && !StringUtils.isNullOrEmpty(recipient.mail))
				list.add(recipient);
		}

		return list;
	}

	@JsonIgnore
	public RecipientList getRecipientsTicket() throws InterruptedException
	{
		RecipientList list = new RecipientList();
		for (String contactId : getRecipientIds()) {
			if (StringUtils.isNullOrEmpty0(contactId))
				continue;

			Recipient recipient = AgentManager.getInstance().getContactHandler(agentId).getRecipients().getById(contactId);
			if (recipient != null && recipient.receiveTickets && !StringUtils.isNullOrEmpty(recipient.mail))
				list.add(recipient);
		}

		return list;
	}

	/**
	 * Filters on receiveNewDeviceNotifications, which also has no case in the getRecipients(int)
	 * switch.
	 */
	@JsonIgnore
	public RecipientList getRecipientsNewDevice() throws InterruptedException
	{
		RecipientList list = new RecipientList();
		for (String contactId : getRecipientIds()) {
			if (StringUtils.isNullOrEmpty0(contactId))
				continue;

			Recipient recipient = AgentManager.getInstance().getContactHandler(agentId).getRecipients().getById(contactId);
			if (recipient != null && recipient.receiveNewDeviceNotifications && !StringUtils.isNullOrEmpty(recipient.mail))
				list.add(recipient);
		}

		return list;
	}

	@JsonIgnore
	public RecipientList getRecipientsEvents() throws InterruptedException
	{
		RecipientList list = new RecipientList();
		for (String contactId : getRecipientIds()) {
			if (StringUtils.isNullOrEmpty0(contactId))
				continue;

			Recipient recipient = AgentManager.getInstance().getContactHandler(agentId).getRecipients().getById(contactId);
			if (recipient != null && recipient.receiveEventNotifications && !StringUtils.isNullOrEmpty(recipient.mail))
				list.add(recipient);
		}

		return list;
	}

	@JsonIgnore
	public RecipientList getRecipientsTrayLevelNotifications() throws InterruptedException
	{
		RecipientList list = new RecipientList();
		for (String contactId : getRecipientIds()) {
			if (StringUtils.isNullOrEmpty0(contactId))
				continue;

			Recipient recipient = AgentManager.getInstance().getContactHandler(agentId).getRecipients().getById(contactId);
			if (recipient != null && recipient.receiveTrayLevelNotifications && !StringUtils.isNullOrEmpty(recipient.mail))
				list.add(recipient);
		}

		return list;
	}

	public void addRecipient(Recipient recipient) throws Exception
	{
		addRecipient(recipient.contactId);
	}

	/**
	 * Does nothing if the id is already a member; otherwise rewrites assignedContacts from the
	 * parsed ids plus the new one. Example: ["a","b"] plus "c" builds ,"a","b","c", drops the
	 * first comma and wraps it to ["a","b","c"]. recordTimestamp is not touched here.
	 */
	public void addRecipient(String id) throws Exception
	{
		boolean contains = false;
		List<String> assigned = getRecipientIds();
		for (String contactId : assigned) {
			if (StringUtils.isNullOrEmpty0(contactId))
				continue;

			if (id.equals(contactId)) {
				contains = true;
				break;
			}
		}
		
		if (!contains) {
		    assignedContacts = "";
		    for(String c: assigned)
		    {
		        if(StringUtils.isNullOrEmpty(c))
		            continue;
		        
		        addAssigendId( c );
		    }
		    addAssigendId( id );
		    
		    // Each id is appended with a leading comma, so exactly one extra comma sits at the
		    // front and is cut before the brackets are added.
		    if(assignedContacts.startsWith(","))
		        assignedContacts = assignedContacts.substring( 1 );
		    
		    assignedContacts = "[" + assignedContacts + "]";
		}
	}
	
	/**
	 * Callers must reset assignedContacts first, then strip the first comma and add the brackets
	 * afterwards.
	 */
	private void addAssigendId(String id)
	{
        assignedContacts += ",\"" + id + "\"";
	}

	/**
	 * Searches the raw string for the quoted id without parsing it; the quotes stop partial
	 * matches, so "a" matches ["a","b"] but not ["ab"].
	 */
	public boolean hasRecipient(String id)
	{
		return assignedContacts.contains("\"" + id + "\"");
	}

	public void removeRecipient(Recipient recipient) throws Exception
	{
		removeRecipient( recipient.contactId );
	}

	/**
	 * Rebuilds the list from every parsed id except the given one, then stamps recordTimestamp
	 * with now even if the id was not a member. Example: ["a","b","c"] minus "b" gives ["a","c"];
	 * removing the only member leaves "" and so "[]".
	 */
	public void removeRecipient(String id) throws Exception
	{
	    List<String> recipientIds = getRecipientIds();
	    
	    assignedContacts = "";
	    for(String contactId: recipientIds)
	    {
	        if(StringUtils.isNullOrEmpty0(contactId) || id.equals(contactId))
	            continue;
	        
	        addAssigendId( contactId );
	    }
	    
        if(assignedContacts.startsWith( "," ))
            assignedContacts = assignedContacts.substring( 1 );
	    
        assignedContacts = "[" + assignedContacts + "]";
        
		updateTimestamp();
	}

	/**
	 * Returns a fresh list each call, so callers can loop over it while assignedContacts is
	 * rewritten. Brackets are removed, the rest is split on commas, entries flagged by
	 * StringUtils.isNullOrEmpty0 are skipped, and quotes are stripped: ["a","b"] gives [a, b].
	 */
	@JsonIgnore
	public List<String> getRecipientIds(){
		List<String> list = new ArrayList<String>();
		String[] cont = assignedContacts.replace("[","").replace("]","").split(",");
		for (String contactId : cont) {
			if (!StringUtils.isNullOrEmpty0(contactId))
				list.add(contactId.replace("\"",""));
		}
		return list;
	}

	public void updateTimestamp()
	{
		recordTimestamp = new Timestamp(new Date().getTime());
	}

	/**
	 * Only moves the timestamp forward: it takes the argument when none is set or the current one
	 * is earlier.
	 */
	public void updateMaxTimestamp(Timestamp timestamp)
	{
		if (recordTimestamp == null || recordTimestamp.before(timestamp))
			recordTimestamp = timestamp;
	}

	/**
	 * Checks run in order and the first true wins; e.g. recordTimestamp 10:05 after syncTimestamp
	 * 10:00 returns true. changeList is consulted only when every earlier check fails, so it may
	 * be null when force is set or a timestamp is missing.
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

		return changeList.hasChange(this.groupId, this.getClass().getSimpleName());
	}

	/**
	 * Adds to the property diff an "AssignedContacts" delete for each original id that this
	 * group's resolved recipients lack. Because getRecipients() goes through the contact handler,
	 * an id still listed whose contact no longer exists also counts as deleted.
	 */
	public ObjectChangesList buildChangesList(RecipientGroup origObject, String userId)	throws NoSuchFieldException, SecurityException, IllegalAccessException, InterruptedException
	{
		ObjectChangesList changes = ObjectChangesList.buildChangesList(this.groupId, origObject, this, userId);
		for (String recipientId : origObject.getRecipientIds()) {
			if (this.getRecipients().getById( recipientId ) == null)
			{
				ObjectChange objectChange = new ObjectChange(this.groupId, recipientId,	"AssignedContacts", "delete", null, null);
				changes.add(objectChange);
			}
		}
		return changes;
	}

	/**
	 * Merges in four steps: a property merge from each side's latest changes; remote membership
	 * deletions applied here; local deletions applied to remoteObject; then every remoteObject id
	 * missing here is added. The deletions run before the union, so ids deleted locally are
	 * removed from remoteObject before its ids are copied.
	 */
	public boolean syncPropertyChanges(RecipientGroup remoteObject, ObjectChangesList remoteChanges, ObjectChangesList localChanges) throws Exception
	{
		boolean changed = false;
		
		changed |= ObjectChangesList.syncPropertyChanges(
								remoteObject,
								remoteChanges.getMaxChanges(remoteObject.groupId, "RecipientGroup"),
								this,
								localChanges.getMaxChanges(this.groupId, "RecipientGroup") );
		
		// remove all new deletions on remote agent
		for (ObjectChange item : remoteChanges.getDeletions(remoteObject.groupId, "AssignedContacts"))
		{
			// A failing removal is ignored; changed is set whenever removeRecipient returns,
			// whether or not the id was a member.
			try{
				this.removeRecipient(item.objectId2);
				changed = true;
			}
			catch(Exception e)
			{
            }
		}
		// remove all new deletions on local agent
		for (ObjectChange item : localChanges.getDeletions(remoteObject.groupId, "AssignedContacts"))
		{
			try{
				remoteObject.removeRecipient(item.objectId2);
				changed = true;
	    	}
	    	catch(Exception e)
	    	{
	    	}
		}

		// addRecipient leaves recordTimestamp unchanged; RecipientGroupList.Sync raises it
		// afterwards through updateMaxTimestamp.
		for (String id : remoteObject.getRecipientIds()) {
			if (!this.hasRecipient( id )) {
				this.addRecipient( id );
				changed = true;
			}
		}		
		return changed;
	}
}
