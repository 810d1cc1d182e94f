/*
 * Builds reports from the agent's device store: device counts by manufacturer, by manufacturer and
 * model, and in total, plus alert, ticket and event histories. Each query method builds one where
 * clause from a date range (used only when both dates are set, otherwise year and month), a free
 * filter run through parseFilter, and the login's group restriction; most also honor a
 * managed-only flag. The SQL runs through the shared store, and each row is mapped into a result
 * object. The two export methods call the matching history method first, then open the renderer on
 * the stream, render one colored line per record and close it.
 */
package components.agent.statistics;

import components.agent.history.AlertHistory;
import components.agent.history.EventHistory;
import components.agent.history.TicketHistory;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;
import components.common.events.FleetEventLevel;
import components.common.mapper.StoreMapper;
import components.common.objects.IntValue;
import components.common.templates.FieldRenderer;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.RenderType;
import components.core.contacts.Customer;
import components.core.device.DeviceGroup;
import components.core.device.NetworkDevice;
import components.core.device.enums.AlertServerityLevels;
import components.core.history.HistoryList;
import components.core.interfaces.IDeviceHandler;

import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Statistics queries that all run against the store passed to the base class, so every result
 * comes from that one agent's data.
 */
public class DeviceStatistics extends BaseStatistics 
{

	public DeviceStatistics(IStoreHandler store) 
	{
		super(store);
	}

	/**
	 * Returns one IntValue per distinct upper-cased manufacturer, holding its device count and the
	 * name as its label.
	 */
	public List<IntValue> getManufacturerRatio(UserLogin login, int year, int month, Date startDate, Date endDate, 
												boolean incUnmanaged, String filter) throws Exception
	{
		ArrayList<IntValue> resList=new ArrayList<IntValue>();
		
		// The derived devicegroups table adds, for each row of version, a row with groupId '0',
		// and the union drops duplicates, so the inner join keeps devices in group '0' even
		// without a matching devicegroups row. The %s after "where 1=1" takes the where clause
		// built below, and because of "1=1" every condition can start with " and".
		String sql="select count(deviceId) as deviceCount, "+buildUpperCase("manufacturer")+
				" from devices inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId  where 1=1 %s group by "+buildUpperCase("manufacturer");
		
		String sqlWhere="";
		// A full date range takes priority, and year and month are then ignored. Without both
		// dates the filter is cumulative: year 2023 and month 6 keep devices added before 2023 or
		// in 2023 up to June.
		if (startDate!=null && endDate!=null)
		{
			sqlWhere+=getDateSqlBetween(" and deviceAdded between '%s' and '%s'",startDate, endDate);
		}
		else
		{
			if (year > 0 && month > 0)
			{
				sqlWhere+=String.format(" and (year(deviceAdded) < %d or (year(deviceAdded) = %d and month(deviceAdded) <= %d))", year, year, month);
			}
			else if (year>0)
			{
				sqlWhere+=String.format(" and year(deviceAdded) <= %d", year);
			}
			else if (month>0)
			{
				// With only a month, the cut-off applies in every year: month 3 keeps devices
				// added January to March of any year.
				sqlWhere+=String.format(" and month(deviceAdded) <= %d", month);
			}
		}
		if (incUnmanaged==false)
			sqlWhere+=" and managed = "+trueString;

		if (!StringUtils.isNullOrEmpty(filter))
		{
			// The filter goes through parseFilter before it is appended; a null or empty filter
			// adds no condition.
			filter = parseFilter(filter);
			sqlWhere+=" and "+filter; 
		}

		// A null login, or one without groups, leaves the query open to all groups.
		if (login!=null && login.hasGroups())
			sqlWhere+=" and devices.groupId in "+login.getGroupInClause();
			
		// The where clause is put into the template only after every condition is added, since the
		// group by clause already follows the placeholder.
		sql=String.format(sql, sqlWhere);
		ResultSet devices=store.getResultSet(sql, false);
		while (devices.next())
		{
			// Column 1 is the count and column 2 the upper-cased manufacturer, in the order of the
			// select list.
			resList.add(new IntValue(devices.getInt(1), devices.getString(2)));	
		}
		
		return resList;
	}

	/**
	 * Same filtering as getManufacturerRatio, but grouped by manufacturer and model together, so
	 * one manufacturer can give several entries.
	 */
	public List<IntValue> getModelRatio(UserLogin login, int year, int month, Date startDate, Date endDate, 
										boolean incUnmanaged, String filter) throws Exception 
	{
		ArrayList<IntValue> resList=new ArrayList<IntValue>();

		String sql="select count(deviceId) as deviceCount, "+ buildUpperCase("manufacturer")+", "+ buildUpperCase("model") +
				"  from devices inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId  where 1=1 %s group by "+buildUpperCase("manufacturer")+", "+buildUpperCase("model");

		String sqlWhere="";
		if (startDate!=null && endDate!=null)
		{
			sqlWhere+=getDateSqlBetween(" and deviceAdded between '%s' and '%s'",startDate, endDate);
		}
		else
		{
			if (year > 0 && month > 0)
			{
				sqlWhere+=String.format(" and (year(deviceAdded) < %d or (year(deviceAdded) = %d and month(deviceAdded) <= %d))", year, year, month);
			}
			else if (year>0)
			{
				sqlWhere+=String.format(" and year(deviceAdded) <= %d", year);
			}
			else if (month>0)
			{
				sqlWhere+=String.format(" and month(deviceAdded) <= %d", month);
			}
		}
		if (incUnmanaged==false)
			sqlWhere+=" and managed = "+trueString;
		
		if (!StringUtils.isNullOrEmpty(filter))
		{
			filter = parseFilter(filter);
			sqlWhere+=" and "+filter; 
		}

		if (login!=null && login.hasGroups())
			sqlWhere+=" and devices.groupId in "+login.getGroupInClause();
		
		sql=String.format(sql, sqlWhere);
		ResultSet devices=store.getResultSet(sql, false);
		while (devices.next())
		{
			// The label is the manufacturer and the model joined by one space.
			resList.add(new IntValue(devices.getInt(1), devices.getString(2)+" "+devices.getString(3)));	
		}
		
		return resList;
	}

	/**
	 * Counts the devices that match the same filters; the list holds at most one value.
	 */
	public List<IntValue> getTotalDevices(UserLogin login, int year, int month, Date startDate, Date endDate, 
											boolean incUnmanaged, String filter) throws Exception 
	{
		ArrayList<IntValue> resList=new ArrayList<IntValue>();

		String sql="select count(deviceId) as deviceCount from devices inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId  where 1=1 %s";

		String sqlWhere="";
		if (startDate!=null && endDate!=null)
		{
			sqlWhere+=getDateSqlBetween(" and deviceAdded between '%s' and '%s'",startDate, endDate);
		}
		else
		{
			if (year > 0 && month > 0)
			{
				sqlWhere+=String.format(" and (year(deviceAdded) < %d or (year(deviceAdded) = %d and month(deviceAdded) <= %d))", year, year, month);
			}
			else if (year>0)
			{
				sqlWhere+=String.format(" and year(deviceAdded) <= %d", year);
			}
			else if (month>0)
			{
				sqlWhere+=String.format(" and month(deviceAdded) <= %d", month);
			}
		}
		if (incUnmanaged==false)
			sqlWhere+=" and managed = "+trueString;
		
		if (!StringUtils.isNullOrEmpty(filter))
		{
			filter = parseFilter(filter);
			sqlWhere+=" and "+filter; 
		}

		if (login!=null && login.hasGroups())
			sqlWhere+=" and devices.groupId in "+login.getGroupInClause();
		
		sql=String.format(sql, sqlWhere);
		ResultSet devices=store.getResultSet(sql, false);
		// A count without group by yields a single row, so only the first row is read.
		if (devices.next())
		{
			resList.add(new IntValue(devices.getInt(1)));	
		}
		
		return resList;
	}

	/**
	 * Collects the alerts of the matching devices, sorted by device IP address and then by alert
	 * time within each device.
	 */
	public HistoryList<AlertHistory> getAlertHistory(UserLogin login, String deviceId, int year, int month, Date startDate, Date endDate, 
													 boolean incUnmanaged, String filter) throws Exception 
	{
		HistoryList<AlertHistory> resList= new HistoryList<AlertHistory>();
		
		String sqlDevices="select devices.deviceId, devices.name, devices.hostName, devices.ipAddress, devices.manufacturer, "+
						  "devices.model, devices.location, devicegroups.groupId, devices.serialNo, "+
						  "devices.serviceId, devices.inventoryNo, devices.costCentre from devices "+
						  " inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId  where 1=1";

		// This string stays a format template. Its %s takes each device's id inside the loop,
		// after the date conditions are added.
		String sqlAlerts="select * from alerts where deviceId = '%s'";

		if (startDate!=null && endDate!=null)
		{
			sqlAlerts+=getDateSqlBetween(" and alertRealTime between '%s' and '%s'",startDate, endDate);
		}
		else
		{
			// Unlike the device counts, year and month here must match exactly, and either can be
			// used on its own: year 2023 with month 0 keeps every alert of 2023.
			if (year>0)
			{
				sqlAlerts+=String.format(" and year(alertRealTime) = %d", year);
			}
			if (month>0)
			{
				sqlAlerts+=String.format(" and month(alertRealTime) = %d", month);
			}
		}
		String sqlOrder=" order by devices.ipAddress";
		
		// Single quotes in the id are doubled, so a quote in the id stays inside the SQL string
		// literal.
		if (!StringUtils.isNullOrEmpty0(deviceId))
			sqlDevices+=String.format(" and devices.deviceId = '%s'", deviceId.replace("'", "''"));
		if (incUnmanaged==false)
			sqlDevices+=" and managed = "+trueString;
		if (!StringUtils.isNullOrEmpty(filter))
		{
			filter = parseFilter(filter);
			sqlDevices+=" and "+filter; 
		}
		
		if (login!=null && login.hasGroups())
			sqlDevices+=" and devices.groupId in "+login.getGroupInClause();
		
		// The order by clause is added only here, after every condition, so that it stays the last
		// clause.
		ResultSet devices=store.getResultSet(sqlDevices+sqlOrder, false);
		
		IDeviceHandler deviceHandler = AgentManager.getInstance().getDeviceHandler(store.getAgentId());
		
		while(devices.next())
		{
			NetworkDevice device = deviceHandler.getDeviceById(devices.getString("deviceId"));
			// Rows whose id the device handler does not know are skipped and add no alerts.
			if (device==null)
				continue;
			
			// One alert query runs per device, with " order by alertRealTime" added before the
			// device id is put in.
			ResultSet alerts=store.getResultSet(String.format(sqlAlerts+" order by alertRealTime", 
															   device.deviceId), false);
			while(alerts.next())
			{
				AlertHistory alert = new AlertHistory(device);
				StoreMapper.mapFromResultSet(alerts, alert);
				// The device row is mapped onto each alert after its alert row, and then the group
				// is set from the device object.
				StoreMapper.mapFromResultSet(devices, alert);
				
				alert.group = device.getGroupName();
				resList.add(alert);
			}
		}
				
		return resList;
	}

	/**
	 * Streams the alert history through the "AlertHistory" renderer template. The loaded renderer
	 * must also be an IORenderer, or the casts below throw ClassCastException.
	 */
	public void exportAlertHistory(UserLogin login, String deviceId, int year, int month, Date startDate, Date endDate, 
								   boolean incUnmanaged, String filter, OutputStream stream, String name, RenderType renderType) throws Exception 
	{
		String csvTemplate = "AlertHistory";
		
		List<AlertHistory> history = getAlertHistory(login, deviceId, year, month, startDate, endDate, incUnmanaged, filter);
		FieldRenderer export = AgentManager.getInstance().getNotificationHandler(store.getAgentId()).loadRendererTemplate(csvTemplate, "", renderType);
		export.setReportName(name);		
	 	((IORenderer)export).openOut(stream);
		
	 	for (AlertHistory r:history)
		{
			export.clearFieldValues();
			export.fillFieldValues(r, null);
			// subUnitDesc is set by source name after fillFieldValues, so it holds the value from
			// getSubUnitDesc.
			export.setFieldValueBySourceName("subUnitDesc", r.getSubUnitDesc());
			
			// Critical alerts render red, warnings orange, and every other level black.
			String color = "BLACK";
			if (r.alertLevel == AlertServerityLevels.critical.getValue())
				color = "RED";
			else if (r.alertLevel == AlertServerityLevels.warning.getValue())
				color = "ORANGE";
	 		((IORenderer)export).renderLine(color);
		}
	 	((IORenderer)export).closeOut();
	}

	/**
	 * Returns ticket rows joined with their device's fields, filtered like the alert history and
	 * sorted by device IP address.
	 */
	public HistoryList<TicketHistory> getTickets(UserLogin login, String deviceId, int year, int month, Date startDate, Date endDate, 
												 boolean incUnmanaged, String filter) throws Exception 
	{
		HistoryList<TicketHistory> resList= new HistoryList<TicketHistory>();
		
		String sql="select devices.deviceId, devices.name, devices.hostName, devices.ipAddress, devices.manufacturer, "+
				   "devices.model, devices.location, devicegroups.groupId, devices.serialNo, "+
				   "devices.serviceId, devices.inventoryNo, devices.costCentre, tickets.* from devices "+
				   " inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on devices.groupId = devicegroups.groupId "+
				   " inner join tickets on devices.deviceId = tickets.deviceId where 1=1";

		if (startDate!=null && endDate!=null)
		{
			sql+=getDateSqlBetween(" and ticketDate between '%s' and '%s'",startDate, endDate);
		}
		else
		{
			if (year>0)
			{
				sql+=String.format(" and year(ticketDate) = %d", year);
			}
			if (month>0)
			{
				sql+=String.format(" and month(ticketDate) = %d", month);
			}
		}
		String sqlOrder=" order by devices.ipAddress";
		
		if (!StringUtils.isNullOrEmpty0(deviceId))
			sql+=String.format(" and devices.deviceId = '%s'", deviceId.replace("'", "''"));
		if (incUnmanaged==false)
			sql+=" and managed = "+trueString;
		if (!StringUtils.isNullOrEmpty(filter))
		{
			filter = parseFilter(filter);
			sql+=" and "+filter; 
		}
		
		if (login!=null && login.hasGroups())
			sql+=" and devices.groupId in "+login.getGroupInClause();
		
		ResultSet result=store.getResultSet(sql+sqlOrder, false);
		// The customer is looked up once. It is copied onto each ticket only on a server site.
		Customer customer = AgentManager.getInstance().getContactHandler(store.getAgentId()).getCustomer();
		
		while(result.next())
		{
			TicketHistory ticket = new TicketHistory();
			StoreMapper.mapFromResultSet(result, ticket);
			
			ticket.agentId = store.getAgentId();
			if (AgentManager.getInstance().isServerSite())
			{
				ticket.customerNo = customer.contactNo;
				ticket.customerName = customer.company;
			}
			
			// The group name is looked up per row. If the handler has no group with that id, the
			// group stays as the mapper set it.
			DeviceGroup group = AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getGroupById(result.getString("groupId"));
			if (group!=null)
				ticket.group = group.groupName;
			
			resList.add(ticket);
		}
				
		return resList;
	}

	/**
	 * Returns events matching the date, device, filter and group conditions, with a description
	 * built for each one; the managed flag plays no part here.
	 */
	public HistoryList<EventHistory> getEvents(UserLogin login, String deviceId, int year, int month, Date startDate, Date endDate, 
											   boolean incUnmanaged, String filter) throws Exception 
	{
		HistoryList<EventHistory> resList= new HistoryList<EventHistory>();
		
		String sql="select events.* from events ";
		// The devices table is joined only when the filter tests devices.contractType, so that
		// column can be resolved.
		if (filter!=null && filter.contains("devices.contractType > 0"))
			sql+= " inner join devices on events.deviceId = devices.deviceId";
		sql+=" inner join (select groupId, contactId from devicegroups union select '0' as groupId, '-1' as contactId from version) as devicegroups on events.groupId = devicegroups.groupId  where 1=1";

		if (startDate!=null && endDate!=null)
		{
			sql+=getDateSqlBetween(" and eventDate between '%s' and '%s'",startDate, endDate);
		}
		else
		{
			if (year>0)
			{
				sql+=String.format(" and year(eventDate) = %d", year);
			}
			if (month>0)
			{
				sql+=String.format(" and month(eventDate) = %d", month);
			}
		}
		String sqlOrder=" order by ipAddress";
		
		if (!StringUtils.isNullOrEmpty0(deviceId))
			sql+=String.format(" and events.deviceId = '%s'", deviceId.replace("'", "''"));
		if (!StringUtils.isNullOrEmpty(filter))
		{
			// Each of these type conditions is widened to also match a second type: "eventType =
			// 50" becomes "(eventType = 50 or eventType = 52)". This happens before parseFilter
			// sees the filter.
			if (filter.contains("eventType = 50"))
				filter = filter.replace("eventType = 50", "(eventType = 50 or eventType = 52)");
			if (filter.contains("eventType = 51"))
				filter = filter.replace("eventType = 51", "(eventType = 51 or eventType = 53)");
				
			filter = parseFilter(filter);
			sql+=" and "+filter; 
		}
		
		if (login!=null && login.hasGroups())
			sql+=" and events.groupId in "+login.getGroupInClause();
		
		ResultSet result=store.getResultSet(sql+sqlOrder, false);
		Customer customer = AgentManager.getInstance().getContactHandler(store.getAgentId()).getCustomer();
		
		while(result.next())
		{
			EventHistory event = new EventHistory(store.getAgentId());
			StoreMapper.mapFromResultSet(result, event);
			// The description is built right after mapping, so it uses the mapped fields.
			event.buildEventDescription(null);
			
			if (AgentManager.getInstance().isServerSite())
			{
				event.customerNo = customer.contactNo;
				event.customerName = customer.company;
			}
			
			DeviceGroup group = AgentManager.getInstance().getDeviceHandler(store.getAgentId()).getGroupById(result.getString("groupId"));
			if (group!=null)
				event.group = group.groupName;
			
			resList.add(event);
		}
				
		return resList;
	}

	/**
	 * Exports all devices' events, with the managed flag false, through the "EventHistory"
	 * template. The filters map is then applied in memory, and it must not be null, since size()
	 * is called on it.
	 */
	public void exportEvents(UserLogin login, int year, int month, Date startDate, Date endDate, String filter,
							 OutputStream stream, String name, RenderType renderType, Map<String, Object> filters) throws Exception 
	{
		String csvTemplate = "EventHistory";
		
		// An empty device id adds no device condition, so events of every device are included.
		HistoryList<EventHistory> history = getEvents(login, "", year, month, startDate, endDate, false, filter);
		if (filters.size()>0)
			history = history.getFiltered(filters);
		
		FieldRenderer export = AgentManager.getInstance().getNotificationHandler(
				store.getAgentId()).loadRendererTemplate(csvTemplate, "", renderType);
		export.setReportName(name);			
	 	((IORenderer)export).openOut(stream);
		
	 	for (EventHistory r:history)
		{
			export.clearFieldValues();
			export.fillFieldValues(r, null);
			
			// The checks run in order and the last match wins, so a reviewed event is always blue:
			// an error-level event that has been reviewed renders BLUE, not RED.
			String color = "BLACK";
			
			if (r.eventLevel == FleetEventLevel.info.getValue())
				color = "GREEN";
			if (r.eventLevel == FleetEventLevel.warning.getValue())
				color = "ORANGE";
			if (r.eventLevel == FleetEventLevel.error.getValue())
				color = "RED";
			if (r.eventLevel == FleetEventLevel.criticalError.getValue())
				color = "VIOLET";
			if (r.reviewed == true)
				color = "BLUE";
	 		((IORenderer)export).renderLine(color);
		}
	 	((IORenderer)export).closeOut();
	}
}
