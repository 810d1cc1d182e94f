/*
 * Holds one program-wide AlertLocationSets in a static field, read and swapped under the class
 * lock.
 */
package components.core.device.alerts;

public class AlertLocations {

    private static AlertLocationSets alertLocationSets = new AlertLocationSets();

    public synchronized static AlertLocationSets getAlertLocationSets() {
        return alertLocationSets;
    }

    /**
     * Callers keeping the old object still see it.
     */
    public synchronized static void setAlertLocationSets(AlertLocationSets alertLocationSets) {
        AlertLocations.alertLocationSets = alertLocationSets;
    }
}
