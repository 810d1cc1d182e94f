package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

/**
 * Warning flags, that will be raised if specific device data hasn't been scanned.
 * It is used by the device tracking analyse algorithm. 
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum TrackingWarningFlags
{
    Manufacturer,
    Model,
    Hostname,
    IPResolv,
    Toners,
    Mac,
    Counters,
    GenericDefinition,
    SerialNo,
    CountersFax,
    CountersCopies,
    TonerLevels,
    InputTrays,
    InputTrayLevels,
    OutputTrays,
    OutputTrayLevels,
    Covers,
    CoverStates,
    Alerts,
    Status,
    Console,
    DeviceValidate,
    NotScanned,
    NetInterface,
    NoLicense,
    licenseDeactivated,
    pendingSet,
    TonerLevelsInconsistent,
    TonerOrderSupressed,             // log mfu supressed toner order at printouts
    TonerChangeSupressed,            // log mfu supressed device status changed message at printouts
    CoverOpenNoSupplies;        // device has no supplies selected and has one or more covers open

	public int getValue()
	{
		return this.value;
	}
	
	public String getName()
	{
		return this.name();
	}
	
	public String getDisplayValue()
	{
		return ThreadLocalizer.getEnumLocalizer().translate(this);
	}
	
	public static String getText(int flags)
	{
		String resText = "";
		
		for(TrackingWarningFlags l : TrackingWarningFlags.values())
		{
			if((flags & l.value) > 0)
				resText = resText + l.getDisplayValue() + "\r\n";
		}
		return resText;
	}
	
	private int value = 1 << this.ordinal();
}
