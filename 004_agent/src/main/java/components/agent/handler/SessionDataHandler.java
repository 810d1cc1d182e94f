package components.agent.handler;

import components.core.backend.rest.SSEQueue;
import components.core.interfaces.CacheData;
import components.core.interfaces.ISessionDataHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides session data for the REST backend.
 *
 */
public class SessionDataHandler implements ISessionDataHandler {

	/**
	 * Map with session ID as key and CacheData object as value.
	 */
	private Map<String, CacheData> sessionCache = new HashMap<String, CacheData>();

	/**
	 * Map with session ID as key and SSEQueue object as value.
	 */
	private Map<String, SSEQueue> sessionSSEQueue = new HashMap<String, SSEQueue>();

	/**
	 * Agent ID for this SessionDataHandler instance.
	 */
	protected String agentId;

	/**
	 * Returns an instance of the SessionDataHandler.
	 * 
	 * @param agentId Agent ID for this SessionDataHandler instance.
	 * @return ISessionDataHandler object.
	 * @throws Exception
	 */
	public static ISessionDataHandler getNewInstance(String agentId) throws Exception {
		SessionDataHandler instance = new SessionDataHandler();
		instance.agentId = agentId;
		return instance;
	}

	/**
	 * Gets the cached data for the given session, creating it if missing.
	 * 
	 * @param sessionId String with session ID to get cache instance for.
	 * @return CacheData object.
	 */
	@Override
	public CacheData getSessionCache(String sessionId) {
		if (!sessionCache.containsKey(sessionId)) {
			sessionCache.put(sessionId, new CacheData());
		}
		return sessionCache.get(sessionId);
	}

	/**
	 * Destroys the SessionCache and frees the memory.
	 * 
	 * @param sessionId String with session ID to destroy a cache for.
	 */
	public void destroyCache(String sessionId) {
		if (sessionCache.containsKey(sessionId)) {
			sessionCache.get(sessionId).getCacheEntries().clear();
			sessionCache.remove(sessionId);
		}
	}

	/**
	 * Gets the queued Server Sent Events for the given session, creating the queue if missing.
	 * 
	 * @param sessionId String with session ID to get cache instance for.
	 * @return SSEQueue object.
	 */
	public SSEQueue getSessionSSEQueue(String sessionId) {
		if (!sessionSSEQueue.containsKey(sessionId)) {
			sessionSSEQueue.put(sessionId, new SSEQueue());
		}
		return sessionSSEQueue.get(sessionId);
	}

	/**
	 * Destroys the SSEQueue and frees the memory.
	 * 
	 * @param sessionId String with session ID to destroy a cache for.
	 */
	public void destroySSEQueue(String sessionId) {
		if (sessionSSEQueue.containsKey(sessionId)) {
			sessionSSEQueue.remove(sessionId);
		}
	}

}
