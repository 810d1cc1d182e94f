package agent.watchdog;

/**
 * State of the agent service found by a watchdog health check: the AgentServiceStateEnum bits found,
 * and the agent's database error (its text and type) when the agent reports one.
 */
public class AgentServiceState {
    public int serviceState = AgentServiceStateEnum.unknown.getValue();
    public String dbError = "";
    public int dbErrorType = 0;
}
