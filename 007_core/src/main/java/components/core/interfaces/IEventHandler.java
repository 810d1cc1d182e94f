/*
 * Declares the contract for recording device events: marking an event reviewed, suppressed toner
 * orders and changes, inconsistent toner level jumps, and devices that are added, deleted,
 * revalidated or not accessible. Every method declares a checked Exception, so callers must handle
 * or pass on failures.
 */
package components.core.interfaces;

import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.events.DeviceEvent;

import java.sql.Timestamp;

public interface IEventHandler {
    void setReviewedState(DeviceEvent event, boolean reviewed) throws Exception;
    /**
     * The suppressed variants take long levels plus a warning flag, while the inconsistent-level
     * variants below take int levels and no flag, so callers must match each signature's number
     * types.
     */
    void addOrderSuppressed(NetworkDevice device, Toner toner, TonerLevel level, 
                           PrintCounter counter, long oldLevel, long newLevel, 
                           long daysLeft, boolean warning) throws Exception;
    void addChangeSuppressed(NetworkDevice device, Toner toner, TonerLevel level, 
                            PrintCounter counter, long oldLevel, long newLevel, 
                            long daysLeft, boolean warning) throws Exception;
    void addInconsistentLevelDown(NetworkDevice device, Toner toner, TonerLevel level, 
                                 PrintCounter counter, int oldLevel, int newLevel, 
                                 long daysLeft) throws Exception;
    void addInconsistentLevelUp(NetworkDevice device, Toner toner, TonerLevel level, 
                               PrintCounter counter, int oldLevel, int newLevel, 
                               long daysLeft) throws Exception;
    void addDeviceAdded(NetworkDevice device) throws Exception;
    void addDeviceDeleted(NetworkDevice device) throws Exception;
    /**
     * The old serial number and model are passed as strings next to the new ones, separately from
     * the old device object.
     */
    void addDeviceValidation(NetworkDevice oldDevice, String oldSN, String newSN, 
                            String oldModel, String newModel) throws Exception;
    /**
     * lastSeen is a java.sql.Timestamp rather than a java.util.Date.
     */
    void addDeviceNotAccessible(NetworkDevice device, Timestamp lastSeen) throws Exception;
}
