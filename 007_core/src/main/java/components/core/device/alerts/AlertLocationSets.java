/*
 * Keeps AlertLocationSet entries, finds them by manufacturer name ignoring case, and removes by
 * name through that lookup; each method locks on the list instance.
 */
package components.core.device.alerts;

import components.base.locking.ReadWriteLockList;

public class AlertLocationSets extends ReadWriteLockList<AlertLocationSet> {

    public synchronized AlertLocationSet get(String manufacturer) {
        for (AlertLocationSet t : this) {
            // Both sides are uppercased, so "abc" matches "ABC"; the first match in list order
            // wins.
            if (t.manufacturer.toUpperCase().equals(manufacturer.toUpperCase()))
                return t;
        }
        return null;
    }

    public synchronized void remove(String manufacturer) {
        AlertLocationSet g = get(manufacturer);
        if (g != null)
            remove(g);
    }

    public synchronized boolean addSet(AlertLocationSet set) {
        return super.add(set);
    }

    public synchronized void addSet(int idx, AlertLocationSet set) {
        super.add(idx, set);
    }
}
