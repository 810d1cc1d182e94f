/*
 * Connects the shared DataStore logic to SQL Server over JDBC. The constructor sets the SQL
 * dialect pieces, and getProtocolString builds the base URL. getConnection opens the cached
 * connection on first use with the configured catalog as databaseName. If the TLS handshake fails
 * while encryption is off, it retries once with encryption on. createDatabase creates the catalog,
 * reopens the connection and resets schemaChecked. Backup, compaction, checkpoint and password
 * methods do nothing here.
 */
package components.common.store;

import components.base.log.LogManager;
import components.base.utils.StringUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.net.ssl.SSLHandshakeException;

public class DataStoreMsSql extends DataStore {

  private Object idManager;

  DataStoreMsSql() {
    embeddedPath = "";
    lowerCaseFunc = "lower(%s)";
    upperCaseFunc = "upper(%s)";
    hourFunc = "DATEPART(hour, %s)";
    trueValue = "CAST (1 AS bit)";
    falseValue = "CAST (0 AS bit)";
    timestampFormat = "yyyy-MM-dd HH:mm:ss.SSS";
    supportsThreading = false;   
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
		// Connects without a databaseName, since the catalog does not exist yet.
		connection = DriverManager.getConnection(
            this.getProtocolString() + ";create=true",
            storeConfig.userName,
            storeConfig.password
        );
		
		this.connection.createStatement().execute("CREATE DATABASE "+storeConfig.catalog);
            
		// The field must be nulled before getConnection, which only opens a new connection when it
		// is null; otherwise the closed connection would be returned.
		this.connection.close();
		this.connection = null;
		getConnection();
		schemaChecked = false;
	}

	@Override
  public String getProtocolString(){
    StringBuilder sb = new StringBuilder("jdbc:sqlserver://");
    sb.append(this.storeConfig.hostName);
    if (!StringUtils.isNullOrEmpty(this.storeConfig.port)) {
      sb.append(":"+this.storeConfig.port);
    }
    sb.append(";integratedSecurity=false");
    if (!StringUtils.isNullOrEmpty(this.storeConfig.serviceName)) {
      sb.append(";instanceName="+this.storeConfig.serviceName);
    }
    sb.append(";encrypt="+this.storeConfig.secureConnection);
    sb.append(";trustServerCertificate="+this.storeConfig.trustServerCertificate);
    sb.append(";connectRetryCount=10");
    return sb.toString();
  }  
  
  
	@Override
	public Connection getConnection() throws SQLException
	{
		if (connection == null)
		{
			try {
				connection = DriverManager.getConnection(
            this.getProtocolString() + ";databaseName="+storeConfig.catalog,
            storeConfig.userName,
            storeConfig.password
        );
				
				// Makes the server read date literals as year-month-day; a failure of this
				// statement is ignored and the connection is still used.
				Statement stmt = connection.createStatement();
				try 
				{
					stmt.execute("set dateformat YMD;");
				} catch (Exception e) {
					// Do nothing
				}
				
				connection.commit();
				return super.getConnection();
			}
			catch (SQLException e) {
        // Only a handshake failure with encryption off gets a second attempt; any other error, or
        // a handshake failure with encryption already on, is rethrown wrapped.
        if (e.getCause() instanceof SSLHandshakeException) {
          // Retry once with the encryption setting flipped
          if (this.storeConfig.secureConnection) {
            throw new SQLException(e);
          } else {
            // The new setting stays in storeConfig, so every later URL from getProtocolString also
            // asks for encryption.
            this.storeConfig.secureConnection = true;
          }
          // Its return value is not used; it sets the connection field, which the final return
          // below hands back.
          this.getConnectionRound2();
        } else {
          throw new SQLException(e);
        }
      }
		}
		return connection;
	}
	
	@Override
	public void clearStoreTable(String tableName) throws Exception
  {
    LogManager.logger.getLog().fine("Clearing Datatable: "+tableName);
    // First disable all constraints - MS SQL specific
    this.execStatement("ALTER TABLE "+tableName+" NOCHECK CONSTRAINT ALL");
    this.execStatement("DELETE FROM "+tableName);
    // Re-enable constraints
    this.execStatement("ALTER TABLE "+tableName+" WITH CHECK CHECK CONSTRAINT ALL");
    LogManager.logger.getLog().fine("Datatable: "+tableName+" cleared.");
  }
	
	/**
	 * Same steps as getConnection but without the handshake retry, so a second failure is thrown.
	 */
	private Connection getConnectionRound2() throws SQLException
  {
    if (connection == null)
    {
      try {
        connection = DriverManager.getConnection(
            this.getProtocolString() + ";databaseName="+storeConfig.catalog,
            storeConfig.userName,
            storeConfig.password
        );
        
        Statement stmt = connection.createStatement();
        try 
        {
          stmt.execute("set dateformat YMD;");
        } catch (Exception e) {
          // Do nothing
        }
        
        connection.commit();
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
		Connection connection = null;
		
		try
		{
			// The local variable hides the field, so the cached connection is left alone and the
			// caller owns the one returned.
			connection = DriverManager.getConnection(
					this.getProtocolString() + ";databaseName=",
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
			// Once a schema matches, the flag stays true and the query is skipped until
			// createDatabase resets it. The catalog is used as an upper-cased LIKE pattern, so
			// case is ignored and % or _ in the name act as wildcards.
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
