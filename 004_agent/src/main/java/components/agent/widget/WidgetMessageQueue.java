/*
 * Keeps a persistent queue of widget messages for one agent and uploads them to the configured
 * sync server over HTTPS or plain HTTP. One instance is kept in the inherited static `instance`
 * field. startMessageQueue launches a timer thread that wakes once a minute, starts a handler
 * thread when inHandler is clear, and notifies `queueNotify`. The handler waits on that monitor
 * and walks a snapshot of the inherited `messageQueue`, dropping expired entries and sending the
 * rest one attempt each. After every pass it rewrites the queue file, which loadMessageQueue reads
 * back; clearing queueStartet ends both loops.
 */
package components.agent.widget;

import components.agent.manager.AgentManager;
import components.base.net.HTTPConnection;
import components.base.net.HTTPSConnection;
import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.rabbitmq.AmqWidgetData;
import components.core.configuration.NetworkConfig;
import components.core.configuration.SyncConfig;
import components.core.helpers.CertLoader;
import components.core.locale.ThreadLocalizer;
import components.core.manager.ConfigManager;
import components.core.sync.SyncModes;
import components.core.widget.BaseWidgetMessageQueue;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.security.cert.X509Certificate;

/**
 * The `instance`, `agentId`, `messageQueue` and `queueNotify` members used throughout come from
 * BaseWidgetMessageQueue and are shared by the timer thread and the handler thread.
 */
public class WidgetMessageQueue extends BaseWidgetMessageQueue
{

    /**
     * Holds the most recently spawned handler thread; the timer overwrites it each time it starts
     * a new handler.
     */
    private Thread messageHandlerThread = null;

    /**
     * Stays true for the whole of handleMessageQueue, including while it blocks on queueNotify, so
     * the minute timer does not start a second handler while one is alive.
     */
    private boolean inHandler = false;
    /**
     * Run flag for both loops: the timer's while loop and the handler's while loop keep going only
     * while it is true.
     */
    private boolean queueStartet = false;
    private Thread queueThread = null;
    /**
     * Relative path, so it resolves against the process working directory; each save replaces the
     * whole file.
     */
    private String messageQueueStore = "config/messageQueue.obj";

    /**
     * Returns null until initInstance has run, and the cast assumes the inherited field holds this
     * subclass.
     */
    public static WidgetMessageQueue getInstance()
    {
        return (WidgetMessageQueue)instance;
    }
    /**
     * Creates the singleton only on the first call; later calls return the existing instance and
     * ignore the agentId they pass.
     */
    public static WidgetMessageQueue initInstance(String agentId) throws Exception
    {
        if ( instance == null )
        {
            instance = new WidgetMessageQueue();
            instance.agentId = agentId;
        }
        return (WidgetMessageQueue)instance;
    }

    /**
     * Requires a prior initInstance, since it reads agentId from the current instance before
     * replacing it. The old instance is only dropped from the static field; its threads are not
     * stopped here.
     */
    public static WidgetMessageQueue reinitInstance() throws Exception
    {
        String agentId = instance.agentId;
        instance = null;
        return initInstance(agentId);
    }
    /**
     * Returns false only when no sync server URL is configured; any non-200 status or failure ends
     * in an exception, so a normal return means the server answered 200. Each loop pass builds a
     * fresh connection, and only ConnectException or SocketTimeoutException leads to another pass.
     */
    protected boolean sendByHTTPS(String agentId, AmqWidgetData widgetData, int connectTries, int reconnectWait) throws Exception
    {
        SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
        NetworkConfig networkConfig = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();
        // An empty URL means HTTPS sync is not configured, so nothing is sent and the caller
        // removes nothing.
        if ( StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL()) ) return false;
        // With connectTries = 3, failures raise tryCount to 1 and 2, and each time the loop sleeps
        // and retries; at 3 the check 3 < 3 fails and the method throws, giving three attempts.
        // With 1, as handleMessageQueue passes, there is a single attempt and no sleep.
        int tryCount = 0;
        int result = 0;
        boolean retry = true;
        while ( retry )
        {
            HTTPSConnection https = new HTTPSConnection();
            // When server certificates are checked, the root CA loaded from agentCA.p12 under the
            // configured cert path becomes the only trusted certificate and host-name checks stay
            // on. Otherwise any certificate and any host are accepted.
            if ( syncConfig.isCheckServerCert() )
            {
                X509Certificate chain[] = new X509Certificate[1];
                X509Certificate ca = CertLoader.loadRootCa("rootCa","<keystore-password>".toCharArray(),ConfigManager.getCurrentConfig().getSystemConfig().getCertPath()+"/agentCA.p12");
                chain[0] = ca;
                https.setTrusted(chain);
                https.setThrustAllHosts(false);
            }
            else
            {
                https.setTrusted(null);
                https.setThrustAllHosts(true);
            }
            // Proxy and tunnel settings are reapplied on each attempt because each attempt uses a
            // new HTTPSConnection.
            https.setUseSSLTunnel(networkConfig.isProxyUseSSLTunnel());
            https.setTimeout(syncConfig.getSyncServerTimeout());
            https.setProxyServer(networkConfig.getProxyServer());
            https.setProxyPort(networkConfig.getProxyPort());
            https.setProxyUser(networkConfig.getProxyUser());
            https.setProxyPassword(networkConfig.getProxyPassword());
            https.setProxyUseDefault(networkConfig.isProxyUseDefault());
            String url = syncConfig.getSyncServerURL();

            // The port is appended to the configured URL. For example, a URL value U and port 8443
            // give U:8443, and the request goes to U:8443/sync/pushAmq/.
            url += ":" + syncConfig.getSyncServerPort();
            String urlPath = url + "/sync/pushAmq/";
            try
            {
                // Send the widget data
                https.sendAmq(urlPath, widgetData, agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), syncConfig.getSyncPostSpeedLimit());
                LogManager.logger.getLogSync().fine("Waiting for server response.");
                // The connection is closed and retry is cleared before the status is checked, so
                // any answered request ends the loop, whatever its status.
                result = https.getResponse();
                https.close();
                retry = false;
                switch ( result )
                {
                case HttpURLConnection.HTTP_OK:
                    // OK
                    break;
                // The LoggedException thrown in these cases does not leave the method directly.
                // The general catch below catches it, logs it again, and wraps it in a new
                // LoggedException whose cause it becomes. That is why handleMessageQueue inspects
                // getCause() for the status code.
                case HttpURLConnection.HTTP_FORBIDDEN:
                    // Forbidden!
                    LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError403,url));
                    throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError403,url),result);
                case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                    LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError406,url));
                    throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError406,url),result);
                case HttpURLConnection.HTTP_PROXY_AUTH:
                    // Proxy Authentication Required
                    LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError407,url));
                    throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError407,url),result);
                case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                    // Request time out
                    LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError408,url));
                    throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError408,url),result);
                // A 410 answer carries its text in the ServerErrorMessage response header, and
                // that text becomes the exception message. handleMessageQueue keeps such a message
                // unless it is at least a day old.
                case HttpURLConnection.HTTP_GONE:
                    // Gone
                    LogManager.logger.getLogSync().warning(String.format(ThreadLocalizer.getRestLocalizer().syncError410,url));
                    LogManager.logger.getLogSync().warning(https.getHeaderField("ServerErrorMessage"));
                    throw new LoggedException(https.getHeaderField("ServerErrorMessage"),result);
                // For a 500 answer, the server's own ServerErrorMessage header is preferred as the
                // exception text when present; otherwise the localized generic 500 text is used.
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    // Server error
                    LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError500,url));
                    if ( !StringUtils.isNullOrEmpty(https.getHeaderField("ServerErrorMessage")) )
                    {
                        LogManager.logger.getLogSync().severe(https.getHeaderField("ServerErrorMessage"));
                        throw new LoggedException(https.getHeaderField("ServerErrorMessage"),result);
                    }
                    throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError500,url),result);
                default:
                    LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault,url,result));
                    throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault,url,result),result);
                }
            }
            catch ( ConnectException | SocketTimeoutException e )
            {
                retry = ++tryCount < connectTries;
                if ( !retry )
                {
                    LogManager.logger.getLogSync().severe("Unable to connect to upstream server. Failed to send Widget Message to Server: " + url);
                    throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
                }
                // Give upstream server some time to recover!
                Thread.sleep(reconnectWait);
            }
            catch ( Exception e )
            {
                ErrorHandler.handleException(LogManager.logger.getLogSync(),e);
                LogManager.logger.getLogSync().severe("Failed to send Widget Message to Server: " + url);
                throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
            }
        }
        // Only reached after a response with retry cleared; every non-200 status has already
        // thrown, so this yields true here.
        return result == HttpURLConnection.HTTP_OK;
    }
    /**
     * Same flow as sendByHTTPS without certificate or SSL-tunnel setup, posting to the same
     * /sync/pushAmq/ path. The difference in failure handling is that every connect or timeout
     * failure is passed to ErrorHandler before the retry decision, not only the last one.
     */
    protected boolean sendByHTTP(String agentId, AmqWidgetData widgetData, int connectTries, int reconnectWait) throws Exception
    {
        SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
        NetworkConfig networkConfig = AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig();
        // No configured URL means nothing is sent and false is returned.
        if ( StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL()) ) return false;
        int tryCount = 0;
        int result = 0;
        boolean retry = true;
        while ( retry )
        {
            HTTPConnection http = new HTTPConnection();
            http.setTimeout(syncConfig.getSyncServerTimeout());
            http.setProxyServer(networkConfig.getProxyServer());
            http.setProxyPort(networkConfig.getProxyPort());
            http.setProxyUser(networkConfig.getProxyUser());
            http.setProxyPassword(networkConfig.getProxyPassword());
            http.setProxyUseDefault(networkConfig.isProxyUseDefault());
            String url = syncConfig.getSyncServerURL();

            // Builds the target the same way as the HTTPS path: URL, colon and port, then
            // /sync/pushAmq/.
            url += ":" + syncConfig.getSyncServerPort();
            String urlPath = url + "/sync/pushAmq/";
            try
            {
                // Send the widget data
                http.sendAmq(urlPath, widgetData, agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd(), syncConfig.getSyncPostSpeedLimit());
                LogManager.logger.getLogSync().fine("Waiting for server response.");
                result = http.getResponse();
                // The response is read and the connection closed before the status switch, so an
                // answered request never loops again.
                http.close();
                retry = false;
                switch ( result )
                {
                case HttpURLConnection.HTTP_OK:
                    // OK
                    break;
                // As in sendByHTTPS, these LoggedExceptions are caught by the general catch below
                // and rewrapped, so callers find the status code on getCause().
                case HttpURLConnection.HTTP_FORBIDDEN:
                    // Forbidden!
                    LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError403,url));
                    throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError403,url),result);
                case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                    LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError406,url));
                    throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError406,url),result);
                case HttpURLConnection.HTTP_PROXY_AUTH:
                    // Proxy Authentication Required
                    LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError407,url));
                    throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError407,url),result);
                case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                    // Request time out
                    LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError408,url));
                    throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError408,url),result);
                // For 410, the ServerErrorMessage header text becomes the exception message.
                case HttpURLConnection.HTTP_GONE:
                    // Gone
                    LogManager.logger.getLogSync().warning(String.format(ThreadLocalizer.getRestLocalizer().syncError410,url));
                    LogManager.logger.getLogSync().warning(http.getHeaderField("ServerErrorMessage"));
                    throw new LoggedException(http.getHeaderField("ServerErrorMessage"),result);
                // The server-supplied ServerErrorMessage header replaces the generic 500 text when
                // it is not empty.
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    // Server error
                    LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncError500,url));
                    if ( !StringUtils.isNullOrEmpty(http.getHeaderField("ServerErrorMessage")) )
                    {
                        LogManager.logger.getLogSync().severe(http.getHeaderField("ServerErrorMessage"));
                        throw new LoggedException(http.getHeaderField("ServerErrorMessage"),result);
                    }
                    throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncError500,url),result);
                default:
                    LogManager.logger.getLogSync().severe(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault,url,result));
                    throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().syncErrorDefault,url,result),result);
                }
            }
            catch ( ConnectException | SocketTimeoutException e )
            {
                // Each failed connection attempt is logged here, unlike the HTTPS variant, which
                // logs only the final one.
                ErrorHandler.handleException(LogManager.logger.getLogSync(),e);
                retry = ++tryCount < connectTries;
                if ( !retry )
                {
                    LogManager.logger.getLogSync().severe("Failed to send Widget Message to Server: " + url);
                    throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
                }
                // Give upstream server some time to recover!
                Thread.sleep(reconnectWait);
            }
            catch ( Exception e )
            {
                ErrorHandler.handleException(LogManager.logger.getLogSync(),e);
                LogManager.logger.getLogSync().severe("Failed to send Widget Message to Server: " + url);
                throw new LoggedException(ThreadLocalizer.getRestLocalizer().syncFailed, e);
            }
        }
        // Non-200 statuses have thrown already, so reaching here means a 200 answer.
        return result == HttpURLConnection.HTTP_OK;
    }
    /**
     * Timer thread started by startMessageQueue; it never sends anything itself, only keeps a
     * handler alive and wakes it every minute.
     */
    private class messageHandler extends Thread
    {
        @Override
        @SuppressWarnings("synthetic-access")
        public void run()
        {
            Thread.currentThread().setName("WidgetData Message Queue Timer");

            // Reads the field directly; after stopMessageQueue clears it and interrupts this
            // thread, the interrupted sleep returns and the loop exits on this check.
            while ( queueStartet )
            {
                // Relies on inHandler to avoid a second handler. A handler that ended, for example
                // through an interrupt while waiting, is replaced on the next tick.
                if ( !inHandler )
                {
                    messageHandlerThread = new Thread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            try
                            {
                                // An InterruptedException from waiting on queueNotify ends the
                                // handler quietly; handleMessageQueue has already reset inHandler
                                // in its finally block.
                                Thread.currentThread().setName("WidgetData MessageHandler");
                                handleMessageQueue();
                            }
                            catch ( InterruptedException e )
                            {

                            }
                        }
                    });
                    // Non-daemon, so a running handler keeps the JVM alive until its loop ends.
                    messageHandlerThread.setDaemon(false);
                    messageHandlerThread.start();
                }
                // Wakes a handler blocked in queueNotify.wait(), whether it waits on an empty
                // queue or after a failed pass. So failed uploads are retried at most about once a
                // minute from this timer.
                synchronized (queueNotify)
                {
                    queueNotify.notifyAll();
                }

                try
                {
                    // One-minute tick; an interrupt cuts it short so stopMessageQueue takes effect
                    // without waiting out the minute.
                    Thread.sleep(60000);
                }
                catch ( InterruptedException e )
                {
                }

            }
        }

    }

    /**
     * Does nothing unless the agent's sync config enables direct sync, and does nothing if the
     * queue is already started.
     */
    public void startMessageQueue()
    {
        if (!AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig().isDirectSync()) {
            LogManager.logger.getLog().info(new String("Agent has no direct sync connection, Widget Message Queue handling disabled."));
            return;
        }
        if ( !isQueueStartet() )
        {
            queueThread = new messageHandler();
            queueThread.setDaemon(false);
            // The flag is set before start() so the new thread's while loop sees true on its first
            // check; setting it afterwards could let the loop exit at once.
            setQueueStartet(true);
            queueThread.start();
        }
    }

    /**
     * Clears the flag first so that the interrupted timer loop and the handler loop both see false
     * when they next check it.
     */
    public void stopMessageQueue()
    {
        if ( isQueueStartet() )
        {
            setQueueStartet(false);
            if ( queueThread != null )
            {
                // Interrupts only the timer thread, to break its sleep; the handler thread is not
                // interrupted here.
                queueThread.interrupt();
            }
            queueThread = null;
        }
    }

    /**
     * Runs on the handler thread for as long as the queue is started. Each pass copies the queue
     * to an array so entries can be removed from the live queue while iterating, sends each
     * AmqWidgetData in turn, and then persists what is left.
     */
    public void handleMessageQueue() throws InterruptedException
    {
        // With the runtime skip flag set, the method returns before inHandler is set, so the timer
        // spawns a new short-lived handler every minute.
        if ( RuntimeUtils.getInstance().skipAMQ )
        {
            LogManager.logger.getLogSync().info(new String("Skipping Agent Widget Messages Upload to Server."));
            return;
        }
        try
        {
            inHandler = true;
            boolean failed = false;
            while ( queueStartet )
            {
                // Blocks when the queue is empty or the previous pass failed, so a failure is not
                // retried in a tight loop but only after the next notify.
                if ( messageQueue.size() == 0 || failed )
                {
                    synchronized (queueNotify)
                    {
                        queueNotify.wait();
                    }
                }
                if ( messageQueue.size() > 0 )
                {
                    LogManager.logger.getLogSync().info(new String("Uploading Agent Widget Messages to Server."));
                    try
                    {
                        // Entries that are not AmqWidgetData are neither sent nor removed and stay
                        // in the queue.
                        for (Object message: messageQueue.toArray(new Object[messageQueue.size()]))
                        {
                            if ( AmqWidgetData.class.isAssignableFrom(message.getClass()) )
                            {
                                AmqWidgetData widgetData = (AmqWidgetData)message;
                                // Messages that isTooOld reports as expired are removed without
                                // any upload attempt.
                                if (widgetData.isTooOld())
                                {
                                    LogManager.logger.getLogSync().warning(new String("Bouncing old Widget Message with timestamp: " + widgetData.timestamp));
                                    messageQueue.remove(message);
                                }
                                else
                                {
                                    SyncConfig syncConfig = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig();
                                    // The sync mode is reread for every message, so a config
                                    // change applies from the next message on.
                                    switch (SyncModes.get(syncConfig.getSyncMode()))
                                    {
                                    case HTTPS:
                                        try
                                        {
                                            // One attempt with no wait: sendByHTTPS throws on the
                                            // first connection failure.
                                            sendByHTTPS(agentId,widgetData,1, 0);
                                            messageQueue.remove(message);
                                            failed = false;
                                        }
                                        catch (Exception e)
                                        {
                                            // A cause of LoggedException means the server answered
                                            // with a non-200 status. A connection failure has a
                                            // network exception as its cause, goes to the else
                                            // branch, and is rethrown, which aborts the rest of
                                            // this pass.
                                            if ( e.getCause() instanceof LoggedException )
                                            {
                                                failed = true;
                                                // On 410 the message stays queued for later passes
                                                // until is24hOld reports it as a day old; then it is
                                                // dropped.
                                                if ( ((LoggedException)e.getCause()).resultCode == HttpURLConnection.HTTP_GONE )
                                                {
                                                    failed = true;
                                                    if ( widgetData.is24hOld() )
                                                    {
                                                        messageQueue.remove(message);
                                                        LogManager.logger.getLogSync().warning(new String("Bouncing old Widget Message with timestamp: " + widgetData.timestamp));
                                                    }
                                                }
                                                // A 406 answer drops the message at once, since
                                                // resending it would be refused the same way.
                                                if ( ((LoggedException)e.getCause()).resultCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE )
                                                {
                                                    failed = true;
                                                    messageQueue.remove(message);
                                                    LogManager.logger.getLogSync().warning(new String("Not allowed to send to server. Bouncing old Widget Message with timestamp: " + widgetData.timestamp));
                                                }
                                            }
                                            else
                                            {
                                                throw e;
                                            }
                                        }
                                        break;
                                    case HTTP:
                                        try
                                        {
                                            // Same handling as the HTTPS case, but sent over plain
                                            // HTTP with one attempt and no wait.
                                            sendByHTTP(agentId,widgetData,1, 0);
                                            messageQueue.remove(message);
                                            failed = false;
                                        }
                                        catch (Exception e)
                                        {
                                            // A LoggedException cause marks a server status reply;
                                            // anything else is rethrown to the outer catch and
                                            // ends this pass.
                                            if ( e.getCause() instanceof LoggedException )
                                            {
                                                failed = true;
                                                // A message answered with 410 is kept until it is a
                                                // day old and then dropped.
                                                if ( ((LoggedException)e.getCause()).resultCode == HttpURLConnection.HTTP_GONE )
                                                {
                                                    failed = true;
                                                    if ( widgetData.is24hOld() )
                                                    {
                                                        messageQueue.remove(message);
                                                        LogManager.logger.getLogSync().warning(new String("Bouncing old Widget Message with timestamp: " + widgetData.timestamp));
                                                    }
                                                }
                                                // A 406 answer removes the message unconditionally.
                                                if ( ((LoggedException)e.getCause()).resultCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE )
                                                {
                                                    failed = true;
                                                    messageQueue.remove(message);
                                                    LogManager.logger.getLogSync().warning(new String("Not allowed to send to server. Bouncing old Widget Message with timestamp: " + widgetData.timestamp));
                                                }
                                            }
                                            else
                                            {
                                                throw e;
                                            }
                                        }
                                        break;
                                    default:
                                        // No SyncMode? Drop the message
                                        messageQueue.remove(message);
                                        failed = false;
                                        break;
                                    }
                                }

                            }
                        }
                    }
                    catch ( final Exception e )
                    {
                        ErrorHandler.handleException(e);
                        failed = true;
                    }
                    finally
                    {
                        // Runs after every pass, successful or not, so the file mirrors the queue
                        // after removals.
                        saveMessageQueue();
                    }
                }
            }
        }
        finally
        {
            // Cleared on every exit, including an InterruptedException from wait, so the timer can
            // start a replacement handler.
            inHandler = false;
        }
    }

    /**
     * Writes every queued object, in queue order, into one serialization stream that replaces the
     * previous file. Any error, such as a non-serializable entry, goes only to ErrorHandler,
     * leaving the file partly written or unchanged.
     */
    public void saveMessageQueue()
    {
        FileOutputStream fo;
        try
        {
            fo = new FileOutputStream(messageQueueStore);
            ObjectOutputStream out = new ObjectOutputStream(fo);
            for (Object obj: messageQueue)
            {
                out.writeObject(obj);
            }
            out.close();
            fo.close();
        }
        catch ( final Exception e )
        {
            ErrorHandler.handleException(e);
        }
    }

    /**
     * The in-memory queue is emptied first, so a missing or unreadable file leaves an empty queue
     * rather than stale entries.
     */
    @SuppressWarnings("unchecked")
    public void loadMessageQueue()
    {
        messageQueue.clear();
        try
        {
            if ( FileUtils.exists(messageQueueStore) )
            {
                FileInputStream fo = new FileInputStream(messageQueueStore);
                ObjectInputStream in = new ObjectInputStream(fo);
                Object obj = null;
                // Reading the first object separately handles an empty stream: EOFException leaves
                // obj null and the loop below never runs.
                try
                {
                    obj = in.readObject();
                }
                catch ( EOFException e )
                {

                }
                // Objects are appended in the order they were saved; the loop ends when readObject
                // hits end of stream and obj stays null. Other read errors abort loading via the
                // outer catch, keeping whatever was read so far.
                while ( obj != null )
                {
                    messageQueue.add(obj);
                    obj = null;
                    try
                    {
                        obj = in.readObject();
                    }
                    catch ( EOFException e )
                    {

                    }
                }

                in.close();
                fo.close();
            }
        }
        catch ( final Exception e )
        {
            ErrorHandler.handleException(e);
        }

    }

    /**
     * Synchronized accessor used by start and stop. The timer and handler loops read the field
     * directly instead.
     */
    public synchronized boolean isQueueStartet()
    {
        return queueStartet;
    }

    /**
     * Synchronized setter; clearing the flag is what lets both worker loops end.
     */
    public synchronized void setQueueStartet(boolean queueStartet)
    {
        this.queueStartet = queueStartet;
    }

}
