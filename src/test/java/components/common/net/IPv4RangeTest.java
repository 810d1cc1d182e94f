/*
 * Checks IPv4 ranges given as CIDR, as address plus netmask, or as start and end address: the
 * address count, walk order, membership, and how bad input shows up.
 */
package components.common.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class IPv4RangeTest {

	@Test
	void netWithoutNetAndBroadcastAddressIsWalkedCompletely() {
		// A /30 net holds four addresses. With false, the net and broadcast addresses are left
		// out, leaving .77 and .78; after those two, getNextAddress returns null.
		IPv4Range range = new IPv4Range("192.168.10.77/30", false);
		range.resetCurIp();
		assertEquals(2, range.getRemaining());
		assertEquals("192.168.10.77", range.getNextAddress().getHostAddress());
		InetAddress last = range.getNextAddress();
		assertEquals("192.168.10.78", last.getHostAddress());
		assertNull(range.getNextAddress());
		assertEquals("255.255.255.252", range.getNetmask());
		// With true, the low address is the net address .76, even though the host .77 was given.
		assertEquals("192.168.10.76", new IPv4Range("192.168.10.77", "255.255.255.252", true).getLowAddress());
	}

	@Test
	void startEndRangeCrossesOctetsAndRejectsReversedRange() {
		// Counting from .254 across the octet boundary to .1 gives 254, 255, 0 and 1, four
		// addresses. A reversed range, or an octet above 255, yields a negative remaining count
		// instead of an exception.
		IPv4Range range = new IPv4Range("10.0.0.254", "10.0.1.1");
		assertEquals(4, range.getRemaining());
		assertTrue(range.contains("10.0.1.0"));
		assertFalse(range.contains("10.0.1.2"));
		assertTrue(new IPv4Range("10.0.1.1", "10.0.0.254").getRemaining() < 0);
		assertTrue(new IPv4Range("10.0.0.999", "10.0.1.1").getRemaining() < 0);
	}
}
