/*
 * Keeps the registry of thin agents: a map from agent id to client record and a map from device id
 * to the agent that owns it, stored as XML under the config path of a given agent. load builds an
 * instance from that file, or an empty one, resolves each client's location and attaches
 * per-device sync times loaded from their own file; save writes the two maps back. The add and
 * remove methods change the two maps, and removeThinClient also deletes devices and the location
 * through the master agent's handlers. sortBy returns a copy of the clients ordered by a
 * comparator that turns a named property into strings.
 */
package components.core.thinagent;

import components.base.mapper.XMLMapper;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
public class ThinAgentClientList {
    /**
     * Keyed by device id, valued by the owning agent id; several devices may map to one agent.
     */
    @XmlElement(name = "deviceThinAgentMap")
    protected Map<String, String> deviceThinAgentMap = new HashMap<String, String>();

    /**
     * Keyed by each client's agentId, which addUpdateThinClient uses as the key.
     */
    @XmlElement(name = "thinAgents")
    protected Map<String, ThinAgentClient> thinAgents = new HashMap<String, ThinAgentClient>();

    /**
     * Not written by save; load fills it from the separate "deviceSyncTimes" file, so it stays
     * null on an instance made directly or through load with an empty filename.
     */
    @XmlTransient
    protected ThinAgentSyncTimes deviceSyncTimes = null;

    /**
     * Returns a new list on each call, so callers may reorder it; the client objects are the
     * stored ones, and HashMap gives no fixed order.
     */
    public ArrayList<ThinAgentClient> getClients() {
        return new ArrayList<>(thinAgents.values());
    }

    public ThinAgentSyncTimes getDeviceSyncTimes() {
        return deviceSyncTimes;
    }


    /**
     * An unknown id gets an added time of now; a known id inherits the added time and the four
     * sync fields from the stored record. The incoming object then replaces the stored one, so
     * other details are taken from the caller while sync history survives.
     */
    public void addUpdateThinClient(ThinAgentClient agent) {
        if (!thinAgents.containsKey(agent.agentId)) {
            agent.agentAddedTimestamp = new Timestamp((new Date()).getTime());
        } else {
            ThinAgentClient origClient = thinAgents.get(agent.agentId);

            agent.agentAddedTimestamp = origClient.agentAddedTimestamp;
            agent.upSyncTimestamp = origClient.upSyncTimestamp;
            agent.downSyncTimestamp = origClient.downSyncTimestamp;
            agent.serverSyncTime = origClient.serverSyncTime;
            agent.lastFullSync = origClient.lastFullSync;
        }
        thinAgents.put(agent.agentId, agent);
    }

    /**
     * Overwrites any earlier owner of the device and does not check that the agent is registered.
     */
    public void addThinDevice(String deviceId, String agentId) {
        deviceThinAgentMap.put(deviceId, agentId);
    }

    /**
     * Also drops the device's sync times when they were loaded.
     */
    public void removeThinDevice(String deviceId) {
        if (deviceThinAgentMap.containsKey(deviceId)) {
            deviceThinAgentMap.remove(deviceId);
        }

        if (deviceSyncTimes != null) {
            deviceSyncTimes.removeThinDevice(deviceId);
        }
    }

    public void removeThinClient(String agentId, String username) throws Exception {

        // Devices and locations live in the master agent's handlers, so every lookup below uses
        // the configured agent id, not the thin agent's.
        String masterAgentId = ConfigManager.getCurrentConfig().getAgentId();
        // Iterating a copy of the entries lets removeThinDevice and remove change the map inside
        // the loop.
        List<Map.Entry<String, String>> deviceList = new ArrayList<>(deviceThinAgentMap.entrySet());
        for (Map.Entry<String, String> entry : deviceList) {
            if (entry.getValue().equals(agentId)) {

                // A device still known to the handler is unmapped, deleted on behalf of username
                // and has its pending object changes cleared; otherwise only its mapping is
                // dropped.
                if (AgentManager.getInstance().getDeviceHandler(masterAgentId).getDeviceById(entry.getKey()) != null) {
                    removeThinDevice(entry.getKey());
                    AgentManager.getInstance().getDeviceHandler(masterAgentId).deleteDevice(AgentManager.getInstance().getDeviceHandler(masterAgentId).getDeviceById(entry.getKey()), username);
                    AgentManager.getInstance().getStoreHandler(masterAgentId).clearObjectChanges(entry.getKey());

                } else {
                    deviceThinAgentMap.remove(entry.getKey());
                }
            }
        }

        // The location is deleted only if the contact handler still finds it, but the agent record
        // is removed either way.
        if (thinAgents.get(agentId) != null) {
            if (AgentManager.getInstance().getContactHandler(masterAgentId).getLocations().getById(thinAgents.get(agentId).locationId) != null) {
                AgentManager.getInstance().getContactHandler(masterAgentId).deleteLocation(AgentManager.getInstance().getContactHandler(masterAgentId).getLocations().getById(thinAgents.get(agentId).locationId));
                AgentManager.getInstance().getStoreHandler(masterAgentId).clearObjectChanges(thinAgents.get(agentId).locationId);
            }
            thinAgents.remove(agentId);

        }
    }

    /**
     * Unknown devices give an empty string rather than null.
     */
    public String getDeviceAgentId(String deviceId) {
        if (deviceThinAgentMap.containsKey(deviceId)) {
            return deviceThinAgentMap.get(deviceId);
        }
        return "";

    }

    public ThinAgentClient getThinAgentClient(String agentId) {
        if (thinAgents.containsKey(agentId)) {
            return thinAgents.get(agentId);
        }
        return null;
    }


    /**
     * Synchronized on this instance so two saves do not write the file at once; the path is
     * configPath/filename.xml with a 64 KiB write buffer.
     */
    public synchronized void save(String filename, String agentId) throws XMLStreamException, IOException {
        String path = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getConfigPath() + "/" + filename + ".xml";
        XMLMapper.toXMLFileBuffered(this, path, 64 * 1024);
    }

    public static ThinAgentClientList load(String filename, String agentId) throws Exception {
        // This early return leaves deviceSyncTimes null.
        if (StringUtils.isNullOrEmpty(filename)) {
            return new ThinAgentClientList();
        }

        String path = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getConfigPath() + "/" + filename + ".xml";
        // With NOFOLLOW_LINKS a symbolic link at the path counts as present even when its target
        // is absent.
        if (Files.exists(Paths.get(path, ""), LinkOption.NOFOLLOW_LINKS)) {

            ThinAgentClientList res = XMLMapper.fromXMLFile(path, ThinAgentClientList.class);
            // Locations are looked up again from locationId after each load, through the same
            // agent's contact handler.
            res.updateLocations(agentId);
            res.deviceSyncTimes = ThinAgentSyncTimes.load("deviceSyncTimes", agentId);
            return res;
        }

        // A missing file still yields a list with sync times attached.
        ThinAgentClientList res = new ThinAgentClientList();
        res.deviceSyncTimes = ThinAgentSyncTimes.load("deviceSyncTimes", agentId);
        return res;

    }

    public void updateLocations(String agentId) throws InterruptedException {
        for (ThinAgentClient client : thinAgents.values()) {
            // The lookup may give null, and that null is stored on the client.
            client.location = AgentManager.getInstance().getContactHandler(agentId).getLocations().getById(client.locationId);
        }
    }

    public boolean isThinLocation(String locationId) throws InterruptedException {
        for (ThinAgentClient client : thinAgents.values()) {
            // Case-insensitive match, found by a linear scan over all clients.
            if (client.locationId.equalsIgnoreCase(locationId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks a client cleanFirst only when its last full sync is strictly after lastSync: 10:05
     * after 10:00 gives true, equal times give false. A null lastSync leaves every flag as it was.
     */
    public void checkFullsync(Timestamp lastSync) {
        if (lastSync == null){
            return;
        }
        for (ThinAgentClient client : thinAgents.values()) {
            client.cleanFirst = false;
            if (client.lastFullSync != null && client.lastFullSync.after(lastSync)) {
                client.cleanFirst = true;
            }
        }

    }

    /**
     * Each property becomes a String and the pair is compared as text, so numbers are padded to a
     * fixed width to keep numeric order.
     */
    public class StringSortComparator implements Comparator<ThinAgentClient> {
        private String property;
        private String direction;
        /**
         * Build dates are printed with this pattern before being compared as text.
         */
        private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

        public StringSortComparator(String property, String direction) {
            this.property = property;
            this.direction = direction;
        }

        @Override
        public int compare(final ThinAgentClient o1, final ThinAgentClient o2) {
            String val1 = "";
            String val2 = "";
            Object op1;
            Object op2;
            switch (property) {
                case "syncStatusUp":
                    // Up and down values are summed and padded to seven digits, so 3+12 gives
                    // "0000015", which sorts before "0000100".
                    val1 = String.format("%07d", o1.getSyncStatusUpCompare() + o1.getSyncStatusDownCompare());
                    val2 = String.format("%07d", o2.getSyncStatusUpCompare() + o2.getSyncStatusDownCompare());
                    break;
                case "fullCustomerName":
                    // Both values stay empty, so every pair ties and the stable Collections.sort
                    // keeps the list's order.
                    break;
                case "locationNo":
                    // Padding to twelve digits makes "42" into "000000000042" so it sorts before
                    // "100".
                    val1 = StringUtils.padLeft(o1.getLocationNo(), "0", 12);
                    val2 = StringUtils.padLeft(o2.getLocationNo(), "0", 12);
                    // fall back to the agent id when a location number is missing
                    if (val1.equals("000000000000")) {
                        // Appending the agent id orders clients without a number among themselves.
                        val1 = val1 + o1.agentId;
                    }
                    if (val2.equals("000000000000")) {
                        val2 = val2 + o2.agentId;
                    }
                    break;
                case "LocationCity":
                    val1 = o1.getLocationSort();
                    val2 = o2.getLocationSort();
                    break;
                case "agentVersion":
                    // Each side falls back in turn from formatted build date to agentBuild to
                    // agentVersion to "".
                    if (o1.agentBuildDate != null) {
                        val1 = dateFormat.format(o1.agentBuildDate);
                    }
                    if (o2.agentBuildDate != null) {
                        val2 = dateFormat.format(o2.agentBuildDate);
                    }
                    if (StringUtils.isNullOrEmpty(val1)) {
                        val1 = o1.agentBuild;
                    }
                    if (StringUtils.isNullOrEmpty(val2)) {
                        val2 = o2.agentBuild;
                    }
                    if (StringUtils.isNullOrEmpty(val1)) {
                        val1 = o1.agentVersion;
                    }
                    if (StringUtils.isNullOrEmpty(val2)) {
                        val2 = o2.agentVersion;
                    }
                    if (StringUtils.isNullOrEmpty(val1)) {
                        val1 = "";
                    }
                    if (StringUtils.isNullOrEmpty(val2)) {
                        val2 = "";
                    }

                    break;
                case "managedDevices":
                    // Sorts by managed plus unmanaged devices; 5 and 7 give "000000000012".
                    val1 = StringUtils.padLeft(String.valueOf(o1.managedDevices + o1.unmanagedDevices), "0", 12);
                    val2 = StringUtils.padLeft(String.valueOf(o2.managedDevices + o2.unmanagedDevices), "0", 12);
                    break;
                case "diskSpace":
                    val1 = StringUtils.padLeft(String.valueOf(o1.agentDiskFreeSpace), "0", 12);
                    val2 = StringUtils.padLeft(String.valueOf(o2.agentDiskFreeSpace), "0", 12);
                    break;
                case "agentIP":
                    try {
                        // Read by name through BeanUtils; a reflection failure leaves both values
                        // "", a tie.
                        String ip1 = (String) BeanUtils.getProperty(o1, property);
                        String ip2 = (String) BeanUtils.getProperty(o2, property);
                        // pad each octet so the addresses sort as text
                        if (StringUtils.isNullOrEmpty(ip1)) {
                            val1 = "";
                        } else {
                            String[] ips1 = ip1.split("\\.");
                            val1 = ips1.length == 4 ? String.format("%3s.%3s.%3s.%3s", ips1[0], ips1[1], ips1[2], ips1[3]) : ip1;
                        }
                        if (StringUtils.isNullOrEmpty(ip2)) {
                            val2 = "";
                        } else {
                            String[] ips2 = ip2.split("\\.");
                            val2 = ips2.length == 4 ? String.format("%3s.%3s.%3s.%3s", ips2[0], ips2[1], ips2[2], ips2[3]) : ip2;
                        }
                    } catch (IllegalAccessException | NoSuchFieldException ignored) {
                    }
                    break;
                case "agentSysArch":
                    // This property sorts by the JRE version field, with null or empty becoming
                    // "".
                    val1 = o1.agentJREVersion;
                    val2 = o2.agentJREVersion;
                    if (StringUtils.isNullOrEmpty(val1)) {
                        val1 = "";
                    }
                    if (StringUtils.isNullOrEmpty(val2)) {
                        val2 = "";
                    }
                    break;
                default:
                    try {
                        // Any other property is read by name; null values become "", and a
                        // reflection failure leaves both "", which ties.
                        op1 = BeanUtils.getProperty(o1, property);
                        op2 = BeanUtils.getProperty(o2, property);
                        if (op1 != null) {
                            val1 = op1.toString();
                        }
                        if (op2 != null) {
                            val2 = op2.toString();
                        }
                    } catch (IllegalAccessException | NoSuchFieldException ignored) {
                    }
                    break;
            }
            // Any direction other than "ASC", in any case, sorts descending.
            if (direction.toUpperCase().equals("ASC")) {
                return val1.compareTo(val2);
            } else {
                return val2.compareTo(val1);
            }
        }
    }

    /**
     * Only the first entry of the map is used, as property name to direction; an empty map makes
     * next() throw NoSuchElementException. The stored maps are not reordered.
     */
    public ArrayList<ThinAgentClient> sortBy(Map<String, String> sort) throws InterruptedException {
        ArrayList<ThinAgentClient> clients = getClients();
        Collections.sort(clients, new StringSortComparator(sort.entrySet().iterator().next().getKey(), sort.entrySet().iterator().next().getValue()));
        return clients;
    }
}
