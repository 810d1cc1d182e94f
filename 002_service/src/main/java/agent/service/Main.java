/*
 * Boots and stops the agent service process. main hands "stop" to stop() and anything else to
 * start(). start() runs a long fixed sequence: JVM properties and a shutdown hook, version data,
 * command-line flags, a single-instance check on a UDP port, configuration and logging, startup
 * corrections, licenses, the database store, SNMP, the backend server, the scheduler and message
 * queues. It then blocks on the AgentBackendService instance's monitor until the server stops,
 * tears components down and may launch an update or restart. Database failures are written as fail
 * flag, type and error into the tasks-runned state before exiting, and the next start reads that
 * flag when deciding whether to load a rescue database.
 */
package agent.service;

import components.agent.amq.AmqManager;
import components.agent.backend.AgentBackendService;
import components.agent.handler.AgentHandlers;
import components.agent.handler.ConfigHandler;
import components.agent.handler.DefinitionHandler;
import components.agent.handler.StoreHandler;
import components.agent.interfaces.IAgentHandlers;
import components.agent.interfaces.IConfigHandler;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.agent.manager.ConfigManager;
import components.agent.manager.QueueManager;
import components.agent.manager.ScheduleManager;
import components.agent.schedulers.tasks.GarbageCollector;
import components.agent.store.AgentStore;
import components.agent.store.FixLevel;
import components.agent.update.SystemUpdater;
import components.agent.widget.WidgetMessageQueue;
import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.exceptions.SchemaUpdateException;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.configuration.DatabaseConfig;
import components.common.configuration.UpdateTestMode;
import components.common.log.MyLogManager;
import components.common.objectchanges.ObjectChangesList;
import components.common.rabbitmq.AmqConfig;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;
import components.common.store.DbEngineTypes;
import components.core.configuration.AgentConfig;
import components.core.configuration.SnmpConfig;
import components.core.contacts.Customer;
import components.core.device.alerts.AlertSetFixes;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.manager.NetworkManager;
import components.core.snmp.SnmpCore;
import components.core.update.BaseSystemUpdater;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.net.ssl.SSLSocketFactory;

public class Main {
	/**
	 * Set from the configuration's agent id during start(), so it is null until configuration has
	 * loaded; later steps use it to look up this agent's handlers in AgentManager and to set up
	 * the garbage collector, widget queue and message-queue consumers.
	 */
	public static String agentId;

	// Check if Stop was already called
	public static boolean stopCalled = false;
	// Preserver DatagramSocket
	private static DatagramSocket runningSocket;
	// Port for Socket Instance Checker
	private final static int checkPort = 25111;

   static {
      // Set in the static initializer so both properties are in place before main runs and before
      // this class opens any socket or TLS connection.
      System.setProperty("jdk.tls.rejectClientInitiatedRenegotiation", "true");      
      System.setProperty("java.net.preferIPv4Stack", "true");
   }

	/**
	 * Only the first argument selects the mode: "stop" goes to stop(), and any other value or an
	 * empty argument list goes to start(), which also receives the full array for flag parsing.
	 */
	public static void main(String[] args) {
		if (args.length > 0) {
			if ("stop".equals(args[0])) {
				Main.stop(args);
			} else {
				Main.start(args);
			}
		} else {
			Main.start(args);
		}
	}

	/**
	 * Probes for another instance by binding a UDP socket on checkPort; a SocketException from the
	 * bind is taken as "port held" and yields true. On success the socket stays open in
	 * runningSocket, so this process now holds the port and a second call also returns true;
	 * start() checks runningSocket for null to tell its own hold apart from another instance's.
	 */
	public static boolean isRunning() {
		boolean result = false;
		try {
			runningSocket = new DatagramSocket(checkPort);
		} catch (SocketException ex) {
			result = true;
		}
		return result;
	}

	/**
	 * Stops the agent once per JVM: a repeat call only logs and returns, and stopCalled tells the
	 * shutdown hook and start() that stop() owns the exit. It ends with System.exit(0), or
	 * System.exit(1) when stopping throws.
	 */
	public static void stop(String[] args) {
		try {
			if (stopCalled) {
				LogManager.logger.getLog().info("Stopping of" + Branding.agentName + " allready requested...");
				return;
			}

			stopCalled = true;
			LogManager.logger.getLog().info("Stopping " + Branding.agentName + "...");
			AgentBackendService.getInstance().stopServer();

			// Entering this monitor blocks while another thread holds it; start() holds it across
			// its wait loop and teardown, so this message is logged only once that block no longer
			// holds the monitor.
			synchronized (AgentBackendService.getInstance()) {
				LogManager.logger.getLog().info(Branding.agentName + " Stop finished");
			}

		} catch (Exception ex) {
			LogManager.logger.getLog().log(Level.SEVERE, "Error when stopping " + Branding.agentName + ": " + ex.getMessage(), ex);
			System.exit(1);
		}

		System.exit(0);
	}

	/**
	 * Registers the packages whose version data the agent reports and returns the shared
	 * RuntimeUtils. When agent.service has no implementation version, the values come from
	 * version.nfo in the working directory. That file supplies the agent version, the release date
	 * (stored as specificationVersion and parsed by start() as dd.MM.yyyy), the build number
	 * (stored as specificationVendor), and the GUI, components and SNMP versions. A missing or
	 * unreadable file throws to the caller.
	 */
	public static RuntimeUtils setupRTL() throws Exception {
		RuntimeUtils rtl = RuntimeUtils.getInstance();

		// Base RTL is allways present
		rtl.addPackage("agent.service");
		rtl.addPackage("agent.gui");
		rtl.addPackage("components.agent");
		rtl.addPackage("components.snmp");
		rtl.addJavaPackage();

		// Version from version.nfo
		if (StringUtils.isNullOrEmpty(rtl.getPackage("agent.service").implementationVersion)) {
			Properties properties = new Properties();
			FileInputStream versionFile = new FileInputStream("version.nfo");
			properties.load(versionFile);

			rtl.getPackage("agent.service").implementationVersion = properties.getProperty("version.agent");
			rtl.getPackage("agent.service").specificationVersion = properties.getProperty("release.date");
			rtl.getPackage("agent.service").specificationTitle = "simpleclicks";
			rtl.getPackage("agent.service").implementationTitle = "SimpleClicks Agent";
			rtl.getPackage("agent.service").specificationVendor = properties.getProperty("version.agentbuildno");

			rtl.getPackage("agent.gui").implementationVersion = properties.getProperty("version.gui");
			rtl.getPackage("agent.gui").implementationTitle = "SimpleClicks Agent GUI";

			rtl.getPackage("components.agent").implementationVersion = properties.getProperty("version.components");
			rtl.getPackage("components.agent").implementationTitle = "SimpleClicks Agent Components";

			rtl.getPackage("components.snmp").implementationVersion = properties.getProperty("version.snmp");
			rtl.getPackage("components.snmp").implementationTitle = "SimpleClicks SNMP Components";

			versionFile.close();
		}

		return rtl;
	}

	/**
	 * Enables update test mode when UpdateTestMode.load finds its settings under the config path.
	 * In that case the update check switches to a minute-based interval taken from the test
	 * settings, with days and hours enabled and runMinute 0, and all four update URLs are replaced
	 * by the test URLs. When load returns false, BaseSystemUpdater.updateTest is reset to null; if
	 * load or an override throws, the exception is only reported and updateTest keeps the instance
	 * created on the first line.
	 */
	public static void initUpdateTest(IConfigHandler configHandler) {
		BaseSystemUpdater.updateTest = new UpdateTestMode();
		try {
			if (BaseSystemUpdater.updateTest.load(configHandler.getSystemConfig().getConfigPath())) {
				// Setup Update;
				TaskIntervalConfig updateCheck = configHandler.getSystemConfig().getUpdateCheckIntervalConfig();
				updateCheck.intervalUnit = IntervalUnitEnum.Minute.getValue();
				updateCheck.setDays(true);
				updateCheck.setHours(true);
				updateCheck.interval = BaseSystemUpdater.updateTest.getUpdateIntervall();
				updateCheck.runMinute = 0;

				// Update URLs
				configHandler.getUpdateConfig().setAgentUpdateUrl(BaseSystemUpdater.updateTest.getAgentUpdateUrl());
				configHandler.getUpdateConfig().setModelUpdateUrl(BaseSystemUpdater.updateTest.getModelUpdateUrl());
				configHandler.getUpdateConfig().setKeyUpdateUrl(BaseSystemUpdater.updateTest.getKeyUpdateUrl());
				configHandler.getUpdateConfig().setJREUpdateUrl(BaseSystemUpdater.updateTest.getJREUpdateUrl());

				// Log test Config
				LogManager.logger.getLog().warning("!!!!!!!!!!!!!!!!!!! Entering Update testmode: " + BaseSystemUpdater.updateTest.getUpdateIntervall());
				LogManager.logger.getLog().warning(BaseSystemUpdater.updateTest.toString());
				LogManager.logger.getLog().warning("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

			} else {
				BaseSystemUpdater.updateTest = null;
			}
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		}
	}

	/**
	 * Logs every cipher suite the default SSL socket factory supports, sorted by name through the
	 * TreeMap. Supported suites are entered as false, then default suites overwrite their entry
	 * with true, so each name appears once and only defaults get the star. With "%-5s%s", a
	 * default suite prints as the star padded to five columns, then its name. The
	 * https.cipherSuites system property is logged as well when set.
	 */
	public static void logCiphers() {
		SSLSocketFactory ssf = (SSLSocketFactory) SSLSocketFactory.getDefault();
		TreeMap<String, Boolean> ciphers = new TreeMap<String, Boolean>();
		for (String cipher : ssf.getSupportedCipherSuites()) {
			ciphers.put(cipher, false);
		}
		for (String cipher : ssf.getDefaultCipherSuites()) {
			ciphers.put(cipher, true);
		}

		LogManager.logger.getLog().info("CipherSuites (* default):");
		for (Map.Entry<String, Boolean> cipher : ciphers.entrySet()) {
			LogManager.logger.getLog().info(String.format("   %-5s%s", (cipher.getValue() ? '*' : ' '), cipher.getKey()));
		}

		if (!StringUtils.isNullOrEmpty(System.getProperty("https.cipherSuites"))) {
			LogManager.logger.getLog().info("HttpsCiphers:");
			LogManager.logger.getLog().info(System.getProperty("https.cipherSuites"));
		}
	}
	
	/**
	 * Reports the charset name an OutputStreamWriter picks when given no charset, which is the
	 * platform default; the writer wraps an in-memory stream and nothing is written.
	 */
	private static String getDefaultCharSet() {
	    OutputStreamWriter writer = new OutputStreamWriter(new ByteArrayOutputStream());
	    String enc = writer.getEncoding();    
	    return enc;
	}

	private static void devTests(String[] args) {
	}

	/**
	 * Runs the whole startup on the calling thread and then stays in the final wait loop until the
	 * backend server stops. Steps whose failure ends the process with code 1 are configuration,
	 * filesystem, network manager, licenses, database, SNMP engine, backend server and scheduler;
	 * other steps are reported and skipped. LogManager.logger is only built by this method once
	 * configuration has loaded, which is why earlier messages go to System.out.
	 */
	public static void start(String[] args) {
		// init runs first because it sets java.util.logging.manager, which the logging framework
		// reads when its LogManager class is first loaded, and because it registers the shutdown
		// hook before any service starts.
		Main.init();
		RuntimeUtils rtl = null;
		Date releaseDate = null;
		String baseDataPath = "";
		boolean skipPortCheck = true;
		boolean foundRunningInstance = false;

		try {
			// init RTL
			rtl = Main.setupRTL();
			if (!StringUtils.isNullOrEmpty(rtl.getPackage("agent.service").specificationVersion)) {
				releaseDate = new SimpleDateFormat("dd.MM.yyyy").parse(rtl.getPackage("agent.service").specificationVersion);
			}

			System.out.println(rtl.printJVMParams());
		} catch (Exception ex) {
			System.out.println("Unable to read version info: " + ex.getMessage());
			// Without version data startup continues with the bare RuntimeUtils instance, and
			// releaseDate stays null, so the startup log prints null for it.
			rtl = RuntimeUtils.getInstance();
		}

		// Process params
		for (String arg : args) {
			// Argument for no login
			if (arg.equals("-nologin")) {
				rtl.nologin = true;
				AgentBackendService.getInstance().backendLogin.setNoLogin(true);
			}
			// Argument for branding
			if (arg.equals("-branding")) {
				rtl.branding = true;
				AgentBackendService.getInstance().backendLogin.setAllowBranding(true);
			}
			// Argument to compact dbs on start
			if (arg.equals("-compact")) {
				rtl.compactDbs = true;
			}
			// Argument to defrag dbs on start
			if (arg.equals("-defrag")) {
				rtl.defragDbs = true;
			}
			if (arg.equals("-ciphers")) {
				rtl.logCiphers = true;
			}
			if (arg.equals("-skipDefinitionCheck")) {
				rtl.skipDefinitionCheck = true;
			}
			if (arg.equals("-skipPortCheck")) {
				skipPortCheck = true;
			}
			if (arg.equals("-thinAgentService987654321")) {
				rtl.thinAgentServiceBooked = true;
			}
			if (arg.equals("-widgetService987654321")) {
				rtl.widgetServiceBooked = true;
			}
			// Each argument is compared on its own against every flag, so order does not matter
			// and unknown arguments are ignored; for repeated -baseDataPath= arguments the last
			// one wins. replace strips the prefix, so "-baseDataPath=/opt/data" yields
			// "/opt/data".
			if (arg.startsWith("-baseDataPath=")) {
				baseDataPath = arg.replace("-baseDataPath=", "");
			}
		}

		// Waits up to five rounds of 60 seconds, about five minutes, for another instance to
		// release checkPort. When the port is free, the first isRunning call binds it for this
		// process and returns false, so the loop ends at once.
		int tryCount = 5;
		while (Main.isRunning() && tryCount > 0) {
			System.out.println("An other instance is still Running!! Waiting 60 secs for exit of other instance.");
			tryCount--;
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
			}
		}
		// Check for running Instance SCSA
		if (Main.isRunning() && runningSocket == null) {
			// isRunning is called again here. If this process already bound the port, that bind
			// fails and returns true, but runningSocket is then non-null, so only a port held
			// elsewhere reaches this branch. With skipPortCheck false the process exits with code
			// 2; otherwise it continues and foundRunningInstance is logged once logging is ready.
			if (!skipPortCheck) {
				System.out.println("An other instance is still Running!!! Exiting with error 2.");
				System.exit(2);
			} else {
				foundRunningInstance = true;
			}
		}

		System.out.println(rtl.printCmdLine());

		System.out.println("Default Charset="+Charset.defaultCharset());
		System.out.println("file.encoding="+System.getProperty("file.encoding"));
		System.out.println("Default Charset="+Charset.defaultCharset());
		System.out.println("Default Charset in Use="+getDefaultCharSet());
		
		
		// Load Configuration
		IConfigHandler configHandler = null;
		IAgentHandlers agentData = null;

		// The ConfigHandler is created for baseDataPath and registered as the current
		// configuration before anything reads it. Exceptions escaping the nested blocks land in
		// the outer catch, which prints to System.out because the log handler may not exist yet.
		try {
			configHandler = ConfigHandler.getNewInstance(baseDataPath, null);
			ConfigManager.setCurrentConfig(configHandler);

			try {
				// Init LogManager
				 LogManager.logger = new LogHandler(configHandler.getSystemConfig());
				// ErrorHandler shares the log handler just built from the system config, so its
				// reports go to the same logs from here on.
				ErrorHandler.logger = LogManager.logger;

				// Init agent manager
				AgentManager.initInstance(false, false);

				// Add Agent to manager
				agentData = AgentManager.getInstance().addAgent(new AgentHandlers(configHandler.getAgentId()));
				agentData.setConfigHandler(configHandler);

				// Init config and load config
				configHandler.init();
				configHandler.loadConfig();

				try {
					// The startup attempt time is saved right after loading, before any step that
					// can exit; a failure to save it is only reported.
					configHandler.getTasksRunned().updateStartupTryTime();
					configHandler.getTasksRunned().save(configHandler.getSystemConfig().getConfigPath(), true, true);
				} catch (Exception ex) {
					ErrorHandler.handleException(ex);
				}

				if (foundRunningInstance == true) {
					LogManager.logger.getLog().warning("Found other running instance. Port: " + checkPort + " is in use.");
				}

				configHandler.cleanTemp();

				// Check Branding Set
				configHandler.restoreBrandingSet();

				// An empty SNMP implementation defaults to "v1". A non-empty runtime value that
				// differs from the configured one then replaces it and is saved at once; for
				// example, config "v1" with runtime "v3" writes "v3" into the SNMP config.
				if (StringUtils.isNullOrEmpty(configHandler.getSnmpConfig().getSnmpImplementation())) {
					configHandler.getSnmpConfig().setSnmpImplementation("v1");
				}

				// Check for SNMP Implementation
				if (!StringUtils.isNullOrEmpty(RuntimeUtils.getInstance().snmpImplementation)
						&& !configHandler.getSnmpConfig().getSnmpImplementation().equals(RuntimeUtils.getInstance().snmpImplementation)) {
					configHandler.getSnmpConfig().setSnmpImplementation(RuntimeUtils.getInstance().snmpImplementation);
					configHandler.getSnmpConfig().save(configHandler.getSystemConfig().getConfigPath(), true, true);
				}

				// Set AgentID global
				Main.agentId = configHandler.getAgentId();

				// Each platform test is separate, so a system passing more than one runs
				// runHomeAgentUpdate once per matching check. The Raspberry case scans /home/admin
				// and the others scan the base data path, all for files matching the update
				// archive pattern.
				if (rtl.isRaspberry()) {
					new SystemUpdater().runHomeAgentUpdate(agentData, "/home/admin", "SimpleClicks_Agent_Update-.*\\.aup");
				}
				if (rtl.isUnix()) {
					new SystemUpdater().runHomeAgentUpdate(agentData, configHandler.getSystemConfig().getBaseDataPath(), "SimpleClicks_Agent_Update-.*\\.aup");
				}
				if (rtl.isWindows()) {
					new SystemUpdater().runHomeAgentUpdate(agentData, configHandler.getSystemConfig().getBaseDataPath(), "SimpleClicks_Agent_Update-.*\\.aup");
				}

				// Check for recommendation to defrag on Start
				try {
					// Check if database is embedded HSQL
					if (configHandler.getDatabaseConfig().getDbEngine() == DbEngineTypes.HSQLEmbedded.getValue()) {
						// This size check runs only for embedded HSQL and takes the size in whole
						// megabytes (bytes / 1024 / 1024) against 5 * 1024 and 2 * 1024. A 6 GiB
						// file gives 6144 > 5120 and requests compacting. A 3 GiB file gives 3072,
						// which passes only the 2048 test and requests defragmenting. Exactly 2048
						// requests neither. Errors here are ignored, so this check never stops
						// startup.
						File dbFile = new File(configHandler.getDatabaseConfig().getStoreConfig().path + "\\hsql\\db.data");

						if (dbFile.exists()) {
							if (((dbFile.length() / 1024) / 1024) > (long) 5 * 1024) {
								rtl.compactDbs = true;
							} else if (((dbFile.length() / 1024) / 1024) > (long) 2 * 1024) {
								rtl.defragDbs = true;
							}
						}
					}
				} catch (Exception ex) {
				}
			} catch (Exception e) {
				ErrorHandler.handleException(e);
				LogManager.logger.getLog().severe("Unable to load " + Branding.agentName + " configuration. " + Branding.agentName + " will exit now!");
				System.exit(1);
			}

			// All StartupFixes calls share one try, so an exception in one skips every later call
			// in this list; the failure is logged as a warning and startup goes on, followed by
			// initUpdateTest, whose overrides are thus the last values set in this sequence.
			try {
				StartupFixes.init(configHandler);
				StartupFixes.fixNetworkSettings(configHandler);
				StartupFixes.fixProxySettings(configHandler);
				StartupFixes.fixSnmpSettings(configHandler);
				StartupFixes.fixEventSettings(configHandler);
				StartupFixes.fixSyncSettings(configHandler);
				StartupFixes.fixSystemConfig(configHandler);
				StartupFixes.fixBackupUNCPath(configHandler);
				StartupFixes.fixThresholdSettings(configHandler);
				StartupFixes.fixIntervalSettings(configHandler);

			} catch (Exception ex) {
				ErrorHandler.handleException(ex);
				LogManager.logger.getLog().warning("Unable to implement " + Branding.agentName + " StartupFixes.");
			}

			// Init UpdateTest
			Main.initUpdateTest(configHandler);

			// The booking flags from the command line are copied into the agent config; without
			// them the config keeps whatever it loaded.
			if (rtl.thinAgentServiceBooked == true) {
				configHandler.getAgentConfig().setThinAgentServiceBooked(true);
			}
			if (rtl.widgetServiceBooked == true) {
				configHandler.getAgentConfig().setWidgetServiceBooked(true);
			}
		} catch (Exception e) {
			System.out.println(AgentErrorHandler.getMessage(e));
			System.out.println("Unable to load " + Branding.agentName + " configuration. " + Branding.agentName + " will exit now!");
			System.exit(1);
		}

		// Init Filesystem
		if (!configHandler.getSystemConfig().initDirectories()) {
			// A false result from initDirectories ends the process with code 1 before any
			// template, definition or store work.
			LogManager.logger.getLog().severe("Unable to init " + Branding.agentName + " filesystem. " + Branding.agentName + " will exit now!");
			System.exit(1);
		}

		// Template restore, definition corrections and log-file cleanup each have their own try,
		// so one failing does not skip the others.
		try {
			configHandler.restoreCustomTpls();
		} catch (Exception ex) {
			ErrorHandler.handleException(ex);
			LogManager.logger.getLog().warning("Unable to restore " + Branding.agentName + " Custom Templates.");
		}

		try {
			StartupFixes.fixDefinitions(configHandler);
		} catch (Exception ex) {
			ErrorHandler.handleException(ex);
			LogManager.logger.getLog().warning("Unable to fix " + Branding.agentName + " Device Definitions.");
		}

		// Run GC cleaner on Agent
		try {
			(new GarbageCollector(Main.agentId)).runCleaner("logFileCleaner");
		} catch (Exception ex) {
			ErrorHandler.handleException(ex);
			LogManager.logger.getLog().warning("Unable to clean " + Branding.agentName + " Log Files.");
		}

		// Failures while logging startup information are ignored. The charset is logged three
		// ways: the file.encoding property, the encoding a default InputStreamReader reports, and
		// Charset.defaultCharset.
		try {
			// Print log startup message
			LogManager.logger.getLog().info("Starting " + Branding.agentName + " Version: " + rtl.getPackage("agent.service").implementationVersion + " Build: "
					+ rtl.getPackage("agent.service").specificationVendor + " Release Date: " + releaseDate);
			LogManager.logger.getLog().info("OS Name: " + rtl.osName + " Version: " + rtl.osVersion + " Arch: " + rtl.osArch);

			// Print Process ID
			String pid = ManagementFactory.getRuntimeMXBean().getName();
			LogManager.logger.getLog().info("Process ID: " + pid);

			LogManager.logger.getLog().info("Java Runtime: " + rtl.javaVendor + " Version: " + rtl.javaVersion + " Home: " + rtl.javaHome);
			LogManager.logger.getLog().info("JVM Net prefer IPV4: " + System.getProperty("java.net.preferIPv4Stack"));
			LogManager.logger.getLog().info("JVM TLS reject ClientInitiatedRenegotiation: " + System.getProperty("jdk.tls.rejectClientInitiatedRenegotiation"));
			

			LogManager.logger.getLogPerformance().info(
					"Starting " + Branding.agentName + " Version: " + rtl.getPackage("agent.service").implementationVersion + " Build: " + rtl.getPackage("agent.service").specificationVendor
							+ " Release Date: " + releaseDate);
			LogManager.logger.getLogPerformance().info("Java Runtime: " + rtl.javaVendor + " Version: " + rtl.javaVersion + " Home: " + rtl.javaHome);

			// Show current memory statistics
			RuntimeUtils.getInstance().logMemoryStats(LogManager.logger.getLogPerformance());

			if (rtl.logCiphers) {
				logCiphers();
			}
			
			String defaultCharacterEncoding = System.getProperty("file.encoding");
			LogManager.logger.getLog().info("JVM defaultCharacterEncoding by property: "+defaultCharacterEncoding+ " defaultCharacterEncoding by code: "+getDefaultCharEncoding()+ " defaultCharacterEncoding by charSet: "+Charset.defaultCharset());
			
		} catch (Exception ex) {
			// Log startup may be failed
		}

		// Init std err log
		LogManager.logger.initLogStdErr();

		// Init SyncLog
		if (configHandler.getSyncConfig().isSyncEnabled()) {
			// The sync and auth logs are opened only when their features are enabled in the
			// configuration.
			LogManager.logger.initLogSync();
		}
		// Init Auth Log
		if (configHandler.getSystemConfig().isEnableAuthLog()) {
			LogManager.logger.initLogAuth();
		}

		try {
			StartupFixes.fixTemplates();
		} catch (Exception ex) {
			ErrorHandler.handleException(ex);
		}

		// The network manager is initialised before the license and store steps, and its failure
		// ends the process.
		try {
			NetworkManager.initInstance();
		} catch (Exception e) {
			ErrorHandler.handleException(e);
			LogManager.logger.getLog().severe("Unable init Network Manager. " + Branding.agentName + " will exit now!");
			System.exit(1);
		}

		// initLicenseHandler runs before any license query. A demo license is added when the
		// config holds no licenses and is not flagged invalid. Otherwise, in dev GUI mode only,
		// another one is added when the current license is an invalid demo license. Support is
		// logged as a date, or as no support when getSupportUntil is null; any exception here is
		// fatal.
		try {
			// Load License handler
			agentData.initLicenseHandler();

			// Check and Add Demo license
			if (configHandler.getAgentConfig().getLicenses().size() == 0 && !configHandler.getAgentConfig().isInvalid()) {
				agentData.getLicenseHandler().addDemoLicense(60, 1000);
			} else if (RuntimeUtils.getInstance().useDevGUI) {
				if (AgentManager.getInstance().getLicenseHandler(Main.agentId).getLicenseInfo().isLicenseValid() == false
						&& AgentManager.getInstance().getLicenseHandler(Main.agentId).getLicenseInfo().getLicenseType().equalsIgnoreCase("demo")) {
					agentData.getLicenseHandler().addDemoLicense(60, 1000);
				}
			}

			// Log Support Status
			Date supportUntil = agentData.getLicenseHandler().getSupportUntil();
			if (agentData.getLicenseHandler().getSupportUntil() != null) {
				LogManager.logger.getLog().info(Branding.agentName + " Support valid Until: " + supportUntil);
			} else {
				LogManager.logger.getLog().info(Branding.agentName + " has no valid support.");
			}
		} catch (Exception e) {
			ErrorHandler.handleException(e);
			LogManager.logger.getLog().severe("Unable init Agent Licenses. " + Branding.agentName + " will exit now!");
			System.exit(1);
		}

		// Start HostServe Service
		NetworkManager.getInstance().startHostService();

		// A rescue database is loaded only when the previous run recorded a database failure and
		// baseDataPath/dbRescue exists, and the failure state is cleared and saved before loading.
		// The finally block deletes dbRescue whenever it exists, including when no load was
		// attempted or the load failed.
		String rescuePath = configHandler.getSystemConfig().getBaseDataPath() + "/dbRescue";
		try {

			try {
				// Do some rescue attempt
				if (configHandler.getTasksRunned().isDbFail() && FileUtils.exists(rescuePath)) {
					try {
						configHandler.getTasksRunned().setDbFail(false);
						configHandler.getTasksRunned().setDbFailType(0);
						configHandler.getTasksRunned().setDbFailError("");
						configHandler.getTasksRunned().save(configHandler.getSystemConfig().getConfigPath(), true, true);
					} catch (Exception ex) {
						ErrorHandler.handleException(ex);
					}

					LogManager.logger.getLog().info("Found server rescue database. Start loading the rescue database.");
					Main.loadRescueDb(configHandler, rescuePath);
					LogManager.logger.getLog().info("Rescue database successfully loaded.");
				}
			} catch (Exception e) {
				ErrorHandler.handleException(e);
			}
		} finally {
			try {
				// delete rescue db local copy
				if (FileUtils.exists(rescuePath)) {
					PathUtils.delete(rescuePath, true);
				}
			} catch (IOException e) {
			}
		}

		// Reset database failure state
		try {
			// The failure state is cleared before the store opens; each database failure path
			// below sets it again with its own type before exiting.
			configHandler.getTasksRunned().setDbFail(false);
			configHandler.getTasksRunned().setDbFailType(0);
			configHandler.getTasksRunned().setDbFailError("");
			configHandler.getTasksRunned().save(configHandler.getSystemConfig().getConfigPath(), true, true);
		} catch (Exception ex) {
			ErrorHandler.handleException(ex);
		}

		// Compact and defragment flags are on only for the first initStoreHandler call and are
		// switched off right after it, so the store restarts below do not compact or defragment
		// again.
		try {
			if (rtl.compactDbs) {
				agentData.getConfigHandler().getDatabaseConfig().setCompactOnStart(true);
			}
			if (rtl.defragDbs) {
				agentData.getConfigHandler().getDatabaseConfig().setDefragOnStart(true);
			}

			// An exception from initStoreHandler skips to the outermost catch, where the fail type
			// is derived from the exception.
			IStoreHandler store = agentData.initStoreHandler();

			// Reset compacting
			if (rtl.compactDbs) {
				agentData.getConfigHandler().getDatabaseConfig().setCompactOnStart(false);
			}
			if (rtl.defragDbs) {
				agentData.getConfigHandler().getDatabaseConfig().setDefragOnStart(false);
			}

			try {
				try {
					// The database version is always copied. The timestamp is copied only when the
					// store reports one, and it is logged next to the last recorded value when
					// that exists. Errors in this bookkeeping are ignored.
					Timestamp dbTimestamp = store.getStore().getDataStore().dbTimestamp;
					Timestamp lastDbTimestamp = configHandler.getTasksRunned().getDbTimestamp();

					// Setup db version
					configHandler.getTasksRunned().setDbVersion(store.getStore().getDataStore().dbVersion);

					// Setup timestamp
					if (dbTimestamp != null) {
						if (lastDbTimestamp != null) {
							LogManager.logger.getLog().info(String.format("Database Timestamp current: %s, last: %s", dbTimestamp, lastDbTimestamp));
						} else {
							LogManager.logger.getLog().info(String.format("Database Timestamp current: %s", dbTimestamp));
						}
						configHandler.getTasksRunned().setDbTimestamp(store.getStore().getDataStore().dbTimestamp);
					}
				} catch (Exception ex) {
				}

				// When runScript returns true for agentOnce.sql or agentScript.sql, the store is
				// shut down, closed and opened again, and store is reassigned so later steps use
				// the new handler. Script errors are logged but not fatal. Afterwards only
				// agentOnce.sql is deleted, whether or not it ran; agentScript.sql is left in
				// place.
				try {
					// Run Once Script on Database if exists
					if (store.getStore().runScript(configHandler.getDatabaseConfig().getStoreConfig().ddlPath + "/agentOnce.sql")) {
						// Restart store
						store.getStore().getDataStore().shutdownDb();
						store.close();
						store = agentData.initStoreHandler();
					}
				} catch (Exception e) {
					LogManager.logger.getLog().severe("Unable to run runOnce script on Database for Agent: " + Main.agentId);
				}

				try {
					// Run Unique Script on Database if exists
					if (store.getStore().runScript(configHandler.getDatabaseConfig().getStoreConfig().ddlPath + "/agentScript.sql")) {
						// Restart store
						store.getStore().getDataStore().shutdownDb();
						store.close();
						store = agentData.initStoreHandler();
					}
				} catch (Exception e) {
					LogManager.logger.getLog().severe("Unable to Run injected scripts on Database for Agent: " + Main.agentId);
				}

				// Delete Runonce if exists
				clearScript(configHandler.getDatabaseConfig().getStoreConfig().ddlPath + "/agentOnce.sql");

				// init QueueHandler
				try {
					// A QueueManager failure is fatal and recorded as fail type 0 with the
					// exception message.
					QueueManager.initInstance();
				} catch (Exception e) {
					LogManager.logger.getLog().severe("Unable to initialize QueueManager. " + Branding.agentName + " will exit now!");
					store = null;
					try {
						configHandler.getTasksRunned().setDbFail(true);
						configHandler.getTasksRunned().setDbFailType(0);
						configHandler.getTasksRunned().setDbFailError(e.getMessage());
						configHandler.getTasksRunned().save(configHandler.getSystemConfig().getConfigPath(), true, true);
					} catch (Exception ex) {
						ErrorHandler.handleException(ex);
					}
					System.exit(1);
				}

				// Load AgentData
				// To load Alert Sets without Devices
				if (store.getStore().getFixLevel() < 13) {
					// Below fix level 13, initHandlers runs with part assignment off so alert sets
					// load without devices; assignParts is switched back on before the alert-set
					// corrections run.
					store.getStore().assignParts = false;
				}
				agentData.initHandlers(true, true, QueueManager.getInstance());
				// To load Alert Sets without Devices end

				// Fix AlertSets
				store.getStore().assignParts = true;
				// Errors while correcting alert sets and building filters and locations are
				// ignored.
				try {
					AlertSetFixes.fixAlertSets(agentData.getAlertHandler(), configHandler);
					AlertSetFixes.buildAlertFilters(agentData.getAlertHandler(), configHandler);
					AlertSetFixes.buildAlertLocations();
				} catch (Exception ex) {
				}

			} catch (Exception e) {
				// Failures loading device-management data are recorded as fail type 4 before exit
				// code 1.
				LogManager.logger.getLog().severe("Unable to get Device Management data from Database instance. " + Branding.agentName + " will exit now!");
				store = null;
				try {
					configHandler.getTasksRunned().setDbFail(true);
					configHandler.getTasksRunned().setDbFailType(4);
					configHandler.getTasksRunned().setDbFailError(e.getMessage());
					configHandler.getTasksRunned().save(configHandler.getSystemConfig().getConfigPath(), true, true);
				} catch (Exception ex) {
					ErrorHandler.handleException(ex);
				}
				System.exit(1);
			}

			try {
				// The fix level check result is stored in the tasks-runned state; a failure is
				// recorded as fail type 2 and ends the process.
				configHandler.getTasksRunned().setDbFixLevel(FixLevel.checkFixlevel(store));
			} catch (Exception e) {
				ErrorHandler.handleException(e);
				LogManager.logger.getLog().severe("Unable to Run Fixlevel on Database. " + Branding.agentName + " will exit now!");
				store = null;
				try {
					configHandler.getTasksRunned().setDbFail(true);
					configHandler.getTasksRunned().setDbFailType(2);
					configHandler.getTasksRunned().setDbFailError(e.getMessage());
					configHandler.getTasksRunned().save(configHandler.getSystemConfig().getConfigPath(), true, true);
				} catch (Exception ex) {
					ErrorHandler.handleException(ex);
				}
				System.exit(1);
			}

		} catch (Exception e) {
			// Catches failures opening the store, plus anything else in this block that an inner
			// catch did not handle. The fail type starts at 0, and a SchemaUpdateException sets 3.
			// An SQLException caused by another SQLException sets 9 when that cause's error code
			// is -451, and 1 otherwise. A ClassNotFoundException cause sets 3. An SQLException
			// with no cause or another cause type, and any other exception, keeps 0.
			LogManager.logger.getLog().severe("Unable to open/connect to " + Branding.agentName + " Database instance. Please verify Database Settings!");
			ErrorHandler.handleException(e);
			LogManager.logger.getLog().severe(Branding.agentName + " will exit now!");

			try {
				configHandler.getTasksRunned().setDbFail(true);
				configHandler.getTasksRunned().setDbFailType(0);
				configHandler.getTasksRunned().setDbFailError(e.getMessage());

				// Check for Schema Update Exception
				if (e instanceof SchemaUpdateException) {
					configHandler.getTasksRunned().setDbFailType(3);
				} else if (e instanceof SQLException) {
					if (e.getCause() != null) {
						if (e.getCause() instanceof SQLException) {
							SQLException sqlCause = (SQLException) e.getCause();

							if (sqlCause.getErrorCode() == -451) {
								configHandler.getTasksRunned().setDbFailType(9);
							} else {
								configHandler.getTasksRunned().setDbFailType(1);
							}
						} else if (e.getCause() instanceof ClassNotFoundException) {
							configHandler.getTasksRunned().setDbFailType(3);
						}
					}
				}
				configHandler.getTasksRunned().save(configHandler.getSystemConfig().getConfigPath(), true, true);
			} catch (Exception ex) {
				ErrorHandler.handleException(ex);
			}
			System.exit(1);
		}

		// Unless -skipDefinitionCheck was given, definition files are validated; errors only
		// produce a warning.
		if (rtl.skipDefinitionCheck == false) {
			try {
				// Verify local Definitions
				LogManager.logger.getLog().info("Validating local Device Definitions files for corruptions");
				DefinitionHandler.validateDefinitionPath(configHandler.getSystemConfig().getDeviceDefinitionPath(), true, true, LogManager.logger.getLog());
			} catch (Exception ex) {
				ErrorHandler.handleException(ex);
				LogManager.logger.getLog().warning("Error during validation of " + Branding.agentName + " Device Definitions.");
			}
		}

		// Start Snmp Engine
		try {
			LogManager.logger.getLog().info("Initializing Snmp4J Engine....");
			// The instrumentation is handed to SnmpCore before initInstance so the engine has it
			// at initialisation; a failure here is fatal.
			SnmpCore.instrumentation = Agent.instrumentation;
			SnmpCore.initInstance(true);
		} catch (Exception e) {
			LogManager.logger.getLog().severe("Unable to initialize SnmpEngine. " + Branding.agentName + " will exit now!");
			System.exit(1);
		}

		// Check for update Key values
		try {
			// A failing key state check only logs a warning, and startup continues.
			new SystemUpdater().checkKeyState(agentData);
		} catch (Exception ex) {
			LogManager.logger.getLog().warning("Unable to connect to SimpleClicks Update and License Services");
		}

		// Check Snmp Settings
		if (configHandler.getSyncConfig().isSyncEnabled()) {
			// With sync enabled, a backed-up SNMP config found by loadBak is compared with the
			// current one, and the change list is persisted through this agent's store handler;
			// with no backup, the current SNMP config is saved instead.
			try {
				SnmpConfig snmpConfig = new SnmpConfig();
				if (snmpConfig.loadBak(configHandler.getSystemConfig().getConfigPath())) {
					ObjectChangesList changes = configHandler.getSnmpConfig().buildChangesList(snmpConfig, null);
					AgentManager.getInstance().getStoreHandler(Main.agentId).persistObjectChanges(changes);
				} else {
					configHandler.getSnmpConfig().save(configHandler.getSystemConfig().getConfigPath(), false, true);
				}

			} catch (Exception ex) {
				ErrorHandler.handleException(ex);
				LogManager.logger.getLog().warning("Error during Syncdata update for SnmpConfig.");
			}
		}

		// Set license dealer code when no customer contact no exists
		if (StringUtils.isNullOrEmpty0(agentData.getContactHandler().getClient().contactNo)) {
			// The dealer code is set only when the client contact number is null or empty
			// according to isNullOrEmpty0.
			agentData.getLicenseHandler().setLicenseDealerCode();
		}

		try {
			// Start Backend Server
			AgentBackendService.getInstance().initServer();
			// This is the server whose isRunning flag and monitor the final wait loop uses;
			// failing to init or start it ends the process.
			AgentBackendService.getInstance().startServer();
		} catch (Exception e) {
			ErrorHandler.handleException(e);
			LogManager.logger.getLog().severe("Unable to start " + Branding.agentName + " GUI Services. " + Branding.agentName + " will exit now!");
			System.exit(1);
		}

		// Enable Scheduler Tasks
		try {
			// The scheduler is initialised, then the sidecar configset is imported, then the
			// scheduler starts, so the import finishes before this method starts any scheduled
			// task.
			ScheduleManager.initInstance();
		} catch (Exception e) {
			ErrorHandler.handleException(e);
			LogManager.logger.getLog().severe("Unable to init scheduler timers. " + Branding.agentName + " will exit now!");
			System.exit(1);
		}

		// Load Sidecar configset if avaible
		Main.loadSidecarConfigset(configHandler);

		try {
			ScheduleManager.getInstance().start();
		} catch (Exception e) {
			ErrorHandler.handleException(e);
			LogManager.logger.getLog().severe("Unable to start scheduler timers. " + Branding.agentName + " will exit now!");
			System.exit(1);
		}

		// Start TrapListener
		try {
			// Start Trap Receiver
			NetworkManager.getInstance().startTrapReceiver();
		} catch (Exception e) {
			ErrorHandler.handleException(e);
			LogManager.logger.getLog().severe("Unable to start TrapReceiver. Receiving of status traps is disabled!");
		}

		// Log startup time
		try {
			// The startup time is saved once all required services are up; saving failures are
			// only reported.
			configHandler.getTasksRunned().updateStartupTime();
			configHandler.getTasksRunned().save(configHandler.getSystemConfig().getConfigPath(), true, true);
		} catch (Exception ex) {
			ErrorHandler.handleException(ex);
		}

		// Start Widget Message Queue
		try {
			// The widget queue is initialised for this agent id, loaded and started; a failure
			// disables widget message handling only.
			WidgetMessageQueue.initInstance(Main.agentId);
			WidgetMessageQueue.getInstance().loadMessageQueue();
			WidgetMessageQueue.getInstance().startMessageQueue();
		} catch (Exception ex) {
			ErrorHandler.handleException(ex);
			LogManager.logger.getLog().warning("Unable to Initialze Widget Message Queue. Handling of Widget Messages is disabled!");
		}

		// Init Rabbit MQ
		try {
			// Message-queue consumers are keyed by the client contact number and agent id; a
			// failure only disables them.
			AmqManager.initInstance(agentData.getContactHandler().getClient().contactNo, Main.agentId, new AmqConfig());
		} catch (Exception ex) {
			ErrorHandler.handleException(ex);
			LogManager.logger.getLog().warning("Unable to Initialze Rabbit MQ Consumers. Handling of Queue Messages is disabled!");
		}

		// Print Ready message
		LogManager.logger.getLog().info(Branding.agentName + " is \"up and ready!\"");

		// wait for Stop Signals, if service is stopped
		synchronized (AgentBackendService.getInstance()) {
			// While holding the AgentBackendService monitor, the thread calls joinServer
			// repeatedly as long as isRunning is true; an InterruptedException is reported and the
			// loop tries again. The teardown below stays inside the same monitor that stop() and
			// the shutdown hook synchronise on.
			while (AgentBackendService.getInstance().isRunning) {
				try {
					AgentBackendService.getInstance().joinServer();
				} catch (InterruptedException e) {
					ErrorHandler.handleException(e);
				}
			}

			// Teardown runs in order: scheduler stop and task clearing, trap receiver, host
			// service, widget queue.
			try {
				// Stop scheduler and clear its tasks
				ScheduleManager.getInstance().stop(false);
				ScheduleManager.getInstance().clearTasks();
			} catch (Exception e) {
				ErrorHandler.handleException(e);
			}

			// Stop Service Trap Receptor
			NetworkManager.getInstance().stopTrapReceiver();

			// Stop Network Manager Service
			NetworkManager.getInstance().stopHostService();

			// Stop Widget Message Queue
			WidgetMessageQueue.getInstance().stopMessageQueue();

			// Log Backend stop and print message
			LogManager.logger.getLog().info(Branding.agentName + " has stopped.");

			// A pending update runs only when runUpdate is non-empty and no restart was requested.
			// updateType "agent" runs the agent update and "jre" the JRE update, both from the
			// current working directory, and any other type does nothing. A requested restart
			// takes precedence over a pending update.
			if ((StringUtils.isNullOrEmpty(AgentBackendService.getInstance().runUpdate) == false) && AgentBackendService.getInstance().restartService == false) {
				switch (AgentBackendService.getInstance().updateType) {
				case ("agent"):
					try {
						LogManager.logger.getLog().info(
								Branding.agentName + " update to Version: " + AgentBackendService.getInstance().updateVersion + " Build: " + AgentBackendService.getInstance().updateBuild
										+ " requested.");
						new SystemUpdater().runUpdate(Paths.get("").toAbsolutePath().toString(), AgentBackendService.getInstance().runUpdate);
					} catch (Exception ex) {
						ErrorHandler.handleException(ex);
					}
					break;
				case ("jre"):
					try {
						LogManager.logger.getLog().info("JRE update to Version: " + AgentBackendService.getInstance().updateVersion + " requested.");
						new SystemUpdater().runJREUpdate(Paths.get("").toAbsolutePath().toString(), AgentBackendService.getInstance().runUpdate);
					} catch (Exception ex) {
						ErrorHandler.handleException(ex);
					}
					break;
				}
			} else if (AgentBackendService.getInstance().restartService) {
				try {
					LogManager.logger.getLog().info(Branding.agentName + " Service restart requested.");
					new SystemUpdater().runRestart(Paths.get("").toAbsolutePath().toString(), "restartservice");
				} catch (Exception ex) {
					ErrorHandler.handleException(ex);
				}
			}

			try {
				// The stop time is saved with the four-argument save, unlike the three-argument
				// saves used during startup.
				configHandler.getTasksRunned().updateStopTime();
				configHandler.getTasksRunned().save(configHandler.getSystemConfig().getConfigPath(), true, true, true);
			} catch (Exception ex) {
				ErrorHandler.handleException(ex);
			}

			// Close LOG handler
			LogManager.logger.closeAllLogs();

			// Logs are closed before this point, so the final message goes to System.out. Closing
			// the socket releases checkPort, so a new instance's isRunning check finds the port
			// free.
			if (runningSocket != null) {
				runningSocket.close();
			}

			System.out.println(Branding.agentName + " has finally stopped.");
		}

		// When stop() started the shutdown, it calls System.exit itself, so exit(0) here only runs
		// when the server stopped some other way.
		if (!stopCalled) {
			System.exit(0);
		}
	}

	/**
	 * Removes the script file if present; the result of delete is not checked, so a file that
	 * cannot be deleted stays without an error.
	 */
	private static void clearScript(String script) throws Exception {
		// Delete Runonce if exists
		File file = new File(script);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Reads the name of the encoding an InputStreamReader chooses without an explicit charset; the
	 * one-byte in-memory input only gives the reader a source and is never read.
	 */
	private static String getDefaultCharEncoding() {

	    // Single test byte to read through a reader without explicit charset
	    byte[] bytes = {119};

	    InputStream input = new ByteArrayInputStream(bytes);

	    // A reader created without charset reports the platform default encoding
	    InputStreamReader reader = new InputStreamReader(input);

	    String defaultCharacterEncoding = reader.getEncoding();

	    return defaultCharacterEncoding;

	}

	/**
	 * These properties apply JVM-wide. java.util.logging.manager names MyLogManager and only takes
	 * effect before the logging framework starts, JNA load debugging is switched off, and
	 * https.protocols limits the protocols HTTPS URL connections offer.
	 */
	public static void init() {
		System.setProperty("networkaddress.cache.ttl", "0");
		System.setProperty("networkaddress.cache.negative.ttl ", "0");
		System.setProperty("java.util.logging.manager", MyLogManager.class.getName());
		// Configuration for JNA Loader
		System.setProperty("jna.debug_load", "false");
		System.setProperty("jna.debug_load.jna", "false");
		System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");
		System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
		// attach shutdown handler to catch terminating signals
		Main.attachShutDownHook();
	}

	/**
	 * The hook runs on JVM shutdown, including after System.exit. It returns at once when
	 * stopCalled is set, since stop() is handling the stop. Otherwise it stops the backend server
	 * if started or running, then waits for the AgentBackendService monitor, so start()'s teardown
	 * finishes before the hook logs. Its exceptions are swallowed.
	 */
	public static void attachShutDownHook() {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				try {
					if (stopCalled) {
						LogManager.logger.getLog().info(Branding.agentName + " ShutdownHook stop called");
						return;
					}

					if (AgentBackendService.getInstance().isStarted() || AgentBackendService.getInstance().isRunning) {
						LogManager.logger.getLog().info("Shutting down " + Branding.agentName + "...");
						AgentBackendService.getInstance().stopServer();
					}
					synchronized (AgentBackendService.getInstance()) {
						LogManager.logger.getLog().info(Branding.agentName + " ShutdownHook finished");
					}
				} catch (Exception ex) {
				}
			}
		});
	}

	/**
	 * Loads the agent config from a fixed folder with load flag true, saves it back with all three
	 * save flags false, and exits the JVM.
	 */
	@SuppressWarnings("unused")
	private static void decodeTempLicense() {
		AgentConfig config = new AgentConfig();
		try {
			config.load("C:\\temp", true);
			config.save("C:\\temp", false, false, false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.exit(0);
	}

	/**
	 * Loads the agent config from a fixed folder with load flag false, saves it with flags true,
	 * true, false, and exits the JVM.
	 */
	@SuppressWarnings("unused")
	private static void encodeTempLicense() {
		AgentConfig config = new AgentConfig();
		try {
			config.load("C:\\temp", false);
			config.save("C:\\temp", true, true, false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.exit(0);
	}

	/**
	 * Loads the rescue database to its original location
	 */
	private static void loadRescueDb(IConfigHandler configHandler, String rescueDir) throws Exception {
		DatabaseConfig targetDbConfig = null;

		// The target config comes from the system config and the branding schema name and is
		// loaded from the config path; the source config reuses the target catalog but points its
		// store at rescueDir.
		targetDbConfig = new DatabaseConfig(configHandler.getSystemConfig(), Branding.agentSchemaName);
		targetDbConfig.load(configHandler.getSystemConfig().getConfigPath());

		DatabaseConfig dbConfigSource = new DatabaseConfig(targetDbConfig.getStoreConfig().catalog, rescueDir, configHandler.getSystemConfig().getDdlPath(),
				configHandler.getSystemConfig().getLogFilesPath());
		// The existing database directory is renamed with the suffix .rescued before copying, so
		// if the copy fails, the original data remains under that name and the exception reaches
		// start(), which reports it.
		AgentStore sourceStore = new AgentStore(dbConfigSource.getStoreConfig(), Main.agentId);

		// Archive original database
		PathUtils.rename(targetDbConfig.getStoreConfig().path, targetDbConfig.getStoreConfig().path + ".rescued", true);

		// Copy Store files
		if (targetDbConfig.getDbEngine() == DbEngineTypes.HSQLEmbedded.getValue()) {
			// For embedded HSQL the target directory is created again and the store files are
			// copied directly, with no database opened.
			PathUtils.createDirectory(targetDbConfig.getStoreConfig().path);
			StoreHandler.copyStoreFiles(sourceStore, new AgentStore(targetDbConfig.getStoreConfig(), Main.agentId), null);
		} else {
			// Other engines copy through open databases: both stores are opened before copyStore
			// and closed after it.
			sourceStore.openDatabase(null, true);

			AgentStore targetStore = null;
			targetStore = new AgentStore(targetDbConfig.getStoreConfig(), Main.agentId);
			targetStore.openDatabase(null, true);

			StoreHandler.copyStore(sourceStore, targetStore, false, null);

			sourceStore.closeDatabase();
			targetStore.closeDatabase();
		}

		// Delete local Rescue database files
		PathUtils.delete(rescueDir, true);
	}

	/**
	 * Loads provided configset on server start when avaible
	 * @param configHandler
	 */
	private static void loadSidecarConfigset(IConfigHandler configHandler) {
		// Imports configset.scp from the base data path through loadConfigExport, using the temp
		// path. A non-empty response is logged as a warning, and the customer file is then not
		// read. A null or empty response counts as success and triggers readCustomerIni. Errors go
		// to AgentErrorHandler and do not stop startup.
		try {
			File configSet = new File(configHandler.getSystemConfig().getBaseDataPath() + "/" + "configset.scp");
			if (configSet.exists()) {
				LogManager.logger.getLog().info("Found Configset sidecar file: " + configSet.getName());
				LogManager.logger.getLog().info("Importing Configset sidecar file: " + configSet.getName());
				String response = configHandler.loadConfigExport(configHandler.getSystemConfig().getTempPath(), configSet.getAbsolutePath());

				if (!StringUtils.isNullOrEmpty(response)) {
					LogManager.logger.getLog().warning("Configset sidecar import returns: " + response);
				} else {
					LogManager.logger.getLog().info("Configset sidecar import successfully");

					readCustomerIni(configHandler);
				}
			}
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}

	/**
	 * Reads customer.scu from the base data path as a properties file and copies COMPANY, EMAIL
	 * and CONTACT into this agent's customer record; a missing key sets its field to null, as
	 * Properties.getProperty returns null. The record is timestamped and persisted before the
	 * stream is closed and the file deleted, so the file is removed only after persisting
	 * succeeds.
	 */
	private static void readCustomerIni(IConfigHandler configHandler) {
		try {
			File cFile = new File(configHandler.getSystemConfig().getBaseDataPath() + "/" + "customer.scu");

			if (cFile.exists()) {
				Properties props = new Properties();

				FileInputStream cInput = new FileInputStream(cFile);
				props.load(cInput);

				Customer cust = AgentManager.getInstance().getContactHandler(Main.agentId).getCustomer();
				cust.company = props.getProperty("COMPANY");
				cust.mail = props.getProperty("EMAIL");
				cust.name1 = props.getProperty("CONTACT");
				cust.updateTimestamp();

				// persist to db
				AgentManager.getInstance().getContactHandler(Main.agentId).persistCustomer();

				// cleanup customer file
				cInput.close();
				FileUtils.delete(configHandler.getSystemConfig().getBaseDataPath() + "/" + "customer.scu");
			}
		} catch (Exception e) {
			AgentErrorHandler.handleException(e);
		}
	}
}
