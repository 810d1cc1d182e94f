/*
 * Exercises the agent's notification and contingent tasks against one test agent with a printer
 * "dev-1" in a recipient group addressed to service@localhost. Each mail task is run and then
 * followed by MailOutQueue before the mailbox of an in-process GreenMail SMTP server, on a dynamic
 * loopback port, is read. Each mail check expects exactly one received message. The contingent
 * tests work on the printer's contract and counters, and the test that changes the contract
 * restores it.
 */
package components.agent.schedulers.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import components.agent.TestAgent;
import components.agent.interfaces.IAgentHandlers;
import components.agent.notifications.CounterClearingNotification;
import components.core.configuration.SmtpConfig;
import components.core.contacts.RecipientGroup;
import components.core.device.Contract;
import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.alerts.AlertHandlingEntry;
import components.core.device.alerts.AlertHandlingSet;
import components.common.scheduler.Task;

import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class NotificationTasksTest {

	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.createCopy("127.0.0.1").dynamicPort());

	@TempDir
	static Path base;

	static IAgentHandlers agent;
	static NetworkDevice device;

	@BeforeAll
	static void startAgent() throws Exception {
		agent = TestAgent.start(base);
		RecipientGroup group = TestAgent.addRecipientGroup(agent, "service@localhost");
		device = TestAgent.addPrinter(agent, "dev-1", group.groupId);
	}

	/**
	 * Points the agent's SMTP settings at GreenMail with the account it registers, runs the task
	 * and then the out queue, and returns the single mail, which must go to the group's address.
	 */
	MimeMessage runAndReceive(Task task) throws Exception {
		greenMail.setUser("agent@localhost", "agent", "secret");
		SmtpConfig smtp = agent.getConfigHandler().getSmtpConfig();
		smtp.setSmtpServer("127.0.0.1");
		smtp.setSmtpPort(greenMail.getSmtp().getPort());
		smtp.setSmtpUser("agent");
		smtp.setSmtpPasswd("secret");
		smtp.setSenderAddress("agent@localhost");
		task.runTask();
		new MailOutQueue(agent.getAgentId()).runTask();
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("service@localhost", received[0].getAllRecipients()[0].toString());
		return received[0];
	}

	/**
	 * Adds a default alert handling set whose entry makes a ticket for alert code 8 and marks the
	 * printer's first alert to notify. The mail must mention "Paper jam", and the alert must end
	 * up reported with its ticket created.
	 */
	@Test
	void alertNotificationIsMailed() throws Exception {
		// the default alert set makes a ticket of the alert, tracking marks it to notify
		AlertHandlingSet set = new AlertHandlingSet();
		set.setId = "0";
		set.setName = "Default";
		set.isDefault = true;
		AlertHandlingEntry entry = new AlertHandlingEntry();
		entry.alertCode = 8;
		entry.createTicket = true;
		set.add(entry);
		agent.getAlertHandler().getAlertHandlingSets().add(set);
		DeviceAlert alert = agent.getDeviceHandler().getDeviceById("dev-1").printDevice.alerts.get(0);
		alert.notifyAlert = true;

		MimeMessage mail = runAndReceive(new NotifyAlerts(agent.getAgentId()));
		assertTrue(GreenMailUtil.getBody(mail).contains("Paper jam"), GreenMailUtil.getBody(mail));
		assertTrue(alert.alertReported);
		assertTrue(alert.checkTicketCreated());
	}

	@Test
	void suppliesLevelNotificationIsMailed() throws Exception {
		MimeMessage mail = runAndReceive(new NotifySuppliesLevel(agent.getAgentId()));
		assertTrue(GreenMailUtil.getBody(mail).contains("Black Toner"), GreenMailUtil.getBody(mail));
	}

	@Test
	void counterNotificationIsMailed() throws Exception {
		MimeMessage mail = runAndReceive(new NotifyCounter(agent.getAgentId()));
		assertTrue(GreenMailUtil.getBody(mail).contains("SN-dev-1"), GreenMailUtil.getBody(mail));
	}

	/**
	 * The export gets the printer plus a bare NetworkDevice, and the serial must appear exactly
	 * once. Splitting with limit -1 keeps trailing empty parts, so a text with one match gives two
	 * parts and a count of 1, whether or not it ends on the match.
	 */
	@Test
	void counterClearingExportSkipsTheDevicesWithoutAPrintDevice() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new CounterClearingNotification(agent.getAgentId()).buildCsvExport(List.of(device, new NetworkDevice(agent.getAgentId())), out);
		assertEquals(1, out.toString().split("SN-dev-1", -1).length - 1, out.toString());
	}

	/**
	 * Sets a mono contingent, sums it from the highest counter, runs the clearing and expects a
	 * new contingent start total of 1500. The finally block resets the contingent to 0 for the
	 * other tests.
	 */
	@Test
	void contingentClearingStartsTheNextContingentAtTheLastCounter() throws Exception {
		device.printDevice.contract.contingentMono = 1000;
		try {
			device.printDevice.counters.calculateContingentSum(device.printDevice.counters.getMaxCounter());
			new ContingentClearing(agent.getAgentId()).runTask();
			assertEquals(1500, device.printDevice.counters.getContingentStart().total);
		} finally {
			device.printDevice.contract.contingentMono = 0;
		}
	}

	@Test
	void contingentIsLowOnceTheUseReachesItsThreshold() {
		// 5 % of a 10000 pages contingent left warns
		Contract contract = new Contract();
		contract.contingentMono = 10000;
		contract.contingentThresholdMono = 5;
		// Using 9600 of 10000 pages leaves 400, which is 4 % and at or below the 5 % threshold, so
		// the contingent is low; using 100 leaves 99 %, so it is not low. The color total far
		// below zero must not change either result.
		PrintCounter sum = new PrintCounter();
		sum.totalColor = -99999;
		sum.totalMono = 9600;
		assertTrue(contract.checkContingentLow(sum));
		sum.totalMono = 100;
		assertFalse(contract.checkContingentLow(sum));
	}
}
