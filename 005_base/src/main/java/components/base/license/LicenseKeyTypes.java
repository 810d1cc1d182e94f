/*
 * Enumerates license key kinds, each carrying a numeric value of ordinal plus one, so ProductKey
 * is 1 and ProductExtensionKey is 7; get maps a number back, or returns null when unmatched.
 */
package components.base.license;

public enum LicenseKeyTypes
{
	ProductKey,
	ActivationKey,
	DeActivationKey,
	SupportKey,
	DemoKey,
	MacActivationKey,
	ProductExtensionKey;
	
    public int getValue()
	{
		return this.value;
	}

	public String getName()
	{
		return this.name();
	}

	private int value;
	LicenseKeyTypes()
	{
		this.value = this.ordinal() + 1;
	}

	public static LicenseKeyTypes get(int value)
	{
		for (LicenseKeyTypes l : LicenseKeyTypes.values())
		{
			if (l.value == value)
			{
				return l;
			}
		}
		return null;
	}
}
