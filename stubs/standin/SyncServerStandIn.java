// Stands in for the product's sync server (the SyncConfig's syncServerURL:syncServerPort, sync modes HTTP
// and HTTPS), which no registry serves. Loopback only: start(port) serves HTTP, startSecure(port) HTTPS with
// the self-signed certificate of UpdateServerStandIn. Every request names its agent in the header AgentId
// (406 without it); with a login set, its basic authentication must match it (403 otherwise).
// Its folder holds what the server keeps per agent:
//   /sync/getDBRescuePackage  the agent's rescue database dbRescue/<agentId>.zip (header ArchiveName),
//                             404 when the server has none for it
//   /sync/, /sync/pushSync    stores the agent's uploaded sync archive as upSync/<agentId>/<FileName>
//                             (pushSync answers the archive's name as syncJobId)
//   /sync/getUpSyncResult     200 when the archive of the syncJobId is stored, 404 otherwise
//   /sync/syncData            hands back the agent's last stored archive (header ArchiveName,
//                             CryptArchive as uploaded), 404 without one
//   /sync/requestSync         206 with the syncJobId; /sync/getDownSyncResult then as GET /sync/syncData
//   /sync/syncException       stores the posted sync error as syncExceptions/<agentId>/<n>.xml
//   /sync/pushTicket/, /sync/pushNotification/, /sync/pushAmq/  store the posted ticket, notification
//                             (server side mail handling) and widget message as tickets/, notifications/,
//                             amq/<agentId>/<n>.xml
//   /sync/getTime/            the server time in the header serverTime
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Comparator;
import java.util.stream.Stream;

public class SyncServerStandIn {

	private final Path dir;
	private HttpServer server;
	private String login;

	// dir: the folder of what the server keeps per agent
	public SyncServerStandIn(Path dir) {
		this.dir = dir;
	}

	// port 0 takes a free port
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void startSecure(int port) throws Exception {
		server = UpdateServerStandIn.createHttpsServer(dir, port);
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

	// the sync login (SyncConfig syncServerLoginName/-Passwd) the server accepts; null accepts any
	public void setLogin(String name, String password) {
		login = name == null ? null : name + ":" + password;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String agentId = exchange.getRequestHeaders().getFirst("AgentId");
			if (agentId == null || agentId.isBlank() || agentId.contains("/") || agentId.contains("\\")) {
				exchange.sendResponseHeaders(406, -1);
				return;
			}
			if (login != null && !login.equals(basicLogin(exchange))) {
				exchange.sendResponseHeaders(403, -1);
				return;
			}
			switch (exchange.getRequestURI().getPath()) {
				case "/sync/getDBRescuePackage":
					getDBRescuePackage(exchange, agentId);
					break;
				case "/sync/":
				case "/sync/pushSync":
					storeUpload(exchange, agentId);
					break;
				case "/sync/getUpSyncResult":
					String jobId = exchange.getRequestHeaders().getFirst("syncJobId");
					boolean stored = jobId != null && !jobId.contains("/") && Files.isRegularFile(dir.resolve("upSync").resolve(agentId).resolve(jobId));
					exchange.sendResponseHeaders(stored ? 200 : 404, -1);
					break;
				case "/sync/syncData":
					sendLastUpload(exchange, agentId);
					break;
				case "/sync/requestSync":
					exchange.getResponseHeaders().add("syncJobId", agentId);
					exchange.sendResponseHeaders(206, -1);
					break;
				case "/sync/getDownSyncResult":
					sendLastUpload(exchange, agentId);
					break;
				case "/sync/syncException":
					storePosted(exchange, agentId, "syncExceptions");
					break;
				case "/sync/pushTicket/":
					storePosted(exchange, agentId, "tickets");
					break;
				case "/sync/pushNotification/":
					storePosted(exchange, agentId, "notifications");
					break;
				case "/sync/pushAmq/":
					storePosted(exchange, agentId, "amq");
					break;
				case "/sync/getTime/":
					exchange.getResponseHeaders().add("serverTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
					exchange.sendResponseHeaders(200, -1);
					break;
				default:
					exchange.sendResponseHeaders(404, -1);
			}
		} finally {
			exchange.close();
		}
	}

	private static String basicLogin(HttpExchange exchange) {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic "))
			return null;
		return new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
	}

	private void storeUpload(HttpExchange exchange, String agentId) throws IOException {
		String name = exchange.getRequestHeaders().getFirst("FileName");
		if (name == null || name.isBlank() || name.contains("/") || name.contains("\\")) {
			exchange.sendResponseHeaders(406, -1);
			return;
		}
		Path folder = Files.createDirectories(dir.resolve("upSync").resolve(agentId));
		try (InputStream in = exchange.getRequestBody()) {
			Files.copy(in, folder.resolve(name), StandardCopyOption.REPLACE_EXISTING);
		}
		Files.writeString(folder.resolve(name + ".crypt"), String.valueOf(exchange.getRequestHeaders().getFirst("CryptArchive")));
		exchange.getResponseHeaders().add("syncJobId", name);
		exchange.sendResponseHeaders(200, -1);
	}

	private void sendLastUpload(HttpExchange exchange, String agentId) throws IOException {
		Path folder = dir.resolve("upSync").resolve(agentId);
		Path last = null;
		if (Files.isDirectory(folder)) {
			try (Stream<Path> files = Files.list(folder)) {
				last = files.filter(f -> !f.toString().endsWith(".crypt"))
						.max(Comparator.comparingLong(f -> f.toFile().lastModified())).orElse(null);
			}
		}
		if (last == null) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		exchange.getResponseHeaders().add("ArchiveName", last.getFileName().toString());
		Path crypt = folder.resolve(last.getFileName() + ".crypt");
		if (Files.isRegularFile(crypt))
			exchange.getResponseHeaders().add("CryptArchive", Files.readString(crypt));
		exchange.sendResponseHeaders(200, Files.size(last));
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(last, out);
		}
	}

	// what the agent posts as XML, kept as <kind>/<agentId>/<n>.xml
	private void storePosted(HttpExchange exchange, String agentId, String kind) throws IOException {
		Path folder = Files.createDirectories(dir.resolve(kind).resolve(agentId));
		try (InputStream in = exchange.getRequestBody(); Stream<Path> files = Files.list(folder)) {
			Files.copy(in, folder.resolve((files.count() + 1) + ".xml"));
		}
		exchange.sendResponseHeaders(200, -1);
	}

	private void getDBRescuePackage(HttpExchange exchange, String agentId) throws IOException {
		Path archive = dir.resolve("dbRescue").resolve(agentId + ".zip");
		if (!Files.isRegularFile(archive)) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		exchange.getResponseHeaders().add("ArchiveName", "dbRescue_" + agentId + ".zip");
		exchange.sendResponseHeaders(200, Files.size(archive));
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(archive, out);
		}
	}

	// java -cp ... standin.SyncServerStandIn <port> <folder> [https]
	public static void main(String[] args) throws Exception {
		SyncServerStandIn server = new SyncServerStandIn(Path.of(args.length > 1 ? args[1] : "syncserver"));
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		if (args.length > 2 && "https".equalsIgnoreCase(args[2])) {
			server.startSecure(port);
		} else {
			server.start(port);
		}
		System.out.println("Sync server stand-in on 127.0.0.1:" + server.getPort() + ", folder " + server.dir);
	}
}
