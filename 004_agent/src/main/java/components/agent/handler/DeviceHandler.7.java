package components.agent.handler;

import components.agent.interfaces.IDeviceHandler;
import components.agent.manager.AgentManager;
import components.agent.store.AgentStore;
import components.base.error.ErrorHandler;
import components.base.locking.ReadWriteLockObject;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.common.store.DbEngineTypes;
import components.core.device.NetworkDevice;
import components.core.device.SupplyPart;
import components.core.device.Toner;
import components.core.device.list.DeviceList;
import components.core.device.list.SupplyPartList;
import components.core.interfaces.CommandEnum;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class DeviceHandler implements IDeviceHandler {
	private DeviceList managedDevices;
	private DeviceList unmanagedDevices;

	private ReadWriteLockObject supplyUpdateLock = new ReadWriteLockObject();

	protected String agentId;

	@Override
	public void importSuppliesList(SupplyPartList supplyList, boolean clean) throws Exception {
		try {
			this.supplyUpdateLock.getWriteLock();
			LogManager.logger.getLog().info("Importing SupplyPart List for Agent: " + this.agentId);

			if (clean)
				cleanDuplicateParts(null);

			int added = 0;
			int updated = 0;

			AgentStore target = AgentManager.getInstance().getStoreHandler(this.agentId).getStore();
			target.getDataStore().connection.setAutoCommit(false);

			if (target.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded) {
				target.execStatement("SET FILES LOG FALSE");
				target.execStatement("CHECKPOINT");
			}

			try {
				for (SupplyPart inPart : supplyList) {
					SupplyPart oldpart = null;
					if (!StringUtils.isNullOrEmpty(inPart.partId)) {
						oldpart = getSupplyParts().getById(inPart.partId);
					}

					oldpart = getSupplyParts().getByPart(inPart);

					if (oldpart != null) {
						if (!inPart.matches(oldpart)) {
							AgentManager.getInstance().getStoreHandler(this.agentId).deletePart(oldpart);
							getSupplyParts().delete(oldpart);
							SupplyPart updatedPart = inPart.clonePart();
							updatedPart.updateTimestamp();
							getSupplyParts().add(updatedPart);
							AgentManager.getInstance().getStoreHandler(this.agentId).persistSupplyPart(updatedPart);							
							this.updateOpenOrders(inPart, oldpart.partId);
							updated++;
						}
					} else {
						SupplyPart outPart = inPart.clonePart();
						AgentManager.getInstance().getStoreHandler(this.agentId).persistSupplyPart(outPart);
						getSupplyParts().add(outPart);
						added++;
					}
				}
			} finally {
				if (target.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded) {
					target.execStatement("CHECKPOINT");
					target.execStatement("SET FILES LOG TRUE");
				}
				target.getDataStore().connection.commit();
				target.getDataStore().connection.setAutoCommit(true);
			}

			reasignParts();

			if (AgentManager.getInstance().isServerSite()) {
				AgentManager.getInstance().getAgentHandlerHolder(this.agentId).getCommandHandler()
						.runCmd(CommandEnum.ReasignParts, "", "", "", false);
			}

			buildSupplyFilterMap();

			LogManager.logger.getLog()
					.info(String.format("Updated %d parts / added %d new parts for Agent: %s", updated, added, this.agentId));
		} finally {
			this.supplyUpdateLock.releaseWriteLock();
		}
	}

	@Override
	public void importNeededSupplyParts(SupplyPartList supplyList, boolean clean, Logger log) throws Exception {
		try {
			this.supplyUpdateLock.getWriteLock();
			if (log != null)
				log.info("Importing needed SupplyParts for Agent: " + this.agentId);
			else
				LogManager.logger.getLog().info("Importing needed SupplyParts for Agent: " + this.agentId);

			if (clean)
				cleanDuplicateParts(log);

			int updated = 0;

			if (supplyList.size() > 0) {
				for (SupplyPart inPart : getSupplyParts().toArray(new SupplyPart[getSupplyParts().size()])) {
					SupplyPart globalpart = supplyList.getByPart(inPart);
					if (globalpart != null) {
						if (!inPart.matches(globalpart)) {
							AgentManager.getInstance().getStoreHandler(this.agentId).deletePart(inPart);
							getSupplyParts().delete(inPart);
							SupplyPart updatedPart = globalpart.clonePart();
							updatedPart.updateTimestamp();
							getSupplyParts().add(updatedPart);
							AgentManager.getInstance().getStoreHandler(this.agentId).persistSupplyPart(updatedPart);
							this.updateOpenOrders(updatedPart, inPart.partId);
							updated++;
						}
					}
				}

				if (updated > 0) {
					reasignParts();

					if (AgentManager.getInstance().isServerSite()) {
						AgentManager.getInstance().getAgentHandlerHolder(this.agentId).getCommandHandler()
								.runCmd(CommandEnum.ReasignParts, "", "", "", false);
					}
				}
			}

			if (log != null)
				log.info(String.format("Updated %d parts  for Agent: %s", updated, this.agentId));
			else
				LogManager.logger.getLog()
						.info(String.format("Updated %d parts  for Agent: %s", updated, this.agentId));
		} finally {
			this.supplyUpdateLock.releaseWriteLock();			
		}
	}

	@Override
	public void resetSuppliesList() throws Exception {
		LogManager.logger.getLog().info("Resetting SupplyPart List for Agent: " + this.agentId);

		getSupplyParts().getWriteLock();
		try {
			for (SupplyPart part : getSupplyParts()) {
				AgentManager.getInstance().getStoreHandler(this.agentId).deletePart(part);
			}
			getSupplyParts().clear();
		} finally {
			getSupplyParts().releaseWriteLock();
		}

		reasignParts();

		if (AgentManager.getInstance().isServerSite()) {
			AgentManager.getInstance().getAgentHandlerHolder(this.agentId).getCommandHandler()
					.runCmd(CommandEnum.ReasignParts, "", "", "", false);
		}
	}

	@Override
	public void clearSuppliesList() throws Exception {
		LogManager.logger.getLog().info("Clearing SupplyPart List for Agent: " + this.agentId);

		getSupplyParts().getWriteLock();
		try {
			for (SupplyPart part : getSupplyParts()) {
				AgentManager.getInstance().getStoreHandler(this.agentId).deletePart(part);
			}
			getSupplyParts().clear();
		} finally {
			getSupplyParts().releaseWriteLock();
		}
	}

	@Override
	public void cleanUnusedParts() throws Exception {
		try {
			this.supplyUpdateLock.getWriteLock();
			LogManager.logger.getLog().info("Removing unused Parts for Agent: " + this.agentId);

			cleanDuplicateParts(null);

			reasignParts();

			int deleted = 0;
			List<SupplyPart> unusedParts = new ArrayList<SupplyPart>();
			unusedParts.addAll(getSupplyParts());
			
			for (NetworkDevice device : getPrintDevices()) {
				for (Toner toner : device.printDevice.toners) {
					if (unusedParts.contains(toner.getPart()))
						unusedParts.remove(toner.getPart());
				}				
			}
			
			AgentStore target = AgentManager.getInstance().getStoreHandler(this.agentId).getStore();			
			target.getDataStore().connection.setAutoCommit(false);

			if (target.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded) {
				target.execStatement("SET FILES LOG FALSE");			
			}

			try {			
				for (SupplyPart part : unusedParts) {
					AgentManager.getInstance().getStoreHandler(this.agentId).deletePart(part);
					getSupplyParts().remove(part);
					deleted++;
				}
			} finally {
				if (target.getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded) {
					target.execStatement("SET FILES LOG TRUE");
				}
				target.getDataStore().connection.commit();
				target.getDataStore().connection.setAutoCommit(true);
			}
			
			reasignParts();

			if (AgentManager.getInstance().isServerSite()) {
				AgentManager.getInstance().getAgentHandlerHolder(this.agentId).getCommandHandler()
						.runCmd(CommandEnum.ReasignParts, "", "", "", false);
			}

			LogManager.logger.getLog()
					.info(String.format("Removed %d unneeded parts for Agent: %s", deleted, this.agentId));
		} finally {
			this.supplyUpdateLock.releaseWriteLock();
		}
	}

	@Override
	public void reasignParts() throws Exception {
		this.managedDevices.getReadLock();
		try {
			for (NetworkDevice device : this.managedDevices) {
				try {
					device.reassignParts();
				} catch (Exception e) {
					ErrorHandler.handleException(e);
				}
			}
		} finally {
			this.managedDevices.releaseReadLock();
		}

		this.unmanagedDevices.getReadLock();
		try {
			for (NetworkDevice device : this.unmanagedDevices) {
				try {
					device.reassignParts();
				} catch (Exception e) {
					ErrorHandler.handleException(e);
				}
			}
		} finally {
			this.unmanagedDevices.releaseReadLock();
		}

		if (AgentManager.getInstance().isServerSite()) {
			AgentManager.getInstance().getAgentHandlerHolder(this.agentId).getCommandHandler()
					.runCmd(CommandEnum.ReasignParts, "", "", "", false);
		}
	}

	private void cleanDuplicateParts(Logger log) throws Exception {
		if (log != null)
			log.info("Cleaning possible duplicate parts for Agent: " + this.agentId);
		else
			LogManager.logger.getLog().info("Cleaning possible duplicate parts for Agent: " + this.agentId);

		int cleaned = 0;

		for (SupplyPart part : getSupplyParts().toArray(new SupplyPart[getSupplyParts().size()])) {
			List<SupplyPart> multiple = getSupplyParts().getAllByPart(part);

			if (multiple.size() > 1) {
				SupplyPart keep = null;

				for (SupplyPart part2 : multiple) {
					if (part2.tonerIndex > 0) {
						keep = part2;
						break;
					}
				}

				if (keep == null)
					keep = multiple.get(0);

				for (SupplyPart part2 : multiple) {
					if (!part2.partId.equalsIgnoreCase(keep.partId)) {
						if (!StringUtils.isNullOrEmpty(part2.supplyPartNo))
							keep.supplyPartNo = part2.supplyPartNo;

						if (part2.supplyPagesReach > 0 && keep.supplyPagesReach == 0)
							keep.supplyPagesReach = part2.supplyPagesReach;

						if (keep.supplyPagesCoverage == 5 && part2.supplyPagesCoverage != 5)
							keep.supplyPagesCoverage = part2.supplyPagesCoverage;

						if (keep.tonerMaxLevel == 0 && part2.tonerMaxLevel != 0)
							keep.tonerMaxLevel = part2.tonerMaxLevel;
						
						if (keep.querySupply && !part2.querySupply) {
							keep.querySupply = part2.querySupply;
						}

						if (keep.orderSupply && !part2.orderSupply) {
							keep.orderSupply = part2.orderSupply;
						}
						
						if (keep.allowInterpolate && !part2.allowInterpolate) {
							keep.allowInterpolate = part2.allowInterpolate;
						}
						
						if (!keep.forceInterpolate && part2.forceInterpolate) {
							keep.forceInterpolate = part2.forceInterpolate;
						}

						getSupplyParts().delete(part2);
						AgentManager.getInstance().getStoreHandler(this.agentId).deletePart(part2);
						cleaned++;
					}
				}
				
				keep.updateTimestamp();
				AgentManager.getInstance().getStoreHandler(this.agentId).persistSupplyPart(keep);				
			}
		}

		if (log != null)
			log.info(String.format("Cleaned %d duplicate parts for Agent: %s", cleaned, this.agentId));
		else
			LogManager.logger.getLog()
					.info(String.format("Cleaned %d duplicate parts for Agent: %s", cleaned, this.agentId));
	}

	public NetworkDevice findDevice(NetworkDevice device) throws Exception {
		NetworkDevice oldDevice = null;
		if (!StringUtils.isNullOrEmpty(device.macAddress)) {
			oldDevice = getManagedDevices().getByMac(device.macAddress);
			if (oldDevice == null)
				oldDevice = getUnmanagedDevices().getByMac(device.macAddress);
		} else if (!StringUtils.isNullOrEmpty(device.printDevice.serialNo)) {
			oldDevice = getManagedDevices().getBySerialNo(device.printDevice.serialNo);
			if (oldDevice == null)
				oldDevice = getUnmanagedDevices().getBySerialNo(device.printDevice.serialNo);
		} else if (!StringUtils.isNullOrEmpty(device.hostName)) {
			oldDevice = getManagedDevices().getByHostname(device.hostName);
			if (oldDevice == null)
				oldDevice = getUnmanagedDevices().getByHostname(device.hostName);
		} else if (!StringUtils.isNullOrEmpty(device.ipAddress)) {
			oldDevice = getManagedDevices().getByIp(device.ipAddress);
			if (oldDevice == null)
				oldDevice = getUnmanagedDevices().getByIp(device.ipAddress);
		}
		return oldDevice;
	}

}
