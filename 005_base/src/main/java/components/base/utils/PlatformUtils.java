/*
 * Detects the host platform from JVM system properties and uses it to choose which external
 * commands to run for disk sync, copying init scripts and /etc files, running build scripts,
 * setting the system clock, and stopping, starting, installing or updating services. Every method
 * is static and branches on the isX checks, then starts a child process with ProcessBuilder or
 * Runtime.exec and waits for it with a bounded timeout. Raspberry detection needs both a Unix name
 * and an ARM architecture, so Raspberry branches are tested before the generic Unix ones.
 */
package components.base.utils;

import components.base.mapper.DateTimeAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class PlatformUtils {
	
	/**
	 * These are read once when the class loads, and every isX check is a lowercase substring test
	 * on them; for example, "Linux" becomes "linux", which matches "nux" in isUnix.
	 */
	static String osName = System.getProperty("os.name");
	static String osArch = System.getProperty("os.arch");
	static String osVersion = System.getProperty("os.version");
	
	public static boolean isWindows() {
		return (osName.toLowerCase().indexOf("win") >= 0);
	}
	
	public static boolean isRaspberry() {
		// Both conditions are needed: an ARM architecture under a non-Unix OS name does not count
		// as Raspberry.
		return isUnix() && (osArch.toLowerCase().indexOf("arm") >= 0);
	}

	public static boolean is64Bit() {
		// Matches any architecture string that contains 64, such as amd64 or aarch64, so a 64-bit
		// ARM board counts as both Raspberry and 64-bit.
		return (osArch.toLowerCase().indexOf("64") >= 0);
	}

	public static boolean isMac() {
		return (osName.toLowerCase().indexOf("mac") >= 0);
	}
	
	public static boolean isUnix() {
		return (osName.toLowerCase().indexOf("nix") >= 0 || osName.toLowerCase().indexOf("nux") >= 0 || osName.toLowerCase().indexOf("aix") >= 0);
	}

	public static boolean isSolaris() {
		return (osName.toLowerCase().indexOf("sunos") >= 0);
	}
	
	public static void flushDisk() throws Exception {
		ProcessBuilder builder = null;
		
		// On any other platform the method returns without doing anything.
		if (isRaspberry()) {
			// Update nur auf dem Raspberry
			builder = new ProcessBuilder("sync");
			Process process = builder.start();
			// Waits at most one minute, and the exit status of sync is not checked.
			process.waitFor(1, TimeUnit.MINUTES);
		}		
	} // flushDisk
	
	
	public static void updateScripts(String scriptPath, String serviceName) throws Exception {
		ProcessBuilder builder = null;
		
		// Nothing happens unless scriptPath exists and the per-platform subfolder holds a file
		// named serviceName.
		if (FileUtils.exists(scriptPath)) {
			if (isRaspberry()) {
				if (FileUtils.exists(scriptPath+"/rpi") && FileUtils.exists(scriptPath+"/rpi/"+serviceName)) {
					// Linux Raspberry
					FileUtils.copy(scriptPath+"/rpi/"+serviceName, "/etc/init.d/" + serviceName, true);
					// The copy overwrites /etc/init.d/serviceName, then the file is made
					// executable, and only then is systemd told to reload, so the reload sees the
					// new executable script.
					builder = new ProcessBuilder("chmod", "+x", "/etc/init.d/" + serviceName);
					Process process = builder.start();
					process.waitFor(1, TimeUnit.MINUTES);
					
					// Unlike the Linux branch, a failure to launch systemctl here is not caught
					// and reaches the caller.
					builder = new ProcessBuilder("systemctl", "daemon-reload");
					process = builder.start();
					process.waitFor(1, TimeUnit.MINUTES);
				}
			} else if (isUnix()) {
				if (FileUtils.exists(scriptPath+"/linux") && FileUtils.exists(scriptPath+"/linux/"+serviceName)) {
					// Linux Version
					FileUtils.copy(scriptPath+"/linux/"+serviceName, "/etc/init.d/" + serviceName, true);
					builder = new ProcessBuilder("chmod", "+x", "/etc/init.d/" + serviceName);
					Process process = builder.start();
					process.waitFor(1, TimeUnit.MINUTES);
					// Current Linux Versions
					try {
						// A failure to launch systemctl is swallowed, so systems without it still
						// keep the copied script.
						builder = new ProcessBuilder("systemctl", "daemon-reload");
						process = builder.start();
						process.waitFor(1, TimeUnit.MINUTES);
					} catch (Exception e) {
						// ignore error here
					}
				}
			} 
		}
	}


	/**
	 * Returns the build script's exit status, or 0 when scriptPath or the product's build script
	 * is missing or the platform is neither Raspberry nor Unix.
	 */
	public static int rebuildStartScripts(String scriptPath, String producttype, String brandName, String version) throws Exception {
		ProcessBuilder builder = null;
		int res = 0;
		
		if (FileUtils.exists(scriptPath)) {
			if (isRaspberry()) {
				// The script name is build-<producttype> plus an -rpi suffix on Raspberry; for
				// example, producttype "server" gives build-server-rpi, which runs through bash
				// with version and brandName as its two arguments.
				if (FileUtils.exists(scriptPath+"/build-"+producttype+"-rpi")) {
					// Linux Raspberry
					builder = new ProcessBuilder("bash", scriptPath+"/build-"+producttype+"-rpi", version, brandName);
					Process process = builder.start();
					process.waitFor(3, TimeUnit.MINUTES);
					// exitValue throws IllegalThreadStateException if the script is still running
					// after the three-minute wait, so a slow build ends in an exception rather
					// than a status.
					res = process.exitValue();
					
					// Current Linux Versions
					try {
						builder = new ProcessBuilder("systemctl", "daemon-reload");
						process = builder.start();
						process.waitFor(3, TimeUnit.MINUTES);
					} catch (Exception e) {
						// ignore error here
					}

				}
			} else if (isUnix()) {
				if (FileUtils.exists(scriptPath+"/build-"+producttype)) {
					// Linux Version
					builder = new ProcessBuilder("bash", scriptPath+"/build-"+producttype, version, brandName);
					Process process = builder.start();
					process.waitFor(3, TimeUnit.MINUTES);
					res = process.exitValue();
					// Current Linux Versions
					try {
						builder = new ProcessBuilder("systemctl", "daemon-reload");
						process = builder.start();
						process.waitFor(3, TimeUnit.MINUTES);
					} catch (Exception e) {
						// ignore error here
					}
				}
			} 
		}
		return res;
	}
		
	
	public static void updateEtcFile(String scriptPath, String scriptName) throws Exception {
		
		// Only a copy happens here, with no permission change or reload afterward, and a missing
		// source file leaves /etc untouched.
		if (FileUtils.exists(scriptPath)) {
			if (isRaspberry()) {
				if (FileUtils.exists(scriptPath+"/rpi") && FileUtils.exists(scriptPath+"/rpi/"+scriptName)) {
					// Update from <scriptPath>/rpi/<scriptName> to /etc/<scriptName>
					FileUtils.copy(scriptPath+"/rpi/"+scriptName, "/etc/"+scriptName, true);
				}
			} else if (isUnix()) {
				if (FileUtils.exists(scriptPath+"/linux") && FileUtils.exists(scriptPath+"/linux/"+scriptName)) {
					// Linux Version
					// Update from <scriptPath>/linux/<scriptName> to /etc/<scriptName>
					FileUtils.copy(scriptPath+"/linux/"+scriptName, "/etc/"+scriptName, true);
				}
			} 
		}
	}


	public static void setMaschineDate(Date date) throws Exception {
		// Unix is tested first, so a Unix-named system never reaches the Windows or Mac branch,
		// and any other OS leaves the clock unchanged.
		if (PlatformUtils.isUnix()) {
			setUnixDate(date);
		} else if (PlatformUtils.isWindows()) {
			setWindowsDate(date);
		} else if (PlatformUtils.isMac()) {
			setMacDate(date);
		}
	} // setMaschineDate
	
	public static void setUnixDate(Date date) throws Exception {
		DateTimeAdapter dta = new DateTimeAdapter();
		// DateTimeAdapter turns the date into text, which is passed as one argument to date --set,
		// so its format must be one that date accepts.
		String dateString = dta.marshal(date);
		Process p = Runtime.getRuntime().exec(new String[]{"date", "--set", dateString} );
        p.waitFor(1, TimeUnit.MINUTES);
	}
	
	public static void setWindowsDate(Date date) throws Exception {
		// Sets the day and the time in two separate process runs, the day formatted as yyyy-MM-dd
		// and the time as HH:mm:ss, each with a wait of up to one minute.
		Process p1 = Runtime.getRuntime().exec(new String[]{"cmd /C date", new SimpleDateFormat("yyyy-MM-dd").format(date)});
        p1.waitFor(1, TimeUnit.MINUTES);
		Process p2 = Runtime.getRuntime().exec(new String[]{"cmd /C date", new SimpleDateFormat("HH:mm:ss").format(date)});
        p2.waitFor(1, TimeUnit.MINUTES);
	}
	
	public static void setMacDate(Date date) throws Exception {
		// The whole moment is formatted as one MMddHHmmyyyy string and passed in a single call.
		Process p1 = Runtime.getRuntime().exec(new String[]{"cmd /C date", new SimpleDateFormat("MMddHHmmyyyy").format(date)});
        p1.waitFor(1, TimeUnit.MINUTES);
	}
	
	
    public static int restartService(String systemPath, String serviceName, Logger log) throws Exception {
    	// The stop result is only logged, so the start runs even when stop failed, and the caller
    	// gets the start's exit code.
    	int res = stopService(systemPath, serviceName);
    	log.info("Stop Service returned: "+res);
    	// Wait a second
    	Thread.sleep(1000);
		
		// Restart the service
    	res = startService(systemPath, serviceName);
    	log.info("Start Service returned: "+res);
    	return res;
    }	
	
    public static int stopService(String systemPath, String serviceName) throws Exception {
		ProcessBuilder builder = null;
		
		// Unix uses the service command and Mac uses launchctl, while Windows runs
		// <serviceName>64.exe or 32.exe from systemPath, chosen by is64Bit, with the //SS/ switch
		// followed by the service name.
		if (isUnix()) {
			builder = new ProcessBuilder("service", serviceName, "stop");
		} else if (isWindows()) {
			if (is64Bit()) {
				builder = new ProcessBuilder(systemPath+"/" + serviceName + "64.exe", "//SS/" + serviceName);
			} else {
				builder = new ProcessBuilder(systemPath+"/" + serviceName + "32.exe", "//SS/" + serviceName);
			}
		} else if (isMac()) {
			builder = new ProcessBuilder("launchctl", "stop", serviceName);
		}
		// exitValue throws IllegalThreadStateException if the process outlives the one-minute
		// wait.
		Process process = builder.start();
		process.waitFor(1, TimeUnit.MINUTES);
		
		return process.exitValue();
    } // stopService
	
    public static int startService(String systemPath, String serviceName) throws Exception {
		ProcessBuilder builder = null;
		
		// Mirrors stopService, with start arguments and the //ES/ switch in place of //SS/.
		if (isUnix()) {
			builder = new ProcessBuilder("service", serviceName, "start");
		} else if (isWindows()) {
			if (is64Bit()) {
				builder = new ProcessBuilder(systemPath+"/" + serviceName + "64.exe", "//ES/" + serviceName);
			} else {
				builder = new ProcessBuilder(systemPath+"/" + serviceName + "32.exe", "//ES/" + serviceName);
			}
		} else if (isMac()) {
			builder = new ProcessBuilder("launchctl", "start", serviceName);
		}
		Process process = builder.start();
		process.waitFor(1, TimeUnit.MINUTES);
		
		return process.exitValue();	
    } // startService
	
    public static boolean isServiceRunning(String serviceName) throws Exception {
		ProcessBuilder builder = null;
		
		// Unix and Mac report true without running any check.
		if (isUnix()) {
			// TODO Unix systemctl status servicename != 'active'
			return true;
		} else if (isWindows()) {
			// On Windows it asks qprocess for <serviceName>64.exe and treats exit code 0 as
			// running, and any other code falls through to false.
			builder = new ProcessBuilder("qprocess", serviceName+"64.exe");
			Process process = builder.start();
			process.waitFor(1, TimeUnit.MINUTES);
			
			if (process.exitValue() == 0) {
				return true;
			}
		} else if (isMac()) {
			// TODO Mac status ?
			return true;
		}
		return false;
    } // isServiceRunning
    
    public static void installService(String systemPath, String displayName, String description, String startClass, String serviceName, String jarName, String vmMs, String vmMx, String jreParams) throws Exception {
		ProcessBuilder builder = null;

		if (isUnix()) {
			// On Unix it only registers the /etc/init.d script for the default runlevels with
			// update-rc.d, and the remaining parameters are used only by the Windows branch.
			builder = new ProcessBuilder("update-rc.d", serviceName, "defaults");
			Process process = builder.start();
			process.waitFor(1, TimeUnit.MINUTES);
		} else if (isWindows()) {
			// Delete old service if exists. If not exists, this will fail, so no error is thrown
			if (is64Bit()) {
				builder = new ProcessBuilder(systemPath+"\\\\" + serviceName + "64.exe", "//DS/" + serviceName);
			} else {
				builder = new ProcessBuilder(systemPath+"\\\\" + serviceName + "32.exe", "//DS/" + serviceName);
			}
			Process process = builder.start();
			// Waits up to two minutes for the removal, then one more second before installing
			// under the same name.
			process.waitFor(2, TimeUnit.MINUTES);
			
			Thread.sleep(1000);
			if (is64Bit()) {
				// Installs an auto-starting service whose JVM calls startClass.start when starting
				// and startClass.stop when stopping, loads jvm.dll from jre\bin\server, and writes
				// logs under systemPath\log.
				builder = new ProcessBuilder(systemPath+"\\" + serviceName + "64.exe", "//IS/" + serviceName,
						"--Startup", "auto", 
						"--StartMode", "jvm", 
						"--DisplayName", "\"" + displayName + "\"", 
						"--Description", "\"" + description + "\"", 
						"--StartClass", startClass, 
						"--StartMethod", "start", 
						"--StopMode", "jvm", 
						"--StopClass", startClass, 
						"--StopMethod", "stop", 
						"--Jvm", "\""+systemPath+"\\jre\\bin\\server\\jvm.dll\"", 
						"--LogPath", "\""+systemPath+"\\log\"", 
						"--LogPrefix", serviceName, 
						"--Classpath", "\""+systemPath+"\\"+jarName+"\"",
						"--JvmOptions", "\""+jreParams+"\""); 
							
			} else {
				// The 32-bit variant differs in loading jvm.dll from jre\bin\client.
				builder = new ProcessBuilder(systemPath+"\\\\" + serviceName + "32.exe", "//IS/" + serviceName,
						"--Startup", "auto", 
						"--StartMode", "jvm", 
						"--DisplayName", "\"" + displayName + "\"", 
						"--Description", "\"" + description + "\"", 
						"--StartClass", startClass,
						"--StartMethod", "start", 
						"--StopMode", "jvm", 
						"--StopClass", startClass, 
						"--StopMethod", "stop", 
						"--Jvm", "\""+systemPath+"\\jre\\bin\\client\\jvm.dll\"", 
						"--LogPath", "\""+systemPath+"\\log\"", 
						"--LogPrefix", serviceName, 
						"--Classpath", "\""+systemPath+"\\"+jarName+"\"",
						"--JvmOptions", "\""+jreParams+"\""); 				
			}
			
			// Heap sizes are appended only when given; for example, vmMs "256" adds --JvmMs 256
			// after the --JvmOptions pair, and because command() returns the builder's own list,
			// these additions change what start runs.
			if (!StringUtils.isNullOrEmpty(vmMs)) {
				builder.command().add("--JvmMs");
				builder.command().add(vmMs);
			}

			if (!StringUtils.isNullOrEmpty(vmMx)) {
				builder.command().add("--JvmMx");
				builder.command().add(vmMx);
			}

			process = builder.start();
			process.waitFor(2, TimeUnit.MINUTES);
		} 
		
		// This one-second pause runs on every platform, including Mac, where nothing else happens.
		Thread.sleep(1000);
    } // installService
    
    public static void updateWindowsService(String systemPath, String serviceName, String vmMs, String vmMx, String jreParams) throws Exception {
		ProcessBuilder builder = null;
		// Set once any option is added, because without one the //US/ command would change
		// nothing, so it is not run.
		boolean doUpdate = false;
		
		if (isWindows()) {
			if (is64Bit()) {
				builder = new ProcessBuilder(systemPath+"\\" + serviceName + "64.exe", "//US/" + serviceName);			
			} else {
				builder = new ProcessBuilder(systemPath+"/" + serviceName + "32.exe", "//US/" + serviceName);			
			}

			// For example, passing only vmMx "512" gives <exe> //US/<serviceName> --JvmMx 512, and
			// unlike installService, jreParams is passed without surrounding quotes.
			if (!StringUtils.isNullOrEmpty(jreParams)) {
				builder.command().add("--JvmOptions");
				builder.command().add(jreParams);
				doUpdate = true;
			}
			
			if (!StringUtils.isNullOrEmpty(vmMs)) {
				builder.command().add("--JvmMs");
				builder.command().add(vmMs);
				doUpdate = true;
			}

			if (!StringUtils.isNullOrEmpty(vmMx)) {
				builder.command().add("--JvmMx");
				builder.command().add(vmMx);
				doUpdate = true;
			}
			if (doUpdate) {
				Process process = builder.start();
				process.waitFor(2, TimeUnit.MINUTES);
			}
		} 
		
		// The pause also runs on non-Windows platforms, where the method otherwise does nothing.
		Thread.sleep(1000);
    } // updateWindowsService    

    /**
     * Installs the given package with apt-get on Unix systems.
     * @param aptPackage
     * @throws Exception
     */
    public static void installAptPackage(String aptPackage) throws Exception {
    	
		// Runs without prompting because of -y and allows up to ten minutes, but the exit status
		// is not checked, and on other platforms the call does nothing.
		if (isUnix()) {
			ProcessBuilder builder = new ProcessBuilder("apt-get", "-y", "install", aptPackage);
			Process process = builder.start();
			process.waitFor(10, TimeUnit.MINUTES);
		}
    } // installAptPackage
}
