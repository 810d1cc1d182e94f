package components.agent.amq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;

import components.agent.interfaces.IStoreHandler;
import components.agent.thinagent.ThinAgentCore;
import components.common.rabbitmq.AmqXmlConsumer;
import components.core.manager.LockManager;
import components.core.thinagent.ThinAgentSyncData;

/**Consumes from Rabbit MQ with corresponding agentId and syncs device data*/
public class AmqDeviceDataConsumer extends AmqXmlConsumer<ThinAgentSyncData> {
	protected IStoreHandler storeHandler = null;
	protected String name;
	
	/**Constructor<br>
	 * @param channel the used AMQ channel
	 * @param agentID the agent id
	 * @param dealerNo the dealer number
	 * @param number the name of this consumer
	 * @throws Exception if an error occurs
	 */
	public AmqDeviceDataConsumer(Channel channel, String agentID, String dealerNo, String number) throws Exception {
		super(channel, agentID, dealerNo);
		
		name = number; 
	}
	
	/* (non-Javadoc)
	 * @see components.common.rabbitmq.AmqXmlConsumer#handleDelivery(com.rabbitmq.client.Envelope, com.rabbitmq.client.AMQP.BasicProperties, java.lang.Object)
	 */
	@Override
	public boolean handleDelivery(Envelope envelope, AMQP.BasicProperties properties, ThinAgentSyncData message) {
		// Stays false unless a handler runs and returns true. An interrupt while waiting for the
		// lock is the one case that forces true.
		boolean result = false;
		// Records whether this call took the downstream lock, so the finally block only frees a
		// lock it actually holds.
		boolean locked = false;
		
		try {
			// handle received message here
			if (message.smtpDeviceData != null) {
				// Lock Downstream Handling
				LockManager.getInstance().getDownstreamTaskLock();
				// Set only after getDownstreamTaskLock returns. If the wait is interrupted, the
				// flag stays false and nothing is freed.
				locked = true;
				result = ThinAgentCore.getInstance(agentId).handleReceivedData(properties, message, message.smtpDeviceData);
			} else if (message.localAgentDeviceData != null) {
				// Reached only when smtpDeviceData is null, so SMTP data wins when both are set.
				// This branch runs without the downstream lock.
				result = ThinAgentCore.getInstance(agentId).handleReceivedData(properties, message, message.localAgentDeviceData);
			}
			else {
				result = ThinAgentCore.getInstance(agentId).handleReceivedData(properties, message);
			}
		} catch(InterruptedException ignore) {
			// an interrupted delivery counts as handled
			result = true;
		}
		finally {
			// Unlock Downstream Handling
			if (locked) {
				LockManager.getInstance().freeDownstreamTaskLock();
			}
		}
			
		return result;
	}
}
