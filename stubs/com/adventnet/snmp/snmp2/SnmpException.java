// Stands in for com.adventnet.snmp.snmp2.SnmpException of the commercial AdventNet WebNMS SNMP API
// (no registry serves it): only the members this project calls; texts come from SNMP4J.
package com.adventnet.snmp.snmp2;

import org.snmp4j.PDU;

public class SnmpException extends Exception {
	private static final long serialVersionUID = 1L;

	public SnmpException(String message) {
		super(message);
	}

	/** Text of an error status (0..18) or of an SNMPv2 exception tag (-128..-126). */
	public static String exceptionString(byte code) {
		switch (code) {
		case -128: return "noSuchObject";
		case -127: return "noSuchInstance";
		case -126: return "endOfMibView";
		default: return PDU.toErrorStatusText(code);
		}
	}
}
