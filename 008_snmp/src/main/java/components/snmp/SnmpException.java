/*
 * Gives the SNMP component one checked exception type for failures from the underlying API. It can
 * carry a flag asking callers to ignore it. The constructor that takes an address also registers
 * the exception through SnmpApiExceptions.add.
 */
package components.snmp;

/**
 * Provides a common SnmpException to handle different underlying api
 * exceptions.
 * 
 */

public class SnmpException extends Exception {

	private static final long serialVersionUID = 8881629743324513506L;

	/**
	 * Set only by the (String, boolean) constructor; every other constructor leaves it false.
	 */
	private boolean ignore = false;

	public SnmpException() {
	}

	public SnmpException(String err, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(err, cause, enableSuppression, writableStackTrace);
	}

	public SnmpException(String err, Throwable cause) {
		super(err, cause);
	}

	public SnmpException(String str) {
		super(str);
	}

	/**
	 * Passes the address and this exception to SnmpApiExceptions.add while the exception is still
	 * being built.
	 */
	public SnmpException(String str, String ipAddr) {
		super(str);
		SnmpApiExceptions.add(ipAddr, this);
	}

	public SnmpException(String str, boolean isToBeIgnored) {
		super(str);
		this.ignore = isToBeIgnored;
	}

	public SnmpException(Throwable cause) {
		super(cause);
	}
	
	//Is this exception to be ignored?
	public synchronized boolean getIgnore() {
		return ignore;
	}
}
