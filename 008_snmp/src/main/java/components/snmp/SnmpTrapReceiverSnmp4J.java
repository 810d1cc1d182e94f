package components.snmp;

import com.adventnet.snmp.snmp2.Snmp3Message;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.MultiThreadedMessageDispatcher;
import org.snmp4j.util.ThreadPool;

public class SnmpTrapReceiverSnmp4J extends SnmpTrapReceiver implements CommandResponder {

    protected MultiThreadedMessageDispatcher dispatcher;
    protected Snmp snmp = null;
    protected Address listenAddress;
    protected ThreadPool threadPool;
    protected int n = 0;
    protected long start = -1;

    public SnmpTrapReceiverSnmp4J(MibTranslator mibTranslator, SnmpTrapHandler trapHandler) {
        this.mibTranslator = mibTranslator;
        this.trapHandler = trapHandler;
    }

    @Override
    public void start() throws SnmpException {
        try {
            // This method starts the SnmpTrapReceiver, making the listener
            // start listening on the specified port.
            threadPool = ThreadPool.create("Trap", 10);
            dispatcher = new MultiThreadedMessageDispatcher(threadPool,
                    new MessageDispatcherImpl());
            listenAddress = GenericAddress.parse("udp:0.0.0.0/" + this.getPort());
            TransportMapping<?> transportMapping;

            if (listenAddress instanceof UdpAddress) {
                transportMapping = new DefaultUdpTransportMapping(
                        (UdpAddress) listenAddress);
            } else {
                transportMapping = new DefaultTcpTransportMapping(
                        (TcpAddress) listenAddress);
            }

            snmp = new Snmp(dispatcher, transportMapping);
            snmp.getMessageDispatcher().addMessageProcessingModel(new MPv1());
            snmp.getMessageDispatcher().addMessageProcessingModel(new MPv2c());
            snmp.addCommandResponder(this);
            snmp.listen();
            setStarted(true);
        } catch (Exception e) {
            throw new SnmpException(e);
        }
    }

    @Override
    public void stop() {
        if (snmp != null) {
            try {
                snmp.close();
            } catch (IOException e) {
            }
            snmp = null;
            setStarted(false);
        }
    }

    @Override
    public void discard() {
        stop();
    }

    @Override
    public void finalize() {
        discard();
    }

    // override this to do some custom authentication
    public boolean authenticate(com.adventnet.snmp.snmp2.SnmpPDU pdu, String community) {
        if (pdu.getVersion() == 3) {
            // do authentication
            return !((Snmp3Message) pdu.getMsg()).isAuthenticationFailed();
        } else {
            return pdu.getCommunity().equals(community);
        }
    }

    @Override
    public void processPdu(CommandResponderEvent crEvent) {
        SnmpResult snmpResult = new SnmpResult(null);

        // Process PDU.
        PDU pdu = crEvent.getPDU();

        if (pdu.getType() == PDU.V1TRAP) {
            // we received a V1 trap
            PDUv1 pduV1 = (PDUv1) pdu;

            // set the sender session of the trap notification
            snmpResult.setSessionId("V1TRAP");

            // set the community name
            snmpResult.setCommunity(new String(crEvent.getSecurityName()));

            // set enterprise (OID of the notification)
            SnmpPDU epPDU = new SnmpPDU();
            epPDU.setOid(pduV1.getEnterprise().toString());
            if (mibTranslator != null) {
                epPDU.setOidName(mibTranslator.translateToNames(epPDU.getOid()));
            }
            if (mibTranslator != null) {
                epPDU.setOidNumber(mibTranslator.translateToNumbers(epPDU.getOid()));
            }
            snmpResult.setEnterprise(epPDU);

            // set the IP of the agent request initiator
            snmpResult.setAgentIp(pduV1.getAgentAddress().getInetAddress().getHostAddress());

            snmpResult.setAgentHostname(SnmpUtils.getHostname(snmpResult.getAgentIp()));

            // set the generic trap type
            snmpResult.setTrapType(pduV1.getGenericTrap());

            // set the specific trap type
            snmpResult.setSpecificTrapType(pduV1.getSpecificTrap());

            // set the time when the trap occurred
            snmpResult.setTrapTime(pduV1.getTimestamp());

            // set snmp version
            snmpResult.setVersion(
                    SnmpCommonSnmp4J.translateSnmpVersion(pdu.getType()));
        } else if (pdu.getType() == PDU.TRAP) {
            // we received a V2 trap: no agent address, its time and trap OID come as VBs
            // (sysUpTime.0, snmpTrapOID.0), mapped to the v1 fields as RFC 3584 does
            Variable upTime = pdu.getVariable(SnmpConstants.sysUpTime);
            Variable trapOID = pdu.getVariable(SnmpConstants.snmpTrapOID);
            int genericTrap = 0;
            int specificTrap = 0;
            OID enterprise = null;
            if (trapOID instanceof OID) {
                genericTrap = SnmpConstants.getGenericTrapID((OID) trapOID);
                if (genericTrap >= 0) {
                    // a standard trap: enterprise is snmpTrapEnterprise.0 or else snmpTraps
                    Variable trapEnterprise = pdu.getVariable(SnmpConstants.snmpTrapEnterprise);
                    enterprise = trapEnterprise instanceof OID ? (OID) trapEnterprise : SnmpConstants.snmpTraps;
                } else {
                    // enterprise specific: the last sub-identifier is the specific type, the rest
                    // (without a trailing 0) the enterprise
                    genericTrap = PDUv1.ENTERPRISE_SPECIFIC;
                    enterprise = new OID((OID) trapOID);
                    specificTrap = enterprise.removeLast();
                    if (enterprise.size() > 1 && enterprise.last() == 0) {
                        enterprise.removeLast();
                    }
                }
            }

            // set the sender session of the trap notification
            snmpResult.setSessionId("V1TRAP");

            // set the community name
            snmpResult.setCommunity(new String(crEvent.getSecurityName()));

            // set enterprise (OID of the notification)
            SnmpPDU epPDU = new SnmpPDU();
            if (enterprise != null) {
                epPDU.setOid(enterprise.toString());
                if (mibTranslator != null) {
                    epPDU.setOidName(mibTranslator.translateToNames(epPDU.getOid()));
                }
                if (mibTranslator != null) {
                    epPDU.setOidNumber(mibTranslator.translateToNumbers(epPDU.getOid()));
                }
                snmpResult.setEnterprise(epPDU);
            }

            // set the IP of the agent request initiator
            snmpResult.setAgentIp(((IpAddress) crEvent.getPeerAddress()).getInetAddress().getHostAddress());

            snmpResult.setAgentHostname(SnmpUtils.getHostname(snmpResult.getAgentIp()));

            // set the generic trap type
            snmpResult.setTrapType(genericTrap);

            // set the specific trap type
            snmpResult.setSpecificTrapType(specificTrap);

            // set the time when the trap occurred
            if (upTime != null) {
                snmpResult.setTrapTime(upTime.toLong());
            }

            // set snmp version
            snmpResult.setVersion(
                    SnmpCommonSnmp4J.translateSnmpVersion(pdu.getType()));
        }

        // Process VBs
        Vector<? extends VariableBinding> varBinds = pdu.getVariableBindings();
        if (varBinds != null && !varBinds.isEmpty()) {
            Iterator<? extends VariableBinding> varIter = varBinds.iterator();
            StringBuilder resultset = new StringBuilder();
            resultset.append("-----");

            while (varIter.hasNext()) {
                VariableBinding vb = varIter.next();
                try {
                    SnmpCommonSnmp4J.generateResultFromVB(vb, snmpResult, mibTranslator);
                } catch (SnmpException e1) {
                }
            }
        }
        trapHandler.handleTrap(snmpResult, pdu.getRequestID().toInt());
    }
}
