/*
 * Receives SNMP traps through the AdventNet SNMP library and turns each one into an SnmpResult
 * that is handed to the trap handler. The constructor creates and starts the library API. start()
 * opens a session on the configured port and community and registers this object as its client, so
 * the library calls authenticate and callback for incoming PDUs. callback copies the enterprise
 * OID, agent address and hostname, trap types, uptime, version and every variable binding,
 * translating OIDs when a translator was given. stop() closes the session, and discard() also
 * closes the API.
 */
package components.snmp;

import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.Snmp3Message;
import com.adventnet.snmp.snmp2.SnmpClient;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.UDPProtocolOptions;

import java.util.Enumeration;

/**
 * Extends the SnmpTrapReceiver class in order to receive SNMP traps
 */
public class SnmpTrapReceiverWebNMS extends SnmpTrapReceiver implements SnmpClient {

	/**
	 * Created and started once in the constructor, shared by every session that start() opens, and
	 * set to null only by discard().
	 */
	protected com.adventnet.snmp.snmp2.SnmpAPI api = null;
	protected SnmpSession session = null;
	protected MibOperations mibOps = null;

	/**
	 * Create a SnmpTrapReceiverWebNMS to receive traps
	 * @param mibTranslator - the class to translate OIDs
	 * @param trapHandler - the class to handle traps after they are decoded
	 */
	public SnmpTrapReceiverWebNMS(MibTranslator mibTranslator,
																SnmpTrapHandler trapHandler) {
		this.mibTranslator = mibTranslator;
		this.trapHandler = trapHandler;
		if (mibTranslator != null) {
			// The cast requires the translator to be a MibTranslatorWebNMS; any other
			// MibTranslator subclass throws ClassCastException here.
			mibOps = ((MibTranslatorWebNMS)this.mibTranslator).mibOps;
		}
		initSnmpApi();
	}

	private void initSnmpApi() {
		api = new com.adventnet.snmp.snmp2.SnmpAPI();
		api.start();
	}

	@Override
	public void start() throws SnmpException {

		session = new SnmpSession(api);
		session.addSnmpClient(this);

		session.setCommunity(getCommunity());

		try {
			UDPProtocolOptions ses_opt = new UDPProtocolOptions();
			ses_opt.setLocalPort(getPort());
			session.setProtocolOptions(ses_opt);
		}
		catch (NumberFormatException ex) {
			System.err.println("Invalid local port: " + getPort());
			throw new SnmpException("Invalid local port: " + getPort());
		}

		// The library's checked exception is wrapped in this package's SnmpException, with the
		// port added to the message.
		try {
			session.open();
		} catch (com.adventnet.snmp.snmp2.SnmpException e) {
			throw new SnmpException("Failed to start TrapReceiver on port: " + getPort(), e);
		}

		// The started flag is set only after open() succeeds, so a failed start leaves it
		// unchanged.
		setStarted(true);
	}

	@Override
	public void stop() {
		// A second call finds the session already null and does nothing, so stop() can be repeated
		// safely.
		if (session != null) {
			session.removeSnmpClient(this);
			session.close();
			session = null;
			setStarted(false);
		}
	}

	@Override
	public void discard() {
		// The session is closed before the API it was built on.
		stop();
		if (api != null) {
			api.close();
			api = null;
		}
	}

	@Override
	public void finalize() {
		discard();
	}

	@Override
	public boolean authenticate(com.adventnet.snmp.snmp2.SnmpPDU pdu, String community) {
		// SNMPv3 relies on the message's own authentication result
		if (pdu.getVersion() == 3) {
			// For version 3 the community argument is ignored, and the PDU is accepted unless the
			// message flags an authentication failure.
			return !((Snmp3Message) pdu.getMsg()).isAuthenticationFailed();
		} else {
			// For other versions the community must match exactly, including case.
			return pdu.getCommunity().equals(community);
		}
	}

	@Override
	public void debugPrint(String message) {
	}

	@Override
	public boolean callback(SnmpSession session, com.adventnet.snmp.snmp2.SnmpPDU pdu, int request_id) {

		// A null PDU is rejected without calling the trap handler.
		if (pdu == null) {
			return false;
		}

		// The result is created before the command check, so a non-trap PDU still reaches the
		// handler with an unfilled result.
		SnmpResult snmpResult = new SnmpResult(null);

		// In this branch the enterprise and agent address are read without null checks, unlike the
		// other accepted command code below.
		if (pdu.getCommand() == -92) {

			snmpResult.setSessionId(pdu.getProtocolOptions().getSessionId());
			snmpResult.setCommunity(pdu.getCommunity());

			SnmpPDU epPDU = new SnmpPDU();
			epPDU.setOid(pdu.getEnterprise().toString());

			// Without a translator, the name and number fields of the OID stay unset.
			if (mibTranslator != null) {
				epPDU.setOidName(mibTranslator.translateToNames(epPDU.getOid()));
			}
			if (mibTranslator != null) {
				epPDU.setOidNumber(mibTranslator.translateToNumbers(epPDU.getOid()));
			}

			snmpResult.setEnterprise(epPDU);

			snmpResult.setAgentIp(pdu.getAgentAddress().getHostAddress());
			snmpResult.setAgentHostname(SnmpUtils.getHostname(snmpResult.getAgentIp()));

			snmpResult.setTrapType(pdu.getTrapType());
			snmpResult.setSpecificTrapType(pdu.getSpecificType());
			snmpResult.setTrapTime(pdu.getUpTime());

			snmpResult.setVersion(SnmpCommonWebNMS.translateSnmpVersion(pdu.getVersion()));

			for (Enumeration<?> e = pdu.getVariableBindings().elements(); e.hasMoreElements(); ) {
				SnmpVarBind vb = (SnmpVarBind) e.nextElement();
				// Each binding is added under its own OID string, in the order the PDU carries
				// them.
				SnmpPDU tpdu = snmpResult.addPDU(vb.getObjectID().toString());

				tpdu.setOid(vb.getObjectID().toString());

				if (mibTranslator != null) {
					tpdu.setOidName(mibTranslator.translateToNames(tpdu.getOid()));
				}
				if (mibTranslator != null) {
					tpdu.setOidNumber(mibTranslator.translateToNumbers(tpdu.getOid()));
				}

				tpdu.setValueType(vb.getVariable().getTypeString());

				tpdu.setValue(vb.getVariable().toString());
				tpdu.setByteValue(vb.getVariable().toBytes());
				tpdu.setObjectValue(vb.getVariable().getVarObject());

				// Every binding gets the request id of the whole trap.
				tpdu.setRequestId(pdu.getReqid());

				// When MIB operations are available they format the tag string; otherwise the
				// binding formats itself.
				if (mibOps != null) {
					tpdu.setTagString(mibOps.toTagString(vb));
				} else {
					tpdu.setTagString(vb.toTagString());
				}
			}

		} else if (pdu.getCommand() == -89) {

			snmpResult.setSessionId(pdu.getProtocolOptions().getSessionId());
			snmpResult.setCommunity(pdu.getCommunity());

			SnmpPDU epPDU = new SnmpPDU();
			// The enterprise OID is optional here; when it is missing, no enterprise is set on the
			// result.
			if (pdu.getEnterprise() != null) {
				epPDU.setOid(pdu.getEnterprise().toString());

				if (mibTranslator != null) {
					epPDU.setOidName(mibTranslator.translateToNames(epPDU.getOid()));
				}
				if (mibTranslator != null) {
					epPDU.setOidNumber(mibTranslator.translateToNumbers(epPDU.getOid()));
				}

				snmpResult.setEnterprise(epPDU);
			}

			// Fall back to the sender's address when no agent address is carried
			if (pdu.getAgentAddress() == null) {
				snmpResult.setAgentIp(pdu.getRemoteHost());
			} else {
				snmpResult.setAgentIp(pdu.getAgentAddress().getHostAddress());
			}
			snmpResult.setAgentHostname(SnmpUtils.getHostname(snmpResult.getAgentIp()));

			snmpResult.setTrapType(pdu.getTrapType());
			snmpResult.setSpecificTrapType(pdu.getSpecificType());
			snmpResult.setTrapTime(pdu.getUpTime());

			snmpResult.setVersion(SnmpCommonWebNMS.translateSnmpVersion(pdu.getVersion()));

			for (Enumeration<?> e = pdu.getVariableBindings().elements(); e.hasMoreElements(); ) {
				SnmpVarBind vb = (SnmpVarBind) e.nextElement();
				SnmpPDU tpdu = snmpResult.addPDU(vb.getObjectID().toString());

				tpdu.setOid(vb.getObjectID().toString());

				if (mibTranslator != null) {
					tpdu.setOidName(mibTranslator.translateToNames(tpdu.getOid()));
				}
				if (mibTranslator != null) {
					tpdu.setOidNumber(mibTranslator.translateToNumbers(tpdu.getOid()));
				}

				tpdu.setValueType(vb.getVariable().getTypeString());

				tpdu.setValue(vb.getVariable().toString());
				tpdu.setByteValue(vb.getVariable().toBytes());
				tpdu.setObjectValue(vb.getVariable().getVarObject());

				tpdu.setRequestId(pdu.getReqid());

				if (mibOps != null) {
					tpdu.setTagString(mibOps.toTagString(vb));
				} else {
					tpdu.setTagString(vb.toTagString());
				}
			}

		} else {
			System.err.println("Non trap PDU received.");
		}

		// The handler's return value is passed back to the library as the result of the callback.
		return trapHandler.handleTrap(snmpResult, pdu.getReqid());
	}
}
