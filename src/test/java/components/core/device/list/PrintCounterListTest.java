package components.core.device.list;

import static org.junit.jupiter.api.Assertions.assertEquals;

import components.base.log.ILogHandler;
import components.base.log.LogManager;
import components.core.device.PrintCounter;
import components.core.device.enums.CounterTypes;

import java.lang.reflect.Proxy;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PrintCounterListTest {

	@BeforeAll
	static void setUp() {
		if (LogManager.logger == null) {
			LogManager.logger = (ILogHandler) Proxy.newProxyInstance(PrintCounterListTest.class.getClassLoader(), new Class<?>[] { ILogHandler.class },
					(p, m, a) -> m.getReturnType() == Logger.class ? Logger.getLogger("test") : null);
		}
	}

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
		assertEquals(500, sum.lifeCount);
		assertEquals(0, sum.totalColor);
		assertEquals(-99999, sum.totalMono); // never read
	}
}
