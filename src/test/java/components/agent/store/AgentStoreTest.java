/*
 * Tests the agent's device store with one printer device that has one counter, toner, toner level,
 * input tray and alert. Each comparison test persists the device, reads it back and compares it
 * field by field, after a reopen, after copyStore into a fresh HSQL, H2 or MariaDB store, and
 * after copying store files into a new folder. setUp starts a test agent once to get the shared
 * agent id, and dbConfig gives each test its own database folder under the per-test temp
 * directory. Two more tests check when persistDevice really writes and where deleteDevice records
 * a deletion.
 */
package components.agent.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.agent.TestAgent;
import components.agent.handler.StoreHandler;
import components.agent.interfaces.IStoreHandler;
import components.base.utils.PathUtils;
import components.common.configuration.DatabaseConfig;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChangesList;
import components.common.store.DataStoreConfig;
import components.common.store.DbEngineTypes;
import components.core.device.DeviceAlert;
import components.core.device.InputTray;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.DeviceTypes;
import components.core.device.list.DeviceList;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentStoreTest {

	/**
	 * Set once in setUp before any test runs. It is passed to the device, toner, toner level and
	 * tray constructors and to every store opened in this class.
	 */
	static String agentId;

	/**
	 * Per-test folder that every dbConfig name resolves inside, so stores of different tests never
	 * share files. Two calls with the same name in one test open the same store.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void setUp(@TempDir Path base) throws Exception {
		agentId = TestAgent.start(base).getAgentId();
	}

	/**
	 * Builds a config with catalog sctest, a store path of dir plus name, ddl path ddl and dir as
	 * the fourth argument, then sets the engine by its value. AgentStore later takes the result's
	 * getStoreConfig.
	 */
	DatabaseConfig dbConfig(String name, DbEngineTypes engine) {
		DatabaseConfig config = new DatabaseConfig("sctest", dir.resolve(name).toString(), "ddl", dir.toString());
		config.setDbEngine(engine.getValue());
		return config;
	}

	/**
	 * Builds one managed printer with exactly one entry in each child list: a counter of 1500
	 * total (1200 mono plus 300 color), a toner with a level of 64 of 100, a tray at 250 of 500,
	 * and an alert. assertDeviceEqual reads element 0 of every list.
	 */
	static NetworkDevice buildDevice() {
		NetworkDevice device = new NetworkDevice(agentId);
		device.deviceId = "dev-1";
		device.name = "Printer 1";
		device.ipAddress = "127.0.0.1";
		device.managed = true;
		device.deviceType = DeviceTypes.NetworkPrinter.getValue();
		// This fixed record timestamp is reused on every later persist.
		// unchangedRecordTimestampIsNotWrittenUnlessForced depends on a second write with the same
		// value being skipped.
		device.recordTimestamp = Timestamp.valueOf("2024-05-01 10:00:00");
		// Must run before any printDevice field is set, because the following lines write through
		// printDevice.
		device.initPrintDevice();
		device.printDevice.serialNo = "SN-4711";
		device.printDevice.isColored = true;

		PrintCounter counter = new PrintCounter();
		counter.counterType = CounterTypes.ReadOut.getValue();
		counter.total = 1500;
		counter.totalMono = 1200;
		counter.totalColor = 300;
		counter.counterDate = Timestamp.valueOf("2024-05-01 10:00:00");
		device.printDevice.counters.add(counter);

		Toner toner = new Toner(device, agentId);
		toner.tonerIndex = 1;
		toner.tonerDescription = "Black Toner";
		toner.tonerMaxLevel = 100;
		device.printDevice.toners.add(toner);
		TonerLevel level = new TonerLevel(agentId);
		level.tonerLevel = 64;
		level.tonerMaxLevel = 100;
		level.tonerLevelDate = Timestamp.valueOf("2024-05-01 10:00:00");
		toner.tonerLevels.add(level);

		InputTray tray = new InputTray(agentId);
		tray.trayIndex = 1;
		tray.trayName = "Tray 1";
		tray.trayMaxLevel = 500;
		tray.trayLevel = 250;
		device.printDevice.inputTrays.add(tray);

		DeviceAlert alert = new DeviceAlert(device);
		alert.alertCode = 8;
		alert.alertDescription = "Paper jam";
		device.printDevice.alerts.add(alert);
		return device;
	}

	/**
	 * Switches assignParts off, then calls loadDevices with an empty filter, null and two zeros,
	 * and requires exactly one device back. Counters, toner levels and alerts are then loaded onto
	 * that device by separate calls, so every child list built by buildDevice is filled again.
	 */
	static NetworkDevice loadDevice(IStoreHandler store) throws Exception {
		store.getStore().assignParts = false;
		DeviceList devices = new DeviceList();
		store.getStore().loadDevices(devices, "", null, 0, 0);
		assertEquals(1, devices.size());
		NetworkDevice device = devices.get(0);
		store.loadCounterSet(device);
		store.loadTonerLevelSet(device);
		store.loadAlertSet(device);
		return device;
	}

	// every stored (column) field of expected equals that of actual
	static void assertStoredEqual(Object expected, Object actual) throws IllegalAccessException {
		// Walks the class chain up to Object so inherited fields count too. Only non-static fields
		// of primitive, String or Timestamp type without ColumnIgnore are compared; lists and
		// nested objects are skipped and checked by separate calls. The fields come from
		// expected's classes, so actual must be of that class or a subclass.
		for (Class<?> c = expected.getClass(); c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || f.isAnnotationPresent(StoreMapper.ColumnIgnore.class)
						|| !(f.getType().isPrimitive() || f.getType() == String.class || f.getType() == Timestamp.class)) {
					continue;
				}
				// Makes private fields readable. The message names class and field, so a failing
				// assert shows which column differs.
				f.setAccessible(true);
				assertEquals(f.get(expected), f.get(actual), c.getSimpleName() + "." + f.getName());
			}
		}
	}

	/**
	 * Returns column 1 of the first row, or null when the query yields no row; the deletion test
	 * uses that null to show the devices table is empty. The statement is closed through the
	 * result set once the value is read.
	 */
	static Object value(AgentStore store, String sql) throws Exception {
		ResultSet rs = store.getResultSet(sql, false);
		Object value = rs.next() ? rs.getObject(1) : null;
		rs.getStatement().close();
		return value;
	}

	/**
	 * Compares the device, its print device, and element 0 of counters, toners, the first toner's
	 * levels, trays and alerts. An empty list on either side makes get(0) throw
	 * IndexOutOfBoundsException.
	 */
	static void assertDeviceEqual(NetworkDevice expected, NetworkDevice actual) throws Exception {
		assertStoredEqual(expected, actual);
		assertStoredEqual(expected.printDevice, actual.printDevice);
		assertStoredEqual(expected.printDevice.counters.get(0), actual.printDevice.counters.get(0));
		assertStoredEqual(expected.printDevice.toners.get(0), actual.printDevice.toners.get(0));
		assertStoredEqual(expected.printDevice.toners.get(0).tonerLevels.get(0), actual.printDevice.toners.get(0).tonerLevels.get(0));
		assertStoredEqual(expected.printDevice.inputTrays.get(0), actual.printDevice.inputTrays.get(0));
		assertStoredEqual(expected.printDevice.alerts.get(0), actual.printDevice.alerts.get(0));
	}

	@Test
	void persistedDeviceReadsBackAfterReopenAndCopy() throws Exception {
		DatabaseConfig config = dbConfig("db", DbEngineTypes.HSQLEmbedded);
		IStoreHandler store = StoreHandler.getNewInstance(agentId, null, config, true);
		NetworkDevice device = buildDevice();
		store.persistDeviceFull(device);
		// A positive counterId shows that persistDeviceFull filled in the counter's key while
		// writing.
		assertTrue(device.printDevice.counters.get(0).counterId > 0);
		assertDeviceEqual(device, loadDevice(store));
		store.close();

		// a second open of the same store keeps it
		store = StoreHandler.getNewInstance(agentId, null, config, false);
		assertDeviceEqual(device, loadDevice(store));

		// copyStore carries it into a fresh store
		AgentStore target = new AgentStore(dbConfig("copy", DbEngineTypes.HSQLEmbedded).getStoreConfig(), agentId);
		target.openDatabase(null, true);
		StoreHandler.copyStore(store.getStore(), target, false, null);
		store.close();
		// Same read sequence as loadDevice, written out by hand because loadDevice takes an
		// IStoreHandler and target is a bare AgentStore.
		target.assignParts = false;
		DeviceList devices = new DeviceList();
		target.loadDevices(devices, "", null, 0, 0);
		NetworkDevice copy = devices.get(0);
		target.loadCounterSet(copy);
		target.loadTonerLevelSet(copy);
		target.loadAlertSet(copy);
		target.closeDatabase();
		assertDeviceEqual(device, copy);
	}

	// an HSQL store with the device, carried by copyStore into the target store, read back from there
	NetworkDevice copyFromHsql(AgentStore target) throws Exception {
		AgentStore source = new AgentStore(dbConfig("source", DbEngineTypes.HSQLEmbedded).getStoreConfig(), agentId);
		source.openDatabase(null, true);
		NetworkDevice device = buildDevice();
		// Unlike persistDeviceFull, each part is written by its own call: device, toners, toner
		// levels, counters, trays and alerts.
		source.persistDevice(device);
		source.persistDeviceToner(device);
		source.persistDeviceTonerLevels(device);
		source.persistDeviceCounters(device);
		source.persistDeviceInputTrays(device);
		source.persistDeviceAlerts(device);
		// The target is opened only here, after the source is filled, so callers pass it unopened
		// and close it themselves afterwards.
		target.openDatabase(null, true);
		StoreHandler.copyStore(source, target, false, null);
		source.closeDatabase();
		target.assignParts = false;
		DeviceList devices = new DeviceList();
		target.loadDevices(devices, "", null, 0, 0);
		NetworkDevice copy = devices.get(0);
		target.loadCounterSet(copy);
		target.loadTonerLevelSet(copy);
		target.loadAlertSet(copy);
		assertDeviceEqual(device, copy);
		return copy;
	}

	@Test
	void copyStoreCarriesDeviceIntoH2() throws Exception {
		// The target config is set field by field on a DataStoreConfig rather than through
		// dbConfig, with the same catalog and ddl path and a folder under dir.
		DataStoreConfig config = new DataStoreConfig();
		config.dbEngineType = DbEngineTypes.H2Embedded.getValue();
		config.path = dir.resolve("h2").toString();
		config.ddlPath = "ddl";
		config.catalog = "sctest";
		AgentStore target = new AgentStore(config, agentId);
		copyFromHsql(target);
		target.closeDatabase();
	}

	// MariaDB on 127.0.0.1:3306, database and user from STORE_MARIADB_DB / _USER / _PASSWORD (default agenttest, agent, agent)
	@Test
	void copyStoreCarriesDeviceIntoMariaDb() throws Exception {
		DatabaseConfig config = dbConfig("mariadb", DbEngineTypes.MySql);
		config.getStoreConfig().hostName = "127.0.0.1";
		config.getStoreConfig().port = "3306";
		// Each environment variable overrides one setting, and getOrDefault supplies the fallback
		// when it is unset.
		config.getStoreConfig().catalog = System.getenv().getOrDefault("STORE_MARIADB_DB", "agenttest");
		config.getStoreConfig().userName = System.getenv().getOrDefault("STORE_MARIADB_USER", "agent");
		config.getStoreConfig().password = System.getenv().getOrDefault("STORE_MARIADB_PASSWORD", "agent");
		AgentStore target = new AgentStore(config.getStoreConfig(), agentId);
		try {
			copyFromHsql(target);
		} finally {
			// Each listed table is dropped in finally, even after a failed assert, so the next run
			// starts on an empty database. IF EXISTS keeps a drop from failing for a table that
			// was never created.
			for (String table : new String[] { "version", "devices", "toners", "tonerlevels", "inctonerlevels", "tonerchanges", "tonerorders", "orderruns",
					"changerequests", "counters", "tcounters", "tcounternames", "colorlevelcounters", "counterclearings", "console", "outputtrays",
					"inputtrays", "covers", "alerts", "devicegroups", "groupipranges", "contracts", "contacts", "userlogins", "recipientgroups",
					"groupcontacts", "usergroups", "notifications", "parts", "objectchanges", "tickets", "events" }) {
				target.execStatement("DROP TABLE IF EXISTS " + table);
			}
			target.closeDatabase();
		}
	}

	// agent.service.Main.loadRescueDb: the rescued store's files copied into a new, empty store folder
	@Test
	void rescueStoreFilesAreCopiedIntoANewStoreFolder() throws Exception {
		AgentStore rescue = new AgentStore(dbConfig("dbRescue", DbEngineTypes.HSQLEmbedded).getStoreConfig(), agentId);
		rescue.openDatabase(null, true);
		NetworkDevice device = buildDevice();
		// Only the device row is persisted, without children, and the test then checks only the
		// serial number read back.
		rescue.persistDevice(device);
		rescue.closeDatabase();
		DatabaseConfig config = dbConfig("db", DbEngineTypes.HSQLEmbedded);
		// The new store folder is created empty, filled by copyStoreFiles, and only then opened
		// with false.
		PathUtils.createDirectory(config.getStoreConfig().path);
		AgentStore target = new AgentStore(config.getStoreConfig(), agentId);
		StoreHandler.copyStoreFiles(rescue, target, null);
		target.openDatabase(null, false);
		target.assignParts = false;
		DeviceList devices = new DeviceList();
		target.loadDevices(devices, "", null, 0, 0);
		target.closeDatabase();
		assertEquals("SN-4711", devices.get(0).printDevice.serialNo);
	}

	@Test
	void unchangedRecordTimestampIsNotWrittenUnlessForced() throws Exception {
		AgentStore store = new AgentStore(dbConfig("ts", DbEngineTypes.HSQLEmbedded).getStoreConfig(), agentId);
		store.openDatabase(null, true);
		NetworkDevice device = buildDevice();
		// The first write stores the name Printer 1. The second persistDevice below changes the
		// name but keeps the same recordTimestamp, so the stored name stays as it was until
		// forceUpdate is set.
		store.persistDevice(device);

		device.name = "renamed without new timestamp";
		store.persistDevice(device);
		assertEquals("Printer 1", value(store, "SELECT name FROM devices"));

		// With forceUpdate on, the same unchanged timestamp no longer blocks the write, and the
		// new name reaches the table.
		store.forceUpdate = true;
		store.persistDevice(device);
		assertEquals("renamed without new timestamp", value(store, "SELECT name FROM devices"));
		store.closeDatabase();
	}

	@Test
	void deletionGoesToChangelistWhileSetElseToStore() throws Exception {
		AgentStore store = new AgentStore(dbConfig("del", DbEngineTypes.HSQLEmbedded).getStoreConfig(), agentId);
		store.openDatabase(null, true);
		NetworkDevice device = buildDevice();
		store.persistDevice(device);

		// While changelist is set, deleteDevice only adds its deletion to that list. The deletion
		// store stays empty, as the next lines show.
		store.changelist = new ObjectChangesList();
		store.deleteDevice(device);
		assertEquals(1, store.changelist.getDeletions("dev-1", "NetworkDevice").size());
		ObjectChangesList stored = new ObjectChangesList();
		store.loadObjectChanges(stored, null, null, 0, 0);
		assertTrue(stored.isEmpty());

		// With changelist null, deleteDevice writes the deletion into the store and removes the
		// device row, so the devices query finds no row. The stored list is reused, and it was
		// empty after the first load.
		store.changelist = null;
		store.persistDevice(device);
		store.deleteDevice(device);
		store.loadObjectChanges(stored, null, null, 0, 0);
		assertEquals(1, stored.getDeletions("dev-1", "NetworkDevice").size());
		assertNull(value(store, "SELECT deviceId FROM devices"));
		store.closeDatabase();
	}
}
