package components.common.widget;

// State of one supply as sent to the supply widget
public class SupplyWidgetData {

	public SupplyWidgetStatus statusMessageValue = SupplyWidgetStatus.none;
	public String statusMessageLong = "";
	public String statusMessageShort = "";
	public String tonerId;
	public String deviceDnsName;
	public String deviceHostName;
	public String deviceIp;
	public int tonerIndex;
	public int colorIndex;
	public int tonerColor;
	public String tonerColorName;
	public int tonerType;
	public String tonerTypeName;
	public int tonerFillingType;
	public String tonerFillingTypeName;

	// sets the status messages of the current status in the given language (e.g. the device console's "DE")
	public void localizeStatusMessages(String language) {
		statusMessageLong = statusMessageValue.getMessageLong(language);
		statusMessageShort = statusMessageValue.getMessageShort(language);
	}
}
