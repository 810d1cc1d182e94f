// Stands in for com.adventnet.snmp.snmp2.SnmpVarBind of the commercial AdventNet WebNMS SNMP API
// (no registry serves it): only the members this project calls, converting to SNMP4J's VariableBinding.
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.VariableBinding;

public class SnmpVarBind {
	private final SnmpOID oid;
	private final SnmpVar variable;

	public SnmpVarBind(SnmpOID oid, SnmpVar variable) {
		this.oid = oid;
		this.variable = variable;
	}

	SnmpVarBind(VariableBinding vb) {
		this(new SnmpOID(vb.getOid()), new SnmpVar(vb.getVariable()));
	}

	VariableBinding toVariableBinding() {
		return new VariableBinding(oid.toOID(), variable.var);
	}

	public SnmpOID getObjectID() {
		return oid;
	}

	public SnmpVar getVariable() {
		return variable;
	}

	/** The SNMPv2 exception tag (-128 noSuchObject, -127 noSuchInstance, -126 endOfMibView), 0 for a value. */
	public int getErrindex() {
		return variable.var.isException() ? (byte) variable.var.getSyntax() : 0;
	}

	public String toTagString() {
		return "Object ID: " + oid + "\n" + variable.getTypeString() + ": " + variable;
	}
}
