/*
 * Maps integer service state codes to named constants and back, with unknown as the fallback.
 */
package agent.watchdog;

public enum AgentServiceStateEnum {
    unknown(0),
    serviceUpAndRunning(1),
    serviceDown(2),
    serviceNoHealth(4),
    dbFailure(8),
    dbGeneralFailure(32),
    noDeviceUpdates(64),
    syncFailure(128),
    noSync(256);

    private int value;
    
    public int getValue() {
        return value;
    }

    AgentServiceStateEnum(int value) {
        this.value = value;
    }

    /**
     * Scans every constant for an exact code match, so any code not listed, such as 3 or 16,
     * returns unknown rather than null.
     */
    public static AgentServiceStateEnum get(int value) {
        for (AgentServiceStateEnum l : AgentServiceStateEnum.values()) {
            if (l.value == value) {
                return l;
            }
        }
        return unknown;
    }
}
