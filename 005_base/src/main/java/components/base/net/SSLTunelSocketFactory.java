/*
 * Every createSocket overload ends in the four-argument one. That overload opens a plain socket to
 * the proxy, asks it with CONNECT for the target host and port, checks the reply, and then lays an
 * SSL socket from the constructor's factory over that tunnel. The proxy address, user agent and
 * factory are fixed at construction and shared by every socket made.
 */
package components.base.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSL sockets through an HTTP proxy: opens a tunnel with CONNECT host:port and layers SSL over it.
 * With trusted certificates the server is checked like HTTPSConnection does, else by the JVM defaults.
 */
public class SSLTunelSocketFactory extends SSLSocketFactory
{
	private final String tunnelHost;
	private final int tunnelPort;
	private final String userAgent;
	private final SSLSocketFactory dfactory;

	public SSLTunelSocketFactory(String proxyHost, int proxyPort, X509Certificate[] trusted, String userAgent) throws Exception
	{
		this.tunnelHost = proxyHost;
		this.tunnelPort = proxyPort;
		this.userAgent = userAgent;
		SSLContext sc = SSLContext.getInstance("TLS");
		// A null trusted array leaves SSLContext on the JVM's default trust managers; any non-null
		// array switches to HTTPSConnection's trust managers, and its contents are not passed on.
		sc.init(null, trusted == null ? null : HTTPSConnection.getTrustmanager(), null);
		this.dfactory = sc.getSocketFactory();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
	{
		// Each call opens a new connection to the proxy, and the SSL layer gets the target host
		// and port, so the TLS session addresses the target rather than the proxy.
		Socket tunnel = new Socket(tunnelHost, tunnelPort);
		doTunnelHandshake(tunnel, host, port);
		return dfactory.createSocket(tunnel, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException
	{
		return createSocket(null, host, port, true);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
	{
		return createSocket(null, host, port, true);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		return createSocket(null, host.getHostName(), port, true);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
	{
		return createSocket(null, address.getHostName(), port, true);
	}

	@Override
	public String[] getDefaultCipherSuites()
	{
		return dfactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites()
	{
		return dfactory.getSupportedCipherSuites();
	}

	private void doTunnelHandshake(Socket tunnel, String host, int port) throws IOException
	{
		OutputStream out = tunnel.getOutputStream();
		String msg = "CONNECT " + host + ":" + port + " HTTP/1.0\r\nUser-Agent: " + userAgent + "\r\n\r\n";
		out.write(msg.getBytes(StandardCharsets.US_ASCII));
		out.flush();

		// read the proxy's reply up to the blank line
		InputStream in = tunnel.getInputStream();
		StringBuilder reply = new StringBuilder();
		// Counts line feeds in a row and skips carriage returns, so CRLF CRLF or LF LF ends the
		// reply headers; any other character starts the count over.
		int newlines = 0;
		while (newlines < 2)
		{
			int c = in.read();
			if (c < 0)
				throw new IOException("Unexpected EOF from proxy");
			if (c == '\n')
				newlines++;
			else if (c != '\r')
				newlines = 0;
			// Only the first 200 characters are kept for the check and message, but reading goes
			// on to the blank line so SSL starts after the proxy's headers.
			if (reply.length() < 200)
				reply.append((char) c);
		}
		String status = reply.toString();
		// Only a 200 status under HTTP/1.0 or 1.1 counts; otherwise the proxy socket is closed
		// before throwing.
		if (!status.startsWith("HTTP/1.0 200") && !status.startsWith("HTTP/1.1 200"))
		{
			tunnel.close();
			throw new IOException("Unable to tunnel through " + tunnelHost + ":" + tunnelPort + ". Proxy returns \"" + status.trim() + "\"");
		}
	}
}
