package components.common.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Range of IPv4 addresses, given by start and end address or as a net (CIDR "a.b.c.d/n" or address and mask).
 * A net leaves out its network and broadcast address unless inclusive is set. The range is walked with
 * resetCurIp / getNextAddress; an invalid range has getRemaining() < 0.
 */
public class IPv4Range extends IPRange {

	private long start = 0;
	private long end = -2;
	private long cur;
	private String address;
	private int prefix = -1;

	public IPv4Range(String startIp, String endIp) {
		long s = toLong(startIp);
		long e = toLong(endIp);
		if (s >= 0 && e >= 0) {
			start = s;
			end = e;
		}
		address = startIp;
		cur = start;
	}

	public IPv4Range(String cidr, boolean inclusive) {
		String[] parts = cidr == null ? new String[0] : cidr.trim().split("/");
		int prefix = parts.length == 2 ? parsePrefix(parts[1]) : 32;
		initNet(parts.length > 0 ? parts[0] : null, prefix, inclusive);
	}

	public IPv4Range(String address, String mask, boolean inclusive) {
		initNet(address, parsePrefix(mask), inclusive);
	}

	private void initNet(String addr, int prefix, boolean inclusive) {
		address = addr;
		long a = toLong(addr);
		if (a >= 0 && prefix >= 0 && prefix <= 32) {
			this.prefix = prefix;
			long mask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
			start = a & mask;
			end = start | (~mask & 0xFFFFFFFFL);
			if (!inclusive && prefix < 31) {
				start++;
				end--;
			}
		}
		cur = start;
	}

	@Override
	public boolean contains(String ip) {
		long v = toLong(ip);
		return v >= 0 && v >= start && v <= end;
	}

	public void resetCurIp() {
		cur = start;
	}

	// number of addresses still to come; negative for an invalid range
	public int getRemaining() {
		if (end < start) {
			return -1;
		}
		return (int) Math.max(0, end - cur + 1);
	}

	// the next address of the range, null after the last one
	public InetAddress getNextAddress() {
		if (end < start || cur > end) {
			return null;
		}
		try {
			return InetAddress.getByAddress(toBytes(cur++));
		} catch (UnknownHostException e) {
			return null;
		}
	}

	public IPv4Address getStartIp() {
		return new IPv4Address(start);
	}

	public IPv4Address getEndIp() {
		return new IPv4Address(end);
	}

	// the address the range was given with
	public String getAddress() {
		return address;
	}

	// dotted net mask of a net, "" for a range given by start and end
	public String getNetmask() {
		return prefix < 0 ? "" : toString(prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL);
	}

	public String getLowAddress() {
		return toString(start);
	}

	public String getHighAddress() {
		return toString(end);
	}

	// dotted address, -1 if it is none
	public static long toLong(String ip) {
		if (ip == null) {
			return -1;
		}
		String[] parts = ip.trim().split("\\.", -1);
		if (parts.length != 4) {
			return -1;
		}
		long v = 0;
		for (String p : parts) {
			if (!p.matches("\\d{1,3}") || Integer.parseInt(p) > 255) {
				return -1;
			}
			v = (v << 8) | Integer.parseInt(p);
		}
		return v;
	}

	public static String toString(long ip) {
		if (ip < 0 || ip > 0xFFFFFFFFL) {
			return "";
		}
		return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
	}

	private static byte[] toBytes(long ip) {
		return new byte[] { (byte) (ip >> 24), (byte) (ip >> 16), (byte) (ip >> 8), (byte) ip };
	}

	// prefix length from "24" or from a mask "255.255.255.0"; -1 if invalid
	private static int parsePrefix(String mask) {
		if (mask == null) {
			return -1;
		}
		mask = mask.trim();
		if (mask.matches("\\d{1,2}")) {
			return Integer.parseInt(mask);
		}
		long m = toLong(mask);
		if (m < 0) {
			return -1;
		}
		int prefix = Long.bitCount(m);
		long expected = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
		return m == expected ? prefix : -1;
	}

	// one address of a range
	public static class IPv4Address {
		private final long value;

		public IPv4Address(long value) {
			this.value = value;
		}

		public String getAddress() {
			return IPv4Range.toString(value);
		}
	}
}
