/*
 * Mutable holder for product key inputs: product type, license count, license and support runtimes
 * each with its own unit, license date, dealer and customer. Getters and setters store and return
 * values as given, with no checks or locking. Numeric fields start at -1 and customer text at "",
 * while product type, both units and license date start at null, so callers must treat these as
 * unset. Subclasses add their own fields, and the extension and values subclasses lock their own
 * accessors, though the accessors here do not.
 */
package components.base.license.params;

import components.base.license.ProductTypes;
import components.base.license.RuntimeUnits;

import java.util.Date;

public class ProductKeyParams {

	protected ProductTypes productType;
	protected int numberOfLicesenses = -1;
	protected RuntimeUnits runtimeUnitLicense;
	/**
	 * License runtime and its unit are separate fields; -1 with a null unit means no runtime has
	 * been set.
	 */
	protected int runtimeLicense = -1;
	protected RuntimeUnits runtimeUnitSupport;
	/**
	 * Support runtime is split the same way as the license runtime and is -1 until set.
	 */
	protected int runtimeSupport = -1;
	protected Date licenseDate;
	protected int dealerNo = -1;
	protected String customerNo = "";
	protected String customerName = "";

	public ProductTypes getProductType() {
		return productType;
	}

	public void setProductType(ProductTypes productType) {
		this.productType = productType;
	}

	public int getNumberOfLicesenses() {
		return numberOfLicesenses;
	}

	public void setNumberOfLicesenses(int numberOfLicesenses) {
		this.numberOfLicesenses = numberOfLicesenses;
	}

	public int getDealerNo() {
		return dealerNo;
	}

	public void setDealerNo(int dealerNo) {
		this.dealerNo = dealerNo;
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

	public RuntimeUnits getRuntimeUnitSupport() {
		return runtimeUnitSupport;
	}

	public void setRuntimeUnitSupport(RuntimeUnits runtimeUnitSupport) {
		this.runtimeUnitSupport = runtimeUnitSupport;
	}

	public int getRuntimeSupport() {
		return runtimeSupport;
	}

	public void setRuntimeSupport(int runtimeSupport) {
		this.runtimeSupport = runtimeSupport;
	}

	public Date getLicenseDate() {
		return licenseDate;
	}

	public void setLicenseDate(Date licenseDate) {
		this.licenseDate = licenseDate;
	}

	public String getCustomerNo() {
		return customerNo;
	}

	public void setCustomerNo(String customerNo) {
		this.customerNo = customerNo;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

}
