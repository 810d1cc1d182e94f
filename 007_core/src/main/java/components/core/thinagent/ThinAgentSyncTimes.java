/*
 * Keeps per-device up-sync, down-sync and server-sync timestamps plus per-device order thresholds,
 * keyed by device id, and stores them as an XML file in the agent's config directory. The
 * timestamp maps go through SyncTimesMapAdapter for XML. Most accessors are synchronized on the
 * instance. load falls back to an empty instance when no filename is given or no file exists.
 */
package components.core.thinagent;

import components.base.mapper.XMLMapper;
import components.base.utils.StringUtils;
import components.core.manager.AgentManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.stream.XMLStreamException;

@XmlRootElement()
public class ThinAgentSyncTimes {

  @XmlElement(name="deviceUpSyncTimes")
  @XmlJavaTypeAdapter(SyncTimesMapAdapter.class)
  protected Map<String, Timestamp> deviceUpSyncTimes = new HashMap<String, Timestamp>();

  @XmlElement(name="deviceDownSyncTimes")
  @XmlJavaTypeAdapter(SyncTimesMapAdapter.class)
  protected Map<String, Timestamp> deviceDownSyncTimes = new HashMap<String, Timestamp>();

  @XmlElement(name="serverSyncTimes")
  @XmlJavaTypeAdapter(SyncTimesMapAdapter.class)
  protected Map<String, Timestamp> serverSyncTimes = new HashMap<String, Timestamp>();

  /**
   * Thresholds are stored as strings, without a map adapter.
   */
  @XmlElement(name="deviceOrderThresholds")
  protected Map<String, String> deviceOrderThresholds = new HashMap<String, String>();

  public synchronized void setDownSyncTime(String deviceId, Timestamp timestamp) {
    deviceDownSyncTimes.put(deviceId, timestamp);
  }

  public synchronized Timestamp getDownSyncTime(String deviceId) {
    if (deviceDownSyncTimes.containsKey(deviceId)) {
      return deviceDownSyncTimes.get(deviceId);
    } else {
      return null;
    }
  }

  public synchronized void setOrderThreshold(String deviceId, String id) {
    deviceOrderThresholds.put(deviceId, id);
  }

  /**
   * A device without an entry yields "-1".
   */
  public synchronized String getOrderThreshold(String deviceId) {
    if (deviceOrderThresholds.containsKey(deviceId)) {
      return deviceOrderThresholds.get(deviceId);
    } else {
      return String.valueOf(-1);
    }
  }

  public synchronized void setUpSyncTime(String deviceId, Timestamp timestamp) {
    deviceUpSyncTimes.put(deviceId, timestamp);
  }

  public synchronized Timestamp getUpSyncTime(String deviceId) {
    if (deviceUpSyncTimes.containsKey(deviceId)) {
      return deviceUpSyncTimes.get(deviceId);
    } else {
      return null;
    }
  }

  /**
   * Only the first timestamp for a device is kept, and null removes it. Example: t1 is stored; t2
   * is ignored; null removes t1; t3 is then stored. A first call with null stores nothing.
   */
  public synchronized void setServerSyncTime(String deviceId, Timestamp timestamp) {
    if (!serverSyncTimes.containsKey(deviceId)) {
      serverSyncTimes.put(deviceId, timestamp);
    }
    if ((timestamp == null) && (serverSyncTimes.containsKey(deviceId))) {
      serverSyncTimes.remove(deviceId);
    }
  }

  public synchronized Timestamp getServerSyncTime(String deviceId) {
    if (serverSyncTimes.containsKey(deviceId)) {
      return serverSyncTimes.get(deviceId);
    } else {
      return null;
    }
  }

  /**
   * Thresholds survive clear; unlike the other mutators this method is not synchronized.
   */
  public void clear() {
    deviceUpSyncTimes.clear();
    deviceDownSyncTimes.clear();
    serverSyncTimes.clear();
  }

  /**
   * Current time, not stored in any map.
   */
  public Timestamp getTimestamp() {
    return new Timestamp(new Date().getTime());
  }

  public synchronized void removeThinDevice(String deviceId) {
    if (deviceUpSyncTimes.containsKey(deviceId)) {
      deviceUpSyncTimes.remove(deviceId);
    }
    if (deviceDownSyncTimes.containsKey(deviceId)) {
      deviceDownSyncTimes.remove(deviceId);
    }
    if (serverSyncTimes.containsKey(deviceId)) {
      serverSyncTimes.remove(deviceId);
    }
    if (deviceOrderThresholds.containsKey(deviceId)) {
      deviceOrderThresholds.remove(deviceId);
    }
  }

  /**
   * The path is the agent's config path plus "/" plus filename plus ".xml", written with a 65536
   * buffer size.
   */
  public synchronized void save(String filename, String agentId)
          throws XMLStreamException, IOException {
    String path = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getConfigPath() + "/" + filename + ".xml";
    XMLMapper.toXMLFileBuffered(this, path, 65536);
  }

  /**
   * A null or empty filename, or an absent file, gives a fresh empty instance; the existence check
   * does not follow symbolic links.
   */
  public static ThinAgentSyncTimes load(String filename, String agentId)
          throws Exception {
    if (StringUtils.isNullOrEmpty(filename)) {
      return new ThinAgentSyncTimes();
    } else {
      String path = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getConfigPath() + "/" + filename + ".xml";
      if (Files.exists(Paths.get(path, ""), LinkOption.NOFOLLOW_LINKS)) {
        ThinAgentSyncTimes res = XMLMapper.fromXMLFile(path,
                ThinAgentSyncTimes.class);
        return res;
      } else {
        return new ThinAgentSyncTimes();
      }
    }
  }
}
