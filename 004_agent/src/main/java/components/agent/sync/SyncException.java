package components.agent.sync;

import components.base.mapper.TimestampAdapter;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * An error of the sync, sent to the sync server (/sync/syncException) as XML.
 */
@XmlRootElement
public class SyncException {

	public String agentId;
	public String message;
	public String trace;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp downSyncTimestamp;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp errorTimestamp;
}
