/*
 * Runs the agent's GUI web server as a lazily created singleton: initServer builds a Jetty server
 * from the current configuration, and startServer, stopServer and restartServer drive it. All of
 * these share serverLock, and the server field is also read without the lock by joinServer and
 * isStarted. initServer must run before startServer; otherwise there is no server and startServer
 * throws. The GUI state store is loaded on first use and written back on each stop. The update
 * fields are set before stopping, so whatever waits in joinServer finds them filled once the
 * server is down.
 */
package components.agent.backend;

import components.agent.backend.rest.DefinitionsJSON;
import components.agent.backend.rest.DevicesJSON;
import components.agent.backend.rest.MasterJSON;
import components.agent.backend.rest.NetworkJSON;
import components.agent.backend.rest.NotificationsJSON;
import components.agent.backend.rest.StatisticsJSON;
import components.agent.backend.rest.SystemJSON;
import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.StringUtils;
import components.common.backend.GUIStateStore;
import components.common.backend.IBackendService;
import components.common.net.Network;
import components.core.backend.AgentSessionTracker;
import components.core.backend.rest.BackendJSON;
import components.core.configuration.NetworkConfig;
import components.core.helpers.CertGenerator;
import components.core.helpers.CertLoader;
import components.core.interfaces.IConfigHandler;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.manager.NetworkManager;

import java.security.cert.X509Certificate;
import java.util.List;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.authentication.FormAuthenticator;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.SecuredRedirectHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * The back end of the agent's web GUI: a Jetty server on the ports of the agent's {@link NetworkConfig}
 * serving the JSON servlets under /json/..., guarded by the form login of {@link AgentLoginService}.
 * <p>
 * {@link #stopServer(String, String, String, String)} records an update (or a service restart) that
 * agent.service.Main runs once the server has stopped.
 */
public class AgentBackendService implements IBackendService
{
	/**
	 * Created on first call of the synchronized getInstance and kept for the life of the process.
	 */
	private static AgentBackendService instance = null;

	public static final String KEYSTORE_FILE = "agent.jks";
	/**
	 * Used as the keystore password, the key manager password and the password for loading the
	 * existing certificate, so all three must agree.
	 */
	public static final String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD";
	public static final String ROOT_CA_FILE = "agentCA.p12";
	/**
	 * Alias under which prepareKeystore loads the certificate and under which the TLS connector
	 * picks its key.
	 */
	public static final String CERT_ALIAS = "simpleclicks";

	public static final String LOGIN_PAGE = "/login.html";
	/**
	 * Target of the form authenticator after a failed login; the same page is shown with an error
	 * flag.
	 */
	public static final String LOGIN_ERROR_PAGE = "/login.html?error=true";

	/** login of the GUI's users */
	public AgentLogin backendLogin = new AgentLogin();
	/** true from start until {@link #stopServer()}; a restart keeps it */
	public volatile boolean isRunning = false;

	// Update requested by stopServer(runUpdate, version, build, type)
	public String runUpdate = "";
	public String updateVersion = "";
	public String updateBuild = "";
	public String updateType = "";
	/**
	 * True only when stopServer was given the update type "restartservice"; for example, type
	 * "agent" leaves it false.
	 */
	public boolean restartService = false;

	/**
	 * Volatile so joinServer and isStarted can read it without serverLock; initServer replaces it
	 * and sets it to null on failure.
	 */
	private volatile Server server = null;
	private final Object serverLock = new Object();
	/**
	 * Null until getGuiStates first runs, so saveGuiStates writes nothing if the GUI never asked
	 * for its states.
	 */
	private GUIStateStore guiStates = null;

	public static synchronized AgentBackendService getInstance()
	{
		if (instance == null)
			instance = new AgentBackendService();
		return instance;
	}

	/**
	 * Builds the server from the current agent configuration: its connectors, the servlets and the login.
	 */
	@Override
	public void initServer()
	{
		synchronized (serverLock)
		{
			try
			{
				// On failure the server is set to null below, so startServer throws instead of
				// starting an old or half-built server.
				server = buildServer(ConfigManager.getCurrentConfig());
			}
			catch (Exception e)
			{
				server = null;
				ErrorHandler.handleException(e);
				LogManager.logger.getLog().severe("Unable to init " + Branding.agentName + " GUI Services: " + e.getMessage());
			}
		}
	}

	protected Server buildServer(IConfigHandler config) throws Exception
	{
		NetworkConfig networkConfig = config.getNetworkConfig();
		Server newServer = new Server();

		HttpConfiguration httpConfig = new HttpConfiguration();
		// The Server response header is left out, and keep-alive follows the configuration.
		httpConfig.setSendServerVersion(false);
		httpConfig.setPersistentConnectionsEnabled(networkConfig.isHttpKeepAlive());
		if (networkConfig.isSecureServerPortEnabled())
		{
			// The secure scheme and port tell Jetty where confidential redirects, such as those of
			// SecuredRedirectHandler, must point.
			httpConfig.setSecureScheme("https");
			httpConfig.setSecurePort(networkConfig.getSecureServerPort());
		}

		if (networkConfig.isServerPortEnabled())
		{
			ServerConnector http = new ServerConnector(newServer, new HttpConnectionFactory(httpConfig));
			http.setPort(networkConfig.getServerPort());
			newServer.addConnector(http);
		}

		if (networkConfig.isSecureServerPortEnabled())
		{
			// The keystore is made before the factory points at it, so the file exists when the
			// connector starts.
			String keystore = prepareKeystore(config);
			SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
			sslContextFactory.setKeyStorePath(keystore);
			sslContextFactory.setKeyStoreType("JKS");
			sslContextFactory.setKeyStorePassword(KEYSTORE_PASSWORD);
			sslContextFactory.setKeyManagerPassword(KEYSTORE_PASSWORD);
			sslContextFactory.setCertAlias(CERT_ALIAS);
			// Each list is comma-separated; null or empty leaves Jetty's default protocols and
			// ciphers in place.
			if (!StringUtils.isNullOrEmpty(networkConfig.getAllowedSSLProtocols()))
				sslContextFactory.setIncludeProtocols(splitList(networkConfig.getAllowedSSLProtocols()));
			if (!StringUtils.isNullOrEmpty(networkConfig.getAllowedSSLCiphers()))
				sslContextFactory.setIncludeCipherSuites(splitList(networkConfig.getAllowedSSLCiphers()));
			if (!StringUtils.isNullOrEmpty(networkConfig.getExcludedSSLCiphers()))
				sslContextFactory.setExcludeCipherSuites(splitList(networkConfig.getExcludedSSLCiphers()));

			// Copies the plain configuration, so HTTPS keeps the same keep-alive, server-version
			// and secure-port settings.
			HttpConfiguration httpsConfig = new HttpConfiguration(httpConfig);
			SecureRequestCustomizer customizer = new SecureRequestCustomizer();
			// the certificate names the agent's addresses, not every host name it is called by
			customizer.setSniHostCheck(false);
			httpsConfig.addCustomizer(customizer);

			// TLS is unwrapped first and hands the decrypted stream to the HTTP/1.1 factory named
			// by the protocol string.
			ServerConnector https = new ServerConnector(newServer,
				new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
				new HttpConnectionFactory(httpsConfig));
			https.setPort(networkConfig.getSecureServerPort());
			newServer.addConnector(https);
		}

		// Sessions and security are both enabled here; the security handler itself is attached at
		// the end of the setup.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS | ServletContextHandler.SECURITY);
		context.setContextPath("/");
		context.getSessionHandler().setHttpOnly(networkConfig.isHttpOnlyCookies());
		context.addEventListener(new AgentSessionTracker(config.getSystemConfig().getTempPath(),
			AgentManager.getInstance().getSessionDataHandler(config.getAgentId())));

		// Every servlet shares the one backendLogin; only BackendJSON also receives this service.
		addServlet(context, new BackendJSON(backendLogin, this), "/json/backend/*");
		addServlet(context, new DefinitionsJSON(backendLogin), "/json/definitions/*");
		addServlet(context, new DevicesJSON(backendLogin), "/json/devices/*");
		addServlet(context, new MasterJSON(backendLogin), "/json/master/*");
		addServlet(context, new NetworkJSON(backendLogin), "/json/network/*");
		addServlet(context, new NotificationsJSON(backendLogin), "/json/notifications/*");
		addServlet(context, new StatisticsJSON(backendLogin), "/json/statistics/*");
		addServlet(context, new SystemJSON(backendLogin), "/json/system/*");

		context.setSecurityHandler(buildSecurityHandler());

		// Only with both ports and the redirect switch on does a redirect handler run before the
		// context, sending plain-HTTP requests to the secure port.
		if (networkConfig.isServerPortEnabled() && networkConfig.isSecureServerPortEnabled() && networkConfig.isSecureRedirectEnabled())
		{
			HandlerList handlers = new HandlerList();
			handlers.setHandlers(new Handler[] { new SecuredRedirectHandler(), context });
			newServer.setHandler(handlers);
		}
		else
			newServer.setHandler(context);

		// No JVM shutdown hook is registered; stopping is left to stopServer or restartServer.
		newServer.setStopAtShutdown(false);
		return newServer;
	}

	private void addServlet(ServletContextHandler context, HttpServlet servlet, String pathSpec)
	{
		// The holder wraps this one instance, so a single servlet object serves every request
		// under its path spec.
		context.addServlet(new ServletHolder(servlet), pathSpec);
	}

	/**
	 * Every /json/ call needs a logged in user, except the hmac digest the login page uses and the health
	 * state the watchdog reads.
	 */
	protected ConstraintSecurityHandler buildSecurityHandler()
	{
		Constraint userConstraint = new Constraint();
		// Form login with the role "user" is required for every path this constraint is mapped to.
		userConstraint.setName(Constraint.__FORM_AUTH);
		userConstraint.setRoles(new String[] { "user" });
		userConstraint.setAuthenticate(true);

		Constraint openConstraint = new Constraint();
		openConstraint.setName("open");
		openConstraint.setAuthenticate(false);

		ConstraintSecurityHandler security = new ConstraintSecurityHandler();
		security.addConstraintMapping(constraintMapping("/json/*", userConstraint));
		security.addConstraintMapping(constraintMapping("/json/backend/hmac.js", openConstraint));
		security.addConstraintMapping(constraintMapping("/json/system/health", openConstraint));
		// The false argument makes Jetty redirect to the login page rather than forward to it.
		security.setAuthenticator(new FormAuthenticator(LOGIN_PAGE, LOGIN_ERROR_PAGE, false));
		// The login service checks credentials against the same HMAC digest that backendLogin
		// provides to the GUI.
		security.setLoginService(new AgentLoginService(Branding.agentShortName, backendLogin.getHMACDigest()));
		return security;
	}

	private ConstraintMapping constraintMapping(String pathSpec, Constraint constraint)
	{
		ConstraintMapping mapping = new ConstraintMapping();
		mapping.setPathSpec(pathSpec);
		mapping.setConstraint(constraint);
		return mapping;
	}

	/**
	 * The keystore with the server certificate; made with the agent's root CA when it is missing.
	 */
	protected String prepareKeystore(IConfigHandler config) throws Exception
	{
		String certPath = config.getSystemConfig().getCertPath();
		// For example, certPath "certs" gives "certs/agent.jks".
		String keystore = certPath + "/" + KEYSTORE_FILE;
		X509Certificate cert = null;
		if (FileUtils.exists(keystore))
			cert = CertLoader.loadCertificate(CERT_ALIAS, KEYSTORE_PASSWORD.toCharArray(), keystore);
		// A new certificate is made when the file is missing or no certificate comes back under
		// the alias.
		if (cert == null)
		{
			LogManager.logger.getLog().info("Generating the certificate of the " + Branding.agentName + " GUI Services");
			// the certificate names localhost, 127.0.0.1 and the addresses of the agent's networks
			List<Network> networks = NetworkManager.getInstance().getIPV4Networks();
			// Signed with the root CA file beside the keystore, which overwrites the keystore path
			// in use.
			CertGenerator.generateCert(keystore, KEYSTORE_PASSWORD, certPath + "/" + ROOT_CA_FILE, networks, null, null);
		}
		return keystore;
	}

	private static String[] splitList(String list)
	{
		// Trims the whole string, then splits on commas with any surrounding spaces; for example,
		// " TLSv1.2 , TLSv1.3" gives ["TLSv1.2", "TLSv1.3"], and a trailing comma adds no empty
		// entry.
		return list.trim().split("\\s*,\\s*");
	}

	@Override
	public void startServer() throws Exception
	{
		synchronized (serverLock)
		{
			if (server == null)
				throw new IllegalStateException(Branding.agentName + " GUI Services are not initialized.");
			server.start();
			// Set only after start succeeds; if start throws, the flag keeps its earlier value.
			isRunning = true;
			LogManager.logger.getLog().info(Branding.agentName + " GUI Services started.");
		}
	}

	/**
	 * Waits until the server has stopped; returns at once while there is no started server.
	 */
	public void joinServer() throws InterruptedException
	{
		// The volatile field is read once, so a restart swapping the server cannot change the
		// instance between the check and the join.
		Server current = server;
		if (current != null && current.isStarted())
			current.join();
		else
			Thread.sleep(500);
	}

	@Override
	public void stopServer() throws Exception
	{
		synchronized (serverLock)
		{
			isRunning = false;
			// GUI states are saved before the server goes down, and the flag is cleared first.
			saveGuiStates();
			if (server != null)
				server.stop();
			LogManager.logger.getLog().info(Branding.agentName + " GUI Services stopped.");
		}
	}

	/**
	 * Stops the server and records what to run after it: the update package <i>runUpdate</i> of the given
	 * version, build and type ("agent" or "jre"), or a restart of the service when all four are
	 * "restartservice".
	 */
	@Override
	public void stopServer(String runUpdate, String updateVersion, String updateBuild, String updateType) throws Exception
	{
		// The fields are filled before the stop, so they are already set when a thread blocked in
		// joinServer wakes up.
		this.runUpdate = runUpdate;
		this.updateVersion = updateVersion;
		this.updateBuild = updateBuild;
		this.updateType = updateType;
		this.restartService = "restartservice".equals(updateType);
		stopServer();
	}

	@Override
	public boolean isStarted()
	{
		// Local copy for the same reason as in joinServer.
		Server current = server;
		return current != null && current.isStarted();
	}

	/**
	 * Stops the server and starts it again with the current network configuration and certificate.
	 */
	@Override
	public void restartServer() throws Exception
	{
		synchronized (serverLock)
		{
			LogManager.logger.getLog().info("Restarting " + Branding.agentName + " GUI Services...");
			// The old server is stopped before a new one is built, so the new connectors can bind
			// the same ports.
			if (server != null)
				server.stop();
			// initServer and startServer take serverLock again; Java monitors are reentrant, so
			// this does not deadlock. If initServer fails, startServer throws. Unlike stopServer,
			// this path neither clears isRunning nor saves GUI states.
			initServer();
			startServer();
		}
	}

	@Override
	public GUIStateStore getGuiStates()
	{
		synchronized (serverLock)
		{
			if (guiStates == null)
			{
				try
				{
					// On a load error an empty store takes its place and is kept, so no later call
					// tries to load again.
					guiStates = GUIStateStore.load(ConfigManager.getCurrentConfig().getSystemConfig().getConfigPath());
				}
				catch (Exception e)
				{
					ErrorHandler.handleException(e);
					guiStates = new GUIStateStore();
				}
			}
			return guiStates;
		}
	}

	private void saveGuiStates()
	{
		if (guiStates == null)
			return;
		try
		{
			// Errors are only handled here, so stopServer still goes on to stop the server.
			guiStates.save(ConfigManager.getCurrentConfig().getSystemConfig().getConfigPath());
		}
		catch (Exception e)
		{
			ErrorHandler.handleException(e);
		}
	}
}
