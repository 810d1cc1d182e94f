package components.agent.handler;

import components.agent.interfaces.IDeviceHandler;
import components.agent.manager.AgentManager;
import components.base.exceptions.LoggedException;
import components.base.locking.ReadWriteLockObject;
import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.base.utils.StringUtils;
import components.base.xml.XMLReaderFilter;
import components.core.changedItems.DeviceChangesTracker;
import components.core.contacts.Location;
import components.core.contacts.LocationList;
import components.core.device.Contract;
import components.core.device.DeviceGroup;
import components.core.device.DeviceUpdateOptions;
import components.core.device.IpRange;
import components.core.device.NetworkDevice;
import components.core.device.enums.DeviceTypes;
import components.core.device.list.DeviceList;
import components.core.device.list.GroupList;
import components.core.device.list.SupplyPartList;
import components.core.device.list.TCounterList;
import components.core.error.AgentErrorHandler;
import components.core.localagent.LocalAgentCore;
import components.core.localagent.LocalAgentDeviceUpdater;
import components.core.manager.LockManager;
import components.core.manager.NetworkManager;
import components.core.snmp.SnmpCore;
import components.core.snmp.SnmpDeviceUpdater;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

public class DeviceHandler implements IDeviceHandler {
	
	private ReadWriteLockObject filterMapLock = new ReadWriteLockObject();
	private ReadWriteLockObject supplyFilterMapLock = new ReadWriteLockObject();
	
	private ReadWriteLockObject supplyUpdateLock = new ReadWriteLockObject();

	protected String agentId;
	protected Date lastAccess;
	protected boolean dataLoaded = false;
	
	private boolean colorLevelCounterEnabled = false;
	private boolean extendedCounterEnabled = false;

	// data to cache
	private TCounterList tCounterNames;
	private DeviceChangesTracker deviceChangesTracker = new DeviceChangesTracker();

	private GroupList deviceGroups;
	private DeviceList managedDevices;
	private DeviceList unmanagedDevices;
	private DeviceList missingPrintDevices;
	private DeviceList foundPrintDevices;
	private DeviceList foundOtherDevices;
	
	private SupplyPartList supplyParts;

	private int lastClickFaktor = 60;
	private int partClickFaktor = 60;
	private int maxDiffClickFaktor = 25;
	private boolean useMaxDiffFaktor = false;
	private int minStepsDown = 20;
	private boolean useMonoCounters = false;
	private boolean useColorCounters = true;
	private boolean useLevelDrop = false;

	private Map<String, ArrayList<String>> filterMap;
	private Map<String, ArrayList<String>> supplyFilterMap;
	private Contract contract;
	
	private DeviceHandler() {
	
	}

	public NetworkDevice loadDeviceFile(String fileName) throws XMLStreamException, IOException, JAXBException {
		NetworkDevice r = null;
		InputStream xmlStream;
		try {
			xmlStream = new FileInputStream(fileName);
			r = (NetworkDevice) XMLMapper.fromXMLStream(xmlStream, NetworkDevice.class);
			xmlStream.close();
			xmlStream = null;
		} catch (XMLStreamException ex) {
			// retry with filtered stream for old or corrupt data
			xmlStream = new XMLReaderFilter(new FileInputStream(fileName));
			r = (NetworkDevice) XMLMapper.fromXMLStream(xmlStream, NetworkDevice.class);
			xmlStream.close();
			xmlStream = null;
		} 
		return r;
	}

	@Override
	public void saveDeviceFile(NetworkDevice device, String fileName) throws XMLStreamException, IOException, JAXBException {

		OutputStream outStream = new FileOutputStream(fileName);
		XMLMapper.toXMLStreamBuffered(device, outStream, true);
		outStream.flush();
		outStream.close();
		outStream = null;


	}

	public void updateLastAccess() {
		lastAccess = new Timestamp(new Date().getTime());
	}

	public static IDeviceHandler getNewInstance(String agentId) throws Exception {

		DeviceHandler instance = new DeviceHandler();
		
		instance.agentId = agentId;
		instance.tCounterNames = new TCounterList(agentId);

		return instance;
	}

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

		try {
			if (AgentManager.getInstance().isServerSite()) {
				AgentManager.getInstance().getStoreHandler(agentId).getStore().loadDeviceChangedItems();
			}
		} catch (Exception e) {
			LogManager.logger.getLog().severe("Unable get tracked DeviceChanges from Database. ");
		}	

		dataLoaded = true;
		updateLastAccess();

		LogManager.logger.getLog().info("--> Finished loading " + managedDevices.count() + " managed and " + unmanagedDevices.count()
				+ " unmanged devices for Agent: " + agentId + "!");
	}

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

		if (deviceGroup == null) {
			deviceGroup = new DeviceGroup(agentId);
			deviceGroup.agentId = agentId;
			deviceGroup.groupName = groupName;
			deviceGroup.contactId = location.contactId;
			deviceGroups.add(deviceGroup);
		} else {
			deviceGroup.groupName = groupName;
		}
		AgentManager.getInstance().getStoreHandler(agentId).persistDeviceGroup(deviceGroup);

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
		for (NetworkDevice d : getGroupDevices(group.groupId)) {
			d.groupId = "0";
			d.updateTimestamp();
			AgentManager.getInstance().getStoreHandler(agentId).persistDevice(d);
		}
		AgentManager.getInstance().getStoreHandler(agentId).deleteDeviceGroup(group, userName);
		getDeviceGroups().removeById(group.groupId);
	}

	@Override
	public DeviceList getPrintDevices() throws Exception {

		DeviceList res = new DeviceList();
		res.addAll(this.getManagedDevices());
		res.addAll(this.getUnmanagedDevices());

		return res;
	}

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

	@Override
	public synchronized DeviceList getFoundPrintDevices() {
		if (foundPrintDevices == null) {
			loadScanResult(null);
		}
		updateLastAccess();
		return foundPrintDevices;
	}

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

	@Override
	public synchronized GroupList getDeviceGroups() throws Exception {
		if (deviceGroups == null)
			loadDeviceGroups();
		updateLastAccess();
		return deviceGroups;
	}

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

	@Override
	public synchronized SupplyPartList getSupplyParts() throws Exception {
		if (supplyParts == null)
			loadSupplyParts();
		updateLastAccess();
		return supplyParts;
	}

	public void loadAllDevices() throws Exception {

		DeviceList loadList = new DeviceList();
		try {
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
			AgentManager.getInstance().getLicenseHandler(agentId).applyLicense(managedDevices);
			colorLevelCounterEnabled = managedDevices.isFetchColorLevelCountersEnabled();
			extendedCounterEnabled = managedDevices.isFetchExtendedCountersEnabled();
		} finally {
			managedDevices.releaseWriteLock();
			unmanagedDevices.releaseWriteLock();
			loadList = null;
		}

	}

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

	public void loadUnmanagedDevices() throws Exception {
		unmanagedDevices = new DeviceList();
		try {
			unmanagedDevices.getWriteLock();
			AgentManager.getInstance().getStoreHandler(agentId).loadUnmanagedDevices(unmanagedDevices);
		} finally {
			unmanagedDevices.releaseWriteLock();
		}
	}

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

	public synchronized void loadSystemContract() throws Exception {
		this.contract = AgentManager.getInstance().getStoreHandler(agentId).getContract("0", "0");
		if (contract == null) {
			contract = new Contract();
			contract.contingentThresholdMono = 5;
			contract.contingentThresholdColor = 5;
			AgentManager.getInstance().getStoreHandler(agentId).persistContract(contract);
		}
	}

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
				
				if (StringUtils.isNullOrEmpty(filename))
					scanlist = DeviceList.loadLastDeviceList(agentId);
				else
					scanlist = DeviceList.loadDeviceList(filename, agentId);

				foundPrintDevices.getWriteLock();
				foundOtherDevices.getWriteLock();
				for (NetworkDevice n : scanlist) {
					n.setParent(n);
					if (n.isPrinter()) {
						foundPrintDevices.add(n);
					} else {
						foundOtherDevices.add(n);
					}
				}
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

	@Override
	public boolean fetchDeviceData(DeviceList devices, String jobName) throws Exception {

		
		if (SnmpCore.getInstance() == null)
			SnmpCore.initInstance(true);
		SnmpDeviceUpdater snmpUpdater = new SnmpDeviceUpdater(SnmpCore.getInstance());
		LocalAgentDeviceUpdater localAgentUpdater = new LocalAgentDeviceUpdater(LocalAgentCore.getInstance(agentId));

		DeviceList snmpDevices = new DeviceList();
		DeviceList localAgentDevices = new DeviceList();

		// snmp and localagent separate snmp and localagent lock

		LockManager.getInstance().getSnmpLock();
		LockManager.getInstance().getLocalAgentLock();
		devices.getReadLock();
		try {
			for (NetworkDevice device : devices) {
				if (device.extServiceTypes == 5)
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
		if (localAgentDevices.count() > 0)
			localAgentUpdater.updateDevices(localAgentDevices, null, jobName, -1);

		try {

			if (snmpDevices.count() > 0)
				snmpUpdater.waitFinished();
			if (localAgentDevices.count() > 0)
				localAgentUpdater.waitFinished();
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
			LockManager.getInstance().freeLocalAgentLock();
			LockManager.getInstance().freeSnmpLock();
		}
	}

	@Override
	public boolean fetchDeviceData(NetworkDevice device, String jobName) throws Exception {
		DeviceList devices = new DeviceList();
		devices.add(device);
		return fetchDeviceData(devices, jobName);
	}

	@Override
	public void persistFetchedDeviceData(NetworkDevice device) throws SQLException {
		boolean persistTrays = device.updateOptions.inputtrayLevels | device.updateOptions.outputtrayLevels | device.updateOptions.inputTrays
				| device.updateOptions.outputTrays;
		persistFetchedDeviceData(device, device.updateOptions.tonerLevels, device.updateOptions.counters, persistTrays, device.updateOptions.coverStatus,
				device.updateOptions.alerts, device.updateOptions.console, device.updateOptions.status);
	}
}
