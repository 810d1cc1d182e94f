/*
 * Declares the notification contract: loading and holding order runs and clearings, running
 * counter and contingent clearings, checking global and per-device contingents, and building
 * toner, supplies, counter, contingent, alert and tray notifications, plus manual tickets and MIB
 * walks. It also exposes the clearings and contingent counters and loads renderer templates by
 * language, category and render type.
 */
package components.core.interfaces;

import components.common.templates.FieldRenderer;
import components.common.tplRenderer.RenderType;
import components.core.device.CounterClearing;
import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.list.ClearingList;
import components.core.device.list.OrderRunList;
import components.core.device.tickets.ManualTicket;
import components.core.events.DeviceEvent;

import java.util.Map;

import javax.xml.stream.XMLStreamException;

public interface INotificationHandler {
    OrderRunList getOrderRuns();
    void setOrderRuns(OrderRunList orderRuns);
    
    void loadClearings() throws Exception;
    void loadOrderRuns() throws Exception;
    
    void notifyNewDevice(NetworkDevice device);
    void notifyEvent(DeviceEvent event, NetworkDevice device, Toner toner);
    
    void runCounterClearing();
    void runContingentClearing();
    /**
     * Takes a CounterClearing as the period for the global contingent calculation.
     */
    void calculateGlobalContingentClearingCounters(CounterClearing period) throws Exception;
    void checkGlobalContingents() throws Exception;
    void checkDeviceContingent(NetworkDevice device) throws Exception;
    
    /**
     * Order-run steps take a reset flag and the toner order and tray builders take a processed
     * flag, each returning a boolean, whereas buildSuppliesLevelNotifications takes processed but
     * returns nothing.
     */
    boolean runTonerOrderRun(boolean reset) throws Exception;
    boolean buildTonerOrderNotifications(boolean processed) throws Exception;
    boolean buildTonerOrderedNotification(boolean processed) throws Exception;
    boolean clearFinishedOrderRuns(boolean reset) throws Exception;
    
    void buildTonerChangeRequest();
    void buildTonerChangeNotification() throws Exception;
    void buildSuppliesLevelNotifications(boolean processed) throws Exception;
    void buildCounterClearingNotifications();
    void buildCounterNotifications() throws Exception;
    void buildContingentNotifications();
    void buildContingentClearingNotifications();
    void buildContingentWarnings();
    // Build Notifications for Alerts
    void buildAlertTicket(NetworkDevice device, DeviceAlert alert) throws Exception;
    void buildAlertNotifications();
    boolean buildTrayLevelNotifications(boolean processed);
    
    void sendManualTicket(ManualTicket manualTicket) throws Exception;
    /**
     * The OID, scheme and hostname are all passed as plain strings.
     */
    void sendMibWalk(String oid, String scheme, String hostname) throws Exception;
    ClearingList getClearings();
    PrintCounter getSystemContingentCounter();
    /**
     * Group contingent counters are keyed by String, with one PrintCounter per key.
     */
    Map<String, PrintCounter> getGroupContingentCounters();
    /**
     * Lists XMLStreamException next to Exception, which already covers it, marking XML stream
     * reading as a named failure source.
     */
    FieldRenderer loadRendererTemplate(String language, String category, RenderType type) throws XMLStreamException, Exception;
}
