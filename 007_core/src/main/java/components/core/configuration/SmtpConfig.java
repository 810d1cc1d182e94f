/*
 * Extends the SMTP connection properties with a mail-queue schedule and a record timestamp. The
 * settings are stored as an XML file named after the class inside a given directory, optionally
 * passed through AESFile with the key from ConfigBase. The timestamp is set on save or raised by
 * updateMaxTimestamp, and needsSync compares it with the last sync time before falling back to a
 * change list. checkConfig tells whether the minimum sending fields are filled, and buildGuiClone
 * yields a JSON copy with secrets masked.
 */
package components.core.configuration;

import components.base.cipher.AESFile;
import components.base.mapper.TimestampAdapter;
import components.base.mapper.XMLMapper;
import components.base.utils.StringUtils;
import components.common.configuration.ConfigBase;
import components.common.mail.smtp.SMTPProperties;
import components.common.mail.smtp.SMTPTransports;
import components.common.mapper.JSONMapper;
import components.common.mapper.JSONStreamException;
import components.common.objectchanges.ObjectChangesList;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
public class SmtpConfig extends SMTPProperties {
	/**
	 * Starts as a one-minute interval with the third argument false; the constructor then turns on
	 * the hours and days settings.
	 */
	private TaskIntervalConfig mailQueueIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 1, false);
	private Timestamp recordTimestamp;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public synchronized Timestamp getRecordTimestamp() {
		return recordTimestamp;
	}

	public synchronized void setRecordTimestamp(Timestamp recordTimestamp) {
		this.recordTimestamp = recordTimestamp;
	}

	public void updateTimestamp() {
		this.recordTimestamp = new Timestamp(new Date().getTime());
	}

	/**
	 * Keeps the later of the two times. With 10:00 stored, an argument of 09:00 or 10:00 leaves it
	 * unchanged and 11:00 replaces it. A null argument is ignored, and a null stored value takes
	 * the argument.
	 */
	public void updateMaxTimestamp(Timestamp timestamp) {
		if (timestamp == null)
			return;

		if (this.recordTimestamp == null)
			this.recordTimestamp = timestamp;
		else if (this.recordTimestamp.before(timestamp))
			this.recordTimestamp = timestamp;
	}

	/**
	 * Checks run in order and the first true one wins: forced, no sync time yet, no record time,
	 * or a record time strictly after the sync time. Equal times fall through, so a record at
	 * 10:00 with a sync at 10:00 depends only on the change list. That list is read only on this
	 * last step and is looked up by the runtime class name.
	 */
	public boolean needsSync(boolean force, ObjectChangesList changeList, Timestamp syncTimestamp) throws InterruptedException {
		if (force)
			return true;

		if (syncTimestamp == null)
			return true;
		
		if (this.recordTimestamp == null)
			return true;

		if (this.recordTimestamp.compareTo(syncTimestamp) > 0)
			return true;

		return changeList.hasChange(null, this.getClass().getSimpleName());
	}

	public boolean load(String path) throws XMLStreamException, IOException {
		// The file sits directly in path, for example /data/smtpConfig.xml. With NOFOLLOW_LINKS a
		// symbolic link counts as present even if its target is missing. When nothing is there,
		// false is returned and this instance is untouched.
		String fileName = path + "/" + buildConfigFile();

		if (Files.exists(Paths.get(fileName, ""), LinkOption.NOFOLLOW_LINKS)) {
			XMLMapper.updateFromXMLFile(fileName, this);
			return true;
		}

		return false;
	}

	public synchronized boolean load(String path, boolean crypted) throws Exception {
		String fileName = path + "/" + buildConfigFile();

		if (Files.exists(Paths.get(fileName, ""), LinkOption.NOFOLLOW_LINKS)) {
			InputStream xmlStream = null;
			InputStream inStream = new FileInputStream(fileName);

			// When crypted, the file stream is wrapped by AESFile using ConfigBase's shared key;
			// otherwise the XML is read straight from the file.
			if (crypted)
				xmlStream = AESFile.decryptInputStream(inStream, ConfigBase.getKey());
			else
				xmlStream = inStream;

			XMLMapper.updateFromXMLStream(xmlStream, this);

			// The wrapper is closed before the file stream. When not crypted, both names refer to
			// one stream, and closing a FileInputStream a second time has no further effect.
			xmlStream.close();
			inStream.close();
			return true;
		}

		return false;
	}

	public void save(String path, boolean updateTimestamp) throws XMLStreamException, IOException {
		String fileName = path + "/" + buildConfigFile();

		// Stamped before writing so the saved file carries the new time.
		if (updateTimestamp)
			updateTimestamp();

		XMLMapper.toXMLFile(this, fileName);
	}

	public synchronized void save(String path, boolean crypted, boolean updateTimestamp) throws Exception {
		String fileName = path + "/" + this.buildConfigFile();

		if (updateTimestamp)
			updateTimestamp();

		OutputStream xmlStream = null;
		// Opening the FileOutputStream creates the file, or truncates an existing one, before any
		// XML is written.
		OutputStream outStream = new FileOutputStream(fileName);

		if (crypted)
			xmlStream = AESFile.encryptOutputStream(outStream, ConfigBase.getKey());
		else
			xmlStream = outStream;

		XMLMapper.toXMLStream(this, xmlStream);

		// Same close order as in load: the wrapper first, then the file stream, which is one
		// object when not crypted.
		xmlStream.close();
		outStream.close();
	}

	/**
	 * Uses the runtime class name with its first letter lowered, so SmtpConfig gives
	 * smtpConfig.xml and a subclass gets its own file.
	 */
	private String buildConfigFile() {
		String name = this.getClass().getSimpleName() + ".xml";
		name = name.substring(0, 1).toLowerCase() + name.substring(1);
		return name;
	}

	public synchronized TaskIntervalConfig getMailQueueIntervalConfig() {
		return mailQueueIntervalConfig;
	}

	public synchronized void setMailQueueIntervalConfig(TaskIntervalConfig mailQueueIntervalConfig) {
		this.mailQueueIntervalConfig = mailQueueIntervalConfig;
	}

	/**
	 * Runs after the field initializer, so the default interval already exists when hours and days
	 * are switched on.
	 */
	public SmtpConfig() {
		mailQueueIntervalConfig.setHours(true);
		mailQueueIntervalConfig.setDays(true);
	}

	/**
	 * Using &= runs every check instead of stopping at the first failure. Server and sender
	 * address are always required; client id, client secret and tenant id are required only for
	 * the O365 transport.
	 */
	public synchronized boolean checkConfig() {
		boolean result = true;
		result &= !StringUtils.isNullOrEmpty(getSmtpServer());
		result &= !StringUtils.isNullOrEmpty(getSenderAddress());

		SMTPTransports type = SMTPTransports.get(getSmtpTransport());
		if (type == SMTPTransports.O365) {
			result &= !StringUtils.isNullOrEmpty(getClientId());
			result &= !StringUtils.isNullOrEmpty(getClientSecret());
			result &= !StringUtils.isNullOrEmpty(getTenantId());
		}
		return result;
	}

	public ObjectChangesList buildChangesList(SmtpConfig origConfig, String userId) throws NoSuchFieldException, SecurityException, IllegalAccessException {
		return ObjectChangesList.buildChangesList(null, origConfig, this, userId);
	}

	public SmtpConfig syncPropertyChanges(SmtpConfig origConfig, ObjectChangesList origChangeList, ObjectChangesList changedChangeList)
			throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
		ObjectChangesList.syncPropertyChanges(origConfig, origChangeList.getMaxChanges(null, "SmtpConfig"), this, changedChangeList.getMaxChanges(null, "SmtpConfig"));
		return this;
	}

	public SmtpConfig buildGuiClone() throws JSONStreamException, IOException {
		String json = JSONMapper.toJSON(this);
		SmtpConfig obj = JSONMapper.fromJSON(json, SmtpConfig.class);

		// Each secret is masked only when non-empty and only on the JSON copy, so this instance
		// keeps its real values.
		if (!StringUtils.isNullOrEmpty(obj.getSmtpPasswd()))
			obj.setSmtpPasswd("############");

		if (!StringUtils.isNullOrEmpty(obj.getClientSecret()))
			obj.setClientSecret("############");

		return obj;
	}
}
