/*
 * Holds the alert filters for one manufacturer and stores them as one XML file named after that
 * manufacturer. add and replace change the entry list under the object monitor. add gives each new
 * entry a sequential filterId and then resorts the list by model. load rebuilds a set from XML and
 * renumbers filterIds from 1 in file order. getByAlert picks the filter for a device alert, trying
 * entries with the alert's code first and then catch-all entries with code 0, while
 * recordTimestamp tracks the newest change time.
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
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
@StoreMapper.Entity
public class AlertFilterSet extends ReadWriteLockObject {

    /**
     * Key of the set: its upper-cased value names the XML file and identifies the set when a
     * deletion is recorded, so it must be non-null before save or delete.
     */
    public String manufacturer;

    /**
     * Kept out of JSON. Lookups scan this list in order and return the first match, so the sort
     * order decides which of several matching entries wins.
     */
    @JsonIgnore
    public List<AlertFilterEntry> entries = new ArrayList<>();
    /**
     * Newest change time, converted for XML by TimestampAdapter; it stays null until
     * updateTimestamp or updateMaxTimestamp sets it.
     */
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;

    public AlertFilterSet() {
    }

    public synchronized void add(AlertFilterEntry entry) {
        // The id is the list size before insertion plus one, e.g. 1 for an empty set. The sort by
        // model that follows may move the entry, so ids need not equal list positions.
        entry.filterId = entries.size() + 1;
        entries.add(entry);
        sortByModell();
    }

    /**
     * Puts the entry at the position of the first one with the same alertCode and returns the
     * entry it replaced. With no such entry it falls through to add and returns null, so callers
     * can tell an insert from an update.
     */
    public synchronized AlertFilterEntry replace(AlertFilterEntry entry) {
        AlertFilterEntry old = getByAlertCode(entry.alertCode);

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

    /**
     * Orders entries by alertCode, ascending; Collections.sort is stable, so entries with equal
     * codes keep their relative order.
     */
    public synchronized void sortByAlertCode() {
        Collections.sort(entries, new Comparator<AlertFilterEntry>() {
            @Override
            public int compare(AlertFilterEntry o1, AlertFilterEntry o2) {
                if (o1.alertCode == o2.alertCode) {
                    return 0;
                } else {
                    return o1.alertCode < o2.alertCode ? -1 : 1;
                }
            }
        });
    }

    /**
     * Orders entries by model ignoring case, e.g. "abc" before "B"; the sort is stable, so entries
     * of one model keep their current order.
     */
    public synchronized void sortByModell() {
        Collections.sort(entries, new Comparator<AlertFilterEntry>() {
            @Override
            public int compare(AlertFilterEntry o1, AlertFilterEntry o2) {
                return o1.model.compareToIgnoreCase(o2.model);
            }
        });
    }

    /**
     * Writes to path/<MANUFACTURER>.xml, overwriting any earlier file for the same manufacturer.
     */
    public synchronized void save(String path) throws XMLStreamException, IOException {
        String fileName = path + "/" + buildName();
        XMLMapper.toXMLFile(this, fileName);
    }

    /**
     * Removes the file if present, then records the deletion in the store under the manufacturer.
     * Store errors go to AgentErrorHandler instead of being thrown, and a null store skips the
     * recording.
     */
    public synchronized void delete(String path, IStoreHandler store) {
        String fileName = path + "/" + buildName();
        File f = new File(fileName);
        if (f.exists()) {
            f.delete();
        }
        try {
            if (store != null) {
                store.addDeletedItem(manufacturer, "", "AlertFilterSet", "");
            }
        } catch (Exception e) {
            AgentErrorHandler.handleException(e);
        }
    }

    public AlertFilterEntry getByAlertCode(int alertCode) {
        for (AlertFilterEntry a: entries) {
            if (a.alertCode == alertCode) {
                return a;
            }
        }

        return null;
    }

    /**
     * Exact match on filterText, ignoring case. Entries with null or empty text are skipped, so a
     * null or empty argument finds nothing.
     */
    public AlertFilterEntry getByFilter(String filter) {
        for (AlertFilterEntry a: entries) {
            if (!StringUtils.isNullOrEmpty(a.filterText) && a.filterText.equalsIgnoreCase(filter)) {
                return a;
            }
        }

        return null;
    }

    /**
     * Same lookup as getByFilter, but on displayFilterText.
     */
    public AlertFilterEntry getByDisplayFilter(String filter) {
        for (AlertFilterEntry a: entries) {
            if (!StringUtils.isNullOrEmpty(a.displayFilterText) && a.displayFilterText.equalsIgnoreCase(filter)) {
                return a;
            }
        }

        return null;
    }

    /**
     * Returns null when neither pass finds a match.
     */
    public AlertFilterEntry getByAlert(DeviceAlert alert, String model) {
        for (AlertFilterEntry a: entries) {
            if (alert.alertCode == a.alertCode) {
                // An empty model on the entry or in the argument matches any model; otherwise the
                // two models must be equal, ignoring case.
                if (StringUtils.isNullOrEmpty(a.model) || StringUtils.isNullOrEmpty(model) || model.equalsIgnoreCase(a.model)) {
                    if (!StringUtils.isNullOrEmpty(alert.alertDescription) && !StringUtils.isNullOrEmpty(a.filterText)) {
                        // A regex entry must match the whole text. A plain entry only needs to
                        // occur as a substring, ignoring case, e.g. filter "paper" hits "Paper jam
                        // in tray 2".
                        if (a.isRegex) {
                            if (matchesRegex(alert.alertDescription, a.filterText)) {
                                return a;
                            }
                        } else {
                            if (alert.alertDescription.toLowerCase().contains(a.filterText.toLowerCase())) {
                                return a;
                            }
                        }
                    }

                    // Display text is tried only after the description test fails, so an entry can
                    // match through either field.
                    if (!StringUtils.isNullOrEmpty(alert.displayText) && !StringUtils.isNullOrEmpty(a.displayFilterText)) {
                        if (a.isRegex) {
                            if (matchesRegex(alert.displayText, a.displayFilterText)) {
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

        // Fallback pass over entries with alertCode 0, reached only when no code-specific entry
        // matched. Here matching is always a case-insensitive substring test and isRegex is not
        // read.
        for (AlertFilterEntry a: entries) {
            if (a.alertCode == 0) {
                if (StringUtils.isNullOrEmpty(a.model) || StringUtils.isNullOrEmpty(model) || model.equalsIgnoreCase(a.model)) {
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
        }

        return null;
    }

    static boolean matchesRegex(String text, String regex) {
        try {
            // The pattern is compiled on every call and ignores case for non-ASCII letters too; an
            // invalid pattern counts as no match instead of throwing.
            return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text).matches();
        } catch (PatternSyntaxException e) {
            return false;
        }
    }

    private String buildName() {
        // Upper-cases with the default locale, e.g. manufacturer "abc" gives "ABC.xml".
        return manufacturer.toUpperCase()+".xml";
    }

    /**
     * Returns null if the path does not exist (symbolic links are not followed) or if parsing
     * fails. Parse errors are reported to AgentErrorHandler and swallowed, so callers see null
     * rather than an exception.
     */
    public static synchronized AlertFilterSet load(String path) throws XMLStreamException, IOException {
        AlertFilterSet set = null;

        if (Files.exists(Paths.get(path, ""), LinkOption.NOFOLLOW_LINKS)) {
            try {
                set = XMLMapper.fromXMLFile(path, AlertFilterSet.class);
            } catch (Exception ex) {
                AgentErrorHandler.handleException("Failed to load filterfile: " + path, ex);
            }

            if (set != null) {
                // Renumbers the ids 1, 2, 3 in file order, so a loaded set has ids without gaps.
                int i = 1;
                for (AlertFilterEntry a: set.entries) {
                    a.filterId = i++;
                }
            }
        }

        return set;
    }

    public void updateTimestamp() {
        // Sets the record time to the current wall-clock time.
        recordTimestamp = new Timestamp(new Date().getTime());
    }

    public void updateMaxTimestamp(Timestamp timestamp) {
        // Keeps the later of the stored and given timestamps, e.g. a stored 10:00 and a given
        // 09:00 leaves 10:00; a null stored value is always replaced.
        if (recordTimestamp == null || recordTimestamp.before(timestamp)) {
            recordTimestamp = timestamp;
        }
    }

}
