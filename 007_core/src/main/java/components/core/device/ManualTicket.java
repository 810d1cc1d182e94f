/*
 * Plain data holder marked as a JAXB root element, whose public fields carry manual ticket details
 * for XML binding.
 */
package components.core.device;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Manually create a ticket
 *
 */
@XmlRootElement
public class ManualTicket {

	public String deviceId;

	public String contactId;

	public String name;

	public String email;

	public String phone;

	public String errorDescription;

	public boolean copy;

}
