/*
 * Lists the ways an alert can be handled, each tied to the integer code stored in
 * AlertHandlingEntry.alertHandlingMethod. With the OBJECT shape, Jackson writes each constant as
 * an object built from its getters rather than as a bare name.
 */
package components.core.device.alerts;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum AlertHandlingMethods {
    ignore(1),
    store(2),
    storeHide(3);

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

    AlertHandlingMethods(int value) {
        this.value = value;
    }

    /**
     * Unknown codes fall back to store, the same value AlertHandlingEntry starts with.
     */
    public static AlertHandlingMethods get(int value) {
        for (AlertHandlingMethods l: AlertHandlingMethods.values()) {
            if (l.value == value) {
              return l;
            }
        }
        return AlertHandlingMethods.store;
    }
}
