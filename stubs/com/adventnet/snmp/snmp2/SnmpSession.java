// Stands in for com.adventnet.snmp.snmp2.SnmpSession of the commercial AdventNet WebNMS SNMP API
// (no registry serves it): only the members this project calls. Open sessions do their I/O with an
// SNMP4J Snmp on their own UDP port: syncSend sends a request and waits for the answer, and PDUs
// that arrive unasked (traps) go to the SnmpClients.
package com.adventnet.snmp.snmp2;

import com.adventnet.snmp.snmp2.usm.USMUserEntry;
import com.adventnet.snmp.snmp2.usm.USMUserTable;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TransportIpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpSession implements CommandResponder {
	private final SnmpAPI api;
	private final List<SnmpClient> clients = new CopyOnWriteArrayList<>();
	private String name = "SnmpSession";
	private String community = "public";
	private int version = 0;
	private int timeout = 5000;
	private UDPProtocolOptions protocolOptions = new UDPProtocolOptions();
	private volatile Snmp snmp;

	public SnmpSession(SnmpAPI api) {
		this.api = api;
	}

	public SnmpAPI getSnmpAPI() {
		return api;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCommunity(String community) {
		this.community = community;
	}

	/** 0 = v1, 1 = v2c, 3 = v3 */
	public void setVersion(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setProtocolOptions(UDPProtocolOptions protocolOptions) {
		this.protocolOptions = protocolOptions;
	}

	public void addSnmpClient(SnmpClient client) {
		clients.add(client);
	}

	public void removeSnmpClient(SnmpClient client) {
		clients.remove(client);
	}

	Snmp snmp() throws SnmpException {
		Snmp s = snmp;
		if (s == null)
			throw new SnmpException(name + " is not open");
		return s;
	}

	/** Binds the local UDP port (0: any free one) and starts listening. */
	public void open() throws SnmpException {
		try {
			Snmp s = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("0.0.0.0/" + protocolOptions.getLocalPort())));
			s.addCommandResponder(this);
			s.listen();
			snmp = s;
		} catch (IOException e) {
			throw new SnmpException("Unable to open " + name + ": " + e.getMessage());
		}
		synchronized (api.sessions) {
			api.sessions.add(this);
		}
	}

	public void close() {
		Snmp s = snmp;
		snmp = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
		synchronized (api.sessions) {
			api.sessions.remove(this);
		}
	}

	/** Ends a syncSend that is waiting: SNMP4J cancels the pending requests of a closed Snmp. */
	public void interrupt() {
		close();
	}

	/** Sends the PDU to its remote host and port; returns the answer, or null on timeout. */
	public SnmpPDU syncSend(SnmpPDU pdu) throws SnmpException {
		Snmp s = snmp();
		UDPProtocolOptions to = pdu.getProtocolOptions() != null ? pdu.getProtocolOptions() : protocolOptions;
		Target target;
		PDU request;
		try {
			UdpAddress address = new UdpAddress(to.getRemoteHost() + "/" + to.getRemotePort());
			if (version == 3) {
				ScopedPDU scoped = new ScopedPDU();
				if (pdu.contextName != null)
					scoped.setContextName(new OctetString(pdu.contextName));
				if (pdu.contextID != null && pdu.contextID.length > 0)
					scoped.setContextEngineID(new OctetString(pdu.contextID));
				USMUserEntry user = ((USMUserTable) api.getSecurityProvider().getTable(3)).getEntry(pdu.userName, pdu.engineID);
				// WebNMS levels 0, 1, 3 are SNMP4J's noAuthNoPriv 1, authNoPriv 2, authPriv 3
				int level = user == null ? 0 : user.getSecurityLevel();
				target = new UserTarget(address, new OctetString(pdu.userName), pdu.engineID, level == 3 ? 3 : level + 1);
				request = scoped;
			} else {
				target = new CommunityTarget(address, new OctetString(community));
				request = version == 0 ? new PDUv1() : new PDU();
			}
		} catch (RuntimeException e) {
			throw new SnmpException("Invalid target " + to.getRemoteHost() + ": " + e.getMessage());
		}
		target.setVersion(version);
		target.setRetries(0);
		target.setTimeout(pdu.getTimeout() > 0 ? pdu.getTimeout() : timeout);
		ResponseEvent ev;
		try {
			ev = s.send(pdu.toSnmp4j(request), target);
		} catch (IOException e) {
			throw new SnmpException(e.getMessage());
		}
		if (ev == null || ev.getResponse() == null) {
			if (ev != null && ev.getError() != null)
				throw new SnmpException(ev.getError().getMessage());
			return null;
		}
		TransportIpAddress peer = (TransportIpAddress) ev.getPeerAddress();
		return new SnmpPDU(ev.getResponse(), peer.getInetAddress().getHostAddress(), peer.getPort(), version, community);
	}

	@Override
	public void processPdu(CommandResponderEvent e) {
		if (clients.isEmpty() || e.getPDU() == null || !(e.getPeerAddress() instanceof TransportIpAddress))
			return;
		TransportIpAddress peer = (TransportIpAddress) e.getPeerAddress();
		SnmpPDU pdu = new SnmpPDU(e.getPDU(), peer.getInetAddress().getHostAddress(), peer.getPort(),
				e.getMessageProcessingModel(), new String(e.getSecurityName()));
		for (SnmpClient client : clients) {
			if (client.authenticate(pdu, community) && client.callback(this, pdu, pdu.getReqid())) {
				e.setProcessed(true);
				break;
			}
		}
	}
}
