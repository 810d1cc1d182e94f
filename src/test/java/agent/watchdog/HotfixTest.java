/*
 * Walks the watchdog's hotfix path against a local update server over HTTPS. A request is built
 * from the health info and the installed version, and the server is asked for an offer. The
 * package is then downloaded and applied by running the updater jar inside it. The JVM-wide trust
 * store properties point at the server's key store during each test and are cleared afterwards, so
 * they do not reach other tests. A second test posts the agent's logs and checks that the server
 * stored them.
 */
package agent.watchdog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.base.version.UpdateRequest;
import components.core.configuration.NetworkConfig;
import components.core.configuration.SyncConfig;
import components.core.configuration.TasksRunned;
import components.core.configuration.UpdateConfig;
import components.core.update.UpdateInfo;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.UpdateServerStandIn;

/** Hotfixes from the update server stand-in (HTTPS on loopback, its certificate trusted for the test). */
class HotfixTest {

	@TempDir
	Path dir;
	Path system;
	UpdateServerStandIn server;
	UpdateConfig updateConfig = new UpdateConfig();
	TasksRunned health = new TasksRunned();

	@BeforeEach
	void startServer() throws Exception {
		new Watchdog(); // names the watchdog's package, as at its start
		system = dir.resolve("system");
		for (String folder : new String[] { "lib", "log", "temp" })
			Files.createDirectories(system.resolve(folder));
		// The installed version is 1.4.4 build 1300, older than the 1.4.5 build 1301 that the
		// first test offers.
		Files.writeString(system.resolve("lib/version.nfo"), "version.agent=1.4.4\nversion.agentbuildno=1300\nrelease.date=01.06.2026\n");
		server = new UpdateServerStandIn(dir.resolve("updateserver"));
		server.start(0);
		// The server's own key store also serves as trust store, with its password, so its
		// certificate is accepted on loopback.
		System.setProperty("javax.net.ssl.trustStore", server.getKeyStore().toString());
		System.setProperty("javax.net.ssl.trustStorePassword", UpdateServerStandIn.KEYSTORE_PASSWORD);
		// test mode keeps the configured URL
		updateConfig.setTestMode("standin");
		// The agent update URL points at the /update/agent path of the server on its bound port.
		updateConfig.setAgentUpdateUrl("https://127.0.0.1:" + server.getPort() + "/update/agent");
		health.setAgentId("agent-1");
	}

	@AfterEach
	void stopServer() {
		server.stop();
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	// a hotfix package whose updater.jar starts the project's updater (Main) from the built classes
	private void offerHotfix(String name, String build) throws Exception {
		// The updater jar has nothing but a manifest: Main-Class Main, and a Class-Path set to the
		// location Main was loaded from. Running it therefore starts the project's updater from
		// the built classes.
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "Main");
		manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH,
				Class.forName("Main").getProtectionDomain().getCodeSource().getLocation().toString());
		// The jar is written to the temp folder first, then copied as bytes into the package.
		Path jar = dir.resolve("updater.jar");
		try (OutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
		}
		// The package lands in the server's folder under the given name, e.g.
		// hotfix_1.4.5_1301.zip. It holds version and brand files, a new agent jar and the updater
		// at its root.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("updateserver").resolve(name)))) {
			put(zip, "lib/version.nfo", ("version.agent=1.4.5\nversion.agentbuildno=" + build + "\nrelease.date=01.12.2026\n").getBytes(StandardCharsets.UTF_8));
			put(zip, "lib/brand.nfo", "agent.watchdogname=scWatchdog\n".getBytes(StandardCharsets.UTF_8));
			put(zip, "lib/agent-1.4.5.jar", "new".getBytes(StandardCharsets.UTF_8));
			put(zip, "updater.jar", Files.readAllBytes(jar));
		}
	}

	/**
	 * Writes one entry per call; closeEntry ends it before the next putNextEntry.
	 */
	private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	@Test
	void offeredHotfixIsFetchedAndHandedToTheUpdater() throws Exception {
		offerHotfix("hotfix_1.4.5_1301.zip", "1301");

		// The request carries the installed version and build, 1.4.4 and 1300, against which build
		// 1301 is on offer.
		UpdateRequest request = Hotfix.getHotfixRequest(health, "1.4.4", "1300", new Date());
		UpdateRequest offer = Hotfix.checkForHotFix(request, updateConfig, new NetworkConfig(), new SyncConfig());
		assertTrue(offer.updateAvailable);
		// Downloads the offered package for the system folder and returns its version and local
		// path.
		UpdateInfo update = Hotfix.getHotfix(system.toString(), updateConfig, new NetworkConfig(), offer);
		assertEquals("1.4.5", update.updateVersion);

		// Runs the updater from the package. The checks after it show the new version file and jar
		// in lib, and the downloaded package gone.
		Hotfix.runUpdate(system.toString(), update.updatePath);
		assertTrue(Files.readString(system.resolve("lib/version.nfo")).contains("version.agentbuildno=1301"));
		assertEquals("new", Files.readString(system.resolve("lib/agent-1.4.5.jar")));
		assertFalse(Files.exists(Path.of(update.updatePath)));
	}

	@Test
	void agentLogsArePostedToTheUpdateServer() throws Exception {
		UpdateRequest request = Hotfix.getHotfixRequest(health, "1.4.4", "1300", new Date());
		// The logs from the system's log folder, which is empty here, arrive on the server as one
		// zip named with the agent ID.
		assertTrue(Hotfix.postLogFiles("agent-1", system.toString(), updateConfig, new NetworkConfig(), request, new SyncConfig()));
		assertTrue(Files.exists(dir.resolve("updateserver/logs/agentLogs_agent-1.zip")));
		// nothing on offer: the watchdog is not told to fetch anything
		assertFalse(request.updateAvailable);
	}
}
