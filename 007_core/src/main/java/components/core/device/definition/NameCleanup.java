/*
 * Rewrites device names by running them through an ordered list of regex rules read from XML, then
 * passing the result through StringUtils.cleanMibString. A rule may be limited to one manufacturer
 * or brand and may change case. It then either replaces text when the whole name matches, or, for
 * matchAll, keeps only the pattern hits when it does not. Later rules see the output of earlier
 * ones. The rule list is reloaded only when its file is newer than at the last load.
 */
package components.core.device.definition;

import components.base.mapper.XMLMapper;
import components.base.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
public class NameCleanup {
	@XmlTransient
	protected long lastFileMod = 0;
	@XmlElement(name = "cleanupPattern")
	protected List<CleanupPattern> cleanupList = new ArrayList<CleanupPattern>();

	public String clean(String name, String manufacturer, String preferredBrands) {
		String cleaned = name;
		for (CleanupPattern c : cleanupList) {
			// A rule is skipped only when its filter is set, the caller's value is non-empty, and
			// they differ. Manufacturer is compared case-insensitively for equality; brand is
			// checked by containment, so brand "XY" passes for preferredBrands "ab,xy".
			if ((!StringUtils.isNullOrEmpty(c.manufacturer) && !StringUtils.isNullOrEmpty(manufacturer) && !c.manufacturer.toUpperCase().equals(manufacturer.toUpperCase())) ||
				(!StringUtils.isNullOrEmpty(c.preferredBrand) && !StringUtils.isNullOrEmpty(preferredBrands) && !preferredBrands.toUpperCase().contains(c.preferredBrand.toUpperCase()))) continue;

			// Fallunterscheidung
			switch(c.caseHandling) {
				// The case change stays in effect for all following rules, and it happens before
				// matching, so patterns must be written for the changed case.
				case lowerCase: cleaned = cleaned.toLowerCase(); break;
				case upperCase: cleaned = cleaned.toUpperCase(); break;
			}

			// Was matched
			String match = StringUtils.isNullOrEmpty(c.match) ? c.pattern : c.match;
			// String.matches must cover the whole name; when no separate match expression is
			// given, the replace pattern itself is used.
			if (cleaned.matches(match)) {
				// Was soll gemacht werden, wenn passt
				switch(c.function) {
					case replaceAll: cleaned = cleaned.replaceAll(c.pattern, c.value); break;
					case replaceFirst: cleaned = cleaned.replaceFirst(c.pattern, c.value); break;
					// replaceFull ends the loop at once, so later rules and cleanMibString are not
					// applied to this value.
					case replaceFull: cleaned = c.value; return cleaned;
				}
			} else {
				// Was soll gemacht werden, wenn nicht passt
				switch (c.function) {
					case matchAll:
						Pattern pattern = Pattern.compile(c.pattern);
						Matcher matcher = pattern.matcher(cleaned);
						// matchAll concatenates every hit, e.g. pattern "\d+" on "ab12cd34" gives
						// "1234"; with no hit the name stays unchanged.
						if (matcher.find()) {
							cleaned = "";
							do {
								cleaned += matcher.group();
							} while (matcher.find());
						}
						break;
				}
			}
		}
		cleaned = StringUtils.cleanMibString(cleaned);
		return cleaned;
	}

	public String clean(String name) {
		return clean(name, null, null);
	}

	public String clean(String name, String manufacturer) {
		return clean(name, manufacturer, null);
	}

	protected static <T> T loadDefinition(String path, Class<T> cls) throws XMLStreamException, IOException {
		T cleaner = XMLMapper.fromXMLFile(path, cls);
		if (cleaner != null) {
			File cf = new File(path);
			if (cf.exists()) {
				((NameCleanup)cleaner).lastFileMod = cf.lastModified();
			}
		}
		return cleaner;
	}

	public <T> T getNewestDefinition(String path, Class<T> cls) throws XMLStreamException, IOException {
		File cf = new File(path);
		// Reloads only for an existing file with a strictly later timestamp; otherwise the current
		// instance is returned as is.
		if ((cf.exists()) && (this.lastFileMod < cf.lastModified())) {
			return loadDefinition(path, cls);
		}
		return (T)this;
	}

	public void saveDefinition(String path) throws XMLStreamException, IOException {
		XMLMapper.toXMLFile(this, path);
	}
}
