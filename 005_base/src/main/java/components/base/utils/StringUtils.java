package components.base.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

// String helpers shared by every part: null checks, padding, ids, date stamps and SNMP text clean-up
public class StringUtils {

	private static final String[][] HTML_ENTITIES = { { "&", "&amp;" }, { "<", "&lt;" }, { ">", "&gt;" }, { "\"", "&quot;" }, { "'", "&#39;" } };
	private static final String[][] UMLAUTS = { { "ä", "ae" }, { "ö", "oe" }, { "ü", "ue" }, { "Ä", "Ae" }, { "Ö", "Oe" }, { "Ü", "Ue" }, { "ß", "ss" } };

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	// also treats the id "0" as unset
	public static boolean isNullOrEmpty0(String s) {
		return isNullOrEmpty(s) || s.equals("0");
	}

	// no text at all, or the literal text "null"
	public static boolean isNullText(String s) {
		return isNullOrEmpty(s) || s.trim().equalsIgnoreCase("null");
	}

	public static boolean isEqualTextCI(String s1, String s2) {
		if (s1 == null || s2 == null) {
			return s1 == s2;
		}
		return s1.trim().equalsIgnoreCase(s2.trim());
	}

	public static boolean isNumeric(String s) {
		return !isNullOrEmpty(s) && s.matches("-?\\d+(\\.\\d+)?");
	}

	public static String getUUDIString() {
		return UUID.randomUUID().toString();
	}

	// date stamps used in file names
	public static String FormatDateTimeShort(Date date) {
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(date);
	}

	public static String FormatDateTimeLong(Date date) {
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(date);
	}

	public static String padLeft(String s, String pad, int length) {
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		while (sb.length() < length) {
			sb.insert(0, pad);
		}
		return sb.toString();
	}

	public static String padRight(String s, int length) {
		return padRight(s, length, " ");
	}

	public static String padRight(String s, int length, String pad) {
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		while (sb.length() < length) {
			sb.append(pad);
		}
		return sb.toString();
	}

	public static String removeLastChar(String s) {
		if (isNullOrEmpty(s)) {
			return s;
		}
		return s.substring(0, s.length() - 1);
	}

	// removes a trailing separator, if there is one
	public static String removeLastChar(String s, String last) {
		if (isNullOrEmpty(s) || !s.endsWith(last)) {
			return s;
		}
		return s.substring(0, s.length() - last.length());
	}

	public static <T> T[] concat(T[] first, T[] second) {
		T[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	// compares dotted version numbers part by part: <0, 0 or >0
	public static int compareVersionStrings(String v1, String v2) {
		String[] p1 = (v1 == null ? "" : v1.trim()).split("[.\\-_ ]");
		String[] p2 = (v2 == null ? "" : v2.trim()).split("[.\\-_ ]");
		for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
			long n1 = i < p1.length ? parseLeadingNumber(p1[i]) : 0;
			long n2 = i < p2.length ? parseLeadingNumber(p2[i]) : 0;
			if (n1 != n2) {
				return n1 < n2 ? -1 : 1;
			}
		}
		return 0;
	}

	private static long parseLeadingNumber(String s) {
		String digits = s.replaceAll("^(\\d*).*$", "$1");
		return digits.isEmpty() ? 0 : Long.parseLong(digits);
	}

	public static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		for (String[] e : HTML_ENTITIES) {
			s = s.replace(e[0], e[1]);
		}
		return s;
	}

	public static String unEscapeHtml(String s) {
		if (s == null) {
			return null;
		}
		for (int i = HTML_ENTITIES.length - 1; i >= 0; i--) {
			s = s.replace(HTML_ENTITIES[i][1], HTML_ENTITIES[i][0]);
		}
		return s;
	}

	// strips what printers put into MIB strings: NUL padding, control characters, blanks around
	public static String cleanMibString(String s) {
		if (s == null) {
			return null;
		}
		int nul = s.indexOf('\0');
		if (nul >= 0) {
			s = s.substring(0, nul);
		}
		return s.replaceAll("\\p{Cntrl}", "").trim();
	}

	// umlauts as ASCII, for devices that refuse other characters
	public static String substituteUmlauts(String s) {
		if (s == null) {
			return null;
		}
		for (String[] u : UMLAUTS) {
			s = s.replace(u[0], u[1]);
		}
		return s;
	}

	// repairs umlauts of UTF-8 text that was read as ISO-8859-1 or windows-1252
	public static String replaceCharsetUmlauts(String s) {
		if (s == null) {
			return null;
		}
		for (String charset : new String[] { "ISO-8859-1", "windows-1252" }) {
			for (String[] u : UMLAUTS) {
				s = s.replace(new String(u[0].getBytes(StandardCharsets.UTF_8), Charset.forName(charset)), u[0]);
			}
		}
		return s;
	}
}
