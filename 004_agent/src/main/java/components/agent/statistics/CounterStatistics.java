/*
 * Computes print-counter statistics for devices from the counters table: period totals, a
 * per-month breakdown, a per-day-of-month breakdown, a per-hour breakdown, category and colour
 * ratios, and per-device history lists that can be exported through a template renderer. The
 * totals methods share one pattern. A UNION ALL query fetches the first and last ReadOut counter
 * per device and time bucket in the period, and a follow-up query fetches the ReadOut just before
 * the device's first row as a baseline. Each consecutive pair of rows of the same device is then
 * turned into a difference by PrintCounter.buildCounterSum. The history methods instead read the
 * device list and run separate queries for each device, and the ratio and export methods call the
 * totals or history methods and reshape what they return. Every query runs through the store given
 * to the constructor, with managed, filter and user-group conditions appended to its where clause.
 */
package components.agent.statistics;

import components.agent.history.CounterHistory;
import components.agent.history.CounterHistoryList;
import components.agent.history.TCounterHistory;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.base.utils.DateUtils;
import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;
import components.common.mapper.StoreMapper;
import components.common.objects.IntValue;
import components.common.templates.FieldRenderer;
import components.common.templates.FieldTypes;
import components.common.templates.RenderField;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.RenderType;
import components.core.device.DeviceGroup;
import components.core.device.PrintCounter;
import components.core.device.TCounter;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.FetchTypes;
import components.core.device.list.PrintCounterList;
import components.core.device.list.TCounterList;
import components.core.locale.ThreadLocalizer;

import java.io.OutputStream;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on store, trueString, parseFilter, getDateSqlBetween and buildHour, which come from
 * BaseStatistics.
 */
public class CounterStatistics extends BaseStatistics {

	/**
	 * All queries of this class run through the store handed on to BaseStatistics here.
	 */
	public CounterStatistics(IStoreHandler store) {
		super(store);
	}
	
	/**
	 * Sums the counter differences of every matching device over the period into one PrintCounter.
	 * The period is the startDate to endDate range when both dates are given, otherwise the year
	 * and/or month, where 0 means no restriction; with neither, every readout counts. Unmanaged
	 * devices are left out unless incUnmanaged is set, and a login with groups limits the devices
	 * to those groups.
	 */
	public PrintCounter getTotalsCounter(UserLogin login, int year, int month, Date startDate, Date endDate, boolean incUnmanaged, String filter) throws Exception {
		PrintCounter totals = new PrintCounter();
		totals.zeroUnsetValues();
		// The two halves of the UNION ALL differ only in the subquery joined as t1: the first half
		// joins the earliest ReadOut per device, the second half the latest. Ordering by deviceId,
		// ipAddress and counterId puts a device's earliest row before its latest one. The
		// devicegroups union adds a row with groupId '0', so devices in group '0' are not dropped
		// by the inner join.
		String sqlMain = "select counters.*, devices.ipAddress from counters "
				+ "inner join %s on counters.deviceId = t1.deviceId and counters.counterId = t1.counterId "
				+ "inner join devices on t1.deviceId = devices.deviceId "
				+ "inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId  %s  "
				+ "UNION ALL "
				+ " select counters.*, devices.ipAddress from counters "
				+ "inner join %s on counters.deviceId = t1.deviceId and counters.counterId = t1.counterId "
				+ "inner join devices on t1.deviceId = devices.deviceId "
				+ "inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId  %s order by deviceId, ipAddress, counterId";
		// %s receives the period condition, so min and max are taken only over ReadOut rows inside
		// the period; both subqueries use the alias t1 because each one fills its own half of
		// sqlMain.
		String sqlSubStart = "(select min(counterId) as counterId, deviceId from counters where countertype = " + CounterTypes.ReadOut.getValue() + " %s group by  deviceId) as t1";
		String sqlSubEnd = "(select max(counterId) as counterId, deviceId from counters where countertype = " + CounterTypes.ReadOut.getValue() + " %s group by  deviceId) as t1";
		// Latest ReadOut of the device with a smaller counterId than the given one, that is the
		// reading just before the period, used as the baseline for the device's first difference.
		String sqlSelectPrevious = "select counters.*, devices.ipAddress from counters inner join devices on counters.deviceId = devices.deviceId where counterId = (select MAX(counterId) as counterId from counters where counterId < %d and deviceId = '%s' and counterType = " + CounterTypes.ReadOut.getValue() + ")";
		// Earliest ReadOut with a positive total strictly between the two given counterIds; used
		// to replace a start reading whose total is negative.
		String sqlNextValid = "select counters.*, devices.ipAddress from counters inner join devices on counters.deviceId = devices.deviceId where counterId = (select MIN(counterId) as counterId from counters where counterId > %d and counterId < %d and deviceId = '%s' and total > 0 and counterType = " + CounterTypes.ReadOut.getValue() + ")";
		String sqlSubWhere = "";
		// A complete date range takes precedence; year and month apply only when either date is
		// null. Example: no dates, year 2000 and month 0 give the condition " and
		// year(counterDate) = 2000".
		if (startDate != null && endDate != null) {
			sqlSubWhere += getDateSqlBetween(" and counterDate between '%s' and '%s'", startDate, endDate);
		}else{
			if (year > 0) {
				sqlSubWhere += String.format(" and year(counterDate) = %d", year);
			}
			if (month > 0) {
				sqlSubWhere += String.format(" and month(counterDate) = %d", month);
			}			
		}
		sqlSubStart = String.format(sqlSubStart, sqlSubWhere);
		sqlSubEnd = String.format(sqlSubEnd, sqlSubWhere);
		// Starting with "where 1=1" lets every later condition be appended the same way, with "
		// and ".
		String sqlWhere = "where 1=1";
		if (!incUnmanaged) {
			sqlWhere += " and managed = " + trueString;
		}
		// parseFilter runs even for an empty filter; only a non-empty result is appended.
		filter = parseFilter(filter);
		if (!StringUtils.isNullOrEmpty(filter)) {
			sqlWhere += " and " + filter;
		}
		if (login != null && login.hasGroups()) {
			sqlWhere += " and devices.groupId in " + login.getGroupInClause();
		}
		// Placeholder order: earliest-row subquery, where clause, latest-row subquery, where
		// clause.
		String sql1 = String.format(sqlMain, sqlSubStart, sqlWhere, sqlSubEnd, sqlWhere);		
		ResultSet rs1 = store.getResultSet(sql1, false);
		PrintCounter start = null, end = null;
		String deviceId = "";
		// Rows arrive per device as earliest, then latest. Trace for one device: the first row E
		// triggers the lookup of baseline P and the pair (P, E) is summed; start becomes E, and
		// the second row L gives the pair (E, L). When the device has only one readout in the
		// period, E and L are the same reading and the second pair joins that reading with itself.
		while (rs1.next()) {
			end = new PrintCounter();
			StoreMapper.mapFromResultSet(rs1, end);
			// The baseline is looked up once per device, before its first pair is formed.
			if (!end.deviceId.equals(deviceId)) {
				//neues Gerät -> Readout holen
				deviceId = end.deviceId;
				String sql = String.format(sqlSelectPrevious, end.counterId, end.deviceId);
				ResultSet rs0 = store.getResultSet(sql, false);
				if (rs0.next()) {
					start = new PrintCounter();
					StoreMapper.mapFromResultSet(rs0, start);
				}
				rs0.getStatement().close();
				rs0.close();
			}
			// When no earlier ReadOut exists, start still holds the last row of the previous
			// device, or null for the first device. The deviceId check then skips that pair, so
			// the device contributes only its earliest-to-latest difference.
			if (start != null && end != null && start.deviceId.equals(end.deviceId)) {
				//Start ungültig -> nächsten gültigen Zähler suchen
				if (start.total < 0) {
					// If no positive reading lies between the two counterIds, start is kept as it
					// was.
					String sql = String.format(sqlNextValid, start.counterId,end.counterId, start.deviceId);
					ResultSet rs0 = store.getResultSet(sql, false);
					if (rs0.next()) {
						start = new PrintCounter();
						StoreMapper.mapFromResultSet(rs0, start);
					}
					rs0.close();
				}			
				//Zähler aufsummieren
				totals.add(PrintCounter.buildCounterSum(start, end));
			}
			// The current row becomes the start of the next pair, which chains the earliest row to
			// the latest within a device.
			start = end;
		}
		
		rs1.getStatement().close();
		rs1.close();
		return totals;
	}	
	

	/**
	 * Uses the same pairing as getTotalsCounter, but rows are bucketed per calendar month and each
	 * difference is added to the entry for the month of its end reading. With fillMissing, zero
	 * entries are created up front for the months of the period so that months without readings
	 * still appear. Entries are matched by year and month; counterId holds the year digits
	 * followed by the month digits.
	 */
	public PrintCounterList getTotalsCounterMonthly(UserLogin login, int year, int month, Date startDate, Date endDate, boolean incUnmanaged, String filter, boolean fillMissing) throws Exception {
		PrintCounterList resList = new PrintCounterList(null);
		String sqlMain = "select counters.*, month(counters.counterDate) as counterMonth, year(counters.counterDate) as counterYear, devices.ipAddress from counters "
				+ "inner join %s on counters.deviceId = t1.deviceId and counters.counterId = t1.counterId "
				+ "inner join devices on t1.deviceId = devices.deviceId "
				+ "inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId  %s  "
				+ "UNION ALL "
				+ " select counters.*, month(counters.counterDate) as counterMonth, year(counters.counterDate) as counterYear, devices.ipAddress from counters "
				+ "inner join %s on counters.deviceId = t1.deviceId and counters.counterId = t1.counterId "
				+ "inner join devices on t1.deviceId = devices.deviceId "
				+ "inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId  %s order by deviceId, ipAddress, counterYear, counterMonth, counterId";
		// Grouping by year and month yields an earliest and a latest ReadOut per device per month,
		// so a device contributes up to two rows for each month.
		String sqlSubStart = "(select min(counterId) as counterId, deviceId from counters where countertype = " + CounterTypes.ReadOut.getValue() + " %s group by year(counterDate), month(counterDate), deviceId) as t1";
		String sqlSubEnd = "(select max(counterId) as counterId, deviceId from counters where countertype = " + CounterTypes.ReadOut.getValue() + " %s group by year(counterDate), month(counterDate), deviceId) as t1";
		String sqlSelectPrevious = "select counters.*, month(counters.counterDate) as counterMonth, year(counters.counterDate) as counterYear, devices.ipAddress from counters inner join devices on counters.deviceId = devices.deviceId where counterId = (select MAX(counterId) as counterId from counters where counterId < %d and deviceId = '%s' and counterType = " + CounterTypes.ReadOut.getValue() + ")";
		String sqlNextValid = "select counters.*, devices.ipAddress from counters inner join devices on counters.deviceId = devices.deviceId where counterId = (select MIN(counterId) as counterId from counters where counterId > %d and counterId < %d and deviceId = '%s' and total > 0 and counterType = " + CounterTypes.ReadOut.getValue() + ")";
		String sqlSubWhere = "";
		if (startDate != null && endDate != null) {
			sqlSubWhere += getDateSqlBetween(" and counterDate between '%s' and '%s'", startDate, endDate);
			// Pre-fills one zero entry per month, from the month of startDate through the month of
			// endDate inclusive; nothing is added when startDate lies after endDate.
			if (fillMissing) {
				Calendar s = new GregorianCalendar();
				s.setTime(startDate);
				Calendar e = new GregorianCalendar();
				e.setTime(endDate);
				// The first loop walks months until the end year is reached, and the second covers
				// the months of the end year. Calendar.MONTH is zero-based, hence the + 1. Adding
				// one month to a day such as the 31st clamps to the last day of a shorter month,
				// which leaves the month count unchanged.
				while (s.get(Calendar.YEAR) < e.get(Calendar.YEAR)) {
					PrintCounter c = new PrintCounter();
					c.zeroUnsetValues();
					c.counterYear = s.get(Calendar.YEAR);
					c.counterMonth = s.get(Calendar.MONTH) + 1;
					// counterId concatenates the digits: year 2000 with month 3 gives "20003",
					// that is 20003, and month 11 gives 200011.
					c.counterId = Integer.parseInt(String.valueOf(c.counterYear) + String.valueOf(c.counterMonth));
					resList.add(c);
					s.add(Calendar.MONTH, 1);
				}
				while (s.get(Calendar.YEAR) == e.get(Calendar.YEAR) && s.get(Calendar.MONTH) <= e.get(Calendar.MONTH)) {
					PrintCounter c = new PrintCounter();
					c.zeroUnsetValues();
					c.counterYear = s.get(Calendar.YEAR);
					c.counterMonth = s.get(Calendar.MONTH) + 1;
					c.counterId = Integer.parseInt(String.valueOf(c.counterYear) + String.valueOf(c.counterMonth));
					resList.add(c);
					s.add(Calendar.MONTH, 1);
				}
			}
		}else{
			if (year > 0) {
				sqlSubWhere += String.format(" and year(counterDate) = %d", year);
				// A year without a month, with fillMissing set, gives twelve zero entries for
				// months 1 to 12.
				if (fillMissing && month == 0) {
					for (int i = 1; i<=12; i++) {
						PrintCounter c = new PrintCounter();
						c.zeroUnsetValues();
						c.counterYear = year;
						c.counterMonth = i;
						c.counterId = Integer.parseInt(String.valueOf(c.counterYear) + String.valueOf(c.counterMonth));
						resList.add(c);
					}				
				}
			}
			if (month > 0) {
				sqlSubWhere += String.format(" and month(counterDate) = %d", month);
				// A given month adds one entry even when fillMissing is off. With year 0 its
				// counterId is just the month, for example parseInt("0" + "5") = 5.
				PrintCounter c = new PrintCounter();
				c.zeroUnsetValues();
				c.counterYear = year;
				c.counterMonth = month;
				c.counterId = Integer.parseInt(String.valueOf(c.counterYear) + String.valueOf(c.counterMonth));
				resList.add(c); 					
			}			
		}
		sqlSubStart = String.format(sqlSubStart, sqlSubWhere);
		sqlSubEnd = String.format(sqlSubEnd, sqlSubWhere);
		String sqlWhere = "where 1=1";
		if (!incUnmanaged) {
			sqlWhere += " and managed = " + trueString;
		}
		filter = parseFilter(filter);
		if (!StringUtils.isNullOrEmpty(filter)) {
			sqlWhere += " and " + filter;
		}
		if (login != null && login.hasGroups()) {
			sqlWhere += " and devices.groupId in " + login.getGroupInClause();
		}
		String sql1 = String.format(sqlMain, sqlSubStart, sqlWhere, sqlSubEnd, sqlWhere);		
		ResultSet rs1 = store.getResultSet(sql1, false);
		PrintCounter groupTotal = null;
		PrintCounter start = null, end = null;
		String deviceId = "";
		// Per device, rows come month by month, earliest then latest. The chain therefore runs
		// baseline to first reading of month 1, first to last of month 1, last of month 1 to first
		// of month 2, and so on. Each difference lands in the month of its end row, so usage
		// between the last reading of one month and the first reading of the next is booked to the
		// next month.
		while (rs1.next()) {
			end = new PrintCounter();
			StoreMapper.mapFromResultSet(rs1, end);
			if (!end.deviceId.equals(deviceId)) {
				//neues Gerät -> Readout holen
				deviceId = end.deviceId;
				String sql = String.format(sqlSelectPrevious, end.counterId, end.deviceId);
				ResultSet rs0 = store.getResultSet(sql, false);
				if (rs0.next()) {
					start = new PrintCounter();
					StoreMapper.mapFromResultSet(rs0, start);
				}
				rs0.getStatement().close();
				rs0.close();
			}
			if (start != null && end != null && start.deviceId.equals(end.deviceId)) {
				//Start ungültig -> nächsten gültigen Zähler suchen
				if (start.total < 0) {
					String sql = String.format(sqlNextValid, start.counterId,end.counterId, start.deviceId);
					ResultSet rs0 = store.getResultSet(sql, false);
					if (rs0.next()) {
						start = new PrintCounter();
						StoreMapper.mapFromResultSet(rs0, start);
					}
					rs0.close();
				}			
				//Zähler nach Monat gruppieren
				groupTotal = resList.getByYearMonth(end.counterYear, end.counterMonth);
				// getByYearMonth finds the pre-filled entry; a month without one, or any month
				// when fillMissing is off, gets a new entry added to the list.
				if (groupTotal == null) {
					groupTotal = new PrintCounter();
					groupTotal.zeroUnsetValues();
					groupTotal.counterMonth = end.counterMonth;
					groupTotal.counterYear = end.counterYear;
					groupTotal.counterId = Integer.parseInt(String.valueOf(groupTotal.counterYear) + String.valueOf(groupTotal.counterMonth));
					resList.add(groupTotal);
				}
				groupTotal.add(PrintCounter.buildCounterSum(start, end));
			}
			start = end;
		}
		rs1.getStatement().close();
		rs1.close();
		
		return resList;
	}	
	

	/**
	 * Uses the same pairing as the monthly version, but differences are bucketed by day of month
	 * only, so readings from different months that fall on day 5 share one entry. Afterwards every
	 * entry is passed, through applyAvarageFaktor, the month span between the earliest and latest
	 * dates seen.
	 */
	public PrintCounterList getTotalsCounterDaily(UserLogin login, int year, int month, Date startDate, Date endDate, boolean incUnmanaged, String filter, boolean fillMissing) throws Exception {
		PrintCounterList resList = new PrintCounterList(null);
		String sqlMain = "select counters.*, month(counters.counterDate) as counterMonth, year(counters.counterDate) as counterYear, day(counters.counterDate) as counterDay, devices.ipAddress from counters "
				+ "inner join %s on counters.deviceId = t1.deviceId and counters.counterId = t1.counterId "
				+ "inner join devices on t1.deviceId = devices.deviceId  "				
				+ "inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId  %s  "
				+ "UNION ALL "
				+ "select counters.*, month(counters.counterDate) as counterMonth, year(counters.counterDate) as counterYear, day(counters.counterDate) as counterDay, devices.ipAddress from counters "
				+ "inner join %s on counters.deviceId = t1.deviceId and counters.counterId = t1.counterId "
				+ "inner join devices on t1.deviceId = devices.deviceId  "				
				+ "inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId  %s order by deviceId, ipAddress, counterYear, counterMonth, counterDay, counterId";
		// Grouping includes the day, which gives an earliest and a latest ReadOut per device per
		// calendar day.
		String sqlSubStart = "(select min(counterId) as counterId, deviceId from counters where countertype = " + CounterTypes.ReadOut.getValue() + " %s group by year(counterDate), month(counterDate), day(counterDate), deviceId) as t1";
		String sqlSubEnd = "(select max(counterId) as counterId, deviceId from counters where countertype = " + CounterTypes.ReadOut.getValue() + " %s group by year(counterDate), month(counterDate), day(counterDate), deviceId) as t1";
		String sqlSelectPrevious = "select counters.*, month(counters.counterDate) as counterMonth, year(counters.counterDate) as counterYear, day(counters.counterDate) as counterDay, devices.ipAddress from counters inner join devices on counters.deviceId = devices.deviceId where counterId = (select MAX(counterId) as counterId from counters where counterId < %d and deviceId = '%s' and counterType = " + CounterTypes.ReadOut.getValue() + ")";
		String sqlNextValid = "select counters.*, devices.ipAddress from counters inner join devices on counters.deviceId = devices.deviceId where counterId = (select MIN(counterId) as counterId from counters where counterId > %d and counterId < %d and deviceId = '%s' and total > 0 and counterType = " + CounterTypes.ReadOut.getValue() + ")";
		String sqlSubWhere = "";
		// fillMissing pre-creates days 1 to 31, each with counterId equal to the day, whatever the
		// period is.
		if (fillMissing) {
			for (int i = 1; i <=31; i++) {
				PrintCounter c = new PrintCounter();
				c.zeroUnsetValues();
				c.counterDay = i;
				c.counterId = i;
				resList.add(c);
			}
		}
		if (startDate != null && endDate != null) {
			sqlSubWhere += getDateSqlBetween(" and counterDate between '%s' and '%s'", startDate, endDate);
		}else{			
			if (year > 0) {
				sqlSubWhere += String.format(" and year(counterDate) = %d", year);
			}
			if (month > 0) {
				sqlSubWhere += String.format(" and month(counterDate) = %d", month);
			}
		}
		sqlSubStart = String.format(sqlSubStart, sqlSubWhere);
		sqlSubEnd = String.format(sqlSubEnd, sqlSubWhere);
		String sqlWhere = "where 1=1";
		if (!incUnmanaged) {
			sqlWhere += " and managed = " + trueString;
		}
		filter = parseFilter(filter);
		if (!StringUtils.isNullOrEmpty(filter)) {
			sqlWhere += " and " + filter;
		}
		if (login != null && login.hasGroups()) {
			sqlWhere += " and devices.groupId in " + login.getGroupInClause();
		}
		String sql1 = String.format(sqlMain, sqlSubStart, sqlWhere, sqlSubEnd, sqlWhere);		
		ResultSet rs1 = store.getResultSet(sql1, false);
		PrintCounter groupTotal = null;
		PrintCounter start = null, end = null;
		Date minDate = null, maxDate = null;
		// calcMin decides whether the current pair feeds minDate and maxDate. It is cleared only
		// for a pair whose start is the baseline fetched from before the period, so the span is
		// measured from readings inside the period.
		boolean calcMin = true;
		String deviceId = "";
		while (rs1.next()) {
			end = new PrintCounter();
			StoreMapper.mapFromResultSet(rs1, end);
			if (!end.deviceId.equals(deviceId)) {
				//neues Gerät -> Readout holen
				deviceId = end.deviceId;
				String sql = String.format(sqlSelectPrevious, end.counterId, end.deviceId);
				ResultSet rs0 = store.getResultSet(sql, false);
				if (rs0.next()) {
					calcMin = false;
					start = new PrintCounter();
					StoreMapper.mapFromResultSet(rs0, start);
				}
				rs0.getStatement().close();
				rs0.close();
			}
			if (start != null && end != null) {
				if (start.deviceId.equals(end.deviceId)) {
					//Start ungültig -> nächsten gültigen Zähler suchen
					if (start.total < 0) {
						String sql = String.format(sqlNextValid, start.counterId,end.counterId, start.deviceId);
						ResultSet rs0 = store.getResultSet(sql, false);
						if (rs0.next()) {
							start = new PrintCounter();
							StoreMapper.mapFromResultSet(rs0, start);
						}
						rs0.close();
					}			
					//Zähler nach Tag gruppieren
					groupTotal = resList.getByDay(end.counterDay);
					// getByDay finds the entry for the day of the end reading; without
					// fillMissing, entries are created in the order in which days are first met.
					if (groupTotal == null) {
						groupTotal = new PrintCounter();
						groupTotal.zeroUnsetValues();
						groupTotal.counterDay = end.counterDay;
						groupTotal.counterId = end.counterDay;
						resList.add(groupTotal);
					}
					groupTotal.add(PrintCounter.buildCounterSum(start, end));	
				} 
				// minDate keeps the earliest start date and maxDate the latest end date over the
				// pairs counted.
				if (calcMin) {
					if (minDate == null) {
						minDate = start.counterDate;
					}else{
						if (start.counterDate.before(minDate)) {
							minDate = start.counterDate;
						}
					}
					if (maxDate == null) {
						maxDate = end.counterDate;
					}else{
						if (end.counterDate.after(maxDate)) {
							maxDate = end.counterDate;
						}
					}				
				}	
			}
			start = end;
			// Reset so that the next row's pair is counted unless a new baseline is fetched for
			// it.
			calcMin = true;
		}
		rs1.getStatement().close();
		rs1.close();
		// With no counted pair the factor stays 1. Otherwise it is the month difference that
		// DateUtils computes between the earliest and latest dates, and it is applied to every
		// entry, pre-filled zero days included.
		int faktor = 1;
		if (minDate != null && maxDate != null) {
			faktor = DateUtils.getMonthsDifference(minDate, maxDate);
		}
		for (PrintCounter c : resList) {
			c.applyAvarageFaktor(faktor);
		}		
		return resList;
	}	
	
	/**
	 * Works like the daily version but buckets by hour of day, 0 to 23, across all days of the
	 * period. The factor applied at the end is the day difference between the earliest and latest
	 * dates.
	 */
	public PrintCounterList getTotalsCounterHourly(UserLogin login, int year, int month, Date startDate, Date endDate, boolean incUnmanaged, String filter, boolean fillMissing) throws Exception {
		PrintCounterList resList = new PrintCounterList(null);
		// buildHour supplies the SQL expression for the hour of counterDate. It is used both for
		// the counterHour column and in the subquery grouping, so the two agree.
		String sqlMain = "select counters.*, month(counters.counterDate) as counterMonth, year(counters.counterDate) as counterYear, day(counters.counterDate) as counterDay, " + buildHour("counters.counterDate") + " as counterHour, devices.ipAddress from counters "
				+ "inner join %s on counters.deviceId = t1.deviceId and counters.counterId = t1.counterId "
				+ "inner join devices on t1.deviceId = devices.deviceId  "				
				+ "inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId  %s  "
				+ "UNION ALL  " 
				+ "select counters.*, month(counters.counterDate) as counterMonth, year(counters.counterDate) as counterYear, day(counters.counterDate) as counterDay, " + buildHour("counters.counterDate") + " as counterHour, devices.ipAddress from counters "
				+ "inner join %s on counters.deviceId = t1.deviceId and counters.counterId = t1.counterId "
				+ "inner join devices on t1.deviceId = devices.deviceId  "				
				+ "inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId  %s order by deviceId, ipAddress, counterYear, counterMonth, counterDay, counterHour, counterId";
		String sqlSubStart = "(select min(counterId) as counterId, deviceId from counters where countertype = " + CounterTypes.ReadOut.getValue() + " %s group by year(counterDate), month(counterDate), day(counterDate), "  + buildHour("counterDate") +  ", deviceId) as t1";
		String sqlSubEnd = "(select max(counterId) as counterId, deviceId from counters where countertype = " + CounterTypes.ReadOut.getValue() + " %s group by year(counterDate), month(counterDate), day(counterDate), " + buildHour("counterDate") +  ", deviceId) as t1";
		String sqlSubWhere = "";
		String sqlSelectPrevious = "select counters.*, month(counters.counterDate) as counterMonth, year(counters.counterDate) as counterYear, day(counters.counterDate) as counterDay, " + buildHour("counters.counterDate") + " as counterHour, devices.ipAddress from counters inner join devices on counters.deviceId = devices.deviceId where counterId = (select MAX(counterId) as counterId from counters where counterId < %d and deviceId = '%s' and counterType = " + CounterTypes.ReadOut.getValue() + ")";
		// fillMissing pre-creates hours 0 to 23, with counterId set to the hour plus one; for
		// example, hour 0 gets counterId 1.
		if (fillMissing) {
			for (int i = 0; i<=23; i++) {
				PrintCounter c = new PrintCounter();
				c.zeroUnsetValues();
				c.counterHour = i;
				c.counterId = i + 1;
				resList.add(c);
			}
		}
		if (startDate != null && endDate != null) {
			sqlSubWhere += getDateSqlBetween(" and counterDate between '%s' and '%s'", startDate, endDate);
		}else{
			if (year > 0) {
				sqlSubWhere += String.format(" and year(counterDate) = %d", year);
			}
			if (month > 0) {
				sqlSubWhere += String.format(" and month(counterDate) = %d", month);
			}
		}
		sqlSubStart = String.format(sqlSubStart, sqlSubWhere);
		sqlSubEnd = String.format(sqlSubEnd, sqlSubWhere);
		String sqlWhere = "where 1=1";
		if (!incUnmanaged) {
			sqlWhere += " and managed = " + trueString;
		}
		filter = parseFilter(filter);
		if (!StringUtils.isNullOrEmpty(filter)) {
			sqlWhere += " and " + filter;
		}
		if (login != null && login.hasGroups()) {
			sqlWhere += " and devices.groupId in " + login.getGroupInClause();
		}
		String sql1 = String.format(sqlMain, sqlSubStart, sqlWhere, sqlSubEnd, sqlWhere);	
		System.out.println(sql1);
		ResultSet rs1 = store.getResultSet(sql1, false);
		PrintCounter groupTotal = null;
		PrintCounter start = null, end = null;
		Date minDate = null, maxDate = null;
		boolean calcMin = true;
		String deviceId = "";
		while (rs1.next()) {
			end = new PrintCounter();
			StoreMapper.mapFromResultSet(rs1, end);
			if (!end.deviceId.equals(deviceId)) {
				//neues Gerät -> Readout holen
				deviceId = end.deviceId;
				String sql = String.format(sqlSelectPrevious, end.counterId, end.deviceId);
				ResultSet rs0 = store.getResultSet(sql, false);
				if (rs0.next()) {
					calcMin = false;
					start = new PrintCounter();
					StoreMapper.mapFromResultSet(rs0, start);
				}
				rs0.getStatement().close();
				rs0.close();
			}
			if (start != null && end != null) {
				if (start.deviceId.equals(end.deviceId)) {
					//Zähler nach Stunde gruppieren
					groupTotal = resList.getByHour(end.counterHour);
					// getByHour finds the entry for the hour of the end reading; an hour without
					// an entry gets a new one.
					if (groupTotal == null) {
						groupTotal = new PrintCounter();
						groupTotal.zeroUnsetValues();
						groupTotal.counterHour = end.counterHour;
						groupTotal.counterId = end.counterHour;
						resList.add(groupTotal);
					}
					groupTotal.add(PrintCounter.buildCounterSum(start, end));	
				}
				if (calcMin) {
					if (minDate == null) {
						minDate = start.counterDate;
					}else{
						if (start.counterDate.before(minDate)) {
							minDate = start.counterDate;
						}
					}
					if (maxDate == null) {
						maxDate = end.counterDate;
					}else{
						if (end.counterDate.after(maxDate)) {
							maxDate = end.counterDate;
						}
					}				
				}
			}
			calcMin = true;
			start = end;
		}
		rs1.getStatement().close();
		rs1.close();
		// Same factor rule as the daily version but counted in days; with no counted pair the
		// factor stays 1.
		int faktor = 1;
		if (minDate != null && maxDate != null) {
			faktor = DateUtils.getDaysDifference(minDate, maxDate);
		}
		for (PrintCounter c : resList) {
			c.applyAvarageFaktor(faktor);
		}		
		return resList;
	}		
	

	/**
	 * Splits the period totals into six categories, each cast to int and labelled through the
	 * thread's REST localizer; the fax value combines mono and colour.
	 */
	public List<IntValue> getCounterRatioFormat(UserLogin login, int year, int month, Date startDate, Date endDate, boolean incUnmanaged, String filter) throws Exception {
		List<IntValue> resList = new ArrayList<IntValue>();
		PrintCounter totals = getTotalsCounter(login, year, month, startDate, endDate, incUnmanaged, filter);
		resList.add(new IntValue((int)totals.printerMono, ThreadLocalizer.getRestLocalizer().printerMono));
		resList.add(new IntValue((int)totals.printerColor, ThreadLocalizer.getRestLocalizer().printerColor));
		resList.add(new IntValue((int)totals.copierMono, ThreadLocalizer.getRestLocalizer().copierMono));
		resList.add(new IntValue((int)totals.copierColor, ThreadLocalizer.getRestLocalizer().copierColor));
		resList.add(new IntValue((int)totals.scannerTotal, ThreadLocalizer.getRestLocalizer().scannerTotal));
		resList.add(new IntValue((int)(totals.faxMono + totals.faxColor), ThreadLocalizer.getRestLocalizer().fax));
		return resList;
	}

	/**
	 * Builds the ratio data from the monthly breakdown rather than from getTotalsCounter. The
	 * totals are the sum of all monthly entries, including the zero entries pre-filled by
	 * getCounterMonthly.
	 */
	public Map<Integer, Object> getCounterRatios(UserLogin login, int year, int month, Date startDate, Date endDate, boolean incUnmanaged, String filter) throws Exception {
		Map<Integer, Object> resList = new HashMap<Integer, Object>();
		List<IntValue> resList1 = new ArrayList<IntValue>();
		List<IntValue> resList2 = new ArrayList<IntValue>();
		PrintCounterList monthly = getCounterMonthly(login, year, month, startDate, endDate, incUnmanaged, filter);
		PrintCounter totals = getCounterTotals(monthly);
		resList1.add(new IntValue((int)totals.printerMono, ThreadLocalizer.getRestLocalizer().printerMono));
		resList1.add(new IntValue((int)totals.printerColor, ThreadLocalizer.getRestLocalizer().printerColor));
		resList1.add(new IntValue((int)totals.copierMono, ThreadLocalizer.getRestLocalizer().copierMono));
		resList1.add(new IntValue((int)totals.copierColor, ThreadLocalizer.getRestLocalizer().copierColor));
		resList1.add(new IntValue((int)totals.scannerTotal, ThreadLocalizer.getRestLocalizer().scannerTotal));
		resList1.add(new IntValue((int)(totals.faxMono + totals.faxColor), ThreadLocalizer.getRestLocalizer().fax));
		resList2.add(new IntValue((int)totals.totalMono, ThreadLocalizer.getRestLocalizer().totalMono));
		resList2.add(new IntValue((int)totals.totalColor, ThreadLocalizer.getRestLocalizer().totalColor));
		// Key 1 holds the six category values, key 2 the mono and colour totals, and key 3 the
		// monthly list itself.
		resList.put(1, resList1);
		resList.put(2, resList2);
		resList.put(3, monthly);
		return resList;
	}

	/**
	 * Returns the period's mono and colour totals as two labelled int values.
	 */
	public List<IntValue> getClickRatioColor(UserLogin login, int year, int month, Date startDate, Date endDate, boolean incUnmanaged, String filter) throws Exception {
		List<IntValue> resList = new ArrayList<IntValue>();
		PrintCounter totals = getTotalsCounter(login, year, month, startDate, endDate, incUnmanaged, filter);
		resList.add(new IntValue((int) totals.totalMono, ThreadLocalizer.getRestLocalizer().totalMono));
		resList.add(new IntValue((int) totals.totalColor, ThreadLocalizer.getRestLocalizer().totalColor));
		return resList;
	}
	
	/**
	 * Adds every entry of the list into a zeroed PrintCounter; an empty list gives the zeroed
	 * counter.
	 */
	public PrintCounter getCounterTotals(PrintCounterList monthlyCounters) throws Exception{
		PrintCounter res = new PrintCounter();
		res.zeroUnsetValues();
		for(PrintCounter counter : monthlyCounters){
			res.add(counter);
		}
		return res;
	}
	
	/**
	 * Monthly breakdown with fillMissing set, so months without readings appear as zero entries.
	 */
	public PrintCounterList getCounterMonthly(UserLogin login, int year, int month, Date startDate, Date endDate, boolean incUnmanaged, String filter) throws Exception{
		return getTotalsCounterMonthly(login, year, month, startDate, endDate, incUnmanaged, filter, true);		
	}
	
	/**
	 * Daily breakdown with fillMissing set, so all 31 days are present.
	 */
	public PrintCounterList getCounterDaily(UserLogin login, int year, int month, Date startDate, Date endDate, boolean incUnmanaged, String filter) throws Exception{
		return getTotalsCounterDaily(login, year, month, startDate, endDate, incUnmanaged, filter, true);		
	}
	
	/**
	 * Hourly breakdown with fillMissing set, so all 24 hours are present.
	 */
	public PrintCounterList getCounterHourly(UserLogin login, int year, int month, Date startDate, Date endDate, boolean incUnmanaged, String filter) throws Exception{
		return getTotalsCounterHourly(login, year, month, startDate, endDate, incUnmanaged, filter, true);		
	}
	
	/**
	 * Builds one row per matching device with the counter difference over the period. The start is
	 * the ReadOut before the device's first reading in the period, and the end is its last reading
	 * in the period. Devices without readings in the period get a row built from device data only,
	 * and rows follow the order of IP addresses. The list flags control whether colour-level and
	 * T-counter data are loaded and which template the export picks.
	 */
	public CounterHistoryList getCounterHistory(UserLogin login, int year, int month, Date startDate, Date endDate, boolean incUnmanaged, String filter) throws Exception {
		CounterHistoryList resList = new CounterHistoryList();
		// Both flags start from the agent's tracking configuration; inside the loop they can only
		// be switched on, never off.
		resList.incColorLevels = AgentManager.getInstance().getConfigHandler(store.getAgentId()).getTrackingConfig().isTrackColorLevelCounters();
		resList.incTCounters = AgentManager.getInstance().getConfigHandler(store.getAgentId()).getTrackingConfig().isTrackExtendedCounters();
		// The inner select is left open so that period conditions can be appended, and the closing
		// parenthesis is added once they are all in. %s takes the deviceId for each device.
		String sqlStart = "select * from counters where counterId = (select min(counterId) from counters where deviceId = '%s' and counterType = " + CounterTypes.ReadOut.getValue();
		String sqlEnd = "select * from counters where counterId = (select max(counterId) from counters where deviceId = '%s' and counterType = " + CounterTypes.ReadOut.getValue();
		String sqlSelectPrevious = "select * from counters where counterId = (select MAX(counterId) as counterId from counters where counterId < %d and deviceId = '%s' and counterType = " + CounterTypes.ReadOut.getValue() + ")";
		String sqlNextValid = "select * from counters where counterId = (select MIN(counterId) as counterId from counters where counterId > %d and counterId < %d and deviceId = '%s' and total > 0 and counterType = " + CounterTypes.ReadOut.getValue() + ")";
		if (startDate != null && endDate != null) {
			sqlStart += getDateSqlBetween(" and counterDate between '%s' and '%s'", startDate, endDate);
			sqlEnd += getDateSqlBetween(" and counterDate between '%s' and '%s'", startDate, endDate);
		}else{			
			if (year > 0) {
				sqlStart += String.format(" and year(counterDate) = %d", year);
				sqlEnd += String.format(" and year(counterDate) = %d", year);
			}
			if (month > 0) {
				sqlStart += String.format(" and month(counterDate) = %d", month);
				sqlEnd += String.format(" and month(counterDate) = %d", month);
			}
		}
		sqlStart += ")";
		sqlEnd += ")";
		String sqlOrder = " order by devices.ipAddress";
		// The devicegroups union keeps devices of group '0' in the inner join, as in the totals
		// queries. deviceId has to stay the first column, because the loop reads it by index.
		String sqlDevices = "select deviceId, name, hostName, ipAddress, model, manufacturer, location, fetchColorLevelCounters, devicegroups.groupId, devices.serialNo, devices.serviceId, devices.inventoryNo, devices.costCentre from devices  "
			+ "inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId  "
			+ "where 1=1";
		if (!incUnmanaged) {
			sqlDevices += " and managed = " + trueString;
		}
		// In this method, parseFilter runs only for a non-empty filter.
		if (!StringUtils.isNullOrEmpty(filter)) {
			filter = parseFilter(filter);
			sqlDevices += " and " + filter;
		}
		if (login != null && login.hasGroups()) {
			sqlDevices += " and devices.groupId in " + login.getGroupInClause();
		}
		// The device result set stays open while the per-device queries run inside the loop.
		ResultSet devices = store.getResultSet(sqlDevices + sqlOrder, false);
		while (devices.next()) {
			CounterHistory start = null, end = null, total = null;
			String deviceId = devices.getString(1);
			String sqlMin = String.format(sqlStart, deviceId);
			String sqlMax = String.format(sqlEnd, deviceId);
			// The earliest and latest readings of the device in the period are both queried up
			// front.
			ResultSet rs = store.getResultSet(sqlMin, false);
			ResultSet rs1 = store.getResultSet(sqlMax, false);			
			DeviceGroup group = AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getGroupById(devices.getString("groupId"));
			// Once any device or its group turns a flag on, it stays on for all later devices and
			// for the export.
			if (!resList.incColorLevels) {
				resList.incColorLevels = isFetchColorLevelCounters(devices.getInt("fetchColorLevelCounters"), group);
			}
			if (!resList.incTCounters) {
				resList.incTCounters = isFetchExtendedCounters(2, group);
			}
			// Builds the start row by mapping device data first, then the earliest reading in the
			// period.
			if (rs.next()) {
				if (resList.incTCounters) {
					start = new TCounterHistory();
				}else{
					start = new CounterHistory();
				}
				if (group != null) {
					start.group = group.groupName;
				}
				StoreMapper.mapFromResultSet(devices, start);
				StoreMapper.mapFromResultSet(rs, start);
				//vorherigen Readout als Basis holen
				String sql = String.format(sqlSelectPrevious, start.counterId, deviceId);
				ResultSet prev = store.getResultSet(sql, false);
				if (prev.next()) {
					if (resList.incTCounters) {
						start = new TCounterHistory();
					}else{
						start = new CounterHistory();
					}
					StoreMapper.mapFromResultSet(devices, start);
					StoreMapper.mapFromResultSet(prev, start);
				}
				prev.getStatement().close();
				prev.close();					
				// Colour-level and T-counter details are loaded onto the chosen start only when
				// the flags are on; the cast matches because incTCounters selected TCounterHistory
				// when start was created.
				if (resList.incColorLevels) {
					store.getStore().fillColorLevelCounter(start);
				}	
				if (resList.incTCounters) {
					store.getStore().fillTCounter((TCounterHistory)start);
				}	
			}else{
				start = null;
			}
			// Builds the end row from the latest reading in the period, with the device data and
			// the same optional details.
			if (rs1.next()) {	
				if (resList.incTCounters) {
					end = new TCounterHistory();
				}else{
					end = new CounterHistory();
				}
				if (group != null) {
					end.group = group.groupName;
				}
				StoreMapper.mapFromResultSet(devices, end);
				StoreMapper.mapFromResultSet(rs1, end);
				if (resList.incColorLevels) {
					store.getStore().fillColorLevelCounter(end);
				}	
				if (resList.incTCounters) {
					store.getStore().fillTCounter((TCounterHistory)end);
				}	
			}else{
				end = null;
			}
			// A start with a negative total is replaced by the first positive reading between
			// start and end, when one exists.
			if (start != null && end != null) {
				if (start.total < 0) {
					String sql = String.format(sqlNextValid, start.counterId, end.counterId, start.deviceId);
					ResultSet rs0 = store.getResultSet(sql, false);
					if (rs0.next()) {
						if (resList.incTCounters) {
							start = new TCounterHistory();
						}else{
							start = new CounterHistory();
						}
						StoreMapper.mapFromResultSet(devices, start);
						StoreMapper.mapFromResultSet(rs0, start);
						if (resList.incColorLevels) {
							store.getStore().fillColorLevelCounter(start);
						}	
						if (resList.incTCounters) {
							store.getStore().fillTCounter((TCounterHistory)start);
						}	
					}
					rs0.close();
				}				
				// The sum type follows incTCounters, matching the types created above.
				if (resList.incTCounters) {
					total = TCounterHistory.buildCounterSum((TCounterHistory) start, (TCounterHistory) end);
				}else{
					total = CounterHistory.buildCounterSum(start, end);
				}
			} else {
				// When either reading is missing, both sides are rebuilt from device data only, so
				// the device still appears in the list.
				if (resList.incTCounters) {
					start = new TCounterHistory();
				}else{
					start = new CounterHistory();
				}
				if (group != null) {
					start.group = group.groupName;
				}
				StoreMapper.mapFromResultSet(devices, start);
				if (resList.incTCounters) {
					end = new TCounterHistory();
				}else{
					end = new CounterHistory();
				}
				if (group != null) {
					end.group = group.groupName;
				}
				StoreMapper.mapFromResultSet(devices, end);
				if (resList.incTCounters) {
					total = TCounterHistory.buildCounterSum((TCounterHistory) start, (TCounterHistory) end);
				}else{
					total = CounterHistory.buildCounterSum(start, end);
				}
			}
			if (total != null) {
				resList.add(total);
			}
			// totalCounterMono and totalCounterColor take the absolute meter values of the end
			// reading, alongside the differences computed by buildCounterSum.
			if (end != null) {
				total.totalCounterMono = end.totalMono;
				total.totalCounterColor = end.totalColor;
			}
			rs.getStatement().close();
			rs.close();
			rs1.getStatement().close();
			rs1.close();
		}		
		devices.getStatement().close();
		devices.close();
		return resList;		
	}
	
	/**
	 * Renders getCounterHistory through a template loaded by name: the colour-level variant when
	 * colour levels are included, and one extra column per T-counter when extended counters are
	 * on. Lines are written to stream between openOut and closeOut, so the renderer returned for
	 * the template must be an IORenderer.
	 */
	public void exportCounterHistory(UserLogin login, int year, int month, Date startDate, Date endDate, boolean incUnmanaged, String filter, OutputStream stream, String name, RenderType renderType) throws Exception {
		CounterHistoryList history = getCounterHistory(login, year, month, startDate, endDate, incUnmanaged, filter);
		String tplName = "ClicksHistory";
		if (history.incColorLevels) {
			tplName = "ClicksHistoryColorLevel";
		}
		FieldRenderer export = AgentManager.getInstance().getNotificationHandler(store.getAgentId()).loadRendererTemplate(tplName, "", renderType);
		export.setReportName(name);
		// Extended counter columns are inserted at the template's tCounters field before output
		// opens; see appendTCounters.
		if (history.incTCounters) {
			appendTCounters(export, AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getTCounterNames());
		}
		((IORenderer)export).openOut(stream);
		for (CounterHistory r : history) {
			// Clears the values of the previous row before filling in those of r.
			export.clearFieldValues();
			export.fillFieldValues(r, null);
			((IORenderer)export).renderLine();
		}
		((IORenderer)export).closeOut();		
	}

	/**
	 * Resolves the setting in the order device, group, agent. An explicit yes or no on the device
	 * wins, then an explicit yes or no on the group, and otherwise the agent's tracking
	 * configuration decides. Example: a device value that is neither yes nor no, with the group
	 * set to yes, gives true without consulting the configuration.
	 */
	public boolean isFetchColorLevelCounters(int fetchColorLevelCounters, DeviceGroup group) {		
		if (fetchColorLevelCounters == FetchTypes.yes.getValue()) {
			return true;
		}
		if (fetchColorLevelCounters == FetchTypes.no.getValue()) {
			return false;
		}
		if (group != null) {
			if (group.fetchColorLevelCounters == FetchTypes.yes.getValue()) {
				return true;
			}
			if (group.fetchColorLevelCounters == FetchTypes.no.getValue()) {
				return false;
			}
		}
		return AgentManager.getInstance().getConfigHandler(store.getAgentId()).getTrackingConfig().isTrackColorLevelCounters();
	}
	
	/**
	 * Uses the same precedence as isFetchColorLevelCounters, applied to extended counters: device
	 * value, then group, then the agent's tracking configuration.
	 */
	public boolean isFetchExtendedCounters(int fetchExtendedCounters, DeviceGroup group) {
		if (fetchExtendedCounters == FetchTypes.yes.getValue()) {
			return true;
		}
		if (fetchExtendedCounters == FetchTypes.no.getValue()) {
			return false;
		}
		if (group != null) {
			if (group.fetchExtendedCounters == FetchTypes.yes.getValue()) {
				return true;
			}
			if (group.fetchExtendedCounters == FetchTypes.no.getValue()) {
				return false;
			}
		}
		return AgentManager.getInstance().getConfigHandler(store.getAgentId()).getTrackingConfig().isTrackExtendedCounters();
	}

	/**
	 * Lists each matching device with its latest ReadOut. When startDate is given, that is the
	 * latest reading up to the end of startDate's day; otherwise it is the latest within the given
	 * year and/or month, and endDate is not used. Devices without a matching reading are listed
	 * with device data only.
	 */
	public CounterHistoryList getCounterLevelHistory(UserLogin login, int year, int month, Date startDate, Date endDate, boolean incUnmanaged, String filter) throws Exception {
		CounterHistoryList resList = new CounterHistoryList();
		resList.incColorLevels = AgentManager.getInstance().getConfigHandler(store.getAgentId()).getTrackingConfig().isTrackColorLevelCounters();
		resList.incTCounters = AgentManager.getInstance().getConfigHandler(store.getAgentId()).getTrackingConfig().isTrackExtendedCounters();
		String sqlStart = "select * from counters where counterId = (select max(counterId) from counters where deviceId = '%s' and counterType = " + CounterTypes.ReadOut.getValue();
		if (startDate != null) {
			// The pattern writes the literal time 23:59:59 after the date, so readings taken at
			// any time on startDate's day count.
			sqlStart += String.format(" and counterDate <= '%s'", new SimpleDateFormat("yyyy-MM-dd 23:59:59").format(startDate));
		}else {
			if (year > 0) {
				sqlStart += String.format(" and year(counterDate) = %d", year);
			}
			if (month > 0) {
				sqlStart += String.format(" and month(counterDate) = %d", month);
			}
		}
		// Closes the max() subselect once the period conditions are in.
		sqlStart += ")";
		String sqlOrder = " order by devices.ipAddress"; 
		String sqlDevices = "select deviceId, name, hostName, ipAddress, model, manufacturer, location, fetchColorLevelCounters,  devicegroups.groupId, devices.serialNo, devices.serviceId, devices.inventoryNo, devices.costCentre from devices  "
			+ "inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId  "
			+ "where 1=1";
		if (!incUnmanaged) {
			sqlDevices += " and managed = " + trueString;
		}
		if (!StringUtils.isNullOrEmpty(filter)) {
			filter = parseFilter(filter);
			sqlDevices += " and " + filter;
		}
		if (login != null && login.hasGroups()) {
			sqlDevices += " and devices.groupId in " + login.getGroupInClause();
		}
		ResultSet devices = store.getResultSet(sqlDevices + sqlOrder, false);
		while (devices.next()) {
			CounterHistory actual = null;
			String deviceId = devices.getString(1);
			String sqlAct = String.format(sqlStart, deviceId);
			ResultSet rs = store.getResultSet(sqlAct, false);	
			DeviceGroup group = AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getGroupById(devices.getString("groupId"));
			if (!resList.incColorLevels) {
				resList.incColorLevels = isFetchColorLevelCounters(devices.getInt("fetchColorLevelCounters"), group);
			}
			if (!resList.incTCounters) {
				// Passes FetchTypes.systemDefault as the device setting, so the result follows the
				// precedence rules in isFetchExtendedCounters.
				resList.incTCounters = isFetchExtendedCounters(FetchTypes.systemDefault.getValue(), group);
			}
			if (rs.next()) {	
				if (resList.incTCounters) {
					actual = new TCounterHistory();
				}else{
					actual = new CounterHistory();
				}
				if (group != null) {
					actual.group = group.groupName;
				}
				StoreMapper.mapFromResultSet(devices, actual);
				StoreMapper.mapFromResultSet(rs, actual);
				if (resList.incColorLevels) {
					store.getStore().fillColorLevelCounter(actual);
				}	
				if (resList.incTCounters) {
					store.getStore().fillTCounter((TCounterHistory)actual);
				}	
				resList.add(actual);
			}else{
				// With no reading in the period, the device is still listed, carrying device data
				// and no counter values.
				if (resList.incTCounters) {
					actual = new TCounterHistory();
				}else{
					actual = new CounterHistory();
				}
				if (group != null) {
					actual.group = group.groupName;
				}
				StoreMapper.mapFromResultSet(devices, actual);
				resList.add(actual);
			}
			rs.getStatement().close();
			rs.close();
		}		
		devices.getStatement().close();
		devices.close();
		return resList;		
	}
	
	/**
	 * Renders the same way as exportCounterHistory, but uses the CounterHistory templates and the
	 * latest-reading list.
	 */
	public void exportCounterLevelHistory(UserLogin login, int year, int month, Date startDate, Date endDate, boolean incUnmanaged, String filter, OutputStream stream, String name, RenderType renderType) throws Exception {
		CounterHistoryList history = getCounterLevelHistory(login, year, month, startDate, endDate, incUnmanaged, filter);
		String tplName = "CounterHistory";
		if (history.incColorLevels) {
			tplName = "CounterHistoryColorLevel";
		}
		FieldRenderer export = AgentManager.getInstance().getNotificationHandler(store.getAgentId()).loadRendererTemplate(tplName, "", renderType);
		export.setReportName(name);
		if (history.incTCounters) {
			appendTCounters(export, AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getTCounterNames());
		}
		((IORenderer)export).openOut(stream);
		for (CounterHistory r : history) {
			export.clearFieldValues();
			export.fillFieldValues(r, null);
			((IORenderer)export).renderLine();
		}
		((IORenderer)export).closeOut();			
	}

	/**
	 * Inserts one Long column per T-counter, in list order, starting at the position of the field
	 * whose source name is tCounters. With counters A and B and that field at index 4, A is added
	 * at index 4 and B at index 5.
	 */
	private void appendTCounters(FieldRenderer renderer, TCounterList tCounters) {
		RenderField tcounters = renderer.getFieldBySourceName("tCounters");
		int idx = renderer.getFieldIndex(tcounters);
		// Columns are added only when the index is positive.
		if (idx > 0) {
			for (TCounter tCounter : tCounters) {
				renderer.addField(idx++, tCounter.counterName, tCounter.counterField ,"TCounterHistory", "" ,FieldTypes.Long, "");
			}
		}		
	}	

}
