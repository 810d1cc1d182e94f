/*
 * Starts an embedded HSQL database under a temporary directory, runs the engine's DDL to build the
 * schema, inserts two order runs and reads back the first by id. StoreMapper turns that row into
 * an OrderRun, and the fields are checked only after the database has been shut down.
 */
package components.common.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.base.log.ILogHandler;
import components.base.log.LogManager;
import components.common.mapper.StoreMapper;
import components.core.device.OrderRun;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataStoreHSQLTest {

	@TempDir
	Path dir;

	@Test
	void createsSchemaAndMapsRowBackIntoEntity() throws Exception {
		// Without an agent there is no log handler; the proxy answers every ILogHandler method
		// that returns a Logger with a plain one and all others with null, so store code can log.
		if (LogManager.logger == null) {
			LogManager.logger = (ILogHandler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ILogHandler.class },
					(p, m, a) -> m.getReturnType() == Logger.class ? Logger.getLogger("test") : null);
		}
		DataStoreConfig config = new DataStoreConfig();
		config.dbEngineType = DbEngineTypes.HSQLEmbedded.getValue();
		config.path = dir.toString();
		config.ddlPath = "ddl";
		config.catalog = "sctest";

		DataStore store = DataStore.getNewInstance(config);
		store.initDriver();
		store.createDatabase();
		assertFalse(store.checkSchema());
		for (String sql : store.getDDLStatements()) {
			store.execStatement(sql);
		}
		// Cleared so that checkSchema looks at the database again after the DDL has run, instead
		// of keeping its earlier false.
		store.schemaChecked = false;
		assertTrue(store.checkSchema());
		store.SetDefaultSchema();

		store.execStatement("INSERT INTO orderruns (orderRunId, orderNotificationsBuild, orderedNotificationsBuild, orderRunDate, recordTimestamp)"
				+ " VALUES ('run2', false, false, NULL, NULL), ('run1', true, false, TIMESTAMP '2024-05-01 10:15:00', NULL)");
		// The engine's selectTopLimit clause, filled with 1, keeps only the first row by id, run1,
		// so the next() after mapping finds nothing more.
		ResultSet rs = store.connection.createStatement().executeQuery("SELECT * FROM orderruns ORDER BY orderRunId "
				+ String.format(store.getSQLStatement("selectTopLimit"), 1));
		assertTrue(rs.next());
		OrderRun run = new OrderRun();
		// Set non-null first so that the last assertion shows the mapper writes the column's NULL
		// over it.
		run.recordTimestamp = new Timestamp(0);
		StoreMapper.mapFromResultSet(rs, run);
		assertFalse(rs.next());
		store.shutdownDb();

		assertEquals("run1", run.orderRunId);
		assertTrue(run.orderNotificationsBuild);
		assertEquals(Timestamp.valueOf("2024-05-01 10:15:00"), run.orderRunDate);
		assertEquals(null, run.recordTimestamp);
	}
}
