/*
 * Maps supply type numbers 0 to 34 to constants with English and German labels, looked up by
 * number or by text. translateTypeString rewrites the German type words inside a free text into
 * lower-case English ones.
 */
package components.common.enums;

import components.common.locale.BaseThreadLocalizer;

import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Supply types of the Printer MIB (prtMarkerSuppliesType)
public enum TonerTypes {
	unset(0, "Unset", "Nicht gesetzt"),
	other(1, "Other", "Andere"),
	unknown(2, "Unknown", "Unbekannt"),
	toner(3, "Toner", "Toner"),
	wasteToner(4, "Waste Toner", "Resttonerbehälter"),
	ink(5, "Ink", "Tinte"),
	inkCartridge(6, "Ink Cartridge", "Tintenpatrone"),
	inkRibbon(7, "Ink Ribbon", "Farbband"),
	wasteInk(8, "Waste Ink", "Resttintenbehälter"),
	opc(9, "Drum", "Trommel"),
	developer(10, "Developer", "Entwickler"),
	fuserOil(11, "Fuser Oil", "Fixieröl"),
	solidWax(12, "Solid Wax", "Festwachs"),
	ribbonWax(13, "Ribbon Wax", "Wachsfarbband"),
	wasteWax(14, "Waste Wax", "Restwachsbehälter"),
	fuser(15, "Fuser", "Fixiereinheit"),
	coronaWire(16, "Corona Wire", "Koronadraht"),
	fuserOilWick(17, "Fuser Oil Wick", "Fixieröldocht"),
	cleanerUnit(18, "Cleaner Unit", "Reinigungseinheit"),
	fuserCleaningPad(19, "Fuser Cleaning Pad", "Fixierreinigungspad"),
	transferUnit(20, "Transfer Unit", "Transfereinheit"),
	tonerCartridge(21, "Toner Cartridge", "Tonerkartusche"),
	fuserOiler(22, "Fuser Oiler", "Fixierölgeber"),
	water(23, "Water", "Wasser"),
	wasteWater(24, "Waste Water", "Restwasserbehälter"),
	glueWaterAdditive(25, "Glue Water Additive", "Klebewasserzusatz"),
	wastePaper(26, "Waste Paper", "Papierabfallbehälter"),
	bindingSupply(27, "Binding Supply", "Bindematerial"),
	bandingSupply(28, "Banding Supply", "Banderolenmaterial"),
	stitchingWire(29, "Stitching Wire", "Heftdraht"),
	shrinkWrap(30, "Shrink Wrap", "Schrumpffolie"),
	paperWrap(31, "Paper Wrap", "Papierverpackung"),
	staples(32, "Staples", "Heftklammern"),
	inserts(33, "Inserts", "Einleger"),
	covers(34, "Covers", "Deckblätter");

	private final int value;
	private final String text;
	private final String textDE;

	private TonerTypes(int value, String text, String textDE) {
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

	public static TonerTypes get(int value) {
		for (TonerTypes t : values()) {
			if (t.value == value) {
				return t;
			}
		}
		// A number outside 0 to 34 gives unknown (2), not unset.
		return unknown;
	}

	// by name, English or German text or number
	public static TonerTypes get(String text) {
		for (TonerTypes t : values()) {
			if (t.name().equalsIgnoreCase(text) || t.text.equalsIgnoreCase(text) || t.textDE.equalsIgnoreCase(text)) {
				return t;
			}
		}
		// Text matches ignore case; "21" gives tonerCartridge, and null or other text gives
		// unknown.
		return text != null && text.trim().matches("-?\\d+") ? get(Integer.parseInt(text.trim())) : unknown;
	}

	// replaces the German supply type words of a text by the English ones (lower case), longest first
	public static String translateTypeString(String text) {
		if (text == null) {
			return null;
		}
		// values() returns a fresh array, so sorting it leaves the enum order as it is.
		TonerTypes[] types = values();
		// Longest German word first: Tintenpatrone must go before Tinte, or "Tintenpatrone" would
		// turn into "inknpatrone".
		Arrays.sort(types, Comparator.comparingInt((TonerTypes t) -> t.textDE.length()).reversed());
		for (TonerTypes t : types) {
			// Skips words that are the same apart from case, such as Toner, so "Toner" in the text
			// keeps its case.
			if (!t.textDE.equalsIgnoreCase(t.text)) {
				// The German word is also replaced inside longer words, since there are no word
				// bounds, and the English text is quoted so that it is inserted literally.
				text = Pattern.compile(Pattern.quote(t.textDE), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text)
						.replaceAll(Matcher.quoteReplacement(t.text.toLowerCase()));
			}
		}
		return text;
	}
}
