/*
 * Lets tests stand up an SNMP agent on loopback. Values are kept in a TreeMap ordered by OID. A
 * single command responder copies each request, fills every binding from the map and returns the
 * copy as a RESPONSE. A GET takes the exact OID; every other request type takes the next OID after
 * the one asked for, which gives one GETNEXT step and answers a GETBULK the same way. The same
 * Snmp instance listens and sends traps, so traps leave from the responder's own port.
 */
package components.snmp;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** A small SNMP4J agent on 127.0.0.1 for tests: answers GET and GETNEXT/GETBULK (one step) from its values; sends traps. */
public class SnmpTestResponder implements AutoCloseable {
	/**
	 * OID order in the TreeMap is what lets higherEntry return the next OID in walk order; put
	 * fills it.
	 */
	public final TreeMap<OID, Variable> values = new TreeMap<>();
	private final Snmp agent;
	private final int port;

	/** Listens on 127.0.0.1 at the port (0: any free one). */
	public SnmpTestResponder(int port) throws IOException {
		DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + port));
		agent = new Snmp(transport);
		agent.addCommandResponder(e -> {
			// The response is built on a copy, so the received PDU is left as it came in.
			PDU pdu = (PDU) e.getPDU().clone();
			if (pdu.getType() == PDU.TRAP || pdu.getType() == PDU.V1TRAP)
				return;
			for (VariableBinding vb : pdu.getVariableBindings()) {
				// Example: asking for .1.3.6.1.2.1.43.10.2.1.4 gives its first row, ending .1.1.
				Map.Entry<OID, Variable> next = values.higherEntry(vb.getOid());
				if (pdu.getType() == PDU.GET) {
					// An OID the map does not hold answers noSuchObject.
					vb.setVariable(values.getOrDefault(vb.getOid(), Null.noSuchObject));
				} else if (next != null) {
					vb.setOid(next.getKey());
					vb.setVariable(next.getValue());
				} else {
					// Past the last OID the binding keeps its OID and gets endOfMibView.
					vb.setVariable(Null.endOfMibView);
				}
			}
			pdu.setType(PDU.RESPONSE);
			try {
				// Replies with the request's own security parameters and state reference, so the
				// answer matches the request it came from.
				e.getMessageDispatcher().returnResponsePdu(e.getMessageProcessingModel(), e.getSecurityModel(), e.getSecurityName(),
						e.getSecurityLevel(), pdu, e.getMaxSizeResponsePDU(), e.getStateReference(), new StatusInformation());
			} catch (Exception ex) {
				// The lambda cannot throw a checked exception, so a failed reply is rethrown
				// unchecked.
				throw new IllegalStateException(ex);
			}
			// Marks the event handled so it is not passed on.
			e.setProcessed(true);
		});
		agent.listen();
		// Reads back the bound port, which differs from the argument when that was 0.
		this.port = transport.getListenAddress().getPort();
	}

	public int getPort() {
		return port;
	}

	/** Sets the value of an OID ("1.3.6..." or ".1.3.6..."). */
	public SnmpTestResponder put(String oid, Variable value) {
		// A single leading dot is removed first, so both forms give the same key.
		values.put(new OID(oid.replaceFirst("^\\.", "")), value);
		return this;
	}

	/** Sends a trap (PDUv1 or a v2c PDU) from this agent to 127.0.0.1 at the port. */
	public void sendTrap(PDU trap, int version, int trapPort) throws IOException {
		// Sent with the community public to the given loopback port.
		CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1/" + trapPort), new OctetString("public"));
		target.setVersion(version);
		agent.send(trap, target);
	}

	@Override
	public void close() throws IOException {
		agent.close();
	}
}
