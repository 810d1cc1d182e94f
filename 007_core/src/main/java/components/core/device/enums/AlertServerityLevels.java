/*
 * Enumerates the alert severity levels. Each pairs an integer code with a separate sortId that
 * ranks relevance, and moreRelevant uses that rank to compare two codes.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum AlertServerityLevels {
	/**
	 * sortId ranks critical 5, warning 4, warningBinaryChangeEvent 3, other 2, unset 1,
	 * unknownServerityLevel 0 and ignoreLevel -1.
	 */
	unknownServerityLevel(-2, 0),
	ignoreLevel(0, -1),
    unset(-1, 1),
    other(1, 2),
    critical(3, 5),
	warning(4, 4),
	warningBinaryChangeEvent(5, 3);
    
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
	
    private AlertServerityLevels(int value, int sortId) {
		this.value = value;
		this.sortId = sortId;
    }

    public static AlertServerityLevels get(int value) {
        for(AlertServerityLevels l:values()) {
            if(l.value == value) return l;
        }
        return unknownServerityLevel; 
    }
    
    /**
     * Compares the ranks of the two codes, and a tie counts as more relevant. For example,
     * moreRelevant(3, 4) and moreRelevant(4, 4) are true, while moreRelevant(5, 3) is false.
     */
    public static boolean moreRelevant(int value1, int value2) {
		int a1 = get(value1).getSortId();
		int a2 = get(value2).getSortId();
		
		return (a1 >= a2);
	}
}
