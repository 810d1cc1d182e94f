/*
 * Holds one printing device's counter snapshot with descriptive device fields, and turns a start
 * and an end snapshot into a summary of the period between them. buildCounterSum copies the
 * identity fields from the end snapshot and hands the counter merge to the inherited
 * three-argument overload. It then takes counterEndDate from the end snapshot and derives averages
 * from the inherited totals. The averaging reads both counterDate and counterEndDate, so it has to
 * run after the end date is set.
 */
package components.agent.history;

import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;
import components.core.device.PrintCounter;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
public class CounterHistory extends PrintCounter {

    private static final long serialVersionUID = 1L;

    public String name;
    public String hostName;
    public String ipAddress;
    public String manufacturer;
    public String model;
    public String location;
    public String group;
    public String serialNo;
    public String serviceId;
    public String inventoryNo;
    public String costCentre;

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp counterEndDate;

    /**
     * Both averages start at -99999 and keep that value unless buildCounterAvarage finds both
     * dates and a positive total.
     */
    public long totalMonoAvarage = -99999;
    public long totalColorAvarage = -99999;
    public long totalCounterMono = -99999;
    public long totalCounterColor = -99999;

    public static CounterHistory buildCounterSum(CounterHistory start, CounterHistory end) {
        CounterHistory sum = new CounterHistory();
        sum.deviceId = end.deviceId;
        sum.counterId = end.counterId;
        sum.ipAddress = end.ipAddress;
        sum.name = end.name;
        sum.hostName = end.hostName;
        sum.manufacturer = end.manufacturer;
        sum.model = end.model;
        sum.location = end.location;
        sum.group = end.group;
        sum.serialNo = end.serialNo;
        sum.serviceId = end.serviceId;
        sum.inventoryNo = end.inventoryNo;
        sum.costCentre = end.costCentre;
        sum = (CounterHistory) buildCounterSum(start, end, sum);
        sum.counterEndDate = end.getCounterEndDate();
        // This has to come after the counterEndDate assignment, because the average divides by the
        // span from counterDate to counterEndDate.
        sum.buildCounterAvarage();
        return sum;
    }

    public void buildCounterAvarage() {
        double days = 1;
        if (counterDate != null && counterEndDate != null) {
            // A span under one day or a reversed span becomes 1, so the divisor is never zero or
            // negative. For example, totalMono 600 over 20 days gives 600 / 20 * 30.416 = 912.48,
            // which is truncated to 912.
            days = daysDifference(counterEndDate, counterDate);
            if (days <= 0) {
                days = 1;
            }
            if (totalMono > 0) {
                totalMonoAvarage = (long) ((totalMono / days) * 30.416);
            }
            if (totalColor > 0) {
                totalColorAvarage = (long) ((totalColor / days) * 30.416);
            }
        }
    }

    protected int daysDifference(java.util.Date date1, java.util.Date date2) {
        int MILLI_TO_DAY = 24 * 3600 * 1000;
        // Gives whole days with the remainder dropped, so a 36-hour gap yields 1. The subtraction
        // is done in long before the cast to int.
        return (int) ((date1.getTime() - date2.getTime()) / MILLI_TO_DAY);
    }

    protected Timestamp getCounterEndDate() {
        if (counterDate != null) {
            Calendar counterDateC = Calendar.getInstance();
            counterDateC.setTime(counterDate);
            Calendar counterCheckDateC = Calendar.getInstance();
            counterCheckDateC.setTime(counterCheckDate);
            // Only the day-of-year number is compared. counterCheckDate is returned when it falls
            // on the same day number, and counterDate otherwise.
            if (counterDateC.get(Calendar.DAY_OF_YEAR) == counterCheckDateC.get(Calendar.DAY_OF_YEAR)) {
                return counterCheckDate;
            }
            return counterDate;
        }
        return null;
    }

}
