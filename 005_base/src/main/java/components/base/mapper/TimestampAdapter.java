/*
 * Converts Timestamps to and from text in the pattern yyyy-MM-dd HH:mm:ss.SSSS. A null value
 * marshals to an empty string, and null or empty text unmarshals to null.
 */
package components.base.mapper;

import components.base.utils.StringUtils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class TimestampAdapter extends XmlAdapter<String, Timestamp> {
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS");

    @Override
    public String marshal(Timestamp v) throws Exception {
        if (v == null) {
            return "";
        }
        return dateFormat.format(v);
    }

    @Override
    public Timestamp unmarshal(String v) throws Exception {
        if (StringUtils.isNullOrEmpty(v)) {
            return null;
        }
        // Only millisecond precision survives, because parsing goes through a Date and getTime.
        return new Timestamp(dateFormat.parse(v).getTime());

    }
}
