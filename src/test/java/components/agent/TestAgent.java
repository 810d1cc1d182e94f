package components.agent;

import agent.service.Main;

import components.agent.handler.AgentHandlers;
import components.agent.handler.ConfigHandler;
import components.agent.interfaces.IAgentHandlers;
import components.agent.manager.AgentManager;
import components.agent.manager.ConfigManager;
import components.agent.manager.QueueManager;
import components.base.error.ErrorHandler;
import components.base.log.ILogHandler;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.core.contacts.Recipient;
import components.core.contacts.RecipientGroup;
import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.definition.DefinitionCache;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.FetchTypes;
import components.core.handler.LogHandler;
import components.core.manager.NetworkManager;
import components.core.snmp.SnmpCore;
import components.snmp.SnmpTestResponder;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;

import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

/** Starts an agent with its own handlers and store in a system folder, as agent.service.Main does, for the agent tests. */
public final class TestAgent {

	public static final String MODEL = "LaserWriter 9000";
	public static final String SERIAL = "SN4711";
	/** The printer of the SNMP agent: an SNMP responder on 127.0.0.1 with its Printer-MIB values. */
	public static SnmpTestResponder printer;
	private static IAgentHandlers snmpAgent;
	private static ILogHandler snmpAgentLog;

	private TestAgent() {
	}

	/**
	 * Builds an agent on base in the service's order: config, logs, runtime packages, agent
	 * manager, store, queue and handlers. Each call replaces the JVM-wide current config, logger
	 * and queue manager, so the agent started last is the current one.
	 */
	public static IAgentHandlers start(Path base) throws Exception {
		ConfigHandler configHandler = ConfigHandler.getNewInstance(base.toString(), null);
		ConfigManager.setCurrentConfig(configHandler);
		// Done before any handler is built, because the cache keeps the first agent that asks for
		// it.
		resetDefinitionCache();
		LogManager.logger = new LogHandler(configHandler.getSystemConfig());
		// Errors go to the same log as the rest of this agent.
		ErrorHandler.logger = LogManager.logger;
		// the SNMP log, as SnmpCore opens it when the service starts
		LogHandler.getHandler(LogManager.logger).initLogSnmp();
		// the service's packages with their versions from version.nfo, once per JVM
		if (RuntimeUtils.getInstance().getPackage("agent.service") == null)
			Main.setupRTL();
		AgentManager.initInstance(false, false);
		IAgentHandlers agent = AgentManager.getInstance().addAgent(new AgentHandlers(configHandler.getAgentId()));
		agent.setConfigHandler(configHandler);
		configHandler.init();
		configHandler.loadConfig();
		configHandler.getSystemConfig().initDirectories();
		// License and store come before the handlers, which are built on them.
		agent.initLicenseHandler();
		agent.initStoreHandler();
		// A fresh queue manager for each agent, handed to its handlers.
		QueueManager.reinitInstance();
		agent.initHandlers(true, true, QueueManager.getInstance());
		return agent;
	}

	/**
	 * The agent of the SNMP tests, one per JVM as the SNMP core and the network manager it starts (agent.service.Main):
	 * its data folder a temporary one, its default SNMP setting on the printer at 127.0.0.1. Makes it the current agent.
	 */
	public static synchronized IAgentHandlers startSnmp() throws Exception {
		if (snmpAgent == null) {
			// Port 0 takes a free port; the agent's default SNMP setting is pointed at it once the
			// agent exists.
			printer = new SnmpTestResponder(0);
			// Description and serial come from MODEL and SERIAL, so the tests can compare against
			// those constants.
			printer.put("1.3.6.1.2.1.1.1.0", new OctetString("ACME " + MODEL));
			printer.put("1.3.6.1.2.1.1.2.0", new OID("1.3.6.1.4.1.99.1"));
			printer.put("1.3.6.1.2.1.1.5.0", new OctetString("printer1"));
			printer.put("1.3.6.1.2.1.25.3.2.1.2.1", new OID("1.3.6.1.2.1.25.3.1.5"));
			printer.put("1.3.6.1.2.1.25.3.2.1.3.1", new OctetString("ACME " + MODEL));
			printer.put("1.3.6.1.2.1.25.3.5.1.1.1", new Integer32(3));
			printer.put("1.3.6.1.2.1.43.5.1.1.17.1", new OctetString(SERIAL));
			printer.put("1.3.6.1.2.1.43.10.2.1.4.1.1", new Counter32(12345));
			printer.put("1.3.6.1.2.1.4.20.1.2.127.0.0.1", new Integer32(1));
			printer.put("1.3.6.1.2.1.2.2.1.6.1", new OctetString(new byte[] { 0, 0x11, 0x22, 0x33, 0x44, 0x55 }));
			printer.put("1.3.6.1.2.1.43.11.1.1.4.1.1", new Integer32(3));
			printer.put("1.3.6.1.2.1.43.11.1.1.5.1.1", new Integer32(3));
			printer.put("1.3.6.1.2.1.43.11.1.1.6.1.1", new OctetString("Black Toner"));
			printer.put("1.3.6.1.2.1.43.11.1.1.7.1.1", new Integer32(19));
			printer.put("1.3.6.1.2.1.43.11.1.1.8.1.1", new Integer32(100));
			printer.put("1.3.6.1.2.1.43.11.1.1.9.1.1", new Integer32(42));
			printer.put("1.3.6.1.2.1.43.11.1.1.3.1.1", new Integer32(1));
			printer.put("1.3.6.1.2.1.43.12.1.1.4.1.1", new OctetString("black"));
			IAgentHandlers agent = start(Files.createTempDirectory("snmpagent"));
			// Set after start, because only then does the agent have its SNMP config.
			agent.getConfigHandler().getSnmpConfig().getDefaultSetting().setSnmpPort(printer.getPort());
			agent.getConfigHandler().getSnmpConfig().getDefaultSetting().setSnmpTimeout(1000);
			// The network manager and SNMP core are set up only inside this branch, so at most
			// once per JVM while setup succeeds.
			NetworkManager.initInstance();
			SnmpCore.initInstance(true);
			// Assigned last: if any step above throws, snmpAgent stays null and the next call runs
			// the whole setup again.
			snmpAgent = agent;
			// Captured because a later start() by another test replaces LogManager.logger.
			snmpAgentLog = LogManager.logger;
		}
		// Runs on every call, since another test may have made its own agent current in between.
		ConfigManager.setCurrentConfig(snmpAgent.getConfigHandler());
		resetDefinitionCache();
		LogManager.logger = snmpAgentLog;
		ErrorHandler.logger = snmpAgentLog;
		return snmpAgent;
	}

	/**
	 * The device definition cache is one per JVM and keeps the agent that first asks for it (the service runs one
	 * agent): the current test agent starts it afresh, so that it reads the definitions of its own data folder.
	 */
	private static void resetDefinitionCache() throws ReflectiveOperationException {
		// The static field is looked up by name. If it is renamed, this fails at run time with
		// NoSuchFieldException.
		Field instance = DefinitionCache.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** A recipient in a new recipient group that is the default service, supply and manager group. */
	public static RecipientGroup addRecipientGroup(IAgentHandlers agent, String mail) throws Exception {
		Recipient recipient = new Recipient();
		// The IDs derive from the mail's hashCode, so the same mail always gives the same
		// recipient and group IDs.
		recipient.contactId = "rcp-" + mail.hashCode();
		recipient.mail = mail;
		recipient.company = "Service";
		agent.getContactHandler().persistRecipient(recipient);
		RecipientGroup group = new RecipientGroup();
		group.groupId = "grp-" + mail.hashCode();
		group.groupName = "Service Team";
		group.isDefaultService = true;
		group.isDefaultSupply = true;
		group.isDefaultManager = true;
		// The recipient is persisted first, then the group that holds it.
		group.addRecipient(recipient);
		agent.getContactHandler().persistRecipientGroup(group);
		return group;
	}

	/** A managed printer with a counter, a toner level and an alert, added to the agent's devices. */
	public static NetworkDevice addPrinter(IAgentHandlers agent, String deviceId, String groupId) throws Exception {
		String agentId = agent.getAgentId();
		NetworkDevice device = new NetworkDevice(agentId);
		device.deviceId = deviceId;
		device.name = "Printer " + deviceId;
		device.ipAddress = "127.0.0.1";
		device.managed = true;
		device.manufacturer = "Kyocera";
		device.model = "ECOSYS P2040dn";
		device.deviceType = DeviceTypes.NetworkPrinter.getValue();
		device.fetchCounters = FetchTypes.yes.getValue();
		device.fetchTonerLevels = FetchTypes.yes.getValue();
		device.doTicketNotification = FetchTypes.yes.getValue();
		device.doSuppliesNotification = FetchTypes.yes.getValue();
		device.doCounterNotification = FetchTypes.yes.getValue();
		device.serviceGroupId = groupId;
		device.suppliesNotificationRecipientGroupId = groupId;
		device.counterNotificationRecipientGroupId = groupId;
		device.recordTimestamp = new Timestamp(System.currentTimeMillis());
		// Must come before the printDevice fields below are set.
		device.initPrintDevice();
		// For example, "dev-1" gets serial "SN-dev-1", as the widget message in AmqManagerTest
		// expects.
		device.printDevice.serialNo = "SN-" + deviceId;

		PrintCounter counter = new PrintCounter();
		counter.counterType = CounterTypes.ReadOut.getValue();
		counter.total = 1500;
		counter.totalMono = 1200;
		counter.totalColor = 300;
		counter.counterDate = new Timestamp(System.currentTimeMillis());
		counter.updateCheckDate();
		device.printDevice.counters.add(counter);

		Toner toner = new Toner(device, agentId);
		toner.tonerIndex = 1;
		toner.tonerDescription = "Black Toner";
		toner.tonerMaxLevel = 100;
		device.printDevice.toners.add(toner);
		TonerLevel level = new TonerLevel(agentId);
		// 12 of a maximum of 100.
		level.tonerLevel = 12;
		level.tonerMaxLevel = 100;
		level.tonerLevelDate = new Timestamp(System.currentTimeMillis());
		toner.tonerLevels.add(level);

		DeviceAlert alert = new DeviceAlert(device);
		alert.alertCode = 8;
		alert.alertDescription = "Paper jam";
		device.printDevice.alerts.add(alert);

		// Added last, so the device goes in with its counter, toner and alert already attached.
		agent.getDeviceHandler().addDevice(device);
		return device;
	}
}
