/*
 * Builds toner statistics for reports and exports by composing SQL over devices, toners, device
 * groups and the order, change and level tables, running it through the inherited store and
 * mapping each row into history objects. Every query method follows the same path: a SQL template
 * with a %s slot, a where fragment assembled from optional ids, dates or year and month, the
 * managed flag, the parsed free filter and the login's group restriction, then String.format and a
 * ResultSet loop. The order methods enrich rows with device, contact, toner change and group data
 * from the AgentManager singleton for the store's agent. The export methods rerun those queries,
 * feed each record to a renderer template opened on the caller's stream and pick a line color from
 * the record's flags.
 */
package components.agent.statistics;

import components.agent.history.TonerChangeHistory;
import components.agent.history.TonerGraphicalHistory;
import components.agent.history.TonerOrderHistory;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.mapper.StoreMapper;
import components.common.objects.IntValue;
import components.common.templates.FieldRenderer;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.RenderType;
import components.core.contacts.Customer;
import components.core.device.DeviceGroup;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.TonerChange;
import components.core.device.enums.DeviceContractTypes;
import components.core.history.HistoryList;
import components.core.history.TonerLevelHistory;

import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The store field, trueString, falseString, falseValue, parseFilter and the getDateSql helpers
 * used below are not declared here and come from the superclass chain; every method reads them but
 * none changes them.
 */
public class TonerStatistics extends BaseStatistics {

	/**
	 * Shared switch for the three order and change history queries: when true, the default,
	 * counters are left outer joined, so rows without a matching counter row are still returned
	 * with empty counter columns; when false, an inner join drops those rows.
	 */
	public boolean useOuter = true;

	/**
	 * The store given here is the one every query below runs against, and its agent id selects
	 * which device, contact and notification handlers are used.
	 */
	public TonerStatistics(IStoreHandler store) {
		super(store);
	}

	// doubles single quotes so a value can be placed inside a quoted SQL literal
	private static String escapeSql(String value) {
		// A null value passes through as null; for example a'b becomes a''b.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Counts non-canceled orders per color of colorant toners and returns one IntValue per color,
	 * highest color code first, holding the count plus the TonerColors name and display value. A
	 * date range is used only when both dates are given, and then year and month are ignored; with
	 * one date or none, only year and month apply, each skipped when zero or less, so zero and
	 * zero with no dates counts every order.
	 */
	public List<IntValue> getTonerOrderRatio(UserLogin login, int year, int month, Date startDate, Date endDate, boolean incUnmanaged, String filter) throws Exception {
		ArrayList<IntValue> resList = new ArrayList<IntValue>();
		// The derived devicegroups table adds a row with groupId '0' taken from the version table,
		// so devices in group '0' survive the inner join even without a devicegroups row; union
		// removes duplicates, so that row appears once as long as version has a row.
		String sql = "select count(tonerOrderId)  as orderCount, tonerColor from devices " +
				"inner join toners on devices.deviceId = toners.deviceId " +
				"inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId " +
				" " +
				"inner join tonerorders ON toners.tonerId = tonerorders.tonerId " +
				"where toners.isColorant = " + trueString + " and tonerorders.orderCanceled = " + falseString + " %s " +
				"group by tonerColor order by tonerColor desc";
		// Each condition starts with " and ", so the fragment can simply be appended after the
		// fixed where clause; an empty fragment leaves the query unfiltered.
		String sqlWhere = "";
		if (startDate != null && endDate != null) {
			sqlWhere = sqlWhere + getDateSqlBetween(" and tonerOrderDate between '%s' and '%s'", startDate, endDate);
		} else {
			if (year > 0) { sqlWhere = sqlWhere + String.format(" and year(tonerOrderDate) = %d", year); }
			if (month > 0) { sqlWhere = sqlWhere + String.format(" and month(tonerOrderDate) = %d", month); }
		}
		// Unless unmanaged devices are requested, only managed ones count.
		if (!incUnmanaged) { sqlWhere = sqlWhere + " and managed = " + trueString; }
		if (!StringUtils.isNullOrEmpty(filter)) {
			// The free filter is rewritten by parseFilter before it joins the other conditions.
			filter = parseFilter(filter);
			sqlWhere = sqlWhere + " and " + filter;
		}
		
		// With no login, or a login without groups, no group restriction is added and all devices
		// are counted.
		if (login != null) {
			if (login.hasGroups()) {
				sqlWhere += " and devices.groupId in " + login.getGroupInClause();
			}
		}

		// The fragment fills the single %s; being a format argument, its text is inserted as is.
		sql = String.format(sql, sqlWhere);
		ResultSet orders = store.getResultSet(sql, false);
		// Column 1 is the count and column 2 the color code, which is looked up twice to get both
		// the name and the display value.
		while (orders.next()) {
			resList.add(new IntValue( 
					orders.getInt(1), 
					
					TonerColors.get(orders.getInt(2)).getName(), 
					TonerColors.get(orders.getInt(2)).getDisplayValue()
					));
		}
		return resList;
	}

	/**
	 * Same shape as the order ratio, but counts toner changes per colorant color and has no
	 * canceled condition; the date rules are the same, with tonerChangeDate as the date column.
	 */
	public List<IntValue> getTonerChangeRatio(UserLogin login, int year, int month, Date startDate, Date endDate, boolean incUnmanaged, String filter) throws Exception {
		ArrayList<IntValue> resList = new ArrayList<IntValue>();
		String sql = "select count(tonerChangeId)  as changeCount, tonerColor from devices " +
				"inner join toners on devices.deviceId = toners.deviceId " +
				"inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId " +
				" " +
				"inner join tonerchanges ON toners.tonerId = tonerchanges.tonerId " +
				"where toners.isColorant = " + trueString + " %s " +
				"group by tonerColor order by tonerColor desc";
		String sqlWhere = "";
		if (startDate != null && endDate != null) {
			sqlWhere = sqlWhere + getDateSqlBetween(" and tonerChangeDate between '%s' and '%s'", startDate, endDate);
		} else {
			if (year > 0) { sqlWhere = sqlWhere + String.format(" and year(tonerChangeDate) = %d", year); }
			if (month > 0) { sqlWhere = sqlWhere + String.format(" and month(tonerChangeDate) = %d", month); }
		}
		if (!incUnmanaged) { sqlWhere = sqlWhere + " and managed = " + trueString; }
		if (!StringUtils.isNullOrEmpty(filter)) {
			filter = parseFilter(filter);
			sqlWhere = sqlWhere + " and " + filter;
		}
		
		if (login != null) {
			if (login.hasGroups()) {
				sqlWhere += " and devices.groupId in " + login.getGroupInClause();
			}
		}

		sql = String.format(sql, sqlWhere);
		ResultSet orders = store.getResultSet(sql, false);
		while (orders.next()) {
			resList.add(new IntValue( 
					orders.getInt(1), 
					
					TonerColors.get(orders.getInt(2)).getName(), 
					TonerColors.get(orders.getInt(2)).getDisplayValue()
					));
		}
		return resList;
	}
	
	/**
	 * Lists orders newest first with device, toner, delivery and counter columns, then enriches
	 * each row in Java. Date rules differ from the ratio methods: both dates add a between clause
	 * and also a <= end clause; a start date alone adds >= start; year and month apply only when
	 * there is no end date, so a start date plus year narrows by both.
	 */
	public HistoryList<TonerOrderHistory> getTonerOrderHistory(UserLogin login, String deviceId, String tonerId, int year, int month, Date startDate, Date endDate, boolean incUnmanaged, String filter) throws Exception {
		String join = " inner "; 
		// The join text carries its own leading and trailing spaces because the SQL literal before
		// it ends without one.
		if (useOuter) {  join = " left outer "; }
		HistoryList<TonerOrderHistory> resList = new HistoryList<TonerOrderHistory>();
		String sql = "select devices.deviceId, toners.tonerId, tonerorders.tonerOrderId, tonerorders.orderRunId, devices.name, devices.hostName, devices.ipAddress, " +
				"devices.manufacturer, devices.model, devices.location, devices.servicePartner, " +
				"devicegroups.groupId, devices.serialNo, devices.serviceId, devices.inventoryNo, devices.costCentre, devices.contractNo, devices.contractType, " +
				"toners.tonerDescription, toners.tonerColor, " +
				"tonerorders.supplyPartNo, tonerorders.supplyPartDescription, tonerorders.supplyPagesReach, " +
				"tonerorders.tonerOrderDate, tonerorders.tonerOrderSendDate, tonerorders.deviceLifecount, tonerorders.tonerLevel, " +
				"tonerorders.manualOrder, tonerorders.packOrder, tonerorders.erpHandled, tonerorders.packageSend, tonerorders.packageSendDate, tonerorders.packageNo, tonerorders.trackingLink, tonerorders.transportProvider, " +
				"tonerorders.deliveryState, tonerorders.deliveryDate, tonerorders.deliveryPerson, " +
				"tonerorders.tonerChanged, tonerorders.tonerChangedDate, tonerorders.tonerChangeId, " +
				"tonerorders.orderCanceled, tonerorders.orderCanceledDate, tonerorders.tonerChangeSerialNo, tonerorders.tonerOrderSerialNo, " +
				"counters.total, counters.totalMono, counters.totalColor " +
				"from devices " +
				"inner join toners on devices.deviceId = toners.deviceId " +
				"inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId " +
				" " +
				"inner join tonerorders ON toners.tonerId = tonerorders.tonerId" +
				join + "join counters ON tonerorders.counterId = counters.counterId " +
				"where 1=1 %s order by tonerorders.tonerOrderDate desc";
		String sqlWhere = "";
		// Ids that StringUtils.isNullOrEmpty0 rejects add no condition; others are escaped and
		// compared as quoted literals.
		if (!StringUtils.isNullOrEmpty0(deviceId)) { sqlWhere = sqlWhere + String.format(" and devices.deviceId = '%s'", escapeSql(deviceId)); }
		if (!StringUtils.isNullOrEmpty0(tonerId)) { sqlWhere = sqlWhere + String.format(" and toners.tonerId = '%s'", escapeSql(tonerId)); }
		if (startDate != null && endDate != null) {
			sqlWhere = sqlWhere + getDateSqlBetween(" and tonerorders.tonerOrderDate between '%s' and '%s'", startDate, endDate);
		} else if (startDate != null) {
			sqlWhere = sqlWhere + getDateSqlStart(" and tonerorders.tonerOrderDate >= '%s'", startDate);
		}
		// This check is separate from the one above, so with both dates the end date is applied
		// twice and year and month are skipped.
		if (endDate != null) {
			sqlWhere = sqlWhere + getDateSqlEnd(" and tonerorders.tonerOrderDate <= '%s'", endDate);
		} else {
			if (year > 0) { sqlWhere = sqlWhere + String.format(" and year(tonerorders.tonerOrderDate) = %d", year); }
			if (month > 0) { sqlWhere = sqlWhere + String.format(" and month(tonerorders.tonerOrderDate) = %d", month); }
		}
		
		if (!incUnmanaged) { sqlWhere = sqlWhere + " and managed = " + trueString; }
		if (!StringUtils.isNullOrEmpty(filter)) {
			filter = parseFilter(filter);
			sqlWhere = sqlWhere + " and " + filter;
		}
		
		if (login != null) {
			if (login.hasGroups()) {
				sqlWhere += " and devices.groupId in " + login.getGroupInClause();
			}
		}

		sql = String.format(sql, sqlWhere);

		TonerOrderHistory orderHistory;
		ResultSet orders = store.getResultSet(sql, false);
		// The customer is fetched once and shared by all rows; it is only attached on the server
		// site.
		Customer customer = AgentManager.getInstance().getContactHandler(store.getAgentId()).getCustomer();
		while (orders.next()) {
			orderHistory = new TonerOrderHistory();
			// StoreMapper fills the history fields from the selected columns, so the select list
			// decides which fields are set.
			StoreMapper.mapFromResultSet(orders, orderHistory);
			// The contract type code from the row is turned into its display text.
			orderHistory.contractTypeName = DeviceContractTypes.get(orderHistory.contractType).getDisplayValue();
			
			// The device is looked up again in the agent's device handler to read its contact and,
			// for unchanged toners, its live toner data.
			NetworkDevice device = AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getDeviceById(orderHistory.deviceId);
			orderHistory.contact = device.getContact();
			
			// An order linked to a change copies that change's lifecount, levels and coverage and
			// computes counter deltas; for example insertTotalCount 1000 and changeTotalCount 3500
			// give changeTotal 2500, while a -99999 on either side skips that subtraction and
			// leaves the mapped value.
			if (orderHistory.tonerChangeId > 0) {
				TonerChange change = store.getTonerChange(orderHistory.tonerChangeId);
				if (change != null) {
					orderHistory.changeLifecount = change.tonerLifecount;
					orderHistory.insertTonerLevel = change.insertLevel;

					if (change.insertTotalCount != -99999 && change.changeTotalCount != -99999) {
						orderHistory.changeTotal = change.changeTotalCount - change.insertTotalCount;
					}
					if (change.insertColorCount != -99999 && change.changeColorCount != -99999) {
						orderHistory.changeColor = change.changeColorCount - change.insertColorCount;
					}
					if (change.insertMonoCount != -99999 && change.changeMonoCount != -99999) {
						orderHistory.changeMono = change.changeMonoCount - change.insertMonoCount;
					}

					orderHistory.changeTonerLevel = change.changeLevel;
					orderHistory.pageCoverage = change.pageCoverage;
					change = null;
				}
			} else {
	 			// Without a linked change, the insert level comes from the toner's getMaxUnChanged
	 			// change on the device; if there is none the field keeps its mapped value.
	 			TonerChange change = device.printDevice.toners.getById(orderHistory.tonerId).tonerChanges.getMaxUnChanged();
				if (change != null) {
					orderHistory.insertTonerLevel = change.insertLevel;
				}
			}

			// Agent id and customer are set only on the server site, where results may mix agents.
			if (AgentManager.getInstance().isServerSite()) {
				orderHistory.agentId = store.getAgentId();
				orderHistory.customer = customer;
			}

			// The group name is resolved from the groupId column; the synthetic group '0' or any
			// unknown id finds no group and leaves the field as mapped.
			DeviceGroup group = AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getGroupById(orders.getString("groupId"));
			if (group != null) {
				orderHistory.group = group.groupName;
			} 
			
			resList.add(orderHistory);
		}
		return resList;

	}

	/**
	 * Lists orders that belong to order runs, oldest run first, filtered on orderRunDate with the
	 * same date rules as the order history. Unlike that query it reads contractType,
	 * externalOrderId and orderRemark from the order row and adds the run date, and it fills the
	 * estimate fields for each order.
	 */
	public HistoryList<TonerOrderHistory> getOrderRuns(UserLogin login, int year, int month, Date startDate, Date endDate, boolean incUnmanaged, String filter) throws Exception {
		String join = " inner "; 
		if (useOuter) {  join = " left outer "; }
		HistoryList<TonerOrderHistory> resList = new HistoryList<TonerOrderHistory>();
		String sql = "select devices.deviceId, toners.tonerId, tonerorders.tonerOrderId, tonerorders.orderRunId, devices.name, devices.hostName, devices.ipAddress, " +
				"devices.manufacturer, devices.model, devices.location, devices.servicePartner, " +
				"devicegroups.groupId, devices.serialNo, devices.serviceId, devices.inventoryNo, devices.costCentre, devices.contractNo, " +
				"toners.tonerDescription, toners.tonerColor, " +
				"tonerorders.supplyPartNo, tonerorders.supplyPartDescription, tonerorders.supplyPagesReach, " +
				"tonerorders.tonerOrderDate, tonerorders.tonerOrderSendDate, tonerorders.deviceLifecount, tonerorders.tonerLevel, " +
				"tonerorders.manualOrder, tonerorders.packOrder, tonerorders.erpHandled, tonerorders.packageSend, tonerorders.packageSendDate, tonerorders.packageNo, tonerorders.trackingLink, tonerorders.transportProvider, " +
				"tonerorders.deliveryState, tonerorders.deliveryDate, tonerorders.deliveryPerson, " +
				"tonerorders.tonerChanged, tonerorders.tonerChangedDate, tonerorders.tonerChangeId, tonerorders.externalOrderId, tonerorders.orderRemark, tonerorders.contractType, " +
				"tonerorders.tonerChangeSerialNo, tonerorders.tonerOrderSerialNo, orderruns.orderRunDate, " +
				"tonerorders.orderCanceled, tonerorders.orderCanceledDate, " +
				"counters.total, counters.totalMono, counters.totalColor " +
				"from devices " +
				"inner join toners on devices.deviceId = toners.deviceId " +
				"inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId " +
				" " +
				"inner join tonerorders ON toners.tonerId = tonerorders.tonerId " +
				"inner join orderruns ON tonerorders.orderRunId = orderruns.orderRunId" +
				join + "join counters ON tonerorders.counterId = counters.counterId " +
				"where 1=1 %s order by orderruns.orderRunDate asc";
		// No device or toner id is taken here; rows are narrowed only by run date, managed flag,
		// filter and login groups.
		String sqlWhere = "";
		if (startDate != null && endDate != null) {
			sqlWhere = sqlWhere + getDateSqlBetween(" and orderruns.orderRunDate between '%s' and '%s'", startDate, endDate);
		} else if (startDate != null) {
			sqlWhere = sqlWhere + getDateSqlStart(" and orderruns.orderRunDate >= '%s'", startDate);
		}
		if (endDate != null) {
			sqlWhere = sqlWhere + getDateSqlEnd(" and orderruns.orderRunDate <= '%s'", endDate);
		} else {
			if (year > 0) { sqlWhere = sqlWhere + String.format(" and year(orderruns.orderRunDate) = %d", year); }
			if (month > 0) { sqlWhere = sqlWhere + String.format(" and month(orderruns.orderRunDate) = %d", month); }
		}
		if (!incUnmanaged) { sqlWhere = sqlWhere + " and managed = " + trueString; }
		if (!StringUtils.isNullOrEmpty(filter)) {
			filter = parseFilter(filter);
			sqlWhere = sqlWhere + " and " + filter;
		}
		
		if (login != null) {
			if (login.hasGroups()) {
				sqlWhere += " and devices.groupId in " + login.getGroupInClause();
			}
		}

		sql = String.format(sql, sqlWhere);

		TonerOrderHistory orderHistory;
		ResultSet orders = store.getResultSet(sql, false);
		Customer customer = AgentManager.getInstance().getContactHandler(store.getAgentId()).getCustomer();
		while (orders.next()) {
			orderHistory = new TonerOrderHistory();
			StoreMapper.mapFromResultSet(orders, orderHistory);
			// The contract type mapped here comes from the order row, not from the device.
			orderHistory.contractTypeName = DeviceContractTypes.get(orderHistory.contractType).getDisplayValue();

			NetworkDevice device = AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getDeviceById(orderHistory.deviceId);
			orderHistory.contact = device.getContact();

			if (orderHistory.tonerChangeId > 0) {
				TonerChange change = store.getTonerChange(orderHistory.tonerChangeId);
				if (change != null) {
					orderHistory.changeLifecount = change.tonerLifecount;
					orderHistory.insertTonerLevel = change.insertLevel;

					if (change.insertTotalCount != -99999 && change.changeTotalCount != -99999) {
						orderHistory.changeTotal = change.changeTotalCount - change.insertTotalCount;
					}
					if (change.insertColorCount != -99999 && change.changeColorCount != -99999) {
						orderHistory.changeColor = change.changeColorCount - change.insertColorCount;
					}
					if (change.insertMonoCount != -99999 && change.changeMonoCount != -99999) {
						orderHistory.changeMono = change.changeMonoCount - change.insertMonoCount;
					}

					orderHistory.changeTonerLevel = change.changeLevel;
					orderHistory.pageCoverage = change.pageCoverage;
					// For a changed toner the estimate is the change date itself, with zero days
					// left.
					orderHistory.estimatedDays = 0;
					orderHistory.estimatedDate = change.tonerchangeDate;
					change = null;
				}
			} else {
	 			// For an open order the toner's current estimate is copied; an estimatedDays of
	 			// -99998 is reported as -99999, any other value as is.
	 			Toner toner = device.printDevice.toners.getById(orderHistory.tonerId);
	 			orderHistory.estimatedDate = toner.estimatedDate;
	 			orderHistory.estimatedDays = 
	 					(toner.estimatedDays == -99998)?
			 					-99999
			 					:
		 						toner.estimatedDays;
	 			TonerChange change = toner.tonerChanges.getMaxUnChanged();
				if (change != null) {
					orderHistory.insertTonerLevel = change.insertLevel;
				}
			}

			// Same server-site enrichment as in the order history.
			if (AgentManager.getInstance().isServerSite()) {
				orderHistory.agentId = store.getAgentId();
				orderHistory.customer = customer;
			}

			DeviceGroup group = AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getGroupById(orders.getString("groupId"));
			if (group != null) {
				orderHistory.group = group.groupName;
			} 

			resList.add(orderHistory);
		}
		return resList;
	}
	
	/**
	 * Lists completed toner changes, those with a change date, ordered by device address, toner
	 * index and newest change first. The counters table is joined twice under two aliases, once
	 * for the insert counter and once for the change counter, and the pages printed are derived
	 * from their difference in Java.
	 */
	public HistoryList<TonerChangeHistory> getTonerChangeHistory(UserLogin login, String deviceId, String tonerId, int year, int month, Date startDate, Date endDate, boolean incUnmanaged, String filter) throws Exception {
		String join = " inner "; 
		if (useOuter) {  join = " left outer "; }
		HistoryList<TonerChangeHistory> resList = new HistoryList<TonerChangeHistory>();
		// Columns are aliased so the mapper sees distinct names: pageCoverage becomes
		// pagesCoverage and the two counter joins get Insert and Change suffixes.
		String sql = "select devices.deviceId, toners.tonerId, tonerchanges.tonerChangeId, devices.name, devices.hostName, devices.ipAddress, " +
				"devices.manufacturer, devices.model, devices.location, " +
				"devicegroups.groupId, devices.serialNo, devices.serviceId, devices.inventoryNo, devices.costCentre, " +
				"tonerchanges.tonerDescription, toners.tonerColor, toners.isColorant, " +
				"tonerchanges.supplyPartNo, tonerchanges.supplyPartDescription, tonerchanges.supplyPagesReach, tonerchanges.supplyPagesCoverage, tonerchanges.tonerSerialNo, " +
				"tonerchanges.tonerInsertDate, tonerchanges.tonerChangeDate, " +
				"tonerchanges.tonerLifecount, tonerchanges.insertLifecount, tonerchanges.changeLifecount, tonerchanges.changeLevel, tonerchanges.insertLevel, tonerchanges.pageCoverage as pagesCoverage,  " +
				"tonerchanges.manualChange, " +
				"countersinsert.totalMono as totalMonoInsert, countersinsert.totalColor as totalColorInsert, " +
				"counterschange.totalMono as totalMonoChange, counterschange.totalColor as totalColorChange " +
				"from devices " +
				"inner join toners on devices.deviceId = toners.deviceId " +
				"inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId " +
				" " +
				"inner join tonerchanges ON toners.tonerId = tonerchanges.tonerId" +
				join + "join counters as countersinsert ON tonerchanges.insertCounterId = countersinsert.counterId" +
				join + "join counters as counterschange ON tonerchanges.changeCounterId = counterschange.counterId " +
				"where tonerChangeDate is not null %s order by devices.ipAddress, toners.tonerIndex, tonerchanges.tonerChangeId desc";
		String sqlWhere = "";
		if (!StringUtils.isNullOrEmpty0(deviceId)) { sqlWhere = sqlWhere + String.format(" and devices.deviceId = '%s'", escapeSql(deviceId)); }
		// Date conditions follow the order history rules, applied to tonerchanges.tonerChangeDate.
		if (!StringUtils.isNullOrEmpty0(tonerId)) { sqlWhere = sqlWhere + String.format(" and toners.tonerId = '%s'", escapeSql(tonerId)); }
		if (startDate != null && endDate != null) {
			sqlWhere = sqlWhere + getDateSqlBetween(" and tonerchanges.tonerChangeDate between '%s' and '%s'", startDate, endDate);
		} else if (startDate != null) {
			sqlWhere = sqlWhere + getDateSqlStart(" and tonerchanges.tonerChangeDate >= '%s'", startDate);
		}
		if (endDate != null) {
			sqlWhere = sqlWhere + getDateSqlEnd(" and tonerchanges.tonerChangeDate <= '%s'", endDate);
		} else {
			if (year > 0) { sqlWhere = sqlWhere + String.format(" and year(tonerchanges.tonerChangeDate) = %d", year); }
			if (month > 0) { sqlWhere = sqlWhere + String.format(" and month(tonerchanges.tonerChangeDate) = %d", month); }
		}
		if (!incUnmanaged) { sqlWhere = sqlWhere + " and managed = " + trueString; }
		if (!StringUtils.isNullOrEmpty(filter)) {
			filter = parseFilter(filter);
			sqlWhere = sqlWhere + " and " + filter;
		}

		// Group restriction as in the other queries.
		if (login != null) {
			if (login.hasGroups()) {
				sqlWhere += " and devices.groupId in " + login.getGroupInClause();
			}
		}
		
		sql = String.format(sql, sqlWhere);

		TonerChangeHistory changeHistory;
		ResultSet changes = store.getResultSet(sql, false);
		while (changes.next()) {
			changeHistory = new TonerChangeHistory();
			StoreMapper.mapFromResultSet(changes, changeHistory);
			
			// The group name lookup is the same as for orders.
			DeviceGroup group = AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getGroupById(changes.getString("groupId"));
			if (group != null) {
				changeHistory.group = group.groupName;
			} 

			// Each delta is change minus insert, or the -99999 marker when either side is -99999;
			// for example mono insert 200 and change 900 give 700.
			if (changeHistory.totalMonoInsert != -99999 && changeHistory.totalMonoChange != -99999) {
				changeHistory.totalMono = changeHistory.totalMonoChange - changeHistory.totalMonoInsert; 
			} else {
				changeHistory.totalMono = -99999;
			}
			if (changeHistory.totalColorInsert != -99999 && changeHistory.totalColorChange != -99999) {
				changeHistory.totalColor = changeHistory.totalColorChange - changeHistory.totalColorInsert; 
			} else {
				changeHistory.totalColor = -99999;
			}
			
			// Total adds the deltas that are not -99999: mono 700 with color -99999 gives 700,
			// both marked gives -99999.
			if (changeHistory.totalMono != -99999 && changeHistory.totalColor != -99999) { 
				changeHistory.total = changeHistory.totalMono + changeHistory.totalColor;
			} else if (changeHistory.totalMono != -99999 && changeHistory.totalColor == -99999) {
				changeHistory.total = changeHistory.totalMono;
			} else if (changeHistory.totalMono == -99999 && changeHistory.totalColor != -99999) {
				changeHistory.total = changeHistory.totalColor;
			} else {
				changeHistory.total = -99999;
			}
			
			resList.add(changeHistory);
		}
		return resList;
	}

	/**
	 * Returns level readings from tonerlevels and inctonerlevels as one union all result sorted by
	 * address, toner index and newest level id. Both branches must list the same columns in the
	 * same order; the second fills the four flag columns with falseValue, estimatedDays with
	 * -99998 and inconsistentFake with 1, and the template holds two %s slots, one per branch. The
	 * fragment is built once against tonerlevels and a copy with that prefix swapped to
	 * inctonerlevels fills the second slot.
	 */
	public HistoryList<TonerLevelHistory> getTonerLevelHistory(UserLogin login, String deviceId, String tonerId, int year, int month, Date startDate, Date endDate, boolean incUnmanaged, String filter) throws Exception {
		HistoryList<TonerLevelHistory> resList = new HistoryList<TonerLevelHistory>();
		String sql = "select devices.deviceId, toners.tonerId, toners.tonerIndex, tonerlevels.tonerLevelId " +
				" as tonerLevelId, " +
				"devices.name, devices.hostName, devices.ipAddress as ipAddress, " +
				"devices.manufacturer, devices.model, devices.location, " +
				"devicegroups.groupId, devices.serialNo, devices.serviceId, devices.inventoryNo, devices.costCentre, " +
				"toners.tonerDescription, toners.tonerColor, toners.isColorant, " + 
				"parts.supplyPartNo, parts.supplyPartDescription, parts.supplyPagesReach, parts.supplyPagesCoverage, " +
				"tonerlevels.levelLifecount, tonerlevels.levelMonocount, tonerlevels.levelColorcount, tonerlevels.tonerMaxLevel, tonerlevels.tonerLevel, tonerlevels.tonerPercentLevel, tonerlevels.interpolated, " +
				"tonerlevels.tonerLevelDate, tonerlevels.tonerLevelCheckDate, " +
				"tonerlevels.changeSuppressed, tonerlevels.orderSuppressed, tonerlevels.changeInitiated, tonerlevels.orderInitiated, " +
				"tonerlevels.estimatedDays, tonerlevels.tonerSerialNo, 0 as inconsistentFake from devices " +
				"inner join toners on devices.deviceId = toners.deviceId " +
				"inner join parts on toners.partId = parts.partId " +
				"inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId " +
				" " +
				"inner join tonerlevels ON toners.tonerId = tonerlevels.tonerId " +
				"where 1=1 %s " +
				"union all " +
				" select devices.deviceId, toners.tonerId, toners.tonerIndex, inctonerlevels.tonerLevelId as tonerLevelId, " +
				"devices.name, devices.hostName, devices.ipAddress as ipAddress, " +
				"devices.manufacturer, devices.model, devices.location, " +
				"devicegroups.groupId, devices.serialNo, devices.serviceId, devices.inventoryNo, devices.costCentre, " +
				"toners.tonerDescription, toners.tonerColor, toners.isColorant, " + 
				"parts.supplyPartNo, parts.supplyPartDescription, parts.supplyPagesReach, parts.supplyPagesCoverage, " +
				"inctonerlevels.levelLifecount, inctonerlevels.levelMonocount, inctonerlevels.levelColorcount, inctonerlevels.tonerMaxLevel, inctonerlevels.tonerLevel, inctonerlevels.tonerPercentLevel, inctonerlevels.interpolated, " +
				"inctonerlevels.tonerLevelDate, inctonerlevels.tonerLevelCheckDate, " +
				falseValue + " as changeSuppressed, " + falseValue + " as orderSuppressed, " + falseValue + " as changeInitiated, " + falseValue + " as orderInitiated, " +
				"-99998 as estimatedDays, inctonerlevels.tonerSerialNo, 1 as inconsistentFake from devices " +
				"inner join toners on devices.deviceId = toners.deviceId " +
				"inner join parts on toners.partId = parts.partId " +
				"inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId " +
				" " +
				"inner join inctonerlevels ON toners.tonerId = inctonerlevels.tonerId " +
				"where 1=1 %s " +
				"order by ipAddress, tonerIndex, tonerLevelId desc";
		// The fragment written against tonerlevels is used for the first branch; its copy for the
		// second branch has that table prefix replaced.
		String sqlWhere = "";
		if (!StringUtils.isNullOrEmpty0(deviceId)) { sqlWhere = sqlWhere + String.format(" and devices.deviceId = '%s'", escapeSql(deviceId)); }
		if (!StringUtils.isNullOrEmpty0(tonerId)) { sqlWhere = sqlWhere + String.format(" and toners.tonerId = '%s'", escapeSql(tonerId)); }
		if (startDate != null && endDate != null) {
			sqlWhere = sqlWhere + getDateSqlBetween(" and tonerlevels.tonerLevelDate between '%s' and '%s'", startDate, endDate);
		} else if (startDate != null) {
			sqlWhere = sqlWhere + getDateSqlStart(" and tonerlevels.tonerLevelDate >= '%s'", startDate);
		}
		if (endDate != null) {
			sqlWhere = sqlWhere + getDateSqlEnd(" and tonerlevels.tonerLevelDate <= '%s'", endDate);
		} else {
			if (year > 0) { sqlWhere = sqlWhere + String.format(" and year(tonerlevels.tonerLevelDate) = %d", year); }
			if (month > 0) { sqlWhere = sqlWhere + String.format(" and month(tonerlevels.tonerLevelDate) = %d", month); }
		}
		if (!incUnmanaged) { sqlWhere = sqlWhere + " and managed = " + trueString; }
		if (!StringUtils.isNullOrEmpty(filter)) {
			filter = parseFilter(filter);
			// Every tonerId in the parsed filter is qualified as toners.tonerId, since tonerId
			// also exists in both level tables joined here.
			filter = filter.replaceAll("tonerId", "toners.tonerId");
			sqlWhere = sqlWhere + " and " + filter;
		}
		
		// Group restriction, included in both branches.
		if (login != null) {
			if (login.hasGroups()) {
				sqlWhere += " and devices.groupId in " + login.getGroupInClause();
			}
		}

		// the same conditions apply to both parts of the union
		sql = String.format(sql, sqlWhere, sqlWhere.replaceAll("\\btonerlevels\\.", "inctonerlevels."));

		TonerLevelHistory levelHistory;
		ResultSet levels = store.getResultSet(sql, false);
		while (levels.next()) {
			levelHistory = new TonerLevelHistory();
			StoreMapper.mapFromResultSet(levels, levelHistory);
			// Rows from the second branch carry inconsistentFake 1 and are flagged as
			// inconsistent; first branch rows keep the mapped value.
			if (levels.getInt("inconsistentFake") == 1) {
				levelHistory.inconsistent = true;
			}
			DeviceGroup group = AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getGroupById(levels.getString("groupId"));
			if (group != null) {
				levelHistory.group = group.groupName;
			} 

			resList.add(levelHistory);
		}
		return resList;
		
	}

	/**
	 * Turns level readings into chart points, one TonerGraphicalHistory per reading with the
	 * percent stored in the field for its color, plus one closing point per toner dated at its
	 * last check. Rows must arrive grouped by toner, as the order by tonerIndex and date gives for
	 * one device. Only colored toners with color codes 1 to 8 and the first waste toner, shown as
	 * color 99, produce points. No login, group or managed conditions apply here, and
	 * includeIncLevels adds the inctonerlevels branch.
	 */
	public HistoryList<TonerGraphicalHistory> getTonerGraphicalHistory(UserLogin login, String deviceId, String tonerId, int year, int month, Date startDate, Date endDate, String filter, boolean includeIncLevels) throws Exception {
		HistoryList<TonerGraphicalHistory> resList = new HistoryList<TonerGraphicalHistory>();
		String sql = "";
		if (!includeIncLevels) {
			sql = "select toners.deviceId, toners.tonerId, toners.tonerIndex, toners.tonerType, toners.tonerDescription, toners.tonerColor, toners.isColorant, tonerlevels.tonerPercentLevel AS tonerPercentLevel, " + 
					" tonerlevels.tonerLevelDate AS tonerLevelDate, tonerlevels.tonerLevelCheckDate AS tonerLevelCheckDate" +
					" from toners inner join devices ON toners.deviceId = devices.deviceId inner join tonerlevels ON toners.tonerId = tonerlevels.tonerId " + 
					" where 1=1 %s" +
					" order by tonerIndex, tonerLevelDate asc";

		} else {
			sql = "select toners.deviceId, toners.tonerId, toners.tonerIndex, toners.tonerType, toners.tonerDescription, toners.tonerColor, toners.isColorant, tonerlevels.tonerPercentLevel AS tonerPercentLevel, " + 
					" tonerlevels.tonerLevelDate AS tonerLevelDate, tonerlevels.tonerLevelCheckDate AS tonerLevelCheckDate" +
					" from toners inner join devices ON toners.deviceId = devices.deviceId inner join tonerlevels ON toners.tonerId = tonerlevels.tonerId " + 
					" where 1=1 %s" +

					" union all " + 
					" select toners.deviceId, toners.tonerId, toners.tonerIndex, toners.tonerType, toners.tonerDescription, toners.tonerColor, toners.isColorant, inctonerlevels.tonerPercentLevel AS tonerPercentLevel, " + 
					"\tinctonerlevels.tonerLevelDate AS tonerLevelDate, inctonerlevels.tonerLevelCheckDate AS tonerLevelCheckDate" +
					"\tfrom toners inner join devices ON toners.deviceId = devices.deviceId inner join inctonerlevels ON toners.tonerId = inctonerlevels.tonerId" + 
					"\twhere 1=1 %s" +
					
					" order by tonerIndex, tonerLevelDate asc";
		}
		String sqlWhere = "";
		// Here the device condition uses toners.deviceId.
		if (!StringUtils.isNullOrEmpty0(deviceId)) { sqlWhere = sqlWhere + String.format(" and toners.deviceId = '%s'", escapeSql(deviceId)); }
		if (!StringUtils.isNullOrEmpty0(tonerId)) { sqlWhere = sqlWhere + String.format(" and toners.tonerId = '%s'", escapeSql(tonerId)); }
		if (startDate != null && endDate != null) {
			// The date column is left unqualified so each branch resolves it to its own level
			// table, letting one fragment serve both.
			sqlWhere = sqlWhere + getDateSqlBetween(" and tonerLevelDate between '%s' and '%s'", startDate, endDate);
		} else if (startDate != null) {
			sqlWhere = sqlWhere + getDateSqlStart(" and tonerLevelDate >= '%s'", startDate);
		}
		if (endDate != null) {
			sqlWhere = sqlWhere + getDateSqlEnd(" and tonerLevelDate <= '%s'", endDate);
		} else {
			if (year > 0) { sqlWhere = sqlWhere + String.format(" and year(tonerLevelDate) = %d", year); }
			if (month > 0) { sqlWhere = sqlWhere + String.format(" and month(tonerLevelDate) = %d", month); }
		}
		// The filter's tonerId is qualified as in the level history.
		if (!StringUtils.isNullOrEmpty(filter)) {
			filter = parseFilter(filter);
			filter = filter.replaceAll("tonerId", "toners.tonerId");
			sqlWhere = sqlWhere + " and " + filter;
		}
		
		// The fragment is passed twice; with the single-branch template the second argument is
		// simply not used by String.format.
		sql = String.format(sql, sqlWhere, sqlWhere);

		TonerLevelHistory levelHistory = null;
		
		TonerLevelHistory lastLevelHistory = null;
		TonerGraphicalHistory x = null;

		TonerGraphicalHistory xe = null; 

		// Holds the tonerId of the toner currently being read, used to detect where one toner's
		// rows end.
		String groupId = "";
		// Set to the first waste toner seen, so later waste toners are skipped.
		String wasteId = "";
		// Running id for every point added, closing points included, so ids are unique and
		// increasing across the whole result.
		int dataId = 0;
		boolean useIt = false;
		
		ResultSet levels = store.getResultSet(sql, false);
		while (levels.next()) {
			levelHistory = new TonerLevelHistory();
			StoreMapper.mapFromResultSet(levels, levelHistory);

			// a new toner starts: close the previous toner's line with its last check date
			if (!(groupId.equals(levelHistory.tonerId))) {
				if (!StringUtils.isNullOrEmpty(groupId) && xe != null) {
					dataId++;
					xe.dataId = dataId;
					resList.add(xe);
				}
				groupId = levelHistory.tonerId;
				lastLevelHistory = null; 
			}

			// The toner type code decides whether the toner is colored or waste.
			TonerTypes type = TonerTypes.get(levelHistory.tonerType);

			useIt = false;
			// A colored toner is charted only for color codes 1 through 8, which match the
			// per-color fields below.
			if (Toner.coloredTonerSet.contains(type) && levelHistory.tonerColor > 0 && levelHistory.tonerColor < 9) {
				useIt = true;
			}
			
			// only the first waste toner is shown, as color 99
			if (Toner.wasteTonerSet.contains(type)) {
				if (StringUtils.isNullOrEmpty(wasteId)) {
					wasteId = levelHistory.tonerId;
				}
				if (wasteId.equals(levelHistory.tonerId)) {
					useIt = true;
					// The row's color is overwritten to 99 so the switch below stores the value in
					// the waste field.
					levelHistory.tonerColor = 99;
				}
			}
			if (useIt) {
				// The point uses the reading date.
				x = new TonerGraphicalHistory();
				dataId++;
				x.dataId = dataId;
				x.tonerColor = levelHistory.tonerColor;
				x.tonerName = levelHistory.tonerDescription;
				x.levelDate = levelHistory.tonerLevelDate;
				
				// The closing candidate repeats the same percent at the check date; it is replaced
				// on each used row, so only the last one per toner is added when the toner changes
				// or the rows end.
				xe = new TonerGraphicalHistory();
				xe.tonerColor = levelHistory.tonerColor;
				xe.tonerName = levelHistory.tonerDescription;
				xe.levelDate = levelHistory.tonerLevelCheckDate;

				// Each color writes a different percent field, so each color forms its own series;
				// the other fields stay unset.
				switch (x.tonerColor) {
				case 1:
					x.tonerPercentLevel1 = levelHistory.tonerPercentLevel;
					xe.tonerPercentLevel1 = levelHistory.tonerPercentLevel;
					resList.add(x);
					break;
				case 2:
					x.tonerPercentLevel2 = levelHistory.tonerPercentLevel;
					xe.tonerPercentLevel2 = levelHistory.tonerPercentLevel;
					resList.add(x);
					break;
				case 3:
					x.tonerPercentLevel3 = levelHistory.tonerPercentLevel;
					xe.tonerPercentLevel3 = levelHistory.tonerPercentLevel;
					resList.add(x);
					break;
				case 4:
					x.tonerPercentLevel4 = levelHistory.tonerPercentLevel;
					xe.tonerPercentLevel4 = levelHistory.tonerPercentLevel;
					resList.add(x);
					break;
				case 5:
					x.tonerPercentLevel5 = levelHistory.tonerPercentLevel;
					xe.tonerPercentLevel5 = levelHistory.tonerPercentLevel;
					resList.add(x);
					break;
				case 6:
					x.tonerPercentLevel6 = levelHistory.tonerPercentLevel;
					xe.tonerPercentLevel6 = levelHistory.tonerPercentLevel;
					resList.add(x);
					break;
				case 7:
					x.tonerPercentLevel7 = levelHistory.tonerPercentLevel;
					xe.tonerPercentLevel7 = levelHistory.tonerPercentLevel;
					resList.add(x);
					break;
				case 8:
					x.tonerPercentLevel8 = levelHistory.tonerPercentLevel;
					xe.tonerPercentLevel8 = levelHistory.tonerPercentLevel;
					resList.add(x);
					break;
				case 99:
					x.tonerPercentLevel99= levelHistory.tonerPercentLevel;
					xe.tonerPercentLevel99= levelHistory.tonerPercentLevel;
					resList.add(x);
					break;
				}
			} else {
				// A row that is not charted clears the closing candidate, so at the next toner
				// boundary the previous toner's closing point is not added a second time.
				xe = null;
			}
		}
		// The last toner has no following boundary, so its closing point is added here.
		if (!StringUtils.isNullOrEmpty(groupId) && xe != null) {
			dataId++;
			xe.dataId = dataId;
			resList.add(xe);
		}
		return resList;
		
	}

	/**
	 * Writes the order history to the stream through the TonerOrderHistory template in the given
	 * render type; the renderer must also be an IORenderer or the cast fails. Line colors:
	 * canceled is red above all; otherwise package sent, ERP handled and pack order rank in that
	 * order, and manual shows blue only when none of those is set; for example manual plus pack
	 * order gives green.
	 */
	public void exportTonerOrderHistory(UserLogin login, String deviceId, String tonerId, int year, int month, Date startDate, Date endDate, boolean incUnmanaged, String filter, OutputStream stream, String name, RenderType renderType) throws Exception {
		String csvTemplate = "TonerOrderHistory";
		List<TonerOrderHistory> 	history = getTonerOrderHistory(login, deviceId, tonerId, year, month, startDate, endDate, incUnmanaged, filter);
		FieldRenderer 	export = AgentManager.getInstance().getNotificationHandler(store.getAgentId()).loadRendererTemplate(csvTemplate, "", renderType);
		export.setReportName(name);
		((IORenderer)export).openOut(stream);
		String color;
		for (TonerOrderHistory r : history) {
			// Values are cleared first so fields from the previous record do not carry into this
			// line.
			export.clearFieldValues();
			export.fillFieldValues(r, null);
			export.setFieldValueBySourceName("tonerColorName", r.getTonerColorName());
			color = "BLACK";
			if (r.manualOrder) { color = "BLUE"; }
			if (r.packageSend) { color = "DARK BLUE"; } else
			if (r.erpHandled) { color = "ORANGE"; } else
			if (r.packOrder) { color = "GREEN"; }
			if (r.orderCanceled) { color = "RED"; }
			((IORenderer)export).renderLine(color);
		}
		((IORenderer)export).closeOut();
	}

	/**
	 * Same export flow for toner changes, with manual changes shown in blue and all others in
	 * black.
	 */
	public void exportTonerChangeHistory(UserLogin login, String deviceId, String tonerId, int year, int month, Date startDate, Date endDate, boolean incUnmanaged, String filter, OutputStream stream, String name, RenderType renderType) throws Exception {
		String csvTemplate = "TonerChangeHistory";
		List<TonerChangeHistory> 	history = getTonerChangeHistory(login, deviceId, tonerId, year, month, startDate, endDate, incUnmanaged, filter);
		FieldRenderer 	export = AgentManager.getInstance().getNotificationHandler(store.getAgentId()).loadRendererTemplate(csvTemplate, "", renderType);
		export.setReportName(name);
		((IORenderer)export).openOut(stream);
		String color;
		for (TonerChangeHistory r : history) {
			export.clearFieldValues();
			export.fillFieldValues(r, null);
			export.setFieldValueBySourceName("tonerColorName", r.tonerColorName());
			color = "BLACK";
			if (r.manualChange) { color = "BLUE"; }
			((IORenderer)export).renderLine(color);
		}
		((IORenderer)export).closeOut();
	}

	/**
	 * Same export flow for level readings; the first matching case wins: a -99999 percent level is
	 * orange, then inconsistent red, order suppressed violet, change suppressed blue, change
	 * initiated green, order initiated yellow green.
	 */
	public void exportTonerLevelHistory(UserLogin login, String deviceId, String tonerId, int year, int month, Date startDate, Date endDate, boolean incUnmanaged, String filter, OutputStream stream, String name, RenderType renderType) throws Exception {
		String csvTemplate = "TonerLevelHistory";
		List<TonerLevelHistory> 	history = getTonerLevelHistory(login, deviceId, tonerId, year, month, startDate, endDate, incUnmanaged, filter);
		FieldRenderer 	export = AgentManager.getInstance().getNotificationHandler(store.getAgentId()).loadRendererTemplate(csvTemplate, "", renderType);
		export.setReportName(name);
		((IORenderer)export).openOut(stream);
		String color;
		for (TonerLevelHistory r : history) {
			export.clearFieldValues();
			export.fillFieldValues(r, null);
			export.setFieldValueBySourceName("tonerColorName", r.tonerColorName());
			color = "BLACK";
			if (r.tonerPercentLevel == -99999) { 
				color = "ORANGE"; 
			} else if (r.inconsistent) {
				color = "RED";
			} else if (r.orderSuppressed) { 
				color = "VIOLET"; 
			} else if (r.changeSuppressed) { 
				color = "BLUE"; 
			} else if (r.changeInitiated) { 
				color = "GREEN"; 
			} else if (r.orderInitiated) { 
				color = "YELLOW_GREEN"; 
			}
			((IORenderer)export).renderLine(color);
		}
		((IORenderer)export).closeOut();
	}

	/**
	 * Exports order runs, always without unmanaged devices, and then narrows the list in memory
	 * with the given filters map, which must not be null since its size is read. Later checks
	 * override earlier ones, so canceled beats package sent, which beats pack order, which beats
	 * manual; for example pack order plus package sent gives dark blue.
	 */
	public void exportOrders(UserLogin login, int year, int month, Date startDate, Date endDate, String filter, OutputStream stream, String name, RenderType renderType, Map<String, Object> filters) throws Exception {
		String csvTemplate = "TonerOrderRunHistory";
		HistoryList<TonerOrderHistory> 	history = getOrderRuns(login, year, month, startDate, endDate, false, filter);
		if (filters.size() > 0) {
			history = history.getFiltered(filters);
		}

		FieldRenderer 	export = AgentManager.getInstance().getNotificationHandler(store.getAgentId()).loadRendererTemplate(csvTemplate, "", renderType);
		export.setReportName(name);
		((IORenderer)export).openOut(stream);
		String color;
		for (TonerOrderHistory r : history) {
			export.clearFieldValues();
			export.fillFieldValues(r, null);
			export.setFieldValueBySourceName("tonerColorName", r.getTonerColorName());
			color = "BLACK";
			if (r.manualOrder) {color = "BLUE";} 
			if (r.packOrder) {color = "GREEN";} 
			if (r.packageSend) {color = "DARK BLUE";}
			if (r.orderCanceled) {color = "RED";}
			((IORenderer)export).renderLine(color);
		}
		((IORenderer)export).closeOut();
	}

	/**
	 * Builds an SQL condition limiting level readings per toner of one device to those from a
	 * chosen earlier toner insert onward. backLevels 0 means no limit and returns an empty string.
	 * For each toner, or only the given one, it starts at the highest insertLevelId among its
	 * changes and steps back backLevels times to the next lower one; with inserts 10, 40 and 70
	 * and backLevels 1 it goes 70 to 40 and yields tonerLevelId >= 40.
	 */
	public String getStartTonerLevelFilter(String deviceId, String tonerId, int backLevels) throws Exception {
		if (backLevels == 0) { return ""; }
		String filter = "";
		String sqlToners = "select tonerId from toners where deviceId = '%s'";
		String sqlFirst = "select max(insertLevelId) as insertLevelId from tonerchanges where deviceId ='%s' and tonerId = '%s'";
		String sqlPrevious = "select max(insertLevelId) as insertLevelId from tonerchanges where deviceId ='%s' and tonerId = '%s' and insertLevelId < %d";
		String sql = String.format(sqlToners, escapeSql(deviceId));
		ResultSet toners = store.getResultSet(sql, false);
		while (toners.next()) {
			// An empty tonerId selects every toner of the device.
			if (StringUtils.isNullOrEmpty(tonerId) || (tonerId.equals(toners.getString(1)))) {
				sql = String.format(sqlFirst, escapeSql(deviceId), toners.getString(1));
				ResultSet level = store.getResultSet(sql, false);
				int firstLevel = 0;
				// No change rows give max as SQL NULL, which getInt reads as 0, so the toner keeps
				// all its levels.
				if (level.next()) { firstLevel = level.getInt(1); }
				level.close();
				// step back the requested number of toner changes
				if (firstLevel > 0) {
					// If there is no lower insert, the step reads NULL as 0 and the limit falls to
					// 0, including every level.
					for (int i=1; i<=backLevels; i++) {
						sql = String.format(sqlPrevious, escapeSql(deviceId), toners.getString(1), firstLevel);
						level = store.getResultSet(sql, false);
						if (level.next()) { firstLevel = level.getInt(1); }
						level.close();
					}
				}
				// Each toner adds one clause with a leading " or ", which the return strips from
				// the first one.
				filter = filter + String.format(" or (deviceId = '%s' and tonerId = '%s' and tonerLevelId >= %d)", escapeSql(deviceId), toners.getString(1), firstLevel);
			}
		}
		// For example " or (A) or (B)" becomes "((A) or (B))"; when no toner matched, the result
		// is "()".
		return "(" + filter.replaceFirst(" or ", "") + ")";
	}
}
