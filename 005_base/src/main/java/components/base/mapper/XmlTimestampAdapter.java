/*
 * Converts timestamps to and from xsd:dateTime text for XML binding; null marshals to "", and null
 * or "" unmarshals to null.
 */
package components.base.mapper;

import components.base.utils.StringUtils;

import java.sql.Timestamp;
import java.util.Calendar;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.annotation.adapters.XmlAdapter;

// Timestamp as xsd:dateTime (ISO 8601), the form the local agents exchange
public class XmlTimestampAdapter extends XmlAdapter<String, Timestamp> {

    @Override
    public String marshal(Timestamp v) throws Exception {
        if (v == null) {
            return "";
        }
        // Calendar takes the default time zone, so the text carries the local offset; only
        // milliseconds are kept, and any finer nanoseconds are lost.
        Calendar cal = Calendar.getInstance();
        cal.setTime(v);
        return DatatypeConverter.printDateTime(cal);
    }

    @Override
    public Timestamp unmarshal(String v) throws Exception {
        if (StringUtils.isNullOrEmpty(v)) {
            return null;
        }
        // The offset in the text is taken into account, so the same instant comes back whatever
        // zone wrote it.
        return new Timestamp(DatatypeConverter.parseDateTime(v).getTimeInMillis());
    }
}
