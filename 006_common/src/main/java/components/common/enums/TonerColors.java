package components.common.enums;

import components.common.locale.BaseThreadLocalizer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Supply colors, with their English and German words and the abbreviations devices report
public enum TonerColors {
	unset(-1, "#FFFFFF", "unset", "nicht gesetzt"),
	unknownColor(0, "#C0C0C0", "unknown", "unbekannt"),
	black(1, "#000000", "black", "schwarz", "bk", "k", "noir", "nero", "negro"),
	cyan(2, "#00FFFF", "cyan", "cyan", "c", "cyaan", "ciano"),
	magenta(3, "#FF00FF", "magenta", "magenta", "m"),
	yellow(4, "#FFFF00", "yellow", "gelb", "y", "jaune", "giallo", "amarillo"),
	lightCyan(5, "#E0FFFF", "light cyan", "hell cyan", "lc", "photo cyan", "hellcyan"),
	lightMagenta(6, "#FFC0FF", "light magenta", "hell magenta", "lm", "photo magenta", "hellmagenta"),
	photoBlack(7, "#202020", "photo black", "fotoschwarz", "pk", "pb"),
	matteBlack(8, "#303030", "matte black", "mattschwarz", "mk", "mb"),
	gray(9, "#808080", "gray", "grau", "grey"),
	lightGray(10, "#D3D3D3", "light gray", "hellgrau", "light grey"),
	red(11, "#FF0000", "red", "rot"),
	green(12, "#00FF00", "green", "grün"),
	blue(13, "#0000FF", "blue", "blau"),
	orange(14, "#FFA500", "orange", "orange"),
	violet(15, "#EE82EE", "violet", "violett"),
	white(16, "#F8F8F8", "white", "weiß", "weiss"),
	clear(17, "#F0F0F0", "clear", "transparent");

	private final int value;
	private final String webColor;
	private final String text;
	private final String textDE;
	private final String[] aliases;

	private TonerColors(int value, String webColor, String text, String textDE, String... aliases) {
		this.value = value;
		this.webColor = webColor;
		this.text = text;
		this.textDE = textDE;
		this.aliases = aliases;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name();
	}

	public String getWebColor() {
		return webColor;
	}

	public String getDisplayValue() {
		return BaseThreadLocalizer.isGerman() ? textDE : text;
	}

	public static TonerColors get(int value) {
		for (TonerColors c : values()) {
			if (c.value == value) {
				return c;
			}
		}
		return unknownColor;
	}

	// by name, English or German word or number; otherwise as read from a device text
	public static TonerColors get(String color) {
		if (color == null) {
			return unset;
		}
		String s = color.trim();
		for (TonerColors c : values()) {
			if (c.name().equalsIgnoreCase(s) || c.text.equalsIgnoreCase(s) || c.textDE.equalsIgnoreCase(s)) {
				return c;
			}
		}
		if (s.matches("-?\\d+")) {
			return get(Integer.parseInt(s));
		}
		return getFromText(s);
	}

	// color of a supply color text reported by a device, e.g. "Black", "photo cyan", "K"
	public static TonerColors getFromText(String color) {
		if (color == null) {
			return unknownColor;
		}
		String s = color.trim().toLowerCase();
		for (TonerColors c : values()) {
			if (c.value > 0 && (s.equals(c.text) || s.equals(c.textDE) || s.equals(c.name().toLowerCase()))) {
				return c;
			}
			for (String alias : c.aliases) {
				if (s.equals(alias)) {
					return c;
				}
			}
		}
		// longest word first, so that "light cyan" is found before "cyan"
		String found = null;
		TonerColors result = unknownColor;
		for (TonerColors c : values()) {
			if (c.value <= 0) {
				continue;
			}
			for (String word : c.words()) {
				if (word.length() > 2 && wordPattern(word).matcher(s).find() && (found == null || word.length() > found.length())) {
					found = word;
					result = c;
				}
			}
		}
		return result;
	}

	// replaces the German color words of a text by the English ones, longest first
	public static String translateColorString(String text) {
		if (text == null) {
			return null;
		}
		List<TonerColors> colors = new ArrayList<>(List.of(values()));
		colors.sort(Comparator.comparingInt((TonerColors c) -> c.textDE.length()).reversed());
		for (TonerColors c : colors) {
			if (c.value > 0 && !c.textDE.equals(c.text)) {
				text = wordPattern(c.textDE).matcher(text).replaceAll(Matcher.quoteReplacement(c.text));
			}
		}
		return text;
	}

	// German word (lower case) of the color with the given name
	public static String translateColorStringToGerman(String name) {
		TonerColors c = get(name);
		return c != null ? c.textDE : name == null ? null : name.toLowerCase();
	}

	// the word on its own, not as part of a longer word
	private static Pattern wordPattern(String word) {
		return Pattern.compile("(?<!\\p{L})" + Pattern.quote(word) + "(?!\\p{L})", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	private List<String> words() {
		List<String> words = new ArrayList<>(List.of(aliases));
		words.add(text);
		words.add(textDE);
		return words;
	}
}
