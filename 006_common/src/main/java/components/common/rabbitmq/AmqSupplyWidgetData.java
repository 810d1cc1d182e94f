/*
 * Toner status message of a device, with XML root element SupplyWidgetData, built from the agent's
 * SupplyWidgetData. The device's IP, host and DNS names go to AmqWidgetData. The toner id and both
 * status texts are copied, and the status enum is stored as its int value.
 */
package components.common.rabbitmq;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.widget.SupplyWidgetData;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Supply widget message: the status of one toner of a device.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "SupplyWidgetData")
public class AmqSupplyWidgetData extends AmqWidgetData {

	private static final long serialVersionUID = 1L;

	public String tonerId;
	public String tonerStatusMessageLong;
	public String tonerStatusMessageShort;
	public int tonerStatusValue;

	/**
	 * No-argument constructor for unmarshalling.
	 */
	protected AmqSupplyWidgetData() {
	}

	public AmqSupplyWidgetData(String serverId, String dealerNo, String agentId, String deviceId, String deviceSerial, SupplyWidgetData widgetData) {
		super(serverId, dealerNo, agentId, deviceId, deviceSerial, widgetData.deviceIp, widgetData.deviceHostName, widgetData.deviceDnsName);
		this.tonerId = widgetData.tonerId;
		this.tonerStatusMessageLong = widgetData.statusMessageLong;
		this.tonerStatusMessageShort = widgetData.statusMessageShort;
		// Only the enum's int value travels in the message; a null statusMessageValue throws
		// NullPointerException here.
		this.tonerStatusValue = widgetData.statusMessageValue.getValue();
	}
}
