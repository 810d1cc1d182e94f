package components.snmp;

/**
 * Receives the traps a SnmpTrapReceiver has decoded.
 */
public interface SnmpTrapHandler {

    /**
     * @param trap the decoded trap (agent, enterprise, trap types, variable bindings)
     * @param requestID request id of the trap PDU
     * @return true when the trap was handled
     */
    boolean handleTrap(SnmpResult trap, int requestID);
}
