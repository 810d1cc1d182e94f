/*
 * Mutable public counters of active, activated and deactivated licenses.
 */
package components.base.license;

public class LicenseResult
{
	public int activeLicenses;
	public int activatedLicenses;
	public int deactivatedLicenses;
}
