/*
 * Keeps IP ranges under a read/write lock and finds them by rangeId or by their exact fromIp and
 * toIp pair. add refuses a range whose bounds match a stored one. updateRangeIds gives each range
 * that lacks an id a fresh UUID, and sortByIpAsc orders the list by start address in numeric octet
 * order.
 */
package components.core.device.list;

import components.base.locking.ReadWriteLockList;
import components.base.utils.StringUtils;
import components.core.device.IpRange;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class IpRangeList extends ReadWriteLockList<IpRange> {

    public IpRange getById(String rangeId) throws InterruptedException {
        getReadLock();
        try {
            for (IpRange g : this) {
                if (g.rangeId != null && g.rangeId.equals(rangeId)) {
                    return g;
                }
            }
            return null;
        } finally { releaseReadLock(); }
    }

    public IpRange getByRange(IpRange range) throws InterruptedException {
        getReadLock();
        try {
            for (IpRange g : this) {
                if (g.fromIp.equals(range.fromIp) && g.toIp.equals(range.toIp)) {
                    return g;
                }
            }
            return null;
        } finally { releaseReadLock(); }
    }

    /**
     * A duplicate range returns false and leaves the list unchanged. If the lookup is interrupted,
     * the duplicate check is skipped and the range is added anyway.
     */
    @Override
    public boolean add(IpRange range) {
        try {
            if (getByRange(range)!=null) {
                return false;
            }
        } catch (InterruptedException e) {

        }
        return super.add(range);
    }

    @Override
    public boolean addAll(Collection<? extends IpRange> c) {
        return super.addAll(c);
    }

    public void removeById(String rangeId) throws InterruptedException {
        IpRange g = getById(rangeId);
        getWriteLock();
        try {
            if (g != null) {
                remove(g);
            }
        } finally { releaseWriteLock(); }
    }

    /**
     * Returns the range stored under this rangeId and puts the new one at its index. The id must
     * already be in the list.
     */
    public IpRange replace(IpRange range) throws InterruptedException {
        IpRange old = getById(range.rangeId);
        int idx = indexOf(getById(range.rangeId));
        getWriteLock();
        try {
            remove(idx);
            add(idx, range);
        } finally { releaseWriteLock(); }
        return old;
    }

    /**
     * Only fills in missing ids on existing ranges; the list's membership and order stay the same.
     */
    public void updateRangeIds() throws InterruptedException {
        getReadLock();
        try {
            for (IpRange range: this) {
                if (StringUtils.isNullOrEmpty0(range.rangeId)) {
                    range.rangeId = getNewId();
                }
            }
        } finally { releaseReadLock(); }
    }

    public synchronized String getNewId() {
        return StringUtils.getUUDIString();
    }

    /**
     * Sorts in place and returns this list so calls can be chained. If waiting for the write lock
     * is interrupted, the list is returned unsorted.
     */
    public synchronized IpRangeList sortByIpAsc() {
        try {
            this.getWriteLock();
            try {
                Collections.sort(this, new Comparator<IpRange>() {
                    @Override
                    public int compare(IpRange o1, IpRange o2) {
                        String val1 = "";
                        String val2 = "";
                        try {
                            String ip1 = o1.fromIp;
                            String ip2 = o2.fromIp;
                            // pad each octet so the string comparison follows numeric order
                            if (!StringUtils.isNullOrEmpty(ip1)) {
                                String[] ips1 = ip1.split("\\.");
                                val1 = String.format("%3s.%3s.%3s.%3s", ips1[0], ips1[1], ips1[2], ips1[3]);
                            }
                            if (!StringUtils.isNullOrEmpty(ip2)) {
                                String[] ips2 = ip2.split("\\.");
                                val2 = String.format("%3s.%3s.%3s.%3s", ips2[0], ips2[1], ips2[2], ips2[3]);
                            }
                        } catch (Exception ex) {
                        }
                        // A null or empty address keeps the empty key, so it sorts before any
                        // padded one. If splitting or formatting throws, any key not yet built
                        // stays empty.
                        return val1.compareTo(val2);
                    }
                });
            } finally {
                this.releaseWriteLock();
            }
        } catch (InterruptedException e) {

        }
        return this;
    }

}
