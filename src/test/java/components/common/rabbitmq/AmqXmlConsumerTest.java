/*
 * Runs XML message consumers against a live RabbitMQ broker. Each test opens a connection from
 * AmqConfig's settings, declares a fresh queue, and publishes XMLMapper output to that queue
 * through the default exchange. TicketConsumer checks parsing and that a false result from
 * handleDelivery gives exactly one redelivery. ServiceConsumer and RPCConsumer sit behind an
 * AmqMultiXmlDispatcher that must route each published type to its own consumer only.
 */
package components.common.rabbitmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Envelope;

import components.base.mapper.XMLMapper;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// needs a RabbitMQ broker on 127.0.0.1:5672 (guest/guest), as .ci/run starts it
class AmqXmlConsumerTest {

	/**
	 * Set in connect before each test. Closing the connection in close also closes this channel.
	 */
	private Connection connection;
	private Channel channel;
	private String queue;

	/**
	 * Puts each envelope and parsed message into blocking queues so the test thread can wait for
	 * them, and answers every delivery with the fixed result given at construction.
	 */
	static class TicketConsumer extends AmqXmlConsumer<AmqTicketData> {
		final BlockingQueue<Envelope> deliveries = new LinkedBlockingQueue<Envelope>();
		final BlockingQueue<AmqTicketData> messages = new LinkedBlockingQueue<AmqTicketData>();
		final boolean result;

		TicketConsumer(Channel channel, boolean result) throws Exception {
			// This consumer takes the channel itself, while the multi consumers below take none
			// and only the dispatcher is given one.
			super(channel, "agent-1", "4711");
			this.result = result;
		}

		@Override
		public boolean handleDelivery(Envelope envelope, AMQP.BasicProperties properties, AmqTicketData message) {
			deliveries.add(envelope);
			messages.add(message);
			return result;
		}
	}

	/**
	 * Receives messages as Object and acknowledges each one with true; its type parameter names
	 * the message type it handles.
	 */
	static class ServiceConsumer extends AmqMultiXmlConsumer<AmqServiceWidgetData> {
		final BlockingQueue<Object> messages = new LinkedBlockingQueue<Object>();

		ServiceConsumer() {
			super("agent-1", "4711");
		}

		@Override
		public boolean handleDelivery(Envelope envelope, AMQP.BasicProperties properties, Object message) {
			messages.add(message);
			return true;
		}
	}

	static class RPCConsumer extends AmqMultiXmlConsumer<AmqRPCOperation> {
		final BlockingQueue<Object> messages = new LinkedBlockingQueue<Object>();

		RPCConsumer() {
			super("agent-1", "4711");
		}

		@Override
		public boolean handleDelivery(Envelope envelope, AMQP.BasicProperties properties, Object message) {
			messages.add(message);
			return true;
		}
	}

	@BeforeEach
	void connect() throws Exception {
		// Host, port, user, password and virtual host all come from a default AmqConfig.
		AmqConfig config = new AmqConfig();
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(config.getHostName());
		factory.setPort(config.getPortNumber());
		factory.setUsername(config.getUserName());
		factory.setPassword(config.getPassword());
		factory.setVirtualHost(config.getVirtualHost());
		connection = factory.newConnection();
		channel = connection.createChannel();
		// queueDeclare with no arguments creates a server-named, exclusive, auto-delete queue, so
		// each test starts on an empty queue of its own.
		queue = channel.queueDeclare().getQueue();
	}

	@AfterEach
	void close() throws Exception {
		connection.close();
	}

	private void publish(AmqWidgetData message) throws Exception {
		// The empty default exchange routes by queue name, so the message goes straight to the
		// test queue, with no properties set.
		channel.basicPublish("", queue, null, XMLMapper.toXML(message).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Sets the device id and derives the serial as SN- plus the id; the receiving side checks
	 * both.
	 */
	private static <T extends AmqWidgetData> T device(T message, String deviceId) {
		message.deviceId = deviceId;
		message.deviceSerial = "SN-" + deviceId;
		return message;
	}

	@Test
	void publishedXmlReachesConsumer() throws Exception {
		TicketConsumer consumer = new TicketConsumer(channel, true);
		// With autoAck off, the broker keeps each message until the consumer acknowledges or
		// rejects it.
		channel.basicConsume(queue, false, consumer);
		publish(device(new AmqTicketData(), "dev-1"));

		// poll waits up to 10 seconds and returns null on timeout, so a lost message fails on the
		// next line.
		AmqTicketData received = consumer.messages.poll(10, TimeUnit.SECONDS);
		assertEquals("dev-1", received.deviceId);
		assertEquals("SN-dev-1", received.deviceSerial);
	}

	@Test
	void unhandledMessageIsRedeliveredOnceOnly() throws Exception {
		TicketConsumer consumer = new TicketConsumer(channel, false);
		channel.basicConsume(queue, false, consumer);
		publish(device(new AmqTicketData(), "dev-2"));

		// The first delivery is not flagged as redelivered and the second is. No third delivery
		// comes within a second, so a false result requeues once and the redelivered copy is not
		// requeued again.
		assertFalse(consumer.deliveries.poll(10, TimeUnit.SECONDS).isRedeliver());
		assertTrue(consumer.deliveries.poll(10, TimeUnit.SECONDS).isRedeliver());
		assertNull(consumer.deliveries.poll(1, TimeUnit.SECONDS));
	}

	@Test
	void dispatcherHandsEachTypeToItsConsumer() throws Exception {
		ServiceConsumer service = new ServiceConsumer();
		RPCConsumer rpc = new RPCConsumer();
		// The dispatcher is the only consumer registered with the channel, and it passes each
		// message to the added consumer that handles its type.
		AmqMultiXmlDispatcher dispatcher = new AmqMultiXmlDispatcher(channel, "agent-1", "4711");
		dispatcher.addConsumer(service);
		dispatcher.addConsumer(rpc);
		channel.basicConsume(queue, false, dispatcher);
		AmqServiceWidgetData widget = device(new AmqServiceWidgetData(), "dev-3");
		widget.serviceStatusMessageShort = "Service due";
		widget.serviceStatusValue = 2;
		publish(widget);
		publish(device(new AmqRPCOperation(), "dev-4"));

		AmqServiceWidgetData got = (AmqServiceWidgetData) service.messages.poll(10, TimeUnit.SECONDS);
		assertEquals("dev-3", got.deviceId);
		assertEquals("Service due", got.serviceStatusMessageShort);
		assertEquals(2, got.serviceStatusValue);
		assertEquals("dev-4", ((AmqRPCOperation) rpc.messages.poll(10, TimeUnit.SECONDS)).deviceId);
		// Nothing more reaches the service consumer within 200 ms, so the RPC message was not
		// handed to it as well.
		assertNull(service.messages.poll(200, TimeUnit.MILLISECONDS));
	}
}
