/*
 * Holds one consumable part record: identity fields, ordering and interpolation settings, and a
 * record timestamp that drives sync decisions. Fields marked with ObjectPropertyChange carry the
 * part's settings, which ObjectChangesList diffs through buildChangesList and merges through
 * syncPropertyChanges, both keyed by partId. needsSync combines the timestamps with a change list
 * to decide whether the part must be synced. Two string keys built from the identity fields let
 * getUsingDevices find devices whose toners point at this part even when their partId differs.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.base.utils.BeanUtils;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.core.device.list.DeviceList;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class SupplyPart extends ReadWriteLockObject implements Serializable {

	private static final long serialVersionUID = 1L;

	public String partId;
	
	public String manufacturer;
	public String model;
	
	public int tonerType;
	public int tonerColor;
	public int tonerIndex;
	public int tonerMaxLevel;
	
	public String tonerDescription;

	public SupplyPart clonePart() throws CloneNotSupportedException, IllegalAccessException, NoSuchFieldException {
		SupplyPart clone = new SupplyPart();
		
		// The copy starts from a fresh default instance, so field initialisers apply to any field
		// the copy does not set.
		BeanUtils.copyObject(this, clone, true);
		
		return clone;
	}

	@ObjectPropertyChange
	public String supplyPartNo = "";
	
	@ObjectPropertyChange
	public String supplyPartDescription;
	
	@ObjectPropertyChange
	public int supplyPagesReach = 0;
	
	@ObjectPropertyChange
	public int supplyPagesCoverage = 5;
	
	@ObjectPropertyChange
	public boolean querySupply = true;
	
	@ObjectPropertyChange
	public boolean orderSupply = true;

	@ObjectPropertyChange
	public boolean allowInterpolate = true;

	@ObjectPropertyChange
	public boolean forceInterpolate = false;
		
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

	public void updateTimestamp(){
		recordTimestamp = new Timestamp(new Date().getTime());
	}

	/**
	 * Keeps the later of the two timestamps: with 10:00 stored, 09:00 leaves it unchanged and
	 * 11:00 replaces it. A null argument is only tolerated while no timestamp is stored.
	 */
	public void updateMaxTimestamp(Timestamp timestamp){
		if(recordTimestamp == null || recordTimestamp.before(timestamp)){
			recordTimestamp = timestamp;
		}
	}

	@JsonProperty
	public String getTonerColorDesc() {
		return TonerColors.get(tonerColor).getDisplayValue();
	}

	@XmlTransient
	public String getTonerColorName() {
		return TonerColors.get(tonerColor).getName();
	}

	@JsonProperty
	public String getTonerTypeDesc() {
		return TonerTypes.get(tonerType).getDisplayValue();
	}

	@XmlTransient
	public String getTonerTypeName() {
		return TonerTypes.get(tonerType).getName();
	}

	/**
	 * Checks run in order and the first hit wins. A forced sync or either missing timestamp means
	 * sync, as does a record timestamp after the sync timestamp. Only then is changeList
	 * consulted, so it may be null on the earlier paths.
	 */
	public boolean needsSync(boolean force, ObjectChangesList changeList, Timestamp syncTimestamp) throws InterruptedException {
		if(force)
			return true;
		if(syncTimestamp == null)
			return true;
		if(recordTimestamp == null)
			return true;
		if( recordTimestamp.compareTo(syncTimestamp) > 0 )
			return true;
		
		// The lookup type is the runtime class's simple name, which is "SupplyPart" only for this
		// exact class.
		return changeList.hasChange(this.partId, this.getClass().getSimpleName());
	}

	public ObjectChangesList buildChangesList(SupplyPart origObject, String userId) throws NoSuchFieldException, SecurityException, IllegalAccessException {
		return ObjectChangesList.buildChangesList(this.partId, origObject, this, userId);
	}

	public boolean syncPropertyChanges(SupplyPart origObject, ObjectChangesList origChangeList, ObjectChangesList changedChangeList) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
		// Each side contributes the latest changes recorded for its own partId under the fixed
		// type name "SupplyPart".
		return ObjectChangesList.syncPropertyChanges(origObject,
		                                             origChangeList.getMaxChanges(origObject.partId, "SupplyPart"),
		                                             this,
		                                             changedChangeList.getMaxChanges(this.partId, "SupplyPart"));
	}

	@JsonIgnore
	public String getUniqueKey(){
		// Plain concatenation without separators. Manufacturer "A", model "B1", type 2, color 3,
		// description "X" and max level 100 give "AB123X100". Null strings appear as "null".
		String key = manufacturer+model+tonerType+tonerColor+tonerDescription+tonerMaxLevel;
		return key;
	}

	@JsonIgnore
	public String getOldUniqueKey(){
		// Same as getUniqueKey minus tonerMaxLevel, so parts differing only in max level share
		// this key.
		String key = manufacturer+model+tonerType+tonerColor+tonerDescription;
		return key;
	}
	
	public boolean matches(SupplyPart compare){
		// Every check runs without an early return. Manufacturer, tonerType and tonerDescription
		// are not compared. partId, supplyPartNo and model must be non-null on this object.
		boolean equal = true;
		
		if(!this.partId.equals(compare.partId)) equal = false;
		if(!this.supplyPartNo.equals(compare.supplyPartNo)) equal = false;
		if(!Objects.equals(this.supplyPartDescription, compare.supplyPartDescription)) equal = false;
		if(this.supplyPagesReach != compare.supplyPagesReach) equal = false;
		if(this.supplyPagesCoverage != compare.supplyPagesCoverage) equal = false;
		if(this.querySupply != compare.querySupply) equal = false;
		if(this.orderSupply != compare.orderSupply) equal = false;
		if(this.allowInterpolate != compare.allowInterpolate) equal = false;
		if(this.forceInterpolate != compare.forceInterpolate) equal = false;
		if(this.tonerColor != compare.tonerColor) equal = false;
		if(this.tonerIndex != compare.tonerIndex) equal = false;
		if(this.tonerMaxLevel != compare.tonerMaxLevel) equal = false;
		if(!this.model.equals(compare.model)) equal = false;
		
		return equal;
	}
	
	public DeviceList getUsingDevices(DeviceList devices){
		DeviceList matchList = new DeviceList();
		
		String uniqueKey = getUniqueKey();
		
		// A device is added at most once: the inner loop breaks at its first matching toner.
		// Devices without a printDevice are skipped.
		for(NetworkDevice device : devices){
			if(device.printDevice != null){
				for( Toner toner : device.printDevice.toners) {
					SupplyPart part = null;
					
					try{
						// Any exception from getPart is treated as the toner having no part.
						part = toner.getPart();
					}
					catch(Exception e){
					}	
					
					if(part != null){
						// A partId match is tried first. The concatenated key catches the same
						// part stored under a different id.
						if(this.partId.equals(part.partId)){
							matchList.add(device);
							break;
						}
						else if(uniqueKey.equals(part.getUniqueKey())){
							matchList.add(device);
							break;
						}
					}
				}
			}
		}
		
		return matchList;
	}
	
}
