/*
 * Keeps an agent's alert filter sets in a lock-guarded list, looked up by manufacturer name
 * regardless of case. load empties the list and refills it from the xml files in the agent's alert
 * filter folder, and save writes every set back to that folder. replace swaps a set in at the old
 * one's position while keeping the old set's entries. Every method here is synchronized on the
 * list.
 */
package components.core.device.alerts;

import components.base.locking.ReadWriteLockList;
import components.base.utils.PathUtils;
import components.core.manager.AgentManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;

public class AlertFilterSets extends ReadWriteLockList<AlertFilterSet> {

    private final String defaultSetExt = "xml";

    public AlertFilterSets() {

    }

    /**
     * Compares both names upper-cased, so "acme" finds a set stored as "ACME"; the argument must
     * not be null, and the first match wins if names repeat.
     */
    public synchronized AlertFilterSet get(String manufacturer) {
        for (AlertFilterSet t: this) {
            if (t.manufacturer.toUpperCase().equals(manufacturer.toUpperCase())) {
                return t;
            }
        }

        return null;
    }

    public synchronized void remove(String manufacturer) {
        AlertFilterSet g = get(manufacturer);

        if (g != null) {
            super.remove(g);
        }
    }

    public synchronized boolean addSet(AlertFilterSet set) {
        return super.add(set);
    }

    public synchronized void addSet(int idx, AlertFilterSet set) {
        super.add(idx, set);
    }

    /**
     * The old set, found by manufacturer, is deleted under the alert filter path and the new set
     * takes its index, so list order is kept; returns the old set, or null when the new set was
     * simply appended.
     */
    public synchronized AlertFilterSet replace(AlertFilterSet set, String agentId) {
        AlertFilterSet as = get(set.manufacturer);

        if (as != null) {
            as.delete(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getAlertFilterPath(), null);
            int idx = indexOf(as);
            super.remove(idx);
            // The incoming set's own entries are dropped and the old set's entries list is taken
            // over, so replacing a set changes its header fields but not its filter rules.
            set.entries = as.entries;
            super.add(idx, set);
            return as;
        } else {
            addSet(set);
            return null;
        }
    }

    public synchronized void save(String agentId) throws XMLStreamException, IOException {
        for (AlertFilterSet set: this) {
            set.save(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getAlertFilterPath());
        }
    }

    public synchronized void load(String agentId) throws XMLStreamException, IOException {
        // Clearing first makes load a full reload, so sets whose files have gone do not survive.
        clear();
        File folder = new File(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getAlertFilterPath());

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
                AlertFilterSet set = AlertFilterSet.load(path.getAbsolutePath());

                // Files for which AlertFilterSet.load gives null are skipped rather than added.
                if (set != null) {
                    add(set);
                }
            }
        }
    }
}
