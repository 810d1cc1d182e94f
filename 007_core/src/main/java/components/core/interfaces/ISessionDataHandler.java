/*
 * Declares lookup of a per-session cache and server-sent-event queue, each with a destroy method.
 */
package components.core.interfaces;

import components.core.backend.rest.SSEQueue;

public interface ISessionDataHandler {
    CacheData getSessionCache(String sessionID);
    void destroyCache(String userID);
    SSEQueue getSessionSSEQueue(String sessionID);
    void destroySSEQueue(String sessionID);
}
