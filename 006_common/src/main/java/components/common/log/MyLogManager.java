package components.common.log;

import java.util.logging.LogManager;

/**
 * Log manager of the agent (java.util.logging.manager): reset() does nothing, so that the JVM's shutdown
 * hook does not close the log handlers while the agent still logs its shutdown; resetFinally() resets.
 */
public class MyLogManager extends LogManager {

	@Override
	public void reset() {
	}

	public void resetFinally() {
		super.reset();
	}
}
