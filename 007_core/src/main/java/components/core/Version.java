/*
 * Declares an empty public class with no members.
 */
package components.core;

public class Version {
}
