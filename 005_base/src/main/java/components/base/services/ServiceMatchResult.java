/*
 * JAXB-mapped holder of five public int device counts; it has no logic.
 */
package components.base.services;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ServiceMatchResult 
{
	public int matchedDevices;
	public int unMatchedDevices;
        public int serviceDevices;
	public int missedDevices;     
	public int totalDevices;
}
