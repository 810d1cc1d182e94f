/*
 * Maps supply class numbers to constants with English and German labels, looked up by number or by
 * text.
 */
package components.common.enums;

import components.common.locale.BaseThreadLocalizer;

// Supply class of the Printer MIB (prtMarkerSuppliesClass): consumed or filled (waste) supplies
public enum FillingTypes {
	unset(0, "Unset", "Nicht gesetzt"),
	other(1, "Other", "Andere"),
	getsUsed(3, "Consumed", "Wird verbraucht"),
	getsFilled(4, "Filled", "Wird befüllt");

	private final int value;
	private final String text;
	private final String textDE;

	private FillingTypes(int value, String text, String textDE) {
		this.value = value;
		this.text = text;
		this.textDE = textDE;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name();
	}

	public String getDisplayValue() {
		return BaseThreadLocalizer.isGerman() ? textDE : text;
	}

	public static FillingTypes get(int value) {
		for (FillingTypes t : values()) {
			if (t.value == value) {
				return t;
			}
		}
		// A number without a constant, such as 2, gives unset.
		return unset;
	}

	// by name, English or German text or number
	public static FillingTypes get(String text) {
		for (FillingTypes t : values()) {
			if (t.name().equalsIgnoreCase(text) || t.text.equalsIgnoreCase(text) || t.textDE.equalsIgnoreCase(text)) {
				return t;
			}
		}
		// Text matches ignore case; failing those, " 4 " trims to 4 and gives getsFilled, while
		// null or other text gives unset.
		return text != null && text.trim().matches("-?\\d+") ? get(Integer.parseInt(text.trim())) : unset;
	}
}
