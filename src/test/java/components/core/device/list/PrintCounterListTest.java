/*
 * Feeds two read-out counters to a PrintCounterList and checks the period sum, which starts at the
 * first reading and adds up the differences after it.
 */
package components.core.device.list;

import static org.junit.jupiter.api.Assertions.assertEquals;

import components.agent.TestAgent;
import components.core.device.PrintCounter;
import components.core.device.enums.CounterTypes;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrintCounterListTest {

	@TempDir
	static Path base;

	@BeforeAll
	static void setUp() throws Exception {
		TestAgent.start(base);
	}

	/**
	 * Only the life count and the color total are set, so every other counter keeps its unread
	 * default.
	 */
	static PrintCounter readOut(long lifeCount, long totalColor) {
		PrintCounter c = new PrintCounter();
		c.counterType = CounterTypes.ReadOut.getValue();
		c.lifeCount = lifeCount;
		c.totalColor = totalColor;
		return c;
	}

	@Test
	void periodSumCountsFromTheLastClearing() throws Exception {
		PrintCounterList counters = new PrintCounterList(null);

		counters.calculatePeriodSum(readOut(1000, 200)); // first read out starts the period
		assertEquals(0, counters.getPeriodSum().lifeCount);

		counters.calculatePeriodSum(readOut(1500, 150)); // the color counter was reset by the device
		PrintCounter sum = counters.getPeriodSum();
		// 1500 minus the 1000 of the first reading.
		assertEquals(500, sum.lifeCount);
		// 150 after 200 gives 0, not -50.
		assertEquals(0, sum.totalColor);
		assertEquals(-99999, sum.totalMono); // never read
	}
}
