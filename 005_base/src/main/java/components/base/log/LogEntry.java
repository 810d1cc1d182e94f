/*
 * A plain JAXB-serializable record of one log event, whose public fields are filled in directly by
 * handlers such as LogEntryHandler.
 */
package components.base.log;

import components.base.mapper.TimestampAdapter;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
public class LogEntry {
    /**
     * millis is written as formatted text through TimestampAdapter rather than as a number.
     */
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp millis;
    public int levelCode;
    public String level;
    public String className;
    public String method;
    public String message;

    public LogEntry(Timestamp millis, int levelCode, String level, String className, String method, String message) {
        super();
        this.millis = millis;
        this.levelCode = levelCode;
        this.level = level;
        this.className = className;
        this.method = method;
        this.message = message;
    }

    /**
     * JAXB needs this no-argument constructor to create instances when unmarshalling.
     */
    public LogEntry() {
        super();
    }

}
