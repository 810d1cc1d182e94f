/*
 * Upgrades the agent's stored configuration objects and template definition files in place. init
 * copies the current version numbers of six configuration objects into static fields. Each fix
 * method then reads a configuration from the IConfigHandler, compares that snapshot against step
 * thresholds, rewrites the affected values and version, and saves to the system config path.
 * Several fixes check no version and instead correct known values on every call. init must run
 * before the version-gated fixes, and because the snapshot is never refreshed after a save, a
 * second call in the same process reapplies the same steps.
 */
package agent.service;

import components.agent.interfaces.IConfigHandler;
import components.agent.manager.ConfigManager;
import components.base.error.ErrorHandler;
import components.base.utils.FileUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.scheduler.TaskIntervalConfig;
import components.common.templates.FieldTypes;
import components.common.templates.RenderField;
import components.common.tplRenderer.CSVFile;
import components.common.tplRenderer.HTMLTable;
import components.core.configuration.BackupConfig;
import components.core.configuration.EventConfig;
import components.core.configuration.NetworkConfig;
import components.core.configuration.NotificationConfig;
import components.core.configuration.SnmpConfig;
import components.core.configuration.SyncConfig;
import components.core.configuration.TrackingConfig;
import components.core.device.TonerThresholdValue;
import components.core.device.enums.ThresholdTypes;

import java.io.File;

public class StartupFixes {

    /**
     * Version snapshots filled by init. The fix methods compare against these and not against the
     * live config version, so a version written by one step never skips a later step in the same
     * run. Left at 0, every version-gated step runs.
     */
    public static int systemConfigVersion = 0;
    public static int notificationConfigVersion = 0;
    public static int eventConfigVersion = 0;
    public static int networkConfigVersion = 0;
    public static int syncConfigVersion = 0;
    public static int snmpConfigVersion = 0;

    /**
     * Reads each config's version once. Any of the six getters returning null would throw here, so
     * the configs must already be loaded.
     */
    public static void init(IConfigHandler configHandler) {
        systemConfigVersion = configHandler.getSystemConfig().getVersion();
        notificationConfigVersion = configHandler.getNotificationConfig().getVersion();
        eventConfigVersion = configHandler.getEventConfig().getVersion();
        networkConfigVersion = configHandler.getNetworkConfig().getVersion();
        syncConfigVersion = configHandler.getSyncConfig().getVersion();
        snmpConfigVersion = configHandler.getSnmpConfig().getVersion();
    }

    /**
     * Steps run in ascending version order and each saves on its own. Example: snapshot 1 with
     * protocols "TLSv1.1 TLSv1.2" first becomes "TLSv1.1,TLSv1.2" at version 2. The <3 step then
     * runs too, leaving "TLSv1.2,TLSv1.3" at version 3 after two saves.
     */
    public static void fixNetworkSettings(IConfigHandler configHandler) throws Exception {
        NetworkConfig networkConfig = configHandler.getNetworkConfig();
        if (networkConfig != null) {
            // Matches only the two exact space-separated lists, ignoring case. Any other value
            // leaves the version untouched for the next step to set.
            if (networkConfigVersion < 2) {
                if (!StringUtils.isNullOrEmpty(networkConfig.getAllowedSSLProtocols()) &&
                        (networkConfig.getAllowedSSLProtocols().equalsIgnoreCase("TLSv1 TLSv1.1 TLSv1.2") ||
                             networkConfig.getAllowedSSLProtocols().equalsIgnoreCase("TLSv1.1 TLSv1.2"))) {
                    networkConfig.setAllowedSSLProtocols("TLSv1.1,TLSv1.2");
                    networkConfig.setVersion(2);
                    networkConfig.save(configHandler.getSystemConfig().getConfigPath(), true, false);
                }
            }
            // Unconditional for any snapshot below 3: both the protocol and cipher lists are
            // overwritten regardless of what the user had configured.
            if (networkConfigVersion < 3) {
                networkConfig.setAllowedSSLProtocols("TLSv1.2,TLSv1.3");
                networkConfig.setAllowedSSLCiphers("TLS_AES_128_GCM_SHA256,TLS_AES_256_GCM_SHA384,TLS_CHACHA20_POLY1305_SHA256," +
                                                           "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256," +
                                                           "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384," +
                                                           "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256," +
                                                           "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384," +
                                                           "TLS_RSA_WITH_AES_128_GCM_SHA256,TLS_RSA_WITH_AES_256_GCM_SHA384,TLS_RSA_WITH_AES_128_CBC_SHA," +
                                                           "TLS_RSA_WITH_AES_128_CBC_SHA256,TLS_RSA_WITH_AES_256_CBC_SHA256,TLS_RSA_WITH_AES_256_CBC_SHA");
                networkConfig.setVersion(3);
                networkConfig.save(configHandler.getSystemConfig().getConfigPath(), true, false);
            }
        }
    }

    /**
     * Copies all four proxy values from the sync config to the network config. This happens only
     * when the sync config names a server and the network config names none, so an existing
     * network proxy is never overwritten. Once copied, the condition is false on later calls.
     */
    public static void fixProxySettings(IConfigHandler configHandler) throws Exception {
        SyncConfig syncConfig = configHandler.getSyncConfig();
        NetworkConfig networkConfig = configHandler.getNetworkConfig();
        if (!StringUtils.isNullOrEmpty(syncConfig.getProxyServer()) && StringUtils.isNullOrEmpty(networkConfig.getProxyServer())) {
            networkConfig.setProxyServer(syncConfig.getProxyServer());
            networkConfig.setProxyPort(syncConfig.getProxyPort());
            networkConfig.setProxyUser(syncConfig.getProxyUser());
            networkConfig.setProxyPassword(syncConfig.getProxyPassword());
            networkConfig.save(configHandler.getSystemConfig().getConfigPath(), true, false);
        }
    }

    /**
     * Clamps any interval whose intervalUnit is 1 down to an interval of 1. For example, unit 1
     * with interval 4 becomes interval 1, while unit 2 with interval 4 is left alone. Not
     * version-gated, so it reapplies whenever such a value is present.
     */
    public static void fixIntervalSettings(IConfigHandler configHandler) throws Exception {
        NotificationConfig notificationConfig = configHandler.getNotificationConfig();
        if (notificationConfig.getSuppliesOrderIntervalConfig().intervalUnit == 1 && notificationConfig.getSuppliesOrderIntervalConfig().interval > 1) {
            notificationConfig.getSuppliesOrderIntervalConfig().interval = 1;
            // Notification config is saved at once; the three tracking checks below share one save
            // through the flag.
            notificationConfig.save(configHandler.getSystemConfig().getConfigPath(), true, true);
        }
        TrackingConfig trackingConfig = configHandler.getTrackingConfig();
        boolean save = false;
        if (trackingConfig.getTrackIntervalConfig().intervalUnit == 1 && trackingConfig.getTrackIntervalConfig().interval > 1) {
            trackingConfig.getTrackIntervalConfig().interval = 1;
            save = true;
        }
        if (trackingConfig.getStatusIntervalConfig().intervalUnit == 1 && trackingConfig.getStatusIntervalConfig().interval > 1) {
            trackingConfig.getStatusIntervalConfig().interval = 1;
            save = true;
        }
        if (trackingConfig.getReTrackIntervalConfig().intervalUnit == 1 && trackingConfig.getReTrackIntervalConfig().interval > 1) {
            trackingConfig.getReTrackIntervalConfig().interval = 1;
            save = true;
        }
        if (save) {
            trackingConfig.save(configHandler.getSystemConfig().getConfigPath(), true, false);
        }
    }

    public static void fixBackupUNCPath(IConfigHandler configHandler) throws Exception {
        BackupConfig backupConfig = configHandler.getBackupConfig();
        if (StringUtils.isNullOrEmpty(backupConfig.getBackupUncPath())) {
            backupConfig.setBackupUncPath("FILE:///" + configHandler.getSystemConfig().getBackupPath().replace("\\", "/"));
            backupConfig.save(configHandler.getSystemConfig().getConfigPath(), true, false);
        } else if (backupConfig.getBackupUncPath().contains("/agents/" + configHandler.getAgentId())) {
            backupConfig.setBackupUncPath("FILE:///" + configHandler.getSystemConfig().getBackupPath().replace("\\", "/"));
            backupConfig.save(configHandler.getSystemConfig().getConfigPath(), true, false);
        }
    }

    /**
     * Only the exact value 7 becomes 14; every other value is left alone. No version is written,
     * so this check repeats on each call.
     */
    public static void fixEventSettings(IConfigHandler configHandler) throws Exception {
        EventConfig eventConfig = configHandler.getEventConfig();
        if (eventConfig != null) {
            if (eventConfig.getNotAccessibleDays() == 7) {
                eventConfig.setNotAccessibleDays(14);
                eventConfig.save(configHandler.getSystemConfig().getConfigPath(), true, false);
            }
        }
    }

    /**
     * Runs only for a snapshot below 1. The version is set to 1 only if at least one threshold
     * matched. When none match, nothing is saved and the pass repeats next time.
     */
    public static void fixThresholdSettings(IConfigHandler configHandler) throws Exception {
        NotificationConfig notificationConfig = configHandler.getNotificationConfig();
        boolean changed = false;
        if (notificationConfig != null) {
            if (notificationConfigVersion < 1) {
                for (TonerThresholdValue val : notificationConfig.getTonerThresholdValues()) {
                    // Threshold types not listed in the switch are skipped.
                    switch (ThresholdTypes.get(val.thresholdType)) {
                        case changeRequest:
                            if (val.opcThreshold == 5) {
                                val.opcThreshold = 3;
                                changed = true;
                                val.updateTimestamp();
                            }
                            // Deliberately follows the 5→3 rewrite, so both a converted value and
                            // an existing 3 get a fresh timestamp and count as a change.
                            if (val.opcThreshold == 3) {
                                changed = true;
                                val.updateTimestamp();
                            }
                            break;
                        case supplyOrder:
                            if (val.opcThreshold == 5) {
                                val.opcThreshold = 15;
                                changed = true;
                                val.updateTimestamp();
                            }
                            // As above: a value just raised from 5 and an existing 15 both get a
                            // new timestamp.
                            if (val.opcThreshold == 15) {
                                changed = true;
                                val.updateTimestamp();
                            }
                            break;
                        case supplyOrderPack:
                            if (val.opcThreshold == 5) {
                                val.opcThreshold = 15;
                                changed = true;
                                val.updateTimestamp();
                            }
                            // For this type both 5 and 30 are normalised to 15. An existing 15 is
                            // neither refreshed nor counted as a change.
                            if (val.opcThreshold == 30) {
                                val.opcThreshold = 15;
                                changed = true;
                                val.updateTimestamp();
                            }
                            break;
                    }
                }
            }
            if (changed) {
                notificationConfig.setVersion(1);
                notificationConfig.save(configHandler.getSystemConfig().getConfigPath(), true, true);
            }
        }
    }

    /**
     * Version steps run in order, and each one saves. Example: snapshot 2 with a limit of 256 goes
     * 256→1024 (v3), →8192 (v4), →16384 (v5), →8192 (v6), ending at 8192 and version 6. A limit
     * the steps don't name, such as 512, only has its version bumped.
     */
    public static void fixSyncSettings(IConfigHandler configHandler) throws Exception {
        SyncConfig syncConfig = configHandler.getSyncConfig();
        if (syncConfig != null) {
            // The version-2 step applies only when pull sync is off. With pull sync on, the
            // version still advances through the later steps.
            if (!syncConfig.isUsePullSync()) {
                if (syncConfigVersion < 2) {
                    syncConfig.setVersion(2);
                    syncConfig.save(configHandler.getSystemConfig().getConfigPath(), true, false);
                }
            }

            if (syncConfigVersion < 3) {
                if (syncConfig.getSyncPostSpeedLimit() == 256) {
                    syncConfig.setSyncPostSpeedLimit(1024);
                }
                syncConfig.setVersion(3);
                syncConfig.save(configHandler.getSystemConfig().getConfigPath(), true, false);
            }

            if (syncConfigVersion < 4) {
                if (syncConfig.getSyncPostSpeedLimit() == 256 || syncConfig.getSyncPostSpeedLimit() == 1024) {
                    syncConfig.setSyncPostSpeedLimit(8192);
                }
                syncConfig.setVersion(4);
                syncConfig.save(configHandler.getSystemConfig().getConfigPath(), true, false);
            }

            if (syncConfigVersion < 5) {
                if (syncConfig.getSyncPostSpeedLimit() == 8192) {
                    syncConfig.setSyncPostSpeedLimit(16384);
                }
                syncConfig.setVersion(5);
                syncConfig.save(configHandler.getSystemConfig().getConfigPath(), true, false);
            }

            if (syncConfigVersion < 6) {
                if (syncConfig.getSyncPostSpeedLimit() == 16384) {
                    syncConfig.setSyncPostSpeedLimit(8192);
                }
                syncConfig.setVersion(6);
                syncConfig.save(configHandler.getSystemConfig().getConfigPath(), true, false);
            }

            // If both sync triggers are off, both are switched on. The interval config is reset to
            // intervalUnit 2, interval 1 and runMinute 0, all days are set, the hours are cleared
            // and hour 1 is then set. This is not version-gated and runs whenever both flags are
            // false.
            if (!syncConfig.isSyncIntervalEnabled() && !syncConfig.isSyncAfterVBMCounterUpdate()) {
                syncConfig.setSyncIntervalEnabled(true);
                syncConfig.setSyncAfterVBMCounterUpdate(true);
                TaskIntervalConfig t = syncConfig.getSyncIntervalConfig();
                t.intervalUnit = 2;
                t.interval = 1;
                t.runMinute = 0;
                t.setDays(true);
                t.setHours(false);
                t.setHour(1, true);
                syncConfig.save(configHandler.getSystemConfig().getConfigPath(), true, false);
            }
        }
    }

    /**
     * Each step sits in its own try so that a failing step is reported through ErrorHandler and
     * does not stop the others. Changes go into the in-memory system config, and only one save
     * happens at the end. Returns true if any step applied, even if that final save failed.
     */
    public static boolean fixSystemConfig(IConfigHandler configHandler) throws Exception {
        boolean result = false;

        try {
            if (systemConfigVersion < 1) {
                // If the delete throws, the version is not set to 1 here, but the following steps
                // still raise it.
                FileUtils.deletWildcard(configHandler.getSystemConfig().getLogFilesPath(), "memoryusage*.*");
                configHandler.getSystemConfig().setVersion(1);
                result = true;
            }
        } catch (Exception e) {
            ErrorHandler.handleException(e);
        }

        try {
            if (systemConfigVersion < 2) {
                configHandler.getSystemConfig().setVersion(2);
                result = true;
            }
        } catch (Exception e) {
            ErrorHandler.handleException(e);
        }

        try {
            if (systemConfigVersion < 3) {
                configHandler.getSystemConfig().setVersion(3);
                // History days move 730→1095 here and 1095→1825 in the next step. A snapshot of 2
                // with 730 therefore ends at 1825, while values not on this chain are kept.
                if (configHandler.getSystemConfig().getHistoryDays() == 730) {
                    configHandler.getSystemConfig().setHistoryDays(1095);
                }
                result = true;
            }
        } catch (Exception e) {
            ErrorHandler.handleException(e);
        }

        try {
            if (systemConfigVersion < 4) {
                configHandler.getSystemConfig().setVersion(4);
                if (configHandler.getSystemConfig().getHistoryDays() == 1095) {
                    configHandler.getSystemConfig().setHistoryDays(1825);
                }
                result = true;
            }
        } catch (Exception e) {
            ErrorHandler.handleException(e);
        }

        try {
            if (systemConfigVersion < 5) {
                configHandler.getSystemConfig().setVersion(5);
                configHandler.getSystemConfig().setMaxLoadingThreads(0);
                configHandler.getSystemConfig().setFetchedDataSaveMode(2);
                result = true;
            }
        } catch (Exception e) {
            ErrorHandler.handleException(e);
        }

        try {
            // Not version-gated: a save mode of 0 is corrected to 2 on every call and alone makes
            // the method return true.
            if (configHandler.getSystemConfig().getFetchedDataSaveMode() == 0) {
                configHandler.getSystemConfig().setFetchedDataSaveMode(2);
                result = true;
            }
        } catch (Exception e) {
            ErrorHandler.handleException(e);
        }

        try {
            if (result) {
                configHandler.getSystemConfig().save(configHandler.getSystemConfig().getConfigPath(), true, false);
            }
        } catch (Exception e) {
            ErrorHandler.handleException(e);
        }

        return result;
    }

    /**
     * The threshold clamps below are not version-gated and are applied to the current values on
     * every call, with one save if any changed. Example: a ceiling of 90 becomes 70, while a
     * ceiling of 60 is kept.
     */
    public static void fixSnmpSettings(IConfigHandler configHandler) throws Exception {
        SnmpConfig snmpConfig = configHandler.getSnmpConfig();
        NetworkConfig netConfig = configHandler.getNetworkConfig();

        boolean updated = false;

        if (snmpConfig.getSupplyChangeIncrease() > 50) {
            snmpConfig.setSupplyChangeIncrease(50);
            updated = true;
        }

        if (snmpConfig.getSupplyChangeCeiling() > 70) {
            snmpConfig.setSupplyChangeCeiling(70);
            updated = true;
        }

        if (snmpConfig.getSupplyChangeMinLevel() == 0) {
            snmpConfig.setSupplyChangeMinLevel(30);
            updated = true;
        }

        // Both 2 and 4 map to 5 through the two separate checks; other values stay.
        if (snmpConfig.getMinEstimatedDaysLevel() == 2) {
            snmpConfig.setMinEstimatedDaysLevel(5);
            updated = true;
        }

        if (snmpConfig.getMinEstimatedDaysLevel() == 4) {
            snmpConfig.setMinEstimatedDaysLevel(5);
            updated = true;
        }

        if (snmpConfig.getSupplyMaxIncrease() == 10) {
            snmpConfig.setSupplyMaxIncrease(20);
            updated = true;
        }

        if (snmpConfig.getSupplyMaxDecrease() == 10) {
            snmpConfig.setSupplyMaxDecrease(20);
            updated = true;
        }

        if (updated) {
            snmpConfig.save(configHandler.getSystemConfig().getConfigPath(), true, false);
        }

        // If force-IP is set, it is cleared on the network config and name resolution is disabled
        // on the SNMP config. Each config is saved separately, so the SNMP save here can follow
        // the one above.
        if (netConfig != null && netConfig.isForceIp()) {
            netConfig.setForceIp(false);
            netConfig.save(configHandler.getSystemConfig().getConfigPath(), true, false);
            snmpConfig.setDisableNameResulution(true);
            snmpConfig.save(configHandler.getSystemConfig().getConfigPath(), true, false);
        }

        // Only the version step is wrapped: a failure here is reported, not thrown, whereas
        // exceptions from the saves above propagate to the caller.
        try {
            if (snmpConfigVersion < 1) {
                configHandler.getSnmpConfig().setVersion(1);
                if (configHandler.getSnmpConfig().isSkipSuppliesOnOpenCover()) {
                    configHandler.getSnmpConfig().setSkipSuppliesOnOpenCover(true);
                }
                configHandler.getSnmpConfig().save(configHandler.getSystemConfig().getConfigPath(), true, true);
            }
        } catch (Exception e) {
            ErrorHandler.handleException(e);
        }

    }

    /**
     * Template paths come from ConfigManager.getCurrentConfig(), not from a handler, so that
     * config must already be loaded. There are 9 body-table and 11 CSV definition files, some
     * names appearing in both lists under different folders.
     */
    public static void fixTemplates() throws Exception {
        String[] bodyTpls = new String[] { "Clearing", "ContingentDevice", "ContingentGlobal", "Counter", "SuppliesChange",
                "SuppliesChangeRequest", "SuppliesLevel", "SuppliesOrder", "SuppliesOrdered" };
        String[] csvTpls = new String[] { "Alert", "Clearing", "ContingentDevice", "ContingentGlobal", "Counter", "CounterHistory",
                "SuppliesChange", "SuppliesLevel", "SuppliesOrder", "TonerChangeHistory", "TonerOrderHistory" };

        for (String template : bodyTpls) {
            HTMLTable tableFile = HTMLTable.loadDefinition(ConfigManager.getCurrentConfig().getSystemConfig().getTemplatePath() +
                                                                   "/bodyTables/" + template + ".xml");

            // A file that already carries any template version is skipped, so each file is
            // converted at most once. When converted, it is stamped "1.0" and its id-like source
            // fields are set to String.
            if (StringUtils.isNullOrEmpty(tableFile.getTplVersion())) {
                tableFile.setTplVersion("1.0");
                for (RenderField f : tableFile.getFieldList()) {
                    // The field names are matched ignoring case; any field can match at most one
                    // of the five names.
                    if (f.getSourceField().equalsIgnoreCase("deviceId")) {
                        f.setType(FieldTypes.String);
                    }
                    if (f.getSourceField().equalsIgnoreCase("groupId")) {
                        f.setType(FieldTypes.String);
                    }
                    if (f.getSourceField().equalsIgnoreCase("partId")) {
                        f.setType(FieldTypes.String);
                    }
                    if (f.getSourceField().equalsIgnoreCase("tonerId")) {
                        f.setType(FieldTypes.String);
                    }
                    if (f.getSourceField().equalsIgnoreCase("contactId")) {
                        f.setType(FieldTypes.String);
                    }
                }
                // Written back to the same path it was read from. Any load or save exception
                // leaves the loop, so later templates are not processed.
                tableFile.saveDefinition(ConfigManager.getCurrentConfig().getSystemConfig().getTemplatePath() + "/bodyTables/" + template + ".xml");
            }
        }

        // Same conversion as the body tables, applied to the CSV definitions folder.
        for (String template : csvTpls) {
            CSVFile tableFile = CSVFile.loadDefinition(ConfigManager.getCurrentConfig().getSystemConfig().getTemplatePath() +
                                                               "/csvFiles/" + template + ".xml");

            if (StringUtils.isNullOrEmpty(tableFile.getTplVersion())) {
                tableFile.setTplVersion("1.0");
                for (RenderField f : tableFile.getFieldList()) {
                    if (f.getSourceField().equalsIgnoreCase("deviceId")) {
                        f.setType(FieldTypes.String);
                    }
                    if (f.getSourceField().equalsIgnoreCase("groupId")) {
                        f.setType(FieldTypes.String);
                    }
                    if (f.getSourceField().equalsIgnoreCase("partId")) {
                        f.setType(FieldTypes.String);
                    }
                    if (f.getSourceField().equalsIgnoreCase("tonerId")) {
                        f.setType(FieldTypes.String);
                    }
                    if (f.getSourceField().equalsIgnoreCase("contactId")) {
                        f.setType(FieldTypes.String);
                    }
                }
                tableFile.saveDefinition(ConfigManager.getCurrentConfig().getSystemConfig().getTemplatePath() + "/csvFiles/" + template + ".xml");
            }
        }
    }

    /**
     * Removes two specific device definition files if they exist: the first only on Unix, the
     * second on every platform. The boolean results of delete are ignored, so a failed delete is
     * silent and is retried on the next call.
     */
    public static void fixDefinitions(IConfigHandler configHandler) {
        if (RuntimeUtils.getInstance().isUnix()) {
            File f = new File(configHandler.getSystemConfig().getDeviceDefinitionPath() + "/DEVELOP/INEO+ 284e.scmf");
            if (f.exists()) {
                f.delete();
            }
        }

        File f = new File(configHandler.getSystemConfig().getDeviceDefinitionPath() + "/TOSHIBA/E-STUDIO347CS .scmf");
        if (f.exists()) {
            f.delete();
        }
    }

}
