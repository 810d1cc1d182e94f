/*
 * Describes each supported database engine: whether it runs embedded, its display label, its JDBC
 * driver class, and flags for disabled status and secure connections. Numeric values follow
 * declaration order, and get maps such a number back to a constant.
 */
package components.common.store;

public enum DbEngineTypes {

	/**
	 * In the four-argument form the last flag is disabled, so Derby and H2 are marked disabled
	 * here.
	 */
	DerbyEmbedded(true, "embedded Derby Db", "org.apache.derby.jdbc.EmbeddedDriver", true),
	HSQLEmbedded(true, "embedded HSQL Db", "org.hsqldb.jdbc.JDBCDriver", false),
	MySql(false, "MySQL Db", "com.mysql.cj.jdbc.Driver", false),
	/**
	 * SQL Server requests a secure connection without trusting the server certificate.
	 */
	MsSql(false, "SQL Server Db", "com.microsoft.sqlserver.jdbc.SQLServerDriver", false, true, false),
	H2Embedded(true, "embedded H2 Db", "org.h2.Driver", true);

	private boolean embedded;
	private String driverName;
	private String displayName;
	private int value;
	private boolean disabled = false;
  boolean secureConnection = false;
  boolean trustServerCertificate = false;

	private DbEngineTypes(boolean embedded, String displayName, String driverName, boolean secureConnection, boolean trustServerCertificate, boolean disabled)
  {
    this.embedded = embedded;
    this.driverName = driverName;
    this.displayName = displayName;
    // Value equals declaration position, so reordering constants changes the stored numbers.
    this.value = ordinal();
    this.disabled = disabled;
    this.secureConnection = secureConnection;
    this.trustServerCertificate = trustServerCertificate;
  }

	/**
	 * Secure-connection and trust flags keep their false defaults.
	 */
	private DbEngineTypes(boolean embedded, String displayName, String driverName, boolean disabled)
	{
		this.embedded = embedded;
		this.driverName = driverName;
		this.displayName = displayName;
		this.value = ordinal();
		this.disabled = disabled;
	}

	public synchronized boolean isEmbedded() {
		return embedded;
	}

	public synchronized String getDriverName() {
		return driverName;
	}

	public synchronized String getDisplayName() {
		return displayName;
	}

	public synchronized boolean isDisabled() { return disabled; }

	public String getName()
	{
		return name();
	}

	public int getValue()
	{
		return this.value;
	}
	/**
	 * Linear scan: get(2) returns MySql, while get(5) or get(-1) returns null.
	 */
	public static DbEngineTypes get(int value)
	{
		for (DbEngineTypes l : DbEngineTypes.values())
		{
			if (l.value == value)
			{
				return l;
			}
		}
		return null;
	}

  public synchronized boolean isSecureConnection() {
    return secureConnection;
  }

  public synchronized boolean isTrustServerCertificate() {
    return trustServerCertificate;
  }


}
