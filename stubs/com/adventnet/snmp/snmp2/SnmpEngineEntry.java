// Stands in for com.adventnet.snmp.snmp2.SnmpEngineEntry of the commercial AdventNet WebNMS SNMP API
// (no registry serves it): an SNMPv3 engine whose id SNMP4J discovers.
package com.adventnet.snmp.snmp2;

import com.adventnet.snmp.snmp2.usm.USMUtils;

import org.snmp4j.smi.UdpAddress;

public class SnmpEngineEntry {
	final String host;
	final int port;
	private byte[] engineID;

	public SnmpEngineEntry(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public byte[] getEngineID() {
		return engineID;
	}

	/** Asks the engine for its authoritative engine id, retrying; throws when none answers. */
	public byte[] discoverSnmpEngineID(SnmpSession session, int timeout, int retries) throws SnmpException {
		USMUtils.usm();
		for (int i = 0; i <= retries && engineID == null; i++)
			engineID = session.snmp().discoverAuthoritativeEngineID(new UdpAddress(host + "/" + port), timeout);
		if (engineID == null)
			throw new SnmpException("No SNMP engine id from " + host + ":" + port);
		return engineID;
	}
}
