/*
 * Serves a device-management REST API over HTTP. GET reads device, supply, group and filter lists,
 * runs bulk admin updates, writes export files and triggers supply commands. PUT updates devices,
 * supply parts and groups from a JSON body, DELETE removes groups or devices, and POST imports
 * uploaded lists and adds devices. Apart from the /admin paths that write plain text and return
 * early, each handler sets the locale, parses AgentRequestParams, switches on the path info and
 * collects exceptions in a per-request ErrorCollector, then streams either an error JSONResult or
 * the built result. Shared state is reached through params.getAgentData(), and changes are
 * persisted through its store handler.
 */
package components.agent.backend.rest;

import components.agent.backend.AgentRequestParams;
import components.agent.manager.AgentManager;
import components.base.error.ErrorCollector;
import components.base.error.ErrorInfo;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.backend.JSONResult;
import components.common.backend.StreamUtils;
import components.common.backend.login.IBackendLogin;
import components.common.backend.login.UserLogin;
import components.common.contacts.Contact;
import components.common.mapper.JSONMapper;
import components.common.mapper.JSONStreamException;
import components.common.objects.StringValue;
import components.common.tplRenderer.RenderType;
import components.core.backend.BackendLocalization;
import components.core.device.DeviceGroup;
import components.core.device.DeviceInfoShort;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.SupplyPart;
import components.core.device.TCounterRow;
import components.core.device.list.DeviceList;
import components.core.device.list.SupplyPartList;
import components.core.interfaces.CommandEnum;
import components.core.locale.ThreadLocalizer;
import components.core.netscan.ScanResult;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * This REST servlet accepts/returns JSON data sets
 *
 */
public class DevicesJSON extends HttpServlet {

	/**
	 * Resolves the caller's UserLogin from each request. Its rights flags gate the /admin paths,
	 * and the login is passed to the getByUser lookups that narrow lists for that caller.
	 */
	public IBackendLogin agentLogin;

	/**
	 * Stores the login resolver used by all request methods. It is the servlet's only instance
	 * field, so every per-request value lives in local variables.
	 */
	public DevicesJSON(IBackendLogin backendLogin) {
		this.agentLogin = backendLogin;
	}

	/**
	 * Process a GET request and return a single Mime Type or JSONResult Data
	 */
	@Override
	public void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		// Sets up localization from the request's language before any localized text, such as
		// filter labels or error messages, is produced below.
		BackendLocalization.setupLocale(req.getLocale().getLanguage());
		try {
			// The priority reset is best effort. setPriority may throw a SecurityException, which
			// is swallowed so the request still proceeds.
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		} catch (Exception ex) {
		}
		String path = req.getPathInfo();
		// Precondition: the session carries a sessionTemp attribute, which names the directory the
		// export paths write into. This line is outside every try block, so a missing attribute
		// ends the request with an exception instead of an error JSON.
		String sessionTemp = req.getSession().getAttribute("sessionTemp").toString();
		// Gathers every exception raised below. Whether it holds an error decides, at the end,
		// between the error response and the normal result.
		final ErrorCollector errorCollector = new ErrorCollector(LogManager.logger);
		JSONResult<?> result = null;
		AgentRequestParams params = null;
		if (RuntimeUtils.getInstance().logRestRequests) {
			LogManager.logger.getLog().info(req.toString());
		}
		// If parsing fails, params stays null and the switch is skipped. The collected error then
		// produces the error response.
		try {
			params = new AgentRequestParams(req);
			if (RuntimeUtils.getInstance().logRestParams) {
				LogManager.logger.getLog().info(params.toString());
			}
		} catch (final Exception ex) {
			// cant be ignored
			errorCollector.handleException(ex);
			// The raw request is logged here even when logRestRequests is off, so a failed parse
			// is always traceable.
			LogManager.logger.getLog().info(req.toString());
		}

		if (params != null) {
			// Routes on the exact path info. Each case either builds result or records an error,
			// and leaves the final response to the code after the switch.
			switch (path) {

				// Bulk update that sets groupId on every device matching the request filters and
				// persists each one. On success the /admin handlers write a plain-text count with
				// status 200 and return, bypassing the JSON response at the end. On failure they
				// fall through to the error JSON.
				case "/admin/setDeviceGroupId":
					try {
						final UserLogin login = this.agentLogin.getLogin(req);
						// Only logins with manageDevices may run this. Otherwise the thrown
						// message becomes the error response.
						if (login.manageDevices) {
							if (params.hasParameter("groupId")) {
								final String groupId = params.getParameter("groupId");
								int count = 0;
								// Devices are picked by the request filters only and are not
								// narrowed by the caller's login.
								for (final NetworkDevice device : params.getAgentData().getDeviceHandler().getPrintDevices().getFiltered(params.filters)) {
									device.groupId = groupId;
									device.updateTimestamp();
									params.getAgentData().getStoreHandler().persistDevice(device);
									count++;
								}
								resp.setStatus(HttpServletResponse.SC_OK);
								// Example: three matching devices yield "Updated DeviceGroupId for
								// 3 device records". No matches still answers 200 with a count of
								// 0.
								resp.getOutputStream().write(new String("Updated DeviceGroupId for " + count + " device records").getBytes());
								return;
							} else {
								throw new Exception("Required Parameters: groupId");
							}
						} else {
							throw new Exception("You do not have the required access rights to call this function!");
						}
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				case "/admin/resetDeviceGroupId":
					try {
						final UserLogin login = this.agentLogin.getLogin(req);
						if (login.manageDevices) {
							int count = 0;
							for (final NetworkDevice device : params.getAgentData().getDeviceHandler().getPrintDevices().getFiltered(params.filters)) {
								// "0" is the same id that /getGroupsFilter and /getGroupsUser
								// offer as the no-group entry.
								device.groupId = "0";
								device.updateTimestamp();
								params.getAgentData().getStoreHandler().persistDevice(device);
								count++;
							}
							resp.setStatus(HttpServletResponse.SC_OK);
							resp.getOutputStream().write(new String("Reset DeviceGroupId for " + count + " device records").getBytes());
							return;
						} else {
							throw new Exception("You do not have the required access rights to call this function!");
						}
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// Same pattern as setDeviceGroupId, but the value goes into contactId. It is not
				// checked against known locations here.
				case "/admin/setLocationId":
					try {
						final UserLogin login = this.agentLogin.getLogin(req);
						if (login.manageDevices) {
							if (params.hasParameter("locationId")) {
								final String locationId = params.getParameter("locationId");
								int count = 0;
								for (final NetworkDevice device : params.getAgentData().getDeviceHandler().getPrintDevices().getFiltered(params.filters)) {
									device.contactId = locationId;
									device.updateTimestamp();
									params.getAgentData().getStoreHandler().persistDevice(device);
									count++;
								}
								resp.setStatus(HttpServletResponse.SC_OK);
								resp.getOutputStream().write(new String("Updated LocationId for " + count + " device records").getBytes());
								return;
							} else {
								throw new Exception("Required Parameters: locationId");
							}
						} else {
							throw new Exception("You do not have the required access rights to call this function!");
						}
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				case "/admin/resetLocationId":
					try {
						final UserLogin login = this.agentLogin.getLogin(req);
						if (login.manageDevices) {
							int count = 0;
							for (final NetworkDevice device : params.getAgentData().getDeviceHandler().getPrintDevices().getFiltered(params.filters)) {
								// "-1" is the id /getContactLocationsFilter uses for the customer
								// entry, so reset devices point at the customer.
								device.contactId = "-1";
								device.updateTimestamp();
								params.getAgentData().getStoreHandler().persistDevice(device);
								count++;
							}
							resp.setStatus(HttpServletResponse.SC_OK);
							resp.getOutputStream().write(new String("Reset LocationId for " + count + " device records").getBytes());
							return;
						} else {
							throw new Exception("You do not have the required access rights to call this function!");
						}
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				case "/admin/cleanDuplicateSupplies":
					try {
						final UserLogin login = this.agentLogin.getLogin(req);
						if (login.manageDevices) {
							int count = 0;
							for (final NetworkDevice device : params.getAgentData().getDeviceHandler().getPrintDevices().getFiltered(params.filters)) {
								// Deduplication happens in the device handler. The reported count
								// is the number of devices visited, not the number of supplies
								// removed.
								params.getAgentData().getDeviceHandler().removeDuplicateSupplies(device);
								count++;
							}
							resp.setStatus(HttpServletResponse.SC_OK);
							resp.getOutputStream().write(new String("Cleaned Supplies for " + count + " device records").getBytes());
							return;
						} else {
							throw new Exception("You do not have the required access rights to call this function!");
						}
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				case "/admin/cleanDuplicateLocations":
					try {
						final UserLogin login = this.agentLogin.getLogin(req);
						// Unlike the other /admin paths, this one is gated by manageConfig and
						// ignores request filters. The count is whatever removeDuplicateLocations
						// returns.
						if (login.manageConfig) {
							int count = params.getAgentData().getContactHandler().removeDuplicateLocations();
							resp.setStatus(HttpServletResponse.SC_OK);
							resp.getOutputStream().write(new String("Cleaned " + count + " duplicate locations").getBytes());
							return;
						} else {
							throw new Exception("You do not have the required access rights to call this function!");
						}
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// Unlike the other /admin paths, this one answers with JSON, through the shared
				// response code after the switch.
				case "/admin/resetSuppliesList":
					try {
						result = new JSONResult(req, resp);
						final UserLogin login = this.agentLogin.getLogin(req);
						if (!login.manageDevices) {
							throw new Exception("You do not have the required access rights to call this function!");
						}
						params.getAgentData().getDeviceHandler().resetSuppliesList();
						result.success = true;
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// Returns DeviceInfoShort views of the caller's devices, optionally paged. Paging
				// applies only when start > -1 and limit > 0, and end is capped at the total.
				// Example: start 20, limit 25 and 30 devices give end 45, capped to 30, so entries
				// 20 to 29. With limit 0, end stays 0 and the whole list is returned. An empty
				// list also caps end to 0 and takes the full-list branch.
				case "/getDeviceList":
					try {
						result = new JSONResult(req, resp);
						DeviceList deviceList = null;
						int end = 0;
						final UserLogin login = this.agentLogin.getLogin(req);
						final List<DeviceInfoShort> resList = new ArrayList<DeviceInfoShort>();
						deviceList = params.getAgentData().getDeviceHandler().getPrintDevices().getByUser(login);
						if ((params.start > -1) && (params.limit > 0)) {
							end = params.start + params.limit;
						}
						// total always reports the unpaged count of the caller's devices.
						result.total = deviceList.size();
						if (end > result.total) {
							end = result.total;
						}
						if (end > 0) {
							for (final NetworkDevice device : deviceList.subList(params.start, end)) {
								resList.add(new DeviceInfoShort(device));
							}
						} else {
							for (final NetworkDevice device : deviceList) {
								resList.add(new DeviceInfoShort(device));
							}
						}
						result.data = resList;
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// Data holds the full NetworkDevice and total is fixed at 1. An unknown id becomes
				// an error response.
				case "/getDevice":
					try {
						result = new JSONResult(req, resp);
						if (params.hasParameter("deviceId")) {
							result.total = 1;
							final NetworkDevice device = params.getAgentData().getDeviceHandler().getDeviceById(params.getParameter("deviceId"));
							if (device != null) {
								result.data.add(params.getAgentData().getDeviceHandler().getDeviceById(params.getParameter("deviceId")));
							} else {
								throw new Exception("The requested device does not exit.");
							}
						} else {
							throw new Exception("Required Parameters: deviceId");
						}
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// Picks the source list from the managed parameter: absent means all print
				// devices, true the managed ones and false the unmanaged ones. Each list is
				// narrowed by getByUser, then by any filters. total is read after filtering and
				// before sorting, and no paging is applied.
				case "/printDevices":
					try {
						result = new JSONResult(req, resp);
						DeviceList resList = null;
						final UserLogin login = this.agentLogin.getLogin(req);
						if (!params.hasParameter("managed")) {
							resList = params.getAgentData().getDeviceHandler().getPrintDevices().getByUser(login);
							// Filtering is skipped when no filters were sent, keeping the
							// getByUser list as it is.
							if (params.filters.size() > 0) {
								resList = resList.getFiltered(params.filters);
							}
							result.total = resList.size();
						} else if (params.getParameterAsBoolean("managed")) {
							resList = params.getAgentData().getDeviceHandler().getManagedDevices().getByUser(login);
							if (params.filters.size() > 0) {
								resList = resList.getFiltered(params.filters);
							}
							result.total = resList.size();
						} else {
							resList = params.getAgentData().getDeviceHandler().getUnmanagedDevices().getByUser(login);
							if (params.filters.size() > 0) {
								resList = resList.getFiltered(params.filters);
							}
							result.total = resList.size();
						}
						if (params.sorts.size() > 0) {
							resList.sortBy(params.sorts);
						}
						result.data = resList;
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// Uses the same list choice as /printDevices, then cuts a page with subList(start,
				// end). end is start + limit capped at the filtered size. For example, start 50
				// and limit 25 on 60 devices give end 60 and ten entries. There is no full-list
				// fallback here, so start and limit always define the page.
				case "/printDevicesPaging":
					try {
						result = new JSONResult(req, resp);
						DeviceList resList = null;
						int end = 0;
						final UserLogin login = this.agentLogin.getLogin(req);
						if (!params.hasParameter("managed")) {
							resList = params.getAgentData().getDeviceHandler().getPrintDevices().getByUser(login);
							if (params.filters.size() > 0) {
								resList = resList.getFiltered(params.filters);
							}
							end = (params.start + params.limit);
							result.total = resList.size();
							if (end > result.total) {
								end = result.total;
							}
						} else if (params.getParameterAsBoolean("managed")) {
							resList = params.getAgentData().getDeviceHandler().getManagedDevices().getByUser(login);
							if (params.filters.size() > 0) {
								resList = resList.getFiltered(params.filters);
							}
							end = (params.start + params.limit);
							result.total = resList.size();
							if (end > result.total) {
								end = result.total;
							}
						} else {
							resList = params.getAgentData().getDeviceHandler().getUnmanagedDevices().getByUser(login);
							if (params.filters.size() > 0) {
								resList = resList.getFiltered(params.filters);
							}
							end = (params.start + params.limit);
							result.total = resList.size();
							if (end > result.total) {
								end = result.total;
							}
						}
						// Sorting runs after total is read and before the page is cut, so each
						// page follows the requested order.
						if (params.sorts.size() > 0) {
							resList.sortBy(params.sorts);
						}
						result.data = resList.subList(params.start, end);
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// Returns the complete found-other list, unfiltered and without setting total.
				case "/foundOtherDevices":
					try {
						result = new JSONResult(req, resp);
						result.data = params.getAgentData().getDeviceHandler().getFoundOtherDevices();
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// Paged, filtered and sorted form of /foundOtherDevices, using the same start +
				// limit capping as /printDevicesPaging.
				case "/foundOtherDevicesPaging":
					try {
						result = new JSONResult(req, resp);
						DeviceList resList = null;
						int end = 0;
						if (params.filters.size() > 0) {
							resList = params.getAgentData().getDeviceHandler().getFoundOtherDevices().getFiltered(params.filters);
						} else {
							resList = params.getAgentData().getDeviceHandler().getFoundOtherDevices();
						}
						end = (params.start + params.limit);
						result.total = resList.size();
						if (end > result.total) {
							end = result.total;
						}
						if (params.sorts.size() > 0) {
							resList.sortBy(params.sorts);
						}
						result.data = resList.subList(params.start, end);
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// Returns the complete found-print list, unfiltered and without setting total.
				case "/foundPrintDevices":
					try {
						result = new JSONResult(req, resp);
						result.data = params.getAgentData().getDeviceHandler().getFoundPrintDevices();
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// Paged, filtered and sorted form of /foundPrintDevices, with the same capping
				// rule.
				case "/foundPrintDevicesPaging":
					try {
						result = new JSONResult(req, resp);
						DeviceList resList = null;
						int end = 0;
						if (params.filters.size() > 0) {
							resList = params.getAgentData().getDeviceHandler().getFoundPrintDevices().getFiltered(params.filters);
						} else {
							resList = params.getAgentData().getDeviceHandler().getFoundPrintDevices();
						}
						end = (params.start + params.limit);
						result.total = resList.size();
						if (end > result.total) {
							end = result.total;
						}
						if (params.sorts.size() > 0) {
							resList.sortBy(params.sorts);
						}
						result.data = resList.subList(params.start, end);
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// Returns the complete missing-device list, unfiltered and without setting total.
				case "/missingPrintDevices":
					try {
						result = new JSONResult(req, resp);
						result.data = params.getAgentData().getDeviceHandler().getMissingPrintDevices();
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// Paged, filtered and sorted form of /missingPrintDevices, with the same capping
				// rule.
				case "/missingPrintDevicesPaging":
					try {
						result = new JSONResult(req, resp);
						DeviceList resList = null;
						int end = 0;
						if (params.filters.size() > 0) {
							resList = params.getAgentData().getDeviceHandler().getMissingPrintDevices().getFiltered(params.filters);
						} else {
							resList = params.getAgentData().getDeviceHandler().getMissingPrintDevices();
						}
						end = (params.start + params.limit);
						result.total = resList.size();
						if (end > result.total) {
							end = result.total;
						}
						if (params.sorts.size() > 0) {
							resList.sortBy(params.sorts);
						}
						result.data = resList.subList(params.start, end);
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// Copies the source parts into a fresh SupplyPartList, so the sort below reorders
				// the copy and not the handler's list.
				case "/supplyPartsPaging":
					try {
						result = new JSONResult(req, resp);
						SupplyPartList resList = new SupplyPartList();
						int end = 0;
						if (params.filters.size() > 0) {
							resList.addAll(params.getAgentData().getDeviceHandler().getSupplyParts().getFiltered(params.filters));
						} else {
							resList.addAll(params.getAgentData().getDeviceHandler().getSupplyParts());
						}
						end = (params.start + params.limit);
						result.total = resList.size();
						if (end > result.total) {
							end = result.total;
						}
						// When the client sends no sort, parts are ordered by model ascending, so
						// the next check always holds.
						if (params.sorts.size() == 0) {
							params.sorts.put("model", "asc");
						}
						if (params.sorts.size() > 0) {
							resList.sortBy(params.sorts);
						}
						result.data = resList.subList(params.start, end);
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// result is created before the try. An unknown deviceId leaves data as constructed
				// and still reports success; only a missing deviceId becomes an error.
				case "/inputTrays":
					result = new JSONResult(req, resp);
					try {
						if (params.hasParameter("deviceId")) {
							final NetworkDevice device = params.getAgentData().getDeviceHandler().getDeviceById(params.getParameter("deviceId"));
							if (device != null) {
								result.data = device.printDevice.inputTrays;
							}
						} else {
							throw new LoggedException("Required Parameters: deviceId");
						}
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// Same shape as /inputTrays, returning the device's output trays.
				case "/outputTrays":
					result = new JSONResult(req, resp);
					try {
						if (params.hasParameter("deviceId")) {
							final NetworkDevice device = params.getAgentData().getDeviceHandler().getDeviceById(params.getParameter("deviceId"));
							if (device != null) {
								result.data = device.printDevice.outputTrays;
							}
						} else {
							throw new LoggedException("Required Parameters: deviceId");
						}
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				case "/tCounters":
					result = new JSONResult(req, resp);
					try {
						if (params.hasParameter("deviceId")) {
							final NetworkDevice device = params.getAgentData().getDeviceHandler().getDeviceById(params.getParameter("deviceId"));
							if (device != null) {
								// Takes the device's highest counter and its tCounter row, and
								// turns them into data through the handler's
								// TCounterNames.getVerticalValues. If either the counter or the
								// row is missing, data stays unset and the call still succeeds.
								final PrintCounter counter = device.printDevice.counters.getMaxCounter();
								TCounterRow row = null;
								if (counter != null) {
									row = counter.tCounter;
								}
								if (row != null) {
									result.data = params.getAgentData().getDeviceHandler().getTCounterNames()
											.getVerticalValues(counter, row);
								}
							}
						} else {
							throw new LoggedException("Required Parameters: deviceId");
						}
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// Groups come with their counters and are narrowed to the caller by getByUser.
				case "/deviceGroups":
					try {
						final UserLogin login = this.agentLogin.getLogin(req);
						result = new JSONResult(req, resp);
						result.data = params.getAgentData().getDeviceHandler().getDeviceGroupsWithCounter().getByUser(login);
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				case "/getManufacturersFilter":
					try {
						result = new JSONResult(req, resp);
						final UserLogin login = this.agentLogin.getLogin(req);
						result.data = params.getAgentData().getDeviceHandler().getManufacturers(login);
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// Without a manufacturer parameter, the models lookup receives an empty string.
				case "/getModelsFilter":
					try {
						result = new JSONResult(req, resp);
						final UserLogin login = this.agentLogin.getLogin(req);
						if (params.hasParameter("manufacturer")) {
							result.data = params.getAgentData().getDeviceHandler().getModels(params.getParameter("manufacturer"), login);
						} else {
							result.data = params.getAgentData().getDeviceHandler().getModels("", login);
						}
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// buildSupplyFilterMap runs before the manufacturers are read.
				// /getModelsSupplyFilter does not call it.
				case "/getManufacturersSupplyFilter":
					try {
						result = new JSONResult(req, resp);
						params.getAgentData().getDeviceHandler().buildSupplyFilterMap();
						result.data = params.getAgentData().getDeviceHandler().getSupplyManufacturers();
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				case "/getModelsSupplyFilter":
					try {
						result = new JSONResult(req, resp);
						if (params.hasParameter("manufacturer")) {
							result.data = params.getAgentData().getDeviceHandler().getSupplyModels(params.getParameter("manufacturer"));
						} else {
							result.data = params.getAgentData().getDeviceHandler().getSupplyModels("");
						}
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// Builds the group filter options: "" for all, "0" for no group, then the caller's
				// groups. The no-group entry appears only when the login has no groups or includes
				// group "0".
				case "/getGroupsFilter":
					try {
						final UserLogin login = this.agentLogin.getLogin(req);
						result = new JSONResult(req, resp);
						result.addData(new StringValue("", ThreadLocalizer.getRestLocalizer().all));
						if (!login.hasGroups() || login.hasGroup("0")) {
							result.addData(new StringValue("0", ThreadLocalizer.getRestLocalizer().noGroup));
						}
						for (final DeviceGroup g : params.getAgentData().getDeviceHandler().getDeviceGroups().getByUser(login)) {
							result.addData(new StringValue(g.groupId, g.groupName));
						}
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// Lists every group without narrowing by user, always starting with the "0"
				// no-group entry.
				case "/getGroupsUser":
					try {
						result = new JSONResult(req, resp);
						result.addData(new StringValue("0", ThreadLocalizer.getRestLocalizer().noGroup));
						for (final DeviceGroup g : params.getAgentData().getDeviceHandler().getDeviceGroups()) {
							result.addData(new StringValue(g.groupId, g.groupName));
						}
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// Offers "" for all, "-1" for the customer (prefixed with "* "), then each
				// location as "contactNo - company". The ids are the contactId values devices
				// carry.
				case "/getContactLocationsFilter":
					try {
						result = new JSONResult(req, resp);
						result.addData(new StringValue("", ThreadLocalizer.getRestLocalizer().all));
						final Contact cust = params.getAgentData().getContactHandler().getCustomer();
						result.addData(new StringValue("-1", "* " + cust.contactNo + " - " + cust.company));
						for (final Contact c : params.getAgentData().getContactHandler().getLocations()) {
							result.addData(new StringValue(c.contactId, c.contactNo + " - " + c.company));
						}
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// "" means all and "none" is the localized none entry. The remaining entries come
				// from the device handler for this login. The contract and cost-centre filters
				// below follow the same layout.
				case "/getLocationsFilter":
					try {
						result = new JSONResult(req, resp);
						final UserLogin login = this.agentLogin.getLogin(req);
						result.addData(new StringValue("", ThreadLocalizer.getRestLocalizer().all));
						result.addData(new StringValue("none", ThreadLocalizer.getRestLocalizer().none));
						result.data.addAll(params.getAgentData().getDeviceHandler().getLocations(login));
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

                case "/getContractNoFilter":
                    try {
                        result = new JSONResult(req, resp);
                        final UserLogin login = this.agentLogin.getLogin(req);
                        result.addData(new StringValue("", ThreadLocalizer.getRestLocalizer().all));
                        result.addData(new StringValue("none", ThreadLocalizer.getRestLocalizer().none));
                        result.data.addAll(params.getAgentData().getDeviceHandler().getContractNos(login));
                    } catch (final Exception ex) {
                        errorCollector.handleException(ex);
                    }
                    break;

                case "/getCostCentersFilter":
                    try {
                        result = new JSONResult(req, resp);
                        final UserLogin login = this.agentLogin.getLogin(req);
                        result.addData(new StringValue("", ThreadLocalizer.getRestLocalizer().all));
                        result.addData(new StringValue("none", ThreadLocalizer.getRestLocalizer().none));
                        result.data.addAll(params.getAgentData().getDeviceHandler().getCostCenters(login));
                    } catch (final Exception ex) {
                        errorCollector.handleException(ex);
                    }
                    break;

				// Writes the export into the session temp directory and returns its path in
				// fileName. The format defaults to CSV, and format=excel switches to XLSX; an
				// example name is sessionTemp/DeviceList_<short date-time>.csv. The renderer
				// receives the base name without its extension.
				case "/exportDeviceList":
					try {
						result = new JSONResult(req, resp);
						String suffix = ".csv";
						RenderType renderType = RenderType.csv;
						if (params.getParameter("format").equals("excel")) {
							renderType = RenderType.excel;
							suffix = ".xlsx";
						}
						result.fileName = sessionTemp + "/DeviceList_" + StringUtils.FormatDateTimeShort(new java.util.Date()) + suffix;
						final OutputStream out = new FileOutputStream(result.fileName);
						params.getAgentData().getDeviceHandler().exportDeviceList(out, params.filters,
								FileUtils.getFileNameWithoutExtension(result.fileName), renderType);
						// The stream is closed here, after exportDeviceList has finished writing
						// to it.
						out.close();
						result.success = true;
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// Same as /exportDeviceList but for the supply list. This export does not take the
				// request filters.
				case "/exportSuppliesList":
					try {
						result = new JSONResult(req, resp);
						String suffix = ".csv";
						RenderType renderType = RenderType.csv;
						if (params.getParameter("format").equals("excel")) {
							renderType = RenderType.excel;
							suffix = ".xlsx";
						}
						result.fileName = sessionTemp + "/SuppliesList_" + StringUtils.FormatDateTimeShort(new java.util.Date()) + suffix;
						final OutputStream out = new FileOutputStream(result.fileName);
						params.getAgentData().getDeviceHandler().exportSuppliesList(out,
								FileUtils.getFileNameWithoutExtension(result.fileName), renderType);
						out.close();
						result.success = true;
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// All three parameters are required and checked in order, so the first missing one
				// names the error. An unknown deviceId is skipped and the call still succeeds.
				// newLevel is read as an int.
				case "/setTonerLevel":
					result = new JSONResult(req, resp);
					try {
						if (!params.hasParameter("deviceId")) {
							throw new LoggedException("Required Parameters: deviceId");
						}
						if (!params.hasParameter("tonerId")) {
							throw new LoggedException("Required Parameters: tonerId");
						}
						if (!params.hasParameter("newLevel")) {
							throw new LoggedException("Required Parameters: newLevel");
						}
						final NetworkDevice device = params.getAgentData().getDeviceHandler().getDeviceById(params.getParameter("deviceId"));
						if (device != null) {
							device.printDevice.toners.getById(params.getParameter("tonerId"))
									.setActualLevel(params.getParameterAsInt("newLevel"), true, null, false);
						}
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// The supply commands below share one shape. They require deviceId and tonerId,
				// pass both to the command handler with a CommandEnum value that selects the
				// action, and return the handler's message as the result message.
				case "/clearTonerOrder":
					result = new JSONResult(req, resp);
					try {
						if (!params.hasParameter("deviceId")) {
							throw new LoggedException("Required Parameters: deviceId");
						}
						if (!params.hasParameter("tonerId")) {
							throw new LoggedException("Required Parameters: tonerId");
						}
						result.message = params.getAgentData().getCommandHandler().runCmd(CommandEnum.ResetSupplyOrder,
								params.getParameter("deviceId"),
								params.getParameter("tonerId"), "", false);
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				case "/cancelTonerOrder":
					result = new JSONResult(req, resp);
					try {
						if (!params.hasParameter("deviceId")) {
							throw new LoggedException("Required Parameters: deviceId");
						}
						if (!params.hasParameter("tonerId")) {
							throw new LoggedException("Required Parameters: tonerId");
						}
						result.message = params.getAgentData().getCommandHandler().runCmd(CommandEnum.CancelSupplyOrder,
								params.getParameter("deviceId"),
								params.getParameter("tonerId"), "", false);
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				case "/clearTonerChange":
					result = new JSONResult(req, resp);
					try {
						if (!params.hasParameter("deviceId")) {
							throw new LoggedException("Required Parameters: deviceId");
						}
						if (!params.hasParameter("tonerId")) {
							throw new LoggedException("Required Parameters: tonerId");
						}
						result.message = params.getAgentData().getCommandHandler().runCmd(CommandEnum.ResetSupplyChange,
								params.getParameter("deviceId"),
								params.getParameter("tonerId"), "", false);
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				case "/forceTonerChange":
					result = new JSONResult(req, resp);
					try {
						if (!params.hasParameter("deviceId")) {
							throw new LoggedException("Required Parameters: deviceId");
						}
						if (!params.hasParameter("tonerId")) {
							throw new LoggedException("Required Parameters: tonerId");
						}
						result.message = params.getAgentData().getCommandHandler().runCmd(CommandEnum.ChangeSupply,
								params.getParameter("deviceId"),
								params.getParameter("tonerId"), "", false);
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				case "/forceTonerOrder":
					result = new JSONResult(req, resp);
					try {
						if (!params.hasParameter("deviceId")) {
							throw new LoggedException("Required Parameters: deviceId");
						}
						if (!params.hasParameter("tonerId")) {
							throw new LoggedException("Required Parameters: tonerId");
						}
						result.message = params.getAgentData().getCommandHandler().runCmd(CommandEnum.OrderSupply,
								params.getParameter("deviceId"),
								params.getParameter("tonerId"), "", false);
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// Same shape, with AcceptIncLevels. The trailing empty string and false are passed
				// unchanged for every one of these commands.
				case "/acceptLevel":
					result = new JSONResult(req, resp);
					try {
						if (!params.hasParameter("deviceId")) {
							throw new LoggedException("Required Parameters: deviceId");
						}
						if (!params.hasParameter("tonerId")) {
							throw new LoggedException("Required Parameters: tonerId");
						}
						result.message = params.getAgentData().getCommandHandler().runCmd(CommandEnum.AcceptIncLevels,
								params.getParameter("deviceId"),
								params.getParameter("tonerId"), "", false);
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// Passes the looked-up device to swapDevice. On success, the localized swap
				// message is returned.
				case "/swapDevice":
					try {
						result = new JSONResult(req, resp);
						if (params.hasParameter("deviceId")) {
							final String deviceId = params.getParameter("deviceId");
							final NetworkDevice device = params.getAgentData().getDeviceHandler().getDeviceById(deviceId);
							params.getAgentData().getDeviceHandler().swapDevice(device);
							result.message = ThreadLocalizer.getRestLocalizer().successDeviceSwap;
							result.success = true;
						} else {
							throw new Exception("Missing Parameter deviceId");
						}
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// Creates device groups from the contact handler's locations. result is built only
				// after that call returns.
				case "/createGroupsFromLocations":
					try {
						params.getAgentData().getDeviceHandler().createGroupsFromLocations(params.getAgentData().getContactHandler().getLocations());
						result = new JSONResult(req, resp);
						result.message = ThreadLocalizer.getRestLocalizer().successCreateDeviceGroups;
						result.success = true;
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				case "/cleanSuppliesList":
					try {
						result = new JSONResult(req, resp);
						params.getAgentData().getDeviceHandler().cleanUnusedParts();
						result.success = true;
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// Unknown paths produce a localized invalid-call error, recorded with the extra
				// false flag that the other handlers do not pass.
				default:
					try {
						throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
					} catch (final Exception ex) {
						errorCollector.handleException(ex, false);
					}
			}
		}

		// Error response: success is false, and the response carries the last message, the nested
		// message and every collected ErrorInfo as data. If streaming that JSON fails, a plain 500
		// with the last message is sent instead.
		if (errorCollector.hasError()) {
			final JSONResult<ErrorInfo> errResult = new JSONResult<ErrorInfo>(req, resp);
			errResult.success = false;
			errResult.message = errorCollector.lastMessage;
			errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
			errResult.setData(errorCollector.getErrors());
			try {
				errResult.stream2Json();
			} catch (final Exception ex) {
				errorCollector.handleException(ex);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
			}
		} else {
			try {
				// Success path. message defaults to "success" only when the handler left it empty,
				// so command messages and localized texts set above are kept.
				result.success = true;
				if (StringUtils.isNullOrEmpty(result.message)) {
					result.message = "success";
				}
				result.stream2Json();
			} catch (final Exception ex) {
				errorCollector.handleException(ex);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
			}
		}
	}

	/**
	 * Process a PUT request to update entities
	 */
	@Override
	protected void doPut(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		BackendLocalization.setupLocale(req.getLocale().getLanguage());
		try {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		} catch (Exception ex) {
		}
		String path = req.getPathInfo();
		final ErrorCollector errorCollector = new ErrorCollector(LogManager.logger);
		JSONResult<?> result = null;
		AgentRequestParams params = null;
		if (RuntimeUtils.getInstance().logRestRequests) {
			LogManager.logger.getLog().info(req.toString());
		}
		String inString = "";
		try {
			// The body is read once as a string before params are parsed, and each case maps that
			// same string to JSON.
			inString = StreamUtils.getStringFromRequest(req);
			if (RuntimeUtils.getInstance().logRestParams) {
				LogManager.logger.getLog().info(inString);
			}
			params = new AgentRequestParams(req);
			if (RuntimeUtils.getInstance().logRestParams) {
				LogManager.logger.getLog().info(params.toString());
			}
		} catch (final Exception ex) {
			// cant be ignored
			errorCollector.handleException(ex);
		}
		if (params != null) {
			switch (path) {

				// Every device list view accepts the same payload: a JSONResult whose data holds
				// NetworkDevice objects. Each device receives the request's agentId and has
				// updateLocationFromBFR applied before any SNMP write.
				case "/printDevices":
				case "/printDevicesPaging":
				case "/foundPrintDevices":
				case "/missingPrintDevices":
				case "/foundPrintDevicesPaging":
				case "/missingPrintDevicesPaging":
					try {
						result = new JSONResult(req, resp);
						final UserLogin login = this.agentLogin.getLogin(req);
						final JSONResult<NetworkDevice> inList = (JSONResult<NetworkDevice>) JSONMapper.fromJSON(inString, JSONResult.class,
								NetworkDevice.class);
						for (final NetworkDevice device : (List<NetworkDevice>) inList.data) {
							device.agentId = params.agentId;
							device.updateLocationFromBFR();
							// SNMP write problems come back as a non-empty string. nestedMessage
							// is overwritten for each device, so it keeps the last device's value,
							// while message stays at snmpSetFailed once any device has reported a
							// problem.
							result.nestedMessage = params.getAgentData().getDeviceHandler().updateSnmpData(device);
							if (!StringUtils.isNullOrEmpty(result.nestedMessage)) {
								result.message = ThreadLocalizer.getRestLocalizer().snmpSetFailed;
							}
							// The instance returned by updateDeviceBean is the one that is
							// stamped, persisted and echoed back, rather than the incoming object.
							final NetworkDevice updatedDevice = params.getAgentData().getDeviceHandler().updateDeviceBean(device, login.userLogin);
							updatedDevice.updateTimestamp();
							params.getAgentData().getStoreHandler().persistDevice(updatedDevice);
							result.addData(updatedDevice);
						}
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// The parsed payload doubles as the response, so the client receives its own parts
				// back. Each part is matched by partId, then by getByPart, and only the listed
				// editable fields are copied onto the stored part.
				case "/supplyPartsPaging":
				case "/supplyParts":
					try {
						result = (JSONResult<SupplyPart>) JSONMapper.fromJSON(inString, JSONResult.class, SupplyPart.class);
						result.setReq(req);
						result.setResp(resp);
						for (final SupplyPart part : (List<SupplyPart>) result.data) {
							SupplyPart target = params.getAgentData().getDeviceHandler().getSupplyParts().getById(part.partId);
							if (target == null) {
								target = params.getAgentData().getDeviceHandler().getSupplyParts().getByPart(part);
							}
							target.supplyPartNo = part.supplyPartNo;
							target.supplyPartDescription = part.supplyPartDescription;
							target.supplyPagesReach = part.supplyPagesReach;
							target.supplyPagesCoverage = part.supplyPagesCoverage;
							target.orderSupply = part.orderSupply;
							target.querySupply = part.querySupply;
							target.allowInterpolate = part.allowInterpolate;
							target.forceInterpolate = part.forceInterpolate;
							target.updateTimestamp();
							params.getAgentData().getStoreHandler().persistSupplyPart(target);
							// update potensial open orders from changes
							params.getAgentData().getDeviceHandler().updateOpenOrders(part);
							// Open orders and supply inserts are refreshed from the incoming part
							// after the stored part has been persisted.
							params.getAgentData().getDeviceHandler().updateSupplyInserts(part);
						}
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// Works in two phases. First each submitted DeviceInfoShort is applied to the
				// stored device. Then the device list is rebuilt the same way GET /getDeviceList
				// builds it, and that list is returned.
				case "/getDeviceList":
					try {
						result = new JSONResult(req, resp);
						final UserLogin login = this.agentLogin.getLogin(req);
						final JSONResult<DeviceInfoShort> inList = (JSONResult<DeviceInfoShort>) JSONMapper.fromJSON(inString, JSONResult.class,
								DeviceInfoShort.class);
						for (final DeviceInfoShort device : (List<DeviceInfoShort>) inList.data) {
							device.agentId = params.agentId;
							final NetworkDevice target = params.getAgentData().getDeviceHandler().getDeviceById(device.deviceId);
							if (target != null) {
								// The managed flag is captured before any change so that a toggle
								// can be detected below.
								final boolean managedState = target.managed;
								// Nulls on either side become "" so that equalsIgnoreCase can run.
								// For example, a null stored value against "HP" compares "" with
								// "HP" and counts as a change.
								if (target.manufacturer == null) {
									target.manufacturer = "";
								}
								if (device.manufacturer == null) {
									device.manufacturer = "";
								}
								if (target.model == null) {
									target.model = "";
								}
								if (device.model == null) {
									device.model = "";
								}
								// A difference only in case, such as "hp" against "HP", is
								// ignored. A new value of "-" is stored as the manufacturer and
								// clears cmanufacturer; any other new value goes into both fields.
								// The model is handled the same way.
								if (!target.manufacturer.equalsIgnoreCase(device.manufacturer)) {
									if (device.manufacturer.equals("-")) {
										target.cmanufacturer = "";
										target.manufacturer = device.manufacturer;
									} else {
										target.cmanufacturer = device.manufacturer;
										target.manufacturer = device.manufacturer;
									}
								}
								if (!target.model.equalsIgnoreCase(device.model)) {
									if (device.model.equals("-")) {
										target.cmodel = "";
										target.model = device.model;
									} else {
										target.cmodel = device.model;
										target.model = device.model;
									}
								}
								// update managed state
								if (managedState != device.managed) {
									if (managedState) {
										params.getAgentData().getDeviceHandler().getManagedDevices().removeById(target);
										params.getAgentData().getDeviceHandler().getUnmanagedDevices().add(target);
										target.isReachable = false;
										// Licenses are looked up per agent, keyed by the agentId
										// copied from the request above.
										AgentManager.getInstance().getLicenseHandler(device.agentId).removeLicense(target);
										LogManager.logger.getLog().info("Device with ip: " + device.ipAddress + " set to unmanaged state by user: " + login);
									} else {
										params.getAgentData().getDeviceHandler().getUnmanagedDevices().removeById(target);
										params.getAgentData().getDeviceHandler().getManagedDevices().add(target);
										AgentManager.getInstance().getLicenseHandler(device.agentId).applyLicense(target);
										LogManager.logger.getLog().info("Device with ip: " + device.ipAddress + " set to managed state by user: " + login);
									}
								}
								// update additional info
								target.location = device.location;
								target.building = device.building;
								target.floor = device.floor;
								target.room = device.room;
								target.contact = device.contact;
								target.contractNo = device.contractNo;
								target.contractType = device.contractType;
								target.hostName = device.hostName;
								target.ipAddress = device.ipAddress;
								target.name = device.name;
								target.contactId = device.locationId;
								target.groupId = device.groupId;
								target.servicePartner = device.servicePartner;
								target.reference1 = device.reference1;
								target.reference2 = device.reference2;
								target.reference3 = device.reference3;
								target.printDevice.serviceId = device.serviceId;
								target.printDevice.costCentre = device.costCentre;
								target.printDevice.inventoryNo = device.inventoryNo;
								target.printDevice.operator = device.operator;
								target.printDevice.printerName = device.printerName;
								target.printDevice.servicePerson = device.servicePerson;
								target.updateLocationFromBFR();
								result.nestedMessage = params.getAgentData().getDeviceHandler().updateSnmpData(target);
								target.updateTimestamp();
								params.getAgentData().getStoreHandler().persistDevice(target);
								if (!StringUtils.isNullOrEmpty(result.nestedMessage)) {
									result.message = ThreadLocalizer.getRestLocalizer().snmpSetFailed;
								}
								result.addData(target);
							} else {
								// An unknown id ends the loop. Devices earlier in the list have
								// already been persisted.
								throw new Exception("Unknown or invalid DeviceId submitted");
							}
						}
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}

					// This phase runs even if the first one failed. The body is parsed again only
					// to get a fresh JSONResult, its data is replaced by the rebuilt list, and the
					// first phase's message and nestedMessage are carried over.
					try {
						final JSONResult<?> updateResult = result;
						result = (JSONResult<DeviceInfoShort>) JSONMapper.fromJSON(inString, JSONResult.class,
								DeviceInfoShort.class);
						result.setReq(req);
						result.setResp(resp);
						if (updateResult != null) {
							result.message = updateResult.message;
							result.nestedMessage = updateResult.nestedMessage;
						}
						DeviceList deviceList = null;
						int end = 0;
						final UserLogin login = this.agentLogin.getLogin(req);
						final List<DeviceInfoShort> resList = new ArrayList<DeviceInfoShort>();
						deviceList = params.getAgentData().getDeviceHandler().getPrintDevices().getByUser(login);
						// Uses the same paging rule as GET /getDeviceList: start > -1 and limit >
						// 0, with end capped at the total, else the full list.
						if ((params.start > -1) && (params.limit > 0)) {
							end = params.start + params.limit;
						}
						result.total = deviceList.size();
						if (end > result.total) {
							end = result.total;
						}
						if (end > 0) {
							for (final NetworkDevice device : deviceList.subList(params.start, end)) {
								resList.add(new DeviceInfoShort(device));
							}
						} else {
							for (final NetworkDevice device : deviceList) {
								resList.add(new DeviceInfoShort(device));
							}
						}
						result.data = resList;
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// Upserts groups. Each incoming group receives the agentId and a
				// fetchExtendedCounters value, then is either added with defaults or replaces the
				// stored group that has the same groupId.
				case "/deviceGroups":
					try {
						result = (JSONResult<DeviceGroup>) JSONMapper.fromJSON(inString, JSONResult.class,
								DeviceGroup.class);
						result.setReq(req);
						result.setResp(resp);
						for (final DeviceGroup group : (List<DeviceGroup>) result.data) {
							group.agentId = params.agentId;
							group.fetchExtendedCounters = 2;
							final DeviceGroup g = params.getAgentData().getDeviceHandler().getGroupById(group.groupId);
							if (g == null) {
								final UserLogin login = this.agentLogin.getLogin(req);
								group.setDefaults();
								group.updateTimestamp();
								params.getAgentData().getDeviceHandler().getDeviceGroups().add(group);
								params.getAgentData().getStoreHandler().persistDeviceGroup(group);
								// A login that has groups receives the new group, and the login is
								// persisted so the change lasts.
								if (login.hasGroups()) {
									login.addGroup(group.groupId);
									login.updateTimestamp();
									params.getAgentData().getStoreHandler().persistLogin(login);
								}
							} else {
								group.updateTimestamp();
								params.getAgentData().getDeviceHandler().getDeviceGroups().replace(group);
								params.getAgentData().getStoreHandler().persistDeviceGroup(group);
							}
							// The group list is re-sorted after each entry, so it stays ordered by
							// name.
							params.getAgentData().getDeviceHandler().getDeviceGroups().sortByName();
						}
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				default:
					try {
						throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
					} catch (final Exception ex) {
						errorCollector.handleException(ex, false);
					}
			}
		}

		if (errorCollector.hasError()) {
			final JSONResult<ErrorInfo> errResult = new JSONResult<ErrorInfo>(req, resp);
			errResult.success = false;
			errResult.message = errorCollector.lastMessage;
			errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
			errResult.setData(errorCollector.getErrors());
			try {
				// Only JSONStreamException is caught around streaming in this method. Any other
				// exception propagates out of doPut.
				errResult.stream2Json();
			} catch (final JSONStreamException ex) {
				errorCollector.handleException(ex);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
			}
		} else {
			try {
				result.success = true;
				if (StringUtils.isNullOrEmpty(result.message)) {
					result.message = "success";
				}
				result.stream2Json();
			} catch (final JSONStreamException ex) {
				errorCollector.handleException(ex);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
			}
		}
		// Store handlers are cleaned up after the response is written. Any exception here is
		// swallowed and does not change the response.
		try {
			params.getAgentData().cleanupStoreHandlers();
		} catch (final Exception ex) {
		}
	}

	/**
	 * Handles DELETE for groups and devices. It reads the JSON body, parses params, deletes each
	 * listed entity through the device handler with the caller's login name, and answers with the
	 * parsed payload.
	 */
	@Override
	protected void doDelete(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		BackendLocalization.setupLocale(req.getLocale().getLanguage());
		try {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		} catch (Exception ex) {
		}
		String path = req.getPathInfo();
		final ErrorCollector errorCollector = new ErrorCollector(LogManager.logger);
		JSONResult<?> result = null;
		AgentRequestParams params = null;
		if (RuntimeUtils.getInstance().logRestRequests) {
			LogManager.logger.getLog().info(req.toString());
		}
		String inString = "";
		try {
			inString = StreamUtils.getStringFromRequest(req);
			if (RuntimeUtils.getInstance().logRestParams) {
				LogManager.logger.getLog().info(inString);
			}
			params = new AgentRequestParams(req);
			if (RuntimeUtils.getInstance().logRestParams) {
				LogManager.logger.getLog().info(params.toString());
			}
		} catch (final Exception ex) {
			// cant be ignored
			errorCollector.handleException(ex);
		}
		if (params != null) {
			switch (path) {

				case "/deviceGroups":
					try {
						result = (JSONResult<DeviceGroup>) JSONMapper.fromJSON(inString, JSONResult.class,
								DeviceGroup.class);
						result.setReq(req);
						result.setResp(resp);
						for (final DeviceGroup group : (List<DeviceGroup>) result.data) {
							group.agentId = params.agentId;
							// The login is resolved inside the loop, once per group.
							final UserLogin login = this.agentLogin.getLogin(req);
							params.getAgentData().getDeviceHandler().deleteGroup(group, login.userLogin);
						}
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				case "/printDevices":
				case "/printDevicesPaging":
					try {
						result = (JSONResult<NetworkDevice>) JSONMapper.fromJSON(inString, JSONResult.class,
								NetworkDevice.class);
						result.setReq(req);
						result.setResp(resp);
						final UserLogin login = this.agentLogin.getLogin(req);
						// Each device receives the request's agentId before deleteDevice is called
						// with the caller's login name.
						for (final NetworkDevice device : (List<NetworkDevice>) result.data) {
							device.agentId = params.agentId;
							params.getAgentData().getDeviceHandler().deleteDevice(device, login.userLogin);
						}
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				default:
					try {
						throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
					} catch (final Exception ex) {
						errorCollector.handleException(ex, false);
					}
			}
		}

		if (errorCollector.hasError()) {
			final JSONResult<ErrorInfo> errResult = new JSONResult<ErrorInfo>(req, resp);
			errResult.success = false;
			errResult.message = errorCollector.lastMessage;
			errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
			errResult.setData(errorCollector.getErrors());
			try {
				errResult.stream2Json();
			} catch (final Exception ex) {
				errorCollector.handleException(ex);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
			}
		} else {
			try {
				result.success = true;
				// The message is always "success", because DELETE handlers set none of their own.
				result.message = "success";
				result.stream2Json();
			} catch (final Exception ex) {
				errorCollector.handleException(ex);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
			}
		}
		try {
			params.getAgentData().cleanupStoreHandlers();
		} catch (final Exception ex) {
		}
	}

	/**
	 * Process a POST request and return a JSONResult
	 */
	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		BackendLocalization.setupLocale(req.getLocale().getLanguage());
		try {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		} catch (Exception ex) {
		}
		final String path = req.getPathInfo();
		// Neither value is changed below, so a successful POST always reports "success" with an
		// empty nested message.
		String message = "success";
		String nestedMessage = "";
		// Jetty takes the multipart configuration from this request attribute, which must be set
		// before req.getPart is called. Uploaded parts are spooled to the JVM temp directory.
		// Requests that are not multipart skip this step.
		final MultipartConfigElement MULTI_PART_CONFIG = new MultipartConfigElement(System.getProperty("java.io.tmpdir"));
		if ((req.getContentType() != null) && req.getContentType().startsWith("multipart/form-data")) {
			req.setAttribute("org.eclipse.jetty.multipartConfig", MULTI_PART_CONFIG);
		}
		final ErrorCollector errorCollector = new ErrorCollector(LogManager.logger);
		JSONResult<?> result = null;
		AgentRequestParams params = null;
		if (RuntimeUtils.getInstance().logRestRequests) {
			LogManager.logger.getLog().info(req.toString());
		}
		try {
			params = new AgentRequestParams(req);
			if (RuntimeUtils.getInstance().logRestParams) {
				LogManager.logger.getLog().info(params.toString());
			}
		} catch (final Exception ex) {
			// cant be ignored
			errorCollector.handleException(ex);
		}
		if (params != null) {
			switch (path) {

				// Takes the fileUpload part. getFileName drops any directory components of the
				// submitted name. The device handler imports the stream under the caller's login,
				// and the returned ScanResult is sent back as data.
				case "/importDeviceList":
					result = new JSONResult(req, resp);
					try {
						result.contentType = "text/html";
						final Part part = req.getPart("fileUpload");
						final Path uploadPath = Paths.get(part.getSubmittedFileName());
						result.fileName = uploadPath.getFileName().toString();
						ScanResult res = null;
						final UserLogin login = this.agentLogin.getLogin(req);
						res = params.getAgentData().getDeviceHandler().importDeviceList(part.getInputStream(), result.fileName, login.userLogin);
						result.data.add(res);
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				case "/addDevice":
					result = new JSONResult(req, resp);
					try {
						if (params.getParameter("deviceIp").equals("0.0.0.0")) {
							throw new Exception("Invalid Parameter deviceIp");
						}
						result.contentType = "text/html";
						if (params.hasParameter("deviceIp")) {
							ScanResult res = null;
							boolean force = false;
							if (params.hasParameter("forcePrinter")) {
								force = params.getParameterAsBoolean("forcePrinter");
							}
							// In dev GUI mode, forcePrinter is ignored and false is passed.
							if (RuntimeUtils.getInstance().useDevGUI) {
								res = params.getAgentData().getDeviceHandler().addDevice(params.getParameter("deviceIp"), false);
							} else {
								res = params.getAgentData().getDeviceHandler().addDevice(params.getParameter("deviceIp"), force);
							}
							result.data.add(res);
							// resultCode 0 marks a successful add, which is logged with the user.
							// Other codes are only returned in the ScanResult.
							if (res.resultCode == 0) {
								final UserLogin login = this.agentLogin.getLogin(req);
								LogManager.logger.getLog().info("Device with ip: " + params.getParameter("deviceIp") + " added by user: " + login.userLogin);
							}
						} else {
							throw new Exception("Missing Parameter deviceIp");
						}
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// Reads the body and re-parses params for this path. Each device is added inside
				// its own try, so a failing entry is logged as a warning and skipped while the
				// rest continue. Only added devices are returned, each carrying its new deviceId.
				case "/addDeviceByInfoShort":
					result = new JSONResult(req, resp);
					try {
						String inString = "";
						final UserLogin login = this.agentLogin.getLogin(req);
						inString = StreamUtils.getStringFromRequest(req);
						if (RuntimeUtils.getInstance().logRestParams) {
							LogManager.logger.getLog().info(inString);
						}
						params = new AgentRequestParams(req);
						if (RuntimeUtils.getInstance().logRestParams) {
							LogManager.logger.getLog().info(params.toString());
						}
						final JSONResult<DeviceInfoShort> inList = (JSONResult<DeviceInfoShort>) JSONMapper.fromJSON(inString, JSONResult.class,
								DeviceInfoShort.class);
						for (final DeviceInfoShort device : (List<DeviceInfoShort>) inList.data) {
							device.agentId = params.agentId;
							try {
								final NetworkDevice addDevice = device.getNetworkDevice();
								params.getAgentData().getDeviceHandler().addDevice(addDevice);
								device.deviceId = addDevice.deviceId;
								result.addData(device);
								LogManager.logger.getLog().info("Device with ip: " + device.ipAddress + " added by user: " + login.userLogin);
							} catch (final Exception ex) {
								if (StringUtils.isNullOrEmpty(device.ipAddress)) {
									// A placeholder keeps the warning readable when the entry has
									// no address.
									device.ipAddress = "missing ip";
								}
								LogManager.logger.getLog().warning("Failed to add Device with ip: " + device.ipAddress + " by user: " + login.userLogin);
							}
						}
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// Loads the uploaded list and passes it to importSuppliesList without clearing the
				// current parts first.
				case "/importSuppliesList":
					result = new JSONResult(req, resp);
					try {
						result.contentType = "text/html";
						final Part part = req.getPart("fileUpload");
						final Path uploadPath = Paths.get(part.getSubmittedFileName());
						result.fileName = uploadPath.getFileName().toString();
						final SupplyPartList inList = params.getAgentData().getDeviceHandler().loadSuppliesList(part.getInputStream(), result.fileName);
						params.getAgentData().getDeviceHandler().importSuppliesList(inList, true);
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				// The file is loaded before resetSuppliesList runs, so a file that fails to load
				// leaves the current list untouched. Only after a successful load is the list
				// reset and the import run.
				case "/cleanImportSuppliesList":
					result = new JSONResult(req, resp);
					try {
						result.contentType = "text/html";
						final Part part = req.getPart("fileUpload");
						final Path uploadPath = Paths.get(part.getSubmittedFileName());
						result.fileName = uploadPath.getFileName().toString();
						final SupplyPartList inList = params.getAgentData().getDeviceHandler().loadSuppliesList(part.getInputStream(), result.fileName);
						params.getAgentData().getDeviceHandler().resetSuppliesList();
						params.getAgentData().getDeviceHandler().importSuppliesList(inList, true);
					} catch (final Exception ex) {
						errorCollector.handleException(ex);
					}
					break;

				default:
					try {
						throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
					} catch (final Exception ex) {
						errorCollector.handleException(ex, false);
					}
			}
		}

		if (errorCollector.hasError()) {
			final JSONResult<ErrorInfo> errResult = new JSONResult<ErrorInfo>(req, resp);
			errResult.success = false;
			errResult.message = errorCollector.lastMessage;
			errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
			// The uploaded file name is echoed in the error response as well, whenever a result
			// was created.
			if (result != null) {
				errResult.fileName = result.fileName;
			}
			errResult.setData(errorCollector.getErrors());
			try {
				errResult.stream2Json();
			} catch (final Exception ex) {
				errorCollector.handleException(ex);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
			}
		} else {
			try {
				result.success = true;
				result.message = message;
				result.nestedMessage = nestedMessage;
				result.stream2Json();
			} catch (final Exception ex) {
				errorCollector.handleException(ex);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
			}
		}
		try {
			params.getAgentData().cleanupStoreHandlers();
		} catch (final Exception ex) {
		}
	}
}
