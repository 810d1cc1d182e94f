package components.agent.amq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;

import components.agent.manager.AgentManager;
import components.base.log.LogManager;
import components.common.rabbitmq.AmqRPCOperation;
import components.common.rabbitmq.AmqXmlConsumer;
import components.core.device.NetworkDevice;
import components.core.error.AgentErrorHandler;

/**Consumes RPC operations for their target devices
 */
public class AmqRPCConsumer extends AmqXmlConsumer<AmqRPCOperation> {
	protected Channel channel = null;
	protected String agentId = null;

	/**Constructor
	 * @param channel the used AMQ channel
	 * @param agentId the agent ID
	 * @param dealerNo the dealer number
	 * @throws Exception if an error occurs
	 */
	public AmqRPCConsumer(Channel channel, String agentId, String dealerNo) throws Exception {
		super(channel, agentId, dealerNo);
		
		this.channel = channel;
		this.agentId = agentId;
	}

	/* (non-Javadoc)
	 * @see components.common.rabbitmq.AmqXmlConsumer#handleDelivery(com.rabbitmq.client.Envelope, com.rabbitmq.client.AMQP.BasicProperties, java.lang.Object)
	 */
	@Override
	public boolean handleDelivery(Envelope envelope, AMQP.BasicProperties properties, AmqRPCOperation message) {
		boolean result = false;

		try {
			NetworkDevice device = AgentManager.getInstance().getAgentHandlerHolder(agentId).getDeviceHandler().getDeviceById(message.deviceId);
			
			if (device != null) {
				LogManager.logger.getLog().fine("Got Rabbit MQ widget data for Device: "+message.deviceId+" and serial:"+message.deviceSerial);
				// TODO: Implement RPC
				try {
					device.getWriteLock();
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
