/*
 * Keeps device groups under a read/write lock and looks them up by id, name, location, user or IP
 * address. Each lookup scans the list in order and returns the first match or null. Queries that
 * collect several groups build a fresh GroupList, except getByUser, which can return this list
 * itself. Removing a recipient group, location or toner threshold is passed down to every group
 * while the write lock is held. Sync merges a remote list in three steps: remote deletions, then
 * local deletions on the remote copy, then remote additions and updates, which are persisted
 * through the store handler.
 */
package components.core.device.list;

import components.base.locking.ReadWriteLockList;
import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.core.contacts.Location;
import components.core.contacts.RecipientGroup;
import components.core.device.DeviceGroup;
import components.core.device.IpRange;
import components.core.device.TonerThresholdValue;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IAgentHandlers;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class GroupList extends ReadWriteLockList<DeviceGroup> {

    /**
     * Matches groupId exactly and case-sensitively. The finally block releases the read lock even
     * when a match returns early from inside the loop.
     */
    public DeviceGroup getById(String groupId) throws InterruptedException {
        getReadLock();
        try {
            for (DeviceGroup g : this) {
                if (g.groupId.equals(groupId)) {
                    return g;
                }
            }
            return null;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * The write lock is held for the whole loop, so no group can be added or removed while each
     * one drops its link to the recipient group.
     */
    public void removeRecipientGroup(RecipientGroup recipientGroup) throws Exception {
        getWriteLock();
        try {
            for (DeviceGroup group : this) {
                group.removeRecipientGroup(recipientGroup);
            }
        } finally {
            releaseWriteLock();
        }
    }

    public void removeLocation(Location location) throws Exception {
        getWriteLock();
        try {
            for (DeviceGroup group : this) {
                group.removeLocation(location);
            }
        } finally {
            releaseWriteLock();
        }
    }

    public void removeTonerThresholdValue(TonerThresholdValue threshold) throws Exception {
        getWriteLock();
        try {
            for (DeviceGroup group : this) {
                group.removeTonerThresholdValue(threshold);
            }
        } finally {
            releaseWriteLock();
        }
    }

    public DeviceGroup getByName(String groupName) throws InterruptedException {
        getReadLock();
        try {
            for (DeviceGroup g : this) {
                if (g.groupName.equals(groupName)) {
                    return g;
                }
            }
            return null;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Lowercases both sides, so "Office" and "OFFICE" find the same group. If several groups
     * differ only by case, the first one in list order wins.
     */
    public DeviceGroup getByNameCI(String groupName) throws InterruptedException {
        getReadLock();
        try {
            for (DeviceGroup g : this) {
                if (g.groupName.toLowerCase().equals(groupName.toLowerCase())) {
                    return g;
                }
            }
            return null;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Collects every group whose contactId equals the location's contactId into a new list. When
     * nothing matches, the result is an empty list, not null.
     */
    public GroupList getByLocation(Location location) throws InterruptedException {
        GroupList groups = new GroupList();
        getReadLock();
        try {
            for (DeviceGroup g : this) {
                if (g.contactId.equals(location.contactId)) {
                    groups.add(g);
                }
            }
            return groups;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Unlike getByLocation, this returns only the first group with that contact id.
     */
    public DeviceGroup getByLocationId(String locationId) throws InterruptedException {
        getReadLock();
        try {
            for (DeviceGroup g : this) {
                if (g.contactId.equals(locationId)) {
                    return g;
                }
            }
            return null;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * The lookup runs under its own read lock before the write lock is taken. An unknown id leaves
     * the list unchanged.
     */
    public void removeById(String groupId) throws InterruptedException {
        DeviceGroup g = getById(groupId);
        getWriteLock();
        try {
            if (g != null) {
                remove(g);
            }
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Puts the new group at the index of the stored group with the same groupId, so list order is
     * kept, and returns the group it displaced. The groupId must already be present. getById takes
     * the read lock while the write lock is held here, so the lock must allow that nesting.
     */
    public DeviceGroup replace(DeviceGroup group) throws InterruptedException {
        DeviceGroup old = null;
        getWriteLock();
        try {
            old = getById(group.groupId);
            int idx = indexOf(old);
            remove(idx);
            add(idx, group);
        } finally {
            releaseWriteLock();
        }
        return old;
    }

    /**
     * Sorts in place by groupName, ignoring case. It holds both the object monitor and the write
     * lock while sorting.
     */
    public synchronized void sortByName() throws InterruptedException {
        getWriteLock();
        try {
            Collections.sort(this, new Comparator<DeviceGroup>() {
                @Override
                public int compare(DeviceGroup o1, DeviceGroup o2) {
                    return o1.groupName.compareToIgnoreCase(o2.groupName);
                }
            });
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * A null login, or a login without groups, gets this list itself rather than a copy, so the
     * caller sees every group. Otherwise the result keeps this list's order. A group id that
     * appears twice in the login adds that group twice.
     */
    public GroupList getByUser(UserLogin login) throws InterruptedException {
        if (login == null) return this;
        if (!login.hasGroups()) return this;
        GroupList resList = new GroupList();
        getReadLock();
        try {
            for (DeviceGroup n : this) {
                for (String groupId : login.getGroupIds()) {
                    if (n.groupId.equals(groupId)) {
                        resList.add(n);
                    }
                }
            }
            return resList;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * needsSync decides which groups go out; force, the change list and the sync timestamp are
     * passed to it unchanged.
     */
    public @XmlTransient
    GroupList getUnsynced(boolean force, ObjectChangesList changeList, Timestamp syncTimestamp) throws InterruptedException {
        getReadLock();
        try {
            GroupList contactsList = new GroupList();
            for (DeviceGroup c : this) {
                if (c.needsSync(force, changeList, syncTimestamp)) {
                    contactsList.add(c);
                }
            }
            return contactsList;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Checks each group's ranges in list order, so when ranges overlap, the group that comes
     * earlier in the list wins.
     */
    public DeviceGroup getByIP(String ipAddress) throws InterruptedException {
        getReadLock();
        try {
            for (DeviceGroup group : this) {
                for (IpRange range : group.ipRanges) {
                    if (range.isInRange(ipAddress)) {
                        return group;
                    }
                }
            }
            return null;
        } finally {
            releaseReadLock();
        }
    }

    public String getGroupIdByIP(String ipAddress) throws InterruptedException {
        getReadLock();
        try {
            for (DeviceGroup group : this) {
                for (IpRange range : group.ipRanges) {
                    if (range.isInRange(ipAddress)) {
                        return group.groupId;
                    }
                }
            }
            // When no range contains the address, the method returns the string "0" instead of
            // null.
            return "0";
        } finally {
            releaseReadLock();
        }
    }

    /**
     * remoteList may be null; in that case only the remote deletions are applied.
     */
    public void Sync(GroupList remoteList, ObjectChangesList localChanges, ObjectChangesList remoteChanges, IAgentHandlers agentHandler) throws Exception {
        //apply remoteDeletions
        for(ObjectChange item : remoteChanges.getDeletions("DeviceGroup")) {
            // Each deletion runs in its own try block, so a failure is reported through
            // AgentErrorHandler and the remaining deletions still run. The group is deleted from
            // the store and then removed by id from the device handler's group list, not through
            // this list's own removeById.
            DeviceGroup object = null;
            try {
                object = this.getById(item.objectId);
                if (object != null) {
                    agentHandler.getStoreHandler().deleteDeviceGroup(object, "sync");
                    //raus nehmen aus deviceHandler
                    agentHandler.getDeviceHandler().getDeviceGroups().removeById(object.groupId);
                }
            } catch (Exception e) {
                AgentErrorHandler.handleException(e);
            }

        }

        //apply localDeletions to remote list
        if (remoteList != null) {
            // Local deletions are removed from the remote copy before the merge loop below runs,
            // so a group deleted here is not added back from the remote side.
            for(ObjectChange item : localChanges.getDeletions("DeviceGroup")) {
                DeviceGroup object = null;
                try {
                    object = remoteList.getById(item.objectId);
                    if (object != null) remoteList.removeById(object.groupId);
                } catch (Exception e) {
                    AgentErrorHandler.handleException(e);
                }
            }


            // apply remote changes to local list
            for (DeviceGroup remote : remoteList) {
                // A contract with a null or empty contractId is treated as no contract, and the
                // field is set to null before the group is stored.
                if (StringUtils.isNullOrEmpty(remote.contract.contractId)) {
                    remote.contract = null;
                }
                DeviceGroup local = this.getById(remote.groupId);

                // A group that is not known locally is appended as it is and persisted; the
                // property merge is skipped for it.
                if (local == null) {

                    add(remote);
                    agentHandler.getStoreHandler().persistDeviceGroup(remote);
                    continue;
                }

                // When syncPropertyChanges reports a change, the local record timestamp is passed
                // to the remote group's updateMaxTimestamp. The remote object then takes the local
                // group's index and is persisted.
                if (remote.syncPropertyChanges(local, localChanges, remoteChanges)) {
                    remote.updateMaxTimestamp(local.recordTimestamp);
                }
                this.replace(remote);
                agentHandler.getStoreHandler().persistDeviceGroup(remote);
            }
        }
    }
}
