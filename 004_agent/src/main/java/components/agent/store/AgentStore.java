/*
 * Maps the agent's domain objects to rows of a relational store through reflection: persistRow
 * reads an entity's fields by the table's column names, matched without regard to case and cached
 * per table and per class, and select hands each result row to a RowReader that fills a new or
 * given object through StoreMapper. The public persist, delete and load methods per entity build
 * SQL conditions from quoted ids, assign missing ids from the AgentStoreIdManager and reach child
 * tables by deviceId, tonerId or counterId. openDatabase has to run first: it connects, creates or
 * updates the schema and sets up the id manager that the id-assigning persists draw from.
 */
package components.agent.store;

import components.agent.handler.StoreHandler;
import components.agent.history.TCounterHistory;
import components.agent.manager.AgentManager;
import components.agent.notifications.Notification;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;
import components.common.changedItems.ChangedItem;
import components.common.changedItems.ChangedItemsList;
import components.common.changedItems.TrackChangedItem;
import components.common.contacts.Contact;
import components.common.contacts.ContactTypes;
import components.common.mapper.StoreMapper;
import components.common.notifications.NotificationBase;
import components.common.notifications.NotificationQueue;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.common.store.DataStore;
import components.common.store.DataStoreConfig;
import components.common.store.StoreIdManager;
import components.core.contacts.Client;
import components.core.contacts.Customer;
import components.core.contacts.LoginContact;
import components.core.contacts.Location;
import components.core.contacts.LocationList;
import components.core.contacts.Recipient;
import components.core.contacts.RecipientGroup;
import components.core.contacts.RecipientGroupList;
import components.core.contacts.RecipientList;
import components.core.device.Contract;
import components.core.device.CounterClearing;
import components.core.device.Cover;
import components.core.device.DeviceAlert;
import components.core.device.DeviceGroup;
import components.core.device.InputTray;
import components.core.device.IpRange;
import components.core.device.NetworkDevice;
import components.core.device.OrderRun;
import components.core.device.OutputTray;
import components.core.device.PrintCounter;
import components.core.device.PrintDevice;
import components.core.device.SupplyPart;
import components.core.device.TCounter;
import components.core.device.TCounterRow;
import components.core.device.Toner;
import components.core.device.TonerChange;
import components.core.device.TonerChangeRequest;
import components.core.device.TonerLevel;
import components.core.device.TonerOrder;
import components.core.device.enums.CounterTypes;
import components.core.device.list.ClearingList;
import components.core.device.list.DeviceList;
import components.core.device.list.GroupList;
import components.core.device.list.OrderRunList;
import components.core.device.list.PrintCounterList;
import components.core.device.list.SupplyPartList;
import components.core.device.list.TCounterList;
import components.core.device.list.TonerChangeList;
import components.core.device.list.TonerLevelList;
import components.core.device.list.TonerOrderList;
import components.core.device.tickets.Ticket;
import components.core.device.tickets.TicketList;
import components.core.error.AgentErrorHandler;
import components.core.events.DeviceEvent;
import components.core.events.DeviceEventList;
import components.core.interfaces.IDeviceHandler;
import components.core.interfaces.IStoreHandler;
import components.core.notifications.AgentNotificationBase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Logger;

/**
 * Description: the database store of one agent: a table per stored entity (ddl/schema.sql), a column per
 * field. A persist writes the row of its entity (update, else insert), a load reads rows back through
 * StoreMapper. A persist leaves a row alone whose recordTimestamp is unchanged, unless forced (forceUpdate).
 * Deletions are recorded as object changes: in the changelist while one is set (sync, handler start),
 * else in the objectchanges table. Lists of a load get "filter" (SQL condition), "order", "limit", "offset";
 * the select of a table is the named statement {table}_Select of ddl/statements.properties.
 */
public class AgentStore {

	/**
	 * Passed to the constructors of loaded devices, toners, levels, trays, groups, notifications
	 * and events, used to fetch this agent's handlers from AgentManager, and written into log
	 * lines.
	 */
	public String agentId;

	// deletions made while set are collected here instead of the objectchanges table
	public ObjectChangesList changelist = null;

	// write rows even when their recordTimestamp is unchanged
	public boolean forceUpdate = false;

	// assign the supply parts to loaded toners
	public boolean assignParts = true;

	/**
	 * Holds the connection and the engine specifics used here: DDL and update statements, the
	 * select builder, the boolean literals and the compact and threading support flags.
	 */
	private DataStore dataStore;

	/**
	 * Null until setIdManager or openDatabase sets it; every persist that fills an empty or zero
	 * id draws the next id from it.
	 */
	private AgentStoreIdManager idManager;

	// columns (as the engine names them) and their SQL types per table
	private final Map<String, LinkedHashMap<String, Integer>> tableColumns = new ConcurrentHashMap<>();

	/**
	 * Shared by all stores: per entity class, its storable fields keyed by lower-cased name, so
	 * reflection over a class hierarchy runs once per class.
	 */
	private static final Map<Class<?>, Map<String, Field>> entityFields = new ConcurrentHashMap<>();

	/**
	 * Turns the current row of a result set into one object; select calls it once per row while
	 * the cursor advances.
	 */
	private interface RowReader<T> {
		T read(ResultSet rs) throws Exception;
	}

	/**
	 * Creates the store of an agent on the given store configuration; the database is opened by openDatabase
	 */
	public AgentStore(DataStoreConfig storeConfig, String agentId) throws SQLException {
		this.agentId = agentId;
		this.dataStore = DataStore.getNewInstance(storeConfig);
	}

	public DataStore getDataStore() {
		return dataStore;
	}

	/**
	 * Null before setIdManager or openDatabase has run.
	 */
	public AgentStoreIdManager getIdManager() {
		return idManager;
	}

	public void setIdManager(StoreIdManager idManager) {
		// Any other StoreIdManager type fails here with a ClassCastException; the DataStore is
		// given the same manager, so both hold one instance.
		this.idManager = (AgentStoreIdManager) idManager;
		dataStore.setIdManager(idManager);
	}

	// ---------------------------------------------------------------- database

	/**
	 * Opens the database, creates the schema of a new store, runs the updates of an older one and loads the
	 * store ids; the first store of an agent also sets up the database engine
	 */
	public void openDatabase(Logger log, boolean first) throws Exception {
		// Order matters: the driver is loaded before any connect, the default schema is set before
		// readVersion, which names the version table without catalog, and the version is read
		// before the update statements are fetched and logged with it.
		dataStore.initDriver();
		try {
			// A failing connect is taken to mean the database does not exist yet, so it is
			// created; an exception from createDatabase ends openDatabase.
			dataStore.getConnection();
		} catch (SQLException e) {
			dataStore.createDatabase();
		}
		// Autocommit is the starting mode; a caller may switch it off with setAutoCommit, and the
		// writing methods here then commit at their own end through commitIfManual.
		dataStore.connection.setAutoCommit(true);

		// a new store: no schema yet, or (server engines) an empty one made by the database admin
		if (!dataStore.checkSchema() || !hasVersionTable()) {
			if (log != null) {
				log.info("Agent: " + agentId + " -> creating AgentDatabase schema: " + dataStore.storeConfig.catalog);
			}
			// The DDL statements run in the order given; an exception from one ends openDatabase,
			// leaving the statements before it applied since autocommit is on.
			for (String sql : dataStore.getDDLStatements()) {
				dataStore.execStatement(sql);
			}
			dataStore.schemaChecked = false;
			dataStore.checkSchema();
		}
		dataStore.SetDefaultSchema();

		if (first) {
			dataStore.setupDb();
		}

		readVersion();
		String[] updates = dataStore.getUpdateDDLStatements();
		if (updates.length > 0) {
			if (log != null) {
				log.info("Agent: " + agentId + " -> updating AgentDatabase from version: " + dataStore.dbVersion);
			}
			for (String sql : updates) {
				dataStore.execStatement(sql);
			}
			// readVersion runs again so dbVersion and dbFixLevel reflect the version table after
			// the updates.
			dataStore.schemaUpdated = true;
			readVersion();
		}
		// dbTimestamp takes the newest recordTimestamp over devices, counters, toner levels and
		// alerts, or null for a store without such rows.
		dataStore.dbTimestamp = getTimestamp();

		// A manager given earlier through setIdManager is kept; in both cases loadStoreIds then
		// reads the last used ids from this store.
		if (idManager == null) {
			setIdManager(new AgentStoreIdManager());
		}
		idManager.loadStoreIds(this, log);
	}

	/**
	 * Opens the connection of an existing store again (after closeDatabase)
	 */
	public void openConnection(boolean first) throws Exception {
		// Unlike openDatabase it checks no schema, runs no updates and loads no store ids, so it
		// depends on the version state and id manager set up by the earlier open.
		dataStore.getConnection();
		dataStore.connection.setAutoCommit(true);
		dataStore.SetDefaultSchema();
		if (first) {
			dataStore.setupDb();
		}
	}

	public void closeDatabase() throws Exception {
		dataStore.closeConnection();
	}

	private Connection getConnection() throws SQLException {
		return dataStore.getConnection();
	}

	private boolean hasVersionTable() throws SQLException {
		// Only whether the query succeeds counts, the count is never read, and any SQLException,
		// such as a missing table, gives false. The catalog is named here because openDatabase
		// calls this before the default schema is set.
		try (Statement stmt = getConnection().createStatement();
				ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM " + dataStore.storeConfig.catalog + ".version")) {
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

	private void readVersion() throws Exception {
		// Only the first row is read; with an empty version table dbVersion and dbFixLevel keep
		// the values they had before.
		try (Statement stmt = getConnection().createStatement(); ResultSet rs = stmt.executeQuery("SELECT dbVersion, fixLevel FROM version")) {
			if (rs.next()) {
				dataStore.dbVersion = rs.getInt(1);
				dataStore.dbFixLevel = rs.getInt(2);
			}
		}
	}

	public int getVersion() throws Exception {
		// Reads the version table on every call instead of returning the cached dbVersion.
		readVersion();
		return dataStore.dbVersion;
	}

	public int getFixLevel() throws Exception {
		readVersion();
		return dataStore.dbFixLevel;
	}

	public void updateFixLevel(int fixLevel) throws Exception {
		// Updates every row of the version table; only when no row exists is one inserted with the
		// current dbVersion, e.g. updateFixLevel(3) on an empty table inserts (dbVersion, 3).
		// dbFixLevel changes only after the write and commit succeed.
		try (PreparedStatement stmt = getConnection().prepareStatement("UPDATE version SET fixLevel = ?")) {
			stmt.setInt(1, fixLevel);
			if (stmt.executeUpdate() == 0) {
				try (PreparedStatement ins = getConnection().prepareStatement("INSERT INTO version (dbVersion, fixLevel) VALUES (?, ?)")) {
					ins.setInt(1, dataStore.dbVersion);
					ins.setInt(2, fixLevel);
					ins.executeUpdate();
				}
			}
		}
		commitIfManual();
		dataStore.dbFixLevel = fixLevel;
	}

	/**
	 * the newest record timestamp of the device data in the store
	 */
	public Timestamp getTimestamp() throws Exception {
		// Each inner MAX yields one row, null for an empty table; the outer MAX skips nulls, so
		// the result is the newest timestamp of the four tables, or null when all of them are
		// empty.
		String sql = "SELECT MAX(t) FROM (SELECT MAX(recordTimestamp) AS t FROM devices UNION ALL SELECT MAX(recordTimestamp) AS t FROM counters"
				+ " UNION ALL SELECT MAX(recordTimestamp) AS t FROM tonerlevels UNION ALL SELECT MAX(recordTimestamp) AS t FROM alerts) x";
		try (Statement stmt = getConnection().createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			return rs.next() ? rs.getTimestamp(1) : null;
		}
	}

	public void setAutoCommit(boolean value) throws Exception {
		// After switching autocommit off, commitTransaction or rollbackTransaction end the
		// transaction, but persistRow, updateFixLevel, setCountersCleared and copyTableToStore
		// still commit at their own end through commitIfManual.
		getConnection().setAutoCommit(value);
	}

	public boolean isAutoCommit() throws Exception {
		return getConnection().getAutoCommit();
	}

	public void commitTransaction() throws Exception {
		getConnection().commit();
	}

	public void rollbackTransaction() throws Exception {
		getConnection().rollback();
	}

	private void commitIfManual() throws SQLException {
		// Commits only in manual mode; with autocommit on, each statement has committed already.
		if (!getConnection().getAutoCommit()) {
			getConnection().commit();
		}
	}

	/**
	 * a statement on the store; a writeable one gives updatable result sets
	 */
	public Statement getStatement(boolean writeable) throws Exception {
		if (writeable) {
			// A forward-only, updatable result set lets a caller change rows while reading them
			// once in order.
			return getConnection().createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
		}
		return getConnection().createStatement();
	}

	/**
	 * the result of a query; the caller closes it and its statement
	 */
	public ResultSet getResultSet(String sql, boolean writeable) throws Exception {
		// The ${schemaname} placeholder in the SQL is replaced with the store's catalog before the
		// query runs.
		return getStatement(writeable).executeQuery(sql.replace("${schemaname}", dataStore.storeConfig.catalog));
	}

	/**
	 * the result of a query, tried up to the given times
	 */
	public ResultSet getResultSet(String sql, boolean writeable, int tries) throws Exception {
		// Attempts count from 1, so a tries value of 1 or less gives a single attempt. Each
		// failure before the last sleeps 100 ms and the last failure is rethrown; e.g. tries = 3
		// makes up to three attempts with 200 ms of waiting in all.
		for (int i = 1;; i++) {
			try {
				return getResultSet(sql, writeable);
			} catch (Exception e) {
				if (i >= tries) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	public void execStatement(String sql) throws Exception {
		dataStore.execStatement(sql);
	}

	public void compactDatabase() throws Exception {
		// Engines without compact support make this a no-op. After compacting, the connection is
		// closed, and the compact time is recorded both in the store configuration and on the
		// DataStore.
		if (dataStore.supportsCompact) {
			LogManager.logger.getLog().info("Compacting AgentDatabase for Agent: " + agentId);
			dataStore.compactDb();
			dataStore.closeConnection();
			Date now = new Date();
			dataStore.storeConfig.updateLastDbCompact(now);
			dataStore.lastDbCompact = now;
		}
	}

	public void defragDatabase() throws Exception {
		LogManager.logger.getLog().info("Defragmenting AgentDatabase for Agent: " + agentId);
		// Runs on every engine; unlike compactDatabase it checks no support flag and records no
		// time.
		dataStore.checkpointDb(true);
	}

	/**
	 * Runs the statements of the given SQL script file (statements end with ';' at the end of a line)
	 *
	 * @return true if the script existed and was run
	 */
	public boolean runScript(String fileName) throws Exception {
		Path path = Paths.get(fileName);
		if (!Files.exists(path)) {
			return false;
		}
		LogManager.logger.getLog().info("Running script: " + fileName + " on AgentDatabase for Agent: " + agentId);
		StringBuilder sb = new StringBuilder();
		for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
			// Lines are trimmed; empty lines and lines starting with -- are skipped even inside a
			// statement, while a -- comment after code on the same line stays in the SQL.
			String trimmed = line.trim();
			if (trimmed.isEmpty() || trimmed.startsWith("--")) {
				continue;
			}
			sb.append(trimmed);
			// A statement ends only where a trimmed line ends with ';', which is stripped, and a
			// ';' inside a line does not split; e.g. the lines 'CREATE TABLE t (' and 'id INT);'
			// run as one statement joined by a line break.
			if (trimmed.endsWith(";")) {
				execStatement(sb.substring(0, sb.length() - 1));
				sb.setLength(0);
			} else {
				sb.append('\n');
			}
		}
		// Text after the last ';' still runs as a final statement.
		if (sb.toString().trim().length() > 0) {
			execStatement(sb.toString().trim());
		}
		return true;
	}

	/**
	 * Loads the last store ids from the store again
	 */
	public void refreshStoreIds(Logger log) throws Exception {
		// Only these five sequences are reloaded: toner levels, toner changes, counters, alerts
		// and object changes; the other ids the manager hands out are not reloaded here.
		idManager.refreshTonerLevelId(this);
		idManager.refreshTonerChangeId(this);
		idManager.refreshCounterId(this);
		idManager.refreshAlertId(this);
		idManager.refreshChangeId(this);
		if (log != null) {
			log.info("Agent: " + agentId + " -> AgentDatabase Ids refreshed");
		}
	}

	/**
	 * the threads to use for loading: the configured ones if the engine supports threading, else one
	 */
	public int getCalculatedLoadingThreads(int maxThreads) {
		// A maxThreads of 0 or less still gives one thread; e.g. 8 gives 8 on an engine with
		// threading support and 1 on any other.
		return dataStore.supportsThreading ? Math.max(1, maxThreads) : 1;
	}

	/**
	 * Copies the rows of a table (within filter, if given) into the same table of the target store
	 */
	public void copyTableToStore(String table, AgentStore target, String filter, Logger logger) throws Exception {
		if (logger != null) {
			logger.info("Copying Datatable: " + table);
		}
		// Source columns are matched to the target table's columns without regard to case, and
		// those the target lacks are left out; null values are bound with the target's SQL types.
		LinkedHashMap<String, Integer> targetColumns = target.getColumns(table);
		// The filter is raw SQL placed inside the WHERE clause.
		String sql = "SELECT * FROM " + table + (StringUtils.isNullOrEmpty(filter) ? "" : " WHERE (" + filter + ")");
		int rows = 0;
		try (Statement stmt = getConnection().createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			ResultSetMetaData meta = rs.getMetaData();
			List<Integer> sourceIdx = new ArrayList<>();
			List<String> cols = new ArrayList<>();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				String col = findColumn(targetColumns, meta.getColumnLabel(i));
				if (col != null) {
					sourceIdx.add(i);
					cols.add(col);
				}
			}
			String insert = "INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES (" + "?, ".repeat(cols.size() - 1) + "?)";
			try (PreparedStatement ins = target.getConnection().prepareStatement(insert)) {
				while (rs.next()) {
					for (int i = 0; i < cols.size(); i++) {
						Object value = rs.getObject(sourceIdx.get(i));
						if (value == null) {
							ins.setNull(i + 1, targetColumns.get(cols.get(i)));
						} else {
							ins.setObject(i + 1, value);
						}
					}
					ins.addBatch();
					// Rows go in batches of 1000, with a final batch for the rest; e.g. 2500 rows
					// run batches at 1000 and 2000 and a last one of 500, and an empty source runs
					// none.
					if (++rows % 1000 == 0) {
						ins.executeBatch();
					}
				}
				if (rows % 1000 != 0) {
					ins.executeBatch();
				}
			}
		}
		// Only the target is committed, and only when it is not in autocommit mode.
		target.commitIfManual();
		if (logger != null) {
			logger.info("Datatable: " + table + " copied, rows: " + rows);
		}
	}

	// ---------------------------------------------------------------- rows

	LinkedHashMap<String, Integer> getColumns(String table) throws SQLException {
		// Cached per table for the life of this store; nothing here removes an entry, so columns
		// added later to a table are not seen by this store. Two threads may both read the
		// metadata at once, and the later put then replaces an equal map.
		LinkedHashMap<String, Integer> cols = tableColumns.get(table);
		if (cols == null) {
			cols = new LinkedHashMap<>();
			// WHERE 1 = 0 returns no rows, so only the metadata is read; the labels keep the
			// engine's spelling, which findColumn later matches without regard to case.
			try (Statement stmt = getConnection().createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) {
				ResultSetMetaData meta = rs.getMetaData();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					cols.put(meta.getColumnLabel(i), meta.getColumnType(i));
				}
			}
			tableColumns.put(table, cols);
		}
		return cols;
	}

	private static String findColumn(Map<String, Integer> columns, String name) {
		// Linear search returning the engine's spelling of the first column equal to name ignoring
		// case, or null.
		for (String col : columns.keySet()) {
			if (col.equalsIgnoreCase(name)) {
				return col;
			}
		}
		return null;
	}

	private static Map<String, Field> getFields(Class<?> clazz) {
		// Walks from the class up to Object, skipping static, transient and ColumnIgnore fields.
		// Keys are lower-cased, and a subclass field hides a superclass field of the same
		// lower-cased name because the subclass is visited first. Fields are made accessible so
		// private ones can be read.
		Map<String, Field> fields = entityFields.get(clazz);
		if (fields == null) {
			fields = new HashMap<>();
			for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					int mod = f.getModifiers();
					if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isAnnotationPresent(StoreMapper.ColumnIgnore.class)) {
						continue;
					}
					String key = f.getName().toLowerCase();
					if (!fields.containsKey(key)) {
						f.setAccessible(true);
						fields.put(key, f);
					}
				}
			}
			entityFields.put(clazz, fields);
		}
		return fields;
	}

	private static boolean isColumnType(Class<?> type) {
		// Only these field types become column values; other fields, such as collections, nested
		// entities, enums or Character, are never written by persistRow.
		return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type) || type == Boolean.class
				|| java.util.Date.class.isAssignableFrom(type);
	}

	/**
	 * the column values of the first source that has the column: an entity field of the same name or a map entry
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> columnValues(Map<String, Integer> columns, Object... sources) throws IllegalAccessException {
		// For each table column the sources are tried in order and the first one that has it wins;
		// a column no source has is left out of the result, so persistRow neither writes nor
		// clears it.
		Map<String, Object> values = new LinkedHashMap<>();
		for (String col : columns.keySet()) {
			String key = col.toLowerCase();
			for (Object source : sources) {
				if (source == null) {
					continue;
				}
				if (source instanceof Map) {
					Map<String, Object> map = (Map<String, Object>) source;
					// Map keys must be lower-case to match; a present key wins even with a null
					// value, which is then written as NULL.
					if (map.containsKey(key)) {
						values.put(col, map.get(key));
						break;
					}
					continue;
				}
				Field f = getFields(source.getClass()).get(key);
				// A field of a non-column type does not end the search; the next source is tried.
				if (f != null && isColumnType(f.getType())) {
					Object value = f.get(source);
					// Plain java.util.Date values become Timestamps with the same milliseconds;
					// Timestamp and java.sql.Date values pass through unchanged.
					if (value instanceof java.util.Date && !(value instanceof Timestamp) && !(value instanceof java.sql.Date)) {
						value = new Timestamp(((java.util.Date) value).getTime());
					}
					values.put(col, value);
					break;
				}
			}
		}
		return values;
	}

	private static void setValue(PreparedStatement stmt, int idx, Object value, int sqlType) throws SQLException {
		// setNull needs the column's SQL type, which comes from the cached metadata.
		if (value == null) {
			stmt.setNull(idx, sqlType);
		} else {
			stmt.setObject(idx, value);
		}
	}

	/**
	 * Writes the row of an entity: updates the row with the key columns' values, else inserts it. Without force
	 * (and forceUpdate) a stored row with the same recordTimestamp is left as it is.
	 *
	 * @return true if the row was written
	 */
	private synchronized boolean persistRow(String table, String[] keys, boolean force, Object... sources) throws Exception {
		// synchronized on the store, so concurrent persists, such as those of
		// persistFetchedDevicesThreaded, run one at a time on the one connection.
		LinkedHashMap<String, Integer> columns = getColumns(table);
		Map<String, Object> values = columnValues(columns, sources);
		List<String> keyCols = new ArrayList<>();
		for (String key : keys) {
			keyCols.add(findColumn(columns, key));
		}
		String tsCol = findColumn(columns, "recordTimestamp");
		// The timestamp guard applies only when neither force nor forceUpdate is set, the table
		// has a recordTimestamp column and the entity carries a value for it.
		boolean checkTs = !force && !forceUpdate && tsCol != null && values.get(tsCol) != null;

		StringBuilder where = new StringBuilder();
		for (String key : keyCols) {
			where.append(where.length() == 0 ? " WHERE " : " AND ").append(key).append(" = ?");
		}
		List<String> setCols = new ArrayList<>(values.keySet());
		// Key columns go into the WHERE clause and are not set, so an update never changes a row's
		// key.
		setCols.removeAll(keyCols);

		StringBuilder update = new StringBuilder("UPDATE ").append(table).append(" SET ");
		for (int i = 0; i < setCols.size(); i++) {
			update.append(i > 0 ? ", " : "").append(setCols.get(i)).append(" = ?");
		}
		update.append(where);
		// With the guard, a row whose stored recordTimestamp equals the new one is not matched and
		// so not rewritten; a row with a null stored timestamp is still updated.
		if (checkTs) {
			update.append(" AND (").append(tsCol).append(" IS NULL OR ").append(tsCol).append(" <> ?)");
		}
		int updated;
		try (PreparedStatement stmt = getConnection().prepareStatement(update.toString())) {
			int idx = 1;
			for (String col : setCols) {
				setValue(stmt, idx++, values.get(col), columns.get(col));
			}
			for (String key : keyCols) {
				setValue(stmt, idx++, values.get(key), columns.get(key));
			}
			if (checkTs) {
				stmt.setObject(idx, values.get(tsCol));
			}
			updated = stmt.executeUpdate();
		}
		// No row updated under the guard means either no row with these keys or one with the same
		// timestamp, and the count tells them apart. E.g. key 5 stored with timestamp T and
		// persisted again with T: update 0, count 1, so false is returned and nothing is written;
		// key 6 not stored: update 0, count 0, so it is inserted.
		if (updated == 0 && checkTs) {
			try (PreparedStatement stmt = getConnection().prepareStatement("SELECT COUNT(*) FROM " + table + where)) {
				int idx = 1;
				for (String key : keyCols) {
					setValue(stmt, idx++, values.get(key), columns.get(key));
				}
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next() && rs.getInt(1) > 0) {
						return false;
					}
				}
			}
		}
		// The insert writes every resolved column, keys included; without the guard, any update
		// that matched no row ends here.
		if (updated == 0) {
			List<String> cols = new ArrayList<>(values.keySet());
			String insert = "INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES (" + "?, ".repeat(cols.size() - 1) + "?)";
			try (PreparedStatement stmt = getConnection().prepareStatement(insert)) {
				int idx = 1;
				for (String col : cols) {
					setValue(stmt, idx++, values.get(col), columns.get(col));
				}
				stmt.executeUpdate();
			}
		}
		// Reached after an update or an insert, and true is returned in both cases.
		commitIfManual();
		return true;
	}

	private void deleteRows(String table, String condition) throws Exception {
		// The condition is raw SQL and no object change is recorded here, so callers that need one
		// call addDeletedItem themselves.
		execStatement("DELETE FROM " + table + " WHERE " + condition);
	}

	private <T> List<T> select(String table, String filter, String order, int limit, int offset, RowReader<T> reader) throws Exception {
		List<T> result = new ArrayList<>();
		// prepareSelectStatment builds the SQL from the table's named select, filter, order, limit
		// and offset; statement and cursor are closed even when the reader throws.
		String sql = dataStore.prepareSelectStatment(table, filter, order, limit, offset);
		try (Statement stmt = getConnection().createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			while (rs.next()) {
				result.add(reader.read(rs));
			}
		}
		return result;
	}

	private <T> T selectFirst(String table, String filter, String order, RowReader<T> reader) throws Exception {
		// Asks for one row, and the order decides which, e.g. 'counterId desc' gives the highest
		// id; null when no row matches.
		List<T> result = select(table, filter, order, 1, 0, reader);
		return result.isEmpty() ? null : result.get(0);
	}

	private static <T> T map(ResultSet rs, T entity) throws SQLException, IllegalAccessException {
		// Fills the given object in place and returns it, so a reader can create a new entity or
		// fill an existing one such as a device's console or a client.
		StoreMapper.mapFromResultSet(rs, entity);
		return entity;
	}

	private static String q(String value) {
		// Doubles single quotes so the value stays one SQL literal, e.g. O'Neil gives 'O''Neil';
		// null gives the bare word NULL.
		return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
	}

	private static String and(String condition, String filter) {
		// Either side may be empty; the filter is bracketed so an OR inside it stays within the
		// filter, e.g. deviceId = 'd1' with a = 1 or b = 2 gives deviceId = 'd1' and (a = 1 or b =
		// 2).
		if (StringUtils.isNullOrEmpty(filter)) {
			return condition;
		}
		if (StringUtils.isNullOrEmpty(condition)) {
			return filter;
		}
		return condition + " and (" + filter + ")";
	}

	private String bool(boolean value) {
		// The literals come from the DataStore, so a condition on a boolean column uses the
		// spelling of the engine in use.
		return value ? dataStore.trueValue : dataStore.falseValue;
	}

	// ---------------------------------------------------------------- object changes

	/**
	 * Records the deletion of an object: in the changelist while one is set, else in the store
	 */
	public void addDeletedItem(String itemId, String itemId2, String itemType, String userId) throws Exception {
		// The change carries the DELETE operation, both ids and the item type; the userId is set
		// on it separately.
		ObjectChange change = new ObjectChange(itemId, itemId2, itemType, ObjectChange.DELETE, null);
		change.userId = userId;
		if (changelist != null) {
			// The write lock keeps other threads from using the changelist while the change is
			// added, and is released even if add throws.
			changelist.getWriteLock();
			try {
				changelist.add(change);
			} finally {
				changelist.releaseWriteLock();
			}
		} else {
			persistObjectChange(change);
		}
	}

	public void persistObjectChange(ObjectChange change) throws Exception {
		// A changeId of 0 marks a new change; force is passed, so the row is written whatever its
		// recordTimestamp.
		if (change.changeId == 0) {
			change.changeId = idManager.getObjectChangeId();
		}
		persistRow("objectchanges", new String[] { "changeId" }, true, change);
	}

	public void loadObjectChanges(ObjectChangesList changes, String filter, String order, int limit, int offset) throws Exception {
		// Appends to the given list without clearing it first.
		changes.addAll(select("objectchanges", filter, order, limit, offset, rs -> map(rs, new ObjectChange())));
	}

	public void clearObjectChanges(String objectId) throws Exception {
		deleteRows("objectchanges", "objectId = " + q(objectId));
	}

	/**
	 * the stored changes of the tracked fields of devices
	 */
	public ChangedItemsList<NetworkDevice> loadDeviceChangedItems() throws Exception {
		ChangedItemsList<NetworkDevice> items = new ChangedItemsList<>(NetworkDevice.class.getSimpleName());
		// Only update operations of NetworkDevice and PrintDevice are read, in the engine's order;
		// isTracked then drops every property whose field lacks TrackChangedItem.
		String filter = "objectName in ('NetworkDevice', 'PrintDevice') and operation = " + q(ObjectChange.UPDATE);
		for (ObjectChange change : select("objectchanges", filter, null, 0, 0, rs -> map(rs, new ObjectChange()))) {
			if (isTracked(change.property)) {
				items.add(new ChangedItem(change.objectName, change.objectId, change.property, null, change.value));
			}
		}
		return items;
	}

	private static boolean isTracked(String property) {
		for (Class<?> c : new Class<?>[] { NetworkDevice.class, PrintDevice.class }) {
			// Matched ignoring case through the lower-cased field map, so static, transient and
			// ColumnIgnore fields never count, and a null property is never tracked.
			Field f = property == null ? null : getFields(c).get(property.toLowerCase());
			if (f != null && f.isAnnotationPresent(TrackChangedItem.class)) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- devices

	public void persistDevice(NetworkDevice device) throws Exception {
		// An empty or null deviceId gets a new id before the write, so the caller's object carries
		// the id afterwards.
		if (StringUtils.isNullOrEmpty(device.deviceId)) {
			device.deviceId = idManager.getDeviceId();
		}
		// Both objects feed the one devices row: a column found on the NetworkDevice takes its
		// value, otherwise the PrintDevice's field; a null printDevice is skipped.
		persistRow("devices", new String[] { "deviceId" }, false, device, device.printDevice);
	}

	/**
	 * Deletes a device with all its data
	 */
	public void deleteDevice(NetworkDevice device) throws Exception {
		String cond = "deviceId = " + q(device.deviceId);
		// tcounters rows are found through the counters table by counterId, so they have to go
		// before the counters rows they are looked up by; the devices row goes last.
		deleteRows("tcounters", "counterId in (select counterId from counters where " + cond + ")");
		deleteRows("colorlevelcounters", cond);
		for (String table : new String[] { "counters", "toners", "tonerlevels", "inctonerlevels", "tonerchanges", "tonerorders", "changerequests",
				"console", "outputtrays", "inputtrays", "covers", "alerts", "contracts", "devices" }) {
			deleteRows(table, cond);
		}
		// One deletion is recorded for the whole device; its toners, trays and other child rows
		// get none of their own.
		addDeletedItem(device.deviceId, null, NetworkDevice.class.getSimpleName(), null);
	}

	private NetworkDevice readDevice(ResultSet rs) throws Exception {
		NetworkDevice device = new NetworkDevice(agentId);
		StoreMapper.mapFromResultSet(rs, device);
		// The same row is mapped twice: into the device, then into the PrintDevice that
		// initPrintDevice creates, which has to exist before the second map.
		device.initPrintDevice();
		StoreMapper.mapFromResultSet(rs, device.printDevice);
		return device;
	}

	/**
	 * Loads devices with their toners, trays, covers, console and contract
	 */
	public void loadDevices(DeviceList devices, String filter, String order, int limit, int offset) throws Exception {
		// Each device costs its own queries for toners, trays, covers, console and contract.
		for (NetworkDevice device : select("devices", filter, order, limit, offset, this::readDevice)) {
			String cond = "deviceId = " + q(device.deviceId);
			for (Toner toner : select("toners", cond, null, 0, 0, rs -> map(rs, new Toner(device, agentId)))) {
				if (assignParts) {
					// A failing part lookup is reported through ErrorHandler and the toner is
					// still added; with assignParts false the lookup is skipped.
					try {
						toner.getPart();
					} catch (Exception e) {
						ErrorHandler.handleException(e);
					}
				}
				device.printDevice.toners.add(toner);
			}
			device.printDevice.inputTrays.addAll(select("inputtrays", cond, null, 0, 0, rs -> map(rs, new InputTray(agentId))));
			device.printDevice.outputTrays.addAll(select("outputtrays", cond, null, 0, 0, rs -> map(rs, new OutputTray())));
			device.printDevice.covers.addAll(select("covers", cond, null, 0, 0, rs -> map(rs, new Cover())));
			loadDeviceConsole(device, null, null, 0, 0);
			Contract contract = selectFirst("contracts", cond, null, rs -> map(rs, new Contract()));
			// The device's own contract stays when no contract row is stored.
			if (contract != null) {
				device.printDevice.contract = contract;
			}
			devices.add(device);
		}
	}

	/**
	 * Loads devices, then the working sets of each device in the given number of threads
	 */
	public void loadDevicesThreaded(DeviceList devices, String filter, String order, int limit, int offset, StoreHandler handler, int threads)
			throws Exception {
		DeviceList loaded = new DeviceList();
		// Devices are first read on the calling thread into a private list; the caller's list
		// receives them only after every per-device task has finished without error.
		loadDevices(loaded, filter, order, limit, offset);
		// Read once from this agent's SNMP configuration and passed to every task.
		int backChanges = AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getCalcNLastChanges();
		ExecutorService executor = Executors.newFixedThreadPool(getCalculatedLoadingThreads(threads));
		try {
			List<Future<Object>> futures = new ArrayList<>();
			for (NetworkDevice device : loaded) {
				// Each task runs the set loads of one device in this order; different devices run
				// in parallel on the pool.
				futures.add(executor.submit(() -> {
					handler.loadCounterSet(device);
					handler.loadTonerLevelSet(device);
					handler.loadTonerChangeSet(device);
					handler.loadTonerReachCalculationBase(device, backChanges);
					handler.loadTonerChangeRequestSet(device);
					handler.loadTonerOrderSet(device);
					handler.loadAlertSet(device);
					return null;
				}));
			}
			// Futures are awaited in submission order; the first failure is thrown as an
			// ExecutionException, later futures are not awaited and no device is added to the
			// caller's list.
			for (Future<Object> f : futures) {
				f.get();
			}
		} finally {
			// shutdown lets running tasks finish but does not wait for them.
			executor.shutdown();
		}
		devices.addAll(loaded);
	}

	/**
	 * Persists the fetched data of the devices in the given number of threads
	 */
	public void persistFetchedDevicesThreaded(DeviceList devices, int threads) throws Exception {
		IStoreHandler storeHandler = AgentManager.getInstance().getStoreHandler(agentId);
		IDeviceHandler deviceHandler = AgentManager.getInstance().getDeviceHandler(agentId);
		List<NetworkDevice> list;
		// The list is copied under the read lock so the long persists below do not hold the lock.
		devices.getReadLock();
		try {
			list = new ArrayList<>(devices);
		} finally {
			devices.releaseReadLock();
		}
		ExecutorService executor = Executors.newFixedThreadPool(getCalculatedLoadingThreads(threads));
		try {
			List<Future<Object>> futures = new ArrayList<>();
			for (NetworkDevice dev : list) {
				Callable<Object> task = () -> {
					// Each task catches its own failure and reports it for that device, so one
					// failing device stops neither the others nor the wait below.
					try {
						// True when any of the four tray update flags is set; the
						// non-short-circuit | gives the same result as || here.
						boolean trayErr = dev.updateOptions.inputtrayLevels | dev.updateOptions.outputtrayLevels | dev.updateOptions.inputTrays
								| dev.updateOptions.outputTrays;
						// The full device is written only for a type update of a device not marked
						// deleted; the fetched data is persisted afterwards in either case.
						if (dev.updateOptions.type && !dev.deleted) {
							storeHandler.persistDeviceFull(dev);
						}
						deviceHandler.persistFetchedDeviceData(dev, dev.updateOptions.tonerLevels, dev.updateOptions.counters, trayErr,
								dev.updateOptions.coverStatus, dev.updateOptions.alerts, dev.updateOptions.console, dev.updateOptions.status);
					} catch (Exception e) {
						AgentErrorHandler.handleException(e, dev);
					}
					return null;
				};
				futures.add(executor.submit(task));
			}
			for (Future<Object> f : futures) {
				// Task failures are caught inside the tasks, so this mainly waits for completion;
				// an interruption of this thread still throws.
				f.get();
			}
		} finally {
			executor.shutdown();
		}
	}

	public void persistDeviceContract(NetworkDevice device) throws Exception {
		// Does nothing without a print device or contract; otherwise the contract is tied to this
		// device before it is written.
		if (device.printDevice != null && device.printDevice.contract != null) {
			device.printDevice.contract.deviceId = device.deviceId;
			persistContract(device.printDevice.contract);
		}
	}

	public void persistDeviceConsole(NetworkDevice device) throws Exception {
		device.printDevice.console.deviceId = device.deviceId;
		// Keyed by deviceId, so each device has at most one console row.
		persistRow("console", new String[] { "deviceId" }, false, device.printDevice.console);
	}

	public void loadDeviceConsole(NetworkDevice device, String filter, String order, int limit, int offset) throws Exception {
		// Each row is mapped into the device's existing console object; with several rows the last
		// one's values remain, and the list that select returns is dropped.
		select("console", and("deviceId = " + q(device.deviceId), filter), order, limit, offset, rs -> map(rs, device.printDevice.console));
	}

	public void persistDeviceInputTrays(NetworkDevice device) throws Exception {
		// Each tray is tied to the device and an empty trayId gets a new id before its row is
		// written; the output trays and covers below follow the same steps.
		for (InputTray tray : device.printDevice.inputTrays) {
			tray.deviceId = device.deviceId;
			if (StringUtils.isNullOrEmpty(tray.trayId)) {
				tray.trayId = idManager.getInputTrayId();
			}
			persistRow("inputtrays", new String[] { "trayId" }, false, tray);
		}
	}

	public void persistDeviceOutputTrays(NetworkDevice device) throws Exception {
		for (OutputTray tray : device.printDevice.outputTrays) {
			tray.deviceId = device.deviceId;
			if (StringUtils.isNullOrEmpty(tray.trayId)) {
				tray.trayId = idManager.getOutputTrayId();
			}
			persistRow("outputtrays", new String[] { "trayId" }, false, tray);
		}
	}

	public void persistDeviceCovers(NetworkDevice device) throws Exception {
		for (Cover cover : device.printDevice.covers) {
			cover.deviceId = device.deviceId;
			if (StringUtils.isNullOrEmpty(cover.coverId)) {
				cover.coverId = idManager.getCoverId();
			}
			persistRow("covers", new String[] { "coverId" }, false, cover);
		}
	}

	public void deleteInputTray(InputTray tray) throws Exception {
		deleteRows("inputtrays", "trayId = " + q(tray.trayId));
		// The deviceId goes along as the second id of the deletion record.
		addDeletedItem(tray.trayId, tray.deviceId, InputTray.class.getSimpleName(), null);
	}

	public void deleteOutputTray(OutputTray tray) throws Exception {
		deleteRows("outputtrays", "trayId = " + q(tray.trayId));
		addDeletedItem(tray.trayId, tray.deviceId, OutputTray.class.getSimpleName(), null);
	}

	// ---------------------------------------------------------------- toners

	public void persistDeviceToner(NetworkDevice device) throws Exception {
		for (Toner toner : device.printDevice.toners) {
			persistToner(device, toner);
		}
	}

	public void persistToner(NetworkDevice device, Toner toner) throws Exception {
		// deviceId is overwritten with the given device's id on every persist.
		toner.deviceId = device.deviceId;
		if (StringUtils.isNullOrEmpty(toner.tonerId)) {
			toner.tonerId = idManager.getTonerId();
		}
		persistRow("toners", new String[] { "tonerId" }, false, toner);
	}

	/**
	 * Deletes a toner with its levels, changes, change requests and orders
	 */
	public void deleteToner(Toner toner) throws Exception {
		String cond = "tonerId = " + q(toner.tonerId);
		// The toner's child rows go before the toner row; one deletion is recorded for the toner
		// only.
		for (String table : new String[] { "tonerlevels", "inctonerlevels", "tonerchanges", "changerequests", "tonerorders", "toners" }) {
			deleteRows(table, cond);
		}
		addDeletedItem(toner.tonerId, toner.deviceId, Toner.class.getSimpleName(), null);
	}

	public List<Toner> getToners(String filter, String order, int limit, int offset) throws Exception {
		// Toners come back without a device, since none is passed to their constructor.
		return select("toners", filter, order, limit, offset, rs -> map(rs, new Toner(null, agentId)));
	}

	// ---------------------------------------------------------------- toner levels

	private TonerLevel prepareLevel(NetworkDevice device, Toner toner, TonerLevel level) throws InterruptedException {
		// Ties the level to the device and toner whatever ids it had, assigns an id to a new level
		// and returns the same object.
		level.deviceId = device.deviceId;
		level.tonerId = toner.tonerId;
		if (level.tonerLevelId == 0) {
			level.tonerLevelId = idManager.getTonerLevelId();
		}
		return level;
	}

	public void persistDeviceTonerLevels(NetworkDevice device) throws Exception {
		for (Toner toner : device.printDevice.toners) {
			for (TonerLevel level : toner.tonerLevels) {
				persistTonerLevel(device, toner, level);
			}
		}
	}

	/**
	 * Persists the newest level of each toner
	 */
	public void persistDeviceLastTonerLevels(NetworkDevice device) throws Exception {
		for (Toner toner : device.printDevice.toners) {
			TonerLevel level = toner.tonerLevels.getMaxLevel();
			// Toners without any level are skipped.
			if (level != null) {
				persistTonerLevel(device, toner, level);
			}
		}
	}

	public void persistTonerLevel(NetworkDevice device, Toner toner, TonerLevel level) throws Exception {
		persistRow("tonerlevels", new String[] { "tonerLevelId" }, false, prepareLevel(device, toner, level));
	}

	/**
	 * Persists the last inconsistent (decreased and increased) levels of each toner
	 */
	public void persistDeviceIncTonerLevels(NetworkDevice device) throws Exception {
		for (Toner toner : device.printDevice.toners) {
			// Each of the two last inconsistent levels is written only when it is set.
			if (toner.lastIncLevelDecrease != null) {
				persistTonerIncLevel(device, toner, toner.lastIncLevelDecrease);
			}
			if (toner.lastIncLevelIncrease != null) {
				persistTonerIncLevel(device, toner, toner.lastIncLevelIncrease);
			}
		}
	}

	public void persistTonerIncLevel(NetworkDevice device, Toner toner, TonerLevel level) throws Exception {
		persistTonerIncLevel(prepareLevel(device, toner, level));
	}

	public void persistTonerIncLevel(TonerLevel level) throws Exception {
		// Checked again because this public overload can be called without prepareLevel. Normal
		// and inconsistent levels draw from the same toner level id sequence.
		if (level.tonerLevelId == 0) {
			level.tonerLevelId = idManager.getTonerLevelId();
		}
		persistRow("inctonerlevels", new String[] { "tonerLevelId" }, false, level);
	}

	public void deleteTonerLevels(NetworkDevice device) throws Exception {
		// No deletion is recorded for the removed levels.
		deleteRows("tonerlevels", "deviceId = " + q(device.deviceId));
		deleteRows("inctonerlevels", "deviceId = " + q(device.deviceId));
	}

	private TonerLevel readLevel(ResultSet rs) throws Exception {
		return map(rs, new TonerLevel(agentId));
	}

	public List<TonerLevel> getTonerLevels(Toner toner, String filter, String order, int limit, int offset) throws Exception {
		return select("tonerlevels", and("tonerId = " + q(toner.tonerId), filter), order, limit, offset, this::readLevel);
	}

	public List<TonerLevel> getTonerLevels(String filter, String order, int limit, int offset) throws Exception {
		return select("tonerlevels", filter, order, limit, offset, this::readLevel);
	}

	public TonerLevel getTonerLevel(Toner toner, int tonerLevelId) throws Exception {
		// tonerLevelId is a number and goes unquoted into the condition; the tonerId limits the
		// match to this toner.
		return selectFirst("tonerlevels", "tonerId = " + q(toner.tonerId) + " and tonerLevelId = " + tonerLevelId, null, this::readLevel);
	}

	public TonerLevel getTonerLevelByOrigin(Toner toner, int originId) throws Exception {
		return selectFirst("tonerlevels", "tonerId = " + q(toner.tonerId) + " and originId = " + originId, null, this::readLevel);
	}

	public TonerLevel getIncTonerLevelByOrigin(Toner toner, int originId) throws Exception {
		return selectFirst("inctonerlevels", "tonerId = " + q(toner.tonerId) + " and originId = " + originId, null, this::readLevel);
	}

	/**
	 * the oldest stored level of the toner of the device
	 */
	public TonerLevel getDeviceFirstTonerLevel(NetworkDevice device, Toner toner) throws Exception {
		// Ascending order by tonerLevelId makes the first row the one with the lowest id.
		return selectFirst("tonerlevels", "deviceId = " + q(device.deviceId) + " and tonerId = " + q(toner.tonerId), "tonerLevelId", this::readLevel);
	}

	public void loadDeviceTonerLevels(NetworkDevice device, Toner toner, String filter, String order, int limit, int offset) throws Exception {
		// The toner's levels are cleared first, so the call replaces them rather than adding to
		// them.
		toner.tonerLevels.clear();
		toner.tonerLevels.addAll(select("tonerlevels", and("deviceId = " + q(device.deviceId) + " and tonerId = " + q(toner.tonerId), filter),
				order, limit, offset, this::readLevel));
	}

	public void loadIncTonerLevels(TonerLevelList levels, String filter, String order, int limit, int offset) throws Exception {
		levels.addAll(select("inctonerlevels", filter, order, limit, offset, this::readLevel));
	}

	/**
	 * Loads the newest level of each toner of the device
	 */
	public void loadTonerLevelSet(NetworkDevice device) throws Exception {
		for (Toner toner : device.printDevice.toners) {
			// The highest tonerLevelId counts as newest; a toner without any stored level ends
			// with an empty list, because the clear happens either way.
			TonerLevel level = selectFirst("tonerlevels", "tonerId = " + q(toner.tonerId), "tonerLevelId desc", this::readLevel);
			toner.tonerLevels.clear();
			if (level != null) {
				toner.tonerLevels.add(level);
			}
		}
	}

	// ---------------------------------------------------------------- toner changes and change requests

	public void persistDeviceTonerChanges(NetworkDevice device) throws Exception {
		for (Toner toner : device.printDevice.toners) {
			for (TonerChange change : toner.tonerChanges) {
				persistTonerChange(device, change);
			}
		}
	}

	public void persistTonerChange(NetworkDevice device, TonerChange change) throws Exception {
		// Only deviceId is set here; the tonerId stays as the change carries it.
		change.deviceId = device.deviceId;
		if (change.tonerChangeId == 0) {
			change.tonerChangeId = idManager.getTonerChangeId();
		}
		persistRow("tonerchanges", new String[] { "tonerChangeId" }, false, change);
	}

	public void deleteTonerChange(TonerChange change) throws Exception {
		deleteRows("tonerchanges", "tonerChangeId = " + change.tonerChangeId);
		// The numeric id is turned into a string for the record, with the tonerId as second id.
		addDeletedItem(String.valueOf(change.tonerChangeId), change.tonerId, TonerChange.class.getSimpleName(), null);
	}

	public void deleteTonerChange(int tonerChangeId) throws Exception {
		// An unknown id leaves the store as it is and records no deletion.
		TonerChange change = getTonerChange(tonerChangeId);
		if (change != null) {
			deleteTonerChange(change);
		}
	}

	private TonerChange readChange(ResultSet rs) throws Exception {
		return map(rs, new TonerChange());
	}

	public TonerChange getTonerChange(int tonerChangeId) throws Exception {
		return selectFirst("tonerchanges", "tonerChangeId = " + tonerChangeId, null, this::readChange);
	}

	public List<TonerChange> getTonerChanges(Toner toner, String filter, String order, int limit, int offset) throws Exception {
		return select("tonerchanges", and("tonerId = " + q(toner.tonerId), filter), order, limit, offset, this::readChange);
	}

	public List<TonerChange> getTonerChanges(NetworkDevice device, String filter, String order, int limit, int offset) throws Exception {
		return select("tonerchanges", and("deviceId = " + q(device.deviceId), filter), order, limit, offset, this::readChange);
	}

	public TonerChangeList getTonerChanges(String filter, String order, int limit, int offset) throws Exception {
		// The list is built without a parent.
		TonerChangeList result = new TonerChangeList(null);
		result.addAll(select("tonerchanges", filter, order, limit, offset, this::readChange));
		return result;
	}

	public void loadDeviceTonerChanges(NetworkDevice device, Toner toner, String filter, String order, int limit, int offset) throws Exception {
		toner.tonerChanges.clear();
		toner.tonerChanges.addAll(select("tonerchanges", and("deviceId = " + q(device.deviceId) + " and tonerId = " + q(toner.tonerId), filter),
				order, limit, offset, this::readChange));
	}

	/**
	 * Loads the unsent changes and the newest change of each toner of the device
	 */
	public void loadTonerChangeSet(NetworkDevice device) throws Exception {
		for (Toner toner : device.printDevice.toners) {
			// %1$s is the quoted tonerId, used twice, and %2$s the engine's false literal; a row
			// that is both unsent and newest is loaded once, since it is one row.
			String filter = String.format("tonerId = %1$s and (tonerChangeSend = %2$s or tonerChangeId = (select max(tonerChangeId) from tonerchanges where tonerId = %1$s))",
					q(toner.tonerId), bool(false));
			toner.tonerChanges.clear();
			toner.tonerChanges.addAll(select("tonerchanges", filter, null, 0, 0, this::readChange));
		}
	}

	public void persistDeviceTonerChangeRequests(NetworkDevice device) throws Exception {
		for (Toner toner : device.printDevice.toners) {
			for (TonerChangeRequest request : toner.tonerChangeRequests) {
				persistTonerChangeRequest(device, request);
			}
		}
	}

	public void persistTonerChangeRequest(NetworkDevice device, TonerChangeRequest request) throws Exception {
		request.deviceId = device.deviceId;
		if (request.tonerChangeRequestId == 0) {
			request.tonerChangeRequestId = idManager.getTonerChangeRequestId();
		}
		persistRow("changerequests", new String[] { "tonerChangeRequestId" }, false, request);
	}

	public void loadDeviceTonerChangeRequests(NetworkDevice device, Toner toner, String filter, String order, int limit, int offset) throws Exception {
		toner.tonerChangeRequests.clear();
		toner.tonerChangeRequests.addAll(select("changerequests", and("deviceId = " + q(device.deviceId) + " and tonerId = " + q(toner.tonerId), filter),
				order, limit, offset, rs -> map(rs, new TonerChangeRequest())));
	}

	/**
	 * Loads the unsent change requests and the newest request of each toner of the device
	 */
	public void loadTonerChangeRequestSet(NetworkDevice device) throws Exception {
		for (Toner toner : device.printDevice.toners) {
			// Same pattern as loadTonerChangeSet, with tonerRequestSend and the highest
			// tonerChangeRequestId.
			String filter = String.format("tonerId = %1$s and (tonerRequestSend = %2$s or tonerChangeRequestId = (select max(tonerChangeRequestId) from changerequests where tonerId = %1$s))",
					q(toner.tonerId), bool(false));
			toner.tonerChangeRequests.clear();
			toner.tonerChangeRequests.addAll(select("changerequests", filter, null, 0, 0, rs -> map(rs, new TonerChangeRequest())));
		}
	}

	// ---------------------------------------------------------------- toner orders and order runs

	public void persistDeviceTonerOrders(NetworkDevice device) throws Exception {
		for (Toner toner : device.printDevice.toners) {
			for (TonerOrder order : toner.tonerOrders) {
				persistTonerOrder(device, order);
			}
		}
	}

	public void persistTonerOrder(NetworkDevice device, TonerOrder order) throws Exception {
		order.deviceId = device.deviceId;
		// Goes through the guarded path; persistTonerOrder(order, true) writes even with an
		// unchanged recordTimestamp.
		persistTonerOrder(order, false);
	}

	public void persistTonerOrder(TonerOrder order, boolean force) throws Exception {
		if (StringUtils.isNullOrEmpty(order.tonerOrderId)) {
			order.tonerOrderId = idManager.getTonerOrderId();
		}
		persistRow("tonerorders", new String[] { "tonerOrderId" }, force, order);
	}

	public void deleteTonerOrder(TonerOrder order) throws Exception {
		deleteRows("tonerorders", "tonerOrderId = " + q(order.tonerOrderId));
		addDeletedItem(order.tonerOrderId, order.tonerId, TonerOrder.class.getSimpleName(), null);
	}

	private TonerOrder readOrder(ResultSet rs) throws Exception {
		return map(rs, new TonerOrder());
	}

	public TonerOrder getTonerOrder(String tonerOrderId) throws Exception {
		return selectFirst("tonerorders", "tonerOrderId = " + q(tonerOrderId), null, this::readOrder);
	}

	public List<TonerOrder> getTonerOrders(Toner toner, String filter, String order, int limit, int offset) throws Exception {
		return select("tonerorders", and("tonerId = " + q(toner.tonerId), filter), order, limit, offset, this::readOrder);
	}

	public TonerOrderList getTonerOrders(NetworkDevice device, String filter, String order, int limit, int offset) throws Exception {
		TonerOrderList result = new TonerOrderList(null);
		result.addAll(select("tonerorders", and("deviceId = " + q(device.deviceId), filter), order, limit, offset, this::readOrder));
		return result;
	}

	public TonerOrderList getTonerOrders(String filter, String order, int limit, int offset) throws Exception {
		TonerOrderList result = new TonerOrderList(null);
		result.addAll(select("tonerorders", filter, order, limit, offset, this::readOrder));
		return result;
	}

	public void loadDeviceTonerOrders(NetworkDevice device, Toner toner, String filter, String order, int limit, int offset) throws Exception {
		toner.tonerOrders.clear();
		toner.tonerOrders.addAll(select("tonerorders", and("deviceId = " + q(device.deviceId) + " and tonerId = " + q(toner.tonerId), filter),
				order, limit, offset, this::readOrder));
	}

	public void loadTonerOrderSet(NetworkDevice device) throws Exception {
		for (Toner toner : device.printDevice.toners) {
			loadTonerOrderSet(device, toner);
		}
	}

	/**
	 * Loads the unhandled orders and the newest order of the toner
	 */
	public void loadTonerOrderSet(NetworkDevice device, Toner toner) throws Exception {
		// Newest here means the latest tonerOrderDate, not the highest id, so every order sharing
		// that date is loaded.
		String filter = String.format("tonerId = %1$s and (orderHandled = %2$s or tonerOrderDate = (select max(tonerOrderDate) from tonerorders where tonerId = %1$s))",
				q(toner.tonerId), bool(false));
		toner.tonerOrders.clear();
		toner.tonerOrders.addAll(select("tonerorders", filter, null, 0, 0, this::readOrder));
	}

	public void persistOrderRun(OrderRun orderRun) throws Exception {
		if (StringUtils.isNullOrEmpty(orderRun.orderRunId)) {
			orderRun.orderRunId = idManager.getOrderRunId();
		}
		persistRow("orderruns", new String[] { "orderRunId" }, false, orderRun);
	}

	public void loadOrderRuns(OrderRunList orderRuns, String filter, String order, int limit, int offset) throws Exception {
		orderRuns.addAll(select("orderruns", filter, order, limit, offset, rs -> map(rs, new OrderRun())));
	}

	// ---------------------------------------------------------------- counters

	private void persistCounter(String deviceId, PrintCounter counter) throws Exception {
		// Unlike the other persists, deviceId is only filled when missing, so a counter keeps a
		// device id it already has.
		if (counter.deviceId == null) {
			counter.deviceId = deviceId;
		}
		// The id is assigned before any write because the colorlevelcounters and tcounters rows
		// use the same counterId.
		if (counter.counterId == 0) {
			counter.counterId = idManager.getCounterId();
		}
		persistRow("counters", new String[] { "counterId" }, false, counter);
		if (counter.hasColorLevelCounters()) {
			// The same counter object supplies the colorlevelcounters row; only that table's
			// columns are read from it.
			persistRow("colorlevelcounters", new String[] { "counterId" }, false, counter);
		}
		if (counter.tCounter != null) {
			counter.tCounter.counterId = counter.counterId;
			persistRow("tcounters", new String[] { "counterId" }, false, counter.tCounter);
		}
	}

	public void persistDeviceCounters(NetworkDevice device) throws Exception {
		for (PrintCounter counter : device.printDevice.counters) {
			persistCounter(device.deviceId, counter);
		}
	}

	/**
	 * Persists the newest read out counter of the device
	 */
	public void persistLastDeviceCounters(NetworkDevice device) throws Exception {
		// Nothing is written when the device has no counter.
		PrintCounter counter = device.printDevice.counters.getMaxCounter();
		if (counter != null) {
			persistCounter(device.deviceId, counter);
		}
	}

	public void persistCounters(PrintCounterList counters) throws Exception {
		// Counters of a list whose parent is not a NetworkDevice keep their own deviceId, or stay
		// without one.
		String deviceId = counters.parent instanceof NetworkDevice ? ((NetworkDevice) counters.parent).deviceId : null;
		for (PrintCounter counter : counters) {
			persistCounter(deviceId, counter);
		}
	}

	/**
	 * Writes the clearing of the device's cleared counters
	 */
	public void setCountersCleared(NetworkDevice device) throws Exception {
		for (PrintCounter counter : device.printDevice.counters) {
			// Only stored counters (non-zero id) with a clearing time are written; the direct
			// UPDATE skips persistRow's timestamp guard and sets the counter's recordTimestamp
			// itself.
			if (counter.cleared != null && counter.counterId != 0) {
				try (PreparedStatement stmt = getConnection().prepareStatement("UPDATE counters SET cleared = ?, clearingId = ?, recordTimestamp = ? WHERE counterId = ?")) {
					stmt.setTimestamp(1, counter.cleared);
					stmt.setInt(2, counter.clearingId);
					stmt.setTimestamp(3, counter.recordTimestamp);
					stmt.setInt(4, counter.counterId);
					stmt.executeUpdate();
				}
			}
		}
		// In manual mode one commit covers all these updates.
		commitIfManual();
	}

	/**
	 * Deletes the counters of the device; with addDeletion the deletion is recorded for the sync
	 */
	public void deleteCounters(NetworkDevice device, boolean addDeletion) throws Exception {
		String cond = "deviceId = " + q(device.deviceId);
		// tcounters rows go first because they are found through the counters rows.
		deleteRows("tcounters", "counterId in (select counterId from counters where " + cond + ")");
		deleteRows("colorlevelcounters", cond);
		deleteRows("counters", cond);
		if (addDeletion) {
			// The deletion record uses the deviceId as item id and PrintCounter as type, one
			// record for all counters of the device.
			addDeletedItem(device.deviceId, null, PrintCounter.class.getSimpleName(), null);
		}
	}

	private PrintCounter readCounter(ResultSet rs) throws Exception {
		return map(rs, new PrintCounter());
	}

	public List<PrintCounter> getCounters(String filter, String order, int limit, int offset) throws Exception {
		return select("counters", filter, order, limit, offset, this::readCounter);
	}

	public List<PrintCounter> getDeviceCounters(NetworkDevice device, String filter, String order, int limit, int offset) throws Exception {
		return select("counters", and("deviceId = " + q(device.deviceId), filter), order, limit, offset, this::readCounter);
	}

	public void loadDeviceCounters(NetworkDevice device, String filter, String order, int limit, int offset) throws Exception {
		device.printDevice.counters.clear();
		device.printDevice.counters.addAll(getDeviceCounters(device, filter, order, limit, offset));
	}

	public void loadCounters(PrintCounterList counters, String filter, String order, int limit, int offset) throws Exception {
		counters.addAll(getCounters(filter, order, limit, offset));
	}

	public PrintCounter getPrintCounter(NetworkDevice device, int counterId) throws Exception {
		return selectFirst("counters", "deviceId = " + q(device.deviceId) + " and counterId = " + counterId, null, this::readCounter);
	}

	/**
	 * a counter, with its color level and extended counters if wanted
	 */
	public PrintCounter getPrintCounter(int counterId, boolean includeColorLevel, boolean includeTCounter) throws Exception {
		// Color level and extended values are added only when the counter exists and the matching
		// flag is set.
		PrintCounter counter = selectFirst("counters", "counterId = " + counterId, null, this::readCounter);
		if (counter != null && includeColorLevel) {
			fillColorLevelCounter(counter);
		}
		if (counter != null && includeTCounter) {
			loadTCounter(counter);
		}
		return counter;
	}

	public PrintCounter getPrintCounterByOrigin(NetworkDevice device, int originId) throws Exception {
		return selectFirst("counters", "deviceId = " + q(device.deviceId) + " and originId = " + originId, null, this::readCounter);
	}

	/**
	 * Loads the working set of counters of the device: the newest read out and the newest uncleared counter of
	 * every other type
	 */
	public void loadCounterSet(NetworkDevice device) throws Exception {
		String cond = "deviceId = " + q(device.deviceId);
		PrintCounterList counters = device.printDevice.counters;
		counters.clear();
		for (CounterTypes type : CounterTypes.values()) {
			// One query per counter type, so the list holds at most one counter per type: for
			// ReadOut the highest counterId whether cleared or not, for every other type the
			// highest one not yet cleared.
			String filter = cond + " and counterType = " + type.getValue() + (type == CounterTypes.ReadOut ? "" : " and cleared is null");
			PrintCounter counter = selectFirst("counters", filter, "counterId desc", this::readCounter);
			if (counter != null) {
				counters.add(counter);
			}
		}
	}

	/**
	 * Fills the extended counters (tcounters) of the counter
	 */
	public void loadTCounter(PrintCounter counter) throws Exception {
		// An existing tCounter is kept when no tcounters row is stored.
		TCounterRow row = selectFirst("tcounters", "counterId = " + counter.counterId, null, rs -> map(rs, new TCounterRow()));
		if (row != null) {
			counter.tCounter = row;
		}
	}

	public void fillColorLevelCounter(PrintCounter counter) throws Exception {
		// Maps the colorlevelcounters row into the given counter; without a row the counter stays
		// as it was.
		selectFirst("colorlevelcounters", "counterId = " + counter.counterId, null, rs -> map(rs, counter));
	}

	public void fillTCounter(TCounterHistory counter) throws Exception {
		selectFirst("tcounters", "counterId = " + counter.counterId, null, rs -> map(rs, counter));
	}

	public void persistTCounterName(TCounter counter) throws Exception {
		// Names are keyed by counterOid and get no generated id.
		persistRow("tcounternames", new String[] { "counterOid" }, false, counter);
	}

	public void persistTCounterNames(TCounterList counters) throws Exception {
		for (TCounter counter : counters) {
			persistTCounterName(counter);
		}
	}

	public void loadTCounterNames(TCounterList counters, String filter, String order, int limit, int offset) throws Exception {
		counters.addAll(select("tcounternames", filter, order, limit, offset, rs -> map(rs, new TCounter())));
	}

	public void persistClearing(CounterClearing clearing) throws Exception {
		if (clearing.clearingId == 0) {
			clearing.clearingId = idManager.getClearingId();
		}
		persistRow("counterclearings", new String[] { "clearingId" }, false, clearing);
	}

	public void loadClearings(ClearingList clearings, String filter, String order, int limit, int offset) throws Exception {
		clearings.addAll(select("counterclearings", filter, order, limit, offset, rs -> map(rs, new CounterClearing())));
	}

	// ---------------------------------------------------------------- alerts

	public void persistDeviceAlerts(NetworkDevice device) throws Exception {
		for (DeviceAlert alert : device.printDevice.alerts) {
			persistAlert(device, alert);
		}
	}

	public void persistAlert(NetworkDevice device, DeviceAlert alert) throws Exception {
		alert.deviceId = device.deviceId;
		if (alert.alertId == 0) {
			alert.alertId = idManager.getAlertId();
		}
		persistRow("alerts", new String[] { "alertId" }, false, alert);
	}

	public void deleteAlerts(NetworkDevice device) throws Exception {
		// Deletes without recording a deletion.
		deleteRows("alerts", "deviceId = " + q(device.deviceId));
	}

	public DeviceAlert getAlert(int alertId) throws Exception {
		// Alerts read by id or ticket come back without a device attached.
		return selectFirst("alerts", "alertId = " + alertId, null, rs -> map(rs, new DeviceAlert(null)));
	}

	public DeviceAlert getAlertByTicket(String ticketId) throws Exception {
		return selectFirst("alerts", "ticketId = " + q(ticketId), null, rs -> map(rs, new DeviceAlert(null)));
	}

	public DeviceAlert getAlertByOrigin(NetworkDevice device, int originId) throws Exception {
		return selectFirst("alerts", "deviceId = " + q(device.deviceId) + " and originId = " + originId, null, rs -> map(rs, new DeviceAlert(device)));
	}

	public List<DeviceAlert> getDeviceAlerts(NetworkDevice device, String filter, String order, int limit, int offset) throws Exception {
		return select("alerts", and("deviceId = " + q(device.deviceId), filter), order, limit, offset, rs -> map(rs, new DeviceAlert(device)));
	}

	public void loadDeviceAlerts(NetworkDevice device, String filter, String order, int limit, int offset) throws Exception {
		device.printDevice.alerts.clear();
		device.printDevice.alerts.addAll(getDeviceAlerts(device, filter, order, limit, offset));
	}

	/**
	 * Loads the uncleared alerts of the device
	 */
	public void loadAlertSet(NetworkDevice device) throws Exception {
		// Replaces the device's alerts with the uncleared ones, using the engine's false literal.
		loadDeviceAlerts(device, "alertCleared = " + bool(false), null, 0, 0);
	}

	// ---------------------------------------------------------------- contracts, groups, parts

	public void persistContract(Contract contract) throws Exception {
		if (StringUtils.isNullOrEmpty(contract.contractId)) {
			contract.contractId = idManager.getContractId();
		}
		persistRow("contracts", new String[] { "contractId" }, false, contract);
	}

	public void deleteContract(Contract contract) throws Exception {
		// No deletion is recorded for contracts.
		deleteRows("contracts", "contractId = " + q(contract.contractId));
	}

	public Contract getContract(String contractId) throws Exception {
		return selectFirst("contracts", "contractId = " + q(contractId), null, rs -> map(rs, new Contract()));
	}

	public Contract getContract(String deviceId, String groupId) throws Exception {
		return selectFirst("contracts", "deviceId = " + q(deviceId) + " and deviceGroupId = " + q(groupId), null, rs -> map(rs, new Contract()));
	}

	public void persistDeviceGroup(DeviceGroup group) throws Exception {
		if (StringUtils.isNullOrEmpty(group.groupId)) {
			group.groupId = idManager.getDeviceGroupId();
		}
		persistRow("devicegroups", new String[] { "groupId" }, false, group);
	}

	/**
	 * Writes the ip ranges of the group in place of the stored ones
	 */
	public void persistGroupRanges(DeviceGroup group) throws Exception {
		// All stored ranges of the group are deleted first, so ranges no longer in the group
		// disappear without deletion records.
		deleteRows("groupipranges", "groupId = " + q(group.groupId));
		for (IpRange range : group.ipRanges) {
			range.groupId = group.groupId;
			if (StringUtils.isNullOrEmpty(range.rangeId)) {
				range.rangeId = idManager.getRangeId();
			}
			// force skips the timestamp guard, which after the delete could only find no row and
			// would cost an extra count query.
			persistRow("groupipranges", new String[] { "rangeId" }, true, range);
		}
	}

	public void deleteDeviceGroup(DeviceGroup group) throws Exception {
		deleteRows("groupipranges", "groupId = " + q(group.groupId));
		// Ranges go before the group row; one deletion is recorded, for the group.
		deleteRows("devicegroups", "groupId = " + q(group.groupId));
		addDeletedItem(group.groupId, null, DeviceGroup.class.getSimpleName(), null);
	}

	/**
	 * Loads the device groups with their ip ranges and contracts
	 */
	public void loadDeviceGroups(GroupList groups, String filter, String order, int limit, int offset) throws Exception {
		// Each group costs two more queries, for its ip ranges and its contract.
		for (DeviceGroup group : select("devicegroups", filter, order, limit, offset, rs -> map(rs, new DeviceGroup(agentId)))) {
			group.ipRanges.addAll(select("groupipranges", "groupId = " + q(group.groupId), null, 0, 0, rs -> map(rs, new IpRange())));
			// Only the first contract with this deviceGroupId is attached; the group's own
			// contract stays when none is stored.
			Contract contract = selectFirst("contracts", "deviceGroupId = " + q(group.groupId), null, rs -> map(rs, new Contract()));
			if (contract != null) {
				group.contract = contract;
			}
			groups.add(group);
		}
	}

	public void persistSupplyPart(SupplyPart part) throws Exception {
		if (StringUtils.isNullOrEmpty(part.partId)) {
			part.partId = idManager.getPartId();
		}
		persistRow("parts", new String[] { "partId" }, false, part);
	}

	public void deletePart(SupplyPart part) throws Exception {
		deleteRows("parts", "partId = " + q(part.partId));
		addDeletedItem(part.partId, null, SupplyPart.class.getSimpleName(), null);
	}

	public void loadSupplyParts(SupplyPartList parts, String filter, String order, int limit, int offset) throws Exception {
		parts.addAll(select("parts", filter, order, limit, offset, rs -> map(rs, new SupplyPart())));
	}

	// ---------------------------------------------------------------- contacts

	public void persistContact(Contact contact) throws Exception {
		if (StringUtils.isNullOrEmpty(contact.contactId)) {
			contact.contactId = idManager.getContactId();
		}
		persistRow("contacts", new String[] { "contactId" }, false, contact);
	}

	/**
	 * Persists the logins of a client or customer
	 */
	public void persistContactLogins(Contact contact) throws Exception {
		List<UserLogin> logins = new ArrayList<>();
		// Only LoginContact subclasses carry logins; for any other contact nothing is written.
		if (contact instanceof LoginContact) {
			logins.addAll(((LoginContact) contact).logins);
		}
		for (UserLogin login : logins) {
			login.contactId = contact.contactId;
			persistLogin(login);
		}
	}

	public void persistLogin(UserLogin login) throws Exception {
		if (StringUtils.isNullOrEmpty(login.userId)) {
			login.userId = idManager.getUserId();
		}
		persistRow("userlogins", new String[] { "userId" }, false, login);
	}

	public void deleteLogin(UserLogin login) throws Exception {
		deleteRows("userlogins", "userId = " + q(login.userId));
		addDeletedItem(login.userId, login.contactId, UserLogin.class.getSimpleName(), null);
	}

	public void deleteContact(Contact contact) throws Exception {
		// Logins go before the contact; the deletion is recorded under the contact's runtime class
		// name, e.g. Client or Customer, and its logins get no records of their own.
		deleteRows("userlogins", "contactId = " + q(contact.contactId));
		deleteRows("contacts", "contactId = " + q(contact.contactId));
		addDeletedItem(contact.contactId, null, contact.getClass().getSimpleName(), null);
	}

	private List<UserLogin> loadLogins(String contactId) throws Exception {
		return select("userlogins", "contactId = " + q(contactId), null, 0, 0, rs -> map(rs, new UserLogin()));
	}

	public void loadClient(Client client, String filter, String order, int limit, int offset) throws Exception {
		// The row is mapped into the given client; its logins are replaced only when a client row
		// is found, otherwise the object stays as it was.
		if (selectFirst("contacts", and("contactType = " + ContactTypes.Client.getValue(), filter), order, rs -> map(rs, client)) != null) {
			client.logins.clear();
			client.logins.addAll(loadLogins(client.contactId));
		}
	}

	public void loadCustomer(Customer customer, String filter, String order, int limit, int offset) throws Exception {
		if (selectFirst("contacts", and("contactType = " + ContactTypes.Customer.getValue(), filter), order, rs -> map(rs, customer)) != null) {
			customer.logins.clear();
			customer.logins.addAll(loadLogins(customer.contactId));
		}
	}

	/**
	 * Loads the recipients: the contacts of type supplier, manager and other
	 */
	public void loadRecipients(RecipientList recipients, String filter, String order, int limit, int offset) throws Exception {
		String cond = "contactType in (" + ContactTypes.Supplier.getValue() + ", " + ContactTypes.Manager.getValue() + ", " + ContactTypes.Other.getValue() + ")";
		recipients.addAll(select("contacts", and(cond, filter), order, limit, offset, rs -> map(rs, new Recipient())));
	}

	public void loadLocations(LocationList locations, String filter, String order, int limit, int offset) throws Exception {
		locations.addAll(select("contacts", and("contactType = " + ContactTypes.Location.getValue(), filter), order, limit, offset,
				rs -> map(rs, new Location())));
	}

	public void persistRecipientGroup(RecipientGroup group) throws Exception {
		if (StringUtils.isNullOrEmpty(group.groupId)) {
			group.groupId = idManager.getRecipientGroupId();
		}
		persistRow("recipientgroups", new String[] { "groupId" }, false, group);
	}

	public void deleteRecipientGroup(RecipientGroup group) throws Exception {
		deleteRows("recipientgroups", "groupId = " + q(group.groupId));
		addDeletedItem(group.groupId, null, RecipientGroup.class.getSimpleName(), null);
	}

	public void loadRecipientGroups(RecipientGroupList groups, String filter, String order, int limit, int offset) throws Exception {
		groups.addAll(select("recipientgroups", filter, order, limit, offset, rs -> map(rs, new RecipientGroup())));
	}

	// ---------------------------------------------------------------- notifications, tickets, events

	public void persistNotification(NotificationBase notification) throws Exception {
		if (StringUtils.isNullOrEmpty(notification.notificationId)) {
			notification.notificationId = idManager.getNotificationId();
		}
		persistRow("notifications", new String[] { "notificationId" }, false, notification);
	}

	public void deleteNotification(NotificationBase notification) throws Exception {
		deleteRows("notifications", "notificationId = " + q(notification.notificationId));
	}

	/**
	 * Deletes the other notifications of the same type for the same recipient group
	 */
	public void deletePreviousNotifications(NotificationBase notification) throws Exception {
		// The given notification is kept by excluding its own id; notificationType goes into the
		// SQL unquoted.
		deleteRows("notifications", "notificationType = " + notification.notificationType + " and recipientGroupId = " + q(notification.recipientGroupId)
				+ " and notificationId <> " + q(notification.notificationId));
	}

	public List<AgentNotificationBase> getNotifications(String filter, String order, int limit, int offset) throws Exception {
		// Rows become the agent's Notification type and are returned as AgentNotificationBase.
		return select("notifications", filter, order, limit, offset, rs -> map(rs, new Notification(agentId)));
	}

	/**
	 * Loads the notifications not sent yet
	 */
	public void loadNotificationQueue(NotificationQueue queue, String filter, String order, int limit, int offset) throws Exception {
		// Unsent notifications are appended to the queue, narrowed further by the filter.
		queue.addAll(getNotifications(and("isSend = " + bool(false), filter), order, limit, offset));
	}

	public void persistTicket(Ticket ticket, boolean force) throws Exception {
		if (StringUtils.isNullOrEmpty(ticket.ticketId)) {
			ticket.ticketId = idManager.getTicketId();
		}
		// force skips the recordTimestamp guard for this write; events below take the same flag.
		persistRow("tickets", new String[] { "ticketId" }, force, ticket);
	}

	public Ticket getTicket(String ticketId) throws Exception {
		// Tickets are read as the base Ticket type.
		return selectFirst("tickets", "ticketId = " + q(ticketId), null, rs -> map(rs, new Ticket()));
	}

	public TicketList getTickets(String filter, String order, int limit, int offset) throws Exception {
		TicketList result = new TicketList();
		result.addAll(select("tickets", filter, order, limit, offset, rs -> map(rs, new Ticket())));
		return result;
	}

	public void persistEvent(DeviceEvent event, boolean force) throws Exception {
		if (StringUtils.isNullOrEmpty(event.eventId)) {
			event.eventId = idManager.getEventId();
		}
		persistRow("events", new String[] { "eventId" }, force, event);
	}

	public DeviceEvent getEvent(String eventId) throws Exception {
		// Events are created with this agent's id before mapping.
		return selectFirst("events", "eventId = " + q(eventId), null, rs -> map(rs, new DeviceEvent(agentId)));
	}

	public DeviceEventList getEvents(String filter, String order, int limit, int offset) throws Exception {
		DeviceEventList result = new DeviceEventList();
		result.addAll(select("events", filter, order, limit, offset, rs -> map(rs, new DeviceEvent(agentId))));
		return result;
	}
}
