/*
 * Parameters for one network scan, bindable to XML through JAXB.
 */
package components.core.netscan;

import components.core.configuration.NetworkConfig;
import components.core.device.IpRange;
import components.core.device.list.IpRangeList;

import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class ScanSettings {

	/**
	 * No-argument constructor JAXB needs to create instances when unmarshalling.
	 */
	private ScanSettings() {
		
	}
	
	/**
	 * Copies ranges and new-device handling from the network config, sets addManaged and marks the
	 * scan as not automatic.
	 */
	public ScanSettings(NetworkConfig networkConfig) {
		this.addManaged = true;
		this.auto = false;
		for (IpRange range : networkConfig.getIpRanges()) {
			this.ipRanges.add(range);
		}
		this.newDevicesGroup = networkConfig.getNewDevicesGroup();
		this.assignNewToGroup = networkConfig.isAssignNewToGroup();
		this.includeGroupRanges = networkConfig.isIncludeGroupRanges();
		this.scanLocalAgent = networkConfig.isAutoScanLocalAgent();
		this.scanGroupHandling = networkConfig.getScanGroupHandling();
	}
	
	public boolean firstTime = false;
	public boolean addManaged = false;
	/**
	 * When true, executeScan proceeds even while another scan is flagged as running.
	 */
	public boolean auto = false;	
	public int scanMode = ScanModes.network.getValue();
	public String deviceGroupId;
	public String newDevicesGroup;
	public IpRangeList ipRanges = new IpRangeList();
	public boolean assignNewToGroup = false;
	public boolean includeGroupRanges = false;
	public boolean notifyNewDevices = false;
	/**
	 * Together with the SNMP config flag, enables the local-agent pass of a network scan.
	 */
	public boolean scanLocalAgent = false;
	public int scanGroupHandling = 0;
	public boolean fromThinAgent = false;
	/**
	 * Left out of XML binding.
	 */
	@XmlTransient
	public Logger log;


}
