/*
 * Describes the handler for network devices. It loads managed and unmanaged devices, supply parts,
 * counter names and the system contract, and holds settable lists of found print, found other and
 * missing devices. It fetches device data from a named source, persists it selectively and looks
 * devices up by several keys. It also builds filter maps and value lists for manufacturers,
 * models, locations, contract numbers and cost centers. Further methods import and export device
 * and supply lists and track open supply orders and device changes.
 */
package components.core.interfaces;

import components.common.backend.login.UserLogin;
import components.common.objects.StringValue;
import components.common.tplRenderer.RenderType;
import components.core.changedItems.DeviceChangesTracker;
import components.core.contacts.RecipientGroupList;
import components.core.device.Contract;
import components.core.device.DeviceGroup;
import components.core.device.NetworkDevice;
import components.core.device.SupplyPart;
import components.core.device.list.DeviceList;
import components.core.device.list.GroupList;
import components.core.device.list.SupplyPartList;
import components.core.device.list.TCounterList;
import components.core.netscan.ScanResult;
import components.core.netscan.ScanSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

public interface IDeviceHandler {

    //<editor-fold defaultstate="collapsed" desc="Managed Devices">
    /**
     * method to get all device groups.
     *
     * @return list of device groups
     * @throws Exception
     */
    public GroupList getDeviceGroups() throws Exception;

    /**
     * Method to load a NetworkDevice from a file.
     *
     * @param FileName File name of XML file
     * @return the loaded NetworkDevice
     * @throws XMLStreamException Something is wrong with the file
     * @throws IOException I/O Error occurs
     * @throws JAXBException
     */
    public NetworkDevice loadDeviceFile(String FileName) throws XMLStreamException, IOException, JAXBException;

    /**
     * Saves a NetworkDevice object to file
     *
     * @param aManagedDevice device to save
     * @param FileName name of target file
     * @throws XMLStreamException Something is wrong with the file
     * @throws IOException I/O Error occurs
     * @throws JAXBException
     */
    public void saveDeviceFile(NetworkDevice aManagedDevice, String FileName) throws XMLStreamException, IOException, JAXBException;

    public void updateLastAccess();

    public void initData() throws Exception;

    /**
     * The device list getters declare Exception; the aAll overloads of the managed and unmanaged
     * lists add a flag beside the no-argument forms.
     */
    public DeviceList getPrintDevices() throws Exception;

    public DeviceList getGroupDevices(String GroupPath) throws Exception;

    public DeviceList getManagedDevices() throws Exception;

    public DeviceList getManagedDevices(boolean aAll) throws Exception;

    public DeviceList getUnmanagedDevices() throws Exception;

    public DeviceList getUnmanagedDevices(boolean aAll) throws Exception;

    /**
     * Unlike the loaded lists above, the found and missing lists have plain getters and setters
     * with no checked exceptions.
     */
    public DeviceList getFoundPrintDevices();

    public void setFoundPrintDevices(DeviceList aDevices);

    public DeviceList getFoundOtherDevices();

    public void setFoundOtherDevices(DeviceList aDevices);

    public DeviceList getMissingPrintDevices();

    public void setMissingPrintDevices(DeviceList aDevices);

    public SupplyPartList getSupplyParts() throws Exception;

    /**
     * These loaders return nothing, so a failure reaches the caller only as an exception.
     */
    public void loadManagedDevices() throws Exception;

    public void loadUnmanagedDevices() throws Exception;

    public void loadTCounterNames() throws Exception;

    public void loadSupplyParts() throws Exception;

    public void loadSystemContract() throws Exception;

    /**
     * Unlike the other loaders, it returns a boolean and declares no checked exception.
     */
    public boolean loadScanResult(String FileName);

    /**
     * setDeviceData declares only InterruptedException, while both fetchDeviceData overloads, for
     * a list or one device, declare Exception; all three return a boolean and take a data-source
     * name.
     */
    public boolean setDeviceData(DeviceList aDevices, String aDataSource) throws InterruptedException;

    public boolean fetchDeviceData(DeviceList aDevices, String aDataSource) throws Exception;

    public boolean fetchDeviceData(NetworkDevice aDevice, String aDataSource) throws Exception;

    /**
     * The overloads differ in target and flags. The list form and the eight-argument single-device
     * form take the same seven save flags, in the order status, supplies, counters, events,
     * alerts, contacts, customer. The nine-argument form adds aSaveLocation last, and only the
     * list form also declares InterruptedException. Because the booleans sit side by side, swapped
     * arguments still compile.
     */
    public void persistFetchedDeviceData(NetworkDevice aDevice) throws java.sql.SQLException;

    public void persistFetchedDeviceData(DeviceList aDevices, boolean aSaveStatus, boolean aSaveSupplies, boolean aSaveTCounters, boolean aSaveEvents, boolean aSaveAlerts, boolean aSaveContacts, boolean aSaveCustomer) throws java.sql.SQLException, InterruptedException;

    public void persistFetchedDeviceData(NetworkDevice aDevice, boolean aSaveStatus, boolean aSaveSupplies, boolean aSaveTCounters, boolean aSaveEvents, boolean aSaveAlerts, boolean aSaveContacts, boolean aSaveCustomer) throws java.sql.SQLException;

    public void persistFetchedDeviceData(NetworkDevice aDevice, boolean aSaveStatus, boolean aSaveSupplies, boolean aSaveTCounters, boolean aSaveEvents, boolean aSaveAlerts, boolean aSaveContacts, boolean aSaveCustomer, boolean aSaveLocation) throws java.sql.SQLException;

    public void checkEvents(NetworkDevice aDevice);

    public void writeDeviceStatus() throws Exception;

    /**
     * Adding to the managed list returns an int and declares SQLException, while adding to the
     * unmanaged list returns a boolean and declares Exception.
     */
    public int addManagedDevice(NetworkDevice aDevice, ScanSettings aScanSettings) throws SQLException;

    public boolean addUnmanagedDevice(NetworkDevice aDevice, ScanSettings aScanSettings) throws Exception;

    public void updateDeviceCustomer(NetworkDevice aDevice) throws Exception;

    public void updateDevicesCustomer() throws Exception;

    public void checkSupplies(NetworkDevice aDevice);

    public void checkCounters(NetworkDevice aDevice);

    public boolean checkManaged(NetworkDevice aDevice) throws Exception;

    /**
     * aAddtoUnmanaged comes before the scan settings, and the int result type matches
     * addManagedDevice.
     */
    public int handleFoundDevice(NetworkDevice aDevice, boolean aAddtoUnmanaged, ScanSettings aScanSettings) throws Exception;

    /**
     * IllegalAccessException and NoSuchFieldException are the exceptions of reflective field
     * access; as subclasses of Exception, they are already covered by the last throws entry.
     */
    public NetworkDevice updateDeviceBean(NetworkDevice aDevice, String aFieldName) throws IllegalAccessException, NoSuchFieldException, Exception;

    public String updateSnmpData(NetworkDevice aDevice) throws Exception;

    /**
     * The lookups by id, service id, serial number, device object, MAC and contract number all
     * return a NetworkDevice and declare Exception.
     */
    public NetworkDevice getDeviceById(String aDeviceId) throws Exception;

    public NetworkDevice getDeviceByServiceId(String aManufacturerId) throws Exception;

    public NetworkDevice getDeviceBySerialNo(String aSerialNo) throws Exception;

    public NetworkDevice getDeviceByDeviceObject(NetworkDevice aDevice) throws Exception;

    public NetworkDevice getDeviceByMac(String aMac) throws Exception;

    public NetworkDevice getDeviceByContractNo(String aContractNo) throws Exception;

    /**
     * Group lookup by id declares no checked exception, unlike the device lookups.
     */
    public DeviceGroup getGroupById(String aGroupId);

    public ArrayList<StringValue> getManufacturers() throws Exception;

    /**
     * The UserLogin overloads of getManufacturers and getModels sit beside login-free forms; the
     * supply variants have no login overload.
     */
    public ArrayList<StringValue> getManufacturers(UserLogin aUserLogin) throws Exception;

    public ArrayList<StringValue> getModels(String aManufacturerPattern) throws Exception;

    public ArrayList<StringValue> getModels(String aManufacturerPattern, UserLogin aUserLogin) throws Exception;

    public ArrayList<StringValue> getSupplyManufacturers() throws Exception;

    public ArrayList<StringValue> getSupplyModels(String aManufacturerPattern) throws Exception;

    /**
     * buildFilterMap and buildSupplyFilterMap return nothing, while the filter maps are read
     * through getDeviceFilterMap, per login, and getFilterMap, without one.
     */
    public void buildFilterMap() throws Exception;

    public Map<String, ArrayList<String>> getDeviceFilterMap(UserLogin aUserLogin) throws Exception;

    public void buildSupplyFilterMap() throws Exception;

    public List<StringValue> getLocations(UserLogin aUserLogin) throws Exception;

    public List<StringValue> getContractNos(UserLogin aUserLogin) throws Exception;

    public List<StringValue> getCostCenters(UserLogin aUserLogin) throws Exception;

    /**
     * Unlike the login-based value lists above, this one takes no login and declares only
     * SQLException.
     */
    public List<StringValue> getContactLocations() throws SQLException;

    public Contract getContract() throws Exception;

    public void setContract(Contract aContract);

    /**
     * adds a device to database and aktualiztes the session device objects.
     *
     * @param address IP address of device to add
     * @param saveToManaged true is device is added to managed list false to unmanaged
     * @return result of adding the device
     * @throws Exception
     */
    public ScanResult addDevice(String address, boolean saveToManaged) throws Exception;

    /**
     * adds a device to database and aktualiztes the session device objects.
     *
     * @param device device to add
     * @throws Exception
     */
    public void addDevice(NetworkDevice device) throws Exception;

    public void deleteDevice(NetworkDevice device, String deleteReason) throws Exception;

    public NetworkDevice findDevice(NetworkDevice aDevice) throws Exception;

    public ScanResult importDeviceList(InputStream pLogStream, String fileName, String extension) throws Exception;

    /**
     * buildGroupString and buildMailString both read a RecipientGroupList; only the mail form
     * declares InterruptedException.
     */
    public String buildGroupString(RecipientGroupList aRecipientGroups);

    public String buildMailString(RecipientGroupList aRecipientGroups) throws InterruptedException;

    public String getGroupId(String name) throws Exception;

    /**
     * The device export takes filter parameters and a sort key like the contact exports, while the
     * supplies export takes a template name instead.
     */
    public void exportDeviceList(OutputStream outputStream, Map<String, Object> filterParams, String sorting, RenderType renderType) throws Exception;

    public void exportSuppliesList(OutputStream outputStream, String aTemplate, RenderType aRenderType) throws Exception;

    public void updateOpenOrders(SupplyPart updateSupply) throws Exception;

    /**
     * This overload adds a consign request id for the same supply part.
     */
    public void updateOpenOrders(SupplyPart updateSupply, String consignRequestId) throws Exception;

    public void updateSupplyInserts(SupplyPart aPart) throws Exception;

    public void clearData();

    public void swapDevice(NetworkDevice newDevice) throws Exception;

    public Map<String, ArrayList<String>> getFilterMap() throws Exception;

    /**
     * The colour-level and extended counter flags are plain booleans with setters and no checked
     * exceptions.
     */
    public boolean isColorLevelCounterEnabled();

    public void setColorLevelCounterEnabled(boolean colorlevelcounter);

    public boolean isExtendedCounterEnabled();

    public void setExtendedCounterEnabled(boolean extendedcounter);

    public DeviceChangesTracker getDeviceChangesTracker();

    public void setDeviceChangesTracker(DeviceChangesTracker aDeviceChangesTracker);

    public void setDeviceGroups(GroupList aDeviceGroups);

    public TCounterList getTCounterNames();

    public void setTCounterNames(TCounterList aTCounterNames);

//</editor-fold>
}
