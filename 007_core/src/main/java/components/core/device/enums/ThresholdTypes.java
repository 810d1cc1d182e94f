/*
 * Names threshold type codes 1 to 3, with localized display text and JSON object output; get maps
 * a stored code back to its constant.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum ThresholdTypes
{
    supplyOrder(1),
    changeRequest(2),
    supplyOrderPack(3);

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

    ThresholdTypes(int value)
    {
        this.value = value;
    }

    public static ThresholdTypes get(int value)
    {
        for (ThresholdTypes l : values())
        {
            if (l.value == value)
            {
                return l;
            }
        }
        // No constant has 0, so get(0) and every other unmatched code return supplyOrder, the same
        // result as get(1).
        return supplyOrder;
     }

}
