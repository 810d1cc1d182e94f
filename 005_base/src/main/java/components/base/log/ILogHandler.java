/*
 * Declares the logging facility used across the code as java.util.logging Loggers, one getter per
 * named log. The init methods set up individual logs and closeAllLogs tears them down. Handlers
 * can be attached to or detached from a log chosen by name.
 */
package components.base.log;

import java.util.logging.Handler;
import java.util.logging.Logger;

public interface ILogHandler {
    void initLogStdOut();

    void initLogStdErr();

    void initLogSync();

    void initLogInterface();

    void initLogDefinition();

    void initLogScheduler();

    void initLogExtension();

    void initLogAuth();

    void initLogOrder();

    void initLogSession();

    void closeAllLogs();

    /**
     * logName selects the log that gains or loses the handler; how names map to loggers is left to
     * the implementation.
     */
    public void addLogHandler(String logName, Handler handler);

    public void removeLogHandler(String logName, Handler handler);

    Logger getLog();

    Logger getLogMail();

    Logger getLogPerformance();

    Logger getLogDefinition();

    Logger getLogInterface();

    Logger getLogScheduler();

    Logger getLogSync();

    Logger getLogExtension();

    Logger getLogStdOut();

    Logger getLogStdErr();

    Logger getLogAuth();

    Logger getLogOrder();

    Logger getLogSession();
}
