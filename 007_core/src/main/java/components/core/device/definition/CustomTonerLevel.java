/*
 * JAXB root element describing one toner supply: OID strings for reading its values, fixed value
 * strings, and a wrapped list of level translations.
 */
package components.core.device.definition;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CustomTonerLevel {

    /**
     * Fields prefixed oid hold OID strings, while the other string fields hold values directly;
     * all default to null.
     */
    public String oidTonerLevel;
    public String oidTonerLevelPointer;
    public String oidTonerMaxLevel;
    public String oidTonerSupplyUnit;
    public String oidTonerTyp;
    public String oidTonerColor;
    public String oidTonerDescription;
    public String oidTonerFillingType;
    public String oidTonerColorIndex;
    public String oidTonerSerial;
    
    public String tonerIndex;
    public String tonerDescription;
    public String tonerColor;
    public String tonerColorIndex;
    public String tonerSupplyUnit;
    
    public String tonerMaxLevel;
    public String tonerLevel;

    public String tonerTyp;
    public String tonerFillingType;
    
    public String isColorant;
    
    /**
     * Serialized as a tonerLevelTranslations wrapper with one tonerLevelTranslation element per
     * entry.
     */
    @XmlElementWrapper(name = "tonerLevelTranslations")
    @XmlElement(name = "tonerLevelTranslation")
    public List<TonerLevelTranslation> tonerLevelTranslation;
    
    public CustomTonerLevel()
    {
        // Starting from an empty list keeps the field non-null for objects built here.
        tonerLevelTranslation = new ArrayList<TonerLevelTranslation>();
    }


}
