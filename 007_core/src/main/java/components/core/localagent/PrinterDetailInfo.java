/*
 * Carries one printer's detail record as a JAXB root element made only of public fields, with no
 * accessors or logic. Identity and connection strings, capability and status values, console
 * display lines and seven update timestamps sit beside nested data: a counter object and lists of
 * supplies, input trays, output trays and alerts.
 */
package components.core.localagent;

import components.base.mapper.XmlTimestampAdapter;
import components.core.device.DeviceAlert;
import components.core.device.InputTray;
import components.core.device.OutputTray;
import components.core.device.enums.DeviceTypes;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * With JAXB's default access, each public field here is bound under its own field name.
 */
@XmlRootElement
public class PrinterDetailInfo {

	/**
	 * Stores the int returned by DeviceTypes.SCLocalAgent.getValue() rather than the enum itself,
	 * so the XML carries a number.
	 */
	public int deviceType = DeviceTypes.SCLocalAgent.getValue();
	public String printerKey;
	public String printerName;
	public String deviceInstanceID;
	public String devicePath;
	public String portName;
	public String location;
	/**
	 * This is a boxed Boolean, unlike the primitive flags further down, so it can be set to null;
	 * JAXB then leaves the element out of the output.
	 */
	public Boolean isPCLPrinter = false;
	public Boolean isColorPrinter = false;
	public int printRate = 0;
	public int printPagesPerMinute = 0;
	public boolean managed;
	public String manufacturer;
	public String model;
	public String firmware;
	public String serialNo;
	public String macAddress;
	public int technologieType = -1;
	public int counterUnitType = -1;
	public long powerOnCount;
	public int numberOfDisplayLines;
	public int numberOfDisplayChars;
	public long memory;
	public int statusCode;
	public int statusCode2;
	public String displayLine1;
	public String displayLine2;
	public String displayLine3;
	public String displayLine4;
	/**
	 * Each Timestamp field goes through XmlTimestampAdapter when it is marshalled and
	 * unmarshalled.
	 */
	@XmlJavaTypeAdapter(XmlTimestampAdapter.class)
	public Timestamp lastDeviceStatusUpdate;
	@XmlJavaTypeAdapter(XmlTimestampAdapter.class)
	public Timestamp lastCounterUpdate;
	@XmlJavaTypeAdapter(XmlTimestampAdapter.class)
	public Timestamp lastTonerUpdate;
	@XmlJavaTypeAdapter(XmlTimestampAdapter.class)
	public Timestamp lastTonerLevelUpdate;
	@XmlJavaTypeAdapter(XmlTimestampAdapter.class)
	public Timestamp lastConsoleUpdate;
	@XmlJavaTypeAdapter(XmlTimestampAdapter.class)
	public Timestamp lastInputTrayLevelUpdate;
	@XmlJavaTypeAdapter(XmlTimestampAdapter.class)
	public Timestamp lastOutputTrayLevelUpdate;
	public boolean isOnline = false;
	public boolean isTonerEmpty = false;
	public boolean isTonerLow = false;
	public boolean isPaperJam = false;
	public boolean isBusy = false;
	public boolean isOutOfPaper = false;
	public boolean isDoorOpened = false;
	public boolean isInError = false;
	public String comment = "";
	public int numberOfProcessColors = 1;
	public int numberOfSpotColors = 0;
	/**
	 * The counter and all four lists start non-null and empty, so code can add entries without a
	 * null check.
	 */
	public Counter counter = new Counter();
	public List<Supply> supplies = new ArrayList<Supply>();
	public List<InputTray> inputTrays = new ArrayList<InputTray>();
	public List<OutputTray> outputTrays = new ArrayList<OutputTray>();
	public List<DeviceAlert> alerts = new ArrayList<DeviceAlert>();
	public String detectedOidFile;

}
