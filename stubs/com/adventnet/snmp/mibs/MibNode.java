// Stands in for com.adventnet.snmp.mibs.MibNode of the commercial AdventNet WebNMS SNMP API
// (no registry serves it): one node of the OID tree that MibOperations reads from MIB files.
package com.adventnet.snmp.mibs;

import java.util.TreeMap;
import java.util.Vector;

public class MibNode {
	String label;
	final int number;
	final MibNode parent;
	final TreeMap<Integer, MibNode> children = new TreeMap<>();
	final Vector<String> indexNames = new Vector<>();

	MibNode(String label, int number, MibNode parent) {
		this.label = label;
		this.number = number;
		this.parent = parent;
	}

	public String getLabel() {
		return label;
	}

	public MibNode getParent() {
		return parent;
	}

	/** Names of the INDEX objects of a table entry. */
	public Vector<String> getIndexNames() {
		return indexNames;
	}

	/** e.g. ".iso.org.dod.internet.mgmt.mib-2.system.sysDescr" */
	public String getOIDString() {
		return parent == null ? "" : parent.getOIDString() + "." + (label != null ? label : String.valueOf(number));
	}

	/** e.g. ".1.3.6.1.2.1.1.1" */
	public String getNumberedOIDString() {
		return parent == null ? "" : parent.getNumberedOIDString() + "." + (number & 0xFFFFFFFFL);
	}
}
