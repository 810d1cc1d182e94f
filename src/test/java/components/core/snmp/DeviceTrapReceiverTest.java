package components.core.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

import components.agent.TestAgent;
import components.agent.interfaces.IAgentHandlers;
import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;
import components.core.manager.NetworkManager;
import components.snmp.SnmpRequest;

/** A printer alert trap sent on loopback to the agent's DeviceTrapReceiver becomes an alert of the managed device. */
class DeviceTrapReceiverTest {
	/**
	 * Each binding appends a column and then 1.5 to this prefix; the last part, 5, comes back as
	 * the alert's index.
	 */
	private static final String ALERT = "1.3.6.1.2.1.43.18.1.1.";
	static IAgentHandlers agent;

	@BeforeAll
	static void start() throws Exception {
		agent = TestAgent.startSnmp();
	}

	@Test
	void alertTrapBecomesTheDevicesAlert() throws Exception {
		NetworkDevice device = new NetworkDevice(agent.getAgentId());
		device.ipAddress = device.hostName = device.name = "127.0.0.1";
		SnmpRequest request = SnmpCore.getInstance().getNewRequest(device);
		try {
			// The device is added only after its type, index and MAC address have been read from
			// the responder, over a session that is always closed.
			SnmpCore.getInstance().getDeviceTypeAndIndex(device, request);
			device.macAddress = SnmpCore.getInstance().getDeviceMacAddress(device, request);
		} finally {
			request.closeSession();
		}
		agent.getDeviceHandler().addDevice(device);
		int port;
		// Binding to port 0 gets a free port from the system; the socket is closed again so the
		// receiver can take that port.
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		agent.getConfigHandler().getSnmpConfig().setTrapReceiverEnabled(true);
		agent.getConfigHandler().getSnmpConfig().setTrapReceiverPort(port);
		NetworkManager.getInstance().startTrapReceiver();
		try {
			PDUv1 trap = new PDUv1();
			trap.setType(PDU.V1TRAP);
			trap.setEnterprise(new OID("1.3.6.1.2.1.43.18.2"));
			trap.setAgentAddress(new IpAddress("127.0.0.1"));
			trap.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
			trap.setSpecificTrap(1);
			trap.add(new VariableBinding(new OID(ALERT + "2.1.5"), new Integer32(3)));
			trap.add(new VariableBinding(new OID(ALERT + "4.1.5"), new Integer32(8)));
			trap.add(new VariableBinding(new OID(ALERT + "7.1.5"), new Integer32(808)));
			trap.add(new VariableBinding(new OID(ALERT + "8.1.5"), new OctetString("Tray 1 empty")));
			TestAgent.printer.sendTrap(trap, SnmpConstants.version1, port);
			// Polls up to 50 times at 100 ms, five seconds in all, until an alert appears.
			for (int i = 0; i < 50 && device.printDevice.alerts.isEmpty(); i++)
				Thread.sleep(100);
			// the receiver holds the device until it has handled the trap
			device.getWriteLock();
			device.releaseWriteLock();
			// One trap gives exactly one alert, with its code, index and text taken from the
			// bindings.
			assertEquals(1, device.printDevice.alerts.size());
			DeviceAlert alert = device.printDevice.alerts.get(0);
			assertEquals(808, alert.alertCode);
			assertEquals(5, alert.alertIndex);
			assertEquals("Tray 1 empty", alert.alertDescription);
			assertTrue(alert.alertByTrap);
		} finally {
			NetworkManager.getInstance().stopTrapReceiver();
			agent.getConfigHandler().getSnmpConfig().setTrapReceiverEnabled(false);
			agent.getDeviceHandler().deleteDevice(device, "test");
		}
	}
}
