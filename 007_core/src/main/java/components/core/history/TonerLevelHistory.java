/*
 * Holds one recorded toner reading for a device as public fields: identifiers, device details,
 * supply data, page counters, level values, status flags and timestamps. It is marked as a
 * StoreMapper entity and an XML root element, and tonerColorName adds a JSON property derived from
 * tonerColor.
 */
package components.core.history;

import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.mapper.TimestampAdapter;
import components.common.enums.TonerColors;
import components.common.mapper.StoreMapper;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@StoreMapper.Entity
@XmlRootElement
public class TonerLevelHistory {

	public String tonerId;
	public int tonerLevelId;
	public int tonerLevelType;
	public int tonerIndex;
	public int tonerType;

	public String deviceId;
	public String name;
	public String hostName;
	public String ipAddress;
	public String manufacturer;
	public String model;
	public String location;
	public String group;
	public String serialNo;
	public String serviceId;
	public String inventoryNo;
	public String costCentre;

	/**
	 * Starts as the code of TonerColors.unset rather than 0.
	 */
	public int tonerColor = TonerColors.unset.getValue();
	public String tonerDescription;
	public String supplyPartNo;
	public String supplyPartDescription;
	public int supplyPagesReach;

	/**
	 * Computed on each call by looking up tonerColor in TonerColors, and serialized by Jackson as
	 * an extra JSON property even though it is a method.
	 */
	@JsonProperty
	public String tonerColorName() {
		return TonerColors.get(tonerColor).getDisplayValue();
	}

	public long levelLifecount = 0;
	public long levelMonocount = 0;
	public long levelColorcount = 0;

	/**
	 * Level fields default to negative values, with estimatedDays at -99998 and the others at
	 * -99999. A record whose levels were never set therefore differs from one with a real zero
	 * reading.
	 */
	public int tonerMaxLevel = -99999;
	public int tonerLevel = -99999;
	public int tonerPercentLevel = -99999;
	public int estimatedDays = -99998;

	public String tonerSerialNo;

	public boolean interpolated = false;
	public boolean inconsistent = false;
	public boolean changeSuppressed = false;
	public boolean orderSuppressed = false;
	public boolean changeInitiated = false;
	public boolean orderInitiated = false;
	public boolean manual = false;
	public boolean isColorant = false;

	/**
	 * Each timestamp goes through TimestampAdapter when converted to or from XML.
	 */
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp tonerLevelDate;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp tonerLevelCheckDate;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

}
