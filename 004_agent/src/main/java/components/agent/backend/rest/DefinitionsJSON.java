/*
 * Serves device-definition and device-data REST calls from one servlet, choosing the action by the
 * request's path info. Both handlers follow the same flow: set the locale and thread priority,
 * parse AgentRequestParams, run one path case that fills a JSONResult or records exceptions in an
 * ErrorCollector, write JSON, then clean up store handlers. The collector decides what is written:
 * if it holds any error, an error result with all collected errors replaces the normal result. GET
 * covers definition lookups, copying, SNMP walks, counter clearing and device updates, while POST
 * only accepts a model file upload.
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
import components.common.backend.login.IBackendLogin;
import components.common.objects.StringValue;
import components.core.backend.BackendLocalization;
import components.core.device.NetworkDevice;
import components.core.device.definition.ModelDefinition;
import components.core.device.enums.TrackingWarningFlags;
import components.core.interfaces.CommandEnum;
import components.core.locale.ThreadLocalizer;
import components.core.snmp.DeviceWalker;
import components.core.snmp.LoggedUnknownHostException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

public class DefinitionsJSON extends HttpServlet {

	public IBackendLogin agentLogin;

	public DefinitionsJSON(IBackendLogin backendLogin) {
		this.agentLogin = backendLogin;
	}

	/**
	 * Handles every GET path; each case either builds a JSONResult or records an exception, and
	 * /getWalk alone writes a raw file instead of JSON.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// The locale is set first so localized messages taken later from ThreadLocalizer match the
		// caller's language.
		BackendLocalization.setupLocale(req.getLocale().getLanguage());
		try {
			// A failure to reset the priority is ignored so the request still runs.
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		} catch (Exception e) {
		}
		String path = req.getPathInfo();
		ErrorCollector errorCollector = new ErrorCollector(LogManager.logger);
		JSONResult<?> result = null;
		AgentRequestParams params = null;
		if (RuntimeUtils.getInstance().logRestRequests) {
			LogManager.logger.getLog().info(req.toString());
		}
		try {
			// If parsing fails, params stays null, the switch is skipped and the collected error
			// becomes the response.
			params = new AgentRequestParams(req);
			if (RuntimeUtils.getInstance().logRestParams) {
				LogManager.logger.getLog().info(params.toString());
			}
		} catch (Exception e) {
			errorCollector.handleException(e);
			// The request is logged here even when logRestRequests is off, so a failed parse is
			// always traceable.
			LogManager.logger.getLog().info(req.toString());
		}

		if (params != null) {
			switch (path) {

			case "/getManufacturers":
				try {
					result = new JSONResult(req, resp);
					result.data = params.getAgentData().getDefinitionHandler().getManufacturers();
				} catch (Exception e) {
					errorCollector.handleException(e);
				}
				break;
			case "/getModelsEnum":
				try {
					result = new JSONResult(req, resp);
					if (params.hasParameter("manufacturer")) {
						result.data = params.getAgentData().getDefinitionHandler().getModels(params.getParameter("manufacturer"));
						// An "auto" entry is put at index 0 so it is listed before the real
						// models; /getModels returns the same list without it.
						result.data.add(0, new StringValue("auto", "auto"));
					} else {
						throw new Exception("Required Parameters: manufacturer");
					}
				} catch (Exception e) {
					errorCollector.handleException(e);
				}
				break;
			case "/getModels":
				try {
					result = new JSONResult(req, resp);
					if (params.hasParameter("manufacturer")) {
						result.data = params.getAgentData().getDefinitionHandler().getModels(params.getParameter("manufacturer"));
					} else {
						throw new Exception("Required Parameters: manufacturer");
					}
				} catch (Exception e) {
					errorCollector.handleException(e);
				}
				break;
			case "/getDefinition":
				try {
					result = new JSONResult(req, resp);
					if (params.hasParameter("manufacturer") && params.hasParameter("model")) {
						ModelDefinition def = params.getAgentData().getDefinitionHandler().getDefinition(params.getParameter("manufacturer"),
								params.getParameter("model"));
						if (def != null) {
							result.data.add(def);
						} else {
							throw new Exception("Unknown device definition");
						}
					} else {
						throw new Exception("Required Parameters: manufacturer, model");
					}
				} catch (Exception e) {
					errorCollector.handleException(e);
				}
				break;
			case "/doWalk":
				try {
					result = new JSONResult(req, resp);
					// A server site does not walk itself: it requires agentId, deviceId and eMail
					// and passes the walk to the command handler, whose return value becomes the
					// message.
					if (AgentManager.getInstance().isServerSite()) {
						if (!params.hasParameter("agentId")) {
							throw new LoggedException("Required Parameters: agentId");
						}
						if (!params.hasParameter("deviceId")) {
							throw new LoggedException("Required Parameters: deviceId");
						}
						if (!params.hasParameter("eMail")) {
							throw new LoggedException("Required Parameters: eMail");
						}

						result.message = params.getAgentData().getCommandHandler().runCmd(CommandEnum.DoDeviceWalk, params.getParameter("deviceId"), "", params.getParameter("eMail"), false);
					} else {
						String deviceId = null;
						if (params.hasParameter("deviceId")) {
							deviceId = params.getParameter("deviceId");
						}
						// When both are given, deviceId wins over hostIp.
						if (!StringUtils.isNullOrEmpty0(deviceId)) {
							NetworkDevice device = params.getAgentData().getDeviceHandler().getDeviceById(params.getParameter("deviceId"));
							DeviceWalker walker = params.getAgentData().getDefinitionHandler().mibWalk(device, null, null, true);
							// If no walker is produced, fileName stays unset and the call still
							// reports success.
							if (walker!=null) {
								result.fileName = walker.saveWalk();
							}
						} else if (params.hasParameter("hostIp")) {
							String hostIp = params.getParameter("hostIp");
							DeviceWalker walker = params.getAgentData().getDefinitionHandler().mibWalk(hostIp, null, null, true);
							if (walker!=null) {
								result.fileName = walker.saveWalk();
							}
						} else {
							throw new Exception("Required Parameters: deviceId or hostIp");
						}

					}
				} catch (LoggedUnknownHostException e) {
					errorCollector.handleException(e,false);
				} catch (Exception e) {
					errorCollector.handleException(e);
				}
				break;
			case "/getWalk":
				try {
					String walkFile = "";
					if (params.hasParameter("walkFile")) {
						walkFile = params.getParameter("walkFile");
					}

					if (!StringUtils.isNullOrEmpty(walkFile)) {
						// Both paths are made canonical, and the separator is appended so a
						// sibling folder sharing the prefix fails, e.g. root /data/walks rejects
						// /data/walks2/a because it does not start with /data/walks/.
						if (!new File(walkFile).getCanonicalPath().startsWith(new File(params.getAgentData().getConfigHandler().getSystemConfig().getMibWalkPath()).getCanonicalPath() + File.separator))
							throw new Exception("Invalid walkFile: " + walkFile);
						resp.setHeader("Pragma", "public");
						resp.setHeader("Content-type", "text/scsf");
						resp.setHeader("Content-Disposition", "attachment;filename=\"" + FileUtils.getFileName(walkFile) + "\"");
						FileUtils.rewrite(walkFile, resp.getOutputStream());
					}
					// Returning here skips JSON output and cleanupStoreHandlers; an empty walkFile
					// yields an empty response.
					return;
				} catch (Exception e) {
					errorCollector.handleException(e);
				}
				// Reached only after an exception, so result stays null but the collector's error
				// drives the response.
				break;
			case "/clearCounters":
				try {
					result = new JSONResult(req, resp);
					String deviceId = null;
					if (params.hasParameter("deviceId")) {
						deviceId = params.getParameter("deviceId");
					}
					if (!StringUtils.isNullOrEmpty0(deviceId)) {
						NetworkDevice device = params.getAgentData().getDeviceHandler().getDeviceById(params.getParameter("deviceId"));
						// Counters are cleared before the license checks, so a license error is
						// reported after clearing has already happened.
						device.clearCounters();
						if (device.isPrinter()) {
							// Taken together, the two checks let a printer refresh only when
							// useLicense and hasLicense are both true.
							if (!device.hasLicense && device.useLicense) {
								throw new LoggedException(ThreadLocalizer.getRestLocalizer().noLicense);
							}
							if (!device.useLicense) {
								throw new LoggedException(ThreadLocalizer.getRestLocalizer().licenseDeactivated);
							}
							NetworkDevice.setUpdateOptions(device);
							params.getAgentData().getDeviceHandler().fetchDeviceData(device, "manual Device data update");
							params.getAgentData().getDeviceHandler().persistFetchedDeviceData(device);
						} else if ((device.trackingWarningFlags & TrackingWarningFlags.NotScanned.getValue()) > 0) {
							NetworkDevice.setDeviceAddOptions(device);
							params.getAgentData().getDeviceHandler().fetchDeviceData(device, "manual Device data update");							
							params.getAgentData().getStoreHandler().persistDeviceFull(device);
						}
						// Reachability is checked after any fetch, so it reflects the state after
						// the update attempt.
						if (!device.isReachable) {
							throw new LoggedException(ThreadLocalizer.getRestLocalizer().deviceNotReachable);
						}
					} else {
						throw new Exception("Required Parameters: deviceId");
					}
				} catch (LoggedException e) {
					errorCollector.handleException(e,false);
				} catch (Exception e) {
					errorCollector.handleException(e);
				}
				break;
			case "/updateDevice":
				try {
					result = new JSONResult(req, resp);
					// Only agentId is checked; deviceId is passed to runCmd as read, and only
					// UpdateDevice also passes the session id.
					if (StringUtils.isNullOrEmpty(params.agentId)) {
						throw new Exception("Required Parameters missing: agentId");
					}
					result.message = params.getAgentData().getCommandHandler().runCmd(CommandEnum.UpdateDevice, params.getParameter("deviceId"), "", "", false, req.getSession().getId());
				} catch (LoggedException e) {
					errorCollector.handleException(e,false);
				} catch (Exception e) {
					errorCollector.handleException(e);
				}
				break;
			case "/updateDeviceFull":
				try {
					result = new JSONResult(req, resp);
					if (StringUtils.isNullOrEmpty(params.agentId)) {
						throw new Exception("Required Parameters missing: agentId");
					}
					result.message = params.getAgentData().getCommandHandler().runCmd(CommandEnum.UpdateDeviceFull, params.getParameter("deviceId"), "", "", false);
				} catch (LoggedException e) {
					errorCollector.handleException(e,false);
				} catch (Exception e) {
					errorCollector.handleException(e);
				}
				break;
			case "/copyDefinition":
				// Created outside the try, so result exists even when the support check fails.
				result = new JSONResult(req, resp);
				try {
					// Copying needs the support license; without it nothing is read from the
					// parameters.
					if (!params.getAgentData().getLicenseHandler().hasSupport()) {
						throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().noSupport2));
					}
					String manufacturer = "";
					String sourceModel = "";
					String targetModel = "";
					if (params.hasParameter("manufacturer")) {
						manufacturer = params.getParameter("manufacturer");
						if (params.hasParameter("sourceModel")) {
							sourceModel = params.getParameter("sourceModel");
							if (params.hasParameter("targetModel")) {
								targetModel = params.getParameter("targetModel");
								// The source definition is copied under targetModel within the
								// same manufacturer, passing the handler's crypt setting and the
								// caller's agentId.
								ModelDefinition def = params.getAgentData().getDefinitionHandler().getDefinition(manufacturer, sourceModel);
								def.copyDefinition(manufacturer, targetModel, params.getAgentData().getDefinitionHandler().isEnableCrypt(), params.agentId);
							} else {
								throw new Exception("Required Parameters: manufacturer, sourceModel, targetModel");
							}
						} else {
							throw new Exception("Required Parameters: manufacturer, sourceModel, targetModel");
						}
					} else {
						throw new Exception("Required Parameters: manufacturer, sourceModel, targetModel");
					}
				} catch (Exception e) {
					errorCollector.handleException(e);
				}
				break;
			default:
				try {
					// The exception is thrown and caught at once so an unknown path is recorded
					// with a localized message containing that path.
					throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
				} catch (Exception e) {
					errorCollector.handleException(e, false);
				}
				break;
			}
		}

		if (errorCollector.hasError()) {
			// The message and nested message come from the last error, while the data holds every
			// collected error.
			JSONResult<ErrorInfo> errResult = new JSONResult(req, resp);
			errResult.success = false;
			errResult.message = errorCollector.lastMessage;
			errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
			errResult.setData(errorCollector.getErrors());
			try {
				errResult.stream2Json();
			} catch (Exception e) {
				errorCollector.handleException(e);
				// If even the error JSON cannot be written, the client gets HTTP 500 with the last
				// message.
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
			}
		} else {
			try {
				// Without a recorded error, result is never null here, because every case that
				// records no error creates it or returns early.
				result.success = true;
				// Cases that set a message (walk and update commands) keep it; all others report
				// "success".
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
			// If params is null the resulting exception is ignored, as any cleanup failure is.
			params.getAgentData().cleanupStoreHandlers();
		} catch (Exception e) {
		}
	}

	/**
	 * Handles POST paths, of which only /uploadModelFile is accepted; its response keeps the
	 * uploaded file name even on error.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		BackendLocalization.setupLocale(req.getLocale().getLanguage());
		try {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		} catch (Exception e) {
		}
		String path = req.getPathInfo();
		// The session must carry a sessionTemp attribute; it names the folder where uploads are
		// staged.
		String sessionTemp = req.getSession().getAttribute("sessionTemp").toString();
		String message = "success";
		String nestedMessage = "";
		// Uploaded parts are buffered in the JVM's temporary directory given by java.io.tmpdir.
		MultipartConfigElement MULTI_PART_CONFIG = new MultipartConfigElement(System.getProperty("java.io.tmpdir"));
		// Jetty needs a multipart config on the request before getPart() can be used
		if (req.getContentType() != null && req.getContentType().startsWith("multipart/form-data")) {
			req.setAttribute("org.eclipse.jetty.multipartConfig", MULTI_PART_CONFIG);
		}
		ErrorCollector errorCollector = new ErrorCollector(LogManager.logger);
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
		} catch (Exception e) {
			errorCollector.handleException(e);
		}

		if (params != null) {

			switch (path) {

			case "/uploadModelFile":
				result = new JSONResult(req, resp);
				try {
					// Uploads need the support license, reported with the noSupport message rather
					// than the noSupport2 used by /copyDefinition.
					if (!params.getAgentData().getLicenseHandler().hasSupport()) {
						throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().noSupport));
					}
					// The upload answer is sent as text/html instead of the default content type.
					result.contentType = "text/html";
					Part part = req.getPart("fileUpload");
					// Taking getFileName drops any folders from the submitted name, e.g.
					// models/x.def is staged as sessionTemp/x.def.
					Path uploadPath = Paths.get(part.getSubmittedFileName());
					result.fileName = uploadPath.getFileName().toString();
					FileUtils.rewrite(part.getInputStream(), sessionTemp + "/" + result.fileName);
					// The staged file is imported, then all definitions are reloaded so the new
					// model is visible to later lookups.
					params.getAgentData().getDefinitionHandler().importModelFile(result.fileName, sessionTemp, false);
					params.getAgentData().getDefinitionHandler().loadDefinitions();
					// The staged file is deleted only when import and reload succeed; after a
					// failure it stays in sessionTemp.
					FileUtils.delete(sessionTemp + "/" + result.fileName);
				} catch (Exception e) {
					errorCollector.handleException(e);
				}
				break;
			default:
				try {
					throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
				} catch (Exception e) {
					errorCollector.handleException(e, false);
				}
				break;
			}
		}

		if (errorCollector.hasError()) {
			JSONResult<ErrorInfo> errResult = new JSONResult(req, resp);
			errResult.success = false;
			errResult.message = errorCollector.lastMessage;
			errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
			if (result != null) {
				// The file name is kept so the client can tell which upload failed.
				errResult.fileName = result.fileName;
			}
			errResult.setData(errorCollector.getErrors());
			try {
				errResult.stream2Json();
			} catch (Exception e) {
				errorCollector.handleException(e);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
			}
		} else {
			try {
				result.success = true;
				// Unlike doGet, the message is always replaced with the fixed "success" and an
				// empty nested message.
				result.message = message;
				result.nestedMessage = nestedMessage;
				result.stream2Json();
			} catch (Exception e) {
				errorCollector.handleException(e);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
			}
		}

		try {
			// Cleanup runs after the response is written, and its failures, including a null
			// params, are ignored.
			params.getAgentData().cleanupStoreHandlers();
		} catch (Exception e) {
		}
	}

}
