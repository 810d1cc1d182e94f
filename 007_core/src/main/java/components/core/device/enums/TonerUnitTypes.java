/*
 * Names the units a toner measurement can be expressed in, with localized display text and JSON
 * object output. Constants resolve by number or by exact constant name, and both lookups return
 * unknownTonerUnitType when nothing matches.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum TonerUnitTypes
{
    /**
     * This is the miss result, kept apart from unset (-1) and unknown (2). For example, get(5)
     * returns it because no constant holds 5.
     */
    unknownTonerUnitType(-2),
    unset(-1),
    other(1),
    unknown(2),
    tenThousandthsOfInches(3),
    micrometers(4),
    impressions(7),
    sheets(8),
    hours(11),
    thousandthsOfOunces(12),
    tenthsOfGrams(13),
    hundrethsOfFluidOunces(14),
    tenthsOfMilliliters(15),
    feet(16),
    meters(17),
    items(18),
    percent(19),
    interpolated(1000);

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
    
    TonerUnitTypes(int value)
    {
        this.value = value;
    }

    public static TonerUnitTypes get(int value)
    {
        for (TonerUnitTypes l : values())
        {
            if (l.value == value)
            {
                return l;
            }
        }
        return unknownTonerUnitType;
     }

    /**
     * Matching is exact and case-sensitive: get("meters") gives meters, while get("Meters") or
     * null gives unknownTonerUnitType.
     */
    public static TonerUnitTypes get(String value)
    {
        for (TonerUnitTypes l : values())
        {
            if (l.name().equals(value))
            {
                return l;
            }
        }
        return unknownTonerUnitType;
     }

}
