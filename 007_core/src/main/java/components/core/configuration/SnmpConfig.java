/*
 * Holds the settings for SNMP polling, the trap receiver, the local agent and supply level
 * handling, each with a built-in default, plus a list of SnmpSetting entries that always starts
 * with one default entry whose id is "-1". Scalar settings are read and written through
 * synchronized accessors, while the entry list is reached directly or through the lookup and add
 * helpers, none of which take the lock. buildChangesList compares this config with an earlier one
 * and records the differences in an ObjectChangesList. syncPropertyChanges then uses two such
 * lists to merge this config and an original one, applying deletions first, then scalar
 * properties, then the entries.
 */
package components.core.configuration;

import components.base.branding.Branding;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.core.locale.ThreadLocalizer;
import components.snmp.SnmpVersionEnum;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Marked as a JAXB root element so a whole config can be marshalled and unmarshalled as one
 * document.
 */
@XmlRootElement
public class SnmpConfig extends LockedConfig {

  /**
   * Fixed version number of this config type, returned the same on every call.
   */
  protected int currentVersion() {
    return 1;
  }

  @ObjectPropertyChange
  private int numberOfSnmpThreads = 254;
  @ObjectPropertyChange
  private int numberOfLocalAgentThreads = 254;
  @ObjectPropertyChange
  private int trapReceiverPort = 162;
  @ObjectPropertyChange
  private String trapCommunity = "public";
  @ObjectPropertyChange
  private boolean trapReceiverEnabled = false;
  @ObjectPropertyChange
  private boolean allowDataOverwrite = false;
  @ObjectPropertyChange
  private boolean allowDataUpdate = false;
  @ObjectPropertyChange
  private boolean validateMacOnTrack = true;
  @ObjectPropertyChange
  private boolean allowHostnameSet = false;
  @ObjectPropertyChange
  private boolean allowModelUpdateOnScan = true;
  @ObjectPropertyChange
  private boolean disableNameResulution = false;

  @ObjectPropertyChange
  private boolean localAgentEnabled = false;
  @ObjectPropertyChange
  private int localAgentPort = 9418;
  @ObjectPropertyChange
  private int localAgentTimeout = 3500;

  @ObjectPropertyChange
  private int levelMinus1 = 5;
  @ObjectPropertyChange
  private int levelMinus2 = -99999;
  @ObjectPropertyChange
  private int levelMinus3 = 90;
  @ObjectPropertyChange
  private int levelAlertLow = 5;
  @ObjectPropertyChange
  private int levelAlertEmpty = 0;
  @ObjectPropertyChange
  private int levelMinus4 = 10;
  @ObjectPropertyChange
  private int levelMinus5 = 3;
  @ObjectPropertyChange
  private int levelMinus100 = 5;
  @ObjectPropertyChange
  private int keepSupplyAlertRounds = 2;
  @ObjectPropertyChange
  private int keepWasteAlertRounds = 5;
  @ObjectPropertyChange
  private int supplyChangeCeiling = 70;
  @ObjectPropertyChange
  private int supplyChangeIncrease = 50;
  @ObjectPropertyChange
  private int supplyChangeMinLevel = 30;
  @ObjectPropertyChange
  private int supplyMaxIncrease = 20;
  @ObjectPropertyChange
  private int supplyMaxDecrease = 20;
  @ObjectPropertyChange
  private int supplyMaxDecreasePages = 100;
  @ObjectPropertyChange
  private int levelMinus3MinPages = 900;

  @ObjectPropertyChange
  private int minEstimatedDaysLevel = 5;

  @ObjectPropertyChange
  private boolean calcDecreasePages = true;
  @ObjectPropertyChange
  private boolean checkLevelPlausi = true;
  @ObjectPropertyChange
  private boolean checkOrderPlausi = true;
  @ObjectPropertyChange
  private boolean checkChangePlausi = true;
  @ObjectPropertyChange
  private boolean changeWithoutOrderOther = false;
  @ObjectPropertyChange
  private boolean skipSuppliesOnOpenCover = true;

  @ObjectPropertyChange
  private boolean autoResetIncLevels = true;
  @ObjectPropertyChange
  private boolean useTotalOIDs = false;
  /**
   * A value of zero or less turns the periodic full update off, because isFullUpdateDeviceNeeded
   * returns false before it looks at any date.
   */
  @ObjectPropertyChange
  private int fullUpdateDeviceEvery = 0; // days

  @ObjectPropertyChange
  private int supplyMaxInconsistensCount = 5;

  @ObjectPropertyChange
  private boolean interpolateLevelMinus3 = false;

  @ObjectPropertyChange
  private boolean alertOrderLevelMinus3 = true;

  @ObjectPropertyChange
  private boolean enableKyoLocalAgent = false;

  @ObjectPropertyChange
  private int calcNLastChanges = 2;

  @ObjectPropertyChange
  private String snmpImplementation = "";

  @ObjectPropertyChange
  private int minutesUntilStaled = 5;

  /**
   * Each accessor reads or writes a single field while holding this object's monitor, so a value
   * written on one thread is seen by a later read on another; no setter checks ranges, so negative
   * or zero values are stored as given.
   */
  public synchronized int getLevelMinus3MinPages() {
    return levelMinus3MinPages;
  }

  public synchronized void setLevelMinus3MinPages(int levelMinus3MinPages) {
    this.levelMinus3MinPages = levelMinus3MinPages;
  }

  public synchronized int getCalcNLastChanges() {
    return calcNLastChanges;
  }

  public synchronized void setCalcNLastChanges(int calcNLastChanges) {
    this.calcNLastChanges = calcNLastChanges;
  }

  public synchronized boolean isCalcDecreasePages() {
    return calcDecreasePages;
  }

  public synchronized void setCalcDecreasePages(boolean calcDecreasePages) {
    this.calcDecreasePages = calcDecreasePages;
  }

  public synchronized int getTrapReceiverPort() {
    return trapReceiverPort;
  }

  public synchronized boolean isDisableNameResulution() {
    return disableNameResulution;
  }

  public synchronized void setDisableNameResulution(boolean disableNameResulution) {
    this.disableNameResulution = disableNameResulution;
  }

  public synchronized void setTrapReceiverPort(int trapReceiverPort) {
    this.trapReceiverPort = trapReceiverPort;
  }

  public synchronized String getTrapCommunity() {
    return trapCommunity;
  }

  public synchronized void setTrapCommunity(String trapCommunity) {
    this.trapCommunity = trapCommunity;
  }

  public synchronized boolean isTrapReceiverEnabled() {
    return trapReceiverEnabled;
  }

  public synchronized void setTrapReceiverEnabled(boolean trapReceiverEnabled) {
    this.trapReceiverEnabled = trapReceiverEnabled;
  }

  public synchronized int getNumberOfSnmpThreads() {
    return numberOfSnmpThreads;
  }

  public synchronized void setNumberOfSnmpThreads(int numberOfSnmpThreads) {
    this.numberOfSnmpThreads = numberOfSnmpThreads;
  }

  public synchronized int getNumberOfLocalAgentThreads() {
    return numberOfLocalAgentThreads;
  }

  public synchronized void setNumberOfLocalAgentThreads(int numberOfLocalAgentThreads) {
    this.numberOfLocalAgentThreads = numberOfLocalAgentThreads;
  }

  public synchronized boolean isAllowDataOverwrite() {
    return allowDataOverwrite;
  }

  public synchronized void setAllowDataOverwrite(boolean allowDataOverwrite) {
    this.allowDataOverwrite = allowDataOverwrite;
  }

  public synchronized boolean isAllowDataUpdate() {
    return allowDataUpdate;
  }

  public synchronized void setAllowDataUpdate(boolean allowDataUpdate) {
    this.allowDataUpdate = allowDataUpdate;
  }

  public synchronized int getLevelMinus1() {
    return levelMinus1;
  }

  public synchronized void setLevelMinus1(int levelMinus1) {
    this.levelMinus1 = levelMinus1;
  }

  public synchronized int getLevelMinus2() {
    return levelMinus2;
  }

  public synchronized void setLevelMinus2(int levelMinus2) {
    this.levelMinus2 = levelMinus2;
  }

  public synchronized int getLevelMinus3() {
    return levelMinus3;
  }

  public synchronized void setLevelMinus3(int levelMinus3) {
    this.levelMinus3 = levelMinus3;
  }

  public synchronized int getLevelMinus100() {
    return levelMinus100;
  }

  public synchronized void setLevelMinus100(int levelMinus100) {
    this.levelMinus100 = levelMinus100;
  }

  public synchronized boolean isInterpolateLevelMinus3() {
    return interpolateLevelMinus3;
  }

  public synchronized void setInterpolateLevelMinus3(boolean interpolateLevelMinus3) {
    this.interpolateLevelMinus3 = interpolateLevelMinus3;
  }

  public synchronized int getLevelMinus4() {
    return levelMinus4;
  }

  public synchronized void setLevelMinus4(int levelMinus4) {
    this.levelMinus4 = levelMinus4;
  }

  public synchronized int getLevelMinus5() {
    return levelMinus5;
  }

  public synchronized void setLevelMinus5(int levelMinus5) {
    this.levelMinus5 = levelMinus5;
  }

  public synchronized boolean isAllowModelUpdateOnScan() {
    return allowModelUpdateOnScan;
  }

  public synchronized void setAllowModelUpdateOnScan(boolean allowModelUpdateOnScan) {
    this.allowModelUpdateOnScan = allowModelUpdateOnScan;
  }

  public synchronized int getSupplyChangeCeiling() {
    return supplyChangeCeiling;
  }

  public synchronized void setSupplyChangeCeiling(int supplyChangeCeiling) {
    this.supplyChangeCeiling = supplyChangeCeiling;
  }

  public synchronized int getSupplyChangeIncrease() {
    return supplyChangeIncrease;
  }

  public synchronized void setSupplyChangeIncrease(int supplyChangeIncrease) {
    this.supplyChangeIncrease = supplyChangeIncrease;
  }

  public synchronized int getSupplyMaxDecrease() {
    return supplyMaxDecrease;
  }

  public synchronized void setSupplyMaxDecrease(int supplyMaxDecrease) {
    this.supplyMaxDecrease = supplyMaxDecrease;
  }

  public synchronized int getSupplyChangeMinLevel() {
    return supplyChangeMinLevel;
  }

  public synchronized void setSupplyChangeMinLevel(int supplyChangeMinLevel) {
    this.supplyChangeMinLevel = supplyChangeMinLevel;
  }

  public synchronized int getSupplyMaxInconsistensCount() {
    return supplyMaxInconsistensCount;
  }

  public synchronized void setSupplyMaxInconsistensCount(int supplyMaxInconsistensCount) {
    this.supplyMaxInconsistensCount = supplyMaxInconsistensCount;
  }

  public synchronized int getSupplyMaxDecreasePages() {
    return supplyMaxDecreasePages;
  }

  public synchronized void setSupplyMaxDecreasePages(int supplyMaxDecreasePages) {
    this.supplyMaxDecreasePages = supplyMaxDecreasePages;
  }

  public synchronized int getSupplyMaxIncrease() {
    return supplyMaxIncrease;
  }

  public synchronized void setSupplyMaxIncrease(int supplyMaxIncrease) {
    this.supplyMaxIncrease = supplyMaxIncrease;
  }
  
  public synchronized boolean isAlertOrderLevelMinus3() {
    return alertOrderLevelMinus3;
  }

  public synchronized void setAlertOrderLevelMinus3(boolean alertOrderLevelMinus3) {
    this.alertOrderLevelMinus3 = alertOrderLevelMinus3;
  }

  public synchronized int getLevelAlertLow() {
    return levelAlertLow;
  }

  public synchronized void setLevelAlertLow(int levelAlertLow) {
    this.levelAlertLow = levelAlertLow;
  }

  public synchronized int getLevelAlertEmpty() {
    return levelAlertEmpty;
  }

  public synchronized void setLevelAlertEmpty(int levelAlertEmpty) {
    this.levelAlertEmpty = levelAlertEmpty;
  }

  public synchronized boolean isCheckLevelPlausi() {
    return checkLevelPlausi;
  }

  public synchronized void setCheckLevelPlausi(boolean checkLevelPlausi) {
    this.checkLevelPlausi = checkLevelPlausi;
  }

  public synchronized boolean isCheckOrderPlausi() {
    return checkOrderPlausi;
  }

  public synchronized void setCheckOrderPlausi(boolean checkOrderPlausi) {
    this.checkOrderPlausi = checkOrderPlausi;
  }

  public synchronized boolean isCheckChangePlausi() {
    return checkChangePlausi;
  }

  public synchronized void setCheckChangePlausi(boolean checkChangePlausi) {
    this.checkChangePlausi = checkChangePlausi;
  }

  public synchronized boolean isAutoResetIncLevels() {
    return autoResetIncLevels;
  }

  public synchronized void setAutoResetIncLevels(boolean autoResetIncLevels) {
    this.autoResetIncLevels = autoResetIncLevels;
  }

  public synchronized boolean isAllowHostnameSet() {
    return allowHostnameSet;
  }

  public synchronized void setAllowHostnameSet(boolean allowHostnameSet) {
    this.allowHostnameSet = allowHostnameSet;
  }

  public synchronized boolean isValidateMacOnTrack() {
    return validateMacOnTrack;
  }

  public synchronized void setValidateMacOnTrack(boolean validateMacOnTrack) {
    this.validateMacOnTrack = validateMacOnTrack;
  }

  public synchronized boolean isSkipSuppliesOnOpenCover() {
    return skipSuppliesOnOpenCover;
  }

  public synchronized void setSkipSuppliesOnOpenCover(boolean skipSuppliesOnOpenCover) {
    this.skipSuppliesOnOpenCover = skipSuppliesOnOpenCover;
  }

  public synchronized boolean isEnableKyoLocalAgent() {
    return enableKyoLocalAgent;
  }

  public synchronized void setEnableKyoLocalAgent(boolean enableKyoLocalAgent) {
    this.enableKyoLocalAgent = enableKyoLocalAgent;
  }

  public synchronized int getMinEstimatedDaysLevel() {
    return minEstimatedDaysLevel;
  }

  public synchronized void setMinEstimatedDaysLevel(int minEstimatedDaysLevel) {
    this.minEstimatedDaysLevel = minEstimatedDaysLevel;
  }

  public synchronized int getKeepSupplyAlertRounds() {
    return keepSupplyAlertRounds;
  }

  public synchronized void setKeepSupplyAlertRounds(int keepSupplyAlertRounds) {
    this.keepSupplyAlertRounds = keepSupplyAlertRounds;
  }

  public synchronized int getKeepWasteAlertRounds() {
    return keepWasteAlertRounds;
  }

  public synchronized void setKeepWasteAlertRounds(int keepWasteAlertRounds) {
    this.keepWasteAlertRounds = keepWasteAlertRounds;
  }

  /**
   * Public and unsynchronized: add, the lookups and syncPropertyChanges change or scan it without
   * the monitor that guards the scalar accessors. Ids are expected to be unique, since each lookup
   * returns only the first match.
   */
  public List<SnmpSetting> snmpSettings = new ArrayList<>();

  /**
   * Every construction, including the one inside clone, seeds the list with exactly one default
   * entry, so a new config is never empty and getDefaultSetting finds it.
   */
  public SnmpConfig() {
    // create default entry
    SnmpSetting ce = new SnmpSetting();
    // The display name joins the branding short name, a space and the translated word "Default".
    ce.setConfigName(Branding.agentShortName + " " + ThreadLocalizer.getRestLocalizer().translateDefaults("Default"));
    // The id "-1" is the marker getDefaultSetting searches for; add never produces it, because add
    // only fills in ids that are null or empty.
    ce.setSnmpConfigId("-1");
    snmpSettings.add(ce);
  }

  /**
   * Linear scan in list order that returns the entry with id "-1", or null once that entry has
   * been removed, for example by a deletion applied in syncPropertyChanges.
   */
  public SnmpSetting getDefaultSetting() {
    for (SnmpSetting ce : this.snmpSettings) {
      if (ce.getSnmpConfigId().equals("-1")) {
        return ce;
      }
    }
    return null;
  }

  /**
   * Returns the first entry, in list order, whose version equals the V3 value; later V3 entries
   * are never returned, and the result is null when no entry uses V3.
   */
  public SnmpSetting getV3Setting() {
    for (SnmpSetting ce : this.snmpSettings) {
      if (ce.getVersion() == (SnmpVersionEnum.V3.getValue())) {
        return ce;
      }
    }
    return null;
  }

  /**
   * Linear scan that returns the first entry whose id equals configId; because String.equals(null)
   * is false, a null configId finds nothing and the method returns null.
   */
  public SnmpSetting getSetting(String configId) {
    for (SnmpSetting ce : this.snmpSettings) {
      if (ce.getSnmpConfigId().equals(configId)) {
        return ce;
      }
    }
    return null;
  }

  /**
   * Fills in a generated id when the entry has none, changing the caller's object itself, then
   * appends it; nothing stops two entries with the same id, and getSetting would only ever return
   * the first of them.
   */
  public void add(SnmpSetting config) {
    if (StringUtils.isNullOrEmpty0(config.getSnmpConfigId())) {
      config.setSnmpConfigId(getNewConfigId());
    }
    this.snmpSettings.add(config);
  }

  /**
   * Id creation is left entirely to StringUtils; add and any caller that needs a new entry id both
   * rely on it.
   */
  public String getNewConfigId() {
    return StringUtils.getUUDIString();
  }

  public synchronized int getLocalAgentPort() {
    return localAgentPort;
  }

  public synchronized void setLocalAgentPort(int localAgentPort) {
    this.localAgentPort = localAgentPort;
  }

  public synchronized int getLocalAgentTimeout() {
    return localAgentTimeout;
  }

  public synchronized void setLocalAgentTimeout(int localAgentTimeout) {
    this.localAgentTimeout = localAgentTimeout;
  }

  public synchronized boolean isLocalAgentEnabled() {
    return localAgentEnabled;
  }

  public synchronized void setLocalAgentEnabled(boolean localAgentEnabled) {
    this.localAgentEnabled = localAgentEnabled;
  }

  public synchronized boolean isUseTotalOIDs() {
    return useTotalOIDs;
  }

  public synchronized void setUseTotalOIDs(boolean useTotalOIDs) {
    this.useTotalOIDs = useTotalOIDs;
  }
  
  public synchronized String getSnmpImplementation() {
    return snmpImplementation;
  }

  public synchronized void setSnmpImplementation(String snmpImplementation) {
    this.snmpImplementation = snmpImplementation;
  }

  public synchronized boolean isChangeWithoutOrderOther() {
    return changeWithoutOrderOther;
  }

  public synchronized void setChangeWithoutOrderOther(boolean changeWithoutOrderOther) {
    this.changeWithoutOrderOther = changeWithoutOrderOther;
  }

  public synchronized int getMinutesUntilStaled() {
    return minutesUntilStaled;
  }

  public synchronized void setMinutesUntilStaled(int minutesUntilStaled) {
    this.minutesUntilStaled = minutesUntilStaled;
  }

  /**
   * Decides whether a periodic full device update is due, using the time stored in runned and the
   * current local time.
   */
  public synchronized boolean isFullUpdateDeviceNeeded(TasksRunned runned) {
    if (this.fullUpdateDeviceEvery <= 0)
      return false;

    Date last = runned.getLastFullDevicesUpdate();
    // No recorded full update means one has never run, so it is due at once, whatever the hour.
    if (last == null) {
      return true;
    } else {
      Calendar c1 = Calendar.getInstance();
      c1.setTimeInMillis(last.getTime());
      Calendar c2 = Calendar.getInstance();
      c2.setTime(new Date());
      // Calendar.add moves the last run forward by whole days and handles month and year ends.
      // Example: with fullUpdateDeviceEvery 7 and a last run at 09:00 on day D, the due point is
      // 09:00 on day D+7.
      c1.add(Calendar.DAY_OF_YEAR, this.getFullUpdateDeviceEvery());
      
      // Both conditions must hold: the due point has passed, and the local hour is 11 or later
      // (HOUR_OF_DAY greater than 10). In the example, a check at 10:30 on day D+7 returns false
      // and one at 11:05 returns true; any check before 11:00 on a later day also returns false.
      if (c2.after(c1) && c2.get(Calendar.HOUR_OF_DAY) > 10) {
        return true;
      }
    }

    return false;
  }

  public synchronized int getFullUpdateDeviceEvery() {
    return fullUpdateDeviceEvery;
  }

  public synchronized void setFullUpdateDeviceEvery(int fullUpdateDeviceEvery) {
    this.fullUpdateDeviceEvery = fullUpdateDeviceEvery;
  }

  /**
   * Builds the list of differences between origConfig, the earlier state, and this config, tagging
   * them with userId. Entries present in both are compared property by property; entries present
   * only in origConfig become "delete" records; entries present only in this config add no record.
   */
  public ObjectChangesList buildChangesList(SnmpConfig origConfig, String userId)
      throws NoSuchFieldException, SecurityException, IllegalAccessException {
    // Passing null as the first argument creates the list, and every later buildChangesList call
    // passes changes so its records are appended to the same list.
    ObjectChangesList changes = ObjectChangesList.buildChangesList(null, origConfig, this, userId);

    for (SnmpSetting se : this.snmpSettings) {
      // Entries with a null or empty id cannot be matched against origConfig, so they are left out
      // of the comparison.
      if (StringUtils.isNullOrEmpty0(se.getSnmpConfigId()))
        continue;

      SnmpSetting old = origConfig.getSetting(se.getSnmpConfigId());
      // An entry with no counterpart in origConfig is new, so there is nothing to compare it with
      // here.
      if (old != null) // old config exists ==> process changes
      {
        ObjectChangesList.buildChangesList(changes, null, old, se, null);
      }
    }

    // Each original entry whose id no longer appears in this config is recorded as one deletion,
    // keyed by that entry's id.
    for (SnmpSetting se : origConfig.snmpSettings) {
      SnmpSetting config = this.getSetting(se.getSnmpConfigId());
      if (config == null) {

        ObjectChange objectChange = new ObjectChange(null, se.getSnmpConfigId(),
            SnmpSetting.class.getSimpleName(), "delete", null, null);
        changes.add(objectChange);
      }
    }

    return changes;
  }

  /**
   * Merges two sides: deletions found in origChangeList are removed from this config, and
   * deletions in changedChangeList are removed from origConfig. Scalar properties are then
   * synchronized, and this config's entries are either added to origConfig or synchronized with
   * their match there. Both objects are changed, and this config is returned.
   */
  public SnmpConfig syncPropertyChanges(SnmpConfig origConfig, ObjectChangesList origChangeList,
      ObjectChangesList changedChangeList)
      throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
    // Deletions are applied before the entry loop further down, because an entry still left in
    // this config would otherwise be added back into origConfig by that loop.
    for (ObjectChange item : origChangeList.getDeletions(null, SnmpSetting.class.getSimpleName())) {
      try {
        // The setting to remove is looked up by the deletion record's objectId2; any exception
        // during one removal is dropped, so the remaining deletions still run.
        SnmpSetting snmpSetting = this.getSetting(item.objectId2);
        if (snmpSetting != null)
          this.snmpSettings.remove(snmpSetting);
      } catch (Exception e) {
      }
    }
    for (ObjectChange item : changedChangeList.getDeletions(null,
        SnmpSetting.class.getSimpleName())) {
      try {
        SnmpSetting snmpSetting = origConfig.getSetting(item.objectId2);
        if (snmpSetting != null)
          origConfig.snmpSettings.remove(snmpSetting);
      } catch (Exception e) {
      }
    }

    // Top-level properties are synchronized using only the change records of the SnmpConfig type
    // from each list.
    ObjectChangesList.syncPropertyChanges(origConfig,
        origChangeList.getMaxChanges(null, SnmpConfig.class.getSimpleName()), this,
        changedChangeList.getMaxChanges(null, SnmpConfig.class.getSimpleName()));

    for (SnmpSetting se : this.snmpSettings) {
      SnmpSetting snmpSetting = origConfig.getSetting(se.getSnmpConfigId());
      // An entry that origConfig does not have is appended to it as the same instance, so
      // afterwards both configs hold the very same object, and an id assigned by add is visible
      // from both.
      if (snmpSetting == null) {
        origConfig.add(se);
      } else {
        // Every matched pair is given the same SnmpSetting change records from each list, as
        // getMaxChanges is called with the type name only, not with the entry's id.
        ObjectChangesList.syncPropertyChanges(snmpSetting,
            origChangeList.getMaxChanges(null, SnmpSetting.class.getSimpleName()), se,
            changedChangeList.getMaxChanges(null, SnmpSetting.class.getSimpleName()));
      }
    }

    return this;
  }

  /**
   * Creates a new config through the constructor, so it starts with its own default entry, then
   * copies this config's state into it with BeanUtils. A copy failure is caught and ignored, and
   * the new object is returned all the same.
   */
  @Override
  public SnmpConfig clone() {
    SnmpConfig config = new SnmpConfig();
    try {
      BeanUtils.copyObject(this, config);
    } catch (IllegalAccessException | NoSuchFieldException e) {
    }
    return config;
  }

}
