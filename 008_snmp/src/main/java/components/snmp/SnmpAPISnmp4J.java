/*
 * Sends SNMP get, get-next, set and walk requests to devices over UDP through one snmp4j session,
 * which the constructor opens. It turns each reply into an SnmpResult through SnmpCommonSnmp4J.
 * Each operation casts the request to SnmpRequestSnmp4J, checks that it has a target, points that
 * target at udp:host/port and then handles the request's SnmpPDUs one at a time. For each PDU it
 * builds a request PDU with prepareSingleRequestPDU, sets the timeout, sends it, sleeps and
 * retries when no reply comes, and adds the reply to the shared result. For SNMPv3 the PDU builder
 * also installs a USM once, discovers and caches the engine id on the request, and registers the
 * user. discard closes the session, after which this instance can no longer send.
 */
package components.snmp;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.SNMP4JSettings;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthHMAC128SHA224;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC256SHA384;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.TSM;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.security.UsmUserEntry;
import org.snmp4j.security.nonstandard.PrivAES192With3DESKeyExtension;
import org.snmp4j.security.nonstandard.PrivAES256With3DESKeyExtension;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

/**
 * <code>SnmpAPISnmp4J</code> implements the SnmpAPI class using snmp4j to
 * communicate with remote devices.
 */
public class SnmpAPISnmp4J extends SnmpAPI {

    /**
     * Pause before resending the walk's probe GET when no response event came back; kept apart
     * from the get and set pauses below.
     */
    protected int getWalkRetrySleep = 2000; // millisecs
    protected int getRetrySleep = 1000; // millisecs
    protected int setRetrySleep = 1000; // millisecs
    /**
     * The one snmp4j session shared by every request made through this instance; set by the
     * constructor and set to null by discard.
     */
    protected Snmp api = null;

    /**
     * Opens the UDP session at once, so a socket that cannot be bound fails construction; the
     * translator is used later to turn received bindings into result entries.
     */
    public SnmpAPISnmp4J(MibTranslator mibTranslator) throws Exception {
        super();
        this.mibTranslator = mibTranslator;
        initSnmpApi();

    }

    private void initSnmpApi() throws Exception {
        // Turns off snmp4j's passphrase length check so that USM users whose passphrases are
        // shorter than the library would normally accept can still be registered.
        SNMP4JSettings.setCheckUsmUserPassphraseLength(false);
        TransportMapping<? extends Address> transport = null;
        transport = (TransportMapping) new DefaultUdpTransportMapping();
        api = new Snmp(transport);
        // The transport must listen before any request; without it the synchronous calls below
        // would never see a reply and would only time out.
        transport.listen();
    }

    @Override
    public SnmpResult snmpWalk(SnmpRequest request, String testPDU) throws SnmpException, Exception {
        return null;
    }

    @Override
    public SnmpResult snmpGet(SnmpRequest request) throws SnmpException, Exception {
        // The cast assumes the request came from getNewRequestInstance; any other SnmpRequest
        // subclass fails here with ClassCastException.
        SnmpRequestSnmp4J req = (SnmpRequestSnmp4J) request;
        checkSession(req);
        // The address is rebuilt on every call from the request's host and the configured port;
        // for example host "router1" and port 161 give "udp:router1/161".
        req.target.setAddress(GenericAddress.parse(String.format("udp:%s/%s", request.getTarget(),
                request.config.getSnmpPort())));

        SnmpResult result;
        // One result collects the values of all PDUs in the request, in the order they are
        // fetched.
        result = new SnmpResult(request);

        PDU req_pdu = null;
        ResponseEvent response = null;
        int retryCount = 0;
        boolean retry = false;

        // Each PDU is fetched with its own GET rather than batched into one PDU, so a device that
        // does not know one OID does not spoil the others.
        for (SnmpPDU pdu : request.getPduList()) {
            // One pass of the inner loop is one attempt; retry is cleared at the start and set
            // again only when no reply arrived.
            for (retry = true, retryCount = 0; retry;) {
                retry = false;

                if (log != null) {
                    if (request.isEnableDebug()) {
                        log.info("Preparing Request PDU for OID: " + pdu.getOidName() + " from: " + request.getTargetIP());
                    }
                }
                // The PDU is rebuilt on every attempt, so the SNMPv3 user and engine setup in
                // prepareSingleRequestPDU also runs again on each retry.
                req_pdu = prepareSingleRequestPDU(req, pdu, PDU.GET);
                try {
                    if (log != null) {
                        log.finest("Requesting: " + pdu.getOidName() + " from: " + request.getTargetIP() + " try: " + (retryCount + 1));
                    }
                    if (log != null) {
                        if (request.isEnableDebug()) {
                            log.info("Requesting (get): " + pdu.getOidName() + " from: " + request.getTargetIP() + " try: " + (retryCount + 1));
                        }
                    }

                    // A request timeout of 0 means use the configured default;
                    // prepareSingleRequestPDU makes the same choice, and this sets it again just
                    // before sending.
                    if (request.getTimeout() == 0) {
                        req.target.setTimeout(request.config.getSnmpTimeout());
                    } else {
                        req.target.setTimeout(request.getTimeout());
                    }
                    // The synchronous get blocks until a reply arrives or the target's timeout
                    // expires.
                    response = api.get(req_pdu, req.target);
                } catch (Exception e) {
                    // A failure while building or sending aborts the whole request with no retry,
                    // and values already collected for earlier PDUs are lost with the result.
                    throw new SnmpException("Unable to send request", e);
                }
                // No response: retry or abort.
                if (response == null || response.getResponse() == null) {
                    if (log != null) {
                        log.finest("Request " + pdu.getOidName() + " from: " + request.getTargetIP() + " Timeout.");
                    }
                    if (log != null) {
                        if (request.isEnableDebug()) {
                            log.info("Request " + pdu.getOidName() + " from: " + request.getTargetIP() + " Timeout.");
                        }
                    }

                    retryCount++;

                    // With maxRetries 2 there are up to three attempts: retryCount 1 and 2 retry,
                    // and the third missing reply makes retryCount 3 and throws.
                    if (retryCount <= request.getMaxRetries()) {
                        // Must retry
                        retry = true;
                        try {
                            // An interrupted sleep is reported as a timeout too, which ends the
                            // request.
                            Thread.sleep(getRetrySleep);
                        } catch (Exception e) {
                            throw new SnmpException("Request timed out", new TimeoutException());
                        }

                        // Jumps straight to the loop test with retry true, so the PDU is built and
                        // sent again.
                        continue;
                    } else {
                        throw new SnmpException("Request timed out", new TimeoutException());
                    }
                }
            }

            if (log != null) {
                if (request.isEnableDebug()) {
                    log.info("Parsing Result for OID: " + pdu.getOidName() + " from: " + request.getTargetIP());
                }
            }
            // Only reached with a response that holds a PDU, because every missing reply either
            // loops or throws above.
            SnmpCommonSnmp4J.generateResultFromResponse(pdu, log, request, response, result, mibTranslator);
            // Configured pause between consecutive PDUs sent to the same device.
            Thread.sleep(request.getConfig().getSnmpPause());

        }
        return result;
    }

    @Override
    public SnmpResult snmpGetNext(SnmpRequest request) throws SnmpException, Exception {
        // Follows the same steps as snmpGet; only the command differs, so each entry in the result
        // holds the binding that follows the requested OID.
        SnmpRequestSnmp4J req = (SnmpRequestSnmp4J) request;
        checkSession(req);
        req.target.setAddress(GenericAddress.parse(String.format("udp:%s/%s", request.getTarget(),
                request.config.getSnmpPort())));
        SnmpResult result;
        result = new SnmpResult(request);
        PDU req_pdu = null;
        ResponseEvent response = null;
        int retryCount = 0;
        boolean retry = false;
        for (SnmpPDU pdu : request.getPduList()) {
            for (retry = true, retryCount = 0; retry;) {
                retry = false;
                if (log != null) {
                    if (request.isEnableDebug()) {
                        log.info("Preparing Request PDU for OID: " + pdu.getOidName() + " from: " + request.getTargetIP());
                    }
                }

                // GETNEXT asks the device for the next OID after this one, not the OID itself.
                req_pdu = prepareSingleRequestPDU(req, pdu, PDU.GETNEXT);
                try {
                    if (log != null) {
                        log.finest("Requesting: " + pdu.getOidName() + " from: " + request.getTargetIP() + " try: " + (retryCount + 1));
                    }
                    if (log != null) {
                        if (request.isEnableDebug()) {
                            log.info("Requesting (getNext): " + pdu.getOidName() + " from: " + request.getTargetIP() + " try: " + (retryCount + 1));
                        }
                    }
                    if (request.getTimeout() == 0) {
                        req.target.setTimeout(request.config.getSnmpTimeout());
                    } else {
                        req.target.setTimeout(request.getTimeout());
                    }
                    // Blocks like api.get; a reply without a PDU is handled below exactly as in
                    // snmpGet.
                    response = api.getNext(req_pdu, req.target);
                } catch (Exception e) {
                    throw new SnmpException("Unable to send request", e);
                }
                if (response == null || response.getResponse() == null) {
                    if (log != null) {
                        log.finest("Request " + pdu.getOidName() + " from: " + request.getTargetIP() + " Timeout.");
                    }
                    if (log != null) {
                        if (request.isEnableDebug()) {
                            log.info("Request " + pdu.getOidName() + " from: " + request.getTargetIP() + " Timeout.");
                        }
                    }
                    // The retry count and its limit match snmpGet: maxRetries plus one attempts,
                    // then a timeout exception.
                    retryCount++;
                    if (retryCount <= request.getMaxRetries()) {
                        retry = true;
                        try {
                            Thread.sleep(getRetrySleep);
                        } catch (Exception e) {
                            throw new SnmpException("Request timed out", new TimeoutException());
                        }
                        continue;
                    } else {
                        throw new SnmpException("Request timed out", new TimeoutException());
                    }
                }
            }

            if (log != null) {
                if (request.isEnableDebug()) {
                    log.info("Parsing Result for OID: " + pdu.getOidName() + " from: " + request.getTargetIP());
                }
            }
            SnmpCommonSnmp4J.generateResultFromResponse(pdu, log, request, response, result, mibTranslator);
            // The same configured pause between PDUs as in snmpGet.
            Thread.sleep(request.getConfig().getSnmpPause());
        }
        return result;
    }

    /**
     * TreeUtils creates its own PDUs while it walks; this factory gives those PDUs the same SNMPv3
     * context engine id and context name as the request.
     */
    private static class MyDefaultPDUFactory extends DefaultPDUFactory {

        private OctetString contextEngineId = null;
        private OctetString contextName = null;

        public MyDefaultPDUFactory(int pduType, OctetString a_contextEngineId, OctetString a_contextName) {
            super(pduType);
            contextEngineId = a_contextEngineId;
            contextName = a_contextName;
        }

        @Override
        public PDU createPDU(Target target) {
            PDU pdu = super.createPDU(target);
            // Only SNMPv3 PDUs are ScopedPDU, so the version check keeps the casts below from
            // failing for v1 and v2c targets.
            if (target.getVersion() == SnmpConstants.version3) {
                ((ScopedPDU) pdu).setContextEngineID(contextEngineId);
                ((ScopedPDU) pdu).setContextName(contextName);
            }

            return pdu;
        }

    }

    @Override
    public SnmpResult snmpWalk(SnmpRequest request) throws SnmpException, Exception {
        // Walks start with a single GET probe of each PDU's OID, and the reply to that probe
        // decides whether and how the subtree is collected.
        SnmpRequestSnmp4J req = (SnmpRequestSnmp4J) request;
        checkSession(req);
        req.target.setAddress(GenericAddress.parse(String.format("udp:%s/%s", request.getTarget(),
                request.config.getSnmpPort())));
        SnmpResult result;
        result = new SnmpResult(request);
        for (SnmpPDU pdu : request.getPduList()) {
            // The subtree walk below starts from this OID; the root OID is only parsed here and
            // checked to be valid.
            OID snmpOid = new OID(pdu.getOidNumber());
            OID snmpOidRoot = new OID(pdu.getRootOidNumber());
            // Unparseable OID strings yield no value, so they are rejected here before any request
            // is sent.
            if (snmpOid.getValue() == null) {
                throw new SnmpException("Invalid or unknown OID: " + snmpOid.toString());
            }
            if (snmpOidRoot.getValue() == null) {
                throw new SnmpException("Invalid or unknown OID: " + snmpOidRoot.toString());
            }
            int[] rootoid = snmpOidRoot.getValue();
            if (rootoid == null) {
                throw new SnmpException("Invalid or unknown OID: " + pdu.getRootOidNumber());
            }
            if (log != null) {
                log.finer("Start walk: Root PDU " + pdu.getOid() + "(" + pdu.getRootOidNumber() + ") from: " + request.getTargetIP() + ".");
            }
            if (log != null) {
                if (request.isEnableDebug()) {
                    log.info("Start walk: Root PDU " + pdu.getOid() + "(" + pdu.getRootOidNumber() + ") from: " + request.getTargetIP() + ".");
                }
            }
            // A copy that carries only the OID number and name is used for the probe and for log
            // messages.
            SnmpPDU walk_pdu = new SnmpPDU();
            walk_pdu.setOidNumber(pdu.getOidNumber());
            walk_pdu.setOid(pdu.getOid());
            int retryCount = 0;
            boolean retry = false;
            boolean next = false;

            PDU req_pdu = null;
            ResponseEvent response;
            final String OK_MSG = "Success";
            // The loop repeats only while retry is set, which happens only when the probe gets no
            // response event at all.
            do {
                // A fresh probe PDU is built only for a new probe, not for a retry, and the retry
                // count restarts from zero for that new probe.
                if (retry == false) {
                    if (next == true) {
                        req_pdu = prepareSingleRequestPDU(req, walk_pdu, PDU.GETNEXT);
                    } else {
                        req_pdu = prepareSingleRequestPDU(req, walk_pdu, PDU.GET);
                    }
                    retryCount = 0;
                }
                try {
                    if (log != null) {
                        log.finest("Requesting (getNext): " + walk_pdu.getOid() + "(" + walk_pdu.getOidNumber() + ") from: " + request.getTargetIP() + " try: " + (retryCount + 1));
                    }
                    if (log != null) {
                        if (request.isEnableDebug()) {
                            log.info("Requesting: " + walk_pdu.getOid() + "(" + walk_pdu.getOidNumber() + ") from: " + request.getTargetIP() + " try: "
                                    + (retryCount + 1));
                        }
                    }
                    if (request.getTimeout() == 0) {
                        req.target.setTimeout(request.config.getSnmpTimeout());
                    } else {
                        req.target.setTimeout(request.getTimeout());
                    }
                    // The probe is a plain GET; its value is not stored, only its outcome is used.
                    response = api.get(req_pdu, req.target);
                } catch (Exception e) {
                    throw new SnmpException("Unable to send request", e);
                }
                // Only a missing response event counts as no reply here; an event without a
                // response PDU goes on to the subtree walk in the next branch.
                if (response == null) {
                    if (log != null) {
                        log.finest("Request " + walk_pdu.getOid() + "(" + walk_pdu.getOidNumber() + ") from: " + request.getTargetIP() + " Timeout.");
                    }
                    if (log != null) {
                        if (request.isEnableDebug()) {
                            log.info("Request " + walk_pdu.getOid() + "(" + walk_pdu.getOidNumber() + ") from: " + request.getTargetIP() + " Timeout.");
                        }
                    }
                    
                    retryCount++;
                    // Same limit as the gets, maxRetries plus one attempts, but with the longer
                    // walk pause between them.
                    if (retryCount <= request.getMaxRetries()) {
                        retry = true;
                        try {
                            Thread.sleep(getWalkRetrySleep);
                        } catch (Exception e) {
                            throw new SnmpException("Request timed out", new TimeoutException());
                        }
                    } else {
                        throw new SnmpException("Request timed out", new TimeoutException());
                    }
                } else {
                    retry = false;
                    // An event without a response PDU still proceeds to a subtree walk; any
                    // timeout or error in that walk is then raised by checkWalkEvent.
                    if (response.getResponse() == null) {
                        List<TreeEvent> events = null;
                        OctetString contextEngineId = new OctetString();
                        OctetString contextName = new OctetString();
                        // Context values matter only for SNMPv3, because the factory applies them
                        // only to v3 targets, so v1 and v2c keep the empty strings.
                        if (req.target.getVersion() == SnmpConstants.version3) {
                            contextEngineId = new OctetString(req.getEngineId());
                            contextName = new OctetString(req.getConfig().getContext());
                        }
                        // A new TreeUtils is made for each walk; it sends GETNEXT PDUs built by
                        // MyDefaultPDUFactory through the shared session.
                        TreeUtils treeUtils = new TreeUtils(api, new MyDefaultPDUFactory(PDU.GETNEXT, contextEngineId, contextName));
                        if (request.getTimeout() == 0) {
                            req.target.setTimeout(request.config.getSnmpTimeout());
                        } else {
                            req.target.setTimeout(request.getTimeout());
                        }
                        // Blocks until the whole subtree under snmpOid has been read, or until an
                        // error or timeout ends it, and returns the collected events.
                        events = treeUtils.getSubtree(req.target, snmpOid);
                        for (TreeEvent event : events) {
                            // The first failed event throws; bindings from earlier events were
                            // already added to a result that is then never returned.
                            checkWalkEvent(event, pdu);
                            if (event.getStatus() == TreeEvent.STATUS_OK) {
                                for (VariableBinding vb : event.getVariableBindings()) {
                                    if (log != null) {
                                        log.finer("Received PDU " + walk_pdu.getOid() + "(" + walk_pdu.getOidNumber() + ") --> found PDU" + vb.getOid().toString() + " from: " + request.getTargetIP() + "."
                                                );
                                    }
                                    if (log != null) {
                                        if (request.isEnableDebug()) {
                                            log.info("Received PDU " + walk_pdu.getOid() + "(" + walk_pdu.getOidNumber() + ") --> found PDU" + vb.getOid().toString() + " from: " + request.getTargetIP() + ".");
                                        }
                                    }
                                    // Adds the binding to the result under "." plus its OID, the
                                    // key that the log lines below use to look it up.
                                    SnmpCommonSnmp4J.generateResultFromVB(vb, result, mibTranslator);
                                    if (log != null) {
                                        log.finer("Received Value for ." + vb.getOid().toString() + " -> " + result.getResultList().get(("." + vb.getOid().toString())).getValue() + " --> " + result.getResultList().get(("." + vb.getOid().toString())).getTagString());
                                    }
                                    if (log != null) {
                                        if (request.isEnableDebug()) {
                                            log.info("Received Value for ." + vb.getOid().toString() + " -> (" + vb.getSyntax() + ") " + result.getResultList().get(("." + vb.getOid().toString())).getTagString());
                                        }
                                    }
                                }
                            }
                        }
                    } else if (!response.getResponse().getErrorStatusText().equalsIgnoreCase(OK_MSG)
                            && (req.target.getVersion() != SnmpConstants.version1 || !response.getResponse().getErrorStatusText().equalsIgnoreCase("No such name"))) {
                        // Reached when the probe reports an error status other than "Success",
                        // unless the target is v1 and the text is "No such name"; the failure is
                        // only logged, and the walk returns with no values for this PDU instead of
                        // throwing.
                        if (log != null) {
                            log.warning("Walk for OID: " + pdu.getOidNumber() + "/" + pdu.getOid() + " failed.");
                        }
                    } else {
                        // Reached after a successful probe or a v1 "No such name" reply, which v1
                        // gives when the start OID is not itself an instance but may still have a
                        // subtree beneath it.
                        List<TreeEvent> events = null;
                        OctetString contextEngineId = new OctetString();
                        OctetString contextName = new OctetString();
                        if (req.target.getVersion() == SnmpConstants.version3) {
                            contextEngineId = new OctetString(req.getEngineId());
                            contextName = new OctetString(req.getConfig().getContext());
                        }
                        TreeUtils treeUtils = new TreeUtils(api, new MyDefaultPDUFactory(PDU.GETNEXT, contextEngineId, contextName));
                        if (request.getTimeout() == 0) {
                            req.target.setTimeout(request.config.getSnmpTimeout());
                        } else {
                            req.target.setTimeout(request.getTimeout());
                        }
                        // Same subtree collection as the branch above, starting from the PDU's
                        // OID.
                        events = treeUtils.getSubtree(req.target, snmpOid);
                        for (TreeEvent event : events) {
                            checkWalkEvent(event, pdu);
                            if (event.getStatus() == TreeEvent.STATUS_OK) {
                                for (VariableBinding vb : event.getVariableBindings()) {
                                    if (log != null) {
                                        log.finer("Received PDU " + walk_pdu.getOid() + "(" + walk_pdu.getOidNumber() + ") --> found PDU" + vb.getOid().toString() + " from: " + request.getTargetIP() + "."
                                                );
                                    }
                                    if (log != null) {
                                        if (request.isEnableDebug()) {
                                            log.info("Received PDU " + walk_pdu.getOid() + "(" + walk_pdu.getOidNumber() + ") --> found PDU ." + vb.getOid().toString() + " from: " + request.getTargetIP() + ".");
                                        }
                                    }
                                    // Each binding is stored under "." plus its OID, so a second
                                    // walk over the same subtree would reuse the same keys.
                                    SnmpCommonSnmp4J.generateResultFromVB(vb, result, mibTranslator);
                                    if (log != null) {
                                        log.finer("Received Value for ." + vb.getOid().toString() + " -> " + result.getResultList().get(("." + vb.getOid().toString())).getValue() + " --> " + result.getResultList().get(("." + vb.getOid().toString())).getTagString());
                                    }
                                    if (log != null) {
                                        if (request.isEnableDebug()) {
                                            log.info("Received Value for ." + vb.getOid().toString() + "(" + vb.getSyntax()+")  -> " + result.getResultList().get(("." + vb.getOid().toString())).getTagString());
                                        }
                                    }
                                }

                            }
                        }

                    }
                }
            } while (retry);
        }
        return result;
    }

    @Override
    public SnmpResult snmpSet(SnmpRequest request) throws SnmpException, Exception {
        // Each PDU is written with its own SET, and at most one result entry is stored for it.
        SnmpRequestSnmp4J req = (SnmpRequestSnmp4J) request;
        checkSession(req);
        req.target.setAddress(GenericAddress.parse(String.format("udp:%s/%s", request.getTarget(),
                request.config.getSnmpPort())));
        SnmpResult result;
        result = new SnmpResult(request);

        PDU req_pdu = null;
        ResponseEvent response = null;
        int retryCount = 0;
        boolean retry = false;

        for (SnmpPDU pdu : request.getPduList()) {
            for (retry = true, retryCount = 0; retry;) {

                retry = false;

                // For v1 and v2c every attempt begins with the write community; SNMPv3 targets are
                // UserTarget and skip the cast.
                if (req.target.getVersion() != SnmpConstants.version3) {
                    ((CommunityTarget) req.target).setCommunity(new OctetString(req.config.getWriteCommunity()));
                }
                // The SET carries the PDU's byte value as an OctetString, whatever syntax the
                // object has.
                req_pdu = prepareSingleRequestPDU(req, pdu, PDU.SET);
                try {
                    if (log != null) {
                        log.finest("Setting: " + pdu.getOidName() + " to: " + request.getTargetIP() + " try: " + (retryCount + 1));
                    }
                    if (log != null) {
                        if (request.isEnableDebug()) {
                            log.info("Setting: " + pdu.getOidName() + " to: " + request.getTargetIP() + " try: "
                                    + (retryCount + 1));
                        }
                    }
                    
                    if (request.getTimeout() == 0) {
                        req.target.setTimeout(request.config.getSnmpTimeout());
                    } else {
                        req.target.setTimeout(request.getTimeout());
                    }
                    // Blocks until a reply or the target's timeout, like the gets.
                    response = api.set(req_pdu, req.target);
                } catch (Exception e) {
                    throw new SnmpException("Unable to send request", e);
                }
                if (response != null && response.getResponse() != null) {

                    // The result is filled from every reply, including error replies, before its
                    // error code is examined.
                    SnmpCommonSnmp4J.generateResultFromResponse(pdu, log, request, response, result, mibTranslator);

                    // Retry once with the read community
                    if (result.getErrorCode() == 6) {
                        // Error code 6 allows exactly one more attempt: retryCount 1 passes the
                        // test, and a second 6 leaves the loop keeping that reply's result.
                        retryCount++;
                        if (retryCount <= 1) {
                            retry = true;
                            if (req.target.getVersion() != SnmpConstants.version3) {
                                ((CommunityTarget) req.target).setCommunity(new OctetString(req.config.getCommunity()));
                            }
                            continue;
                        }
                    }

                } else {
                    if (log != null) {
                        log.finest("Setting " + pdu.getOidName() + " to: " + request.getTargetIP() + " Timeout.");
                    }
                    if (log != null) {
                        if (request.isEnableDebug()) {
                            log.info("Setting " + pdu.getOidName() + " to: " + request.getTargetIP() + " Timeout.");
                        }
                    }
                    // A missing reply is retried a fixed three times, whatever
                    // request.getMaxRetries says: attempts 1 to 4, then a timeout exception.
                    retryCount++;
                    if (retryCount <= 3) {
                        retry = true;
                        if (retryCount == 2 && req.target.getVersion() != SnmpConstants.version3) {
                            ((CommunityTarget) req.target).setCommunity(new OctetString(req.config.getCommunity()));
                        }
                        try {
                            // The same fixed pause between every set retry.
                            Thread.sleep(setRetrySleep);
                        } catch (Exception e) {

                            throw new SnmpException("Request timed out", new TimeoutException());
                        }
                        continue;
                    } else {
                        throw new SnmpException("Request timed out", new TimeoutException());
                    }
                }
            }
            // The configured pause between PDUs, as in the gets.
            Thread.sleep(request.getConfig().getSnmpPause());
        }
        return result;
    }

    // a failed walk step ends the walk: a timeout as the gets report it, else with the walk's error
    private static void checkWalkEvent(TreeEvent event, SnmpPDU pdu) throws SnmpException {
        if (event.isError()) {
            if (event.getStatus() == TreeEvent.STATUS_TIMEOUT) {
                throw new SnmpException("Request timed out", new TimeoutException());
            }
            throw new SnmpException("Walk for OID: " + pdu.getOidNumber() + "/" + pdu.getOid() + " failed: " + event.getErrorMessage());
        }
    }

    /**
     * Fails fast with a clear message before the operation sets an address on a target that does
     * not exist.
     */
    private void checkSession(SnmpRequestSnmp4J request) throws SnmpException {

        if (request.target == null) {
            throw new SnmpException("SNMP Session not opened");
        }
    }

    /**
     * The first attempt reuses any cached USM user. If the failure message contains "engineid is
     * wrong", in any letter case, the PDU is built again with regetEngineId, which removes and
     * re-adds the user entries for that engine id and security name. Any other failure is rethrown
     * unchanged.
     */
    private PDU prepareSingleRequestPDU(SnmpRequestSnmp4J request, SnmpPDU pdu, int cmd)
            throws SnmpException {
        try {
            return prepareSingleRequestPDU(request, pdu, cmd, false);
        } catch (Exception e) {
            if (e.getMessage().toLowerCase().contains("engineid is wrong")) {
                return prepareSingleRequestPDU(request, pdu, cmd, true);
            }
            throw e;
        }
    }

    /**
     * Registers the listed SHA-2 authentication protocols and the DES, 3DES and AES privacy
     * variants in the process-wide SecurityProtocols singleton, so they apply to every snmp4j
     * session in the JVM.
     */
    public void addDefaultSecurityProtocols() {
        // add the built in authentication protocols
        SecurityProtocols.getInstance().addAuthenticationProtocol(
                new AuthHMAC128SHA224());
        SecurityProtocols.getInstance().addAuthenticationProtocol(
                new AuthHMAC192SHA256());
        SecurityProtocols.getInstance().addAuthenticationProtocol(
                new AuthHMAC256SHA384());
        SecurityProtocols.getInstance().addAuthenticationProtocol(
                new AuthHMAC384SHA512());
        // add the built in privacy protocols
        SecurityProtocols.getInstance().addPrivacyProtocol(new PrivDES());
        SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES128());
        SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES192());
        SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES256());
        SecurityProtocols.getInstance().addPrivacyProtocol(
                new PrivAES192With3DESKeyExtension());
        SecurityProtocols.getInstance().addPrivacyProtocol(
                new PrivAES256With3DESKeyExtension());
        SecurityProtocols.getInstance().addPrivacyProtocol(new Priv3DES());
    }

    /**
     * Builds a one-binding PDU of the given command type for the request's target version; for
     * SNMPv3 it also makes sure the USM, the engine id, the user entry and the target's security
     * settings are ready.
     */
    private PDU prepareSingleRequestPDU(SnmpRequestSnmp4J request,
            SnmpPDU pdu, int cmd, boolean regetEngineId)
            throws SnmpException {
        OID snmpOid = new OID(pdu.getOidNumber());
        if (snmpOid.getValue() == null) {
            throw new SnmpException("Invalid or unknown OID: " + pdu.getOidNumber());
        }
        PDU req_pdu = null;
        // The PDU class follows the target version: ScopedPDU for v3, PDUv1 for v1, and a plain
        // PDU otherwise.
        if (request.target.getVersion() == SnmpConstants.version3) {
            req_pdu = new ScopedPDU();
        } else if (request.target.getVersion() == SnmpConstants.version1) {
            req_pdu = new PDUv1();
        } else {
            req_pdu = new PDU();
        }

        try {
            // Only SET carries a value; GET and GETNEXT send the OID alone.
            if (cmd == PDU.SET) {
                req_pdu.add(new VariableBinding(snmpOid, new OctetString(
                        pdu.getByteValue())));
            } else {
                req_pdu.add(new VariableBinding(snmpOid));
            }
            req_pdu.setType(cmd);
            // The same timeout rule as the callers use: 0 falls back to the configured timeout.
            if (request.getTimeout() == 0) {
                request.target.setTimeout(request.config.getSnmpTimeout());
            } else {
                request.target.setTimeout(request.getTimeout());
            }
            if (request.target.getVersion() == SnmpConstants.version3) {
                // SNMP v3 specific in PDU
                OctetString securityName = new OctetString(request.getConfig().getUserName());
                OctetString engineId = null;
                UsmUserEntry usmUser = null;

                try {
                    // The USM is added to the shared SecurityModels registry, where later getUSM
                    // calls find it, so this setup runs only while none is registered.
                    if (api.getUSM() == null) {
                        // A new local engine id is created, and the USM starts with engine boots
                        // set to 0.
                        OctetString localEngineId = new OctetString(
                                MPv3.createLocalEngineID());

                        addDefaultSecurityProtocols();
                        USM usm = new USM(SecurityProtocols.getInstance(),
                                localEngineId, 0);
                        SecurityModels.getInstance().addSecurityModel(usm);
                        SecurityModels.getInstance().addSecurityModel(
                                new TSM(localEngineId, false));
                    }
                    // The engine id is discovered once for each request object and then reused by
                    // all of its PDUs and retries.
                    if (request.getEngineId() == null) {
                        // Discover the SNMP engine id
                        request.setEngineId(api.discoverAuthoritativeEngineID(
                                GenericAddress.parse(String.format("udp:%s/%s", request.getTarget(),
                                        request.config.getSnmpPort())),
                                request.config.getSnmpTimeout()));

                        // A failed discovery goes to the catch below with engineId still null, so
                        // no user entry is removed.
                        if (request.getEngineId() == null) {
                            throw new Exception(
                                    "SNMP v3 Engine Id discovery failed");
                        }
                    }

                    engineId = new OctetString(request.getEngineId());
                    // The configured protocol names are turned into snmp4j OIDs; a null OID is
                    // treated below as no protocol.
                    OID authProtocol = SnmpCommonSnmp4J.translateAuthProtocol(
                            AuthenticationProtocolEnum.get(request.getConfig().getAuthProtocol()));
                    OID privProtocol = SnmpCommonSnmp4J.translatePrivProtocol(
                            PrivacyProtocolEnum.get(request.getConfig().getPrivProtocol()));
                    if (api.getUSM() != null) {
                        // The clear flag is used once and then reset, so only the next PDU drops
                        // the cached user entries.
                        if (regetEngineId || request.isClearUSM()) {
                            api.getUSM().removeAllUsers(engineId, securityName);
                            request.setClearUSM(false);
                            usmUser = null;
                        } else {
                            // An existing entry for this engine id and user name is reused instead
                            // of being registered again.
                            usmUser = api.getUSM().getUserTable().getUser(
                                    engineId, securityName);
                        }
                    }
                    // A new entry is needed when none was found, when entries were just removed,
                    // or when no USM was returned.
                    if (usmUser == null) {
                        // Create the USM entry for the user
                        OctetString authPassphrase = new OctetString(request
                                .getConfig().getAuthPassword());
                        OctetString privPassphrase = new OctetString(request
                                .getConfig().getPrivPassword());

                        // The entry is keyed by user name and engine id, and snmp4j finds it when
                        // sending to this target.
                        api.getUSM().addUser(
                                securityName,
                                engineId,
                                new UsmUser(securityName, authProtocol, authPassphrase,
                                        privProtocol, privPassphrase));
                    }
                    // The security level follows the protocols: none gives noAuthNoPriv, auth only
                    // gives authNoPriv, both give authPriv; privacy without authentication leaves
                    // the target's level unchanged.
                    if (authProtocol == null && privProtocol == null) {
                        request.target.setSecurityLevel(SecurityLevel.NOAUTH_NOPRIV);
                    } else {
                        if (authProtocol != null && privProtocol == null) {
                            request.target.setSecurityLevel(SecurityLevel.AUTH_NOPRIV);
                        } else {
                            if (authProtocol != null && privProtocol != null) {
                                request.target.setSecurityLevel(SecurityLevel.AUTH_PRIV);
                            }
                        }
                    }
                    ((ScopedPDU) req_pdu).setContextName(new OctetString(request.getConfig().getContext()));
                    // The target's security name must equal the registered user name so the USM
                    // entry added above is used for this target.
                    request.target.setSecurityName(securityName);
                    ((UserTarget) request.target).setAuthoritativeEngineID(request.getEngineId());
                } catch (Exception e) {
                    // Rollback
                    if (engineId != null && securityName != null) {
                        // Removes any entries for this engine id and user, so the next attempt
                        // registers the user from scratch.
                        api.getUSM().removeAllUsers(engineId, securityName);
                    }
                    // The cause's message is kept in the text, which the wrapper searches for
                    // "engineid is wrong".
                    throw new SnmpException("SNMPv3 protocol error Error: 10 - " + e.getMessage(),
                            request.getTargetIP());
                }

            }
        } catch (Exception e) {
            // Every failure, including the SNMPv3 exception above, is wrapped once more before it
            // reaches the wrapper.
            throw new SnmpException(e);
        }
        return req_pdu;
    }

    @Override
    public SnmpRequest getNewRequestInstance(SnmpConfiguration config) {
        // Requests made here are SnmpRequestSnmp4J, the type every operation casts to.
        return new SnmpRequestSnmp4J(this, config);
    }

    @Override
    public void discard() {
        // Closing the session also closes its transport; api is then set to null, so a second call
        // does nothing.
        if (api != null) {

            try {
                api.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            api = null;
        }
    }

    @Override
    public void finalize() {
        // discard is called here too, so a session that is still open gets closed.
        discard();
    }
}
