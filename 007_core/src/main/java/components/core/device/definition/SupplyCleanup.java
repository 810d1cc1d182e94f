/*
 * Loads supply cleanup definitions for an agent from a supplycleanup.xml file in that agent's
 * configured device definition directory. It reuses the NameCleanup loading helpers, passing
 * SupplyCleanup as the target type.
 */
package components.core.device.definition;

import components.core.manager.AgentManager;

import java.io.IOException;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
public class SupplyCleanup extends NameCleanup {

	static public SupplyCleanup loadDefinition(String agentId) throws XMLStreamException, IOException {
		return loadDefinition(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceDefinitionPath()+"/supplycleanup.xml", SupplyCleanup.class);
	}
	
	/**
	 * This is an instance method, yet only the agent id decides which file path is passed on.
	 */
	public SupplyCleanup getNewestDefinition(String agentId) throws XMLStreamException, IOException {
		return getNewestDefinition(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceDefinitionPath()+"/supplycleanup.xml", SupplyCleanup.class);
	}

	
}
