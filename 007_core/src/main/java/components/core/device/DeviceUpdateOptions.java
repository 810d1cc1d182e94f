/*
 * Holds an update id and a set of boolean switches saying which parts of a device an update should
 * refresh or validate. The class is Serializable so that instances can be passed as serialized
 * objects. hasOneActive reports whether any refresh switch is on, and toString prints a subset of
 * the switches as bracketed text.
 */
package components.core.device;

import java.io.Serializable;

public class DeviceUpdateOptions implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable as long as this value is
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public int updateId = 0;

	public boolean validateMac = false;
	public boolean validateMacExists = false;
	public boolean type = false;
	public boolean macAddress = false;
	public boolean description = false;
	public boolean printerDescription = false;
	public boolean toners = false;
	public boolean tonerLevels = false;
	public boolean counters = false;
	public boolean inputTrays = false;
	public boolean inputtrayLevels = false;
	public boolean outputTrays = false;
	public boolean outputtrayLevels = false;
	public boolean covers = false;
	public boolean coverStatus = false;
	public boolean alerts = false;
	public boolean status = false;
	public boolean console = false;
	public boolean setManagement = false;

	public boolean client = false;

	public boolean updateCheckDone = false;

	/**
	 * Returns true when any of 17 refresh flags, from type through setManagement, is set.
	 * validateMac, validateMacExists, client, updateCheckDone and updateId do not count, so an
	 * object with only validateMac true returns false.
	 */
	public boolean hasOneActive() {
		boolean result;

		result = type | macAddress | description | printerDescription | toners | tonerLevels;
		result |= counters | inputTrays | inputtrayLevels | outputTrays | outputtrayLevels;
		result |= covers | coverStatus | alerts | status | console | setManagement; 
		return result;
	}

	/**
	 * Prints type, description, printerDescription and the toner, counter, tray, cover, alert,
	 * status and console flags. macAddress, setManagement, the validate flags, client,
	 * updateCheckDone and updateId are not included, so two objects that differ only in those
	 * fields print alike.
	 */
	public String toString() {

		StringBuilder builder = new StringBuilder();
		builder.append("DeviceUpdateOptions [type=");
		builder.append(type);
		builder.append(", description=");
		builder.append(description);
		builder.append(", printerDescription=");
		builder.append(printerDescription);
		
		builder.append(", toners=");
		builder.append(toners);
		builder.append(", tonerLevels=");
		builder.append(tonerLevels);
		
		builder.append(", counters=");
		builder.append(counters);

		builder.append(", inputTrays=");
		builder.append(inputTrays);
		builder.append(", inputtrayLevels=");
		builder.append(inputtrayLevels);
		builder.append(", outputTrays=");
		builder.append(outputTrays);
		builder.append(", outputtrayLevels=");
		builder.append(outputtrayLevels);
		
		builder.append(", covers=");
		builder.append(covers);
		builder.append(", coverStatus=");
		builder.append(coverStatus);
		
		builder.append(", alerts=");
		builder.append(alerts);
		builder.append(", status=");
		builder.append(status);
		builder.append(", console=");
		builder.append(console);
		builder.append("]");
		return builder.toString();
	}
}
