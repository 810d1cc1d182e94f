/*
 * Carries one fleet event as a plain record that is serialized to XML and JSON, with type and
 * level held as the int values of FleetEventTypes and FleetEventLevel. updateEventTimestamp and
 * updateReviewedTimestamp stamp the current time and also refresh recordTimestamp. setNotified
 * leaves recordTimestamp unchanged.
 */
package components.common.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

// Base of the events in the fleet (device events): type, level, description and their timestamps
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class FleetEvent {

	public String eventId;
	public String agentId;
	/**
	 * The defaults are the int values of unknownEvent (0) and info (1), and unknown ints map back
	 * through the enums' get methods.
	 */
	public int eventType = FleetEventTypes.unknownEvent.getValue();
	public int eventLevel = FleetEventLevel.info.getValue();
	public String eventDescription = "";
	public String objectDescription = "";
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp eventDate;
	public boolean reviewed = false;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp reviewedDate;
	public boolean notified = false;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp notifiedDate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

	protected FleetEvent() {
	}

	public FleetEvent(String agentId) {
		this.agentId = agentId;
	}

	public void updateEventTimestamp() {
		eventDate = now();
		updateTimestamp();
	}

	public void updateReviewedTimestamp() {
		reviewedDate = now();
		updateTimestamp();
	}

	public void setNotified() {
		notified = true;
		notifiedDate = now();
	}

	public void updateTimestamp() {
		recordTimestamp = now();
	}

	/**
	 * Keeps the later of the two times. Null input is ignored and an earlier time never lowers
	 * recordTimestamp: 10:05 replaces 10:00, but 09:55 does not.
	 */
	public void updateMaxTimestamp(Timestamp timestamp) {
		if (timestamp != null && (recordTimestamp == null || recordTimestamp.before(timestamp))) {
			recordTimestamp = timestamp;
		}
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}
}
