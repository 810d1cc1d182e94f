/*
 * Holds one process-wide configuration handler in a static field that setCurrentConfig replaces
 * and getCurrentConfig returns, both synchronized on the class; it is null until first set.
 */
package components.core.manager;

import components.core.interfaces.IConfigHandler;

public class ConfigManager {


	protected static IConfigHandler currentConfig;

	/**
	 * @return the currentConfig
	 */
	public synchronized static IConfigHandler getCurrentConfig() {
		return currentConfig;
	}

	/**
	 * @param currentConfig
	 *            the currentConfig to set
	 */
	public synchronized static void setCurrentConfig(
			IConfigHandler currentConfig) {
		ConfigManager.currentConfig = currentConfig;
	}
	

}
