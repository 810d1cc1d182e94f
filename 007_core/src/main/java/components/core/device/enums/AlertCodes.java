/*
 * Defines the alert codes a device can report, each tied to an integer code, and decides which
 * supply types an alert may apply to. Codes fall into numbered bands: 1 to 38 for general and
 * subunit events, 501 to 507 for printer state, 801 for input, 901 for output, 1001 and 1101 for
 * marker, 1301 for media path and 1501 for interpreter. On top of these come negative sentinels
 * and manualTicket. get maps an incoming integer back to a constant. isAllowedType combines the
 * private getAllowedTypes lookup with a membership test and takes the filling kind into account
 * for waste alerts.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.common.enums.FillingTypes;
import components.common.enums.TonerTypes;
import components.core.locale.ThreadLocalizer;

import java.util.EnumSet;

import javax.xml.bind.annotation.XmlTransient;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum AlertCodes {
	/**
	 * Negative values are sentinels: get returns unknownCode for an unmatched integer, and unset
	 * holds -1. Both are distinct from unknown(2).
	 */
	unknownCode(-2),
	unset(-1),
    other(1),
    unknown(2),
    coverOpen(3),
    coverClosed(4),
    interlockOpen(5),
    interlockClosed(6),
    configurationChange(7),
    jam(8),
    subunitMissing(9),

    subunitLifeAlmostOver(10),
    subunitLifeOver(11),
    subunitAlmostEmpty(12),
    subunitEmpty(13),
    subunitAlmostFull(14),
    subunitFull(15),
    subunitNearLimit(16),
    subunitAtLimit(17),
    subunitOpened(18),
    subunitClosed(19),

    subunitTurnedOn(20),
    subunitTurnedOff(21),
    subunitOffline(22),
    subunitPowerSaver(23),
    subunitWarmingUp(24),
    subunitAdded(25),
    subunitRemoved(26),
    subunitResourceAdded(27),
    subunitResourceRemoved(28),
    subunitRecoverableFailure(29),

    subunitUnrecoverableFailure(30),
    subunitRecoverableStorageError(31),
    subunitUnrecoverableStorageError(32),
    subunitMotorFailure(33),
    subunitMemoryExhausted(34),
    subunitUnderTemperature(35),
    subunitOverTemperature(36),
    subunitTimingFailure(37),
    subunitThermistorFailure(38),
    
    doorOpen(501),

    doorClosed(502),
    powerUp(503),
    powerDown(504),
    printerNMSReset(505),
    printerManualReset(506),
    printerReadyToPrint(507),

    inputMediaTrayMissing(801),
    inputMediaSizeChange(802),
    inputMediaWeightChange(803),
    inputMediaTypeChange(804),
    inputMediaColorChange(805),

    inputMediaFormPartsChange(806),
    inputMediaSupplyLow(807),
    inputMediaSupplyEmpty(808),
    inputMediaChangeRequest(809),
    inputManualInputRequest(810),
    inputTrayPositionFailure(811),
    inputTrayElevationFailure(812),
    inputCannotFeedSizeSelected(813),

    outputMediaTrayMissing(901),
    outputMediaTrayAlmostFull(902),
    outputMediaTrayFull(903),
    outputMailboxSelectFailure(904),

    markerFuserUnderTemperature(1001),
    markerFuserOverTemperature(1002),
    markerFuserTimingFailure(1003),
    markerFuserThermistorFailure(1004),
    markerAdjustingPrintQuality(1005),

    markerTonerEmpty(1101),
    markerInkEmpty(1102),
    markerPrintRibbonEmpty(1103),
    markerTonerAlmostEmpty(1104),
    markerInkAlmostEmpty(1105),
    markerPrintRibbonAlmostEmpty(1106),
    markerWasteTonerReceptacleAlmostFull(1107),
    markerWasteInkReceptacleAlmostFull(1108),
    markerWasteTonerReceptacleFull(1109),
    markerWasteInkReceptacleFull(1110),
    markerOpcLifeAlmostOver(1111),
    markerOpcLifeOver(1112),
    markerDeveloperAlmostEmpty(1113),
    markerDeveloperEmpty(1114),
    markerTonerCartridgeMissing(1115),

    mediaPathMediaTrayMissing(1301),
    mediaPathMediaTrayAlmostFull(1302),
    mediaPathMediaTrayFull(1303),
    mediaPathCannotDuplexMediaSelected(1304),

    interpreterMemoryIncrease(1501),
    interpreterMemoryDecrease(1502),
    interpreterCartridgeAdded(1503),
    interpreterCartridgeDeleted(1504),
    interpreterResourceAdded(1505),
    interpreterResourceDeleted(1506),
    interpreterResourceUnavailable(1507),
    interpreterComplexPageEncountered(1509),

    alertRemovalOfBinaryChangeEntry(1801),
    
    manualTicket(9999);
    
    /**
     * Integer code set by the constructor and used as the lookup key in get.
     */
    private int value;
    
    public int getValue() {
        return value;
    }

    public String getName() {
        return this.name();
    }
    
    public String getDisplayValue() {
        return ThreadLocalizer.getEnumLocalizer().translate(this);
    }

    private AlertCodes(int value) {
        this.value = value;
    }

    /**
     * Scans every constant in declaration order and returns the first with an equal code. For
     * example, get(1104) gives markerTonerAlmostEmpty, while get(1508), which no constant uses,
     * gives unknownCode.
     */
    public static AlertCodes get(int value) {
        for(AlertCodes l:values()) {
            if(l.value == value) return l;
        }
        return unknownCode; 
    }
    
    
    @XmlTransient
    public static boolean isAllowedType(AlertCodes code, TonerTypes type, FillingTypes filling) {
    	EnumSet<TonerTypes> result = getAllowedTypes(code, filling);
    	return result.contains(type);
    }
    
    
    @XmlTransient
    private static EnumSet<TonerTypes> getAllowedTypes(AlertCodes code, FillingTypes filling) {
    	// This default applies to any code not handled below and to waste cases that do not
    	// qualify. Only TonerTypes.unset is allowed, so isAllowedType is true just for unset.
    	EnumSet<TonerTypes> result = EnumSet.of(TonerTypes.unset);
    	switch (code) {
			case markerDeveloperAlmostEmpty:
			case markerDeveloperEmpty: 
				result = EnumSet.of(TonerTypes.developer);
				break;
			case markerInkAlmostEmpty:
			case markerInkEmpty: 
				result = EnumSet.of(TonerTypes.ink, TonerTypes.inkCartridge, TonerTypes.inkRibbon);
				break;
			case markerOpcLifeAlmostOver:
			case markerOpcLifeOver: 
				result = EnumSet.of(TonerTypes.opc);
				break;
			case markerPrintRibbonAlmostEmpty:
			case markerPrintRibbonEmpty: 
				result = EnumSet.of(TonerTypes.ribbonWax);
				break;
			case markerTonerAlmostEmpty:
			case markerTonerEmpty: 
			case markerTonerCartridgeMissing: 	
				result = EnumSet.of(TonerTypes.toner, TonerTypes.tonerCartridge);
				break;
			case markerWasteInkReceptacleAlmostFull:
			case markerWasteInkReceptacleFull:
			case markerWasteTonerReceptacleAlmostFull:
			case markerWasteTonerReceptacleFull: 
				// Waste receptacle alerts only widen the set when the supply gets filled;
				// otherwise the default stays. For example, markerWasteTonerReceptacleFull with
				// wasteToner and any other filling gives false.
				if (filling == FillingTypes.getsFilled) result = EnumSet.of(TonerTypes.wasteInk, TonerTypes.wasteToner, TonerTypes.wasteWax, TonerTypes.cleanerUnit);
				break;
			case subunitEmpty:
			case subunitAlmostEmpty: 
				// Both empty levels cover consumables that run out (toner, ink and wax ribbon) but
				// not opc or developer.
				result = EnumSet.of(TonerTypes.toner, TonerTypes.tonerCartridge, TonerTypes.ink, TonerTypes.inkCartridge, TonerTypes.inkRibbon, TonerTypes.ribbonWax);
				break;
			case subunitAlmostFull:
			case subunitFull: 
				// Uses the same filling rule as the marker waste alerts, but wastePaper is also
				// accepted here.
				if (filling == FillingTypes.getsFilled) result = EnumSet.of(TonerTypes.wasteInk, TonerTypes.wasteToner, TonerTypes.wasteWax, TonerTypes.wastePaper, TonerTypes.cleanerUnit);
				break;
			case subunitLifeAlmostOver:
			case subunitLifeOver: 
				result = EnumSet.of(TonerTypes.opc, TonerTypes.developer);
				break;
			case other: 
				// other accepts consumables and waste types alike, with no filling check, yet it
				// excludes opc, developer, wastePaper and cleanerUnit.
				result = EnumSet.of(TonerTypes.toner, TonerTypes.tonerCartridge, TonerTypes.ink, TonerTypes.inkCartridge, TonerTypes.inkRibbon, TonerTypes.ribbonWax, TonerTypes.wasteInk, TonerTypes.wasteToner, TonerTypes.wasteWax);
				break;
			default:
				break;
    	}
    	return result;
    }
}
