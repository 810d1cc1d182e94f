/*
 * Holds manufacturer name cleanup rules loaded from manufacturercleanup.xml in the agent's device
 * definition directory. Unlike the firmware and model variants, it overrides the two-argument
 * clean.
 */
package components.core.device.definition;

import components.core.manager.AgentManager;

import java.io.IOException;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
public class ManufacturerCleanup extends NameCleanup
{
	
	public static ManufacturerCleanup loadDefinition(String agentId) throws XMLStreamException,IOException
	{
		return loadDefinition(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceDefinitionPath() + "/manufacturercleanup.xml", ManufacturerCleanup.class);
	}
	
	/**
	 * Delegates to the inherited three-argument clean with null in the middle position. Callers
	 * therefore pass only the name and the preferred brands string.
	 */
	@Override
	public String clean(String name, String preferredBrands)
	{
		return super.clean(name, null, preferredBrands);
	}
	
	
	/**
	 * Reads the same manufacturercleanup.xml path as loadDefinition, typed to this class.
	 */
	public ManufacturerCleanup getNewestDefinition(String agentId) throws XMLStreamException,IOException
	{
		return getNewestDefinition(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDeviceDefinitionPath() + "/manufacturercleanup.xml", ManufacturerCleanup.class);
	}
}
