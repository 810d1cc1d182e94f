// Stands in for com.adventnet.snmp.snmp2.usm.USMUserEntry of the commercial AdventNet WebNMS SNMP API
// (no registry serves it): an SNMPv3 user of one engine, with its protocols and localised keys.
package com.adventnet.snmp.snmp2.usm;

import com.adventnet.snmp.snmp2.SnmpEngineEntry;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.adventnet.snmp.snmp2.UDPProtocolOptions;

public class USMUserEntry {
	final byte[] userName;
	final byte[] engineID;
	private int authProtocol = 20;
	int privProtocol = 51;
	private byte[] authPassword;
	private byte[] privPassword;
	byte[] authKey;
	byte[] privKey;
	private byte securityLevel = 0;
	private SnmpEngineEntry engineEntry;

	public USMUserEntry(byte[] userName, byte[] engineID) {
		this.userName = userName;
		this.engineID = engineID;
	}

	public int getAuthProtocol() {
		return authProtocol;
	}

	public void setAuthProtocol(int authProtocol) {
		this.authProtocol = authProtocol;
	}

	public void setPrivProtocol(int privProtocol) {
		this.privProtocol = privProtocol;
	}

	public void setAuthPassword(byte[] authPassword) {
		this.authPassword = authPassword;
	}

	public void setPrivPassword(byte[] privPassword) {
		this.privPassword = privPassword;
	}

	public void setAuthKey(byte[] authKey) {
		this.authKey = authKey;
	}

	public void setPrivKey(byte[] privKey) {
		this.privKey = privKey;
	}

	public void setEngineEntry(SnmpEngineEntry engineEntry) {
		this.engineEntry = engineEntry;
	}

	/** 0 noAuthNoPriv, 1 authNoPriv, 3 authPriv */
	public byte getSecurityLevel() {
		return securityLevel;
	}

	public void setSecurityLevel(byte securityLevel) {
		this.securityLevel = securityLevel;
	}

	/** Reads snmpEngineTime as this user: SNMP4J's USM learns the engine's boots and time from the exchange. */
	public void timeSynchronize(SnmpSession session, UDPProtocolOptions options) throws SnmpException {
		SnmpPDU pdu = new SnmpPDU();
		pdu.setProtocolOptions(options);
		pdu.setCommand((byte) -96);
		pdu.setUserName(userName);
		pdu.setEngineID(engineID);
		pdu.addNull(new SnmpOID(".1.3.6.1.6.3.10.2.1.3.0"));
		if (session.syncSend(pdu) == null)
			throw new SnmpException("No answer to time synchronisation");
	}
}
