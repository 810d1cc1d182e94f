/*
 * Base for queue consumers of one XML message type. The constructor reads the type from the
 * subclass's type argument. Each delivery is unmarshalled to that type with XMLMapper and passed
 * to the subclass, whose result decides between ack and nack. The acknowledge and messageClass
 * helpers are also used by AmqMultiXmlDispatcher and AmqMultiXmlConsumer.
 */
package components.common.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import components.base.error.ErrorHandler;
import components.base.mapper.XMLMapper;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Consumes XML messages of one type T from a queue: each is unmarshalled and handed to
 * handleDelivery(envelope, properties, message); handled messages are acked, others nacked
 * (requeued once).
 */
public abstract class AmqXmlConsumer<T> extends DefaultConsumer {
	protected String agentId;
	protected String dealerNo;
	private Class<T> messageClass;

	@SuppressWarnings("unchecked")
	public AmqXmlConsumer(Channel channel, String agentId, String dealerNo) throws Exception {
		super(channel);
		this.agentId = agentId;
		this.dealerNo = dealerNo;
		// Throws IllegalArgumentException when no subclass fixes T to a class, as in class Foo<T>
		// extends AmqXmlConsumer<T>.
		this.messageClass = (Class<T>) messageClass(getClass(), AmqXmlConsumer.class);
	}

	public abstract boolean handleDelivery(Envelope envelope, AMQP.BasicProperties properties, T message);

	@Override
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
		boolean handled = false;
		try {
			// Parse failures and exceptions from the subclass both end in a nack.
			handled = handleDelivery(envelope, properties, XMLMapper.fromXML(body, messageClass));
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		}
		acknowledge(getChannel(), envelope, handled);
	}

	/**
	 * A first delivery that is not handled is requeued, because isRedeliver is false. If it fails
	 * again after redelivery, it is nacked without requeue.
	 */
	static void acknowledge(Channel channel, Envelope envelope, boolean handled) throws IOException {
		if (handled)
			channel.basicAck(envelope.getDeliveryTag(), false);
		else
			channel.basicNack(envelope.getDeliveryTag(), false, !envelope.isRedeliver());
	}

	// the message class a subclass gives as type argument of base
	static Class<?> messageClass(Class<?> clazz, Class<?> base) {
		// Walks up from the concrete class, so a type argument fixed by an intermediate class is
		// found. For example, with A extends AmqXmlConsumer<AmqTicketData> and B extends A, B
		// yields AmqTicketData through A.
		for (Class<?> c = clazz; c != null && c != base; c = c.getSuperclass()) {
			Type t = c.getGenericSuperclass();
			if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == base) {
				Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
				// A parameterized argument such as List<String> is not a Class, so it is skipped
				// and leads to the exception.
				if (arg instanceof Class)
					return (Class<?>) arg;
			}
		}
		throw new IllegalArgumentException(clazz.getName() + " does not name its message class");
	}
}
