/*
 * Sends an SMTPMail through the transport chosen in SMTPProperties: plain SMTP, STARTTLS, implicit
 * SSL, or Office 365, where an OAuth2 client-credentials token replaces the password. send builds
 * fresh session properties on each call, then builds the message, connects, sends to all
 * recipients and closes the transport in a finally block. getOAuthToken is static and is also used
 * by MailStore to log in to mailboxes.
 */
package components.common.mail.smtp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import components.base.utils.StringUtils;
import components.common.configuration.ProxyConfig;

import jakarta.mail.SendFailedException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

import com.sun.mail.smtp.SMTPAddressFailedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

/**
 * Sends SMTPMails over SMTP (plain, STARTTLS or SSL) or to Office 365 with an OAuth2 token (XOAUTH2).
 */
public class SMTPMailer {
	private static final String O365_TOKEN_URL = "https://login.microsoftonline.com/%s/oauth2/v2.0/token";
	private static final String O365_SCOPE = "https://outlook.office365.com/.default";
	/**
	 * Timeouts are in milliseconds: 30 s to connect and 60 s per read, used for both SMTP and the
	 * token request.
	 */
	private static final int CONNECT_TIMEOUT = 30000;
	private static final int TIMEOUT = 60000;

	private SMTPProperties properties;
	private String allowedSSLProtocols;
	private ProxyConfig proxyConfig;

	private SMTPMailer(SMTPProperties properties, String allowedSSLProtocols, ProxyConfig proxyConfig) {
		this.properties = properties;
		this.allowedSSLProtocols = allowedSSLProtocols;
		this.proxyConfig = proxyConfig;
	}

	public static SMTPMailer getInstance(SMTPProperties properties, String allowedSSLProtocols, ProxyConfig proxyConfig) {
		return new SMTPMailer(properties, allowedSSLProtocols, proxyConfig);
	}

	public void send(SMTPMail mail, String agentId) throws Exception {
		SMTPTransports type = SMTPTransports.get(properties.getSmtpTransport());
		// A stored value that names no transport falls back to plain SMTP.
		if (type == null)
			type = SMTPTransports.SMTP;
		// Only SMTP_SSL uses the smtps protocol. The property keys below are built from this name
		// so they apply to the chosen protocol.
		String protocol = type.isSsl() ? "smtps" : "smtp";
		String user = properties.getSmtpUser();
		String password = properties.getSmtpPasswd();

		Properties props = new Properties();
		props.put("mail." + protocol + ".host", properties.getSmtpServer());
		props.put("mail." + protocol + ".port", String.valueOf(properties.getSmtpPort()));
		props.put("mail." + protocol + ".from", properties.getSenderAddress());
		props.put("mail." + protocol + ".connectiontimeout", String.valueOf(CONNECT_TIMEOUT));
		props.put("mail." + protocol + ".timeout", String.valueOf(TIMEOUT));
		if (type.isStartTls()) {
			// Every STARTTLS type has ssl false and so uses the smtp protocol, which is why these
			// keys are fixed. The required flag makes the send fail rather than continue
			// unencrypted.
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.starttls.required", "true");
		}
		if ((type.isStartTls() || type.isSsl()) && !StringUtils.isNullOrEmpty(allowedSSLProtocols))
			props.put("mail." + protocol + ".ssl.protocols", allowedSSLProtocols.replace(',', ' ').trim());
		if (type == SMTPTransports.O365) {
			// For Office 365 the login name defaults to the sender address, and a new token is
			// fetched for every send.
			if (StringUtils.isNullOrEmpty(user))
				user = properties.getSenderAddress();
			password = getOAuthToken(properties.getTenantId(), properties.getClientId(), properties.getClientSecret(), proxyConfig);
			props.put("mail.smtp.auth.mechanisms", "XOAUTH2");
		}
		// Authentication is on exactly when a user name is known. Without one, the transport
		// connects using only the host and port from the properties.
		boolean auth = !StringUtils.isNullOrEmpty(user);
		props.put("mail." + protocol + ".auth", String.valueOf(auth));

		Session session = Session.getInstance(props);
		MimeMessage msg = mail.buildMessage(session, agentId);
		Transport transport = session.getTransport(protocol);
		try {
			if (auth)
				transport.connect(properties.getSmtpServer(), properties.getSmtpPort(), user, password);
			else
				transport.connect();
			transport.sendMessage(msg, msg.getAllRecipients());
		} catch (SendFailedException e) {
			// a refused recipient is reported as such
			if (e.getNextException() instanceof SMTPAddressFailedException)
				throw (SMTPAddressFailedException) e.getNextException();
			throw e;
		} finally {
			transport.close();
		}
	}

	// fetches an app token for Office 365 (client credentials), through the configured proxy if any
	public static String getOAuthToken(String tenantId, String clientId, String clientSecret, ProxyConfig proxyConfig) throws IOException {
		// The tenant id is URL-encoded into the path of the token endpoint.
		URL url = new URL(String.format(O365_TOKEN_URL, URLEncoder.encode(tenantId, "UTF-8")));
		HttpURLConnection con;
		// The explicit proxy is used only when it is not set to the default and names a server.
		// Otherwise the JVM's default proxy selection applies.
		if (proxyConfig != null && !proxyConfig.isProxyUseDefault() && !StringUtils.isNullOrEmpty(proxyConfig.getProxyServer())) {
			con = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyConfig.getProxyServer(), proxyConfig.getProxyPort())));
			if (!StringUtils.isNullOrEmpty(proxyConfig.getProxyUser()))
				con.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(
						(proxyConfig.getProxyUser() + ":" + proxyConfig.getProxyPassword()).getBytes(StandardCharsets.UTF_8)));
		} else {
			con = (HttpURLConnection) url.openConnection();
		}
		con.setConnectTimeout(CONNECT_TIMEOUT);
		con.setReadTimeout(TIMEOUT);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// Builds the client-credentials form body with each value URL-encoded, so secrets
		// containing & or = survive.
		String form = "grant_type=client_credentials&client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&client_secret="
				+ URLEncoder.encode(clientSecret, "UTF-8") + "&scope=" + URLEncoder.encode(O365_SCOPE, "UTF-8");
		try (OutputStream out = con.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		int status = con.getResponseCode();
		// Responses with status 400 and above are read from the error stream, so the JSON reason
		// can go into the exception.
		try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
			JsonNode json = new ObjectMapper().readTree(in);
			// The message prefers error_description, then error. A 401 with only
			// {"error":"invalid_client"} yields "OAuth2 token request failed (401):
			// invalid_client".
			if (status >= 400 || !json.hasNonNull("access_token"))
				throw new IOException("OAuth2 token request failed (" + status + "): " + json.path("error_description").asText(json.path("error").asText()));
			return json.get("access_token").asText();
		} finally {
			con.disconnect();
		}
	}
}
