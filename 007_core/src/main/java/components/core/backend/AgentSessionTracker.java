/*
 * After the base tracker handles a destroyed HTTP session, this also drops the cache kept for that
 * session id. It only does so when a data handler was supplied.
 */
package components.core.backend;

import components.common.backend.SessionTracker;
import components.core.interfaces.ISessionDataHandler;

import javax.servlet.http.HttpSessionEvent;

public class AgentSessionTracker extends SessionTracker {

	ISessionDataHandler cacheHandler;

	public AgentSessionTracker(String tempDir, ISessionDataHandler cacheHandler) {
		super(tempDir);
		this.cacheHandler = cacheHandler;
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent arg0) {
		super.sessionDestroyed(arg0);
		if (this.cacheHandler != null) {
			this.cacheHandler.destroyCache(arg0.getSession().getId());
		}
	}
}
