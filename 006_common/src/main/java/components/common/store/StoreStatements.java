/*
 * Loads named SQL statements from properties files under the configured ddlPath. The generic file
 * is read first, then any engine-specific file, whose keys replace the generic ones.
 * loadStatements must run before getStatement; a missing generic file raises SQLException.
 */
package components.common.store;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Named SQL statements of the store: ddlPath/statements.properties, where an engine's SQL differs
 * overridden by ddlPath/{engine name}/statements.properties
 */
public class StoreStatements {

	private DataStoreConfig storeConfig;
	private Properties statements = new Properties();

	public StoreStatements(DataStoreConfig storeConfig) {
		this.storeConfig = storeConfig;
	}

	public void loadStatements() throws SQLException {
		try {
			// Clearing first means a reload drops keys left over from earlier files.
			statements.clear();
			load(Paths.get(storeConfig.ddlPath, "statements.properties"));
			Path enginePath = Paths.get(storeConfig.ddlPath, DbEngineTypes.get(storeConfig.dbEngineType).name(), "statements.properties");
			if (Files.exists(enginePath)) {
				load(enginePath);
			}
		} catch (IOException e) {
			throw new SQLException("Unable to load store statements from: " + storeConfig.ddlPath, e);
		}
	}

	private void load(Path path) throws IOException {
		try (InputStream in = Files.newInputStream(path)) {
			// Reading through a UTF-8 reader replaces the ISO-8859-1 decoding of
			// Properties.load(InputStream).
			statements.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
	}

	public String getStatement(String name) {
		// Gives null for an unknown name, or before loadStatements has run.
		return statements.getProperty(name);
	}
}
