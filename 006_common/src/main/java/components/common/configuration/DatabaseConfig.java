/*
 * Keeps database settings: the selected engine id, the compact and defrag flags, and a list of
 * DataStoreConfig entries, one per engine type that was not disabled when the list was built. The
 * constructors seed that list from a system config, from explicit paths, or from an existing
 * configuration. buildStoreConfigs and updateLocalPaths later reconcile the list with the current
 * engine types and paths. getStoreConfig returns the entry whose engine matches dbEngine.
 * Passwords stay decoded in memory after load and are encoded only while save runs, and most
 * accessors are synchronized on the instance.
 */
package components.common.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.mapper.JSONStreamException;
import components.common.store.DataStoreConfig;
import components.common.store.DbEngineTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatabaseConfig  extends ConfigBase {

	@Override
	protected int currentVersion() {
		return 0;
	}
	
    /**
     * Holds an engine id, not a list index; getStoreConfig matches it against each entry's
     * dbEngineType. It defaults to the value of the embedded HSQL engine type.
     */
    private int dbEngine = DbEngineTypes.HSQLEmbedded.getValue();
    private boolean compactOnStart = false;
    private boolean defragOnStart = false;
    private boolean compactOnStop = false;
    private List<DataStoreConfig> storeConfigs = new ArrayList<>();
	
	/**
	 * Leaves storeConfigs as an empty list with no seeded entries.
	 */
	@SuppressWarnings("unused")
	private DatabaseConfig() {
	}

	/**
	 * Creates one entry per enabled engine type. Embedded engines get the embedded database path,
	 * and every entry gets the DDL and log paths, the catalog and the engine's connection-security
	 * flags. The size check always passes, because the field initializer has just created an empty
	 * list.
	 */
	public DatabaseConfig(ISystemConfig systemConfig, String catalog) {
		if(storeConfigs.size() == 0) {
	        for(DbEngineTypes engineType : DbEngineTypes.values()) {
	        	if(engineType.isDisabled()) {
	        		continue;
	        	}
	        	DataStoreConfig c = new DataStoreConfig();
	        	c.dbEngineType = engineType.getValue();
	        	if(engineType.isEmbedded()) {
	        		c.path = systemConfig.getEmbeddedDbPath();
	        	}
	        	c.ddlPath = systemConfig.getDdlPath();
	        	c.logPath = systemConfig.getLogFilesPath();
	        	c.catalog = catalog;
	        	c.secureConnection = engineType.isSecureConnection();
	        	c.trustServerCertificate = engineType.isTrustServerCertificate();
	        	storeConfigs.add(c);
	        }				
		}
	}
	
	/**
	 * Overwrites any entry's embedded, DDL or log path that differs from systemConfig, skipping
	 * disabled engines. The file is written only if at least one path changed, with a timestamp
	 * update and no backup.
	 */
	public void updateLocalPaths(ISystemConfig systemConfig) throws Exception {
		boolean store = false;
        for(DataStoreConfig c : storeConfigs) {
        	DbEngineTypes engineType = DbEngineTypes.get(c.dbEngineType);
        	if(engineType.isDisabled()) {
        		continue;
        	}
        	if(engineType.isEmbedded()
        		&& ! c.path.equals(systemConfig.getEmbeddedDbPath())) {
        		c.path = systemConfig.getEmbeddedDbPath();
        		store = true;
        	}
        	if( ! c.ddlPath.equals(systemConfig.getDdlPath())) {
        		c.ddlPath = systemConfig.getDdlPath();
        		store = true;
        	}
        	if( ! c.logPath.equals(systemConfig.getLogFilesPath())) {
        		c.logPath = systemConfig.getLogFilesPath();
        		store = true;
        	}
        }				
        if(store) {
    		save(systemConfig.getConfigPath(), true, false);
        }
	}

	/**
	 * Seeds entries the same way as the ISystemConfig constructor, but takes the paths as
	 * arguments.
	 */
	public DatabaseConfig(String catalog, String embeddedPath, String ddlPath, String logPath) {
		if(storeConfigs.size() == 0) {
	        for(DbEngineTypes engineType : DbEngineTypes.values()) {
	        	if(engineType.isDisabled()) {
	        		continue;
	        	}
	        	DataStoreConfig c = new DataStoreConfig();
	        	c.dbEngineType = engineType.getValue();
	        	if(engineType.isEmbedded()) {
	        		c.path = embeddedPath;
	        	}
	        	c.ddlPath = ddlPath;
	        	c.logPath = logPath;
	        	c.catalog = catalog;
	        	c.secureConnection = engineType.isSecureConnection();
	        	c.trustServerCertificate = engineType.isTrustServerCertificate();
	        	storeConfigs.add(c);
	        }				
		}
	}
	
	/**
	 * For each enabled engine, copies host, port, service, user and password from config's entry
	 * for that engine. Engines with no entry in config get none here, so this list can be shorter
	 * than the engine list. The selected engine is taken from config.
	 */
	public DatabaseConfig(String catalog, String embeddedPath, String ddlPath, String logPath, DatabaseConfig config) {
		if(storeConfigs.size() == 0) {
	        for(DbEngineTypes engineType : DbEngineTypes.values()) {
	        	if(engineType.isDisabled()) {
	        		continue;
	        	}
	        	DataStoreConfig c = new DataStoreConfig();
	        	DataStoreConfig o = config.getConfigById(engineType.getValue());
	        	if(o != null) {
		        	c.dbEngineType = engineType.getValue();
		        	if(engineType.isEmbedded()) {
		        		c.path = embeddedPath;
		        	}
		        	c.ddlPath = ddlPath;
		        	c.logPath = logPath;
		        	c.catalog = catalog;
	        	
		        	c.hostName = o.hostName;
					c.password = o.password;
					c.serviceName = o.serviceName;
					c.userName = o.userName;
					c.port = o.port;
		        	c.secureConnection = engineType.isSecureConnection();
		        	c.trustServerCertificate = engineType.isTrustServerCertificate();
		        	storeConfigs.add(c);
	        	}
	        }				
		}
		this.dbEngine = config.dbEngine;
	}
	
	/**
	 * Every enabled engine gets an entry, but only the one whose type equals config.dbEngineType
	 * receives the connection details and security flags. The other entries keep DataStoreConfig's
	 * own values for those fields. That engine type also becomes the selected engine.
	 */
	public DatabaseConfig(String catalog, String embeddedPath, String ddlPath, String logPath, DataStoreConfig config) {
		if(storeConfigs.size() == 0) {
	        for(DbEngineTypes engineType : DbEngineTypes.values()) {
	        	if(engineType.isDisabled()) {
	        		continue;
	        	}
	        	DataStoreConfig c = new DataStoreConfig();
	        	c.dbEngineType = engineType.getValue();
	        	if(engineType.isEmbedded()) {
	        		c.path = embeddedPath;
	        	}
	        	c.ddlPath = ddlPath;
	        	c.logPath = logPath;
	        	c.catalog = catalog;
	        	if(engineType.getValue() == config.dbEngineType) {
		        	c.hostName = config.hostName;
					c.password = config.password;
					c.serviceName = config.serviceName;
					c.userName = config.userName;
					c.port = config.port;
		        	c.secureConnection = engineType.isSecureConnection();
		        	c.trustServerCertificate = engineType.isTrustServerCertificate();
	        	}
	        	storeConfigs.add(c);
	        }				
		}
		this.dbEngine = config.dbEngineType;
	}

	/**
	 * @return the dbEngine
	 */
	public synchronized int getDbEngine() {
		return dbEngine;
	}

	/**
	 * @param dbEngineType the dbEngine to set
	 */
	public synchronized void setDbEngine(int dbEngineType) {
		this.dbEngine = dbEngineType;
	}

	/**
	 * @return the storeConfig
	 */
	@XmlTransient
	public synchronized DataStoreConfig getStoreConfig() {
		// Returns the first entry for the selected engine, or null if there is none, for example
		// when the config-copying constructor skipped that engine.
		DataStoreConfig res = null;
        for(DataStoreConfig c : storeConfigs) {
        	if(c.dbEngineType == dbEngine) {
        		res = c;
        		break;
        	}
        }
		return res;
	}
	
	public synchronized DataStoreConfig getConfigById(int dbEngine) {
		DataStoreConfig res = null;
        for(DataStoreConfig c : storeConfigs) {
        	if(c.dbEngineType == dbEngine) {
        		res = c;
        		break;
        	}
        }
		return res;
	}
	
	/**
	 * Removes only the first entry with that engine id; an id that is not present is ignored.
	 */
	public synchronized void removeConfigById(int dbEngine) {
		DataStoreConfig res = null;
        for(DataStoreConfig c : storeConfigs) {
        	if(c.dbEngineType == dbEngine) {
        		res = c;
        		break;
        	}
        }
        if(res != null) {
        	storeConfigs.remove(res);
        }
	}
	
	/**
	 * Replaces the matching entry at the same index, so the list order is kept. If no entry
	 * matches, dsc is not added, and dsc's own engine id is never checked against dbEngine.
	 */
	public synchronized void setConfigById(int dbEngine, DataStoreConfig dsc) {
		DataStoreConfig res = null;
        for(DataStoreConfig c : storeConfigs) {
        	if(c.dbEngineType == dbEngine) {
        		res = c;
        		break;
        	}
        }
		if(res != null) {
			int idx = storeConfigs.indexOf(res);
			storeConfigs.remove(idx);
			storeConfigs.add(idx, dsc);
		}
	}
	
	/**
	 * @return the storeConfigs
	 */
	@JsonIgnore
	public synchronized List<DataStoreConfig> getStoreConfigs() {
		// Returns the live list, not a copy, so changes made through it alter this configuration.
		return storeConfigs;
	}

	/**
	 * @param storeConfigs the storeConfigs to set
	 */
	@JsonIgnore
	public synchronized void setStoreConfigs(List<DataStoreConfig> storeConfigs) {
		this.storeConfigs = storeConfigs;
	}
	
	/**
	 * Builds a new list holding the result of buildGuiClone for each entry, in the same order.
	 */
	@JsonIgnore
	public synchronized List<DataStoreConfig> getStoreConfigsGuiClone() throws JSONStreamException, IOException {
		List<DataStoreConfig> configs = new ArrayList<>();
		for(DataStoreConfig c : storeConfigs) {
			configs.add(c.buildGuiClone());
		}
		return configs;
	}
	
	/**
	 * @return the compactOnStart
	 */
	public synchronized boolean isCompactOnStart() {
		return compactOnStart;
	}

	/**
	 * @param compactOnStart the compactOnStart to set
	 */
	public synchronized void setCompactOnStart(boolean compactOnStart) {
		this.compactOnStart = compactOnStart;
	}
	
	/**
	 * @return the defragOnStart
	 */
	public synchronized boolean isDefragOnStart() {
		return defragOnStart;
	}

	/**
	 * @param defragOnStart the defragOnStart to set
	 */
	public synchronized void setDefragOnStart(boolean defragOnStart) {
		this.defragOnStart = defragOnStart;
	}

	/**
	 * @return the compactOnStop
	 */
	public synchronized boolean isCompactOnStop() {
		return compactOnStop;
	}

	/**
	 * @param compactOnStop the compactOnStop to set
	 */
	public synchronized void setCompactOnStop(boolean compactOnStop) {
		this.compactOnStop = compactOnStop;
	}
	
	/**
	 * Passwords are decoded only when the base load reports success; otherwise they are left as
	 * read.
	 */
	@Override
	public synchronized boolean load(String path) throws Exception {
		boolean result = super.load(path);
		if(result) {
	        for(DataStoreConfig config: storeConfigs) {
	        	config.password = decodePassword(config.password);
	        }
		}
        return result;
	}

	/**
	 * Reconciles the list with the engine types: entries for disabled engines are removed, and
	 * enabled engines with no entry get a freshly seeded one. Existing entries keep their paths.
	 * Returns true if anything was added or removed; nothing is saved here, so the caller decides
	 * whether to persist.
	 */
	public synchronized boolean buildStoreConfigs(ISystemConfig systemConfig, String catalog)  {
		boolean changed = false;
        for(DbEngineTypes engineType : DbEngineTypes.values()) {
        	if(engineType.isDisabled()) {
        		if(getConfigById(engineType.getValue()) != null) {
        			removeConfigById(engineType.getValue());
        			changed = true;
        		}
        		continue;
        	}
        	if(getConfigById(engineType.getValue()) == null) {
	        	DataStoreConfig c = new DataStoreConfig();
	        	c.dbEngineType = engineType.getValue();
	        	if(engineType.isEmbedded()) {
	        		c.path = systemConfig.getEmbeddedDbPath();
	        	}
	        	c.ddlPath = systemConfig.getDdlPath();
	        	c.logPath = systemConfig.getLogFilesPath();
	        	c.catalog = catalog;
	        	c.secureConnection = engineType.isSecureConnection();
	        	c.trustServerCertificate = engineType.isTrustServerCertificate();
	        	storeConfigs.add(c);
	        	changed = true;
        	}
        }				
        return changed;
	}

	/**
	 * Passwords are encoded in place before the base save writes the file, and decoded again in
	 * the finally block. This way the in-memory values return to decoded form even if writing
	 * throws.
	 */
	@Override
	public synchronized void save(String path, boolean updateTimestamp, boolean writeBak) throws Exception {
        for(DataStoreConfig config: storeConfigs) {
        	config.password = encodePassword(config.password);
        }
        try {
        	super.save( path, updateTimestamp, writeBak);
        } finally {
        	for(DataStoreConfig config: storeConfigs) {
        		config.password = decodePassword(config.password);
        	}
        }
	}
}
