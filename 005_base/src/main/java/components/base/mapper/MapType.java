/*
 * JAXB wrapper that writes a map as a list, each item marshalled as an "entry" element.
 */
package components.base.mapper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * generic class for marshalling a map
 * 
 */
public class MapType {
    public MapType() {
        super();
    }

    @XmlElement(name = "entry")
    public List<MapEntry> entryList = new ArrayList<MapEntry>();

}
