/*
 * Holds three integer supply-change levels, defaulting to ceiling 70, increase 50 and minimum
 * level 30, as a versioned Config that can be filled from an SnmpConfig and written back to one.
 * The copying constructor reads all three values from a source, and toSnmpConfig writes them to a
 * target and then updates its timestamp. Every getter and setter is synchronized on the instance.
 */
package components.core.configuration;

import components.base.config.Config;
import components.common.objectchanges.ObjectPropertyChange;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Contains settings for changing supply levels.
 */
@XmlRootElement
public class SupplyChangeSettings extends Config {

  /**
   * Field initializers run before this body, so the defaults are replaced by the source's values.
   */
  public SupplyChangeSettings(final SnmpConfig source) {
    this.supplyChangeCeiling = source.getSupplyChangeCeiling();
    this.supplyChangeIncrease = source.getSupplyChangeIncrease();
    this.supplyChangeMinLevel = source.getSupplyChangeMinLevel();
  }

  public void toSnmpConfig(final SnmpConfig target) {
    target.setSupplyChangeCeiling(supplyChangeCeiling);
    target.setSupplyChangeIncrease(supplyChangeIncrease);
    target.setSupplyChangeMinLevel(supplyChangeMinLevel);
    // Runs after all three setters, so the timestamp is updated once per write-back.
    target.updateTimestamp();
  }

  public SupplyChangeSettings() {
    super();
  }

  @Override
  protected int currentVersion() {
    return 1;
  }

  @ObjectPropertyChange()
  private int supplyChangeCeiling = 70;

  @ObjectPropertyChange()
  private int supplyChangeIncrease = 50;

  @ObjectPropertyChange()
  private int supplyChangeMinLevel = 30;

  public synchronized int getSupplyChangeCeiling() {
    return this.supplyChangeCeiling;
  }

  public synchronized void setSupplyChangeCeiling(final int supplyChangeCeiling) {
    this.supplyChangeCeiling = supplyChangeCeiling;
  }

  public synchronized int getSupplyChangeIncrease() {
    return this.supplyChangeIncrease;
  }

  public synchronized void setSupplyChangeIncrease(final int supplyChangeIncrease) {
    this.supplyChangeIncrease = supplyChangeIncrease;
  }

  public synchronized int getSupplyChangeMinLevel() {
    return this.supplyChangeMinLevel;
  }

  public synchronized void setSupplyChangeMinLevel(final int supplyChangeMinLevel) {
    this.supplyChangeMinLevel = supplyChangeMinLevel;
  }

}
