/*
 * Serves GET requests as a servlet, picking a branch from the request's path info to return JSON
 * data, a JavaScript snippet or a server-sent event, or to shut the backend down. Most branches
 * fill a JSONResult and break out of the switch. Exceptions from any branch are recorded in one
 * ErrorCollector, and after the switch either the collected errors or the result are streamed as
 * JSON. The script, stop and event-stream branches write the response themselves and return early,
 * so that JSON tail never runs for them.
 */
package components.core.backend.rest;

import components.base.branding.Branding;
import components.base.cipher.Utils;
import components.base.error.ErrorCollector;
import components.base.error.ErrorInfo;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.backend.IBackendService;
import components.common.backend.JSONResult;
import components.common.backend.RequestParams;
import components.common.backend.login.IBackendLogin;
import components.common.backend.login.UserLogin;
import components.common.locale.ThreadLocalizer;
import components.core.backend.BackendLocalization;
import components.core.interfaces.ISessionDataHandler;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BackendJSON extends HttpServlet {
	/**
	 * Supplies the login and the digest key used by /hmac.js and /getLogin.
	 */
	public IBackendLogin backendLogin;
	/**
	 * Used only by stopServer to carry out the shutdown.
	 */
	public IBackendService backendService;

	public BackendJSON(IBackendLogin backendLogin, IBackendService backendService) {
		this.backendLogin = backendLogin;
		this.backendService = backendService;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// The locale is set first so that localized messages such as invalidRestCall use the
		// caller's language.
		BackendLocalization.setupLocale(req.getLocale().getLanguage());
		try {
			// Priority 5 equals Thread.NORM_PRIORITY; if setting it fails, the request carries on
			// anyway.
			Thread.currentThread().setPriority(5);
		} catch (Exception e1) {
		}
		String path = req.getPathInfo();
		ErrorCollector errorCollector = new ErrorCollector(LogManager.logger);
		// Stays null when no branch creates a result; the error path below checks for that.
		JSONResult<?> result = null;
		if (RuntimeUtils.getInstance().logRestRequests) {
			LogManager.logger.getLog().info(req.toString());
		}
		RequestParams params = null;
		// If the parameters cannot be parsed, the exception is recorded and the switch is skipped,
		// so the reply is the error JSON.
		try {
			params = new RequestParams(req);
			if (RuntimeUtils.getInstance().logRestParams) {
				LogManager.logger.getLog().info(params.toString());
			}
		} catch (Exception e) {
			errorCollector.handleException(e);
		}

		if (params != null) {
			switch (path) {
				case "/hmac.js":
					resp.setHeader("Content-type", "application/javascript");
					resp.setStatus(HttpServletResponse.SC_OK);
					// The digest is placed in a single-quoted script string, so a digest "abc"
					// gives var hmac = {auth: {md5: {digest: 'abc'}}};. A null or empty digest
					// gives a literal null instead.
					String digest = this.backendLogin.getHMACDigest();
					if (StringUtils.isNullOrEmpty(digest)) {
						resp.getOutputStream().write("var hmac = {auth: {md5: {digest: null}}};".getBytes());
					} else {
						resp.getOutputStream().write(String.format("var hmac = {auth: {md5: {digest: '%s'}}};", digest).getBytes());
					}
					// Returns directly because the body is script, not JSON.
					return;
				case "/stopBackend":
					try {
						// Control reaches the /getLogin case only if stopServer throws, and by
						// then the error is already recorded.
						result = new JSONResult(req, resp);
						stopServer(resp);
						return;
					} catch (Exception e) {
						errorCollector.handleException(e);
					}
					// falls through to /getLogin
				case "/getLogin":
				{
					try {
						result = new JSONResult(req, resp);
						// The password is replaced on the clone, not on the object getLogin
						// returned, and is sent as an HmacMD5 digest keyed by getHMACDigest.
						UserLogin login = this.backendLogin.getLogin(req).clone();
						login.userPassword = Utils.hmacDigest(login.userPassword, this.backendLogin.getHMACDigest(), "HmacMD5");
						result.data.add(login);
					} catch (Exception e) {
						errorCollector.handleException(e);
					}
					break;
				}
				case "/systemInfo":
					try {
						result = new JSONResult(req, resp);
						// The runtime utilities singleton itself is serialized as the payload.
						result.data.add(RuntimeUtils.getInstance());
					} catch (Exception e) {
						errorCollector.handleException(e);
					}
					break;
				case "/browserLanguage":
				{
					result = new JSONResult(req, resp);
					// The raw Accept-Language header is returned unparsed, and it is null when the
					// header is absent.
					String accept_language = req.getHeader("accept-language");
					result.data.add(accept_language);
					break;
				}
				case "/addAccessToken":
					// On the server site the call is rejected. The exception is thrown and caught
					// at once only so that handleException records it and an error reply is
					// produced.
					if (AgentManager.getInstance().isServerSite()) {
						try {
							throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
						} catch (Exception e) {
							errorCollector.handleException(e, false);
						}
						break;
					} else {
						if (!params.hasParameter("agentId")) {
							// This ServletException is outside any try, so it leaves doGet instead
							// of becoming a JSON error.
							throw new ServletException("Missing required Parameters: agentId");
						}
						// Otherwise an empty result is returned as a success.
						result = new JSONResult(req, resp);
					}
					break;
				case "/removeAccessToken":
					if (AgentManager.getInstance().isServerSite()) {
						try {
							throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
						} catch (Exception e) {
							errorCollector.handleException(e, false);
						}
						break;
					}
					result = new JSONResult(req, resp);
					//TODO: remove accesstoken
					break;
				case "/sse":
					try {
						if (AgentManager.getInstance().isServerSite()) {
							try {
								throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
							} catch (Exception e) {
								errorCollector.handleException(e, false);
							}
							break;
						} else {
							resp.setContentType("text/event-stream");
							resp.setCharacterEncoding("UTF-8");
							PrintWriter writer = resp.getWriter();

							ISessionDataHandler handler = AgentManager.getInstance().getSessionDataHandler(ConfigManager.getCurrentConfig().getAgentId());
							if (handler != null) {
								// Polls the session's queue 21 times at most, sleeping 500 ms
								// after each empty poll, so a request can wait about 10.5 seconds
								// and then closes with no event. The first event found is written
								// and ends the loop.
								for (int i = 0; i <= 20; i++) {
									SSEEvent event = handler.getSessionSSEQueue(req.getSession().getId()).poll();
									if (event == null) {
										Thread.sleep(500);
									} else {
										// An id line is written only for positive ids. When the
										// data is empty, a lone newline still ends the event
										// record.
										if (event.id > 0) {
											writer.write("id: " + event.id + "\n");
										}
										writer.write("event: " + event.event + "\n");
										if (!StringUtils.isNullOrEmpty0(event.data)) {
											writer.write("data: " + event.data + "\n\n");
										} else {
											writer.write("\n");
										}
										break;
									}
								}
								writer.close();
							}
							// Returns even when there is no handler, so the response gets no body.
							return;
						}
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
			}
		}


		// Messages the branch set on result take precedence; otherwise the collector's last
		// message and nested message are used.
		if (errorCollector.hasError()) {
			JSONResult<ErrorInfo> errResult = new JSONResult(req, resp);
			errResult.success = false;
			if (result == null || StringUtils.isNullOrEmpty(result.message)) {
				errResult.message = errorCollector.lastMessage;
			} else {
				errResult.message = result.message;
			}
			if (result == null || StringUtils.isNullOrEmpty(result.nestedMessage)) {
				errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
			} else {
				errResult.nestedMessage = result.nestedMessage;
			}
			// The collected error list becomes the data payload.
			errResult.setData(errorCollector.getErrors());
			try {
				errResult.stream2Json();
			} catch (Exception e) {
				errorCollector.handleException(e);
				// If the JSON cannot be streamed, a plain 500 carries the last message.
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
			}
		} else {
			try {
				// A successful reply gets "success" as its message unless a branch set one.
				result.success = true;
				if (StringUtils.isNullOrEmpty(result.message)) {
					result.message = "success";
				}
				result.stream2Json();
			} catch (Exception e) {
				errorCollector.handleException(e);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
			}
		}

	}

	/**
	 * Sends a 202 plain-text reply and closes the stream before starting the shutdown, so the
	 * client gets its answer first. Returns true once the thread is started and false if starting
	 * it throws.
	 */
	private boolean stopServer(HttpServletResponse response) throws IOException {
		LogManager.logger.getLog().warning("Stopping " + Branding.agentShortName + " Agent");
		response.setStatus(HttpServletResponse.SC_ACCEPTED);
		response.setContentType("text/plain");
		ServletOutputStream os = response.getOutputStream();
		os.println("Shutting down....");
		os.close();
		response.flushBuffer();
		try {
			new Thread() {
				@Override
				public void run() {
					try {
						LogManager.logger.getLog().info("Shutting down " + Branding.agentShortName + "...");
						// Runs on its own thread so the request can finish; failures are only
						// logged.
						BackendJSON.this.backendService.stopServer();
						LogManager.logger.getLog().info(Branding.agentShortName + " Agent has stopped.");
					} catch (Exception ex) {
						LogManager.logger.getLog().log(Level.SEVERE, "Error when stopping " + Branding.agentShortName + ": " + ex.getMessage(), ex);
					}
				}
			}.start();
			return true;
		} catch (Exception ex) {
			LogManager.logger.getLog().severe("Unable to stop Jetty: " + ex);
			return false;
		}
	}
}
