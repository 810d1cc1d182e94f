/*
 * Runtime units valued by plain ordinal, Days 0 and Months 1, unlike the sibling enums that start
 * at 1; get returns null otherwise.
 */
package components.base.license;

public enum RuntimeUnits
{
	Days,
	Months;
	
	public int getValue()
	{
		return this.value;
	}

	public String getName()
	{
		return this.name();
	}

	private int value;
	RuntimeUnits()
	{
		this.value = this.ordinal();
	}

	public static RuntimeUnits get(int value)
	{
		for (RuntimeUnits l : RuntimeUnits.values())
		{
			if (l.value == value)
			{
				return l;
			}
		}
		return null;
	}
}
