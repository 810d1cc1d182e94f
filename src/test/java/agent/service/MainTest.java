/*
 * Runs the service end to end in a child JVM on a temporary data folder. The test first writes
 * network and SNMP settings with free loopback ports, plus a run-once SQL script that adds an
 * admin login. It then starts the nested Service class as a process, logs in over HTTP and stops
 * the service through its stdin. A daemon thread copies the child's merged output into the shared
 * buffer, which waitFor polls and each assertion prints as its message. The finally block kills
 * the child whatever fails, so no process outlives the test.
 */
package agent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import components.base.cipher.Utils;
import components.common.Globals;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

	/**
	 * Runs the service as the Windows service wrapper does (start and stop method in one JVM): Main with
	 * the given arguments, and Main with "stop" once "stop" is read from stdin.
	 */
	public static class Service {
		/**
		 * Main runs with the start arguments on a thread of its own, because this thread must keep
		 * reading stdin. The loop ends only at end of input, and each line that equals "stop"
		 * calls Main with "stop" while the service thread is still alive.
		 */
		public static void main(String[] args) throws Exception {
			new Thread(() -> Main.main(args), "service").start();
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null;)
				if (line.equals("stop"))
					Main.main(new String[] { "stop" });
		}
	}

	@TempDir
	Path data;

	/**
	 * StringBuffer is used because the reader thread appends while the test thread reads it in
	 * waitFor and in the assertion messages.
	 */
	final StringBuffer output = new StringBuffer();

	@Test
	void serviceStartsOnAFreshDataFolderAnswersALoginAndStopsOnStop() throws Exception {
		// The server port is kept for the HTTP requests below; the hostapd and trap receiver ports
		// only need to be free for the service to bind.
		int port = freePort();
		Files.createDirectories(data.resolve("config"));
		Files.writeString(data.resolve("config/networkConfig.xml"), "<networkConfig><serverPort>" + port
			+ "</serverPort><hostapdPort>" + freePort() + "</hostapdPort></networkConfig>");
		Files.writeString(data.resolve("config/snmpConfig.xml"), "<snmpConfig><trapReceiverEnabled>true</trapReceiverEnabled>"
			+ "<trapReceiverPort>" + freeUdpPort() + "</trapReceiverPort></snmpConfig>");
		// the client's admin login, through the store's run-once script
		Files.createDirectories(data.resolve("ddl"));
		// The contact row is inserted before the login row that refers to its contactId. The
		// password is stored as plain "secret", which the login below sends only as an HMAC.
		Files.writeString(data.resolve("ddl/agentOnce.sql"),
			"INSERT INTO contacts (contactId, contactType, company) VALUES ('" + Globals.id1 + "', 1, 'Test');\n"
			+ "INSERT INTO userlogins (userId, contactId, userLogin, userPassword, writeAccess) VALUES ('" + Globals.id1 + "', '"
			+ Globals.id1 + "', 'admin', 'secret', true);\n");

		// The child uses the same java binary as the test, so both run on the same runtime.
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// redirectErrorStream merges stderr into stdout, so the one reader thread sees every line
		// the assertions look for.
		Process process = new ProcessBuilder(java, "-cp", classPath(), Service.class.getName(),
			"-baseDataPath=" + data).redirectErrorStream(true).start();
		try {
			Thread reader = new Thread(() -> {
				try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
					for (String line; (line = r.readLine()) != null;)
						output.append(line).append('\n');
				} catch (IOException e) {
				}
			});
			// As a daemon, the reader does not keep the test JVM alive if the child's stream never
			// closes.
			reader.setDaemon(true);
			reader.start();
			// Blocks until the startup line appears, for at most two minutes. The license text is
			// then looked for in the output read up to that point.
			waitFor("is \"up and ready!\"", process);
			assertTrue(output.toString().contains("Demo License for 60 devices"), output.toString());

			// The cookie manager keeps the session cookie from the login for the later requests.
			// Redirects are not followed, so the login's Location header can be read.
			HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
			String base = "http://127.0.0.1:" + port;
			// The digest key is cut out of the JavaScript text by the regex; for example, digest:
			// 'abc' gives group 1 "abc".
			Matcher digest = Pattern.compile("digest: '([^']*)'").matcher(get(client, base + "/json/backend/hmac.js").body());
			assertTrue(digest.find());
			// The user name carries a leading @. The password is sent as the HMAC-MD5 of "secret"
			// keyed with that digest, and both are URL-encoded for the form body.
			String form = "j_username=" + URLEncoder.encode("@admin", StandardCharsets.UTF_8) + "&j_password="
				+ URLEncoder.encode(Utils.hmacDigest("secret", digest.group(1), "HmacMD5"), StandardCharsets.UTF_8);
			HttpResponse<String> login = client.send(HttpRequest.newBuilder(URI.create(base + "/j_security_check"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
				HttpResponse.BodyHandlers.ofString());
			// A missing Location becomes "error", so this fails both when there is no redirect and
			// when the redirect points at the error page.
			assertFalse(login.headers().firstValue("Location").orElse("error").contains("error"));
			HttpResponse<String> user = get(client, base + "/json/backend/getLogin");
			assertEquals(200, user.statusCode());
			assertEquals("admin", new ObjectMapper().readTree(user.body()).get("data").get(0).get("userLogin").asText(), user.body());
			// the script's login has no assigned groups: it sees every printer
			HttpResponse<String> devices = get(client, base + "/json/devices/printDevices");
			assertTrue(new ObjectMapper().readTree(devices.body()).get("success").asBoolean(), devices.body());

			// Closing the stream flushes the line and ends the child's stdin, so the Service loop
			// ends after it has called stop.
			try (OutputStream in = process.getOutputStream()) {
				in.write("stop\n".getBytes(StandardCharsets.UTF_8));
			}
			// Returns false if the child is still alive after 60 seconds. The exit code 0 and the
			// final message then show an orderly stop.
			assertTrue(process.waitFor(60, TimeUnit.SECONDS), output.toString());
			assertEquals(0, process.exitValue());
			assertTrue(output.toString().contains("has finally stopped."), output.toString());
		} finally {
			// Also runs after a successful stop, when the process has already exited.
			process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
	}

	/**
	 * Polls the shared output every 200 ms. It fails at once if the child has died, or once 120
	 * seconds have passed, with the output so far as the message.
	 */
	void waitFor(String text, Process process) throws InterruptedException {
		long end = System.currentTimeMillis() + 120_000;
		while (!output.toString().contains(text)) {
			assertTrue(process.isAlive() && System.currentTimeMillis() < end, output.toString());
			Thread.sleep(200);
		}
	}

	static HttpResponse<String> get(HttpClient client, String url) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** the test's class path, with the entries of a launcher's class loader */
	static String classPath() throws Exception {
		// Starts from java.class.path and appends every URL of each URLClassLoader up the loader
		// chain, so classes that a launcher loads through its own loader also reach the child.
		// Each URL must be a file URL, or Paths.get throws.
		StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
		for (ClassLoader l = MainTest.class.getClassLoader(); l != null; l = l.getParent())
			if (l instanceof URLClassLoader)
				for (URL u : ((URLClassLoader) l).getURLs())
					cp.append(File.pathSeparator).append(Paths.get(u.toURI()));
		return cp.toString();
	}

	/**
	 * Binding port 0 on loopback lets the OS pick a free port. The socket closes on leaving the
	 * try, so the number is returned free but not held.
	 */
	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/**
	 * Does the same for UDP; the port goes to the SNMP trap receiver setting.
	 */
	static int freeUdpPort() throws IOException {
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}
}
