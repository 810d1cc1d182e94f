/*
 * Holds the settings and variable list for one SNMP request: target, timeout, retry count, engine
 * id, broadcast, debug and USM flags, plus an ordered list of SnmpPDU entries that subclasses use
 * once a session is opened. The addOID and addOIDValue methods build each entry from an OID
 * string, fill in its numeric and named forms through the optional MibTranslator, and record a
 * walk root beside it. OIDs that begin with "@" skip translation and are never put in the list.
 * Every accessor is synchronized on the instance, so building the list and reading the settings
 * share one lock.
 */
package components.snmp;

import components.base.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class SnmpRequest {
    /**
     * getPduList hands out this same list object, so callers see and change the live list;
     * resetOIDs clears it in place.
     */
    private List<SnmpPDU> pduList = new ArrayList<>();
    protected MibTranslator mibTranslator;
    protected boolean broadcast = false;
    protected SnmpConfiguration config;
    protected byte[] engineId;
    protected int maxRetries = 2;
    protected int timeout = 0;
    protected boolean enableDebug = false;

    protected boolean clearUSM = false;

    private String apiTarget;

    public synchronized void setTarget(String target) throws SnmpException {
        this.apiTarget = target;
    }

    public synchronized String getTarget() {
        return this.apiTarget;

    }

    public synchronized String getTargetIP() {
        return SnmpUtils.getIPAddress(this.apiTarget);
    }

    public synchronized String getTargetHostname() {
        return SnmpUtils.getHostname(this.apiTarget);
    }

    public synchronized SnmpConfiguration getConfig() {
        return config;
    }

    public synchronized List<SnmpPDU> getPduList() {
        return pduList;
    }

    public synchronized byte[] getEngineId() {
        return engineId;
    }

    public synchronized void setEngineId(byte[] engineId) throws SnmpException {
        this.engineId = engineId;
    }

    public synchronized boolean isBroadcast() {
        return broadcast;
    }

    public synchronized void setBroadcast(boolean isTarget) {
        this.broadcast = isTarget;
    }

    public synchronized MibTranslator getMibTranslator() {
        return mibTranslator;
    }

    /**
     * Passes no value or type; the three-argument overload then uses the oid itself as the walk
     * root.
     */
    public synchronized String addOID(String oid) {
        return addOIDValue(oid, null, null);
    }

    /**
     * Same as addOID, except that an entry with the same numeric OID is reused rather than
     * duplicated.
     */
    public synchronized String addOID2(String oid) {
        return addOIDValue2(oid, null, null);
    }

    /**
     * A null or empty walkRoot falls back to the oid, so every entry added here carries a root.
     */
    public synchronized String addOID(String oid, String walkRoot) {
        if (StringUtils.isNullOrEmpty(walkRoot)) {
            return addOIDValue(oid, null, null, oid);
        } else {
            return addOIDValue(oid, null, null, walkRoot);
        }
    }

    public synchronized int getTimeout() {
        return timeout;
    }

    public synchronized void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public synchronized int getMaxRetries() {
        return maxRetries;
    }

    public synchronized boolean isEnableDebug() {
        return enableDebug;
    }

    public synchronized void setEnableDebug(boolean enableDebug) {
        this.enableDebug = enableDebug;
    }

    public synchronized void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    /**
     * Only converts the OID and leaves the list alone: null or empty gives "", and without a
     * translator the input comes back unchanged.
     */
    public synchronized String getOIDNumber(String oid) {
        if (SnmpUtils.isNullOrEmpty(oid)) {
            return "";
        }

        // translate OID
        if (mibTranslator != null) {
            return mibTranslator.translateToNumbers(oid);
        } else {
            return oid;
        }
    }

    public synchronized String addOIDValue(String oid, String value, String valueType) {
        return addOIDValue(oid, value, valueType, oid);
    }

    public synchronized String addOIDValue2(String oid, String value, String valueType) {
        return addOIDValue2(oid, value, valueType, oid);
    }

    public synchronized String addOIDValue(String oid, String value, String valueType,
            String walkRoot) {
        // an empty oid string makes no sense
        // (a walk begins from there)
        if (SnmpUtils.isNullOrEmpty(oid)) {
            return "";
        }

        // add pdu object
        SnmpPDU pdu = new SnmpPDU();
        pdu.setOid(oid);
        // The raw oid is the default number, so it is what gets returned when there is no
        // translator or the oid starts with "@".
        pdu.setOidNumber(oid);
        // An "@" entry is still built and given its root, value and type, but it is not added to
        // the list. For example, "@x" returns "@x" and leaves the list as it was.
        if (!oid.startsWith("@")) {
            // translate OID
            if (mibTranslator != null) {
                pdu.setOidNumber(mibTranslator.translateToNumbers(oid));
            }

            if (mibTranslator != null) {
                pdu.setOidName(mibTranslator.translateToNames(oid));
            }

            // No duplicate check here: adding the same OID twice gives two entries in the list.
            pduList.add(pdu);
        }

        // With a null walkRoot the root fields stay unset; the three-argument overloads always
        // pass the oid, so this only happens through a direct call.
        if (walkRoot != null) {
            pdu.setRootOid(walkRoot);
            pdu.setRootOidNumber(walkRoot);

            if (!walkRoot.startsWith("@")) {
                if (mibTranslator != null) {
                    pdu.setRootOidNumber(mibTranslator
                            .translateToNumbers(walkRoot));
                }

                if (mibTranslator != null) {
                    pdu.setRootOidName(mibTranslator.translateToNames(walkRoot));
                }
            }
        }

        // set pdu object value
        if (value != null) {
            pdu.setValue(value);
        }

        // set pdu object value type
        if (valueType != null) {
            pdu.setValueType(valueType);
        }

        // Callers get the numeric form, which they can use to match results against the entry they
        // added.
        return pdu.getOidNumber();
    }

    /**
     * Unlike addOIDValue, this updates an entry already in the list in place. For example, adding
     * "1.3.6.1.2.1.1.1.0" twice leaves one entry, holding the last non-null value and type given.
     */
    public synchronized String addOIDValue2(String oid, String value, String valueType,
            String walkRoot) {
        // an empty oid string makes no sense
        // (a walk begins from there)
        if (SnmpUtils.isNullOrEmpty(oid)) {
            return "";
        }

        // add pdu object, reusing an existing one with the same OID number
        String oidNumber = oid;
        String oidName = "";
        SnmpPDU pdu = null;
        if (!oid.startsWith("@")) {
            // translate OID
            if (mibTranslator != null) {
                oidNumber = mibTranslator.translateToNumbers(oid);
            }
            if (mibTranslator != null) {
                oidName = mibTranslator.translateToNames(oid);
            }

            // A linear scan on the translated number, so a name and its numeric form find the same
            // entry whenever the translator maps both to the same number.
            for (SnmpPDU fpdu : pduList) {
                if (fpdu.getOidNumber().equals(oidNumber)) {
                    pdu = fpdu;
                    break;
                }
            }

            // Only a new entry takes this oid string and name; a reused entry keeps the oid and
            // name it was created with.
            if (pdu == null) {
                pdu = new SnmpPDU();
                pdu.setOid(oid);
                pdu.setOidNumber(oidNumber);
                pdu.setOidName(oidName);
                pduList.add(pdu);
            }
        } else {
            // An "@" entry is always created fresh and kept out of the list, as in addOIDValue.
            pdu = new SnmpPDU();
            pdu.setOid(oid);
            pdu.setOidNumber(oid);
        }

        // On a reused entry this overwrites the root set by the earlier call.
        if (walkRoot != null) {
            pdu.setRootOid(walkRoot);
            pdu.setRootOidNumber(walkRoot);

            if (!walkRoot.startsWith("@")) {
                if (mibTranslator != null) {
                    pdu.setRootOidNumber(mibTranslator
                            .translateToNumbers(walkRoot));
                }

                if (mibTranslator != null) {
                    pdu.setRootOidName(mibTranslator.translateToNames(walkRoot));
                }
            }
        }

        // set pdu object value
        if (value != null) {
            pdu.setValue(value);
        }

        // set pdu object value type
        if (valueType != null) {
            pdu.setValueType(valueType);
        }

        return pdu.getOidNumber();
    }

    public synchronized String addOIDValueByte(String oid, byte[] value, String valueType) {
        return addOIDValueByte(oid, value, valueType, oid);
    }

    /**
     * Follows the same steps as addOIDValue, but stores the value as raw bytes through
     * setByteValue instead of as a string.
     */
    public synchronized String addOIDValueByte(String oid, byte[] value, String valueType,
            String walkRoot) {
        // an empty oid string makes no sense
        // (a walk begins from there)
        if (SnmpUtils.isNullOrEmpty(oid)) {
            return "";
        }

        // add pdu object
        SnmpPDU pdu = new SnmpPDU();
        pdu.setOid(oid);
        pdu.setOidNumber(oid);
        if (!oid.startsWith("@")) {
            // translate OID
            if (mibTranslator != null) {
                pdu.setOidNumber(mibTranslator.translateToNumbers(oid));
            }

            if (mibTranslator != null) {
                pdu.setOidName(mibTranslator.translateToNames(oid));
            }

            pduList.add(pdu);
        }

        if (walkRoot != null) {
            pdu.setRootOid(walkRoot);
            pdu.setRootOidNumber(walkRoot);

            if (!walkRoot.startsWith("@")) {
                if (mibTranslator != null) {
                    pdu.setRootOidNumber(mibTranslator
                            .translateToNumbers(walkRoot));
                }

                if (mibTranslator != null) {
                    pdu.setRootOidName(mibTranslator.translateToNames(walkRoot));
                }
            }
        }

        // set pdu object value
        if (value != null) {
            pdu.setByteValue(value);
        }

        // set pdu object value type
        if (valueType != null) {
            pdu.setValueType(valueType);
        }

        return pdu.getOidNumber();
    }

    /**
     * Clears the shared list in place, so any reference already taken from getPduList also becomes
     * empty.
     */
    public synchronized void resetOIDs() {
        getPduList().clear();
    }

    /**
     * The write flag tells the subclass whether the session is opened to set values instead of
     * only reading them.
     */
    public abstract void openSession(boolean write) throws SnmpException;

    public abstract void closeSession();

    public abstract void interruptSession();

    public synchronized boolean isClearUSM() {
        return this.clearUSM;
    }

    public synchronized void setClearUSM(boolean clearUSM) {
        this.clearUSM = clearUSM;
    }

    @Override
    public String toString() {
        // Unlike the accessors, this method is not synchronized and reads the fields without
        // taking the lock.
        return "SnmpRequest [" + (apiTarget != null ? "target=" + apiTarget + ", " : "") + "broadcast=" + broadcast
                + ", " + (pduList != null ? "pduList=" + pduList + ", " : "") + (config != null ? "config=" + config + ", " : "")
                + (engineId != null ? "engineId=" + Arrays.toString(engineId) : "") + "]";
    }

}
