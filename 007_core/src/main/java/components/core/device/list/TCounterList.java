/*
 * Holds one agent's TCounter entries and supports lookups by numeric id, origin id, OID or name,
 * with OID and name compared case-insensitively. Lookups, additions, marking as deleted and
 * sorting go through the base list's read or write lock, while sync, needsSync, getVerticalValues
 * and updateTCounterNames take no lock of their own. addCounter adds only when the name is new,
 * persists the counter through the agent's store handler and sets dirty. updateTCounterNames
 * reloads counter fields from a definition file and persists each counter whose field changed.
 */
package components.core.device.list;

import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.core.device.PrintCounter;
import components.core.device.TCounter;
import components.core.device.TCounterRow;
import components.core.device.definition.TCountersDefinition;
import components.core.manager.AgentManager;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TCounterList extends BaseParentList<TCounter> {
    /**
     * Set to true after addCounter adds a counter; the shown code never resets it.
     */
    public boolean dirty = false;
    String agentId;

    /**
     * Used by getVerticalValues for its result list, so agentId is null there and that list must
     * not reach addCounter or updateTCounterNames.
     */
    private TCounterList() {
    }

    public TCounterList(String agentId) {
        super(null);
        this.agentId = agentId;
    }

    public TCounter getById(int id) throws InterruptedException {
        getReadLock();

        try {
            for (TCounter c : this) {
                if (c.counterId == id) {
                    return c;
                }
            }
            return null;
        }
        finally {
            releaseReadLock();
        }
    }

    public TCounter getByOrigin(int id) throws InterruptedException {
        getReadLock();

        try {
            for (TCounter c : this) {
                if (c.originId == id) {
                    return c;
                }
            }
            return null;
        }
        finally {
            releaseReadLock();
        }
    }

    /**
     * Returns the first match in list order, so "ABC" finds an entry stored as "abc".
     */
    public TCounter getByOid(String counterOid) throws InterruptedException {
        getReadLock();
        try {
            for (TCounter c : this) {
                if (c.counterOid.equalsIgnoreCase(counterOid)) {
                    return c;
                }
            }
            return null;
        }
        finally {
            releaseReadLock();
        }
    }

    public TCounter getByName(String counterName) throws InterruptedException {
        getReadLock();
        try {
            for (TCounter c : this) {
                if (c.counterName.equalsIgnoreCase(counterName)) {
                    return c;
                }
            }
            return null;
        }
        finally {
            releaseReadLock();
        }
    }

    public boolean addCounter(TCounter counter) throws Exception {
        boolean added = false;

        getWriteLock();
        try {
            // The name check and the add both run while the write lock is held, so no other writer
            // can insert the same name in between.
            TCounter old = getByName(counter.counterName);
            if (old == null) {
                this.add(counter);
                added = true;
                // Make sure it is persisted
                AgentManager.getInstance().getStoreHandler(agentId).persistTCounterName(counter);
                dirty = true;
            }
        }
        finally {
            releaseWriteLock();
        }
        return added;
    }

    public void setDeleted() throws InterruptedException {
        // Only element fields change here, so the read lock is enough to keep the list's structure
        // from being altered during the loop.
        getReadLock();

        try {
            for (TCounter c : this) {
                c.deleted = true;
            }
        }
        finally {
            releaseReadLock();
        }
    }

    public void sync(TCounterList remoteList) throws Exception {
        // Matches entries by name. When a name is new, the remote object itself is appended. When
        // it already exists, the remote's values are copied onto the local object so that
        // references to it stay valid.
        for (TCounter remote : remoteList) {
            TCounter local = this.getByName(remote.counterName);
            if (local == null) {
                this.add(remote);
            }
            else {
                BeanUtils.copyObject(remote, local, true);
            }
        }
    }

    public boolean needsSync(boolean force, Timestamp syncTimestamp) {
        if (force) {
            return true;
        }
        // A missing timestamp means no sync has been recorded, so a sync is due. Otherwise the
        // result is true as soon as any counter reports it needs one.
        if (syncTimestamp == null) {
            return true;
        }

        for (TCounter t : this) {
            if (t.needsSync(force, syncTimestamp)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void sortByName() throws InterruptedException {
        getWriteLock();

        try {
            // Case-insensitive ordering, so "b", "A", "c" sorts to "A", "b", "c".
            Collections.sort(this, new Comparator<TCounter>() {
                @Override
                public int compare(TCounter o1, TCounter o2) {
                    return o1.counterName.compareToIgnoreCase(o2.counterName);
                }
            });
        }
        finally {
            releaseWriteLock();
        }
    }

    public TCounterList getVerticalValues(PrintCounter counter, TCounterRow row) throws IllegalArgumentException,
            IllegalAccessException, NoSuchFieldException {
        TCounterList res = new TCounterList();
        // Ids are renumbered from 1 in list order, so three counters become ids 1, 2 and 3
        // whatever their original ids were.
        int id = 1;
        for (TCounter t : this) {
            TCounter c = t.smallClone();

            c.counterId = id;
            id++;

            c.counterDate = counter.counterCheckDate;
            c.setValue(row);

            res.add(c);
        }

        return res;
    }

    public void updateTCounterNames() throws Exception {
        String defFile = TCountersDefinition.getDefinitionFileName("CANON", "", agentId);
        // If no definition file name is found, the method does nothing.
        if (!StringUtils.isNullOrEmpty(defFile)) {
            TCountersDefinition def = TCountersDefinition.loadDefinition(defFile, false, agentId);
            if (def != null) {
                for (TCounter tCounter : def.tCounters) {
                    TCounter tName = getByName(tCounter.counterName);
                    // Counters in the definition that are absent from this list are not added. A
                    // field that differs only in case is left unchanged.
                    if (tName != null && !tName.counterField.equalsIgnoreCase(tCounter.counterField)) {
                        tName.counterField = tCounter.counterField;
                        // The timestamp is refreshed before persisting, which lets needsSync pick
                        // up the change later.
                        tName.updateTimestamp();
                        AgentManager.getInstance().getStoreHandler(agentId).persistTCounterName(tName);
                    }
                }
            }
        }
    }
}
