/*
 * Runs network discovery: scan loads the requested IP ranges into an IPScanner, executeScan
 * serializes runs through LockManager and logs start and end, and scanLoop hands each batch of
 * ping-responsive devices to SNMP updating while the ping sweep is still running. After the sweep
 * it optionally runs a local-agent pass and splits printers from other devices. The two public
 * device lists hold the last network scan's outcome and are read by saveScanResult. scanDeviceList
 * instead updates a caller-given device list through SNMP and local agent without any pinging, and
 * both paths report counts as a ScanResult.
 */
package components.core.netscan;

import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.core.device.IpRange;
import components.core.device.NetworkDevice;
import components.core.device.list.DeviceList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.localagent.LocalAgentCore;
import components.core.localagent.LocalAgentDeviceUpdater;
import components.core.locale.ThreadLocalizer;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.manager.LockManager;
import components.core.manager.NetworkManager;
import components.core.snmp.SnmpCore;
import components.core.snmp.SnmpDeviceUpdater;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeviceScan {    
			 
	/**
	 * Each SNMP updater is built on this core, and a network scan points its log at the scan log.
	 */
	private SnmpCore snmpCore;
	private LocalAgentCore localAgentCore;
	/**
	 * Printing devices from the last network scan; assigned only in scanLoop, so it stays null
	 * until a network scan has run.
	 */
	public DeviceList foundPrintDevices;
	/**
	 * Non-printing devices from the last network scan, left after printers were moved into
	 * foundPrintDevices.
	 */
	public DeviceList foundDevices;
	/**
	 * Reused across scans; scan clears its ranges first so earlier ranges do not carry into the
	 * next run.
	 */
	public IPScanner ipScanner = new IPScanner();

	public DeviceScan(SnmpCore snmpCore, LocalAgentCore localAgentCore){        
		this.snmpCore = snmpCore;
      	this.localAgentCore = localAgentCore;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		snmpCore = null;
	}


	/**
	 * Replaces the scanner's range list with the ranges from scanSettings, in their order, before
	 * running the scan.
	 */
	public ScanResult scan(ScanSettings scanSettings) throws Exception {
		 
		ipScanner.clearRanges();
		for (IpRange currentRange : scanSettings.ipRanges) {
			ipScanner.addIPRange(currentRange.getRange());
		}
		return executeScan(scanSettings);
	}
			
	private ScanResult executeScan(ScanSettings scanSettings) throws Exception {
		try {
			// A non-automatic request while another scan is flagged as running is refused with
			// result code -500 and zero counts; automatic scans (auto true) skip this check and go
			// on to wait for the lock.
			if ((NetworkManager.getInstance().isScanning()) && (!scanSettings.auto)) {
				return new ScanResult(0,0,-500);
			} else {
				LockManager.getInstance().getScanLogLock();
			}
			// Starts the scan log and points the SNMP core's log at it, so SNMP output during this
			// scan lands there.
			LogHandler.getHandler(LogManager.logger).initLogScan();
			snmpCore.setSnmpLog(LogHandler.getHandler(LogManager.logger).logScanSnmp);
			// If the scan lock is taken, a waiting message is logged first and getScanLock then
			// blocks until the scan can proceed.
			if (!LockManager.getInstance().tryScanLock()) {
				LogHandler.getHandler(LogManager.logger).logScan.info(ThreadLocalizer.getRestLocalizer().scanWait);
				LockManager.getInstance().getScanLock();
			}
			NetworkManager.getInstance().setScanning(true);
			// Log some info...
			if (scanSettings.scanMode == ScanModes.group.getValue()) {
				LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().startSearchGroup, AgentManager.getInstance().getDeviceHandler(ConfigManager.getCurrentConfig().getAgentId()).getGroupById(scanSettings.deviceGroupId).groupName));
				LogManager.logger.getLog().info(String.format(ThreadLocalizer.getRestLocalizer().startSearchGroup, AgentManager.getInstance().getDeviceHandler(ConfigManager.getCurrentConfig().getAgentId()).getGroupById(scanSettings.deviceGroupId).groupName));
			} else {
				LogHandler.getHandler(LogManager.logger).logScan.info(ThreadLocalizer.getRestLocalizer().startSearch);
				LogManager.logger.getLog().info(ThreadLocalizer.getRestLocalizer().startSearch);
			}

			ScanResult scanResult = scanLoop(scanSettings);
			// Log some info...
			LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().endSearch, scanResult.printDevices, scanResult.otherDevices));
			LogManager.logger.getLog().info(String.format(ThreadLocalizer.getRestLocalizer().endSearch, scanResult.printDevices, scanResult.otherDevices));
			return scanResult;
		} finally {
			LockManager.getInstance().freeScanLock();
			LockManager.getInstance().freeTrackTaskLock();
		}
	  }    
	
	/**
	 * Merges printer and other devices from the last network scan and saves them under netscan_
	 * plus the formatted current date and time; nothing is saved when the merged list is empty.
	 * Failures go to AgentErrorHandler and are rethrown wrapped in LoggedException.
	 */
	public void saveScanResult() throws Exception {
        try {           
        	 
        	DeviceList combined = new DeviceList();
        	combined.addAll(foundPrintDevices);
        	combined.addAll(foundDevices);
        	 
            if (combined.count()>0){
            	combined.saveDeviceList("netscan_" + StringUtils.FormatDateTimeLong(new Date()), ConfigManager.getCurrentConfig().getAgentId());
            }
        } catch (Exception e){
            AgentErrorHandler.handleException(e);
            throw new LoggedException(e);
        }
	  }    

	/**
	 * Starts the ping sweep and, instead of waiting for it to end, repeatedly drains what it has
	 * found so far into SNMP jobs, so SNMP work overlaps pinging. Fresh device lists are created
	 * here, replacing the previous scan's results.
	 */
	private ScanResult scanLoop(ScanSettings scanSettings) throws Exception {
		 
		SnmpDeviceUpdater snmpUpdater = new SnmpDeviceUpdater(snmpCore);
		foundDevices = new DeviceList();
		foundPrintDevices = new DeviceList();
         
         List<Integer> snmpJobs = new ArrayList<Integer>();
         List<Integer> localAgentJobs = new ArrayList<Integer>();

    	// Start IP Scanning      
        ipScanner.startIPScan(scanSettings);
        
        // Continues until the sweep is done and no found device is still waiting; checking both
        // keeps devices found just before the latch reaches zero from being dropped.
        while (!(ipScanner.isFinished()) || (ipScanner.foundDevices.count()>0)) {
        	try {
        		// Sleeps in steps of loopTime (5000 ms by default, up to 20000 ms for large
        		// sweeps) while nothing is waiting and the sweep is still running; an interruption
        		// frees the SNMP lock and aborts the scan.
        		while (ipScanner.foundDevices.size()==0 && !ipScanner.isFinished()) {          
        			Thread.sleep(ipScanner.loopTime);
        		}
        	} catch (InterruptedException e) {
        		AgentErrorHandler.handleException(e);
        		LockManager.getInstance().freeSnmpLock();
        		throw new LoggedException(e);
        	}
        	try {
        		// Pick up the found devices and start SNMP scanning for them
        		List<NetworkDevice> alreadyFound = new ArrayList<NetworkDevice>(ipScanner.foundDevices);
        		for (NetworkDevice n : alreadyFound) {
        			// Each device gets SNMP scan options from the tracking config and a group id
        			// looked up by its IP address.
        			n.updateOptions = ConfigManager.getCurrentConfig().getTrackingConfig().getSnmpScanOptions(n);
        			n.preGroupId = AgentManager.getInstance().getDeviceHandler(ConfigManager.getCurrentConfig().getAgentId()).getDeviceGroups().getGroupIdByIP(n.ipAddress);
        			ipScanner.foundDevices.remove(n);
        		}
        		// One SNMP job per drained batch, passing numberofSNMPThreads as the thread count.
        		snmpJobs.add(snmpUpdater.updateDevices(alreadyFound,null,"SNMP Device Network Scan",ipScanner.numberofSNMPThreads));
        		foundDevices.addAll(alreadyFound);
        		 
        	} catch (InterruptedException e) {
        		AgentErrorHandler.handleException(e);
        		LockManager.getInstance().freeSnmpLock();
        		throw new LoggedException(e);
        	}
		} 
		try {
			// Waits for the ping sweep and then for the SNMP updater before the optional
			// local-agent pass.
			ipScanner.waitFinished();
			snmpUpdater.waitFinished();
			 
			// The local-agent pass runs only when enabled both in the SNMP config and in these
			// settings, over every device found in this scan, with the ping thread count.
			if (ConfigManager.getCurrentConfig().getSnmpConfig().isLocalAgentEnabled() && scanSettings.scanLocalAgent) {
                LocalAgentDeviceUpdater localAgentUpdater = new LocalAgentDeviceUpdater(localAgentCore);
        		localAgentJobs.add(localAgentUpdater.updateDevices(foundDevices,null,"LocalAgent Device Network Scan",ipScanner.numberofThreads));
        		localAgentUpdater.waitFinished();
			}
		} catch (InterruptedException e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		} finally {
			LockManager.getInstance().freeSnmpLock();
			LockManager.getInstance().freeLocalAgentLock();
		}
		
		// Iterates a copy because printers are removed from foundDevices inside the loop; e.g. 12
		// devices of which 4 are printers give ScanResult(4, 8, 0).
		List<NetworkDevice> printDevices = new ArrayList<NetworkDevice>(foundDevices);
		for (NetworkDevice n : printDevices) {
			if (n.isPrinter()){
				foundPrintDevices.add(n);
				foundDevices.remove(n);
			}
		}
		return new ScanResult(foundPrintDevices.count(),foundDevices.count(),0);
	}
	
	/**
	 * Updates a given device list without a ping sweep, writing start and end messages, with
	 * extraString inserted into the text, to the SNMP log and the main log.
	 */
	public ScanResult scanDeviceList(List<NetworkDevice> devices, String extraString) throws Exception {
		snmpCore.getSnmpLog().info("Start updating Networkdevices"+ extraString + " ....");
		LogManager.logger.getLog().info("Start updating Networkdevices"+ extraString + " ....");
		ScanResult scanResult = scanDeviceListLoop(devices);
		snmpCore.getSnmpLog().info((String.format("Finished updating Networkdevices"+ extraString +". Identified %d printing devices and %d other devices.", scanResult.printDevices, scanResult.otherDevices)));
		LogManager.logger.getLog().info((String.format("Finished updating Networkdevices"+ extraString +". Identified %d printing devices and %d other devices.", scanResult.printDevices, scanResult.otherDevices)));
		return scanResult;
	}
	    
	/**
	 * Unlike scanLoop, devices get new-device options rather than SNMP scan options, both updaters
	 * get -1 as the thread count, and the local-agent pass depends only on the SNMP config flag;
	 * dList is a DeviceList holding the same devices for the local-agent updater.
	 */
	private ScanResult scanDeviceListLoop(List<NetworkDevice> devices) throws Exception {
		       
         SnmpDeviceUpdater snmpUpdater = new SnmpDeviceUpdater(snmpCore);
         
		 List<Integer> localAgentJobs = new ArrayList<Integer>();
		 
		 DeviceList dList = new DeviceList();
		 dList.addAll(devices);
    	// Start Scanning      
		for (NetworkDevice n: devices) {
   	    	n.updateOptions = ConfigManager.getCurrentConfig().getTrackingConfig().getNewDeviceOptions(n);
			n.preGroupId = AgentManager.getInstance().getDeviceHandler(ConfigManager.getCurrentConfig().getAgentId()).getDeviceGroups().getGroupIdByIP(n.ipAddress);
		}
		try {
			snmpUpdater.updateDevices(devices,null,"SNMP Device List Scan",-1);  
			snmpUpdater.waitFinished();
			if (ConfigManager.getCurrentConfig().getSnmpConfig().isLocalAgentEnabled()) {
                LocalAgentDeviceUpdater localAgentUpdater = new LocalAgentDeviceUpdater(localAgentCore);
			  	localAgentJobs.add(localAgentUpdater.updateDevices(dList,null,"LocalAgent Device List Scan",-1));
			  	localAgentUpdater.waitFinished();
			}
		} catch (InterruptedException e) {
			AgentErrorHandler.handleException(e);
			throw new LoggedException(e);
		} finally {
			LockManager.getInstance().freeLocalAgentLock();
			LockManager.getInstance().freeSnmpLock();
		}

		// Counts printers in the caller's list after both passes; all others count as other
		// devices, e.g. 10 devices with 3 printers give ScanResult(3, 7, 0).
		int printCount = 0;
		for (NetworkDevice n : devices) {
			if (n.isPrinter()){
				printCount++;
			}
		}
		   
		return new ScanResult(printCount, devices.size() - printCount, 0);
	}  
 }
