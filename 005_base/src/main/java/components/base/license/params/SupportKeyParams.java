/*
 * Holds the values of a support key: the licence count, the licence date and the support runtime
 * with its unit.
 */
package components.base.license.params;

import components.base.license.RuntimeUnits;

import java.util.Date;

public class SupportKeyParams {

	protected int numberOfLicesenses = -1;
	protected Date licenseDate = null;
	/**
	 * Has no initial value, so it is null until set; -1 in the int fields below and null in the
	 * dates likewise mean not yet set.
	 */
	protected RuntimeUnits runtimeUnitSupport;
	protected int runtimeSupport = -1;

	public int getNumberOfLicesenses() {
		return numberOfLicesenses;
	}

	public void setNumberOfLicesenses(int numberOfLicesenses) {
		this.numberOfLicesenses = numberOfLicesenses;
	}

	public Date getLicenseDate() {
		return licenseDate;
	}

	public void setLicenseDate(Date licenseDate) {
		this.licenseDate = licenseDate;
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

}
