/*
 * Checks two statistics exports over the store of a freshly started agent with one printer. The
 * counter history export is rendered as CSV into memory and must have a header plus one row per
 * device, with the printed mono, color and total pages appearing in that column order. The toner
 * level history for a two-day window around now must list both the regular level and an
 * inconsistent reading.
 */
package components.agent.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.agent.TestAgent;
import components.agent.interfaces.IAgentHandlers;
import components.common.tplRenderer.RenderType;
import components.core.device.NetworkDevice;
import components.core.history.TonerLevelHistory;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.enums.CounterTypes;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CounterStatisticsTest {

	@TempDir
	Path base;

	@Test
	void counterHistoryReportRendersAPrintedPagesRowPerDevice() throws Exception {
		IAgentHandlers agent = TestAgent.start(base);
		NetworkDevice device = TestAgent.addPrinter(agent, "dev-1", "-1");
		// a later readout: 200 mono and 100 color pages printed since the first (1200/300)
		PrintCounter counter = new PrintCounter();
		counter.counterType = CounterTypes.ReadOut.getValue();
		counter.total = 1800;
		counter.totalMono = 1400;
		counter.totalColor = 400;
		// Dated a second ahead of now so it counts as the later readout.
		counter.counterDate = new Timestamp(System.currentTimeMillis() + 1000);
		counter.updateCheckDate();
		device.printDevice.counters.add(counter);
		agent.getStoreHandler().persistCounters(device);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new CounterStatistics(agent.getStoreHandler()).exportCounterHistory(null, 0, 0, null, null, false, "", out, "Counters", RenderType.csv);

		// Splitting on \r?\n handles either line ending; exactly a header and one data row are
		// expected for the single device.
		String[] lines = out.toString(StandardCharsets.UTF_8).trim().split("\r?\n");
		assertEquals(2, lines.length, out.toString(StandardCharsets.UTF_8));
		assertTrue(lines[0].contains("Serial no"), lines[0]);
		// Quotes are dropped and the row is split on semicolon, comma or tab, so the check holds
		// whichever separator the CSV renderer uses.
		List<String> row = Arrays.asList(lines[1].replace("\"", "").split("[;,\t]"));
		assertTrue(row.contains("SN-dev-1"), lines[1]);
		// 1400 − 1200 = 200 mono and 400 − 300 = 100 color, 300 pages together; indexOf gives each
		// value's column, and their order is checked.
		int mono = row.indexOf("200"), color = row.indexOf("100"), total = row.indexOf("300");
		assertTrue(mono >= 0 && mono < color && color < total, lines[1]);
	}

	@Test
	void tonerLevelHistoryOfAPeriodListsTheLevels() throws Exception {
		IAgentHandlers agent = TestAgent.start(base);
		NetworkDevice device = TestAgent.addPrinter(agent, "dev-1", "-1");
		Toner toner = device.printDevice.toners.get(0);
		toner.getPart(); // the supply part, as the SNMP core assigns it
		agent.getStoreHandler().persistToners(device);
		// an inconsistent reading is kept in inctonerlevels and listed too
		TonerLevel inconsistent = new TonerLevel(agent.getAgentId());
		inconsistent.tonerLevel = 80;
		inconsistent.tonerLevelDate = new Timestamp(System.currentTimeMillis());
		agent.getStoreHandler().persistTonerIncLevel(device, toner, inconsistent);
		Date now = new Date();
		// The window runs from 86 400 000 ms (one day) before now to one day after.
		List<TonerLevelHistory> levels = new TonerStatistics(agent.getStoreHandler()).getTonerLevelHistory(null, "dev-1", null, 0, 0,
				new Date(now.getTime() - 86_400_000), new Date(now.getTime() + 86_400_000), false, "");
		// Joining the sorted strings makes the check independent of the order in which the history
		// is returned.
		assertEquals("12 false, 80 true", levels.stream().map(l -> l.tonerLevel + " " + l.inconsistent).sorted().collect(Collectors.joining(", ")));
	}
}
