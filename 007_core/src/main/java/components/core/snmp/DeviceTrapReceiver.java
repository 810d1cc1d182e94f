/*
 * Listens for SNMP traps and passes each one to SnmpCore only when it comes from a managed print
 * device whose live MAC address matches the stored one. The constructor takes the SNMP
 * implementation from the current configuration, using "v1" when it is blank, and builds the
 * underlying receiver with this object as its handler. Start, stop and port calls go straight to
 * that receiver.
 */
package components.core.snmp;

import components.base.utils.StringUtils;
import components.core.device.NetworkDevice;
import components.core.error.AgentErrorHandler;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.snmp.SnmpException;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;
import components.snmp.SnmpTrapHandler;
import components.snmp.SnmpTrapReceiver;

public class DeviceTrapReceiver implements SnmpTrapHandler {

    private SnmpTrapReceiver trapReceiver = null;

    public DeviceTrapReceiver() throws Exception {
        String snmpImplementation = "v1";
        if (!StringUtils.isNullOrEmpty(ConfigManager.getCurrentConfig().getSnmpConfig().getSnmpImplementation())) {
            snmpImplementation = ConfigManager.getCurrentConfig().getSnmpConfig().getSnmpImplementation();
        }
        // Passing this registers handleTrap as the callback the receiver invokes for each incoming
        // trap.
        trapReceiver = SnmpTrapReceiver.getNewInstance(SnmpCore.getInstance().getMibTranslator(),this, snmpImplementation);
    }

    public boolean handleTrap(SnmpResult trap, int requestID) {
        String hostname = trap.getAgentHostname();
        String ipAddress = trap.getAgentIp();
        NetworkDevice device = null;

        try {
            if (!StringUtils.isNullOrEmpty(hostname)) {
                // Hostname lookup comes first. If the hostname is blank or unknown, the sender's
                // IP is tried.
                device = AgentManager.getInstance().getDeviceHandler(ConfigManager.getCurrentConfig().getAgentId())
                        .getManagedDevices().getByHostname(hostname);
            }

            if (device == null) {
                device = AgentManager.getInstance().getDeviceHandler(ConfigManager.getCurrentConfig().getAgentId())
                        .getManagedDevices().getByIp(ipAddress);
            }

            // Traps from unknown devices, or from devices without printDevice set, are ignored.
            if (device != null && device.printDevice != null) {

                SnmpRequest request = null;
                try {
                    request = SnmpCore.getInstance().getNewValidatedRequest(device, device.getSnmpSetting());
                    // The MAC address is read live over a freshly validated request, so a trap
                    // from an address now used by a different device is not applied to the stored
                    // one.
                    String mac = SnmpCore.getInstance().getDeviceMacAddress(device, request);
                    // only handle the trap if the responding device is the one we know
                    if (mac.equals(device.macAddress)) {
                        SnmpCore.getInstance().handleTrap(device, trap, request);
                    }
                } finally {
                    // The session is closed in finally, so it is released even when reading the
                    // MAC address or handling the trap fails.
                    if (request  != null) {
                        request.closeSession();
                    }
                }
            }
        } catch (Exception e) {
            // Errors are reported and swallowed, and true is returned for every trap, whether or
            // not it was handled.
            AgentErrorHandler.handleException(e);
        }

        return true;
    }

    public void start() throws SnmpException {
        trapReceiver.start();
    }

    public void stop() {
        trapReceiver.stop();
    }

    public void setPort(int listenTo) {
        trapReceiver.setPort(listenTo);
    }

    public int getPort() {
        return trapReceiver.getPort();
    }

    @Override
    protected void finalize() throws Throwable {
        // Stops the listener if the object is collected without an explicit stop.
        stop();
        trapReceiver = null;
    }
}
