/*
 * Holds backup settings on top of the inherited backup target settings: two flags choosing whether
 * the database and the configuration are backed up, both on by default. A constructor can seed the
 * backup location from the system configuration, and change listing and merging go through
 * ObjectChangesList. A GUI copy hides the password, and both save variants refuse to write while
 * the shutdown lock is set. Accessors and saves are synchronized on the instance, so a save cannot
 * interleave with a flag change on the same object.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.utils.StringUtils;
import components.common.backup.BackupTargetConfig;
import components.common.mapper.JSONMapper;
import components.common.mapper.JSONStreamException;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.core.manager.AgentManager;
import components.core.manager.LockManager;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown=true)
public class BackupConfig extends BackupTargetConfig {
    /**
     * These defaults hold for new instances and for any JSON input that omits the field, because
     * Jackson starts from the no-argument constructor.
     */
    @ObjectPropertyChange
    private boolean backupDatabase = true;
    @ObjectPropertyChange
    private boolean backupConfig = true;

    public BackupConfig() {
        super();
    }

    public BackupConfig(SystemConfig systemConfig) throws MalformedURLException {
		super();

		if (!AgentManager.getInstance().isServerSite()) {
			setBackupUncPath("FILE:///" + systemConfig.getBackupPath().replace("\\", "/"));
        }
	}

	public synchronized boolean isBackupDatabase() {
        return backupDatabase;
    }

    public synchronized void setBackupDatabase(boolean backupDatabase) {
        this.backupDatabase = backupDatabase;
    }

    public synchronized boolean isBackupConfig() {
        return backupConfig;
    }

    public synchronized void setBackupConfig(boolean backupConfig) {
        this.backupConfig = backupConfig;
    }

    /**
     * The earlier copy is passed as the original and this instance as the changed side, with null
     * as the first argument.
     */
    public ObjectChangesList buildChangesList(BackupConfig origConfig, String userId) throws NoSuchFieldException, SecurityException, IllegalAccessException {
        return ObjectChangesList.buildChangesList(null, origConfig, this, userId);
    }

    public BackupConfig syncPropertyChanges(BackupConfig origConfig, ObjectChangesList origChangeList, ObjectChangesList changedChangeList) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
        ObjectChangesList.syncPropertyChanges(origConfig, origChangeList.getMaxChanges(null,"BackupConfig"), this, changedChangeList.getMaxChanges(null,"BackupConfig"));
        return this;
    }

    public BackupConfig buildGuiClone() throws JSONStreamException, IOException {
        String json = JSONMapper.toJSON(this);
        BackupConfig obj = JSONMapper.fromJSON(json, BackupConfig.class);

        // The JSON round trip gives a separate object, so only the copy is masked. A null or empty
        // password is left as is, so the GUI copy still shows when none is set.
        if(!StringUtils.isNullOrEmpty(obj.getBackupPassword())) {
            obj.setBackupPassword("############");
        }

        return obj;
    }

    @Override
	public synchronized void save(String path, boolean updateTimestamp, boolean writeBak) throws Exception {
		// Checked before delegating, so during shutdown nothing is written and the caller gets a
		// plain Exception.
		if (LockManager.getInstance().isShutDownLock())
			throw new Exception("System is shutting down. Config saving is locked");

		super.save(path, updateTimestamp, writeBak);
	}

	@Override
	public synchronized void save(String path, boolean crypted, boolean updateTimestamp, boolean writeBak) throws Exception {
		if (LockManager.getInstance().isShutDownLock())
			throw new Exception("System is shutting down. Config saving is locked");

		super.save(path, crypted, updateTimestamp, writeBak);
	}
}
