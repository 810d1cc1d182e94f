package components.agent.sync;
import components.agent.manager.AgentManager;
import components.agent.manager.ConfigManager;
import components.agent.net.HTTPConnection;
import components.agent.net.HTTPSConnection;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.mapper.DateTimeAdapter;
import components.base.utils.DateUtils;
import components.base.utils.PlatformUtils;
import components.base.utils.StringUtils;
import components.common.mail.store.MailStore;
import components.common.mail.store.MailStoreTypes;
import components.core.configuration.NetworkConfig;
import components.core.configuration.SyncConfig;
import components.core.helpers.CertLoader;
import components.core.sync.SyncModes;

import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This class handles the sync requests for one agent. It unpacks the received data and handles them accordingly.
 */
public class AgentSyncHandler {

	/**The data to sync*/
	private AgentSyncData syncData;
	/**The id of the agent to sync for*/
	private String agentId;

	
	/**Pattern to check for agentData Files**/
	private static Pattern agentDataPattern = Pattern.compile("agentdata.*\\.scd");


	/**
	 * This method retrieves the sync data from an incoming mail store
	 * @param incomingStore The store with the new mails
	 * @param message The messages with the agent data
	 * @param markList The list for already handled mails
	 */
	public static void receiveFromMail(MailStore incomingStore, Message message, List<MarkMailSync> markList) throws Exception {

		String[] headerId = message.getHeader("ClientId");
		String agentId = "";
		if (headerId != null && headerId.length > 0) {
			agentId = headerId[0];
		}

		if (!StringUtils.isNullOrEmpty(agentId) && !ConfigManager.getCurrentConfig().getAgentId().equalsIgnoreCase(agentId)) {
			//Agentdata error not for self
			LogManager.logger.getLogSync().severe("The received Agentdata is not for this agent");
			MarkMailSync mark = new MarkMailSync();
			mark.markFailed = true;
			mark.markDate = new Date();
			mark.markMessage = message;
			mark.failedText = "Unknown AgentId";
			markList.add(mark);
			return;
		}
	    List<BodyPart> attachements = incomingStore.getAttachments(message);
        for (BodyPart attachement : attachements) {
            //Handle only Attachements that match our agentData File format
            if (agentDataPattern.matcher(attachement.getFileName()).matches()) {
            	AgentSyncData syncData = null;
            	try {
            		Key agentKey = null;
            		if (attachement.getFileName().contains("agentdata_3_")) {
            			agentKey = AgentManager.getInstance().getAgentKey(ConfigManager.getCurrentConfig().getAgentId());
            		}
            	    syncData = AgentSyncHandler.parseDataArchive(getSystemConfig().getTempPath(), attachement.getFileName(),
            	    		attachement.getInputStream(), agentKey);
					if (syncData != null) {
						LogManager.logger.getLogSync().info(new String("Handling incoming AgentData for Agent: " + syncData.agentId));
						if (ConfigManager.getCurrentConfig().getAgentId().equalsIgnoreCase(syncData.agentId)) {
							AgentSyncHandler syncHandler = AgentSyncHandler.getNewInstance(syncData.agentId);
							if (syncHandler.handleReceivedData(syncData)) {
								MarkMailSync mark = new MarkMailSync();
								mark.markHandled = true;
								mark.markDate = new Date();
								mark.markMessage = message;
								markList.add(mark);
							}
						} else {
							//Agentdata error not for self
							LogManager.logger.getLogSync().severe("The received Agentdata is not for this agent");
							MarkMailSync mark = new MarkMailSync();
							mark.markFailed = true;
							mark.markDate = new Date();
							mark.markMessage = message;
							mark.failedText = "Unknown AgentId";
							markList.add(mark);
						}
					}
				} catch (Exception e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
					LogManager.logger.getLogSync().severe(new String("Failed to handle sync data from: " + message.getFrom() + " !!!"));
				} finally {
					try {
						if (syncData != null) {
							cleanUp(syncData);
						}
						syncData = null;
					} catch (Exception e) {
						ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
					} 
				}
            }
        }
	}



	public static void markHandledMails(MailStore incomingStore, List<MarkMailSync> markList) throws Exception {
		for (MarkMailSync mark : markList) {
			if (mark.markHandled) {
				markAsHandled(incomingStore, mark.markMessage, mark.markDate);
			}
			if (mark.markFailed) {
				markAsFailed(incomingStore, mark.markMessage, mark.failedText, mark.markDate);
			}
		}

	}



	private static void markAsHandled(MailStore incomingStore, Message message, Date handledDate) throws Exception {
		//keep a copy of the mail if configured and delete it
		switch (MailStoreTypes.get(incomingStore.getMailStoreConfig().getMailStoreType())) {
			case IMAP :
			case IMAP_SSL :
			case IMAP_TLS :
			case IMAP_TLS_SSL : {
				if (ConfigManager.getCurrentConfig().getSyncConfig().isKeepSyncMails()) {
					//add the mail to the store with handled timestamp
					MimeMessage newmsg = new MimeMessage((MimeMessage) message);
					newmsg.setSubject("[" + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(handledDate) + "] " + message.getSubject());
					incomingStore.addMessage(newmsg);
				}
				//delete mail
				incomingStore.deleteMessage(message);
				break;
			}
			case O365_IMAP : {
				if (ConfigManager.getCurrentConfig().getSyncConfig().isKeepSyncMails()) {
					//add the mail to the store with handled timestamp and matching thread topic
					MimeMessage newmsg = new MimeMessage((MimeMessage) message);
					newmsg.setSubject("[" + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(handledDate) + "] " + message.getSubject());
					newmsg.setHeader("Thread-Topic",newmsg.getSubject());
					incomingStore.addMessage(newmsg);
				}
				//delete mail
				incomingStore.deleteMessage(message);
				break;
			}
			case POP3 :
			case POP3_SSL :
			case POP3_TLS :
			case POP3_TLS_SSL :
			case O365_POP : {
				//delete mail
				incomingStore.deleteMessage(message);
				break;
			}
		} //switch
	}



	private static void markAsFailed(MailStore incomingStore, Message message, String error, Date handledDate) throws Exception {
		//keep a copy of the mail marked as failed if configured and delete it
		switch (MailStoreTypes.get(incomingStore.getMailStoreConfig().getMailStoreType())) {
			case IMAP :
			case IMAP_SSL :
			case IMAP_TLS :
			case IMAP_TLS_SSL :
				if (ConfigManager.getCurrentConfig().getSyncConfig().isKeepSyncMails()) {
					MimeMessage newmsg = new MimeMessage((MimeMessage) message);
					newmsg.setSubject("[Failed: " + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(handledDate) + "] ["+error+"] " + message.getSubject());
					incomingStore.addMessage(newmsg);
				}
				incomingStore.deleteMessage(message);
				break;
				
			case O365_IMAP : {
				if (ConfigManager.getCurrentConfig().getSyncConfig().isKeepSyncMails()) {
					//add the mail to the store with matching thread topic
					MimeMessage newmsg = new MimeMessage((MimeMessage) message);
					newmsg.setSubject("[Failed: " + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(handledDate) + "] ["+error+"] " + message.getSubject());
					newmsg.setHeader("Thread-Topic",newmsg.getSubject());
					incomingStore.addMessage(newmsg);
				}
				//delete mail
				incomingStore.deleteMessage(message);
				break;
			}
			case POP3 :
			case POP3_SSL :
			case POP3_TLS :
			case POP3_TLS_SSL :
			case O365_POP : {
				//delete mail
				incomingStore.deleteMessage(message);
				break;
			}
			
		} //switch
	}


	//performs a sync of agent time with the server time
	public void syncTime() {
		int result = 0;
		Date serverTime = null;
		Date locTime = new Date();
		NetworkConfig networkConfig = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();
		SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig(); 

		switch (SyncModes.get(syncConfig.getSyncMode())) {
			case HTTPS : {
				try {
					LogManager.logger.getLogSync().info("Syncing local time with server time");
					HTTPSConnection https = new HTTPSConnection();
					if(syncConfig.isCheckServerCert()) {
						X509Certificate[] chain = new X509Certificate[1];
						X509Certificate ca = CertLoader.loadRootCa("rootCa", "KEYSTORE_PASSWORD".toCharArray(), ConfigManager.getCurrentConfig().getSystemConfig().getCertPath() + "/agentCA.p12"); 
						chain[0] = ca;
						https.setTrusted(chain);
						https.setThrustAllHosts(false);
					} else {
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
					String urlPath = url + "/sync/getTime/";
					https.sendGet(urlPath, agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd());
					result = https.getResponse();
					https.close();
					switch (result) {
						case 200: {
							if (!StringUtils.isNullOrEmpty(https.getHeaderField("serverTime"))) {
								serverTime = new DateTimeAdapter().unmarshal(https.getHeaderField("serverTime").toString());
							}
							break;
						}
						default: break;
					}
				} catch (Exception e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
				}
				break;
			}
			case HTTP : {
				try {
					LogManager.logger.getLogSync().info("Syncing local time with server time");
					HTTPConnection http = new HTTPConnection();
					http.setTimeout(syncConfig.getSyncServerTimeout());
					http.setProxyServer(networkConfig.getProxyServer());
					http.setProxyPort(networkConfig.getProxyPort());
					http.setProxyUser(networkConfig.getProxyUser());
					http.setProxyPassword(networkConfig.getProxyPassword());
					http.setProxyUseDefault(networkConfig.isProxyUseDefault());
					String url = syncConfig.getSyncServerURL();
					url = url + ":" + syncConfig.getSyncServerPort();
					String urlPath = url + "/sync/getTime/";
					http.sendGet(urlPath, agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd());
					result = http.getResponse();
					http.close();
					switch (result) {
						case 200: {
							if (!StringUtils.isNullOrEmpty(http.getHeaderField("serverTime"))) {
								serverTime = new DateTimeAdapter().unmarshal(http.getHeaderField("serverTime"));
							}
							break;
						}
						default: break;
					}
				} catch (Exception e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
				} 
				break;

			}
		} //switch

		if (serverTime != null) {
			int diff = Math.abs(DateUtils.getMinuteDifference(serverTime, locTime));
			if (diff > 5) {
				try {
					LogManager.logger.getLogSync().info("Updateing local time");
					PlatformUtils.setMaschineDate(serverTime);
				} catch (Exception e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
				}
			}
		}

	}


}
