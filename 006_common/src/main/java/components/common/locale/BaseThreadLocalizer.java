package components.common.locale;

// Holds the language of the current thread (request or worker); "en" unless set
public class BaseThreadLocalizer {

	private static final ThreadLocal<String> localeString = ThreadLocal.withInitial(() -> "en");

	public static String getLocaleString() {
		return localeString.get();
	}

	public static void setLocaleString(String locale) {
		localeString.set(locale == null || locale.isEmpty() ? "en" : locale.toLowerCase());
	}

	// true if the thread's language is German
	public static boolean isGerman() {
		return getLocaleString().startsWith("de");
	}
}
