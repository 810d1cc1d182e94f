/*
 * Maps each recipient group to an integer code and looks a group up by its code; Jackson writes
 * each constant as a JSON object of its getter values.
 */
package components.core.contacts;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum RecipientGroups {
    all(-2),
    suppliersManagers(0),
    suppliers(1),
    managers(2),
    ;

    private int value;

    public int getValue() {
        return this.value;
    }

    public String getName()
    {
        return this.name();
    }

    RecipientGroups(int value) {
        this.value = value;
    }

    public static RecipientGroups get(int value) {
        for (RecipientGroups l : values()) {
            if (l.value == value) {
                return l;
            }
        }
        // Reached when no constant has the code, e.g. get(3) or get(-1), so callers get null.
        return null;
    }
}
