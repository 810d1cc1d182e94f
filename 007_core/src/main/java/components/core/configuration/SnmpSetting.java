/*
 * Holds a named SNMP configuration on top of SnmpConfiguration, adding an id, a name, a phase-2
 * timeout with an on/off flag, and a record timestamp. It can be marshalled as an XML root
 * element, with the timestamp converted through TimestampAdapter. New instances come from the copy
 * constructor or clone, and buildChangesList compares this instance against an earlier one for a
 * given user.
 */
package components.core.configuration;

import components.base.mapper.TimestampAdapter;
import components.base.utils.BeanUtils;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.snmp.SnmpConfiguration;

import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
public class SnmpSetting extends SnmpConfiguration {

  public SnmpSetting() {
    super();
  }

  /**
   * Copies the base fields through the superclass, then the four own fields; recordTimestamp is
   * not carried over, so the copy starts with none.
   */
  public SnmpSetting(SnmpSetting baseConfig) {
    super(baseConfig);
    this.snmpConfigId = baseConfig.getSnmpConfigId();
    this.configName = baseConfig.getConfigName();
    this.snmpPhase2Timeout = baseConfig.getSnmpPhase2Timeout();
    this.usePhase2Timeout = baseConfig.isUsePhase2Timeout();

  }

  private String snmpConfigId;
  @ObjectPropertyChange
  private String configName = "";

  @ObjectPropertyChange
  private int snmpPhase2Timeout = 10000;
  @ObjectPropertyChange
  private boolean usePhase2Timeout = true;


  private Timestamp recordTimestamp;

  @XmlJavaTypeAdapter(TimestampAdapter.class)
  public synchronized Timestamp getRecordTimestamp() {
    return this.recordTimestamp;
  }

  public synchronized void setRecordTimestamp(Timestamp recordTimestamp) {
    this.recordTimestamp = recordTimestamp;
  }

  public void updateTimestamp() {
    this.recordTimestamp = new Timestamp(new Date().getTime());
  }

  /**
   * Keeps the later of the stored and given timestamps, or takes the given one when none is
   * stored; e.g. stored 10:00 and given 10:05 gives 10:05, while given 09:00 leaves 10:00.
   */
  public void updateMaxTimestamp(Timestamp timestamp) {
    if (this.recordTimestamp == null || this.recordTimestamp.before(timestamp)) {
      this.recordTimestamp = timestamp;
    }
  }

  public synchronized String getSnmpConfigId() {
    return snmpConfigId;
  }

  public synchronized void setSnmpConfigId(String snmpConfigId) {
    this.snmpConfigId = snmpConfigId;
  }

  public synchronized String getConfigName() {
    return configName;
  }

  public synchronized void setConfigName(String configName) {
    this.configName = configName;
  }

  public synchronized int getSnmpPhase2Timeout() {
    return snmpPhase2Timeout;
  }

  public synchronized void setSnmpPhase2Timeout(int snmpPhase2Timeout) {
    this.snmpPhase2Timeout = snmpPhase2Timeout;
  }

  public synchronized boolean isUsePhase2Timeout() {
    return usePhase2Timeout;
  }

  public synchronized void setUsePhase2Timeout(boolean usePhase2Timeout) {
    this.usePhase2Timeout = usePhase2Timeout;
  }

  public ObjectChangesList buildChangesList(SnmpSetting origConfig, String userId)
      throws NoSuchFieldException, SecurityException, IllegalAccessException {
    // Passes the original as the old state and this instance as the new one.
    return ObjectChangesList.buildChangesList(null, origConfig, this, userId);
  }

  @Override
  public SnmpSetting clone() {

    // Starts from the field defaults, then overwrites them with this object's values through
    // BeanUtils.copyObject.
    SnmpSetting config = new SnmpSetting();
    try {
      BeanUtils.copyObject(this, config);
    } catch (IllegalAccessException | NoSuchFieldException e) {
    }
    return config;
  }
}
