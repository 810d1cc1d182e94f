/*
 * Holds firmware name cleanup rules bound by JAXB from firmwarecleanup.xml, which lives in the
 * device definition directory of the agent's system config. Both methods build that path and pass
 * it with this class to the inherited NameCleanup loaders.
 */
package components.core.device.definition;

import components.core.manager.AgentManager;

import java.io.IOException;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
public class FirmwareCleanup extends NameCleanup
{

	/**
	 * The path is rebuilt from the agent's config on every call, so a changed definition directory
	 * takes effect here. XML and I/O failures reach the caller as the declared exceptions.
	 */
	public static FirmwareCleanup loadDefinition(String agentId) throws XMLStreamException,IOException
	{
		return loadDefinition(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceDefinitionPath() + "/firmwarecleanup.xml", FirmwareCleanup.class);
	}
	
	/**
	 * Uses the same file path as loadDefinition, but is called on an existing instance.
	 */
	public FirmwareCleanup getNewestDefinition(String agentId) throws XMLStreamException,IOException
	{
		return getNewestDefinition(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceDefinitionPath() + "/firmwarecleanup.xml", FirmwareCleanup.class);
	}
}
