/*
 * Runs the updater's default-package Main on a temporary system folder and checks its effects only
 * through files on disk. systemFolder builds an installed system with an old version file, an old
 * agent jar and a watchdog jar. Each test then calls Main.main with four arguments: an update
 * package path or the word restartservice, a product name, the system path and a service name. The
 * tests expect a successful update to install the package and remove it, a failed copy to keep the
 * package, and a restart request to only log.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The updater (default-package Main) on a temporary system folder; no service of the name exists here. */
class UpdaterMainTest {

	// the agent's LogHandler, set up by other tests in this JVM, turns the root logger to SEVERE
	private static final Logger UPDATER_LOG = Logger.getLogger("updater");

	private static Path systemFolder(Path dir) throws Exception {
		// Set on every call, so the INFO lines the log assertions look for are written whichever
		// tests ran before in the same JVM.
		UPDATER_LOG.setLevel(Level.INFO);
		Path system = dir.resolve("system");
		Files.createDirectories(system.resolve("lib"));
		Files.createDirectories(system.resolve("log"));
		Files.writeString(system.resolve("lib/version.nfo"), "version.agent=1.4.4\nversion.agentbuildno=1300\nrelease.date=01.06.2026\n");
		Files.writeString(system.resolve("lib/agent-1.4.4.jar"), "old");
		Files.writeString(system.resolve("watchdog.jar"), "watchdog");
		return system;
	}

	@Test
	void updatePackageReplacesTheSystemFilesAndVersion(@TempDir Path dir) throws Exception {
		// The package below carries a newer version file, a new jar and a top-level file, so both
		// lib and the system root get copied into.
		Path system = systemFolder(dir);
		Path update = dir.resolve("update");
		Files.createDirectories(update.resolve("lib"));
		Files.writeString(update.resolve("lib/version.nfo"), "version.agent=1.4.5\nversion.agentbuildno=1301\nrelease.date=01.12.2026\n");
		Files.writeString(update.resolve("lib/brand.nfo"), "agent.watchdogname=scWatchdog\n");
		Files.writeString(update.resolve("lib/agent-1.4.5.jar"), "new");
		Files.writeString(update.resolve("templates.xml"), "<templates/>");

		// Argument order is package folder, product name, system folder, service name; the same
		// order is used in every test.
		Main.main(new String[] { update.toString(), "simpleclicks", system.toString(), "simpleclicks" });

		Properties version = new Properties();
		version.load(new StringReader(Files.readString(system.resolve("lib/version.nfo"))));
		assertEquals("1.4.5", version.getProperty("version.agent"));
		assertEquals("1301", version.getProperty("version.agentbuildno"));
		assertEquals("new", Files.readString(system.resolve("lib/agent-1.4.5.jar")));
		assertEquals("<templates/>", Files.readString(system.resolve("templates.xml")));
		// the old jars are cleaned, the package folder removed
		assertFalse(Files.exists(system.resolve("lib/agent-1.4.4.jar")));
		assertFalse(Files.exists(update));
		// The expected log line joins version.agent and version.agentbuildno with '#', here 1.4.5
		// and 1301.
		assertTrue(Files.readString(system.resolve("log/sequisoft.updater")).contains("Update Version: 1.4.5#1301"));
	}

	@Test
	void failedCopyKeepsTheUpdatePackage(@TempDir Path dir) throws Exception {
		Path system = systemFolder(dir);
		// A non-empty directory at the target path of the package's templates.xml cannot be
		// overwritten by a file, which makes that copy fail.
		Files.createDirectories(system.resolve("templates.xml/in-use"));
		Path update = dir.resolve("update");
		Files.createDirectories(update.resolve("lib"));
		Files.writeString(update.resolve("lib/version.nfo"), "version.agent=1.4.5\nversion.agentbuildno=1301\nrelease.date=01.12.2026\n");
		Files.writeString(update.resolve("templates.xml"), "<templates/>");

		Main.main(new String[] { update.toString(), "simpleclicks", system.toString(), "simpleclicks" });

		// the copy into the system folder fails: the package stays for the next try
		assertTrue(Files.exists(update.resolve("templates.xml")));
	}

	@Test
	void restartServiceOnlyRestartsAndLogsTheMissingService(@TempDir Path dir) throws Exception {
		Path system = systemFolder(dir);

		// The word restartservice stands where the package path goes, selecting restart mode
		// instead of an install.
		Main.main(new String[] { "restartservice", "simpleclicks", system.toString(), "no-such-service" });

		// the service control finds no such service: logged, no stop or restart claimed, nothing installed
		String log = Files.readString(system.resolve("log/sequisoft.updater"));
		assertTrue(log.contains("Restarting simpleclicks Service at System Path: " + system + " with Service Name: no-such-service"));
		assertFalse(log.contains("Service stopped"));
		assertFalse(log.contains("Service restarted"));
		// The version file still reads 1.4.4, showing that restart mode installed nothing.
		assertTrue(Files.readString(system.resolve("lib/version.nfo")).contains("version.agent=1.4.4"));
	}
}
