/*
 * Answers UDP discovery requests on a port from a background thread. The thread binds the socket,
 * then waits for datagrams. When a datagram's text matches the discover token, it replies to the
 * sender once for each IPv4 address on every interface that is up, not loopback and not virtual.
 * Each reply holds the agent name when one is set, an http URL built from that address and the
 * configured server port, the version and the OS. start creates and launches the thread; stop
 * interrupts it and closes the socket, and setStop sets a flag that the loop also checks.
 */
package components.core;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.core.manager.ConfigManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class HostService implements Runnable {
	public int port = 25100;
	private boolean stop = false;
	private boolean started = false;
	private final String discoverPacket = "discoverscbox";
	public Thread thread = null;
	DatagramSocket socket = null;


	public HostService(int port) {
		this.port = port;
	}

	public HostService() {
	}

	public static HostService start(int port) {
		HostService hostService = new HostService(port);
		hostService.thread = new Thread(hostService, "HostDaemon");
		hostService.thread.start();

		return hostService;
	}

	public void stop() {
		this.thread.interrupt();
		if (this.socket != null) {
			this.socket.close();
		}
	}


	@Override
	public void run() {

		try {
			this.socket = new DatagramSocket(this.port);
			while (!Thread.currentThread().isInterrupted() && !this.isStop()) {
				try {
					// Datagrams longer than 200 bytes are cut to this size.
					DatagramPacket packet = new DatagramPacket(new byte[200], 200);
					// Set once the socket is bound and the loop is entered, so isStarted reports
					// that discovery is listening.
					started = true;
					this.socket.receive(packet);
					byte[] data = packet.getData();
					// trim also strips the trailing zero bytes left in the 200-byte buffer, so a
					// 13-byte "DiscoverSCBox" datagram matches after lower-casing.
					String request = new String(data).trim().toLowerCase();
					if (request.equals(discoverPacket)) {
						LogManager.logger.getLog().info("Received discover from:" + packet.getAddress().toString().replace("/", " "));
						String response = "";

						Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
						while (interfaces.hasMoreElements()) {
							NetworkInterface cur = interfaces.nextElement();
							if (cur.isLoopback() || cur.isVirtual() || !cur.isUp()) {
								continue;
							}
							for (InterfaceAddress addr : cur.getInterfaceAddresses()) {
								try {
									InetAddress inet_addr = addr.getAddress();
									if (!(inet_addr instanceof Inet4Address)) {
										continue;
									}
									// Reset for each address so that every reply carries exactly
									// one URL.
									response = "";
									if (!StringUtils.isNullOrEmpty(ConfigManager.getCurrentConfig().getNetworkConfig().getAgentName())) {
										response += ConfigManager.getCurrentConfig().getNetworkConfig().getAgentName() + "|";
									}
									response += "http://" + inet_addr.getHostAddress() + ":" + ConfigManager.getCurrentConfig().getNetworkConfig().getServerPort();
									response += "|" + "Version: " + RuntimeUtils.getInstance().packages.get(0).implementationVersion + "|" + "Os: " + RuntimeUtils.getInstance().osName + " (" + RuntimeUtils.getInstance().osVersion + ")";
									byte[] outBuffer = response.getBytes();
									// Reusing the received packet keeps the sender's address and
									// port, so the reply goes back to the requester.
									packet.setData(outBuffer);
									packet.setLength(outBuffer.length);
									this.socket.send(packet);
								} catch (Exception e) {
									ErrorHandler.handleException(e);
								}
							}
						}
						LogManager.logger.getLog().info("Discover response has been sent.");
					}
				} catch (SocketException e) {
					// stop closes the socket, which makes a blocked receive throw "socket closed";
					// that expected case is not reported, and the loop then sees the interrupt.
					if (!e.getMessage().equalsIgnoreCase("socket closed")) {
						ErrorHandler.handleException(e);
					}
				} catch (Exception e) {
					ErrorHandler.handleException(e);
				}

			}
			this.socket.close();
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		}

	}

	public synchronized boolean isStop() {
		return stop;
	}

	public synchronized void setStop(boolean stop) {
		this.stop = stop;
	}

	public synchronized boolean isStarted() {
		return started;
	}

}
