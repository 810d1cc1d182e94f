package components.snmp;

/**
 * A MIB file that could not be loaded.
 */
public class MibException extends Exception {

	private static final long serialVersionUID = -3127402583127125047L;

	public MibException(String err, Throwable cause) {
		super(err, cause);
	}
}
