// Stands in for com.adventnet.snmp.snmp2.SnmpClient of the commercial AdventNet WebNMS SNMP API
// (no registry serves it): receives the PDUs (traps) that arrive on an open SnmpSession.
package com.adventnet.snmp.snmp2;

public interface SnmpClient {
	boolean authenticate(SnmpPDU pdu, String community);

	boolean callback(SnmpSession session, SnmpPDU pdu, int requestId);

	void debugPrint(String message);
}
