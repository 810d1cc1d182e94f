/*
 * Records a toner change request for a network device as a JAXB-serialisable store entity, holding
 * snapshots of the print counter and toner level at request time. The full constructor fills these
 * snapshots, while setSend later marks the request as sent. Every change made through these
 * methods refreshes recordTimestamp, which updateMaxTimestamp can only move forward.
 */
package components.core.device;

import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;

import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
public class TonerChangeRequest {


	public String tonerId;
	public int tonerChangeRequestId;
	public String deviceId;
	public String notificationId;
	
	/**
	 * These four snapshot fields stay zero when the constructor receives no counter or level.
	 */
	public long requestLifecount = 0;
	public int requestCounterId = 0;
	public int requestLevel = 0;
	public int requestLevelId = 0;
	@XmlJavaTypeAdapter(TimestampAdapter.class) public Timestamp tonerRequestDate;
	public boolean tonerRequestSend;
	@XmlJavaTypeAdapter(TimestampAdapter.class) public Timestamp tonerRequestSendDate;
	@XmlJavaTypeAdapter(TimestampAdapter.class) public Timestamp recordTimestamp;

	public void updateDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	public void updateTonerId(String tonerId) {
		this.tonerId = tonerId;
	}
	
	
	public TonerChangeRequest() {
		this.updateTimestamp();
	}

	/**
	 * device and toner are dereferenced directly and must be non-null; counter and level may be
	 * null.
	 */
	public TonerChangeRequest(NetworkDevice device, Toner toner, TonerLevel level, PrintCounter counter) {
		this.deviceId = device.deviceId;
		this.tonerId = toner.tonerId;
		
		if(counter != null) {
			this.requestCounterId = counter.counterId;
			this.requestLifecount = counter.lifeCount;
		}
		
		if(level != null) {
			this.requestLevel = level.tonerPercentLevel;
			this.requestLevelId = level.tonerLevelId;
		}
		this.tonerRequestDate = new Timestamp( new Date().getTime());
		this.updateTimestamp();
	}
	
	public void updateTimestamp() {
		this.recordTimestamp = new Timestamp(new Date().getTime());
	}

	/**
	 * Keeps the later of the two timestamps. This needs recordTimestamp to be non-null, which both
	 * constructors ensure.
	 */
	public void updateMaxTimestamp(Timestamp timestamp) {
		if(this.recordTimestamp.before(timestamp)) {
			this.recordTimestamp = timestamp;
		}
	}

	public void setSend() {
		// The send date and the record timestamp come from separate clock reads, so they may
		// differ slightly.
		this.tonerRequestSendDate = new Timestamp( new Date().getTime());
		this.tonerRequestSend = true;
		this.updateTimestamp();
	}
}
