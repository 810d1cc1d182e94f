/*
 * Runs the agent's backend web server against a test agent in a temporary folder and drives it
 * over HTTP the way the browser GUI does. The setup gives the client contact an admin login, binds
 * the server to a free loopback port and starts it. The helpers log in through the form endpoint
 * with an HMAC of the password and keep the session cookie. The tests share the static port and
 * the service, so their order matters: the order-1 tests need a live session, and later ones probe
 * refusal, move the port, turn on TLS and finally stop the server.
 */
package components.agent.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import components.agent.TestAgent;
import components.agent.interfaces.IAgentHandlers;
import components.agent.widget.WidgetMessageQueue;
import components.base.cipher.Utils;
import components.base.log.LogManager;
import components.common.Globals;
import components.common.backend.login.UserLogin;
import components.common.store.DbEngineTypes;
import components.core.configuration.NetworkConfig;
import components.core.configuration.SyncConfig;
import components.core.locale.ThreadLocalizer;
import components.core.manager.NetworkManager;
import components.core.sync.SyncModes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.SyncServerStandIn;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentBackendServiceTest {

	/**
	 * One folder for the whole class holds the agent's data; savedSystemConfigKeepsTheDataFolder
	 * checks that the data path still points here.
	 */
	@TempDir
	static Path base;

	static IAgentHandlers agentData;
	static AgentBackendService service;
	/**
	 * This is the current plain HTTP port, and every helper builds its URL from it, so reassigning
	 * it in the restart test moves all later requests to the new port.
	 */
	static int port;

	/**
	 * The free port goes into the network config before initServer and startServer, because the
	 * server takes its port from there, as the restart test also relies on.
	 */
	@BeforeAll
	static void startAgentAndServer() throws Exception {
		agentData = TestAgent.start(base);

		// This admin login keeps the plain password "secret" that login() hashes, and the
		// contact-password test expects it at index 0 of the logins.
		UserLogin admin = new UserLogin();
		admin.contactId = Globals.id1;
		admin.userId = Globals.id1;
		admin.userLogin = "admin";
		admin.userPassword = "secret";
		agentData.getContactHandler().getClient().contactId = Globals.id1; // the client contact's ID, as in the service's store
		agentData.getContactHandler().getClient().logins.add(admin);

		port = freePort();
		agentData.getConfigHandler().getNetworkConfig().setServerPort(port);
		NetworkManager.initInstance();
		WidgetMessageQueue.initInstance(agentData.getAgentId());
		service = AgentBackendService.getInstance();
		service.initServer();
		service.startServer();
	}

	@AfterAll
	static void stopServer() throws Exception {
		// The check guards stopServer because the last ordered test already stops the server.
		if (service.isStarted())
			service.stopServer();
		// one service per JVM: leave no recorded update to the other tests
		service.runUpdate = "";
	}

	/**
	 * Each answer wraps its records in a data array or gives a total, and each is compared with
	 * what the agent's handlers hold, so the endpoints must read the live agent data.
	 */
	@Test
	@Order(1)
	void loggedInRequestsAnswerFromTheAgentsData() throws Exception {
		HttpClient client = login("secret");
		String agentId = agentData.getConfigHandler().getAgentId();

		JsonNode networkConfig = getJson(client, "/json/system/networkConfig");
		assertEquals(port, networkConfig.get("data").get(0).get("serverPort").asInt());
		JsonNode state = getJson(client, "/json/system/systemState");
		assertEquals(agentId, state.get("data").get(0).get("agentId").asText());

		JsonNode login = getJson(client, "/json/backend/getLogin");
		assertEquals("admin", login.get("data").get(0).get("userLogin").asText());
		JsonNode contact = getJson(client, "/json/master/contacts/client");
		assertEquals(agentData.getContactHandler().getClient().contactId, contact.get("data").get(0).get("contactId").asText());

		JsonNode devices = getJson(client, "/json/devices/getDeviceList");
		assertEquals(agentData.getDeviceHandler().getPrintDevices().size(), devices.get("total").asInt());
		JsonNode tickets = getJson(client, "/json/statistics/tickets?start=0&limit=25");
		assertEquals(0, tickets.get("total").asInt());
		JsonNode manufacturers = getJson(client, "/json/definitions/getManufacturers");
		assertEquals(agentData.getDefinitionHandler().getManufacturers().size(), manufacturers.get("data").size());

		// With no open supplies order, the endpoint answers success false with the localized
		// message for that case.
		JsonNode order = getJson(client, "/json/notifications/sendSuppliesOrder");
		assertFalse(order.get("success").asBoolean());
		assertEquals(ThreadLocalizer.getRestLocalizer().noOpenSuppliesOrder, order.get("message").asText());
		// the GUI tests the mail store settings of the sync config it shows
		JsonNode syncConfig = getJson(client, "/json/system/syncConfig").get("data").get(0);
		JsonNode mailStore = getJson(client, "/json/network/testMailStore?syncConfig=" + enc(syncConfig.toString()));
		assertFalse(mailStore.get("success").asBoolean());
		assertEquals("Mail store not completly configured.", mailStore.get("message").asText());
	}

	/**
	 * A known stored password is set on the MySQL store config first. The first request sends the
	 * config with the password field as the GUI received it, and the second sends a literal wrong
	 * one. Both must come back with an access-denied message from the store.
	 */
	@Test
	@Order(1)
	void storeConnectionTestWithAWrongPasswordAnswersTheConnectionError() throws Exception {
		// the GUI edits one of the store configs the agent hands it and sends it back
		agentData.getConfigHandler().getDatabaseConfig().getConfigById(DbEngineTypes.MySql.getValue()).password = "agent";
		HttpClient client = login("secret");
		// This stays null if the agent lists no MySQL config, and the put calls below then fail
		// with a NullPointerException.
		ObjectNode mariaDb = null;
		for (JsonNode config : getJson(client, "/json/system/dataStoreConfigs").get("data")) {
			if (config.get("dbEngineType").asInt() == DbEngineTypes.MySql.getValue())
				mariaDb = (ObjectNode) config;
		}
		// the masked password stands for the stored one on the stored host only
		mariaDb.put("hostName", "127.0.0.1").put("port", "3306").put("catalog", "agenttest").put("userName", "agent");
		JsonNode answer = getJson(client, "/json/system/testStoreConfig?storeConfig=" + enc(mariaDb.toString()));
		assertTrue(answer.get("nestedMessage").asText().contains("Access denied"), answer.toString());
		mariaDb.put("password", "wrong");
		answer = getJson(client, "/json/system/testStoreConfig?storeConfig=" + enc(mariaDb.toString()));
		assertFalse(answer.get("success").asBoolean());
		assertTrue(answer.get("nestedMessage").asText().contains("Access denied"), answer.toString());
	}

	/**
	 * The client contact comes back with the admin login password replaced by twelve hash signs.
	 * Saving that unchanged JSON must keep the stored "secret", which every test here needs
	 * because each one logs in with it.
	 */
	@Test
	@Order(1)
	void clientContactHidesTheLoginPasswordsAndKeepsThemWhenSaved() throws Exception {
		HttpClient client = login("secret");
		String contact = get(client, "/json/master/contacts/client").body();
		assertEquals("############", new ObjectMapper().readTree(contact).get("data").get(0).get("logins").get(0).get("userPassword").asText());
		JsonNode saved = put(client, "/json/master/contacts/client", contact);
		assertTrue(saved.get("success").asBoolean(), saved.toString());
		assertEquals("secret", agentData.getContactHandler().getClient().logins.get(0).userPassword);
	}

	/**
	 * A round trip of the system config through GET and PUT must leave the base data path at the
	 * temporary folder the agent was started in.
	 */
	@Test
	@Order(1)
	void savedSystemConfigKeepsTheDataFolder() throws Exception {
		HttpClient client = login("secret");
		String config = get(client, "/json/system/systemConfig").body();
		JsonNode saved = put(client, "/json/system/systemConfig", config);
		assertTrue(saved.get("success").asBoolean(), saved.toString());
		assertEquals(base.toString(), agentData.getConfigHandler().getSystemConfig().getBaseDataPath());
	}

	@Test
	@Order(1)
	void manualSyncKeepsTheMailboxPasswordsTheGuiMasks(@TempDir Path serverDir) throws Exception {
		SyncServerStandIn server = new SyncServerStandIn(serverDir);
		server.start(0);
		SyncConfig sync = agentData.getConfigHandler().getSyncConfig();
		sync.setSyncMode(SyncModes.HTTP.getValue());
		sync.setSyncServerURL("http://127.0.0.1");
		sync.setSyncServerPort(server.getPort());
		sync.setSyncBidiEnabled(false);
		sync.getMailStoreConfig().setMailStorePasswd("mailbox");
		sync.getMailStoreConfig().setClientSecret("client");
		sync.setProxyPassword("proxy");
		LogManager.logger.initLogSync();
		HttpClient client = login("secret");
		JsonNode syncConfig = getJson(client, "/json/system/syncConfig").get("data").get(0);
		assertEquals("############", syncConfig.get("proxyPassword").asText());
		try {
			JsonNode answer = getJson(client, "/json/system/syncAgentData?syncConfig=" + enc(syncConfig.toString()));
			assertTrue(answer.get("success").asBoolean(), answer.toString());
		} finally {
			server.stop();
		}
		assertEquals("mailbox", agentData.getConfigHandler().getSyncConfig().getMailStoreConfig().getMailStorePasswd());
		assertEquals("client", agentData.getConfigHandler().getSyncConfig().getMailStoreConfig().getClientSecret());
		assertEquals("proxy", agentData.getConfigHandler().getSyncConfig().getProxyPassword());
	}

	/**
	 * Runs after the order-1 tests with a fresh client that has no session cookie. A protected
	 * endpoint answers 303 to the login page, while health and hmac.js answer directly, and
	 * hmac.js carries the digest that postLogin uses as the HMAC key.
	 */
	@Test
	@Order(2)
	void requestsWithoutLoginAreRefusedExceptHealthAndHmac() throws Exception {
		HttpClient client = newClient();
		HttpResponse<String> resp = get(client, "/json/system/networkConfig");
		assertEquals(303, resp.statusCode());
		assertTrue(resp.headers().firstValue("Location").orElse("").contains(AgentBackendService.LOGIN_PAGE));

		assertEquals(200, get(client, "/json/system/health").statusCode());
		HttpResponse<String> hmac = get(client, "/json/backend/hmac.js");
		assertTrue(hmac.body().contains(service.backendLogin.getHMACDigest()));
	}

	/**
	 * A login with the wrong password is redirected with error=true and opens no session, so the
	 * same client is still sent to the login page.
	 */
	@Test
	@Order(3)
	void wrongPasswordLeadsToTheErrorPage() throws Exception {
		HttpClient client = newClient();
		HttpResponse<String> resp = postLogin(client, "wrong");
		assertTrue(resp.headers().firstValue("Location").orElse("").contains("error=true"));
		assertEquals(303, get(client, "/json/system/networkConfig").statusCode());
	}

	/**
	 * Moves the server to a new free port. The static port changes first so the helpers follow it,
	 * and the old port must refuse connections after the restart.
	 */
	@Test
	@Order(4)
	void restartServerListensOnTheChangedPort() throws Exception {
		int oldPort = port;
		port = freePort();
		agentData.getConfigHandler().getNetworkConfig().setServerPort(port);
		service.restartServer();

		assertTrue(service.isRunning);
		assertEquals(200, get(newClient(), "/json/system/health").statusCode());
		assertThrows(ConnectException.class, () -> newClient().send(
			HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + oldPort + "/json/system/health")).build(), HttpResponse.BodyHandlers.ofString()));
	}

	/**
	 * Trusts only the root CA the agent serves and reaches the secure port over HTTPS. This works
	 * only if the restarted server presents a certificate issued by that CA, and the Java client's
	 * default host name check also requires that certificate to match 127.0.0.1.
	 */
	@Test
	@Order(5)
	void secureServerPortServesTlsWithACertificateFromTheAgentCa() throws Exception {
		// the browser downloads the agent's root CA to trust it
		HttpResponse<byte[]> rootCert = login("secret").send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/json/system/rootCert")).build(),
			HttpResponse.BodyHandlers.ofByteArray());
		Certificate ca = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(rootCert.body()));
		int securePort = freePort();
		NetworkConfig networkConfig = agentData.getConfigHandler().getNetworkConfig();
		networkConfig.setSecureServerPort(securePort);
		networkConfig.setSecureServerPortEnabled(true);
		service.restartServer();

		// Enabling the secure port must leave the keystore file in the certificate folder.
		assertTrue(Files.exists(Paths.get(agentData.getConfigHandler().getSystemConfig().getCertPath(), AgentBackendService.KEYSTORE_FILE)));
		KeyStore trust = KeyStore.getInstance("PKCS12");
		// Calling load(null, null) creates an empty in-memory store that holds just the CA.
		trust.load(null, null);
		trust.setCertificateEntry("rootCa", ca);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		HttpClient https = HttpClient.newBuilder().sslContext(ssl).build();
		HttpResponse<String> health = https.send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + securePort + "/json/system/health")).build(),
			HttpResponse.BodyHandlers.ofString());
		assertEquals(200, health.statusCode());
		// the plain port redirects to the secure one
		HttpResponse<String> plain = get(newClient(), "/json/system/health");
		// A client without a session gets 302 with the secure port in Location.
		assertEquals(302, plain.statusCode());
		assertTrue(plain.headers().firstValue("Location").orElse("").startsWith("https://127.0.0.1:" + securePort + "/"));
	}

	@Test
	@Order(6)
	void stopServerWithAnUpdateRecordsItForTheService() throws Exception {
		service.stopServer("/tmp/update.aup", "2.1", "345", "agent");

		assertFalse(service.isRunning);
		assertFalse(service.isStarted());
		assertEquals("/tmp/update.aup", service.runUpdate);
		assertEquals("agent", service.updateType);
		assertFalse(service.restartService);
		assertThrows(ConnectException.class, () -> get(newClient(), "/json/system/health"));
	}

	/**
	 * Automatic redirects are off so the tests see the 303 and 302 answers, and the cookie manager
	 * keeps the session cookie set by the login.
	 */
	static HttpClient newClient() {
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
	}

	/**
	 * A successful login is a 303 whose Location has no error marker, and the returned client
	 * carries the session.
	 */
	static HttpClient login(String password) throws Exception {
		HttpClient client = newClient();
		HttpResponse<String> resp = postLogin(client, password);
		assertEquals(303, resp.statusCode());
		assertFalse(resp.headers().firstValue("Location").orElse("").contains("error"));
		return client;
	}

	static HttpResponse<String> postLogin(HttpClient client, String password) throws Exception {
		// the GUI sends the password as HMAC-MD5 with the digest of hmac.js
		String hmac = Utils.hmacDigest(password, service.backendLogin.getHMACDigest(), "HmacMD5");
		// The login form is form-encoded with the user name "@admin" and the HMAC in place of the
		// plain password.
		String form = "j_username=" + enc("@admin") + "&j_password=" + enc(hmac);
		return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/j_security_check"))
			.header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Requests go over plain HTTP on the current port, so after the TLS test the answer is the
	 * redirect rather than the resource.
	 */
	static HttpResponse<String> get(HttpClient client, String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	// the GUI saves with a PUT of the JSON it was sent
	static JsonNode put(HttpClient client, String path, String json) throws Exception {
		return new ObjectMapper().readTree(client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
			.PUT(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString()).body());
	}

	/**
	 * Fails with the path and body in the message on any status other than 200, then parses the
	 * body.
	 */
	static JsonNode getJson(HttpClient client, String path) throws Exception {
		HttpResponse<String> resp = get(client, path);
		assertEquals(200, resp.statusCode(), path + ": " + resp.body());
		return new ObjectMapper().readTree(resp.body());
	}

	/**
	 * Query values are URL-encoded because JSON configs travel as query parameters.
	 */
	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/**
	 * Binds an ephemeral port on loopback and closes the socket, returning a port that was free at
	 * that moment.
	 */
	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}
}
