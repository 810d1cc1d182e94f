/*
 * Names toner level codes 0 to 4 and resolves them either by number or by constant name, with both
 * lookups falling back to normal. Unlike the other enums in this package it has no
 * getDisplayValue, so its JSON object carries only value and name.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum TonerLevelTypes
{
	normal(0),                  //@UT*###normal###Normal
	incIncreaseLevel(1),                  //@UT*###incIncreaseLevel###Inconsistent: toner level increased
	incDecreaseLevel(2),                  //@UT*###incDecreaseLevel###Inconsistent: toner level decreased
	orderSupressed(3),                    //@UT*###orderSupressed###MFU low toner supressed (toner order)
	changeSupressed(4);                   //@UT*###changeSupressed###MFU empty toner supressed (device status changed)

    private int value;

    public int getValue()
    {
        return value;
    }

    public String getName()
    {
        return name();
    }

    TonerLevelTypes(int value)
    {
        this.value = value;
    }

    public static TonerLevelTypes get(int value)
    {
        for (TonerLevelTypes l : values())
        {
            if (l.value == value)
            {
                return l;
            }
        }
        return normal;
     }

    /**
     * Matches the exact, case-sensitive constant name, so "ORDERSUPRESSED" or null falls back to
     * normal, the same as get(0).
     */
    public static TonerLevelTypes get(String value)
    {
        for (TonerLevelTypes l : values())
        {
            if (l.name().equals(value))
            {
                return l;
            }
        }
        return normal;
     }
}
