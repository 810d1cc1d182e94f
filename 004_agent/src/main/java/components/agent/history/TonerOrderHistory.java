/*
 * Flat record of one toner order for a device, carrying device identity, toner and supply details,
 * counter and toner-level readings, and order, shipping and toner-change status. Customer and
 * contact objects are kept out of XML and reach callers only through getters that fall back to
 * empty strings. The toner colour code is turned into a display name on the fly.
 */
package components.agent.history;

import components.base.mapper.TimestampAdapter;
import components.common.contacts.Contact;
import components.common.enums.TonerColors;
import components.common.mapper.StoreMapper;
import components.core.contacts.Customer;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
public class TonerOrderHistory {

    public String agentId;

    /**
     * Kept out of XML. getCustomerNo and getCustomerName read it, and a null customer makes them
     * return empty strings instead of throwing.
     */
    @XmlTransient
    public Customer customer;

    @XmlTransient
    public Contact contact;

    public String tonerId;
    public String tonerOrderId;
    public String orderRunId;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp orderRunDate;
    public String deviceId;
    public String name;
    public String hostName;
    public String ipAddress;
    public String manufacturer;
    public String model;
    public String location;
    public String group;
    public String servicePartner;
    public String serialNo;
    public String serviceId;
    public String inventoryNo;
    public String contractNo;
    public int contractType;
    public String contractTypeName;
    public String costCentre;

    // Customer
    public String getCustomerNo() {
        if (customer != null) {
            return customer.contactNo;
        }
        return "";
    }
    public String getCustomerName() {
        if (customer != null) {
            return customer.company;
        }
        return "";
    }
    /**
     * Returns the contact's group name, not a personal name, and an empty string when no contact
     * is set.
     */
    public String getContactName() {
        if (contact != null) {
            return contact.getGroupName();
        }
        return "";
    }
    // Toner
    public int tonerColor = TonerColors.unset.getValue();
    public String tonerDescription;
    public String supplyPartNo;
    public String supplyPartDescription;
    public int supplyPagesReach;
    /**
     * Computed from tonerColor on every call. tonerColor starts at the unset constant, so a record
     * without a colour passes that value to TonerColors.get.
     */
    @XmlElement(name = "tonerColorName")
    public String getTonerColorName() {
        return TonerColors.get(tonerColor).getDisplayValue();
    }
    // Counter
    public long deviceLifecount = -99999;
    /**
     * All counter readings and change values default to -99999 rather than 0.
     */
    public long total = -99999;
    public long totalMono = -99999;
    public long totalColor = -99999;
    public long changeLifecount = -99999;
    public long changeTotal = -99999;
    public long changeMono = -99999;
    public long changeColor = -99999;
    // toner level
    public int tonerLevel = -99999;
    public int insertTonerLevel = -99999;
    public int changeTonerLevel = -99999;
    // correction
    public int pageCoverage = -99999;
    /**
     * estimatedDays defaults to -99998, one above the other fields' -99999, and estimatedDate
     * stays null until it is assigned.
     */
    public int estimatedDays = -99998;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp estimatedDate = null;
    // toner order
    public boolean manualOrder;
    public boolean packOrder;
    public boolean orderCanceled = false;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp orderCanceledDate;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp tonerOrderDate;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp tonerOrderSendDate;

    // package
    public boolean packageSend;
    public boolean erpHandled;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp packageSendDate;
    public String packageNo;
    public String trackingLink;
    public String transportProvider;
    public String deliveryState;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp deliveryDate;
    public String deliveryPerson;

    // toner changed
    public boolean tonerChanged;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp tonerChangedDate;
    public int tonerChangeId;
    public String tonerChangeSerialNo;
    public String tonerOrderSerialNo;

    public String externalOrderId;
    public String orderRemark;

    /**
     * The record's own time stamp, serialized through TimestampAdapter like the other Timestamp
     * fields.
     */
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;

}
