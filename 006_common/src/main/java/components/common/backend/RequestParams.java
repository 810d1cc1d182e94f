/*
 * Parses the query parameters of a grid request into paging values, filter and sort maps and a map
 * of the remaining parameters, then renders the filters as SQL condition text. parse walks the
 * request's parameter map once. "filter" and "sort" hold JSON arrays of objects, each object
 * adding one entry keyed by its "property". The getters read the parameters map with surrounding
 * double quotes stripped and convert the value. The getFilterString variants join one condition
 * per filter with "and", the form of each chosen by the runtime type of its value.
 */
package components.common.backend;

import components.base.mapper.DateAdapter;
import components.base.mapper.TimestampAdapter;
import components.base.utils.StringUtils;
import components.common.mapper.JSONMapper;
import components.common.mapper.JSONStreamException;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * General class to parse EXT JS Grid request for REST service.
 * 
 */
public class RequestParams {
	/*
	 * The objects filters property can be used in client side requests e.g.
	 * ?start=0&limit=50&page=1&filter=[
	 * %7B%22property%22:%22agentId%22%2C%22value%22:%22129%22%7D]
	 */
	@Override
	public String toString() {
		return "ExtJSStoreParams [" + (filters != null ? "filters=" + filters + ", " : "")
				+ (sorts != null ? "sorts=" + sorts + ", " : "")
				+ (parameters != null ? "parameters=" + parameters + ", " : "") + "page=" + page + ", start=" + start
				+ ", limit=" + limit + "]";
	}

	/**
	 * Values keep whatever type JSON decoding produced, and that type decides the SQL form in
	 * buildSQLFilter.
	 */
	public Map<String, Object> filters = new HashMap<String, Object>();
	public Map<String, String> parameters = new HashMap<String, String>();
	public Map<String, String> sorts = new HashMap<String, String>();
	/**
	 * -1 marks a value as absent; the has methods test for anything above -1.
	 */
	public int page = -1;
	public int start = -1;
	public int limit = -1;
	public String agentId = "";

	public boolean hasPage() {
		return page > -1;
	}

	public boolean hasStart() {
		return start > -1;
	}

	public boolean hasLimit() {
		return limit > -1;
	}

	public RequestParams(HttpServletRequest req) throws Exception {
		parse(req);
	}

	public void parse(HttpServletRequest req) throws Exception {
		// For a repeated parameter name, req.getParameter yields only its first value.
		for (Map.Entry<String, String[]> entry : req.getParameterMap().entrySet()) {
			switch (entry.getKey()) {
				case "page":
					String pageString = req.getParameter(entry.getKey());

					if (!StringUtils.isNullOrEmpty(pageString)) {
						page = Integer.parseInt(pageString);
					}
					break;
				case "start":
					String startString = req.getParameter(entry.getKey());
					if (!StringUtils.isNullOrEmpty(startString)) {
						start = Integer.parseInt(startString);
					}
					// A present but empty start leaves -1, which this clamps to 0, so any "start"
					// key makes hasStart true; start=-5 also becomes 0.
					if (start < 0) {
						start = 0;
					}
					break;
				case "limit":
					String limitString = new String(req.getParameter(entry.getKey()));
					if (!StringUtils.isNullOrEmpty(limitString)) {
						// A non-numeric value throws NumberFormatException, which leaves parse and
						// the constructor.
						limit = Integer.parseInt(limitString);
					}
					break;
				case "filter":
					String filterString = new String(req.getParameter(entry.getKey()));
					if (!StringUtils.isNullOrEmpty(filterString)) {
						parseFilter(filterString);
					}
					break;
				case "sort":
					String sortString = new String(req.getParameter(entry.getKey()));
					if (!StringUtils.isNullOrEmpty(sortString)) {
						parseSort(sortString);
					}
					break;
				case "agentId":
					// agentId is kept both in its own field and in parameters, so
					// hasParameter("agentId") sees it.
					agentId = req.getParameter(entry.getKey());
					parameters.put(entry.getKey(), agentId);
					break;
				default:
					String value = req.getParameter(entry.getKey());
					parameters.put(entry.getKey(), value);
					break;

			}
		}

	}

	public void addParam(String name, String value) {
		parameters.put(name, value);
	}
	
	public void delParam(String name) {
		if (parameters.containsKey(name)) {
			parameters.remove(name);
		}
	}	
	
	public boolean hasParameter(String paramName) {
		return parameters.containsKey(paramName);
	}

	/**
	 * Has a set defined parameter with not empty string "" or " " or
	 * "false" will return false
	 * 
	 * @param paramName
	 * @return true defined and not empty.
	 */
	public boolean hasFilledParameter(String paramName) {
		if (parameters.containsKey(paramName)) {
			if (!StringUtils.isNullOrEmpty(parameters.get(paramName))) {
				return true;
			} else if (!StringUtils.isNullText(parameters.get(paramName))) {
				return true;
			}
		}
		return false;
	}	
	
	public String getParameter(String paramName) {
		String value = parameters.get(paramName);
		if (value != null) {
			// Removes one leading and one trailing double quote: "\"abc\"" becomes abc, while
			// inner quotes stay.
			return parameters.get(paramName).replaceAll("^\"|\"$", "");
		}
		return null;
	}
	
	public int getParameterAsInt(String paramName) {
		// An absent parameter passes null, and Integer.parseInt then throws NumberFormatException.
		return Integer.parseInt(getParameter(paramName));
	}

	public boolean getParameterAsBoolean(String paramName) {
		// Gives true only for "true" in any case; absent or other text gives false.
		return Boolean.parseBoolean(getParameter(paramName));
	}

	public boolean getFilterAsBoolean(String filterName) {
		// Goes through toString, so both a Boolean true and the string "true" give true.
		return Boolean.parseBoolean(filters.get(filterName).toString());
	}

	public long getParameterAsLong(String paramName) {
		return Long.parseLong(getParameter(paramName));
	}

	public Date getParameterAsDate(String paramName) throws Exception {
		DateAdapter da = new DateAdapter();
		return da.unmarshal(getParameter(paramName));
	}
	
	public Timestamp getParameterAsTimestamp(String paramName) throws Exception {
		TimestampAdapter da = new TimestampAdapter();
		return da.unmarshal(getParameter(paramName));
	}	

	// Filter format is: [{"property":"agentId","value":"129"}]
	private void parseFilter(String filter) throws JSONStreamException, IOException {
		ArrayList<Map<String, Object>> filterArray = new ArrayList<Map<String, Object>>();

		// Decoded against the raw ArrayList class, so element maps and their values have whatever
		// types JSONMapper produces.
		filterArray = JSONMapper.fromJSON(filter, filterArray.getClass());

		for (Map<String, Object> f : filterArray) {
			String key = "";
			Object val = null;
			for (Map.Entry<String, Object> entry : f.entrySet()) {
				if (entry.getKey().equals("property")) {
					key = entry.getValue().toString();
				}
				if (entry.getKey().equals("value")) {
					val = entry.getValue();
				}
			}
			// Objects without a property are dropped; a repeated property overwrites the earlier
			// value, which may be null.
			if (!StringUtils.isNullOrEmpty(key)) {
				filters.put(key, val);
			}

		}

	}

	private void parseSort(String sort) throws JSONStreamException, IOException {
		ArrayList<Map<String, Object>> sortArray = new ArrayList<Map<String, Object>>();
		sortArray = JSONMapper.fromJSON(sort, sortArray.getClass());
		for (Map<String, Object> f : sortArray) {
			String key = "";
			String val = null;
			for (Map.Entry<String, Object> entry : f.entrySet()) {
				if (entry.getKey().equals("property")) {
					key = entry.getValue().toString();
				}
				if (entry.getKey().equals("direction")) {
					val = (String) entry.getValue();
				}
			}
			// A sort without a direction is still kept, mapped to null.
			if (!StringUtils.isNullOrEmpty(key)) {
				sorts.put(key, val);
			}

		}
	}

	public String getFilterString() {

		String sqlFilter = "";

		for (Map.Entry<String, Object> kp : filters.entrySet()) {

			// Only the first condition goes without a leading "and": filters {a:"x", b:1} give a
			// like 'x' and b = 1, in HashMap order.
			if (sqlFilter != "") {
				sqlFilter += " and ";
			}

			sqlFilter += buildSQLFilter(kp.getKey(), kp.getValue());
		}

		return sqlFilter;
	}
	
	public String getFilterAgentId() {
		String agentId = "";
		// The exact spelling agentId is preferred over the lowercase agentid.
		if (filters.containsKey("agentId")) {
			agentId = filters.get("agentId").toString();
		} else if (filters.containsKey("agentid")) {
			agentId = filters.get("agentid").toString();
		}
		return agentId;
	}
	
	public String getFilterString(boolean includeEmpty, boolean incAgentId) {
		String sqlFilter = "";

		for (Map.Entry<String, Object> kp : filters.entrySet()) {
			// Empty values are skipped unless includeEmpty is set; agentid and searchvalue keys
			// (any case) are both skipped unless incAgentId is set.
			if ((StringUtils.isNullOrEmpty(kp.getValue().toString()) && !includeEmpty) ||  (kp.getKey().equalsIgnoreCase("agentid") && !incAgentId) || (kp.getKey().equalsIgnoreCase("searchvalue") && !incAgentId)) {
				continue;
			}
			if (sqlFilter != "") {
				sqlFilter += " and ";
			}
			sqlFilter += buildSQLFilter(kp.getKey(), kp.getValue());
		}

		return sqlFilter;
	}	
	
	private String buildSQLFilter(String name, Object value) {
		String sqlFilter = "";
		// Names must look like identifiers, dots allowed: "t.agentId" passes, while "a;b" throws
		// IllegalArgumentException.
		if (!name.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
			throw new IllegalArgumentException("Invalid filter property: " + name);
		}
		// Chooses the SQL form by the lowercased simple class name of the value.
		switch (value.getClass().getSimpleName().toLowerCase()) {
		case "string":
			// quotes are doubled so the value cannot end the SQL literal
			sqlFilter += name + " like \'" + value.toString().replace("'", "''") + "\'";
			break;
		case "boolean":
			// Booleans compare against 1 or 0 instead of true/false.
			sqlFilter += name + " = " + ((Boolean) value ? "1" : "0");
			break;
		case "double":
		case "bigdecimal":
		case "integer":
		case "long":
			sqlFilter += name + " = " + value.toString();
			break;
		case "date":
			sqlFilter += name + " = \'" + (new SimpleDateFormat("yyyy/MM/dd")).format(value) + "\'";
			break;
		case "timestamp":
			sqlFilter += name + " = \'" + (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).format(value) + "\'";
			break;
		case "arraylist":
			// Each list element is rendered by recursion and joined with "or": [1,2] for id gives
			// (id = 1 or id = 2); an empty list gives (1=0), which matches no row.
			sqlFilter = "(";
			for (Object v : (ArrayList) value) {
				if (sqlFilter != "(") {
					sqlFilter += " or ";
				}
				sqlFilter += buildSQLFilter(name, v);
			}

			if (sqlFilter != "(") {
				sqlFilter += ")";
			} else {
				sqlFilter = "(1=0)";
			}
			break;
		}
		// Values of any type not listed above yield an empty string.
		return sqlFilter;
	}
}
