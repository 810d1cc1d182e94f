/*
 * Records one toner's insertion into a device and its later change. The four-argument constructor
 * captures the insert-side counters, level, part data and insert date, and it also sets the
 * toner's negativeLevels flag. setChanged later fills the change-side counters and level,
 * preferring the toner's suppressed values when suppression is active. It then derives
 * tonerLifecount, may call toner.calcChangeCoverage and pushes widget status. setSend marks the
 * record as sent. Each of these steps restamps recordTimestamp.
 */
package components.core.device;

import components.base.log.LogManager;
import components.base.mapper.TimestampAdapter;
import components.base.services.AgentService;
import components.common.mapper.StoreMapper;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.widget.WidgetBroker;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
public class TonerChange implements Serializable {

	private static final long serialVersionUID = 1L;

	public String tonerId;
	public int tonerChangeId;
	public String deviceId;
	public String notificationId;
	
	/**
	 * The -99999 defaults remain whenever no counter is supplied. tonerLifecount stays 0 unless
	 * both lifecounts are positive.
	 */
	public long insertLifecount = -99999;
	public long changeLifecount = -99999;
	public long insertTotalCount = -99999;
	public long insertMonoCount = -99999;
	public long insertColorCount = -99999;
	public long changeTotalCount = -99999;
	public long changeMonoCount = -99999;
	public long changeColorCount = -99999;
	public long tonerLifecount = 0;
	public int insertCounterId = 0;
	public int changeCounterId = 0;
	public int insertLevel = 0;
	public int changeLevel = 0;
	public int insertLevelId = 0;
	public int changeLevelId = 0;
	public int insertOffset = 0;
	public int pageCoverage = -99999;
	public boolean verified = false;	
	public boolean manualChange = false;	
	public String tonerOrderId;
	@XmlJavaTypeAdapter(TimestampAdapter.class) public Timestamp tonerInsertDate;
	@XmlJavaTypeAdapter(TimestampAdapter.class) public Timestamp tonerchangeDate;
	@XmlJavaTypeAdapter(TimestampAdapter.class) public Timestamp tonerChangeSendDate;
	public boolean tonerChangeSend;
	
	//Dados do Toner
	public String supplyPartNo = "";
	public String supplyPartDescription = "";
	public int supplyPagesReach;
	public int supplyPagesCoverage;
	public String tonerSerialNo = "";
	public String tonerDescription  = "";
	

	@XmlJavaTypeAdapter(TimestampAdapter.class) public Timestamp recordTimestamp;

	
	public void updateDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	public void updateTonerId(String tonerId) {
		this.tonerId = tonerId;
	}
	
	/**
	 * Stamps recordTimestamp so updateMaxTimestamp can be called right after construction.
	 */
	public TonerChange() {
		this.updateTimestamp();
	}

	public TonerChange(NetworkDevice device, Toner toner, TonerLevel level, PrintCounter counterInsert) {
		this.deviceId = device.deviceId;
		this.tonerId = toner.tonerId;
		
		// A failure in reading the part is passed to AgentErrorHandler and construction goes on.
		// The supply fields then keep their "" and 0 defaults.
		try {
			SupplyPart p = toner.getPart();
			if (p!=null) {
				this.supplyPagesReach = p.supplyPagesReach;
				this.supplyPagesCoverage = p.supplyPagesCoverage;
				this.supplyPartDescription = p.supplyPartDescription;
				this.supplyPartNo = p.supplyPartNo;
			}
		} catch (Exception ex) {
			AgentErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logSnmp, ex, device, true);
		}
		
		
		
		// Without an insert counter, all insert counts stay at -99999 and insertCounterId stays 0.
		if(counterInsert != null) {
			this.insertCounterId = counterInsert.counterId;
			this.insertLifecount = counterInsert.lifeCount;
			
			this.insertCounterId = counterInsert.counterId;
			this.insertTotalCount = counterInsert.total;
			this.insertColorCount = counterInsert.totalColor;
			this.insertMonoCount = counterInsert.totalMono;
		}
		
		if(level != null) {
			this.insertLevel = level.tonerPercentLevel;
			this.insertLevelId = level.tonerLevelId;
			
			// Example: tonerLevel -2 or 0 and above clears negativeLevels. A tonerLevel of -1, -3
			// or lower sets it.
			if (level.tonerLevel>-3 && level.tonerLevel!=-1)
				toner.negativeLevels=false;
			else 
				toner.negativeLevels=true;

		}
		this.tonerSerialNo = toner.tonerSerialNo;
		this.tonerDescription = toner.tonerDescription;
		this.tonerInsertDate = new Timestamp( new Date().getTime());
		// For thin-agent devices, the insert date comes from the level reading rather than the
		// current time. This only happens when a level is given.
		if (device.extServiceTypes == AgentService.service_THINAGENT && level != null) {
			this.tonerInsertDate = level.tonerLevelDate;
		}
		this.updateTimestamp();
	}
	
	public void setChanged(NetworkDevice device, Toner toner, TonerLevel level, PrintCounter counterRemove, String agentId) {

		
		// A suppressed counter on the toner takes precedence over counterRemove. counterRemove is
		// used only when suppression is off or no suppressed counter exists.
		if(toner.isChangeSupressed && toner.supressedCounter!=null) {
			this.changeCounterId = toner.supressedCounter.counterId;
			this.changeLifecount = toner.supressedCounter.lifeCount;
			
			this.changeTotalCount = toner.supressedCounter.total;
			this.changeMonoCount = toner.supressedCounter.totalMono;
			this.changeColorCount = toner.supressedCounter.totalColor;
			
			// Example: insert 10000 and change 14500 give tonerLifecount 4500. If either value is
			// 0 or below, including the -99999 default, it stays at its previous value.
			if(this.insertLifecount > 0 && this.changeLifecount > 0) {
				this.tonerLifecount = this.changeLifecount - this.insertLifecount;
			}
		}
		else if(counterRemove != null) {
			this.changeCounterId = counterRemove.counterId;
			this.changeLifecount = counterRemove.lifeCount;
			
			this.changeTotalCount = counterRemove.total;
			this.changeMonoCount = counterRemove.totalMono;
			this.changeColorCount = counterRemove.totalColor;

			if(this.insertLifecount > 0 && this.changeLifecount > 0) {
				this.tonerLifecount = this.changeLifecount - this.insertLifecount;
			}
		}
		

		// Level selection follows the same precedence as the counters: the suppressed level first,
		// then the passed level.
		if(toner.isChangeSupressed && toner.supressedLevel!=null) {
			this.changeLevel = toner.supressedLevel.tonerPercentLevel;
			this.changeLevelId = toner.supressedLevel.tonerLevelId;
		}
		else if (level != null) {
			this.changeLevel = level.tonerPercentLevel;
			this.changeLevelId = level.tonerLevelId;
		}
		
		// Coverage is computed only for colorant toners when both a removal counter and a level
		// exist. It runs after the change fields above are set, and this record is passed in.
		if(counterRemove != null && (level != null) && toner.isColorant) {
			toner.calcChangeCoverage(this, counterRemove);
		}
		this.tonerchangeDate = new Timestamp( new Date().getTime());
		// Thin-agent devices use the level's check date instead of the current time.
		if (device.extServiceTypes == AgentService.service_THINAGENT && level != null) {
			this.tonerchangeDate = level.tonerLevelCheckDate;
		}
		this.updateTimestamp();
		
		// The widget update runs last, after every change field and timestamp is set.
		WidgetBroker.setSupplyWidgetStatus0(agentId, device, toner);
	}
		

	public void updateTimestamp() {
		this.recordTimestamp = new Timestamp(new Date().getTime());
	}

	public void updateMaxTimestamp(Timestamp timestamp) {
		if(this.recordTimestamp.before(timestamp)) {
			this.recordTimestamp = timestamp;
		}
	}
	
	/**
	 * Records when it was sent, flags it as sent and restamps recordTimestamp, so needs-sync
	 * checks see it as newer.
	 */
	public void setSend() {
		this.tonerChangeSendDate = new Timestamp( new Date().getTime());
		this.tonerChangeSend = true;
		this.updateTimestamp();
	}
}
