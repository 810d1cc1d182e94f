/*
 * Groups dotted object-identifier strings as public constants, each named after a device vendor or
 * operating system. The class holds no state, so callers read the values statically.
 */
package components.core.snmp;

/**
 * Being final with only static constants, the class cannot be subclassed. No constructor is
 * declared, so Java supplies a public default one.
 */
public final class ObjectIds {
    public static final String WINDOWS = ".1.3.6.1.4.1.311.1";
    public static final String LINUX = ".1.3.6.1.4.1.9999999";
    public static final String EPSON = ".1.3.6.1.4.1.1248.1.1.2.1.3.5.69.69.80.83.50";
    public static final String HP = ".1.3.6.1.4.1.11.2.3.9.5";
    public static final String HPOfficeJet = ".1.3.6.1.4.1.29999.1";
    public static final String LEXMARK = ".1.3.6.1.4.1.641.52.711";
    public static final String CANON = ".1.3.6.1.4.1.1602.4.2";
    public static final String CANON_SCANNER = ".1.3.6.1.4.1.8072.3.2.10";
    public static final String RICOH = ".1.3.6.1.4.1.367.1.1";
    public static final String BROTHER = ".1.3.6.1.4.1.2435.2.3.9.1";
    public static final String SHARP = ".1.3.6.1.4.1.2385.3.1.158.1.4";
    /**
     * DEVELOP, OLLIVETTI and KONICA share the same leading arcs up to 18334 and differ only in
     * their trailing arcs.
     */
    public static final String DEVELOP = ".1.3.6.1.4.1.18334.1.2.1.2.1.123.3.11";
    public static final String OLLIVETTI = "1.3.6.1.4.1.18334.1.2.1.2.1.131.3.6";
    public static final String KONICA = ".1.3.6.1.4.1.18334.1.1.1.2.1.248.2.1";
    public static final String XEROX = ".1.3.6.1.4.1.253.8.62.1.37.2.3.1.1";
    public static final String KYOCERA_UTAX = ".1.3.6.1.4.1.1347.41";
}
