/*
 * Keeps a network device's print counter records in one list, guarded by the base list's read and
 * write locks, and derives running sums from each new readout. addMaxCounter drives the flow: it
 * first updates the period, total and contingent sums, whose start counters are created from the
 * first reading seen. It then keeps the newest ReadOut counter current, replacing it unless the
 * new values are equal. Lookups scan under the read lock, while sorts and changes take the write
 * lock. sync rebuilds the list from a remote list, keeping for each of seven types the counter
 * with the higher id.
 */
package components.core.device.list;

import components.base.log.LogManager;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.TCounterRow;
import components.core.device.enums.CounterTypes;
import components.core.error.AgentErrorHandler;

import java.util.Collections;
import java.util.Comparator;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB needs a no-argument constructor to build this root element when unmarshalling, and the
 * private constructor below provides one without a parent.
 */
@XmlRootElement
public class PrintCounterList extends BaseParentList<PrintCounter> {

  private PrintCounterList() {
    super();
  }

  /**
   * The parent is cast to NetworkDevice throughout, to read deviceId, the contract flag and the
   * printDevice whose lastCounter is kept up to date.
   */
  public PrintCounterList(NetworkDevice parent) {
    super(parent);
  }

  /**
   * Adds a PrintCounter if the values are NOT all equal to the existing max counter.
   * Also sets the last counter of the related print device.
   *
   * @param pc The new PrintCounter to be added
   * @return true = counter was added, false = counters were equal
   */
  public boolean addMaxCounter(PrintCounter pc) throws Exception {
    // A null counter changes nothing and reports false.
    if (pc != null) {
      // first update our sums and add them to our internal List!
      calculatePeriodSum(pc);
      calculateTotalSum(pc);
      // The sums are updated before the max ReadOut is replaced, so even an unchanged reading
      // refreshes them. The contingent step returns at once for a parent without a contract.
      calculateContingentSum(pc);
      // now get the current max counter from our internal List
      PrintCounter maxCounter = getMaxCounter();

      // With no ReadOut in the list yet, as on the very first reading, there is nothing to compare
      // against, and pc is simply added below.
      if (maxCounter != null) {
        // copy the check date from the new read out
        // we need to have the last modified date set regardless if the counters are equal or not
        NetworkDevice printer = (NetworkDevice) parent;
        // The check date and timestamp are moved onto the old max before the equality test, so
        // they show the latest check even when pc is then dropped.
        maxCounter.counterCheckDate = pc.counterCheckDate;
        maxCounter.updateTimestamp();
        // if both are equal we have nothing to do but to set the new last device counter
        if (maxCounter.checkEqual(pc)) {
          // When the values are equal, the max becomes the device's lastCounter only if none is
          // set, so an existing lastCounter is never overwritten here.
          if (printer != null && printer.printDevice != null && printer.printDevice.lastCounter == null) {
            printer.printDevice.lastCounter = maxCounter;
          }
          // new counters are equal to max counter but only the new one has a T counter, so move it to the max counter
          if (maxCounter.tCounter == null && pc.tCounter != null) {
            maxCounter.tCounter = pc.tCounter;
          }
          // pc is not stored. The existing max, now carrying pc's check date and possibly its T
          // counter, stays in the list.
          return false;
        } else if (printer != null && printer.printDevice != null) { // new counters are differing from max counter and we have a valid printer
          // The outgoing max is recorded as the device's lastCounter before it is removed below,
          // so the device keeps the previous reading.
          printer.printDevice.lastCounter = maxCounter;
        }
        // only the new counter has color or level counters
        if (!maxCounter.hasColorLevelCounters() && pc.hasColorLevelCounters()) {
          // copy the color and level counters to the start counters
          PrintCounterList cl = getByType(CounterTypes.PeriodStart);
          // Start counters of both the period and total kinds get pc's color and level values, so
          // later sums have a baseline for counters that earlier readings lacked.
          for (PrintCounter c : cl) {
            c.copyColorLevelCounters(pc);
          }
          cl = getByType(CounterTypes.TotalStart);
          for (PrintCounter c : cl) {
            c.copyColorLevelCounters(pc);
          }
        }
      }
      // replace the current max ReadOut with the new counter
      try {
        // removeMaxCounter takes and releases its own write lock, so it runs before this method
        // takes the write lock for the add.
        removeMaxCounter();

        getWriteLock();
        // pc becomes the only ReadOut in the list and therefore the next max.
        add(pc);
      } finally {
        releaseWriteLock();
      }
      return true;
    }
    return false;
  }

  /**
   * Adds a cleared counter, replacing the existing counter of the same type
   *
   * @param pc The new cleared PrintCounter
   * @return true = counter was added, false = counter is null
   */
  public boolean addClearedCounter(PrintCounter pc) throws InterruptedException {
    if (pc != null) {
      // Because this overload of getByType matches only counters that are not cleared, the counter
      // replaced is the first non-cleared counter of pc's type. A cleared counter already in the
      // list is not matched and stays.
      PrintCounterList res = getByType(CounterTypes.get(pc.counterType));
      getWriteLock();
      try {
        // If no counter of that type exists, pc is simply added.
        if (res.size() > 0) {
          remove(res.get(0));
        }
        add(pc);
        return true;
      } finally {
        releaseWriteLock();
      }
    }
    return false;
  }

  /**
   * Maps the integer type through CounterTypes.get and returns only counters that are not cleared.
   */
  public PrintCounterList getByType(int counterType) throws InterruptedException {
    return getByType(CounterTypes.get(counterType));
  }

  public PrintCounterList getByType(CounterTypes counterType) throws InterruptedException {
    return getByType(counterType, false);
  }

  public PrintCounterList getByType(CounterTypes counterType, boolean isCleared) throws InterruptedException {
    PrintCounterList result;
    getReadLock();
    try {
      // Builds a new list with the same parent while holding this list's read lock. It is empty
      // when nothing matches.
      result = new PrintCounterList((NetworkDevice) parent);
      for (PrintCounter c : this) {
        // Both the integer type value and the cleared flag must match.
        if (c.counterType == counterType.getValue() && c.isCleared() == isCleared) {
          result.add(c);
        }
      }
    } finally {
      releaseReadLock();
    }
    return result;
  }

  /**
   * Linear scan that returns the first counter with this id, or null if there is none.
   */
  public PrintCounter getById(int counterId) throws InterruptedException {
    PrintCounter result = null;
    getReadLock();
    try {
      for (PrintCounter c : this) {
        if (c.counterId == counterId) {
          result = c;
          break;
        }
      }
    } finally {
      releaseReadLock();
    }
    return result;
  }

  /**
   * Returns the first counter whose originId matches, or null.
   */
  public PrintCounter getByOrigin(int originId) throws InterruptedException {
    PrintCounter result = null;
    getReadLock();
    try {
      for (PrintCounter c : this) {
        if (c.originId == originId) {
          result = c;
          break;
        }
      }
    } finally {
      releaseReadLock();
    }
    return result;
  }

  /**
   * The date lookups return the first match in the current list order, so which counter is found
   * can depend on the last sort.
   */
  public PrintCounter getByYearMonth(int counterYear, int counterMonth) throws InterruptedException {
    PrintCounter result = null;
    getReadLock();
    try {
      for (PrintCounter c : this) {
        if (c.counterYear == counterYear && c.counterMonth == counterMonth) {
          result = c;
          break;
        }
      }
    } finally {
      releaseReadLock();
    }
    return result;
  }

  /**
   * Matches month, day and hour but not year, so counters from different years with the same
   * values compete, and the first one wins.
   */
  public PrintCounter getByMonthDayHour(int counterMonth, int counterDay, int counterHour) throws InterruptedException {
    PrintCounter result = null;
    getReadLock();
    try {
      for (PrintCounter c : this) {
        if (c.counterDay == counterDay && c.counterMonth == counterMonth && c.counterHour == counterHour) {
          result = c;
          break;
        }
      }
    } finally {
      releaseReadLock();
    }
    return result;
  }

  public PrintCounter getByMonthDay(int counterMonth, int counterDay) throws InterruptedException {
    PrintCounter result = null;
    getReadLock();
    try {
      for (PrintCounter c : this) {
        if (c.counterDay == counterDay && c.counterMonth == counterMonth) {
          result = c;
          break;
        }
      }
    } finally {
      releaseReadLock();
    }
    return result;
  }

  /**
   * Only the day number is compared, so day 5 of any month matches.
   */
  public PrintCounter getByDay(int counterDay) throws InterruptedException {
    PrintCounter result = null;
    getReadLock();
    try {
      for (PrintCounter c : this) {
        if (c.counterDay == counterDay) {
          result = c;
          break;
        }
      }
    } finally {
      releaseReadLock();
    }
    return result;
  }

  /**
   * Only the hour is compared, so the first counter from that hour on any day is returned.
   */
  public PrintCounter getByHour(int counterHour) throws InterruptedException {
    PrintCounter result = null;
    getReadLock();
    try {
      for (PrintCounter c : this) {
        if (c.counterHour == counterHour) {
          result = c;
          break;
        }
      }
    } finally {
      releaseReadLock();
    }
    return result;
  }

  public void sortByCounterDate() throws InterruptedException {
    getWriteLock();
    try {
      // Compares the millisecond values of counterDate, so every counter needs a non-null date.
      // Collections.sort is stable, so counters with equal times keep their relative order.
      Collections.sort(this, new Comparator<PrintCounter>() {
        @Override
        public int compare(PrintCounter o1, PrintCounter o2) {
          if (o1.counterDate.getTime() == o2.counterDate.getTime()) {
            return 0;
          } else {
            return o1.counterDate.getTime() < o2.counterDate.getTime() ? -1 : 1;
          }
        }
      });
    } finally {
      releaseWriteLock();
    }
  }

  public void sortById() throws InterruptedException {
    getWriteLock();
    try {
      // Orders by counterId ascending. Unsaved counters with id 0 come first.
      Collections.sort(this, new Comparator<PrintCounter>() {
        @Override
        public int compare(PrintCounter o1, PrintCounter o2) {
          if (o1.counterId == o2.counterId) {
            return 0;
          } else {
            return o1.counterId < o2.counterId ? -1 : 1;
          }
        }
      });
    } finally {
      releaseWriteLock();
    }
  }

  public void sortByOriginId() throws InterruptedException {
    getWriteLock();
    try {
      // Orders by originId ascending, and stable sorting keeps equal origins in their current
      // order.
      Collections.sort(this, new Comparator<PrintCounter>() {
        @Override
        public int compare(PrintCounter o1, PrintCounter o2) {
          if (o1.originId == o2.originId) {
            return 0;
          } else {
            return o1.originId < o2.originId ? -1 : 1;
          }
        }
      });
    } finally {
      releaseWriteLock();
    }
  }

  /**
   * Sort by type and then by id, both in ascending order
   */
  public void sortByTypeAndId() throws InterruptedException {
    getWriteLock();
    try {
      Collections.sort(this, new Comparator<PrintCounter>() {
        @Override
        public int compare(PrintCounter o1, PrintCounter o2) {
          // Orders by counterType first. Within a type, counterId breaks ties, and 0 is returned
          // only when both fields match.
          if (o1.counterType < o2.counterType) {
            return -1;
          } else if (o1.counterType > o2.counterType) {
            return 1;
          } else if (o1.counterType == o2.counterType) {
            if (o1.counterId < o2.counterId) {
              return -1;
            } else if (o1.counterId > o2.counterId) {
              return 1;
            }
          }
          return 0;
        }
      });
    } finally {
      releaseWriteLock();
    }
  }

  /**
   * Sort by type and then by id, both in ascending order
   * <p>
   * IMPORTANT NOTE: If the counterId is 0 it will virtually be placed at the end of its type because it
   * has just been created and will get the highest id
   */
  public void sortByTypeAndId0() throws InterruptedException {
    getWriteLock();
    try {
      Collections.sort(this, new Comparator<PrintCounter>() {
        @Override
        public int compare(PrintCounter o1, PrintCounter o2) {
          if (o1.counterType < o2.counterType) {
            return -1;
          } else if (o1.counterType > o2.counterType) {
            return 1;
          } else if (o1.counterType == o2.counterType) {
            // An id of 0 is treated as 9999999 for ordering. For example, ids 5, 0 and 3 of one
            // type sort as 3, 5, 0.
            int c1 = o1.counterId == 0 ? 9999999 : o1.counterId;
            int c2 = o2.counterId == 0 ? 9999999 : o2.counterId;
            if (c1 < c2) {
              return -1;
            } else if (c1 > c2) {
              return 1;
            }
          }
          return 0;
        }
      });
    } finally {
      releaseWriteLock();
    }
  }

  public PrintCounter removeMaxCounter() throws InterruptedException {
    // The max is found under the read lock and removed under a separate write lock. Returns the
    // removed counter, or null when the list holds no ReadOut.
    PrintCounter c = getMaxCounter();
    getWriteLock();
    try {
      if (c != null) {
        remove(c);
      }
    } finally {
      releaseWriteLock();
    }
    return c;
  }

  /**
   * Considers only ReadOut counters. Any positive id beats an id of 0, and an id-0 counter is
   * taken only while no positive id has been seen. For example, ids [0, 4] and [4, 0] both give 4,
   * and [0a, 0b] gives 0b.
   */
  public PrintCounter getMaxCounter() throws InterruptedException {
    PrintCounter c = null;
    int maxId = 0;
    getReadLock();
    try {
      for (PrintCounter p : this) {
        if (p.counterType == CounterTypes.ReadOut.getValue()
            && (p.counterId > maxId || (p.counterId == 0 && maxId == 0))) {
          maxId = p.counterId;
          c = p;
        }
      }
    } finally {
      releaseReadLock();
    }
    return c;
  }

  /**
   * Takes the first ReadOut found, then replaces it with any counter that has a non-zero id lower
   * than the current minimum, or any non-zero id when the current one is 0. For example, ids [0,
   * 5, 3] give 3 and [7, 0] give 7.
   */
  public PrintCounter getMinCounter() throws InterruptedException {
    PrintCounter c = null;
    int minId = 0;
    getReadLock();
    try {
      for (PrintCounter p : this) {
        if (p.counterType == CounterTypes.ReadOut.getValue()
            && (c == null || (p.counterId != 0 && (p.counterId < minId || minId == 0)))) {
          minId = p.counterId;
          c = p;
        }
      }
    } finally {
      releaseReadLock();
    }
    return c;
  }

  /**
   * Same selection rule as the ReadOut version above, applied to the given type, with cleared and
   * non-cleared counters both counted.
   */
  public PrintCounter getMaxCounter(CounterTypes counterType) throws InterruptedException {
    PrintCounter c = null;
    int maxId = 0;
    getReadLock();
    try {
      for (PrintCounter p : this) {
        if (p.counterType == counterType.getValue()
            && (p.counterId > maxId || (p.counterId == 0 && maxId == 0))) {
          maxId = p.counterId;
          c = p;
        }
      }
    } finally {
      releaseReadLock();
    }
    return c;
  }

  /**
   * Same selection rule as the ReadOut version, limited to counters of the given type whose
   * cleared flag equals isCleared.
   */
  public PrintCounter getMinCounter(CounterTypes counterType, boolean isCleared) throws InterruptedException {
    PrintCounter c = null;
    int minId = 0;
    getReadLock();
    try {
      for (PrintCounter p : this) {
        if (p.counterType == counterType.getValue()
            && p.isCleared() == isCleared
            && (c == null || (p.counterId != 0 && (p.counterId < minId || minId == 0)))) {
          minId = p.counterId;
          c = p;
        }
      }
    } finally {
      releaseReadLock();
    }
    return c;
  }

  /**
   * Creates the period sum on first use, with fresh counter and check dates and the parent's
   * deviceId. It is added to the list, so later calls return this same object.
   */
  public PrintCounter getPeriodSum() throws InterruptedException {
    PrintCounterList pcl = getByType(CounterTypes.PeriodSum);
    if (pcl.size() > 0) {
      return pcl.get(0);
    } else {
      PrintCounter pc = new PrintCounter();
      pc.updateCounterDate();
      pc.updateCheckDate();
      pc.counterType = CounterTypes.PeriodSum.getValue();
      if (this.parent != null) {
        pc.deviceId = ((NetworkDevice) this.parent).deviceId;
      }
      getWriteLock();
      try {
        add(pc);
      } finally {
        releaseWriteLock();
      }
      return pc;
    }
  }

  /**
   * Unlike the sum getters, this never creates a counter. It returns null until calculatePeriodSum
   * has stored a start.
   */
  public PrintCounter getPeriodStart() throws InterruptedException {
    PrintCounterList pcl = getByType(CounterTypes.PeriodStart);
    if (pcl.size() > 0) {
      return pcl.get(0);
    } else {
      return null;
    }
  }

  /**
   * Lazily creates and stores the total sum in the same way as the period sum.
   */
  public PrintCounter getTotalSum() throws InterruptedException {
    PrintCounterList pcl = getByType(CounterTypes.TotalSum);
    if (pcl.size() > 0) {
      return pcl.get(0);
    } else {
      PrintCounter pc = new PrintCounter();
      pc.updateCounterDate();
      pc.updateCheckDate();
      pc.counterType = CounterTypes.TotalSum.getValue();
      if (this.parent != null) {
        pc.deviceId = ((NetworkDevice) this.parent).deviceId;
      }
      getWriteLock();
      try {
        add(pc);
      } finally {
        releaseWriteLock();
      }
      return pc;
    }
  }

  /**
   * Returns null until calculateTotalSum has stored a total start.
   */
  public PrintCounter getTotalStart() throws InterruptedException {
    PrintCounterList pcl = getByType(CounterTypes.TotalStart);
    if (pcl.size() > 0) {
      return pcl.get(0);
    } else {
      return null;
    }
  }

  /**
   * Lazily creates and stores the contingent sum in the same way as the other sums.
   */
  public PrintCounter getContingentSum() throws InterruptedException {
    PrintCounterList pcl = getByType(CounterTypes.ContingentSum);
    if (pcl.size() > 0) {
      return pcl.get(0);
    } else {
      PrintCounter pc = new PrintCounter();
      pc.updateCounterDate();
      pc.updateCheckDate();
      pc.counterType = CounterTypes.ContingentSum.getValue();
      if (this.parent != null) {
        pc.deviceId = ((NetworkDevice) this.parent).deviceId;
      }
      getWriteLock();
      try {
        add(pc);
      } finally {
        releaseWriteLock();
      }
      return pc;
    }
  }

  /**
   * Returns null until calculateContingentSum has stored a contingent start.
   */
  public PrintCounter getContingentStart() throws InterruptedException {
    PrintCounterList pcl = getByType(CounterTypes.ContingentStart);
    if (pcl.size() > 0) {
      return pcl.get(0);
    } else {
      return null;
    }
  }

  public void calculatePeriodSum(PrintCounter c) throws InterruptedException {
    // The sum is fetched first, so it exists in the list before the start is created from the
    // first reading.
    PrintCounter sum = getPeriodSum();
    PrintCounter start = getPeriodStart();
    // new device counter - no counters so far - set the new values as start values
    if (start == null) {
      try {
        // The first reading becomes the period start through PrintCounter's type-setting
        // constructor. Its T counter row is passed to a new TCounterRow for the start.
        start = new PrintCounter(c, CounterTypes.PeriodStart.getValue());
        if (c.tCounter != null) {
          start.tCounter = new TCounterRow(c.tCounter);
        }
        getWriteLock();
        try {
          add(start);
        } finally {
          releaseWriteLock();
        }
      } catch (IllegalAccessException | NoSuchFieldException e) {
        // If building the start fails with a reflection error, the error is handled and start
        // remains null, so no sum is calculated for this reading.
        AgentErrorHandler.handleException(e);
      }
    }
    // Fields still unset in the start are filled from c. The timestamp is renewed only when
    // updateUnsetValues reports a change.
    if (start != null && start.updateUnsetValues(c)) {
      start.updateTimestamp();
    }
    // calculate sum with current values
    if (start != null && c != null) {
      // Writes into sum the result that buildCounterSum derives from the start and the current
      // reading.
      PrintCounter.buildCounterSum(start, c, sum);
      // also calculate the sum of t counters if one exists
      if (c.tCounter != null) {
        // The first reading that has T counters gives the sum an empty row to fill.
        if (sum.tCounter == null) {
          sum.tCounter = new TCounterRow();
        }
        // A start created before the device reported T counters takes them from c, so c becomes
        // the T baseline.
        if (start.tCounter == null) {
          start.copyTCounters(c);
        }
        TCounterRow.buildCounterSum(start.tCounter, c.tCounter, sum.tCounter);
      }
    }
  }

  public void calculateTotalSum(PrintCounter c) throws InterruptedException {
    // The same steps as calculatePeriodSum, but with the TotalStart and TotalSum counters, so the
    // total figures are kept apart from the period pair.
    PrintCounter sum = getTotalSum();
    PrintCounter start = getTotalStart();
    // new device counter - no counters so far - set the new values as start values
    if (start == null) {
      try {
        start = new PrintCounter(c, CounterTypes.TotalStart.getValue());
        if (c.tCounter != null) {
          start.tCounter = new TCounterRow(c.tCounter);
        }
        getWriteLock();
        try {
          add(start);
        } finally {
          releaseWriteLock();
        }
      } catch (IllegalAccessException | NoSuchFieldException e) {
        AgentErrorHandler.handleException(e);
      }
    }
    if (start != null && start.updateUnsetValues(c)) {
      start.updateTimestamp();
    }
    // calculate sum with current values
    if (start != null && c != null) {
      PrintCounter.buildCounterSum(start, c, sum);
      // also calculate the sum of t counters if one exists
      if (c.tCounter != null) {
        if (sum.tCounter == null) {
          sum.tCounter = new TCounterRow();
        }
        if (start.tCounter == null) {
          start.copyTCounters(c);
        }
        TCounterRow.buildCounterSum(start.tCounter, c.tCounter, sum.tCounter);
      }
    }
  }

  public void calculateContingentSum(PrintCounter c) throws Exception {
    NetworkDevice printer = (NetworkDevice) parent;
    // no contract no contingent
    if (!printer.hasContract()) {
      return;
    }
    PrintCounter sum = getContingentSum();
    PrintCounter start = getContingentStart();
    // new device counter - no counters so far - set the new values as start values
    if (start == null) {
      try {
        // Unlike the period and total starts, the contingent start gets no separate T counter row,
        // and no T sum is built below.
        start = new PrintCounter(c, CounterTypes.ContingentStart.getValue());
        getWriteLock();
        try {
          add(start);
        } finally {
          releaseWriteLock();
        }
      } catch (IllegalAccessException | NoSuchFieldException e) {
        AgentErrorHandler.handleException(e);
      }
    }
    if (start != null && start.updateUnsetValues(c)) {
      start.updateTimestamp();
    }
    // calculate sum with current values
    if (start != null && c != null) {
      // Only the main counter values are summed for the contingent pair.
      PrintCounter.buildCounterSum(start, c, sum);
    }
  }

  /**
   * Sync all our counters with counters from a remote list, keeping the newer counter of each type
   *
   * @param remote The remote PrintCounterList
   */
  public void sync(PrintCounterList remote) throws InterruptedException {
    PrintCounter r = null;
    // Local maxima are read before the list is cleared, each under its own read lock, because
    // clear empties the list they come from.
    PrintCounter l1 = getMaxCounter(CounterTypes.ReadOut);
    PrintCounter l2 = getMaxCounter(CounterTypes.PeriodStart);
    PrintCounter l3 = getMaxCounter(CounterTypes.TotalStart);
    PrintCounter l4 = getMaxCounter(CounterTypes.ContingentStart);
    PrintCounter l5 = getMaxCounter(CounterTypes.PeriodSum);
    PrintCounter l6 = getMaxCounter(CounterTypes.ContingentSum);
    PrintCounter l7 = getMaxCounter(CounterTypes.TotalSum);
    // The write lock is taken and released with the logger's sync object, and it is held for the
    // whole rebuild.
    getWriteLock(LogManager.logger.getLogSync());
    try {
      // After clear, the list holds at most one counter for each of the seven types. Older
      // counters and counters of any other type are dropped.
      clear(); // for a complete sync we clear our old counter first
      r = remote.getMaxCounter(CounterTypes.ReadOut);
      if (r != null) {
        if (l1 != null) {
          // On equal ids the remote counter wins. For example, a remote id of 12 against a local
          // id of 12 keeps the remote counter, and 11 against 12 keeps the local one.
          if (r.counterId >= l1.counterId) {
            add(r);
          } else {
            add(l1);
          }
        } else {
          add(r);
        }
      } else if (l1 != null) {
        add(l1);
      }
      // The remaining types follow the same rule: take the higher id, let the remote win ties, and
      // fall back to whichever side exists.
      r = remote.getMaxCounter(CounterTypes.PeriodStart);
      if (r != null) {
        if (l2 != null) {
          if (r.counterId >= l2.counterId) {
            add(r);
          } else {
            add(l2);
          }
        } else {
          add(r);
        }
      } else if (l2 != null) {
        add(l2);
      }
      r = remote.getMaxCounter(CounterTypes.TotalStart);
      if (r != null) {
        if (l3 != null) {
          if (r.counterId >= l3.counterId) {
            add(r);
          } else {
            add(l3);
          }
        } else {
          add(r);
        }
      } else if (l3 != null) {
        add(l3);
      }
      r = remote.getMaxCounter(CounterTypes.ContingentStart);
      if (r != null) {
        if (l4 != null) {
          if (r.counterId >= l4.counterId) {
            add(r);
          } else {
            add(l4);
          }
        } else {
          add(r);
        }
      } else if (l4 != null) {
        add(l4);
      }
      r = remote.getMaxCounter(CounterTypes.PeriodSum);
      if (r != null) {
        if (l5 != null) {
          if (r.counterId >= l5.counterId) {
            add(r);
          } else {
            add(l5);
          }
        } else {
          add(r);
        }
      } else if (l5 != null) {
        add(l5);
      }
      r = remote.getMaxCounter(CounterTypes.ContingentSum);
      if (r != null) {
        if (l6 != null) {
          if (r.counterId >= l6.counterId) {
            add(r);
          } else {
            add(l6);
          }
        } else {
          add(r);
        }
      } else if (l6 != null) {
        add(l6);
      }
      r = remote.getMaxCounter(CounterTypes.TotalSum);
      if (r != null) {
        if (l7 != null) {
          if (r.counterId >= l7.counterId) {
            add(r);
          } else {
            add(l7);
          }
        } else {
          add(r);
        }
      } else if (l7 != null) {
        add(l7);
      }
    } finally {
      // Released with the same sync object it was taken with, even if an add fails.
      releaseWriteLock(LogManager.logger.getLogSync());
    }
  }

}
