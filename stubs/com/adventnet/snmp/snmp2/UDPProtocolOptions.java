// Stands in for com.adventnet.snmp.snmp2.UDPProtocolOptions of the commercial AdventNet WebNMS SNMP API
// (no registry serves it): remote and local UDP endpoint of a PDU or session, used by the SNMP4J transport.
package com.adventnet.snmp.snmp2;

public class UDPProtocolOptions {
	private String remoteHost;
	private int remotePort;
	private int localPort = 0;

	public UDPProtocolOptions() {
	}

	public UDPProtocolOptions(String remoteHost, int remotePort) {
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public int getLocalPort() {
		return localPort;
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	/** "host:port" of the remote end. */
	public String getSessionId() {
		return remoteHost + ":" + remotePort;
	}
}
