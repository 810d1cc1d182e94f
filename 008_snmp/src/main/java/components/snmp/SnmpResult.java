/*
 * Holds the outcome of one SNMP request or received trap: status and agent details, trap fields, a
 * request counter, and a map of PDUs keyed by OID string. Scalar getters and setters are
 * synchronized on the instance. addPDU and dumpResultList are not synchronized, and getResultList
 * returns the live TreeMap, so filling it from several threads needs locking outside this class.
 */
package components.snmp;

import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

public class SnmpResult {
    private SnmpRequest request;
    private String community;

    private SnmpPDU enterprise;

    @Override
    public String toString() {
        // Null object fields are left out together with their label. The counter and the three
        // trap numbers are always printed. The result map is printed too, since the constructor
        // always creates it.
        return "SnmpResult [" + (request != null ? "request=" + request + ", " : "")
                + (community != null ? "community=" + community + ", " : "")
                + (enterprise != null ? "enterprise=" + enterprise + ", " : "") + "requests=" + requests + ", "
                + (error != null ? "error=" + error + ", " : "") + (version != null ? "version=" + version + ", " : "")
                + (agentIp != null ? "agentIp=" + agentIp + ", " : "")
                + (agentHostname != null ? "agentHostname=" + agentHostname + ", " : "")
                + (sessionId != null ? "sessionId=" + sessionId + ", " : "")
                + (trapVersion != null ? "trapVersion=" + trapVersion + ", " : "") + "trapType=" + trapType
                + ", specificTrapType=" + specificTrapType + ", trapTime=" + trapTime + ", "
                + (resultList != null ? "resultList=" + resultList : "") + "]";
    }

    public synchronized SnmpVersionEnum getVersion() {
        return version;
    }

    public synchronized void setVersion(SnmpVersionEnum version) {
        this.version = version;
    }

    /**
     * Changed only through setRequests; starts at 0.
     */
    private int requests = 0;

    /**
     * Stays null until setError, and toString omits it while null.
     */
    private String error;

    private int errorCode;

    private SnmpVersionEnum version;

    private String agentIp;

    private String agentHostname;

    private String sessionId;

    /**
     * Uses the V1/V2 enum declared in SnmpTrapReceiver, not SnmpVersionEnum.
     */
    private SnmpTrapReceiver.SnmpTrapVersion trapVersion;

    private int trapType;

    private int specificTrapType;

    private long trapTime;

    /**
     * Created once in the constructor and never replaced, so it is never null.
     */
    private Map<String, SnmpPDU> resultList;

    /**
     * request may be null; toString then leaves it out.
     */
    public SnmpResult(SnmpRequest request) {
        // TreeMap keeps keys in string order, not numeric OID order: "1.3.6.1.2.1.10" sorts before
        // "1.3.6.1.2.1.2" because '1' < '2' at the first differing character.
        this.resultList = new TreeMap<String, SnmpPDU>();
        this.request = request;
    }

    public synchronized int getSpecificTrapType() {
        return specificTrapType;
    }

    public synchronized void setSpecificTrapType(int specificTrapType) {
        this.specificTrapType = specificTrapType;
    }

    public synchronized SnmpTrapReceiver.SnmpTrapVersion getTrapVersion() {
        return trapVersion;
    }

    public synchronized void setTrapVersion(SnmpTrapReceiver.SnmpTrapVersion trapVersion) {
        this.trapVersion = trapVersion;
    }

    public synchronized long getTrapTime() {
        return trapTime;
    }

    public synchronized void setTrapTime(long trapTime) {
        this.trapTime = trapTime;
    }

    public synchronized int getTrapType() {
        return trapType;
    }

    public synchronized void setTrapType(int trapType) {
        this.trapType = trapType;
    }

    public synchronized SnmpPDU getEnterprise() {
        return enterprise;
    }

    public synchronized void setEnterprise(SnmpPDU enterprise) {
        this.enterprise = enterprise;
    }

    public synchronized String getAgentIp() {
        return agentIp;
    }

    public synchronized void setAgentIp(String agentIp) {
        this.agentIp = agentIp;
    }

    public synchronized String getAgentHostname() {
        return agentHostname;
    }

    public synchronized void setAgentHostname(String agentHostname) {
        this.agentHostname = agentHostname;
    }

    public synchronized String getSessionId() {
        return sessionId;
    }

    public synchronized void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public synchronized String getCommunity() {
        return community;
    }

    public synchronized String getError() {
        return error;
    }

    public synchronized SnmpRequest getRequest() {
        return request;
    }

    public synchronized int getRequests() {
        return requests;
    }

    public synchronized void setRequests(int requests) {
        this.requests = requests;
    }

    /**
     * Returns the map itself, not a copy, so a caller's changes show up in this result and in
     * dumpResultList.
     */
    public synchronized Map<String, SnmpPDU> getResultList() {
        return resultList;
    }

    public synchronized void setCommunity(String community) {
        this.community = community;
    }

    public synchronized void setError(String error) {
        this.error = error;
    }

    public synchronized void setRequest(SnmpRequest request) {
        this.request = request;
    }

    public synchronized int getErrorCode() {
        return errorCode;
    }

    public synchronized void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Creates an empty PDU, stores it under the OID and returns it for the caller to fill. An OID
     * already present is replaced and its earlier PDU is dropped. A null oid makes TreeMap.put
     * throw NullPointerException.
     */
    public SnmpPDU addPDU(String oid) {
        SnmpPDU pdu = new SnmpPDU();
        this.resultList.put(oid, pdu);
        return pdu;
    }

    /**
     * Logs a header line, then one info line per entry in the map's sorted key order; an empty map
     * logs only the header.
     */
    public void dumpResultList(Logger log) {
        log.info("Dumping SNMP ResultList: ");
        for (Map.Entry<String, SnmpPDU> entry : resultList.entrySet()) {
            log.info("Key : " + entry.getKey() + " ,Value : " + entry.getValue());
        }
    }

}
