package components.common.configuration;

import components.base.cipher.AESFile;
import components.base.config.Config;
import components.base.mapper.TimestampAdapter;
import components.base.mapper.XMLMapper;
import components.base.utils.FileUtils;
import components.common.objectchanges.ObjectChangesList;
import components.common.objects.KeyHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.Base64;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Base of the config classes: each is kept as an XML file (optionally AES encrypted) named after its class
 * ("networkConfig.xml") in the config folder, with a ".bak" copy of the previous version.
 * Saving stamps the layout version of the class (currentVersion) and, if asked, the record timestamp.
 */
public abstract class ConfigBase extends Config {

	private static final String CONFIG_PASSPHRASE = "SimpleClicks.Config";

	protected int version = 0;
	private Timestamp recordTimestamp;
	// true while the config is written to its file
	protected boolean inSerialize = false;

	public synchronized int getVersion() {
		return version;
	}

	public synchronized void setVersion(int version) {
		this.version = version;
	}

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public synchronized Timestamp getRecordTimestamp() {
		return recordTimestamp;
	}

	public synchronized void setRecordTimestamp(Timestamp recordTimestamp) {
		this.recordTimestamp = recordTimestamp;
	}

	public void updateTimestamp() {
		setRecordTimestamp(new Timestamp(System.currentTimeMillis()));
	}

	public void updateMaxTimestamp(Timestamp timestamp) {
		if (timestamp != null && (getRecordTimestamp() == null || getRecordTimestamp().before(timestamp))) {
			setRecordTimestamp(timestamp);
		}
	}

	// True if forced, never synced, changed after the last sync, or listed in the change list.
	public boolean needsSync(boolean force, ObjectChangesList changeList, Timestamp syncTimestamp) throws InterruptedException {
		if (force || syncTimestamp == null || getRecordTimestamp() == null) {
			return true;
		}
		if (getRecordTimestamp().compareTo(syncTimestamp) > 0) {
			return true;
		}
		return changeList.hasChange(null, this.getClass().getSimpleName());
	}

	// brings a loaded config up to the current layout; true if it changed (and needs saving)
	public boolean updateConfig() {
		return false;
	}

	// key of the encrypted config files and passwords
	public static Key getKey() throws NoSuchAlgorithmException {
		return KeyHolder.buildKey(CONFIG_PASSPHRASE);
	}

	protected String buildConfigFile() {
		String name = this.getClass().getSimpleName() + ".xml";
		return name.substring(0, 1).toLowerCase() + name.substring(1);
	}

	protected String buildConfigBakFile() {
		return buildConfigFile() + ".bak";
	}

	// false if the config file does not exist
	public synchronized boolean load(String path) throws Exception {
		return readFile(path + "/" + buildConfigFile(), false);
	}

	public synchronized boolean load(String path, boolean crypted) throws Exception {
		return readFile(path + "/" + buildConfigFile(), crypted);
	}

	// loads the copy of the previous version
	public synchronized boolean loadBak(String path) throws Exception {
		return readFile(path + "/" + buildConfigBakFile(), false);
	}

	public synchronized void save(String path, boolean updateTimestamp, boolean writeBak) throws Exception {
		writeFile(path, false, updateTimestamp, writeBak);
	}

	public synchronized void save(String path, boolean crypted, boolean updateTimestamp, boolean writeBak) throws Exception {
		writeFile(path, crypted, updateTimestamp, writeBak);
	}

	private boolean readFile(String fileName, boolean crypted) throws Exception {
		if (!FileUtils.exists(fileName)) {
			return false;
		}
		try (InputStream inStream = new FileInputStream(fileName)) {
			InputStream xmlStream = crypted ? AESFile.decryptInputStream(inStream, getKey()) : inStream;
			XMLMapper.updateFromXMLStream(xmlStream, this);
			xmlStream.close();
		}
		return true;
	}

	private void writeFile(String path, boolean crypted, boolean updateTimestamp, boolean writeBak) throws Exception {
		String fileName = path + "/" + buildConfigFile();
		version = currentVersion();
		if (updateTimestamp) {
			updateTimestamp();
		}
		if (writeBak && FileUtils.exists(fileName)) {
			FileUtils.copy(fileName, path + "/" + buildConfigBakFile(), true);
		}
		try (OutputStream outStream = new FileOutputStream(fileName)) {
			OutputStream xmlStream = crypted ? AESFile.encryptOutputStream(outStream, getKey()) : outStream;
			XMLMapper.toXMLStream(this, xmlStream);
			xmlStream.close();
		}
	}

	// password as stored in the file: AES encrypted, Base64
	protected String encodePassword(String password) throws Exception {
		if (password == null || password.isEmpty()) {
			return password;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (OutputStream out = AESFile.encryptOutputStream(bytes, getKey())) {
			out.write(password.getBytes(StandardCharsets.UTF_8));
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	// plain password of an encoded one; a password that is not encoded (older files) is returned as it is
	protected String decodePassword(String password) throws Exception {
		if (password == null || password.isEmpty()) {
			return password;
		}
		try (InputStream in = AESFile.decryptInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(password)), getKey())) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return password;
		}
	}
}
