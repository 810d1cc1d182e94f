/*
 * Hands out identifiers for agent store records, in two kinds: string ids come from
 * StringUtils.getUUDIString(), and integer ids come from in-memory counters that are incremented
 * on each request. The counters are seeded from the database by loadStoreIds, which reads the
 * largest existing id from each table once. Several of them can later be re-read with the matching
 * refresh method. Every getter and refresh runs under getWriteLock/releaseWriteLock from
 * StoreIdManager, and all of them except loadStoreIds are also synchronized on the instance.
 */
package components.agent.store;

import components.agent.manager.AgentManager;
import components.base.utils.StringUtils;
import components.common.store.StoreIdManager;

import java.sql.ResultSet;
import java.util.logging.Logger;

public class AgentStoreIdManager extends StoreIdManager {
    /**
     * Each counter holds the last id already used, not the next one, so the getters pre-increment.
     * If loadStoreIds finds a table maximum of 40, the next getter call returns 41.
     */
    int tonerLevelId;
    int tonerChangeId;
    int tonerChangeRequestId;
    int counterId;
    int clearingId;
    int alertId;
    int objectChangeId;

    /**
     * String ids do not depend on any counter or database state, yet they are still issued under
     * the same write lock as the integer ids.
     */
    public synchronized String getDeviceId() throws InterruptedException {
        try {
            // The lock is taken inside the try, so the finally block calls releaseWriteLock on
            // every exit from the method, including an exception thrown here.
            getWriteLock();
            return StringUtils.getUUDIString();
        } finally {
            releaseWriteLock();
        }
    }

    public synchronized String getTicketId() throws InterruptedException {
        try {
            getWriteLock();
            return StringUtils.getUUDIString();
        } finally {
            releaseWriteLock();
        }
    }

    public synchronized String getEventId() throws InterruptedException {
        try {
            getWriteLock();
            return StringUtils.getUUDIString();
        } finally {
            releaseWriteLock();
        }
    }

    public synchronized String getTonerId() throws InterruptedException {
        try {
            getWriteLock();
            return StringUtils.getUUDIString();
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Returns the next toner level id. The counter is only meaningful after loadStoreIds or
     * refreshTonerLevelId has seeded it; before that it starts from the field default of 0 and
     * returns 1.
     */
    public synchronized int getTonerLevelId() throws InterruptedException {
        try {
            getWriteLock();
            return ++tonerLevelId;
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Re-reads the toner level counter as the larger maximum of tonerlevels and inctonerlevels, so
     * a new id cannot collide with a row in either table.
     */
    public synchronized void refreshTonerLevelId(AgentStore store) throws Exception {
        try {
            getWriteLock();

            String sql = "";
            ResultSet rs = null;

            // tonerlevels
            sql = "SELECT MAX(tonerLevelId) as tonerLevelId FROM tonerlevels";
            rs = store.getResultSet(sql, false);
            // This first table overwrites the counter unconditionally, even if that lowers it. An
            // empty table gives SQL NULL for MAX, which JDBC getInt reports as 0.
            if (rs.next()) tonerLevelId = rs.getInt(1);
            // The statement is fetched from the result set before the set is closed, because JDBC
            // getStatement throws on a closed result set.
            rs.getStatement().close();
            rs.close();

            // inctonerlevels
            sql = "SELECT MAX(tonerLevelId) as tonerLevelId FROM inctonerlevels";
            rs = store.getResultSet(sql, false);
            if (rs.next()) {
                // The second table can only raise the value. For example, with tonerlevels at 40
                // and inctonerlevels at 55 the counter becomes 55, and the next getTonerLevelId
                // returns 56.
                if (rs.getInt(1) > tonerLevelId) tonerLevelId = rs.getInt(1);
            }
            rs.getStatement().close();
            rs.close();
        } finally {
            releaseWriteLock();
        }
    }

    public synchronized String getTonerOrderId() throws InterruptedException {
        try {
            getWriteLock();
            return StringUtils.getUUDIString();
        } finally {
            releaseWriteLock();
        }
    }

    public synchronized int getTonerChangeId() throws InterruptedException {
        try {
            getWriteLock();
            return ++tonerChangeId;
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Resets the toner change counter to the current maximum in tonerchanges, or 0 if the table is
     * empty.
     */
    public synchronized void refreshTonerChangeId(AgentStore store) throws Exception {
        try {
            getWriteLock();

            String sql = "";
            ResultSet rs = null;

            //tonerChanges
            sql = "SELECT MAX(tonerChangeId) as tonerChangeId FROM tonerchanges";
            rs = store.getResultSet(sql, false);
            if (rs.next()) tonerChangeId = rs.getInt(1);
            rs.getStatement().close();
            rs.close();
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * No refresh method exists for this counter, so only loadStoreIds seeds it, from table
     * changerequests.
     */
    public synchronized int getTonerChangeRequestId() throws InterruptedException {
        try {
            getWriteLock();
            return ++tonerChangeRequestId;
        } finally {
            releaseWriteLock();
        }
    }

    public synchronized String getPartId() throws InterruptedException {
        try {
            getWriteLock();
            return StringUtils.getUUDIString();
        } finally {
            releaseWriteLock();
        }
    }

    public synchronized int getCounterId() throws InterruptedException {
        try {
            getWriteLock();
            return ++counterId;
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Resets the counter id to the maximum counterId in table counters. Later getCounterId calls
     * continue from there.
     */
    public synchronized void refreshCounterId(AgentStore store) throws Exception {
        try {
            getWriteLock();

            String sql = "";
            ResultSet rs = null;

            // counters
            sql = "SELECT MAX(counterId) as counterId FROM counters";
            rs = store.getResultSet(sql, false);
            if (rs.next()) counterId = rs.getInt(1);
            rs.getStatement().close();
            rs.close();
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Like the change request counter, this one has no refresh method and is seeded only by
     * loadStoreIds, from counterclearings.
     */
    public synchronized int getClearingId() throws InterruptedException {
        try {
            getWriteLock();
            return ++clearingId;
        } finally {
            releaseWriteLock();
        }
    }

    public synchronized String getOutputTrayId() throws InterruptedException {
        try {
            getWriteLock();
            return StringUtils.getUUDIString();
        } finally {
            releaseWriteLock();
        }
    }

    public synchronized String getInputTrayId() throws InterruptedException {
        try {
            getWriteLock();
            return StringUtils.getUUDIString();
        } finally {
            releaseWriteLock();
        }
    }

    public synchronized String getCoverId() throws InterruptedException {
        try {
            getWriteLock();
            return StringUtils.getUUDIString();
        } finally {
            releaseWriteLock();
        }
    }

    public synchronized int getAlertId() throws InterruptedException {
        try {
            getWriteLock();
            return ++alertId;
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Resets the alert counter to the maximum alertId in table alerts, with 0 for an empty table.
     */
    public synchronized void refreshAlertId(AgentStore store) throws Exception {
        try {
            getWriteLock();

            String sql = "";
            ResultSet rs = null;

            // alerts
            sql = "SELECT MAX(alertId) as alertId FROM alerts";
            rs = store.getResultSet(sql, false);
            if (rs.next()) alertId = rs.getInt(1);
            rs.getStatement().close();
            rs.close();
        } finally {
            releaseWriteLock();
        }
    }

    public synchronized String getDeviceGroupId() throws InterruptedException {
        try {
            getWriteLock();
            return StringUtils.getUUDIString();
        } finally {
            releaseWriteLock();
        }
    }

    public synchronized String getRangeId() throws InterruptedException {
        try {
            getWriteLock();
            return StringUtils.getUUDIString();
        } finally {
            releaseWriteLock();
        }
    }

    public synchronized String getRecipientGroupId() throws InterruptedException {
        try {
            getWriteLock();
            return StringUtils.getUUDIString();
        } finally {
            releaseWriteLock();
        }
    }

    public synchronized String getContractId() throws InterruptedException {
        try {
            getWriteLock();
            return StringUtils.getUUDIString();
        } finally {
            releaseWriteLock();
        }
    }

    public synchronized String getContactId() throws InterruptedException {
        try {
            getWriteLock();
            return StringUtils.getUUDIString();
        } finally {
            releaseWriteLock();
        }
    }

    public synchronized String getUserId() throws InterruptedException {
        try {
            getWriteLock();
            return StringUtils.getUUDIString();
        } finally {
            releaseWriteLock();
        }
    }

    public synchronized String getNotificationId() throws InterruptedException {
        try {
            getWriteLock();
            return StringUtils.getUUDIString();
        } finally {
            releaseWriteLock();
        }
    }
    public synchronized String getOrderRunId() throws InterruptedException {
        try {
            getWriteLock();
            return StringUtils.getUUDIString();
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Returns the next object change id. Its counter is seeded from column changeId, not from a
     * column named after the field.
     */
    public synchronized int getObjectChangeId() throws InterruptedException {
        try {
            getWriteLock();
            return ++objectChangeId;
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Reads MAX(changeId) from objectchanges into objectChangeId, the same query that loadStoreIds
     * runs for this counter.
     */
    public synchronized void refreshChangeId(AgentStore store) throws Exception {
        try {
            getWriteLock();

            String sql = "";
            ResultSet rs = null;

            //objectChanges
            sql = "SELECT MAX(changeId) as changeId FROM objectchanges";
            rs = store.getResultSet(sql, false);
            if (rs.next()) objectChangeId = rs.getInt(1);
            rs.getStatement().close();
            rs.close();
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Seeds the integer counters in a fixed order under a single write lock. The two toner level
     * tables must be read in this order because the second only raises the value set by the first.
     * Once the loaded flag is set, later calls do nothing, so the refresh methods are the way to
     * re-read a counter afterwards.
     */
    public void loadStoreIds(AgentStore store, Logger log) throws Exception {
        String sql = "";
        ResultSet rs = null;

        // The loaded flag is checked before the lock is taken, so a call that finds it already set
        // returns without touching the lock.
        if (loaded) return;

        try {
            getWriteLock();

            try {
                // tonerlevels
                sql = "SELECT MAX(tonerLevelId) as tonerLevelId FROM tonerlevels";
                rs = store.getResultSet(sql, false);
                if (rs.next()) tonerLevelId = rs.getInt(1);
                rs.getStatement().close();
                rs.close();
            } catch (Exception e) {
                // tonerlevels
                sql = "SELECT MAX(tonerLevelId) as tonerLevelId FROM tonerlevels";
                // If the two-argument query throws, the same SQL is run once more through the
                // three-argument getResultSet overload. An exception from that second attempt
                // leaves the method, and the finally block still releases the lock.
                rs = store.getResultSet(sql, false, 10);
                if (rs.next()) tonerLevelId = rs.getInt(1);
                rs.getStatement().close();
                rs.close();
            }

            try {
                // inctonerlevels
                sql = "SELECT MAX(tonerLevelId) as tonerLevelId FROM inctonerlevels";
                rs = store.getResultSet(sql, false);
                if (rs.next()) {
                    // This mirrors refreshTonerLevelId: inctonerlevels only replaces the value
                    // from tonerlevels when it is larger.
                    if (rs.getInt(1) > tonerLevelId) tonerLevelId = rs.getInt(1);
                }
                rs.getStatement().close();
                rs.close();
            } catch (Exception e) {
                // inctonerlevels
                sql = "SELECT MAX(tonerLevelId) as tonerLevelId FROM inctonerlevels";
                rs = store.getResultSet(sql, false, 10);
                if (rs.next()) {
                    if (rs.getInt(1) > tonerLevelId) tonerLevelId = rs.getInt(1);
                }
                rs.getStatement().close();
                rs.close();
            }

            try {
                //tonerChanges
                sql = "SELECT MAX(tonerChangeId) as tonerChangeId FROM tonerchanges";
                rs = store.getResultSet(sql, false);
                if (rs.next()) tonerChangeId = rs.getInt(1);
                rs.getStatement().close();
                rs.close();
            } catch (Exception e) {
                //tonerChanges
                sql = "SELECT MAX(tonerChangeId) as tonerChangeId FROM tonerchanges";
                rs = store.getResultSet(sql, false, 10);
                if (rs.next()) tonerChangeId = rs.getInt(1);
                rs.getStatement().close();
                rs.close();
            }

            //changeRequests
            sql = "SELECT MAX(tonerChangeRequestId) as tonerChangeRequestId FROM changerequests";
            // This query and the ones for counterclearings, alerts and objectchanges have no
            // second attempt. A failure here propagates out of the method with loaded still false,
            // so the next call repeats every query from the start.
            rs = store.getResultSet(sql, false);
            if (rs.next()) tonerChangeRequestId = rs.getInt(1);
            rs.getStatement().close();
            rs.close();

            try {
                // counters
                sql = "SELECT MAX(counterId) as counterId FROM counters";
                rs = store.getResultSet(sql, false);
                if (rs.next()) counterId = rs.getInt(1);
                rs.getStatement().close();
                rs.close();
            } catch (Exception e) {
                // counters
                sql = "SELECT MAX(counterId) as counterId FROM counters";
                rs = store.getResultSet(sql, false, 10);
                if (rs.next()) counterId = rs.getInt(1);
                rs.getStatement().close();
                rs.close();
            }

            // counterClearings
            sql = "SELECT MAX(clearingId) as clearingId FROM counterclearings";
            rs = store.getResultSet(sql, false);
            if (rs.next()) clearingId = rs.getInt(1);
            rs.getStatement().close();
            rs.close();

            // alerts
            sql = "SELECT MAX(alertId) as alertId FROM alerts";
            rs = store.getResultSet(sql, false);
            if (rs.next()) alertId = rs.getInt(1);
            rs.getStatement().close();
            rs.close();

            //objectChanges
            sql = "SELECT MAX(changeId) as changeId FROM objectchanges";
            rs = store.getResultSet(sql, false);
            if (rs.next()) objectChangeId = rs.getInt(1);
            rs.getStatement().close();
            rs.close();

            // The flag is set only after every query has succeeded, so a partial load is never
            // marked as complete.
            loaded = true;

            // A null logger skips all logging but has no effect on the loaded counters.
            if (log != null) {
                log.info("Agent: " + store.agentId + " -> AgentDatabase Ids successfully loaded");
                // The per-counter values are logged only when AgentManager reports that this is
                // not a server site. The success line above is logged in both cases.
                if (!AgentManager.getInstance().isServerSite()) {
                    log.info("--> Last CounterId: " + counterId);
                    log.info("--> Last TonerLevelId: " + tonerLevelId);
                    log.info("--> Last TonerChangeId: " + tonerChangeId);
                    log.info("--> Last TonerChangeRequestId: " + tonerChangeRequestId);
                    log.info("--> Last AlertId: " + alertId);
                    log.info("--> Last ClearingId: " + clearingId);
                    log.info("--> Last ObjectChangeId: " + objectChangeId);
                }
            }
        } finally {
            // The lock is released whether loading finished, returned through the normal path or
            // threw. The early return on an already loaded store never reaches this try, so it
            // never acquires the lock.
            releaseWriteLock();
        }
    }
}
