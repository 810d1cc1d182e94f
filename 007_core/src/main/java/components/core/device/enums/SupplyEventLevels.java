/*
 * Names supply event level codes 0 to 3, with localized display text and JSON object output; get
 * turns a stored code back into its constant.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum SupplyEventLevels
{
    none(0),
    colorants(1),
    colorantsOther(2),
    colorantsOtherWaste(3);

    private int value;

    public int getValue()
    {
        return value;
    }

    public String getName()
    {
        return name();
    }

    SupplyEventLevels(int value)
    {
        this.value = value;
    }

    public String getDisplayValue()
    {
    	return ThreadLocalizer.getEnumLocalizer().translate(this);
    }

    public static SupplyEventLevels get(int value)
    {
        for (SupplyEventLevels l : values())
        {
            if (l.value == value)
            {
                return l;
            }
        }
        // Any unmatched code, such as 7 or -1, falls back to colorantsOther rather than none, so
        // it cannot be told apart from get(2).
        return colorantsOther;
     }

}
