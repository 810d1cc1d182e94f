package components.agent.handler;

import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.base.log.LogManager;
import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.common.IAgent;
import components.common.backend.login.UserLogin;
import components.common.contacts.ContactTypes;
import components.common.mapper.JSONMapper;
import components.common.mapper.JSONStreamException;
import components.common.templates.FieldReader;
import components.common.templates.FieldRenderer;
import components.common.tplRenderer.CSVFile;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.RenderType;
import components.common.tplRenderer.XLSFile;
import components.core.contacts.Client;
import components.core.contacts.Customer;
import components.core.contacts.Location;
import components.core.contacts.LocationList;
import components.core.contacts.LoginContact;
import components.core.contacts.Recipient;
import components.core.contacts.RecipientGroup;
import components.core.contacts.RecipientGroupList;
import components.core.contacts.RecipientList;
import components.core.contacts.UserLoginList;
import components.core.device.DeviceGroup;
import components.core.device.list.GroupList;
import components.core.interfaces.IContactHandler;
import components.core.netscan.ScanResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Holds the contacts of an agent: its client, customer (with their user logins), locations, recipients and
 * recipient groups, loaded from and persisted to the store.
 */
public class ContactHandler implements IContactHandler {

	/**
	 * Group ID of the sync recipient group.
	 */
	public static final String SYNC_GROUP_ID = String.valueOf(-99);

	/**
	 * Group ID of the sync receive recipient group.
	 */
	public static final String SYNC_RECEIVE_GROUP_ID = String.valueOf(-98);

	/**
	 * Name of the Brother Print Smart recipient and group.
	 */
	private static final String PRINT_SMART = "Brother Print Smart";

	/**
	 * Agent ID for this ContactHandler instance.
	 */
	protected String agentId;

	private IAgent agent;
	private Client client = new Client();
	private Customer customer = new Customer();
	private LocationList locations = new LocationList();
	private RecipientList recipients = new RecipientList();
	private RecipientGroupList recipientGroups = new RecipientGroupList();

	/**
	 * Private constructor, instances are created by getNewInstance.
	 */
	private ContactHandler() {
	}

	/**
	 * Returns a new instance of the ContactHandler with the contacts loaded from the store.
	 * 
	 * @param agentId       Agent ID for this ContactHandler instance.
	 * @param setupDefaults true stores a client and customer that are not stored yet.
	 * @return IContactHandler object.
	 * @throws Exception
	 */
	public static IContactHandler getNewInstance(String agentId, boolean setupDefaults) throws Exception {
		ContactHandler instance = new ContactHandler();
		instance.agentId = agentId;
		instance.loadContacts();
		if (setupDefaults) {
			if (!instance.isStored(instance.client))
				instance.persistClient();
			if (!instance.isStored(instance.customer))
				instance.persistCustomer();
		}
		return instance;
	}

	private IStoreHandler getStore() throws Exception {
		return AgentManager.getInstance().getStoreHandler(agentId);
	}

	/**
	 * Persists a contact; a new one (contact ID unset or -1) gets its ID from the store.
	 */
	private void persistContact(components.common.contacts.Contact contact) throws Exception {
		if (!isStored(contact))
			contact.contactId = null;
		getStore().persistContact(contact);
	}

	private boolean isStored(components.common.contacts.Contact contact) {
		return !StringUtils.isNullOrEmpty0(contact.contactId) && !contact.contactId.equals(String.valueOf(-1));
	}

	@Override
	public synchronized void setAgent(IAgent agent) {
		this.agent = agent;
	}

	/**
	 * Loads client, customer, locations, recipients and recipient groups from the store.
	 */
	@Override
	public void loadContacts() throws Exception {
		IStoreHandler store = getStore();

		Client newClient = new Client();
		store.loadClient(newClient);
		Customer newCustomer = new Customer();
		store.loadCustomer(newCustomer);
		LocationList newLocations = new LocationList();
		store.loadLocations(newLocations);
		RecipientList newRecipients = new RecipientList();
		store.loadRecipients(newRecipients);
		RecipientGroupList newGroups = new RecipientGroupList();
		store.loadRecipientGroups(newGroups);

		synchronized (this) {
			client = newClient;
			customer = newCustomer;
			locations = newLocations;
			recipients = newRecipients;
			recipientGroups = newGroups;
		}
	}

	@Override
	public synchronized Client getClient() {
		return client;
	}

	@Override
	public synchronized Client getClientSafe() {
		return buildSafeCopy(client);
	}

	@Override
	public synchronized void setClient(Client client) {
		this.client = client;
	}

	@Override
	public synchronized void setClientSafe(Client client) throws InterruptedException {
		restorePasswords(client, this.client);
		this.client = client;
	}

	@Override
	public synchronized Customer getCustomer() {
		return customer;
	}

	@Override
	public synchronized Customer getCustomerSafe() {
		return buildSafeCopy(customer);
	}

	@Override
	public synchronized void setCustomer(Customer customer) throws Exception {
		this.customer = customer;
	}

	@Override
	public synchronized void setCustomerSafe(Customer customer) throws Exception {
		restorePasswords(customer, this.customer);
		this.customer = customer;
	}

	// a copy for the GUI: the logins' passwords replaced by ############
	@SuppressWarnings("unchecked")
	private <T extends LoginContact> T buildSafeCopy(T contact) {
		try {
			T copy = (T) JSONMapper.fromJSON(JSONMapper.toJSON(contact), contact.getClass());
			for (UserLogin login : copy.logins)
				if (!StringUtils.isNullOrEmpty(login.userPassword))
					login.userPassword = "############";
			return copy;
		} catch (JSONStreamException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// passwords the GUI sends back unchanged (############) come from the current logins
	private void restorePasswords(LoginContact contact, LoginContact current) throws InterruptedException {
		for (UserLogin login : contact.logins) {
			UserLogin currentLogin = current.logins.getById(login.userId);
			if ("############".equals(login.userPassword) && currentLogin != null)
				login.userPassword = currentLogin.userPassword;
		}
	}

	@Override
	public synchronized LocationList getLocations() {
		return locations;
	}

	@Override
	public synchronized void setLocations(LocationList locations) {
		this.locations = locations;
	}

	@Override
	public synchronized RecipientList getRecipients() {
		return recipients;
	}

	@Override
	public synchronized void setRecipients(RecipientList recipients) {
		this.recipients = recipients;
	}

	@Override
	public synchronized RecipientGroupList getRecipientGroups() {
		return recipientGroups;
	}

	@Override
	public synchronized void setRecipientGroups(RecipientGroupList recipientGroups) {
		this.recipientGroups = recipientGroups;
	}

	@Override
	public void persistClient() throws Exception {
		Client current = getClient();
		current.contactType = ContactTypes.Client.getValue();
		persistContact(current);
	}

	@Override
	public void persistCustomer() throws Exception {
		Customer current = getCustomer();
		current.contactType = ContactTypes.Customer.getValue();
		persistContact(current);
	}

	@Override
	public void persistLocation(Location location) throws Exception {
		location.contactType = ContactTypes.Location.getValue();
		persistContact(location);
		LocationList list = getLocations();
		if (!list.contains(location)) {
			list.getWriteLock();
			try {
				list.add(location);
			} finally {
				list.releaseWriteLock();
			}
		}
	}

	@Override
	public void persistLocations() throws Exception {
		getStore().persistContacts(getLocations());
	}

	/**
	 * Adds the location or, if one with its contact ID exists, replaces that one; persists it.
	 * 
	 * @return the contact ID of the location
	 */
	@Override
	public String addUpdateLocation(Location location) throws Exception {
		LocationList list = getLocations();
		if (isStored(location) && list.getById(location.contactId) != null)
			list.replace(location);
		location.updateTimestamp();
		persistLocation(location);
		return location.contactId;
	}

	@Override
	public void deleteLocation(Location location) throws Exception {
		getStore().deleteContact(location);
		getLocations().removeById(location.contactId);
	}

	/**
	 * Deletes locations equal in number, company and address to an earlier one; device groups of a deleted
	 * location are moved to the one kept.
	 * 
	 * @return the number of deleted locations
	 */
	@Override
	public int removeDuplicateLocations() throws Exception {
		int removed = 0;
		Location[] all = getLocations().toArray(new Location[0]);
		GroupList deviceGroups = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceGroups();
		for (int i = 0; i < all.length; i++) {
			if (all[i] == null)
				continue;
			for (int j = i + 1; j < all.length; j++) {
				if (all[j] == null || !sameLocation(all[i], all[j]))
					continue;
				for (DeviceGroup group : deviceGroups.toArray(new DeviceGroup[0])) {
					if (all[j].contactId.equals(group.contactId)) {
						group.contactId = all[i].contactId;
						group.updateTimestamp();
						getStore().persistDeviceGroup(group);
					}
				}
				deleteLocation(all[j]);
				all[j] = null;
				removed++;
			}
		}
		LogManager.logger.getLog().info("Removed " + removed + " duplicate locations of Agent: " + agentId);
		return removed;
	}

	private static boolean sameLocation(Location a, Location b) {
		return nvl(a.contactNo).equalsIgnoreCase(nvl(b.contactNo)) && nvl(a.company).equalsIgnoreCase(nvl(b.company))
				&& nvl(a.street).equalsIgnoreCase(nvl(b.street)) && nvl(a.zip).equalsIgnoreCase(nvl(b.zip))
				&& nvl(a.city).equalsIgnoreCase(nvl(b.city));
	}

	private static String nvl(String s) {
		return s == null ? "" : s.trim();
	}

	@Override
	public void persistRecipient(Recipient recipient) throws Exception {
		persistContact(recipient);
		RecipientList list = getRecipients();
		if (!list.contains(recipient)) {
			list.getWriteLock();
			try {
				list.add(recipient);
			} finally {
				list.releaseWriteLock();
			}
		}
	}

	@Override
	public void persistRecipients() throws Exception {
		getStore().persistContacts(getRecipients());
	}

	/**
	 * Deletes the recipient and removes it from the recipient groups.
	 */
	@Override
	public void deleteRecipient(Recipient recipient) throws Exception {
		RecipientGroupList groups = getRecipientGroups();
		for (RecipientGroup group : groups.getByRecipeintId(recipient.contactId)) {
			group.removeRecipient(recipient);
			getStore().persistRecipientGroup(group);
		}
		getStore().deleteContact(recipient);
		getRecipients().removeById(recipient.contactId);
	}

	@Override
	public void persistRecipientGroup(RecipientGroup recipientGroup) throws Exception {
		recipientGroup.agentId = agentId;
		getStore().persistRecipientGroup(recipientGroup);
		RecipientGroupList groups = getRecipientGroups();
		if (groups.getById(recipientGroup.groupId) == null) {
			groups.getWriteLock();
			try {
				groups.add(recipientGroup);
			} finally {
				groups.releaseWriteLock();
			}
		}
	}

	@Override
	public void persistRecipientGroups() throws Exception {
		getStore().persistRecipientGroups(getRecipientGroups());
	}

	@Override
	public void deleteRecipientGroup(RecipientGroup recipientGroup) throws Exception {
		getStore().deleteRecipientGroup(recipientGroup);
		getRecipientGroups().removeById(recipientGroup.groupId);
	}

	/**
	 * Deletes a user login of the client or customer.
	 */
	@Override
	public void deleteLogin(UserLogin login) throws Exception {
		getStore().deleteLogin(login);
		removeLogin(getClient().logins, login);
		removeLogin(getCustomer().logins, login);
	}

	private static void removeLogin(UserLoginList logins, UserLogin login) throws InterruptedException {
		logins.removeById(login.userId);
	}

	/**
	 * @return the user login with the given user ID of the client or customer with the given contact ID
	 */
	@Override
	public UserLogin getLogin(String contactId, String userId) throws InterruptedException {
		for (UserLoginList logins : new UserLoginList[] { getClient().logins, getCustomer().logins }) {
			for (UserLogin login : logins.toArray(new UserLogin[0])) {
				if (userId.equals(login.userId) && (contactId == null || contactId.equals(login.contactId)))
					return login;
			}
		}
		return null;
	}

	@Override
	public RecipientGroup getRecipientGroup(String recipientGroupId) throws Exception {
		if (SYNC_GROUP_ID.equals(recipientGroupId))
			return getSyncRecipientGroup();
		if (SYNC_RECEIVE_GROUP_ID.equals(recipientGroupId))
			return getSyncReceiveRecipientGroup();
		return getRecipientGroups().getById(recipientGroupId);
	}

	@Override
	public RecipientGroup getSyncRecipientGroup() throws Exception {
		return buildSyncGroup(SYNC_GROUP_ID, "Sync");
	}

	@Override
	public RecipientGroup getSyncReceiveRecipientGroup() throws Exception {
		return buildSyncGroup(SYNC_RECEIVE_GROUP_ID, "Sync Receive");
	}

	private RecipientGroup buildSyncGroup(String groupId, String name) {
		RecipientGroup group = new RecipientGroup();
		group.agentId = agentId;
		group.groupId = groupId;
		group.groupName = name;
		group.publicGroup = false;
		return group;
	}

	/**
	 * @return the recipient of the sync mails, addressed by the SyncConfig
	 */
	@Override
	public Recipient getSyncRecipient() {
		return buildSyncRecipient(SYNC_GROUP_ID, "Sync",
				AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig().getSyncMailAddress());
	}

	/**
	 * @return the recipient receiving the sync mails, addressed by the SyncConfig
	 */
	@Override
	public Recipient getSyncReceiveRecipient() {
		return buildSyncRecipient(SYNC_RECEIVE_GROUP_ID, "Sync Receive",
				AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig().getSyncReceiveMailAddress());
	}

	private Recipient buildSyncRecipient(String contactId, String name, String mail) {
		Recipient recipient = new Recipient();
		recipient.contactId = contactId;
		recipient.contactType = ContactTypes.Other.getValue();
		recipient.name1 = name;
		recipient.mail = mail;
		return recipient;
	}

	/**
	 * @param groupIds one group ID or a list of them ("[\"1\",\"2\"]" or "1,2")
	 * @return the recipient groups with the given IDs
	 */
	@Override
	public RecipientGroupList getRecipientGroups(String groupIds) throws InterruptedException {
		RecipientGroupList list = new RecipientGroupList();
		if (StringUtils.isNullOrEmpty(groupIds))
			return list;
		for (String id : groupIds.replace("[", "").replace("]", "").replace("\"", "").split(",")) {
			id = id.trim();
			if (StringUtils.isNullOrEmpty0(id) || id.equals(String.valueOf(-1)))
				continue;
			RecipientGroup group;
			if (SYNC_GROUP_ID.equals(id))
				group = buildSyncGroup(SYNC_GROUP_ID, "Sync");
			else if (SYNC_RECEIVE_GROUP_ID.equals(id))
				group = buildSyncGroup(SYNC_RECEIVE_GROUP_ID, "Sync Receive");
			else
				group = getRecipientGroups().getById(id);
			if (group != null && !list.contains(group))
				list.add(group);
		}
		return list;
	}

	/**
	 * @return the supply groups with the given IDs; the default supply groups if there is none or they are
	 *         included always
	 */
	@Override
	public RecipientGroupList getSupplyGroups(String groupIds, boolean includeDefault) throws InterruptedException {
		RecipientGroupList list = getRecipientGroups(groupIds);
		if (list.isEmpty() || includeDefault) {
			for (RecipientGroup group : getRecipientGroups().toArray(new RecipientGroup[0])) {
				if (group.isDefaultSupply && !list.contains(group))
					list.add(group);
			}
		}
		return list;
	}

	/**
	 * @return the manager groups with the given IDs; the default manager groups if there is none or they are
	 *         included always
	 */
	@Override
	public RecipientGroupList getManagerGroups(String groupIds, boolean includeDefault) throws InterruptedException {
		RecipientGroupList list = getRecipientGroups(groupIds);
		if (list.isEmpty() || includeDefault) {
			for (RecipientGroup group : getRecipientGroups().toArray(new RecipientGroup[0])) {
				if (group.isDefaultManager && !list.contains(group))
					list.add(group);
			}
		}
		return list;
	}

	/**
	 * @return the service groups with the given IDs; the default service groups if there is none or they are
	 *         included always
	 */
	@Override
	public RecipientGroupList getServiceGroups(String groupIds, boolean includeDefault) throws InterruptedException {
		RecipientGroupList list = getRecipientGroups(groupIds);
		if (list.isEmpty() || includeDefault) {
			for (RecipientGroup group : getRecipientGroups().toArray(new RecipientGroup[0])) {
				if (group.isDefaultService && !list.contains(group))
					list.add(group);
			}
		}
		return list;
	}

	/**
	 * Creates a recipient group for each device group that has none of its name.
	 */
	@Override
	public void createGroupsFromDeviceGroups(GroupList deviceGroups) throws Exception {
		for (DeviceGroup deviceGroup : deviceGroups.toArray(new DeviceGroup[0])) {
			if (StringUtils.isNullOrEmpty(deviceGroup.groupName) || getRecipientGroups().getByNameCI(deviceGroup.groupName) != null)
				continue;
			RecipientGroup group = new RecipientGroup();
			group.groupName = deviceGroup.groupName;
			group.updateTimestamp();
			persistRecipientGroup(group);
		}
		getRecipientGroups().sortByName();
	}

	/**
	 * Persists client, customer, locations, recipients and recipient groups.
	 */
	@Override
	public void persistFull() throws Exception {
		persistClient();
		persistCustomer();
		persistLocations();
		persistRecipients();
		persistRecipientGroups();
	}

	/**
	 * Imports recipients: one with a known contact ID replaces the old one, the others are added.
	 */
	@Override
	public void importRecipients(RecipientList importList) throws Exception {
		for (Recipient recipient : importList.toArray(new Recipient[0])) {
			importRecipient(recipient);
		}
	}

	private void importRecipient(Recipient recipient) throws Exception {
		RecipientList list = getRecipients();
		if (list.getById(recipient.contactId) != null)
			list.replace(recipient);
		persistRecipient(recipient);
	}

	/**
	 * Imports the supplier recipients and adds them to the imported supply groups they belong to.
	 */
	@Override
	public void importRecipientsSupplier(RecipientList importList, RecipientGroupList importGroups) throws Exception {
		for (Recipient recipient : importList.toArray(new Recipient[0])) {
			if (recipient.contactType != ContactTypes.Supplier.getValue())
				continue;
			importRecipient(recipient);
			for (RecipientGroup imported : importGroups.getByRecipeintId(recipient.contactId)) {
				RecipientGroup group = getRecipientGroups().getByNameCI(imported.groupName);
				if (group != null && !group.hasRecipient(recipient.contactId)) {
					group.addRecipient(recipient);
					group.updateTimestamp();
					persistRecipientGroup(group);
				}
			}
		}
	}

	/**
	 * Imports recipient groups: one with a known group ID replaces the old one, the others are added.
	 */
	@Override
	public void importRecipientGroups(RecipientGroupList importGroups) throws Exception {
		for (RecipientGroup group : importGroups.toArray(new RecipientGroup[0])) {
			importRecipientGroup(group, true);
		}
	}

	/**
	 * Imports the supply groups as groups without recipients; the supplier recipients are added by
	 * importRecipientsSupplier.
	 */
	@Override
	public void importRecipientGroupsSupplier(RecipientGroupList importGroups) throws Exception {
		for (RecipientGroup imported : importGroups.toArray(new RecipientGroup[0])) {
			if (!imported.isDefaultSupply || getRecipientGroups().getByNameCI(imported.groupName) != null)
				continue;
			RecipientGroup group = new RecipientGroup();
			group.groupName = imported.groupName;
			group.isDefaultSupply = true;
			group.updateTimestamp();
			persistRecipientGroup(group);
		}
	}

	/**
	 * Imports a recipient group: it replaces the group of the same ID (overwriteOnSourceId) or name, or is
	 * added.
	 */
	@Override
	public void importRecipientGroup(RecipientGroup newGroup, boolean overwriteOnSourceId) throws Exception {
		RecipientGroupList groups = getRecipientGroups();
		RecipientGroup old = overwriteOnSourceId && !StringUtils.isNullOrEmpty(newGroup.groupId) ? groups.getById(newGroup.groupId) : null;
		if (old == null && !StringUtils.isNullOrEmpty(newGroup.groupName)) {
			old = groups.getByNameCI(newGroup.groupName);
			if (old != null)
				newGroup.groupId = old.groupId;
			else if (!overwriteOnSourceId)
				newGroup.groupId = null;
		}
		if (old != null)
			groups.replace(newGroup);
		persistRecipientGroup(newGroup);
	}

	/**
	 * Imports a recipient and, with a password, a user login for its mail address.
	 */
	@Override
	public void importRecipient(Recipient recipient, String password, boolean updatePassword) throws Exception {
		importRecipient(recipient);
		if (StringUtils.isNullOrEmpty(password) || StringUtils.isNullOrEmpty(recipient.mail))
			return;

		Customer current = getCustomer();
		UserLogin login = current.logins.getByLoginEx(recipient.mail);
		if (login == null) {
			login = new UserLogin();
			login.userLogin = recipient.mail;
			login.userPassword = password;
			login.contactId = current.contactId;
			current.logins.add(login);
		} else if (updatePassword) {
			login.userPassword = password;
		} else {
			return;
		}
		login.updateTimestamp();
		getStore().persistLogin(login);
	}

	/**
	 * Takes over an imported client; it keeps the client's contact ID.
	 */
	@Override
	public void importClient(Client importClient) throws Exception {
		Client current = getClient();
		if (isStored(current))
			importClient.contactId = current.contactId;
		setClient(importClient);
		persistClient();
	}

	/**
	 * Imports user logins into the customer: a login of a known name replaces the old one.
	 */
	@Override
	public void importUserLogins(UserLoginList userLogins) throws Exception {
		Customer current = getCustomer();
		for (UserLogin login : userLogins.toArray(new UserLogin[0])) {
			UserLogin old = login.userLogin == null ? null : current.logins.getByLogin(login.userLogin);
			if (old != null) {
				login.userId = old.userId;
				current.logins.removeById(old.userId);
			}
			login.contactId = current.contactId;
			current.logins.add(login);
			getStore().persistLogin(login);
		}
	}

	@Override
	public void exportRecipientsList(OutputStream outputStream, Map<String, Object> filterParams, String sorting, RenderType renderType) throws Exception {
		FieldRenderer outFile = AgentManager.getInstance().getNotificationHandler(agentId).loadRendererTemplate("../import/RecipientList", "", renderType);
		((IORenderer) outFile).openOut(outputStream);
		for (Recipient recipient : getRecipients().toArray(new Recipient[0])) {
			outFile.clearFieldValues();
			outFile.fillFieldValues(recipient, null);
			outFile.setFieldValueBySourceName("contactTypeName", ContactTypes.get(recipient.contactType).getDisplayValue());
			((IORenderer) outFile).renderLine();
		}
		((IORenderer) outFile).closeOut();
	}

	@Override
	public void exportLocationList(OutputStream outputStream, Map<String, Object> filterParams, String sorting, RenderType renderType) throws Exception {
		FieldRenderer outFile = AgentManager.getInstance().getNotificationHandler(agentId).loadRendererTemplate("../import/LocationList", "", renderType);
		((IORenderer) outFile).openOut(outputStream);
		for (Location location : getLocations().toArray(new Location[0])) {
			outFile.clearFieldValues();
			outFile.fillFieldValues(location, null);
			((IORenderer) outFile).renderLine();
		}
		((IORenderer) outFile).closeOut();
	}

	private FieldRenderer openImport(InputStream stream, String fileName, String defFile) throws Exception {
		String path = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath() + defFile;
		FieldRenderer renderer;
		if (PathUtils.getFileExtension(fileName).equals("xlsx"))
			renderer = XLSFile.loadDefinition(path);
		else // assume csv
			renderer = CSVFile.loadDefinition(path);
		((IORenderer) renderer).openIn(stream);
		((IORenderer) renderer).readHeader();
		return renderer;
	}

	/**
	 * Imports locations from a CSV or Excel file: one of a known contact ID or number is updated, the others
	 * are added.
	 */
	@Override
	public ScanResult importLocationList(InputStream stream, String fileName) throws Exception {
		FieldRenderer renderer = openImport(stream, fileName, "/import/LocationList.xml");
		if (!((FieldReader) (Object) renderer).matchesDefinition())
			return new ScanResult(0, 0, -1, "");
		int imported = 0;
		while (((IORenderer) renderer).readLine()) {
			Location location = new Location();
			((FieldReader) (Object) renderer).getFieldValues(location, null);
			if (StringUtils.isNullOrEmpty(location.contactNo) && StringUtils.isNullOrEmpty(location.company))
				continue;
			for (Location old : getLocations().toArray(new Location[0])) {
				if ((isStored(location) && old.contactId.equals(location.contactId))
						|| (!StringUtils.isNullOrEmpty(location.contactNo) && location.contactNo.equalsIgnoreCase(old.contactNo)))
					location.contactId = old.contactId;
			}
			addUpdateLocation(location);
			imported++;
		}
		LogManager.logger.getLog().info(String.format("LocationList import of file: %s for Agent: %s imported %d locations", fileName, agentId, imported));
		return new ScanResult(imported, 0, 0);
	}

	/**
	 * Imports recipients from a CSV or Excel file: one of a known contact ID or mail address is updated, the
	 * others are added.
	 */
	@Override
	public ScanResult importRecipientsList(InputStream stream, String fileName) throws Exception {
		FieldRenderer renderer = openImport(stream, fileName, "/import/RecipientList.xml");
		if (!((FieldReader) (Object) renderer).matchesDefinition())
			return new ScanResult(0, 0, -1, "");
		int imported = 0;
		while (((IORenderer) renderer).readLine()) {
			Recipient recipient = new Recipient();
			((FieldReader) (Object) renderer).getFieldValues(recipient, null);
			if (StringUtils.isNullOrEmpty(recipient.mail))
				continue;
			for (Recipient old : getRecipients().toArray(new Recipient[0])) {
				if ((isStored(recipient) && old.contactId.equals(recipient.contactId)) || recipient.mail.equalsIgnoreCase(old.mail))
					recipient.contactId = old.contactId;
			}
			if (recipient.contactType == ContactTypes.Unknown.getValue())
				recipient.contactType = ContactTypes.Other.getValue();
			recipient.updateTimestamp();
			importRecipient(recipient);
			imported++;
		}
		LogManager.logger.getLog().info(String.format("RecipientList import of file: %s for Agent: %s imported %d recipients", fileName, agentId, imported));
		return new ScanResult(imported, 0, 0);
	}

	/**
	 * Sets up Brother Print Smart: a supplier recipient and a supply group of its name.
	 */
	@Override
	public void setupBrotherPrintSmart() throws Exception {
		Recipient recipient = null;
		for (Recipient r : getRecipients().toArray(new Recipient[0])) {
			if (PRINT_SMART.equals(r.company))
				recipient = r;
		}
		if (recipient == null) {
			recipient = new Recipient();
			recipient.contactType = ContactTypes.Supplier.getValue();
			recipient.company = PRINT_SMART;
			recipient.name1 = PRINT_SMART;
			recipient.updateTimestamp();
			persistRecipient(recipient);
		}
		RecipientGroup group = getRecipientGroups().getByName(PRINT_SMART);
		if (group == null) {
			group = new RecipientGroup();
			group.groupName = PRINT_SMART;
		}
		group.addRecipient(recipient);
		group.updateTimestamp();
		persistRecipientGroup(group);
		LogManager.logger.getLog().info(PRINT_SMART + " set up for Agent: " + agentId);
	}

	/**
	 * Removes the Brother Print Smart recipient and group.
	 * 
	 * @param userName user removing it
	 */
	@Override
	public void removeBrotherPrintSmart(String userName) throws Exception {
		RecipientGroup group = getRecipientGroups().getByName(PRINT_SMART);
		if (group != null)
			deleteRecipientGroup(group);
		for (Recipient r : getRecipients().toArray(new Recipient[0])) {
			if (PRINT_SMART.equals(r.company))
				deleteRecipient(r);
		}
		LogManager.logger.getLog().info(PRINT_SMART + " removed from Agent: " + agentId + " by User: " + userName);
	}
}
