package components.common.store;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * DDL of the store: ddlPath/schema.sql creates schema ${schemaname} with all tables (an engine whose SQL
 * differs has its own ddlPath/{engine name}/schema.sql); ddlPath/update{n}.sql brings a store of version n-1 to n.
 * Statements end with ';' at the end of a line, lines starting with '--' are comments.
 */
public class StoreDDL {

	private DataStoreConfig storeConfig;

	public StoreDDL(DataStoreConfig storeConfig) {
		this.storeConfig = storeConfig;
	}

	private Path getFile(String fileName) {
		Path enginePath = Paths.get(storeConfig.ddlPath, DbEngineTypes.get(storeConfig.dbEngineType).name(), fileName);
		return Files.exists(enginePath) ? enginePath : Paths.get(storeConfig.ddlPath, fileName);
	}

	private static void readStatements(Path path, List<String> statements) {
		try {
			StringBuilder sb = new StringBuilder();
			for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
				String trimmed = line.trim();
				if (trimmed.isEmpty() || trimmed.startsWith("--")) {
					continue;
				}
				if (trimmed.endsWith(";")) {
					sb.append(trimmed, 0, trimmed.length() - 1);
					statements.add(sb.toString());
					sb.setLength(0);
				} else {
					sb.append(trimmed).append('\n');
				}
			}
			if (sb.toString().trim().length() > 0) {
				statements.add(sb.toString().trim());
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to read DDL: " + path, e);
		}
	}

	public String[] getSchemaDDL() {
		List<String> statements = new ArrayList<String>();
		readStatements(getFile("schema.sql"), statements);
		return statements.toArray(new String[0]);
	}

	/**
	 * statements of all updates after dbVersion, in order
	 */
	public String[] getUpdateDDL(int dbVersion) {
		List<String> statements = new ArrayList<String>();
		for (int v = dbVersion + 1; Files.exists(getFile("update" + v + ".sql")); v++) {
			readStatements(getFile("update" + v + ".sql"), statements);
		}
		return statements.toArray(new String[0]);
	}
}
