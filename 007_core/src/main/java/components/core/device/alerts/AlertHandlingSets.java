/*
 * Keeps an agent's alert handling sets in a lock-guarded list, found by set id, by the default
 * flag or by set name. New sets without an id get a fresh UUID and copies of the default set's
 * entries. load and save move the sets between the list and xml files in the agent's alert sets
 * folder, and replace swaps a set in place keeping the old entries. Every method is synchronized
 * on the list.
 */
package components.core.device.alerts;

import components.base.locking.ReadWriteLockList;
import components.base.log.LogManager;
import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.core.manager.AgentManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;

public class AlertHandlingSets extends ReadWriteLockList<AlertHandlingSet> {

    private final String defaultSetExt = "xml";

    public AlertHandlingSets() {

    }

    /**
     * Matches the id exactly, case included; returns null when no set has that id.
     */
    public synchronized AlertHandlingSet getById(String setId) {
        for (AlertHandlingSet t: this) {
            if (t.setId.equals(setId)) {
                return t;
            }
        }

        return null;
    }

    public synchronized void removeById(String setId) {
        AlertHandlingSet g = getById(setId);

        if (g != null) {
            super.remove(g);
        }
    }

    /**
     * Returns the first set flagged isDefault, or null if none is flagged.
     */
    public synchronized AlertHandlingSet getDefault() {
        for (AlertHandlingSet t: this) {
            if (t.isDefault) {
                return t;
            }
        }

        return null;
    }

    /**
     * Despite the name, this only matches setName against the manufacturer ignoring case; it does
     * not check isDefault.
     */
    public synchronized AlertHandlingSet getManufacturerDefault(String manufacturer) {
        for (AlertHandlingSet t: this) {
            if (t.setName.equalsIgnoreCase(manufacturer)) {
                return t;
            }
        }

        return null;
    }

    public synchronized String getNewSetId() {
        return StringUtils.getUUDIString();
    }

    public synchronized boolean addSet(AlertHandlingSet set) {
        // A set that already has an id is added untouched; only one without an id gets a new id
        // and the default set's entries.
        if (StringUtils.isNullOrEmpty0(set.setId)) {
            set.setId = getNewSetId();
            buildDefaultEntries(set);
        }
        return super.add(set);
    }

    public synchronized void addSet(int idx, AlertHandlingSet set) {
        if (StringUtils.isNullOrEmpty0(set.setId)) {
            set.setId = getNewSetId();
            buildDefaultEntries(set);
        }
        super.add(idx, set);
    }

    /**
     * Looks the old set up by id, deletes it under the alert sets path and puts the new set at the
     * same index with the old set's entries list; returns the old set, or null when the new set
     * was added through addSet instead.
     */
    public synchronized AlertHandlingSet replace(AlertHandlingSet set, String agentId) throws Exception {
        AlertHandlingSet as = getById(set.setId);

        if (as != null) {
            as.delete(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getAlertSetsPath(), null);
            int idx = indexOf(as);
            super.remove(idx);
            set.entries = as.entries;
            super.add(idx, set);
            return as;
        } else {
            addSet(set);
            return null;
        }
    }

    /**
     * Appends copies made with the copy constructor, so editing the new set does not change the
     * default set; if no default set exists the entries stay as they were.
     */
    public synchronized void buildDefaultEntries(AlertHandlingSet set) {
        AlertHandlingSet src = getDefault();

        if (src != null) {
            for (AlertHandlingEntry entry: src.entries) {
                AlertHandlingEntry newEntry = new AlertHandlingEntry(entry);
                set.entries.add(newEntry);
            }
        }
    }

    public synchronized void save(String agentId) throws XMLStreamException, IOException {
        for (AlertHandlingSet set: this) {
            set.save(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getAlertSetsPath());
        }
    }

    public synchronized void load(String agentId) throws XMLStreamException, IOException {
        boolean found = false;

        // Clearing first makes load a full reload from disk.
        clear();
        File folder = new File(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getAlertSetsPath());

        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals(defaultSetExt)) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        if (folder.exists()) {
            for (File path: folder.listFiles(filter)) {
                found = true;
                AlertHandlingSet set = AlertHandlingSet.load(path.getAbsolutePath());
                add(set);
            }
        }

        // found is set only when at least one xml file was listed, so a missing folder and an
        // empty folder both give this warning.
        if (!found) {
            LogManager.logger.getLog().warning("No AlertSet found for Agent: "+agentId);
        }
    }
}
