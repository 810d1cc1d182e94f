/*
 * Resolves host strings to a textual IP address or, for IPv4 results, to a canonical host name,
 * tests strings for null or blank, and rewrites symbolic SNMP OID paths into dotted numeric form.
 * The methods keep no state and never call one another, so they can be used in any order and from
 * any thread. The OID conversion runs one working string through a long chain of literal
 * String.replace calls, so the order of those calls, not just the name-to-number pairs, decides
 * the output.
 */
package components.snmp;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Declares only static methods and no fields, so every call is independent of any earlier one.
 */
public final class SnmpUtils {

    /**
     * Returns the textual form of the first address that InetAddress.getByName gives for the
     * argument, which may be an IPv4 or IPv6 literal or a host name; an unresolvable name yields
     * null instead of an exception.
     */
    public static String getIPAddress(final String address) {
        // Starts as null so that the catch path falls through and returns null without a second
        // return statement.
        String result = null;
        try {
            // For a host name this can block on a DNS lookup; for an address literal the JDK only
            // parses the text. A null or empty argument resolves to the loopback address rather
            // than failing.
            final InetAddress addr = InetAddress.getByName(address);
            result = addr.getHostAddress();
        } catch (final UnknownHostException e) {
            // just return null
        }
        // Holds either the resolved address text or null from the failed lookup; callers must
        // check for null before use.
        return result;
    }

    /**
     * Resolves the argument and returns its canonical host name only when the first resolved
     * address is IPv4; an IPv6 result or an unknown host gives null.
     */
    public static String getHostname(final String address) {
        // Stays null for both the IPv6 case and the UnknownHostException case, so the caller can't
        // tell them apart from the result.
        String result = null;
        try {
            // getByName is the static method inherited from InetAddress, so calling it through
            // Inet4Address does not restrict the lookup to IPv4; the instanceof test below does
            // that filtering.
            final InetAddress addr = Inet4Address.getByName(address);
            // An IPv6 result skips this branch and leaves result null.
            if (addr instanceof Inet4Address) {
                // Performs a reverse lookup; when the name can't be found the JDK returns the
                // textual IP address instead, so a non-null result is not always a host name.
                result = addr.getCanonicalHostName();
            }
        } catch (final UnknownHostException e) {
            // just return null
        }
        // Null here means the lookup failed or the address was not IPv4.
        return result;
    }

    /**
     * Treats null, the empty string and strings made only of characters that trim removes as
     * empty; for example "  \t" gives true while " a " gives false.
     */
    public static boolean isNullOrEmpty(String string) {
        // Checked first so that the trim call below never runs on null.
        if (string == null) {
            return true;
        }
        // trim strips leading and trailing characters up to U+0020, covering spaces, tabs and line
        // breaks, so whitespace-only input counts as empty.
        if (string.trim().isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Converts a symbolic OID such as "system.sysName.0" into dotted numbers such as
     * ".1.3.6.1.2.1.1.5.0" in four stages: drop one leading dot, expand a known group prefix,
     * replace each known name with its number, then put a leading dot back. oid must not be null,
     * since the first startsWith would throw. Every replace is literal, case-sensitive and
     * substitutes all occurrences; names with no matching entry pass through unchanged, and an
     * already numeric OID only gains a leading dot if it lacked one.
     */
    public static String oidToNumber(String oid) {

        // Strings are immutable, so each step builds a new value in retVal and the caller's oid is
        // left as it was.
        String retVal = oid;

        // Strips just one leading dot so that the startsWith prefix checks below can match the
        // first name; the final step restores it, so ".system.sysUpTime.0" and
        // "system.sysUpTime.0" both come out as ".1.3.6.1.2.1.1.3.0".
        if (retVal.startsWith(".")) {
            retVal = retVal.substring(1);
        }
        // At most one of these prefix blocks takes effect: once a prefix is expanded the string
        // starts with "1.", which no other prefix matches. Note that replace swaps every
        // occurrence of the prefix text, not only the leading one.
        if (retVal.startsWith("private.")) {
            retVal = retVal.replace("private.", "1.3.6.1.4.");
        }
        if (retVal.startsWith("printmib.")) {
            retVal = retVal.replace("printmib.", "1.3.6.1.2.1.43.");
        }
        if (retVal.startsWith("host.")) {
            retVal = retVal.replace("host.", "1.3.6.1.2.1.25.");
        }
        // Example: "system.sysName.0" becomes "1.3.6.1.2.1.1.sysName.0" here, then the sysName
        // entry below turns it into "1.3.6.1.2.1.1.5.0", and the final step prefixes the dot.
        if (retVal.startsWith("system.")) {
            retVal = retVal.replace("system.", "1.3.6.1.2.1.1.");
        }
        if (retVal.startsWith("interfaces.")) {
            retVal = retVal.replace("interfaces.", "1.3.6.1.2.1.2.");
        }
        if (retVal.startsWith("ip.")) {
            retVal = retVal.replace("ip.", "1.3.6.1.2.1.4.");
        }

        // Expands the spelled-out top-level path one name at a time. Example:
        // "iso.org.dod.internet.private.enterprises.9.1" becomes "1.3.dod..." after the first two
        // lines and ends as "1.3.6.1.4.1.9.1", then ".1.3.6.1.4.1.9.1" once the leading dot is
        // added.
        retVal = retVal.replace("iso.", "1.");
        retVal = retVal.replace("org.", "3.");
        retVal = retVal.replace("dod.", "6.");
        retVal = retVal.replace("internet.", "1.");
        retVal = retVal.replace("private.", "4.");
        retVal = retVal.replace("enterprises.", "1.");

        // Matches the bare group name without a trailing dot, so the lone input "system" becomes
        // ".1.3.6.1.2.1.1"; because that result already starts with a dot, the final step adds
        // none. A leading "system." was expanded earlier and no longer contains this text.
        retVal = retVal.replace("system", ".1.3.6.1.2.1.1");
        // From here on most entries turn one name into the number of its position in the path; the
        // preceding group name has already been replaced, so only the member names remain.
        retVal = retVal.replace("sysDescr", "1");
        retVal = retVal.replace("sysObjectID", "2");
        retVal = retVal.replace("sysUpTime", "3");
        retVal = retVal.replace("sysContact", "4");
        retVal = retVal.replace("sysName", "5");
        retVal = retVal.replace("sysLocation", "6");
        retVal = retVal.replace("sysServices", "7");
        retVal = retVal.replace("sysORLastChange", "8");
        retVal = retVal.replace("sysORTable", "9");
        // Different names can yield the same digit (sysOREntry and sysORIndex both give 1), so the
        // numeric result can't be mapped back to names by digit alone.
        retVal = retVal.replace("sysOREntry", "1");
        retVal = retVal.replace("sysORIndex", "1");
        retVal = retVal.replace("sysORID", "2");
        retVal = retVal.replace("sysORDescr", "3");
        retVal = retVal.replace("sysORUpTime", "4");

        // Bare form of the host group name, handled like the bare "system" entry above.
        retVal = retVal.replace("host", ".1.3.6.1.2.1.25");
        // The dotted form matches only the group name followed directly by a dot, so it doesn't
        // touch the longer member names. Example: "host.hrSystem.hrSystemUptime.0" becomes
        // "1.3.6.1.2.1.25.hrSystem.hrSystemUptime.0", then "...25.1.hrSystemUptime.0" here, then
        // "...25.1.1.0" on the next line.
        retVal = retVal.replace("hrSystem.", "1.");
        retVal = retVal.replace("hrSystemUptime", "1");
        retVal = retVal.replace("hrSystemDate", "2");
        retVal = retVal.replace("hrSystemInitialLoadDevice", "3");
        retVal = retVal.replace("hrSystemInitialLoadParameters", "4");
        retVal = retVal.replace("hrSystemNumUsers", "5");
        retVal = retVal.replace("hrSystemProcesses", "6");
        retVal = retVal.replace("hrSystemMaxProcesses", "7");
        // Example trace: "host.hrStorage.hrStorageTable.hrStorageEntry.hrStorageUsed.3" becomes
        // "1.3.6.1.2.1.25.2.hrStorageTable..." here, then the table, entry and used entries below
        // give "1.3.6.1.2.1.25.2.3.1.6.3", returned as ".1.3.6.1.2.1.25.2.3.1.6.3".
        retVal = retVal.replace("hrStorage.", "2.");
        retVal = retVal.replace("hrStorageTypes", "1");
        retVal = retVal.replace("hrStorageOther", "1");
        // Must run before hrStorageRam on the next line: that name is a prefix of this one, and
        // the reverse order would turn "hrStorageRamDisk" into "2Disk". The same longer-name-first
        // rule applies whenever one name contains another.
        retVal = retVal.replace("hrStorageRamDisk", "8");
        retVal = retVal.replace("hrStorageRam", "2");
        retVal = retVal.replace("hrStorageVirtualMemory", "3");
        retVal = retVal.replace("hrStorageFixedDisk", "4");
        retVal = retVal.replace("hrStorageRemovableDisk", "5");
        retVal = retVal.replace("hrStorageFloppyDisk", "6");
        retVal = retVal.replace("hrStorageCompactDisc", "7");
        retVal = retVal.replace("hrStorageRamDisk ", "8");
        // Replacements are plain text, so a name contained inside a longer, not yet replaced name
        // would be altered too; adding a new entry needs a check of the names around it.
        retVal = retVal.replace("hrMemorySize", "2");
        retVal = retVal.replace("hrStorageTable", "3");
        retVal = retVal.replace("hrStorageEntry", "1");
        retVal = retVal.replace("hrStorageIndex", "1");
        retVal = retVal.replace("hrStorageType", "2");
        retVal = retVal.replace("hrStorageDescr", "3");
        retVal = retVal.replace("hrStorageAllocationUnits", "4");
        retVal = retVal.replace("hrStorageSize", "5");
        retVal = retVal.replace("hrStorageUsed", "6");
        retVal = retVal.replace("hrStorageAllocationFailures", "7");
        // Dotted group name, so it can't match the longer names such as hrDeviceTypes or
        // hrDeviceTable that begin the same way.
        retVal = retVal.replace("hrDevice.", "3.");
        retVal = retVal.replace("hrDeviceTypes", "1");
        retVal = retVal.replace("hrDeviceOther", "1");
        retVal = retVal.replace("hrDeviceUnknown", "2");
        retVal = retVal.replace("hrDeviceProcessor", "3");
        retVal = retVal.replace("hrDeviceNetwork", "4");
        retVal = retVal.replace("hrDevicePrinter", "5");
        retVal = retVal.replace("hrDeviceDiskStorage", "6");
        // Numbers are not limited to one digit; the dotted output simply carries "10" as one path
        // element.
        retVal = retVal.replace("hrDeviceVideo", "10");
        retVal = retVal.replace("hrDeviceAudio", "11");
        retVal = retVal.replace("hrDeviceCoprocessor", "12");
        retVal = retVal.replace("hrDeviceKeyboard", "13");
        retVal = retVal.replace("hrDeviceModem", "14");
        retVal = retVal.replace("hrDeviceParallelPort", "15");
        retVal = retVal.replace("hrDevicePointing", "16");
        retVal = retVal.replace("hrDeviceSerialPort", "17");
        retVal = retVal.replace("hrDeviceTape", "18");
        retVal = retVal.replace("hrDeviceClock", "19");
        retVal = retVal.replace("hrDeviceVolatileMemory", "20");
        retVal = retVal.replace("hrDeviceNonVolatileMemory", "21");
        // The table name is matched with its dot, so "hrDeviceTable." becomes "2." before the
        // entry and column names that follow it are replaced.
        retVal = retVal.replace("hrDeviceTable.", "2.");
        retVal = retVal.replace("hrDeviceEntry", "1");
        retVal = retVal.replace("hrDeviceIndex", "1");
        retVal = retVal.replace("hrDeviceType", "2");
        retVal = retVal.replace("hrDeviceDescr", "3");
        retVal = retVal.replace("hrDeviceID", "4");
        retVal = retVal.replace("hrDeviceStatus", "5");
        retVal = retVal.replace("hrDeviceErrors", "6");
        // Each table below follows the same pattern: the dotted table name becomes its number plus
        // a dot, then its entry and column names become single numbers.
        retVal = retVal.replace("hrProcessorTable.", "3.");
        retVal = retVal.replace("hrProcessorEntry", "1");
        retVal = retVal.replace("hrProcessorFrwID", "1");
        retVal = retVal.replace("hrProcessorLoad", "2");
        retVal = retVal.replace("hrNetworkTable.", "4.");
        retVal = retVal.replace("hrNetworkEntry", "1");
        retVal = retVal.replace("hrNetworkIfIndex", "1");
        retVal = retVal.replace("hrPrinterTable.", "5.");
        retVal = retVal.replace("hrPrinterEntry", "1");
        retVal = retVal.replace("hrPrinterStatus", "1");
        retVal = retVal.replace("hrPrinterDetectedErrorState", "2");
        retVal = retVal.replace("hrDiskStorageTable.", "6.");
        retVal = retVal.replace("hrDiskStorageEntry", "1");
        retVal = retVal.replace("hrDiskStorageAccess", "1");
        retVal = retVal.replace("hrDiskStorageMedia", "2");
        retVal = retVal.replace("hrDiskStorageRemoveble", "3");
        retVal = retVal.replace("hrDiskStorageCapacity", "4");
        retVal = retVal.replace("hrPartitionTable.", "7.");
        retVal = retVal.replace("hrPartitionEntry", "1");
        retVal = retVal.replace("hrPartitionIndex", "1");
        retVal = retVal.replace("hrPartitionLabel", "2");
        retVal = retVal.replace("hrPartitionID", "3");
        retVal = retVal.replace("hrPartitionSize", "4");
        retVal = retVal.replace("hrPartitionFSIndex", "5");
        retVal = retVal.replace("hrFSTable.", "8.");
        retVal = retVal.replace("hrFSEntry", "1");
        // Runs before the hrFSType entry further down, so "hrFSTypes." is consumed as a whole and
        // becomes "9.". Example: "hrFSTypes.hrFSNTFS" ends as "9.9".
        retVal = retVal.replace("hrFSTypes.", "9.");
        retVal = retVal.replace("hrFSOther", "1");
        retVal = retVal.replace("hrFSUnknown", "2");
        retVal = retVal.replace("hrFSBerkeleyFFS", "3");
        retVal = retVal.replace("hrFSSys5FS", "4");
        retVal = retVal.replace("hrFSFat", "5");
        retVal = retVal.replace("hrFSHPFS", "6");
        retVal = retVal.replace("hrFSHFS", "7");
        retVal = retVal.replace("hrFSMFS", "8");
        retVal = retVal.replace("hrFSNTFS", "9");
        retVal = retVal.replace("hrFSVNode", "10");
        retVal = retVal.replace("hrFSJournaled", "11");
        retVal = retVal.replace("hrFSiso9660", "12");
        retVal = retVal.replace("hrFSRockRidge", "13");
        retVal = retVal.replace("hrFSNFS", "14");
        retVal = retVal.replace("hrFSNetware", "15");
        retVal = retVal.replace("hrFSAFS", "16");
        retVal = retVal.replace("hrFSDFS", "17");
        retVal = retVal.replace("hrFSAppleshare", "18");
        retVal = retVal.replace("hrFSRFS", "19");
        retVal = retVal.replace("hrFSDGCFS", "20");
        retVal = retVal.replace("hrFSBFS", "21");
        // Column names of the file system table; none of them contains another name from this
        // list, so their relative order does not change the result.
        retVal = retVal.replace("hrFSIndex", "1");
        retVal = retVal.replace("hrFSMountPoint", "2");
        retVal = retVal.replace("hrFSRemoteMountPoint", "3");
        retVal = retVal.replace("hrFSType", "4");
        retVal = retVal.replace("hrFSAccess", "5");
        retVal = retVal.replace("hrFSBootable", "6");
        retVal = retVal.replace("hrFSStorageIndex", "7");
        retVal = retVal.replace("hrFSLastFullBackupDate", "8");
        retVal = retVal.replace("hrFSLastPartialBackupDate", "9");
        // "hrSWRun." needs the dot directly after the name, so it does not match inside
        // "hrSWRunPerf.", which gets its own entry further down.
        retVal = retVal.replace("hrSWRun.", "4.");
        retVal = retVal.replace("hrSWOSIndex", "1");
        retVal = retVal.replace("hrSWRunTable", "2");
        retVal = retVal.replace("hrSWRunEntry", "1");
        retVal = retVal.replace("hrSWRunIndex", "1");
        retVal = retVal.replace("hrSWRunName", "2");
        retVal = retVal.replace("hrSWRunID", "3");
        retVal = retVal.replace("hrSWRunPath", "4");
        retVal = retVal.replace("hrSWRunParameters", "5");
        retVal = retVal.replace("hrSWRunType", "6");
        retVal = retVal.replace("hrSWRunStatus", "7");
        retVal = retVal.replace("hrSWRunPerf.", "5.");
        retVal = retVal.replace("hrSWRunPerfTable", "1");
        retVal = retVal.replace("hrSWRunPerfEntry", "1");
        retVal = retVal.replace("hrSWRunPerfCPU", "1");
        retVal = retVal.replace("hrSWRunPerfMem", "2");
        // Same dotted-group pattern as above; the installed-software names that follow are all
        // longer and begin with "hrSWInstalled" plus a capital letter, so this dotted entry leaves
        // them alone.
        retVal = retVal.replace("hrSWInstalled.", "6.");
        retVal = retVal.replace("hrSWInstalledLastChange", "1");
        retVal = retVal.replace("hrSWInstalledLastUpdateTime", "2");
        retVal = retVal.replace("hrSWInstalledTable", "3");
        retVal = retVal.replace("hrSWInstalledEntry", "1");
        retVal = retVal.replace("hrSWInstalledIndex", "1");
        retVal = retVal.replace("hrSWInstalledName", "2");
        retVal = retVal.replace("hrSWInstalledID", "3");
        retVal = retVal.replace("hrSWInstalledType", "4");
        retVal = retVal.replace("hrSWInstalledDate", "5");

        // Bare form of the printer group name, handled like the bare "system" and "host" entries.
        retVal = retVal.replace("printmib", ".1.3.6.1.2.1.43");
        // As with the other dotted group names, "prtGeneral." does not match "prtGeneralTable" or
        // the other longer names starting with "prtGeneral".
        retVal = retVal.replace("prtGeneral.", "5.");
        retVal = retVal.replace("prtGeneralTable", "1");
        retVal = retVal.replace("prtGeneralEntry", "1");
        retVal = retVal.replace("prtGeneralConfigChanges", "1");
        retVal = retVal.replace("prtGeneralCurrentLocalization", "2");
        retVal = retVal.replace("prtGeneralReset", "3");
        // These two names are replaced only when followed by a dot, unlike their neighbours, so
        // without a trailing dot they pass through unchanged.
        retVal = retVal.replace("prtGeneralCurrentOperator.", "4.");
        retVal = retVal.replace("prtGeneralServicePerson.", "5.");
        retVal = retVal.replace("prtInputDefaultIndex", "6");
        retVal = retVal.replace("prtOutputDefaultIndex", "7");
        retVal = retVal.replace("prtMarkerDefaultIndex", "8");
        retVal = retVal.replace("prtMediaPathDefaultIndex", "9");
        retVal = retVal.replace("prtConsoleLocalization", "10");
        retVal = retVal.replace("prtConsoleNumberOfDisplayLines", "11");
        retVal = retVal.replace("prtConsoleNumberOfDisplayChars", "12");
        retVal = retVal.replace("prtConsoleDisable", "13");
        retVal = retVal.replace("prtAuxiliarySheetStartupPage", "14");
        retVal = retVal.replace("prtAuxiliarySheetBannerPage", "15");
        retVal = retVal.replace("prtGeneralPrinterName", "16");
        retVal = retVal.replace("prtGeneralSerialNumber", "17");
        retVal = retVal.replace("prtAlertCriticalEvents", "18");
        retVal = retVal.replace("prtAlertAllEvents ", "19");
        retVal = retVal.replace("prtCover.", "6.");
        retVal = retVal.replace("prtCoverTable", "1");
        retVal = retVal.replace("prtCoverEntry", "1");
        retVal = retVal.replace("prtCoverIndex", "1");
        retVal = retVal.replace("prtCoverDescription", "2");
        retVal = retVal.replace("prtCoverStatus", "3");
        retVal = retVal.replace("prtLocalization.", "7.");
        retVal = retVal.replace("prtLocalizationTable", "1");
        retVal = retVal.replace("prtLocalizationEntry", "1");
        retVal = retVal.replace("prtLocalizationIndex", "1");
        retVal = retVal.replace("prtLocalizationLanguage", "2");
        retVal = retVal.replace("prtLocalizationCountry", "3");
        retVal = retVal.replace("prtLocalizationCharacterSet", "4");
        retVal = retVal.replace("prtStorageRefTable", "2");
        retVal = retVal.replace("prtStorageRefEntry", "1");
        retVal = retVal.replace("prtStorageRefSeqNumber", "1");
        retVal = retVal.replace("prtStorageRefIndex", "2");
        retVal = retVal.replace("prtDeviceRefTable", "3");
        retVal = retVal.replace("prtDeviceRefEntry", "1");
        retVal = retVal.replace("prtDeviceRefSeqNumber", "1");
        retVal = retVal.replace("prtDeviceRefIndex", "2");
        // "prtInput." does not match names such as "prtInputTable", because a dot must follow
        // "prtInput" directly.
        retVal = retVal.replace("prtInput.", "8.");
        retVal = retVal.replace("prtInputTable", "2");
        retVal = retVal.replace("prtInputEntry", "1");
        retVal = retVal.replace("prtInputIndex", "1");
        retVal = retVal.replace("prtInputType", "2");
        retVal = retVal.replace("prtInputDimUnit", "3");
        retVal = retVal.replace("prtInputMediaDimFeedDirDeclared", "4");
        retVal = retVal.replace("prtInputMediaDimXFeedDirDeclared", "5");
        retVal = retVal.replace("prtInputMediaDimFeedDirChosen", "6");
        retVal = retVal.replace("prtInputMediaDimXFeedDirChosen", "7");
        retVal = retVal.replace("prtInputCapacityUnit", "8");
        retVal = retVal.replace("prtInputMaxCapacity", "9");
        // Like the device types above, these entries produce two-digit path elements.
        retVal = retVal.replace("prtInputCurrentLevel", "10");
        retVal = retVal.replace("prtInputStatus", "11");
        retVal = retVal.replace("prtInputMediaName", "12");
        retVal = retVal.replace("prtInputName", "13");
        retVal = retVal.replace("prtInputVendorName", "14");
        retVal = retVal.replace("prtInputModel", "15");
        retVal = retVal.replace("prtInputVersion", "16");
        retVal = retVal.replace("prtInputSerialNumber", "17");
        retVal = retVal.replace("prtInputDescription", "18");
        retVal = retVal.replace("prtInputSecurity", "19");
        retVal = retVal.replace("prtInputMediaWeight", "20");
        retVal = retVal.replace("prtInputMediaType", "21");
        retVal = retVal.replace("prtInputMediaColor", "22");
        retVal = retVal.replace("prtInputMediaFormParts", "23");
        retVal = retVal.replace("prtInputMediaLoadTimeout", "24");
        retVal = retVal.replace("prtInputNextIndex", "25");
        retVal = retVal.replace("prtOutput.", "9.");
        retVal = retVal.replace("prtOutputTable", "2");
        retVal = retVal.replace("prtOutputEntry", "1");
        retVal = retVal.replace("prtOutputIndex", "1");
        retVal = retVal.replace("prtOutputType", "2");
        retVal = retVal.replace("prtOutputCapacityUnit", "3");
        retVal = retVal.replace("prtOutputMaxCapacity", "4");
        retVal = retVal.replace("prtOutputRemainingCapacity", "5");
        retVal = retVal.replace("prtOutputStatus", "6");
        retVal = retVal.replace("prtOutputName", "7");
        retVal = retVal.replace("prtOutputVendorName", "8");
        retVal = retVal.replace("prtOutputModel", "9");
        retVal = retVal.replace("prtOutputVersion", "10");
        retVal = retVal.replace("prtOutputSerialNumber", "11");
        retVal = retVal.replace("prtOutputDescription", "12");
        retVal = retVal.replace("prtOutputSecurity", "13");
        retVal = retVal.replace("prtOutputDimUnit", "14");
        retVal = retVal.replace("prtOutputMaxDimFeedDir", "15");
        retVal = retVal.replace("prtOutputMaxDimXFeedDir", "16");
        retVal = retVal.replace("prtOutputMinDimFeedDir", "17");
        retVal = retVal.replace("prtOutputMinDimXFeedDir", "18");
        retVal = retVal.replace("prtOutputStackingOrder", "19");
        retVal = retVal.replace("prtOutputPageDeliveryOrientation", "20");
        retVal = retVal.replace("prtOutputBursting", "21");
        retVal = retVal.replace("prtOutputDecollating", "22");
        retVal = retVal.replace("prtOutputPageCollated", "23");
        retVal = retVal.replace("prtOutputOffsetStacking", "24");
        // "prtMarker." leaves "prtMarkerSupplies." and "prtMarkerColorant." untouched because the
        // dot must come right after "prtMarker"; those groups are expanded by their own entries.
        retVal = retVal.replace("prtMarker.", "10.");
        retVal = retVal.replace("prtMarkerTable", "2");
        retVal = retVal.replace("prtMarkerEntry", "1");
        retVal = retVal.replace("prtMarkerIndex", "1");
        retVal = retVal.replace("prtMarkerMarkTech", "2");
        retVal = retVal.replace("prtMarkerCounterUnit", "3");
        retVal = retVal.replace("prtMarkerLifeCount", "4");
        retVal = retVal.replace("prtMarkerPowerOnCount", "5");
        retVal = retVal.replace("prtMarkerProcessColorants", "6");
        retVal = retVal.replace("prtMarkerSpotColorants", "7");
        retVal = retVal.replace("prtMarkerAddressabilityUnit", "8");
        retVal = retVal.replace("prtMarkerAddressabilityFeedDir", "9");
        retVal = retVal.replace("prtMarkerAddressabilityXFeedDir", "10");
        retVal = retVal.replace("prtMarkerNorthMargin", "11");
        retVal = retVal.replace("prtMarkerSouthMargin", "12");
        retVal = retVal.replace("prtMarkerWestMargin", "13");
        retVal = retVal.replace("prtMarkerEastMargin", "14");
        retVal = retVal.replace("prtMarkerStatus", "15");
        retVal = retVal.replace("prtMarkerSupplies.", "11.");
        retVal = retVal.replace("prtMarkerSuppliesTable", "1");
        retVal = retVal.replace("prtMarkerSuppliesEntry", "1");
        retVal = retVal.replace("prtMarkerSuppliesIndex", "1");
        retVal = retVal.replace("prtMarkerSuppliesMarkerIndex", "2");
        retVal = retVal.replace("prtMarkerSuppliesColorantIndex", "3");
        retVal = retVal.replace("prtMarkerSuppliesClass", "4");
        retVal = retVal.replace("prtMarkerSuppliesType", "5");
        retVal = retVal.replace("prtMarkerSuppliesDescription", "6");
        retVal = retVal.replace("prtMarkerSuppliesSupplyUnit", "7");
        retVal = retVal.replace("prtMarkerSuppliesMaxCapacity", "8");
        retVal = retVal.replace("prtMarkerSuppliesLevel", "9");
        retVal = retVal.replace("prtMarkerColorant.", "12.");
        retVal = retVal.replace("prtMarkerColorantTable", "1");
        retVal = retVal.replace("prtMarkerColorantEntry", "1");
        retVal = retVal.replace("prtMarkerColorantIndex", "1");
        retVal = retVal.replace("prtMarkerColorantMarkerIndex", "2");
        retVal = retVal.replace("prtMarkerColorantRole", "3");
        retVal = retVal.replace("prtMarkerColorantValue", "4");
        retVal = retVal.replace("prtMarkerColorantTonality", "5");
        retVal = retVal.replace("prtMediaPath.", "13.");
        retVal = retVal.replace("prtMediaPathTable", "4");
        retVal = retVal.replace("prtMediaPathEntry", "1");
        retVal = retVal.replace("prtMediaPathIndex", "1");
        // Must precede "prtMediaPathMaxSpeed" two lines down, which is a prefix of this name; in
        // the opposite order this name would become "4PrintUnit".
        retVal = retVal.replace("prtMediaPathMaxSpeedPrintUnit", "2");
        retVal = retVal.replace("prtMediaPathMediaSizeUnit", "3");
        retVal = retVal.replace("prtMediaPathMaxSpeed", "4");
        retVal = retVal.replace("prtMediaPathMaxMediaFeedDir", "5");
        retVal = retVal.replace("prtMediaPathMaxMediaXFeedDir", "6");
        retVal = retVal.replace("prtMediaPathMinMediaFeedDir", "7");
        retVal = retVal.replace("prtMediaPathMinMediaXFeedDir", "8");
        retVal = retVal.replace("prtMediaPathType", "9");
        retVal = retVal.replace("prtMediaPathDescription", "10");
        retVal = retVal.replace("prtMediaPathStatus", "11");
        retVal = retVal.replace("prtChannel.", "14.");
        retVal = retVal.replace("prtChannelTable", "1");
        retVal = retVal.replace("prtChannelEntry", "1");
        retVal = retVal.replace("prtChannelIndex", "1");
        retVal = retVal.replace("prtChannelType", "2");
        retVal = retVal.replace("prtChannelProtocolVersion", "3");
        retVal = retVal.replace("prtChannelCurrentJobCntlLangIndex", "4");
        retVal = retVal.replace("prtChannelDefaultPageDescLangIndex", "5");
        retVal = retVal.replace("prtChannelState", "6");
        retVal = retVal.replace("prtChannelIfIndex", "7");
        retVal = retVal.replace("prtChannelStatus", "8");
        retVal = retVal.replace("prtChannelInformation", "9");
        retVal = retVal.replace("prtInterpreter.", "15.");
        retVal = retVal.replace("prtInterpreterTable", "1");
        retVal = retVal.replace("prtInterpreterEntry", "1");
        retVal = retVal.replace("prtInterpreterIndex", "1");
        retVal = retVal.replace("prtInterpreterLangFamily", "2");
        retVal = retVal.replace("prtInterpreterLangLevel", "3");
        retVal = retVal.replace("prtInterpreterLangVersion", "4");
        retVal = retVal.replace("prtInterpreterDescription", "5");
        retVal = retVal.replace("prtInterpreterVersion", "6");
        retVal = retVal.replace("prtInterpreterDefaultOrientation", "7");
        retVal = retVal.replace("prtInterpreterFeedAddressability", "8");
        retVal = retVal.replace("prtInterpreterXFeedAddressability", "9");
        retVal = retVal.replace("prtInterpreterDefaultCharSetIn", "10");
        retVal = retVal.replace("prtInterpreterDefaultCharSetOut", "11");
        retVal = retVal.replace("prtInterpreterTwoWay", "12");
        retVal = retVal.replace("prtConsoleDisplayBuffer.", "16.");
        retVal = retVal.replace("prtConsoleDisplayBufferTable", "5");
        retVal = retVal.replace("prtConsoleDisplayBufferEntry", "1");
        retVal = retVal.replace("prtConsoleDisplayBufferIndex", "1");
        retVal = retVal.replace("prtConsoleDisplayBufferText", "2");
        // The group name here is matched with its dot, while the table name on the next line is a
        // different, shorter spelling, so the two entries don't overlap.
        retVal = retVal.replace("prtConsoleLights.", "17.");
        retVal = retVal.replace("prtConsoleLightTable", "6");
        retVal = retVal.replace("prtConsoleLightEntry", "1");
        retVal = retVal.replace("prtConsoleLightIndex", "1");
        retVal = retVal.replace("prtConsoleOnTime", "2");
        retVal = retVal.replace("prtConsoleOffTime", "3");
        retVal = retVal.replace("prtConsoleColor", "4");
        retVal = retVal.replace("prtConsoleDescription", "5");
        // Replaced before the alert columns, so the dotted group name is gone before names such as
        // prtAlertTable are handled.
        retVal = retVal.replace("prtAlert.", "18.");
        retVal = retVal.replace("prtAlertTable", "1");
        retVal = retVal.replace("prtAlertEntry", "1");
        retVal = retVal.replace("prtAlertIndex", "1");
        retVal = retVal.replace("prtAlertSeverityLevel", "2");
        retVal = retVal.replace("prtAlertTrainingLevel", "3");
        // Runs before "prtAlertGroup", which is a prefix of this name; the reverse order would
        // give "4Index" instead of "5".
        retVal = retVal.replace("prtAlertGroupIndex", "5");
        retVal = retVal.replace("prtAlertGroup", "4");
        retVal = retVal.replace("prtAlertLocation", "6");
        retVal = retVal.replace("prtAlertCode", "7");
        retVal = retVal.replace("prtAlertDescription", "8");
        retVal = retVal.replace("prtAlertTime", "9");
        retVal = retVal.replace("prtAlertAllEvents", "19");
        retVal = retVal.replace("printerV1Alert", "2");
        // Same ordering rule: "printerV2AlertPrefix" contains "printerV2Alert", so it is replaced
        // first and becomes "0" instead of "1Prefix".
        retVal = retVal.replace("printerV2AlertPrefix", "0");
        retVal = retVal.replace("printerV2Alert", "1");
        // Conformance and group names follow; the dotted form keeps this entry from matching any
        // longer name that starts with "prtMIBConformance".
        retVal = retVal.replace("prtMIBConformance.", "2.");
        retVal = retVal.replace("prtMIBCompliance", "1");
        retVal = retVal.replace("prtMIBGroups", "2");
        retVal = retVal.replace("prtGeneralGroup", "1");
        retVal = retVal.replace("prtResponsiblePartyGroup", "2");
        retVal = retVal.replace("prtInputGroup", "3");
        retVal = retVal.replace("prtExtendedInputGroup", "4");
        retVal = retVal.replace("prtInputMediaGroup", "5");
        retVal = retVal.replace("prtOutputGroup", "6");
        retVal = retVal.replace("prtExtendedOutputGroup", "7");
        retVal = retVal.replace("prtOutputDimensionsGroup", "8");
        retVal = retVal.replace("prtOutputFeaturesGroup", "9");
        retVal = retVal.replace("prtMarkerGroup", "10");
        retVal = retVal.replace("prtMarkerSuppliesGroup", "11");
        retVal = retVal.replace("prtMarkerColorantGroup", "12");
        retVal = retVal.replace("prtMediaPathGroup", "13");
        retVal = retVal.replace("prtChannelGroup", "14");
        retVal = retVal.replace("prtInterpreterGroup", "15");
        retVal = retVal.replace("prtConsoleGroup", "16");
        retVal = retVal.replace("prtAlertTableGroup", "17");
        retVal = retVal.replace("prtAlertTimeGroup", "18");

        // Names used after an "interfaces." prefix, which the prefix step already expanded; the
        // extension table entries come before the plain if-table columns.
        retVal = retVal.replace("ifNumber", "1");
        retVal = retVal.replace("ifExtensions", "6");
        retVal = retVal.replace("ifExtnsTable", "1");
        retVal = retVal.replace("ifExtnsEntry", "1");
        retVal = retVal.replace("ifExtnsIfIndex", "1");
        retVal = retVal.replace("ifExtnsChipSet", "2");
        retVal = retVal.replace("ifExtnsRevWare", "3");
        retVal = retVal.replace("ifExtnsMulticastsTransmittedOks", "4");
        retVal = retVal.replace("ifExtnsBroadcastsTransmittedOks", "5");
        retVal = retVal.replace("ifExtnsMulticastsReceivedOks", "6");
        retVal = retVal.replace("ifExtnsBroadcastsReceivedOks", "7");
        retVal = retVal.replace("ifExtnsPromiscuous", "8");
        retVal = retVal.replace("ifExtnsTestTable", "2");
        retVal = retVal.replace("ifExtnsTestEntry", "1");
        retVal = retVal.replace("ifExtnsTestIfIndex", "1");
        retVal = retVal.replace("ifExtnsTestCommunity", "2");
        retVal = retVal.replace("ifExtnsTestRequestId", "3");
        retVal = retVal.replace("ifExtnsTestType", "4");
        retVal = retVal.replace("ifExtnsTestResult", "5");
        retVal = retVal.replace("ifExtnsTestCode", "6");
        // These two entries are not prefixed by "ifExtns"; they are replaced wherever the text
        // appears.
        retVal = retVal.replace("wellKnownTests", "4");
        retVal = retVal.replace("testFullDuplexLoopBack", "1");
        retVal = retVal.replace("ifExtnsRcvAddrTable", "3");
        retVal = retVal.replace("ifExtnsRcvAddrEntry", "1");
        retVal = retVal.replace("ifExtnsRcvAddrIfIndex", "1");
        retVal = retVal.replace("ifExtnsRcvAddress", "2");
        retVal = retVal.replace("ifExtnsRcvAddrStatus", "3");
        // Example: "interfaces.ifTable.ifEntry.ifOperStatus.2" becomes
        // "1.3.6.1.2.1.2.ifTable.ifEntry.ifOperStatus.2" after the prefix step, then "2", "1" and
        // "8" here, giving ".1.3.6.1.2.1.2.2.1.8.2".
        retVal = retVal.replace("ifTable", "2");
        retVal = retVal.replace("ifEntry", "1");
        retVal = retVal.replace("ifIndex", "1");
        retVal = retVal.replace("ifDescr", "2");
        retVal = retVal.replace("ifType", "3");
        retVal = retVal.replace("ifMtu", "4");
        retVal = retVal.replace("ifSpeed", "5");
        retVal = retVal.replace("ifPhysAddress", "6");
        retVal = retVal.replace("ifAdminStatus", "7");
        retVal = retVal.replace("ifOperStatus", "8");
        retVal = retVal.replace("ifLastChange", "9");
        retVal = retVal.replace("ifInOctets", "10");
        retVal = retVal.replace("ifInUcastPkts", "11");
        retVal = retVal.replace("ifInNUcastPkts", "12");
        retVal = retVal.replace("ifInDiscards", "13");
        retVal = retVal.replace("ifInErrors", "14");
        retVal = retVal.replace("ifInUnknownProtos", "15");
        retVal = retVal.replace("ifOutOctets", "16");
        retVal = retVal.replace("ifOutUcastPkts", "17");
        retVal = retVal.replace("ifOutNUcastPkts", "18");
        retVal = retVal.replace("ifOutDiscards", "19");
        retVal = retVal.replace("ifOutErrors", "20");
        retVal = retVal.replace("ifOutQLen", "21");
        retVal = retVal.replace("ifSpecific", "22");

        // The ip names are grouped by the number they produce, not by table; since each line is a
        // literal swap, this order only matters where one name contains another.
        retVal = retVal.replace("ipAddrEntry", "1");
        retVal = retVal.replace("ipAdEntAddr", "1");
        retVal = retVal.replace("ipForwarding", "1");

        retVal = retVal.replace("ipRouteEntry", "1");
        retVal = retVal.replace("ipRouteDest", "1");

        retVal = retVal.replace("ipNetToMediaEntry", "1");
        retVal = retVal.replace("ipNetToMediaIfIndex", "1");

        retVal = retVal.replace("ipAdEntIfIndex", "2");
        retVal = retVal.replace("ipDefaultTTL", "2");
        retVal = retVal.replace("ipRouteIfIndex", "2");
        retVal = retVal.replace("ipNetToMediaPhysAddress", "2");

        retVal = retVal.replace("ipInReceives", "3");
        retVal = retVal.replace("ipAdEntNetMask", "3");
        // Names ending in a digit are matched with that digit, so "ipRouteMetric1" through
        // "ipRouteMetric5" each map to their own number.
        retVal = retVal.replace("ipRouteMetric1", "3");
        retVal = retVal.replace("ipNetToMediaNetAddress", "3");

        retVal = retVal.replace("ipInHdrErrors", "4");
        retVal = retVal.replace("ipAdEntBcastAddr", "4");
        retVal = retVal.replace("ipRouteMetric2", "4");
        retVal = retVal.replace("ipNetToMediaType", "4");

        retVal = retVal.replace("ipInAddrErrors", "5");
        retVal = retVal.replace("ipAdEntReasmMaxSize", "5");
        retVal = retVal.replace("ipRouteMetric3", "5");

        retVal = retVal.replace("ipForwDatagrams", "6");
        retVal = retVal.replace("ipRouteMetric4", "6");

        retVal = retVal.replace("ipInUnknownProtos", "7");
        retVal = retVal.replace("ipRouteNextHop", "7");

        retVal = retVal.replace("ipInDiscards", "8");
        retVal = retVal.replace("ipRouteType", "8");

        retVal = retVal.replace("ipInDelivers", "9");
        retVal = retVal.replace("ipRouteProto", "9");

        retVal = retVal.replace("ipOutRequests", "10");
        retVal = retVal.replace("ipRouteAge", "10");

        retVal = retVal.replace("ipOutDiscards", "11");
        retVal = retVal.replace("ipRouteMask", "11");

        retVal = retVal.replace("ipOutNoRoutes", "12");
        retVal = retVal.replace("ipRouteMetric5", "12");

        retVal = retVal.replace("ipReasmTimeout", "13");
        retVal = retVal.replace("ipRouteInfo", "13");

        retVal = retVal.replace("ipReasmReqds", "14");

        retVal = retVal.replace("ipReasmOKs", "15");

        retVal = retVal.replace("ipReasmFails", "16");

        retVal = retVal.replace("ipFragOKs", "17");

        retVal = retVal.replace("ipFragFails", "18");

        retVal = retVal.replace("ipFragCreates", "19");

        retVal = retVal.replace("ipAddrTable", "20");

        // Example: "ip.ipRouteTable.ipRouteEntry.ipRouteNextHop" becomes
        // "1.3.6.1.2.1.4.ipRouteTable..." after the prefix step; the entry and next-hop lines
        // above give 1 and 7, and this line gives 21, so the result is ".1.3.6.1.2.1.4.21.1.7".
        retVal = retVal.replace("ipRouteTable", "21");

        retVal = retVal.replace("ipNetToMediaTable", "22");
        retVal = retVal.replace("ipRoutingDiscards", "23");

        // Adds the leading dot only when missing, so results that already begin with one, such as
        // the bare "system" case, don't get a double dot; every non-null input therefore comes
        // back starting with a dot.
        if (!retVal.startsWith(".")) {
            retVal = "." + retVal;
        }

        // Any name with no entry above is still present as text, so callers that need a purely
        // numeric OID must check the result.
        return retVal;
    }
}
