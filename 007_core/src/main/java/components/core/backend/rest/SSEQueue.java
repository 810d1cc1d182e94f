/*
 * Holds one process-wide, thread-safe queue of server-sent events, which getInstance creates on
 * its first call.
 */
package components.core.backend.rest;

import java.util.concurrent.ConcurrentLinkedQueue;

public class SSEQueue extends ConcurrentLinkedQueue<SSEEvent> {
	private static final long serialVersionUID = 1L;
	private static SSEQueue instance = null;

	public static SSEQueue getInstance() {
		if (instance == null) {
			instance = new SSEQueue();
		}
		return instance;
	}
}
