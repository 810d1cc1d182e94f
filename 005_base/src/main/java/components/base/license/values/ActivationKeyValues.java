/*
 * Extends the activation key inputs with values that belong to an issued key: key type, the date
 * the activation is valid until, dealer, product type, license runtime with its unit, and license
 * and base license ids. Key type, the valid-until date and both ids are read and written under the
 * instance lock. Dealer, product type and runtime accessors take no lock, so holding the lock does
 * not give a consistent view across all of these fields.
 */
package components.base.license.values;

import components.base.license.LicenseKeyTypes;
import components.base.license.ProductTypes;
import components.base.license.RuntimeUnits;
import components.base.license.params.ActivationKeyParams;

import java.util.Date;

public class ActivationKeyValues extends ActivationKeyParams {

	protected LicenseKeyTypes keyType;
	protected Date activationValidUntil;
	protected int dealerNo;
	protected ProductTypes productType;
	protected RuntimeUnits runtimeUnitLicense;
	/**
	 * -1 until set, while dealer and both ids start at the int default of zero, so a zero there
	 * may mean either unset or a real zero.
	 */
	protected int runtimeLicense = -1;
	protected int licenseId;
	protected int baseLicenseId;

	public int getDealerNo() {
		return dealerNo;
	}

	public void setDealerNo(int dealerNo) {
		this.dealerNo = dealerNo;
	}

	synchronized public LicenseKeyTypes getKeyType() {
		return keyType;
	}

	synchronized public void setKeyType(LicenseKeyTypes keyType) {
		this.keyType = keyType;
	}

	synchronized public Date getActivationValidUntil() {
		return activationValidUntil;
	}

	synchronized public void setActivationValidUntil(Date activationValidUntil) {
		this.activationValidUntil = activationValidUntil;
	}

	public ProductTypes getProductType() {
		return productType;
	}

	public void setProductType(ProductTypes productType) {
		this.productType = productType;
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

	public RuntimeUnits getRuntimeUnitLicense() {
		return runtimeUnitLicense;
	}

	public void setRuntimeUnitLicense(RuntimeUnits runtimeUnitLicense) {
		this.runtimeUnitLicense = runtimeUnitLicense;
	}

	public int getRuntimeLicense() {
		return runtimeLicense;
	}

	public void setRuntimeLicense(int runtimeLicense) {
		this.runtimeLicense = runtimeLicense;
	}

}
