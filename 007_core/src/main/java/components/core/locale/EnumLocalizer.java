/*
 * Maps the program's enum values to display strings. Subclasses supply one translate overload per
 * enum type, and the concrete translate(Object) sends a value of unknown static type to the
 * matching overload by comparing its class's simple name. Four enum types (TonerColors,
 * ContactTypes, TonerTypes, FillingTypes) have no overload and are answered from their own
 * getDisplayValue(). Any type without a case falls back to the constant's name.
 */
package components.core.locale;

import components.common.contacts.ContactTypes;
import components.common.enums.FillingTypes;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.core.contacts.RecipientGroups;
import components.core.device.alerts.AlertHandlingMethods;
import components.core.device.enums.A3CounterMode;
import components.core.device.enums.AlertCodes;
import components.core.device.enums.AlertGroups;
import components.core.device.enums.AlertServerityLevels;
import components.core.device.enums.AlertTrainingLevels;
import components.core.device.enums.CapacityUnitTypes;
import components.core.device.enums.CounterUnitTypes;
import components.core.device.enums.DeliveryOrientationTypes;
import components.core.device.enums.DeviceContractTypes;
import components.core.device.enums.DeviceStatus;
import components.core.device.enums.InputTrayTypes;
import components.core.device.enums.LanguageFamilies;
import components.core.device.enums.OutputTrayTypes;
import components.core.device.enums.PrinterErrorStatus;
import components.core.device.enums.PrinterStatus;
import components.core.device.enums.StackingOrderTypes;
import components.core.device.enums.SupplyEventLevels;
import components.core.device.enums.TechnologieTypes;
import components.core.device.enums.ThresholdTypes;
import components.core.device.enums.TonerUnitTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.enums.TrayStatus;
import components.core.device.tickets.TicketTypes;
import components.core.netscan.ScanGroupHandling;
import components.core.sync.SyncModes;

/**
 * Concrete subclasses must implement every abstract overload; the class keeps no state, so one
 * instance can serve any number of calls.
 */
public abstract class EnumLocalizer {

	public EnumLocalizer() {

	}

	/**
	 * Java picks an overload from the argument's static type at compile time, so a caller holding
	 * a TrackingWarningFlags reference calls this method directly, while one holding the value as
	 * Object goes through translate(Object).
	 */
	public abstract String translate(TrackingWarningFlags flag);

	public abstract String translate(PrinterStatus status);

	public abstract String translate(PrinterErrorStatus flag);

	public abstract String translate(DeviceStatus status);

	public abstract String translate(ThresholdTypes thresholdtype);

	public abstract String translate(RecipientGroups group);

	public abstract String translate(TonerUnitTypes unit);

	public abstract String translate(InputTrayTypes type);

	public abstract String translate(OutputTrayTypes type);

	public abstract String translate(TrayStatus type);

	public abstract String translate(CapacityUnitTypes units);

	public abstract String translate(DeliveryOrientationTypes type);

	public abstract String translate(StackingOrderTypes type);

	public abstract String translate(CounterUnitTypes units);

	public abstract String translate(TechnologieTypes types);

	public abstract String translate(LanguageFamilies family);

	public abstract String translate(AlertCodes alert);

	public abstract String translate(AlertHandlingMethods method);

	public abstract String translate(AlertGroups group);

	public abstract String translate(AlertServerityLevels level);

	public abstract String translate(AlertTrainingLevels level);

	public abstract String translate(SyncModes mode);

	public abstract String translate(DeviceContractTypes type);

	public abstract String translate(TicketTypes type);

	public abstract String translate(SupplyEventLevels level);

	public abstract String translate(ScanGroupHandling grouphandling);

	public abstract String translate(A3CounterMode a3CounterMode);

	/**
	 * Needs a non-null argument, since getClass() on null throws NullPointerException, and a
	 * non-enum object whose simple name has no case throws ClassCastException at the final cast.
	 * For example, a PrinterStatus value held as Object has the simple name "PrinterStatus",
	 * matches that case, is cast back and handed to translate(PrinterStatus).
	 */
	public String translate(Object locenum) {
		// Matching uses only the simple name, without the package, so each case string must equal
		// the enum's class name exactly; a renamed enum silently drops through to the name()
		// fallback.
		switch (locenum.getClass().getSimpleName()) {
			case "TrackingWarningFlags":
				return translate((TrackingWarningFlags) locenum);
			case "PrinterStatus":
				return translate((PrinterStatus) locenum);
			case "PrinterErrorStatus":
				return translate((PrinterErrorStatus) locenum);
			case "DeviceStatus":
				return translate((DeviceStatus) locenum);
			case "ThresholdTypes":
				return translate((ThresholdTypes) locenum);
			// TonerColors has no abstract overload here; its text comes from the enum's own
			// getDisplayValue() and does not pass through any subclass overload.
			case "TonerColors":
				return ((TonerColors) locenum).getDisplayValue();
			case "RecipientGroups":
				return translate((RecipientGroups) locenum);
			case "ContactTypes":
				return ((ContactTypes) locenum).getDisplayValue();
			case "TonerUnitTypes":
				return translate((TonerUnitTypes) locenum);
			case "TonerTypes":
				return ((TonerTypes) locenum).getDisplayValue();
			case "FillingTypes":
				return ((FillingTypes) locenum).getDisplayValue();
			case "CounterUnitTypes":
				return translate((CounterUnitTypes) locenum);
			case "TechnologieTypes":
				return translate((TechnologieTypes) locenum);
			case "LanguageFamilies":
				return translate((LanguageFamilies) locenum);
			case "AlertCodes":
				return translate((AlertCodes) locenum);
			case "AlertHandlingMethods":
				return translate((AlertHandlingMethods) locenum);
			case "AlertServerityLevels":
				return translate((AlertServerityLevels) locenum);
			case "AlertGroups":
				return translate((AlertGroups) locenum);
			case "DeviceContractTypes":
				return translate((DeviceContractTypes) locenum);
			case "SupplyEventLevels":
				return translate((SupplyEventLevels) locenum);
			case "ScanGroupHandling":
				return translate((ScanGroupHandling) locenum);
			case "A3CounterMode":
				return translate((A3CounterMode) locenum);
		}
		// Fallback for any class without a case: returns the constant's declared name unchanged
		// and untranslated.
		return ((Enum<?>) locenum).name();
	}

}
