package components.base.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts a jar in a new JVM (the updater, the JRE updater). execJar(jar, args...) uses the running JVM;
 * execJar(javaHome, jar, args...) uses the java of the JRE directory javaHome (e.g. a freshly unpacked one).
 */
public class JavaProcess {

	public static Process execJar(String first, String... args) throws Exception {
		return buildProcess(first, args).start();
	}

	// runs the jar and waits for its end, returns its exit code
	public static int execJarWait(String first, String... args) throws Exception {
		return execJar(first, args).waitFor();
	}

	/**
	 * If first is an existing directory, it is taken as javaHome and args[0] as the jar. Otherwise
	 * first is the jar itself. In both cases the child runs in the jar's directory.
	 */
	private static ProcessBuilder buildProcess(String first, String[] args) {
		String javaHome = System.getProperty("java.home");
		int a = 0;
		String jar = first;
		if (new File(first).isDirectory()) {
			javaHome = first;
			jar = args[a++];
		}
		List<String> cmd = new ArrayList<String>();
		cmd.add(javaExecutable(javaHome));
		cmd.add("-jar");
		cmd.add(new File(jar).getAbsolutePath());
		for (; a < args.length; a++) {
			cmd.add(args[a]);
		}
		ProcessBuilder pb = new ProcessBuilder(cmd);
		File dir = new File(jar).getAbsoluteFile().getParentFile();
		if (dir != null) {
			pb.directory(dir);
		}
		// Nothing reads the child's output here. Discarding both streams keeps it from blocking on
		// a full pipe.
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		pb.redirectError(ProcessBuilder.Redirect.DISCARD);
		return pb;
	}

	private static String javaExecutable(String javaHome) {
		// Only an os.name starting with "windows" selects java.exe.
		boolean windows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
		return new File(new File(javaHome, "bin"), windows ? "java.exe" : "java").getAbsolutePath();
	}
}
