/*
 * Describes the handler for contact data: the client and customer, locations, recipients,
 * recipient groups and user logins. Whole collections are read and replaced through getters and
 * setters and loaded by loadContacts. Persist methods write back single items, whole lists, or
 * everything through persistFull, and delete methods remove items. Import methods take in lists,
 * groups, the client and logins from objects or streams. Export methods render recipient and
 * location lists to streams. Lookups by login id return recipient, supply, manager and service
 * groups.
 */
package components.core.interfaces;

import components.common.IAgent;
import components.common.backend.login.UserLogin;
import components.common.tplRenderer.RenderType;
import components.core.contacts.Client;
import components.core.contacts.Customer;
import components.core.contacts.Location;
import components.core.contacts.LocationList;
import components.core.contacts.Recipient;
import components.core.contacts.RecipientGroup;
import components.core.contacts.RecipientGroupList;
import components.core.contacts.RecipientList;
import components.core.contacts.UserLoginList;
import components.core.device.list.GroupList;
import components.core.netscan.ScanResult;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public interface IContactHandler {

    public Client getClient();

    /**
     * Client and customer each have a plain and a Safe getter and setter; setClientSafe declares
     * InterruptedException while both customer setters declare Exception, so callers handle
     * different checked exceptions for the two.
     */
    public Client getClientSafe();

    public void setClient(Client aClient);

    public void setClientSafe(Client aClient) throws InterruptedException;

    public Customer getCustomer();

    public Customer getCustomerSafe();

    public void setCustomer(Customer aCustomer) throws Exception;

    public void setCustomerSafe(Customer aCustomer) throws Exception;

    public LocationList getLocations();

    public void setLocations(LocationList aLocations);

    public RecipientList getRecipients();

    public void setRecipients(RecipientList aRecipients);

    public RecipientGroupList getRecipientGroups();

    public void setRecipientGroups(RecipientGroupList aRecipientGroups);

    /**
     * This interface has no matching getter for the agent.
     */
    public void setAgent(IAgent agent);

    public void loadContacts() throws Exception;

    /**
     * Returns a String, unlike persistLocation, which returns nothing for a single location.
     */
    public String addUpdateLocation(Location aLocation) throws Exception;

    public void persistClient() throws Exception;

    public void persistCustomer() throws Exception;

    public void persistLocation(Location aLocation) throws Exception;

    public void persistLocations() throws Exception;

    public void persistRecipient(Recipient aRecipient) throws Exception;

    public void persistRecipientGroup(RecipientGroup aRecipientGroup) throws Exception;

    public void persistRecipientGroups() throws Exception;

    public void deleteRecipient(Recipient aRecipient) throws Exception;

    public void deleteLogin(UserLogin aLogin) throws Exception;

    public void deleteLocation(Location aLocation) throws Exception;

    public void deleteRecipientGroup(RecipientGroup aRecipientGroup) throws Exception;

    public void persistRecipients() throws Exception;

    public RecipientGroup getRecipientGroup(String RecipientGroupId) throws Exception;

    /**
     * Of the four sync accessors, the group getters declare Exception while the recipient getters
     * declare none.
     */
    public RecipientGroup getSyncRecipientGroup() throws Exception;

    public RecipientGroup getSyncReceiveRecipientGroup() throws Exception;

    public Recipient getSyncRecipient();

    public Recipient getSyncReceiveRecipient();

    public RecipientGroupList getRecipientGroups(String LoginId) throws InterruptedException;

    /**
     * Each group lookup takes a login id; the supply, manager and service variants add a
     * master-login flag that getRecipientGroups(String) lacks.
     */
    public RecipientGroupList getSupplyGroups(String LoginId, boolean aMasterLogin) throws InterruptedException;

    public RecipientGroupList getManagerGroups(String LoginId, boolean aMasterLogin) throws InterruptedException;

    public RecipientGroupList getServiceGroups(String LoginId, boolean aMasterLogin) throws InterruptedException;

    public void createGroupsFromDeviceGroups(GroupList aDeviceGroups) throws Exception;

    public void persistFull() throws Exception;

    public void importRecipients(RecipientList aRecipients) throws Exception;

    public void importRecipientsSupplier(RecipientList aRecipients, RecipientGroupList aRecipientGroups) throws Exception;

    public void importRecipientGroups(RecipientGroupList aRecipientGroups) throws Exception;

    public void importRecipientGroupsSupplier(RecipientGroupList aRecipientGroups) throws Exception;

    public void importClient(Client aClient) throws Exception;

    public void importUserLogins(UserLoginList aUserLogins) throws Exception;

    public void exportRecipientsList(OutputStream outputStream, Map<String, Object> filterParams, String sorting, RenderType renderType) throws Exception;

    public UserLogin getLogin(String aAuthName, String aAuthPass) throws InterruptedException;

    public void exportLocationList(OutputStream outputStream, Map<String, Object> filterParams, String sorting, RenderType renderType) throws Exception;

    public int removeDuplicateLocations() throws Exception;

    /**
     * Both stream imports take the file name and return a ScanResult; unlike the device-list
     * import in IDeviceHandler, they take no separate extension.
     */
    public ScanResult importLocationList(InputStream aLogStream, String fileName) throws Exception;

    public ScanResult importRecipientsList(InputStream aLogStream, String fileName) throws Exception;

    public void setupBrotherPrintSmart() throws Exception;

    public void removeBrotherPrintSmart(String recipientId) throws Exception;

    public void importRecipient(Recipient recipient, String password, boolean updatePassword) throws Exception;

    /**
     * Written without public, but interface methods are implicitly public, so it is as visible as
     * the rest; overwriteOnSourceId is passed as a positional boolean.
     */
    void importRecipientGroup(RecipientGroup newGroup, boolean overwriteOnSourceId) throws Exception;

}
