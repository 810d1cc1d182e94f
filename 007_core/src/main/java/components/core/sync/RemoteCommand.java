/*
 * Carries one remote command for a device or toner to an XML binding root. The typed value fields
 * hold its argument, and recordTimestamp is converted through TimestampAdapter during marshalling.
 */
package components.core.sync;

import components.base.mapper.TimestampAdapter;
import components.core.interfaces.CommandEnum;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
public class RemoteCommand {
	public String deviceId; 
	public String tonerId;
	public long longValue;
	public int intValue;
	public String stringValue;
	public String sessionId;
	public CommandEnum remoteCmd;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;
	
	
}
