/*
 * Represents one alert reported by a networked print device and maps it onto the device's
 * sub-units: supplies, input and output trays, and covers. Static code sets sort alert codes into
 * low, empty, waste, tray and door alerts, and the classification helpers combine them with custom
 * codes from a device definition. The parent, cast to NetworkDevice, provides the handling, filter
 * and location rule sets and the print device's supply and tray lists; with a null parent the
 * lookups return null or a default. getSupply works out which supply an alert refers to and
 * records any correction in the group-index fields, and equals compares the pre-correction index.
 * checkSupplyLevel and checkTrayLevel write the alert's meaning back into supply or tray state,
 * and the remaining methods derive timestamps, notification decisions and display text.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.log.LogManager;
import components.base.mapper.TimestampAdapter;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.enums.FillingTypes;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.mapper.StoreMapper;
import components.core.device.alerts.AlertFilterEntry;
import components.core.device.alerts.AlertFilterSet;
import components.core.device.alerts.AlertHandlingEntry;
import components.core.device.alerts.AlertHandlingMethods;
import components.core.device.alerts.AlertHandlingSet;
import components.core.device.alerts.AlertLocationEntry;
import components.core.device.alerts.AlertLocationMethods;
import components.core.device.alerts.AlertLocationSet;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.AlertCodes;
import components.core.device.enums.AlertGroups;
import components.core.device.enums.AlertServerityLevels;
import components.core.device.enums.AlertTrainingLevels;
import components.core.device.list.TonerList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.locale.ThreadLocalizer;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;

import java.io.Serializable;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Mapped as an XML root and a store entity; the static code sets are excluded from XML and JSON,
 * while the description methods below are exposed as extra JSON properties.
 */
@XmlRootElement
@StoreMapper.Entity
public class DeviceAlert extends BaseParentObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Union of lowTonerSet, lowWasteSet and lowOtherSet plus the two sub-unit almost-empty and
	 * almost-full codes; isLowLevelAlert checks this set before any custom definition code.
	 */
	@XmlTransient
	@JsonIgnore
	public static EnumSet<AlertCodes> lowSuppliesSet = EnumSet.of(
			AlertCodes.markerDeveloperAlmostEmpty, AlertCodes.markerInkAlmostEmpty,
			AlertCodes.markerOpcLifeAlmostOver, AlertCodes.markerPrintRibbonAlmostEmpty,
			AlertCodes.markerTonerAlmostEmpty, AlertCodes.markerWasteInkReceptacleAlmostFull,
			AlertCodes.markerWasteTonerReceptacleAlmostFull, AlertCodes.subunitAlmostEmpty,
			AlertCodes.subunitAlmostFull);

	/**
	 * Union of emptyTonerSet, emptyWasteSet and emptyOtherSet plus the sub-unit empty and full
	 * codes; isEmptyLevelAlert checks this set before any custom definition code.
	 */
	@XmlTransient
	@JsonIgnore
	public static EnumSet<AlertCodes> emptySuppliesSet = EnumSet.of(
			AlertCodes.markerDeveloperEmpty, AlertCodes.markerInkEmpty, AlertCodes.markerOpcLifeOver,
			AlertCodes.markerPrintRibbonEmpty, AlertCodes.markerTonerEmpty,
			AlertCodes.markerWasteInkReceptacleFull, AlertCodes.markerWasteTonerReceptacleFull, AlertCodes.subunitEmpty,
			AlertCodes.subunitFull);

	/**
	 * Colourant low codes; getSupply uses them in its single-colourant fallback to pick the first
	 * coloured supply.
	 */
	@XmlTransient
	@JsonIgnore
	public static EnumSet<AlertCodes> lowTonerSet = EnumSet.of(
			AlertCodes.markerInkAlmostEmpty, AlertCodes.markerPrintRibbonAlmostEmpty,
			AlertCodes.markerTonerAlmostEmpty);
	
	/**
	 * Almost-full waste codes; getSupply and checkSupplyLevel use them to route an alert to a
	 * waste supply when no index-based match exists.
	 */
	@XmlTransient
	@JsonIgnore
	public static EnumSet<AlertCodes> lowWasteSet = EnumSet.of(
			AlertCodes.markerWasteInkReceptacleAlmostFull,
			AlertCodes.markerWasteTonerReceptacleAlmostFull);

	/**
	 * Union of lowWasteSet and emptyWasteSet: almost-full and full codes for both waste receptacle
	 * kinds.
	 */
	@XmlTransient
	@JsonIgnore
	public static EnumSet<AlertCodes> wasteSet = EnumSet.of(
			AlertCodes.markerWasteInkReceptacleAlmostFull,
			AlertCodes.markerWasteTonerReceptacleAlmostFull,
			AlertCodes.markerWasteInkReceptacleFull,
			AlertCodes.markerWasteTonerReceptacleFull);

	/**
	 * Developer and OPC low codes; part of lowSuppliesSet but of neither the colourant nor the
	 * waste subsets.
	 */
	@XmlTransient
	@JsonIgnore
	public static EnumSet<AlertCodes> lowOtherSet = EnumSet.of(
			AlertCodes.markerDeveloperAlmostEmpty, AlertCodes.markerOpcLifeAlmostOver);

	/**
	 * Consulted through isLowTrayAlert by checkTrayLevel to pull a tray down to the configured low
	 * threshold.
	 */
	@XmlTransient
	@JsonIgnore
	public static EnumSet<AlertCodes> lowTraySet = EnumSet.of(
			AlertCodes.inputMediaSupplyLow);
	
	/**
	 * Colourant empty counterpart of lowTonerSet, used by the same single-colourant fallback in
	 * getSupply.
	 */
	@XmlTransient
	@JsonIgnore
	public static EnumSet<AlertCodes> emptyTonerSet = EnumSet.of(
			AlertCodes.markerInkEmpty, AlertCodes.markerPrintRibbonEmpty,
			AlertCodes.markerTonerEmpty);
	
	/**
	 * Full waste codes, paired with lowWasteSet in the waste fallbacks of getSupply and
	 * checkSupplyLevel.
	 */
	@XmlTransient
	@JsonIgnore
	public static EnumSet<AlertCodes> emptyWasteSet = EnumSet.of(
			AlertCodes.markerWasteInkReceptacleFull,
			AlertCodes.markerWasteTonerReceptacleFull);

	/**
	 * Developer and OPC empty codes, the empty counterpart of lowOtherSet.
	 */
	@XmlTransient
	@JsonIgnore
	public static EnumSet<AlertCodes> emptyOtherSet = EnumSet.of(
			AlertCodes.markerDeveloperEmpty, AlertCodes.markerOpcLifeOver);

	/**
	 * Consulted through isEmptyTrayAlert by checkTrayLevel to pull a tray down to the configured
	 * empty threshold.
	 */
	@XmlTransient
	@JsonIgnore
	public static EnumSet<AlertCodes> emptyTraySet = EnumSet.of(
			AlertCodes.inputMediaSupplyEmpty);
	
	/**
	 * Cover, door, interlock and sub-unit-opened codes; any of them makes isDoorOpenAlert true.
	 */
	@XmlTransient
	@JsonIgnore
	public static EnumSet<AlertCodes> openDoorSet = EnumSet.of(
			AlertCodes.coverOpen, AlertCodes.doorOpen, AlertCodes.interlockOpen,
			AlertCodes.subunitOpened);
	
	/**
	 * The raw int code goes through AlertCodes.get before the set test; if that yields null for an
	 * unmapped code, EnumSet.contains returns false, so the alert is not classified. The other
	 * helpers below follow the same rule.
	 */
	public static boolean isDoorOpenAlert(DeviceAlert alert)
	{
		if (openDoorSet.contains(AlertCodes.get(alert.alertCode)))
			return true;
		return false;
	}
	
	public static boolean isLowTrayAlert(DeviceAlert alert)
	{
		if (lowTraySet.contains(AlertCodes.get(alert.alertCode)))
			return true;
		return false;
	}

	public static boolean isEmptyTrayAlert(DeviceAlert alert)
	{
		if (emptyTraySet.contains(AlertCodes.get(alert.alertCode)))
			return true;
		return false;
	}

	/**
	 * A code in lowSuppliesSet counts as low unless the manufacturer filter below rejects it;
	 * otherwise the device definition may declare the code a custom low alert. manufacturer must
	 * be non-null once the code is in the set, because equalsIgnoreCase is called on it.
	 */
	public static boolean isLowLevelAlert(DeviceAlert alert, DeviceDefinition definition,
			String manufacturer, TonerLevel level)
	{
		if (lowSuppliesSet.contains(AlertCodes.get(alert.alertCode)))
		{
			if (manufacturer.equalsIgnoreCase("SAMSUNG"))
			{
				// For one named manufacturer, a low-supply code counts only when alertLevel is
				// above the value of the other severity; an alert at that value or below returns
				// false immediately, and the definition's custom codes are not consulted.
				if (alert.alertLevel <= AlertServerityLevels.other.getValue())
					return false;
			}
			return true;
		}
		// Reached only for codes outside lowSuppliesSet, so a definition can add low codes but
		// cannot remove the standard ones.
		if (definition!=null)
		{
			if (definition.getCustomLowLevelAlert(alert.alertCode) != null)
				return true;
		}
		return false;
	}

	/**
	 * Variant for a bare code: the same set and definition tests, but without the manufacturer
	 * filter, so it needs no alert instance.
	 */
	public static boolean isLowLevelAlert(int alertCode, DeviceDefinition definition)
	{
		if (lowSuppliesSet.contains(AlertCodes.get(alertCode)))
			return true;
		if (definition!=null)
		{
			if (definition.getCustomLowLevelAlert(alertCode) != null)
				return true;
		}
		return false;
	}

	/**
	 * A code in emptySuppliesSet counts as empty except for one manufacturer-specific case;
	 * otherwise the device definition may declare a custom empty code.
	 */
	public static boolean isEmptyLevelAlert(DeviceAlert alert, DeviceDefinition definition,
			String manufacturer, TonerLevel level)
	{
		if (emptySuppliesSet.contains(AlertCodes.get(alert.alertCode)))
		{
			if (manufacturer.equalsIgnoreCase("EPSON"))
			{
				// For one named manufacturer, level must be non-null here; when its tonerLevel is
				// -2 and the description contains the unrecognised-ink-supply phrase (compared in
				// lower case), the alert is not treated as empty.
				if (level.tonerLevel==-2)
				{
					if (alert.alertDescription.toLowerCase().contains("cannot recognize ink supply"))
					return false;
				}
			}
			return true;
		}
		if (definition!=null)
		{
			if (definition.getCustomEmptyLevelAlert(alert.alertCode) != null)
				return true;
		}
		return false;
	}

	/**
	 * Variant for a bare code with no manufacturer exception, mirroring the int overload of
	 * isLowLevelAlert.
	 */
	public static boolean isEmptyLevelAlert(int alertCode, DeviceDefinition definition)
	{
		if (emptySuppliesSet.contains(AlertCodes.get(alertCode)))
			return true;
		if (definition!=null)
		{
			if (definition.getCustomEmptyLevelAlert(alertCode) != null)
				return true;
		}
		return false;
	}
	
	// database primary key
	public int alertId;	
	
	public int originId = 0;
	
	// device foreign key
	public String deviceId;
	
	// referencing ticket if created
	public String ticketId;
	
	// index of the alert
	public int alertIndex;

	// AlertCodes
	public int alertCode = AlertCodes.unset.getValue(); 	

	// Index into the specific subunit based on given group
	public int alertGroupIndex;
	
	// indicates if the groupIndex is fixed by a corrected supply
	public boolean alertGroupIndexFixed = false;

	// Alert group index before alert correction
	public int alertGroupIndexOrig = -99999;
	
	// alert description if present
	public String alertDescription;	
	
	// sysUpTime when alert was reported by device
	public long sysUpTime;	
	
	// uptime of device when alert was reported
	public long alertTime;	
	
	// estimated alert reporting time
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public java.sql.Timestamp alertRealTime;
	
	//indicates if the alert was already send to central store and put into central journal
	public boolean alertReported = false;
	
	// time when the alert was reported
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public java.sql.Timestamp alertReportedTime;
	
	// indicates if the alert was reported to store as cleared alert
	public boolean alertCleared = false;

	// counter if alert was reported cleared
	public int alertClearedCount = 0;
	
	// indicates if the alert was received by a trap
	public boolean alertByTrap = false;

	// indicates if the alert needs to be send to the subscription system
	public boolean notifyAlert = false;
	
	// lifecount of device when alert was reported	
	public long alertLifecount = -99999;

	// lifecount of device when alert was cleared
	public long clearLifecount = -99999;
	
	// AlertServerityLevels
	public int alertLevel = AlertServerityLevels.unset.getValue(); 		
	
	// AlertTrainingLevels
	public int alertTrainingLevel = AlertTrainingLevels.unset.getValue(); 		

	// AlertGroups - Subunit Type
	public int alertGroup = AlertGroups.unset.getValue(); 			

	// detailed location within printer if known, else AlertGroup only
	public int alertLocation;	
	
	public int trapType;
	public int privateTrapType;
	
	public String displayText;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public java.sql.Timestamp alertClearedTime;

	/**
	 * Updated by updateTimestamp, setReported, checkSupplyLevel and updateMaxTimestamp;
	 * updateMaxTimestamp only moves it later.
	 */
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public java.sql.Timestamp recordTimestamp;
	
	/**
	 * A level with no matching enum entry gives an empty string rather than null;
	 * alertTrainingLevelDesc and alertGroupDesc below follow the same pattern.
	 */
	@JsonProperty
	public String alertLevelDesc()
	{
		AlertServerityLevels level = AlertServerityLevels.get(alertLevel);
		return level==null?"":level.getDisplayValue();
	}

	@JsonProperty
	public String alertTrainingLevelDesc()
	{
		AlertTrainingLevels trainingLevel = AlertTrainingLevels.get(alertTrainingLevel);
		return trainingLevel==null?"":trainingLevel.getDisplayValue();
	}

	@JsonProperty
	public String alertGroupDesc()
	{
		AlertGroups group = AlertGroups.get(alertGroup);
		return group==null?"":group.getDisplayValue();
	}

	/**
	 * Text precedence: the localized text of the device's handling entry for this code, then the
	 * enum display value when alertDescription is empty, then alertDescription as is. With an
	 * unmapped code and an empty description the result is that empty or null description.
	 */
	@JsonProperty
	public String alertCodeDesc()
	{
		String res = "";
		NetworkDevice device = (NetworkDevice)parent;
		// Without a parent there are no handling rules, so only the enum-or-description fallback
		// applies.
		if (device==null)
		{
			AlertCodes code = AlertCodes.get(alertCode);
			if ((code!=null) && StringUtils.isNullOrEmpty(alertDescription))
				return code.getDisplayValue();
			return alertDescription;
		}

		AlertHandlingSet alertSet = device.getAlertSet();
		if (alertSet!=null)
		{
			AlertHandlingEntry alertEntry = alertSet.getByAlertCode(alertCode);
			if (alertEntry!=null)
				res =  alertEntry.alertLocale();
			// An entry with an empty localized text falls through to the same fallback as a
			// missing entry.
			if (!StringUtils.isNullOrEmpty(res))
				return res;
		}
		AlertCodes code = AlertCodes.get(alertCode);
		if ((code!=null) && StringUtils.isNullOrEmpty(alertDescription))
			return code.getDisplayValue();
		return alertDescription;
	}

	/**
	 * Decides what happens to the alert: a matching filter entry wins over the handling entry for
	 * the code, and store is the default when there is no parent or neither entry matches.
	 */
	public int getHandlingMethod()
	{
		NetworkDevice device = (NetworkDevice)parent;
		if (device==null)
			return AlertHandlingMethods.store.getValue();
		
		AlertFilterEntry filterEntry = getFilterEntry();
		if (filterEntry!=null)
			return filterEntry.filterMethod;
		
		AlertHandlingEntry alertEntry = getHandlingEntry();
		if (alertEntry != null)
			return alertEntry.alertHandlingMethod;
		
		return AlertHandlingMethods.store.getValue();
	}
	
	/**
	 * Handling entries are keyed by alert code only, unlike filter and location entries, which
	 * also match on the alert and the device model.
	 */
	@JsonIgnore
	public AlertHandlingEntry getHandlingEntry()
	{
		NetworkDevice device = (NetworkDevice)parent;
		if (device==null)
			return null;
		AlertHandlingSet alertSet = device.getAlertSet();
		if (alertSet==null)
			return null;
		return alertSet.getByAlertCode(alertCode);
	}
	
	/**
	 * The filter set matches on the whole alert plus the device model, so two alerts with the same
	 * code can get different filter results.
	 */
	@JsonIgnore
	public AlertFilterEntry getFilterEntry()
	{
		NetworkDevice device = (NetworkDevice)parent;
		if (device==null)
			return null;
		AlertFilterSet filterSet = device.getAlertFilterSet();
		if (filterSet==null)
			return null;
		return filterSet.getByAlert(this, device.model);
	}
	
	/**
	 * Location entries feed getSupply, where they can force, keep or suppress the supply chosen
	 * for this alert.
	 */
	@JsonIgnore
	public AlertLocationEntry getLocationEntry()
	{
		NetworkDevice device = (NetworkDevice)parent;
		if (device==null)
			return null;
		AlertLocationSet locationSet = device.getAlertLocationSet();
		if (locationSet==null)
			return null;
		return locationSet.getByAlert(this, device.model);
	}

	/**
	 * An alert not flagged by notifyAlert counts as sent; a flagged one counts as sent only after
	 * setReported has set alertReported.
	 */
	public boolean checkAlertSend()
	{
		if (!notifyAlert)
			return true;
		return alertReported;
	}
	
	/**
	 * Like checkAlertSend, but completion means a non-empty ticketId.
	 */
	public boolean checkTicketCreated()
	{
		if (!notifyAlert)
			return true;
		return !StringUtils.isNullOrEmpty(ticketId);
	}

	/**
	 * Without a handling entry every alert qualifies. With one, the entry must allow tickets and
	 * the alert must reach both the severity and the training thresholds before the delay is
	 * checked.
	 */
	public boolean checkNotify(AlertHandlingEntry handlingEntry)
	{
		if (handlingEntry != null)
		{
			if (!handlingEntry.createTicket)
				return false;
			//ignore if the alert is less than the minimum notification level
			if (!AlertServerityLevels.moreRelevant(alertLevel, handlingEntry.ticketServerityLevel))
				return false;
			//ignore if the alert is less than the minimum notification level
			if (!AlertTrainingLevels.moreRelevant(alertTrainingLevel, handlingEntry.ticketTrainingLevel))
				return false;
			// ticketDelay is in hours: an alert with alertRealTime 09:00 and a delay of 2
			// qualifies from 11:00 onward, because the comparison accepts equal times.
			if (handlingEntry.ticketDelay==0)
				return true;
			java.util.Calendar alertcal = Calendar.getInstance();
			java.util.Calendar curcal = Calendar.getInstance();
			curcal.setTime(new java.util.Date());
			// alertRealTime must already be set here, for example by calculateAlertTime, whenever
			// the delay is non-zero.
			alertcal.setTime(alertRealTime);
			alertcal.add(Calendar.HOUR, handlingEntry.ticketDelay);
			if (alertcal.compareTo(curcal)<=0)
				return true;
			else
				return false;
		}
		return true;
	}

	/**
	 * Builds the translated group name and, where the sub-unit can be resolved, appends its name
	 * in parentheses, for example "Input (Tray 2)".
	 */
	public String getSubUnitDesc() throws InterruptedException
	{
		String unit = "";
		AlertGroups group = AlertGroups.get(alertGroup);
		unit = ThreadLocalizer.getEnumLocalizer().translate(group);
		// group comes from AlertGroups.get on the raw group value, and the switch picks the
		// sub-unit lookup that matches it.
		switch (group)
		{
		case input:
			InputTray input = getInput();
			if (input != null)
			{
				if (!StringUtils.isNullOrEmpty(input.trayName))
				{
					unit += " (" + input.trayName + ")";
					// This break leaves the switch, so a tray name takes precedence and the
					// description is appended only when the name is empty.
					break;
				}
				if (!StringUtils.isNullOrEmpty(input.trayDesc))
					unit += " (" + input.trayDesc + ")";
			}
			break;
		case output:
			OutputTray output = getOutput();
			if (output != null)
			{
				if (!StringUtils.isNullOrEmpty(output.trayName))
				{
					unit += " (" + output.trayName + ")";
					break;
				}
				if (!StringUtils.isNullOrEmpty(output.trayDesc))
					unit += " (" + output.trayDesc + ")";
			}
			break;
		// getCover runs twice here, once for the null test and once for the description.
		case cover:
			if (getCover() != null)
				unit += " (" + getCover().coverDescription + ")";
			break;
		// getSupply can change alertGroupIndex through fixGroupIndex, so building this text can
		// also record an index correction.
		case markerSupplies:
		case markerColorant:
			if (getSupply() != null)
				unit += " (" + getSupply().tonerDescription + ")";
			break;
		default:
			break;
		}
		return unit;		
	}
	
	private DeviceAlert()
	{
		
	}
	
	/**
	 * Corrects the level of the given tray when this alert is an active low or empty tray alert
	 * for it; an alert outside both tray sets changes nothing.
	 */
	public void checkTrayLevel(NetworkDevice device, InputTray tray, Logger logger) throws InterruptedException
	{
		InputTray supply = this.getInput();
		
		int lowThres = ConfigManager.getCurrentConfig().getNotificationConfig().getTrayLowThreshold();
		int emptyThres = ConfigManager.getCurrentConfig().getNotificationConfig().getTrayEmptyThreshold();
		
		// The alert's own tray is resolved by group index and must be the tray passed in; cleared
		// alerts leave the tray alone. tray is dereferenced only after the alert's tray is found.
		if ((supply != null) && (supply.trayIndex==tray.trayIndex) && !alertCleared)
		{
			// set the tray to low
			if (isLowTrayAlert(this))
			{
				// With a low threshold of 20, a tray at 45% is lowered to 20%, a tray at 10% is
				// left alone, and a tray with a negative trayLevel is set to 20% whatever its
				// percentage.
				if ((tray.trayPercentLevel > lowThres) || (tray.trayLevel<0))
					tray.setLevelByPercent(lowThres);
			}
			// set the tray to empty
			if (isEmptyTrayAlert(this))
			{
				if ((tray.trayPercentLevel > emptyThres) || (tray.trayLevel<0))
					tray.setLevelByPercent(emptyThres);
			}
		}
	}
	
	/**
	 * performs supply level check based on alert
	 * @param device MFD which includes the supply state and the alert
	 * @param toner Supply object within the MFD to be checked
	 * @param level based/transferred toner level, important: this level is only fetched
	 * if there is really an alert included in this device. This level should be used 
	 * to check if the supply changed from low to normal.
	 * @throws InterruptedException 
	 */
	public void checkSupplyLevel(NetworkDevice device, Toner toner, TonerLevel level,
			TonerLevel lastLevel, DeviceDefinition definition, java.util.logging.Logger logger) throws InterruptedException
	{
		// if this is a subagent, don't create levels and write to journal
		if (AgentManager.getInstance().isSubAgent())
			return;
		
		// The SNMP log is the default; a caller-supplied logger replaces it.
		Logger log = LogHandler.getHandler(LogManager.logger).logSnmp;
		if (logger != null)
			log = logger;
		
		// Case: don't set level based on alert
		if ((definition != null) && definition.isNoLevelByAlert())
			return;
		
		// getSupply may correct alertGroupIndex as a side effect before the index comparison
		// below.
		AlertCodes alCode = AlertCodes.get(alertCode);
		// When getSupply finds nothing, a waste-type alert is attached to the toner under check if
		// that toner is a waste supply.
		Toner supply = getSupply();

		// special handling:
		// examine wastetoner Alerts, combine it with empty Set
		if ((supply == null) &&
			(lowWasteSet.contains(alCode) ||
			emptyWasteSet.contains(alCode))
			&& toner.isWasteSupply())
			supply = toner;
		
		// at this point, if we have a different supply than the base check is working on,
		// it can be ignored
		if (supply != null)
		{			
			// correct alert, for current supply object
			// check set values
			if (supply.tonerIndex == toner.tonerIndex)
			{
				// Cleared here for the branches that rely on the supply's own checkTonerLevelLow
				// or checkTonerLevelEmpty, so the summary logging after the branches does not also
				// report their changes.
				boolean logLevelChange = true;
				try
				{
					// copy state
					supply.getWriteLock(log);
					// Snapshot of the flags so that, after the branches below, the record
					// timestamp is updated and transitions are logged only when a flag actually
					// changed.
					boolean low = supply.isTonerLevelLow;
					boolean empty = supply.isTonerLevelEmpty;
					// With a level, the alert adjusts the percentage. Without one, only the low
					// and empty flags are flipped, in the branch at the end.
					if (level != null)
					{
						// check the level for validity, ignore -3 if needed.
						if (
								supply.checkTonerLevelValid(level) && 
								(
										(level.tonerLevel != -3) || 
										(!ConfigManager.getCurrentConfig().getSnmpConfig().isAlertOrderLevelMinus3()) ||
										(level.interpolated))
								)
						{
							// The reading counts as usable when the supply accepts it and it is
							// not -3, unless the configuration allows -3 or the value is
							// interpolated. Interpolated values are then overwritten from the
							// configured alert percentages.
							if (level.interpolated)
							{
								if (alertCleared)
								{
									// The write lock is released around the supply's own level
									// methods and taken again afterwards, so the single release in
									// the finally block still pairs with a held lock.
									supply.releaseWriteLock(log);
									// A cleared empty alert on an interpolated level means the
									// supply was replaced, so the level is reset to full before
									// the low and empty flags are re-evaluated.
									if (isEmptyLevelAlert(this, definition, device.manufacturer, level))
									{
										// set percentage level based on alert
										level.setFullLevel(supply);
										try
										{
											supply.setActualLevel(level.tonerLevel, false, level, false);
										}
										catch(Exception e)
										{
											AgentErrorHandler.handleException(e, device);
										}
										supply.levelByAlert = true;

										if (device != null)
											log.info("Alert based Supply Changedetected for device: " + device.getDeviceLogShort() + 
												" interpolated Supply: " + supply.tonerDescription);
									}
									supply.checkTonerLevelEmpty(level, log);
									supply.checkTonerLevelLow(level, log);
									supply.getWriteLock(log);
								}
								else
								{
									// An active low alert sets the interpolated level to the
									// configured low percentage, and an empty alert then sets it
									// to the configured empty percentage and marks it low as well;
									// both can apply in turn.
									if (isLowLevelAlert(this, definition, device.manufacturer, level))
									{
										// set percentage level based on alert
										level.setLevelByPercent(ConfigManager.getCurrentConfig().getSnmpConfig().getLevelAlertLow(), supply);
										try
										{
											supply.setActualLevel(level.tonerLevel, false, level, false);
										}
										catch(Exception e)
										{
											AgentErrorHandler.handleException(e, device);
										}
										supply.isTonerLevelLow = true;
										supply.levelByAlert = true;
									}
									if (isEmptyLevelAlert(this, definition, device.manufacturer, level))
									{
										// set percentage level based on alert
										level.setLevelByPercent(ConfigManager.getCurrentConfig().getSnmpConfig().getLevelAlertEmpty(), supply);
										try
										{
											supply.setActualLevel(level.tonerLevel, false, level, false);
										}
										catch(Exception e)
										{
											AgentErrorHandler.handleException(e, device);
										}
										supply.isTonerLevelLow = true;
										supply.isTonerLevelEmpty = true;
										supply.levelByAlert = true;
									}
								}
							}
							else
							{
								// For a real reading, a cleared alert hands the decision back to
								// the supply's own low and empty checks against the reading.
								if (alertCleared)
								{
									supply.releaseWriteLock(log);
									supply.checkTonerLevelEmpty(level, log);
									supply.checkTonerLevelLow(level, log);
									supply.getWriteLock(log);
									supply.levelByAlert = true;
									logLevelChange = false;
								}
								else
								{
									// set percentage level based on other level or alert
									if (isLowLevelAlert(this, definition, device.manufacturer, level))
									{
										// The reading is pulled to the order threshold when it
										// contradicts the alert. For a getsUsed supply with
										// threshold 15 at 40%, the level becomes 15, or the last
										// level when that was already below 15 (e.g. 10).
										int newLevel = toner.getTonerOrderThresholdValue();
										if (toner.tonerFillingType==FillingTypes.getsUsed.getValue())
										{
											if (level.tonerPercentLevel>toner.getTonerOrderThresholdValue())
											{
												if (lastLevel != null)
													if (lastLevel.tonerPercentLevel < toner.getTonerOrderThresholdValue())
														newLevel = lastLevel.tonerPercentLevel;
												level.tonerPercentLevel = newLevel;
												supply.levelByAlert = true;
												supply.releaseWriteLock(log);
												toner.checkTonerLevelLow(level, log);
												supply.getWriteLock(log);
												logLevelChange = false;
											}
										}
										else
										{
											// For supplies other than getsUsed, the contradiction
											// is a reading below the threshold, and a last level
											// above the threshold is kept instead.
											if (level.tonerPercentLevel<toner.getTonerOrderThresholdValue())
											{
												if (lastLevel != null)
													if (lastLevel.tonerPercentLevel > toner.getTonerOrderThresholdValue())
														newLevel = lastLevel.tonerPercentLevel;
												level.tonerPercentLevel = newLevel;
												supply.levelByAlert = true;
												supply.releaseWriteLock(log);
												toner.checkTonerLevelLow(level, log);
												supply.getWriteLock(log);
												logLevelChange = false;
											}
										}
									}
									if (isEmptyLevelAlert(this, definition, device.manufacturer, level))
									{
										// Same correction against the change threshold, but the
										// flags are set directly instead of through
										// checkTonerLevelLow, so logging stays enabled for this
										// case.
										int newLevel = toner.getTonerChangeThresholdValue();
										// set the level low and empty
										if (toner.tonerFillingType==FillingTypes.getsUsed.getValue())
										{
											if (level.tonerPercentLevel > toner.getTonerChangeThresholdValue())
											{
												if (lastLevel != null)
													if (lastLevel.tonerPercentLevel < toner.getTonerChangeThresholdValue())
														newLevel = lastLevel.tonerPercentLevel;
												level.tonerPercentLevel = newLevel;
												supply.isTonerLevelLow = true;
												supply.isTonerLevelEmpty = true;
												supply.levelByAlert = true;
											}
										}
										else
										{
											if (level.tonerPercentLevel<toner.getTonerChangeThresholdValue())
											{
												if (lastLevel != null)
													if (lastLevel.tonerPercentLevel > toner.getTonerChangeThresholdValue())
														newLevel = lastLevel.tonerPercentLevel;
												level.tonerPercentLevel = newLevel;
												supply.isTonerLevelLow = true;
												supply.isTonerLevelEmpty = true;
												supply.levelByAlert = true;
											}
										}
									}
								}
							}
						}
						else
						{
							// The reading was rejected; a cleared alert still re-evaluates the
							// flags from it, and an active one replaces it with configured
							// percentages.
							if (alertCleared)
							{
								supply.releaseWriteLock(log);
								supply.checkTonerLevelEmpty(level, log);
								supply.checkTonerLevelLow(level, log);
								supply.getWriteLock(log);
								supply.levelByAlert = true;
							}
							else
							{
								// calculate a level value based on the configuration
								if (isLowLevelAlert(this, definition, device.manufacturer, level))
								{
									// getsFilled supplies count upward, so the percentage is
									// mirrored: a configured low of 10 becomes 90. A last level
									// already past the mark (95 > 90 filling, or 5 < 10 draining)
									// is kept instead.
									int newLevel = ConfigManager.getCurrentConfig().getSnmpConfig().getLevelAlertLow();
									if (toner.tonerFillingType==FillingTypes.getsFilled.getValue())
										newLevel = 100 - newLevel;
									if (lastLevel != null)
									{
										if (toner.tonerFillingType==FillingTypes.getsUsed.getValue())
										{
											if (lastLevel.tonerPercentLevel < ConfigManager.getCurrentConfig().getSnmpConfig().getLevelAlertLow())
												newLevel = lastLevel.tonerPercentLevel;
										}
										else
										{
											if (lastLevel.tonerPercentLevel > (100-ConfigManager.getCurrentConfig().getSnmpConfig().getLevelAlertLow()))
												newLevel = lastLevel.tonerPercentLevel;
										}
									}
									level.tonerPercentLevel = newLevel;
									supply.isTonerLevelLow = true;
									supply.levelByAlert = true;
								}
								// update empty flag
								if (isEmptyLevelAlert(this, definition, device.manufacturer, level))
								{
									// Same derivation with the configured empty percentage; an
									// empty alert also forces the low flag.
									int newLevel = ConfigManager.getCurrentConfig().getSnmpConfig().getLevelAlertEmpty();
									if (toner.tonerFillingType==FillingTypes.getsFilled.getValue())
										newLevel = 100 - newLevel;
									if (lastLevel != null)
									{
										if (toner.tonerFillingType==FillingTypes.getsUsed.getValue())
										{
											if (lastLevel.tonerPercentLevel < ConfigManager.getCurrentConfig().getSnmpConfig().getLevelAlertEmpty())
												newLevel = lastLevel.tonerPercentLevel;
										}
										else
										{
											if (lastLevel.tonerPercentLevel > (100-ConfigManager.getCurrentConfig().getSnmpConfig().getLevelAlertEmpty()))
												newLevel = lastLevel.tonerPercentLevel;
										}
									}
									level.tonerPercentLevel = newLevel;
									supply.isTonerLevelLow = true;
									supply.isTonerLevelEmpty = true;
									supply.levelByAlert = true;
								}
							}
						}
					}
					else
					{
						// Without a level, the flags follow the alert directly: clearing a low or
						// empty alert resets them, and an active one sets them, empty implying
						// low.
						if (alertCleared)
						{
							if (isLowLevelAlert(this, definition, device.manufacturer, level))
								supply.isTonerLevelLow = false;
							if (isEmptyLevelAlert(this, definition, device.manufacturer, level))
							{
								supply.isTonerLevelEmpty = false;
								supply.isTonerLevelLow = false;
							}
						}
						else
						{
							if (isLowLevelAlert(this, definition, device.manufacturer, level))
								supply.isTonerLevelLow = true;
							if (isEmptyLevelAlert(this, definition, device.manufacturer, level))
							{
								supply.isTonerLevelEmpty = true;
								supply.isTonerLevelLow = true;
							}
						}
					}
					
					// if updated flag was changed, update timestamp
					if ((low != supply.isTonerLevelLow) ||
						(empty != supply.isTonerLevelEmpty))
						supply.updateTimestamp();								

					// A transition is logged only when the alert caused it, logging was not
					// suppressed above, and the device, log and level are all present.
					if ((supply.isTonerLevelLow) && (supply.levelByAlert) && logLevelChange)
						if ((low != supply.isTonerLevelLow) && (device != null) && (log != null) && (level != null))
							log.info("SupplyLevel (" + 
								level.tonerPercentLevel + "/" + 
								supply.getTonerOrderThresholdValue() + ") changed by Alert to low for device: " + device.getDeviceLogShort() + 
								" Supply: " + supply.tonerIndex + " - " + supply.tonerDescription);
					if ((supply.isTonerLevelEmpty) && (supply.levelByAlert) && logLevelChange)
						if ((empty != supply.isTonerLevelEmpty) && (device != null) && (log != null) && (level != null))
							log.info("SupplyLevel ("  + 
								level.tonerPercentLevel + "/" + 
								supply.getTonerChangeThresholdValue() + ")  changed by Alert to empty for device: " + device.getDeviceLogShort() + 
								" Supply: " + supply.tonerIndex + " - " + supply.tonerDescription);				
				}
				finally
				{
					// Releases the lock taken at the top of the try, including when a branch
					// throws.
					supply.releaseWriteLock(log);
				}
			}
		}
		// else check if a new supply needs a ticket notification for investigation
		else if ((alertGroup == AlertGroups.markerSupplies.getValue()) || (alertGroup == AlertGroups.markerColorant.getValue()))
		{
			// No supply could be matched for a supply-group alert: for an active device a low or
			// empty alert is flagged for an unknown-supply ticket when the configuration allows
			// it.
			if (!device.inactive)
			{
				if (isLowLevelAlert(this, definition, device.manufacturer, level) ||
					isEmptyLevelAlert(this, definition, device.manufacturer, level))
				{
					notifyAlert = ConfigManager.getCurrentConfig().getNotificationConfig().isDoUnknownSupplyTicketNotification();				
					updateTimestamp();
				}
			}
		}
		// lexmark: supply related alerts reported in the marker group
		else if (alertGroup == AlertGroups.marker.getValue())
		{
			// For one named manufacturer, supply alerts arrive in the general marker group and get
			// the same unknown-supply handling.
			if (device.isManufacturer("lexmark"))
			{
				if (!device.inactive)
				{
					if (
							isLowLevelAlert(this, definition, device.manufacturer, level) ||
							isEmptyLevelAlert(this, definition, device.manufacturer, level))
					{
						notifyAlert = ConfigManager.getCurrentConfig().getNotificationConfig().isDoUnknownSupplyTicketNotification();				
						updateTimestamp();
					}
				}
			}
		}
	}
	
	// in case the toner information has been corrected, give an update here
	public void fixGroupIndex(int newIndex, int fixType, NetworkDevice device)
	{
		// Records a corrected sub-unit index. The index before the change goes to
		// alertGroupIndexOrig so equals and the useAlertIndex location rule can still work with
		// it; an unchanged index changes nothing.
		Logger log = null;
		if (alertGroupIndex != newIndex)
		{
			// The correction is logged only when not running as the server site.
			if ( !AgentManager.getInstance().isServerSite())
				log = LogHandler.getHandler(LogManager.logger).logSnmp;
			
			alertGroupIndexOrig = alertGroupIndex;
			alertGroupIndex = newIndex;
			alertGroupIndexFixed = true;

			if (log != null)
				log.info("Alert GroupIndex corrected from: " + alertGroupIndexOrig + " to: " + alertGroupIndex + " by FixType: " + fixType + " for device: " + 
						device.getDeviceLogShort() + " Alert: "  + alertCode + "-" + alertDescription);
		}
	}

	/**
	 * Resolves the supply in stages: a group-index lookup corrected by the description and
	 * manufacturer rules, or a description match when there is no index; then location rules; then
	 * an alert-type check; then single-colourant and waste fallbacks. Any result is written back
	 * through fixGroupIndex.
	 */
	@XmlTransient
	public Toner getSupply() throws InterruptedException
	{
		int fixType = 0;
		boolean allowInvalidType = false;
		Toner supply = null;
		NetworkDevice device = (NetworkDevice) this.parent;
		if (device == null)
			return null;
		if (device.printDevice == null)
			return null;
		AlertCodes alCode = AlertCodes.get(alertCode);
		// try to fetch the most accurate match
		if (alertGroup == AlertGroups.markerSupplies.getValue())
		{
			// An index of -1 or below means the device gave none, and the description-only path
			// further down is used instead.
			if (this.alertGroupIndex>-1)
			{
				supply = device.printDevice.toners.getByIndex(this.alertGroupIndex);
				// correct the supply based on the alert description
				if (!StringUtils.isNullOrEmpty(this.alertDescription))
				{
					// An alert at index 1 whose description names a colour is moved to the supply
					// of that colour, with fixType 1.
					if ((supply!=null) && (this.alertGroupIndex==1))
					{
						TonerColors tc = TonerColors.getFromText(TonerColors.translateColorString(this.alertDescription.toLowerCase()));
						if (tc != TonerColors.unknownColor)
						{
							Toner supply2 = null;
							int type = -1;
							// " imaging" or " opc" in the description narrows the search to OPC
							// units; otherwise any coloured supply type matches.
							if (alertDescription.toLowerCase().contains(" imaging"))
								type = TonerTypes.opc.getValue();
							if (alertDescription.toLowerCase().contains(" opc"))
								type = TonerTypes.opc.getValue();
							if (type > -1)
								supply2 = device.printDevice.toners.getByColorAndType(tc.getValue(), type);
							else
								supply2 = device.printDevice.toners.getByColorAndType(tc.getValue(), Toner.coloredTonerSet);
							// The description's supply replaces the indexed one only when it is a
							// different entry.
							if ((supply2!=null) && (supply2.tonerIndex != this.alertGroupIndex))
							{
								supply = supply2;
								fixType = 1;
							}
						}
					}
					else if ((supply!=null) && 
							(device.isManufacturer("canon") ||
							device.isManufacturer("brother") ||
							device.isManufacturer("samsung")
							)
							)
					{
						// The same colour-based correction for three named manufacturers, applied
						// at any index and recorded as fixType 2.
						TonerColors tc = TonerColors.getFromText(TonerColors.translateColorString(this.alertDescription.toLowerCase()));
						if (tc != TonerColors.unknownColor)
						{
							Toner supply2 = null;
							int type = -1;
							if (alertDescription.toLowerCase().contains(" imaging"))
								type = TonerTypes.opc.getValue();
							if (alertDescription.toLowerCase().contains(" opc"))
								type = TonerTypes.opc.getValue();
							if (type > -1)
								supply2 = device.printDevice.toners.getByColorAndType(tc.getValue(), type);
							else
								supply2 = device.printDevice.toners.getByColorAndType(tc.getValue(), Toner.coloredTonerSet);
							if ((supply2!=null) && (supply2.tonerIndex != this.alertGroupIndex))
							{
								supply = supply2;
								fixType = 2;
							}
						}
					}
					else if (device.isManufacturer("lexmark"))
					{
						// For one named manufacturer, correction happens only when the indexed
						// supply's description does not match the alert text; a null supply never
						// matches.
						if (!supplyMatchesAlertText(supply))
						{
							TonerColors tc = TonerColors.getFromText(
									TonerColors.translateColorString(this.alertDescription.toLowerCase()));						
							if (tc != TonerColors.unknownColor)
							{
								Toner supply2 = null;
								int type = -1;
								// Later keywords override earlier ones: a description containing
								// both " cartridge" and " developer" searches for type other.
								if (alertDescription.toLowerCase().contains(" cartridge"))
									type = TonerTypes.toner.getValue();
								if (alertDescription.toLowerCase().contains(" photoconductor"))
									type = TonerTypes.opc.getValue();
								if (alertDescription.toLowerCase().contains(" developer"))
									type = TonerTypes.other.getValue();
								if (type > -1)
									supply2 = device.printDevice.toners.getByColorAndType(tc.getValue(), type);
								else
									supply2 = device.printDevice.toners.getByColorAndType(tc.getValue(), Toner.coloredTonerSet);
								if ((supply2!=null) && (supply2.tonerIndex != this.alertGroupIndex))
								{
									supply = supply2;
									fixType = 2;
								}
							}
							else
							{
								// With no colour in the text, the supply list is searched by the
								// alert text itself.
								Toner supply2 = null;
								supply2 = device.printDevice.toners.getByAlertText(this.alertDescription);
								if ((supply2 != null) && (supply2.tonerIndex != this.alertGroupIndex))
								{
									supply = supply2;
									fixType = 2;
								}
							}
						}
					}
					else if (device.isManufacturer("hp"))
					{
						// For one named manufacturer, sub-unit full alerts at two specific
						// location values are moved to the first waste supply that fills up,
						// trying waste toner, then waste ink, then cleaner units.
						if (
								((alCode == AlertCodes.subunitAlmostFull) || (alCode == AlertCodes.subunitFull))
								&& ((this.alertLocation == 10214) || (this.alertLocation == 40314)))
						{
							TonerList matchingSupplies = device.printDevice.toners.getByTypeAndDirection(
									TonerTypes.wasteToner, 
									FillingTypes.getsFilled);
							if (matchingSupplies.size()==0)
								matchingSupplies = device.printDevice.toners.getByTypeAndDirection(
										TonerTypes.wasteInk, 
										FillingTypes.getsFilled);
							if (matchingSupplies.size()==0)
								matchingSupplies = device.printDevice.toners.getByTypeAndDirection(
										TonerTypes.cleanerUnit, 
										FillingTypes.getsFilled);
							if (matchingSupplies.size()>0)
							{
								Toner supply2 = matchingSupplies.get(0);
								if ((supply2 != null) && (supply2.tonerIndex != this.alertGroupIndex))
								{
									supply = supply2;
									fixType = 3;
								}
							}
						}
						// toner alerts at these locations may reference a supply of another type
						if (
								((alCode == AlertCodes.markerTonerAlmostEmpty) || (alCode == AlertCodes.markerTonerEmpty))
								&& ((this.alertLocation == 10348)))
						{
							// Toner alerts at these four location values keep their indexed supply
							// even when the type check below would reject the pairing.
							allowInvalidType = true;
						}
						if (
								((alCode == AlertCodes.markerTonerAlmostEmpty) || (alCode == AlertCodes.markerTonerEmpty))
								&& ((this.alertLocation == 10349)))
						{
							allowInvalidType = true;
						}
						if (
								((alCode == AlertCodes.markerTonerAlmostEmpty) || (alCode == AlertCodes.markerTonerEmpty))
								&& ((this.alertLocation == 10350)))
						{
							allowInvalidType = true;
						}
						if (
								((alCode == AlertCodes.markerTonerAlmostEmpty) || (alCode == AlertCodes.markerTonerEmpty))
								&& ((this.alertLocation == 10351)))
						{
							allowInvalidType = true;
						}
					}
				}				
			}
			else if ((this.alertLevel != AlertServerityLevels.other.getValue()) &&
					(this.alertLevel != AlertServerityLevels.unset.getValue()) &&
					(this.alertLevel != AlertServerityLevels.unknownServerityLevel.getValue()) &&
					(this.alertTrainingLevel != AlertTrainingLevels.noInterventionRequired.getValue()))
			{
				// no group index given, try to match based on the description
				if (!StringUtils.isNullOrEmpty(alertDescription))
				{
					// With no index, only actionable alerts are matched by colour in the
					// description. fixType 4 is set whenever a colour is found, even if no supply
					// matches it.
					TonerColors tc = TonerColors.getFromText(TonerColors.translateColorString(this.alertDescription.toLowerCase()));
					if (tc != TonerColors.unknownColor)
					{
						int type = -1;
						if (alertDescription.toLowerCase().contains(" imaging"))
							type = TonerTypes.opc.getValue();
						if (alertDescription.toLowerCase().contains(" opc"))
							type = TonerTypes.opc.getValue();
						if (type > -1)
							supply = device.printDevice.toners.getByColorAndType(tc.getValue(), type);
						else
							supply = device.printDevice.toners.getByColorAndType(tc.getValue(), Toner.coloredTonerSet);
						fixType = 4;
					}
				}
			}
		}

		// before doing the by set checks, give the location entries a chance
		AlertLocationEntry locationEntry = getLocationEntry();
		// Location rules override the result so far: useAlertIndex returns to the device-reported
		// index, allowFoundIndex keeps the found supply, setIndex uses the configured index, and
		// ignore yields no supply. All of them use fixType 11.
		if (locationEntry != null)
		{
			// When the alert was already corrected, the original index is used so an earlier
			// correction does not persist.
			if (locationEntry.locationMethod == AlertLocationMethods.useAlertIndex.getValue())
			{
				fixType = 11;
				allowInvalidType = true;
				// if this alert was already fixed take the orig group index again
				if (alertGroupIndexFixed)
					supply = device.printDevice.toners.getByIndex(this.alertGroupIndexOrig);
				else
					supply = device.printDevice.toners.getByIndex(this.alertGroupIndex);
			}
			else if (locationEntry.locationMethod == AlertLocationMethods.allowFoundIndex.getValue())
			{
				fixType = 11;
				allowInvalidType = true;
			}
			else if (locationEntry.locationMethod == AlertLocationMethods.setIndex.getValue())
			{
				fixType = 11;
				allowInvalidType = true;
				supply = device.printDevice.toners.getByIndex(locationEntry.alertGroupIndex);
			}
			else if (locationEntry.locationMethod == AlertLocationMethods.ignore.getValue())
			{
				fixType = 11;
				allowInvalidType = false;
				// Returns before fixGroupIndex, so an ignored alert keeps its index untouched.
				return null;
			}
		}

		// check type, not allowed alert + type combinations are not allowed here
		if (supply!=null)
			if (!allowInvalidType)
				if (!AlertCodes.isAllowedType(alCode, TonerTypes.get(supply.tonerType), FillingTypes.get(supply.tonerFillingType)))
				{
					// Alert and supply types that AlertCodes rejects as a pairing discard the
					// match, unless a manufacturer or location rule has allowed it.
					supply = null;
					fixType = 10;
				}
		
		// examine generic Alerts, which represent entries in the supply table
		// allow the choice of non process color alerts, only when a devices has only one supply
		if ((alertGroup == AlertGroups.markerSupplies.getValue()) && (
				(this.alertLevel != AlertServerityLevels.other.getValue()) &&
				(this.alertLevel != AlertServerityLevels.unset.getValue()) &&
				(this.alertLevel != AlertServerityLevels.unknownServerityLevel.getValue()) &&
				(this.alertTrainingLevel != AlertTrainingLevels.noInterventionRequired.getValue())))
		{
			// When nothing matched and the device has exactly one process or spot colour, a
			// colourant low or empty alert goes to the first coloured supply, with fixType 5.
			if ((supply == null) &&
					((device.printDevice.numberOfProcessColors+device.printDevice.numberOfSpotColors)==1))
			{
				if (lowTonerSet.contains(alCode))
				{
					TonerList supplies = device.printDevice.toners.getByTypeSet(Toner.coloredTonerSet);
					if (supplies.size()>0)
						supply = supplies.get(0);
				}
				else if (emptyTonerSet.contains(alCode))
				{
					TonerList supplies = device.printDevice.toners.getByTypeSet(Toner.coloredTonerSet);
					if (supplies.size()>0)
						supply = supplies.get(0);
				}
				if (supply != null)
					fixType = 5;
			}
			// check type, not allowed alert + type combinations are not allowed here
			if (supply!=null)
				if (!allowInvalidType)
					if (!AlertCodes.isAllowedType(alCode, TonerTypes.get(supply.tonerType), FillingTypes.get(supply.tonerFillingType)))
					{
						supply = null;
						fixType = 10;
					}
		}
		
		// Last resort: waste alerts go to the first supply in the waste type set, with fixType 6,
		// and the type check is applied again.
		if (supply == null)
		{
			// examine wastetoner Alerts, combine it with empty Set
			if (lowWasteSet.contains(alCode))
			{
				TonerList supplies = device.printDevice.toners.getByTypeSet(Toner.wasteTonerSet);
				if (supplies.size()>0)
					supply = supplies.get(0);
			}
			else if (emptyWasteSet.contains(alCode))
			{
				TonerList supplies = device.printDevice.toners.getByTypeSet(Toner.wasteTonerSet);
				if (supplies.size()>0)
					supply = supplies.get(0);
			}
			if (supply != null)
				fixType = 6;
			// check type, not allowed alert + type combinations are not allowed here
			if (supply!=null)
				if (!allowInvalidType)
					if (!AlertCodes.isAllowedType(alCode, TonerTypes.get(supply.tonerType), FillingTypes.get(supply.tonerFillingType)))
					{
						supply = null;
						fixType = 10;
					}
		}
		
		// remember the corrected group index
		if (supply != null)
			fixGroupIndex(supply.tonerIndex, fixType, device);
		
		return supply;
	}

	/**
	 * checks if there is a match of supply and alert text 
	 * @param supply from device
	 * @return true, if there is a (fuzzy) match, false if no matching is possible
	 */
	private boolean supplyMatchesAlertText(Toner supply)
	{
		// Fuzzy match in three rounds, all in lower case with dashes read as spaces: the raw
		// texts, then the supply text with colour and type words normalised, then both sides
		// normalised. For example, "Cyan-Toner" matches the alert "Cyan Toner Low" in the first
		// round.
		if ((supply != null) && !StringUtils.isNullOrEmpty(supply.tonerDescription) &&
				!StringUtils.isNullOrEmpty(this.alertDescription))
		{
			String supplyText = supply.tonerDescription.toLowerCase();
			String alertText = this.alertDescription.toLowerCase();
			
			// treat dashes as spaces
			supplyText = supplyText.replaceAll("-", " ");
			alertText = alertText.replaceAll("-", " ");
			
			if (alertText.contains(supplyText))
				return true;
			
			// Compare the translated description of supply	color/type
			supplyText = TonerColors.translateColorString(supplyText);
			// The supply text is normalised in place, so the third round compares two normalised
			// strings.
			supplyText = TonerTypes.translateTypeString(supplyText);
			if (alertText.contains(supplyText))
				return true;
			
			// compare translated description of alert
			alertText = TonerColors.translateColorString(alertText);
			alertText = TonerTypes.translateTypeString(alertText);
			if (alertText.contains(supplyText))
				return true;
		}
		return false;
	}

	/**
	 * An input-group alert's group index is used directly as the tray index; alerts in other
	 * groups have no input tray.
	 */
	@XmlTransient
	public InputTray getInput() throws InterruptedException
	{
		NetworkDevice device = (NetworkDevice) this.parent;	
		if (device == null)
			return null;
		if (device.printDevice == null)
			return null;
		if (alertGroup == AlertGroups.input.getValue())
			return device.printDevice.inputTrays.getByIndex(this.alertGroupIndex);
		return null;
	}

	/**
	 * Same lookup for output trays.
	 */
	@XmlTransient
	public OutputTray getOutput() throws InterruptedException
	{		
		NetworkDevice device = (NetworkDevice) this.parent;	
		if (device == null)
			return null;
		if (device.printDevice == null)
			return null;
		if (alertGroup == AlertGroups.output.getValue())
			return device.printDevice.outputTrays.getByIndex(this.alertGroupIndex);
		return null;
	}

	/**
	 * Same lookup for covers.
	 */
	@XmlTransient
	public Cover getCover() throws InterruptedException
	{		
		NetworkDevice device = (NetworkDevice) this.parent;	
		if (device == null)
			return null;
		if (device.printDevice == null)
			return null;
		if (alertGroup == AlertGroups.cover.getValue())
			return device.printDevice.covers.getByIndex(this.alertGroupIndex);
		return null;
	}

	/**
	 * The parent must be a NetworkDevice, because every lookup casts parent to that type.
	 */
	public DeviceAlert(NetworkDevice parent)
	{
		super(parent);
	}
	
	public void updateDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}
	
	/**
	 * sysUpTime and alertTime are multiplied by 10 to give milliseconds, so the alert time is now
	 * minus the device's uptime plus the uptime at the alert. If either value is not positive, the
	 * current time is used.
	 */
	public void calculateAlertTime()
	{
		if ((this.sysUpTime > 0) && (this.alertTime > 0))
		{			
			// With now = 1,000,000 ms, sysUpTime = 50,000 and alertTime = 40,000: 1,000,000 −
			// 500,000 + 400,000 = 900,000, which is 100 seconds ago.
			long alertTime = (new java.util.Date()).getTime() - sysUpTime * 10 + this.alertTime * 10;
			alertRealTime = new java.sql.Timestamp(alertTime);

			// A result in the future, for example from an alertTime greater than sysUpTime, is
			// clamped to now.
			if (alertRealTime.after(new java.util.Date()))
				alertRealTime = new java.sql.Timestamp ((new java.util.Date()).getTime());
		}
		else
			alertRealTime = new java.sql.Timestamp ((new java.util.Date()).getTime());                    
	}

	public void updateTimestamp()
	{
		recordTimestamp = new java.sql.Timestamp ((new java.util.Date()).getTime());
	}

	/**
	 * Keeps the later of the two times: a stored 10:00 with 09:00 passed in stays 10:00, and 11:00
	 * passed in replaces it. A null argument changes nothing.
	 */
	public void updateMaxTimestamp(java.sql.Timestamp timestamp)
	{
		if (timestamp==null)
			return ;
		
		if (recordTimestamp == null)
			recordTimestamp = timestamp;
		else if (recordTimestamp.before(timestamp))
			recordTimestamp = timestamp;		
	}
	
	/**
	 * Marks the alert as sent, which makes checkAlertSend true, and bumps recordTimestamp so the
	 * change is picked up as a modified record.
	 */
	public void setReported()
	{
		alertReportedTime = new java.sql.Timestamp ((new java.util.Date()).getTime());
		alertReported = true;
		updateTimestamp();
	}
	
	/**
	 * Two alerts are equal when code, group, level, location and the pre-correction group index
	 * match. An alert corrected from index 1 to 3 equals an uncorrected alert at index 1.
	 */
	@Override
	public boolean equals(Object obj) 
	{
		DeviceAlert alert = (DeviceAlert)obj;
		
		boolean result = true;
		
		result &= (alert.alertCode == this.alertCode);
		result &= (alert.alertGroup == this.alertGroup);
		int agi1 = 0;
		int agi2 = 0;
		if (this.alertGroupIndexFixed)
			agi1 = this.alertGroupIndexOrig;
		else
			agi1 = this.alertGroupIndex;
		if (alert.alertGroupIndexFixed)
			agi2 = alert.alertGroupIndexOrig;
		else
			agi2 = alert.alertGroupIndex;
		result &= (agi1 == agi2);
		result &= (alert.alertLevel == this.alertLevel);
		result &= (alert.alertLocation == this.alertLocation);
		// Descriptions are compared, ignoring case, only when both are non-empty; an alert with an
		// empty description matches any description.
		if ( !StringUtils.isNullOrEmpty(alert.alertDescription) && !StringUtils.isNullOrEmpty(this.alertDescription))
			result &= (alert.alertDescription.compareToIgnoreCase(this.alertDescription))==0;
		
		return result;
	}
	
	@Override
	public String toString() 
	{
		return "DeviceAlert [alertIndex=" + alertIndex
				+ ", alertCode=" + alertCode + ", alertGroupIndex="
				+ alertGroupIndex + ", alertDescription=" + alertDescription
				+ ", alertTime=" + alertTime + ", alertRealTime="
				+ alertRealTime + ", alertLevel=" + alertLevel
				+ ", alertTrainingLevel=" + alertTrainingLevel + ", alertGroup="
				+ alertGroup + ", alertLocation=" + alertLocation
				+ ", trapType=" + trapType + ", privateTrapType="
				+ privateTrapType + "]";
	}
	
	/**
	 * Copies this alert's state onto target through BeanUtils.copyObject; reflection failures
	 * surface as the declared exceptions.
	 */
	public void copyTo(Object target) throws IllegalAccessException,
			NoSuchFieldException 
	{
		BeanUtils.copyObject(this, target, true);
	}
	
}
