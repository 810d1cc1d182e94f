/*
 * Exposes an alert handler's two replaceable collections, the alert filter sets and the alert
 * handling sets, each read and written as a whole.
 */
package components.core.interfaces;

import components.core.device.alerts.AlertFilterSets;
import components.core.device.alerts.AlertHandlingSets;

public interface IAlertHandler {

    public AlertFilterSets getAlertFilterSets();

    public void setAlertFilterSets(AlertFilterSets aAlertFilterSets);

    public AlertHandlingSets getAlertHandlingSets();

    public void setAlertHandlingSets(AlertHandlingSets aAlertHandlingSets);
    
    
}
