/*
 * Abstract base for a JDBC store that holds one shared connection plus per-engine SQL dialect
 * settings that subclasses adjust. getNewInstance picks the subclass by reflection from the
 * configured engine type. It then wires in the statement catalogue, the DDL source and the last
 * compaction date, which statement and DDL methods depend on. Statement text is looked up by name
 * and assembled by prepareSelectStatment, while execStatement runs raw SQL after substituting the
 * schema name. Driver loading and driver-version labels are kept in static arrays indexed by
 * engine type, so every store in the JVM shares them.
 */
package components.common.store;

import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class DataStore {
	
	protected StoreStatements statements;
	protected StoreDDL storeDDL;
	public DataStoreConfig storeConfig;
	public DbEngineTypes dbEngineType;
	public Connection connection = null;
	public String embeddedPath = "";
	/**
	 * One slot per engine type value, so getValue() must fall in 0 to 4; a driver loaded by one
	 * store is not reloaded by another store of the same engine.
	 */
	public static boolean[] driverInitialized = {false,false,false,false,false};	
	public boolean dbChecked = false;
	public boolean schemaChecked = false;
	public boolean supportsCompact = false;	
	public boolean schemaUpdated = false;
	public boolean supportsBackup = false;
	public boolean supportsThreading = false;
	
	public int dbVersion = 1;
	public int dbFixLevel = 0;
	
	public int cachedRows = 500;
	public int cacheSize = 5000;
	public int defrag_limit=40;
	
	public boolean write_delay=false;
	public int write_delay_time = 0;
	
	public int nio_size = 256;
	
	public int fetch_size = 1000;
	public String tcm = "MVCC";
	
	public Timestamp dbTimestamp;
	public Date lastDbCompact;
	public int compactDbAfterDays=28;
		
	/**
	 * Templates whose %s takes a column expression; subclasses may replace them for their SQL
	 * dialect.
	 */
	public String lowerCaseFunc="lcase(%s)";
	public String upperCaseFunc="ucase(%s)";
	public String trueString="'true'";
	public String falseString="'false'";
	public String trueValue="true";
	public String falseValue="false";
	public String hourFunc="hour(%s)";
	public String timestampFormat="yyyy-MM-dd HH:mm:ss.SSSS";
	public String dateFormat="yyyy-MM-dd";
	/**
	 * The fraction digits are literal, so formatting gives the last and the first instant of a
	 * second as the bounds of a timestamp range.
	 */
	public String timestampFormatEnd="yyyy-MM-dd HH:mm:ss.9999";
	public String timestampFormatStart="yyyy-MM-dd HH:mm:ss.0000";	
	public String datestampFormatStart="yyyy-MM-dd 00:00:00.000";
	public String datestampFormatEnd="yyyy-MM-dd 23:59:59.999";
	public String dbDriverVersion = "";
	public String dbDriverName = "";
	
	/**
	 * Per-engine JDK label appended to the reported driver version; getConnection sets it to JDK-8
	 * for engines other than HSQLEmbedded when it sees a driver change.
	 */
	public static String[] dbDriverJDK = {"","","","",""};
	
	public abstract String getProtocolString();
	
	public abstract boolean checkSchema() throws SQLException;	
	public abstract void createDatabase() throws SQLException;
	public abstract void backupDatabase(String backupPath, boolean compressed, boolean blocking) throws SQLException;
	public abstract void backupDatabase(String backupPath, String backupFile, String basePath, String subPath) throws Exception;

	public abstract void checkDatabase() throws SQLException;
	public abstract void compactDb() throws SQLException;
	public abstract void shutdownDb() throws SQLException;
	public abstract void checkpointDb(boolean defrag) throws SQLException;	
	public abstract void setupDb() throws SQLException;	
	public abstract Connection getNewConnection() throws SQLException;
	public abstract Object getIdManager();
	public abstract void setIdManager(Object idManager);
	public abstract void changePassword(String username, String password) throws Exception;
	
	public boolean isDriverInitialized() {
		return driverInitialized[dbEngineType.getValue()];
	}
	
	public void setDriverInitialized() {
		driverInitialized[dbEngineType.getValue()] = true;
	}
	
	public void closeConnection() throws SQLException {
		
		// Closes only an open connection, and the field is nulled either way, so a subclass
		// getConnection can open a fresh one.
		if ((connection!=null) && (!connection.isClosed())) {
			connection.close();
		}
		
		connection = null;
	}
	
	public void SetDefaultSchema() throws SQLException {
		
		try {
			
			// The catalog name is upper-cased; any failure, including a null connection or
			// catalog, is rethrown as SQLException.
			connection.setSchema(storeConfig.catalog.toUpperCase());
			
		} catch (Exception e) {
			
			throw new SQLException(e);
			
		}
	}

	/**
	 * Only stores with supportsCompact need compaction. A store never compacted always needs it;
	 * otherwise compaction is due once now is past lastDbCompact plus compactDbAfterDays, e.g. a
	 * compaction on day 1 with the default 28 days becomes due after day 29.
	 */
	public boolean dbNeedsCompact() {
		
		boolean result=false;
		
		if (this.supportsCompact) {

			if (this.lastDbCompact == null) {
				result=true;
			} else {
				Calendar cal1 = Calendar.getInstance();
				Calendar cal2 = Calendar.getInstance();
				
				cal1.setTime(this.lastDbCompact);
				cal1.add(Calendar.DAY_OF_YEAR, this.compactDbAfterDays);
				
				if (cal2.after(cal1)) {
					
					result = true;
					
				}
			}
		}
		
		return result;
	}

	public boolean checkDb() {
		
		// A successful check is cached in dbChecked; a failure is swallowed and returns false, so
		// the next call tries again.
		boolean result = dbChecked;
		
		if (!dbChecked) {
			
			try {

				getConnection();
				dbChecked = true;				
				result = true;

			} catch (Exception e) {

			}

		} 
		
		return result;
	}
	
	public void initDriver() throws SQLException {

		try {

			// The shared flag makes Class.forName, which registers the JDBC driver, run once per
			// engine type.
			if (!isDriverInitialized()) {
				
				Class.forName(dbEngineType.getDriverName());
				setDriverInitialized();

			} // end if driver Loaded
			
		} catch (ClassNotFoundException e) {
			
			throw new SQLException("Unable to initiate driver for Db Engine", e);
			
		} catch (Exception e) {
			
			throw new SQLException(e);
			
		}
	}
	
	public String getSQLStatement(String name) {
		return statements.getStatement(name);
	}
	
	public String[] getDDLStatements() {
		return storeDDL.getSchemaDDL();
	}
	
	public String[] getUpdateDDLStatements() {
		return storeDDL.getUpdateDDL(this.dbVersion);
	}
	
	/**
	 * Builds a paged select from named fragments, where name_Select holds the {filter}, {order},
	 * {offset} and {limit} placeholders. With name Users, filter id>5, empty order, limit 10 and
	 * offset 20, the filter becomes Users_Where plus (id>5) and the order falls back to
	 * Users_Order. The selectOffset and selectNextLimit templates are formatted with 20 and 10. An
	 * offset of 0 drops the offset clause and uses selectTopLimit instead.
	 */
	public String prepareSelectStatment(String name, String filter, String order, int limit, int offset) {

		String usedSelect  = new String(getSQLStatement(name + "_Select"));
		String usedWhere = new String(getSQLStatement(name + "_Where"));
		String usedFilter = new String(StringUtils.isNullOrEmpty(filter) ? "" : usedWhere + " (" + filter + ")");
		String usedOrder = new String(StringUtils.isNullOrEmpty(order) ? getSQLStatement(name + "_Order") : "order by " + order);		
		String usedOffset = new String( (offset==0) ? "" : getSQLStatement("selectOffset"));
		String usedLimit = new String((offset==0) ? getSQLStatement("selectTopLimit") : getSQLStatement("selectNextLimit"));
		
	
		// Blanking the template before formatting makes the limit placeholder vanish entirely.
		if (limit == 0) {
			usedLimit = "";
		}

		usedLimit = new String(String.format(usedLimit, limit));
		usedOffset = new String(String.format(usedOffset, offset));
		String sql = new String(usedSelect.replace("{filter}", usedFilter).replace("{order}", usedOrder)
				.replace("{offset}", usedOffset).replace("{limit}", usedLimit));

		return sql;		
	}
	
	public void clearStoreTable(String tableName) throws Exception {

		LogManager.logger.getLog().fine("Clearing Datatable: " + tableName);		  		   	 
    	
		// HSQLEmbedded truncates without constraint checks and commits; other engines delete every
		// row.
		if (dbEngineType==DbEngineTypes.HSQLEmbedded) {		
			execStatement("TRUNCATE TABLE " + tableName + " AND COMMIT NO CHECK");
		} else {
			execStatement("DELETE FROM " + tableName);
		}

		LogManager.logger.getLog().fine("Datatable: " + tableName + " cleared.");
	}	
	
	public void execStatement(String sql) throws Exception {		
			
		Statement stmt = connection.createStatement();
		// ${schemaname} in the SQL is replaced by the configured catalog before execution.
		stmt.execute(sql.replace("${schemaname}", storeConfig.catalog));
		
		// With auto-commit on, the driver has already committed, so an explicit commit is needed
		// only when it is off.
		if (!connection.getAutoCommit()) {
			connection.commit();
		}
		
		stmt.close();
		stmt = null;		
		
    }	
	
	public static DataStore getNewInstance(DataStoreConfig storeConfig) throws SQLException {

		try {

			// The subclass name is this class's name plus the engine type name, e.g. DataStore
			// plus DerbyEmbedded gives DataStoreDerbyEmbedded, and it needs a no-argument
			// constructor.
			DataStore store = (DataStore) Class.forName(DataStore.class.getName() + DbEngineTypes.get(storeConfig.dbEngineType).name()).newInstance();
			store.storeConfig = storeConfig;
			store.dbEngineType = DbEngineTypes.get(storeConfig.dbEngineType);
			store.statements = new StoreStatements(storeConfig);
			// Statements are loaded now so getSQLStatement works straight after construction.
			store.statements.loadStatements();
			store.storeDDL = new StoreDDL(storeConfig);
			store.lastDbCompact = storeConfig.getLastDbCompact();

			return store;

		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			e.printStackTrace();
			throw new SQLException("Unable to initiate DataStore for Database Engine: " + DbEngineTypes.get(storeConfig.dbEngineType).name(), e);
		}
	}	
	
	public Connection getConnection() throws SQLException
	{
		
		// This base version never opens a connection; it returns the current field, which may be
		// null.
		if (connection != null) {
			
			// A metadata failure is swallowed, so the existing connection is still returned.
			try {
				DatabaseMetaData d = connection.getMetaData();
				
				// Driver name and version are cached, and the runtime registry is updated only
				// when either differs from the last seen values, with the JDK label appended after
				// a space when one is set.
				if (d != null) {									
					// check for driver change
					if ((!dbDriverName.equals(d.getDriverName())) || (!dbDriverVersion.equals(d.getDriverVersion()))) {
					
						this.dbDriverVersion = d.getDriverVersion();
						this.dbDriverName = d.getDriverName();
						
						if (dbEngineType != DbEngineTypes.HSQLEmbedded) {
							dbDriverJDK[dbEngineType.getValue()] = "JDK-8";
						}
						
						RuntimeUtils.getInstance().addDBDriverPackage(this.dbDriverName,dbDriverVersion + (StringUtils.isNullOrEmpty0(dbDriverJDK[dbEngineType.getValue()]) ? "" :  " " + dbDriverJDK[dbEngineType.getValue()]));
						
					}
				}				
				
			} catch (SQLException e) {
			}									
			
		}
		
		return connection;
	}
	
	public List<String> getDbSchemas() throws SQLException {
		// The base returns null, so callers must handle a store that cannot list schemas.
		return null;		
	}
	
	public void dropDbSchema(String schemaName) throws Exception {
		
	}
	
}
