package components.agent.handler;

import components.agent.interfaces.IDeviceHandler;
import components.agent.manager.AgentManager;
import components.base.exceptions.LoggedException;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.contacts.ContactTypes;
import components.common.templates.FieldRenderer;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.RenderType;
import components.core.changedItems.DeviceChangesTracker;
import components.core.contacts.Recipient;
import components.core.contacts.RecipientGroup;
import components.core.contacts.RecipientGroupList;
import components.core.device.Contract;
import components.core.device.DeviceGroup;
import components.core.device.DeviceSwapProperty;
import components.core.device.NetworkDevice;
import components.core.device.SupplyPart;
import components.core.device.Toner;
import components.core.device.TonerOrder;
import components.core.device.enums.DeviceContractTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceList;
import components.core.device.list.GroupList;
import components.core.device.list.SupplyPartList;
import components.core.device.list.TCounterList;
import components.core.error.AgentErrorHandler;
import components.core.locale.ThreadLocalizer;
import components.core.manager.LockManager;
import components.core.manager.NetworkManager;
import components.core.netscan.ScanResult;
import components.core.netscan.ScanSettings;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// this class wraps the device list data
// to ensure thread safe handling of the device data
public class DeviceHandler implements IDeviceHandler {

    protected String agentId;

    private boolean colorLevelCounterEnabled = false;

    private boolean extendedCounterEnabled = false;

    private TCounterList tCounterNames;

    private DeviceChangesTracker deviceChangesTracker = new DeviceChangesTracker();

    private GroupList deviceGroups;
    private DeviceList managedDevices;
    private DeviceList unmanagedDevices;
    private DeviceList missingPrintDevices;
    private DeviceList foundPrintDevices;
    private DeviceList foundOtherDevices;
    private SupplyPartList supplyParts;
    private Map<String, ArrayList<String>> filterMap;

    private Contract contract;

    private String parseRecipientGroupString(String groupName, String groupEmail, String groupType) throws Exception {
        Pattern matchNameString = Pattern
                .compile("\\[{1}([^\\s#]*)[\\s]*([^#]*)[#]?([^\\]]*)\\]{1}(.*)");     // $1 = first name, $2 = second name, $3 (optional) = company, $4 = email

        Pattern matchFlagsString = Pattern.compile("([^\\s\\{]*)[\\s]*[\\{][\\s]?([01^\\}]*)\\}");

        if (StringUtils.isNullOrEmpty(groupName)) {
            return "-1";
        }

        String groupId = "-1";

        groupId = getRecipientGroupId(groupName);

        RecipientGroup g = AgentManager.getInstance().getContactHandler(agentId).getRecipientGroup(groupId);

        // backup of the original group
        RecipientGroup old = new RecipientGroup();
        BeanUtils.copyObject(g, old);

        if (!StringUtils.isNullOrEmpty(groupEmail)) {
            int contactType = 0;
            switch (groupType) {
                case "supplier":
                    contactType = ContactTypes.Supplier.getValue();
                    break;
                case "service":
                    contactType = ContactTypes.Supplier.getValue();
                    break;
                case "manager":
                    contactType = ContactTypes.Manager.getValue();
                    break;
                default:
                    contactType = ContactTypes.Other.getValue();
                    break;
            }

            // clean old recipients first
            for (Recipient r : g.getRecipients().getByType(ContactTypes.get(contactType))
                    .toArray(new Recipient[g.getRecipients().getByType(ContactTypes.get(contactType)).size()])) {
                g.removeRecipient(r);
            }

            String[] split = groupEmail.split("(?<!\\\\),");  // split on , with negative lookbehind for \

            for (String n : split) {
                // unmask escaped commas
                n = n.replaceAll("\\\\,", "\\,");
                Recipient recipient = new Recipient();
                recipient.contactType = contactType;
                recipient.setTypeDefaults();
                String flags = "";
                Matcher matcher = matchNameString.matcher(n.trim());
                if (matcher.find()) {
                    recipient.name1 = matcher.group(1);
                    recipient.name2 = matcher.group(2);
                    Matcher matcher2 = matchFlagsString.matcher(matcher.group(2).trim());
                    if (matcher2.find()) {
                        recipient.name2 = matcher2.group(1);
                        flags = matcher2.group(2);
                        recipient.setTypeFlags(flags);
                    }
                    recipient.company = matcher.group(3);
                    recipient.mail = matcher.group(4);

                } else {
                    String[] split2 = n.split("@");
                    recipient.name1 = split2[0].trim();
                    recipient.mail = n.trim();
                }

                // add the new recipient, or reuse and update an existing one
                Recipient existing = AgentManager.getInstance().getContactHandler(agentId).getRecipients()
                        .findEqual(recipient);
                if (existing == null) {
                    AgentManager.getInstance().getStoreHandler(agentId).persistContact(recipient);
                    AgentManager.getInstance().getContactHandler(agentId).getRecipients().add(recipient);
                    g.addRecipient(recipient);
                } else {
                    g.addRecipient(existing);
                    g.updateTimestamp();
                    boolean save = false;
                    // take over the non-empty values
                    if (!StringUtils.isNullOrEmpty(recipient.mail)) {
                        existing.mail = recipient.mail;
                        existing.updateTimestamp();
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty(recipient.company)) {
                        existing.company = recipient.company;
                        existing.updateTimestamp();
                        save = true;
                    }

                    if (!StringUtils.isNullOrEmpty(flags)) {
                        existing.setTypeFlags(flags);
                        existing.updateTimestamp();
                        save = true;
                    }
                    // only save if there are changes
                    if (save) {
                        AgentManager.getInstance().getStoreHandler(agentId).persistContact(existing);
                    }

                }
            }

            AgentManager.getInstance().getStoreHandler(agentId).persistRecipientGroup(g);
        }

        switch (groupType) {
            case "supplier":
                if (g.isDefaultSupply) {
                    groupId = "-1";
                }
                break;
            case "service":
                if (g.isDefaultService) {
                    groupId = "-1";
                }
                break;
            case "manager":
                if (g.isDefaultManager) {
                    groupId = "-1";
                }
                break;
        }

        return groupId;
    }

    public String buildGroupString(RecipientGroupList groups) {
        if (groups.size() == 0) {
            return "";
        }

        RecipientGroup group = groups.get(0);
        if (group == null) {
            return "";
        }

        if (group.groupName == null) {
            return "";
        }

        return group.groupName.trim();
    }

    public String buildMailString(RecipientGroupList groups) throws InterruptedException {
        if (groups.size() == 0) {
            return "";
        }
        RecipientGroup group = groups.get(0);
        if (group == null) {
            return "";
        }

        String res = "";
        for (Recipient r : group.getRecipients()) {
            if (StringUtils.isNullOrEmpty(r.mail)) {
                continue;
            }

            String rec = "";
            if (res != "") {
                rec += ", ";
            }
            rec += "[";
            if (!StringUtils.isNullOrEmpty(r.name1)) {
                rec += r.name1.trim().replaceAll("\\,", "\\\\,") + " ";
            }
            if (!StringUtils.isNullOrEmpty(r.name2)) {
                rec += r.name2.trim().replaceAll("\\,", "\\\\,");
            }
            if (!StringUtils.isNullOrEmpty(r.company)) {
                rec = rec.trim() + "#" + r.company.trim().replaceAll("\\,", "\\\\,");
            }
            rec = rec.trim() + "]";
            if (!StringUtils.isNullOrEmpty(r.mail)) {
                rec += r.mail.trim();
            }

            if (!rec.equals(", []") && !rec.equals("[]")) {
                res += rec;
            }
        }

        return res;
    }

    public String getGroupId(String groupName) throws Exception {
        if (StringUtils.isNullOrEmpty(groupName)) {
            return null;
        }

        DeviceGroup g = getDeviceGroups().getByNameCI(groupName);

        if (g == null) {
            g = new DeviceGroup(agentId);
            g.groupName = groupName;
            getDeviceGroups().add(g);
            AgentManager.getInstance().getStoreHandler(agentId).persistDeviceGroup(g);
        }
        return g.groupId;
    }

    private String getRecipientGroupId(String groupName) throws Exception {
        if (StringUtils.isNullOrEmpty(groupName)) {
            return null;
        }

        RecipientGroup g = AgentManager.getInstance().getContactHandler(agentId).getRecipientGroups()
                .getByNameCI(groupName);

        if (g == null) {
            g = new RecipientGroup();
            g.groupName = groupName;
            g.agentId = agentId;
            AgentManager.getInstance().getContactHandler(agentId).getRecipientGroups().add(g);
            AgentManager.getInstance().getStoreHandler(agentId).persistRecipientGroup(g);
        }
        return g.groupId;
    }

    @Override
    public void exportDeviceList(OutputStream stream, Map<String, Object> filters, String name, RenderType renderType)
            throws Exception {
        String defFile = "../import/DeviceList";
        FieldRenderer outFile = AgentManager.getInstance().getNotificationHandler(agentId)
                .loadRendererTemplate(defFile, "", renderType);
        outFile.setReportName(name);
        ((IORenderer) outFile).openOut(stream);

        for (NetworkDevice device : getPrintDevices().getFiltered(filters)) {
            outFile.clearFieldValues();
            outFile.fillFieldValues(device, null);
            outFile.fillFieldValues(device.printDevice, null);
            outFile.setFieldValueBySourceName("", "contractTypeName",
                    DeviceContractTypes.get(device.contractType).name());
            outFile.fillFieldValues(device.getGroup(), null);

            outFile.fillFieldValues(device.printDevice.contract, null);
            outFile.setFieldValueBySourceName("supplyGroup", buildGroupString(device.getSupplyGroups()));
            outFile.setFieldValueBySourceName("serviceGroup", buildGroupString(device.getServiceGroups()));
            outFile.setFieldValueBySourceName("managerGroup", buildGroupString(device.getManagerGroups()));
            outFile.setFieldValueBySourceName("counterRecipientGroup",
                    buildGroupString(device.getCounterNotificationRecipientGroups()));
            outFile.setFieldValueBySourceName("clearingRecipientGroup",
                    buildGroupString(device.getCounterClearingRecipientGroups()));

            outFile.setFieldValueBySourceName("supplyGroupEmail", buildMailString(device.getSupplyGroups()));
            outFile.setFieldValueBySourceName("serviceGroupEmail", buildMailString(device.getServiceGroups()));
            outFile.setFieldValueBySourceName("managerGroupEmail", buildMailString(device.getManagerGroups()));
            outFile.setFieldValueBySourceName("counterRecipientGroupEmail",
                    buildMailString(device.getCounterNotificationRecipientGroups()));
            outFile.setFieldValueBySourceName("clearingRecipientGroupEmail",
                    buildMailString(device.getCounterClearingRecipientGroups()));

            String thresholdName = "";
            try {
                thresholdName = device.getTonerOrderThresholdValue().getThresholdName();
            } catch (Exception ex) {
            }

            outFile.setFieldValueBySourceName("orderThreshold", thresholdName);
            thresholdName = "";

            try {
                thresholdName = device.getTonerOrderPackThresholdValue().getThresholdName();
            } catch (Exception ex) {
            }

            outFile.setFieldValueBySourceName("packOrderThreshold", thresholdName);
            thresholdName = "";

            try {
                thresholdName = device.getTonerChangeThresholdValue().getThresholdName();
            } catch (Exception ex) {
            }

            outFile.setFieldValueBySourceName("changeThreshold", thresholdName);

            ((IORenderer) outFile).renderLine();
        }
        ((IORenderer) outFile).closeOut();
    }

    @Override
    public void exportSuppliesList(OutputStream stream, String name, RenderType renderType) throws Exception {
        String defFile = "../import/SupplyParts";
        FieldRenderer outFile = AgentManager.getInstance().getNotificationHandler(agentId)
                .loadRendererTemplate(defFile, "", renderType);
        outFile.setReportName(name);
        ((IORenderer) outFile).openOut(stream);

        for (SupplyPart part : getSupplyParts().sortByManuModel()) {
            outFile.clearFieldValues();
            outFile.fillFieldValues(part, null);

            if (!StringUtils.isNullOrEmpty(part.tonerDescription)) {
                outFile.setFieldValueBySourceName("tonerDescription", part.tonerDescription.replaceAll(";", ","));
            }
            if (!StringUtils.isNullOrEmpty(part.supplyPartDescription)) {
                outFile.setFieldValueBySourceName("supplyPartDescription",
                        part.supplyPartDescription.replaceAll(";", ","));
            }

            outFile.setFieldValueBySourceName("tonerColorDesc", part.getTonerColorName());
            outFile.setFieldValueBySourceName("tonerTypeDesc", part.getTonerTypeName());

            ((IORenderer) outFile).renderLine();
        }
        ((IORenderer) outFile).closeOut();
    }

    @Override
    public void updateOpenOrders(SupplyPart part) throws Exception {
        for (NetworkDevice n : getManagedDevices().toArray(new NetworkDevice[getManagedDevices().size()])) {
            if (n.printDevice == null) {
                continue;
            }

            Toner t = n.printDevice.toners.getByPartId(part.partId);
            if (t == null) {
                continue;
            }

            TonerOrder o = t.tonerOrders.getMaxId();
            if (o == null) {
                continue;
            }
            if (o.tonerOrderSend || o.erpHandled || o.orderCanceled) {
                continue;
            }

            boolean save = false;
            if (StringUtils.isNullOrEmpty(o.supplyPartNo)) {
                o.supplyPartNo = part.supplyPartNo;
                o.updateTimestamp();
                save = true;
            }

            if (StringUtils.isNullOrEmpty(o.supplyPartDescription)) {
                o.supplyPartDescription = part.supplyPartDescription;
                o.updateTimestamp();
                save = true;
            }

            // only save if there are changes
            if (save) {
                AgentManager.getInstance().getStoreHandler(agentId).persistTonerOrder(n, o);
            }

        }
    }

    public void updateOpenOrders(SupplyPart part, String oldPartId) throws Exception {
        for (NetworkDevice n : getManagedDevices().toArray(new NetworkDevice[getManagedDevices().size()])) {
            if (n.printDevice == null) {
                continue;
            }

            Toner t = n.printDevice.toners.getByPartId(oldPartId);
            if (t == null) {
                continue;
            }

            TonerOrder o = t.tonerOrders.getMaxId();
            if (o == null) {
                continue;
            }
            if (o.tonerOrderSend || o.erpHandled || o.orderCanceled) {
                continue;
            }

            boolean save = false;
            if (StringUtils.isNullOrEmpty(o.supplyPartNo)) {
                o.supplyPartNo = part.supplyPartNo;
                o.updateTimestamp();
                save = true;
            }

            if (StringUtils.isNullOrEmpty(o.supplyPartDescription)) {
                o.supplyPartDescription = part.supplyPartDescription;
                o.updateTimestamp();
                save = true;
            }

            // only save if there are changes
            if (save) {
                AgentManager.getInstance().getStoreHandler(agentId).persistTonerOrder(n, o);
            }

        }
    }

    @Override
    public void updateSupplyInserts(SupplyPart part) throws Exception {
        for (NetworkDevice n : getManagedDevices().toArray(new NetworkDevice[getManagedDevices().size()])) {
            if (n.printDevice == null) {
                continue;
            }
            Toner t = n.printDevice.toners.getByPartId(part.partId);
            if (t == null) {
                continue;
            }
            t.updateInsertPart(part, true);
        }
    }

    public void clearData() {
        if (managedDevices != null) {
            managedDevices.clear();
        }
        if (unmanagedDevices != null) {
            unmanagedDevices.clear();
        }
        if (missingPrintDevices != null) {
            missingPrintDevices.clear();
        }
        if (foundPrintDevices != null) {
            foundPrintDevices.clear();
        }
        if (foundOtherDevices != null) {
            foundOtherDevices.clear();
        }
        if (deviceGroups != null) {
            deviceGroups.clear();
        }
        if (supplyParts != null) {
            supplyParts.clear();
        }
        if (filterMap != null) {
            filterMap.clear();
        }

        managedDevices = null;
        unmanagedDevices = null;
        missingPrintDevices = null;
        foundPrintDevices = null;
        deviceGroups = null;
        supplyParts = null;
        contract = null;
    }

    // swaps a managed device with the device found at its IP address
    @Override
    public void swapDevice(NetworkDevice device) throws Exception {
        // update the current IP address
        InetAddress target = NetworkManager.getInstance().getUpdatedIp(device);

        String ipAddr = target.getHostAddress();

        DeviceList addedDevices = new DeviceList();
        NetworkDevice swapDevice = new NetworkDevice(agentId);
        swapDevice.initPrintDevice();
        swapDevice.ipAddress = ipAddr;
        swapDevice.name = swapDevice.hostName = swapDevice.ipAddress;
        swapDevice.trackingWarningFlags |= TrackingWarningFlags.NotScanned.getValue();
        addedDevices.add(swapDevice);

        ScanSettings scSettings = new ScanSettings(
                AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig());
        scSettings.assignNewToGroup = false;
        scSettings.scanGroupHandling = 0;

        ScanResult res = NetworkManager.getInstance().scanDeviceList(addedDevices, "");

        // check if the new ip is reachable
        if (!swapDevice.isReachable || res.resultCode != 0) {
            throw new LoggedException(ThreadLocalizer.getRestLocalizer().deviceNotReachable);
        }

        // same serial and mac number means it is still the same device
        if (device.macAddress.equals(swapDevice.macAddress)
                && device.printDevice.serialNo.equals(swapDevice.printDevice.serialNo)) {
            throw new Exception(ThreadLocalizer.getRestLocalizer().deviceExists);
        }

        // remove the old device from the license
        device.useLicense = false;
        device.updateTimestamp();

        try {
            AgentManager.getInstance().getStoreHandler(agentId).persistDevice(device);
        } catch (Exception ex) {
            AgentErrorHandler.logError("Failed to save Device.", device);
            throw ex;
        }

        // look for a known device with the same serial number or mac address
        NetworkDevice oldSwapDevice = getManagedDevices().getBySerialNo(swapDevice.printDevice.serialNo);
        if (oldSwapDevice == null) {
            oldSwapDevice = getManagedDevices().getByMac(swapDevice.macAddress);
        }
        if (oldSwapDevice == null) {
            oldSwapDevice = getUnmanagedDevices().getBySerialNo(swapDevice.printDevice.serialNo);
        }
        if (oldSwapDevice == null) {
            oldSwapDevice = getUnmanagedDevices().getByMac(swapDevice.macAddress);
        }
        if (oldSwapDevice != null) {
            // a known unmanaged device becomes managed
            if (!oldSwapDevice.managed) {
                oldSwapDevice.managed = true;
                getUnmanagedDevices().remove(oldSwapDevice);
                getManagedDevices().add(oldSwapDevice);
            }
            oldSwapDevice.useLicense = true;
            AgentManager.getInstance().getLicenseHandler(agentId).applyLicense(oldSwapDevice);
            oldSwapDevice.updateTimestamp();
            oldSwapDevice.updateScannedData(swapDevice);
            swapDevice = oldSwapDevice;
        } else {
            addManagedDevice(swapDevice, scSettings);
        }

        // copy properties marked with annotation "DeviceSwapProperty"
        syncSwapProperties(device, swapDevice);
        syncSwapProperties(device.printDevice, swapDevice.printDevice);

        swapDevice.updateTimestamp();

        try {
            AgentManager.getInstance().getStoreHandler(agentId).persistDevice(swapDevice);
        } catch (Exception ex) {
            AgentErrorHandler.logError("Failed to save Device.", swapDevice);
            throw ex;
        }

        updateSnmpData(swapDevice);

    }

    private void syncSwapProperties(Object source, Object target)
            throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException {
        for (Class<?> cls = source.getClass(); cls != null; cls = cls.getSuperclass()) {
            Field[] fields = cls.getDeclaredFields();
            for (Field field : fields) {
                if (field.isAnnotationPresent(DeviceSwapProperty.class)) {
                    BeanUtils.setProperty(target, field, BeanUtils.getProperty(source, field));
                }
            }
        }
    }

    public Map<String, ArrayList<String>> getFilterMap() throws Exception {
        if (filterMap == null) {
            buildFilterMap();
        }
        return filterMap;
    }

    @Override
    public void removeDuplicateSupplies() throws Exception {
        for (NetworkDevice d : getPrintDevices()) {
            removeDuplicateSupplies(d);
        }
    }

    @Override
    public void removeDuplicateSupplies(NetworkDevice device) throws Exception {
        try {
            // block the tracking, upstream and downstream tasks while cleaning up
            LockManager.getInstance().getTrackTaskLock();
            LockManager.getInstance().getUpstreamTaskLock();
            LockManager.getInstance().getDownstreamTaskLock();

            device.removeDuplicateSupplies();
        } finally {
            LockManager.getInstance().freeTrackTaskLock();
            LockManager.getInstance().freeUpstreamTaskLock();
            LockManager.getInstance().freeDownstreamTaskLock();
        }
    }

    @Override
    public synchronized boolean isColorLevelCounterEnabled() {
        return colorLevelCounterEnabled;
    }

    @Override
    public synchronized void setColorLevelCounterEnabled(boolean colorLevelCounterEnabled) {
        this.colorLevelCounterEnabled = colorLevelCounterEnabled;
    }

    @Override
    public synchronized boolean isExtendedCounterEnabled() {
        return extendedCounterEnabled;
    }

    @Override
    public synchronized void setExtendedCounterEnabled(boolean extendedCounterEnabled) {
        this.extendedCounterEnabled = extendedCounterEnabled;
    }

    @Override
    public synchronized DeviceChangesTracker getDeviceChangesTracker() {
        return deviceChangesTracker;
    }

    public synchronized void setDeviceChangesTracker(DeviceChangesTracker deviceChangesTracker) {
        this.deviceChangesTracker = deviceChangesTracker;
    }

    public synchronized void setDeviceGroups(GroupList deviceGroups) {
        this.deviceGroups = deviceGroups;
    }

    @Override
    public synchronized TCounterList getTCounterNames() {
        return tCounterNames;
    }

    public synchronized void setTCounterNames(TCounterList tCounterNames) {
        this.tCounterNames = tCounterNames;
    }

}
