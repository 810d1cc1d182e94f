/*
 * Keeps a lockable list of tickets with lookups and a sync that merges remote tickets into the
 * store handler's records and into this list.
 */
package components.core.device.tickets;

import components.base.locking.ReadWriteLockList;
import components.base.log.LogManager;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.objectchanges.ObjectChangesList;
import components.core.interfaces.IAgentHandlers;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TicketList extends ReadWriteLockList<Ticket> {
	/**
	 * Under the read lock, picks the ticket dated latest after 2000-01-01; a ticket with a null or
	 * empty id replaces the current pick whatever its date, so it wins unless a later-dated ticket
	 * follows it. An empty list gives null.
	 */
	public Ticket getMaxId() throws InterruptedException {
		this.getReadLock();
		Ticket s = null;
		Timestamp maxId = null;
		try {
			try {
				maxId = new Timestamp(
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS").parse("2000-01-01 00:00:00.0000").getTime());
			} catch (ParseException e) {
			}

			for (Ticket p : this) {
				if ((p.ticketDate.compareTo(maxId) > 0) || (StringUtils.isNullOrEmpty0(p.ticketId))) {
					maxId = p.ticketDate;
					s = p;
				}
			}
			if (s == null)
				return null;
			else
				return s;
		} finally {
			this.releaseReadLock();
		}
	}

	public Ticket getById(String ticketId) throws InterruptedException {
		this.getReadLock();
		try {
			for (Ticket t : this) {
				if (t.ticketId.equals(ticketId))
					return t;
			}
			return null;
		} finally {
			this.releaseReadLock();
		}
	}

	public void sync(TicketList remoteList, ObjectChangesList localChanges, ObjectChangesList remoteChanges,
			IAgentHandlers agentHandler, boolean reverse) throws Exception {
		try {

			// Existing tickets are looked up through the store handler, not this list; a match
			// gets remote changes merged, remote fields copied onto it and is persisted, otherwise
			// the remote ticket is persisted and added, and a failure there skips that ticket
			// silently.
			for (Ticket remote : remoteList) {
				Ticket local = agentHandler.getStoreHandler().getTicket(remote.ticketId);
				if (local != null) {
					// Apply changes of the remote on the local
					if (remote.syncPropertyChanges(local, localChanges, remoteChanges)) {
						// Update record timestamp of remote
						remote.updateMaxTimestamp(local.recordTimestamp);
					}
					// Update local ticket
					BeanUtils.copyObject(remote, local, true);
					// Persist
					agentHandler.getStoreHandler().persistTicket(local, true);

				} else {
					// Add
					try {
						// Persist
						agentHandler.getStoreHandler().persistTicket(remote, true);
						this.add(remote);
					} catch (Exception ee) {
					}
				}
			}

		} finally {
			// Released whatever the outcome, so the caller is expected to hold the write lock when
			// calling sync.
			this.releaseWriteLock(LogManager.logger.getLogSync());

		}

	}

}
