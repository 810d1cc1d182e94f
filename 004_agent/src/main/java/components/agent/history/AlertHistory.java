/*
 * An alert record extending DeviceAlert with plain string fields describing a device, marked for
 * XML binding and for the store mapper.
 */
package components.agent.history;

import components.common.mapper.StoreMapper;
import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@StoreMapper.Entity
public class AlertHistory extends DeviceAlert {

    private static final long serialVersionUID = 1L;

    /**
     * JAXB needs a no-argument constructor to build instances when unmarshalling; this one passes
     * a null parent.
     */
    private AlertHistory() {
        this(null);
    }

    public AlertHistory(NetworkDevice parent) {
        super(parent);
    }

    /**
     * Public string fields, left null until assigned.
     */
    public String name;
    public String hostName;
    public String ipAddress;
    public String manufacturer;
    public String model;
    public String location;
    public String group;
    public String serialNo;
    public String serviceId;
    public String inventoryNo;
    public String costCentre;

}
