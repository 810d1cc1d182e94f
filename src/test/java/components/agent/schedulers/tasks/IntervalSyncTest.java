/*
 * Drives the interval sync against a local HTTP sync server. The first test runs two syncs and
 * unpacks what each one uploaded: the first carries the database folder, the second the printer's
 * device file. The second test asks for a down sync the server holds nothing for, and checks that
 * the failure is both thrown and stored on the server. sync() ties each task run to its upload by
 * waiting on the last-sync timestamp in the agent's task records.
 */
package components.agent.schedulers.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.agent.TestAgent;
import components.agent.interfaces.IAgentHandlers;
import components.agent.manager.AgentManager;
import components.agent.manager.ScheduleManager;
import components.agent.sync.AgentSyncData;
import components.agent.sync.AgentSyncHandler;
import components.base.log.LogManager;
import components.core.configuration.SyncConfig;
import components.core.sync.SyncModes;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Comparator;
import java.util.Objects;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.SyncServerStandIn;

class IntervalSyncTest {

	@TempDir
	Path base;

	@TempDir
	Path serverDir;

	IAgentHandlers agent;

	@Test
	void intervalSyncUploadsTheAgentsDataToTheSyncServer() throws Exception {
		agent = TestAgent.start(base);
		TestAgent.addPrinter(agent, "dev-1", "-1");
		SyncServerStandIn server = new SyncServerStandIn(serverDir);
		// Started on port 0; the port actually in use is read back through getPort when the sync
		// config is filled in.
		server.start(0);
		try {
			SyncConfig sync = useSyncServer(server);
			sync.setSyncBidiEnabled(false);
			// the interval sync alone, not as the track task's sync
			sync.setSyncAfterVBMCounterUpdate(false);
			ScheduleManager.reinitInstance();

			// the first sync is a full one: the agent's database
			AgentSyncData full = sync();
			assertEquals(agent.getAgentId(), full.agentId);
			assertTrue(Files.isDirectory(Path.of(full.dataPath, "db", "hsql")));
			// then what changed since: the managed devices
			AgentSyncData changes = sync();
			assertEquals(agent.getAgentId(), changes.agentId);
			assertTrue(Files.isRegularFile(Path.of(changes.deviceDataPath, "dev-1.xml")));
		} finally {
			server.stop();
		}
	}

	@Test
	void downSyncTheServerHasNoDataForReportsTheErrorToTheServer() throws Exception {
		agent = TestAgent.start(base);
		SyncServerStandIn server = new SyncServerStandIn(serverDir);
		server.start(0);
		try {
			useSyncServer(server);
			assertThrows(Exception.class, () -> AgentSyncHandler.getNewInstance(agent.getAgentId()).receiveBidiSyncData(false, true));
		} finally {
			server.stop();
		}
		// The reported error is read only after the server has stopped, from syncExceptions/<agent
		// id>/1.xml, and it must name the agent.
		Path error = serverDir.resolve("syncExceptions").resolve(agent.getAgentId()).resolve("1.xml");
		assertTrue(Files.readString(error).contains(agent.getAgentId()));
	}

	SyncConfig useSyncServer(SyncServerStandIn server) {
		SyncConfig sync = agent.getConfigHandler().getSyncConfig();
		sync.setSyncMode(SyncModes.HTTP.getValue());
		sync.setSyncServerURL("http://127.0.0.1");
		sync.setSyncServerPort(server.getPort());
		// the sync log, as the service opens it with sync enabled
		LogManager.logger.initLogSync();
		return sync;
	}

	AgentSyncData sync() throws Exception {
		// Remembers the last sync time so the loop below can tell when the upload has finished.
		Timestamp last = agent.getConfigHandler().getTasksRunned().getLastSync();
		new IntervalSync(agent.getAgentId()).runTask();
		// the transport thread uploads it
		for (int i = 0; i < 300 && Objects.equals(last, agent.getConfigHandler().getTasksRunned().getLastSync()); i++)
			Thread.sleep(100);
		// Polling ends after at most 300 × 100 ms = 30 s; if the timestamp still has not moved by
		// then, this assertion fails the test.
		assertNotEquals(last, agent.getConfigHandler().getTasksRunned().getLastSync());
		Path archive;
		try (Stream<Path> files = Files.list(serverDir.resolve("upSync").resolve(agent.getAgentId()))) {
			// The newest archive by name that is not a .crypt file is taken as the one this sync
			// uploaded, and parseDataArchive opens it with the agent's key.
			archive = files.filter(f -> !f.toString().endsWith(".crypt")).max(Comparator.comparing(Path::toString)).orElseThrow();
		}
		return AgentSyncHandler.parseDataArchive(base.toString(), archive.toString(), AgentManager.getInstance().getAgentKey(agent.getAgentId()));
	}
}
