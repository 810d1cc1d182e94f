// Stands in for com.adventnet.snmp.snmp2.SnmpOID of the commercial AdventNet WebNMS SNMP API
// (no registry serves it): only the members this project calls, the work handed to SNMP4J's OID.
package com.adventnet.snmp.snmp2;

import java.util.Arrays;

import org.snmp4j.smi.OID;

public class SnmpOID {
	private int[] value;

	public SnmpOID(String oid) {
		try {
			value = new OID(oid.trim()).getValue();
		} catch (RuntimeException e) {
			value = null;
		}
		if (value != null && value.length == 0)
			value = null;
	}

	SnmpOID(OID oid) {
		value = oid.getValue();
	}

	/** The sub-identifiers as int[], null when the string was no numbered OID. */
	public Object toValue() {
		return value;
	}

	OID toOID() {
		return new OID(value);
	}

	@Override
	public String toString() {
		return value == null ? "" : "." + new OID(value);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SnmpOID && Arrays.equals(value, ((SnmpOID) o).value);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(value);
	}
}
