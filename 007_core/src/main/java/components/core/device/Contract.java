/*
 * Holds a print-volume contingent for a device, a device group or the whole system, with separate
 * mono and color limits and thresholds, plus the low-contingent notification state. getType
 * classifies the contract from which ids are empty and the isGlobal flag. checkContingentLow
 * compares a PrintCounter total against the limits and refreshes the stored usage percentages.
 * State changes call updateTimestamp, so needsSync, which compares recordTimestamp with the last
 * sync time, reports the record. Property-level change lists and merging are delegated to
 * ObjectChangesList, keyed by contractId.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.base.utils.StringUtils;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.core.device.enums.ContractTypes;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class Contract extends ReadWriteLockObject implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Both ids start as "0" rather than null, and the no-argument constructor keeps these
     * defaults; getType tests them with isNullOrEmpty0.
     */
    public String deviceId = "0";
    public String deviceGroupId = "0";
    public String contractId;
    @ObjectPropertyChange
    public boolean isGlobal = false;
    @ObjectPropertyChange
    public int contingentMono = 0;
    @ObjectPropertyChange
    public int contingentColor = 0;
    @ObjectPropertyChange
    public int contingentThresholdMono = 0;
    @ObjectPropertyChange
    public int contingentThresholdColor = 0;
    public boolean contingentLow = false;
    public boolean contingentLowNotified = false;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp contingentLowNotifiedDate;
    /**
     * Usage percentages written as a side effect of checkContingentLow; for example, 950 pages
     * used of a 1000 contingent gives 95.
     */
    public int contingentPercentMono = 0;
    public int contingentPercentColor = 0;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;

    public Contract() {
        super();
    }

    public Contract(String deviceId, String deviceGroupId) {
        super();
        this.deviceId = deviceId;
        this.deviceGroupId = deviceGroupId;
    }

    public void updateContractId(String contractId) {
        this.contractId = contractId;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality looks only at the four limit and threshold values, so two contracts for
        // different devices with the same limits compare equal; ids, isGlobal, notification state
        // and timestamps are ignored.
        boolean res = true;
        Contract cmp = (Contract) obj;
        res &= this.contingentMono == cmp.contingentMono;
        res &= this.contingentColor == cmp.contingentColor;
        res &= this.contingentThresholdMono == cmp.contingentThresholdMono;
        res &= this.contingentThresholdColor == cmp.contingentThresholdColor;
        return res;
    }

    public void updateTimestamp() {
        this.recordTimestamp = new Timestamp(new Date().getTime());
    }

    /**
     * Keeps whichever timestamp is later, so a merge never moves recordTimestamp backwards.
     */
    public void updateMaxTimestamp(Timestamp timestamp) {
        if (this.recordTimestamp.before(timestamp)) {
            this.recordTimestamp = timestamp;
        }
    }

    public boolean hasContingent() {
        return (this.contingentMono > 0 || this.contingentColor > 0);
    }

    /**
     * With no positive contingent the result is disabled before any id is checked. With both ids
     * empty, isGlobal picks systemGlobal or systemDevice, and with only the group id set it picks
     * groupGlobal or groupDevice. A device id with an empty group id gives device regardless of
     * isGlobal, and both ids set falls through to disabled.
     */
    public ContractTypes getType() {
        if (!hasContingent()) {
            return ContractTypes.disabled;
        } else if (StringUtils.isNullOrEmpty0(deviceGroupId) && StringUtils.isNullOrEmpty0(deviceId) && this.isGlobal) {
            return ContractTypes.systemGlobal;
        } else if (StringUtils.isNullOrEmpty0(deviceGroupId) && StringUtils.isNullOrEmpty0(deviceId) && !this.isGlobal) {
            return ContractTypes.systemDevice;
        } else if (!StringUtils.isNullOrEmpty0(deviceGroupId) && StringUtils.isNullOrEmpty0(deviceId) && this.isGlobal) {
            return ContractTypes.groupGlobal;
        } else if (!StringUtils.isNullOrEmpty0(deviceGroupId) && StringUtils.isNullOrEmpty0(deviceId) && !this.isGlobal) {
            return ContractTypes.groupDevice;
        } else if (StringUtils.isNullOrEmpty0(deviceGroupId) && !StringUtils.isNullOrEmpty0(deviceId)) {
            return ContractTypes.device;
        }

        return ContractTypes.disabled;
    }

    public boolean checkContingentLow(PrintCounter sum) {
        boolean result = false;
        long monoLow = 0L, colLow = 0L;
        // -99999 marks a counter that is not available
        if (sum.totalMono != -99999L) {
            // A threshold of 50 or less is read as a percentage and anything above it as an
            // absolute count. The division runs before the multiply, so 1000 pages at threshold 10
            // gives 1000 - 10 * 10 = 900, threshold 200 gives 800, and 150 pages at 10 gives 150 -
            // 1 * 10 = 140.
            monoLow = (contingentThresholdMono <= 50) ? contingentMono - ((contingentMono / 100) * contingentThresholdMono) : contingentMono - contingentThresholdMono;

            // A threshold at or above the contingent makes monoLow zero or negative, so mono then
            // never reports low.
            if (contingentMono > 0 && monoLow > 0 && sum.totalMono >= monoLow) {
                result |= true;
            }
            if (contingentMono > 0) {
                this.contingentPercentMono = (int) (sum.totalMono * 100 / contingentMono);
            }
        }
        if (sum.totalColor != -99999L) {
            colLow = (contingentThresholdColor <= 50) ? contingentColor - ((contingentColor / 100) * contingentThresholdColor) : contingentColor - contingentThresholdColor;
            if (contingentColor > 0 && colLow > 0 && sum.totalColor >= colLow) {
                result |= true;
            }
            if (contingentColor > 0) {
                this.contingentPercentColor = (int) (sum.totalColor * 100 / contingentColor);
            }
        }
        return result;
    }

    /**
     * Bumping recordTimestamp lets needsSync pick up the reset record.
     */
    public void clearStates() {
        this.contingentLow = false;
        this.contingentLowNotified = false;
        this.contingentLowNotifiedDate = null;
        updateTimestamp();
    }

    public void setNotified() {
        this.contingentLowNotified = true;
        this.contingentLowNotifiedDate = new Timestamp(new Date().getTime());
        updateTimestamp();
    }

    // True if forced, never synced, changed after the last sync, or listed in the change list.
    public boolean needsSync(boolean force, ObjectChangesList changeList, Timestamp syncTimestamp) throws InterruptedException {
        // The force flag short-circuits before changeList is touched; the change list is only
        // consulted when both timestamps exist and the record is not newer than the last sync.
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
        return changeList.hasChange(this.contractId, this.getClass().getSimpleName());
    }

    public ObjectChangesList buildChangesList(Contract origObject, String userId) throws NoSuchFieldException, SecurityException, IllegalAccessException {
        ObjectChangesList changes;
        changes = ObjectChangesList.buildChangesList(this.contractId, origObject, this, userId);
        return changes;
    }

    public boolean syncPropertyChanges(Contract origObject, ObjectChangesList origChangeList, ObjectChangesList changedChangeList)
            throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
        // Here the record type key is the literal "Contract", while needsSync uses getSimpleName;
        // for this class both give the same string.
        return ObjectChangesList.syncPropertyChanges(origObject, origChangeList.getMaxChanges(origObject.contractId, "Contract"), this, changedChangeList.getMaxChanges(this.contractId, "Contract"));
    }
}
