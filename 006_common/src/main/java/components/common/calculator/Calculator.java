/*
 * Evaluates a formula in two steps. parse splits it into tokens kept in the instance, and
 * calculate walks them by recursive descent: expression handles + and -, term handles * and /, and
 * factor handles signs, parentheses, numbers and variables. All three move the shared cursor pos.
 * Values given by addVariable survive a new parse, and parse must run before calculate.
 */
package components.common.calculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Evaluates counter formulas: numbers, variables (names such as "printerMono" or OIDs such as
 * ".1.3.6.1.2.1.43.10.2.1.4.1.1"), + - * / and parentheses. A variable without a value counts 0.
 */
public class Calculator {

	private List<String> tokens = new ArrayList<>();
	/**
	 * Insertion ordered, so names come in order of first appearance; the values are only 0.0
	 * placeholders.
	 */
	private Map<String, Double> foundVariables = new LinkedHashMap<>();
	private Map<String, Double> variables = new HashMap<>();
	private int pos;

	public void parse(String expression) {
		parse(expression, false);
	}

	// splits the formula into tokens; with findVariables its variable names are collected
	public void parse(String expression, boolean findVariables) {
		tokens = tokenize(expression == null ? "" : expression);
		foundVariables.clear();
		if (findVariables) {
			for (String t : tokens) {
				if (isVariable(t)) {
					foundVariables.put(t, 0.0);
				}
			}
		}
	}

	public Map<String, Double> getFoundVariables() {
		return foundVariables;
	}

	// renames a variable of the parsed formula
	public void replaceVar(String name, String newName) {
		tokens.replaceAll(t -> t.equals(name) ? newName : t);
		if (foundVariables.containsKey(name)) {
			foundVariables.put(newName, foundVariables.remove(name));
		}
	}

	public void addVariable(String name, double value) {
		variables.put(name, value);
	}

	public double calculate() {
		if (tokens.isEmpty()) {
			return 0;
		}
		pos = 0;
		double result = expression();
		// For "2 3" the walk stops after 2 with pos 1 of 2 tokens, so it throws on "3"; a null or
		// empty formula gives 0 above.
		if (pos < tokens.size()) {
			throw new IllegalArgumentException("Unexpected token in formula: " + tokens.get(pos));
		}
		return result;
	}

	public long calculateLong() {
		// Math.round rounds halves up: 2.5 gives 3 and -2.5 gives -2.
		return Math.round(calculate());
	}

	private double expression() {
		double value = term();
		while (pos < tokens.size() && (tokens.get(pos).equals("+") || tokens.get(pos).equals("-"))) {
			// The operator is consumed before its right operand is read, and the loop makes chains
			// left associative: 8-3-2 is (8-3)-2 = 3.
			value = tokens.get(pos++).equals("+") ? value + term() : value - term();
		}
		return value;
	}

	private double term() {
		double value = factor();
		while (pos < tokens.size() && (tokens.get(pos).equals("*") || tokens.get(pos).equals("/"))) {
			// Binds tighter than + and -: in 2+3*4, term returns 3*4 = 12 to expression, giving
			// 14; division by zero follows double rules.
			value = tokens.get(pos++).equals("*") ? value * factor() : value / factor();
		}
		return value;
	}

	private double factor() {
		if (pos >= tokens.size()) {
			throw new IllegalArgumentException("Formula ends unexpectedly");
		}
		String t = tokens.get(pos++);
		switch (t) {
			case "-":
				// Unary signs recurse, so -2*3 gets -2 from factor and -6 from term.
				return -factor();
			case "+":
				return factor();
			case "(":
				double value = expression();
				if (pos >= tokens.size() || !tokens.get(pos++).equals(")")) {
					throw new IllegalArgumentException("Missing ) in formula");
				}
				return value;
			default:
				if (isVariable(t)) {
					return variables.getOrDefault(t, 0.0);
				}
				return Double.parseDouble(t);
		}
	}

	// a number has digits and at most one dot; anything else made of name characters is a variable
	private static boolean isVariable(String t) {
		// A token such as "1." fails the number pattern and so reads as a variable worth 0.
		return !"+-*/()".contains(t) && !t.matches("\\d*\\.?\\d+");
	}

	private static List<String> tokenize(String s) {
		List<String> result = new ArrayList<>();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if ("+-*/()".indexOf(c) >= 0) {
				result.add(String.valueOf(c));
				i++;
			} else {
				int start = i;
				// Names and numbers run until whitespace or an operator, so "a-b" becomes three
				// tokens.
				while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && "+-*/()".indexOf(s.charAt(i)) < 0) {
					i++;
				}
				result.add(s.substring(start, i));
			}
		}
		return result;
	}
}
