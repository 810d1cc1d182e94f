package components.base.utils;

// Stack helpers for lock and trace logging
public class TraceUtils {

	// depth 0 is the calling method, 1 its caller, ...
	public static String getMethodName(int depth) {
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		int i = depth + 2;
		if (i >= trace.length) {
			return "";
		}
		return trace[i].getClassName() + "." + trace[i].getMethodName() + ":" + trace[i].getLineNumber();
	}

	public static String getStackTrace() {
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
			sb.append(e.toString()).append("\n");
		}
		return sb.toString();
	}
}
