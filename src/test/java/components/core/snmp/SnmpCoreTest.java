/*
 * Checks SnmpCore against the SNMP responder that TestAgent starts once for the class. One test
 * reaches the device over loopback and reads its type, maker, model, serial number, counters and
 * toner from live replies. The other fills a PrintCounter by hand and totals it with the
 * definition that DefinitionCache finds for the ACME maker and the test model; that test sends no
 * request itself.
 */
package components.core.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import components.agent.TestAgent;
import components.agent.interfaces.IAgentHandlers;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.definition.DefinitionCache;
import components.snmp.SnmpRequest;

/** SnmpCore reads a printer from an SNMP responder on 127.0.0.1 (see TestAgent.startSnmp for its values). */
class SnmpCoreTest {
	/**
	 * Shared by both tests; its agent id is passed to every NetworkDevice and to DefinitionCache.
	 */
	static IAgentHandlers agent;

	@BeforeAll
	static void start() throws Exception {
		agent = TestAgent.startSnmp();
	}

	@Test
	void readsModelSerialCountersAndTonerLevels() throws Exception {
		NetworkDevice device = new NetworkDevice(agent.getAgentId());
		// The responder listens on loopback only, so the address, host name and name all point
		// there.
		device.ipAddress = device.hostName = device.name = "127.0.0.1";
		SnmpCore core = SnmpCore.getInstance();
		SnmpRequest request = core.getNewRequest(device);
		try {
			assertTrue(core.checkDeviceIsReachable(device, request, true, 1));
			// Type detection runs before the counter and toner reads, whose asserts read
			// device.printDevice.
			core.getDeviceTypeAndIndex(device, request);
			assertTrue(device.isPrinter());
			assertEquals("ACME", device.manufacturer);
			assertEquals(TestAgent.MODEL, device.model);
			assertEquals(TestAgent.SERIAL, core.getDeviceSerialNo(device, request));
			core.getDevicePrintCounters(device, request, false);
			assertEquals(12345, device.printDevice.counters.getMaxCounter().lifeCount);
			// Toner entries are read first; the level read then fills tonerLevels of those
			// entries, and index 0 is the first toner the responder reports.
			assertTrue(core.getDeviceToners(device, request));
			assertTrue(core.getDeviceTonersLevels(device, request));
			Toner toner = device.printDevice.toners.get(0);
			assertEquals("Black Toner", toner.tonerDescription);
			assertEquals(100, toner.tonerMaxLevel);
			assertEquals(42, toner.tonerLevels.getMaxLevel().tonerLevel);
		} finally {
			// The session is closed even when an assertion fails.
			request.closeSession();
		}
	}

	// counters reported without totals (an SC LocalAgent's) are totalled by the default definition's formulas
	@Test
	void defaultDefinitionTotalsTheReportedCounters() throws Exception {
		NetworkDevice device = new NetworkDevice(agent.getAgentId());
		device.manufacturer = "ACME";
		device.model = TestAgent.MODEL;
		PrintCounter counter = new PrintCounter();
		counter.printerMono = 1000;
		counter.copierMono = 200;
		counter.faxMono = 30;
		counter.printerColor = 400;
		// Traced: mono is 1000 + 200 + 30 = 1230, color is the 400 printer color, and the total is
		// 1230 + 400 = 1630.
		counter.calculateTotals(DefinitionCache.getInstance(agent.getAgentId()).getDeviceDefinition(device));
		assertEquals(1230, counter.totalMono);
		assertEquals(400, counter.totalColor);
		assertEquals(1630, counter.total);
	}
}
