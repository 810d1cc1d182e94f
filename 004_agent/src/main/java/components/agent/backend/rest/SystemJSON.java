/*
 * Serves the agent's system REST endpoints from one servlet: doGet, doPut, doDelete and doPost
 * each read the path info, parse the request into AgentRequestParams, and switch on the path to a
 * case that reads or changes configuration, data stores, licenses, sync state, certificates or
 * updates. A case does not let its exceptions escape; it hands them to a per-request
 * ErrorCollector. A shared tail then emits either an error JSONResult built from the collector or
 * the case's own JSONResult marked successful. Some download cases write a file or image straight
 * to the response and return before that tail. Cases that replace the data store stop the
 * ScheduleManager, rebuild store handlers, queues and the SNMP core, then restart the scheduler,
 * and sync or engine changes hold LockManager task locks meanwhile.
 */
package components.agent.backend.rest;

import components.agent.backend.AgentBackendService;
import components.agent.backend.AgentRequestParams;
import components.agent.backup.AgentBackup;
import components.agent.handler.ConfigHandler;
import components.agent.handler.StoreHandler;
import components.agent.installer.CreateCustomInstaller;
import components.agent.manager.AgentManager;
import components.agent.manager.ConfigManager;
import components.agent.manager.QueueManager;
import components.agent.manager.ScheduleManager;
import components.agent.statistics.AgentState;
import components.agent.store.AgentStore;
import components.agent.sync.AgentSyncHandler;
import components.agent.thinagent.ThinAgentCore;
import components.agent.update.SystemUpdater;
import components.base.error.ErrorCollector;
import components.base.error.ErrorHandler;
import components.base.error.ErrorInfo;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.base.services.AgentServiceLinkList;
import components.base.utils.BeanUtils;
import components.base.utils.FileUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.utils.ZipUtils;
import components.base.version.UpdateRequest;
import components.common.backend.JSONResult;
import components.common.backend.StreamUtils;
import components.common.backend.login.IBackendLogin;
import components.common.backend.login.UserLogin;
import components.common.configuration.DatabaseConfig;
import components.common.mapper.JSONMapper;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.common.qrcode.QRCode;
import components.common.store.DataStoreConfig;
import components.common.store.DbEngineTypes;
import components.common.templates.TemplateParser;
import components.common.tplRenderer.RenderType;
import components.core.backend.BackendLocalization;
import components.core.configuration.BackupConfig;
import components.core.configuration.EventConfig;
import components.core.configuration.MibConfig;
import components.core.configuration.NetworkConfig;
import components.core.configuration.NotificationConfig;
import components.core.configuration.SmtpConfig;
import components.core.configuration.SnmpConfig;
import components.core.configuration.SnmpSetting;
import components.core.configuration.SupplyChangeSettings;
import components.core.configuration.SyncConfig;
import components.core.configuration.SystemConfig;
import components.core.configuration.TrackingConfig;
import components.core.configuration.UpdateConfig;
import components.core.device.Contract;
import components.core.device.DeviceGroup;
import components.core.device.NetworkDevice;
import components.core.device.TonerThresholdValue;
import components.core.device.alerts.AlertHandlingEntry;
import components.core.device.alerts.AlertHandlingSet;
import components.core.device.list.TonerThresholdList;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.helpers.CertGenerator;
import components.core.helpers.CertLoader;
import components.core.interfaces.CommandEnum;
import components.core.locale.ThreadLocalizer;
import components.core.manager.LockManager;
import components.core.manager.NetworkManager;
import components.core.netscan.ScanResult;
import components.core.snmp.SnmpCore;
import components.core.thinagent.ThinAgentClient;
import components.core.update.UpdateInfo;
import components.core.update.UpdateProductTypes;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.eclipse.jetty.util.URIUtil;

/**
 * Servlet whose four handler methods share one pattern: set the thread locale, parse params,
 * dispatch on the path, then build the response in a common tail that chooses between the
 * collector's errors and the case's result. The instance holds no per-request state; each call
 * builds its own collector, params and result.
 */
@SuppressWarnings("serial")
public class SystemJSON extends HttpServlet
{
    /**
     * Login backend passed in at construction; in the code shown it is read only by the DELETE
     * /thinAgentClients case, to name the user who removes a thin client.
     */
    public IBackendLogin agentLogin;

    /**
     * Stores the given login backend as is; no request handling depends on it except thin client
     * removal.
     */
    public SystemJSON(IBackendLogin backendLogin)
    {
        agentLogin = backendLogin;
    }

    /**
     * Resolves both paths to absolute form and removes "." and ".." segments, then compares them
     * element by element with Path.startsWith. For example, dir "/data/tpl" and file
     * "/data/tpl/../cfg/x" normalize to "/data/tpl" and "/data/cfg/x", so the result is false.
     * Because the comparison is by name elements and not by characters, "/data/tplx/a" does not
     * count as inside "/data/tpl". Relative inputs are resolved against the process working
     * directory before the comparison.
     */
    private static boolean isWithinDir(String dir, String file)
    {
        Path base = Paths.get(dir).toAbsolutePath().normalize();
        return Paths.get(file).toAbsolutePath().normalize().startsWith(base);
    }

    // the GUI gets the sync secrets masked: a masked one stays as the current config has it
    private static void restoreSyncSecrets(SyncConfig config, SyncConfig current)
    {
        if (config.getSyncServerLoginPasswd().equals("############"))
            config.setSyncServerLoginPasswd(current.getSyncServerLoginPasswd());
        if (config.getMailStoreConfig().getMailStorePasswd().equals("############"))
            config.getMailStoreConfig().setMailStorePasswd(current.getMailStoreConfig().getMailStorePasswd());
        if (config.getMailStoreConfig().getClientSecret().equals("############"))
            config.getMailStoreConfig().setClientSecret(current.getMailStoreConfig().getClientSecret());
        // The proxy check puts the literal first, so a null proxy password in the submitted config
        // is simply left as null. The three checks above call equals on the submitted value
        // itself.
        if ("############".equals(config.getProxyPassword()))
            config.setProxyPassword(current.getProxyPassword());
    }

    /**
     * Handles every GET path. Most cases put their data into result.data or call result.setData
     * and let the tail emit it as JSON. Download cases (health, QR image, root certificates,
     * getFile, non-server getLog) write to the response stream and return directly, so the tail
     * runs for them only when they fail.
     */
    @SuppressWarnings("incomplete-switch")
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // The locale comes from the request's language, so localized messages taken from
        // ThreadLocalizer further down match the caller's language.
        BackendLocalization.setupLocale(req.getLocale().getLanguage());
        try
        {
            // Resets the pooled request thread to normal priority. Exceptions from setPriority are
            // ignored, so a refusal never stops the request.
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        }
        catch (Exception ex) {}

        String path = req.getPathInfo();
        // The session must already carry a "sessionTemp" attribute. Its string form is the
        // per-session folder prefix that export, log and backup cases build file names under.
        String sessionTemp = req.getSession().getAttribute("sessionTemp").toString();

        // Collects all exceptions of this request. The tail checks hasError to choose between an
        // error response and a success response.
        ErrorCollector errorCollector = new ErrorCollector(LogManager.logger);
        JSONResult<?> result = null;

        if (RuntimeUtils.getInstance().logRestRequests)
            LogManager.logger.getLog().info(req.toString());

        AgentRequestParams params = null;
        // The result is created before params are parsed, so the tail can always read
        // result.message and result.nestedMessage, even when parsing fails and no case runs. Cases
        // that add data without creating their own result (the simple print license cases) fill
        // this instance.
        result = new JSONResult<Object>(req, resp);
        try
        {
            // If the request cannot be parsed, the failure is recorded, params stay null, the
            // switch is skipped, and the tail answers with the collected error.
            params = new AgentRequestParams(req);
            if (RuntimeUtils.getInstance().logRestParams)
                LogManager.logger.getLog().info(params.toString());
        }
        catch (Exception ex)
        {
            errorCollector.handleException(ex);
            LogManager.logger.getLog().info(req.toString());
        }

        if (params != null)
        {
            // Dispatch is by exact, case-sensitive match on the servlet path info. Any path not
            // listed lands in the default branch and is reported as an invalid REST call.
            switch (path)
            {
                // Times a forced save of all managed devices' fetched data. Only the save step is
                // timed: the device loop that marks devices for a full update runs before the
                // start time is taken.
                case "/testWritePerformance":
                {
                    try
                    {
                        // Marks each managed device for a full update and refreshes its
                        // timestamps. The persist step below reads the updateOptions flags set
                        // here, so this loop must come first.
                        for (NetworkDevice device : params.getAgentData().getDeviceHandler().getManagedDevices())
                        {
                            NetworkDevice.setFullUpdateOptions(device);
                            device.updateAllTimestamps();
                        }

                        Calendar calendar = Calendar.getInstance();
                        // Save mode 1 persists devices one at a time on this request thread. Mode
                        // 2 hands the whole list to the store's threaded writer. With any other
                        // mode value nothing is persisted, but the duration is still logged.
                        if (params.getAgentData().getConfigHandler().getSystemConfig().getFetchedDataSaveMode() == 1)
                        {
                            LogHandler.getHandler(LogManager.logger).logSnmp.info("Persisting fetched devices data");
                            for (NetworkDevice device : params.getAgentData().getDeviceHandler().getManagedDevices())
                            {
                                try
                                {
                                    // Tray data is saved when any of the four tray flags is set.
                                    // The non-short-circuit "|" evaluates all four flags, which is
                                    // harmless for plain booleans.
                                    boolean persistTrays = device.updateOptions.inputtrayLevels | device.updateOptions.outputtrayLevels
                                        | device.updateOptions.inputTrays | device.updateOptions.outputTrays;
                                    // A device whose type flag is set and which is not marked
                                    // deleted is first written in full through the store handler;
                                    // its fetched values are persisted in both branches.
                                    if (device.updateOptions.type && !device.deleted)
                                    {
                                        params.getAgentData().getStoreHandler().persistDeviceFull(device);
                                        params.getAgentData().getDeviceHandler().persistFetchedDeviceData(device,
                                            device.updateOptions.tonerLevels, device.updateOptions.counters, persistTrays,
                                            device.updateOptions.coverStatus, device.updateOptions.alerts, device.updateOptions.console,device.updateOptions.status);
                                    }
                                    else
                                    {
                                        params.getAgentData().getDeviceHandler().persistFetchedDeviceData(device,
                                            device.updateOptions.tonerLevels, device.updateOptions.counters, persistTrays,
                                            device.updateOptions.coverStatus, device.updateOptions.alerts, device.updateOptions.console,device.updateOptions.status);
                                    }
                                }
                                catch (Exception e)
                                {
                                    // A failure on one device is reported for that device and the
                                    // loop moves on, so one bad device does not stop the others
                                    // from being saved.
                                    AgentErrorHandler.handleException(e, device);
                                }
                            }
                            LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished persisting fetched device data");
                        }
                        else if (params.getAgentData().getConfigHandler().getSystemConfig().getFetchedDataSaveMode() == 2)
                        {
                            LogHandler.getHandler(LogManager.logger).logSnmp.info("Persisting fetched devices data");
                            params.getAgentData().getStoreHandler().getStore().persistFetchedDevicesThreaded(
                                params.getAgentData().getDeviceHandler().getManagedDevices(),
                                params.getAgentData().getConfigHandler().getSystemConfig().getMaxLoadingThreads());
                            LogHandler.getHandler(LogManager.logger).logSnmp.info("Finished persisting fetched device data");
                        }
                        Calendar calendar2 = Calendar.getInstance();
                        // Both Calendar instants are turned into UTC OffsetDateTimes only so
                        // Duration.between can measure them. toMinutes truncates, so a run of 90
                        // seconds is logged as 1 minute and a run under 60 seconds as 0.
                        Duration d = Duration.between(calendar.getTime().toInstant().atOffset(ZoneOffset.UTC), calendar2.getTime().toInstant().atOffset(ZoneOffset.UTC));
                        LogManager.logger.getLog().info("Saving all Devices data took: " + d.toMinutes() + " minutes.");
                    }
                    catch (Exception ex)
                    {
                        // The exception is only printed and not handed to the collector, so the
                        // tail still answers with success and an empty result even if saving
                        // failed.
                        ex.printStackTrace();
                    }
                    break;
                }
                // Health probe: sets status 200 and writes the config handler's task run record as
                // XML straight to the response, then returns so no JSON follows it.
                case "/health":
                {
                    try
                    {
                        resp.setStatus(HttpServletResponse.SC_OK);
                        XMLMapper.toXMLStream(params.getAgentData().getConfigHandler().getTasksRunned(), resp.getOutputStream());
                        return;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Builds a fresh AgentState object for each call; its constructor gathers the
                // state the GUI shows.
                case "/systemState": {
                    result = new JSONResult<>(req, resp);
                    try
                    {
                        result.setData(new AgentState());
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Runs the restart command through the command handler and returns its textual
                // answer as the result message, which the tail keeps instead of "success".
                case "/restartService": {
                result = new JSONResult<Object>(req, resp);
                try
                {
                    result.message = params.getAgentData().getCommandHandler().runCmd(CommandEnum.RestartService, "", "", "", false);
                    result.success = true;
                }
                catch (Exception ex)
                {
                    errorCollector.handleException(ex);
                }
                break;
                }
                // Returns the agent id as a PNG QR code download. The headers must be set before
                // the output stream is first written, so they come before generateQr. The method
                // then returns and skips the JSON tail.
                case "/qrimage.png":
                {
                    try
                    {
                        resp.setHeader("Pragma", "public");
                        resp.setHeader("Content-type", "image/png");
                        resp.setHeader("Content-Disposition", "attachment;filename=\"qrimage.png\"");
                        String agentId = params.getAgentData().getAgentId();
                        QRCode.generateQr(agentId, resp.getOutputStream());
                        return;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Adds a license key from the "licenseKey" parameter after trimming surrounding
                // whitespace. Without that parameter nothing happens and the tail reports plain
                // "success". A LoggedException goes to the collector with the flag false; other
                // exceptions go through the single-argument form.
                case "/addLicenseKey":
                {
                    try
                    {
                        result = new JSONResult<Object>(req, resp);
                        if (params.hasParameter("licenseKey"))
                        {
                            String key = params.getParameter("licenseKey").trim();
                            params.getAgentData().getLicenseHandler().addLicenseKey(key);
                            result.message = ThreadLocalizer.getRestLocalizer().keySuccess;
                        }
                    }
                    catch (LoggedException ex)
                    {
                        errorCollector.handleException(ex, false);
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Copies the client's contact number and the widget and thin-agent booking flags
                // from config into the license handler before adding the handler itself as the
                // result data. The serialized license object therefore carries these values as of
                // this request.
                case "/agentInfo":
                {
                    try
                    {
                        result =  new JSONResult<Object>(req, resp);
                        params.getAgentData().getLicenseHandler().setDealerNo(params.getAgentData().getContactHandler().getClient().contactNo);
                        params.getAgentData().getLicenseHandler().setWidgetServiceBooked(params.getAgentData().getConfigHandler().getAgentConfig().isWidgetServiceBooked());
                        params.getAgentData().getLicenseHandler().setThinAgentServiceBooked(params.getAgentData().getConfigHandler().getAgentConfig().isThinAgentServiceBooked());
                        result.data.add(params.getAgentData().getLicenseHandler());
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Loads the service link list from serviceLinks.xml in the config path on every
                // call; it is not kept between requests.
                case "/agentServiceLinks":
                {
                    try
                    {
                        AgentServiceLinkList list = AgentServiceLinkList.loadServiceLinkList(params.getAgentData().getConfigHandler().getSystemConfig().getConfigPath()+"/serviceLinks.xml");
                        result = new JSONResult<Object>(req, resp);
                        result.setData(list);
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Returns the thin agent clients of the requested agent. When the request carries
                // sort definitions the list is sorted by them, otherwise the stored order is
                // returned.
                case "/thinAgentClients":
                {
                    try
                    {
                        result = new JSONResult<ThinAgentClient>(req, resp);
                        if (params.sorts.size() > 0)
                            result.setData(AgentManager.getInstance().getAgentHandlerHolder(params.agentId)
                                .getThinAgentClients()
                                .sortBy(params.sorts));
                        else
                            result.setData(AgentManager.getInstance().getAgentHandlerHolder(params.agentId)
                                .getThinAgentClients()
                                .getClients());
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Builds a custom installer for the requesting agent. Only the name of the created
                // file goes back, in result.fileName, for a later download.
                case "/thinAgentSetup":
                {
                    try
                    {
                        result = new JSONResult<Object>(req, resp);
                        CreateCustomInstaller si = new CreateCustomInstaller(LogManager.logger.getLog());
                        result.fileName = si.createCustomInstaller(params.agentId);
                        result.success = true;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // The configuration GET cases from here on follow one shape: a fresh result
                // receives one config object (data.add) or a list (setData). Some hand out the
                // live config object; networkConfig, syncConfig, backupConfig, smtpConfig and
                // dataStoreConfigs hand out a GUI clone instead. Secrets that come back as the
                // mask string in a PUT are replaced by the stored values there.
                case "/licenses":
                {
                    try
                    {
                        result = new JSONResult<>(req, resp);
                        result.setData(params.getAgentData().getLicenseHandler().getAgentLicenses().getLicenses());
                        break;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                case "/systemConfig":
                {
                    try
                    {
                        result = new JSONResult<>(req, resp);
                        result.data.add(params.getAgentData().getConfigHandler().getSystemConfig());
                        break;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                case "/mibConfig":
                {
                    try
                    {
                        result = new JSONResult<>(req, resp);
                        result.data.add(params.getAgentData().getConfigHandler().getMibConfig());
                        break;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                case "/databaseConfig":
                {
                    try
                    {
                        result = new JSONResult<>(req, resp);
                        result.data.add(params.getAgentData().getConfigHandler().getDatabaseConfig());
                        break;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Returns the GUI clones of all data store configs; the PUT side matches an edited
                // one to the stored one by its dbEngineType.
                case "/dataStoreConfigs":
                {
                    try
                    {
                        result = new JSONResult<>(req, resp);
                        result.setData(params.getAgentData().getConfigHandler().getDatabaseConfig().getStoreConfigsGuiClone());
                        break;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Returns just the list of SNMP settings, not the whole SNMP config.
                case "/snmpSettings":
                {
                    try
                    {
                        result = new JSONResult<>(req, resp);
                        result.setData(params.getAgentData().getConfigHandler().getSnmpConfig().snmpSettings);
                        break;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // SupplyChangeSettings is built from the current SNMP config as a separate view;
                // the PUT side writes it back into that same config through toSnmpConfig.
                case "/supplyChangeSettings":
                {
                    try
                    {
                        result = new JSONResult<>(req, resp);
                        SupplyChangeSettings s = new SupplyChangeSettings(params.getAgentData().getConfigHandler().getSnmpConfig());
                        result.setData(s);
                        break;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // The SNMP config is read through the "Safe" getter, matching the
                // setSnmpConfigSafe used when the PUT side stores it.
                case "/snmpConfig":
                {
                    try
                    {
                        result = new JSONResult<>(req, resp);
                        result.data.add(params.getAgentData().getConfigHandler().getSnmpConfigSafe());
                        break;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                case "/networkConfig":
                {
                    try
                    {
                        result = new JSONResult<>(req, resp);
                        result.data.add(params.getAgentData().getConfigHandler().getNetworkConfig().buildGuiClone());
                        break;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                case "/syncConfig":
                {
                    try
                    {
                        result = new JSONResult<>(req, resp);
                        result.data.add(params.getAgentData().getConfigHandler().getSyncConfig().buildGuiClone());
                        break;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                case "/updateConfig":
                {
                    try
                    {
                        result = new JSONResult<>(req, resp);
                        result.data.add(params.getAgentData().getConfigHandler().getUpdateConfig());
                        break;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                case "/backupConfig":
                {
                    try
                    {
                        result = new JSONResult<>(req, resp);
                        result.data.add(params.getAgentData().getConfigHandler().getBackupConfig().buildGuiClone());
                        break;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                case "/trackingConfig":
                {
                    try
                    {
                        result = new JSONResult<>(req, resp);
                        result.data.add(params.getAgentData().getConfigHandler().getTrackingConfig());
                        break;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                case "/notificationConfig":
                {
                    try
                    {
                        result = new JSONResult<>(req, resp);
                        result.data.add(params.getAgentData().getConfigHandler().getNotificationConfig());
                        break;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Returns the toner threshold list kept in the notification config. The
                // notificationConfig PUT leaves this list untouched; it is edited only through the
                // tonerThresholds PUT and DELETE cases.
                case "/tonerThresholds":
                {
                    try
                    {
                        result = new JSONResult<>(req, resp);
                        result.setData(params.getAgentData().getConfigHandler().getNotificationConfig().getTonerThresholdValues());
                        break;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                case "/smtpConfig":
                {
                    try
                    {
                        result = new JSONResult<>(req, resp);
                        result.data.add(params.getAgentData().getConfigHandler().getSmtpConfig().buildGuiClone());
                        break;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                case "/eventConfig":
                {
                    try
                    {
                        result = new JSONResult<>(req, resp);
                        result.data.add(params.getAgentData().getConfigHandler().getEventConfig());
                        break;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // With a "contractId" parameter the contract is loaded from the store; without it
                // the device handler's own contract, the one the contract PUT sets when neither a
                // device nor a group id is given, is returned.
                case "/contract":
                {
                    try
                    {
                        result = new JSONResult<>(req, resp);
                        if (params.hasParameter("contractId"))
                            result.data.add(params.getAgentData().getStoreHandler().getContract(params.getParameter("contractId")));
                        else
                            result.data.add(params.getAgentData().getDeviceHandler().getContract());
                        break;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                case "/alertSets":
                {
                    try
                    {
                        result = new JSONResult<>(req, resp);
                        result.setData(params.getAgentData().getAlertHandler().getAlertHandlingSets());
                        break;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Returns the entries of the alert set named by "setId". An unknown id raises
                // "Unknown AlertSet". Without the parameter the set with id "0" is used.
                case "/alertSetEntries":
                {
                    try
                    {
                        result = new JSONResult<AlertHandlingEntry>(req, resp);
                        if (params.hasParameter("setId"))
                        {
                            AlertHandlingSet set = params.getAgentData().getAlertHandler().getAlertHandlingSets()
                                .getById(params.getParameter("setId"));
                            if (set != null)
                                result.setData(set.entries);
                            else
                                throw new Exception("Unknown AlertSet");
                        }
                        else
                            result.setData(params.getAgentData().getAlertHandler().getAlertHandlingSets().getById("0").entries);
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Loads a template by name from the template folder, escapes it and turns its line
                // feeds into HTML line breaks for display. The PUT case reverses both steps before
                // saving. With no "template" parameter the result stays empty.
                case "/htmlTemplate":
                {
                    try
                    {
                        result = new JSONResult<String>(req, resp);
                        if (params.hasParameter("template"))
                        {
                            result.fileName = params.getParameter("template");
                            String tplPath = params.getAgentData().getConfigHandler().getSystemConfig().getTemplatePath() + "/" + params.getParameter("template");
                            // The template name comes from the request and may hold ".." segments;
                            // the request is refused unless the joined path still resolves inside
                            // the template folder. A name such as "../config/x" resolves outside
                            // it and fails the check.
                            if (!isWithinDir(params.getAgentData().getConfigHandler().getSystemConfig().getTemplatePath(), tplPath))
                                throw new Exception("Invalid template");
                            TemplateParser tpl = new TemplateParser();
                            tpl.loadTemplateBody(tplPath);
                            tpl.escapeTpl();
                            tpl.setHtmlLinefeedsTpl();
                            result.data.add(tpl.getTemplate());
                        }
                        break;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Creates a full configuration export in the session folder with every include
                // flag set to true. Only the returned file name goes back, for a later download.
                case "/configSet":
                {
                    try
                    {
                        result = new JSONResult<Object>(req, resp);
                        result.fileName = params.getAgentData().getConfigHandler().createConfigExport(sessionTemp, "",
                            true, true, true, true,true, true, true, true, true, true, true, true, true, true,true);
                        result.success = true;
                        break;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // The thin configuration export exists only on the concrete ConfigHandler, hence
                // the cast; four sections are included and the last flag is false.
                case "/thinConfigSet":
                    try
                    {
                        result = new JSONResult<Object>(req, resp);
                        result.fileName = ((ConfigHandler) params.getAgentData().getConfigHandler()).createThinConfigExport(sessionTemp, "",
                            true, true, true, true,false);
                        result.success = true;
                        break;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                // Packs the templates into agentTemplates.zip in the session folder and returns
                // that path for a later download.
                case "/exportTemplates":
                {
                    try
                    {
                        result = new JSONResult<Object>(req, resp);
                        String archive = "agentTemplates.zip";
                        params.getAgentData().getConfigHandler().exportTemplates(sessionTemp, archive);
                        result.fileName = sessionTemp + "/" + archive;
                        result.success = true;
                        break;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Streams the CA bundle agentCA.p7b from the certificate folder as an attachment
                // and returns without JSON. The /rootCert case below does the same for
                // agentCA.cer, with the same content type header.
                case "/rootCertPKCS7":
                {
                    try
                    {
                        String archive = params.getAgentData().getConfigHandler().getSystemConfig().getCertPath() + "/" + "agentCA.p7b";
                        resp.setHeader("Pragma", "public");
                        resp.setHeader("Content-type", "binary/p7b");
                        resp.setHeader("Content-Disposition", "attachment;filename=\"" + "agentCA.p7b" + "\"");
                        FileUtils.rewrite(archive, resp.getOutputStream());
                        return;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                case "/rootCert":
                {
                    try
                    {
                        String archive = params.getAgentData().getConfigHandler().getSystemConfig().getCertPath() + "/" + "agentCA.cer";
                        resp.setHeader("Pragma", "public");
                        resp.setHeader("Content-type", "binary/p7b");
                        resp.setHeader("Content-Disposition", "attachment;filename=\"" + "agentCA.cer" + "\"");
                        FileUtils.rewrite(archive, resp.getOutputStream());
                        return;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Tests a data store config sent as JSON by opening and closing a database with
                // it. Success gives a localized message naming the engine; a failed open ends up
                // as the collected error.
                case "/testStoreConfig":
                {
                    try
                    {
                        result =  new JSONResult<>(req, resp);
                        DataStoreConfig storeConfig =  JSONMapper.fromJSON(params.getParameter("storeConfig"), DataStoreConfig.class);
                        // the GUI sends a masked password; fall back to the stored one of the same host
                        if (storeConfig.password.equals("############") && storeConfig.hostName.equals(params.getAgentData().getConfigHandler().getDatabaseConfig().getConfigById(storeConfig.dbEngineType).hostName))
                            storeConfig.password = params.getAgentData().getConfigHandler().getDatabaseConfig().getConfigById(storeConfig.dbEngineType).password;

                        AgentStore store = new AgentStore(storeConfig, params.agentId);
                        store.openDatabase(null, true);
                        store.closeDatabase();

                        result.message = String.format(ThreadLocalizer.getRestLocalizer().testStoreConnectionSuccess, storeConfig.getDbEngineName());
                        break;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Copies all data from one store config to another, then restarts the agent's
                // store layer. Both configs arrive as JSON; a masked password is restored the same
                // way as in the store test.
                case "/migrateStore":
                {
                    AgentStore sourceStore = null;
                    AgentStore targetStore = null;
                    try
                    {
                        result =  new JSONResult<>(req, resp);
                        // The scheduler is stopped before either store is opened, so scheduled
                        // tasks do not write to the source while it is copied.
                        ScheduleManager.getInstance().stop(true);

                        DataStoreConfig sourceConfig =  JSONMapper.fromJSON(params.getParameter("storeConfigSource"), DataStoreConfig.class);
                        if (sourceConfig.password.equals("############") && sourceConfig.hostName.equals(params.getAgentData().getConfigHandler().getDatabaseConfig().getConfigById(sourceConfig.dbEngineType).hostName)) {
                            sourceConfig.password = params.getAgentData().getConfigHandler().getDatabaseConfig().getConfigById(sourceConfig.dbEngineType).password;
                        }
                        DataStoreConfig targetConfig =  JSONMapper.fromJSON(params.getParameter("storeConfigTarget"), DataStoreConfig.class);
                        if (targetConfig.password.equals("############") && targetConfig.hostName.equals(params.getAgentData().getConfigHandler().getDatabaseConfig().getConfigById(targetConfig.dbEngineType).hostName))
                            targetConfig.password = params.getAgentData().getConfigHandler().getDatabaseConfig().getConfigById(targetConfig.dbEngineType).password;

                        sourceStore = new AgentStore(sourceConfig, params.agentId);
                        targetStore = new AgentStore(targetConfig, params.agentId);
                        sourceStore.openDatabase(null, true);
                        targetStore.openDatabase(null, true);

                        // Both stores must be open before copyStore runs; they are closed right
                        // after so the rebuild below can open the store afresh.
                        StoreHandler.copyStore(sourceStore, targetStore, true, null);
                        sourceStore.closeDatabase();
                        targetStore.closeDatabase();

                        // Rebuild order: drop the old store handlers, create the store handler,
                        // rebuild the other handlers against the queue manager, then reset the
                        // SNMP core, queues and scheduler, and only then start the scheduler
                        // again. Starting it earlier would run tasks against handlers that are
                        // being replaced.
                        params.getAgentData().resetStoreHandlers();
                        params.getAgentData().initStoreHandler();
                        params.getAgentData().initHandlers(true, true, QueueManager.getInstance());
                        SnmpCore.initInstance(true);
                        QueueManager.reinitInstance();
                        ScheduleManager.reinitInstance();
                        ScheduleManager.getInstance().start();
                        result.message = String.format(ThreadLocalizer.getRestLocalizer().migrateStoreSuccess, sourceConfig.getDbEngineName(), targetConfig.getDbEngineName());
                        break;
                    }
                    catch (Exception ex)
                    {
                        // On failure each store is closed if it was created, errors from closing
                        // are ignored, and the scheduler is started again. The handlers are not
                        // rebuilt here, so the agent keeps running on whatever the earlier steps
                        // left in place.
                        errorCollector.handleException(ex);
                        try
                        {
                            if (sourceStore != null)
                                sourceStore.closeDatabase();
                        }
                        catch (Exception ex2) {}
                        try
                        {
                            if (targetStore != null)
                                targetStore.closeDatabase();
                        }
                        catch (Exception ex2) {}
                        try
                        {
                            ScheduleManager.getInstance().start();
                        }
                        catch (Exception ex2)
                        {
                            errorCollector.handleException(ex2);
                        }
                    }
                    break;
                }
                // Manual push sync. On an agent that is not a server site it runs build, send and
                // bidirectional receive in this request. On a server site it only flags a full
                // sync as requested.
                case "/syncAgentData":
                {
                    SyncConfig oldSyncConfig = null;
                    AgentSyncHandler syncHandler = null;
                    try
                    {
                        result = new JSONResult<Object>(req, resp);

                        boolean force = params.getParameterAsBoolean("force");
                        if (!AgentManager.getInstance().isServerSite())
                        {
                            if (force)
                                LogManager.logger.getLogSync().info("Running Full Manual Push Sync");
                            else
                                LogManager.logger.getLogSync().info("Running Manual Push Sync");

                            // All three task locks are taken before the sync config is swapped, so
                            // tracking, upstream and downstream scheduled tasks cannot run with
                            // the temporary config. The finally block frees them on every path,
                            // including the server-site branch.
                            LockManager.getInstance().getTrackTaskLock();
                            LockManager.getInstance().getUpstreamTaskLock();
                            LockManager.getInstance().getDownstreamTaskLock();

                            // The sync config to use comes from the request, not from storage;
                            // masked secrets in it are first replaced by the stored ones.
                            SyncConfig syncConfig =  JSONMapper.fromJSON(params.getParameter("syncConfig"), SyncConfig.class);
                            restoreSyncSecrets(syncConfig, params.getAgentData().getConfigHandler().getSyncConfig());

                            // The submitted config replaces the current one for the sync. The
                            // previous one is put back only if an exception occurs; after a
                            // successful sync the submitted config stays current.
                            oldSyncConfig = ConfigManager.getCurrentConfig().getSyncConfig();
                            ConfigManager.getCurrentConfig().setSyncConfig(syncConfig);

                            syncHandler = AgentSyncHandler.getNewInstance(ConfigManager.getCurrentConfig().getAgentId());
                            // On a Raspberry platform the clock is synchronized first, before any
                            // sync data is built.
                            if (RuntimeUtils.getInstance().isRaspberry())
                                syncHandler.syncTime();

                            // Each stage runs only if the previous one returned true. For example,
                            // a failed send skips the receive, and syncRes then stays false.
                            boolean syncRes = syncHandler.buildSyncData(force, true);
                            if (syncRes)
                                syncRes = syncHandler.sendSyncData(force, true);
                            if (syncRes)
                                syncRes = syncHandler.receiveBidiSyncData(force, true);

                            // The non-short-circuit "&" still evaluates both request flags when
                            // syncRes is false, but the block is entered only when the sync
                            // succeeded and the server asked for a full or a repeated push.
                            if (syncRes & (ConfigManager.getCurrentConfig().isFullSyncRequested() || ConfigManager.getCurrentConfig().isPushSyncRequested()))
                            {
                                if (ConfigManager.getCurrentConfig().isFullSyncRequested())
                                    LogManager.logger.getLogSync().info("Full Upstream Sync requested by server");
                                else if (ConfigManager.getCurrentConfig().isPushSyncRequested())
                                    LogManager.logger.getLogSync().info("Re Push Sync requested by server");

                                // The follow-up push uses a fresh handler instance and passes
                                // false for both flags, the same flag values the first push takes
                                // when not forced.
                                syncHandler = AgentSyncHandler.getNewInstance(ConfigManager.getCurrentConfig().getAgentId());
                                if (syncHandler.buildSyncData(false, false))
                                    syncRes = syncHandler.sendSyncData(false, false);
                            }

                            result.message = ThreadLocalizer.getRestLocalizer().syncSuccess;

                            if (force)
                                LogManager.logger.getLogSync().info("Full Manual Push Sync is finished");
                            else
                                LogManager.logger.getLogSync().info("Manual Push Sync is finished");
                        }
                        else
                        {
                            // On a server site the sync cannot run locally, so the force flag is
                            // recorded as a full sync request and the caller gets the "requested"
                            // message.
                            params.getAgentData().getConfigHandler().setFullSyncRequested(force);
                            result.message = ThreadLocalizer.getRestLocalizer().syncRequested;
                        }
                    }
                    catch (Exception ex)
                    {
                        // After a failure the previous sync config is restored, so a broken
                        // submitted config does not stay active. If restoring fails too, that
                        // second error is collected as well.
                        errorCollector.handleException(ex);
                        try
                        {
                            if (oldSyncConfig != null)
                                ConfigManager.getCurrentConfig().setSyncConfig(oldSyncConfig);
                        }
                        catch (Exception ex2)
                        {
                            errorCollector.handleException(ex2);
                        }
                    }
                    finally
                    {
                        LockManager.getInstance().freeTrackTaskLock();
                        LockManager.getInstance().freeUpstreamTaskLock();
                        LockManager.getInstance().freeDownstreamTaskLock();
                        syncHandler = null;
                    }
                    break;
                }
                // Builds sync data without sending it and returns the name of the data archive for
                // download. It takes the same three locks and swaps in the submitted sync config
                // the same way as the push sync.
                case "/syncAgentDataDownload":
                {
                    SyncConfig oldSyncConfig = null;
                    try
                    {
                        result = new JSONResult<Object>(req, resp);

                        boolean force = params.getParameterAsBoolean("force");
                        LockManager.getInstance().getUpstreamTaskLock();
                        LockManager.getInstance().getDownstreamTaskLock();
                        LockManager.getInstance().getTrackTaskLock();

                        SyncConfig syncConfig =  JSONMapper.fromJSON(params.getParameter("syncConfig"), SyncConfig.class);
                        restoreSyncSecrets(syncConfig, params.getAgentData().getConfigHandler().getSyncConfig());

                        oldSyncConfig = ConfigManager.getCurrentConfig().getSyncConfig();
                        ConfigManager.getCurrentConfig().setSyncConfig(syncConfig);
                        // This handler is created with the extra true argument, unlike the push
                        // sync handler, and only buildSyncData runs on it; its outcome is not
                        // checked before the archive name is read.
                        AgentSyncHandler syncHandler = AgentSyncHandler.getNewInstance(ConfigManager.getCurrentConfig().getAgentId(), true);
                        if (RuntimeUtils.getInstance().isRaspberry())
                            syncHandler.syncTime();
                        syncHandler.buildSyncData(force, true);

                        result.fileName = syncHandler.getSyncData().dataArchive;
                        result.message = ThreadLocalizer.getRestLocalizer().syncSuccess;
                        result.success = true;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                        try
                        {
                            if (oldSyncConfig != null)
                                ConfigManager.getCurrentConfig().setSyncConfig(oldSyncConfig);
                        }
                        catch (Exception ex2)
                        {
                            errorCollector.handleException(ex2);
                        }
                    }
                    finally
                    {
                        LockManager.getInstance().freeTrackTaskLock();
                        LockManager.getInstance().freeDownstreamTaskLock();
                        LockManager.getInstance().freeUpstreamTaskLock();
                    }
                    break;
                }
                // Downloads a file named by full path in "fileName" and then deletes it. The path
                // must lie inside the system temp folder according to isWithinDir; otherwise a
                // LoggedException is raised and nothing is sent.
                case "/getFile":
                {
                    try
                    {
                        if (!params.hasParameter("fileName"))
                            throw new LoggedException("Missing required Parameters: fileName");

                        String fileName = params.getParameter("fileName");
                        if (!isWithinDir(params.getAgentData().getConfigHandler().getSystemConfig().getTempPath(), fileName))
                            throw new LoggedException("Invalid fileName");
                        resp.setHeader("Pragma", "public");
                        // The content type header is taken from the "contentType" parameter when
                        // present and defaults to text/html.
                        if (params.hasParameter("contentType"))
                            resp.setHeader("Content-type", params.getParameter("contentType"));
                        else
                            resp.setHeader("Content-type", "text/html");
                        resp.setHeader("Content-Disposition", "attachment;filename=\"" + FileUtils.getFileName(fileName) + "\"");
                        // The file is deleted right after it is streamed, so each generated file
                        // can be fetched once; a second request for the same name fails.
                        FileUtils.rewrite(fileName, resp.getOutputStream());
                        FileUtils.delete(fileName);
                        return;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Generates a new agent certificate into agent.jks, issued by agentCA.p12 from the
                // certificate folder. It covers the host's IPv4 networks plus extra names and
                // addresses given one per line.
                case "/generateCert":
                {
                    result = new JSONResult<Object>(req, resp);
                    try
                    {
                        List<String> extraDL = new ArrayList<String>();
                        List<String> extraIL = new ArrayList<String>();
                        String extraDns = params.getParameter("extraDns");
                        String extraIp = params.getParameter("extraIp");
                        // Extra DNS names and IPs are split on newline. For example,
                        // "a.local\nb.local" yields two entries, while an empty or missing
                        // parameter leaves the list empty.
                        if (!StringUtils.isNullOrEmpty(extraDns))
                        {
                            for (String dns : extraDns.split("\\n"))
                                extraDL.add(dns);
                        }
                        if (!StringUtils.isNullOrEmpty(extraIp))
                        {
                            for (String ip : extraIp.split("\\n"))
                                extraIL.add(ip);
                        }
                        CertGenerator.generateCert(
                            params.getAgentData().getConfigHandler().getSystemConfig().getCertPath() + "/agent.jks",
                            "KEYSTORE_PASSWORD",
                            params.getAgentData().getConfigHandler().getSystemConfig().getCertPath() + "/agentCA.p12",
                            NetworkManager.getInstance().getIPV4Networks(), extraDL, extraIL);
                        // restart the server shortly after responding so the new certificate is used
                        Executors.newSingleThreadExecutor().submit(new Thread()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // The one second pause runs on the executor thread, while this
                                    // request thread goes on and emits the success result. A
                                    // failed restart can then only be reported through
                                    // ErrorHandler, because the response is already complete.
                                    Thread.sleep(1000);
                                    AgentBackendService.getInstance().restartServer();
                                }
                                catch (Exception ex)
                                {
                                    ErrorHandler.handleException(ex);
                                }
                            }
                        });
                        result.success = true;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // These two license cases add to the result created before the switch rather than
                // making a new one.
                case "/getSimplePrintActivatedClientLicenses":
                {
                    try
                    {
                        result.data.add(params.getAgentData().getLicenseHandler().getActivatedSimplePrintLicenses());
                        result.success = true;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                case "/getSimplePrintClientLicenses":
                {
                    try
                    {
                        result.data.add(params.getAgentData().getLicenseHandler().getSimplePrintLicenses());
                        result.success = true;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Checks for an agent update. A non-server site asks SystemUpdater directly. A
                // server site runs the update command and wraps the command's text in a new
                // UpdateRequest, which is also copied into the result message.
                case "/checkForAgentUpdate":
                {
                    result = new JSONResult<>(req, resp);
                    try
                    {
                        UpdateRequest uResponse = null;
                        if (!AgentManager.getInstance().isServerSite())
                            uResponse = (new SystemUpdater()).checkForUpdatePackage(params.getAgentData(), false);
                        else
                        {
                            uResponse = new UpdateRequest();
                            uResponse.resultMessage = result.message = params.getAgentData().getCommandHandler()
                                .runCmd(CommandEnum.AgentUpdate, "", "", "", false);
                        }

                        result.addData(uResponse);
                        result.success = true;
                    }
                    catch (ConnectException ex)
                    {
                        errorCollector.handleException(new Exception(ThreadLocalizer.getRestLocalizer().updateServerNoConnect));
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Same flow as the agent update check, for model data: SystemUpdater on a
                // non-server site, the ModelUpdate command on a server site.
                case "/checkForModelUpdate":
                {
                    result = new JSONResult<>(req, resp);
                    try
                    {
                        UpdateRequest uResponse = null;
                        if (!AgentManager.getInstance().isServerSite())
                            uResponse = (new SystemUpdater()).checkForModelUpdate(params.getAgentData(), false);
                        else
                        {
                            uResponse = new UpdateRequest();
                            uResponse.resultMessage = result.message = params.getAgentData().getCommandHandler()
                                .runCmd(CommandEnum.ModelUpdate, "", "", "", false);
                        }
                        result.addData(uResponse);
                        result.success = true;
                    }
                    catch (ConnectException ex)
                    {
                        errorCollector.handleException(new Exception(ThreadLocalizer.getRestLocalizer().updateServerNoConnect));
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Same flow again for keys, using the KeyUpdate command on a server site.
                case "/checkForKeyUpdate":
                {
                    result = new JSONResult<>(req, resp);
                    try
                    {
                        UpdateRequest uResponse = null;
                        if (!AgentManager.getInstance().isServerSite())
                            uResponse = (new SystemUpdater()).checkForKeyUpdate(params.getAgentData(), false);
                        else
                        {
                            uResponse = new UpdateRequest();
                            uResponse.resultMessage = result.message = params.getAgentData().getCommandHandler()
                                .runCmd(CommandEnum.KeyUpdate, "", "", "", false);
                        }
                        result.addData(uResponse);
                        result.success = true;
                    }
                    catch (ConnectException ex)
                    {
                        errorCollector.handleException(new Exception(ThreadLocalizer.getRestLocalizer().updateServerNoConnect));
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Applies an update described by the JSON "updateRequest". A product type equal to
                // the JRE update value takes the JRE path, which also receives the backend
                // service; any other type is treated as an agent update.
                case "/useAgentUpdate":
                {
                    result = new JSONResult<>(req, resp);
                    try
                    {
                        UpdateRequest uRequest = JSONMapper.fromJSON(params.getParameter("updateRequest"), UpdateRequest.class);
                        if (uRequest.productType == UpdateProductTypes.jreUpdate.getValue())
                            (new SystemUpdater()).getJREUpdate(params.getAgentData(), uRequest, AgentBackendService.getInstance());
                        else
                            (new SystemUpdater()).getAgentUpdate(params.getAgentData(), uRequest);

                        // The result list is cleared before the request object is added, so the
                        // response carries exactly the one UpdateRequest sent in.
                        result.data.clear();
                        result.data.add(uRequest);
                        result.success = true;
                    }
                    catch (ConnectException ex)
                    {
                        errorCollector.handleException(new Exception(ThreadLocalizer.getRestLocalizer().updateServerNoConnect));
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Model updates are handed the session folder as working location, unlike the
                // agent and key updates.
                case "/useModelUpdate":
                {
                    result = new JSONResult<>(req, resp);
                    try
                    {
                        UpdateRequest uRequest = JSONMapper.fromJSON(params.getParameter("updateRequest"), UpdateRequest.class);
                        (new SystemUpdater()).getModelUpdate(params.getAgentData(), uRequest, sessionTemp);
                        result.data.clear();
                        result.data.add(uRequest);
                        result.success = true;
                    }
                    catch (ConnectException ex)
                    {
                        errorCollector.handleException(new Exception(ThreadLocalizer.getRestLocalizer().updateServerNoConnect));
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                case "/useKeyUpdate":
                {
                    result = new JSONResult<>(req, resp);
                    try
                    {
                        UpdateRequest uRequest = (UpdateRequest)JSONMapper.fromJSON(params.getParameter("updateRequest"), UpdateRequest.class);
                        (new SystemUpdater()).getKeyUpdate(params.getAgentData(), uRequest);
                        result.data.clear();
                        result.data.add(uRequest);
                        result.success = true;
                    }
                    catch (ConnectException ex)
                    {
                        errorCollector.handleException(new Exception(ThreadLocalizer.getRestLocalizer().updateServerNoConnect));
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // On a server site log retrieval is delegated to the SendLogFiles command and
                // answered as JSON. Otherwise the log is streamed directly and the method returns.
                case "/getLog":
                {
                    try
                    {
                        if (AgentManager.getInstance().isServerSite())
                        {
                            result = new JSONResult<>(req, resp);
                            try
                            {
                                UpdateRequest uResponse = null;
                                uResponse = new UpdateRequest();
                                uResponse.resultMessage = result.message = params.getAgentData().getCommandHandler()
                                    .runCmd(CommandEnum.SendLogFiles, "", "", "", false);
                                result.addData(uResponse);
                                result.success = true;
                            }
                            catch (ConnectException ex)
                            {
                                errorCollector.handleException(new Exception(ThreadLocalizer.getRestLocalizer().updateServerNoConnect));
                            }
                            catch (Exception ex)
                            {
                                errorCollector.handleException(ex);
                            }
                        }
                        else
                        {
                            String logfile = params.getParameter("logfile");
                            // The value "full", in any letter case, zips the whole log folder into
                            // fulllog.zip in the session folder, streams it and deletes it
                            // afterwards.
                            if (logfile.equalsIgnoreCase("full"))
                            {
                                ZipUtils.zipLogDir(sessionTemp + "/fulllog.zip", params.getAgentData().getConfigHandler().getSystemConfig().getLogFilesPath());
                                resp.setHeader("Pragma", "public");
                                resp.setHeader("Content-type", "text/html");
                                resp.setHeader("Content-Disposition", "attachment;filename=\"" + "fulllog.zip" + "\"");
                                FileUtils.rewrite(sessionTemp + "/fulllog.zip", resp.getOutputStream());
                                FileUtils.delete(sessionTemp + "/fulllog.zip");
                            }
                            else
                            {
                                String logversion = params.getParameter("logversion");
                                // A single log file is named from logfile and logversion joined by
                                // a dot. For example, "agent" and "2" give "<log folder>/agent.2".
                                // The joined path must stay inside the log folder, which refuses
                                // names with ".." that climb out of it.
                                String logPath = params.getAgentData().getConfigHandler().getSystemConfig().getLogFilesPath() + "/" + logfile + "." + logversion;
                                if (!isWithinDir(params.getAgentData().getConfigHandler().getSystemConfig().getLogFilesPath(), logPath))
                                    throw new Exception("Invalid log file");
                                resp.setHeader("Pragma", "public");
                                resp.setHeader("Content-type", "text/html");
                                resp.setHeader("Content-Disposition", "attachment;filename=\"" + Paths.get(logPath).getFileName().toString() + "\"");
                                FileUtils.rewrite(logPath, resp.getOutputStream());
                            }
                            return;
                        }
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Runs a backup using the backup config sent in this request, not the stored one;
                // the session folder is the backup's working location.
                case "/runBackup":
                    try
                    {
                        result = new JSONResult<Object>(req, resp);

                        BackupConfig backupConfig = JSONMapper.fromJSON(params.getParameter("backupConfig"), BackupConfig.class);
                        AgentBackup backup = new AgentBackup(backupConfig, sessionTemp);
                        backup.runBackup(params.getAgentData());

                        // String.format is called with no arguments, so the localized message is
                        // used as is, apart from format sequences such as "%%".
                        result.message = String.format(ThreadLocalizer.getRestLocalizer().backupSuccess);
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;

                // Exports the IP range list of "groupId", with the request's filters, to a new
                // file in the session folder and returns its path.
                case "/exportIpRangeList":
                {
                    try
                    {
                        result = new JSONResult<Object>(req, resp);

                        String suffix = ".csv";
                        RenderType renderType = RenderType.csv;
                        // Only the value "excel" selects xlsx output; any other value gives csv.
                        if (params.getParameter("format").equals("excel"))
                        {
                            renderType = RenderType.excel;
                            suffix = ".xlsx";
                        }
                        // The file name carries a short date and time stamp, so exports made at
                        // different times get different names.
                        result.fileName = sessionTemp + "/IpRangeList_" + StringUtils.FormatDateTimeShort(new Date()) + suffix;
                        OutputStream out = new FileOutputStream(result.fileName);
                        // The file name without its extension is passed along as the export's
                        // title.
                        params.getAgentData().getConfigHandler().exportIpRangeList(out, params.filters,
                                    FileUtils.getFileNameWithoutExtension(result.fileName),
                                    renderType,
                                    params.getParameter("groupId"));
                        out.close();
                        result.success = true;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // An unknown path is raised and caught at once so that it goes through the
                // collector, with the flag false, like every other failure.
                default:
                {
                    try
                    {
                        throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex, false);
                    }
                }
            }
        }

        // Error tail: the error result carries every collected error as its data.
        if (errorCollector.hasError())
        {
            JSONResult<ErrorInfo> errResult = new JSONResult<ErrorInfo>(req, resp);
            errResult.success = false;
            // A message the case set on its result before failing wins over the collector's last
            // message. For example, a restartService whose runCmd answered but which then failed
            // would still report that command text. The nested message follows the same rule.
            if (StringUtils.isNullOrEmpty(result.message))
                errResult.message = errorCollector.lastMessage;
            else
                errResult.message = result.message;
            if (StringUtils.isNullOrEmpty(result.nestedMessage))
                errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
            else
                errResult.nestedMessage = result.nestedMessage;
            errResult.setData(errorCollector.getErrors());
            try
            {
                // If even the error result cannot be emitted, the response falls back to a plain
                // HTTP 500 with the collector's last message.
                errResult.stream2Json();
            }
            catch (Exception ex)
            {
                errorCollector.handleException(ex);
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
            }
        }
        else
        {
            try
            {
                // Success tail: the case's result is marked successful and gets "success" only
                // when the case left the message empty.
                result.success = true;
                if (StringUtils.isNullOrEmpty(result.message))
                    result.message = "success";
                result.stream2Json();
            }
            catch (Exception ex)
            {
                errorCollector.handleException(ex);
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
            }
        }
    }

    /**
     * Handles PUT requests that store edited configs and lists. The body is read as JSON text into
     * a JSONResult whose element class depends on the path. Most cases apply the first element and
     * save it to the config path. The tail always ends by cleaning up store handlers.
     */
    @SuppressWarnings({ "incomplete-switch" })
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        BackendLocalization.setupLocale(req.getLocale().getLanguage());
        try
        {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        }
        catch (Exception ex) {}

        String path = req.getPathInfo();

        ErrorCollector errorCollector = new ErrorCollector(LogManager.logger);
        JSONResult<?> result = null;

        AgentRequestParams params = null;
        if (RuntimeUtils.getInstance().logRestRequests)
            LogManager.logger.getLog().info(req.toString());
        // The body string starts as empty, so a failed read leaves a known value while params stay
        // null and the switch is skipped.
        String inString = "";
        try
        {
            // The body is read before AgentRequestParams is built, and the text is kept for the
            // cases below to deserialize with their own element class.
            inString = StreamUtils.getStringFromRequest(req);
            if (RuntimeUtils.getInstance().logRestParams)
                LogManager.logger.getLog().info(inString);

            params = new AgentRequestParams(req);
            if (RuntimeUtils.getInstance().logRestParams)
                LogManager.logger.getLog().info(params.toString());
        }
        catch (Exception ex)
        {
            errorCollector.handleException(ex);
        }

        if (params != null)
        {
            switch (path)
            {
                case "/systemConfig":
                {
                    try
                    {
                        // The deserialized JSONResult becomes the response object too: it is given
                        // the current request and response so the tail can emit it directly.
                        result = (JSONResult<?>) JSONMapper.fromJSON(inString, JSONResult.class, SystemConfig.class);
                        result.setReq(req);
                        result.setResp(resp);

                        SystemConfig config = (SystemConfig)result.data.get(0);
                        // The agent id is taken from the request parameters and the base data path
                        // from the current config, so neither value in the submitted config is
                        // applied.
                        config.setAgentId(params.agentId);
                        config.setBaseDataPath(params.getAgentData().getConfigHandler().getSystemConfig().getBaseDataPath());

                        params.getAgentData().getConfigHandler().setSystemConfig(config);
                        params.getAgentData().getConfigHandler().getSystemConfig().save(params.getAgentData().getConfigHandler().getConfigPath(), true, false);
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                case "/mibConfig":
                {
                    try
                    {
                        result = (JSONResult<?>) JSONMapper.fromJSON(inString, JSONResult.class, MibConfig.class);
                        result.setReq(req);
                        result.setResp(resp);

                        MibConfig config = (MibConfig)result.data.get(0);
                        params.getAgentData().getConfigHandler().setMibConfig(config);
                        params.getAgentData().getConfigHandler().getMibConfig().save(params.getAgentData().getConfigHandler().getConfigPath(), true, false);
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Only the engine selector is taken from the submitted database config; its other
                // fields are not applied here. A change of engine rebuilds the whole store layer
                // under the upstream and downstream locks, with the scheduler stopped.
                case "/databaseConfig":
                {
                    int oldEngine = 0;
                    try
                    {
                        oldEngine = params.getAgentData().getConfigHandler().getDatabaseConfig().getDbEngine();
                        result = (JSONResult<?>) JSONMapper.fromJSON(inString, JSONResult.class, DatabaseConfig.class);
                        result.setReq(req);
                        result.setResp(resp);

                        DatabaseConfig newConfig = (DatabaseConfig)result.data.get(0);
                        // Nothing happens when the engine is unchanged. For example, switching
                        // from engine 1 to engine 2 runs the rebuild; sending 1 again does not.
                        if (params.getAgentData().getConfigHandler().getDatabaseConfig().getDbEngine() != newConfig.getDbEngine())
                        {
                            LockManager.getInstance().getUpstreamTaskLock();
                            LockManager.getInstance().getDownstreamTaskLock();
                            ScheduleManager.getInstance().stop(true);
                            // The new engine must be set before resetStoreHandlers and
                            // initStoreHandler, because initStoreHandler reads the active engine
                            // from this config.
                            params.getAgentData().getConfigHandler().getDatabaseConfig().setDbEngine(newConfig.getDbEngine());
                            params.getAgentData().resetStoreHandlers();
                            params.getAgentData().initStoreHandler();
                            params.getAgentData().initHandlers(true, true, QueueManager.getInstance());
                            SnmpCore.initInstance(true);
                            QueueManager.reinitInstance();
                            ScheduleManager.reinitInstance();
                            ScheduleManager.getInstance().start();
                            params.getAgentData().getConfigHandler().getDatabaseConfig().save(params.getAgentData().getConfigHandler().getConfigPath(), true, false);
                            // oldEngine is moved to the new value only after save succeeds, which
                            // lets the finally block below keep the new engine.
                            oldEngine = newConfig.getDbEngine();
                            // "#reload" is passed to the client in nestedMessage and is kept by
                            // the success tail.
                            result.nestedMessage = "#reload";
                        }
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    finally
                    {
                        // keeps the new engine on success, restores the previous one on failure
                        try
                        {
                            params.getAgentData().getConfigHandler().getDatabaseConfig().setDbEngine(oldEngine);
                            LockManager.getInstance().freeUpstreamTaskLock();
                            LockManager.getInstance().freeDownstreamTaskLock();
                        }
                        catch (Exception ex) {}
                    }
                    break;
                }
                // Stores one data store config. If it belongs to the engine in use, the store is
                // reopened with it and the previous config is restored if that fails. Otherwise
                // the config is just stored for later use.
                case "/dataStoreConfigs":
                {
                    try
                    {
                        result = (JSONResult<?>) JSONMapper.fromJSON(inString, JSONResult.class, DataStoreConfig.class);
                        result.setReq(req);
                        result.setResp(resp);

                        DataStoreConfig ds = (DataStoreConfig)result.data.get(0);
                        DataStoreConfig ods = params.getAgentData().getConfigHandler().getDatabaseConfig().getConfigById(ds.dbEngineType);
                        // A masked password means "unchanged", so the stored password of the same
                        // engine type is kept.
                        if (ds.password.equals("############"))
                            ds.password = ods.password;

                        // The equality test runs after the mask is resolved, so a config
                        // resubmitted unchanged with a masked password counts as equal.
                        if (!ds.equals(ods))
                        {
                            if (ds.dbEngineType == params.getAgentData().getConfigHandler().getDatabaseConfig().getDbEngine())
                            {
                                try
                                {
                                    // For the embedded HSQL engine a changed password is first
                                    // applied to the open store under the user name "sa", before
                                    // the store is closed and reopened with the new config.
                                    if (!ds.password.equals(ods.password) &&
                                        ds.dbEngineType == DbEngineTypes.HSQLEmbedded.getValue())
                                    {
                                        ds.userName = "sa";
                                        params.getAgentData().getStoreHandler().getStore().getDataStore().changePassword(ds.userName, ds.password);
                                    }
                                    // The upstream lock and a stopped scheduler keep tasks away
                                    // from the store while its handlers are reset and rebuilt on
                                    // the new config.
                                    LockManager.getInstance().getUpstreamTaskLock();
                                    ScheduleManager.getInstance().stop(true);
                                    params.getAgentData().resetStoreHandlers();
                                    params.getAgentData().getConfigHandler().getDatabaseConfig().setConfigById(ds.dbEngineType, ds);

                                    params.getAgentData().initStoreHandler();
                                }
                                catch (Exception ex)
                                {
                                    // If the change fails, the previous config is put back and the
                                    // store handler is rebuilt on it before the error is passed on
                                    // to the outer catch.
                                    params.getAgentData().getConfigHandler().getDatabaseConfig().setConfigById(ds.dbEngineType, ods);
                                    params.getAgentData().initStoreHandler();
                                    throw ex;
                                }
                                finally
                                {
                                    // Runs after success and after failure: handlers, SNMP core,
                                    // queues and scheduler are rebuilt and the upstream lock is
                                    // freed. On failure the "#reload" set here does not reach the
                                    // client, since the error tail uses the collector's nested
                                    // message.
                                    params.getAgentData().initHandlers(true, true, QueueManager.getInstance());
                                    SnmpCore.initInstance(false);
                                    QueueManager.reinitInstance();
                                    ScheduleManager.reinitInstance();
                                    ScheduleManager.getInstance().start();
                                    result.nestedMessage = "#reload";
                                    LockManager.getInstance().freeUpstreamTaskLock();
                                }
                            }
                            else
                            {
                                // A changed config for an engine not in use is only recorded; no
                                // store is reopened.
                                params.getAgentData().getConfigHandler().getDatabaseConfig().setConfigById(ds.dbEngineType, ds);
                            }
                        }
                        else if (ds.dbEngineType != params.getAgentData().getConfigHandler().getDatabaseConfig().getDbEngine())
                        {
                            // An unchanged config for an engine not in use is recorded as well. An
                            // unchanged config for the engine in use is left alone.
                            params.getAgentData().getConfigHandler().getDatabaseConfig().setConfigById(ds.dbEngineType, ds);
                        }
                        // The database config is saved in every branch that got this far without
                        // an exception.
                        params.getAgentData().getConfigHandler().getDatabaseConfig().save(params.getAgentData().getConfigHandler().getConfigPath(), true, false);
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Stores the SNMP config. Settings without an id receive a new one, and each
                // setting's phase 2 timeout is recomputed from its timeout. The stored config is
                // then returned as read through the safe getter.
                case "/snmpConfig":
                {
                    try
                    {
                        result = (JSONResult<?>) JSONMapper.fromJSON(inString, JSONResult.class, SnmpConfig.class);
                        result.setReq(req);
                        result.setResp(resp);

                        SnmpConfig config = (SnmpConfig)result.data.get(0);
                        result.data.clear();
                        for (SnmpSetting se : config.snmpSettings)
                        {
                            if (StringUtils.isNullOrEmpty0(se.getSnmpConfigId()))
                                se.setSnmpConfigId(params.getAgentData().getConfigHandler().getSnmpConfig().getNewConfigId());
                            // The phase 2 timeout is always twice the timeout. For example, a
                            // timeout of 3000 gives 6000, so any phase 2 value sent by the client
                            // is overwritten.
                            se.setSnmpPhase2Timeout(se.getSnmpTimeout()*2);
                        }
                        params.getAgentData().getConfigHandler().setSnmpConfigSafe(config);
                        params.getAgentData().getConfigHandler().getSnmpConfig().save(params.getAgentData().getConfigHandler().getConfigPath(), true, true);
                        result.data.add(params.getAgentData().getConfigHandler().getSnmpConfigSafe());
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // The settings are written into the live SNMP config through toSnmpConfig, and
                // that config is then saved; the deserialized object itself is not stored.
                case "/supplyChangeSettings":
                {
                    try
                    {
                        result = (JSONResult<?>) JSONMapper.fromJSON(inString, JSONResult.class, SupplyChangeSettings.class);
                        result.setReq(req);
                        result.setResp(resp);

                        SupplyChangeSettings config = (SupplyChangeSettings)result.data.get(0);
                        config.toSnmpConfig(params.getAgentData().getConfigHandler().getSnmpConfig());

                        params.getAgentData().getConfigHandler().getSnmpConfig().save(params.getAgentData().getConfigHandler().getConfigPath(), true, true);
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                case "/networkConfig":
                {
                    try
                    {
                        result = (JSONResult<?>) JSONMapper.fromJSON(inString, JSONResult.class, NetworkConfig.class);
                        result.setReq(req);
                        result.setResp(resp);

                        NetworkConfig config = (NetworkConfig)result.data.get(0);
                        // A masked proxy password keeps the stored one.
                        if (config.getProxyPassword().equals("############"))
                            config.setProxyPassword(params.getAgentData().getConfigHandler().getNetworkConfig().getProxyPassword());
                        // setNetworkConfig reports whether the client has to be sent to a new
                        // address. In that case the reply carries the message "redirect" and a URL
                        // built from the request host with https and the secure port, or http and
                        // the plain port.
                        boolean redirect = params.getAgentData().getConfigHandler().setNetworkConfig(config);
                        params.getAgentData().getConfigHandler().getNetworkConfig().save(params.getAgentData().getConfigHandler().getConfigPath(), true, true);
                        result.data.clear();
                        result.data.add(params.getAgentData().getConfigHandler().getNetworkConfig().buildGuiClone());

                        if (redirect)
                        {
                            result.message = "redirect";
                            if (config.isSecureServerPortEnabled())
                                result.nestedMessage = URIUtil.newURI("https", req.getServerName(), config.getSecureServerPort(), "", "");
                            else
                                result.nestedMessage = URIUtil.newURI("http", req.getServerName(), config.getServerPort(), "", "");
                            result.success = true;
                            // The redirect reply is emitted here and the method returns, so the
                            // tail and the store handler cleanup are skipped on this path.
                            result.stream2Json();
                            return;
                        }
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                case "/trackingConfig":
                {
                    try
                    {
                        result = (JSONResult<?>) JSONMapper.fromJSON(inString, JSONResult.class, TrackingConfig.class);
                        result.setReq(req);
                        result.setResp(resp);

                        TrackingConfig config = (TrackingConfig)result.data.get(0);
                        params.getAgentData().getConfigHandler().setTrackingConfig(config);
                        params.getAgentData().getConfigHandler().getTrackingConfig().save(params.getAgentData().getConfigHandler().getConfigPath(), true, false);
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                case "/notificationConfig":
                {
                    try
                    {
                        result = (JSONResult<?>) JSONMapper.fromJSON(inString, JSONResult.class, NotificationConfig.class);
                        result.setReq(req);
                        result.setResp(resp);

                        NotificationConfig config = (NotificationConfig)result.data.get(0);
                        // The toner thresholds are copied over from the current notification
                        // config, so this PUT cannot change them; they are edited through the
                        // tonerThresholds case.
                        config.setTonerThresholdValues(
                            params.getAgentData().getConfigHandler().getNotificationConfig().getTonerThresholdValues());
                        params.getAgentData().getConfigHandler().setNotificationConfig(config);
                        params.getAgentData().getConfigHandler().getNotificationConfig().save(params.getAgentData().getConfigHandler().getConfigPath(), true, false);
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                case "/eventConfig":
                {
                    try
                    {
                        result = (JSONResult<?>) JSONMapper.fromJSON(inString, JSONResult.class, EventConfig.class);
                        result.setReq(req);
                        result.setResp(resp);

                        EventConfig config = (EventConfig)result.data.get(0);
                        params.getAgentData().getConfigHandler().setEventConfig(config);
                        params.getAgentData().getConfigHandler().getEventConfig().save(params.getAgentData().getConfigHandler().getConfigPath(), true, false);
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Adds or updates toner thresholds. An entry without an id is added as new. An
                // entry with an id is copied onto the stored threshold of that id, and with sync
                // enabled the field changes are first recorded as object changes.
                case "/tonerThresholds":
                {
                    try
                    {
                        result = (JSONResult<?>) JSONMapper.fromJSON(inString, JSONResult.class, TonerThresholdValue.class);
                        result.setReq(req);
                        result.setResp(resp);

                        for (TonerThresholdValue ts : (ArrayList<TonerThresholdValue>)result.data)
                        {
                            TonerThresholdList tonerThresholds = params.getAgentData().getConfigHandler().getNotificationConfig().getTonerThresholdValues();
                            if (StringUtils.isNullOrEmpty0(ts.thresholdId))
                                tonerThresholds.add(ts);
                            else
                            {
                                // The change list is built from the submitted values against the
                                // stored threshold before the copy, since after the copy there
                                // would be no difference left to record.
                                if (params.getAgentData().getConfigHandler().getSyncConfig().isSyncEnabled())
                                {
                                    ObjectChangesList changes = ts.buildChangesList(
                                        params.getAgentData().getConfigHandler().getNotificationConfig().getTonerThresholdValue(ts.thresholdId), null);
                                    params.getAgentData().getStoreHandler().persistObjectChanges(changes);
                                }
                                // The submitted values are copied onto the existing object rather
                                // than replacing it, so other holders of that object see the new
                                // values.
                                BeanUtils.copyObject(ts, params.getAgentData().getConfigHandler().getNotificationConfig().getTonerThresholdValue(ts.thresholdId));
                            }
                        }
                        params.getAgentData().getConfigHandler().getNotificationConfig().save(params.getAgentData().getConfigHandler().getConfigPath(), true, false);
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                case "/smtpConfig":
                {
                    try
                    {
                        result = (JSONResult<?>) JSONMapper.fromJSON(inString, JSONResult.class, SmtpConfig.class);
                        result.setReq(req);
                        result.setResp(resp);

                        SmtpConfig config = (SmtpConfig)result.data.get(0);
                        // Masked SMTP password and client secret keep their stored values. The
                        // saved config is answered as a GUI clone.
                        if (config.getSmtpPasswd().equals("############"))
                            config.setSmtpPasswd(params.getAgentData().getConfigHandler().getSmtpConfig().getSmtpPasswd());
                        if (config.getClientSecret().equals("############"))
                            config.setClientSecret(params.getAgentData().getConfigHandler().getSmtpConfig().getClientSecret());
                        params.getAgentData().getConfigHandler().setSmtpConfig(config);

                        params.getAgentData().getConfigHandler().getSmtpConfig().save(params.getAgentData().getConfigHandler().getConfigPath(), true, true);
                        result.data.clear();
                        result.data.add(params.getAgentData().getConfigHandler().getSmtpConfig().buildGuiClone());
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                case "/syncConfig":
                {
                    try
                    {
                        result = (JSONResult<?>) JSONMapper.fromJSON(inString, JSONResult.class, SyncConfig.class);
                        result.setReq(req);
                        result.setResp(resp);

                        SyncConfig config = (SyncConfig)result.data.get(0);
                        // Masked sync secrets keep their stored values. The saved config is
                        // answered as a GUI clone.
                        restoreSyncSecrets(config, params.getAgentData().getConfigHandler().getSyncConfig());

                        params.getAgentData().getConfigHandler().setSyncConfig(config);
                        params.getAgentData().getConfigHandler().getSyncConfig().save(params.getAgentData().getConfigHandler().getConfigPath(), true, false);
                        result.data.clear();
                        result.data.add(params.getAgentData().getConfigHandler().getSyncConfig().buildGuiClone());
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                case "/updateConfig":
                {
                    try
                    {
                        result = (JSONResult<?>) JSONMapper.fromJSON(inString, JSONResult.class, UpdateConfig.class);
                        result.setReq(req);
                        result.setResp(resp);

                        UpdateConfig config = (UpdateConfig)result.data.get(0);
                        params.getAgentData().getConfigHandler().setUpdateConfig(config);
                        params.getAgentData().getConfigHandler().getUpdateConfig().save(params.getAgentData().getConfigHandler().getConfigPath(), true, false);
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                case "/backupConfig":
                {
                    try
                    {
                        result = (JSONResult<?>) JSONMapper.fromJSON(inString, JSONResult.class, BackupConfig.class);
                        result.setReq(req);
                        result.setResp(resp);

                        BackupConfig config = (BackupConfig)result.data.get(0);
                        // A masked backup password keeps the stored one. The saved config is
                        // answered as a GUI clone.
                        if (config.getBackupPassword().equals("############"))
                            config.setBackupPassword(params.getAgentData().getConfigHandler().getBackupConfig().getBackupPassword());
                        params.getAgentData().getConfigHandler().setBackupConfig(config);
                        params.getAgentData().getConfigHandler().getBackupConfig().save(params.getAgentData().getConfigHandler().getConfigPath(), true, false);
                        result.data.clear();
                        result.data.add(params.getAgentData().getConfigHandler().getBackupConfig().buildGuiClone());
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Persists a contract and attaches it in memory. A device id takes precedence over
                // a group id; with neither, the contract becomes the device handler's own
                // contract, which the contract GET returns when no contractId is given.
                case "/contract":
                {
                    try
                    {
                        result = (JSONResult<?>) JSONMapper.fromJSON(inString, JSONResult.class, Contract.class);
                        result.setReq(req);
                        result.setResp(resp);

                        Contract contract = (Contract)result.data.get(0);
                        // The timestamp is refreshed before persisting, so the stored copy carries
                        // the edit time.
                        contract.updateTimestamp();
                        params.getAgentData().getStoreHandler().persistContract(contract);

                        if (!StringUtils.isNullOrEmpty0(contract.deviceId))
                        {
                            // The device is looked up by id and the contract set on its print
                            // device.
                            NetworkDevice device = params.getAgentData().getDeviceHandler().getDeviceById(contract.deviceId);
                            device.printDevice.contract = contract;
                        }
                        else if (!StringUtils.isNullOrEmpty0(contract.deviceGroupId))
                        {
                            DeviceGroup group = params.getAgentData().getDeviceHandler().getGroupById(contract.deviceGroupId);
                            group.contract = contract;
                        }
                        else params.getAgentData().getDeviceHandler().setContract(contract);
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Replaces each submitted alert set in the in-memory list and saves it to the
                // alert sets folder.
                case "/alertSets":
                    try
                    {
                        result = (JSONResult<?>) JSONMapper.fromJSON(inString, JSONResult.class, AlertHandlingSet.class);
                        result.setReq(req);
                        result.setResp(resp);

                        for (AlertHandlingSet set : (ArrayList<AlertHandlingSet>)result.data)
                        {
                            set.updateTimestamp();
                            params.getAgentData().getAlertHandler().getAlertHandlingSets().replace(set, params.agentId);
                            // The version written with the set is the default version of a newly
                            // constructed AlertHandlingSet, so a saved set carries the current
                            // version number whatever the client sent.
                            set.version = (new AlertHandlingSet()).version;
                            set.save(params.getAgentData().getConfigHandler().getSystemConfig().getAlertSetsPath());
                        }
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;

                // Replaces the submitted entries inside the alert set named by "setId", refreshes
                // its timestamp and saves it. A missing or unknown setId is reported as an error
                // and nothing is saved.
                case "/alertSetEntries":
                    try
                    {
                        result = (JSONResult<?>) JSONMapper.fromJSON(inString, JSONResult.class, AlertHandlingEntry.class);
                        result.setReq(req);
                        result.setResp(resp);

                        if (params.hasParameter("setId"))
                        {
                            AlertHandlingSet set = params.getAgentData().getAlertHandler().getAlertHandlingSets()
                                .getById(params.getParameter("setId"));
                            if (set != null)
                            {
                                for (AlertHandlingEntry entry : (ArrayList<AlertHandlingEntry>)result.data)
                                    set.replace(entry);
                                set.updateTimestamp();
                                set.save(params.getAgentData().getConfigHandler().getSystemConfig().getAlertSetsPath());
                            }
                            else
                                throw new Exception("Unknown AlertSet");
                        }
                        else
                            throw new Exception("Missing Parameter setId");
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                // Saves an edited template under the same name in both the template folder and the
                // custom template folder. Both joined paths must stay inside their folders, or
                // nothing is written.
                case "/htmlTemplate":
                {
                    try
                    {
                        result = (JSONResult<String>) JSONMapper.fromJSON(inString, JSONResult.class, String.class);
                        result.setReq(req);
                        result.setResp(resp);

                        if (params.hasParameter("template"))
                        {
                            result.fileName = params.getParameter("template");
                            String tplPath = params.getAgentData().getConfigHandler().getSystemConfig().getTemplatePath() + "/" + params.getParameter("template");
                            String ctplPath = params.getAgentData().getConfigHandler().getSystemConfig().getCustomTplPath() + "/" + params.getParameter("template");
                            if (!isWithinDir(params.getAgentData().getConfigHandler().getSystemConfig().getTemplatePath(), tplPath)
                                || !isWithinDir(params.getAgentData().getConfigHandler().getSystemConfig().getCustomTplPath(), ctplPath))
                                throw new Exception("Invalid template");
                            TemplateParser tpl = new TemplateParser();
                            // The first data element is the template text. It is unescaped and its
                            // line feeds restored, the reverse of the GET case, before being
                            // written to both locations.
                            tpl.setTemplate((String) result.data.get(0));
                            tpl.unEscapeTpl();
                            tpl.setLinefeedsTpl();
                            tpl.saveTemplateBody(tplPath);
                            tpl.saveTemplateBody(ctplPath);
                        }
                        break;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                default:
                {
                    try
                    {
                        throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex, false);
                    }
                }
            }
        }

        // Unlike the GET tail, this tail always takes the message and nested message from the
        // collector, and the success path always sets the message to "success".
        if (errorCollector.hasError())
        {
            JSONResult<ErrorInfo> errResult = new JSONResult<ErrorInfo>(req, resp);
            errResult.success = false;
            errResult.message = errorCollector.lastMessage;
            errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
            errResult.setData(errorCollector.getErrors());
            try
            {
                errResult.stream2Json();
            }
            catch (Exception ex)
            {
                errorCollector.handleException(ex);
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
            }
        }
        else
        {
            try
            {
                result.success = true;
                result.message = "success";
                result.stream2Json();
            }
            catch (Exception ex)
            {
                errorCollector.handleException(ex);
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
            }
        }
        // Store handler cleanup runs after every PUT response. Its errors are ignored, including
        // the case where params stayed null because parsing failed.
        try
        {
            params.getAgentData().cleanupStoreHandlers();
        }
        catch (Exception ex) {}
    }

    /**
     * Handles DELETE requests whose body lists the objects to remove. The tail and cleanup follow
     * the PUT handler.
     */
    @SuppressWarnings({ "incomplete-switch" })
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        BackendLocalization.setupLocale(req.getLocale().getLanguage());
        try
        {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        }
        catch (Exception ex) {}

        String path = req.getPathInfo();

        ErrorCollector errorCollector = new ErrorCollector(LogManager.logger);
        JSONResult<?> result = null;

        AgentRequestParams params = null;
        if (RuntimeUtils.getInstance().logRestRequests)
            LogManager.logger.getLog().info(req.toString());

        String inString = "";
        try
        {
            inString = StreamUtils.getStringFromRequest(req);
            if (RuntimeUtils.getInstance().logRestParams)
                LogManager.logger.getLog().info(inString);

            params = new AgentRequestParams(req);
            if (RuntimeUtils.getInstance().logRestParams)
                LogManager.logger.getLog().info(params.toString());
        }
        catch (Exception ex)
        {
            errorCollector.handleException(ex);
        }

        if (params != null)
        {
            switch (path)
            {
                case "/alertSets":
                {
                    try
                    {
                        result = (JSONResult<?>) JSONMapper.fromJSON(inString, JSONResult.class, AlertHandlingSet.class);
                        result.setReq(req);
                        result.setResp(resp);

                        // Each set is removed from disk and from the store first, then dropped
                        // from the in-memory list by its id.
                        for (AlertHandlingSet set : (ArrayList<AlertHandlingSet>)result.data)
                        {
                            set.delete(params.getAgentData().getConfigHandler().getSystemConfig().getAlertSetsPath(),
                                params.getAgentData().getStoreHandler());
                            params.getAgentData().getAlertHandler().getAlertHandlingSets().removeById(set.setId);
                        }
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Removes thin agent clients of the requesting agent in the name of the logged-in
                // user and saves the client list after each removal. The remaining clients are
                // returned.
                case "/thinAgentClients":
                {
                    try
                    {
                        result = (JSONResult<?>) JSONMapper.fromJSON(inString, JSONResult.class, ThinAgentClient.class);
                        result.setReq(req);
                        result.setResp(resp);

                        UserLogin login = agentLogin.getLogin(req);
                        for (ThinAgentClient client : (ArrayList<ThinAgentClient>)result.data)
                        {
                            AgentManager.getInstance().getAgentHandlerHolder(params.agentId).
                                getThinAgentClients().removeThinClient(client.agentId, login.userLogin);
                            AgentManager.getInstance().getAgentHandlerHolder(params.agentId).
                                getThinAgentClients().save("thinAgentClients", params.agentId);
                            // Clients with agent type 0 are also sent sync data through
                            // ThinAgentCore after their removal.
                            if (client.agentType == 0)
                                ThinAgentCore.getInstance(params.agentId).sendSyncData(null, client.agentId,
                                    AgentManager.getInstance().getStoreHandler(params.agentId), 0, null);
                        }
                        result.setData(AgentManager.getInstance().getAgentHandlerHolder(params.agentId)
                            .getThinAgentClients()
                            .getClients());
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Deletes toner thresholds by id from the notification config, detaches them from
                // all device groups and print devices, and records a "delete" object change for
                // each one.
                case "/tonerThresholds":
                {
                    try
                    {
                        result = (JSONResult<?>) JSONMapper.fromJSON(inString, JSONResult.class, TonerThresholdValue.class);
                        result.setReq(req);
                        result.setResp(resp);

                        for (TonerThresholdValue ts : (ArrayList<TonerThresholdValue>)result.data)
                        {
                            params.getAgentData().getConfigHandler().getNotificationConfig().getTonerThresholdValues().removeById(ts.thresholdId);

                            params.getAgentData().getDeviceHandler().getDeviceGroups().removeTonerThresholdValue(ts);
                            params.getAgentData().getDeviceHandler().getPrintDevices().removeTonerThresholdValue(ts);

                            ObjectChange objectChange = new ObjectChange(ts.thresholdId, null, "TonerThresholdValue", "delete", null);
                            params.getAgentData().getStoreHandler().persistObjectChange(objectChange);
                        }
                        // The notification config is saved once, after all thresholds have been
                        // removed.
                        params.getAgentData().getConfigHandler().getNotificationConfig().save(params.getAgentData().getConfigHandler().getConfigPath(), true, false);
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                default:
                {
                    try
                    {
                        throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex, false);
                    }
                }
            }
        }

        if (errorCollector.hasError())
        {
            JSONResult<ErrorInfo> errResult = new JSONResult<ErrorInfo>(req, resp);
            errResult.success = false;
            errResult.message = errorCollector.lastMessage;
            errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
            errResult.setData(errorCollector.getErrors());
            try
            {
                errResult.stream2Json();
            }
            catch (Exception ex)
            {
                errorCollector.handleException(ex);
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
            }
        }
        else
        {
            try
            {
                result.success = true;
                result.message = "success";
                result.stream2Json();
            }
            catch (Exception ex)
            {
                errorCollector.handleException(ex);
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
            }
        }
        try
        {
            params.getAgentData().cleanupStoreHandlers();
        }
        catch (Exception ex) {}
    }

    /**
     * Handles POST uploads. Most cases take a multipart "fileUpload" part, copy it to the session
     * folder and pass the copy to a loader. Some then restart or stop the server on a separate
     * thread after a one second delay, so this response can finish first.
     */
    @SuppressWarnings({ "incomplete-switch" })
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        BackendLocalization.setupLocale(req.getLocale().getLanguage());
        try
        {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        }
        catch (Exception ex) {}

        String path = req.getPathInfo();
        String sessionTemp = req.getSession().getAttribute("sessionTemp").toString();
        // Defaults for the success tail. Only loadConfigset changes nestedMessage; the message
        // stays "success".
        String message = "success";
        String nestedMessage = "";

        // The multipart config element is attached only for multipart/form-data requests, and it
        // must be set before getPart is called in a case. Uploaded parts are buffered in the JVM
        // temp folder.
        MultipartConfigElement MULTI_PART_CONFIG = new MultipartConfigElement(System.getProperty("java.io.tmpdir"));
        if (req.getContentType() != null && req.getContentType().startsWith("multipart/form-data"))
            req.setAttribute(org.eclipse.jetty.server.Request.MULTIPART_CONFIG_ELEMENT, MULTI_PART_CONFIG);

        ErrorCollector errorCollector = new ErrorCollector(LogManager.logger);
        JSONResult<?> result = null;

        AgentRequestParams params = null;
        if (RuntimeUtils.getInstance().logRestRequests)
            LogManager.logger.getLog().info(req.toString());
        try
        {
            params = new AgentRequestParams(req);
            if (RuntimeUtils.getInstance().logRestParams)
                LogManager.logger.getLog().info(params.toString());
        }
        catch (Exception ex)
        {
            errorCollector.handleException(ex);
        }

        if (params != null)
        {
            switch (path)
            {
                // Imports an uploaded PKCS12 file with the password from "pwdInput" into
                // agent.jks, then restarts the server shortly after.
                case "/uploadCert":
                {
                    // The result is created before the try, so the finally block can read
                    // result.fileName to remove the uploaded copy.
                    result = new JSONResult<>(req, resp);
                    try
                    {
                        result.contentType = "text/html";
                        Part part = req.getPart("fileUpload");
                        // Only the last name element of the submitted file name is kept. For
                        // example, "certs/agent.p12" becomes "agent.p12", so the copy lands
                        // directly in the session folder.
                        Path uploadPath = Paths.get(part.getSubmittedFileName());
                        result.fileName = uploadPath.getFileName().toString();
                        FileUtils.rewrite(part.getInputStream(), sessionTemp + "/" + result.fileName);
                        String pwd = params.getParameter("pwdInput");
                        CertLoader.importPKCS12File(
                            params.getAgentData().getConfigHandler().getSystemConfig().getCertPath() + "/agent.jks",
                            "KEYSTORE_PASSWORD",
                            sessionTemp + "/" + result.fileName, pwd);
                        Executors.newSingleThreadExecutor().submit(new Thread()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    Thread.sleep(1000);
                                    AgentBackendService.getInstance().restartServer();
                                }
                                catch (Exception ex){}
                            }
                        });
                        result.success = true;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    finally
                    {
                        // The uploaded file is removed whether the import succeeded or failed.
                        if (FileUtils.exists(sessionTemp + "/" + result.fileName))
                            FileUtils.delete(sessionTemp + "/" + result.fileName);
                    }
                    break;
                }

                case "/loadConfigset":
                {
                    result = new JSONResult<Object>(req, resp);
                    try
                    {
                        result.contentType = "text/html";
                        Part part = req.getPart("fileUpload");
                        Path uploadPath = Paths.get(part.getSubmittedFileName());
                        result.fileName = uploadPath.getFileName().toString();
                        FileUtils.rewrite(part.getInputStream(), sessionTemp + "/" + result.fileName);
                        // The loader's return value is passed to the client as the nested message
                        // of the success reply.
                        nestedMessage = params.getAgentData().getConfigHandler().loadConfigExport(sessionTemp, sessionTemp + "/" + result.fileName);
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Loads an uploaded branding set from its copy in the session folder.
                case "/loadBrandingset":
                {
                    result = new JSONResult<Object>(req, resp);
                    try
                    {
                        result.contentType = "text/html";
                        Part part = req.getPart("fileUpload");
                        Path uploadPath = Paths.get(part.getSubmittedFileName());
                        result.fileName = uploadPath.getFileName().toString();
                        FileUtils.rewrite(part.getInputStream(), sessionTemp + "/" + result.fileName);
                        params.getAgentData().getConfigHandler().loadBrandingSet(sessionTemp, sessionTemp + "/" + result.fileName);
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Loads uploaded templates from their copy in the session folder.
                case "/loadTemplates":
                    result = new JSONResult<Object>(req, resp);
                    try
                    {
                        result.contentType = "text/html";
                        Part part = req.getPart("fileUpload");
                        Path uploadPath = Paths.get(part.getSubmittedFileName());
                        result.fileName = uploadPath.getFileName().toString();
                        FileUtils.rewrite(part.getInputStream(), sessionTemp + "/" + result.fileName);
                        params.getAgentData().getConfigHandler().loadTemplates(sessionTemp, sessionTemp + "/" + result.fileName);
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                // Installs an uploaded update package. The file goes to the system temp folder
                // rather than the session folder, and the package type is taken from its file name
                // ending.
                case "/loadUpdate":
                {
                    result = new JSONResult<Object>(req, resp);
                    try
                    {
                        result.contentType = "text/html";
                        String temp = params.getAgentData().getConfigHandler().getSystemConfig().getTempPath();
                        Part part = req.getPart("fileUpload");
                        Path uploadPath = Paths.get(part.getSubmittedFileName());
                        result.fileName = uploadPath.getFileName().toString();
                        FileUtils.rewrite(part.getInputStream(), temp + "/" + result.fileName);

                        String updateType = "agent";
                        // A name ending in "jup" is a JRE update and one ending in "aup" an agent
                        // update; any other name is refused with a localized error.
                        if (result.fileName.endsWith("jup"))
                            updateType = "jre";
                        else if (result.fileName.endsWith("aup"))
                            updateType = "agent";
                        else
                            throw new Exception(ThreadLocalizer.getRestLocalizer().invalidUpdatePackage);

                        // checkUpdate receives the license's supportUntil value together with the
                        // package. When it returns null, no shutdown is started and the reply is a
                        // plain success.
                        UpdateInfo update = (new SystemUpdater()).checkUpdate(temp, temp + "/" + result.fileName,
                            params.getAgentData().getLicenseHandler().getSupportUntil(), updateType);
                        if (update != null)
                        {
                            // The shutdown thread waits one second so this reply can be sent, then
                            // stops the server with the update's path, version, build and type.
                            Thread thread = new Thread("Shutdown")
                            {
                                public void run()
                                {
                                    try
                                    {
                                        Thread.sleep(1000);
                                        AgentBackendService.getInstance().stopServer(update.updatePath, update.updateVersion, update.updateBuild, update.updateType);
                                    }
                                    catch (Exception ex)
                                    {
                                        ErrorHandler.handleException(ex);
                                    }
                                }
                            };
                            thread.start();
                        }
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                // Imports an uploaded data export and then always stops the server for a service
                // restart, passing "restartservice" for all four stop arguments.
                case "/loadDataExport":
                    result = new JSONResult<Object>(req, resp);
                    try
                    {
                        result.contentType = "text/html";
                        Part part = req.getPart("fileUpload");
                        Path uploadPath = Paths.get(part.getSubmittedFileName());
                        result.fileName = uploadPath.getFileName().toString();
                        FileUtils.rewrite(part.getInputStream(), sessionTemp + "/" + result.fileName);
                        params.getAgentData().getConfigHandler().loadDataExport(sessionTemp, sessionTemp + "/" + result.fileName);
                        Thread thread = new Thread("Shutdown")
                        {
                            public void run()
                            {
                                try
                                {
                                    Thread.sleep(1000);

                                    AgentBackendService.getInstance().stopServer("restartservice", "restartservice", "restartservice", "restartservice");
                                }
                                catch (Exception ex)
                                {
                                    ErrorHandler.handleException(ex);
                                }
                            }
                        };
                        thread.start();
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                // Imports an IP range list straight from the uploaded stream into the group given
                // by "groupId", without copying the file. The scan result is returned as data.
                case "/importIpRangeList":
                {
                    result = new JSONResult<Object>(req, resp);
                    try
                    {
                        result.contentType = "text/html";
                        Part part = req.getPart("fileUpload");
                        Path uploadPath = Paths.get(part.getSubmittedFileName());
                        result.fileName = uploadPath.getFileName().toString();
                        ScanResult res = null;
                        res = params.getAgentData().getConfigHandler().importIpRangeList(part.getInputStream(), result.fileName, params.getParameter("groupId"));
                        result.data.add(res);
                        break;
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex);
                    }
                    break;
                }
                default:
                {
                    try
                    {
                        throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
                    }
                    catch (Exception ex)
                    {
                        errorCollector.handleException(ex, false);
                    }
                }
            }
        }

        // The POST error reply also carries the uploaded file name when a result exists, so the
        // client can tell which upload failed.
        if (errorCollector.hasError())
        {
            JSONResult<ErrorInfo> errResult = new JSONResult<ErrorInfo>(req, resp);
            errResult.success = false;
            errResult.message = errorCollector.lastMessage;
            errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
            if (result != null)
                errResult.fileName = result.fileName;
            errResult.setData(errorCollector.getErrors());
            try
            {
                errResult.stream2Json();
            }
            catch (Exception ex)
            {
                errorCollector.handleException(ex);
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
            }
        }
        else
        {
            try
            {
                result.success = true;
                result.message = message;
                result.nestedMessage = nestedMessage;
                result.stream2Json();
            }
            catch (Exception ex)
            {
                errorCollector.handleException(ex);
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
            }
        }
        // Store handler cleanup after every POST; errors are ignored, including a null params
        // after a parse failure.
        try
        {
            params.getAgentData().cleanupStoreHandlers();
        }
        catch (Exception ex) {}
    }
}
