/*
 * Widget statuses, each with a numeric code and a long and a short message in English and German.
 * get maps a stored code back to its status, and any unknown code gives none. The message getters
 * choose German when the language starts with "de" after trimming and lower-casing, and English
 * otherwise.
 */
package components.common.widget;

// Status of a supply shown in the supply widget, with its long and short message (English / German)
public enum SupplyWidgetStatus {
	none(0, "", "", "", ""),
	ordered(1, "The supply has been ordered.", "Ordered", "Das Verbrauchsmaterial wurde bestellt.", "Bestellt");

	private final int value;
	private final String messageLong;
	private final String messageShort;
	private final String messageLongDE;
	private final String messageShortDE;

	private SupplyWidgetStatus(int value, String messageLong, String messageShort, String messageLongDE, String messageShortDE) {
		this.value = value;
		this.messageLong = messageLong;
		this.messageShort = messageShort;
		this.messageLongDE = messageLongDE;
		this.messageShortDE = messageShortDE;
	}

	public int getValue() {
		return value;
	}

	public String getMessageLong(String language) {
		return isGerman(language) ? messageLongDE : messageLong;
	}

	public String getMessageShort(String language) {
		return isGerman(language) ? messageShortDE : messageShort;
	}

	public static SupplyWidgetStatus get(int value) {
		for (SupplyWidgetStatus s : values()) {
			if (s.value == value) {
				return s;
			}
		}
		return none;
	}

	/**
	 * E.g. " DE-at " selects German; null, "" or "en" select English.
	 */
	private static boolean isGerman(String language) {
		return language != null && language.trim().toLowerCase().startsWith("de");
	}
}
