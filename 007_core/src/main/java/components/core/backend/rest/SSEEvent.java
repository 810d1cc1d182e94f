package components.core.backend.rest;

/**
 * One server sent event of a session's {@link SSEQueue}, written by {@link BackendJSON} on /sse
 * as "id:", "event:" and "data:" lines.
 */
public class SSEEvent {
	/** id of the event, written only when greater than 0 */
	public long id = 0;
	/** name of the event */
	public String event;
	/** data of the event, may be empty */
	public String data;
}
