/*
 * Keeps a lockable list of network devices and provides lookups, filters, sorting, XML storage of
 * scan results and device sync between an agent and a server. Lookups and filters walk the list
 * under its read lock and return either the first match or a new DeviceList that holds the same
 * device instances, while sorting and reference cleanup take the write lock. Scan results are
 * stored as "<device lists path>/<name>.xml", and the newest name is found by reverse string
 * order. Each sync entry point first applies the deletions recorded in the remote and local change
 * lists. A deletion removes the device from the store, from the license handler and from the
 * managed or unmanaged list. Each surviving remote device then goes to syncDevice or
 * syncThinDevice, which adds it as new or merges it into the stored instance, in the direction set
 * by the reverse flag.
 */
package components.core.device.list;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.locking.ReadWriteLockList;
import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.base.services.AgentService;
import components.base.utils.BeanUtils;
import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;
import components.common.contacts.Contact;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.core.contacts.Location;
import components.core.contacts.RecipientGroup;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.TonerThresholdValue;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.DeviceStatus;
import components.core.device.enums.TrackingWarningFlags;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IAgentHandlers;
import components.core.manager.AgentManager;
import components.core.thinagent.ThinAgentClient;
import components.core.thinagent.ThinAgentClientList;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

/**
 * Written to XML with root element DeviceList, and unknown JSON properties are ignored on reading.
 * Element storage and the read/write lock come from ReadWriteLockList, and the lookup, filter,
 * sort and cleanup methods below bracket their work with that lock.
 */
@XmlRootElement(name = "DeviceList")
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceList extends ReadWriteLockList<NetworkDevice> {

    /**
     * Available for content access ...
     *
     * @return list data
     */
    @XmlElement(name = "data")
    List<NetworkDevice> getDeviceList() {
        // Returns the list itself rather than a copy, so in the XML form the devices appear under
        // the element "data". Anything added through the returned reference changes this list.
        return this;
    }

    /**
     * clear list
     */
    @Override
    public synchronized void clear() {
        // Synchronized on the instance monitor, like add, addAll, both remove overloads,
        // removeById and count, so these run one at a time per list. They are not wrapped in the
        // getReadLock/getWriteLock calls that the other methods use.
        super.clear();
    }

    /**
     * add item to list
     *
     * @param data value to add
     * @return value added
     */
    @Override
    public synchronized boolean add(NetworkDevice data) {
        // Appends the given instance with no check for a stored device that has the same deviceId.
        // Duplicates are therefore possible, and getById would then find only the first of them.
        return super.add(data);
    }

    /**
     * add item collection to list
     *
     * @param data values to add
     * @return values added
     */
    @Override
    public synchronized boolean addAll(Collection<? extends NetworkDevice> data) {
        // Adds every element of the collection in one synchronized call. As with add, no deviceId
        // is checked against the devices already stored.
        return super.addAll(data);
    }

    /**
     * remove item from list
     *
     * @param data value to remove
     * @return value removed
     */
    @Override
    public synchronized boolean remove(Object data) {

        // The argument must be a NetworkDevice, and any other type fails here with
        // ClassCastException.
        NetworkDevice obj = (NetworkDevice) data;
        // A device without a deviceId can only be removed by plain list equality with the given
        // instance.
        if (StringUtils.isNullOrEmpty(obj.deviceId)) {
            return super.remove(data);
        }
        NetworkDevice objf = null;
        try {
            // With a deviceId, the stored instance that has the same id is looked up and removed
            // instead. A different object with that id, such as one loaded from XML, still removes
            // the stored entry. An interruption during the lookup is dropped, and objf stays null.
            objf = getById(obj.deviceId);
        } catch (InterruptedException ex) {
        }
        // When no device has the id, null is passed on and no device is removed.
        return super.remove(objf);
    }

    /**
     * remove item from list
     *
     * @param data value to remove
     * @return value removed
     */
    public synchronized boolean removeById(Object data) throws InterruptedException {

        // Removes by id like remove(Object), but with no shortcut for an empty id, and an
        // InterruptedException reaches the caller. The argument must be a NetworkDevice with a
        // deviceId.
        NetworkDevice obj = (NetworkDevice) data;
        NetworkDevice objf = getById(obj.deviceId);
        return super.remove(objf);
    }

    /**
     * remove item from list
     *
     * @param index index of item
     * @return value removed
     */
    @Override
    public synchronized NetworkDevice remove(int index) {
        // Removes by index. replaceDevice and deleteDevice call this while they hold the write
        // lock.
        return super.remove(index);
    }

    /**
     * item count in list
     *
     * @return counter
     */
    public synchronized int count() {
        // Gives the same value as size(), read under the instance monitor.
        return super.size();
    }

    /**
     * check if any device in list has enabled fetchColorLevel
     *
     * @return result
     */
    public boolean isFetchColorLevelCountersEnabled() throws InterruptedException {
        // Returns true at the first device that has colour level counter fetching enabled, and
        // false for an empty list. The finally block releases the read lock on the early return
        // and on the fall-through alike.
        getReadLock();
        try {
            for (NetworkDevice n : this) {
                if (n.isFetchColorLevelCounters()) {
                    return true;
                }
            }
            return false;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * check if any device in list has enabled fetchExtendedCounters
     *
     * @return result
     */
    public boolean isFetchExtendedCountersEnabled() throws InterruptedException {
        // Runs the same first-match scan for extended counter fetching, and an empty list gives
        // false.
        getReadLock();
        try {
            for (NetworkDevice n : this) {
                if (n.isFetchExtendedCounters()) {
                    return true;
                }
            }
            return false;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * check if any device in list uses the status widget
     *
     * @return result
     */
    public boolean isServiceWidgetUsed() throws InterruptedException {
        // Reads the useStatusWidget field directly and returns true as soon as one device has it
        // set.
        getReadLock();
        try {
            for (NetworkDevice n : this) {
                if (n.useStatusWidget) {
                    return true;
                }
            }
            return false;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * get device by MAC address
     *
     * @return result
     */
    public NetworkDevice getByMac(String mac) throws InterruptedException {
        // A null or empty MAC returns null at once, without taking the lock.
        if (StringUtils.isNullOrEmpty(mac)) {
            return null;
        }
        getReadLock();
        try {
            for (NetworkDevice n : this) {
                // Both sides are lower-cased, so "AA:BB" and "aa:bb" match, and devices without a
                // MAC are skipped. The first match in list order is returned.
                if (!StringUtils.isNullOrEmpty(n.macAddress) && n.macAddress.toLowerCase().equals(mac.toLowerCase())) {
                    return n;
                }
            }
            return null;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * get device by device id
     *
     * @return result
     */
    public NetworkDevice getById(String deviceId) throws InterruptedException {

        // Calls equals on each stored deviceId, an exact and case-sensitive test, so every stored
        // device needs a non-null deviceId, and a null argument never matches. Returns the first
        // device in list order, or null. The id-based removal, replace, delete and sync methods
        // here all find devices through this lookup.
        getReadLock();
        try {
            for (NetworkDevice n : this) {
                if (n.deviceId.equals(deviceId)) {
                    return n;
                }
            }
            return null;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * get device by service id
     *
     * @return result
     */
    public NetworkDevice getByServiceId(String serviceId) throws InterruptedException {

        // serviceId is dereferenced, so it must not be null. Devices without printDevice are
        // skipped, and the comparison ignores case.
        getReadLock();
        try {
            for (NetworkDevice n : this) {
                if (n.printDevice != null && serviceId.equalsIgnoreCase(n.printDevice.serviceId)) {
                    return n;
                }
            }
            return null;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * set new NetworkDevice instance
     *
     * @param networkDevice new device data instance
     */
    public void replaceDevice(NetworkDevice networkDevice) throws InterruptedException {

        // The lookup takes and releases the read lock on its own before the write lock is
        // requested. A device that is not in the list gives index -1, and then nothing changes.
        int idx = indexOf(getById(networkDevice.deviceId));
        getWriteLock();
        try {
            if (idx > -1) {
                // Removing and then inserting at the same index keeps the device's position, so
                // the order from an earlier sort survives. Example: replacing the device at index
                // 2 of five leaves the new instance at index 2 and the size at five.
                remove(idx);
                add(idx, networkDevice);
            }
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * delete device from list
     *
     * @param networkDevice device data instance
     */
    public void deleteDevice(NetworkDevice networkDevice) throws InterruptedException {

        // The device is found by id, so the stored instance may be a different object from the
        // argument.
        NetworkDevice device = getById(networkDevice.deviceId);
        getWriteLock();
        try {
            if (device != null) {
                // Both the stored instance and the caller's instance are flagged deleted, so code
                // that holds either reference sees the deletion after the entry leaves the list.
                // One such check is in Sync(DeviceList), which skips deleted remote devices.
                device.deleted = true;
                networkDevice.deleted = true;
                int idx = indexOf(device);
                if (idx > -1) {
                    remove(idx);
                }
            }
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * get device by host name
     *
     * @return result
     */
    public NetworkDevice getByHostname(String hostname) throws InterruptedException {
        // A null or empty host name returns null before locking. The match is case-insensitive and
        // skips devices without a host name.
        if (StringUtils.isNullOrEmpty(hostname)) {
            return null;
        }
        getReadLock();
        try {
            for (NetworkDevice n : this) {
                if (!StringUtils.isNullOrEmpty(n.hostName) && n.hostName.toLowerCase().equals(hostname.toLowerCase())) {
                    return n;
                }
            }
            return null;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * get device by ip address
     *
     * @return result
     */
    public NetworkDevice getByIp(String ip) throws InterruptedException {
        if (StringUtils.isNullOrEmpty(ip)) {
            return null;
        }
        getReadLock();
        try {
            for (NetworkDevice n : this) {
                if (!StringUtils.isNullOrEmpty(n.ipAddress) && n.ipAddress.toLowerCase().equals(ip.toLowerCase())) {
                    return n;
                }
            }
            return null;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * get licensed device by ip address
     *
     * @return result
     */
    public NetworkDevice getLicensedByIp(String ip) throws InterruptedException {
        // Works like getByIp, but only devices with useLicense set qualify, and the first licensed
        // device with that address is returned.
        if (StringUtils.isNullOrEmpty(ip)) {
            return null;
        }
        getReadLock();
        try {
            for (NetworkDevice n : this) {
                if (!StringUtils.isNullOrEmpty(n.ipAddress) && n.useLicense && n.ipAddress.toLowerCase().equals(ip.toLowerCase())) {
                    return n;
                }
            }
            return null;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * get licensed device by ip address
     *
     * @return result
     */
    public NetworkDevice getLicensedActiveByIp(String ip) throws InterruptedException {
        // Applies the same test as getLicensedByIp: a non-empty address, useLicense set and a
        // case-insensitive address match.
        if (StringUtils.isNullOrEmpty(ip)) {
            return null;
        }
        getReadLock();
        try {
            for (NetworkDevice n : this) {
                if (!StringUtils.isNullOrEmpty(n.ipAddress) && n.useLicense && n.ipAddress.toLowerCase().equals(ip.toLowerCase())) {
                    return n;
                }
            }
            return null;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * get device by serial number
     *
     * @return result
     */
    public NetworkDevice getBySerialNo(String serialNo) throws InterruptedException {
        // Both serials are trimmed and then compared case-sensitively, so " ABC123 " finds a
        // device whose serial is "ABC123". Devices without printDevice or without a serial are
        // skipped.
        if (StringUtils.isNullOrEmpty(serialNo)) {
            return null;
        }
        getReadLock();
        try {
            for (NetworkDevice n : this) {
                if (n.printDevice != null && n.printDevice.serialNo != null && n.printDevice.serialNo.trim().equals(serialNo.trim())) {
                    return n;
                }
            }
            return null;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * get device by contract number
     *
     * @return result
     */
    public NetworkDevice getByContractNo(String contractNo) throws InterruptedException {
        // Contract numbers are trimmed on both sides and compared case-sensitively, and the first
        // match in list order wins.
        if (StringUtils.isNullOrEmpty(contractNo)) {
            return null;
        }
        getReadLock();
        try {
            for (NetworkDevice n : this) {
                if (n.contractNo != null && n.contractNo.trim().equals(contractNo.trim())) {
                    return n;
                }
            }
            return null;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * get device by client device id
     *
     * @return result
     */
    public NetworkDevice getByLocalDeviceId(String localDeviceId) throws InterruptedException {
        // The local device id must match exactly, with no trimming and no case folding.
        if (StringUtils.isNullOrEmpty(localDeviceId)) {
            return null;
        }
        getReadLock();
        try {
            for (NetworkDevice n : this) {
                if (n.printDevice != null && n.printDevice.localDeviceId != null && n.printDevice.localDeviceId.equals(localDeviceId)) {
                    return n;
                }
            }
            return null;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * get devices by group id
     *
     * @return result
     */
    public DeviceList getByGroupId(String groupId) throws InterruptedException {
        // The result is a new DeviceList that holds the same device instances, so changing a
        // returned device changes the stored one. Every stored groupId must be non-null, and an
        // empty list gives an empty result.
        DeviceList resList = new DeviceList();
        getReadLock();
        try {
            for (NetworkDevice n : this) {
                if (n.groupId.equals(groupId)) {
                    resList.add(n);
                }
            }
            return resList;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * get devices by model
     *
     * @return result
     */
    public DeviceList getByModel(String manufacturer, String model) throws InterruptedException {
        // Manufacturer and model must both match, ignoring case, and both arguments must be
        // non-null. Devices that lack either value are left out. Example: ("maker", "x100")
        // matches a device with manufacturer "MAKER" and model "X100".
        DeviceList resList = new DeviceList();
        getReadLock();
        try {
            for (NetworkDevice n : this) {
                if (!StringUtils.isNullOrEmpty(n.manufacturer) && n.manufacturer.toLowerCase().equals(manufacturer.toLowerCase()))
                {
                    if (!StringUtils.isNullOrEmpty(n.model) && n.model.toLowerCase().equals(model.toLowerCase())) {
                        resList.add(n);
                    }
                }
            }
            return resList;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * get devices by manufacturer
     *
     * @return result
     */
    public DeviceList getByManufacturer(String manufacturer) {

        // Collects case-insensitive manufacturer matches into a new DeviceList that shares the
        // device instances, and the argument must be non-null.
        DeviceList resList = new DeviceList();
        for (NetworkDevice n : this) {
            if (!StringUtils.isNullOrEmpty(n.manufacturer) && n.manufacturer.toLowerCase().equals(manufacturer.toLowerCase())) {
                resList.add(n);
            }
        }
        return resList;
    }

    /**
     * get devices by location id
     *
     * @return result
     */
    public DeviceList getByLocationId(String locationId) throws InterruptedException {
        // Compares each device's contact id exactly with locationId, so every device must return a
        // contact from getContact.
        DeviceList resList = new DeviceList();
        for (NetworkDevice n : this) {
            if (n.getContact().contactId.equals(locationId)) {
                resList.add(n);
            }
        }
        return resList;
    }

    /**
     * save list as network scan result
     *
     * @param filename filename without extension
     * @param agentId agent id
     */
    public synchronized void saveDeviceList(String filename, String agentId) throws XMLStreamException, IOException {
        // The path is the system config's device lists path, then a slash, the name and ".xml".
        // The name "netscan_0001" gives "<deviceListsPath>/netscan_0001.xml". The list is written
        // with a buffer of 64 * 1024 = 65536 bytes.
        String path = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceListsPath() + "/" + filename + ".xml";
        XMLMapper.toXMLFileBuffered(this, path, 64 * 1024);
    }

    /**
     * load network scan result
     *
     * @param filename filename without extension
     * @param agentId agent id
     * @return device list
     */
    public static DeviceList loadDeviceList(String filename, String agentId) throws XMLStreamException, IOException {
        // A null or empty name yields an empty list instead of a file read, which is the result
        // loadLastDeviceList gets when no scan file is known.
        if (StringUtils.isNullOrEmpty(filename)) {
            return new DeviceList();
        }
        String path = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceListsPath() + "/" + filename + ".xml";
        // Uses the same path rule as saveDeviceList, so a list saved under a name loads back under
        // that name.
        return XMLMapper.fromXMLFile(path, DeviceList.class);
    }

    /**
     * load Network Scan Result
     *
     * @param agentId agent id
     * @return device list
     *
     */
    public static DeviceList loadLastDeviceList(String agentId) throws XMLStreamException, IOException {
        // getLastScanFile returns "" when no scan is known, and loadDeviceList turns that into an
        // empty list.
        String filename = getLastScanFile(agentId);
        return loadDeviceList(filename, agentId);
    }

    /**
     * get last network scan result file
     *
     * @param agentId agent id
     * @return filename without extension
     */
    private static String getLastScanFile(String agentId) {

        String filename = "";
        List<String> deviceLists = getKnownDeviceLists(agentId);
        if (deviceLists.size() > 0) {
            // Reverse natural string order puts the greatest name first, so of "netscan_0001" and
            // "netscan_0002" the second is picked. Names are compared character by character, not
            // by number, so "netscan_9" ranks above "netscan_10".
            Comparator<String> comparator = Collections.reverseOrder();
            Collections.sort(deviceLists, comparator);
            // The sort changes only the local list returned by getKnownDeviceLists.
            filename = deviceLists.get(0);
        }
        return filename;
    }

    /**
     * get known netscans
     *
     * @param agentId agent id
     * @return filename list without extension
     */
    public static List<String> getKnownDeviceLists(String agentId) {

        List<String> resultList = new ArrayList<>();

        // Reads the same folder that saveDeviceList and loadDeviceList use.
        File folder = new File(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceListsPath());
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // This filter lets directories through as well as scan files.
                if (pathname.isDirectory()) {
                    return true;
                }
                // A file counts only if its name starts with "netscan_" (String.startsWith is
                // case-sensitive) and PathUtils reports the extension "xml".
                if (pathname.isFile() && pathname.getName().startsWith("netscan_") && PathUtils.getFileExtension(pathname).equals("xml")) {
                    return true;
                }
                return false;
            }
        };
        FileFilter filter2 = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isFile() && pathname.getPath().startsWith("netscan_") && PathUtils.getFileExtension(pathname).equals("xml")) {
                    return true;
                }
                return false;
            }
        };

        // A missing folder gives an empty list rather than an error.
        if (folder != null && folder.exists()) {
            for (final File path : folder.listFiles(filter)) {
                if (path.isFile()) {
                    // Top-level scan files are reported by name without extension, the form that
                    // loadDeviceList expects.
                    resultList.add(PathUtils.getFileWithoutExtension(path));
                }
                if (path.isDirectory()) {
                    for (final File path2 : folder.listFiles(filter2)) {
                        if (path.isFile()) {
                            resultList.add(PathUtils.getFileWithoutExtension(path) + "/" + PathUtils.getFileWithoutExtension(path2));
                        }
                    }
                }
            }
        }
        return resultList;
    }

    /**
     * get devices for defined user
     *
     * @param login user login
     * @return device list for user
     */
    public DeviceList getByUser(UserLogin login) throws InterruptedException {

        // With no login, or a login that has no groups, the list itself is returned rather than a
        // copy, so changing the result changes this list.
        if (login == null) {
            return this;
        }
        if (!login.hasGroups()) {
            return this;
        }
        DeviceList resList = new DeviceList();
        getReadLock();
        try {
            // A device is added once for every group id of the login that equals its groupId, so a
            // login that lists the same group twice yields that device twice. Stored groupIds must
            // be non-null.
            for (NetworkDevice n : this) {
                for (String groupId : login.getGroupIds()) {
                    if (n.groupId.equals(groupId)) {
                        resList.add(n);
                    }
                }
            }
            return resList;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * get filtered device list
     *
     * @param filters defined filter list for partial list fetch
     * @return filtered device list
     */
    public DeviceList getFiltered(Map<String, Object> filters) throws InterruptedException {
        // By default every filter is off: "-1" for group, agent and device id, "" for
        // manufacturer, model, location and search, -1 for contract type and true for the three
        // show flags.
        String groupId = "-1", manufacturer, model, locationId, agentId, deviceId, searchValue;
        int contractType;
        boolean showAll = true;
        boolean showOffline = true;
        boolean showInactive = true;

        if (filters.get("showAll") != null) {
            // Boolean.parseBoolean gives true only for the text "true" in any letter case, so a
            // value such as "yes" or "1" turns the flag off.
            showAll = Boolean.parseBoolean(filters.get("showAll").toString());
        }
        if (filters.get("showOffline") != null) {
            showOffline = Boolean.parseBoolean(filters.get("showOffline").toString());
        }
        if (filters.get("showInactive") != null) {
            showInactive = Boolean.parseBoolean(filters.get("showInactive").toString());
        }
        manufacturer = filters.get("manufacturer") == null ? "" : filters.get("manufacturer").toString();
        model = filters.get("model") == null ? "" : filters.get("model").toString();
        String group = filters.get("groupId") == null ? "-1" : filters.get("groupId").toString();
        locationId = filters.get("locationId") == null ? "" : filters.get("locationId").toString();
        agentId = filters.get("agentId") == null ? "-1" : filters.get("agentId").toString();
        deviceId = filters.get("deviceId") == null ? "-1" : filters.get("deviceId").toString();
        // A contractType entry must be numeric text, and anything else throws
        // NumberFormatException before any device is checked.
        contractType = filters.get("contractType") == null ? -1 : Integer.parseInt(filters.get("contractType").toString());
        // An empty groupId entry keeps the "-1" default, so it does not restrict grouping.
        if (!StringUtils.isNullOrEmpty(group)) {
            groupId = group;
        }
        searchValue = filters.get("searchValue") == null ? "" : filters.get("searchValue").toString();

        DeviceList resList = new DeviceList();
        getReadLock();
        try {
            for (NetworkDevice n : this) {
                // With showAll false, only problem devices remain: those offline or not reachable
                // when showOffline is set, those with warning or down status, and those with
                // critical alerts. This branch reads printDevice, so every device needs one.
                // showOffline has no effect while showAll is true.
                if (!showAll) {
                    boolean test = false;
                    if (showOffline) {
                        test |= (n.printDevice.deviceStatus == DeviceStatus.offline.getValue() || n.printDevice.deviceStatus == DeviceStatus.notReachable.getValue());
                    }
                    test |= n.printDevice.deviceStatus == DeviceStatus.warning.getValue();
                    test |= n.printDevice.deviceStatus == DeviceStatus.down.getValue();
                    test |= n.printDevice.alerts.hasCriticalAlerts();
                    if (!test) {
                        continue;
                    }
                }
                // A device is dropped as soon as any one condition holds. For manufacturer and
                // model, the device value is upper-cased and compared with the filter text as
                // given, so the filter must be supplied in upper case to match. A device that
                // lacks the value is dropped whenever that filter is set. For agentId, both "" and
                // "-1" mean no filter.
                if ((!showInactive && n.inactive)
                        || (!StringUtils.isNullOrEmpty(manufacturer) && StringUtils.isNullOrEmpty(n.manufacturer))
                        || (!StringUtils.isNullOrEmpty(manufacturer) && !StringUtils.isNullOrEmpty(n.manufacturer) && !n.manufacturer.toUpperCase().equals(manufacturer))
                        || (!StringUtils.isNullOrEmpty(model) && StringUtils.isNullOrEmpty(n.model))
                        || (!StringUtils.isNullOrEmpty(model) && !StringUtils.isNullOrEmpty(n.model) && !n.model.toUpperCase().equals(model))
                        || (!groupId.equals("-1") && !n.groupId.equals(groupId)) //strict grouping enabled
                        || (!agentId.equals("-1") && !agentId.equals("") && !n.agentId.equals(agentId))
                        || (contractType != -1 && n.contractType != contractType)) {
                    continue;
                }
                // "" turns location filtering off. "-1" keeps only devices whose contact id equals
                // the fixed id in the check below. Any other value must equal the contact id
                // exactly.
                if (!locationId.equals("")) {
                    Contact c = n.getContact();
                    if (locationId.equals("-1")) {
                        if (!c.contactId.equals("22222222222222222222222222222222")) {
                            continue;
                        }
                    } else if (!c.contactId.equals(locationId)) {
                        continue;
                    }
                }
                // A specific deviceId narrows the result to at most that one device.
                if (!deviceId.equals("-1")) {
                    if (!n.deviceId.equals(deviceId)) {
                        continue;
                    }
                }

                // The search value becomes "(?i).*" + Pattern.quote(value) + ".*", a
                // case-insensitive substring test in which regex metacharacters are taken
                // literally, so in "10.0" the dot matches only a dot. String.matches must match
                // the whole value, hence the ".*" at both ends.
                if (!StringUtils.isNullOrEmpty(searchValue)) {
                    // These are device-level properties, read by name through BeanUtils.
                    String[] fields1 = {
                        "name", "model", "ipAddress", "hostName", "location", "macAddress", "contractNo",
                        "customerNo", "customerName", "deviceId", "servicePartner", "contact", "reference1",
                        "reference2", "reference3"
                    };
                    // These properties are read from printDevice rather than from the device
                    // itself.
                    String[] fields2 = {
                        "serviceId", "serialNo", "inventoryNo", "costCentre", "printerName", "operator"
                    };
                    String[] tonerFields1 = {
                        "tonerSerialNo", "tonerDescription"
                    };

                    // breakIt records that the device was already added, so later field groups are
                    // skipped and each device enters the result at most once.
                    boolean breakIt = false;
                    String value;
                    for (String field : fields1) {
                        try {
                            // A missing property, a null value or a non-String value raises an
                            // exception that is swallowed, so that field counts as no match.
                            value = (String) BeanUtils.getProperty(n, field);
                            if (value.matches("(?i).*" + Pattern.quote(searchValue) + ".*")) {
                                resList.add(n);
                                breakIt = true;
                                break;
                            }
                        } catch (Exception localEx) {
                        }
                    }
                    if (!breakIt) {
                        for (String field : fields2) {
                            try {
                                value = (String) BeanUtils.getProperty(n.printDevice, field);
                                if (value.matches("(?i).*" + Pattern.quote(searchValue) + ".*")) {
                                    resList.add(n);
                                    breakIt = true;
                                    break;
                                }
                            } catch (Exception localEx) {
                            }
                        }
                    }
                    if (!breakIt) {
                        // Toner fields are searched toner by toner. The first hit adds the device,
                        // and the outer break skips the remaining toners.
                        for (Toner toner : n.printDevice.toners) {
                            for (String field : tonerFields1) {
                                try {
                                    value = (String) BeanUtils.getProperty(toner, field);
                                    if (value.matches("(?i).*" + Pattern.quote(searchValue) + ".*")) {
                                        resList.add(n);
                                        breakIt = true;
                                        break;
                                    }
                                } catch (Exception localEx) {
                                }
                            }
                            if (breakIt) {
                                break;
                            }
                        }
                    }
                } else {
                    // Without a search value, every device that passed the filters is added.
                    resList.add(n);
                }
            }
        } finally {
            releaseReadLock();
        }
        // Returns a new DeviceList that shares the instances. The read lock has already been
        // released by this point.
        return resList;
    }

    /**
     * string sort comparator
     */
    public class StringSortComparator implements Comparator<NetworkDevice> {

        /**
         * Holds the sort key. A trailing "-clone" is stripped the first time compare runs, and the
         * field keeps the stripped value. Any name not handled by a case below is read as a bean
         * property of the device, and then of printDevice.
         */
        private String property;
        /**
         * Holds the sort order: "ASC" in any letter case sorts ascending, and any other text sorts
         * descending.
         */
        private String direction;

        public StringSortComparator(String property, String direction) {
            this.property = property;
            this.direction = direction;
        }

        @Override
        public int compare(NetworkDevice o1, NetworkDevice o2) {

            // Every case turns both devices into strings and compares the strings, so numeric keys
            // are padded to make text order follow numeric order. A value that cannot be obtained
            // stays "", which sorts before any other text in ascending order.
            String val1 = "";
            String val2 = "";

            // Example: "lifeCount-clone" becomes "lifeCount" and is then handled by the lifeCount
            // case.
            if (this.property.endsWith("-clone")) {
                this.property = this.property.replace("-clone", "");
            }

            //special defined sort properties
            switch (property) {
                // Builds a numeric weight for each device from its tracking warning flags and its
                // device status, then compares the weights as 12-digit text.
                case "isReachable":

                    int s1 = 0;
                    int s2 = 0;
                    //add tracking sort weight
                    if ((o1.trackingWarningFlags & TrackingWarningFlags.TonerChangeSupressed.getValue()) > 0) {
                        s1 = 7000;
                    }
                    if ((o2.trackingWarningFlags & TrackingWarningFlags.TonerChangeSupressed.getValue()) > 0) {
                        s2 = 7000;
                    }
                    if ((o1.trackingWarningFlags & TrackingWarningFlags.TonerOrderSupressed.getValue()) > 0) {
                        s1 = 8000;
                    }
                    if ((o2.trackingWarningFlags & TrackingWarningFlags.TonerOrderSupressed.getValue()) > 0) {
                        s2 = 8000;
                    }
                    if ((o1.trackingWarningFlags & TrackingWarningFlags.TonerLevelsInconsistent.getValue()) > 0) {
                        s1 = 9000;
                    }
                    if ((o2.trackingWarningFlags & TrackingWarningFlags.TonerLevelsInconsistent.getValue()) > 0) {
                        s2 = 9000;
                    }
                    if ((o1.trackingWarningFlags & TrackingWarningFlags.Mac.getValue()) > 0) {
                        s1 = 11000;
                    }
                    if ((o2.trackingWarningFlags & TrackingWarningFlags.Mac.getValue()) > 0) {
                        s2 = 11000;
                    }
                    if ((o1.trackingWarningFlags & TrackingWarningFlags.DeviceValidate.getValue()) > 0) {
                        s1 = 12000;
                    }
                    if ((o2.trackingWarningFlags & TrackingWarningFlags.DeviceValidate.getValue()) > 0) {
                        s2 = 12000;
                    }
                    if ((o1.trackingWarningFlags & TrackingWarningFlags.GenericDefinition.getValue()) > 0) {
                        s1 = 13000;
                    }
                    if ((o2.trackingWarningFlags & TrackingWarningFlags.GenericDefinition.getValue()) > 0) {
                        s2 = 13000;
                    }
                    if ((o1.trackingWarningFlags & TrackingWarningFlags.NoLicense.getValue()) > 0) {
                        s1 = 14000;
                    }
                    if ((o2.trackingWarningFlags & TrackingWarningFlags.NoLicense.getValue()) > 0) {
                        s2 = 14000;
                    }

                    //invalid device status check
                    if (o1.printDevice == null) {
                        // A device without printDevice adds 10000 on top of its flag weight.
                        s1 += 10000;
                    } else {
                        // Status -1 adds 5, 0 adds 10, 3 adds 20, 5 adds 100, and any other status
                        // adds its own value. Example: the Mac flag with status 3 gives 11000 + 20
                        // = 11020, and no flag with status 2 gives 2.
                        switch (o1.printDevice.deviceStatus) {
                            case -1:
                                s1 += 5;
                                break;
                            case 0:
                                s1 += 10;
                                break;
                            case 3:
                                s1 += 20;
                                break;
                            case 5:
                                s1 += 100;
                                break;
                            default:
                                s1 += o1.printDevice.deviceStatus;
                        }
                    }
                    //invalid device status check
                    if (o2.printDevice == null) {
                        s2 += 10000;
                    } else {
                        switch (o2.printDevice.deviceStatus) {
                            case -1:
                                s2 += 5;
                                break;
                            case 0:
                                s2 += 10;
                                break;
                            case 3:
                                s2 += 20;
                                break;
                            case 5:
                                s2 += 100;
                                break;
                            default:
                                s2 += o2.printDevice.deviceStatus;
                        }
                    }

                    // "%012d" zero-pads to twelve digits, so 11020 becomes "000000011020" and 2
                    // becomes "000000000002". String order then equals numeric order for
                    // non-negative weights.
                    val1 = String.format("%012d", s1);
                    val2 = String.format("%012d", s2);
                    break;
                case "ipAddress":
                    try {
                        String ip1 = (String) BeanUtils.getProperty(o1, property);
                        String ip2 = (String) BeanUtils.getProperty(o2, property);
                        String[] ips1;
                        String[] ips2;
                        if (!StringUtils.isNullOrEmpty(ip1)) {
                            ips1 = ip1.split("\\.");
                            val1 = ips1.length == 4 ? String.format("%3s.%3s.%3s.%3s", ips1[0], ips1[1], ips1[2], ips1[3]) : ip1;
                        }
                        if (!StringUtils.isNullOrEmpty(ip2)) {
                            ips2 = ip2.split("\\.");
                            val2 = ips2.length == 4 ? String.format("%3s.%3s.%3s.%3s", ips2[0], ips2[1], ips2[2], ips2[3]) : ip2;
                        }
                    } catch (IllegalAccessException | NoSuchFieldException ex) {
                    }
                    break;
                case "groupName":
                    val1 = o1.getGroupName();
                    val2 = o2.getGroupName();
                    break;
                // Counter keys read the device's maximum counter and left-pad the chosen field
                // with zeros to 12 characters, so 950 becomes "000000000950" and sorts before
                // "000000001200". A device without printDevice, without a maximum counter, or
                // whose lookup is interrupted keeps "".
                case "lifeCount":
                    PrintCounter c1 = null;
                    PrintCounter c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter();
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter();
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.lifeCount), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.lifeCount), "0", 12);
                    }
                    break;
                case "total":
                    c1 = null;
                    c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter();
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter();
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.total), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.total), "0", 12);
                    }
                    break;
                case "printerTotal":
                    c1 = null;
                    c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter();
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter();
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.printerTotal), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.printerTotal), "0", 12);
                    }
                    break;
                case "copierTotal":
                    c1 = null;
                    c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter();
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter();
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.copierTotal), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.copierTotal), "0", 12);
                    }
                    break;
                case "faxTotal":
                    c1 = null;
                    c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter();
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter();
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.faxTotal), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.faxTotal), "0", 12);
                    }
                    break;
                case "pagesTotalA3":
                    c1 = null;
                    c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter();
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter();
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.pagesTotalA3), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.pagesTotalA3), "0", 12);
                    }
                    break;
                case "pagesTotalA4":
                    c1 = null;
                    c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter();
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter();
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.pagesTotalA4), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.pagesTotalA4), "0", 12);
                    }
                    break;
                case "totalColorLevel1":
                    c1 = null;
                    c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter();
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter();
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.totalColorLevel1), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.totalColorLevel1), "0", 12);
                    }
                    break;
                case "totalColorLevel2":
                    c1 = null;
                    c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter();
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter();
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.totalColorLevel2), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.totalColorLevel2), "0", 12);
                    }
                    break;
                case "totalColorLevel3":
                    c1 = null;
                    c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter();
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter();
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.totalColorLevel3), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.totalColorLevel3), "0", 12);
                    }
                    break;
                case "totalColorLevel0":
                    c1 = null;
                    c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter();
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter();
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.totalColorLevel0), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.totalColorLevel0), "0", 12);
                    }
                    break;
                // Names that start with "p" take the same fields from the counter returned by
                // getMaxCounter(CounterTypes.PeriodSum).
                case "ptotal":
                    c1 = null;
                    c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.total), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.total), "0", 12);
                    }
                    break;
                case "pprinterTotal":
                    c1 = null;
                    c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.printerTotal), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.printerTotal), "0", 12);
                    }
                    break;
                case "pcopierTotal":
                    c1 = null;
                    c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.copierTotal), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.copierTotal), "0", 12);
                    }
                    break;
                case "pfaxTotal":
                    c1 = null;
                    c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.faxTotal), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.faxTotal), "0", 12);
                    }
                    break;
                case "ppagesTotalA3":
                    c1 = null;
                    c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.pagesTotalA3), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.pagesTotalA3), "0", 12);
                    }
                    break;
                case "ppagesTotalA4":
                    c1 = null;
                    c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.pagesTotalA4), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.pagesTotalA4), "0", 12);
                    }
                    break;
                case "ptotalColorLevel1":
                    c1 = null;
                    c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.totalColorLevel1), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.totalColorLevel1), "0", 12);
                    }
                    break;
                case "ptotalColorLevel2":
                    c1 = null;
                    c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.totalColorLevel2), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.totalColorLevel2), "0", 12);
                    }
                    break;
                case "ptotalColorLevel3":
                    c1 = null;
                    c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.totalColorLevel3), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.totalColorLevel3), "0", 12);
                    }
                    break;
                case "ptotalColorLevel0":
                    c1 = null;
                    c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter(CounterTypes.PeriodSum);
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.totalColorLevel0), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.totalColorLevel0), "0", 12);
                    }
                    break;
                // Names that start with "t" use getMaxCounter(CounterTypes.TotalSum), while the
                // unprefixed names above call getMaxCounter() with no type.
                case "ttotal":
                    c1 = null;
                    c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.total), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.total), "0", 12);
                    }
                    break;
                case "tprinterTotal":
                    c1 = null;
                    c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.printerTotal), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.printerTotal), "0", 12);
                    }
                    break;
                case "tcopierTotal":
                    c1 = null;
                    c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.copierTotal), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.copierTotal), "0", 12);
                    }
                    break;
                case "tfaxTotal":
                    c1 = null;
                    c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.faxTotal), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.faxTotal), "0", 12);
                    }
                    break;
                case "tpagesTotalA3":
                    c1 = null;
                    c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.pagesTotalA3), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.pagesTotalA3), "0", 12);
                    }
                    break;
                case "tpagesTotalA4":
                    c1 = null;
                    c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.pagesTotalA4), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.pagesTotalA4), "0", 12);
                    }
                    break;
                case "ttotalColorLevel1":
                    c1 = null;
                    c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.totalColorLevel1), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.totalColorLevel1), "0", 12);
                    }
                    break;
                case "ttotalColorLevel2":
                    c1 = null;
                    c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.totalColorLevel2), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.totalColorLevel2), "0", 12);
                    }
                    break;
                case "ttotalColorLevel3":
                    c1 = null;
                    c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.totalColorLevel3), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.totalColorLevel3), "0", 12);
                    }
                    break;
                case "ttotalColorLevel0":
                    c1 = null;
                    c2 = null;
                    try {
                        if (o1.printDevice != null) {
                            c1 = o1.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);
                        }
                        if (o2.printDevice != null) {
                            c2 = o2.printDevice.counters.getMaxCounter(CounterTypes.TotalSum);
                        }
                    } catch (InterruptedException ex) {
                    }
                    if (c1 != null) {
                        val1 = StringUtils.padLeft(String.valueOf(c1.totalColorLevel0), "0", 12);
                    }
                    if (c2 != null) {
                        val2 = StringUtils.padLeft(String.valueOf(c2.totalColorLevel0), "0", 12);
                    }
                    break;
                // fullModel, the group name and the two threshold names compare the text returned
                // by the matching device methods.
                case "fullModel":
                    val1 = o1.fullModel();
                    val2 = o2.fullModel();
                    break;
                // Compares the minimum supply level as its decimal text, without padding.
                case "minSupplyLevel":
                    if (o1.printDevice != null) {
                        val1 = String.valueOf(o1.printDevice.getMinSupplyLevel());
                    }
                    if (o2.printDevice != null) {
                        val2 = String.valueOf(o2.printDevice.getMinSupplyLevel());
                    }
                    break;
                case "tonerOrderThresholdName":
                    val1 = o1.getTonerOrderThresholdName();
                    val2 = o2.getTonerOrderThresholdName();
                    break;
                case "tonerPackThresholdName":
                    val1 = o1.getTonerPackThresholdName();
                    val2 = o2.getTonerPackThresholdName();
                    break;
                // Reads any other key as a property of the device by name, and a null value stays
                // "".
                default:
                    try {
                        Object op1 = BeanUtils.getProperty(o1, property);
                        Object op2 = BeanUtils.getProperty(o2, property);
                        if (op1 != null) {
                            val1 = op1.toString();
                        }
                        if (op2 != null) {
                            val2 = op2.toString();
                        }
                    } catch (IllegalAccessException ex) {
                    } catch (NoSuchFieldException ex) {
                        //try searching printDevice property
                        try {
                            // printDevice is tried only when the device itself has no field of
                            // that name, so a name present on both resolves to the device's own
                            // value.
                            Object op1 = BeanUtils.getProperty(o1.printDevice, property);
                            Object op2 = BeanUtils.getProperty(o2.printDevice, property);
                            if (op1 != null) {
                                val1 = op1.toString();
                            }
                            if (op2 != null) {
                                val2 = op2.toString();
                            }
                        } catch (IllegalAccessException | NoSuchFieldException ex1) {
                        }
                    }
            }
            // Descending order swaps the operands rather than negating the result.
            if (direction.toUpperCase().equals("ASC")) {
                return val1.compareTo(val2);
            } else {
                return val2.compareTo(val1);
            }
        }
    }

    /**
     * sort list by submitted sorting property
     *
     * @param sort sort specifier
     */
    public void sortBy(Map<String, String> sort) throws InterruptedException {
        getWriteLock();
        try {
            // Only the map's first entry is used: its key is the property and its value the
            // direction, for example {"ipAddress": "DESC"}. An empty map throws
            // NoSuchElementException from iterator().next(). The whole sort runs under the write
            // lock.
            Collections.sort(this, new DeviceList.StringSortComparator(sort.entrySet().iterator().next().getKey(), sort.entrySet().iterator().next().getValue()));
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * sort list by ip address
     */
    public void sortByIpAsc() throws InterruptedException {
        getWriteLock();
        try {
            Collections.sort(this, new Comparator<NetworkDevice>() {
                @Override
                public int compare(NetworkDevice o1, NetworkDevice o2) {
                    return o1.ipAddress.compareTo(o2.ipAddress);
                }
            });
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * remove reference to recipient group
     *
     * @param recipientGroup referenced instance to clean
     */
    public void removeRecipientGroup(RecipientGroup recipientGroup) throws Exception {

        // Each device drops its own reference to the group under the list's write lock. An
        // exception from one device stops the loop and propagates, and the finally block still
        // releases the lock.
        getWriteLock();
        try {
            for (NetworkDevice device : this) {
                device.removeRecipientGroup(recipientGroup);
            }
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * remove reference to location
     *
     * @param location referenced instance to clean
     */
    public void removeLocation(Location location) throws Exception {

        // Runs the same write-locked loop for locations, and an exception stops it the same way.
        getWriteLock();
        try {
            for (NetworkDevice device : this) {
                device.removeLocation(location);
            }
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * remove reference to threshold value property
     *
     * @param threshold referenced instance to clean
     */
    public void removeTonerThresholdValue(TonerThresholdValue threshold) throws Exception {

        // Runs the same write-locked loop for toner threshold values.
        getWriteLock();
        try {
            for (NetworkDevice device : this) {
                device.removeTonerThresholdValue(threshold);
            }
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * read only flag is not supported, does nothing
     *
     * @param readOnly current flag
     */
    public void setReadOnly(boolean readOnly) throws Exception {

    }

    /**
     * sync list
     *
     * @param remote remote item
     * @param localChanges local changes in list
     * @param remoteChanges remote changes in list
     * @param reverse true = server mode, false = client mode
     */
    public void ThinSync(NetworkDevice remote, ObjectChangesList localChanges, ObjectChangesList remoteChanges, IAgentHandlers agentHandler, boolean reverse) throws Exception {

        // Deletions from either side are applied before the one remote device is merged, so a
        // device removed in this round is already gone when syncThinDevice looks it up by id.
        NetworkDevice object;
        // For each remote-side deletion whose device is stored here, the device is deleted from
        // the store with the tag "sync" and its license is removed. It also leaves whichever of
        // the managed or unmanaged lists matches its managed flag.
        for (ObjectChange item : remoteChanges.getDeletions("NetworkDevice")) {
            object = null;
            try {
                object = getById(item.objectId);
                if (object != null) {
                    agentHandler.getStoreHandler().deleteDevice(object, "sync");
                    agentHandler.getLicenseHandler().removeLicense(object);
                    if (object.managed) {
                        agentHandler.getDeviceHandler().getManagedDevices().deleteDevice(object);
                    } else {
                        agentHandler.getDeviceHandler().getUnmanagedDevices().deleteDevice(object);
                    }
                    if (object.deviceId.equals(item.objectId)) {
                        remote = null;
                    }
                }
            } catch (Exception ex) {
                // Failures go to AgentErrorHandler one item at a time, so one failing deletion
                // does not stop the rest.
                AgentErrorHandler.handleException(ex);
            }
        }

        // Applies locally recorded deletions the same way, and each one found here flags the
        // remote device deleted.
        for (ObjectChange item : localChanges.getDeletions("NetworkDevice")) {
            object = null;
            try {
                object = getById(item.objectId);
                if (object != null) {
                    agentHandler.getStoreHandler().deleteDevice(object, "sync");
                    agentHandler.getLicenseHandler().removeLicense(object);
                    if (object.managed) {
                        agentHandler.getDeviceHandler().getManagedDevices().deleteDevice(object);
                    } else {
                        agentHandler.getDeviceHandler().getUnmanagedDevices().deleteDevice(object);
                    }
                    remote.deleted = true;
                }
            } catch (Exception ex) {
                AgentErrorHandler.handleException(ex);
            }
        }
        // Merges the remote device only if the loops above did not clear it or flag it deleted.
        if (remote != null) {
            if (!remote.deleted) {
                syncThinDevice(remote, localChanges, remoteChanges, agentHandler, reverse);
            }
        }
    }

    /**
     * sync device item
     *
     * @param remote remote device item
     * @param localChanges local changes in list
     * @param remoteChanges remote changes in list
     * @param reverse true = server mode, false = client mode
     */
    private void syncThinDevice(NetworkDevice remote, ObjectChangesList localChanges, ObjectChangesList remoteChanges, IAgentHandlers agentHandler, boolean reverse) throws Exception {

        // setParent is called with the device itself.
        remote.setParent(remote);
        // With no stored device under this id the remote device is added as new; otherwise it is
        // merged into the stored one.
        NetworkDevice local = getById(remote.deviceId);
        if (local == null) {
            //add device
            try {
                // Links the contract to the device id before persisting, so printDevice and its
                // contract must be present here.
                remote.printDevice.contract.deviceId = remote.deviceId;
                //persist item
                agentHandler.getStoreHandler().persistDeviceFull(remote);
                // The device, its toner changes and its toner change requests are persisted before
                // the device joins a list.
                agentHandler.getStoreHandler().persistTonerChanges(remote);
                agentHandler.getStoreHandler().persistTonerChangeRequests(remote);
                //add device
                if (remote.managed) {
                    // The incoming instance itself, not a copy, becomes the stored device in the
                    // managed or unmanaged list.
                    agentHandler.getDeviceHandler().getManagedDevices().add(remote);
                } else {
                    agentHandler.getDeviceHandler().getUnmanagedDevices().add(remote);
                }
                //call sync children
                remote.getWriteLock(LogManager.logger.getLogSync());
                if (remote.printDevice.inputTrays != null) {
                    // Each child list of the new device runs its own sync with the same change
                    // lists and direction. Toners get the trailing flag true here, where
                    // syncDevice passes false.
                    remote.printDevice.inputTrays.sync(remote.printDevice.inputTrays, localChanges, remoteChanges, agentHandler, reverse);
                }
                if (remote.printDevice.outputTrays != null) {
                    remote.printDevice.outputTrays.sync(remote.printDevice.outputTrays, localChanges, remoteChanges, agentHandler, reverse);
                }
                if (remote.printDevice.counters != null) {
                    remote.printDevice.counters.sync(remote.printDevice.counters);
                }
                if (remote.printDevice.toners != null) {
                    remote.printDevice.toners.sync(remote, remote.printDevice.toners, localChanges, remoteChanges, agentHandler, reverse, true);
                }
            } finally {
                remote.releaseWriteLock(LogManager.logger.getLogSync());
            }
        } else {
            //update device
            boolean managed = local.managed;
            // The managed flag is captured before the merge because copyObject below overwrites
            // local.managed, and the captured value drives the list move further down. In this
            // branch, reverse true means agent data is merged into the stored device.
            if (reverse) {
                //from agent to server
                if (StringUtils.isNullOrEmpty(remote.printDevice.contract.contractId)) {
                    // An incoming contract without a contractId is replaced by the stored
                    // contract, so the copy below does not blank it.
                    remote.printDevice.contract = local.printDevice.contract;
                }
                //update item
                if (remote.syncPropertyChanges(local, localChanges, remoteChanges)) {
                    //update last modified date
                    remote.updateMaxTimestamp(local.recordTimestamp);
                }

                local.getWriteLock(LogManager.logger.getLogSync());
                try {
                    //fix server only fields
                    remote.printDevice.console = local.printDevice.console;
                    // Console, tracking warning flags and the three status values are copied from
                    // local into remote first. The copy of remote over local that follows then
                    // leaves them unchanged.
                    remote.trackingWarningFlags = local.trackingWarningFlags;
                    remote.printDevice.deviceStatus = local.printDevice.deviceStatus;
                    remote.printDevice.errorStatus = local.printDevice.errorStatus;
                    remote.printDevice.printerStatus = local.printDevice.printerStatus;
                    // extServiceTypes is saved before the copy and restored after it, so this
                    // merge never changes the stored service type.
                    int storesServiceType = local.extServiceTypes;
                    //copy device data
                    BeanUtils.copyObject(remote, local, true);
                    BeanUtils.copyObject(remote.printDevice, local.printDevice, true);
                    BeanUtils.copyObject(remote.printDevice.contract, local.printDevice.contract, true);
                    local.extServiceTypes = storesServiceType;
                } finally {
                    local.releaseWriteLock(LogManager.logger.getLogSync());
                }
                //special managed flag state check
                if (remote.managed && !managed) {
                    // When the incoming flag differs from the captured one, the stored instance
                    // moves between the unmanaged and managed lists. Becoming managed applies a
                    // license, while becoming unmanaged removes the license and marks the device
                    // not reachable.
                    agentHandler.getDeviceHandler().getUnmanagedDevices().removeById(local);
                    agentHandler.getDeviceHandler().getManagedDevices().add(local);
                    agentHandler.getLicenseHandler().applyLicense(local);
                    LogManager.logger.getLog().info("Agent: " + agentHandler.getAgentId() + " Device with ip: " + local.ipAddress + " set to managed state by remote sync request");
                } else if (!remote.managed && managed) {
                    agentHandler.getDeviceHandler().getManagedDevices().removeById(local);
                    agentHandler.getDeviceHandler().getUnmanagedDevices().add(local);
                    local.isReachable = false;
                    agentHandler.getLicenseHandler().removeLicense(local);
                    LogManager.logger.getLog().info("Agent: " + agentHandler.getAgentId() + " Device with ip: " + local.ipAddress + " set to unmanaged state by remote sync request");
                }

                local.getWriteLock(LogManager.logger.getLogSync());
                try {
                    //special alerts / serviceType check
                    if (remote.extServiceTypes != AgentService.service_THINAGENT) {
                        //update alerts list
                        if (remote.printDevice.alerts != null) {
                            //sync alert list (include remote existing clear)
                            local.printDevice.alerts.sync(remote.printDevice.alerts);
                        }
                        // Alerts are merged and cleared alerts purged only when the incoming
                        // service type is not the thin agent type.
                        local.printDevice.alerts.cleanCleared();
                    }
                } finally {
                    local.releaseWriteLock(LogManager.logger.getLogSync());
                }

                //persist device
                agentHandler.getStoreHandler().persistDeviceFull(remote);
                // The incoming instance is what gets persisted, and it already carries the status
                // and console values copied from local above.
                agentHandler.getStoreHandler().persistTonerChanges(remote);
                agentHandler.getStoreHandler().persistTonerChangeRequests(remote);

                //sync childs
                local.getWriteLock(LogManager.logger.getLogSync());
                try {
                    if (remote.printDevice.inputTrays != null) {
                        // Trays are synced with reverse false and counters are merged, while
                        // toners use the caller's reverse flag with the trailing flag true.
                        local.printDevice.inputTrays.sync(remote.printDevice.inputTrays, localChanges, remoteChanges, agentHandler, false);
                    }
                    if (remote.printDevice.outputTrays != null) {
                        local.printDevice.outputTrays.sync(remote.printDevice.outputTrays, localChanges, remoteChanges, agentHandler, false);
                    }
                    if (remote.printDevice.counters != null) {
                        local.printDevice.counters.sync(remote.printDevice.counters);
                    }
                    if (remote.printDevice.toners != null) {
                        local.printDevice.toners.sync(remote, remote.printDevice.toners, localChanges, remoteChanges, agentHandler, reverse, true);
                    }
                } finally {
                    local.releaseWriteLock(LogManager.logger.getLogSync());
                }
            } else {
                //from server to agent
                //update item
                local.getWriteLock(LogManager.logger.getLogSync());
                try {
                    // From server to agent, remote property changes are applied onto the stored
                    // device, with the change lists passed as remote and then local, the reverse
                    // of the other branch.
                    if (local.syncPropertyChanges(remote, remoteChanges, localChanges)) {
                        //update last modified date
                        local.updateMaxTimestamp(remote.recordTimestamp);
                    }
                    //fix server only fields
                    local.printDevice.console = remote.printDevice.console;
                    // Here console, tracking flags and statuses flow from remote into local, along
                    // with the last-update times for alerts, counters, covers, status, trays and
                    // toners.
                    local.trackingWarningFlags = remote.trackingWarningFlags;
                    local.printDevice.deviceStatus = remote.printDevice.deviceStatus;
                    local.printDevice.errorStatus = remote.printDevice.errorStatus;
                    local.printDevice.printerStatus = remote.printDevice.printerStatus;
                    //update refresh states from server
                    local.printDevice.lastAlertsUpdate = remote.printDevice.lastAlertsUpdate;
                    local.printDevice.lastCounterUpdate = remote.printDevice.lastCounterUpdate;
                    local.printDevice.lastCoverStatusUpdate = remote.printDevice.lastCoverStatusUpdate;
                    local.printDevice.lastDeviceStatusUpdate = remote.printDevice.lastDeviceStatusUpdate;
                    local.printDevice.lastInputTrayLevelUpdate = remote.printDevice.lastInputTrayLevelUpdate;
                    local.printDevice.lastOutputTrayLevelUpdate = remote.printDevice.lastOutputTrayLevelUpdate;
                    local.printDevice.lastTonerLevelUpdate = remote.printDevice.lastTonerLevelUpdate;
                    local.printDevice.lastTonerUpdate = remote.printDevice.lastTonerUpdate;

                    //apply toner deletions from server
                    ObjectChangesList supplyDeletions = remoteChanges.getDeletions("Toner");
                    if (supplyDeletions.size() > 0) {
                        // Toner deletions sent by the server are applied before the toner list
                        // sync below.
                        local.printDevice.toners.syncServerDeletions(supplyDeletions, agentHandler);
                    }
                } finally {
                    local.releaseWriteLock(LogManager.logger.getLogSync());
                }

                local.getWriteLock(LogManager.logger.getLogSync());
                try {
                    //update children feature (input trays / output trays / toners (not counters different handling))
                    if (remote.printDevice.inputTrays != null) {
                        // Trays are synced with reverse true, and counters are not synced in this
                        // direction.
                        local.printDevice.inputTrays.sync(remote.printDevice.inputTrays, localChanges, remoteChanges, agentHandler, true);
                    }
                    if (remote.printDevice.outputTrays != null) {
                        local.printDevice.outputTrays.sync(remote.printDevice.outputTrays, localChanges, remoteChanges, agentHandler, true);
                    }
                    if (remote.printDevice.toners != null) {
                        local.printDevice.toners.sync(remote, remote.printDevice.toners, localChanges, remoteChanges, agentHandler, reverse, true);
                    }
                } finally {
                    local.releaseWriteLock(LogManager.logger.getLogSync());
                }

                //special managed flag state check
                if (local.managed && !managed) {
                    // The new flag is read from local, which syncPropertyChanges may have changed,
                    // and is compared with the value captured before the merge.
                    agentHandler.getDeviceHandler().getUnmanagedDevices().removeById(local);
                    agentHandler.getDeviceHandler().getManagedDevices().add(local);
                    agentHandler.getLicenseHandler().applyLicense(local);
                    LogManager.logger.getLog().info("Device with ip: " + local.ipAddress + " set to managed state by remote sync request");
                } else if (!local.managed && managed) {
                    agentHandler.getDeviceHandler().getManagedDevices().removeById(local);
                    agentHandler.getDeviceHandler().getUnmanagedDevices().add(local);
                    local.isReachable = false;
                    agentHandler.getLicenseHandler().removeLicense(local);
                    LogManager.logger.getLog().info("Device with ip: " + local.ipAddress + " set to unmanaged state by remote sync request");
                }
            }
        }
    }

    /**
     * sync list
     *
     * @param remote remote item
     * @param localChanges local changes in list
     * @param remoteChanges remote changes in list
     */
    public void ThinSyncDelete(NetworkDevice remote, ObjectChangesList localChanges, ObjectChangesList remoteChanges, IAgentHandlers agentHandler) throws Exception {

        // Applies only the deletion part of ThinSync and never merges the remote device, so the
        // caller learns through remote's deleted flag whether a local deletion named it.
        NetworkDevice object;
        for (ObjectChange item : remoteChanges.getDeletions("NetworkDevice")) {
            object = null;
            try {
                object = getById(item.objectId);
                if (object != null) {
                    agentHandler.getStoreHandler().deleteDevice(object, "sync");
                    agentHandler.getLicenseHandler().removeLicense(object);
                    if (object.managed) {
                        agentHandler.getDeviceHandler().getManagedDevices().deleteDevice(object);
                    } else {
                        agentHandler.getDeviceHandler().getUnmanagedDevices().deleteDevice(object);
                    }
                    if (object.deviceId.equals(item.objectId)) {
                        remote = null;
                    }
                }
            } catch (Exception ex) {
                AgentErrorHandler.handleException(ex);
            }
        }

        for (ObjectChange item : localChanges.getDeletions("NetworkDevice")) {
            object = null;
            try {
                object = getById(item.objectId);
                if (object != null) {
                    agentHandler.getStoreHandler().deleteDevice(object, "sync");
                    agentHandler.getLicenseHandler().removeLicense(object);
                    if (object.managed) {
                        agentHandler.getDeviceHandler().getManagedDevices().deleteDevice(object);
                    } else {
                        agentHandler.getDeviceHandler().getUnmanagedDevices().deleteDevice(object);
                    }
                }
                // Flags remote deleted when a local deletion names its id, whether or not the
                // device was still stored here.
                if (item.objectId.equals(remote.deviceId)) {
                    remote.deleted = true;
                }
            } catch (Exception ex) {
                AgentErrorHandler.handleException(ex);
            }
        }
    }

    /**
     * sync list
     *
     * @param remoteList remote list instance
     * @param localChanges local changes in list
     * @param remoteChanges remote changes in list
     * @param reverse true = server mode, false = client mode
     */
    public void Sync(DeviceList remoteList, ObjectChangesList localChanges, ObjectChangesList remoteChanges, IAgentHandlers agentHandler, boolean reverse) throws Exception {

        // Syncs whole lists. Remote deletions leave both the stored list and the incoming list,
        // local deletions leave the incoming list, and every remaining incoming device is merged
        // through syncDevice.
        NetworkDevice object;
        for (ObjectChange item : remoteChanges.getDeletions("NetworkDevice")) {
            object = null;
            try {
                object = getById(item.objectId);
                if (object != null) {
                    agentHandler.getStoreHandler().deleteDevice(object, "sync");
                    agentHandler.getLicenseHandler().removeLicense(object);
                    if (object.managed) {
                        agentHandler.getDeviceHandler().getManagedDevices().deleteDevice(object);
                    } else {
                        agentHandler.getDeviceHandler().getUnmanagedDevices().deleteDevice(object);
                    }
                }
                // Removing the device from remoteList through deleteDevice also flags it deleted,
                // so the loop below does not merge it back.
                object = remoteList.getById(item.objectId);
                if (object != null) {
                    remoteList.deleteDevice(object);
                }
            } catch (Exception ex) {
                AgentErrorHandler.handleException(ex);
            }
        }
        if (remoteList != null) {
            //process local changes
            for (ObjectChange item : localChanges.getDeletions("NetworkDevice")) {
                object = null;
                try {
                    // Drops a locally deleted device from the incoming list so the merge below
                    // cannot recreate it.
                    object = remoteList.getById(item.objectId);
                    if (object != null) {
                        remoteList.deleteDevice(object);
                    }
                } catch (Exception ex) {
                    AgentErrorHandler.handleException(ex);
                }
            }

            // Devices flagged deleted are skipped. An exception from syncDevice leaves Sync and
            // ends the loop.
            for (NetworkDevice remote : remoteList) {
                if (remote.deleted) {
                    continue;
                }
                syncDevice(remote, localChanges, remoteChanges, agentHandler, reverse);
            }
        }
    }

    /**
     * sync list
     *
     * @param remoteList remote list instance (only ids for reference)
     * @param localChanges local changes in list
     * @param remoteChanges remote changes in list
     * @param reverse true = server mode, false = client mode
     * @param deviceDataPath path to devicelist folder
     * @param thinClients thin client data
     * @return list of deleted devices
     */
    public List<NetworkDevice> Sync(List<String> remoteList, ObjectChangesList localChanges, ObjectChangesList remoteChanges,
            IAgentHandlers agentHandler, boolean reverse, String deviceDataPath, ThinAgentClientList thinClients) throws Exception {

        // Collects the stored instances removed because of remote deletions, and returns them to
        // the caller.
        List<NetworkDevice> deletedDevices = new ArrayList<>();
        NetworkDevice object;
        for (ObjectChange item : remoteChanges.getDeletions("NetworkDevice")) {
            object = null;
            try {
                object = getById(item.objectId);
                if (object != null) {
                    agentHandler.getStoreHandler().deleteDevice(object, "sync");
                    agentHandler.getLicenseHandler().removeLicense(object);
                    if (object.managed) {
                        agentHandler.getDeviceHandler().getManagedDevices().deleteDevice(object);
                    } else {
                        agentHandler.getDeviceHandler().getUnmanagedDevices().deleteDevice(object);
                    }
                    deletedDevices.add(object);
                    // For thin agent devices, the deletion entries for that id are also persisted
                    // as object changes.
                    if (object.extServiceTypes == AgentService.service_THINAGENT) {
                        agentHandler.getStoreHandler().persistObjectChanges(agentHandler.getStoreHandler().getObjectChanges().getDeletions(object.deviceId, "NetworkDevice", true));
                    }
                }
                if (remoteList != null) {
                    // Changes the caller's id list in place: an id deleted on either side loses
                    // one occurrence, and the caller sees the shortened list.
                    if (remoteList.contains(item.objectId)) {
                        remoteList.remove(item.objectId);
                    }
                }
            } catch (Exception ex) {
                // In reverse mode a failure is also logged as severe with the agent id before it
                // goes to AgentErrorHandler, and processing goes on with the next item.
                if (reverse) {
                    LogManager.logger.getLog().severe("Error during Processing Devices Syncdata for Agent: " + agentHandler.getAgentId());
                }
                AgentErrorHandler.handleException(ex);
            }
        }
        if (remoteList != null) {
            //process local changes
            for (ObjectChange item : localChanges.getDeletions("NetworkDevice")) {
                try {
                    if (remoteList.contains(item.objectId)) {
                        remoteList.remove(item.objectId);
                    }
                } catch (Exception ex) {
                    if (reverse) {
                        LogManager.logger.getLog().severe("Error during Processing Devices Syncdata for Agent: " + agentHandler.getAgentId());
                    }
                    AgentErrorHandler.handleException(ex);
                }
            }

            for (String deviceId : remoteList) {
                NetworkDevice remote = null;
                try {
                    // Loads each remaining id from "<deviceDataPath>/<id>.xml" and skips a null
                    // result.
                    remote = agentHandler.getDeviceHandler().loadDeviceFile(deviceDataPath + "/" + deviceId + ".xml");
                    if (remote != null) {
                        //special device id null error
                        if (StringUtils.isNullOrEmpty(remote.deviceId)) {
                            // A loaded device without a deviceId cannot be matched to a stored
                            // one, so it is logged with its IP and skipped.
                            LogManager.logger.getLogSync().warning("Agent: " + agentHandler.getAgentId() + " Device with ip: " + remote.ipAddress + " has invalid deviceId. Skipping sync of device");
                            continue;
                        }
                        //thin client cleanFirst flag check
                        if (remote.extServiceTypes == AgentService.service_THINAGENT && thinClients != null) {
                            // For a thin agent device whose client has cleanFirst set, the stored
                            // counters, toner levels and alerts are deleted before the merge.
                            String clientId = thinClients.getDeviceAgentId(deviceId);
                            if (!StringUtils.isNullOrEmpty(clientId)) {
                                ThinAgentClient client = thinClients.getThinAgentClient(clientId);
                                if (client != null && client.cleanFirst) {
                                    agentHandler.getStoreHandler().deleteCounters(remote, false);
                                    agentHandler.getStoreHandler().deleteTonerLevels(remote);
                                    agentHandler.getStoreHandler().deleteAlerts(remote);
                                }
                            }
                        }
                        syncDevice(remote, localChanges, remoteChanges, agentHandler, reverse);
                        if (remote.extServiceTypes == AgentService.service_THINAGENT) {
                            // After a thin agent device is merged, the latest change entries for
                            // its NetworkDevice and PrintDevice records are persisted.
                            agentHandler.getStoreHandler().persistObjectChanges(agentHandler.getStoreHandler().getObjectChanges().getMaxChanges(remote.deviceId, "NetworkDevice", true));
                            agentHandler.getStoreHandler().persistObjectChanges(agentHandler.getStoreHandler().getObjectChanges().getMaxChanges(remote.deviceId, "PrintDevice", true));
                        }
                    }
                    // Clears the reference before the next id is loaded.
                    remote = null;
                } catch (Exception ex) {
                    if (reverse) {
                        LogManager.logger.getLog().severe("Error during Processing Devices Syncdata for Agent: " + agentHandler.getAgentId());
                    }
                    AgentErrorHandler.handleException(ex);
                }
            }
        }
        return deletedDevices;
    }

    /**
     * sync list
     *
     * @param remote remote device item
     * @param localChanges local changes in list
     * @param remoteChanges remote changes in list
     * @param reverse true = server mode, false = client mode
     */
    private void syncDevice(NetworkDevice remote, ObjectChangesList localChanges, ObjectChangesList remoteChanges, IAgentHandlers agentHandler, boolean reverse) throws Exception {

        // Makes the same add-or-merge choice as syncThinDevice, but syncs toners with the trailing
        // flag false.
        remote.setParent(remote);
        NetworkDevice local = getById(remote.deviceId);
        if (local == null) {
            try {
                // As in the thin variant, printDevice and its contract must be present, and the
                // new device is persisted before it joins a list.
                remote.printDevice.contract.deviceId = remote.deviceId;
                //persist item
                agentHandler.getStoreHandler().persistDeviceFull(remote);
                agentHandler.getStoreHandler().persistTonerChanges(remote);
                agentHandler.getStoreHandler().persistTonerChangeRequests(remote);
                //add device
                if (remote.managed) {
                    agentHandler.getDeviceHandler().getManagedDevices().add(remote);
                } else {
                    agentHandler.getDeviceHandler().getUnmanagedDevices().add(remote);
                }
                //call sync children
                remote.getWriteLock(LogManager.logger.getLogSync());
                if (remote.printDevice.inputTrays != null) {
                    remote.printDevice.inputTrays.sync(remote.printDevice.inputTrays, localChanges, remoteChanges, agentHandler, reverse);
                }
                if (remote.printDevice.outputTrays != null) {
                    remote.printDevice.outputTrays.sync(remote.printDevice.outputTrays, localChanges, remoteChanges, agentHandler, reverse);
                }
                if (remote.printDevice.counters != null) {
                    remote.printDevice.counters.sync(remote.printDevice.counters);
                }
                if (remote.printDevice.toners != null) {
                    // Toners of a new device sync with the trailing flag false, while the tray and
                    // counter syncs match the thin variant.
                    remote.printDevice.toners.sync(remote, remote.printDevice.toners, localChanges, remoteChanges, agentHandler, reverse, false);
                }
            } finally {
                remote.releaseWriteLock(LogManager.logger.getLogSync());
            }
        } else {
            // Captured before the merge because copyObject below overwrites local.managed.
            boolean managed = local.managed;
            if (reverse) {
                //from agent to server
                if (StringUtils.isNullOrEmpty(remote.printDevice.contract.contractId)) {
                    // An incoming contract without a contractId falls back to the stored contract.
                    remote.printDevice.contract = local.printDevice.contract;
                }
                //special device properties with server special mapping
                if (remote.syncPropertyChanges(local, localChanges, remoteChanges)) {
                    //update last modified date
                    remote.updateMaxTimestamp(local.recordTimestamp);
                }

                local.getWriteLock(LogManager.logger.getLogSync());
                try {
                    // Unlike syncThinDevice, console, tracking flags and statuses are not kept, so
                    // copyObject takes them from the incoming device. Only extServiceTypes is
                    // restored.
                    int storesServiceType = local.extServiceTypes;

                    BeanUtils.copyObject(remote, local, true);
                    BeanUtils.copyObject(remote.printDevice, local.printDevice, true);
                    BeanUtils.copyObject(remote.printDevice.contract, local.printDevice.contract, true);
                    local.extServiceTypes = storesServiceType;
                } finally {
                    local.releaseWriteLock(LogManager.logger.getLogSync());
                }
                // The list move and the license change follow the same rules as in syncThinDevice,
                // driven by the incoming flag against the captured one.
                if (remote.managed && !managed) {
                    agentHandler.getDeviceHandler().getUnmanagedDevices().removeById(local);
                    agentHandler.getDeviceHandler().getManagedDevices().add(local);
                    agentHandler.getLicenseHandler().applyLicense(local);
                    LogManager.logger.getLog().info("Agent: " + agentHandler.getAgentId() + " Device with ip: " + local.ipAddress + " set to managed state by remote sync request");
                } else if (!remote.managed && managed) {
                    agentHandler.getDeviceHandler().getManagedDevices().removeById(local);
                    agentHandler.getDeviceHandler().getUnmanagedDevices().add(local);
                    local.isReachable = false;
                    agentHandler.getLicenseHandler().removeLicense(local);
                    LogManager.logger.getLog().info("Agent: " + agentHandler.getAgentId() + " Device with ip: " + local.ipAddress + " set to unmanaged state by remote sync request");
                }

                local.getWriteLock(LogManager.logger.getLogSync());
                try {
                    //update alerts list
                    if (remote.printDevice.alerts != null) {
                        //sync alert list (include remote existing clear)
                        local.printDevice.alerts.sync(remote.printDevice.alerts);
                    }
                    // Alerts are merged and cleared alerts purged on every merge here, whatever
                    // the service type.
                    local.printDevice.alerts.cleanCleared();
                } finally {
                    local.releaseWriteLock(LogManager.logger.getLogSync());
                }

                //persist device
                agentHandler.getStoreHandler().persistDeviceFull(remote);
                agentHandler.getStoreHandler().persistTonerChanges(remote);
                agentHandler.getStoreHandler().persistTonerChangeRequests(remote);

                //sync childs
                local.getWriteLock(LogManager.logger.getLogSync());
                try {
                    if (remote.printDevice.inputTrays != null) {
                        // Trays and toners both use the caller's reverse flag in this variant.
                        local.printDevice.inputTrays.sync(remote.printDevice.inputTrays, localChanges, remoteChanges, agentHandler, reverse);
                    }
                    if (remote.printDevice.outputTrays != null) {
                        local.printDevice.outputTrays.sync(remote.printDevice.outputTrays, localChanges, remoteChanges, agentHandler, reverse);
                    }
                    if (remote.printDevice.counters != null) {
                        local.printDevice.counters.sync(remote.printDevice.counters);
                    }
                    if (remote.printDevice.toners != null) {
                        local.printDevice.toners.sync(remote, remote.printDevice.toners, localChanges, remoteChanges, agentHandler, reverse, false);
                    }
                } finally {
                    local.releaseWriteLock(LogManager.logger.getLogSync());
                }
            } else {
                //from server to agent
                //special override snmp data first
                if (agentHandler.getConfigHandler().getSnmpConfig().isAllowDataUpdate()) {
                    //exclude no managed devices
                    if (remote.managed) {
                        // When the SNMP config allows data updates and the incoming device is
                        // managed, a temporary device is built from copies of local and its
                        // printDevice, and remote changes are applied to it. Only if that reports
                        // changes does the temporary device go to updateSnmpData, and the stored
                        // device is not touched by this step.
                        NetworkDevice device = new NetworkDevice(agentHandler.getAgentId());
                        device.initPrintDevice();
                        //create device based on local data
                        BeanUtils.copyObject(local, device, true);
                        BeanUtils.copyObject(local.printDevice, device.printDevice, true);
                        //override local data and sync
                        if (device.syncPropertyChanges(remote, remoteChanges, localChanges)) {
                            agentHandler.getDeviceHandler().updateSnmpData(device);
                        }
                    }
                }

                //update item
                local.getWriteLock(LogManager.logger.getLogSync());
                try {
                    // The stored device then takes the remote changes itself, and its timestamp is
                    // raised only if something changed.
                    if (local.syncPropertyChanges(remote, remoteChanges, localChanges)) {
                        //update last modified date
                        local.updateMaxTimestamp(remote.recordTimestamp);
                    }
                    //update toners feature (sync toner list directly - do not use children sync)
                    ObjectChangesList supplyDeletions = remoteChanges.getDeletions("Toner");
                    if (supplyDeletions.size() > 0) {
                        // Toner deletions sent by the server are applied before the status
                        // messages are copied.
                        local.printDevice.toners.syncServerDeletions(supplyDeletions, agentHandler);
                    }
                    //sync toner status messages
                    if (remote.printDevice.toners != null && local.printDevice != null) {
                        Toner tonerLocal;
                        for (Toner toner : remote.printDevice.toners) {
                            // For each incoming toner with a stored counterpart under the same
                            // tonerId, the three status message fields are copied. The timestamp
                            // is refreshed only when the numeric status value changes, so an
                            // unchanged status keeps its old timestamp.
                            tonerLocal = local.printDevice.toners.getById(toner.tonerId);
                            // The list's own write lock is taken for each toner while the device's
                            // write lock is still held.
                            getWriteLock(LogManager.logger.getLogSync());
                            try {
                                if (tonerLocal != null && !reverse) {
                                    if (tonerLocal.statusMessageValue != toner.statusMessageValue) {
                                        tonerLocal.updateTimestamp();
                                    }
                                    tonerLocal.statusMessageValue = toner.statusMessageValue;
                                    tonerLocal.statusMessageLong = toner.statusMessageLong;
                                    tonerLocal.statusMessageShort = toner.statusMessageShort;
                                }
                            } finally {
                                releaseWriteLock(LogManager.logger.getLogSync());
                            }
                        }
                    }
                } finally {
                    local.releaseWriteLock(LogManager.logger.getLogSync());
                }

                // The list move and the license change follow the same rules as in the reverse
                // branch.
                if (remote.managed && !managed) {
                    agentHandler.getDeviceHandler().getUnmanagedDevices().removeById(local);
                    agentHandler.getDeviceHandler().getManagedDevices().add(local);
                    agentHandler.getLicenseHandler().applyLicense(local);
                    LogManager.logger.getLog().info("Device with ip: " + local.ipAddress + " set to managed state by remote sync request");
                } else if (!remote.managed && managed) {
                    agentHandler.getDeviceHandler().getManagedDevices().removeById(local);
                    agentHandler.getDeviceHandler().getUnmanagedDevices().add(local);
                    local.isReachable = false;
                    agentHandler.getLicenseHandler().removeLicense(local);
                    LogManager.logger.getLog().info("Device with ip: " + local.ipAddress + " set to unmanaged state by remote sync request");
                }
                // In this direction the stored device is persisted, whereas the reverse branch
                // persists the incoming one.
                agentHandler.getStoreHandler().persistDeviceFull(local);
            }
            // After a merge in either direction the incoming device loses its printDevice
            // reference, so callers must not read remote.printDevice afterwards. Newly added
            // devices keep theirs.
            remote.printDevice = null;
        }
    }
}
