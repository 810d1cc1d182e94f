/*
 * Holds how one alert code is handled: the handling method code, whether a ticket is made with its
 * recipient, delay, severity and training levels, and an optional description. alertLocale
 * supplies the text shown for the alert, and updateTimestamp stamps when the record was taken.
 */
package components.core.device.alerts;

import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.mapper.TimestampAdapter;
import components.base.utils.StringUtils;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectPropertyChange;
import components.core.device.enums.AlertCodes;
import components.core.locale.ThreadLocalizer;

import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
public class AlertHandlingEntry {

    @ObjectPropertyChange
    public int alertCode;
    @ObjectPropertyChange
    public String alertDescription = "";
    @ObjectPropertyChange
    public int alertHandlingMethod = AlertHandlingMethods.store.getValue();
    @ObjectPropertyChange
    public boolean createTicket = false;
    @ObjectPropertyChange
    public int ticketRecipient = 1;
    @ObjectPropertyChange
    public int ticketDelay = 0;
    @ObjectPropertyChange
    public int ticketServerityLevel = 0;
    @ObjectPropertyChange
    public int ticketTrainingLevel = 0;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;

    public AlertHandlingEntry() {

    }

    /**
     * Copies every change-tracked field but not recordTimestamp, which stays null until
     * updateTimestamp is called; buildDefaultEntries in AlertHandlingSets uses this to clone
     * default entries.
     */
    public AlertHandlingEntry(AlertHandlingEntry entry) {
        this.alertCode = entry.alertCode;
        this.createTicket = entry.createTicket;
        this.alertDescription = entry.alertDescription;
        this.alertHandlingMethod = entry.alertHandlingMethod;
        this.ticketRecipient = entry.ticketRecipient;
        this.ticketDelay = entry.ticketDelay;
        this.ticketServerityLevel = entry.ticketServerityLevel;
        this.ticketTrainingLevel = entry.ticketTrainingLevel;
    }

    /**
     * Exposed to JSON as a property; a non-empty description is returned as is, otherwise the
     * alert code is mapped through AlertCodes.get and translated for the current thread.
     */
    @JsonProperty
    public String alertLocale() {
        return StringUtils.isNullOrEmpty(alertDescription) ? ThreadLocalizer.getEnumLocalizer().translate(AlertCodes.get(alertCode)) : alertDescription;
    }

    public void updateTimestamp() {
        // Uses the current system time in milliseconds.
        recordTimestamp = new Timestamp(new Date().getTime());
    }
}
