/*
 * Converts between a list of string key/value entries and a map of keys to timestamps, as a JAXB
 * adapter. Both directions use one shared date pattern. A null timestamp is written as an empty
 * string, and an empty or null string is read back as null.
 */
package components.core.thinagent;

import components.base.mapper.MapEntry;
import components.base.mapper.MapType;
import components.base.utils.StringUtils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class SyncTimesMapAdapter extends XmlAdapter<MapType, Map<String, Timestamp>> {
    /**
     * The four S letters write milliseconds padded to four digits, so 123 ms becomes 0123.
     * Anything finer than a millisecond is lost on the way out.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS");

    @Override
    public HashMap<String, Timestamp> unmarshal(MapType map) throws Exception {
        HashMap<String, Timestamp> targetMap = new HashMap<String, Timestamp>();

        for (MapEntry entry : map.entryList) {
            Timestamp value = null;
            if (!StringUtils.isNullOrEmpty(entry.value)) {
                // Text that does not match the pattern makes parse throw, which aborts the whole
                // unmarshal rather than skipping that entry.
                value = new Timestamp(dateFormat.parse(entry.value).getTime());
            }
            targetMap.put(entry.key, value);
        }

        return targetMap;
    }

    @Override
    public MapType marshal(Map<String, Timestamp> map) throws Exception {
        MapType targetMap = new MapType();

        for (Map.Entry<String, Timestamp> entry : map.entrySet()) {
            String value = "";
            if (entry.getValue() != null) {
                value = dateFormat.format(entry.getValue());
            }

            MapEntry mapEntry = new MapEntry(entry.getKey(), value);
            targetMap.entryList.add(mapEntry);
        }

        return targetMap;
    }
}
