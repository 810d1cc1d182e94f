/*
 * Sends a supply widget message to an agent's widget queue on a RabbitMQ broker and checks that
 * AmqManager applies it to the matching toner. The test declares the queue itself and publishes
 * the message as XML on the default exchange. It then polls the toner's status fields until they
 * change or time runs out.
 */
package components.agent.amq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import components.agent.TestAgent;
import components.agent.interfaces.IAgentHandlers;
import components.base.mapper.XMLMapper;
import components.common.rabbitmq.AmqConfig;
import components.common.rabbitmq.AmqSupplyWidgetData;
import components.common.widget.SupplyWidgetData;
import components.common.widget.SupplyWidgetStatus;
import components.core.device.NetworkDevice;
import components.core.device.Toner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// needs a RabbitMQ broker on 127.0.0.1:5672 (guest/guest), as .ci/run starts it
class AmqManagerTest {

	@TempDir
	Path base;

	@Test
	void supplyWidgetMessageUpdatesTheTonersStatus() throws Exception {
		IAgentHandlers agent = TestAgent.start(base);
		// addPrinter gives the device one toner, and the widget message targets that toner by its
		// ID.
		TestAgent.addPrinter(agent, "dev-1", "-1");
		NetworkDevice device = agent.getDeviceHandler().getDeviceById("dev-1");
		// The status widget is switched on for this device; get(0) is the single toner addPrinter
		// adds.
		device.useStatusWidget = true;
		Toner toner = device.printDevice.toners.get(0);

		AmqConfig config = new AmqConfig();
		// The connection settings come from a default AmqConfig, the same config the manager gets,
		// so both reach the same broker.
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(config.getHostName());
		factory.setPort(config.getPortNumber());
		factory.setUsername(config.getUserName());
		factory.setPassword(config.getPassword());
		factory.setVirtualHost(config.getVirtualHost());
		try (Connection connection = factory.newConnection()) {
			Channel channel = connection.createChannel();
			// the server keeps the agent's widget queue
			String queue = "4711_" + agent.getAgentId() + "_widget";
			// Declared non-durable, non-exclusive and auto-delete. The name joins the prefix 4711,
			// the agent ID and _widget.
			channel.queueDeclare(queue, false, false, true, null);
			// Started after the queue exists; the same prefix 4711 ties the manager to that queue
			// name.
			AmqManager manager = AmqManager.initInstance("4711", agent.getAgentId(), config);
			try {
				assertTrue(manager.isConnected());
				SupplyWidgetData widget = new SupplyWidgetData();
				widget.tonerId = toner.tonerId;
				widget.statusMessageLong = "Toner ordered, delivery tomorrow";
				widget.statusMessageShort = "ordered";
				widget.statusMessageValue = SupplyWidgetStatus.ordered;
				AmqSupplyWidgetData data = new AmqSupplyWidgetData("server-1", "4711", agent.getAgentId(), "dev-1", "SN-dev-1", widget);
				// The empty exchange name routes the message straight to the queue of that name.
				channel.basicPublish("", queue, null, XMLMapper.toXML(data).getBytes(StandardCharsets.UTF_8));

				// Waits up to 100 times for 100 ms, ten seconds in all, for the manager's consumer
				// to update the toner. The asserts then report what the toner holds.
				for (int i = 0; i < 100 && !"ordered".equals(toner.statusMessageShort); i++)
					Thread.sleep(100);
				assertEquals("ordered", toner.statusMessageShort);
				assertEquals("Toner ordered, delivery tomorrow", toner.statusMessageLong);
				assertEquals(widget.statusMessageValue.getValue(), toner.statusMessageValue);
			} finally {
				// Closed in finally, so a failed assertion still drops the manager's connection.
				manager.closeConnection();
			}
		}
	}
}
