/*
 * Runs the update check against a local HTTPS update server that offers one agent package, and
 * checks that the back end service receives the package's version, build and unpacked folder. The
 * package is built on the fly as a zip holding version and brand files and an updater jar.
 * Process-wide state (the updater's test mode and the JVM trust store) is changed for the run and
 * reset in finally, before the assertions.
 */
package components.agent.schedulers.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.agent.TestAgent;
import components.agent.backend.AgentBackendService;
import components.agent.interfaces.IAgentHandlers;
import components.base.utils.StringUtils;
import components.common.configuration.UpdateTestMode;
import components.core.configuration.UpdateConfig;
import components.core.update.BaseSystemUpdater;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.UpdateServerStandIn;

class UpdateCheckTest {

	@TempDir
	Path base;

	@TempDir
	Path serverDir;

	@Test
	void updateCheckLoadsTheNewerAgentPackageAndHandsItToTheService() throws Exception {
		IAgentHandlers agent = TestAgent.start(base);
		// the update server offers a package of a higher build than the agent's (version.nfo: 1301)
		try (OutputStream out = Files.newOutputStream(serverDir.resolve("agent_1.4.6_1400.zip")); ZipOutputStream zip = new ZipOutputStream(out)) {
			entry(zip, "lib/version.nfo", "version.product=agent\nversion.agent=1.4.6\nversion.agentbuildno=1400\nrelease.date=01.02.2027\n");
			entry(zip, "lib/brand.nfo", "brand=SimpleClicks\nagent.name=SimpleClicks Agent\nagent.shortname=SimpleClicks\n");
			entry(zip, "updater.jar", "updater");
		}
		UpdateServerStandIn server = new UpdateServerStandIn(serverDir);
		server.start(0);
		System.setProperty("javax.net.ssl.trustStore", server.getKeyStore().toString());
		System.setProperty("javax.net.ssl.trustStorePassword", UpdateServerStandIn.KEYSTORE_PASSWORD);
		try {
			UpdateConfig update = agent.getConfigHandler().getUpdateConfig();
			update.setAutoUpdateEnabled(true);
			update.setAutoAgentUpdate(true);
			update.setAutoKeyUpdate(false);
			update.setAutoModelUpdate(false);
			// the update server of the test mode, as the service reads it
			UpdateTestMode testMode = new UpdateTestMode();
			testMode.setAgentUpdateUrl("https://127.0.0.1:" + server.getPort() + "/update/agent");
			testMode.setJREUpdateUrl("https://127.0.0.1:" + server.getPort() + "/update/jre");
			// The static updateTest sends the updater to these URLs; the finally block sets it
			// back to null.
			BaseSystemUpdater.updateTest = testMode;

			new UpdateCheck(agent.getAgentId()).runTask();
			// the service stops its back end with the unpacked update to run the updater
			AgentBackendService service = AgentBackendService.getInstance();
			// Waits up to 50 × 100 ms = 5 s for runUpdate to be filled in.
			for (int i = 0; i < 50 && StringUtils.isNullOrEmpty(service.runUpdate); i++)
				Thread.sleep(100);
		} finally {
			server.stop();
			BaseSystemUpdater.updateTest = null;
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
		AgentBackendService service = AgentBackendService.getInstance();
		assertEquals("1.4.6", service.updateVersion);
		assertEquals("1400", service.updateBuild);
		assertTrue(Files.isRegularFile(Path.of(service.runUpdate, "updater.jar")));
		assertNotNull(agent.getConfigHandler().getTasksRunned().getLastUpdateCheck());
	}

	/**
	 * Writes one zip entry holding the text as UTF-8.
	 */
	static void entry(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}
}
