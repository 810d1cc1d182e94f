/*
 * Tests a Toner's supply checks against the system default thresholds: the low and empty flags,
 * recognising a replaced supply, and holding back readings that do not fit the page count.
 * Readings are built by a helper from a percent and a life count. Flags set by one check are read
 * by the next, so each test reuses one Toner across its steps.
 */
package components.core.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.agent.TestAgent;
import components.base.log.LogManager;
import components.common.enums.FillingTypes;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.core.handler.LogHandler;

import java.nio.file.Path;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TonerTest {

	@TempDir
	static Path base;

	static String agentId;
	static Logger log;

	@BeforeAll
	static void setUp() throws Exception {
		// an agent with its default SNMP settings (the system default thresholds)
		agentId = TestAgent.start(base).getAgentId();
		// This is the SNMP logger, which is handed to the level checks.
		log = LogHandler.getHandler(LogManager.logger).logSnmp;
	}

	static Toner supply(TonerTypes type, FillingTypes filling) {
		Toner toner = new Toner(null, agentId); // no device: the system default thresholds apply
		toner.tonerType = type.getValue();
		toner.tonerColor = TonerColors.black.getValue();
		toner.tonerFillingType = filling.getValue();
		return toner;
	}

	static TonerLevel level(int percent, long lifecount) {
		TonerLevel level = new TonerLevel(agentId);
		level.tonerPercentLevel = percent;
		level.levelLifecount = lifecount;
		return level;
	}

	@Test
	void lowAndEmptyFollowOrderAndChangeThresholds() throws Exception {
		Toner black = supply(TonerTypes.toner, FillingTypes.getsUsed); // order at 10%, empty at 3%
		// 8% is below the 10% order mark but above the 3% empty mark, so only low is set.
		black.checkTonerLevelLow(level(8, 0), log);
		black.checkTonerLevelEmpty(level(8, 0), log);
		assertTrue(black.isTonerLevelLow);
		assertFalse(black.isTonerLevelEmpty);
		black.checkTonerLevelEmpty(level(2, 0), log);
		assertTrue(black.isTonerLevelEmpty);
		black.checkTonerLevelLow(level(-99999, 0), log); // unknown level keeps the flags
		assertTrue(black.isTonerLevelLow);
		// A known level above the order mark clears low again.
		black.checkTonerLevelLow(level(50, 0), log);
		assertFalse(black.isTonerLevelLow);

		Toner waste = supply(TonerTypes.wasteToner, FillingTypes.getsFilled); // order at 90% full, empty at 99%
		waste.checkTonerLevelLow(level(95, 0), log);
		waste.checkTonerLevelEmpty(level(95, 0), log);
		assertTrue(waste.isTonerLevelLow);
		assertFalse(waste.isTonerLevelEmpty);
		// 92% full is past the 90% order mark, so the pack check reports low.
		assertTrue(waste.checkTonerPackLevelLow(level(92, 0)));
	}

	@Test
	void changeIsARiseFromBelowTheCeiling() throws Exception {
		Toner black = supply(TonerTypes.toner, FillingTypes.getsUsed);
		// The arguments are the new level, then the last; a jump from 10 to 95 is a replacement.
		assertTrue(black.thisTonerChanged(level(95, 0), level(10, 0)));
		assertFalse(black.thisTonerChanged(level(95, 0), level(75, 0))); // above the 70% ceiling
		assertFalse(black.thisTonerChanged(level(40, 0), level(10, 0))); // rise below 50%
		black.checkTonerChanged(level(95, 0), level(10, 0));
		assertTrue(black.isTonerChanged);

		Toner waste = supply(TonerTypes.wasteToner, FillingTypes.getsFilled); // emptied waste box
		// A waste box counts as changed when its fill drops, here from 95 to 5.
		assertTrue(waste.thisTonerChanged(level(5, 0), level(95, 0)));
		assertFalse(waste.thisTonerChanged(level(95, 0), level(5, 0)));
	}

	@Test
	void inconsistentLevelsAreHeldBackUntilRepeated() throws Exception {
		Toner black = supply(TonerTypes.toner, FillingTypes.getsUsed);
		TonerLevel last = level(80, 1000);

		assertTrue(black.checkTonerLevelConsistence(null, level(60, 1010), last, false, null, false)); // 20% drop is allowed
		assertTrue(black.checkTonerLevelConsistence(null, level(20, 5000), last, false, null, false)); // over many pages

		TonerLevel drop = level(20, 1010);
		// A 60-point drop over only 10 pages is rejected and kept as the pending decrease, and the
		// supply is marked invalid.
		assertFalse(black.checkTonerLevelConsistence(null, drop, last, false, null, false));
		assertSame(drop, black.lastIncLevelDecrease);
		assertTrue(black.isTonerLevelInvalid);
		assertTrue(black.checkTonerLevelConsistence(null, drop, last, true, null, false)); // forced
		// Forcing takes the reading and clears the pending decrease.
		assertNull(black.lastIncLevelDecrease);

		TonerLevel rise = level(60, 1010);
		last = level(30, 1000);
		// The same rising reading is rejected five times in a row and kept as the pending
		// increase.
		for (int i = 1; i <= 5; i++) {
			assertFalse(black.checkTonerLevelConsistence(null, rise, last, false, null, false));
		}
		assertSame(rise, black.lastIncLevelIncrease);
		assertTrue(black.checkTonerLevelConsistence(null, rise, last, false, null, false)); // the 6th in a row is taken
		// Taking the reading resets the count of inconsistent readings.
		assertEquals(0, black.inconsistensCount);
	}
}
