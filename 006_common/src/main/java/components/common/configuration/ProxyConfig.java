/*
 * Adds proxy settings to a ConfigBase config as synchronized getters and setters. They lock the
 * same instance as the synchronized load and save of ConfigBase, so a setter cannot run while the
 * file is read or written.
 */
package components.common.configuration;

import components.common.objectchanges.ObjectPropertyChange;

// Config with the HTTP proxy settings (base of the network config); the system proxy is used by default
public abstract class ProxyConfig extends ConfigBase {

	@ObjectPropertyChange
	protected boolean proxyUseDefault = true;
	@ObjectPropertyChange
	protected String proxyServer = "";
	/**
	 * 8080 stays until a setter or a loaded file replaces it.
	 */
	@ObjectPropertyChange
	protected int proxyPort = 8080;
	@ObjectPropertyChange
	protected String proxyUser = "";
	protected String proxyPassword = "";
	@ObjectPropertyChange
	protected boolean proxyUseSSLTunnel = false;

	public synchronized boolean isProxyUseDefault() {
		return proxyUseDefault;
	}

	public synchronized void setProxyUseDefault(boolean proxyUseDefault) {
		this.proxyUseDefault = proxyUseDefault;
	}

	public synchronized String getProxyServer() {
		return proxyServer;
	}

	public synchronized void setProxyServer(String proxyServer) {
		this.proxyServer = proxyServer;
	}

	public synchronized int getProxyPort() {
		return proxyPort;
	}

	public synchronized void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public synchronized String getProxyUser() {
		return proxyUser;
	}

	public synchronized void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public synchronized String getProxyPassword() {
		return proxyPassword;
	}

	public synchronized void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public synchronized boolean isProxyUseSSLTunnel() {
		return proxyUseSSLTunnel;
	}

	public synchronized void setProxyUseSSLTunnel(boolean proxyUseSSLTunnel) {
		this.proxyUseSSLTunnel = proxyUseSSLTunnel;
	}
}
