/*
 * One recorded change of an object, ordered against other changes by isNewerThan.
 * ObjectChangesList uses that order to keep the latest change of each property and to decide which
 * side wins when two versions are synced.
 */
package components.common.objectchanges;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * One recorded change of an object (table objectchanges): a changed property ("update"),
 * or an added / deleted sub object ("add", "delete").
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class ObjectChange {

	public static final String UPDATE = "update";
	public static final String DELETE = "delete";

	public int changeId;
	public String objectId;
	public String objectId2;
	public String objectName;
	public String operation;
	public String property;
	public String value;
	public String userId;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp = new Timestamp(System.currentTimeMillis());

	public ObjectChange() {
	}

	public ObjectChange(String objectId, String objectId2, String objectName, String operation, String property) {
		this(objectId, objectId2, objectName, operation, property, null);
	}

	public ObjectChange(String objectId, String objectId2, String objectName, String operation, String property, String value) {
		this.objectId = objectId;
		this.objectId2 = objectId2;
		this.objectName = objectName;
		this.operation = operation;
		this.property = property;
		this.value = value;
	}

	// true if this change happened after the given one
	public boolean isNewerThan(ObjectChange other) {
		// Timestamps decide when both are set and differ; otherwise the higher changeId wins. For
		// example, equal times with ids 7 and 5 make 7 newer, while equal ids with equal or
		// missing times make neither newer.
		if (recordTimestamp != null && other.recordTimestamp != null && !recordTimestamp.equals(other.recordTimestamp)) {
			return recordTimestamp.after(other.recordTimestamp);
		}
		return changeId > other.changeId;
	}
}
