/*
 * Maps numeric character-set codes to the Java encoding names used to decode text. Callers turn a
 * code into a constant with get and then read getEncoding. Codes that are not in the list fall
 * back to US-ASCII.
 */
package components.core.device.enums;

/**
 * The MIB the source of information is based on is "Printer-MIB.mib" : Printer-MIB
 * The MIB describes the real values, we may map to predefined values of our own.
 *
 * 
 */
public enum CharSets {
	/**
	 * These four constants hold an empty encoding name, so getEncoding gives no usable charset for
	 * them.
	 */
	unknownCharset(-2, ""),
	unset(-1, ""),
	other(1, ""),
	unknown(2, ""),
	csASCII(3, "US-ASCII"),
	csISOLatin1(4, "ISO-8859-1"),
	csISOLatin2(5, "ISO-8859-2"),
	csISOLatin3(6, "ISO-8859-3"),
	csISOLatin4(7, "ISO-8859-4"),
	csISOLatinCyrillic(8, "ISO-8859-5"),
	csISOLatinArabic(9, "ISO-8859-6"),
	csISOLatinGreek(10, "ISO-8859-7"),
	csISOLatin5(12, "ISO-8859-9"),
	csISOLatin6(13, "ISO-8859-1"),	// the JVM has no ISO-8859-10; Latin-1 holds the Nordic letters at the same bytes
	csUTF8(106, "UTF-8"),
	csISO885913(109, "ISO-8859-13"),
	csISO885915(111, "ISO-8859-15"),
	csUTF7(1012, "UTF-7"),
	csUTF16BE(1013, "UTF-16BE"),
	csUTF16LE(1014, "UTF-16LE"),
	csUTF16(1015, "UTF-16"),
	csUTF32(1017, "UTF-32"),
	csUTF32BE(1018, "UTF-32BE"),
	csUTF32LE(1019, "UTF-32LE"),
	csPC850Multilingual(2009, "IBM850"),
	csPCp852(2010, "IBM852"),
	csPC8CodePage437(2011, "IBM437"),
	csPC8Turkish(2014, "IBM857"),
	csIBM273(2030, "IBM273"),
	csIBM277(2033, "IBM277"),
	csIBM278(2034, "IBM278"),
	csIBM280(2035, "IBM280"),
	csIBM284(2037, "IBM284"),
	csIBM285(2038, "IBM285"),
	csIBM297(2040, "IBM297"),
	csIBM420(2041, "IBM420"),
	csIBM424(2043, "IBM424"),
	csIBM500(2044, "IBM500"),
	csIBM860(2048, "IBM860"),
	csIBM861(2049, "IBM861"),
	csIBM863(2050, "IBM863"),
	csIBM864(2051, "IBM864"),
	csIBM865(2052, "IBM865"),
	csIBM868(2053, "IBM868"),
	csIBM869(2054, "IBM869"),
	csIBM870(2055, "IBM870"),
	csIBM871(2056, "IBM871"),
	csIBM00858(2089, "IBM858"),
	cswindows1250(2250, "windows-1250"),
	cswindows1251(2251, "windows-1251"),
	cswindows1252(2252, "windows-1252"),
	cswindows1253(2253, "windows-1253"),
	cswindows1254(2254, "windows-1254"),
	cswindows1257(2257, "windows-1257"),
	/**
	 * Like csISOLatin1 and csISOLatin6, reserved and csUTF8 share one encoding, so getEncoding is
	 * not unique across constants.
	 */
	reserved(3000, "UTF-8");
	
	private int value;
	private String encoding;
	
	public int getValue() {
		return this.value;
	}
	public String getEncoding() {
		return this.encoding;
	}
	
	public String getName() {
		return name();
	}
	
	private CharSets(int value, String encoding) {
		this.value = value;
		this.encoding = encoding;
	}
	
	/**
	 * A linear scan over all constants; each code appears once, so order does not matter. For
	 * example, get(106) returns csUTF8, while get(11), which is absent, returns csASCII rather
	 * than null or unknownCharset.
	 */
	public static CharSets get(int value) {
		for(CharSets l: CharSets.values()) {
			if(l.value==value) return l;
		}
		return CharSets.csASCII;
	}
}
