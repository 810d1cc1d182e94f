/*
 * Serves the agent's network-related REST calls as JSON, dispatching on the request path: GET
 * streams queued scan log entries, sends a test mail or test-connects a mail store, and PUT runs a
 * network scan, sends a manual ticket mail or sets the interface configuration. Both handlers
 * follow the same order: set the request locale, reset thread priority, build AgentRequestParams,
 * run the path's action, write either an error JSON built from the ErrorCollector or the success
 * JSON, then clean up store handlers. The two handlers share the session attribute "ScanLog": PUT
 * /runNetworkScan creates it and routes scan logging into it, and GET /getScanLog drains it.
 */
package components.agent.backend.rest;

import components.agent.backend.AgentRequestParams;
import components.agent.manager.QueueManager;
import components.base.error.ErrorCollector;
import components.base.error.ErrorInfo;
import components.base.log.LogEntry;
import components.base.log.LogEntryHandler;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.backend.JSONResult;
import components.common.backend.StreamUtils;
import components.common.backend.login.IBackendLogin;
import components.common.mail.smtp.SMTPProperties;
import components.common.mail.store.MailStore;
import components.common.mapper.JSONMapper;
import components.common.mapper.JSONStreamException;
import components.core.backend.BackendLocalization;
import components.core.configuration.NetworkConfig;
import components.core.configuration.SyncConfig;
import components.core.device.tickets.ManualTicket;
import components.core.locale.ThreadLocalizer;
import components.core.manager.ConfigManager;
import components.core.manager.NetworkManager;
import components.core.netscan.ScanResult;
import components.core.netscan.ScanSettings;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Each request gets its own ErrorCollector, result and params, so the servlet keeps no per-request
 * state in fields.
 */
public class NetworkJSON extends HttpServlet {
	public IBackendLogin agentLogin;

	public NetworkJSON(IBackendLogin backendLogin) {
		this.agentLogin = backendLogin;
	}

	/**
	 * Read-only calls. A failure while building params is recorded, and the path switch is
	 * skipped. The error JSON is then written because the collector holds an error.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		BackendLocalization.setupLocale(req.getLocale().getLanguage());
		try {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		} catch (Exception ex) {
			// Do not care
		}

		String path = req.getPathInfo();
		ErrorCollector errorCollector = new ErrorCollector(LogManager.logger);
		JSONResult<?> result = null;
		AgentRequestParams params = null;

		// Logging of the request and its parameters is skipped for /getScanLog, while every other
		// path is logged when the runtime flags allow it.
		if (RuntimeUtils.getInstance().logRestRequests && !path.equals("/getScanLog")) {
			LogManager.logger.getLog().info(req.toString());
		}

		try {
			params = new AgentRequestParams(req);
			if (RuntimeUtils.getInstance().logRestParams && !path.equals("/getScanLog")) {
				LogManager.logger.getLog().info(params.toString());
			}
		} catch (Exception ioe) {
			errorCollector.handleException(ioe);
			LogManager.logger.getLog().info(req.toString());
		}
		if (params != null) {
			switch (path) {
			case "/getScanLog":
				result = new JSONResult<>(req, resp);
                // Without a ScanLog handler in the session, the client gets a 302 back to the same
                // URI and the method returns at once. No JSON body is written and cleanup is not
                // reached.
                LogEntryHandler scanLog =  (LogEntryHandler) req.getSession().getAttribute("ScanLog");
                if(scanLog != null) {
    				result.success = true;
    				result.message = "success";
                    LogEntry entry;
                    // poll removes each entry it returns, so repeated calls return only entries
                    // logged since the previous call.
                    while((entry = scanLog.poll()) != null) {
                    	result.addData(entry);
                    }
                } else {
                	resp.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
                	resp.setHeader("Location", req.getRequestURI());
                	return;
                }
				break;
			case "/sendTestMail":
				result = new JSONResult<>(req, resp);
				try {
					SMTPProperties smtpConfig = JSONMapper.fromJSON(params.getParameter("smtpConfig"), SMTPProperties.class);
					// masked values are replaced by the stored ones of the same server
					boolean storedServer = smtpConfig.getSmtpServer().equals(params.getAgentData().getConfigHandler().getSmtpConfig().getSmtpServer());
					if(storedServer && smtpConfig.getSmtpPasswd().equals("############")) {
						smtpConfig.setSmtpPasswd(params.getAgentData().getConfigHandler().getSmtpConfig().getSmtpPasswd());
					}
					if(storedServer && smtpConfig.getClientSecret().equals("############")) {
						smtpConfig.setClientSecret(params.getAgentData().getConfigHandler().getSmtpConfig().getClientSecret());
					}
					String recipient = params.getParameter("recipient");
					QueueManager.getInstance().sendTestMail(recipient, smtpConfig);
				} catch (JSONStreamException json) {
					errorCollector.handleException(json);
				} catch (Exception e) {
					errorCollector.handleException(e);
				}
				break;
			case "/testMailStore":
				result = new JSONResult<>(req, resp);
				try {
					SyncConfig syncConfig = JSONMapper.fromJSON(params.getParameter("syncConfig"), SyncConfig.class);
					// masked values are replaced by the stored ones, the mail store's only for the same server
					if(syncConfig.getSyncServerLoginPasswd().equals("############")) {
						syncConfig.setSyncServerLoginPasswd(params.getAgentData().getConfigHandler().getSyncConfig().getSyncServerLoginPasswd());
					}					
					boolean storedServer = syncConfig.getMailStoreConfig().getMailStoreServer().equals(params.getAgentData().getConfigHandler().getSyncConfig().getMailStoreConfig().getMailStoreServer());
					if(storedServer && syncConfig.getMailStoreConfig().getMailStorePasswd().equals("############")) {
						syncConfig.getMailStoreConfig().setMailStorePasswd(params.getAgentData().getConfigHandler().getSyncConfig().getMailStoreConfig().getMailStorePasswd());
					}
					if(storedServer && syncConfig.getMailStoreConfig().getClientSecret().equals("############")) {
						syncConfig.getMailStoreConfig().setClientSecret(params.getAgentData().getConfigHandler().getSyncConfig().getMailStoreConfig().getClientSecret());
					}
					// An incomplete store config becomes an exception, so it reaches the client
					// through the error JSON like any other failure.
					if(!syncConfig.checkStoreConfig()) {
						throw new Exception("Mail store not completly configured.");
					}

					// The test succeeds only if connect returns without throwing. If connect
					// throws, disconnect is skipped and the exception is recorded.
					MailStore incomingStore = new MailStore();
					incomingStore.initProperties(syncConfig.getMailStoreConfig(), params.getAgentData().getConfigHandler().getNetworkConfig().getAllowedSSLProtocols());
					incomingStore.connect(params.getAgentData().getConfigHandler().getNetworkConfig());
					incomingStore.disconnect();
				} catch (JSONStreamException json) {
					errorCollector.handleException(json);
				} catch (Exception e) {
					errorCollector.handleException(e);
				}
				break;
			default:
				try {
					// The exception is thrown and caught here only to record the localized
					// invalid-call message, formatted with the unknown path, in the collector.
					throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
				} catch (Exception e) {
					errorCollector.handleException(e, false);
				}
			}
		}

		// The error response carries the last message, the nested message of the last error and
		// the full error list. If that JSON cannot be streamed, the response falls back to an HTTP
		// 500 with the last message.
		if (errorCollector.hasError()) {
			JSONResult<ErrorInfo> errResult = new JSONResult<>(req, resp);
			errResult.success = false;
			errResult.message = errorCollector.lastMessage;
			errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
			errResult.setData(errorCollector.getErrors());
			try {
				errResult.stream2Json();
			} catch (JSONStreamException e) {
				errorCollector.handleException(e);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
			}
		} else {
			try {
				// success and message are set here for every path that recorded no error,
				// overwriting whatever the case set.
				result.success = true;
				result.message = "success";
				result.stream2Json();
			} catch (JSONStreamException e) {
				errorCollector.handleException(e);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
			}
		}

		try {
			// Cleanup runs after the response is written. Any exception is swallowed, including
			// the one raised when params is null.
			params.getAgentData().cleanupStoreHandlers();
		} catch (Exception e) {

		}
	}

	/**
	 * Write calls that take a JSON body. The body is read into inString before AgentRequestParams
	 * is built, and each case parses its object from that string.
	 */
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		BackendLocalization.setupLocale(req.getLocale().getLanguage());
		try {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		} catch (Exception ex) {
			// Do not care
		}

		String path = req.getPathInfo();
		ErrorCollector errorCollector = new ErrorCollector(LogManager.logger);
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
		} catch (Exception ioe) {
			errorCollector.handleException(ioe);
		}
		if (params != null) {
			switch (path) {
			case "/runNetworkScan":
                // The handler is created and stored once per session, so a later GET /getScanLog
                // in the same session finds it even before a scan has run.
                LogEntryHandler attribute =  (LogEntryHandler) req.getSession().getAttribute("ScanLog");
                if(attribute == null) {
                	attribute = new LogEntryHandler();
                	req.getSession().setAttribute("ScanLog", attribute);
                }
				// When a scan is already running, a failed result with the localized message is
				// returned. The log handler is not attached or cleared in that case.
				if(NetworkManager.getInstance().isScanning()) {
					try {
						result = new JSONResult<>(req, resp);
						result.success = false;
						result.message = ThreadLocalizer.getRestLocalizer().allreadyScanning;
						result.addData(new ScanResult(0, 0, -500, result.message));
					} catch (Exception e) {
						errorCollector.handleException(e);
					} 
					break;
				}
				result = new JSONResult<>(req, resp);
	            // The session handler is attached under "netscan" and emptied, so it collects only
	            // this scan's entries.
	            LogManager.logger.addLogHandler("netscan", attribute);
	            attribute.clear();
				try {
					ScanSettings scanSettings = JSONMapper.fromJSON(inString, ScanSettings.class);
					// firstTime is true only when the agent manages zero devices.
					scanSettings.firstTime = params.getAgentData().getDeviceHandler().getManagedDevices().count() == 0;
					scanSettings.scanGroupHandling = ConfigManager.getCurrentConfig().getNetworkConfig().getScanGroupHandling();
					// This second check covers a scan that started after the first check and sends
					// the same failure result.
					if(!NetworkManager.getInstance().isScanning()) {
						ScanResult scanResult = NetworkManager.getInstance().scanforDevices(scanSettings);
						result.addData(scanResult);
					} else {
						result.success = false;
						result.message = ThreadLocalizer.getRestLocalizer().allreadyScanning;
						result.addData(new ScanResult(0, 0, -500, result.message));
					}
				} catch (Exception e) {
					errorCollector.handleException(e);
				}
	            // The handler is detached after the try/catch, so it is removed even when parsing
	            // or the scan threw.
	            LogManager.logger.removeLogHandler("netscan", attribute);
				break;
			case "/sendTicketMail":
				try {
					result = new JSONResult<>(req, resp);
					ManualTicket ticket = JSONMapper.fromJSON(inString, ManualTicket.class);
					params.getAgentData().getNotificationHandler().sendManualTicket(ticket);
				} catch (JSONStreamException json) {
					errorCollector.handleException(json);
				} catch (Exception e) {
					errorCollector.handleException(e);
				}
				break;
			case "/configInterface":
				try {
					result = new JSONResult<>(req, resp);
					NetworkConfig config = JSONMapper.fromJSON(inString, NetworkConfig.class);
					// A static setup is valid only when IP address, netmask, gateway and DNS
					// server are all non-empty. DNS search is not checked. With DHCP on, no field
					// is checked.
					if (!config.isUseDHCP()) {
						boolean valid = true;
						if (StringUtils.isNullOrEmpty(config.getIpAddress())) {
							valid = false;
						}
						if (StringUtils.isNullOrEmpty(config.getNetMask())) {
							valid = false;
						}
						if (StringUtils.isNullOrEmpty(config.getGateway())) {
							valid = false;
						}
						if (StringUtils.isNullOrEmpty(config.getDnsServer())) {
							valid = false;
						}

						if (!valid) {
							throw new Exception(ThreadLocalizer.getRestLocalizer().invalidInterfaceParameteres);
						}
					}

					// The submitted values are passed on as received, including the address fields
					// when DHCP is on.
					params.getAgentData().getConfigHandler().getNetworkConfig().setRPi(config.isUseDHCP(), config.getIpAddress(), config.getNetMask(), config.getGateway(), config.getDnsServer(), config.getDnsSearch());

				} catch (JSONStreamException json) {
					errorCollector.handleException(json);
				} catch (Exception e) {
					errorCollector.handleException(e);
				}
				break;
			default:
				break;
			}
		}

		if (errorCollector.hasError()) {
			JSONResult<ErrorInfo> errResult = new JSONResult<>(req, resp);
			errResult.success = false;
			errResult.message = errorCollector.lastMessage;
			errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
			errResult.setData(errorCollector.getErrors());
			try {
				errResult.stream2Json();
			} catch (JSONStreamException e) {
				errorCollector.handleException(e);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
			}
		} else {
			try {
				// The already-scanning message marks a failed result set by the scan case.
				// Skipping the overwrite here keeps success false in the response.
				if (!ThreadLocalizer.getRestLocalizer().allreadyScanning.equals(result.message)) {
					result.success = true;
					result.message = "success";
				}
				result.stream2Json();
			} catch (JSONStreamException e) {
				errorCollector.handleException(e);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
			}
		}

		try {
			params.getAgentData().cleanupStoreHandlers();
		} catch (Exception e) {

		}
	}
}
