package components.common.configuration;

// Paths and log settings of the system config that the common parts (logging, store config) read
public interface ISystemConfig {

	String getConfigPath();

	String getEmbeddedDbPath();

	String getDdlPath();

	String getLogFilesPath();

	String getAuthLogFilesPath();

	String getLogLevel();

	String getLogLevelScheduler();

	String getLogLevelSync();

	String getLogLevelPerformance();

	String getLogLevelInterface();

	int getMaxLogfileSize();

	int getMaxLogfiles();

	int getMaxSyncLogfileSize();

	int getMaxSyncLogfiles();

	boolean isEnableSyslogTarget();

	String getSyslogServer();

	int getSyslogServerPort();

	String getSyslogMessageHost();

	String getSyslogFacility();

	String getSyslogMailFacility();

	String getSyslogMessageFormat();
}
