package components.common.mapper;

/**
 * Problem mapping an object to or from JSON
 */
public class JSONStreamException extends Exception {

	private static final long serialVersionUID = 1L;

	public JSONStreamException(String message, Throwable cause) {
		super(message, cause);
	}
}
