// Stands in for com.adventnet.snmp.snmp2.SnmpVar of the commercial AdventNet WebNMS SNMP API
// (no registry serves it): only the members this project calls, wrapping an SNMP4J Variable.
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.AssignableFromString;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;

public class SnmpVar {
	final Variable var;

	SnmpVar(Variable var) {
		this.var = var;
	}

	/** Creates a variable of the ASN.1 type tag (2 INTEGER, 4 STRING, 6 OID, 64 IPADDRESS, 65 COUNTER, 66 GAUGE, 67 TIMETICKS, 68 OPAQUE). */
	public static SnmpVar createVariable(String value, byte type) throws SnmpException {
		Variable v = AbstractVariable.createFromSyntax(type & 0xff);
		if (!(v instanceof AssignableFromString))
			throw new SnmpException("Unsupported variable type: " + type);
		try {
			((AssignableFromString) v).setValue(value);
		} catch (RuntimeException e) {
			throw new SnmpException("Invalid value for type " + type + ": " + value);
		}
		return new SnmpVar(v);
	}

	public String getTypeString() {
		switch (var.getSyntax()) {
		case 2: return "INTEGER";
		case 4: return "STRING";
		case 6: return "OBJID";
		case 64: return "IPADDRESS";
		case 65: case 70: return "COUNTER";
		case 66: return "GAUGE";
		case 67: return "TIMETICKS";
		case 68: return "OPAQUE";
		default: return var.getSyntaxString();
		}
	}

	public byte[] toBytes() {
		if (var instanceof OctetString)
			return ((OctetString) var).getValue();
		if (var instanceof IpAddress)
			return ((IpAddress) var).toByteArray();
		return var.toString().getBytes();
	}

	public Object getVarObject() {
		if (var instanceof Integer32)
			return var.toInt();
		if (var instanceof UnsignedInteger32 || var instanceof Counter64)
			return var.toLong();
		if (var instanceof IpAddress)
			return ((IpAddress) var).getInetAddress();
		return toString();
	}

	@Override
	public String toString() {
		return var instanceof OID ? "." + var : var.toString();
	}
}
