/*
 * Declares the public class Version in this package, with no fields, constructors or methods of
 * its own.
 */
package components.snmp;

public class Version {
}
