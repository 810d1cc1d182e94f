// Stands in for the product's license server (the key URL of the UpdateConfig, e.g. ".../key/getActivation"),
// which no registry serves. It reads the base64 UpdateRequest the agent posts (.../getActivation, .../getKeyUpdate,
// .../getKeyState) and always refuses: it answers HTTP 500 with an UpdateRequest (success = false) naming the agent
// and the keys it was asked for, and prints the refusal. It never issues a key. HTTPS on loopback only, with a
// self-signed certificate made by keytool in its folder as UpdateServerStandIn makes it (a client trusts it through
// -Djavax.net.ssl.trustStore=<folder>/standin.p12, password "standin").
package licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import components.base.version.UpdateRequest;

import standin.UpdateServerStandIn;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public class LicenseServer {

	private final HttpServer server;

	// dir: the folder of the certificate; port 0 takes a free port
	public LicenseServer(Path dir, int port) throws Exception {
		server = UpdateServerStandIn.createHttpsServer(dir, port);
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
			System.out.println(answer.resultMessage);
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

	// java -cp ... licenseserver.LicenseServer <port> <folder>
	public static void main(String[] args) throws Exception {
		LicenseServer server = new LicenseServer(Path.of(args.length > 1 ? args[1] : "licenseserver"), args.length > 0 ? Integer.parseInt(args[0]) : 0);
		server.start();
		System.out.println("License server stand-in on https://127.0.0.1:" + server.getPort() + "/update/key");
	}
}
