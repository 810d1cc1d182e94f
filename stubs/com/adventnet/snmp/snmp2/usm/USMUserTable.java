// Stands in for com.adventnet.snmp.snmp2.usm.USMUserTable of the commercial AdventNet WebNMS SNMP API
// (no registry serves it): the USM users of an SnmpAPI; each one added is registered with SNMP4J's USM.
package com.adventnet.snmp.snmp2.usm;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.snmp4j.smi.OctetString;

public class USMUserTable {
	private final ConcurrentHashMap<String, USMUserEntry> entries = new ConcurrentHashMap<>();

	private static String key(byte[] userName, byte[] engineID) {
		return Arrays.toString(userName) + Arrays.toString(engineID);
	}

	public USMUserEntry getEntry(byte[] userName, byte[] engineID) {
		return entries.get(key(userName, engineID));
	}

	public void addEntry(USMUserEntry entry) {
		entries.put(key(entry.userName, entry.engineID), entry);
		USMUtils.usm().addLocalizedUser(entry.engineID, new OctetString(entry.userName), USMUtils.authProtocol(entry.getAuthProtocol()),
				entry.authKey, USMUtils.privProtocol(entry.privProtocol), entry.privKey);
	}
}
