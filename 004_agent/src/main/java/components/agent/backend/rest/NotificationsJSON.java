/*
 * Serves GET requests that either make the agent's notification handler build notifications or
 * write a notification or order export file into the session's temp directory, then answers with a
 * JSON result. The request path picks the action. Each request runs in this order: set the locale,
 * parse the request into AgentRequestParams, dispatch on the path, write either an error JSON or
 * the result JSON, and clean up the store handlers. Exceptions from any step go to one
 * ErrorCollector, and its state decides which reply is written. The two supplies-order actions
 * hold the sync-data task lock while they read and clear order runs.
 */
package components.agent.backend.rest;

import components.agent.backend.AgentRequestParams;
import components.agent.notifications.CounterClearingNotification;
import components.agent.notifications.CounterNotification;
import components.agent.notifications.SuppliesLevelNotification;
import components.agent.notifications.SuppliesOrder;
import components.base.error.ErrorCollector;
import components.base.error.ErrorInfo;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.backend.JSONResult;
import components.common.backend.login.IBackendLogin;
import components.common.tplRenderer.RenderType;
import components.core.backend.BackendLocalization;
import components.core.locale.ThreadLocalizer;
import components.core.manager.LockManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NotificationsJSON extends HttpServlet {
	public IBackendLogin agentLogin;

	/**
	 * Keeps the given backend login in the public field.
	 */
	public NotificationsJSON(IBackendLogin backendLogin) {
		this.agentLogin = backendLogin;
	}

	/**
	 * Every outcome, including parse failures and unknown paths, is reported as a JSON body. A raw
	 * HTTP 500 is sent only when writing that JSON fails.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Sets the locale from the request's language, so the localized messages chosen below
		// follow the client's language.
		BackendLocalization.setupLocale(req.getLocale().getLanguage());
		try {
			// Sets the thread back to normal priority for this request; any exception is ignored
			// because the request works the same without it.
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		} catch (Exception ex) {
			// Do not care
		}

		String path = req.getPathInfo();
		// The session must already hold a sessionTemp attribute, because toString runs outside any
		// try block. Export files are written under this directory.
		String sessionTemp = req.getSession().getAttribute("sessionTemp").toString();
		// Collects exceptions from every later step; hasError() at the end picks between the error
		// reply and the normal reply.
		ErrorCollector errorCollector = new ErrorCollector(LogManager.logger);
		JSONResult<?> result = null;

		if (RuntimeUtils.getInstance().logRestRequests) {
			LogManager.logger.getLog().info(req.toString());
		}

		AgentRequestParams params = null;
		// If parsing fails, params stays null, so the dispatch is skipped and the reply is built
		// from the recorded error.
		try {
			params = new AgentRequestParams(req);
			if (RuntimeUtils.getInstance().logRestParams) {
				LogManager.logger.getLog().info(params.toString());
			}
		} catch (Exception ioe) {
			errorCollector.handleException(ioe);
			LogManager.logger.getLog().info(req.toString());
		}

		if (params != null) {
			// The path info selects the action. For example, "/sendTrayLevelNotification" runs
			// only the tray-level case.
			switch (path) {
			// bulk counter notification
			case "/sendCounterNotification":
				try {
					// The result is created before the work starts, so a handler call that returns
					// normally always leaves a result for the success branch to write.
					result = new JSONResult<>(req, resp);
					params.getAgentData().getNotificationHandler().buildCounterNotifications();
					result.message = ThreadLocalizer.getRestLocalizer().successCounterNotification;
					result.success = true;
				} catch (Exception e) {
					errorCollector.handleException(e);
				}
				break;
			// bulk order notification
			case "/sendSuppliesOrder":
				try {
					result = new JSONResult<>(req, resp);

					// Taking the sync-data lock keeps the order-run check, the notification build
					// and the clearing of finished runs together as one step; the finally block
					// releases the lock even when one of them throws.
					LockManager.getInstance().getSyncDataTaskLock();
					// There are three outcomes. If there is no open order run, the reply is
					// noOpenSuppliesOrder. If a run exists but no notification was built, the
					// reply is noSuppliesOrder. If both succeed, finished runs are cleared and the
					// reply is success. The two false cases are not errors, so they still go out
					// through the normal branch with success=false.
					if (params.getAgentData().getNotificationHandler().runTonerOrderRun(true)) {
						if (params.getAgentData().getNotificationHandler().buildTonerOrderNotifications(true)) {
							// set current orderRuns to ok, they are ordered now.
							params.getAgentData().getNotificationHandler().clearFinishedOrderRuns(true);
							result.message = ThreadLocalizer.getRestLocalizer().successSuppliesOrder;
							result.success = true;
						} else {
							result.message = ThreadLocalizer.getRestLocalizer().noSuppliesOrder;
							result.success = false;
						}
					} else {
						result.message = ThreadLocalizer.getRestLocalizer().noOpenSuppliesOrder;
						result.success = false;
					}
				} catch (Exception e) {
					errorCollector.handleException(e);
				} finally {
					LockManager.getInstance().freeSyncDataTaskLock();
				}
				break;

				// order notification
				case "/sendSuppliesOrderedNotification":
					try {
						result = new JSONResult<>(req, resp);

						LockManager.getInstance().getSyncDataTaskLock();
						// As with the bulk order, finished order runs are cleared only after the
						// ordered notification was built.
						if (params.getAgentData().getNotificationHandler().buildTonerOrderedNotification(true)) {
							// set current orderRuns to ok, they are ordered now.
							params.getAgentData().getNotificationHandler().clearFinishedOrderRuns(true);
							result.message = ThreadLocalizer.getRestLocalizer().successSuppliesOrderedNotification;
							result.success = true;
						} else {
							result.message = ThreadLocalizer.getRestLocalizer().noSuppliesOrderedNotification;
							result.success = false;
						}
					} catch (Exception e) {
						errorCollector.handleException(e);
					} finally {
						LockManager.getInstance().freeSyncDataTaskLock();
					}
					break;
				

			// supplies notification
			case "/sendSuppliesNotification":
				try {
					result = new JSONResult<>(req, resp);
					params.getAgentData().getNotificationHandler().buildSuppliesLevelNotifications(true);
					result.message = ThreadLocalizer.getRestLocalizer().successSuppliesNotification;
					result.success = true;
				} catch (Exception e) {
					errorCollector.handleException(e);
				}
				break;
			// supplies change notification
			case "/sendSuppliesChangeNotification":
				try {
					result = new JSONResult<>(req, resp);
					params.getAgentData().getNotificationHandler().buildTonerChangeNotification();
					result.message = ThreadLocalizer.getRestLocalizer().successSuppliesChangedNotification;
					result.success = true;
				} catch (Exception e) {
					errorCollector.handleException(e);
				}
				break;
			case "/sendContingentNotification":
				try {
					result = new JSONResult<>(req, resp);
					params.getAgentData().getNotificationHandler().buildContingentNotifications();
					result.message = ThreadLocalizer.getRestLocalizer().successContingentNotification;
					result.success = true;
				} catch (Exception e) {
					errorCollector.handleException(e);
				}
				break;
			case "/sendTrayLevelNotification":
				try {
					result = new JSONResult<>(req, resp);
					// A false return means no tray notification was produced; it is reported as
					// success=false, not as an error.
					if (params.getAgentData().getNotificationHandler().buildTrayLevelNotifications(true)) {
						result.message = ThreadLocalizer.getRestLocalizer().successTrayLevelNotification;
						result.success = true;
					} else {
						result.message = ThreadLocalizer.getRestLocalizer().noTrayLevelNotification;
						result.success = false;
					}
				} catch (Exception e) {
					errorCollector.handleException(e);
				}
				break;
			case "/exportSuppliesNotification":
				try {
					result = new JSONResult<>(req, resp);

					// The four export cases share one pattern: "excel" in the format parameter
					// selects Excel and any other value selects CSV. The file goes to sessionTemp
					// plus the export's file name, and result.fileName returns that path to the
					// client.
					SuppliesLevelNotification export = new SuppliesLevelNotification(params.agentId);

					if (params.getParameter("format").equals("excel")) {
						export.renderType = RenderType.excel;
					} else {
						export.renderType = RenderType.csv;
					}

					result.fileName = sessionTemp + "/" + export.getExportFileName();
					OutputStream out = new FileOutputStream(result.fileName);
					// Only the managed devices that match the request's filters are exported.
					export.buildCsvExport(params.getAgentData().getDeviceHandler().getManagedDevices().getFiltered(params.filters), out);
					out.close();
					result.success = true;
				} catch (Exception e) {
					errorCollector.handleException(e);
				}
				break;

			case "/exportSuppliesOrders":
				try {
					result = new JSONResult<>(req, resp);

					SuppliesOrder export = new SuppliesOrder(params.agentId);

					if (params.getParameter("format").equals("excel")) {
						export.renderType = RenderType.excel;
					} else {
						export.renderType = RenderType.csv;
					}

					result.fileName = sessionTemp + "/" + export.getExportFileName();
					OutputStream out = new FileOutputStream(result.fileName);
					// The order-run id is passed on as an empty string when the request does not
					// give one.
					String orderRunId = "";
					if (params.hasParameter("orderRunId")) {
						orderRunId = params.getParameter("orderRunId");
					}
					export.buildCsvExport(params.getAgentData().getDeviceHandler().getManagedDevices().getFiltered(params.filters), out, orderRunId);
					out.close();
					result.success = true;
				} catch (Exception e) {
					errorCollector.handleException(e);
				}
				break;

			case "/exportCounterNotification":
				try {
					result = new JSONResult<>(req, resp);

					CounterNotification export = new CounterNotification(params.agentId);

					if (params.getParameter("format").equals("excel")) {
						export.renderType = RenderType.excel;
					} else {
						export.renderType = RenderType.csv;
					}

					result.fileName = sessionTemp + "/" + export.getExportFileName();
					OutputStream out = new FileOutputStream(result.fileName);
					export.buildCsvExport(params.getAgentData().getDeviceHandler().getManagedDevices().getFiltered(params.filters), out);
					out.close();
					result.success = true;
				} catch (Exception e) {
					errorCollector.handleException(e);
				}
				break;

			case "/exportCounterClearing":
				try {
					result = new JSONResult<>(req, resp);

					CounterClearingNotification export = new CounterClearingNotification(params.agentId);

					if (params.getParameter("format").equals("excel")) {
						export.renderType = RenderType.excel;
					} else {
						export.renderType = RenderType.csv;
					}
					result.fileName = sessionTemp + "/" + export.getExportFileName();
					OutputStream out = new FileOutputStream(result.fileName);
					export.buildCsvExport(params.getAgentData().getDeviceHandler().getManagedDevices().getFiltered(params.filters), out);
					out.close();
					result.success = true;
				} catch (Exception e) {
					errorCollector.handleException(e);
				}
				break;

			default:
				try {
					// An unknown path is raised as an exception with a localized message that
					// includes the path, so it is reported like any other failure.
					throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
				} catch (Exception e) {
					errorCollector.handleException(e, false);
				}
			}
		}

		// The error reply carries the last message, the nested message of the last error and the
		// full list of collected errors as its data.
		if (errorCollector.hasError()) {
			JSONResult<ErrorInfo> errResult = new JSONResult<>(req, resp);
			errResult.success = false;
			errResult.message = errorCollector.lastMessage;
			errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
			errResult.setData(errorCollector.getErrors());
			try {
				errResult.stream2Json();
			} catch (Exception e) {
				errorCollector.handleException(e);
				// If even the error JSON cannot be written, the client gets an HTTP 500 with the
				// last collected message.
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
			}
		} else {
			try {
				// The export cases never set a message, so their replies go out with "success".
				if (StringUtils.isNullOrEmpty(result.message)) {
					result.message = "success";
				}
				result.stream2Json();
			} catch (Exception e) {
				errorCollector.handleException(e);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
			}
		}
		try {
			// Cleanup runs after the reply is written, whatever the outcome. Its exceptions are
			// dropped, including the case where params was never built.
			params.getAgentData().cleanupStoreHandlers();
		} catch (Exception e) {

		}
	}
}
