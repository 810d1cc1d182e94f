/*
 * Describes one remote agent: its identity, version, host, disk figures, location and sync
 * timestamps, and is serialised to both XML and JSON. Read-only getters turn the location into
 * flat XML elements and a sort key. They also turn the up and down sync timestamps into
 * colour-coded status strings, which the compare methods map to numeric ranks. A per-instance
 * lock, taken with getSyncLock and given back with releaseSyncLock, lets callers serialise sync
 * work on one agent; every getSyncLock must be paired with a releaseSyncLock.
 */
package components.core.thinagent;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.locking.OReentrantLock;
import components.base.locking.ReadWriteLockObject;
import components.base.mapper.DateAdapter;
import components.base.mapper.TimestampAdapter;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.core.contacts.Location;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "ThinAgentClient")
public class ThinAgentClient extends ReadWriteLockObject implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Kept out of XML because it is runtime state, not agent data. It is final, so every caller of
     * the lock methods on one instance shares it.
     */
    @XmlTransient
    public final OReentrantLock syncLock = new OReentrantLock();

    public String agentId;
    public String agentName = "";

    public int agentType = 0;
    public int managedDevices;
    public int unmanagedDevices;
    public String agentVersion;
    public String agentBuild;
    public String agentGUIVersion;
    @XmlJavaTypeAdapter(DateAdapter.class)
    public Date agentBuildDate;
    public int agentDbFixLevel;
    public int agentDbVersion;

    public String agentOs = "";
    public String agentBrand = "";
    public String agentBrandName = "";
    public String agentIP = "";
    public String agentHostname = "";
    public String agentJREVersion = "";
    public String agentSysArch = "";
    public int agentDiskSpace = 0;
    public int agentDiskFreeSpace = 0;

    public String locationId = "";
    @XmlTransient
    public Location location = new Location();

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp upSyncTimestamp;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp downSyncTimestamp;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp serverSyncTime;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp agentAddedTimestamp;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp lastFullSync;
    public boolean cleanFirst = false;

    /**
     * Each location getter returns an empty string when location is null and otherwise the raw
     * field, which may itself be null.
     */
    @XmlElement
    public String getLocationNo() {
        if (location == null) {
            return "";
        }
        return location.contactNo;
    }

    @XmlElement
    public String getLocationCompany() {
        if (location == null) {
            return "";
        }
        return location.company;
    }

    @XmlElement
    public String getLocationStreet() {
        if (location == null) {
            return "";
        }
        return location.street;
    }

    @XmlElement
    public String getLocationCity() {
        if (location == null) {
            return "";
        }
        return location.city;
    }

    @XmlElement
    public String getLocationPostalCode() {
        if (location == null) {
            return "";
        }
        return location.zip;
    }

    /**
     * Sort key built from the postal code left-padded with zeros to 10, then city and street
     * padded to 100 each. Sorting on it orders by postal code, then city, then street. Transient,
     * so it is not serialised to XML.
     */
    @XmlTransient
    public String getLocationSort() {
        if (location == null) {
            return "";
        }
        return StringUtils.padLeft(location.zip, "0", 10) +
                StringUtils.padRight(location.city, 100) +
                StringUtils.padRight(location.street, 100);
    }

    /**
     * Judged against the current time. A null timestamp, or one at or before 24 hours ago, gives
     * orange. One at or before 4 hours ago gives yellow, and anything newer gives green. Example:
     * a timestamp 6 hours old is after the 24-hour cut but before the 4-hour cut, so it returns
     * yellow.
     */
    @XmlElement
    public String getSyncStatusUp() {
        int warnHours = 4;
        String warnLevel1 = "yellow";
        String warnLevel2 = "orange";

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DAY_OF_YEAR, -1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(new Date());
        cal2.add(Calendar.DAY_OF_YEAR, -2);

        Calendar cal3 = Calendar.getInstance();
        cal3.setTime(new Date());
        cal3.add(Calendar.HOUR, -warnHours);

        // warnHours is 4, so this always raises the first warning level from yellow to orange.
        if (warnHours > 0) {
            warnLevel1 = "orange";
        }

        // Having never synced counts the same as being more than a day behind.
        if (upSyncTimestamp == null) {
            return "orange";
        }
        if (upSyncTimestamp.compareTo(cal.getTime()) <= 0) {
            return warnLevel1;
        } else if (upSyncTimestamp.compareTo(cal2.getTime()) <= 0) {
            return warnLevel2;
        } else if (warnHours > 0 && upSyncTimestamp.compareTo(cal3.getTime()) <= 0) {
            return "yellow";
        } else {
            return "green";
        }

    }

    /**
     * Ranks the up status for sorting, where a higher number is worse: orange 80, yellow 70, green
     * 10. Any string not listed gives 0.
     */
    public int getSyncStatusUpCompare() {
        int result = 0;
        switch (getSyncStatusUp()) {
            case "red":
                result = 100;
                break;
            case "orange":
                result = 80;
                break;
            case "yellow":
                result = 70;
                break;
            case "green":
                result = 10;
                break;
        }
        return result;
    }

    /**
     * Same ranking as the up version, applied to the down status.
     */
    public int getSyncStatusDownCompare() {
        int result = 0;
        switch (getSyncStatusDown()) {
            case "red":
                result = 100;
                break;
            case "orange":
                result = 80;
                break;
            case "yellow":
                result = 70;
                break;
            case "green":
                result = 10;
                break;
        }
        return result;
    }

    /**
     * Same thresholds and colours as getSyncStatusUp, applied to downSyncTimestamp.
     */
    @XmlElement
    public String getSyncStatusDown() {
        int warnHours = 4;
        String warnLevel1 = "yellow";
        String warnLevel2 = "orange";

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DAY_OF_YEAR, -1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(new Date());
        cal2.add(Calendar.DAY_OF_YEAR, -2);

        Calendar cal3 = Calendar.getInstance();
        cal3.setTime(new Date());
        cal3.add(Calendar.HOUR, -warnHours);

        if (warnHours > 0) {
            warnLevel1 = "orange";
        }

        if (downSyncTimestamp == null) {
            return "orange";
        }
        if (downSyncTimestamp.compareTo(cal.getTime()) <= 0) {
            return warnLevel1;
        } else if (downSyncTimestamp.compareTo(cal2.getTime()) <= 0) {
            return warnLevel2;
        } else if (warnHours > 0 && downSyncTimestamp.compareTo(cal3.getTime()) <= 0) {
            return "yellow";
        } else {
            return "green";
        }

    }

    /**
     * Blocks until the lock is held and never gives up on its own. Only interruption, which throws
     * InterruptedException, ends the wait without the lock.
     */
    @JsonIgnore
    public void getSyncLock(Logger log) throws InterruptedException {
        log.finest("request synclock " + this.getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName(1));
        // Each failed 10-minute wait logs a warning with the caller's stack and the holder's
        // stack, then tries again.
        while (!syncLock.tryLock(10, TimeUnit.MINUTES)) {
            log.warning("Agent: " + agentId + " possible deadlock: can't get synclock for " + 10 + " Minute " + this.getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName(1) + " currentTrace: " + TraceUtils.getStackTrace() + " holdertrace: " + syncLock.getHolderStackTrace());
        }
        log.finest("got synclock " + this.getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName(1));
    }

    /**
     * Swallows any exception from unlock, so calling it without holding the lock returns silently.
     * In that case the finest log line is skipped.
     */
    @JsonIgnore
    public void releaseSyncLock(Logger log) {
        try {
            syncLock.unlock();
            log.finest("release synclock " + this.getClass().getSimpleName() + getLogId() + " " + TraceUtils.getMethodName(1));
        } catch (Exception ignore) {
        }
    }
}
