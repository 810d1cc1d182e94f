/*
 * Extends the core configuration handler with reading and writing the sync configuration; the
 * second setter also takes an override flag.
 */
package components.agent.interfaces;

import components.core.configuration.SyncConfig;

public interface IConfigHandler extends components.core.interfaces.IConfigHandler {

    SyncConfig getSyncConfig();

    void setSyncConfig(SyncConfig syncConfig) throws Exception;

    void setSyncConfig(SyncConfig syncConfig, boolean override) throws Exception;

}
