package components.agent.amq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Envelope;

import components.agent.manager.AgentManager;
import components.base.log.LogManager;
import components.common.rabbitmq.AmqMultiXmlConsumer;
import components.common.rabbitmq.AmqSupplyWidgetData;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.error.AgentErrorHandler;

/**Supply Widget Consumer */
public class AmqSupplyWidgetConsumer extends AmqMultiXmlConsumer<AmqSupplyWidgetData> {
	
	/**Constructor
	 * @param agentId the agent ID
	 * @param dealerNo the dealer number
	 */
	public AmqSupplyWidgetConsumer(String agentId, String dealerNo) {
		super(agentId, dealerNo);
	}
	
	/**Handles a delivered supply widget message
	 * @param envelope the message envelope
	 * @param properties the message properties
	 * @param message the supply widget data
	 * @return true if the toner was updated
	 */
	public boolean handleDelivery(Envelope envelope, AMQP.BasicProperties properties, Object message) {
		boolean result = false;
		try {
			AmqSupplyWidgetData widgetData = (AmqSupplyWidgetData) message;
			
			NetworkDevice device = AgentManager.getInstance().getAgentHandlerHolder(agentId).getDeviceHandler().getDeviceById(widgetData.deviceId);
			
			if ((device != null)&&(device.useStatusWidget)) {
				LogManager.logger.getLog().info("Got Rabbit MQ supply widget data for Device: "+widgetData.deviceId+" and serial:"+widgetData.deviceSerial);
				Toner toner = device.printDevice.toners.getById(widgetData.tonerId);
				
				if (toner != null) {
					try {
						toner.getWriteLock();
						// update toner status
						toner.statusMessageLong = widgetData.tonerStatusMessageLong;
						toner.statusMessageShort = widgetData.tonerStatusMessageShort;
						toner.statusMessageValue = widgetData.tonerStatusValue;
						// update timestamp
						toner.updateTimestamp();
						// update persistence
						AgentManager.getInstance().getStoreHandler(agentId).persistToner(device, toner);
						// set result value
						result = true;
					}
					finally {
						toner.releaseWriteLock();
					}
				}
			}
		} catch (Exception e) {
			// handle exception
			AgentErrorHandler.handleException(e);
		}	

		return result;
	}
}
