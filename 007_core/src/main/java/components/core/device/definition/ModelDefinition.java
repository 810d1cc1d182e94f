package components.core.device.definition;

import components.base.cipher.AESFile;
import components.base.mapper.XMLMapper;
import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.common.objects.KeyHolder;
import components.common.objects.StringValue;
import components.core.manager.AgentManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Device definition data. This defines a specific manufacturer 
 * and model device and stores the identifiers to all known
 * SNMP entries for a device. There are some options available 
 * for special handling.
 *
 */
@XmlRootElement
public class ModelDefinition {
	/**
	 * File path or filename of the definition file.
	 */
	@XmlTransient
	public String definitionFile;
	
	/**
	 * Date of the definition file time.
	 */
	@XmlTransient
	public Date definitionFileDate;
	
	/**
	 * Default file name extension for definition files.
	 */
	@XmlTransient
	public static String defaultDefinitionExt = "scmf";
	
	/**
	 * Default device name = auto detection.
	 */
	@XmlTransient
	public final static String defaultDeviceEntry = "auto";
	
	
	/**
	 * All attributes are treated as strings. 
	 */
	@XmlAttribute(name = "Manufacturer")
	public String Manufacturer;
	
	@XmlAttribute(name = "Model")
	public String Model;
	
	@XmlAttribute(name = "Verified")
	public String Verified;
	
	@XmlAttribute(name = "Version")
	public String Version;
	
	/**
	 * Applies when the attribute is absent from the XML, since unmapping only overwrites
	 * attributes that are present.
	 */
	@XmlAttribute(name = "AgentVersion")
	public String AgentVersion = "2.1.0";
	
	@XmlAttribute(name = "ReleaseDate")
	public String ReleaseDate;
	
	/**
	 * Kept out of XML so that only the ReleaseDate string attribute is written and read.
	 */
	@XmlTransient	
	public Date getReleaseDate() throws ParseException {
		if (!StringUtils.isNullOrEmpty(ReleaseDate)) {
			// ReleaseDate must be day.month.four-digit-year with dots. Text that does not fit
			// throws ParseException. SimpleDateFormat is lenient by default, so an out-of-range
			// day rolls over into the next month.
			return new SimpleDateFormat("dd.MM.yyyy").parse(ReleaseDate);
		}
		else {
			return null;
		}
	}
	
	
	/**
	 * List of device capabilites. If false, the capability will be suppressed.
	 */
	public DeviceCapabilities deviceCapabilities;
	
	/**
	 * Costum total value calculation.
	 */
	public String totalCalculationMono;
	public String totalCalculationColor;
	

	/* SMI device settings */ 
	  
	public String oidDeviceSysDescription;
	public String oidDeviceDescription;
	public String oidDeviceHostname;
	public String oidPrtDeviceSerialNo;
	public String oidPrtLifeCount;
	public String oidDeviceFirmware;
	public IdxOidFirmware oidDeviceFirmwareIdx;
	public String oidDeviceMacAddress;
	public String netInterfaceIndex;
	public String oidDeviceLocation;
	public String oidDeviceContact;
	public String prtCoverIndex;
	public String prtInputIndex;
	public String prtOutputIndex;
	public String prtMarkerIndex;
	public String prtConsoleIndex;
	public String prtAlertIndex;
	public String firmwarePattern;
	public String serialNoPattern;
	
	public String oidDeviceInventory;
	public String oidDevicePrinterState;
	public String oidDevicePrinterErrorState;
	public String oidClientName;
	public String oidClientVersion;
	public String oidConsoleExtraLine;
	
	public String oidPrtAlertServerityLevel;
	public String oidPrtAlertTrainingLevel;
	public String oidPrtAlertGroup;
	public String oidPrtAlertGroupIndex;
	public String oidPrtAlertCode;
	public String oidPrtAlertDescription;
	public String oidPrtAlertTime;
	public String oidPrtAlertLocation;
	public String oidPrtAlertEvents; 
	
	public String oidTonerColor;
	public String oidTonerTyp;
	public String oidTonerLevel;
	public String oidTonerMaxLevel;
	public String oidTonerDescription;
	public String oidTonerColorIndex;
	public String oidTonerFillingType;
	public String oidTonerSupplyUnit;

	/**
	 * Unlike most settings here, this one is a typed object rather than a string.
	 */
	public A3CounterMode oidA3CounterMode;
	
	/* Device total counter. */
	
	public String oidTotal;
	public String oidTotalMono;
	public String oidTotalColor;
	
	public String oidForceCounterUpdate;
	public String oidForceTonerUpdate;
	public String oidCounterPointer;
	
	public String oidPrinterMono;
	public IdxOidValue oidPrinterMonoIdx;
	public String oidPrinterColor;
	public IdxOidValue oidPrinterColorIdx;
	public String oidPrinterColorLevel1;
	public IdxOidValue oidPrinterColorLevel1Idx;
	public String oidPrinterColorLevel2;
	public IdxOidValue oidPrinterColorLevel2Idx;
	public String oidPrinterColorLevel3;
	public IdxOidValue oidPrinterColorLevel3Idx;
	public String oidPrinterColorLevel0;
	public String oidCopierMono;
	public IdxOidValue oidCopierMonoIdx;
	public String oidCopierColor;
	public IdxOidValue oidCopierColorIdx;
	public String oidCopierColorLevel1;
	public String oidCopierColorLevel2;
	public String oidCopierColorLevel3;
	public String oidCopierColorLevel0;
	public String oidScannerCopier;
	public String oidScannerFax;
	public String oidScannerOther;
	public IdxOidValue oidScannerCopierIdx;
	public IdxOidValue oidScannerFaxIdx;
	public IdxOidValue oidScannerOtherIdx;
	public String oidFaxMono;
	public IdxOidValue oidFaxMonoIdx;
	public String oidFaxColor;
	public IdxOidValue oidFaxColorIdx;
	public String oidFaxColorLevel1;
	public String oidFaxColorLevel2;
	public String oidFaxColorLevel3;
	public String oidFaxColorLevel0;
	
	public String oidPagesA4;
	public String oidPagesMonoA4;
	public String oidPagesColorA4;
	public IdxOidValue oidPagesA4Idx;
	public IdxOidValue oidPagesMonoA4Idx;
	public IdxOidValue oidPagesColorA4Idx;
	public String oidPagesColorA4Level1;
	public String oidPagesColorA4Level2;
	public String oidPagesColorA4Level3;
	public String oidPagesColorA4Level0;
	public String oidPagesA3;
	public String oidPagesMonoA3;
	public String oidPagesColorA3;
	public IdxOidValue oidPagesA3Idx;
	public IdxOidValue oidPagesMonoA3Idx;
	public IdxOidValue oidPagesColorA3Idx;
	public String oidPagesColorA3Level1;
	public String oidPagesColorA3Level2;
	public String oidPagesColorA3Level3;
	public String oidPagesColorA3Level0;
	public String oidPagesA5;
	public String oidPagesMonoA5;
	public String oidPagesColorA5;
	public IdxOidValue oidPagesMonoA5Idx;
	public IdxOidValue oidPagesColorA5Idx;
	public String oidPagesColorA5Level1;
	public String oidPagesColorA5Level2;
	public String oidPagesColorA5Level3;
	public String oidPagesColorA5Level0;
	public String oidPagesOther;
	public String oidPagesMonoOther;
	public String oidPagesColorOther;
	public IdxOidValue oidPagesMonoOtherIdx;
	public IdxOidValue oidPagesColorOtherIdx;
	public String oidPagesColorOtherLevel1;
	public String oidPagesColorOtherLevel2;
	public String oidPagesColorOtherLevel3;
	public String oidPagesColorOtherLevel0;
	public String oidPagesTotal;
	public String oidDuplex;
	public IdxOidValue oidDuplexIdx;
	public String oidStapples;
	public IdxOidValue oidStapplesIdx;
	public String oidCounterIndex1;
	public String oidCounterIndex2;
	public String oidCounterIndex3;
	public String oidCounterIndex4;
	public String oidCounterIndex5;
	public String oidCounterIndex6;
	public String startCounterIndex;
	public String endCounterIndex;
	  
    // number of process colors of the printer
	public String prtNoProcessColors;

    // number of special colors in addition to those process colors
	public String prtNoSpotColors;
	

	/* special device settings used for toner level calculation */

	public String oidTonerSerial;
	/**
	 * The numbered settings are kept as strings like all other options and are only interpreted by
	 * code that reads them.
	 */
	public String tonerLevelMinus1;
	public String tonerLevelMinus2;
	public String tonerLevelMinus3;
	public String tonerLevelMinus4;
	public String tonerLevelMinus5;
	public String tonerLevelMinus100;

	public String wasteLevelMinus1;
	public String wasteLevelMinus2;
	public String wasteLevelMinus3;
	public String wasteLevelMinus4;
	public String wasteLevelMinus5;
	public String wasteLevelMinus100;

	public String otherLevelMinus1;
	public String otherLevelMinus2;
	public String otherLevelMinus3;
	public String otherLevelMinus4;
	public String otherLevelMinus5;
	public String otherLevelMinus100;
	
	public String noChangeBy100;

    // do not change toner level in case of hold
	public String noChangeHold;
	
	// do not set toner level by alert
	public String noLevelByAlert;
	
	// do not calculate level at all
	public String noLevelPlausi;
	
	// do not calculate orderlevel at all
	public String noOrderPlausi;
	
	// do not perform a special automatic colored/monochrome detection
	public String noChangePlausi;
		
	// if true, force the device to be a printer or scanner
	public String forcePrinter;
	/**
	 * Read by isScanner, whose name differs from this field's name.
	 */
	public String forceScanner;
	public String forceScannerVBM;
	
	// device are disguised or miscategorized as Lexmark printer.
	public String lexmarkBrand;
	
	// ceiling for toner level increases
	public String supplyChangeCeiling;
	
	// minimum toner level increase to be accepted
	public String supplyChangeIncrease;
	
	// the threshold for a toner change ceiling, optional
	public String supplyChangeMinLevel;
		
	// maximum allowed toner level increase/decrease for the toner sensor
	public String supplyMaxIncrease;
	public String supplyMaxDecrease;
	public String supplyMaxDecreasePages;
	
	// How many supplies are actually installed?
	public String expectedSupplies;
	
	
	/**
	 * Custom toner levels.
	 */
	@XmlElementWrapper(name = "customTonerLevels")
    @XmlElement(name = "customTonerLevel")
	public List<CustomTonerLevel> customTonerLevels = new ArrayList<CustomTonerLevel>();
	
	
	/**
	 * Custom toner low level alerts for toner levels.
	 */
	@XmlElementWrapper(name = "customLevelAlerts")
    @XmlElement(name = "customLevelAlert")
	public List<CustomLevelAlert> customLevelAlerts = new ArrayList<CustomLevelAlert>();
	
	
	/**
	 * Gets a custom low level alert data for a considered alert in table "prtAlertTable".
	 * @param alertCode - Alert code defined by SNMP standard.
	 * @param alertSupplyIndex - Alert class, matching the table index of "prtMarkerSuppliesTable".
	 * @return - Custom alert data.
	 */
	public CustomLevelAlert getCustomLevelAlert(int alertCode, int alertSupplyIndex) {
		// The list is initialised to an empty ArrayList, but XML input can still leave it null, so
		// null returns "not found".
		if (this.customLevelAlerts == null) return null;
		for (CustomLevelAlert alert : this.customLevelAlerts) {
			// An entry matches when the code equals either its low or its empty code and the
			// supply index is equal. The first match in list order is returned.
			if ((alert.alertCodeLow == alertCode || alert.alertCodeEmpty == alertCode) && 
				alertSupplyIndex == alert.alertSupplyIndex) return alert;
		}
		return null;
	}
	
	/**
	 * Gets a custom low level alert data for a considered alert out of the text description. 
	 * This text may be from the alert description from SNMP/IPP or any other given 
	 * description.
	 * @param alertCode - Alert code defined by SNMP standard.
	 * @param alertMatchText - Alert text to be matched.
	 * @return - Custom alert data.
	 */
	public CustomLevelAlert getCustomLevelAlert(int alertCode, String alertMatchText) {
		if (this.customLevelAlerts == null) return null;
		for (CustomLevelAlert alert : this.customLevelAlerts) {
			// Case-insensitive substring match: a description "Black Toner Low" matches a
			// configured text "toner low". Entries without match text are skipped, and
			// alertMatchText must not be null.
			if ((alert.alertCodeLow == alertCode || alert.alertCodeEmpty == alertCode) && 
					!StringUtils.isNullOrEmpty(alert.alertMatchText) && 
					alertMatchText.toLowerCase().contains(alert.alertMatchText.toLowerCase())) return alert;
		}
		return null;
	}
	
	/**
	 * Gets a custom low level alert of type "low", if defined.
	 * @param alertCode - Alert code defined by SNMP standard.
	 * @return - Custom alert data.
	 */
	public CustomLevelAlert getCustomLowLevelAlert(int alertCode) {
		if (this.customLevelAlerts == null) return null;
		for (CustomLevelAlert alert : this.customLevelAlerts) {
			// Only the low code is compared and the supply index is ignored, so with several
			// entries sharing a code the first one in the list wins.
			if (alert.alertCodeLow == alertCode) return alert;
		}
		return null;
	}
	
	/**
	 * Gets a custom low level alert of type "empty", if defined.
	 * @param alertCode - Alert code defined by SNMP standard.
	 * @return - Custom alert data.
	 */
	public CustomLevelAlert getCustomEmptyLevelAlert(int alertCode) {
		if (this.customLevelAlerts == null) return null;
		for (CustomLevelAlert alert : this.customLevelAlerts) {
			// Only the empty code is compared and the supply index is ignored, so the first entry
			// in the list wins.
			if (alert.alertCodeEmpty == alertCode) return alert;
		}
		return null;
	}
	
	
	/**
	 * Gets a custom toner level object.
	 * @param color - Toner color to be selected.
	 * @return - Toner level configuration.
	 */
	public CustomTonerLevel getCustomTonerLevel(String color) {
		if (this.customTonerLevels == null) return null;
		for (CustomTonerLevel tonerLevel : this.customTonerLevels) {
			// Colours are compared case-insensitively and must be equal, so "Black" matches
			// "black" but not "black cartridge". color must not be null.
			if (!StringUtils.isNullOrEmpty(tonerLevel.tonerColor) && 
				color.toLowerCase().equals(tonerLevel.tonerColor.toLowerCase())) return tonerLevel;
		}
		return null;
	}
	
	/**
	 * Gets a custom toner level object.
	 * @param color - Toner color to be selected.
	 * @param type - Toner code from the definition file.
	 * @return - Toner level configuration.
	 */
	public CustomTonerLevel getCustomTonerLevel(String color, int type) {
		if (this.customTonerLevels == null) return null;
		for (CustomTonerLevel tonerLevel : this.customTonerLevels) {
			// tonerTyp is only parsed when it is not empty. A non-numeric value throws
			// NumberFormatException out of this lookup instead of skipping the entry. The first
			// entry in list order that matches both type and colour wins.
			if (!StringUtils.isNullOrEmpty(tonerLevel.tonerTyp) && type == Integer.parseInt(tonerLevel.tonerTyp) && 
				!StringUtils.isNullOrEmpty(tonerLevel.tonerColor) && 
				color.toLowerCase().equals(tonerLevel.tonerColor.toLowerCase())) return tonerLevel;
		}
		return null;
	}
	
	/**
	 * Gets a custom toner level object.
	 * @param index - The raw index value of this supply.
	 * @return - Toner level configuration.
	 */
	public CustomTonerLevel getCustomTonerLevel(int index) {
		if (this.customTonerLevels == null) return null;
		for (CustomTonerLevel tonerLevel : this.customTonerLevels) {
			// Same rule as the type lookup: tonerIndex must be numeric when set, or the lookup
			// throws. Entries without an index are skipped.
			if (!StringUtils.isNullOrEmpty(tonerLevel.tonerIndex) && 
				index == Integer.parseInt(tonerLevel.tonerIndex)) return tonerLevel;
		}
		return null;	
	}
	
	/**
	 * Checks whether their are no special handling settings, so all keys are default.
	 * @param tonerLevel - Toner level configuration.
	 * @return True - No special handling, so all keys are default.
	 */
	public boolean isCustomTonerDefault(CustomTonerLevel tonerLevel) {
		// These are the standard Printer-MIB column names for supply capacity and supply level.
		// Any other OID in a custom toner entry counts as special handling.
		final String maxLevelDefault = "printmib.prtMarkerSupplies.prtMarkerSuppliesTable.prtMarkerSuppliesEntry.prtMarkerSuppliesMaxCapacity";
		final String levelDefault = "printmib.prtMarkerSupplies.prtMarkerSuppliesTable.prtMarkerSuppliesEntry.prtMarkerSuppliesLevel";
		// The comparison is a case-insensitive prefix match, so instance suffixes after the
		// standard column names still count as default. Both OIDs must match, and neither field
		// may be null.
		if (tonerLevel.oidTonerLevel.toLowerCase().startsWith(levelDefault.toLowerCase()) && 
			tonerLevel.oidTonerMaxLevel.toLowerCase().startsWith(maxLevelDefault.toLowerCase())) return true;
		return false;
	}
	
	
	/**
	 * Loads a device definition object by loading form a binary file.
	 * @param manufacturer - Manufacturer name.
	 * @param model - Model name.
	 * @param crypted - Indicates whether the file is encrypted.
	 * @param agentId - Agent Id as unique identifier for the configuration.
	 * @return - Model definition object.
	 * @throws Exception - File not available.
	 */
	public static ModelDefinition loadDefinition(String manufacturer, String model, boolean crypted, String agentId) throws Exception {
		// Both names are upper-cased, so "hp" and "m404" load "HP/M404". copyDefinition and
		// checkManufacturerPath upper-case the same way, so files saved there are found here
		// again.
		String defFile = manufacturer.toUpperCase() + "/" + model.toUpperCase();
		return loadDefinition(defFile, crypted, agentId);
	}
	
	/**
	 * Loads a device definition object by loading form a binary file.
	 * @param defFile - Name of the definition file.
	 * @param crypted - Indicates whether the file is encrypted.
	 * @param agentId - Agent Id as unique identifier for the configuration.
	 * @return - Model definition object.
	 * @throws Exception - File not available.
	 */
	public static ModelDefinition loadDefinition(String defFile, boolean crypted, String agentId) throws Exception {
		InputStream xmlStream = null;
		// The file is always read from the agent's definition directory as
		// "<path>/<defFile>.scmf". defFile may contain a subdirectory, so "HP/M404" resolves to
		// "<path>/HP/M404.scmf".
		InputStream inStream = new FileInputStream(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceDefinitionPath() + "/" 
				+ defFile + "." + defaultDefinitionExt);
		if (crypted) {
			xmlStream = AESFile.decryptInputStream(inStream, KeyHolder.getDefinitionKey());
        }
		else {
			xmlStream = inStream;
		}
		ModelDefinition def = XMLMapper.fromXMLStream(xmlStream, ModelDefinition.class);
		def.definitionFile = defFile;
		// The date is looked up under the same path that was just read. It is null if the file no
		// longer exists at that point.
		def.definitionFileDate = ModelDefinition.getDefinitionFileTime(def.definitionFile, agentId);
		// The wrapping stream is closed before the file stream. When not encrypted, both variables
		// hold the same stream, and closing a FileInputStream a second time has no effect.
		xmlStream.close();
        inStream.close();
		return def;
	}
	
	/**
	 * Loads a device definition object by given by an InputStream.
	 * @param inStream - XML definition stream.
	 * @param crypted - Indicates whether the file is encrypted.
	 * @return - Model definition object.
	 * @throws Exception - File not available.
	 */
	public static ModelDefinition loadDefinition(InputStream inStream, boolean crypted) throws Exception {
		InputStream xmlStream = null;
		if (crypted) {
			xmlStream = AESFile.decryptInputStream(inStream, KeyHolder.getDefinitionKey());
        }
		else {
			xmlStream = inStream;
		}
		// This overload leaves definitionFile and definitionFileDate unset. Assign definitionFile
		// before calling saveDefinition(boolean, String), because that method builds the target
		// path from it.
		ModelDefinition def = XMLMapper.fromXMLStream(xmlStream, ModelDefinition.class);
		xmlStream.close();
        inStream.close();
		return def;
	}
	
	
	/**
	 * Saves this definition object to its definition file.
	 * @param crypted - Encrypt the setup file.
	 * @param agentId - Agent Id as unique identifier for the configuration.
	 * @throws Exception - Throws a general error message.
	 */
	public void saveDefinition(boolean crypted, String agentId) throws Exception {
		// Saves to the file this object was loaded from or copied to, including its manufacturer
		// subdirectory.
		saveDefinition(this.definitionFile, crypted, agentId);
	}
	
	/**
	 * Checks whether the manufacture path exists.
	 * @param agentId - Agent Id as unique identifier for the configuration.
	 * @return True if the manufacturer directory exists.
	 */
	public boolean checkManufacturerPath(String agentId) {
		// The manufacturer is upper-cased exactly as in copyDefinition, so this tests the
		// directory a save would write into. Manufacturer must not be null.
		return new File(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceDefinitionPath() + "/" + this.Manufacturer.toUpperCase()).isDirectory();
	}
	
	/**
	 * Saves this model definition object to a file. 
	 * @param defFile - Filename of the definition file excluding a file path.
	 * @param crypted - Encrypt the setup file.
	 * @param agentId - Agent Id as unique identifier for the configuration.
	 * @throws Exception - Throws a general error message.
	 */
	public void saveDefinition(String defFile, boolean crypted, String agentId) throws Exception {
		OutputStream xmlStream = null;
		// FileOutputStream creates or truncates the file but not its directory. A defFile like
		// "HP/M404" needs an existing "HP" directory, which checkManufacturerPath tests.
		OutputStream outStream = new FileOutputStream(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceDefinitionPath() + "/" 
				+ defFile + "." + defaultDefinitionExt);
		if (crypted) {
			xmlStream = AESFile.encryptOutputStream(outStream, KeyHolder.getDefinitionKey());
        }
		else {
			xmlStream = outStream;
		}
		XMLMapper.toXMLStream(this, xmlStream);
		// The wrapping stream is closed first, so anything it still buffers reaches outStream
		// before the file is closed.
		xmlStream.close();
		outStream.close();
	}
	
	/**
	 * Saves this definition under a new manufacturer and model name.
	 * @param manufacturer - Name of the manufacturer.
	 * @param model - Name of the model.
	 * @param crypted - Encrypt the setup file.
	 * @param agentId - Agent Id as unique identifier for the configuration.
	 * @throws Exception - Throws a general error message.
	 */
	public void copyDefinition(String manufacturer, String model, boolean crypted, String agentId) throws Exception {
		// This changes the names and file of this object itself. Later saves also go to the new
		// "MANUFACTURER/MODEL" file, and the original file stays untouched.
		this.Manufacturer = manufacturer.toUpperCase();
		this.Model = model.toUpperCase();
		// The value is built in the same "MANUFACTURER/MODEL" form that loadDefinition(String,
		// String, boolean, String) builds, so the copy can be loaded by name.
		this.definitionFile = this.Manufacturer + "/" + this.Model;
		saveDefinition(crypted, agentId);
	}
	
	
	/**
	 * Gets the file time of an definition file.
	 * @param defFile - Filename of the configuration file excluding a file path.
	 * @param agentId - Agent Id as unique identifier for the configuration.
	 * @return Date of the file time.
	 */
	protected static Date getDefinitionFileTime(String defFile, String agentId) {
		Date filedate = null;
		File f = new File(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceDefinitionPath() + "/" 
				+ defFile + "." + defaultDefinitionExt);
		// Returns null when the file does not exist. Otherwise returns its last-modified time.
		if (f.exists()) filedate = new Date(f.lastModified());
		return filedate;
	}
	
	
	/**
	 * Gets a list of all known manufacturer directories.
	 * @param agentId - Agent Id as unique identifier for the configuration.
	 * @return List of all manufacturers.
	 */
	public static List<StringValue> getKnownManufacturers(String agentId) {
		final List<StringValue> resultList = new ArrayList<StringValue>();
		final File folder = new File(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceDefinitionPath());
		final FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// Only directories count as manufacturers; .scmf files lying at the top level are
				// not listed.
				if (pathname.isDirectory()) return true;
				return false;
			}
		};
		
		// A missing definition directory yields an empty list.
		if (folder.exists()) {
			for (File path : folder.listFiles(filter)) {
				if (path.isDirectory()) {
					resultList.add(new StringValue(path.getName()));
				}
			}
		}	
		Collections.sort(resultList, new Comparator<StringValue>() {
		    @Override
		    public int compare(StringValue o1, StringValue o2) {
		    	// Plain case-sensitive String order, so upper-case names sort before lower-case
		    	// ones. The equals test gives the same result as compareTo.
		    	if (o1.value.equals(o2.value)) return 0;
		        return o1.value.compareTo(o2.value);
		    }
		});
		return resultList;
	}
	
	/**
	 * Gets a simplified list of all known manufacturers as string.
	 * @param agentId - Agent Id as unique identifier for the configuration.
	 * @return List of all manufacturers.
	 */
	public static List<String> getKnownManufacturersAsString(String agentId) {
		final List<String> resultList = new ArrayList<String>();
		final File folder = new File(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceDefinitionPath());
		final FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) return true;
				return false;
			}
		};
		
		if (folder.exists()) {
			for (File path : folder.listFiles(filter)) {
				if (path.isDirectory()) {
					resultList.add(path.getName());
				}
			}
		}	
		Collections.sort(resultList, new Comparator<String>() {
		    @Override
		    public int compare(String o1, String o2) {
		    	if (o1.equals(o2)) return 0;
		        return o1.compareTo(o2);
		    }
		});
		return resultList;
	}
	
	/**
	 * Gets a list of all known definitions (all manufacturers).
	 * @param agentId - Agent Id as unique identifier for the configuration.
	 * @return List of all models (all manufacturers).
	 */
	public static List<StringValue> getKnownDefinitions(String agentId) {
		final List<StringValue> resultList = new ArrayList<StringValue>();
		final File folder = new File(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceDefinitionPath());
		final FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) return true;
				// The first level keeps manufacturer directories and also .scmf files lying
				// directly in the definition directory. Only one directory level below is
				// searched.
				if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals(ModelDefinition.defaultDefinitionExt)) return true;
				return false;
			}
		};
		final FileFilter filter2 = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals(ModelDefinition.defaultDefinitionExt)) return true;
				return false;
			}
		};
		
		final File[] paths = folder.listFiles(filter);
		// listFiles returns null when the directory is missing or unreadable, and the result is
		// then an empty list.
		if (paths == null) return resultList;
		for (File path : paths) {
			if (path.isFile()) resultList.add(new StringValue(PathUtils.getFileWithoutExtension(path)));
			if (path.isDirectory()) {
				final File folder2 = new File(path.getAbsolutePath());
				for (File path2 : folder2.listFiles(filter2)) {
					// Files in a subdirectory are listed as "DIR/NAME", the same form
					// loadDefinition(String, boolean, String) takes as defFile. Top-level files
					// are listed without a prefix.
					if (path2.isFile()) resultList.add(new StringValue(path.getName() + "/" + PathUtils.getFileWithoutExtension(path2)));
				}
			}
		}	
		Collections.sort(resultList, new Comparator<StringValue>() {
		    @Override
		    public int compare(StringValue o1, StringValue o2) {
		    	if (o1.value.equals(o2.value)) return 0;
		        return o1.value.compareTo(o2.value);
		    }
		});
		return resultList;
	}
	
	/**
	 * Gets a list of all known definitions.
	 * @param manufacturer - Name of the manufacturer.
	 * @param agentId - Agent Id as unique identifier for the configuration.
	 * @return List of all models (manufacturer).
	 */
	public static List<StringValue> getKnownDefinitions(String manufacturer, String agentId) {
		final List<StringValue> resultList = new ArrayList<StringValue>();
		// The manufacturer is used as given and not upper-cased. Names are returned without the
		// manufacturer prefix.
		final File folder = new File(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceDefinitionPath() + "/" + manufacturer);
		if (!folder.isDirectory()) return resultList;
		
		final FileFilter filter2 = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.isFile() && PathUtils.getFileExtension(pathname).equals(ModelDefinition.defaultDefinitionExt)) return true;
				return false;
			}
		};
		
		for (File path : folder.listFiles(filter2)) {
			if (path.isFile()) resultList.add(new StringValue(PathUtils.getFileWithoutExtension(path)));
		}
		Collections.sort(resultList, new Comparator<StringValue>() {
		    @Override
		    public int compare(StringValue o1, StringValue o2) {
		    	if (o1.value.equals(o2.value)) return 0;
		        return o1.value.compareTo(o2.value);
		    }
		});
		return resultList;
	}
	
	/**
	 * Gets the special setting for a Lexmark branded printer.
	 * @return - TRUE printer is identified as Lexmark device.
	 */
	public boolean isLexmarkBrand() {
		// Boolean.parseBoolean yields true only for "true" in any letter case. "yes", "1" or any
		// other text counts as false, and a missing value counts as false too. The other flag
		// getters below follow the same rule.
		if (!StringUtils.isNullOrEmpty(this.lexmarkBrand)) {
			return Boolean.parseBoolean(this.lexmarkBrand);
		}
		else {
			return false;
		}
	}
	
	/**
	 * Gets the special setting whether a toner value 0...100 
	 * must not be transformed to 100-x.
	 * @return - Do not change SNMP value by 100.
	 */
	public boolean isNoChangeBy100() {
		if (!StringUtils.isNullOrEmpty(this.noChangeBy100)) {
			return Boolean.parseBoolean(this.noChangeBy100);
		}
		else {
			return false;
		}
	}
	
	/**
	 * Gets the option whether the toner level on hold should not be updated.
	 * @return - TRUE do not change toner level on hold.
	 */
	public boolean isNoChangeHold() {
		if (!StringUtils.isNullOrEmpty(this.noChangeHold)) {
			return Boolean.parseBoolean(this.noChangeHold);
		}
		else {
			return false;
		}
	}
	
	/**
	 * Gets the option whether the toner level should not be set by alerts.
	 * TRUE = Do not change toner level by alerts.
	 * @return - True do not change toner level by alerts.
	 */
	public boolean isNoLevelByAlert() {
		if (!StringUtils.isNullOrEmpty(this.noLevelByAlert)) {
			return Boolean.parseBoolean(this.noLevelByAlert);
		}
		else {
			return false;
		}
	}
	
	/**
	 * Gets the option whether the toner level should not be 
	 * set by a plausibility check level.
	 * TRUE = Do not use any level plausibility.
	 * @return True = do not use any level plausibility.
	 */
	public boolean isNoLevelPlausi() {
		if (!StringUtils.isNullOrEmpty(this.noLevelPlausi)) {
			return Boolean.parseBoolean(this.noLevelPlausi);
		}
		else {
			return false;
		}
	}
	
	/**
	 * Gets the option whether the toner order level should not be 
	 * set by a plausibility check level
	 * TRUE = do not calculate any level Plausibility.
	 * @return TRUE = do not calculate any level Plausibility.
	 */
	public boolean isNoOrderPlausi() {
		if (!StringUtils.isNullOrEmpty(this.noOrderPlausi)) {
			return Boolean.parseBoolean(this.noOrderPlausi);
		}
		else {
			return false;
		}
	}
	
	/**
	 * Gets the option if no automatic check during discovery should 
	 * set the device as monochrome.
	 * @return TRUE = Don't discover the correct monochrome 
	 * or color device capability.
	 */
	public boolean isNoChangePlausi() {
		if (!StringUtils.isNullOrEmpty(this.noChangePlausi)) {
			return Boolean.parseBoolean(this.noChangePlausi);
		}
		else {
			return false;
		}
	}
	
	/**
	 * Gets the option if the device is identified as a printer only.
	 * TRUE = Device is printer only.
	 * @return TRUE = Device is printer only.
	 */
	public boolean isForcePrinter() {
		if (!StringUtils.isNullOrEmpty(this.forcePrinter)) {
			return Boolean.parseBoolean(this.forcePrinter);
		}
		else {
			return false;
		}
	}
	
	/**
	 * Gets the option if the device is identified as a 
	 * scanner including a serial number.
	 * TRUE = Device is a scanner.
	 * @return TRUE = Device is a scanner.
	 */
	public boolean isScanner() {
		if (!StringUtils.isNullOrEmpty(this.forceScanner)) {
			return Boolean.parseBoolean(this.forceScanner);
		}
		else {
			return false;
		}
	}
	
	/**
	 * Gets the option if the device is identified as a 
	 * scanner without a serial number but with a VBM.
	 * @return TRUE = Scanner without serial number but detected VBM.
	 */
	public boolean isScannerVBM() {
		if (!StringUtils.isNullOrEmpty(this.forceScannerVBM)) {
			return Boolean.parseBoolean(this.forceScannerVBM);
		}
		else {
			return false;
		}
	}
	
	/**
	 * Gets the option about how many supplies should be installed into the device.
	 * @return - Number of supplies installed.
	 */
	public int getExpectedSupplies() {
		if (!StringUtils.isNullOrEmpty(this.expectedSupplies)) {
			// A missing setting gives 0. A non-numeric value throws NumberFormatException.
			return Integer.parseInt(this.expectedSupplies);
		}
		else {
			return 0;
		}
	}
}
