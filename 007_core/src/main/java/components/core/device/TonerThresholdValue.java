package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;
import components.common.enums.FillingTypes;
import components.common.enums.TonerColors;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.core.device.enums.ThresholdTypes;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Holds the supply thresholds for one threshold type. Unknown JSON properties are ignored on read,
 * so derived properties such as thresholdName do not fail deserialization.
 */
@XmlRootElement
@JsonIgnoreProperties( ignoreUnknown = true )
public class TonerThresholdValue implements Serializable {

	private static final long serialVersionUID = -1724535171878671412L;

	/* Threshold Id */
	public String thresholdId;

	/* Description of Threshold, set to the default name by the system default builders */
    public String thresholdDesc = "";

    /* SoapId of Threshold */
    @ObjectPropertyChange
    public int thresholdSoapId = 0;

    /* Threshold days to estimate level of toner change */
    @ObjectPropertyChange
    public int tonerThresholdDays = 0;

    /* Percent drop a day toner level to be recognized as use */
    @ObjectPropertyChange
    public int tonerThresholdDaysDropPercent = 30;

    /* Minimal Level of toner to be recognized to be used */
    @ObjectPropertyChange
    public int tonerThresholdDaysMinLevel = 5;

	/* Toner Threshold Value for mono */
    @ObjectPropertyChange
	public int monoTonerThreshold = 20;

	/* Toner Threshold Value for colored toner */
    @ObjectPropertyChange
	public int colorTonerThreshold = 20;

	/* Toner Threshold Value for waste Box */
    @ObjectPropertyChange
	public int wasteBoxThreshold = 90;

	/* Toner Threshold Value for other supplies */
    @ObjectPropertyChange
	public int otherSuppliesThreshold = 10;

	/* Toner Threshold Value for fusers */
    @ObjectPropertyChange
	public int fuserThreshold = 5;

	/* Toner Threshold Value for OPC units */
    @ObjectPropertyChange
	public int opcThreshold = 15;
	
	/* Threshold Type - see ThresholdTypes enum */
	@ObjectPropertyChange
	public int thresholdType = ThresholdTypes.supplyOrder.getValue();

	/* Flag if threshold value is public and available system-wide */
    @ObjectPropertyChange
    public boolean isPublic = true;
    
	/* Flag if threshold value is active */
	@ObjectPropertyChange
	public boolean isActive = true;

	/* specific thresholds for different color toner
	 * The values of toner thresholds can be overwritten for different toner colors,
	 * if thresholds are not set, the monoToner- and color-toner-thresholds are used.
	 * Overwrite toner thresholds from monoTonerThreshold / colorTonerThreshold it the colors
	 * are not specific enough (e.g. toners with different manufactor gloss or packing density )
     * <Toner-Color-Value, Threshold-Value>
	 */
	public Map<Integer, Integer> specificTonerThresholds = new TreeMap<Integer, Integer>();
	
	@XmlJavaTypeAdapter( TimestampAdapter.class )
	public Timestamp recordTimestamp;

	/**
	 * update recordTimestamp with now
	 */
	public void updateTimestamp() {
		recordTimestamp = new Timestamp( new Date().getTime() );
	}

	/**
	 * update recordTimestamp with maxium of actualtimestamp and dmsTimestamp
	 * 
	 * @param dmsTimestamp
	 */
	public void updateMaxTimestamp( Timestamp dmsTimestamp ) {
		// recordTimestamp must be set before this is called, since before() is invoked on it.
		if (recordTimestamp.before( dmsTimestamp ))
			recordTimestamp = dmsTimestamp;
	}

    
    /**
     * Checks run in a fixed order and the first match wins: waste, colored, fuser, OPC, then
     * filling type. A waste supply that is also colored gets wasteBoxThreshold.
     */
    public int getThresholdForToner(Toner toner) {
    	
    	if (toner.isWasteSupply())
    		return wasteBoxThreshold;
    	
    	if (toner.isColoredSupply()) {
    		
    		// A specific entry for the color wins even for black, ahead of monoTonerThreshold.
    		if (specificTonerThresholds.containsKey(toner.tonerColor))
    			return specificTonerThresholds.get(toner.tonerColor);
    		
    		// Black among colored supplies uses the mono threshold; any other color without an
    		// entry uses colorTonerThreshold.
    		if (toner.tonerColor == TonerColors.black.getValue())
    			return monoTonerThreshold;

			return colorTonerThreshold;
    	}
    	   		
    	if (toner.isFuserSupply())
    		return fuserThreshold;

    	if (toner.isOPCSupply())
    		return opcThreshold;
    	
		// Supplies that get filled use the mirrored value, e.g. otherSuppliesThreshold 10 gives
		// 90.
		if (toner.tonerFillingType == FillingTypes.getsFilled.getValue())
			return 100 - otherSuppliesThreshold;
		
		// getsUsed and any other filling type both return otherSuppliesThreshold.
		if (toner.tonerFillingType == FillingTypes.getsUsed.getValue())
			return otherSuppliesThreshold;
		
    	return otherSuppliesThreshold;
    }

    /**
     * The same value is returned for every toner.
     */
    public int getThresholdDaysForToner(Toner toner) {
    	return tonerThresholdDays;
    }
    
    public int getThresholdDaysMinLevelForToner(Toner toner) {
    	return tonerThresholdDaysMinLevel;
    }
    
    public int getThresholdDaysDropPercentForToner(Toner toner) {
    	return tonerThresholdDaysDropPercent;
    }
    
	@Override
	public boolean equals( Object obj ) {
		// Only thresholdType and the nine numeric thresholds are compared; id, description,
		// soapId, public and active flags and specificTonerThresholds are ignored, so two sets
		// with different ids can be equal. A null argument gives false through instanceof.
		if (!(obj instanceof TonerThresholdValue))
			return false;

		TonerThresholdValue tv = (TonerThresholdValue) obj;
		
		if (tv.thresholdType != this.thresholdType )
			return false;
		
		if ( tv.monoTonerThreshold != this.monoTonerThreshold )
			return false;

		if ( tv.colorTonerThreshold != this.colorTonerThreshold )
			return false;

		if ( tv.wasteBoxThreshold != this.wasteBoxThreshold )
			return false;

		if ( tv.fuserThreshold != this.fuserThreshold )
			return false;

		if ( tv.otherSuppliesThreshold != this.otherSuppliesThreshold )
			return false;

		if ( tv.opcThreshold != this.opcThreshold )
			return false;

		if ( tv.tonerThresholdDays != this.tonerThresholdDays )
			return false;

		if ( tv.tonerThresholdDaysMinLevel != this.tonerThresholdDaysMinLevel )
			return false;

		if ( tv.tonerThresholdDaysDropPercent != this.tonerThresholdDaysDropPercent )
			return false;

		return true;
	}

	/**
	 * returns a tonerThresholdValue with system default values for supply order
	 * @return
	 */
	public static TonerThresholdValue buildSystemDefaultOrder() {

		// Default builders use the negative ids "-1", "-2" and "-3" with isPublic false;
		// tonerThresholdDays stays at 0.
		TonerThresholdValue tonerThresholdValue = new TonerThresholdValue();
		tonerThresholdValue.isPublic = false;
		tonerThresholdValue.thresholdId = "-1";
		tonerThresholdValue.thresholdType = ThresholdTypes.supplyOrder.getValue();		
		tonerThresholdValue.monoTonerThreshold = 10;
		tonerThresholdValue.colorTonerThreshold = 10;
		tonerThresholdValue.wasteBoxThreshold = 90;
		tonerThresholdValue.otherSuppliesThreshold = 10;
		tonerThresholdValue.fuserThreshold = 5;
		tonerThresholdValue.opcThreshold = 15;
		tonerThresholdValue.tonerThresholdDaysMinLevel = 5;
		tonerThresholdValue.tonerThresholdDaysDropPercent = 30;

		// The description is built from the values set above, e.g. "default " + type name + "
		// 10/10/90/5/10/15/0D/5"; later value changes do not update it.
		tonerThresholdValue.thresholdDesc = "default " + tonerThresholdValue.getThresholdName();
		
		return tonerThresholdValue;	
	}
	
	/**
	 * returns a tonerThresholdValue with system default values for pack order
	 * @return
	 */
	public static TonerThresholdValue buildSystemDefaultPackOrder() {

		TonerThresholdValue tonerThresholdValue = new TonerThresholdValue();
		tonerThresholdValue.isPublic = false;
		tonerThresholdValue.thresholdId = "-3";
		tonerThresholdValue.thresholdType = ThresholdTypes.supplyOrderPack.getValue();		
		tonerThresholdValue.monoTonerThreshold = 20;
		tonerThresholdValue.colorTonerThreshold = 20;
		tonerThresholdValue.wasteBoxThreshold = 90;
		tonerThresholdValue.otherSuppliesThreshold = 20;
		tonerThresholdValue.fuserThreshold = 10;
		tonerThresholdValue.opcThreshold = 30;
		// tonerThresholdDaysDropPercent is not set here and keeps the field default of 30.
		tonerThresholdValue.tonerThresholdDaysMinLevel = 5;

		tonerThresholdValue.thresholdDesc = "default " + tonerThresholdValue.getThresholdName();
		
		return tonerThresholdValue;	
	}
	
	/**
	 * returns a tonerThresholdValue with system default values for change request
	 * @return
	 */
	public static TonerThresholdValue buildSystemDefaultRequest() {

		TonerThresholdValue tonerThresholdValue = new TonerThresholdValue();
		tonerThresholdValue.isPublic = false;
		tonerThresholdValue.thresholdId = "-2";
		tonerThresholdValue.thresholdType = ThresholdTypes.changeRequest.getValue();		
		tonerThresholdValue.monoTonerThreshold = 3;
		tonerThresholdValue.colorTonerThreshold = 3;
		tonerThresholdValue.wasteBoxThreshold = 99;
		tonerThresholdValue.otherSuppliesThreshold = 3;
		tonerThresholdValue.fuserThreshold = 1;
		tonerThresholdValue.opcThreshold = 3;
		tonerThresholdValue.tonerThresholdDaysMinLevel = 5;

		tonerThresholdValue.thresholdDesc = "default " + tonerThresholdValue.getThresholdName();
		
		return tonerThresholdValue;	
	}

	/**
	 * Return Threshold Name as string
	 * @return Threshold name including type of threshold
	 */
	@XmlElement
	public String getThresholdName() {		
		ThresholdTypes type = ThresholdTypes.get(thresholdType);
		// A negative soapId is shown as a prefix, e.g. soapId -2 gives "(-2) " before the type
		// name. The numbers are mono/color/waste/fuser/other/OPC/days with "D"/min level; the drop
		// percent is not part of the name.
		if (thresholdSoapId < 0)
			return String.format("(%d) ", thresholdSoapId) + type.getDisplayValue() + String.format(
					" %d/%d/%d/%d/%d/%d/%dD/%d",
					monoTonerThreshold, colorTonerThreshold, wasteBoxThreshold,
					fuserThreshold, otherSuppliesThreshold, opcThreshold, 
					tonerThresholdDays, tonerThresholdDaysMinLevel);
			
		return type.getDisplayValue() + String.format(" %d/%d/%d/%d/%d/%d/%dD/%d",
				monoTonerThreshold, colorTonerThreshold, wasteBoxThreshold,
				fuserThreshold, otherSuppliesThreshold, opcThreshold, 
				tonerThresholdDays, tonerThresholdDaysMinLevel);
	}

	/**
	 * Return Threshold Name as string
	 * @return Threshold name
	 */
	@XmlTransient
	public String getThresholdNameShort() {		
			// Same numbers as getThresholdName without type and soapId; XmlTransient keeps it out
			// of XML.
			return String.format("%d/%d/%d/%d/%d/%d/%dD/%d",
					monoTonerThreshold, colorTonerThreshold, wasteBoxThreshold,
					fuserThreshold, otherSuppliesThreshold, opcThreshold, 
					tonerThresholdDays, tonerThresholdDaysMinLevel);
	}
	
	/**
	 * copy the threshold values from tv into this object
	 */
	public void updateFromValue(TonerThresholdValue tv) {

		// Copies only the numeric thresholds; id, type, description, flags and
		// specificTonerThresholds of this object stay as they are.
		this.monoTonerThreshold = tv.monoTonerThreshold;
		this.colorTonerThreshold = tv.colorTonerThreshold;
		this.wasteBoxThreshold = tv.wasteBoxThreshold;
		this.fuserThreshold = tv.fuserThreshold;
		this.otherSuppliesThreshold = tv.otherSuppliesThreshold;
		this.opcThreshold = tv.opcThreshold;
		
		this.tonerThresholdDays = tv.tonerThresholdDays;
		this.tonerThresholdDaysMinLevel = tv.tonerThresholdDaysMinLevel;
		this.tonerThresholdDaysDropPercent = tv.tonerThresholdDaysDropPercent;
		
	}

	@Override
	public TonerThresholdValue clone() {
		
		TonerThresholdValue nv = new TonerThresholdValue();

		nv.monoTonerThreshold = this.monoTonerThreshold;
		nv.colorTonerThreshold = this.colorTonerThreshold;
		nv.wasteBoxThreshold = this.wasteBoxThreshold;
		nv.fuserThreshold = this.fuserThreshold;
		nv.otherSuppliesThreshold = this.otherSuppliesThreshold;
		nv.opcThreshold = this.opcThreshold;

		nv.tonerThresholdDays = this.tonerThresholdDays;
		nv.tonerThresholdDaysMinLevel = this.tonerThresholdDaysMinLevel;
		nv.tonerThresholdDaysDropPercent = this.tonerThresholdDaysDropPercent;

		nv.thresholdId = this.thresholdId;
		
		nv.thresholdType = this.thresholdType;
		nv.thresholdDesc = this.thresholdDesc;
		nv.thresholdSoapId = this.thresholdSoapId;
		nv.isPublic = this.isPublic;
		nv.isActive = this.isActive;
		// The map is copied into a new TreeMap, so changing the clone's entries does not touch
		// this object's map. recordTimestamp is not copied and stays null on the clone.
		nv.specificTonerThresholds = new TreeMap<Integer, Integer>( this.specificTonerThresholds );
		
		return nv;
	}
	
	/**
	 * build Changes List relating to this object compared to origConfig
	 * saves only properties marked as @ObjectPropertyChange
	 * 
	 * @param origConfig
	 * @return the changes list
	 */
	public ObjectChangesList buildChangesList( TonerThresholdValue origConfig, String userId ) throws NoSuchFieldException, SecurityException, IllegalAccessException {
		
		
		// Changes are keyed by origConfig.thresholdId, not by this object's id.
		return ObjectChangesList.buildChangesList( origConfig.thresholdId, origConfig, this, userId );
	}
	
	/**
	 * sync the Changes List from origConfig and this threshold value
	 * 
	 * @param origConfig       - object to compute changes from
	 * @param origChangeList  - changes list of origConfig
	 * @param changedChangeList - changes list of this threshold value
	 * @return this threshold value
	 * @throws InterruptedException 
	 */
	public TonerThresholdValue syncPropertyChanges( TonerThresholdValue origConfig,
			ObjectChangesList origChangeList,
			ObjectChangesList changedChangeList)
					throws IllegalArgumentException, IllegalAccessException,
					NoSuchFieldException, InterruptedException {

		// Both lists are looked up by origConfig.thresholdId under "TonerThresholdValue"; the sync
		// result is dropped and callers always get this object back.
		ObjectChangesList.syncPropertyChanges( origConfig,
				origChangeList.getMaxChanges( origConfig.thresholdId, "TonerThresholdValue" ),
				this,
				changedChangeList.getMaxChanges( origConfig.thresholdId, "TonerThresholdValue" ));

		return this;
	}



}
