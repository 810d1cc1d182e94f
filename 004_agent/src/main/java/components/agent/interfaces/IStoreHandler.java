/*
 * Extends the core store handler with the agent store and a device-loading thread count.
 */
package components.agent.interfaces;

import components.agent.store.AgentStore;

public interface IStoreHandler extends components.core.interfaces.IStoreHandler {

    AgentStore getStore();

    int getDeviceLoadingThreads();

    void setDeviceLoadingThreads(int deviceLoadingThreads);


}
