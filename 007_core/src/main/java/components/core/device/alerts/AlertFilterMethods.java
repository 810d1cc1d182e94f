/*
 * Lists the actions an alert filter can take, each tied to the integer code stored in
 * AlertFilterEntry.filterMethod, with a display name translated by the current thread's enum
 * localizer.
 */
package components.core.device.alerts;

import components.core.locale.ThreadLocalizer;

public enum AlertFilterMethods {
    ignore(1),
    store(2),
    storeHide(3),
    notify(4);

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

    AlertFilterMethods(int value) {
        this.value = value;
    }

    /**
     * Finds the constant by linear search; any code outside 1 to 4, such as 0, gives ignore rather
     * than null.
     */
    public static AlertFilterMethods get(int value) {
        for (AlertFilterMethods l: AlertFilterMethods.values()) {
            if (l.value == value) {
              return l;
            }
        }
        return AlertFilterMethods.ignore;
    }
}
