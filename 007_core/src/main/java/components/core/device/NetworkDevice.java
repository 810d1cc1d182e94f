/*
 * Models one monitored network device: its identity and address data, location and contract
 * fields, and many per-device settings, plus an optional PrintDevice that holds supplies,
 * counters, trays, covers, console and alerts. Most settings resolve in three steps: the device's
 * own value, then the DeviceGroup found through AgentManager's device handler by groupId, then the
 * agent's configuration. The sentinel "-1" (String.valueOf(-1)) or a FetchTypes value other than
 * yes or no means "inherit". Scan results arrive as a second NetworkDevice and are merged under
 * this object's write lock. cloneForSync builds a reduced copy under the read lock, and the
 * change-list methods compare two instances. updateTimestamp and updateMaxTimestamp set
 * needsPersist so the record gets stored again.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import components.base.locking.ReadWriteLockObject;
import components.base.log.LogManager;
import components.base.mapper.TimestampAdapter;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.changedItems.TrackChangedItem;
import components.common.contacts.Contact;
import components.common.contacts.ContactTypes;
import components.common.mapper.StoreMapper;
import components.common.net.NetworkTypeEnum;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.core.configuration.SnmpSetting;
import components.core.contacts.Location;
import components.core.contacts.RecipientGroup;
import components.core.contacts.RecipientGroupList;
import components.core.device.alerts.AlertFilterSet;
import components.core.device.alerts.AlertHandlingSet;
import components.core.device.alerts.AlertLocationSet;
import components.core.device.alerts.AlertLocations;
import components.core.device.definition.CounterIndex;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.FetchTypes;
import components.core.device.enums.SupplyEventLevels;
import components.core.device.enums.TrackingWarningFlags;
import components.core.handler.LogHandler;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.snmp.SnmpCore;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
@XmlType(propOrder = {"agentId", "customerNo", "customerName", "snmpDebug", "deviceId", "managed", "mainDeviceIndex", "netInterfaceIndex",
    "groupId", "name", "hostName", "ipAddress", "ipAddressType", "macAddress", "manufacturer", "model", "sysDescription", "deviceDescription",
    "location", "contact", "deviceType", "trackingWarningFlags", "upTime", "isReachable", "useLicense", "hasLicense", "contingentLow",
    "fetchTonerLevels", "fetchCounters", "fetchColorLevelCounters", "fetchExtendedCounters", "fetchTrays", "fetchCovers", "fetchAlerts",
    "fetchStatus", "doCounterClearing", "doCounterNotification", "doContingentWarning", "doContingentNotification",
    "doContingentClearingNotification", "doSuppliesOrdering", "doSuppliesOrderNotification", "doSuppliesNotification",
    "doSuppliesChangeNotification", "doSuppliesChangeRequests", "doTicketNotification", "counterClearingRecipientGroupId",
    "counterNotificationRecipientGroupId", "contingentNotificationRecipientGroupId", "contingentClearingNotificationRecipientGroupId",
    "contingentWarningRecipientGroupId", "suppliesNotificationRecipientGroupId", "serviceGroupId", "supplyGroupId", "managerGroupId",
    "tonerThresholdId", "tonerPackThresholdId", "tonerChangeThresholdId", "alertSetId", "snmpConfigId", "contactId", "serviceThreshold",
    "maxThreshold", "contractType", "contractNo", "servicePartner", "salesInfo", "administrationInfo", "customerInfo", "useStatusWidget",
    "statusWidgetDeployed", "serviceInfo", "serviceInfoShort", "serviceInfoStatus", "supplyInfo", "supplyInfoShort", "supplyInfoStatus",
    "deviceAdded", "lastIpUpdate", "lastDescriptionUpdate", "recordTimestamp", "printDevice",
    "building", "floor", "room", "cmanufacturer", "cmodel", "reference1", "reference2", "reference3",
    "suppressedEventsLevel", "inconsistentEventsLevel", "eventState", "inactive", "extServiceTypes",
    "doSuppliesPackOrdering"})
public class NetworkDevice extends ReadWriteLockObject implements Serializable {

  // Changing this value makes instances serialized with the old value unreadable through Java
  // serialization.
  private static final long serialVersionUID = 1L;

  // Every lookup through AgentManager (device, config, contact, alert and store handlers) is keyed
  // by this id, so a device with the wrong agentId resolves groups, thresholds and recipients from
  // another agent.
  public String agentId;
  public String customerNo;
  public String customerName;

  // Leaves agentId null; cloneForSync uses it and then fills the fields by copying from the source
  // device.
  private NetworkDevice() {
  }

  public NetworkDevice(String agentId) {
    this.agentId = agentId;
  }

  // Besides this field, pushes the id into each toner (through its setter) and into each input
  // tray, so child records use the same agent's handlers. With no PrintDevice only this field
  // changes.
  public void setAgentId(String agentId) {
    this.agentId = agentId;
    if (printDevice != null) {
      for (Toner toner : printDevice.toners) {
        toner.setAgentId(agentId);
      }
      for (InputTray tray : printDevice.inputTrays) {
        tray.agentId = agentId;
      }
    }
  }

  // Default off.
  public boolean snmpDebug = false;
  public String deviceId;
  // Together with useLicense this decides needsLicense().
  @ObjectPropertyChange
  public boolean managed = false;
  @ObjectPropertyChange
  public boolean inactive = false;
  // Kept out of the XML form by @XmlTransient.
  @XmlTransient
  public boolean deleted = false;
  // Default is 1; netInterfaceIndex starts at 0.
  public int mainDeviceIndex = 1;
  public int netInterfaceIndex = 0;
  // Each group lookup first tests this value with StringUtils.isNullOrEmpty0 and treats a match as
  // "no group". updateScannedData does not change it.
  @ObjectPropertyChange
  @TrackChangedItem
  public String groupId = "0";
  // Used only by getSnmpSetting, as a second group to try when groupId resolves to no group.
  @XmlTransient
  public String preGroupId = "0";
  // Set to true by updateTimestamp and updateMaxTimestamp; nothing in this class resets it.
  @XmlTransient
  public boolean needsPersist = false;
  @ObjectPropertyChange
  public String name;
  @ObjectPropertyChange
  public String hostName;
  @ObjectPropertyChange
  public String ipAddress;

  // Resolved live through the agent's device handler each time the JSON is written; gives "" when
  // there is no group or the group id is unknown.
  @JsonProperty
  public String groupName() {
    return getGroupName();
  }

  // Stored as the enum's int value; ipAddressTypeDesc maps it back to the enum's name for JSON.
  public int ipAddressType = NetworkTypeEnum.IPV4.getValue();
  @ObjectPropertyChange
  public String macAddress;
  @ObjectPropertyChange
  public String manufacturer;
  @ObjectPropertyChange
  public String model;

  @JsonProperty
  public String ipAddressTypeDesc() {
    // NetworkTypeEnum.get must know the stored value, since getName is called on its result
    // without a check.
    return NetworkTypeEnum.get(ipAddressType).getName();
  }

  // When non-empty, this replaces the scanned manufacturer in both scan-merge methods; cmodel
  // plays the same role for model.
  @ObjectPropertyChange
  public String cmanufacturer = "";
  @ObjectPropertyChange
  public String cmodel = "";
  // Set by constructors of this object elsewhere; updateScannedData and updateScannedDataShort
  // overwrite deviceDescription from the scan but leave sysDescription alone.
  public String sysDescription;
  public String deviceDescription;

  @JsonProperty
  public String fullModel() {
    // Plain concatenation with one space, e.g. manufacturer "Brand" and model "X1" give "Brand
    // X1".
    return manufacturer + " " + model;
  }

  // Scans overwrite location and contact only when the SNMP config allows data overwrite;
  // updateLocationFromBFR can also rebuild location from building, floor and room.
  @ObjectPropertyChange
  @DeviceSwapProperty
  @TrackChangedItem
  public String location = "";
  @ObjectPropertyChange
  @DeviceSwapProperty
  @TrackChangedItem
  public String building = "";
  @ObjectPropertyChange
  @DeviceSwapProperty
  @TrackChangedItem
  public String floor = "";
  @ObjectPropertyChange
  @DeviceSwapProperty
  @TrackChangedItem
  public String room = "";
  @ObjectPropertyChange
  @DeviceSwapProperty
  @TrackChangedItem
  @XmlElement
  public String contact = "";
  // Compared against four DeviceTypes values in isPrinter; updateScannedData replaces it with the
  // scanned type.
  public int deviceType = DeviceTypes.Unknown.getValue();

  @JsonProperty
  public String deviceTypeDesc() {
    // DeviceTypes.get must know the stored value, since name() is called on its result.
    return DeviceTypes.get(deviceType).name();
  }
  // Bit set: updateScannedData sets or clears the TonerLevelsInconsistent bit, and
  // isDeviceValidateError tests the DeviceValidate bit.
  public int trackingWarningFlags = 0;
  public long upTime;

  @JsonProperty
  public String trackingWarningDesc() {
    // The text for the combined bits comes from TrackingWarningFlags.getText.
    return TrackingWarningFlags.getText(trackingWarningFlags);
  }
  // Copied from each scan result by both merge methods.
  public boolean isReachable = false;
  @ObjectPropertyChange
  public boolean useLicense = true;
  // updateScannedDataShort hands hasLicense, managed and useLicense to the scanned device, so
  // these are never taken from a scan.
  public boolean hasLicense = false;
  public boolean contingentLow = false;
  // Three-state setting: FetchTypes.yes or no decide on their own, and any other value (default
  // systemDefault) defers to the group and then to the agent config. Every fetch* and do* int
  // field below follows the same rule in its is* method.
  @ObjectPropertyChange
  @DeviceSwapProperty
  @XmlElement
  public int fetchTonerLevels = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  @DeviceSwapProperty
  @XmlElement
  public int fetchCounters = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  @DeviceSwapProperty
  @XmlElement
  public int fetchColorLevelCounters = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  @DeviceSwapProperty
  @XmlElement
  public int fetchExtendedCounters = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  @DeviceSwapProperty
  @XmlElement
  public int fetchTrays = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  @DeviceSwapProperty
  @XmlElement
  public int fetchCovers = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  @DeviceSwapProperty
  @XmlElement
  public int fetchAlerts = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  @DeviceSwapProperty
  @XmlElement
  public int fetchStatus = FetchTypes.systemDefault.getValue();
  // The counter-related do* settings (clearing, notification, contingent warning and
  // notifications) count only when isFetchCounters() holds; the supplies do* settings likewise
  // need isFetchTonerLevels().
  @ObjectPropertyChange
  @DeviceSwapProperty
  @XmlElement
  public int doCounterClearing = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  @DeviceSwapProperty
  @XmlElement
  public int doCounterNotification = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  @DeviceSwapProperty
  @XmlElement
  public int doContingentWarning = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  @DeviceSwapProperty
  @XmlElement
  public int doContingentNotification = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  @DeviceSwapProperty
  @XmlElement
  public int doContingentClearingNotification = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  @DeviceSwapProperty
  @XmlElement
  public int doSuppliesOrdering = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  @DeviceSwapProperty
  @XmlElement
  public int doSuppliesPackOrdering = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  @DeviceSwapProperty
  @XmlElement
  public int doSuppliesOrderNotification = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  @DeviceSwapProperty
  @XmlElement
  public int doSuppliesNotification = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  @DeviceSwapProperty
  @XmlElement
  public int doSuppliesChangeNotification = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  @DeviceSwapProperty
  @XmlElement
  public int doSuppliesChangeRequests = FetchTypes.systemDefault.getValue();
  @ObjectPropertyChange
  @DeviceSwapProperty
  @XmlElement
  public int doTicketNotification = FetchTypes.systemDefault.getValue();
  // -1 means inherit from the group, then from the event config; see getSuppressedEvenLevel and
  // getInconsistentEvenLevel.
  @ObjectPropertyChange
  public int suppressedEventsLevel = -1;
  @ObjectPropertyChange
  public int inconsistentEventsLevel = -1;
  // Recipient group ids use "-1" to inherit. The notification and clearing ids fall back to the
  // group and then to the notification config; the service, supply and manager ids fall back to
  // the group only.
  @ObjectPropertyChange
  @DeviceSwapProperty
  public String counterClearingRecipientGroupId = String.valueOf(-1);
  @ObjectPropertyChange
  @DeviceSwapProperty
  public String counterNotificationRecipientGroupId = String.valueOf(-1);
  @ObjectPropertyChange
  @DeviceSwapProperty
  public String contingentNotificationRecipientGroupId = String.valueOf(-1);
  @ObjectPropertyChange
  @DeviceSwapProperty
  public String contingentClearingNotificationRecipientGroupId = String.valueOf(-1);
  @ObjectPropertyChange
  @DeviceSwapProperty
  public String contingentWarningRecipientGroupId = String.valueOf(-1);
  @ObjectPropertyChange
  @DeviceSwapProperty
  public String suppliesNotificationRecipientGroupId = String.valueOf(-1);
  @ObjectPropertyChange
  @DeviceSwapProperty
  public String serviceGroupId = String.valueOf(-1);
  @ObjectPropertyChange
  @DeviceSwapProperty
  public String supplyGroupId = String.valueOf(-1);
  @ObjectPropertyChange
  @DeviceSwapProperty
  public String managerGroupId = String.valueOf(-1);
  // Threshold ids resolve device, then group, then notification config; removeTonerThresholdValue
  // resets the toner and change ids to "-1".
  @ObjectPropertyChange
  @DeviceSwapProperty
  public String tonerThresholdId = String.valueOf(-1);
  @ObjectPropertyChange
  @DeviceSwapProperty
  public String tonerPackThresholdId = String.valueOf(-1);
  @ObjectPropertyChange
  @DeviceSwapProperty
  public String tonerChangeThresholdId = String.valueOf(-1);
  // "-1" here ends in the manufacturer's default alert set, or the general default if none, when
  // the group does not set one either.
  @ObjectPropertyChange
  @DeviceSwapProperty 
  public String alertSetId = String.valueOf(-1);
  // Resolved through the group or, failing that, the pre-group; no config-level id is looked up.
  @ObjectPropertyChange
  @DeviceSwapProperty
  public String snmpConfigId = String.valueOf(-1);
  // When still "-1" after the group, getContact returns the agent's customer contact;
  // removeLocation resets it to "-1".
  @ObjectPropertyChange
  @DeviceSwapProperty 
  @TrackChangedItem
  public String contactId = String.valueOf(-1);
  @ObjectPropertyChange
  @DeviceSwapProperty
  public int serviceThreshold = 0;
  @ObjectPropertyChange
  @DeviceSwapProperty
  public int maxThreshold = 0;
  @ObjectPropertyChange
  @DeviceSwapProperty
  public int contractType = 0;
  @ObjectPropertyChange
  @DeviceSwapProperty
  public String contractNo = "";
  @ObjectPropertyChange
  @DeviceSwapProperty
  public String servicePartner = "";
  @ObjectPropertyChange
  public String salesInfo = "";
  @ObjectPropertyChange
  public String administrationInfo = "";
  @ObjectPropertyChange
  public String customerInfo = "";
  @ObjectPropertyChange  
  public boolean useStatusWidget;
  public boolean statusWidgetDeployed;  
  @ObjectPropertyChange
  public String serviceInfo = "";
  @ObjectPropertyChange
  public String serviceInfoShort = "";
  @ObjectPropertyChange
  public int serviceInfoStatus;
  @ObjectPropertyChange
  public String supplyInfo = "";
  @ObjectPropertyChange
  public String supplyInfoShort = "";
  @ObjectPropertyChange
  public int supplyInfoStatus;
  // TimestampAdapter converts these Timestamp values for XML, which has no built-in mapping for
  // java.sql.Timestamp.
  @XmlJavaTypeAdapter(TimestampAdapter.class)
  public Timestamp deviceAdded;
  @XmlJavaTypeAdapter(TimestampAdapter.class)
  public Timestamp lastIpUpdate;
  @XmlJavaTypeAdapter(TimestampAdapter.class)
  public Timestamp lastDescriptionUpdate;
  @ObjectPropertyChange
  public String reference1 = "";
  @ObjectPropertyChange
  public String reference2 = "";
  @ObjectPropertyChange
  public String reference3 = "";
  @ObjectPropertyChange
  public int eventState;
  @ObjectPropertyChange
  public int extServiceTypes;
  // Compared with the last sync time in needsSync; moved by updateTimestamp, updateMaxTimestamp
  // and updateAllTimestamps.
  @XmlJavaTypeAdapter(TimestampAdapter.class)
  public Timestamp recordTimestamp;
  // Null for a device until initPrintDevice runs; not stored as a column of the device record, and
  // @JsonUnwrapped puts its properties at the same JSON level as the device's own.
  @StoreMapper.ColumnIgnore
  @JsonUnwrapped
  public PrintDevice printDevice;
  // Filled only by the static set*Options methods below; excluded from storage, XML and JSON.
  @StoreMapper.ColumnIgnore
  @XmlTransient
  @JsonIgnore
  public DeviceUpdateOptions updateOptions;
  @StoreMapper.ColumnIgnore
  @XmlTransient
  @JsonIgnore
  public boolean forcePrinter = false;
  @StoreMapper.ColumnIgnore
  @XmlTransient
  @JsonIgnore
  public CounterIndex counterIdx;

  // Keeps the PrintDevice and its children in step with the device id, so callers should use this
  // rather than assigning deviceId directly.
  public void updateDeviceId(String deviceId) {
    this.deviceId = deviceId;
    if (printDevice != null) {
      printDevice.updateDeviceId(deviceId);
    }
  }

  // Holds the source's read lock for the whole copy so it cannot change halfway; this object
  // itself is not locked. The PrintDevice is copied into this object's existing PrintDevice rather
  // than replaced.
  public void cloneFrom(NetworkDevice device) throws IllegalAccessException, NoSuchFieldException, InterruptedException {
    device.getReadLock();
    try {
      BeanUtils.copyObject(device, this, true);
      BeanUtils.copyObject(device.printDevice, printDevice, true);
    } finally {
      device.releaseReadLock();
    }
  }

  // True as soon as any toner has a positive possibleChangeLifecount, a value the toner keeps
  // while a possible supply change is held back (see the addRes 3 branch in updateScannedData).
  // Expects printDevice to be set.
  public boolean hasHoldedChange() {
    for (Toner toner : printDevice.toners) {
      if (toner.possibleChangeLifecount > 0) {
        return true;
      }
    }
    return false;
  }

  // Builds a separate device for synchronization while holding this device's read lock. Device
  // fields are always copied. Toners are copied into new Toner objects bound to the clone. Input
  // and output trays, covers and console are added only when full is set and only if their own
  // needsSync says so, and they are shared with this device rather than copied.
  public NetworkDevice cloneForSync(boolean force, boolean full, ObjectChangesList changeList, Timestamp syncTimestamp) throws IllegalAccessException, NoSuchFieldException, InterruptedException {
    NetworkDevice clone = new NetworkDevice();
    getReadLock();
    try {
      BeanUtils.copyObject(this, clone, true);
      // Set explicitly after the bulk copy so the clone carries exactly this record's timestamp.
      clone.recordTimestamp = recordTimestamp;
      if (printDevice != null) {
        // Creates a PrintDevice bound to the clone before the bulk copy fills it.
        clone.initPrintDevice();
        BeanUtils.copyObject(printDevice, clone.printDevice, true);
        // Assigned by reference, so the clone and this device share one Contract object.
        clone.printDevice.contract = printDevice.contract;
        if (printDevice.toners != null) {
          // Locks the toner list while iterating so its content cannot change during the copy.
          printDevice.toners.getReadLock();
          try {
            for (Toner t : printDevice.toners) {
              // Passes true for force regardless of the caller's flag, so the filter is decided by
              // the toner's own needsSync for forced calls.
              if (t.needsSync(true, syncTimestamp)) {
                Toner toner = new Toner(clone, agentId);
                BeanUtils.copyObject(t, toner, true);
                // Marks the copy with nullPart; the part object itself is left behind.
                toner.nullPart = true;
                toner.recordTimestamp = t.recordTimestamp;
                clone.printDevice.toners.add(toner);
              }
            }
          } finally {
            printDevice.toners.releaseReadLock();
          }
        }
        if (full) {
          // Each child list is iterated under its own read lock, one list at a time.
          printDevice.inputTrays.getReadLock();
          try {
            for (InputTray t : printDevice.inputTrays) {
              if (t.needsSync(force, syncTimestamp)) {
                clone.printDevice.inputTrays.add(t);
              }
            }
          } finally {
            printDevice.inputTrays.releaseReadLock();
          }

          printDevice.outputTrays.getReadLock();
          try {
            for (OutputTray t : printDevice.outputTrays) {
              if (t.needsSync(force, syncTimestamp)) {
                clone.printDevice.outputTrays.add(t);
              }
            }
          } finally {
            printDevice.outputTrays.releaseReadLock();
          }
          printDevice.covers.getReadLock();
          try {
            for (Cover t : printDevice.covers) {
              if (t.needsSync(force, syncTimestamp)) {
                clone.printDevice.covers.add(t);
              }
            }
          } finally {
            printDevice.covers.releaseReadLock();
          }
          // Cleared first so the clone carries a console only when the console itself needs sync.
          clone.printDevice.console = null;
          if (printDevice.console.needsSync(force, syncTimestamp)) {
            clone.printDevice.console = printDevice.console;
          }
        }
      }
    } finally {
      releaseReadLock();
    }
    return clone;
  }

  // Checks run in order and the first hit wins: force, never synced (null syncTimestamp), no
  // record timestamp, record newer than the last sync, contract needing sync, and finally a
  // pending entry in changeList. Example: record 10:05 against sync 10:00 returns true at the
  // fourth check without looking at the contract.
  public boolean needsSync(boolean force, ObjectChangesList changeList, Timestamp syncTimestamp) throws InterruptedException {
    if (force) {
      return true;
    }
    if (syncTimestamp == null) {
      return true;
    }
    if (recordTimestamp == null) {
      return true;
    }
    if (recordTimestamp.compareTo(syncTimestamp) > 0) {
      return true;
    }
    if (printDevice != null) {
      if (printDevice.contract.needsSync(force, changeList, syncTimestamp)) {
        return true;
      }
    }
    // Entries are looked up by device id and the simple class name "NetworkDevice".
    return changeList.hasChange(deviceId, this.getClass().getSimpleName());
  }

  public boolean isPrinter() {
    // Local-agent device types count as printers along with NetworkPrinter.
    return deviceType == DeviceTypes.NetworkPrinter.getValue() || deviceType == DeviceTypes.KyoLocalAgent.getValue()
            || deviceType == DeviceTypes.SCLocalAgent.getValue() || deviceType == DeviceTypes.SCPushLocalAgent.getValue();
  }

  // Idempotent: an existing PrintDevice and its data are kept.
  public void initPrintDevice() {
    if (printDevice == null) {
      this.printDevice = new PrintDevice(this);
    }
  }

  @Override
  public String getLogId() {
    // Only the IP address, prefixed with a colon and a space, is used in log lines.
    return ": " + ipAddress;
  }

  // The argument is ignored; the PrintDevice always gets this device as its parent.
  public void setParent(Object parent) {
    if (printDevice != null) {
      printDevice.setParent(this);
    }
  }

  @XmlTransient
  public DeviceGroup getGroup() {
    // Returns null when groupId fails the isNullOrEmpty0 test or the device handler knows no group
    // with that id.
    if (StringUtils.isNullOrEmpty0(groupId)) {
      return null;
    }
    return AgentManager.getInstance().getDeviceHandler(agentId).getGroupById(groupId);
  }

  @XmlTransient
  public DeviceGroup getPreGroup() {
    // Same lookup as getGroup, but for preGroupId.
    if (StringUtils.isNullOrEmpty0(preGroupId)) {
      return null;
    }
    return AgentManager.getInstance().getDeviceHandler(agentId).getGroupById(preGroupId);
  }

  @XmlTransient
  public String getGroupName() {
    // Repeats the getGroup lookup and returns "" both for no group id and for an unknown one, so
    // callers never get null.
    if (StringUtils.isNullOrEmpty0(groupId)) {
      return "";
    }
    DeviceGroup group = AgentManager.getInstance().getDeviceHandler(agentId).getGroupById(groupId);
    if (group != null) {
      return group.groupName;
    }
    return "";
  }

  @XmlTransient
  public TonerThresholdValue getTonerOrderThresholdValue() {
    // On a sub-agent the device's own id goes straight to the config lookup, so a "-1" there is
    // not replaced by the group or config default. Elsewhere a "-1" is replaced first by the
    // group's id and then by the config's default id; e.g. device "-1", group "7" ends in
    // threshold "7".
    String tId = tonerThresholdId;
    if (AgentManager.getInstance().isSubAgent()) {
      return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTonerThresholdValue(tId);
    }
    if (tId.equals(String.valueOf(-1))) {
      DeviceGroup group = getGroup();
      if (group != null) {
        tId = group.tonerThresholdId;
      }
    }
    if (tId.equals(String.valueOf(-1))) {
      tId = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTonerThresholdId();
    }
    return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTonerThresholdValue(tId);
  }

  public String getTonerOrderThresholdName() {
    // Short name of the resolved threshold, or "" when none resolves.
    TonerThresholdValue tVal = getTonerOrderThresholdValue();
    if (tVal != null) {
      return tVal.getThresholdNameShort();
    }
    return "";
  }

  @XmlTransient
  public String getTonerOrderThresholdId() {
    // Same device, group, config chain as getTonerOrderThresholdValue but returns the id, and has
    // no sub-agent shortcut.
    String tId = tonerThresholdId;
    if (tId.equals(String.valueOf(-1))) {
      DeviceGroup group = getGroup();
      if (group != null) {
        tId = group.tonerThresholdId;
      }
    }
    if (tId.equals(String.valueOf(-1))) {
      tId = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTonerThresholdId();
    }
    return tId;
  }

  @XmlTransient
  public TonerThresholdValue getTonerOrderPackThresholdValue() {
    // Pack thresholds are not resolved on a sub-agent; callers get null.
    if (AgentManager.getInstance().isSubAgent()) {
      return null;
    }    
    // Same "-1" chain as the order threshold, using tonerPackThresholdId of the device and group
    // and getTonerPackThresholdId of the config.
    String tId = tonerPackThresholdId;
    if (tId.equals(String.valueOf(-1))) {
      DeviceGroup group = getGroup();
      if (group != null) {
        tId = group.tonerPackThresholdId;
      }
    }
    if (tId.equals(String.valueOf(-1))) {
      tId = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTonerPackThresholdId();
    }
    return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTonerThresholdValue(tId);
  }

  @XmlTransient
  public String getTonerOrderPackThresholdId() {
    // Returns null on a sub-agent, so callers must handle a null id.
    if (AgentManager.getInstance().isSubAgent()) {
      return null;
    }        
    String tId = tonerPackThresholdId;
    if (tId.equals(String.valueOf(-1))) {
      DeviceGroup group = getGroup();
      if (group != null) {
        tId = group.tonerPackThresholdId;
      }
    }
    if (tId.equals(String.valueOf(-1))) {
      tId = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTonerPackThresholdId();
    }
    return tId;
  }

  public String getTonerPackThresholdName() {
    // Gives "" on a sub-agent as well, since the value lookup returns null there.
    TonerThresholdValue tVal = getTonerOrderPackThresholdValue();
    if (tVal != null) {
      return tVal.getThresholdNameShort();
    }
    return "";
  }

  @XmlTransient
  public TonerThresholdValue getTonerChangeThresholdValue() {
    // Returns null on a sub-agent; otherwise the "-1" chain runs through tonerChangeThresholdId of
    // device and group and then the config default.
    if (AgentManager.getInstance().isSubAgent()) {
      return null;
    }        
    String tId = tonerChangeThresholdId;
    if (tId.equals(String.valueOf(-1))) {
      DeviceGroup group = getGroup();
      if (group != null) {
        tId = group.tonerChangeThresholdId;
      }
    }
    if (tId.equals(String.valueOf(-1))) {
      tId = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTonerChangeThresholdId();
    }
    return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTonerThresholdValue(tId);
  }

  @XmlTransient
  public String getChangeThresholdId() {
    // Id counterpart of getTonerChangeThresholdValue with the same sub-agent null.
    if (AgentManager.getInstance().isSubAgent()) {
      return null;
    }        
    String tId = tonerChangeThresholdId;
    if (tId.equals(String.valueOf(-1))) {
      DeviceGroup group = getGroup();
      if (group != null) {
        tId = group.tonerChangeThresholdId;
      }
    }
    if (tId.equals(String.valueOf(-1))) {
      tId = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTonerChangeThresholdId();
    }
    return tId;
  }

  @XmlTransient
  public boolean isDoCounterClearing() {
    // Decision order: sub-agent gives false, counters not fetched gives false, then the device's
    // yes/no, the group's yes/no, and finally the notification config. Example: device
    // systemDefault, group no gives false without reading the config.
    if (AgentManager.getInstance().isSubAgent()) {
      return false;
    }
    if (!isFetchCounters()) {
      return false;
    }
    if (doCounterClearing == FetchTypes.yes.getValue()) {
      return true;
    }
    if (doCounterClearing == FetchTypes.no.getValue()) {
      return false;
    }
    DeviceGroup group = getGroup();
    if (group != null) {
      if (group.doCounterClearing == FetchTypes.yes.getValue()) {
        return true;
      }
      if (group.doCounterClearing == FetchTypes.no.getValue()) {
        return false;
      }
    }
    return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoCounterClearing();
  }

  @XmlTransient
  public boolean isDoCounterNotification() {
    // Same decision order as isDoCounterClearing, using the doCounterNotification settings.
    if (AgentManager.getInstance().isSubAgent()) {
      return false;
    }
    if (!isFetchCounters()) {
      return false;
    }
    if (doCounterNotification == FetchTypes.yes.getValue()) {
      return true;
    }
    if (doCounterNotification == FetchTypes.no.getValue()) {
      return false;
    }
    DeviceGroup group = getGroup();
    if (group != null) {
      if (group.doCounterNotification == FetchTypes.yes.getValue()) {
        return true;
      }
      if (group.doCounterNotification == FetchTypes.no.getValue()) {
        return false;
      }
    }
    return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoCounterNotification();
  }

  @XmlTransient
  public boolean isDoContingentNotification() {
    // Same decision order, gated on isFetchCounters, using the contingent notification settings.
    if (AgentManager.getInstance().isSubAgent()) {
      return false;
    }
    if (!isFetchCounters()) {
      return false;
    }
    if (doContingentNotification == FetchTypes.yes.getValue()) {
      return true;
    }
    if (doContingentNotification == FetchTypes.no.getValue()) {
      return false;
    }
    DeviceGroup group = getGroup();
    if (group != null) {
      if (group.doContingentNotification == FetchTypes.yes.getValue()) {
        return true;
      }
      if (group.doContingentNotification == FetchTypes.no.getValue()) {
        return false;
      }
    }
    return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoContingentNotification();
  }

  @XmlTransient
  public boolean isDoContingentClearingNotification() {
    // Same decision order, gated on isFetchCounters, using the contingent clearing notification
    // settings.
    if (AgentManager.getInstance().isSubAgent()) {
      return false;
    }
    if (!isFetchCounters()) {
      return false;
    }
    if (doContingentClearingNotification == FetchTypes.yes.getValue()) {
      return true;
    }
    if (doContingentClearingNotification == FetchTypes.no.getValue()) {
      return false;
    }
    DeviceGroup group = getGroup();
    if (group != null) {
      if (group.doContingentClearingNotification == FetchTypes.yes.getValue()) {
        return true;
      }
      if (group.doContingentClearingNotification == FetchTypes.no.getValue()) {
        return false;
      }
    }
    return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoContingentClearingNotification();
  }

  @XmlTransient
  public boolean isDoContingentWarning() {
    // Same decision order, gated on isFetchCounters, using the contingent warning settings.
    if (AgentManager.getInstance().isSubAgent()) {
      return false;
    }
    if (!isFetchCounters()) {
      return false;
    }
    if (doContingentWarning == FetchTypes.yes.getValue()) {
      return true;
    }
    if (doContingentWarning == FetchTypes.no.getValue()) {
      return false;
    }
    DeviceGroup group = getGroup();
    if (group != null) {
      if (group.doContingentWarning == FetchTypes.yes.getValue()) {
        return true;
      }
      if (group.doContingentWarning == FetchTypes.no.getValue()) {
        return false;
      }
    }
    return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoContingentWarning();
  }

  @XmlTransient
  public boolean isDoSuppliesOrdering() {
    // Gated on isFetchTonerLevels instead of counters; then device, group and config decide in
    // that order.
    if (AgentManager.getInstance().isSubAgent()) {
      return false;
    }
    if (!isFetchTonerLevels()) {
      return false;
    }
    if (doSuppliesOrdering == FetchTypes.yes.getValue()) {
      return true;
    }
    if (doSuppliesOrdering == FetchTypes.no.getValue()) {
      return false;
    }
    DeviceGroup group = getGroup();
    if (group != null) {
      if (group.doSuppliesOrdering == FetchTypes.yes.getValue()) {
        return true;
      }
      if (group.doSuppliesOrdering == FetchTypes.no.getValue()) {
        return false;
      }
    }
    return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoSuppliesOrdering();
  }

  @XmlTransient
  public boolean isDoSuppliesPackOrdering() {
    // Same order as isDoSuppliesOrdering, using the pack ordering settings.
    if (AgentManager.getInstance().isSubAgent()) {
      return false;
    }
    if (!isFetchTonerLevels()) {
      return false;
    }
    if (doSuppliesPackOrdering == FetchTypes.yes.getValue()) {
      return true;
    }
    if (doSuppliesPackOrdering == FetchTypes.no.getValue()) {
      return false;
    }
    DeviceGroup group = getGroup();
    if (group != null) {
      if (group.doSuppliesPackOrdering == FetchTypes.yes.getValue()) {
        return true;
      }
      if (group.doSuppliesPackOrdering == FetchTypes.no.getValue()) {
        return false;
      }
    }
    return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoSuppliesPackOrdering();
  }

  @XmlTransient
  public boolean isDoSuppliesOrderNotification() {
    // Needs ordering and order notification together at each level. A level returns true only when
    // both are yes, returns false when either is no, and otherwise defers. Example: device
    // ordering yes with notification systemDefault matches none of the device checks and goes on
    // to the group; with no group the result is config ordering AND config notification.
    if (AgentManager.getInstance().isSubAgent()) {
      return false;
    }
    if (!isFetchTonerLevels()) {
      return false;
    }
    if (doSuppliesOrdering == FetchTypes.yes.getValue() && doSuppliesOrderNotification == FetchTypes.yes.getValue()) {
      return true;
    }
    if (doSuppliesOrdering == FetchTypes.no.getValue()) {
      return false;
    }
    if (doSuppliesOrderNotification == FetchTypes.no.getValue()) {
      return false;
    }
    DeviceGroup group = getGroup();
    if (group != null) {
      if (group.doSuppliesOrdering == FetchTypes.yes.getValue() && group.doSuppliesOrderNotification == FetchTypes.yes.getValue()) {
        return true;
      }
      if (group.doSuppliesOrdering == FetchTypes.no.getValue()) {
        return false;
      }
      if (group.doSuppliesOrderNotification == FetchTypes.no.getValue()) {
        return false;
      }
    }
    return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoSuppliesOrdering()
            && AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoSuppliesOrderNotification();
  }

  @XmlTransient
  public boolean isDoSuppliesNotification() {
    // Gated on isFetchTonerLevels, then device, group and config decide in turn.
    if (AgentManager.getInstance().isSubAgent()) {
      return false;
    }
    if (!isFetchTonerLevels()) {
      return false;
    }
    if (doSuppliesNotification == FetchTypes.yes.getValue()) {
      return true;
    }
    if (doSuppliesNotification == FetchTypes.no.getValue()) {
      return false;
    }
    DeviceGroup group = getGroup();
    if (group != null) {
      if (group.doSuppliesNotification == FetchTypes.yes.getValue()) {
        return true;
      }
      if (group.doSuppliesNotification == FetchTypes.no.getValue()) {
        return false;
      }
    }
    return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoSuppliesNotification();
  }

  @XmlTransient
  public boolean isDoSuppliesChangeNotification() {
    // Same shape as isDoSuppliesNotification for supply change notifications.
    if (AgentManager.getInstance().isSubAgent()) {
      return false;
    }
    if (!isFetchTonerLevels()) {
      return false;
    }
    if (doSuppliesChangeNotification == FetchTypes.yes.getValue()) {
      return true;
    }
    if (doSuppliesChangeNotification == FetchTypes.no.getValue()) {
      return false;
    }
    DeviceGroup group = getGroup();
    if (group != null) {
      if (group.doSuppliesChangeNotification == FetchTypes.yes.getValue()) {
        return true;
      }
      if (group.doSuppliesChangeNotification == FetchTypes.no.getValue()) {
        return false;
      }
    }
    return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoSuppliesChangeNotification();
  }

  @XmlTransient
  public boolean isDoSuppliesChangeRequests() {
    // Same shape for supply change requests.
    if (AgentManager.getInstance().isSubAgent()) {
      return false;
    }
    if (!isFetchTonerLevels()) {
      return false;
    }
    if (doSuppliesChangeRequests == FetchTypes.yes.getValue()) {
      return true;
    }
    if (doSuppliesChangeRequests == FetchTypes.no.getValue()) {
      return false;
    }
    DeviceGroup group = getGroup();
    if (group != null) {
      if (group.doSuppliesChangeRequests == FetchTypes.yes.getValue()) {
        return true;
      }
      if (group.doSuppliesChangeRequests == FetchTypes.no.getValue()) {
        return false;
      }
    }
    return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoSuppliesChangeRequests();
  }

  @XmlTransient
  public boolean isDoTicketNotification() {
    // Unlike the other notification switches, this one is not gated on any fetch setting.
    if (AgentManager.getInstance().isSubAgent()) {
      return false;
    }
    if (doTicketNotification == FetchTypes.yes.getValue()) {
      return true;
    }
    if (doTicketNotification == FetchTypes.no.getValue()) {
      return false;
    }
    DeviceGroup group = getGroup();
    if (group != null) {
      if (group.doTicketNotification == FetchTypes.yes.getValue()) {
        return true;
      }
      if (group.doTicketNotification == FetchTypes.no.getValue()) {
        return false;
      }
    }
    return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoTicketNotification();
  }

  // No device or group setting exists; only the notification config decides, and a sub-agent
  // always gets false.
  @XmlTransient
  public boolean isDoTrayLevelNotification() {
    if (AgentManager.getInstance().isSubAgent()) {
      return false;
    }
    return AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isDoTrayLevelNotification();
  }

  @XmlTransient
  public SupplyEventLevels getSuppressedEvenLevel() {
    // -1 inherits: the group's level when it is not -1, else the event config's level.
    if (suppressedEventsLevel != -1) {
      return SupplyEventLevels.get(suppressedEventsLevel);
    } else {
      DeviceGroup group = this.getGroup();
      if (group != null && group.suppressedEventsLevel != -1) {
        return SupplyEventLevels.get(group.suppressedEventsLevel);
      }
    }
    return SupplyEventLevels.get(AgentManager.getInstance().getConfigHandler(agentId).getEventConfig().getSuppressedEventsLevel());
  }

  @XmlTransient
  public SupplyEventLevels getInconsistentEvenLevel() {
    // Same device, group, event config order for the inconsistent-events level.
    if (inconsistentEventsLevel != -1) {
      return SupplyEventLevels.get(inconsistentEventsLevel);
    } else {
      DeviceGroup group = this.getGroup();
      if (group != null && group.inconsistentEventsLevel != -1) {
        return SupplyEventLevels.get(group.inconsistentEventsLevel);
      }
    }
    return SupplyEventLevels.get(AgentManager.getInstance().getConfigHandler(agentId).getEventConfig().getInconsistentEventsLevel());
  }

  // False without a PrintDevice. Otherwise ORs the contingent checks of the device, group and
  // agent contracts; |= evaluates all three instead of stopping at the first true.
  public boolean hasContract() throws Exception {
    if (printDevice == null) {
      return false;
    }
    boolean result = printDevice.contract.hasContingent();
    DeviceGroup group = this.getGroup();
    if (group != null) {
      result |= group.contract.hasContingent();
    }
    result |= AgentManager.getInstance().getDeviceHandler(agentId).getContract().hasContingent();
    return result;
  }

  @XmlTransient
  public Contract getContract() throws Exception {
    // Returns the first contract with a contingent in the order device, group, agent, or null when
    // none has one or there is no PrintDevice.
    if (printDevice == null) {
      return null;
    }
    if (printDevice.contract.hasContingent()) {
      return printDevice.contract;
    }
    DeviceGroup group = this.getGroup();
    if (group != null && group.contract.hasContingent()) {
      return group.contract;
    }
    if (AgentManager.getInstance().getDeviceHandler(agentId).getContract().hasContingent()) {
      return AgentManager.getInstance().getDeviceHandler(agentId).getContract();
    }
    return null;
  }

  // The device's own contract, whether or not it has a contingent.
  @XmlTransient
  public Contract getDeviceContract() {
    if (printDevice == null) {
      return null;
    }
    return printDevice.contract;
  }

  @XmlTransient
  public boolean isFetchTonerLevels() {
    // The final fallback is the tracking config's supplies-level switch, not the notification
    // config.
    if (fetchTonerLevels == FetchTypes.yes.getValue()) {
      return true;
    }
    if (fetchTonerLevels == FetchTypes.no.getValue()) {
      return false;
    }
    DeviceGroup group = getGroup();
    if (group != null) {
      if (group.fetchTonerLevels == FetchTypes.yes.getValue()) {
        return true;
      }
      if (group.fetchTonerLevels == FetchTypes.no.getValue()) {
        return false;
      }
    }
    return AgentManager.getInstance().getConfigHandler(agentId).getTrackingConfig().isTrackSuppliesLevels();
  }

  @XmlTransient
  public boolean isFetchCounters() {
    // Falls back to the tracking config's counter switch; the counter-related do* methods depend
    // on this result.
    if (fetchCounters == FetchTypes.yes.getValue()) {
      return true;
    }
    if (fetchCounters == FetchTypes.no.getValue()) {
      return false;
    }
    DeviceGroup group = getGroup();
    if (group != null) {
      if (group.fetchCounters == FetchTypes.yes.getValue()) {
        return true;
      }
      if (group.fetchCounters == FetchTypes.no.getValue()) {
        return false;
      }
    }
    return AgentManager.getInstance().getConfigHandler(agentId).getTrackingConfig().isTrackCounters();
  }

  @XmlTransient
  public boolean isFetchColorLevelCounters() {
    // Device, group, then tracking config's color-level-counter switch.
    if (fetchColorLevelCounters == FetchTypes.yes.getValue()) {
      return true;
    }
    if (fetchColorLevelCounters == FetchTypes.no.getValue()) {
      return false;
    }
    DeviceGroup group = getGroup();
    if (group != null) {
      if (group.fetchColorLevelCounters == FetchTypes.yes.getValue()) {
        return true;
      }
      if (group.fetchColorLevelCounters == FetchTypes.no.getValue()) {
        return false;
      }
    }
    return AgentManager.getInstance().getConfigHandler(agentId).getTrackingConfig().isTrackColorLevelCounters();
  }

  @XmlTransient
  public boolean isFetchExtendedCounters() {
    // Device, group, then tracking config's extended-counter switch.
    if (fetchExtendedCounters == FetchTypes.yes.getValue()) {
      return true;
    }
    if (fetchExtendedCounters == FetchTypes.no.getValue()) {
      return false;
    }
    DeviceGroup group = getGroup();
    if (group != null) {
      if (group.fetchExtendedCounters == FetchTypes.yes.getValue()) {
        return true;
      }
      if (group.fetchExtendedCounters == FetchTypes.no.getValue()) {
        return false;
      }
    }
    return AgentManager.getInstance().getConfigHandler(agentId).getTrackingConfig().isTrackExtendedCounters();
  }

  @JsonProperty
  public boolean colorLevelCountersEnabled() {
    return isFetchColorLevelCounters();
  }

  @JsonProperty
  public boolean extendedCountersEnabled() {
    return isFetchExtendedCounters();
  }

  @XmlTransient
  public boolean isFetchTrays() {
    // Device, group, then the tracking config's tray switch.
    if (fetchTrays == FetchTypes.yes.getValue()) {
      return true;
    }
    if (fetchTrays == FetchTypes.no.getValue()) {
      return false;
    }
    DeviceGroup group = getGroup();
    if (group != null) {
      if (group.fetchTrays == FetchTypes.yes.getValue()) {
        return true;
      }
      if (group.fetchTrays == FetchTypes.no.getValue()) {
        return false;
      }
    }
    return AgentManager.getInstance().getConfigHandler(agentId).getTrackingConfig().isTrackTrays();
  }

  @XmlTransient
  public boolean isFetchCovers() {
    // Device, group, then the tracking config's cover switch.
    if (fetchCovers == FetchTypes.yes.getValue()) {
      return true;
    }
    if (fetchCovers == FetchTypes.no.getValue()) {
      return false;
    }
    DeviceGroup group = getGroup();
    if (group != null) {
      if (group.fetchCovers == FetchTypes.yes.getValue()) {
        return true;
      }
      if (group.fetchCovers == FetchTypes.no.getValue()) {
        return false;
      }
    }
    return AgentManager.getInstance().getConfigHandler(agentId).getTrackingConfig().isTrackCovers();
  }

  @XmlTransient
  public boolean isFetchAlerts() {
    // Device, group, then the tracking config's alert switch.
    if (fetchAlerts == FetchTypes.yes.getValue()) {
      return true;
    }
    if (fetchAlerts == FetchTypes.no.getValue()) {
      return false;
    }
    DeviceGroup group = getGroup();
    if (group != null) {
      if (group.fetchAlerts == FetchTypes.yes.getValue()) {
        return true;
      }
      if (group.fetchAlerts == FetchTypes.no.getValue()) {
        return false;
      }
    }
    return AgentManager.getInstance().getConfigHandler(agentId).getTrackingConfig().isTrackAlerts();
  }

  @XmlTransient
  public boolean isFetchStatus() {
    // Device, group, then the tracking config's status switch.
    if (fetchStatus == FetchTypes.yes.getValue()) {
      return true;
    }
    if (fetchStatus == FetchTypes.no.getValue()) {
      return false;
    }
    DeviceGroup group = getGroup();
    if (group != null) {
      if (group.fetchStatus == FetchTypes.yes.getValue()) {
        return true;
      }
      if (group.fetchStatus == FetchTypes.no.getValue()) {
        return false;
      }
    }
    return AgentManager.getInstance().getConfigHandler(agentId).getTrackingConfig().isTrackStatus();
  }

  @XmlTransient
  public SnmpSetting getSnmpSetting() {
    String sId = snmpConfigId;
    // When the device id is "-1" the current group is tried, or the pre-group if groupId gives no
    // group. If neither yields an id, "-1" itself is passed to getSetting.
    if (sId.equals(String.valueOf(-1))) {
      DeviceGroup group = getGroup();
      if (group == null) {
        group = getPreGroup();
      }
      if (group != null) {
        sId = group.snmpConfigId;
      }
    }
    return AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getSetting(sId);
  }

  @XmlTransient
  public AlertHandlingSet getAlertSet() {
    // Alert handling sets are not resolved on a sub-agent.
    if (AgentManager.getInstance().isSubAgent()) {
      return null;
    }
    String sId = alertSetId;
    if (sId.equals(String.valueOf(-1))) {
      DeviceGroup group = getGroup();
      if (group != null) {
        sId = group.alertSetId;
      }
    }
    // A still-unresolved id picks a set by manufacturer first; the general default is used only
    // when no manufacturer set exists.
    if (sId.equals(String.valueOf(-1))) {
      AlertHandlingSet set = AgentManager.getInstance().getAlertHandler(agentId).getAlertHandlingSets().getManufacturerDefault(manufacturer);
      if (set == null) {
        set = AgentManager.getInstance().getAlertHandler(agentId).getAlertHandlingSets().getDefault();
      }
      return set;
    }
    return AgentManager.getInstance().getAlertHandler(agentId).getAlertHandlingSets().getById(sId);
  }

  @XmlTransient
  public AlertFilterSet getAlertFilterSet() {
    // Chosen by manufacturer only; null on a sub-agent.
    if (AgentManager.getInstance().isSubAgent()) {
      return null;
    }
    return AgentManager.getInstance().getAlertHandler(agentId).getAlertFilterSets().get(manufacturer);
  }

  @XmlTransient
  public AlertLocationSet getAlertLocationSet() {
    // Chosen by manufacturer only, with no sub-agent check.
    return AlertLocations.getAlertLocationSets().get(manufacturer);
  }

  @XmlTransient
  public RecipientGroupList getContingentNotificationRecipientGroups() throws InterruptedException {
    // Device id, then group id, then the notification config's id; the final id goes to the
    // contact handler whatever its value.
    String gId = contingentNotificationRecipientGroupId;
    if (gId.equals(String.valueOf(-1))) {
      DeviceGroup group = getGroup();
      if (group != null) {
        gId = group.contingentNotificationRecipientGroupId;
      }
    }
    if (gId.equals(String.valueOf(-1))) {
      gId = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getContingentNotificationRecipientGroupId();
    }
    return AgentManager.getInstance().getContactHandler(agentId).getRecipientGroups(gId);
  }

  @XmlTransient
  public RecipientGroupList getContingentClearingNotificationRecipientGroups() throws InterruptedException {
    // Same three-step id chain for contingent clearing recipients.
    String gId = contingentClearingNotificationRecipientGroupId;
    if (gId.equals(String.valueOf(-1))) {
      DeviceGroup group = getGroup();
      if (group != null) {
        gId = group.contingentClearingNotificationRecipientGroupId;
      }
    }
    if (gId.equals(String.valueOf(-1))) {
      gId = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getContingentClearingNotificationRecipientGroupId();
    }
    return AgentManager.getInstance().getContactHandler(agentId).getRecipientGroups(gId);
  }

  @XmlTransient
  public RecipientGroupList getContingentWarningRecipientGroups() throws InterruptedException {
    // Same three-step id chain for contingent warning recipients.
    String gId = contingentWarningRecipientGroupId;
    if (gId.equals(String.valueOf(-1))) {
      DeviceGroup group = getGroup();
      if (group != null) {
        gId = group.contingentWarningRecipientGroupId;
      }
    }
    if (gId.equals(String.valueOf(-1))) {
      gId = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getContingentWarningRecipientGroupId();
    }
    return AgentManager.getInstance().getContactHandler(agentId).getRecipientGroups(gId);
  }

  @XmlTransient
  public RecipientGroupList getCounterNotificationRecipientGroups() throws InterruptedException {
    // Same three-step id chain for counter notification recipients.
    String gId = counterNotificationRecipientGroupId;
    if (gId.equals(String.valueOf(-1))) {
      DeviceGroup group = getGroup();
      if (group != null) {
        gId = group.counterNotificationRecipientGroupId;
      }
    }
    if (gId.equals(String.valueOf(-1))) {
      gId = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getCounterNotificationRecipientGroupId();
    }
    return AgentManager.getInstance().getContactHandler(agentId).getRecipientGroups(gId);
  }

  @XmlTransient
  public RecipientGroupList getCounterClearingRecipientGroups() throws InterruptedException {
    // Same three-step id chain for counter clearing recipients.
    String gId = counterClearingRecipientGroupId;
    if (gId.equals(String.valueOf(-1))) {
      DeviceGroup group = getGroup();
      if (group != null) {
        gId = group.counterClearingRecipientGroupId;
      }
    }
    if (gId.equals(String.valueOf(-1))) {
      gId = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getCounterClearingRecipientGroupId();
    }
    return AgentManager.getInstance().getContactHandler(agentId).getRecipientGroups(gId);
  }

  @XmlTransient
  public RecipientGroupList getSuppliesNotificationRecipientGroups() throws InterruptedException {
    // Same three-step id chain for supplies notification recipients.
    String gId = suppliesNotificationRecipientGroupId;
    if (gId.equals(String.valueOf(-1))) {
      DeviceGroup group = getGroup();
      if (group != null) {
        gId = group.suppliesNotificationRecipientGroupId;
      }
    }
    if (gId.equals(String.valueOf(-1))) {
      gId = AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getSuppliesNotificationRecipientGroupId();
    }
    return AgentManager.getInstance().getContactHandler(agentId).getRecipientGroups(gId);
  }

  @XmlTransient
  public RecipientGroupList getServiceGroups() throws InterruptedException {
    // Only device and group are consulted; a remaining "-1" goes to getServiceGroups together with
    // false.
    String gId = serviceGroupId;
    if (gId.equals(String.valueOf(-1))) {
      DeviceGroup group = getGroup();
      if (group != null) {
        gId = group.serviceGroupId;
      }
    }
    return AgentManager.getInstance().getContactHandler(agentId).getServiceGroups(gId, false);
  }

  @XmlTransient
  public RecipientGroupList getManagerGroups() throws InterruptedException {
    // Only device and group are consulted before the contact handler is asked.
    String gId = managerGroupId;
    if (gId.equals(String.valueOf(-1))) {
      DeviceGroup group = getGroup();
      if (group != null) {
        gId = group.managerGroupId;
      }
    }
    return AgentManager.getInstance().getContactHandler(agentId).getManagerGroups(gId, false);
  }

  @XmlTransient
  public RecipientGroup getFirstManagerGroup() throws InterruptedException {
    // First entry of the resolved manager groups, or null when the list is empty.
    RecipientGroupList list = getManagerGroups();
    if (list.size() == 0) {
      return null;
    } else {
      return list.get(0);
    }
  }

  @XmlTransient
  public RecipientGroupList getSupplyGroups() throws InterruptedException {
    // Device, then group; whether the default supplies group is included comes from the
    // notification config.
    String gId = supplyGroupId;
    if (gId.equals(String.valueOf(-1))) {
      DeviceGroup group = getGroup();
      if (group != null) {
        gId = group.supplyGroupId;
      }
    }
    return AgentManager.getInstance().getContactHandler(agentId).getSupplyGroups(
            gId, AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().isIncSuppliesDefaultGoup());
  }

  @XmlTransient
  public Contact getContact() throws InterruptedException {
    // Device id, then group id. A remaining "-1", or an id with no matching location, both fall
    // back to the agent's customer contact, so null is returned only if the handler gives none.
    String cId = contactId;
    if (cId.equals(String.valueOf(-1))) {
      DeviceGroup group = getGroup();
      if (group != null) {
        cId = group.contactId;
      }
    }
    if (cId.equals(String.valueOf(-1))) {
      return AgentManager.getInstance().getContactHandler(agentId).getCustomer();
    }
    Contact c = AgentManager.getInstance().getContactHandler(agentId).getLocations().getById(cId);
    if (c == null) {
      c = AgentManager.getInstance().getContactHandler(agentId).getCustomer();
    }
    return c;
  }

  public void updateTimestamp() {
    // Marks the record as changed now and flags it for persisting.
    recordTimestamp = new Timestamp(new Date().getTime());
    needsPersist = true;
  }

  public void updateMaxTimestamp(Timestamp timestamp) {
    // Only moves the timestamp forward: with a record at 10:05, passing 10:00 changes nothing and
    // 10:10 replaces it. A null record timestamp always takes the value.
    if (recordTimestamp == null || recordTimestamp.before(timestamp)) {
      recordTimestamp = timestamp;
      needsPersist = true;
    }
  }

  // Stamps the device and every child record (toners, their levels, console, counters, trays,
  // covers, alerts) with fresh timestamps, making each look newer than any earlier sync.
  public void updateAllTimestamps() {
    recordTimestamp = new Timestamp(new Date().getTime());
    needsPersist = true;
    if (printDevice != null) {
      for (Toner toner : printDevice.toners) {
        toner.updateTimestamp();
        for (TonerLevel level : toner.tonerLevels) {
          level.updateTimestamp();
        }
      }
      printDevice.console.updateTimestamp();
      for (PrintCounter counter : printDevice.counters) {
        counter.updateTimestamp();
      }
      for (OutputTray tray : printDevice.outputTrays) {
        tray.updateTimestamp();
      }
      for (InputTray tray : printDevice.inputTrays) {
        tray.updateTimestamp();
      }
      for (Cover tray : printDevice.covers) {
        tray.updateTimestamp();
      }
      for (DeviceAlert alert : printDevice.alerts) {
        alert.updateTimestamp();
      }
    }
  }

  @XmlTransient
  public Contact getManager() throws InterruptedException {
    // Returns the first recipient of type Manager in the first manager group, or an empty new
    // Contact when there is none, so callers never receive null.
    RecipientGroup g = getFirstManagerGroup();
    Contact c = new Contact();
    if (g != null) {
      for (Contact r : g.getRecipients()) {
        if (r.contactType == ContactTypes.Manager.getValue()) {
          c = r;
          break;
        }
      }
    }
    return c;
  }

  public boolean needsLicense() {
    // A license is used only for devices that are both managed and set to use one.
    return managed && useLicense;
  }

  public void clearCounters() throws Exception {
    if (printDevice != null) {
      // Deletes the stored counters before clearing the in-memory list; if the store call throws,
      // the list is left intact.
      AgentManager.getInstance().getStoreHandler(this.agentId).deleteCounters(this, true);
      printDevice.counters.clear();
    }
  }

  // Light merge under this device's write lock. This device takes the scanned address, host name,
  // description, reachability and optionally manufacturer and model. The scanned device receives
  // this device's license flags, id, supply and counter lists, console, version info, update times
  // and status. Both objects need a PrintDevice, and hostName must not be null.
  public void updateScannedDataShort(NetworkDevice device) throws Exception {
    getWriteLock();
    try {
      // take the scanned host name if the current one is only the IP address or replacing is allowed
      if (hostName.equals(ipAddress) || AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig().isAllowHostnameReplace()) {
        hostName = device.hostName;
      }
      ipAddress = device.ipAddress;
      // Manufacturer and model change only when the config allows model updates and the scanned
      // manufacturer is non-empty and does not contain "linux" in any case. Non-empty
      // cmanufacturer or cmodel still win over the scanned values.
      if (AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().isAllowModelUpdateOnScan()) {
        if (!StringUtils.isNullOrEmpty(device.manufacturer) && !device.manufacturer.toLowerCase().contains("linux")) {
          manufacturer = device.manufacturer;
          if (!StringUtils.isNullOrEmpty(cmanufacturer)) {
            manufacturer = cmanufacturer;
          }
          model = device.model;
          if (!StringUtils.isNullOrEmpty(cmodel)) {
            model = cmodel;
          }
        }
      }
      deviceDescription = device.deviceDescription;
      isReachable = device.isReachable;
      device.managed = managed;
      device.useLicense = useLicense;
      device.hasLicense = hasLicense;
      // Gives the scanned device and its children this device's id.
      device.updateDeviceId(deviceId);
      // The lists are handed over by reference, so afterwards both devices share the same toner
      // and counter list objects.
      device.printDevice.toners = printDevice.toners;
      device.printDevice.counters = printDevice.counters;
      device.printDevice.console = printDevice.console;
      device.printDevice.firmwareVersion = printDevice.firmwareVersion;
      device.printDevice.clientName = printDevice.clientName;
      device.printDevice.clientVersion = printDevice.clientVersion;
      device.printDevice.lastCounterUpdate = printDevice.lastCounterUpdate;
      device.printDevice.lastTonerUpdate = printDevice.lastTonerUpdate;
      device.printDevice.lastTonerLevelUpdate = printDevice.lastTonerLevelUpdate;
      device.printDevice.lastInputTrayLevelUpdate = printDevice.lastInputTrayLevelUpdate;
      device.printDevice.lastOutputTrayLevelUpdate = printDevice.lastOutputTrayLevelUpdate;
      device.printDevice.lastCoverStatusUpdate = printDevice.lastCoverStatusUpdate;
      device.printDevice.lastDeviceStatusUpdate = printDevice.lastDeviceStatusUpdate;
      device.printDevice.lastAlertsUpdate = printDevice.lastAlertsUpdate;
      device.printDevice.printerStatus = printDevice.printerStatus;
      device.printDevice.deviceStatus = printDevice.deviceStatus;
      device.printDevice.errorStatus = printDevice.errorStatus;
      device.trackingWarningFlags = trackingWarningFlags;
    } finally {
      releaseWriteLock();
    }
  }

  // Full merge of a scan result under this device's write lock. It copies identity, status and
  // update times, adds the newest counter, and adds toner levels to matching toners while adopting
  // unknown toners. Trays and covers are updated or adopted by index. Both devices need a
  // PrintDevice, and name and hostName must not be null.
  public void updateScannedData(NetworkDevice device) throws Exception {
    Logger log = LogHandler.getHandler(LogManager.logger).logSnmp;
    // Logs for SCLocalAgent devices go to the local-agent logger when it exists, else to the SNMP
    // logger.
    if (device.deviceType == DeviceTypes.SCLocalAgent.getValue() && LogHandler.getHandler(LogManager.logger).logLocalAgent != null) {
      log = LogHandler.getHandler(LogManager.logger).logLocalAgent;
    }
    getWriteLock();
    try {
      // The scanned name replaces the current one only when the current name is just the IP
      // address or the network config allows SNMP name replacement.
      if (name.equals(ipAddress) || AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig().isAllowSnmpNameReplace()) {
        name = device.name;
      }
      // take the scanned host name if the current one is only the IP address or replacing is allowed
      if (hostName.equals(ipAddress) || AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig().isAllowHostnameReplace()) {
        hostName = device.hostName;
      }
      ipAddress = device.ipAddress;
      if (AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().isAllowModelUpdateOnScan()) {
        if (!StringUtils.isNullOrEmpty(device.manufacturer) && !device.manufacturer.toLowerCase().contains("linux")) {
          manufacturer = device.manufacturer;
          if (!StringUtils.isNullOrEmpty(cmanufacturer)) {
            manufacturer = cmanufacturer;
          }
          model = device.model;
          if (!StringUtils.isNullOrEmpty(cmodel)) {
            model = cmodel;
          }
        }
      }
      deviceDescription = device.deviceDescription;
      printDevice.firmwareVersion = device.printDevice.firmwareVersion;
      printDevice.clientName = device.printDevice.clientName;
      printDevice.clientVersion = device.printDevice.clientVersion;
      printDevice.lastCounterUpdate = device.printDevice.lastCounterUpdate;
      printDevice.lastTonerUpdate = device.printDevice.lastTonerUpdate;
      printDevice.lastTonerLevelUpdate = device.printDevice.lastTonerLevelUpdate;
      printDevice.lastInputTrayLevelUpdate = device.printDevice.lastInputTrayLevelUpdate;
      printDevice.lastOutputTrayLevelUpdate = device.printDevice.lastOutputTrayLevelUpdate;
      printDevice.lastCoverStatusUpdate = device.printDevice.lastCoverStatusUpdate;
      printDevice.lastDeviceStatusUpdate = device.printDevice.lastDeviceStatusUpdate;
      printDevice.lastAlertsUpdate = device.printDevice.lastAlertsUpdate;
      printDevice.console = device.printDevice.console;
      printDevice.printerStatus = device.printDevice.printerStatus;
      printDevice.deviceStatus = device.printDevice.deviceStatus;
      printDevice.errorStatus = device.printDevice.errorStatus;
      trackingWarningFlags = device.trackingWarningFlags;
      deviceType = device.deviceType;
      isReachable = device.isReachable;
      // Contact, location and operator come from the scan only when the SNMP config allows
      // overwriting, since otherwise they may hold values edited by hand.
      if (AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().isAllowDataOverwrite()) {
        contact = device.contact;
        location = device.location;
        printDevice.operator = device.printDevice.operator;
      }
      // Only the scan's highest counter is taken, rewritten to this device's id before it is
      // added.
      PrintCounter c = device.printDevice.counters.getMaxCounter();
      if (c != null) {
        c.updateDeviceId(deviceId);
        printDevice.counters.addMaxCounter(c);
      }
      boolean inconsistentFlag = false;
      for (Toner toner : device.printDevice.toners) {
        // Toners are matched by tonerIndex; an unknown index adopts the scanned toner object
        // itself, re-parented to this device.
        Toner myToner = printDevice.toners.getByIndex(toner.tonerIndex);
        if (myToner == null) {
          toner.updateDeviceId(deviceId);
          toner.setParent(this);
          printDevice.toners.add(toner);
        } else {
          // Only the newest level of the scanned toner is merged, and only if it has one; it is
          // rebound to this device's id and the existing toner's id.
          TonerLevel level = toner.tonerLevels.getMaxLevel();
          if (level != null) {
            level.updateDeviceId(deviceId);
            level.updateTonerId(myToner.tonerId);
            // An interpolated level has its tonerLevel reset to -2 before calcTonerLevel
            // recomputes it.
            if (level.interpolated) {
              level.tonerLevel = -2;
            }
            // The device definition is looked up with the agent id of the current configuration,
            // not this device's agentId.
            DeviceDefinition definition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(this);
            level.calcTonerLevel(definition, myToner);
            // Result 2 means the level was inconsistent and is logged as a warning and flagged.
            // Result 3 means a possible supply change is being waited for, so it is logged and the
            // scanned toner's timestamp is touched. Any other result updates the supply
            // description when the toner reports a change.
            int addRes = myToner.tonerLevels.addTonerLevel(level, definition, log);
            if (addRes == 2) {
              log.warning(String.format("Received inconsistent Supply Level for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> NewLevel: %d",
                      device.name, device.ipAddress, device.manufacturer,
                      device.model, toner.tonerIndex, toner.tonerDescription,
                      toner.tonerLevels.getMaxLevel().tonerPercentLevel,
                      level.tonerPercentLevel));
              inconsistentFlag |= true;
            } else if (addRes == 3) {
              log.info(String.format("Waiting for possible Supply Change for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> NewLevel: %d, possibleChangeCount: %d -> lifeCount: %d",
                      device.name, device.ipAddress, device.manufacturer,
                      device.model, toner.tonerIndex, toner.tonerDescription,
                      toner.tonerLevels.getMaxLevel().tonerPercentLevel,
                      level.tonerPercentLevel, toner.possibleChangeLifecount, c != null ? c.lifeCount : null));
              toner.updateTimestamp();
            } else {
              if (toner.isTonerChanged) {
                SnmpCore.getInstance().updateSupplyDescription(device, null, toner, definition);
              }
            }
          }
          // The type and color data of the existing toner always follow the scan, even when no
          // level was merged.
          myToner.tonerColor = toner.tonerColor;
          myToner.tonerFillingType = toner.tonerFillingType;
          myToner.tonerType = toner.tonerType;
          myToner.tonerUnitType = toner.tonerUnitType;
        }
      }
      // Sets or clears the TonerLevelsInconsistent bit on the scanned device's flags; this
      // device's flags were already copied from the scan above.
      if (inconsistentFlag) {
        device.trackingWarningFlags |= TrackingWarningFlags.TonerLevelsInconsistent.getValue();
      } else {
        device.trackingWarningFlags &= ~TrackingWarningFlags.TonerLevelsInconsistent.getValue();
      }

      // Iterates an array snapshot of the scanned trays. New indexes are adopted with this
      // device's id, and known ones are updated in place. The level is then calculated against the
      // scanned device.
      for (InputTray tray : device.printDevice.inputTrays.toArray(new InputTray[device.printDevice.inputTrays.size()])) {
        InputTray mytray = printDevice.inputTrays.getByIndex(tray.trayIndex);
        if (mytray == null) {
          tray.updateDeviceId(deviceId);
          printDevice.inputTrays.add(tray);
          tray.calcTrayLevel(device, log);
        } else {
          mytray.update(tray);
          mytray.updateLevel(tray);
          mytray.calcTrayLevel(device, log);
        }
      }
      // Output trays follow the input tray pattern, but calcTrayLevel takes no arguments here.
      for (OutputTray tray : device.printDevice.outputTrays.toArray(new OutputTray[device.printDevice.outputTrays.size()])) {
        OutputTray mytray = printDevice.outputTrays.getByIndex(tray.trayIndex);
        if (mytray == null) {
          tray.updateDeviceId(deviceId);
          printDevice.outputTrays.add(tray);
          tray.calcTrayLevel();
        } else {
          mytray.update(tray);
          mytray.updateLevel(tray);
          mytray.calcTrayLevel();
        }
      }
      // For a known cover index only coverStatus is copied; unknown covers are adopted after their
      // id is rewritten.
      for (Cover tray : device.printDevice.covers.toArray(new Cover[device.printDevice.covers.size()])) {
        Cover mytray = printDevice.covers.getByIndex(tray.coverIndex);
        if (mytray == null) {
          tray.updateDeviceId(deviceId);
          printDevice.covers.add(tray);
        } else {
          mytray.coverStatus = tray.coverStatus;
        }
      }
    } finally {
      releaseWriteLock();
    }
  }

  public ObjectChangesList buildChangesList(NetworkDevice origDevice, String userId) throws NoSuchFieldException, SecurityException, IllegalAccessException {
    // Collects device and PrintDevice differences into one list under this device's id;
    // origDevice.printDevice must be usable by ObjectChangesList.
    ObjectChangesList changes = ObjectChangesList.buildChangesList(deviceId, origDevice, this, userId);
    ObjectChangesList.buildChangesList(changes, deviceId, origDevice.printDevice, printDevice, userId);
    return changes;
  }

  // Reconciles properties using the newest changes of each side for the device, the PrintDevice
  // and the contract, matched by id and type name. It returns true if any part changed; |= lets
  // every step run even after an earlier one reported a change.
  public boolean syncPropertyChanges(NetworkDevice origDevice, ObjectChangesList origChangeList, ObjectChangesList changedChangeList) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
    boolean changed = false;
    changed |= ObjectChangesList.syncPropertyChanges(origDevice, origChangeList.getMaxChanges(origDevice.deviceId, "NetworkDevice"),
            this, changedChangeList.getMaxChanges(deviceId, "NetworkDevice"));
    if (origDevice.printDevice != null && printDevice != null) {
      changed |= ObjectChangesList.syncPropertyChanges(origDevice.printDevice, origChangeList.getMaxChanges(origDevice.deviceId, "PrintDevice"),
              printDevice, changedChangeList.getMaxChanges(deviceId, "PrintDevice"));
      // A contract change also stamps the contract's timestamp so it is seen as newer at the next
      // sync.
      if (ObjectChangesList.syncPropertyChanges(origDevice.printDevice.contract, origChangeList.getMaxChanges(origDevice.printDevice.contract.contractId, "Contract"),
              printDevice.contract, changedChangeList.getMaxChanges(printDevice.contract.contractId, "Contract"))) {
        changed = true;
        printDevice.contract.updateTimestamp();
      }
    }
    return changed;
  }

  // Clears each toner's cached part and reinserts whatever getPart then resolves, keeping the
  // stored partId.
  public void reloadParts() throws Exception {
    if (printDevice != null) {
      for (Toner toner : printDevice.toners) {
        toner.setPart(null);
        toner.updateInsertPart(toner.getPart(), true);
      }
    }
  }

  // Single-toner form of reloadParts; the toner need not be checked against this device's list.
  public void reloadPart(Toner toner) throws Exception {
    toner.setPart(null);
    toner.updateInsertPart(toner.getPart(), true);
  }

  // Also clears partId before resolving, so the part is chosen afresh instead of from the stored
  // id.
  public void reassignParts() throws Exception {
    if (printDevice != null) {
      for (Toner toner : printDevice.toners) {
        toner.setPart(null);
        toner.partId = null;
        toner.updateInsertPart(toner.getPart(), true);
      }
    }
  }

  // Single-toner form of reassignParts.
  public void reassignPart(Toner toner) throws Exception {
    toner.setPart(null);
    toner.partId = null;
    toner.updateInsertPart(toner.getPart(), true);
  }

  public boolean isDeviceValidateError() {
    // Masks out the DeviceValidate bit and compares it with the bit itself, so other set bits do
    // not matter; any flag value containing that bit gives true.
    return (trackingWarningFlags & TrackingWarningFlags.DeviceValidate.getValue()) == TrackingWarningFlags.DeviceValidate.getValue();
  }

  // Resets every reference to the removed group back to "-1", so the setting inherits from group
  // or config again, and persists the device once if at least one reference matched.
  public void removeRecipientGroup(RecipientGroup recipientGroup) throws Exception {
    boolean changed = false;
    if (serviceGroupId.equals(recipientGroup.groupId)) {
      serviceGroupId = String.valueOf(-1);
      changed = true;
    }
    if (supplyGroupId.equals(recipientGroup.groupId)) {
      supplyGroupId = String.valueOf(-1);
      changed = true;
    }
    if (serviceGroupId.equals(recipientGroup.groupId)) {
      serviceGroupId = String.valueOf(-1);
      changed = true;
    }
    if (managerGroupId.equals(recipientGroup.groupId)) {
      managerGroupId = String.valueOf(-1);
      changed = true;
    }
    if (counterClearingRecipientGroupId.equals(recipientGroup.groupId)) {
      counterClearingRecipientGroupId = String.valueOf(-1);
      changed = true;
    }
    if (counterNotificationRecipientGroupId.equals(recipientGroup.groupId)) {
      counterNotificationRecipientGroupId = String.valueOf(-1);
      changed = true;
    }
    if (contingentNotificationRecipientGroupId.equals(recipientGroup.groupId)) {
      contingentNotificationRecipientGroupId = String.valueOf(-1);
      changed = true;
    }
    if (contingentClearingNotificationRecipientGroupId.equals(recipientGroup.groupId)) {
      contingentClearingNotificationRecipientGroupId = String.valueOf(-1);
      changed = true;
    }
    if (contingentWarningRecipientGroupId.equals(recipientGroup.groupId)) {
      contingentWarningRecipientGroupId = String.valueOf(-1);
      changed = true;
    }
    if (suppliesNotificationRecipientGroupId.equals(recipientGroup.groupId)) {
      suppliesNotificationRecipientGroupId = String.valueOf(-1);
      changed = true;
    }
    if (changed) {
      updateTimestamp();
      AgentManager.getInstance().getStoreHandler(agentId).persistDevice(this);
    }
  }

  // A matching contactId is reset to "-1", after which getContact falls back through the group to
  // the customer; the device is persisted only on a change.
  public void removeLocation(Location location) throws Exception {
    boolean changed = false;
    if (contactId.equals(location.contactId)) {
      contactId = String.valueOf(-1);
      changed = true;
    }
    if (changed) {
      updateTimestamp();
      AgentManager.getInstance().getStoreHandler(agentId).persistDevice(this);
    }
  }

  // Resets the order and change threshold ids that match the removed threshold, and persists once
  // if either changed.
  public void removeTonerThresholdValue(TonerThresholdValue threshold) throws Exception {
    boolean changed = false;
    if (tonerThresholdId.equals(threshold.thresholdId)) {
      tonerThresholdId = String.valueOf(-1);
      changed = true;
    }
    if (tonerChangeThresholdId.equals(threshold.thresholdId)) {
      tonerChangeThresholdId = String.valueOf(-1);
      changed = true;
    }
    if (changed) {
      updateTimestamp();
      AgentManager.getInstance().getStoreHandler(agentId).persistDevice(this);
    }
  }

  public void copyTo(Object target) throws IllegalAccessException, NoSuchFieldException {
    // Copies matching properties from the device and then from the PrintDevice, so a property
    // present in both ends with the PrintDevice value.
    BeanUtils.copyKnownProperties(this, target, true);
    BeanUtils.copyKnownProperties(printDevice, target, true);
  }

  // Joins the non-empty building, floor and room with dots and puts the result in location.
  // Example: "B", "2", "17" give "B.2.17". An existing location "b.2.17" differs only by case and
  // is kept, so false is returned. True only when location was actually set.
  public boolean updateLocationFromBFR() {
    String bfr = "";
    if (!StringUtils.isNullOrEmpty(building)) {
      bfr += building;
    }
    if (!StringUtils.isNullOrEmpty(floor)) {
      if (!StringUtils.isNullOrEmpty0(bfr)) {
        bfr += ".";
      }
      bfr += floor;
    }
    if (!StringUtils.isNullOrEmpty(room)) {
      if (!StringUtils.isNullOrEmpty0(bfr)) {
        bfr += ".";
      }
      bfr += room;
    }
    if (!StringUtils.isNullOrEmpty(bfr)) {
      if (StringUtils.isNullOrEmpty(location)) {
        location = bfr;
        return true;
      } else if (!location.equalsIgnoreCase(bfr)) {
        location = bfr;
        return true;
      }
    }
    return false;
  }

  // No-op when the type is unchanged. Otherwise each ordered toner's newest order takes the new
  // type and is persisted at once, one store call per order.
  public void updateContractType(int contractType) throws Exception {
    if (this.contractType == contractType) {
      return;
    }
    this.contractType = contractType;
    if (printDevice != null) {
      for (Toner t : printDevice.toners.getOrderedToners()) {
        TonerOrder o = t.tonerOrders.getMaxId();
        if (o != null) {
          o.contractType = this.contractType;
          AgentManager.getInstance().getStoreHandler(agentId).persistTonerOrder(this, o);
        }
      }
    }
  }

  // For each toner index held by more than one toner, deletes one toner per pass from list and
  // store. The chosen one is the last toner walked that either has no stored first level or whose
  // first level is newer than all seen before. Example: first levels at t1 < t2 on toners A(t2),
  // B(t1), C(none) removes C. Each toner of an index is visited through the snapshot, so n
  // duplicates end as one.
  public void removeDuplicateSupplies() throws Exception {
    if (printDevice != null) {
      for (Toner t : printDevice.toners.toArray(new Toner[printDevice.toners.size()])) {
        List<Toner> toners = printDevice.toners.getAllByIndex(t.tonerIndex);
        if (toners.size() > 1) {
          Toner remove = null;
          Timestamp ts = null;
          for (Toner toner : toners) {
            if (remove == null) {
              remove = toner;
            }
            TonerLevel level = AgentManager.getInstance().getStoreHandler(agentId).getDeviceFirstTonerLevel(this, toner);
            if (level != null) {
              if (ts == null) {
                ts = level.tonerLevelDate;
                remove = toner;
              } else {
                if (level.tonerLevelDate.after(ts)) {
                  ts = level.tonerLevelDate;
                  remove = toner;
                }
              }
            } else {
              remove = toner;
            }
          }
          printDevice.toners.remove(remove);
          if (remove != null) {
            AgentManager.getInstance().getStoreHandler(agentId).deleteToner(remove);
          }
        }
      }
    }
  }

  // With id, manufacturer and model the entry reads "id - name/ip Model: manufacturer-model"; each
  // missing piece drops that part of the text.
  @XmlTransient
  public String getDeviceLogEntry() {
    String entry = "";
    if (!StringUtils.isNullOrEmpty(deviceId)) {
      if (!StringUtils.isNullOrEmpty(manufacturer) && !StringUtils.isNullOrEmpty(model)) {
        entry = String.format("%s - %s/%s Model: %s-%s", deviceId, name, ipAddress, manufacturer, model);
      } else {
        entry = String.format("%s - %s/%s", deviceId, name, ipAddress);
      }
    } else {
      if (!StringUtils.isNullOrEmpty(manufacturer) && !StringUtils.isNullOrEmpty(model)) {
        entry = String.format("%s/%s Model: %s-%s", name, ipAddress, manufacturer, model);
      } else {
        entry = String.format("%s/%s", name, ipAddress);
      }
    }
    return entry;
  }

  // Shorter form with only id, ip and model; without an id and with no manufacturer or model it
  // falls back to "name/ip".
  @XmlTransient
  public String getDeviceLogShort() {
    String entry = "";
    if (!StringUtils.isNullOrEmpty(deviceId)) {
      if (!StringUtils.isNullOrEmpty(manufacturer) && !StringUtils.isNullOrEmpty(model)) {
        entry = String.format("%s - %s Model: %s", deviceId, ipAddress, model);
      } else {
        entry = String.format("%s - %s", deviceId, ipAddress);
      }
    } else {
      if (!StringUtils.isNullOrEmpty(manufacturer) && !StringUtils.isNullOrEmpty(model)) {
        entry = String.format("%s Model: %s", ipAddress, model);
      } else {
        entry = String.format("%s/%s", name, ipAddress);
      }
    }
    return entry;
  }

  // True when an alert or a cover of the PrintDevice reports an open door; false without a
  // PrintDevice.
  public Boolean hasDoorOpen() throws InterruptedException {
    boolean result = false;
    if (printDevice != null) {
      result |= printDevice.alerts.hasDoorOpenAlerts();
      result |= printDevice.covers.hasDoorOpen();
    }
    return result;
  }

  // Case-insensitive compare; false when manufacturer is null or empty.
  public boolean isManufacturer(String name) {
    if (!StringUtils.isNullOrEmpty(manufacturer)) {
      if (manufacturer.equalsIgnoreCase(name)) {
        return true;
      }
    }
    return false;
  }

  // The write lock covers only the assignment; hasOneActive is read after the lock is released.
  // The options come from ConfigManager's current config rather than this device's agent config
  // handler.
  public static boolean setUpdateOptions(NetworkDevice device) throws InterruptedException {
    device.getWriteLock();
    try {
      device.updateOptions = ConfigManager.getCurrentConfig().getTrackingConfig().getDataUpdateOptions(device);
    } finally {
      device.releaseWriteLock();
    }
    return device.updateOptions.hasOneActive();
  }

  // Same pattern with the full-update options.
  public static boolean setFullUpdateOptions(NetworkDevice device) throws InterruptedException {
    device.getWriteLock();
    try {
      device.updateOptions = ConfigManager.getCurrentConfig().getTrackingConfig().getFullUpdateOptions(device);
    } finally {
      device.releaseWriteLock();
    }
    return device.updateOptions.hasOneActive();
  }

  // Same pattern with the status-only options.
  public static boolean setStatusUpdateOptions(NetworkDevice device) throws InterruptedException {
    device.getWriteLock();
    try {
      device.updateOptions = ConfigManager.getCurrentConfig().getTrackingConfig().getStatusUpdateOptions(device);
    } finally {
      device.releaseWriteLock();
    }
    return device.updateOptions.hasOneActive();
  }

  // Same pattern with the options for a newly added device.
  public static boolean setDeviceAddOptions(NetworkDevice device) throws InterruptedException {
    device.getWriteLock();
    try {
      device.updateOptions = ConfigManager.getCurrentConfig().getTrackingConfig().getNewDeviceOptions(device);
    } finally {
      device.releaseWriteLock();
    }
    return device.updateOptions.hasOneActive();
  }
}
