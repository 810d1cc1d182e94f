/*
 * Holds the agent's persisted identity and licensing state: a generated agent id, MAC address,
 * client count, license keys and service booking flags, saved through LockedConfig so writes are
 * refused during shutdown. Every accessor is synchronized on the instance, and the two invalid
 * flags jointly decide whether all licenses are marked valid or invalid.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.license.LicenseKeyList;

import java.util.UUID;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown=true)
public class AgentConfig extends LockedConfig {

    @Override
    protected int currentVersion() {
        // Schema version 0 for this config type, as reported to ConfigBase.
        return 0;
    }

    /**
     * A new random UUID per instance; a loaded config keeps its stored id only if the loader calls
     * setAgentId.
     */
    protected String agentId = UUID.randomUUID().toString();

    private String macAddress = "";
    private long numberOfClients = 0;
    private LicenseKeyList licenses = new LicenseKeyList();
    private boolean invalid = false;
    private boolean supportInvalid = false;
    private boolean licenseLocked = false;
    private boolean widgetServiceBooked = false;
    private boolean thinAgentServiceBooked = false;

    public synchronized long getNumberOfClients()
    {
        return numberOfClients;
    }

    public synchronized void setNumberOfClients(long numberOfClients)
    {
        this.numberOfClients = numberOfClients;
    }

    /**
     * Returns the held list itself, so changes made through it alter this config.
     */
    public synchronized LicenseKeyList getLicenses() {
		return licenses;
	}

	/**
	 * The new list keeps its own validity marks until setInvalid or setSupportInvalid next runs.
	 */
	public synchronized void setLicenses(LicenseKeyList licenses) {
		this.licenses = licenses;
	}

	public synchronized String getMacAddress() {
		return macAddress;
	}

	public synchronized void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

    public synchronized boolean isInvalid() {
        return invalid;
    }

    public synchronized boolean isSupportInvalid()
    {
        return supportInvalid;
    }

    /**
     * Returns true only when the flag actually changes, and only then recomputes license validity
     * from both flags. Example: with supportInvalid true, setInvalid(false) from true still leaves
     * all licenses invalid.
     */
    public synchronized boolean setInvalid(boolean invalid) {
        if(this.invalid != invalid) {
            this.invalid = invalid;
            if(this.invalid || this.supportInvalid) {
                this.licenses.setAllInvalid();
            } else {
                this.licenses.setAllValid();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike setInvalid, always recomputes license validity, even when the value is unchanged, and
     * reports nothing.
     */
    public synchronized void setSupportInvalid(boolean invalid)
    {
        this.supportInvalid = invalid;
        if(this.invalid || this.supportInvalid) {
            this.licenses.setAllInvalid();
        } else {
            this.licenses.setAllValid();
        }
    }

    @XmlElement
    public synchronized String getAgentId() {
        return agentId;
    }

    public synchronized void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public synchronized boolean isLicenseLocked() {
        return licenseLocked;
    }

    public synchronized void setLicenseLocked(boolean licenseLocked) {
        this.licenseLocked = licenseLocked;
    }

    public synchronized boolean isWidgetServiceBooked()
    {
        return widgetServiceBooked;
    }

    public synchronized void setWidgetServiceBooked(boolean widgetServiceBooked)
    {
        this.widgetServiceBooked = widgetServiceBooked;
    }

    public synchronized boolean isThinAgentServiceBooked()
    {
        return thinAgentServiceBooked;
    }

    public synchronized void setThinAgentServiceBooked(boolean thinAgentServiceBooked)
    {
        this.thinAgentServiceBooked = thinAgentServiceBooked;
    }
}
