/*
 * Opens and closes a WebNMS SnmpSession for one request, configured from SnmpConfiguration with
 * either the read or the write community. The constructor casts the API to its WebNMS subtype
 * because openSession needs that subtype's api field to build the session. closeSession, finalize
 * and interruptSession each close the session if one exists.
 */
package components.snmp;

import com.adventnet.snmp.snmp2.SnmpSession;

class SnmpRequestWebNMS extends SnmpRequest {
    SnmpSession session = null;
    SnmpAPIWebNMS snmpAPI = null;

    /*
     * Constructor
     */
    SnmpRequestWebNMS(SnmpAPI snmpAPI, SnmpConfiguration config) {
        this.snmpAPI = (SnmpAPIWebNMS) snmpAPI;
        this.mibTranslator = snmpAPI.getMibTranslator();
        this.config = config;
        this.maxRetries = config.getMaxRetries();
    }

    /*
     * setup a new SNMP session
     */
    @Override
    public void openSession(boolean write) throws SnmpException {
        // initialize a new SnmpSession
        try {
            session = new SnmpSession(snmpAPI.api);
            // The name embeds the inherited getTargetIP value, so sessions for different agents
            // can be told apart.
            session.setName("SNMP Session: " + this.getTargetIP());
            session.setVersion(SnmpCommonWebNMS.translateSnmpVersion(SnmpVersionEnum.get(
                    config.getVersion())));
            if (write) {
                session.setCommunity(config.getWriteCommunity());
            } else {
                session.setCommunity(config.getCommunity());
            }
            session.setTimeout(config.getSnmpTimeout());
            // open runs last, after name, version, community and timeout are already set.
            session.open();
        } catch (com.adventnet.snmp.snmp2.SnmpException e) {
            // Only the library exception's cause is passed on, so if it has no cause, null reaches
            // SnmpException.
            throw new SnmpException("Unable to open session", e.getCause());
        }
    }

    /*
     * close the SNMP session
     */
    @Override
    public void closeSession() {
        if (session != null) {
            session.close();
        }
        // Nulling the field turns a second call, such as finalize after an explicit close, into a
        // no-op.
        session = null;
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
        if (session != null) {
            // The field is left set here, so a later closeSession calls close on the same session
            // again.
            session.interrupt();
            session.close();
        }
    }
}
