// Stands in for com.adventnet.snmp.mibs.MibException of the commercial AdventNet WebNMS SNMP API
// (no registry serves it): a MIB file that cannot be read as a MIB module.
package com.adventnet.snmp.mibs;

public class MibException extends Exception {
	private static final long serialVersionUID = 1L;

	public MibException(String message) {
		super(message);
	}
}
