/*
 * Holds the device-tracking settings: which kinds of data to track, three schedules (track,
 * re-track and status) and an integer factor. It combines a NetworkDevice's own fetch flags with
 * the current global SNMP settings to build a DeviceUpdateOptions for each kind of pass: SNMP
 * scan, new device, full update, data update and status update. The option builders read
 * ConfigManager.getCurrentConfig() on every call, so a changed global setting applies from the
 * next call on. buildChangesList compares this config with an original one through reflective
 * ObjectChangesList calls, and syncPropertyChanges merges two change lists into this instance,
 * covering the config itself and each of its three nested interval configs.
 */
package components.core.configuration;

import components.base.utils.StringUtils;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;
import components.core.device.DeviceUpdateOptions;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.TrackingWarningFlags;
import components.core.manager.ConfigManager;

import javax.xml.bind.annotation.XmlRootElement;

@SuppressWarnings({ "checkstyle:MagicNumber", "checkstyle:TrailingComment", "checkstyle:VisibilityModifier",
    "checkstyle:HiddenField" })
@XmlRootElement
public class TrackingConfig extends LockedConfig {

  // Schema version 0, stamped into saved files by the LockedConfig save path.
  @Override
  protected int currentVersion() {
    return 0;
  }

  // Defaults to 2 in the constructor and, unlike the boolean flags below, carries no
  // @ObjectPropertyChange annotation.
  private int a3Factor;

  @ObjectPropertyChange
  private boolean trackCounters;
  @ObjectPropertyChange
  private boolean trackColorLevelCounters;
  @ObjectPropertyChange
  private boolean trackExtendedCounters;
  @ObjectPropertyChange
  private boolean trackSuppliesLevels;
  @ObjectPropertyChange
  private boolean trackTrays;
  @ObjectPropertyChange
  private boolean trackCovers;
  @ObjectPropertyChange
  private boolean trackAlerts;
  @ObjectPropertyChange
  private boolean trackStatus;
  @ObjectPropertyChange
  private boolean enableReTrack;

  @ObjectPropertyChange
  private boolean refetchMissingSupplies;
  @ObjectPropertyChange
  private boolean refetchMissingTrays;
  @ObjectPropertyChange
  private boolean refetchMissingCovers;

  // Nested schedule objects; change tracking and syncing handle each one separately, under its
  // field name.
  private TaskIntervalConfig trackIntervalConfig;
  private TaskIntervalConfig reTrackIntervalConfig;
  private TaskIntervalConfig statusIntervalConfig;

  public synchronized int getA3Factor() {
    return a3Factor;
  }

  public synchronized void setA3Factor(int a3Factor) {
    this.a3Factor = a3Factor;
  }

  // Default schedules: track uses the Hour unit with 1, re-track uses the Minute unit with 30 and
  // then sets runMinute to 15 and turns on setHours, and status uses the Minute unit with 10.
  public TrackingConfig() {
    a3Factor = 2;
    trackCounters = true;
    trackColorLevelCounters = false;
    trackExtendedCounters = false;
    trackSuppliesLevels = true;
    trackTrays = true;
    trackCovers = false;
    trackAlerts = true;
    trackStatus = true;
    enableReTrack = false;
    refetchMissingSupplies = true;
    refetchMissingTrays = true;
    refetchMissingCovers = true;
    trackIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Hour, 1, true);
    reTrackIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 30, false);
    // runMinute is a public field, so it is assigned after construction and is not a constructor
    // argument.
    reTrackIntervalConfig.runMinute = 15;
    reTrackIntervalConfig.setHours(true);
    statusIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 10, false);
  }

  public synchronized TaskIntervalConfig getTrackIntervalConfig() {
    return trackIntervalConfig;
  }

  public synchronized void setTrackIntervalConfig(TaskIntervalConfig trackIntervalConfig) {
    this.trackIntervalConfig = trackIntervalConfig;
  }

  public synchronized TaskIntervalConfig getReTrackIntervalConfig() {
    return reTrackIntervalConfig;
  }

  public synchronized void setReTrackIntervalConfig(TaskIntervalConfig reTrackIntervalConfig) {
    this.reTrackIntervalConfig = reTrackIntervalConfig;
  }

  public synchronized TaskIntervalConfig getStatusIntervalConfig() {
    return statusIntervalConfig;
  }

  public synchronized void setStatusIntervalConfig(TaskIntervalConfig statusIntervalConfig) {
    this.statusIntervalConfig = statusIntervalConfig;
  }

  public synchronized boolean isTrackCounters() {
    return trackCounters;
  }

  public synchronized void setTrackCounters(boolean trackCounters) {
    this.trackCounters = trackCounters;
  }

  public synchronized boolean isTrackExtendedCounters() {
    return trackExtendedCounters;
  }

  public synchronized void setTrackExtendedCounters(boolean trackExtendedCounters) {
    this.trackExtendedCounters = trackExtendedCounters;
  }

  public synchronized boolean isTrackSuppliesLevels() {
    return trackSuppliesLevels;
  }

  public synchronized void setTrackSuppliesLevels(boolean trackSuppliesLevels) {
    this.trackSuppliesLevels = trackSuppliesLevels;
  }

  public synchronized boolean isTrackTrays() {
    return trackTrays;
  }

  public synchronized void setTrackTrays(boolean trackTrays) {
    this.trackTrays = trackTrays;
  }

  public synchronized boolean isTrackCovers() {
    return trackCovers;
  }

  public synchronized void setTrackCovers(boolean trackCovers) {
    this.trackCovers = trackCovers;
  }

  public synchronized boolean isTrackAlerts() {
    return trackAlerts;
  }

  public synchronized void setTrackAlerts(boolean trackAlerts) {
    this.trackAlerts = trackAlerts;
  }

  public synchronized boolean isTrackStatus() {
    return trackStatus;
  }

  public synchronized void setTrackStatus(boolean trackStatus) {
    this.trackStatus = trackStatus;
  }

  public synchronized boolean isRefetchMissingSupplies() {
    return refetchMissingSupplies;
  }

  public synchronized void setRefetchMissingSupplies(boolean refetchMissingSupplies) {
    this.refetchMissingSupplies = refetchMissingSupplies;
  }

  public synchronized boolean isRefetchMissingTrays() {
    return refetchMissingTrays;
  }

  public synchronized void setRefetchMissingTrays(boolean refetchMissingTrays) {
    this.refetchMissingTrays = refetchMissingTrays;
  }

  public synchronized boolean isRefetchMissingCovers() {
    return refetchMissingCovers;
  }

  public synchronized void setRefetchMissingCovers(boolean refetchMissingCovers) {
    this.refetchMissingCovers = refetchMissingCovers;
  }

  public synchronized boolean isEnableReTrack() {
    return enableReTrack;
  }

  public synchronized void setEnableReTrack(boolean enableReTrack) {
    this.enableReTrack = enableReTrack;
  }

  public synchronized boolean isTrackColorLevelCounters() {
    return trackColorLevelCounters;
  }

  public synchronized void setTrackColorLevelCounters(boolean trackColorLevelCounters) {
    this.trackColorLevelCounters = trackColorLevelCounters;
  }

  // Builds the broadest option set: identity data (type, MAC, descriptions), toner and tray lists,
  // covers and client are always requested, and levels, counters, status and alerts follow the
  // device's own fetch flags; MAC validation is off.
  public DeviceUpdateOptions getSnmpScanOptions(NetworkDevice device) {

    DeviceUpdateOptions options = new DeviceUpdateOptions();

    options.validateMac = false;

    options.type = true;
    options.macAddress = true;
    options.description = true;
    options.printerDescription = true;
    options.toners = true;

    // Only the device's per-device flags decide these; the tracking flags of this config are not
    // consulted here.
    if (device.isFetchTonerLevels()) {
      options.tonerLevels = true;
    }

    if (device.isFetchCounters()) {
      options.counters = true;
    }

    options.inputTrays = true;
    options.outputTrays = true;

    // Input and output tray levels both depend on the same isFetchTrays flag.
    if (device.isFetchTrays()) {
      options.inputtrayLevels = true;
    }

    if (device.isFetchTrays()) {
      options.outputtrayLevels = true;
    }

    options.covers = true;
    // Cover status is also requested whenever the global skip-supplies-on-open-cover setting is
    // on, even for a device with cover fetching off.
    if (device.isFetchCovers() || ConfigManager.getCurrentConfig().getSnmpConfig().isSkipSuppliesOnOpenCover()) {
      options.coverStatus = true;
    }

    // One flag turns on both console and status.
    if (device.isFetchStatus()) {
      options.console = true;
      options.status = true;
    }

    if (device.isFetchAlerts()) {
      options.alerts = true;
    }

    options.client = true;

    return options;
  }

  // Like getSnmpScanOptions, but it validates the MAC only when one is already known and can
  // request a management write.
  public DeviceUpdateOptions getNewDeviceOptions(NetworkDevice device) {

    DeviceUpdateOptions options = new DeviceUpdateOptions();

    // True only for a non-null, non-empty address: a device with macAddress "" or null skips
    // validation.
    options.validateMac = !StringUtils.isNullOrEmpty(device.macAddress);

    options.type = true;
    options.macAddress = true;
    options.description = true;
    options.printerDescription = true;
    options.toners = true;

    if (device.isFetchTonerLevels()) {
      options.tonerLevels = true;
    }

    if (device.isFetchCounters()) {
      options.counters = true;
    }

    options.inputTrays = true;
    options.outputTrays = true;

    if (device.isFetchTrays()) {
      options.inputtrayLevels = true;
    }

    if (device.isFetchTrays()) {
      options.outputtrayLevels = true;
    }

    options.covers = true;
    if (device.isFetchCovers() || ConfigManager.getCurrentConfig().getSnmpConfig().isSkipSuppliesOnOpenCover()) {
      options.coverStatus = true;
    }

    if (device.isFetchStatus()) {
      options.console = true;
      options.status = true;
    }

    if (device.isFetchAlerts()) {
      options.alerts = true;
    }

    options.client = true;

    // setManagement needs both the global allow-data-update setting and the pendingSet bit in the
    // device's warning flags; the bitwise AND is nonzero only when that bit is set, whatever other
    // bits are present.
    if (ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataUpdate() &&
        (device.trackingWarningFlags & TrackingWarningFlags.pendingSet.getValue()) > 0) {
      options.setManagement = true;
    }

    return options;
  }

  // Requests only changing data (levels, counters, covers, status, alerts, client) without the
  // identity fields or lists, and adds a toner list refetch when the stored toners look
  // incomplete; MAC validation follows the global validate-on-track setting.
  public DeviceUpdateOptions getFullUpdateOptions(NetworkDevice device) {

    DeviceUpdateOptions options = new DeviceUpdateOptions();

    options.validateMac = ConfigManager.getCurrentConfig().getSnmpConfig().isValidateMacOnTrack();

    if (device.isFetchTonerLevels()) {
      options.tonerLevels = true;
    }

    if (device.isFetchCounters()) {
      options.counters = true;
    }

    if (device.isFetchTrays()) {
      options.inputtrayLevels = true;
    }

    if (device.isFetchTrays()) {
      options.outputtrayLevels = true;
    }
    if (device.isFetchCovers() || ConfigManager.getCurrentConfig().getSnmpConfig().isSkipSuppliesOnOpenCover()) {
      options.coverStatus = true;
    }

    if (device.isFetchStatus()) {
      options.console = true;
      options.status = true;
    }

    if (device.isFetchAlerts()) {
      options.alerts = true;
    }

    options.client = true;

    // A toner with a positive colorIndex but a tonerColor of zero or less marks the list as
    // incomplete: colorIndex 2 with tonerColor 0 sets toners to true.
    if (device.printDevice != null && device.printDevice.toners != null) {

      for (Toner toner : device.printDevice.toners) {
        if (toner.colorIndex > 0 && toner.tonerColor <= 0) {
          options.toners = true;
        }
      }

      // If no toner was flagged, the device definition's expected supply count is compared with
      // the stored list size: expected 4 with 3 stored sets toners; an expected count of 0 or a
      // missing definition leaves it false.
      if (!options.toners) {
        // Any exception from the definition lookup is swallowed, leaving toners false, so the rest
        // of the options are still returned.
        try {
          DeviceDefinition deviceDefinition =
              DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

          if (deviceDefinition != null && deviceDefinition.getExpectedSupplies() > 0
              && deviceDefinition.getExpectedSupplies() != device.printDevice.toners.size()) {
            options.toners = true;
          }

        } catch (Exception e) {
          // do nothing
        }
      }
    }

    return options;
  }

  // The narrowest data pass: toner levels, counters, client and the toner-list check, without
  // trays, console or status.
  public DeviceUpdateOptions getDataUpdateOptions(NetworkDevice device) {

    DeviceUpdateOptions options = new DeviceUpdateOptions();

    options.validateMac = ConfigManager.getCurrentConfig().getSnmpConfig().isValidateMacOnTrack();

    if (device.isFetchTonerLevels()) {
      options.tonerLevels = true;
    }

    // Alerts are requested only when the device fetches both alerts and toner levels.
    if (device.isFetchAlerts() && device.isFetchTonerLevels()) {
      options.alerts = true;
    }

    if (device.isFetchCounters()) {
      options.counters = true;
    }

    // Cover status is copied straight from the global setting, so the device's own fetchCovers
    // flag has no effect in this pass.
    options.coverStatus = ConfigManager.getCurrentConfig().getSnmpConfig().isSkipSuppliesOnOpenCover();

    options.client = true;

    // The same incomplete-toner check as in getFullUpdateOptions, with the same handling of lookup
    // failures.
    if (device.printDevice != null && device.printDevice.toners != null) {

      for (Toner toner : device.printDevice.toners) {
        if (toner.colorIndex > 0 && toner.tonerColor <= 0) {
          options.toners = true;
        }
      }

      if (!options.toners) {
        try {
          DeviceDefinition deviceDefinition =
              DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

          if (deviceDefinition != null && deviceDefinition.getExpectedSupplies() > 0
              && deviceDefinition.getExpectedSupplies() != device.printDevice.toners.size()) {
            options.toners = true;
          }

        } catch (Exception e) {
          // do nothing
        }
      }
    }

    return options;
  }

  // Builds the frequent status pass: trays, covers, console and status, and alerts, plus levels
  // and counters only while a held change is pending; unlike the other builders it does not set
  // client.
  public DeviceUpdateOptions getStatusUpdateOptions(NetworkDevice device) {

    DeviceUpdateOptions options = new DeviceUpdateOptions();

    options.validateMac = ConfigManager.getCurrentConfig().getSnmpConfig().isValidateMacOnTrack();

    if (device.isFetchTrays()) {
      options.inputtrayLevels = true;
    }

    if (device.isFetchTrays()) {
      options.outputtrayLevels = true;
    }
    if (device.isFetchCovers() || ConfigManager.getCurrentConfig().getSnmpConfig().isSkipSuppliesOnOpenCover()) {
      options.coverStatus = true;
    }

    if (device.isFetchStatus()) {
      options.console = true;
      options.status = true;
    }

    if (device.isFetchAlerts()) {
      options.alerts = true;
    }

    // With a held change, toner levels and counters are fetched as well, still limited by the
    // device's own flags.
    if (device.hasHoldedChange()) {

      if (device.isFetchTonerLevels()) {
        options.tonerLevels = true;
      }

      if (device.isFetchCounters()) {
        options.counters = true;
      }
    }

    // The same rule as in getNewDeviceOptions: the global setting and the pendingSet bit must both
    // hold.
    if (ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataUpdate() &&
        (device.trackingWarningFlags & TrackingWarningFlags.pendingSet.getValue()) > 0) {
      options.setManagement = true;
    }

    return options;
  }

  //*********************************************************************************************************************
  // Change tracking
  //*********************************************************************************************************************

  public ObjectChangesList buildChangesList(TrackingConfig origConfig, String userId)
      throws NoSuchFieldException, SecurityException, IllegalAccessException {

    // The first call gets null for the list and its result becomes the list that the three calls
    // below add to.
    ObjectChangesList changes = ObjectChangesList.buildChangesList(null, origConfig, this, userId);
    // Each nested interval config is compared separately and recorded under its field name.
    ObjectChangesList.buildChangesList(changes, "trackIntervalConfig", null, 
    		origConfig.getTrackIntervalConfig(), getTrackIntervalConfig(), userId);
    ObjectChangesList.buildChangesList(changes, "reTrackIntervalConfig", null, 
    		origConfig.getReTrackIntervalConfig(), getReTrackIntervalConfig(), userId);
    ObjectChangesList.buildChangesList(changes, "statusIntervalConfig", null, 
    		origConfig.getStatusIntervalConfig(), getStatusIntervalConfig(), userId);
    return changes;
  }

  public TrackingConfig syncPropertyChanges(
      TrackingConfig origConfig,
      ObjectChangesList origChangeList,
      ObjectChangesList changedChangeList) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException,
      InterruptedException {
    // The newest changes for each key are taken from both lists and merged into this instance; the
    // keys "TrackingConfig" and the three field names must match the names under which the changes
    // were recorded.
    ObjectChangesList.syncPropertyChanges(
        origConfig,
        origChangeList.getMaxChanges(null, "TrackingConfig"),
        this, changedChangeList.getMaxChanges(null, "TrackingConfig"));
    ObjectChangesList.syncPropertyChanges(origConfig.getTrackIntervalConfig(),
        origChangeList.getMaxChanges(null, "trackIntervalConfig"), getTrackIntervalConfig(),
        changedChangeList.getMaxChanges(null, "trackIntervalConfig"));
    ObjectChangesList.syncPropertyChanges(origConfig.getReTrackIntervalConfig(),
        origChangeList.getMaxChanges(null, "reTrackIntervalConfig"), getReTrackIntervalConfig(),
        changedChangeList.getMaxChanges(null, "reTrackIntervalConfig"));
    ObjectChangesList.syncPropertyChanges(origConfig.getStatusIntervalConfig(),
        origChangeList.getMaxChanges(null, "statusIntervalConfig"), getStatusIntervalConfig(),
        changedChangeList.getMaxChanges(null, "statusIntervalConfig"));

    // Returns this instance, now changed in place, so the call can be chained.
    return this;
  }
}
