/*
 * An empty class with no fields or methods in the agent.gui package.
 */
package agent.gui;

public class Version {
}
