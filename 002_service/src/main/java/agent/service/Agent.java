/*
 * Holds one process-wide Instrumentation reference, null until something assigns it.
 */
package agent.service;

import java.lang.instrument.Instrumentation;

public class Agent {
    public static Instrumentation instrumentation = null;
}
