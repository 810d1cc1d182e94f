/*
 * Stores per-toner extra data keyed by toner id in a lock-guarded list, and copies three counters
 * between it and device Toner objects. Lookups hold the read lock and edits hold the write lock.
 * replace and removeById find their target before taking the write lock.
 */
package components.core.thinagent;

import components.core.device.Toner;
import components.core.device.list.BaseParentList;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement()
public class ThinAgentTonerList extends BaseParentList<ThinAgentToner> {

  /**
   * Returns the first entry, in list order, whose id equals tonerId, or null.
   */
  public ThinAgentToner getById(String tonerId) throws InterruptedException {
    getReadLock();
    try {
      for (ThinAgentToner t:this) {
        if (t.tonerId.equals(tonerId)) {
          return t;
        }
      }
    } finally {
      releaseReadLock();
    }
    return null;
  }

  /**
   * Puts the new entry at the position of the existing entry with the same id.
   */
  public void replace(ThinAgentToner toner) throws InterruptedException {
    int idx = indexOf(getById(toner.tonerId));
    getWriteLock();
    try {
      remove(idx);
      add(idx,toner);
    } finally {
      releaseWriteLock();
    }
  }

  public void removeById(String tonerId) throws InterruptedException {
    ThinAgentToner toner = getById(tonerId);
    getWriteLock();
    try {
      if (toner != null) {
        remove(toner);
      }
    } finally {
      releaseWriteLock();
    }
  }

  /**
   * Reads from syncData's list, not from this one; an unknown id leaves the toner unchanged.
   */
  public void useTonerExtraData(Toner toner, ThinAgentSyncData syncData) throws InterruptedException {
    ThinAgentToner extra = syncData.tonerExtraData.getById(toner.tonerId);
    if (extra != null) {
      toner.lastIncLevelDecrease = extra.lastIncLevelDecrease;
      toner.lastIncLevelIncrease = extra.lastIncLevelIncrease;
      toner.inconsistensCount = extra.inconsistensCount;
    }
  }

  public ThinAgentToner createTonerExtraData(Toner toner) {
    ThinAgentToner extra = new ThinAgentToner();
    extra.tonerId = toner.tonerId;
    extra.lastIncLevelDecrease = toner.lastIncLevelDecrease;
    extra.lastIncLevelIncrease = toner.lastIncLevelIncrease;
    extra.inconsistensCount = toner.inconsistensCount;

    return extra;
  }

}
