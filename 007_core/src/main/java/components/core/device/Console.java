/*
 * Serializable snapshot of a device's console display lines, bound for XML, JSON and the store
 * mapper, with a record timestamp that drives sync decisions. The constructor stamps the current
 * time, updateMaxTimestamp only moves it forward, and needsSync compares it with the last sync
 * time.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class Console implements Serializable {

    private static final long serialVersionUID = 1L;
    public String deviceId;
    public int numberOfDisplayLines;
    public int numberOfDisplayChars;
    public List<String> displayLines = new ArrayList<>();

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;

    public Console() {
        super();
        updateTimestamp();
    }

    public void updateDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void updateTimestamp() {
        this.recordTimestamp = new Timestamp(new Date().getTime());
    }

    /**
     * Keeps the later of the two times, so a record of 1000 ms given 1500 ms becomes 1500, while
     * 900 ms leaves it at 1000.
     */
    public void updateMaxTimestamp(Timestamp timestamp) {
        if (this.recordTimestamp.before(timestamp)) {
            this.recordTimestamp = timestamp;
        }
    }

    @JsonProperty
    public String displayLinesText() {

        // Every line gets a trailing newline, so lines "a","b" give "a\nb\n" and an empty list
        // gives an empty string.
        String text = "";
        for (String s : displayLines) {
            text += s + "\n";
        }
        return text;
    }

    @JsonProperty
    public String displayText() {
        // Same join with " / " after every line, the last included, so lines "a","b" give "a / b /
        // ".
        String text = "";
        for (String s : displayLines) {
            text += s + " / ";
        }
        return text;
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
        // Only a strictly later record triggers a sync, so a timestamp equal to the sync time
        // counts as already synced.
        if (this.recordTimestamp.compareTo(syncTimestamp) > 0) {
            return true;
        }
        return false;
    }
}
