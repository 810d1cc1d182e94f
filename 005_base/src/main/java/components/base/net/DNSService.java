/*
 * Empty public class in the net package; declares no members.
 */
package components.base.net;

public class DNSService
{
}
