package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.mapper.TimestampAdapter;
import components.base.utils.StringUtils;
import components.common.mapper.StoreMapper;
import components.core.device.enums.CapacityUnitTypes;
import components.core.device.enums.DeliveryOrientationTypes;
import components.core.device.enums.MediaUnitTypes;
import components.core.device.enums.OutputTrayTypes;
import components.core.device.enums.StackingOrderTypes;
import components.core.device.enums.TrayStatus;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The Class OutputTray.
 *
 */
@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class OutputTray implements Serializable {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	public String deviceId;

	public String trayId;

	public int trayIndex;

	/** The tray type. */
	public int trayTyp = OutputTrayTypes.unset.getValue();
	
	/**
	 * @return the tray type description
	 */
	@JsonProperty
	public String trayTypDesc(){
		return OutputTrayTypes.get(this.trayTyp).getDisplayValue();
	}

	/** The tray stacking order. */
	public int trayStackingOrder = StackingOrderTypes.unset.getValue();
	/**
	 * @return the stacking order description
	 */
	@JsonProperty
	public String trayStackingOrderDesc(){
		return StackingOrderTypes.get(this.trayStackingOrder).getDisplayValue();
	}

	/** The tray delivery orientation. */
	public int trayDeliveryOrientation = DeliveryOrientationTypes.unset.getValue();
	/**
	 * @return the delivery orientation description
	 */
	@JsonProperty
	public String trayDeliveryOrientationDesc(){
		return DeliveryOrientationTypes.get(this.trayDeliveryOrientation).getDisplayValue();
	}

	/** The tray capacity unit type. */
	public int trayCapacityUnitType = CapacityUnitTypes.unset.getValue();
	
	/**
	 * @return the capacity unit type description
	 */
	@JsonProperty
	public String trayCapacityUnitDesc(){
		return CapacityUnitTypes.get(this.trayCapacityUnitType).getDisplayValue();
	}

	/** The tray name. */
	public String trayName = "";

	/** The tray descr. */
	public String trayDesc = "";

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
	
	/** The tray dim min X. */
	public int trayDimMinX = -99999;
	
	/** The tray dim min Y. */
	public int trayDimMinY = -99999;

	/** The record timestamp. */
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;
	
	public OutputTray() {
	}

	public void updateDeviceId(String deviceId) {
		this.deviceId = deviceId;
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
	 * Calculate tray level.
	 */
	public void calcTrayLevel() {

		this.trayPercentLevel = this.calcLevel(); 
	}

	/**
	 * Calculate tray level.
	 *
	 * @return the tray fill level in percent; special raw levels map as follows
	 * <br>-99999 ... not available (-99999)
	 * <br>-3 ... 0
	 * <br>-2, -1 ... not available (-99999)
	 * <br>-100 ... 90
	 * <br>
	 */
	private int calcLevel() {

		if ((this.trayMaxLevel > 0) && (this.trayLevel >= 0))
			return (int) (100.0 - ((this.trayLevel / (double) this.trayMaxLevel) * 100));

		if (this.trayLevel < 0) {
			switch (this.trayLevel) {
			case -3:
				return 0;
			case -2:
				return -99999;
			case -1:
				return -99999;
			case -99999:
				return -99999;
			case -100:
				return 90;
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
	 *            the it output tray with static information
	 */
	public void update(OutputTray it) {

		this.trayTyp = it.trayTyp;
		this.trayName = it.trayName;
		this.trayDesc = it.trayDesc;
		this.trayStackingOrder = it.trayStackingOrder;
		this.trayDeliveryOrientation = it.trayDeliveryOrientation;
		this.trayCapacityUnitType = it.trayCapacityUnitType;
		this.trayDimensionUnitType = it.trayDimensionUnitType;
		this.trayVendorName = it.trayVendorName;
		this.trayModel = it.trayModel;
		this.trayVersion = it.trayVersion;
		this.traySerialNo = it.traySerialNo;
		this.trayDimMaxX = it.trayDimMaxX;
		this.trayDimMaxY = it.trayDimMaxY;
		this.trayDimMinX = it.trayDimMinX;
		this.trayDimMinY = it.trayDimMinY;
	}

	/**
	 * Update level.
	 *
	 * @param it
	 *            the it output tray with dynamic information
	 */
	public void updateLevel(OutputTray it) {

		this.trayMaxLevel = it.trayMaxLevel;
		this.trayLevel = it.trayLevel;
		this.trayPercentLevel = it.trayPercentLevel;
		this.trayStackingOrder = it.trayStackingOrder;
		this.trayDeliveryOrientation = it.trayDeliveryOrientation;
		this.trayStatus = it.trayStatus;
	}
	
	/**
	 * Returns true if this OutputTray should be synced.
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
