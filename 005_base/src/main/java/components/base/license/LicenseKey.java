/*
 * Represents a license key as a set of fields that are packed into a compact binary record,
 * encrypted with AES and written as dash-separated z-base-32 text, and reads such text back into
 * the same fields. generateKey runs encode, which packs the fields by key type, appends a CRC32
 * checksum and encrypts, then formatKey; decodeKey reverses this through unFormatKey, decode and
 * parseDecodedKeyBytes, which rejects a record whose checksum does not match. The key type, set by
 * the constructor, setKeyType or a setParams overload, decides which fields are packed and in what
 * order, so it must be set before encoding. Expiry is derived rather than stored: getLicenseUntil
 * and getSupportUntil add the stored runtimes to the activation or license date, and the active
 * and runout checks compare the results with the current time. The setParams and setValues
 * overloads copy fields from and to per-key-type parameter and value objects, and JAXB annotations
 * let the object be written as XML.
 */
package components.base.license;

import components.base.cipher.AESFile;
import components.base.license.params.ActivationKeyParams;
import components.base.license.params.DemoKeyParams;
import components.base.license.params.MacActivationKeyParams;
import components.base.license.params.ProductExtensionKeyParams;
import components.base.license.params.ProductKeyParams;
import components.base.license.params.SupportKeyParams;
import components.base.license.values.ActivationKeyValues;
import components.base.license.values.DemoKeyValues;
import components.base.license.values.MacActivationKeyValues;
import components.base.license.values.ProductExtensionKeyValues;
import components.base.license.values.ProductKeyValues;
import components.base.license.values.SupportKeyValues;
import components.base.mapper.DateAdapter;
import components.base.utils.Base32;
import components.base.utils.ByteUtils;
import components.base.utils.ZBase32;

import java.security.Key;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * JAXB maps this class through its public getter and setter pairs; the members marked XmlTransient
 * are kept out of the XML.
 */
@XmlRootElement
public class LicenseKey {
	/**
	 * Both encode and decode derive the AES key from this password, so changing it makes every key
	 * generated before the change fail the checksum on decoding.
	 */
	@XmlTransient
	private final char[] defPwd = new char[] { 'C', 'H', 'A', 'N', 'G', 'E',
			'M', 'E' };

	@XmlTransient
	public static final String clearLicensesKeyLock = "00900-00900-00000-00876-123456";
	@XmlTransient
	public static final String clearLicensesKeyUnLock = "00900-00900-00000-00876-654321";
	@XmlTransient
	public static final String clearLicensesKey = "00000-00000-00000-00000-000000";

	private char licenseId = 0; // 2 Byte
	private char baseLicenseId = 0; // 2 Byte
	/**
	 * Packed into the high nibble of the first record byte, so only small values survive a round
	 * trip through the encoded key.
	 */
	private byte keyType = 1; // 4 bit
	/**
	 * Packed into the low nibble of the first record byte; values above 15 lose their upper bits.
	 */
	private byte productType = 1; // 4 bit
	private UUID agentId; // 16 Byte
	private char dealerNo = 10000; // 2 Byte
	private char numberOfLicesenses = 1; // 2 Byte
	/**
	 * 0 or 1, mapped through RuntimeUnits.get, and packed as the top bit of the support runtime
	 * byte.
	 */
	private byte runtimeUnitSupport = 1; // 1 bit
	/**
	 * Only the low 7 bits, 0 to 127, go into the record, next to the unit bit.
	 */
	private byte runtimeSupport = 0; // 7 bits
	private byte runtimeUnitLicense = 1; // 1 bit
	/**
	 * Zero means the license has no end: getLicenseUntil then returns null, which the active and
	 * runout checks treat as unlimited.
	 */
	private byte runtimeLicense = 0; // 7 bits
	/**
	 * When still null at encoding time, getDecodedKeyBytes fills it with the current time for the
	 * key types that carry it.
	 */
	private Date activationDate; // 2 byte
	private Date licenseDate; // 2 byte
	/**
	 * Held only on the object; no record layout packs it.
	 */
	private String hwAddress;
	private Date deactivationDate;
	/**
	 * Either this flag or invalid makes isSupportActive and isLicenseActive return false whatever
	 * the dates say; neither is packed into the key.
	 */
	private boolean deactivated;
	private boolean invalid;
	/**
	 * When true, isLicenseRunout reports false even after the license end date has passed.
	 */
	private boolean extended;

	/**
	 * These counters, the key text and the add date live only on the object and are never packed
	 * into the record.
	 */
	private int activatedLicesenses = 0;
	private int activatedSupportLicesenses = 0;
	/**
	 * Holds the text last produced by generateKey or accepted by decodeKey; empty until one of
	 * them succeeds.
	 */
	private String licenseKey = "";
	private Date addDate;

	/**
	 * No-argument constructor as JAXB requires; keyType and productType keep their field defaults
	 * of 1.
	 */
	public LicenseKey() {
	}

	public LicenseKey(LicenseKeyTypes keyType) {
		setKeyType(keyType);
	}

	/**
	 * Resets the packed fields, the activation and add dates, the key text, the deactivated flag
	 * and the counters; runtimeUnitLicense, runtimeLicense, licenseDate, hwAddress and the invalid
	 * and extended flags keep their values. After this the raw key type is 0.
	 */
	public void clear() {
		licenseId = 0;
		baseLicenseId = 0;
		keyType = 0;
		productType = 0;
		agentId = null;
		dealerNo = 0;
		numberOfLicesenses = 0;
		runtimeUnitSupport = 0;
		runtimeSupport = 0;
		activationDate = null;
		deactivationDate = null;
		addDate = null;
		licenseKey = "";
		deactivated = false;
		activatedLicesenses = 0;
		activatedSupportLicesenses = 0;
	}
	

	/**
	 * Marks the key deactivated and stamps the current time; the key text is unchanged because
	 * neither value is packed.
	 */
	public void deactivateKey() {
		deactivated = true;
		deactivationDate = new Date();
	}

	/**
	 * A null end date means no support limit and counts as active; an ActivationKey, for example,
	 * gets null from getSupportUntil and is active unless deactivated or invalid.
	 */
	public synchronized boolean isSupportActive() {
		if (deactivated)
			return false;
		if (invalid)
			return false;
		boolean valid = false;
		Date until = getSupportUntil();
		if (until != null) {
			if (until.after(new Date())) {
				valid = true;
			}
		} else {
			valid = true;
		}
		return valid;
	}

	/**
	 * A SupportKey, a ProductKey for SCAgent, or any key with runtimeLicense 0 yields a null end
	 * date and so counts as active.
	 */
	public synchronized boolean isLicenseActive() {
		if (deactivated)
			return false;
		if (invalid)
			return false;
		boolean valid = false;
		Date until = getLicenseUntil();
		if (until != null) {
			if (until.after(new Date())) {
				valid = true;
			}
		} else {
			valid = true;
		}
		return valid;
	}

	public synchronized void setLicenseRunout(boolean valid) {

	}

	/**
	 * 
	 * @return If license is runout and can work no more
	 */
	public synchronized boolean isLicenseRunout() {

		// Unlike isLicenseActive, this ignores the deactivated and invalid flags and compares only
		// the end date with now; a null end date never runs out.
		boolean runout = false;
		Calendar until = Calendar.getInstance();
		Date duntil = getLicenseUntil();
		if (duntil != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			until.setTime(duntil);

			if (until.before(cal)) {
				runout = true;
			}
		}
		// The extended flag overrides the date check entirely.
		if (this.isLicenseExtended()) {
			runout = false;
		}
		return runout;
	}

	public synchronized void setLicenseActivated(boolean valid) {

	}

	public synchronized boolean isInvalid() {
		return invalid;
	}

	public synchronized void setInvalid(boolean invalid) {
		this.invalid = invalid;
	}

	public synchronized int getLicenseId() {
		return licenseId;
	}

	/**
	 * The int is narrowed to a char, which keeps the low 16 bits: 70000 is stored as 4464. The
	 * dealer number and license count setters narrow the same way.
	 */
	public synchronized void setLicenseId(int licenseId) {
		this.licenseId = (char) licenseId;
	}

	public synchronized int getBaseLicenseId() {
		return baseLicenseId;
	}

	public synchronized void setBaseLicenseId(int baseLicenseId) {
		this.baseLicenseId = (char) baseLicenseId;
	}

	public synchronized LicenseKeyTypes getKeyType() {
		// Maps the raw nibble back through LicenseKeyTypes.get; the switches in this class all
		// branch on this result.
		return LicenseKeyTypes.get(keyType);
	}

	public synchronized void setKeyType(LicenseKeyTypes keyType) {
		this.keyType = (byte) keyType.getValue();
	}

	public synchronized ProductTypes getProductType() {
		return ProductTypes.get(productType);
	}
	
	public synchronized String getProductName() {
		return ProductTypes.get(productType).getDisplayName();
	}

	public synchronized void setProductType(ProductTypes productType) {
		this.productType = (byte) productType.getValue();
	}

	public synchronized String getAgentId() {
		return (agentId == null ? null : agentId.toString());
	}

	public synchronized void setAgentId(String agentId) {
		// Only the first 36 characters, the length of a canonical UUID string, are parsed, so
		// trailing text is ignored and a shorter string throws StringIndexOutOfBoundsException.
		this.agentId = UUID.fromString(agentId.substring(0, 36));
	}

	public synchronized int getDealerNo() {
		return dealerNo;
	}

	public synchronized void setDealerNo(int dealerNo) {
		this.dealerNo = (char) dealerNo;
	}

	public synchronized int getNumberOfLicesenses() {
		return numberOfLicesenses;
	}

	public synchronized void setNumberOfLicesenses(int numberOfLicesenses) {
		this.numberOfLicesenses = (char) numberOfLicesenses;
	}

	public synchronized int getRuntimeSupport() {
		return runtimeSupport;
	}

	public synchronized void setRuntimeSupport(int runtime) {
		// Narrowed to a byte here, and only the low 7 bits are packed later: 200 is stored as -56
		// and encodes as 72.
		this.runtimeSupport = (byte) runtime;
	}

	public synchronized int getRuntimeLicense() {
		return runtimeLicense;
	}

	public synchronized void setRuntimeLicense(int runtime) {
		this.runtimeLicense = (byte) runtime;
	}

	public synchronized Date getActivationDate() {
		return activationDate;
	}

	/**
	 * The adapter controls how JAXB writes and reads this date as XML text; the other adapted
	 * dates work the same way.
	 */
	@XmlJavaTypeAdapter(DateAdapter.class)
	public synchronized void setActivationDate(Date activationDate) {
		this.activationDate = activationDate;
	}

	public synchronized Date getLicenseDate() {
		return licenseDate;
	}

	@XmlJavaTypeAdapter(DateAdapter.class)
	public synchronized void setLicenseDate(Date licenseDate) {
		this.licenseDate = licenseDate;
	}

	public synchronized RuntimeUnits getRuntimeUnitSupport() {
		return RuntimeUnits.get(runtimeUnitSupport);
	}

	public synchronized void setRuntimeUnitSupport(RuntimeUnits runtimeUnit) {
		this.runtimeUnitSupport = (byte) runtimeUnit.getValue();
	}

	
	public synchronized RuntimeUnits getRuntimeUnitLicense() {
		return RuntimeUnits.get(runtimeUnitLicense);
	}

	public synchronized void setRuntimeUnitLicense(RuntimeUnits runtimeUnit) {
		this.runtimeUnitLicense = (byte) runtimeUnit.getValue();
	}

	public synchronized int getActivatedLicesenses() {
		return activatedLicesenses;
	}

	public synchronized void setActivatedLicesenses(int activatedLicesenses) {
		this.activatedLicesenses = activatedLicesenses;
	}

	public synchronized int getActivatedSupportLicesenses() {
		return activatedSupportLicesenses;
	}

	public synchronized void setActivatedSupportLicesenses(
			int activatedSupportLicesenses) {
		this.activatedSupportLicesenses = activatedSupportLicesenses;
	}

	public synchronized String getLicenseKey() {
		return licenseKey;
	}

	public synchronized void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public synchronized Date getAddDate() {
		return addDate;
	}

	@XmlJavaTypeAdapter(DateAdapter.class)
	public synchronized void setAddDate(Date addDate) {
		this.addDate = addDate;
	}

	public synchronized Date getDeactivationDate() {
		return deactivationDate;
	}

	@XmlJavaTypeAdapter(DateAdapter.class)
	public synchronized void setDeactivationDate(Date deactivationDate) {
		this.deactivationDate = deactivationDate;
	}

	public synchronized boolean isDeactivated() {
		return deactivated;
	}

	public synchronized void setDeactivated(boolean deactivated) {
		this.deactivated = deactivated;
	}

	public synchronized String getHwAddress() {
		return hwAddress;
	}

	public synchronized void setHwAddress(String hwAddress) {
		this.hwAddress = hwAddress;
	}

	/**
	 * @return the extended
	 */
	public synchronized boolean isLicenseExtended() {
		return extended;
	}

	/**
	 * @param extended
	 *            the extended to set
	 */
	public synchronized void setLicenseExtended(boolean extended) {
		this.extended = extended;
	}

	/**
	 * Encoding may also set a missing activation or license date to now as a side effect, so the
	 * object afterwards matches the generated text.
	 */
	public String generateKey() throws Exception {
		byte[] keyBytes = encode();
		licenseKey = formatKey(keyBytes);
		return licenseKey;
	}

	/**
	 * licenseKey is updated only after decryption and the checksum test succeed; on a failure the
	 * fields may already have been cleared by the parser.
	 */
	public void decodeKey(String key) throws Exception {
		byte[] keyBytes = unFormatKey(key);
		decode(keyBytes);
		licenseKey = key;
	}

	/**
	 * The cipher adds no padding, so the packed record must be a whole number of 16-byte AES
	 * blocks; each layout in getDecodedKeyBytes comes to 16 or 32 bytes including the checksum.
	 */
	public byte[] encode() throws Exception {

		Key key = AESFile.generateKeyFromPassword(defPwd);

		// decode uses the same vector and key derivation; both must match for a key to round-trip.
		byte[] iv = { 7, 5, 3, 8, 1, 5, 14, 12, 9, 11, 3, 4, 8, 11, 2, 12 };

		IvParameterSpec ivspec = new IvParameterSpec(iv);

		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, ivspec);

		byte[] decodedKeyBytes = getDecodedKeyBytes();
		byte[] encodedKeyBytes = cipher.doFinal(decodedKeyBytes);

		return encodedKeyBytes;
	}

	/**
	 * The input length must be a multiple of 16 or doFinal throws. Decryption with the wrong key
	 * still yields bytes, so the checksum test in parseDecodedKeyBytes is what rejects a bad key.
	 */
	public void decode(byte[] encodedKeyBytes) throws Exception {

		Key key = AESFile.generateKeyFromPassword(defPwd);
		byte[] iv = { 7, 5, 3, 8, 1, 5, 14, 12, 9, 11, 3, 4, 8, 11, 2, 12 };
		IvParameterSpec ivspec = new IvParameterSpec(iv);

		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, ivspec);

		byte[] decodedKeyBytes = cipher.doFinal(encodedKeyBytes);
		parseDecodedKeyBytes(decodedKeyBytes);
	}

	/**
	 * These Base32 and Base64 helpers are independent of the key format; formatKey and unFormatKey
	 * use only z-base-32.
	 */
	public byte[] decodeBase32(String encodedString) throws Exception {
		return new Base32().Decode(encodedString);
	}

	public byte[] decodeZBase32(String encodedString) throws Exception {
		return new ZBase32().Decode(encodedString);
	}

	public byte[] decodeBase64(String encodedString) throws Exception {
		return DatatypeConverter.parseBase64Binary(encodedString);
	}

	public String encodeBase32(byte[] keyBytes) throws Exception {
		return new Base32().Encode(keyBytes);
	}

	public String encodeZBase32(byte[] keyBytes) throws Exception {
		return new ZBase32().Encode(keyBytes);
	}

	public String encodeBase64(byte[] keyBytes) throws Exception {
		return DatatypeConverter.printBase64Binary(keyBytes);
	}

	/**
	 * The grouping follows the key type. The slicing expects 52 characters for the 32-byte
	 * records, split as 6, eight groups of 5, then 6. It expects 26 characters for the 16-byte
	 * records, split as four groups of 5 and the remaining 6. An unrecognised key type returns an
	 * empty string.
	 */
	public String formatKey(byte[] keyBytes) throws Exception {
		String formatedKey = "";
		switch (getKeyType()) {
		case ActivationKey:
		case MacActivationKey:
		case DemoKey:
			String key = encodeZBase32(keyBytes);
			formatedKey += key.substring(0, 6) + "-";
			// i takes 6, 11, ..., 41, so the groups cover characters 6 to 45 and the tail starts
			// at 46.
			for (int i = 6; i <= 41; i += 5) {
				formatedKey += key.substring(i, i + 5) + "-";
			}
			formatedKey += key.substring(46, 52);
			break;
		case SupportKey:
		case ProductKey:
		case ProductExtensionKey:
			key = encodeZBase32(keyBytes);
			for (int i = 0; i <= 20; i += 5) {
				// The last group takes whatever remains and gets no trailing dash.
				if (i == 20) {
					formatedKey += key.substring(i, key.length());
				} else {
					formatedKey += key.substring(i, i + 5) + "-";
				}
			}
			break;
		default:
			break;

		}

		return formatedKey;
	}

	public byte[] unFormatKey(String formatedKey) throws Exception {
		// Every dash is removed, so how the input text is grouped does not matter.
		String key = formatedKey.replace("-", "");
		byte[] keyBytes = decodeZBase32(key);
		return keyBytes;
	}

	private byte[] getDecodedKeyBytes() {
		Date tmpActDate = null;
		Date tmpLicDate = null;

		// The buffer is larger than any layout; the result is trimmed to the bytes actually
		// written. Field order and widths here must match parseDecodedKeyBytes exactly.
		byte[] decodedKeyBytes = new byte[100];

		byte[] licenseId = ByteUtils.charToBytes(this.licenseId); // 2
		byte[] baseLicenseId = ByteUtils.charToBytes(this.baseLicenseId); // 2

		// key type in the high nibble, product type in the low nibble
		byte[] keyDef = new byte[1];
		keyDef[0] = (byte) (this.keyType << 4);
		// With keyType 3 and productType 2 the byte is 0x32; the & 15 keeps a larger product type
		// out of the key type bits.
		keyDef[0] = (byte) (keyDef[0] | (this.productType & 15));

		byte[] agentIdLow = null;
		byte[] agentIdHigh = null;
		// Both halves stay null without an agent ID, and the activation and demo layouts then fail
		// inside byteCopy, so those key types need setAgentId or setParams first.
		if (this.agentId != null)
			agentIdLow = ByteUtils.longToBytes(this.agentId
					.getLeastSignificantBits());
		if (this.agentId != null)
			agentIdHigh = ByteUtils.longToBytes(this.agentId
					.getMostSignificantBits());

		byte[] dealerNo = ByteUtils.charToBytes(this.dealerNo); // 2
		byte[] numberOfLicesenses = ByteUtils.charToBytes(this.numberOfLicesenses); // 2

		// Missing dates default to now; each case below writes the chosen date back to the field
		// so that later end-date calculations use the encoded value.
		if (this.activationDate == null)
			tmpActDate = new Date();
		else
			tmpActDate = this.activationDate;

		byte[] activationDate = ByteUtils.pdateToBytes(tmpActDate);

		if (this.licenseDate == null)
			tmpLicDate = new Date();
		else
			tmpLicDate = this.licenseDate;
		byte[] licenseDate = ByteUtils.pdateToBytes(tmpLicDate);

		// unit in the top bit, runtime in the lower 7 bits
		byte[] runtimeSupport = new byte[1];
		// Unit 1 and runtime 12 give 128 | 12 = 140, stored as the signed byte -116.
		runtimeSupport[0] = (byte) ((this.runtimeUnitSupport << 7) | (this.runtimeSupport & 127));

		byte[] runtimeLicense = new byte[1];
		runtimeLicense[0] = (byte) ((this.runtimeUnitLicense << 7) | (this.runtimeLicense & 127));

		int offset = 0;

		offset = byteCopy(decodedKeyBytes, keyDef, offset);
		offset = byteCopy(decodedKeyBytes, licenseId, offset);
		offset = byteCopy(decodedKeyBytes, dealerNo, offset);

		// After the 5-byte header the activation, MAC activation and demo layouts add 23 bytes and
		// the CRC 4, making 32. The support, product and extension layouts add 7 bytes, making 16.
		switch (getKeyType()) {
		case ActivationKey:
			offset = byteCopy(decodedKeyBytes, agentIdLow, offset);
			offset = byteCopy(decodedKeyBytes, agentIdHigh, offset);
			offset = byteCopy(decodedKeyBytes, baseLicenseId, offset);
			offset = byteCopy(decodedKeyBytes, numberOfLicesenses, offset);
			offset = byteCopy(decodedKeyBytes, activationDate, offset);
			offset = byteCopy(decodedKeyBytes, runtimeLicense, offset);
			this.activationDate = tmpActDate;
			break;
		case MacActivationKey:
			offset = byteCopy(decodedKeyBytes, agentIdLow, offset);
			offset = byteCopy(decodedKeyBytes, agentIdHigh, offset);
			offset = byteCopy(decodedKeyBytes, baseLicenseId, offset);
			offset = byteCopy(decodedKeyBytes, numberOfLicesenses, offset);
			offset = byteCopy(decodedKeyBytes, activationDate, offset);
			offset = byteCopy(decodedKeyBytes, runtimeLicense, offset);
			this.activationDate = tmpActDate;
			break;
		case DemoKey:
			offset = byteCopy(decodedKeyBytes, agentIdLow, offset);
			offset = byteCopy(decodedKeyBytes, agentIdHigh, offset);
			offset = byteCopy(decodedKeyBytes, numberOfLicesenses, offset);
			offset = byteCopy(decodedKeyBytes, runtimeLicense, offset);
			offset = byteCopy(decodedKeyBytes, activationDate, offset);
			// Filler bytes bring the demo record to 32 bytes; the parser never reads them.
			byte[] randomBytes = new byte[] { 1, 2 };
			offset = byteCopy(decodedKeyBytes, randomBytes, offset);
			this.activationDate = tmpActDate;
			break;

		case SupportKey:
			offset = byteCopy(decodedKeyBytes, runtimeSupport, offset);
			offset = byteCopy(decodedKeyBytes, licenseDate, offset);
			offset = byteCopy(decodedKeyBytes, numberOfLicesenses, offset);
			offset = byteCopy(decodedKeyBytes, baseLicenseId, offset);
			this.licenseDate = tmpLicDate;
			break;

		case ProductKey:
			offset = byteCopy(decodedKeyBytes, numberOfLicesenses, offset);
			offset = byteCopy(decodedKeyBytes, runtimeSupport, offset);
			offset = byteCopy(decodedKeyBytes, licenseDate, offset);
			offset = byteCopy(decodedKeyBytes, runtimeLicense, offset);
			// One filler byte makes the product record 16 bytes; the extension case below does the
			// same.
			randomBytes = new byte[] { 1 };
			offset = byteCopy(decodedKeyBytes, randomBytes, offset);
			this.licenseDate = tmpLicDate;
			break;

		case ProductExtensionKey:
			offset = byteCopy(decodedKeyBytes, runtimeSupport, offset);
			offset = byteCopy(decodedKeyBytes, licenseDate, offset);
			offset = byteCopy(decodedKeyBytes, runtimeLicense, offset);
			offset = byteCopy(decodedKeyBytes, baseLicenseId, offset);
			randomBytes = new byte[] { 1 };
			offset = byteCopy(decodedKeyBytes, randomBytes, offset);
			this.licenseDate = tmpLicDate;
			break;
		default:
			break;
		}

		// 4 byte checksum over everything written so far
		byte[] crcBytes = Arrays.copyOf(decodedKeyBytes, offset);
		// The checksum covers only the bytes before it, matching how the parser recomputes it over
		// all but the last 4 bytes.
		byte[] crc = LicenseCRC32.byte2crc32sum_bytes(crcBytes);
		offset = byteCopy(decodedKeyBytes, crc, offset);

		return Arrays.copyOf(decodedKeyBytes, offset);
	}

	private void parseDecodedKeyBytes(byte[] decodedKeyBytes) throws Exception {

		// Clearing first means fields that the layout does not carry are reset, for example
		// agentId when a SupportKey is read.
		clear();

		int offset = 0;
		int len = decodedKeyBytes.length;
		byte[] crc = new byte[4];

		// the last 4 bytes hold the checksum
		byteCopy(crc, decodedKeyBytes, len - 4, 4);

		byte[] crcBytes = Arrays.copyOf(decodedKeyBytes, len - 4);
		byte[] crcKey = LicenseCRC32.byte2crc32sum_bytes(crcBytes);
		boolean crcValid = true;

		// All four bytes are compared before deciding; any mismatch throws.
		for (int i = 0; i < 4; i++) {
			crcValid &= (crc[i] == crcKey[i]);
		}
		if (!crcValid)
			throw new Exception("Invalid License Key", new Throwable(
					"CRC Error"));

		byte keyDef = decodedKeyBytes[offset];
		// Reverses the nibble packing: 0x32 yields key type 3 and product type 2.
		this.keyType = (byte) (keyDef >> 4);
		this.productType = (byte) (keyDef & 15);
		offset += 1;

		this.licenseId = ByteUtils.bytesToChar(decodedKeyBytes, offset);
		offset += 2;

		this.dealerNo = ByteUtils.bytesToChar(decodedKeyBytes, offset);
		offset += 2;
		long agentIdLow;
		long agentIdHigh;
		byte runtimeSupport;
		byte runtimeLicense;

		// Each case reads the order and widths that getDecodedKeyBytes wrote for that type: 8
		// bytes per UUID half, 2 per ID, count or date, and 1 per runtime byte. For an
		// unrecognised type only the header is read.
		switch (getKeyType()) {
		case ActivationKey:
			agentIdLow = ByteUtils.bytesToLong(decodedKeyBytes, offset);
			offset += 8;
			agentIdHigh = ByteUtils.bytesToLong(decodedKeyBytes, offset);
			offset += 8;
			// The record holds the least significant half first, while the UUID constructor takes
			// the most significant half first.
			this.agentId = new UUID(agentIdHigh, agentIdLow);

			this.baseLicenseId = ByteUtils.bytesToChar(decodedKeyBytes, offset);
			offset += 2;
			this.numberOfLicesenses = ByteUtils.bytesToChar(decodedKeyBytes,
					offset);
			offset += 2;
			this.activationDate = ByteUtils
					.bytesToPDate(decodedKeyBytes, offset);
			offset += 2;

			runtimeLicense = decodedKeyBytes[offset];
			// Masking with 1 after the shift removes sign extension: the byte -116 gives unit 1
			// and runtime 12.
			this.runtimeUnitLicense = (byte) ((runtimeLicense >> 7) & 1);
			this.runtimeLicense = (byte) (runtimeLicense & 127);
			offset += 1;

			break;

		case MacActivationKey:
			agentIdLow = ByteUtils.bytesToLong(decodedKeyBytes, offset);
			offset += 8;
			agentIdHigh = ByteUtils.bytesToLong(decodedKeyBytes, offset);
			offset += 8;
			this.agentId = new UUID(agentIdHigh, agentIdLow);

			this.baseLicenseId = ByteUtils.bytesToChar(decodedKeyBytes, offset);
			offset += 2;
			this.numberOfLicesenses = ByteUtils.bytesToChar(decodedKeyBytes,
					offset);
			offset += 2;
			this.activationDate = ByteUtils
					.bytesToPDate(decodedKeyBytes, offset);
			offset += 2;

			runtimeLicense = decodedKeyBytes[offset];
			this.runtimeUnitLicense = (byte) ((runtimeLicense >> 7) & 1);
			this.runtimeLicense = (byte) (runtimeLicense & 127);
			offset += 1;

			break;

		case DemoKey:
			agentIdLow = ByteUtils.bytesToLong(decodedKeyBytes, offset);
			offset += 8;
			agentIdHigh = ByteUtils.bytesToLong(decodedKeyBytes, offset);
			offset += 8;
			this.agentId = new UUID(agentIdHigh, agentIdLow);
			this.numberOfLicesenses = ByteUtils.bytesToChar(decodedKeyBytes,
					offset);
			offset += 2;

			// Demo keys store the runtime before the activation date, the reverse of the two
			// activation layouts.
			byte runtime = decodedKeyBytes[offset];
			this.runtimeUnitLicense = (byte) ((runtime >> 7) & 1);
			this.runtimeLicense = (byte) (runtime & 127);
			offset += 1;

			this.activationDate = ByteUtils
					.bytesToPDate(decodedKeyBytes, offset);
			offset += 2;

			break;

		case SupportKey:
			runtimeSupport = decodedKeyBytes[offset];
			this.runtimeUnitSupport = (byte) ((runtimeSupport >> 7) & 1);
			this.runtimeSupport = (byte) (runtimeSupport & 127);
			offset += 1;

			this.licenseDate = ByteUtils.bytesToPDate(decodedKeyBytes, offset);
			offset += 2;
			this.numberOfLicesenses = ByteUtils.bytesToChar(decodedKeyBytes,
					offset);
			offset += 2;

			this.baseLicenseId = ByteUtils.bytesToChar(decodedKeyBytes, offset);
			offset += 2;
			break;

		case ProductKey:
			this.numberOfLicesenses = ByteUtils.bytesToChar(decodedKeyBytes,
					offset);
			offset += 2;

			runtimeSupport = decodedKeyBytes[offset];
			this.runtimeUnitSupport = (byte) ((runtimeSupport >> 7) & 1);
			this.runtimeSupport = (byte) (runtimeSupport & 127);
			offset += 1;

			this.licenseDate = ByteUtils.bytesToPDate(decodedKeyBytes, offset);
			offset += 2;

			runtimeLicense = decodedKeyBytes[offset];
			this.runtimeUnitLicense = (byte) ((runtimeLicense >> 7) & 1);
			this.runtimeLicense = (byte) (runtimeLicense & 127);
			offset += 1;

			// The filler byte after the license runtime is left unread, here and in the extension
			// case.
			break;

		case ProductExtensionKey:
			runtimeSupport = decodedKeyBytes[offset];
			this.runtimeUnitSupport = (byte) ((runtimeSupport >> 7) & 1);
			this.runtimeSupport = (byte) (runtimeSupport & 127);
			offset += 1;

			this.licenseDate = ByteUtils.bytesToPDate(decodedKeyBytes, offset);
			offset += 2;

			runtimeLicense = decodedKeyBytes[offset];
			this.runtimeUnitLicense = (byte) ((runtimeLicense >> 7) & 1);
			this.runtimeLicense = (byte) (runtimeLicense & 127);
			offset += 1;

			this.baseLicenseId = ByteUtils.bytesToChar(decodedKeyBytes, offset);
			offset += 2;
			break;
		default:
			break;
		}

	}

	/**
	 * Returns the offset just past the copied data, so calls can be chained to append fields in
	 * sequence.
	 */
	private int byteCopy(byte[] buffer, byte[] data, int offset) {
		System.arraycopy(data, 0, buffer, offset, data.length);
		offset += data.length;
		return offset;
	}

	// copies lenght bytes from data at offset to the start of buffer
	private int byteCopy(byte[] buffer, byte[] data, int offset, int lenght) {
		System.arraycopy(data, offset, buffer, 0, lenght);
		offset += data.length;
		return offset;
	}

	/**
	 * keyType and productType appear as their raw numbers rather than as enum names.
	 */
	@Override
	public String toString() {
		return "LicenseKey [licenseId=" + getLicenseId() + ", baseLicenseId="
				+ getBaseLicenseId() + ", keyType=" + keyType
				+ ", productType=" + productType + ", "
				+ (agentId != null ? "agentId=" + agentId + ", " : "")
				+ "dealerNo=" + getDealerNo() + ", numberOfLicesenses="
				+ getNumberOfLicesenses() + ", runtimeUnitSupport=" + runtimeUnitSupport + ", runtimeSupport=" + runtimeSupport +
				", , runtimeUnitLicense=" + runtimeUnitLicense + ", runtimeLicense=" + runtimeLicense +	", "
				+ (activationDate != null ? "activationDate=" + activationDate
						: "")
				+ (licenseDate != null ? "licenseDate=" + licenseDate : "")
				+ "]";
	}

	/**
	 * Returns null for a SupportKey, for a ProductKey of product SCAgent, for any other unlisted
	 * key type and whenever runtimeLicense is 0; callers read null as no end date.
	 */
	@XmlJavaTypeAdapter(DateAdapter.class)
	public Date getLicenseUntil() {
		if (!((getKeyType() == LicenseKeyTypes.DemoKey)
				|| (getKeyType() == LicenseKeyTypes.ActivationKey) || (getKeyType() == LicenseKeyTypes.MacActivationKey)
				|| (getKeyType() == LicenseKeyTypes.ProductKey) || (getKeyType() == LicenseKeyTypes.ProductExtensionKey)))
			return null;

		if ((getKeyType() == LicenseKeyTypes.ProductKey)
				&& (getProductType() == ProductTypes.SCAgent))
			return null;

		Date result = null;
		if (runtimeLicense > 0) {
			Calendar cal = new GregorianCalendar();

			// Product and extension keys count from the license date, activation and demo keys
			// from the activation date. With unit Days and runtime 30 the end is the start plus 30
			// days; with Months, calendar months are added. Any other unit leaves the start date
			// unchanged.
			if ((getKeyType() == LicenseKeyTypes.ProductKey)
					|| (getKeyType() == LicenseKeyTypes.ProductExtensionKey))
				cal.setTime(licenseDate);
			else
				cal.setTime(activationDate);

			if (getRuntimeUnitLicense() == RuntimeUnits.Days) {
				cal.add(Calendar.DAY_OF_YEAR, runtimeLicense);
			}
			if (getRuntimeUnitLicense() == RuntimeUnits.Months) {
				cal.add(Calendar.MONTH, runtimeLicense);
			}

			result = cal.getTime();
		}
		return result;
	}

	/**
	 * Demo keys reuse the license end. Product, extension and support keys end at the license date
	 * plus the support runtime; unlike the license end, a runtime of 0 is not treated as
	 * unlimited, so support then ends at the license date itself. All other key types return null.
	 */
	@XmlJavaTypeAdapter(DateAdapter.class)
	public Date getSupportUntil() {

		if (getKeyType() == LicenseKeyTypes.DemoKey)
			return getLicenseUntil();

		if (!((getKeyType() == LicenseKeyTypes.ProductKey)
				|| (getKeyType() == LicenseKeyTypes.ProductExtensionKey) || (getKeyType() == LicenseKeyTypes.SupportKey)))
			return null;

		Date result = null;
		Calendar cal = new GregorianCalendar();

		if ((getKeyType() == LicenseKeyTypes.ProductKey)
				|| (getKeyType() == LicenseKeyTypes.ProductExtensionKey)
				|| (getKeyType() == LicenseKeyTypes.SupportKey))

			cal.setTime(licenseDate);
		else
			cal.setTime(activationDate);

		if (getRuntimeUnitSupport() == RuntimeUnits.Days) {
			cal.add(Calendar.DAY_OF_YEAR, runtimeSupport);
		}
		if (getRuntimeUnitSupport() == RuntimeUnits.Months) {
			cal.add(Calendar.MONTH, runtimeSupport);
		}

		result = cal.getTime();
		return result;
	}

	/**
	 * Init by params
	 * 
	 * @param params
	 */
	public void setParams(DemoKeyParams params) {
		// Copies only what the demo layout packs; licenseId and baseLicenseId keep their current
		// values, and the agent ID is cut to 36 characters as in setAgentId.
		this.numberOfLicesenses = (char) params.getNumberOfLicesenses();
		this.productType = (byte) params.getProductType().getValue();
		this.dealerNo = (char) params.getDealerNo();
		this.keyType = (byte) LicenseKeyTypes.DemoKey.getValue();
		this.runtimeUnitLicense = (byte) params.getRuntimeUnitLicense().getValue();
		this.runtimeLicense = (byte) params.getRuntimeLicense();
		this.activationDate = params.getActivationDate();
		this.agentId = UUID.fromString(params.getAgentId().substring(0, 36));
	}

	/**
	 * Init by params
	 * 
	 * @param params
	 */
	public void setParams(ProductKeyParams params) {
		// licenseId and baseLicenseId are not copied, so they keep whatever was set before; the
		// extension overload below behaves the same way.
		this.numberOfLicesenses = (char) params.getNumberOfLicesenses();
		this.productType = (byte) params.getProductType().getValue();
		this.dealerNo = (char) params.getDealerNo();
		this.keyType = (byte) LicenseKeyTypes.ProductKey.getValue();
		this.runtimeUnitLicense = (byte) params.getRuntimeUnitLicense().getValue();
		this.runtimeLicense = (byte) params.getRuntimeLicense();
		this.runtimeUnitSupport = (byte) params.getRuntimeUnitSupport().getValue();
		this.runtimeSupport = (byte) params.getRuntimeSupport();
		this.licenseDate = params.getLicenseDate();
	}

	/**
	 * Init by params
	 * 
	 * @param params
	 */
	public void setParams(ProductExtensionKeyParams params) {
		this.numberOfLicesenses = (char) params.getNumberOfLicesenses();
		this.productType = (byte) params.getProductType().getValue();
		this.dealerNo = (char) params.getDealerNo();
		this.keyType = (byte) LicenseKeyTypes.ProductExtensionKey.getValue();
		this.runtimeUnitLicense = (byte) params.getRuntimeUnitLicense().getValue();
		this.runtimeLicense = (byte) params.getRuntimeLicense();
		this.runtimeUnitSupport = (byte) params.getRuntimeUnitSupport().getValue();
		this.runtimeSupport = (byte) params.getRuntimeSupport();
		this.licenseDate = params.getLicenseDate();
	}

	/**
	 * Init by params
	 * 
	 * @param params
	 */
	public void setParams(ActivationKeyParams params) {
		// Product type, dealer number and runtimes are not copied, although the header and layout
		// still pack them, so they keep the defaults or earlier values; runtimeLicense 0 gives no
		// license end.
		this.numberOfLicesenses = (char) params.getNumberOfLicesenses();
		this.keyType = (byte) LicenseKeyTypes.ActivationKey.getValue();
		this.activationDate = params.getActivationDate();
		this.agentId = UUID.fromString(params.getAgentId().substring(0, 36));
	}

	/**
	 * Init by params
	 * 
	 * @param params
	 */
	public void setParams(SupportKeyParams params) {
		// Product type, dealer number and baseLicenseId are not copied and keep their current
		// values.
		this.numberOfLicesenses = (char) params.getNumberOfLicesenses();
		this.keyType = (byte) LicenseKeyTypes.SupportKey.getValue();
		this.licenseDate = params.getLicenseDate();
		this.runtimeUnitSupport = (byte) params.getRuntimeUnitSupport().getValue();
		this.runtimeSupport = (byte) params.getRuntimeSupport();
	}
	
	/**
	 * Init by params
	 * 
	 * @param params
	 */
	public void setParams(MacActivationKeyParams params) {
		// The agent ID is not copied, yet this layout packs it, so setAgentId must be called
		// before encoding.
		this.keyType = (byte) LicenseKeyTypes.MacActivationKey.getValue();
		this.numberOfLicesenses = (char) params.getNumberOfLicesenses();
		this.activationDate = params.getActivationDate();
	}
	
	/**
	 * Get values
	 * 
	 * @param values
	 */
	public void setValues(ProductKeyValues values) {
		// Copies the stored fields and computes both end dates from the current fields at the time
		// of the call.
		values.setNumberOfLicesenses(this.numberOfLicesenses);
		values.setProductType(ProductTypes.get(this.productType));
		values.setKeyType(LicenseKeyTypes.get(this.keyType));
		values.setDealerNo(this.dealerNo);
		values.setRuntimeUnitLicense(RuntimeUnits.get(this.runtimeUnitLicense));
		values.setRuntimeLicense(this.runtimeLicense);
		values.setRuntimeUnitSupport(RuntimeUnits.get(this.runtimeUnitSupport));
		values.setRuntimeSupport(this.runtimeSupport);
		values.setLicenseDate(this.licenseDate);
		values.setLicenseValidUntil(getLicenseUntil());
		values.setSupportValidUntil(getSupportUntil());
		values.setLicenseId(this.licenseId);
		values.setBaseLicenseId(this.baseLicenseId);
	}
	
	/**
	 * Get values
	 * 
	 * @param values
	 */
	public void setValues(ProductExtensionKeyValues values) {
		values.setNumberOfLicesenses(this.numberOfLicesenses);
		values.setProductType(ProductTypes.get(this.productType));
		values.setKeyType(LicenseKeyTypes.get(this.keyType));
		values.setDealerNo(this.dealerNo);
		values.setRuntimeUnitLicense(RuntimeUnits.get(this.runtimeUnitLicense));
		values.setRuntimeLicense(this.runtimeLicense);
		values.setRuntimeUnitSupport(RuntimeUnits.get(this.runtimeUnitSupport));
		values.setRuntimeSupport(this.runtimeSupport);
		values.setLicenseDate(this.licenseDate);
		values.setLicenseValidUntil(getLicenseUntil());
		values.setSupportValidUntil(getSupportUntil());
		values.setLicenseId(this.licenseId);
		values.setBaseLicenseId(this.baseLicenseId);
	}
	
	
	/**
	 * Get values
	 * 
	 * @param values
	 */
	public void setValues(ActivationKeyValues values) {
		values.setNumberOfLicesenses(this.numberOfLicesenses);
		values.setProductType(ProductTypes.get(this.productType));
		values.setKeyType(LicenseKeyTypes.get(this.keyType));
		values.setDealerNo(this.dealerNo);
		values.setRuntimeUnitLicense(RuntimeUnits.get(this.runtimeUnitLicense));
		values.setRuntimeLicense(this.runtimeLicense);
		values.setActivationDate(this.activationDate);
		values.setActivationValidUntil(getLicenseUntil());
		// agentId must be set, as it always is after decoding an activation key; otherwise
		// toString on null throws. The MAC activation and demo overloads have the same
		// requirement.
		values.setAgentId(this.agentId.toString());
		values.setLicenseId(this.licenseId);
		values.setBaseLicenseId(this.baseLicenseId);
	}
	
	/**
	 * Get values
	 * 
	 * @param values
	 */
	public void setValues(SupportKeyValues values) {
		values.setNumberOfLicesenses(this.numberOfLicesenses);
		values.setProductType(ProductTypes.get(this.productType));
		values.setKeyType(LicenseKeyTypes.get(this.keyType));
		values.setDealerNo(this.dealerNo);
		values.setRuntimeUnitSupport(RuntimeUnits.get(this.runtimeUnitSupport));
		values.setRuntimeSupport(this.runtimeSupport);
		values.setLicenseDate(this.licenseDate);
		values.setSupportValidUntil(getSupportUntil());
		values.setLicenseId(this.licenseId);
		values.setBaseLicenseId(this.baseLicenseId);
	}
	
	/**
	 * Get values
	 * 
	 * @param values
	 */
	public void setValues(MacActivationKeyValues values) {
		values.setNumberOfLicesenses(this.numberOfLicesenses);
		values.setProductType(ProductTypes.get(this.productType));
		values.setKeyType(LicenseKeyTypes.get(this.keyType));
		values.setDealerNo(this.dealerNo);
		values.setRuntimeUnitLicense(RuntimeUnits.get(this.runtimeUnitLicense));
		values.setRuntimeLicense(this.runtimeLicense);
		values.setActivationDate(this.activationDate);
		values.setActivationValidUntil(getLicenseUntil());
		values.setAgentId(this.agentId.toString());
		values.setLicenseId(this.licenseId);
		values.setBaseLicenseId(this.baseLicenseId);
	}
	
	/**
	 * Get values
	 * 
	 * @param values
	 */
	public void setValues(DemoKeyValues values) {
		// baseLicenseId is not copied, since the demo layout does not carry it.
		values.setNumberOfLicesenses(this.numberOfLicesenses);
		values.setProductType(ProductTypes.get(this.productType));
		values.setKeyType(LicenseKeyTypes.get(this.keyType));
		values.setDealerNo(this.dealerNo);
		values.setRuntimeUnitLicense(RuntimeUnits.get(this.runtimeUnitLicense));
		values.setRuntimeLicense(this.runtimeLicense);
		values.setActivationDate(this.activationDate);
		values.setLicenseValidUntil(getLicenseUntil());
		values.setAgentId(this.agentId.toString());
		values.setLicenseId(this.licenseId);
	}
}
