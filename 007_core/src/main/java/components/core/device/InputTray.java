package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.mapper.TimestampAdapter;
import components.base.utils.StringUtils;
import components.common.mapper.StoreMapper;
import components.core.device.enums.CapacityUnitTypes;
import components.core.device.enums.InputTrayTypes;
import components.core.device.enums.MediaUnitTypes;
import components.core.device.enums.TrayStatus;
import components.core.device.list.DeviceAlertList;
import components.core.error.AgentErrorHandler;
import components.core.manager.AgentManager;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The Class InputTray.
 *
 */
@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class InputTray implements Serializable {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by all instances and kept out of XML and JSON output.
	 */
	@XmlTransient
	@JsonIgnore
	public static EnumSet<InputTrayTypes> autoFeed = EnumSet.of(
			InputTrayTypes.sheetFeedAutoNonRemovableTray,
			InputTrayTypes.sheetFeedAutoRemovableTray,
			InputTrayTypes.continuousRoll,
			InputTrayTypes.continuousFanFold);

	public String agentId;
	
	public String deviceId;

	public String trayId;

	public int trayIndex;

	private InputTray() {
	}

	public InputTray(String agentId) {
		this.agentId = agentId;
	}

	/** The tray typ. */
	public int trayTyp = InputTrayTypes.unset.getValue();
	
	/**
	 * @return the tray type description
	 */
	@JsonProperty
	public String trayTypDesc(){
		return InputTrayTypes.get(this.trayTyp).getDisplayValue();
	}

	/** The tray name. */
	public String trayName = "";

	/** The tray desc. */
	public String trayDesc = "";

	/** The tray media type. */
	public String trayMediaType = "";

	/** The tray media color. */
	public String trayMediaColor = "";

	/** The tray media name. */
	public String trayMediaName = "";

	/** The tray capacity unit type. */
	public int trayCapacityUnitType = CapacityUnitTypes.unset.getValue();
	
	/**
	 * @return the capacity unit type description
	 */
	@JsonProperty
	public String trayCapacityUnitDesc(){
		return CapacityUnitTypes.get(this.trayCapacityUnitType).getDisplayValue();
	}

	/** The tray max level. */
	public int trayMaxLevel = -99999;

	/** The tray level. */
	public int trayLevel = -99999;

	/** The tray percent level. */
	public int trayPercentLevel = -99999;

	/** The tray status. */
	public int trayStatus = TrayStatus.unset.getValue();
	
	@JsonProperty
	public String trayStatusDesc(){
		// The second part is appended after " / " only when it is non-empty.
		String stat2 = TrayStatus.get2(this.trayStatus).getDisplayValue();
		return TrayStatus.get1(this.trayStatus).getDisplayValue() + (StringUtils.isNullOrEmpty(stat2) ? "" : " / " + stat2);
	}

	/** The tray dimension unit type. */
	public int trayDimensionUnitType = MediaUnitTypes.unset.getValue();

	/** The tray vendor name. */
	public String trayVendorName = "";

	/** The tray model. */
	public String trayModel = "";

	/** The tray version. */
	public String trayVersion = "";

	/** The tray serial no. */
	public String traySerialNo = "";

	/** The tray dim max X. */
	public int trayDimMaxX = -99999;

	/** The tray dim max Y. */
	public int trayDimMaxY = -99999;

	/** The tray dim choosen X. */
	public int trayDimChoosenX = -99999;

	/** The tray dim choosen Y. */
	public int trayDimChoosenY = -99999;
	

	/** The tray low reported. */
	public boolean trayLowReported = false;
	
	/** The time tray low was reported **/
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp trayLowReportedTime;
	
	/** The tray empty reported. */
	public boolean trayEmptyReported = false;
	
	/** The time tray empty was reported **/
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp trayEmptyReportedTime;

	/** The record timestamp. */
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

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
		// recordTimestamp must already be set, because it is dereferenced here. The later of the
		// two times is kept.
		if (this.recordTimestamp.before(timestamp))
			this.recordTimestamp = timestamp;
	}

	public void updateDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * Sets the tray level from a percentage of the max level.
	 *
	 * @param trayLevelPercent
	 *            the tray level in percent
	 */
	public void setLevelByPercent(int trayLevelPercent) {

		// Takes the share of the max level, truncated, e.g. 30 percent of max 500 gives 150.
		this.trayLevel = (int) ((this.trayMaxLevel / 100.0) * trayLevelPercent);
		this.trayPercentLevel = trayLevelPercent;
		this.updateTimestamp();
	}

	public void calcTrayLevel(NetworkDevice nd, Logger log) throws InterruptedException {
		// The percentage is computed before the alert checks, which receive this tray, so they see
		// the current level.
		this.trayPercentLevel = this.calcLevel();
		
		if(nd.printDevice != null){
			DeviceAlertList emptyAlerts = nd.printDevice.alerts.getEmptyTrayAlerts();
			DeviceAlertList lowAlerts = nd.printDevice.alerts.getLowTrayAlerts();
			
			// Cleared alerts are checked before uncleared ones. Each alert has its own try, so one
			// failure does not skip the rest.
			for(DeviceAlert alert : emptyAlerts.getCleared(true)){
				try {
					alert.checkTrayLevel(nd, this, log);
				} catch (Exception e) {
					AgentErrorHandler.handleException(log, e,nd,true);
				}
			}
				
			for(DeviceAlert alert : lowAlerts.getCleared(true)){
				try {
					alert.checkTrayLevel(nd, this, log);
				} catch (Exception e) {
					AgentErrorHandler.handleException(log, e,nd,true);
				}
			}
			
			for(DeviceAlert alert : lowAlerts.getCleared(false)){
				try {
					alert.checkTrayLevel(nd, this, log);
				}catch (Exception e) {
					AgentErrorHandler.handleException(log, e,nd,true);
				}
			}
			
			//Check Low before Empty
			for(DeviceAlert alert : emptyAlerts.getCleared(false))
				try {
					alert.checkTrayLevel(nd, this, log);
				} catch (Exception e) {
					AgentErrorHandler.handleException(log, e,nd,true);
				}
		}
		
		// Recomputed from the level fields once all alert checks have run.
		this.trayPercentLevel = this.calcLevel();
	}

	/**
	 * Calculate tray level.
	 *
	 * @return the tray level in percent; special raw levels map as follows <br>
	 *         -99999 ... not available (-99999) <br>
	 *         -3 ... 100 <br>
	 *         -2, -1 ... not available (-99999) <br>
	 *         -100 ... 10 <br>
	 */
	private int calcLevel() {

		// Truncates toward zero, e.g. level 150 of max 500 gives 30. Negative levels fall through
		// to the special codes below; any negative code not listed yields 0.
		if ((this.trayMaxLevel > 0) && (this.trayLevel >= 0))
			return (int) ((this.trayLevel / (double) this.trayMaxLevel) * 100);

		if (this.trayLevel < 0) {
			switch (this.trayLevel) {
			case -3:
				return 100;
			case -2:
				return -99999;
			case -99999:
				return -99999;
			case -1:
				return -99999;
			case -100:
				return 10;
			}
		}
		else if ((this.trayLevel >= 0) && (this.trayLevel <= 100) && (this.trayMaxLevel == 0))
			return this.trayLevel;

		return 0;
	}

	/**
	 * Update.
	 *
	 * @param it
	 *            the it input tray with static information
	 */
	public void update(InputTray it) {

		// Copies only descriptive fields. Level, status, report flags and timestamps stay as they
		// are.
		this.trayTyp = it.trayTyp;
		this.trayName = it.trayName;
		this.trayDesc = it.trayDesc;
		this.trayMediaType = it.trayMediaType;
		this.trayMediaColor = it.trayMediaColor;
		this.trayMediaName = it.trayMediaName;
		this.trayCapacityUnitType = it.trayCapacityUnitType;
		this.trayDimensionUnitType = it.trayDimensionUnitType;
		this.trayVendorName = it.trayVendorName;
		this.trayModel = it.trayModel;
		this.trayVersion = it.trayVersion;
		this.traySerialNo = it.traySerialNo;
		this.trayDimMaxX = it.trayDimMaxX;
		this.trayDimMaxY = it.trayDimMaxY;
		this.trayDimChoosenX = it.trayDimChoosenX;
		this.trayDimChoosenY = it.trayDimChoosenY;
	}

	/**
	 * Update level.
	 *
	 * @param it
	 *            the it input tray with dynamic information
	 */
	public void updateLevel(InputTray it) {

		// Does not recompute trayPercentLevel or touch recordTimestamp; calcTrayLevel updates the
		// percentage.
		this.trayMaxLevel = it.trayMaxLevel;
		this.trayLevel = it.trayLevel;
		this.trayStatus = it.trayStatus;
	}
	
	/**
	 * Returns true if this InputTray should be synced.
	 * @param force if true, will always return true
	 * @param lastSyncTime the last time of sync
	 * @return true if the record changed after the last sync or no times are known
	 */
	public boolean needsSync(boolean force, Timestamp lastSyncTime){
		if(force)
			return true;
		
		// With no known sync time or no record time, the record is always synced.
		if(lastSyncTime == null)
			return true;
		
		if(this.recordTimestamp == null)
			return true;
		
		// Only a strictly later record time counts; an equal time means no sync.
		if(this.recordTimestamp.compareTo(lastSyncTime) > 0)
			return true;
		
		return false;
	}
	
	/**
	 * Returns true if this Tray is auto feed
	 */
	public boolean isAutoFeed(){
		// Types not in autoFeed never trigger low or empty notifications.
		if(autoFeed.contains(InputTrayTypes.get(this.trayTyp)))
			return true;
		
		return false;
	}
	
	/**
	 * Returns true if a low alert notification is needed.
	 * @return true if the auto feed tray is low and not yet reported
	 */
	public boolean needsLowLevelNotify(){
		if(!isAutoFeed())
			return false;
		
		//Skip trays whose max level does not exceed the configured minimum
		if (this.trayMaxLevel <= AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTrayNotifyMinLevelMax())
			return false;
		
		// Runs before the check so that an expired report can be cleared and the tray notified
		// again.
		validateTrayLowReported();
		
		if(this.isTrayLow() && !this.trayLowReported)
			return true;

		return false;
	}
	
	/**
	 * Returns true if an empty alert notification is needed.
	 * @return true if the auto feed tray is empty and not yet reported
	 */
	public boolean needsEmptyLevelNotify(){
		if(!isAutoFeed())
			return false;
		
		//Skip trays whose max level does not exceed the configured minimum
		if (this.trayMaxLevel <= AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTrayNotifyMinLevelMax())
			return false;

		// Runs before the check so that an expired report can be cleared and the tray notified
		// again.
		validateTrayEmptyReported();
		
		if(this.isTrayEmpty() && !this.trayEmptyReported)
			return true;

		return false;
	}
	
	private void validateTrayLowReported(){
		// Resets only when the tray is no longer low and the renotify hours have passed since the
		// report. A report without a time is never reset here.
		if(this.trayLowReported && this.trayLowReportedTime != null && !this.isTrayLow()){
			Calendar c = Calendar.getInstance();
			c.setTime(this.trayLowReportedTime);
			c.add(Calendar.HOUR, AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTrayRenotifyAfterHours());
			
			if(c.before(Calendar.getInstance())){
				this.trayLowReportedTime = null;
				this.trayLowReported = false;
			}
		}
	}

	private void validateTrayEmptyReported(){
		// Resets only when the tray is no longer empty and the renotify hours have passed since
		// the report. A report without a time is never reset here.
		if(this.trayEmptyReported && this.trayEmptyReportedTime != null && !this.isTrayEmpty()){
			Calendar c = Calendar.getInstance();
			c.setTime(this.trayEmptyReportedTime);
			c.add(Calendar.HOUR, AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTrayRenotifyAfterHours());
			
			if(c.before(Calendar.getInstance())){
				this.trayEmptyReportedTime = null;
				this.trayEmptyReported = false;
			}
		}
	}
	
	public boolean isTrayLow(){
		if(AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig() == null)
			return false;
		
		// The -99999 "not available" value never counts as low. An empty tray is excluded, so low
		// and empty are never both true.
		if(this.trayPercentLevel != -99999 && this.trayPercentLevel <= AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTrayLowThreshold()){
			if(!this.isTrayEmpty())
				return true;
		}
		
		return false;
	}
	
	public boolean isTrayEmpty(){
		if(AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig() == null)
			return false;
		
		// The -99999 "not available" value never counts as empty.
		if(this.trayPercentLevel != -99999 && this.trayPercentLevel <= AgentManager.getInstance().getConfigHandler(agentId).getNotificationConfig().getTrayEmptyThreshold())
			return true;
		
		return false;
	}
}
