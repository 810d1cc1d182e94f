// Stands in for com.adventnet.snmp.snmp2.SnmpString of the commercial AdventNet WebNMS SNMP API
// (no registry serves it): an OCTET STRING held as SNMP4J's OctetString.
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.OctetString;

public class SnmpString extends SnmpVar {
	public SnmpString(byte[] value) {
		super(new OctetString(value));
	}
}
