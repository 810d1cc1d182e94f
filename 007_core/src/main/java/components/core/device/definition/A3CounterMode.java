/*
 * JAXB-mapped settings: two integer attributes, a boolean flag, and the element's text content
 * taken as an OID string.
 */
package components.core.device.definition;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

public class A3CounterMode {
    @XmlAttribute(name = "a3CounterDoubleInt")
    public Integer a3CounterDoubleInt = -99999;
    @XmlAttribute(name = "a3CounterSingleInt")
    public Integer a3CounterSingleInt = -99999;
    @XmlAttribute(name = "forceTotalOids")
    public boolean forceTotalOids = false;
    @XmlValue
    public String oid = "";

}
