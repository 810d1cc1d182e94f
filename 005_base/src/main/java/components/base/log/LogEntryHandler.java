/*
 * Keeps the newest log records in memory as LogEntry objects in a concurrent deque, 500 by
 * default. Each published record is appended at the tail, and the oldest entries are trimmed from
 * the head. Readers can take the live deque or remove entries from its oldest end.
 */
package components.base.log;

import java.sql.Timestamp;
import java.util.Deque;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * keeps track of the most recent log entries
 * 
 */
public class LogEntryHandler extends Handler {
    private Deque<LogEntry> logStack = new ConcurrentLinkedDeque<>();
    private int maxEntries = 500;

    /**
     * Returns the live deque itself, so callers see later additions and trims.
     */
    public Deque<LogEntry> getLogEntries() {
        return logStack;
    }

    public synchronized int getMaxEntries() {
        return maxEntries;
    }

    public synchronized void setMaxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
        checkMaxEntries();
    }

    public void clear() {
        logStack.clear();
    }

    public LogEntry poll() {
        return logStack.poll();
    }

    /**
     * Unlike poll, which returns null when empty, pop throws NoSuchElementException.
     */
    public LogEntry pop() throws NoSuchElementException {
        return logStack.pop();
    }

    /**
     * With 503 entries and maxEntries 500, toMuch is 3, and three pops remove the three oldest
     * entries from the head.
     */
    private void checkMaxEntries() {
        // drop the oldest entries beyond maxEntries
        int toMuch = getLogEntries().size() - maxEntries;
        if (toMuch > 0) {
            for (int i = 0; i < toMuch; i++) {
                logStack.pop();
            }
        }
    }

    /**
     * close and flush do nothing because entries live only in memory.
     */
    @Override
    public void close() throws SecurityException {

    }

    @Override
    public void flush() {

    }

    @Override
    public void publish(LogRecord record) {
        LogEntry entry = new LogEntry();
        entry.millis = new Timestamp(record.getMillis());
        entry.message = record.getMessage();
        // level holds the display name; levelCode keeps the numeric severity for comparisons.
        entry.level = record.getLevel().getLocalizedName();
        entry.levelCode = record.getLevel().intValue();
        entry.method = record.getSourceMethodName();
        entry.className = record.getSourceClassName();
        logStack.add(entry);
        checkMaxEntries();
    }
}
