/*
 * All conversions are big endian, with the most significant byte first, so longToBytes(258) ends
 * in 0x01, 0x02 and bytesToLong reads it back; the packed date fits in one char.
 */
package components.base.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

// Big endian conversions between numbers/dates and bytes, used by the licence key layout
public class ByteUtils {

	public static byte[] charToBytes(char c) {
		return new byte[] { (byte) (c >> 8), (byte) c };
	}

	public static char bytesToChar(byte[] b, int offset) {
		return (char) (((b[offset] & 0xff) << 8) | (b[offset + 1] & 0xff));
	}

	public static byte[] longToBytes(long l) {
		byte[] b = new byte[8];
		for (int i = 7; i >= 0; i--) {
			b[i] = (byte) l;
			l >>= 8;
		}
		return b;
	}

	public static long bytesToLong(byte[] b, int offset) {
		long l = 0;
		for (int i = 0; i < 8; i++) {
			l = (l << 8) | (b[offset + i] & 0xff);
		}
		return l;
	}

	// packed date in 2 bytes: 7 bits years since 2000, 4 bits month, 5 bits day
	public static byte[] pdateToBytes(Date date) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		// Fits years 2000 to 2127 in 7 bits and stores the month as 1 to 12, so decoding subtracts
		// 1 for Calendar's zero-based months; the time of day is lost.
		int packed = ((cal.get(Calendar.YEAR) - 2000) << 9) | ((cal.get(Calendar.MONTH) + 1) << 5) | cal.get(Calendar.DAY_OF_MONTH);
		return charToBytes((char) packed);
	}

	public static Date bytesToPDate(byte[] b, int offset) {
		int packed = bytesToChar(b, offset);
		return new GregorianCalendar(2000 + (packed >> 9), ((packed >> 5) & 15) - 1, packed & 31).getTime();
	}
}
