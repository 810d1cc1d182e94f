/*
 * Keeps the update check interval and the update URLs as a ConfigBase config, so the load and save
 * of ConfigBase read and write it as updateTestMode.xml in the given folder. Every save stamps
 * version 0 from currentVersion.
 */
package components.common.configuration;

import javax.xml.bind.annotation.XmlRootElement;

// Update test settings (updateTestMode.xml in the config folder): update check interval and update URLs
@XmlRootElement
public class UpdateTestMode extends ConfigBase {

	/**
	 * These defaults remain when the file lacks a value, since loading fills this existing
	 * instance.
	 */
	private int updateIntervall = 5;
	private String agentUpdateUrl = "";
	private String thinAgentUpdateUrl = "";
	private String modelUpdateUrl = "";
	private String keyUpdateUrl = "";
	private String jreUpdateUrl = "";

	/**
	 * writeFile of ConfigBase copies this into version on each save, so raising it changes the
	 * version stored in the file.
	 */
	@Override
	protected int currentVersion() {
		return 0;
	}

	public synchronized int getUpdateIntervall() {
		return updateIntervall;
	}

	public synchronized void setUpdateIntervall(int updateIntervall) {
		this.updateIntervall = updateIntervall;
	}

	public synchronized String getAgentUpdateUrl() {
		return agentUpdateUrl;
	}

	public synchronized void setAgentUpdateUrl(String agentUpdateUrl) {
		this.agentUpdateUrl = agentUpdateUrl;
	}

	public synchronized String getThinAgentUpdateUrl() {
		return thinAgentUpdateUrl;
	}

	public synchronized void setThinAgentUpdateUrl(String thinAgentUpdateUrl) {
		this.thinAgentUpdateUrl = thinAgentUpdateUrl;
	}

	public synchronized String getModelUpdateUrl() {
		return modelUpdateUrl;
	}

	public synchronized void setModelUpdateUrl(String modelUpdateUrl) {
		this.modelUpdateUrl = modelUpdateUrl;
	}

	public synchronized String getKeyUpdateUrl() {
		return keyUpdateUrl;
	}

	public synchronized void setKeyUpdateUrl(String keyUpdateUrl) {
		this.keyUpdateUrl = keyUpdateUrl;
	}

	public synchronized String getJREUpdateUrl() {
		return jreUpdateUrl;
	}

	public synchronized void setJREUpdateUrl(String jreUpdateUrl) {
		this.jreUpdateUrl = jreUpdateUrl;
	}

	@Override
	public String toString() {
		// Covers all six settings, but not the version or record timestamp of ConfigBase.
		return "UpdateTestMode [updateIntervall=" + updateIntervall + ", agentUpdateUrl=" + agentUpdateUrl + ", thinAgentUpdateUrl="
				+ thinAgentUpdateUrl + ", modelUpdateUrl=" + modelUpdateUrl + ", keyUpdateUrl=" + keyUpdateUrl + ", jreUpdateUrl=" + jreUpdateUrl + "]";
	}
}
