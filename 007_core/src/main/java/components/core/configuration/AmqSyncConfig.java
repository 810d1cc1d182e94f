/*
 * Stores the dealer number, master agent id and up/down sync timestamps for message-queue
 * synchronisation, persisted through LockedConfig with timestamps marshalled by TimestampAdapter.
 * Sync counts as enabled only when both identifiers are non-empty, and two configs count as equal
 * by those identifiers alone.
 */
package components.core.configuration;

import components.base.mapper.TimestampAdapter;
import components.base.utils.StringUtils;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
public class AmqSyncConfig extends LockedConfig {
    private String dealerNo;
    private String masterAgentId;
    private Timestamp upSyncTimestamp;
    private Timestamp downSyncTimestamp;

    @Override
    protected int currentVersion() {
        // Schema version 1 for this config type.
        return 1;
    }

    public AmqSyncConfig() {
		super();
	}

    public synchronized String getDealerNo() {
        return dealerNo;
    }
    public synchronized void setDealerNo(String dealerNo) {
        this.dealerNo = dealerNo;
    }

    public synchronized String getMasterAgentId() {
        return masterAgentId;
    }
    public synchronized void setMasterAgentId(String masterAgentId) {
        this.masterAgentId = masterAgentId;
    }

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public synchronized Timestamp getUpSyncTimestamp() {
		return upSyncTimestamp;
	}

	public synchronized void setUpSyncTimestamp(Timestamp upSyncTimestamp) {
		this.upSyncTimestamp = upSyncTimestamp;
	}

    @XmlJavaTypeAdapter(TimestampAdapter.class)
	public synchronized Timestamp getDownSyncTimestamp() {
		return downSyncTimestamp;
	}

	public synchronized void setDownSyncTimestamp(Timestamp downSyncTimestamp) {
		this.downSyncTimestamp = downSyncTimestamp;
	}

	public boolean isSyncEnabled() {
        // Not synchronized, unlike the accessors. Example: dealerNo "" with any master id gives
        // false.
        return !StringUtils.isNullOrEmpty(masterAgentId) && !StringUtils.isNullOrEmpty(dealerNo);
    }

    /**
     * Equal only when both dealer numbers are non-null and equal and both master agent ids are
     * non-null and equal; a null in either object gives false, and the sync timestamps are
     * ignored.
     */
    public boolean equals(Object obj) {
        AmqSyncConfig comp = (AmqSyncConfig)obj;
        if(comp.dealerNo != null && this.dealerNo != null) {
            if(!comp.dealerNo.equals(this.dealerNo)) {
                return false;
            }

            if(comp.masterAgentId != null && this.masterAgentId != null) {
                if(!comp.masterAgentId.equals(this.masterAgentId)) {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }
}
