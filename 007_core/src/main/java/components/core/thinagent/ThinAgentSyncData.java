/*
 * Sync message between agents. It carries the routing ids, sync timestamps for both the agent and
 * one device, and optional payloads such as the agent location, device data, a remote command and
 * toner levels. The payloads default to null except changedItems, which starts as an empty list.
 */
package components.core.thinagent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;
import components.common.objectchanges.ObjectChangesList;
import components.core.contacts.Location;
import components.core.device.NetworkDevice;
import components.core.device.TonerThresholdValue;
import components.core.device.list.TonerLevelList;
import components.core.localagent.PrinterDetailInfo;
import components.core.sync.RemoteCommand;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "ThinAgentSyncData")
public class ThinAgentSyncData extends ThinAgentPackage implements Serializable {

    private static final long serialVersionUID = 8204835069345631062L;

    /**
     * The four routing ids are marked required, so they must be present in the XML.
     */
    @XmlElement(required = true)
    public String masterAgentId;
    @XmlElement(required = true)
    public String dealerNo;
    @XmlElement(required = true)
    public String agentId;
    @XmlElement(required = true)
    public String targetAgentId;

    public String deviceSerial;
    public String deviceId;

    protected ThinAgentSyncData() {

    }

    public ThinAgentSyncData(boolean waitForAck) {
        super(waitForAck);
    }

    /**
     * Despite the parameter name, the parent constructor stores this value as ackPackageId and
     * generates a new packageId.
     */
    public ThinAgentSyncData(String packageId) {
        super(packageId);
    }

    public boolean fullSync = false;
    public int syncResult = 0;

    /**
     * Timestamps default to null; the adapter converts them to and from text.
     */
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp syncTimestamp = null;

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp lastDownSync = null;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp serverSyncTime = null;

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp lastUpSync = null;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp deviceLastDownSync = null;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp deviceLastUpSync = null;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp deviceServerSyncTime = null;

    public Location agentLocation;
    public NetworkDevice smtpDeviceData;
    public PrinterDetailInfo localAgentDeviceData;
    public RemoteCommand remoteCommand;
    /**
     * Embeds a full client record; its sync lock and location object are transient and do not
     * travel in XML.
     */
    public ThinAgentClient thinAgentClient;

    public TonerLevelList incTonerlevels = null;
    public ThinAgentTonerList tonerExtraData = null;

    public List<TonerThresholdValue> orderThresholds = null;
    public String deviceOrderThreshold = "";
    /**
     * Wrapper and items share the name changedItems. The list is never null by default, so readers
     * can iterate it without a check.
     */
    @XmlElementWrapper(name = "changedItems")
    @XmlElement(name = "changedItems")
    public ObjectChangesList changedItems = new ObjectChangesList();
}
