package components.agent.sync;
import components.agent.manager.AgentManager;
import components.agent.manager.ConfigManager;
import components.agent.net.HTTPConnection;
import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.StringUtils;
import components.common.mail.store.MailStore;
import components.common.mail.store.MailUtils;
import components.core.configuration.NetworkConfig;
import components.core.configuration.SyncConfig;
import components.core.locale.RestLocalizer_EN;
import components.core.locale.ThreadLocalizer;
import jakarta.mail.Message;
import java.io.File;
import java.io.FileInputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgentSyncHandler {

	private String agentId;
	private boolean keepSyncArchives;
	private boolean cryptData;

	private boolean sendByHTTP(String dataArchive, int connectTries, int reconnectWait) throws Exception {
		SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(this.agentId).getSyncConfig();
		NetworkConfig networkConfig = AgentManager.getInstance().getConfigHandler(this.agentId).getNetworkConfig();

		if (StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL())) {
			return false;
		}

		int tryCount = 0;
		int result = 0;
		boolean retry = true;

		try {
			while (retry) {
				HTTPConnection http = new HTTPConnection();
				http.setTimeout(syncConfig.getSyncServerTimeout());
				http.setReadTimeout(syncConfig.getSyncServerReadTimeout());
				http.setProxyServer(networkConfig.getProxyServer());
				http.setProxyPort(networkConfig.getProxyPort());
				http.setProxyUser(networkConfig.getProxyUser());
				http.setProxyPassword(networkConfig.getProxyPassword());
				http.setProxyUseDefault(networkConfig.isProxyUseDefault());
				http.setHeaderField("CryptArchive", Boolean.toString(this.cryptData));

				long fileSize = (new File(dataArchive)).length();
				FileInputStream stream = new FileInputStream(dataArchive);
				String url = syncConfig.getSyncServerURL();

				url += (":" + syncConfig.getSyncServerPort());
				String urlPath = url + "/sync/";

				try {
					if (!StringUtils.isNullOrEmpty(networkConfig.getProxyServer()) && !networkConfig.isProxyUseDefault()) {
						LogManager.logger.getLogSync().info("Connecting to AgentManager @: http://" + url + " through Proxy: " + networkConfig.getProxyServer() + ":" + networkConfig.getProxyPort());
					} else {
						LogManager.logger.getLogSync().info("Connecting to AgentManager @: http://" + url);
					}

					int retryCount = 5; // Uploads might be retried 5 times
					http.setHeaderField("RemainingRetries", String.valueOf(retryCount));
					http.sendPostThrottled(urlPath, stream, FileUtils.getFileName(dataArchive), this.agentId,
							syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), syncConfig.getSyncPostSpeedLimit(), fileSize);
					LogManager.logger.getLogSync().info("Waiting for server upload response.");
					result = http.getResponse();

					while (result == 202 && retryCount > 0) {
						int waitTime = 0;

						try {
							waitTime = Integer.parseInt(http.getHeaderField("RetryWait"));
						} catch (Exception e) {
							// Ignore missing or empty "RetryWait" Header and retry immediately
						}

						if (waitTime == 0) {
							// Server asked to retry upload
							LogManager.logger.getLogSync().warning("Server responded with retry Upload.");
						} else {
							// waitTime was provided by a busy server
							LogManager.logger.getLogSync().warning("Server responded with to busy. Retry upload in " + waitTime + " min.");
							Thread.sleep(waitTime * 60000);
						}

						retryCount--;
						stream.close();
						http.close();

						stream = new FileInputStream(dataArchive);
						http.setHeaderField("RemainingRetries", String.valueOf(retryCount));
						http.sendPostThrottled(urlPath, stream, FileUtils.getFileName(dataArchive), this.agentId,
								syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), syncConfig.getSyncPostSpeedLimit(), fileSize);
						result = http.getResponse();
					}

					// If we get a 202 after all retries, we set it to a request timeout
					if (result == 202) {
						result = 408;
					}

					LogManager.logger.getLogSync().info("Got resultcode: " + result + " as server upload response.");
					stream.close();
					http.close();
					retry = false;

					String serverError = "";

					if (!StringUtils.isNullOrEmpty(http.getHeaderField("ServerErrorMessage"))) {
						serverError = " -> ServerError: " + http.getHeaderField("ServerErrorMessage");
					}

					switch (result) {
						case 200:
							break;
						case 302:
							LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError302 + serverError, url));
							throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError302 + serverError, url));
						case 403:
							LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError403 + serverError, url));
							throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError403 + serverError, url));
						case 406:
							LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError406 + serverError, url));
							throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError406 + serverError, url));
						case 407:
							LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError407 + serverError, url));
							throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError407 + serverError, url));
						case 408:
							LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError408 + serverError, url));
							throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError408 + serverError, url));
						case 500:
							LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError500, url));

							if (!StringUtils.isNullOrEmpty(http.getHeaderField("ServerErrorMessage"))) {
								LogManager.logger.getLogSync().severe(http.getHeaderField("ServerErrorMessage"));
								throw new LoggedException(http.getHeaderField("ServerErrorMessage"));
							} else {
								throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError500, url));
							}
						default:
							LogManager.logger.getLogSync().severe(String.format((new RestLocalizer_EN()).syncErrorDefault, url, result));
							throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, url, result));
					}
				} catch (ConnectException | SocketTimeoutException e) {
					if (stream != null) {
						stream.close();
					}

					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);

					tryCount++;
					retry = tryCount < connectTries;

					if (!retry) {
						LogManager.logger.getLogSync().severe("Failed to send Agentdata to Server: " + url);
						throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
					}

					LogManager.logger.getLogSync().info("Waiting for next connection try.");
					Thread.sleep(reconnectWait);
				} catch (Exception e) { // NOSONAR
					if (stream != null) {
						stream.close();
					}

					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					LogManager.logger.getLogSync().severe("Failed to send Agentdata to Server: " + url);
					throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
				}
			}
		} finally {
			if (!this.keepSyncArchives && FileUtils.exists(dataArchive)) {
				FileUtils.delete(dataArchive);
			}
		}

		return (result == 200);
	}
	
	/**
	 * Uploads the data archive to the sync server and then polls the server for
	 * the result of processing it, while the server answers that it is still
	 * processing (206).
	 * 
	 * @param dataArchive the archive file to upload
	 * @param forced allows a longer wait for the processing result
	 * @return true if the server reported success
	 * @throws Exception
	 */
	
	private boolean sendByHTTPPullmode(String dataArchive, int connectTries, int reconnectWait, boolean forced) throws Exception {
		SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(this.agentId).getSyncConfig();
		NetworkConfig networkConfig = AgentManager.getInstance().getConfigHandler(this.agentId).getNetworkConfig();

		if (StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL())) {
			return false;
		}

		int tryCount = 0;
		int result = 0;
		boolean retry = true;

		try {
			while (retry) {
				HTTPConnection http = new HTTPConnection();
				http.setTimeout(syncConfig.getSyncServerTimeout());
				http.setReadTimeout(syncConfig.getSyncPullReadTimeout());
				http.setProxyServer(networkConfig.getProxyServer());
				http.setProxyPort(networkConfig.getProxyPort());
				http.setProxyUser(networkConfig.getProxyUser());
				http.setProxyPassword(networkConfig.getProxyPassword());
				http.setProxyUseDefault(networkConfig.isProxyUseDefault());
				http.setHeaderField("CryptArchive", Boolean.toString(this.cryptData));

				long fileSize = (new File(dataArchive)).length();
				FileInputStream stream = new FileInputStream(dataArchive);
				String url = syncConfig.getSyncServerURL();

				url += (":" + syncConfig.getSyncServerPort());
				String urlPath = url + "/sync/pushSync";

				try {
					if (!StringUtils.isNullOrEmpty(networkConfig.getProxyServer()) && !networkConfig.isProxyUseDefault()) {
						LogManager.logger.getLogSync().info("Connecting to AgentManager @: http://" + url + " through Proxy: " + networkConfig.getProxyServer() + ":" + networkConfig.getProxyPort());
					} else {
						LogManager.logger.getLogSync().info("Connecting to AgentManager @: http://" + url);
					}

					int retryCount = 5;
					http.setHeaderField("RemainingRetries", String.valueOf(retryCount));
					http.sendPostThrottled(urlPath, stream, FileUtils.getFileName(dataArchive), this.agentId,
							syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), syncConfig.getSyncPostSpeedLimit(), fileSize);
					LogManager.logger.getLogSync().info("Waiting for server upload response.");
					result = http.getResponse();

					while (result == 202 && retryCount >= 0) {
						int waitTime = 0;

						try {
							waitTime = Integer.parseInt(http.getHeaderField("RetryWait"));
						} catch (Exception e) {
							// Ignore missing or empty "RetryWait" Header and retry immediately
						}

						if (waitTime == 0) {
							// Server asked to retry upload
							LogManager.logger.getLogSync().warning("Server responded with retry Upload.");
						} else {
							// waitTime was provided by a busy server
							LogManager.logger.getLogSync().warning("Server responded with to busy. Retry upload in " + waitTime + " min.");
							Thread.sleep(waitTime * 60000);
						}

						retryCount--;
						stream.close();
						http.close();

						stream = new FileInputStream(dataArchive);
						http.setHeaderField("RemainingRetries", String.valueOf(retryCount));
						http.sendPostThrottled(urlPath, stream, FileUtils.getFileName(dataArchive), this.agentId,
								syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), syncConfig.getSyncPostSpeedLimit(), fileSize);
						result = http.getResponse();
					}

					// If we get a 202 after all retries, we set it to a request timeout
					if (result == 202) {
						result = 408;
					}

					String jobId = http.getHeaderField("syncJobId");
					
					stream.close();
					http.close();
					retry = false;

					// Ask the server for the processing result of the uploaded sync job
					urlPath = url + "/sync/getUpSyncResult";

					Map<String, String> map = new HashMap<String, String>();
					map.put("syncJobId", jobId);
					long timeStart = System.currentTimeMillis();
					long timeSpan = (System.currentTimeMillis() - timeStart) / 60000;
					long allowedTimeSpan = 60;

					if (forced) {
						allowedTimeSpan = 360;
					}

					// Poll while the server is still processing (206), until the allowed time span in minutes is exceeded
					if (result == 200) {
						http.sendGet(urlPath, this.agentId, syncConfig.getSyncServerLoginName(),
								syncConfig.getSyncServerLoginPasswd(), map);
						result = http.getResponse();
						http.close();
					}

					while (result == 206) {
						LogManager.logger.getLogSync().info("Server is still processing SyncData.");

						http.sendGet(urlPath, this.agentId, syncConfig.getSyncServerLoginName(),
								syncConfig.getSyncServerLoginPasswd(), map);
						http.close();

						result = http.getResponse();
						timeSpan = (System.currentTimeMillis() - timeStart) / 60000;
						
						if (result == 206 && timeSpan > allowedTimeSpan) {
							result = 408;
						}
					}

					LogManager.logger.getLogSync().info("Got resultcode: " + result + " as server upload response.");

					String serverError = "";

					if (!StringUtils.isNullOrEmpty(http.getHeaderField("ServerErrorMessage"))) {
						serverError = " -> ServerError: " + http.getHeaderField("ServerErrorMessage");
					}

					switch (result) {
						case 200:
							break;
						case 302:
							LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError302 + serverError, url));
							throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError302 + serverError, url));
						case 403:
							LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError403 + serverError, url));
							throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError403 + serverError, url));
						case 406:
							LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError406 + serverError, url));
							throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError406 + serverError, url));
						case 407:
							LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError407 + serverError, url));
							throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError407 + serverError, url));
						case 408:
							LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError408 + serverError, url));
							throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError408 + serverError, url));
						case 500:
							LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer("EN").syncError500, url));

							if (!StringUtils.isNullOrEmpty(http.getHeaderField("ServerErrorMessage"))) {
								LogManager.logger.getLogSync().severe(http.getHeaderField("ServerErrorMessage"));
								throw new LoggedException(http.getHeaderField("ServerErrorMessage"));
							} else {
								throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError500, url));
							}
						default:
							LogManager.logger.getLogSync().severe(String.format((new RestLocalizer_EN()).syncErrorDefault, url, result));
							throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, url, result));
					}
				} catch (ConnectException | SocketTimeoutException e) {
					if (stream != null) {
						stream.close();
					}

					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);

					tryCount++;
					retry = tryCount < connectTries;

					if (!retry) {
						LogManager.logger.getLogSync().severe("Failed to send Agentdata to Server: " + url);
						throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
					}

					LogManager.logger.getLogSync().info("Waiting for next connection try.");
					Thread.sleep(reconnectWait);
				} catch (Exception e) { // NOSONAR
					if (stream != null) {
						stream.close();
					}

					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					LogManager.logger.getLogSync().severe("Failed to send Agentdata to Server: " + url);
					throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
				}
			}
		} finally {
			if (!this.keepSyncArchives && FileUtils.exists(dataArchive)) {
				FileUtils.delete(dataArchive);
			}
		}

		return (result == 200);
	}

	public static boolean checkForAgentsMail() throws Exception {
		if (!ConfigManager.getCurrentConfig().getSyncConfig().checkStoreConfig()) {
			LogManager.logger.getLogMail().warning("Mail store not configured. Skipping IncomingMailQueue handling");
			return false;
		}

		List<MarkMailSync> markList = new ArrayList<MarkMailSync>();
		MailStore incomingStore = new MailStore();

		try {
			// search for messages
			LogManager.logger.getLogSync().info("Checking mail store for new agentdata.");

			// connect
			incomingStore.initProperties(ConfigManager.getCurrentConfig().getSyncConfig().getMailStoreConfig(), ConfigManager.getCurrentConfig().getNetworkConfig().getAllowedSSLProtocols());
			incomingStore.connect(ConfigManager.getCurrentConfig().getNetworkConfig());

			List<Message> foundMessages = incomingStore.searchSubjectStartsWith(false, ConfigManager.getCurrentConfig().getSyncConfig().getSyncMailSubject());

			// process messages
			for (Message message : foundMessages) {
				if (!MailUtils.addressEquals(message.getFrom()[0], ConfigManager.getCurrentConfig().getSmtpConfig().getSenderAddress())) {
					String agentId = message.getSubject().replace(ConfigManager.getCurrentConfig().getSyncConfig().getSyncMailSubject(), "").trim();

					if ((message.getReceivedDate() != null)) {
						LogManager.logger.getLogSync().info("Found AgentData for Agent: " + agentId + " Sent on: " + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(message.getSentDate()) +
								" Received on: " + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(message.getReceivedDate()));
					} else {
						LogManager.logger.getLogSync().info("Found AgentData for Agent: " + agentId + " Sent on: " + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(message.getSentDate()));
					}

					if (ConfigManager.getCurrentConfig().getAgentId().equalsIgnoreCase(agentId)) {
						// receive from mail
						receiveFromMail(incomingStore, message, markList);
					} else {
						LogManager.logger.getLogSync().severe("The received Agentdata is not for this agent");
					}
				}
			}

			if (ConfigManager.getCurrentConfig().isFullSyncRequested() || ConfigManager.getCurrentConfig().isPushSyncRequested()) {
				if (ConfigManager.getCurrentConfig().isFullSyncRequested()) {
					LogManager.logger.getLogSync().info("Full Upstream Sync requested");
				}

				AgentSyncHandler syncHandler = AgentSyncHandler.getNewInstance(ConfigManager.getCurrentConfig().getAgentId());

				if (syncHandler.buildSyncData(false, false)) {
					syncHandler.sendSyncData(false, false);
				}
			}

		} finally {
			markHandledMails(incomingStore, markList);

			if (incomingStore != null) {
				incomingStore.disconnect();
			}
		}

		return true;
	}
	
}
