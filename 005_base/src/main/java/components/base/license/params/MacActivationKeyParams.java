/*
 * Holder for activation key inputs: license count, key text, activation date, and customer number
 * and name. Only the key accessors are synchronized, so reads and writes of the key lock on the
 * instance while the other fields are read and written without a lock.
 */
package components.base.license.params;

import java.util.Date;

public class MacActivationKeyParams {

	/**
	 * -1 until a count is set.
	 */
	protected int numberOfLicesenses = -1;
	protected String activationKey = null;
	protected Date activationDate = null;
	protected String customerNo = "";
	protected String customerName = "";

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

	synchronized public String getActivationKey() {
		return activationKey;
	}

	synchronized public void setActivationKey(String activationKey) {
		this.activationKey = activationKey;
	}

	public int getNumberOfLicesenses() {
		return numberOfLicesenses;
	}

	public void setNumberOfLicesenses(int numberOfLicesenses) {
		this.numberOfLicesenses = numberOfLicesenses;
	}

	public Date getActivationDate() {
		return activationDate;
	}

	public void setActivationDate(Date activationDate) {
		this.activationDate = activationDate;
	}

}
