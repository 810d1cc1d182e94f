/*
 * Millisecond gaps are divided by a unit's length, truncating toward zero, so 90 minutes gives 1
 * hour and minus 90 gives -1; getHoursDifference measures from since up to now.
 */
package components.base.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

// Differences between dates in whole units (negative when to lies before from)
public class DateUtils {

	public static long getHoursDifference(Date since) {
		return (new Date().getTime() - since.getTime()) / 3600000L;
	}

	public static int getMinuteDifference(Date from, Date to) {
		return (int) ((to.getTime() - from.getTime()) / 60000L);
	}

	public static int getDaysDifference(Date from, Date to) {
		return (int) ((to.getTime() - from.getTime()) / 86400000L);
	}

	public static int getMonthsDifference(Date from, Date to) {
		Calendar c1 = new GregorianCalendar();
		c1.setTime(from);
		Calendar c2 = new GregorianCalendar();
		c2.setTime(to);
		// Counts only the year and month fields, so the last day of one month to the first of the
		// next gives 1.
		return (c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR)) * 12 + c2.get(Calendar.MONTH) - c1.get(Calendar.MONTH);
	}
}
