package components.agent.notifications;

import components.agent.manager.AgentManager;
import components.base.branding.Branding;
import components.base.utils.FileUtils;
import components.common.notifications.NotificationTypes;
import components.common.tplRenderer.RenderType;
import components.core.contacts.RecipientGroup;
import components.core.device.NetworkDevice;
import components.core.notifications.AgentNotificationBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.List;

/**
 * This class extends AgentNotificationBase with the functionality
 * to transport the SyncData content
 * 
 * The Class moves the SyncData archive to the attachment path
 * and provides it as an Attachment via eMail.
 */
public class SyncData extends AgentNotificationBase {
	/**
	 * Must hold the archive path before build is called.
	 */
	public String dataArchive = "";
	public int part = 1;
	public int ofPart = 1;
	
	public SyncData(String agentId) {
		super(agentId);

		prefix = "SyncData_";
		notificationType = NotificationTypes.syncData.getValue();
		renderType = RenderType.unknownRenderType;
	}
	
	@Override
	public void build(RecipientGroup group, List<NetworkDevice> groupDevices) throws SQLException, IOException, Exception {
		String attachmentName = FileUtils.getFileName(dataArchive);
		
		//build a simple Mailbody, to start
		body = "This is an automaticly Generated eMail from " + Branding.agentName + ".<br>";
		body += "Please leave this unchanged.<br>";
		
		File source = new File(dataArchive);
		// Keeps the archive's file name, so the attachment name matches it.
		File target = new File(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getAttachmentPath() + "/" + attachmentName);
		
		// Moves rather than copies, so the archive is gone from its original path afterwards and a
		// second build on the same object fails; a file of the same name in the attachment path is
		// overwritten.
		Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// attach our export file
		attachment1 = target.getAbsolutePath();
		attachment1Name = attachmentName;
		
		//use defaults we do not need groups here, we always use the default recipient group
		//as this will be listed with id -99
		recipientGroupId = String.valueOf(-99);
		subject = AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig().getSyncMailSubject() + " " + agentId;
		
		// The suffix is only added when the archive is split, e.g. part 2 of 3 gives " (2/3)".
		if(ofPart > 1) {
			subject += String.format(" (%d/%d)", part, ofPart);
		}
	}
	
	@Override
	public void setSend(List<NetworkDevice> groupDevices, String id) throws SQLException, IOException, Exception {
		// Nothing to set here for SyncData 
	}
}
