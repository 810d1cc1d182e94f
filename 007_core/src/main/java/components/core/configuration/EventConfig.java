/*
 * Holds settings for several kinds of events. Five on/off flags cover inconsistent, suppressed,
 * validation, not-accessible and device events. Two int levels go with the inconsistent and
 * suppressed kinds, and a day count goes with the not-accessible kind. Every accessor is
 * synchronized on the instance, so reads and writes from different threads take the same lock.
 * Changes against an earlier copy are listed and merged through ObjectChangesList under the key
 * EventConfig.
 */
package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.configuration.ConfigBase;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown=true)
public class EventConfig extends ConfigBase {
	
	/**
	 * Overrides the ConfigBase hook with a constant, so every instance reports version 0 whatever
	 * its field values.
	 */
	@Override
    protected int currentVersion() {
        return 0;
    }
    /**
     * Defaults differ per kind: inconsistent, validation and device events start off, while
     * suppressed and not-accessible events start on.
     */
    @ObjectPropertyChange
    private boolean inconsistentEvents = false;
	/**
	 * Starts at level 2; the setter stores any int without a range check, so out-of-range values
	 * are kept as given.
	 */
	@ObjectPropertyChange
	private int inconsistentEventsLevel = 2;
	@ObjectPropertyChange
	private boolean suppressedEvents = true;
	/**
	 * Same default of 2 and the same unchecked setter as the inconsistent level.
	 */
	@ObjectPropertyChange
	private int suppressedEventsLevel = 2;
	@ObjectPropertyChange
	private boolean validationEvents = false;
	@ObjectPropertyChange
	private boolean notAccessibleEvents = true;
	/**
	 * Starts at 14 days; zero or negative values pass through the setter unchanged.
	 */
	@ObjectPropertyChange
	private int notAccessibleDays = 14;
	@ObjectPropertyChange
	private boolean deviceEvents = false;

	/**
	 * @return the inconsistentEvents
	 */
	public synchronized boolean isInconsistentEvents() {
		return inconsistentEvents;
	}

	/**
	 * @param inconsistentEvents the inconsistentEvents to set
	 */
	public synchronized void setInconsistentEvents(boolean inconsistentEvents) {
		this.inconsistentEvents = inconsistentEvents;
	}

	/**
	 * @return the inconsistentEventsLevel
	 */
	public synchronized int getInconsistentEventsLevel() {
		return inconsistentEventsLevel;
	}

	/**
	 * @param inconsistentEventsLevel the inconsistentEventsLevel to set
	 */
	public synchronized void setInconsistentEventsLevel(int inconsistentEventsLevel) {
		this.inconsistentEventsLevel = inconsistentEventsLevel;
	}

	/**
	 * @return the suppressedEvents
	 */
	public synchronized boolean isSuppressedEvents() {
		return suppressedEvents;
	}

	/**
	 * @param suppressedEvents the suppressedEvents to set
	 */
	public synchronized void setSuppressedEvents(boolean suppressedEvents) {
		this.suppressedEvents = suppressedEvents;
	}

	/**
	 * @return the suppressedEventsLevel
	 */
	public synchronized int getSuppressedEventsLevel() {
		return suppressedEventsLevel;
	}

	/**
	 * @param suppressedEventsLevel the suppressedEventsLevel to set
	 */
	public synchronized void setSuppressedEventsLevel(int suppressedEventsLevel) {
		this.suppressedEventsLevel = suppressedEventsLevel;
	}

	/**
	 * @return the validationEvents
	 */
	public synchronized boolean isValidationEvents() {
		return validationEvents;
	}

	/**
	 * @param validationEvents the validationEvents to set
	 */
	public synchronized void setValidationEvents(boolean validationEvents) {
		this.validationEvents = validationEvents;
	}

	/**
	 * @return the notAccessibleEvents
	 */
	public synchronized boolean isNotAccessibleEvents() {
		return notAccessibleEvents;
	}

	/**
	 * @param notAccessibleEvents the notAccessibleEvents to set
	 */
	public synchronized void setNotAccessibleEvents(boolean notAccessibleEvents) {
		this.notAccessibleEvents = notAccessibleEvents;
	}

	/**
	 * @return the notAccessibleDays
	 */
	public synchronized int getNotAccessibleDays() {
		return notAccessibleDays;
	}

	/**
	 * @param notAccessibleDays the notAccessibleDays to set
	 */
	public synchronized void setNotAccessibleDays(int notAccessibleDays) {
		this.notAccessibleDays = notAccessibleDays;
	}

	/**
	 * @return the deviceEvents
	 */
	public synchronized boolean isDeviceEvents() {
		return deviceEvents;
	}

	/**
	 * @param deviceEvents the deviceEvents to set
	 */
	public synchronized void setDeviceEvents(boolean deviceEvents) {
		this.deviceEvents = deviceEvents;
	}

	/**
	 * The earlier copy goes first as the original and this instance as the changed side, with null
	 * as the first argument; nothing is stored on this object.
	 */
	public ObjectChangesList buildChangesList(EventConfig origConfig, String userId) throws NoSuchFieldException, SecurityException, IllegalAccessException {
		return ObjectChangesList.buildChangesList(null, origConfig, this, userId);
	}

	/**
	 * Takes the latest changes recorded under the literal key EventConfig from each list and hands
	 * them, with both objects, to ObjectChangesList. The key is a string, so renaming the class
	 * does not change it. Returns this so calls can be chained.
	 */
	public EventConfig syncPropertyChanges(EventConfig origConfig, ObjectChangesList origChangeList, ObjectChangesList changedChangeList) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
		ObjectChangesList.syncPropertyChanges(origConfig, origChangeList.getMaxChanges(null,"EventConfig"), this, changedChangeList.getMaxChanges(null,"EventConfig"));
		return this;
	}
}
