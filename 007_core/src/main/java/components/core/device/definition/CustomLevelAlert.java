/*
 * JAXB root element pairing alert match text with empty and low alert codes and two supply
 * indexes.
 */
package components.core.device.definition;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CustomLevelAlert {
    
    public String alertMatchText;
    public int alertCodeEmpty;
    public int alertCodeLow;
    public int deviceSupplyIndex;
    public int alertSupplyIndex;
    
    
    /**
     * No-argument constructor JAXB needs to create instances.
     */
    public CustomLevelAlert()
    {
        
    }
    
}
