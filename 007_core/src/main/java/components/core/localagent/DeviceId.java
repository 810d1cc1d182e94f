package components.core.localagent;

import javax.xml.bind.annotation.XmlRootElement;

/**DeviceId. Representing a Device instance id and its portname.
 **/
@XmlRootElement
public class DeviceId {
    public DeviceId(){}

    public DeviceId(String id, String portN){
        deviceInstanceId = id;
        portName = portN;
    }

    public String deviceInstanceId;
    public String portName;
}
