/*
 * Lists the ways an alert's location index can be handled, each tied to an integer code, with a
 * display name translated by the current thread's enum localizer.
 */
package components.core.device.alerts;

import components.core.locale.ThreadLocalizer;

public enum AlertLocationMethods {
    ignore(1),
    allowFoundIndex(2),
    useAlertIndex(3),
    setIndex(4);

    private int value;

    public int getValue() {
        return value;
    }
    public String getName() {
        return name();
    }
    public String getDisplayValue() {
        return ThreadLocalizer.getEnumLocalizer().translate(this);
    }

    AlertLocationMethods(int value) {
        this.value = value;
    }

    /**
     * Searches the constants for the code; anything outside 1 to 4 gives ignore rather than null.
     */
    public static AlertLocationMethods get(int value) {
        for (AlertLocationMethods l: AlertLocationMethods.values()) {
            if (l.value == value) {
              return l;
            }
        }
        return AlertLocationMethods.ignore;
    }
}
