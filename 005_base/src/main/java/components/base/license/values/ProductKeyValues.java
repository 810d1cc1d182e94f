/*
 * Extends the product key inputs with key type, license and support valid-until dates, and license
 * and base license ids. Each accessor declared here locks on the instance, but the inherited ones
 * do not, so the lock does not cover the runtimes or the license date.
 */
package components.base.license.values;

import components.base.license.LicenseKeyTypes;
import components.base.license.params.ProductKeyParams;

import java.util.Date;

public class ProductKeyValues extends ProductKeyParams {

	protected LicenseKeyTypes keyType;
	protected Date licenseValidUntil;
	protected Date supportValidUntil;
	/**
	 * Both ids start at zero, not -1, so zero cannot be told apart from an id that was never set.
	 */
	protected int licenseId;
	protected int baseLicenseId;

	synchronized public LicenseKeyTypes getKeyType() {
		return keyType;
	}

	synchronized public void setKeyType(LicenseKeyTypes keyType) {
		this.keyType = keyType;
	}

	synchronized public Date getLicenseValidUntil() {
		return licenseValidUntil;
	}

	synchronized public void setLicenseValidUntil(Date licenseValidUntil) {
		this.licenseValidUntil = licenseValidUntil;
	}

	synchronized public Date getSupportValidUntil() {
		return supportValidUntil;
	}

	synchronized public void setSupportValidUntil(Date supportValidUntil) {
		this.supportValidUntil = supportValidUntil;
	}

	synchronized public int getLicenseId() {
		return licenseId;
	}

	synchronized public void setLicenseId(int licenseId) {
		this.licenseId = licenseId;
	}

	synchronized public int getBaseLicenseId() {
		return baseLicenseId;
	}

	synchronized public void setBaseLicenseId(int baseLicenseId) {
		this.baseLicenseId = baseLicenseId;
	}

}
