/*
 * Sets the current thread's locale to "en" or "de" from a language tag or request, and falls back
 * to "en" otherwise.
 */
package components.core.backend;

import components.base.utils.StringUtils;
import components.common.locale.ThreadLocalizer;

import javax.servlet.http.HttpServletRequest;

public class BackendLocalization {

	public static void setupLocale(String locale) {

		if (StringUtils.isNullOrEmpty(locale)) {
			setupDefaultLocale();
		} else {
			locale = locale.toLowerCase();
			// "de-AT" keeps the two-letter prefix "de". A tag like "deu-x" sets the default here
			// and again below, since it is not "en" or "de".
			if (locale.contains("-")) {
				String[] split = locale.split("-");
				if (split.length > 1) {
					if (split[0].length() == 2) {
						locale = split[0];
					} else {
						setupDefaultLocale();
					}
				}
			}
			if (!(locale.equals("en") || locale.equals("de"))) {
				setupDefaultLocale();
			} else {
				ThreadLocalizer.setLocaleString(locale);
			}
		}
	}

	public static void setupLocale(HttpServletRequest req) {
		String locale = req.getLocale().getLanguage();
		setupLocale(locale);
	}

	public static void setupDefaultLocale() {
		ThreadLocalizer.setLocaleString("en");
	}
}
