/*
 * Keeps one agent's device data in memory: managed and unmanaged devices, device groups, the scan
 * result, supply parts, counter names and the system contract, all loaded and saved through the
 * agent's store handler. initData loads them in a fixed order; otherwise getters lazily load any
 * list still null, and each list has its own read/write lock. Fetched data passes from the SNMP
 * and local agent updaters into persistFetchedDeviceData, which stores it and runs event, supply
 * and counter checks, where ClickCalculation judges from page counters whether a toner change or
 * order is plausible. Other methods import and export device and supply lists.
 */
package components.agent.handler;

import components.agent.interfaces.IDeviceHandler;
import components.agent.manager.AgentManager;
import components.agent.store.AgentStore;
import components.agent.thinagent.ThinAgentCore;
import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.locking.ReadWriteLockObject;
import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.base.services.AgentService;
import components.base.utils.BeanUtils;
import components.base.utils.PathUtils;
import components.base.utils.PlatformUtils;
import components.base.utils.StringUtils;
import components.base.xml.XMLReaderFilter;
import components.common.backend.login.UserLogin;
import components.common.contacts.Contact;
import components.common.contacts.ContactTypes;
import components.common.enums.FillingTypes;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.events.FleetEventTypes;
import components.common.objects.StringValue;
import components.common.store.DbEngineTypes;
import components.common.templates.FieldReader;
import components.common.templates.FieldRenderer;
import components.common.tplRenderer.CSVFile;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.RenderType;
import components.common.tplRenderer.XLSFile;
import components.common.tplRenderer.XMLFile;
import components.core.changedItems.DeviceChangesTracker;
import components.core.contacts.Customer;
import components.core.contacts.Location;
import components.core.contacts.LocationList;
import components.core.contacts.Recipient;
import components.core.contacts.RecipientGroup;
import components.core.contacts.RecipientGroupList;
import components.core.device.Contract;
import components.core.device.DeviceGroup;
import components.core.device.DeviceSwapProperty;
import components.core.device.DeviceUpdateOptions;
import components.core.device.InputTray;
import components.core.device.IpRange;
import components.core.device.NetworkDevice;
import components.core.device.OutputTray;
import components.core.device.PrintCounter;
import components.core.device.PrintDevice;
import components.core.device.SupplyPart;
import components.core.device.Toner;
import components.core.device.TonerChange;
import components.core.device.TonerChangeRequest;
import components.core.device.TonerLevel;
import components.core.device.TonerOrder;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.DeviceContractTypes;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.TonerUnitTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceList;
import components.core.device.list.GroupList;
import components.core.device.list.SupplyPartList;
import components.core.device.list.TCounterList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.interfaces.CommandEnum;
import components.core.localagent.LocalAgentCore;
import components.core.localagent.LocalAgentDeviceUpdater;
import components.core.locale.ThreadLocalizer;
import components.core.manager.LockManager;
import components.core.manager.NetworkManager;
import components.core.netscan.ScanGroupHandling;
import components.core.netscan.ScanModes;
import components.core.netscan.ScanResult;
import components.core.netscan.ScanSettings;
import components.core.snmp.SnmpCore;
import components.core.snmp.SnmpDeviceUpdater;
import components.core.snmp.injector.SnmpDataInjector;
import components.core.widget.WidgetBroker;
import components.snmp.SnmpException;
import components.snmp.SnmpRequest;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

// this class wraps the device list data
// to ensure thread safe handling of the device data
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
	/**
	 * Guards supplyFilterMap the way filterMapLock guards filterMap: buildSupplyFilterMap holds
	 * the write lock while it replaces the map, and getSupplyManufacturers and getSupplyModels
	 * hold the read lock while they copy entries out of it.
	 */
	private ReadWriteLockObject supplyFilterMapLock = new ReadWriteLockObject();
	
	/**
	 * Serialises the bulk supply part operations importSuppliesList, importNeededSupplyParts and
	 * cleanUnusedParts, so their delete-and-readd steps on the part list and the store cannot
	 * interleave; resetSuppliesList and clearSuppliesList do not take it and rely only on the
	 * list's own write lock.
	 */
	private ReadWriteLockObject supplyUpdateLock = new ReadWriteLockObject();

	//**********************************************************************************************
	// Class Members
	//**********************************************************************************************
    protected String agentId;
	/**
	 * Moment of the last access through a getter or load, set by updateLastAccess as a Timestamp
	 * held in a Date field.
	 */
	protected Date lastAccess;
	/**
	 * Set to true at the end of initData, after every load step whose failure aborts
	 * initialisation has succeeded.
	 */
	protected boolean dataLoaded = false;
	
	/**
	 * Both counter flags are recomputed from the managed device list each time loadAllDevices or
	 * loadManagedDevices runs, and can also be overwritten through their synchronized setters; a
	 * later reload replaces any value set that way.
	 */
	private boolean colorLevelCounterEnabled = false;
	private boolean extendedCounterEnabled = false;

	// data to cache
	private TCounterList tCounterNames;
	/**
	 * Tracker handed out by getDeviceChangesTracker; created with the handler and only replaced
	 * through its setter.
	 */
	private DeviceChangesTracker deviceChangesTracker = new DeviceChangesTracker();

	// device groups
	private GroupList deviceGroups;
	/**
	 * Cached device lists, null until first loaded. The load methods assign a fresh list instead
	 * of refilling the old one, so a caller that kept a reference from before a reload goes on
	 * working with the old list.
	 */
	private DeviceList managedDevices;
	private DeviceList unmanagedDevices;
	/**
	 * Devices expected but not found, rebuilt by NetworkManager inside loadScanResult; it stays
	 * null when no NetworkManager instance exists.
	 */
	private DeviceList missingPrintDevices;
	/**
	 * Result of the last scan split by isPrinter into printers here and everything else in
	 * foundOtherDevices; loadScanResult clears and refills the same list objects rather than
	 * replacing them.
	 */
	private DeviceList foundPrintDevices;
	private DeviceList foundOtherDevices;
	
	/**
	 * Supply part catalogue of the agent; the import, clean and reset methods change it together
	 * with the store.
	 */
	private SupplyPartList supplyParts;

	/**
	 * Percentage passed as reduceFaktor to ClickCalculation for the estimate based on the previous
	 * change cycle: with 60, only 60 percent of the clicks projected from that cycle must have
	 * been printed before a change or order counts as plausible.
	 */
	private int lastClickFaktor = 60;
	/**
	 * Same percentage for the estimate based on the supply part's page reach or the configured
	 * minimum pages.
	 */
	private int partClickFaktor = 60;
	/**
	 * Allowed shortfall in percent of the last-cycle estimate against the part estimate: when
	 * useMaxDiffFaktor is on and the last estimate is below (100 - 25) percent of the part
	 * estimate, the part estimate replaces it. Example: part 4000 and last 2800 give a limit of
	 * 3000, so the last estimate becomes 4000.
	 */
	private int maxDiffClickFaktor = 25;
	/**
	 * While false, the shortfall rule of maxDiffClickFaktor is skipped in both buildTonerChange
	 * and buildTonerOrder.
	 */
	private boolean useMaxDiffFaktor = false;
	/**
	 * Number of level drop steps (the toner's tonerThreshold) from which the click check no longer
	 * suppresses a change or order; getMinStepsDown may replace it with a level-dependent value.
	 */
	private int minStepsDown = 20;
	/**
	 * While false, mono toners never use mono counters for the last-cycle estimate and fall back
	 * to life counters.
	 */
	private boolean useMonoCounters = false;
	/**
	 * Color toners use color counters for the last-cycle estimate when their values are valid and
	 * this is true.
	 */
	private boolean useColorCounters = true;
	/**
	 * While false, the level drop rule in buildTonerChange never sets hasLevelDrop.
	 */
	private boolean useLevelDrop = false;

    /**
     * Map with all available manufacturers and models from the managed devices
     */
    private Map<String, ArrayList<String>> filterMap;
	/**
	 * Supply parts' manufacturers mapped to their sorted, upper-cased models, with the empty key
	 * holding all models; built by buildSupplyFilterMap under supplyFilterMapLock.
	 */
	private Map<String, ArrayList<String>> supplyFilterMap;
    /**
     * The contract the agent is associated with
     */
    private Contract contract;
	
	/**
	 * Private so that instances are only created through getNewInstance, which sets agentId and
	 * the counter name list.
	 */
	private DeviceHandler() {
	
	}

	/**
	 * Reads one NetworkDevice from an XML file. When the plain parse throws XMLStreamException,
	 * the file is reopened and parsed a second time through XMLReaderFilter; a failure of that
	 * second attempt, or any IOException or JAXBException, propagates to the caller.
	 */
	public NetworkDevice loadDeviceFile(String fileName) throws XMLStreamException, IOException, JAXBException {
		NetworkDevice r = null;
		InputStream xmlStream;
		try {
			xmlStream = new FileInputStream(fileName);
			r = XMLMapper.fromXMLStream(xmlStream, NetworkDevice.class);
			xmlStream.close();
			xmlStream = null;
		} catch (XMLStreamException ex) {
			// retry with filtered stream for old or corrupt data
			xmlStream = new XMLReaderFilter(new FileInputStream(fileName));
			r = XMLMapper.fromXMLStream(xmlStream, NetworkDevice.class);
			xmlStream.close();
			xmlStream = null;
		} 
		return r;
	}

	/**
	 * Writes the device as XML to the file, replacing any existing content since FileOutputStream
	 * is opened without append; the stream is flushed before it is closed.
	 */
	@Override
	public void saveDeviceFile(NetworkDevice device, String fileName) throws XMLStreamException, IOException, JAXBException {

		OutputStream outStream = new FileOutputStream(fileName);
		XMLMapper.toXMLStreamBuffered(device, outStream, true);
		outStream.flush();
		outStream.close();
		outStream = null;


	}

	/**
	 * Records the current time; the getters and initData call this so lastAccess reflects the
	 * latest use of the cached data.
	 */
	public void updateLastAccess() {
		lastAccess = new Timestamp(new Date().getTime());
	}

	/**
	 * Creates a handler for one agent with only agentId and an empty counter name list set; all
	 * other caches stay null until initData runs or a getter loads them lazily.
	 */
	public static IDeviceHandler getNewInstance(String agentId) throws Exception {

		DeviceHandler instance = new DeviceHandler();
		
		instance.agentId = agentId;
		// The counter name list is the only cache created here; loadTCounterNames later replaces
		// it with the loaded list.
		instance.tCounterNames = new TCounterList(agentId);

		return instance;
	}

	/**
	 * Loads all cached data in a fixed order: system contract, supply parts, device groups,
	 * counter names, then devices. Any failure among these is logged as severe and rethrown as
	 * LoggedException, so later steps do not run and dataLoaded stays false.
	 */
	@Override
	public void initData() throws Exception {

		LogManager.logger.getLog().info("Loading device data for Agent: " + agentId + " ...");
		Thread.sleep(1);
		
		//create cache objects and load data
		try {
			loadSystemContract();
		} catch (Exception e) {
			LogManager.logger.getLog().severe("Unable get System Contract from Database.");
			throw new LoggedException(e);
		}
		
			
		try {
			loadSupplyParts();
		} catch (Exception e) {
			LogManager.logger.getLog().severe("Unable get SupplyParts from Database.");
			throw new LoggedException(e);
		}

		try {
			loadDeviceGroups();
		} catch (Exception e) {
			LogManager.logger.getLog().severe("Unable get DeviceGroups from Database.");
			throw new LoggedException(e);
		}
		
		try {
			loadTCounterNames();
		} catch (Exception e) {
			LogManager.logger.getLog().severe("Unable get TCounterNames from Database.");
			throw new LoggedException(e);
		} 

		try {
			loadAllDevices();
		} catch (Exception e) {
			LogManager.logger.getLog().severe("Unable get Devices from Database.");
			throw new LoggedException(e);
		}

		// Changed item tracking is loaded only on the server site, and a failure here is logged
		// without aborting, so the handler still counts as loaded.
		try {
			if (AgentManager.getInstance().isServerSite()) {
				AgentManager.getInstance().getStoreHandler(agentId).getStore().loadDeviceChangedItems();
			}
		} catch (Exception e) {
			LogManager.logger.getLog().severe("Unable get tracked DeviceChanges from Database. ");
		}	

		dataLoaded = true;
		updateLastAccess();

		// loadAllDevices has assigned both device lists by the time it returns normally, so the
		// counts here find non-null lists.
		LogManager.logger.getLog().info("--> Finished loading " + managedDevices.count() + " managed and " + unmanagedDevices.count()
				+ " unmanged devices for Agent: " + agentId + "!");
	}

	/**
	 * Finds or creates the device group for a location and stores it. The lookup uses groupId when
	 * given and otherwise a case-insensitive match on the name, where an empty groupName falls
	 * back to the location's own group name. A new group takes the location's contactId and is
	 * added to the cached list; an existing one only gets the name. The group is persisted before
	 * the IP ranges are handled.
	 */
	@Override
	public DeviceGroup createGroupFromLocation(Location location, String groupId, String groupName, String ipRanges) throws Exception {

		if (StringUtils.isNullOrEmpty(groupName)) {
			groupName = location.getGroupName();
		}

		DeviceGroup deviceGroup = null;
		if (!StringUtils.isNullOrEmpty(groupId)) {
			deviceGroup = getDeviceGroups().getById(groupId);
		} else if (!StringUtils.isNullOrEmpty(groupName)) {
			deviceGroup = getDeviceGroups().getByNameCI(groupName);
		}

		// Adds through the deviceGroups field, not through getDeviceGroups, so the group list must
		// already be loaded here; the lookups above load it if needed.
		if (deviceGroup == null) {
			deviceGroup = new DeviceGroup(agentId);
			deviceGroup.agentId = agentId;
			deviceGroup.groupName = groupName;
			deviceGroup.contactId = location.contactId;
			deviceGroups.add(deviceGroup);
		} else {
			deviceGroup.groupName = groupName;
		}
		// The group is persisted before the ranges are built, and each range takes the group's
		// groupId as it stands after this call.
		AgentManager.getInstance().getStoreHandler(agentId).persistDeviceGroup(deviceGroup);

		// With a non-empty ipRanges string the group's ranges are replaced: the list is cleared,
		// each comma-separated entry becomes an IpRange bound to the group's id, and entries
		// already present are skipped. Example: "A,B,A" yields two ranges, A and B. The ranges are
		// stored only when at least one was added.
		if (!StringUtils.isNullOrEmpty(ipRanges)) {
			deviceGroup.ipRanges.clear();
			String[] ranges = ipRanges.split(",");
			boolean added = false;
			for (String range : ranges) {
				IpRange ipRange = new IpRange(range);
				ipRange.groupId = deviceGroup.groupId;
				if (deviceGroup.ipRanges.getByRange(ipRange) == null) {
					deviceGroup.ipRanges.add(ipRange);
					added = true;
				}
			}
			if (added) {
				AgentManager.getInstance().getStoreHandler(agentId).getStore().persistGroupRanges(deviceGroup);
			}
		}
		return deviceGroup;
	}

	/**
	 * Same lookup as the four-argument overload, but a missing group is returned unsaved and not
	 * added to the cached list, and an existing group is returned unchanged. Callers tell a new
	 * group apart by its groupId, as createGroupsFromLocations does.
	 */
	@Override
	public DeviceGroup createGroupFromLocation(Location location, String groupId, String groupName) throws Exception {

		if (StringUtils.isNullOrEmpty(groupName)) {
			groupName = location.getGroupName();
		}

		DeviceGroup deviceGroup = null;
		if (!StringUtils.isNullOrEmpty(groupId)) {
			deviceGroup = getDeviceGroups().getById(groupId);
		} else if (!StringUtils.isNullOrEmpty(groupName)) {
			deviceGroup = getDeviceGroups().getByNameCI(groupName);
		}

		if (deviceGroup == null) {
			deviceGroup = new DeviceGroup(agentId);
			deviceGroup.agentId = agentId;
			deviceGroup.groupName = groupName;
			deviceGroup.contactId = location.contactId;
		}
		return deviceGroup;
	}

	/**
	 * Holds the group list's write lock for the whole loop, so other lock users wait while groups
	 * are added and re-sorted. Only groups for which isNullOrEmpty0 holds on groupId, the ones the
	 * three-argument lookup created, are added and persisted; found groups are left as they are.
	 */
	@Override
	public void createGroupsFromLocations(LocationList locations) throws Exception {

		deviceGroups.getWriteLock();
		try {
			for (Location location : locations) {
				DeviceGroup deviceGroup = createGroupFromLocation(location, null, null);
				if (deviceGroup != null && StringUtils.isNullOrEmpty0(deviceGroup.groupId)) {
					deviceGroups.add(deviceGroup);
					AgentManager.getInstance().getStoreHandler(agentId).persistDeviceGroup(deviceGroup);
				}
			}
			deviceGroups.sortByName();
		} finally {
			deviceGroups.releaseWriteLock();
		}
	}

	@Override
	public void deleteGroup(DeviceGroup group, String userName) throws Exception {
		// Devices of the group are moved to group "0" and persisted one by one before the group
		// itself is deleted, so no stored device keeps the removed group id.
		for (NetworkDevice d : getGroupDevices(group.groupId)) {
			d.groupId = "0";
			d.updateTimestamp();
			AgentManager.getInstance().getStoreHandler(agentId).persistDevice(d);
		}
		AgentManager.getInstance().getStoreHandler(agentId).deleteDeviceGroup(group, userName);
		getDeviceGroups().removeById(group.groupId);
	}

	/**
	 * Builds a new DeviceList on each call with the managed devices first and then the unmanaged
	 * ones; adding to or removing from the result does not change the cached lists, though the
	 * device objects are shared.
	 */
	@Override
	public DeviceList getPrintDevices() throws Exception {

		DeviceList res = new DeviceList();
		res.addAll(this.getManagedDevices());
		res.addAll(this.getUnmanagedDevices());

		return res;
	}

	/**
	 * Same combination as getPrintDevices, filtered by group id in each list; either list is
	 * loaded first if still null.
	 */
	public DeviceList getGroupDevices(String groupId) throws Exception {

		DeviceList res = new DeviceList();
		res.addAll(this.getManagedDevices().getByGroupId(groupId));
		res.addAll(this.getUnmanagedDevices().getByGroupId(groupId));

		return res;
	}

	@Override
	public DeviceList getManagedDevices() throws Exception {
		return getManagedDevices(true);
	}
	
	@Override
	public DeviceList getManagedDevices(boolean load) throws Exception {
		// With load true a null list is loaded from the store; with load false an empty list is
		// installed instead. Because the field is then non-null, a later call with load true
		// returns that empty list and does not load from the store.
		if (managedDevices == null & load) {
			loadManagedDevices();
		} else if (managedDevices == null)
			managedDevices = new DeviceList();
		updateLastAccess();
		return managedDevices;
	}

	@Override
	public DeviceList getUnmanagedDevices() throws Exception {
		return getUnmanagedDevices(true);
	}
	
	public DeviceList getUnmanagedDevices(boolean load) throws Exception {
		if (unmanagedDevices == null & load) {
			loadUnmanagedDevices();
		} else if (unmanagedDevices == null)
			unmanagedDevices = new DeviceList();
		updateLastAccess();
		return unmanagedDevices;
	}

	/**
	 * One loadScanResult call fills the printer, other and missing lists together, so whichever of
	 * the three getters runs first loads the data for all. When no NetworkManager instance exists,
	 * missingPrintDevices stays null and getMissingPrintDevices loads the scan file again on each
	 * call.
	 */
	@Override
	public synchronized DeviceList getFoundPrintDevices() {
		if (foundPrintDevices == null) {
			loadScanResult(null);
		}
		updateLastAccess();
		return foundPrintDevices;
	}

	/**
	 * Replaces the list reference; synchronized with the getter so a reader sees either the old or
	 * the new list.
	 */
	public synchronized void setFoundPrintDevices(DeviceList foundPrintDevices) {
		this.foundPrintDevices = foundPrintDevices;
	}

	@Override
	public synchronized DeviceList getFoundOtherDevices() {
		if (foundOtherDevices == null) {
			loadScanResult(null);
		}
		updateLastAccess();
		return foundOtherDevices;
	}

	public synchronized void setFoundOtherDevices(DeviceList foundOtherDevices) {
		this.foundOtherDevices = foundOtherDevices;
	}

	@Override
	public synchronized DeviceList getMissingPrintDevices() {
		if (missingPrintDevices == null) {
			loadScanResult(null);
		}
		updateLastAccess();
		return missingPrintDevices;
	}

	public synchronized void setMissingPrintDevices(DeviceList missingPrintDevices) {
		this.missingPrintDevices = missingPrintDevices;
	}

	/**
	 * Lazily loads and sorts the groups on first use; the returned list is the cached one, so
	 * changes to it affect every caller.
	 */
	@Override
	public synchronized GroupList getDeviceGroups() throws Exception {
		if (deviceGroups == null)
			loadDeviceGroups();
		updateLastAccess();
		return deviceGroups;
	}

	/**
	 * Returns a new list of groups that fit a manufacturer. A group with assignManufacturer set is
	 * included only for a non-empty manufacturer that isManufacturerMatch accepts; a group without
	 * it is included only when manufacturer is empty and allowEmpty is true. So ("MAKER", false)
	 * yields just manufacturer groups and ("", true) just groups without a manufacturer, the two
	 * lists assignDeviceGroup walks.
	 */
	@Override
	public synchronized GroupList getDeviceGroups(String manufacturer, boolean allowEmpty) throws Exception {
		if (deviceGroups == null)
			loadDeviceGroups();
		updateLastAccess();
		GroupList devicegroups = new GroupList();
		for (DeviceGroup group : deviceGroups) {
			if (!StringUtils.isNullOrEmpty(group.assignManufacturer) && !StringUtils.isNullOrEmpty(manufacturer)) {
				if (group.isManufacturerMatch(manufacturer))
					devicegroups.add(group);
			} else if (StringUtils.isNullOrEmpty(manufacturer) && StringUtils.isNullOrEmpty(group.assignManufacturer) && allowEmpty){
				devicegroups.add(group);
			}
		}
		return devicegroups;
	}

	/**
	 * Sets noOfDevices on each cached group from the combined managed and unmanaged devices of
	 * that group, so the counts are current for the returned list; the group objects are the
	 * shared cached ones.
	 */
	@Override
	public synchronized GroupList getDeviceGroupsWithCounter() throws Exception {
		if (deviceGroups == null)
			loadDeviceGroups();
		updateLastAccess();
		// set device counter
		for (DeviceGroup g : deviceGroups) {
			g.noOfDevices = getGroupDevices(g.groupId).size();
		}
		return deviceGroups;
	}

	/**
	 * Lazily loads the supply part list on first use and returns the cached list.
	 */
	@Override
	public synchronized SupplyPartList getSupplyParts() throws Exception {
		if (supplyParts == null)
			loadSupplyParts();
		updateLastAccess();
		return supplyParts;
	}

	/**
	 * Loads all devices in one store call and splits them by their managed flag into two fresh
	 * lists, held under write locks while they are filled. The license is then applied to the
	 * managed devices, and the two counter flags are read back from that list.
	 */
	public void loadAllDevices() throws Exception {

		DeviceList loadList = new DeviceList();
		try {
			// The store fills a temporary list; only after it returns are the two cached lists
			// replaced.
			AgentManager.getInstance().getStoreHandler(agentId).loadAllDevices(loadList);
			managedDevices = new DeviceList();
			unmanagedDevices = new DeviceList();
			managedDevices.getWriteLock();
			unmanagedDevices.getWriteLock();
			for (NetworkDevice device : loadList) {
				if (device.managed) {
					managedDevices.add(device);
				} else {
					unmanagedDevices.add(device);
				}
			}
			// Only managed devices receive the license.
			AgentManager.getInstance().getLicenseHandler(agentId).applyLicense(managedDevices);
			colorLevelCounterEnabled = managedDevices.isFetchColorLevelCountersEnabled();
			extendedCounterEnabled = managedDevices.isFetchExtendedCountersEnabled();
		} finally {
			managedDevices.releaseWriteLock();
			unmanagedDevices.releaseWriteLock();
			loadList = null;
		}

	}

	/**
	 * Replaces the managed list with a fresh one loaded from the store under its write lock,
	 * applies the license and refreshes the counter flags, as loadAllDevices does for its managed
	 * part.
	 */
	public void loadManagedDevices() throws Exception {
		managedDevices = new DeviceList();
		try {
			managedDevices.getWriteLock();
			AgentManager.getInstance().getStoreHandler(agentId).loadManagedDevices(managedDevices);
			AgentManager.getInstance().getLicenseHandler(agentId).applyLicense(managedDevices);
			colorLevelCounterEnabled = managedDevices.isFetchColorLevelCountersEnabled();
			extendedCounterEnabled = managedDevices.isFetchExtendedCountersEnabled();
		} finally {
			managedDevices.releaseWriteLock();
		}
	}

	/**
	 * Replaces the unmanaged list with a fresh one loaded from the store under its write lock; no
	 * license is applied to unmanaged devices.
	 */
	public void loadUnmanagedDevices() throws Exception {
		unmanagedDevices = new DeviceList();
		try {
			unmanagedDevices.getWriteLock();
			AgentManager.getInstance().getStoreHandler(agentId).loadUnmanagedDevices(unmanagedDevices);
		} finally {
			unmanagedDevices.releaseWriteLock();
		}
	}

	/**
	 * Loads the groups into a fresh list and sorts them by name, the order the group lookups and
	 * the auto-assignment loops in assignDeviceGroup then walk.
	 */
	@Override
	public void loadDeviceGroups() throws Exception {
		deviceGroups = new GroupList();
		try {
			deviceGroups.getWriteLock();
			AgentManager.getInstance().getStoreHandler(agentId).loadDeviceGroups(deviceGroups);
			deviceGroups.sortByName();
		} finally {
			deviceGroups.releaseWriteLock();
		}
	}

	/**
	 * A failure in updateTCounterNames is only handled, so the names loaded from the store are
	 * still sorted and kept.
	 */
	public void loadTCounterNames() throws Exception {
		tCounterNames = new TCounterList(agentId);
		try {
			tCounterNames.getWriteLock();
			AgentManager.getInstance().getStoreHandler(agentId).loadTCounterNames(tCounterNames);
			try {
				tCounterNames.updateTCounterNames();
			} catch (Exception ex) {
				AgentErrorHandler.handleException(ex);
			}
			tCounterNames.sortByName();
		} finally {
			tCounterNames.releaseWriteLock();
		}
	}

	public void loadSupplyParts() throws Exception {
		supplyParts = new SupplyPartList();
		try {
			supplyParts.getWriteLock();
			AgentManager.getInstance().getStoreHandler(agentId).loadSupplyParts(supplyParts);
		} finally {
			supplyParts.releaseWriteLock();
		}
	}

	/**
	 * Loads the contract stored under the ids "0" and "0". When none exists, a default with
	 * contingent thresholds of 5 for mono and color is created and persisted, so the next load
	 * finds it.
	 */
	public synchronized void loadSystemContract() throws Exception {
		this.contract = AgentManager.getInstance().getStoreHandler(agentId).getContract("0", "0");
		if (contract == null) {
			contract = new Contract();
			contract.contingentThresholdMono = 5;
			contract.contingentThresholdColor = 5;
			AgentManager.getInstance().getStoreHandler(agentId).persistContract(contract);
		}
	}

	/**
	 * Loads a scan result and refills foundPrintDevices and foundOtherDevices. The lists are
	 * cleared rather than replaced, so references held elsewhere see the new content. Returns
	 * false after handling an exception, leaving the lists empty or partly filled.
	 */
	public synchronized boolean loadScanResult(String filename) {

		try {
			try {
				if (foundPrintDevices == null) {
					foundPrintDevices = new DeviceList();
				} else {
					foundPrintDevices.clear();
				}
				if (foundOtherDevices == null) {
					foundOtherDevices = new DeviceList();
				} else {
					foundOtherDevices.clear();
				}

				DeviceList scanlist;
				
				// A null or empty filename reads the agent's last scan list; any other name is
				// loaded as a file for this agent.
				if (StringUtils.isNullOrEmpty(filename))
					scanlist = DeviceList.loadLastDeviceList(agentId);
				else
					scanlist = DeviceList.loadDeviceList(filename, agentId);

				foundPrintDevices.getWriteLock();
				foundOtherDevices.getWriteLock();
				for (NetworkDevice n : scanlist) {
					// Each scanned device is set as its own parent before it is sorted into a
					// list.
					n.setParent(n);
					if (n.isPrinter()) {
						foundPrintDevices.add(n);
					} else {
						foundOtherDevices.add(n);
					}
				}
				// The missing list is rebuilt only after both found lists have been filled, and
				// only when a NetworkManager instance exists.
				if (NetworkManager.getInstance() != null)
					missingPrintDevices = NetworkManager.getInstance().buildMissingPrintDevices();

				return true;
			} catch (Exception e) {
				AgentErrorHandler.handleException(e);
				return false;
			}

		} finally {
			foundPrintDevices.releaseWriteLock();
			foundOtherDevices.releaseWriteLock();
		}

	}

	/**
	 * Writes management data to the given devices through SNMP and waits until the updater has
	 * finished. The global SNMP lock is held for the run and freed in finally; an interruption is
	 * handled and returns false, any other exception is rethrown after the lock is freed.
	 */
	public boolean setDeviceData(DeviceList devices, String jobName) throws InterruptedException {

		try {

			SnmpDeviceUpdater snmpUpdater = new SnmpDeviceUpdater(SnmpCore.getInstance());

			//setting device data needs snmp lock
			LockManager.getInstance().getSnmpLock();

			DeviceUpdateOptions options = new DeviceUpdateOptions();
			options.setManagement = true;

			snmpUpdater.updateDevices(devices, options, jobName, -1);
			snmpUpdater.waitFinished();

			return true;
		} catch (InterruptedException e) {

			AgentErrorHandler.handleException(e);
			return false;

		} catch (Exception e) {
			throw e;
		} finally {
			LockManager.getInstance().freeSnmpLock();
		}
	}

	/**
	 * Reads fresh data from the devices. Devices of the thin agent service, push local agents and
	 * offline printers are skipped; local agent devices go to the local agent updater and all
	 * others to the SNMP updater. Both global locks are taken before the list's read lock. Both
	 * updaters are started before either is awaited, so they run at the same time.
	 */
	@Override
	public boolean fetchDeviceData(DeviceList devices, String jobName) throws Exception {

		
		// Creates the SNMP core on demand, so a fetch works even before anything else initialised
		// it.
		if (SnmpCore.getInstance() == null)
			SnmpCore.initInstance(true);
		SnmpDeviceUpdater snmpUpdater = new SnmpDeviceUpdater(SnmpCore.getInstance());
		LocalAgentDeviceUpdater localAgentUpdater = new LocalAgentDeviceUpdater(LocalAgentCore.getInstance(agentId));

		DeviceList snmpDevices = new DeviceList();
		DeviceList localAgentDevices = new DeviceList();

		// snmp and localagent separate snmp and localagent lock

		LockManager.getInstance().getSnmpLock();
		LockManager.getInstance().getLocalAgentLock();
		// The read lock covers only the sorting into the two lists; the updates below run on those
		// lists without it.
		devices.getReadLock();
		try {
			for (NetworkDevice device : devices) {
				if (device.extServiceTypes == AgentService.service_THINAGENT)
					continue;
				if (device.deviceType == DeviceTypes.SCLocalAgent.getValue()) {
					localAgentDevices.add(device);
				} else if (device.deviceType == DeviceTypes.SCPushLocalAgent.getValue() || device.deviceType == DeviceTypes.OfflinePrinter.getValue()) {
					continue;
				} else {
					snmpDevices.add(device);
				}
			}
		} finally {
			devices.releaseReadLock();
		}

		// start updaters
		if (snmpDevices.count() > 0)
			snmpUpdater.updateDevices(snmpDevices, null, jobName, -1);
		// An updater is started only when it has devices, and only started updaters are awaited
		// below.
		if (localAgentDevices.count() > 0)
			localAgentUpdater.updateDevices(localAgentDevices, null, jobName, -1);

		try {

			if (snmpDevices.count() > 0)
				snmpUpdater.waitFinished();
			if (localAgentDevices.count() > 0)
				localAgentUpdater.waitFinished();
			// With the status option on, DeviceStatus.xml is rewritten after every fetch; a
			// failure there is logged and does not change the result.
			if (AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().isWriteDeviceStatus()) {
				try {
					writeDeviceStatus();
				} catch (Exception ex) {
					AgentErrorHandler.logError("Failed to write Devicestatus file.", null);
				}
			}
			return true;

		} catch (InterruptedException e) {

			AgentErrorHandler.handleException(e);
			return false;

		} finally {
			// The locks are freed in the reverse order of acquisition.
			LockManager.getInstance().freeLocalAgentLock();
			LockManager.getInstance().freeSnmpLock();
		}
	}

	/**
	 * Wraps a single device in a list so the same sorting and locking apply.
	 */
	@Override
	public boolean fetchDeviceData(NetworkDevice device, String jobName) throws Exception {
		DeviceList devices = new DeviceList();
		devices.add(device);
		return fetchDeviceData(devices, jobName);
	}

	@Override
	public void persistFetchedDeviceData(NetworkDevice device) throws SQLException {
		// Trays are stored when any of the four tray options is set. Example: only outputTrays
		// true still makes trays true, and then input and output trays are both written.
		boolean persistTrays = device.updateOptions.inputtrayLevels | device.updateOptions.outputtrayLevels | device.updateOptions.inputTrays
				| device.updateOptions.outputTrays;
		// The remaining flags pass straight through from the device's update options.
		persistFetchedDeviceData(device, device.updateOptions.tonerLevels, device.updateOptions.counters, persistTrays, device.updateOptions.coverStatus,
				device.updateOptions.alerts, device.updateOptions.console, device.updateOptions.status);
	}

	/***********************************************************************************************
     * persist fetched device data
     * @param devices
     * @param tonerLevels
     * @param counters
     * @param trays
     * @param covers
     * @param alerts
     * @param console
     * @param status
     * @throws SQLException
     * @throws InterruptedException
     **********************************************************************************************/
    public void persistFetchedDeviceData(DeviceList devices,
			boolean tonerLevels, boolean counters, boolean trays, boolean covers, boolean alerts, boolean console, boolean status)
                    throws
			SQLException,
			InterruptedException
	{
		// Holds the list's read lock while each device is persisted with the same flags; supplies
		// are checked for each device through the single-device overload.
		devices.getReadLock();
		try
		{
			LogHandler.getHandler(LogManager.logger).logSnmp.info("Persisting fetched devices data");
			for (NetworkDevice device : devices)
			{
				persistFetchedDeviceData(device, tonerLevels, counters, trays, covers, alerts, console, status);
			}
			LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished persisting fetched device data");
		}
		finally
		{
			devices.releaseReadLock();
		}
	}

    /***********************************************************************************************
     * persist fetched device data to store
     * @param device
     * @param tonerLevels
     * @param counters
     * @param trays
     * @param covers
     * @param alerts
     * @param console
     * @param status
     * @throws SQLException
     **********************************************************************************************/
    @Override
    public void persistFetchedDeviceData(NetworkDevice device, boolean tonerLevels, boolean counters, boolean trays, boolean covers, boolean alerts, boolean console, boolean status) throws
    SQLException
    {
        persistFetchedDeviceData(device, tonerLevels, counters, trays, covers, alerts, console, status, true);
    }

    /**
     * Stores the parts of a fetched device selected by the flags, each store call in its own try
     * so that one failing write is logged and the rest still run. Deleted devices and offline
     * printers are left untouched. Afterwards supplies are checked when checkSupplies is set, the
     * contingent is checked when counters were fetched, and the time of the last device update is
     * saved to the task file.
     */
    @Override
    public void persistFetchedDeviceData(NetworkDevice device, boolean tonerLevels, boolean counters, boolean trays, boolean covers, boolean alerts, boolean console, boolean status, boolean checkSupplies) throws
    SQLException
	{

        // device deleted?
		if (device.deleted)
		{
			return;
		}

		// is a printer and is offline?
		if (device.deviceType == DeviceTypes.OfflinePrinter.getValue())
		{
			return;
		}

		// A device that currently reports alerts gets its alerts stored, whatever the caller
		// passed.
		if (device.printDevice != null)
		{
			if (device.printDevice.alerts.size() > 0)
			{
				alerts = true;
			}
		}

        // check device events
		checkEvents(device);

        // update device in store
		if (tonerLevels || counters || trays || covers || alerts || console || status)
		{
			// The device record is written only when at least one flag is set; otherwise an event
			// state changed by checkEvents above stays in memory until a later write.
			device.updateTimestamp();

			try
			{
                // A failed device write is logged and the store calls below still run.
                AgentManager.getInstance().getStoreHandler(agentId).persistDevice(device);
			}
			catch (Exception ex)
			{
				AgentErrorHandler.logError("Failed to save Device.", device);
			}
		}

        // update toner levels in store
        if (tonerLevels)
        {
            try
            {
                // The toner records, the level history and the last levels are written in separate
                // attempts, so a failure in one does not stop the others.
                AgentManager.getInstance().getStoreHandler(agentId).persistToners(device);
            }
            catch (Exception ex)
            {
                AgentErrorHandler.logError("Failed to save Toners.", device);
            }

            try
            {
                AgentManager.getInstance().getStoreHandler(agentId).persistTonerLevels(device);
            }
            catch (Exception ex)
            {
                AgentErrorHandler.logError("Failed to save Tonerlevels.", device);
            }

            try
            {
                AgentManager.getInstance().getStoreHandler(agentId).persistLastTonerLevels(device);
            }
            catch (Exception ex)
            {
                AgentErrorHandler.logError("Failed to save Last Tonerlevels.", device);
            }
        }

        // update counters in store
        if (counters)
        {
            try
            {
                // Counters and last counters are stored separately in the same way.
                AgentManager.getInstance().getStoreHandler(agentId).persistCounters(device);
            }
            catch (Exception ex)
            {
                AgentErrorHandler.logError("Failed to save Counters.", device);
            }

            try
            {
                AgentManager.getInstance().getStoreHandler(agentId).persistLastCounters(device);
            }
            catch (Exception ex)
            {
                AgentErrorHandler.logError("Failed to save Last Counter.", device);
            }
        }

        // update input trays in store
        try
		{
            if (trays)
            {
                AgentManager.getInstance().getStoreHandler(agentId).persistInputTrays(device);
            }
		}
		catch (Exception ex)
		{
			AgentErrorHandler.logError("Failed to save Input Trays.", device);
		}

        // update output in store
        try
		{
            if (trays)
            {
                AgentManager.getInstance().getStoreHandler(agentId).persistOutputTrays(device);
            }
		}
		catch (Exception ex)
		{
			AgentErrorHandler.logError("Failed to save Output Trays.", device);
		}

        // delete unfound input and output trays from store
        try
		{
            // Trays that were not found in the fetch are removed from the store; an unfound set
            // that is null is skipped.
            if (trays && device.printDevice != null)
            {
                if (device.printDevice.inputTrays.unfoundTrays != null)
                {
                    for (InputTray tray : device.printDevice.inputTrays.unfoundTrays)
                    {
                        AgentManager.getInstance().getStoreHandler(agentId).deleteInputTray(tray);
                    }
                }

                if (device.printDevice.outputTrays.unfoundTrays != null)
                {
                    for (OutputTray tray : device.printDevice.outputTrays.unfoundTrays)
                    {
                        AgentManager.getInstance().getStoreHandler(agentId).deleteOutputTray(tray);
                    }
                }
            }
		}
		catch (Exception ex)
		{
			AgentErrorHandler.logError("Failed to remove unfound Input/Output Trays.", device);
		}

        // update covers in store
		try
		{
			if (covers)
			{
				AgentManager.getInstance().getStoreHandler(agentId).persistCovers(device);
			}
		}
		catch (Exception ex)
		{
			AgentErrorHandler.logError("Failed to save Covers.", device);
		}

        // update alerts in store
		try
		{
			if (alerts)
			{
				AgentManager.getInstance().getStoreHandler(agentId).persistAlerts(device, true);
			}
		}
		catch (Exception ex)
		{
			AgentErrorHandler.logError("Failed to save Alerts.", device);
		}

        // update console in store
		try
		{
			if (console)
			{
                AgentManager.getInstance().getStoreHandler(agentId).persistConsole(device);
			}
		}
		catch (Exception ex)
		{
			AgentErrorHandler.logError("Failed to save Console.", device);
		}

        // check supplies for toner orders and toner changes
		if (checkSupplies)
        {
            // Supplies are checked regardless of which flags were set, unless the caller disabled
            // it.
            checkSupplies(device);
        }

        // check counters for contingent
		if (counters)
		{
			checkCounters(device);
		}

		try
		{
			// persist last update in config
            AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().updateLastDevicesUpdate();
            // The task record is updated and saved after every single device, so persisting a list
            // saves it once per device.
            AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().save(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getConfigPath(), true, true);

			// flush disk
			PlatformUtils.flushDisk();
		}
		catch (Exception ex)
		{
			// Failures here go to ErrorHandler; the device data above has already been stored.
			ErrorHandler.handleException(ex);
		}

	}

    /***********************************************************************************************
     * check and enable/disable the device event deviceNotAccessible
     * @param device
     **********************************************************************************************/
	public void checkEvents(NetworkDevice device)
	{
        // device is reachable and not flagged for validation?
        if (device.isReachable
                && (device.trackingWarningFlags & TrackingWarningFlags.DeviceValidate.getValue()) != TrackingWarningFlags.DeviceValidate.getValue())
		{
            // does the device have an event flag DeviceNotAccessible?
            if ((device.eventState & FleetEventTypes.deviceNotAccessible.getFlag()) == FleetEventTypes.deviceNotAccessible.getFlag())
            {
                // Clears only the deviceNotAccessible bit with AND NOT; other event bits stay. A
                // reachable device flagged with DeviceValidate matches neither this branch nor the
                // unreachable one, so its flag is left as it is.
                device.eventState &= ~FleetEventTypes.deviceNotAccessible.getFlag();
				LogHandler.getHandler(LogManager.logger).getLog().info("Flag deviceNotAccessible removed from device: " + device.deviceId);
            }
        }
		else if (!device.isReachable)
		{
			// device flag already set?
			if ((device.eventState & FleetEventTypes.deviceNotAccessible.getFlag()) == FleetEventTypes.deviceNotAccessible.getFlag())
			{
				// Once set, the flag is not set again and no second event is created until the
				// device becomes reachable and the flag is cleared.
				return;
			}
			// add device not accessible event
			if (device.printDevice.lastDeviceStatusUpdate != null)
			{
				// last status update plus the configured not accessible days
				Calendar c1 = Calendar.getInstance();
				c1.setTime(new Date(device.printDevice.lastDeviceStatusUpdate.getTime()));
				// The event is due when the last status update plus the configured number of days
				// lies before now. Example: last update on the 10th with 3 days gives the 13th, so
				// a check on the 14th adds the event and one on the 12th does not. Without any
				// status update time nothing happens.
				c1.add(Calendar.DAY_OF_YEAR, AgentManager.getInstance().getConfigHandler(agentId).getEventConfig().getNotAccessibleDays());

				Calendar c2 = Calendar.getInstance();
				c2.setTime(new Date());

				// check for not accessible time range
				if (c1.before(c2))
				{
					try
					{
						AgentManager.getInstance().getEventHandler(agentId).addDeviceNotAccessible(device, device.printDevice.lastDeviceStatusUpdate);
						
						// The flag is set only after the event was added; if adding throws, the
						// flag stays clear and the next check tries again.
						device.eventState |= FleetEventTypes.deviceNotAccessible.getFlag();

						LogHandler.getHandler(LogManager.logger).getLog().info("Flag deviceNotAccessible added to device: " + device.deviceId);
					}
					catch (Exception e)
					{
						AgentErrorHandler.handleException(e, device);
					}
				}
			}
		}
	}

    /***********************************************************************************************
     * write device status data to XML file
     * @throws Exception
     **********************************************************************************************/
    public void writeDeviceStatus() throws Exception
	{
        // Renders one line per managed device into DeviceStatus.xml under the configured status
        // path, using the XML template from the template directory. Each line is filled first from
        // the device and then from its print device, while the managed list's read lock is held.
        XMLFile status = XMLFile.loadDefinition(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath() + "/xmlFiles/DeviceStatus.xml", XMLFile.class);

        String path = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceStatusPath() + "/DeviceStatus.xml";

		status.openOut(path);

        // The read lock is released in finally so a failing line does not leave it held.
        getManagedDevices().getReadLock();

		try
		{
            for (NetworkDevice device : getManagedDevices())
            {
                status.fillFieldValues(device, "");
                status.fillFieldValues(device.printDevice, "");
                status.renderLine();
            }
		}
		finally
		{
            getManagedDevices().releaseReadLock();
		}

        status.closeOut();
	}

	/***********************************************************************************************
	 * add new managed device to stores and other places
	 * 
	 * @param device
	 *            - network device to add
     * @param scanSettings
     *            - scan settings
	 * @return
     * @throws SQLException 
	 **********************************************************************************************/
	public int addManagedDevice(NetworkDevice device, ScanSettings scanSettings) throws
	SQLException
	{
		// Adds a newly found device as managed and maps the resulting handling to a code:
		// addManaged gives 1 and createManufacturerGroup gives 5 when the license check passes,
		// both give 3 when it fails, addUnmanaged gives 2, and any other handling, such as ignore,
		// gives 4. If addDevice throws, the exception is handled and handling keeps its initial
		// addManaged, so the license branch still runs.
		ScanGroupHandling handling = ScanGroupHandling.addManaged;
		try
        {
            handling = addDevice(device, true, scanSettings);
		}
		catch (Exception ex)
        {
			AgentErrorHandler.handleException(ex, device);
		}

		if (handling == ScanGroupHandling.addManaged)
		{
			// apply agent license
			AgentManager.getInstance().getLicenseHandler(agentId).applyLicense(device);
			if (AgentManager.getInstance().getLicenseHandler(agentId).checkLicense(device))
			{
				return 1;
			}
			else
                return 3;
		}
		else if (handling == ScanGroupHandling.addUnmanaged)
			return 2;
		else if (handling == ScanGroupHandling.createManufacturerGroup)
        {
            // apply agent license
            AgentManager.getInstance().getLicenseHandler(agentId).applyLicense(device);
            if (AgentManager.getInstance().getLicenseHandler(agentId).checkLicense(device))
            {
                return 5;
            }
            else
                return 3;

        }

		return 4;
	}

	/***********************************************************************************************
	 * add new unmanaged device to stores and other places
	 * 
	 * @param device
	 *            - network device to add
	 * @param scanSettings
	 *            - scan settings
	 * @return
     * @throws Exception 
	 **********************************************************************************************/
	public boolean addUnmanagedDevice(NetworkDevice device, ScanSettings scanSettings) throws
	Exception
	{
        // Adds the device through the scan group handling with managed false; it returns true
        // whenever addDevice does not throw.
        addDevice(device, false, scanSettings);
        return true;
	}


	/***********************************************************************************************
	 * Update Device customer
	 * 
	 * @param device - device to update
	 * @throws Exception
	 **********************************************************************************************/
	public void updateDeviceCustomer(NetworkDevice device) throws Exception
	{
		// Copies number and company of the agent's customer onto the device in memory only.
		Customer c = AgentManager.getInstance().getContactHandler(agentId).getCustomer();
		
		device.customerNo = c.contactNo;
		device.customerName = c.company;
	}

	/***********************************************************************************************
	 * Update customer for all devices to cached customer
	 * 
	 * @throws Exception
	 **********************************************************************************************/
	@Override
    public void updateDevicesCustomer() throws Exception
	{
		// Stamps the customer onto every cached device in memory; nothing is persisted here and no
		// list lock is taken.
		Customer c = AgentManager.getInstance().getContactHandler(agentId).getCustomer();
		
		for (NetworkDevice device : getManagedDevices())
		{
			device.customerNo = c.contactNo;
			device.customerName = c.company;
		}
		
		for (NetworkDevice device : getUnmanagedDevices())
		{
			device.customerNo = c.contactNo;
			device.customerName = c.company;
		}
	}

	/***********************************************************************************************
	 * add new device to stores and other places
	 * 
	 * @param device
	 *            - network device to add
	 * @param managed
	 *            - add the device as managed device?
	 * @param scanSettings
	 *            - scan settings
	 * @return the handling applied to the device
	 * @throws Exception 
	 **********************************************************************************************/
	private ScanGroupHandling addDevice(NetworkDevice device, boolean managed, ScanSettings scanSettings) throws Exception
    {
		// Puts a new device into the right list and store. The handling starts from the managed
		// flag, but when group assignment leaves the device without a group, the scan settings'
		// group handling decides instead. Every case except ignore persists the device in full and
		// raises the added event outside a first-time scan; supplies, contingent and notifications
		// follow only on the agent site.
		ScanGroupHandling handling;

		if (managed)
			handling = ScanGroupHandling.addManaged;
		else
			handling = ScanGroupHandling.addUnmanaged;

		// assign the device to a group
		assignDeviceGroup(device, scanSettings, true);

        // if no group assigned, use settings from new devices handling
        if (device.getGroup() == null)
        {
            // The configured handling overrides the managed flag here, so a device requested as
            // managed may end up unmanaged, in a manufacturer group or ignored.
            handling = ScanGroupHandling.get(scanSettings.scanGroupHandling);
        }

        // handling device on selected allowed handling
		switch(handling)
		{
			case addUnmanaged :

                try
				{
					// Each list is changed under its own write lock, and the customer is stamped
					// onto the device while it is held.
					device.managed = false;
                    getUnmanagedDevices().getWriteLock();
					getUnmanagedDevices().add(device);
					Customer c = AgentManager.getInstance().getContactHandler(agentId).getCustomer();
					device.customerNo = c.contactNo;
					device.customerName = c.company;
				}
				finally
				{
                    getUnmanagedDevices().releaseWriteLock();
				}
				break;
			// Creates a group named after the upper-cased manufacturer that also assigns that
			// manufacturer, stores it, and runs the group assignment again so the device can land
			// in it. Example: "Maker" creates group "MAKER". Without a manufacturer the handling
			// falls back to addManaged; either way the device is added as managed.
			case createManufacturerGroup :
                // add manufacturer based group
                if (!StringUtils.isNullOrEmpty(device.manufacturer))
				{
					DeviceGroup group = new DeviceGroup(agentId);
					group.groupName = device.manufacturer.toUpperCase();
					group.assignManufacturer = device.manufacturer.toUpperCase();
					deviceGroups.add(group);
					AgentManager.getInstance().getStoreHandler(agentId).persistDeviceGroup(group);
                    assignDeviceGroup(device, scanSettings, true);
			    }
				else
				{
					handling = ScanGroupHandling.addManaged;
				}

                try
				{
					device.managed = true;
                    getManagedDevices().getWriteLock();
					getManagedDevices().add(device);
					Customer c = AgentManager.getInstance().getContactHandler(agentId).getCustomer();
					device.customerNo = c.contactNo;
					device.customerName = c.company;
				}
				finally
				{
                    getManagedDevices().releaseWriteLock();
				}
				break;

			case ignore :
				// Ignored devices are marked unmanaged but are neither added to a list nor stored.
				device.managed = false;
				break;
			default :
                try
				{
					device.managed = true;
                    getManagedDevices().getWriteLock();
					getManagedDevices().add(device);
					Customer c = AgentManager.getInstance().getContactHandler(agentId).getCustomer();
					device.customerNo = c.contactNo;
					device.customerName = c.company;
				}
				finally
				{
                    getManagedDevices().releaseWriteLock();
				}
				break;
		}

        if (handling != ScanGroupHandling.ignore)
        {
			// The added time is set before the full persist so the stored record carries it.
			device.deviceAdded = new Timestamp((new Date()).getTime());
            AgentManager.getInstance().getStoreHandler(agentId).persistDeviceFull(device);

			// Supply and contingent checks and new-device mails run only on the agent site; the
			// mail goes out when either the network config or the scan settings ask for it, and
			// never on a first-time scan.
			if (!AgentManager.getInstance().isServerSite())
            {
				checkSupplies(device);
			
				// check contingent
				checkCounters(device);

                // notify new devices
                if (AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig().isNotifyNewDevices() || scanSettings.notifyNewDevices)
                {
                    // don't send notifications on first scan setup
                    if (!scanSettings.firstTime)
                    {
                        AgentManager.getInstance().getNotificationHandler(agentId).notifyNewDevice(device);
                    }
                }
			}

			// The device-added event is raised on both sites, except during a first-time scan; a
			// failure is only handled.
			try
			{
                // don't send event notifications on first scan setup
                if (!scanSettings.firstTime)
                {
                    AgentManager.getInstance().getEventHandler(agentId).addDeviceAdded(device);
                }
            }
			catch (Exception e)
			{
                AgentErrorHandler.handleException(e, device);
			}
		}

		return handling;
	}

    /***************************************************************************
     * check for toner orders and toner changes
     * @param device
     ***************************************************************************/
    public void checkSupplies(NetworkDevice device)
    {
        // Initial insert records are built for every device, managed or not; the change, order and
        // change-request checks then run only for managed devices, in that order, each in its own
        // try so one failure does not skip the rest.
        try
        {
            buildInitialTonerChanges(device);
        }
        catch (Exception ex)
        {
            AgentErrorHandler.handleException(ex, device);
        }

        if (!device.managed)
        {
            return;
        }

        DeviceDefinition definition = null;
        try
        {
            // A failed definition lookup is handled and leaves definition null, which the change
            // and order builders replace with an empty one.
            definition = DefinitionCache.getInstance(agentId).getDeviceDefinition(device);
        }
        catch (Exception ex)
        {
            AgentErrorHandler.handleException(ex, device);
        }

        // check toner changes
        try
        {
            checkForTonerChange(device, definition);
        }
        catch (Exception ex)
        {
            AgentErrorHandler.handleException(ex, device);
        }

        // check toner order
        try
        {
            checkForTonerOrder(device, definition);
        }
        catch (Exception ex)
        {
            AgentErrorHandler.handleException(ex, device);
        }

        try
        {
            checkForTonerChangeRequest(device);
        }
        catch (Exception ex)
        {
            AgentErrorHandler.handleException(ex, device);
        }
    }

	/******************************************************************************************
     * check contingent and send notification mails
     * @param device
	 *****************************************************************************************/
    public void checkCounters(NetworkDevice device)
	{
		// Checks the contingent only for managed devices and only on the agent site.
		if (!device.managed)
		{
			return;
		}

		// check contingent on service
        if (!AgentManager.getInstance().isServerSite())
		{
            try
			{
                AgentManager.getInstance().getNotificationHandler(agentId).checkDeviceContingent(device);
			}
			catch (Exception ex)
			{
				AgentErrorHandler.handleException(ex, device);
			}
		}
	}

	/******************************************************************************************
	 * assign the given device to device group
	 * 
	 * @param device - device to check
	 * @param scanSettings - scan settings
	 * @param isNew - is the device newly added?
	 *****************************************************************************************/
	@Override
    public void assignDeviceGroup(NetworkDevice device, ScanSettings scanSettings, boolean isNew) throws Exception
	{
        // Decides the device's group in three stages: choose a target id from the scan settings,
        // try that group directly, or fall back to automatic assignment by manufacturer and IP
        // range. Every stage honours the current group's allowReAssign, and each move is logged to
        // the scan log when one is available.
        String deviceGroupId = "0";
        boolean forceAssign = false;

        // The agent site logs to the scan's own logger or the scan log; the server site logs to
        // the main log.
        Logger logScan = null;
        // get scan log
        if(!AgentManager.getInstance().isServerSite()) {
            if (scanSettings.log != null) {
                logScan = scanSettings.log;
            } else {
                logScan = LogHandler.getHandler(LogManager.logger).logScan;
            }
        } else {
            logScan = LogManager.logger.getLog();
        }

        if (StringUtils.isNullOrEmpty(scanSettings.newDevicesGroup))
        {
            // An empty new-devices group is normalised to "0" so the equals checks below never see
            // null.
            scanSettings.newDevicesGroup = "0";
        }

        // enforce the new devices group for new devices
        if (scanSettings.assignNewToGroup && isNew)
        {
            // For new devices with assignNewToGroup the new-devices group is forced; for known
            // devices it is kept only when the device already sits in that group, and set to ""
            // when the device is in another group; without assignNewToGroup the scan's
            // deviceGroupId is used when isNullOrEmpty0 does not hold for it. Otherwise the id
            // stays "0".
            deviceGroupId = scanSettings.newDevicesGroup;
            forceAssign = true;
        }
        else if (scanSettings.assignNewToGroup && !isNew)
        {
            if (!StringUtils.isNullOrEmpty(device.groupId))
            {
                if (device.groupId.equals(scanSettings.newDevicesGroup))
                {
                    deviceGroupId = scanSettings.newDevicesGroup;
                }
                else
                {
                    // sure that it is not assigned elsewhere on next manufacturer and ip based assignment
                    deviceGroupId = "";
                }
            }
        }
        else if (!StringUtils.isNullOrEmpty0(scanSettings.deviceGroupId))
        {
            deviceGroupId = scanSettings.deviceGroupId;
        }

        // Re-assignment is allowed unless the device's current group forbids it; a device without
        // a known group may always be moved.
        DeviceGroup groupDevice = getDeviceGroups().getById(device.groupId);

        boolean allowReAssign = true;
        if (groupDevice != null)
        {
            allowReAssign = groupDevice.allowReAssign;
        }

		// When isNullOrEmpty0 does not hold for the chosen id, that group is tried directly;
		// otherwise the id "0" with assignNewToGroup and a new-devices group of "0" pins the
		// device to "0", and every remaining case falls to automatic assignment by manufacturer
		// and IP range.
		if (!StringUtils.isNullOrEmpty0(deviceGroupId))
		{
			DeviceGroup group = getDeviceGroups().getById(deviceGroupId);
			if (group != null)
			{
				// check only if device group is autoassign
                if (group.autoAssign || forceAssign)
                {
                    // Only an auto-assign group or a forced one is applied, and only when the
                    // device is not already in it; a group limited to manufacturers that do not
                    // match the device ends the method without a change.
                    if (!device.groupId.equals(group.groupId))
                    {
                        // if assignManufacturer is set but do not match allowed manufacturer - don't assign
                        if (!StringUtils.isNullOrEmpty(group.assignManufacturer))
                        {
                            // return if manufacturer is not allowed
                            if (!group.isManufacturerMatch(device.manufacturer))
                            {
                                return;
                            }
                        }

                        // With re-assignment forbidden by the current group, the device only moves
                        // when it is still in group "0". The same rule applies to the automatic
                        // assignments below.
                        if (allowReAssign)
                        {
                            device.groupId = group.groupId;
                        }
                        else
                        {
                            if (device.groupId.equals("0"))
                                device.groupId = group.groupId;
                        }

                        if (logScan != null)
                        {
                            logScan.info(String.format(ThreadLocalizer.getRestLocalizer().assignGroup, device.name, device.ipAddress, device.manufacturer, device.model, group.groupName));
                        }
                    }
                }
			}
			else
			{
                // An unknown group id only produces a warning; the device keeps its group.
                if (logScan != null)
                {
                    logScan.warning(String.format("Invalid Device GroupId: %s specified for Printdevice: %s Model: %s - %s.", deviceGroupId, device.hostName, device.manufacturer, device.model));
                }
			}
        }
        else if (deviceGroupId.equals("0") && scanSettings.assignNewToGroup && scanSettings.newDevicesGroup.equals("0"))
		{
			device.groupId = deviceGroupId;
		}
		else
		{
			// check auto assign by ip range and manufacturer
            getDeviceGroups().getReadLock();
			try
			{
				// lookup the group for given device
				if (device.manufacturer == null)
				{
					// A null manufacturer is replaced by "" on the device itself so the matching
					// calls below get a string.
					device.manufacturer = "";
				}

                DeviceGroup manufacturerGroup = null;

                // Walks the groups bound to the device's manufacturer. An auto-assign group with
                // IP ranges that contain the device's address wins at once and ends the loop; an
                // auto-assign group without ranges is remembered, and a later one without ranges
                // replaces it. Example: groups A without ranges and B with a matching range give B
                // if B is reached, and A if B's range does not match.
                for (DeviceGroup group : getDeviceGroups(device.manufacturer, false))
				{
					if (group.autoAssign && group.isManufacturerMatch(device.manufacturer))
					{
                        if (!group.hasIpRanges())
						{
                            manufacturerGroup = group;
                        }
						else if (group.isIpRangeMatch(device.ipAddress))
						{
                            manufacturerGroup = group;
                            break;
                        }
					}
				}

				if (manufacturerGroup != null)
				{
					// The device moves only when it is not already in the chosen group, subject to
					// the re-assignment rule.
					if (!device.groupId.equals(manufacturerGroup.groupId))
					{
                        if (allowReAssign)
                        {
                            device.groupId = manufacturerGroup.groupId;
                        }
                        else
                        {
                            if (device.groupId.equals("0"))
                                device.groupId = manufacturerGroup.groupId;
                        }

                        if (logScan != null)
                        {
                            logScan.info(String.format(ThreadLocalizer.getRestLocalizer().assignGroup, device.name, device.ipAddress, device.manufacturer, device.model, manufacturerGroup.groupName));
                        }
					}
				}

                // Without a manufacturer group, groups without a manufacturer are matched by IP
                // range alone. The loop does not stop at a match, so when several auto-assign
                // groups contain the address and re-assignment is allowed, the device ends up in
                // the last one in list order.
                if (manufacturerGroup == null)
                {
                    for (DeviceGroup group : getDeviceGroups("", true))
                    {
                        if (group.autoAssign && group.isIpRangeMatch(device.ipAddress))
                        {
                            if (!device.groupId.equals(group.groupId))
                            {
                                if (allowReAssign)
                                {
                                    device.groupId = group.groupId;
                                }
                                else
                                {
                                    if (device.groupId.equals("0"))
                                        device.groupId = group.groupId;
                                }

                                if (logScan != null)
                                {
                                    logScan.info(String.format(ThreadLocalizer.getRestLocalizer().assignGroup, device.name, device.ipAddress, device.manufacturer, device.model, group.groupName));
                                }
                            }
                        }
                    }
				}
			}
			finally
			{
                getDeviceGroups().releaseReadLock();
			}
		}
	}

	/*******************************************************************************************
	 * check if an potential managed device was added as unmanaged device before
	 * 
	 * @param device - device to check
	 *****************************************************************************************/
	public boolean checkManaged(NetworkDevice device) throws Exception
	{
		// Looks the device up by MAC in both lists and, for printers, by serial number when the
		// MAC is unknown. An unknown device returns true, so it may be added as managed; a known
		// one returns its own managed flag, so a device once added as unmanaged stays unmanaged.
		NetworkDevice existingDevice = getManagedDevices().getByMac(device.macAddress);

		if (existingDevice == null)
			existingDevice = getUnmanagedDevices().getByMac(device.macAddress);

		// on printer check serial no
		if (device.printDevice != null && existingDevice == null)
		{
			existingDevice = getManagedDevices().getBySerialNo(device.printDevice.serialNo);
			if (existingDevice == null)
				existingDevice = getUnmanagedDevices().getBySerialNo(device.printDevice.serialNo);
		}

		if (existingDevice == null)
			return true;

		return existingDevice.managed;
	}

    /**
     * Adds a device found during discovery or updates the already known entry.
     *
     * @param foundDevice the device found during the discovery.
     * @throws Exception if the device could not be stored.
     * @return the state code of the discovered device.
     */
    @Override
    public int handleFoundDevice(NetworkDevice foundDevice, boolean isManaged, ScanSettings sSettings) throws Exception {
        // Adds a discovered device or refreshes the stored one and returns a code: 5 for a missing
        // MAC outside manual scans, 1, 2, 3, 7 or 8 mapped from addManagedDevice's 1 to 5, 2 after
        // adding as unmanaged, 4 for a known device and 6 when adding or refreshing throws.
        int retVal = 0;
        boolean scanBySerial = false;

        if (StringUtils.isNullOrEmpty(foundDevice.macAddress) && sSettings.scanMode != ScanModes.manual.getValue()) {
            return 5;
        }

        // A device is known when its MAC matches a managed or unmanaged device, checked in that
        // order.
        NetworkDevice oldDevice = this.getManagedDevices().getByMac(foundDevice.macAddress);
        if (oldDevice == null) {
            oldDevice = this.getUnmanagedDevices().getByMac(foundDevice.macAddress);
        }

        //fall back to the serial number when the mac lookup failed
        if (foundDevice.printDevice != null) {
            // The serial number lookup runs only for print devices whose MAC was not found; a
            // match through it is remembered so the new MAC can be copied over.
            if (oldDevice == null) {
                //check the list by serial no
                oldDevice = this.getManagedDevices().getBySerialNo(foundDevice.printDevice.serialNo);
                if (oldDevice == null) {
                    oldDevice = this.getUnmanagedDevices().getBySerialNo(foundDevice.printDevice.serialNo);
                }
                if (oldDevice != null) {
                    scanBySerial = true;
                }
            }
        }


        if (oldDevice == null) {

            try {

                if (isManaged) {
                    // Codes 1 to 3 pass through unchanged, 4 becomes 7 and 5 becomes 8, so a
                    // returned 4 only ever means a known device.
                    int addDeviceManagedState = this.addManagedDevice(foundDevice, sSettings);
                    switch (addDeviceManagedState) {
                        case 1:
                            retVal = 1;
                            break;
                        case 2:
                            retVal = 2;
                            break;
                        case 3:
                            retVal = 3;
                            break;
                        case 4:
                            retVal = 7;
                            break;
                        case 5:
                            retVal = 8;
                            break;
                        default:
                            break;
                    }
                } else {
                    retVal = 2;
                    this.addUnmanagedDevice(foundDevice, sSettings);
                }

            } catch (Exception ex) {
                AgentErrorHandler.handleException(ex, oldDevice);
                retVal = 6;
            }

        } else {

            //renew the known device and persist it
            try {
                retVal = 4;
                // A known device is refreshed only when it is managed, uses a license, holds one
                // and the scan did not come from a thin agent; otherwise it is left untouched but
                // the code is still 4.
                if (oldDevice.managed && oldDevice.useLicense && oldDevice.hasLicense && !sSettings.fromThinAgent) {
                    oldDevice.updateScannedDataShort(foundDevice);
                    if(scanBySerial)
                        oldDevice.macAddress = foundDevice.macAddress;
                    oldDevice.updateTimestamp();

                    // isNew is false, so the new-devices group is only kept, never forced, for
                    // this known device.
                    assignDeviceGroup(oldDevice, sSettings, false);

                    AgentManager.getInstance().getStoreHandler(this.agentId).persistDeviceFull(oldDevice);
                }
            } catch (Exception ex) {
                AgentErrorHandler.handleException(ex, oldDevice);
                retVal = 6;
            }

        }

        return retVal;
    }


    @Override
    public NetworkDevice updateDeviceBean(NetworkDevice device, String usrLogin) throws IllegalAccessException, NoSuchFieldException, Exception {

        // Applies an edited device bean to the stored device with the same id and returns the
        // stored object. Stored encodings are kept, manufacturer and model edits become custom
        // values, the stored device is overwritten through cloneFrom, and changes to the managed
        // or license flag move the device between lists and adjust the license. An unknown id
        // throws.
        boolean regParts = false;
        NetworkDevice remoteDevice = this.getDeviceById(device.deviceId);
        if (remoteDevice != null) {

            // The old flags are read before cloneFrom so the comparisons below see the stored
            // values even if cloneFrom copies these flags from the bean.
            boolean oldManagedState = remoteDevice.managed;
            boolean oldUseLicenseState = remoteDevice.useLicense;


            //keep the stored encodings
            device.printDevice.encoding = remoteDevice.printDevice.encoding;
            // The bean's encodings are overwritten with the stored ones before cloneFrom, so an
            // edit never changes them; the bean must carry a printDevice.
            device.printDevice.consoleEncoding = remoteDevice.printDevice.consoleEncoding;

            //treat missing manufacturer and model as empty strings for comparing
            if (remoteDevice.manufacturer == null) {
                remoteDevice.manufacturer = "";
            }
            if (device.manufacturer == null) {
                device.manufacturer = "";
            }
            if (remoteDevice.model == null) {
                remoteDevice.model = "";
            }
            if (device.model == null) {
                device.model = "";
            }

            //  a changed manufacturer is stored as custom value, "-" resets it to the stored one;
            //  either way the parts get reassigned
            if (!remoteDevice.manufacturer.equalsIgnoreCase(device.manufacturer)) {
                // A case-insensitive change of manufacturer is kept as a custom value in
                // cmanufacturer, while "-" clears the custom value and restores the stored name.
                // Example: stored "Maker" with bean "MAKER" changes nothing; bean "Other" sets
                // cmanufacturer to "Other"; bean "-" empties it. Either change requests a
                // reassignment of parts; the model follows the same rule.
                if (device.manufacturer.equals("-")) {
                    device.cmanufacturer = "";
                    device.manufacturer = remoteDevice.manufacturer;
                } else {
                    device.cmanufacturer = device.manufacturer;
                }
                regParts = true;
            }

            //  same handling for the model
            if (!remoteDevice.model.equalsIgnoreCase(device.model)) {
                if (device.model.equals("-")) {
                    device.cmodel = "";
                    device.model = remoteDevice.model;
                } else {
                    device.cmodel = device.model;
                }
                regParts = true;
            }

            //apply the rest of the beans data

            remoteDevice.cloneFrom(device);
            // Parts are reassigned only after cloneFrom, so the new manufacturer and model are
            // used for the lookup.
            if (regParts) {
                remoteDevice.reassignParts();
            }


            // switch managed & use license state according to state...
            if (oldManagedState != device.managed) {
                // Moving to unmanaged removes the device from the managed list, marks it
                // unreachable and takes back its license; moving to managed applies the license
                // instead. The lists are changed here without taking their locks.
                if (oldManagedState) {
                    this.getManagedDevices().removeById(remoteDevice);
                    this.getUnmanagedDevices().add(remoteDevice);
                    remoteDevice.isReachable = false;
                    AgentManager.getInstance().getLicenseHandler(this.agentId).removeLicense(remoteDevice);
                    LogManager.logger.getLog().info("Device with ip: " + device.ipAddress + " set to unmanaged state by user: " + usrLogin);
                } else {
                    //switch from unmanaged to managed state
                    this.getUnmanagedDevices().removeById(remoteDevice);
                    this.getManagedDevices().add(remoteDevice);
                    AgentManager.getInstance().getLicenseHandler(this.agentId).applyLicense(remoteDevice);
                    LogManager.logger.getLog().info("Device with ip: " + device.ipAddress + " set to managed state by user: " + usrLogin);
                }
            }

            //license use switched?
            if (oldUseLicenseState != device.useLicense) {
                // Turning license use off removes the license, sets the licenseDeactivated bit and
                // marks the device unreachable; turning it on applies the license and clears that
                // bit with AND NOT.
                if (oldUseLicenseState) {
                    AgentManager.getInstance().getLicenseHandler(this.agentId).removeLicense(remoteDevice);
                    remoteDevice.trackingWarningFlags |= TrackingWarningFlags.licenseDeactivated.getValue();
                    remoteDevice.isReachable = false;
                } else {
                    AgentManager.getInstance().getLicenseHandler(this.agentId).applyLicense(remoteDevice);
                    remoteDevice.trackingWarningFlags &= ~TrackingWarningFlags.licenseDeactivated.getValue();
                }
            }

            //default to group 0 when no group is set
            if (StringUtils.isNullOrEmpty(remoteDevice.groupId)) {
                // A device without group is put into group "0", the same default the other methods
                // use.
                remoteDevice.groupId = "0";
            }

            return remoteDevice;
        } else {
            // An id that is in neither list throws with a localized message.
            throw new Exception(ThreadLocalizer.getRestLocalizer().machineNotPartOfDevicelist);
        }
    }

    /**
     * Pushes edited management values to a managed network printer through SNMP and returns the
     * collected error messages, or "" when nothing was attempted. The server site, a disabled data
     * update, unmanaged devices, other device types and unknown ids all return "" at once.
     */
    @Override
    public String updateSnmpData(NetworkDevice device) throws Exception {
        if (AgentManager.getInstance().isServerSite()) {
            return "";
        }
        // The config can disable SNMP writes entirely.
        if (!AgentManager.getInstance().getConfigHandler(this.agentId).getSnmpConfig().isAllowDataUpdate()) {
            return "";
        }

        //don't perform sets if the device is not in managed state
        if (!device.managed) {
            return "";
        }

        //perform updates only for printerdevices
        if (device.deviceType != DeviceTypes.NetworkPrinter.getValue()) {
            return "";
        }

        // The bean is compared with the stored device of the same id; the differences decide what
        // needs writing.
        NetworkDevice oldDevice = this.getDeviceById(device.deviceId);
        if (oldDevice != null) {
            String retString = "";
            SnmpRequest hdl = null;
            boolean success = true;
            boolean forceSets = false;
            boolean setHostname = false;
            boolean setContact = false;
            boolean setLocation = false;
            boolean setInventory = false;
            boolean setOperator = false;

            //keep the stored encodings
            device.printDevice.encoding = oldDevice.printDevice.encoding;
            device.printDevice.consoleEncoding = oldDevice.printDevice.consoleEncoding;


            try {
                // Perform all sets when the pending flag is set
                if ((device.trackingWarningFlags & TrackingWarningFlags.pendingSet.getValue()) > 0) {
                    // A pending set from an earlier attempt forces every value to be written
                    // again, regardless of whether it changed.
                    forceSets = true;
                }

                // determine value changes to check set needs
                if (!oldDevice.name.equals(device.name) || forceSets) {
                    // A hostname is written only when the config allows it, even when sets are
                    // forced.
                    setHostname = AgentManager.getInstance().getConfigHandler(this.agentId).getSnmpConfig().isAllowHostnameSet();
                }
                if (!oldDevice.contact.equals(device.contact) || forceSets) {
                    setContact = true;
                }
                if (!oldDevice.location.equals(device.location) || forceSets) {
                    setLocation = true;
                }
                if (!oldDevice.printDevice.inventoryNo.equals(device.printDevice.inventoryNo) || forceSets) {
                    setInventory = true;
                }
                if (!oldDevice.printDevice.operator.equals(device.printDevice.operator) || forceSets) {
                    setOperator = true;
                }

                // check for sets requested
                if (setContact || setLocation || setInventory || setOperator || setHostname) {
                    // The stored device is marked as having a pending set before any write, so an
                    // attempt that is cut short can be repeated on the next call.
                    oldDevice.trackingWarningFlags |= TrackingWarningFlags.pendingSet.getValue();

                    // All writes share one validated request; when none can be created, no value
                    // is written. The device's encoding is read through it before the first write.
                    hdl = SnmpCore.getInstance().getNewValidatedRequest(device, device.getSnmpSetting());
                    if (hdl != null) {
                        SnmpCore.getInstance().getPrintDeviceEncoding(device, hdl);

                        if (setContact) {
                            try {
                                SnmpCore.getInstance().setSNMPContact(device, hdl);
                                success |= true;
                            } catch (SnmpException snex) {
                                // Each write fails on its own: an SnmpException the device may
                                // ignore clears the pending flag on the bean, any other marks the
                                // run as failed; either way its message is appended to the result.
                                if (snex.getIgnore()) {
                                    device.trackingWarningFlags &= ~TrackingWarningFlags.pendingSet.getValue();
                                } else {
                                    success = false;
                                }
                                retString += snex.getLocalizedMessage();
                                AgentErrorHandler.handleException(snex, device);
                            }
                        }
                        if (setLocation) {
                            try {
                                SnmpCore.getInstance().setSNMPLocation(device, hdl);
                                success |= true;
                            } catch (SnmpException snex) {
                                if (snex.getIgnore()) {
                                    device.trackingWarningFlags &= ~TrackingWarningFlags.pendingSet.getValue();
                                } else {
                                    success = false;
                                }
                                retString += snex.getLocalizedMessage();
                                AgentErrorHandler.handleException(snex, device);
                            }
                        }
                        if (setInventory) {
                            try {
                                SnmpCore.getInstance().setSNMPInventory(device, hdl);
                                success |= true;
                            } catch (SnmpException snex) {
                                if (snex.getIgnore()) {
                                    device.trackingWarningFlags &= ~TrackingWarningFlags.pendingSet.getValue();
                                } else {
                                    success = false;
                                }
                                retString += snex.getLocalizedMessage();
                                AgentErrorHandler.handleException(snex, device);
                            }
                        }
                        if (setOperator) {
                            try {
                                SnmpCore.getInstance().setSNMPOperator(device, hdl);
                                success |= true;
                            } catch (SnmpException snex) {
                                if (snex.getIgnore()) {
                                    device.trackingWarningFlags &= ~TrackingWarningFlags.pendingSet.getValue();
                                } else {
                                    success = false;
                                }
                                retString += snex.getLocalizedMessage();
                                AgentErrorHandler.handleException(snex, device);
                            }
                        }
                        if (setHostname) {
                            try {
                                SnmpCore.getInstance().setSNMPHostname(device, hdl);
                                success = true;
                            } catch (SnmpException snex) {
                                if (snex.getIgnore()) {
                                    device.trackingWarningFlags &= ~TrackingWarningFlags.pendingSet.getValue();
                                } else {
                                    success = false;
                                }
                                retString += snex.getLocalizedMessage();
                                AgentErrorHandler.handleException(snex, device);
                            }
                        }

                    }
                }

            } catch (Exception e) {
                // An unexpected failure returns the messages collected so far; the finally block
                // still closes the session and, since success is false, leaves the pending flag
                // set.
                success = false;
                return retString;

            } finally {
                if (hdl != null) {
                    hdl.closeSession();
                }
                // Only a run without a non-ignorable failure clears the pending flag on the bean.
                if (success) {
                    device.trackingWarningFlags &= ~TrackingWarningFlags.pendingSet.getValue();
                }
            }

            return retString;
        } else {
            //device not found
            return "";
        }

    }

    //these methods are used for searching in all lists of devices returning the first occurrence
    //here the search methods for the general machine beans..
    @Override
    public NetworkDevice getDeviceById(String id) throws Exception {
        // Searches managed devices first and unmanaged ones second, returning the first hit; the
        // id is trimmed, and a null id throws NullPointerException.
        NetworkDevice machine;
        machine = this.getManagedDevices().getById(id.trim());
        if (machine == null) {
            machine = this.getUnmanagedDevices().getById(id.trim());
        }

        return machine;
    }

    public NetworkDevice getDeviceByServiceId(String serviceId) throws Exception {
        NetworkDevice machine;
        machine = this.getManagedDevices().getByServiceId(serviceId.trim());
        if (machine == null) {
            machine = this.getUnmanagedDevices().getByServiceId(serviceId.trim());
        }
        return machine;
    }

    public NetworkDevice getDeviceBySerialNo(String serialNo) throws Exception {
        NetworkDevice machine;
        machine = this.getManagedDevices().getBySerialNo(serialNo.trim());
        if (machine == null) {
            machine = this.getUnmanagedDevices().getBySerialNo(serialNo.trim());
        }
        return machine;
    }

    /**
     * Looks up in this order: managed by MAC, managed by serial number, unmanaged by MAC,
     * unmanaged by serial number. The serial lookups read foundDevice.printDevice, which therefore
     * must not be null once the first MAC lookup misses.
     */
    public NetworkDevice getDeviceByDeviceObject(NetworkDevice foundDevice) throws Exception {
        NetworkDevice machine;
        machine = this.getManagedDevices().getByMac(foundDevice.macAddress);
        if (machine == null) {

            machine = this.getManagedDevices().getBySerialNo(foundDevice.printDevice.serialNo);
        }

        if (machine == null) {
            machine = this.getUnmanagedDevices().getByMac(foundDevice.macAddress);
        }

        if (machine == null) {
            machine = this.getUnmanagedDevices().getBySerialNo(foundDevice.printDevice.serialNo);
        }

        return machine;
    }

    /**
     * The MAC is passed untrimmed, unlike the id, service id, serial and contract lookups.
     */
    public NetworkDevice getDeviceByMac(String mac) throws Exception {
        NetworkDevice machine;
        machine = this.getManagedDevices().getByMac(mac);
        if (machine == null) {
            machine = this.getUnmanagedDevices().getByMac(mac);
        }
        return machine;
    }

    public NetworkDevice getDeviceByContractNo(String contractNo) throws Exception {
        NetworkDevice machine;
        machine = this.getManagedDevices().getByContractNo(contractNo.trim());
        if (machine == null) {
            machine = this.getUnmanagedDevices().getByContractNo(contractNo.trim());
        }

        return machine;
    }


    //these methods are used for searching in all lists of devices returning the first occurrence
    //here the search methods for the general machine group beans..
    @Override
    public DeviceGroup getGroupById(String groupId) {
        // Any failure while loading the groups is handled and turns into null, the same result as
        // an unknown id.
        try {
            return this.getDeviceGroups().getById(groupId);
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
            return null;
        }
    }

    /**
     * Check for toners that are going to need ordering
     *
     * @param device - device to check for toners
     * @throws Exception
     */
    @Override
    public void checkForTonerOrder(NetworkDevice device, DeviceDefinition devDef) throws Exception {

        // Builds an order for every managed device's toner that is low and not yet ordered, when
        // ordering is enabled on the device, by the toner's threshold and by the part. For a low,
        // unordered toner blocked by one of these, the first blocking reason in that order is
        // logged instead. The device is persisted once at the end.
        if (!device.managed) {
            return;
        }

        // The device lock is taken with the SNMP log and released in finally; each toner's lock is
        // nested inside it around that toner's check.
        device.getWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
        try {
            for (Toner toner : device.printDevice.toners) {
                try {
                    toner.getWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
                    if (toner.isTonerLevelLow && !toner.isTonerOrdered && device.isDoSuppliesOrdering() && toner.isTonerOrderEnabled() && toner.isPartOrderEnabled()) {

                        //obtain an order bean for the supply order...
                        this.buildTonerOrder(device, toner, false, false, devDef);

                        // The toner is persisted after buildTonerOrder because that call sets the
                        // ordered or suppressed flags on it, even when it returns null.
                        AgentManager.getInstance().getStoreHandler(this.agentId).persistToner(device, toner);
                    } else if (toner.isTonerLevelLow && !toner.isTonerOrdered && !device.isDoSuppliesOrdering()) {
                        LogHandler.getHandler(LogManager.logger).logSnmp.warning("Supply ordering disabled for device: "
                                + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
                    } else if (toner.isTonerLevelLow && !toner.isTonerOrdered && !toner.isTonerOrderEnabled()) {
                        LogHandler.getHandler(LogManager.logger).logSnmp.warning("Supply ordering disabled by order threshold for device: "
                                + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
                    } else if (toner.isTonerLevelLow && !toner.isTonerOrdered && !toner.isPartOrderEnabled()) {
                        LogHandler.getHandler(LogManager.logger).logSnmp.warning("Supply ordering disabled by part for device: "
                                + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
                    }
                } finally {
                    toner.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
                }
            }

            // The device is persisted even when no toner was ordered.
            AgentManager.getInstance().getStoreHandler(this.agentId).persistDevice(device);
        } finally {
            device.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
        }
    }

    /**
     * Check for toners whose pack level is low and build pack orders for them
     *
     * @param device - the device
     * @param orders - list that receives the built orders
     * @throws Exception
     */
    @Override
    public void checkForTonerPackOrder(NetworkDevice device, List<TonerOrder> orders) throws Exception {

        // Same pattern for pack orders: the pack level must be low against the newest level, the
        // toner not ordered, not order-suppressed and not cancelled, and ordering and pack
        // ordering enabled on device, part and toner threshold. Every order that is built is added
        // to the caller's list; a suppressed or unprepared order returns null and is not added.
        if (!device.managed) {
            return;
        }

        device.getWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
        try {
            for (Toner toner : device.printDevice.toners) {
                try {
                    toner.getWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
                    if (toner.checkTonerPackLevelLow(toner.tonerLevels.getMaxLevel()) && !toner.isTonerOrdered
                            && !toner.isOrderSupressed && !toner.isOrderCanceled
                            && device.isDoSuppliesOrdering() && toner.isPartOrderEnabled()
                            && toner.isTonerPackOrderEnabled() && device.isDoSuppliesPackOrdering()) {

                        //obtain an order bean for the supply order...
                        TonerOrder torder = this.buildTonerOrder(device, toner, false, true, null);

                        AgentManager.getInstance().getStoreHandler(this.agentId).persistToner(device, toner);
                        if (torder != null) {
                            orders.add(torder);
                        }

                    } else if (toner.checkTonerPackLevelLow(toner.tonerLevels.getMaxLevel()) && !toner.isTonerOrdered
                            && !toner.isOrderSupressed && !toner.isOrderCanceled && !device.isDoSuppliesOrdering()) {
                        LogHandler.getHandler(LogManager.logger).logSnmp.warning("Supply ordering disabled for device: "
                                + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
                    } else if (toner.checkTonerPackLevelLow(toner.tonerLevels.getMaxLevel()) && !toner.isTonerOrdered
                            && !toner.isOrderSupressed && !toner.isOrderCanceled && !toner.isTonerPackOrderEnabled()) {
                        LogHandler.getHandler(LogManager.logger).logSnmp.warning("Supply pack ordering disabled by order threshold for device: "
                                + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
                    } else if (toner.checkTonerPackLevelLow(toner.tonerLevels.getMaxLevel()) && !toner.isTonerOrdered
                            && !toner.isOrderSupressed && !toner.isOrderCanceled && !device.isDoSuppliesPackOrdering()) {
                        LogHandler.getHandler(LogManager.logger).logSnmp.warning("Supply pack ordering disabled for device: "
                                + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
                    } else if (toner.checkTonerPackLevelLow(toner.tonerLevels.getMaxLevel()) && !toner.isTonerOrdered
                            && !toner.isOrderSupressed && !toner.isOrderCanceled && !toner.isPartOrderEnabled()) {
                        LogHandler.getHandler(LogManager.logger).logSnmp.warning("Supply pack ordering disabled by part for device: "
                                + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
                    }
                } finally {
                    toner.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
                }
            }

            AgentManager.getInstance().getStoreHandler(this.agentId).persistDevice(device);
        } finally {
            device.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
        }
    }

    /**
     * Check for toners that have been changed and are no longer low
     *
     * @param device - the device
     * @param devDef - supply definitions
     * @throws Exception
     */
    @Override
    public void checkForTonerChange(NetworkDevice device, DeviceDefinition devDef) throws Exception {

        // Closes the toner cycle for managed toners under the same locks as the order check,
        // persisting each closed toner and finally the device.
        if (!device.managed) {
            return;
        }

        device.getWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
        try {
            for (Toner toner : device.printDevice.toners) {
                try {
                    toner.getWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
                    // Only toners that are flagged as changed and are no longer low are closed.
                    if (!toner.isTonerLevelLow && toner.isTonerChanged) {

                        this.buildTonerChange(device, toner, false, devDef);

                        AgentManager.getInstance().getStoreHandler(this.agentId).persistToner(device, toner);
                    }
                } finally {
                    toner.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
                }
            }

            AgentManager.getInstance().getStoreHandler(this.agentId).persistDevice(device);
        } finally {
            device.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
        }

    }

    /**
     * Build requests for toner changes on the server
     *
     * @param device
     * @throws Exception
     */
    @Override
    public void checkForTonerChangeRequest(NetworkDevice device) throws Exception {

        // Change requests are off unless the device enables them.
        if (!device.isDoSuppliesChangeRequests()) {
            return;
        }

        if (!device.managed) {
            return;
        }

        device.getWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
        try {
            for (Toner toner : device.printDevice.toners) {
                try {
                    toner.getWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
                    // An empty toner is requested once, until its requested flag is reset, while
                    // forceChangeRequest triggers a request regardless; buildTonerChangeRequest
                    // clears that force flag.
                    if ((toner.isTonerLevelEmpty && !toner.isTonerChangeRequested) || toner.forceChangeRequest) {
                        this.buildTonerChangeRequest(device, toner);
                    }
                } finally {
                    toner.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
                }
            }
        } finally {
            device.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
        }
    }


    @Override
    public void buildInitialTonerChanges(NetworkDevice device) throws Exception {

        // Opens the first insert record for toners that have a current level but no open insert,
        // and completes open inserts whose insert level was never known. Devices for which
        // isNullOrEmpty0 holds on deviceId, or that do not fetch toner levels, are skipped.
        boolean saveTonerChanges = false;
        if (StringUtils.isNullOrEmpty0(device.deviceId)) return;
        if (!device.isFetchTonerLevels()) return;

        for(Toner toner : device.printDevice.toners)
        {
            // For each toner the newest level and the open insert decide which of the two repairs
            // applies; a toner without level and without open insert is left alone.
            TonerLevel level = toner.tonerLevels.getMaxLevel();
            TonerChange maxUnChanged = toner.tonerChanges.getMaxUnChanged();

            // A new insert record is built from the current level and the device's newest counter,
            // and added both to the change history and to the calculation base.
            if (level !=null && maxUnChanged == null) {
                PrintCounter counter = device.printDevice.counters.getMaxCounter();
                TonerChange insert = new TonerChange(device,toner,level,counter);
                // With the data injector enabled for the emulator address, the insert date is
                // taken from the injector's level date.
                if (SnmpDataInjector.injectorEnabled && device.ipAddress.equals(SnmpDataInjector.emulatorIp)) {
                    if (SnmpDataInjector.levelDate != null) {
                        insert.tonerInsertDate = SnmpDataInjector.levelDate;
                    }
                }
                toner.tonerChanges.add(insert);
                toner.tonerChangesCalcBase.add(insert);
                saveTonerChanges = true;
            }
            else if (maxUnChanged != null) {
                // An insert level of -99999 is patched once the toner has a positive maximum: the
                // stored insert level is reloaded and, if its own maximum is -99999 too,
                // recalculated with the toner's maximum. Only a resulting percentage above -1 is
                // taken, and the record is then swapped in the calculation base by id.
                if (maxUnChanged.insertLevel == -99999 && toner.tonerMaxLevel > 0) {
                    TonerLevel ilevel = AgentManager.getInstance().getStoreHandler(agentId).getTonerLevel(toner,maxUnChanged.insertLevelId);
                    if (ilevel != null && ilevel.tonerMaxLevel == -99999) {
                        ilevel.tonerMaxLevel = toner.tonerMaxLevel;
                        ilevel.calcTonerLevel(null,toner);
                        if (ilevel.tonerPercentLevel > -1) {
                            maxUnChanged.insertLevel = ilevel.tonerPercentLevel;
                            maxUnChanged.updateTimestamp();
                            ilevel.updateTimestamp();
                            toner.tonerChangesCalcBase.removeById(maxUnChanged.tonerChangeId);
                            toner.tonerChangesCalcBase.add(maxUnChanged);
                            saveTonerChanges = true;
                        }

                    }
                }

            }
        }
        // All toner changes of the device are written in one store call, only when a record was
        // added or patched.
        if (saveTonerChanges) {
            AgentManager.getInstance().getStoreHandler(agentId).persistTonerChanges(device);
        }

    }

    @Override
    public void buildTonerChange(NetworkDevice device, Toner toner, boolean forced, DeviceDefinition definition) throws Exception {
        // Chooses the logger by source: local agent devices log to the local agent log, thin agent
        // devices to the thin agent log, everything else to the SNMP log.
        Logger log = LogHandler.getHandler(LogManager.logger).logSnmp;
        if (device.deviceType == DeviceTypes.SCLocalAgent.getValue()) log = LogHandler.getHandler(LogManager.logger).logLocalAgent;
        else if (device.extServiceTypes == AgentService.service_THINAGENT) log = LogHandler.getHandler(LogManager.logger).logThinAgent;
        buildTonerChange(device,toner,forced,definition,log);
    }

    /**
     * Closes the open insert of a toner and opens a new one. Unless forced, a plausibility check
     * first compares the clicks printed since the last change with the clicks a change should
     * take, estimated from the supply part and from the previous cycle; if too few were printed,
     * or a needed order is missing, the change is suppressed, the toner and level are flagged, an
     * event is raised the first time, and the change records stay as they are.
     */
    private void buildTonerChange(NetworkDevice device, Toner toner, boolean forced, DeviceDefinition definition, Logger logger) throws Exception {

        Logger log = LogHandler.getHandler(LogManager.logger).logSnmp;
        if (logger != null) log = logger;

        if (StringUtils.isNullOrEmpty0(device.deviceId)) return;
        PrintCounter curCounter = device.printDevice.counters.getMaxCounter();
        // Without a counter no click comparison is possible, so no record is touched.
        if (curCounter == null) {
            log.warning("Skipping change generation for device: " + device.getDeviceLogShort() +
                    " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription + " --> no valid counters available");
            return;
        }
        // lastInsert is the open record that setChanged closes below; lastChange is the newest
        // closed one and supplies the previous cycle's counts.
        TonerChange lastChange = toner.tonerChanges.getMaxChanged();
        TonerChange lastInsert = toner.tonerChanges.getMaxUnChanged();
        TonerLevel lastLevel = toner.lastLevel;
        TonerLevel curLevel = toner.tonerLevels.getMaxLevel();

        boolean hasLevelDrop = false;


        // While a change is suppressed, the level saved at the first suppression stands in for the
        // last level, so estimates and the level drop rule measure from where suppression began.
        if (toner.isChangeSupressed && toner.supressedLevel != null) {
            lastLevel = toner.supressedLevel;
        }

        // An empty definition lets isNoChangePlausi be asked even when no definition was found.
        if (definition == null) definition = new DeviceDefinition();


        //plausibility check, if counters valid
        if (lastInsert !=null && curCounter != null && AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().isCheckChangePlausi()
                && !forced && (!toner.checkSerialChanged()) && (!definition.isNoChangePlausi())
                && curCounter.lifeCount != -99999 && curCounter.lifeCount > 0) {

            //If not serial number change
            SupplyPart part = toner.getPart();
            // The check runs only with an open insert, the change check enabled in the config, no
            // forced change, no changed toner serial number, a definition that allows it and a
            // positive life counter that is not -99999.
            boolean hasPartClicks = false;
            int partInsertLevel = 100;
            int partChangeLevel = 0;

            // The default part estimate is the configured minimum page count. For supplies that
            // get filled it is doubled, and the part's insert and change levels swap to 0 and 100.
            long minClicksPart = AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getLevelMinus3MinPages();
            if (toner.tonerFillingType == FillingTypes.getsFilled.getValue()) {
                minClicksPart = minClicksPart*2;
                partInsertLevel = 0;
                partChangeLevel = 100;
            }
            long minClicksLast = 0;
            ClickCalculation clParts = null;
            ClickCalculation clLast = null;

            //first get click differences of supply parts
            if (part != null) {


                //click calculation from the page reach of the supply part
                if (part.supplyPagesReach > 0) {
                    // With a known page reach and no change recorded yet, the insert's life count
                    // modulo the reach is subtracted. Example: reach 5000 and an insert at life
                    // count 12300 give a remainder of 2300, so 5000 - 2300 = 2700 pages are passed
                    // on.
                    long supplyRemainder = 0;
                    if (lastChange == null) {
                        supplyRemainder = lastInsert.insertLifecount % part.supplyPagesReach;
                    }
                    clParts = new ClickCalculation(part.supplyPagesReach - supplyRemainder,partInsertLevel,partChangeLevel,
                            lastInsert.insertLevel,lastLevel.tonerPercentLevel,toner.tonerFillingType,partClickFaktor);
                    minClicksPart = clParts.calculate();
                    hasPartClicks = true;
                }
                else if (part.supplyPagesReach == -1) {
                    //Toner is used to maximum level of supply part - so no maximum level or percent must be given

                }
                else {
                    // Without a page reach, a toner measured in sheets or impressions with a
                    // maximum above 100 uses that maximum as its page reach, with the same
                    // remainder rule.
                    TonerUnitTypes unit = TonerUnitTypes.get(toner.tonerUnitType);
                    if (curLevel.tonerMaxLevel > 100 && (unit == TonerUnitTypes.sheets || unit == TonerUnitTypes.impressions)) {
                        long supplyRemainder = 0;
                        if (lastChange == null) {
                            supplyRemainder = lastInsert.insertLifecount % curLevel.tonerMaxLevel;
                        }
                        //MaxToner == Maxsupplypages
                        clParts = new ClickCalculation(curLevel.tonerMaxLevel - supplyRemainder,partInsertLevel,partChangeLevel,
                                lastInsert.insertLevel,lastLevel.tonerPercentLevel,toner.tonerFillingType,partClickFaktor);
                        minClicksPart = clParts.calculate();
                        hasPartClicks = true;
                    }
                }
                // When the part gives no estimate, including a page reach of -1, the configured
                // minimum pages are fed through the same calculation.
                if (!hasPartClicks) {
                    long supplyRemainder = 0;
                    if (lastChange == null) {
                        supplyRemainder = lastInsert.insertLifecount % minClicksPart;
                    }
                    //final part supplies simple calculation
                    clParts = new ClickCalculation(minClicksPart - supplyRemainder,partInsertLevel,partChangeLevel,
                            lastInsert.insertLevel,lastLevel.tonerPercentLevel,toner.tonerFillingType,partClickFaktor);
                    minClicksPart = clParts.calculate();
                }
            }

            //then get clicks of last exchange
            boolean isMonoCounter = false;
            // The previous cycle is measured on mono counters for mono toners when useMonoCounters
            // is on, on color counters for color toners when useColorCounters is on, each only
            // when all their values are valid, and otherwise on life counters, where a missing
            // insert count is set to 0 on the record itself.
            boolean isColorCounter = false;
            if (lastChange !=null) {
                if (toner.isMono() && curCounter.totalMono != -99999 && lastChange.changeMonoCount != -99999 &&
                        lastChange.insertMonoCount != -99999 && lastChange.changeMonoCount>0 && useMonoCounters) {
                    //use mono counters
                    clLast = new ClickCalculation(lastChange.changeMonoCount - lastChange.insertMonoCount,lastChange.insertLevel,lastChange.changeLevel,
                            lastInsert.insertLevel,lastLevel.tonerPercentLevel,toner.tonerFillingType, lastClickFaktor);
                    minClicksLast = clLast.calculate();
                    isMonoCounter = true;
                }
                else if (toner.isColor() && curCounter.totalColor != -99999 && lastChange.changeColorCount != -99999 &&
                        lastChange.insertColorCount != -99999 && lastChange.changeColorCount>0 && useColorCounters) {
                    //use color counters
                    clLast = new ClickCalculation(lastChange.changeColorCount - lastChange.insertColorCount,lastChange.insertLevel,lastChange.changeLevel,
                            lastInsert.insertLevel,lastLevel.tonerPercentLevel,toner.tonerFillingType, lastClickFaktor);
                    minClicksLast = clLast.calculate();
                    isColorCounter = true;
                }
                else
                {
                    if (lastChange.insertLifecount == -99999) lastChange.insertLifecount = 0;
                    // Life counters are used only when the change count is valid and positive;
                    // otherwise no last-cycle estimate exists and minClicksLast stays 0.
                    if (lastChange.changeLifecount != -99999 && lastChange.insertLifecount != -99999 && lastChange.changeLifecount > 0)
                    {
                        //use life counters
                        clLast = new ClickCalculation(lastChange.changeLifecount - lastChange.insertLifecount,lastChange.insertLevel,lastChange.changeLevel,
                                lastInsert.insertLevel,lastLevel.tonerPercentLevel,toner.tonerFillingType, lastClickFaktor);
                        minClicksLast = clLast.calculate();
                    }
                }
            }

            // Clicks since the last change, or since the insert when no change exists yet, on the
            // same counter kind. Without lastChange the mono and color flags are still false, so
            // only the life counter is used then. Example: life count 20000 and a change at 18500
            // give 1500.
            long currentClicks = 0;
            //calculated current change clicks
            if (lastChange != null) {
                if (isMonoCounter) {
                    currentClicks = curCounter.totalMono - lastChange.changeMonoCount;
                }
                else if (isColorCounter) {
                    currentClicks = curCounter.totalColor - lastChange.changeColorCount;
                }
                else {
                    if (lastChange.changeLifecount == -99999) lastChange.changeLifecount = 0;
                    currentClicks = curCounter.lifeCount - lastChange.changeLifecount;
                }
            }
            else {
                if (isMonoCounter) {
                    currentClicks = curCounter.totalMono - lastInsert.insertMonoCount;
                }
                else if (isColorCounter) {
                    currentClicks = curCounter.totalColor - lastInsert.insertColorCount;
                }
                else {
                    if (lastInsert.insertLifecount == -99999) lastInsert.insertLifecount = 0;
                    currentClicks = curCounter.lifeCount - lastInsert.insertLifecount;
                }
            }


            // The log output is wrapped in an empty catch so a failure while formatting it cannot
            // stop the check.
            try {
                log.info("Change Clickcalculation for device: " + device.getDeviceLogShort() +
                        " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription + "-> current clicks: " + currentClicks +
                        ", needed part clicks: " + minClicksPart + ", or needed last clicks:" + minClicksLast + ", Level drop steps: " +
                        toner.tonerThreshold );
                if (clLast !=null) {
                    log.info("Change Clickcalculation result: " + clLast.toString());
                }
                if (clParts !=null) {
                    if (!hasPartClicks && minClicksLast > 0)  log.info("Change Partcalculation result (not used): " + clParts.toString());
                    else log.info("Change Partcalculation result: " + clParts.toString());

                }
            }
            catch (Exception e) {
            }

            //check level drops!!!
            if (toner.isChangeSupressed && toner.supressedLevel != null && toner.tonerFillingType == FillingTypes.getsUsed.getValue()
            && curLevel.tonerPercentLevel < toner.lastLevel.tonerPercentLevel && useLevelDrop) {
                // A drop of more than 5 and at most 20 points below the level saved at suppression
                // counts as a level drop that allows the change. Example: 70 at suppression and 55
                // now give 15. This needs useLevelDrop, a suppressed change, a used-up supply type
                // and a fall below the last level.
                int levelDiff = toner.supressedLevel.tonerPercentLevel - curLevel.tonerPercentLevel;
                if (levelDiff <= 20 && levelDiff > 5) { //between 5 and 20% step down
                    hasLevelDrop = true;
                }
            }


            //check order information
            boolean noPreviousOrder = false;
            // Colored and waste supplies, and every supply when isChangeWithoutOrderOther is off,
            // need a preceding order: if the device, part and toner all allow ordering but the
            // toner was not ordered, noPreviousOrder blocks the change.
            if (toner.isColoredSupply() || toner.isWasteSupply() || !AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().isChangeWithoutOrderOther()) {
                if (device.isDoSuppliesOrdering() && part != null && part.orderSupply && toner.isTonerOrderEnabled() && !toner.isTonerOrdered) {
                    noPreviousOrder = true;
                }
            }

            // The thresholds are reconciled: without a part estimate the last-cycle estimate
            // replaces it, without a last-cycle estimate the part estimate fills it, and with the
            // shortfall rule on, a last estimate far below the part one is raised to it.
            if (!hasPartClicks && minClicksLast > 0) minClicksPart = minClicksLast;
            // Example: without part clicks, a last estimate of 3000 becomes the part estimate too;
            // with no last estimate at all, a part estimate of 2000 becomes the last one.
            if (minClicksLast == 0) minClicksLast = minClicksPart;
            if (useMaxDiffFaktor && minClicksLast < (long)(((float)minClicksPart / 100) * (100-maxDiffClickFaktor))) {
                //check difference between the calculated consumptions
                minClicksLast = minClicksPart;
            }

            //currentClicks < minClicksPart and currentClicks < minClicksLast and Not Ricoh Last Level Change
            if ( (currentClicks < minClicksPart) && (currentClicks < minClicksLast) && (!hasLevelDrop) &&
                    (toner.tonerThreshold < getMinStepsDown(device,curLevel)) || noPreviousOrder) { //ricoh step down

                // By operator precedence the condition reads (clicks below both thresholds and no
                // level drop and fewer drop steps than the minimum) or noPreviousOrder, so a
                // missing order suppresses the change on its own. Example: 1500 clicks against
                // 2000 and 1800 with 3 steps below 20 suppresses.
                boolean doNotify = false; //signal if change suppressed is sent

                if (device != null) {

                    if (noPreviousOrder) {
                        log.warning("!!! Supply change suppressed because no previous order found for device: " + device.getDeviceLogShort() +
                                " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription +
                                ". Current Clicks: " + currentClicks + " Needed Clicks: " +
                                minClicksPart + "/" + minClicksLast);
                    }
                    else {
                        log.warning("!!! Supply change suppressed for device: " + device.getDeviceLogShort() +
                                " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription +
                                ". Current Clicks: " + currentClicks + " Needed Clicks: " +
                                minClicksPart + "/" + minClicksLast);
                    }

                    // The device's TonerChangeSupressed warning is raised and its timestamp
                    // updated.
                    device.trackingWarningFlags |= TrackingWarningFlags.TonerChangeSupressed.getValue();
                    device.updateTimestamp();
                }

                // The first suppression records the counter and level and triggers the event;
                // later passes keep that snapshot, which the level drop rule then reads.
                if (!toner.isChangeSupressed) { //only check for supressing first time
                    doNotify = true;
                    toner.supressedCounter = curCounter;
                    toner.supressedLevel = lastLevel;
                }

                toner.isChangeSupressed = true;
                toner.isOrderSupressed = false;
                toner.updateTimestamp();

                //Set Full Level if was interpolated
                if (curLevel.interpolated) {
                    // An interpolated current level is set to full and made the actual level
                    // before it is flagged, so the suppressed level is stored as full.
                    curLevel.setFullLevel(toner);
                    try {
                        toner.setActualLevel(curLevel.tonerLevel,true,curLevel,true);
                    } catch (Exception e) {
                        AgentErrorHandler.handleException(e,device);
                    }
                }

                // The current level is flagged as change-suppressed and any order suppression on
                // it is cleared before it is stored.
                curLevel.changeSuppressed = true;
                curLevel.orderSuppressed = false;
                curLevel.updateTimestamp();

                //if currently order supressed --> release
                if (toner.lastLevel != null && toner.lastLevel.orderSuppressed) { //last order supressed
                    // If the last level was order-suppressed, all order and change state of the
                    // toner is reset, including the suppression just set, so the next pass starts
                    // a fresh cycle.
                    toner.isTonerOrdered = false;
                    toner.isPackOrder = false;
                    toner.isTonerChanged = false;
                    toner.isTonerChangeRequested = false;
                    toner.isChangeSupressed = false;
                    toner.isOrderSupressed = false;
                    toner.tonerThreshold = 0;
                    toner.supressedCounter = null;
                    toner.supressedLevel = null;
                }

                AgentManager.getInstance().getStoreHandler(agentId).persistTonerLevel(device, toner, curLevel);

                if (doNotify) { //notify if change was supressed first
                    try {
                        AgentManager.getInstance().getEventHandler(agentId).addChangeSuppressed(device, toner, curLevel, curCounter, minClicksPart, minClicksLast, currentClicks, noPreviousOrder);
                    }
                    catch (Exception e) {
                        AgentErrorHandler.handleException(e, device);
                    }
                }
                // After a suppression the change records stay as they were; only the flagged level
                // is stored.
                return;

            }
        }

        /////////////////////////////////////////////////////////////////////////////////////////////////
        //change the supply
        if (lastChange != null && (!device.isDoSuppliesChangeNotification() || lastChange.tonerChangeSend)) {
            // The previous closed change is dropped from the in-memory history once notifications
            // are off for the device or it was already sent; it is not deleted from the store
            // here.
            toner.tonerChanges.remove(lastChange);
        }

        if (lastInsert != null) {
            if (lastLevel == null) lastLevel = toner.tonerLevels.getMaxLevel();
            // The open insert is closed with the last level, or the newest one when none is kept,
            // and the current counter; forced changes are marked manual.
            lastInsert.setChanged(device,toner,lastLevel,curCounter,agentId);
            lastInsert.manualChange = forced;
            if (SnmpDataInjector.injectorEnabled && device.ipAddress.equals(SnmpDataInjector.emulatorIp)) {  //Toner Change
                if (SnmpDataInjector.levelDate != null) {
                    lastInsert.tonerchangeDate = SnmpDataInjector.levelDate;
                }
            }
            AgentManager.getInstance().getStoreHandler(agentId).persistTonerChange(device, lastInsert);

            //update last toner order information
            TonerOrder lastOrder = toner.tonerOrders.getMaxId();
            // The newest order by id learns the change date, change id and the toner's serial
            // number, linking it to this change.
            if (lastOrder != null) { //Info last Toner order
                lastOrder.tonerChanged = true;
                lastOrder.tonerChangedDate = lastInsert.tonerchangeDate;
                lastOrder.tonerChangeId = lastInsert.tonerChangeId;
                lastOrder.tonerChangeSerialNo = toner.tonerSerialNo;
                lastOrder.updateTimestamp();
                AgentManager.getInstance().getStoreHandler(agentId).persistTonerOrder(device, lastOrder);
            }
        }

        //insert new made toner data record
        TonerChange insert = new TonerChange(device,toner,curLevel,curCounter);
        if (SnmpDataInjector.injectorEnabled && device.ipAddress.equals(SnmpDataInjector.emulatorIp)) {
            if (SnmpDataInjector.levelDate != null) {
                insert.tonerInsertDate = SnmpDataInjector.levelDate;
            }
        }
        // The new insert opens the next cycle; the calculation base is given the configured number
        // of last changes along with it.
        toner.tonerChanges.addTonerChange(insert);
        toner.tonerChangesCalcBase.addTonerChangeCalcBase(insert,AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getCalcNLastChanges());
        AgentManager.getInstance().getStoreHandler(agentId).persistTonerChange(device, insert);

        //remove all details for next order step if toner change detected
        toner.isTonerOrdered = false;
        // A detected change clears every order, change and suppression flag and the drop step
        // count, and estimatedDays is reset to -99998, so ordering and suppression start over for
        // the new supply.
        toner.isOrderCanceled = false;
        toner.isPackOrder = false;
        toner.isTonerChanged = false;
        toner.isTonerChangeRequested = false;
        toner.isChangeSupressed = false;
        toner.isOrderSupressed = false;
        toner.tonerThreshold = 0;
        toner.supressedCounter = null;
        toner.supressedLevel = null;
        toner.estimatedDays = -99998;

        toner.updateTimestamp();

        //update toner data
        if (curLevel != null) {
            // A level already flagged as change-suppressed or order-initiated is archived as
            // lastLevel, and a copy with id 0, current counters, fresh dates and cleared flags
            // becomes the toner's only level, so the new cycle does not inherit those flags.
            if (curLevel.changeSuppressed || curLevel.orderInitiated) {
                //reset supressed level
                TonerLevel newLevel = new TonerLevel(agentId);
                curLevel.copyTo(newLevel);
                newLevel.levelLifecount = curCounter.lifeCount;
                newLevel.levelMonocount = curCounter.totalMono;
                newLevel.levelColorcount = curCounter.totalColor;
                newLevel.updateCheckDate();
                newLevel.updateLevelDate();
                newLevel.tonerLevelId = 0;
                newLevel.changeSuppressed = false;
                newLevel.orderSuppressed = false;
                newLevel.orderInitiated = false;
                newLevel.tonerSerialNo = toner.tonerSerialNo;
                toner.tonerLevels.clear();
                toner.tonerLevels.add(newLevel);
                toner.lastLevel = curLevel; //archive for order history
                curLevel = newLevel; //change level, now new levels must be filled
            }
            try {
                toner.calculateEstimatedReach(curLevel);
            }
            catch (Exception e) {
                AgentErrorHandler.handleException(e,device);
            }

            // The level, new or reused, is flagged as change-initiated after the estimated reach
            // is computed, and persisted.
            curLevel.changeInitiated = true;
            curLevel.manual = forced;
            curLevel.updateTimestamp();
            AgentManager.getInstance().getStoreHandler(agentId).persistTonerLevel(device, toner, curLevel);
        }
        if (device != null) {
            // The log records whether the change went through normally or because of a level drop.
            if (!hasLevelDrop) { //normal change supply
                log.info("Supply changed for device: " + device.getDeviceLogShort() +
                        " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
            }
            else {
                log.info("Supply changed because number of level drops: " + toner.tonerThreshold +
                        " for device: " + device.getDeviceLogShort() +
                        " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
            }
            // Both supply warnings on the device are cleared with AND NOT once a change went
            // through.
            device.trackingWarningFlags &= ~TrackingWarningFlags.TonerChangeSupressed.getValue(); //reset change blocking flag
            device.trackingWarningFlags &= ~TrackingWarningFlags.TonerOrderSupressed.getValue(); //reset order blocking flag
            device.updateTimestamp();
        }
    }


    /**
     * Returns the minimum number of drop steps that keeps suppression possible. For the two
     * manufacturers tested here and a level of 60 or lower it is (100 - level) / 12 in integer
     * division instead of minStepsDown. Example: level 60 gives 3, level 40 gives 5, level 0 gives
     * 8.
     */
    private int getMinStepsDown(NetworkDevice device, TonerLevel level) {
        int minSteps = minStepsDown;
        if ((device.isManufacturer("RICOH") || device.isManufacturer("NRG"))  && level != null && level.tonerPercentLevel <= 60) {
            minSteps = (100 - level.tonerPercentLevel) / 12;
        }
        return minSteps;
    }

    /**
     * Estimates how many clicks a supply should have printed before a change or order is
     * plausible, from the clicks and level drop of a reference cycle, corrected by insert levels
     * and scaled by a percentage.
     */
    private class ClickCalculation
    {
        /**
         * Clicks of the reference cycle, or a part's page reach minus its remainder.
         */
        long lastClicks = 0;

        /**
         * Inputs as given, with values of -99999 left at 0 by the constructors.
         */
        int lastInsertLevel = 0;
        int changeLevel = 0;
        int insertLevel = 0;
        int curLevel = 0;
        int fillingType = 0;
        int reduceFaktor = 0;

        int lastInsertLevelFactor = 0;
        int insertLevelFactor = 0;

        /**
         * Working copies of the levels that calculate inverts for supplies that get filled; the
         * inputs above stay unchanged for toString.
         */
        int baseLastInsertLevel = 0;
        int baseChangeLevel = 0;
        int baseInsertLevel = 0;
        int baseCurLevel = 0;

        int lastDrop = 0;

        /**
         * The seven-argument constructor leaves this at -1, so the change level is lowered only
         * through the eight-argument one, which buildTonerOrder uses for the previous cycle with
         * the toner's drop steps.
         */
        int stepsDown = -1;

        /**
         * Intermediate and final results, kept for toString.
         */
        long fullSupplyClicks = 0;
        long calculatedClicks = 0;
        long neededClicks = 0;

        /**
         * Any level passed as -99999 keeps the default 0 for both the input and its working copy.
         */
        public ClickCalculation(long lastClicks, int lastInsertLevel, int changeLevel, int insertLevel, int curLevel, int fillingType, int reduceFaktor)
        {
            this.lastClicks = lastClicks;

            if (lastInsertLevel != -99999) {
                this.lastInsertLevel = lastInsertLevel;
                baseLastInsertLevel = lastInsertLevel;
            }

            if (curLevel != -99999) {
                this.curLevel = curLevel;
                baseCurLevel = curLevel;
            }

            if (changeLevel != -99999) {
                this.changeLevel = changeLevel;
                baseChangeLevel = changeLevel;
            }

            if (insertLevel != -99999) {
                this.insertLevel = insertLevel;
                baseInsertLevel = insertLevel;
            }

            this.fillingType = fillingType;
            this.reduceFaktor = reduceFaktor;
        }

        /**
         * Same as the seven-argument constructor, plus the drop step count that calculate uses to
         * lower the change level.
         */
        public ClickCalculation(long lastClicks, int lastInsertLevel, int changeLevel, int insertLevel, int curLevel, int fillingType, int reduceFaktor, int stepsDown)
        {
            this.lastClicks = lastClicks;

            if (lastInsertLevel != -99999) {
                this.lastInsertLevel = lastInsertLevel;
                baseLastInsertLevel = lastInsertLevel;
            }

            if (curLevel != -99999) {
                this.curLevel = curLevel;
                baseCurLevel = curLevel;
            }

            if (changeLevel != -99999) {
                this.changeLevel = changeLevel;
                baseChangeLevel = changeLevel;
            }

            if (insertLevel != -99999) {
                this.insertLevel = insertLevel;
                baseInsertLevel = insertLevel;
            }

            this.fillingType = fillingType;
            this.reduceFaktor = reduceFaktor;
            this.stepsDown = stepsDown;
        }

        /**
         * Projects the reference cycle to a full supply and scales it to the current level span.
         * Example with a used-up supply: lastClicks 6000, levels 100 at insert and 0 at change,
         * 100 at the current insert and 20 now, factor 60: drop 100, both level factors 100, full
         * clicks 6000, a span of 80 gives 4800, and 60 percent of that gives 2880 needed clicks.
         */
        public long calculate()
        {
            // Supplies that get filled report inverted levels
            if (fillingType == FillingTypes.getsFilled.getValue())
            {
                // Calculate standard container level for Fillings
                baseLastInsertLevel = Math.abs(100 - lastInsertLevel);
                // Inverting turns each filled level into its distance from 100: 0 becomes 100 and
                // 30 becomes 70.
                baseCurLevel = Math.abs(100 - curLevel);
                baseChangeLevel = Math.abs(100 - changeLevel);
                baseInsertLevel = Math.abs(100 - insertLevel);
            }

            // Lower the change level by one step for supplies with few level steps
            if (baseChangeLevel >= 10 && stepsDown > 0 && stepsDown < 10)
                baseChangeLevel -= 10;

            // With 1 to 9 drop steps a change level of at least 10 was lowered by 10 just above
            // before the drop is measured. Example: insert 100 and change 20 with 3 steps give a
            // drop of 90 instead of 80, so fewer clicks are needed.
            lastDrop = Math.abs(baseLastInsertLevel - baseChangeLevel);

            // If we had no drop before, use a drop of 1 (99 for getsFilled)
            if (lastDrop == 0) {
                // A zero drop is replaced by 1, or 99 for supplies that get filled, so the
                // division below stays finite.
                lastDrop = 1;
                if (fillingType == FillingTypes.getsFilled.getValue())
                {
                    lastDrop = 99;
                }                
            }

            // Clicks are divided by the drop and multiplied by a factor from the reference insert
            // level, then corrected by a percentage from the current insert level. Example: 3000
            // clicks over a drop of 50 with a reference insert of 40 give 3000 / 50 * 70 = 4200,
            // and a current insert of 100 leaves 4200. Every step truncates to long.
            lastInsertLevelFactor = getLastInsertlevelFactor(baseLastInsertLevel);
            insertLevelFactor = getInsertlevelFactor(baseInsertLevel);

            // Full supply clicks (100%) without correction by inserted toner level 
            fullSupplyClicks = (long)((float)lastClicks / lastDrop * lastInsertLevelFactor);

            // Insert level correction
            fullSupplyClicks = (long)(fullSupplyClicks / 100f * insertLevelFactor);

            // Calculated Clicks based on inserted toner and current level
            calculatedClicks = (long)(fullSupplyClicks / 100f * Math.abs(baseInsertLevel - baseCurLevel));

            // Reduced clicks for calculation faktor
            neededClicks = (long)(calculatedClicks / 100f * reduceFaktor);

            return neededClicks;
        }

        /**
         * Maps the reference insert level to a factor: up to 5 gives 5, up to 10 gives 10, up to
         * 15 gives 15, then it jumps to 50 up to 20 and rises by 10 per band to 90 up to 60; above
         * 60 it is 100.
         */
        private int getLastInsertlevelFactor(int insertLevel)
        {
            if (insertLevel <= 5)
                return 5;

            if (insertLevel <= 10)
                return 10;

            if (insertLevel <= 15)
                return 15;

            if (insertLevel <= 20)
                return 50;

            if (insertLevel <= 30)
                return 60;

            if (insertLevel <= 40)
                return 70;

            if (insertLevel <= 50)
                return 80;

            if (insertLevel <= 60)
                return 90;

            return 100;
        }

        /**
         * Maps the current insert level to a correction percentage: 50 up to 10, 60 up to 30, 70
         * up to 50, 80 up to 70, 90 up to 90, and 100 above.
         */
        private int getInsertlevelFactor(int insertLevel)
        {
            if (insertLevel <= 10)
                return 50;

            if (insertLevel <= 30)
                return 60;

            if (insertLevel <= 50)
                return 70;

            if (insertLevel <= 70)
                return 80;

            if (insertLevel <= 90)
                return 90;

            return 100;
        }

        /**
         * Lists inputs, working levels and results for the calculation logs in buildTonerChange
         * and buildTonerOrder.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("ClickCalculation [lastClicks=");
            builder.append(lastClicks);
            builder.append(", lastInsertLevel=");
            builder.append(lastInsertLevel);
            builder.append(", changeLevel=");
            builder.append(changeLevel);
            builder.append(", insertLevel=");
            builder.append(insertLevel);
            builder.append(", curLevel=");
            builder.append(curLevel);
            builder.append(", fillingType=");
            builder.append(fillingType);
            builder.append(", reduceFaktor=");
            builder.append(reduceFaktor);
            builder.append(", lastInsertLevelFactor=");
            builder.append(lastInsertLevelFactor);
            builder.append(", insertLevelFactor=");
            builder.append(insertLevelFactor);
            builder.append(", baseLastInsertLevel=");
            builder.append(baseLastInsertLevel);
            builder.append(", baseChangeLevel=");
            builder.append(baseChangeLevel);
            builder.append(", baseInsertLevel=");
            builder.append(baseInsertLevel);
            builder.append(", baseCurLevel=");
            builder.append(baseCurLevel);
            builder.append(", lastDrop=");
            builder.append(lastDrop);
            builder.append(", fullSupplyClicks=");
            builder.append(fullSupplyClicks);
            builder.append(", calculatedClicks=");
            builder.append(calculatedClicks);
            builder.append(", neededClicks=");
            builder.append(neededClicks);
            builder.append("]");
            return builder.toString();
        }
    }

    @Override
    public TonerOrder buildTonerOrder(NetworkDevice device, Toner toner, boolean forced, boolean packOrder, DeviceDefinition definition) throws Exception {
        // Same logger choice as buildTonerChange: local agent, thin agent, otherwise SNMP.
        Logger log = LogHandler.getHandler(LogManager.logger).logSnmp;

        if (device.deviceType == DeviceTypes.SCLocalAgent.getValue())
            log =  LogHandler.getHandler(LogManager.logger).logLocalAgent;
        else if (device.extServiceTypes == AgentService.service_THINAGENT) {
            log =  LogHandler.getHandler(LogManager.logger).logThinAgent;
        }

        return buildTonerOrder(device, toner, forced, packOrder, definition, log);
    }

    /**
     * Creates an order for one toner, or returns null. Unless forced or a pack order, a click
     * check like the one in buildTonerChange can suppress it; it differs in its config switch, in
     * skipping toners with a serial check and in measuring from the current level. A created order
     * is stored, flags the toner as ordered, is linked to the open insert and marks the current
     * level as order-initiated.
     */
    private TonerOrder buildTonerOrder(NetworkDevice device, Toner toner, boolean forced, boolean packOrder, DeviceDefinition definition, Logger logger) throws Exception {
        Logger log =  LogHandler.getHandler(LogManager.logger).logSnmp;
        if (logger != null)
            log = logger;

        // Check for discovered device
        if (StringUtils.isNullOrEmpty0(device.deviceId)) {
            // Devices for which isNullOrEmpty0 holds on deviceId get no order.
            return null;
        }

        // Skip inactive devices unless forced
        if (device.inactive && !forced) {
            // Inactive devices are only ordered for when forced.
            return null;
        }

        // Get Current Counter
        PrintCounter curCounter = device.printDevice.counters.getMaxCounter();
        if (curCounter == null) {
            log.warning("Skipping order generation for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " 
                    + toner.tonerDescription + " --> no valid counters available");
            return null;
        }

        // A newest counter with id 0 is replaced by the print device's last counter when one
        // exists.
        if (curCounter.counterId == 0 && device.printDevice.lastCounter != null)
        {
            curCounter = device.printDevice.lastCounter;
        }

        // Get Current Level
        TonerLevel curLevel = toner.tonerLevels.getMaxLevel();

        // Base last change on last unchanged supply
        TonerChange lastInsert = toner.tonerChanges.getMaxUnChanged();
        TonerChange lastChange = toner.tonerChanges.getMaxChanged();

        // Use empty definition configuration if not available
        if (definition == null)
            definition = new DeviceDefinition();

        //
        // Check order click calculation
        //
        if (lastInsert != null && curCounter != null && AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().isCheckOrderPlausi() && !forced && !packOrder && !toner.isSerialCheckAvailable() && !definition.isNoOrderPlausi() && curCounter.lifeCount != -99999 && curCounter.lifeCount > 0) 
        {
            // Check click counts by last insert
            // Calculate minimum diff clicks for orders from last insert
            SupplyPart part = toner.getPart();
            // Pack orders never reach this check, so a pack order is not suppressed by clicks.
            boolean hasPartClicks = false;
            ClickCalculation clParts = null;

            ClickCalculation clLast = null;

            int partInsertLevel = 100;
            int partChangeLevel = 0;

            // The default and the filled-supply adjustments mirror buildTonerChange.
            long minClicksPart = AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getLevelMinus3MinPages();

            // Supplies that get filled: double minimum pages and invert part levels
            if (toner.tonerFillingType == FillingTypes.getsFilled.getValue()) {
                minClicksPart = minClicksPart * 2;
                partInsertLevel = 0;
                partChangeLevel = 100;
            }

            if (part != null) {
                // A positive page reach uses the remainder rule; a reach of -1 skips both part
                // modes and falls to the configured minimum pages below; any other reach tries the
                // sheets or impressions maximum.
                if (part.supplyPagesReach > 0) {
                    // First calculation Mode based on part pages per supply
                    long supplyRemainder = 0;
                    if (lastChange == null)
                        supplyRemainder = lastInsert.insertLifecount % part.supplyPagesReach;

                    clParts = new ClickCalculation(part.supplyPagesReach - supplyRemainder, partInsertLevel, partChangeLevel, lastInsert.insertLevel, curLevel.tonerPercentLevel, toner.tonerFillingType, partClickFaktor);
                    minClicksPart = clParts.calculate();
                    hasPartClicks = true;
                }
                else if (part.supplyPagesReach != -1)
                {
                    TonerUnitTypes unit = TonerUnitTypes.get(toner.tonerUnitType);
                    if (curLevel.tonerMaxLevel > 100 && (unit == TonerUnitTypes.sheets || unit == TonerUnitTypes.impressions )) {
                        // Second calculation Mode based on supply MaxPagesLevel
                        long supplyRemainder = 0;
                        if (lastChange == null)
                            supplyRemainder = lastInsert.insertLifecount % curLevel.tonerMaxLevel;

                        clParts = new ClickCalculation(curLevel.tonerMaxLevel - supplyRemainder, partInsertLevel, partChangeLevel, lastInsert.insertLevel, curLevel.tonerPercentLevel, toner.tonerFillingType, partClickFaktor);
                        minClicksPart = clParts.calculate();
                        hasPartClicks = true;
                    }
                }
            
                if (!hasPartClicks) {
                    // Fallback based on configured minimum pages
                    long supplyRemainder = 0;
                    if (lastChange == null)
                        supplyRemainder = lastInsert.insertLifecount % minClicksPart;

                    clParts = new ClickCalculation(minClicksPart - supplyRemainder, partInsertLevel, partChangeLevel, lastInsert.insertLevel, curLevel.tonerPercentLevel, toner.tonerFillingType, partClickFaktor);
                    minClicksPart = clParts.calculate();
                }
            }

            // Calculate needed clicks per step out of last change
            boolean isMonoCounter = false;
            boolean isColorCounter = false;
            long minClicksLast = 0;
            if (lastChange != null) {
                if (toner.isMono() && curCounter.totalMono != -99999 && lastChange.changeMonoCount != -99999
                        && lastChange.insertMonoCount != -99999 && lastChange.changeMonoCount > 0 && useMonoCounters) {
                    // The eight-argument constructor passes the toner's drop steps, so with 1 to 9
                    // steps the previous cycle's change level is lowered by 10. Example: insert
                    // 100 and change 20 give a drop of 90 instead of 80, so fewer clicks are
                    // needed.
                    clLast = new ClickCalculation(lastChange.changeMonoCount - lastChange.insertMonoCount, lastChange.insertLevel, lastChange.changeLevel, lastInsert.insertLevel, curLevel.tonerPercentLevel, toner.tonerFillingType, lastClickFaktor, toner.tonerThreshold);
                    minClicksLast = clLast.calculate();
                    isMonoCounter = true;
                }
                else if (toner.isColor() && curCounter.totalColor != -99999 && lastChange.changeColorCount != -99999
                        && lastChange.insertColorCount != -99999 && lastChange.changeColorCount > 0 && useColorCounters) {
                    clLast = new ClickCalculation(lastChange.changeColorCount - lastChange.insertColorCount, lastChange.insertLevel, lastChange.changeLevel, lastInsert.insertLevel, curLevel.tonerPercentLevel, toner.tonerFillingType, lastClickFaktor, toner.tonerThreshold);
                    minClicksLast = clLast.calculate();
                    isColorCounter = true;
                }
                else {
                    if (lastChange.insertLifecount == -99999)
                        lastChange.insertLifecount = 0;

                    if (lastChange.changeLifecount != -99999 && lastChange.insertLifecount != -99999 && lastChange.changeLifecount > 0) {
                        clLast = new ClickCalculation(lastChange.changeLifecount - lastChange.insertLifecount, lastChange.insertLevel, lastChange.changeLevel, lastInsert.insertLevel, curLevel.tonerPercentLevel, toner.tonerFillingType, lastClickFaktor, toner.tonerThreshold);
                        minClicksLast = clLast.calculate();
                    }
                }
            }

            // Calculate current clicks after last change
            long currentClicks = 0;
            // Clicks since the last change or insert, counted as in buildTonerChange.
            if (lastChange != null) {
                if (isMonoCounter)
                    currentClicks = curCounter.totalMono - lastChange.changeMonoCount;
                else if (isColorCounter)
                    currentClicks = curCounter.totalColor - lastChange.changeColorCount;
                else {
                    if (lastChange.changeLifecount == -99999)
                        lastChange.changeLifecount = 0;

                    currentClicks = curCounter.lifeCount - lastChange.changeLifecount;
                }
            }
            else {
                if (isMonoCounter)
                    currentClicks = curCounter.totalMono - lastInsert.insertMonoCount;
                else if (isColorCounter)
                    currentClicks = curCounter.totalColor - lastInsert.insertColorCount;
                else {
                    if (lastInsert.insertLifecount == -99999)
                        lastInsert.insertLifecount = 0;

                    currentClicks = curCounter.lifeCount - lastInsert.insertLifecount;
                }
            }

            // Log Calculations for debugging
            try
            {
                log.info("Order Clickcalculation for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " +
                        toner.tonerDescription + "-> current clicks: " + currentClicks + ", needed part clicks: " + minClicksPart + ", or needed last clicks:" + minClicksLast +
                        ", Level drop steps: " + toner.tonerThreshold);
                
                if (clLast != null)
                    log.info("Order Clickcalculation result: " + clLast.toString());
                if (clParts != null)
                {
                    if (!hasPartClicks && minClicksLast > 0)
                        log.info("Order Partcalculation result (not used): " + clParts.toString());
                    else
                        log.info("Order Partcalculation result: " + clParts.toString());
                }
            }
            catch (Exception ex)
            {
                // ignore
            }
                
            // Without part clicks, use the last clicks if there are any
            if (!hasPartClicks && minClicksLast > 0)
                minClicksPart = minClicksLast;

            // A missing last-cycle estimate takes the part estimate.
            if (minClicksLast == 0)
                minClicksLast = minClicksPart;

            // Shortfall rule as in buildTonerChange.
            if (useMaxDiffFaktor && minClicksLast < (long)(minClicksPart / 100f * (100 - maxDiffClickFaktor)))
                minClicksLast = minClicksPart;

            //
            // Check if needed click count is not reached
            //
            if (currentClicks < minClicksPart && currentClicks < minClicksLast && toner.tonerThreshold < getMinStepsDown(device, curLevel)) {
                // Unlike changes, an order is suppressed only when the clicks are below both
                // thresholds and the drop steps below the minimum; there is no level drop or
                // missing-order rule here.
                boolean doNotify = false;
                if (device != null) {
                    if (packOrder) {
                        log.warning("!!! Supply Packorder suppressed for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex 
                                + " - " + toner.tonerDescription + ". Current Clicks: " + currentClicks + " Needed Clicks: " + minClicksPart + "/" + minClicksLast);
                    } else {
                        log.warning("!!! Supply Order suppressed for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex 
                                + " - " + toner.tonerDescription + ". Current Clicks: " + currentClicks + " Needed Clicks: " + minClicksPart + "/" + minClicksLast);
                    }

                    // Order suppression sets the warning on the device, flags the toner and the
                    // current level, clears any change suppression, stores the level and raises
                    // the event only the first time.
                    device.trackingWarningFlags |= TrackingWarningFlags.TonerOrderSupressed.getValue();
                    device.updateTimestamp();
                }

                // Set Order Suppressed
                if (!toner.isOrderSupressed)
                    doNotify = true;

                toner.isOrderSupressed = true;
                toner.isChangeSupressed = false;
                toner.isOrderCanceled = false;
                toner.updateTimestamp();

                // Set Level to order suppressed
                curLevel.orderSuppressed = true;
                curLevel.changeSuppressed = false;
                curLevel.updateTimestamp();

                // Persist Level
                AgentManager.getInstance().getStoreHandler(agentId).persistTonerLevel(device, toner, curLevel);

                // Create event if the order was not suppressed before
                if (doNotify) {
                    try
                    {
                        AgentManager.getInstance().getEventHandler(agentId).addOrderSuppressed(device, toner, curLevel, curCounter, minClicksPart, minClicksLast, currentClicks, packOrder);
                    }
                    catch (Exception ex)
                    {
                        AgentErrorHandler.handleException(ex, device);
                    }
                }

                // Returning null tells the callers no order exists; checkForTonerOrder still
                // stores the toner with its new flags.
                return null;
            }
        }

        TonerOrder tOrder = new TonerOrder();

        // Assign a level id if the level has none yet
        if (curLevel != null && curLevel.tonerLevelId == 0)
            curLevel.tonerLevelId = AgentManager.getInstance().getStoreHandler(agentId).getStore().getIdManager().getTonerLevelId();

        // When the order cannot be prepared, null is returned before any flag is set; a level id
        // assigned just above stays.
        if (!tOrder.prepareTonerOrder(device, toner, curLevel, curCounter)) {
            return null;
        }

        // With the data injector on for the emulator address, pack orders take the injector's run
        // date and other orders its level date.
        if (SnmpDataInjector.injectorEnabled && device.ipAddress.equals(SnmpDataInjector.emulatorIp)) {
            if (packOrder) {
                if (SnmpDataInjector.orderRunDate != null) {
                    tOrder.tonerOrderDate = SnmpDataInjector.orderRunDate;
                }
            } else {
                if (SnmpDataInjector.levelDate != null) {
                    tOrder.tonerOrderDate = SnmpDataInjector.levelDate;
                }
            }
        }

        // Set Order Infos in Supply, needs persistence
        tOrder.manualOrder = forced;
        // Forced orders are marked manual, and pack orders are marked as such on the order itself.
        tOrder.packOrder = packOrder;
        toner.tonerOrders.addTonerOrder(tOrder);
        // The order is stored before the toner flags change, so a failure here leaves the toner
        // unordered.
        AgentManager.getInstance().getStoreHandler(agentId).persistTonerOrder(device, tOrder);

        // Set Order Flag on Supply, needs persistence
        toner.isTonerOrdered = true;
        // Ordering clears any suppression, cancellation and changed flag, and records whether this
        // was a pack order.
        toner.isPackOrder = packOrder;
        toner.isOrderSupressed = false;
        toner.isOrderCanceled = false;
        toner.isChangeSupressed = false;
        toner.isTonerChanged = false;
        toner.updateTimestamp();

        // Update Toner Change for current order
        // Set OrderID to change data
        TonerChange curInsert = toner.tonerChanges.getMaxUnChanged();
        // The open insert gets the order id so the change that later closes it belongs to this
        // order.
        if (curInsert != null) {
            curInsert.tonerOrderId = tOrder.tonerOrderId;
            curInsert.updateTimestamp();

            AgentManager.getInstance().getStoreHandler(agentId).persistTonerChange(device, curInsert);
        }

        // Update Toner Level Date, Update needs Persistence
        if (curLevel != null) {
            // A level that is already order-suppressed or change-initiated is archived as
            // lastLevel and replaced by a clean copy with id 0 and current counters, as
            // buildTonerChange does.
            if (curLevel.orderSuppressed || curLevel.changeInitiated) {
                TonerLevel newLevel = new TonerLevel(agentId);
                curLevel.copyTo(newLevel);

                newLevel.levelLifecount = curCounter.lifeCount;
                newLevel.levelMonocount = curCounter.totalMono;
                newLevel.levelColorcount = curCounter.totalColor;
                newLevel.updateCheckDate();
                newLevel.updateLevelDate();

                newLevel.tonerLevelId = 0;
                newLevel.orderSuppressed = false;
                newLevel.changeSuppressed = false;
                newLevel.changeInitiated = false;

                toner.tonerLevels.clear();
                toner.tonerLevels.add(newLevel);
                toner.lastLevel = curLevel;

                curLevel = newLevel;
            }

            // The current level, new or reused, is marked order-initiated and stored.
            curLevel.orderInitiated = true;
            curLevel.manual = forced;
            curLevel.updateTimestamp();

            AgentManager.getInstance().getStoreHandler(agentId).persistTonerLevel(device, toner, curLevel);
        }

        if (device != null) {
            if (!packOrder) {
                log.info("Supply ordered for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex 
                        + " - " + toner.tonerDescription + " with OrderId: " + tOrder.tonerOrderId);
            }
            else {
                log.info("Supply ordered as pack order for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex 
                        + " - " + toner.tonerDescription + " with OrderId: " + tOrder.tonerOrderId);
            }

            // Remove Toner Warnings
            device.trackingWarningFlags &= ~TrackingWarningFlags.TonerChangeSupressed.getValue();
            // Both supply warnings on the device are cleared once an order exists.
            device.trackingWarningFlags &= ~TrackingWarningFlags.TonerOrderSupressed.getValue();
            device.updateTimestamp();
        }

        // Update supply widget status
        WidgetBroker.setSupplyWidgetStatus1(agentId, device, toner);

        return tOrder;
    }

    /**
     * Records a change request for one toner from its newest level and counter, stores it, then
     * flags the toner as requested and clears forceChangeRequest, so a forced request is sent
     * once. Devices for which isNullOrEmpty0 holds on deviceId are skipped; a missing counter is
     * passed on as null.
     */
    @Override
    public void buildTonerChangeRequest(NetworkDevice device, Toner toner) throws Exception
    {
        // Check for discovered device
        if (StringUtils.isNullOrEmpty0(device.deviceId)) {
            return;
        }

        // Get Current Counter
        PrintCounter curCounter = device.printDevice.counters.getMaxCounter();

        // Get Current Level
        TonerLevel curLevel = toner.tonerLevels.getMaxLevel();

        TonerChangeRequest tChangeRequest = new TonerChangeRequest(device, toner, curLevel, curCounter);
        // The request is added to the toner's list and stored before the toner flags change.
        toner.tonerChangeRequests.addTonerChangeRequest(tChangeRequest);
       
        AgentManager.getInstance().getStoreHandler(agentId).persistTonerChangeRequest(device, tChangeRequest);

        // Set to change requested
        toner.isTonerChangeRequested = true;
        toner.forceChangeRequest = false;        
        toner.updateTimestamp();

        AgentManager.getInstance().getStoreHandler(agentId).persistToner(device, toner);
    }

    // ********************************************************************************************

    // ********************************************
    // Filterbare Manufacturers and Modele
    // ********************************************
    public ArrayList<StringValue> getManufacturers() throws Exception {
	// Builds the filter map on first use before taking the read lock, since buildFilterMap takes
	// the write lock itself. The list starts with an entry with empty value and the localized
	// all-manufacturers label, followed by one entry per map key in sorted order.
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
	// Builds a fresh map for the user on each call without caching or locking; its keys come from
	// a HashMap, so they follow no particular order.
	ArrayList<StringValue> res;
	res = new ArrayList<>();
	res.add(new StringValue("", ThreadLocalizer.getRestLocalizer().allManufacturers));
	for (String str : getDeviceFilterMap(login).keySet()) res.add(new StringValue(str));
	return res;
    }

    /**
     * manufacturer must be an exact key of the map, that is upper case; null and "" select the
     * combined list of all models.
     */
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
	// Same as getModels for the user's map, which is rebuilt for this call.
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
	    scSettings.scanMode = ScanModes.manual.getValue();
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
	    if (device.extServiceTypes == AgentService.service_THINAGENT) {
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

	@Override
	public void importSuppliesList(SupplyPartList supplyList, boolean clean) throws Exception {
		try {
			this.supplyUpdateLock.getWriteLock();
			LogManager.logger.getLog().info("Importing SupplyPart List for Agent: " + this.agentId);

			if (clean)
				cleanDuplicateParts(null);

			int added = 0;
			int updated = 0;

			AgentStore target = AgentManager.getInstance().getStoreHandler(this.agentId).getStore();
			target.getDataStore().connection.setAutoCommit(false);

			if (target.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded) {
				target.execStatement("SET FILES LOG FALSE");
				target.execStatement("CHECKPOINT");
			}

			try {
				for (SupplyPart inPart : supplyList) {
					SupplyPart oldpart = null;
					if (!StringUtils.isNullOrEmpty(inPart.partId)) {
						oldpart = getSupplyParts().getById(inPart.partId);
					}

					oldpart = getSupplyParts().getByPart(inPart);

					if (oldpart != null) {
						if (!inPart.matches(oldpart)) {
							AgentManager.getInstance().getStoreHandler(this.agentId).deletePart(oldpart);
							getSupplyParts().delete(oldpart);
							SupplyPart updatedPart = inPart.clonePart();
							updatedPart.updateTimestamp();
							getSupplyParts().add(updatedPart);
							AgentManager.getInstance().getStoreHandler(this.agentId).persistSupplyPart(updatedPart);							
							this.updateOpenOrders(inPart, oldpart.partId);
							updated++;
						}
					} else {
						SupplyPart outPart = inPart.clonePart();
						AgentManager.getInstance().getStoreHandler(this.agentId).persistSupplyPart(outPart);
						getSupplyParts().add(outPart);
						added++;
					}
				}
			} finally {
				if (target.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded) {
					target.execStatement("CHECKPOINT");
					target.execStatement("SET FILES LOG TRUE");
				}
				target.getDataStore().connection.commit();
				target.getDataStore().connection.setAutoCommit(true);
			}

			reasignParts();

			if (AgentManager.getInstance().isServerSite()) {
				AgentManager.getInstance().getAgentHandlerHolder(this.agentId).getCommandHandler()
						.runCmd(CommandEnum.ReasignParts, "", "", "", false);
			}

			buildSupplyFilterMap();

			LogManager.logger.getLog()
					.info(String.format("Updated %d parts / added %d new parts for Agent: %s", updated, added, this.agentId));
		} finally {
			this.supplyUpdateLock.releaseWriteLock();
		}
	}

	@Override
	public void importNeededSupplyParts(SupplyPartList supplyList, boolean clean, Logger log) throws Exception {
		try {
			this.supplyUpdateLock.getWriteLock();
			if (log != null)
				log.info("Importing needed SupplyParts for Agent: " + this.agentId);
			else
				LogManager.logger.getLog().info("Importing needed SupplyParts for Agent: " + this.agentId);

			if (clean)
				cleanDuplicateParts(log);

			int updated = 0;

			if (supplyList.size() > 0) {
				for (SupplyPart inPart : getSupplyParts().toArray(new SupplyPart[getSupplyParts().size()])) {
					SupplyPart globalpart = supplyList.getByPart(inPart);
					if (globalpart != null) {
						if (!inPart.matches(globalpart)) {
							AgentManager.getInstance().getStoreHandler(this.agentId).deletePart(inPart);
							getSupplyParts().delete(inPart);
							SupplyPart updatedPart = globalpart.clonePart();
							updatedPart.updateTimestamp();
							getSupplyParts().add(updatedPart);
							AgentManager.getInstance().getStoreHandler(this.agentId).persistSupplyPart(updatedPart);
							this.updateOpenOrders(updatedPart, inPart.partId);
							updated++;
						}
					}
				}

				if (updated > 0) {
					reasignParts();

					if (AgentManager.getInstance().isServerSite()) {
						AgentManager.getInstance().getAgentHandlerHolder(this.agentId).getCommandHandler()
								.runCmd(CommandEnum.ReasignParts, "", "", "", false);
					}
				}
			}

			if (log != null)
				log.info(String.format("Updated %d parts  for Agent: %s", updated, this.agentId));
			else
				LogManager.logger.getLog()
						.info(String.format("Updated %d parts  for Agent: %s", updated, this.agentId));
		} finally {
			this.supplyUpdateLock.releaseWriteLock();			
		}
	}

	@Override
	public void resetSuppliesList() throws Exception {
		LogManager.logger.getLog().info("Resetting SupplyPart List for Agent: " + this.agentId);

		getSupplyParts().getWriteLock();
		try {
			for (SupplyPart part : getSupplyParts()) {
				AgentManager.getInstance().getStoreHandler(this.agentId).deletePart(part);
			}
			getSupplyParts().clear();
		} finally {
			getSupplyParts().releaseWriteLock();
		}

		reasignParts();

		if (AgentManager.getInstance().isServerSite()) {
			AgentManager.getInstance().getAgentHandlerHolder(this.agentId).getCommandHandler()
					.runCmd(CommandEnum.ReasignParts, "", "", "", false);
		}
	}

	@Override
	public void clearSuppliesList() throws Exception {
		LogManager.logger.getLog().info("Clearing SupplyPart List for Agent: " + this.agentId);

		getSupplyParts().getWriteLock();
		try {
			for (SupplyPart part : getSupplyParts()) {
				AgentManager.getInstance().getStoreHandler(this.agentId).deletePart(part);
			}
			getSupplyParts().clear();
		} finally {
			getSupplyParts().releaseWriteLock();
		}
	}

	@Override
	public void cleanUnusedParts() throws Exception {
		try {
			this.supplyUpdateLock.getWriteLock();
			LogManager.logger.getLog().info("Removing unused Parts for Agent: " + this.agentId);

			cleanDuplicateParts(null);

			reasignParts();

			int deleted = 0;
			List<SupplyPart> unusedParts = new ArrayList<SupplyPart>();
			unusedParts.addAll(getSupplyParts());
			
			for (NetworkDevice device : getPrintDevices()) {
				for (Toner toner : device.printDevice.toners) {
					if (unusedParts.contains(toner.getPart()))
						unusedParts.remove(toner.getPart());
				}				
			}
			
			AgentStore target = AgentManager.getInstance().getStoreHandler(this.agentId).getStore();			
			target.getDataStore().connection.setAutoCommit(false);

			if (target.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded) {
				target.execStatement("SET FILES LOG FALSE");			
			}

			try {			
				for (SupplyPart part : unusedParts) {
					AgentManager.getInstance().getStoreHandler(this.agentId).deletePart(part);
					getSupplyParts().remove(part);
					deleted++;
				}
			} finally {
				if (target.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded) {
					target.execStatement("SET FILES LOG TRUE");
				}
				target.getDataStore().connection.commit();
				target.getDataStore().connection.setAutoCommit(true);
			}
			
			reasignParts();

			if (AgentManager.getInstance().isServerSite()) {
				AgentManager.getInstance().getAgentHandlerHolder(this.agentId).getCommandHandler()
						.runCmd(CommandEnum.ReasignParts, "", "", "", false);
			}

			LogManager.logger.getLog()
					.info(String.format("Removed %d unneeded parts for Agent: %s", deleted, this.agentId));
		} finally {
			this.supplyUpdateLock.releaseWriteLock();
		}
	}

	@Override
	public void reasignParts() throws Exception {
		this.managedDevices.getReadLock();
		try {
			for (NetworkDevice device : this.managedDevices) {
				try {
					device.reassignParts();
				} catch (Exception e) {
					ErrorHandler.handleException(e);
				}
			}
		} finally {
			this.managedDevices.releaseReadLock();
		}

		this.unmanagedDevices.getReadLock();
		try {
			for (NetworkDevice device : this.unmanagedDevices) {
				try {
					device.reassignParts();
				} catch (Exception e) {
					ErrorHandler.handleException(e);
				}
			}
		} finally {
			this.unmanagedDevices.releaseReadLock();
		}

		if (AgentManager.getInstance().isServerSite()) {
			AgentManager.getInstance().getAgentHandlerHolder(this.agentId).getCommandHandler()
					.runCmd(CommandEnum.ReasignParts, "", "", "", false);
		}
	}

	private void cleanDuplicateParts(Logger log) throws Exception {
		if (log != null)
			log.info("Cleaning possible duplicate parts for Agent: " + this.agentId);
		else
			LogManager.logger.getLog().info("Cleaning possible duplicate parts for Agent: " + this.agentId);

		int cleaned = 0;

		for (SupplyPart part : getSupplyParts().toArray(new SupplyPart[getSupplyParts().size()])) {
			List<SupplyPart> multiple = getSupplyParts().getAllByPart(part);

			if (multiple.size() > 1) {
				SupplyPart keep = null;

				for (SupplyPart part2 : multiple) {
					if (part2.tonerIndex > 0) {
						keep = part2;
						break;
					}
				}

				if (keep == null)
					keep = multiple.get(0);

				for (SupplyPart part2 : multiple) {
					if (!part2.partId.equalsIgnoreCase(keep.partId)) {
						if (!StringUtils.isNullOrEmpty(part2.supplyPartNo))
							keep.supplyPartNo = part2.supplyPartNo;

						if (part2.supplyPagesReach > 0 && keep.supplyPagesReach == 0)
							keep.supplyPagesReach = part2.supplyPagesReach;

						if (keep.supplyPagesCoverage == 5 && part2.supplyPagesCoverage != 5)
							keep.supplyPagesCoverage = part2.supplyPagesCoverage;

						if (keep.tonerMaxLevel == 0 && part2.tonerMaxLevel != 0)
							keep.tonerMaxLevel = part2.tonerMaxLevel;
						
						if (keep.querySupply && !part2.querySupply) {
							keep.querySupply = part2.querySupply;
						}

						if (keep.orderSupply && !part2.orderSupply) {
							keep.orderSupply = part2.orderSupply;
						}
						
						if (keep.allowInterpolate && !part2.allowInterpolate) {
							keep.allowInterpolate = part2.allowInterpolate;
						}
						
						if (!keep.forceInterpolate && part2.forceInterpolate) {
							keep.forceInterpolate = part2.forceInterpolate;
						}

						getSupplyParts().delete(part2);
						AgentManager.getInstance().getStoreHandler(this.agentId).deletePart(part2);
						cleaned++;
					}
				}
				
				keep.updateTimestamp();
				AgentManager.getInstance().getStoreHandler(this.agentId).persistSupplyPart(keep);				
			}
		}

		if (log != null)
			log.info(String.format("Cleaned %d duplicate parts for Agent: %s", cleaned, this.agentId));
		else
			LogManager.logger.getLog()
					.info(String.format("Cleaned %d duplicate parts for Agent: %s", cleaned, this.agentId));
	}

	public NetworkDevice findDevice(NetworkDevice device) throws Exception {
		NetworkDevice oldDevice = null;
		if (!StringUtils.isNullOrEmpty(device.macAddress)) {
			oldDevice = getManagedDevices().getByMac(device.macAddress);
			if (oldDevice == null)
				oldDevice = getUnmanagedDevices().getByMac(device.macAddress);
		} else if (!StringUtils.isNullOrEmpty(device.printDevice.serialNo)) {
			oldDevice = getManagedDevices().getBySerialNo(device.printDevice.serialNo);
			if (oldDevice == null)
				oldDevice = getUnmanagedDevices().getBySerialNo(device.printDevice.serialNo);
		} else if (!StringUtils.isNullOrEmpty(device.hostName)) {
			oldDevice = getManagedDevices().getByHostname(device.hostName);
			if (oldDevice == null)
				oldDevice = getUnmanagedDevices().getByHostname(device.hostName);
		} else if (!StringUtils.isNullOrEmpty(device.ipAddress)) {
			oldDevice = getManagedDevices().getByIp(device.ipAddress);
			if (oldDevice == null)
				oldDevice = getUnmanagedDevices().getByIp(device.ipAddress);
		}
		return oldDevice;
	}



    @Override
    public ScanResult importDeviceList(InputStream stream, String fileName, String userName) throws Exception
    {
        boolean offlineDevice = false;
        DeviceList importDevices = new DeviceList();
        DeviceList setDevices = new DeviceList();
        String defFile = "/import/DeviceList.xml";
        FieldReader impFile = null;
        int deleted = 0;

        LogManager.logger.getLog().info(String.format("DeviceList import of file: %s for Agent: %s started by User: %s", fileName, this.agentId, userName));

        FieldRenderer renderer;
        if (PathUtils.getFileExtension(fileName).equals("xlsx"))
        {
            renderer = XLSFile.loadDefinition(AgentManager.getInstance().getConfigHandler(this.agentId).getSystemConfig().getTemplatePath() + defFile);
            ((IORenderer)renderer).openIn(stream);
            ((IORenderer)renderer).readHeader();
        }
        else //assume csv
        {
            renderer = CSVFile.loadDefinition(AgentManager.getInstance().getConfigHandler(this.agentId).getSystemConfig().getTemplatePath() + defFile);
            ((IORenderer)renderer).openIn(stream);
            ((IORenderer)renderer).readHeader();
        }

        if (((FieldReader) (Object) renderer).matchesDefinition())
        {
            while(((IORenderer) renderer).readLine())
            {
                offlineDevice = false;
                NetworkDevice device = new NetworkDevice(this.agentId);
                device.printDevice = new PrintDevice(device);
                ((FieldReader) (Object) renderer).getFieldValues(device, null);
                ((FieldReader) (Object) renderer).getFieldValues(device.printDevice, null);
                ((FieldReader) (Object) renderer).getFieldValues(device.printDevice.contract, null);

                String contractTypeName = "";
                device.trackingWarningFlags |= TrackingWarningFlags.NotScanned.getValue();

                if (StringUtils.isNullOrEmpty(device.ipAddress) && StringUtils.isNullOrEmpty(device.hostName))
                    continue;

                if (device.ipAddress.equals("0.0.0.0"))
                    offlineDevice = true;

                boolean exists = false;
                NetworkDevice oldDevice = null;

                if (!StringUtils.isNullOrEmpty(device.macAddress))
                { //search by mac address
                    oldDevice = this.getManagedDevices().getByMac(device.macAddress);
                    if (oldDevice == null)
                        oldDevice = this.getUnmanagedDevices().getByMac(device.macAddress);

                    if (oldDevice != null)
                        exists = true;
                }
                else if (!StringUtils.isNullOrEmpty(device.printDevice.serialNo)) //serial no
                {
                    oldDevice = this.getManagedDevices().getBySerialNo(device.printDevice.serialNo);
                    if (oldDevice == null)
                        oldDevice = this.getUnmanagedDevices().getBySerialNo(device.printDevice.serialNo);

                    if (oldDevice != null)
                        exists = true;
                }
                else if (!StringUtils.isNullOrEmpty(device.hostName) && !offlineDevice) //search for hostname
                {
                    oldDevice = this.getManagedDevices().getByHostname(device.hostName);
                    if (oldDevice == null)
                        oldDevice = this.getUnmanagedDevices().getByHostname(device.hostName);

                    if (oldDevice != null)
                        exists = true;
                }
                else if (!StringUtils.isNullOrEmpty(device.ipAddress) && !offlineDevice)
                {
                    oldDevice = this.getManagedDevices().getByIp(device.ipAddress);
                    if (oldDevice == null)
                        oldDevice = this.getUnmanagedDevices().getByIp(device.ipAddress);

                    if (oldDevice != null)
                        exists = true;
                }
                else
                {
                    LogHandler.getHandler(LogManager.logger).logScan.warning(String.format("Device on line: %d skipped, because of missing mac, hostname and ip address", ((IORenderer)renderer).getLine()));
                }

                if (StringUtils.isNullOrEmpty(device.hostName))
                    device.hostName = device.ipAddress;

                if (StringUtils.isNullOrEmpty(device.name))
                    device.name = device.ipAddress;

                contractTypeName = ((FieldReader) (Object) renderer).getFieldBySourceName("contractTypeName").get();

                // evaluate in which group we can place this device
                if (!exists)
                {
                    if (((FieldReader) (Object) renderer).getFieldBySourceName("delete").getBool())
                        continue; //device does not exist and is flagged for delete -> skip

                    device.groupId = getGroupId(((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("groupName").getName()));

                    if (StringUtils.isNullOrEmpty(device.groupId))
                        device.groupId = "0";

                    device.deviceAdded = new Timestamp(new Date().getTime());
                    device.managerGroupId = this.parseRecipientGroupString(((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("managerGroup").getName()), ((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("managerGroupEmail").getName()), "manager");
                    device.supplyGroupId = this.parseRecipientGroupString(((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("supplyGroup").getName()), ((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("supplyGroupEmail").getName()), "supplier");
                    device.serviceGroupId = this.parseRecipientGroupString(((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("serviceGroup").getName()), ((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("serviceGroupEmail").getName()), "service");

                    if (!StringUtils.isNullOrEmpty(contractTypeName))
                        device.contractType = DeviceContractTypes.getByName(contractTypeName).getValue();

                    if (StringUtils.isNullOrEmpty(device.macAddress))
                        device.macAddress = device.hostName;

                    if (offlineDevice)
                        device.deviceType = DeviceTypes.OfflinePrinter.getValue();

                    importDevices.add(device);
                }
                else
                { //device exists
                    boolean save = false;
                    boolean doSet = false;

                    if (((FieldReader) (Object) renderer).getFieldBySourceName("delete").getBool())
                    {
                        this.deleteDevice(oldDevice, "importDeviceList");
                        deleted++;
                        continue;
                    }

                    if (oldDevice.managed != device.managed)
                    {
                        oldDevice.managed = device.managed;    //update managed flag
                        save = true;

                        if (device.managed)
                        {
                            this.getUnmanagedDevices().remove(oldDevice);
                            this.getManagedDevices().add(oldDevice);
                        }
                        else
                        {
                            this.getManagedDevices().remove(oldDevice);
                            this.getUnmanagedDevices().add(oldDevice);
                        }
                    }

                    if (oldDevice.inactive != device.inactive)
                    {
                        oldDevice.inactive = device.inactive;    //update inactive flag
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty(device.name))
                    {
                        oldDevice.name = device.name;
                        save = true;
                        doSet = true;
                    }

                    if (!StringUtils.isNullOrEmpty(device.hostName))
                    {
                        oldDevice.hostName = device.hostName;
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty(device.ipAddress))
                    {
                        oldDevice.ipAddress = device.ipAddress;
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty(device.printDevice.printerName))
                    {
                        oldDevice.printDevice.printerName = device.printDevice.printerName;
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty(device.printDevice.inventoryNo))
                    {
                        oldDevice.printDevice.inventoryNo = (device.printDevice.inventoryNo.equals("-") ? "" : device.printDevice.inventoryNo);
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty(device.printDevice.serviceId))
                    {
                        oldDevice.printDevice.serviceId = (device.printDevice.serviceId.equals("-") ? "" : device.printDevice.serviceId);
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty(device.printDevice.costCentre))
                    {
                        oldDevice.printDevice.costCentre = (device.printDevice.costCentre.equals("-") ? "" : device.printDevice.costCentre);
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty(device.printDevice.serialNo))
                    {
                        oldDevice.printDevice.serialNo = (device.printDevice.serialNo.equals("-") ? "" : device.printDevice.serialNo);
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty(device.macAddress))
                    {
                        oldDevice.macAddress = device.macAddress.equals("-") ? "" : device.macAddress;
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty((device.location)))
                    {
                        oldDevice.location = (device.location.equals("-") ? "" : device.location);
                        save = true;
                        doSet = true;
                    }

                    if (!StringUtils.isNullOrEmpty((device.building)))
                    {
                        oldDevice.building = (device.building.equals("-") ? "" : device.building);
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty(device.floor))
                    {
                        oldDevice.floor = (device.floor.equals("-") ? "" : device.floor);
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty(device.room))
                    {
                        oldDevice.room = (device.room.equals("-") ? "" : device.room);
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty(device.reference1))
                    {
                        oldDevice.reference1 = (device.reference1.equals("-") ? "" : device.reference1);
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty(device.reference2))
                    {
                        oldDevice.reference2 = (device.reference2.equals("-") ? "" : device.reference2);
                        save = true;
                    }
                    if (!StringUtils.isNullOrEmpty(device.reference3))
                    {
                        oldDevice.reference3 = (device.reference3.equals("-") ? "" : device.reference3);
                        save = true;
                    }
                    if (!StringUtils.isNullOrEmpty(device.servicePartner))
                    {
                        oldDevice.servicePartner = (device.servicePartner.equals("-") ? "" : device.servicePartner);
                        save = true;
                    }
                    if (oldDevice.updateLocationFromBFR())
                        doSet = true;

                    if (!StringUtils.isNullOrEmpty(device.contact))
                    {
                        oldDevice.contact = (device.contact.equals("-") ? "" : device.contact);
                        save = true;
                        doSet = true;
                    }

                    if (!StringUtils.isNullOrEmpty(device.printDevice.operator))
                    {
                        oldDevice.printDevice.operator = (device.printDevice.operator.equals("-") ? "" : device.printDevice.operator);
                        save = true;
                        doSet = true;
                    }

                    if (oldDevice.printDevice.contract.contingentMono != device.printDevice.contract.contingentMono)
                    {
                        oldDevice.printDevice.contract.contingentMono = device.printDevice.contract.contingentMono;
                        save = true;
                    }

                    if (oldDevice.printDevice.contract.contingentColor != device.printDevice.contract.contingentColor)
                    {
                        oldDevice.printDevice.contract.contingentColor = device.printDevice.contract.contingentColor;
                        save = true;
                    }

                    if (oldDevice.printDevice.contract.contingentThresholdMono != device.printDevice.contract.contingentThresholdMono)
                    {
                        oldDevice.printDevice.contract.contingentThresholdMono = device.printDevice.contract.contingentThresholdMono;
                        save = true;
                    }

                    if (oldDevice.printDevice.contract.contingentThresholdColor != device.printDevice.contract.contingentThresholdColor)
                    {
                        oldDevice.printDevice.contract.contingentThresholdColor = device.printDevice.contract.contingentThresholdColor;
                        save = true;
                    }

                    String newGroup = getGroupId(((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("groupName").getName()));

                    if (StringUtils.isNullOrEmpty(oldDevice.groupId))
                    {
                        oldDevice.groupId = "0";
                        save = true;
                    }

                    if (StringUtils.isNullOrEmpty(newGroup))
                        newGroup = "0";

                    if (!StringUtils.isNullOrEmpty0(newGroup) && !oldDevice.groupId.equals(newGroup))
                    {
                        oldDevice.groupId = newGroup;
                        save = true;
                    }

                    String recipientGroupId = this.parseRecipientGroupString(((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("managerGroup").getName()), ((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("managerGroupEmail").getName()), "manager");
                    if (!recipientGroupId.equals(oldDevice.managerGroupId))
                    {
                        oldDevice.managerGroupId = recipientGroupId;
                        save = true;
                    }

                    recipientGroupId = this.parseRecipientGroupString(((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("supplyGroup").getName()), ((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("supplyGroupEmail").getName()), "supplier");
                    if (!recipientGroupId.equals(oldDevice.supplyGroupId))
                    {
                        oldDevice.supplyGroupId = recipientGroupId;
                        save = true;
                    }

                    recipientGroupId = this.parseRecipientGroupString(((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("serviceGroup").getName()), ((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("serviceGroupEmail").getName()), "service");
                    if (!recipientGroupId.equals(oldDevice.serviceGroupId))
                    {
                        oldDevice.serviceGroupId = recipientGroupId;
                        save = true;
                    }

                    recipientGroupId = this.parseRecipientGroupString(((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("counterRecipientGroup").getName()), ((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("counterRecipientGroupEmail").getName()), "supplier");
                    if (!recipientGroupId.equals(oldDevice.counterNotificationRecipientGroupId))
                    {
                        oldDevice.counterNotificationRecipientGroupId = recipientGroupId;
                        save = true;
                    }

                    recipientGroupId = this.parseRecipientGroupString(((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("clearingRecipientGroup").getName()), ((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("clearingRecipientGroupEmail").getName()), "supplier");
                    if (!recipientGroupId.equals(oldDevice.counterClearingRecipientGroupId))
                    {
                        oldDevice.counterClearingRecipientGroupId = recipientGroupId;
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty(contractTypeName))
                    {
                        oldDevice.contractType = DeviceContractTypes.getByName(contractTypeName).getValue();
                        save = true;
                    }

                    if (!device.contractNo.equals(oldDevice.contractNo))
                    {
                        oldDevice.contractNo = device.contractNo;
                        save = true;
                    }

                    if (offlineDevice && oldDevice.deviceType != DeviceTypes.OfflinePrinter.getValue()) {
                        oldDevice.deviceType = DeviceTypes.OfflinePrinter.getValue();
                        save = true;
                    }

                    if (doSet && AgentManager.getInstance().getConfigHandler(this.agentId).getSnmpConfig().isAllowDataUpdate() && oldDevice.managed) {
                        oldDevice.trackingWarningFlags |= TrackingWarningFlags.pendingSet.getValue();
                        if (!AgentManager.getInstance().isServerSite())
                            setDevices.add(oldDevice);
                    }

                    if (save) {
                        try
                        {
                            oldDevice.updateTimestamp();
                            AgentManager.getInstance()
                                    .getStoreHandler(this.agentId)
                                    .persistDevice(oldDevice);
                        }
                        catch (Exception ex)
                        {
                            AgentErrorHandler.logError("Agent: " + this.agentId + " Failed to save imported data", oldDevice);
                        }
                    }

                    LogManager.logger.getLog().warning(String.format("Agent: %s Device %s - %s skipped,  because it already exists", this.agentId, device.hostName, device.ipAddress));
                }


            }

            ((IORenderer)renderer).closeIn();

            LogManager.logger.getLog().info(String.format("Finished DeviceList import of file: %s for Agent: %s", fileName, this.agentId));

            if (setDevices.count() > 0)
                this.setDeviceData(setDevices, "Set Management data");

            ScanResult res;
            res = new ScanResult(0, 0, -1, ThreadLocalizer.getRestLocalizer().noNewDevices);
            ScanResult res_init = res;
            res.missingPrintDevices = deleted;

            DeviceList onlineList = new DeviceList();

            for (NetworkDevice n : importDevices)
            {
                if (n.deviceType != DeviceTypes.OfflinePrinter.getValue())
                {
                    onlineList.add(n);
                }
                else
                    res.offlinePrintDevices++;
            }
            if (importDevices.count() > 0)
            {
                LogManager.logger.getLog().info(String.format("Starting Devicescan for new added online Devices from DeviceList import of file: %s for Agent: %s", fileName, this.agentId));

                if (NetworkManager.getInstance() != null)
                    res = NetworkManager.getInstance().scanDeviceList(onlineList, " from Devicelist");
                else
                    res = new ScanResult(0, onlineList.size(), 0);

                for (NetworkDevice d : importDevices)
                {
                    try
                    {

                        ScanSettings scanSettings = new ScanSettings(AgentManager.getInstance().getConfigHandler(this.agentId).getNetworkConfig());

                        scanSettings.assignNewToGroup = false;

                        if (!d.managed)
                            scanSettings.scanGroupHandling = 1;
                        else
                            scanSettings.scanGroupHandling = 0;

                        if (!AgentManager.getInstance().isServerSite())
                            scanSettings.log = LogHandler.getHandler(LogManager.logger).logSnmp;
                        else
                            scanSettings.log = LogManager.logger.getLog();

                        res.resultCode = this.handleFoundDevice(d, d.managed, scanSettings);
                    } catch (Exception ex)
                    {
                        AgentErrorHandler.handleException(ex, d);
                    }
                }
                LogManager.logger.getLog().info(String.format("Finished Devicescan for new added online Devices from DeviceList import of file: %s for Agent: %s", fileName, this.agentId));
            }
            else
                LogManager.logger.getLog().info(String.format("No new added online Devices found in DeviceList import of file: %s for Agent: %s", fileName, this.agentId));

            res.missingPrintDevices = res_init.missingPrintDevices;
            res.offlinePrintDevices = res_init.offlinePrintDevices;
            if (res.offlinePrintDevices > 0)
                LogManager.logger.getLog().info(String.format("Added " + res.offlinePrintDevices + " offline Devices found in DeviceList import of file: %s for Agent: %s", fileName, this.agentId));
            else
                LogManager.logger.getLog().info(String.format("No new added offline Devices found in DeviceList import of file: %s for Agent: %s", fileName, this.agentId));

            this.buildFilterMap();

            return res;
        }
        else
            throw new Exception(ThreadLocalizer.getRestLocalizer().invalidInputFormat);
    }

    private String parseRecipientGroupString(String groupName, String groupEmail, String groupType) throws Exception {
        Pattern matchNameString = Pattern
                .compile("\\[{1}([^\\s#]*)[\\s]*([^#]*)[#]?([^\\]]*)\\]{1}(.*)");     // $1 = first name, $2 = second name, $3 (optional) = company, $4 = email

        Pattern matchFlagsString = Pattern.compile("([^\\s\\{]*)[\\s]*[\\{][\\s]?([01^\\}]*)\\}");

        if (StringUtils.isNullOrEmpty(groupName)) {
            return "-1";
        }

        String groupId = "-1";

        groupId = getRecipientGroupId(groupName);

        RecipientGroup g = AgentManager.getInstance().getContactHandler(agentId).getRecipientGroup(groupId);

        // backup of the original group
        RecipientGroup old = new RecipientGroup();
        BeanUtils.copyObject(g, old);

        if (!StringUtils.isNullOrEmpty(groupEmail)) {
            int contactType = 0;
            switch (groupType) {
                case "supplier":
                    contactType = ContactTypes.Supplier.getValue();
                    break;
                case "service":
                    contactType = ContactTypes.Supplier.getValue();
                    break;
                case "manager":
                    contactType = ContactTypes.Manager.getValue();
                    break;
                default:
                    contactType = ContactTypes.Other.getValue();
                    break;
            }

            // clean old recipients first
            for (Recipient r : g.getRecipients().getByType(ContactTypes.get(contactType))
                    .toArray(new Recipient[g.getRecipients().getByType(ContactTypes.get(contactType)).size()])) {
                g.removeRecipient(r);
            }

            String[] split = groupEmail.split("(?<!\\\\),");  // split on , with negative lookbehind for \

            for (String n : split) {
                // unmask escaped commas
                n = n.replaceAll("\\\\,", "\\,");
                Recipient recipient = new Recipient();
                recipient.contactType = contactType;
                recipient.setTypeDefaults();
                String flags = "";
                Matcher matcher = matchNameString.matcher(n.trim());
                if (matcher.find()) {
                    recipient.name1 = matcher.group(1);
                    recipient.name2 = matcher.group(2);
                    Matcher matcher2 = matchFlagsString.matcher(matcher.group(2).trim());
                    if (matcher2.find()) {
                        recipient.name2 = matcher2.group(1);
                        flags = matcher2.group(2);
                        recipient.setTypeFlags(flags);
                    }
                    recipient.company = matcher.group(3);
                    recipient.mail = matcher.group(4);

                } else {
                    String[] split2 = n.split("@");
                    recipient.name1 = split2[0].trim();
                    recipient.mail = n.trim();
                }

                // add the new recipient, or reuse and update an existing one
                Recipient existing = AgentManager.getInstance().getContactHandler(agentId).getRecipients()
                        .findEqual(recipient);
                if (existing == null) {
                    AgentManager.getInstance().getStoreHandler(agentId).persistContact(recipient);
                    AgentManager.getInstance().getContactHandler(agentId).getRecipients().add(recipient);
                    g.addRecipient(recipient);
                } else {
                    g.addRecipient(existing);
                    g.updateTimestamp();
                    boolean save = false;
                    // take over the non-empty values
                    if (!StringUtils.isNullOrEmpty(recipient.mail)) {
                        existing.mail = recipient.mail;
                        existing.updateTimestamp();
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty(recipient.company)) {
                        existing.company = recipient.company;
                        existing.updateTimestamp();
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty(flags)) {
                        existing.setTypeFlags(flags);
                        existing.updateTimestamp();
                        save = true;
                    }
                    // only save if there are changes
                    if (save) {
                        AgentManager.getInstance().getStoreHandler(agentId).persistContact(existing);
                    }

                }
            }

            AgentManager.getInstance().getStoreHandler(agentId).persistRecipientGroup(g);
        }

        switch (groupType) {
            case "supplier":
                if (g.isDefaultSupply) {
                    groupId = "-1";
                }
                break;
            case "service":
                if (g.isDefaultService) {
                    groupId = "-1";
                }
                break;
            case "manager":
                if (g.isDefaultManager) {
                    groupId = "-1";
                }
                break;
        }

        return groupId;
    }

    public String buildGroupString(RecipientGroupList groups) {
        if (groups.size() == 0) {
            return "";
        }

        RecipientGroup group = groups.get(0);
        if (group == null) {
            return "";
        }

        if (group.groupName == null) {
            return "";
        }

        return group.groupName.trim();
    }

    public String buildMailString(RecipientGroupList groups) throws InterruptedException {
        if (groups.size() == 0) {
            return "";
        }
        RecipientGroup group = groups.get(0);
        if (group == null) {
            return "";
        }

        String res = "";
        for (Recipient r : group.getRecipients()) {
            if (StringUtils.isNullOrEmpty(r.mail)) {
                continue;
            }

            String rec = "";
            if (res != "") {
                rec += ", ";
            }
            rec += "[";
            if (!StringUtils.isNullOrEmpty(r.name1)) {
                rec += r.name1.trim().replaceAll("\\,", "\\\\,") + " ";
            }
            if (!StringUtils.isNullOrEmpty(r.name2)) {
                rec += r.name2.trim().replaceAll("\\,", "\\\\,");
            }
            if (!StringUtils.isNullOrEmpty(r.company)) {
                rec = rec.trim() + "#" + r.company.trim().replaceAll("\\,", "\\\\,");
            }
            rec = rec.trim() + "]";
            if (!StringUtils.isNullOrEmpty(r.mail)) {
                rec += r.mail.trim();
            }

            if (!rec.equals(", []") && !rec.equals("[]")) {
                res += rec;
            }
        }

        return res;
    }

    public String getGroupId(String groupName) throws Exception {
        if (StringUtils.isNullOrEmpty(groupName)) {
            return null;
        }

        DeviceGroup g = getDeviceGroups().getByNameCI(groupName);

        if (g == null) {
            g = new DeviceGroup(agentId);
            g.groupName = groupName;
            getDeviceGroups().add(g);
            AgentManager.getInstance().getStoreHandler(agentId).persistDeviceGroup(g);
        }
        return g.groupId;
    }

    private String getRecipientGroupId(String groupName) throws Exception {
        if (StringUtils.isNullOrEmpty(groupName)) {
            return null;
        }

        RecipientGroup g = AgentManager.getInstance().getContactHandler(agentId).getRecipientGroups()
                .getByNameCI(groupName);

        if (g == null) {
            g = new RecipientGroup();
            g.groupName = groupName;
            g.agentId = agentId;
            AgentManager.getInstance().getContactHandler(agentId).getRecipientGroups().add(g);
            AgentManager.getInstance().getStoreHandler(agentId).persistRecipientGroup(g);
        }
        return g.groupId;
    }

    @Override
    public void exportDeviceList(OutputStream stream, Map<String, Object> filters, String name, RenderType renderType)
            throws Exception {
        String defFile = "../import/DeviceList";
        FieldRenderer outFile = AgentManager.getInstance().getNotificationHandler(agentId)
                .loadRendererTemplate(defFile, "", renderType);
        outFile.setReportName(name);
        ((IORenderer) outFile).openOut(stream);

        for (NetworkDevice device : getPrintDevices().getFiltered(filters)) {
            outFile.clearFieldValues();
            outFile.fillFieldValues(device, null);
            outFile.fillFieldValues(device.printDevice, null);
            outFile.setFieldValueBySourceName("", "contractTypeName",
                    DeviceContractTypes.get(device.contractType).name());
            outFile.fillFieldValues(device.getGroup(), null);

            outFile.fillFieldValues(device.printDevice.contract, null);
            outFile.setFieldValueBySourceName("supplyGroup", buildGroupString(device.getSupplyGroups()));
            outFile.setFieldValueBySourceName("serviceGroup", buildGroupString(device.getServiceGroups()));
            outFile.setFieldValueBySourceName("managerGroup", buildGroupString(device.getManagerGroups()));
            outFile.setFieldValueBySourceName("counterRecipientGroup",
                    buildGroupString(device.getCounterNotificationRecipientGroups()));
            outFile.setFieldValueBySourceName("clearingRecipientGroup",
                    buildGroupString(device.getCounterClearingRecipientGroups()));

            outFile.setFieldValueBySourceName("supplyGroupEmail", buildMailString(device.getSupplyGroups()));
            outFile.setFieldValueBySourceName("serviceGroupEmail", buildMailString(device.getServiceGroups()));
            outFile.setFieldValueBySourceName("managerGroupEmail", buildMailString(device.getManagerGroups()));
            outFile.setFieldValueBySourceName("counterRecipientGroupEmail",
                    buildMailString(device.getCounterNotificationRecipientGroups()));
            outFile.setFieldValueBySourceName("clearingRecipientGroupEmail",
                    buildMailString(device.getCounterClearingRecipientGroups()));

            String thresholdName = "";
            try {
                thresholdName = device.getTonerOrderThresholdValue().getThresholdName();
            } catch (Exception ex) {
            }

            outFile.setFieldValueBySourceName("orderThreshold", thresholdName);
            thresholdName = "";

            try {
                thresholdName = device.getTonerOrderPackThresholdValue().getThresholdName();
            } catch (Exception ex) {
            }

            outFile.setFieldValueBySourceName("packOrderThreshold", thresholdName);
            thresholdName = "";

            try {
                thresholdName = device.getTonerChangeThresholdValue().getThresholdName();
            } catch (Exception ex) {
            }

            outFile.setFieldValueBySourceName("changeThreshold", thresholdName);

            ((IORenderer) outFile).renderLine();
        }
        ((IORenderer) outFile).closeOut();
    }

    @Override
    public void exportSuppliesList(OutputStream stream, String name, RenderType renderType) throws Exception {
        String defFile = "../import/SupplyParts";
        FieldRenderer outFile = AgentManager.getInstance().getNotificationHandler(agentId)
                .loadRendererTemplate(defFile, "", renderType);
        outFile.setReportName(name);
        ((IORenderer) outFile).openOut(stream);

        for (SupplyPart part : getSupplyParts().sortByManuModel()) {
            outFile.clearFieldValues();
            outFile.fillFieldValues(part, null);

            if (!StringUtils.isNullOrEmpty(part.tonerDescription)) {
                outFile.setFieldValueBySourceName("tonerDescription", part.tonerDescription.replaceAll(";", ","));
            }
            if (!StringUtils.isNullOrEmpty(part.supplyPartDescription)) {
                outFile.setFieldValueBySourceName("supplyPartDescription",
                        part.supplyPartDescription.replaceAll(";", ","));
            }

            outFile.setFieldValueBySourceName("tonerColorDesc", part.getTonerColorName());
            outFile.setFieldValueBySourceName("tonerTypeDesc", part.getTonerTypeName());

            ((IORenderer) outFile).renderLine();
        }
        ((IORenderer) outFile).closeOut();
    }

    @Override
    public void updateOpenOrders(SupplyPart part) throws Exception {
        for (NetworkDevice n : getManagedDevices().toArray(new NetworkDevice[getManagedDevices().size()])) {
            if (n.printDevice == null) {
                continue;
            }

            Toner t = n.printDevice.toners.getByPartId(part.partId);
            if (t == null) {
                continue;
            }

            TonerOrder o = t.tonerOrders.getMaxId();
            if (o == null) {
                continue;
            }
            if (o.tonerOrderSend || o.erpHandled || o.orderCanceled) {
                continue;
            }

            boolean save = false;
            if (StringUtils.isNullOrEmpty(o.supplyPartNo)) {
                o.supplyPartNo = part.supplyPartNo;
                o.updateTimestamp();
                save = true;
            }

            if (StringUtils.isNullOrEmpty(o.supplyPartDescription)) {
                o.supplyPartDescription = part.supplyPartDescription;
                o.updateTimestamp();
                save = true;
            }

            // only save if there are changes
            if (save) {
                AgentManager.getInstance().getStoreHandler(agentId).persistTonerOrder(n, o);
            }

        }
    }

    public void updateOpenOrders(SupplyPart part, String oldPartId) throws Exception {
        for (NetworkDevice n : getManagedDevices().toArray(new NetworkDevice[getManagedDevices().size()])) {
            if (n.printDevice == null) {
                continue;
            }

            Toner t = n.printDevice.toners.getByPartId(oldPartId);
            if (t == null) {
                continue;
            }

            TonerOrder o = t.tonerOrders.getMaxId();
            if (o == null) {
                continue;
            }
            if (o.tonerOrderSend || o.erpHandled || o.orderCanceled) {
                continue;
            }

            boolean save = false;
            if (StringUtils.isNullOrEmpty(o.supplyPartNo)) {
                o.supplyPartNo = part.supplyPartNo;
                o.updateTimestamp();
                save = true;
            }

            if (StringUtils.isNullOrEmpty(o.supplyPartDescription)) {
                o.supplyPartDescription = part.supplyPartDescription;
                o.updateTimestamp();
                save = true;
            }

            // only save if there are changes
            if (save) {
                AgentManager.getInstance().getStoreHandler(agentId).persistTonerOrder(n, o);
            }

        }
    }

    @Override
    public void updateSupplyInserts(SupplyPart part) throws Exception {
        for (NetworkDevice n : getManagedDevices().toArray(new NetworkDevice[getManagedDevices().size()])) {
            if (n.printDevice == null) {
                continue;
            }
            Toner t = n.printDevice.toners.getByPartId(part.partId);
            if (t == null) {
                continue;
            }
            t.updateInsertPart(part, true);
        }
    }

    public void clearData() {
        if (managedDevices != null) {
            managedDevices.clear();
        }
        if (unmanagedDevices != null) {
            unmanagedDevices.clear();
        }
        if (missingPrintDevices != null) {
            missingPrintDevices.clear();
        }
        if (foundPrintDevices != null) {
            foundPrintDevices.clear();
        }
        if (foundOtherDevices != null) {
            foundOtherDevices.clear();
        }
        if (deviceGroups != null) {
            deviceGroups.clear();
        }
        if (supplyParts != null) {
            supplyParts.clear();
        }
        if (filterMap != null) {
            filterMap.clear();
        }

        managedDevices = null;
        unmanagedDevices = null;
        missingPrintDevices = null;
        foundPrintDevices = null;
        deviceGroups = null;
        supplyParts = null;
        contract = null;
    }

    // swaps a managed device with the device found at its IP address
    @Override
    public void swapDevice(NetworkDevice device) throws Exception {
        // update the current IP address
        InetAddress target = NetworkManager.getInstance().getUpdatedIp(device);

        String ipAddr = target.getHostAddress();

        DeviceList addedDevices = new DeviceList();
        NetworkDevice swapDevice = new NetworkDevice(agentId);
        swapDevice.initPrintDevice();
        swapDevice.ipAddress = ipAddr;
        swapDevice.name = swapDevice.hostName = swapDevice.ipAddress;
        swapDevice.trackingWarningFlags |= TrackingWarningFlags.NotScanned.getValue();
        addedDevices.add(swapDevice);

        ScanSettings scSettings = new ScanSettings(
                AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig());
        scSettings.assignNewToGroup = false;
        scSettings.scanGroupHandling = 0;

        ScanResult res = NetworkManager.getInstance().scanDeviceList(addedDevices, "");

        // check if the new ip is reachable
        if (!swapDevice.isReachable || res.resultCode != 0) {
            throw new LoggedException(ThreadLocalizer.getRestLocalizer().deviceNotReachable);
        }

        // same serial and mac number means it is still the same device
        if (device.macAddress.equals(swapDevice.macAddress)
                && device.printDevice.serialNo.equals(swapDevice.printDevice.serialNo)) {
            throw new Exception(ThreadLocalizer.getRestLocalizer().deviceExists);
        }

        // remove the old device from the license
        device.useLicense = false;
        device.updateTimestamp();

        try {
            AgentManager.getInstance().getStoreHandler(agentId).persistDevice(device);
        } catch (Exception ex) {
            AgentErrorHandler.logError("Failed to save Device.", device);
            throw ex;
        }

        // look for a known device with the same serial number or mac address
        NetworkDevice oldSwapDevice = getManagedDevices().getBySerialNo(swapDevice.printDevice.serialNo);
        if (oldSwapDevice == null) {
            oldSwapDevice = getManagedDevices().getByMac(swapDevice.macAddress);
        }
        if (oldSwapDevice == null) {
            oldSwapDevice = getUnmanagedDevices().getBySerialNo(swapDevice.printDevice.serialNo);
        }
        if (oldSwapDevice == null) {
            oldSwapDevice = getUnmanagedDevices().getByMac(swapDevice.macAddress);
        }
        if (oldSwapDevice != null) {
            // a known unmanaged device becomes managed
            if (!oldSwapDevice.managed) {
                oldSwapDevice.managed = true;
                getUnmanagedDevices().remove(oldSwapDevice);
                getManagedDevices().add(oldSwapDevice);
            }
            oldSwapDevice.useLicense = true;
            AgentManager.getInstance().getLicenseHandler(agentId).applyLicense(oldSwapDevice);
            oldSwapDevice.updateTimestamp();
            oldSwapDevice.updateScannedData(swapDevice);
            swapDevice = oldSwapDevice;
        } else {
            addManagedDevice(swapDevice, scSettings);
        }

        // copy properties marked with annotation "DeviceSwapProperty"
        syncSwapProperties(device, swapDevice);
        syncSwapProperties(device.printDevice, swapDevice.printDevice);

        swapDevice.updateTimestamp();

        try {
            AgentManager.getInstance().getStoreHandler(agentId).persistDevice(swapDevice);
        } catch (Exception ex) {
            AgentErrorHandler.logError("Failed to save Device.", swapDevice);
            throw ex;
        }

        updateSnmpData(swapDevice);

    }

    private void syncSwapProperties(Object source, Object target)
            throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException {
        for (Class<?> cls = source.getClass(); cls != null; cls = cls.getSuperclass()) {
            Field[] fields = cls.getDeclaredFields();
            for (Field field : fields) {
                if (field.isAnnotationPresent(DeviceSwapProperty.class)) {
                    BeanUtils.setProperty(target, field, BeanUtils.getProperty(source, field));
                }
            }
        }
    }

    public Map<String, ArrayList<String>> getFilterMap() throws Exception {
        if (filterMap == null) {
            buildFilterMap();
        }
        return filterMap;
    }

    @Override
    public void removeDuplicateSupplies() throws Exception {
        for (NetworkDevice d : getPrintDevices()) {
            removeDuplicateSupplies(d);
        }
    }

    @Override
    public void removeDuplicateSupplies(NetworkDevice device) throws Exception {
        try {
            // block the tracking, upstream and downstream tasks while cleaning up
            LockManager.getInstance().getTrackTaskLock();
            LockManager.getInstance().getUpstreamTaskLock();
            LockManager.getInstance().getDownstreamTaskLock();

            device.removeDuplicateSupplies();
        } finally {
            LockManager.getInstance().freeTrackTaskLock();
            LockManager.getInstance().freeUpstreamTaskLock();
            LockManager.getInstance().freeDownstreamTaskLock();
        }
    }

    @Override
    public synchronized boolean isColorLevelCounterEnabled() {
        return colorLevelCounterEnabled;
    }

    @Override
    public synchronized void setColorLevelCounterEnabled(boolean colorLevelCounterEnabled) {
        this.colorLevelCounterEnabled = colorLevelCounterEnabled;
    }

    @Override
    public synchronized boolean isExtendedCounterEnabled() {
        return extendedCounterEnabled;
    }

    @Override
    public synchronized void setExtendedCounterEnabled(boolean extendedCounterEnabled) {
        this.extendedCounterEnabled = extendedCounterEnabled;
    }

    @Override
    public synchronized DeviceChangesTracker getDeviceChangesTracker() {
        return deviceChangesTracker;
    }

    public synchronized void setDeviceChangesTracker(DeviceChangesTracker deviceChangesTracker) {
        this.deviceChangesTracker = deviceChangesTracker;
    }

    public synchronized void setDeviceGroups(GroupList deviceGroups) {
        this.deviceGroups = deviceGroups;
    }

    @Override
    public synchronized TCounterList getTCounterNames() {
        return tCounterNames;
    }

    public synchronized void setTCounterNames(TCounterList tCounterNames) {
        this.tCounterNames = tCounterNames;
    }
}
