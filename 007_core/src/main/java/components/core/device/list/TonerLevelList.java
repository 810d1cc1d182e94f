/*
 * Keeps the current level reading of one toner and decides, in addTonerLevel, whether a new
 * reading replaces it. A reading is first normalised, with a -3 value reusing the last level, then
 * passed to the device's low and empty supply alerts and stamped with the latest print counters
 * before it is compared with the stored one. Unchanged readings and matching interpolated readings
 * only refresh the stored entry. Interpolated readings that follow a measured one are held for a
 * number of calls, implausible readings are dropped, and a suspected toner change is held until
 * more pages print. An accepted reading updates the toner's reach, warnings and change state and
 * becomes the list's only entry.
 */
package components.core.device.list;

import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.core.device.DeviceAlert;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.TrackingWarningFlags;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.snmp.injector.SnmpDataInjector;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TonerLevelList extends BaseParentList<TonerLevel> {

	/**
	 * Used twice: as the number of interpolated readings held after a measured one, and as the
	 * number of pages a suspected toner change must wait for.
	 */
	private final int changeWaitCount = 20;
	/**
	 * Static and never assigned in this class, so the toner-change hold below applies whether or
	 * not the data injector is enabled.
	 */
	private static boolean forceChangeWait = true;
	
	private TonerLevelList() {}
	
	public TonerLevelList(Toner parent) {
		super(parent);
	}
	
    /**
     * Adds a tonerLevel object to this list.
     *
     * @param level the toner level to add
     * @param deviceDefinition DeviceDefinition of the device
     * @param logger  Logger
     * @return int the status of the list
     *            -1 level is null
     *             0 device level added
     *             1 updated only the timestamp
     *             2 ignored level
     *             3 level held back on a possible toner change
     * @throws SQLException, InterruptedException
     */
	
	public int addTonerLevel(TonerLevel level, DeviceDefinition deviceDefinition, Logger logger) throws SQLException, InterruptedException {
		return addTonerLevel(level, false, deviceDefinition, logger);
	}

	/**
	 * Returns at the first status that applies. The toner's parent is cast to NetworkDevice, so
	 * this list must belong to a toner whose parent is a network device.
	 */
	public int addTonerLevel(TonerLevel level, boolean forceAccept, DeviceDefinition deviceDefinition, Logger logger) throws SQLException, InterruptedException {
		Logger log = LogHandler.getHandler(LogManager.logger).logSnmp;
		if (logger != null)
			log = logger;
		if (level == null)
			return -1;
		Toner toner = getToner();
		NetworkDevice device = (NetworkDevice)toner.parent;
		
		PrintCounter counter = null;

		// Cleared for each reading; it gates every low and empty check further down.
		toner.levelByAlert = false;

		// The stored reading before this one, also recorded as toner.lastLevel and passed to the
		// alert checks.
		TonerLevel last = this.getMaxLevel();
		toner.lastLevel = last;

		if (!toner.isWasteSupply()) {
			if (last != null) {
				final int correctedLevel = level.tonerLevel;
				// -3: keep the last known level
				if (correctedLevel == -3 && last.tonerLevel>0) {
					level.tonerLevel = last.tonerLevel;
					if (level.tonerMaxLevel <= 0) {
						level.tonerMaxLevel = last.tonerMaxLevel;
					}
					try {
						level.calcTonerLevel(deviceDefinition, toner);
					} catch (Exception ignore) {
						/* ignore */
					}
				}
			}
		}

		// set reset Level on first value
		if (toner.rlastLevel == null) {
			// On the very first call last can itself be null, in which case the next call enters
			// this branch again.
			toner.rlastLevel = last;

		// or set reset Level on changed value
		} else {
			if (last != null) {
				// A new percent makes the previous stored reading the reset reference; an
				// unchanged percent keeps the old reference and only carries over last's
				// changeInitiated.
				if (!last.equalsLevelPercent(level)) {
					toner.rlastLevel = last; 
				} else {
					// transfer reset between measurements
					toner.rlastLevel.changeInitiated = last.changeInitiated;
				}
			}
		}

		// Empty and low alerts from getCleared(true) are checked first, then low and empty alerts
		// from getCleared(false). An exception from one alert is logged, and the remaining alerts
		// still run.
		if (!RuntimeUtils.getInstance().ignoreAlertLevels && !AgentManager.getInstance().isSubAgent()) {
			// don't check by alerts in subagents
			DeviceAlertList empty = device.printDevice.alerts.getEmptyLevelAlerts(deviceDefinition);
			DeviceAlertList low = device.printDevice.alerts.getLowLevelAlerts(deviceDefinition);
			for (DeviceAlert alert : empty.getCleared(true)) {
				try {
					alert.checkSupplyLevel(device, toner, level, last, deviceDefinition, log);
				}
				catch (Exception e) {
					AgentErrorHandler.handleException(log, e, device, true);
				}
			}
			for (DeviceAlert alert : low.getCleared(true)) {
				try {
					alert.checkSupplyLevel(device, toner, level, last, deviceDefinition, log);
				}
				catch (Exception e) {
					AgentErrorHandler.handleException(log, e, device, true);
				}
			}
			for (DeviceAlert alert : low.getCleared(false)) {
				try {
					alert.checkSupplyLevel(device, toner, level, last, deviceDefinition, log);
				}
				catch (Exception e) {
					AgentErrorHandler.handleException(log, e, device, true);
				}
			}
			for (DeviceAlert alert : empty.getCleared(false)) {
				try {
					alert.checkSupplyLevel(device, toner, level, last, deviceDefinition, log);
				}
				catch (Exception e) {
					AgentErrorHandler.handleException(log, e, device, true);
				}
			}
		}

		// Bezug zu Druckvolumen setzen
		counter = device.printDevice.counters.getMaxCounter();
		// Without a counter the level keeps the counts it already had, and the plausibility step
		// below only runs when levelLifecount is above 0.
		if (counter != null) {
			level.levelLifecount = counter.lifeCount;
			level.levelMonocount = counter.totalMono;
			level.levelColorcount = counter.totalColor;
		}
		
		if (last != null) {

			// interpolated empty/full levels are forced to full
			if (!toner.levelByAlert && level.interpolated && 
					level.isCompleteEmptyOrFull(toner) && last.isCompleteEmptyOrFull(toner)) {
				level.setFullLevel(toner);
				if (device != null) {
					log.info("Forcing Supply full for interpolates empty SupplyLevel, device: " + device.getDeviceLogShort() + " interpolated Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
				}
			}
			
			// same percent level as the last measurement
			if (last.equalsLevelPercent(level)) {

				// Timestamp auf aktuellen Stand bringen
				last.updateTimestamp();

				// Last Value Increase Range anpassen
				toner.resetLastIncLevels(level);

				// A toner flagged invalid has its stored entry replaced outright by the new
				// reading; otherwise the stored entry stays and only takes the new check date.
				if (toner.isTonerLevelInvalid) {
					toner.isTonerLevelInvalid = false;
					getWriteLock();
					try {
						this.clear();
						this.add(level);
					}
					finally {
						releaseWriteLock();
					}
					toner.lastLevel = level;
				} else {
					last.tonerLevelCheckDate = level.tonerLevelCheckDate;
				}

				if (!toner.levelByAlert && !AgentManager.getInstance().isSubAgent()) {
					toner.checkTonerLevelLow(level, log);
					toner.checkTonerLevelEmpty(level, log);
				}

				// Aktuellen Coverage Wert berechnen
				toner.calcCurrentCoverage(counter, level);

				// recalculate the reach but keep the previous estimated days
				try {
					int oldDays = level.estimatedDays;
					toner.calculateEstimatedReach(level);
					level.estimatedDays = oldDays;
				}
				catch (final Exception e) {
					AgentErrorHandler.handleException(e, device);
				}
				
				if (!AgentManager.getInstance().isSubAgent()) {
					toner.checkTonerChanged(level, toner.lastLevel);
				}

				// gleicher Wert
				return 1;
				
			// both levels interpolated with the same percent level
			} else if (last.interpolated && level.interpolated && last.tonerPercentLevel == level.tonerPercentLevel) {

				  // Here the percent matches even though equalsLevelPercent did not, so the stored
				  // entry takes in the new raw level and check date instead of being replaced.
				  // Unlike the branch above, reach and toner change are not recalculated.
				  last.tonerLevelCheckDate = level.tonerLevelCheckDate;
				  last.tonerLevel = level.tonerLevel;
				  
				  last.updateTimestamp();
				  // Neuanfang ...
				  toner.resetLastIncLevels(level);
				  toner.isTonerLevelInvalid = false;
				  last.tonerLevelCheckDate = level.tonerLevelCheckDate;
				
				if (!toner.levelByAlert && !AgentManager.getInstance().isSubAgent()) {
					toner.checkTonerLevelLow(level, log);
					toner.checkTonerLevelEmpty(level, log);
				}

				// Aktuellen Coverage Wert berechnen
				toner.calcCurrentCoverage(counter, level);
				
				return 1;
			}
			// measured level followed by an interpolated one: wait before change detection
			if (!last.interpolated && level.interpolated) {
				// A negative threshold means no hold is running, so one starts at changeWaitCount.
				// Tracing from -99999: the first interpolated reading sets 20 and decrements it to
				// 19, the twentieth brings it to 0, and the twenty-first falls through to normal
				// processing. While the hold lasts, the stored measured reading only gets the new
				// check date and timestamp.
				if (toner.tonerChangeThreshold < 0) { // init
					toner.tonerChangeThreshold = changeWaitCount;
				}
				if (toner.tonerChangeThreshold > 0) {
					// wait some time before recognition
					toner.tonerChangeThreshold--;

					last.tonerLevelCheckDate = level.tonerLevelCheckDate;
					last.updateTimestamp();

					toner.isTonerLevelInvalid = false;
					
					// Aktuellen Coverage Wert berechnen
					toner.calcCurrentCoverage(counter, level);

					return 1;
				}
			} else {
				// Any other pairing resets the threshold, so the next switch from a measured to an
				// interpolated reading starts a fresh hold.
				toner.tonerChangeThreshold = -99999;
			}
			
			// Konsistenzchecks aktiv?
			if (ConfigManager.getCurrentConfig().getSnmpConfig().isCheckLevelPlausi() && !deviceDefinition.isNoLevelPlausi()) {
				// Only readings stamped with a lifecount take part, so without a counter value the
				// plausibility and hold steps are skipped.
				if (level.levelLifecount > 0) {
					boolean consistent=toner.checkTonerLevelConsistence(device, level, last, forceAccept, deviceDefinition, toner.isSerialCheckAvailable());
					
					if(!consistent) {
						return 2;
					}
					
					/* hold back a possible toner change until more pages were printed */

					if (!AgentManager.getInstance().isSubAgent()) {
						// While a suspected change is held, possibleChangeLifecount is the
						// lifecount the printer must reach. A suspected change at 1000 pages sets
						// 1020, a reading at 1010 returns 3, and a reading at 1020 or more passes
						// and resets it to 0. A reading that no longer meets the change conditions
						// also resets it.
						if(!SnmpDataInjector.injectorEnabled || forceChangeWait) {	//Holds always on release (if exists until changed)	
							if(toner.thisTonerChanged(level, last) && !forceAccept && !level.interpolated && !deviceDefinition.isNoChangeHold() && !toner.isSerialCheckAvailable()) {
								if(toner.possibleChangeLifecount==0) {
									toner.possibleChangeLifecount=level.levelLifecount+changeWaitCount;
									toner.isTonerChanged=false;
									return 3;
								} else {
									if(level.levelLifecount-toner.possibleChangeLifecount<0) {
										return 3;
									}
								}
							}
						}
						toner.possibleChangeLifecount=0;
					}
				}
			}
			// Net count of falling readings: plus one when the new level is below the stored one,
			// minus one otherwise, and never below 0.
			if (toner.tonerThreshold < 0) {
				toner.tonerThreshold = 0;
			}
			if (level.tonerLevel < last.tonerLevel) {
				toner.tonerThreshold++;
			} else {
				if (toner.tonerThreshold > 0)
					toner.tonerThreshold--;
			}
		}
		try {
			toner.calculateEstimatedReach(level);
		}
		catch (final Exception e) {
			AgentErrorHandler.handleException(e, device);
		}

		// Toner Alarme und Warning hier setzen
		if (!toner.levelByAlert && !AgentManager.getInstance().isSubAgent()) {
			toner.checkTonerLevelLow(level, log);
			toner.checkTonerLevelEmpty(level, log);
		}

		// Toner state changes run under the toner's own write lock, separate from the list lock
		// taken afterwards to store the reading.
		toner.getWriteLock(log);
		try {

			// Aktuellen Coverage Wert berechnen
			toner.calcCurrentCoverage(counter, level);

			toner.inconsistensCount = 0;
			
			if (last != null && !toner.isTonerLevelInvalid) {
				// last can still be referenced as toner.lastLevel or rlastLevel after the list is
				// replaced, so it takes the new level date as its check date unless the toner was
				// flagged invalid.
				last.tonerLevelCheckDate = level.tonerLevelDate;
				last.updateTimestamp();
			}

			// Reset Invalid State
			toner.isTonerLevelInvalid = false;
			
			// Neuanfang ...
			toner.lastIncLevelDecrease = null;
			toner.lastIncLevelIncrease = null;

			// clear the toner change suppressed warning
			device.trackingWarningFlags = device.trackingWarningFlags & ~TrackingWarningFlags.TonerChangeSupressed.getValue();

			if (!AgentManager.getInstance().isSubAgent()) {
				toner.checkTonerChanged(level, toner.lastLevel);
			}

		}
		finally {
			toner.releaseWriteLock(log);
		}
		
		// An accepted reading replaces the list's content, so after a 0 return the list holds just
		// this reading.
		getWriteLock();
		try {
			this.clear();
			this.add(level);
		}
		finally {
			releaseWriteLock();
		}

		return 0;
	}
		
	/**
	 * Delivers parent Toner object.
	 *
	 * @return          Toner object
	 */
	private Toner getToner() {
		return (Toner)this.parent;
	}	
	
	public TonerLevel getById(int tonerLevelId) throws InterruptedException {
		getReadLock();
		try {
			for (TonerLevel t : this) {
				if (t.tonerLevelId == tonerLevelId)
					return t;
			}
			return null;
		}
		finally {
			releaseReadLock();
		}
	}

	public TonerLevelList getByTonerId(String tonerId) throws InterruptedException {
		getReadLock();
		// The result has no parent and holds the same entry objects as this list; each entry's
		// tonerId is compared with equals.
		TonerLevelList result = new TonerLevelList(null);
		try {
			for (TonerLevel t : this) {
				if (t.tonerId.equals(tonerId))
					result.add(t);
			}
		}
		finally {
			releaseReadLock();
		}
		return result;
	}

	public TonerLevel getByOrigin(int originId) throws InterruptedException {
		getReadLock();
		try {
			for (TonerLevel t : this) {
				if (t.originId == originId)
					return t;
			}
			return null;
		}
		finally {
			releaseReadLock();
		}
	}

	/**
	 * Returns the entry chosen by getMaxLevel after removing it, or null when the list is empty;
	 * the lookup and the removal take the locks separately.
	 */
	public TonerLevel removeMaxLevel() throws InterruptedException {
		TonerLevel t = getMaxLevel();
		getWriteLock();
		try {
			if (t != null)
				this.remove(t);
		}
		finally {
			releaseWriteLock();
		}
		return t;
	}
	
	/**
	 * Same pick as getMaxId in the other lists: an id of 0 is taken whenever met and resets the
	 * running maximum, so a later positive id wins again.
	 */
	public TonerLevel getMaxLevel() throws InterruptedException {
		getReadLock();
		try {
			TonerLevel s = null;
			int maxId = 0;
			for (TonerLevel p : this) {
				if (p.tonerLevelId > maxId || p.tonerLevelId == 0) {
					maxId = p.tonerLevelId;
					s = p;
				}
			}
			if (s == null)
				return null;
			return s;
		}
		finally {
			releaseReadLock();
		}
	}

	public void sortById() throws InterruptedException {
		getWriteLock();
		try {
			Collections.sort(this, new Comparator<TonerLevel>() {
	            @Override
	            public int compare(final TonerLevel object1, final TonerLevel object2) {
	            	if (object1.tonerLevelId == object2.tonerLevelId)
	            		return 0;
	            	else
	            		return (object1.tonerLevelId < object2.tonerLevelId) ? -1 : 1; 
	            }
			});
		}
		finally {
			releaseWriteLock();
		}
	}

	/**
	 * Ascending by originId under the write lock; equal ids keep their relative order.
	 */
	public void sortByOriginId() throws InterruptedException {
		getWriteLock();
		try {
			Collections.sort(this, new Comparator<TonerLevel>() {
	            @Override
	            public int compare(final TonerLevel object1, final TonerLevel object2) {
	            	if (object1.originId == object2.originId)
	            		return 0;
	            	else
	            		return (object1.originId < object2.originId) ? -1 : 1; 
	            }
			});
		}
		finally {
			releaseWriteLock();
		}
	}

	/**
	 * Keeps only whichever of the two lists' newest readings has the higher id, with the remote
	 * one winning ties; an empty remote list leaves this list untouched.
	 */
	public void sync(TonerLevelList remote) throws InterruptedException {
		final TonerLevel r = remote.getMaxLevel();
		final TonerLevel l = this.getMaxLevel();
		if (r != null) {
			getWriteLock(LogManager.logger.getLogSync());
			try {
				this.clear();
				if (l != null) {
					if (r.tonerLevelId >= l.tonerLevelId)
						this.add(r);
					else
						this.add(l);
				}
				else {
					this.add(r);
				} 
			}
			finally {
				releaseWriteLock(LogManager.logger.getLogSync());
			}
		}
	}
	
}
