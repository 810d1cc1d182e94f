/*
 * Runs an embedded, file-based HSQLDB database on top of DataStore. initDriver first picks a
 * driver jar that matches the running Java version, loads it through its own class loader and
 * registers it with DriverManager, which must happen before any connection is opened.
 * getProtocolString builds the JDBC URL from storeConfig and the tuning fields, and on its first
 * call renames leftover files to the "db" base name that the URL points at. getConnection opens
 * and caches one shared connection on the inherited field. The compact, shutdown, checkpoint,
 * setup, backup and schema methods all use that shared connection, so it must already be open when
 * they run.
 */
package components.common.store;

import components.base.log.LogManager;
import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.ZipUtils;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class DataStoreHSQLEmbedded extends DataStore {

    /**
     * Held only to be handed back through getIdManager; this class never reads it.
     */
    private Object idManager;
    /**
     * Per-instance guard, so the file renaming in getProtocolString runs at most once for each
     * store object.
     */
    private boolean fixDone = false;

    @Override
    public void initDriver() throws SQLException {
        try {
            // Skips everything once the driver has been marked initialized, so repeated calls do
            // not register the driver twice.
            if (!isDriverInitialized()) {
                // check Java version JDK 7,8,11
                File driverJar = null;
                // Patch number taken from the chosen jar's file name, used only in the log line,
                // since Driver reports just major and minor versions.
                int subVersion = 0;

                // javaMajorVersion is compared as a class-file version: 52 is Java 8 and 55 is
                // Java 11. A value of "55.0" fails both tests and reaches the JDK 11 branch;
                // "51.0" takes the JDK 7 branch.
                if (Float.parseFloat(RuntimeUtils.getInstance().javaMajorVersion) < 52) {

                    // Records the chosen build in a shared static array indexed by engine type,
                    // which the load message reads back.
                    DataStore.dbDriverJDK[dbEngineType.getValue()] = "JDK-7";
                    // JDK 7
                    driverJar = new File("lib/hsqldb-jre7-2.6.1.jar");
                    subVersion = 1;

                    // Fallback chain: each check runs only if the jar chosen so far is missing, so
                    // the newest jar present wins.
                    if (!driverJar.exists()) {
                        driverJar = new File("lib/hsqldb-jre7-2.3.8.jar");
                        subVersion = 8;
                    }
                } else if (Float.parseFloat(RuntimeUtils.getInstance().javaMajorVersion) < 55) {

                    DataStore.dbDriverJDK[dbEngineType.getValue()] = "JDK-8";

                    // JDK 8
                    driverJar = new File("lib/hsqldb-jre8-2.7.4.jar");
                    subVersion = 4;

                    if (!driverJar.exists()) {
                        driverJar = new File("lib/hsqldb-jre8-2.7.3.jar");
                        subVersion = 3;
                    }

                    if (!driverJar.exists()) {
                        driverJar = new File("lib/hsqldb-jre8-2.7.2.jar");
                        subVersion = 2;
                    }

                    if (!driverJar.exists()) {
                        driverJar = new File("lib/hsqldb-jre8-2.7.1.jar");
                        subVersion = 1;
                    }
                } else {
                    DataStore.dbDriverJDK[dbEngineType.getValue()] = "JDK-11";

                    // JDK 11
                    driverJar = new File("lib/hsqldb-jre11-2.7.4.jar");
                    subVersion = 4;

                    if (!driverJar.exists()) {
                        driverJar = new File("lib/hsqldb-jre11-2.7.3.jar");
                        subVersion = 3;
                    }

                    // With no jre11 jar present, a jre8 jar is tried, and the label is reset to
                    // "JDK-8" so the log shows what was actually loaded.
                    if (!driverJar.exists()) {
                        driverJar = new File("lib/hsqldb-jre8-2.7.3.jar");
                        subVersion = 3;

                        DataStore.dbDriverJDK[dbEngineType.getValue()] = "JDK-8";
                    }
                }

                // If the last candidate in the chain is also missing, the driver is looked up on
                // the application class path instead.
                if (driverJar.exists()) {
                    URL[] urlList = new URL[1];
                    urlList[0] = driverJar.toURI().toURL();
                    // A separate loader with the system loader as parent lets a jar that is not on
                    // the class path supply the driver class.
                    URLClassLoader dynalLoader = new URLClassLoader(urlList, ClassLoader.getSystemClassLoader());

                    Driver d = (Driver) Class.forName(dbEngineType.getDriverName(), true, dynalLoader).newInstance();

                    if (d != null) {
                        LogManager.logger.getLog().info("HSQL Database Engine Driver Version: "
                                + d.getMajorVersion() + "." + d.getMinorVersion()
                                + "." + subVersion + " " + DataStore.dbDriverJDK[dbEngineType.getValue()] + " loaded.");

                        // DriverManager only hands out drivers whose class the caller's loader can
                        // see, so the driver loaded from the jar is registered through DriverShim,
                        // a class from the application's own loader.
                        DriverManager.registerDriver(new DriverShim(d));
                    }

                } else {
                    // No jar was found, so the class comes from the normal class path, and the
                    // patch number is logged as "x".
                    Driver d = (Driver) Class.forName(dbEngineType.getDriverName()).newInstance();
                    if (d != null) {
                        LogManager.logger.getLog().info("HSQL Database Engine Driver Version: "
                                + d.getMajorVersion() + "." + d.getMinorVersion()
                                + ".x loaded.");

                        DriverManager.registerDriver(new DriverShim(d));
                    }
                }

                setDriverInitialized();
            }

        } catch (ClassNotFoundException e) {
            // A missing driver class gets its own message; any other failure, such as a bad URL or
            // a failed instantiation, is wrapped as-is.
            throw new SQLException("Unable to initiate driver for Db Engine", e);
        } catch (Exception e) {
            throw new SQLException(e);
        }

    }

    DataStoreHSQLEmbedded() {
        // Tells HSQLDB not to reconfigure java.util.logging, so the application's logging setup
        // stays as it is.
        System.setProperty("hsqldb.reconfig_logging", "false");

        // Boolean literals that this engine's SQL accepts.
        trueValue = "true";
        falseValue = "false";

        supportsCompact = true;
        supportsBackup = true;
        supportsThreading = true;

        // Appended to storeConfig.path, so the database files live under <path>/hsql/db.*, the
        // same folder that fixBrandNames hard-codes.
        embeddedPath = "/hsql";

        // The same limit goes into both the URL and SET FILES DEFRAG in setupDb.
        defrag_limit = 40;
        // false means each commit is written to the log right away, with no delay.
        write_delay = false;
    }

    @Override
    public void createDatabase() throws SQLException {
        try {
            // create=true is added after the URL's other properties; schemaChecked is reset so
            // that checkSchema looks for the schema again in the new database.
            connection = DriverManager.getConnection(this.getProtocolString() + ";create=true", storeConfig.userName,
                    storeConfig.password);

            schemaChecked = false;
        } catch (SQLException e) {
            // The assignment above never completed, so this closes whatever connection the field
            // held before the call.
            if (connection != null) {
                connection.close();
            }

            throw new SQLException(e);
        }

    }

    @Override
    public String getProtocolString() {

        // The renaming has to happen before the URL is first used, because the URL always names
        // the files "db".
        if (!fixDone) {
            this.fixBrandNames("simpleclicks");
            this.fixBrandNames("fleetadmin");
            this.fixBrandNames("sequicount");

            fixDone = true;

        }

        // With path "/data" the URL starts "jdbc:hsqldb:file:/data/hsql/db;hsqldb.tx=" followed by
        // tcm and the remaining settings.
        StringBuilder sb = new StringBuilder("jdbc:hsqldb:file:");
        sb.append(storeConfig.path + embeddedPath);
        sb.append("/db");
        sb.append(";hsqldb.tx=" + tcm);
        sb.append(";hsqldb.log_data=true");
        sb.append(";hsqldb.default_table_type=cached");
        sb.append(";hsqldb.log_size=50");
        sb.append(";hsqldb.write_delay=" + this.write_delay);
        sb.append(";default_schema=true");
        sb.append(";shutdown=true");
        sb.append(";hsqldb.full_log_replay=false");
        sb.append(";hsqldb.cache_rows=" + cachedRows);
        sb.append(";hsqldb.cache_size=" + cacheSize);
        sb.append(";hsqldb.nio_max_size=256");
        sb.append(";hsqldb.nio_data_file=false");
        sb.append(";hsqldb.defrag_limit=" + defrag_limit);
        // The SQL and app log levels default to "0" unless the JVM system properties of the same
        // name set them, so logging can be switched on without changing code.
        sb.append(";hsqldb.sqllog=" + System.getProperty("hsqldb.sqllog", "0"));
        sb.append(";hsqldb.applog=" + System.getProperty("hsqldb.applog", "0"));

        return sb.toString();
    }

    /**
     * Renames each of seven database file kinds from <brandName>.<ext> to db.<ext> inside the hsql
     * folder; a kind that is not there is skipped.
     */
    private void fixBrandNames(String brandName) {
        File f = new File(storeConfig.path + "/hsql/" + brandName + ".data");

        if (f.exists()) {
            f.renameTo(new File(storeConfig.path + "/hsql/db.data"));
        }

        f = new File(storeConfig.path + "/hsql/" + brandName + ".log");
        if (f.exists()) {
            f.renameTo(new File(storeConfig.path + "/hsql/db.log"));
        }

        f = new File(storeConfig.path + "/hsql/" + brandName + ".properties");
        if (f.exists()) {
            f.renameTo(new File(storeConfig.path + "/hsql/db.properties"));
        }

        f = new File(storeConfig.path + "/hsql/" + brandName + ".backup");
        if (f.exists()) {
            f.renameTo(new File(storeConfig.path + "/hsql/db.backup"));
        }

        f = new File(storeConfig.path + "/hsql/" + brandName + ".script");
        if (f.exists()) {
            f.renameTo(new File(storeConfig.path + "/hsql/db.script"));
        }

        f = new File(storeConfig.path + "/hsql/" + brandName + ".tmp");
        if (f.exists()) {
            f.renameTo(new File(storeConfig.path + "/hsql/db.tmp"));
        }

        f = new File(storeConfig.path + "/hsql/" + brandName + ".lck");
        if (f.exists()) {
            f.renameTo(new File(storeConfig.path + "/hsql/db.lck"));
        }

    }

    @Override
    public Connection getConnection() throws SQLException {

        // Opens the shared connection only once; ifexists=false lets HSQLDB create an empty
        // database when no files exist yet.
        if (connection == null) {
            try {
                connection = DriverManager.getConnection(this.getProtocolString() + ";ifexists=false", storeConfig.userName,
                        storeConfig.password);
                // Returns whatever the base class's getConnection yields after the field has been
                // set.
                return super.getConnection();
            } catch (SQLException e) {
                if (connection != null) {
                    connection.close();
                }
                throw new SQLException(e);
            }
        }

        // Later calls reuse the cached connection without checking whether it is still open.
        return connection;
    }

    @Override
    public Connection getNewConnection() throws SQLException {
        Connection connection = null;
        try {
            // Opens a separate connection that is not cached, so the caller owns it and must close
            // it; create=false is added to the URL.
            connection = DriverManager.getConnection(this.getProtocolString() + ";create=false", storeConfig.userName,
                    storeConfig.password);
        } catch (SQLException e) {
            throw new SQLException(e);
        }

        return connection;

    }

    @Override
    public void compactDb() throws SQLException {
        // SHUTDOWN COMPACT closes the database and rewrites its files, so the shared connection
        // cannot be used afterwards; setupDb reconnects after calling it.
        String sql = "SHUTDOWN COMPACT;";
        Statement stmt = connection.createStatement();
        stmt.execute(sql);
    }

    @Override
    public void shutdownDb() throws SQLException {
        String sql = "SHUTDOWN;";
        Statement stmt = connection.createStatement();
        stmt.execute(sql);
    }
    
    @Override
    public void checkpointDb(boolean defrag) throws SQLException {
        // With defrag true this sends "CHECKPOINT DEFRAG".
        String sql = "CHECKPOINT";
        
        if (defrag) {
            sql += " DEFRAG";
        } 
        
        Statement stmt = connection.createStatement();
        stmt.execute(sql);
    }

    @Override
    public void clearStoreTable(String tableName) throws Exception {
        LogManager.logger.getLog().fine("Clearing Datatable: " + tableName);

        // TRUNCATE ... AND COMMIT NO CHECK commits at once and skips foreign-key checks. The table
        // name is inserted as raw text, so it must already be a valid identifier.
        this.execStatement("truncate table " + tableName + " AND COMMIT NO CHECK");

        LogManager.logger.getLog().fine("Datatable: " + tableName + " cleared.");
    }

    @Override
    public boolean checkSchema() throws SQLException {
        try {
            if (!this.schemaChecked) {
                // Makes sure the shared connection is open before the query.
                this.getConnection();

                // The UPPER comparison makes the match case-insensitive; because it is a LIKE, any
                // % or _ in the catalog name acts as a wildcard.
                String sql = "SELECT * FROM INFORMATION_SCHEMA.SCHEMATA where UPPER(CAST(schema_name as varchar(255))) like UPPER('" + storeConfig.catalog + "')";
                Statement stmt = this.connection.createStatement();
                if (stmt.executeQuery(sql).next()) {
                    this.schemaChecked = true;
                }
            }

        } catch (SQLException e) {
            // Error code 40000 is swallowed, so the method returns the current flag; it stays
            // false until a later call finds the schema.
            if (e.getErrorCode() != 40000) {
                throw new SQLException(e);
            }
        }
        return schemaChecked;
    }

    @Override
    public List<String> getDbSchemas() throws SQLException {
        // Leaves out the built-in schemas, so only schemas created by the application are listed.
        String sql = "SELECT * FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME NOT IN ('INFORMATION_SCHEMA', 'PUBLIC', 'SYSTEM_LOBS')";
        ArrayList<String> result = new ArrayList<>();
        Statement stmt = connection.createStatement();

        ResultSet rs = stmt.executeQuery(sql);
        while (rs.next()) {
            result.add(rs.getString("SCHEMA_NAME"));
        }

        rs.close();
        stmt.close();
        return result;
    }

    @Override
    public void dropDbSchema(String schemaName) throws Exception {
        LogManager.logger.getLog().fine("Dropping schema: " + schemaName);
        // IF EXISTS means a missing schema raises no error, and CASCADE also drops every object
        // inside it.
        this.execStatement(String.format("DROP SCHEMA IF EXISTS %s CASCADE;", schemaName));

        LogManager.logger.getLog().fine("Schema: " + schemaName + " dropped.");
    }

    @Override
    public void setupDb() throws SQLException {

        try {
            // Needs the shared connection to be open already; each SET FILES statement stores the
            // value in the database, not just for this session.
            Statement stmt = this.connection.createStatement();
            String sql = "SET FILES CACHE ROWS " + this.cachedRows + ";";
            stmt.execute(sql);
            sql = "SET FILES CACHE SIZE " + this.cacheSize + ";";
            stmt.execute(sql);
            // With write_delay false this sends "SET FILES WRITE DELAY FALSE".
            sql = "SET FILES WRITE DELAY " + Boolean.toString(this.write_delay).toUpperCase() + ";";
            stmt.execute(sql);
            sql = "SET FILES DEFRAG " + this.defrag_limit + ";";
            stmt.execute(sql);
            sql = "SET FILES NIO SIZE " + this.nio_size + ";";
            stmt.execute(sql);
            sql = "SET FILES SPACE TRUE";
            stmt.execute(sql);
            sql = "SET DATABASE TRANSACTION CONTROL " + this.tcm + ";";
            stmt.execute(sql);

            try {
                sql = "CHECKPOINT";
                stmt.execute(sql);
            } catch (SQLException e) {
                // On error code -458 the database is compacted, reconnected with autocommit on,
                // and the default schema is set again; any other checkpoint error is rethrown.
                if (e.getErrorCode() == -458) {
                    this.compactDb();
                    this.closeConnection();
                    this.getConnection();
                    this.connection.setAutoCommit(true);
                    SetDefaultSchema();
                } else {
                    throw new SQLException(e);
                }
            }

            stmt.close();
            this.connection.commit();
        } catch (SQLException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public Object getIdManager() {
        return idManager;
    }

    @Override
    public void setIdManager(Object idManager) {
        this.idManager = idManager;
    }

    @Override
    public void backupDatabase(String backupPath, boolean compressed, boolean blocking) throws SQLException {
        String sql = String.format("BACKUP DATABASE TO '%s' NOT BLOCKING", backupPath);
        // Sends "BACKUP DATABASE TO '/bk' BLOCKING" for path "/bk".
        sql = String.format("BACKUP DATABASE TO '%s' BLOCKING", backupPath);

        if (!compressed) {
            // Without compression the backup is written as separate files rather than one archive.
            sql += " AS FILES";
        }

        Statement stmt = connection.createStatement();
        stmt.execute(sql);
    }
    
    @Override
    public void checkDatabase() throws SQLException {        
        // Checks every table's indexes and repairs any it finds broken.
        String sqlcheck = "PERFORM CHECK ALL TABLE INDEX AND FIX";
        
        Statement stmt = connection.createStatement();
        stmt.execute(sqlcheck);
    }

    @Override
    public void backupDatabase(String backupPath, String backupFile, String basePath, String subPath) throws Exception {
        // With backupPath "/bk", basePath "tmp" and subPath "hsql", the script goes to
        // /bk/tmp/hsql/db.script, so that folder is created before the export runs.
        String sql = String.format("PERFORM EXPORT SCRIPT FOR DATABASE TO '%s'", Paths.get(backupPath, basePath, subPath).toString() + "/db.script");
        PathUtils.createDirectory(Paths.get(backupPath, basePath, subPath).toString());

        Statement stmt = connection.createStatement();
        stmt.execute(sql);
        // zipDir gets "/bk/<backupFile>", "/bk" and "tmp"; the "/bk/tmp" folder is then deleted,
        // leaving only the zip.
        ZipUtils.zipDir(Paths.get(backupPath, backupFile).toString(), backupPath, basePath);
        PathUtils.delete(Paths.get(backupPath, basePath).toString(), true);
    }

    @Override
    public void changePassword(String username, String password) throws Exception {
        // Each quote is doubled so the value stays inside its SQL literal: user a"b becomes "a""b"
        // and password it's becomes 'it''s'.
        String sql = "ALTER USER \"" + quoteEscape(username, "\"") + "\" SET PASSWORD '" + quoteEscape(password, "'") + "'";

        this.execStatement(sql);
    }

    // doubles the quote character so the value stays inside its SQL literal
    private static String quoteEscape(String value, String quote) {
        return value == null ? null : value.replace(quote, quote + quote);
    }
}
