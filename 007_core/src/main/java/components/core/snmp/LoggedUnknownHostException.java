package components.core.snmp;

import java.net.UnknownHostException;

public class LoggedUnknownHostException extends UnknownHostException {

	/**
	 * Constructs a new exception with {@code null}
	 * as its error detail message.
	 */
	public LoggedUnknownHostException() {}
	
	/**
	 * Constructs a new exception with the
	 * specified detail message.
	 *
	 * @param host the detail message.
	 */
	public LoggedUnknownHostException(String host) {
		super(host);
	}
}
