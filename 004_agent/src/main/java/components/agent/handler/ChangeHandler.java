/*
 * Keeps one agent's list of object changes, read from that agent's store handler when the instance
 * is created and whenever loadChanges is called again.
 */
package components.agent.handler;

import components.agent.manager.AgentManager;
import components.common.objectchanges.ObjectChangesList;

@Deprecated
public class ChangeHandler
{
	protected String agentId;
	
	private ObjectChangesList objectChanges = new ObjectChangesList();
	
	private ChangeHandler()
	{
	}

	public static ChangeHandler getNewInstance(String agentId) throws Exception
	{
		ChangeHandler instance = new ChangeHandler();
		
		instance.agentId = agentId;
		
		instance.loadChanges();
		
		return instance;
	}
	
	public synchronized ObjectChangesList getObjectChanges() 
	{
		return objectChanges;
	}

	public synchronized void setObjectChanges(ObjectChangesList objectChanges)
	{
		this.objectChanges = objectChanges;
	}

	/**
	 * A fresh list replaces the field, then it is filled under its own write lock.
	 */
	public void loadChanges() throws Exception
	{
		objectChanges = new ObjectChangesList();

		try
		{
			objectChanges.getWriteLock();

			String filter = "";

			AgentManager.getInstance().getStoreHandler(agentId).fillObjectChanges(objectChanges, filter, null, 0, 0);
		}
		finally
		{
			// Runs even if filling throws, so the lock on the new list is always released.
			objectChanges.releaseWriteLock();
		}
	}
}
