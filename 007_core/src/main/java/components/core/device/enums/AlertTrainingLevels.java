/*
 * Enumerates the training levels for alerts. Each pairs an integer code with a sortId rank, and
 * moreRelevant uses that rank to compare two codes.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum AlertTrainingLevels {
	/**
	 * Ranks run fieldService 8, management 7, trained 6, untrained 5, other 4, unknown 3,
	 * noInterventionRequired 2, unset 1, unknownTrainingLevel 0 and ignoreLevel -1. So the ranking
	 * order differs from the code order.
	 */
	unknownTrainingLevel(-2, 0),
	ignoreLevel(0, -1),
    unset(-1, 1),
	other(1, 4),
	unknown(2, 3),
	untrained(3, 5),
	trained(4, 6),
	fieldService(5, 8),
	management(6, 7),
	noInterventionRequired(7, 2);

    private int value;
	private int sortId;
    
    public int getValue() {
        return value;
    }

    public int getSortId() {
        return sortId;
    }

    public String getName() {
        return this.name();
    }
    
    public String getDisplayValue() {
        return ThreadLocalizer.getEnumLocalizer().translate(this);
	}
	
    private AlertTrainingLevels(int value, int sortId) {
		this.value = value;
		this.sortId = sortId;
    }

    public static AlertTrainingLevels get(int value) {
        for(AlertTrainingLevels l:values()) {
            if(l.value == value) return l;
        }
        return unknownTrainingLevel; 
    }
    
    /**
     * Unknown codes rank 0. For example, moreRelevant(5, 6) is true because 8 >= 7, and
     * moreRelevant(7, 99) is true because 2 >= 0.
     */
    public static boolean moreRelevant(int value1, int value2) {
		int a1 = get(value1).getSortId();
		int a2 = get(value2).getSortId();
		
		return (a1 >= a2);
	}
}
