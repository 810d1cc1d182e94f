/*
 * Mutable holder for the inputs of a demo license key: product, license count, agent, license
 * runtime and its unit, activation date, dealer, customer and user. Each getter and setter stores
 * or returns the value as given, with no checks and no locking, so null or negative values are
 * kept. Unset numbers stay at -1 and unset customer and user text stays at the empty string.
 * Product, agent, runtime unit and activation date start at null, so callers must treat these
 * defaults as "not set".
 */
package components.base.license.params;

import components.base.license.ProductTypes;
import components.base.license.RuntimeUnits;

import java.util.Date;

public class DemoKeyParams {

	protected ProductTypes productType = null;
	/**
	 * -1 marks a count that was never set, but the setter accepts any int, including zero or
	 * negatives.
	 */
	protected int numberOfLicesenses = -1;
	protected String agentId = null;
	protected RuntimeUnits runtimeUnitLicense;
	/**
	 * The runtime number carries no unit of its own; runtimeUnitLicense holds the unit, and -1
	 * here means no runtime was set.
	 */
	protected int runtimeLicense = -1;
	protected Date activationDate = null;
	protected int dealerNo = -1;
	/**
	 * Customer and user text start empty rather than null, so reads return "" until set, though a
	 * setter can still store null.
	 */
	protected String customerNo = "";
	protected String customerName = "";
	protected int userNo = -1;
	protected String userName = "";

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

	public String getAgentId() {
		return agentId;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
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

	public Date getActivationDate() {
		return activationDate;
	}

	public void setActivationDate(Date activationDate) {
		this.activationDate = activationDate;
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

	public int getUserNo() {
		return userNo;
	}

	public void setUserNo(int userNo) {
		this.userNo = userNo;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

}
