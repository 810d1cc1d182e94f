// Stands in for com.adventnet.snmp.snmp2.SnmpPDU of the commercial AdventNet WebNMS SNMP API
// (no registry serves it): only the members this project calls. SnmpSession turns it into an
// SNMP4J PDU to send and builds one from each SNMP4J PDU it receives.
package com.adventnet.snmp.snmp2;

import java.net.InetAddress;
import java.util.Vector;

import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class SnmpPDU {
	private byte command;
	private int reqid;
	private int errstat;
	private int version;
	private String community;
	private int timeout = 0;
	private UDPProtocolOptions protocolOptions;
	private final Vector<SnmpVarBind> varBinds = new Vector<>();
	byte[] userName;
	byte[] contextName;
	byte[] contextID;
	byte[] engineID;
	private Snmp3Message msg;
	private SnmpOID enterprise;
	private InetAddress agentAddress;
	private int trapType;
	private int specificType;
	private long upTime;

	public SnmpPDU() {
	}

	/** A PDU received through SNMP4J from host:port in the given message version (0, 1, 3). */
	SnmpPDU(PDU pdu, String host, int port, int version, String community) {
		command = (byte) pdu.getType();
		reqid = pdu.getRequestID().toInt();
		errstat = pdu.getErrorStatus();
		this.version = version;
		this.community = community;
		protocolOptions = new UDPProtocolOptions(host, port);
		for (VariableBinding vb : pdu.getVariableBindings()) {
			varBinds.add(new SnmpVarBind(vb));
			if (vb.getOid().equals(SnmpConstants.snmpTrapOID) && vb.getVariable() instanceof OID)
				enterprise = new SnmpOID((OID) vb.getVariable());
			else if (vb.getOid().equals(SnmpConstants.sysUpTime))
				upTime = vb.getVariable().toLong();
		}
		if (pdu instanceof PDUv1 && pdu.getType() == PDU.V1TRAP) {
			PDUv1 v1 = (PDUv1) pdu;
			enterprise = new SnmpOID(v1.getEnterprise());
			agentAddress = v1.getAgentAddress().getInetAddress();
			trapType = v1.getGenericTrap();
			specificType = v1.getSpecificTrap();
			upTime = v1.getTimestamp();
		}
		if (version == 3)
			msg = new Snmp3Message(false);
	}

	PDU toSnmp4j(PDU pdu) {
		pdu.setType(command);
		for (SnmpVarBind vb : varBinds)
			pdu.add(vb.toVariableBinding());
		return pdu;
	}

	public void addNull(SnmpOID oid) {
		varBinds.add(new SnmpVarBind(oid, new SnmpVar(new org.snmp4j.smi.Null())));
	}

	public void addVariableBinding(SnmpVarBind varBind) {
		varBinds.add(varBind);
	}

	public Vector<SnmpVarBind> getVariableBindings() {
		return varBinds;
	}

	public SnmpVarBind getVariableBinding(int index) {
		return varBinds.get(index);
	}

	public SnmpOID getObjectID(int index) {
		return varBinds.get(index).getObjectID();
	}

	public byte getCommand() {
		return command;
	}

	public void setCommand(byte command) {
		this.command = command;
	}

	public int getReqid() {
		return reqid;
	}

	public int getErrstat() {
		return errstat;
	}

	public int getVersion() {
		return version;
	}

	public String getCommunity() {
		return community;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setBroadCastEnable(boolean broadcast) {
		// SNMP4J sends to a broadcast address like to any other; syncSend returns the first answer
	}

	public UDPProtocolOptions getProtocolOptions() {
		return protocolOptions;
	}

	public void setProtocolOptions(UDPProtocolOptions protocolOptions) {
		this.protocolOptions = protocolOptions;
	}

	public String getRemoteHost() {
		return protocolOptions == null ? null : protocolOptions.getRemoteHost();
	}

	public void setUserName(byte[] userName) {
		this.userName = userName;
	}

	public void setContextName(byte[] contextName) {
		this.contextName = contextName;
	}

	public void setContextID(byte[] contextID) {
		this.contextID = contextID;
	}

	public void setEngineID(byte[] engineID) {
		this.engineID = engineID;
	}

	public Snmp3Message getMsg() {
		return msg;
	}

	public SnmpOID getEnterprise() {
		return enterprise;
	}

	public InetAddress getAgentAddress() {
		return agentAddress;
	}

	public int getTrapType() {
		return trapType;
	}

	public int getSpecificType() {
		return specificType;
	}

	public long getUpTime() {
		return upTime;
	}
}
