/*
 * Maps enum constants used for device tracking, printer and tray state, supply and counter units,
 * alerts, contacts, contracts, tickets, synchronisation and scan handling to English display
 * strings, one translate overload per enum type. Each overload is a switch that returns a fixed
 * string literal and touches no fields, so an instance holds no state, can be shared across
 * threads, and needs no call order. The Java compiler picks the overload from the argument's
 * static enum type. Constants without their own case reach the default branch, which returns
 * either an empty string or a generic "unknown ..." text depending on the method.
 */
package components.core.locale;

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
 * Adds no fields or constructors and only overrides the translate overloads declared by
 * EnumLocalizer, so callers holding the base type get English text without knowing this subclass
 * exists.
 */
public class EnumLocalizer_EN extends EnumLocalizer {

    /**
     * Labels for the TrackingWarningFlags constants, the names of the checks or conditions the
     * flags mark. A constant with no case here yields an empty string, so a caller that
     * concatenates labels shows nothing for it rather than a placeholder.
     */
    @Override
    public String translate(TrackingWarningFlags locenum) {
	// A switch on an enum reads the constant's ordinal, so a null argument throws
	// NullPointerException here; this holds for every overload in the class, and none of them
	// check for null first.
	switch (locenum) {
	    case Alerts:
		return "Alerts";

	    case Console:
		return "Console";

	    // Several labels differ from their constant names: Counters reads "Counter general",
	    // Status reads "State", and TonerLevels and Toners read as supply terms; search by label
	    // text will not find the constant name.
	    case Counters:
		return "Counter general";

	    case SerialNo:
		return "SerialNo";

	    case GenericDefinition:
		return "Model Definition";

	    case CountersCopies:
		return "Counter Copies";

	    case CountersFax:
		return "Counter Fax";

	    case CoverStates:
		return "Cover State";

	    case Covers:
		return "Covers";

	    case Hostname:
		return "Hostnamen resolution";

	    case IPResolv:
		return "IP Addressresolution";

	    case InputTrayLevels:
		return "Input Tray Levels";

	    case InputTrays:
		return "Input Trays";

	    case Mac:
		return "MAC query";

	    case DeviceValidate:
		return "Device validating";

	    case Manufacturer:
		return "Manufacturer";

	    case Model:
		return "Model";

	    case OutputTrayLevels:
		return "Output Tray Levels";

	    case OutputTrays:
		return "Output Trays";

	    case Status:
		return "State";

	    case TonerLevels:
		return "Supply Levels";

	    case Toners:
		return "Supplies";

	    case NetInterface:
		return "Network Interface";

	    case NotScanned:
		return "not Scanned";

	    case NoLicense:
		return "no License available";

	    case licenseDeactivated:
		return "License deactivated";

	    case pendingSet:
		return "Pending SNMP set operations";

	    // The four constants from TonerLevelsInconsistent down to CoverOpenNoSupplies carry a
	    // short reason after the event name, in brackets or after a full stop, instead of a bare
	    // name.
	    case TonerLevelsInconsistent:
		return "Supply Level discarded (Inconsistent)";

	    case TonerOrderSupressed:
		return "Supply Order supressed (less Pages)";

	    case TonerChangeSupressed:
		return "Supply Change supressed (less Pages)";
		
	    case CoverOpenNoSupplies:
		return "Cover/Door open. Supply requests skipped";

	    default:
		return "";
	}
    }

    /**
     * PrinterStatus labels; any constant without a case returns "Unknown State", so unlike the
     * TrackingWarningFlags overload this method never returns an empty string.
     */
    @Override
    public String translate(PrinterStatus locenum) {
	switch (locenum) {

	    case idle:
		return "Idle";

	    case offline:
		return "Offline";

	    case other:
		return "Other";

	    case printing:
		return "Printing";

	    case unknown:
		return "Unknown";

	    case unset:
		return "Unset";

	    case warmup:
		return "Warmup";

	    case sleeping:
		return "Sleeping";

	    case waiting:
		return "Waiting";

	    // A single label covers both service and operator calls for callErrorIssued, so the two
	    // cannot be told apart from the text alone.
	    case callErrorIssued:
		return "Service/Operator Call error";

	    default:
		return "Unknown State";
	}
    }

    /**
     * ThresholdTypes has three labelled constants; anything else falls back to "unknown Threshold
     * type" rather than an empty string.
     */
    @Override
    public String translate(ThresholdTypes locenum) {
	switch (locenum) {
	    case changeRequest:
		return "Change Threshold";

	    case supplyOrder:
		return "Order Threshold";

	    case supplyOrderPack:
		return "Pack Order Threshold";

	    default:
		return "unknown Threshold type";
	}
    }

    /**
     * RecipientGroups labels use singular nouns; suppliersManagers joins the two single-group
     * labels with a plus sign, and constants without a case return an empty string.
     */
    @Override
    public String translate(RecipientGroups locenum) {
	switch (locenum) {
	    case all:
		return "All";

	    case managers:
		return "Manager";

	    case suppliers:
		return "Supplier";

	    case suppliersManagers:
		return "Supplier + Manager";

	    default:
		return "";
	}
    }

    /**
     * Labels for the units a supply level can be expressed in; fractional units carry a numeric
     * prefix, e.g. tenThousandthsOfInches returns "10.000. inch". interpolated gets its own label
     * beside the measurement units, and unlisted constants return "Unknown Unit".
     */
    @Override
    public String translate(TonerUnitTypes locenum) {

	switch (locenum) {
	    case feet:
		return "Feet";

	    case hours:
		return "Hours";

	    case hundrethsOfFluidOunces:
		return "hundrethsOfFluidOunces";

	    case impressions:
		return "Impressions";

	    case items:
		return "Items";

	    case meters:
		return "Meters";

	    case micrometers:
		return "Mikrometers";

	    case other:
		return "Other";

	    case percent:
		return "Percent";

	    case sheets:
		return "Sheets";

	    case tenThousandthsOfInches:
		return "10.000. inch";

	    case tenthsOfGrams:
		return "10tel Gramm";

	    case tenthsOfMilliliters:
		return "10. Milliliters";

	    case thousandthsOfOunces:
		return "thousandths Of Ounces";

	    case unknown:
		return "Unknown";

	    case unset:
		return "Unset";

	    case interpolated:
		return "Interpolated";

	    default:
		return "Unknown Unit";
	}
    }

    /**
     * InputTrayTypes labels are lower case except the sheet-feed variants. The fallback "unknown
     * Feed" differs from the "unknown" returned for the unknown constant, so an unlisted value can
     * be told apart from an explicit unknown in the output.
     */
    @Override
    public String translate(InputTrayTypes locenum) {
	switch (locenum) {
	    case continuousFanFold:
		return "continuous Fan Fold";

	    case continuousRoll:
		return "continuous Roll";

	    case other:
		return "other";

	    case sheetFeedAutoNonRemovableTray:
		return "Sheet Feed auto, non removable Tray";

	    case sheetFeedAutoRemovableTray:
		return "Sheet Feed auto, removable Tray";

	    case sheetFeedManual:
		return "Sheet Feed manual";

	    case unknown:
		return "unknown";

	    case unset:
		return "unset";

	    default:
		return "unknown Feed";
	}
    }

    /**
     * Same pattern as input trays: explicit constants get their own labels, unknown returns
     * "unknown", and constants without a case return "unknown Bin".
     */
    @Override
    public String translate(OutputTrayTypes locenum) {

	switch (locenum) {
	    case continuousFanFold:
		return "continuous Fan Fold";

	    case continuousRollDevice:
		return "continuous Roll Device";

	    case mailBox:
		return "Mailbox";

	    case other:
		return "other";

	    case removableBin:
		return "removable Bin";

	    case unRemovableBin:
		return "un removable Bin";

	    case unknown:
		return "unknown";

	    case unset:
		return "unset";

	    default:
		return "unknown Bin";
	}

    }

    /**
     * TrayStatus labels combine availability with activity, e.g. availableBusy returns "Available
     * and Busy". The empty constant returns an empty string, and unlisted constants return
     * "unknown", the same text as the unknown constant.
     */
    @Override
    public String translate(TrayStatus locenum) {
	switch (locenum) {
	    case availableActive:
		return "Available and Active";

	    case unavailableBroken:
		return "Unavailable because Broken";

	    case availableBusy:
		return "Available and Busy";

	    case criticalAlerts:
		return "critical Alerts";

	    case availableIdle:
		return "Available and Idle";

	    case nonCriticalAlerts:
		return "non Critical Alerts";

	    case offline:
		return "offline";

	    case unavailableOnRequest:
		return "unavailable and OnRequest";

	    case availableStandby:
		return ">vailable and Standby";

	    case unknown:
		return "unknown";

	    case unset:
		return "unset";

	    case empty:
		return "";

	    default:
		return "unknown";
	}
    }

    /**
     * CapacityUnitTypes labels are all lower case, unlike the capitalised TonerUnitTypes labels
     * for the same unit names; unlisted constants return "unknown Unit".
     */
    @Override
    public String translate(CapacityUnitTypes locenum) {

	switch (locenum) {
	    case feet:
		return "feet";

	    case items:
		return "items";

	    case meters:
		return "meters";

	    case micrometers:
		return "micrometers";

	    case other:
		return "other";

	    case percent:
		return "percent";

	    case sheets:
		return "sheets";

	    case tenThousandthsOfInches:
		return "10.000. inch";

	    case unknown:
		return "unknown";

	    // This case has no statement of its own and falls through to the next label, so
	    // unknownCapacityUnit returns "unset", not an unknown text; placing any statement between
	    // the two labels would change that result.
	    case unknownCapacityUnit:

	    case unset:
		return "unset";

	    default:
		return "unknown Unit";
	}
    }

    /**
     * Only faceDown, faceUp and unset have cases; any other orientation constant returns "unknown
     * Orientation".
     */
    @Override
    public String translate(DeliveryOrientationTypes locenum) {
	switch (locenum) {
	    case faceDown:
		return "Face Down";

	    case faceUp:
		return "Face Up";

	    case unset:
		return "unset";

	    default:
		return "unknown Orientation";
	}
    }

    /**
     * The unknown constant and the default branch return the same "unknown Stacking Order" text,
     * so the label alone does not show whether the value was explicitly unknown or simply
     * unlisted.
     */
    @Override
    public String translate(StackingOrderTypes locenum) {

	switch (locenum) {
	    case firstToLast:
		return "First to last";

	    case lastToFirst:
		return "Last to first";

	    case unknown:
		return "unknown Stacking Order";

	    case unset:
		return "unset";

	    default:
		return "unknown Stacking Order";
	}

    }

    /**
     * Units a counter can be reported in, largely overlapping the supply and capacity unit lists
     * but with characters, dot rows and lines added; unlisted constants return "unknown Counter
     * Unit".
     */
    @Override
    public String translate(CounterUnitTypes locenum) {
	switch (locenum) {
	    case characters:
		return "characters";

	    case dotRow:
		return "dot Row";

	    case feet:
		return "Feet";

	    case hours:
		return "Hours";

	    case impressions:
		return "Impressions";

	    case lines:
		return "Lines";

	    case meters:
		return "Meters";

	    case micrometers:
		return "Micrometers";

	    case other:
		return "other";

	    case sheets:
		return "Sheets";

	    case tenThousandthsOfInches:
		return "10.000. inch";

	    case unknown:
		return "unknown";

	    case unset:
		return "unset";

	    default:
		return "unknown Counter Unit";

	}

    }

    /**
     * Marking technology names are written as spaced words split from the camel-case constant,
     * e.g. impactMovingHeadDotMatrix24pin returns "Impact Moving Head Dot Matrix 24 pin".
     * Constants without a case return "unknown Technologie".
     */
    @Override
    public String translate(TechnologieTypes locenum) {

	switch (locenum) {
	    case eBeam:
		return "eBeam";

	    case electroerosion:
		return "Electroerosion";

	    case electrophotographicLED:
		return "Electrophotographic LED";

	    case electrophotographicLaser:
		return "Electrophotographic Laser";

	    case electrophotographicOther:
		return "Electrophotographic Other";

	    case electrostatic:
		return "Electrostatic";

	    case impactBand:
		return "Impact Band";

	    case impactMovingHeadDotMatrix24pin:
		return "Impact Moving Head Dot Matrix 24 pin";

	    case impactMovingHeadDotMatrix9pin:
		return "Impact Moving Head Dot Matrix 9 pin";

	    case impactMovingHeadDotMatrixOther:
		return "Impact Moving Head Dot Matrix other";

	    case impactMovingHeadFullyFormed:
		return "Impact Moving Head Fully Formed";

	    case impactOther:
		return "Impact Other";

	    case inkjetAqueous:
		return "Inkjet Aqueous";

	    case inkjetOther:
		return "Inkjet Other";

	    case inkjetSolid:
		return "Inkjet Solid";

	    case ionDeposition:
		return "Ion Deposition";

	    case other:
		return "other";

	    case pen:
		return "Pen";

	    case photographicImagesetter:
		return "Photographic Imagesetter";

	    case photographicMicrofiche:
		return "Photographic Microfiche";

	    case photographicOther:
		return "photographic Other";

	    case thermalDiffusion:
		return "Thermal Diffusion";

	    case thermalOther:
		return "Thermal Other";

	    case thermalSensitive:
		return "Thermal Sensitive";

	    case thermalTransfer:
		return "Thermal Transfer";

	    case typesetter:
		return "Type setter";

	    case unknown:
		return "unknown";

	    case unset:
		return "unset";

	    default:
		return "unknown Technologie";
	}
    }

    /**
     * Page description language names: the lang prefix is dropped and acronyms stay in capitals,
     * e.g. langPCLXL returns "PCL XL", while langPS is spelled out as "Postscript".
     * unkownLanguageFamily and the default branch return the same text.
     */
    @Override
    public String translate(LanguageFamilies locenum) {
	switch (locenum) {
	    case langART:
		return "ART";

	    case langAutomatic:
		return "automatic";

	    case langC4:
		return "C4";

	    case langCALS1:
		return "CALS 1";

	    case langCALS2:
		return "CALS 2";

	    case langCCITT:
		return "CCITT";

	    case langCGM:
		return "CGM";

	    case langCPAP:
		return "CPAP";

	    case langCaPSL:
		return "Ca PSL";

	    case langCodeV:
		return "Code V";

	    case langDDIF:
		return "DDIF";

	    case langDOC:
		return "DOC";

	    case langDSCDSE:
		return "DSCDSE";

	    case langDecPPL:
		return "Dec PPL";

	    case langDiagnostic:
		return "Diagnostic";

	    case langEXCL:
		return "EXCL";

	    case langEpson:
		return "Epson";

	    case langEscapeP:
		return "Escape P";

	    case langFujitsu:
		return "Fujitsu";

	    case langHPGL:
		return "HPGL";

	    case langIDP:
		return "HPGL";

	    case langIGP:
		return "IGP";

	    case langIPDS:
		return "IPDS";

	    case langISO6429:
		return "ISO 6429";

	    case langIntermecIPL:
		return "Intermec IPL";

	    case langInterpress:
		return "Interpress";

	    case langJPEG:
		return "JPEG";

	    case langLCDS:
		return "LCDS";

	    case langLIPS:
		return "LIPS";

	    case langLN03:
		return "LN03";

	    case langLineData:
		return "Line Data";

	    case langLinePrinter:
		return "Line Printer";

	    case langMODCA:
		return "MODCA";

	    case langNEC201PL:
		return "NEC 201 PL";

	    case langNIRS:
		return "NIRS";

	    case langNPAP:
		return "NPAP";

	    case langNPDL:
		return "NPDL";

	    case langPCL:
		return "PCL";

	    case langPCLXL:
		return "PCL XL";

	    case langPDF:
		return "PDF";

	    case langPDS:
		return "PDS";

	    case langPJL:
		return "PJL";

	    case langPPDS:
		return "PPDS";

	    case langPS:
		return "Postscript";

	    case langPSPrinter:
		return "Postscript Printer";

	    case langPages:
		return "Pages";

	    case langPinwriter:
		return "Pinwriter";

	    case langPrescribe:
		return "Prescribe";

	    case langQUIC:
		return "QUIC";

	    case langREGIS:
		return "REGIS";

	    case langRPDL:
		return "RPDL";

	    case langSCS:
		return "SCS";

	    case langSPDL:
		return "SPDL";

	    case langSimpleText:
		return "Simple Text";

	    case langTEK4014:
		return "TEK 4014";

	    case langTIFF:
		return "TIFF";

	    case langTIPSI:
		return "TIP SI";

	    case langUBIDirectProtocol:
		return "UBI Direct Protocol";

	    case langUBIFingerprint:
		return "UBI Fingerprint";

	    case langWPS:
		return "WPS";

	    case langXES:
		return "XES";

	    case langXJCL:
		return "XJCL";

	    case langimPress:
		return "imPress";

	    case other:
		return "andere";

	    case unknown:
		return "unbekannt";

	    case unkownLanguageFamily:
		return "unknown Language Family";

	    default:
		return "unknown Language Family";
	}

    }

    /**
     * Alert code labels are mostly the camel-case constant split into capitalised words.
     * alertRemovalOfBinaryChangeEntry is shortened to "Alert removed", and constants without a
     * case return an empty string, so an unlisted code shows no text at all.
     */
    @Override
    public String translate(AlertCodes locenum) {
	switch (locenum) {
	    case alertRemovalOfBinaryChangeEntry:
		return "Alert removed";

	    case configurationChange:
		return "Configuration changed";

	    case coverClosed:
		return "Cover closed";

	    case coverOpen:
		return "Cover open";

	    case doorClosed:
		return "Door closed";

	    case doorOpen:
		return "Door open";

	    case inputCannotFeedSizeSelected:
		return "Input Cannot Feed Size Selected";

	    case inputManualInputRequest:
		return "manual input request";

	    case inputMediaChangeRequest:
		return "Input Media change request";

	    case inputMediaColorChange:
		return "Input Media Color Change";

	    case inputMediaFormPartsChange:
		return "Input Media Form Parts Change";

	    case inputMediaSizeChange:
		return "Input Media Size Change";

	    case inputMediaSupplyEmpty:
		return "Input Media Supply Empty";

	    case inputMediaSupplyLow:
		return "Input Media Supply Low";

	    case inputMediaTrayMissing:
		return "Input Media Tray Missing";

	    case inputMediaTypeChange:
		return "Input Media Type Change";

	    case inputMediaWeightChange:
		return "Input Media Weight Change";

	    case inputTrayElevationFailure:
		return "Input Tray Elevation Failure";

	    case inputTrayPositionFailure:
		return "Input Tray Position Failure";

	    case interlockClosed:
		return "Interlock Closed";

	    case interlockOpen:
		return "Interlock Open";

	    case interpreterCartridgeAdded:
		return "Interpreter Cartridge Added";

	    case interpreterCartridgeDeleted:
		return "Interpreter Cartridge Deleted";

	    case interpreterComplexPageEncountered:
		return "Interpreter Complex Page Encountered";

	    case interpreterMemoryDecrease:
		return "Interpreter Memory Decrease";

	    case interpreterMemoryIncrease:
		return "Interpreter Memory Increase";

	    case interpreterResourceAdded:
		return "Interpreter Resource Added";

	    case interpreterResourceDeleted:
		return "Interpreter Resource Deleted";

	    case interpreterResourceUnavailable:
		return "Interpreter Resource Unavailable";

	    case jam:
		return "Jam";

	    case markerAdjustingPrintQuality:
		return "Marker Adjusting Print Quality";

	    case markerDeveloperAlmostEmpty:
		return "Marker Developer Almost Empty";

	    case markerDeveloperEmpty:
		return "Marker Develope rEmpty";

	    case markerFuserOverTemperature:
		return "Marker Fuser Over Temperature";

	    case markerFuserThermistorFailure:
		return "Marker Fuser Thermistor Failure";

	    case markerFuserTimingFailure:
		return "Marker Fuser Timing Failure";

	    case markerFuserUnderTemperature:
		return "Marker Fuser Under Temperature";

	    case markerInkAlmostEmpty:
		return "Marker Ink Almost Empty";

	    case markerInkEmpty:
		return "Marker Ink Empty";

	    case markerOpcLifeAlmostOver:
		return "Marker Opc Life Almost Over";

	    case markerOpcLifeOver:
		return "Marker Opc Lif eOver";

	    case markerPrintRibbonAlmostEmpty:
		return "Marker Print Ribbon Almost Empty";

	    case markerPrintRibbonEmpty:
		return "Marker Print Ribbon Empty";

	    case markerTonerAlmostEmpty:
		return "Marker Toner Almost Empty";

	    case markerTonerCartridgeMissing:
		return "Marker Toner Cartridge Missing";

	    case markerTonerEmpty:
		return "Marker Toner Empty";

	    case markerWasteInkReceptacleAlmostFull:
		return "Marker Waste Ink Receptacle Almost Full";

	    case markerWasteInkReceptacleFull:
		return "Marker Waste Ink Receptacle Full";

	    case markerWasteTonerReceptacleAlmostFull:
		return "Marker Waste Toner Receptacle Almost Full";

	    case markerWasteTonerReceptacleFull:
		return "Marker Waste Toner Receptacle Full";

	    case mediaPathCannotDuplexMediaSelected:
		return "Media Path Cannot Duplex Media Selected";

	    case mediaPathMediaTrayAlmostFull:
		return "Media Path Media Tray Almost Full";

	    case mediaPathMediaTrayFull:
		return "Media Path Media Tray Full";

	    case mediaPathMediaTrayMissing:
		return "Media Path Media Tray Missing";

	    case other:
		return "other";

	    case outputMailboxSelectFailure:
		return "Output Mailbox Select Failure";

	    case outputMediaTrayAlmostFull:
		return "Output Media Tray Almost Full";

	    case outputMediaTrayFull:
		return "Output Media Tray Full";

	    case outputMediaTrayMissing:
		return "Output Media Tray Missing";

	    case powerDown:
		return "Power Down";

	    case powerUp:
		return "Powe rUp";

	    case printerManualReset:
		return "Printer Manual Reset";

	    case printerNMSReset:
		return "Printer NMS Reset";

	    case printerReadyToPrint:
		return "Printer Ready To Print";

	    case subunitAdded:
		return "Subunit Added";

	    case subunitAlmostEmpty:
		return "Subunit Almost Empty";

	    case subunitAlmostFull:
		return "Subunit Almost Full";

	    case subunitAtLimit:
		return "Subunit At Limit";

	    case subunitClosed:
		return "Subunit Closed";

	    case subunitEmpty:
		return "Subunit Empty";

	    case subunitFull:
		return "Subunit Full";

	    case subunitLifeAlmostOver:
		return "Subunit Life Almost Over";

	    case subunitLifeOver:
		return "Subunit Life Over";

	    case subunitMemoryExhausted:
		return "Subunit Memory Exhausted";

	    case subunitMissing:
		return "Subunit Missing";

	    case subunitMotorFailure:
		return "Subunit Motor Failure";

	    case subunitNearLimit:
		return "Subunit Near Limit";

	    case subunitOffline:
		return "Subunit Offline";

	    case subunitOpened:
		return "Subunit Opened";

	    case subunitOverTemperature:
		return "Subunit Over Temperature";

	    case subunitPowerSaver:
		return "Subunit Power Saver";

	    case subunitRecoverableFailure:
		return "Subunit Recoverable Failure";

	    case subunitRecoverableStorageError:
		return "Subunit Recoverable StorageError";

	    case subunitRemoved:
		return "Subunit Removed";

	    case subunitResourceAdded:
		return "Subunit Resource Added";

	    case subunitResourceRemoved:
		return "Subunit Resource Removed";

	    case subunitThermistorFailure:
		return "Subunit Thermistor Failure";

	    case subunitTimingFailure:
		return "Subunit Timing Failure";

	    case subunitTurnedOff:
		return "Subunit Turned Off";

	    case subunitTurnedOn:
		return "Subunit Turned On";

	    case subunitUnderTemperature:
		return "Subunit Under Temperature";

	    case subunitUnrecoverableFailure:
		return "Subunit Unrecoverable Failure";

	    case subunitUnrecoverableStorageError:
		return "Subunit Unrecoverable Storage Error";

	    case subunitWarmingUp:
		return "Subunit Warming Up";

	    case unknown:
		return "unknown";

	    case unknownCode:
		return "unknown Code";

	    case unset:
		return "unset";

	    // The same constant name in TicketTypes returns "manual Ticket" in its own overload, so
	    // the two enums must not be assumed to share labels.
	    case manualTicket:
		return "manual Alert";

	    default:
		return "";
	}

    }

    /**
     * AlertHandlingMethods labels describe the action: store reads "remember" and storeHide adds
     * that the alert is kept but not shown in the gui; constants without a case return an empty
     * string.
     */
    @Override
    public String translate(AlertHandlingMethods locenum) {
	switch (locenum) {
	    case ignore:
		return "ignore";

	    case store:
		return "remember";

	    case storeHide:
		return "remember but hide in gui";

	    default:
		return "";
	}
    }

    /**
     * AlertGroups labels expand the fin prefix to "Finisher", e.g. finSupplyMediaInput returns
     * "Finisher Media Input"; constants without a case return an empty string.
     */
    @Override
    public String translate(AlertGroups locenum) {

	switch (locenum) {
	    case alert:
		return "Alert";

	    case channel:
		return "Channel";

	    case consoleDisplayBuffer:
		return "Console Display Buffer";

	    case consoleLights:
		return "Console Lights";

	    case cover:
		return "Cover";

	    case finAttribute:
		return "Finisher Attribute";

	    case finDevice:
		return "Finisher Device";

	    case finSupply:
		return "Finisher Supply";

	    case finSupplyMediaInput:
		return "Finisher Media Input";

	    case generalPrinter:
		return "general Printer";

	    case hostResourcesMIBDeviceTable:
		return "Host Resources MIB Device Table";

	    case hostResourcesMIBStorageTable:
		return "Host Resources MIB Storage Table";

	    case input:
		return "Input";

	    case interpreter:
		return "Interpreter";

	    case localization:
		return "Localization";

	    case marker:
		return "Marker";

	    case markerColorant:
		return "Marker Colorant";

	    case markerSupplies:
		return "Marker Supplies";

	    case mediaPath:
		return "Media Path";

	    case other:
		return "Other";

	    case output:
		return "Output";

	    case unknownGroup:
		return "unknown Group";

	    case unset:
		return "unset";

	    default:
		return "";
	}
    }

    @Override
    public String translate(AlertServerityLevels locenum) {

	switch (locenum) {
	    case critical:
		return "critical";

	    case other:
		return "other";

	    case unknownServerityLevel:
		return "unknown Serverity Level";

	    case unset:
		return "unset";

	    case warning:
		return "Warning";

	    // warningBinaryChangeEvent is shown as "Info", not as a warning, so a user reading the
	    // severity text sees it below warning even though the constant name contains warning.
	    case warningBinaryChangeEvent:
		return "Info";

	    case ignoreLevel:
		return "ignore Level";

	    default:
		return "";
	}
    }

    /**
     * fieldService is shown as "Service required" rather than as a training level name;
     * ignoreLevel returns "ignore Level", the same text the severity overload gives its own
     * ignoreLevel constant.
     */
    @Override
    public String translate(AlertTrainingLevels locenum) {
	switch (locenum) {
	    case fieldService:
		return "Service required";

	    case management:
		return "Management";

	    case noInterventionRequired:
		return "no Intervention Required";

	    case other:
		return "other";

	    case trained:
		return "trained";

	    case unknown:
		return "unknown";

	    case unknownTrainingLevel:
		return "unknown Training Level";

	    case unset:
		return "unset";

	    case untrained:
		return "untrained";

	    case ignoreLevel:
		return "ignore Level";

	    default:
		return "";
	}
    }

    /**
     * PrinterErrorStatus labels are lower-case phrases; unknown and unknownErrorStatus return
     * different texts, and any constant without a case returns an empty string.
     */
    @Override
    public String translate(PrinterErrorStatus locenum) {

	switch (locenum) {
	    case doorOpen:
		return "door open";

	    case jammed:
		return "jammed";

	    case lowPaper:
		return "low Paper";

	    case lowToner:
		return "low Toner";

	    case noPaper:
		return "no Paper";

	    case noToner:
		return "no Toner";

	    case offline:
		return "offline";

	    case serviceRequested:
		return "service requested";

	    case unknown:
		return "unknown";

	    case unknownErrorStatus:
		return "unknown error status";

	    case unset:
		return "unset";

	    default:
		return "";
	}

    }

    /**
     * DeviceStatus mixes operating states with reachability states such as notReachable and
     * reachable, each with its own lower-case label; unlisted constants return an empty string.
     */
    @Override
    public String translate(DeviceStatus locenum) {
	switch (locenum) {
	    case down:
		return "down";

	    case offline:
		return "offline";

	    case running:
		return "running";

	    case testing:
		return "testing";

	    case unknown:
		return "unknown";

	    case unset:
		return "unset";

	    case warning:
		return "warning";

	    case notReachable:
		return "not reachable";

	    case reachable:
		return "reachable";

	    default:
		return "";
	}
    }

    /**
     * SyncModes labels name the transport; the two web modes share the "connection" suffix, so
     * HTTPS returns "HTTPS connection", and unlisted modes return an empty string.
     */
    @Override
    public String translate(SyncModes locenum) {
	switch (locenum) {
	    case disabled:
		return "disabled";
	    case HTTPS:
		return "HTTPS connection";
	    case HTTP:
		return "HTTP connection";
	    case eMail:
		return "eMail";
	    default:
		return "";
	}
    }

    /**
     * DeviceContractTypes labels expand short constant names into contract terms, e.g. clicks
     * returns "Click contract" and manual returns "manual Delivery"; unlisted constants return an
     * empty string.
     */
    @Override
    public String translate(DeviceContractTypes locenum) {
	switch (locenum) {
	    case none:
		return "none";
	    case clicks:
		return "Click contract";
	    case supplies:
		return "Supply contract";
	    case purchase:
		return "Purchase agreement";
	    case invoicing:
		return "Invoicing";
	    case direct:
		return "Direct contract";
	    case foreign:
		return "Foreign cared";
	    case manual:
		return "manual Delivery";
	    default:
		return "";
	}
    }

    /**
     * Three ticket types have labels; unknownTicketType returns its own text, while a constant
     * without a case returns an empty string.
     */
    @Override
    public String translate(TicketTypes locenum) {
	switch(locenum){
	    case alertTicket: return "Alert Ticket";
	    case manualTicket: return "manual Ticket";
	    case unknownTicketType: return "unknown Tickettype";
	    default: return "";
	}
    }    

    /**
     * The labels describe nested scopes: colorants covers only toner and inks, colorantsOther adds
     * other supplies but not waste boxes, and colorantsOtherWaste covers all supplies; none
     * returns "none".
     */
    @Override
    public String translate(SupplyEventLevels locenum) {
	switch (locenum) {
	    case colorants:			return "only Toner and Inks";
	    case colorantsOther:		return "Supplies without Wasteboxes";
	    case colorantsOtherWaste:	return "all Supplies";
	    case none:					return "none";
	    default:					return "";
	}
    }

    /**
     * Each ScanGroupHandling label is a full phrase stating what happens to a device, from adding
     * it as managed or unmanaged to ignoring it or creating a manufacturer group; unlisted
     * constants return an empty string.
     */
    @Override
    public String translate(ScanGroupHandling locenum) {
	switch (locenum) {
	    case addManaged:			return "add device as managed";
	    case createManufacturerGroup:return "create Manufacturer Group automatically";
	    case ignore:				return "ignore device";
	    case addUnmanaged:			return "add device as unmanaged";
	    default:					return "";
	}
    }

    /**
     * doubleCount and singleCount are shown as "double" and "single"; unknown has its own label,
     * and any other constant returns an empty string.
     */
    @Override
    public String translate(A3CounterMode locenum) {
	switch(locenum){
	    case doubleCount:			return "double";
	    case singleCount:			return "single";
	    case unknown:				return "unknown";
	    default:					return "";
	}
    }
}
