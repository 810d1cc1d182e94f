package components.core.device;

import static org.junit.jupiter.api.Assertions.assertEquals;

import components.agent.TestAgent;
import components.common.enums.FillingTypes;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.TonerUnitTypes;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TonerLevelTest {

	@TempDir
	static Path base;

	static String agentId;

	@BeforeAll
	static void setUp() throws Exception {
		// an agent with its default SNMP settings (the levels -2 and -3 stand for)
		agentId = TestAgent.start(base).getAgentId();
	}

	static Toner supply(TonerTypes type, FillingTypes filling, TonerUnitTypes unit) {
		Toner toner = new Toner(null, agentId);
		toner.nullPart = true; // no supply part: nothing to interpolate
		toner.tonerType = type.getValue();
		toner.tonerColor = TonerColors.black.getValue();
		toner.tonerFillingType = filling.getValue();
		toner.tonerUnitType = unit.getValue();
		return toner;
	}

	/**
	 * This runs calcTonerLevel on a fresh level and returns the percent it derives.
	 */
	static int percent(Toner toner, DeviceDefinition def, int max, int level) throws Exception {
		TonerLevel l = new TonerLevel(agentId);
		l.tonerMaxLevel = max;
		l.tonerLevel = level;
		l.calcTonerLevel(def, toner);
		return l.tonerPercentLevel;
	}

	@Test
	void percentFromMaxLevelAndUnit() throws Exception {
		DeviceDefinition def = new DeviceDefinition();
		Toner grams = supply(TonerTypes.toner, FillingTypes.getsUsed, TonerUnitTypes.tenthsOfGrams);
		// 300 of 600 tenths of grams is 50%.
		assertEquals(50, percent(grams, def, 600, 300));
		// -99999 marks an unread level and passes through unchanged.
		assertEquals(-99999, percent(grams, def, 600, -99999)); // not read

		Toner percent = supply(TonerTypes.toner, FillingTypes.getsUsed, TonerUnitTypes.percent);
		assertEquals(80, percent(percent, def, -2, 80)); // no max level: the level is the percent

		// a waste box reports its room left; the percent is how full it is
		Toner waste = supply(TonerTypes.wasteToner, FillingTypes.getsFilled, TonerUnitTypes.tenthsOfGrams);
		// 150 left of 200 means 50 filled, which is 25%.
		assertEquals(25, percent(waste, def, 200, 150));

		// Without a unit no percent can be derived, so the result is -99999.
		assertEquals(-99999, percent(supply(TonerTypes.toner, FillingTypes.getsUsed, TonerUnitTypes.unset), def, 600, 300));
	}

	@Test
	void negativeLevelsTranslateByDefinitionOrSettings() throws Exception {
		DeviceDefinition def = new DeviceDefinition();
		// The model definition sets only the value for -1; -2 and -3 fall back to the agent's SNMP
		// settings.
		def.tonerLevelMinus1 = "7";
		Toner toner = supply(TonerTypes.toner, FillingTypes.getsUsed, TonerUnitTypes.tenthsOfGrams);

		assertEquals(90, percent(toner, def, 600, -3));      // "some remaining": SnmpConfig levelMinus3
		assertEquals(-99999, percent(toner, def, 600, -2));  // "unknown": SnmpConfig levelMinus2
		assertEquals(7, percent(toner, def, 600, -1));       // "other": the model definition's value

		Toner waste = supply(TonerTypes.wasteToner, FillingTypes.getsFilled, TonerUnitTypes.tenthsOfGrams);
		assertEquals(10, percent(waste, def, 200, -3));      // 90 left is 10 full
	}

	@Test
	void usedPagesCountDownFromThePartsReach() throws Exception {
		// a drum that reports only its used impressions; its part reaches 10000 pages
		Toner drum = supply(TonerTypes.opc, FillingTypes.getsUsed, TonerUnitTypes.impressions);
		SupplyPart part = new SupplyPart();
		part.supplyPagesReach = 10000;
		drum.setPart(part);
		// A max level of -2 leaves the part's reach as the scale: 10000 - 3000 = 7000 left, which
		// is 70%.
		assertEquals(70, percent(drum, new DeviceDefinition(), -2, 3000));
	}
}
