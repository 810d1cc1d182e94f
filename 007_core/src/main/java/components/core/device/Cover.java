/*
 * Describes one cover of a device, with an id, an index, a description and a status kept as an int
 * code from CoverStatus. It uses the same timestamp and sync logic as the other records here, but
 * extends no lock base class.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;
import components.core.device.enums.CoverStatus;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class Cover implements Serializable {

    private static final long serialVersionUID = 1L;
    public String deviceId;
    public String coverId;
    public int coverIndex;
    public String coverDescription;
    /**
     * New covers start at the unset status code. coverStatusDesc maps the stored code back through
     * CoverStatus.get and returns the constant's name, which JSON output includes as an extra
     * property.
     */
    public int coverStatus = CoverStatus.unset.getValue();
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;

    @JsonProperty
    public String coverStatusDesc() {

        return CoverStatus.get(this.coverStatus).name();
    }

    public void updateDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void updateTimestamp() {
        this.recordTimestamp = new Timestamp(new Date().getTime());
    }

    public void updateMaxTimestamp(Timestamp timestamp) {
        // A null recordTimestamp is replaced outright; otherwise the later of the two timestamps
        // is kept.
        if (this.recordTimestamp == null || this.recordTimestamp.before(timestamp)) {
            this.recordTimestamp = timestamp;
        }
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
