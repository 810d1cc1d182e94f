package components.agent.handler;

import components.agent.interfaces.IDeviceHandler;
import components.agent.manager.AgentManager;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.PlatformUtils;
import components.base.utils.StringUtils;
import components.common.events.FleetEventTypes;
import components.common.tplRenderer.XMLFile;
import components.core.contacts.Customer;
import components.core.device.DeviceGroup;
import components.core.device.InputTray;
import components.core.device.NetworkDevice;
import components.core.device.OutputTray;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.list.DeviceList;
import components.core.device.list.GroupList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.locale.ThreadLocalizer;
import components.core.netscan.ScanGroupHandling;
import components.core.netscan.ScanSettings;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Logger;

public class DeviceHandler implements IDeviceHandler
{
	//**********************************************************************************************
	// Class Members
	//**********************************************************************************************
    protected String agentId;

	// device groups
	private GroupList deviceGroups;

	/***********************************************************************************************
     * persist fetched device data
     * @param devices
     * @param tonerLevels
     * @param counters
     * @param trays
     * @param covers
     * @param alerts
     * @param console
     * @param status
     * @throws SQLException
     * @throws InterruptedException
     **********************************************************************************************/
    public void persistFetchedDeviceData(DeviceList devices,
			boolean tonerLevels, boolean counters, boolean trays, boolean covers, boolean alerts, boolean console, boolean status)
                    throws
			SQLException,
			InterruptedException
	{
		devices.getReadLock();
		try
		{
			LogHandler.getHandler(LogManager.logger).logSnmp.info("Persisting fetched devices data");
			for (NetworkDevice device : devices)
			{
				persistFetchedDeviceData(device, tonerLevels, counters, trays, covers, alerts, console, status);
			}
			LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished persisting fetched device data");
		}
		finally
		{
			devices.releaseReadLock();
		}
	}

    /***********************************************************************************************
     * persist fetched device data to store
     * @param device
     * @param tonerLevels
     * @param counters
     * @param trays
     * @param covers
     * @param alerts
     * @param console
     * @param status
     * @throws SQLException
     **********************************************************************************************/
    @Override
    public void persistFetchedDeviceData(NetworkDevice device, boolean tonerLevels, boolean counters, boolean trays, boolean covers, boolean alerts, boolean console, boolean status) throws
    SQLException
    {
        persistFetchedDeviceData(device, tonerLevels, counters, trays, covers, alerts, console, status, true);
    }

    @Override
    public void persistFetchedDeviceData(NetworkDevice device, boolean tonerLevels, boolean counters, boolean trays, boolean covers, boolean alerts, boolean console, boolean status, boolean checkSupplies) throws
    SQLException
	{

        // device deleted?
		if (device.deleted)
		{
			return;
		}

		// is a printer and is offline?
		if (device.deviceType == DeviceTypes.OfflinePrinter.getValue())
		{
			return;
		}

		if (device.printDevice != null)
		{
			if (device.printDevice.alerts.size() > 0)
			{
				alerts = true;
			}
		}

        // check device events
		checkEvents(device);

        // update device in store
		if (tonerLevels || counters || trays || covers || alerts || console || status)
		{
			device.updateTimestamp();

			try
			{
                AgentManager.getInstance().getStoreHandler(agentId).persistDevice(device);
			}
			catch (Exception ex)
			{
				AgentErrorHandler.logError("Failed to save Device.", device);
			}
		}

        // update toner levels in store
        if (tonerLevels)
        {
            try
            {
                AgentManager.getInstance().getStoreHandler(agentId).persistToners(device);
            }
            catch (Exception ex)
            {
                AgentErrorHandler.logError("Failed to save Toners.", device);
            }

            try
            {
                AgentManager.getInstance().getStoreHandler(agentId).persistTonerLevels(device);
            }
            catch (Exception ex)
            {
                AgentErrorHandler.logError("Failed to save Tonerlevels.", device);
            }

            try
            {
                AgentManager.getInstance().getStoreHandler(agentId).persistLastTonerLevels(device);
            }
            catch (Exception ex)
            {
                AgentErrorHandler.logError("Failed to save Last Tonerlevels.", device);
            }
        }

        // update counters in store
        if (counters)
        {
            try
            {
                AgentManager.getInstance().getStoreHandler(agentId).persistCounters(device);
            }
            catch (Exception ex)
            {
                AgentErrorHandler.logError("Failed to save Counters.", device);
            }

            try
            {
                AgentManager.getInstance().getStoreHandler(agentId).persistLastCounters(device);
            }
            catch (Exception ex)
            {
                AgentErrorHandler.logError("Failed to save Last Counter.", device);
            }
        }

        // update input trays in store
        try
		{
            if (trays)
            {
                AgentManager.getInstance().getStoreHandler(agentId).persistInputTrays(device);
            }
		}
		catch (Exception ex)
		{
			AgentErrorHandler.logError("Failed to save Input Trays.", device);
		}

        // update output in store
        try
		{
            if (trays)
            {
                AgentManager.getInstance().getStoreHandler(agentId).persistOutputTrays(device);
            }
		}
		catch (Exception ex)
		{
			AgentErrorHandler.logError("Failed to save Output Trays.", device);
		}

        // delete unfound input and output trays from store
        try
		{
            if (trays && device.printDevice != null)
            {
                if (device.printDevice.inputTrays.unfoundTrays != null)
                {
                    for (InputTray tray : device.printDevice.inputTrays.unfoundTrays)
                    {
                        AgentManager.getInstance().getStoreHandler(agentId).deleteInputTray(tray);
                    }
                }

                if (device.printDevice.outputTrays.unfoundTrays != null)
                {
                    for (OutputTray tray : device.printDevice.outputTrays.unfoundTrays)
                    {
                        AgentManager.getInstance().getStoreHandler(agentId).deleteOutputTray(tray);
                    }
                }
            }
		}
		catch (Exception ex)
		{
			AgentErrorHandler.logError("Failed to remove unfound Input/Output Trays.", device);
		}

        // update covers in store
		try
		{
			if (covers)
			{
				AgentManager.getInstance().getStoreHandler(agentId).persistCovers(device);
			}
		}
		catch (Exception ex)
		{
			AgentErrorHandler.logError("Failed to save Covers.", device);
		}

        // update alerts in store
		try
		{
			if (alerts)
			{
				AgentManager.getInstance().getStoreHandler(agentId).persistAlerts(device, true);
			}
		}
		catch (Exception ex)
		{
			AgentErrorHandler.logError("Failed to save Alerts.", device);
		}

        // update console in store
		try
		{
			if (console)
			{
                AgentManager.getInstance().getStoreHandler(agentId).persistConsole(device);
			}
		}
		catch (Exception ex)
		{
			AgentErrorHandler.logError("Failed to save Console.", device);
		}

        // check supplies for toner orders and toner changes
		if (checkSupplies)
        {
            checkSupplies(device);
        }

        // check counters for contingent
		if (counters)
		{
			checkCounters(device);
		}

		try
		{
			// persist last update in config
            AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().updateLastDevicesUpdate();
            AgentManager.getInstance().getConfigHandler(agentId).getTasksRunned().save(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getConfigPath(), true, true);

			// flush disk
			PlatformUtils.flushDisk();
		}
		catch (Exception ex)
		{
			ErrorHandler.handleException(ex);
		}

	}

    /***********************************************************************************************
     * check and enable/disable the device event deviceNotAccessible
     * @param device
     **********************************************************************************************/
	public void checkEvents(NetworkDevice device)
	{
        // device is reachable and not flagged for validation?
        if (device.isReachable
                && (device.trackingWarningFlags & TrackingWarningFlags.DeviceValidate.getValue()) != TrackingWarningFlags.DeviceValidate.getValue())
		{
            // does the device have an event flag DeviceNotAccessible?
            if ((device.eventState & FleetEventTypes.deviceNotAccessible.getFlag()) == FleetEventTypes.deviceNotAccessible.getFlag())
            {
                device.eventState &= ~FleetEventTypes.deviceNotAccessible.getFlag();
				LogHandler.getHandler(LogManager.logger).getLog().info("Flag deviceNotAccessible removed from device: " + device.deviceId);
            }
        }
		else if (!device.isReachable)
		{
			// device flag already set?
			if ((device.eventState & FleetEventTypes.deviceNotAccessible.getFlag()) == FleetEventTypes.deviceNotAccessible.getFlag())
			{
				return;
			}
			// add device not accessible event
			if (device.printDevice.lastDeviceStatusUpdate != null)
			{
				// last status update plus the configured not accessible days
				Calendar c1 = Calendar.getInstance();
				c1.setTime(new Date(device.printDevice.lastDeviceStatusUpdate.getTime()));
				c1.add(Calendar.DAY_OF_YEAR, AgentManager.getInstance().getConfigHandler(agentId).getEventConfig().getNotAccessibleDays());

				Calendar c2 = Calendar.getInstance();
				c2.setTime(new Date());

				// check for not accessible time range
				if (c1.before(c2))
				{
					try
					{
						AgentManager.getInstance().getEventHandler(agentId).addDeviceNotAccessible(device, device.printDevice.lastDeviceStatusUpdate);
						
						device.eventState |= FleetEventTypes.deviceNotAccessible.getFlag();

						LogHandler.getHandler(LogManager.logger).getLog().info("Flag deviceNotAccessible added to device: " + device.deviceId);
					}
					catch (Exception e)
					{
						AgentErrorHandler.handleException(e, device);
					}
				}
			}
		}
	}

    /***********************************************************************************************
     * write device status data to XML file
     * @throws Exception
     **********************************************************************************************/
    public void writeDeviceStatus() throws Exception
	{
        XMLFile status = (XMLFile)XMLFile.loadDefinition(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getTemplatePath() + "/xmlFiles/DeviceStatus.xml", XMLFile.class);

        String path = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceStatusPath() + "/DeviceStatus.xml";

		status.openOut(path);

        getManagedDevices().getReadLock();

		try
		{
            for (NetworkDevice device : getManagedDevices())
            {
                status.fillFieldValues(device, "");
                status.fillFieldValues(device.printDevice, "");
                status.renderLine();
            }
		}
		finally
		{
            getManagedDevices().releaseReadLock();
		}

        status.closeOut();
	}

	/***********************************************************************************************
	 * add new managed device to stores and other places
	 * 
	 * @param device
	 *            - network device to add
     * @param scanSettings
     *            - scan settings
	 * @return
     * @throws SQLException 
	 **********************************************************************************************/
	public int addManagedDevice(NetworkDevice device, ScanSettings scanSettings) throws
	SQLException
	{
		ScanGroupHandling handling = ScanGroupHandling.addManaged;
		try
        {
            handling = addDevice(device, true, scanSettings);
		}
		catch (Exception ex)
        {
			AgentErrorHandler.handleException(ex, device);
		}

		if (handling == ScanGroupHandling.addManaged)
		{
			// apply agent license
			AgentManager.getInstance().getLicenseHandler(agentId).applyLicense(device);
			if (AgentManager.getInstance().getLicenseHandler(agentId).checkLicense(device))
			{
				return 1;
			}
			else
                return 3;
		}
		else if (handling == ScanGroupHandling.addUnmanaged)
			return 2;
		else if (handling == ScanGroupHandling.createManufacturerGroup)
        {
            // apply agent license
            AgentManager.getInstance().getLicenseHandler(agentId).applyLicense(device);
            if (AgentManager.getInstance().getLicenseHandler(agentId).checkLicense(device))
            {
                return 5;
            }
            else
                return 3;

        }

		return 4;
	}

	/***********************************************************************************************
	 * add new unmanaged device to stores and other places
	 * 
	 * @param device
	 *            - network device to add
	 * @param scanSettings
	 *            - scan settings
	 * @return
     * @throws Exception 
	 **********************************************************************************************/
	public boolean addUnmanagedDevice(NetworkDevice device, ScanSettings scanSettings) throws
	Exception
	{
        addDevice(device, false, scanSettings);
        return true;
	}


	/***********************************************************************************************
	 * Update Device customer
	 * 
	 * @param device - device to update
	 * @throws Exception
	 **********************************************************************************************/
	public void updateDeviceCustomer(NetworkDevice device) throws Exception
	{
		Customer c = AgentManager.getInstance().getContactHandler(agentId).getCustomer();
		
		device.customerNo = c.contactNo;
		device.customerName = c.company;
	}

	/***********************************************************************************************
	 * Update customer for all devices to cached customer
	 * 
	 * @throws Exception
	 **********************************************************************************************/
	@Override
    public void updateDevicesCustomer() throws Exception
	{
		Customer c = AgentManager.getInstance().getContactHandler(agentId).getCustomer();
		
		for (NetworkDevice device : getManagedDevices())
		{
			device.customerNo = c.contactNo;
			device.customerName = c.company;
		}
		
		for (NetworkDevice device : getUnmanagedDevices())
		{
			device.customerNo = c.contactNo;
			device.customerName = c.company;
		}
	}

	/***********************************************************************************************
	 * add new device to stores and other places
	 * 
	 * @param device
	 *            - network device to add
	 * @param managed
	 *            - add the device as managed device?
	 * @param scanSettings
	 *            - scan settings
	 * @return the handling applied to the device
	 * @throws Exception 
	 **********************************************************************************************/
	private ScanGroupHandling addDevice(NetworkDevice device, boolean managed, ScanSettings scanSettings) throws Exception
    {
		ScanGroupHandling handling;

		if (managed)
			handling = ScanGroupHandling.addManaged;
		else
			handling = ScanGroupHandling.addUnmanaged;

		// assign the device to a group
		assignDeviceGroup(device, scanSettings, true);

        // if no group assigned, use settings from new devices handling
        if (device.getGroup() == null)
        {
            handling = ScanGroupHandling.get(scanSettings.scanGroupHandling);
        }

        // handling device on selected allowed handling
		switch(handling)
		{
			case addUnmanaged :

                try
				{
					device.managed = false;
                    getUnmanagedDevices().getWriteLock();
					getUnmanagedDevices().add(device);
					Customer c = AgentManager.getInstance().getContactHandler(agentId).getCustomer();
					device.customerNo = c.contactNo;
					device.customerName = c.company;
				}
				finally
				{
                    getUnmanagedDevices().releaseWriteLock();
				}
				break;
			case createManufacturerGroup :
                // add manufacturer based group
                if (!StringUtils.isNullOrEmpty(device.manufacturer))
				{
					DeviceGroup group = new DeviceGroup(agentId);
					group.groupName = device.manufacturer.toUpperCase();
					group.assignManufacturer = device.manufacturer.toUpperCase();
					deviceGroups.add(group);
					AgentManager.getInstance().getStoreHandler(agentId).persistDeviceGroup(group);
                    assignDeviceGroup(device, scanSettings, true);
			    }
				else
				{
					handling = ScanGroupHandling.addManaged;
				}

                try
				{
					device.managed = true;
                    getManagedDevices().getWriteLock();
					getManagedDevices().add(device);
					Customer c = AgentManager.getInstance().getContactHandler(agentId).getCustomer();
					device.customerNo = c.contactNo;
					device.customerName = c.company;
				}
				finally
				{
                    getManagedDevices().releaseWriteLock();
				}
				break;

			case ignore :
				device.managed = false;
				break;
			default :
                try
				{
					device.managed = true;
                    getManagedDevices().getWriteLock();
					getManagedDevices().add(device);
					Customer c = AgentManager.getInstance().getContactHandler(agentId).getCustomer();
					device.customerNo = c.contactNo;
					device.customerName = c.company;
				}
				finally
				{
                    getManagedDevices().releaseWriteLock();
				}
				break;
		}

        if (handling != ScanGroupHandling.ignore)
        {
			device.deviceAdded = new Timestamp((new Date()).getTime());
            AgentManager.getInstance().getStoreHandler(agentId).persistDeviceFull(device);

			if (!AgentManager.getInstance().isServerSite())
            {
				checkSupplies(device);
			
				// check contingent
				checkCounters(device);

                // notify new devices
                if (AgentManager.getInstance().getConfigHandler(agentId).getNetworkConfig().isNotifyNewDevices() || scanSettings.notifyNewDevices)
                {
                    // don't send notifications on first scan setup
                    if (!scanSettings.firstTime)
                    {
                        AgentManager.getInstance().getNotificationHandler(agentId).notifyNewDevice(device);
                    }
                }
			}

			try
			{
                // don't send event notifications on first scan setup
                if (!scanSettings.firstTime)
                {
                    AgentManager.getInstance().getEventHandler(agentId).addDeviceAdded(device);
                }
            }
			catch (Exception e)
			{
                AgentErrorHandler.handleException(e, device);
			}
		}

		return handling;
	}

    /***************************************************************************
     * check for toner orders and toner changes
     * @param device
     ***************************************************************************/
    public void checkSupplies(NetworkDevice device)
    {
        try
        {
            buildInitialTonerChanges(device);
        }
        catch (Exception ex)
        {
            AgentErrorHandler.handleException(ex, device);
        }

        if (!device.managed)
        {
            return;
        }

        DeviceDefinition definition = null;
        try
        {
            definition = DefinitionCache.getInstance(agentId).getDeviceDefinition(device);
        }
        catch (Exception ex)
        {
            AgentErrorHandler.handleException(ex, device);
        }

        // check toner changes
        try
        {
            checkForTonerChange(device, definition);
        }
        catch (Exception ex)
        {
            AgentErrorHandler.handleException(ex, device);
        }

        // check toner order
        try
        {
            checkForTonerOrder(device, definition);
        }
        catch (Exception ex)
        {
            AgentErrorHandler.handleException(ex, device);
        }

        try
        {
            checkForTonerChangeRequest(device);
        }
        catch (Exception ex)
        {
            AgentErrorHandler.handleException(ex, device);
        }
    }

	/******************************************************************************************
     * check contingent and send notification mails
     * @param device
	 *****************************************************************************************/
    public void checkCounters(NetworkDevice device)
	{
		if (!device.managed)
		{
			return;
		}

		// check contingent on service
        if (!AgentManager.getInstance().isServerSite())
		{
            try
			{
                AgentManager.getInstance().getNotificationHandler(agentId).checkDeviceContingent(device);
			}
			catch (Exception ex)
			{
				AgentErrorHandler.handleException(ex, device);
			}
		}
	}

	/******************************************************************************************
	 * assign the given device to device group
	 * 
	 * @param device - device to check
	 * @param scanSettings - scan settings
	 * @param isNew - is the device newly added?
	 *****************************************************************************************/
	@Override
    public void assignDeviceGroup(NetworkDevice device, ScanSettings scanSettings, boolean isNew) throws Exception
	{
        String deviceGroupId = "0";
        boolean forceAssign = false;

        Logger logScan = null;
        // get scan log
        if(!AgentManager.getInstance().isServerSite()) {
            if (scanSettings.log != null) {
                logScan = scanSettings.log;
            } else {
                logScan = LogHandler.getHandler(LogManager.logger).logScan;
            }
        } else {
            logScan = LogManager.logger.getLog();
        }

        if (StringUtils.isNullOrEmpty(scanSettings.newDevicesGroup))
        {
            scanSettings.newDevicesGroup = "0";
        }

        // enforce the new devices group for new devices
        if (scanSettings.assignNewToGroup && isNew)
        {
            deviceGroupId = scanSettings.newDevicesGroup;
            forceAssign = true;
        }
        else if (scanSettings.assignNewToGroup && !isNew)
        {
            if (!StringUtils.isNullOrEmpty(device.groupId))
            {
                if (device.groupId.equals(scanSettings.newDevicesGroup))
                {
                    deviceGroupId = scanSettings.newDevicesGroup;
                }
                else
                {
                    // sure that it is not assigned elsewhere on next manufacturer and ip based assignment
                    deviceGroupId = "";
                }
            }
        }
        else if (!StringUtils.isNullOrEmpty0(scanSettings.deviceGroupId))
        {
            deviceGroupId = scanSettings.deviceGroupId;
        }

        DeviceGroup groupDevice = getDeviceGroups().getById(device.groupId);

        boolean allowReAssign = true;
        if (groupDevice != null)
        {
            allowReAssign = groupDevice.allowReAssign;
        }

		if (!StringUtils.isNullOrEmpty0(deviceGroupId))
		{
			DeviceGroup group = getDeviceGroups().getById(deviceGroupId);
			if (group != null)
			{
				// check only if device group is autoassign
                if (group.autoAssign || forceAssign)
                {
                    if (!device.groupId.equals(group.groupId))
                    {
                        // if assignManufacturer is set but do not match allowed manufacturer - don't assign
                        if (!StringUtils.isNullOrEmpty(group.assignManufacturer))
                        {
                            // return if manufacturer is not allowed
                            if (!group.isManufacturerMatch(device.manufacturer))
                            {
                                return;
                            }
                        }

                        if (allowReAssign)
                        {
                            device.groupId = group.groupId;
                        }
                        else
                        {
                            if (device.groupId.equals("0"))
                                device.groupId = group.groupId;
                        }

                        if (logScan != null)
                        {
                            logScan.info(String.format(ThreadLocalizer.getRestLocalizer().assignGroup, device.name, device.ipAddress, device.manufacturer, device.model, group.groupName));
                        }
                    }
                }
			}
			else
			{
                if (logScan != null)
                {
                    logScan.warning(String.format("Invalid Device GroupId: %s specified for Printdevice: %s Model: %s - %s.", deviceGroupId, device.hostName, device.manufacturer, device.model));
                }
			}
        }
        else if (deviceGroupId.equals("0") && scanSettings.assignNewToGroup && scanSettings.newDevicesGroup.equals("0"))
		{
			device.groupId = deviceGroupId;
		}
		else
		{
			// check auto assign by ip range and manufacturer
            getDeviceGroups().getReadLock();
			try
			{
				// lookup the group for given device
				if (device.manufacturer == null)
				{
					device.manufacturer = "";
				}

                DeviceGroup manufacturerGroup = null;

                for (DeviceGroup group : getDeviceGroups(device.manufacturer, false))
				{
					if (group.autoAssign && group.isManufacturerMatch(device.manufacturer))
					{
                        if (!group.hasIpRanges())
						{
                            manufacturerGroup = group;
                        }
						else if (group.isIpRangeMatch(device.ipAddress))
						{
                            manufacturerGroup = group;
                            break;
                        }
					}
				}

				if (manufacturerGroup != null)
				{
					if (!device.groupId.equals(manufacturerGroup.groupId))
					{
                        if (allowReAssign)
                        {
                            device.groupId = manufacturerGroup.groupId;
                        }
                        else
                        {
                            if (device.groupId.equals("0"))
                                device.groupId = manufacturerGroup.groupId;
                        }

                        if (logScan != null)
                        {
                            logScan.info(String.format(ThreadLocalizer.getRestLocalizer().assignGroup, device.name, device.ipAddress, device.manufacturer, device.model, manufacturerGroup.groupName));
                        }
					}
				}

                if (manufacturerGroup == null)
                {
                    for (DeviceGroup group : getDeviceGroups("", true))
                    {
                        if (group.autoAssign && group.isIpRangeMatch(device.ipAddress))
                        {
                            if (!device.groupId.equals(group.groupId))
                            {
                                if (allowReAssign)
                                {
                                    device.groupId = group.groupId;
                                }
                                else
                                {
                                    if (device.groupId.equals("0"))
                                        device.groupId = group.groupId;
                                }

                                if (logScan != null)
                                {
                                    logScan.info(String.format(ThreadLocalizer.getRestLocalizer().assignGroup, device.name, device.ipAddress, device.manufacturer, device.model, group.groupName));
                                }
                            }
                        }
                    }
				}
			}
			finally
			{
                getDeviceGroups().releaseReadLock();
			}
		}
	}

	/*******************************************************************************************
	 * check if an potential managed device was added as unmanaged device before
	 * 
	 * @param device - device to check
	 *****************************************************************************************/
	public boolean checkManaged(NetworkDevice device) throws Exception
	{
		NetworkDevice existingDevice = getManagedDevices().getByMac(device.macAddress);

		if (existingDevice == null)
			existingDevice = getUnmanagedDevices().getByMac(device.macAddress);

		// on printer check serial no
		if (device.printDevice != null && existingDevice == null)
		{
			existingDevice = getManagedDevices().getBySerialNo(device.printDevice.serialNo);
			if (existingDevice == null)
				existingDevice = getUnmanagedDevices().getBySerialNo(device.printDevice.serialNo);
		}

		if (existingDevice == null)
			return true;

		return existingDevice.managed;
	}

}
