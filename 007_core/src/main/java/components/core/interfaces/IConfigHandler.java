/*
 * Describes the agent configuration store. It has one getter and setter per configuration section,
 * and most setters have an overload taking aSaveConfig. Flags record requested full, push and log
 * syncs. saveConfig, loadConfig and loadConfigNoSave act on the whole configuration. The export
 * and import methods pack chosen sections, branding and templates into files with a password and
 * read them back. IP range lists are imported from a stream into a ScanResult and exported to a
 * stream through a render type and template directory.
 */
package components.core.interfaces;

import components.common.configuration.DatabaseConfig;
import components.common.tplRenderer.RenderType;
import components.core.configuration.AgentConfig;
import components.core.configuration.BackupConfig;
import components.core.configuration.EventConfig;
import components.core.configuration.MibConfig;
import components.core.configuration.NetworkConfig;
import components.core.configuration.NotificationConfig;
import components.core.configuration.PreferredBrands;
import components.core.configuration.SmtpConfig;
import components.core.configuration.SnmpConfig;
import components.core.configuration.SystemConfig;
import components.core.configuration.TasksRunned;
import components.core.configuration.TrackingConfig;
import components.core.configuration.UpdateConfig;
import components.core.netscan.ScanResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public interface IConfigHandler {

    public void init() throws Exception;

    /**
     * These three request flags have plain setters with no checked exceptions, unlike most section
     * setters below.
     */
    public boolean isFullSyncRequested();

    public void setFullSyncRequested(boolean aFullSyncRequested);

    public boolean isPushSyncRequested();

    public void setPushSyncRequested(boolean aPushSyncRequested);

    public boolean isLogSyncRequested();

    public void setLogSyncRequested(boolean aLogSyncRequested);

    public void cleanTemp();

    public String getAgentId();

    public void setAgentId(String aAgentId);

    public NetworkConfig getNetworkConfig();

    /**
     * The only section setter that returns a boolean; as for the other sections, the one-argument
     * form sits beside an overload with aSaveConfig.
     */
    public boolean setNetworkConfig(NetworkConfig aNetworkConfig, boolean aSaveConfig) throws Exception;

    public boolean setNetworkConfig(NetworkConfig aNetworkConfig) throws Exception;

    public UpdateConfig getUpdateConfig();

    public void setUpdateConfig(UpdateConfig aUpdateConfig) throws Exception;

    public void setUpdateConfig(UpdateConfig aUpdateConfig, boolean aSaveConfig) throws Exception;

    public BackupConfig getBackupConfig();

    public void setBackupConfig(BackupConfig aBackupConfig) throws Exception;

    public void setBackupConfig(BackupConfig aBackupConfig, boolean aSaveConfig) throws Exception;

    public NotificationConfig getNotificationConfig();

    public void setNotificationConfig(NotificationConfig aNotificationConfig) throws Exception;

    public void setNotificationConfig(NotificationConfig aNotificationConfig, boolean aSaveConfig) throws Exception;

    public TrackingConfig getTrackingConfig();

    public void setTrackingConfig(TrackingConfig aTrackingConfig) throws Exception;

    public void setTrackingConfig(TrackingConfig aTrackingConfig, boolean aSaveConfig) throws Exception;

    public SnmpConfig getSnmpConfig();

    /**
     * Safe variants exist only for the SNMP configuration, and setSnmpConfigSafe has no
     * aSaveConfig overload.
     */
    public SnmpConfig getSnmpConfigSafe();

    public void setSnmpConfig(SnmpConfig aSnmpConfig) throws Exception;

    public void setSnmpConfigSafe(SnmpConfig aSnmpConfig) throws Exception;

    public void setSnmpConfig(SnmpConfig aSnmpConfig, boolean aSaveConfig) throws Exception;

    public EventConfig getEventConfig();

    public void setEventConfig(EventConfig aEventConfig) throws Exception;

    public void setEventConfig(EventConfig aEventConfig, boolean aSaveConfig) throws Exception;

    public SystemConfig getSystemConfig();

    public void setSystemConfig(SystemConfig aSystemConfig) throws Exception;

    public void setSystemConfig(SystemConfig aSystemConfig, boolean aSaveConfig) throws Exception;

    public AgentConfig getAgentConfig();

    /**
     * The AgentConfig, MibConfig, TasksRunned and PreferredBrands setters take no aSaveConfig flag
     * and declare no checked exception, unlike the other sections.
     */
    public void setAgentConfig(AgentConfig aAgentConfig);

    public DatabaseConfig getDatabaseConfig();

    public void setDatabaseConfig(DatabaseConfig aDatabaseConfig) throws Exception;

    public void setDatabaseConfig(DatabaseConfig aDatabaseConfig, boolean aSaveConfig) throws Exception;

    public MibConfig getMibConfig();

    public void setMibConfig(MibConfig aMibConfig);

    public TasksRunned getTasksRunned();

    public void setTasksRunned(TasksRunned aTasksRunned);

    public PreferredBrands getPreferredBrands();

    public void setPreferredBrands(PreferredBrands aPreferredBrands);

    public void saveConfig(boolean doBackup) throws Exception;

    public void loadConfig() throws Exception;

    public void loadConfigNoSave() throws Exception;

    public String getConfigPath();

    /**
     * Section flags are positional booleans after the file name and password, and their order
     * differs from loadConfigExport. Here aLabellingConfig follows aValidation and aSslConfig
     * closes the list. Loading instead starts with aClient, adds aPreferredBrands and
     * aIpRangeList, has no SSL flag and puts aLabellingConfig after aSystemConfig. Arguments must
     * therefore be matched by position for each method separately.
     */
    public String createConfigExport(String FileName,
            String Password,
            boolean aNetworkConfig,
            boolean aUpdateConfig,
            boolean aSnmpConfig,
            boolean aEventConfig,
            boolean aNotificationConfig,
            boolean aBackupconfig,
            boolean aValidation,
            boolean aLabellingConfig,
            boolean aClassificationRule,
            boolean aTrackingConfig,
            boolean aAgentConfig,
            boolean aBranding,
            boolean aTemplates,
            boolean aSystemConfig,
            boolean aSslConfig) throws Exception;

    /**
     * Takes the password before the file name, the reverse of loadTemplates and exportTemplates;
     * since both are Strings, a swapped call still compiles.
     */
    public void loadBrandingSet(String Password, String iFileName) throws Exception;

    public void restoreBrandingSet() throws Exception;

    public void loadTemplates(String iFileName, String Password) throws Exception;

    public void loadExtractedTemplates(String Password) throws Exception;

    public void exportTemplates(String iFileName, String Password) throws Exception;

    /**
     * Both restoreCustomTpls overloads declare only IOException, narrower than the Exception of
     * the other template methods; the second takes a plugin directory.
     */
    public void restoreCustomTpls() throws IOException;

    public void restoreCustomTpls(String pluginDir) throws IOException;

    public SmtpConfig getSmtpConfig();

    public void setSmtpConfig(SmtpConfig aSmtpConfig) throws Exception;

    public void setSmtpConfig(SmtpConfig aSmtpConfig, boolean aSaveConfig) throws Exception;

    /**
     * Seventeen positional flags follow the file name and password, the first being aClient; see
     * createConfigExport for how their order differs from exporting.
     */
    public String loadConfigExport(String FileName,
            String Password,
            boolean aClient,
            boolean aNetworkConfig,
            boolean aUpdateConfig,
            boolean aSnmpConfig,
            boolean aEventConfig,
            boolean aNotificationConfig,
            boolean aBackupconfig,
            boolean aValidation,
            boolean aPreferredBrands,
            boolean aClassificationRule,
            boolean aTrackingConfig,
            boolean aAgentConfig,
            boolean aBranding,
            boolean aTemplates,
            boolean aSystemConfig,
            boolean aLabellingConfig,
            boolean aIpRangeList) throws Exception;

    /**
     * Short form with only a file name and password; which parts it loads is left to the
     * implementation.
     */
    public String loadConfigExport(String FileName, String Password) throws Exception;

    public void loadDataExport(String FileName, String Password) throws Exception;

    public ScanResult importIpRangeList(InputStream pLogStream, String fileName, String extension) throws Exception;

    public void exportIpRangeList(OutputStream pLogStream, Map<String, Object> pFilters, String pSortColumn, RenderType pRenderType, String pTplDir) throws Exception;

}
