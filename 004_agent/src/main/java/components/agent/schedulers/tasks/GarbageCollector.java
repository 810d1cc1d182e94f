/*
 * Periodic housekeeping for one agent id: it prunes old sent notifications, deletes store rows
 * older than a cutoff, and removes aged log files, scan result files and backup folders under
 * configured paths. runTask takes the task lock without waiting and calls the six cleaners in a
 * fixed order. Each cleaner catches and reports its own exceptions, so a failure in one does not
 * stop the ones after it. runCleaner calls a single cleaner by name without taking the task lock.
 * Cutoffs come from the agent's notification and system config, or are fixed at one month.
 */
package components.agent.schedulers.tasks;

import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.agent.manager.QueueManager;
import components.base.log.LogManager;
import components.base.mapper.DateAdapter;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.common.scheduler.Task;
import components.core.error.AgentErrorHandler;
import components.core.notifications.AgentNotificationBase;

import java.io.File;
import java.io.FileFilter;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GarbageCollector extends Task {

    public GarbageCollector(String id) {
        super(id);
        this.setExecuteOnStale(true);
        // The interval is read once, here, from the garbage collector setting in this agent's
        // system config.
        this.setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(this.id).getSystemConfig().getGarbageCollectorIntervalConfig());
    }

    @Override
    public boolean runTask() {
        try {
            // If another thread is already running the cleaners, this run is skipped and still
            // reported as successful.
            if (!this.getTaskLock().tryLock()) {
                return true;
            }

            this.notificationsCleaner();
            this.historyCleaner();
            this.logFileCleaner();
            this.scanCleaner();
            this.backupCleaner();
            this.changesCleaner();

            return true;

        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
            return false;
        } finally {
            // Unlocks only when this thread holds the lock, because the early return after a
            // failed tryLock also passes through here.
            if (this.getTaskLock().isHeldByCurrentThread()) this.getTaskLock().unlock();
        }
    }

    /**
     * Runs one cleaner chosen by its method name without the task lock, so it can overlap a
     * scheduled run; an unknown name does nothing.
     */
    public void runCleaner(String name) {
        switch (name) {
            case "notificationsCleaner" -> notificationsCleaner();
            case "historyCleaner" -> historyCleaner();
            case "changesCleaner" -> changesCleaner();
            case "logFileCleaner" -> logFileCleaner();
            case "scanCleaner" -> scanCleaner();
            case "backupCleaner" -> backupCleaner();
            default -> {
            }
        }
    }

    private void notificationsCleaner() {
        try {
            LogManager.logger.getLog().info("Running Notification Clean");

            Calendar ts = Calendar.getInstance();
            // The cutoff is now minus keepNotificationsDays. With 7, a notification sent 8 days
            // ago falls before the cutoff and is cleaned, while one sent 6 days ago stays.
            ts.add(Calendar.DAY_OF_YEAR, -1 * AgentManager.getInstance().getConfigHandler(this.id).getNotificationConfig().getKeepNotificationsDays());

            List<AgentNotificationBase> sendMessages = AgentManager.getInstance().getStoreHandler(this.id).getSendNotifications();
            for (AgentNotificationBase notification : sendMessages) {
                // Notifications without a sent date are kept.
                if (notification.sentDate != null && notification.sentDate.before(ts.getTime())) {
                    QueueManager.getInstance().clean(notification);
                }
            }

            LogManager.logger.getLog().info("Finished Notification Clean");
        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
        }
    }

    private void historyCleaner() {
        try {
            LogManager.logger.getLog().info("Running DB History Clean");

            Calendar ts = Calendar.getInstance();
            ts.add(Calendar.DAY_OF_YEAR, -1 * AgentManager.getInstance().getConfigHandler(this.id).getSystemConfig().getHistoryDays());

            IStoreHandler handler = AgentManager.getInstance().getStoreHandler(this.id);
            DateAdapter da = new DateAdapter();
            // The cutoff text is the marshalled date of now minus historyDays with midnight
            // appended; the three statements below delete rows stamped at or before it.
            String d = da.marshal(ts.getTime()) + " 00:00:00";

            String sql = String.format("delete from counters where counterCheckDate <= '%s'", d);
            handler.getStore().execStatement(sql);

            sql = String.format("delete from tonerlevels where tonerLevelCheckDate <= '%s'", d);
            handler.getStore().execStatement(sql);

            sql = String.format("delete from alerts where alertRealTime <= '%s'", d);
            handler.getStore().execStatement(sql);

            // After pruning, the current device list from the device handler is written back
            // through persistDevicesFull.
            AgentManager.getInstance().getStoreHandler(this.id).persistDevicesFull(AgentManager.getInstance().getDeviceHandler(this.id).getPrintDevices());

            LogManager.logger.getLog().info("Finished DB History Clean");

            // Reached only when the deletes and the persist above did not throw, since an
            // exception jumps straight to the catch.
            AgentManager.getInstance().getAgentHandlerHolder(this.id).cleanupStoreHandlers();

        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
        }
    }

    private void changesCleaner() {
        try {
            LogManager.logger.getLog().info("Running DB ObjectChanges Clean");

            Calendar ts = Calendar.getInstance();
            // Object changes use a fixed one-month window rather than a config value, cut at
            // midnight of the date one month back.
            ts.add(Calendar.MONTH, -1);

            IStoreHandler handler = AgentManager.getInstance().getStoreHandler(this.id);
            DateAdapter da = new DateAdapter();
            String d = da.marshal(ts.getTime()) + " 00:00:00";
            String sql = String.format("delete from objectchanges where recordTimestamp <= '%s'", d);
            handler.getStore().execStatement(sql);

            LogManager.logger.getLog().info("Finished DB ObjectChanges Clean");

            AgentManager.getInstance().getAgentHandlerHolder(this.id).cleanupStoreHandlers();

        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
        }
    }

    private void logFileCleaner() {
        try {
            LogManager.logger.getLog().info("Running Logfile Clean");

            Calendar cal = Calendar.getInstance();
            // This one-month cutoff applies to scan logs only; the .lck and SNMP log filters
            // further down delete matching files whatever their age.
            cal.add(Calendar.MONTH, -1);

            java.io.File folder = new java.io.File(AgentManager.getInstance().getConfigHandler(this.id).getSystemConfig().getLogFilesPath());

            FileFilter filter = (pathname) -> {
                if (pathname.isDirectory()) return false;

                //! scanlog_
                if (pathname.isFile() && pathname.getAbsolutePath().contains("scanlog_")) {
                    Calendar cal1 = Calendar.getInstance();
                    cal1.setTime(new Date(pathname.lastModified()));
                    // cal.after(cal1) holds when the file was last modified strictly before the
                    // cutoff, so a file stamped exactly at the cutoff is kept.
                    if (cal.after(cal1)) return true;
                }

                return false;
            };

            // Each deletion has its own try, so a file that cannot be deleted is skipped and the
            // loop goes on with the rest.
            for (java.io.File path : folder.listFiles(filter)) {
                try {
                    if (path.isFile()) FileUtils.delete(path);
                } catch (Exception ex) {
                }
            }

            //! lck
            filter = (pathname) -> {
                // String.matches must match the whole absolute path, hence the leading .*. A name
                // ending .1.23.lck matches, but one ending .12.3.lck does not, because only one
                // digit may sit between the first two dots.
                if (pathname.isDirectory()) return false;

                //! matches .<digit>.<1-4 digits>.lck
                if (pathname.isFile() && pathname.getAbsolutePath().matches(".*\\.\\d\\.\\d{1,4}.lck")) return true;

                return false;
            };

            for (java.io.File path : folder.listFiles(filter)) {
                try {
                    if (path.isFile()) FileUtils.delete(path);
                } catch (Exception ex) {
                }
            }

            //! snmplogs
            filter = (pathname) -> {
                // Selects names ending in snmplog, a dot, one digit, a dot and one to four digits,
                // such as snmplog.0.5. The same name with .lck added fails here but was already
                // taken by the previous filter.
                if (pathname.isDirectory()) return false;

                //! matches snmplog.<digit>.<1-4 digits>
                if (pathname.isFile() && pathname.getAbsolutePath().matches(".*snmplog\\.\\d\\.\\d{1,4}")) return true;

                return false;
            };

            for (java.io.File path : folder.listFiles(filter)) {
                try {
                    if (path.isFile()) FileUtils.delete(path);
                } catch (Exception ex) {
                }
            }

            // Undoes the one-month shift and steps back seven days, so service and watchdog logs
            // are removed after about a week instead of a month.
            cal.add(Calendar.MONTH, +1);
            cal.add(Calendar.DAY_OF_YEAR, -7);

            filter = (pathname) -> {
                // The substring tests run on the absolute path, so a matching word in a parent
                // folder name also selects the file.
                if (pathname.isDirectory()) return false;

                //! service and watchdog logs
                if (pathname.isFile()
                        && (pathname.getAbsolutePath().contains("scService")
                        || pathname.getAbsolutePath().contains("fdService")
                        || pathname.getAbsolutePath().contains("iq4dService")
                        || pathname.getAbsolutePath().contains("scWatchdog")
                        || pathname.getAbsolutePath().contains("fdWatchdog")
                        || pathname.getAbsolutePath().contains("iq4dWatchdog")
                )) {
                    Calendar cal1 = Calendar.getInstance();
                    cal1.setTime(new Date(pathname.lastModified()));
                    if (cal.after(cal1)) return true;
                }

                return false;
            };

            for (java.io.File path : folder.listFiles(filter)) {
                try {
                    if (path.isFile()) FileUtils.delete(path);
                } catch (Exception ex) {
                }
            }

            LogManager.logger.getLog().info("Finished Logfile Clean");
        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
        }
    }

    private void scanCleaner() {
        try {
            LogManager.logger.getLog().info("Running Scan Result Clean");

            Calendar cal = Calendar.getInstance();
            // Files whose path contains netscan_ in the device lists folder are deleted once they
            // were last modified more than a month ago.
            cal.add(Calendar.MONTH, -1);

            java.io.File folder = new java.io.File(AgentManager.getInstance().getConfigHandler(this.id).getSystemConfig().getDeviceListsPath());

            FileFilter filter = (pathname) -> {
                if (pathname.isDirectory()) return false;

                // netscan_
                if (pathname.isFile() && pathname.getAbsolutePath().contains("netscan_")) {
                    Calendar cal1 = Calendar.getInstance();
                    cal1.setTime(new Date(pathname.lastModified()));
                    if (cal.after(cal1)) return true;
                }

                return false;
            };

            for (java.io.File path : folder.listFiles(filter)) {
                try {
                    if (path.isFile()) FileUtils.delete(path);
                } catch (Exception ex) {
                }
            }

            LogManager.logger.getLog().info("Finished Scan Result Clean");
        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
        }
    }

    private void backupCleaner() {
        try {
            LogManager.logger.getLog().info("Running Backup Clean");

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MONTH, -1);

            java.io.File folder = new java.io.File(AgentManager.getInstance().getConfigHandler(this.id).getSystemConfig().getBaseDataPath());

            // Only directories directly under the base data path are checked; they are matched by
            // db_, config_ or agents_ in their path and aged by the folder's own last-modified
            // time.
            FileFilter filter = (pathname) -> {
                if (pathname.isDirectory() &&
                        (pathname.getAbsolutePath().contains("db_")
                                || pathname.getAbsolutePath().contains("config_")
                                || pathname.getAbsolutePath().contains("agents_")
                        )) {
                    Calendar cal1 = Calendar.getInstance();
                    cal1.setTime(new Date(pathname.lastModified()));
                    if (cal.after(cal1)) return true;
                }

                return false;
            };

            // There is no per-entry try here, so an exception from PathUtils.delete ends the loop
            // at the outer catch and leaves any later folders for the next run.
            for (java.io.File path : folder.listFiles(filter)) {
                if (path.isDirectory()) PathUtils.delete(path.getAbsolutePath(), true);
            }

            LogManager.logger.getLog().info("Finished Backup Clean");
        } catch (Exception ex) {
            AgentErrorHandler.handleException(ex);
        }
    }

}
