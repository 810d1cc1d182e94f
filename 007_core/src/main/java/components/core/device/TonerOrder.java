package components.core.device;

import components.base.mapper.TimestampAdapter;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Entity for Toner Orders
 */
@XmlRootElement
@StoreMapper.Entity
@XmlType( propOrder = { "tonerId", "tonerOrderId", "orderRunId",
		"externalOrderId", "orderRemark", "deviceId",
		"deviceLifecount", "tonerLifecount", "counterId", "tonerLevelId",
		"tonerLevel", "supplyPartNo", "supplyPartDescription",
		"supplyPagesReach", "tonerOrderDate", "tonerOrderSendDate",
		"tonerOrderSend", "tonerOrderNotified", "tonerOrderNotifyDate",
		"recordTimestamp", "manualOrder", "packOrder", "orderCanceled",
		"orderCanceledDate", "tonerOrderPushed", "tonerOrderPushedDate",
		"packageSend", "packageSendDate", "packageNo", "trackingLink",
		"transportProvider", "tonerChanged",
		"tonerChangedDate", "tonerChangeId",

        "orderHandled", "orderRunDate", "erpHandled", "contractType", "estimatedDays", "tonerChangeSerialNo", "tonerOrderSerialNo",
        "deliveryState", "deliveryDate", "deliveryPerson"} )
public class TonerOrder implements Serializable {

	private static final long serialVersionUID = 1L;

	/* Toner Id */
	public String tonerId;

	/* Toner Order Id */
	public String tonerOrderId;

	/* Order Run Id */
    @ObjectPropertyChange
	public String orderRunId;

	@ObjectPropertyChange
	@XmlJavaTypeAdapter( TimestampAdapter.class )
	public Timestamp orderRunDate;

	/* External Order Id */
    @ObjectPropertyChange
	public String externalOrderId;

	/* Order Remark */
    @ObjectPropertyChange
	public String orderRemark;

	/* Device Id */
	public String deviceId;

	/* Life Count of device - Period or lifetime count */
	public long deviceLifecount = -99999;

	/* Life Count of toner - Period or lifetime count */
	public long tonerLifecount = -99999;

	/* Counter id - Period or lifetime count */
	public int counterId = 0;

	/* Toner Level Id */
	public int tonerLevelId = 0;

	/* Toner Level during order time */
	public int tonerLevel = 0;

	/* Supply Part No */
	public String supplyPartNo;

	/* Supply Part Description */
	public String supplyPartDescription;

	/* Supply Pages Reach of Supply */
	public int supplyPagesReach;

	/* Toner Order Date */
	@XmlJavaTypeAdapter( TimestampAdapter.class )
	public Timestamp tonerOrderDate;

	/* Date of sending toner order to supplier */
    @ObjectPropertyChange
	@XmlJavaTypeAdapter( TimestampAdapter.class )
	public Timestamp tonerOrderSendDate;

	/* Flag if sending was successful */
    @ObjectPropertyChange
	public boolean tonerOrderSend;

	/* Flag if notification was sent to user */
    @ObjectPropertyChange
	public boolean tonerOrderNotified;

	/* Date of sending email */
    @ObjectPropertyChange
	@XmlJavaTypeAdapter( TimestampAdapter.class )
	public Timestamp tonerOrderNotifyDate;

	/* Record Timestamp */
	@XmlJavaTypeAdapter( TimestampAdapter.class )
	public Timestamp recordTimestamp;

	/* manual order */
	public boolean manualOrder = false;

	/* pack order */
	public boolean packOrder = false;

	/* Flag if order has been canceled */
    @ObjectPropertyChange
    public boolean orderCanceled = false;

	/* Date canceled */
	@XmlJavaTypeAdapter( TimestampAdapter.class )
    @ObjectPropertyChange
	public Timestamp orderCanceledDate;

	/* Flag if order has been pushed */
    @ObjectPropertyChange
	public boolean tonerOrderPushed;

	/* Date pushed */
    @ObjectPropertyChange
	@XmlJavaTypeAdapter( TimestampAdapter.class )
	public Timestamp tonerOrderPushedDate;

	/* Flag if order has been handled */
	@ObjectPropertyChange
	public boolean orderHandled;

	/* Flag if order has been handled by ERP */
	@ObjectPropertyChange
	public boolean erpHandled;

	/* Flag if package has been sent to customer */
    @ObjectPropertyChange
	public boolean packageSend;

	/* Date package has been sent */
    @ObjectPropertyChange
	@XmlJavaTypeAdapter( TimestampAdapter.class )
	public Timestamp packageSendDate;

	/* Package number */
    @ObjectPropertyChange
	public String packageNo;

	/* Tracking number Link */
    @ObjectPropertyChange
	public String trackingLink;

	/* Transport Provider */
    @ObjectPropertyChange
	public String transportProvider;

	/* Flag if toner has been changed */
	public boolean tonerChanged;

	/* Date toner was changed */
	@XmlJavaTypeAdapter( TimestampAdapter.class )
	public Timestamp tonerChangedDate;

	/* Associated Id of history toner change */
	public int tonerChangeId;

    /* Serial No of installed new toner */
    public String tonerChangeSerialNo;

    /* Serial number of the toner the order was prepared for */
    public String tonerOrderSerialNo;

    /* Contract Type (copy from Network Device) */
    public int contractType = 0;

	/* Estimated days until change (copy from toner) */
	public int estimatedDays = -99998;

	/* Delivery State */
	@ObjectPropertyChange
	public String deliveryState;

	/* Delivery Date */
    @ObjectPropertyChange
	@XmlJavaTypeAdapter( TimestampAdapter.class )
	public Timestamp deliveryDate;

	/* Delivery Person */
    @ObjectPropertyChange
	public String deliveryPerson;

	/**
	 * Update the deviceId (if the order is replaced from another one (e.g.
	 * change from Serial Number to SysLocation)
	 * 
	 * @param deviceId
	 */
	public void updateDeviceId( String deviceId ) {
		this.deviceId = deviceId;
	}

	/**
	 * Update the tonerId (if the order is replaced from another one (e.g.
	 * change from Serial Number to SysLocation)
	 * 
	 * @param tonerId
	 */
	public void updateTonerId( String tonerId ) {
		this.tonerId = tonerId;
	}

    /**
     * If the orderRunId is set and equals the current one while the order
     * has not been sent yet, the update is blocked.
     * @param currentOrderRunId the id of the current order run
     * @return false if the order of the current run has not been sent yet
     */
    public boolean checkOrderSend(String currentOrderRunId) {
            // An order that was never assigned to a run is never blocked.
            if (StringUtils.isNullOrEmpty(orderRunId) )
                    return true;

            // A matching run blocks only while the order is unsent; once setSend has run, the same
            // run passes. A null currentOrderRunId never equals a set orderRunId, so it returns
            // true.
            if (orderRunId.equals( currentOrderRunId ) && !tonerOrderSend )
                    return false;
        
        return true;
    }
	/**
	 * Prepare the toner order - copy the necessary properties from toner, level
	 * and counter.
	 * 
	 * @param device
	 * @param toner
	 * @param level
	 * @param counter
	 * @return false if the order cannot be created from this toner
	 * @throws Exception 
	 */
	public boolean prepareTonerOrder( NetworkDevice device, Toner toner,
			TonerLevel level, PrintCounter counter ) throws Exception {

		// A toner without a part is still ordered; only a part whose orderSupply is false rejects
		// the order.
		SupplyPart part = toner.getPart();
		if (part != null) {
			// Returns before any field is written, so a rejected toner leaves this order exactly
			// as it was.
			if (!toner.getPart().orderSupply)
				return false;
		}

		// deviceId and tonerId are always overwritten from the given device and toner, so a
		// prepared order refers to them even if it was prepared before for others.
		this.deviceId = device.deviceId;
		this.tonerId = toner.tonerId;
        this.contractType = device.contractType;
		this.estimatedDays = toner.estimatedDays;

        // Without a counter, counterId and deviceLifecount keep their current values, which on a
        // new order are 0 and the -99999 sentinel.
        if (counter != null ) {
            this.counterId = counter.counterId;
            this.deviceLifecount = counter.lifeCount;
        }
        // Without a level, tonerLevel and tonerLevelId keep their current values, 0 on a new
        // order.
        if (level != null) {
            this.tonerLevel = level.tonerPercentLevel;
            this.tonerLevelId = level.tonerLevelId;
        }	

		// Without a part, supplyPartNo, supplyPartDescription and supplyPagesReach keep their
		// current values.
		if (part != null) {
			supplyPartNo = part.supplyPartNo;
			supplyPartDescription = part.supplyPartDescription;
			supplyPagesReach = part.supplyPagesReach;
		}

		tonerOrderDate = new Timestamp( new Date().getTime() );

		// Resetting the send state makes a prepared order unsent again, so checkOrderSend blocks
		// it for the run in orderRunId until setSend is called. orderRunId itself is not changed
		// here.
		tonerOrderSend = false;
		tonerOrderSendDate = null;

        tonerOrderSerialNo = toner.tonerSerialNo;

		// Runs last so recordTimestamp is not earlier than tonerOrderDate.
		updateTimestamp();
		return true;
	}

	/**
	 * Set the current timestamp to recordTimestamp
	 */
	public void updateTimestamp() {
		recordTimestamp = new Timestamp( new java.util.Date().getTime() );
	}

	/**
	 * Set the maximum of the current recordTimestamp and input timestamp to
	 * recordTimestamp
	 * 
	 * @param timestamp
	 */
	public void updateMaxTimestamp( Timestamp timestamp ) {
		// A null recordTimestamp takes the input as is; otherwise the later of the two is kept,
		// e.g. 10:05 stays when 10:00 is passed in.
		if (recordTimestamp == null || recordTimestamp.before( timestamp )) {
			recordTimestamp = timestamp;
		}
	}

	/**
	 * set Toner Change order send and update recordTimestamp
	 */
	public void setSend() {
		// Each of these setters stamps the event date, sets its flag and then refreshes
		// recordTimestamp, so recordTimestamp is never earlier than the event date.
		tonerOrderSendDate = new Timestamp( new Date().getTime() );
		tonerOrderSend = true;
		updateTimestamp();
	}

	/**
	 * set Toner Change order notified (email sent) and update recordTimestamp
	 */
	public void setNotified() {
		tonerOrderNotifyDate = new Timestamp( new Date().getTime() );
		tonerOrderNotified = true;
		updateTimestamp();
	}

	/**
	 * set Toner Change order pushed to external system and update
	 * recordTimestamp
	 */
	public void setPushed() {
		tonerOrderPushedDate = new Timestamp( new Date().getTime() );
		tonerOrderPushed = true;
		updateTimestamp();
	}

	// Reflection exceptions from BeanUtils.copyKnownProperties are passed on to the caller.
	public void copyTo( Object target ) throws IllegalAccessException, NoSuchFieldException {
		BeanUtils.copyKnownProperties( this, target, true );
	}

	/**
	 * build Changes List referred to this object compared to origOrder
	 * @param origOrder
	 * @return the changes list
	 */
	public ObjectChangesList buildChangesList( TonerOrder origOrder, String userId ) throws NoSuchFieldException, SecurityException, IllegalAccessException {
		// Changes are keyed by this order's tonerOrderId, not by the id of origOrder.
		return ObjectChangesList.buildChangesList( tonerOrderId, origOrder, this, userId );
	}

	/**
	 * sync the Changes List from origOrder and this
	 * 
	 * @param origOrder       - object to compute changes from
	 * @param origChangeList  - changes list of origOrder
	 * @param changedChangeList - changes list of this order
	 * @return the result of the property sync
	 * @throws InterruptedException 
	 */
	public boolean syncPropertyChanges( TonerOrder origOrder,
			ObjectChangesList origChangeList,
			ObjectChangesList changedChangeList)
					throws IllegalArgumentException, IllegalAccessException,
					NoSuchFieldException, InterruptedException {

		boolean changed = false;
		// The original's changes are looked up by origOrder.tonerOrderId and this order's by its
		// own tonerOrderId, both under "TonerOrder". The result is what the single sync call
		// reports.
		changed |= ObjectChangesList.syncPropertyChanges( origOrder,
				origChangeList.getMaxChanges( origOrder.tonerOrderId, "TonerOrder" ),
				this,
				changedChangeList.getMaxChanges( tonerOrderId, "TonerOrder" ));

		return changed;
	}
	
	@Override
	public String toString() {
		return "TonerOrder [tonerId=" + tonerId + ", tonerOrderId="
				+ tonerOrderId + ", orderRunId=" + orderRunId
				+ ", externalOrderId=" + externalOrderId + ", orderRemark="
				+ orderRemark + ", deviceId=" + deviceId
				+ ", deviceLifecount=" + deviceLifecount + ", tonerLifecount="
				+ tonerLifecount + ", counterId=" + counterId
				+ ", tonerLevelId=" + tonerLevelId + ", tonerLevel="
				+ tonerLevel + ", supplyPartNo=" + supplyPartNo
				+ ", supplyPartDescription=" + supplyPartDescription
				+ ", supplyPagesReach=" + supplyPagesReach + ", tonerOrderDate="
				+ tonerOrderDate + ", tonerOrderSendDate=" + tonerOrderSendDate
				+ ", tonerOrderSend=" + tonerOrderSend + ", tonerOrderNotified="
				+ tonerOrderNotified + ", tonerOrderNotifyDate="
				+ tonerOrderNotifyDate + ", recordTimestamp=" + recordTimestamp
				+ ", manualOrder=" + manualOrder + ", packOrder=" + packOrder
				+ ", orderCanceled=" + orderCanceled + ", orderCanceledDate="
				+ orderCanceledDate + ", tonerOrderPushed=" + tonerOrderPushed
				+ ", tonerOrderPushedDate=" + tonerOrderPushedDate
				+ ", packageSend=" + packageSend + ", packageSendDate="
				+ packageSendDate + ", packageNo=" + packageNo
				+ ", trackingLink=" + trackingLink + ", transportProvider="
				+ transportProvider + ", tonerChanged=" + tonerChanged
				+ ", tonerChangedDate=" + tonerChangedDate + ", tonerChangeId="
				+ tonerChangeId + "]";
	}
	
}
