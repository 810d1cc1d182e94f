/*
 * Connects the shared DataStore logic to MySQL over JDBC. getProtocolString builds a URL with no
 * database in it, so the catalog is chosen through SetDefaultSchema or created by createDatabase.
 * getConnection reuses the cached connection while it passes a validity check and otherwise opens
 * a new one. getNewConnection opens an extra connection for the caller. Backup, compaction,
 * checkpoint and password methods do nothing here.
 */
package components.common.store;

import components.base.utils.StringUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DataStoreMySql extends DataStore {

  private Object idManager;

  DataStoreMySql() {
    embeddedPath = "";
    trueString = "true";
    falseString = "false";
    supportsThreading = true;    
  }

	@Override
	public void SetDefaultSchema() throws SQLException
	{
		try
		{
			connection.setCatalog(storeConfig.catalog);
		}
		catch (SQLException e)
		{
			throw new SQLException(e);
		}
	}
	
	@Override
	public void createDatabase() throws SQLException
	{
		connection = DriverManager.getConnection(
            this.getProtocolString() + "&create=true",
            storeConfig.userName,
            storeConfig.password
        );
		
		// Backticks in the catalog name are doubled so the whole name stays one quoted identifier;
		// IF NOT EXISTS lets the call succeed when the database already exists.
		try (PreparedStatement stmt = connection.prepareStatement(
		    "CREATE DATABASE IF NOT EXISTS `" + storeConfig.catalog.replace("`", "``") + "`"))
		{
			stmt.executeUpdate();
		}
		// Forces the next checkSchema call to query again; the connection stays open with no
		// catalog selected on it.
		schemaChecked = false;
	}

  @Override
  public String getProtocolString(){
    StringBuilder sb = new StringBuilder("jdbc:mysql://");
    sb.append(this.storeConfig.hostName);
    if (!StringUtils.isNullOrEmpty(this.storeConfig.port)) {
      sb.append(":"+this.storeConfig.port);
    }
    sb.append("?verifyServerCertificate=false");
    sb.append("&autoReconnect=true");
    return sb.toString();
  }  
  
  
	@Override
	public Connection getConnection() throws SQLException
	{
		if (connection == null)
		{
			try {
				connection = DriverManager.getConnection(
            this.getProtocolString(),
            storeConfig.userName,
            storeConfig.password
        );
				return super.getConnection();
			}
			catch (SQLException e) {
				throw new SQLException(e);
			}
		}
		// isValid waits up to 25 seconds; a connection that fails the check is replaced by a new
		// one, and the result again comes from super.getConnection.
		if (!connection.isValid(25)) {
      try {
        connection = DriverManager.getConnection(
            this.getProtocolString(),
            storeConfig.userName,
            storeConfig.password
        );
        return super.getConnection();
      }
      catch (SQLException e) {
        throw new SQLException(e);
      }
		}
		return connection;
	}
	
	
	@Override
	public Connection getNewConnection() throws SQLException
	{
		// The local variable hides the field, so the cached connection is left alone and the
		// caller owns the returned one.
		Connection connection = null;
		
		try
		{
			connection = DriverManager.getConnection(
					this.getProtocolString(),
					storeConfig.userName,
					storeConfig.password
			);
			return connection;
		}
		catch (SQLException e)
		{
			throw new SQLException(e);
		}
		
	}
	
	@Override
	public void compactDb() throws SQLException
	{

	}
	
	@Override
	public void shutdownDb() throws SQLException
	{

	}
	
	@Override
	public boolean checkSchema() throws SQLException
	{
		try 
		{
			// This is the same check as in the SQL Server store: a case-insensitive LIKE on the
			// catalog name through the cached connection, with the flag kept true once a schema
			// matches.
			if (!schemaChecked)
			{
				String sql="SELECT * FROM information_schema.SCHEMATA where UPPER(CAST(SCHEMA_NAME as char(255))) like UPPER(?)";
				
				PreparedStatement stmt = connection.prepareStatement(sql);
				stmt.setString(1, storeConfig.catalog);
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) 
				{
					schemaChecked = true;
				} 
			}
		} 
		catch (SQLException e) 
		{
			if (e.getErrorCode() == 40000) 
			{
				// Ignore this error code and return the current state
			} else {
				throw new SQLException(e);
			}
		}
		return schemaChecked;
	}

	@Override
	public void setupDb() throws SQLException
	{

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
    // do nothing
  }

  @Override
  public void checkpointDb(boolean defrag) throws SQLException {
    // do nothing
  }

  @Override
  public void checkDatabase() throws SQLException {
    // do nothing
  }


  @Override
  public void backupDatabase(String backupPath, String backupFile, String basePath, String subPath) throws Exception {
    // do nothing
  }


  @Override
  public void changePassword(String username, String password) throws Exception {
    // do nothing    
  }

}
