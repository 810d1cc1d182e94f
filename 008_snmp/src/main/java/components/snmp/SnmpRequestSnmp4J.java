/*
 * Builds an SNMP4J target for one request from an SnmpConfiguration: a UserTarget for version 3,
 * otherwise a CommunityTarget carrying the read or write community. The constructor casts the API
 * to its SNMP4J subtype and caches the MIB translator, configuration and retry count. openSession
 * fills the target field, and closeSession or finalize sets it back to null.
 */
package components.snmp;

import org.snmp4j.CommunityTarget;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.smi.OctetString;

class SnmpRequestSnmp4J extends SnmpRequest {
    Target target = null;
    SnmpAPISnmp4J snmpAPI = null;

    /*
     * Constructor
     */
    SnmpRequestSnmp4J(SnmpAPI snmpAPI, SnmpConfiguration config) {
        this.snmpAPI = (SnmpAPISnmp4J) snmpAPI;
        this.mibTranslator = snmpAPI.getMibTranslator();
        this.config = config;
        this.maxRetries = config.getMaxRetries();
    }

    /*
     * setup a new SNMP session
     */
    @Override
    public void openSession(boolean write) throws SnmpException {
        // initialize a new target
        if (config.getVersion() == SnmpVersionEnum.V3.getValue()) {
            // Version 3 gets no community here; the write flag matters only on the community
            // branch below.
            target = new UserTarget();
        } else {
            target = new CommunityTarget();
            if (write) {
                ((CommunityTarget) target).setCommunity(new OctetString(config.getWriteCommunity()));
            } else {
                ((CommunityTarget) target).setCommunity(new OctetString(config.getCommunity()));
            }
        }
        // These settings apply to both target kinds. The configured version number goes through
        // SnmpVersionEnum.get before being translated to the SNMP4J constant.
        target.setRetries(maxRetries);
        target.setTimeout(config.getSnmpTimeout());
        target.setVersion(SnmpCommonSnmp4J.translateSnmpVersion(
                SnmpVersionEnum.get(config.getVersion())));
    }

    /*
     * close the SNMP session
     */
    @Override
    public void closeSession() {
        target = null;
    }

    /*
     * garbage collection (make sure the session is closed)
     */
    @Override
    public void finalize() {
        closeSession();
    }

    @Override
    public void interruptSession() {
        if (target != null) {
        }
    }
}
