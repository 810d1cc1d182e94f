// Stands in for the product's update server (the agent update URL of the UpdateConfig, e.g.
// "https://127.0.0.1:8443/update/agent"), which no registry serves. HTTPS on loopback only, with a
// self-signed certificate for 127.0.0.1/localhost made by the JDK's keytool in its folder (a client trusts
// it through -Djavax.net.ssl.trustStore=<folder>/standin.p12, password "standin").
// Its folder holds the hotfix packages it offers (zip archives with lib/version.nfo, lib/brand.nfo,
// updater.jar and the new files, as the agent's Hotfix/SystemUpdater unpack them); what it answers it
// reads from the base64 UpdateRequest posted to it and from those packages:
//   .../checkhotFix    newest package with a higher build than the request's productBuildno, if any
//   .../getHotfix      the package named by the request's updateFileName (header Success: true/false)
//   .../checkVersion   the agent's update check: for agent updates (productType 1) as checkhotFix, else none
//   .../getVersion     as getHotfix
//   .../postAgentLogs  stores the posted log archive under logs/ (header FileName), answers as checkhotFix
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import components.base.version.UpdateRequest;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServerStandIn {

	public static final String KEYSTORE = "standin.p12";
	public static final String KEYSTORE_PASSWORD = "standin";

	private final Path dir;
	private HttpServer server;

	// dir: the folder of offered packages, received logs and the certificate
	public UpdateServerStandIn(Path dir) {
		this.dir = dir;
	}

	// port 0 takes a free port
	public void start(int port) throws Exception {
		server = createHttpsServer(dir, port);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public Path getKeyStore() {
		return dir.resolve(KEYSTORE);
	}

	/** An HTTPS server on 127.0.0.1 with the self-signed certificate of the folder (made on first use) */
	public static HttpsServer createHttpsServer(Path dir, int port) throws Exception {
		Path keyStore = dir.resolve(KEYSTORE);
		if (!Files.exists(keyStore)) {
			Files.createDirectories(dir);
			String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
					"-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
					"-keystore", keyStore.toString(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
					.redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (p.waitFor() != 0)
				throw new IOException("keytool failed: " + out);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore.toFile())) {
			ks.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ctx));
		return https;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.endsWith("/checkhotFix")) {
				send(exchange, 200, offer(readRequest(exchange)));
			} else if (path.endsWith("/checkVersion")) {
				// the agent's update check: its packages are agent updates (product type 1), nothing else is offered
				UpdateRequest request = readRequest(exchange);
				send(exchange, 200, request.productType == 1 ? offer(request) : noOffer(request));
			} else if (path.endsWith("/getHotfix") || path.endsWith("/getVersion")) {
				getHotfix(exchange, readRequest(exchange));
			} else if (path.endsWith("/postAgentLogs")) {
				postAgentLogs(exchange);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} catch (Exception e) {
			UpdateRequest answer = new UpdateRequest();
			answer.success = false;
			answer.resultMessage = "Update server stand-in: " + e;
			try {
				send(exchange, 500, answer);
			} catch (Exception e1) {
				throw new IOException(e1);
			}
		} finally {
			exchange.close();
		}
	}

	private static UpdateRequest readRequest(HttpExchange exchange) throws Exception {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		return UpdateRequest.fromBase64(body.trim());
	}

	private static void send(HttpExchange exchange, int code, UpdateRequest answer) throws Exception {
		byte[] bytes = answer.getBase64().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	// the request answered: updateAvailable with the newest package whose build is above the request's
	private UpdateRequest offer(UpdateRequest request) throws Exception {
		request.success = true;
		request.updateAvailable = false;
		int build = parseBuild(request.productBuildno);
		int best = build;
		try (Stream<Path> files = Files.list(dir)) {
			for (Path zip : files.filter(f -> f.toString().endsWith(".zip")).sorted().toList()) {
				Properties version = readVersion(zip);
				int packageBuild = parseBuild(version.getProperty("version.agentbuildno"));
				if (packageBuild > best) {
					best = packageBuild;
					request.updateAvailable = true;
					request.updateUseable = true;
					request.updateVersion = version.getProperty("version.agent");
					request.updateBuildno = version.getProperty("version.agentbuildno");
					String date = version.getProperty("release.date");
					request.updateReleaseDate = date == null ? null : new SimpleDateFormat("dd.MM.yyyy").parse(date);
					request.updateFileName = zip.getFileName().toString();
				}
			}
		}
		request.resultMessage = request.updateAvailable ? "Hotfix " + request.updateVersion + "#" + request.updateBuildno
				: "No hotfix above build " + request.productBuildno;
		return request;
	}

	private static UpdateRequest noOffer(UpdateRequest request) {
		request.success = true;
		request.updateAvailable = false;
		request.resultMessage = "No update of product type " + request.productType;
		return request;
	}

	private static int parseBuild(String build) {
		try {
			return Integer.parseInt(build.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static Properties readVersion(Path zip) throws IOException {
		Properties version = new Properties();
		try (ZipFile file = new ZipFile(zip.toFile())) {
			ZipEntry entry = file.getEntry("lib/version.nfo");
			if (entry != null) {
				try (InputStream in = file.getInputStream(entry)) {
					version.load(in);
				}
			}
		}
		return version;
	}

	private void getHotfix(HttpExchange exchange, UpdateRequest request) throws Exception {
		String name = request.updateFileName == null ? "" : Path.of(request.updateFileName).getFileName().toString();
		Path zip = dir.resolve(name);
		if (name.endsWith(".zip") && Files.isRegularFile(zip)) {
			exchange.getResponseHeaders().add("Success", "true");
			exchange.sendResponseHeaders(200, Files.size(zip));
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(zip, out);
			}
		} else {
			request.success = false;
			request.resultMessage = "No hotfix package " + request.updateFileName;
			exchange.getResponseHeaders().add("Success", "false");
			send(exchange, 200, request);
		}
	}

	private void postAgentLogs(HttpExchange exchange) throws Exception {
		String header = exchange.getRequestHeaders().getFirst("UpdateRequest");
		UpdateRequest request = header == null ? new UpdateRequest() : UpdateRequest.fromBase64(header);
		String name = exchange.getRequestHeaders().getFirst("FileName");
		Path logs = Files.createDirectories(dir.resolve("logs"));
		try (InputStream in = exchange.getRequestBody()) {
			Files.copy(in, logs.resolve(Path.of(name == null ? "agentLogs.zip" : name).getFileName()),
					StandardCopyOption.REPLACE_EXISTING);
		}
		send(exchange, 200, offer(request));
	}

	// java -cp ... standin.UpdateServerStandIn <port> <folder>
	public static void main(String[] args) throws Exception {
		UpdateServerStandIn server = new UpdateServerStandIn(Path.of(args.length > 1 ? args[1] : "updateserver"));
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
		System.out.println("Update server stand-in on https://127.0.0.1:" + server.getPort() + "/update/agent, folder " + server.dir);
	}
}
