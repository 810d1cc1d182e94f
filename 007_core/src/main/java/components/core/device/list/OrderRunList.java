/*
 * A list of order runs guarded by an inherited read/write lock. It supports lookup by id, finding
 * the latest-dated run, removal, in-place replacement, pruning finished runs, sorting by date and
 * picking runs that need syncing. Queries hold the read lock and mutations hold the write lock,
 * each released in a finally block. removeById and replace first look up the element through
 * getById under the read lock, then take the write lock separately.
 */
package components.core.device.list;

import components.base.locking.ReadWriteLockList;
import components.core.device.OrderRun;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class OrderRunList extends ReadWriteLockList<OrderRun> {

    /**
     * Linear scan that returns the first run whose id equals the argument, or null when none
     * matches.
     */
    public OrderRun getById(String orderRunId) throws InterruptedException {
        getReadLock();
        try {
            for (OrderRun g : this) {
                if (g.orderRunId.equals(orderRunId)) {
                    return g;
                }
            }
            return null;
        } finally {
            releaseReadLock();
        }
    }

    public OrderRun getMaxId() throws InterruptedException {
        getReadLock();
        OrderRun s = null;
        Timestamp maxId=null;
        try {
            try {
                // Baseline date: only runs dated strictly after it count, so an empty list, or one
                // whose runs are all dated earlier, returns null.
                maxId=new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS").parse("2000-01-01 00:00:00.0000").getTime());
            } catch (ParseException e) {
            }
            for (OrderRun p : this) {
                // The strict comparison keeps the first of several runs that share the latest
                // date.
                if (p.orderRunDate.compareTo(maxId)>0) {
                    maxId=p.orderRunDate;
                    s=p;
                }
            }
            if (s==null) {
                return null;
            }
            return s;
        } finally {
            releaseReadLock();
        }
    }

    public void removeById(String orderRunId) throws InterruptedException {
        OrderRun g = getById(orderRunId);
        getWriteLock();
        try {
            if (g != null) {
                remove(g);
            }
        } finally {
            releaseWriteLock();
        }
    }

    public void replace(OrderRun orderRun) throws InterruptedException {
        // The position is resolved before the write lock is taken. The run at that index is then
        // swapped for the new one, so list order is kept.
        int idx = indexOf(getById(orderRun.orderRunId));
        getWriteLock();
        try {
            remove(idx);
            add(idx, orderRun);
        } finally {
            releaseWriteLock();
        }
    }

    public void clearFinished() throws InterruptedException {
        getWriteLock();
        try {
            // Matches are collected first and removed afterwards, so the list is not changed
            // during its own iteration.
            ArrayList<OrderRun> resultList = new ArrayList<OrderRun>();
            for (OrderRun run : this) {
                // A run counts as finished only when both notification flags are set.
                if (run.orderedNotificationsBuild && run.orderNotificationsBuild) {
                    resultList.add(run);
                }
            }
            for (OrderRun run : resultList) {
                this.remove(run);
            }
        } finally {
            releaseWriteLock();
        }
    }

    public void sortByDate() throws InterruptedException {
        getWriteLock();
        try {
            Collections.sort(this, new Comparator<OrderRun>() {
                @Override
                public int compare(OrderRun o1, OrderRun o2) {
                    // Ascending order, so the oldest run comes first.
                    return o1.orderRunDate.compareTo(o2.orderRunDate);
                }
            });
        } finally {
            releaseWriteLock();
        }
    }

    public @XmlTransient OrderRunList getUnsynced(boolean force, Timestamp syncTime) throws InterruptedException {
        getReadLock();
        try {
            // The result is a new list with its own lock, holding the same run objects for which
            // needsSync is true.
            OrderRunList resultList = new OrderRunList();
            for (OrderRun c : this) {
                if (c.needsSync(force, syncTime)) {
                    resultList.add(c);
                }
            }
            return resultList;
        } finally {
            releaseReadLock();
        }
    }

}
