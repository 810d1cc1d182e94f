/*
 * Names printer status flags, each a single bit within a long mask, with localized display text
 * and JSON output as objects built from the getters. get resolves only a value equal to exactly
 * one flag, not a mask that combines several.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum WinPrinterStates
{
	/**
	 * Constants are listed by name rather than by bit position. Each value is a distinct power of
	 * two, so no two flags share a bit and a mask can hold any combination of them.
	 */
	PRINTER_STATUS_BUSY              ( 0x00000200L),
	PRINTER_STATUS_DOOR_OPEN         ( 0x00400000L),
	PRINTER_STATUS_ERROR             ( 0x00000002L),
	PRINTER_STATUS_INITIALIZING      ( 0x00008000L),
	PRINTER_STATUS_IO_ACTIVE         ( 0x00000100L),
	PRINTER_STATUS_MANUAL_FEED       ( 0x00000020L),
	PRINTER_STATUS_NOT_AVAILABLE     ( 0x00001000L),
	PRINTER_STATUS_NO_TONER          ( 0x00040000L),
	PRINTER_STATUS_OFFLINE           ( 0x00000080L),
	PRINTER_STATUS_OUTPUT_BIN_FULL   ( 0x00000800L),
	PRINTER_STATUS_OUT_OF_MEMORY     ( 0x00200000L),
	PRINTER_STATUS_PAGE_PUNT         ( 0x00080000L),
	PRINTER_STATUS_PAPER_JAM         ( 0x00000008L),
	PRINTER_STATUS_PAPER_OUT         ( 0x00000010L),
	PRINTER_STATUS_PAPER_PROBLEM     ( 0x00000040L),
	PRINTER_STATUS_PAUSED            ( 0x00000001L),
	PRINTER_STATUS_PENDING_DELETION  ( 0x00000004L),
	PRINTER_STATUS_POWER_SAVE        ( 0x01000000L),
	PRINTER_STATUS_PRINTING          ( 0x00000400L),
	PRINTER_STATUS_PROCESSING        ( 0x00004000L),
	PRINTER_STATUS_SERVER_OFFLINE    ( 0x02000000L),
	PRINTER_STATUS_SERVER_UNKNOWN    ( 0x00800000L),
	PRINTER_STATUS_TONER_LOW         ( 0x00020000L),
	PRINTER_STATUS_USER_INTERVENTION ( 0x00100000L),
	PRINTER_STATUS_WAITING           ( 0x00002000L),
	PRINTER_STATUS_WARMING_UP        ( 0x00010000L);
	
    private long value;

    public long getValue()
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
    
    WinPrinterStates(long value)
    {
        this.value = value;
    }

    /**
     * Compares the whole value for equality. A mask with two bits set, such as 0x82
     * (PRINTER_STATUS_ERROR plus PRINTER_STATUS_OFFLINE), matches no constant and takes the
     * fallback below.
     */
    public static WinPrinterStates get(long value)
    {
        for (WinPrinterStates l : values())
        {
            if (l.value == value)
            {
                return l;
            }
        }
        // The fallback is itself a real flag, so get(0x00001000), get(0) and any unmatched mask
        // all return PRINTER_STATUS_NOT_AVAILABLE.
        return PRINTER_STATUS_NOT_AVAILABLE;
     }
}
