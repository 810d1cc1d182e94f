/*
 * Holds the agent's system settings: log levels and limits, syslog target, history and loading
 * options, and the directory layout under a base data path. The layout is built in two steps:
 * getBaseDataPath adds an agent segment chosen by getAgentPath, and each path getter then adds its
 * own relative sub-path and makes the result absolute. initDirectories creates those directories
 * on disk. buildChangesList and syncPropertyChanges pass the old and new configs to
 * ObjectChangesList. The constructors build three daily task schedules, two of them at randomized
 * minutes. Most accessors are synchronized on the instance, so reads and writes of these fields
 * share one monitor.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.common.configuration.ISystemConfig;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;
import components.core.manager.AgentManager;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement()
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlType(propOrder = {
        "agentId", "skipEcho", "writeDeviceStatus", "deviceStatusPath", "threadedDeviceLoad", "historyDays", "maxLoadingThreads", "maxLevelHistoryDeep",
        "logLevel", "logLevelScheduler", "logLevelSNMP", "logLevelSync", "logLevelPerformance",
        "logLevelInterface", "maxLogfileSize", "maxLogfiles", "maxSyncLogfileSize", "maxSyncLogfiles",
        "enableSyslogTarget", "syslogServer", "syslogServerPort", "syslogMessageHost", "syslogFacility",
        "syslogMailFacility", "syslogMessageFormat", "enableAuthLog", "fetchedDataSaveMode", "deviceWebProtocol"
})
public class SystemConfig extends LockedConfig implements ISystemConfig {


    // When set, getAgentPath turns this into an extra directory level, so each agent gets its own
    // tree under baseDataPath.
    protected String agentId;

    //id for server Communication
    private String systemId;
    // Daily schedules built by initIntervalConfigs; their getters are @XmlTransient, so every new
    // instance rebuilds them.
    private TaskIntervalConfig garbageCollectorIntervalConfig;
    private TaskIntervalConfig updateCheckIntervalConfig;
    private TaskIntervalConfig updateReCheckIntervalConfig;

    // Fixed version number 5 for this configuration layout.
    protected int currentVersion() {
        return 5;
    }

    // Stores the root directory before building the schedules; every path getter depends on it.
    public SystemConfig(String baseDataPath) {
        this.baseDataPath = baseDataPath;
        initIntervalConfigs();
    }

    // Leaves baseDataPath null until setBaseDataPath runs; before that, string concatenation makes
    // the derived paths start with the text "null".
    protected SystemConfig() {
        initIntervalConfigs();
    }

    // Builds three daily schedules: garbage collection at 01:25, the update check at 03:00 plus a
    // random offset, and the update re-check at 12:00 plus a random offset.
    private void initIntervalConfigs() {
        garbageCollectorIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Day, 1, true);
        garbageCollectorIntervalConfig.setDays(true);
        garbageCollectorIntervalConfig.setHours(false);
        garbageCollectorIntervalConfig.setHour(1, true);
        garbageCollectorIntervalConfig.runMinute = 25;

        // The 02:00 set here is only a starting value; the lines below replace the hour and minute
        // with the randomized time.
        updateCheckIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Day, 1, true);
        updateCheckIntervalConfig.setDays(true);
        updateCheckIntervalConfig.setHours(false);
        updateCheckIntervalConfig.setHour(2, true);
        updateCheckIntervalConfig.runMinute = 0;

        //updateCheck time rand*
        int updateCheckOffset = ThreadLocalRandom.current().nextInt(1, 180);
        // Calendar carries minute overflow into the hour. For example, offset 95 gives 03:00 + 95
        // min = 04:35, so the hour is 4 and runMinute is 35. Only HOUR_OF_DAY and MINUTE are read
        // back, so the current date plays no part, and the largest offset stays before midnight.
        Calendar updateCheckTime = Calendar.getInstance();
        updateCheckTime.set(Calendar.HOUR_OF_DAY, 3);
        updateCheckTime.set(Calendar.MINUTE, 0);
        updateCheckTime.add(Calendar.MINUTE, updateCheckOffset);

        updateCheckIntervalConfig.setHours(false);
        updateCheckIntervalConfig.setHour(updateCheckTime.get(Calendar.HOUR_OF_DAY), true);
        updateCheckIntervalConfig.runMinute = updateCheckTime.get(Calendar.MINUTE);

        // updateReCheckTime rand*
        updateReCheckIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Day, 1, true);
        updateReCheckIntervalConfig.setDays(true);
        updateReCheckIntervalConfig.setHours(false);
        updateReCheckIntervalConfig.setHour(12, true);
        updateReCheckIntervalConfig.runMinute = 0;

        // Offset 10 to 119 minutes puts the re-check between 12:10 and 13:59. For example, offset
        // 75 gives hour 13 and minute 15.
        int updateReCheckOffset = ThreadLocalRandom.current().nextInt(10, 120);
        Calendar updateReCheckTime = Calendar.getInstance();
        updateReCheckTime.set(Calendar.HOUR_OF_DAY, 12);
        updateReCheckTime.set(Calendar.MINUTE, 0);
        updateReCheckTime.add(Calendar.MINUTE, updateReCheckOffset);

        updateReCheckIntervalConfig.setHours(false);
        updateReCheckIntervalConfig.setHour(updateReCheckTime.get(Calendar.HOUR_OF_DAY), true);
        updateReCheckIntervalConfig.runMinute = updateReCheckTime.get(Calendar.MINUTE);
    }

    // Log levels are stored as java.util.logging level names, so each default is the string
    // "INFO".
    @ObjectPropertyChange
    private String logLevel = Level.INFO.getName();
    @ObjectPropertyChange
    private String logLevelScheduler = Level.INFO.getName();
    @ObjectPropertyChange
    private String logLevelSNMP = Level.INFO.getName();
    @ObjectPropertyChange
    private String logLevelSync = Level.INFO.getName();
    @ObjectPropertyChange
    private String logLevelPerformance = Level.INFO.getName();

    @ObjectPropertyChange
    private int maxLogfileSize = 10242880;
    // maxLogfiles works together with maxLogfileSize; the sync log has its own pair below with the
    // same defaults.
    @ObjectPropertyChange
    private int maxLogfiles = 5;

    @ObjectPropertyChange
    private int maxSyncLogfileSize = 10242880;
    @ObjectPropertyChange
    private int maxSyncLogfiles = 5;

    @ObjectPropertyChange
    protected boolean writeDeviceStatus = false;

    // Stays null by default; getDeviceStatusPath then falls back to a "status" folder under the
    // base data path.
    @ObjectPropertyChange
    private String deviceStatusPath;

    @ObjectPropertyChange
    private boolean threadedDeviceLoad = true;

    @ObjectPropertyChange
    private int historyDays = 1825; //5years

    @ObjectPropertyChange
    private int maxLoadingThreads = 0;

    @ObjectPropertyChange
    private int fetchedDataSaveMode = 2;

    @ObjectPropertyChange
    private int maxLevelHistoryDeep = 0;

    @ObjectPropertyChange
    private boolean enableAuthLog = false;

    @ObjectPropertyChange
    private boolean enableSyslogTarget = false;

    @ObjectPropertyChange
    private String syslogServer = "127.0.0.1";

    @ObjectPropertyChange
    private int syslogServerPort = 514;

    @ObjectPropertyChange
    private String syslogMessageHost = "";

    @ObjectPropertyChange
    private String syslogFacility = "USER";

    @ObjectPropertyChange
    private String syslogMailFacility = "MAIL";

    // Uses positional java.util.Formatter specifiers (%4$s selects the fourth argument) and %n for
    // the platform line separator, so the formatter that applies it must supply at least six
    // arguments.
    @ObjectPropertyChange
    private String syslogMessageFormat = "[%4$s][%3$s] - %5$s %6$s%n";

    @ObjectPropertyChange
    private boolean skipEcho = false;

    // Listed in propOrder but, unlike its neighbours, has no @ObjectPropertyChange annotation.
    private String deviceWebProtocol = "http";

    // Root for all derived paths. The sub-path fields below each begin with "/" and are joined by
    // plain string concatenation, so any value passed to their setters needs that leading slash
    // too.
    protected String baseDataPath;
    // Resolved against the working directory, not baseDataPath; see getPublicMibFilePath.
    private String publicMibFilePath = "/mibs";
    protected String deviceDefinitionPath = "/devicedefs";
    private String deviceListsPath = "/scans";
    private String embeddedDbPath = "/db";
    private String ddlPath = "/ddl";
    private String alertSetsPath = "/alertsets";
    private String alertFilterPath = "/alertfilters";
    private String logFilesPath = "/log";
    private String authLogFilesPath = "/authlog";
    private String configPath = "/config";
    private String certPath = "/certs";
    private String brandingPath = "/branding";
    private String templatePath = "/templates";
    private String customTplPath = "/customtpls";
    private String mibWalkPath = "/mibwalks";
    private String tempPath = "/temp";
    private String notificationPath = "/notifications";
    // Computed once, when the instance is created; a later setNotificationPath does not move the
    // ticket folder, although getAttachmentPath does follow it.
    private String ticketPath = notificationPath + "/tickets";
    private String ctxCachePath = "/ctxCache";
    private String backupPath = "/backups";
    private String trackdataPath = "/taskTrack";


    // agentId is the first element written to XML; the path getters depend on it through
    // getAgentPath.
    @XmlElement
    public synchronized String getAgentId() {
        return agentId;
    }

    public synchronized void setAgentId(String agentId) {
        this.agentId = agentId;
    }


    // Same pattern as most path getters: base data path (with agent segment) plus the sub-path,
    // made absolute. With base "data", no agent segment and working directory /opt/app, this
    // returns /opt/app/data/db.
    @XmlTransient
    public synchronized String getEmbeddedDbPath() {
        File f = new File(getBaseDataPath() + embeddedDbPath);
        return f.getAbsolutePath().toString();
    }

    public synchronized void setEmbeddedDbPath(String embeddedDbPath) {
        this.embeddedDbPath = embeddedDbPath;
    }

    @XmlTransient
    public synchronized String getTempPath() {
        File f = new File(getBaseDataPath() + tempPath);
        return f.getAbsolutePath().toString();
    }

    public synchronized void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    @XmlTransient
    public synchronized String getBackupPath() {
        File f = new File(getBaseDataPath() + backupPath);
        return f.getAbsolutePath().toString();
    }

    public synchronized void setBackupPath(String backupPath) {
        this.backupPath = backupPath;
    }


    public synchronized String getLogLevel() {
        return logLevel;
    }

    public synchronized void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }


    public synchronized void setLogLevelSync(String logLevelSync) {
        this.logLevelSync = logLevelSync;
    }

    public synchronized String getLogLevelSync() {
        return logLevelSync;
    }

    public synchronized void setLogLevelPerformance(String logLevelPerformance) {
        this.logLevelPerformance = logLevelPerformance;
    }

    public synchronized String getLogLevelPerformance() {
        return logLevelPerformance;
    }


    public synchronized String getLogLevelSNMP() {
        return logLevelSNMP;
    }

    public synchronized void setLogLevelSNMP(String logLevelSNMP) {
        this.logLevelSNMP = logLevelSNMP;
    }

    @Override
    public synchronized int getMaxLogfileSize() {
        return maxLogfileSize;
    }

    public synchronized void setMaxLogfileSize(int maxLogfileSize) {
        this.maxLogfileSize = maxLogfileSize;
    }

    @Override
    public synchronized int getMaxLogfiles() {
        return maxLogfiles;
    }

    public synchronized void setMaxLogfiles(int maxLogfiles) {
        this.maxLogfiles = maxLogfiles;
    }

    // Implements the interface getter; like the other path getters it resolves the location on
    // every call, so a change to agentId or baseDataPath takes effect immediately.
    @Override
    @XmlTransient
    public synchronized String getLogFilesPath() {
        File f = new File(getBaseDataPath() + logFilesPath);
        return f.getAbsolutePath().toString();
    }

    public synchronized void setLogFilesPath(String logFilesPath) {
        this.logFilesPath = logFilesPath;
    }

    @XmlTransient
    public synchronized String getAuthLogFilesPath() {
        File f = new File(getBaseDataPath() + authLogFilesPath);
        return f.getAbsolutePath().toString();
    }

    public synchronized void setAuthLogFilesPath(String authLogFilesPath) {
        this.authLogFilesPath = authLogFilesPath;
    }

    @XmlTransient
    public synchronized String getConfigPath() {
        File f = new File(getBaseDataPath() + configPath);
        return f.getAbsolutePath().toString();
    }

    public synchronized void setConfigPath(String configPath) {
        this.configPath = configPath;
    }

    @XmlTransient
    public synchronized String getCertPath() {
        File f = new File(getBaseDataPath() + certPath);
        return f.getAbsolutePath().toString();
    }

    public synchronized void setCertPath(String certPath) {
        this.certPath = certPath;
    }

    public synchronized String getLogLevelScheduler() {
        return logLevelScheduler;
    }

    public synchronized void setLogLevelScheduler(String logLevelScheduler) {
        this.logLevelScheduler = logLevelScheduler;
    }

    @XmlTransient
    public synchronized String getDdlPath() {
        File f = new File(getBaseDataPath() + ddlPath);
        return f.getAbsolutePath().toString();
    }

    public synchronized void setDdlPath(String ddlPath) {
        this.ddlPath = ddlPath;
    }

    @XmlTransient
    public synchronized String getTemplatePath() {
        File f = new File(getBaseDataPath() + templatePath);
        return f.getAbsolutePath().toString();
    }

    @XmlTransient
    public synchronized String getCustomTplPath() {
        File f = new File(getBaseDataPath() + customTplPath);
        return f.getAbsolutePath().toString();
    }

    public synchronized void setMibWalkPath(String mibWalkPath) {
        this.mibWalkPath = mibWalkPath;
    }

    @XmlTransient
    public synchronized String getMibWalkPath() {
        File f = new File(getBaseDataPath() + mibWalkPath);
        return f.getAbsolutePath().toString();
    }

    public synchronized void setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
    }

    // Chooses the agent segment. If AgentManager exists and this is not a server site, it returns
    // "" even when agentId is set. On a server site it returns "/"+agentId, or "/invalidAgent"
    // when agentId is null or empty. If AgentManager has no instance, it returns "/"+agentId, or
    // "" when agentId is empty. For example, agentId "a7" on a server site gives "/a7".
    @XmlTransient
    private synchronized String getAgentPath() {
        if (AgentManager.getInstance() != null) {
            if (!AgentManager.getInstance().isServerSite()) {
                return "";
            }

            if (!StringUtils.isNullOrEmpty(agentId)) {
                return "/" + agentId;
            } else {
                if (AgentManager.getInstance().isServerSite()) {
                    return "/invalidAgent";
                } else {
                    return "";
                }
            }

        } else {
            if (!StringUtils.isNullOrEmpty(agentId)) {
                return "/" + agentId;
            } else {
                return "";
            }
        }
    }

    // Only path built from "./" and the raw field: no base data path, no agent segment, and
    // getPath instead of getAbsolutePath, so the result stays relative to the working directory.
    @XmlTransient
    public synchronized String getPublicMibFilePath() {
        File f = new File("./" + publicMibFilePath);
        return f.getPath().toString();
    }

    public synchronized void setPublicMibFilePath(String publicMibFilePath) {
        this.publicMibFilePath = publicMibFilePath;
    }

    // Uses the raw baseDataPath rather than getBaseDataPath, so device definitions are shared by
    // all agents and have no agent segment.
    @XmlTransient
    public synchronized String getDeviceDefinitionPath() {
        File f = new File(baseDataPath + deviceDefinitionPath);
        return f.getAbsolutePath().toString();
    }

    public void setDeviceDefinitionPath(String deviceDefinitionPath) {
        this.deviceDefinitionPath = deviceDefinitionPath;
    }

    @XmlTransient
    public synchronized String getCtxCachePath() {
        File f = new File(getBaseDataPath() + ctxCachePath);
        return f.getAbsolutePath().toString();
    }

    public void setCtxCachePath(String ctxCachePath) {
        this.ctxCachePath = ctxCachePath;
    }

    @XmlTransient
    public synchronized String getDeviceListsPath() {
        File f = new File(getBaseDataPath() + deviceListsPath);
        return f.getAbsolutePath().toString();
    }

    public synchronized void setDeviceListsPath(String deviceListsPath) {
        this.deviceListsPath = deviceListsPath;
    }

    // Built on getNotificationPath, so attachments always sit inside the current notification
    // folder.
    public synchronized String getAttachmentPath() {
        return getNotificationPath() + "/attachments";
    }

    @XmlTransient
    public synchronized String getNotificationPath() {
        File f = new File(getBaseDataPath() + notificationPath);
        return f.getAbsolutePath().toString();
    }

    public synchronized void setNotificationPath(String notificationPath) {
        this.notificationPath = notificationPath;
    }


    @XmlTransient
    public synchronized String getTicketPath() {
        File f = new File(getBaseDataPath() + ticketPath);
        return f.getAbsolutePath().toString();
    }

    public synchronized void setTicketPath(String ticketPath) {
        this.ticketPath = ticketPath;
    }


    @XmlTransient
    public synchronized String getAlertSetsPath() {
        File f = new File(getBaseDataPath() + alertSetsPath);
        return f.getAbsolutePath().toString();
    }

    public synchronized void setAlertSetsPath(String alertSetsPath) {
        this.alertSetsPath = alertSetsPath;
    }

    @XmlTransient
    public synchronized String getTrackdataPath() {
        File f = new File(getBaseDataPath() + trackdataPath);
        return f.getAbsolutePath().toString();
    }

    public synchronized void setTrackdataPath(String trackdataPath) {
        this.trackdataPath = trackdataPath;
    }


    @XmlTransient
    public synchronized String getAlertFilterPath() {
        File f = new File(getBaseDataPath() + alertFilterPath);
        return f.getAbsolutePath().toString();
    }

    public synchronized void setAlertFilterPath(String alertFilterPath) {
        this.alertFilterPath = alertFilterPath;
    }

    public synchronized boolean isWriteDeviceStatus() {
        return writeDeviceStatus;
    }

    public synchronized void setWriteDeviceStatus(boolean writeDeviceStatus) {
        this.writeDeviceStatus = writeDeviceStatus;
    }

    // A configured path is returned exactly as stored, with no base path or agent segment added
    // and no conversion to an absolute path.
    public synchronized String getDeviceStatusPath() {
        if (deviceStatusPath == null) {
            File f = new File(getBaseDataPath() + "/status");
            return f.getAbsolutePath().toString();
        }
        return deviceStatusPath;
    }

    public synchronized void setDeviceStatusPath(String deviceStatusPath) {
        this.deviceStatusPath = deviceStatusPath;
    }

    // Every agent-aware path getter goes through here. Calling the synchronized getAgentPath from
    // this synchronized method is fine because Java monitors are reentrant.
    @XmlTransient
    public synchronized String getBaseDataPath() {
        return baseDataPath + getAgentPath();
    }

    public synchronized void setBaseDataPath(String baseDataPath) {
        this.baseDataPath = baseDataPath;
    }

    public synchronized int getHistoryDays() {
        return historyDays;
    }

    public synchronized void setHistoryDays(int historyDays) {
        this.historyDays = historyDays;
    }

    // Not serialized; the schedule always comes from initIntervalConfigs unless code calls the
    // setter.
    @XmlTransient
    public synchronized TaskIntervalConfig getGarbageCollectorIntervalConfig() {
        return garbageCollectorIntervalConfig;
    }

    public synchronized void setGarbageCollectorIntervalConfig(TaskIntervalConfig garbageCollectorIntervalConfig) {
        this.garbageCollectorIntervalConfig = garbageCollectorIntervalConfig;
    }

    @XmlTransient
    public synchronized TaskIntervalConfig getUpdateCheckIntervalConfig() {
        return updateCheckIntervalConfig;
    }

    @XmlTransient
    public synchronized TaskIntervalConfig getUpdateReCheckIntervalConfig() {
        return updateReCheckIntervalConfig;
    }

    public synchronized void setUpdateCheckIntervalConfig(TaskIntervalConfig updateCheckIntervalConfig) {
        this.updateCheckIntervalConfig = updateCheckIntervalConfig;
    }

    public synchronized int getMaxLoadingThreads() {
        return maxLoadingThreads;
    }

    public synchronized void setMaxLoadingThreads(int maxLoadingThreads) {
        this.maxLoadingThreads = maxLoadingThreads;
    }

    public synchronized int getFetchedDataSaveMode() {
        return fetchedDataSaveMode;
    }

    public synchronized void setFetchedDataSaveMode(int fetchedDataSaveMode) {
        this.fetchedDataSaveMode = fetchedDataSaveMode;
    }

    // Passes origConfig as the old state and this as the new state. The first argument is null,
    // matching the null passed to getMaxChanges in syncPropertyChanges.
    public ObjectChangesList buildChangesList(SystemConfig origConfig, String userId) throws NoSuchFieldException, SecurityException, IllegalAccessException {
        return ObjectChangesList.buildChangesList(null, origConfig, this, userId);
    }

    // Passes both configs to ObjectChangesList.syncPropertyChanges, each with its list's
    // getMaxChanges result for the "SystemConfig" key. Any changes are applied in place, and this
    // is returned so calls can be chained.
    public SystemConfig syncPropertyChanges(SystemConfig origConfig, ObjectChangesList origChangeList, ObjectChangesList changedChangeList) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
        ObjectChangesList.syncPropertyChanges(origConfig, origChangeList.getMaxChanges(null, "SystemConfig"), this, changedChangeList.getMaxChanges(null, "SystemConfig"));
        return this;

    }

    public synchronized boolean isThreadedDeviceLoad() {
        return threadedDeviceLoad;
    }

    public synchronized void setThreadedDeviceLoad(boolean threadedDeviceLoad) {
        this.threadedDeviceLoad = threadedDeviceLoad;
    }

    public synchronized boolean isSkipEcho() {
        return skipEcho;
    }

    public synchronized void setSkipEcho(boolean skipEcho) {
        this.skipEcho = skipEcho;
    }

    public synchronized int getMaxLevelHistoryDeep() {
        return maxLevelHistoryDeep;
    }

    public synchronized void setMaxLevelHistoryDeep(int maxLevelHistoryDeep) {
        this.maxLevelHistoryDeep = maxLevelHistoryDeep;
    }

    // Uses &= instead of && so a failed directory does not stop the rest: every directory is still
    // tried, and the result is true only if all succeed. Parents come before children
    // (notifications before tickets and attachments, customtpls before its subfolders).
    public boolean initDirectories() {
        boolean result = true;
        result &= PathUtils.createDirectory(getConfigPath());
        result &= PathUtils.createDirectory(getCertPath());
        result &= PathUtils.createDirectory(getDeviceDefinitionPath());
        result &= PathUtils.createDirectory(getCtxCachePath());
        result &= PathUtils.createDirectory(getLogFilesPath());
        // The auth-log folder is created only when auth logging is enabled; enabling it later
        // requires calling this method again.
        if (isEnableAuthLog()) {
            result &= PathUtils.createDirectory(getAuthLogFilesPath());
        }
        result &= PathUtils.createDirectory(getDdlPath());
        result &= PathUtils.createDirectory(getDeviceListsPath());
        result &= PathUtils.createDirectory(getPublicMibFilePath());
        result &= PathUtils.createDirectory(getTemplatePath());
        result &= PathUtils.createDirectory(getMibWalkPath());
        result &= PathUtils.createDirectory(getTempPath());
        result &= PathUtils.createDirectory(getNotificationPath());
        result &= PathUtils.createDirectory(getTicketPath());
        result &= PathUtils.createDirectory(getAttachmentPath());
        result &= PathUtils.createDirectory(getAlertSetsPath());
        result &= PathUtils.createDirectory(getAlertFilterPath());
        result &= PathUtils.createDirectory(getBackupPath());
        result &= PathUtils.createDirectory(getTrackdataPath());
        result &= PathUtils.createDirectory(getCustomTplPath());
        // These fixed subfolders of the custom template folder are created here and cannot be
        // changed by any setter.
        result &= PathUtils.createDirectory(getCustomTplPath() + "/csvFiles");
        result &= PathUtils.createDirectory(getCustomTplPath() + "/tableLines");
        result &= PathUtils.createDirectory(getCustomTplPath() + "/bodyTables");
        result &= PathUtils.createDirectory(getCustomTplPath() + "/xlsLabels");
        result &= PathUtils.createDirectory(getCustomTplPath() + "/xmlFiles");
        result &= PathUtils.createDirectory(getCustomTplPath() + "/import");
        // Reads the field directly; a null deviceStatusPath falls back to the default "status"
        // folder.
        if (writeDeviceStatus) {
            result &= PathUtils.createDirectory(getDeviceStatusPath());
        }
        return result;
    }

    // Not synchronized, unlike most path getters, and initDirectories does not create this folder.
    @XmlTransient
    public String getBrandingPath() {
        File f = new File(getBaseDataPath() + brandingPath);
        return f.getAbsolutePath().toString();
    }

    public String getLogLevelInterface() {
        return null;
    }

    public void setLogLevelInterface(String logLevelInterface) {

    }

    public synchronized int getMaxSyncLogfileSize() {
        return maxSyncLogfileSize;
    }

    public synchronized void setMaxSyncLogfileSize(int maxSyncLogfileSize) {
        this.maxSyncLogfileSize = maxSyncLogfileSize;
    }

    public synchronized int getMaxSyncLogfiles() {
        return maxSyncLogfiles;
    }

    public synchronized void setMaxSyncLogfiles(int maxSyncLogfiles) {
        this.maxSyncLogfiles = maxSyncLogfiles;
    }

    public synchronized boolean isEnableAuthLog() {
        return enableAuthLog;
    }

    public synchronized void setEnableAuthLog(boolean enableAuthLog) {
        this.enableAuthLog = enableAuthLog;
    }

    public synchronized boolean isEnableSyslogTarget() {
        return enableSyslogTarget;
    }

    public synchronized void setEnableSyslogTarget(boolean enableSyslogTarget) {
        this.enableSyslogTarget = enableSyslogTarget;
    }

    public synchronized String getSyslogServer() {
        return syslogServer;
    }

    public synchronized void setSyslogServer(String syslogServer) {
        this.syslogServer = syslogServer;
    }

    public synchronized int getSyslogServerPort() {
        return syslogServerPort;
    }

    public synchronized void setSyslogServerPort(int syslogServerPort) {
        this.syslogServerPort = syslogServerPort;
    }

    public synchronized String getSyslogMessageHost() {
        return syslogMessageHost;
    }

    public synchronized void setSyslogMessageHost(String syslogMessageHost) {
        this.syslogMessageHost = syslogMessageHost;
    }

    public synchronized String getSyslogFacility() {
        return syslogFacility;
    }

    public synchronized void setSyslogFacility(String syslogFacility) {
        this.syslogFacility = syslogFacility;
    }

    public synchronized String getSyslogMailFacility() {
        return syslogMailFacility;
    }

    public synchronized void setSyslogMailFacility(String syslogMailFacility) {
        this.syslogMailFacility = syslogMailFacility;
    }

    public synchronized String getSyslogMessageFormat() {
        return syslogMessageFormat;
    }

    public synchronized void setSyslogMessageFormat(String syslogMessageFormat) {
        this.syslogMessageFormat = syslogMessageFormat;
    }

    @XmlTransient
    public String getSystemId() {
        return systemId;
    }

    // The stored value is always prefixed with "Agent:", so getSystemId returns "Agent:x" after
    // setSystemId("x"). Passing that value back in gives "Agent:Agent:x".
    public void setSystemId(String systemId) {
        this.systemId = "Agent:" + systemId;
    }

    // Like getDeviceDefinitionPath, this uses the raw baseDataPath, so the installer folder has no
    // agent segment.
    @XmlTransient
    public String getInstallerPath() {
        File f = new File(baseDataPath + "/installer");
        return f.getAbsolutePath().toString();
    }

    // final, so subclasses cannot override it, and not synchronized like the other accessors.
    public final String getDeviceWebProtocol() {
        return deviceWebProtocol;
    }

    public final void setDeviceWebProtocol(String deviceWebProtocol) {
        this.deviceWebProtocol = deviceWebProtocol;
    }

}
