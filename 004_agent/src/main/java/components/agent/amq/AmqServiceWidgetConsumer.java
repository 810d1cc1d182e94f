package components.agent.amq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Envelope;

import components.agent.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.base.log.LogManager;
import components.common.rabbitmq.AmqMultiXmlConsumer;
import components.common.rabbitmq.AmqServiceWidgetData;
import components.core.device.NetworkDevice;
import components.core.error.AgentErrorHandler;

/**Service Widget Consumer */
public class AmqServiceWidgetConsumer extends AmqMultiXmlConsumer<AmqServiceWidgetData> {
	
	/**Constructor
	 * @param agentId the agent ID
	 * @param dealerNo the dealer number
	 */
	public AmqServiceWidgetConsumer(String agentId, String dealerNo) {
		super(agentId, dealerNo);
	}

	/**Handles a delivered service widget message
	 * @param envelope the message envelope
	 * @param properties the message properties
	 * @param message the service widget data
	 * @return true if the device was updated
	 */
	public boolean handleDelivery(Envelope envelope, AMQP.BasicProperties properties, Object message) {
		boolean result = false;
		
		try {
			AmqServiceWidgetData widgetData = (AmqServiceWidgetData) message;
			
			NetworkDevice device = AgentManager.getInstance().getAgentHandlerHolder(agentId).getDeviceHandler().getDeviceById(widgetData.deviceId);
			
			if ((device != null)&&(device.useStatusWidget)) {
				LogManager.logger.getLog().info("Got Rabbit MQ service widget data for Device: "+widgetData.deviceId+" and serial:"+widgetData.deviceSerial);
				try {
					device.getWriteLock();
					// update service data
					device.serviceInfo = widgetData.serviceStatusMessageLong;
					device.serviceInfoShort = widgetData.serviceStatusMessageShort;
					device.serviceInfoStatus = widgetData.serviceStatusValue;
					// update timestamp
					device.updateTimestamp();
					// update persistence
					AgentManager.getInstance().getStoreHandler(ConfigManager.getCurrentConfig().getAgentId()).persistDevice(device);
					// set result value
					result = true;
				}
				finally {
					device.releaseWriteLock();
				}
			}
		} catch (Exception e) {
			// handle exception
			AgentErrorHandler.handleException(e);
		}				
		
		return result;
	}
}
