package components.agent.handler;

import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.agent.store.AgentStore;
import components.base.exceptions.LoggedException;
import components.base.locking.ReadWriteLockList;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.common.Globals;
import components.common.backend.login.UserLogin;
import components.common.configuration.DatabaseConfig;
import components.common.contacts.Contact;
import components.common.mapper.StoreMapper;
import components.common.notifications.NotificationBase;
import components.common.notifications.NotificationQueue;
import components.common.notifications.NotificationTypes;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.common.store.DbEngineTypes;
import components.common.store.StoreIdManager;
import components.core.contacts.Client;
import components.core.contacts.Customer;
import components.core.contacts.LocationList;
import components.core.contacts.RecipientGroup;
import components.core.contacts.RecipientGroupList;
import components.core.contacts.RecipientList;
import components.core.device.Contract;
import components.core.device.CounterClearing;
import components.core.device.DeviceAlert;
import components.core.device.DeviceGroup;
import components.core.device.InputTray;
import components.core.device.NetworkDevice;
import components.core.device.OrderRun;
import components.core.device.OutputTray;
import components.core.device.PrintCounter;
import components.core.device.SupplyPart;
import components.core.device.TCounter;
import components.core.device.Toner;
import components.core.device.TonerChange;
import components.core.device.TonerChangeRequest;
import components.core.device.TonerLevel;
import components.core.device.TonerOrder;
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
import components.core.manager.ConfigManager;
import components.core.notifications.AgentNotificationBase;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Description: Agent Store Handler for one Agent <br>
 *
 */

public class StoreHandler implements IStoreHandler {

  protected String agentId;

  /**
   * Created in getNewInstance and set to null in finalize.
   */
  private AgentStore store;

  private DatabaseConfig databaseConfig;

  /**
   * Guarded by the synchronized accessors and set from the system config's max loading threads.
   */
  private int deviceLoadingThreads = 0;

  /**
   * Gets the Object Changelist of the Agent Store
   *
   * @return ObjectChangesList
   */
  @Override
  public ObjectChangesList getObjectChanges() {
    // Returns the store's own changelist field, so changes made through it act on the store's
    // list.
    return getStore().changelist;
  }

  /**
   * Finalizer for StoreHandler Instance
   */
  @Override
  protected void finalize() throws Throwable {
    // try a close first
    close();

    // set store to null
    store = null;

    // close() cannot throw past its own catch, so the store is always nulled and super.finalize
    // always reached.
    super.finalize();
  }

  /**
   * Gets the AgentStore from the StoreHandler
   */
  @Override
  public AgentStore getStore() {
    return store;
  }

  /**
   * Gets a new instance of the IStoreHandler for the given Agent
   *
   * @param agentId
   * @return IStoreHandler
   */
  public static IStoreHandler getNewInstance(String agentId) throws Exception {
    // All shorter overloads pass first = true, so they go through the startup maintenance path.
    // The Globals flags keep compaction and defragmentation from repeating.
    return getNewInstance(agentId,
                          null,
                          AgentManager.getInstance().getConfigHandler(agentId).getDatabaseConfig(),
                          true);
  }

  /**
   * Gets a new instance of the IStoreHandler for the given Agent and StoreIdManager
   *
   * @param agentId
   * @param idManager
   * @return IStoreHandler
   */
  public static IStoreHandler getNewInstance(String agentId, StoreIdManager idManager) throws Exception {
    return getNewInstance(agentId,
                          idManager,
                          AgentManager.getInstance().getConfigHandler(agentId).getDatabaseConfig(),
                          true);
  }

  /**
   * Gets a new instance of the IStoreHandler for the given Agent with schema
   *
   * @param agentId
   * @param databaseConfig
   * @return IStoreHandler
   */
  public static IStoreHandler getNewInstance(String agentId, DatabaseConfig databaseConfig) throws Exception {
    return getNewInstance(agentId, null, databaseConfig, true);
  }

  /**
   * Gets a new instance of the IStoreHandler for the given Agent with schema
   *
   * @param agentId
   * @param idManager
   * @param databaseConfig
   * @return IStoreHandler
   */
  public static IStoreHandler getNewInstance(String agentId,
                                             StoreIdManager idManager,
                                             DatabaseConfig databaseConfig,
                                             boolean first) throws Exception {

    // create instance
    StoreHandler instance = new StoreHandler();

    // set database config
    if(databaseConfig == null) {
      // A null config falls back to the agent's configured database config, read through
      // AgentManager.
      databaseConfig = AgentManager.getInstance().getConfigHandler(agentId).getDatabaseConfig();
    }
    // When first is true the order matters. Compaction runs first, then the id manager is set and
    // the database opened, then defragmentation runs. Last, on a server site the config is saved
    // if secureConnection changed. The secureConnection value is read before any of these steps,
    // so a change made by opening, compacting or defragmenting is detected by the comparison
    // afterwards.
    instance.databaseConfig = databaseConfig;

    // store agent id
    instance.agentId = agentId;

    // initialize store
    instance.store = new AgentStore(databaseConfig.getStoreConfig(), agentId);

    // get configured loading threads
    instance.setDeviceLoadingThreads(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getMaxLoadingThreads());

    // first instance also maintains the embedded database
    if(first) {
      // save store mode
      boolean isSecure = databaseConfig.getStoreConfig().secureConnection;

      // compact embedded databases on start up if wanted
      if((databaseConfig.isCompactOnStart() || instance.getStore().getDataStore().dbNeedsCompact()) && !Globals.isCompacted && !AgentManager.getInstance().isServerSite()) {
        // open database if not already opened
        if(instance.getStore().getDataStore().connection == null) {
          // compactDatabase needs an open connection. This early open passes no logger and runs
          // before the id manager is set. Globals.isCompacted is shared by all handlers, so only
          // the first handler compacts, and never on a server site.
          instance.getStore().openDatabase(null, first);
        }
        // compact database now
        instance.getStore().compactDatabase();
        // dont compact another time
        Globals.isCompacted = true;
      }

      // initialize store id manager
      if(idManager != null) {
        // Set before the main openDatabase call below. A null idManager leaves the store's id
        // manager untouched.
        instance.getStore().setIdManager(idManager);
      }
      // open database
      instance.getStore().openDatabase(LogManager.logger.getLog(), first);

      // defragment embedded database on start up if wanted
      if(databaseConfig.isDefragOnStart() && !Globals.isDefracted && !AgentManager.getInstance().isServerSite()) {

      // open database if not already opened
        if(instance.getStore().getDataStore().connection == null) {
          // Defragmentation also needs an open connection. Globals.isDefracted limits it to one
          // run for all handlers, and it is skipped on a server site.
          instance.getStore().openDatabase(null, first);
        }
        // rebuild database now
        instance.getStore().defragDatabase();
        // dont defrag another time
        Globals.isDefracted = true;
      }

      // check for changed store mode
      if(isSecure != databaseConfig.getStoreConfig().secureConnection && AgentManager.getInstance().isServerSite()) {
        // get config path
        String configPath = ConfigManager.getCurrentConfig().getConfigPath();
        // modified store mode, save configuration
        databaseConfig.save(configPath, true, false);
      }
    }
    else {
      // Instances created with first = false do no compaction, defragmentation or config save.
      // They only set the id manager and open the database.
      if(idManager != null) {
        instance.getStore().setIdManager(idManager);
      }
      // open database
      instance.getStore().openDatabase(LogManager.logger.getLog(), first);
    }

    return instance;

  }

  @Override
  public synchronized int getDeviceLoadingThreads() {
    return deviceLoadingThreads;
  }

  @Override
  public synchronized void setDeviceLoadingThreads(int deviceLoadingThreads) {
    this.deviceLoadingThreads = deviceLoadingThreads;
  }

  /**
   * Sets the autocommit flag for the store
   *
   * @param value
   * @throws Exception
   */
  public void setAutoCommit(boolean value) throws Exception {
    // Autocommit and transaction calls pass store exceptions through unwrapped, unlike the persist
    // and load wrappers.
    getStore().setAutoCommit(value);
  }

  /**
   * Gets the autocommit flag
   */
  public boolean isAutoCommit() throws Exception {
    return getStore().isAutoCommit();
  }

  /**
   * Shutsdown the store
   *
   * @throws Exception
   */
  public void shutdown() throws Exception {
    try {
      // Shutdown errors are swallowed, so callers never see a failure despite the throws clause.
      getStore().getDataStore().shutdownDb();
    } catch(Exception e) {
    }
  }

  /**
   * Closes the store
   *
   * @throws Exception
   */
  @Override
  public void close() throws Exception {
    try {
      // Close errors are swallowed. finalize relies on this so it can go on to null the store.
      getStore().closeDatabase();
    } catch(Exception e) {
    }
  }

  /**
   * Commits the pending transaction
   *
   * @throws Exception
   */
  public void commitTransaction() throws Exception {
    // commit
    getStore().commitTransaction();
  }

  /**
   * Rolls back the pending transaction
   *
   * @throws Exception
   */
  public void rollbackTransaction() throws Exception {
    // rollback
    getStore().rollbackTransaction();
  }

  /**
   * Gets a statement on the store
   *
   * @param writeable
   * @return
   * @throws Exception
   */
  public Statement getStatement(boolean writeable) throws Exception {

    return getStore().getStatement(writeable);
  }

  /**
   * Gets a resultSet with given statement on the store
   *
   * @param sql
   * @param writeable
   * @return
   * @throws Exception
   */
  @Override
  public ResultSet getResultSet(String sql,
                                boolean writeable) throws Exception {

    return getStore().getResultSet(sql, writeable);
  }

  /**
   * Refreshes the store ids from stores snapshot
   * 
   * @throws Exception
   */
  @Override
  public void refreshStoreIds() throws Exception {
    getStore().refreshStoreIds(null);
  }

  /**
   * Copys the AgentStore files from one source AgentStore to the target Agent Store without closing both agent database files
   *
   * @param source
   * @param target
   * @param logger
   * @throws Exception
   */
  public static void copyStoreFiles(AgentStore source,
                                    AgentStore target,
                                    Logger logger) throws Exception {

    // set logger
    if(logger == null) {
      logger = LogManager.logger.getLog();
    }

    logger.info("Copying Agent Store Files for Agent: " + target.agentId + " from: " + source.getDataStore().storeConfig.path + source.getDataStore().embeddedPath + " to: " + target.getDataStore().storeConfig.path + target.getDataStore().embeddedPath);

    // truncate (delete) all store files
    PathUtils.createDirectory(target.getDataStore().storeConfig.path + target.getDataStore().embeddedPath);
    // The target's embedded directory is created if missing. Every db*.* file in it is removed
    // before the copy, so files from the old database do not remain beside the copied ones. Paths
    // are built by plain concatenation of storeConfig.path and embeddedPath.
    FileUtils.deletWildcard(target.getDataStore().storeConfig.path + target.getDataStore().embeddedPath, "db*.*");

    // copy all database files from source to target without closing target database
    FileUtils.copy(source.getDataStore().storeConfig.path + source.getDataStore().embeddedPath, target.getDataStore().storeConfig.path + target.getDataStore().embeddedPath, false);
  }

  /**
   * Copys the AgentStore from a source AgentStore to the target Agent Store without closing both agent database files
   *
   * @param source
   * @param target
   * @param copyObjectChanges
   * @param logger
   * @throws Exception
   */
  public static void copyStore(AgentStore source,
                               AgentStore target,
                               boolean copyObjectChanges,
                               Logger logger) throws Exception {

    copyStore(source, target, null, copyObjectChanges, logger);
  }

  /**
   * Renames the AgentStore Schema in the given source AgentStore to the target name without closing the Agent database
   *
   * @param source
   * @param name
   * @throws Exception
   */
  public static void renameSchema(AgentStore source, String name) throws Exception {

    // The current catalog is upper-cased because HSQLDB folds unquoted identifiers to upper case.
    // The new name is inserted unquoted, so it is folded the same way.
    String sql = String.format("ALTER SCHEMA %s RENAME TO %s;", source.getDataStore().storeConfig.catalog.toUpperCase(), name);
    source.execStatement(sql);
  }

  /**
   * Cleans up the HSQL Schemas in the given source AgentStore, keeping only the schema with the given name
   *
   * @param source
   * @param name
   * @throws Exception
   */
  public static void cleanupHSQLSchemas(AgentStore source, String name) throws Exception {

    List<String> schemas = source.getDataStore().getDbSchemas();
    for(String schema : schemas) {
      // Comparison ignores case, so it matches the folded schema names. Every listed schema with a
      // different name is dropped, and a name matching none drops them all.
      if(!schema.equalsIgnoreCase(name)) {
        source.getDataStore().dropDbSchema(schema);
      }
    }
  }
  
  /**
   * Backup / Drop of OrderTable scripted way
   * 
   * @param source
   * @param target
   * @param logger
   * @throws Exception
   */
  public static void backupOrderTableScript( AgentStore source, AgentStore target, Logger logger ) throws Exception {
    
    String sourceTable = "tonerorders";
    String targetTable = "tonerorders_bak";
    
    
    String sql = "";
    
    // set logger
    if(logger == null) {
      logger = LogManager.logger.getLog();
    }
    
    logger.info("Creating backupcopy of Table: " + sourceTable + " for Agent: " + source.agentId);
    
    // backup tonerorders table
    sql = "DROP TABLE " + targetTable + " IF EXISTS;";
    // The backup table is rebuilt in the source from the current tonerorders rows before anything
    // is exported.
    source.execStatement(sql);
    sql = "CREATE TABLE " + targetTable + " AS (SELECT * FROM " + sourceTable + ") WITH DATA;";
    source.execStatement(sql);
    
    // export tonerorders table for import into target partition
    sql = String.format("PERFORM EXPORT SCRIPT FOR TABLE %s DATA WITH COLUMN NAMES TO '%s';", targetTable, target.getDataStore().storeConfig.path + "tonerorders" );
    // HSQLDB writes the backup rows as statements to a file named tonerorders directly under the
    // target's storeConfig.path, not under embeddedPath.
    source.execStatement(sql);
    
    // drop backup table on target
    sql = "DROP TABLE " + targetTable + " IF EXISTS;";
    target.execStatement(sql);
    
    // create empty backup table on target
    sql = "CREATE TABLE " + targetTable + " AS (SELECT * FROM " + sourceTable + ") WITH NO DATA;";
    // WITH NO DATA takes the column layout from the target's own tonerorders. The target must
    // already have that table, and its columns must match the exported ones for the replayed
    // statements to fit.
    target.execStatement(sql);
    
    // read statements from export file, exec them on target to fill backuptable for restore afterwards
    InputStream ddlStream = new FileInputStream(target.getDataStore().storeConfig.path + "tonerorders");
    // The export file is read as one statement per line. Each line is trimmed and executed on the
    // target in file order.
    BufferedReader r = new BufferedReader(new InputStreamReader(ddlStream));
    sql = r.readLine();
    while(sql != null) {
      // exec statement on backupTable
      target.execStatement(sql.trim());
      sql = r.readLine();
    }
    r.close();
    ddlStream.close();
  }
  
  /**
   * Backup of OrderTable 
   * 
   * @param target
   * @param logger
   * @throws Exception
   */
  public static void backupOrderTable( AgentStore target, Logger logger ) throws Exception {
    
    String sourceTable = "tonerorders";
    String targetTable = "tonerorders_bak";
    
    
    String sql = "";
    
    // set logger
    if(logger == null) {
      logger = LogManager.logger.getLog();
    }
    
    logger.info("Creating backupcopy of Table: " + sourceTable + " for Agent: " + target.agentId);
    
    // backup tonerorders table
    if(target.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded)  {
      // optimize hsql operations
      target.execStatement("SET FILES LOG FALSE");
      // For HSQL the redo log is switched off, writes are delayed and the row cache is set to 0
      // while the bulk statement runs. The finally block restores all three whether or not the
      // statement succeeds.
      target.execStatement("SET FILES WRITE DELAY TRUE");
      target.execStatement("SET FILES CACHE ROWS 0");
      // Commit before the bulk statement. For HSQL the sql built below holds the DROP and the
      // CREATE together and is run by a single execStatement call.
      target.getDataStore().connection.commit();
       // drop target table
      sql = "DROP TABLE " + targetTable + " IF EXISTS;";
      // create target table
      sql += "CREATE TABLE " + targetTable + " AS (SELECT * FROM " + sourceTable + ") WITH DATA;";      
    }
    else if(target.getDataStore().dbEngineType == DbEngineTypes.MsSql || target.getDataStore().dbEngineType == DbEngineTypes.MySql ) {
      // drop target table
      sql = "DROP TABLE " + targetTable + ";";
      // For MsSql and MySql the DROP has no IF EXISTS. It runs on its own so that the error for a
      // missing table can be swallowed.
      try {
        target.getDataStore().execStatement(sql);
      } catch( Exception e ) {
        // table may not exist
      }
      // SELECT INTO creates the backup table and copies the rows in one statement.
      sql = "SELECT * INTO " + targetTable + " FROM " + sourceTable + ";";
    }
      
    try {
      target.execStatement(sql);
    } finally {
      if(target.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded)  {
        // reset hsql file settings
        target.execStatement("SET FILES LOG TRUE");

        target.execStatement("SET FILES WRITE DELAY FALSE");

        // The cache size is restored from the data store's configured cachedRows, not from the
        // value in force before the call.
        target.execStatement("SET FILES CACHE ROWS " + target.getDataStore().cachedRows);

        target.getDataStore().connection.commit();
      }
    }
  }
  
  /**
   * Drop of OrderBackupTable 
   * 
   * @param target
   * @param logger
   * @throws Exception
   */
  public static void dropBackupOrderTable( AgentStore target, Logger logger ) throws Exception {
    
    String sourceTable = "tonerorders";
    String targetTable = "tonerorders_bak";

    
    String sql = "";
    
    // set logger
    if(logger == null) {
      logger = LogManager.logger.getLog();
    }
    
    logger.info("Dropping backupcopy of Table: " + sourceTable + " for Agent: " + target.agentId);
    
    if(target.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded)  {
      // optimize hsql operations
      target.execStatement("SET FILES LOG FALSE");
      target.execStatement("SET FILES WRITE DELAY TRUE");
      target.execStatement("SET FILES CACHE ROWS 0");
      target.getDataStore().connection.commit();
       // drop target table
      sql = "DROP TABLE " + targetTable + " IF EXISTS;";
    }
    else if(target.getDataStore().dbEngineType == DbEngineTypes.MsSql || target.getDataStore().dbEngineType == DbEngineTypes.MySql ) {
      // drop target table
      sql = "DROP TABLE " + targetTable + ";";
    }
      
    try {
      // Any drop failure is ignored, including a missing table on MsSql or MySql, and the HSQL
      // settings are still restored.
      target.execStatement(sql);
    } catch( Exception e ) {
      // ignore
    } finally {
      if(target.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded)  {
        // reset hsql file settings
        target.execStatement("SET FILES LOG TRUE");
        target.execStatement("SET FILES WRITE DELAY FALSE");
        target.execStatement("SET FILES CACHE ROWS " + target.getDataStore().cachedRows);
        target.getDataStore().connection.commit();
      }
    }
  }
  
  /**
   * Restore of OrderStates from BackupTable
   * 
   * @param target
   * @param logger
   * @throws Exception
   */
  public static void restoreOrderStates( AgentStore target, Logger logger ) throws Exception {
    
    // backupOrderTable fills tonerorders_bak, this method reads it and dropBackupOrderTable
    // removes it. All three use the same hard-coded table name.
    String targetTable = "tonerorders_bak";
    
    
    String sql = "";
    
    // set logger
    if(logger == null) {
      logger = LogManager.logger.getLog();
    }
    
    logger.info("Restoring OrderStates from Table: " + targetTable + " for Agent: " + target.agentId);
    
    // merge back orderstates
    if(target.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded)  {
      // optimize hsql operations
      target.execStatement("SET FILES LOG FALSE");
      target.execStatement("SET FILES WRITE DELAY TRUE");
      target.execStatement("SET FILES CACHE ROWS 0");
      target.getDataStore().connection.commit();
       // restore orderstates
      sql = "MERGE INTO tonerorders USING tonerorders_bak ON tonerorders.deviceId = tonerorders_bak.deviceId AND tonerorders.tonerId = tonerorders_bak.tonerId AND tonerorders.tonerorderId = tonerorders_bak.tonerorderId WHEN MATCHED THEN UPDATE SET tonerorders.tonerOrderPushed = tonerorders_bak.tonerOrderPushed, tonerorders.tonerOrderPushedDate = tonerorders_bak.tonerOrderPushedDate, tonerorders.erpHandled = tonerorders_bak.erpHandled, tonerorders.externalOrderId = tonerorders_bak.externalOrderId, tonerorders.orderRemark = tonerorders_bak.orderRemark, tonerorders.packageSend = tonerorders_bak.packageSend, tonerorders.packageSendDate = tonerorders_bak.packageSendDate, tonerorders.packageNo = tonerorders_bak.packageNo, tonerorders.trackingLink = tonerorders_bak.trackingLink, tonerorders.transportProvider = tonerorders_bak.transportProvider, tonerorders.deliveryState = tonerorders_bak.deliveryState, tonerorders.deliveryDate = tonerorders_bak.deliveryDate, tonerorders.deliveryPerson = tonerorders_bak.deliveryPerson";
    }
    else if(target.getDataStore().dbEngineType == DbEngineTypes.MsSql) {
      // MsSql form: UPDATE with a FROM clause joining the backup table, using the same three key
      // columns as the MERGE.
      sql = "UPDATE tonerorders SET "
      + "tonerorders.tonerOrderPushed = tonerorders_bak.tonerOrderPushed, "
      + "tonerorders.tonerOrderPushedDate = tonerorders_bak.tonerOrderPushedDate, "
      + "tonerorders.erpHandled = tonerorders_bak.erpHandled, "
      + "tonerorders.externalOrderId = tonerorders_bak.externalOrderId, "
      + "tonerorders.orderRemark = tonerorders_bak.orderRemark, "
      + "tonerorders.packageSend = tonerorders_bak.packageSend, "
      + "tonerorders.packageSendDate = tonerorders_bak.packageSendDate, "
      + "tonerorders.packageNo = tonerorders_bak.packageNo, "
      + "tonerorders.trackingLink = tonerorders_bak.trackingLink, "
      + "tonerorders.transportProvider = tonerorders_bak.transportProvider, "
      + "tonerorders.deliveryState = tonerorders_bak.deliveryState, "
      + "tonerorders.deliveryDate = tonerorders_bak.deliveryDate, "
      + "tonerorders.deliveryPerson = tonerorders_bak.deliveryPerson "
      + "FROM tonerorders_bak INNER JOIN tonerorders ON tonerorders.deviceId = tonerorders_bak.deviceId AND tonerorders.tonerId = tonerorders_bak.tonerId AND tonerorders.tonerorderId = tonerorders_bak.tonerorderId";
    }
    else if(target.getDataStore().dbEngineType == DbEngineTypes.MySql) {
      // MySql form: a multi-table UPDATE whose join carries the same three key columns.
      sql = "UPDATE tonerorders INNER JOIN tonerorders_bak ON tonerorders.deviceId = tonerorders_bak.deviceId AND tonerorders.tonerId = tonerorders_bak.tonerId AND tonerorders.tonerorderId = tonerorders_bak.tonerorderId SET "
          + "tonerorders.tonerOrderPushed = tonerorders_bak.tonerOrderPushed, "
          + "tonerorders.tonerOrderPushedDate = tonerorders_bak.tonerOrderPushedDate, "
          + "tonerorders.erpHandled = tonerorders_bak.erpHandled, "
          + "tonerorders.externalOrderId = tonerorders_bak.externalOrderId, "
          + "tonerorders.orderRemark = tonerorders_bak.orderRemark, "
          + "tonerorders.packageSend = tonerorders_bak.packageSend, "
          + "tonerorders.packageSendDate = tonerorders_bak.packageSendDate, "
          + "tonerorders.packageNo = tonerorders_bak.packageNo, "
          + "tonerorders.trackingLink = tonerorders_bak.trackingLink, "
          + "tonerorders.transportProvider = tonerorders_bak.transportProvider, "
          + "tonerorders.deliveryState = tonerorders_bak.deliveryState, "
          + "tonerorders.deliveryDate = tonerorders_bak.deliveryDate, "
          + "tonerorders.deliveryPerson = tonerorders_bak.deliveryPerson";
    }
    
    try {
      // Copies back only the thirteen order-state columns, from tonerOrderPushed to
      // deliveryPerson. It matches rows on deviceId, tonerId and tonerorderId in both tables. Live
      // rows without a backup match keep their values. Backup rows without a live row are not
      // inserted, since the HSQL MERGE has only a WHEN MATCHED branch. tonerorders_bak must exist,
      // as created by backupOrderTable.
      target.execStatement(sql);
    } finally {
      if(target.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded)  {
        // reset hsql file settings
        target.execStatement("SET FILES LOG TRUE");
        target.execStatement("SET FILES WRITE DELAY FALSE");
        target.execStatement("SET FILES CACHE ROWS " + target.getDataStore().cachedRows);
        target.getDataStore().connection.commit();
      }
    }
  }
  
  /**
   * Copys the AgentStore from a source AgentStore to the target Agent Store without closing both agent database files
   * if a given filter is applied, only items within filter are copied
   *
   * @param source
   * @param target
   * @param filter
   * @param copyObjectChanges
   * @param logger
   * @throws Exception
   */
  public static void copyStore(AgentStore source,
                               AgentStore target,
                               String filter,
                               boolean copyObjectChanges,
                               Logger logger) throws Exception {

    // set logger
    if(logger == null) {
      logger = LogManager.logger.getLog();
    }

    logger.info("Copying Agent Store for Agent: " + target.agentId);

    // hsql target database settings for import
    if(target.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded) {
      // turn off log
      target.execStatement("SET FILES LOG FALSE");
      // set write delay flag
      target.execStatement("SET FILES WRITE DELAY TRUE");
      // set cachedRows to 0
      target.execStatement("SET FILES CACHE ROWS 0");
      // always commit changes
      target.getDataStore().connection.commit();
    }
    else if (target.getDataStore().dbEngineType == DbEngineTypes.H2Embedded) {
      
    }

    // Tables are copied in this fixed order, each with the same filter. A failure stops the
    // remaining tables, but the finally block still restores the HSQL settings. For H2 no settings
    // are changed before or after.
    try {
      // copy device tables
      source.copyTableToStore("devices", target, filter, logger);
      source.copyTableToStore("toners", target, filter, logger);
      source.copyTableToStore("tonerlevels", target, filter, logger);
      source.copyTableToStore("tonerchanges", target, filter, logger);
      source.copyTableToStore("tonerorders", target, filter, logger);
      source.copyTableToStore("orderruns", target, filter, logger);
      source.copyTableToStore("changerequests", target, filter, logger);
      source.copyTableToStore("counters", target, filter, logger);
      source.copyTableToStore("tcounters", target, filter, logger);
      source.copyTableToStore("tcounternames", target, filter, logger);
      source.copyTableToStore("colorlevelcounters", target, filter, logger);
      source.copyTableToStore("counterclearings", target, filter, logger);
      source.copyTableToStore("console", target, filter, logger);
      source.copyTableToStore("outputtrays", target, filter, logger);
      source.copyTableToStore("inputtrays", target, filter, logger);
      source.copyTableToStore("covers", target, filter, logger);
      source.copyTableToStore("alerts", target, filter, logger);
      source.copyTableToStore("devicegroups", target, filter, logger);
      source.copyTableToStore("groupipranges", target, filter, logger);
      source.copyTableToStore("contracts", target, filter, logger);
      // copy contact tables
      source.copyTableToStore("contacts", target, filter, logger);
      source.copyTableToStore("userlogins", target, filter, logger);
      // copy recipient groups
      source.copyTableToStore("recipientgroups", target, filter, logger);
      source.copyTableToStore("groupcontacts", target, filter, logger);
      // copy notification tables
      source.copyTableToStore("usergroups", target, filter, logger);
      source.copyTableToStore("notifications", target, filter, logger);
      // copy parts table
      source.copyTableToStore("parts", target, filter, logger);
      // copy increased tonerlevels
      source.copyTableToStore("inctonerlevels", target, filter, logger);
      // copy objectchanges
      if(copyObjectChanges) {
        // Object changes are the only optional table. They are copied only on request.
        source.copyTableToStore("objectchanges", target, filter, logger);
      }
      // copy tickets
      source.copyTableToStore("tickets", target, filter, logger);
      // copy events
      source.copyTableToStore("events", target, filter, logger);
    }
    finally {
      if(target.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded) {
        // reset hsql file settings
        target.execStatement("SET FILES LOG TRUE");

        target.execStatement("SET FILES WRITE DELAY FALSE");

        // After the settings are restored, a CHECKPOINT and a commit follow so the bulk-loaded
        // data is written out.
        target.execStatement("SET FILES CACHE ROWS " + target.getDataStore().cachedRows);
        // rebalance files
        target.execStatement("CHECKPOINT");
        // always commit changes
        target.getDataStore().connection.commit();
      }
      else if(target.getDataStore().dbEngineType == DbEngineTypes.H2Embedded) {
        
      }
    }
  }

  /**
   * Clears the AgentStore
   *
   * @param target
   * @param logger
   * @throws Exception
   */
  public static void clearStore(AgentStore target,
                                Logger logger) throws Exception {

    // set logger
    if(logger != null) {
      logger.info("Clearing Agent Store for Agent: " + target.agentId);
    }
    else {
      LogManager.logger.getLog().info("Clearing Agent Store for Agent: " + target.agentId);
    }

    // disable autocommit while clearing
    target.setAutoCommit(false);
    // hsql disable logging
    if(target.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded) {
      // turn off log
      target.execStatement("SET FILES LOG FALSE");
      // set write delay flag
      target.execStatement("SET FILES WRITE DELAY TRUE");
      // set cachedRows to 0
      target.execStatement("SET FILES CACHE ROWS 0");
      // always commit changes
      target.getDataStore().connection.commit();
    }

    // Clears the same tables in the same order as copyStore, except that objectchanges is always
    // cleared here. Autocommit stays off for the whole run.
    try {
      // delete store tables
      target.getDataStore().clearStoreTable("devices");
      target.getDataStore().clearStoreTable("toners");
      target.getDataStore().clearStoreTable("tonerlevels");
      target.getDataStore().clearStoreTable("tonerchanges");
      target.getDataStore().clearStoreTable("tonerorders");
      target.getDataStore().clearStoreTable("orderruns");
      target.getDataStore().clearStoreTable("changerequests");
      target.getDataStore().clearStoreTable("counters");
      target.getDataStore().clearStoreTable("tcounters");
      target.getDataStore().clearStoreTable("tcounternames");
      target.getDataStore().clearStoreTable("colorlevelcounters");
      target.getDataStore().clearStoreTable("counterclearings");
      target.getDataStore().clearStoreTable("console");
      target.getDataStore().clearStoreTable("outputtrays");
      target.getDataStore().clearStoreTable("inputtrays");
      target.getDataStore().clearStoreTable("covers");
      target.getDataStore().clearStoreTable("alerts");
      target.getDataStore().clearStoreTable("devicegroups");
      target.getDataStore().clearStoreTable("groupipranges");
      target.getDataStore().clearStoreTable("contracts");
      target.getDataStore().clearStoreTable("contacts");
      target.getDataStore().clearStoreTable("userlogins");
      // clear recipient groups
      target.getDataStore().clearStoreTable("recipientgroups");
      target.getDataStore().clearStoreTable("groupcontacts");
      target.getDataStore().clearStoreTable("usergroups");
      target.getDataStore().clearStoreTable("notifications");
      target.getDataStore().clearStoreTable("parts");
      target.getDataStore().clearStoreTable("inctonerlevels");
      target.getDataStore().clearStoreTable("objectchanges");
      target.getDataStore().clearStoreTable("tickets");
      target.getDataStore().clearStoreTable("events");
    } finally {
      // The finally block always switches autocommit back on, whatever it was before clearStore
      // was called.
      if(target.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded) {
        // reset hsql file settings
        target.execStatement("SET FILES LOG TRUE");

        target.execStatement("SET FILES WRITE DELAY FALSE");

        target.execStatement("SET FILES CACHE ROWS " + target.getDataStore().cachedRows);

        // rebalance files
        target.execStatement("CHECKPOINT");

        // always commit changes
        target.getDataStore().connection.commit();
      }
      // re-enable autocommit
      target.setAutoCommit(true);
    }
  }

  /**
   * Persists the given networkDevices and all of their
   * elements
   *
   * @param devices
   */
  @Override
  public void persistDevicesFull(DeviceList devices) throws Exception {
    // persistDeviceFull rethrows on a device-level failure, so one failing device stops the loop.
    // Devices saved before it stay saved.
    for(NetworkDevice device : devices) {
      persistDeviceFull(device);
    }
  }

  /**
   * Persists an given networkDevice and all of its
   * elements
   *
   * @param device
   */
  @Override
  public void persistDeviceFull(NetworkDevice device) throws Exception {
    // Each part below has its own try, so a failing part is reported and the rest are still saved.
    // Only a failure saving the device row, or one escaping a handler, reaches the outer catch and
    // is rethrown as LoggedException.
    try {
      // store device
      getStore().persistDevice(device);
      // store contract
      try {
        getStore().persistDeviceContract(device);
      }
      catch(Exception e) {
        AgentErrorHandler.handleException(e, device);
        AgentErrorHandler.logError("Failed to save Contract.", device);
      }
      // store toners
      try {
        getStore().persistDeviceToner(device);
      }
      catch(Exception e) {
        AgentErrorHandler.handleException(e, device);
        AgentErrorHandler.logError("Failed to save Toners.", device);
      }
      // store tonerlevels
      try {
        getStore().persistDeviceTonerLevels(device);
      }
      catch(Exception e) {
        AgentErrorHandler.handleException(e, device);
        AgentErrorHandler.logError("Failed to save Toner Levels.", device);
      }
      // store inconsistence tonerlevels
      try {
        getStore().persistDeviceIncTonerLevels(device);
      }
      catch(Exception e) {
        AgentErrorHandler.handleException(e, device);
        AgentErrorHandler.logError("Failed to save inconsitence Toner Levels.", device);
      }
      // store counters
      try {
        getStore().persistDeviceCounters(device);
      }
      catch(Exception e) {
        AgentErrorHandler.handleException(e, device);
        AgentErrorHandler.logError("Failed to save Counters.", device);
      }
      // store inputtrays
      try {
        getStore().persistDeviceInputTrays(device);
      }
      catch(Exception e) {
        AgentErrorHandler.handleException(e, device);
        AgentErrorHandler.logError("Failed to save Input Trays.", device);
      }
      // store outputtrays
      try {
        getStore().persistDeviceOutputTrays(device);
      }
      catch(Exception e) {
        AgentErrorHandler.handleException(e, device);
        AgentErrorHandler.logError("Failed to save Output Trays.", device);
      }
      // store covers
      try {
        getStore().persistDeviceCovers(device);
      }
      catch(Exception e) {
        AgentErrorHandler.handleException(e, device);
        AgentErrorHandler.logError("Failed to save Covers.", device);
      }
      // store console
      try {
        getStore().persistDeviceConsole(device);
      }
      catch(Exception e) {
        AgentErrorHandler.handleException(e, device);
        AgentErrorHandler.logError("Failed to save Console.", device);
      }
      // store alerts
      try {
        // persistAlerts already reports its failure through handleException before rethrowing, so
        // this catch only logs.
        persistAlerts(device, true);
      }
      catch(Exception e) {
        AgentErrorHandler.logError("Failed to save Alerts.", device);
      }
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      AgentErrorHandler.logError("Failed to save Device.", device);
      throw new LoggedException(e);
    }
  }

  /**
   * Persists a DeviceList
   *
   * @param devices
   */
  public void persistDevices(DeviceList devices) throws Exception {

    for(NetworkDevice device : devices) {
      persistDevice(device);
    }
  }

  /**
  * Deletes an given networkDevice and all of its
  * elements
  *
  * @param device
  * @param userName
  */
  @Override
  public void deleteDevice(NetworkDevice device, String userName) throws Exception {
    try {
      // delete device
      getStore().deleteDevice(device);
      // Logged only after the store deletion succeeded. The device appears as ipAddress/deviceId.
      LogManager.logger.getLog().info(String.format("Device: %s for Agent: %s deleted by User: %s", device.ipAddress + "/" + device.deviceId, agentId, userName));
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Deletes an given part
  *
  * @param part
  */
  @Override
  public void deletePart(SupplyPart part) throws Exception {
    try {
      // delete part
      getStore().deletePart(part);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists the DeviceTree structure of an given networkDevice
  *
  * @param device
  */
  @Override
  public void persistDevice(NetworkDevice device) throws Exception {
    // Like most methods below, failures are reported through AgentErrorHandler, with the device
    // when one is at hand, and rethrown wrapped in LoggedException.
    try {
      // store device itself
      getStore().persistDevice(device);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists a Ticket
  *
  * @param ticket
  * @param force
  */
  @Override
  public void persistTicket(Ticket ticket, boolean force) throws Exception {
    try {
      // store ticket itself
      getStore().persistTicket(ticket, force);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists the toners of an given networkDevices printdevice
  *
  * @param device
  */
  @Override
  public void persistToners(NetworkDevice device) throws Exception {
    try {
      getStore().persistDeviceToner(device);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists an given toner of an given networkDevices printdevice
  *
  * @param device
  * @param toner
  */
  @Override
  public void persistToner(NetworkDevice device, Toner toner) throws Exception {
    try {
      getStore().persistToner(device, toner);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists the TonerLevelSet of an given networkDevice
  *
  * @param device
  */
  @Override
  public void persistTonerLevels(NetworkDevice device) throws Exception {
    try {
      getStore().persistDeviceTonerLevels(device);
      // Normal and inconsistent toner levels are saved together. A failure in the first means the
      // second is not attempted.
      getStore().persistDeviceIncTonerLevels(device);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists the last TonerLevels of an given networkDevice
  *
  * @param device
  */
  @Override
  public void persistLastTonerLevels(NetworkDevice device) throws Exception {
    try {
      getStore().persistDeviceLastTonerLevels(device);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists a TonerLevel of an given networkDevice
  *
  * @param device
  * @param toner
  * @param level
  */
  @Override
  public void persistTonerLevel(NetworkDevice device, Toner toner, TonerLevel level) throws Exception {
    try {
      getStore().persistTonerLevel(device, toner, level);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists a TonerIncLevel of an given networkDevice
  *
  * @param device
  * @param toner
  * @param level
  */
  public void persistTonerIncLevel(NetworkDevice device, Toner toner, TonerLevel level) throws Exception {
    try {
      getStore().persistTonerIncLevel(device, toner, level);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists a list of TonerIncLevels
  *
  * @param tonerLevels
  */
  @Override
  public void persistTonerIncLevels(TonerLevelList tonerLevels) throws Exception {
    try {
      // The first failing level stops the loop. Levels saved before it are not undone here.
      for(TonerLevel level : tonerLevels) {
        getStore().persistTonerIncLevel(level);
      }
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists the TonerChangeSet of an given networkDevice
  *
  * @param device
  */
  @Override
  public void persistTonerChanges(NetworkDevice device) throws Exception {
    try {
      getStore().persistDeviceTonerChanges(device);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists a TonerChange of an given networkDevice
  *
  * @param device
  * @param tonerChange
  */
  @Override
  public void persistTonerChange(NetworkDevice device, TonerChange tonerChange) throws Exception {
    try {
      getStore().persistTonerChange(device, tonerChange);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists the TonerChangeRequests of an given networkDevice
  *
  * @param device
  */
  public void persistTonerChangeRequests(NetworkDevice device) throws Exception {
    try {
      getStore().persistDeviceTonerChangeRequests(device);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists a TonerChangeRequest of an given networkDevice
  *
  * @param device
  * @param changeRequest
  */
  @Override
  public void persistTonerChangeRequest(NetworkDevice device, TonerChangeRequest changeRequest) throws Exception {
    try {
      getStore().persistTonerChangeRequest(device, changeRequest);
    } catch( Exception e ) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists the TonerOrderSet of an given networkDevice
  *
  * @param device
  */
  @Override
  public void persistTonerOrders(NetworkDevice device) throws Exception {
    try {
      getStore().persistDeviceTonerOrders(device);
    } catch( Exception e ) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists a TonerOrder of an given networkDevice
  *
  * @param device
  * @param tonerOrder
  */
  @Override
  public void persistTonerOrder(NetworkDevice device, TonerOrder tonerOrder) throws Exception {
    try {
      getStore().persistTonerOrder(device, tonerOrder);
    } catch( Exception e ) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists a TonerOrder
  *
  * @param tonerOrder
  * @param force
  */
  @Override
  public void persistTonerOrder(TonerOrder tonerOrder, boolean force) throws Exception {
    try {
      getStore().persistTonerOrder(tonerOrder,force);
    } catch( Exception e ) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists an OrderRun
  *
  * @param orderRun
  */
  @Override
  public void persistOrderRun(OrderRun orderRun) throws Exception {
    try {
      // store orderRun itself
      getStore().persistOrderRun(orderRun);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists OrderRuns for a System
  *
  * @param orderRuns
  */
  @Override
  public void persistOrderRuns(OrderRunList orderRuns) throws Exception {
    try {
      // The first failing run stops the loop.
      for(OrderRun orderRun : orderRuns) {
        // store orderRun
        getStore().persistOrderRun(orderRun);
      }
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists PrintCounterList of an given networkDevice printdevice
  *
  * @param device
  */
  @Override
  public void persistCounters(NetworkDevice device) throws Exception {
    try {
      getStore().persistDeviceCounters(device);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists the last PrintCounters of an given networkDevice printdevice
  *
  * @param device
  */
  @Override
  public void persistLastCounters(NetworkDevice device) throws Exception {
    try {
      getStore().persistLastDeviceCounters(device);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists console of an given networkDevice printdevice
  *
  * @param device
  */
  @Override
  public void persistConsole(NetworkDevice device) throws Exception {
    try {
      getStore().persistDeviceConsole(device);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists the given PrintCounterList
  *
  * @param counters
  */
  @Override
  public void persistCounters(PrintCounterList counters) throws Exception {
    try {
      getStore().persistCounters(counters);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists the InputTrayList of an given networkDevice
  *
  * @param device
  */
  @Override
  public void persistInputTrays(NetworkDevice device) throws Exception {
    try {
      getStore().persistDeviceInputTrays(device);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists the OutputTrayList of an given networkDevices printdevice
  *
  * @param device
  */
  @Override
  public void persistOutputTrays(NetworkDevice device) throws Exception {
    try {
      getStore().persistDeviceOutputTrays(device);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists the Device covers for a given device
  *
  * @param device
  */
  @Override
  public void persistCovers(NetworkDevice device) throws Exception {
    try {
      getStore().persistDeviceCovers(device);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists a Device alert for a given device
  *
  * @param device
  * @param alert
  */
  @Override
  public void persistAlert(NetworkDevice device, DeviceAlert alert) throws Exception {
    try {
      getStore().persistAlert(device, alert);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists the Device alerts for a given device
  *
  * @param device
  * @param clear
  */
  @Override
  public void persistAlerts(NetworkDevice device, boolean clear) throws Exception {
    // The write lock is taken only when cleared alerts are removed. locked records whether it was
    // acquired, so the finally block never releases a lock it does not hold.
    boolean locked = false;
    try {
      // Alerts are persisted before cleared ones are removed from memory, so the cleared state
      // reaches the store first. This write happens without the device write lock.
      getStore().persistDeviceAlerts(device);
      // remove cleared alerts
      if(clear) {
        device.getWriteLock();
        locked = true;
        device.printDevice.alerts.cleanCleared();
      }
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    } finally {
      if(locked) {
        device.releaseWriteLock();
      }
    }
  }

  /**
  * Loads the DeviceList from the stores device list using given filter
  *
  * @param devices
  * @param filter
  */
  public void loadDevices(DeviceList devices, String filter) throws Exception {

    // Devices must be loaded first, since every later step works on the devices in the list. The
    // reach calculation base reads calcNLastChanges from the SNMP config, and -1 skips it. The
    // first failing step ends the load with LoggedException.
    try {
      // load filtered devices
      getStore().loadDevices(devices, filter, null, 0, 0);
      // load device counterset
      this.loadCounterSets(devices);
      // load device tonerlevelset
      this.loadTonerLevelSets(devices);
      // load device tonerchanges
      this.loadTonerChangeSets(devices);
      // calculate calculation base
      this.loadTonerReachCalculationBase(devices, AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getCalcNLastChanges());
      // load device tonerchangerequests
      this.loadTonerChangeRequestSets(devices);
      // load device tonerorders
      this.loadTonerOrderSets(devices);
      // load alerts
      this.loadAlertSets(devices);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Loads the DeviceList from the stores device list using given filter multi threaded
  *
  * @param devices
  * @param filter
  */
  public void loadDevicesThreaded(DeviceList devices, String filter) throws Exception {

    // The threaded path hands the whole load to the store, passing this handler and the configured
    // thread count. The field is read directly here, not through the synchronized getter.
    try {
      // load filtered devices
      getStore().loadDevicesThreaded(devices, filter, null, 0, 0, this, deviceLoadingThreads);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Loads the DeviceList from the stores device list
  *
  * @param devices
  */
  @Override
  public void loadAllDevices(DeviceList devices) throws Exception {
    
    // The system config is read on every call, so a change to isThreadedDeviceLoad applies to the
    // next load.
    if(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().isThreadedDeviceLoad()) {
      loadDevicesThreaded(devices, "");
    } else {
      loadDevices(devices, "");
    }
  }

  /**
  * Loads the ManagedDeviceList from the stores device list
  *
  * @param devices
  */
  @Override
  public void loadManagedDevices(DeviceList devices) throws Exception {
    if(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().isThreadedDeviceLoad()) {
      // trueString is the data store's boolean literal, so the filter text fits the database
      // engine in use.
      loadDevicesThreaded(devices, "managed = " + getStore().getDataStore().trueString);
    } else {
      loadDevices(devices, "managed = " + getStore().getDataStore().trueString);
    }
  }

  /**
  * Loads the UnmanagedDeviceList from the stores device list
  *
  * @param devices
  */
  @Override
  public void loadUnmanagedDevices(DeviceList devices) throws Exception {
    if(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().isThreadedDeviceLoad()) {
      loadDevicesThreaded(devices, "managed = " + getStore().getDataStore().falseString);
    } else {
      loadDevices(devices, "managed = " + getStore().getDataStore().falseString);
    }
  }

  /**
  * Loads the PrintCounterList for given devices
  * only for the current Device Active PrintCounter
  * Counter
  *
  * @param devices
  */
  public void loadCounterSets(DeviceList devices) throws Exception {
    
    for(NetworkDevice device : devices) {
      loadCounterSet(device);
    }
  }

  /**
  * Loads the TCounterList for given devices
  * only for the  Device Active PrintCounter max counterid
  *
  * @param devices
  */
  @Override
  public void loadTCounters(DeviceList devices) throws Exception {
    
    try {
      for(NetworkDevice device : devices) {
        // Only devices that fetch extended counters and have a printDevice are handled. For each,
        // only the counter returned by getMaxCounter is loaded, and a null one is skipped.
        if(device.isFetchExtendedCounters() && device.printDevice != null) {
          PrintCounter c = device.printDevice.counters.getMaxCounter();
          if(c != null) {
            getStore().loadTCounter(c);
          }
        }
      }
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Loads the PrintCounterList for given device
  * only for the current Device Active PrintCounter
  * Counter
  *
  * @param device
  */
  @Override
  public void loadCounterSet(NetworkDevice device) throws Exception {
    
    try {
      getStore().loadCounterSet(device);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Loads the ClearingList
  *
  * @param clearings
  */
  @Override
  public void loadClearings(ClearingList clearings) throws Exception {
    try {
      // Clearings come back ordered by clearingType, then clearingId.
      getStore().loadClearings(clearings, null, "clearingType, clearingId", 0, 0);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Gets the last AgentNotification from notifications
  * by notificationType
  *
  * @param type
  */
  @Override
  public AgentNotificationBase getLastNotification(NotificationTypes type) throws Exception {
    // Picks the latest createDate for the type, then the highest notificationId among those rows
    // to break ties. Example: ids 7 and 9 share the newest createDate, so 9 is returned. The type
    // value is inserted twice as a number.
    String filter = String.format("notificationId = (select max(notificationId) from notifications where notificationType = %d and createDate = (select max(createDate) from notifications where notificationType = %d)) ", type.getValue(), type.getValue());
    List<AgentNotificationBase> resList = getStore().getNotifications(filter, "", 0, 0);
    // Returns null when no notification of that type exists.
    if(resList.size() > 0) {
      return resList.get(0);
    } else {
      return null;
    }
  }

  /**
  * Gets the sent AgentNotifications from notifications
  * ordered by notificationId
  */
  @Override
  public List<AgentNotificationBase> getSendNotifications() throws Exception {
    // Only sent notifications are selected, in ascending notificationId order.
    String filter = String.format("isSend = " + getStore().getDataStore().trueString);
    return getStore().getNotifications(filter, "notificationId", 0, 0);
  }

  /**
  * Retreives a List of DeviceAlerts for given Device which match the filter criteria
  *
  * @param device
  * @return
  * @throws Exception
  */
  public List<DeviceAlert> getAlerts(NetworkDevice device, String filter, String order, int limit, int offset) throws Exception {

    List<DeviceAlert> resultList = new ArrayList<>();
    try {
      resultList = getStore().getDeviceAlerts(device, filter, order, limit, offset);
      return resultList;
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Loads the DeviceAlerts for given Device which match the filter criteria
  *
  * @param device
  * @throws Exception
  */
  @Override
  public void fillAlerts(NetworkDevice device, String filter, String order, int limit, int offset) throws Exception {

    try {
      getStore().loadDeviceAlerts(device, filter, order, limit, offset);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Retreives a List of PrintCounters for given Device which match the filter criteria
  *
  * @param device
  * @param filter
  * @return
  * @throws Exception
  */
  public List<PrintCounter> getPrintCounters(NetworkDevice device, String filter, String order, int limit, int offset) throws Exception {

    List<PrintCounter> resultList = new ArrayList<>();
    try {
      resultList = getStore().getDeviceCounters(device, filter, order, limit, offset);
      return resultList;
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }

  }

  /**
  * Retreives a List of PrintCounters which match the filter criteria
  *
  * @param filter
  * @return
  * @throws Exception
  */
  public List<PrintCounter> getPrintCounters(String filter, String order, int limit, int offset) throws Exception {

    List<PrintCounter> resultList = new ArrayList<>();
    try {
      resultList = getStore().getCounters(filter, order, limit, offset);
      return resultList;
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }

  }

  /**
  * Fills a PrintCounterList from the store for the given item
  *
  * @param device
  * @param filter
  * @param order
  * @param limit
  * @param offset
  * @throws Exception
  */
  @Override
  public void fillPrintCounters(NetworkDevice device, String filter, String order, int limit, int offset) throws Exception {
    try {
      getStore().loadDeviceCounters(device, filter, order, limit, offset);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }

  }

  /**
  * Fills a TCounterList from the store
  *
  * @param counters
  * @param filter
  * @param order
  * @param limit
  * @param offset
  * @throws Exception
  */
  public void fillTCounterNames(TCounterList counters, String filter, String order, int limit, int offset) throws Exception {
    try {
      getStore().loadTCounterNames(counters, filter, order, limit, offset);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }

  }

  /**
  * Loads the TCounterNames
  *
  * @param counters
  * @throws Exception
  */
  @Override
  public void loadTCounterNames(TCounterList counters) throws Exception {
    try {
      getStore().loadTCounterNames(counters, null, null, 0, 0);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }

  }

  /**
  * Loads a ObjectChangesList from the store
  *
  * @param changedItems
  * @param filter
  * @param order
  * @param limit
  * @param offset
  * @throws Exception
  */
  @Override
  public void fillObjectChanges(ObjectChangesList changedItems, String filter, String order, int limit, int offset) throws Exception {
    try {
      getStore().loadObjectChanges(changedItems, filter, order, limit, offset);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Clears the ObjectChanges For Object
  *
  * @param objectId
  * @throws Exception
  */
  public void clearObjectChanges(String objectId) throws Exception {
    try {
      getStore().clearObjectChanges(objectId);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Retreives a List of TonerLevels for given Toner which match the filter criteria
  *
  * @param toner
  * @param filter
  * @return
  * @throws Exception
  */
  public List<TonerLevel> getTonerLevels(Toner toner, String filter, String order, int limit, int offset) throws Exception {

    List<TonerLevel> resultList = new ArrayList<>();
    try {
      resultList = getStore().getTonerLevels(toner, filter, order, limit, offset);
      return resultList;
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }

  }

  /**
  * Retreives a List of TonerLevels which match the filter criteria
  *
  * @param filter
  * @return
  * @throws Exception
  */
  public List<TonerLevel> getTonerLevels(String filter, String order, int limit, int offset) throws Exception {

    List<TonerLevel> resultList = new ArrayList<>();
    try {
      resultList = getStore().getTonerLevels(filter, order, limit, offset);
      return resultList;
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }

  }

  /**
  * Retreives a List of Toners which match the filter criteria
  *
  * @param filter
  * @return
  * @throws Exception
  */
  public List<Toner> getToners(String filter, String order, int limit, int offset) throws Exception {

    List<Toner> resultList = new ArrayList<>();
    try {
      resultList = getStore().getToners(filter, order, limit, offset);
      return resultList;
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }

  }
  
  /**
  * Retreives the first TonerLevel of Toner for given Device
  *
  * @param device
  * @param toner
  * @return
  * @throws Exception
  */
  public TonerLevel getDeviceFirstTonerLevel(NetworkDevice device, Toner toner) throws Exception {
    try {
      return getStore().getDeviceFirstTonerLevel(device, toner);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Fills a TonerLevelList from the store for the given item
  *
  * @param device
  * @param toner
  * @param filter
  * @param order
  * @param limit
  * @param offset
  * @throws Exception
  */
  @Override
  public void fillTonerLevels(NetworkDevice device, Toner toner, String filter, String order, int limit, int offset) throws Exception {
    try {
      getStore().loadDeviceTonerLevels(device, toner, filter, order, limit, offset);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }

  }
  
  /**
  * Fills a TonerLevelList with inconsitence Tonerlevels from the store
  *
  * @param incTonerLevels
  * @param filter
  * @param order
  * @param limit
  * @param offset
  * @throws Exception
  */
  @Override
  public void fillIncTonerLevels(TonerLevelList incTonerLevels, String filter, String order, int limit, int offset) throws Exception {
    try {
      getStore().loadIncTonerLevels(incTonerLevels, filter, order, limit, offset);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Fills a OrderRunList from the store
  *
  * @param orderRuns
  * @param filter
  * @param order
  * @param limit
  * @param offset
  * @throws Exception
  */
  @Override
  public void fillOrderRuns(OrderRunList orderRuns, String filter, String order, int limit, int offset) throws Exception {
    try {
      getStore().loadOrderRuns(orderRuns, filter, order, limit, offset);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Retreives a TonerLevel for given Toner and Id
  *
  * @param toner
  * @param tonerLevelId
  * @return
  * @throws Exception
  */
  @Override
  public TonerLevel getTonerLevel(Toner toner, int tonerLevelId) throws Exception {

    TonerLevel tonerLevel = null;
    try {
      tonerLevel = getStore().getTonerLevel(toner, tonerLevelId);
      return tonerLevel;
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Retreives a List of PrintCounters which were cleared with given ClearingId
  *
  * @param device
  * @param clearingId
  * @return
  * @throws Exception
  */
  @Override
  public PrintCounterList getClearedCounters(NetworkDevice device, int clearingId) throws Exception {

    PrintCounterList counterList = new PrintCounterList(device);
    try {
      // deviceId is inserted as a quoted string and clearingId as a number.
      String filter = String.format("deviceId = '%s' and clearingId = %d", device.deviceId, clearingId);
      getStore().loadCounters(counterList, filter, null, 0, 0);
      return counterList;
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Retreives a Contract for given Id
  *
  * @param contractId
  * @return
  * @throws Exception
  */
  @Override
  public Contract getContract(String contractId) throws Exception {

    Contract contract = null;
    try {
      contract = getStore().getContract(contractId);
      return contract;
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Retreives a Contract for given DeviceId and GroupId
  *
  * @param deviceId
  * @param groupId
  * @return
  * @throws Exception
  */
  @Override
  public Contract getContract(String deviceId, String groupId) throws Exception {

    Contract contract = null;
    try {
      contract = getStore().getContract(deviceId, groupId);
      return contract;
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Retreives a PrintCounter for given device by CounterId
  *
  * @param device
  * @param counterId
  * @return
  * @throws Exception
  */
  @Override
  public PrintCounter getPrintCounter(NetworkDevice device, int counterId) throws Exception {

    PrintCounter printCounter = null;
    try {
      printCounter = getStore().getPrintCounter(device, counterId);
      return printCounter;
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Retreives a PrintCounter by counterId
  *
  * @param counterId
  * @return
  * @throws Exception
  */
  @Override
  public PrintCounter getPrintCounter(int counterId, boolean includeColorLevel, boolean includeTCounter) throws Exception {

    PrintCounter printCounter = null;
    try {
      printCounter = getStore().getPrintCounter(counterId, includeColorLevel, includeTCounter);
      return printCounter;
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }

  }

  /**
  * Retreives a List of TonerOrders for given Toner which match the filter criteria
  *
  * @param toner
  * @param filter
  * @return
  * @throws Exception
  */
  public List<TonerOrder> getTonerOrders(Toner toner, String filter, String order, int limit, int offset) throws Exception {

    List<TonerOrder> resultList = new ArrayList<>();

    try {
      resultList = getStore().getTonerOrders(toner, filter, order, limit, offset);
      return resultList;
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Retreives a TonerOrderList for given device which match the filter criteria
  *
  * @param device
  * @param filter
  * @return
  * @throws Exception
  */
  @Override
  public TonerOrderList getTonerOrders(NetworkDevice device, String filter, String order, int limit, int offset) throws Exception {

    // The empty list is replaced by the store's result. On failure the method throws instead of
    // returning it.
    TonerOrderList resultList = new TonerOrderList(null);

    try {
      resultList = getStore().getTonerOrders(device, filter, order, limit, offset);
      return resultList;
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Retreives a TonerOrderList which match the filter criteria
  *
  * @param filter
  * @return
  * @throws Exception
  */
  public TonerOrderList getTonerOrders(String filter, String order, int limit, int offset) throws Exception {

    TonerOrderList resultList = new TonerOrderList(null);

    try {
      resultList = getStore().getTonerOrders(filter, order, limit, offset);
      return resultList;
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Retreives a TonerOrder for given tonerOrderId
  *
  * @param tonerOrderId
  * @return
  * @throws Exception
  */
  public TonerOrder getTonerOrder(String tonerOrderId) throws Exception {

    TonerOrder tonerOrder = null;
    try {
      tonerOrder = getStore().getTonerOrder(tonerOrderId);
      return tonerOrder;
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Retreives a TonerChange for given tonerChangeId
  *
  * @param tonerChangeId
  * @return
  * @throws Exception
  */
  @Override
  public TonerChange getTonerChange(int tonerChangeId) throws Exception {

    TonerChange tonerChange = null;
    try {
      tonerChange = getStore().getTonerChange(tonerChangeId);
      return tonerChange;
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Retreives a TicketList which match the filter criteria
  *
  * @param filter
  * @return
  * @throws Exception
  */
  @Override
  public TicketList getTickets(String filter, String order, int limit, int offset) throws Exception {

    TicketList resultList = new TicketList();

    try {
      resultList = getStore().getTickets(filter, order, limit, offset);
      return resultList;
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Retreives a Ticket for given ticketId
  *
  * @param ticketId
  * @return
  * @throws Exception
  */
  public Ticket getTicket(String ticketId) throws Exception {

    Ticket ticket = null;
    try {
      ticket = getStore().getTicket(ticketId);
      return ticket;
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Retreives a EventList which match the filter criteria
  *
  * @param filter
  * @return
  * @throws Exception
  */
  @Override
  public DeviceEventList getEvents(String filter, String order, int limit, int offset) throws Exception {

    DeviceEventList resultList = new DeviceEventList();

    try {
      resultList = getStore().getEvents(filter, order, limit, offset);
      return resultList;
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Retreives a Event for given eventId
  *
  * @param eventId
  * @return
  * @throws Exception
  */
  public DeviceEvent getEvent(String eventId) throws Exception {

    DeviceEvent event = null;
    try {
      event = getStore().getEvent(eventId);
      return event;
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Retreives a Alert for given ticketId
  *
  * @param ticketId
  * @return
  * @throws Exception
  */
  @Override
  public DeviceAlert getAlertByTicket(String ticketId) throws Exception {

    DeviceAlert alert = null;
    try {
      alert = getStore().getAlertByTicket(ticketId);
      return alert;
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Loads TonerOrders for given Device and Toner filling the orderset
  *
  * @param device
  * @param toner
  * @throws Exception
  */
  @Override
  public void fillTonerOrders(NetworkDevice device, Toner toner, String filter, String order, int limit, int offset) throws Exception {
    try {
      getStore().loadDeviceTonerOrders(device, toner, filter, order, limit, offset);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Gets TonerChanges for given Toner
  *
  * @param toner
  * @throws Exception
  */
  @Override
  public List<TonerChange> getTonerChanges(Toner toner, String filter, String order, int limit, int offset) throws Exception {

    List<TonerChange> resultList = new ArrayList<>();

    try {
      resultList = getStore().getTonerChanges(toner, filter, order, limit, offset);
      return resultList;
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Loads TonerChanges for given Device and Toner
  *
  * @param device
  * @param toner
  * @throws Exception
  */
  @Override
  public void fillTonerChanges(NetworkDevice device, Toner toner, String filter, String order, int limit, int offset) throws Exception {
    try {
      getStore().loadDeviceTonerChanges(device, toner, filter, order, limit, offset);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Loads TonerChangeRequests for given Device and Toner
  *
  * @param device
  * @param toner
  * @throws Exception
  */
  @Override
  public void fillTonerChangeRequests(NetworkDevice device, Toner toner, String filter, String order, int limit, int offset) throws Exception {
    try {
      getStore().loadDeviceTonerChangeRequests(device, toner, filter, order, limit, offset);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Gets TonerChanges for given Device
  *
  * @param device
  * @param filter
  * @param order
  * @param limit
  * @param offset
  * @return
  * @throws Exception
  */
  @Override
  public List<TonerChange> getTonerChanges(NetworkDevice device, String filter, String order, int limit, int offset) throws Exception {

    List<TonerChange> resultList = new ArrayList<>();

    try {
      resultList = getStore().getTonerChanges(device, filter, order, limit, offset);
      return resultList;
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Gets TonerChanges for given filters
  *
  * @param filter
  * @param order
  * @param limit
  * @param offset
  * @return
  * @throws Exception
  */
  public TonerChangeList getTonerChanges(String filter, String order, int limit, int offset) throws Exception {

    TonerChangeList resultList = new TonerChangeList(null);

    try {
      resultList = getStore().getTonerChanges(filter, order, limit, offset);
      return resultList;
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Loads the Toner Levels for given devices
  * only for the current Device Active Toner
  *
  * @param devices
  */
  public void loadTonerLevelSets(DeviceList devices) throws Exception {

    for(NetworkDevice device : devices) {
      loadTonerLevelSet(device);
    }
  }

  /**
  * Loads the Toner Level for given device
  * only for the current Device Active Toner
  *
  * @param device
  */
  public void loadTonerLevelSet(NetworkDevice device) throws Exception {
    try {
      getStore().loadTonerLevelSet(device);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Loads the Toner Changeset for given devices
  * only for the current Device Active Toner
  *
  * @param devices
  */
  public void loadTonerChangeSets(DeviceList devices) throws Exception {

    for(NetworkDevice device : devices) {
      loadTonerChangeSet(device);
    }
  }

  /**
  * Loads the Toner ChangeSet for given device
  * only for the current Device Active Toner
  *
  * @param device
  */
  public void loadTonerChangeSet(NetworkDevice device) throws Exception {

    try {
      getStore().loadTonerChangeSet(device);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Loads the Toner Calculation Base for given devices
  * only for the current Device Active Toner
  *
  * @param devices
  * @param backChanges
  */
  @Override
  public void loadTonerReachCalculationBase(DeviceList devices, int backChanges) throws Exception {

    // skip if not activated
    if(backChanges == -1)
      return;
      
    // -1 disables the calculation for the whole list. The per-device method checks the same value
    // again.
    for(NetworkDevice device : devices) {
      loadTonerReachCalculationBase(device, backChanges);
    }
  }

  /**
  * Loads the Toner Reach Calculation Base for given device
  * only for the current Device Active Toner
  *
  * @param device
  * @param backChanges
  */
  public void loadTonerReachCalculationBase(NetworkDevice device, int backChanges) throws Exception {

    // skip if not activated
    if(backChanges == -1)
      return;

    // Rebuilds each toner's tonerChangesCalcBase from the store, newest change first. Example with
    // stored change ids 40, 35 and 12 for one toner and backChanges = 2: the list becomes [40, 35,
    // 12]. With backChanges = 0 it holds only the newest change. Any negative value other than -1
    // also loads just the newest, because the back loop never runs.
    try {
      // device.printDevice must be set. A null one throws here, lands in the outer catch and is
      // rethrown as LoggedException, so the remaining toners are not processed.
      for(Toner toner : device.printDevice.toners) {
        // reset calculation base
        toner.tonerChangesCalcBase.clear();
        // set calculation sql
        String sqlFirst = "select * from tonerchanges where tonerChangeId = (select max(tonerChangeId) as tonerChangeId from tonerchanges where deviceId ='%s' and tonerId = '%s')";
        // Each step asks for the highest id below the last one found, so repeated calls walk
        // backwards one change at a time.
        String sqlPrevious = "select * from tonerchanges where tonerChangeId = (select max(tonerChangeId) as tonerChangeId from tonerchanges where deviceId ='%s' and tonerId = '%s' and tonerChangeId < %d)";
        String sql = String.format(sqlFirst, device.deviceId, toner.tonerId);
        // fetch first (must)
        ResultSet rs = getStore().getResultSet(sql, false);
        // Stays 0 when the toner has no stored change at all. The back walk below is then skipped
        // and the calculation base stays empty.
        int firstChange = 0;
        if(rs.next()) {
          firstChange = rs.getInt("tonerChangeId");
          TonerChange tonerChange = new TonerChange();
          StoreMapper.mapFromResultSet(rs, tonerChange);
          toner.tonerChangesCalcBase.add(tonerChange);
        }
        // The store hands out a statement per query, so both the statement and the result set are
        // closed after every lookup.
        rs.getStatement().close();
        rs.close();

        // The walk back only starts from a newest change with a positive id.
        if(firstChange > 0) {
          // fetch back changes
          for(int i = 1; i <= backChanges; i++) {
            // get next
            sql = String.format(sqlPrevious, device.deviceId, toner.tonerId, firstChange);
            // Example: with firstChange = 40 this finds 35, then 12 on the next pass.
            rs = getStore().getResultSet(sql, false);
            // When no older change exists, firstChange keeps its value. The remaining passes
            // repeat the same query and add nothing, so the list holds at most backChanges + 1
            // entries.
            if(rs.next()) {
              firstChange = rs.getInt("tonerChangeId");
              TonerChange tonerChange = new TonerChange();
              StoreMapper.mapFromResultSet(rs, tonerChange);
              toner.tonerChangesCalcBase.add(tonerChange);
            }
            rs.getStatement().close();
            rs.close();
          }
        }
        // update estimated reach
        try {
          // A reach calculation that fails is only reported, so the other toners of the device are
          // still processed.
          toner.calculateEstimatedReach(null);
        }
        catch(Exception e) {
          // just handle / dont throw
          AgentErrorHandler.handleException(e, device);
        }
      }
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Loads the Toner ChangeRequestsSets for given devices
  * only for the current Device Active Toner
  *
  * @param devices
  */
  public void loadTonerChangeRequestSets(DeviceList devices) throws Exception {

    for(NetworkDevice device : devices) {
      loadTonerChangeRequestSet(device);
    }
  }

  /**
  * Loads the Toner ChangeRequestSet for given device
  * only for the current Device Toners
  *
  * @param device
  */
  public void loadTonerChangeRequestSet(NetworkDevice device) throws Exception {

    try {
      getStore().loadTonerChangeRequestSet(device);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Loads the Toner OrderSets for given devices
  * only for the current Device Active Toner
  *
  * @param devices
  */
  public void loadTonerOrderSets(DeviceList devices) throws Exception {

    for(NetworkDevice device : devices) {
      loadTonerOrderSet(device);
    }
  }

  /**
  * Loads the Toner OrderSet for given device
  * only for the current Device Active Toner
  *
  * @param device
  */
  public void loadTonerOrderSet(NetworkDevice device) throws Exception {

    try {
      getStore().loadTonerOrderSet(device);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Loads the Toner OrderSet for given toner of given device
  * only for the current Device Active Toner
  *
  * @param device
  * @param toner
  */
  @Override
  public void loadTonerOrderSet(NetworkDevice device, Toner toner) throws Exception {

    try {
      getStore().loadTonerOrderSet(device, toner);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Loads the AlertSets for given devices
  *
  * @param devices
  */
  public void loadAlertSets(DeviceList devices) throws Exception {

    for(NetworkDevice device : devices) {
      loadAlertSet(device);
    }
  }

  /**
  * Loads the Alert Set for given device
  *
  * @param device
  */
  public void loadAlertSet(NetworkDevice device) throws Exception {

    try {
      getStore().loadAlertSet(device);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Loads the ConsoleLists for given devices
  *
  * @param devices
  */
  public void loadConsole(DeviceList devices) throws Exception {

    for(NetworkDevice device : devices) {
      loadConsole(device);
    }
  }

  /**
  * Loads the Console for given device
  *
  * @param device
  */
  public void loadConsole(NetworkDevice device) throws Exception {

    try {
      getStore().loadDeviceConsole(device, null, null, 0, 0);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Sets the modified Flag to cleared for all cleared Counters for given Device
  *
  * @param device
  */
  public void setCountersCleared(NetworkDevice device) throws Exception {

    try {
      getStore().setCountersCleared(device);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists the given Contacts
  *
  * @param contacts
  */
  @Override
  public void persistContacts(ReadWriteLockList<? extends Contact> contacts) throws Exception {
    // The read lock covers the whole loop and is released even when a contact fails. The first
    // failure stops the remaining contacts.
    contacts.getReadLock();
    try {
      for(Contact contact : contacts) {
        // persist contact
        persistContact(contact);
      }
    } finally {
      contacts.releaseReadLock();
    }
  }

  /**
  * Persists the given Contact
  *
  * @param contact
  */
  @Override
  public void persistContact(Contact contact) throws Exception {
    try {
      // The contact row is written before its logins.
      getStore().persistContact(contact);
      getStore().persistContactLogins(contact);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists the given Clearing
  *
  * @param clearing
  */
  @Override
  public void persistClearing(CounterClearing clearing) throws Exception {
    try {
      getStore().persistClearing(clearing);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists given clearings
  *
  * @param clearings
  */
  @Override
  public void persistClearings(ClearingList clearings) throws Exception {
    // Store calls are made directly under the read lock. The first failing clearing stops the loop
    // and is reported here.
    clearings.getReadLock();
    try {
      for(CounterClearing clearing : clearings) {
        getStore().persistClearing(clearing);
      }
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    } finally {
      clearings.releaseReadLock();
    }
  }

  /**
  * Persists the TCounter name
  *
  * @param counter
  */
  public void persistTCounterName(TCounter counter) throws Exception {
    try {
      getStore().persistTCounterName(counter);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists the TCounter names
  *
  * @param counters
  */
  public void persistTCounterNames(TCounterList counters) throws Exception {
    try {
      getStore().persistTCounterNames(counters);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists the given Contract
  *
  * @param contract
  */
  @Override
  public void persistContract(Contract contract) throws Exception {
    try {
      getStore().persistContract(contract);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Deletes the given Contact
  *
  * @param contact
  */
  @Override
  public void deleteContact(Contact contact) throws Exception {
    try {
      getStore().deleteContact(contact);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Deletes the given Login
  *
  * @param login
  */
  @Override
  public void deleteLogin(UserLogin login) throws Exception {
    try {
      getStore().deleteLogin(login);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }
  
  /**
  * Deletes the given OutputTray
  *
  * @param tray
  */
  @Override
  public void deleteOutputTray(OutputTray tray) throws Exception {
    try {
      getStore().deleteOutputTray(tray);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Deletes the given InputTray
  *
  * @param tray
  */
  @Override
  public void deleteInputTray(InputTray tray) throws Exception {
    try {
      getStore().deleteInputTray(tray);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Deletes the given Contract
  *
  * @param contract
  */
  public void deleteContact(Contract contract) throws Exception {
    try {
      // This overload takes a Contract and deletes it through deleteContract.
      getStore().deleteContract(contract);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Loads a List of all Recipients
  * 
  * @param recipients
  */
  @Override
  public void loadRecipients(RecipientList recipients) throws Exception {
    try {
      getStore().loadRecipients(recipients, null, null, 0, 0);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Loads a List of all locations
  *
  * @param locations
  */
  @Override
  public void loadLocations(LocationList locations) throws Exception {
    try {
      getStore().loadLocations(locations, null, null, 0, 0);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Loads a List of OrderRuns whose notifications are not built yet
  *
  * @param orderRuns
  */
  @Override
  public void loadOrderRuns(OrderRunList orderRuns) throws Exception {
    try {
      // Uses falseValue, not falseString. A run is loaded when either notification flag is still
      // false.
      String filter = "orderNotificationsBuild = " + getStore().getDataStore().falseValue + " or orderedNotificationsBuild = " + getStore().getDataStore().falseValue;
      getStore().loadOrderRuns(orderRuns, filter, null, 0, 0);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Loads a Customer
  *
  * @param customer
  */
  @Override
  public void loadCustomer(Customer customer) throws Exception {
    try {
      getStore().loadCustomer(customer, null, null, 0, 0);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Loads a Client
  *
  * @param client
  */
  @Override
  public void loadClient(Client client) throws Exception {
    try {
      getStore().loadClient(client, null, null, 0, 0);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Loads a List of all DeviceGroups
  *
  * @param groups
  */
  @Override
  public void loadDeviceGroups(GroupList groups) throws Exception {
    try {
      getStore().loadDeviceGroups(groups, null, null, 0, 0);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Loads a List of all SupplyParts
  *
  * @param parts
  */
  @Override
  public void loadSupplyParts(SupplyPartList parts) throws Exception {
    try {
      getStore().loadSupplyParts(parts, null, null, 0, 0);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists a SupplyPart
  *
  * @param part
  */
  @Override
  public void persistSupplyPart(SupplyPart part) throws Exception {
    try {
      getStore().persistSupplyPart(part);
    } catch(Exception e) {
      // The part and the agentId are passed on to the error handler.
      AgentErrorHandler.handleException(e, part, agentId);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists the Supply Parts
  *
  * @param parts
  */
  public void persistSupplyParts(SupplyPartList parts) throws Exception {
    // Same locking as persistContacts. The first failing part stops the loop.
    parts.getReadLock();
    try {
      for(SupplyPart part : parts) {
        // persist part
        persistSupplyPart(part);
      }
    } finally {
      parts.releaseReadLock();
    }
  }

  /**
  * Persists the Object Changes
  *
  * @param changedItems
  */
  @Override
  public void persistObjectChanges(ObjectChangesList changedItems) throws Exception {
    // Same locking as persistContacts. The first failing change stops the loop.
    changedItems.getReadLock();
    try {
      for(ObjectChange objectChange : changedItems) {
        // persist objectchange
        persistObjectChange(objectChange);
      }
    } finally {
      changedItems.releaseReadLock();
    }
  }

  /**
  * Persists the given Login
  *
  * @param login
  */
  @Override
  public void persistLogin(UserLogin login) throws Exception {
    try {
      getStore().persistLogin(login);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists changed Item
  *
  * @param objectChange
  */
  @Override
  public void persistObjectChange(ObjectChange objectChange) throws Exception {

    try {
      getStore().persistObjectChange(objectChange);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Loads the Notification Queue
  *
  * @param notifications
  */
  @Override
  public void loadNotificationQueue(NotificationQueue notifications) throws Exception {
    try {
      getStore().loadNotificationQueue(notifications, null, null, 0, 0);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists Notifications
  *
  * @param notifications
  */
  public void persistNotificationQueue(NotificationQueue notifications) throws Exception {
    // Unlike the other list methods, no list lock is taken here. The first failure stops the loop.
    for(NotificationBase notification : notifications) {
      persistNotification(notification);
    }
  }

  /**
  * Persists a Notification
  *
  * @param notification
  */
  @Override
  public void persistNotification(NotificationBase notification) throws Exception {
    try {
      getStore().persistNotification(notification);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Deletes a Notification
  *
  * @param notification
  */
  @Override
  public void deleteNotification(NotificationBase notification) throws Exception {
    try {
      getStore().deleteNotification(notification);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Deletes the Notifications previous to given Notification
  *
  * @param notification
  */
  @Override
  public void deletePreviousNotifications(NotificationBase notification) throws Exception {

    try {
      getStore().deletePreviousNotifications(notification);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists an DeviceEvent
  *
  * @param event
  * @param force
  */
  @Override
  public void persistEvent(DeviceEvent event, boolean force) throws Exception {
    try {
      // store event itself
      getStore().persistEvent(event, force);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists a DeviceContract
  *
  * @param device
  */
  public void persistDeviceContract(NetworkDevice device) throws Exception {
    try {
      getStore().persistDeviceContract(device);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists a List of DeviceGroups
  *
  * @param groups
  */
  public void persistDeviceGroups(GroupList groups) throws Exception {
    for(DeviceGroup group : groups) {
      persistDeviceGroup(group);
    }
  }

  /**
  * Persists a DeviceGroup
  *
  * @param group
  */
  @Override
  public void persistDeviceGroup(DeviceGroup group) throws Exception {
    try {
      // The group row is written first, then its IP ranges, then group.contract.
      getStore().persistDeviceGroup(group);
      // store ipranges
      getStore().persistGroupRanges(group);
      // store device group contract
      getStore().persistContract(group.contract);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Deletes a DeviceGroup
  *
  * @param group
  * @param userName
  */
  @Override
  public void deleteDeviceGroup(DeviceGroup group, String userName) throws Exception {
    try {
      // delete devicegroup
      getStore().deleteDeviceGroup(group);
      // The log line is written once the group is deleted but before its contract is. A failing
      // contract delete still leaves this entry in the log.
      LogManager.logger.getLog().info(String.format("DeviceGroup: %s for Agent: %s deleted by User: %s", group.groupName + "/" + group.groupId, agentId, userName));
      // delete contract
      getStore().deleteContract(group.contract);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Deletes a TonerOrder
  *
  * @param order
  */
  public void deleteTonerOrder(TonerOrder order) throws Exception {
    try {
      // delete toner order
      getStore().deleteTonerOrder(order);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }  

  /**
  * Deletes a Toner
  *
  * @param toner
  */
  public void deleteToner(Toner toner) throws Exception {
    try {
      // delete toner
      getStore().deleteToner(toner);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }  

  /**
  * Deletes a TonerChange
  *
  * @param change
  */
  @Override
  public void deleteTonerChange(TonerChange change) throws Exception {
    try {
      // delete toner change
      getStore().deleteTonerChange(change);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }  

  /**
  * Deletes a TonerChange
  *
  * @param tonerChangeId
  */
  public void deleteTonerChange(int tonerChangeId) throws Exception {
    try {
      // delete toner change
      getStore().deleteTonerChange(tonerChangeId);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }  

  /**
  * Loads a List of all RecipientGroups
  *
  * @param groups
  */
  @Override
  public void loadRecipientGroups(RecipientGroupList groups) throws Exception {
    try {
      getStore().loadRecipientGroups(groups, null, null, 0, 0);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Persists a List of RecipientGroups
  *
  * @param groups
  */
  @Override
  public void persistRecipientGroups(RecipientGroupList groups) throws Exception {
    for(RecipientGroup group : groups) {
      persistRecipientGroup(group);
    }
  }

  /**
  * Persists a RecipientGroup
  *
  * @param group
  */
  @Override
  public void persistRecipientGroup(RecipientGroup group) throws Exception {
    try {
      getStore().persistRecipientGroup(group);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Deletes a RecipientGroup
  *
  * @param group
  */
  @Override
  public void deleteRecipientGroup(RecipientGroup group) throws Exception {
    try {
      // delete recipient group
      getStore().deleteRecipientGroup(group);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Deletes the Counters for given Device
  *
  * @param device
  * @param addDeletion
  */
  public void deleteCounters(NetworkDevice device, boolean addDeletion) throws Exception {
    try {
      // delete devices counters
      getStore().deleteCounters(device, addDeletion);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }

  }

  /**
  * Gets the agentId
  *
  * @return
  */
  @Override
  public String getAgentId() {
    return agentId;
  }

  /**
  * Gets the databaseConfig
  *
  * @return
  */
  public synchronized DatabaseConfig getDatabaseConfig() {
    // databaseConfig is assigned only in getNewInstance.
    return this.databaseConfig;
  }

  /**
  * Adds a deleted item into the AgentStore
  *
  * @param itemId
  * @param itemId2
  * @param itemType
  * @param userId
  */
  public void addDeletedItem(String itemId, String itemId2, String itemType, String userId) throws Exception {
    // No error wrapper here. Store exceptions reach the caller unchanged.
    getStore().addDeletedItem(itemId, itemId2, itemType, userId);
  }

  /**
  * Retreives a PrintCounter for given device by origin id
  *
  * @param device
  * @param originId
  * @return
  * @throws Exception
  */
  @Override
  public PrintCounter getPrintCounterByOrigin(NetworkDevice device, int originId) throws Exception {

    PrintCounter printCounter = null;
    try {
      printCounter = getStore().getPrintCounterByOrigin(device, originId);
      return printCounter;
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Retreives a Alert for given device by origin id
  *
  * @param device
  * @param originId
  * @return
  * @throws Exception
  */
  @Override
  public DeviceAlert getAlertByOrigin(NetworkDevice device, int originId) throws Exception {

    DeviceAlert alert = null;
    try {
      alert = getStore().getAlertByOrigin(device, originId);
      return alert;
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }

  /**
  * Retreives a TonerLevel for given Toner by origin id 
  *
  * @param toner
  * @param originId
  * @return
  * @throws Exception
  */
  @Override
  public TonerLevel getTonerLevelByOrigin(Toner toner, int originId) throws Exception {
  
    TonerLevel tonerLevel = null;
    try {
      tonerLevel = getStore().getTonerLevelByOrigin(toner, originId);
      return tonerLevel;
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Retreives a inconsistence TonerLevel for given Toner by origin id 
  *
  * @param toner
  * @param originId
  * @return
  * @throws Exception
  */
  @Override
  public TonerLevel getIncTonerLevelByOrigin(Toner toner, int originId) throws Exception {
  
    TonerLevel tonerLevel = null;
    try {
      tonerLevel = getStore().getIncTonerLevelByOrigin(toner, originId);
      return tonerLevel;
    } catch(Exception e) {
      AgentErrorHandler.handleException(e);
      throw new LoggedException(e);
    }
  }

  /**
  * Deletes the Alerts for given Device
  *
  * @param device
  */
  public void deleteAlerts(NetworkDevice device) throws Exception {
    try {
      // delete device alerts
      getStore().deleteAlerts(device);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }  

  /**
  * Deletes the TonerLevels for given Device
  *
  * @param device
  */
  public void deleteTonerLevels(NetworkDevice device) throws Exception {
    try {
      // delete device tonerlevels
      getStore().deleteTonerLevels(device);
    } catch(Exception e) {
      AgentErrorHandler.handleException(e, device);
      throw new LoggedException(e);
    }
  }  

}
