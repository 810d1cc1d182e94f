/*
 * Maps integer printer status codes to named constants, and each constant is written to JSON as an
 * object built from its getters. get looks up a single code directly. getCanonStatus first checks
 * a few special pairs of its two codes, then falls back to the same lookup using only hrPrinter.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum PrinterStatus
{
	/**
	 * Both lookups return this when no constant matches, so a miss stays distinct from unset (-1)
	 * and unknown (2).
	 */
	unknownPrinterStatus(-2),
	unset(-1),
	offline(0),
	other(1),
	unknown(2),
	idle(3),
	printing(4),
	warmup(5),
	sleeping(101),
	waiting(102),
	callErrorIssued(103);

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
    
    PrinterStatus(int value)
    {
        this.value = value;
    }

    public static PrinterStatus get(int value)
    {
        for (PrinterStatus l : values())
        {
            if (l.value == value)
            {
                return l;
            }
        }
        return unknownPrinterStatus;
     }

    // print engine Canon uses special status values
    public static PrinterStatus getCanonStatus(int hrPrinter, int hrDevice)
    {
    	// These pairs are checked before the plain lookup: hrPrinter 1 gives sleeping with
    	// hrDevice 2 and callErrorIssued with hrDevice 5. Any other hrDevice falls through, so (1,
    	// 3) yields other.
    	if(hrPrinter == 1)
    	{
    		switch(hrDevice)
    		{
    		case 2: return sleeping;
    		case 5: return callErrorIssued;
    		}
    	}
    	// Past this check only hrPrinter is matched and hrDevice is ignored, so (5, 7) gives
    	// warmup and (9, 2) gives unknownPrinterStatus.
    	if(hrPrinter == 5 && hrDevice == 2) return waiting;
    	
        for (PrinterStatus l : values())
        {
            if (l.value == hrPrinter)
            {
                return l;
            }
        }
        return unknownPrinterStatus;
     }
}
