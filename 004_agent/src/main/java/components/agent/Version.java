/*
 * An empty class with no fields or methods in the components.agent package.
 */
package components.agent;

public class Version {
}
