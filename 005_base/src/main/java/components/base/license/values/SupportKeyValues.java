/*
 * Extends the support key inputs with key type, support valid-until date, dealer, product type,
 * and license and base license ids. Key type, the date and both ids use the instance lock, while
 * the dealer and product type accessors do not, so only part of the state is guarded.
 */
package components.base.license.values;

import components.base.license.LicenseKeyTypes;
import components.base.license.ProductTypes;
import components.base.license.params.SupportKeyParams;

import java.util.Date;

public class SupportKeyValues extends SupportKeyParams {

	protected LicenseKeyTypes keyType;
	protected Date supportValidUntil;
	/**
	 * Dealer, product type and the ids have no initializer, so they start at zero or null instead
	 * of the -1 and "" defaults used by the params classes.
	 */
	protected int dealerNo;
	protected ProductTypes productType;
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

	synchronized public Date getSupportValidUntil() {
		return supportValidUntil;
	}

	synchronized public void setSupportValidUntil(Date supportValidUntil) {
		this.supportValidUntil = supportValidUntil;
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

}
