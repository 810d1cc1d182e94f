/*
 * Runs a GET and a walk through both SnmpAPI implementations against one SnmpTestResponder,
 * started for the class on a free loopback port. It also checks the MIB translator on a small MIB
 * written to a temporary directory, and checks that v1 and v2c traps sent by the responder reach
 * an SnmpTrapReceiverSnmp4J handler with their fields mapped. openRequest builds each test's
 * request for that port. translator loads the temporary MIB. assertWalk is the walk check that
 * both implementations must pass.
 */
package components.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.VariableBinding;

/** SNMP through both implementations against a small SNMP4J responder on 127.0.0.1. */
class SnmpAPITest {
	/**
	 * Two rows sit under this column in the responder. The next OID it holds after them is the
	 * toner description under .43.11, so a walk returns exactly two entries only if it stops at
	 * the end of this subtree.
	 */
	private static final String COUNTERS = ".1.3.6.1.2.1.43.10.2.1.4";
	// sysDescr comes before its parent and a description holds "::= {": both must not disturb the reading
	private static final String MIB = "TEST-MIB DEFINITIONS ::= BEGIN\nIMPORTS mib-2 FROM RFC1155-SMI;\n"
			+ "sysDescr OBJECT-TYPE SYNTAX DisplayString ACCESS read-only STATUS mandatory\n"
			+ "  DESCRIPTION \"not ::= { system 9 }\" -- nor ::= { system 8 }\n  ::= { system 1 }\n"
			+ "system OBJECT IDENTIFIER ::= { mib-2 1 }\nEND\n";
	private static SnmpTestResponder agent;
	private static int port;
	/**
	 * Static, so one directory serves all tests; the MIB file is written into it before any test
	 * runs.
	 */
	@TempDir
	static Path mibDir;

	@BeforeAll
	static void startResponder() throws Exception {
		// Port 0 lets the responder bind any free port; getPort then gives the port it actually
		// bound.
		agent = new SnmpTestResponder(0);
		// sysDescr.0, the value that both GET tests read back.
		agent.put("1.3.6.1.2.1.1.1.0", new OctetString("Test Printer"));
		agent.put(COUNTERS + ".1.1", new Counter32(1200));
		agent.put(COUNTERS + ".1.2", new Counter32(3400));
		agent.put("1.3.6.1.2.1.43.11.1.1.6.1.1", new OctetString("Black Toner"));
		port = agent.getPort();
		// Written under the bare module name, which is the name translator() loads.
		Files.writeString(mibDir.resolve("TEST-MIB"), MIB);
	}

	@AfterAll
	static void stopResponder() throws Exception {
		agent.close();
	}

	private static SnmpRequest openRequest(SnmpAPI api) throws SnmpException {
		SnmpConfiguration config = new SnmpConfiguration();
		config.setSnmpPort(port);
		config.setSnmpTimeout(2000);
		SnmpRequest request = api.getNewRequestInstance(config);
		request.setTarget("127.0.0.1");
		request.openSession(false);
		return request;
	}

	private static MibTranslator translator() throws Exception {
		MibTranslator translator = MibTranslator.getNewInstance(mibDir.toString());
		translator.loadMibFile("TEST-MIB");
		return translator;
	}

	private static void assertWalk(SnmpAPI api, SnmpRequest request) throws Exception {
		// The request still holds the OID from the GET, so it is reset and only the counter column
		// is walked.
		request.resetOIDs();
		request.addOID(COUNTERS);
		Map<String, SnmpPDU> walk = api.snmpWalk(request).getResultList();
		assertEquals(Set.of(COUNTERS + ".1.1", COUNTERS + ".1.2"), walk.keySet());
		// Reads the second row's Counter32 as a number, not only its key.
		assertEquals(3400, walk.get(COUNTERS + ".1.2").getValueAsLong());
	}

	@Test
	void snmp4jGetAndWalkReturnTheResponderValues() throws Exception {
		SnmpAPI api = new SnmpAPISnmp4J(null);
		try {
			SnmpRequest request = openRequest(api);
			// addOID returns the form of the OID that keys the result map, so the lookup uses that
			// return value.
			String oid = request.addOID(".1.3.6.1.2.1.1.1.0");
			assertEquals("Test Printer", api.snmpGet(request).getResultList().get(oid).getValue());
			assertWalk(api, request);
		} finally {
			api.discard();
		}
	}

	@Test
	void webNmsGetByNameAndWalkReturnTheResponderValues() throws Exception {
		// This implementation resolves names through the translator, so it gets the loaded
		// TEST-MIB.
		SnmpAPI api = new SnmpAPIWebNMS(translator());
		try {
			SnmpRequest request = openRequest(api);
			String oid = request.addOID("sysDescr.0");
			// The name resolves through TEST-MIB to the numbered form with a leading dot, and that
			// form is also the result key.
			assertEquals(".1.3.6.1.2.1.1.1.0", oid);
			SnmpPDU pdu = api.snmpGet(request).getResultList().get(oid);
			assertEquals("Test Printer", pdu.getValue());
			assertEquals("STRING", pdu.getValueType());
			// Names come from the nearest MIB node, sysDescr at .1.3.6.1.2.1.1.1, and the
			// unresolved instance suffix .0 is appended unchanged.
			assertEquals("Object ID: .iso.org.dod.internet.mgmt.mib-2.system.sysDescr.0\nSTRING: Test Printer", pdu.getTagString());
			assertWalk(api, request);
			request.closeSession();
		} finally {
			api.discard();
		}
	}

	@Test
	void mibTranslatorTranslatesBothWays() throws Exception {
		MibTranslator translator = translator();
		assertEquals(".iso.org.dod.internet.mgmt.mib-2.system.sysDescr.0", translator.translateToNames(".1.3.6.1.2.1.1.1.0"));
		// A name without an instance gives the column OID with no trailing .0.
		assertEquals(".1.3.6.1.2.1.1.1", translator.translateToNumbers(".iso.org.dod.internet.mgmt.mib-2.system.sysDescr"));
		translator.unLoadMibFile("TEST-MIB");
		// Once the module is unloaded, sysDescr is unknown and the text comes back unchanged.
		assertEquals("sysDescr.0", translator.translateToNumbers("sysDescr.0"));
	}

	@Test
	void trapReachesTheHandler() throws Exception {
		int trapPort;
		// Borrows a free loopback UDP port from the system and releases it at once, so the
		// receiver can bind it.
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			trapPort = socket.getLocalPort();
		}
		BlockingQueue<SnmpResult> traps = new LinkedBlockingQueue<>();
		// The handler only queues each trap, so the test thread can wait for it with a timeout.
		SnmpTrapReceiver receiver = new SnmpTrapReceiverSnmp4J(null, (trap, requestId) -> traps.add(trap));
		receiver.setPort(trapPort);
		receiver.start();
		try {
			PDUv1 trap = new PDUv1();
			trap.setType(PDU.V1TRAP);
			trap.setEnterprise(new OID("1.3.6.1.4.1.11"));
			trap.setAgentAddress(new IpAddress("127.0.0.1"));
			trap.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
			trap.setSpecificTrap(7);
			trap.add(new VariableBinding(new OID("1.3.6.1.2.1.43.18.1.1.7.1.1"), new Integer32(808)));
			agent.sendTrap(trap, SnmpConstants.version1, trapPort);
			// poll returns null after 5 seconds, so a lost trap fails assertNotNull instead of
			// hanging the test.
			SnmpResult received = traps.poll(5, TimeUnit.SECONDS);
			assertNotNull(received);
			assertEquals("127.0.0.1", received.getAgentIp());
			assertEquals(7, received.getSpecificTrapType());
			// Values are compared as text, under the numbered OID with a leading dot.
			assertEquals("808", received.getResultList().get(".1.3.6.1.2.1.43.18.1.1.7.1.1").getValue());

			// a v2c trap carries its data as VBs only: time and trap OID map to the v1 fields (RFC 3584)
			PDU trap2 = new PDU();
			trap2.setType(PDU.TRAP);
			trap2.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(4200)));
			// Traced: 1.3.6.1.4.1.11.0.9 ends in 0 and 9, so the enterprise is 1.3.6.1.4.1.11, the
			// specific type is 9, the generic type is enterprise-specific, and the sysUpTime of
			// 4200 becomes the trap time.
			trap2.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.4.1.11.0.9")));
			trap2.add(new VariableBinding(new OID("1.3.6.1.2.1.43.18.1.1.7.1.1"), new Integer32(909)));
			agent.sendTrap(trap2, SnmpConstants.version2c, trapPort);
			received = traps.poll(5, TimeUnit.SECONDS);
			assertNotNull(received);
			assertEquals("127.0.0.1", received.getAgentIp());
			assertEquals("1.3.6.1.4.1.11", received.getEnterprise().getOid());
			assertEquals(PDUv1.ENTERPRISE_SPECIFIC, received.getTrapType());
			assertEquals(9, received.getSpecificTrapType());
			assertEquals(4200, received.getTrapTime());
			assertEquals("909", received.getResultList().get(".1.3.6.1.2.1.43.18.1.1.7.1.1").getValue());

			// a standard v2c trap: its generic type, no specific type, the snmpTraps enterprise
			PDU linkUp = new PDU();
			linkUp.setType(PDU.TRAP);
			linkUp.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(4300)));
			// linkUp is the fourth standard trap under snmpTraps, which gives generic type 3
			// (PDUv1.LINKUP) and specific type 0.
			linkUp.add(new VariableBinding(SnmpConstants.snmpTrapOID, SnmpConstants.linkUp));
			agent.sendTrap(linkUp, SnmpConstants.version2c, trapPort);
			received = traps.poll(5, TimeUnit.SECONDS);
			assertNotNull(received);
			assertEquals(SnmpConstants.snmpTraps.toString(), received.getEnterprise().getOid());
			assertEquals(PDUv1.LINKUP, received.getTrapType());
			assertEquals(0, received.getSpecificTrapType());
			assertEquals(4300, received.getTrapTime());
		} finally {
			// The receiver is discarded even when an assertion fails, so its port is released.
			receiver.discard();
		}
	}
}
