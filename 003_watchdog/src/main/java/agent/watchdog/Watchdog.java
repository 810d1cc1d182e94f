/*
 * Supervises a locally installed agent service from one scheduled thread. start() sets up logging,
 * loads the network and update configuration and the version info, then runs this task every 10
 * minutes (every minute in debug mode). Each run() asks the agent's local health endpoint for its
 * state, falls back to the health file under config, and turns the outcome into AgentServiceState
 * bit flags. Only when the service is reported down does it act: it restarts the service after
 * configurable quiet periods or, for database failures, posts log files, fetches a rescue database
 * and checks for a hotfix. The healthInfo field, filled by checkServiceHealth(), is shared by
 * every later step of the same run, and taskLock keeps runs from overlapping.
 */
package agent.watchdog;

import components.core.configuration.NetworkConfig;
import components.core.configuration.SyncConfig;
import components.core.configuration.TasksRunned;
import components.core.configuration.UpdateConfig;
import components.core.update.UpdateInfo;

import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.log.ILogHandler;
import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.base.utils.PlatformUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.version.UpdateRequest;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.stream.XMLStreamException;

/**
 * Extends TimerTask only to be a Runnable; start() schedules it on a ScheduledThreadPoolExecutor,
 * not on a java.util.Timer.
 */
public class Watchdog extends TimerTask {
	/**
	 * Single-threaded executor created in start(); null until then.
	 */
	private ScheduledThreadPoolExecutor timer = null;
	Logger log;
	Handler logHandler;
	String systemPath;
	String versionPath;
	String serviceName;
	NetworkConfig networkConfig = null;
	/**
	 * Health record from the latest checkServiceHealth(); reset to null at the start of each check
	 * and then read by run(), getRescueDb(), checkForHotfix() and postLogFiles().
	 */
	TasksRunned healthInfo = null;
	UpdateConfig updateConfig = null;

	boolean useDevGUI = false;
	boolean useDebugLocal = false;
	/**
	 * False until the config and version loads succeed; while it stays false, run() retries the
	 * initialisation on every tick and does nothing else.
	 */
	boolean initialized = false;

	String version = "";
	String build = "";
	Date releaseDate = null;
	/**
	 * Held in memory only, so it is null after each watchdog start and the first post is not
	 * throttled; set only after a successful post.
	 */
	Timestamp lastLogPost = null;

	/**
	 * Minutes that must have passed since the agent's last startup try (default 180) and since its
	 * last stop (default 60) before run() restarts it; system properties can override both.
	 */
	int restartAfterLastStart = 180;
	int restartAfterLastStop = 60;
	boolean debugMode = false;

	private ReentrantLock taskLock = null;

	public Watchdog() {
		// Each flag comes from a system property and is switched on only by the exact string true.
		if (System.getProperty("simpleclicks.useDevGUI", "false").equals("true")) {
			useDevGUI = true;
		}
		
		if (System.getProperty("simpleclicks.useDebugLocal", "false").equals("true")) {
			useDebugLocal = true;
		}

		if (System.getProperty("simpleclicks.debugMode", "false").equals("true")) {
			debugMode = true;
		}
		
		// A non-numeric value makes Integer.parseInt throw NumberFormatException out of the
		// constructor.
		if (!StringUtils.isNullOrEmpty(System.getProperty("simpleclicks.restartAfterLastStart", ""))) {
			restartAfterLastStart = Integer.parseInt(System.getProperty("simpleclicks.restartAfterLastStart", ""));
		}
		
		if (!StringUtils.isNullOrEmpty(System.getProperty("simpleclicks.restartAfterLastStop", ""))) {
			restartAfterLastStop = Integer.parseInt(System.getProperty("simpleclicks.restartAfterLastStop", ""));
		}
		
		// Paths default to the working directory; the dev GUI setting points at a sibling Service
		// directory, and the local debug setting, applied last, wins over both.
		systemPath = Paths.get("").toAbsolutePath().toString();
		versionPath = systemPath + "/lib";
		
		if (useDevGUI) {
			systemPath = Paths.get("").toAbsolutePath().toString() + "/../Service";
			versionPath = Paths.get("").toAbsolutePath().toString() + "/../Service";
		}

		if (useDebugLocal) {
			systemPath = "C:\\SimpleClicks";
			versionPath = systemPath + "/lib";
		}
		
		RuntimeUtils.getInstance().addPackage("agent.watchdog");
		RuntimeUtils.getInstance().addJavaPackage();
		
    	// If the platform is neither Windows nor Unix, serviceName stays null.
    	if (PlatformUtils.isWindows()) {
    		serviceName = Branding.agentWinServiceName;
    	}
    	if (PlatformUtils.isUnix()) {
    		serviceName = Branding.agentNixServiceName;
    	}
    	
        if (StringUtils.isNullOrEmpty(RuntimeUtils.getInstance().getPackage("agent.watchdog").specificationTitle)) {
        	RuntimeUtils.getInstance().getPackage("agent.watchdog").specificationTitle = "simpleclicks";
        }
	}

	/**
	 * When the object is collected, shuts the executor down so its thread stops; exceptions here
	 * are ignored.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (timer!= null) {
			try {
				timer.shutdownNow();
				timer.purge();
				timer = null;
			}
			catch (Exception e) {				
			}
		}
	}

	private void initLog() {
		// Set before the SimpleFormatter below is created so it uses this pattern: timestamp with
		// milliseconds, then the level and logger name in brackets, the message and any thrown
		// exception.
		System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL [%4$s][%3$s] - %5$s %6$s%n");

		log = Logger.getLogger("watchdog");
		try {
			// Appends to up to 4 rotating files of at most 2097152 bytes each under the log
			// directory; if the file cannot be opened, the error is dropped and messages reach
			// only the logger's parent handlers.
			logHandler = new FileHandler(systemPath + "/log/watchdog", 2097152, 4, true);
			logHandler.setFormatter(new SimpleFormatter());
			log.addHandler(logHandler);
		}
		catch (IOException | SecurityException e) {
		}
		// the core classes the watchdog reads the agent's settings with log through LogManager: into the watchdog's log
		LogManager.logger = (ILogHandler) Proxy.newProxyInstance(ILogHandler.class.getClassLoader(), new Class<?>[] { ILogHandler.class },
				(proxy, method, args) -> method.getReturnType() == Logger.class ? log : null);
	}
	
	/**
	 * Does nothing unless the update config names a test mode; in that case all four update URLs
	 * point at a server on localhost port 8443.
	 */
	private void initUpdateTest(UpdateConfig updateConfig) {
		if (StringUtils.isNullOrEmpty(updateConfig.getTestMode())) {
			return;
		}
		updateConfig.setAgentUpdateUrl("https://localhost:8443/update/agent");
		updateConfig.setModelUpdateUrl("https://localhost:8443/update/model");
		updateConfig.setKeyUpdateUrl("https://localhost:8443/update/key");
		updateConfig.setJREUpdateUrl("https://localhost:8443/update/jre");
		
        log.warning("!!!!!!!!!!!!!!!!!!! Entering Update testmode: " + updateConfig.getTestMode());
	}
	
	/**
	 * Creates fresh config objects on every call, so a retry from run() rereads the files; the
	 * returned value comes from updateConfig.load alone, and the network config outcome is not
	 * counted.
	 */
	private boolean initConfig() {
		boolean result = true;
		networkConfig = new NetworkConfig();		
		updateConfig = new UpdateConfig();
		
    	loadNetworkConfig();
        try {
    		result &= updateConfig.load(systemPath + "/config");
        }
        catch (Exception e) {
    		ErrorHandler.handleException(log, e);
        }
		return result;
	}
	
	/**
	 * Returns what load reports. If load throws, it tries the backup copy and, when that loads,
	 * writes it back as the main config; in that case the result is true whether or not the backup
	 * worked.
	 */
	private boolean loadNetworkConfig() {
		boolean result = true;
		
		try {
			result = networkConfig.load(systemPath + "/config");
		}
		catch (Exception e) {
			ErrorHandler.handleException(log, e);
			try {				
				if (networkConfig.loadBak(systemPath + "/config")) {
					networkConfig.save(systemPath + "/config", true, false);
				}
				result = true;
			}
			catch (Exception e1) {	
			}
		}
		return result;
	}

	/**
	 * Reads version.nfo from versionPath; when the agent version is empty, the server version and
	 * build number are used instead. A missing or malformed release.date (expected as dd.MM.yyyy)
	 * makes the parse throw, which is logged and returns false.
	 */
	private boolean getVersion() {
		Properties properties = new Properties();
		try {
			FileInputStream f = new FileInputStream(versionPath + "/version.nfo");
			properties.load(f);
			version = properties.getProperty("version.agent");
			build = properties.getProperty("version.agentbuildno");
            releaseDate = new SimpleDateFormat("dd.MM.yyyy").parse(properties.getProperty("release.date")); 
			if (StringUtils.isNullOrEmpty(version)) {
				version = properties.getProperty("version.server");
				build = properties.getProperty("version.serverbuildno");
			}
			f.close();
			
			return true;
		}
		catch (Exception e) {
			ErrorHandler.handleException(log, e);
		}
		
		return false;
	}	
	
	/**
	 * Gives the executor's only thread a fixed name.
	 */
	class SchedulerThreadFactory implements ThreadFactory {
		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "Agent Watchdog Service Timer");
		}
	}
	
	/**
	 * initLog comes first because the config loaders log through log. Even when initialisation
	 * fails, the task is still scheduled, so run() keeps retrying it.
	 */
	public void start() {
		initLog();
		initialized = initConfig();
		if (initialized) {
			initialized &= getVersion();
		}
		
		if (initialized) {
			initUpdateTest(updateConfig);
		}
		// The lock must exist before the first tick, because run() calls tryLock on it without a
		// null check.
		taskLock = new ReentrantLock();
		timer = new ScheduledThreadPoolExecutor(1);
		// Periodic runs stop once the executor is shut down.
		timer.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		timer.setThreadFactory(new SchedulerThreadFactory());
		if (debugMode) {
			// Fixed rate, with the first run one full period after start: 1 minute in debug mode,
			// otherwise 10.
			timer.scheduleAtFixedRate(this, 1, 1, TimeUnit.MINUTES);		
			log.info("Watchdog Service Version: " + Version.getVersion() + " started in debug Mode");
		}
		else {
			timer.scheduleAtFixedRate(this, 10, 10, TimeUnit.MINUTES);
			log.info("Watchdog Service Version: " + Version.getVersion() + " started");
		}
	}

	/**
	 * Removes cancelled tasks from the executor queue and wakes one thread waiting on this
	 * object's monitor.
	 */
	public void stop() {
		timer.purge();
		synchronized(this) {
			notify();
		}
		
		log.info("Watchdog Service stopped");
	}
	
	/**
	 * HTTP GET to the agent's health endpoint on localhost; connect() throws ConnectException when
	 * nothing listens on the port, which checkServiceHealth treats as the service being down.
	 */
	URLConnection getHTTPConnection(int port) throws IOException {		
	    URL url = new URL( "http://localhost:" + port + "/json/system/health" );
		URLConnection connection = url.openConnection();
		((HttpURLConnection)connection).setRequestMethod("GET");
		connection.connect();
		
		return connection;		
	}

	/**
	 * Same request as getHTTPConnection, but over HTTPS with its own SSL context and hostname
	 * verifier.
	 */
	URLConnection getHTTPSConnection(int port) throws Exception {
		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, new TrustManager[] { new X509TrustManager() {
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return null;
			}
		
			public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		
			}
		
			public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		
			}
		} }, new SecureRandom());
		
		HostnameVerifier allHostsValid = new HostnameVerifier() {
		
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		};
		
	    URL url = new URL( "https://localhost:" + port + "/json/system/health" );
		URLConnection connection = url.openConnection();
		((HttpsURLConnection)connection).setHostnameVerifier(allHostsValid);
		((HttpsURLConnection)connection).setSSLSocketFactory(sc.getSocketFactory());
		((HttpURLConnection)connection).setRequestMethod("GET");
		connection.connect();
		
		return connection;		
	}
	
	/**
	 * Builds a bitmask of AgentServiceStateEnum values. It prefers a live answer from the agent
	 * and, when there is none, reads the health file under config; it then derives the database,
	 * device update and sync flags from whichever record it got. Exceptions are logged and leave
	 * the flags gathered so far.
	 */
	public AgentServiceState checkServiceHealth() {
		AgentServiceState serviceState = new AgentServiceState();
		// Cleared first so that a record from the previous run is never reused.
		healthInfo = null;
		
		try {
			log.info("Checking Agent Service Health");
			try {				
				// Rereads the network config on every check, so the current port and HTTPS setting
				// are used; if the load fails, no connection is tried and no down flag is set.
				if (loadNetworkConfig()) {
					
					URLConnection connection = null; 
					if (networkConfig.isSecureServerPortEnabled()) {
						connection = getHTTPSConnection(networkConfig.getSecureServerPort());
					}
					else {
						connection = getHTTPConnection(networkConfig.getServerPort());
					}
					
					if (connection != null) {						
						int res = ((HttpURLConnection)connection).getResponseCode();
						// Only a 200 response counts as up; any other code marks the service down,
						// and the health file is then tried.
						if (res == HttpURLConnection.HTTP_OK) {								
							healthInfo = XMLMapper.fromXMLStream(connection.getInputStream(), TasksRunned.class);
							serviceState.serviceState |= AgentServiceStateEnum.serviceUpAndRunning.getValue();
							log.info("Agent Service Up and Running");
						}
						else {
							// Server down or some other error ?
							log.warning("Failed to retrieve Agent Healthinfo. Got resultcode: " + res);
							serviceState.serviceState |= AgentServiceStateEnum.serviceDown.getValue();
						}							
					}
				}
				else {
					log.warning("Failed to load network configuration. The agent appears to have never started.");
				}
			}
			catch (XMLStreamException e) {
				ErrorHandler.handleException(log, e);
			}
			catch (ConnectException e) {
				serviceState.serviceState |= AgentServiceStateEnum.serviceDown.getValue();
				log.warning("Can not connect to Agent Service. Agent Service not running");
			}
			catch (Exception e) {
				ErrorHandler.handleException(log, e);
			}
			
			if (healthInfo == null) {
				// Try locally stored healthInfo
				healthInfo = new TasksRunned();
				try {
					// A false return and an IO or XML error end the same way: healthInfo becomes
					// null and serviceNoHealth is set.
					if (healthInfo.load(systemPath+"/config") == false) {
						healthInfo = null;
						serviceState.serviceState |= AgentServiceStateEnum.serviceNoHealth.getValue();
						log.warning("Can not read to Agent Service health file.");
					}
					else {
						log.info("Got Agent HealthInfo from " + systemPath+"/config");
					}
				} catch (XMLStreamException | IOException e) {
					ErrorHandler.handleException(log, e);
					healthInfo = null;
					serviceState.serviceState |= AgentServiceStateEnum.serviceNoHealth.getValue();
				}
			}

			if (healthInfo != null) {
				// A database failure takes precedence: the device and sync checks below are
				// skipped, and dbErrorType selects the branch run() takes later.
				if (healthInfo.isDbFail()) {
					serviceState.serviceState |= AgentServiceStateEnum.dbFailure.getValue();
					serviceState.dbError = healthInfo.getDbFailError();
					serviceState.dbErrorType = healthInfo.getDbFailType();

					// Types 0 to 4 only change the log text; other values are recorded without a
					// message.
					switch(serviceState.dbErrorType) {
						case  0:
							log.warning("Agent has DbError: " + healthInfo.getDbFailError());
							break;
						case  1:
							log.warning("Agent has corrupted database: " + healthInfo.getDbFailError());
							break;
						case  2:
							log.warning("Agent failed to run a fixlevel: " + healthInfo.getDbFailError());
							break;
						case  3:
							log.warning("Agent failed to run schema update: " + healthInfo.getDbFailError());
							break;
						case  4:
							log.warning("Agent failed to Load DeviceData: " + healthInfo.getDbFailError());
							break;
						default:
							break;
					}
				}
				else {
					// cal1 is the cutoff four days before now. Example: a last device update five
					// days ago falls before the cutoff and sets noDeviceUpdates, while one three
					// days ago does not.
					Calendar cal1 = Calendar.getInstance();
					cal1.add(Calendar.DAY_OF_YEAR, -4);
					Calendar cal2 = Calendar.getInstance();
					if (healthInfo.getLastDevicesUpdate() != null) {
						cal2.setTime(healthInfo.getLastDevicesUpdate());
						if (cal2.before(cal1)) {
							serviceState.serviceState |= AgentServiceStateEnum.noDeviceUpdates.getValue();
							log.warning("Agent has not updated any Devices since: " + healthInfo.getLastDevicesUpdate());					
						}
					}
					else {
						serviceState.serviceState |= AgentServiceStateEnum.noDeviceUpdates.getValue();
						log.warning("Agent never updated any Devices");					
					}
					
					if (healthInfo.isSyncFail()) {
						serviceState.serviceState |= AgentServiceStateEnum.syncFailure.getValue();
						log.warning("Agent has SyncError: " + healthInfo.getSyncFailError());
					}
					
					// Uses the same four-day cutoff; a missing last sync time sets no flag,
					// whereas a missing device update time above does.
					if (healthInfo.getLastSync() != null) {
						cal2.setTime(healthInfo.getLastSync());
						if (cal2.before(cal1)) {
							serviceState.serviceState |= AgentServiceStateEnum.noSync.getValue();
							log.warning("Agent has not Synced to Server since: " + healthInfo.getLastSync());					
						}
					}
				}
			}
		}
		catch (Exception e) {
			ErrorHandler.handleException(log, e);
		}
		
		return serviceState;
	}

	/**
	 * On each tick, finishes initialisation if needed, checks health, then acts only when the
	 * service is down: it restarts the service after the quiet periods or, for a database failure,
	 * works through the recovery steps for its error type.
	 */
	@Override
	public void run() {
		// tryLock returns at once instead of waiting, so an overlapping call is skipped, not
		// queued; the finally block releases the lock on every path after this point.
		if (!taskLock.tryLock()) {
			log.warning("Scheduler taskLock locked, skipping execution.");
			return;
		}

		try {		
			// Same initialisation sequence as in start(), retried while it keeps failing.
			if (initialized == false) {
				initialized = initConfig();
				if (initialized) {
					initialized &= getVersion();
				}
				if (initialized) {
					initUpdateTest(updateConfig);
				}
			}

			if (initialized == false) {
				return;
			}
			
			AgentServiceState serviceState = checkServiceHealth();
			// Acts only when serviceDown is set; if dbFailure is also set, the database branch
			// below runs instead of a plain restart.
			if ((serviceState.serviceState & AgentServiceStateEnum.serviceDown.getValue()) == AgentServiceStateEnum.serviceDown.getValue()) {
				if ((serviceState.serviceState & AgentServiceStateEnum.dbFailure.getValue()) != AgentServiceStateEnum.dbFailure.getValue()) {
					// Nothing happens when the health record has no startup try time.
					if (healthInfo.getStartUpTryTime() != null) {
						log.info("Last Startup try Time:" + healthInfo.getStartUpTryTime());
						if (healthInfo.getLastStopTime() != null) {
							log.info("Last Service Stop Time:" + healthInfo.getLastStopTime());
						}
						// The service failed to startup
						// Restart Service when last try > restartAfterLastStart and lastStop
						
						long minSinceLastStartup = getMinutesToNow(healthInfo.getStartUpTryTime());
						long minSinceLastStop = getMinutesToNow(healthInfo.getLastStopTime());
						
						// A missing stop time yields 0 minutes from getMinutesToNow, so the
						// explicit null test lets the restart go ahead. Example with the defaults:
						// a startup try 200 minutes ago and a stop 30 minutes ago give 200 >= 180
						// but 30 < 60, so there is no restart; with no stop time recorded, the
						// service restarts.
						if ((minSinceLastStartup >= restartAfterLastStart) && ((minSinceLastStop >= restartAfterLastStop) || (healthInfo.getLastStopTime() == null))) {
							try {
								// Before the restart, logs are posted at most once per 24 hours,
								// and a reply of 100 leads to a hotfix check; failures here are
								// logged and do not block the restart.
								if (postLogFiles() == 100) {
									checkForHotfix();
								}
							} catch (Exception e) {
								ErrorHandler.handleException(log, e);
							}

							try {
								log.info("Minutes since last startup try: " + minSinceLastStartup + " > " + restartAfterLastStart + " -> restart: ok");
								log.info("Minutes since last service stop: " + minSinceLastStop + " >= " + restartAfterLastStop + " -> restart: ok");
								log.info("Trying to restart Agent Service");
								// A return value of 0 counts as success; other values are not
								// logged.
								int res = PlatformUtils.restartService(systemPath, serviceName, log);
								if (res == 0) {
									log.info("Agent Service restarted");
								}
							}
							catch (Exception e) {
								ErrorHandler.handleException(log, e);
							}
						}
						else {
							if (minSinceLastStartup >= restartAfterLastStart) {
								log.info("Minutes since last startup try: " + minSinceLastStartup + " >= " + restartAfterLastStart + " -> restart: ok");
							}
							else {
								log.info("Minutes since last startup try: " + minSinceLastStartup + " < " + restartAfterLastStart + " -> restart: nok");
							}

							if (minSinceLastStop >= restartAfterLastStop) {
								log.info("Minutes since last service stop: " + minSinceLastStop + " >= " + restartAfterLastStop + " -> restart: ok");
							}
							else {
								log.info("Minutes since last service stop: " + minSinceLastStop + " < " + restartAfterLastStop + " -> restart: nok");
							}
						}
					}
				}
				else {
					// Each database error type has its own recovery order, and the run ends after
					// every one of them.
					switch(serviceState.dbErrorType) {
					
						case  0: // Agent has DB ERROR
							// Type 0: when the log post returns 100, try the rescue database and
							// fall back to the error event; when the post was skipped or not
							// flagged, check for a hotfix instead.
							if (postLogFiles() == 100) {
								if (getRescueDb() == false) {
									sendDbErrorEvent();
								}
							}
							else {
								checkForHotfix();
							}
							return;
						case  1: // Corrupt DB found at startup
							// Types 1 and 4 post logs only while no rescue database is present
							// locally, then try a rescue whatever the post returned.
							if (DBRescue.hasRescueDb(systemPath) == false) {
								postLogFiles();
							}
							if (getRescueDb() == false) {
								sendDbCorruptionEvent();
							}
							return;
						case  2: // Agent failed to run a fixlevel
							// Types 2 and 3: a reply of 100 leads to a rescue attempt, with a
							// hotfix check if it fails; any other reply goes straight to the
							// hotfix check.
							if (postLogFiles() == 100) {
								if (getRescueDb() == false) {
									checkForHotfix();
								}
							}
							else {
								checkForHotfix();
							}
							return;
						case  3: // Agent failed to run schema update
							if (postLogFiles() == 100) {
								if (getRescueDb() == false) {
									checkForHotfix();
								}
							}
							else {
								checkForHotfix();
							}
							return;
						case  4: // Agent failed to load/parse DeviceData
							if (DBRescue.hasRescueDb(systemPath) == false) {
								postLogFiles();
							}
							if (getRescueDb() == false) {
								checkForHotfix();
							}
							break;
						// Type 9 and unknown types take no action.
						case  9:
							return;
						default:
							return;		
					}
				}
			}
		}
		catch (Exception e) {
			ErrorHandler.handleException(log, e);	
		}
		finally {
			taskLock.unlock();
		}
	}
	
	/**
	 * Returns true only when the sync config loads and DBRescue reports that a rescue package was
	 * applied; it then restarts the service so the replaced database is used. A failed restart is
	 * logged and does not change the result, and a throw from SyncConfig.load escapes to the
	 * caller.
	 */
	private boolean getRescueDb() throws Exception {
		SyncConfig syncConfig = new SyncConfig();
		boolean result = syncConfig.load(systemPath + "/config");
		try {
			if (result) {
				result = DBRescue.getDBRescuePackage(log, systemPath, networkConfig, syncConfig, healthInfo.getAgentId());
			}
			if (result) {
				// DB was replaced with Rescue version - restart service to Activate
				try {
					log.info("Trying to restart Agent Service after DB Rescue");
					if (PlatformUtils.restartService(systemPath, serviceName, log) == 0) {
						log.info("Agent Service restarted");
					}
				}
				catch (Exception e) {
					ErrorHandler.handleException(log, e);
				}
			}
		} catch (Exception e) {
			result = false;
			ErrorHandler.handleException(log, e);
		}
		return result;
	}

	private boolean sendDbCorruptionEvent() {
		return true;
	}
	private boolean sendDbErrorEvent() {
		return true;
	}

	/**
	 * Whole hours since time, truncated; a null time or one in the future gives 0. Example: 3
	 * hours 59 minutes ago gives 3.
	 */
	private long getHoursToNow(Timestamp time) {
		if (time == null) {
			return 0L; 
		}
		long diff = new Date().getTime() - time.getTime();
		if (diff < 0) {
			return 0L;
		}
		return TimeUnit.MILLISECONDS.toHours(diff);
	}
	
	/**
	 * Whole minutes since time, truncated; a null or future time gives 0, the same as a time of
	 * just now.
	 */
	private long getMinutesToNow(Timestamp time) {
		if (time == null) {
			return 0L; 
		}
		long diff = new Date().getTime() - time.getTime();
		if (diff < 0) {
			return 0L;
		}
		return TimeUnit.MILLISECONDS.toMinutes(diff);
	}
	
	/**
	 * Skips when the last startup try was under 4 hours ago, so 3 h 59 min still skips. Otherwise
	 * it sends a request built from the health record and the current version; if a hotfix is
	 * available and downloaded, it stops the service, runs the updater and returns true. All
	 * failures are logged and return false.
	 */
	private boolean checkForHotfix() {
		try {
			if (healthInfo.getStartUpTryTime() != null) {
				log.info("Last Service Startup Try:" + healthInfo.getStartUpTryTime());
				if (getHoursToNow(healthInfo.getStartUpTryTime()) < 4) {
					log.info ("Skipping Agent Hotfix check");
					return false;
				}
			}
			
			log.info("Checking for Agent Hotfix");
			UpdateInfo update = null;		
			SyncConfig syncConfig = new SyncConfig();
			try {
				syncConfig.load(systemPath + "/config");
			} catch (Exception e) {
				ErrorHandler.handleException(log, e);
			}
			// Rereads version.nfo so the request carries the installed version; its result is not
			// checked.
			getVersion();
			UpdateRequest urequest = Hotfix.getHotfixRequest(healthInfo, version, build, releaseDate);
			UpdateRequest uResponse = Hotfix.checkForHotFix(urequest, updateConfig, networkConfig, syncConfig);
			if (uResponse != null) {
				if (uResponse.updateAvailable) {
					log.info("Agent Hotfix Available");
					update = Hotfix.getHotfix(systemPath, updateConfig, networkConfig, uResponse);
					if (update != null) {
						log.info("Installing AgentHotfix");
						PlatformUtils.stopService(systemPath, serviceName);
						Hotfix.runUpdate(systemPath, update.updatePath);
						// Do not restart the service - just quit !
						return true;
					}
				}
				log.info("No Agent Hotfix Available");
			}
			else {
				log.warning("Wrong Update Server Resonse");
			}
		}
		catch (XMLStreamException e) {
			ErrorHandler.handleException(log, e);
		}
		catch (ConnectException e) {
			ErrorHandler.handleException(log, e);
		}
		catch (Exception e) {
			ErrorHandler.handleException(log, e);
		}
		return false;
	}
	
	/**
	 * Returns 100 only when the logs were posted and the request's updateAvailable flag, read
	 * after Hotfix.postLogFiles returns, is set. It returns 0 otherwise, including when it skips
	 * because the last successful post was under 24 hours ago.
	 */
	private int postLogFiles() {		
		try {
			if (lastLogPost != null) {
				log.info("Last Logfiles post Time:" + lastLogPost);
				if (getHoursToNow(lastLogPost) < 24) {
					log.info ("Skipping Agent Logfiles Post");
					return 0;
				}
			}
			
			log.info("Posting Agent Logfiles");
			SyncConfig syncConfig = new SyncConfig();
			try {
				syncConfig.load(systemPath + "/config");
			} catch (Exception e) {
				ErrorHandler.handleException(log, e);
			}
			getVersion();
			UpdateRequest urequest = Hotfix.getHotfixRequest(healthInfo, version, build, releaseDate);
			if (Hotfix.postLogFiles(healthInfo.getAgentId(), systemPath, updateConfig, networkConfig, urequest, syncConfig)) {
				log.info("Agent Logfiles successfully posted");
				// Recorded only on success, so a failed post is retried on the next tick.
				lastLogPost = new Timestamp(new Date().getTime());
				if (urequest.updateAvailable) {
					log.info("Update server tells us to get rescue db");
					return 100;
				}				
			}
		}
		catch (XMLStreamException e) {
			ErrorHandler.handleException(log, e);
		}
		catch (ConnectException e) {
			ErrorHandler.handleException(log, e);
		}
		catch (Exception e) {
			ErrorHandler.handleException(log, e);
		}
		return 0;
	}
}
