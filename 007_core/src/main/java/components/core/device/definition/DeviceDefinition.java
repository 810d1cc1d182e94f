package components.core.device.definition;

import components.base.cipher.AESFile;
import components.base.mapper.XMLMapper;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.objects.KeyHolder;
import components.core.device.NetworkDevice;
import components.core.manager.AgentManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * JAXB-mapped set of SNMP OID strings for one device model. A load reads the "defaults" file first
 * and then lays the model file over it, so any OID the model file leaves out keeps its default
 * value.
 */
@XmlRootElement
public class DeviceDefinition extends ModelDefinition
{
	/**
	 * Excluded from XML mapping. It is the name stem of the base file that every load starts from,
	 * and the fallback name returned by guessDefinitionFile.
	 */
	@XmlTransient
	public static final String defaultDefinitionFile = "defaults";
	
	public String oidDeviceObjectId;		// OID to get objectId of device
	public String oidDeviceUptime;		// OID to get uptime of device

	public String oidDeviceType;			// OID to get type of device
	public String oidDeviceTypeFallback;	// If the above oid is empty
	public String oidDeviceTypeSanity;		// OID to get type of device (sanity check)
	public String oidDeviceTypeSanity2;		// OID to get type of device (second sanity check)
	
	public String oidDeviceRefIndex;		// OID to get reference index of device
	
	public String oidDeviceIndex;			// OID to get index of device
	public String oidDeviceNumberOfInterfaces;	// OID to get number of interfaces the device has
	
	public String oidDeviceInterfaceType;		// OID to get interface type of device
	public String oidDeviceInterfaceIndexIp;	// OID to get index of interface (IP)
	public String oidDeviceInterfaceOpState;	// OID to get interface OpState of device
	public String oidDeviceInterfaceAdminState;	// OID to get interface AdminState of device
	
	public String oidGeneralLocale;			// OID to get print locale
	public String oidLocaleCharset;
	public String oidConsoleLocale;			// OID for console language
	public String oidLocaleLanguage;

	public String oidDeviceState;			// OID to get state of device
	public String oidPrtDisplayLines;		// OID to get display lines
	public String oidPrtDisplayChars;		// OID to get display chars
	public String oidPrtDisplayBuffer;		// OID to get display buffer
	
	public String oidPrtGeneralPrinterName;	// OID to get Printer name
	public String oidPrtTechnologie;		// OID to get Printer technologie
	public String oidPrtCounterUnit;		// OID to get Printer counter type
	public String oidPrtPowerCount;			// OID to get Printer power count
	public String oidPrtCurrentOperator;	// OID to get Printer operator
	public String oidPrtServicePerson;		// OID to get Printer service person
	public String oidPrtNoProcessColors;	// OID to get number of CMYK toner
	public String oidPrtNoSpotColors;		// OID to get number of spot-colors toner

	public String oidCoverDescription;		// OID to get description of cover
	public String oidCoverState;			// OID to get state of cover
	
	
	public String oidInputTrayType;		// OID to get type of InputTray
	public String oidInputTrayMaxLevel;	// OID to get MaxLevel
	public String oidInputTrayLevel;		// OID to get Level

	public String oidInputTrayName;		// OID to get Name of InputTray
	public String oidInputTrayDescription;	// OID to get Description of InputTray
	public String oidInputTrayMediaType;	// OID to get MediaType of InputTray
	public String oidInputTrayMediaColor;	// 	OID to get MediaColor of InputTray
	public String oidInputTrayMediaName;	// OID to get MediaName of InputTray
	public String oidInputTrayStatus;		// OID to get Status of InputTray
	public String oidInputTrayCapacityUnit;	// OID to get CapacityUnit of InputTray

	public String oidInputTrayVendorName;	// OID to get VendorName of InputTray
	public String oidInputTrayModel;		// OID to get Model of InputTray
	public String oidInputTrayVersion;		// OID to get Version of InputTray
	public String oidInputTraySerialNo;		// OID to get SerialNo of InputTray

	public String oidInputTrayDimUnit;		// OID to get DimUnit of InputTray
	public String oidInputTrayDimMaxX;		// OID to get MaxX of InputTray
	public String oidInputTrayDimMaxY;		// OID to get MaxY of InputTray
	public String oidInputTrayDimChoosenX;	// OID to get ChoosenX of InputTray
	public String oidInputTrayDimChoosenY;	// OID to get ChoosenY of InputTray


	public String oidOutputTrayType;		// OID to get type of OutputTray
	public String oidOutputTrayMaxLevel;	// OID to get MaxLevel
	public String oidOutputTrayLevel;		// OID to get Level

	public String oidOutputTrayName;		// OID to get Name of OutputTray
	public String oidOutputTrayStatus;		// OID to get Status of OutputTray
	public String oidOutputTrayDescription;	// OID to get Description of OutputTray

	public String oidOutputTrayStackingOrder;			// OID to get StackingOrder of OutputTray
	public String oidOutputTrayDeliveryOrientation;		// OID to get DeliveryOrientation of OutputTray

	public String oidOutputTrayCapacityUnit;			// OID to get CapacityUnit of OutputTray
	public String oidOutputTrayVendorName;				// OID to get VendorName of OutputTray
	public String oidOutputTrayModel;					// OID to get Model of OutputTray
	public String oidOutputTrayVersion;					// OID to get Version of OutputTray
	public String oidOutputTraySerialNo;				// OID to get SerialNo of OutputTray

	public String oidOutputTrayDimUnit;					// OID to get DimUnit of OutputTray
	public String oidOutputTrayDimMaxX;					// OID to get MaxX of OutputTray
	public String oidOutputTrayDimMaxY;					// OID to get MaxY of OutputTray
	public String oidOutputTrayDimMinX;					// OID to get MinX of OutputTray
	public String oidOutputTrayDimMinY;					// OID to get MinY of OutputTray


	public String oidKyoLocalAgent;				// OID to get Kyocera LocalAgent boolean
	public String oidKyoLocalAgentVersion;		// OID to get Kyocera LocalAgent Version
	public String oidKyoLocalAgentDevices;		// OID to get Kyocera LocalAgent Devices
	public String oidKyoLocalAgentDeviceIndex;	// OID to get Kyocera LocalAgent Device Index

	public String valueDeviceTypePrinter;			// Result value for printer

	
//***********************************************************
// Methods
//***********************************************************
	/**
	 * needsReload tests if the externally guessed filename needs a reload from disk 
	 * 
	 * @return true if the definition file or its timestamp changed
	 */
	public boolean needsReload(String manufacturer, String model, String agentId)
	{
		// Guess file name
		String defFile = guessDefinitionFile(manufacturer, model, agentId);
		// Definition file changes ? => return true
		if(!definitionFile.equals(defFile))
			return true;
		// The same definition changes -> Compare timestamp
		if(definitionFileDate.getTime() != getDefinitionFileTime(definitionFile, agentId).getTime())
			return true;
		// Reached only when the guessed name is unchanged and the file time matches to the
		// millisecond. A file time that moved backwards also counts as a change above.
		return false;
	}

	/**
	 * Overload for an explicit file name. It compares timestamps only, not names, and forces a
	 * reload whenever either date is unavailable.
	 */
	public boolean needsReload(String defFile, String agentId)
	{
		// With no stored date there is nothing to compare against, so the file is reloaded.
		if(definitionFileDate == null)
			return true;
		// A null file time forces a reload and keeps the comparison below from dereferencing null.
		if(getDefinitionFileTime(defFile, agentId) == null)
			return true;
		// Compare timestamp
		if(definitionFileDate.getTime() != getDefinitionFileTime(defFile, agentId).getTime())
			return true;
		return false;
	}
	
	
//***********************************************************
// Static functions
//***********************************************************
	/**
	 * LoadDefinition loads an device definition file from DeviceDefinitionPath
	 *  
	 * @return DeviceDefinition
	 */
	public static DeviceDefinition loadDefinition(String manufacturer, String model, boolean crypted, String agentId) throws Exception
	{
		// Guess file name
		String defFile = guessDefinitionFile(manufacturer, model, agentId);
		// Returns the guessed name in definitionFile, so a later needsReload with the same
		// manufacturer and model compares against it.
		return loadDefinition(defFile, crypted, agentId);
	}

	public static DeviceDefinition loadDefinition(String defFile, boolean crypted, String agentId) throws Exception
	{
		// The defaults are loaded even when defFile does not exist. FileNotFoundException is
		// thrown if the defaults file itself is missing, so every load fails without it.
		DeviceDefinition def = loadDefaultDefinition(crypted, agentId);
		
		// A missing model file is not an error. The defaults alone are returned, still named
		// "defaults".
		if(new File(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceDefinitionPath() + '/' + defFile + '.' + defaultDefinitionExt).exists())
		{
			InputStream xmlStream = null;
	        InputStream inStream = new FileInputStream( AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceDefinitionPath() + '/' + defFile + '.' + defaultDefinitionExt );
			
	        
	    	if(crypted)
	    	{
	    		// crypted has to match how the file was written; saveDefinition encrypts with the
	    		// same definition key.
	    		xmlStream = AESFile.decryptInputStream(inStream, KeyHolder.getDefinitionKey());
	    	}
	    	else
	    	{
	    		xmlStream = inStream;
	    	}

	    	// def is passed in so the values from the model file override the defaults field by
	    	// field.
	    	def = XMLMapper.updateFromXMLStream(xmlStream, def);
			// In the unencrypted case both variables hold the same FileInputStream, and closing it
			// a second time has no effect.
			xmlStream.close();
	    	inStream.close();

	    	// Set after the overlay so needsReload can later compare the name and the file time.
	    	def.definitionFile = defFile;
			def.definitionFileDate = getDefinitionFileTime(def.definitionFile, agentId);
			// When the runtime flag is set, the toner serial OID becomes an empty string. This
			// happens only when a model file was found; a defaults-only result keeps the value
			// from the defaults file.
			if(RuntimeUtils.getInstance().blankTonerSerialOID)
			{
				def.oidTonerSerial = "";
			}	
	    	
		}
    	return def;
	}

	/**
	 * Reads only the base file and stamps it with the name "defaults" and that file's time.
	 */
	public static DeviceDefinition loadDefaultDefinition(boolean crypted, String agentId) throws Exception
	{
		InputStream xmlStream = null;
        InputStream inStream = new FileInputStream( AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceDefinitionPath() + '/' + defaultDefinitionFile + '.' + defaultDefinitionExt );
        
		
		if(crypted)
		{
			xmlStream = AESFile.decryptInputStream(inStream, KeyHolder.getDefinitionKey());
		}
		else
		{
			xmlStream = inStream;
		}

		DeviceDefinition def = XMLMapper.fromXMLStream(xmlStream, DeviceDefinition.class);
		xmlStream.close();
		inStream.close();

		def.definitionFile = defaultDefinitionFile;
		def.definitionFileDate = getDefinitionFileTime(def.definitionFile, agentId);
		return def;
	}

	/**
	 * Stream variant. It closes the caller's stream and does not set definitionFile or
	 * definitionFileDate. Unlike the file variant, it does apply the toner serial flag.
	 */
	public static DeviceDefinition loadDefaultDefinition(InputStream inStream, boolean crypted) throws Exception
	{
		InputStream xmlStream = null;
		
		if(crypted)
		{
			xmlStream = AESFile.decryptInputStream(inStream, KeyHolder.getDefinitionKey());
		}
		else
		{
			xmlStream = inStream;
		}

		DeviceDefinition def = XMLMapper.fromXMLStream(xmlStream, DeviceDefinition.class);
		xmlStream.close();
		inStream.close();

		if(RuntimeUtils.getInstance().blankTonerSerialOID)
		{
			def.oidTonerSerial = "";
		}
		return def;
	}

	/**
	 * GetDefinitionFileName returns the device definition file name which is specified in
	 * the printDevice object of the device.
	 * 
	 * @param device
	 * @return
	 */
	public static String getDefinitionFileName(NetworkDevice device, String agentId)
	{
		// device.manufacturer and device.model must be non-null, or toUpperCase throws.
		String definitionFile = "";

		// Uppercase case manufacturer and model
		String umanufacturer = device.manufacturer.toUpperCase();
		String umodel = device.model.toUpperCase();
		
		// Guess device file if there is no print device or it is set to auto
		if(device.printDevice == null)
			definitionFile = guessDefinitionFile(umanufacturer, umodel, agentId);
		else if(device.printDevice.deviceDefinitionFile.equals("auto"))
			definitionFile = guessDefinitionFile(umanufacturer, umodel, agentId);
		else
			definitionFile = device.printDevice.deviceDefinitionFile.toUpperCase();
		
		// An explicit file name is upper-cased, e.g. "acme/model 1" becomes "ACME/MODEL 1". The
		// file on disk must be named in upper case wherever names are case-sensitive.
		return definitionFile;
	}

	/**
	 * GetDefinitionFileName returns the device definition file name which is specified in
	 * the printDevice object of the device.
	 * 
	 * @param device
	 * @return
	 */
	public static String getDefinitionFileName(String manufacturer, String model, NetworkDevice device, String agentId)
	{
		String definitionFile = "";

		// Not upper-cased here. guessDefinitionFile upper-cases both itself and tolerates a null
		// or empty manufacturer, so this overload accepts null values.
		String umanufacturer = manufacturer;
		String umodel = model;
		
		// Guess device file if there is no print device or it is set to auto
		if(device.printDevice == null)
			definitionFile = guessDefinitionFile(umanufacturer, umodel, agentId);
		else if(device.printDevice.deviceDefinitionFile.equals("auto"))
			definitionFile = guessDefinitionFile(umanufacturer, umodel, agentId);
		else
			definitionFile = device.printDevice.deviceDefinitionFile.toUpperCase();
		
		return definitionFile;
	}

	/**
	 * GetDefinitionFileName returns the device definition file name guessed from
	 * manufacturer and model.
	 * 
	 * @param manufacturer
	 * @param model
	 * @return
	 */
	public static String getDefinitionFileName(String manufacturer, String model, String agentId)
	{
		String definitionFile = "";

		// Uppercase case manufacturer and model
		String umanufacturer = manufacturer.toUpperCase();
		String umodel = model.toUpperCase();
		
		// guessDefinitionFile upper-cases again, so the only effect of the conversion above is
		// that a null manufacturer or model throws here.
		definitionFile = guessDefinitionFile(umanufacturer, umodel, agentId);
		
		return definitionFile;
	}

	
	/**
	 * GuessDefinitionFile returns the appropiate device definition file from a manufacturer AND a model name 
	 * 
	 * @param  manufacturer
	 * 
	 * @param  model
	 * 
	 * @return defaults if nothing was found
	 */
	protected static String guessDefinitionFile(String manufacturer, String model, String agentId)
	{
		// Without a manufacturer there is no folder to search.
		if(StringUtils.isNullOrEmpty(manufacturer))
			return defaultDefinitionFile;
		
		// First get the files in scmf folder
		String path = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceDefinitionPath() + '/' + manufacturer.toUpperCase();
		// With an empty model only GENERIC is tried.
		if(!StringUtils.isNullOrEmpty(model))
		{
			// Split model because of Kyocera's with 
			// e.g.: model = TASKALFA 3051CI
			// => TASKALFA 3051 CI
			// => file = TASKALFA 3051.default ?
			String[] modelSplit = model.toUpperCase().split("\\s");
			
			// Start last split (e.g. ci) ... build filename with 1 split... build filename with 2 splits ...
			for (int i = modelSplit.length-1; i >= 0; i--)
			{
				String filename = "";
				for(int p=0;p<=i;p++)
				{
					filename += modelSplit[p] + " ";
				}
				filename = filename.trim();
				
				File exists = new File(path + '/' + filename + '.' + defaultDefinitionExt);
				if(exists.exists())
				{
					// The name is relative to the definition path and has no extension, e.g.
					// "ACME/ABC 3051". loadDefinition adds the path and the extension.
					return manufacturer.toUpperCase() + "/" + filename;
				}
			}
		}
		// Check if we have a generic definition file
		File exists = new File(path + '/' + "GENERIC." + defaultDefinitionExt);
		// Per-manufacturer fallback, used when no model prefix matched.
		if(exists.exists())
		{
			return manufacturer.toUpperCase() + "/" + "GENERIC";
		}

		
		return defaultDefinitionFile;
	}


	/**
	 * Writes back to the loaded name, which is "defaults" if no model file existed at load time.
	 */
	@Override
	public void saveDefinition(boolean crypted, String agentId) throws Exception
	{
		saveDefinition(definitionFile, crypted, agentId);
	}

	@Override
	public void saveDefinition(String defFile, boolean crypted, String agentId) throws Exception
	{
		OutputStream xmlStream = null;
        // Overwrites any existing file. defFile is a relative name without extension, built the
        // same way as when loading.
        OutputStream outStream = new FileOutputStream( AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceDefinitionPath() + '/' + defFile + '.' + defaultDefinitionExt );
		
		
		if(crypted)
		{
			xmlStream = AESFile.encryptOutputStream(outStream, KeyHolder.getDefinitionKey());
		}
		else
		{
			xmlStream = outStream;
		}

		XMLMapper.toXMLStream(this, xmlStream);

		// The wrapping stream is closed first so anything it still buffers reaches outStream
		// before that stream is closed.
		xmlStream.close();
		outStream.close();
	}

}
