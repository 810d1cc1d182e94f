/*
 * Plain data holder for a text cleanup rule: which operation to apply, case handling, and pattern,
 * match and value strings, with manufacturer, hardware-address and brand fields.
 */
package components.core.device.definition;

public class CleanupPattern {
    public enum cleanFunctions {replaceFull, replaceFirst, replaceAll, matchAll, matchFirst }
    public enum caseHandlings {none, upperCase, lowerCase }

    public cleanFunctions function;
    public caseHandlings caseHandling;

    public String pattern;
    public String match;
    public String value;

    /**
     * These fields carry no defaults and stay null unless set.
     */
    public String manufacturer;
    public String hwAddress;

    public String preferredBrand;
}
