/*
 * Records a counter clearing run: its type code, the group or device it covers, its period, when
 * it was cleared, and whether and when it was sent. The two PrintCounter holders are kept out of
 * XML output and start empty, so each instance carries its own working totals. setSend and
 * updateTimestamp refresh recordTimestamp, which needsSync compares with the last sync time;
 * unlike Contract, no change list is consulted.
 */
package components.core.device;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;
import components.core.device.enums.ClearingTypes;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
public class CounterClearing extends ReadWriteLockObject {

    @XmlTransient
    public PrintCounter systemContingentCounter = new PrintCounter();
    @XmlTransient
    public Map<String, PrintCounter> groupContingentCounters = new HashMap<>();
    public int clearingId;
    public int clearingType;
    public String groupId;
    public String deviceId;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp periodStart;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp periodEnd;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp clearingDate;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp clearingSendDate;
    public boolean clearingSend;

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;

    public CounterClearing() {
        super();
    }

    public CounterClearing(ClearingTypes type) {
        super();
        // Stores the enum's int value, so clearingType holds the numeric code rather than the enum
        // itself.
        this.clearingType = type.getValue();
    }

    public void updateClearingId(int clearingId) {
        this.clearingId = clearingId;
    }

    public void updateTimestamp() {
        this.recordTimestamp = new Timestamp(new Date().getTime());
    }

    public void updateMaxTimestamp(Timestamp timestamp) {
        // A null recordTimestamp is replaced outright; otherwise only a later timestamp is taken.
        if (this.recordTimestamp == null || this.recordTimestamp.before(timestamp)) {
            this.recordTimestamp = timestamp;
        }
    }

    public void setSend() {
        // Also refreshes recordTimestamp, so the sent state is picked up by the next needsSync
        // check.
        this.clearingSend = true;
        this.clearingSendDate = new Timestamp(new Date().getTime());
        updateTimestamp();
    }

    // True if forced, never synced, or the record changed after the last sync.
    public boolean needsSync(boolean force, Timestamp syncTimestamp) {
        if (force) {
            return true;
        }
        if (syncTimestamp == null) {
            return true;
        }
        if (this.recordTimestamp == null) {
            return true;
        }
        if (this.recordTimestamp.compareTo(syncTimestamp) > 0) {
            return true;
        }
        return false;
    }
}
