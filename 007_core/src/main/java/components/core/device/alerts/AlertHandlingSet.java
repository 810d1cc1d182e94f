/*
 * Holds a named set of alert handling entries, kept in ascending alertCode order and stored as one
 * XML file per set. add and replace change the list under the object monitor. save writes to a
 * file name built from setId and setName. delete removes the file under either the current or the
 * older naming form, then records the deletion by setId. load reads a set back, and
 * recordTimestamp tracks the newest change time.
 */
package components.core.device.alerts;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.base.mapper.XMLMapper;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectPropertyChange;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IStoreHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
@StoreMapper.Entity
public class AlertHandlingSet extends ReadWriteLockObject {

    /**
     * Compared with "0" when file names are built, so it must be non-null before save or delete;
     * it is also the key recorded on deletion.
     */
    public String setId;
    @ObjectPropertyChange
    public String setName;
    public boolean isPublic = true;
    @ObjectPropertyChange
    public boolean isDefault = false;
    public int version = 2;

    @JsonIgnore
    public List<AlertHandlingEntry> entries = new ArrayList<>();
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;

    public AlertHandlingSet() {
    }

    public synchronized void add(AlertHandlingEntry entry) {
        // Every insert resorts the whole list, which keeps it in ascending alertCode order.
        entries.add(entry);
        sortByAlertCode();
    }

    /**
     * Puts the entry in place of the first one with the same alertCode and returns the old one,
     * with no resort because the code is unchanged. Otherwise it adds the entry and returns null.
     */
    public synchronized AlertHandlingEntry replace(AlertHandlingEntry entry) {
        AlertHandlingEntry old = getByAlertCode(entry.alertCode);

        if (old != null) {
            int idx = entries.indexOf(old);
            entries.remove(idx);
            entries.add(idx, entry);
            return old;
        } else {
            add(entry);
            return null;
        }
    }

    public synchronized void sortByAlertCode() {
        Collections.sort(entries, new Comparator<AlertHandlingEntry>() {
            @Override
            public int compare(AlertHandlingEntry o1, AlertHandlingEntry o2) {
                if (o1.alertCode == o2.alertCode) {
                    return 0;
                } else {
                    return o1.alertCode < o2.alertCode ? -1 : 1;
                }
            }
        });
    }

    public synchronized void save(String path) throws XMLStreamException, IOException {
        String fileName = path + "/" + buildName();
        XMLMapper.toXMLFile(this, fileName);
    }

    /**
     * Tries the current file name first and falls back to the older id-prefixed name only when
     * that file is missing. The store is told of the deletion even if no file existed.
     */
    public synchronized void delete(String path, IStoreHandler store) {
        String fileName = path + "/" + buildName();
        File f = new File(fileName);
        if (f.exists()) {
            f.delete();
        } else {
            fileName = path + "/" + buildNameOld();
            f = new File(fileName);
            if (f.exists()) {
                f.delete();
            }
        }
        try {
            if (store != null) {
                store.addDeletedItem(setId, "", "AlertHandlingSet", "");
            }
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
        }
    }

    public AlertHandlingEntry getByAlertCode(int alertCode) {
        for (AlertHandlingEntry a: entries) {
            if (a.alertCode == alertCode) {
                return a;
            }
        }

        return null;
    }

    private String buildName() {
        // Spaces become underscores and the name is lower-cased. For example, setId "7" with
        // setName "Night Shift" gives "night_shift.xml", while setId "0" adds a prefix and gives
        // "000_night_shift.xml".
        if (setId.equals("0")) {
            return String.format("%s_%s.xml", "000", setName.replaceAll(" ", "_").toLowerCase());
        } else {
            return String.format("%s.xml", setName.replaceAll(" ", "_").toLowerCase());
        }
    }
    /**
     * Older scheme that prefixes each set with its id, e.g. "7_night_shift.xml"; for setId "0" it
     * gives the same name as buildName.
     */
    private String buildNameOld() {
        if (setId.equals("0")) {
            return String.format("%s_%s.xml", "000", setName.replaceAll(" ", "_").toLowerCase());
        } else {
            return String.format("%s_%s.xml", setId, setName.replaceAll(" ", "_").toLowerCase());
        }
    }

    /**
     * Returns null when the path does not exist; unlike the filter set, parse errors here reach
     * the caller.
     */
    public static synchronized AlertHandlingSet load(String path) throws XMLStreamException, IOException {
        if (Files.exists(Paths.get(path, ""), LinkOption.NOFOLLOW_LINKS)) {
            return XMLMapper.fromXMLFile(path, AlertHandlingSet.class);
        } else {
            return null;
        }
    }

    public void updateTimestamp() {
        recordTimestamp = new Timestamp(new Date().getTime());
    }

    public void updateMaxTimestamp(Timestamp timestamp) {
        // Keeps the later of the stored and given timestamps; a null stored value is replaced.
        if (recordTimestamp == null || recordTimestamp.before(timestamp)) {
            recordTimestamp = timestamp;
        }
    }
}
