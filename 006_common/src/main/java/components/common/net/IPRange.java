package components.common.net;

// A range of IP addresses that the network scanner walks through
public abstract class IPRange {

	public abstract boolean contains(String ip);
}
