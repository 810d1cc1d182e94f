/*
 * Ticket message for a device, with XML root element TicketData. It adds nothing to AmqWidgetData
 * and ignores unknown JSON properties.
 */
package components.common.rabbitmq;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Ticket message for a device.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "TicketData")
public class AmqTicketData extends AmqWidgetData {

	private static final long serialVersionUID = 1L;

	protected AmqTicketData() {
	}
}
