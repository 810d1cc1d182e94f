/*
 * Turns an arithmetic expression over SNMP OIDs into queued requests and later into one long
 * value. The constructor expands range shorthand, lets Calculator find the OIDs used as variables,
 * fills any "?" with the device's main index, registers each OID on the SnmpRequest and rewrites
 * the expression to use the filled names. After the request has run, fillResults must be called
 * before calcResult, which binds each fetched value into the parsed expression and evaluates it.
 */
package components.core.snmp;

import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.common.calculator.Calculator;
import components.core.device.NetworkDevice;
import components.core.handler.LogHandler;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OidRequestList extends ArrayList<OidRequestList.oidRelation> {
    /**
     * Matches a prefix ending in ".?" followed by "[start,end]", capturing the prefix and both
     * bounds.
     */
    private static Pattern rangePattern = Pattern.compile("([\\w\\.]+\\.\\?)\\[(\\d+),(\\d+)\\]");
    public NetworkDevice device = null;
    private Calculator parser = null;

    class oidRelation {
        String oid;
        String relation = "";
        SnmpPDU res;
    }

    public String buildOidRanges(String oid) {
        if (!oid.contains(".?"))
            return oid;
        Matcher matcher = rangePattern.matcher(oid);
        while (matcher.find()) {
            String range = "";
            for (int i = Integer.parseInt(matcher.group(2)); i <= Integer.parseInt(matcher.group(3)); i++) {
                if (range.length() > 0)
                    range += "+";
                range += matcher.group(1).replace("?", String.valueOf(i));
            }
            oid = oid.replaceAll(Pattern.quote(matcher.group()), range);
        }
        return oid;
    }

    public OidRequestList(NetworkDevice device, SnmpRequest request, String oid) {
        // A null or empty expression leaves the list empty with parser null; calcResult then
        // returns -99999 without touching the parser.
        if (StringUtils.isNullOrEmpty(oid))
            return;
        this.device = device;
        oid = buildOidRanges(oid);
        parser = new Calculator();
        parser.parse(oid, true);
        for (Object s : parser.getFoundVariables().keySet().toArray()) {
            oidRelation r = new oidRelation();
            r.oid = addFilledOID(device, request, s.toString());
            // The expression must use the filled OID so that the names bound in calcResult, which
            // are r.oid, match its variables.
            parser.replaceVar(s.toString(), r.oid);
            add(r);
        }
    }

    public void fillResults(SnmpResult result) {
        for (oidRelation r : this) {
            // Only exact OID matches are taken; relations without one keep a null res and are not
            // bound in calcResult.
            if (result.getResultList().containsKey(r.oid))
                r.res = result.getResultList().get(r.oid);
        }
    }

    public long calcResult() {
        boolean found = false;
        long value = 0;
        long result = -99999;
        for (oidRelation r : this) {
            if (r.res != null) {
                found = true;
                switch (r.res.getValueType()) {
                    case "COUNTER":
                        value = r.res.getValueAsLong();
                        break;
                    case "INTEGER":
                        value = r.res.getValueAsInt();
                        break;
                    case "STRING":
                        // For manufacturer "HP" in any letter case, a four-byte STRING value is
                        // read as a hex float and truncated, e.g. 12.9 gives 12; other STRING
                        // values use the integer reading.
                        if (device.manufacturer != null) {
                            if (device.manufacturer.toUpperCase().equals("HP")) {
                                if (r.res.is4BytesValue()) {
                                    value = (long) r.res.getHexValueAsFloat();
                                    break;
                                }
                            }
                        }
                        value = r.res.getValueAsInt();
                        break;
                    default:
                        value = r.res.getValueAsInt();
                        break;
                }
                LogHandler.getHandler(LogManager.logger).logSnmp.finer(String.format("CounterResult -> Found Counter: %s with value: %d", r.oid, value));
                if (value < 0)
                    value = 0;
                parser.addVariable(r.oid, value);
            }
        }
        if (found)
            result = parser.calculateLong();
        else
            result = -99999;
        LogHandler.getHandler(LogManager.logger).logSnmp.finer(String.format("TotalCounterResult -> %d", result));
        return result;
    }

    private String addFilledOID(NetworkDevice device, SnmpRequest request, String oid) {
        if (oid == null || oid.trim().equals(""))
            return "";
        String result = request.addOID2(oid.replace("?", String.valueOf(device.mainDeviceIndex)));
        return result;
    }
}
