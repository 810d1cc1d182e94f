/*
 * Finds and caches, for each device, the SNMP table indexes that fill the #1..#6 placeholders in
 * counter OIDs. getCounterIndex picks one of four routes. It returns an empty instance when no
 * index OIDs are configured, returns the device's in-memory instance when one is set, uses mode 1
 * when both range bounds are set, and otherwise uses mode 2. Mode 1 probes a numeric range with
 * GETs, and mode 2 walks a type column and an index column. Each mode loads the device's ".ctx"
 * XML file from the configured cache path, probes only the slots still at -2, and saves again when
 * it probed anything. prepareOid then substitutes the slots into OIDs, validateCtx limits how long
 * an instance may be used, and resetCtx marks every slot unresolved so the next lookup probes
 * again.
 */
package components.core.device.definition;

import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.snmp.SnmpAPI;
import components.snmp.SnmpException;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

/**
 * JAXB maps the public fields by default, so the public fields below are what XMLMapper writes to
 * and reads from the ".ctx" file; the static pattern is not stored.
 */
@XmlRootElement
public class CounterIndex {
    private static Pattern        indexPattern = Pattern.compile("^.*\\.(.*$)");
    public String                 deviceId;
    /**
     * Mode 2 is set only on instances that getCounterIndexMode2 creates; no shown method reads
     * this field.
     */
    public int                    mode         = 1;
    /**
     * Each slot is -2 while not yet probed, -1 once probed without a match, and 0 or more once
     * resolved. The modes probe only slots at -2, and prepareOid writes 0 for any negative slot.
     */
    public int                    counterIndex1   = -2;
    public int                    counterIndex2   = -2;
    public int                    counterIndex3   = -2;
    public int                    counterIndex4   = -2;
    public int                    counterIndex5   = -2;
    public int                    counterIndex6   = -2;

    /**
     * The four uses flags are set only by getCounterIndexMode2, and only in a call that probed at
     * least one slot. validateCtx reads them to decide which counter totals can invalidate the
     * cache.
     */
    public boolean                usesPrinterIndex = false;
    public boolean                usesFaxIndex     = false;
    public boolean                usesCopierIndex  = false;
    public boolean                usesScannerIndex = false;
    /**
     * validateCtx increments the count on every call. With the default maximum of 15, calls 1 to
     * 15 can pass and the 16th fails, until resetCtx sets the count back to 0.
     */
    public int                    ctxUsageCount    = 0;
    public int                    ctxMaxUsageCount = 15;

    /**
     * Writes nothing when the device id is null or empty, so such devices are re-probed on every
     * lookup that reaches a mode method.
     */
    private void save(final String path, final String deviceId) throws XMLStreamException, IOException {
        if(!StringUtils.isNullOrEmpty(deviceId)) {
            // The file name is the device id plus ".ctx", the same name load reads, so save and
            // load must build the path the same way.
            File ctxFile = new File(path + '/' + deviceId + ".ctx");
            XMLMapper.toXMLFile(this, ctxFile.getAbsolutePath());
        }
    }

    /**
     * Returns null in three cases: no device id, no file, or a file that fails to parse. Callers
     * treat null as "start fresh", build a new instance and save it under the same name.
     */
    private static CounterIndex load(final String path, final NetworkDevice device) throws XMLStreamException, IOException {
        if(!StringUtils.isNullOrEmpty(device.deviceId)) {
            File ctxFile = new File(path + '/' + device.deviceId + ".ctx");
            if(ctxFile.exists()) {
                try {
                    CounterIndex idx = XMLMapper.fromXMLFile(ctxFile.getAbsolutePath(), CounterIndex.class);
                    return idx;
                } catch (Exception e) {
                    // A parse failure is passed to AgentErrorHandler with the SNMP logger and is
                    // not rethrown, so a damaged cache file only forces a new probe.
                    AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, e, device, true);
                    return null;
                }
            }
        }
        return null;
    }

    public static void cleanCounterIndexes() {
        // The cache path comes from the system config of the current agent, the same lookup the
        // mode methods and resetCtx use.
        String ctxPath = AgentManager.getInstance().getConfigHandler(ConfigManager.getCurrentConfig().getAgentId()).getSystemConfig().getCtxCachePath();
        // Removes the whole cache directory, so every device is probed again on its next lookup.
        // In-memory instances held in device.counterIdx are not touched here.
        PathUtils.delete(ctxPath, true, true);
    }

    // Replaces the #1..#6 placeholders with the resolved indexes, or with 0 where no index was found
    public String prepareOid(String oid) {
        if(counterIndex1 > -1 && !StringUtils.isNullOrEmpty(oid)) {
            oid = oid.replace("#1", String.valueOf(counterIndex1));
        } else if(counterIndex1 <= -1 && !StringUtils.isNullOrEmpty(oid)) {
            oid = oid.replace("#1", String.valueOf(0));
        }
        if(counterIndex2 > -1 && !StringUtils.isNullOrEmpty(oid)) {
            oid = oid.replace("#2", String.valueOf(counterIndex2));
        } else if(counterIndex2 <= -1 && !StringUtils.isNullOrEmpty(oid)) {
            oid = oid.replace("#2", String.valueOf(0));
        }
        if(counterIndex3 > -1 && !StringUtils.isNullOrEmpty(oid)) {
            oid = oid.replace("#3", String.valueOf(counterIndex3));
        } else if(counterIndex3 <= -1 && !StringUtils.isNullOrEmpty(oid)) {
            oid = oid.replace("#3", String.valueOf(0));
        }
        if(counterIndex4 > -1 && !StringUtils.isNullOrEmpty(oid)) {
            oid = oid.replace("#4", String.valueOf(counterIndex4));
        } else if(counterIndex4 <= -1 && !StringUtils.isNullOrEmpty(oid)) {
            oid = oid.replace("#4", String.valueOf(0));
        }
        if(counterIndex5 > -1 && !StringUtils.isNullOrEmpty(oid)) {
            oid = oid.replace("#5", String.valueOf(counterIndex5));
        } else if(counterIndex5 <= -1 && !StringUtils.isNullOrEmpty(oid)) {
            oid = oid.replace("#5", String.valueOf(0));
        }
        if(counterIndex6 > -1 && !StringUtils.isNullOrEmpty(oid)) {
            oid = oid.replace("#6", String.valueOf(counterIndex6));
        } else if(counterIndex6 <= -1 && !StringUtils.isNullOrEmpty(oid)) {
            oid = oid.replace("#6", String.valueOf(0));
        }
        return oid;
    }

    /**
     * Routes in fixed order: no slot OIDs configured, then the device's in-memory instance, then
     * mode 1 when both startCounterIndex and endCounterIndex are non-empty, otherwise mode 2.
     */
    public static CounterIndex getCounterIndex(final SnmpAPI snmpAPI, final SnmpRequest request, final NetworkDevice device, final DeviceDefinition deviceDefinition) throws UnknownHostException, SnmpException ,Exception {
        if(StringUtils.isNullOrEmpty(deviceDefinition.oidCounterIndex1)
        && StringUtils.isNullOrEmpty(deviceDefinition.oidCounterIndex2)
        && StringUtils.isNullOrEmpty(deviceDefinition.oidCounterIndex3)
        && StringUtils.isNullOrEmpty(deviceDefinition.oidCounterIndex4)
        && StringUtils.isNullOrEmpty(deviceDefinition.oidCounterIndex5)
        && StringUtils.isNullOrEmpty(deviceDefinition.oidCounterIndex6)) {
            // This fresh instance is neither saved nor cached. Its slots stay at -2, so prepareOid
            // turns any placeholder into 0.
            return new CounterIndex();
        } else if(device.counterIdx != null) {
            // The in-memory instance wins over the file and skips all probing. This method does
            // not assign device.counterIdx, and resetCtx clears it.
            return device.counterIdx;
        } else if(!StringUtils.isNullOrEmpty(deviceDefinition.startCounterIndex) && !StringUtils.isNullOrEmpty(deviceDefinition.endCounterIndex)) {
            return getCounterIndexMode1(snmpAPI, request, device, deviceDefinition);
        } else {
            return getCounterIndexMode2(snmpAPI, request, device, deviceDefinition);
        }
    }

    /**
     * Scans the type walk for the first PDU, in the result map's iteration order, whose value
     * equals deviceTypeOid. It takes that OID's last component as the row number and returns the
     * index column's integer value for that row, or the row number itself when the index walk has
     * no such row. It returns -1 when no PDU matches.
     */
    private static int getMatchingIndex(SnmpResult resultTypes, SnmpResult resultIndices, String deviceTypeOid, String indexOid) {
        for(SnmpPDU s : resultTypes.getResultList().values()) {
            if (s.getValue() != null && s.getValue().equals(deviceTypeOid)) {
                Matcher matcher = indexPattern.matcher(s.getOidNumber());
                matcher.find();
                // The last component is parsed as an int, so the type column's OIDs must end in a
                // number.
                int index = Integer.parseInt(matcher.group(1));
                // Example: a matching type OID ending ".4" gives row "4". If the index walk holds
                // indexOid + ".4" with value 1, the result is 1; without that key the result is 4.
                if (resultIndices.getResultList().containsKey(indexOid + "." + matcher.group(1))) {
                    index = resultIndices.getResultList().get(indexOid + "." + matcher.group(1)).getValueAsInt();
                }
                return index;
            }
        }
        return -1;
    }

    /**
     * Resolves slots by walking two columns instead of probing a range. Both walks run at most
     * once per call and are shared by all six slots. The uses flags are derived and the file is
     * saved only when some slot was probed in this call.
     */
    public static CounterIndex getCounterIndexMode2(final SnmpAPI snmpAPI, final SnmpRequest request, final NetworkDevice device, final DeviceDefinition deviceDefinition) throws UnknownHostException, SnmpException ,Exception {
        // The same cache path as save, load and resetCtx, so the file read here is the one written
        // below.
        String ctxPath = AgentManager.getInstance().getConfigHandler(ConfigManager.getCurrentConfig().getAgentId()).getSystemConfig().getCtxCachePath();
        CounterIndex counterIndex = load(ctxPath, device);
        SnmpResult resultTypes = null;
        SnmpResult resultIndices = null;
        String indexOid = "";
        // A missing or unreadable file starts an instance in mode 2 with every slot at -2, so
        // every configured slot is probed below.
        if(counterIndex == null) {
            counterIndex = new CounterIndex();
            counterIndex.mode = 2;
            counterIndex.deviceId = device.deviceId;
        }
        boolean doSave = false;
        // Only slots that have an OID configured and are still at -2 are probed; values loaded
        // from the file, -1 included, are kept.
        if(!StringUtils.isNullOrEmpty(deviceDefinition.oidCounterIndex1) && counterIndex.counterIndex1 == -2) {
            // Marking the slot -1 before the lookup means a slot with no match is saved as
            // "probed" and is not walked again on later calls.
            counterIndex.counterIndex1 = -1;
            doSave = true;
            // resultTypes is null only for the first slot probed in this call; later slots reuse
            // both walks.
            if(resultTypes == null) {
                // The request is reused, so its OID list is cleared before each walk to keep the
                // type column and the index column in separate results.
                request.resetOIDs();
                // Removing ".?" turns a templated OID such as "1.2.3.?" into its column base
                // "1.2.3", which is what gets walked.
                request.addOID(deviceDefinition.oidDeviceType.replace(".?", ""));
                resultTypes = snmpAPI.snmpWalk(request);
                request.resetOIDs();
                // indexOid keeps the string addOID returns, so getMatchingIndex builds keys in the
                // same form the walk result uses.
                indexOid = request.addOID(deviceDefinition.oidDeviceIndex.replace(".?", ""));
                resultIndices = snmpAPI.snmpWalk(request);
            }
            // The slot's own OID string is the value searched for in the type column, not an OID
            // to query.
            int index = getMatchingIndex(resultTypes, resultIndices, deviceDefinition.oidCounterIndex1, indexOid);
            if(index > -1) {
                counterIndex.counterIndex1 = index;
            }
        }

        if(!StringUtils.isNullOrEmpty(deviceDefinition.oidCounterIndex2) && counterIndex.counterIndex2 == -2) {
            counterIndex.counterIndex2 = -1;
            doSave = true;
            // Reached with resultTypes null only when slot 1 was not probed in this call; the same
            // lazy walk pattern repeats for slots 3 to 6.
            if(resultTypes == null) {
                request.resetOIDs();
                request.addOID(deviceDefinition.oidDeviceType.replace(".?", ""));
                resultTypes = snmpAPI.snmpWalk(request);
                request.resetOIDs();
                indexOid = request.addOID(deviceDefinition.oidDeviceIndex.replace(".?", ""));
                resultIndices = snmpAPI.snmpWalk(request);
            }
            // A result of -1 leaves the slot at -1, so prepareOid later writes 0 for #2.
            int index = getMatchingIndex(resultTypes, resultIndices, deviceDefinition.oidCounterIndex2, indexOid);
            if(index > -1) {
                counterIndex.counterIndex2 = index;
            }
        }

        if(!StringUtils.isNullOrEmpty(deviceDefinition.oidCounterIndex3) && counterIndex.counterIndex3 == -2) {
            counterIndex.counterIndex3 = -1;
            doSave = true;
            if(resultTypes == null) {
                request.resetOIDs();
                request.addOID(deviceDefinition.oidDeviceType.replace(".?", ""));
                resultTypes = snmpAPI.snmpWalk(request);
                request.resetOIDs();
                indexOid = request.addOID(deviceDefinition.oidDeviceIndex.replace(".?", ""));
                resultIndices = snmpAPI.snmpWalk(request);
            }
            // Same lookup against the walks already fetched for an earlier slot in this call, if
            // any.
            int index = getMatchingIndex(resultTypes, resultIndices, deviceDefinition.oidCounterIndex3, indexOid);
            if(index > -1) {
                counterIndex.counterIndex3 = index;
            }
        }

        if(!StringUtils.isNullOrEmpty(deviceDefinition.oidCounterIndex4) && counterIndex.counterIndex4 == -2) {
            counterIndex.counterIndex4 = -1;
            doSave = true;
            if(resultTypes == null) {
                request.resetOIDs();
                request.addOID(deviceDefinition.oidDeviceType.replace(".?", ""));
                resultTypes = snmpAPI.snmpWalk(request);
                request.resetOIDs();
                indexOid = request.addOID(deviceDefinition.oidDeviceIndex.replace(".?", ""));
                resultIndices = snmpAPI.snmpWalk(request);
            }
            // Lookup for slot 4 against the shared walks.
            int index = getMatchingIndex(resultTypes, resultIndices, deviceDefinition.oidCounterIndex4, indexOid);
            if(index > -1) {
                counterIndex.counterIndex4 = index;
            }
        }

        if(!StringUtils.isNullOrEmpty(deviceDefinition.oidCounterIndex5) && counterIndex.counterIndex5 == -2) {
            counterIndex.counterIndex5 = -1;
            doSave = true;
            if(resultTypes == null) {
                request.resetOIDs();
                request.addOID(deviceDefinition.oidDeviceType.replace(".?", ""));
                resultTypes = snmpAPI.snmpWalk(request);
                request.resetOIDs();
                indexOid = request.addOID(deviceDefinition.oidDeviceIndex.replace(".?", ""));
                resultIndices = snmpAPI.snmpWalk(request);
            }
            // Lookup for slot 5 against the shared walks.
            int index = getMatchingIndex(resultTypes, resultIndices, deviceDefinition.oidCounterIndex5, indexOid);
            if(index > -1) {
                counterIndex.counterIndex5 = index;
            }
        }

        if(!StringUtils.isNullOrEmpty(deviceDefinition.oidCounterIndex6) && counterIndex.counterIndex6 == -2) {
            counterIndex.counterIndex6 = -1;
            doSave = true;
            if(resultTypes == null) {
                request.resetOIDs();
                request.addOID(deviceDefinition.oidDeviceType.replace(".?", ""));
                resultTypes = snmpAPI.snmpWalk(request);
                request.resetOIDs();
                indexOid = request.addOID(deviceDefinition.oidDeviceIndex.replace(".?", ""));
                resultIndices = snmpAPI.snmpWalk(request);
            }
            // Lookup for slot 6, the last slot that can set doSave.
            int index = getMatchingIndex(resultTypes, resultIndices, deviceDefinition.oidCounterIndex6, indexOid);
            if(index > -1) {
                counterIndex.counterIndex6 = index;
            }
        }

        // Each flag is set when any related counter OID contains "#", meaning it uses a
        // placeholder. Flags are only ever set to true here, so a flag loaded from the file stays
        // set.
        if(doSave) {
            if(!StringUtils.isNullOrEmpty(deviceDefinition.oidPrinterMono) && deviceDefinition.oidPrinterMono.contains("#")) {
                counterIndex.usesPrinterIndex = true;
            }
            if(!StringUtils.isNullOrEmpty(deviceDefinition.oidPrinterColor) && deviceDefinition.oidPrinterColor.contains("#")) {
                counterIndex.usesPrinterIndex = true;
            }
            if(!StringUtils.isNullOrEmpty(deviceDefinition.oidCopierMono) && deviceDefinition.oidCopierMono.contains("#")) {
                counterIndex.usesCopierIndex = true;
            }
            if(!StringUtils.isNullOrEmpty(deviceDefinition.oidCopierColor) && deviceDefinition.oidCopierColor.contains("#")) {
                counterIndex.usesCopierIndex = true;
            }
            if(!StringUtils.isNullOrEmpty(deviceDefinition.oidFaxMono) && deviceDefinition.oidFaxMono.contains("#")) {
                counterIndex.usesFaxIndex = true;
            }
            if(!StringUtils.isNullOrEmpty(deviceDefinition.oidFaxColor) && deviceDefinition.oidFaxColor.contains("#")) {
                counterIndex.usesFaxIndex = true;
            }
            if(!StringUtils.isNullOrEmpty(deviceDefinition.oidScannerOther) && deviceDefinition.oidScannerOther.contains("#")) {
                counterIndex.usesScannerIndex = true;
            }
            if(!StringUtils.isNullOrEmpty(deviceDefinition.oidScannerFax) && deviceDefinition.oidScannerFax.contains("#")) {
                counterIndex.usesScannerIndex = true;
            }
            if(!StringUtils.isNullOrEmpty(deviceDefinition.oidScannerCopier) && deviceDefinition.oidScannerCopier.contains("#")) {
                counterIndex.usesScannerIndex = true;
            }
            // Saving after the flags are set puts them into the file with the slots. save skips
            // devices without an id.
            counterIndex.save(ctxPath, device.deviceId);
        }
        return counterIndex;
    }

    /**
     * Probes each configured slot by GET over the inclusive range start..end. It counts the
     * indexes whose OID returns a non-empty value, and the n-th such hit, with n from
     * getMatchValue, becomes the slot's index. The uses flags are never set here.
     */
    public static CounterIndex getCounterIndexMode1(final SnmpAPI snmpAPI, final SnmpRequest request, final NetworkDevice device, final DeviceDefinition deviceDefinition) throws UnknownHostException, SnmpException, Exception {
        String ctxPath = AgentManager.getInstance().getConfigHandler(ConfigManager.getCurrentConfig().getAgentId()).getSystemConfig().getCtxCachePath();
        CounterIndex counterIndex = load(ctxPath, device);
        // With no usable file, every configured slot is probed, whatever its value, and the result
        // is always saved.
        if(counterIndex == null) {
            counterIndex = new CounterIndex();
            counterIndex.deviceId = device.deviceId;

            // Slots without an OID stay at -2 in the saved file, so later calls skip them since
            // their OID is empty.
            if(!StringUtils.isNullOrEmpty(deviceDefinition.oidCounterIndex1)) {
                // -1 is the result saved when no index in the range gives the n-th hit.
                counterIndex.counterIndex1 = -1;
                int match = 1;
                // Both range bounds are parsed with Integer.parseInt on every loop test, so they
                // must hold decimal integers; mode 1 is chosen only when both are non-empty.
                int matchValue = getMatchValue(deviceDefinition.oidCounterIndex1);
                for(int idx = Integer.parseInt(deviceDefinition.startCounterIndex); idx <= Integer.parseInt(deviceDefinition.endCounterIndex); idx++) {
                    request.resetOIDs();
                    // "?" becomes the probed index and the "#n" marker is removed. Example:
                    // "1.2.?#2" at idx 3 becomes "1.2.3#2" and then "1.2.3". The string addOID
                    // returns is kept as the lookup key.
                    String oidCounter = request.addOID(deviceDefinition.oidCounterIndex1.replace("?", String.valueOf(idx)).replace("#" + matchValue, ""));
                    SnmpResult result = snmpAPI.snmpGet(request);
                    // A hit needs the key present and a non-empty value; missing or empty answers
                    // do not advance the count.
                    if(result.getResultList().containsKey(oidCounter) && !StringUtils.isNullOrEmpty(result.getResultList().get(oidCounter).getValue())) {
                        // Example: with matchValue 2 and hits at idx 2 and 4, the first hit raises
                        // match to 2 and idx 4 becomes the slot. The break then ends the probe for
                        // that slot.
                        if(match == matchValue) {
                            counterIndex.counterIndex1 = idx;
                            break;
                        } else {
                            match++;
                        }
                    }
                }
            }

            // Slot 2 runs the same range probe independently, with its own hit count and match
            // number.
            if(!StringUtils.isNullOrEmpty(deviceDefinition.oidCounterIndex2)) {
                counterIndex.counterIndex2 = -1;
                int match = 1;
                int matchValue = getMatchValue(deviceDefinition.oidCounterIndex2);
                for(int idx = Integer.parseInt(deviceDefinition.startCounterIndex); idx <= Integer.parseInt(deviceDefinition.endCounterIndex); idx++) {
                    request.resetOIDs();
                    String oidCounter = request.addOID(deviceDefinition.oidCounterIndex2.replace("?", String.valueOf(idx)).replace("#" + matchValue, ""));
                    SnmpResult result = snmpAPI.snmpGet(request);
                    if(result.getResultList().containsKey(oidCounter) && !StringUtils.isNullOrEmpty(result.getResultList().get(oidCounter).getValue())) {
                        if(match == matchValue) {
                            counterIndex.counterIndex2 = idx;
                            break;
                        } else {
                            match++;
                        }
                    }
                }
            }

            // Every slot restarts at startCounterIndex, so a range of k indexes costs up to k GETs
            // per configured slot.
            if(!StringUtils.isNullOrEmpty(deviceDefinition.oidCounterIndex3)) {
                counterIndex.counterIndex3 = -1;
                int match = 1;
                int matchValue = getMatchValue(deviceDefinition.oidCounterIndex3);
                for(int idx = Integer.parseInt(deviceDefinition.startCounterIndex); idx <= Integer.parseInt(deviceDefinition.endCounterIndex); idx++) {
                    request.resetOIDs();
                    String oidCounter = request.addOID(deviceDefinition.oidCounterIndex3.replace("?", String.valueOf(idx)).replace("#" + matchValue, ""));
                    SnmpResult result = snmpAPI.snmpGet(request);
                    if(result.getResultList().containsKey(oidCounter) && !StringUtils.isNullOrEmpty(result.getResultList().get(oidCounter).getValue())) {
                        if(match == matchValue) {
                            counterIndex.counterIndex3 = idx;
                            break;
                        } else {
                            match++;
                        }
                    }
                }
            }

            // Slot 4 probe, same rules as slot 1.
            if(!StringUtils.isNullOrEmpty(deviceDefinition.oidCounterIndex4)) {
                counterIndex.counterIndex4 = -1;
                int match = 1;
                int matchValue = getMatchValue(deviceDefinition.oidCounterIndex4);
                for(int idx = Integer.parseInt(deviceDefinition.startCounterIndex); idx <= Integer.parseInt(deviceDefinition.endCounterIndex); idx++) {
                    request.resetOIDs();
                    String oidCounter = request.addOID(deviceDefinition.oidCounterIndex4.replace("?", String.valueOf(idx)).replace("#" + matchValue, ""));
                    SnmpResult result = snmpAPI.snmpGet(request);
                    if(result.getResultList().containsKey(oidCounter) && !StringUtils.isNullOrEmpty(result.getResultList().get(oidCounter).getValue())) {
                        if(match == matchValue) {
                            counterIndex.counterIndex4 = idx;
                            break;
                        } else {
                            match++;
                        }
                    }
                }
            }

            // Slot 5 probe, same rules as slot 1.
            if(!StringUtils.isNullOrEmpty(deviceDefinition.oidCounterIndex5)) {
                counterIndex.counterIndex5 = -1;
                int match = 1;
                int matchValue = getMatchValue(deviceDefinition.oidCounterIndex5);
                for(int idx = Integer.parseInt(deviceDefinition.startCounterIndex); idx <= Integer.parseInt(deviceDefinition.endCounterIndex); idx++) {
                    request.resetOIDs();
                    String oidCounter = request.addOID(deviceDefinition.oidCounterIndex5.replace("?", String.valueOf(idx)).replace("#" + matchValue, ""));
                    SnmpResult result = snmpAPI.snmpGet(request);
                    if(result.getResultList().containsKey(oidCounter) && !StringUtils.isNullOrEmpty(result.getResultList().get(oidCounter).getValue())) {
                        if(match == matchValue) {
                            counterIndex.counterIndex5 = idx;
                            break;
                        } else {
                            match++;
                        }
                    }
                }
            }

            // Slot 6 probe, same rules as slot 1.
            if(!StringUtils.isNullOrEmpty(deviceDefinition.oidCounterIndex6)) {
                counterIndex.counterIndex6 = -1;
                int match = 1;
                int matchValue = getMatchValue(deviceDefinition.oidCounterIndex6);
                for(int idx = Integer.parseInt(deviceDefinition.startCounterIndex); idx <= Integer.parseInt(deviceDefinition.endCounterIndex); idx++) {
                    request.resetOIDs();
                    String oidCounter = request.addOID(deviceDefinition.oidCounterIndex6.replace("?", String.valueOf(idx)).replace("#" + matchValue, ""));
                    SnmpResult result = snmpAPI.snmpGet(request);
                    if(result.getResultList().containsKey(oidCounter) && !StringUtils.isNullOrEmpty(result.getResultList().get(oidCounter).getValue())) {
                        if(match == matchValue) {
                            counterIndex.counterIndex6 = idx;
                            break;
                        } else {
                            match++;
                        }
                    }
                }
            }
            // Saved even when every slot ended at -1, so unmatched slots are not probed again
            // until resetCtx or cleanCounterIndexes.
            counterIndex.save(ctxPath, device.deviceId);
        } else {
            // A loaded instance keeps its resolved and -1 slots; only slots at -2, such as those
            // set by resetCtx, are probed.
            boolean doSave = false;
            // Same probe as the fresh branch, limited to a slot that is still at -2.
            if(!StringUtils.isNullOrEmpty(deviceDefinition.oidCounterIndex1) && counterIndex.counterIndex1 == -2) {
                doSave = true;
                counterIndex.counterIndex1 = -1;
                int match = 1;
                int matchValue = getMatchValue(deviceDefinition.oidCounterIndex1);
                for(int idx = Integer.parseInt(deviceDefinition.startCounterIndex); idx <= Integer.parseInt(deviceDefinition.endCounterIndex); idx++) {
                    request.resetOIDs();
                    String oidCounter = request.addOID(deviceDefinition.oidCounterIndex1.replace("?", String.valueOf(idx)).replace("#" + matchValue, ""));
                    SnmpResult result = snmpAPI.snmpGet(request);
                    if(result.getResultList().containsKey(oidCounter) && !StringUtils.isNullOrEmpty(result.getResultList().get(oidCounter).getValue())) {
                        if(match == matchValue) {
                            counterIndex.counterIndex1 = idx;
                            break;
                        } else {
                            match++;
                        }
                    }
                }
            }

            // Slot 2, probed only when still at -2.
            if(!StringUtils.isNullOrEmpty(deviceDefinition.oidCounterIndex2) && counterIndex.counterIndex2 == -2) {
                doSave = true;
                counterIndex.counterIndex2 = -1;
                int match = 1;
                int matchValue = getMatchValue(deviceDefinition.oidCounterIndex2);
                for(int idx = Integer.parseInt(deviceDefinition.startCounterIndex); idx <= Integer.parseInt(deviceDefinition.endCounterIndex); idx++) {
                    request.resetOIDs();
                    String oidCounter = request.addOID(deviceDefinition.oidCounterIndex2.replace("?", String.valueOf(idx)).replace("#" + matchValue, ""));
                    SnmpResult result = snmpAPI.snmpGet(request);
                    if(result.getResultList().containsKey(oidCounter) && !StringUtils.isNullOrEmpty(result.getResultList().get(oidCounter).getValue())) {
                        if(match == matchValue) {
                            counterIndex.counterIndex2 = idx;
                            break;
                        } else {
                            match++;
                        }
                    }
                }
            }

            // Slot 3, probed only when still at -2.
            if(!StringUtils.isNullOrEmpty(deviceDefinition.oidCounterIndex3) && counterIndex.counterIndex3 == -2) {
                doSave = true;
                counterIndex.counterIndex3 = -1;
                int match = 1;
                int matchValue = getMatchValue(deviceDefinition.oidCounterIndex3);
                for(int idx = Integer.parseInt(deviceDefinition.startCounterIndex); idx <= Integer.parseInt(deviceDefinition.endCounterIndex); idx++) {
                    request.resetOIDs();
                    String oidCounter = request.addOID(deviceDefinition.oidCounterIndex3.replace("?", String.valueOf(idx)).replace("#" + matchValue, ""));
                    SnmpResult result = snmpAPI.snmpGet(request);
                    if(result.getResultList().containsKey(oidCounter) && !StringUtils.isNullOrEmpty(result.getResultList().get(oidCounter).getValue())) {
                        if(match == matchValue) {
                            counterIndex.counterIndex3 = idx;
                            break;
                        } else {
                            match++;
                        }
                    }
                }
            }

            // Slot 4, probed only when still at -2.
            if(!StringUtils.isNullOrEmpty(deviceDefinition.oidCounterIndex4) && counterIndex.counterIndex4 == -2) {
                doSave = true;
                counterIndex.counterIndex4 = -1;
                int match = 1;
                int matchValue = getMatchValue(deviceDefinition.oidCounterIndex4);
                for(int idx = Integer.parseInt(deviceDefinition.startCounterIndex); idx <= Integer.parseInt(deviceDefinition.endCounterIndex); idx++) {
                    request.resetOIDs();
                    String oidCounter = request.addOID(deviceDefinition.oidCounterIndex4.replace("?", String.valueOf(idx)).replace("#" + matchValue, ""));
                    SnmpResult result = snmpAPI.snmpGet(request);
                    if(result.getResultList().containsKey(oidCounter) && !StringUtils.isNullOrEmpty(result.getResultList().get(oidCounter).getValue())) {
                        if(match == matchValue) {
                            counterIndex.counterIndex4 = idx;
                            break;
                        } else {
                            match++;
                        }
                    }
                }
            }

            // Slot 5, probed only when still at -2.
            if(!StringUtils.isNullOrEmpty(deviceDefinition.oidCounterIndex5) && counterIndex.counterIndex5 == -2) {
                doSave = true;
                counterIndex.counterIndex5 = -1;
                int match = 1;
                int matchValue = getMatchValue(deviceDefinition.oidCounterIndex5);
                for(int idx = Integer.parseInt(deviceDefinition.startCounterIndex); idx <= Integer.parseInt(deviceDefinition.endCounterIndex); idx++) {
                    request.resetOIDs();
                    String oidCounter = request.addOID(deviceDefinition.oidCounterIndex5.replace("?", String.valueOf(idx)).replace("#" + matchValue, ""));
                    SnmpResult result = snmpAPI.snmpGet(request);
                    if(result.getResultList().containsKey(oidCounter) && !StringUtils.isNullOrEmpty(result.getResultList().get(oidCounter).getValue())) {
                        if(match == matchValue) {
                            counterIndex.counterIndex5 = idx;
                            break;
                        } else {
                            match++;
                        }
                    }
                }
            }

            // Slot 6, probed only when still at -2.
            if(!StringUtils.isNullOrEmpty(deviceDefinition.oidCounterIndex6) && counterIndex.counterIndex6 == -2) {
                doSave = true;
                counterIndex.counterIndex6 = -1;
                int match = 1;
                int matchValue = getMatchValue(deviceDefinition.oidCounterIndex6);
                for(int idx = Integer.parseInt(deviceDefinition.startCounterIndex); idx <= Integer.parseInt(deviceDefinition.endCounterIndex); idx++) {
                    request.resetOIDs();
                    String oidCounter = request.addOID(deviceDefinition.oidCounterIndex6.replace("?", String.valueOf(idx)).replace("#" + matchValue, ""));
                    SnmpResult result = snmpAPI.snmpGet(request);
                    if(result.getResultList().containsKey(oidCounter) && !StringUtils.isNullOrEmpty(result.getResultList().get(oidCounter).getValue())) {
                        if(match == matchValue) {
                            counterIndex.counterIndex6 = idx;
                            break;
                        } else {
                            match++;
                        }
                    }
                }
            }

            // The file is rewritten only when at least one slot was probed, so a fully resolved
            // cache costs no network or disk writes.
            if(doSave) {
                counterIndex.save(ctxPath, device.deviceId);
            }
        }
        return counterIndex;
    }

    // Reads the single digit n after "?#" (take the n-th non-empty hit); 1 if there is no such marker
    private static int getMatchValue(final String index) {
        // Only the one character after the marker is read: "1.2.?#3" gives 3. Callers pass only
        // non-empty strings.
        if(index.contains("?#")) {
            int pos = index.indexOf("?#");
            pos += 2;
            int matchValue = Integer.parseInt(index.substring(pos, pos + 1));
            return matchValue;
        } else {
            return 1;
        }
    }

    /**
     * Puts every slot back to -2 and the usage count to 0. The uses flags and mode are kept.
     * Clearing device.counterIdx and saving makes the next getCounterIndex load this file and
     * probe every configured slot again.
     */
    public void resetCtx(final NetworkDevice device) throws XMLStreamException, IOException {
        counterIndex1 = -2;
        counterIndex2 = -2;
        counterIndex3 = -2;
        counterIndex4 = -2;
        counterIndex5 = -2;
        counterIndex6 = -2;
        ctxUsageCount = 0;
        device.counterIdx = null;
        // Saving under the shared cache path overwrites what load will read next, so the reset
        // survives a restart.
        String ctxPath = AgentManager.getInstance().getConfigHandler(ConfigManager.getCurrentConfig().getAgentId()).getSystemConfig().getCtxCachePath();
        save(ctxPath, device.deviceId);
    }

    // False once the cached indexes were used too often or an indexed counter came back as -99999
    public boolean validateCtx(final PrintCounter counter) {
        // The count rises before the other checks, so a call that fails on a counter value still
        // uses up one of the allowed calls.
        ctxUsageCount++;
        if(ctxUsageCount > ctxMaxUsageCount) {
            return false;
        }
        // On booleans, & gives the same result as && here; the total is checked only when the
        // printer OIDs use a placeholder.
        if(usesPrinterIndex & counter.printerTotal == -99999) {
            return false;
        }
        // The copier total counts only when a copier OID used a placeholder.
        if(usesCopierIndex & counter.copierTotal == -99999) {
            return false;
        }
        // The scanner total counts when any of the three scanner OIDs used a placeholder.
        if(usesScannerIndex & counter.scannerTotal == -99999) {
            return false;
        }
        // Fax check; the four checks are independent, so any one flagged total equal to -99999
        // fails validation.
        if(usesFaxIndex & counter.faxTotal == -99999) {
            return false;
        }
        // Passing leaves the instance as is; resetCtx is what makes the next lookup probe again.
        return true;
    }
}
