// Stands in for com.adventnet.snmp.snmp2.SnmpAPI of the commercial AdventNet WebNMS SNMP API
// (no registry serves it): only the members this project calls. It keeps the engine table and the
// USM users of its sessions and closes them; each SnmpSession does its I/O with its own SNMP4J Snmp.
package com.adventnet.snmp.snmp2;

import java.util.ArrayList;
import java.util.List;

public class SnmpAPI extends Thread {
	private final SnmpEngineTable snmpEngine = new SnmpEngineTable();
	private final SecurityProvider securityProvider = new SecurityProvider();
	final List<SnmpSession> sessions = new ArrayList<>();

	public SnmpEngineTable getSnmpEngine() {
		return snmpEngine;
	}

	public SecurityProvider getSecurityProvider() {
		return securityProvider;
	}

	/** Closes every session still open on this API. */
	public void close() {
		List<SnmpSession> open;
		synchronized (sessions) {
			open = new ArrayList<>(sessions);
		}
		for (SnmpSession s : open)
			s.close();
	}
}
