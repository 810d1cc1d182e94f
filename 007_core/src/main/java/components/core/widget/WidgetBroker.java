/*
 * Builds supply widget messages for one toner of a network device and hands them to the widget
 * message queue, but only when the agent's configuration has the widget service booked. The
 * toner's own status fields record the last status sent: setSupplyWidgetStatus1 localizes a status
 * 1 message and copies its value and texts onto the toner, and setSupplyWidgetStatus0 acts only
 * while that value is positive, resetting it and sending a cleared message. Sending failures in
 * both setters go to the agent error handler, not to the caller.
 */
package components.core.widget;

import components.base.log.LogManager;
import components.common.enums.FillingTypes;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.rabbitmq.AmqSupplyWidgetData;
import components.common.rabbitmq.AmqWidgetData;
import components.common.widget.SupplyWidgetData;
import components.common.widget.SupplyWidgetStatus;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.manager.AgentManager;

/**
 * Broker for the widget functionality. Calls the message queue to send the actual message.
 */
public class WidgetBroker 
{

	/**
	 * Returns true only when the message was passed to the queue and false when the service is not
	 * booked; exceptions from the config lookup or the queue reach the caller.
	 */
	public static boolean sendWidgetMessage(String agentId, AmqWidgetData widgetData)
			throws Exception
	{
		boolean result = Boolean.TRUE;
		
		// If the widget service is not booked, return silently
		if (!AgentManager.getInstance().getConfigHandler(agentId).getAgentConfig().isWidgetServiceBooked())
		{
			return Boolean.FALSE;
		}
		else
		{
			BaseWidgetMessageQueue.getInstance().sendWidgetMessage(widgetData);
		}
		
		return result;
	}
	

    public static void setSupplyWidgetStatus0(String agentId, NetworkDevice device, Toner toner)
    {
        // A status of 0 or below means nothing is pending, so repeated calls after a reset send
        // nothing and the cleared message goes out once.
        if (toner.statusMessageValue > 0) 
		{
			// The toner is reset before sending, so it stays reset even if the service is unbooked
			// or the send fails.
			toner.statusMessageValue = 0;
			toner.statusMessageLong = "";
			toner.statusMessageShort = "";
			
			// build and send supply widget message here...
            SupplyWidgetData widgetData = new SupplyWidgetData();
            widgetData.statusMessageValue = SupplyWidgetStatus.get(0);
            widgetData.statusMessageLong = "";
            widgetData.statusMessageShort = "";
            widgetData.tonerId = toner.tonerId;
            widgetData.deviceDnsName = device.hostName;
            widgetData.deviceHostName = device.name;
            widgetData.deviceIp = device.ipAddress;
            widgetData.tonerIndex = toner.tonerIndex;
            widgetData.colorIndex = toner.colorIndex;
            widgetData.tonerColor = toner.tonerColor;
            // Each code is turned into a display name through its lookup table, and the message
            // carries both.
            widgetData.tonerColorName = TonerColors.get(toner.tonerColor).getName();
            widgetData.tonerType = toner.tonerType;
            widgetData.tonerTypeName = TonerTypes.get(toner.tonerType).getName();
            widgetData.tonerFillingType = toner.tonerFillingType;
            widgetData.tonerFillingTypeName = FillingTypes.get(toner.tonerFillingType).getName();
            
            // The contact number comes from the agent's client, and the serial number comes from
            // the device's print device.
            AmqSupplyWidgetData awd = new AmqSupplyWidgetData("", AgentManager.getInstance().getContactHandler(agentId).getClient().contactNo, 
                    agentId, device.deviceId, device.printDevice.serialNo, widgetData);
		    
			try
			{
				// The boolean result is ignored, so an unbooked service still leaves the toner
				// reset without any message.
				sendWidgetMessage(agentId, awd);
			}
			catch (Exception e)
			{
				// The exception is logged against the device and not rethrown, so the caller
				// carries on.
				AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).getLogExtension(), e, device, true);
			}
        }
    }
    
    public static void setSupplyWidgetStatus1(String agentId, NetworkDevice device, Toner toner)
    {
        SupplyWidgetData widgetData = new SupplyWidgetData();
        // Unlike the clearing path, this checks no prior toner state, so every call builds and
        // sends again.
        widgetData.statusMessageValue = SupplyWidgetStatus.get(1);
        widgetData.tonerId = toner.tonerId;
        widgetData.deviceDnsName = device.hostName;
        widgetData.deviceHostName = device.name;
        widgetData.deviceIp = device.ipAddress;
        widgetData.tonerIndex = toner.tonerIndex;
        widgetData.colorIndex = toner.colorIndex;
        widgetData.tonerColor = toner.tonerColor;
        widgetData.tonerColorName = TonerColors.get(toner.tonerColor).getName();
        widgetData.tonerType = toner.tonerType;
        widgetData.tonerTypeName = TonerTypes.get(toner.tonerType).getName();
        widgetData.tonerFillingType = toner.tonerFillingType;
        widgetData.tonerFillingTypeName = FillingTypes.get(toner.tonerFillingType).getName();
        // Status messages in the device's console language
        widgetData.localizeStatusMessages(device.printDevice.consoleLanguage);
        // Copying the status onto the toner gives it a positive value, which lets
        // setSupplyWidgetStatus0 later recognize a status to clear.
        toner.statusMessageValue = widgetData.statusMessageValue.getValue();
        toner.statusMessageLong = widgetData.statusMessageLong;
        toner.statusMessageShort = widgetData.statusMessageShort;
        
        AmqSupplyWidgetData awd = new AmqSupplyWidgetData("", AgentManager.getInstance().getContactHandler(agentId).getClient().contactNo, 
                agentId, device.deviceId, device.printDevice.serialNo, widgetData);
        
	    try
	    {
	    	// The toner fields were already updated above, so they keep status 1 even when sending
	    	// fails.
	    	sendWidgetMessage(agentId, awd);
	    }
	    catch (Exception e)
	    {
	    	AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).getLogExtension(), e, device, true);
	    }
    }
}
