/*
 * Exercises the license handler of a freshly started agent with three cases: a demo license for a
 * fixed number of devices, the same license once expired, and a key the handler refuses. Each test
 * works on devices built in memory and asserts which ones the handler lets through and what ends
 * up in the agent configuration.
 */
package components.agent.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.agent.TestAgent;
import components.agent.interfaces.IAgentHandlers;
import components.base.exceptions.LoggedException;
import components.base.license.LicenseKey;
import components.base.license.LicenseKeyTypes;
import components.core.device.NetworkDevice;
import components.core.device.list.DeviceList;
import components.core.interfaces.ILicenseHandler;
import components.core.locale.ThreadLocalizer;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseHandlerTest {

	@TempDir
	Path base;

	IAgentHandlers agent;
	ILicenseHandler licenses;

	@BeforeEach
	void setUp() throws Exception {
		// a fresh agent: its AgentConfig holds no keys yet
		agent = TestAgent.start(base);
		licenses = agent.getLicenseHandler();
	}

	/**
	 * Builds count managed devices with ids dev-0 to dev-(count-1); for a count of 61 the last id
	 * is dev-60.
	 */
	DeviceList managedPrinters(int count) {
		DeviceList devices = new DeviceList();
		for (int i = 0; i < count; i++) {
			NetworkDevice device = new NetworkDevice(agent.getAgentId());
			device.deviceId = "dev-" + i;
			device.managed = true;
			devices.add(device);
		}
		return devices;
	}

	@Test
	void demoLicenseManagesUpToItsDeviceCount() {
		licenses.addDemoLicense(60, 1000);
		DeviceList devices = managedPrinters(61);

		licenses.applyLicense(devices);

		// With 61 devices and a demo license for 60, index 59 is the sixtieth device and is
		// licensed, while index 60 is the sixty-first and is not.
		assertEquals(60, licenses.getAssignedLicenses());
		assertTrue(licenses.checkLicense(devices.get(59)));
		assertFalse(licenses.checkLicense(devices.get(60)));
		assertEquals("demo", licenses.getLicenseInfo().getLicenseType());
		assertTrue(Paths.get(agent.getConfigHandler().getConfigPath(), "agentConfig.xml").toFile().exists());
	}

	@Test
	void expiredDemoStopsManagingDevices() throws Exception {
		licenses.addDemoLicense(60, 1000);
		LicenseKey demo = agent.getConfigHandler().getAgentConfig().getLicenses().getByType(LicenseKeyTypes.DemoKey).get(0);
		// Moves the activation date back 100 days (100 × 24 × 3600 × 1000 ms). processLicenses
		// runs before applyLicense so the expiry is already known when the device is checked.
		demo.setActivationDate(new Date(System.currentTimeMillis() - 100L * 24 * 3600 * 1000));
		DeviceList devices = managedPrinters(1);

		licenses.processLicenses();
		licenses.applyLicense(devices);

		assertFalse(licenses.hasLicense());
		assertFalse(licenses.checkLicense(devices.get(0)));
	}

	@Test
	void madeUpKeyIsRefused() {
		LoggedException e = assertThrows(LoggedException.class, () -> licenses.addLicenseKey("ABCDE-FGH8J-K9MNO-PQRST-UVWXYZ"));

		assertEquals(ThreadLocalizer.getRestLocalizer().keyInvalid, e.getMessage());
		// The refused key must leave the config's license list empty.
		assertTrue(agent.getConfigHandler().getAgentConfig().getLicenses().isEmpty());
	}
}
