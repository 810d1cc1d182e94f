/*
 * Callback a test harness implements; it receives a NetworkDevice.
 */
package components.core.snmp.injector;

import components.core.device.NetworkDevice;

public interface IUnitTestHandler {
		void leveladded(NetworkDevice netdev) throws Exception;
}
