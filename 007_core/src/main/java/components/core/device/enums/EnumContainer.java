package components.core.device.enums;

import components.base.utils.StringUtils;
import components.common.locale.BaseThreadLocalizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The values of an enum as a list of records for the GUI; each value is written with its display
 * value in the locale of the thread (or the given one).
 */
public class EnumContainer {
	private final List<Object> enums;
	private final String locale;

	public EnumContainer(Enum<?>[] values) {
		this(values, null);
	}

	public EnumContainer(Enum<?>[] values, String locale) {
		this.enums = new ArrayList<Object>(Arrays.asList(values));
		this.locale = locale;
	}

	public List<Object> getEnums() {
		if (!StringUtils.isNullOrEmpty(locale)) {
			BaseThreadLocalizer.setLocaleString(locale);
		}
		return enums;
	}
}
