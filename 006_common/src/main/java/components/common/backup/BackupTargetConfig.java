package components.common.backup;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.common.configuration.ConfigBase;
import components.common.objectchanges.ObjectPropertyChange;
import components.common.scheduler.TaskIntervalConfig;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Where and how often backups go: target folder (a "FILE:///" URL or a path, also a UNC path), the password
 * that encrypts the archives (none if empty), the interval and how many archives of a kind are kept there.
 */
public abstract class BackupTargetConfig extends ConfigBase {

	// the automatic backup runs at this hour
	private static final int BACKUP_HOUR = 2;

	@ObjectPropertyChange
	private String backupUncPath = "";
	private String backupPassword = "";
	@ObjectPropertyChange
	private int backupInterval = BackupIntervalEnum.none.getValue();
	@ObjectPropertyChange
	private int backupVersions = 10;

	@Override
	protected int currentVersion() {
		return 0;
	}

	public synchronized String getBackupUncPath() {
		return backupUncPath;
	}

	public synchronized void setBackupUncPath(String backupUncPath) {
		this.backupUncPath = backupUncPath;
	}

	public synchronized String getBackupPassword() {
		return backupPassword;
	}

	public synchronized void setBackupPassword(String backupPassword) {
		this.backupPassword = backupPassword;
	}

	public synchronized int getBackupInterval() {
		return backupInterval;
	}

	public synchronized void setBackupInterval(int backupInterval) {
		this.backupInterval = backupInterval;
	}

	public synchronized int getBackupVersions() {
		return backupVersions;
	}

	public synchronized void setBackupVersions(int backupVersions) {
		this.backupVersions = backupVersions;
	}

	// schedule of the automatic backup: every interval of backupInterval, at night
	@XmlTransient
	@JsonIgnore
	public synchronized TaskIntervalConfig getAutoBackupIntervalConfig() {
		BackupIntervalEnum b = BackupIntervalEnum.get(backupInterval);
		TaskIntervalConfig config = new TaskIntervalConfig(b.getUnit() != null ? b.getUnit() : BackupIntervalEnum.daily.getUnit(),
				Math.max(1, b.getInterval()), true);
		config.setHours(false);
		config.setHour(BACKUP_HOUR, true);
		return config;
	}
}
