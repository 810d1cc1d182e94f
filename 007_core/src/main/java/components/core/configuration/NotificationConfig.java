/*
 * Holds the settings for notifications, reports and supplies ordering: on/off switches, renderer
 * codes, recipient group ids, toner threshold ids, tray limits and six TaskIntervalConfig
 * schedules. The constructor fills in defaults and, on a non-server site, seeds three system
 * default toner thresholds. updateConfig later re-adds two of those thresholds when they are
 * missing and moves the two public legacy hour fields into the supplies order schedule.
 * buildChangesList compares this object with an earlier copy to build an ObjectChangesList.
 * syncPropertyChanges uses two such lists, keyed by the same names, to merge the earlier copy with
 * this one; every getter and setter is synchronized on the instance.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.base.utils.StringUtils;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;
import components.common.tplRenderer.RenderType;
import components.core.contacts.RecipientGroups;
import components.core.device.TonerThresholdValue;
import components.core.device.list.TonerThresholdList;
import components.core.manager.AgentManager;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The Class NotificationConfig.
 */
@SuppressWarnings("UnusedDeclaration")
@XmlRootElement
public class NotificationConfig extends LockedConfig {

    /**
     * Returns the constant 1 as this class's version through the LockedConfig override; the value
     * is fixed in code and is not read from stored data.
     */
    @Override
    protected int currentVersion() {
        return 1;
    }

    /**
     * Legacy ordering hour, public and without the ObjectPropertyChange mark. updateConfig copies
     * a nonzero value into suppliesOrderIntervalConfig and then resets it to 0, so 0 means there
     * is nothing left to migrate.
     */
    public int suppliesOrderingHour = 0;
    /**
     * Second legacy hour. updateConfig reads it only while suppliesOrderingHour is nonzero, and
     * uses it only when it is above 0.
     */
    public int suppliesOrderingHour2 = 0;

    @ObjectPropertyChange
    private boolean useHtmlMails = true;

    @ObjectPropertyChange
    private boolean keepNotifications = true;

    @ObjectPropertyChange
    private boolean keepAttachments = true;

    /**
     * Defaults to 180 and is stored as given; setKeepNotificationsDays does no range check, so
     * zero or negative values are kept unchanged.
     */
    @ObjectPropertyChange
    private int keepNotificationsDays = 180;

    @ObjectPropertyChange
    private int notificationTransportType = 0;

    @ObjectPropertyChange
    private boolean doCounterClearing = false;

    /**
     * Renderers are stored as the int code of a RenderType rather than the enum itself. All five
     * renderer fields (clearing, counter, contingent, supplies, alerts) start at the csv code.
     */
    @ObjectPropertyChange
    private int clearingRenderer = RenderType.csv.getValue();

    /**
     * Schedule fields carry no ObjectPropertyChange mark. buildChangesList and syncPropertyChanges
     * instead handle each of the six schedules explicitly under its field name.
     */
    private TaskIntervalConfig counterClearingIntervalConfig;

    /**
     * Recipient groups are kept as the decimal string of a RecipientGroups value, built with
     * String.valueOf, so callers compare and store them as text, not as ints.
     */
    @ObjectPropertyChange
    private String counterClearingRecipientGroupId = String.valueOf(RecipientGroups.suppliers.getValue());

    @ObjectPropertyChange
    private boolean doCounterNotification = true;

    @ObjectPropertyChange
    private int counterRenderer = RenderType.csv.getValue();

    private TaskIntervalConfig counterNotificationIntervalConfig;

    @ObjectPropertyChange
    private String counterNotificationRecipientGroupId = String.valueOf(RecipientGroups.suppliers.getValue());

    @ObjectPropertyChange
    private boolean doContingentNotification = false;

    private TaskIntervalConfig contingentNotificationIntervalConfig;

    private TaskIntervalConfig contingentPeriodConfig;

    @ObjectPropertyChange
    private String contingentNotificationRecipientGroupId = String.valueOf(RecipientGroups.suppliersManagers.getValue());

    @ObjectPropertyChange
    private boolean doContingentClearingNotification = false;

    @ObjectPropertyChange
    private int contingentRenderer = RenderType.csv.getValue();

    @ObjectPropertyChange
    private String contingentClearingNotificationRecipientGroupId = String.valueOf(RecipientGroups.suppliersManagers.getValue());

    @ObjectPropertyChange
    private boolean doContingentWarning = false;

    @ObjectPropertyChange
    private String contingentWarningRecipientGroupId = String.valueOf(RecipientGroups.suppliersManagers.getValue());

    @ObjectPropertyChange
    private boolean doSuppliesNotification = false;

    @ObjectPropertyChange
    private boolean doSuppliesNotificationOnlyLow = false;

    @ObjectPropertyChange
    private int suppliesRenderer = RenderType.csv.getValue();

    private TaskIntervalConfig suppliesNotificationIntervalConfig;

    @ObjectPropertyChange
    private String suppliesNotificationRecipientGroupId = String.valueOf(RecipientGroups.suppliers.getValue());

    @ObjectPropertyChange
    private boolean doSuppliesOrdering = true;

    @ObjectPropertyChange
    private boolean doSuppliesPackOrdering = false;

    @ObjectPropertyChange
    private boolean incSuppliesDefaultGoup = false;

    @ObjectPropertyChange
    private boolean incSuppliesLabels = false;

    private TaskIntervalConfig suppliesOrderIntervalConfig;

    @ObjectPropertyChange
    private boolean doSuppliesOrderNotification = false;

    @ObjectPropertyChange
    private boolean doSuppliesChangeNotification = false;

    @ObjectPropertyChange
    private boolean doSuppliesChangeRequests = false;

    @ObjectPropertyChange
    private boolean doTicketNotification = true;

    @ObjectPropertyChange
    private boolean doUnknownSupplyTicketNotification = true;

    @ObjectPropertyChange
    private int alertsRenderer = RenderType.csv.getValue();

    /**
     * Threshold ids are strings compared with equals against TonerThresholdValue.thresholdId.
     * getDefaultThresholdValue looks up the entry whose id equals this field.
     */
    @ObjectPropertyChange
    private String tonerThresholdId = String.valueOf(-1);

    /**
     * "-3" is also the id that updateConfig looks for before it adds the system default pack order
     * threshold.
     */
    @ObjectPropertyChange
    private String tonerPackThresholdId = "-3";

    /**
     * "-2" is also the id that updateConfig looks for before it adds the system default request
     * threshold.
     */
    @ObjectPropertyChange
    private String tonerChangeThresholdId = "-2";

    @ObjectPropertyChange
    private boolean doTrayLevelNotification = false;

    @ObjectPropertyChange
    private String trayLevelNotificationRecipientGroupId = String.valueOf(RecipientGroups.managers.getValue());

    /**
     * Tray limits are plain ints that the setters store without range checks. The defaults are 10
     * for low, 0 for empty, 24 for the renotify hours and 80 for the min-level maximum.
     */
    @ObjectPropertyChange
    private int trayLowThreshold = 10;

    @ObjectPropertyChange
    private int trayEmptyThreshold = 0;

    @ObjectPropertyChange
    private int trayRenotifyAfterHours = 24;

    @ObjectPropertyChange
    private int trayNotifyMinLevelMax = 80;


    /**
     * JsonIgnore keeps this list out of JSON output. The list is still compared in
     * buildChangesList and merged in syncPropertyChanges. The constructor creates it, so it is
     * non-null unless a caller passes null to the setter.
     */
    @JsonIgnore
    private TonerThresholdList tonerThresholdValues;

    public NotificationConfig() {
        // The LockedConfig constructor runs before any default below is assigned.
        super();

        // The list is created before the site check so that it exists even when no system defaults
        // are added.
        tonerThresholdValues = new TonerThresholdList();

        // Five schedules start as (Month, 1, true). Each gets its own instance, so editing one
        // schedule through its getter does not affect the others.
        counterClearingIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Month, 1, true);
        counterNotificationIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Month, 1, true);
        suppliesNotificationIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Month, 1, true);
        contingentNotificationIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Month, 1, true);
        contingentPeriodConfig = new TaskIntervalConfig(IntervalUnitEnum.Month, 1, true);

        // The order schedule starts at Day, 1, true. It is then set to days on and hours off, and
        // hour 9 is passed to setHour with true. updateConfig may later overwrite this from the
        // legacy hour fields.
        suppliesOrderIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Day, 1, true);
        suppliesOrderIntervalConfig.setDays(true);
        suppliesOrderIntervalConfig.setHours(false);
        suppliesOrderIntervalConfig.setHour(9, true);

        // Only a non-server site gets the order, request and pack order system defaults; on a
        // server site the threshold list starts empty.
        if (!AgentManager.getInstance().isServerSite()) {
            tonerThresholdValues.add(TonerThresholdValue.buildSystemDefaultOrder());
            tonerThresholdValues.add(TonerThresholdValue.buildSystemDefaultRequest());
            tonerThresholdValues.add(TonerThresholdValue.buildSystemDefaultPackOrder());
        }

    }

    /**
     * Returns true when any step changed the object, so the result tells the caller whether the
     * config differs from what was loaded. Both steps run on every call, and each one sets the
     * flag on its own.
     */
    @Override
    public boolean updateConfig() {
        boolean result = false;
        if (!AgentManager.getInstance().isServerSite()) {
            // Only ids "-2" and "-3" are checked, and only on a non-server site. The system
            // default order threshold added by the constructor is not re-added here if it is
            // missing.
            if (tonerThresholdValues.getById("-2") == null) {
                tonerThresholdValues.add(TonerThresholdValue.buildSystemDefaultRequest());
                result = true;
            }
            if (tonerThresholdValues.getById("-3") == null) {
                tonerThresholdValues.add(TonerThresholdValue.buildSystemDefaultPackOrder());
                result = true;
            }
        }

        // migrate the legacy ordering hours into the order interval config
        if (suppliesOrderingHour != 0) {
            // Worked example: suppliesOrderingHour 7 with suppliesOrderingHour2 15 turns hours
            // off, passes 7 to setHour, sets intervalUnit to Hour's value and then passes 15 to
            // setHour. With suppliesOrderingHour2 at 0, intervalUnit keeps its current value and
            // only 7 is set.
            suppliesOrderIntervalConfig.setHours(false);
            suppliesOrderIntervalConfig.setHour(suppliesOrderingHour, true);
            // suppliesOrderingHour2 is read only inside this block, so it has no effect while
            // suppliesOrderingHour is 0. A value of 0 or below leaves the unit as it was.
            if (suppliesOrderingHour2 > 0) {
                suppliesOrderIntervalConfig.intervalUnit = IntervalUnitEnum.Hour.getValue();
                suppliesOrderIntervalConfig.setHour(suppliesOrderingHour2, true);
            }

            // Resetting both fields makes the migration happen once. Without the reset, every
            // updateConfig call would rewrite the schedule again and report a change.
            suppliesOrderingHour = 0;
            suppliesOrderingHour2 = 0;

            result = true;
        }
        return result;
    }

    /**
     * Gets the do counter clearing.
     *
     * @return the do counter clearing
     */
    public synchronized boolean isDoCounterClearing() {
        return doCounterClearing;
    }

    public synchronized int getNotificationTransportType() {
        return notificationTransportType;
    }

    public synchronized void setNotificationTransportType(int notificationTransportType) {
        this.notificationTransportType = notificationTransportType;
    }

    /**
     * Sets the do counter clearing.
     *
     * @param doCounterClearing the new do counter clearing
     */
    public synchronized void setDoCounterClearing(boolean doCounterClearing) {
        this.doCounterClearing = doCounterClearing;
    }

    /**
     * Gets the counter clearing interval config.
     *
     * @return the counter clearing interval config
     */
    public synchronized TaskIntervalConfig getCounterClearingIntervalConfig() {
        // Returns the stored instance, not a copy. As with the other schedule getters, a caller
        // that edits the returned object changes this config directly.
        return counterClearingIntervalConfig;
    }

    /**
     * Sets the counter clearing interval config.
     *
     * @param counterClearingIntervalConfig the new counter clearing interval config
     */
    public synchronized void setCounterClearingIntervalConfig(TaskIntervalConfig counterClearingIntervalConfig) {
        this.counterClearingIntervalConfig = counterClearingIntervalConfig;
    }

    /**
     * Gets the do counter notification.
     *
     * @return the do counter notification
     */
    public synchronized boolean isDoCounterNotification() {
        return doCounterNotification;
    }

    /**
     * Sets the do counter notification.
     *
     * @param doCounterNotification the new do counter notification
     */
    public synchronized void setDoCounterNotification(boolean doCounterNotification) {
        this.doCounterNotification = doCounterNotification;
    }

    /**
     * Gets the counter notification interval config.
     *
     * @return the counter notification interval config
     */
    public synchronized TaskIntervalConfig getCounterNotificationIntervalConfig() {
        return counterNotificationIntervalConfig;
    }

    /**
     * Sets the counter notification interval config.
     *
     * @param counterNotificationIntervalConfig the new counter notification interval config
     */
    public synchronized void setCounterNotificationIntervalConfig(TaskIntervalConfig counterNotificationIntervalConfig) {
        this.counterNotificationIntervalConfig = counterNotificationIntervalConfig;
    }

    /**
     * Gets the do supplies ordering.
     *
     * @return the do supplies ordering
     */
    public synchronized boolean isDoSuppliesOrdering() {
        return doSuppliesOrdering;
    }

    /**
     * Sets the do supplies ordering.
     *
     * @param doSuppliesOrdering the new do supplies ordering
     */
    public synchronized void setDoSuppliesOrdering(boolean doSuppliesOrdering) {
        this.doSuppliesOrdering = doSuppliesOrdering;
    }

    /**
     * Gets the do supplies pack ordering.
     *
     * @return the do supplies pack ordering
     */
    public synchronized boolean isDoSuppliesPackOrdering() {
        return doSuppliesPackOrdering;
    }

    /**
     * Sets the do supplies pack ordering.
     *
     * @param doSuppliesPackOrdering the new do supplies pack ordering
     */
    public synchronized void setDoSuppliesPackOrdering(boolean doSuppliesPackOrdering) {
        this.doSuppliesPackOrdering = doSuppliesPackOrdering;
    }

    /**
     * Gets the inc supplies default goup.
     *
     * @return the inc supplies default goup
     */
    public synchronized boolean isIncSuppliesDefaultGoup() {
        return incSuppliesDefaultGoup;
    }

    /**
     * Sets the inc supplies default goup.
     *
     * @param incSuppliesDefaultGoup the new inc supplies default goup
     */
    public synchronized void setIncSuppliesDefaultGoup(boolean incSuppliesDefaultGoup) {
        this.incSuppliesDefaultGoup = incSuppliesDefaultGoup;
    }

    /**
     * Gets the inc supplies labels.
     *
     * @return the inc supplies labels
     */
    public synchronized boolean isIncSuppliesLabels() {
        return incSuppliesLabels;
    }

    /**
     * Sets the inc supplies labels.
     *
     * @param incSuppliesLabels the new inc supplies labels
     */
    public synchronized void setIncSuppliesLabels(boolean incSuppliesLabels) {
        this.incSuppliesLabels = incSuppliesLabels;
    }

    /**
     * Gets the do supplies notification.
     *
     * @return the do supplies notification
     */
    public synchronized boolean isDoSuppliesNotification() {
        return doSuppliesNotification;
    }

    /**
     * Sets the do supplies notification.
     *
     * @param doSuppliesNotification the new do supplies notification
     */
    public synchronized void setDoSuppliesNotification(boolean doSuppliesNotification) {
        this.doSuppliesNotification = doSuppliesNotification;
    }

    /**
     * Gets the do supplies change notification.
     *
     * @return the do supplies change notification
     */
    public synchronized boolean isDoSuppliesChangeNotification() {
        return doSuppliesChangeNotification;
    }

    /**
     * Sets the do supplies change notification.
     *
     * @param doSuppliesChangeNotification the new do supplies change notification
     */
    public synchronized void setDoSuppliesChangeNotification(boolean doSuppliesChangeNotification) {
        this.doSuppliesChangeNotification = doSuppliesChangeNotification;
    }

    /**
     * Gets the supplies notification interval config.
     *
     * @return the supplies notification interval config
     */
    public synchronized TaskIntervalConfig getSuppliesNotificationIntervalConfig() {
        return suppliesNotificationIntervalConfig;
    }

    /**
     * Sets the supplies notification interval config.
     *
     * @param suppliesNotificationIntervalConfig the new supplies notification interval config
     */
    public synchronized void setSuppliesNotificationIntervalConfig(TaskIntervalConfig suppliesNotificationIntervalConfig) {
        this.suppliesNotificationIntervalConfig = suppliesNotificationIntervalConfig;
    }

    /**
     * Gets the toner threshold id.
     *
     * @return the toner threshold id
     */
    public synchronized String getTonerThresholdId() {
        return tonerThresholdId;
    }

    /**
     * Sets the toner threshold id.
     *
     * @param tonerThresholdId the new toner threshold id
     */
    public synchronized void setTonerThresholdId(String tonerThresholdId) {
        this.tonerThresholdId = tonerThresholdId;
    }

    /**
     * Gets the toner threshold values.
     *
     * @return the toner threshold values
     */
    public synchronized TonerThresholdList getTonerThresholdValues() {
        // Returns the live list; entries added or removed through it show up in the lookups,
        // buildChangesList and syncPropertyChanges.
        return tonerThresholdValues;
    }

    /**
     * Sets the toner threshold values.
     *
     * @param tonerThresholdValues the new toner threshold values
     */
    public synchronized void setTonerThresholdValues(TonerThresholdList tonerThresholdValues) {
        // Replaces the list reference as given. On a non-server site, the next updateConfig call
        // re-adds the "-2" and "-3" defaults if the new list lacks them.
        this.tonerThresholdValues = tonerThresholdValues;
    }

    /**
     * Linear search that returns the first entry whose thresholdId equals id, or null when none
     * matches. A null id matches nothing, because the entry's id is the receiver of equals.
     */
    public synchronized TonerThresholdValue getTonerThresholdValue(String id) {

        for (TonerThresholdValue t : tonerThresholdValues) {
            if (t.thresholdId.equals(id))
                return t;
        }
        return null;
    }

    /**
     * Same search keyed by tonerThresholdId. With the default "-1" it returns the entry carrying
     * id "-1", or null if the list holds no such entry.
     */
    public synchronized TonerThresholdValue getDefaultThresholdValue()
    {
        for (TonerThresholdValue t : tonerThresholdValues)
        {
            if (t.thresholdId.equals(tonerThresholdId))
                return t;
        }
        return null;
    }

    /**
     * Gets the use html mails.
     *
     * @return the use html mails
     */
    public synchronized boolean isUseHtmlMails() {
        return useHtmlMails;
    }

    /**
     * Sets the use html mails.
     *
     * @param useHtmlMails the new use html mails
     */
    public synchronized void setUseHtmlMails(boolean useHtmlMails) {
        this.useHtmlMails = useHtmlMails;
    }

    public synchronized boolean isDoContingentNotification() {
        return doContingentNotification;
    }

    public synchronized void setDoContingentNotification(boolean doContingentNotification) {
        this.doContingentNotification = doContingentNotification;
    }

    public synchronized String getCounterClearingRecipientGroupId() {
        return counterClearingRecipientGroupId;
    }

    public synchronized void setCounterClearingRecipientGroupId(String counterClearingRecipientGroupId) {
        this.counterClearingRecipientGroupId = counterClearingRecipientGroupId;
    }

    public synchronized String getCounterNotificationRecipientGroupId() {
        return counterNotificationRecipientGroupId;
    }

    public synchronized void setCounterNotificationRecipientGroupId(String counterNotificationRecipientGroupId) {
        this.counterNotificationRecipientGroupId = counterNotificationRecipientGroupId;
    }

    public synchronized TaskIntervalConfig getContingentNotificationIntervalConfig() {
        return contingentNotificationIntervalConfig;
    }

    public synchronized void setContingentNotificationIntervalConfig(TaskIntervalConfig contingentNotificationIntervalConfig) {
        this.contingentNotificationIntervalConfig = contingentNotificationIntervalConfig;
    }

    public synchronized TaskIntervalConfig getContingentPeriodConfig() {
        return contingentPeriodConfig;
    }

    public synchronized void setContingentPeriodConfig(TaskIntervalConfig contingentPeriodConfig) {
        this.contingentPeriodConfig = contingentPeriodConfig;
    }

    public synchronized String getContingentNotificationRecipientGroupId() {
        return contingentNotificationRecipientGroupId;
    }

    public synchronized void setContingentNotificationRecipientGroupId(String contingentNotificationRecipientGroupId) {
        this.contingentNotificationRecipientGroupId = contingentNotificationRecipientGroupId;
    }

    public synchronized boolean isDoContingentWarning() {
        return doContingentWarning;
    }

    public synchronized void setDoContingentWarning(boolean doContingentWarning) {
        this.doContingentWarning = doContingentWarning;
    }

    public synchronized String getContingentWarningRecipientGroupId() {
        return contingentWarningRecipientGroupId;
    }

    public synchronized void setContingentWarningRecipientGroupId(String contingentWarningRecipientGroupId) {
        this.contingentWarningRecipientGroupId = contingentWarningRecipientGroupId;
    }

    public synchronized String getSuppliesNotificationRecipientGroupId() {
        return suppliesNotificationRecipientGroupId;
    }

    public synchronized void setSuppliesNotificationRecipientGroupId(String suppliesNotificationRecipientGroupId) {
        this.suppliesNotificationRecipientGroupId = suppliesNotificationRecipientGroupId;
    }

    public synchronized boolean isKeepAttachments() {
        return keepAttachments;
    }

    public synchronized void setKeepAttachments(boolean keepAttachements) {
        this.keepAttachments = keepAttachements;
    }

    public synchronized boolean isKeepNotifications() {
        return keepNotifications;
    }

    public synchronized void setKeepNotifications(boolean keepNotifications) {
        this.keepNotifications = keepNotifications;
    }

    public synchronized int getKeepNotificationsDays() {
        return keepNotificationsDays;
    }

    public synchronized void setKeepNotificationsDays(int keepNotificationsDays) {
        this.keepNotificationsDays = keepNotificationsDays;
    }

    public synchronized boolean isDoSuppliesChangeRequests() {
        return doSuppliesChangeRequests;
    }

    public synchronized void setDoSuppliesChangeRequests(boolean doSuppliesChangeRequests) {
        this.doSuppliesChangeRequests = doSuppliesChangeRequests;
    }

    public synchronized boolean isDoSuppliesOrderNotification() {
        return doSuppliesOrderNotification;
    }

    public synchronized void setDoSuppliesOrderNotification(boolean doSuppliesOrderNotification) {
        this.doSuppliesOrderNotification = doSuppliesOrderNotification;
    }

    public synchronized boolean isDoTicketNotification() {
        return doTicketNotification;
    }

    public synchronized void setDoTicketNotification(boolean doTicketNotification) {
        this.doTicketNotification = doTicketNotification;
    }

    public synchronized boolean isDoUnknownSupplyTicketNotification() {
        return doUnknownSupplyTicketNotification;
    }

    public synchronized void setDoUnknownSupplyTicketNotification(boolean doUnknownSupplyTicketNotification) {
        this.doUnknownSupplyTicketNotification = doUnknownSupplyTicketNotification;
    }

    public synchronized int getAlertsRenderer() {
        return alertsRenderer;
    }

    public synchronized void setAlertsRenderer(int alertsRenderer) {
        this.alertsRenderer = alertsRenderer;
    }

    public synchronized String getTonerChangeThresholdId() {
        return tonerChangeThresholdId;
    }

    public synchronized void setTonerChangeThresholdId(String tonerChangeThresholdId) {
        this.tonerChangeThresholdId = tonerChangeThresholdId;
    }

    public synchronized boolean isDoContingentClearingNotification() {
        return doContingentClearingNotification;
    }

    public synchronized void setDoContingentClearingNotification(boolean doContingentClearingNotification) {
        this.doContingentClearingNotification = doContingentClearingNotification;
    }

    public synchronized String getContingentClearingNotificationRecipientGroupId() {
        return contingentClearingNotificationRecipientGroupId;
    }

    public synchronized void setContingentClearingNotificationRecipientGroupId(String contingentClearingNotificationRecipientGroupId) {
        this.contingentClearingNotificationRecipientGroupId = contingentClearingNotificationRecipientGroupId;
    }

    public synchronized int getCounterRenderer() {
        return counterRenderer;
    }

    public synchronized void setCounterRenderer(int counterRenderer) {
        this.counterRenderer = counterRenderer;
    }

    public synchronized int getContingentRenderer() {
        return contingentRenderer;
    }

    public synchronized void setContingentRenderer(int contingentRenderer) {
        this.contingentRenderer = contingentRenderer;
    }

    public synchronized int getSuppliesRenderer() {
        return suppliesRenderer;
    }

    public synchronized void setSuppliesRenderer(int suppliesRenderer) {
        this.suppliesRenderer = suppliesRenderer;
    }

    public synchronized int getClearingRenderer() {
        return clearingRenderer;
    }

    public synchronized void setClearingRenderer(int clearingRenderer) {
        this.clearingRenderer = clearingRenderer;
    }

    /**
     * This is the schedule that updateConfig rewrites from the legacy hour fields, so values set
     * here can be replaced while those fields are nonzero.
     */
    public synchronized TaskIntervalConfig getSuppliesOrderIntervalConfig() {
        return suppliesOrderIntervalConfig;
    }

    public synchronized void setSuppliesOrderIntervalConfig(TaskIntervalConfig suppliesOrderIntervalConfig) {
        this.suppliesOrderIntervalConfig = suppliesOrderIntervalConfig;
    }

    public synchronized String getTonerPackThresholdId() {
        return tonerPackThresholdId;
    }

    public synchronized void setTonerPackThresholdId(String tonerPackThresholdId) {
        this.tonerPackThresholdId = tonerPackThresholdId;
    }

    public synchronized boolean isDoSuppliesNotificationOnlyLow() {
        return doSuppliesNotificationOnlyLow;
    }

    public synchronized void setDoSuppliesNotificationOnlyLow(boolean doSuppliesNotificationOnlyLow) {
        this.doSuppliesNotificationOnlyLow = doSuppliesNotificationOnlyLow;
    }

    public synchronized boolean isDoTrayLevelNotification() {
        return doTrayLevelNotification;
    }

    public synchronized void setDoTrayLevelNotification(boolean doTrayLevelNotification) {
        this.doTrayLevelNotification = doTrayLevelNotification;
    }

    public synchronized String getTrayLevelNotificationRecipientGroupId() {
        return trayLevelNotificationRecipientGroupId;
    }

    public synchronized void setTrayLevelNotificationRecipientGroupId(String trayLevelNotificationRecipientGroupId) {
        this.trayLevelNotificationRecipientGroupId = trayLevelNotificationRecipientGroupId;
    }

    public synchronized int getTrayLowThreshold() {
        return trayLowThreshold;
    }

    /**
     * Stores the value as given, with no check against trayEmptyThreshold or
     * trayNotifyMinLevelMax.
     */
    public synchronized void setTrayLowThreshold(int trayLowThreshold) {
        this.trayLowThreshold = trayLowThreshold;
    }

    public synchronized int getTrayEmptyThreshold() {
        return trayEmptyThreshold;
    }

    public synchronized void setTrayEmptyThreshold(int trayEmptyThreshold) {
        this.trayEmptyThreshold = trayEmptyThreshold;
    }

    public synchronized int getTrayRenotifyAfterHours() {
        return trayRenotifyAfterHours;
    }

    public synchronized void setTrayRenotifyAfterHours(int trayRenotifyAfterHours) {
        this.trayRenotifyAfterHours = trayRenotifyAfterHours;
    }

    public synchronized int getTrayNotifyMinLevelMax() {
        return trayNotifyMinLevelMax;
    }

    public synchronized void setTrayNotifyMinLevelMax(int trayNotifyMinLevelMax) {
        this.trayNotifyMinLevelMax = trayNotifyMinLevelMax;
    }

    /**
     * Compares origConfig, the earlier state, with this object and returns the combined change
     * list; userId is passed to the field and schedule comparisons. The checked reflection-style
     * exceptions come from the ObjectChangesList helpers and are passed to the caller unchanged.
     */
    public ObjectChangesList buildChangesList(NotificationConfig origConfig, String userId) throws NoSuchFieldException, SecurityException, IllegalAccessException {
        // The first call gets null as its list argument, and its result becomes the list that
        // every later call in this method receives to append to.
        ObjectChangesList changes = ObjectChangesList.buildChangesList(null, origConfig, this, userId);

        // Schedules are compared one by one under their field names. syncPropertyChanges asks
        // getMaxChanges for these same strings, so a name changed in one method must be changed in
        // the other.
        ObjectChangesList.buildChangesList(changes, "counterClearingIntervalConfig", null,
                origConfig.getCounterClearingIntervalConfig(), this.getCounterClearingIntervalConfig(), userId);

        ObjectChangesList.buildChangesList(changes, "counterNotificationIntervalConfig", null,
                origConfig.getCounterNotificationIntervalConfig(), this.getCounterNotificationIntervalConfig(), userId);

        ObjectChangesList.buildChangesList(changes, "contingentNotificationIntervalConfig", null,
                origConfig.getContingentNotificationIntervalConfig(), this.getContingentNotificationIntervalConfig(), userId);

        ObjectChangesList.buildChangesList(changes, "contingentPeriodConfig", null,
                origConfig.getContingentPeriodConfig(), this.getContingentPeriodConfig(), userId);

        ObjectChangesList.buildChangesList(changes, "suppliesNotificationIntervalConfig", null,
                origConfig.getSuppliesNotificationIntervalConfig(), this.getSuppliesNotificationIntervalConfig(), userId);

        ObjectChangesList.buildChangesList(changes, "suppliesOrderIntervalConfig", null,
                origConfig.getSuppliesOrderIntervalConfig(), this.getSuppliesOrderIntervalConfig(), userId);

        // Worked example: if origConfig holds ids -1, -2 and -3 and this list holds -1 and an
        // edited -2, then -1 and -2 are compared here and -3 gets a delete record in the loop
        // below. An id that exists only in this list gets no record from either loop.
        for (TonerThresholdValue t : tonerThresholdValues) {
            // Entries whose id StringUtils.isNullOrEmpty0 flags are skipped, because the id is
            // both the lookup key in origConfig and the name of the change record.
            if (StringUtils.isNullOrEmpty0(t.thresholdId))
                continue;

            // Uses origConfig's linear lookup by thresholdId, while the delete loop below uses
            // TonerThresholdList.getById on this list.
            TonerThresholdValue old = origConfig.getTonerThresholdValue(t.thresholdId);
            // Only entries present in both configs are compared, and each comparison passes null
            // where the other calls pass userId.
            if (old != null)
                ObjectChangesList.buildChangesList(changes, t.thresholdId, old, t, null);
        }

        // thresholds missing in this config are recorded as deleted
        for (TonerThresholdValue t : origConfig.tonerThresholdValues) {
            if (tonerThresholdValues.getById(t.thresholdId) == null) {
                // The delete record is built from the threshold id, the type name
                // "TonerThresholdValue" and the action "delete", with the remaining constructor
                // arguments null.
                ObjectChange objectChange = new ObjectChange(t.thresholdId, null, "TonerThresholdValue", "delete", null);
                changes.add(objectChange);
            }
        }

        return changes;
    }

    /**
     * Merges origConfig and this object using two change lists. For each part, it takes what
     * getMaxChanges returns for one key from origChangeList and from changedChangeList, and hands
     * both objects with those results to ObjectChangesList.syncPropertyChanges.
     */
    public NotificationConfig syncPropertyChanges(NotificationConfig origConfig, ObjectChangesList origChangeList, ObjectChangesList changedChangeList) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
        // Top-level fields are fetched from both lists under the key "NotificationConfig"; the
        // schedules below use their field names as keys.
        ObjectChangesList.syncPropertyChanges(origConfig, origChangeList.getMaxChanges(null, "NotificationConfig"), this, changedChangeList.getMaxChanges(null, "NotificationConfig"));

        // The six schedule merges use the same field-name strings as buildChangesList and work on
        // the live schedule instances returned by the getters.
        ObjectChangesList.syncPropertyChanges(origConfig.getCounterClearingIntervalConfig(),
                origChangeList.getMaxChanges(null, "counterClearingIntervalConfig"),
                this.getCounterClearingIntervalConfig(),
                changedChangeList.getMaxChanges(null, "counterClearingIntervalConfig"));

        ObjectChangesList.syncPropertyChanges(origConfig.getCounterNotificationIntervalConfig(),
                origChangeList.getMaxChanges(null, "counterNotificationIntervalConfig"),
                this.getCounterNotificationIntervalConfig(),
                changedChangeList.getMaxChanges(null, "counterNotificationIntervalConfig"));

        ObjectChangesList.syncPropertyChanges(origConfig.getContingentNotificationIntervalConfig(),
                origChangeList.getMaxChanges(null, "contingentNotificationIntervalConfig"),
                this.getContingentNotificationIntervalConfig(),
                changedChangeList.getMaxChanges(null, "contingentNotificationIntervalConfig"));

        ObjectChangesList.syncPropertyChanges(origConfig.getContingentPeriodConfig(),
                origChangeList.getMaxChanges(null, "contingentPeriodConfig"),
                this.getContingentPeriodConfig(),
                changedChangeList.getMaxChanges(null, "contingentPeriodConfig"));

        ObjectChangesList.syncPropertyChanges(origConfig.getSuppliesNotificationIntervalConfig(),
                origChangeList.getMaxChanges(null, "suppliesNotificationIntervalConfig"),
                this.getSuppliesNotificationIntervalConfig(),
                changedChangeList.getMaxChanges(null, "suppliesNotificationIntervalConfig"));

        ObjectChangesList.syncPropertyChanges(origConfig.getSuppliesOrderIntervalConfig(),
                origChangeList.getMaxChanges(null, "suppliesOrderIntervalConfig"),
                this.getSuppliesOrderIntervalConfig(),
                changedChangeList.getMaxChanges(null, "suppliesOrderIntervalConfig"));

        // The threshold merge is called on origConfig's list, with this object's list as the
        // argument, and receives the full change lists rather than results filtered by
        // getMaxChanges.
        origConfig.getTonerThresholdValues().Sync(this.getTonerThresholdValues(), origChangeList, changedChangeList);

        // Returns this object itself, while the threshold Sync above is invoked on origConfig's
        // list.
        return this;
    }

}
