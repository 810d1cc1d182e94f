/*
 * Runs agent commands for one agent id: supply orders, changes and resets, acceptance of
 * inconsistent levels, device refreshes, MIB walks, software, model and key updates, sync and
 * service restart. On a server site, runCmd does not execute anything; it queues a RemoteCommand
 * in remoteCommands, and runRemoteCommands later drains that list in priority order. Device
 * commands look up the NetworkDevice and forward thin-agent devices to ThinAgentCore. Other
 * devices are refreshed over SNMP or the local agent while LockManager's SNMP and local-agent
 * locks are held, then persisted, and the locks and sessions are released in finally. Results are
 * plain strings such as "success", "" for an unknown device or localized text; failures are thrown
 * as exceptions.
 */
package components.agent.handler;

import components.agent.backend.AgentBackendService;
import components.agent.interfaces.IAgentHandlers;
import components.agent.manager.AgentManager;
import components.agent.sync.AgentSyncHandler;
import components.agent.thinagent.ThinAgentCore;
import components.agent.update.SystemUpdater;
import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.services.AgentService;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.version.UpdateRequest;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.definition.DefinitionCache;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.interfaces.CommandEnum;
import components.core.interfaces.ICommandHandler;
import components.core.localagent.LocalAgentCore;
import components.core.localagent.LocalAgentRequest;
import components.core.locale.ThreadLocalizer;
import components.core.manager.ConfigManager;
import components.core.manager.LockManager;
import components.core.snmp.DeviceWalker;
import components.core.snmp.SnmpCore;
import components.core.sync.RemoteCommand;
import components.core.sync.RemoteCommandList;
import components.core.update.UpdateProductTypes;
import components.snmp.SnmpApiExceptions;
import components.snmp.SnmpRequest;

import java.sql.Timestamp;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Each instance is bound to one agent id, which picks the per-agent handlers taken from
 * AgentManager.
 */
public class CommandHandler implements ICommandHandler {

	/**
	 * Key used for every AgentManager, ThinAgentCore, LocalAgentCore and DefinitionCache lookup in
	 * this class.
	 */
	protected String agentId;

	/**
	 * Commands queued by runCmd on a server site and consumed by runRemoteCommands.
	 */
	private RemoteCommandList remoteCommands;

	/**
	 * Private so that instances are only built by getNewInstance, which fills in agentId and the
	 * queue.
	 */
	private CommandHandler() {
		super();
	}

	/**
	 * Each call returns a separate handler with its own empty command queue.
	 */
	public static ICommandHandler getNewInstance(String agentId) throws Exception {
		CommandHandler instance = new CommandHandler();
		instance.agentId = agentId;
		instance.remoteCommands = new RemoteCommandList();
		return instance;
	}

	/**
	 * @return the RemoteCommands
	 */
	@Override
	synchronized public RemoteCommandList getRemoteCommands() {
		// Returns the live queue object itself, so changes made by the caller also change what
		// runRemoteCommands will run.
		return remoteCommands;
	}

	/**
	 * Queues the command without a session id, stamped with the current time.
	 */
	public void addRemoteCommand(CommandEnum cmd, String deviceId, String tonerId, String stringValue) {

		RemoteCommand rcmd = createRemoteCommand(cmd, deviceId, tonerId, stringValue);

		remoteCommands.add(rcmd);

	}

	private RemoteCommand createRemoteCommand(CommandEnum cmd, String deviceId, String tonerId, String stringValue) {
		RemoteCommand rcmd = new RemoteCommand();
		// The record timestamp is the moment the command object is created, not the moment it
		// runs.
		rcmd.recordTimestamp = new Timestamp(new Date().getTime());
		rcmd.deviceId = deviceId;
		rcmd.tonerId = tonerId;
		rcmd.stringValue = stringValue;
		rcmd.remoteCmd = cmd;
		return rcmd;
	}

	/**
	 * Same as the overload above, but it also carries the caller's session id; updateDevice and
	 * updateDeviceFull use it when forwarding to a thin agent.
	 */
	private RemoteCommand createRemoteCommand(CommandEnum cmd, String deviceId, String tonerId, String stringValue, String sessionId) {
		RemoteCommand rcmd = new RemoteCommand();
		rcmd.recordTimestamp = new Timestamp(new Date().getTime());
		rcmd.deviceId = deviceId;
		rcmd.tonerId = tonerId;
		rcmd.stringValue = stringValue;
		rcmd.sessionId = sessionId;
		rcmd.remoteCmd = cmd;
		return rcmd;
	}

	@Override
	public String runCmd(CommandEnum cmd, String deviceId, String tonerId, String stringValue, boolean isRemoteCmd) throws Exception {
		// Passes a null session id, so UpdateDevice commands forwarded to a thin agent through
		// this overload carry no session.
		return runCmd(cmd, deviceId, tonerId, stringValue, isRemoteCmd, null);
	}

	@Override
	public String runCmd(CommandEnum cmd, String deviceId, String tonerId, String stringValue, boolean isRemoteCmd, String sessionId) throws Exception {
		// On a server site the command is only queued and the localized "requested" text is
		// returned; the sessionId argument is not stored with it.
		if (AgentManager.getInstance().isServerSite()) {
			addRemoteCommand(cmd, deviceId, tonerId, stringValue);
			return ThreadLocalizer.getRestLocalizer().remoteCmdRequested;
		}

		Logger logger = null;

		// Remote commands log to the sync log; local calls, and remote calls where the sync log is
		// null, fall back to the general log.
		if (isRemoteCmd) {
			logger = LogManager.logger.getLogSync();
		}
		if (logger == null) {
			logger = LogManager.logger.getLog();
		}

		// Each case logs the call and then delegates. CancelSupplyOrder runs cancelLastOrder,
		// SyncNow runs snycAgent(false) and Syncfull runs snycAgent(true). An unhandled enum value
		// returns "invalid command" instead of throwing.
		switch (cmd) {
			case AcceptIncLevels:
				if (logger != null) logger.info("CommandHandler executing " + (isRemoteCmd ? "Cmd: " : "RemoteCmd: acceptLevels(" + deviceId + ", " + tonerId + ")"));
				return acceptLevels(deviceId, tonerId);
			case ChangeSupply:
				if (logger != null) logger.info("CommandHandler executing " + (isRemoteCmd ? "Cmd: " : "RemoteCmd: changeSupply(" + deviceId + ", " + tonerId + ")"));
				return changeSupply(deviceId, tonerId);
			case OrderSupply:
				if (logger != null) logger.info("CommandHandler executing " + (isRemoteCmd ? "Cmd: " : "RemoteCmd: orderSupply(" + deviceId + ", " + tonerId + ")"));
				return orderSupply(deviceId, tonerId);
			case ResetSupplyOrder:
				if (logger != null) logger.info("CommandHandler executing " + (isRemoteCmd ? "Cmd: " : "RemoteCmd: clearLastOrder(" + deviceId + ", " + tonerId + ")"));
				return clearLastOrder(deviceId, tonerId);
			case CancelSupplyOrder:
				if (logger != null) logger.info("CommandHandler executing " + (isRemoteCmd ? "Cmd: " : "RemoteCmd: clearLastOrder(" + deviceId + ", " + tonerId + ")"));
				return cancelLastOrder(deviceId, tonerId);
			case UpdateDevice:
				if (logger != null) logger.info("CommandHandler executing " + (isRemoteCmd ? "Cmd: " : "RemoteCmd: updateDevice(" + deviceId + ")"));
				return updateDevice(deviceId, sessionId);
			case UpdateDeviceFull:
				if (logger != null) logger.info("CommandHandler executing " + (isRemoteCmd ? "Cmd: " : "RemoteCmd: updateDeviceFull(" + deviceId + ")"));
				return updateDeviceFull(deviceId, sessionId);
			case AgentUpdate:
				if (logger != null) logger.info("CommandHandler executing " + (isRemoteCmd ? "Cmd: " : "RemoteCmd: agentUpdate()"));
				return agentUpdate();
			case ModelUpdate:
				if (logger != null) logger.info("CommandHandler executing " + (isRemoteCmd ? "Cmd: " : "RemoteCmd: modelUpdate()"));
				return modelUpdate();
			case KeyUpdate:
				if (logger != null) logger.info("CommandHandler executing " + (isRemoteCmd ? "Cmd: " : "RemoteCmd: keyUpdate()"));
				return keyUpdate();
			case ResetSupplyChange:
				if (logger != null) logger.info("CommandHandler executing " + (isRemoteCmd ? "Cmd: " : "RemoteCmd: clearLastChange(" + deviceId + ", " + tonerId + ")"));
				return clearLastChange(deviceId, tonerId);
			case DoDeviceWalk:
				if (logger != null) logger.info("CommandHandler executing " + (isRemoteCmd ? "Cmd: " : "RemoteCmd: doDeviceWalk(" + deviceId + ", " + stringValue + ")"));
				return doDeviceWalk(deviceId, stringValue);
			case SendLogFiles:
				if (logger != null) logger.info("CommandHandler executing " + (isRemoteCmd ? "Cmd: " : "RemoteCmd: sendLogFiles()"));
				return sendLogFiles();
			case ReasignParts:
				if (logger != null) logger.info("CommandHandler executing " + (isRemoteCmd ? "Cmd: " : "RemoteCmd: reasignParts()"));
				return reasignParts();
			case SyncNow:
				if (logger != null) logger.info("CommandHandler executing " + (isRemoteCmd ? "Cmd: " : "RemoteCmd: syncNow()"));
				return snycAgent(false);
			case Syncfull:
				if (logger != null) logger.info("CommandHandler executing " + (isRemoteCmd ? "Cmd: " : "RemoteCmd: syncfull()"));
				return snycAgent(true);
			case RestartService:
				if (logger != null) logger.info("CommandHandler executing " + (isRemoteCmd ? "Cmd: " : "RemoteCmd: restartService()"));
				return restartService();
			default:
				return "invalid command";
		}

	}

	@Override
	public void runRemoteCommands() {
		// The array is sized from the current queue length and filled from the priority-sorted
		// list, so commands added during the loop are not run in this pass.
		RemoteCommand[] cmdArray = new RemoteCommand[remoteCommands.size()];
		for (RemoteCommand cmd : remoteCommands.sortByPrio().toArray(cmdArray)) {
			try {
				// A push sync is flagged only on the exact string "success"; localized results
				// such as remoteCmdRequested, "" or "no update" do not set it.
				if (runCmd(cmd.remoteCmd, cmd.deviceId, cmd.tonerId, cmd.stringValue, true).equals("success")) {
					AgentManager.getInstance().getConfigHandler(agentId).setPushSyncRequested(true);
				}
			} catch (Exception e) {
				// A failing command is logged to the sync log and the loop goes on with the next
				// command.
				ErrorHandler.handleException(LogManager.logger.getLogSync(), e, true);
			} finally {
				// Removal sits in finally, so a command leaves the queue whether it succeeded or
				// threw; it is never retried.
				remoteCommands.remove(cmd);
			}
		}
	}

	public void runRemoteCommand(RemoteCommand rcmd) {

	}

	/**
	 * The email argument is the command's stringValue. The walk runs through the definition
	 * handler's mibWalk; if that returns null, no file is saved or mailed, but the method still
	 * returns "success".
	 */
	private String doDeviceWalk(String deviceId, String email) throws Exception {
		if (!StringUtils.isNullOrEmpty0(deviceId)) {
			NetworkDevice device = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceById(deviceId);
			String fileName = "";
			DeviceWalker walker = AgentManager.getInstance().getDefinitionHandler(agentId).mibWalk(device, null, null, false);
			if (walker != null) {
				fileName = walker.saveWalk();
				// The walk file is mailed only if the SMTP config or the manager mail config
				// passes its check and an address was given. The subject is "SupportFile:"
				// followed by the device manufacturer and model.
				if ((AgentManager.getInstance().getConfigHandler(agentId).getSmtpConfig().checkConfig() || AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig().checkManagerMailConfig()) && !StringUtils.isNullOrEmpty(email)) {
					AgentManager.getInstance().getNotificationHandler(agentId).sendMibWalk(fileName, email, "SupportFile:" + device.manufacturer + " - " + device.model);
				}
			}

			return "success";
		} else {
			// A deviceId that StringUtils.isNullOrEmpty0 rejects fails here before any lookup.
			throw new Exception("Required Parameters: deviceId");
		}
	}

	/**
	 * Refreshes one device on demand. Thin-agent devices are forwarded with the session id.
	 * Printers pass a license check and get the full update options. Other devices get the add
	 * options and are stored through persistDeviceFull.
	 */
	private String updateDevice(String deviceId, String sessionId) throws Exception {
		if (!StringUtils.isNullOrEmpty0(deviceId)) {
			NetworkDevice device = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceById(deviceId);
			if (device.extServiceTypes == AgentService.service_THINAGENT) {
				// No local refresh happens for a thin-agent device; the caller gets the localized
				// "requested" text instead of "success".
				ThinAgentCore.getInstance(agentId).sendRemoteCmd(createRemoteCommand(CommandEnum.UpdateDevice, deviceId, "", "", sessionId));
				return ThreadLocalizer.getRestLocalizer().remoteCmdRequested;
			} else if (device.isPrinter()) {
				// Keys are checked before reading hasLicense and useLicense. For example,
				// useLicense true with hasLicense false throws noLicense, while useLicense false
				// throws licenseDeactivated whatever hasLicense holds.
				AgentManager.getInstance().getLicenseHandler(agentId).checkKeys();
				if (!device.hasLicense && device.useLicense) {
					throw new LoggedException(ThreadLocalizer.getRestLocalizer().noLicense);
				}
				if (!device.useLicense) {
					throw new LoggedException(ThreadLocalizer.getRestLocalizer().licenseDeactivated);
				}
				NetworkDevice.setFullUpdateOptions(device);
				AgentManager.getInstance().getDeviceHandler(agentId).fetchDeviceData(device, "manual Device update");
				AgentManager.getInstance().getDeviceHandler(agentId).persistFetchedDeviceData(device);
			} else {
				NetworkDevice.setDeviceAddOptions(device);
				AgentManager.getInstance().getDeviceHandler(agentId).fetchDeviceData(device, "manual Device update");
				AgentManager.getInstance().getStoreHandler(agentId).persistDeviceFull(device);
			}
			// These checks run after the data has already been persisted, so a device with the
			// DeviceValidate warning bit set, or one that cannot be reached, is still stored
			// before the exception is thrown.
			if ((device.trackingWarningFlags & TrackingWarningFlags.DeviceValidate.getValue()) > 0) {
				throw new LoggedException(ThreadLocalizer.getRestLocalizer().deviceMacInvalid);
			}
			if (!device.isReachable) {
				LoggedException ex = new LoggedException(ThreadLocalizer.getRestLocalizer().deviceNotReachable);
				// pop takes the SNMP error recorded for this IP address, if there is one, and
				// attaches it as the cause of the deviceNotReachable exception.
				Exception cause = SnmpApiExceptions.pop(device.ipAddress);
				if (cause != null) {
					ex.initCause(cause);
				}
				throw new LoggedException(ex);
			}
			return "success";
		} else {
			throw new Exception("Required Parameters: deviceId");
		}
	}

	/**
	 * Works like updateDevice with two differences: the device's definition update cache is
	 * cleared first, and printers get setDeviceAddOptions instead of setFullUpdateOptions.
	 */
	private String updateDeviceFull(String deviceId, String sessionId) throws Exception {
		if (!StringUtils.isNullOrEmpty0(deviceId)) {
			NetworkDevice device = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceById(deviceId);
			if (device.extServiceTypes == AgentService.service_THINAGENT) {
				ThinAgentCore.getInstance(agentId).sendRemoteCmd(createRemoteCommand(CommandEnum.UpdateDeviceFull, deviceId, "", "", sessionId));
				return ThreadLocalizer.getRestLocalizer().remoteCmdRequested;
			} else {
				DefinitionCache.getInstance(agentId).clearUpdateCache(device);
				if (device.isPrinter()) {
					AgentManager.getInstance().getLicenseHandler(agentId).checkKeys();
					if (!device.hasLicense && device.useLicense) {
						throw new LoggedException(ThreadLocalizer.getRestLocalizer().noLicense);
					}
					if (!device.useLicense) {
						throw new LoggedException(ThreadLocalizer.getRestLocalizer().licenseDeactivated);
					}
					NetworkDevice.setDeviceAddOptions(device);
					AgentManager.getInstance().getDeviceHandler(agentId).fetchDeviceData(device, "manual full Device update");
					AgentManager.getInstance().getDeviceHandler(agentId).persistFetchedDeviceData(device);
				} else {
					NetworkDevice.setDeviceAddOptions(device);
					AgentManager.getInstance().getDeviceHandler(agentId).fetchDeviceData(device, "manual full Device update");
					AgentManager.getInstance().getStoreHandler(agentId).persistDeviceFull(device);
				}
				if ((device.trackingWarningFlags & TrackingWarningFlags.DeviceValidate.getValue()) > 0) {
					throw new LoggedException(ThreadLocalizer.getRestLocalizer().deviceMacInvalid);
				}
				if (!device.isReachable) {
					LoggedException ex = new LoggedException(ThreadLocalizer.getRestLocalizer().deviceNotReachable);
					Exception cause = SnmpApiExceptions.pop(device.ipAddress);
					if (cause != null) {
						ex.initCause(cause);
					}
					throw new LoggedException(ex);
				}
				return "success";
			}
		} else {
			throw new Exception("Required Parameters: deviceId");
		}
	}

	/**
	 * Orders supply on a given device's toner
	 * 
	 * @param deviceId
	 * @param tonerId
	 * @return
	 * @throws Exception
	 */
	private String orderSupply(String deviceId, String tonerId) throws Exception {
		// Held so the finally block can close the SNMP session opened for the refresh.
		SnmpRequest request = null;
		try {
			NetworkDevice device = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceById(deviceId);
			if (device == null) {
				return "";
			} else {

				// Only devices that are not thin agents are refreshed here. The SNMP lock is taken
				// before the local-agent lock, and finally frees them in the reverse order. If
				// getNewValidatedRequest returns null, the order still goes ahead on the stored
				// data.
				if (device.extServiceTypes != AgentService.service_THINAGENT) {
					LockManager.getInstance().getSnmpLock();
					LockManager.getInstance().getLocalAgentLock();
					request = SnmpCore.getInstance().getNewValidatedRequest(device, device.getSnmpSetting());
					if (request != null) {
						SnmpCore.getInstance().getDevicePrintCounters(device, request, false);
						SnmpCore.getInstance().getDeviceTonersLevels(device, request, tonerId, false, true);
					}
				}

				if ((device.trackingWarningFlags & TrackingWarningFlags.DeviceValidate.getValue()) > 0) {
					throw new LoggedException(ThreadLocalizer.getRestLocalizer().deviceMacInvalid);
				}
				Toner toner = device.printDevice.toners.getById(tonerId);
				// A toner that is already ordered is rejected unless that order was canceled; a
				// canceled order can be placed again.
				if (toner.isTonerOrdered && !toner.isOrderCanceled) {
					throw new LoggedException(ThreadLocalizer.getRestLocalizer().supplyAllreadyOrdered);
				}
				// The refreshed counters and levels are persisted before buildTonerOrder, so the
				// order is built from current values.
				AgentManager.getInstance().getDeviceHandler(agentId).persistFetchedDeviceData(device, true, true, false, false, false, false, false, false);
				AgentManager.getInstance().getDeviceHandler(agentId).buildTonerOrder(device, device.printDevice.toners.getById(tonerId), true, false, null);
				if (device!=null && LogHandler.getHandler(LogManager.logger).logSnmp!=null) {
					LogHandler.getHandler(LogManager.logger).logSnmp.info("Manual SupplyOrder executed for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription); 
				}

				// For thin-agent devices the changed device state is sent to the thin agent that
				// owns the device, looked up by device id among the thin-agent clients.
				if (device.extServiceTypes == AgentService.service_THINAGENT) {
					ThinAgentCore.getInstance(agentId).sendSyncData(device, AgentManager.getInstance().getAgentHandlerHolder(agentId).getThinAgentClients().getDeviceAgentId(device.deviceId), AgentManager.getInstance().getStoreHandler(agentId), 0, null);
				}
			}
			return "success";
		} finally {
			// Runs on every path, including the early "" return and exceptions, before the SNMP
			// session is closed.
			LockManager.getInstance().freeLocalAgentLock();
			LockManager.getInstance().freeSnmpLock();
			if (request != null) {
				request.closeSession();
			}
			request = null;
		}
	}

	/**
	 * Resets the toner's last order by calling clearLastOrder(true); this differs from
	 * cancelLastOrder only in that argument. No refresh or lock is involved, and an unknown device
	 * still returns "success".
	 */
	private String clearLastOrder(String deviceId, String tonerId) throws Exception {
		NetworkDevice device = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceById(deviceId);
		if (device != null) {
			Toner toner = device.printDevice.toners.getById(tonerId);
			toner.clearLastOrder(true);
			if (toner!=null && LogHandler.getHandler(LogManager.logger).logSnmp!=null) {
				LogHandler.getHandler(LogManager.logger).logSnmp.info("Clear Last Order executed for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
			}

			if (device.extServiceTypes == AgentService.service_THINAGENT) {
				ThinAgentCore.getInstance(agentId).sendSyncData(device, AgentManager.getInstance().getAgentHandlerHolder(agentId).getThinAgentClients().getDeviceAgentId(device.deviceId), AgentManager.getInstance().getStoreHandler(agentId), 0, null);
			}
		}
		return "success";
	}

	/**
	 * Same flow as clearLastOrder but calls toner.clearLastOrder(false), then logs and syncs a
	 * thin-agent device in the same way.
	 */
	private String cancelLastOrder(String deviceId, String tonerId) throws Exception {
		NetworkDevice device = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceById(deviceId);
		if (device != null) {
			Toner toner = device.printDevice.toners.getById(tonerId);
			toner.clearLastOrder(false);
			if (toner!=null && LogHandler.getHandler(LogManager.logger).logSnmp!=null) {
				LogHandler.getHandler(LogManager.logger).logSnmp.info("Cancel Last Order executed for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
			}
			if (device.extServiceTypes == AgentService.service_THINAGENT) {
				ThinAgentCore.getInstance(agentId).sendSyncData(device, AgentManager.getInstance().getAgentHandlerHolder(agentId).getThinAgentClients().getDeviceAgentId(device.deviceId), AgentManager.getInstance().getStoreHandler(agentId), 0, null);
			}
		}
		return "success";
	}

	/**
	 * Clears the toner's last recorded change, logs it and pushes the device to its thin agent if
	 * it has one; an unknown device still returns "success".
	 */
	private String clearLastChange(String deviceId, String tonerId) throws Exception {
		NetworkDevice device = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceById(deviceId);
		if (device != null) {
			Toner toner = device.printDevice.toners.getById(tonerId);
			toner.clearLastChange();
			if (toner!=null && LogHandler.getHandler(LogManager.logger).logSnmp!=null) {
				LogHandler.getHandler(LogManager.logger).logSnmp.info("Clear Last Change executed for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
			}
			if (device.extServiceTypes == AgentService.service_THINAGENT) {
				ThinAgentCore.getInstance(agentId).sendSyncData(device, AgentManager.getInstance().getAgentHandlerHolder(agentId).getThinAgentClients().getDeviceAgentId(device.deviceId), AgentManager.getInstance().getStoreHandler(agentId), 0, null);
			}
		}
		return "success";
	}

	/**
	 * Records a manual supply change. It uses the same lock, refresh and session handling as
	 * orderSupply, but has no "already ordered" guard and calls buildTonerChange.
	 */
	private String changeSupply(String deviceId, String tonerId) throws Exception {
		SnmpRequest request = null;
		try {
			NetworkDevice device = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceById(deviceId);
			if (device == null) {
				return "";
			} else {

				if (device.extServiceTypes != AgentService.service_THINAGENT) {
					LockManager.getInstance().getSnmpLock();
					LockManager.getInstance().getLocalAgentLock();
					request = SnmpCore.getInstance().getNewValidatedRequest(device, device.getSnmpSetting());
					if (request != null) {
						SnmpCore.getInstance().getDevicePrintCounters(device, request, false);
						SnmpCore.getInstance().getDeviceTonersLevels(device, request, tonerId, false, true);
					}
				}

				if ((device.trackingWarningFlags & TrackingWarningFlags.DeviceValidate.getValue()) > 0) {
					throw new LoggedException(ThreadLocalizer.getRestLocalizer().deviceMacInvalid);
				}
				// The data is persisted before the toner is looked up and passed to
				// buildTonerChange, so the change record sees the refreshed levels.
				AgentManager.getInstance().getDeviceHandler(agentId).persistFetchedDeviceData(device, true, true, false, false, false, false, false);
				Toner toner = device.printDevice.toners.getById(tonerId);
				AgentManager.getInstance().getDeviceHandler(agentId).buildTonerChange(device, toner, true, null);
				if (device!=null && LogHandler.getHandler(LogManager.logger).logSnmp!=null) {
					LogHandler.getHandler(LogManager.logger).logSnmp.info("Manual SupplyChange executed for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
				}

				if (device.extServiceTypes == AgentService.service_THINAGENT) {
					ThinAgentCore.getInstance(agentId).sendSyncData(device, AgentManager.getInstance().getAgentHandlerHolder(agentId).getThinAgentClients().getDeviceAgentId(device.deviceId), AgentManager.getInstance().getStoreHandler(agentId), 0, null);
				}
			}
			return "success";
		} finally {
			LockManager.getInstance().freeLocalAgentLock();
			LockManager.getInstance().freeSnmpLock();
			if (request != null) {
				request.closeSession();
			}
			request = null;
		}
	}

	/**
	 * Accepts inconsistent levels for one toner, or for the whole device when tonerId is empty.
	 * Thin-agent devices are forwarded without a session. Local-agent devices are reread through
	 * LocalAgentCore and all others over SNMP. The result is then checked and persisted.
	 */
	private String acceptLevels(String deviceId, String tonerId) throws Exception {
		SnmpRequest request = null;
		LocalAgentRequest laRequest = null;
		try {
			NetworkDevice device = AgentManager.getInstance().getDeviceHandler(agentId).getDeviceById(deviceId);
			if (device != null) {

				// Returns before any lock is taken; the finally block still runs its release calls
				// on this path.
				if (device.extServiceTypes == AgentService.service_THINAGENT) {
					ThinAgentCore.getInstance(agentId).sendRemoteCmd(createRemoteCommand(CommandEnum.AcceptIncLevels, deviceId, tonerId, ""));
					return ThreadLocalizer.getRestLocalizer().remoteCmdRequested;
				} else {
					LockManager.getInstance().getSnmpLock();
					LockManager.getInstance().getLocalAgentLock();

					// Local-agent devices are reread over a LocalAgentRequest instead of SNMP. If
					// connectAgent returns false, "failed" is returned. If connecting throws, the
					// error goes to AgentErrorHandler and the update is still tried.
					if (device.deviceType == DeviceTypes.SCLocalAgent.getValue()) {
						laRequest = LocalAgentCore.getInstance(agentId).getNewRequest(device);
						if (laRequest != null) {
							try {
								if (!LocalAgentCore.getInstance(agentId).connectAgent(device, laRequest, true)) {
									return "failed";
								}
							} catch (Exception e) {
								AgentErrorHandler.handleException(e, device);
							}
							// These three options are set so that updateLocalDevice rereads
							// counters, toners and toner levels.
							device.updateOptions.counters = true;
							device.updateOptions.toners = true;
							device.updateOptions.tonerLevels = true;
							LocalAgentCore.getInstance(agentId).updateLocalDevice(device, laRequest, true, tonerId); 
						}
					} else {
						request = SnmpCore.getInstance().getNewValidatedRequest(device, device.getSnmpSetting());
						if (request != null) {
							SnmpCore.getInstance().getDevicePrintCounters(device, request, false);
							// Here the two trailing flags are true, false, the reverse of the
							// order and change calls, which pass false, true.
							SnmpCore.getInstance().getDeviceTonersLevels(device, request, tonerId, true, false);
						}
					} 
				}
				// Reachability is checked before the DeviceValidate bit, the reverse of
				// updateDevice, and both checks run before anything is persisted.
				if (!device.isReachable) {
					throw new LoggedException(ThreadLocalizer.getRestLocalizer().deviceNotReachable);
				}
				if ((device.trackingWarningFlags & TrackingWarningFlags.DeviceValidate.getValue()) > 0) {
					throw new LoggedException(ThreadLocalizer.getRestLocalizer().deviceMacInvalid);
				}
				AgentManager.getInstance().getDeviceHandler(agentId).persistFetchedDeviceData(device, true, true, false, false, false, false, false);
				if (!StringUtils.isNullOrEmpty(tonerId)) {
					Toner toner = device.printDevice.toners.getById(tonerId);
					if (device!=null && LogHandler.getHandler(LogManager.logger).logSnmp!=null) {
						LogHandler.getHandler(LogManager.logger).logSnmp.info("Accept inconsistent Levels executed for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
					}
				} else {
					if (device!=null && LogHandler.getHandler(LogManager.logger).logSnmp!=null) {
						LogHandler.getHandler(LogManager.logger).logSnmp.info("Accept inconsistent Levels executed for device: " + device.getDeviceLogShort());
					}
				}
				return "success";
			} else {
				return "";
			}
		} finally {
			LockManager.getInstance().freeLocalAgentLock();
			LockManager.getInstance().freeSnmpLock();
			if (request != null) {
				request.closeSession();
			}
			// Both kinds of session are closed because either path may have opened one.
			if (laRequest != null) {
				laRequest.closeSession();
			}
			request = null;
			laRequest = null;
		}
	}

	/**
	 * Asks SystemUpdater for a package. An agent update is installed only if it is available,
	 * usable and of type agentUpdate. A JRE update needs only availability and type jreUpdate, so
	 * updateUseable is not checked for it. Any other response returns "no update".
	 */
	public String agentUpdate() throws Exception {
		IAgentHandlers agentData = AgentManager.getInstance().getAgentHandlerHolder(agentId);
		LogHandler.getHandler(LogManager.logger).getLog().info("Checking for available Agent Update");
		SystemUpdater systemUpdater = new SystemUpdater();
		UpdateRequest uResponse = systemUpdater.checkForUpdatePackage(agentData, true);
		if (uResponse.updateAvailable && uResponse.updateUseable && uResponse.productType == UpdateProductTypes.agentUpdate.getValue()) {
			systemUpdater.getAgentUpdate(agentData, uResponse);
			return "success";
		} else if (uResponse.updateAvailable && uResponse.productType == UpdateProductTypes.jreUpdate.getValue()) {
			systemUpdater.getJREUpdate(agentData, uResponse, AgentBackendService.getInstance());
			return "success";
		} else {
			return "no update";
		}
	}

	public String modelUpdate() throws Exception {
		IAgentHandlers agentData = AgentManager.getInstance().getAgentHandlerHolder(agentId);
		LogHandler.getHandler(LogManager.logger).getLog().info("Checking for available Model Update");
		SystemUpdater systemUpdater = new SystemUpdater();
		UpdateRequest uResponse = systemUpdater.checkForModelUpdate(agentData, true);
		if (uResponse.updateAvailable && uResponse.updateUseable) {
			// A usable model update is downloaded into the temp path from the system config.
			systemUpdater.getModelUpdate(agentData, uResponse, agentData.getConfigHandler().getSystemConfig().getTempPath());
			return "success";
		} else {
			return "no update";
		}
	}

	/**
	 * @return "no update" | "success" error thrown
	 * @throws Exception
	 */
	public String keyUpdate() throws Exception {
		IAgentHandlers agentData = AgentManager.getInstance().getAgentHandlerHolder(agentId);
		LogHandler.getHandler(LogManager.logger).getLog().info("Checking for available License Key Update");
		SystemUpdater systemUpdater = new SystemUpdater();
		// Both updateAvailable and updateUseable must be true; for example, an available but
		// unusable key update returns "no update".
		UpdateRequest uResponse = systemUpdater.checkForKeyUpdate(agentData, true);
		if (uResponse.updateAvailable && uResponse.updateUseable) {
			systemUpdater.getKeyUpdate(agentData, uResponse);
			return "success";
		} else {
			return "no update";
		}
	}

	/**
	 * trigger sending agent logfiles to server
	 * 
	 * @return
	 * @throws Exception
	 */
	public String sendLogFiles() throws Exception {
		IAgentHandlers agentData = AgentManager.getInstance().getAgentHandlerHolder(agentId);
		LogHandler.getHandler(LogManager.logger).getLog().info("Initiating Sending Agent Logfiles to Server");
		// Only sets the log-sync flag on the config handler and returns "success" at once; no
		// files are sent inside this method.
		agentData.getConfigHandler().setLogSyncRequested(true);
		return "success";
	}

	/**
	 * reasign all relevant Parts for all SNMP Devices
	 * 
	 * @return success on allways
	 * @throws Exception
	 */
	public String reasignParts() throws Exception {
		IAgentHandlers agentData = AgentManager.getInstance().getAgentHandlerHolder(agentId);
		LogHandler.getHandler(LogManager.logger).getLog().info("Reasigning Parts");
		// Delegates to the device handler; the result is "success" unless that call throws.
		agentData.getDeviceHandler().reasignParts();
		return "success";
	}

	/**
	 * perform Sync with serverSide
	 * 
	 * @param full
	 *        - forces full sync
	 * @return default sync result = "success"
	 */
	public String snycAgent(boolean full) {
		// Stays "success" if an exception is caught, because the localized syncSuccess text is
		// only assigned after every step has run without throwing.
		String result = "success";
		try {
			boolean force = full;
			// The upstream lock is taken before the downstream lock, and finally frees them in the
			// same order.
			LockManager.getInstance().getUpstreamTaskLock();
			LockManager.getInstance().getDownstreamTaskLock();

			boolean syncRes = false;
			// The sync handler is built from the agent id in ConfigManager's current config, not
			// from this handler's agentId field.
			AgentSyncHandler syncHandler = AgentSyncHandler.getNewInstance(ConfigManager.getCurrentConfig().getAgentId());

			// on raspberry, ensure agent time is set
			if (RuntimeUtils.getInstance().isRaspberry()) {
				syncHandler.syncTime();
			}

			// Build, send and bidirectional receive form a chain; each step runs only if the one
			// before returned true.
			syncRes = syncHandler.buildSyncData(force, true);
			if (syncRes) {
				syncRes = syncHandler.sendSyncData(force, true);
			}
			if (syncRes) {
				syncRes = syncHandler.receiveBidiSyncData(force, true);
			}

			// After a fully successful pass, if a full or push sync is requested in the current
			// config, a fresh handler runs a second build and send with both flags false. Its
			// outcome does not change the returned text.
			if (syncRes & (ConfigManager.getCurrentConfig().isFullSyncRequested() || ConfigManager.getCurrentConfig().isPushSyncRequested())) {
				if (ConfigManager.getCurrentConfig().isFullSyncRequested()) {
					LogManager.logger.getLogSync().info("Full Upstream Sync requested");
				}

				syncHandler = AgentSyncHandler.getNewInstance(ConfigManager.getCurrentConfig().getAgentId());
				if (syncHandler.buildSyncData(false, false)) {
					syncRes = syncHandler.sendSyncData(false, false);
				}
			}
			result = ThreadLocalizer.getRestLocalizer().syncSuccess;
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		} finally {
			LockManager.getInstance().freeUpstreamTaskLock();
			LockManager.getInstance().freeDownstreamTaskLock();
		}
		return result;
	}

	public String restartService() {
		try {
			// The stop runs on a separate "Shutdown" thread after a one-second sleep, so "success"
			// is returned to the caller before the server is stopped.
			Thread thread = new Thread("Shutdown") {

				@Override
				public void run() {

					try {
						Thread.sleep(1000);
						AgentBackendService.getInstance().stopServer("restartservice", "restartservice", "restartservice", "restartservice");
					} catch (Exception e) {
						// Errors from the delayed stop are only logged on the background thread;
						// the caller has already received "success".
						ErrorHandler.handleException(e);
					}
				}
			};
			thread.start();
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		}
		return "success";
	}

}
