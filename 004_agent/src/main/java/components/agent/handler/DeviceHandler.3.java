package components.agent.handler;

import components.agent.interfaces.IDeviceHandler;
import components.agent.manager.AgentManager;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.core.device.DeviceGroup;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.TonerOrder;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.locale.ThreadLocalizer;
import components.core.netscan.ScanModes;
import components.core.netscan.ScanSettings;
import components.core.snmp.SnmpCore;
import components.snmp.SnmpException;
import components.snmp.SnmpRequest;
import java.util.List;

public class DeviceHandler implements IDeviceHandler {

    protected String agentId;

    /**
     * Adds a device found during discovery or updates the already known entry.
     *
     * @param foundDevice the device found during the discovery.
     * @throws Exception if the device could not be stored.
     * @return the state code of the discovered device.
     */
    @Override
    public int handleFoundDevice(NetworkDevice foundDevice, boolean isManaged, ScanSettings sSettings) throws Exception {
        int retVal = 0;
        boolean scanBySerial = false;

        if (StringUtils.isNullOrEmpty(foundDevice.macAddress) && sSettings.scanMode != ScanModes.manual.getValue()) {
            return 5;
        }

        NetworkDevice oldDevice = this.getManagedDevices().getByMac(foundDevice.macAddress);
        if (oldDevice == null) {
            oldDevice = this.getUnmanagedDevices().getByMac(foundDevice.macAddress);
        }

        //fall back to the serial number when the mac lookup failed
        if (foundDevice.printDevice != null) {
            if (oldDevice == null) {
                //check the list by serial no
                oldDevice = this.getManagedDevices().getBySerialNo(foundDevice.printDevice.serialNo);
                if (oldDevice == null) {
                    oldDevice = this.getUnmanagedDevices().getBySerialNo(foundDevice.printDevice.serialNo);
                }
                if (oldDevice != null) {
                    scanBySerial = true;
                }
            }
        }


        if (oldDevice == null) {

            try {

                if (isManaged) {
                    int addDeviceManagedState = this.addManagedDevice(foundDevice, sSettings);
                    switch (addDeviceManagedState) {
                        case 1:
                            retVal = 1;
                            break;
                        case 2:
                            retVal = 2;
                            break;
                        case 3:
                            retVal = 3;
                            break;
                        case 4:
                            retVal = 7;
                            break;
                        case 5:
                            retVal = 8;
                            break;
                        default:
                            break;
                    }
                } else {
                    retVal = 2;
                    this.addUnmanagedDevice(foundDevice, sSettings);
                }

            } catch (Exception ex) {
                AgentErrorHandler.handleException(ex, oldDevice);
                retVal = 6;
            }

        } else {

            //renew the known device and persist it
            try {
                retVal = 4;
                if (oldDevice.managed && oldDevice.useLicense && oldDevice.hasLicense && !sSettings.fromThinAgent) {
                    oldDevice.updateScannedDataShort(foundDevice);
                    if(scanBySerial)
                        oldDevice.macAddress = foundDevice.macAddress;
                    oldDevice.updateTimestamp();

                    assignDeviceGroup(oldDevice, sSettings, false);

                    AgentManager.getInstance().getStoreHandler(this.agentId).persistDeviceFull(oldDevice);
                }
            } catch (Exception ex) {
                AgentErrorHandler.handleException(ex, oldDevice);
                retVal = 6;
            }

        }

        return retVal;
    }


    @Override
    public NetworkDevice updateDeviceBean(NetworkDevice device, String usrLogin) throws IllegalAccessException, NoSuchFieldException, Exception {

        boolean regParts = false;
        NetworkDevice remoteDevice = this.getDeviceById(device.deviceId);
        if (remoteDevice != null) {

            boolean oldManagedState = remoteDevice.managed;
            boolean oldUseLicenseState = remoteDevice.useLicense;


            //keep the stored encodings
            device.printDevice.encoding = remoteDevice.printDevice.encoding;
            device.printDevice.consoleEncoding = remoteDevice.printDevice.consoleEncoding;

            //treat missing manufacturer and model as empty strings for comparing
            if (remoteDevice.manufacturer == null) {
                remoteDevice.manufacturer = "";
            }
            if (device.manufacturer == null) {
                device.manufacturer = "";
            }
            if (remoteDevice.model == null) {
                remoteDevice.model = "";
            }
            if (device.model == null) {
                device.model = "";
            }

            //  a changed manufacturer is stored as custom value, "-" resets it to the stored one;
            //  either way the parts get reassigned
            if (!remoteDevice.manufacturer.equalsIgnoreCase(device.manufacturer)) {
                if (device.manufacturer.equals("-")) {
                    device.cmanufacturer = "";
                    device.manufacturer = remoteDevice.manufacturer;
                } else {
                    device.cmanufacturer = device.manufacturer;
                }
                regParts = true;
            }

            //  same handling for the model
            if (!remoteDevice.model.equalsIgnoreCase(device.model)) {
                if (device.model.equals("-")) {
                    device.cmodel = "";
                    device.model = remoteDevice.model;
                } else {
                    device.cmodel = device.model;
                }
                regParts = true;
            }

            //apply the rest of the beans data

            remoteDevice.cloneFrom(device);
            if (regParts) {
                remoteDevice.reassignParts();
            }


            // switch managed & use license state according to state...
            if (oldManagedState != device.managed) {
                if (oldManagedState) {
                    this.getManagedDevices().removeById(remoteDevice);
                    this.getUnmanagedDevices().add(remoteDevice);
                    remoteDevice.isReachable = false;
                    AgentManager.getInstance().getLicenseHandler(this.agentId).removeLicense(remoteDevice);
                    LogManager.logger.getLog().info("Device with ip: " + device.ipAddress + " set to unmanaged state by user: " + usrLogin);
                } else {
                    //switch from unmanaged to managed state
                    this.getUnmanagedDevices().removeById(remoteDevice);
                    this.getManagedDevices().add(remoteDevice);
                    AgentManager.getInstance().getLicenseHandler(this.agentId).applyLicense(remoteDevice);
                    LogManager.logger.getLog().info("Device with ip: " + device.ipAddress + " set to managed state by user: " + usrLogin);
                }
            }

            //license use switched?
            if (oldUseLicenseState != device.useLicense) {
                if (oldUseLicenseState) {
                    AgentManager.getInstance().getLicenseHandler(this.agentId).removeLicense(remoteDevice);
                    remoteDevice.trackingWarningFlags |= TrackingWarningFlags.licenseDeactivated.getValue();
                    remoteDevice.isReachable = false;
                } else {
                    AgentManager.getInstance().getLicenseHandler(this.agentId).applyLicense(remoteDevice);
                    remoteDevice.trackingWarningFlags &= ~TrackingWarningFlags.licenseDeactivated.getValue();
                }
            }

            //default to group 0 when no group is set
            if (StringUtils.isNullOrEmpty(remoteDevice.groupId)) {
                remoteDevice.groupId = "0";
            }

            return remoteDevice;
        } else {
            throw new Exception(ThreadLocalizer.getRestLocalizer().machineNotPartOfDevicelist);
        }
    }

    @Override
    public String updateSnmpData(NetworkDevice device) throws Exception {
        if (AgentManager.getInstance().isServerSite()) {
            return "";
        }
        if (!AgentManager.getInstance().getConfigHandler(this.agentId).getSnmpConfig().isAllowDataUpdate()) {
            return "";
        }

        //don't perform sets if the device is not in managed state
        if (!device.managed) {
            return "";
        }

        //perform updates only for printerdevices
        if (device.deviceType != DeviceTypes.NetworkPrinter.getValue()) {
            return "";
        }

        NetworkDevice oldDevice = this.getDeviceById(device.deviceId);
        if (oldDevice != null) {
            String retString = "";
            SnmpRequest hdl = null;
            boolean success = true;
            boolean forceSets = false;
            boolean setHostname = false;
            boolean setContact = false;
            boolean setLocation = false;
            boolean setInventory = false;
            boolean setOperator = false;

            //keep the stored encodings
            device.printDevice.encoding = oldDevice.printDevice.encoding;
            device.printDevice.consoleEncoding = oldDevice.printDevice.consoleEncoding;


            try {
                // Perform all sets when the pending flag is set
                if ((device.trackingWarningFlags & TrackingWarningFlags.pendingSet.getValue()) > 0) {
                    forceSets = true;
                }

                // determine value changes to check set needs
                if (!oldDevice.name.equals(device.name) || forceSets) {
                    setHostname = AgentManager.getInstance().getConfigHandler(this.agentId).getSnmpConfig().isAllowHostnameSet();
                }
                if (!oldDevice.contact.equals(device.contact) || forceSets) {
                    setContact = true;
                }
                if (!oldDevice.location.equals(device.location) || forceSets) {
                    setLocation = true;
                }
                if (!oldDevice.printDevice.inventoryNo.equals(device.printDevice.inventoryNo) || forceSets) {
                    setInventory = true;
                }
                if (!oldDevice.printDevice.operator.equals(device.printDevice.operator) || forceSets) {
                    setOperator = true;
                }

                // check for sets requested
                if (setContact || setLocation || setInventory || setOperator || setHostname) {
                    oldDevice.trackingWarningFlags |= TrackingWarningFlags.pendingSet.getValue();

                    hdl = SnmpCore.getInstance().getNewValidatedRequest(device, device.getSnmpSetting());
                    if (hdl != null) {
                        SnmpCore.getInstance().getPrintDeviceEncoding(device, hdl);

                        if (setContact) {
                            try {
                                SnmpCore.getInstance().setSNMPContact(device, hdl);
                                success |= true;
                            } catch (SnmpException snex) {
                                if (snex.getIgnore()) {
                                    device.trackingWarningFlags &= ~TrackingWarningFlags.pendingSet.getValue();
                                } else {
                                    success = false;
                                }
                                retString += snex.getLocalizedMessage();
                                AgentErrorHandler.handleException(snex, device);
                            }
                        }
                        if (setLocation) {
                            try {
                                SnmpCore.getInstance().setSNMPLocation(device, hdl);
                                success |= true;
                            } catch (SnmpException snex) {
                                if (snex.getIgnore()) {
                                    device.trackingWarningFlags &= ~TrackingWarningFlags.pendingSet.getValue();
                                } else {
                                    success = false;
                                }
                                retString += snex.getLocalizedMessage();
                                AgentErrorHandler.handleException(snex, device);
                            }
                        }
                        if (setInventory) {
                            try {
                                SnmpCore.getInstance().setSNMPInventory(device, hdl);
                                success |= true;
                            } catch (SnmpException snex) {
                                if (snex.getIgnore()) {
                                    device.trackingWarningFlags &= ~TrackingWarningFlags.pendingSet.getValue();
                                } else {
                                    success = false;
                                }
                                retString += snex.getLocalizedMessage();
                                AgentErrorHandler.handleException(snex, device);
                            }
                        }
                        if (setOperator) {
                            try {
                                SnmpCore.getInstance().setSNMPOperator(device, hdl);
                                success |= true;
                            } catch (SnmpException snex) {
                                if (snex.getIgnore()) {
                                    device.trackingWarningFlags &= ~TrackingWarningFlags.pendingSet.getValue();
                                } else {
                                    success = false;
                                }
                                retString += snex.getLocalizedMessage();
                                AgentErrorHandler.handleException(snex, device);
                            }
                        }
                        if (setHostname) {
                            try {
                                SnmpCore.getInstance().setSNMPHostname(device, hdl);
                                success = true;
                            } catch (SnmpException snex) {
                                if (snex.getIgnore()) {
                                    device.trackingWarningFlags &= ~TrackingWarningFlags.pendingSet.getValue();
                                } else {
                                    success = false;
                                }
                                retString += snex.getLocalizedMessage();
                                AgentErrorHandler.handleException(snex, device);
                            }
                        }

                    }
                }

            } catch (Exception e) {
                success = false;
                return retString;

            } finally {
                if (hdl != null) {
                    hdl.closeSession();
                }
                if (success) {
                    device.trackingWarningFlags &= ~TrackingWarningFlags.pendingSet.getValue();
                }
            }

            return retString;
        } else {
            //device not found
            return "";
        }

    }

    //these methods are used for searching in all lists of devices returning the first occurrence
    //here the search methods for the general machine beans..
    @Override
    public NetworkDevice getDeviceById(String id) throws Exception {
        NetworkDevice machine;
        machine = this.getManagedDevices().getById(id.trim());
        if (machine == null) {
            machine = this.getUnmanagedDevices().getById(id.trim());
        }

        return machine;
    }

    public NetworkDevice getDeviceByServiceId(String serviceId) throws Exception {
        NetworkDevice machine;
        machine = this.getManagedDevices().getByServiceId(serviceId.trim());
        if (machine == null) {
            machine = this.getUnmanagedDevices().getByServiceId(serviceId.trim());
        }
        return machine;
    }

    public NetworkDevice getDeviceBySerialNo(String serialNo) throws Exception {
        NetworkDevice machine;
        machine = this.getManagedDevices().getBySerialNo(serialNo.trim());
        if (machine == null) {
            machine = this.getUnmanagedDevices().getBySerialNo(serialNo.trim());
        }
        return machine;
    }

    public NetworkDevice getDeviceByDeviceObject(NetworkDevice foundDevice) throws Exception {
        NetworkDevice machine;
        machine = this.getManagedDevices().getByMac(foundDevice.macAddress);
        if (machine == null) {

            machine = this.getManagedDevices().getBySerialNo(foundDevice.printDevice.serialNo);
        }

        if (machine == null) {
            machine = this.getUnmanagedDevices().getByMac(foundDevice.macAddress);
        }

        if (machine == null) {
            machine = this.getUnmanagedDevices().getBySerialNo(foundDevice.printDevice.serialNo);
        }

        return machine;
    }

    public NetworkDevice getDeviceByMac(String mac) throws Exception {
        NetworkDevice machine;
        machine = this.getManagedDevices().getByMac(mac);
        if (machine == null) {
            machine = this.getUnmanagedDevices().getByMac(mac);
        }
        return machine;
    }

    public NetworkDevice getDeviceByContractNo(String contractNo) throws Exception {
        NetworkDevice machine;
        machine = this.getManagedDevices().getByContractNo(contractNo.trim());
        if (machine == null) {
            machine = this.getUnmanagedDevices().getByContractNo(contractNo.trim());
        }

        return machine;
    }


    //these methods are used for searching in all lists of devices returning the first occurrence
    //here the search methods for the general machine group beans..
    @Override
    public DeviceGroup getGroupById(String groupId) {
        try {
            DeviceGroup group = this.getDeviceGroups().getById(groupId);
            return group;
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
            return null;
        }
    }

    /**
     * Check for toners that are going to need ordering
     *
     * @param device - device to check for toners
     * @throws Exception
     */
    @Override
    public void checkForTonerOrder(NetworkDevice device, DeviceDefinition devDef) throws Exception {

        if (!device.managed) {
            return;
        }

        device.getWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
        try {
            for (Toner toner : device.printDevice.toners) {
                try {
                    toner.getWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
                    if (toner.isTonerLevelLow && !toner.isTonerOrdered && device.isDoSuppliesOrdering() && toner.isTonerOrderEnabled() && toner.isPartOrderEnabled()) {

                        //obtain an order bean for the supply order...
                        this.buildTonerOrder(device, toner, false, false, devDef);

                        AgentManager.getInstance().getStoreHandler(this.agentId).persistToner(device, toner);
                    } else if (toner.isTonerLevelLow && !toner.isTonerOrdered && !device.isDoSuppliesOrdering()) {
                        LogHandler.getHandler(LogManager.logger).logSnmp.warning("Supply ordering disabled for device: "
                                + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
                    } else if (toner.isTonerLevelLow && !toner.isTonerOrdered && !toner.isTonerOrderEnabled()) {
                        LogHandler.getHandler(LogManager.logger).logSnmp.warning("Supply ordering disabled by order threshold for device: "
                                + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
                    } else if (toner.isTonerLevelLow && !toner.isTonerOrdered && !toner.isPartOrderEnabled()) {
                        LogHandler.getHandler(LogManager.logger).logSnmp.warning("Supply ordering disabled by part for device: "
                                + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
                    }
                } finally {
                    toner.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
                }
            }

            AgentManager.getInstance().getStoreHandler(this.agentId).persistDevice(device);
        } finally {
            device.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
        }
    }

    /**
     * Check for toners whose pack level is low and build pack orders for them
     *
     * @param device - the device
     * @param orders - list that receives the built orders
     * @throws Exception
     */
    @Override
    public void checkForTonerPackOrder(NetworkDevice device, List<TonerOrder> orders) throws Exception {

        if (!device.managed) {
            return;
        }

        device.getWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
        try {
            for (Toner toner : device.printDevice.toners) {
                try {
                    toner.getWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
                    if (toner.checkTonerPackLevelLow(toner.tonerLevels.getMaxLevel()) && !toner.isTonerOrdered
                            && !toner.isOrderSupressed && !toner.isOrderCanceled
                            && device.isDoSuppliesOrdering() && toner.isPartOrderEnabled()
                            && toner.isTonerPackOrderEnabled() && device.isDoSuppliesPackOrdering()) {

                        //obtain an order bean for the supply order...
                        TonerOrder torder = this.buildTonerOrder(device, toner, false, true, null);

                        AgentManager.getInstance().getStoreHandler(this.agentId).persistToner(device, toner);
                        if (torder != null) {
                            orders.add(torder);
                        }

                    } else if (toner.checkTonerPackLevelLow(toner.tonerLevels.getMaxLevel()) && !toner.isTonerOrdered
                            && !toner.isOrderSupressed && !toner.isOrderCanceled && !device.isDoSuppliesOrdering()) {
                        LogHandler.getHandler(LogManager.logger).logSnmp.warning("Supply ordering disabled for device: "
                                + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
                    } else if (toner.checkTonerPackLevelLow(toner.tonerLevels.getMaxLevel()) && !toner.isTonerOrdered
                            && !toner.isOrderSupressed && !toner.isOrderCanceled && !toner.isTonerPackOrderEnabled()) {
                        LogHandler.getHandler(LogManager.logger).logSnmp.warning("Supply pack ordering disabled by order threshold for device: "
                                + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
                    } else if (toner.checkTonerPackLevelLow(toner.tonerLevels.getMaxLevel()) && !toner.isTonerOrdered
                            && !toner.isOrderSupressed && !toner.isOrderCanceled && !device.isDoSuppliesPackOrdering()) {
                        LogHandler.getHandler(LogManager.logger).logSnmp.warning("Supply pack ordering disabled for device: "
                                + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
                    } else if (toner.checkTonerPackLevelLow(toner.tonerLevels.getMaxLevel()) && !toner.isTonerOrdered
                            && !toner.isOrderSupressed && !toner.isOrderCanceled && !toner.isPartOrderEnabled()) {
                        LogHandler.getHandler(LogManager.logger).logSnmp.warning("Supply pack ordering disabled by part for device: "
                                + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
                    }
                } finally {
                    toner.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
                }
            }

            AgentManager.getInstance().getStoreHandler(this.agentId).persistDevice(device);
        } finally {
            device.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
        }
    }

    /**
     * Check for toners that have been changed and are no longer low
     *
     * @param device - the device
     * @param devDef - supply definitions
     * @throws Exception
     */
    @Override
    public void checkForTonerChange(NetworkDevice device, DeviceDefinition devDef) throws Exception {

        if (!device.managed) {
            return;
        }

        device.getWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
        try {
            for (Toner toner : device.printDevice.toners) {
                try {
                    toner.getWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
                    if (!toner.isTonerLevelLow && toner.isTonerChanged) {

                        this.buildTonerChange(device, toner, false, devDef);

                        AgentManager.getInstance().getStoreHandler(this.agentId).persistToner(device, toner);
                    }
                } finally {
                    toner.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
                }
            }

            AgentManager.getInstance().getStoreHandler(this.agentId).persistDevice(device);
        } finally {
            device.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
        }

    }

    /**
     * Build requests for toner changes on the server
     *
     * @param device
     * @throws Exception
     */
    @Override
    public void checkForTonerChangeRequest(NetworkDevice device) throws Exception {

        if (!device.isDoSuppliesChangeRequests()) {
            return;
        }

        if (!device.managed) {
            return;
        }

        device.getWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
        try {
            for (Toner toner : device.printDevice.toners) {
                try {
                    toner.getWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
                    if ((toner.isTonerLevelEmpty && !toner.isTonerChangeRequested) || toner.forceChangeRequest) {
                        this.buildTonerChangeRequest(device, toner);
                    }
                } finally {
                    toner.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
                }
            }
        } finally {
            device.releaseWriteLock(LogHandler.getHandler(LogManager.logger).logSnmp);
        }
    }
}
