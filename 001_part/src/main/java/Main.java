/*
 * Applies an update package directory onto an installed system directory, or restarts a service
 * when the first argument asks for that. main picks the mode from its arguments and calls initLog
 * before anything else writes to the shared logger. doUpdate reads both version files through
 * getVersion and getUpdateVersion into static fields, and setUpdateFlags then turns the installed
 * build into option flags. It stops the services, trims the package and the installed lib
 * directory, copies the package over, installs a watchdog if needed and cleans up, and its finally
 * block starts the services again. All state lives in static fields, so the order of these calls
 * matters.
 */
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.PlatformUtils;
import components.base.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Main {

    /**
     * Shared logger, null until initLog runs; every other method assumes initLog was called first.
     */
    static Logger log;
    /**
     * Stays null if the log file cannot be opened, and the logger then writes only through its
     * parent handlers.
     */
    static Handler logHandler;
    /**
     * Installed version data, filled by getVersion. Each value stays empty if version.nfo cannot
     * be read, and becomes null when its key is absent, because Properties.getProperty returns
     * null.
     */
    static String version = "";
    static String build = "";
    static String releaseDate = "";
    /**
     * Package version data, filled by getUpdateVersion; it appears in log messages, and
     * updateVersion is also passed to the start-script rebuild.
     */
    static String updateVersion = "";
    static String updateBuild = "";
    static String updateReleaseDate = "";
    /**
     * Product kind read from the installed version.nfo; it selects the three role flags below and
     * is passed to the start-script rebuild.
     */
    static String producttype = "";
    /**
     * isAgent starts true, so an install whose version file cannot be read is still treated as an
     * agent, and its watchdog is stopped and restarted.
     */
    static boolean isAgent = true;
    static boolean isThinAgent = false;
    static boolean isServer = false;
    /**
     * Default watchdog service name and display brand; getWatchdogService replaces both, and
     * getWatchdogName may override the service name.
     */
    static String wServiceName = "scWatchdog";
    static String brand = "SimpleClicks";

    /**
     * setUpdateFlags overrides the watchdog, backup, apt-package and log flags from the installed
     * build. The lib-deletion flags, updateProcrun, cleanLibsDir and rebuildServiceScripts keep
     * these initial values, because no method here assigns them.
     */
    static boolean updateProcrun = false;
    static boolean createBackup = false;
    static boolean installWatchdog = false;
    static boolean installlibnsswinbind = false;
    static boolean deleteMailLogs = false;
    static boolean deleteInterfaceLogs = false;
    static boolean deleteJettyLibs = false;
    static boolean deleteJavaxLibs = false;
    static boolean deleteHSQLLibs = false;
    static boolean deleteJacksonLibs = false;
    static boolean deleteAMQPLibs = false;
    /**
     * When true, every jar in the installed lib directory is deleted before the copy, so the jars
     * there afterwards are the ones the package brings.
     */
    static boolean cleanLibsDir = true;
    static boolean rebuildServiceScripts = true;
    static boolean updateWatchdog = true;

    /**
     * Four or more arguments are the package path (or the word restartservice), brand name, system
     * path and service name. Two or three arguments default the system path to /usr/local/<brand>
     * and the service name to the brand. With fewer than two, no log is set up and only the macOS
     * cleanup at the end runs.
     */
    public static void main(String[] args)
    {
        if (args.length >= 4)
        {
            String updatePath = args[0];
            String brandName = args[1];
            String systemPath = args[2];
            String serviceName = args[3];

            initLog(systemPath);

            // The match ignores case, and restart mode neither reads version files nor touches the
            // package.
            if (updatePath.equalsIgnoreCase("restartservice"))
            {
                doRestart(systemPath, brandName, serviceName);
            }
            else
            {
                log.info("Starting SequiSoft Updater Version: " + Version.getVersion());

                doUpdate(systemPath, updatePath, brandName, serviceName);
            }
        }
        else if (args.length >= 2)
        {
            String updatePath = args[0];
            String brandName = args[1];
            // For example, the arguments "/tmp/pkg" and "abc" give systemPath /usr/local/abc and
            // serviceName abc.
            String systemPath = "/usr/local/" + brandName;
            String serviceName = brandName;

            initLog(systemPath);

            log.info("Starting SequiSoft Updater Version: " + Version.getVersion());

            doUpdate(systemPath, updatePath, brandName, serviceName);
        }

        // Runs after either mode, and even when too few arguments were given. It unloads the
        // launchd job and waits for launchctl to exit; errors from that call are swallowed.
        if (PlatformUtils.isMac())
        {
            ProcessBuilder processBuilder = new ProcessBuilder("launchctl","bootout","system/simpleclicks.updater");

            try
            {
                Process process = processBuilder.start();
                process.waitFor();
            }
            catch (IOException | InterruptedException ioe)
            {

            }

            File file = new File("/Library/LaunchDaemons/simpleclicks.updater.plist");
            // deleteOnExit removes the plist only when the JVM ends normally, so the file stays in
            // place while this process runs.
            file.deleteOnExit();
        }

    }

    /**
     * Stop and start sit in separate try blocks, so a failed stop still leads to a start attempt.
     * A result of 0 is logged as success and any other value just as the returned code.
     */
    public static void doRestart(String systemPath, String brandName, String serviceName)
    {
        try
        {
            log.info("Restarting " + brandName + " Service at System Path: " + systemPath + " with Service Name: " + serviceName);

            if (PlatformUtils.isMac())
            {
                // On macOS it waits 3 s before stopping.
                Thread.sleep(3000);
            }

            int res = PlatformUtils.stopService(systemPath, serviceName);

            log.info("Stop Service returned: " + res);

            if (res == 0) log.info(brandName + " Service stopped");

        } catch (Exception e)
        {
            log.logp(Level.SEVERE, e.getClass().getSimpleName(), "doRestart", e.getMessage(), e);
        }

        try
        {
            // Gap between stop and start: 45 s on Windows and 5 s elsewhere.
            if (PlatformUtils.isWindows())
            {
                Thread.sleep(45000);
            }
            else
            {
                Thread.sleep(5000);
            }

            int res = PlatformUtils.startService(systemPath, serviceName);

            log.info("Start Service returned: " + res);

            if (res == 0) log.info(brandName + " Service restarted");

        } catch (Exception e)
        {
            log.logp(Level.SEVERE, e.getClass().getSimpleName(), "doRestart", e.getMessage(), e);
        }
    }

    /**
     * Must run after getVersion, because it reads build. An empty build is treated as a fresh
     * install: watchdog install, backup, apt package and log deletion. A build up to 1219 goes
     * through one of two branches that set the same values, updating only the watchdog. For
     * example, "1300" matches neither branch and the defaults stay: no backup, no install, update
     * watchdog. A non-numeric build throws NumberFormatException, which is logged and also skips
     * the watchdog.jar check.
     */
    public static void setUpdateFlags(String systemPath)
    {
        try
        {
            if (StringUtils.isNullOrEmpty(build))
            {
                installWatchdog = true;
                updateWatchdog = false;
                createBackup = true;
                installlibnsswinbind = true;
                deleteMailLogs = true;
                deleteInterfaceLogs = true;
            }
            else if (Integer.parseInt(build) <= 1218)
            {
                installWatchdog = false;
                createBackup = false;
                updateWatchdog = true;
                installlibnsswinbind = false;
                deleteMailLogs = false;
                deleteInterfaceLogs = false;
            }
            else if (Integer.parseInt(build) <= 1219)
            {
                installWatchdog = false;
                createBackup = false;
                updateWatchdog = true;
                installlibnsswinbind = false;
                deleteMailLogs = false;
                deleteInterfaceLogs = false;
            }

            // Whatever the build, a system path without watchdog.jar switches from updating the
            // watchdog to installing it.
            if (!FileUtils.exists(systemPath + "/watchdog.jar"))
            {
                installWatchdog = true;
                updateWatchdog = false;
            }
        } catch (Exception e)
        {
            log.logp(Level.SEVERE, e.getClass().getSimpleName(), "setUpdateFlags", e.getMessage(), e);
        }
    }


    /**
     * watchdogStopped records whether this run stopped the watchdog, so the finally block restarts
     * only a watchdog that was actually stopped.
     */
    public static void doUpdate(String systemPath, String updatePath, String brandName, String serviceName)
    {
        boolean watchdogStopped = false;

        try
        {
            log.info("Running SequiSoft Update -> Brand: " + brandName + " Systempath: " + systemPath + " Updatepath: " + updatePath + " Servicename: " + serviceName);

            try
            {
                // An interrupt during this 5 s pause skips both version reads and leaves the
                // fields at their defaults.
                Thread.sleep(5000);

                getVersion(systemPath);
                getUpdateVersion(updatePath);
            }
            catch (InterruptedException ie)
            {
            }

            // A field left null by a missing key prints as "null" here.
            log.info("Starting Update -> Brand: " + brandName + " from version: " + version + "#" + build + " released: " + releaseDate + " to version: " + updateVersion + "#" + updateBuild + " released: " + updateReleaseDate);


            // set update flags according to the installed build
            setUpdateFlags(systemPath);


            // Get Watchdog Service Name
            getWatchdogService(brandName);

            // A non-empty watchdogname value from brand.nfo overrides the name mapped from the
            // brand.
            String secondName = getWatchdogName(systemPath);

            if (!StringUtils.isNullOrEmpty(secondName))
            {
                wServiceName = secondName;
            }


            // before we update we check if watchdog.jar is in the update package
            if (!FileUtils.exists(updatePath + "/watchdog.jar"))
            {
                // With no watchdog.jar in the package, the watchdog is neither installed nor
                // updated, even when setUpdateFlags asked for an install.
                installWatchdog = false;
                updateWatchdog = false;
            }

            try
            {
                log.info("Stopping " + brand + " Service...");
                // A failed stop is only logged, and the update goes on.
                PlatformUtils.stopService(systemPath, serviceName);
                log.info(brand + " Service stopped.");
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "stopService", e.getMessage(), e);
            }

            try
            {
                // Only agents have their watchdog stopped. watchdogStopped becomes true only when
                // stopService returns without an exception.
                if (isAgent)
                {
                    if (updateWatchdog)
                    {
                        log.info("Stopping Watchdog Service for Update...");
                    }
                    else
                    {
                        log.info("Stopping Watchdog Service...");
                    }

                    PlatformUtils.stopService(systemPath, wServiceName);
                    watchdogStopped = true;
                }
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "stopWatchdogService", e.getMessage(), e);
            }

            // give some time for the service to shutdown properly
            Thread.sleep(15000);



            // remove unnecessary files
            if (FileUtils.exists(systemPath + "/alertsets/000_" + brandName + "_default.xml"))
            {
                // The brand's default alert set, alertsets/000_<brand>_default.xml, is removed
                // from the installed system before the package is copied.
                FileUtils.delete(systemPath + "/alertsets/000_" + brandName + "_default.xml");
            }

            // run backup routine before applying patch
            if (createBackup)
            {
                // The backup runs before any deletion or copy, so it holds the pre-update config,
                // db and agents directories. Because runBackup throws into the outer catch, a
                // backup failure skips the rest of the update, but the finally block still starts
                // the services.
                runBackup(systemPath);
            }


            // rebuild service scripts to latest defaults
            try
            {
                // The initd directory is always removed from the package, so the final copy never
                // puts it into the system path. The scripts are rebuilt only on Unix or Raspberry
                // and only when jre.params is present. Only a positive exit code is logged as a
                // failure.
                if (FileUtils.exists(updatePath + "/initd"))
                {
                    if (rebuildServiceScripts || installWatchdog)
                    {
                        if (PlatformUtils.isRaspberry() || PlatformUtils.isUnix())
                        {
                            if (FileUtils.exists(updatePath + "/jre.params"))
                            {
                                log.info("Rebuilding init.d startup scripts for: " + producttype + " / " + brandName + " / " + updateVersion);

                                FileUtils.copy(updatePath + "/jre.params", systemPath + "/jre.params", false);

                                int res = PlatformUtils.rebuildStartScripts(updatePath + "/initd", producttype, brandName, updateVersion);
                                if (res > 0) log.log(Level.SEVERE, "rebuildStartScripts failed with exit code: " + res);
                            } else log.log(Level.SEVERE, "jre.params file is missing. Unable to run rebuildStartScripts");
                        }
                    }

                    PathUtils.delete(updatePath + "/initd", true);
                }
            } catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "rebuildServiceScripts", e.getMessage(), e);
            }

            // remove watchdog files from the update package if the watchdog is not updated
            try
            {
                // When an installed watchdog is not being updated, the package's watchdog.jar is
                // deleted, so the bulk copy leaves the installed jar as it is.
                if (!updateWatchdog)
                {
                    if (FileUtils.exists(systemPath + "/watchdog.jar"))
                    {
                        log.info("Not updating Watchdog Service - > removing Watchdog Service files...");

                        if (FileUtils.exists(updatePath + "/watchdog.jar"))
                        {
                            FileUtils.delete(updatePath + "/watchdog.jar");
                        }
                    }
                }
            } catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "removeWatchdogFiles", e.getMessage(), e);
            }

            // install apt packages if necessary
            try
            {
                // Raspberry only: nsswitch.conf from the package's etc directory is applied before
                // the apt install, and etc is then removed from the package so it is not copied.
                if (PlatformUtils.isRaspberry())
                {
                    if (installlibnsswinbind)
                    {
                        log.info("Installing/Updating apt package: libnss-winbind...");

                        PlatformUtils.updateEtcFile(updatePath + "/etc", "nsswitch.conf");

                        PlatformUtils.installAptPackage("libnss-winbind");

                        PathUtils.delete(updatePath + "/etc", true);
                    }
                }
            } catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "installlibnsswinbind", e.getMessage(), e);
            }

            // remove procrun files from the update package unless they should be updated
            try
            {
                // Unless this is Windows with updateProcrun set, every .exe at the top of the
                // package is deleted, so installed executables are not replaced; since
                // updateProcrun stays false, the else branch is taken.
                if (PlatformUtils.isWindows() && updateProcrun)
                {
                    log.info("Updating PROCRUN files selected...");
                }
                else
                {
                    log.info("Not updating PROCRUN files - > removing ProcRun files...");
                    FileUtils.deletWildcard(updatePath + "/", ".*\\.exe");
                }
            } catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "removeProcrunFiles", e.getMessage(), e);
            }

            // delete old HSQL library files if necessary
            try
            {
                if (deleteHSQLLibs)
                {
                    log.info("Cleaning old HSQLDB lib files...");
                    // The second argument is a regular expression; this one matches jar names that
                    // begin with hsqldb.
                    FileUtils.deletWildcard(systemPath + "/lib/", "hsqldb.*\\.jar");
                }
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "deleteHSQLLibs", e.getMessage(), e);
            }

            // delete old JETTY library files if necessary
            try
            {
                if (deleteJettyLibs)
                {
                    log.info("Cleaning old JETTY lib files...");
                    FileUtils.deletWildcard(systemPath + "/lib/", "jetty-.*\\.jar");
                }
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "deleteJettyLibs", e.getMessage(), e);
            }

            // delete old JAVAX library files if necessary
            try
            {
                if (deleteJavaxLibs)
                {
                    log.info("Cleaning old JAVAX Mail lib files...");
                    FileUtils.deletWildcard(systemPath + "/lib/", "javax.mail.*\\.jar");
                }
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "deleteJavaxLibs", e.getMessage(), e);
            }

            // delete old JACKSON library files if necessary
            try
            {
                if (deleteJacksonLibs)
                {
                    log.info("Cleaning old JACKSON lib files...");
                    FileUtils.deletWildcard(systemPath + "/lib/", "jackson-.*\\.jar");
                }
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "deleteJacksonLibs", e.getMessage(), e);
            }

            // delete old AMQ library files if necessary
            try
            {
                if (deleteAMQPLibs)
                {
                    log.info("Cleaning old AMQ lib files...");
                    FileUtils.deletWildcard(systemPath + "/lib/", "amqp-client-.*\\.jar");
                }
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "deleteAmqLibs", e.getMessage(), e);
            }

            // delete old library files if necessary
            try
            {
                if (cleanLibsDir)
                {
                    log.info("Cleaning all lib files...");
                    // Runs after the narrower deletions, and its pattern covers every jar in lib.
                    FileUtils.deletWildcard(systemPath + "/lib/", ".*\\.jar");
                }
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "cleanLibsDir", e.getMessage(), e);
            }

            // copy updated files to target path
            try
            {
                log.info("Copying new files to target path: " + systemPath + "...");
                // This is the only step that rethrows. A copy failure skips the watchdog install
                // and all cleanup, including removal of the package, but the finally block still
                // starts the services.
                FileUtils.copy(updatePath, systemPath, true);
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "copyNewFiles", e.getMessage(), e);
                throw e;
            }

            // install the watchdog service if required
            try
            {
                if (installWatchdog)
                {
                    log.info("Installing Watchdog Service...");
                    // installWatchdogService starts the new watchdog itself, apart from the
                    // restart in the finally block.
                    installWatchdogService(systemPath, brandName, serviceName);
                }
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "installWatchdogService", e.getMessage(), e);
            }

            log.info(brandName + " Update Version: " + updateVersion + "#" + updateBuild + " released: " + updateReleaseDate + " integrated...");


            // final cleanup logs for update
            try
            {
                // deleteMailLogs is true only when the installed build was empty.
                if (deleteMailLogs)
                {
                    log.info("Cleaning old MAIL logfiles...");
                    FileUtils.deletWildcard(systemPath + "/log/", "mail*.*");
                }
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "deleteMailLogs", e.getMessage(), e);
            }
            try
            {
                // Also requires isServer, which is set only when producttype is "server".
                if (deleteInterfaceLogs && isServer)
                {
                    log.info("Cleaning old INTERFACE logfiles...");
                    FileUtils.deletWildcard(systemPath + "/log/", "interface*.*");
                }
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "deleteInterfaceLogs", e.getMessage(), e);
            }
            try
            {
                // final cleanup - delete temp update files
                log.info("Cleaning temp update files...");
                // Removes the whole package directory, so a second run with the same path finds
                // nothing to apply.
                PathUtils.delete(updatePath, true);
            }
            catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "cleaningTempUpdateFiles", e.getMessage(), e);
            }

            try
            {
                // Flushes the disk after all copies and deletions.
                PlatformUtils.flushDisk();
            } catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "flushDisk", e.getMessage(), e);
            }
        }
        catch (Exception e)
        {
            log.logp(Level.SEVERE, e.getClass().getSimpleName(), "doUpdate", e.getMessage(), e);
        }
        finally
        {
            // Runs after success, after a caught failure and after the rethrown copy error alike:
            // the main service is always started, the watchdog only if this run stopped it.
            try
            {
                log.info("Starting " + brand + " Service...");
                PlatformUtils.startService(systemPath, serviceName);
                log.info(brand + " Service restarted.");
            } catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "Service Start", e.getMessage(), e);
            }

            try
            {
                if (watchdogStopped)
                {
                    log.info("Starting " + brand + " Watchdog Service...");
                    PlatformUtils.startService(systemPath, wServiceName);
                    log.info(brand + " Watchdog Service restarted.");
                }
            } catch (Exception e)
            {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "Watchdog Start", e.getMessage(), e);
            }
        }

        log.info("Finished SequiSoft Update: " + brandName);

    }

    /**
     * Brand names that are not listed fall to the default mapping. On macOS the service name
     * always becomes <brandName>.watchdog, whatever the mapping gave.
     */
    private static void getWatchdogService(String brandName)
    {
        switch (brandName)
        {
            case "simpleclicks":
                wServiceName = "scWatchdog";
                brand = "SimpleClicks";
                break;
            case "fleetdrive":
                wServiceName = "fdWatchdog";
                brand = "FleetDrive";
                break;
            case "sequicount":
                wServiceName = "scWatchdog";
                brand = "SequiCount";
                break;
            case "iq4docsfleet":
                wServiceName = "iq4dWatchdog";
                brand = "IQ4docsFleet";
                break;
            default:
                wServiceName = "scWatchdog";
                brand = "SimpleClicks";
                break;
        }

        if (PlatformUtils.isMac())
        {
            wServiceName = brandName + ".watchdog";
        }
    }

    /**
     * Returns the platform-specific watchdogname value from lib/brand.nfo, null if the key is
     * absent and "" if the file cannot be read; callers treat null and "" the same and keep the
     * mapped name.
     */
    public static String getWatchdogName(String systemPath)
    {
        Properties properties = new Properties();

        try
        {
            FileInputStream f = new FileInputStream(systemPath + "/lib/brand.nfo");

            properties.load(f);

            String wdServiceName = "";

            if (PlatformUtils.isMac())
            {
                wdServiceName = properties.getProperty("agent.macwatchdogname");
            }
            else if (!PlatformUtils.isMac())
            {
                wdServiceName = properties.getProperty("agent.watchdogname");
            }

            f.close();

            return wdServiceName;
        }
        catch (Exception ex)
        {
        }

        return "";
    }

    /**
     * Runs after the bulk copy, so it repeats the name lookup against the newly copied
     * lib/brand.nfo. The resulting wServiceName is also the one the finally block restarts.
     */
    private static void installWatchdogService(String systemPath, String brandName, String serviceName) throws Exception
    {
        log.info("Installing Watchdog Service");

        // Get Watchdog Service Name
        getWatchdogService(brandName);

        String secondName = getWatchdogName(systemPath);

        if (!StringUtils.isNullOrEmpty(secondName))
        {
            wServiceName = secondName;
        }

        if (PlatformUtils.isWindows())
        {
            // copy the service executables for the watchdog service name
            if (!FileUtils.exists(systemPath + "/" + wServiceName + ".exe"))
            {
                FileUtils.copy(systemPath + "/" + serviceName + ".exe", systemPath + "/" + wServiceName + ".exe", true);
            }

            if (!FileUtils.exists(systemPath + "/" + wServiceName + "32.exe"))
            {
                FileUtils.copy(systemPath + "/" + serviceName + "32.exe", systemPath + "/" + wServiceName + "32.exe", true);
            }

            if (!FileUtils.exists(systemPath + "/" + wServiceName + "64.exe"))
            {
                FileUtils.copy(systemPath + "/" + serviceName + "64.exe", systemPath + "/" + wServiceName + "64.exe", true);
            }
        }

        PlatformUtils.installService(systemPath, brand + " Watchdog", brand + " Watchdog Service", "agent.watchdog.Main", wServiceName, "watchdog.jar", "", "50", null);
        PlatformUtils.startService(systemPath, wServiceName);
    }

    /**
     * Each call to format uses a new Date, so the three yyyyMMdd_HHmmss suffixes can differ when a
     * copy crosses a second boundary. config and db are always backed up; agents only when that
     * directory exists.
     */
    public static void runBackup(String systemPath) throws Exception
    {
        DateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");

        log.info("Creating config backup");
        String path = systemPath + "/config_" + format.format(new Date());
        PathUtils.createDirectory(path);
        FileUtils.copy(systemPath + "/config", path, true);

        log.info("Creating db backup");
        path = systemPath + "/db_" + format.format(new Date());
        PathUtils.createDirectory(path);
        FileUtils.copy(systemPath + "/db", path, true);

        if (new File(systemPath + "/agents").exists())
        {
            log.info("Creating agents backup");
            path = systemPath + "/agents_" + format.format(new Date());
            PathUtils.createDirectory(path);
            FileUtils.copy(systemPath + "/agents", path, true);
        }
    }

    public static void initLog(String systemPath)
    {
        // The format must be set before the SimpleFormatter is created. It prints the timestamp
        // with milliseconds, [level][logger name], the message and any throwable.
        System.setProperty("java.util.logging.SimpleFormatter.format",
                "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL [%4$s][%3$s] - %5$s %6$s%n");
        log = Logger.getLogger("updater");

        try
        {
            // One file is appended to across runs and holds up to 2097152 bytes (2 MiB); with a
            // count of 1, the file starts over once it passes that size.
            logHandler = new FileHandler(systemPath + "/log/sequisoft.updater", 2097152, 1, true);
            logHandler.setFormatter(new SimpleFormatter());
            log.addHandler(logHandler);
        }
        catch (IOException | SecurityException e)
        {
        }
    }

    /**
     * Agent keys are read first. With no agent version, the server keys are used and isAgent
     * becomes false, while release.date comes from the same key either way. A known producttype
     * then sets the role flags; any other value leaves them unchanged. A missing file leaves build
     * empty, which setUpdateFlags treats as a fresh install.
     */
    public static void getVersion(String systemPath)
    {
        Properties properties = new Properties();

        try
        {
            FileInputStream f = new FileInputStream(systemPath + "/lib/version.nfo");

            properties.load(f);

            version = properties.getProperty("version.agent");
            build = properties.getProperty("version.agentbuildno");
            producttype = properties.getProperty("version.product");
            releaseDate = properties.getProperty("release.date");

            if (StringUtils.isNullOrEmpty(version))
            {
                version = properties.getProperty("version.server");
                build = properties.getProperty("version.serverbuildno");
                isAgent = false;
            }

            if (!StringUtils.isNullOrEmpty(producttype))
            {
                switch (producttype)
                {
                    case "agent":
                        isAgent = true;
                        isThinAgent = false;
                        isServer = false;
                        break;
                    case "thinagent":
                        isAgent = false;
                        isThinAgent = true;
                        isServer = false;
                        break;
                    case "server":
                        isAgent = false;
                        isThinAgent = false;
                        isServer = true;
                        break;
                }
            }

            f.close();
        }
        catch (Exception ex)
        {
        }
    }


    /**
     * Uses the same agent-then-server fallback on the package's version.nfo but does not change
     * any role flags; on failure the fields stay empty.
     */
    public static void getUpdateVersion(String updatePath)
    {
        Properties properties = new Properties();

        try
        {
            FileInputStream f = new FileInputStream(updatePath + "/lib/version.nfo");

            properties.load(f);

            updateVersion = properties.getProperty("version.agent");
            updateBuild = properties.getProperty("version.agentbuildno");
            updateReleaseDate = properties.getProperty("release.date");

            if (StringUtils.isNullOrEmpty(updateVersion))
            {
                updateVersion = properties.getProperty("version.server");
                updateBuild = properties.getProperty("version.serverbuildno");
            }

            f.close();
        }
        catch (Exception ex)
        {
        }
    }
}
