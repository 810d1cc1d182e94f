/*
 * Converts dates to and from yyyy-MM-dd HH:mm:ss text for XML binding; null marshals to "", and
 * null or "" unmarshals to null.
 */
package components.base.mapper;

import components.base.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

// Date and time, as yyyy-MM-dd HH:mm:ss
public class DateTimeAdapter extends XmlAdapter<String, Date> {
    /**
     * HH is the 24-hour clock; milliseconds are dropped, and the default time zone is used both
     * ways.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public String marshal(Date v) throws Exception {
        if (v == null) {
            return "";
        }
        return dateFormat.format(v);
    }

    @Override
    public Date unmarshal(String v) throws Exception {
        if (StringUtils.isNullOrEmpty(v)) {
            return null;
        }
        return dateFormat.parse(v);
    }
}
