/*
 * Opens HTTPS connections whose trust check asks the platform default trust store first and then
 * falls back to a class-wide list of extra trusted certificates. getTrustmanager builds the trust
 * manager around that list. prepareConnection wraps it in one lazily created SSLContext and socket
 * factory shared by every instance, and allHostsValid applies the same list to host name checks. A
 * URL string gets the https prefix and is opened directly, via the default or system proxy, via an
 * explicit HTTP proxy, or over a tunnel socket factory.
 */
package components.base.net;

import components.base.utils.StringUtils;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HTTPSConnection extends BaseURLConnection
{

        /**
         * When true and an explicit proxy is configured, prepareConnection uses
         * SSLTunelSocketFactory instead of a Proxy object.
         */
        protected boolean useSSLTunnel = false;
	/**
	 * Defaults to true; when set, each connection gets allHostsValid, which still requires the
	 * default check to pass or the peer's leaf certificate to be in the trusted list.
	 */
	protected boolean thrustAllHosts = true;
        /**
         * Shared by all instances and read on each certificate and host name check; null or empty
         * means only the platform default trust applies.
         */
        protected static X509Certificate[] trusted;

	public HTTPSConnection()
	{
		baseUrl = "https://";
	}
	
	public synchronized boolean isUseSSLTunnel() 
	{
		return useSSLTunnel;
	}

	public synchronized void setUseSSLTunnel(boolean useSSLTunnel) 
	{
            this.useSSLTunnel = useSSLTunnel;
	}
        
	public synchronized boolean isThrustAllHosts() 
	{
		return thrustAllHosts;
	}

	public synchronized void setThrustAllHosts(boolean thrustAllHosts) 
	{
            this.thrustAllHosts = thrustAllHosts;
	}
        
        public synchronized static X509Certificate[] getTrusted() 
        {                
                return HTTPSConnection.trusted;
        }
        
        /**
         * Although called on an instance, this replaces the class-wide array used by every
         * HTTPSConnection.
         */
        public synchronized void setTrusted(X509Certificate[] trusted) 
        {                
                HTTPSConnection.trusted = trusted;
        }
        
        /**
         * Builds a new one-element array on each call; the manager keeps no copy of the trusted
         * list and calls getTrusted() on every check, so later setTrusted calls take effect on an
         * SSLContext that already exists.
         */
        public static TrustManager[] getTrustmanager()
        {
            TrustManager[] tm = { 
                new X509TrustManager() {

                    @Override
                    public X509Certificate[] getAcceptedIssuers()
                    {
                            // May be null when no trusted list has been set.
                            return HTTPSConnection.getTrusted();
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        try
                        {
                            // A null KeyStore makes the factory use the JVM default trust store,
                            // so publicly trusted chains pass here without touching the custom
                            // list.
                            x509TrustManagerFor(null).checkServerTrusted(chain, authType);
                        }
                        catch (GeneralSecurityException e)
                        {
                            X509Certificate[] known = HTTPSConnection.getTrusted();
                            // With no extra certificates the default failure is final; a
                            // non-certificate error is wrapped by toCertificateException.
                            if (known == null || known.length == 0)
                                throw toCertificateException(e);
                            try
                            {
                                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                                // A KeyStore must be loaded before entries can be set; loading
                                // from null creates an empty in-memory store.
                                ks.load(null, null);
                                // Null slots are skipped but the index keeps counting, so {null,
                                // certB} yields the single alias "trusted1".
                                for (int i = 0; i < known.length; i++)
                                    if (known[i] != null)
                                        ks.setCertificateEntry("trusted" + i, known[i]);
                                x509TrustManagerFor(ks).checkServerTrusted(chain, authType);
                            }
                            catch (CertificateException ex)
                            {
                                // A rejection by the custom store surfaces as its own exception,
                                // while setup errors caught below report the original
                                // default-store failure e instead.
                                throw ex;
                            }
                            catch (GeneralSecurityException ex)
                            {
                                throw toCertificateException(e);
                            }
                            catch (IOException ex)
                            {
                                throw toCertificateException(e);
                            }
                        }
                    }
            }
            };
            return tm;
        }

        /**
         * Initialises a factory of the default algorithm with ks, or with the JVM default trust
         * store when ks is null, and returns the first X509 manager it produces; a
         * KeyStoreException signals that there is none.
         */
        private static X509TrustManager x509TrustManagerFor(KeyStore ks) throws GeneralSecurityException
        {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            for (TrustManager t : tmf.getTrustManagers())
                if (t instanceof X509TrustManager)
                    return (X509TrustManager) t;
            throw new KeyStoreException("No X509TrustManager available");
        }

        /**
         * Passes a CertificateException through unchanged and wraps any other security exception
         * as its cause, so checkServerTrusted only ever throws CertificateException.
         */
        private static CertificateException toCertificateException(GeneralSecurityException e)
        {
            if (e instanceof CertificateException)
                return (CertificateException) e;
            return new CertificateException(e);
        }
        
        /**
         * Created by the first prepareConnection of any instance and reused afterwards; because
         * the trust manager reads getTrusted() at check time, the context needs no rebuild when
         * the list changes.
         */
        private static SSLContext sc = null;
        private static SSLSocketFactory sf = null;

	/**
	 * Accepts a host when the default verifier does. Otherwise it accepts only when the peer's
	 * first certificate equals an entry of the trusted list. It rejects when the list is empty,
	 * when the peer sent no certificates, or when the peer is unverified.
	 */
	private static HostnameVerifier allHostsValid = new HostnameVerifier() 
	{
		@Override
		public boolean verify(String hostname, SSLSession session)
		{
			if (HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session))
				return true;
			X509Certificate[] known = getTrusted();
			if (known == null || known.length == 0)
				return false;
			try
			{
				Certificate[] peer = session.getPeerCertificates();
				if (peer == null || peer.length == 0)
					return false;
				for (X509Certificate k : known)
					if (k != null && k.equals(peer[0]))
						return true;
			}
			catch (SSLPeerUnverifiedException e)
			{
				return false;
			}
			return false;
		}
	};
        
        @Override 
        protected void prepareConnection(String url) throws Exception
        {
	    // shared SSL context, created on first use
	    if (sc == null)
	    {
	        sc = SSLContext.getInstance("SSL");
	        // Trust managers come from getTrustmanager; passing null key managers leaves key
	        // material to the installed provider's defaults.
	        sc.init(null, getTrustmanager(), 
                    new SecureRandom());
		sf = sc.getSocketFactory();
	    }

            URL obj = null;
            if(url.toLowerCase().startsWith(baseUrl))
            {
                obj = new URL(url);
            }
            else
            {
                obj = new URL(baseUrl+url);
            }
                        
            if (!isProxyUseDefault() && !StringUtils.isNullOrEmpty(proxyServer))
            {
                // JVM-wide property, changed for every connection in the process.
                System.setProperty("java.net.useSystemProxies","false"); 
                
                if (useSSLTunnel)
                {
                    // Another JVM-wide property, set only on the tunnel branch.
                    System.setProperty ("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
                    // Opened without a Proxy object; the proxy host and port reach the socket
                    // factory set below instead.
                    connection = (HttpsURLConnection) obj.openConnection();
		    if (thrustAllHosts) 
                    {
                        ((HttpsURLConnection)connection).setHostnameVerifier(allHostsValid);
		    }
                    // the proxy is reached through a tunneling socket factory
                    ((HttpsURLConnection)connection).setSSLSocketFactory(
                            new SSLTunelSocketFactory(
                                proxyServer, proxyPort, 
                                getTrusted(), USER_AGENT));                                                        
                }
                else
                {
                    Proxy proxy = new 
                        Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                            proxyServer, proxyPort));
                    // openConnection does not connect yet, so the verifier and shared factory set
                    // next apply when the connection is later made.
                    connection = (HttpsURLConnection) obj.openConnection(proxy);
                    if (thrustAllHosts) 
                    {
                        ((HttpsURLConnection)connection).setHostnameVerifier(allHostsValid);
                    }
                    ((HttpsURLConnection)connection).setSSLSocketFactory(sf);
                    // Credentials become the process-wide default authenticator; the callback
                    // reads this instance's proxy fields when challenged and answers only proxy
                    // requests.
                    if (!StringUtils.isNullOrEmpty(proxyUser))
                    {
                        final Authenticator authenticator = 
                            new Authenticator() 
                            {
                            @Override
                            public PasswordAuthentication getPasswordAuthentication() 
                            {
                                if (getRequestorType() == RequestorType.PROXY) 
                                {
                                    return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
                                } 
                                else 
                                {
                                    return null;
                                }
                            }
                        };
                        Authenticator.setDefault(authenticator);
                    }
                }
            }
            else
            {
                // This route uses the shared factory and, when enabled, allHostsValid, just like
                // the non-tunnel proxy branch.
                if (isProxyUseDefault())
                    System.setProperty("java.net.useSystemProxies","true");
                connection = (HttpsURLConnection) obj.openConnection();
                if (thrustAllHosts) 
                {
                    ((HttpsURLConnection)connection).setHostnameVerifier(allHostsValid);
		}
                ((HttpsURLConnection)connection).setSSLSocketFactory(sf);
            }
        }
        
        /**
         * Reads the negotiated cipher suite, so prepareConnection must have run and the connection
         * must be established; HttpsURLConnection throws IllegalStateException before it is
         * connected.
         */
        @Override
        public String getChipher()
        {
            return ((HttpsURLConnection)connection).getCipherSuite();
        }
        
}
