package components.agent.manager;

import components.agent.interfaces.IConfigHandler;

public class ConfigManager extends components.core.manager.ConfigManager {

	/**
	 * @return the currentConfig of the agent
	 */
	public synchronized static IConfigHandler getCurrentConfig() {
		return (IConfigHandler) currentConfig;
	}

}
