/*
 * Holds the toner supplies of one network device and offers lookups, filters, sorts and a merge
 * against another toner list. Each access is guarded by the read or write lock from
 * BaseParentList, and the release always happens in a finally block. Lookups scan in list order
 * and return the first match or null. Filters build a new TonerList with the same parent that
 * holds the matching Toner objects themselves. sync applies deletions from both sides, merges each
 * remote toner into its local twin, and then passes the toner's levels, orders, changes and change
 * requests to those lists' own sync.
 */
package components.core.device.list;

import components.base.log.LogManager;
import components.base.services.AgentService;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.enums.FillingTypes;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IAgentHandlers;
import components.core.manager.AgentManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TonerList extends BaseParentList<Toner>
{
	/**
	 * Parameterless constructor that JAXB needs in order to build the object when unmarshalling;
	 * the parent is left unset.
	 */
	@SuppressWarnings("unused")
	private TonerList()
	{
	}

	public TonerList(NetworkDevice parent)
	{
		super(parent);
	}

	public Toner getById(String tonerId) throws InterruptedException
	{
		this.getReadLock();
		try
		{
			for (Toner t : this)
			{
				// Every stored toner needs a non-null tonerId because equals is called on it; a
				// null argument simply matches nothing.
				if (t.tonerId.equals(tonerId))
				{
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

	public void replace(Toner toner) throws InterruptedException
	{
		// A toner with this tonerId must already be stored. The lookup takes and releases its own
		// read lock before the write lock is acquired, and the new toner is inserted at the old
		// index so the list order is kept.
		int idx = this.indexOf(this.getById(toner.tonerId));
		this.getWriteLock();
		try
		{
			this.remove(idx);
			this.add(idx, toner);
		}
		finally
		{
			this.releaseWriteLock();
		}
	}

	/**
	 * Returns only the first toner with this tonerIndex; use getAllByIndex when several toners may
	 * share one.
	 */
	public Toner getByIndex(int tonerIndex) throws InterruptedException
	{
		this.getReadLock();
		try
		{
			for (Toner t : this)
			{
				if (t.tonerIndex == tonerIndex)
				{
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

	public List<Toner> getAllByIndex(int tonerIndex) throws InterruptedException
	{
		this.getReadLock();
		// The result list is created before the try, so the caller always gets a list, which is
		// empty when nothing matches.
		List<Toner> resList = new ArrayList<>();
		try
		{
			for (Toner t : this)
			{
				if (t.tonerIndex == tonerIndex)
				{
					resList.add(t);
				}
			}
			return resList;
		}
		finally
		{
			this.releaseReadLock();
		}
	}

	public Toner getByColorIndex(int colorIndex) throws InterruptedException
	{
		this.getReadLock();
		try
		{
			for (Toner t : this)
			{
				if (t.colorIndex == colorIndex)
				{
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

	public Toner getByPartId(String partId) throws InterruptedException
	{
		this.getReadLock();
		try
		{
			for (Toner t : this)
			{
				// Toners without a partId are skipped, so a null or empty argument never matches
				// any toner.
				if (!StringUtils.isNullOrEmpty(t.partId))
				{
					if (t.partId.equals(partId))
					{
						return t;
					}
				}
			}
			return null;
		}
		finally
		{
			this.releaseReadLock();
		}
	}

	public Toner getByColorAndIndex(int color, int tonerIndex) throws InterruptedException
	{
		this.getReadLock();
		try
		{
			for (Toner t : this)
			{
				if (t.tonerIndex == tonerIndex)
				{
					if (t.tonerColor == color)
					{
						return t;
					}
				}
			}
			return null;
		}
		finally
		{
			this.releaseReadLock();
		}
	}

	public TonerList getByType(TonerTypes type) throws InterruptedException
	{
		this.getReadLock();
		try
		{
			// The new list shares this list's parent and holds the same Toner instances, not
			// copies.
			TonerList resList = new TonerList((NetworkDevice) this.parent);
			for (Toner t : this)
			{
				if (t.tonerType == type.getValue())
				{
					resList.add(t);
				}
			}
			return resList;
		}
		finally
		{
			this.releaseReadLock();
		}
	}

	public TonerList getByTypeAndDirection(TonerTypes type, FillingTypes filling) throws InterruptedException
	{
		this.getReadLock();
		try
		{
			TonerList resList = new TonerList((NetworkDevice) this.parent);
			for (Toner t : this)
			{
				if (t.tonerType == type.getValue())
				{
					if (t.tonerFillingType == filling.getValue())
					{
						resList.add(t);
					}
				}
			}
			return resList;
		}
		finally
		{
			this.releaseReadLock();
		}
	}

	public TonerList getEqual(Toner toner) throws InterruptedException
	{
		this.getReadLock();
		try
		{
			TonerList resList = new TonerList((NetworkDevice) this.parent);
			for (Toner t : this)
			{
				if (t.tonerType == toner.tonerType)
				{
					if (t.tonerColor == toner.tonerColor)
					{
						// Type and colour must be equal and the description must match ignoring
						// case; both descriptions must be non-null.
						if (t.tonerDescription.toLowerCase().equals(toner.tonerDescription.toLowerCase()))
						{
							resList.add(t);
						}
					}
				}
			}
			return resList;
		}
		finally
		{
			this.releaseReadLock();
		}
	}

	public TonerList getByTypeSet(EnumSet<?> set) throws InterruptedException
	{
		this.getReadLock();
		try
		{
			TonerList resList = new TonerList((NetworkDevice) this.parent);
			for (Toner t : this)
			{
				// Each toner's numeric type is converted to a TonerTypes constant before the
				// membership test, so the set has to contain TonerTypes values to match.
				if (set.contains(TonerTypes.get(t.tonerType)))
				{
					resList.add(t);
				}
			}
			return resList;
		}
		finally
		{
			this.releaseReadLock();
		}
	}

	public TonerList getLowToners() throws InterruptedException
	{
		this.getReadLock();
		try
		{
			TonerList resList = new TonerList((NetworkDevice) this.parent);
			for (Toner t : this)
			{
				// A toner is counted here only if it is flagged low and not flagged empty;
				// getEmptyToners uses the reverse combination of the two flags.
				if (t.isTonerLevelLow)
				{
					if (!t.isTonerLevelEmpty)
					{
						resList.add(t);
					}
				}
			}
			return resList;
		}
		finally
		{
			this.releaseReadLock();
		}
	}

	public TonerList getEmptyToners() throws InterruptedException
	{
		this.getReadLock();
		try
		{
			TonerList resList = new TonerList((NetworkDevice) this.parent);
			for (Toner t : this)
			{
				if (!t.isTonerLevelLow)
				{
					if (t.isTonerLevelEmpty)
					{
						resList.add(t);
					}
				}
			}
			return resList;
		}
		finally
		{
			this.releaseReadLock();
		}
	}

	public TonerList getOrderedToners() throws InterruptedException
	{
		this.getReadLock();
		try
		{
			TonerList resList = new TonerList((NetworkDevice) this.parent);
			for (Toner t : this)
			{
				if (t.isTonerOrdered)
				{
					resList.add(t);
				}
			}
			return resList;
		}
		finally
		{
			this.releaseReadLock();
		}
	}

	public Toner getByColor(int color) throws InterruptedException
	{
		this.getReadLock();
		try
		{
			for (Toner t : this)
			{
				if (t.tonerColor == color)
				{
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

	public Toner getByColorAndType(int color, int type) throws InterruptedException
	{
		this.getReadLock();
		try
		{
			for (Toner t : this)
			{
				if (t.tonerColor == color)
				{
					if (t.tonerType == type)
					{
						return t;
					}
				}
			}
			return null;
		}
		finally
		{
			this.releaseReadLock();
		}
	}

	public Toner getByColorAndDescription(int color, String description) throws InterruptedException
	{
		this.getReadLock();
		try
		{
			for (Toner t : this)
			{
				if (t.tonerColor == color)
				{
					if (t.tonerDescription.equalsIgnoreCase(description))
					{
						return t;
					}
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
	 * Like the int overload, except that any type in the set is accepted; the first toner with
	 * this colour and a listed type wins.
	 */
	public Toner getByColorAndType(int color, EnumSet<TonerTypes> typeset) throws InterruptedException
	{
		this.getReadLock();
		try
		{
			for (Toner t : this)
			{
				TonerTypes type = TonerTypes.get(t.tonerType);
				if (t.tonerColor == color)
				{
					if (typeset.contains(type))
					{
						return t;
					}
				}
			}
			return null;
		}
		finally
		{
			this.releaseReadLock();
		}
	}

	public Toner getByAlertText(String alertText) throws InterruptedException
	{
		// A null or empty alert returns null before the lock is taken.
		if (StringUtils.isNullOrEmpty(alertText))
		{
			return null;
		}
		this.getReadLock();
		try
		{
			for (Toner t : this)
			{
				// Toners without a description are skipped.
				if (!StringUtils.isNullOrEmpty(t.tonerDescription))
				{
					String supplyText = t.tonerDescription.toLowerCase();
					// The alert is normalised inside the loop. Once it has been translated further
					// down, it stays translated for all remaining toners.
					alertText = alertText.toLowerCase();

					// Hyphens become spaces on both sides. For example, the description
					// "Black-Toner" becomes "black toner", which is contained in the alert "low
					// black toner level".
					supplyText = supplyText.replaceAll("-", " " );
					alertText = alertText.replaceAll("-", " " );

					// There are three attempts in order: the normalised texts, the translated
					// description against the untranslated alert, and then both translated. The
					// first containment hit returns.
					if (alertText.contains(supplyText))
					{
						return t;
					}

					// Translate color and type names
					supplyText = TonerColors.translateColorString(supplyText);
					supplyText = TonerTypes.translateTypeString(supplyText);
					if (alertText.contains(supplyText))
					{
						return t;
					}

					// The alert is translated only after the description alone failed to match.
					alertText = TonerColors.translateColorString(alertText);
					alertText = TonerTypes.translateTypeString(alertText);
					if (alertText.contains(supplyText))
					{
						return t;
					}
				}
			}
			return null;
		}
		finally
		{
			this.releaseReadLock();
		}
	}

	public TonerList getInconsistent() throws InterruptedException
	{
		this.getReadLock();
		try
		{
			TonerList result = new TonerList((NetworkDevice) this.parent);
			for (Toner t : this)
			{
				// Collects the toners whose level is flagged as invalid.
				if (t.isTonerLevelInvalid)
				{
					result.add(t);
				}
			}
			return result;
		}
		finally
		{
			this.releaseReadLock();
		}
	}

	public void sortGeneral() throws InterruptedException
	{
		this.getWriteLock();
		try
		{
			Collections.sort(this, new Comparator<Toner>() 
			{
				@Override
				public int compare(Toner o1, Toner o2)
				{
					// Toners whose type is in Toner.coloredTonerSet come first, ordered by colour
					// and then by index. All other toners follow, ordered by index. For example,
					// colour 2/index 1, a non-coloured toner with index 0, and colour 1/index 5
					// sort as colour 1, colour 2, then the non-coloured one.
					Boolean o1tc = Toner.coloredTonerSet.contains(TonerTypes.get(o1.tonerType));
					Boolean o2tc = Toner.coloredTonerSet.contains(TonerTypes.get(o2.tonerType));
					if (o1tc && o2tc)
					{
						if (o1.tonerColor == o2.tonerColor)
						{
							return (o1.tonerIndex < o2.tonerIndex ? -1 : 1);
						}
						else
						{
							return (o1.tonerColor < o2.tonerColor ? -1 : 1);
						}
					}
					else
					{
						if (o1tc)
						{
							return -1;
						}
						if (o2tc)
						{
							return 1;
						}
						return (o1.tonerIndex < o2.tonerIndex ? -1 : 1);
					}
				}
			});
		}
		finally
		{
			this.releaseWriteLock();
		}
	}

	public void sortByIndex() throws InterruptedException
	{
		this.getWriteLock();
		try
		{
			Collections.sort(this, new Comparator<Toner>() 
			{
				@Override
				public int compare(Toner o1, Toner o2)
				{
					// Sorts by ascending index. Equal indexes compare as 0, so the stable
					// Collections.sort keeps their existing order.
					if (o1.tonerIndex == o2.tonerIndex)
					{
						return 0;
					}
					else
					{
						return (o1.tonerIndex < o2.tonerIndex ? -1 : 1);
					}
				}
			});
		}
		finally
		{
			this.releaseWriteLock();
		}
	}

	public void sortByColor() throws InterruptedException
	{
		this.getWriteLock();
		try
		{
			Collections.sort(this, new Comparator<Toner>() 
			{
				@Override
				public int compare(Toner o1, Toner o2)
				{
					// Positive colours come first in ascending order, and zero or negative colours
					// go after them, also ascending. For example, colours 0, 3, 1, -1 sort as 1,
					// 3, -1, 0.
					if (o1.tonerColor <= 0 && o2.tonerColor > 0)
					{
						return 1;
					}
					if (o2.tonerColor <= 0 && o1.tonerColor > 0)
					{
						return -1;
					}
					if (o1.tonerColor == o2.tonerColor)
					{
						return 0;
					}
					else
					{
						return (o1.tonerColor < o2.tonerColor ? -1 : 1);
					}
				}
			});
		}
		finally
		{
			this.releaseWriteLock();
		}
	}

	public void removeById(String tonerId) throws InterruptedException
	{
		// The lookup runs before the write lock is taken; an unknown id leaves the list unchanged.
		Toner toner = this.getById(tonerId);
		this.getWriteLock();
		try
		{
			if (toner != null)
			{
				this.remove(toner);
			}
		}
		finally
		{
			this.releaseWriteLock();
		}
	}
	
	public void syncServerDeletions(ObjectChangesList remoteChanges, IAgentHandlers agentHandler) throws Exception
	{
		// Every change is processed whatever its object type, and ids not found here are ignored.
		// A failure on one item is passed to AgentErrorHandler and the loop continues.
		for (ObjectChange item : remoteChanges)
		{
			Toner object = null;
			try
			{
				object = this.getById(item.objectId);
				if (object != null)
				{
					// The toner fetched before removal is the one passed to the store for
					// deletion.
					this.removeById(item.objectId);

					agentHandler.getStoreHandler().deleteToner(object);
				}
			}
			catch (Exception e)
			{
				AgentErrorHandler.handleException(e);
			}
		}
	}

	public void sync(NetworkDevice device, TonerList remote, ObjectChangesList localChanges, ObjectChangesList remoteChanges, IAgentHandlers agentHandler, boolean reverse, boolean thinSync) throws Exception
	{
		// Step one applies the toner deletions reported by the other side to this list and to the
		// store.
		for (ObjectChange item : remoteChanges.getDeletions("Toner"))
		{
			Toner object = null;
			try
			{
				object = this.getById(item.objectId);
				if (object != null)
				{
					this.removeById(item.objectId);

					agentHandler.getStoreHandler().deleteToner(object);
				}
			}
			catch (Exception e)
			{
				AgentErrorHandler.handleException(e);
			}
		}

		// Step two removes the toners deleted locally from the incoming remote list, so the merge
		// loop below does not add them back.
		for (ObjectChange item : localChanges.getDeletions("Toner"))
		{
			Toner object = null;
			try
			{
				object = remote.getById(item.objectId);
				if (object != null)
				{
					remote.removeById(item.objectId);
				}
			}
			catch (Exception e)
			{
				AgentErrorHandler.handleException(e);
			}
		}

		for (Toner toner : remote)
		{
			// The lookup takes its own read lock and finishes before the write lock, which
			// receives the log sync object, is acquired.
			Toner local = this.getById(toner.tonerId);
			this.getWriteLock(LogManager.logger.getLogSync());
			try
			{
				// A remote toner missing here is reparented to this list's parent and appended.
				// local then points at it, so the child-list syncs below run it against its own
				// lists.
				if (local == null)
				{
					toner.setParent(this.parent);
					this.add(toner);
					local = toner;
				}
				else
				{
					if (reverse)
					{
						// The local status is kept unless one of these holds: local value 0 while
						// the remote toner is ordered with value 1, local value above 0 while the
						// remote is not ordered with value 0, or this agent is a sub-agent. For
						// example, local 0 against remote ordered/1 takes the remote status.
						boolean keepStatus = true;
						if (local.statusMessageValue == 0 && toner.isTonerOrdered && toner.statusMessageValue == 1)
						{
							keepStatus = false;
						}
						if (local.statusMessageValue > 0 && !toner.isTonerOrdered && toner.statusMessageValue == 0)
						{
							keepStatus = false;
						}
						if (AgentManager.getInstance().isSubAgent())
						{
							keepStatus = false;
						}

						// The local status is saved here because the bulk copy below overwrites
						// it.
						int statusMessageValue = local.statusMessageValue;
						String statusMessageLong = local.statusMessageLong;
						String statusMessageShort = local.statusMessageShort;

						String tonerSerialNo = local.tonerSerialNo;
						boolean keepSupplySerial = false;
						// The local serial number is kept when the remote one is empty, the local
						// one is set, and the device's extServiceTypes equals
						// AgentService.service_KFS.
						if (StringUtils.isNullOrEmpty(toner.tonerSerialNo) && !StringUtils.isNullOrEmpty(local.tonerSerialNo) && device.extServiceTypes == AgentService.service_KFS)
						{
							keepSupplySerial = true;
						}

						// The temporary toner only holds the sub-agent's own max level,
						// description and serial number across the bulk copy.
						Toner temp = new Toner(null, "");
						if (AgentManager.getInstance().isSubAgent())
						{
							temp.tonerMaxLevel = local.tonerMaxLevel;
							temp.tonerDescription = local.tonerDescription;
							temp.tonerSerialNo = local.tonerSerialNo;
						}

						// Remote values are copied into the existing local object, so references
						// that other code holds to local stay valid.
						BeanUtils.copyObject(toner, local, true);

						if (AgentManager.getInstance().isSubAgent())
						{
							local.tonerMaxLevel = temp.tonerMaxLevel;
							local.tonerDescription = temp.tonerDescription;
							local.tonerSerialNo = temp.tonerSerialNo;
						}

						if (keepStatus)
						{
							local.statusMessageValue = statusMessageValue;
							local.statusMessageLong = statusMessageLong;
							local.statusMessageShort = statusMessageShort;
						}

						if (keepSupplySerial)
						{
							local.tonerSerialNo = tonerSerialNo;
						}

						// On a non-sub-agent, the suppression counter, suppression level and
						// lastLevel are set from the remote toner after the copy.
						if (!AgentManager.getInstance().isSubAgent())
						{
							local.supressedCounter = toner.supressedCounter;
							local.supressedLevel = toner.supressedLevel;
							local.lastLevel = toner.lastLevel;
						}
					}
					else
					{
						// When neither reverse nor thinSync is set, the toner's own fields are
						// left unchanged and only the child lists below are merged.
						if (thinSync)
						{
							boolean keepStatus = true;
							if (local.statusMessageValue == 0 && toner.isTonerOrdered && toner.statusMessageValue == 1)
							{
								keepStatus = false;
							}
							if (local.statusMessageValue > 0 && !toner.isTonerOrdered && toner.statusMessageValue == 0)
							{
								keepStatus = false;
							}
							if (AgentManager.getInstance().isSubAgent())
							{
								keepStatus = false;
							}

							int statusMessageValue = local.statusMessageValue;
							String statusMessageLong = local.statusMessageLong;
							String statusMessageShort = local.statusMessageShort;

							// A thin sync takes only the max level, description and serial number
							// from the remote toner, and keeps the status under the same rules as
							// the reverse branch.
							local.tonerMaxLevel = toner.tonerMaxLevel;
							local.tonerDescription = toner.tonerDescription;
							local.tonerSerialNo = toner.tonerSerialNo;

							if (keepStatus)
							{
								local.statusMessageValue = statusMessageValue;
								local.statusMessageLong = statusMessageLong;
								local.statusMessageShort = statusMessageShort;
							}
						}
					}
				}
			}
			finally
			{
				this.releaseWriteLock(LogManager.logger.getLogSync());
			}

			// Child lists are skipped only for a thin sync on an agent that is not a sub-agent.
			// Level history is merged only when the agent is not a sub-agent.
			if (!thinSync || AgentManager.getInstance().isSubAgent())
			{
				if (!AgentManager.getInstance().isSubAgent())
				{
					local.tonerLevels.sync(toner.tonerLevels);
				}

				local.tonerOrders.sync(toner.tonerOrders, localChanges, remoteChanges, agentHandler, reverse);

				local.tonerChanges.sync(toner, toner.tonerChanges, localChanges, remoteChanges, agentHandler);

				local.tonerChangeRequests.sync(toner.tonerChangeRequests);
			}
		}
	}
}
