/*
 * Checked exception for a failed LocalAgent connection, whose constructors each pass straight
 * through to the matching Exception constructor.
 */
package components.core.localagent;

/**LocalAgent connection failed.
 */
public class LocalAgentConnectException extends Exception {
    private static final long serialVersionUID = 5086112807749538358L;

    public LocalAgentConnectException() {
        super();
    }

    /**
     * Passing false for enableSuppression drops added suppressed exceptions, and false for
     * writableStackTrace skips filling in the stack trace.
     */
    public LocalAgentConnectException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public LocalAgentConnectException(String message, Throwable cause) {
        super(message, cause);
    }

    public LocalAgentConnectException(String message) {
        super(message);
    }

    public LocalAgentConnectException(Throwable cause) {
        super(cause);
    }
}
