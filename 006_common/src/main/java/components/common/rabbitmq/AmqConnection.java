/*
 * Opens a RabbitMQ connection from an AmqConfig, keeps one channel per instance, and wraps
 * exchange, queue and binding calls on that channel. The ConnectionFactory, Connection, channel
 * counter and listeners are static, so all instances share one connection while each holds its own
 * channel. connect must run before openChannel, and openChannel before any declare, delete or bind
 * call, because those use the channel field directly. The factory is built only on the first
 * connect, so later calls reuse its host, credentials and port settings.
 */
package components.common.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryDelayHandler;
import com.rabbitmq.client.RecoveryListener;
import com.rabbitmq.client.ShutdownListener;

import components.base.branding.Branding;
import components.base.thread.CustomThreadFactoryBuilder;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class AmqConnection {
	protected static Connection connection = null;
	/**
	 * Counts channels made by createChannel minus those released by closeChannel, across all
	 * instances. disconnect will not close the connection while this is above zero.
	 */
	protected static int channelCount = 0;
	protected Channel channel = null;
	protected static ConnectionFactory factory = null;
	protected AmqConfig config = null;
	protected X509Certificate[] trusted;
	protected String dealerNo;
	protected String clientId;
	protected String clientType;
	protected String version;
	protected Map<String, Object> clientProperties = null;

	/**
	 * Static, so a listener set through any instance applies to connections and channels that any
	 * instance creates afterwards.
	 */
	protected static RecoveryListener recoveryListener = null;
	protected static ShutdownListener shutdownListener = null;

	public void setRecoveryListener(RecoveryListener listener) {
		recoveryListener = listener;
	}

	public void setShutdownListener(ShutdownListener listener) {
		shutdownListener = listener;
	}

	public boolean connect(AmqConfig config, String clientId,
			String clientType, String dealerNo, String version)
			throws Exception {

		final String brand = Branding.agentShortName;

		if (config != null)
			this.config = config;

		// A later connect with a different config does not rebuild the factory, so its host,
		// credentials and port do not apply.
		if (factory == null) {
			factory = new ConnectionFactory();
			factory.setThreadFactory(new CustomThreadFactoryBuilder(
					"AMQP Worker").build());
			factory.setUsername(config.getUserName());
			factory.setPassword(config.getPassword());
			factory.setVirtualHost(config.getVirtualHost());
			factory.setHost(config.getHostName());
			// With automatic and topology recovery, the client reconnects and redeclares
			// exchanges, queues and bindings after a failure, waiting between attempts as the
			// delay handler below decides.
			factory.setTopologyRecoveryEnabled(true);
			factory.setAutomaticRecoveryEnabled(true);
			factory.setRecoveryDelayHandler(new recoveryDelayHandler());

			if (config.isUseSSL() == false) {
				factory.setPort(config.getPortNumber());
			} else {
				SSLContext sc = SSLContext.getInstance("SSL");
				sc.init(null, getTrustmanager(), new SecureRandom());
				factory.setPort(config.getPortNumberSSL());
				factory.useSslProtocol(sc);
				factory.enableHostnameVerification();
			}
			// These client properties are sent to the broker in the connection handshake to
			// identify this client.
			Map<String, Object> clientProperties = factory
					.getClientProperties();
			clientProperties.put("clientId", clientId);
			clientProperties.put("clientType", clientType);
			clientProperties.put("dealerNo", dealerNo);
			clientProperties
					.put("information", "" + brand + " " + clientType);
			clientProperties.put("product", brand);
			clientProperties
					.put("copyright",
							"Copyright (c) 2014-2025 Example Author, Example Vendor GmbH");
			clientProperties.put("version", version);
			factory.setClientProperties(clientProperties);

		}

		this.dealerNo = dealerNo;
		this.clientId = clientId;
		this.clientType = clientType;
		this.version = version;

		// With clientType "Agent", version "1.0", dealerNo "42" and clientId "7", the name is the
		// brand followed by " Agent Version: 1.0 - 42_7".
		try {
			connection = factory.newConnection(brand + " " + clientType
					+ " Version: " + version + " - " + dealerNo + "_"
					+ clientId);
		} catch (Exception ex) {

			// Without SSL the error is rethrown. With SSL, one retry is made on the fallback SSL
			// port, and that port stays set on the shared factory for later connect calls.
			if (config.isUseSSL() == false)
				throw ex;

			factory.setPort(config.getPortNumberSSLFallback());
			connection = factory.newConnection(brand + " " + clientType
					+ " Version: " + version + " - " + dealerNo + "_"
					+ clientId);
		}

		// custom name
		connection.setId("Sync");

		// Listeners are attached only here and in createChannel, so one set after connect takes
		// effect on the next connection or channel.
		if (shutdownListener != null)
			connection.addShutdownListener(shutdownListener);

		if (recoveryListener != null)
			((Recoverable) connection).addRecoveryListener(recoveryListener);

		// Every path that completes returns true; failures reach the caller as exceptions instead.
		return true;
	}

	/**
	 * Maps the recovery attempt number to a wait in milliseconds, rising by ten seconds per band
	 * of ten attempts. For example, attempt 25 fails the >50, >40 and >30 tests, passes >20, and
	 * waits 30000; attempts up to 10 wait 10000.
	 */
	private class recoveryDelayHandler implements RecoveryDelayHandler {

		@Override
		public long getDelay(int arg0) {

			if (arg0 > 50)
				return 60000;

			if (arg0 > 40)
				return 50000;

			if (arg0 > 30)
				return 40000;

			if (arg0 > 20)
				return 30000;

			if (arg0 > 10)
				return 20000;

			return 10000;
		}
	}

	public X509Certificate[] getTrusted() {
		return trusted;
	}

	/**
	 * The array is read again on each server check, so replacing it affects later handshakes
	 * without rebuilding the factory.
	 */
	public synchronized void setTrusted(X509Certificate[] trusted) {
		this.trusted = trusted;
	}

	// Validates against the configured trusted certificates, or the system trust store if none are set
	private X509TrustManager getValidatingTrustManager() throws CertificateException {
		try {
			KeyStore keyStore = null;
			X509Certificate[] certs = getTrusted();
			if (certs != null && certs.length > 0) {
				// Loading with null creates an empty store. Each non-null certificate gets the
				// alias "trusted-" plus its array index.
				keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				keyStore.load(null, null);
				for (int i = 0; i < certs.length; i++) {
					if (certs[i] != null)
						keyStore.setCertificateEntry("trusted-" + i, certs[i]);
				}
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			// The first X509TrustManager returned performs the check. If there is none, control
			// falls through to the exception below.
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager)
					return (X509TrustManager) tm;
			}
		} catch (GeneralSecurityException | IOException e) {
			// Key store and factory errors are wrapped so that the handshake sees only a
			// CertificateException.
			throw new CertificateException(e);
		}
		throw new CertificateException("No X509TrustManager available");
	}

	private TrustManager[] getTrustmanager() {

		return new TrustManager[] { new X509TrustManager() {
			// Reports the configured certificates as accepted issuers, which is null when none are
			// set.
			public X509Certificate[] getAcceptedIssuers() {
				return AmqConnection.this.getTrusted();

			}

			public void checkClientTrusted(X509Certificate[] certs, String authType)
					throws CertificateException {
			}

			public void checkServerTrusted(X509Certificate[] certs, String authType)
					throws CertificateException {
				// A new validating manager is built on each check, so validation always uses the
				// current trusted array.
				getValidatingTrustManager().checkServerTrusted(certs, authType);
			}
		} };
	}

	public void disconnect() throws Exception {

		if (connection != null) {
			// Returning early leaves the connection open and the call without effect while any
			// counted channel remains.
			if (channelCount > 0)
				return;

			if (connection.isOpen()) {
				connection.close();
			}
			channelCount = 0;
			connection = null;
		}
	}

	public boolean isConnected() {
		if (connection != null) {
			return connection.isOpen();
		}
		return false;
	}

	public boolean isChannelOpen() {
		if (channel != null) {
			return channel.isOpen();
		}
		return false;
	}

	public void channelCancel(String id) throws IOException {

		if (channel != null) {

			if (channel.isOpen() == false)
				return;

			channel.basicCancel(id);
		}
	}

	protected Channel createChannel() throws Exception {
		
		channel = connection.createChannel();
		if (channel != null) {
			// A prefetch of 1 lets the broker hold back further deliveries on this channel until
			// the one in hand is acknowledged.
			channel.basicQos(1);
			channelCount++;
			if (recoveryListener != null)
				((Recoverable) channel).addRecoveryListener(recoveryListener);

		}

		return channel;
	}

	public Channel getChannel() {
		return channel;
	}

	public Connection getConnection() {
		return connection;
	}

	public void openChannel() throws Exception {
		channel = createChannel();
	}

	public void closeChannel() throws Exception {

		if (channel != null) {
			if (channel.isOpen()) {
				channel.close();
			}
			// Decremented even when the broker already closed the channel, keeping the count
			// matched to createChannel.
			channelCount--;
		}
		channel = null;
	}

	public AMQP.Exchange.DeclareOk createExchange(String exchange, int expireDays)
			throws Exception {
		Map<String, Object> args = new HashMap<String, Object>();
		// x-expires is in milliseconds: 7 days gives 604,800,000. The 24L forces long arithmetic,
		// so large day counts do not overflow int.
		args.put("x-expires", 24L * 60 * 60 * 1000 * expireDays);
		// The exchange is declared durable, not auto-deleted, of direct type.
		return channel.exchangeDeclare(exchange, BuiltinExchangeType.DIRECT,
				true, false, args);
	}

	public AMQP.Exchange.DeclareOk createExchange(String exchange, boolean durable,
			boolean autoDelete, int expireDays) throws Exception {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("x-expires", 24L * 60 * 60 * 1000 * expireDays);
		return channel.exchangeDeclare(exchange, BuiltinExchangeType.DIRECT,
				durable, autoDelete, args);
	}

	public AMQP.Exchange.DeclareOk exchangeExists(String exchange) throws Exception {
		// A passive declare does not return a flag: a missing exchange raises an exception and
		// closes the channel.
		return channel.exchangeDeclarePassive(exchange);
	}

	public void deleteExchange(String exchange) throws Exception {
		channel.exchangeDelete(exchange);
	}

	public AMQP.Queue.DeclareOk createQueue(String queue, int expireDays) throws Exception {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("x-expires", 24L * 60 * 60 * 1000 * expireDays);
		// The queue is durable, non-exclusive and not auto-deleted. The broker removes it after it
		// stays unused for the x-expires time.
		return channel.queueDeclare(queue, true, false, false, args);
	}

	public AMQP.Queue.DeclareOk createQueue(String queue, boolean durable,
			boolean autoDelete, int expireDays) throws Exception {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("x-expires", 24L * 60 * 60 * 1000 * expireDays);
		// Exclusive is always false here; autoDelete goes to the fourth parameter.
		return channel.queueDeclare(queue, durable, false, autoDelete, args);
	}

	public void deleteQueue(String queue) throws Exception {
		channel.queueDelete(queue);
	}

	public AMQP.Queue.DeclareOk queueExists(String queue) throws Exception {
		// As with exchanges, a missing queue raises an exception and closes the channel.
		return channel.queueDeclarePassive(queue);
	}

	public void removeBinding(String exchange, String routingKey, String queue)
			throws Exception {
		// The client takes the queue first, then the exchange, the reverse of this method's
		// parameter order.
		channel.queueUnbind(queue, exchange, routingKey);
	}

	public void createBinding(String exchange, String routingKey, String queue)
			throws Exception {
		// The parameters are reordered the same way as in removeBinding.
		channel.queueBind(queue, exchange, routingKey);
	}

	public synchronized AmqConfig getConfig() {
		return config;
	}

}
