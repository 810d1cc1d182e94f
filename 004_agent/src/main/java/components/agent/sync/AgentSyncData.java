/*
 * Holds one agent sync exchange as an object that JAXB annotations map to XML, and reads or writes
 * it as a file, optionally through AESFile encryption keyed by ConfigBase.getKey(). Header fields
 * describe the agent and server, list fields carry device, order, ticket and event data, and the
 * config fields carry settings. saveList streams this object to a path. loadList rebuilds one from
 * a path and retries once through XMLReaderFilter when the XML stream fails. callFin empties and
 * drops the large lists and configs by running finalize directly.
 */
package components.agent.sync;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.cipher.AESFile;
import components.base.mapper.TimestampAdapter;
import components.base.mapper.XMLMapper;
import components.base.services.AgentServiceLinkList;
import components.base.utils.StringUtils;
import components.base.xml.XMLReaderFilter;
import components.common.configuration.ConfigBase;
import components.common.configuration.DatabaseConfig;
import components.common.objectchanges.ObjectChangesList;
import components.core.configuration.AgentConfig;
import components.core.configuration.BackupConfig;
import components.core.configuration.EventConfig;
import components.core.configuration.MibConfig;
import components.core.configuration.NetworkConfig;
import components.core.configuration.NotificationConfig;
import components.core.configuration.PreferredBrands;
import components.core.configuration.SmtpConfig;
import components.core.configuration.SnmpConfig;
import components.core.configuration.SyncConfig;
import components.core.configuration.SystemConfig;
import components.core.configuration.TasksRunned;
import components.core.configuration.TrackingConfig;
import components.core.configuration.UpdateConfig;
import components.core.contacts.Client;
import components.core.contacts.Customer;
import components.core.contacts.LocationList;
import components.core.contacts.RecipientGroupList;
import components.core.contacts.RecipientList;
import components.core.device.Contract;
import components.core.device.list.ClearingList;
import components.core.device.list.DeviceList;
import components.core.device.list.GroupList;
import components.core.device.list.OrderRunList;
import components.core.device.list.SupplyPartList;
import components.core.device.list.TCounterList;
import components.core.device.list.TonerLevelList;
import components.core.device.list.TonerOrderList;
import components.core.device.tickets.TicketList;
import components.core.events.DeviceEventList;
import components.core.sync.RemoteCommandList;
import components.core.thinagent.ThinAgentClientList;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.stream.XMLStreamException;

/**
 * Serialized under the root element agentSyncData; ignoreUnknown lets Jackson read JSON that has
 * extra properties without failing.
 */
@XmlRootElement(name = "agentSyncData")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentSyncData {

	// transfer Data
	
	//Container
	@XmlTransient
	public String dataPath;
	
	/**
	 * Fields marked XmlTransient are never written to or read from the XML, so after loadList they
	 * keep their Java defaults.
	 */
	@XmlTransient
	public String dataArchive;
	
	@XmlTransient
	public String dataFile;
	
	
	@XmlTransient
	public long syncJobId;
	
	/**
	 * saveList and loadList take their own crypted argument and do not read this field.
	 */
	@XmlTransient
	public boolean crypted;
	
	/**
	 * Invokes finalize by hand so the held data can be released before garbage collection; any
	 * Throwable is only printed. Afterwards the nulled list and config fields would be missing
	 * from a later saveList.
	 */
	public void callFin()
	{
		try
		{
		this.finalize();
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		// Clearing before nulling empties the list objects themselves, so any other holder of the
		// same list instance also sees it empty.
		if(this.managedDevices!=null) this.managedDevices.clear();
		if(this.unmanagedDevices!=null) this.unmanagedDevices.clear();
		if(this.deviceIds!=null) this.deviceIds.clear();
		if(this.supplyParts!=null) this.supplyParts.clear();
		if(this.incTonerlevels!=null) this.incTonerlevels.clear();
		if(this.changedItems!=null) this.changedItems.clear();
		
		this.managedDevices=null;
		this.unmanagedDevices=null;
		this.supplyParts=null;
		this.incTonerlevels=null;
		this.changedItems=null;
		this.deviceIds=null;
		this.recipients = null;
		this.systemConfig=null;
		this.agentConfig=null;
		this.smtpConfig=null;
		this.networkConfig=null;
		this.databaseConfig=null;
		this.mibConfig=null;
		this.snmpConfig=null;
		this.trackingConfig=null;
		this.notificationConfig=null;
		this.syncConfig=null;
		this.updateConfig=null;
		this.backupConfig=null;
		this.eventConfig=null;
		this.tasksRunned=null;
		this.thinAgents=null;
		super.finalize();
	}
	
	// header

	public String agentId = null;

	public String syncId = null;

	public String agentVersion = null;
	
	public String agentBuild = null;

	public Date agentBuildDate = null;

	public String agentGUIVersion = null;

	public String agentOs = null;

	public String agentBrand = null;
	
	public Date agentBrandDate = null;

	public String agentBrandName = null;
	
	public String agentIP = null;

	public String agentHostname = null;
	
	/**
	 * Primitive header values default to 0 and are always serialized, unlike the String and Date
	 * fields, which are omitted while null.
	 */
	public int agentDbVersion;
	
	public int agentDbFixLevel;
	
	/**
	 * These three default to an empty string rather than null, so they are written even when never
	 * set.
	 */
	public String agentJREVersion="";
	
	public String agentSysArch="";
	
	public String syncRequiredVersion="";
	
	public int agentDiskSpace;
	
	public int agentDiskFreeSpace;

	public String serverId = null;

	public String serverVersion = null;
	
	public String serverBuild = null;
	
	public String extensionKey = null;

	public boolean requestFullUpdate = false;
	
	/**
	 * TimestampAdapter converts between java.sql.Timestamp and the text used in the XML; the same
	 * adapter is used for all three sync timestamps.
	 */
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp syncTimestamp = null;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp lastDownSync = null;
	
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp lastUpSync = null;
	
	/**
	 * The open data lists below use a wrapper element holding one repeated child element per
	 * entry.
	 */
	public boolean forced = false;

	// open data
	@XmlElementWrapper(name = "managedDevices")
	@XmlElement(name = "device")
	public DeviceList managedDevices = new DeviceList();

	/**
	 * Shares the child name device with managedDevices; only the wrapper name keeps the two lists
	 * apart on load.
	 */
	@XmlElementWrapper(name = "unmanagedDevices")
	@XmlElement(name = "device")
	public DeviceList unmanagedDevices = new DeviceList();
	
	@XmlElementWrapper(name = "deviceGroups")
	@XmlElement(name = "deviceGroup")
	public GroupList deviceGroups;
	
	@XmlElementWrapper(name = "supplyParts")
	@XmlElement(name = "supplyPart")
	public SupplyPartList supplyParts;
	
	@XmlElementWrapper(name = "orders")
	@XmlElement(name = "order")
	public TonerOrderList orders;
	
	@XmlElementWrapper(name = "tickets")
	@XmlElement(name = "ticket")
	public TicketList tickets;
	
	@XmlElementWrapper(name = "events")
	@XmlElement(name = "event")
	public DeviceEventList events;
	

	/**
	 * Wrapper and child elements both use the name changedItems.
	 */
	@XmlElementWrapper(name = "changedItems")
	@XmlElement(name = "changedItems")
	public ObjectChangesList changedItems = new ObjectChangesList();

	/**
	 * Config objects are written as nested elements named after the field and are left out while
	 * null.
	 */
	public SystemConfig systemConfig = null;
	
	public AgentConfig agentConfig = null;

	public SmtpConfig smtpConfig = null;

	public NetworkConfig networkConfig = null;

	public DatabaseConfig databaseConfig = null;
	
	public MibConfig mibConfig = null;

	public SnmpConfig snmpConfig = null;
	
	public TrackingConfig trackingConfig = null;

	public NotificationConfig notificationConfig = null;

	public SyncConfig syncConfig = null;

	public UpdateConfig updateConfig = null;

	public BackupConfig backupConfig = null;
	
	public TasksRunned tasksRunned = null;
	
	public EventConfig eventConfig = null;

	public PreferredBrands preferredBrands = null;

	public Client client = null;
	
	public Customer customer = null;
	
	@XmlElementWrapper(name = "recipients")
	@XmlElement(name = "recipient")
	public RecipientList recipients = null;

	@XmlElementWrapper(name = "locations")
	@XmlElement(name = "location")
	public LocationList locations = null;

	@XmlElementWrapper(name = "recipientGroups")
	@XmlElement(name = "recipientGroup")
	public RecipientGroupList recipientGroups = null;
	
	@XmlElementWrapper(name = "clearings")
	@XmlElement(name = "clearing")
	public ClearingList clearings = null;
	
	@XmlElementWrapper(name = "orderRuns")
	@XmlElement(name = "orderRun")
	public OrderRunList orderRuns = null;
	
	@XmlElementWrapper(name = "incTonerLevels")
	@XmlElement(name = "tonerLevel")
	public TonerLevelList incTonerlevels = null;

	@XmlElementWrapper(name = "tCounterNames")
	@XmlElement(name = "tCounter")
	public TCounterList tCounterNames = null;
	
	public Contract contract = null;
	
	public RemoteCommandList remoteCommands = null;
	
	public AgentServiceLinkList agentServiceLinks = null;
	
	public boolean widgetServiceBooked = false;

	public boolean thinAgentServiceBooked = false;
	
	public ThinAgentClientList thinAgents = null;
	
	public int historyDays = 0;
	
	/**
	 * Defaults to 1 when the XML carries no syncVersion element.
	 */
	public int syncVersion=1;
	
	
	// additional Data

	public List<String> deviceIds = null;
	
	/**
	 * Not serialized; set at runtime only.
	 */
	@XmlTransient
	public String exportPath = "";
	
	@XmlTransient
	public String deviceDataPath = "";

	// load and save
	
	public synchronized void saveList(String path, boolean crypted) throws Exception {
		OutputStream xmlstream = null;

		// FileOutputStream creates the file or truncates an existing one before anything is
		// written.
		OutputStream stream = new FileOutputStream(path);

		if (crypted) {
			// With crypted set, XML bytes pass through the encrypting wrapper before they reach
			// the file.
			xmlstream = AESFile.encryptOutputStream(stream,ConfigBase.getKey());
		} else {
			xmlstream = stream;
		}

		XMLMapper.toXMLStream(this, xmlstream);

		// The wrapper is closed before the file stream, so anything still buffered in the
		// encrypting layer is written out first; when not crypted both names refer to the same
		// stream and it is closed twice.
		xmlstream.close();
		stream.close();

	}
	
	public static AgentSyncData loadList(String path, boolean crypted) throws Exception {
		
		// A null or empty path yields a fresh object with default fields instead of an error.
		if(StringUtils.isNullOrEmpty(path)) 
		{
			return new AgentSyncData();
		}
		
		AgentSyncData snyc = null;
		try {
			InputStream xmlstream = null;
			// FileInputStream throws if the file is missing, and that exception propagates to the
			// caller because only XMLStreamException is caught.
			InputStream stream = new FileInputStream(path);

			if (crypted) {
				// When crypted, the decrypting wrapper must match the key used by saveList, or the
				// XML parse fails.
				xmlstream = AESFile.decryptInputStream(stream,ConfigBase.getKey());
			} else {
				xmlstream = stream;
			}

			snyc = XMLMapper.fromXMLStream(xmlstream, AgentSyncData.class);

			xmlstream.close();
			stream.close();

		} catch (XMLStreamException ex) {
			// retry with a filtered reader
			InputStream xmlstream = null;
			// The file is reopened from the start because the first stream has already been partly
			// consumed. XMLReaderFilter wraps the decrypted stream, so it works on plain XML. A
			// second failure propagates to the caller.
			InputStream stream = new FileInputStream(path);

			if (crypted) {
				xmlstream = new XMLReaderFilter(AESFile.decryptInputStream(stream,ConfigBase.getKey()));
			} else {
				xmlstream = new XMLReaderFilter(stream);
			}

			snyc = XMLMapper.fromXMLStream(xmlstream, AgentSyncData.class);

			xmlstream.close();
			stream.close();
		}
		

		// Holds whatever XMLMapper returned from either the first or the filtered attempt.
		return snyc;
	}

}
