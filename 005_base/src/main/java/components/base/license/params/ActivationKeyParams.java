/*
 * Holds the values of an activation key: the licence count, the agent id and the activation date;
 * -1 and null stand until a setter is called.
 */
package components.base.license.params;

import java.util.Date;

public class ActivationKeyParams {

	protected int numberOfLicesenses = -1;
	protected String agentId = null;
	protected Date activationDate = null;

	public int getNumberOfLicesenses() {
		return numberOfLicesenses;
	}

	public void setNumberOfLicesenses(int numberOfLicesenses) {
		this.numberOfLicesenses = numberOfLicesenses;
	}

	/**
	 * Only the agentId accessors lock on this instance; the other getters and setters do not.
	 */
	synchronized public String getAgentId() {
		return agentId;
	}

	synchronized public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public Date getActivationDate() {
		return activationDate;
	}

	public void setActivationDate(Date activationDate) {
		this.activationDate = activationDate;
	}

}
