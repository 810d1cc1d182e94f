/*
 * Decides when the agent's inherited update check runs again: only while auto-update is enabled,
 * on the interval from the system config, and once no check is recorded or 20 hours have passed
 * since the last recorded one.
 */
package components.agent.schedulers.tasks;

import components.agent.manager.AgentManager;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

public class UpdateReCheck extends UpdateCheck {
	
	@Override
	protected boolean needsCheck() {
		Timestamp last = AgentManager.getInstance().getConfigHandler(id).getTasksRunned().getLastUpdateCheck();
		if (last == null)
			return true;
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(last.getTime());
		Calendar c2 = Calendar.getInstance();
		c2.setTime(new Date());
		// Example: a last check at 08:00 gives a threshold of 04:00 the next day, and only a
		// current time strictly after that returns true.
		c1.add(Calendar.HOUR, 20);
		if (c2.after(c1)) {
			return true;			
		}
		return false;
	}

	public UpdateReCheck(String agentId) {
		super(agentId);
		this.setTaskIntervalConfig(AgentManager.getInstance().getConfigHandler(id).getSystemConfig().getUpdateReCheckIntervalConfig());
	}

	@Override
	public synchronized boolean isEnabled() {
		return AgentManager.getInstance().getConfigHandler(id).getUpdateConfig().isAutoUpdateEnabled(); 
	}
	
}
