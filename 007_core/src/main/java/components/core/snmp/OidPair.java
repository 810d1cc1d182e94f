/*
 * Carries one SNMP variable as a JAXB-bound bean: an identifier, its number, a type, a value, and
 * optional tag and real-value strings. Each longer constructor sets one more field than the
 * previous one and leaves the rest null.
 */
package components.core.snmp;

import components.common.mapper.StringAdapter;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
public class OidPair {
    public String oid;
    /**
     * Excluded from XML binding, so this field stays null after unmarshalling and does not survive
     * a marshal/unmarshal round trip.
     */
    @XmlTransient
    public String oidNumber;
    public String type;
    /**
     * The value is converted through StringAdapter in both directions when mapped to and from XML.
     */
    @XmlJavaTypeAdapter(StringAdapter.class)
    public String value;
    public String tagString;
    public String realValue;

    public OidPair(String oid, String oidNumber, String value) {
        this.oid = oid;
        this.oidNumber = oidNumber;
        this.value = value;
    }

    public OidPair(String oid, String oidNumber, String type, String value) {
        this.oid = oid;
        this.oidNumber = oidNumber;
        this.value = value;
        this.type = type;
    }

    public OidPair(String oid, String oidNumber, String type, String value, String tagString) {
        this.oid = oid;
        this.oidNumber = oidNumber;
        this.value = value;
        this.type = type;
        this.tagString = tagString;
    }

    public OidPair(String oid, String oidNumber, String type, String value, String tagString, String realValue) {
        this.oid = oid;
        this.oidNumber = oidNumber;
        this.value = value;
        this.type = type;
        this.tagString = tagString;
        this.realValue = realValue;
    }

    /**
     * JAXB needs this no-argument constructor to create instances before it sets the public
     * fields.
     */
    public OidPair() {

    }
}
