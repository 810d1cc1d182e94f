/*
 * Converts dates to and from yyyy-MM-dd text for XML binding; null marshals to "", and null or ""
 * unmarshals to null.
 */
package components.base.mapper;

import components.base.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

// Date without time, as yyyy-MM-dd
public class DateAdapter extends XmlAdapter<String, Date> {
    /**
     * Uses the default time zone; any time of day is dropped on marshal, and unmarshal gives
     * midnight of that day.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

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
