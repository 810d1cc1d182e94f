package components.agent.handler;

import components.agent.manager.AgentManager;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.ZipUtils;
import components.common.objects.StringValue;
import components.core.device.NetworkDevice;
import components.core.device.definition.CustomTonerLevel;
import components.core.device.definition.DeviceCapabilities;
import components.core.device.definition.DeviceDefinition;
import components.core.device.definition.FirmwareCleanup;
import components.core.device.definition.ManufacturerCleanup;
import components.core.device.definition.ModelCleanup;
import components.core.device.definition.ModelDefinition;
import components.core.device.definition.SupplyCleanup;
import components.core.device.definition.TCountersDefinition;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IDefinitionHandler;
import components.core.locale.ThreadLocalizer;
import components.core.snmp.DeviceWalker;
import components.snmp.SnmpPDU;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

public class DefinitionHandler implements IDefinitionHandler {

	/**
	 * Agent ID for this DefinitionHandler instance.
	 */
	protected String agentId;

	/**
	 * These stay null if their definition never loaded.
	 */
	private ModelCleanup modelCleaner;
	private ManufacturerCleanup manufacturerCleaner;
	private FirmwareCleanup firmwareCleaner;
	private SupplyCleanup supplyCleaner;

	/**
	 * Private constructor, instances are created by getNewInstance.
	 *
	 */
	private DefinitionHandler() {
	}

	/**
	 * Use Crypto Definitions.
	 */
	private final boolean enableCrypt = true;

	/**
	 * If the definitions are currently available and loaded.
	 */
	private boolean definitionsAvailable = false;

	/**
	 * Returns a new instance of a DefinitionHandler.
	 * 
	 * @param agentId Agent ID for this DefinitionHandler instance.
	 * @return IDefinitionHandler instance.
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	public static IDefinitionHandler getNewInstance(String agentId) throws XMLStreamException, IOException {
		DefinitionHandler instance = new DefinitionHandler();
		instance.agentId = agentId;
		// Definitions are loaded before the instance is handed out. Load failures do not stop
		// construction; they only clear isDefinitionsAvailable.
		instance.loadDefinitions();
		return (IDefinitionHandler) instance;
	}

	/**
	 * Loads and initializes all required Definitions.
	 * 
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	@Override
	public void loadDefinitions() throws XMLStreamException, IOException {
		// The flag is set first and cleared by any failed load, so it stays true only when all
		// four loads succeed. Each failure is logged and swallowed, and the field keeps its
		// previous value, which is null after construction.
		definitionsAvailable = true;
		try {
			modelCleaner = ModelCleanup.loadDefinition(agentId);
		} catch (Exception e) {
			LogManager.logger.getLog().warning("Unable to load ModelCleanup Definition for Agent: " + agentId);
			definitionsAvailable = false;
		}
		try {
			manufacturerCleaner = ManufacturerCleanup.loadDefinition(agentId);
		} catch (Exception e) {
			LogManager.logger.getLog().warning("Unable to load ManufacturerCleanup Definition for Agent: " + agentId);
			definitionsAvailable = false;
		}
		try {
			firmwareCleaner = FirmwareCleanup.loadDefinition(agentId);
		} catch (Exception e) {
			LogManager.logger.getLog().warning("Unable to load FirmwareCleanup Definition for Agent: " + agentId);
			definitionsAvailable = false;
		}
		try {
			supplyCleaner = SupplyCleanup.loadDefinition(agentId);
		} catch (Exception e) {
			LogManager.logger.getLog().warning("Unable to load SupplyCleanup Definition for Agent: " + agentId);
			definitionsAvailable = false;
		}
	}

	/**
	 * Returns true, if the Definition-data is available for this DefinitionHandler.
	 * 
	 * @return true or false.
	 */
	public synchronized boolean isDefinitionsAvailable() {
		return definitionsAvailable;
	}

	/**
	 * Gets a list of known Manufacturers.
	 * 
	 * @return List of StringValue objects.
	 */
	@Override
	public List<StringValue> getManufacturers() {
		return ModelDefinition.getKnownManufacturers(agentId);
	}

	/**
	 * Checks if the given Manufacturer is known.
	 * 
	 * @param manufacturer
	 * @return True, if the upper-cased Manufacturer is available in definitions.
	 */
	public boolean isKnownManufacturer(String manufacturer) {
		// The manufacturer must be non-null, and it is compared in upper case.
		return ModelDefinition.getKnownManufacturersAsString(agentId).contains(manufacturer.toUpperCase());
	}

	/**
	 * Gets a list of known Device-Models for the given Manufacturer.
	 * 
	 * @param manufacturer Manufacturer as String.
	 * @return List of StringValue objects.
	 */
	@Override
	public List<StringValue> getModels(String manufacturer) {
		return ModelDefinition.getKnownDefinitions(manufacturer.toUpperCase(), agentId);
	}

	/**
	 * Gets a Definition-Set for the given Device-Model.
	 * 
	 * @param manufacturer Manufacturer as String.
	 * @param model        Model as String.
	 * @return ModelDefinition object.
	 */
	@Override
	public ModelDefinition getDefinition(String manufacturer, String model) {
		try {
			return ModelDefinition.loadDefinition(manufacturer, model, true, agentId);
		} catch (Exception e) {
			// A failure is passed to the error handler and reported to the caller as null.
			AgentErrorHandler.handleException(e);
		}
		return null;
	}

	/**
	 * Walks the Device at the given host according to the given MIB.
	 * 
	 * @param hostIp         Host IP for this Device.
	 * @param capabilities   DeviceCapabilities to test.
	 * @param customOid      Custom OID to walk, or null.
	 * @param byGUI          True, if called by GUI request.
	 * @return DeviceWalker object, or null if the Device could not be walked.
	 * @throws Exception
	 */
	@Override
	public DeviceWalker mibWalk(String hostIp, DeviceCapabilities capabilities, String customOid, boolean byGUI)
			throws Exception {
		// Version and vendor come from the first entry of the runtime package list, so that list
		// must not be empty.
		DeviceWalker walker = new DeviceWalker(hostIp, agentId,
				RuntimeUtils.getInstance().packages.get(0).implementationVersion,
				RuntimeUtils.getInstance().packages.get(0).specificationVendor);
		walker.setCapabilities(capabilities);

		// A failed scan throws a localized error only for GUI calls; other callers get null.
		if (walker.scanMibs(customOid, null, null) == true) {
			return walker;
		} else if (byGUI) {
			throw new Exception(ThreadLocalizer.getRestLocalizer().deviceNotReachable);
		}
		return null;
	}

	/**
	 * Walks the given Device according to the given MIB.
	 * 
	 * @param device         NetworkDevice object as the base for the MIB-Walk.
	 * @param capabilities   DeviceCapabilities to test.
	 * @param customOid      Custom OID to walk, or null.
	 * @param byGUI          True, if called by GUI request.
	 * @return DeviceWalker object, or null if the Device could not be walked.
	 * @throws Exception
	 */
	@Override
	public DeviceWalker mibWalk(NetworkDevice device, DeviceCapabilities capabilities, String customOid,
			boolean byGUI) throws Exception {
		List<SnmpPDU> privateExtraPDUs = null;
		List<SnmpPDU> privateExtraSinglePDUs = null;

		// Manufacturers other than these two leave both extra lists null. A null manufacturer
		// throws here.
		switch (device.manufacturer.toUpperCase()) {
		case "XEROX": {
			// The single Xerox PDU has its root set one level above its starting OID.
			SnmpPDU pdu = new SnmpPDU("private.enterprises.253.8.53.13.2.1.6.2");
			pdu.setRootOid("private.enterprises.253.8.53.13.2.1.6");
			privateExtraPDUs = new ArrayList<SnmpPDU>();
			privateExtraPDUs.add(pdu);
			break;
		}

		case "SHARP":
			privateExtraSinglePDUs = new ArrayList<SnmpPDU>();
			// This adds 2 × 20 × 3 × 31 = 3720 OIDs, each with itself as its root.
			for (int a = 3; a <= 4; a++) {
				for (int b = 1; b <= 20; b++) {
					for (int c = 4; c <= 6; c++) {
						for (int d = 50; d <= 80; d++) {
							String sharpOid = "private.enterprises.2385.1.1.19.2.1." + a + "." + b + "." + c + "." + d;
							SnmpPDU pdu = new SnmpPDU(sharpOid);
							pdu.setRootOid(sharpOid);
							privateExtraSinglePDUs.add(pdu);
						}
					}
				}
			}
			break;

		}

		DeviceWalker walker = new DeviceWalker(device, agentId,
				RuntimeUtils.getInstance().packages.get(0).implementationVersion,
				RuntimeUtils.getInstance().packages.get(0).specificationVendor);
		walker.setCapabilities(capabilities);

		if (walker.scanMibs(customOid, privateExtraPDUs, privateExtraSinglePDUs) == true) {
			return walker;
		} else if (byGUI) {
			throw new Exception(ThreadLocalizer.getRestLocalizer().deviceNotReachable);
		}
		return null;
	}

	/**
	 * Returns a ModelCleanup Definition.
	 * 
	 * @return ModelCleanup Definition.
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	public synchronized ModelCleanup getModelCleaner() throws XMLStreamException, IOException {
		// Returns null when this definition failed to load. Otherwise the stored definition is
		// asked for its newest version.
		if (modelCleaner != null) {
			return modelCleaner.getNewestDefinition(agentId);
		} else {
			return modelCleaner;
		}
	}

	/**
	 * Returns a SupplyCleanup Definition.
	 * 
	 * @return SupplyCleanup Definition.
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	public synchronized SupplyCleanup getSupplyCleaner() throws XMLStreamException, IOException {
		// Same null rule as getModelCleaner.
		if (supplyCleaner != null) {
			return supplyCleaner.getNewestDefinition(agentId);
		} else {
			return supplyCleaner;
		}
	}

	/**
	 * Returns a ManufacturerCleanup Definition.
	 * 
	 * @return ManufacturerCleanup Definition.
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	public synchronized ManufacturerCleanup getManufacturerCleaner() throws XMLStreamException, IOException {
		// Same null rule as getModelCleaner.
		if (manufacturerCleaner != null) {
			return manufacturerCleaner.getNewestDefinition(agentId);
		} else {
			return manufacturerCleaner;
		}
	}

	/**
	 * Returns a FirmwareCleanup Definition.
	 * 
	 * @return FirmwareCleanup Definition.
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	public synchronized FirmwareCleanup getFirmwareCleaner() throws XMLStreamException, IOException {
		// Same null rule as getModelCleaner.
		if (firmwareCleaner != null) {
			return firmwareCleaner.getNewestDefinition(agentId);
		} else {
			return firmwareCleaner;
		}
	}

	/**
	 * Returns whether Crypto Definitions are used.
	 * 
	 * @return boolean for the mode.
	 */
	@Override
	public boolean isEnableCrypt() {
		return enableCrypt;
	}

	/**
	 * Imports the given model definition file.
	 * 
	 * @param fileName File name of the file to import.
	 * @param filePath The filesystem path where this file is located.
	 * @param keepTime If true and supported by FileSystem keep the last Modified
	 *                 time of the Definition-File.
	 * @throws Exception
	 */
	@Override
	public void importModelFile(String fileName, String filePath, boolean keepTime) throws Exception {
		String archive = filePath + "/" + fileName;
		// The extension match is case-insensitive.
		switch (PathUtils.getFileExtension(fileName).toLowerCase()) {
		case "scmf":
			ModelDefinition md;
			try (InputStream stream = new FileInputStream(archive);) {
				md = ModelDefinition.loadDefinition(stream, true);
			}

			// Manufacturer and model are upper-cased, matching the upper-cased names that
			// isKnownManufacturer and getModels look up.
			md.Manufacturer = md.Manufacturer.toUpperCase();
			md.Model = md.Model.toUpperCase();
			md.definitionFile = md.Manufacturer + "/" + md.Model;
			/**
			 * Removes empty tonerLevelTranslation elements and empty lists before saving.
			 */
			for (CustomTonerLevel l : md.customTonerLevels) {
				if (l.tonerLevelTranslation.size() == 0) {
					l.tonerLevelTranslation = null;
				}
			}
			// Empty lists are stored as null.
			if (md.customTonerLevels.size() == 0) {
				md.customTonerLevels = null;
			}
			if (md.customLevelAlerts.size() == 0) {
				md.customLevelAlerts = null;
			}
			// Nothing is saved when checkManufacturerPath returns false, and the import ends
			// without an error.
			if (md.checkManufacturerPath(agentId)) {
				md.saveDefinition(true, agentId);
			}
			break;
		case "scmp":
			// The package is only extracted if the device definition directory already exists.
			if (checkDefinitionPath()) {
				ZipUtils.unzipArchive(archive, AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig()
						.getDeviceDefinitionPath() + "/", keepTime);
			}
			break;
		// Other extensions are ignored silently.
		default:
		}
	}

	/**
	 * Validates the given definitionpath and removes all invalid or corrupted
	 * Definition-Files.
	 * 
	 * @param path           String with path to check.
	 * @param cleanInvalid   If true, removes all invalid Definition- files, files
	 *                       with wrong extension.
	 * @param cleanCorrupted If true, removes all corrupted Definition-files, files
	 *                       with correct extension, but not xml-readable.
	 * @param logger         Logger object to send log-output to, or null.
	 * @return Count of detected corrupted Files.
	 */
	public static int validateDefinitionPath(String path, boolean cleanInvalid, boolean cleanCorrupted, Logger logger) {
		int result = 0;
		try {
			if (logger == null) {
				logger = LogManager.logger.getLog();
			}
			// One stream variable is reused for all files. It is reset to null after a successful
			// load, so the catch only closes a stream left open by a failed load.
			FileInputStream in = null;
			for (String defFile : FileUtils.getFiles(path, null, null)) {
				try {
					boolean match = false;
					// A file counts as a definition only if it ends in .scmf or .scec. Only these
					// are parsed, and a parse failure falls into the catch below, where it is
					// counted as corrupted.
					match |= defFile.toLowerCase().endsWith(".scmf");
					match |= defFile.toLowerCase().endsWith(".scec");
					if (match) {
						in = new FileInputStream(defFile);
						// defaults.scmf shares the .scmf extension but is loaded as the default
						// definition rather than as a model definition.
						if (FileUtils.getFileName(defFile).equalsIgnoreCase("defaults.scmf")) {
							DeviceDefinition.loadDefaultDefinition(in, true);
						} else if (defFile.toLowerCase().endsWith(".scec")) {
							TCountersDefinition.loadDefinition(in, false);
						} else {
							ModelDefinition.loadDefinition(in, true);
						}
						in.close();
						in = null;
					}
					// The flag keeps its value from above, so .nfo and .xml files are accepted
					// without parsing, and any other extension is reported as invalid.
					match |= defFile.toLowerCase().endsWith(".nfo");
					match |= defFile.toLowerCase().endsWith(".xml");
					if (!match) {
						logger.warning("Detected invalid File: " + defFile + " in definitionpath");
						if (cleanInvalid) {
							FileUtils.delete(defFile);
							logger.warning("Removed invalid File: " + defFile + " from definitionpath");
						}
					}
				} catch (Exception e) {
					// Every exception raised while checking one file increments the returned
					// count, and the loop then carries on with the next file.
					result++;
					if (in != null) {
						in.close();
						logger.warning("Detected corrupted File: " + defFile + " in definitionpath");
					}
					if (cleanCorrupted) {
						FileUtils.delete(defFile);
						logger.warning("Removed corrupted File: " + defFile + " from definitionpath");
					}
				}
			}
		} catch (IOException e) {
			ErrorHandler.handleException(e);
		}
		return result;
	}

	/**
	 * Checks if the given path for device definitions exists.
	 * 
	 * @return True, if the path is valid.
	 */
	public boolean checkDefinitionPath() {
		return new File(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceDefinitionPath())
				.isDirectory();
	}

}
