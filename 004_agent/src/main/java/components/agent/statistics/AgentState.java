/*
 * Builds a snapshot of the agent when constructed: identity and task history come from the current
 * configuration, memory, cpu and disk figures from RuntimeUtils. The object has no further logic;
 * its public fields are what JAXB writes, with the timestamps converted by TimestampAdapter.
 */
package components.agent.statistics;

import components.base.mapper.TimestampAdapter;
import components.base.utils.RuntimeUtils;
import components.core.configuration.TasksRunned;
import components.core.interfaces.IConfigHandler;
import components.core.manager.ConfigManager;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * State of the running agent at the time it is built: the tasks it ran last, its
 * failures and the memory, cpu and disk use of its process.
 */
@XmlRootElement
public class AgentState {

	public String agentId = "";
	public String agentName = "";

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp startUpTime;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp lastDevicesUpdate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp lastSync;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp lastUpdateCheck;

	public boolean dbFail = false;
	public String dbFailError = "";
	public boolean syncFail = false;
	public String syncFailError = "";

	// memory in KB
	public long jvmMaxMemory;
	public long jvmUsedMemory;
	public long jvmFreeMemory;
	// cpu load 0..1
	public double systemCpuLoad;
	public double processCpuLoad;
	// disk space in MB
	public int diskTotalSpace;
	public int diskUsableSpace;

	public AgentState() {
		IConfigHandler config = ConfigManager.getCurrentConfig();
		// Without a current configuration the identity, timestamp and failure fields keep their
		// defaults (empty strings, null, false); the runtime figures below are read either way.
		if (config != null) {
			agentId = config.getAgentId();
			agentName = config.getNetworkConfig().getAgentName();
			TasksRunned tasksRunned = config.getTasksRunned();
			startUpTime = tasksRunned.getStartUpTime();
			lastDevicesUpdate = tasksRunned.getLastDevicesUpdate();
			lastSync = tasksRunned.getLastSync();
			lastUpdateCheck = tasksRunned.getLastUpdateCheck();
			dbFail = tasksRunned.isDbFail();
			dbFailError = tasksRunned.getDbFailError();
			syncFail = tasksRunned.isSyncFail();
			syncFailError = tasksRunned.getSyncFailError();
		}

		RuntimeUtils rtl = RuntimeUtils.getInstance();
		jvmMaxMemory = rtl.getJVMMaxMemory();
		jvmUsedMemory = rtl.getJVMUsedMemory();
		jvmFreeMemory = rtl.getJVMTotalFreeMemory();
		systemCpuLoad = rtl.getSystemCpuLoad();
		processCpuLoad = rtl.getProcessCpuLoad();
		// The first entry of the array is the total and the second the usable disk space, in the
		// unit the field comments give.
		int[] disk = rtl.getDiskSpaceStats();
		diskTotalSpace = disk[0];
		diskUsableSpace = disk[1];
	}
}
