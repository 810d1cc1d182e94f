/*
 * Holds one agent's device group: fetch and notification switches, ids of the recipient groups,
 * thresholds, alert set, SNMP configuration and location it refers to, plus a contract and a list
 * of IP ranges. Switches start at the systemDefault fetch type and id references start at the
 * string "-1", which the remove methods also write back when a referenced object goes away.
 * Synchronisation runs as needsSync to decide whether the group must be exchanged,
 * buildChangesList to record local edits and locally deleted ranges, and syncPropertyChanges to
 * merge a remote copy into this one and back. isManufacturerMatch and isIpRangeMatch test whether
 * a device fits the group.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.common.contacts.Contact;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.core.contacts.Location;
import components.core.contacts.RecipientGroup;
import components.core.device.enums.FetchTypes;
import components.core.device.list.IpRangeList;
import components.core.manager.AgentManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@StoreMapper.Entity
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceGroup extends ReadWriteLockObject {
	/**
	 * Selects this agent's contact handler and store handler through AgentManager, so it must be
	 * set before contact() or any remove method is called.
	 */
	public String agentId;
	/**
	 * Key for this group's entries in the change lists; set it through updateGroupId so the
	 * contract follows.
	 */
	public String groupId;

	@ObjectPropertyChange
	public String groupName;

	/**
	 * Comma-separated manufacturer names read by isManufacturerMatch; null is turned into an empty
	 * string there.
	 */
	@ObjectPropertyChange
	public String assignManufacturer;

	/**
	 * Only reachable by reflection, such as the XML binder, which needs a no-argument constructor.
	 */
	@SuppressWarnings("unused")
	private DeviceGroup() {
	};

	/**
	 * groupId stays null here until updateGroupId is called.
	 */
	public DeviceGroup(String agentId) {
		super();
		this.agentId = agentId;
	}

	/*
	 *  If set to "systemDefault", the global settings will take effect.
	 */
	@ObjectPropertyChange
	public int fetchTonerLevels = FetchTypes.systemDefault.getValue();

	@ObjectPropertyChange
	public int fetchCounters = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange
	public int fetchColorLevelCounters = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange
	public int fetchExtendedCounters = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange
	public int fetchTrays = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange
	public int fetchCovers = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange
	public int fetchAlerts = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange
	public int fetchStatus = FetchTypes.systemDefault.getValue();

	@ObjectPropertyChange
	public int doCounterClearing = FetchTypes.systemDefault.getValue();

	@ObjectPropertyChange
	public int doCounterNotification = FetchTypes.systemDefault.getValue();

	@ObjectPropertyChange
	public int doContingentNotification = FetchTypes.systemDefault.getValue();

	@ObjectPropertyChange
	public int doContingentClearingNotification = FetchTypes.systemDefault.getValue();

	@ObjectPropertyChange
	public int doContingentWarning = FetchTypes.systemDefault.getValue();

	@ObjectPropertyChange
	public int doSuppliesNotification = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange
	public int doSuppliesOrdering = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange
	public int doSuppliesPackOrdering = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange
	public int doSuppliesOrderNotification = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange
	public int doSuppliesChangeNotification = FetchTypes.systemDefault.getValue();
	@ObjectPropertyChange
	public int doSuppliesChangeRequests = FetchTypes.systemDefault.getValue();

	@ObjectPropertyChange
	public int doTicketNotification = FetchTypes.systemDefault.getValue();

	/**
	 * -1 is the starting value, and setDefaults restores it.
	 */
	@ObjectPropertyChange
	public int suppressedEventsLevel = -1;
	
	@ObjectPropertyChange
	public int inconsistentEventsLevel = -1;

	/**
	 * The string "-1" means no recipient group is referenced; removeRecipientGroup writes it back
	 * when the referenced group is removed.
	 */
	@ObjectPropertyChange
	public String counterClearingRecipientGroupId = String.valueOf(-1);
	@ObjectPropertyChange
	public String counterNotificationRecipientGroupId = String.valueOf(-1);
	@ObjectPropertyChange
	public String contingentNotificationRecipientGroupId = String.valueOf(-1);
	@ObjectPropertyChange
	public String contingentClearingNotificationRecipientGroupId = String.valueOf(-1);
	@ObjectPropertyChange
	public String contingentWarningRecipientGroupId = String.valueOf(-1);
	@ObjectPropertyChange
	public String suppliesNotificationRecipientGroupId = String.valueOf(-1);
	@ObjectPropertyChange
	public String serviceGroupId = String.valueOf(-1);
	@ObjectPropertyChange
	public String supplyGroupId = String.valueOf(-1);
	@ObjectPropertyChange
	public String managerGroupId = String.valueOf(-1);

	@ObjectPropertyChange
	public String alertSetId = String.valueOf(-1);

	@ObjectPropertyChange
	public String tonerThresholdId = String.valueOf(-1);
	@ObjectPropertyChange
	public String tonerPackThresholdId = String.valueOf(-1);
	@ObjectPropertyChange
	public String tonerChangeThresholdId = String.valueOf(-1);

	@ObjectPropertyChange
	public String snmpConfigId = String.valueOf(-1);

	/**
	 * Kept out of the store columns and merged separately in syncPropertyChanges under its own
	 * contractId.
	 */
	@StoreMapper.ColumnIgnore
	public Contract contract = new Contract();

	@ObjectPropertyChange
	public String contactId = String.valueOf(-1);

	@ObjectPropertyChange
	public int serviceThreshold = 0;

	/**
	 * Looks up contactId in the agent's location list; because it is a JSON property, writing this
	 * object as JSON runs the lookup and can throw.
	 */
	@JsonProperty
	public Contact contact() throws SQLException, InterruptedException {
		return AgentManager.getInstance().getContactHandler(agentId).getLocations().getById(contactId);
	}

	/**
	 * Kept out of the store columns; ranges are merged by their from and to addresses in
	 * syncPropertyChanges.
	 */
	@StoreMapper.ColumnIgnore
	public IpRangeList ipRanges = new IpRangeList();

	@ObjectPropertyChange
	public boolean autoAssign = true;
	@ObjectPropertyChange
	public boolean allowReAssign = true;
	@ObjectPropertyChange
	public boolean autoScan = false;
	@ObjectPropertyChange
	public boolean autoScanLocalAgent = true;
	
	/**
	 * Not change-tracked, so syncPropertyChanges never merges it.
	 */
	public int noOfDevices = 0;
	@XmlJavaTypeAdapter(TimestampAdapter.class)	
	public Timestamp recordTimestamp;

	/**
	 * Resets switches, recipient and threshold references, contactId and event levels;
	 * fetchExtendedCounters, groupName, assignManufacturer, autoAssign, allowReAssign, autoScan,
	 * serviceThreshold, contract and ipRanges keep their values.
	 */
	public void setDefaults() {
		fetchTonerLevels = FetchTypes.systemDefault.getValue();

		fetchCounters = FetchTypes.systemDefault.getValue();
		
		fetchColorLevelCounters = FetchTypes.systemDefault.getValue();
		
		fetchTrays = FetchTypes.systemDefault.getValue();
		
		fetchCovers = FetchTypes.systemDefault.getValue();
		
		fetchAlerts = FetchTypes.systemDefault.getValue();
		
		fetchStatus = FetchTypes.systemDefault.getValue();
		
		doCounterClearing = FetchTypes.systemDefault.getValue();
		
		doCounterNotification = FetchTypes.systemDefault.getValue();
		
		doContingentNotification = FetchTypes.systemDefault.getValue();
		
		doContingentClearingNotification = FetchTypes.systemDefault.getValue();
		
		doContingentWarning = FetchTypes.systemDefault.getValue();
		
		doSuppliesNotification = FetchTypes.systemDefault.getValue();
		doSuppliesOrdering = FetchTypes.systemDefault.getValue();
		doSuppliesPackOrdering = FetchTypes.systemDefault.getValue();
		doSuppliesOrderNotification = FetchTypes.systemDefault.getValue();
		doSuppliesChangeNotification = FetchTypes.systemDefault.getValue();
		doSuppliesChangeRequests = FetchTypes.systemDefault.getValue();
		
		doTicketNotification = FetchTypes.systemDefault.getValue();
		
		counterClearingRecipientGroupId = String.valueOf(-1);
		counterNotificationRecipientGroupId = String.valueOf(-1);
		contingentNotificationRecipientGroupId = String.valueOf(-1);
		contingentClearingNotificationRecipientGroupId = String.valueOf(-1);
		contingentWarningRecipientGroupId = String.valueOf(-1);
		suppliesNotificationRecipientGroupId = String.valueOf(-1);
		
		alertSetId = String.valueOf(-1);
		
		tonerThresholdId = String.valueOf(-1);
		tonerPackThresholdId = String.valueOf(-1);
		tonerChangeThresholdId = String.valueOf(-1);
		
		snmpConfigId = String.valueOf(-1);
		contactId = String.valueOf(-1);
		serviceGroupId = String.valueOf(-1);
		managerGroupId = String.valueOf(-1);
		supplyGroupId = String.valueOf(-1);
		
		inconsistentEventsLevel = -1;
		suppressedEventsLevel = -1;
		
		autoScanLocalAgent = true;
	}

	/**
	 * needsSync compares this stamp with the remote side's last sync time, so any local edit
	 * should end by calling this.
	 */
	public void updateTimestamp() {
		recordTimestamp = new Timestamp((new Date()).getTime());
	}

	/**
	 * Keeps the later of the two stamps: with recordTimestamp at 10:00, a ts of 09:00 changes
	 * nothing and a ts of 11:00 replaces it; a null recordTimestamp always takes ts.
	 */
	public void updateMaxTimestamp(Timestamp ts) {
		if (recordTimestamp == null || recordTimestamp.before(ts)) {
			recordTimestamp = ts;
		}
	}

	/**
	 * Sets the contract's deviceGroupId too, so the contract stays tied to this group.
	 */
	public void updateGroupId(String groupId) {
		this.groupId = groupId;
		contract.deviceGroupId = groupId;
	}

	/**
	 * Checks in order and stops at the first true: full sync, no remote sync time, no local stamp,
	 * local stamp newer, or a change entry for this groupId and class. Example: stamp 12:05 after
	 * last sync 12:00 gives true; equal stamps fall through to the change list.
	 */
	public boolean needsSync(boolean fullSync, ObjectChangesList objectChangesList, Timestamp lastSyncTimeRemote)
			throws InterruptedException {
		if (fullSync)
			return true;

		if (lastSyncTimeRemote == null)
			return true;

		if (recordTimestamp == null)
			return true;

		if (recordTimestamp.compareTo(lastSyncTimeRemote) > 0)
			return true;
		
		if (objectChangesList.hasChange(groupId, this.getClass().getSimpleName())) return true; 

		return false;
	}

	// create a changes list with all changes in the current object
	public ObjectChangesList buildChangesList(DeviceGroup syncDeviceGroup, String clientId)
			throws NoSuchFieldException, SecurityException, IllegalAccessException, InterruptedException {

		// Starts from the property changes between the synced copy and this object, keyed by
		// groupId.
		ObjectChangesList localObjectChangesList = ObjectChangesList.buildChangesList(groupId, syncDeviceGroup, this,
				clientId);
		for (IpRange ire : syncDeviceGroup.ipRanges) {
			if (ipRanges.getById(ire.rangeId) == null) {
				ObjectChange changeEntry = new ObjectChange(groupId, ire.rangeId, IpRange.class.getSimpleName(),
						"delete", ire.fromIp + "," + ire.toIp, null);
				localObjectChangesList.add(changeEntry);
			}
		}

		// ranges missing locally are recorded as deletions
		return localObjectChangesList;
	}

	/**
	 * Merges the remote copy into this group and applies local range deletions to the remote copy;
	 * returns true when either side changed.
	 */
	public boolean syncPropertyChanges(DeviceGroup remoteDeviceGroup, ObjectChangesList remoteChanges,
			ObjectChangesList localChanges) throws IllegalArgumentException, IllegalAccessException,
			NoSuchFieldException, InterruptedException {
		boolean dataChanged = false;

		// For each side, the latest change per property is fetched by groupId and class name
		// before the two objects are merged.
		dataChanged |= ObjectChangesList.syncPropertyChanges(remoteDeviceGroup,
				remoteChanges.getMaxChanges(remoteDeviceGroup.groupId, DeviceGroup.class.getSimpleName()), this,
				localChanges.getMaxChanges(groupId, DeviceGroup.class.getSimpleName()));

		// The contract's stamp is refreshed only when its own merge reports a change.
		if (ObjectChangesList.syncPropertyChanges(remoteDeviceGroup.contract,
				remoteChanges.getMaxChanges(remoteDeviceGroup.contract.contractId, Contract.class.getSimpleName()),
				contract, localChanges.getMaxChanges(contract.contractId, Contract.class.getSimpleName()))) {
			dataChanged = true;
			contract.updateTimestamp();
		}

		IpRange menuDeleteIre;
		// Each remote deletion is rebuilt as a range from "from,to" and matched locally by
		// addresses, not by rangeId; an entry that cannot be split or matched throws and is
		// skipped.
		for (ObjectChange changeEntry : remoteChanges.getDeletions(remoteDeviceGroup.groupId, IpRange.class.getSimpleName())) {
			try {
				menuDeleteIre = new IpRange();
				String[] ar = changeEntry.property.split(",");
				menuDeleteIre.fromIp = ar[0];
				menuDeleteIre.toIp = ar[1];
				menuDeleteIre = ipRanges.getByRange(menuDeleteIre);
				ipRanges.removeById(menuDeleteIre.rangeId);
				dataChanged = true;
			} catch (Exception exc) {
			}
		}
		// Local deletions are removed from the remote copy in the same way, before the copy is
		// used to add ranges below.
		for (ObjectChange changeEntry : localChanges.getDeletions(groupId, IpRange.class.getSimpleName())) {
			try {
				menuDeleteIre = new IpRange();
				String[] ar = changeEntry.property.split(",");
				menuDeleteIre.fromIp = ar[0];
				menuDeleteIre.toIp = ar[1];
				menuDeleteIre = remoteDeviceGroup.ipRanges.getByRange(menuDeleteIre);
				remoteDeviceGroup.ipRanges.removeById(menuDeleteIre.rangeId);
				dataChanged = true;
			} catch (Exception exc) {
			}
		}

		// add remote ranges that are not present locally
		IpRange ireToRemove;
		// Runs after both deletion passes, so a range deleted locally has already left the remote
		// copy and is not added back; any remote range with no address match here is added.
		for (IpRange refMenuItem : remoteDeviceGroup.ipRanges) {
			ireToRemove = ipRanges.getByRange(refMenuItem);
			if ((ireToRemove == null)) {
				ipRanges.add(refMenuItem);
				dataChanged = true;
			}
		}
		return dataChanged;
	}

	/**
	 * Clears every reference equal to the group's id and, only if something was cleared, stamps
	 * and persists this group once; the fields must be non-null, which the "-1" defaults give.
	 */
	public void removeRecipientGroup(RecipientGroup recipientGroup) throws Exception {
		boolean modified = false;
		if (serviceGroupId.equals(recipientGroup.groupId)) {
			serviceGroupId = String.valueOf(-1);
			modified = true;
		}

		if (supplyGroupId.equals(recipientGroup.groupId)) {
			supplyGroupId = String.valueOf(-1);
			modified = true;
		}

		if (serviceGroupId.equals(recipientGroup.groupId)) {
			serviceGroupId = String.valueOf(-1);
			modified = true;
		}

		if (managerGroupId.equals(recipientGroup.groupId)) {
			managerGroupId = String.valueOf(-1);
			modified = true;
		}

		if (counterClearingRecipientGroupId.equals(recipientGroup.groupId)) {
			counterClearingRecipientGroupId = String.valueOf(-1);
			modified = true;
		}

		if (counterNotificationRecipientGroupId.equals(recipientGroup.groupId)) {
			counterNotificationRecipientGroupId = String.valueOf(-1);
			modified = true;
		}

		if (contingentNotificationRecipientGroupId.equals(recipientGroup.groupId)) {
			contingentNotificationRecipientGroupId = String.valueOf(-1);
			modified = true;
		}

		if (contingentClearingNotificationRecipientGroupId.equals(recipientGroup.groupId)) {
			contingentClearingNotificationRecipientGroupId = String.valueOf(-1);
			modified = true;
		}

		if (contingentWarningRecipientGroupId.equals(recipientGroup.groupId)) {
			contingentWarningRecipientGroupId = String.valueOf(-1);
			modified = true;
		}

		if (suppliesNotificationRecipientGroupId.equals(recipientGroup.groupId)) {
			suppliesNotificationRecipientGroupId = String.valueOf(-1);
			modified = true;
		}

		// The new stamp makes needsSync report this group as changed on the next sync.
		if (modified) {
			updateTimestamp();
			AgentManager
			.getInstance()
			.getStoreHandler(agentId)
			.persistDeviceGroup(this);
		}
	}

	/**
	 * Clears contactId if it refers to the removed location, then stamps and persists only on a
	 * match.
	 */
	public void removeLocation(Location location) throws Exception {
		boolean modified = false;

		if (contactId.equals(location.contactId)) {
			contactId = String.valueOf(-1);
			modified = true;
		}

		if (modified) {
			updateTimestamp();
			AgentManager
			.getInstance()
			.getStoreHandler(agentId)
			.persistDeviceGroup(this);
		}
	}
	
	/**
	 * Compares the threshold's id with tonerThresholdId and tonerChangeThresholdId; persists only
	 * when one of them was cleared.
	 */
	public void removeTonerThresholdValue(TonerThresholdValue tonerThreshold) throws Exception {
		boolean modified = false;

		if (tonerThresholdId.equals(tonerThreshold.thresholdId)) {
			tonerThresholdId = String.valueOf(-1);
			modified = true;
		}

		if (tonerChangeThresholdId.equals(tonerThreshold.thresholdId)) {
			tonerChangeThresholdId = String.valueOf(-1);
			modified = true;
		}

		if (modified) {
			updateTimestamp();
			AgentManager
			.getInstance()
			.getStoreHandler(agentId)
			.persistDeviceGroup(this);
		}
	}

	public boolean hasIpRanges() {
		return (ipRanges.size() > 0);
	}
	
	/**
	 * Compares case- and space-insensitively against each comma-separated entry. Example:
	 * assignManufacturer "hp, Canon" and manufacturer " canon " give "CANON" against ["HP", "
	 * CANON"], a match. With both empty, the single empty entry matches, so true.
	 */
	public boolean isManufacturerMatch(String manufacturer) {
		boolean result = false;
		if (assignManufacturer == null) {
			assignManufacturer = "";
		}
		if (manufacturer == null) {
			manufacturer = "";
		}
		manufacturer = manufacturer.trim().toUpperCase();
		String[] acceptedManufacturer = assignManufacturer.toUpperCase().split(",");
		for (String accepted:acceptedManufacturer) {
			if (accepted.trim().equalsIgnoreCase(manufacturer)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * False when there are no ranges, the address cannot be resolved, or it is not IPv4; otherwise
	 * true at the first range that contains it.
	 */
	public boolean isIpRangeMatch(String ipAddress) {
		boolean result = false;
		if (ipRanges.size() > 0) {
			try {
				InetAddress ia = InetAddress.getByName(ipAddress);
				if (ia instanceof Inet4Address) {
					for (IpRange ire : ipRanges) {
						if (ire.isInRange(ipAddress)) {
							result = true;
							break;
						}
					}
				}				
			} catch (UnknownHostException e) {
			}
		}
		return result;
	}
}
