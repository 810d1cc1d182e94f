/*
 * Enumerates the alert groups, each with an integer code and a localized display name, and maps
 * incoming codes back to constants.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum AlertGroups {
	/**
	 * get falls back to unknownGroup, and unset holds -1. Codes 2 and 19 to 29 have no constant.
	 */
	unknownGroup(-2),
	unset(-1),
    other(1),
    hostResourcesMIBStorageTable(3),
    hostResourcesMIBDeviceTable(4),
    generalPrinter(5),
    cover(6),
    localization(7),
    input(8),
    output(9),
    marker(10),
    markerSupplies(11),
    markerColorant(12),
    mediaPath(13),
    channel(14),
    interpreter(15),
    consoleDisplayBuffer(16),
    consoleLights(17),
    alert(18),
    
    finDevice(30),
    finSupply(31),
    finSupplyMediaInput(32),
    finAttribute(33);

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
	
    private AlertGroups(int value) {
        this.value = value;
    }

    /**
     * Linear scan in declaration order. An unmatched code such as 2 returns unknownGroup.
     */
    public static AlertGroups get(int value) {
        for(AlertGroups l:values()) {
            if(l.value == value) return l;
        }
        return unknownGroup; 
    }
}
