/*
 * Connects the store to an embedded H2 file database and runs H2 maintenance SQL on it.
 * getProtocolString builds the JDBC URL from storeConfig.path, embeddedPath, cachedRows and
 * write_delay_time, and every open goes through it. createDatabase and getConnection fill the
 * shared connection field. The compact, shutdown, check, checkpoint, backup and schema methods use
 * that field, so one of those two must run first.
 */
package components.common.store;

import components.base.log.LogManager;
import components.base.utils.PathUtils;
import components.base.utils.ZipUtils;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class DataStoreH2Embedded extends DataStore {

    private Object idManager;
    private boolean fixDone = false;

    /**
     * Boolean values are stored as the text "true"/"false". embeddedPath puts the files under
     * storeConfig.path, e.g. "/data" gives "/data/h2/db".
     */
    DataStoreH2Embedded() {
        trueValue = "true";
        falseValue = "false";
        trueString = "true";
        falseString = "false";      
        supportsThreading = true;
        embeddedPath = "/h2";
    }

    @Override
    public void createDatabase() throws SQLException {
        try {
            // Unlike getConnection, this URL has no IFEXISTS, so H2 may create the database files.
            // Resetting schemaChecked makes the next checkSchema query again.
            connection = DriverManager.getConnection(this.getProtocolString() + ";MODE=HSQLDB;", storeConfig.userName,
                    storeConfig.password);                    
            schemaChecked = false;
        } catch (SQLException e) {
            throw new SQLException(e);
        }

    }

    @Override
    public String getProtocolString() {
        if (!fixDone) {
            fixDone = true;
        }

        // With path "/data", cachedRows 1000 and write_delay_time 500 this yields
        // "jdbc:h2:file:/data/h2/db;DEFAULT_TABLE_TYPE=cached;QUERY_STATISTICS=FALSE;MAX_MEMORY_ROWS=1000;WRITE_DELAY=500;IGNORECASE=TRUE".
        StringBuilder sb = new StringBuilder("jdbc:h2:file:");
        sb.append(storeConfig.path + embeddedPath);
        sb.append("/db");
        sb.append(";DEFAULT_TABLE_TYPE=cached");
        sb.append(";QUERY_STATISTICS=FALSE");
        sb.append(";MAX_MEMORY_ROWS=" + cachedRows);
        sb.append(";WRITE_DELAY=" + write_delay_time);
        sb.append(";IGNORECASE=TRUE");
        return sb.toString();
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Opens lazily and reuses the result afterwards. IFEXISTS=TRUE makes H2 fail rather than
        // create an empty database.
        if (connection == null) {
            try {
                connection = DriverManager.getConnection(this.getProtocolString() + ";IFEXISTS=TRUE;MODE=HSQLDB", storeConfig.userName,
                        storeConfig.password);
            } catch (SQLException e) {
                throw new SQLException(e);
            }
        }
        return connection;
    }

    @Override
    public Connection getNewConnection() throws SQLException {
        // The connection is not kept in the field, so each call opens another one that the caller
        // must close.
        Connection connection = null;
        try {
            connection = DriverManager.getConnection(this.getProtocolString() + ";IFEXISTS=TRUE;MODE=HSQLDB", storeConfig.userName,
                    storeConfig.password);

        } catch (SQLException e) {
            throw new SQLException(e);
        }

        return connection;
    }

    @Override
    public void compactDb() throws SQLException {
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
    public void clearStoreTable(String tableName) throws Exception {
        LogManager.logger.getLog().fine("Clearing Datatable: " + tableName);
        try {
            // Integrity checks are switched off so foreign keys cannot block the truncate. The
            // finally block switches them back on even when the truncate throws.
            this.execStatement("ALTER TABLE " + tableName + " SET REFERENTIAL_INTEGRITY FALSE");

            this.execStatement("TRUNCATE TABLE " + tableName);

        } finally {
            this.execStatement("ALTER TABLE " + tableName + " SET REFERENTIAL_INTEGRITY TRUE");
        }

        LogManager.logger.getLog().fine("Datatable: " + tableName + " cleared.");
    }

    @Override
    public boolean checkSchema() throws SQLException {
        try {
            if (!this.schemaChecked) {
                // Matches the catalog name case-insensitively. Once a row is found the flag stays
                // true, so later calls skip the query until createDatabase resets it.
                String sql = "SELECT * FROM INFORMATION_SCHEMA.SCHEMATA where UPPER(CAST(schema_name as varchar(255))) like UPPER('" + storeConfig.catalog + "')";
                Statement stmt = connection.createStatement();
                if (stmt.executeQuery(sql).next()) {
                    this.schemaChecked = true;
                }
            }

        } catch (SQLException e) {
            // Errors with code 40000 are swallowed, and the method returns whatever schemaChecked
            // already held.
            if (e.getErrorCode() != 40000) {
                throw new SQLException(e);
            }
        }
        return schemaChecked;
    }

    @Override
    public void setupDb() throws SQLException {
        return;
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
        String sql = String.format("BACKUP TO '%s'", backupPath);
        
        // H2 BACKUP writes a zip archive of the database files, while SCRIPT writes plain SQL
        // statements.
        if (!compressed) {
            sql = String.format("SCRIPT TO '%s'", backupPath);
        }
        
        Statement stmt = connection.createStatement();
        stmt.execute(sql);        
    }
    
    @Override
    public void checkDatabase() throws SQLException {        
        String sqlcheck = "PERFORM CHECK ALL TABLE INDEX AND FIX";
        
        Statement stmt = connection.createStatement();
        stmt.execute(sqlcheck);
    }
    
    @Override
    public void checkpointDb(boolean defrag) throws SQLException {
        String sql = "CHECKPOINT";
        
        if (defrag) {
            // With defrag the command becomes "CHECKPOINT SYNC".
            sql += " SYNC";
        } 
        
        Statement stmt = connection.createStatement();
        stmt.execute(sql);
    }
    
    @Override
    public void backupDatabase(String backupPath, String backupFile, String basePath, String subPath) throws Exception {
        // Steps in order: script to backupPath/basePath/subPath/db.script, zip the basePath folder
        // into backupPath/backupFile, then delete that folder. The zip must finish before the
        // delete.
        String sql = String.format("SCRIPT TO '%s'", Paths.get(backupPath, basePath, subPath).toString() + "/db.script");
        PathUtils.createDirectory(Paths.get(backupPath, basePath).toString());

        Statement stmt = connection.createStatement();
        stmt.execute(sql);
        ZipUtils.zipDir(Paths.get(backupPath, backupFile).toString(), backupPath, basePath);
        PathUtils.delete(Paths.get(backupPath, basePath).toString(), true);
    }
    
    @Override
    public void changePassword(String username, String password) throws Exception {
        // Both values are escaped, so a name like a"b becomes "a""b" and its password stays a
        // single literal.
        String sql = "ALTER USER \"" + quoteEscape(username, "\"") + "\" SET PASSWORD '" + quoteEscape(password, "'") + "'";

        this.execStatement(sql);
    }

    // doubles the quote character so the value stays inside its SQL literal
    private static String quoteEscape(String value, String quote) {
        // Null passes through unchanged instead of throwing.
        return value == null ? null : value.replace(quote, quote + quote);
    }
}
