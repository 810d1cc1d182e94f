/*
 * Holds one alert filter rule: the alert code and model it applies to, the text to match and
 * whether that text is a regular expression, and a filter method code that defaults to notify (4).
 */
package components.core.device.alerts;

import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectPropertyChange;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@StoreMapper.Entity
public class AlertFilterEntry {

    /**
     * Marked XmlTransient, so the id is left out when the entry is bound to XML.
     */
    public @XmlTransient int filterId;
    @ObjectPropertyChange
    public int alertCode = 0;
    @ObjectPropertyChange
    public String model = "";
    @ObjectPropertyChange
    public String filterText = "";
    @ObjectPropertyChange
    public String displayFilterText = "";
    @ObjectPropertyChange
    public int filterMethod = AlertFilterMethods.notify.getValue();
    @ObjectPropertyChange
    public boolean isRegex = false;

}
