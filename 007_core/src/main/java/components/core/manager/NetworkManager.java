/*
 * Keeps one shared manager that records the host's network addresses, runs device scans, starts
 * and stops the SNMP trap receiver and the host service, and re-resolves device IP addresses.
 * initInstance must run first, because getInstance returns null until it has. initInstance blocks
 * until at least one address is found, fills in a blank agent MAC, then fills and saves the
 * network config. scanforDevices runs a DeviceScan and passes its lists to the agent's device
 * handler through handleScannedData. Its finally block resets the scan state whether or not the
 * scan succeeded. getUpdatedIp picks the order of name, host and IP lookups from config flags and
 * sets or clears the device's IPResolv warning bit.
 */
package components.core.manager;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.common.net.Network;
import components.common.net.NetworkTypeEnum;
import components.core.HostService;
import components.core.device.NetworkDevice;
import components.core.device.definition.DefinitionCache;
import components.core.device.enums.DeviceStatus;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.localagent.LocalAgentCore;
import components.core.locale.ThreadLocalizer;
import components.core.netscan.DeviceScan;
import components.core.netscan.ScanResult;
import components.core.netscan.ScanSettings;
import components.core.snmp.DeviceTrapReceiver;
import components.core.snmp.LoggedUnknownHostException;
import components.core.snmp.SnmpCore;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkManager {
	/**
	 * Shared instance, set by initInstance and set back to null by reInitInstance before it is
	 * rebuilt.
	 */
	private static NetworkManager instance;
	/**
	 * Addresses collected by fillIpNetList, as CIDR strings tagged with their interface. The shown
	 * code only appends to this list.
	 */
	private List<Network> ipNetworks = new ArrayList<Network>();
	private DeviceTrapReceiver trapReceiver;
	private HostService hostService;
	/**
	 * Matches names ending in "_#USB" plus anything after it, ignoring case. Group 1 keeps the
	 * text before the suffix, so "Office_#USB001" gives "Office".
	 */
	public static Pattern nameCleanPattern = Pattern.compile("(?iu)(.*)_#USB.*");
	/**
	 * Read and written through synchronized accessors. scanforDevices clears it when a scan ends.
	 */
	private boolean scanning = false;

	public synchronized HostService getHostService() {
		return hostService;
	}

	public synchronized void setHostService(HostService hostService) {
		this.hostService = hostService;
	}

	public synchronized boolean isScanning() {
		return scanning;
	}

	public synchronized void setScanning(boolean scanning) {
		this.scanning = scanning;
	}

	public synchronized DeviceTrapReceiver getTrapReceiver() {
		return trapReceiver;
	}

	/**
	 * Adds one Network for each IPv4 or IPv6 address on interfaces that are not loopback, virtual
	 * or point-to-point. Returns the size of the whole list, not the number just added.
	 */
	private int fillIpNetList() throws SocketException {
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		while(interfaces.hasMoreElements()) {
			NetworkInterface cur = interfaces.nextElement();
			if(!(cur.isLoopback()||cur.isVirtual()||cur.isPointToPoint())){
				for (InterfaceAddress addr : cur.getInterfaceAddresses()) {
					try{
						InetAddress inet_addr = addr.getAddress();
						if (inet_addr instanceof Inet4Address) {
							if(addr.getNetworkPrefixLength()<0){
								ipNetworks.add(new Network(NetworkTypeEnum.IPV4, inet_addr.getHostAddress()+"/24", cur));
							}else{
								ipNetworks.add(new Network(NetworkTypeEnum.IPV4, inet_addr.getHostAddress()+"/"+addr.getNetworkPrefixLength(), cur));
							}
						} else if (inet_addr instanceof Inet6Address) {
							ipNetworks.add(new Network(NetworkTypeEnum.IPV6, inet_addr.getHostAddress()+"/"+addr.getNetworkPrefixLength(), cur));
						}
					}catch(Exception e){
						// A failing address is reported and skipped, so the remaining addresses
						// and interfaces are still read.
						AgentErrorHandler.handleException(e);
					}
				}
			}
		}
		return ipNetworks.size();
	}

	/**
	 * Uses the same interface filter as fillIpNetList but ignores addresses, so interfaces without
	 * any IP are included too. checkMac uses this list.
	 */
	private List<NetworkInterface> getInterfaces() throws SocketException {
		ArrayList<NetworkInterface> interfacesList = new ArrayList<NetworkInterface>();
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		while(interfaces.hasMoreElements()) {
			NetworkInterface cur = interfaces.nextElement();
			if(!(cur.isLoopback()||cur.isVirtual()||cur.isPointToPoint())){
				interfacesList.add(cur);
			}
		}
		return interfacesList;
	}

	/**
	 * Adds an interface once for every IPv4 or IPv6 address it carries. An interface with two
	 * addresses appears twice, and one with no IP address does not appear at all.
	 */
	private List<NetworkInterface> getIpInterfaces() throws SocketException {
		ArrayList<NetworkInterface> interfacesList = new ArrayList<NetworkInterface>();
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		while(interfaces.hasMoreElements()) {
			NetworkInterface cur = interfaces.nextElement();
			if(!(cur.isLoopback()||cur.isVirtual()||cur.isPointToPoint())){
				for (InterfaceAddress addr : cur.getInterfaceAddresses()) {
					try{
						InetAddress inet_addr = addr.getAddress();
						if (inet_addr instanceof Inet4Address) {
							interfacesList.add(cur);
						} else if (inet_addr instanceof Inet6Address) {
							interfacesList.add(cur);
						}
					}catch(Exception e){
						AgentErrorHandler.handleException(e);
					}
				}
			}
		}
		return interfacesList;
	}

	private NetworkManager() {
	}

	public static NetworkManager initInstance()  throws Exception {
		if(instance  == null){
			instance = new NetworkManager();
			// Polls every 10 seconds with no upper limit, so startup waits here until some
			// interface has an address.
			while(instance.fillIpNetList() <= 0){
				LogHandler.getHandler(LogManager.logger).getLog().info("Waiting for network to get ready");
				Thread.sleep(10000);
			}
			// A MAC that is already configured is kept; only a blank one is replaced by the first
			// detected MAC and saved at once.
			if(StringUtils.isNullOrEmpty(ConfigManager.currentConfig.getAgentConfig().getMacAddress())){
				ConfigManager.currentConfig.getAgentConfig().setMacAddress(instance.getFirstMac());
				ConfigManager.currentConfig.getAgentConfig().save(ConfigManager.currentConfig.getConfigPath(), true, true, false);
			}
			ConfigManager.currentConfig.getNetworkConfig().fillIpRanges(false);

			// Both network config steps run only after the address list is filled; the result is
			// then saved to the same config path as the agent config.
			ConfigManager.currentConfig.getNetworkConfig().fillIpSettings(true);
			ConfigManager.currentConfig.getNetworkConfig().save(ConfigManager.currentConfig.getConfigPath(), true, true); 

		}
		return instance;
	}

	/**
	 * The new instance starts with empty fields and a new address list, so a trap receiver or host
	 * service held by the old instance is not carried over.
	 */
	public static NetworkManager reInitInstance()  throws Exception {
		instance = null;
		NetworkManager.initInstance();
		return instance;
	}

	public static NetworkManager getInstance(){
		return instance;
	}

	/**
	 * Returns the live list rather than a copy.
	 */
	public List<Network> getIPNetworks(){
		return ipNetworks;
	}

	/**
	 * Walks interfaces in getIpInterfaces order and returns the first hardware address that
	 * formats to a non-empty string. It throws if there is none, which makes initInstance fail
	 * when the config MAC is blank.
	 */
	public String getFirstMac() throws Exception {
		for (NetworkInterface n : getIpInterfaces()) {
			if(n.getHardwareAddress() != null) {
				String mac = formatMAC(n.getHardwareAddress());
				if(!StringUtils.isNullOrEmpty(mac)){
					return mac;
				}
			}
		}
		throw new Exception("Unable to detect hosts MAC Address.");
	}

	/**
	 * Writes each byte as two uppercase hex digits followed by a colon; a negative byte such as -1
	 * gives "FF". The trailing colon is removed only when the text is longer than 8 characters:
	 * six bytes give 18 characters and "00:1A:2B:3C:4D:5E", while two bytes keep "AB:CD:". An
	 * empty array gives "", which callers treat as no MAC.
	 */
	private String formatMAC(byte[] macBytes) {
		String mac = "";
		StringBuilder sb = new StringBuilder();
		for (byte b : macBytes) {
			sb.append(String.format("%02X:", b));
		}
		if (sb.length() > 8) {
			mac = sb.deleteCharAt(sb.length() - 1).toString();
		} else {
			mac = sb.toString();
		}
		return mac;
	}

	/**
	 * Compares the given MAC, ignoring case, with every filtered interface's formatted MAC.
	 * Returns false for null or empty input and when nothing matches.
	 */
	public boolean checkMac(String agentMac) throws SocketException {
		if(StringUtils.isNullOrEmpty(agentMac)) return false;
		for (NetworkInterface n : getInterfaces()) {
			if(n.getHardwareAddress() != null) {
				String mac = formatMAC(n.getHardwareAddress());
				if(!StringUtils.isNullOrEmpty(mac) && mac.equalsIgnoreCase(agentMac)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Builds a new list on each call, filtering the recorded networks by type; getIPV6Networks
	 * does the same for IPv6.
	 */
	public List<Network> getIPV4Networks()  {
		List<Network> ipv4Networks = new ArrayList<Network>();
		for(Network n : ipNetworks){
			if(n.networkType == NetworkTypeEnum.IPV4){
				ipv4Networks.add(n);
			}
		}
		return ipv4Networks;
	}

	public List<Network> getIPV6Networks() {
		List<Network> ipv6Networks = new ArrayList<Network>();
		for(Network n : ipNetworks){
			if(n.networkType == NetworkTypeEnum.IPV6){
				ipv6Networks.add(n);
			}
		}
		return ipv6Networks;
	}

	/**
	 * The finally block always closes the scan log, rebuilds the device handler's filter map and
	 * clears the scanning flag. It releases scanLogLock only when this thread holds it, which
	 * avoids the IllegalMonitorStateException an unheld ReentrantLock throws, so callers may take
	 * the lock before calling.
	 */
	public ScanResult scanforDevices(ScanSettings scanSettings) throws Exception {

		ScanResult result = null;
		try{
			DefinitionCache.getInstance(ConfigManager.currentConfig.getAgentId()).clearUpdateCache();

			// Passes true, so the scanner is built on SnmpCore.getNewInstance rather than the
			// shared SnmpCore.getInstance.
			DeviceScan scanner = getDeviceScanner(true);
			result = scanner.scan(scanSettings);

			handleScannedData(scanSettings, scanner, result);

			// Logged after handleScannedData, so the counts include its changes to newPrintDevices
			// and missingPrintDevices.
			LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().scanResult, result.printDevices, result.newPrintDevices, result.missingPrintDevices));

		}finally{
			LogHandler.getHandler(LogManager.logger).closeLogScan();
			AgentManager.getInstance().getDeviceHandler(ConfigManager.currentConfig.getAgentId()).buildFilterMap();
			NetworkManager.getInstance().setScanning(false);
			if(LockManager.getInstance().scanLogLock.isHeldByCurrentThread()){
				LockManager.getInstance().scanLogLock.unlock();
			}
		}
		return result;
	}

	/**
	 * Uses the shared SnmpCore and, unlike scanforDevices, leaves the scanning flag, scan log and
	 * device handler lists alone.
	 */
	public ScanResult scanDeviceList(List<NetworkDevice> devices, String extraString) throws Exception {

		ScanResult result = null;
		DeviceScan scanner = getDeviceScanner(false);
		result = scanner.scanDeviceList(devices, extraString);

		return result;
	}

	/**
	 * Both kinds of scanner get the loop wait time, ICMP timeout and ICMP thread count from the
	 * network config before use.
	 */
	private DeviceScan getDeviceScanner(boolean newInstance) throws Exception{
		DeviceScan scanner = null;
		if(newInstance){
			scanner = new DeviceScan(SnmpCore.getNewInstance(false), LocalAgentCore.getInstance(ConfigManager.currentConfig.getAgentId()));
		}else{
			scanner = new DeviceScan(SnmpCore.getInstance(), LocalAgentCore.getInstance(ConfigManager.currentConfig.getAgentId()));
		}
		scanner.ipScanner.loopTime = ConfigManager.currentConfig.getNetworkConfig().getIpScannerWaitTime();
		scanner.ipScanner.icmpTimeout = ConfigManager.currentConfig.getNetworkConfig().getIcmpTimeout();
		scanner.ipScanner.numberofThreads = ConfigManager.currentConfig.getNetworkConfig().getNumberOfICMPThreads();
		return scanner;
	}

	/**
	 * Stores the found lists in the device handler before the null check, so a null print list is
	 * still stored and the method then returns early.
	 */
	private void handleScannedData(ScanSettings scanSettings, DeviceScan scanner, ScanResult result) throws Exception{

		AgentManager.getInstance().getDeviceHandler(ConfigManager.currentConfig.getAgentId()).setFoundOtherDevices(scanner.foundDevices);
		AgentManager.getInstance().getDeviceHandler(ConfigManager.currentConfig.getAgentId()).setFoundPrintDevices(scanner.foundPrintDevices);
		if(scanner.foundPrintDevices == null){
			return;
		}
		// Loops over an array copy, so removing a device in case 7 does not disturb the loop.
		addLoop: for(NetworkDevice device : scanner.foundPrintDevices.toArray(new NetworkDevice[scanner.foundPrintDevices.size()])){
			try{
				// The flag passed to handleFoundDevice is true when any of firstTime, auto or
				// addManaged is set. Codes 4 (already known) and 7 (ignored) lower
				// newPrintDevices: 10 new devices with 2 known and 1 ignored are reported as 7.
				// Code 3 logs both the managed add and the missing-license warning.
				switch(AgentManager.getInstance().getDeviceHandler(ConfigManager.currentConfig.getAgentId()).handleFoundDevice(device, (scanSettings.firstTime || scanSettings.auto || scanSettings.addManaged), scanSettings)){
				case 2:
					LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().addUnmanaged, device.name, device.ipAddress, device.manufacturer, device.model));
					break;
				case 1:
					LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().addManaged, device.name, device.ipAddress, device.manufacturer, device.model));
					break;
				case 3:
					LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().addManaged, device.name, device.ipAddress, device.manufacturer, device.model));
					LogHandler.getHandler(LogManager.logger).logScan.warning(String.format(ThreadLocalizer.getRestLocalizer().addNoLicense, device.name, device.ipAddress, device.manufacturer, device.model));
					break;
				case 4:
					result.newPrintDevices--;
					LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().addKnown, device.name, device.ipAddress, device.manufacturer, device.model));
					break;
				case 5:
					LogHandler.getHandler(LogManager.logger).logScan.warning(String.format(ThreadLocalizer.getRestLocalizer().addFailed, device.name, device.ipAddress, device.manufacturer, device.model));
					break;
				case 6:
					LogHandler.getHandler(LogManager.logger).logScan.warning(String.format(ThreadLocalizer.getRestLocalizer().addFailedGeneral, device.name, device.ipAddress, device.manufacturer, device.model));
					break;
				case 7:
					result.newPrintDevices--;

					// An ignored device is dropped from the found list, so it is not saved, sorted
					// or matched by buildMissingPrintDevices.
					scanner.foundPrintDevices.remove(device);
					LogHandler.getHandler(LogManager.logger).logScan.warning(String.format(ThreadLocalizer.getRestLocalizer().addIgnored, device.name, device.ipAddress, device.manufacturer, device.model));
					continue addLoop;
				case 8:
					LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().addGroupCreated, device.name, device.ipAddress, device.manufacturer, device.model, device.manufacturer));
					break;
				default:
					break;
				}
			}catch(Exception ex){
				// A failure on one device is reported with that device, and the loop goes on to
				// the next one.
				AgentErrorHandler.handleException(ex, device);
			}
		}
		// Automatic scans neither save the result nor rebuild the missing list, so
		// missingPrintDevices keeps the value the scanner produced.
		if(!scanSettings.auto){
			scanner.saveScanResult();
			AgentManager.getInstance().getDeviceHandler(ConfigManager.currentConfig.getAgentId()).setMissingPrintDevices(buildMissingPrintDevices());
			result.missingPrintDevices = AgentManager.getInstance().getDeviceHandler(ConfigManager.currentConfig.getAgentId()).getMissingPrintDevices().count();
		}

		// Sorted last, after ignored devices have been removed.
		scanner.foundPrintDevices.sortByIpAsc();
	}

	/**
	 * Returns the handler's print devices whose MAC has no match in the found print list. It
	 * relies on setFoundPrintDevices having been called first, as handleScannedData does.
	 */
	public DeviceList buildMissingPrintDevices() throws Exception{
		DeviceList missingDevices = new DeviceList();
		for(NetworkDevice device : AgentManager.getInstance().getDeviceHandler(ConfigManager.currentConfig.getAgentId()).getPrintDevices()){
			NetworkDevice n2 = AgentManager.getInstance().getDeviceHandler(ConfigManager.currentConfig.getAgentId()).getFoundPrintDevices().getByMac(device.macAddress);
			if(n2 == null){
				missingDevices.add(device);
			}
		}
		return missingDevices;
	}

	/**
	 * Does nothing unless the trap receiver is enabled in config. The trap log is opened before
	 * the receiver starts, so logTrap is ready when it is first used.
	 */
	public void startTrapReceiver() throws Exception {
		if(ConfigManager.currentConfig.getSnmpConfig().isTrapReceiverEnabled()){
			LogHandler.getHandler(LogManager.logger).initLogTrap();
			trapReceiver = new DeviceTrapReceiver();
			trapReceiver.setPort(ConfigManager.currentConfig.getSnmpConfig().getTrapReceiverPort());
			trapReceiver.start();
			LogManager.logger.getLog().info("SNMP TrapReceiver started on port: "+trapReceiver.getPort());
			LogHandler.getHandler(LogManager.logger).logTrap.info("SNMP TrapReceiver started on port: "+trapReceiver.getPort());
		}
	}

	/**
	 * A failure while stopping is handled and logged here rather than thrown, so shutdown code can
	 * call this without a try block.
	 */
	public void stopTrapReceiver() {
		if(trapReceiver != null){
			try {
				trapReceiver.stop();
				LogManager.logger.getLog().info("Stopped SNMP TrapReceiver on port: "+trapReceiver.getPort());
				LogHandler.getHandler(LogManager.logger).logTrap.info("Stopped SNMP TrapReceiver on port: "+trapReceiver.getPort());
				LogHandler.getHandler(LogManager.logger).closeLogTrap();
			} catch (Exception e) {
				ErrorHandler.handleException(e);
				LogManager.logger.getLog().severe("Unable to shutdown Trapreceiver properbly.");
			}
		}
	}

	/**
	 * If starting fails, the error is logged and hostService keeps its old value. The agent keeps
	 * running, but the message notes it cannot then be autodiscovered.
	 */
	public void startHostService() {
		if(ConfigManager.currentConfig.getNetworkConfig().isHostapdEnabled()){
			try {
				hostService = HostService.start(ConfigManager.currentConfig.getNetworkConfig().getHostapdPort());
				LogManager.logger.getLog().info("Hostappdaemon started on port: "+hostService.port);
			} catch (Exception e) {
				ErrorHandler.handleException(e);
				LogManager.logger.getLog().severe("Unable init Hostappdaemon. You will not be able to autodiscover this agent.");
			}
		}
	}

	/**
	 * hostService is set to null only after stop succeeds, so a failed stop leaves it set.
	 */
	public void stopHostService() {
		if(hostService != null){
			try {
				hostService.stop();
				LogManager.logger.getLog().info("Stopped Hostappdaemon on port: "+hostService.port);
				hostService = null;
			} catch (Exception e) {
				ErrorHandler.handleException(e);
				LogManager.logger.getLog().severe("Unable to stop Hostappdaemon.");
			}
		}
	}

	public InetAddress getUpdatedIp(NetworkDevice device) throws UnknownHostException {

		InetAddress addr = null;
		String name = device.name;
		// The "_#USB" suffix is removed from the name before any lookup by name.
		Matcher match = nameCleanPattern.matcher(device.name);
		if(match.matches()){
			name = match.group(1);
		}
		// With name resolution disabled, only the stored IP string is looked up.
		if(ConfigManager.currentConfig.getSnmpConfig().isDisableNameResulution()){
			//try IP
			try{
				addr = InetAddress.getByName(device.ipAddress);
			}catch(Exception e){
			}
		}else if(ConfigManager.currentConfig.getNetworkConfig().isHostnameFirst()){

			try{
				// In hostname-first mode the order is hostName, then the cleaned name, then the
				// stored IP; each failure is swallowed so the next one is tried.
				addr = InetAddress.getByName(device.hostName);
			}catch(Exception e){
			}

			if(addr == null){
				try{
					addr = InetAddress.getByName(name);
				}catch(Exception e){
				}
			}

			//lets try with IP as last chance
			if(addr == null){
				try{
					addr = InetAddress.getByName(device.ipAddress);
				}catch(Exception e){
				}
			}

		}else{
			// When the cleaned name is just the stored IP, hostName is tried before that name, and
			// there is no separate IP step.
			if(name.trim().equals(device.ipAddress)){
				try{
					addr = InetAddress.getByName(device.hostName);
				}catch(Exception e){
				}
				if(addr == null){
					try{
						addr = InetAddress.getByName(name);
					}catch(Exception e){
					}
				}
			}else{
				try{
					// Empty or all-digit names are skipped. Otherwise the name is tried first,
					// then hostName, then the stored IP.
					if(!StringUtils.isNullOrEmpty(name) && !StringUtils.isNumeric(name)){
						addr = InetAddress.getByName(name);
					}
				}catch(Exception e){
				}
				if(addr == null){
					try{
						addr = InetAddress.getByName(device.hostName);
					}catch(Exception e){
					}
				}
				//lets try with IP as last chance
				if(addr == null){
					try{
						addr = InetAddress.getByName(device.ipAddress);
					}catch(Exception e){
					}
				}
			}
		}
		if(addr != null){
			if(!addr.getHostAddress().equals(device.ipAddress)){
				LogHandler.getHandler(LogManager.logger).logSnmp.info(String.format("Ip Address for device: %s updated from: %s to %s", device.hostName, device.ipAddress, addr.getHostAddress()));
				if (device.hostName.equals(device.ipAddress)) {
                                    device.hostName = addr.getCanonicalHostName();
                                }
                                device.ipAddress = addr.getHostAddress();
				device.lastIpUpdate = new Timestamp((new Date()).getTime());
				device.updateTimestamp();
			}
			//Reset the IPResolv bit
			device.trackingWarningFlags &= ~TrackingWarningFlags.IPResolv.getValue();
		}else{
			// When no lookup succeeds, the IPResolv bit is set, the device and its print status
			// are marked unreachable, and a LoggedUnknownHostException is thrown. A successful
			// call therefore never returns null.
			device.trackingWarningFlags |= TrackingWarningFlags.IPResolv.getValue();
			device.isReachable = false;
			if(device.printDevice != null){
				device.printDevice.deviceStatus = DeviceStatus.notReachable.getValue();
			}
			LogHandler.getHandler(LogManager.logger).logSnmp.severe(String.format("Failed to resolve IPAddress for device: %s/%s", device.name, device.ipAddress));
			throw new LoggedUnknownHostException(String.format("Failed to resolve IPAddress for device: %s/%s", device.name, device.ipAddress));
		}
		return addr;
	}



}
