/*
 * Starts a Watchdog on a temporary system folder whose network config names the port of a JDK
 * HttpServer. That server serves the agent's health page as XML. The service state is checked
 * twice: while the server answers it is up and running, and after the server stops it has the down
 * bit and lacks the up-and-running bit. The state is a bit set, which is why the second check
 * masks it.
 */
package agent.watchdog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.base.log.ILogHandler;
import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.core.configuration.TasksRunned;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The watchdog on a temporary system folder, the agent's health page served by a stand-in on loopback. */
class WatchdogTest {

	@Test
	void runningAgentIsHealthyAndStoppedOneIsDown(@TempDir Path system) throws Throwable {
		TasksRunned health = new TasksRunned();
		health.setAgentId("agent-1");
		health.updateLastDevicesUpdate();
		// The page is the XML of a TasksRunned with agent-1 and a fresh device update time. It is
		// built once and sent unchanged on every request.
		byte[] page = XMLMapper.toXML(health).getBytes(StandardCharsets.UTF_8);
		// Port 0 on loopback, with the default backlog; the bound port goes into the config below.
		HttpServer agent = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		agent.createContext("/json/system/health", exchange -> {
			// The exact length is sent, so the client reads the whole page.
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		agent.start();

		// the agent's settings in the system folder name its port
		Files.createDirectories(system.resolve("config"));
		Files.createDirectories(system.resolve("log"));
		Files.createDirectories(system.resolve("lib"));
		Files.writeString(system.resolve("lib/version.nfo"), "version.agent=1.4.4\nversion.agentbuildno=1300\nrelease.date=01.06.2026\n");
		Files.writeString(system.resolve("config/networkConfig.xml"),
				"<networkConfig><version>3</version><serverPort>" + agent.getAddress().getPort() + "</serverPort>"
						+ "<ipRanges><fromIp>127.0.0.1</fromIp><toIp>127.0.0.9</toIp></ipRanges></networkConfig>");

		// The static logger is saved here and restored in finally, so later tests in this JVM log
		// as before.
		ILogHandler agentLog = LogManager.logger;
		LogManager.logger = null; // the watchdog runs in a JVM of its own
		Watchdog watchdog = new Watchdog();
		// Both paths are set before start, so the watchdog reads this folder.
		watchdog.systemPath = system.toString();
		watchdog.versionPath = system + "/lib";
		watchdog.start();
		try {
			AgentServiceState state = watchdog.checkServiceHealth();
			assertEquals(AgentServiceStateEnum.serviceUpAndRunning.getValue(), state.serviceState);
			assertEquals("agent-1", watchdog.healthInfo.getAgentId());
			assertEquals("127.0.0.9", watchdog.networkConfig.getIpRanges().get(0).toIp);

			// Stopping the server makes the next health request fail. The finally block stops it
			// again, which also covers a failure before this point.
			agent.stop(0);
			state = watchdog.checkServiceHealth();
			assertTrue((state.serviceState & AgentServiceStateEnum.serviceDown.getValue()) != 0);
			assertEquals(0, state.serviceState & AgentServiceStateEnum.serviceUpAndRunning.getValue());
		} finally {
			agent.stop(0);
			watchdog.stop();
			watchdog.finalize(); // ends its timer thread
			LogManager.logger = agentLog;
		}
	}
}
