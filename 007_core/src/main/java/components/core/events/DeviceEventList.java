package components.core.events;

import components.base.locking.ReadWriteLockList;
import components.base.log.LogManager;
import components.base.utils.BeanUtils;
import components.common.objectchanges.ObjectChangesList;
import components.core.interfaces.IAgentHandlers;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Diese Klasse repräsentiert eine Liste von Netzwerk Device Events.
 */
@XmlRootElement
public class DeviceEventList extends ReadWriteLockList<DeviceEvent> 
{
	/**
	 * Synchronisiert Device Events mit der entfernten Liste und speichert sie.
	 * 
	 * @param remoteList Liste der entfernten Events
	 * @param localChanges Lokale Änderungsliste
	 * @param remoteChanges Entfernte Änderungsliste
	 * @param agentHandler Zugriffsobjekt auf den Agent
	 * @param reverse Wird nicht ausgewertet
	 */
	public void sync(DeviceEventList remoteList, ObjectChangesList localChanges, ObjectChangesList remoteChanges, IAgentHandlers agentHandler, boolean reverse) throws Exception {
		try {
			for (DeviceEvent remote : remoteList) {
				DeviceEvent local = agentHandler.getStoreHandler().getEvent(remote.eventId);
				if (local!=null) {
					// Änderungen übernehmen und ggf. den max. Zeitstempel aktualisieren
					if(remote.syncPropertyChanges(local, localChanges, remoteChanges))
						remote.updateMaxTimestamp(local.recordTimestamp);
					BeanUtils.copyObject(remote, local, true);
					agentHandler.getStoreHandler().persistEvent(remote, true);
				} else {
					add(remote);
					agentHandler.getStoreHandler().persistEvent(remote, true);
				}
			}
		} finally {
			releaseWriteLock(LogManager.logger.getLogSync());
		}
	}
}
