/*
 * Names the stacking order codes, with localized display text, and writes each constant to JSON as
 * an object built from its getters.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum StackingOrderTypes
{
    unset(-1),
    unknown(2),
    firstToLast(3),
    lastToFirst(4);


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

    StackingOrderTypes(int value)
    {
        this.value = value;
    }

    public static StackingOrderTypes get(int value)
    {
        for (StackingOrderTypes l : values())
        {
            if (l.value == value)
            {
                return l;
            }
        }
        // Unmatched codes such as 0 or 5 return unknown, not unset, so get(0) and get(2) give the
        // same constant.
        return unknown;
     }
}
