// Stands in for the product's license server (the key URL of the UpdateConfig, e.g. ".../key/getActivation"),
// which no registry serves. It reads the base64 UpdateRequest the agent posts and always refuses: it answers
// HTTP 500 with an UpdateRequest (success = false) naming the agent and the keys it was asked for. It never
// issues a key. Binds to loopback only.
package licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import components.base.version.UpdateRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {

	private final HttpServer server;

	// port 0 takes a free port
	public LicenseServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			UpdateRequest answer = new UpdateRequest();
			try {
				UpdateRequest request = UpdateRequest.fromBase64(body.trim());
				answer.productId = request.productId;
				answer.productType = request.productType;
				answer.resultMessage = "License server refuses " + exchange.getRequestURI().getPath() + " for agent " + request.productId
						+ ", keys " + request.productKeys;
			} catch (Exception e) {
				answer.resultMessage = "License server cannot read the request";
			}
			answer.success = false;
			byte[] bytes = answer.getBase64().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(500, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			exchange.close();
		}
	}

	public static void main(String[] args) throws Exception {
		LicenseServer server = new LicenseServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		server.start();
		System.out.println("License server stand-in on 127.0.0.1:" + server.getPort());
	}
}
