/*
 * Holds the toner orders of one toner and guards reads and changes with the read and write locks
 * inherited from BaseParentList. Lookups (newest order, sent orders, by id) run under the read
 * lock, while adding and removing use the write lock. sync merges a remote list into this one:
 * deletions from each side come first, then each remote order is merged into an in-memory or
 * stored local copy and persisted. clearHandled drops handled orders, and it runs both before each
 * new order is added and at the end of sync.
 */
package components.core.device.list;

import components.base.log.LogManager;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.TonerOrder;
import components.core.error.AgentErrorHandler;
import components.core.interfaces.IAgentHandlers;
import components.core.manager.AgentManager;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TonerOrderList extends BaseParentList<TonerOrder>
{
	@SuppressWarnings("unused")
	private TonerOrderList()
	{
	}

	public TonerOrderList(Toner parent)
	{
		super(parent);
	}

	public TonerOrder getMaxId() throws InterruptedException
	{
		this.getReadLock();
		TonerOrder s = null;
		Timestamp maxId = null;
		try
		{
			try
			{
				// Baseline for the running maximum; if parsing fails, maxId stays null.
				maxId = new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS").parse("2000-01-01 00:00:00.0000").getTime());
			}
			catch (ParseException e)
			{
			}

			for (TonerOrder p : this)
			{
				// An order is skipped only when its date is not later than the running maximum and
				// StringUtils.isNullOrEmpty0 is false for its id. Otherwise it becomes the
				// candidate. Example: dates 2021, 2020, 2022, each with an id, give 2021 taken,
				// 2020 skipped, 2022 taken, so 2022 is returned.
				if (p.tonerOrderDate.compareTo(maxId) <= 0 && !StringUtils.isNullOrEmpty0(p.tonerOrderId))
				{
					continue;
				}
				maxId = p.tonerOrderDate;
				s = p;
			}
			if (s != null)
			{
				return s;
			}
			else
			{
				return null;
			}
		}
		finally
		{
			this.releaseReadLock();
		}
	}

	public List<TonerOrder> getUnsend() throws InterruptedException
	{
		// A new list is returned, so callers can walk it after the read lock is released.
		ArrayList<TonerOrder> resultList = new ArrayList<TonerOrder>();
		this.getReadLock();
		try
		{
			for (TonerOrder p : this)
			{
				if (p.tonerOrderSend)
				{
					resultList.add(p);
				}
			}
			return resultList;
		}
		finally
		{
			this.releaseReadLock();
		}
	}

	public TonerOrder getById(String tonerOrderId) throws InterruptedException
	{
		this.getReadLock();
		try
		{
			for (TonerOrder t : this)
			{
				// Returns the first order whose id equals the argument, or null when none matches.
				if (t.tonerOrderId.equals(tonerOrderId))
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

	public void clearHandled(boolean keepLast) throws InterruptedException
	{
		// Captured before removal so the newest order can be put back afterwards.
		TonerOrder last = this.getMaxId();
		ArrayList<TonerOrder> resultList = new ArrayList<TonerOrder>();
		// Handled orders are gathered first and removed in a second loop, so the list is not
		// changed while it is being iterated.
		for (TonerOrder order : this)
		{
			if (order.orderHandled)
			{
				resultList.add(order);
			}
		}

		for (TonerOrder order : resultList)
		{
			this.remove(order);
		}

		// With keepLast, the newest order survives even if handled; it is re-added at the end of
		// the list.
		if (last != null && keepLast && last.orderHandled)
		{
			this.add(last);
		}
	}

	public boolean addTonerOrder(TonerOrder order) throws InterruptedException
	{
		if (order != null)
		{
			this.getWriteLock();
			try
			{
				// Every insert first drops all handled orders, including the newest one.
				this.clearHandled(false);

				this.add(order);
			}
			finally
			{
				this.releaseWriteLock();
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	public void removeById(String orderId) throws InterruptedException
	{
		// The lookup runs under the read lock before the write lock is taken; an unknown id
		// removes nothing.
		TonerOrder change = this.getById(orderId);
		this.getWriteLock();
		try
		{
			if (change != null)
			{
				this.remove(change);
			}
		}
		finally
		{
			this.releaseWriteLock();
		}
	}

	public TonerOrderList sync(TonerOrderList remoteList, ObjectChangesList localChanges, ObjectChangesList remoteChanges, IAgentHandlers agentHandler, boolean reverse) throws Exception
	{
		TonerOrderList updatedList = new TonerOrderList();
		try
		{
			// Remote deletions remove the order from memory and are passed to the store's
			// deleteTonerOrder.
			for (ObjectChange item : remoteChanges.getDeletions("TonerOrder"))
			{
				TonerOrder object = null;
				try
				{
					object = this.getById(item.objectId);
					if (object != null)
					{
						this.removeById(item.objectId);
					}

					agentHandler.getStoreHandler().deleteTonerOrder(object);
				}
				catch (Exception e)
				{
					AgentErrorHandler.handleException(e);
				}
			}

			// Local deletions only prune the remote list, so those orders are not merged back in
			// below.
			for (ObjectChange item : localChanges.getDeletions("TonerOrder"))
			{
				TonerOrder object = null;
				try
				{
					object = remoteList.getById(item.objectId);
					if (object != null)
					{
						remoteList.removeById(item.objectId);
					}
				}
				catch (Exception e)
				{
					AgentErrorHandler.handleException(e);
				}
			}

			for (TonerOrder remote : remoteList)
			{
				TonerOrder local = this.getById(remote.tonerOrderId);
				if (local == null)
				{
					// An order missing from memory is looked up in the store; only these store
					// hits end up in the returned list.
					local = agentHandler.getStoreHandler().getTonerOrder(remote.tonerOrderId);
					if (local != null)
					{
						if (reverse)
						{
							this.keepServerOrderStates(local, remote);
						}
						if (remote.syncPropertyChanges(local, localChanges, remoteChanges))
						{
							remote.updateMaxTimestamp(local.recordTimestamp);
						}
						// syncPropertyChanges runs first and may raise the remote timestamp. Then
						// remote fields are copied onto local, and the two dates are set
						// explicitly afterwards.
						BeanUtils.copyObject(remote, local, true);

						local.tonerChangedDate = remote.tonerChangedDate;
						local.recordTimestamp = remote.recordTimestamp;

						agentHandler.getStoreHandler().persistTonerOrder(local, true);

						updatedList.add(local);
					}
					else
					{
						// A new remote order is accepted only when its device and its toner are
						// both known locally; otherwise it is dropped.
						NetworkDevice device = agentHandler.getDeviceHandler().getDeviceById(remote.deviceId);
						if (device != null)
						{
							Toner toner = device.printDevice.toners.getById(remote.tonerId);
							if (toner != null)
							{
								this.add(remote);

								agentHandler.getStoreHandler().persistTonerOrder(remote, true);
							}
						}
					}
				}
				else
				{
					// For in-memory orders, the local state fields are preserved only when this
					// agent is not a sub-agent.
					if (reverse && !AgentManager.getInstance().isSubAgent())
					{
						this.keepServerOrderStates(local, remote);
					}

					if (remote.syncPropertyChanges(local, localChanges, remoteChanges))
					{
						remote.updateMaxTimestamp(local.recordTimestamp);
					}
					BeanUtils.copyObject(remote, local, true);

					local.tonerChangedDate = remote.tonerChangedDate;
					local.recordTimestamp = remote.recordTimestamp;

					agentHandler.getStoreHandler().persistTonerOrder(local, true);
				}
			}

			// Handled orders are pruned after merging, while the newest one is kept.
			this.clearHandled(true);
		}
		finally
		{
			this.releaseWriteLock(LogManager.logger.getLogSync());
		}
		return updatedList;
	}

	/**
	 * Writes the local push, ERP, remark, package and delivery fields onto the remote order, so
	 * the later copy from remote to local leaves them unchanged.
	 */
	private void keepServerOrderStates(TonerOrder local, TonerOrder remote)
	{
		remote.tonerOrderPushed = local.tonerOrderPushed;
		remote.tonerOrderPushedDate = local.tonerOrderPushedDate;
		remote.erpHandled = local.erpHandled;
		remote.externalOrderId = local.externalOrderId;
		remote.orderRemark = local.orderRemark;

		remote.packageSend = local.packageSend;
		remote.packageSendDate = local.packageSendDate;
		remote.packageNo = local.packageNo;
		remote.trackingLink = local.trackingLink;
		remote.transportProvider = local.transportProvider;
		remote.deliveryState = local.deliveryState;
		remote.deliveryDate = local.deliveryDate;
		remote.deliveryPerson = local.deliveryPerson;
	}

}
