/*
 * Holds the alert filter sets and alert handling sets for one agent. Instances come only from
 * getNewInstance, which loads both sets for the agent id. Every getter and setter is synchronized
 * on the instance, so a set being replaced is never read halfway.
 */
package components.agent.handler;

import components.core.device.alerts.AlertFilterSets;
import components.core.device.alerts.AlertHandlingSets;
import components.core.interfaces.IAlertHandler;

public class AlertHandler implements IAlertHandler
{
	protected String agentId;

	private AlertFilterSets alertFilterSets;
	private AlertHandlingSets alertHandlingSets;

	/**
	 * Private so that no instance exists without its sets loaded.
	 */
	private AlertHandler()
	{
	}
	
	public static IAlertHandler getNewInstance(String agentId) throws Exception
	{
		AlertHandler instance = new AlertHandler();
		
		instance = new AlertHandler();
		
		instance.agentId = agentId;
		
		// Handling sets load before filter sets; if either load throws, the exception propagates
		// and no handler is returned.
		instance.alertHandlingSets = new AlertHandlingSets();
		instance.alertHandlingSets.load(agentId);
		
		instance.alertFilterSets = new AlertFilterSets();
		instance.alertFilterSets.load(agentId);
		
		return instance;
	}
	
	@Override
	public synchronized AlertFilterSets getAlertFilterSets()
	{
		return alertFilterSets;
	}

	public synchronized void setAlertFilterSets(AlertFilterSets alertFilterSets)
	{
		this.alertFilterSets = alertFilterSets;
	}

	@Override
	public synchronized AlertHandlingSets getAlertHandlingSets()
	{
		return alertHandlingSets;
	}

	public synchronized void setAlertHandlingSets(AlertHandlingSets alertHandlingSets)
	{
		this.alertHandlingSets = alertHandlingSets;
	}
}
