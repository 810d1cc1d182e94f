package components.core.netscan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import components.agent.TestAgent;
import components.agent.interfaces.IAgentHandlers;
import components.core.device.IpRange;
import components.core.device.NetworkDevice;
import components.core.manager.NetworkManager;

/** A network scan of a loopback range finds the printer on the SNMP responder at 127.0.0.1 and nothing at 127.0.0.2. */
class DeviceScanTest {
	static IAgentHandlers agent;

	@BeforeAll
	static void start() throws Exception {
		agent = TestAgent.startSnmp();
	}

	@Test
	void scanFindsThePrinterAndSkipsAnEmptyAddress() throws Exception {
		// Set on the agent's network config before ScanSettings is built from it.
		agent.getConfigHandler().getNetworkConfig().setIpScannerWaitTime(100);
		ScanSettings settings = new ScanSettings(agent.getConfigHandler().getNetworkConfig());
		// Only the two loopback addresses are scanned, not the configured ranges.
		settings.ipRanges.clear();
		settings.ipRanges.add(new IpRange("127.0.0.1", "127.0.0.2"));
		ScanResult result = NetworkManager.getInstance().scanforDevices(settings);
		NetworkDevice managed = agent.getDeviceHandler().getManagedDevices().getByIp("127.0.0.1");
		try {
			assertEquals(1, result.printDevices);
			// The silent address still counts as another device.
			assertEquals(1, result.otherDevices);
			assertEquals(1, agent.getDeviceHandler().getFoundPrintDevices().size());
			NetworkDevice printer = agent.getDeviceHandler().getFoundPrintDevices().get(0);
			assertEquals("127.0.0.1", printer.ipAddress);
			assertEquals(TestAgent.MODEL, printer.model);
			for (NetworkDevice other : agent.getDeviceHandler().getFoundOtherDevices()) {
				assertEquals("127.0.0.2", other.ipAddress);
				assertFalse(other.isPrinter());
				assertFalse(other.isReachable);
			}
		} finally {
			if (managed != null)
				agent.getDeviceHandler().deleteDevice(managed, "test");
		}
	}
}
