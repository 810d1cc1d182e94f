/*
 * Walks a network device's SNMP subtrees and saves the collected OID/value pairs as an XML walk
 * file that can be read back. Each scan method takes the SNMP lock and walks one subtree through
 * SnmpCore into its own list field. It then releases the lock, opening and closing its own request
 * only when the caller passes none. scanMibs checks reachability once, retrying with V1 when the
 * setting is V2c_V1, then runs the chosen scans over one shared request and closes it. saveWalk
 * serializes the lists with the agent version and build into a file named from the device and
 * time, and loadWalk reads such a file and rebuilds each pair's numeric OID.
 */
package components.core.snmp;

import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.base.utils.StringUtils;
import components.core.configuration.SnmpSetting;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.definition.DeviceCapabilities;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.manager.LockManager;
import components.snmp.SnmpException;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;
import components.snmp.SnmpUtils;
import components.snmp.SnmpVersionEnum;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.stream.XMLStreamException;

/**
 * The walker itself is the XML root; each list field becomes a wrapped group of OidPair elements,
 * and fields marked transient are left out of the file.
 */
@XmlRootElement
public class DeviceWalker 
{	
	/**
	 * Written as attributes of the root element, so a saved walk records the agent version and
	 * build that produced it.
	 */
	@XmlAttribute(name = "AgentVersion")
	public String AgentVersion = "";
	@XmlAttribute(name = "Build")
	public String	Build = "";
	
	public String agentId = "";
	
	/**
	 * Transient, so it is never written; a walker created through the private constructor keeps it
	 * null, so scans need a walker built by a public constructor.
	 */
	@XmlTransient
	private SnmpCore snmpCore;
	
	/**
	 * Target of every scan while non-null; both public constructors set it, so the hostIp branches
	 * of the scans run only after setDevice(null).
	 */
	private NetworkDevice device;
	
	/**
	 * Set only by the address constructor and setHostIp; the device constructor leaves it null.
	 */
	private String hostIp;
	private String customMibOid;
	/**
	 * Base name of the saved walk, fixed at construction; saveWalk adds the directory and the
	 * .scsf suffix.
	 */
	private String fileName;
	
	/**
	 * Applied to the request before each walk, replacing whatever timeout and retry count a
	 * caller-supplied request carried.
	 */
	private int timeout = 5000;
	private int retries = 8;
	
	// Walker specific data
	@XmlTransient
	private final String printMibOID = "printmib";
	@XmlTransient
	private final String systemMibOID = "system";
	@XmlTransient
	private final String hostMibOID = "host";
	@XmlTransient
	private final String privateMibOID = "private";
	@XmlTransient
	private final String interfaceMibOID = "interfaces"; 
	@XmlTransient
	private final String ipMibOID = "ip"; 
	
	/**
	 * Held for callers through the synchronized accessors; no scan here reads or sets them.
	 */
	private DeviceCapabilities capabilities = null;
	private PrintCounter counter = null;
	
	/**
	 * hostMib and systemMib start as empty lists and the other groups as null, so a subtree that
	 * was never scanned has no wrapper in the file; loadWalk null-checks only the null-initialized
	 * lists.
	 */
	@XmlElementWrapper(name = "hostMib")
	@XmlElement(name = "OidPair")
	public List<OidPair> hostMib = new ArrayList<OidPair>();
		
	@XmlElementWrapper(name = "systemMib")
	@XmlElement(name = "OidPair")
	public List<OidPair> systemMib = new ArrayList<OidPair>();
	
	@XmlElementWrapper(name = "printMib")
	@XmlElement(name = "OidPair")
	public List<OidPair> printMib = null;

	@XmlElementWrapper(name = "privateMib")
	@XmlElement(name = "OidPair")
	public List<OidPair> privateMib = null;
	
	@XmlElementWrapper(name = "interfaceMib")
	@XmlElement(name = "OidPair")
	public List<OidPair> interfaceMib = null;
	
	@XmlElementWrapper(name = "ipMib")
	@XmlElement(name = "OidPair")
	public List<OidPair> ipMib = null;
	
	@XmlElementWrapper(name = "customMib")
	@XmlElement(name = "OidPair")
	public List<OidPair> customMib = null;
	
	/**
	 * Names the walk file from the device address with dots turned into underscores, then
	 * manufacturer and model when non-empty, then the current time; an address a.b.c.d with maker
	 * M and model X gives mib_a_b_c_d_M_X_ followed by the formatted time.
	 */
	public DeviceWalker(NetworkDevice device,String agentId, String agentVersion,String buildNo)
		throws Exception
	{
		this.snmpCore = SnmpCore.getInstance();
		this.device = device;
		this.agentId = agentId;
		this.AgentVersion = agentVersion;
		this.Build = buildNo;
			
		fileName = "mib_" + device.ipAddress.replace(".", "_");
		
		if (!StringUtils.isNullOrEmpty(device.manufacturer)){
			fileName += "_" + device.manufacturer;
		}
		
		if (!StringUtils.isNullOrEmpty(device.model)){
			fileName += "_" + device.model;
		}
		
		fileName += "_" + StringUtils.FormatDateTimeLong(new Date());
		
	}
	
	public DeviceWalker(String hostIp, String agentId, String agentVersion,String buildNo)
		throws Exception
	{
		this.snmpCore = SnmpCore.getInstance();
		
		// Build minimum required device for a snmp walk
		this.device = new NetworkDevice(agentId);
		// initPrintDevice runs before the fields are filled, and the address fills name and host
		// name because it is the only identity this constructor receives.
		this.device.initPrintDevice();
		this.device.ipAddress = hostIp;
		this.device.name = hostIp;
		this.device.hostName = hostIp;
		
		this.hostIp = hostIp;
		this.agentId = agentId;
		this.AgentVersion = agentVersion;
		this.Build = buildNo;
		
		// Unlike the device constructor, no manufacturer or model is added, giving mib_ plus the
		// underscored address and the time.
		fileName = "mib_" + hostIp.replace(".", "_") + "_" + StringUtils.FormatDateTimeLong(new Date());
	}
	
	/**
	 * Private and not called in this class; it leaves device, hostIp and snmpCore null and the
	 * lists at their initializers, for the mapper that fills a walker from a file.
	 */
	private DeviceWalker(){}
	
	/**
	 * Walks the print subtree into printMib, replacing any earlier list, and reports failure as
	 * false rather than by throwing, because every exception inside the try goes to
	 * AgentErrorHandler.
	 */
	public boolean scanPrintMib(SnmpRequest request) 
		throws UnknownHostException, SnmpException
	{
		boolean success = false;
		// True only when this method created the request, so finally closes that session but
		// leaves a caller's request open for the next scan.
		boolean sessionFlag = false;
		try
		{
			LogHandler.getHandler(LogManager.logger).logSnmp.info("Starting Print Mib Scan");
			// The lock is held for the whole walk and released in finally, including when the walk
			// throws.
			LockManager.getInstance().getSnmpLock();
			
			// The device-based request is used while a device is set; the address path is the
			// fallback when it is null.
			if (this.device != null)
			{
				if (request == null)
				{
					request = this.snmpCore.getNewRequest(this.device);
					sessionFlag = true;
				}
				
				// Set on every call, so a shared request is reconfigured by each scan with the
				// same values.
				request.getConfig().setSnmpTimeout(this.timeout);
				request.setMaxRetries(this.retries);
				
				this.printMib = this.snmpCore.doWalk(this.device, request, this.printMibOID,null,null);
			}
			else
			{
				if (request == null)
				{
					request = this.snmpCore.getNewRequest(this.hostIp);
					sessionFlag = true;
				}
				
				request.getConfig().setSnmpTimeout(this.timeout);
				request.setMaxRetries(this.retries);
				
				this.printMib = this.snmpCore.doWalk(this.hostIp, request, this.printMibOID,null,null);
			}
				
			LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished Print Mib Scan");
			success = true;
		}
		catch (Exception ex)
		{
			// Reported here instead of rethrown, so success stays false and callers see only the
			// boolean.
			AgentErrorHandler.handleException(ex);
		}
		finally
		{
			if (request != null)
			{
				if (sessionFlag)
				{
					request.closeSession();
				}
			}
			
			LockManager.getInstance().freeSnmpLock();
		}
		
		return success;
	}
	
	/**
	 * Same lock, session and error handling as scanPrintMib, walking the host subtree into
	 * hostMib.
	 */
	public boolean scanHostMib(SnmpRequest request) 
		throws UnknownHostException, SnmpException
	{
		boolean success = false;
		boolean sessionFlag = false;
		try
		{
			LogHandler.getHandler(LogManager.logger).logSnmp.info("Starting Host Mib Scan");
			LockManager.getInstance().getSnmpLock();
			
			if (this.device != null)
			{
				if (request == null)
				{
					request = this.snmpCore.getNewRequest(this.device);
					sessionFlag = true;
				}
				request.getConfig().setSnmpTimeout(this.timeout);
				request.setMaxRetries(this.retries);
				
				this.hostMib = this.snmpCore.doWalk(this.device, request, this.hostMibOID,null,null);
			}
			else
			{					
				if (request == null)
				{
					request = this.snmpCore.getNewRequest(this.hostIp);
					sessionFlag = true;
				}
				request.getConfig().setSnmpTimeout(this.timeout);
				request.setMaxRetries(this.retries);
				
				this.hostMib = this.snmpCore.doWalk(this.hostIp, request, this.hostMibOID,null,null);
			}
			
			LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished Host Mib Scan");
			success = true;
		}
		catch (Exception ex)
		{
			AgentErrorHandler.handleException(ex);
		}
		finally
		{
			if (request != null)
			{
				if (sessionFlag)
				{
					request.closeSession();
				}
			}
			
			LockManager.getInstance().freeSnmpLock();
		}
		
		return success;
	}
	
	/**
	 * Same pattern for the system subtree into systemMib.
	 */
	public boolean scanSystemMib(SnmpRequest request) 
		throws UnknownHostException, SnmpException
	{
		boolean success = false;
		boolean sessionFlag = false;
		try
		{
			LogHandler.getHandler(LogManager.logger).logSnmp.info("Starting System Mib Scan");
			LockManager.getInstance().getSnmpLock();

			if (this.device != null)
			{
				if (request == null)
				{
					request = this.snmpCore.getNewRequest(this.device);
					sessionFlag = true;
				}
				request.getConfig().setSnmpTimeout(this.timeout);
				request.setMaxRetries(this.retries);
				
				this.systemMib = this.snmpCore.doWalk(this.device, request, this.systemMibOID,null,null);
			}
			else
			{				
				if (request == null)
				{
					request = this.snmpCore.getNewRequest(this.hostIp);
					sessionFlag = true;
				}
				request.getConfig().setSnmpTimeout(this.timeout);
				request.setMaxRetries(this.retries);
				
				this.systemMib = this.snmpCore.doWalk(this.hostIp, request, this.systemMibOID,null,null);
			}
				
			LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished System Mib Scan");
			success = true;
		}
		catch (Exception ex)
		{
			AgentErrorHandler.handleException(ex);
		}
		finally
		{
			if (request != null)
			{
				if (sessionFlag)
				{
					request.closeSession();
				}
				
			}
			
			LockManager.getInstance().freeSnmpLock();
		}
		
		return success;
	}
	
	/**
	 * Walks the private subtree, passing both extra PDU lists to doWalk on the device path, then
	 * sorts the result; the sort sits inside the try, so a sort failure also yields false.
	 */
	public boolean scanPrivateMib(SnmpRequest request,List<SnmpPDU> extraPDUList,List<SnmpPDU> privateExtraSinglePDUs) 
		throws UnknownHostException, SnmpException
	{
		boolean success = false;
		boolean sessionFlag = false;
		try
		{
			LogHandler.getHandler(LogManager.logger).logSnmp.info("Starting Private Mib Scan");
			LockManager.getInstance().getSnmpLock();
			
			if (this.device != null)
			{
				if (request == null)
				{
					request = this.snmpCore.getNewRequest(this.device);
					sessionFlag = true;
				}
				
				request.getConfig().setSnmpTimeout(this.timeout);
				request.setMaxRetries(this.retries);
				
				this.privateMib = this.snmpCore.doWalk(this.device, request, this.privateMibOID,extraPDUList,privateExtraSinglePDUs);
			}
			else
			{	
				if (request == null)
				{
					request = this.snmpCore.getNewRequest(this.hostIp);
					sessionFlag = true;
				}
				
				request.getConfig().setSnmpTimeout(this.timeout);
				request.setMaxRetries(this.retries);
				
				// The address path walks with no extra PDU lists, whatever the caller supplied.
				this.privateMib = this.snmpCore.doWalk(this.hostIp, request, this.privateMibOID,null,null);
			}
				
			LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished Private Mib Scan");
			
			// Order numerically by the OID components following the shared private prefix
			Collections.sort(this.privateMib, new Comparator<OidPair>() {
				@Override
				public int compare(OidPair o1, OidPair o2) {
					// substring(1) drops the first character before splitting on dots, so
					// .1.3.6.1.4.1.5.2 gives the parts 1,3,6,1,4,1,5,2.
					String[] oid1 = o1.oidNumber.substring(1).split("\\.");
					String[] oid2 = o2.oidNumber.substring(1).split("\\.");
					
					// The loop runs to the longer length and a part missing from the shorter OID
					// counts as 0, so .1.3.6.1.4.1.5 and .1.3.6.1.4.1.5.0 compare equal.
					int splits = oid1.length;
					if (oid2.length > oid1.length){
						splits = oid2.length;
					}
					
					// Starting at index 5 skips the first five parts and compares the rest as
					// numbers, so .1.3.6.1.4.1.5.2 sorts before .1.3.6.1.4.1.5.10, an order a
					// string sort would reverse.
					for (int i = 5; i < splits; i++){
						int oid1n = 0;
						int oid2n = 0;
						if (oid1.length > i){
							// A non-numeric part throws NumberFormatException, which the
							// surrounding catch turns into a false result.
							oid1n = Integer.parseInt(oid1[i]);
						}
						if (oid2.length > i){
							oid2n = Integer.parseInt(oid2[i]);
						}
						
						if (oid1n < oid2n){
							return -1;	
						}else if (oid1n > oid2n){
							return 1;
						}
					}

					// Reached when every part from index 5 on matches, so differences in the first
					// five parts never affect the order.
					return 0;
				}});
			
			LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished Private Mib Sort");
			
			success = true;
		}
		catch (Exception ex)
		{
			AgentErrorHandler.handleException(ex);
		}
		finally
		{
			if (request != null)
			{
				if (sessionFlag)
				{
					request.closeSession();
				}
			}
			
			LockManager.getInstance().freeSnmpLock();
		}
		
		return success;
	}
	
	/**
	 * Same pattern for the interfaces subtree into interfaceMib.
	 */
	public boolean scanInterfaceMib(SnmpRequest request) 
			throws UnknownHostException, SnmpException
		{
			boolean success = false;
			boolean sessionFlag = false;
			try
			{
				LogHandler.getHandler(LogManager.logger).logSnmp.info("Starting Interface Mib Scan");
				LockManager.getInstance().getSnmpLock();
				
				if (this.device != null)
				{
					if (request == null)
					{
						request = this.snmpCore.getNewRequest(this.device);
						sessionFlag = true;
					}
					
					request.getConfig().setSnmpTimeout(this.timeout);
					request.setMaxRetries(this.retries);
					
					this.interfaceMib = this.snmpCore.doWalk(this.device, request, this.interfaceMibOID,null,null);
				}
				else
				{	
					if (request == null)
					{
						request = this.snmpCore.getNewRequest(this.hostIp);
						sessionFlag = true;
					}
					
					request.getConfig().setSnmpTimeout(this.timeout);
					request.setMaxRetries(this.retries);
					
					this.interfaceMib = this.snmpCore.doWalk(this.hostIp, request, this.interfaceMibOID,null,null);
				}
					
				LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished Interface Mib Scan");
				
				success = true;
			}
			catch (Exception ex)
			{
				AgentErrorHandler.handleException(ex);
			}
			finally
			{
				if (request != null)
				{
					if (sessionFlag)
					{
						request.closeSession();
					}
				}
				
				LockManager.getInstance().freeSnmpLock();
			}
			
			return success;
		}
	
/**
 * Same pattern for the ip subtree into ipMib.
 */
public boolean scanIpMib(SnmpRequest request) 
			throws UnknownHostException, SnmpException
		{
			boolean success = false;
			boolean sessionFlag = false;
			try
			{
				LogHandler.getHandler(LogManager.logger).logSnmp.info("Starting Ip Mib Scan");
				LockManager.getInstance().getSnmpLock();
				
				if (this.device != null)
				{
					if (request == null)
					{
						request = this.snmpCore.getNewRequest(this.device);
						sessionFlag = true;
					}
					
					request.getConfig().setSnmpTimeout(this.timeout);
					request.setMaxRetries(this.retries);
					
					this.ipMib = this.snmpCore.doWalk(this.device, request, this.ipMibOID,null,null);
				}
				else
				{	
					if (request == null)
					{
						request = this.snmpCore.getNewRequest(this.hostIp);
						sessionFlag = true;
					}
					
					request.getConfig().setSnmpTimeout(this.timeout);
					request.setMaxRetries(this.retries);
					
					this.ipMib = this.snmpCore.doWalk(this.hostIp, request, this.ipMibOID,null,null);
				}
					
				LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished Ip Mib Scan");
				
				success = true;
			}
			catch (Exception ex)
			{
				AgentErrorHandler.handleException(ex);
			}
			finally
			{
				if (request != null)
				{
					if (sessionFlag)
					{
						request.closeSession();
					}
					
				}
				
				LockManager.getInstance().freeSnmpLock();
			}
			
			return success;
		}
	
	/**
	 * Walks a caller-chosen root, kept in customMibOid, into customMib; its start and finish
	 * messages log at fine level, where the other scans use info.
	 */
	public boolean scanCustomMib(String customMibOid, SnmpRequest request) 
			throws UnknownHostException, SnmpException
		{
			boolean success = false;
			boolean sessionFlag = false;			
			try
			{
				LogHandler.getHandler(LogManager.logger).logSnmp.fine("Starting Custom Mib Scan");
				this.customMibOid = customMibOid;
				LockManager.getInstance().getSnmpLock();
				if (this.device != null)
				{
					if (request == null)
					{
						request = this.snmpCore.getNewRequest(this.device);
						sessionFlag = true;
					}
					
					request.getConfig().setSnmpTimeout(this.timeout);
					request.setMaxRetries(this.retries);
					
					this.customMib = this.snmpCore.doWalk(this.device, request, this.customMibOid,null,null);
				}
				else
				{	
					if (request == null)
					{
						request = this.snmpCore.getNewRequest(this.hostIp);
						sessionFlag = true;
					}
					
					request.getConfig().setSnmpTimeout(this.timeout);
					request.setMaxRetries(this.retries);
					
					this.customMib = this.snmpCore.doWalk(this.hostIp, request, this.customMibOid,null,null);
				}
				
				LogHandler.getHandler(LogManager.logger).logSnmp.fine("Finished Custom Mib Scan");
				success = true;
			}
			catch (Exception ex)
			{
				AgentErrorHandler.handleException(ex);
			}
			finally
			{
				if (request != null)
				{
					if (sessionFlag)
					{
						request.closeSession();
					}
					
				}
				
				LockManager.getInstance().freeSnmpLock();
			}
			
			return success;
		}
	
	/**
	 * Runs every fixed scan, plus the custom one when customMibOid is non-empty, over a single
	 * request for the device; device must be non-null, since the request and log message use it
	 * before any check.
	 */
	public boolean scanMibs(String customMibOid,List<SnmpPDU> privateExtraPDUs,List<SnmpPDU> privateExtraSinglePDUs) throws Exception{
		SnmpRequest request = this.snmpCore.getNewRequest(this.device);
		SnmpSetting v1config = null;
		
		LogHandler.getHandler(LogManager.logger).logSnmp.info("Starting Mib Scan for device: " + this.device.ipAddress);
		
		// The third argument is true unless the setting is V2c_V1, and only that setting gets a
		// second attempt; any other unreachable setting closes the session and returns false.
		if (!snmpCore.checkWalkIsReachable(device, request, (request.getConfig().getVersion() != SnmpVersionEnum.V2c_V1.getValue()))){
			if (request.getConfig().getVersion() != SnmpVersionEnum.V2c_V1.getValue()){
				LogHandler.getHandler(LogManager.logger).logSnmp.warning("Device not reachable for Mib Scan for device: " + this.device.ipAddress);
				request.closeSession();
				return false;
			}
			
			// A new SnmpSetting built from the request's settings is switched to V1; the old
			// session is closed before the new request is opened with it.
			v1config = new SnmpSetting((SnmpSetting)request.getConfig());
			v1config.setVersion(SnmpVersionEnum.V1.getValue());
			
			if (request != null) request.closeSession();
			request = this.snmpCore.getNewRequest(this.device, v1config);
			
			// If V1 is unreachable too, the scan gives up and returns false.
			if (!snmpCore.checkWalkIsReachable(device, request, true)){
				LogHandler.getHandler(LogManager.logger).logSnmp.warning("Device not reachable for Mib Scan for device: " + this.device.ipAddress);
				request.closeSession();
				return false;
			}
		}
		
		boolean success = true;
		// &= on booleans always evaluates its right side, so every scan still runs after an
		// earlier one failed, and the result is true only if all succeeded.
		success &= this.scanHostMib(request);
		success &= this.scanSystemMib(request);
		
		success &= this.scanPrintMib(request);
		success &= this.scanPrivateMib(request,privateExtraPDUs,privateExtraSinglePDUs);
		
		success &= this.scanInterfaceMib(request);
		success &= this.scanIpMib(request);
		
		if (!StringUtils.isNullOrEmpty(customMibOid)){
			success &= this.scanCustomMib(customMibOid, request);
		}
		
		LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished Mib Scan for device: " + this.device.ipAddress);
		
		// Closed here because each scan received the request from this method and so left its
		// session open.
		request.closeSession();
		return success;
	}
	
	/**
	 * Runs scanMibs, then replaces device with a new device carrying counters and alerts read from
	 * the agent's store and clones of the original toners refilled with their stored levels; the
	 * scans themselves use the original device.
	 */
	public boolean scanMibsFullDevice(String customMibOid,List<SnmpPDU> privateExtraPDUs,List<SnmpPDU> privateExtraSinglePDUs) throws Exception{
		
		boolean success = scanMibs(customMibOid, privateExtraPDUs, privateExtraSinglePDUs);
		
		// Full scan also attaches the stored counters, alerts and toner levels to a copy of the device
		NetworkDevice newDevice = new NetworkDevice(agentId);
		newDevice.initPrintDevice();
		newDevice.cloneFrom(device);
		
		LogHandler.getHandler(LogManager.logger).logSnmp.info("Collecting counters for device: " + this.device.ipAddress);
		newDevice.printDevice.counters.clear();
		newDevice.printDevice.counters.addAll(AgentManager.getInstance().getStoreHandler(agentId).getPrintCounters(this.device, "", "", 0, 0));
		
		LogHandler.getHandler(LogManager.logger).logSnmp.info("Collecting alerts for device: " + this.device.ipAddress);
		newDevice.printDevice.alerts.clear();
		newDevice.printDevice.alerts.addAll(AgentManager.getInstance().getStoreHandler(agentId).getAlerts(this.device, "", "", 0, 0));
		
		// Toner clones are appended after whatever cloneFrom placed in the list, and the level
		// refill runs on every toner in the new device's list.
		for (Toner toner : this.device.printDevice.toners){
			newDevice.printDevice.toners.add(toner.cloneToner());
		}
		
		for (Toner toner : newDevice.printDevice.toners){
			LogHandler.getHandler(LogManager.logger).logSnmp.info("Collecting tonerlevels for toner: " + toner.tonerDescription + " device: " + this.device.ipAddress);
			toner.tonerLevels.clear();
			toner.tonerLevels.addAll(AgentManager.getInstance().getStoreHandler(agentId).getTonerLevels(toner, "", "", 0, 0));
		}
		
		// Replaced even when the scans failed, since success is only passed back.
		this.device = newDevice;
		
		return success;
	}
	
	/**
	 * Same reachability check and V1 retry as the other scanMibs, with each fixed scan switched by
	 * its flag; this version logs nothing itself, and the custom scan depends only on customMibOid
	 * being non-empty.
	 */
	public boolean scanMibs(
			boolean hostMib,
			boolean systemMib,
			boolean printMib,
			boolean privateMib,
			boolean interfaceMib,
			boolean ipMib,
			String customMibOid,
			List<SnmpPDU> privateExtraPDUs,
			List<SnmpPDU> privateExtraSinglePDUs) throws Exception{
		SnmpRequest request = this.snmpCore.getNewRequest(this.device);
		SnmpSetting v1config = null;
		
		if (!snmpCore.checkWalkIsReachable(device, request, (request.getConfig().getVersion() != SnmpVersionEnum.V2c_V1.getValue()))){
			if (request.getConfig().getVersion() != SnmpVersionEnum.V2c_V1.getValue()){
				request.closeSession();
				return false;
			}
			
			v1config = new SnmpSetting((SnmpSetting)request.getConfig());
			v1config.setVersion(SnmpVersionEnum.V1.getValue());
			
			if (request != null) request.closeSession();
			request = this.snmpCore.getNewRequest(this.device, v1config);
			
			if (!snmpCore.checkWalkIsReachable(device, request, true)){
				request.closeSession();
				return false;
			}
		}
		
		boolean success = true;
		if (hostMib) success &= this.scanHostMib(request);
		if (systemMib) success &= this.scanSystemMib(request);
		
		if (printMib) success &= this.scanPrintMib(request);
		if (privateMib) success &= this.scanPrivateMib(request,privateExtraPDUs,privateExtraSinglePDUs);
		
		if (interfaceMib) success &= this.scanInterfaceMib(request);
		if (ipMib) success &= this.scanIpMib(request);

		if (!StringUtils.isNullOrEmpty(customMibOid)){
			success &= this.scanCustomMib(customMibOid, request);
		}
		
		request.closeSession();
		return success;
	}
	
	/**
	 * Writes this walker to the configured walk directory as fileName.scsf and returns that path;
	 * device must be set, because its address is logged first.
	 */
	public String saveWalk() throws XMLStreamException, IOException{
		LogHandler.getHandler(LogManager.logger).logSnmp.info("Building scsf file for device: " + this.device.ipAddress);
		String file = ConfigManager.getCurrentConfig().getSystemConfig().getMibWalkPath() + "/" + fileName + ".scsf";
		XMLMapper.toXMLFile(this, file, true);
		
		return file;
	}
	
	/**
	 * Reads a saved walk and rebuilds oidNumber from oid for each pair; the lists that start as
	 * null are checked first, while hostMib and systemMib are walked directly.
	 */
	public static DeviceWalker loadWalk(String fileName) throws XMLStreamException, IOException{
		DeviceWalker walk = XMLMapper.fromXMLFile(fileName, DeviceWalker.class);
		
		for (OidPair pair: walk.hostMib){
			pair.oidNumber = SnmpUtils.oidToNumber(pair.oid);
		}
		if (walk.interfaceMib != null) for (OidPair pair: walk.interfaceMib){
			pair.oidNumber = SnmpUtils.oidToNumber(pair.oid);
		}
		if (walk.ipMib != null) for (OidPair pair: walk.ipMib){
			pair.oidNumber = SnmpUtils.oidToNumber(pair.oid);
		}
		for (OidPair pair: walk.systemMib){
			pair.oidNumber = SnmpUtils.oidToNumber(pair.oid);
		}
		if (walk.printMib != null) for (OidPair pair: walk.printMib){
			pair.oidNumber = SnmpUtils.oidToNumber(pair.oid);
		}
		if (walk.privateMib != null) for (OidPair pair: walk.privateMib){
			pair.oidNumber = SnmpUtils.oidToNumber(pair.oid);
		}
		
		return walk;	
	}
	
	/**
	 * Getters and setters synchronize on the walker, so each read or write of these fields takes
	 * its monitor.
	 */
	public synchronized DeviceCapabilities getCapabilities()
	{
		return this.capabilities;
	}
	
	public synchronized void setCapabilities(DeviceCapabilities capabilities)
	{
		this.capabilities = capabilities;
	}

	public synchronized PrintCounter getCounter()
	{
		return this.counter;
	}
	
	public synchronized void setCounter(PrintCounter counter)
	{
		this.counter = counter;
	}

	public synchronized NetworkDevice getDevice()
	{
		return this.device;
	}
	
	public synchronized void setDevice(NetworkDevice device)
	{
		this.device = device;
	}

	public synchronized String getHostIp()
	{
		return this.hostIp;
	}
	
	public synchronized void setHostIp(String hostIp)
	{
		this.hostIp = hostIp;
	}
	
	/**
	 * A new timeout takes effect when the next scan configures its request.
	 */
	public synchronized int getTimeout()
	{
		return this.timeout;
	}
	
	public synchronized void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}
}
