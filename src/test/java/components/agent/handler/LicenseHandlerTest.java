package components.agent.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IConfigHandler;
import components.agent.manager.AgentManager;
import components.base.exceptions.LoggedException;
import components.base.license.LicenseKey;
import components.base.license.LicenseKeyTypes;
import components.base.log.ILogHandler;
import components.base.log.LogManager;
import components.core.configuration.AgentConfig;
import components.core.device.NetworkDevice;
import components.core.device.list.DeviceList;
import components.core.interfaces.ILicenseHandler;
import components.core.locale.ThreadLocalizer;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Date;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseHandlerTest {

	@TempDir
	Path dir;

	String agentId;
	AgentConfig agentConfig;
	ILicenseHandler licenses;

	@BeforeEach
	void setUp() throws Exception {
		if (LogManager.logger == null) {
			LogManager.logger = (ILogHandler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ILogHandler.class },
					(p, m, a) -> m.getReturnType() == Logger.class ? Logger.getLogger("test") : null);
		}
		// a fresh agent: its AgentConfig holds no keys yet
		agentId = UUID.randomUUID().toString();
		agentConfig = new AgentConfig();
		agentConfig.setAgentId(agentId);
		String configPath = dir.toString();
		IConfigHandler config = (IConfigHandler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IConfigHandler.class },
				(p, m, a) -> m.getName().equals("getAgentConfig") ? agentConfig : m.getName().equals("getConfigPath") ? configPath
						: m.getName().equals("getAgentId") ? agentId : defaultValue(m.getReturnType()));
		IAgentHandlers agent = (IAgentHandlers) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IAgentHandlers.class },
				(p, m, a) -> m.getName().equals("getAgentId") ? agentId : m.getName().equals("getConfigHandler") ? config : defaultValue(m.getReturnType()));
		AgentManager.initInstance(false, false);
		AgentManager.getInstance().addAgent(agent);
		licenses = LicenseHandler.getNewInstance(agentId);
	}

	static Object defaultValue(Class<?> type) {
		return type == boolean.class ? false : type == int.class ? 0 : type == long.class ? 0L : null;
	}

	DeviceList managedPrinters(int count) {
		DeviceList devices = new DeviceList();
		for (int i = 0; i < count; i++) {
			NetworkDevice device = new NetworkDevice(agentId);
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

		assertEquals(60, licenses.getAssignedLicenses());
		assertTrue(licenses.checkLicense(devices.get(59)));
		assertFalse(licenses.checkLicense(devices.get(60)));
		assertEquals("demo", licenses.getLicenseInfo().getLicenseType());
		assertTrue(dir.resolve("agentConfig.xml").toFile().exists());
	}

	@Test
	void expiredDemoStopsManagingDevices() throws Exception {
		licenses.addDemoLicense(60, 1000);
		LicenseKey demo = agentConfig.getLicenses().getByType(LicenseKeyTypes.DemoKey).get(0);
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
		assertTrue(agentConfig.getLicenses().isEmpty());
	}
}
