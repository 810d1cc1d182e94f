/*
 * Abstract SNMP client whose concrete class is picked by name at runtime. getNewInstance maps "v1"
 * or "v2" to a class name, loadSnmpLib puts the SNMP4J jar on the classpath when "v2" is asked
 * for, and reflection then builds the picked class through its MibTranslator constructor. The
 * picked name and the loaded flag are static, so every instance shares them. If the jar cannot be
 * loaded, the choice falls back to the v1 class.
 */
package components.snmp;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.util.jar.JarFile;
import java.util.logging.Logger;

/**
 * Interface for SNMP communication
 * 
 */
public abstract class SnmpAPI {
	private final static String implementationv1 = "components.snmp.SnmpAPIWebNMS";
	private final static String implementationv2 = "components.snmp.SnmpAPISnmp4J";
	
	protected Logger log = null;
	
	/**
	 * Set only after a successful jar load, so later "v2" requests skip loading again.
	 */
	private static boolean snmpLibLoaded = false;
	/**
	 * Stays on the v1 class when getNewInstance gets a name that is neither "v1" nor "v2".
	 */
	private static String usedImplementation = implementationv1;
	
	protected MibTranslator mibTranslator;

	public MibTranslator getMibTranslator() {
		return mibTranslator;
	}
	
	protected void setMIBTranslator(MibTranslator mibTranslator) {
		this.mibTranslator = mibTranslator;
	}

	public abstract SnmpResult snmpGet(SnmpRequest request) throws SnmpException, Exception;
	public abstract SnmpResult snmpGetNext(SnmpRequest request) throws SnmpException, Exception;
	public abstract SnmpResult snmpWalk(SnmpRequest request, String tableOid) throws SnmpException, Exception;
	public abstract SnmpResult snmpWalk(SnmpRequest request) throws SnmpException, Exception;
	public abstract SnmpResult snmpSet(SnmpRequest request) throws SnmpException, Exception;

	public abstract SnmpRequest getNewRequestInstance(SnmpConfiguration conf);
	
	public abstract void discard();

	private static void loadSnmpLib(String useImplementation, boolean logVersion, Instrumentation instrumentation) {
		boolean loadMethod_Agent = false;
		boolean loadMethod_2 = false;
		if (useImplementation.equalsIgnoreCase("v2") && !snmpLibLoaded) {
			File snmpJar = null;
			// The jar and loading method depend on the parsed version: below 52 the 2.6.3 jar is
			// used, and at 52 or above the 2.8.18 jar is used.
			if (Float.parseFloat(RuntimeUtils.getInstance().javaMajorVersion) < 52) {
				snmpJar = new File("lib/snmp4j-2.6.3.jar");
				if (instrumentation != null && RuntimeUtils.getInstance().useDevGUI)
					loadMethod_Agent = true;
			} else if (Float.parseFloat(RuntimeUtils.getInstance().javaMajorVersion) == 52) {
				snmpJar = new File("lib/snmp4j-2.8.18.jar");
				if (instrumentation != null && RuntimeUtils.getInstance().useDevGUI)
					loadMethod_Agent = true;
			} else if (Float.parseFloat(RuntimeUtils.getInstance().javaMajorVersion) > 52) {
				// Above 52, the agent is used whenever instrumentation is given; otherwise the jar
				// is added through RuntimeUtils.addToClasspath. At or below 52, the agent also
				// needs useDevGUI.
				if (instrumentation != null)
					loadMethod_Agent = true;
				else
					loadMethod_2 = true;
				snmpJar = new File("lib/snmp4j-2.8.18.jar");
			}
			
			try {
				if (logVersion)
					LogManager.logger.getLog().info("Loading SNMP4J Library Version: "+snmpJar.getName());
				if (loadMethod_Agent) {
					instrumentation.appendToSystemClassLoaderSearch(new JarFile(snmpJar.getPath()));
				} else if (loadMethod_2) {
					RuntimeUtils.addToClasspath(snmpJar.getPath());
				} else {
					// Used when neither the agent nor addToClasspath was chosen.
					RuntimeUtils.loadLibrary(snmpJar);
				}
				snmpLibLoaded = true;
			} catch(Exception e) {
				ErrorHandler.handleException(e);
				LogManager.logger.getLog().warning("Failed to utilize SNMP4J Implementation: " + useImplementation);
				// Both the static name and the local argument are reset, so getNewInstance builds
				// the v1 class and the log line below reports "v1".
				usedImplementation = implementationv1;
				useImplementation = "v1";
			}
		}
		try {
			// Logs the implementation actually in use, after any fallback. A logging failure is
			// passed to the error handler, not thrown.
			LogManager.logger.getLog().info("Using SNMP4J Implementation: " + useImplementation);
		} catch(Exception e) {
			ErrorHandler.handleException(e);
		} 
	}
	
	public static SnmpAPI getNewInstance(MibTranslator mibTranslator, String implementation, boolean logVersion, Instrumentation instrumentation) throws Exception {
		SnmpAPI api = null;
		
		if (implementation.equalsIgnoreCase("v1"))
			usedImplementation = implementationv1;
		else if (implementation.equalsIgnoreCase("v2"))
			usedImplementation = implementationv2;
		
		// Runs before Class.forName, so the SNMP4J jar is already reachable when the v2 class is
		// loaded.
		loadSnmpLib(implementation, logVersion, instrumentation);
		
		try {	
			// The picked class must have a public constructor taking a single MibTranslator.
			api = (SnmpAPI) Class.forName(usedImplementation).getConstructor(MibTranslator.class).newInstance(mibTranslator);

			return api;
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException | ClassNotFoundException e) {
			// Every reflection failure reaches the caller as an SnmpException.
			throw new SnmpException(e);
		}
	}
	
	public synchronized Logger getLog() {
		return log;
	}

	public synchronized void setLog(Logger log) {
		this.log = log;
	}
	
}
