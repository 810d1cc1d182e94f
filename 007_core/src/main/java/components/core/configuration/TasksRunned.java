/*
 * Keeps the timestamps and failure state of an agent's recurring work (device and group scans,
 * syncs, startup and stop, update checks, database state) and writes them to an XML file through
 * the LockedConfig base. Every getter and setter is synchronized on the instance, and so is save,
 * so no field changes while a save is writing. Each Timestamp getter carries TimestampAdapter for
 * JAXB conversion, while the three Date fields use the default mapping. save refuses to run during
 * shutdown unless told to ignore the lock, stamps the version, can keep a backup of the previous
 * file, and then writes the object as XML.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;
import components.base.mapper.XMLMapper;
import components.base.utils.FileUtils;
import components.core.manager.LockManager;

import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@SuppressWarnings({ "checkstyle:MagicNumber", "checkstyle:TrailingComment", "checkstyle:VisibilityModifier" })
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class TasksRunned extends LockedConfig {

  // save copies this value into version before every write, so every file this class saves is
  // stamped with version 0.
  @Override
  protected int currentVersion() {
    return 0;
  }

  // Starts as an empty string rather than null, so callers get "" until an id is set.
  private String agentId = "";

  // The three Date fields have no adapter on their getters, so JAXB maps them with its default
  // Date handling.
  private Date lastDeviceScan;

  private Date lastGroupScan;

  private Date lastFullDevicesUpdate;

  // Each of these Timestamp fields is exposed through a getter annotated with TimestampAdapter.
  private Timestamp startUpTime;
  private Timestamp startUpTryTime;
  private Timestamp lastStopTime;
  private Timestamp lastSync;
  private Timestamp lastDownSync;
  private Timestamp serverSyncTime;
  private Timestamp lastUpdateCheck;
  private Timestamp lastDevicesUpdate;
  private Timestamp dbTimestamp;

  // Database and sync failure state: a flag, a numeric type and a message, reset to false, 0 and
  // "" by the constructor.
  private boolean dbFail;
  private int dbFailType;
  private boolean syncFail;
  private String dbFailError;
  private String syncFailError;
  private int dbVersion;
  private int dbFixLevel;

  // The no-argument constructor is required by JAXB; values read from a saved file then replace
  // these defaults.
  public TasksRunned() {
    dbFail = false;
    dbFailType = 0;
    syncFail = false;
    dbFailError = "";
    syncFailError = "";
    dbVersion = 0;
    dbFixLevel = 0;
  }

  public synchronized Date getLastDeviceScan() {
    return lastDeviceScan;
  }

  public synchronized void setLastDeviceScan(Date lastDeviceScan) {
    this.lastDeviceScan = lastDeviceScan;
  }

  public synchronized Date getLastGroupScan() {
    return lastGroupScan;
  }

  public synchronized void setLastGroupScan(Date lastGroupScan) {
    this.lastGroupScan = lastGroupScan;
  }

  public synchronized Date getLastFullDevicesUpdate() {
    return lastFullDevicesUpdate;
  }

  public synchronized void setLastFullDevicesUpdate(Date lastFullDevicesUpdate) {
    this.lastFullDevicesUpdate = lastFullDevicesUpdate;
  }

  @XmlJavaTypeAdapter(TimestampAdapter.class)
  public synchronized Timestamp getLastSync() {
    return lastSync;
  }

  public synchronized void setLastSync(Timestamp lastSync) {
    this.lastSync = lastSync;
  }

  @XmlJavaTypeAdapter(TimestampAdapter.class)
  public synchronized Timestamp getServerSyncTime() {
    return serverSyncTime;
  }

  public synchronized void setServerSyncTime(Timestamp serverSyncTime) {
    this.serverSyncTime = serverSyncTime;
  }

  @XmlJavaTypeAdapter(TimestampAdapter.class)
  public synchronized Timestamp getLastDownSync() {
    return lastDownSync;
  }

  public synchronized void setLastDownSync(Timestamp lastDownSync) {
    this.lastDownSync = lastDownSync;
  }

  @XmlJavaTypeAdapter(TimestampAdapter.class)
  public synchronized Timestamp getLastUpdateCheck() {
    return lastUpdateCheck;
  }

  public synchronized void setLastUpdateCheck(Timestamp lastUpdateCheck) {
    this.lastUpdateCheck = lastUpdateCheck;
  }

  @XmlJavaTypeAdapter(TimestampAdapter.class)
  public synchronized Timestamp getLastDevicesUpdate() {
    return lastDevicesUpdate;
  }

  public synchronized void setLastDevicesUpdate(Timestamp lastDevisesUpdate) {
    this.lastDevicesUpdate = lastDevisesUpdate;
  }

  public synchronized boolean isDbFail() {
    return dbFail;
  }

  public synchronized void setDbFail(boolean dbFail) {
    this.dbFail = dbFail;
  }

  public synchronized String getDbFailError() {
    return dbFailError;
  }

  public synchronized void setDbFailError(String dbFailError) {
    this.dbFailError = dbFailError;
  }

  @XmlJavaTypeAdapter(TimestampAdapter.class)
  public synchronized Timestamp getStartUpTime() {
    return startUpTime;
  }

  public synchronized void setStartUpTime(Timestamp startUpTime) {
    this.startUpTime = startUpTime;
  }

  public synchronized int getDbVersion() {
    return dbVersion;
  }

  public synchronized void setDbVersion(int dbVersion) {
    this.dbVersion = dbVersion;
  }

  public synchronized int getDbFixLevel() {
    return dbFixLevel;
  }

  public synchronized void setDbFixLevel(int dbFixLevel) {
    this.dbFixLevel = dbFixLevel;
  }

  @XmlJavaTypeAdapter(TimestampAdapter.class)
  public synchronized Timestamp getStartUpTryTime() {
    return startUpTryTime;
  }

  public synchronized void setStartUpTryTime(Timestamp startUpTryTime) {
    this.startUpTryTime = startUpTryTime;
  }

  // Records the current wall-clock time in milliseconds as a Timestamp.
  public void updateStartupTime() {
    startUpTime = new Timestamp(new Date().getTime());
  }

  public void updateStartupTryTime() {
    startUpTryTime = new Timestamp(new Date().getTime());
  }

  public void updateStopTime() {
    lastStopTime = new Timestamp(new Date().getTime());
  }

  @XmlJavaTypeAdapter(TimestampAdapter.class)
  public synchronized Timestamp getLastStopTime() {
    return lastStopTime;
  }

  public synchronized void setLastStopTime(Timestamp lastStopTime) {
    this.lastStopTime = lastStopTime;
  }

  public void updateLastDevicesUpdate() {
    lastDevicesUpdate = new Timestamp(new Date().getTime());
  }

  // Stores a plain Date because this field is typed Date, unlike the Timestamp fields set by the
  // other update methods.
  public void updateLastFullDevicesUpdate() {
    lastFullDevicesUpdate = new Date();
  }

  public synchronized boolean isSyncFail() {
    return syncFail;
  }

  public synchronized void setSyncFail(boolean syncFail) {
    this.syncFail = syncFail;
  }

  public synchronized String getSyncFailError() {
    return syncFailError;
  }

  public synchronized void setSyncFailError(String syncFailError) {
    this.syncFailError = syncFailError;
  }

  public synchronized String getAgentId() {
    return agentId;
  }

  public synchronized void setAgentId(String agentId) {
    this.agentId = agentId;
  }

  public synchronized int getDbFailType() {
    return dbFailType;
  }

  public synchronized void setDbFailType(int dbFailType) {
    this.dbFailType = dbFailType;
  }

  @XmlJavaTypeAdapter(TimestampAdapter.class)
  public synchronized Timestamp getDbTimestamp() {
    return dbTimestamp;
  }

  public synchronized void setDbTimestamp(Timestamp dbTimestamp) {
    this.dbTimestamp = dbTimestamp;
  }

  //***************************************************************************
  /** Save. */
  @Override
  public synchronized void save(
      String path,
      boolean updateTimestamp,
      boolean writeBak,
      boolean ignoreShutLock
  ) throws Exception {

    // During a shutdown lock the method throws before any backup or write, so the file on disk
    // stays untouched; ignoreShutLock lets a caller save anyway.
    if (LockManager.getInstance().isShutDownLock() && !ignoreShutLock) {
      throw new Exception("System is shutting down. Config saving is locked");
    }

    // The version is set on every save, so a file loaded with another version is written back as
    // the current one.
    version = currentVersion();

    // The live file and its backup sit in the same directory, and both names come from the
    // inherited builders.
    String fileName = path + "/" + buildConfigFile();
    String bakName = path + "/" + buildConfigBakFile();

    // The timestamp is updated before serializing so that the file being written contains the new
    // value.
    if (updateTimestamp) {
      updateTimestamp();
    }

    // The inherited flag is raised for the backup copy and the XML write and is cleared only after
    // the write returns.
    inSerialize = true;

    // A backup is made only when the caller asks for one and a previous file exists, so it holds
    // the content that is about to be overwritten.
    if (writeBak && FileUtils.exists(fileName)) {
      FileUtils.copy(fileName, bakName, true);
    }

    XMLMapper.toXMLFile(this, fileName);
    inSerialize = false;

  }

}
