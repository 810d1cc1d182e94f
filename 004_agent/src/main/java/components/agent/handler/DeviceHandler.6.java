package components.agent.handler;

import components.agent.interfaces.IDeviceHandler;
import components.agent.manager.AgentManager;
import components.agent.thinagent.ThinAgentCore;
import components.base.locking.ReadWriteLockObject;
import components.base.log.LogManager;
import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;
import components.common.contacts.Contact;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.objects.StringValue;
import components.common.templates.FieldReader;
import components.common.templates.FieldRenderer;
import components.common.tplRenderer.CSVFile;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.XLSFile;
import components.core.device.Contract;
import components.core.device.NetworkDevice;
import components.core.device.SupplyPart;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceList;
import components.core.device.list.SupplyPartList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.locale.ThreadLocalizer;
import components.core.manager.NetworkManager;
import components.core.netscan.ScanResult;
import components.core.netscan.ScanSettings;
import java.io.InputStream;
import java.net.InetAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * DeviceHandler class to handle managed and unmanaged NetworkDevices (DeviceList) that could be Printdevices. And to handle the Supplies (SupplyPartList)
 *
 */
public class DeviceHandler implements IDeviceHandler {
    // ********************************************************************************************
    /**
     * Locks for Map of Manufacturer and Models
     */
    private ReadWriteLockObject filterMapLock = new ReadWriteLockObject();
    private ReadWriteLockObject supplyFilterMapLock = new ReadWriteLockObject();

    protected String agentId;

    /**
     * Map with all available manufacturers and models from the managed devices
     */
    private Map<String, ArrayList<String>> filterMap;
    private Map<String, ArrayList<String>> supplyFilterMap;

    /**
     * The contract the agent is associated with
     */
    private Contract contract;

    // ********************************************************************************************

    // ********************************************
    // Filterbare Manufacturers and Modele
    // ********************************************
    public ArrayList<StringValue> getManufacturers() throws Exception {
	ArrayList<StringValue> res;
	try {
	    if (filterMap == null) buildFilterMap();
	    this.filterMapLock.getReadLock();
	    res = new ArrayList<>();
	    res.add(new StringValue("", ThreadLocalizer.getRestLocalizer().allManufacturers));
	    for (String str : this.filterMap.keySet()) res.add(new StringValue(str));
	    return res;
	} finally {
	    this.filterMapLock.releaseReadLock();
	}
    }

    /**
     * Get the Manufacturers of all devices the User has access to
     *
     * @return an "All Manufacturers" entry followed by the Manufacturers
     * @throws Exception
     */
    @Override
    public ArrayList<StringValue> getManufacturers(UserLogin login) throws Exception {
	ArrayList<StringValue> res;
	res = new ArrayList<>();
	res.add(new StringValue("", ThreadLocalizer.getRestLocalizer().allManufacturers));
	for (String str : getDeviceFilterMap(login).keySet()) res.add(new StringValue(str));
	return res;
    }

    public ArrayList<StringValue> getModels(String manufacturer) throws Exception {
	ArrayList<StringValue> res;
	try {
	    if (this.filterMap == null) buildFilterMap();
	    this.filterMapLock.getReadLock();
	    if (manufacturer == null) manufacturer = "";
	    res = new ArrayList<>();
	    res.add(new StringValue("", ThreadLocalizer.getRestLocalizer().allModels));
	    for (String str : this.filterMap.get(manufacturer)) res.add(new StringValue(str));
	    return res;
	} finally {
	    this.filterMapLock.releaseReadLock();
	}
    }

    /**
     * Get the models of all printers the user has access to for the specified manufactuer
     *
     * @param manufacturer the manufacturer to get the models
     * @param login the user session
     * @return an "All Models" entry followed by the models of the manufacturer, or by all models if no manufacturer is selected
     * @throws Exception if anything went wrong
     */
    @Override
    public ArrayList<StringValue> getModels(String manufacturer, UserLogin login) throws Exception {
	ArrayList<StringValue> res;
	if (manufacturer == null) manufacturer = "";
	res = new ArrayList<>();
	res.add(new StringValue("", ThreadLocalizer.getRestLocalizer().allModels));
	for (String str : getDeviceFilterMap(login).get(manufacturer)) res.add(new StringValue(str));
	return res;
    }

    @Override
    public ArrayList<StringValue> getSupplyManufacturers() throws Exception {
	ArrayList<StringValue> res;
	try {
	    if (supplyFilterMap == null) buildSupplyFilterMap();
	    this.supplyFilterMapLock.getReadLock();
	    res = new ArrayList<>();
	    res.add(new StringValue("", ThreadLocalizer.getRestLocalizer().allManufacturers));
	    for (String str : supplyFilterMap.keySet()) res.add(new StringValue(str));
	    return res;
	} finally {
	    this.supplyFilterMapLock.releaseReadLock();
	}
    }

    @Override
    public ArrayList<StringValue> getSupplyModels(String manufacturer) throws Exception {
	ArrayList<StringValue> res;
	try {
	    if (supplyFilterMap == null) buildSupplyFilterMap();
	    this.supplyFilterMapLock.getReadLock();
	    if (manufacturer == null) manufacturer = "";
	    res = new ArrayList<>();
	    res.add(new StringValue("", ThreadLocalizer.getRestLocalizer().allModels));
	    for (String str : this.supplyFilterMap.get(manufacturer)) res.add(new StringValue(str));
	    return res;
	} finally {
	    this.supplyFilterMapLock.releaseReadLock();
	}
    }

    /**
     * Erzeugt eine Map mit allen Manufacturer und den dazugehörigen Modellen zum lokalen Filtern und schneller Suche
     *
     * @throws Exception
     */
    @Override
    public void buildFilterMap() throws Exception {
	try {
	    this.filterMapLock.getWriteLock();
	    HashMap<String, ArrayList<String>> table = new HashMap<>();

	    table.put("", new ArrayList<>());
	    for (NetworkDevice n : getPrintDevices()) {
		if (!StringUtils.isNullOrEmpty(n.manufacturer)) {
		    String manuKey = new String(n.manufacturer.toUpperCase());
		    if (table.containsKey(manuKey)) continue;
		    else {
			DeviceList l = getManagedDevices().getByManufacturer(n.manufacturer);
			ArrayList<String> models = new ArrayList<>();
			for (NetworkDevice d : l) {
			    if (!StringUtils.isNullOrEmpty(d.model) && !models.contains(d.model.toUpperCase())) models.add(d.model.toUpperCase());
			}
			Collections.sort(models, new Comparator<String>() {
			    @Override
			    public int compare(String o1, String o2) {
				return o1.compareToIgnoreCase(o2);
			    }
			});
			table.put(manuKey, models);
			table.get("").addAll(models);
		    }
		}
	    }
	    Collections.sort(table.get(""), new Comparator<String>() {
		@Override
		public int compare(String o1, String o2) {
		    return o1.compareToIgnoreCase(o2);
		}
	    });
	    this.filterMap = new TreeMap<>(table);
	} catch (Exception ex) {
	    LogManager.logger.getLog().severe("Failed to build FilterMap for Agent: " + agentId);
	    throw ex;
	} finally {
	    this.filterMapLock.releaseWriteLock();
	}
    }

    /**
     * Erzeugt eine Map mit allen Manufacturer und den dazugehörigen Modellen zum lokalen Filtern und schneller Suche
     *
     * @return Map<String, ArrayList> : (MER1|MER2|..), (MOD1|MOD2|..)>
     * @throws Exception
     */
    public Map<String, ArrayList<String>> getDeviceFilterMap(UserLogin login) throws Exception {
	try {
	    HashMap<String, ArrayList<String>> table = new HashMap<>();

	    table.put("", new ArrayList<>());
	    for (NetworkDevice n : getPrintDevices().getByUser(login)) {
		if (!StringUtils.isNullOrEmpty(n.manufacturer)) {
		    String manuKey = new String(n.manufacturer.toUpperCase());
		    if (table.containsKey(manuKey)) continue;
		    else {
			DeviceList l = getManagedDevices().getByManufacturer(n.manufacturer);
			ArrayList<String> models = new ArrayList<>();
			for (NetworkDevice d : l) {
			    if (!StringUtils.isNullOrEmpty(d.model) && !models.contains(d.model.toUpperCase())) models.add(d.model.toUpperCase());
			}
			Collections.sort(models, new Comparator<String>() {
			    @Override
			    public int compare(String o1, String o2) {
				return o1.compareToIgnoreCase(o2);
			    }
			});
			table.put(manuKey, models);
			table.get("").addAll(models);
		    }
		}
	    }
	    Collections.sort(table.get(""), new Comparator<String>() {
		@Override
		public int compare(String o1, String o2) {
		    return o1.compareToIgnoreCase(o2);
		}
	    });
	    return table;
	} catch (Exception ex) {
	    LogManager.logger.getLog().severe("Failed to build DeviceFilterMap for Agent: " + agentId);
	    throw ex;
	}
    }

    /**
     * Erzeugt eine Map mit allen Manufacturer und den dazugehörigen Modellen zum lokalen Filtern und schneller Suche
     *
     * @throws Exception
     */
    @Override
    public void buildSupplyFilterMap() throws Exception {
	try {
	    this.supplyFilterMapLock.getWriteLock();
	    HashMap<String, ArrayList<String>> table = new HashMap<>();
	    table.put("", new ArrayList<>());
	    for (SupplyPart n : getSupplyParts().toArray(new SupplyPart[getSupplyParts().size()])) {
		if (!StringUtils.isNullOrEmpty(n.manufacturer)) {
		    String manuKey = n.manufacturer.toUpperCase();
		    if (!table.containsKey(manuKey)) {
			SupplyPartList l = getSupplyParts().getByManufacturer(n.manufacturer);
			ArrayList<String> models = new ArrayList<>();
			for (SupplyPart d : l) {
			    if (!StringUtils.isNullOrEmpty(d.model) && !models.contains(d.model.toUpperCase())) models.add(d.model.toUpperCase());
			}
			Collections.sort(models, new Comparator<String>() {
			    @Override
			    public int compare(String o1, String o2) {
				return o1.compareToIgnoreCase(o2);
			    }
			});
			table.put(manuKey, models);
			table.get("").addAll(models);
		    }
		}
	    }
	    Collections.sort(table.get(""), new Comparator<String>() {
		@Override
		public int compare(String o1, String o2) {
		    return o1.compareToIgnoreCase(o2);
		}
	    });
	    this.supplyFilterMap = new TreeMap<>(table);
	} catch (Exception ex) {
	    LogManager.logger.getLog().severe("Failed to build SupplyFilterMap for Agent: " + agentId);
	    throw ex;
	} finally {
	    this.supplyFilterMapLock.releaseWriteLock();
	}
    }

    /**
     * Get all Locations from all devices in the device handler that user has access to
     *
     * @return the distinct locations, sorted by display value
     */
    @Override
    public List<StringValue> getLocations(UserLogin login) throws Exception {
	List<StringValue> resList = new ArrayList<>();
	boolean addIt;
	StringValue val;

	for (NetworkDevice d : getManagedDevices().toArray(new NetworkDevice[getManagedDevices().size()])) {
	    addIt = false;

	    if (login == null) addIt = true;
	    else if (login.hasGroups()) {
		for (String groupId : login.getGroupIds()) {
		    if (d.groupId.equals(groupId)) {
			addIt = true;
			break;
		    }
		}
	    } else addIt = true;

	    if (addIt) {
		val = null;
		if (d.location == null) val = new StringValue("", "");
		else val = new StringValue(d.location, d.location);
		if (!resList.contains(val)) resList.add(val);
	    }
	}
	Collections.sort(resList, new Comparator<StringValue>() {
	    @Override
	    public int compare(StringValue o1, StringValue o2) {
		return o1.displayValue.compareToIgnoreCase(o2.displayValue);
	    }
	});
	return resList;
    }

    /**
     * Get all Contract numbers from all devices in the device handler that user has access to
     *
     * @return the distinct contract numbers, sorted by display value
     */
    @Override
    public List<StringValue> getContractNos(UserLogin login) throws Exception {
	List<StringValue> resList = new ArrayList<>();
	boolean addIt;
	StringValue val;

	for (NetworkDevice d : getManagedDevices().toArray(new NetworkDevice[getManagedDevices().size()])) {
	    addIt = false;

	    if (login == null) addIt = true;
	    else if (login.hasGroups()) {
		for (String groupId : login.getGroupIds()) {
		    if (d.groupId.equals(groupId)) {
			addIt = true;
			break;
		    }
		}
	    } else addIt = true;

	    if (addIt) {
		val = null;
		if (d.contractNo == null) val = new StringValue("", "");
		else val = new StringValue(d.contractNo, d.contractNo);
		if (!resList.contains(val)) resList.add(val);
	    }
	}
	Collections.sort(resList, new Comparator<StringValue>() {
	    @Override
	    public int compare(StringValue o1, StringValue o2) {
		return o1.displayValue.compareToIgnoreCase(o2.displayValue);
	    }
	});
	return resList;
    }

    /**
     * Get all CostCenter from all devices in the device handler that user has access to
     *
     * @return the distinct cost centers, sorted by display value
     */
    @Override
    public List<StringValue> getCostCenters(UserLogin login) throws Exception {
	List<StringValue> resList = new ArrayList<>();
	boolean addIt;
	StringValue val;

	for (NetworkDevice d : getManagedDevices().toArray(new NetworkDevice[getManagedDevices().size()])) {
	    addIt = false;

	    if (login == null) addIt = true;
	    else if (login.hasGroups()) {
		for (String groupId : login.getGroupIds()) {
		    if (d.groupId.equals(groupId)) {
			addIt = true;
			break;
		    }
		}
	    } else addIt = true;

	    if (addIt) {
		val = null;
		if (d.printDevice.costCentre == null) val = new StringValue("", "");
		else val = new StringValue(d.printDevice.costCentre, d.printDevice.costCentre);
		if (!resList.contains(val)) resList.add(val);
	    }
	}
	Collections.sort(resList, new Comparator<StringValue>() {
	    @Override
	    public int compare(StringValue o1, StringValue o2) {
		return o1.displayValue.compareToIgnoreCase(o2.displayValue);
	    }
	});
	return resList;
    }

    /**
     * Get all Locations from Customer and all locations in contat list
     */
    public List<StringValue> getContactLocations() throws SQLException {
	List<StringValue> resList = new ArrayList<>();
	Contact cust = AgentManager.getInstance().getContactHandler(agentId).getCustomer();
	StringValue val;

	resList.add(new StringValue("-1", cust.fqName()));

	for (Contact c : AgentManager.getInstance().getContactHandler(agentId).getLocations()) {
	    val = new StringValue(c.contactId, c.fqName());
	    if (!resList.contains(val)) resList.add(val);
	}
	return resList;
    }

    /**
     * Returns the contract, loading the system contract on first access
     *
     * @throws Exception
     */
    @Override
    public synchronized Contract getContract() throws Exception {
	if (this.contract == null) loadSystemContract();
	updateLastAccess();
	return this.contract;
    }

    /**
     * Sets the contract
     */
    @Override
    public synchronized void setContract(Contract contract) {
	this.contract = contract;
    }

    /**
     * Adds a new network device
     */
    @Override
    public ScanResult addDevice(String ip, boolean force) throws Exception {
	DeviceList addedDevices = new DeviceList();
	boolean exists = false;
	NetworkDevice oldDevice = null;
	NetworkDevice device = new NetworkDevice(agentId);

	device.initPrintDevice();
	device.ipAddress = ip;
	device.trackingWarningFlags |= TrackingWarningFlags.NotScanned.getValue();

	if (!StringUtils.isNullOrEmpty(device.ipAddress)) {
	    device.name = device.hostName = device.ipAddress;
	    if (!AgentManager.getInstance().isServerSite()) {
		InetAddress addr = InetAddress.getByName(device.ipAddress); // Resolve ip to name
		device.hostName = addr.getCanonicalHostName();
		if (StringUtils.isNullOrEmpty(device.hostName)) device.hostName = addr.getHostName();
	    }

	    oldDevice = getManagedDevices().getByIp(device.ipAddress);
	    if (oldDevice != null && !oldDevice.isDeviceValidateError()) exists = true;
	}
	if (!exists) {
	    device.forcePrinter = force;
	    addedDevices.add(device);
	}
	ScanResult res = new ScanResult(0, 0, 1, ThreadLocalizer.getRestLocalizer().deviceExists);
	if (addedDevices.count() > 0) {
	    ScanSettings scSettings = new ScanSettings(AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig());
	    scSettings.scanMode = 99;
	    scSettings.scanGroupHandling = 0;
	    if (!AgentManager.getInstance().isServerSite()) {
		scSettings.log = LogHandler.getHandler(LogManager.logger).logSnmp;
		if (NetworkManager.getInstance() != null) res = NetworkManager.getInstance().scanDeviceList(addedDevices, " for added Devices");
	    } else scSettings.log = LogManager.logger.getLog();
	    for (NetworkDevice d : addedDevices) {
		if (handleFoundDevice(d, true, scSettings) == 4 && !device.statusWidgetDeployed) res.resultCode = 1;
		if (res.printDevices == 0) res.resultCode = 2;
	    }
	    buildFilterMap();
	}
	return res;
    }

    /**
     * Adds a new network device
     */
    @Override
    public void addDevice(NetworkDevice device) throws Exception {
	NetworkDevice existingDevice = null;

	if (!StringUtils.isNullOrEmpty(device.ipAddress)) {
	    device.trackingWarningFlags |= TrackingWarningFlags.NotScanned.getValue();
	    // Search by MAC
	    if (!StringUtils.isNullOrEmpty(device.macAddress)) {
		existingDevice = getManagedDevices().getByMac(device.macAddress);
		if (existingDevice == null) existingDevice = getUnmanagedDevices().getByMac(device.macAddress);
	    }
	    // Search by SerialNo
	    if (device.printDevice != null && existingDevice == null && !StringUtils.isNullOrEmpty(device.printDevice.serialNo)) {
		existingDevice = getManagedDevices().getBySerialNo(device.printDevice.serialNo);
		if (existingDevice == null) existingDevice = getUnmanagedDevices().getBySerialNo(device.printDevice.serialNo);
	    }
	    // Search by IP Address
	    if (existingDevice == null) existingDevice = getManagedDevices().getByIp(device.ipAddress);

	    if (existingDevice != null && !existingDevice.isDeviceValidateError()) throw new Exception("Device allready exists");
	    else {
		if (StringUtils.isNullOrEmpty(device.name)) device.name = device.ipAddress;
		InetAddress addr = InetAddress.getByName(device.ipAddress); // Resolve ip to name
		if (StringUtils.isNullOrEmpty(device.hostName)) {
		    device.hostName = addr.getCanonicalHostName();
		    if (StringUtils.isNullOrEmpty(device.hostName)) device.hostName = addr.getHostName();
		}

		ScanSettings scanSettings = new ScanSettings(AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig());
		scanSettings.assignNewToGroup = false;
		scanSettings.scanGroupHandling = 0;
		scanSettings.firstTime = true;
		addManagedDevice(device, scanSettings);

		buildFilterMap();
	    }
	} else throw new Exception("Missing IP Adress for Device");
    }

    @Override
    public void deleteDevice(NetworkDevice device, String userName) throws Exception {
	AgentManager.getInstance().getLicenseHandler(agentId).removeLicense(device);
	if (device.managed) getManagedDevices().deleteDevice(device);
	else getUnmanagedDevices().deleteDevice(device);

	AgentManager.getInstance().getStoreHandler(agentId).deleteDevice(device, userName);
	if (!AgentManager.getInstance().isServerSite()) {
	    try {
		AgentManager.getInstance().getEventHandler(agentId).addDeviceDeleted(device);
	    } catch (Exception e) {
		AgentErrorHandler.handleException(e, device);
	    }

	    // Devices served by a thin agent client are also removed there
	    if (device.extServiceTypes == 5) {
		if (!StringUtils.isNullOrEmpty(AgentManager.getInstance().getAgentHandlerHolder(agentId).getThinAgentClients()
			.getDeviceAgentId(device.deviceId))) {
		    if (device.printDevice != null) device.printDevice.toners = null;
		    ThinAgentCore.getInstance(agentId).sendSyncData(device, AgentManager.getInstance().getAgentHandlerHolder(agentId)
			    .getThinAgentClients().getDeviceAgentId(device.deviceId),
			    AgentManager.getInstance().getStoreHandler(agentId), 0, null);
		    AgentManager.getInstance().getAgentHandlerHolder(agentId).getThinAgentClients().removeThinDevice(device.deviceId);
		    AgentManager.getInstance().getAgentHandlerHolder(agentId).getThinAgentClients().save("thinAgentClients", agentId);
		    AgentManager.getInstance().getAgentHandlerHolder(agentId).getThinAgentClients().getDeviceSyncTimes()
			    .save("deviceSyncTimes", agentId);
		}
	    }
	}
    }

    /**
     * LOad a Native Supplies List from an Excel (XLSX) or CSV File
     *
     * @param stream the file content
     * @param fileName the file name, its extension selects the format
     * @return the loaded supply parts
     * @throws Exception
     */
    @Override
    public SupplyPartList loadSuppliesList(InputStream stream, String fileName) throws Exception {
	SupplyPartList resList = new SupplyPartList();
	String defFile = "/import/SupplyParts.xml";
	SupplyPart inPart;
	FieldRenderer renderer;

	if (PathUtils.getFileExtension(fileName).equals("xlsx")) renderer = XLSFile
		.loadDefinition(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath() + defFile);
	else renderer = CSVFile.loadDefinition(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath() + defFile);

	((IORenderer) renderer).openIn(stream);
	((IORenderer) renderer).readHeader();
	if (!((FieldReader) (Object) renderer).matchesDefinition()) throw new Exception("Invalid input format");
	else {
	    while (((IORenderer) renderer).readLine()) {
		inPart = new SupplyPart();
		((FieldReader) (Object) renderer).getFieldValues(inPart, null);
		inPart.tonerType = TonerTypes.get(((FieldReader) (Object) renderer).getFieldBySourceName("tonerTypeDesc").get()).getValue();
		inPart.tonerColor = TonerColors.get(((FieldReader) (Object) renderer).getFieldBySourceName("tonerColorDesc").get()).getValue();
		resList.add(inPart);
	    }
	}
	return resList;
    }
}
