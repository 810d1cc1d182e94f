package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;

import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The Class OrderRun tracks an order run and whether its notifications were built.
 *
 */
@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderRun {

	/**
	 * the order run id
	 */
	public String orderRunId;

	public boolean orderNotificationsBuild = false;
	
	public boolean orderedNotificationsBuild = false;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp orderRunDate;
	
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;
	
	@XmlTransient
	public int orderNotificationsBuildTries = 0;

	public OrderRun() {
		orderRunDate = new Timestamp((new Date()).getTime());
	}

	/**
	 * Update timestamp.
	 */
	public void updateTimestamp() {
		this.recordTimestamp = new Timestamp((new Date()).getTime());
	}
	
	/**
	 * Update max time stamp.
	 *
	 * @param timestamp
	 *            the time stamp from the other
	 */
	public void updateMaxTimestamp(Timestamp timestamp) {
		if (this.recordTimestamp.before(timestamp))
			this.recordTimestamp = timestamp;
	}
	
	/**
	 * Returns true if this OrderRun should be synced.
	 * @param force if true, will always return true
	 * @param lastSyncTime the last time of sync
	 * @return true if the record changed after the last sync or no times are known
	 */
	public boolean needsSync(boolean force, Timestamp lastSyncTime){
		if(force)
			return true;
		
		if(lastSyncTime == null)
			return true;
		
		if(this.recordTimestamp == null)
			return true;
		
		if(this.recordTimestamp.compareTo(lastSyncTime) > 0)
			return true;
		
		return false;
	}

}
