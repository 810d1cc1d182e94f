/*
 * Collects facts about the running JVM, the operating system and the user from system properties
 * and environment variables, and reads feature switches from prefixed system properties. One
 * shared instance is built lazily by getInstance, which calls init once; getNewInstance builds a
 * separate, freshly read copy. A list of PackageInfo entries records version data for loaded
 * packages, the Java runtime and a database driver, and is marshalled with the public fields.
 * Static helpers extend the system class path at run time. Other methods read memory, CPU and disk
 * figures from the platform management beans and write them to a logger.
 */
package components.base.utils;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class RuntimeUtils {
	/**
	 * Version record for one entry of the packages list; fields left null are skipped by toString.
	 */
	public static class PackageInfo {
		/**
		 * One-based position assigned when the entry is added, taken from the list size at that
		 * moment.
		 */
		public int packageId;
		public String packageName;				//sun.java.launcher
		public String specificationTitle;			//Java Platform API Specification
		public String specificationVersion;		//1.8
		public String specificationVendor;		//Oracle Corporation
		public String implementationTitle;			//Java Runtime Environment
		public String implementationVersion;		//1.8.0_05
		public String implementationVendor;		//Oracle Corporation
      public String implementationDate;
		
      /**
       * When specificationVendor is set, builds e.g. implementationVersion "2.1", vendor "X",
       * specification version "3" into "2.1 #X (3)"; otherwise returns implementationVersion
       * alone, which may be null.
       */
      public String getImplementationFullVersion() {
		   if (StringUtils.isNullOrEmpty(specificationVendor)) {
		      return implementationVersion;
		   }
		   return implementationVersion + " #" + specificationVendor + " (" + specificationVersion + ")";
		}
		
	   /**
	    * Gives the computed getter a matching setter; any value passed in is discarded.
	    */
	   public void setImplementationFullVersion(String dummy) { }
	   
		@Override
		public String toString() {
			return "PackageInfo [" + (packageName != null ? "packageName=" + packageName + ", " : "")
					+ (specificationTitle != null ? "specificationTitle=" + specificationTitle + ", " : "")
					+ (specificationVersion != null ? "specificationVersion=" + specificationVersion + ", " : "")
					+ (specificationVendor != null ? "specificationVendor=" + specificationVendor + ", " : "")
					+ (implementationTitle != null ? "implementationTitle=" + implementationTitle + ", " : "")
					+ (implementationVersion != null ? "implementationVersion=" + implementationVersion + ", " : "")
					+ (implementationVendor != null ? "implementationVendor=" + implementationVendor : "") + "]";
		}
	}

	/**
	 * Shared instance created by getInstance; it is static and marked transient, so it is never
	 * marshalled.
	 */
	@XmlTransient
	private static RuntimeUtils instance;
	
	//os
	public String osArch;	//x86
	public String osName;	//Windows 7
	public String osVersion;	//6.1
	
	//user
	public String userDir;	//C:\Temp
	public String userHome;	//C:\Users\Administrator
	public String userName;	//Administrator
	
	//standard data dirs
	public String userDataDir;		//APPDATA = C:\Users\Administrator\AppData\Roaming
	/**
	 * Both this and userDataDir are read from environment variables and stay null on systems where
	 * those variables are not defined.
	 */
	public String appDataDir;	//ALLUSERSPROFILE = C:\ProgramData or C:\Documents and Settings\All Users, /var (linux)
	
	//java runtime
	public String javaVersion;	//1.8.0_05
	public String javaSpecVersion; //1.8
	public String javaMajorVersion; //52.0
	public String javaVendor;	//Oracle Corporation
	public String javaHome;		//C:\Program Files\Java\jre1.8.0_05
	public String javaClassPath;
	public String dbDriverVersion;
	
	/**
	 * Update number parsed from javaVersion in init; it stays 0 when the version string lacks the
	 * major.minor.patch_build shape.
	 */
	public int javaBuildNo;

	/**
	 * Filled only by the add methods below; no entries are added during init.
	 */
	public List<PackageInfo> packages = new ArrayList<>();
	/**
	 * Remembers the current driver entry so addDBDriverPackage can replace it rather than append a
	 * second one.
	 */
	@XmlTransient
	private PackageInfo dbDriverPackage;
	
	/**
	 * The flags from here to skipAllOutgoing are set either in init from system properties or by
	 * callers that assign them directly; printCmdLine reports the ones init does not read.
	 */
	public boolean useDevGUI = false; 
	public boolean skipMailout = false;
	public boolean skipTrack = false;
	public boolean skipAMQ = false;
	public boolean skipSync = false;
	public boolean syncMailout = false;
	public boolean logRestRequests = false;
	public boolean logRestParams = false;
	
	public boolean blankTonerSerialOID = false;
	public boolean ignoreAlertLevels = false;
	public boolean skipAlerts = false;
	public boolean noSupplySerialCheck = false;
	public boolean skipMacCheck = false;
	
	public String snmpImplementation = "";
	public String snmpEmulatorIP = "";

	
	public boolean nologin = false;
	public boolean branding = false;
	
	public boolean compactDbs = false;
	public boolean defragDbs = false;
	
	public boolean logCiphers = false;
	
	public boolean thinAgentServiceBooked = false;
	public boolean widgetServiceBooked = false;
	

	public boolean skipDefinitionCheck = false;

	public boolean skipAllOutgoing = false;
	
	/**
	 * Private, so instances come only from getInstance or getNewInstance, both of which run init
	 * before returning.
	 */
	private RuntimeUtils() {
		
	}
	
	/**
	 * Reads every property and environment value into the fields, then derives the flags that
	 * depend on other flags and parses the build number.
	 */
	private void init() {
		osArch = System.getProperty("os.arch");
		osName = System.getProperty("os.name");
		osVersion = System.getProperty("os.version");
		userDir = System.getProperty("user.dir");
		userHome = System.getProperty("user.home");
		userName = System.getProperty("user.name");
		
		userDataDir = System.getenv("APPDATA");
		appDataDir = System.getenv("ALLUSERSPROFILE");
		javaVersion = System.getProperty("java.version");
		javaVendor = System.getProperty("java.vendor");
		
		javaHome = System.getProperty("java.home");
		javaClassPath = System.getProperty("java.class.path");
		javaMajorVersion = System.getProperty("java.class.version");
		javaSpecVersion = System.getProperty("java.specification.version");

		
		// Only the exact lower-case string "true" sets a flag; "TRUE", "1" or "yes" leave it
		// false, and an unset property falls back to "false".
		if (System.getProperty("simpleclicks.useDevGUI", "false").equals("true")) {
			useDevGUI = true;
		}
		if (System.getProperty("simpleclicks.skipTrack", "false").equals("true")) {
			skipTrack = true;
		}
		if (System.getProperty("simpleclicks.skipMailout", "false").equals("true")) {
			skipMailout = true;
		}	
		if (System.getProperty("simpleclicks.skipSync", "false").equals("true")) {
			skipSync = true;
		}	
		if (System.getProperty("simpleclicks.syncMailout", "false").equals("true")) {
			syncMailout = true;
		}	
		//log rest-requests
		if (System.getProperty("simpleclicks.logRestRequests", "false").equals("true")) {
			logRestRequests = true;
		}	
		//log rest-request params
		if (System.getProperty("simpleclicks.logRestParams", "false").equals("true")) {
			logRestParams = true;
		}
		
		if (System.getProperty("simpleclicks.skipAMQ", "false").equals("true")) {
			skipAMQ = true;
		}
		
		if (System.getProperty("simpleclicks.blankTonerSerialOID", "false").equals("true")) {
			blankTonerSerialOID = true;
		}
		if (System.getProperty("simpleclicks.ignoreAlertLevels", "false").equals("true")) {
			ignoreAlertLevels = true;
		}
		if (System.getProperty("simpleclicks.skipAlerts", "false").equals("true")) {
			skipAlerts = true;
		}
		if (System.getProperty("simpleclicks.noSupplySerialCheck", "false").equals("true")) {
			noSupplySerialCheck = true;
		}
		if (System.getProperty("simpleclicks.skipMacCheck", "false").equals("true")) {
			skipMacCheck = true;
		}
		if (System.getProperty("simpleclicks.skipAllOutgoing", "false").equals("true")) {
			skipAllOutgoing = true;
		}
		
		//Default Emulator Options
		snmpEmulatorIP = System.getProperty("simpleclicks.snmpEmulatorIP", "");
		// Runs after the individual flags are read, so it overrides them: with skipAllOutgoing
		// set, skipMailout, skipAMQ and skipSync become true and syncMailout false whatever their
		// own properties say, while skipTrack is left unchanged.
		if (skipAllOutgoing == true) {
		   skipMailout = true;
		   skipAMQ = true;
		   skipSync = true;
		   syncMailout = false;
		}
		// The field keeps its empty initial value unless the property holds a non-empty string.
		if (!StringUtils.isNullOrEmpty(System.getProperty("simpleclicks.snmpImplementation", "")) ) {
			snmpImplementation = System.getProperty("simpleclicks.snmpImplementation", "");
		}
		
		// Example: "1.8.0_05" splits into "1", "8", "0_05"; the last part splits into "0" and
		// "05", so javaBuildNo becomes 5. A value like "11.0.2" has no underscore, and "17" has
		// one part, so javaBuildNo keeps 0.
		String[] versionSplit = javaVersion.split("\\.");
		if (versionSplit.length == 3) {
			String[] subVersionSplit = versionSplit[2].split("_"); 
			if (subVersionSplit.length == 2) {
				javaBuildNo =  Integer.parseInt(subVersionSplit[1]);
			}
		}
	}
	
	/**
	 * Package.getPackages reports only packages this class loader has already defined; names
	 * starting with "sun" or "java" are skipped, which also skips "javax". There is no duplicate
	 * check, so a second call appends the same packages again.
	 */
	public void addCustomPackages() {
		Package[] packages = Package.getPackages();
		for(Package pkg : packages){
		    String name = pkg.getName();
		    if (name.startsWith("sun") == false && name.startsWith("java") == false) {
		       addPackage(pkg);
		    }
		}
	}
	
	/**
	 * Loading the class pkgName + ".Version" makes its package known to the loader, so its
	 * manifest data can be read even if nothing else from it has been loaded; without that class,
	 * Package.getPackage is tried, and nothing is added when it returns null.
	 */
	public void addPackage(String pkgName) {
	   try {
	      addPackage(Class.forName(pkgName + ".Version").getPackage());
	   } catch (ClassNotFoundException exc) {
	      Package pkg = Package.getPackage(pkgName);
	      if (pkg != null) {
	         addPackage(pkg);
	      }
	   }   
	}
	
	/**
	 * Linear search returning the first entry whose name matches exactly, or null when none does.
	 */
	public PackageInfo getPackage(String pkgName) {
	   for (PackageInfo info : packages) {
	      if (info.packageName.equals(pkgName)) {
	         return info;
	      }
	   }
	   return null;
	}
	
	private void addPackage(Package pkg) {
		PackageInfo pi = new PackageInfo();
		// Copies the manifest attributes of the package; any of them may be null when the jar
		// manifest does not declare it.
		pi.packageId = packages.size() + 1;
		pi.packageName = pkg.getName();
		pi.implementationTitle = pkg.getImplementationTitle();
		pi.implementationVendor = pkg.getImplementationVendor();
		pi.implementationVersion = pkg.getImplementationVersion();
		pi.specificationTitle = pkg.getSpecificationTitle();
		pi.specificationVendor = pkg.getSpecificationVendor();
		pi.specificationVersion = pkg.getSpecificationVersion();
		packages.add(pi);
	}
	
	public void addJavaPackage() {
		PackageInfo pi = new PackageInfo();
		pi.packageId = packages.size() + 1;
		pi.packageName = "Java Runtime";
		pi.implementationTitle = "Java Runtime";
		// Drops a " Corporation" suffix from the vendor, so vendor "X Corporation" with version
		// "1.8.0_05" gives "X/1.8.0_05".
		pi.implementationVersion = javaVendor.replace(" Corporation", "") + "/" + javaVersion;
		packages.add(pi);
	}	
	
	public void addDBDriverPackage(String driverName, String driverVersion) {
		// The previous driver entry is removed before the new id is computed, so with the old
		// entry among four entries the new one gets id 4.
		if (dbDriverPackage != null) {
			packages.remove(dbDriverPackage);
		}
		dbDriverPackage = new PackageInfo();
		dbDriverPackage.packageId = packages.size() + 1;
		dbDriverPackage.packageName = "DB Driver";
		dbDriverPackage.implementationTitle = driverName;
		dbDriverPackage.implementationVersion = driverVersion;
		packages.add(dbDriverPackage);
	}	
	
	/**
	 * Creates and initialises the shared instance on the first call; later calls return that same
	 * object, so property changes made afterwards are not seen.
	 */
	@XmlTransient
	public static RuntimeUtils getInstance() {
		if (instance == null) {
			instance = new RuntimeUtils();
			instance.init();
		}
		return instance;
	}	
	
	
	/**
	 * Re-reads all properties into a new object each call and leaves the shared instance
	 * untouched.
	 */
	@XmlTransient
	public static RuntimeUtils getNewInstance() {
		RuntimeUtils instance = new RuntimeUtils();
		instance.init();
		return instance;
	}	
	
	
	/**
	 * Lists the non-null environment fields and the packages, but of the flags only useDevGUI.
	 */
	@Override
	public String toString() {
		return "RuntimeUtils "
				+ (osArch != null ? "osArch=" + osArch + ", " : "")
				+ (osName != null ? "osName=" + osName + ", " : "")
				+ (osVersion != null ? "osVersion=" + osVersion + ", " : "")
				+ (userDir != null ? "userDir=" + userDir + ", " : "")
				+ (userHome != null ? "userHome=" + userHome + ", " : "")
				+ (userName != null ? "userName=" + userName + ", " : "")
				+ (appDataDir != null ? "appDataDir=" + appDataDir + ", " : "")
				+ (userDataDir != null ? "userDataDir=" + userDataDir + ", " : "")
				+ (javaVersion != null ? "javaVersion=" + javaVersion + ", " : "")
				+ (javaVendor != null ? "javaVendor=" + javaVendor + ", " : "")
				+ (javaHome != null ? "javaHome=" + javaHome + ", " : "")
				+ (packages != null ? "packages=" + packages + ", " : "")
				+ "useDevGUI=" + useDevGUI
				+ "]";
	}
	
	/**
	 * These checks match substrings of the lower-cased os.name, so they throw if osName is null.
	 */
	public boolean isWindows() {
		return (osName.toLowerCase().indexOf("win") >= 0);
	}
	
	public String printJVMParams() {
		return "useDevGUI=" + useDevGUI + ",\nskipMailout=" + skipMailout + ",\nskipTrack=" + skipTrack + ",\nskipAMQ=" + skipAMQ + ",\nskipSync=" + skipSync + ",\nsyncMailout=" + syncMailout 
		+ ",\nlogRestRequests=" + logRestRequests + ",\nlogRestParams=" + logRestParams 
		+ ",\nblankTonerSerialOID=" + blankTonerSerialOID + ",\nignoreAlertLevels=" + ignoreAlertLevels + ",\nskipAlerts=" + skipAlerts + ",\nsnmpEmulatorIP=" + snmpEmulatorIP
		+ ",\nnoSupplySerialCheck=" + noSupplySerialCheck 
		+ ",\n" + (snmpImplementation != null ? "snmpImplementation=" + snmpImplementation : "") 
		+ ",\nskipMacCheck=" + skipMacCheck + "\n";
	}
	
	public String printCmdLine() {
		return "compactDbs=" + compactDbs + ",\ndefragDbs=" + defragDbs + ",\nlogCiphers=" + logCiphers + ",\nthinAgentServiceBooked=" + thinAgentServiceBooked + ",\nskipDefinitionCheck=" + skipDefinitionCheck + ",\nnologin=" + nologin + ",\nbranding=" + branding + "\n";
	}

	public boolean isMac() {
		return (osName.toLowerCase().indexOf("mac") >= 0);
	}
	
	/**
	 * Matches "nix" or "nux" anywhere in the name, and "aix" only past the first character.
	 */
	public boolean isUnix() {
		return (osName.toLowerCase().indexOf("nix") >= 0 || osName.toLowerCase().indexOf("nux") >= 0 || osName.toLowerCase().indexOf("aix") > 0);
	}
	
	public boolean isSolaris() {
		return (osName.toLowerCase().indexOf("sunos") >= 0);
	}	
	
	public boolean isRaspberry() {
		return (isUnix() && osArch.toLowerCase().indexOf("arm") >= 0);
	}
	
	/**
	 * Tests run in this order and the first match wins; a name matching none of them yields "err".
	 */
	public String getOS() {
		if (isWindows()) return "win";
		if (isMac()) return "osx";
		if (isUnix()) return "uni";
		if (isSolaris()) return "sol";
		return "err";
	}
	
	/**
	 * Synchronized on the class so two callers cannot both pass the already-loaded check and add
	 * the same URL.
	 */
	public static synchronized void loadLibrary(File jar) throws Exception {
	   URLClassLoader loader;
	   URL url;
	    try {
	        // The cast throws ClassCastException when the system class loader is not a
	        // URLClassLoader; that exception is not in the catch list and propagates unwrapped.
	        loader = (URLClassLoader) ClassLoader.getSystemClassLoader();
	        url = jar.toURI().toURL();
	        	      
	        /*disallow if already loaded*/
	        for (URL it : Arrays.asList(loader.getURLs())) {
	            if (it.equals(url)) {
	                return;
	            }
	        }

	        // addURL is protected on URLClassLoader, so it is reached by reflection; the listed
	        // reflection failures are rethrown wrapped in a plain Exception.
	        Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
	        method.setAccessible(true);
	        method.invoke(loader, url);
	    }
	    catch (NoSuchMethodException | IllegalAccessException | MalformedURLException | InvocationTargetException e) {
	        throw new Exception(e);
	    }
	}
	
	/**
	 * Does no duplicate check and is not synchronized.
	 */
	public static void addToClasspath(String jarPath) throws IllegalAccessException, IllegalArgumentException,
   InvocationTargetException, MalformedURLException, NoSuchMethodException, SecurityException {
   Method method;
   ClassLoader classLoader = ClassLoader.getSystemClassLoader();
   try {
      // getDeclaredMethod looks only at the loader's own concrete class, not its superclasses, so
      // a loader that merely inherits addURL lands in the fallback.
      method = classLoader.getClass().getDeclaredMethod("addURL", URL.class);
      method.setAccessible(true);
      method.invoke(classLoader, new File(jarPath).toURI().toURL());
   } catch (NoSuchMethodException nsme) {
      // Fallback for loaders that accept a path string; if this method is also absent, its
      // NoSuchMethodException reaches the caller.
      method = classLoader.getClass().getDeclaredMethod("appendToClassPathForInstrumentation", String.class);
      method.setAccessible(true);
      method.invoke(classLoader, jarPath);
   }
}

	/**
	 * Keeps requesting collection and finalization until a fresh object that only a weak reference
	 * points to has been cleared, proving at least one collection ran; the loop has no limit.
	 */
	public static void gc() {
		Object obj = new Object();
		WeakReference<Object> ref = new WeakReference<Object>(obj);
		obj = null;
		while(ref.get() != null) {
			System.gc();
			System.runFinalization();
		}
	}
	
	@XmlTransient
	public HotSpotDiagnosticMXBean getVMBean() {
		HotSpotDiagnosticMXBean mxBean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
		return mxBean;
	}
	

	/**
	 * The OS bean values are bytes, divided here to kilobytes; e.g. 8,589,934,592 bytes of RAM
	 * gives 8,388,608, which the log methods divide again to 8192 MB.
	 */
	@XmlTransient
	public long getPhysicalMemory() {
		return ((OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize() / 1024 ;
	}	

	@XmlTransient
	public long getComittedMemory() {
		return ((OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean()).getCommittedVirtualMemorySize() / 1024 ;
	}		
	
	@XmlTransient
	public long getFreePhysicalMemory() {
		return ((OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean()).getFreePhysicalMemorySize() / 1024 ;
	}		

	/**
	 * The JVM getters also return kilobytes; maxMemory can be Long.MAX_VALUE when the heap has no
	 * limit.
	 */
	public long getJVMMaxMemory() {
		return Runtime.getRuntime().maxMemory() / 1024;
	}

	public long getJVMTotalMemory() {
		return Runtime.getRuntime().totalMemory() / 1024;
	}
	
	public long getJVMAllocatedFreeMemory() {
		return Runtime.getRuntime().freeMemory() / 1024;
	}	
	
	public long getJVMUsedMemory() {
		return (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024;
	}	

	/**
	 * Headroom counting heap not yet reserved: max 1024 MB, total 512 MB and free 200 MB give used
	 * 312 MB and 712 MB available.
	 */
	public long getJVMTotalFreeMemory() {
		return (Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())) / 1024;
	}	
	
	@XmlTransient
	public double getProcessCpuLoad() {
		return ((OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean()).getProcessCpuLoad();
	}		
	
	@XmlTransient
	public double getSystemCpuLoad() {
		return ((OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean()).getSystemCpuLoad();
	}	
	
	/**
	 * Divides nanoseconds by 60,000,000,000 to get whole CPU minutes, truncated: 150 seconds of
	 * CPU time gives 2.
	 */
	@XmlTransient
	public long getProcessCpuTime() {
		return ((OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean()).getProcessCpuTime() / (1000000L * 60 * 1000);
	}	
	
	public void logCPUUsageStats(java.util.logging.Logger logger) {
		logger.info("CPU Usage, Total CPUs:" + Runtime.getRuntime().availableProcessors() + ",  System load: " + getSystemCpuLoad() + ", Process load: " + getProcessCpuLoad() + ", Process CPU Time: " + getProcessCpuTime());
	}
	
	/**
	 * Divides the kilobyte getters by 1024 again to print megabytes, so anything below 1 MB prints
	 * as 0.
	 */
	public void logJVMMemoryStats(java.util.logging.Logger logger) {
		logger.info("JVM Memory (MB), Total:" + (getJVMTotalMemory() / 1024) + ", " + " Max: " + getJVMMaxMemory() / 1024 + ", Available: " + (getJVMTotalFreeMemory() / 1024) + ", Allocated (used): " + (getJVMUsedMemory() / 1024) + ", Allocated (free): " + (getJVMAllocatedFreeMemory() / 1024));
	}
	
	public void logPhysicalMemoryStats(java.util.logging.Logger logger) {
		logger.info("Physical Memory (MB), Total: " + (getPhysicalMemory() / 1024) + ", Free: " + (getFreePhysicalMemory() / 1024) + ", Committed: " + (getComittedMemory() / 1024));
	}	
	
	/**
	 * MemoryUsage.getMax is -1 when no maximum is defined, and the integer division prints that as
	 * 0.
	 */
	public void logHeapMemoryUsageStats(java.util.logging.Logger logger) {
		MemoryUsage memoryUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		logger.info("Heap Memory (MB), " +  " Initial: " + memoryUsage.getInit() / 1024 / 1024 + ", Max: " + memoryUsage.getMax() / 1024 / 1024 + ", Used : " + memoryUsage.getUsed() / 1024 / 1024 + ", Committed: " + memoryUsage.getCommitted() / 1024 / 1024);
	}	
	
	public void logNonHeapMemoryUsageStats(java.util.logging.Logger logger) {
		MemoryUsage memoryUsage = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
		logger.info("Non Heap Memory (KB), " + " Initial: " + memoryUsage.getInit() / 1024 + ", Max: " + memoryUsage.getMax() / 1024 + ", Used: " + memoryUsage.getUsed() / 1024 + ", Committed: " + memoryUsage.getCommitted() / 1024);
	}		
	
	/**
	 * Walks every memory pool and logs its peak usage since the JVM started or since the peak was
	 * last reset.
	 */
	public void logPeakMemoryUsageStats(java.util.logging.Logger logger) {
		Iterator<MemoryPoolMXBean> iter = ManagementFactory.getMemoryPoolMXBeans().iterator();
		while (iter.hasNext()) {
			MemoryPoolMXBean item = iter.next();
			String result = "";
			result += item.getName() + ": ";
			MemoryUsage memoryUsage = item.getPeakUsage();
			result += "Peak Memory (MB), " +  " Initial: " + memoryUsage.getInit() / 1024 / 1024 + ", Max: " + memoryUsage.getMax() / 1024 / 1024 + ", Used: " + memoryUsage.getUsed() / 1024 / 1024 + ", Committed: " + memoryUsage.getCommitted() / 1024 / 1024;
			logger.info(result);
		}
	}	
	
	/**
	 * Only pools that support a collection usage threshold are asked for their collection usage.
	 */
	public void logCollectionMemoryUsageStats(java.util.logging.Logger logger) {
		Iterator<MemoryPoolMXBean> iter = ManagementFactory.getMemoryPoolMXBeans().iterator();
		while (iter.hasNext()) {
			MemoryPoolMXBean item = iter.next();
			if (item.isCollectionUsageThresholdSupported()) {
				String result = "";
				result += item.getName() + ": ";
				MemoryUsage memoryUsage = item.getCollectionUsage();
				result += "Collection Memory (MB), " +  " Initial: " + memoryUsage.getInit() / 1024 / 1024 + ", Max: " + memoryUsage.getMax() / 1024 / 1024 + ", Used: " + memoryUsage.getUsed() / 1024 / 1024 + ", Committed: " + memoryUsage.getCommitted() / 1024 / 1024;
				logger.info(result);
			}
		}
	}	
	
	public void logUsedMemoryUsageStats(java.util.logging.Logger logger) {
		Iterator<MemoryPoolMXBean> iter = ManagementFactory.getMemoryPoolMXBeans().iterator();
		while (iter.hasNext()) {
			MemoryPoolMXBean item = iter.next();
			String result = "";
			result += item.getName() + ": ";
			MemoryUsage memoryUsage = item.getUsage();
			result += "Used Memory (MB), " +  " Initial: " + memoryUsage.getInit() / 1024 / 1024 + ", Max: " + memoryUsage.getMax() / 1024 / 1024 + ", Used: " + memoryUsage.getUsed() / 1024 / 1024 + ", Committed: " + memoryUsage.getCommitted() / 1024 / 1024;
			logger.info(result);
		}
	}		
	
	/**
	 * Logs current, peak and post-collection usage for each pool, guarding each MemoryUsage
	 * against null.
	 */
	public void logPoolMemoryUsageStats(java.util.logging.Logger logger) {
		Iterator<MemoryPoolMXBean> iter = ManagementFactory.getMemoryPoolMXBeans().iterator();
		while (iter.hasNext()) {
			MemoryPoolMXBean item = iter.next();

			MemoryUsage memoryUsage; 
			memoryUsage = item.getUsage();
			if (memoryUsage != null) {
				logger.info(item.getName() + ": Used Memory (MB), " +  " Initial: " + memoryUsage.getInit() / 1024 / 1024 + ", Max: " + memoryUsage.getMax() / 1024 / 1024 + ", Used: " + memoryUsage.getUsed() / 1024 / 1024  + ", Committed: " + memoryUsage.getCommitted() / 1024 / 1024);
			}

			memoryUsage = item.getPeakUsage();
			if (memoryUsage != null) {
				logger.info(item.getName() + ": Peak Memory (MB), " +  " Initial: " + memoryUsage.getInit() / 1024 / 1024 + ", Max: " + memoryUsage.getMax() / 1024 / 1024 + ", Used: " + memoryUsage.getUsed() / 1024 / 1024  + ", Committed: " + memoryUsage.getCommitted() / 1024 / 1024);
			}

			if (item.isCollectionUsageThresholdSupported()) {
				memoryUsage = item.getCollectionUsage();
				if (memoryUsage != null) {
					logger.info(item.getName() + ": Collection Memory (MB), " +  " Initial: " + memoryUsage.getInit() / 1024 / 1024 + ", Max: " + memoryUsage.getMax() / 1024 / 1024 + ", Used: " + memoryUsage.getUsed() / 1024 / 1024  + ", Committed: " + memoryUsage.getCommitted() / 1024 / 1024);
				}
			}
		}
	}
	
	/**
	 * Returns total, usable and free space in megabytes for the partition holding the working
	 * directory, in that order; all three stay 0 if an exception is thrown.
	 */
	public int[] getDiskSpaceStats() {
		int[] result = new int[3];
		try {
			File file = new File("./");
			result[0] = (int)(file.getTotalSpace() / 1024 / 1024);
			result[1] = (int)(file.getUsableSpace() / 1024 / 1024);
			result[2] = (int)(file.getFreeSpace() / 1024 / 1024);
		}
		catch(Exception exc) {
			
		}
		
		return result;
	}	
	
	public void logDiskSpaceStats(java.util.logging.Logger logger) {
		File file = new File("./");
		logger.info("Disk space (MB), " +  " Total: " + file.getTotalSpace() / 1024 / 1024 + ", Usable: " + file.getUsableSpace() / 1024 / 1024 + ", Free: " + file.getFreeSpace() / 1024 / 1024);
		file = null;
	}	
	
	/**
	 * Synchronized so that concurrent calls on this instance do not interleave their log lines; an
	 * exception ends the block early, skipping the remaining sections and the closing separator
	 * without logging anything.
	 */
	public synchronized void logMemoryStats(java.util.logging.Logger logger) {
		try {
			logger.info("-------------------------------------------------------------------------------------------------------------------------");		
			logPhysicalMemoryStats(logger);
			logJVMMemoryStats(logger);
			logHeapMemoryUsageStats(logger);
			logNonHeapMemoryUsageStats(logger);
			logPoolMemoryUsageStats(logger);
			logDiskSpaceStats(logger);
			logger.info("-------------------------------------------------------------------------------------------------------------------------");		
		}
		catch(Exception exc) {
			
		}
	}	
	
	/**
	 * Returns 1 at once when both build numbers are given and the second is greater; otherwise
	 * compares version strings part by part, returning 1 when version2 is higher, -1 when lower, 0
	 * when equal.
	 */
	public int compareJREVersion(String version1, String buildNumber1, String version2, String buildNumber2) {
		if (StringUtils.isNullOrEmpty(buildNumber1) == false && StringUtils.isNullOrEmpty(buildNumber2) == false) {
			if (Float.parseFloat(buildNumber2) > Float.parseFloat(buildNumber1)) {
				return 1;
			}
		}
		// p1 holds version2 and p2 holds version1; e.g. "1.8.0_05" against "1.8.0_121" matches on
		// the first three parts, then 121 > 5 returns 1.
		String[] p1 = getJREVersionSplit(version2);
		String[] p2 = getJREVersionSplit(version1);
		
		if (Integer.parseInt(p1[0]) < Integer.parseInt(p2[0])) return -1;
		if (Integer.parseInt(p1[0]) > Integer.parseInt(p2[0])) return 1;
		if (Integer.parseInt(p1[1]) < Integer.parseInt(p2[1])) return -1;
		if (Integer.parseInt(p1[1]) > Integer.parseInt(p2[1])) return 1;
		if (Integer.parseInt(p1[2]) < Integer.parseInt(p2[2])) return -1;
		if (Integer.parseInt(p1[2]) > Integer.parseInt(p2[2])) return 1;
		if (Integer.parseInt(p1[3]) < Integer.parseInt(p2[3])) return -1;
		if (Integer.parseInt(p1[3]) > Integer.parseInt(p2[3])) return 1;
		return 0;
	}

	/**
	 * Produces at least four parts, the dotted numbers padded to three followed by the build after
	 * the underscore; e.g. "9" gives 9, 0, 0, 0, and "1.8.0_05" gives 1, 8, 0, 05.
	 */
	private String[] getJREVersionSplit(String version) {
		String[] split1 = version.split("_");
		String[] split2 = split1[0].split("\\.");
		int n = split2.length;
		// copyOf pads with nulls, which the fill then replaces with "0" so parseInt never sees a
		// null; versions with more than three dotted parts keep them all.
		split2 = Arrays.copyOf(split2, Math.max(n, 3));
		Arrays.fill(split2, n, split2.length, "0");
		// A version with no underscore gets build "0".
		String[] split3 = new String[]{split1.length > 1 ? split1[1] : "0"};
		String[] vSplit = StringUtils.concat(split2, split3);
		return vSplit;
	}


}
