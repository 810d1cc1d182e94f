/*
 * Converts between lexical XML date/time strings and XMLGregorianCalendar objects.
 */
package components.base.mapper;

import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * handle xml calendar parsing/marshalling
 * 
 */
public class XMLGregorianCalendarAdapter extends XmlAdapter<String, XMLGregorianCalendar> {
    @Override
    public XMLGregorianCalendar unmarshal(String v) throws Exception {
        // A new DatatypeFactory is created on each call; malformed text makes this call throw.
        XMLGregorianCalendar result = DatatypeFactory.newInstance().newXMLGregorianCalendar(v);
        return result;
    }

    @Override
    public String marshal(XMLGregorianCalendar v) throws Exception {
        // normalize shifts a value with an offset to UTC first, so 10:00+02:00 is written as
        // 08:00Z.
        return v.normalize().toXMLFormat();
    }
}
