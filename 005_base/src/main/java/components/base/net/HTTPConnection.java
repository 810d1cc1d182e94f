/*
 * Opens plain HTTP connections for the inherited base class. The constructor fixes the scheme
 * prefix. prepareConnection turns a URL string into an HttpURLConnection stored in the inherited
 * connection field. It goes either through an explicitly configured HTTP proxy with optional proxy
 * credentials, or through the default or system proxy route. The timeout accessors only guard the
 * inherited timeout value with the instance lock.
 */
package components.base.net;

import components.base.utils.StringUtils;

import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;

public class HTTPConnection extends BaseURLConnection
{

	public HTTPConnection()
	{
		// The prefix serves both as the scheme test and as the text prepended in
		// prepareConnection.
		baseUrl = "http://";
	}
	
        /**
         * Both accessors lock the instance, so a timeout set from one thread is seen by a getter
         * on another.
         */
        @Override
        public synchronized int getTimeout() 
        {                
                return timeout;
        }
        
        @Override
        public synchronized void setTimeout(int timeout) 
        {                
                this.timeout = timeout;
        }
        
        @Override 
        protected void prepareConnection(String url) throws Exception
        {
            URL obj = null;
            if(url.toLowerCase().startsWith(baseUrl))
            {
                obj = new URL(url);
            }
            else
            {
                obj = new URL(baseUrl+url);
            }

            // An explicit proxy is used only when the default-proxy flag is off and a proxy host
            // is set; otherwise control falls to the plain openConnection in the else branch.
            if (!isProxyUseDefault() && !StringUtils.isNullOrEmpty(proxyServer))
            {
                // This is a JVM-wide system property, so it is changed for every connection in the
                // process, not just this one.
                System.setProperty("java.net.useSystemProxies","false"); 
                Proxy proxy = new 
                    Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                        proxyServer, proxyPort));
                connection = (HttpURLConnection) obj.openConnection(proxy);
                if (!StringUtils.isNullOrEmpty(proxyUser))
                {
                    // The callback reads proxyUser and proxyPassword from this instance only when
                    // the JVM asks for credentials, answers proxy challenges only, and returns
                    // null for server challenges; proxyPassword must be non-null whenever a user
                    // is set, or toCharArray throws.
                    final Authenticator authenticator = 
                        new Authenticator() 
                        {
                        @Override
                        public PasswordAuthentication getPasswordAuthentication() 
                        {
                            if (getRequestorType() == RequestorType.PROXY) {
                                return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
                            } else {
                                return null;
                            }
                        }
                    };
                    // setDefault replaces the single process-wide authenticator, so the last
                    // connection prepared with a proxy user decides which credentials every
                    // connection gets.
                    Authenticator.setDefault(authenticator);
                }
            }
            else
            {
                if (isProxyUseDefault())
                    System.setProperty("java.net.useSystemProxies","true");
                connection = (HttpURLConnection) obj.openConnection();
            }
        }        
}
