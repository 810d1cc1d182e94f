/*
 * Keeps the alerts of one network device as a lock-guarded list and reconciles it with each
 * freshly read batch of alerts. updateAlerts is the central path. A polled batch first marks every
 * stored alert cleared, and each incoming alert then either revives its stored match or is
 * appended. Supply-level alerts are held open for a configured number of rounds before their
 * clearing sticks, then notification flags are recomputed, level alerts trigger SNMP rereads of
 * counters and supply levels, and the list is ordered by severity. The finder and filter methods
 * hold the inherited read lock while iterating and return either the first match, null, or a new
 * list bound to the same parent device that holds the same alert instances.
 */
package components.core.device.list;

import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.alerts.AlertFilterMethods;
import components.core.device.alerts.AlertHandlingEntry;
import components.core.device.alerts.AlertHandlingMethods;
import components.core.device.definition.CustomLevelAlert;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.AlertCodes;
import components.core.device.enums.AlertServerityLevels;
import components.core.device.enums.AlertTrainingLevels;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.snmp.SnmpCore;
import components.snmp.SnmpRequest;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Annotated as an XML root element so the list can be bound to XML; the element type and the read
 * and write locks come from the parent class.
 */
@XmlRootElement
public class DeviceAlertList extends BaseParentList<DeviceAlert> {

    /**
     * No-argument constructor as JAXB binding needs one; it leaves the parent device unset, so
     * filter methods on such a list build result lists with a null parent.
     */
    private DeviceAlertList(){
        super();
    }

    /**
     * Binds the list to its device; methods that need device data cast the parent back to
     * NetworkDevice.
     */
    public DeviceAlertList(NetworkDevice parent){
        super(parent);
    }

    /**
     * Builds a line of the codes of all alerts except those whose handling is ignore or storeHide.
     * Trimming removes only the trailing space, so codes 1101 and 1502 give "1101; 1502;", and an
     * empty or fully hidden list gives an empty string. No lock is taken while iterating.
     */
    public String getAlertCodesDesc(){
        String result = "";
        for (DeviceAlert al: this) {
            AlertHandlingMethods handling = AlertHandlingMethods.get(al.getHandlingMethod());
            switch(handling)
            {
                case ignore:
                case storeHide:
                    break;
                default:
                    result += al.alertCode + "; ";
                    break;
            }
        }
        return result.trim();
    }

    /**
     * Orders alerts by ascending alertId under the write lock, so no reader iterates mid-sort; the
     * comparator returns 0 only for equal ids.
     */
    public void sortById() throws InterruptedException {
        getWriteLock();
        try {
            Collections.sort(this, new Comparator<DeviceAlert>() {
                @Override
                public int compare(DeviceAlert o1, DeviceAlert o2) {
                    if (o1.alertId == o2.alertId)
                        return 0;
                    return o1.alertId < o2.alertId ? -1 : 1;
                }
            });
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Same ordering as sortById, but by ascending originId.
     */
    public void sortByOriginId() throws InterruptedException {
        getWriteLock();
        try {
            Collections.sort(this, new Comparator<DeviceAlert>() {
                @Override
                public int compare(DeviceAlert o1, DeviceAlert o2) {
                    if (o1.originId == o2.originId)
                        return 0;
                    return o1.originId < o2.originId ? -1 : 1;
                }
            });
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Counterpart of getAlertCodesDesc that joins each alert's descriptive text instead of its
     * code, with the same skipped handling methods and the same trailing separator.
     */
    public String getAlertTextsDesc(){
        String result = "";
        for (DeviceAlert al: this) {
            AlertHandlingMethods handling = AlertHandlingMethods.get(al.getHandlingMethod());
            switch(handling)
            {
                case ignore:
                case storeHide:
                    break;
                default:
                    result += al.alertCodeDesc() + "; ";
                    break;
            }
        }
        return result.trim();
    }

    /**
     * Collects the alerts that DeviceAlert classifies as empty-tray alerts into a new list for the
     * same device; the read lock is held only while scanning, and the returned list shares the
     * alert objects with this one.
     */
    public DeviceAlertList getEmptyTrayAlerts() throws InterruptedException {
        DeviceAlertList result = new DeviceAlertList((NetworkDevice)parent);
        this.getReadLock();
        try {
            for(DeviceAlert alert : this){
                if(DeviceAlert.isEmptyTrayAlert(alert)){
                    result.add(alert);
                }
            }
        } finally {
            this.releaseReadLock();
        }
        return result;
    }

    /**
     * Same pattern as getEmptyTrayAlerts, for low-tray alerts.
     */
    public DeviceAlertList getLowTrayAlerts() throws InterruptedException {
        DeviceAlertList result = new DeviceAlertList((NetworkDevice)parent);
        this.getReadLock();
        try {
            for(DeviceAlert alert : this){
                if(DeviceAlert.isLowTrayAlert(alert)){
                    result.add(alert);
                }
            }
        } finally {
            this.releaseReadLock();
        }
        return result;
    }


    /**
     * Whether a code counts as an empty supply-level alert is judged against the device
     * definition, so the same code may be selected for one definition and not for another.
     */
    public DeviceAlertList getEmptyLevelAlerts(DeviceDefinition definition) throws InterruptedException {
        DeviceAlertList result = new DeviceAlertList((NetworkDevice)parent);
        this.getReadLock();
        try {
            for(DeviceAlert alert : this){
                if(DeviceAlert.isEmptyLevelAlert(alert.alertCode, definition)){
                    result.add(alert);
                }
            }
        } finally {
            this.releaseReadLock();
        }
        return result;
    }

    /**
     * Low supply-level counterpart of getEmptyLevelAlerts, also judged per device definition.
     */
    public DeviceAlertList getLowLevelAlerts(DeviceDefinition definition) throws InterruptedException {
        DeviceAlertList result = new DeviceAlertList((NetworkDevice)parent);
        this.getReadLock();
        try {
            for(DeviceAlert alert : this){
                if(DeviceAlert.isLowLevelAlert(alert.alertCode, definition)){
                    result.add(alert);
                }
            }
        } finally {
            this.releaseReadLock();
        }
        return result;
    }

    /**
     * Selects the alerts whose resolved supply equals the given one; alerts that resolve to no
     * supply are never selected.
     */
    public DeviceAlertList getBySupply(Toner supply) throws InterruptedException {
        DeviceAlertList result = new DeviceAlertList((NetworkDevice)parent);
        this.getReadLock();
        try {
            for(DeviceAlert alert : this){
                Toner s = alert.getSupply();
                // The cast to Object makes the call bind to equals(Object), whatever overloads
                // Toner may declare.
                if(s != null && ((Object) s).equals(supply)){
                    result.add(alert);
                }
            }
        } finally {
            this.releaseReadLock();
        }
        return result;
    }


    /**
     * Union of the low and empty level filters: an alert is taken once, in list order, if either
     * test holds.
     */
    public DeviceAlertList getLevelAlerts(DeviceDefinition definition) throws InterruptedException {
        DeviceAlertList result = new DeviceAlertList((NetworkDevice)parent);
        this.getReadLock();
        try {
            for(DeviceAlert alert : this){
                if(DeviceAlert.isLowLevelAlert(alert.alertCode, definition) || DeviceAlert.isEmptyLevelAlert(alert.alertCode, definition)){
                    result.add(alert);
                }
            }
        } finally {
            this.releaseReadLock();
        }
        return result;
    }

    /**
     * Decides which supplies need a fresh level read because of level alerts and hands them to
     * updateCounterAndLevels. Nothing happens for a list without a device, or when the device id
     * is null or empty.
     */
    public void handleLevelAlerts(SnmpRequest request, DeviceDefinition definition, Logger log) throws InterruptedException{
        NetworkDevice device = (NetworkDevice)this.parent;
        if(device == null || StringUtils.isNullOrEmpty0(device.deviceId)){
            return;
        }
        // Betroffene Supplies sammeln; ein Alert ohne Supply erzwingt die Abfrage aller Supplies
        Map<String, Toner> suppliesToRequest = new TreeMap<>();
        // getLevelAlerts takes and releases its own read lock, so this loop runs over a detached
        // list.
        for(DeviceAlert alert : this.getLevelAlerts(definition)){
            // A polled alert is skipped when the device's regular update already reads both
            // counters and toner levels; trap alerts are always considered.
            if(!alert.alertByTrap && device.updateOptions.counters && device.updateOptions.tonerLevels){
                continue;
            }
            Toner supply = alert.getSupply();
            // An alert without a resolved supply replaces everything gathered so far with a single
            // null entry under key "0", which updateCounterAndLevels turns into a read of all
            // supplies; the loop stops there because that read covers the rest.
            if(supply == null){
                suppliesToRequest.clear();
                suppliesToRequest.put("0", null);
                break;
            }
            // Keying by tonerId removes duplicates, so two alerts on toner "2" cause one read; the
            // TreeMap hands the supplies over in ascending string order of their ids.
            if(!suppliesToRequest.containsKey(supply.tonerId)){
                suppliesToRequest.put(supply.tonerId, supply);
            }
        }
        // With no qualifying alert, no SNMP request is made.
        if(suppliesToRequest.size() > 0){
            updateCounterAndLevels(device, suppliesToRequest.values(), request, log);
        }
    }

    /**
     * Rereads print counters and supply levels through SnmpCore, but only the parts the device's
     * regular update options leave out. A null request does nothing, and any exception is passed
     * to AgentErrorHandler with the device, so a failed read does not propagate into updateAlerts.
     */
    private void updateCounterAndLevels(NetworkDevice device, Collection<Toner> supplies, SnmpRequest request, Logger log) {
        // A missing logger falls back to the SNMP log of the shared log handler.
        if (log == null) {
            log = LogHandler.getHandler(LogManager.logger).logSnmp;
        }
        try {
            if (request != null) {
                if (!device.updateOptions.counters) {
                    SnmpCore.getInstance().getDevicePrintCounters(device, request, false);
                }
                if (!device.updateOptions.tonerLevels) {
                    // Each non-null supply gets its own level read by tonerId; the null entry put
                    // in by handleLevelAlerts reads all supplies by passing a null id.
                    for (Toner supply : supplies) {
                        if (supply != null) {
                            if (device != null && log != null) {
                                log.info("Alert triggered supply level check for device: " + device.getDeviceLogShort() + " Supply: " + supply.tonerDescription);
                            }
                            SnmpCore.getInstance().getDeviceTonersLevels(device, request, supply.tonerId, false, false);
                        }else{
                            if (device != null && log != null) {
                                log.info("Alert triggered supply level check for device: " + device.getDeviceLogShort() + " Supply: all");
                            }
                            SnmpCore.getInstance().getDeviceTonersLevels(device, request, null, false, false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            AgentErrorHandler.handleException(log, e, device, true);
        }
    }

    /**
     * Recomputes notifyAlert for one open alert from its filter method and leaves cleared alerts
     * as they are. For store, storeHide and ignore, the handling entry decides: with createTicket
     * set, the alert's own checkNotify result is used. Otherwise a low-level alert, or an
     * empty-level alert that is already flagged, loses its flag when its severity or its training
     * level is not more relevant than the entry's ticket threshold. notify always sets the flag,
     * and any other filter method leaves it unchanged.
     */
    public void checkAlertNotification(DeviceAlert alert, DeviceDefinition definition){
        AlertFilterMethods handling = AlertFilterMethods.get(alert.getHandlingMethod());
        if (!alert.alertCleared) {
            switch (handling) {
                case storeHide:
                case store:
                case ignore:
                    AlertHandlingEntry entry = alert.getHandlingEntry();
                    if (entry != null) {
                        if (entry.createTicket) {
                            alert.notifyAlert = alert.checkNotify(entry);
                            alert.updateTimestamp();
                        } else {
                            // This branch can only clear notifyAlert, never set it, and an
                            // empty-level alert without the flag is not touched.
                            if (DeviceAlert.isLowLevelAlert(alert.alertCode, definition) || (DeviceAlert.isEmptyLevelAlert(alert.alertCode, definition) && alert.notifyAlert)) {
                                // The two threshold checks clear the flag independently, so
                                // failing either one is enough; each failure also refreshes the
                                // alert's timestamp.
                                if (!AlertServerityLevels.moreRelevant(alert.alertLevel, entry.ticketServerityLevel)) {
                                    alert.notifyAlert = false;
                                    alert.updateTimestamp();
                                }
                                if (!AlertTrainingLevels.moreRelevant(alert.alertTrainingLevel, entry.ticketTrainingLevel)) {
                                    alert.notifyAlert = false;
                                    alert.updateTimestamp();
                                }
                            }
                        }
                    }
                    break;
                case notify:
                    alert.notifyAlert = true;
                    alert.updateTimestamp();
                    break;
            }
        }
    }

    /**
     * Returns the first alert flagged for notification in current list order, or null; after
     * sortByLevel that is the most severe flagged alert, with ties going to the lowest code.
     */
    public DeviceAlert getFirstNotify() throws InterruptedException {
        this.getReadLock();
        try{
            for(DeviceAlert a : this){
                if(a.notifyAlert){
                    return a;
                }
            }
            return null;
        } finally {
            this.releaseReadLock();
        }
    }

    /**
     * Merges a freshly read batch into this list. A polled batch, with fromTrap false, starts by
     * marking every stored alert cleared, so an alert the device no longer reports stays cleared
     * after the merge; a trap batch only adds or revives alerts. A second pass then finalizes or
     * delays clearing, recomputes notifications for active devices, triggers level rereads and
     * sorts by severity.
     */
    public void updateAlerts(DeviceAlertList alerts, String agentId, SnmpRequest request, boolean fromTrap, DeviceDefinition definition, Logger log) throws InterruptedException {
        if (log == null) {
            log = LogHandler.getHandler(LogManager.logger).logSnmp;
        }
        if (!fromTrap) {
            this.getReadLock();
            try {
                for (DeviceAlert alert : this) {
                    alert.alertCleared = true;
                }
            } finally {
                this.releaseReadLock();
            }

        }
        try {
            NetworkDevice device = (NetworkDevice) this.parent;
            PrintCounter counter = null;
            // The device's highest print counter is read once and serves both as the life count of
            // new alerts and as the clear life count of cleared ones; without a print device both
            // stay untouched.
            if (device != null && device.printDevice != null) {
                counter = device.printDevice.counters.getMaxCounter();
            }

            for (DeviceAlert alert : alerts) {
                // Custom level alerts of the definition can move an alert to another supply group.
                // A match by code and group index is tried first, and a match by code and
                // description text is tried only if there is none. The group is rewritten only
                // when the configured supply index differs from the current one.
                if (definition != null && definition.customLevelAlerts != null) {
                    // Group fixieren, wenn spezifiziert
                    CustomLevelAlert cla = definition.getCustomLevelAlert(alert.alertCode, alert.alertGroupIndex);
                    if (cla != null) {
                        if (cla.deviceSupplyIndex != alert.alertGroupIndex) {
                            // Custom Level Alerts verwenden
                            alert.fixGroupIndex(cla.deviceSupplyIndex, 7, device);
                        }
                    } else {
                        // Custom Level Alerts über Text prüfen
                        cla = definition.getCustomLevelAlert(alert.alertCode, alert.alertDescription);
                        if (cla != null) {
                            if (cla.deviceSupplyIndex != alert.alertGroupIndex) {
                                // Custom Level Alerts verwenden
                                alert.fixGroupIndex(cla.deviceSupplyIndex, 7, device);
                            }
                        }
                    }
                }

                // A sub-agent stores every alert regardless of its handling method; only a main
                // agent lets the alert's handling method decide, and ignore drops the alert
                // without touching the list.
                AlertHandlingMethods handling = AlertHandlingMethods.store;
                if (!AgentManager.getInstance().isSubAgent()) {
                    handling = AlertHandlingMethods.get(alert.getHandlingMethod());
                }
                switch (handling) {
                    case ignore:
                        break;
                    default:
                        alert.getSupply();
                        DeviceAlert oldAlert = this.getByAlert(alert);
                        // A removal-of-binary-change entry clears the stored alert with the same
                        // alertIndex, if there is one, and is itself never added.
                        if (alert.alertCode == AlertCodes.alertRemovalOfBinaryChangeEntry.getValue()) {
                            oldAlert = this.getByAlertIndex(alert.alertIndex);
                            if (oldAlert != null) {
                                oldAlert.alertCleared = true;
                            }
                        } else {
                            // A known alert is revived, except that a private trap of type 2 from
                            // a Kyocera or Utax device clears it; the resulting state is copied to
                            // the incoming alert so both objects agree.
                            if (oldAlert != null) {
                                // bereits bekannt -> zurücksetzen

                                oldAlert.alertCleared = false;
                                if (alert.privateTrapType == 2 && device.isManufacturer("kyocera")) {
                                    // Bei Kyocera auch per Trap zurücksetzen
                                    oldAlert.alertCleared = true;
                                }
                                if (alert.privateTrapType == 2 && device.isManufacturer("utax")) {
                                    // Bei utax auch per Trap zurücksetzen
                                    oldAlert.alertCleared = true;
                                }

                                alert.alertCleared = oldAlert.alertCleared;

                            } else {

                                // Trap-Typ 2 bei Kyocera und Utax: Alert direkt als gelöscht markieren
                                if (alert.privateTrapType == 2 && device.isManufacturer("kyocera")) {
                                    // Bei Kyocera direkt zurücksetzen
                                    alert.alertCleared = true;
                                } else if (alert.privateTrapType == 2 && device.isManufacturer("utax")) {
                                    // Bei utax direkt zurücksetzen
                                    alert.alertCleared = true;
                                } else {

                                    // A new alert is appended under the write lock, unless it is
                                    // such a type 2 trap from Kyocera or Utax, which only marks
                                    // the incoming alert cleared.
                                    this.getWriteLock();
                                    try {
                                        if (counter != null) {
                                            alert.alertLifecount = counter.lifeCount;
                                        }
                                        // An alert whose real time is more than two hours old gets
                                        // the current time: one stamped three hours ago is
                                        // restamped now, while one stamped one hour ago keeps its
                                        // time.
                                        Calendar cal = Calendar.getInstance();
                                        cal.add(Calendar.HOUR, -2);

                                        if (alert.alertRealTime.before(cal.getTime())) {
                                            alert.alertRealTime = new Timestamp(new Date().getTime());
                                        }
                                        this.add(alert);
                                        if (device != null && log != null) {
                                            // A failure while building the log line is handled
                                            // locally, so the alert stays added.
                                            try {
                                                log.info("New Alert (" + alert.alertCode + "/" + alert.alertDescription + ") detected for device: " + device.getDeviceLogShort());
                                            } catch (Exception e) {
                                                AgentErrorHandler.handleException(e, device);
                                            }
                                        }

                                    } finally {
                                        this.releaseWriteLock();
                                    }
                                }

                            }
                        }
                        break;
                }

            }
            // Second pass over all stored alerts, including those just appended.
            for (DeviceAlert alert : this) {
                if (alert.alertCleared) {
                    // Codes from 1100 up to but not including 1200 have their clearing delayed.
                    // Each pass that finds one cleared with alertClearedCount below the configured
                    // rounds turns it back to open and increments the count. With rounds = 2, a
                    // newly cleared alert is kept twice (count 0 to 1, then 1 to 2) and is cleared
                    // on the third pass, when 2 >= 2. Waste codes use their own round setting.
                    if (alert.alertCode >= 1100 && alert.alertCode < 1200) {
                        // Supply Level Alerts erst nach der konfigurierten Anzahl Runden als gelöscht markieren
                        int rounds = ConfigManager.getCurrentConfig().getSnmpConfig().getKeepSupplyAlertRounds();
                        if (DeviceAlert.wasteSet.contains(AlertCodes.get(alert.alertCode))) {
                            rounds = ConfigManager.getCurrentConfig().getSnmpConfig().getKeepWasteAlertRounds();
                        }
                        // Finalizing the clearing stamps the cleared and record times, takes the
                        // clear life count from the max counter and resets the count.
                        if (alert.alertClearedCount >= rounds) {
                            if (counter != null) {
                                alert.clearLifecount = counter.lifeCount;
                            }

                            alert.alertClearedTime = new Timestamp(new Date().getTime());
                            alert.recordTimestamp = new Timestamp(new Date().getTime());
                            alert.alertClearedCount = 0;
                            if (device != null && log != null) {
                                log.info("Supply Level Alert (" + alert.alertCode + "/" + alert.alertDescription + ") changed to cleared for device: " + device.getDeviceLogShort());
                            }
                        } else {
                            alert.alertCleared = false;
                            alert.alertClearedCount++;
                            if (device != null && log != null) {
                                log.info("Supply Level Alert (" + alert.alertCode + "/" + alert.alertDescription + ") kept for device: " + device.getDeviceLogShort());
                            }
                        }
                    } else {
                        // Any other code is cleared at once, with the same stamps.
                        if (counter != null) {
                            alert.clearLifecount = counter.lifeCount;
                        }

                        alert.alertClearedTime = new Timestamp(new Date().getTime());
                        alert.recordTimestamp = new Timestamp(new Date().getTime());
                        alert.alertClearedCount = 0;
                        if (device != null && log != null) {
                            log.info("Alert (" + alert.alertCode + "/" + alert.alertDescription + ") changed to cleared for device: " + device.getDeviceLogShort());
                        }
                    }
                } else {
                    // An alert seen as open resets the count, so only consecutive cleared passes
                    // add up toward the round limit.
                    alert.alertClearedCount = 0;
                }
                // Notification flags are recomputed only for devices that are not inactive.
                if(!device.inactive){
                    checkAlertNotification(alert, definition);
                }
            }
            // Level rereads consider every level alert in the merged list, cleared or not, and run
            // only after the list is complete.
            handleLevelAlerts(request, definition, log);
        }
        finally
        {
        }
        // Sorting last leaves the most severe alerts at the front, which getFirstNotify relies on.
        sortByLevel();
    }

    /**
     * Linear search returning the first alert with the given code, or null; with duplicate codes
     * the earliest in current order wins.
     */
    public DeviceAlert getByCode(long alertCode) throws InterruptedException {
        this.getReadLock();
        try {
            for (DeviceAlert t : this) {
                if (t.alertCode == alertCode) {
                    return t;
                }
            }
            return null;
        }
        finally
    {
        this.releaseReadLock();
    }
    }

    /**
     * Looks up by alertIndex; updateAlerts uses it to find the alert that a removal entry refers
     * to.
     */
    public DeviceAlert getByAlertIndex(int alertIndex) throws InterruptedException {
        this.getReadLock();
        try {
            for (DeviceAlert t : this) {
                if (t.alertIndex == alertIndex) {
                    return t;
                }
            }
            return null;
        }
        finally
    {
        this.releaseReadLock();
    }
    }

    /**
     * Finds the stored alert equal to the given one, so a freshly read alert can be matched to its
     * stored instance; what counts as equal is decided by DeviceAlert.equals.
     */
    public DeviceAlert getByAlert(DeviceAlert alert) throws InterruptedException {
        this.getReadLock();
        try {
            for (DeviceAlert t : this) {
                if (t.equals(alert)) {
                    return t;
                }
            }
            return null;
        }
        finally
    {
        this.releaseReadLock();
    }
    }

    /**
     * Splits the list by cleared state: true returns the cleared alerts and false the open ones,
     * as a new list with the same parent.
     */
    public DeviceAlertList getCleared(boolean cleared) throws InterruptedException {
        final DeviceAlertList alertList = new DeviceAlertList((NetworkDevice) parent);
        this.getReadLock();
        try {
            for (DeviceAlert a : this) {
                if (a.alertCleared == cleared) {
                    alertList.add(a);
                }
            }
        } finally {
            this.releaseReadLock();
        }
        return alertList;
    }

    /**
     * Removes every cleared alert. The loop runs over a copy, so removing from this list during
     * iteration causes no ConcurrentModificationException; remove(Object) drops the first element
     * equal to each cleared alert.
     */
    public void cleanCleared() throws InterruptedException {
        final List<DeviceAlert> alertList = new ArrayList<DeviceAlert>(this);
        this.getWriteLock();
        try {
            for (DeviceAlert a : alertList) {
                if (a.alertCleared) {
                    this.remove(a);
                }
            }
        } finally {
            this.releaseWriteLock();
        }
    }

    /**
     * Requires both the code and the exact alertTime to match, so two alerts with the same code
     * but different times are found separately.
     */
    public DeviceAlert getByCodeAndTime(long alertCode, long timeStamp) throws InterruptedException {
        this.getReadLock();
        try {
            for (DeviceAlert t : this) {
                if (t.alertCode == alertCode && t.alertTime == timeStamp) {
                    return t;
                }
            }
            return null;
        } finally {
            this.releaseReadLock();
        }
    }

    /**
     * Lookup by alertId, returning the first match or null; sync uses it to decide between adding
     * and updating.
     */
    public DeviceAlert getById(int alertId) throws InterruptedException {
        this.getReadLock();
        try {
            for (DeviceAlert t : this) {
                if (t.alertId == alertId) {
                    return t;
                }
            }
            return null;
        } finally {
            this.releaseReadLock();
        }
    }



    /**
     * Lookup by originId, returning the first match or null.
     */
    public DeviceAlert getByOrigin(int originId) throws InterruptedException {
        this.getReadLock();
        try {
            for (DeviceAlert t : this) {
                if (t.originId == originId) {
                    return t;
                }
            }
            return null;
        } finally {
            this.releaseReadLock();
        }
    }

    /**
     * Collects the alerts at critical severity whose cleared state equals the argument;
     * getNonCriticalAlerts takes the complement by severity, so for the same argument the two
     * lists together hold every alert with that state.
     */
    public DeviceAlertList getCriticalAlerts(boolean cleared) throws InterruptedException {
        this.getReadLock();
        DeviceAlertList resultList = new DeviceAlertList((NetworkDevice)parent);
        try {
            for (DeviceAlert t : this) {
                if (t.alertLevel == AlertServerityLevels.critical.getValue() && t.alertCleared == cleared) {
                    resultList.add(t);
                }
            }
        } finally {
            this.releaseReadLock();
        }
        return resultList;
    }

    /**
     * Reports whether any open critical alert exists and stops at the first one; the result is
     * boxed.
     */
    public Boolean hasCriticalAlerts() throws InterruptedException {
        this.getReadLock();
        try {
            for (DeviceAlert alert : this) {
                if (alert.alertLevel == AlertServerityLevels.critical.getValue() && !alert.alertCleared) {
                    return true;
                }
            }
            return false;
        } finally {
            this.releaseReadLock();
        }
    }
    /**
     * Same early-exit scan, for open alerts that DeviceAlert classifies as door-open.
     */
    public Boolean hasDoorOpenAlerts() throws InterruptedException {
        this.getReadLock();
        try {
            for (DeviceAlert alert : this) {
                if (DeviceAlert.isDoorOpenAlert(alert) && !alert.alertCleared) {
                    return true;
                }
            }
            return false;
        } finally {
            this.releaseReadLock();
        }
    }

    /**
     * Non-critical counterpart of getCriticalAlerts: any severity other than critical qualifies.
     */
    public DeviceAlertList getNonCriticalAlerts(boolean cleared) throws InterruptedException {
        this.getReadLock();
        DeviceAlertList resultList = new DeviceAlertList((NetworkDevice)parent);
        try {
            for (DeviceAlert t : this) {
                if (t.alertLevel != AlertServerityLevels.critical.getValue() && t.alertCleared == cleared) {
                    resultList.add(t);
                }
            }
        } finally {
            this.releaseReadLock();
        }
        return resultList;
    }

    /**
     * Orders by descending severity sort id, then by ascending alertCode within a severity. An
     * alert whose level has sort id 3 comes before one with 1, and two alerts with equal sort id
     * and codes 1502 and 1101 end up as 1101, 1502.
     */
    public void sortByLevel() throws InterruptedException {
        this.getWriteLock();
        try {
            Collections.sort(this, new Comparator<DeviceAlert>() {
                @Override
                public int compare(DeviceAlert o1, DeviceAlert o2) {
                    int i1 = AlertServerityLevels.get(o1.alertLevel).getSortId();
                    int i2 = AlertServerityLevels.get(o2.alertLevel).getSortId();
                    if(i1 == i2) {
                        if (o1.alertCode == o2.alertCode)
                            return 0;
                        return o1.alertCode < o2.alertCode ? -1 : 1;
                    }
                    return i1 > i2 ? -1 : 1;
                }
            });
        }
        finally
        {
            this.releaseWriteLock();
        }
    }


    /**
     * Merges alerts received from another list by alertId. Unknown ids are added under a write
     * lock logged to the sync logger. Known ids copy the cleared and reported state and times from
     * the remote alert and pass its record timestamp to updateMaxTimestamp.
     */
    public void sync(DeviceAlertList remote) throws InterruptedException {
        for(DeviceAlert alert : remote){
            DeviceAlert local = getById(alert.alertId);
            if(local == null){
                this.getWriteLock(LogManager.logger.getLogSync());
                try{
                    // The remote alert object itself is added, not a copy, and its parent is
                    // reassigned to this list's device first.
                    alert.setParent(parent);
                    add(alert);
                }
                finally {
                    this.releaseWriteLock(LogManager.logger.getLogSync());
                }
            }
            else{
                // Alert Update
                local.alertCleared = alert.alertCleared;
                local.alertClearedTime = alert.alertClearedTime;
                local.alertReported = alert.alertReported;
                local.alertReportedTime = alert.alertReportedTime;
                local.updateMaxTimestamp(alert.recordTimestamp);
            }
        }
    }
}
