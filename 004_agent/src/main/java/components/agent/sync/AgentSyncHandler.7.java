package components.agent.sync;
import components.agent.manager.AgentManager;
import components.agent.net.HTTPConnection;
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
import components.core.locale.ThreadLocalizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AgentSyncHandler
{
    private String   agentId;
    private boolean  keepSyncArchives = false;

    private static String resolveArchivePath(String basePath, String archiveName) throws Exception
    {
        Path base = Paths.get(basePath).toAbsolutePath().normalize();
        Path target = base.resolve(archiveName).normalize();
        if(!target.startsWith(base) || target.equals(base))
            throw new Exception("Unable to handle received sync data. HTTP Header ArchiveName is not a file name inside the temp path: " + archiveName);
        return basePath + "/" + archiveName;
    }

    public boolean sendErrorByHTTP(SyncException ex, int connectTries, int reconnectWait) throws Exception
    {
        String          dataArchive = "";
        AgentSyncData   syncData = null;
        SyncConfig      syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
        NetworkConfig   networkConfig = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();

        if(StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL()))
            return false;

        int tryCount = 0;
        int result = 0;
        boolean retry = true;

        try
        {
            while(retry)
            {
                HTTPConnection  http = new HTTPConnection();

                http.setTimeout(syncConfig.getSyncServerTimeout());
                http.setProxyServer(networkConfig.getProxyServer());
                http.setProxyPort(networkConfig.getProxyPort());
                http.setProxyUser(networkConfig.getProxyUser());
                http.setProxyPassword(networkConfig.getProxyPassword());
                http.setProxyUseDefault(networkConfig.isProxyUseDefault());

                String url = syncConfig.getSyncServerURL();

                // Now add port and path to URL
                url = url + ":" + syncConfig.getSyncServerPort();
                String urlPath = url + "/sync/syncData";

                try
                {
                    ByteArrayOutputStream nStream = new ByteArrayOutputStream();

                    XMLMapper.toXMLStream(ex, nStream);

                    http.sendPostThrottled(urlPath, new ByteArrayInputStream(nStream.toByteArray()), "", agentId, syncConfig.getSyncServerLoginName(),
                            syncConfig.getSyncServerLoginPasswd(), syncConfig.getSyncPostSpeedLimit(), nStream.size());

                    LogManager.logger.getLogSync().info("Waiting for server error response.");

                    result = http.getResponse();
                    http.close();
                    retry = false;
                    switch(result)
                    {
                        case 200:
                            // Sync Erfolgreich
                            break;
                        case 500:
                            LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError500, url));
                            if(!StringUtils.isNullOrEmpty(http.getHeaderField("ServerErrorMessage")))
                            {
                                LogManager.logger.getLogSync().severe(http.getHeaderField("ServerErrorMessage"));
                                throw new LoggedException(http.getHeaderField("ServerErrorMessage"));
                            }
                            else
                            {
                                throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError500, url));
                            }
                        default:
                            LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, url, result));
                            throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, url, result));
                    }

                }
                catch(ConnectException|SocketTimeoutException e)
                {
                    ErrorHandler.handleException(LogManager.logger.getLogSync(), e);

                    retry = (++tryCount < connectTries);
                    if(!retry)
                    {
                        LogManager.logger.getLogSync().severe("Failed to send Agenterror to Server: " + url);
                    }
                    else
                    {
                        Thread.sleep(reconnectWait);
                    }
                }
                catch(Exception e)
                {
                    ErrorHandler.handleException(LogManager.logger.getLogSync(), e);

                    retry = false;
                    LogManager.logger.getLogSync().severe("Failed to send Agenterror to Server: " + url);
                }
            }
        }
        finally
        {
            if (FileUtils.exists(dataArchive))
            {
                FileUtils.delete(dataArchive);
            }
            if (syncData != null)
            {
                PathUtils.delete(syncData.dataPath, true);
            }
        }

        return (result == 200);
    }

    //normal HTTP-Mode for synchronisation.
    public boolean getByHTTP(int connectTries, int reconnectWait) throws Exception
    {
        String          dataArchive = "";
        AgentSyncData   syncData = null;
        SyncConfig      syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
        NetworkConfig   networkConfig = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();

        if(StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL()))
            return false;

        int tryCount = 0;
        int result = 0;
        boolean retry = true;

        try
        {
            while(retry)
            {
                HTTPConnection  http = new HTTPConnection();

                http.setTimeout(syncConfig.getSyncServerTimeout());
                http.setReadTimeout(syncConfig.getSyncServerReadTimeout());
                http.setProxyServer(networkConfig.getProxyServer());
                http.setProxyPort(networkConfig.getProxyPort());
                http.setProxyUser(networkConfig.getProxyUser());
                http.setProxyPassword(networkConfig.getProxyPassword());
                http.setProxyUseDefault(networkConfig.isProxyUseDefault());

                String url = syncConfig.getSyncServerURL();

                // Now add port and path to URL
                url = url + ":" + syncConfig.getSyncServerPort();
                String urlPath = url + "/sync/syncData";

                try
                {
                    http.sendGet(urlPath, agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd());

                    LogManager.logger.getLogSync().info(new String("Waiting for server download response."));

                    result = http.getResponse();
                    LogManager.logger.getLogSync().info(new String("Got resultcode: " + result + " as server download response."));

                    retry = false;
                    String crypted = http.getHeaderField("CryptArchive");
                    Key agentKey = null;

                    if (!StringUtils.isNullOrEmpty(crypted) && crypted.equalsIgnoreCase("true"))
                    {
                        agentKey = AgentManager.getInstance().getAgentKey(agentId);
                    }

                    switch(result)
                    {
                        case 302:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError302, url)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError302, url)));
                        case 403:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError403, url)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError403, url)));
                        case 406:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError406, url)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError406, url)));
                        case 407:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError407, url)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError407, url)));
                        case 408:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError408, url)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError408, url)));
                        case 500:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError500, url)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError500, url)));
                        case 200:
                        {
                            InputStream stream = http.getResponseStream();
                            String archiveName = http.getConnection().getHeaderField("ArchiveName");
                            if(StringUtils.isNullOrEmpty(archiveName))
                                throw new Exception("Unable to handle received sync data. HTTP Header ArchiveName not set.");
                            dataArchive = new String(resolveArchivePath(getSystemConfig().getTempPath(), archiveName));
                            FileUtils.rewrite(stream, dataArchive);

                            syncData = parseDataArchive(getSystemConfig().getTempPath(), dataArchive, agentKey);
                            stream.close();
                            http.close();

                            this.handleReceivedData(syncData);
                            break;
                        }
                        default:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, url, result)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, url, result)));
                    }

                }
                catch(ConnectException|SocketTimeoutException e)
                {
                    ErrorHandler.handleException(LogManager.logger.getLogSync(), e);

                    retry = (++tryCount < connectTries);
                    if(!retry)
                    {
                        LogManager.logger.getLogSync().severe(new String("Failed to download Agentdata from Server: " + url));
                        throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
                    }
                    else
                    {
                        Thread.sleep(reconnectWait);
                    }
                }
                catch(Exception e)
                {
                    ErrorHandler.handleException(LogManager.logger.getLogSync(), e);

                    SyncException se = new SyncException();
                    se.message = new String(e.getMessage());
                    se.trace = ExceptionUtils.getStackTrace(e);
                    se.agentId = agentId;
                    se.downSyncTimestamp = AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().getLastDownSync();
                    se.errorTimestamp = new Timestamp(new Date().getTime());

                    try
                    {
                        sendErrorByHTTP(se,1,0);
                    }
                    catch(Exception ex){}

                    LogManager.logger.getLogSync().severe(new String("Failed to download Agentdata from Server: " + url));
                    throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
                }
            }
        }
        finally
        {
            if (!keepSyncArchives && FileUtils.exists(dataArchive))
            {
                FileUtils.delete(dataArchive);
            }
            if (syncData != null)
            {
                PathUtils.delete(syncData.dataPath, true);
            }
        }

        return (result == 200);
    }

    /*
     * In this synctype the Agent asks the Server for data. The Server exports the Data to be delivered,
     * and gives the Agent a job id with which the Agent asks the server repeatedly for the status.
     * When the server is done generating the data, the status changes to code 200 and the data is delivered.
     */
    public boolean getByHTTPPullmode(int connectTries, int reconnectWait) throws Exception
    {
        String          dataArchive = "";
        AgentSyncData   syncData = null;
        SyncConfig      syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
        NetworkConfig   networkConfig = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();

        if(StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL()))
            return false;

        int tryCount = 0;
        int result = 0;
        boolean retry = true;
        Map<String, String> map = new HashMap<>();

        try
        {
            while(retry)
            {
                HTTPConnection  http = new HTTPConnection();

                http.setTimeout(syncConfig.getSyncServerTimeout());
                http.setReadTimeout(syncConfig.getSyncPullReadTimeout());
                http.setProxyServer(networkConfig.getProxyServer());
                http.setProxyPort(networkConfig.getProxyPort());
                http.setProxyUser(networkConfig.getProxyUser());
                http.setProxyPassword(networkConfig.getProxyPassword());
                http.setProxyUseDefault(networkConfig.isProxyUseDefault());

                String url = syncConfig.getSyncServerURL();

                // Now add port and path to URL
                url = url + ":" + syncConfig.getSyncServerPort();
                String urlPath = url + "/sync/requestSync";

                try
                {
                    http.sendGet(urlPath, agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd());

                    LogManager.logger.getLogSync().info(new String("Waiting for server download response."));

                    result = http.getResponse();

                    String jobId = http.getHeaderField("syncJobId");

                    http.close();

                    retry = false;

                    urlPath = url + "/sync/getDownSyncResult";

                    map.put("syncJobId", jobId);

                    // 206: the server is still generating the sync data
                    while(result == 206)
                    {
                        LogManager.logger.getLogSync().info(new String("Server is still generating SyncData."));

                        http.sendGet(urlPath, agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), map);
                        result = http.getResponse();
                        if(result == 206)
                            http.close();
                    }

                    LogManager.logger.getLogSync().info(new String("Got resultcode: " + result + " as server download response."));

                    switch(result)
                    {
                        case 302:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError302, url)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError302, url)));
                        case 403:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError403, url)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError403, url)));
                        case 406:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError406, url)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError406, url)));
                        case 407:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError407, url)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError407, url)));
                        case 408:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError408, url)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError408, url)));
                        case 500:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError500, url)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncError500, url)));
                        case 200:
                        {
                            InputStream stream = http.getResponseStream();
                            String archiveName = http.getConnection().getHeaderField("ArchiveName");
                            if(StringUtils.isNullOrEmpty(archiveName))
                                throw new Exception("Unable to handle received sync data. HTTP Header ArchiveName not set.");
                            dataArchive = new String(resolveArchivePath(getSystemConfig().getTempPath(), archiveName));
                            FileUtils.rewrite(stream, dataArchive);
                            String crypted = http.getHeaderField("CryptArchive");
                            Key agentKey = null;

                            if (!StringUtils.isNullOrEmpty(crypted) && crypted.equalsIgnoreCase("true"))
                            {
                                agentKey = AgentManager.getInstance().getAgentKey(agentId);
                            }

                            syncData = parseDataArchive(getSystemConfig().getTempPath(), dataArchive, agentKey);
                            stream.close();
                            http.close();

                            this.handleReceivedData(syncData);
                            break;
                        }
                        default:
                            LogManager.logger.getLogSync().severe(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, url, result)));
                            throw new LoggedException(new String(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault, url, result)));
                    }

                }
                catch(ConnectException|SocketTimeoutException e)
                {
                    ErrorHandler.handleException(LogManager.logger.getLogSync(), e);

                    retry = (++tryCount < connectTries);
                    if(!retry)
                    {
                        LogManager.logger.getLogSync().severe(new String("Failed to download Agentdata from Server: " + url));
                        throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
                    }
                    else
                    {
                        Thread.sleep(reconnectWait);
                    }
                }
                catch(Exception e)
                {
                    ErrorHandler.handleException(LogManager.logger.getLogSync(), e);

                    SyncException se = new SyncException();
                    se.message = new String(e.getMessage());
                    se.trace = ExceptionUtils.getStackTrace(e);
                    se.agentId = agentId;
                    se.downSyncTimestamp = AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().getLastDownSync();
                    se.errorTimestamp = new Timestamp(new Date().getTime());

                    try
                    {
                        sendErrorByHTTP(se,1,0);
                    }
                    catch(Exception ex){}

                    LogManager.logger.getLogSync().severe(new String("Failed to download Agentdata from Server: " + url));
                    throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
                }
            }
        }
        finally
        {
            if (!keepSyncArchives && FileUtils.exists(dataArchive))
            {
                FileUtils.delete(dataArchive);
            }
            if (syncData != null)
            {
                PathUtils.delete(syncData.dataPath, true);
            }
        }

        return (result == 200);
    }

}
