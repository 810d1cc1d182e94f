/*
 * Holds one manufacturer's alert location entries, keeps them numbered and sorted, stores them as
 * an XML file named after the manufacturer, and picks the entry that best fits a device alert. The
 * add, replace, sort, save and delete methods lock on the instance, and the static load method
 * locks on the class. Lookups and timestamp updates take no lock. filterId is a 1-based number
 * given on add and reassigned in file order on load. Because add re-sorts by model afterwards, an
 * entry's id need not match its list position.
 */
package components.core.device.alerts;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.base.mapper.XMLMapper;
import components.base.utils.StringUtils;
import components.common.mapper.StoreMapper;
import components.core.device.DeviceAlert;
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
@StoreMapper.Entity()
public class AlertLocationSet extends ReadWriteLockObject {

    public String manufacturer;
    /**
     * Jackson skips this list when it writes JSON.
     */
    @JsonIgnore
    public List<AlertLocationEntry> entries = new ArrayList<>();
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;

    public synchronized void add(AlertLocationEntry entry) {
        // The id is taken before insertion, so the third entry added gets 3. The model sort that
        // follows may move it to another index.
        entry.filterId = entries.size() + 1;
        entries.add(entry);
        sortByModell();
    }

    /**
     * Replaces only the first entry with the same alertCode and keeps it at the same index without
     * re-sorting, then returns the old entry. If no entry has that code, the call falls through to
     * add, which numbers and sorts it, and returns null.
     */
    public synchronized AlertLocationEntry replace(AlertLocationEntry entry) {
        AlertLocationEntry old = getByAlertCode(entry.alertCode);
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
        Collections.sort(entries, new Comparator<AlertLocationEntry>() {
            public int compare(AlertLocationEntry o1, AlertLocationEntry o2) {
                // Returns -1, 0 or 1 by comparing, never by subtracting, so extreme codes cannot
                // overflow the result.
                if (o1.alertCode == o2.alertCode)
                    return 0;
                return o1.alertCode < o2.alertCode ? -1 : 1;
            }
        });
    }

    public synchronized void sortByModell() {
        Collections.sort(entries, new Comparator<AlertLocationEntry>() {
            public int compare(AlertLocationEntry o1, AlertLocationEntry o2) {
                // Compares models ignoring case, so "abc" sorts before "ABD".
                return o1.model.compareToIgnoreCase(o2.model);
            }
        });
    }


    public synchronized void save(String path) throws XMLStreamException, IOException {
        // A manufacturer of "acme" gives path/ACME.xml, so manufacturer must be set before saving.
        String fileName = path + "/" + buildName();
        XMLMapper.toXMLFile(this, fileName);
    }

    public synchronized void delete(String path, IStoreHandler store) {
        String fileName = path + "/" + buildName();
        File f = new File(fileName);
        if (f.exists()) {
            f.delete();
        }
        // A failure while recording the deletion goes to the error handler and is not thrown, and
        // the file removal above stays in effect.
        try {
            if (store != null) {
                store.addDeletedItem(manufacturer, "", "AlertLocationSet", "");
            }
        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
        }
    }

    /**
     * Returns the first match in the current list order, which depends on the last sort.
     */
    public AlertLocationEntry getByAlertCode(int alertCode) {
        for (AlertLocationEntry a : entries) {
            if (a.alertCode == alertCode) {
                return a;
            }
        }
        return null;
    }

    /**
     * Entries without filter text are skipped. Because equalsIgnoreCase returns false for null, a
     * null filter finds nothing.
     */
    public AlertLocationEntry getByFilter(String filter) {
        for (AlertLocationEntry a : entries) {
            if (!StringUtils.isNullOrEmpty(a.filterText)) {
                if (a.filterText.equalsIgnoreCase(filter)) {
                    return a;
                }
            }
        }
        return null;
    }

    public AlertLocationEntry getByDisplayFilter(String filter) {
        for (AlertLocationEntry a : entries) {
            if (!StringUtils.isNullOrEmpty(a.displayFilterText)) {
                if (a.displayFilterText.equalsIgnoreCase(filter)) {
                    return a;
                }
            }
        }
        return null;
    }


    /**
     * The first pass needs the same alertCode and location. A group index of 0 on the entry, or an
     * empty model on either side, matches anything. An entry with no filter text matches at once.
     * Otherwise the alert description is tested against filterText, then the display text against
     * displayFilterText, by regex when isRegex is set and by case-insensitive substring otherwise.
     * For example, code 12 at location 3 with the description "Paper jam tray 2" matches an entry
     * for code 12, location 3, with filter "jam".
     */
    public AlertLocationEntry getByAlert(DeviceAlert alert, String model) {
        //Most specific option. alertCode, device model, alert group, filter or description and the correct location
        for (AlertLocationEntry a : entries) {
            if (alert.alertCode == a.alertCode &&
                    (a.alertLocation == alert.alertLocation
                            && (a.alertGroupIndex == 0 || alert.alertGroupIndex == a.alertGroupIndex)
                            && (StringUtils.isNullOrEmpty(a.model) || StringUtils.isNullOrEmpty(model) || model.equalsIgnoreCase(a.model)))) {
                if (StringUtils.isNullOrEmpty(a.filterText) && StringUtils.isNullOrEmpty(a.displayFilterText)) {
                    return a;
                } else {
                    if (!StringUtils.isNullOrEmpty(alert.alertDescription) && !StringUtils.isNullOrEmpty(a.filterText)) {
                        if (a.isRegex) {
                            if (AlertFilterSet.matchesRegex(alert.alertDescription, a.filterText)) {
                                return a;
                            }
                        } else {
                            if (alert.alertDescription.toLowerCase().contains(a.filterText.toLowerCase())) {
                                return a;
                            }
                        }
                    }
                    if (!StringUtils.isNullOrEmpty(alert.displayText) && !StringUtils.isNullOrEmpty(a.displayFilterText)) {
                        if (a.isRegex) {
                            if (AlertFilterSet.matchesRegex(alert.displayText, a.displayFilterText)) {
                                return a;
                            }
                        } else {
                            if (alert.displayText.toLowerCase().contains(a.displayFilterText.toLowerCase())) {
                                return a;
                            }
                        }
                    }
                }
            }
        }
        // This fallback pass runs only when no entry matched the code. Entries with alertCode 0
        // then act as catch-alls and need a description or display-text substring match. Here
        // isRegex is not consulted.
        for (AlertLocationEntry a : entries) {
            if (a.alertCode == 0 &&
                    (a.alertLocation == alert.alertLocation
                            && (a.alertGroupIndex == 0 || alert.alertGroupIndex == a.alertGroupIndex)
                            && (StringUtils.isNullOrEmpty(a.model) || StringUtils.isNullOrEmpty(model) || model.equalsIgnoreCase(a.model)))) {
                if (!StringUtils.isNullOrEmpty(alert.alertDescription) && !StringUtils.isNullOrEmpty(a.filterText)) {
                    if (alert.alertDescription.toLowerCase().contains(a.filterText.toLowerCase())) {
                        return a;
                    }
                }
                if (!StringUtils.isNullOrEmpty(alert.displayText) && !StringUtils.isNullOrEmpty(a.displayFilterText)) {
                    if (alert.displayText.toLowerCase().contains(a.displayFilterText.toLowerCase())) {
                        return a;
                    }
                }
            }
        }
        return null;
    }

    private String buildName() {
        return manufacturer.toUpperCase() + ".xml";
    }

    /**
     * Returns null when nothing exists at path. With NOFOLLOW_LINKS a symbolic link counts as
     * present even if its target is missing.
     */
    public synchronized static AlertLocationSet load(String path) throws XMLStreamException, IOException {
        if (Files.exists(Paths.get(path, ""), LinkOption.NOFOLLOW_LINKS)) {
            AlertLocationSet set = XMLMapper.fromXMLFile(path, AlertLocationSet.class);
            if (set != null) {
                // Renumbers from 1 in the order the entries were read, so ids match the order of
                // the loaded file.
                int i = 1;
                for (AlertLocationEntry a : set.entries) {
                    a.filterId = i++;
                }
            }
            return set;
        } else {
            return null;
        }
    }

    public void updateTimestamp() {
        recordTimestamp = new Timestamp(new Date().getTime());
    }

    public void updateMaxTimestamp(Timestamp timestamp) {
        // Keeps the later of the two times, and a null current value always takes the given one.
        if (recordTimestamp == null || recordTimestamp.before(timestamp))
            recordTimestamp = timestamp;
    }
}
