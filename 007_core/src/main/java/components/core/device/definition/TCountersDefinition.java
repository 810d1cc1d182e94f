/*
 * Holds the counter list for one device model plus its manufacturer and model attributes. It is
 * stored as XML with extension "scec" under the agent's device definition directory, optionally
 * AES-encrypted with the definition key. Definition names are relative paths without extension,
 * such as "MAKER/MODEL". guessDefinitionFile finds one by trying ever shorter model prefixes, then
 * a GENERIC file. Loading by name records the file date, so needsReload can compare it with the
 * file on disk later.
 */
package components.core.device.definition;

import components.base.cipher.AESFile;
import components.base.mapper.XMLMapper;
import components.base.utils.StringUtils;
import components.common.objects.KeyHolder;
import components.core.device.NetworkDevice;
import components.core.device.TCounter;
import components.core.manager.AgentManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class TCountersDefinition {
	/**
	 * Relative name without extension. Only the name-based loadDefinition sets it, and
	 * saveDefinition(boolean, String) writes back to it.
	 */
	@XmlTransient
	public String definitionFile;
	@XmlTransient
	public Date definitionFileDate;
	@XmlTransient
	public static String defaultDefinitionExt = "scec";

	@XmlAttribute(name = "Manufacturer")
	public String Manufacturer;
	@XmlAttribute(name = "Model")
	public String Model;
	@XmlAttribute(name = "Verified")
	public String Verified;
	@XmlAttribute(name = "Version")
	public String Version;
	@XmlAttribute(name = "AgentVersion")
	public String AgentVersion = "2.0";

	@XmlElement(name = "tCounter")
	public List<TCounter> tCounters = new ArrayList<>();

	public static TCountersDefinition loadDefinition(String defFile, boolean crypted, String agentId) throws Exception {
		InputStream inStream = null;
		InputStream xmlStream = null;
		inStream = new FileInputStream(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceDefinitionPath() + "/" + defFile + "." + defaultDefinitionExt);
		if (crypted) {
			xmlStream = AESFile.decryptInputStream(inStream, KeyHolder.getDefinitionKey());
		} else {
			xmlStream = inStream;
		}
		TCountersDefinition def = XMLMapper.fromXMLStream(xmlStream, TCountersDefinition.class);
		def.definitionFile = defFile;
		// The date is read from disk after parsing, by a second path lookup.
		def.definitionFileDate = getDefinitionFileTime(def.definitionFile, agentId);

		xmlStream.close();
		inStream.close();
		
		return def;
	}
	
	/**
	 * Reads from any stream. definitionFile and definitionFileDate stay null, so needsReload
	 * returns true for such an instance.
	 */
	public static TCountersDefinition loadDefinition(InputStream inStream, boolean crypted) throws Exception {
		InputStream xmlStream = null;
		if (crypted) {
			xmlStream = AESFile.decryptInputStream(inStream, KeyHolder.getDefinitionKey());
		} else {
			xmlStream = inStream;
		}
		TCountersDefinition def = XMLMapper.fromXMLStream(xmlStream, TCountersDefinition.class);

		xmlStream.close();
		inStream.close();
		
		return def;
	}

	/**
	 * Reports true when no date was recorded, when the file is gone, or when its millisecond time
	 * differs in either direction. A replaced file that is older than the loaded one also triggers
	 * a reload.
	 */
	public boolean needsReload(String defFile, String agentId) {
		if (this.definitionFileDate == null) return true;
		if (getDefinitionFileTime(defFile, agentId) == null) return true;
		if (this.definitionFileDate.getTime() != getDefinitionFileTime(defFile, agentId).getTime()) return true;
		return false;
	}

	protected static Date getDefinitionFileTime(String defFile, String agentId) {
		Date filedate = null;

		File f = new File(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceDefinitionPath() + "/" + defFile + "." + defaultDefinitionExt);
		// A missing file yields null, which callers treat as needing a reload.
		if (f.exists()) filedate = new Date(f.lastModified());
		
		return filedate;
	}
	
	public void saveDefinition(boolean crypted, String agentId) throws Exception {
		saveDefinition(this.definitionFile, crypted, agentId);
	}
	
	public void saveDefinition(String defFile, boolean crypted, String agentId) throws Exception {
		OutputStream xmlStream = null;
		// The manufacturer subdirectory in defFile must already exist, or FileOutputStream throws.
		OutputStream outStream = new FileOutputStream(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceDefinitionPath() + "/" + defFile + "." + defaultDefinitionExt);
		if (crypted) {
			xmlStream =AESFile.encryptOutputStream(outStream, KeyHolder.getDefinitionKey());
		} else {
			xmlStream = outStream;
		}
		XMLMapper.toXMLStream(this, xmlStream);

		xmlStream.close();
		outStream.close();
	}

	/**
	 * Uses the device's own manufacturer and model. An explicit definition name other than "auto"
	 * is accepted only if its file exists; otherwise the result is "", with no guessing.
	 */
	public static String getDefinitionFileName(NetworkDevice device, String agentId) {
		String definitionFile = "";
		String umanufacturer = device.manufacturer.toUpperCase();
		String umodel = device.model.toUpperCase();

		if (device.printDevice == null) {
			definitionFile = guessDefinitionFile(umanufacturer, umodel, agentId);
		} else {
			if (device.printDevice.deviceDefinitionFile.equals("auto")) {
				definitionFile = guessDefinitionFile(umanufacturer, umodel, agentId);
			} else {
				definitionFile = device.printDevice.deviceDefinitionFile.toUpperCase();
				String path = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceDefinitionPath();
				File exists = new File(path + "/" + definitionFile + "." + TCountersDefinition.defaultDefinitionExt);
				if (!exists.exists()) definitionFile = "";
			}
		}
		return definitionFile;
	}
	
	/**
	 * Unlike the device-only variant, a missing explicit file falls back to guessing. Manufacturer
	 * and model are passed as given, since guessDefinitionFile uppercases them itself.
	 */
	public static String getDefinitionFileName(String manufacturer, String model, NetworkDevice device, String agentId) {
		String definitionFile = "";
		String umanufacturer = manufacturer;
		String umodel = model;

		if (device.printDevice == null) {
			definitionFile = guessDefinitionFile(umanufacturer, umodel, agentId);
		} else {
			if (device.printDevice.deviceDefinitionFile.equals("auto")) {
				definitionFile = guessDefinitionFile(umanufacturer, umodel, agentId);
			} else {
				definitionFile = device.printDevice.deviceDefinitionFile.toUpperCase();
				String path = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceDefinitionPath();
				File exists = new File(path + "/" + definitionFile + "." + TCountersDefinition.defaultDefinitionExt);
				if (!exists.exists()) definitionFile = guessDefinitionFile(umanufacturer, umodel, agentId);
			}
		}
		return definitionFile;
	}
	
	public static String getDefinitionFileName(String manufacturer, String model, String agentId) {
		String definitionFile = "";
		String umanufacturer = manufacturer.toUpperCase();
		String umodel = model.toUpperCase();
		definitionFile = guessDefinitionFile(umanufacturer, umodel, agentId);
		return definitionFile;
	}
	
	
	/**
	 * Model "X 10 plus" from maker "MK" tries MK/X 10 PLUS.scec, then MK/X 10.scec, then
	 * MK/X.scec. It returns the first name that exists, e.g. "MK/X 10". If none exists it tries
	 * "MK/GENERIC", and returns "" when there is no file at all.
	 */
	protected static String guessDefinitionFile(String manufacturer, String model, String agentId) {
		String path = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceDefinitionPath()+"/"+manufacturer.toUpperCase();
		// A null or empty model skips the prefix search and goes straight to the GENERIC file.
		if (!StringUtils.isNullOrEmpty(model)) {
			String[] modelSplit = model.toUpperCase().split("\\s");
			for (int i = modelSplit.length-1;i>=0;i--) {
				String filename = "";
				for (int p = 0;p<=i;p++) {
					filename += modelSplit[p]+" ";
				}
				filename = filename.trim();
				File exists = new File(path+"/"+filename+"."+TCountersDefinition.defaultDefinitionExt);
				// The returned name keeps the manufacturer directory and drops the extension,
				// which is the form loadDefinition and saveDefinition expect.
				if (exists.exists()) return manufacturer.toUpperCase()+"/"+filename;
			}
		}
		File exists = new File(path+"/GENERIC."+TCountersDefinition.defaultDefinitionExt);
		if (exists.exists()) return manufacturer.toUpperCase()+"/GENERIC";
		return "";
	}
}
