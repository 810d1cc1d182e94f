/*
 * Holds one SNMP variable result: its OID in several forms, its root OID, and the value in three
 * forms, as text, raw bytes and a decoded object. It also holds an error text and id, a tag and
 * the request id. The conversion helpers use the text value only to test for null or blank, then
 * read objectValue or byteValue for the result. Accessors and converters synchronize on the
 * instance; toString does not.
 */
package components.snmp;

public class SnmpPDU {
	private String oid;
	private String oidName;
	private String oidNumber;
	private String value;
	private String valueType;
	private byte[] byteValue;
	private Object objectValue;
	private String error;
	private String errorId;
	private String tagString;

	private String rootOid;
	private String rootOidName;
	private String rootOidNumber;

	// The request id.
	private int requestId;

	/**
	 * Package-private, so only code in components.snmp can create a PDU without an OID.
	 */
	SnmpPDU() {

	}

	public SnmpPDU(String oid) {
		this.oid = oid;
	}

	public synchronized String getError() {
		return error;
	}

	public synchronized byte[] getByteValue() {
		return byteValue;
	}

	public synchronized void setByteValue(byte[] byteValue) {
		this.byteValue = byteValue;
	}

	public synchronized String getTagString() {
		return tagString;
	}

	public synchronized void setTagString(String tagString) {
		this.tagString = tagString;
	}

	public synchronized String getErrorId() {
		return errorId;
	}

	public synchronized String getOid() {
		return oid;
	}

	public synchronized String getOidNumber() {
		return oidNumber;
	}

	public synchronized String getValue() {
		return value;
	}

	public synchronized String getValueType() {
		return valueType;
	}

	public synchronized boolean isEmpty() {
		if (this.value == null) {
			return true;
		}

		if (this.value.trim().equals("")) {
			return true;
		}

		return false;
	}

	/**
	 * A null or blank text value, or a null objectValue, gives 0. A String is parsed and throws
	 * NumberFormatException if it is not numeric. A Long is cut to its low 32 bits, so 4294967297L
	 * gives 1. Any other type is unboxed through Integer and throws ClassCastException if it is
	 * not one.
	 */
	public synchronized int getValueAsInt() {
		if (this.value == null) {
			return 0;
		}

		if (this.value.trim().equals("")) {
			return 0;
		}

		if (this.objectValue == null) {
			return 0;
		}

		if (objectValue instanceof String) {
			return Integer.parseInt(objectValue.toString());
		}else if(objectValue instanceof Long){
			return ((Long)objectValue).intValue();
		}

		return (int) objectValue;
	}

	/**
	 * Same conversion as getValueAsInt(), but the empty cases return defaultValue; a non-numeric
	 * String still throws.
	 */
	public synchronized int getValueAsInt(int defaultValue) {
		if (this.value == null) {
			return defaultValue;
		}

		if (this.value.trim().equals("")) {
			return defaultValue;
		}

		if (this.objectValue == null) {
			return defaultValue;
		}

		if (objectValue instanceof String) {
			return Integer.parseInt(objectValue.toString());
		}else if(objectValue instanceof Long){
			return ((Long)objectValue).intValue();
		}

		return (int) objectValue;
	}

	/**
	 * Does not check objectValue for null: once the text value is non-blank, objectValue must hold
	 * an Integer or the cast throws.
	 */
	public synchronized int getHexValueAsInt() {
		if (this.value == null) {
			return 0;
		}

		if (this.value.trim().equals("")) {
			return 0;
		}

		// Hex Value
		return (int) this.objectValue;

	}

	/**
	 * byteValue must be non-null. Any length other than 4 returns 0, so is4BytesValue can be
	 * checked first.
	 */
	public synchronized float getHexValueAsFloat() {
		// Get the 4 bytes to a float
		// Big-Endian only!
		if (this.byteValue.length != 4) {
			return 0;
		}

		// Each mask strips the sign extension a byte gets when promoted to int; without it,
		// (byte)0xFF would set all 32 bits. Shifts bind tighter than &, and & tighter than |.
		// Example: bytes 3F 80 00 00 give intBits 0x3F800000, which is 1.0f.
		int intBits = this.byteValue[0] << 24 & 0xFF000000 | this.byteValue[1] << 16
				& 0x00FF0000 | this.byteValue[2] << 8 & 0x0000FF00
				| this.byteValue[3] << 0 & 0x000000FF;

		return Float.intBitsToFloat(intBits);
	}

	public synchronized boolean is4BytesValue() {
		if (this.byteValue.length == 4) {
			return true;
		}

		return false;
	}

	/**
	 * %X formats a negative byte as unsigned, so each byte becomes exactly two uppercase digits;
	 * {0x0A, (byte)0xFF} gives "0AFF" and an empty array gives "". byteValue must be non-null.
	 */
	public synchronized String getHexString() {
		StringBuilder sb = new StringBuilder();
		for (byte b : this.byteValue) {
			sb.append(String.format("%02X", b));
		}

		return sb.toString().trim();
	}

	/**
	 * Follows the same empty rules as getValueAsInt but keeps the full 64 bits. Any non-String,
	 * non-Number objectValue throws ClassCastException.
	 */
	public synchronized long getValueAsLong() {
		if (this.value == null) {
			return 0;
		}

		if (this.value.trim().equals("")) {
			return 0;
		}

		if (this.objectValue == null) {
			return 0;
		}

		if (objectValue instanceof String) {
			return Long.parseLong(objectValue.toString());
		}
		return ((Number) objectValue).longValue();

	}

	public synchronized void setError(String error) {
		this.error =error;
	}

	public synchronized void setErrorId(String error) {
		this.errorId = error;
	}

	public synchronized void setOid(String oid) {
		this.oid = oid;
	}

	public synchronized void setOidNumber(String oidNo) {
		this.oidNumber = oidNo;
	}

	public synchronized void setValue(String value) {
		this.value = value;
	}

	public synchronized void setValueType(String valueType) {
		this.valueType = valueType;
	}

	public synchronized Object getObjectValue() {
		return objectValue;
	}

	public synchronized void setObjectValue(Object objectValue) {
		this.objectValue = objectValue;
	}

	public synchronized String getOidName() {
		return oidName;
	}

	public synchronized void setOidName(String oidName) {
		this.oidName = oidName;
	}

	public synchronized int getRequestId() {
		return requestId;
	}

	public synchronized void setRequestId(int requestId) {
		this.requestId = requestId;
	}

	public synchronized String getRootOid() {
		return rootOid;
	}

	public synchronized void setRootOid(String rootOid) {
		this.rootOid = rootOid;
	}

	public synchronized String getRootOidName() {
		return rootOidName;
	}

	public synchronized void setRootOidName(String rootOidName) {
		this.rootOidName = rootOidName;
	}

	public synchronized String getRootOidNumber() {
		return rootOidNumber;
	}

	public synchronized void setRootOidNumber(String rootOidNumber) {
		this.rootOidNumber = rootOidNumber;
	}

	/**
	 * Null fields are left out. byteValue, objectValue and the root OID fields are never printed,
	 * while requestId always is.
	 */
	@Override
	public String toString() {
		return "SnmpPDU ["
				+ (oid != null ? "oid=" + oid + ", " : "")
				+ (oidName != null ? "oidName=" + oidName + ", " : "")
				+ (oidNumber != null ? "oidNumber=" + oidNumber + ", " : "")
				+ (value != null ? "value=" + value + ", " : "")
				+ (valueType != null ? "valueType=" + valueType + ", " : "")
				+ (error != null ? "error=" + error + ", " : "")
				+ (errorId != null ? "errorId=" + errorId + ", " : "")
				+ (tagString != null ? "tagString=" + tagString + ", " : "")
				+ "requestId=" + requestId + "]";
	}



}
