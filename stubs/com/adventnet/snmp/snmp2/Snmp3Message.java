// Stands in for com.adventnet.snmp.snmp2.Snmp3Message of the commercial AdventNet WebNMS SNMP API
// (no registry serves it): the SNMPv3 message a received PDU came in. SNMP4J's USM drops messages
// whose authentication fails, so the ones handed on carry the flag as it was checked.
package com.adventnet.snmp.snmp2;

public class Snmp3Message {
	private final boolean authenticationFailed;

	Snmp3Message(boolean authenticationFailed) {
		this.authenticationFailed = authenticationFailed;
	}

	public boolean isAuthenticationFailed() {
		return authenticationFailed;
	}
}
