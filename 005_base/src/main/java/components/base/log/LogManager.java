/*
 * Holds one shared ILogHandler in a public static field.
 */
package components.base.log;

public class LogManager {
    public static ILogHandler logger;

}
