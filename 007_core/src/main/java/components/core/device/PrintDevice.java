/*
 * Models one networked print device: its identity and settings, status codes, supply and counter
 * lists, and the text and HTML summaries built from them. The status fields hold integer codes,
 * and the matching *Desc methods turn them into display text through their enums; Jackson
 * serializes those methods as extra properties. The child lists are built from the parent given to
 * the constructor, and updateDeviceId and setParent push new ids and parents down into them. The
 * alert summaries and supply checks read the current contents of alerts, toners and counters each
 * time they are called.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.mapper.TimestampAdapter;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.changedItems.TrackChangedItem;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectPropertyChange;
import components.core.device.alerts.AlertHandlingMethods;
import components.core.device.enums.A3CounterMode;
import components.core.device.enums.AlertServerityLevels;
import components.core.device.enums.CounterUnitTypes;
import components.core.device.enums.DeviceStatus;
import components.core.device.enums.PrinterErrorStatus;
import components.core.device.enums.PrinterStatus;
import components.core.device.enums.TechnologieTypes;
import components.core.device.list.CoverList;
import components.core.device.list.DeviceAlertList;
import components.core.device.list.InputTrayList;
import components.core.device.list.OutputTrayList;
import components.core.device.list.PrintCounterList;
import components.core.device.list.TonerList;
import components.core.manager.AgentManager;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrintDevice extends BaseParentObject implements Serializable {

	private static final long serialVersionUID = 1L;

    private PrintDevice(){
    }
    
	/**
	 * Field initializers run after this super call, so the child lists below are built with
	 * whatever parent the superclass has stored by then.
	 */
	public PrintDevice(NetworkDevice parent) {
		super(parent);
	}

    @XmlTransient
	public String encoding = "UTF-8";
    @XmlTransient
	public String consoleEncoding = "UTF-8";
	
	@ObjectPropertyChange
	public String deviceLanguage = "DE";
	
	@ObjectPropertyChange
	public String consoleLanguage = "DE";
	
	@ObjectPropertyChange
	@DeviceSwapProperty
	public String printerName = "";
	@ObjectPropertyChange
	public String serialNo = "";
	@ObjectPropertyChange
	@DeviceSwapProperty
	@TrackChangedItem
	public String operator = "";
	@ObjectPropertyChange
	@DeviceSwapProperty
	@TrackChangedItem
	public String servicePerson = "";
	@ObjectPropertyChange
	public String serviceId = "";
	@ObjectPropertyChange
	@TrackChangedItem
	public String inventoryNo = "";
	@ObjectPropertyChange
	@DeviceSwapProperty
	@TrackChangedItem
	public String costCentre = "";

	@ObjectPropertyChange
	public String firmwareVersion = "";
	
	public String localDeviceId = "";

	public String clientName = "";
	public String clientVersion = "";

	/**
	 * Joins name and version with " / " only when both are non-empty; for example "Agent" and
	 * "2.1" give "Agent / 2.1", while "Agent" and "" give just "Agent".
	 */
	public String getEmbeddedClient() {
		return clientName+((!StringUtils.isNullOrEmpty(clientName) && !StringUtils.isNullOrEmpty(clientVersion)) ? " / " : "")+clientVersion;
	}
	
	public int technologieType = TechnologieTypes.unset.getValue();
	
	@JsonProperty
	public String technologieTypeDesc() {
		return TechnologieTypes.get(technologieType).getDisplayValue();
	}
	
	public int counterUnitType = CounterUnitTypes.unset.getValue();
	public long powerOnCount;
	public int numberOfProcessColors;
	public int numberOfSpotColors;
	public boolean isColored;
	public boolean isMFP;

    @JsonProperty
	public String counterUnitDesc() {
    	return CounterUnitTypes.get(counterUnitType).getDisplayValue();
	}
	
	@ObjectPropertyChange
	public String deviceDefinitionFile = "auto";
	
	public String detectedDefinitionFile = "";
	
	public int deviceStatus = DeviceStatus.unset.getValue();

	@JsonProperty
	public String deviceStatusDesc() {
		return DeviceStatus.get(deviceStatus).getDisplayValue();
	}
	
	public int printerStatus = PrinterStatus.unset.getValue();
	
	@JsonProperty
	public String printerStatusDesc() {
		return PrinterStatus.get(printerStatus).getDisplayValue();
	}
	
	public int errorStatus = PrinterErrorStatus.unset.getValue();
	
	@JsonProperty
	public String errorStatusDesc() {
		// Joins the display values of every error decoded from errorStatus together with
		// deviceStatus, separated by ", "; two errors A and B give "A, B", and none gives "".
		String res = "";
		
    	List<PrinterErrorStatus> list = PrinterErrorStatus.get(errorStatus, deviceStatus);
    	int count = 0;
    	for(PrinterErrorStatus err : list) {
    		if(count > 0) {
    			res += ", ";
    		}
    		res += err.getDisplayValue(err);
    		++count;
    	}

		return res.trim();
	}
	
	public int a3CounterMode = A3CounterMode.unknown.getValue();
	
	@JsonProperty
	public String a3CounterModeDesc() {
		return A3CounterMode.get(a3CounterMode).getDisplayValue();
	}
	
	/**
	 * Each list gets the constructor's parent cast to NetworkDevice, so that parent must be a
	 * NetworkDevice or null.
	 */
	@StoreMapper.ColumnIgnore
	public TonerList toners = new TonerList((NetworkDevice)parent);
	@StoreMapper.ColumnIgnore
	@JsonIgnore
	public InputTrayList inputTrays = new InputTrayList((NetworkDevice)parent);
	@StoreMapper.ColumnIgnore
	@JsonIgnore
	public OutputTrayList outputTrays = new OutputTrayList((NetworkDevice)parent);
	@StoreMapper.ColumnIgnore
	@JsonIgnore
	public CoverList covers = new CoverList((NetworkDevice)parent);
	@StoreMapper.ColumnIgnore
	public PrintCounterList counters = new PrintCounterList((NetworkDevice)parent);
	@StoreMapper.ColumnIgnore
	@JsonIgnore
	public DeviceAlertList alerts = new DeviceAlertList((NetworkDevice)parent);
	
	@StoreMapper.ColumnIgnore
	public Contract contract = new Contract();
	
	@StoreMapper.ColumnIgnore
    @XmlTransient
	public PrintCounter lastCounter = null;

	@JsonProperty
	public String alertsText() throws InterruptedException {
		String text = "";
		
    	// Writes one line per shown alert in the form "level - #code - code text : sub-unit -
    	// [description]". The level part appears only when alertLevel is below 5, and the
    	// description part only when it is non-empty.
    	for(DeviceAlert alert : alerts) {
    		// On a sub-agent the handling is forced to store, which falls into the default branch,
    		// so every alert is listed; otherwise each alert's own handling method decides.
    		AlertHandlingMethods handling = AlertHandlingMethods.store;
    		if(!AgentManager.getInstance().isSubAgent()) {
    			handling = AlertHandlingMethods.get(alert.getHandlingMethod());
    		}

    		switch(handling) {
    		case ignore:    		
    		// Ignored and hidden alerts are still listed when their code is 1 and their level
    		// equals the critical level.
    		case storeHide:
    			if(alert.alertCode == 1 && alert.alertLevel == AlertServerityLevels.critical.getValue()) {
    				if(alert.alertLevel < 5 )
    					text += alert.alertLevelDesc()+" - ";
    				text += "#"+alert.alertCode+" - "+alert.alertCodeDesc();
    				text += " : "+alert.getSubUnitDesc();
    				
    				if(!StringUtils.isNullOrEmpty(alert.alertDescription)) {
    					text += " - ["+alert.alertDescription+"]";
    				}

    				text += "\n";
    			}
    			break;
    		default:
				if(alert.alertLevel < 5 )
					text += alert.alertLevelDesc()+" - ";
				text += "#"+alert.alertCode+" - "+alert.alertCodeDesc();
				text += " : "+alert.getSubUnitDesc();
				
				if(!StringUtils.isNullOrEmpty(alert.alertDescription)) {
					text += " - ["+alert.alertDescription+"]";
				}

    			text += "\n";
    			break;
    		}
    	}

    	// Text ends with the newline written after the last alert; it goes through removeLastChar
    	// before being returned.
    	return StringUtils.removeLastChar(text);
	}

	@JsonProperty
	public String alertsTextBR() throws InterruptedException {
		String text = "";
		int count = 0;
		boolean addBR = false;

    	for(DeviceAlert alert : alerts) {
    		addBR = false;
    		
    		AlertHandlingMethods handling = AlertHandlingMethods.get(alert.getHandlingMethod());

    		switch(handling) {
    		case ignore:    		
    		case storeHide:
    			if(alert.alertCode == 1 && alert.alertLevel == AlertServerityLevels.critical.getValue()) {
        			if(alert.alertLevel == 4 ) {
        				text += "<span style=\"color:orange;\">"+alert.alertLevelDesc()+" - ";
        			}
        			else if(alert.alertLevel == 3 ) {
        				text += "<span style=\"color:red;\">"+alert.alertLevelDesc()+" - ";
        			}
        			else {
        				text += "<span>";
        			}
    				
    				text += "#"+alert.alertCode+" - "+alert.alertCodeDesc();
    				text += " : "+alert.getSubUnitDesc();
    				
    				if(!StringUtils.isNullOrEmpty(alert.alertDescription)) {
    					// The description is escaped because it is placed inside HTML markup.
    					text += " - ["+escapeHtml(alert.alertDescription)+"]";
    				}

    				text += "</span>";

    				++count;
    				addBR = true;
    			}
    			break;
    		default:
    			if(alert.alertLevel == 4 ) {
    				text += "<span style=\"color:orange;\">"+alert.alertLevelDesc()+" - ";
    			}
    			else if(alert.alertLevel == 3 ) {
    				text += "<span style=\"color:red;\">"+alert.alertLevelDesc()+" - ";
    			}
    			else {
    				text += "<span>";
    			}
				text += "#"+alert.alertCode+" - "+alert.alertCodeDesc();
				text += " : "+alert.getSubUnitDesc();
				
				if(!StringUtils.isNullOrEmpty(alert.alertDescription)) {
					text += " - ["+escapeHtml(alert.alertDescription)+"]";
				}
				
				++count;
				addBR = true;
				
				text += "</span>";
    			break;
    		}
    		// Caps the output at three alerts. After the first and second shown alerts count is 1
    		// and 2, so "<br>" is added; after the third it is 3, so the loop breaks with no
    		// trailing "<br>". A hidden alert met once two have been shown also ends the loop.
    		if( (count < 3) && addBR)
    			text += "<br>";
    		else if(count >= 2)
    			break;
    	}

    	return text;
	}

	/**
	 * Replaces the five HTML-special characters with entities and copies the rest unchanged; for
	 * example "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
	 */
	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for(char c : s.toCharArray()) {
			switch(c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	@StoreMapper.ColumnIgnore
	public Console console = new Console();
	
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp lastCounterUpdate;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp lastTonerUpdate;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp lastTonerLevelUpdate;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp lastInputTrayLevelUpdate;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp lastOutputTrayLevelUpdate;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp lastCoverStatusUpdate;
	
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp lastDeviceStatusUpdate;
		
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp lastAlertsUpdate;
	
	/**
	 * Gives the new device id to every toner, tray, cover, counter and alert, and to the contract
	 * and console, so the children keep pointing at this device after its id changes.
	 */
	public void updateDeviceId(String deviceId) {
		for(Toner t : toners){ t.updateDeviceId(deviceId); }
		for(InputTray t : inputTrays){ t.updateDeviceId(deviceId); }
		for(OutputTray t : outputTrays){ t.updateDeviceId(deviceId); }
		for(Cover t : covers){ t.updateDeviceId(deviceId); }
		for(PrintCounter t : counters){ t.updateDeviceId(deviceId); }
		for(DeviceAlert t : alerts){ t.updateDeviceId(deviceId); }
		
		if(contract != null){ contract.deviceId = deviceId; }
		
		console.updateDeviceId(deviceId);
	}

	/**
	 * Matches the given toners to this device's toners by tonerIndex and copies their tonerId
	 * across. Indexes with no local toner are skipped.
	 */
	public void updateTonerIds(TonerList toners) throws InterruptedException {
		for(Toner t : toners) {
			Toner t2 = this.toners.getByIndex(t.tonerIndex);
			if(t2 != null) {
				t2.updateTonerId(t.tonerId);
			}
		}
	}

	/**
	 * Copies the given device's state onto this instance through BeanUtils.copyObject, with the
	 * source passed first.
	 */
	public void cloneFrom(PrintDevice device) throws IllegalAccessException, NoSuchFieldException {
		BeanUtils.copyObject(device, this);
	}

	@Override
	public void setParent(Object parent) {
		this.parent = parent;
		
		this.alerts.setParent(parent);
		this.toners.setParent(parent);
		this.counters.setParent(parent);
		this.inputTrays.setParent(parent);
		this.outputTrays.setParent(parent);
	}

	// -99999 marks an unknown supply level
	@JsonProperty
	public int getMinSupplyLevel() {
        boolean low = false;
        boolean empty = false;
        
        // Starts at 90 as the level reported when toners exist and none is low or empty. Any low
        // toner lowers it to 20, and any empty toner to 0, because empty is checked last. No
        // toners, or a null list, gives -99999. For example one low toner and one empty toner give
        // 0.
        int level = 90;
        
        if(toners != null) {
	        for(final Toner t : toners) {
	            low |= t.isTonerLevelLow;
	            empty |= t.isTonerLevelEmpty;
	        }
	        if(low) level = 20;
	        if(empty) level = 0;
	        if(toners.size() == 0) level = -99999;
        }
        else {
        	level = -99999;
        }

		return level;
	}

	/**
	 * True when at least one toner is flagged low or empty; an empty list gives false.
	 */
	public boolean hasLowSupplyLevel() {
        boolean low = false;
        boolean empty = false;
        
        for(final Toner t : toners) {
            low |= t.isTonerLevelLow;
            empty |= t.isTonerLevelEmpty;
        }
        
        return (low | empty);
	}
	
	public boolean checkColored() {
		// More than one colour in total counts as colour: 4 process colours give true, while a
		// single process colour and no spot colours give false.
		if((numberOfProcessColors + numberOfSpotColors) > 1) {
			return true;
		}
		
		return false;
	}
	
	public boolean checkMFP() throws InterruptedException {
		boolean result = false;
		
		// Treats the device as a multifunction device when the maximum counter has a copier total
		// above zero; with no counter the result is false.
		PrintCounter c = counters.getMaxCounter();
		if(c != null) {
			result = c.copierTotal > 0;
		}
		
		return result;
	}
}
