package components.agent.sync;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.agent.manager.AgentManager;
import components.base.net.HTTPConnection;
import components.base.net.HTTPSConnection;
import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.base.utils.StringUtils;
import components.base.xml.XMLReaderFilter;
import components.core.configuration.NetworkConfig;
import components.core.configuration.SyncConfig;
import components.core.device.list.DeviceAlertList;
import components.core.device.tickets.Ticket;
import components.core.helpers.CertLoader;
import components.core.locale.ThreadLocalizer;
import components.core.manager.ConfigManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.security.cert.X509Certificate;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

/**
 * This class represents all Agent data which is to be
 * synchronized to the Server. It is serialized to XML
 * and sent to the Server.
 * 
 */
@XmlRootElement(name="ticketSyncData")
@JsonIgnoreProperties(ignoreUnknown = true)
public class TicketSyncData {

  /**
   * Stores a JAXB Context, once created. Used for all unmarshalling
   * tasks. Created only once.
   */
  private static JAXBContext context = null;

  /**
   * Agent ID of this TicketSyncData.
   */
  public String agentId = null;

  /**
   * Ticket object to synchronize.
   */
  @XmlElement(name="ticket")
  public Ticket ticket;

  /**
   * List of device alerts.
   */
  @XmlElementWrapper(name="alerts")
  @XmlElement(name="alert")
  public DeviceAlertList alerts;

  /**
   * Creates a new TicketSyncData instance.
   * 
   * @param agentId Agent ID to use for this class.
   */
  public TicketSyncData(String agentId) {
    this.agentId = agentId;
  }

  /**
   * Creates a new TicketSyncData for unmarshalling.
   */
  private TicketSyncData() {
  }

  /**
   * Loads a TicketSyncData XML file from filesystem.
   * 
   * @param path Filesystem path to the XML file.
   * @return TicketSyncData unmarshalled from the given file.
   * @throws XMLStreamException Is thrown with unmarshalling errors.
   * @throws IOException Is thrown if the file could not be read.
   * @throws JAXBException Is thrown with other errors on unmarshalling.
   */
  public static TicketSyncData loadList(String path)
    throws XMLStreamException, IOException, JAXBException {
    // A null or empty path yields an empty instance whose agentId, ticket and alerts are all null,
    // not an exception.
    if (StringUtils.isNullOrEmpty(path)) {
      return new TicketSyncData();
    }
    // The JAXB context is built on the first load and then shared by both loadList overloads.
    if(context == null) {
        context = JAXBContext.newInstance(TicketSyncData.class);
    }
    Unmarshaller unmarshaller = context.createUnmarshaller();
    TicketSyncData snyc = null;
    try {
        // The first attempt reads the file unfiltered. Only an UnmarshalException leads to the
        // second pass; I/O errors propagate to the caller.
        InputStream xmlStream = new FileInputStream(path);
        // 20971520 bytes is a 20 MiB read buffer (20 * 1024 * 1024), the same size used for
        // saving.
        InputStream bufStream = new BufferedInputStream(xmlStream, 20971520);
        snyc = (TicketSyncData)unmarshaller.unmarshal(bufStream);
        bufStream.close();
        xmlStream.close();
    }catch(UnmarshalException ex) {
        // Retry with a filtered reader
        InputStream xmlStream = new XMLReaderFilter(new FileInputStream(path));
        InputStream bufStream = new BufferedInputStream(xmlStream, 20971520);
        snyc = (TicketSyncData)unmarshaller.unmarshal(bufStream);
        bufStream.close();
        xmlStream.close();
    }
    
    unmarshaller = null;
    return snyc;
  }

  /**
   * Loads a TicketSyncData XML file from an InputStream.
   * 
   * @param stream InputStream to unmarshal from.
   * @return TicketSyncData unmarshalled from the given stream.
   * @throws XMLStreamException Is thrown with unmarshalling errors.
   * @throws IOException Is thrown if the input stream could not be read.
   * @throws JAXBException Is thrown with other errors on unmarshalling.
   */
  public static TicketSyncData loadList(InputStream stream)
          throws XMLStreamException, IOException, JAXBException {
    // A null stream yields an empty instance with all fields null, matching the empty-path case of
    // the file overload.
    if (stream == null) {
      return new TicketSyncData();
    }
    if (context == null) {
      context = JAXBContext.newInstance(TicketSyncData.class);
    }
    Unmarshaller unmarshaller = context.createUnmarshaller();
    // The stream is always wrapped in XMLReaderFilter. There is no unfiltered first try here,
    // since an arbitrary InputStream cannot be re-read after a failed unmarshal.
    InputStream bufStream = new BufferedInputStream(
            new XMLReaderFilter(stream), 20971520);
    TicketSyncData snyc = (TicketSyncData) unmarshaller.unmarshal(bufStream);
    bufStream.close();
    return snyc;
  }

  /**
   * Saves the TicketSyncData object to disk.
   * 
   * @param path Filesystem path to use for the XML output file.
   * @throws XMLStreamException Is thrown with marshalling errors.
   * @throws IOException Is thrown if the file could not be written.
   */
  public synchronized void saveList(String path)
          throws XMLStreamException, IOException {
    // Writes through a 20 MiB buffer, the same size used when reading. Both saveList overloads
    // lock on this instance, so concurrent saves of one object do not interleave.
    XMLMapper.toXMLFileBuffered(this, path, 20971520);
  }

  /**
   * Serializes the TicketSyncData object to XML directly into a given
   * OutputStream.
   * 
   * @param stream Stream to serialize TicketSyncData object into.
   * @throws XMLStreamException Is thrown with marshalling errors.
   * @throws IOException Is thrown if the given stream could not be written to.
   */
  public synchronized void saveList(OutputStream stream)
          throws XMLStreamException, IOException {
    XMLMapper.toXMLStreamBuffered(this, stream, true);
  }

  /**
   * Makes an HTTPS connection to pass this TicketSyncData object to the
   * Server in XML format.
   * 
   * @param connectTries Number of times an upload should be retried.
   * @param reconnectWait Amount of time in between two upload tries.
   * @return True on success, false if no sync server is configured.
   * @throws Exception If something went wrong with uploading or
   * (un)marshalling.
   */
  public boolean sendByHTTPS(int connectTries, int reconnectWait)
    throws Exception {
    // Get sync and network config of this agent
    SyncConfig syncConfig = AgentManager.getInstance()
            .getConfigHandler(agentId).getSyncConfig();
    NetworkConfig networkConfig = AgentManager.getInstance()
            .getConfigHandler(agentId).getNetworkConfig();

    // Skip if there is no server configured
    if (StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL())) {
      // This is the only path that returns false. Every failure after this point throws a
      // LoggedException instead.
      return false;
    }

    // Prepare the retry counter and result
    int tryCount = 0;
    int result = 0;

    // Retry-Loop
    boolean retry = true;
    // At least one attempt is always made, even when connectTries is zero or negative.
    while (retry) {
      // Create the connection object
      HTTPSConnection https = new HTTPSConnection();

      // Set Root CA List (if needed)
      if (syncConfig.isCheckServerCert()) {
        // With certificate checking on, the trust list is exactly one root CA, loaded from
        // agentCA.p12 in the configured cert path, and host checking stays enabled.
        X509Certificate[] chain = new X509Certificate[1];
        X509Certificate ca = 
            CertLoader.loadRootCa("rootCa", "KEYSTORE_PASSWORD".toCharArray(),
                ConfigManager.getCurrentConfig().getSystemConfig().
                    getCertPath() + "/agentCA.p12");
        chain[0] = ca;
        https.setTrusted(chain);
        https.setThrustAllHosts(false);
      } else {
        // With certificate checking off, no trust list is set and all hosts are accepted.
        https.setTrusted(null);
        https.setThrustAllHosts(true);
      }
      https.setUseSSLTunnel(networkConfig.isProxyUseSSLTunnel());

      // Set timeout
      https.setTimeout(syncConfig.getSyncServerTimeout());

      // Set proxy settings
      https.setProxyServer(networkConfig.getProxyServer());
      https.setProxyPort(networkConfig.getProxyPort());
      https.setProxyUser(networkConfig.getProxyUser());
      https.setProxyPassword(networkConfig.getProxyPassword());
      https.setProxyUseDefault(networkConfig.isProxyUseDefault());

      // Create url to post to
      String url = syncConfig.getSyncServerURL();
      url = url + ":" + syncConfig.getSyncServerPort();
      String urlPath = url + "/sync/pushTicket/";

      // Send HTTP request, Get HTTP response code, Close the connection
      try {
        https.sendTicket(urlPath, this, agentId,
          AgentManager.getInstance().getConfigHandler(agentId).
                getSystemConfig().getTicketPath(),
          syncConfig.getSyncServerLoginName(), syncConfig.
                getSyncServerLoginPasswd(), syncConfig.
                getSyncPostSpeedLimit());
        LogManager.logger.getLogSync().info("Waiting for server response.");
        result = https.getResponse();
        https.close();

        // No exception caught = OK
        retry = false;
        // The server's own error text, if sent, is appended to the 403, 406, 407 and 408 messages.
        String serverError = "";
        if (!StringUtils.isNullOrEmpty(
                https.getHeaderField("ServerErrorMessage")))
            serverError = 
                " -> ServerError: " + 
                https.getHeaderField("ServerErrorMessage");

        // Evaluate HTTP response code
        switch (result) {
          // Sync OK
          case HttpURLConnection.HTTP_OK:
            // This is the only status that leaves the switch without throwing.
            break;

          // Sync Error: forbidden
          case HttpURLConnection.HTTP_FORBIDDEN:
            // The log line uses the English localizer. The exception text uses the thread's
            // current localizer, so logs stay English while callers get the localized message.
            LogManager.logger.getLogSync().severe(
                    String.format(ThreadLocalizer.getRestLocalizer("EN").
                    syncError403, url) + serverError);
            // This LoggedException is caught by the generic catch below and rethrown wrapped as
            // the cause of a syncFailed LoggedException.
            throw new LoggedException(String.format(
                    ThreadLocalizer.getRestLocalizer().syncError403,
                    url) + serverError);

          // Sync Error: not acceptable
          case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
            LogManager.logger.getLogSync().severe(
                    String.format(ThreadLocalizer.getRestLocalizer("EN").
                    syncError406, url) + serverError);
            throw new LoggedException(String.format(
                    ThreadLocalizer.getRestLocalizer().syncError406,
                    url) + serverError);

          // Sync Error: proxy authentication required
          case HttpURLConnection.HTTP_PROXY_AUTH:
            LogManager.logger.getLogSync().severe(
                    String.format(ThreadLocalizer.getRestLocalizer("EN").
                    syncError407, url) + serverError);
            throw new LoggedException(String.format(
                    ThreadLocalizer.getRestLocalizer().syncError407,
                    url) + serverError);

          // Sync Error: request timeout
          case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
            LogManager.logger.getLogSync().severe(
                    String.format(ThreadLocalizer.getRestLocalizer("EN").
                    syncError408, url) + serverError);
            throw new LoggedException(String.format(
                    ThreadLocalizer.getRestLocalizer().syncError408,
                    url) + serverError);

          // Sync Error: internal server error
          case HttpURLConnection.HTTP_INTERNAL_ERROR:
            LogManager.logger.getLogSync().severe(
                    String.format(ThreadLocalizer.getRestLocalizer(
                            "EN").syncMailError500, url));
            // For 500, a server-supplied message replaces the localized text rather than being
            // appended to it.
            if (!StringUtils.isNullOrEmpty(
                    https.getHeaderField("ServerErrorMessage"))) {
                LogManager.logger.getLogSync().severe(
                    https.getHeaderField("ServerErrorMessage"));
                throw new LoggedException(
                    https.getHeaderField("ServerErrorMessage"));
            }
            throw new LoggedException(String.format(
                    ThreadLocalizer.getRestLocalizer().syncMailError500,
                    url));

          // Other error codes
          default:
            LogManager.logger.getLogSync().severe(
                    String.format(ThreadLocalizer.getRestLocalizer().
                    syncErrorDefault, url, result));
            throw new LoggedException(String.format(
                    ThreadLocalizer.getRestLocalizer().syncErrorDefault,
                    url, result));
        }
      } catch (ConnectException | SocketTimeoutException e) {
        // Exception handling with retry
        ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
        // Only connection refusals and timeouts are retried. For example, with connectTries = 3,
        // the third such failure sets tryCount to 3, so 3 < 3 is false and the method throws.
        retry = ++tryCount < connectTries;
        if (!retry) {
          LogManager.logger.getLogSync().severe(
                  "Failed to send AgentTicket to Server: " + url);
          throw new LoggedException(
                  ThreadLocalizer.getRestLocalizer().syncFailed, e);
        }
        // The wait is in milliseconds. It sits outside the try, so an InterruptedException
        // propagates to the caller unwrapped.
        Thread.sleep(reconnectWait);
      } catch (Exception e) {
        // Exception handling without retry
        ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
        // Any other failure, including the status-specific LoggedExceptions above, ends the sync
        // without retry.
        LogManager.logger.getLogSync().severe(
                "Failed to send AgentTicket to Server: " + url);
        throw new LoggedException(
                ThreadLocalizer.getRestLocalizer().syncFailed, e);
      }
    }

    // Every non-200 status throws above, so reaching this point means the server answered 200.
    return result == HttpURLConnection.HTTP_OK;
  }

  /**
   * Makes an HTTP connection to pass this TicketSyncData object to the
   * Server in XML format.
   * 
   * @param connectTries Number of times an upload should be retried.
   * @param reconnectWait Amount of time in between two upload tries.
   * @return True on success, false if no sync server is configured.
   * @throws Exception If something went wrong with uploading.
   */
  public boolean sendByHTTP(int connectTries, int reconnectWait)
    throws Exception {
    // Get sync and network config of this agent
    SyncConfig syncConfig = AgentManager.getInstance().
            getConfigHandler(agentId).getSyncConfig();
    NetworkConfig networkConfig = 
            AgentManager.getInstance().getConfigHandler(agentId).
            getNetworkConfig();

    // Skip if there is no server configured
    if (StringUtils.isNullOrEmpty(syncConfig.getSyncServerURL())) {
      // This is the only path that returns false. Every failure after this point throws a
      // LoggedException instead.
      return false;
    }

    // Prepare the retry counter and result
    int tryCount = 0;
    int result = 0;

    // Retry-Loop
    boolean retry = true;
    // This is the same loop as sendByHTTPS but over plain HTTP: no trust list, host check or SSL
    // tunnel setting is applied.
    while (retry) {
      // Create the connection object
      HTTPConnection http = new HTTPConnection();

      // Set timeout
      http.setTimeout(syncConfig.getSyncServerTimeout());

      // Set proxy settings
      http.setProxyServer(networkConfig.getProxyServer());
      http.setProxyPort(networkConfig.getProxyPort());
      http.setProxyUser(networkConfig.getProxyUser());
      http.setProxyPassword(networkConfig.getProxyPassword());
      http.setProxyUseDefault(networkConfig.isProxyUseDefault());

      // Create url to post to
      String url = syncConfig.getSyncServerURL();
      url = url + ":" + syncConfig.getSyncServerPort();
      String urlPath = url + "/sync/pushTicket/";
      
      // Send HTTP request, Get HTTP response code, Close the connection
      try {
        http.sendTicket(urlPath, this, agentId,
          AgentManager.getInstance().getConfigHandler(agentId).
                getSystemConfig().getTicketPath(),
          syncConfig.getSyncServerLoginName(), 
                syncConfig.getSyncServerLoginPasswd(), 
                syncConfig.getSyncPostSpeedLimit());
        LogManager.logger.getLogSync().info("Waiting for server response.");
        result = http.getResponse();
        http.close();

        // No exception caught = OK
        retry = false;
        String serverError = "";
        if (!StringUtils.isNullOrEmpty(
                http.getHeaderField("ServerErrorMessage")))
            serverError = 
                " -> ServerError: " + 
                http.getHeaderField("ServerErrorMessage");

        // Evaluate HTTP response code
        switch (result) {
          // OK response
          case HttpURLConnection.HTTP_OK:
            break;

          // Sync Error: forbidden
          case HttpURLConnection.HTTP_FORBIDDEN:
            // The log line is written in English. The thrown message uses the thread's current
            // localizer.
            LogManager.logger.getLogSync().severe(
                    String.format(ThreadLocalizer.getRestLocalizer("EN").
                    syncError403, url) + serverError);
            // This is caught by the generic catch below and rewrapped as the cause of a syncFailed
            // LoggedException.
            throw new LoggedException(String.format(
                    ThreadLocalizer.getRestLocalizer().syncError403,
                    url) + serverError);

          // Sync Error: not acceptable
          case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
            LogManager.logger.getLogSync().severe(
                    String.format(ThreadLocalizer.getRestLocalizer("EN").
                    syncError406, url) + serverError);
            throw new LoggedException(String.format(
                    ThreadLocalizer.getRestLocalizer().syncError406,
                    url) + serverError);

          // Sync Error: proxy authentication required
          case HttpURLConnection.HTTP_PROXY_AUTH:
            LogManager.logger.getLogSync().severe(
                    String.format(ThreadLocalizer.getRestLocalizer("EN").
                    syncError407, url) + serverError);
            throw new LoggedException(String.format(
                    ThreadLocalizer.getRestLocalizer().syncError407,
                    url) + serverError);

          // Sync Error: request timeout
          case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
            LogManager.logger.getLogSync().severe(
                    String.format(ThreadLocalizer.getRestLocalizer("EN").
                    syncError408, url) + serverError);
            throw new LoggedException(String.format(
                    ThreadLocalizer.getRestLocalizer().syncError408,
                    url) + serverError);

          // Sync Error: internal server error
          case HttpURLConnection.HTTP_INTERNAL_ERROR:
            LogManager.logger.getLogSync().severe(
                    String.format(ThreadLocalizer.getRestLocalizer("EN").
                    syncMailError500, url));
            // For 500, a server-supplied message replaces the localized text.
            if (!StringUtils.isNullOrEmpty(
                    http.getHeaderField("ServerErrorMessage"))) {
                LogManager.logger.getLogSync().severe(
                    http.getHeaderField("ServerErrorMessage"));
                throw new LoggedException(
                    http.getHeaderField("ServerErrorMessage"));
            }
            throw new LoggedException(String.format(
                    ThreadLocalizer.getRestLocalizer().syncMailError500, url));

          // Other error codes
          default:
            LogManager.logger.getLogSync().severe(
                    String.format(ThreadLocalizer.getRestLocalizer().
                    syncErrorDefault, url, result));
            throw new LoggedException(String.format(
                    ThreadLocalizer.getRestLocalizer().syncErrorDefault,
                    url, result));
        }
      } catch (ConnectException | SocketTimeoutException e) {
        // Exception handling with retry
        ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
        // Only ConnectException and SocketTimeoutException count toward connectTries. The attempt
        // that brings tryCount up to connectTries throws instead of sleeping.
        retry = ++tryCount < connectTries;
        if (!retry) {
          LogManager.logger.getLogSync().severe(
                  "Failed to send AgentTicket to Server: " + url);
          throw new LoggedException(
                  ThreadLocalizer.getRestLocalizer().syncFailed, e);
        }
        // The wait is in milliseconds and sits outside the try, so an interrupt propagates to the
        // caller unwrapped.
        Thread.sleep(reconnectWait);
      } catch (Exception e) {
        // Exception handling without retry
        ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
        LogManager.logger.getLogSync().severe(
                "Failed to send AgentTicket to Server: " + url);
        throw new LoggedException(
                ThreadLocalizer.getRestLocalizer().syncFailed, e);
      }
    }

    // Every non-200 status throws above, so reaching this point means the server answered 200.
    return result == HttpURLConnection.HTTP_OK;
  }
}
