// Stands in for com.adventnet.snmp.snmp2.SnmpEngineTable of the commercial AdventNet WebNMS SNMP API
// (no registry serves it): the SNMPv3 engines known to an SnmpAPI, by host and port.
package com.adventnet.snmp.snmp2;

import java.util.concurrent.ConcurrentHashMap;

public class SnmpEngineTable {
	private final ConcurrentHashMap<String, SnmpEngineEntry> entries = new ConcurrentHashMap<>();

	public SnmpEngineEntry getEntry(String host, int port) {
		return entries.get(host + ":" + port);
	}

	public void addEntry(SnmpEngineEntry entry) {
		entries.put(entry.host + ":" + entry.port, entry);
	}

	public void removeEntry(String host, int port) {
		entries.remove(host + ":" + port);
	}
}
