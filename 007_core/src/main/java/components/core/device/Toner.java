package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.mapper.TimestampAdapter;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.enums.FillingTypes;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.mapper.StoreMapper;
import components.core.configuration.SnmpConfig;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.SupplyEventLevels;
import components.core.device.enums.TonerUnitTypes;
import components.core.device.list.SupplyPartList;
import components.core.device.list.TonerChangeList;
import components.core.device.list.TonerChangeRequestList;
import components.core.device.list.TonerLevelList;
import components.core.device.list.TonerOrderList;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IEventHandler;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;
import java.util.EnumSet;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A supply of a printer (toner, ink, drum, waste box, fuser, staples ...) as the Printer MIB lists it
 * (prtMarkerSupplies), with its current level, its changes, orders and change requests.
 *
 * Levels are kept in percent of the max level; supplies that get filled (waste) count the percent filled.
 */
@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class Toner extends BaseParentObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Supply types that put colorant on the paper */
	@XmlTransient
	@JsonIgnore
	public static EnumSet<TonerTypes> coloredTonerSet = EnumSet.of(
			TonerTypes.toner,
			TonerTypes.tonerCartridge,
			TonerTypes.ink,
			TonerTypes.inkCartridge,
			TonerTypes.inkRibbon,
			TonerTypes.solidWax,
			TonerTypes.ribbonWax);

	/** Supply types that collect waste */
	@XmlTransient
	@JsonIgnore
	public static EnumSet<TonerTypes> wasteTonerSet = EnumSet.of(
			TonerTypes.wasteToner,
			TonerTypes.wasteInk,
			TonerTypes.wasteWax);

	/** Supply types of the fuser */
	private static final EnumSet<TonerTypes> fuserSet = EnumSet.of(
			TonerTypes.fuser,
			TonerTypes.fuserOil,
			TonerTypes.fuserOilWick,
			TonerTypes.fuserCleaningPad,
			TonerTypes.fuserOiler);

	private static final long dayMillis = 24L * 60L * 60L * 1000L;

	@SuppressWarnings("unused")
	private Toner() {
	}

	public Toner(NetworkDevice parent, String agentId) {
		super(parent);
		this.agentId = agentId;
	}

	@XmlTransient
	@JsonIgnore
	public String agentId;

	public String tonerId;
	public String deviceId;
	public int originId = 0;    // no origin by default (0)
	public String partId;

	public int tonerIndex = -99999;
	public int colorIndex = -99999;

	public int tonerType = TonerTypes.unset.getValue();
	public int tonerColor = TonerColors.unset.getValue();
	public int tonerFillingType = FillingTypes.unset.getValue();
	public int tonerUnitType = TonerUnitTypes.unset.getValue();

	public String tonerDescription = "";
	public String tonerSerialNo = "";

	public int tonerMaxLevel = -99999;

	/* number of level drop steps since the last change or order */
	public int tonerThreshold = 0;
	/* rounds to wait before an interpolated level after a measured one counts (-99999: not waiting) */
	public int tonerChangeThreshold = -99999;

	// SNMP colorant flag (prtMarkerColorant of the supply)
	public boolean isColorant = false;

	public boolean isTonerLevelLow = false;
	public boolean isTonerLevelEmpty = false;
	public boolean isTonerLevelInvalid = false;

	public boolean isTonerOrdered = false;
	public boolean isOrderCanceled = false;
	public boolean isPackOrder = false;
	public boolean isOrderSupressed = false;

	public boolean isTonerChanged = false;
	public boolean isChangeSupressed = false;
	public boolean isTonerChangeRequested = false;
	public boolean forceChangeRequest = false;

	// the last insert was made with negative (unknown) levels
	public boolean negativeLevels = false;
	// the current level flags were set by an alert
	public boolean levelByAlert = false;
	// the part is not looked up (copies for the sync)
	public boolean nullPart = false;

	// lifecount up to which a possible change is held back (0: none)
	public long possibleChangeLifecount = 0;
	// inconsistent levels received in a row
	public int inconsistensCount = 0;

	// estimated days until the supply is empty (-99998 not calculated, -99999 unknown)
	public int estimatedDays = -99998;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp estimatedDate;

	// Toner status
	public int statusMessageValue = 0;
	public String statusMessageShort = "";
	public String statusMessageLong = "";

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

	@StoreMapper.ColumnIgnore
	public TonerLevelList tonerLevels = new TonerLevelList(this);
	@StoreMapper.ColumnIgnore
	public TonerChangeList tonerChanges = new TonerChangeList(this);
	@StoreMapper.ColumnIgnore
	@XmlTransient
	@JsonIgnore
	public TonerChangeList tonerChangesCalcBase = new TonerChangeList(this);
	@StoreMapper.ColumnIgnore
	public TonerOrderList tonerOrders = new TonerOrderList(this);
	@StoreMapper.ColumnIgnore
	public TonerChangeRequestList tonerChangeRequests = new TonerChangeRequestList(this);

	// level before the last added one
	@StoreMapper.ColumnIgnore
	public TonerLevel lastLevel;
	// level the change detection resets to
	@StoreMapper.ColumnIgnore
	@XmlTransient
	@JsonIgnore
	public TonerLevel rlastLevel;

	// level and counter when a change was suppressed
	@StoreMapper.ColumnIgnore
	public TonerLevel supressedLevel;
	@StoreMapper.ColumnIgnore
	public PrintCounter supressedCounter;

	// last inconsistent levels (not accepted)
	@StoreMapper.ColumnIgnore
	@XmlTransient
	@JsonIgnore
	public TonerLevel lastIncLevelDecrease;
	@StoreMapper.ColumnIgnore
	@XmlTransient
	@JsonIgnore
	public TonerLevel lastIncLevelIncrease;

	@StoreMapper.ColumnIgnore
	private SupplyPart part;

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public void updateTimestamp() {
		this.recordTimestamp = new Timestamp(new Date().getTime());
	}

	public void updateMaxTimestamp(Timestamp timestamp) {
		if (this.recordTimestamp.before(timestamp))
			this.recordTimestamp = timestamp;
	}

	public void updateDeviceId(String deviceId) {
		this.deviceId = deviceId;
		for (TonerLevel t : tonerLevels) { t.updateDeviceId(deviceId); }
		for (TonerChange t : tonerChanges) { t.updateDeviceId(deviceId); }
		for (TonerOrder t : tonerOrders) { t.updateDeviceId(deviceId); }
		for (TonerChangeRequest t : tonerChangeRequests) { t.updateDeviceId(deviceId); }
	}

	public void updateTonerId(String tonerId) {
		this.tonerId = tonerId;
		for (TonerLevel t : tonerLevels) { t.updateTonerId(tonerId); }
		for (TonerChange t : tonerChanges) { t.updateTonerId(tonerId); }
		for (TonerOrder t : tonerOrders) { t.updateTonerId(tonerId); }
		for (TonerChangeRequest t : tonerChangeRequests) { t.updateTonerId(tonerId); }
	}

	@Override
	public void setParent(Object parent) {
		this.parent = parent;
	}

	private NetworkDevice getDevice() {
		return (NetworkDevice) parent;
	}

	/**
	 * A copy of the supply with its own (empty) level, change, order and request lists.
	 */
	public Toner cloneToner() throws IllegalAccessException, NoSuchFieldException {
		Toner clone = new Toner(getDevice(), agentId);
		BeanUtils.copyObject(this, clone, true);
		clone.part = part;
		return clone;
	}

	/**
	 * Returns true if this supply should be synced.
	 * @param force if true, will always return true
	 * @param lastSyncTime the last time of sync
	 * @return true if the record changed after the last sync or no times are known
	 */
	public boolean needsSync(boolean force, Timestamp lastSyncTime) {
		if (force)
			return true;
		if (lastSyncTime == null)
			return true;
		if (this.recordTimestamp == null)
			return true;
		return this.recordTimestamp.compareTo(lastSyncTime) > 0;
	}

	// ------------------------------------------------------------------------------------------
	// supply part

	/**
	 * The supply part of this supply: by its partId, else by the key of device model and supply
	 * (new key with the max level, then the old one), else a new part is added and stored.
	 * Copies for the sync (nullPart) don't look the part up.
	 */
	public SupplyPart getPart() throws Exception {
		if (nullPart || part != null)
			return part;

		NetworkDevice device = getDevice();
		if (device == null || StringUtils.isNullOrEmpty(agentId) || AgentManager.getInstance().getDeviceHandler(agentId) == null)
			return null;

		SupplyPartList parts = AgentManager.getInstance().getDeviceHandler(agentId).getSupplyParts();
		SupplyPart p = null;
		if (!StringUtils.isNullOrEmpty0(partId))
			p = parts.getById(partId);
		if (p == null)
			p = parts.getByToner(device, this);
		if (p == null)
			p = parts.getByTonerOldKey(device, this);
		if (p == null && AgentManager.getInstance().assignParts) {
			p = parts.addByToner(device, this);
			if (p != null) {
				p.updateTimestamp();
				AgentManager.getInstance().getStoreHandler(agentId).persistSupplyPart(p);
			}
		}
		if (p != null) {
			part = p;
			partId = p.partId;
		}
		return part;
	}

	public void setPart(SupplyPart part) {
		this.part = part;
	}

	/**
	 * Key of the supply part of this supply (see SupplyPart.getUniqueKey)
	 */
	@XmlTransient
	@JsonIgnore
	public String getSupplyKey() {
		return getOldSupplyKey() + tonerMaxLevel;
	}

	/**
	 * Key of the supply part of this supply without the max level (see SupplyPart.getOldUniqueKey)
	 */
	@XmlTransient
	@JsonIgnore
	public String getOldSupplyKey() {
		NetworkDevice device = getDevice();
		String description = StringUtils.isNullOrEmpty(tonerDescription) ? String.format("%d", tonerIndex) : tonerDescription.toLowerCase();
		return device.manufacturer.toLowerCase() + device.model.toLowerCase() + tonerType + tonerColor + description;
	}

	/**
	 * Copies the part data to the current insert of this supply.
	 * @param part the part of the supply
	 * @param persist store the insert
	 */
	public void updateInsertPart(SupplyPart part, boolean persist) throws Exception {
		if (part == null)
			return;
		this.part = part;
		this.partId = part.partId;

		TonerChange insert = tonerChanges.getMaxUnChanged();
		if (insert == null)
			return;
		insert.supplyPartNo = part.supplyPartNo;
		insert.supplyPartDescription = part.supplyPartDescription;
		insert.supplyPagesReach = part.supplyPagesReach;
		insert.supplyPagesCoverage = part.supplyPagesCoverage;
		insert.updateTimestamp();
		if (persist)
			AgentManager.getInstance().getStoreHandler(agentId).persistTonerChange(getDevice(), insert);
	}

	// ------------------------------------------------------------------------------------------
	// kind of supply

	public boolean isColoredSupply() {
		return coloredTonerSet.contains(TonerTypes.get(tonerType));
	}

	public boolean isWasteSupply() {
		return wasteTonerSet.contains(TonerTypes.get(tonerType));
	}

	public boolean isFuserSupply() {
		return fuserSet.contains(TonerTypes.get(tonerType));
	}

	public boolean isOPCSupply() {
		return tonerType == TonerTypes.opc.getValue();
	}

	/** supplies besides colorants and waste that may carry a color (drums, developers ...) */
	public boolean isOtherColoredSupply() {
		return !isColoredSupply() && !isWasteSupply();
	}

	private boolean isBlack() {
		return tonerColor == TonerColors.black.getValue() || tonerColor == TonerColors.photoBlack.getValue()
				|| tonerColor == TonerColors.matteBlack.getValue();
	}

	/** a black colorant */
	public boolean isMono() {
		return (isColorant || isColoredSupply()) && isBlack();
	}

	/** a colorant of a color other than black */
	public boolean isColor() {
		return (isColorant || isColoredSupply()) && tonerColor > 0 && !isBlack();
	}

	/** any supply of a color other than black */
	public boolean isColored() {
		return tonerColor > 0 && !isBlack();
	}

	/** any supply for black */
	public boolean isMonoSupply() {
		return isBlack();
	}

	private boolean isFilled() {
		return tonerFillingType == FillingTypes.getsFilled.getValue();
	}

	/**
	 * Whether events of this supply are sent at the given level of supplies.
	 */
	public boolean isDoSupplyEvents(SupplyEventLevels level) {
		switch (level) {
		case none:
			return false;
		case colorants:
			return isColoredSupply();
		case colorantsOther:
			return !isWasteSupply();
		default:
			return true;
		}
	}

	@JsonProperty
	public String tonerColorDesc() {
		return TonerColors.get(this.tonerColor).getWebColor();
	}

	@JsonProperty
	public String tonerColorName() {
		return TonerColors.get(this.tonerColor).getDisplayValue();
	}

	@JsonProperty
	public String tonerTypeDesc() {
		return TonerTypes.get(this.tonerType).getDisplayValue();
	}

	@XmlTransient
	@JsonIgnore
	public String getColorName() {
		return TonerColors.get(this.tonerColor).getName();
	}

	// ------------------------------------------------------------------------------------------
	// thresholds

	private TonerThresholdValue orderThresholdValue() {
		NetworkDevice device = getDevice();
		TonerThresholdValue tv = device != null ? device.getTonerOrderThresholdValue() : null;
		return tv != null ? tv : TonerThresholdValue.buildSystemDefaultOrder();
	}

	private TonerThresholdValue packThresholdValue() {
		NetworkDevice device = getDevice();
		TonerThresholdValue tv = device != null ? device.getTonerOrderPackThresholdValue() : null;
		return tv != null ? tv : TonerThresholdValue.buildSystemDefaultPackOrder();
	}

	private TonerThresholdValue changeThresholdValue() {
		NetworkDevice device = getDevice();
		TonerThresholdValue tv = device != null ? device.getTonerChangeThresholdValue() : null;
		return tv != null ? tv : TonerThresholdValue.buildSystemDefaultRequest();
	}

	/** the percent level at which this supply is ordered */
	@XmlTransient
	@JsonIgnore
	public int getTonerOrderThresholdValue() {
		return orderThresholdValue().getThresholdForToner(this);
	}

	/** the percent level at which this supply is ordered with a pack order */
	@XmlTransient
	@JsonIgnore
	public int getTonerOrderPackThresholdValue() {
		return packThresholdValue().getThresholdForToner(this);
	}

	/** the percent level at which this supply counts as empty */
	@XmlTransient
	@JsonIgnore
	public int getTonerChangeThresholdValue() {
		return changeThresholdValue().getThresholdForToner(this);
	}

	@JsonIgnore
	public boolean isTonerOrderEnabled() {
		NetworkDevice device = getDevice();
		TonerThresholdValue tv = device != null ? device.getTonerOrderThresholdValue() : null;
		return tv != null && tv.isActive;
	}

	@JsonIgnore
	public boolean isTonerPackOrderEnabled() {
		NetworkDevice device = getDevice();
		TonerThresholdValue tv = device != null ? device.getTonerOrderPackThresholdValue() : null;
		return tv != null && tv.isActive;
	}

	@JsonIgnore
	public boolean isPartOrderEnabled() throws Exception {
		SupplyPart p = getPart();
		return p == null || p.orderSupply;
	}

	/** whether the level reached the threshold (percent filled for supplies that get filled) */
	private boolean reached(int percent, int threshold) {
		if (isFilled())
			return percent >= threshold;
		return percent <= threshold;
	}

	/** the percent used between two levels (the increase of supplies that get filled) */
	private int used(int fromPercent, int toPercent) {
		if (isFilled())
			return toPercent - fromPercent;
		return fromPercent - toPercent;
	}

	/** a level with a known percent value */
	public boolean checkTonerLevelValid(TonerLevel level) {
		return level != null && level.tonerPercentLevel >= 0 && level.tonerPercentLevel <= 100;
	}

	/**
	 * Sets the low flag from the order threshold (percent, or estimated days if the threshold has days).
	 */
	public void checkTonerLevelLow(TonerLevel level, Logger log) throws InterruptedException {
		if (!checkTonerLevelValid(level))
			return;
		TonerThresholdValue tv = orderThresholdValue();
		boolean low = reached(level.tonerPercentLevel, tv.getThresholdForToner(this));

		int days = tv.getThresholdDaysForToner(this);
		if (!low && days > 0 && level.estimatedDays >= 0 && level.estimatedDays <= days) {
			TonerChange insert = tonerChanges.getMaxUnChanged();
			if (insert != null && used(insert.insertLevel, level.tonerPercentLevel) >= tv.getThresholdDaysMinLevelForToner(this))
				low = true;
		}

		getWriteLock(log);
		try {
			if (low != isTonerLevelLow) {
				isTonerLevelLow = low;
				updateTimestamp();
				if (log != null && getDevice() != null)
					log.info("SupplyLevel (" + level.tonerPercentLevel + "/" + tv.getThresholdForToner(this) + ") " + (low ? "low" : "not low")
							+ " for device: " + getDevice().getDeviceLogShort() + " Supply: " + tonerIndex + " - " + tonerDescription);
			}
		}
		finally {
			releaseWriteLock(log);
		}
	}

	/**
	 * Sets the empty flag from the change threshold.
	 */
	public void checkTonerLevelEmpty(TonerLevel level, Logger log) throws InterruptedException {
		if (!checkTonerLevelValid(level))
			return;
		int threshold = getTonerChangeThresholdValue();
		boolean empty = reached(level.tonerPercentLevel, threshold);

		getWriteLock(log);
		try {
			if (empty != isTonerLevelEmpty) {
				isTonerLevelEmpty = empty;
				updateTimestamp();
				if (log != null && getDevice() != null)
					log.info("SupplyLevel (" + level.tonerPercentLevel + "/" + threshold + ") " + (empty ? "empty" : "not empty")
							+ " for device: " + getDevice().getDeviceLogShort() + " Supply: " + tonerIndex + " - " + tonerDescription);
			}
		}
		finally {
			releaseWriteLock(log);
		}
	}

	/**
	 * Whether the level reached the pack order threshold.
	 */
	public boolean checkTonerPackLevelLow(TonerLevel level) {
		if (!checkTonerLevelValid(level))
			return false;
		return reached(level.tonerPercentLevel, getTonerOrderPackThresholdValue());
	}

	// ------------------------------------------------------------------------------------------
	// changes

	@XmlTransient
	@JsonIgnore
	public boolean isSerialCheckAvailable() {
		return !StringUtils.isNullOrEmpty(tonerSerialNo);
	}

	/**
	 * Whether the serial number of the supply differs from the one of its current insert.
	 */
	public boolean checkSerialChanged() throws InterruptedException {
		if (!isSerialCheckAvailable())
			return false;
		TonerChange insert = tonerChanges.getMaxUnChanged();
		if (insert == null || StringUtils.isNullOrEmpty(insert.tonerSerialNo))
			return false;
		return !tonerSerialNo.equalsIgnoreCase(insert.tonerSerialNo);
	}

	/**
	 * Whether the step from last to level is a supply change: a rise (a fall for supplies that get
	 * filled) by at least the change increase from at most the change ceiling to at least the change
	 * minimum level (SnmpConfig supplyChange...).
	 */
	public boolean thisTonerChanged(TonerLevel level, TonerLevel last) {
		if (!checkTonerLevelValid(level) || !checkTonerLevelValid(last))
			return false;
		SnmpConfig cfg = ConfigManager.getCurrentConfig().getSnmpConfig();
		int from = last.tonerPercentLevel;
		int to = level.tonerPercentLevel;
		if (isFilled()) {
			from = 100 - from;
			to = 100 - to;
		}
		return from <= cfg.getSupplyChangeCeiling() && to - from >= cfg.getSupplyChangeIncrease() && to >= cfg.getSupplyChangeMinLevel();
	}

	/**
	 * Marks the supply changed if the serial number changed, or (without serial numbers to compare) the level rose like a change.
	 */
	public void checkTonerChanged(TonerLevel level, TonerLevel last) throws InterruptedException {
		boolean changed;
		TonerChange insert = tonerChanges.getMaxUnChanged();
		if (isSerialCheckAvailable() && insert != null && !StringUtils.isNullOrEmpty(insert.tonerSerialNo))
			changed = checkSerialChanged();
		else
			changed = last != null && thisTonerChanged(level, last);

		if (changed && !isTonerChanged) {
			isTonerChanged = true;
			updateTimestamp();
		}
	}

	/**
	 * Clears a detected change of the supply that was not yet built.
	 */
	public void clearLastChange() throws Exception {
		getWriteLock();
		try {
			isTonerChanged = false;
			isChangeSupressed = false;
			isTonerChangeRequested = false;
			supressedCounter = null;
			supressedLevel = null;
			possibleChangeLifecount = 0;
			tonerThreshold = 0;
			updateTimestamp();
		}
		finally {
			releaseWriteLock();
		}
		AgentManager.getInstance().getStoreHandler(agentId).persistToner(getDevice(), this);
	}

	/**
	 * Clears (clear = true) or cancels (clear = false) the last order of the supply.
	 * A cleared order lets the supply be ordered again, a canceled one stays ordered as canceled.
	 */
	public void clearLastOrder(boolean clear) throws Exception {
		TonerOrder last = tonerOrders.getMaxId();
		getWriteLock();
		try {
			if (clear) {
				isTonerOrdered = false;
				isPackOrder = false;
				isOrderSupressed = false;
				isOrderCanceled = false;
			}
			else {
				isOrderCanceled = true;
				if (last != null) {
					last.orderCanceled = true;
					last.orderCanceledDate = new Timestamp(new Date().getTime());
					last.updateTimestamp();
				}
			}
			updateTimestamp();
		}
		finally {
			releaseWriteLock();
		}
		if (!clear && last != null)
			AgentManager.getInstance().getStoreHandler(agentId).persistTonerOrder(getDevice(), last);
		AgentManager.getInstance().getStoreHandler(agentId).persistToner(getDevice(), this);
	}

	// ------------------------------------------------------------------------------------------
	// notifications

	/** false while an order of the given order run has not been sent */
	public boolean checkOrderSend(String orderRunId) throws InterruptedException {
		tonerOrders.getReadLock();
		try {
			for (TonerOrder order : tonerOrders) {
				if (!order.checkOrderSend(orderRunId))
					return false;
			}
			return true;
		}
		finally {
			tonerOrders.releaseReadLock();
		}
	}

	/** false while an order of the given order run has not been notified */
	public boolean checkOrderNotified(String orderRunId) throws InterruptedException {
		tonerOrders.getReadLock();
		try {
			for (TonerOrder order : tonerOrders) {
				if (orderRunId != null && orderRunId.equals(order.orderRunId) && !order.tonerOrderNotified)
					return false;
			}
			return true;
		}
		finally {
			tonerOrders.releaseReadLock();
		}
	}

	/** marks the orders of the given order run handled and stores them */
	public void setOrderHandled(String orderRunId) throws Exception {
		for (TonerOrder order : tonerOrders.toArray(new TonerOrder[tonerOrders.size()])) {
			if (orderRunId != null && orderRunId.equals(order.orderRunId) && !order.orderHandled) {
				order.orderHandled = true;
				order.updateTimestamp();
				AgentManager.getInstance().getStoreHandler(agentId).persistTonerOrder(order, false);
			}
		}
	}

	/** false while a change of the supply has not been sent */
	public boolean checkChangeSend() throws InterruptedException {
		tonerChanges.getReadLock();
		try {
			for (TonerChange change : tonerChanges) {
				if (!change.tonerChangeSend && change.tonerchangeDate != null)
					return false;
			}
			return true;
		}
		finally {
			tonerChanges.releaseReadLock();
		}
	}

	/** false while a change request of the supply has not been sent */
	public boolean checkChangeRequestSend() throws InterruptedException {
		tonerChangeRequests.getReadLock();
		try {
			for (TonerChangeRequest request : tonerChangeRequests) {
				if (!request.tonerRequestSend)
					return false;
			}
			return true;
		}
		finally {
			tonerChangeRequests.releaseReadLock();
		}
	}

	// ------------------------------------------------------------------------------------------
	// level plausibility

	/**
	 * Checks a new level against the last one: a fall (a rise for supplies that get filled) above
	 * supplyMaxDecrease percent within fewer than supplyMaxDecreasePages pages, or a rise above
	 * supplyMaxIncrease percent that is no change, is inconsistent. After more than
	 * supplyMaxInconsistensCount inconsistent levels in a row the level is accepted (autoResetIncLevels).
	 *
	 * @return true if the level is accepted
	 */
	public boolean checkTonerLevelConsistence(NetworkDevice device, TonerLevel level, TonerLevel last, boolean forceAccept,
			DeviceDefinition definition, boolean serialCheck) throws InterruptedException {
		if (forceAccept || !checkTonerLevelValid(level) || !checkTonerLevelValid(last) || level.interpolated || last.interpolated) {
			resetLastIncLevels(level);
			inconsistensCount = 0;
			return true;
		}
		if (serialCheck && checkSerialChanged()) {
			resetLastIncLevels(level);
			inconsistensCount = 0;
			return true;
		}

		SnmpConfig cfg = ConfigManager.getCurrentConfig().getSnmpConfig();
		int used = used(last.tonerPercentLevel, level.tonerPercentLevel);
		boolean down = false;
		boolean up = false;
		if (used > cfg.getSupplyMaxDecrease()) {
			long pages = getPages(level, last);
			down = !cfg.isCalcDecreasePages() || pages < cfg.getSupplyMaxDecreasePages();
		}
		else if (-used > cfg.getSupplyMaxIncrease()) {
			up = !thisTonerChanged(level, last);
		}
		if (!down && !up) {
			inconsistensCount = 0;
			return true;
		}

		inconsistensCount++;
		if (cfg.isAutoResetIncLevels() && inconsistensCount > cfg.getSupplyMaxInconsistensCount()) {
			resetLastIncLevels(level);
			inconsistensCount = 0;
			return true;
		}

		if (down)
			setDownIncLevel(device, level, last);
		else
			setUpIncLevel(device, level, last);
		return false;
	}

	private long getPages(TonerLevel level, TonerLevel last) {
		if (level.levelLifecount > 0 && last.levelLifecount > 0)
			return level.levelLifecount - last.levelLifecount;
		return 0;
	}

	/**
	 * Keeps a fallen (risen for supplies that get filled) level that is not accepted; the first one raises an event.
	 */
	public void setDownIncLevel(NetworkDevice device, TonerLevel level, TonerLevel last) throws InterruptedException {
		boolean first = lastIncLevelDecrease == null;
		lastIncLevelDecrease = level;
		lastIncLevelIncrease = null;
		isTonerLevelInvalid = true;
		updateTimestamp();
		if (first)
			addIncLevelEvent(device, level, last, true);
	}

	/**
	 * Keeps a risen (fallen for supplies that get filled) level that is not accepted; the first one raises an event.
	 */
	private void setUpIncLevel(NetworkDevice device, TonerLevel level, TonerLevel last) throws InterruptedException {
		boolean first = lastIncLevelIncrease == null;
		lastIncLevelIncrease = level;
		lastIncLevelDecrease = null;
		isTonerLevelInvalid = true;
		updateTimestamp();
		if (first)
			addIncLevelEvent(device, level, last, false);
	}

	private void addIncLevelEvent(NetworkDevice device, TonerLevel level, TonerLevel last, boolean down) throws InterruptedException {
		if (device == null || level == null || StringUtils.isNullOrEmpty(agentId))
			return;
		IEventHandler events = AgentManager.getInstance().getEventHandler(agentId);
		if (events == null)
			return;
		PrintCounter counter = device.printDevice != null ? device.printDevice.counters.getMaxCounter() : null;
		int oldLevel = last != null ? last.tonerPercentLevel : -99999;
		long pages = last != null ? getPages(level, last) : 0;
		try {
			if (down)
				events.addInconsistentLevelDown(device, this, level, counter, level.tonerPercentLevel, oldLevel, pages);
			else
				events.addInconsistentLevelUp(device, this, level, counter, level.tonerPercentLevel, oldLevel, pages);
		}
		catch (Exception e) {
			AgentErrorHandler.handleException(e, device);
		}
	}

	/**
	 * The given level is accepted: the kept inconsistent levels are dropped.
	 */
	public void resetLastIncLevels(TonerLevel level) {
		lastIncLevelDecrease = null;
		lastIncLevelIncrease = null;
		inconsistensCount = 0;
	}

	// ------------------------------------------------------------------------------------------
	// interpolation, coverage and reach

	/**
	 * Counter values (start at the insert without its offset, end at the last counter) that consume
	 * this supply, as TonerLevel.calcTonerLevel interpolates them.
	 */
	private long[] getUsageCounters(PrintCounter insertCounter, PrintCounter lastCounter) {
		if (isColorant) {
			if (isColor()) {
				if (insertCounter.totalColor != -99999 && lastCounter.totalColor != -99999)
					return new long[] { insertCounter.totalColor, lastCounter.totalColor };
			}
			else if (insertCounter.total != -99999 && lastCounter.total != -99999) {
				return new long[] { insertCounter.total, lastCounter.total };
			}
		}
		else if (isWasteSupply()) {
			if (insertCounter.totalColor != -99999 && lastCounter.totalColor != -99999
					&& insertCounter.totalMono != -99999 && lastCounter.totalMono != -99999)
				return new long[] { insertCounter.totalMono + insertCounter.totalColor,
						lastCounter.totalMono + insertCounter.totalColor + (lastCounter.totalColor - insertCounter.totalColor) * 2 };
		}
		else if (isColored()) {
			if (insertCounter.totalColor != -99999 && lastCounter.totalColor != -99999)
				return new long[] { insertCounter.totalColor, lastCounter.totalColor };
		}
		else if (isMonoSupply()) {
			if (insertCounter.total != -99999 && lastCounter.total != -99999)
				return new long[] { insertCounter.total, lastCounter.total };
		}
		return new long[] { insertCounter.lifeCount, lastCounter.lifeCount };
	}

	/**
	 * Sets the actual level of the supply: the offset of the current insert is set so that the
	 * interpolation from the insert counter gives this level.
	 *
	 * @param actualLevel the level in units of the max level
	 * @param persist store the insert
	 * @param level the level that shows it (null: the current level)
	 * @param persistLevel store the level
	 */
	public void setActualLevel(int actualLevel, boolean persist, TonerLevel level, boolean persistLevel) throws Exception {
		NetworkDevice device = getDevice();
		if (level == null)
			level = tonerLevels.getMaxLevel();

		TonerChange insert = tonerChanges.getMaxUnChanged();
		if (insert != null && device != null && device.printDevice != null) {
			PrintCounter insertCounter = AgentManager.getInstance().getStoreHandler(agentId).getPrintCounter(insert.insertCounterId, false, false);
			PrintCounter lastCounter = device.printDevice.counters.getMaxCounter();
			int maxLevel = (level != null && level.tonerMaxLevel > 0) ? level.tonerMaxLevel : tonerMaxLevel;
			if (insertCounter != null && lastCounter != null && maxLevel > 0) {
				long[] counters = getUsageCounters(insertCounter, lastCounter);
				// level = max - (end - (start + offset))
				insert.insertOffset = (int) (actualLevel - maxLevel + counters[1] - counters[0]);
				insert.updateTimestamp();
				if (persist)
					AgentManager.getInstance().getStoreHandler(agentId).persistTonerChange(device, insert);
			}
		}

		if (level != null) {
			level.tonerLevel = actualLevel;
			if (level.tonerMaxLevel > 0) {
				level.tonerPercentLevel = (int) ((100.0 / (double) level.tonerMaxLevel) * ((double) actualLevel));
				if (isFilled())
					level.tonerPercentLevel = 100 - level.tonerPercentLevel;
			}
			level.updateTimestamp();
			if (persistLevel)
				AgentManager.getInstance().getStoreHandler(agentId).persistTonerLevel(device, this, level);
		}
		updateTimestamp();
	}

	/**
	 * Page coverage (percent) of a supply from insertLevel to endLevel over the pages printed
	 * up to counter: the pages the used percent reaches at the part's coverage, at the printed pages.
	 */
	private void calcCoverage(TonerChange change, PrintCounter counter, int endLevel) {
		if (change == null || counter == null || change.insertLevel < 0 || endLevel < 0)
			return;

		int reach = change.supplyPagesReach;
		int coverage = change.supplyPagesCoverage;
		if (reach <= 0) {
			try {
				SupplyPart p = getPart();
				if (p != null) {
					reach = p.supplyPagesReach;
					coverage = p.supplyPagesCoverage;
				}
			}
			catch (Exception e) {
				AgentErrorHandler.handleException(e, getDevice());
			}
		}
		if (reach <= 0 || coverage <= 0)
			return;

		long pages;
		if (isColor() && counter.totalColor != -99999 && change.insertColorCount != -99999)
			pages = counter.totalColor - change.insertColorCount;
		else if (isMono() && counter.totalMono != -99999 && change.insertMonoCount != -99999)
			pages = counter.totalMono - change.insertMonoCount;
		else if (counter.lifeCount != -99999 && change.insertLifecount != -99999)
			pages = counter.lifeCount - change.insertLifecount;
		else
			return;

		int used = used(change.insertLevel, endLevel);
		if (pages <= 0 || used <= 0)
			return;

		change.pageCoverage = (int) Math.round(coverage * (reach * used / 100.0) / pages);
	}

	/**
	 * Page coverage of a changed supply, up to the counter at its removal.
	 */
	public void calcChangeCoverage(TonerChange change, PrintCounter counterRemove) {
		if (change != null)
			calcCoverage(change, counterRemove, change.changeLevel);
	}

	/**
	 * Page coverage of the current insert up to the given counter and level.
	 */
	public void calcCurrentCoverage(PrintCounter counter, TonerLevel level) throws InterruptedException {
		if (!isColorant || !checkTonerLevelValid(level))
			return;
		calcCoverage(tonerChanges.getMaxUnChanged(), counter, level.tonerPercentLevel);
	}

	/**
	 * Percent used per day: of the current insert if it used at least minEstimatedDaysLevel percent
	 * over a day, else of the changes of the calculation base.
	 */
	private double getUsagePerDay(TonerLevel level) throws InterruptedException {
		int minLevel = ConfigManager.getCurrentConfig().getSnmpConfig().getMinEstimatedDaysLevel();

		TonerChange insert = tonerChanges.getMaxUnChanged();
		if (insert != null && insert.tonerInsertDate != null && insert.insertLevel >= 0) {
			long end = level.tonerLevelDate != null ? level.tonerLevelDate.getTime() : new Date().getTime();
			double days = (end - insert.tonerInsertDate.getTime()) / (double) dayMillis;
			int used = used(insert.insertLevel, level.tonerPercentLevel);
			if (used >= minLevel && days >= 1)
				return used / days;
		}

		int used = 0;
		double days = 0;
		tonerChangesCalcBase.getReadLock();
		try {
			for (TonerChange change : tonerChangesCalcBase) {
				if (change.tonerInsertDate == null || change.tonerchangeDate == null || change.insertLevel < 0 || change.changeLevel < 0)
					continue;
				int u = used(change.insertLevel, change.changeLevel);
				if (u > 0) {
					used += u;
					days += (change.tonerchangeDate.getTime() - change.tonerInsertDate.getTime()) / (double) dayMillis;
				}
			}
		}
		finally {
			tonerChangesCalcBase.releaseReadLock();
		}
		if (used >= minLevel && days >= 1)
			return used / days;
		return 0;
	}

	/**
	 * Estimates the days until the supply is empty (full for supplies that get filled) and the date of it.
	 * @param level the current level (null: the last one)
	 */
	public void calculateEstimatedReach(TonerLevel level) throws Exception {
		if (level == null)
			level = tonerLevels.getMaxLevel();
		if (level == null)
			return;

		int days = -99999;
		if (checkTonerLevelValid(level)) {
			double perDay = getUsagePerDay(level);
			if (perDay > 0) {
				int remaining = isFilled() ? 100 - level.tonerPercentLevel : level.tonerPercentLevel;
				days = (int) (remaining / perDay);
			}
		}

		level.estimatedDays = days;
		estimatedDays = days;
		estimatedDate = days >= 0 ? new Timestamp(new Date().getTime() + days * dayMillis) : null;
	}

	@Override
	public String toString() {
		return "Toner [tonerId=" + tonerId + ", deviceId=" + deviceId + ", tonerIndex=" + tonerIndex + ", tonerType=" + tonerType
				+ ", tonerColor=" + tonerColor + ", tonerDescription=" + tonerDescription + ", tonerSerialNo=" + tonerSerialNo
				+ ", tonerMaxLevel=" + tonerMaxLevel + ", isTonerLevelLow=" + isTonerLevelLow + ", isTonerLevelEmpty="
				+ isTonerLevelEmpty + ", isTonerOrdered=" + isTonerOrdered + ", isTonerChanged=" + isTonerChanged + "]";
	}
}
