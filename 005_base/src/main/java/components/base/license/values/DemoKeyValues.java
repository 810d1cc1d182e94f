/*
 * Extends the demo key inputs with key type, license id and the date the license is valid until.
 * The new accessors all lock on the instance; the inherited ones do not.
 */
package components.base.license.values;

import components.base.license.LicenseKeyTypes;
import components.base.license.params.DemoKeyParams;

import java.util.Date;

public class DemoKeyValues extends DemoKeyParams {

	protected LicenseKeyTypes keyType;
	protected Date licenseValidUntil;
	/**
	 * Starts at zero, unlike the -1 the inherited numbers use when unset.
	 */
	protected int licenseId;

	synchronized public LicenseKeyTypes getKeyType() {
		return keyType;
	}

	synchronized public void setKeyType(LicenseKeyTypes keyType) {
		this.keyType = keyType;
	}

	synchronized public int getLicenseId() {
		return licenseId;
	}

	synchronized public void setLicenseId(int licenseId) {
		this.licenseId = licenseId;
	}

	synchronized public Date getLicenseValidUntil() {
		return licenseValidUntil;
	}

	synchronized public void setLicenseValidUntil(Date licenseValidUntil) {
		this.licenseValidUntil = licenseValidUntil;
	}

}
