/*
 * Holds the user logins of a contact in a read/write-locked list, looked up by user id or login
 * name, and merges them with a remote copy. setCurrent fills a list that is to replace the current
 * one with what it lacks. Sync deletes, strips, then adds or replaces logins as the contact lists
 * do. Unlike them, it also removes remotely deleted logins from both this list and the remote one.
 */
package components.core.contacts;

import components.base.locking.ReadWriteLockList;
import components.common.backend.login.UserLogin;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IAgentHandlers;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * The logins of a client or customer.
 */
@XmlRootElement
@XmlSeeAlso({UserLogin.class,ReadWriteLockList.class})
public class UserLoginList extends ReadWriteLockList<UserLogin> {

	// JAXB writes one userLogin element per entry.
	@XmlElement(name="userLogin")
	public List<UserLogin> getUserLogins(){
		return (this);
	}

	// Returns the first entry with an equal userId, or null. Every entry needs a non-null userId.
	public UserLogin getById(String userId) throws InterruptedException
	{
		getReadLock();
		try{
			for (UserLogin l : this)
			{
				if (l.userId.equals(userId))
					return l;
			}
			return null;
		}
		finally{
			releaseReadLock();
		}
	}

	// Exact match: a null login throws, and entries without a login name are skipped.
	public UserLogin getByLogin(String login) throws InterruptedException
	{
		getReadLock();
		try{
			for (UserLogin l : this)
			{
				if (login.equals(l.userLogin))
					return l;
			}
			return null;
		}
		finally{
			releaseReadLock();
		}
	}

	// the login name matched without regard to case
	public UserLogin getByLoginEx(String login) throws InterruptedException
	{
		getReadLock();
		try{
			for (UserLogin l : this)
			{
				// The first match wins if two names differ only in case, such as "Admin" and
				// "admin".
				if (login.equalsIgnoreCase(l.userLogin))
					return l;
			}
			return null;
		}
		finally{
			releaseReadLock();
		}
	}

	public void removeById(String userId) throws InterruptedException
	{
		UserLogin l = getById(userId);
		getWriteLock();
		try{
			if (l != null)
			{
				remove(l);
			}
		}
		finally{
			releaseWriteLock();
		}
	}

	// Needs an entry with the same userId; without one, indexOf of null gives -1 and remove(-1)
	// throws. The new login keeps the old one's position.
	public UserLogin replace(UserLogin login) throws InterruptedException
	{
		UserLogin old = null;
		getWriteLock();
		try{
			old = getById(login.userId);
			int idx = indexOf( old );
			remove( idx );
			add( idx, login );
		}
		finally{
			releaseWriteLock();
		}
		return old;
	}

	/**
	 * Takes over from the current logins what this list, which is to replace them, does not bring:
	 * the logins it lacks, and the two pass state that is never transferred.
	 */
	public void setCurrent(UserLoginList current) throws InterruptedException
	{
		for (UserLogin cur : current)
		{
			// Logins missing here are added as the same objects from current. For logins already
			// present, only the two pass password and its try count are copied; everything else
			// stays as in this list.
			UserLogin login = getById(cur.userId);
			if (login == null)
			{
				getWriteLock();
				try{
					add(cur);
				}
				finally{
					releaseWriteLock();
				}
				continue;
			}
			login.twoPassPwd = cur.twoPassPwd;
			login.twoPassPwdTryCount = cur.twoPassPwdTryCount;
		}
	}

	public void Sync(UserLoginList remoteList, ObjectChangesList localChanges, ObjectChangesList remoteChanges, IAgentHandlers agentHandler) throws Exception
	{
		for (ObjectChange item : remoteChanges.getDeletions("UserLogin")) {
			UserLogin object = null;
			try {
				object = getById(item.objectId);
				if (object != null) {
					// The login is deleted through the contact handler and also removed from this
					// list.
					agentHandler.getContactHandler().deleteLogin(object);
					removeById(object.userId);
				}
				// the remote list may hold it as taken over from the current logins
				if (remoteList != null)
					remoteList.removeById(item.objectId);
			} catch (Exception e) {
				AgentErrorHandler.handleException(e);
			}
		}

		if (remoteList != null)
		{
			// Stripped before the merge loop, so locally deleted logins are not added back.
			for (ObjectChange item : localChanges.getDeletions("UserLogin")) {
				UserLogin object = null;
				try {
					object = remoteList.getById(item.objectId);
					if (object != null) {
						remoteList.remove(object);
					}
				} catch (Exception e) {
					AgentErrorHandler.handleException(e);
				}
			}

			for (UserLogin remote : remoteList)
			{
				UserLogin local = getById(remote.userId);
				if (local == null) {
					getWriteLock();
					try{
						this.add(remote);
					}
					finally{
						releaseWriteLock();
					}
					continue;
				}

				// A true result from the merge lets the remote login take the local timestamp if
				// that one is later.
				if (remote.syncPropertyChanges(local, localChanges, remoteChanges))
					remote.updateMaxTimestamp(local.recordTimestamp);

				// The remote object replaces the local one at the same position.
				this.replace(remote);
			}
		}
	}
}
