/*
 * Message with XML root element RPCOperation for a requested device operation. It adds no fields
 * to AmqWidgetData and ignores unknown JSON properties.
 */
package components.common.rabbitmq;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Remote operation requested for a device.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "RPCOperation")
public class AmqRPCOperation extends AmqWidgetData {

	private static final long serialVersionUID = 1L;

	/**
	 * No-argument constructor for unmarshalling.
	 */
	protected AmqRPCOperation() {
	}
}
