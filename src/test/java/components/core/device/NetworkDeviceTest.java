package components.core.device;

import static org.junit.jupiter.api.Assertions.assertEquals;

import components.base.log.ILogHandler;
import components.base.log.LogManager;
import components.common.objectchanges.ObjectChange;

import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NetworkDeviceTest {

	@BeforeAll
	static void setUp() {
		if (LogManager.logger == null) {
			LogManager.logger = (ILogHandler) Proxy.newProxyInstance(NetworkDeviceTest.class.getClassLoader(), new Class<?>[] { ILogHandler.class },
					(p, m, a) -> m.getReturnType() == Logger.class ? Logger.getLogger("test") : null);
		}
	}

	@Test
	void changeListNamesTheEditedProperties() throws Exception {
		NetworkDevice stored = new NetworkDevice("a");
		stored.deviceId = "dev-1";
		stored.name = "Printer";
		stored.initPrintDevice();
		stored.printDevice.costCentre = "100";

		NetworkDevice edited = new NetworkDevice("a");
		edited.initPrintDevice();
		edited.cloneFrom(stored);
		edited.name = "Printer 2";
		edited.printDevice.costCentre = "200";
		edited.snmpDebug = true; // not tracked

		Set<String> changed = new TreeSet<>();
		for (ObjectChange c : edited.buildChangesList(stored, "user")) {
			changed.add(c.objectName + "." + c.property + "=" + c.value);
		}
		assertEquals(Set.of("NetworkDevice.name=Printer 2", "PrintDevice.costCentre=200"), changed);
	}
}
