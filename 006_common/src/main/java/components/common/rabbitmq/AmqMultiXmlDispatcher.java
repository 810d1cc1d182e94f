/*
 * Consumes one queue of XML messages of several types. On each delivery, a JAXB context built from
 * the message classes of all registered consumers unmarshals the body by its root element. Every
 * consumer whose class matches the result receives it. The delivery is acked if any consumer
 * reports it handled, and nacked otherwise.
 */
package components.common.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import components.base.error.ErrorHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;

/**
 * Consumes one queue carrying XML messages of several types: each message is unmarshalled by its
 * root element and handed to the consumers of its type.
 */
public class AmqMultiXmlDispatcher extends DefaultConsumer {
	protected String agentId;
	protected String dealerNo;
	private List<AmqMultiXmlConsumer<?>> consumers = new ArrayList<AmqMultiXmlConsumer<?>>();
	private JAXBContext context = null;

	public AmqMultiXmlDispatcher(Channel channel, String agentId, String dealerNo) {
		super(channel);
		this.agentId = agentId;
		this.dealerNo = dealerNo;
	}

	public synchronized void addConsumer(AmqMultiXmlConsumer<?> consumer) {
		consumers.add(consumer);
		// Dropping the cached context makes the next getContext rebuild it with the new consumer's
		// class included.
		context = null;
	}

	private synchronized JAXBContext getContext() throws Exception {
		if (context == null) {
			List<Class<?>> classes = new ArrayList<Class<?>>();
			for (AmqMultiXmlConsumer<?> c : consumers)
				classes.add(c.getMessageClass());
			// The context is built lazily once and reused until another consumer is added.
			context = JAXBContext.newInstance(classes.toArray(new Class<?>[0]));
		}
		return context;
	}

	@Override
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
		boolean handled = false;
		try {
			Object message = getContext().createUnmarshaller().unmarshal(new ByteArrayInputStream(body));
			for (AmqMultiXmlConsumer<?> c : consumers) {
				if (c.getMessageClass().isInstance(message))
					handled |= c.handleDelivery(envelope, properties, message);
			}
		} catch (Exception e) {
			// An unmarshal failure or an exception from a consumer leaves handled false, so the
			// delivery is nacked.
			ErrorHandler.handleException(e);
		}
		AmqXmlConsumer.acknowledge(getChannel(), envelope, handled);
	}
}
