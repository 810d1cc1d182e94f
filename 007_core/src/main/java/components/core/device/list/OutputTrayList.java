/*
 * Holds the output trays of one network device, which is set as the parent, with lookups by
 * hardware tray index and by stored trayId. addReplace merges a newly read tray by its index and
 * keeps the id already stored. getUnfoundTrays lists the trays that a later read did not return.
 * sync removes remote deletions here and from the store, removes local deletions from the remote
 * list, and then adds remote trays that are not yet here.
 */
package components.core.device.list;

import components.base.log.LogManager;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.core.device.NetworkDevice;
import components.core.device.OutputTray;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IAgentHandlers;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class OutputTrayList extends BaseParentList<OutputTray> {
    /**
     * Excluded from XML binding; starts as null.
     */
    public @XmlTransient OutputTrayList unfoundTrays=null;

    /**
     * No-argument constructor needed for JAXB; it leaves the parent unset.
     */
    private OutputTrayList() {}

    public OutputTrayList(NetworkDevice parent) {
        super(parent);
    }

    /**
     * Looks the tray up by trayIndex. On a match, the new tray inherits the stored trayId and
     * replaces the stored tray only if that id passes isNullOrEmpty0; otherwise the old entry
     * stays. A tray with an unseen index is appended. The given tray is returned in every case.
     */
    public OutputTray addReplace(OutputTray tray) throws InterruptedException {
        OutputTray old = getByIndex(tray.trayIndex);

        getWriteLock();
        try {
            if (old!=null) {
                // found existing record
                tray.trayId=old.trayId;
                if (!StringUtils.isNullOrEmpty0(tray.trayId)) {
                    // we have a record in the database so update it
                    this.replace(tray);
                }
            } else {
                // not found, add record
                this.add(tray);
            }
        } finally { releaseWriteLock(); }
        return tray;
    }

    /**
     * Builds a new list under the same parent with each tray that foundTrays does not contain,
     * judged by contains and so by the trays' equals.
     */
    public OutputTrayList getUnfoundTrays(OutputTrayList foundTrays) throws InterruptedException {
        OutputTrayList unfoundTrays = new OutputTrayList((NetworkDevice)this.parent);
        getWriteLock();
        try {
            for (OutputTray t: this) {
                if (!foundTrays.contains(t)) {
                    unfoundTrays.add(t);
                }
            }
        } finally { releaseWriteLock();  }
        return unfoundTrays;
    }

    /**
     * The trayId must be in the list, because its index drives both the remove and the insert at
     * the same position.
     */
    public void replace(OutputTray tray) throws InterruptedException {
        int idx = indexOf(getById(tray.trayId));
        getWriteLock();
        try {
            remove(idx);
            add(idx, tray);
        } finally { releaseWriteLock();  }
    }

    public OutputTray getByIndex(int trayIndex) throws InterruptedException {
        getReadLock();
        try {
            for (OutputTray t : this) {
                if (t.trayIndex == trayIndex) {
                    return t;
                }
            }
            return null;
        } finally { releaseReadLock();  }
    }

    public OutputTray getById(String trayId) throws InterruptedException {
        getReadLock();
        try {
            for (OutputTray t : this) {
                // A tray with a null trayId never matches.
                if (t.trayId != null && t.trayId.equals(trayId))
                    return t;
            }
            return null;
        } finally { releaseReadLock();  }
    }

    public void removeById(String trayId) throws InterruptedException {
        OutputTray tray = getById(trayId);
        getWriteLock();
        try {
            if (tray != null)
                remove(tray);
        } finally { releaseWriteLock();  }
    }

    public void sync(OutputTrayList remote, ObjectChangesList localChanges, ObjectChangesList remoteChanges, IAgentHandlers agentHandler, boolean reverse) throws Exception {
        // apply remote deletions to local list
        for (ObjectChange item : remoteChanges.getDeletions("OutputTray")) {
            // Each deletion has its own try block, and failures are reported through
            // AgentErrorHandler. The tray leaves the list before the store deletes it.
            OutputTray object = null;
            try {
                object = this.getById(item.objectId);
                if (object != null) {
                    this.removeById(item.objectId);
                    agentHandler.getStoreHandler().deleteOutputTray(object);
                }
            } catch (Exception e) {
                AgentErrorHandler.handleException(e);
            }
        }

        //apply localDeletions to remote list
        for (ObjectChange item : localChanges.getDeletions("OutputTray")) {
            OutputTray object = null;
            try {
                object = remote.getById(item.objectId);
                if (object != null) remote.removeById(item.objectId);
            } catch (Exception e) {
                AgentErrorHandler.handleException(e);
            }
        }

        // apply remote changes to local list
        for (OutputTray tray : remote) {
            // A missing tray is appended under the write lock overload that takes the logger's
            // sync object. An existing tray is only touched when reverse is true: the remote tray
            // and the local one are then passed to BeanUtils.copyObject.
            OutputTray local = this.getById(tray.trayId);
            if (local == null) {
                this.getWriteLock(LogManager.logger.getLogSync());
                try {
                    this.add(tray);
                } finally {
                    this.releaseWriteLock(LogManager.logger.getLogSync());
                }
            } else {
                if (reverse) BeanUtils.copyObject(tray, local, true);
            }
        }
    }
}
