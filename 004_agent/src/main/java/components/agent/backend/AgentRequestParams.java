/*
 * Extends the base request parameters so that a request without an agent id falls back to the
 * agent id of the current configuration. The agent's handlers are looked up on the first
 * getAgentData call and cached for later calls. A missing configuration or an unknown agent id
 * throws an exception with a localized message.
 */
package components.agent.backend;

import components.agent.interfaces.IAgentHandlers;
import components.agent.manager.AgentManager;
import components.base.utils.StringUtils;
import components.common.backend.RequestParams;
import components.core.locale.ThreadLocalizer;
import components.core.manager.ConfigManager;

import javax.servlet.http.HttpServletRequest;

public class AgentRequestParams extends RequestParams
{
	private IAgentHandlers agentData;

	/**
	 * @throws Exception 
	 * @param req
	 * 
	 */
	public AgentRequestParams(HttpServletRequest req) throws Exception
	{
		super(req);
	}

	/* (non-Javadoc)
	 * @see components.common.backend.RequestParams#parse(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public void parse(HttpServletRequest req) throws Exception
	{
		super.parse(req);
		
		// Runs after the base parse, so only a null or empty agentId from the request is replaced.
		if (StringUtils.isNullOrEmpty(agentId))
		{
			if (ConfigManager.getCurrentConfig() == null)
				throw new Exception(ThreadLocalizer.getRestLocalizer().missingAgentId);
			agentId = ConfigManager.getCurrentConfig().getAgentId();
		}
	}
	
	/**
	 * @return the agent handlers
	 * @throws Exception 
	 */
	public IAgentHandlers getAgentData() throws Exception
	{
		// Repeats the fallback because agentId may be empty at this point, then caches the handler
		// holder so later calls skip the lookup.
		if (agentData == null)
		{
			if (StringUtils.isNullOrEmpty(agentId))
			{
				if (ConfigManager.getCurrentConfig() == null)
					throw new Exception(ThreadLocalizer.getRestLocalizer().missingAgentId);
				agentId = ConfigManager.getCurrentConfig().getAgentId();
			}
			agentData = AgentManager.getInstance().getAgentHandlerHolder(agentId);
			if (agentData == null)
				throw new Exception(ThreadLocalizer.getRestLocalizer().unknownAgentId);
		}

		return agentData;
	}
}
