package components.agent.handler;

import components.agent.interfaces.IDeviceHandler;
import components.agent.manager.AgentManager;
import components.base.log.LogManager;
import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.common.templates.FieldReader;
import components.common.templates.FieldRenderer;
import components.common.tplRenderer.CSVFile;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.XLSFile;
import components.core.device.NetworkDevice;
import components.core.device.PrintDevice;
import components.core.device.enums.DeviceContractTypes;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.locale.ThreadLocalizer;
import components.core.manager.NetworkManager;
import components.core.netscan.ScanResult;
import components.core.netscan.ScanSettings;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Date;

public class DeviceHandler implements IDeviceHandler
{

    protected String agentId;



    @Override
    public ScanResult importDeviceList(InputStream stream, String fileName, String userName) throws Exception
    {
        boolean offlineDevice = false;
        DeviceList importDevices = new DeviceList();
        DeviceList setDevices = new DeviceList();
        String defFile = "/import/DeviceList.xml";
        FieldReader impFile = null;
        int deleted = 0;

        LogManager.logger.getLog().info(String.format("DeviceList import of file: %s for Agent: %s started by User: %s", fileName, this.agentId, userName));

        FieldRenderer renderer;
        if (PathUtils.getFileExtension(fileName).equals("xlsx"))
        {
            renderer = XLSFile.loadDefinition(AgentManager.getInstance().getConfigHandler(this.agentId).getSystemConfig().getTemplatePath() + defFile);
            ((IORenderer)renderer).openIn(stream);
            ((IORenderer)renderer).readHeader();
        }
        else //assume csv
        {
            renderer = CSVFile.loadDefinition(AgentManager.getInstance().getConfigHandler(this.agentId).getSystemConfig().getTemplatePath() + defFile);
            ((IORenderer)renderer).openIn(stream);
            ((IORenderer)renderer).readHeader();
        }

        if (((FieldReader) (Object) renderer).matchesDefinition())
        {
            while(((IORenderer) renderer).readLine())
            {
                offlineDevice = false;
                NetworkDevice device = new NetworkDevice(this.agentId);
                device.printDevice = new PrintDevice(device);
                ((FieldReader) (Object) renderer).getFieldValues(device, null);
                ((FieldReader) (Object) renderer).getFieldValues(device.printDevice, null);
                ((FieldReader) (Object) renderer).getFieldValues(device.printDevice.contract, null);

                String contractTypeName = "";
                device.trackingWarningFlags |= TrackingWarningFlags.NotScanned.getValue();

                if (StringUtils.isNullOrEmpty(device.ipAddress) && StringUtils.isNullOrEmpty(device.hostName))
                    continue;

                if (device.ipAddress.equals("0.0.0.0"))
                    offlineDevice = true;

                boolean exists = false;
                NetworkDevice oldDevice = null;

                if (!StringUtils.isNullOrEmpty(device.macAddress))
                { //search by mac address
                    oldDevice = this.getManagedDevices().getByMac(device.macAddress);
                    if (oldDevice == null)
                        oldDevice = this.getUnmanagedDevices().getByMac(device.macAddress);

                    if (oldDevice != null)
                        exists = true;
                }
                else if (!StringUtils.isNullOrEmpty(device.printDevice.serialNo)) //serial no
                {
                    oldDevice = this.getManagedDevices().getBySerialNo(device.printDevice.serialNo);
                    if (oldDevice == null)
                        oldDevice = this.getUnmanagedDevices().getBySerialNo(device.printDevice.serialNo);

                    if (oldDevice != null)
                        exists = true;
                }
                else if (!StringUtils.isNullOrEmpty(device.hostName) && !offlineDevice) //search for hostname
                {
                    oldDevice = this.getManagedDevices().getByHostname(device.hostName);
                    if (oldDevice == null)
                        oldDevice = this.getUnmanagedDevices().getByHostname(device.hostName);

                    if (oldDevice != null)
                        exists = true;
                }
                else if (!StringUtils.isNullOrEmpty(device.ipAddress) && !offlineDevice)
                {
                    oldDevice = this.getManagedDevices().getByIp(device.ipAddress);
                    if (oldDevice == null)
                        oldDevice = this.getUnmanagedDevices().getByIp(device.ipAddress);

                    if (oldDevice != null)
                        exists = true;
                }
                else
                {
                    LogHandler.getHandler(LogManager.logger).logScan.warning(String.format("Device on line: %d skipped, because of missing mac, hostname and ip address", ((IORenderer)renderer).getLine()));
                }

                if (StringUtils.isNullOrEmpty(device.hostName))
                    device.hostName = device.ipAddress;

                if (StringUtils.isNullOrEmpty(device.name))
                    device.name = device.ipAddress;

                contractTypeName = ((FieldReader) (Object) renderer).getFieldBySourceName("contractTypeName").get();

                // evaluate in which group we can place this device
                if (!exists)
                {
                    if (((FieldReader) (Object) renderer).getFieldBySourceName("delete").getBool())
                        continue; //device does not exist and is flagged for delete -> skip

                    device.groupId = getGroupId(((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("groupName").getName()));

                    if (StringUtils.isNullOrEmpty(device.groupId))
                        device.groupId = "0";

                    device.deviceAdded = new Timestamp(new Date().getTime());
                    device.managerGroupId = this.parseRecipientGroupString(((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("managerGroup").getName()), ((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("managerGroupEmail").getName()), "manager");
                    device.supplyGroupId = this.parseRecipientGroupString(((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("supplyGroup").getName()), ((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("supplyGroupEmail").getName()), "supplier");
                    device.serviceGroupId = this.parseRecipientGroupString(((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("serviceGroup").getName()), ((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("serviceGroupEmail").getName()), "service");

                    if (!StringUtils.isNullOrEmpty(contractTypeName))
                        device.contractType = DeviceContractTypes.getByName(contractTypeName).getValue();

                    if (StringUtils.isNullOrEmpty(device.macAddress))
                        device.macAddress = device.hostName;

                    if (offlineDevice)
                        device.deviceType = DeviceTypes.OfflinePrinter.getValue();

                    importDevices.add(device);
                }
                else
                { //device exists
                    boolean save = false;
                    boolean doSet = false;

                    if (((FieldReader) (Object) renderer).getFieldBySourceName("delete").getBool())
                    {
                        this.deleteDevice(oldDevice, "importDeviceList");
                        deleted++;
                        continue;
                    }

                    if (oldDevice.managed != device.managed)
                    {
                        oldDevice.managed = device.managed;    //update managed flag
                        save = true;

                        if (device.managed)
                        {
                            this.getUnmanagedDevices().remove(oldDevice);
                            this.getManagedDevices().add(oldDevice);
                        }
                        else
                        {
                            this.getManagedDevices().remove(oldDevice);
                            this.getUnmanagedDevices().add(oldDevice);
                        }
                    }

                    if (oldDevice.inactive != device.inactive)
                    {
                        oldDevice.inactive = device.inactive;    //update inactive flag
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty(device.name))
                    {
                        oldDevice.name = device.name;
                        save = true;
                        doSet = true;
                    }

                    if (!StringUtils.isNullOrEmpty(device.hostName))
                    {
                        oldDevice.hostName = device.hostName;
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty(device.ipAddress))
                    {
                        oldDevice.ipAddress = device.ipAddress;
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty(device.printDevice.printerName))
                    {
                        oldDevice.printDevice.printerName = device.printDevice.printerName;
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty(device.printDevice.inventoryNo))
                    {
                        oldDevice.printDevice.inventoryNo = (device.printDevice.inventoryNo.equals("-") ? "" : device.printDevice.inventoryNo);
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty(device.printDevice.serviceId))
                    {
                        oldDevice.printDevice.serviceId = (device.printDevice.serviceId.equals("-") ? "" : device.printDevice.serviceId);
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty(device.printDevice.costCentre))
                    {
                        oldDevice.printDevice.costCentre = (device.printDevice.costCentre.equals("-") ? "" : device.printDevice.costCentre);
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty(device.printDevice.serialNo))
                    {
                        oldDevice.printDevice.serialNo = (device.printDevice.serialNo.equals("-") ? "" : device.printDevice.serialNo);
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty(device.macAddress))
                    {
                        oldDevice.macAddress = device.macAddress.equals("-") ? "" : device.macAddress;
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty((device.location)))
                    {
                        oldDevice.location = (device.location.equals("-") ? "" : device.location);
                        save = true;
                        doSet = true;
                    }

                    if (!StringUtils.isNullOrEmpty((device.building)))
                    {
                        oldDevice.building = (device.building.equals("-") ? "" : device.building);
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty(device.floor))
                    {
                        oldDevice.floor = (device.floor.equals("-") ? "" : device.floor);
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty(device.room))
                    {
                        oldDevice.room = (device.room.equals("-") ? "" : device.room);
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty(device.reference1))
                    {
                        oldDevice.reference1 = (device.reference1.equals("-") ? "" : device.reference1);
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty(device.reference2))
                    {
                        oldDevice.reference2 = (device.reference2.equals("-") ? "" : device.reference2);
                        save = true;
                    }
                    if (!StringUtils.isNullOrEmpty(device.reference3))
                    {
                        oldDevice.reference3 = (device.reference3.equals("-") ? "" : device.reference3);
                        save = true;
                    }
                    if (!StringUtils.isNullOrEmpty(device.servicePartner))
                    {
                        oldDevice.servicePartner = (device.servicePartner.equals("-") ? "" : device.servicePartner);
                        save = true;
                    }
                    if (oldDevice.updateLocationFromBFR())
                        doSet = true;

                    if (!StringUtils.isNullOrEmpty(device.contact))
                    {
                        oldDevice.contact = (device.contact.equals("-") ? "" : device.contact);
                        save = true;
                        doSet = true;
                    }

                    if (!StringUtils.isNullOrEmpty(device.printDevice.operator))
                    {
                        oldDevice.printDevice.operator = (device.printDevice.operator.equals("-") ? "" : device.printDevice.operator);
                        save = true;
                        doSet = true;
                    }

                    if (oldDevice.printDevice.contract.contingentMono != device.printDevice.contract.contingentMono)
                    {
                        oldDevice.printDevice.contract.contingentMono = device.printDevice.contract.contingentMono;
                        save = true;
                    }

                    if (oldDevice.printDevice.contract.contingentColor != device.printDevice.contract.contingentColor)
                    {
                        oldDevice.printDevice.contract.contingentColor = device.printDevice.contract.contingentColor;
                        save = true;
                    }

                    if (oldDevice.printDevice.contract.contingentThresholdMono != device.printDevice.contract.contingentThresholdMono)
                    {
                        oldDevice.printDevice.contract.contingentThresholdMono = device.printDevice.contract.contingentThresholdMono;
                        save = true;
                    }

                    if (oldDevice.printDevice.contract.contingentThresholdColor != device.printDevice.contract.contingentThresholdColor)
                    {
                        oldDevice.printDevice.contract.contingentThresholdColor = device.printDevice.contract.contingentThresholdColor;
                        save = true;
                    }

                    String newGroup = getGroupId(((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("groupName").getName()));

                    if (StringUtils.isNullOrEmpty(oldDevice.groupId))
                    {
                        oldDevice.groupId = "0";
                        save = true;
                    }

                    if (StringUtils.isNullOrEmpty(newGroup))
                        newGroup = "0";

                    if (!StringUtils.isNullOrEmpty0(newGroup) && !oldDevice.groupId.equals(newGroup))
                    {
                        oldDevice.groupId = newGroup;
                        save = true;
                    }

                    String recipientGroupId = this.parseRecipientGroupString(((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("managerGroup").getName()), ((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("managerGroupEmail").getName()), "manager");
                    if (!recipientGroupId.equals(oldDevice.managerGroupId))
                    {
                        oldDevice.managerGroupId = recipientGroupId;
                        save = true;
                    }

                    recipientGroupId = this.parseRecipientGroupString(((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("supplyGroup").getName()), ((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("supplyGroupEmail").getName()), "supplier");
                    if (!recipientGroupId.equals(oldDevice.supplyGroupId))
                    {
                        oldDevice.supplyGroupId = recipientGroupId;
                        save = true;
                    }

                    recipientGroupId = this.parseRecipientGroupString(((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("serviceGroup").getName()), ((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("serviceGroupEmail").getName()), "service");
                    if (!recipientGroupId.equals(oldDevice.serviceGroupId))
                    {
                        oldDevice.serviceGroupId = recipientGroupId;
                        save = true;
                    }

                    recipientGroupId = this.parseRecipientGroupString(((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("counterRecipientGroup").getName()), ((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("counterRecipientGroupEmail").getName()), "supplier");
                    if (!recipientGroupId.equals(oldDevice.counterNotificationRecipientGroupId))
                    {
                        oldDevice.counterNotificationRecipientGroupId = recipientGroupId;
                        save = true;
                    }

                    recipientGroupId = this.parseRecipientGroupString(((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("clearingRecipientGroup").getName()), ((FieldReader) (Object) renderer).get(((FieldReader) (Object) renderer).getFieldBySourceName("clearingRecipientGroupEmail").getName()), "supplier");
                    if (!recipientGroupId.equals(oldDevice.counterClearingRecipientGroupId))
                    {
                        oldDevice.counterClearingRecipientGroupId = recipientGroupId;
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty(contractTypeName))
                    {
                        oldDevice.contractType = DeviceContractTypes.getByName(contractTypeName).getValue();
                        save = true;
                    }

                    if (!device.contractNo.equals(oldDevice.contractNo))
                    {
                        oldDevice.contractNo = device.contractNo;
                        save = true;
                    }

                    if (offlineDevice && oldDevice.deviceType != DeviceTypes.OfflinePrinter.getValue()) {
                        oldDevice.deviceType = DeviceTypes.OfflinePrinter.getValue();
                        save = true;
                    }

                    if (doSet && AgentManager.getInstance().getConfigHandler(this.agentId).getSnmpConfig().isAllowDataUpdate() && oldDevice.managed) {
                        oldDevice.trackingWarningFlags |= TrackingWarningFlags.pendingSet.getValue();
                        if (!AgentManager.getInstance().isServerSite())
                            setDevices.add(oldDevice);
                    }

                    if (save) {
                        try
                        {
                            oldDevice.updateTimestamp();
                            AgentManager.getInstance()
                                    .getStoreHandler(this.agentId)
                                    .persistDevice(oldDevice);
                        }
                        catch (Exception ex)
                        {
                            AgentErrorHandler.logError("Agent: " + this.agentId + " Failed to save imported data", oldDevice);
                        }
                    }

                    LogManager.logger.getLog().warning(String.format("Agent: %s Device %s - %s skipped,  because it already exists", this.agentId, device.hostName, device.ipAddress));
                }


            }

            ((IORenderer)renderer).closeIn();

            LogManager.logger.getLog().info(String.format("Finished DeviceList import of file: %s for Agent: %s", fileName, this.agentId));

            if (setDevices.count() > 0)
                this.setDeviceData(setDevices, "Set Management data");

            ScanResult res;
            res = new ScanResult(0, 0, -1, ThreadLocalizer.getRestLocalizer().noNewDevices);
            ScanResult res_init = res;
            res.missingPrintDevices = deleted;

            DeviceList onlineList = new DeviceList();

            for (NetworkDevice n : importDevices)
            {
                if (n.deviceType != DeviceTypes.OfflinePrinter.getValue())
                {
                    onlineList.add(n);
                }
                else
                    res.offlinePrintDevices++;
            }
            if (importDevices.count() > 0)
            {
                LogManager.logger.getLog().info(String.format("Starting Devicescan for new added online Devices from DeviceList import of file: %s for Agent: %s", fileName, this.agentId));

                if (NetworkManager.getInstance() != null)
                    res = NetworkManager.getInstance().scanDeviceList(onlineList, " from Devicelist");
                else
                    res = new ScanResult(0, onlineList.size(), 0);

                for (NetworkDevice d : importDevices)
                {
                    try
                    {

                        ScanSettings scanSettings = new ScanSettings(AgentManager.getInstance().getConfigHandler(this.agentId).getNetworkConfig());

                        scanSettings.assignNewToGroup = false;

                        if (!d.managed)
                            scanSettings.scanGroupHandling = 1;
                        else
                            scanSettings.scanGroupHandling = 0;

                        if (!AgentManager.getInstance().isServerSite())
                            scanSettings.log = LogHandler.getHandler(LogManager.logger).logSnmp;
                        else
                            scanSettings.log = LogManager.logger.getLog();

                        res.resultCode = this.handleFoundDevice(d, d.managed, scanSettings);
                    } catch (Exception ex)
                    {
                        AgentErrorHandler.handleException(ex, d);
                    }
                }
                LogManager.logger.getLog().info(String.format("Finished Devicescan for new added online Devices from DeviceList import of file: %s for Agent: %s", fileName, this.agentId));
            }
            else
                LogManager.logger.getLog().info(String.format("No new added online Devices found in DeviceList import of file: %s for Agent: %s", fileName, this.agentId));

            res.missingPrintDevices = res_init.missingPrintDevices;
            res.offlinePrintDevices = res_init.offlinePrintDevices;
            if (res.offlinePrintDevices > 0)
                LogManager.logger.getLog().info(String.format("Added " + res.offlinePrintDevices + " offline Devices found in DeviceList import of file: %s for Agent: %s", fileName, this.agentId));
            else
                LogManager.logger.getLog().info(String.format("No new added offline Devices found in DeviceList import of file: %s for Agent: %s", fileName, this.agentId));

            this.buildFilterMap();

            return res;
        }
        else
            throw new Exception(ThreadLocalizer.getRestLocalizer().invalidInputFormat);
    }

}
