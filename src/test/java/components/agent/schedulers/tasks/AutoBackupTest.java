/*
 * Runs one automatic backup of an agent with a single printer and checks both archives it writes.
 * The database archive is extracted with HSQL's backup tool and opened as an agent store that must
 * list the printer. The config archive is unzipped and must contain the sync configuration. Two
 * temporary folders keep the agent's files apart from the backup target, so the target holds only
 * the archives.
 */
package components.agent.schedulers.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.agent.TestAgent;
import components.agent.interfaces.IAgentHandlers;
import components.agent.store.AgentStore;
import components.base.log.LogManager;
import components.base.utils.ZipUtils;
import components.common.configuration.DatabaseConfig;
import components.core.configuration.BackupConfig;
import components.core.device.list.DeviceList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.hsqldb.lib.tar.DbBackupMain;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoBackupTest {

	@TempDir
	Path base;

	@TempDir
	Path target;

	@Test
	void autoBackupWritesDatabaseAndConfigArchivesThatRestore() throws Exception {
		IAgentHandlers agent = TestAgent.start(base);
		TestAgent.addPrinter(agent, "dev-1", "-1");
		BackupConfig backup = agent.getConfigHandler().getBackupConfig();
		backup.setBackupUncPath(target.toString());
		backup.setBackupInterval(1);
		backup.setBackupDatabase(true);
		backup.setBackupConfig(true);

		new AutoBackup(agent.getAgentId()).runTask();

		List<Path> archives;
		try (Stream<Path> files = Files.list(target)) {
			// Sorting by name puts agentConfig_ before agentDB_, since 'C' sorts before 'D'; that
			// is why index 0 is the config archive and index 1 the database one.
			archives = files.sorted().collect(Collectors.toList());
		}
		assertEquals(2, archives.size(), archives.toString());
		Path configArchive = archives.get(0);
		Path dbArchive = archives.get(1);
		assertTrue(configArchive.getFileName().toString().startsWith("agentConfig_"));
		assertTrue(dbArchive.getFileName().toString().startsWith("agentDB_"));

		// the database restores with HSQL's backup tool and holds the agent's device
		Path restored = base.resolve("restored");
		Files.createDirectories(restored.resolve("hsql"));
		DbBackupMain.main(new String[] { "--extract", dbArchive.toString(), restored.resolve("hsql").toString() });
		// The restored folder becomes the database base path, reusing the agent's own catalog, DDL
		// and log paths, so the store opens the files extracted into restored/hsql.
		DatabaseConfig dbConfig = new DatabaseConfig(agent.getConfigHandler().getDatabaseConfig().getStoreConfig().catalog, restored.toString(),
				agent.getConfigHandler().getSystemConfig().getDdlPath(), agent.getConfigHandler().getSystemConfig().getLogFilesPath());
		AgentStore store = new AgentStore(dbConfig.getStoreConfig(), agent.getAgentId());
		store.openDatabase(LogManager.logger.getLog(), false);
		try {
			store.assignParts = false;
			DeviceList devices = new DeviceList();
			store.loadDevices(devices, "", null, 0, 0);
			assertEquals("dev-1", devices.get(0).deviceId);
		} finally {
			// Closing in finally releases the restored database even when the assertion fails.
			store.closeDatabase();
		}

		// the config archive holds the agent's settings
		Path config = base.resolve("restoredConfig");
		ZipUtils.unzipArchive(Files.newInputStream(configArchive), config.toString());
		try (Stream<Path> files = Files.list(config)) {
			assertTrue(files.anyMatch(f -> f.getFileName().toString().equals("syncConfig.xml")));
		}
	}
}
