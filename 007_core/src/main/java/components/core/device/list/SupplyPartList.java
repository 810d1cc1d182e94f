/*
 * Holds the known supply parts in a list guarded by a read/write lock, with queries that scan
 * under the read lock and edits that run under the write lock. Parts are found by id, by
 * manufacturer and model, or by a unique key built from a part or a toner, and a toner with no
 * matching part can become a new part through addByToner. getFiltered and sortBy back filtered,
 * sorted listings, and getUnsynced picks parts due for sync. Sync merges a remote list into this
 * one: deletions on each side are applied first, then remote parts are added or merged and
 * persisted through the agent handlers.
 */
package components.core.device.list;

import components.base.locking.ReadWriteLockList;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.core.device.NetworkDevice;
import components.core.device.SupplyPart;
import components.core.device.Toner;
import components.core.device.enums.TonerUnitTypes;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IAgentHandlers;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class SupplyPartList extends ReadWriteLockList<SupplyPart> {

    public SupplyPartList() {
        super();
    }

    /**
     * Linear scan for the first part whose partId equals the given id, case-sensitive; parts with
     * a null partId are skipped, and a null or unknown id yields null.
     */
    public SupplyPart getById(String partId) throws InterruptedException {
        getReadLock();
        try {
            SupplyPart f = null;
            for (SupplyPart t : this) {
                if (t.partId != null && t.partId.equals(partId)) {
                    f = t;
                    break;
                }
            }
            return f;
        }
        finally {
            releaseReadLock();
        }
    }

    @Override
    public boolean add(SupplyPart e) {
        // If the thread is interrupted while waiting for the write lock, the part is not added and
        // false is returned.
        try {
            getWriteLock();
            try {
                return super.add(e);
            }
            finally {
                releaseWriteLock();
            }
        } catch (InterruptedException e1) {
            return false;
        }
    }

    /**
     * Matching is exact and case-sensitive; a null or empty manufacturer or model counts as "any",
     * so passing both empty returns a copy of every part in a new list.
     */
    public SupplyPartList getByManufacturerModel(String manufacturer, String model) throws InterruptedException {
        SupplyPartList result = new SupplyPartList();

        this.getReadLock();
        try {
            for (SupplyPart t : this) {
                boolean match1 = false;
                boolean match2 = false;
                if (!StringUtils.isNullOrEmpty(manufacturer)) {
                    if (t.manufacturer.equals(manufacturer)) {
                        match1 = true;
                    }
                } else {
                    match1 = true;
                }

                if (!StringUtils.isNullOrEmpty(model)) {
                    if (t.model.equals(model)) {
                        match2 = true;
                    }
                } else {
                    match2 = true;
                }

                if (match1 && match2) {
                    result.add(t);
                }
            }
        }
        finally {
            this.releaseReadLock();
        }
        return result;
    }

    /**
     * Unlike getByManufacturerModel, this comparison ignores case by lowercasing both sides.
     */
    public SupplyPartList getByManufacturer(String manufacturer) throws InterruptedException {
        SupplyPartList resList = new SupplyPartList();
        this.getReadLock();
        try {
            for (SupplyPart t : this) {
                if (t.manufacturer.toLowerCase().equals(manufacturer.toLowerCase())) {
                    resList.add(t);
                }
            }
            return resList;
        }
        finally {
            this.releaseReadLock();
        }
    }

    /**
     * Returns the first part whose unique key equals the given part's key ignoring case, or null
     * when the argument is null or nothing matches.
     */
    public SupplyPart getByPart(SupplyPart part) throws InterruptedException {
        if (part == null) {
            return null;
        }

        this.getReadLock();
        try {
            String partKey = part.getUniqueKey();

            for (SupplyPart p : this) {
                if (partKey.equalsIgnoreCase(p.getUniqueKey())) {
                    return p;
                }
            }

            return null;
        }
        finally {
            this.releaseReadLock();
        }
    }

    /**
     * Same scan as getByPart but over the old key format, so parts stored under the previous key
     * scheme can still be found.
     */
    public SupplyPart getByPartOldKey(SupplyPart part) throws InterruptedException {
        this.getReadLock();
        try {
            String partKey = part.getOldUniqueKey();

            for (SupplyPart p : this) {
                if (partKey.equalsIgnoreCase(p.getOldUniqueKey())) {
                    return p;
                }
            }

            return null;
        }
        finally {
            this.releaseReadLock();
        }
    }

    /**
     * Collects every part sharing the given part's unique key, ignoring case, in list order; an
     * empty list means no match.
     */
    public List<SupplyPart> getAllByPart(SupplyPart part) throws InterruptedException  {
        this.getReadLock();
        List<SupplyPart> res = new ArrayList<SupplyPart>();
        try {
            String partKey = part.getUniqueKey();
            for (SupplyPart p : this) {
                if (partKey.equalsIgnoreCase(p.getUniqueKey())) {
                    res.add(p);
                }
            }
            return res;
        }
        finally {
            this.releaseReadLock();
        }
    }

    /**
     * The device must have both a manufacturer and a model or null is returned, although matching
     * itself only compares the toner's supply key against each part's unique key.
     */
    public SupplyPart getByToner(NetworkDevice device, Toner toner) throws Exception {
        this.getReadLock();
        try {
            if (device == null) {
                return null;
            }
            if (StringUtils.isNullOrEmpty(device.manufacturer) || StringUtils.isNullOrEmpty(device.model)) {
                return null;
            }

            String supplyKey = toner.getSupplyKey();

            for (SupplyPart p : this) {
                if (supplyKey.equalsIgnoreCase(p.getUniqueKey())) {
                    return p;
                }
            }

            return null;
        }
        finally {
            this.releaseReadLock();
        }
    }

    /**
     * Old-key counterpart of getByToner: compares the toner's old supply key with each part's old
     * unique key.
     */
    public SupplyPart getByTonerOldKey(NetworkDevice device, Toner toner) throws Exception {
        this.getReadLock();
        try {
            if (device == null) {
                return null;
            }
            if (StringUtils.isNullOrEmpty(device.manufacturer) || StringUtils.isNullOrEmpty(device.model)) {
                return null;
            }

            String supplyKey = toner.getOldSupplyKey();

            for (SupplyPart p : this) {
                if (supplyKey.equalsIgnoreCase(p.getOldUniqueKey())) {
                    return p;
                }
            }

            return null;
        }
        finally {
            this.releaseReadLock();
        }
    }

    /**
     * Builds a new part from the device and toner and appends it without checking for an existing
     * match, so callers look it up with getByToner first if duplicates matter.
     */
    public SupplyPart addByToner(NetworkDevice device, Toner toner) throws InterruptedException {
        this.getWriteLock();
        try {
            if (device == null) {
                return null;
            }
            if (StringUtils.isNullOrEmpty(device.manufacturer) || StringUtils.isNullOrEmpty(device.model)) {
                return null;
            }

            // Manufacturer and model are stored lowercased, so the case-sensitive
            // getByManufacturerModel only finds these parts with lowercase arguments.
            String manufacturer = device.manufacturer.toLowerCase();
            String model = device.model.toLowerCase();
            String description = "";
            String supplyDesc = "";

            // With no toner description the index becomes the description, e.g. tonerIndex 3 gives
            // "3" and leaves supplyPartDescription empty; otherwise the description is stored
            // lowercased and the original casing is kept in supplyPartDescription.
            if (StringUtils.isNullOrEmpty(toner.tonerDescription)) {
                description = String.format("%d", toner.tonerIndex);
            }
            else {
                description = toner.tonerDescription.toLowerCase();
                supplyDesc = toner.tonerDescription;
            }

            SupplyPart p = new SupplyPart();
            p.manufacturer = manufacturer;
            p.model = model;
            p.tonerType = toner.tonerType;
            p.tonerColor = toner.tonerColor;
            p.tonerIndex = toner.tonerIndex;
            p.tonerMaxLevel = toner.tonerMaxLevel;
            p.tonerDescription = description;
            p.supplyPartDescription = supplyDesc;

            TonerUnitTypes unit = TonerUnitTypes.get(toner.tonerUnitType);
            // If the toner unit type is sheet or impressions then we take this as pages reach
            if (unit != TonerUnitTypes.unknownTonerUnitType && toner.tonerMaxLevel > 100 &&
                    (unit == TonerUnitTypes.sheets || unit == TonerUnitTypes.impressions)) {
                // Only counts above 100 in sheets or impressions are taken as a page reach: sheets
                // with max level 250 sets supplyPagesReach to 250, while a max level of 100 leaves
                // it unset.
                p.supplyPagesReach = toner.tonerMaxLevel;
            }

            this.add(p);
            return p;
        }
        finally {
            this.releaseWriteLock();
        }
    }

    /**
     * Sorts in place by manufacturer and model concatenated, case-sensitively, and returns this
     * same list so calls can be chained.
     */
    public SupplyPartList sortByManuModel() throws InterruptedException {
        getWriteLock();

        try {
            Collections.sort(this, new Comparator<SupplyPart>() {
                @Override
                public int compare(SupplyPart o1, SupplyPart o2) {
                    String t1 = o1.manufacturer + o1.model;
                    String t2 = o2.manufacturer + o2.model;
                    return t1.compareTo(t2);
                }
            });
        }
        finally {
            releaseWriteLock();
        }
        return this;
    }

    @XmlTransient
    public SupplyPartList getUnsynced(boolean force, ObjectChangesList changeList, Timestamp syncTimestamp)
            throws InterruptedException{
        // Each part decides for itself through needsSync whether it is due, given the force flag,
        // the change list and the last sync time.
        getReadLock();
        try {
            SupplyPartList suppliesList = new SupplyPartList();
            for (SupplyPart c : this) {
                if (c.needsSync(force, changeList, syncTimestamp)) {
                    suppliesList.add(c);
                }
            }
            return suppliesList;
        }
        finally {
            releaseReadLock();
        }
    }
    /**
     * The lookup takes and releases the read lock before the write lock is acquired, and removal
     * is by the found instance.
     */
    public void delete(SupplyPart supplyPart) throws InterruptedException {
        SupplyPart part = getById(supplyPart.partId);

        getWriteLock();
        try {
            if (part != null) {
                this.remove(part);
            }
        }
        finally {
            releaseWriteLock();
        }
    }

    public void replace(SupplyPart supplyPart) throws InterruptedException {
        // indexOf on a null lookup result gives -1, so an unknown id appends the new part at the
        // end; a known id is replaced at its current position, keeping list order.
        int idx = indexOf(getById(supplyPart.partId));

        getWriteLock();
        try {
            if (idx > -1) {
                this.remove(idx);
            }
            this.add(idx > -1 ? idx : size(), supplyPart);
        }
        finally {
            releaseWriteLock();
        }
    }

    /**
     * Same pattern as delete but keyed by a plain id; an unknown id leaves the list unchanged.
     */
    public void removeById(String partId) throws InterruptedException {
        SupplyPart g = getById(partId);
        this.getWriteLock();

        try {
            if (g != null) {
                this.remove(g);
            }
        }
        finally {
            this.releaseWriteLock();
        }
    }

    public SupplyPartList getFiltered(Map<String,Object> filters) throws InterruptedException {
        // Missing filter entries become empty strings, which disable that criterion.
        String manufacturer = (filters.get("manufacturer") == null) ? "" : filters.get("manufacturer").toString();
        String model= (filters.get("model") == null) ? "" : filters.get("model").toString();
        String searchValue = (filters.get("searchValue") == null) ? "" : filters.get("searchValue").toString();

        SupplyPartList resList = new SupplyPartList();
        this.getReadLock();

        try {
            for (SupplyPart n : this) {
                // Skips a part when a manufacturer or model filter is set and the part's value is
                // empty or, once uppercased, differs from the filter; the filter itself is not
                // uppercased, so a filter "ABC" matches a part "abc" but a filter "abc" matches
                // nothing.
                if (!StringUtils.isNullOrEmpty(manufacturer) && StringUtils.isNullOrEmpty(n.manufacturer)
                        || (!StringUtils.isNullOrEmpty(manufacturer) && !StringUtils.isNullOrEmpty(n.manufacturer) && !n.manufacturer.toUpperCase().equals(manufacturer))
                        || !StringUtils.isNullOrEmpty(model) && StringUtils.isNullOrEmpty(n.model)
                        || (!StringUtils.isNullOrEmpty(model) && !StringUtils.isNullOrEmpty(n.model) && !n.model.toUpperCase().equals(model))) {
                    continue;
                }

                if (!StringUtils.isNullOrEmpty(searchValue)) {
                    String[] fields = new String[] { "supplyPartNo", "supplyPartDescription", "tonerDescription", "tonerMaxLevel", "supplyPagesReach" };

                    for (String field : fields) {
                        // Numeric fields must equal the search text as a whole, ignoring case:
                        // "500" matches a tonerMaxLevel of 500 but not 1500.
                        if (field.equalsIgnoreCase("supplyPagesReach")
                                || field.equalsIgnoreCase("tonerMaxLevel")) {
                            try {
                                String value = String.valueOf(BeanUtils.getProperty(n, field));
                                // Pattern.quote makes the search text literal, so characters such
                                // as "." or "*" typed by a user are not read as regex syntax.
                                if (value.matches("(?i)" + Pattern.quote(searchValue))) {
                                    resList.add(n);
                                    // The break stops the field loop after the first hit, so a
                                    // part is added at most once even if several fields match.
                                    break;
                                }
                            }
                            catch (Exception e) {
                            }
                        }
                        else {
                            try {
                                String value = (String)BeanUtils.getProperty(n, field);
                                // Text fields match on a substring ignoring case: "500" matches a
                                // description "x500 black".
                                if (value.matches("(?i).*" + Pattern.quote(searchValue) + ".*")) {
                                    resList.add(n);
                                    break;
                                }
                            }
                            catch (Exception e) {
                            }
                        }
                    }
                }
                else {
                    // With no search text every part that passed the manufacturer and model checks
                    // is kept.
                    resList.add(n);

                }
            }

            return resList;
        }
        finally {
            this.releaseReadLock();
        }
    }

    /**
     * Compares two parts by one named property as strings; the direction decides whether the order
     * is ascending or reversed.
     */
    public class StringSortComparator implements Comparator<SupplyPart> {
        /**
         * Property name read by reflection unless it is one of the specially handled descriptive
         * or numeric names.
         */
        private String property;
        /**
         * "ASC" in any case sorts ascending; any other value sorts descending.
         */
        private String direction;

        public StringSortComparator(String property, String direction) {
            this.property = property;
            this.direction = direction;
        }

        @Override
        public int compare(SupplyPart o1, SupplyPart o2) {
            String val1 = "";
            String val2 = "";

            // A value that is null or cannot be read stays an empty string, which sorts before
            // every non-empty value when ascending.
            switch (property) {
                case "tonerColorDesc": {
                    Object op1 = o1.getTonerColorDesc();
                    Object op2 = o2.getTonerColorDesc();

                    if (op1 != null) {
                        val1 =  op1.toString();
                    }
                    if (op2 != null) {
                        val2 = op2.toString();
                    }
                }
                break;
                case "tonerTypeDesc": {
                    Object op1 = o1.getTonerTypeDesc();
                    Object op2 = o2.getTonerTypeDesc();

                    if (op1 != null) {
                        val1 =  op1.toString();
                    }
                    if (op2 != null) {
                        val2 = op2.toString();
                    }
                }
                break;
                case "tonerMaxLevel":
                case "supplyPagesReach": {
                    try {
                        Object op1 = BeanUtils.getProperty(o1, property);
                        Object op2 = BeanUtils.getProperty(o2, property);

                        if (op1 != null) {
                            // Zero-padding to 12 characters makes string order follow numeric
                            // order: 90 becomes "000000000090" and sorts before "000000000500",
                            // whereas plain "90" would sort after "500".
                            val1 = StringUtils.padLeft(String.valueOf(op1), "0", 12);
                        }
                        if (op2 != null) {
                            val2 = StringUtils.padLeft(String.valueOf(op2), "0", 12);
                        }
                    }
                    catch (IllegalAccessException | NoSuchFieldException ignored) {
                    }
                }
                break;
                default: {
                    try {
                        Object op1 = BeanUtils.getProperty(o1, property);
                        Object op2 = BeanUtils.getProperty(o2, property);

                        if (op1 != null) {
                            val1 = op1.toString();
                        }
                        if (op2 != null) {
                            val2 = op2.toString();
                        }
                    }
                    catch (IllegalAccessException | NoSuchFieldException ignored) {
                    }
                }
            }

            if (direction.toUpperCase().equals("ASC")) {
                return val1.compareTo(val2);
            }
            else {
                return val2.compareTo(val1);
            }
        }
    }

    /**
     * Only the first map entry is used, its key as the property and its value as the direction; an
     * empty map makes next() throw NoSuchElementException before anything is sorted.
     */
    public void sortBy(Map<String,String> sort) throws InterruptedException {
        getWriteLock();

        try {
            Collections.sort(this,
                    new StringSortComparator(sort.entrySet().iterator().next().getKey(), sort.entrySet().iterator().next().getValue()));
        }
        finally {
            releaseWriteLock();
        }
    }

    /**
     * Returns true when any part was deleted locally or added from the remote list; a merge into
     * an existing part alone does not set it.
     */
    public boolean Sync(SupplyPartList remoteList, ObjectChangesList localChanges, ObjectChangesList remoteChanges,
                        IAgentHandlers agentHandler) throws Exception {
        boolean deleted = false;
        // From remoteChanges.supplyParts.deleted
        for (ObjectChange item : remoteChanges.getDeletions("SupplyPart")) {
            SupplyPart object = null;

            try {
                object = getById(item.objectId);

                if (object != null) {
                    agentHandler.getDeviceHandler().getSupplyParts().delete(object);

                    // Delete it from the storage
                    agentHandler.getStoreHandler().deletePart(object);

                    deleted = true;
                }
            } catch (Exception e) {
                AgentErrorHandler.handleException(e);
            }
        }

        if (remoteList != null) {
            // From localChanges.supplyParts.deleted
            for (ObjectChange item : localChanges.getDeletions("SupplyPart")) {
                SupplyPart object = null;

                try {
                    object = remoteList.getById(item.objectId);
                    if (object != null) {
                        remoteList.removeById(object.partId);
                    }
                } catch (Exception e) {
                    AgentErrorHandler.handleException(e);
                }
            }

            // Remote parts unknown here are appended and persisted as they are; known ones are
            // merged property by property and then copied onto the local instance.
            for (SupplyPart remote : remoteList) {
                SupplyPart local = this.getById(remote.partId);
                if (local == null) {
                    this.add(remote);
                    deleted = true;
                    // Also persist it locally
                    agentHandler.getStoreHandler().persistSupplyPart(remote);
                    continue;
                }

                // When the merge reports changes, the remote part's timestamp is raised to at
                // least the local record's timestamp before the copy.
                boolean update = remote.syncPropertyChanges(local, localChanges, remoteChanges);
                if (update) {
                    remote.updateMaxTimestamp(local.recordTimestamp);
                }

                // The remote values overwrite the local object in place, so other holders of that
                // reference see the merged state, and the local object is what gets persisted.
                BeanUtils.copyObject(remote, local, true);
                // We process saving here.
                agentHandler.getStoreHandler().persistSupplyPart(local);
            }
        }

        return deleted;
    }
}
