/*
 * Holds one stored reading of a device supply's fill state and turns the raw reported level into a
 * display percentage. calcTonerLevel picks a conversion by the toner's unit type and maps negative
 * code values through getFixedLevel, using device-definition overrides first and global SNMP
 * config otherwise. When the supply part allows it, calcTonerLevel replaces the level with an
 * estimate from print counters counted since the last toner change. The setters write the
 * percentage directly, inverted for supplies that get filled, and stamp recordTimestamp. The value
 * -99999 marks an unknown number in the level, count and percent fields.
 */
package components.core.device;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.enums.FillingTypes;
import components.common.mapper.StoreMapper;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.TonerLevelTypes;
import components.core.device.enums.TonerUnitTypes;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * propOrder lists the XML-bound fields in output order; agentId is not among them.
 */
@XmlRootElement
@StoreMapper.Entity
@XmlType( propOrder = { 
		"tonerId",
		"tonerLevelId",
		"deviceId",
		"tonerLevelType",
		"tonerMaxLevel",
		"tonerLevel",
		"tonerPercentLevel",
		"levelLifecount",
		"interpolated",
		"incCleared",
		"incClearedManual",
		"changeSuppressed",
		"orderSuppressed",
		"changeInitiated",
		"orderInitiated",
		"tonerLevelDate", 
		"tonerLevelCheckDate",
		"recordTimestamp",
		"estimatedDays",
		"tonerSerialNo",
		"levelMonocount",
		"levelColorcount",
		"manual",
		"originId" })
public class TonerLevel extends ReadWriteLockObject implements Serializable {

	private static final long serialVersionUID = 1L;
	
	// agentId is the key calcTonerLevel uses to reach this agent's config and store handlers, so
	// readings that get recalculated need it set.
	public TonerLevel(String agentId) {
		this.agentId = agentId;
	}
	
	// JAXB needs a no-argument constructor to create instances when unmarshalling; it may be
	// private, and it leaves agentId null.
	private TonerLevel() {}
	
	
	protected String agentId;
	public String tonerId;
	
	
	public int tonerLevelId = 0;
	public int originId = 0;    // no origin by default (0)
	
	public String deviceId;
	
	public int tonerLevelType = TonerLevelTypes.normal.getValue();

	// -99999 means unknown; calcTonerLevel checks for it before any arithmetic and skips the
	// filled-supply inversion when the percent holds it.
	public int tonerMaxLevel = -99999;
	public int tonerLevel = -99999;
	public int tonerPercentLevel = -99999;
	public long levelLifecount = -99999;
	public long levelMonocount = -99999;     // extra values for color and mono counters
	public long levelColorcount = -99999;

	public boolean interpolated = false;
	public boolean incCleared = false;
	public boolean incClearedManual = false;
	public boolean changeSuppressed = false;
	public boolean orderSuppressed = false;
	public boolean changeInitiated = false;
	public boolean orderInitiated = false;
	public boolean manual = false;
	
	
	// This is a estimated days used
	public int estimatedDays = -99998;
	
	public String tonerSerialNo;
	
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp tonerLevelDate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp tonerLevelCheckDate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

	
	
	public void updateDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	public void updateTonerId(String tonerId) {
		this.tonerId = tonerId;
	}
	
	public void updateTimestamp() {
		this.recordTimestamp = new Timestamp(new java.util.Date().getTime());		
	}

	// Keeps the later of the two times; recordTimestamp must already be set, for example by
	// updateTimestamp, before this is called.
	public void updateMaxTimestamp(Timestamp ts) {
		if(recordTimestamp.before(ts)) recordTimestamp = ts;
	}
	
	public void updateLevelDate() {
		this.tonerLevelDate = new Timestamp(new java.util.Date().getTime());
	}
	
	public void updateCheckDate() {
		this.tonerLevelCheckDate = new Timestamp(new java.util.Date().getTime());
	}

	
	/* Must be done when a value is changed or a new value is set */
	public void calcTonerLevel(DeviceDefinition def, Toner toner) throws Exception{
		// Must run after tonerLevel or tonerMaxLevel change, because it may rewrite all three
		// level fields.
		boolean forceInterpolate = false;
		TonerUnitTypes tu = TonerUnitTypes.get(toner.tonerUnitType);
		// Reset so the flag reflects only an interpolation done in this call.
		interpolated = false;
		// Interpolation can be forced by the supply part
		SupplyPart tonerPart = toner.getPart();
		if (tonerPart != null) forceInterpolate = tonerPart.forceInterpolate;
		
		switch(tu) {
			case unknown :
			case unset :
			case unknownTonerUnitType :
				tonerPercentLevel = -99999;
				break;
			case percent :	
			case other : 
				// The field itself is rewritten, so a later call sees 100 as the maximum, not -2.
				if(tonerMaxLevel == -2) {
					tonerMaxLevel = 100; // If other and maxval is -2, use 100 as max, other supplies use -2 
				}
				// Codes -100 to -1 are not levels; getFixedLevel turns them into a percent.
				if(tonerLevel >= -100 && tonerLevel <= -1) {
					tonerPercentLevel = getFixedLevel(def, toner, tonerLevel);  // translate constants not for percentage
				} else if(tonerLevel == -99999) {
					tonerPercentLevel = -99999;
				} else if(tonerMaxLevel > 100) {
					tonerPercentLevel = (int)((100.0 /(double) tonerMaxLevel) * ((double)tonerLevel));
				} else {
					// A maximum of 100 or less is taken to mean the level is already a percent,
					// e.g. level 40 with max 50 stays 40.
					tonerPercentLevel = tonerLevel;
				}
				break;
			default : {
				// Units other than percent and other always scale by a positive maximum, with no
				// 100 cutoff.
				if(tonerLevel >= -100 && tonerLevel <= -1) {
					tonerPercentLevel = getFixedLevel(def, toner, tonerLevel);  // translate constants not for percentage
				} else if(tonerLevel == -99999) {
					tonerPercentLevel = -99999;
				} else if(tonerMaxLevel > 0) {
					// E.g. max 2000 and level 500 give 25.
					tonerPercentLevel = (int)((100.0 /(double) tonerMaxLevel) * ((double)tonerLevel));
				} else if((tonerMaxLevel == -2 || tonerMaxLevel == -99999) && tonerLevel <= 100) {
					tonerPercentLevel = tonerLevel; // guess it is percent
				} else {
					tonerPercentLevel = -99999; // don't know any info
				}
			}
		}
		
		// For device types that report only used sheets or impressions, deduce level from listed
		// max value - as defined for this part.
		if(tu == TonerUnitTypes.impressions || tu == TonerUnitTypes.sheets) {
			// For used-page counts with maximum -2 or -3, the level is rebuilt from the part's
			// page reach, e.g. reach 10000 and 2500 used give level 7500 and 75 percent. This
			// overrides the percent set by the switch above.
			if((tonerMaxLevel == -2 || tonerMaxLevel == -3) && tonerLevel >= 0) {
				if(tonerPart != null && tonerPart.allowInterpolate && tonerPart.supplyPagesReach > 0) {
					tonerMaxLevel = tonerPart.supplyPagesReach;
					tonerLevel = tonerMaxLevel - tonerLevel;
					// Usage past the reach is clamped so the level and percent never go negative
					// here.
					if (tonerLevel < 0) tonerLevel = 0;
					tonerPercentLevel = (int)((100.0 /(double) tonerMaxLevel) * ((double)tonerLevel));
					interpolated = true;
				}
			}
		}
		
		
		// The counter-based estimate runs for level -2, for -3 only when this agent's SNMP config
		// enables it, or whenever the part forces it. tonerLevel is tested after the step above,
		// which may already have replaced a -2.
		if ((tonerLevel == -3 && AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().isInterpolateLevelMinus3()) ||
				(tonerLevel == -2) ||
				forceInterpolate) {
			// Interpolate output
			if (tonerPart != null && tonerPart.allowInterpolate) {
				if (tonerPart.supplyPagesReach > 0) {
					PrintCounter insertCounter = null;
					PrintCounter lastCounter = null;
								
					// If there is a previous toner change use that as start-counter
					TonerChange insert = toner.tonerChanges.getMaxUnChanged();
					if (insert != null) {
						insertCounter = AgentManager.getInstance().getStoreHandler(agentId).getPrintCounter(insert.insertCounterId, false, false);
						lastCounter = ((NetworkDevice)toner.parent).printDevice.counters.getMaxCounter();
					} else {
						// If toner unset and not any prior toner override the interpolation
						if (StringUtils.isNullOrEmpty0(toner.tonerId)) {
							insert = new TonerChange();
							insertCounter = ((NetworkDevice)toner.parent).printDevice.counters.getMaxCounter();
							lastCounter = ((NetworkDevice)toner.parent).printDevice.counters.getMaxCounter();
						}
					}
					
					// With a toner id set but no change record, both counters stay null; nothing
					// is estimated and the percent from the switch stands.
					if(insertCounter != null && lastCounter != null) {
						long startCounter = 0;
						long endCounter = 0;
										
						// Use best counters available
						if(toner.isColorant) {
							if(toner.isColor()) {
								if(insertCounter.totalColor != -99999 && lastCounter.totalColor != -99999) {
									startCounter = insertCounter.totalColor + insert.insertOffset;
									endCounter = lastCounter.totalColor;
								} else {
									startCounter = insertCounter.lifeCount + insert.insertOffset;
									endCounter = lastCounter.lifeCount;
								}									
							} else {
								if(insertCounter.total != -99999 && lastCounter.total != -99999) {
									startCounter = insertCounter.total + insert.insertOffset;
									endCounter = lastCounter.total;
								} else {
									startCounter = insertCounter.lifeCount + insert.insertOffset;
									endCounter = lastCounter.lifeCount;
								}
							}
						} else {
							// Non colorant
							if(toner.isWasteSupply()) {
								if(insertCounter.totalColor != -99999 && lastCounter.totalColor != -99999 && 
										insertCounter.totalMono != -99999 && lastCounter.totalMono != -99999) {
									// calc color
									startCounter = insertCounter.totalMono + insertCounter.totalColor + insert.insertOffset; // (dual counter)
									// Waste counts color pages twice: mono pages plus double the
									// color pages since insertion. E.g. insert mono 1000, color
									// 400, offset 0, and last mono 1500, color 600: start 1400,
									// end 1500+400+400 = 2300, used 900.
									endCounter = lastCounter.totalMono + insertCounter.totalColor + (lastCounter.totalColor - insertCounter.totalColor)*2; // (dual counter)
								} else {
									// Any missing mono or color total falls back to lifeCount for
									// both ends.
									startCounter = insertCounter.lifeCount + insert.insertOffset;
									endCounter = lastCounter.lifeCount;
								}
							} else if(toner.isColored()) {
								// This is a colored supply!
								if(insertCounter.totalColor != -99999 && lastCounter.totalColor != -99999) {
									startCounter = insertCounter.totalColor + insert.insertOffset;
									endCounter = lastCounter.totalColor;
								} else {
									startCounter = insertCounter.lifeCount + insert.insertOffset;
									endCounter = lastCounter.lifeCount;
								}
							} else if(toner.isMonoSupply()) {
								if(insertCounter.total != -99999 && lastCounter.total != -99999) {
									startCounter = insertCounter.total + insert.insertOffset;
									endCounter = lastCounter.total;
								} else {
									startCounter = insertCounter.lifeCount + insert.insertOffset;
									endCounter = lastCounter.lifeCount;
								}
							} else {
								// Use lifecount
								startCounter = insertCounter.lifeCount + insert.insertOffset;
								endCounter = lastCounter.lifeCount;
							}
						}
										
						// The level is updated with the interpolated values
						this.tonerMaxLevel = tonerPart.supplyPagesReach;
						// Level is reach minus pages used, e.g. reach 5000, start 12000, end 13500
						// give 3500 and 70 percent; the long difference is cast to int.
						this.tonerLevel = this.tonerMaxLevel - (int)(endCounter-startCounter);
						if (this.tonerLevel < 0) this.tonerLevel = 0;
						this.tonerPercentLevel = (int)((100.0 /(double) this.tonerMaxLevel) * ((double)this.tonerLevel));
						this.interpolated = true;
					}
				} // End if we have interpolated values
			} // End if we have a part
		} // End if we want to interpolate
			
		// Supplies that get filled (waste) report the inverse percentage
		if(toner.tonerFillingType == FillingTypes.getsFilled.getValue() && tonerPercentLevel != -99999) tonerPercentLevel = 100 - tonerPercentLevel;
	}
	
	/* Percent is the amount in displayed in the GUI */
	public void setLevelByPercent(int percent, Toner toner) {
		// The raw level is derived from tonerMaxLevel, e.g. max 2000 and 30 percent give 600. For
		// filled supplies the stored percent is inverted (30 becomes 70) while tonerLevel still
		// uses the given percent. calcTonerLevel is not run.
		if(toner.tonerFillingType == FillingTypes.getsUsed.getValue()) {
			tonerLevel = (int)((tonerMaxLevel/100.0) * percent);
			tonerPercentLevel = percent;		
		} else {
			tonerLevel = (int)((tonerMaxLevel/100.0) * percent);
			tonerPercentLevel = 100 - percent;
		}	
		
		updateTimestamp();
	}
	
	// A full supply reads 100 percent when used up over time but 0 for a supply that gets filled,
	// matching the inversion in calcTonerLevel.
	public void setFullLevel(Toner toner) {
		tonerLevel = tonerMaxLevel;
		if(toner.tonerFillingType == FillingTypes.getsUsed.getValue()) {
			tonerPercentLevel = 100;		
		} else {
			tonerPercentLevel = 0;
		}
		updateTimestamp();
	}
	
	// True at the percent where the supply needs attention: 0 for used supplies and 100 for filled
	// ones.
	public boolean isCompleteEmptyOrFull(Toner toner) {
		if(toner.tonerFillingType == FillingTypes.getsUsed.getValue()) {
			return tonerPercentLevel == 0 ? true : false;		
		} else {
			return tonerPercentLevel == 100 ? true : false;
		}
	}
	
	
	/* Currently the configuration variables are used to translate value to percent... (or not if not dependent on configuration) */
	private int getFixedLevel(DeviceDefinition def, Toner toner, int level) {
		// Three groups by supply kind, each checking the device definition's string override
		// before the global SNMP config value. A non-numeric override makes Integer.parseInt throw
		// NumberFormatException, which leaves calcTonerLevel. This reads the current global
		// config, not the agent-specific handler used in calcTonerLevel.
		if(toner.isColoredSupply()) {
			switch(level) {
				// -500 shares the -100 mapping.
				case -500 :
				case -100 :  {
					if(!StringUtils.isNullOrEmpty(def.tonerLevelMinus100))
						return Integer.parseInt(def.tonerLevelMinus100);
					return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus100();
				}
				case -5 : {
					if(!StringUtils.isNullOrEmpty(def.tonerLevelMinus5))
						return Integer.parseInt(def.tonerLevelMinus5);
					return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus5();
				}
				case -4 : {
					if(!StringUtils.isNullOrEmpty(def.tonerLevelMinus4))
						return Integer.parseInt(def.tonerLevelMinus4);
					return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus4();
				}
				case -3 : {
					if(!StringUtils.isNullOrEmpty(def.tonerLevelMinus3))
						return Integer.parseInt(def.tonerLevelMinus3);
					return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus3();
				}
				case -2 : {
					if(!StringUtils.isNullOrEmpty(def.tonerLevelMinus2))
						return Integer.parseInt(def.tonerLevelMinus2);
					return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus2();
				}
				case -1 : {
					if(!StringUtils.isNullOrEmpty(def.tonerLevelMinus1))
						return Integer.parseInt(def.tonerLevelMinus1);
					return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus1();
				}
			}
		} else if(toner.isWasteSupply()) {
			switch(level) {
				case -500 :
				case -100 :  {
					if(!StringUtils.isNullOrEmpty(def.wasteLevelMinus100))
						return Integer.parseInt(def.wasteLevelMinus100);
					return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus100();
				}
				case -5 : {
					if(!StringUtils.isNullOrEmpty(def.wasteLevelMinus5))
						return Integer.parseInt(def.wasteLevelMinus5);
					return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus5();
				}
				case -4 : {
					if(!StringUtils.isNullOrEmpty(def.wasteLevelMinus4))
						return Integer.parseInt(def.wasteLevelMinus4);
					return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus4();
				}
				case -3 : {
					if(!StringUtils.isNullOrEmpty(def.wasteLevelMinus3))
						return Integer.parseInt(def.wasteLevelMinus3);
					return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus3();
				}
				case -2 : {
					if(!StringUtils.isNullOrEmpty(def.wasteLevelMinus2))
						return Integer.parseInt(def.wasteLevelMinus2);
					return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus2();
				}
				case -1 : {
					if(!StringUtils.isNullOrEmpty(def.wasteLevelMinus1))
						return Integer.parseInt(def.wasteLevelMinus1);
					return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus1();
				}
			}
		} else { // all other supplies
			switch(level) {
				case -500 :
				case -100 :  {
					if(!StringUtils.isNullOrEmpty(def.otherLevelMinus100))
						return Integer.parseInt(def.otherLevelMinus100);
					return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus100();
				}
				case -5 : {
					if(!StringUtils.isNullOrEmpty(def.otherLevelMinus5))
						return Integer.parseInt(def.otherLevelMinus5);
					return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus5();
				}
				case -4 : {
					if(!StringUtils.isNullOrEmpty(def.otherLevelMinus4))
						return Integer.parseInt(def.otherLevelMinus4);
					return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus4();
				}
				case -3 : {
					if(!StringUtils.isNullOrEmpty(def.otherLevelMinus3))
						return Integer.parseInt(def.otherLevelMinus3);
					return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus3();
				}
				case -2 : {
					if(!StringUtils.isNullOrEmpty(def.otherLevelMinus2))
						return Integer.parseInt(def.otherLevelMinus2);
					return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus2();
				}
				case -1 : {
					if(!StringUtils.isNullOrEmpty(def.otherLevelMinus1))
						return Integer.parseInt(def.otherLevelMinus1);
					return ConfigManager.getCurrentConfig().getSnmpConfig().getLevelMinus1();
				}
			}
		}
		// Codes not listed, such as -50, come back unchanged and become the percent as is.
		return level;
	}
	
	
	
	
	@Override
	public boolean equals(Object obj) {
		// The cast needs a TonerLevel argument; another type throws ClassCastException and null
		// throws NullPointerException. Only lifecount and the three level values are compared.
		boolean ret = true;
		TonerLevel l = (TonerLevel) obj;
		
		// Keys should be the same as the PK
		ret &= levelLifecount == l.levelLifecount;
		
		ret &= tonerLevel == l.tonerLevel;
		ret &= tonerMaxLevel == l.tonerMaxLevel;
		ret &= tonerPercentLevel == l.tonerPercentLevel;
		return ret;
	}
	
	/* This compares to the tonerlevels to see if they are equal values, 
	 * but really compares the tonerlevel fields */
	public boolean equalsLevel(TonerLevel l) {
		// Like equals without lifecount; a null argument throws NullPointerException.
		boolean ret = true;
		
		ret &= tonerLevel == l.tonerLevel;
		ret &= tonerMaxLevel == l.tonerMaxLevel;
		ret &= tonerPercentLevel == l.tonerPercentLevel;
		return ret;
	}
	
	
	// Only looks at max level, percent level and the interpolated flag for comparing.
	public boolean equalsLevelPercent(TonerLevel l) {
		// The raw tonerLevel is ignored, so readings with different raw values but the same max
		// and percent count as equal. Null gives false.
		boolean ret = true;
		if(l == null) return false;
		
		ret &= tonerMaxLevel == l.tonerMaxLevel;
		ret &= tonerPercentLevel == l.tonerPercentLevel;
		ret &= interpolated == l.interpolated; 
		return ret;
	}
	
	
	/* Copy fields from this to target object */
	public void copyTo(Object target) throws IllegalAccessException, NoSuchFieldException{ 
		// After the property copy, a TonerLevel target gets originId 0, so the copy carries no
		// origin.
		BeanUtils.copyKnownProperties(this, target, true);
		if(target instanceof TonerLevel){
			((TonerLevel)target).originId = 0;
		}
	}


	@Override
	public String toString() {
		// originId, tonerSerialNo, manual and the mono and color counts are left out of this text.
		return "TonerLevel [agentId=" + agentId + ", tonerId=" + tonerId + ", tonerLevelId=" + tonerLevelId
				+ ", deviceId=" + deviceId + ", tonerLevelType=" + tonerLevelType + ", tonerMaxLevel=" + tonerMaxLevel
				+ ", tonerLevel=" + tonerLevel + ", tonerPercentLevel=" + tonerPercentLevel + ", levelLifecount="
				+ levelLifecount + ", interpolated=" + interpolated + ", incCleared=" + incCleared
				+ ", incClearedManual=" + incClearedManual + ", changeSuppressed=" + changeSuppressed
				+ ", orderSuppressed=" + orderSuppressed + ", changeInitiated=" + changeInitiated + ", orderInitiated="
				+ orderInitiated + ", estimatedDays=" + estimatedDays + ", tonerLevelDate=" + tonerLevelDate
				+ ", tonerLevelCheckDate=" + tonerLevelCheckDate + ", recordTimestamp=" + recordTimestamp + "]";
	}

	

}
