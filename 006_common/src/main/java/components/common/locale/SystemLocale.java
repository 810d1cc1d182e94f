package components.common.locale;

import java.util.Locale;

// Language of the system the agent runs on (e.g. for the notification templates)
public class SystemLocale {

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}
}
