/*
 * Service status message of a device, with XML root element ServiceWidgetData. It adds a long
 * text, a short text and a numeric status value to the AmqWidgetData fields, and ignores unknown
 * JSON properties.
 */
package components.common.rabbitmq;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Service widget message: the service status of a device.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "ServiceWidgetData")
public class AmqServiceWidgetData extends AmqWidgetData {

	private static final long serialVersionUID = 1L;

	public String serviceStatusMessageLong;
	public String serviceStatusMessageShort;
	public int serviceStatusValue;

	/**
	 * No-argument constructor for unmarshalling.
	 */
	protected AmqServiceWidgetData() {
	}
}
