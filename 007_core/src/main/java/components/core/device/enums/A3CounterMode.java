/*
 * Enumerates the A3 counter modes, each carrying an integer code and a localized display name.
 */
package components.core.device.enums;

import components.core.locale.ThreadLocalizer;

public enum A3CounterMode {
	unknown(0),
	singleCount(1),
	doubleCount(2);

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

	private A3CounterMode(int value) {
		this.value = value;
	}

	/**
	 * Linear scan by code. Any code without a match, such as 5, yields unknown, and so does 0.
	 */
	public static A3CounterMode get(int value) {
        for(A3CounterMode l:values()) {
            if(l.value == value) return l;
        }
        return unknown; 
    }
}
