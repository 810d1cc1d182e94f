package components.agent.sync;
import components.agent.manager.AgentManager;
import components.agent.manager.ConfigManager;
import components.agent.net.HTTPSConnection;
import components.base.error.ErrorHandler;
import components.base.exceptions.ExceptionUtils;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.core.configuration.NetworkConfig;
import components.core.configuration.SyncConfig;
import components.core.helpers.CertLoader;
import components.core.locale.ThreadLocalizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AgentSyncHandler {
	// Agent ID
	private String agentId;
	private boolean keepSyncArchives = false;

	/**
	 * sync an exception to the server
	 * 
	 * @param connectTries	Number of retries
	 * @param reconnectWait	Milliseconds to sleep between retries
	 * @throws Exception
	 */
	public boolean sendErrorByHTTPS(SyncException ex, int connectTries, int reconnectWait) throws Exception {
		String dataArchive = "";
		AgentSyncData syncData = null;
		SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		NetworkConfig networkConfig = 
				AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();

		if (StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL())) {
			return false;
		}

		int tryCount = 0;
		int result = 0;
		boolean retry = true;

		try {

			while (retry) {

				ByteArrayOutputStream nStream;

				HTTPSConnection https = new HTTPSConnection();

				if (syncConfig.isCheckServerCert()) {
					X509Certificate[] chain = new X509Certificate[1];
					X509Certificate ca = CertLoader.loadRootCa(
							"rootCa",
							"KEYSTORE_PASSWORD".toCharArray(),
							ConfigManager.getCurrentConfig().getSystemConfig().getCertPath() + "/agentCA.p12");
					chain[0] = ca;						
					https.setThrustAllHosts(false);
				}
				else {
					https.setTrusted(null);
					https.setThrustAllHosts(true);
				}

				https.setUseSSLTunnel(networkConfig.isProxyUseSSLTunnel());

				https.setTimeout(syncConfig.getSyncServerTimeout());
				
				https.setProxyServer(networkConfig.getProxyServer());
				https.setProxyPort(networkConfig.getProxyPort());
				https.setProxyUser(networkConfig.getProxyUser());
				https.setProxyPassword(networkConfig.getProxyPassword());
				https.setProxyUseDefault(networkConfig.isProxyUseDefault());

				String url = syncConfig.getSyncServerURL();
				url = url + ":" + syncConfig.getSyncServerPort();
				String urlPath = url + "/sync/syncException";

				try {
					nStream = new ByteArrayOutputStream();
					XMLMapper.toXMLStream(ex, nStream);
					https.sendPostThrottled(
							urlPath, 
							new ByteArrayInputStream(nStream.toByteArray()), 
							"", 
							agentId,
							syncConfig.getSyncServerLoginName(), 
							syncConfig.getSyncServerLoginPasswd(),
							syncConfig.getSyncPostSpeedLimit(),
							nStream.size());
					
					LogManager.logger.getLogSync().info(
							"Waiting for server error response.");
					result = https.getResponse();
					https.close();
					retry = false;

					switch (result) {
					case 200:
						break;
					case 500:
						// Unexpected Server Error
						LogManager.logger.getLogSync().severe(
								String.format(ThreadLocalizer.getRestLocalizer().syncError500, url));
						if (!StringUtils.isNullOrEmpty(https.getHeaderField("ServerErrorMessage"))) {
							LogManager.logger.getLogSync().severe(https.getHeaderField("ServerErrorMessage"));
							throw new LoggedException(https.getHeaderField("ServerErrorMessage"));
						}
						else {
							throw new LoggedException(
									String.format(ThreadLocalizer.getRestLocalizer().syncError500, url));
						}
					default:
						LogManager.logger.getLogSync().severe(
								String.format(
										ThreadLocalizer.getRestLocalizer().syncErrorDefault,
										url,
										Integer.valueOf(result)));
						throw new LoggedException(
								String.format(
										ThreadLocalizer.getRestLocalizer().syncErrorDefault,
										url,
										Integer.valueOf(result)));
					}

				} catch (ConnectException | SocketTimeoutException e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					retry = ++tryCount < connectTries;
					if (!retry) {
						LogManager.logger.getLogSync().severe("Failed to send Agenterror to Server: " + url);
					}
					else {
						// Wait some time for next try
						Thread.sleep(reconnectWait);
					}						
				} catch (Exception e) {
					// Not a network problem
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					retry = false;
					LogManager.logger.getLogSync().severe("Failed to send Agenterror to Server: " + url);
				}
			}
		} finally {
			// Delete archive from temp directory and not needed sync data
			if (FileUtils.exists(dataArchive)) {
				FileUtils.delete(dataArchive);
			}
			if(syncData!=null){
				PathUtils.delete(syncData.dataPath, true);
			}
		}
		return result == 200;
	}
	
	/**
	 * downloads all syncdata from the server
	 * 
	 * @param connectTries	Number of retries
	 * @param reconnectWait	Milliseconds to sleep between retries
	 * @throws Exception
	 */
	public boolean getByHTTPS(int connectTries, int reconnectWait) throws Exception {
		String dataArchive = "";
		AgentSyncData syncData = null;
		SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		NetworkConfig networkConfig = 
				AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();

		if (StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL())) {
			return false;
		}

		int tryCount = 0;
		int result = 0;
		boolean retry = true;

		try {

			while (retry) {

				HTTPSConnection https = new HTTPSConnection();

				if (syncConfig.isCheckServerCert()) {
					X509Certificate[] chain = new X509Certificate[1];
					X509Certificate ca = CertLoader.loadRootCa(
							"rootCa",
							"KEYSTORE_PASSWORD".toCharArray(),
							ConfigManager.getCurrentConfig().getSystemConfig().getCertPath() + "/agentCA.p12");
					chain[0] = ca;						
					https.setThrustAllHosts(false);
				}
				else {
					https.setTrusted(null);
					https.setThrustAllHosts(true);
				}
				
				https.setUseSSLTunnel(networkConfig.isProxyUseSSLTunnel());

				https.setTimeout(syncConfig.getSyncServerTimeout());
				https.setReadTimeout(syncConfig.getSyncServerReadTimeout());
				

				https.setProxyServer(networkConfig.getProxyServer());
				https.setProxyPort(networkConfig.getProxyPort());
				https.setProxyUser(networkConfig.getProxyUser());
				https.setProxyPassword(networkConfig.getProxyPassword());
				https.setProxyUseDefault(networkConfig.isProxyUseDefault());
				
				https.setProxyUseDefault(networkConfig.isProxyUseDefault());

				String url = syncConfig.getSyncServerURL();
				url = url + ":" + syncConfig.getSyncServerPort();
				String urlPath = url + "/sync/syncData";

				try {
					https.sendGet(
							urlPath, 
							agentId, 
							syncConfig.getSyncServerLoginName(), 
							syncConfig.getSyncServerLoginPasswd());
					LogManager.logger.getLogSync().info(new String(
							"Waiting for server download response."));
					result = https.getResponse();
					LogManager.logger.getLogSync().info(new String(
							"Got resultcode: " + result + " as server download response."));
					retry = false;

					switch (result) {
					case 200: {

							InputStream stream = https.getResponseStream();

							// Get archive name from Header
							dataArchive = new String(
									getSystemConfig().getTempPath() + "/" + 
											https.getConnection().getHeaderField("ArchiveName"));
							if (StringUtils.isNullOrEmpty(dataArchive)) {
								throw new Exception(
										"Unable to handle received sync data." +
										" HTTP Header ArchiveName not set.");
							}

							FileUtils.rewrite(stream, dataArchive);
							String crypted = https.getHeaderField("CryptArchive");
							Key agentKey = null;
							if (!StringUtils.isNullOrEmpty(crypted) && crypted.equalsIgnoreCase("true")) {
								agentKey = AgentManager.getInstance().getAgentKey(agentId);
							}
		
							syncData = parseDataArchive(getSystemConfig().getTempPath(), dataArchive, agentKey);
							
							stream.close();
							https.close();
							
							handleReceivedData(syncData);
							
						}
						break;
					case 403:
						// CodeEx Forbidden status
						LogManager.logger.getLogSync().severe(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError403, url)));
						throw new LoggedException(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError403, url)));
					case 406:
						// CodeEx No acceptable status
						LogManager.logger.getLogSync().severe(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError406, url)));
						throw new LoggedException(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError406, url)));
					case 407:
						// CodeEx Proxy authentication required
						LogManager.logger.getLogSync().severe(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError407, url)));
						throw new LoggedException(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError407, url)));
					case 408:
						// CodeEx Client timeout
						LogManager.logger.getLogSync().severe(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError408, url)));
						throw new LoggedException(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError408, url)));
					case 500:
						// CodeEx Unexpected server error
						LogManager.logger.getLogSync().severe(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError500, url)));
						throw new LoggedException(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError500, url)));
					default:
						LogManager.logger.getLogSync().severe(new String(
								String.format(
										ThreadLocalizer.getRestLocalizer().syncErrorDefault, 
										url, 
										Integer.valueOf(result))));
						throw new LoggedException(
								new String(
										String.format(
												ThreadLocalizer.getRestLocalizer().syncErrorDefault,
												url,
												Integer.valueOf(result))));
					}

				} catch (ConnectException | SocketTimeoutException e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					
					retry = ++tryCount < connectTries;
					if (!retry) {
					LogManager.logger.getLogSync().severe(new String(
							"Failed to download Agentdata from Server: " + url));
						throw new LoggedException(
								ThreadLocalizer.getRestLocalizer().syncFailed, 
								e);
					}
					else {
						// Wait some time for next try
						Thread.sleep(reconnectWait);
					}						
				} catch (Exception e) {
					// Not a network problem
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					SyncException se = new SyncException();
					se.message = e.toString() + e.getMessage();
					se.trace = ExceptionUtils.getStackTrace(e);
					se.agentId = agentId;
					se.downSyncTimestamp = AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().getLastDownSync();
					se.errorTimestamp = new Timestamp(new Date().getTime());
					try {
						sendErrorByHTTPS(se, 1, 0);
					} catch (Exception e1) {
					}
					LogManager.logger.getLogSync().severe(new String(
							"Failed to download Agentdata from Server: " + url));
					throw new LoggedException(
							ThreadLocalizer.getRestLocalizer().syncFailed, 
							e);
				}
			}
		} finally {
			// Delete archive from temp directory and not needed sync data
			if (!keepSyncArchives && FileUtils.exists(dataArchive)) {
				FileUtils.delete(dataArchive);
			}
			if(syncData!=null){
				PathUtils.delete(syncData.dataPath, true);
			}
		}
		return result == 200;
	}

	/**
	 * downloads all syncdata from the server if requested
	 * 
	 * @param connectTries	Number of retries
	 * @param reconnectWait	Milliseconds to sleep between retries
	 * @throws Exception
	 */
	public boolean getByHTTPSPullmode(int connectTries, int reconnectWait) throws Exception {
		String dataArchive = "";
		AgentSyncData syncData = null;
		SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		NetworkConfig networkConfig = 
				AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();

		if (StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL())) {
			return false;
		}

		int tryCount = 0;
		int result = 0;
		boolean retry = true;

		try {

			while (retry) {

				HTTPSConnection https = new HTTPSConnection();

				if (syncConfig.isCheckServerCert()) {
					X509Certificate[] chain = new X509Certificate[1];
					X509Certificate ca = CertLoader.loadRootCa(
							"rootCa",
							"KEYSTORE_PASSWORD".toCharArray(),
							ConfigManager.getCurrentConfig().getSystemConfig().getCertPath() + "/agentCA.p12");
					chain[0] = ca;						
					https.setThrustAllHosts(false);
				}
				else {
					https.setTrusted(null);
					https.setThrustAllHosts(true);
				}
				
				https.setUseSSLTunnel(networkConfig.isProxyUseSSLTunnel());

				https.setTimeout(syncConfig.getSyncServerTimeout());
				https.setReadTimeout(syncConfig.getSyncPullReadTimeout());
				
				https.setProxyServer(networkConfig.getProxyServer());
				https.setProxyPort(networkConfig.getProxyPort());
				https.setProxyUser(networkConfig.getProxyUser());
				https.setProxyPassword(networkConfig.getProxyPassword());
				https.setProxyUseDefault(networkConfig.isProxyUseDefault());

				String url = syncConfig.getSyncServerURL();
				url = url + ":" + syncConfig.getSyncServerPort();
				String urlPath = url + "/sync/requestSync";

				try {
					https.sendGet(
							urlPath, 
							agentId, 
							syncConfig.getSyncServerLoginName(), 
							syncConfig.getSyncServerLoginPasswd());
					LogManager.logger.getLogSync().info(new String(
							"Waiting for server download response."));
					result = https.getResponse();
					String jobId= https.getHeaderField("syncJobId");
					https.close();
					retry = false;
					urlPath = url + "/sync/getDownSyncResult";
					Map<String,String> map = new HashMap <String,String>();
					map.put("syncJobId", jobId);
					// Poll until the server has finished generating the sync data
					while( result == 206){
						LogManager.logger.getLogSync().info(new String(
								"Server is still generating SyncData."));

						https.sendGet(
								urlPath, 
								agentId, 
								syncConfig.getSyncServerLoginName(), 
								syncConfig.getSyncServerLoginPasswd(),
								map);
						result = https.getResponse();
						if(result== 206){
							https.close();
						}
					}
					
					LogManager.logger.getLogSync().info(new String(
							"Got resultcode: " + result + " as server download response."));

					switch (result) {
					case 200: {

							InputStream stream = https.getResponseStream();

							// Get archive name from Header
							dataArchive = new String(
									getSystemConfig().getTempPath() + "/" + 
											https.getConnection().getHeaderField("ArchiveName"));
							if (StringUtils.isNullOrEmpty(dataArchive)) {
								throw new Exception(
										"Unable to handle received sync data." +
										" HTTP Header ArchiveName not set.");
							}

							FileUtils.rewrite(stream, dataArchive);
							String crypted = https.getHeaderField("CryptArchive");
							Key agentKey = null;
							if (!StringUtils.isNullOrEmpty(crypted) && crypted.equalsIgnoreCase("true")) {
								agentKey = AgentManager.getInstance().getAgentKey(agentId);
							}
		
							syncData = parseDataArchive(getSystemConfig().getTempPath(), dataArchive, agentKey);
							
							stream.close();
							https.close();
							
							handleReceivedData(syncData);
							
						}
						break;
					case 403:
						// CodeEx Forbidden status
						LogManager.logger.getLogSync().severe(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError403, url)));
						throw new LoggedException(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError403, url)));
					case 406:
						// CodeEx No acceptable status
						LogManager.logger.getLogSync().severe(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError406, url)));
						throw new LoggedException(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError406, url)));
					case 407:
						// CodeEx Proxy authentication required
						LogManager.logger.getLogSync().severe(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError407, url)));
						throw new LoggedException(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError407, url)));
					case 408:
						// CodeEx Client timeout
						LogManager.logger.getLogSync().severe(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError408, url)));
						throw new LoggedException(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError408, url)));
					case 500:
						// CodeEx Unexpected server error
						LogManager.logger.getLogSync().severe(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError500, url)));
						throw new LoggedException(new String(
								String.format(ThreadLocalizer.getRestLocalizer().syncError500, url)));
					default:
						LogManager.logger.getLogSync().severe(new String(
								String.format(
										ThreadLocalizer.getRestLocalizer().syncErrorDefault, 
										url, 
										Integer.valueOf(result))));
						throw new LoggedException(
								new String(
										String.format(
												ThreadLocalizer.getRestLocalizer().syncErrorDefault,
												url,
												Integer.valueOf(result))));
					}

				} catch (ConnectException | SocketTimeoutException e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					
					retry = ++tryCount < connectTries;
					if (!retry) {
					LogManager.logger.getLogSync().severe(new String(
							"Failed to download Agentdata from Server: " + url));
						throw new LoggedException(
								ThreadLocalizer.getRestLocalizer().syncFailed, 
								e);
					}
					else {
						// Wait some time for next try
						Thread.sleep(reconnectWait);
					}						
				} catch (Exception e) {
					// Not a network problem
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					SyncException se = new SyncException();
					se.message = new String(e.toString() + e.getMessage());
					se.trace = ExceptionUtils.getStackTrace(e);
					se.agentId = agentId;
					se.downSyncTimestamp = AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().getLastDownSync();
					se.errorTimestamp = new Timestamp(new Date().getTime());
					try {
						sendErrorByHTTPS(se, 1, 0);
					} catch (Exception e1) {
					}
					LogManager.logger.getLogSync().severe(new String(
							"Failed to download Agentdata from Server: " + url));
					throw new LoggedException(
							ThreadLocalizer.getRestLocalizer().syncFailed, 
							e);
				}
			}
		} finally {
			// Delete archive from temp directory and not needed sync data
			if (!keepSyncArchives && FileUtils.exists(dataArchive)) {
				FileUtils.delete(dataArchive);
			}
			if(syncData!=null){
				PathUtils.delete(syncData.dataPath, true);
			}
		}
		return result == 200;
	}
	
}
