package components.common.backend.login;

import javax.servlet.http.HttpServletRequest;

/**
 * Login of the back end: the user of a request
 */
public interface IBackendLogin {

	UserLogin getLogin(HttpServletRequest req) throws InterruptedException;

	boolean isNoLogin();

	String getHMACDigest();
}
