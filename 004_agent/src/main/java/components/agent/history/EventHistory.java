/*
 * Extends a device event with customer, group and address fields, and adds read-only XML elements
 * that turn the inherited numeric event level and type into display text.
 */
package components.agent.history;

import components.common.events.FleetEventLevel;
import components.common.events.FleetEventTypes;
import components.core.events.DeviceEvent;

import javax.xml.bind.annotation.XmlElement;

public class EventHistory extends DeviceEvent {

    public String customerNo;
    public String customerName;
    public String group;

    public String address1;
    public String address2;

    public EventHistory(String agentId) {
        super(agentId);
    }

    protected EventHistory() {
        super();
    }

    /**
     * These are annotated methods rather than stored fields, so each description is looked up
     * again from eventLevel or eventType every time the object is serialized.
     */
    @XmlElement(name = "eventLevelDesc")
    public String eventLevelDesc() {
        return FleetEventLevel.get(eventLevel).getDisplayValue();
    }

    @XmlElement(name = "eventTypeDesc")
    public String eventTypeDesc() {
        return FleetEventTypes.get(eventType).getDisplayValue();
    }

}
