/*
 * Saves update settings into updateConfig.xml in a temporary folder and loads them into a fresh
 * object. The password reads back in plain text, but the file never holds it.
 */
package components.core.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateConfigTest {

	@Test
	void savesAndLoadsSettingsWithEncodedPassword(@TempDir Path dir) throws Exception {
		UpdateConfig config = new UpdateConfig();
		// Nothing has been saved yet, so load reports false.
		assertFalse(config.load(dir.toString()));
		config.setAutoModelUpdate(false);
		config.setAgentUpdateUrl("https://127.0.0.1:9443/update/agent");
		config.setUpdateLogin("agent");
		config.setUpdatePasswd("secret");
		config.save(dir.toString(), true, false);

		assertEquals("secret", config.getUpdatePasswd());
		assertFalse(Files.readString(dir.resolve("updateConfig.xml")).contains("secret"));

		UpdateConfig loaded = new UpdateConfig();
		assertTrue(loaded.load(dir.toString()));
		assertFalse(loaded.isAutoModelUpdate());
		// This flag is never set, so true is its default, carried through save and load.
		assertTrue(loaded.isAutoKeyUpdate());
		assertEquals("https://127.0.0.1:9443/update/agent", loaded.getAgentUpdateUrl());
		assertEquals("agent", loaded.getUpdateLogin());
		assertEquals("secret", loaded.getUpdatePasswd());
		assertEquals(config.getRecordTimestamp(), loaded.getRecordTimestamp());
	}
}
