/*
 * Checks that DBRescue fetches an agent's rescue package from a local sync server over HTTP and
 * unpacks it into the system folder. Before each test, a SyncServerStandIn starts on a free port
 * and serves the syncserver folder under the temp directory, and the sync config is pointed at it.
 * It is stopped after each test.
 */
package agent.watchdog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.core.configuration.NetworkConfig;
import components.core.configuration.SyncConfig;
import components.core.sync.SyncModes;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.SyncServerStandIn;

/** Rescue databases from the sync server stand-in (HTTP on loopback). */
class DBRescueTest {

	private static final Logger LOG = Logger.getLogger("watchdog");

	@TempDir
	Path dir;
	Path system;
	SyncServerStandIn server;
	SyncConfig syncConfig = new SyncConfig();

	@BeforeEach
	void startServer() throws Exception {
		system = dir.resolve("system");
		Files.createDirectories(system.resolve("temp"));
		// The server serves files from this folder; the first test puts dbRescue/agent-1.zip there
		// before calling DBRescue.
		server = new SyncServerStandIn(dir.resolve("syncserver"));
		// Port 0 takes a free port, and getPort then gives the bound one for the sync config.
		server.start(0);
		syncConfig.setSyncMode(SyncModes.HTTP.getValue());
		syncConfig.setSyncServerURL("127.0.0.1");
		syncConfig.setSyncServerPort(server.getPort());
	}

	@AfterEach
	void stopServer() {
		server.stop();
	}

	@Test
	void rescuePackageIsLoadedIntoTheSystemFolderOnce() throws Exception {
		// The zip is named with the agent ID that the first test asks for; agent-2 in the other
		// test has no such file.
		Path rescue = Files.createDirectories(dir.resolve("syncserver/dbRescue")).resolve("agent-1.zip");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(rescue))) {
			zip.putNextEntry(new ZipEntry("db/agent.script"));
			zip.write("CREATE SCHEMA PUBLIC".getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}

		assertTrue(DBRescue.getDBRescuePackage(LOG, system.toString(), new NetworkConfig(), syncConfig, "agent-1"));
		// The entry path inside the zip is kept below dbRescue in the system folder.
		assertEquals("CREATE SCHEMA PUBLIC", Files.readString(system.resolve("dbRescue/db/agent.script")));
		// already there: not fetched again
		assertFalse(DBRescue.getDBRescuePackage(LOG, system.toString(), new NetworkConfig(), syncConfig, "agent-1"));
	}

	@Test
	void noRescuePackageForTheAgentLeavesTheSystemFolder() throws Exception {
		// With no package on the server, false is returned and hasRescueDb finds no rescue
		// database in the system folder.
		assertFalse(DBRescue.getDBRescuePackage(LOG, system.toString(), new NetworkConfig(), syncConfig, "agent-2"));
		assertFalse(DBRescue.hasRescueDb(system.toString()));
	}
}
