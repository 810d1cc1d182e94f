package components.agent.sync;

import components.agent.manager.AgentManager;
import components.agent.manager.ConfigManager;
import components.agent.manager.QueueManager;
import components.agent.net.HTTPSConnection;
import components.agent.notifications.SyncData;
import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.FileSplitter;
import components.base.utils.FileUtils;
import components.base.utils.StringUtils;
import components.core.configuration.NetworkConfig;
import components.core.configuration.SyncConfig;
import components.core.helpers.CertLoader;
import components.core.locale.RestLocalizer_EN;
import components.core.locale.ThreadLocalizer;
import java.io.File;
import java.io.FileInputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgentSyncHandler {

	private String  agentId;
	
	private boolean keepSyncArchives = false;
	private boolean cryptData = false;
	
	/**
	 * send zipped Sync data as Notification
	 * 
	 * @param dataArchive archive to send
	 * @return false if no sync mail address is configured
	 * @throws Exception
	 */
	private boolean sendByMail(String dataArchive) throws Exception{
		// Check if we can send with mail, if mailAddress is set.
		if(StringUtils.isNullOrEmpty(AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig().getSyncMailAddress())){
			// Retrun with false if no mail is set.
			return false;
		}
		
		// If attachment Size is set to 0 send the file in one attachment.
		// If its over 0 we need to split it.
		if(AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig().getSyncMailMaxAttachementSize()>0){
			List<String> parts = splitArchive(dataArchive);
			int partNo = 1;
			for(String part:parts){
				SyncData notification = new SyncData(agentId);
				notification.dataArchive = part;
				notification.agentId = agentId;
				notification.ofPart   = parts.size();
				notification.part     = partNo;
				notification.build(null, null);
				
				QueueManager.getInstance().saveNotification( notification );
				QueueManager.getInstance().queueAdd( notification);
				
				partNo++;
			}
		} else {
			SyncData notification = new SyncData(agentId);
			notification.dataArchive = dataArchive;
			notification.agentId = agentId;
			notification.build(null, null);
			
			QueueManager.getInstance().saveNotification(notification);
			QueueManager.getInstance().queueAdd( notification );
		}
		
		// Clean up unused files, if needed don't delete zipped data.
		if(!keepSyncArchives){		
			if(FileUtils.exists(dataArchive)){
				FileUtils.delete(dataArchive);
			}			
		}
		
		return true;		
	}
		
	/**
	 * split archive file into fileparts for sending by mail
	 * 
	 * @param dataArchive archive to split
	 * @return List of fileparts
	 * @throws Exception
	 */
	private List<String> splitArchive(String dataArchive) throws Exception{
		List<String> resList = null;
				
		int chunkSize =  AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig().getSyncMailMaxAttachementSize() * 1048576;
		if(FileSplitter.needsSplitting(dataArchive, chunkSize)){
			resList = FileSplitter.splitFile(dataArchive, chunkSize);			
		}else{
			resList = new ArrayList<String>();
			resList.add(dataArchive);
		}
		
		return resList;
	}
	
	/**
	 * Sending Sync archive by HTTPS push mode
	 * 
	 * @param dataArchive Archivefile to send
	 * @param connectTries How many tries before Exception is thrown
	 * @param reconnectWait Wait time between retries
	 * @return true for success
	 * @throws Exception
	 */
	private boolean sendByHTTPS(String dataArchive, int connectTries, int reconnectWait) throws Exception{
		SyncConfig syncConfig     = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		NetworkConfig networkConfig = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();
		
		if(StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL())){
			return false;
		}

		int tryCount = 0;
		int result = 0;
		boolean retry = true;
		try {
			while(retry ){
				//Save sync data on server and send signal to server Client
				HTTPSConnection https = new HTTPSConnection();
				if(syncConfig.isCheckServerCert()){
					//Load trustedm Servers Certificate
					X509Certificate[] chain = new X509Certificate[1];
					X509Certificate ca = CertLoader.loadRootCa("rootCa", "<keystore-password>".toCharArray(), ConfigManager.getCurrentConfig().getSystemConfig().getCertPath()+"/agentCA.p12");
					chain[0] = ca;
					https.setTrusted(chain);
					https.setThrustAllHosts(false);			
				} else {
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
				
				https.setHeaderField("CryptArchive", Boolean.toString(cryptData));

				// add throttled stream
				long fileSize = new File(dataArchive).length();
				FileInputStream stream = new FileInputStream(dataArchive);

				String url = syncConfig.getSyncServerURL();
				url += ":"+syncConfig.getSyncServerPort();
				String urlPath = url+"/sync/";
								
				try {
					if(!StringUtils.isNullOrEmpty(networkConfig.getProxyServer())&&!networkConfig.isProxyUseDefault()){
						LogManager.logger.getLogSync().info( new String("Connecting to AgentManager @: https://" + url + " through Proxy: "+networkConfig.getProxyServer()+":"+networkConfig.getProxyPort()));
					} else {
						LogManager.logger.getLogSync().info( new String("Connecting to AgentManager @: https://" + url));
					}
					// do throttle to avoid sending to fast
					int retryCount = 5;				
					https.setHeaderField("RemainingRetries", String.valueOf(retryCount));				
					https.sendPostThrottled(urlPath, stream, FileUtils.getFileName(dataArchive), agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), syncConfig.getSyncPostSpeedLimit(), fileSize);
					
					LogManager.logger.getLogSync().info(new String("Waiting for server upload response."));
					result = https.getResponse();
					
					while(result == 202&&retryCount>0){
						int waitTime = 0;
						try{
							waitTime = Integer.parseInt(https.getHeaderField("RetryWait"));
						} catch (Exception e){
							// We dont really care if we cant parse the header;
						}
						
						if(waitTime==0){
							LogManager.logger.getLogSync().warning( new String ("Server responded with retry Upload."));
						} else {
							LogManager.logger.getLogSync().warning( new String ("Server responded with to busy. Retry upload in "+waitTime +" min."));					
							Thread.sleep(waitTime*60*1000);
						}
						
						retryCount--;
						stream.close();
						https.close();
						stream = new FileInputStream(dataArchive);
						https.setHeaderField("RemainingRetries", String.valueOf(retryCount));	
						https.sendPostThrottled(urlPath, stream, FileUtils.getFileName(dataArchive), agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), syncConfig.getSyncPostSpeedLimit(), fileSize);
						
						result = https.getResponse();
					}
					if(result == 202){
						// Retries are used up, treat it as a timeout.
						result = 408;
					}
					LogManager.logger.getLogSync().info( new String ("Got resultcode: " + result + " as server upload response."));
					stream.close();
					https.close();
					retry = false;
					
					String serverError = "";
					if(!StringUtils.isNullOrEmpty(https.getHeaderField("ServerErrorMessage"))){
						serverError = " -> ServerError: "+https.getHeaderField("ServerErrorMessage");
					}
					
					switch(result){
						case 200:
							https = null;
							break;
						case 302:
							LogManager.logger.getLogSync().severe(new String (String.format(ThreadLocalizer.getRestLocalizer("EN").syncError302+serverError, url)));
							throw new LoggedException(new String (String.format(ThreadLocalizer.getRestLocalizer().syncError302+serverError, url)));
						case 403:
							LogManager.logger.getLogSync().severe(new String (String.format(ThreadLocalizer.getRestLocalizer("EN").syncError403+serverError, url)));
							throw new LoggedException(new String (String.format(ThreadLocalizer.getRestLocalizer().syncError403+serverError, url)));
						case 406:
							LogManager.logger.getLogSync().severe(new String (String.format(ThreadLocalizer.getRestLocalizer("EN").syncError406+serverError, url)));
							throw new LoggedException(new String (String.format(ThreadLocalizer.getRestLocalizer().syncError406+serverError, url)));
						case 407:
							LogManager.logger.getLogSync().severe(new String (String.format(ThreadLocalizer.getRestLocalizer("EN").syncError407+serverError, url)));
							throw new LoggedException(new String (String.format(ThreadLocalizer.getRestLocalizer().syncError407+serverError, url)));
						case 408:
							LogManager.logger.getLogSync().severe(new String (String.format(ThreadLocalizer.getRestLocalizer("EN").syncError408+serverError, url)));
							throw new LoggedException(new String (String.format(ThreadLocalizer.getRestLocalizer().syncError408+serverError, url)));
						case 500:
							LogManager.logger.getLogSync().severe(new String (String.format(ThreadLocalizer.getRestLocalizer("EN").syncError500, url)));
							if(!StringUtils.isNullOrEmpty(https.getHeaderField("ServerErrorMessage"))){
								LogManager.logger.getLogSync().severe(new String (https.getHeaderField("ServerErrorMessage")));
								throw new LoggedException (https.getHeaderField("ServerErrorMessage"));
							}
							throw new LoggedException(new String (String.format(ThreadLocalizer.getRestLocalizer().syncError500, url)));
						default:
							LogManager.logger.getLogSync().severe(new String(String.format(new RestLocalizer_EN().syncErrorDefault, url, result)));
							throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, url,result)));
					}
				} catch ( ConnectException | SocketTimeoutException e) {
					if(stream != null){
						stream.close();
					}
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					retry = ++tryCount < connectTries;
					if(!retry){
						LogManager.logger.getLogSync().severe( new String ("Failed to send Agentdata to Server: " + url) );
						throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
					} else {
						LogManager.logger.getLogSync().info( new String ("Waiting for next connection try.") );
						Thread.sleep(  reconnectWait );
					}
				} catch ( Exception e) {
					if(stream != null){
						stream.close();
					}
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					LogManager.logger.getLogSync().severe( new String ("Failed to send Agentdata to Server: " + url) );
					throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
				}
			}
		} finally {
			if(!keepSyncArchives){		
				// Clean up unused files, if needed don't delete zipped data.
				if(FileUtils.exists(dataArchive)){
					FileUtils.delete(dataArchive);
				}			
			}
		}
		return result == 200;
	}
	
	/**
	 * Send SyncData to the remote Server in pull mode and poll for the result
	 * @param dataArchive Local ZipArchive to send
	 * @param connectTries  How many tries to make till throwing error
	 * @param reconnectWait  Time between reconnect 
	 * @param forced  allows a longer wait for the server result
	 * @return  true on success
	 * @throws Exception
	 */
	private boolean sendByHTTPSPullmode(String dataArchive, int connectTries, int reconnectWait, boolean forced) throws Exception{
		SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
		NetworkConfig networkConfig = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();
		
		if(StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL())){
			return false;
		}
		
		int tryCount = 0;
		int result = 0;
		boolean retry = true;
		try {
			while(retry ){
				//Save sync data on server and send signal to server Client
				HTTPSConnection https = new HTTPSConnection();
				if(syncConfig.isCheckServerCert()){
					//Load trustedm Servers Certificate
					X509Certificate[] chain = new X509Certificate[1];
					X509Certificate ca = CertLoader.loadRootCa("rootCa", "<keystore-password>".toCharArray(), ConfigManager.getCurrentConfig().getSystemConfig().getCertPath()+"/agentCA.p12");
					chain[0] = ca;
					https.setTrusted(chain);
					https.setThrustAllHosts(false);			
				} else {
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
				
				https.setHeaderField("CryptArchive", Boolean.toString(cryptData));

				// add throttled stream
				long fileSize = new File(dataArchive).length();
				FileInputStream stream = new FileInputStream(dataArchive);

				String url = syncConfig.getSyncServerURL();
				url += ":"+syncConfig.getSyncServerPort();
				String urlPath = url+"/sync/pushSync";
								
				try {
					if(!StringUtils.isNullOrEmpty(networkConfig.getProxyServer())&&!networkConfig.isProxyUseDefault()){
						LogManager.logger.getLogSync().info( new String("Connecting to AgentManager @: https://" + url + " through Proxy: "+networkConfig.getProxyServer()+":"+networkConfig.getProxyPort()));
					} else {
						LogManager.logger.getLogSync().info( new String("Connecting to AgentManager @: https://" + url));
					}
					// do throttle to avoid sending to fast
					int retryCount = 5;				
					https.setHeaderField("RemainingRetries", String.valueOf(retryCount));				
					https.sendPostThrottled(urlPath, stream, FileUtils.getFileName(dataArchive), agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), syncConfig.getSyncPostSpeedLimit(), fileSize);
					
					LogManager.logger.getLogSync().info(new String("Waiting for server upload response."));
					result = https.getResponse();
					
					while(result == 202&&retryCount>0){
						int waitTime = 0;
						try{
							waitTime = Integer.parseInt(https.getHeaderField("RetryWait"));
						} catch (Exception e){
							// We dont really care if we cant parse the header;
						}
						
						if(waitTime==0){
							LogManager.logger.getLogSync().warning( new String ("Server responded with retry Upload."));
						} else {
							LogManager.logger.getLogSync().warning( new String ("Server responded with to busy. Retry upload in "+waitTime +" min."));					
							Thread.sleep(waitTime*60*1000);
						}
						
						retryCount--;
						stream.close();
						https.close();
						stream = new FileInputStream(dataArchive);
						https.setHeaderField("RemainingRetries", String.valueOf(retryCount));	
						https.sendPostThrottled(urlPath, stream, FileUtils.getFileName(dataArchive), agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), syncConfig.getSyncPostSpeedLimit(), fileSize);
						
						result = https.getResponse();
					}
					if(result == 202){
						// Retries are used up, treat it as a timeout.
						result = 408;
					}
					// Job id of the upload, used to poll for the result
					String jobId = https.getHeaderField("syncJobId");
					stream.close();
					https.close();
					retry = false;
					
					urlPath = url+"/sync/getUpSyncResult";
					// Map for SyncJobId
					Map<String, String> map = new HashMap<String, String>();
					map.put("syncJobId", jobId);
					long timeStart = System.currentTimeMillis();
					long timeSpan = (System.currentTimeMillis() - timeStart)/60000;
					
					long allowedTimeSpan = 60; // Only wait for max 60 min for server to respond.
					
					if(forced){
						allowedTimeSpan = 360; // Pull requests shall wait only longer if forced.
					}					
					
					if(result == 200){
						https.sendGet(urlPath, agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), map);
						result = https.getResponse();
						https.close();
					}
					
					while(result == 206){
						LogManager.logger.getLogSync().info(new String("Server is still processing SyncData."));
						https.sendGet(urlPath, agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), map);
						result = https.getResponse();
						https.close();
						
						timeSpan = (System.currentTimeMillis() - timeStart)/60000;
						if(result == 206 && timeSpan > allowedTimeSpan){
							result = 408;
						}
					}

					LogManager.logger.getLogSync().info( new String ("Got resultcode: " + result + " as server upload response."));
	
					
					String serverError = "";
					if(!StringUtils.isNullOrEmpty(https.getHeaderField("ServerErrorMessage"))){
						serverError = " -> ServerError: "+https.getHeaderField("ServerErrorMessage");
					}
					
					switch(result){
						case 200:
							break;
						case 302:
							LogManager.logger.getLogSync().severe(new String (String.format(ThreadLocalizer.getRestLocalizer("EN").syncError302+serverError, url)));
							throw new LoggedException(new String (String.format(ThreadLocalizer.getRestLocalizer().syncError302+serverError, url)));
						case 403:
							LogManager.logger.getLogSync().severe(new String (String.format(ThreadLocalizer.getRestLocalizer("EN").syncError403+serverError, url)));
							throw new LoggedException(new String (String.format(ThreadLocalizer.getRestLocalizer().syncError403+serverError, url)));
						case 406:
							LogManager.logger.getLogSync().severe(new String (String.format(ThreadLocalizer.getRestLocalizer("EN").syncError406+serverError, url)));
							throw new LoggedException(new String (String.format(ThreadLocalizer.getRestLocalizer().syncError406+serverError, url)));
						case 407:
							LogManager.logger.getLogSync().severe(new String (String.format(ThreadLocalizer.getRestLocalizer("EN").syncError407+serverError, url)));
							throw new LoggedException(new String (String.format(ThreadLocalizer.getRestLocalizer().syncError407+serverError, url)));
						case 408:
							LogManager.logger.getLogSync().severe(new String (String.format(ThreadLocalizer.getRestLocalizer("EN").syncError408+serverError, url)));
							throw new LoggedException(new String (String.format(ThreadLocalizer.getRestLocalizer().syncError408+serverError, url)));
						case 500:
							LogManager.logger.getLogSync().severe(new String (String.format(ThreadLocalizer.getRestLocalizer("EN").syncError500, url)));
							if(!StringUtils.isNullOrEmpty(https.getHeaderField("ServerErrorMessage"))){
								LogManager.logger.getLogSync().severe(new String (https.getHeaderField("ServerErrorMessage")));
								throw new LoggedException (https.getHeaderField("ServerErrorMessage"));
							}
							throw new LoggedException(new String (String.format(ThreadLocalizer.getRestLocalizer().syncError500, url)));
						default:
							LogManager.logger.getLogSync().severe(new String(String.format(new RestLocalizer_EN().syncErrorDefault, url, result)));
							throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, url,result)));
					}
				} catch ( ConnectException | SocketTimeoutException e) {
					if(stream != null){
						stream.close();
					}
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					retry = ++tryCount < connectTries;
					if(!retry){
						LogManager.logger.getLogSync().severe( new String ("Failed to send Agentdata to Server: " + url) );
						throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
					} else {
						LogManager.logger.getLogSync().info( new String ("Waiting for next connection try.") );
						Thread.sleep(  reconnectWait );
					}
				} catch ( Exception e) {
					if(stream != null){
						stream.close();
					}
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					LogManager.logger.getLogSync().severe( new String ("Failed to send Agentdata to Server: " + url) );
					throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
				}
			}
		} finally {
			if(!keepSyncArchives){		
				// Clean up unused files, if needed don't delete zipped data.
				if(FileUtils.exists(dataArchive)){
					FileUtils.delete(dataArchive);
				}			
			}
		}
		return result == 200;
	}
}
