/*
 * Keeps a registry of per-agent handler holders, keyed by agent id in the map inherited from the
 * core manager, and hands out the store, device and config handlers of a registered agent. Each
 * lookup returns null when the id has no entry. initInstance creates the shared instance and must
 * run before getInstance gives a usable object.
 */
package components.agent.manager;

import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IConfigHandler;
import components.agent.interfaces.IDeviceHandler;
import components.agent.interfaces.IStoreHandler;

public class AgentManager extends components.core.manager.AgentManager {

	/**
	 * Private, so instances come only from initInstance.
	 */
	private AgentManager(boolean serverSite, boolean subAgent) {
		super(serverSite, subAgent);
	}

	@Override
	public IStoreHandler getStoreHandler(String agentId, long threadId) throws Exception {
		// The cast relies on the map holding IAgentHandlers, as addAgent stores them; an unknown
		// agentId yields null.
		IAgentHandlers agent = (IAgentHandlers) agentHandlerMap.get(agentId);
		if (agent != null) {
			return agent.getStoreHandler(threadId);
		}
		return null;
	}

	@Override
	public IAgentHandlers getAgentHandlerHolder(String agentId) {
		return (IAgentHandlers) agentHandlerMap.get(agentId);
	}

	@Override
	public IStoreHandler getStoreHandler(String agentId) throws Exception {
		IAgentHandlers agent = (IAgentHandlers) agentHandlerMap.get(agentId);
		if (agent != null) {
			return agent.getStoreHandler();
		}
		return null;
	}

	/**
	 * Builds the instance only when none exists, so on a second call the serverSite and subAgent
	 * arguments are ignored and the existing instance is returned.
	 */
	public static AgentManager initInstance(boolean serverSite, boolean subAgent) {
		if (instance == null) {
			instance = new AgentManager(
					serverSite, subAgent);
		}
		return (AgentManager) instance;
	}

	/**
	 * Put-if-absent under the instance lock: the first holder registered for an id wins, and a
	 * later holder with the same id is dropped, so callers should use the returned holder.
	 */
	public synchronized IAgentHandlers addAgent(IAgentHandlers agentData) {
		if (!agentHandlerMap.containsKey(agentData.getAgentId())) {
			agentHandlerMap.put(agentData.getAgentId(), agentData);
			return agentData;
		}
		return (IAgentHandlers) agentHandlerMap.get(agentData.getAgentId());
	}

	@Override
	public IDeviceHandler getDeviceHandler(String agentId) {
		IAgentHandlers agent = (IAgentHandlers) agentHandlerMap.get(agentId);
		if (agent != null) {
			return agent.getDeviceHandler();
		}
		return null;
	}

	@Override
	public IConfigHandler getConfigHandler(String agentId) {
		IAgentHandlers agent = (IAgentHandlers) agentHandlerMap.get(agentId);
		if (agent != null) {
			return agent.getConfigHandler();
		}
		return null;
	}

	/**
	 * May be null until initInstance has run.
	 */
	public static AgentManager getInstance() {
		return (AgentManager) instance;
	}

}
