package components.base.net;

import components.base.mapper.XMLMapper;
import components.base.utils.FileUtils;
import components.base.utils.StringUtils;
import components.base.version.UpdateRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of HTTPConnection and HTTPSConnection: one request at a time to the sync, update or hook servers,
 * with timeouts, proxy settings, extra request headers and basic authentication. The subclass opens the
 * connection (prepareConnection); the response code and headers stay readable after close().
 */
public abstract class BaseURLConnection
{
	public static final String USER_AGENT = "Mozilla/5.0 (compatible; SimpleClicks Agent)";
	private static final int BUFFER_SIZE = 8192;

	protected String baseUrl;
	protected HttpURLConnection connection;
	protected int timeout = 10000;		// connect timeout in ms
	protected int readTimeout = 0;		// read timeout in seconds, 0 = none
	protected String proxyServer;
	protected int proxyPort;
	protected String proxyUser;
	protected String proxyPassword;
	protected boolean proxyUseDefault = false;

	private final Map<String, String> requestHeaders = new LinkedHashMap<String, String>();
	private int responseCode = -1;
	private Map<String, List<String>> responseHeaders;

	protected abstract void prepareConnection(String url) throws Exception;

	public synchronized int getTimeout() { return timeout; }
	public synchronized void setTimeout(int timeout) { this.timeout = timeout; }
	public synchronized void setReadTimeout(int readTimeout) { this.readTimeout = readTimeout; }
	public synchronized void setProxyServer(String proxyServer) { this.proxyServer = proxyServer; }
	public synchronized void setProxyPort(int proxyPort) { this.proxyPort = proxyPort; }
	public synchronized void setProxyUser(String proxyUser) { this.proxyUser = proxyUser; }
	public synchronized void setProxyPassword(String proxyPassword) { this.proxyPassword = proxyPassword; }
	public synchronized boolean isProxyUseDefault() { return proxyUseDefault; }
	public synchronized void setProxyUseDefault(boolean proxyUseDefault) { this.proxyUseDefault = proxyUseDefault; }

	public HttpURLConnection getConnection() { return connection; }

	public String getChipher() { return ""; }

	// request header sent with the next requests
	public void setHeaderField(String name, String value) { requestHeaders.put(name, value); }

	// header of the last response
	public String getHeaderField(String name) {
		if (responseHeaders == null) {
			return connection == null ? null : connection.getHeaderField(name);
		}
		for (Map.Entry<String, List<String>> e : responseHeaders.entrySet()) {
			if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
				return e.getValue().get(0);
			}
		}
		return null;
	}

	public int getResponse() throws Exception {
		if (responseCode < 0) {
			responseCode = connection.getResponseCode();
			responseHeaders = connection.getHeaderFields();
		}
		return responseCode;
	}

	// body of the last response, also for error codes
	public InputStream getResponseStream() throws Exception {
		if (getResponse() >= 400) {
			InputStream error = connection.getErrorStream();
			return error != null ? error : new ByteArrayInputStream(new byte[0]);
		}
		return connection.getInputStream();
	}

	public void close() {
		if (connection != null) {
			connection.disconnect();
		}
	}

	public void sendGet(String url, String agentId, String login, String password) throws Exception {
		sendGet(url, agentId, login, password, null);
	}

	// headers: extra request headers of this request only (e.g. the server's syncJobId), null for none
	public void sendGet(String url, String agentId, String login, String password, Map<String, String> headers) throws Exception {
		openRequest(url, "GET", agentId, login, password, null);
		if (headers != null) {
			for (Map.Entry<String, String> h : headers.entrySet()) {
				connection.setRequestProperty(h.getKey(), h.getValue());
			}
		}
		connection.connect();
	}

	public void sendPost(String url, String data, String agentId, String login, String password, String contentType, String charset) throws Exception {
		byte[] bytes = data.getBytes(StringUtils.isNullOrEmpty(charset) ? "UTF-8" : charset);
		openRequest(url, "POST", agentId, login, password, contentType);
		connection.setFixedLengthStreamingMode(bytes.length);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(bytes);
		}
	}

	// posts a stream at no more than speedLimit bytes per second
	public void sendPostThrottled(String url, InputStream stream, String fileName, String agentId, String login, String password, int speedLimit, long size) throws Exception {
		openRequest(url, "POST", agentId, login, password, "application/octet-stream");
		if (!StringUtils.isNullOrEmpty(fileName)) {
			connection.setRequestProperty("FileName", fileName);
		}
		connection.setFixedLengthStreamingMode(size);
		try (OutputStream out = connection.getOutputStream()) {
			if (speedLimit > 0) {
				FileUtils.rewrite(stream, out, Math.min(BUFFER_SIZE, speedLimit), speedLimit);
			} else {
				FileUtils.rewrite(stream, out, BUFFER_SIZE);
			}
		}
	}

	// posts a file (e.g. the agent logs) to the update server, the request base64 encoded in the header UpdateRequest
	public void sendPost(String url, InputStream stream, String fileName, String agentId, String login, String password, long size, UpdateRequest request) throws Exception {
		setHeaderField("UpdateRequest", request.getBase64());
		sendPostThrottled(url, stream, fileName, agentId, login, password, 0, size);
	}

	// posts the request base64 encoded, as the update server expects it
	public void sendUpdateRequest(String url, String productId, String login, String password, UpdateRequest request) throws Exception {
		sendPost(url, request.getBase64(), productId, login, password, "text/plain; charset=UTF-8", "UTF-8");
	}

	// same with its own connect timeout (ms), to fail over quickly
	public void sendUpdateRequest(String url, String productId, String login, String password, UpdateRequest request, int timeout) throws Exception {
		setTimeout(timeout);
		sendUpdateRequest(url, productId, login, password, request);
	}

	// the objects below are sent as their XML
	public void sendMail(String url, Object notification, String agentId, String login, String password, int speedLimit) throws Exception {
		sendXml(url, notification, agentId, login, password, speedLimit);
	}

	public void sendAmq(String url, Object data, String agentId, String login, String password, int speedLimit) throws Exception {
		sendXml(url, data, agentId, login, password, speedLimit);
	}

	// the ticket's XML is written to a file in path first and posted from there
	public void sendTicket(String url, Object ticketData, String agentId, String path, String login, String password, int speedLimit) throws Exception {
		String file = path + "/" + FileUtils.getUniqueName("xml");
		XMLMapper.toXMLFile(ticketData, file);
		try (InputStream in = new FileInputStream(file)) {
			sendPostThrottled(url, in, FileUtils.getFileName(file), agentId, login, password, speedLimit, new File(file).length());
		} finally {
			FileUtils.delete(file);
		}
	}

	private void sendXml(String url, Object data, String agentId, String login, String password, int speedLimit) throws Exception {
		byte[] xml = XMLMapper.toXML(data).getBytes(StandardCharsets.UTF_8);
		sendPostThrottled(url, new ByteArrayInputStream(xml), null, agentId, login, password, speedLimit, xml.length);
	}

	private void openRequest(String url, String method, String agentId, String login, String password, String contentType) throws Exception {
		responseCode = -1;
		responseHeaders = null;
		prepareConnection(url);
		connection.setRequestMethod(method);
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(readTimeout * 1000);
		connection.setUseCaches(false);
		connection.setDoInput(true);
		connection.setDoOutput(method.equals("POST"));
		connection.setRequestProperty("User-Agent", USER_AGENT);
		if (contentType != null) {
			connection.setRequestProperty("Content-Type", contentType);
		}
		if (!StringUtils.isNullOrEmpty(agentId)) {
			connection.setRequestProperty("AgentId", agentId);
		}
		if (!StringUtils.isNullOrEmpty(login)) {
			String auth = login + ":" + (password == null ? "" : password);
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
		}
		for (Map.Entry<String, String> h : requestHeaders.entrySet()) {
			connection.setRequestProperty(h.getKey(), h.getValue());
		}
	}
}
