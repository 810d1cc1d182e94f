/*
 * Configures java.util.logging for the agent. The constructor resets the global LogManager, sends
 * the root logger to the console and creates the main, mail and performance loggers, each with its
 * own handler built on a path under the configured log directory. The other named loggers are set
 * up only when their init method is called. Each handler is kept in a field paired with its
 * logger, so that closeAllLogs can detach, flush and close it. Most getters flush the matching
 * handler before returning the logger, and cleanCustomLogs prunes other rotated files in the log
 * directory by age.
 */
package components.common.log;

import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.log.ILogHandler;
import components.base.log.LoggingOutputStream;
import components.base.log.StdStreamsLogLevel;
import components.base.utils.PathUtils;
import components.common.configuration.ISystemConfig;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LogHandler implements ILogHandler {

    protected LogManager logManager;
    protected ISystemConfig config;

    /**
     * Field initializers run before the constructor body, so these capture the process streams as
     * they were at construction, before initLogStdOut replaces System.out; the original console
     * stream stays reachable through stdout.
     */
    public PrintStream stdout = System.out;
    public PrintStream stderr = System.err;

    /**
     * Each handler field pairs with the logger field of the same topic; closeAllLogs detaches and
     * closes only a handler held here, so a handler added to a logger by other means stays
     * attached.
     */
    protected Handler mainHandler;
    protected Handler syncHandler;
    protected Handler mailHandler;
    protected Handler interfaceHandler;
    protected Handler schedulerHandler;
    protected Handler performanceHandler;
    protected Handler definitionHandler;
    protected Handler extensionHandler;
    protected Handler authHandler;
    protected Handler orderHandler;
    protected Handler sessionHandler;

    /**
     * Logger.getLogger returns one shared instance per name, so these fields point to the same
     * loggers any other code gets by the same name; holding them here also keeps the loggers and
     * their settings strongly referenced.
     */
    protected Logger log;
    protected Logger logMail;
    protected Logger logPerformance;
    protected Logger logInterface;
    protected Logger logScheduler;
    protected Logger logDefinition;
    protected Logger logSync;
    protected Logger logExtension;
    protected Logger logStdOut;
    protected Logger logStdErr;
    protected Logger logAuth;
    protected Logger logOrder;
    protected Logger logSession;

    protected ConsoleHandler consoleHandler;

    public void initLogStdOut() {
        // Anything printed to System.out after this call becomes records on the main logger,
        // tagged with the STDOUT level; the PrintStream flushes automatically on println, so each
        // printed line is passed on without waiting for a buffer to fill.
        LoggingOutputStream los = new LoggingOutputStream(log, StdStreamsLogLevel.STDOUT);
        System.setOut(new PrintStream(los, true));
    }

    public void initLogStdErr() {
    }

    public void initLogScheduler() {
        // Level.parse runs outside the try block, so an unknown or null level name in the
        // configuration escapes this method as a runtime exception instead of going to
        // ErrorHandler.
        logScheduler = Logger.getLogger("scheduler");
        logScheduler.setLevel(Level.parse(config.getLogLevelScheduler()));

        try {
            // FileHandler arguments are a file pattern, a byte limit per file, a file count and
            // append mode; with a count above one and no %g in the pattern, the JDK appends a
            // generation number, so a count of 3 gives schedulerlog.0 to schedulerlog.2, with .0
            // the newest.
            schedulerHandler = new FileHandler(config.getLogFilesPath() + "/schedulerlog", config.getMaxLogfileSize(), config.getMaxLogfiles(), true);
            schedulerHandler.setFormatter(new SimpleFormatter());
            // Each call attaches a fresh handler, and the field then holds only the newest, so
            // closeLogScheduler detaches only that one.
            Logger.getLogger("scheduler").addHandler(schedulerHandler);

        } catch (Exception e) {
            ErrorHandler.handleException(e);
        }
    }

    public void closeLogScheduler() {
        // Returns early once the scheduler logger has been closed, so a repeated call or a call
        // before initLogScheduler does nothing.
        if (logScheduler == null) {
            return;
        }

        // Logger.removeHandler ignores a null argument, so only the flush and close below need the
        // null check.
        logScheduler.removeHandler(schedulerHandler);
        if (schedulerHandler != null) {
            schedulerHandler.flush();
            schedulerHandler.close();
        }

        // Clearing the field makes getLogScheduler return null until initLogScheduler runs again.
        logScheduler = null;
    }

    public void initLogSync() {
        logSync = Logger.getLogger("sync");
        logSync.setLevel(Level.parse(config.getLogLevelSync()));
        try {
            syncHandler = new MultiTargetHandler(config.getLogFilesPath() + "/synclog", config.getMaxSyncLogfileSize(), config.getMaxSyncLogfiles(), true);
            syncHandler.setFormatter(new SimpleFormatter());
            // Syslog output is set up only after the handler is built, with the general syslog
            // facility from the configuration; a failure here is caught below, leaving the handler
            // in the field but not attached to the logger.
            if (config.isEnableSyslogTarget()) {
                ((MultiTargetHandler) syncHandler).initSysLog(config, config.getSyslogFacility());
            }
            Logger.getLogger("sync").addHandler(syncHandler);
        } catch (Exception e) {
            ErrorHandler.handleException(e);
        }
    }

    public void initLogAuth() {
        logAuth = Logger.getLogger("auth");
        // Auth records use a fixed INFO level rather than a configured one, so anything at INFO or
        // above is kept.
        logAuth.setLevel(Level.INFO);
        try {
            // Auth logs go to their own directory, created here first because nothing else in this
            // class creates it.
            PathUtils.createDirectory(config.getAuthLogFilesPath());
            // Fixed size and count: up to 3 files of about 20000 bytes each, regardless of the
            // configured limits.
            authHandler = new MultiTargetHandler(config.getAuthLogFilesPath() + "/authlog", 20000, 3, true);
            authHandler.setFormatter(new SimpleFormatter());
            if (config.isEnableSyslogTarget()) {
                ((MultiTargetHandler) authHandler).initSysLog(config, "AUTH");
            }
            Logger.getLogger("auth").addHandler(authHandler);
        } catch (Exception e) {
            ErrorHandler.handleException(e);
        }
    }


    public void initLogOrder() {
        logOrder = Logger.getLogger("order");
        logOrder.setLevel(Level.INFO);
        try {
            PathUtils.createDirectory(config.getAuthLogFilesPath());
            // Writes to the general log directory, not the auth directory created just above; the
            // constructor has already created the general directory.
            orderHandler = new FileHandler(config.getLogFilesPath()+"/orderlog", config.getMaxLogfileSize(), config.getMaxLogfiles(),true);
            orderHandler.setFormatter(new SimpleFormatter());
            Logger.getLogger("order").addHandler(orderHandler);
        } catch (IOException | SecurityException e) {
            ErrorHandler.handleException(e);
        }
    }

    public void initLogSession() {
        logSession = Logger.getLogger("session");
        logSession.setLevel(Level.INFO);
        try {
            PathUtils.createDirectory(config.getAuthLogFilesPath());
            // Session history is capped at 2 files of about 20000 bytes: sessionlog.0 and
            // sessionlog.1.
            sessionHandler = new FileHandler(config.getLogFilesPath()+"/sessionlog", 20000, 2, true);
            sessionHandler.setFormatter(new SimpleFormatter());
            Logger.getLogger("session").addHandler(sessionHandler);
        } catch (IOException | SecurityException e) {
            ErrorHandler.handleException(e);
        }
    }

    public void initLogDefinition() {
        logDefinition = Logger.getLogger("definitions");
        // Takes its level from the sync level setting, so changing that setting affects both
        // loggers.
        logDefinition.setLevel(Level.parse(config.getLogLevelSync()));
        try {
            definitionHandler = new FileHandler(config.getLogFilesPath() + "/definitionlog", config.getMaxLogfileSize(), config.getMaxLogfiles(), true);
            definitionHandler.setFormatter(new SimpleFormatter());
            logDefinition.addHandler(definitionHandler);
        } catch (IOException | SecurityException e) {
            ErrorHandler.handleException(e);
        }
    }

    public void initLogExtension() {
        logExtension = Logger.getLogger("extensions");
        logExtension.setLevel(Level.parse(config.getLogLevel()));
        try {
            extensionHandler = new FileHandler(config.getLogFilesPath() + "/extensionlog", config.getMaxLogfileSize(), config.getMaxLogfiles(), true);
            extensionHandler.setFormatter(new SimpleFormatter());
            logExtension.addHandler(extensionHandler);
        } catch (IOException | SecurityException e) {
            ErrorHandler.handleException(e);
        }
    }

    /**
     * Lets callers attach extra handlers to any named logger; closeAllLogs does not detach
     * handlers added this way.
     */
    public void addLogHandler(String loggerName, Handler logHandler) {
        Logger.getLogger(loggerName).addHandler(logHandler);
    }

    public void removeLogHandler(String loggerName, Handler logHandler) {
        Logger.getLogger(loggerName).removeHandler(logHandler);
    }

    public LogHandler(ISystemConfig config) {

        this.config = config;

        // Sets the SimpleFormatter layout: a timestamp with milliseconds, then [LEVEL][logger
        // name], then the message and any throwable. It is set before any SimpleFormatter is built
        // here because the formatter reads this property rather than taking a layout as an
        // argument.
        System.setProperty("java.util.logging.SimpleFormatter.format",
            "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL [%4$s][%3$s] - %5$s %6$s%n");

        logManager = LogManager.getLogManager();

        // The reset removes and closes every handler on every logger, including any left by an
        // earlier instance, so the setup below starts from a clean state.
        if (logManager instanceof MyLogManager) {
            ((MyLogManager) logManager).resetFinally();
        } else {
            logManager.reset();
        }

        // Per default show SEVERE on Console
        Logger.getLogger("").setLevel(Level.SEVERE);

        // Child loggers pass records up to the root handlers without any check of the root level,
        // so this handler at ALL prints every record that passes the child logger's own level, not
        // only SEVERE ones.
        consoleHandler = new ConsoleHandler();
        Logger.getLogger("").addHandler(consoleHandler);
        consoleHandler.setLevel(Level.ALL);

        // The logger name and the file name both come from the lower-cased agent short name; for a
        // short name Abc, the logger is abc and the files are based on the path logdir/abc.
        log = Logger.getLogger(Branding.agentShortName.toLowerCase());
        log.setLevel(Level.parse(config.getLogLevel()));
        try {
            // The log directory is created before any handler opens a file in it; the init methods
            // for scheduler, sync, order and the others rely on this.
            PathUtils.createDirectory(config.getLogFilesPath());
            mainHandler = new MultiTargetHandler(config.getLogFilesPath() + "/" + Branding.agentShortName.toLowerCase(), config.getMaxLogfileSize(), config.getMaxLogfiles(), true);
            mainHandler.setFormatter(new SimpleFormatter());
            if (config.isEnableSyslogTarget()) {
                ((MultiTargetHandler) mainHandler).initSysLog(config, config.getSyslogFacility());
            }
            log.addHandler(mainHandler);
        } catch (Exception e) {
            ErrorHandler.handleException(e);
        }


        logMail = Logger.getLogger("mail");
        logMail.setLevel(Level.parse(config.getLogLevel()));
        try {
            mailHandler = new MultiTargetHandler(config.getLogFilesPath() + "/maillog", config.getMaxLogfileSize(), config.getMaxLogfiles(), true);
            mailHandler.setFormatter(new SimpleFormatter());
            if (config.isEnableSyslogTarget()) {
                ((MultiTargetHandler) mailHandler).initSysLog(config, config.getSyslogMailFacility());
            }
            logMail.addHandler(mailHandler);
        } catch (Exception e) {
            ErrorHandler.handleException(e);
        }

        logPerformance = Logger.getLogger("performance");
        logPerformance.setLevel(Level.parse(config.getLogLevelPerformance()));
        try {
            performanceHandler = new FileHandler(config.getLogFilesPath() + "/performancelog", config.getMaxLogfileSize(), config.getMaxLogfiles(), true);
            performanceHandler.setFormatter(new SimpleFormatter());
            logPerformance.addHandler(performanceHandler);
        } catch (IOException | SecurityException e) {
            ErrorHandler.handleException(e);
        }
    }


    @Override
    protected void finalize() {
        // Closes the handlers if the object is collected by the garbage collector without
        // closeAllLogs having been called.
        closeAllLogs();
    }

    public void closeAllLogs() {
        // Each block needs both the logger and the handler; a topic whose init method was never
        // called, or whose handler failed to build, is skipped. The fields are not cleared, except
        // through closeLogScheduler at the end.
        if (log != null && mainHandler != null) {
            log.removeHandler(mainHandler);
            mainHandler.flush();
            mainHandler.close();
        }

        if (logMail != null && mailHandler != null) {
            logMail.removeHandler(mailHandler);
            mailHandler.flush();
            mailHandler.close();
        }

        if (logDefinition != null && definitionHandler != null) {
            logDefinition.removeHandler(definitionHandler);
            definitionHandler.flush();
            definitionHandler.close();
        }

        if (logPerformance != null && performanceHandler != null) {
            logPerformance.removeHandler(performanceHandler);
            performanceHandler.flush();
            performanceHandler.close();
        }

        if (logSync != null && syncHandler != null) {
            logSync.removeHandler(syncHandler);
            syncHandler.flush();
            syncHandler.close();
        }

        if (logInterface != null && interfaceHandler != null) {
            logInterface.removeHandler(interfaceHandler);
            interfaceHandler.flush();
            interfaceHandler.close();
        }

        if (logExtension != null && extensionHandler != null) {
            logExtension.removeHandler(extensionHandler);
            extensionHandler.flush();
            extensionHandler.close();
        }

        if (logAuth != null && authHandler != null) {
            logAuth.removeHandler(authHandler);
            authHandler.flush();
            authHandler.close();
        }

        if (logOrder != null && orderHandler != null) {
            logOrder.removeHandler(orderHandler);
            orderHandler.flush();
            orderHandler.close();
        }

        if (logSession != null && sessionHandler != null) {
            logSession.removeHandler(sessionHandler);
            sessionHandler.flush();
            sessionHandler.close();
        }

        closeLogScheduler();
    }

    @Override
    public Logger getLog() {
        // Flushing first means records already written appear in the file before the caller adds
        // more.
        if (mainHandler != null) {
            mainHandler.flush();
        }

        return log;
    }

    @Override
    public Logger getLogAuth() {
        if (authHandler != null) {
            authHandler.flush();
        }

        return logAuth;
    }

    public Logger getLogOrder() {
        if (orderHandler != null) {
            orderHandler.flush();
        }

        return logOrder;
    }

    public Logger getLogMail() {
        if (mailHandler != null) {
            mailHandler.flush();
        }

        return logMail;
    }

    public Logger getLogPerformance() {
        if (performanceHandler != null) {
            performanceHandler.flush();
        }

        return logPerformance;
    }

    public Logger getLogDefinition() {
        if (definitionHandler != null) {
            definitionHandler.flush();
        }

        return logDefinition;
    }

    public Logger getLogExtension() {
        if (extensionHandler != null) {
            extensionHandler.flush();
        }

        return logExtension;
    }

    public Logger getLogSync() {
        if (syncHandler != null) {
            syncHandler.flush();
        }

        return logSync;
    }

    public Logger getLogStdOut() {
        // Returns the field as it stands with no flush.
        return logStdOut;
    }

    public Logger getLogStdErr() {
        return logStdErr;
    }

    @Override
    public Logger getLogScheduler() {
        if (schedulerHandler != null) {
            schedulerHandler.flush();
        }

        return logScheduler;
    }

    public Logger getLogSession() {
        if (sessionHandler != null) {
            sessionHandler.flush();
        }

        return logSession;
    }

    public void initLogInterface() {
        logInterface = Logger.getLogger("interface");
        // This is a MultiTargetHandler like sync, but no syslog target is set up for it.
        logInterface.setLevel(Level.parse(config.getLogLevelInterface()));
        try {
            interfaceHandler = new MultiTargetHandler(config.getLogFilesPath() + "/interfacelog", config.getMaxLogfileSize(), config.getMaxLogfiles(), true);
            interfaceHandler.setFormatter(new SimpleFormatter());
            Logger.getLogger("interface").addHandler(interfaceHandler);
        } catch (IOException | SecurityException e) {
            ErrorHandler.handleException(e);
        }
    }

    public Logger getLogInterface() {
        if (interfaceHandler != null) {
            interfaceHandler.flush();
        }

        return logInterface;
    }

    public void cleanCustomLogs() {
        Map<String, List<File>> filesPerArchive = new HashMap<>();
        List<String> archiveNames = new ArrayList<>();
        archiveNames.add("scanlog_");
        archiveNames.add("scService.");
        archiveNames.add("fdService.");
        archiveNames.add("scWatchdog.");
        archiveNames.add("fdWatchdog.");
        File files = new File(config.getLogFilesPath());

        // Accepts only regular files whose names contain any of the five substrings, so
        // directories and similar-named subfolders are never deleted.
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    return false;
                } else {
                    if (file.isFile()) {
                        for (String aName : archiveNames) {
                            if (file.getName().contains(aName)) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        };
        if (files.exists()) {
            // A file is added to every group whose substring its name contains, so a name matching
            // two substrings is counted, and may be deleted, in both groups. Each group gets an
            // entry in the map as soon as any file matches.
            for (File file : files.listFiles(filter)) {
                for (String aName : archiveNames) {
                    List<File> curList = filesPerArchive.get(aName);
                    if (curList == null) {
                        curList = new ArrayList<File>();
                        filesPerArchive.put(aName, curList);
                    }
                    if (file.getName().contains(aName)) {
                        curList.add(file);
                    }
                }
            }
        }

        for (String aName : archiveNames) {
            List<File> curList = filesPerArchive.get(aName);
            // Groups are pruned only when they exceed the configured file count; each group is
            // checked on its own.
            if (curList != null && curList.size() > config.getMaxLogfiles()) {
                // sorting ascending by modification time, oldest first
                Collections.sort(curList, new Comparator<File>() {
                    @Override
                    public int compare(File o1, File o2) {
                        if (o1.lastModified() == o2.lastModified()) {
                            return 0;
                        }
                        // Equal modification times compare as equal, so their order after the sort
                        // is not defined.
                        return o1.lastModified() < o2.lastModified() ? -1 : 1;
                    }
                } );

                // delete the oldest
                for (int i = 0; i < curList.size() - config.getMaxLogfiles(); i++) {
                    File file = curList.get(i);
                    if (file.isFile()) {
                        file.delete();
                    }
                }
            }
        }
    }

}
