/*
 * Holds at most one pending SnmpException per IP string, passed from wrapped APIs to their
 * callers. add replaces any earlier exception for that IP, and pop returns and removes it, or
 * returns null when there is none.
 */
package components.snmp;

import java.util.HashMap;

/**
 * Class to pass thrown SnmpExceptions from wrapped apis
 */
public class SnmpApiExceptions {
	
	private static Object listLock = new Object();
	protected static HashMap<String, SnmpException> exceptions = new HashMap<String, SnmpException>();

	public static void add(String ip, SnmpException ex) {
		synchronized(listLock) {
			exceptions.put(ip, ex);
		}
	}
	
	public static SnmpException pop(String ip) {
		SnmpException ex = null;
		synchronized(listLock) {
			if (exceptions.containsKey(ip)) {
				ex = exceptions.get(ip); 
				exceptions.remove(ip);
			}
		}
		return ex;
	}
}
