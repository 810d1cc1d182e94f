/*
 * Declares what the agent's device handler adds to the core one: building, loading and deleting
 * device groups, including groups made from locations, assigning a scanned device to a group,
 * checking for and building toner orders, pack orders, toner changes and change requests, and
 * loading, importing and cleaning the supplies list. Every method declares Exception, so callers
 * have to handle a failure of any of them.
 */
package components.agent.interfaces;

import components.core.contacts.Location;
import components.core.contacts.LocationList;
import components.core.device.DeviceGroup;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.TonerOrder;
import components.core.device.definition.DeviceDefinition;
import components.core.device.list.GroupList;
import components.core.device.list.SupplyPartList;
import components.core.netscan.ScanSettings;

import java.io.InputStream;
import java.util.List;
import java.util.logging.Logger;

public interface IDeviceHandler extends components.core.interfaces.IDeviceHandler {

    /**
     * The two overloads differ only by the ipRanges string.
     */
    DeviceGroup createGroupFromLocation(Location location, String groupId, String groupName, String ipRanges) throws Exception;

    DeviceGroup createGroupFromLocation(Location location, String groupId, String groupName) throws Exception;

    void createGroupsFromLocations(LocationList locations) throws Exception;

    void deleteGroup(DeviceGroup group, String userName) throws Exception;

    GroupList getDeviceGroups(String manufacturer, boolean allowEmpty) throws Exception;

    GroupList getDeviceGroupsWithCounter() throws Exception;

    void loadDeviceGroups() throws Exception;

    void assignDeviceGroup(NetworkDevice device, ScanSettings scanSettings, boolean isNew) throws Exception;

    void checkForTonerOrder(NetworkDevice device, DeviceDefinition devDef) throws Exception;

    /**
     * Unlike checkForTonerOrder, takes the orders to check as a list instead of a device
     * definition.
     */
    void checkForTonerPackOrder(NetworkDevice device, List<TonerOrder> orders) throws Exception;

    void checkForTonerChange(NetworkDevice device, DeviceDefinition devDef) throws Exception;

    void checkForTonerChangeRequest(NetworkDevice device) throws Exception;

    void buildInitialTonerChanges(NetworkDevice device) throws Exception;

    void buildTonerChange(NetworkDevice device, Toner toner, boolean forced, DeviceDefinition definition) throws Exception;

    /**
     * The only build method that returns what it built.
     */
    TonerOrder buildTonerOrder(NetworkDevice device, Toner toner, boolean forced, boolean packOrder, DeviceDefinition definition) throws Exception;

    void buildTonerChangeRequest(NetworkDevice device, Toner toner) throws Exception;

    SupplyPartList loadSuppliesList(InputStream stream, String fileName) throws Exception;

    void importSuppliesList(SupplyPartList supplyList, boolean clean) throws Exception;

    void importNeededSupplyParts(SupplyPartList supplyList, boolean clean, Logger log) throws Exception;

    void resetSuppliesList() throws Exception;

    void clearSuppliesList() throws Exception;

    void cleanUnusedParts() throws Exception;

    void reasignParts() throws Exception;

    void removeDuplicateSupplies() throws Exception;

    void removeDuplicateSupplies(NetworkDevice device) throws Exception;

}
