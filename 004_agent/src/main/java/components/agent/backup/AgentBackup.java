/*
 * Builds this agent's backups: a timestamped database archive written by the data store and an
 * archive of the configuration directory, each chosen by the backup settings. It then uploads the
 * new archives, removes their sources and prunes stored archives by file-name prefix. The archive
 * path, the list of archives to upload and the upload and cleanup steps come from the inherited
 * BackupUtil.
 */
package components.agent.backup;

import components.agent.interfaces.IAgentHandlers;
import components.base.log.LogManager;
import components.common.backup.BackupUtil;
import components.core.configuration.BackupConfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AgentBackup extends BackupUtil
{
	public AgentBackup(BackupConfig backupConfig, String archivePath)
	{
		super(backupConfig, archivePath);
	}

	public void runBackup(IAgentHandlers handler) throws Exception
	{
		BackupConfig backupConfig = (BackupConfig)getTargetConfig();
		boolean backupsDone = false;
		
		LogManager.logger.getLog().info("Running Agent DataBackup");

		// The database archive needs both the setting and a data store that reports backup
		// support; if either is false this step is skipped without a log entry.
		if(backupConfig.isBackupDatabase() && handler.getStoreHandler().getStore().getDataStore().supportsBackup)
		{
			LogManager.logger.getLog().info("--> Running Agent Database Backup");

			// The name is the prefix, a date and time stamp to the second, then ".tgz".
			DateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String archive = new String("agentDB_" + format.format(new Date()) + ".tgz");

			handler.getStoreHandler().getStore().getDataStore().backupDatabase(getArchivePath() + "/" + archive, true, false);
			// Only the bare file name is registered, since the data store was already given the
			// full path under the archive directory.
			addArchive(archive);

			LogManager.logger.getLog().info("--> Agent Database Backup generated");
			backupsDone = true;
		}

		if(backupConfig.isBackupConfig())
		{
			LogManager.logger.getLog().info("--> Running Agent Config Backup");

			buildArchive("agentConfig_", handler.getConfigHandler().getSystemConfig().getConfigPath());

			LogManager.logger.getLog().info("--> Agent Config Backup generated");
			backupsDone = true;
		}

		// Upload and source cleanup run only when this call produced at least one archive.
		if(backupsDone)
		{
			uploadArchives();

			LogManager.logger.getLog().info("--> Backup Archives uploaded");
			
			cleanArchiveSources();
		}
		
		// Pruning runs on every call, even when nothing new was made, and matches stored archives
		// by these prefixes.
		List<String> aList = new ArrayList<String>();
		aList.add("agentDB_");
		aList.add("agentConfig");
		
		cleanArchives(aList);
		
		LogManager.logger.getLog().info("Finished Agent DataBackup");
	}
}
