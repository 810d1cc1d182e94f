/*
 * Helpers for statistics subclasses that fill date bounds into SQL format strings, adapt SQL to
 * the database dialect through function templates and boolean literals from the store's data
 * store, and compute time differences between dates.
 */
package components.agent.statistics;

import components.agent.interfaces.IStoreHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BaseStatistics {
	protected IStoreHandler store;
	
	protected BaseStatistics(IStoreHandler store) {
		this.store = store;
	
		// These boolean literals are static, so each construction overwrites the values seen by
		// every instance with those of the latest store.
		trueString = store.getStore().getDataStore().trueString; 
		falseString = store.getStore().getDataStore().falseString; 
		trueValue = store.getStore().getDataStore().trueValue; 
		falseValue = store.getStore().getDataStore().falseValue;  
		
	}
	/**
	 * A device whose contact is '-1' takes its group's contact instead.
	 */
	protected static final String contactIdWhere = "case when devices.contactId = '-1' then devicegroups.contactId else devices.contactId end";
	
	/**
	 * The sql must hold two %s placeholders; the start date becomes midnight and the end date
	 * 23:59:59 of its own day, so equal dates cover that whole day in the default time zone.
	 */
	protected String getDateSqlBetween(String sql, Date startDate, Date endDate) {
		SimpleDateFormat formatStart = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
		SimpleDateFormat formatEnd = new SimpleDateFormat("yyyy-MM-dd 23:59:59");
		
		String d1 = formatStart.format(startDate);
		String d2 = formatEnd.format(endDate);
		return String.format(sql, d1, d2);	
	}
	
	/**
	 * Gives the same text as getDateSqlStart; the sql takes one %s placeholder.
	 */
	protected String getDateSql(String sql, Date aDate) {
		SimpleDateFormat formatStart = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
		String d1 = formatStart.format(aDate);
		return String.format(sql, d1);	
	}
	
	protected String getDateSqlStart(String sql, Date aDate) {
		SimpleDateFormat formatStart = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
		String d1 = formatStart.format(aDate);
		return String.format(sql, d1);	
	}
	
	/**
	 * Pins the single %s placeholder to the last second of the given day.
	 */
	protected String getDateSqlEnd(String sql, Date aDate) {
		SimpleDateFormat formatStart = new SimpleDateFormat("yyyy-MM-dd 23:59:59");
		String d1 = formatStart.format(aDate);
		return String.format(sql, d1);	
	}
	/**
	 * The data store's template takes one %s for the field, so each dialect supplies its own
	 * function name.
	 */
	protected String buildUpperCase(String field) {
		return String.format(store.getStore().getDataStore().upperCaseFunc, field);
	}
	
	protected String buildLowerCase(String field) {
		return String.format(store.getStore().getDataStore().lowerCaseFunc, field);
	}

	protected String buildHour(String field) {
		return String.format(store.getStore().getDataStore().hourFunc, field);
	}
	
	protected static String trueString = ""; 
	protected static String falseString = ""; 
	protected static String trueValue = ""; 
	protected static String falseValue = "";
	
	/**
	 * replaceAll matches each pattern as a regex anywhere in the text, so "contactId = 5" becomes
	 * the case expression followed by "= 5".
	 */
	protected String parseFilter(String filter) {
		String parsed = filter;
		parsed = parsed.replaceAll("contactId", contactIdWhere);
		parsed = parsed.replaceAll("deviceId", "devices.deviceId");
		parsed = parsed.replaceAll("groupId", "devices.groupId");
		parsed = parsed.replaceAll("manufacturer", buildUpperCase("manufacturer"));
		parsed = parsed.replaceAll("model", buildUpperCase("model"));
		return parsed;
	}
	
	/**
	 * Positive when date1 is later; dates 90 minutes apart give 1.5.
	 */
	protected double hoursDifference(Date date1, Date date2) {
		final double MILLI_TO_HOUR = 1000.0*60*60;
		return (date1.getTime() - date2.getTime()) / MILLI_TO_HOUR;
	}
	
	protected double minuteDifference(Date date1, Date date2) {
		final double MILLI_TO_MINUTE = 1000.0*60;
		return (date1.getTime() - date2.getTime()) / MILLI_TO_MINUTE;
	}
	
	/**
	 * Division truncates toward zero, so 47 elapsed hours give 1 day and -47 give -1.
	 */
	protected int daysDifference(Date date1, Date date2) {
		final long MILLI_TO_DAY = 24*60*60*1000;
		return (int) ((date1.getTime() - date2.getTime()) / MILLI_TO_DAY);
	}
	
	/**
	 * Counts months inclusively by year and month alone: the same month gives 1, and date1 in
	 * March with date2 in January of the same year gives 3.
	 */
	protected int monthDifference(Date date1, Date date2) {
		Calendar calendar1 = Calendar.getInstance();
		calendar1.setTime(date1);
		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTime(date2);
		int m1 = calendar1.get(Calendar.YEAR) * 12 + calendar1.get(Calendar.MONTH);
		int m2 = calendar2.get(Calendar.YEAR) * 12 + calendar2.get(Calendar.MONTH);
		return m1 - m2 + 1;
	}
	
	// Julian day number; month is 1-based (1 = January)
	protected int julianDay(int year, int month, int day) {
        // a is 1 only for January and February, so those months count as months 10 and 11 of the
        // previous year and a leap day falls at the year's end.
        int a = (14 - month)/12;        
        int y = year + 4800 - a;
        int m = month + 12*a - 3;       
        int jdn = day + (153*m + 2)/5 + 365*y + y/4 - y/100 + y/400 - 32045;
        return jdn;        
	}
	
	protected int julianDayDiff(int y1, int m1, int d1, int y2, int m2, int d2) {
		return julianDay(y1, m1, d1) - julianDay(y2, m2, d2);
	}
	
	/**
	 * Calendar months are 0-based, hence the +1; only calendar days are compared, so times of day
	 * are ignored, unlike daysDifference.
	 */
	protected int julianDayDiff(Date date1, Date date2) {
		Calendar calendar1 = Calendar.getInstance();
		calendar1.setTime(date1);
		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTime(date2);
		return julianDay(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH) + 1, calendar1.get(Calendar.DAY_OF_MONTH)) - julianDay(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH) + 1, calendar2.get(Calendar.DAY_OF_MONTH));
	}
}
