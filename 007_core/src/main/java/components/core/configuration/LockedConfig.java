/*
 * Base for configs whose saving is blocked once LockManager reports a shutdown lock; otherwise
 * both save overloads pass straight through to ConfigBase.
 */
package components.core.configuration;

import components.common.configuration.ConfigBase;
import components.core.manager.LockManager;

public abstract class LockedConfig extends ConfigBase {

    @Override
    public synchronized void save(String path, boolean updateTimestamp, boolean writeBak) throws Exception
    {
        // Checked before the write starts, so a shutdown leaves the existing file untouched and
        // the caller gets an exception instead.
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
