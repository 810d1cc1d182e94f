/*
 * Derby embedded store that keeps its database under the configured path plus /derby and opens
 * connections through DriverManager with the configured user and password. Connection URLs are the
 * protocol string plus a create or shutdown attribute, and only createDatabase passes create=true.
 */
package components.common.store;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class DataStoreDerbyEmbedded extends DataStore {

	private Object idManager;
	
	DataStoreDerbyEmbedded() {
		this.embeddedPath="/derby";
		this.trueValue="true";
		this.falseValue="false";
	}
	
	@Override
	public void createDatabase() throws SQLException {
				
		// create=true creates the database if absent; schemaChecked is reset so checkSchema
		// queries again.
		connection = DriverManager.getConnection(getProtocolString() + ";create=true",storeConfig.userName, storeConfig.password);
		this.schemaChecked=false;
		
	}
	
	@Override
	public String getProtocolString() {
		
		// With path /data and the default embedded path, this yields
		// jdbc:derby:/data/derby;territory= followed by the locale.
		StringBuilder sb = new StringBuilder("jdbc:derby:");
		sb.append(storeConfig.path + embeddedPath);
		sb.append(";territory=");
		sb.append(storeConfig.locale);
		return sb.toString();
	
	}
	
	@Override
	public Connection getConnection() throws SQLException {
		
		if (connection == null) {
			
			try {
				
				// Opened lazily and then reused; create=false makes a missing database fail
				// instead of being created.
				connection = DriverManager.getConnection(getProtocolString() + ";create=false",storeConfig.userName, storeConfig.password);
				
			} catch (SQLException e) {
								
				throw new SQLException(e);

			}
		}
		
		return connection;
	}	
	
	@Override
	public Connection getNewConnection() throws SQLException {
		
		Connection connection = null;
		
		try {
			
			// Each call opens a separate connection that is not stored, so the caller must close
			// it.
			connection = DriverManager.getConnection(getProtocolString() + ";create=false",storeConfig.userName, storeConfig.password);
				
		} catch (SQLException e) {
							
			throw new SQLException(e);

		}
	
		return connection;
	}		

	@Override
	public void compactDb() throws SQLException {
		
		// Connecting with shutdown=true shuts the embedded database down; Derby reports a
		// completed shutdown by throwing an SQLException, which reaches the caller.
		DriverManager.getConnection(getProtocolString() + ";shutdown=true", storeConfig.userName, storeConfig.password);
		
	}

	@Override
	public void shutdownDb() throws SQLException {
		DriverManager.getConnection(getProtocolString() + ";shutdown=true", storeConfig.userName, storeConfig.password);
		
	}

	@Override
	public boolean checkSchema() throws SQLException {
		
		try {
			
			if (!schemaChecked) {
				
				// Matches the catalog against the system schema table without regard to case; once
				// found, the result stays cached.
				String sql = "SELECT * FROM SYS.SYSSCHEMAS where UPPER(CAST(schemaname as varchar(255))) like UPPER('" + storeConfig.catalog + "')";
				Statement stmt = connection.createStatement();
				
				if (stmt.executeQuery(sql).next()) {
					schemaChecked = true;
				}
			}
			
		} catch (SQLException e) {
			
			//not existing Schema!
			if (e.getErrorCode()!=40000) {
				// Error code 40000 is swallowed and the cached flag returned; any other error is
				// rethrown wrapped.
				throw new SQLException(e);
			}
			
		}
		return schemaChecked;
	}

	@Override
	public void setupDb() throws SQLException {

		
	}

	@Override
	public Object getIdManager() {
		
		return idManager;
	}

	@Override
	public void setIdManager(Object idManager) {
		
		this.idManager=idManager;
	}

	@Override
	public void checkpointDb(boolean defrag) throws SQLException {
			
	}

	@Override
	public void checkDatabase() throws SQLException {
		
		
	}
	

	@Override
	public void backupDatabase(String backupPath, boolean compressed, boolean blocking) throws SQLException {
		
		
	}	

	@Override
	public void backupDatabase(String backupPath, String backupFile, String basePath, String subPath) throws Exception {
		
		
	}

	@Override
	public void changePassword(String username, String password) throws Exception {
		
		
	}	
	
}
