/*
 * Holds one recorded change as text: the object's name and id, the field name, and its old and new
 * value.
 */
package components.common.changedItems;

import components.base.mapper.TimestampAdapter;

import java.sql.Timestamp;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

// One tracked field of an object that changed: old and new value
public class ChangedItem {

	public String objectName;
	public String objectId;
	public String property;
	public String oldValue;
	public String newValue;
	/**
	 * Bound to XML through TimestampAdapter; either constructor leaves it at the creation time.
	 */
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp changeTimestamp = new Timestamp(System.currentTimeMillis());

	public ChangedItem() {
	}

	public ChangedItem(String objectName, String objectId, String property, String oldValue, String newValue) {
		this.objectName = objectName;
		this.objectId = objectId;
		this.property = property;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}
}
