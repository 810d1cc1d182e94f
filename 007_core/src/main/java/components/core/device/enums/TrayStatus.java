package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum TrayStatus
{
	//DeviceHelper.XPrinterStateTray
	//DeviceHelper.XPrinterStateTrayLevel
    empty(-2),
    
	unset(-1),
    // priority order
    availableIdle(                   0), // paper color green
    unavailableOnRequest(            1), // paper color yellow
    availableStandby(                2), // paper color green
    unavailableBroken(               3), // paper color red
    availableActive(                 4), // paper color green
    unknown(                         5),
    availableBusy(                     6), // paper color green
    nonCriticalAlerts(            8), // paper color yellow bottom: device problem
    criticalAlerts(                16), // paper color yellow bottom: device problem
    offline(32), // paper color grey: empty tray has unspecific and unknown state here, so this is also interpreted as empty
    // priority order end
    transitioning(64); // blue blinking
    
    private int value;

    public int getValue()
    {
        return value;
    }

    public String getName()
    {
        return name();
    }

    public String getDisplayValue()
    {
    	return ThreadLocalizer.getEnumLocalizer().translate(this);
    }
    
    TrayStatus(int value)
    {
        this.value = value;
    }

	public static TrayStatus get1(int value) // for trayStatus, one of (availableIdle | availableStandby | availableActive | availableBusy | unavailableOnRequest | unavailableBroken | unknown)
	{
    	int val = 0; 
    	if(value < 0)
    		val = value; // negative values are special states (unset, empty)
    	else
    		val = value & 7; // trayStatus of input tray (lowest three bits)
    	
   		for (TrayStatus l : values())
   		{
   			if (l.value == val)
   			{
   				return l;
   			}
   		}
   		return unknown;
   	}
    
	public static TrayStatus get2(int value) // for trayLevel, one of: nonCriticalAlerts criticalAlerts offline transitioning
	{
    	int val = 0; 
    	if(value < 0)
    		val = value; // negative values are special states (unset, empty)
    	else
    		val = value & 120; // alert and state bits of input tray (bits 8 to 64)
    	
    	if(val <= 0)
    		val = -2; // empty 
   		
   		for (TrayStatus l : values())
   		{
   			if (l.value == val)
   			{
   				return l;
   			}
   		}
   		return empty;
	}

}
