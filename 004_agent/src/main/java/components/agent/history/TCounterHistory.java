/*
 * Extends the period counter summary with fifty numbered counters, each reduced to a non-negative
 * difference between a start and an end snapshot. buildCounterSum first repeats the parent's
 * steps: identity copy, inherited merge, end date and averages. It then passes the result to
 * buildTCounterSum, which fills tc1 to tc50 through calculateCounterPair and stamps
 * recordTimestamp. buildTCounterSum can also be called on its own with a null sum to get only the
 * numbered differences on a fresh object.
 */
package components.agent.history;

import java.sql.Timestamp;
import java.util.Date;

public class TCounterHistory extends CounterHistory {

    private static final long serialVersionUID = 1L;

    /**
     * Each numbered counter starts at -99999. calculateCounterPair returns that same value when
     * either side is negative, so an unset input stays marked in the summary.
     */
    public long tc1 = -99999;
    public long tc2 = -99999;
    public long tc3 = -99999;
    public long tc4 = -99999;
    public long tc5 = -99999;
    public long tc6 = -99999;
    public long tc7 = -99999;
    public long tc8 = -99999;
    public long tc9 = -99999;

    public long tc10 = -99999;
    public long tc11 = -99999;
    public long tc12 = -99999;
    public long tc13 = -99999;
    public long tc14 = -99999;
    public long tc15 = -99999;
    public long tc16 = -99999;
    public long tc17 = -99999;
    public long tc18 = -99999;
    public long tc19 = -99999;

    public long tc20 = -99999;
    public long tc21 = -99999;
    public long tc22 = -99999;
    public long tc23 = -99999;
    public long tc24 = -99999;
    public long tc25 = -99999;
    public long tc26 = -99999;
    public long tc27 = -99999;
    public long tc28 = -99999;
    public long tc29 = -99999;

    public long tc30 = -99999;
    public long tc31 = -99999;
    public long tc32 = -99999;
    public long tc33 = -99999;
    public long tc34 = -99999;
    public long tc35 = -99999;
    public long tc36 = -99999;
    public long tc37 = -99999;
    public long tc38 = -99999;
    public long tc39 = -99999;

    public long tc40 = -99999;
    public long tc41 = -99999;
    public long tc42 = -99999;
    public long tc43 = -99999;
    public long tc44 = -99999;
    public long tc45 = -99999;
    public long tc46 = -99999;
    public long tc47 = -99999;
    public long tc48 = -99999;
    public long tc49 = -99999;
    public long tc50 = -99999;

    /**
     * Repeats the parent's field copy instead of calling CounterHistory.buildCounterSum, because
     * that method creates a plain CounterHistory and the numbered fields need a TCounterHistory
     * instance.
     */
    public static TCounterHistory buildCounterSum(TCounterHistory start, TCounterHistory end) {
        TCounterHistory sum = new TCounterHistory();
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

        // The cast assumes the inherited overload hands back the TCounterHistory passed as its
        // third argument.
        sum = (TCounterHistory) buildCounterSum(start, end, sum);
        sum.counterEndDate = end.getCounterEndDate();
        sum.buildCounterAvarage();

        // The numbered counters are filled last, after the averages, on the same sum object that
        // is then returned.
        return TCounterHistory.buildTCounterSum(start, end, sum);
    }

    /**
     * Computes the change in one counter over the period. Start 1000 and end 1250 give 250. Start
     * 1250 and end 1000 give 0, because a drop is clamped. Start -99999 with any end gives -99999.
     */
    private static long calculateCounterPair(long start, long end) {
        if (end >= 0 && start >= 0) {
            long res = end - start;
            return res >= 0 ? res : 0;
        } else {
            return -99999;
        }
    }

    public static TCounterHistory buildTCounterSum(TCounterHistory start, TCounterHistory end, TCounterHistory sum) {
        // When sum is null a fresh object is created, and its inherited and descriptive fields
        // keep their defaults.
        if (sum == null) {
            sum = new TCounterHistory();;
        }

        // If either snapshot is null, no counter is computed and recordTimestamp stays unset, so
        // the caller gets sum back as it was.
        if (end != null && start != null) {

            sum.tc1 = calculateCounterPair(start.tc1, end.tc1);
            sum.tc2 = calculateCounterPair(start.tc2, end.tc2);
            sum.tc3 = calculateCounterPair(start.tc3, end.tc3);
            sum.tc4 = calculateCounterPair(start.tc4, end.tc4);
            sum.tc5 = calculateCounterPair(start.tc5, end.tc5);
            sum.tc6 = calculateCounterPair(start.tc6, end.tc6);
            sum.tc7 = calculateCounterPair(start.tc7, end.tc7);
            sum.tc8 = calculateCounterPair(start.tc8, end.tc8);
            sum.tc9 = calculateCounterPair(start.tc9, end.tc9);

            sum.tc10 = calculateCounterPair(start.tc10, end.tc10);
            sum.tc11 = calculateCounterPair(start.tc11, end.tc11);
            sum.tc12 = calculateCounterPair(start.tc12, end.tc12);
            sum.tc13 = calculateCounterPair(start.tc13, end.tc13);
            sum.tc14 = calculateCounterPair(start.tc14, end.tc14);
            sum.tc15 = calculateCounterPair(start.tc15, end.tc15);
            sum.tc16 = calculateCounterPair(start.tc16, end.tc16);
            sum.tc17 = calculateCounterPair(start.tc17, end.tc17);
            sum.tc18 = calculateCounterPair(start.tc18, end.tc18);
            sum.tc19 = calculateCounterPair(start.tc19, end.tc19);

            sum.tc20 = calculateCounterPair(start.tc20, end.tc20);
            sum.tc21 = calculateCounterPair(start.tc21, end.tc21);
            sum.tc22 = calculateCounterPair(start.tc22, end.tc22);
            sum.tc23 = calculateCounterPair(start.tc23, end.tc23);
            sum.tc24 = calculateCounterPair(start.tc24, end.tc24);
            sum.tc25 = calculateCounterPair(start.tc25, end.tc25);
            sum.tc26 = calculateCounterPair(start.tc26, end.tc26);
            sum.tc27 = calculateCounterPair(start.tc27, end.tc27);
            sum.tc28 = calculateCounterPair(start.tc28, end.tc28);
            sum.tc29 = calculateCounterPair(start.tc29, end.tc29);

            sum.tc30 = calculateCounterPair(start.tc30, end.tc30);
            sum.tc31 = calculateCounterPair(start.tc31, end.tc31);
            sum.tc32 = calculateCounterPair(start.tc32, end.tc32);
            sum.tc33 = calculateCounterPair(start.tc33, end.tc33);
            sum.tc34 = calculateCounterPair(start.tc34, end.tc34);
            sum.tc35 = calculateCounterPair(start.tc35, end.tc35);
            sum.tc36 = calculateCounterPair(start.tc36, end.tc36);
            sum.tc37 = calculateCounterPair(start.tc37, end.tc37);
            sum.tc38 = calculateCounterPair(start.tc38, end.tc38);
            sum.tc39 = calculateCounterPair(start.tc39, end.tc39);

            sum.tc40 = calculateCounterPair(start.tc40, end.tc40);
            sum.tc41 = calculateCounterPair(start.tc41, end.tc41);
            sum.tc42 = calculateCounterPair(start.tc42, end.tc42);
            sum.tc43 = calculateCounterPair(start.tc43, end.tc43);
            sum.tc44 = calculateCounterPair(start.tc44, end.tc44);
            sum.tc45 = calculateCounterPair(start.tc45, end.tc45);
            sum.tc46 = calculateCounterPair(start.tc46, end.tc46);
            sum.tc47 = calculateCounterPair(start.tc47, end.tc47);
            sum.tc48 = calculateCounterPair(start.tc48, end.tc48);
            sum.tc49 = calculateCounterPair(start.tc49, end.tc49);
            sum.tc50 = calculateCounterPair(start.tc50, end.tc50);

            // Records when this summary was computed, taken from the current clock rather than
            // from either snapshot.
            sum.recordTimestamp = new Timestamp(new Date().getTime());
        }
        return sum;
    }

}
