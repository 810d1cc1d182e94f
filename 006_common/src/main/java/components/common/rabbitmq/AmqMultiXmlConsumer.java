package components.common.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Envelope;

/**
 * One of the consumers an AmqMultiXmlDispatcher hands the messages of type T to.
 */
public abstract class AmqMultiXmlConsumer<T> {
	protected String agentId;
	protected String dealerNo;
	private Class<?> messageClass;

	public AmqMultiXmlConsumer(String agentId, String dealerNo) {
		this.agentId = agentId;
		this.dealerNo = dealerNo;
		this.messageClass = AmqXmlConsumer.messageClass(getClass(), AmqMultiXmlConsumer.class);
	}

	public Class<?> getMessageClass() {
		return messageClass;
	}

	public abstract boolean handleDelivery(Envelope envelope, AMQP.BasicProperties properties, Object message);
}
