/*
 * Builds a stored network device and an edited copy of it, then checks that buildChangesList
 * reports exactly the tracked properties that differ, on both the device and its print device.
 */
package components.core.device;

import static org.junit.jupiter.api.Assertions.assertEquals;

import components.agent.TestAgent;
import components.common.objectchanges.ObjectChange;

import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetworkDeviceTest {

	@TempDir
	static Path base;
	static String agentId;

	@BeforeAll
	static void setUp() throws Exception {
		agentId = TestAgent.start(base).getAgentId();
	}

	@Test
	void changeListNamesTheEditedProperties() throws Exception {
		NetworkDevice stored = new NetworkDevice(agentId);
		stored.deviceId = "dev-1";
		stored.name = "Printer";
		stored.initPrintDevice();
		stored.printDevice.costCentre = "100";

		NetworkDevice edited = new NetworkDevice(agentId);
		edited.initPrintDevice();
		// cloneFrom copies stored into the edited device, so the assignments that follow are its
		// only differences.
		edited.cloneFrom(stored);
		edited.name = "Printer 2";
		edited.printDevice.costCentre = "200";
		edited.snmpDebug = true; // not tracked

		Set<String> changed = new TreeSet<>();
		for (ObjectChange c : edited.buildChangesList(stored, "user")) {
			// Each change is reduced to object.property=value and collected in a set, so their
			// order does not matter.
			changed.add(c.objectName + "." + c.property + "=" + c.value);
		}
		assertEquals(Set.of("NetworkDevice.name=Printer 2", "PrintDevice.costCentre=200"), changed);
	}
}
