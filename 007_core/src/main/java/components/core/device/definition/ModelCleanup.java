/*
 * Holds model name cleanup rules bound by JAXB from modelcleanup.xml under the agent's device
 * definition directory. Loading is delegated to the inherited NameCleanup helpers, which receive
 * the path and this class.
 */
package components.core.device.definition;

import components.core.manager.AgentManager;

import java.io.IOException;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
public class ModelCleanup extends NameCleanup
{

	/**
	 * Looks up the agent's config through the AgentManager singleton on each call.
	 */
	public static ModelCleanup loadDefinition(String agentId) throws XMLStreamException,IOException
	{
		return loadDefinition(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceDefinitionPath() + "/modelcleanup.xml", ModelCleanup.class);
	}
	
	
	
	/**
	 * Uses the same modelcleanup.xml path as loadDefinition.
	 */
	public ModelCleanup getNewestDefinition(String agentId) throws XMLStreamException,IOException
	{
		return getNewestDefinition(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceDefinitionPath() + "/modelcleanup.xml", ModelCleanup.class);
	}
}
