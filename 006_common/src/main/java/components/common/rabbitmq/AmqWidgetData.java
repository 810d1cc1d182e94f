/*
 * Serializable message payload describing a device reported through an agent, mapped to a
 * WidgetData XML root and to JSON with unknown properties ignored. The public constructor sets the
 * eight required string fields, while timestamp defaults to the creation time. The age checks add
 * 7 days, 1 day or 12 hours to timestamp and report true once that point is before the current
 * time.
 */
package components.common.rabbitmq;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "WidgetData")
public class AmqWidgetData implements Serializable{

	private static final long serialVersionUID = 1626364578156622317L;

	@XmlElement(required = true)
	public String serverId;

	@XmlElement(required = true)
	public String dealerNo;
	@XmlElement(required = true)
	public String agentId;
	@XmlElement(required = true)
	public String deviceSerial;
	@XmlElement(required = true)
	public String deviceId;

	@XmlElement(required = true)
	public String deviceIp;

	@XmlElement(required = true)
	public String deviceHostName;

	@XmlElement(required = true)
	public String deviceDnsName;
	public Date timestamp = new Date();

	/**
	 * No-argument constructor lets JAXB and Jackson create an instance before filling its fields.
	 */
	protected AmqWidgetData() {
	}

	public boolean isTooOld() {

		Calendar c = Calendar.getInstance();
		c.setTime(this.timestamp);
		c.add(Calendar.DAY_OF_YEAR, 7); 
		// The before check is strict, so a timestamp exactly 7 days old is not yet too old.
		if (   c.before(Calendar.getInstance()))
			return true;

		return false;
	}

	public boolean is24hOld() {

		Calendar c = Calendar.getInstance();
		c.setTime(this.timestamp);
		c.add(Calendar.DAY_OF_YEAR, 1); 
		if (   c.before(Calendar.getInstance()))
			return true;

		return false;
	}

	public boolean is12hOld() {

		Calendar c = Calendar.getInstance();
		c.setTime(this.timestamp);
		c.add(Calendar.HOUR_OF_DAY, 12); 
		if (   c.before(Calendar.getInstance()))
			return true;

		return false;
	}
	/**
	 * Argument order puts deviceId before deviceSerial, unlike the field declarations.
	 */
	public AmqWidgetData(String serverId, String dealerNo, String agentId,
			String deviceId, String deviceSerial, String deviceIp,
			String deviceHostName, String deviceDnsName) {
		this.serverId = serverId;
		this.dealerNo = dealerNo;
		this.agentId = agentId;
		this.deviceSerial = deviceSerial;
		this.deviceId = deviceId;
		this.deviceIp = deviceIp;
		this.deviceHostName = deviceHostName;
		this.deviceDnsName = deviceDnsName;
	}

}
