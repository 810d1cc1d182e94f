/*
 * Holds the connection settings of a data store and records when its database was last compacted,
 * in a Java-serialized file inside the store path. The compaction date is read from that file once
 * and then cached, and writing a new date also refreshes the cache. A copy for the GUI is made by
 * a JSON round trip and has its password masked.
 */
package components.common.store;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.utils.FileUtils;
import components.base.utils.StringUtils;
import components.common.mapper.JSONMapper;
import components.common.mapper.JSONStreamException;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Locale;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataStoreConfig {
	
	/**
	 * Defaults to the embedded Derby engine; isEmbedded and getDbEngineName look up this code in
	 * DbEngineTypes.
	 */
	public int dbEngineType = DbEngineTypes.DerbyEmbedded.getValue();
	public String path = "";
	public String hostName = "";
	public String userName = "sa";
	public String password = "";
	public String catalog = Branding.agentSchemaName;
	public String port = "";
	public String serviceName = "";
	public String locale=Locale.getDefault().toString();
	public String ddlPath = "";
	public String logPath = "";
	public boolean secureConnection = false;
	public boolean trustServerCertificate = false;

	@XmlTransient
	private Date lastDbCompact = null;
	
	/**
	 * Set once a read has been tried, so the file is read at most once per instance unless
	 * updateLastDbCompact sets a new value.
	 */
	@XmlTransient
	private boolean lastDbCompactLoaded = false;
	
	@JsonProperty
	public synchronized String getDbEngineName() {
		
		return DbEngineTypes.get(this.dbEngineType).getDisplayName();
	}
	
	@JsonProperty
	public synchronized boolean isEmbedded() {
		
		return DbEngineTypes.get(this.dbEngineType).isEmbedded();
	}
	
	/**
	 * Locale, ddlPath, logPath and the compaction state are not compared, so configs differing
	 * only in those are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		
		boolean result = true;
		DataStoreConfig cmp = (DataStoreConfig) obj;
	
		result &= (this.dbEngineType == cmp.dbEngineType);		
		result &= (this.path.equals(cmp.path));
		result &= (this.hostName.equals(cmp.hostName));
		result &= (this.userName.equals(cmp.userName));
		result &= (this.password.equals(cmp.password));
		result &= (this.catalog.equals(cmp.catalog));
		result &= (this.port.equals(cmp.port));
		result &= (this.serviceName.equals(cmp.serviceName));
		result &= (this.secureConnection == cmp.secureConnection);
		result &= (this.trustServerCertificate == cmp.trustServerCertificate);
		
		return result;

	}

	public void updateLastDbCompact(Date dbCompact) {

		try {		
			FileOutputStream fo = new FileOutputStream(this.path + "/lastCompact.obj");
			ObjectOutputStream out = new ObjectOutputStream(fo);
			out.writeObject(dbCompact);
			out.close();
			fo.close();
			// The cache changes only after the write succeeds; if any step throws, ErrorHandler
			// gets the exception and the old cached value stays.
			this.lastDbCompact = dbCompact;
			this.lastDbCompactLoaded = true;
			
		} catch (Exception e) {
			
			ErrorHandler.handleException(e);

		}
	}
	
	public Date getLastDbCompact() {
		
		if (!this.lastDbCompactLoaded) {
		
			try {
				
				if (FileUtils.exists(this.path + "/lastCompact.obj")) {
					
					FileInputStream fo = new FileInputStream(this.path + "/lastCompact.obj");
					ObjectInputStream in = new ObjectInputStream(fo);
										
					try {
						
						this.lastDbCompact = (Date) in.readObject();
						
					} catch (EOFException e) {
						//just to be sure not a valid file
					}
					in.close();
					fo.close();
					
				}				
				
			} catch (Exception e) {
				
				ErrorHandler.handleException(e);

			}
			
			// This is set even when the file is missing or unreadable, so a null result is cached
			// and not retried.
			this.lastDbCompactLoaded = true;
		}
		
		return this.lastDbCompact;
	}
	
	public DataStoreConfig buildGuiClone() throws JSONStreamException, IOException {
		
		// The two @JsonProperty getters are written into the JSON as well; ignoreUnknown lets
		// fromJSON skip them, since they have no matching fields.
		String json = JSONMapper.toJSON(this);
		DataStoreConfig obj = JSONMapper.fromJSON(json,  DataStoreConfig.class);
		
		// Only a non-empty password is masked, so an empty one stays empty in the copy.
		if (!StringUtils.isNullOrEmpty(obj.password)) {
			obj.password = "############";
		}
		
		return obj;		
	}
}
