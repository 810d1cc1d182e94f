package components.core.localagent;

import components.core.contacts.Location;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**Agent Version information.
 **/
@XmlRootElement
public class AgentInfo {

	/**Number of found local printers.
	 **/
	public int localPrinterCount;

	/**Name of the computer where the agent running.
	 **/
	public String agentName;

	/**Version of the LocalAgent.
	 **/
	public String agentVersion;

	/**Ids of found local printers.
	 **/
	@XmlElement(name="deviceId")
	public List<DeviceId> deviceIds = new ArrayList<>();

	/**Location of the LocalAgent.
	 **/
	public Location agentLocation;

}
