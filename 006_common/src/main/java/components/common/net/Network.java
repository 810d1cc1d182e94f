package components.common.net;

import java.net.NetworkInterface;
import java.net.SocketException;

// An IP network of a local interface; for IPv4 its address range (without net and broadcast address)
public class Network {

	public NetworkTypeEnum networkType;
	public IPv4Range network;
	public NetworkInterface netInterface;

	public Network(NetworkTypeEnum networkType, String cidr, NetworkInterface netInterface) {
		this.networkType = networkType;
		this.netInterface = netInterface;
		if (networkType == NetworkTypeEnum.IPV4) {
			this.network = new IPv4Range(cidr, false);
		}
	}

	// MAC address of the interface ("00:11:22:AA:BB:CC"), "" if it has none
	public String getHardwareAddress() throws SocketException {
		byte[] mac = netInterface == null ? null : netInterface.getHardwareAddress();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; mac != null && i < mac.length; i++) {
			sb.append(i > 0 ? ":" : "").append(String.format("%02X", mac[i]));
		}
		return sb.toString();
	}
}
