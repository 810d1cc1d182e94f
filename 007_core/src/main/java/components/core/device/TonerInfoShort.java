/*
 * Builds a compact snapshot of a Toner for XML and JSON output. The constructor copies identity,
 * color and type codes, the highest level's percentage, the recommendation flags, the status
 * messages and the record timestamp. Readable color and type names are not stored; they are looked
 * up from TonerColors and TonerTypes whenever the object is serialized. propOrder fixes the XML
 * element order, including the derived colorName and typeName.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.mapper.TimestampAdapter;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.mapper.StoreMapper;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlType(propOrder={"tonerId","tonerIndex","colorIndex","tonerColor", "colorName", "tonerPercentLevel","tonerType" , "typeName",
		"tonerDescription", "tonerSerialNo", "isTonerLevelLow", "isTonerLevelEmpty", "isTonerOrdered", "isTonerLevelInvalid", "statusMessageValue", "statusMessageShort", "statusMessageLong", "recordTimestamp"})
public class TonerInfoShort {

	// JAXB needs a no-argument constructor, and it may be private.
	private TonerInfoShort() {

	}

	public TonerInfoShort(Toner parentToner) throws InterruptedException {

		this.tonerId = parentToner.tonerId;
		this.tonerIndex = parentToner.tonerIndex;
		this.colorIndex = parentToner.colorIndex;
		this.tonerColor = parentToner.tonerColor;
		this.tonerType = parentToner.tonerType;
			
		// When the toner has no level reading, tonerPercentLevel keeps its -99999 default.
		if(parentToner.tonerLevels.getMaxLevel() != null) {
			this.tonerPercentLevel = parentToner.tonerLevels.getMaxLevel().tonerPercentLevel;;
		}

		this.tonerDescription = parentToner.tonerDescription;
		this.tonerSerialNo = parentToner.tonerSerialNo;

		this.isTonerLevelLow = parentToner.isTonerLevelLow;
		this.isTonerLevelEmpty = parentToner.isTonerLevelEmpty;
		this.isTonerOrdered = parentToner.isTonerOrdered;
		this.isTonerLevelInvalid = parentToner.isTonerLevelInvalid;
		
		this.statusMessageValue = parentToner.statusMessageValue;
		this.statusMessageShort = parentToner.statusMessageShort;
		this.statusMessageLong = parentToner.statusMessageLong;
		
		// The Timestamp reference is shared with the parent toner, not duplicated.
		this.recordTimestamp = parentToner.recordTimestamp;
	}

	public String tonerId;

	public int tonerIndex = -99999;

	public int colorIndex = -99999;

	// Starts as the unset color code. The lookup methods below map whatever code is stored here.
	public int tonerColor = TonerColors.unset.getValue();

	// Jackson emits these annotated methods as extra JSON properties named after the methods,
	// computed from tonerColor at write time.
	@JsonProperty
	public String tonerColorDesc() {
		return TonerColors.get(this.tonerColor).getWebColor();
	}
	
	@JsonProperty
	public String tonerColorName() {
		return TonerColors.get(this.tonerColor).getDisplayValue();
	}

	// Exposed to JAXB as the colorName element listed in propOrder.
	@XmlElement
	public String getColorName() {
		return TonerColors.get(this.tonerColor).getName();
	}
	
	
	public int tonerPercentLevel = -99999;

	public int tonerType = TonerTypes.unset.getValue();

	@JsonProperty
	public String tonerTypeDesc() {
		return TonerTypes.get(this.tonerType).getDisplayValue();
	}

	// Exposed to JAXB as typeName. Like the color lookups, it depends on TonerTypes.get resolving
	// the stored code.
	@XmlElement
	public String getTypeName() {
		return TonerTypes.get(this.tonerType).getName();
	}
	

	public String tonerDescription;

	public String tonerSerialNo = "";

	// Flags de recomendacao
	// Flag ToonerLevel low
	public boolean isTonerLevelLow = false;

	// Flag ToonerLevel empty
	public boolean isTonerLevelEmpty = false;

	// Flag ToonerOrdered
	public boolean isTonerOrdered = false;

	// Flag TonerLevel invalid
	public boolean isTonerLevelInvalid = false;

	// Toner Status de recomendacao
	public int statusMessageValue = 0;

	public String statusMessageShort = "";

	public String statusMessageLong = "";

	@XmlJavaTypeAdapter(TimestampAdapter.class) public Timestamp recordTimestamp;

}
