/*
 * A ticket record for a device that is serialized to XML and JSON, with fields emitted in the
 * order given by propOrder and unknown JSON properties ignored. The fields marked with
 * ObjectPropertyChange are the ones compared and merged through ObjectChangesList when two copies
 * of a ticket differ. recordTimestamp marks the last modification, and needsSync compares it
 * against a sync timestamp to decide whether the ticket must be sent.
 */
package components.core.device.tickets;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;

import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlType(propOrder = { "ticketId", "deviceId", "ticketType", "ticketSender", "ticketUser", "ticketEmail", "ticketPhone",
		"ticketText", "ticketFile", "ticketAlertCode", "ticketAlertCodeDesc", "ticketDisplayText",
		"ticketServiceStatus", "ticketClosed", "ticketClosedDate", "ticketDate", "recordTimestamp", "ticketTypeDesc",
		"ticketServerityLevel", "ticketTrainingLevel", "ticketAlertGroupIndex", "ticketAlertGroup", "externalTicketId",
		"ticketAlertLocation" })
public class Ticket {
	public String ticketId;
	@ObjectPropertyChange
	public String externalTicketId;
	public String deviceId;
	public int ticketType;
	public String ticketSender;
	public String ticketUser;
	public String ticketEmail;
	public String ticketPhone;
	public String ticketText;
	public String ticketFile;
	public int ticketAlertCode;
	public String ticketAlertCodeDesc;
	public String ticketDisplayText;
	// These numeric levels and alert-group fields start at -1 rather than 0 when no value is
	// assigned.
	public int ticketServerityLevel = -1;
	public int ticketTrainingLevel = -1;
	public int ticketAlertGroupIndex = -1;
	public int ticketAlertGroup = -1;
	public int ticketAlertLocation = -1;
	@ObjectPropertyChange
	public String ticketServiceStatus;

	@ObjectPropertyChange
	public boolean ticketClosed;
	@ObjectPropertyChange
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp ticketClosedDate;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp ticketDate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

	// Returns false only when the call is not forced, both timestamps are present, and
	// recordTimestamp is not after syncTimestamp. For example, record 10:05 against sync 10:00
	// gives true, while equal times give false.
	public boolean needsSync(boolean force, Timestamp syncTimestamp) {
		if (force)
			return true;
		else if (syncTimestamp == null)
			return true;
		else if (recordTimestamp == null)
			return true;
		else if (recordTimestamp.compareTo(syncTimestamp) > 0)
			return true;
		else
			return false;
	}

	// Not stored; the description is looked up from ticketType on each call and written as the
	// ticketTypeDesc element.
	@XmlElement(name = "ticketTypeDesc")
	public String getTicketTypeDesc() {
		return TicketTypes.get(ticketType).getDisplayValue();
	}

	public void updateTicketId(String ticketId) {
		this.ticketId = ticketId;
	}

	public void updateTimestamp() {
		this.recordTimestamp = new Timestamp(new Date().getTime());
	}

	// Only moves the timestamp forward. Current 10:00 with 09:00 passed stays 10:00, while 11:00
	// replaces it.
	public void updateMaxTimestamp(Timestamp timestamp) {
		if (this.recordTimestamp == null || this.recordTimestamp.before(timestamp))
			this.recordTimestamp = timestamp;
	}

	// The diff is keyed by this ticket's id, with origTicket as the before state and this as the
	// after state.
	public ObjectChangesList buildChangesList(Ticket origTicket, String userId)
			throws NoSuchFieldException, SecurityException, IllegalAccessException {
		return ObjectChangesList.buildChangesList(this.ticketId, origTicket, this, userId);
	}

	public boolean syncPropertyChanges(Ticket origTicket, ObjectChangesList origChangeList,
			ObjectChangesList changedChangeList) throws IllegalArgumentException, IllegalAccessException,
			NoSuchFieldException, InterruptedException {
		boolean changed = false;
		// Each side's latest changes are fetched by that ticket's own id under the "Ticket" type,
		// and the result reports whether any property was changed.
		changed |= ObjectChangesList.syncPropertyChanges(origTicket,
				origChangeList.getMaxChanges(origTicket.ticketId, "Ticket"), this,
				changedChangeList.getMaxChanges(this.ticketId, "Ticket"));
		return changed;
	}
}
