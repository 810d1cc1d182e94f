/*
 * Parses a formula with two OID-style variables and one named variable, resolves the wildcard in
 * one variable, and sets values. The result traces as 100 + 2 * (10 - 1.5) - 0 = 117, so
 * multiplication binds before the additions.
 */
package components.common.calculator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CalculatorTest {

	@Test
	void formulaWithOidVariablesAndPrecedence() {
		Calculator calc = new Calculator();
		calc.parse(".1.3.6.1.4.1.1.? + 2 * (.1.3.6.1.4.1.2.? - 1.5) - printerMono", true);
		assertEquals(3, calc.getFoundVariables().size());
		calc.replaceVar(".1.3.6.1.4.1.1.?", ".1.3.6.1.4.1.1.1");
		calc.addVariable(".1.3.6.1.4.1.1.1", 100);
		calc.addVariable(".1.3.6.1.4.1.2.?", 10);
		assertEquals(117, calc.calculateLong()); // printerMono has no value: 0
	}
}
