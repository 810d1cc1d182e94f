/*
 * Holds the broker connection settings with their defaults: local host, plain port 5672, SSL port
 * 5671 with 443 as a fallback, and the guest account on virtual host "/".
 */
package components.common.rabbitmq;

/**
 * Connection settings of the RabbitMQ broker.
 */
public class AmqConfig {
	private String hostName = "localhost";
	private int portNumber = 5672;
	private int portNumberSSL = 5671;
	private int portNumberSSLFallback = 443;
	private boolean useSSL = false;
	private String userName = "guest";
	private String password = "guest";
	private String virtualHost = "/";

	/**
	 * Each getter is synchronized on the instance; the class has no setters.
	 */
	public synchronized String getHostName() {
		return hostName;
	}

	public synchronized int getPortNumber() {
		return portNumber;
	}

	public synchronized int getPortNumberSSL() {
		return portNumberSSL;
	}

	public synchronized int getPortNumberSSLFallback() {
		return portNumberSSLFallback;
	}

	public synchronized boolean isUseSSL() {
		return useSSL;
	}

	public synchronized String getUserName() {
		return userName;
	}

	public synchronized String getPassword() {
		return password;
	}

	public synchronized String getVirtualHost() {
		return virtualHost;
	}
}
