/*
 * Holds license expiry, support end, type and a validity flag behind synchronized accessors, so
 * threads sharing one instance see consistent values; isHasSupport derives support from the
 * support date and the current clock.
 */
package components.base.license;

import java.util.Date;

public class LicenseInfo
{
	private Date licenseUntil;
	private Date supportUntil;
	private String licenseType;
	private boolean licenseValid; 

	public synchronized Date getLicenseUntil()
	{
		return licenseUntil;
	}

	public synchronized void setLicenseUntil(Date licenseUntil)
	{
		this.licenseUntil = licenseUntil;
	}

	public synchronized Date getSupportUntil()
	{
		return supportUntil;
	}

	public synchronized void setSupportUntil(Date supportUntil)
	{
		this.supportUntil = supportUntil;
	}

	public synchronized String getLicenseType()
	{
		return licenseType;
	}

	public synchronized void setLicenseType(String licenseType)
	{
		this.licenseType = licenseType;
	}

	public synchronized boolean isLicenseValid()
	{
		return licenseValid;
	}

	public synchronized void setLicenseValid(boolean licenseValid)
	{
		this.licenseValid = licenseValid;
	}

	/**
	 * Returns true when no support end date is set, or when that date lies strictly after now;
	 * e.g. a date one second in the past yields false.
	 */
	public synchronized boolean isHasSupport()
	{
		boolean valid = false;

		if (supportUntil != null)
		{
			if (supportUntil.after(new Date()))
				valid = true;
		}	
		else
			valid = true;

		return valid;
	}
}
