/*
 * Serves the agent backend's REST calls under two path prefixes, /enums and /contacts, and answers
 * each call with a JSONResult streamed as JSON. Each HTTP method runs the same sequence: set the
 * locale from the request, split the prefix into basePath and the rest into path, build
 * AgentRequestParams, dispatch on the sub-path, then stream either the filled result or an error
 * result built from the ErrorCollector, and finally clean up the agent's store handlers. GET
 * returns option lists for the client's selects, returns contact data, writes export files and
 * runs a few contact actions. PUT adds or updates contacts from a JSON body, DELETE removes them,
 * and POST accepts multipart uploads for location and recipient imports. Exceptions raised inside
 * a route are caught and handed to the ErrorCollector, whose state alone decides whether the
 * success or the error shape is sent.
 */
package components.agent.backend.rest;

import components.agent.backend.AgentRequestParams;
import components.base.error.ErrorCollector;
import components.base.error.ErrorInfo;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.backend.JSONResult;
import components.common.backend.StreamUtils;
import components.common.backend.login.IBackendLogin;
import components.common.backend.login.UserLogin;
import components.common.backup.BackupIntervalEnum;
import components.common.contacts.ContactTypes;
import components.common.events.FleetEventLevel;
import components.common.events.FleetEventTypes;
import components.common.mail.smtp.SMTPTransports;
import components.common.mail.store.MailStoreTypes;
import components.common.mapper.JSONMapper;
import components.common.objects.IntValue;
import components.common.objects.StringValue;
import components.common.scheduler.IntervalUnitEnum;
import components.common.store.DbEngineTypes;
import components.common.tplRenderer.RenderType;
import components.core.backend.BackendLocalization;
import components.core.configuration.SnmpSetting;
import components.core.contacts.Client;
import components.core.contacts.Customer;
import components.core.contacts.Location;
import components.core.contacts.Recipient;
import components.core.contacts.RecipientGroup;
import components.core.contacts.RecipientGroups;
import components.core.device.DeviceGroup;
import components.core.device.TonerThresholdValue;
import components.core.device.alerts.AlertHandlingMethods;
import components.core.device.alerts.AlertHandlingSet;
import components.core.device.enums.AlertServerityLevels;
import components.core.device.enums.AlertTrainingLevels;
import components.core.device.enums.DeviceContractTypes;
import components.core.device.enums.EnumContainer;
import components.core.device.enums.SupplyEventLevels;
import components.core.device.enums.ThresholdTypes;
import components.core.locale.ThreadLocalizer;
import components.core.netscan.ScanGroupHandling;
import components.core.netscan.ScanModes;
import components.core.netscan.ScanResult;
import components.core.sync.SyncModes;
import components.snmp.AuthenticationProtocolEnum;
import components.snmp.PrivacyProtocolEnum;
import components.snmp.SnmpVersionEnum;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * Servlet that holds no per-request state in fields: the path, params, result and error collector
 * are locals of each do* method, so concurrent requests only share agentLogin and the agent data
 * reached through AgentRequestParams.
 */
public class MasterJSON extends HttpServlet {
  /**
   * Package prefix used by the reflective fallback of the GET /enums switch; a sub-path such as
   * /thresholdTypes becomes the class name components.core.device.enums.ThresholdTypes.
   */
  static final String deviceEnumsBase = "components.core.device.enums.";
  /**
   * Login service used to resolve the calling user's UserLogin in the routes that act for a user:
   * creating recipient groups from device groups, removing the PrintSmart setup, and logging who
   * changed a location.
   */
  public IBackendLogin agentLogin;

  /**
   * Keeps the login service passed in by whoever registers the servlet; nothing here checks it for
   * null, and every route that calls getLogin needs it set.
   */
  public MasterJSON(IBackendLogin backendLogin) {
    this.agentLogin = backendLogin;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {

    // Runs before any ThreadLocalizer lookup in this method, so the option labels and error texts
    // below use the request's language; only the language code is passed, so a de-AT request
    // selects "de".
    BackendLocalization.setupLocale(req.getLocale().getLanguage());

    try {
      // Puts the handling thread back to normal priority; a failure here is ignored so the request
      // is still served.
      Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
    } catch (Exception e) {
    }

    String path = req.getPathInfo();
    String basePath = "";
    // The session must already carry a sessionTemp attribute: the value is read outside any try
    // block, so a session without it ends the request with an exception before routing. The value
    // is the folder for the export files written below.
    String sessionTemp = req.getSession().getAttribute("sessionTemp").toString();

    // Splits the prefix from the sub-path, for example "/enums/scanModes" gives basePath "/enums"
    // and path "/scanModes". A path starting with neither prefix keeps basePath empty and ends in
    // the outer default, which reports an invalid call.
    if (path.startsWith("/enums")) {
      basePath = "/enums";
      path = path.replace("/enums", "");
    }
    if (path.startsWith("/contacts")) {
      basePath = "/contacts";
      path = path.replace("/contacts", "");
    }

    // One collector per request; every route's catch block feeds it, and hasError() after the
    // switch decides between the error and the success response.
    ErrorCollector errorCollector = new ErrorCollector(LogManager.logger);
    JSONResult<?> result = null;
    AgentRequestParams params = null;
    // Only set by the reflective default branch of the /enums switch.
    Class<?> myEnum = null;

    // Request and parameter logging are each switched by a runtime flag, so they stay silent
    // unless enabled.
    if (RuntimeUtils.getInstance().logRestRequests)
      LogManager.logger.getLog().info(req.toString());
    try {
      // Reads the request parameters and gives access to the agent data. If this throws, the error
      // is recorded and params stays null, so no route runs and the client receives the error
      // response.
      params = new AgentRequestParams(req);
      if (RuntimeUtils.getInstance().logRestParams)
        LogManager.logger.getLog().info(params.toString());
    } catch (Exception e) {
      errorCollector.handleException(e);
      LogManager.logger.getLog().info(req.toString());
    }
    // Dispatch only happens with parsed params, because almost every route reaches agent data
    // through params.getAgentData().
    if (params != null) {

      switch (basePath) {

        case "/enums":

          switch (path) {
            // Builds the localized training level list with EnumContainer and the thread's locale
            // string, then sorts it by sortId; the cast in the comparator holds only while
            // getEnums returns the AlertTrainingLevels constants themselves.
            case "/alertTrainingLevels":
              try {
                result = new JSONResult(req, resp);
                result.success = true;
                result.message = "success";
                result.setData(
                    new EnumContainer(AlertTrainingLevels.values(), ThreadLocalizer.getLocaleString())
                        .getEnums());
                // Ascending order by sortId, with 0 for equal ids; for sortIds 3, 1, 2 the client
                // receives the levels in the order 1, 2, 3.
                Collections.sort(result.data, new Comparator<Object>() {
                  @Override
                  public int compare(Object o1, Object o2) {
                    AlertTrainingLevels t1 = (AlertTrainingLevels) o1;
                    AlertTrainingLevels t2 = (AlertTrainingLevels) o2;
                    return t1.getSortId() > t2.getSortId()
                        ? 1
                        : t1.getSortId() < t2.getSortId() ? -1 : 0;
                  }
                });
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            // Same pattern as the training levels: localized severity constants sorted ascending
            // by their sortId.
            case "/alertServerityLevels":
              try {
                result = new JSONResult(req, resp);
                result.success = true;
                result.message = "success";
                result.setData(new EnumContainer(AlertServerityLevels.values(),
                    ThreadLocalizer.getLocaleString()).getEnums());
                Collections.sort(result.data, new Comparator<Object>() {
                  @Override
                  public int compare(Object o1, Object o2) {
                    AlertServerityLevels t1 = (AlertServerityLevels) o1;
                    AlertServerityLevels t2 = (AlertServerityLevels) o2;
                    return t1.getSortId() > t2.getSortId()
                        ? 1
                        : t1.getSortId() < t2.getSortId() ? -1 : 0;
                  }
                });
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            // This and the next three lists pass the locale string to EnumContainer and keep the
            // enum order; the lists from /smtpTransports on use the one-argument constructor.
            case "/databaseTypes":
              try {
                result = new JSONResult(req, resp);
                result.success = true;
                result.message = "success";
                result.setData(new EnumContainer(DbEngineTypes.values(),
                    ThreadLocalizer.getLocaleString()).getEnums());
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            case "/contactTypes":
              try {
                result = new JSONResult(req, resp);
                result.success = true;
                result.message = "success";
                result.setData(new EnumContainer(ContactTypes.values(),
                    ThreadLocalizer.getLocaleString()).getEnums());
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            case "/scanModes":
              try {
                result = new JSONResult(req, resp);
                result.success = true;
                result.message = "success";
                result.setData(new EnumContainer(ScanModes.values(),
                    ThreadLocalizer.getLocaleString()).getEnums());
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            // Uses publicValues() instead of values(), so the recipient type select offers only
            // the subset that ContactTypes marks as public.
            case "/recipientTypes":
              try {
                result = new JSONResult(req, resp);
                result.success = true;
                result.message = "success";
                result.setData(new EnumContainer(ContactTypes.publicValues(),
                    ThreadLocalizer.getLocaleString()).getEnums());
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            // Starts with a "0" entry labelled none, then one id/name pair per device group, with
            // names passed through translateDefaults so built-in group names come out in the
            // request language.
            case "/deviceGroups":
              try {
                result = new JSONResult(req, resp);
                result.addData(
                    new StringValue("0", ThreadLocalizer.getRestLocalizer().none));
                for (final DeviceGroup g : params.getAgentData().getDeviceHandler().getDeviceGroups()) {
                  result.addData(new StringValue(g.groupId,
                      ThreadLocalizer.getRestLocalizer().translateDefaults(g.groupName)));
                }
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            // Device-level location select: the "-1" entry is labelled systemGroupDefault, while
            // the group-level variant below uses the same id with the systemDefault label; the
            // location entries are identical in both.
            case "/locationsDevice":
              try {
                result = new JSONResult(req, resp);
                result.addData(new StringValue("-1",
                    ThreadLocalizer.getRestLocalizer().systemGroupDefault));
                for (final Location l : params.getAgentData().getContactHandler().getLocations()) {
                  result.addData(new StringValue(l.contactId, l.getGroupName()));
                }
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            case "/locationsGroup":
              try {
                result = new JSONResult(req, resp);
                result.addData(
                    new StringValue("-1", ThreadLocalizer.getRestLocalizer().systemDefault));
                for (final Location l : params.getAgentData().getContactHandler().getLocations()) {
                  result.addData(new StringValue(l.contactId, l.getGroupName()));
                }
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            // These simple lists set neither success nor message; the success branch after the
            // switch fills both.
            case "/smtpTransports":
              try {
                result = new JSONResult(req, resp);
                result.setData(new EnumContainer(SMTPTransports.values()).getEnums());
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            case "/backupIntervals":
              try {
                result = new JSONResult(req, resp);
                result.setData(new EnumContainer(BackupIntervalEnum.values()).getEnums());
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            case "/mailStoreTypes":
              try {
                result = new JSONResult(req, resp);
                result.setData(new EnumContainer(MailStoreTypes.values()).getEnums());
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            case "/intervalUnits":
              try {
                result = new JSONResult(req, resp);
                result.setData(new EnumContainer(IntervalUnitEnum.values()).getEnums());
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            case "/syncModes":
              try {
                result = new JSONResult(req, resp);
                result.setData(new EnumContainer(SyncModes.values()).getEnums());
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;

            case "/snmpVersions":
              try {
                result = new JSONResult(req, resp);
                result.setData(new EnumContainer(SnmpVersionEnum.values()).getEnums());
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;

            case "/authenticationProtocols":
              try {
                result = new JSONResult(req, resp);
                // Starts from "v1" and takes the configured SNMP implementation only when it is
                // non-empty; any value other than v1 (ignoring case) returns every authentication
                // protocol.
                String snmpImplementation = "v1";
                if (!StringUtils.isNullOrEmpty(params.getAgentData().getConfigHandler().getSnmpConfig().getSnmpImplementation()))
                  snmpImplementation = params.getAgentData().getConfigHandler().getSnmpConfig().getSnmpImplementation();
                // the v1 implementation lists no SHA2_ protocols
                if (snmpImplementation.equalsIgnoreCase("v1")) {
                  // The array is sized as the total count minus four, so the copy loop fills it
                  // exactly when four constants have names starting with SHA2_; for example 10
                  // constants with 4 such names give length 6 and i runs from 0 to 5.
                  AuthenticationProtocolEnum[] e = new AuthenticationProtocolEnum[AuthenticationProtocolEnum.values().length - 4];
                  int i = 0;
                  for (AuthenticationProtocolEnum ap : AuthenticationProtocolEnum.values()) {
                    if (!ap.getName().startsWith("SHA2_")) {
                      e[i] = ap;
                      i++;
                    }
                  }
                  // The filtered array keeps the enum's original order, because constants are
                  // copied in values() order and only skipped, never reordered.
                  result.setData(new EnumContainer(e).getEnums());
                } else {
                  result.setData(
                      new EnumContainer(AuthenticationProtocolEnum.values()).getEnums());
                }
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;

            case "/privacyProtocols":
              try {
                result = new JSONResult(req, resp);
                // The value starts and stays at v1 in this route, so the privacy protocol list
                // leaves out the CFB_AES3DES_ names.
                String snmpImplementation = "v1";
                // the v1 implementation lists no CFB_AES3DES_ protocols
                if (snmpImplementation.equalsIgnoreCase("v1")) {
                  // Sized as the total minus two, which fits when exactly two names start with
                  // CFB_AES3DES_; with 8 constants the array has length 6 and the loop fills
                  // indexes 0 to 5.
                  PrivacyProtocolEnum[] e = new PrivacyProtocolEnum[PrivacyProtocolEnum.values().length - 2];
                  int i = 0;
                  for (PrivacyProtocolEnum ap : PrivacyProtocolEnum.values()) {
                    if (!ap.getName().startsWith("CFB_AES3DES_")) {
                      e[i] = ap;
                      i++;
                    }
                  }
                  result.setData(new EnumContainer(e).getEnums());
                } else {
                  result.setData(
                      new EnumContainer(PrivacyProtocolEnum.values()).getEnums());
                }
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            case "/alertHandlingMethods":
              try {
                result = new JSONResult(req, resp);
                result.setData(new EnumContainer(AlertHandlingMethods.values()).getEnums());
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            case "/deviceContractTypes":
              try {
                result = new JSONResult(req, resp);
                result.setData(new EnumContainer(DeviceContractTypes.values()).getEnums());
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            // Event types and levels use visibleValues(), so only the constants those enums expose
            // as visible reach the client.
            case "/eventTypes":
              try {
                result = new JSONResult(req, resp);
                result.setData(new EnumContainer(FleetEventTypes.visibleValues()).getEnums());
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            case "/eventLevels":
              try {
                result = new JSONResult(req, resp);
                result.setData(new EnumContainer(FleetEventLevel.visibleValues()).getEnums());
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            // Group-level alert set select: "-1" with the systemDefault label, then each alert
            // handling set as id/name; the device variant below differs only in its
            // systemGroupDefault label.
            case "/alertSetsGroup":
              try {
                result = new JSONResult(req, resp);
                result.addData(
                    new StringValue("-1", ThreadLocalizer.getRestLocalizer().systemDefault));
                for (final AlertHandlingSet a : params.getAgentData().getAlertHandler()
                    .getAlertHandlingSets()) {
                  result.addData(new StringValue(a.setId, a.setName));
                }
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            case "/alertSetsDevice":
              try {
                result = new JSONResult(req, resp);
                result.addData(new StringValue("-1",
                    ThreadLocalizer.getRestLocalizer().systemGroupDefault));
                for (final AlertHandlingSet a : params.getAgentData().getAlertHandler()
                    .getAlertHandlingSets()) {
                  result.addData(new StringValue(a.setId, a.setName));
                }
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            // No placeholder entry here; the list holds one id/name pair per configured SNMP
            // setting, in the order the SNMP config holds them.
            case "/snmpConfigs":
              try {
                result = new JSONResult(req, resp);
                for (final SnmpSetting s : params.getAgentData().getConfigHandler().getSnmpConfig().snmpSettings) {
                  result.addData(new StringValue(s.getSnmpConfigId(), s.getConfigName()));
                }
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;

          // Leaves out the level whose value is 0, so this plain list offers only real levels,
          // each as an int value with its display text.
          case "/supplyEventLevels":
            try {
              result = new JSONResult(req, resp);
              for (final SupplyEventLevels a : SupplyEventLevels.values()) {
                if (a.getValue() != 0)
                  result.addData(new IntValue(a.getValue(), a.getDisplayValue()));
              }
            } catch (Exception e) {
              errorCollector.handleException(e);
            }
            break;

          // Device variant: keeps every level, including value 0, and puts the "-1"
          // systemGroupDefault entry first; the group variant below uses the systemDefault label
          // instead.
          case "/supplyEventLevelsDevice":
            try {
              result = new JSONResult(req, resp);
              result.addData(new IntValue(-1,
                  ThreadLocalizer.getRestLocalizer().systemGroupDefault));
              for (final SupplyEventLevels a : SupplyEventLevels.values()) {
                result.addData(new IntValue(a.getValue(), a.getDisplayValue()));
              }
            } catch (Exception e) {
              errorCollector.handleException(e);
            }
            break;
          case "/supplyEventLevelsGroup":
            try {
              result = new JSONResult(req, resp);
              result.addData(new IntValue(-1,
                  ThreadLocalizer.getRestLocalizer().systemDefault));
              for (final SupplyEventLevels a : SupplyEventLevels.values()) {
                result.addData(new IntValue(a.getValue(), a.getDisplayValue()));
              }
            } catch (Exception e) {
              errorCollector.handleException(e);
            }
            break;
          // Lists every ScanGroupHandling constant as an int value with its display text, with no
          // placeholder.
          case "/scanGroupHandling":
            try {
              result = new JSONResult(req, resp);
              for (final ScanGroupHandling a : ScanGroupHandling.values()) {
                result.addData(new IntValue(a.getValue(), a.getDisplayValue()));
              }
            } catch (Exception e) {
              errorCollector.handleException(e);
            }
            break;

          // The first entry is an IntValue carrying the suppliersManagers value and its translated
          // name, while the defined groups follow as StringValues, so this list mixes numeric and
          // string ids.
          case "/recipientGroups":
            try {
              result = new JSONResult(req, resp);
              result.addData(new IntValue(RecipientGroups.suppliersManagers.getValue(),
                  ThreadLocalizer.getEnumLocalizer().translate(RecipientGroups.suppliersManagers)));
              for (final RecipientGroup g : params.getAgentData().getContactHandler()
                  .getRecipientGroups()) {
                result.addData(new StringValue(g.groupId,
                    ThreadLocalizer.getRestLocalizer().translateDefaults(g.groupName)));
              }
            } catch (Exception e) {
              errorCollector.handleException(e);
            }
            break;
          // Same groups as /recipientGroups but without the suppliersManagers entry, so only
          // groups the agent actually stores are offered.
          case "/recipientGroupsDefined":
            try {
              result = new JSONResult(req, resp);
              for (final RecipientGroup g : params.getAgentData().getContactHandler()
                  .getRecipientGroups()) {
                result.addData(new StringValue(g.groupId,
                    ThreadLocalizer.getRestLocalizer().translateDefaults(g.groupName)));
              }
            } catch (Exception e) {
              errorCollector.handleException(e);
            }
            break;
          // Starts with a "-1" machineServiceGroup entry, then each recipient by contactId with
          // its fqName passed through translateDefaults.
          case "/recipients":
            try {
              result = new JSONResult(req, resp);
              result.addData(
                  new IntValue(-1,
                      ThreadLocalizer.getRestLocalizer().machineServiceGroup));
              for (final Recipient r : params.getAgentData().getContactHandler().getRecipients()) {
                result.addData(
                    new StringValue(r.contactId, ThreadLocalizer.getRestLocalizer().translateDefaults(r.fqName())));
              }
            } catch (Exception e) {
              errorCollector.handleException(e);
            }
            break;
          // A fixed list that reads no agent data: ids 1 to 4 map to the service, manager, supply
          // and service-manager machine groups, in that order.
          case "/recipientsTicket":
            try {
              result = new JSONResult(req, resp);
              result.addData(
                  new IntValue(1,
                      ThreadLocalizer.getRestLocalizer().machineServiceGroup));
              result.addData(
                  new IntValue(2,
                      ThreadLocalizer.getRestLocalizer().machineManagerGroup));
              result.addData(
                  new IntValue(3,
                      ThreadLocalizer.getRestLocalizer().machineSupplyGroup));
              result.addData(
                  new IntValue(4,
                      ThreadLocalizer.getRestLocalizer().machineServiceManagerGroup));
            } catch (Exception e) {
              errorCollector.handleException(e);
            }
            break;
          case "/recipientGroupsGroup":
            try {
              result = new JSONResult(req, resp);
              result.addData(
                  new IntValue(-1, ThreadLocalizer.getRestLocalizer().systemDefault));
              for (final RecipientGroup g : params.getAgentData().getContactHandler()
                  .getRecipientGroups()) {
                result.addData(new StringValue(g.groupId,
                    ThreadLocalizer.getRestLocalizer().translateDefaults(g.groupName)));
              }
            } catch (Exception e) {
              errorCollector.handleException(e);
            }
            break;
          case "/recipientGroupsDevice":
            try {
              result = new JSONResult(req, resp);
              result.addData(new IntValue(-1,
                  ThreadLocalizer.getRestLocalizer().systemGroupDefault));
              for (final RecipientGroup g : params.getAgentData().getContactHandler()
                  .getRecipientGroups()) {
                result.addData(new StringValue(g.groupId,
                    ThreadLocalizer.getRestLocalizer().translateDefaults(g.groupName)));
              }
            } catch (Exception e) {
              errorCollector.handleException(e);
            }
            break;
          // Filters the configured toner thresholds by type: only entries whose thresholdType
          // equals ThresholdTypes.supplyOrder.getValue() are listed, so a supplyOrderPack or
          // changeRequest threshold never appears here.
          case "/tonerThresholdsOrder":
            try {
              result = new JSONResult(req, resp);
              for (final TonerThresholdValue g : params.getAgentData().getConfigHandler()
                  .getNotificationConfig().getTonerThresholdValues()) {
                if (g.thresholdType == ThresholdTypes.supplyOrder.getValue())
                  result.addData(new StringValue(g.thresholdId, g.getThresholdName()));
              }
            } catch (Exception e) {
              errorCollector.handleException(e);
            }
            break;
          case "/tonerThresholdsPackOrder":
            try {
              result = new JSONResult(req, resp);
              for (final TonerThresholdValue g : params.getAgentData().getConfigHandler()
                  .getNotificationConfig().getTonerThresholdValues()) {
                if (g.thresholdType == ThresholdTypes.supplyOrderPack.getValue())
                  result.addData(new StringValue(g.thresholdId, g.getThresholdName()));
              }
            } catch (Exception e) {
              errorCollector.handleException(e);
            }
            break;
          case "/tonerThresholdsRequest":
            try {
              result = new JSONResult(req, resp);
              for (final TonerThresholdValue g : params.getAgentData().getConfigHandler()
                  .getNotificationConfig().getTonerThresholdValues()) {
                if (g.thresholdType == ThresholdTypes.changeRequest.getValue())
                  result.addData(new StringValue(g.thresholdId, g.getThresholdName()));
              }
            } catch (Exception e) {
              errorCollector.handleException(e);
            }
            break;
          // The Group and Device threshold variants repeat the three type filters and put a "-1"
          // entry first, labelled systemDefault for groups and systemGroupDefault for devices.
          case "/tonerThresholdsPackOrderGroup":
            try {
              result = new JSONResult(req, resp);
              result.addData(new IntValue(-1,
                  ThreadLocalizer.getRestLocalizer().systemDefault));
              for (final TonerThresholdValue g : params.getAgentData().getConfigHandler()
                  .getNotificationConfig().getTonerThresholdValues()) {
                if (g.thresholdType == ThresholdTypes.supplyOrderPack.getValue())
                  result.addData(new StringValue(g.thresholdId, g.getThresholdName()));
              }
            } catch (Exception e) {
              errorCollector.handleException(e);
            }
            break;
          case "/tonerThresholdsOrderGroup":
            try {
              result = new JSONResult(req, resp);
              result.addData(new IntValue(-1,
                  ThreadLocalizer.getRestLocalizer().systemDefault));
              for (final TonerThresholdValue g : params.getAgentData().getConfigHandler()
                  .getNotificationConfig().getTonerThresholdValues()) {
                if (g.thresholdType == ThresholdTypes.supplyOrder.getValue())
                  result.addData(new StringValue(g.thresholdId, g.getThresholdName()));
              }
            } catch (Exception e) {
              errorCollector.handleException(e);
            }
            break;
          case "/tonerThresholdsRequestGroup":
            try {
              result = new JSONResult(req, resp);
              result.addData(new IntValue(-1,
                  ThreadLocalizer.getRestLocalizer().systemDefault));
              for (final TonerThresholdValue g : params.getAgentData().getConfigHandler()
                  .getNotificationConfig().getTonerThresholdValues()) {
                if (g.thresholdType == ThresholdTypes.changeRequest.getValue())
                  result.addData(new StringValue(g.thresholdId, g.getThresholdName()));
              }
            } catch (Exception e) {
              errorCollector.handleException(e);
            }
            break;
          case "/tonerThresholdsOrderDevice":
            try {
              result = new JSONResult(req, resp);
              result.addData(new IntValue(-1,
                  ThreadLocalizer.getRestLocalizer().systemGroupDefault));
              for (final TonerThresholdValue g : params.getAgentData().getConfigHandler()
                  .getNotificationConfig().getTonerThresholdValues()) {
                if (g.thresholdType == ThresholdTypes.supplyOrder.getValue())
                  result.addData(new StringValue(g.thresholdId, g.getThresholdName()));
              }
            } catch (Exception e) {
              errorCollector.handleException(e);
            }
            break;
          case "/tonerThresholdsPackOrderDevice":
            try {
              result = new JSONResult(req, resp);
              result.addData(new IntValue(-1,
                  ThreadLocalizer.getRestLocalizer().systemGroupDefault));
              for (final TonerThresholdValue g : params.getAgentData().getConfigHandler()
                  .getNotificationConfig().getTonerThresholdValues()) {
                if (g.thresholdType == ThresholdTypes.supplyOrderPack.getValue())
                  result.addData(new StringValue(g.thresholdId, g.getThresholdName()));
              }
            } catch (Exception e) {
              errorCollector.handleException(e);
            }
            break;
          case "/tonerThresholdsRequestDevice":
            try {
              result = new JSONResult(req, resp);
              result.addData(new IntValue(-1,
                  ThreadLocalizer.getRestLocalizer().systemGroupDefault));
              for (final TonerThresholdValue g : params.getAgentData().getConfigHandler()
                  .getNotificationConfig().getTonerThresholdValues()) {
                if (g.thresholdType == ThresholdTypes.changeRequest.getValue())
                  result.addData(new StringValue(g.thresholdId, g.getThresholdName()));
              }
            } catch (Exception e) {
              errorCollector.handleException(e);
            }
            break;
          // The class name is built from the sub-path, for example "/thresholdTypes" becomes
          // "ThresholdTypes" by removing slashes and upper-casing the first letter.
          default:
            // any other path names an enum class in the device enums package
            String className = path.replace("/", "");
            className = className.substring(0, 1).toUpperCase() + className.substring(1);
            try {
              // A sub-path that names no class in the device enums package raises
              // ClassNotFoundException, handled below as an invalid REST call.
              myEnum = Class.forName(deviceEnumsBase + className);
              try {
                Class<?>[] cArg = new Class[0];
                result = new JSONResult(req, resp);
                result.success = true;
                result.message = "success";
                // Looks up the static values() method that every Java enum has; invoke ignores the
                // receiver for a static method and a null argument array is accepted for a method
                // with no parameters.
                Method m = myEnum.getMethod("values", cArg);
                Enum[] vals = (Enum[]) m.invoke(myEnum, (Object[]) null);
                // Unlike the named cases, this list is passed on unlocalized and unsorted, in the
                // enum's declaration order.
                result.setData(vals);
              } catch (NoSuchMethodException | SecurityException | IllegalAccessException
                  | IllegalArgumentException | InvocationTargetException e) {
                errorCollector.handleException(e);
              }

            } catch (ClassNotFoundException e1) {
              try {
                throw new Exception(
                    String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
              } catch (Exception e) {
                errorCollector.handleException(e, false);
              }
            }
            break;
          }
          break;
        case "/contacts":
          switch (path) {
            // Returns the single client object through getClientSafe as the only data element;
            // /customer below does the same for the customer.
            case "/client":
              try {
                result = new JSONResult(req, resp);
                result.data.add(params.getAgentData().getContactHandler().getClientSafe());
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            case "/customer":
              try {
                result = new JSONResult(req, resp);
                result.data.add(params.getAgentData().getContactHandler().getCustomerSafe());
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            // Manager, supplier and other return only the recipients of that ContactTypes value,
            // picked by getByType.
            case "/manager":
              try {
                result = new JSONResult(req, resp);
                result.setData(params.getAgentData().getContactHandler().getRecipients()
                    .getByType(ContactTypes.Manager));
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            case "/supplier":
              try {
                result = new JSONResult(req, resp);
                result.setData(params.getAgentData().getContactHandler().getRecipients()
                    .getByType(ContactTypes.Supplier));
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            case "/other":
              try {
                result = new JSONResult(req, resp);
                result.setData(params.getAgentData().getContactHandler().getRecipients()
                    .getByType(ContactTypes.Other));
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;

            case "/recipients":
              try {
                result = new JSONResult(req, resp);
                result.setData(params.getAgentData().getContactHandler().getRecipients());
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            case "/locations":
              try {
                result = new JSONResult(req, resp);
                result.setData(params.getAgentData().getContactHandler().getLocations());
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            case "/recipientGroups":
              try {
                result = new JSONResult(req, resp);
                result.setData(params.getAgentData().getContactHandler().getRecipientGroups());
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            // Creates recipient groups from the device groups that getByUser returns for the
            // calling user's login; the result carries a localized success message and no data.
            case "/createRecipientGroupsFromDeviceGroups":
              try {
                UserLogin login = this.agentLogin.getLogin(req);
                params.getAgentData().getContactHandler().createGroupsFromDeviceGroups(
                    params.getAgentData().getDeviceHandler().getDeviceGroups().getByUser(login));
                result = new JSONResult(req, resp);
                result.message =
                    ThreadLocalizer.getRestLocalizer().successCreateRecipientGroups;
                result.success = true;
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            case "/setupBrotherPrintSmart":
              try {
                // Runs before the result is built, so a failure here records an error and the
                // client never receives the success message.
                params.getAgentData().getContactHandler().setupBrotherPrintSmart();
                result = new JSONResult(req, resp);
                result.message = ThreadLocalizer.getRestLocalizer().successSetupPrintSmart;
                result.success = true;
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            case "/removeBrotherPrintSmart":
              try {
                // The caller's login name is handed to removeBrotherPrintSmart; a failure in
                // getLogin or in the removal goes to the collector like any other route error.
                UserLogin login = this.agentLogin.getLogin(req);
                params.getAgentData().getContactHandler().removeBrotherPrintSmart(login.userLogin);
                result = new JSONResult(req, resp);
                result.message = ThreadLocalizer.getRestLocalizer().successRemovePrintSmart;
                result.success = true;
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            case "/changePwd":
              try {

                result = new JSONResult(req, resp);
                result.setReq(req);
                result.setResp(resp);
                // All three parameters must be present; each missing one throws with its name,
                // which the error response reports.
                if (!params.hasParameter("contactId"))
                  throw new Exception("Missing Parameter: contactId");
                if (!params.hasParameter("userId"))
                  throw new Exception("Missing Parameter: userId");
                if (!params.hasParameter("value"))
                  throw new Exception("Missing Parameter: value");

                // contact
                UserLogin login = params.getAgentData().getContactHandler()
                    .getLogin(params.getParameter("contactId"), params.getParameter("userId"));
                // A contactId/userId pair that matches no login is not persisted; only a found
                // login gets the new password, a fresh timestamp and a store write.
                if (login != null) {
                  login.userPassword = params.getParameter("value");
                  login.updateTimestamp();
                  params.getAgentData().getStoreHandler().persistLogin(login);
                  result.success = true;
                }

              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;

            case "/exportLocationList":
              try {
                result = new JSONResult(req, resp);
                String suffix = ".csv";
                RenderType renderType = RenderType.csv;
                // Any format other than "excel" keeps the CSV defaults, so format=excel produces
                // an .xlsx file and everything else a .csv file.
                if (params.getParameter("format").equals("excel")) {
                  renderType = RenderType.excel;
                  suffix = ".xlsx";
                }
                // The file goes into the session's temp folder with a short timestamp, for example
                // sessionTemp/LocationList_<timestamp>.xlsx; the name is returned in
                // result.fileName for the client to fetch.
                result.fileName = sessionTemp + "/LocationList_"
                    + StringUtils.FormatDateTimeShort(new Date()) + suffix;

                OutputStream out = new FileOutputStream(result.fileName);
                // The export title is the file name without its extension, and the request's
                // filters decide which locations are written.
                params.getAgentData().getContactHandler().exportLocationList(out, params.filters,
                    FileUtils.getFileNameWithoutExtension(result.fileName), renderType);
                // The stream is closed only after a successful export; if the export throws, the
                // error is recorded and this close is skipped.
                out.close();

                result.success = true;
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;

            case "/exportRecipientsList":
              try {
                result = new JSONResult(req, resp);
                String suffix = ".csv";
                RenderType renderType = RenderType.csv;
                if (params.getParameter("format").equals("excel")) {
                  renderType = RenderType.excel;
                  suffix = ".xlsx";
                }
                // Same naming rule as the location export, with a RecipientsList_ prefix and the
                // same format choice.
                result.fileName = sessionTemp + "/RecipientsList_"
                    + StringUtils.FormatDateTimeShort(new Date()) + suffix;

                OutputStream out = new FileOutputStream(result.fileName);
                params.getAgentData().getContactHandler().exportRecipientsList(out, params.filters,
                    FileUtils.getFileNameWithoutExtension(result.fileName), renderType);
                out.close();

                result.success = true;

              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            default:
              break;
          }
          break;

        // A base path other than /enums and /contacts is reported through the localized
        // invalidRestCall message naming the sub-path.
        default:
          try {
            throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
          } catch (Exception e) {
            errorCollector.handleException(e, false);
          }
          break;
      }

    }
    // Error shape: success false, the collector's last message and nested message, and the full
    // list of collected errors as data.
    if (errorCollector.hasError()) {
      JSONResult<ErrorInfo> errResult = new JSONResult<ErrorInfo>(req, resp);
      errResult.success = false;
      errResult.message = errorCollector.lastMessage;
      errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
      errResult.setData(errorCollector.getErrors());
      try {
        // If even the error response cannot be streamed, the request ends with HTTP 500 carrying
        // the latest message.
        errResult.stream2Json();
      } catch (Exception e) {
        errorCollector.handleException(e);
        resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
      }
    } else {
      // Keeps a message set by the route, such as the recipient group or PrintSmart success texts,
      // and fills in "success" only when it is empty. If no route built a result, this line throws
      // and the catch answers with HTTP 500.
      try {
        result.success = true;
        if ( StringUtils.isNullOrEmpty(result.message) )
          result.message = "success";
        result.stream2Json();
      } catch (Exception e) {
        errorCollector.handleException(e);
        resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
      }
    }

    // Runs after either response; when params is null the call throws and the exception is
    // ignored, so cleanup never replaces the response already sent.
    try {
      params.getAgentData().cleanupStoreHandlers();
    } catch (Exception e) {
    }

  }

  /**
   * Handles updates: the request body is a JSON JSONResult whose data list holds the objects to
   * store, mapped to the class the route names.
   */
  @Override
  protected void doPut(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {

    BackendLocalization.setupLocale(req.getLocale().getLanguage());

    try {
      Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
    } catch (Exception e) {
    }

    String path = req.getPathInfo();
    String basePath = "";

    if (path.startsWith("/enums")) {
      basePath = "/enums";
      path = path.replace("/enums", "");
    }
    if (path.startsWith("/contacts")) {
      basePath = "/contacts";
      path = path.replace("/contacts", "");
    }

    ErrorCollector errorCollector = new ErrorCollector(LogManager.logger);
    JSONResult<?> result = null;
    AgentRequestParams params = null;

    if (RuntimeUtils.getInstance().logRestRequests)
      LogManager.logger.getLog().info(req.toString());
    // The body is read into a string before AgentRequestParams is built, and every route parses
    // that string; if reading fails, params stays null and only the error response is sent.
    String inString = "";
    try {
      inString = StreamUtils.getStringFromRequest(req);
      if (RuntimeUtils.getInstance().logRestParams)
        LogManager.logger.getLog().info(inString);
      params = new AgentRequestParams(req);
      if (RuntimeUtils.getInstance().logRestParams)
        LogManager.logger.getLog().info(params.toString());
    } catch (Exception e) {
      errorCollector.handleException(e);
    }
    if (params != null) {

      switch (basePath) {

        case "/contacts":

          switch (path) {
            // Takes the first element of the posted data as the new client, then clears the list
            // so the response can carry the stored version instead of the posted one.
            case "/client":
              try {
                result = (JSONResult<?>) JSONMapper.fromJSON(inString,
                    JSONResult.class, Client.class);
                result.setReq(req);
                result.setResp(resp);
                // contact
                Client client = (Client) result.data.get(0);
                result.data.clear();
                // Locks on the incoming client object while it replaces the stored one, gets a
                // timestamp and is persisted.
                synchronized (client) {
                  // Passes the logins of the client held before the swap to setCurrent on the
                  // incoming client's login list, before setClientSafe replaces the stored client.
                  client.logins.setCurrent(params.getAgentData().getContactHandler().getClient().logins);
                  params.getAgentData().getContactHandler().setClientSafe(client);
                  params.getAgentData().getContactHandler().getClient().updateTimestamp();
                  params.getAgentData().getContactHandler().persistClient();
                  // The response holds what getClientSafe returns after persisting, not the raw
                  // posted object.
                  result.data.add(params.getAgentData().getContactHandler().getClientSafe());
                }
              } catch (Exception e) {
                errorCollector.handleException(e);
              }

              break;
            case "/customer":
              try {
                result = (JSONResult<?>) JSONMapper.fromJSON(inString,
                    JSONResult.class, Customer.class);
                result.setReq(req);
                result.setResp(resp);
                // contact
                Customer customer = (Customer) result.data.get(0);
                result.data.clear();
                // Same flow as the client route without the login step: replace, stamp, persist,
                // then answer with getCustomerSafe.
                synchronized (customer) {
                  params.getAgentData().getContactHandler().setCustomerSafe(customer);
                  params.getAgentData().getContactHandler().getCustomer().updateTimestamp();
                  params.getAgentData().getContactHandler().persistCustomer();
                  result.data.add(params.getAgentData().getContactHandler().getCustomerSafe());
                }
              } catch (Exception e) {
                errorCollector.handleException(e);
              }

              break;
            case "/locations":
              try {
                // The caller's login is resolved before parsing so each added or updated location
                // can be logged with the user's login name.
                UserLogin login = this.agentLogin.getLogin(req);
                result = (JSONResult<?>) JSONMapper.fromJSON(inString,
                    JSONResult.class, Location.class);
                result.setReq(req);
                result.setResp(resp);
                // location
                for (Location location : (List<Location>) result.data) {
                  // addUpdateLocation handles both new and existing locations, so unlike
                  // recipients this route makes no new-versus-existing choice itself.
                  params.getAgentData().getContactHandler().addUpdateLocation(location);
                  LogManager.logger.getLog().info("Location: " + location.city + " / "
                      + location.street + " added/updated state by user: " + login.userLogin);
                }
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            case "/recipients":
              try {
                result = (JSONResult<?>) JSONMapper.fromJSON(inString,
                    JSONResult.class, Recipient.class);
                result.setReq(req);
                result.setResp(resp);
                for (Recipient recipient : (List<Recipient>) result.data) {
                  // A recipient for which isNullOrEmpty0 holds on contactId is treated as new: it
                  // gets the defaults of its contact type and is added; otherwise it is stamped
                  // and replaces the stored recipient.
                  if (StringUtils.isNullOrEmpty0(recipient.contactId)) {
                    recipient.setTypeDefaults(ContactTypes.get(recipient.contactType));
                    params.getAgentData().getContactHandler().getRecipients().add(recipient);
                  } else {
                    recipient.updateTimestamp();
                    params.getAgentData().getContactHandler().getRecipients().replace(recipient);
                  }

                  // Persisted and the list re-sorted by type and name after each recipient, so
                  // with several posted recipients the sort runs once per element.
                  params.getAgentData().getContactHandler().persistRecipient(recipient);
                  params.getAgentData().getContactHandler().getRecipients().sortByTypeName();

                }

              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            case "/recipientGroups":
              try {
                result = (JSONResult<?>) JSONMapper.fromJSON(inString,
                    JSONResult.class, RecipientGroup.class);
                result.setReq(req);
                result.setResp(resp);
                for (RecipientGroup group : (List<RecipientGroup>) result.data) {
                  // Every group is bound to the request's agentId before it is added or replaced,
                  // so the stored group carries that agent id whatever the body said.
                  group.agentId = params.agentId;
                  if (StringUtils.isNullOrEmpty0(group.groupId)) {
                    params.getAgentData().getContactHandler().getRecipientGroups().add(group);
                  } else {
                    group.updateTimestamp();
                    params.getAgentData().getContactHandler().getRecipientGroups().replace(group);
                  }

                  params.getAgentData().getContactHandler().persistRecipientGroup(group);
                }

              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            // An unknown /contacts sub-path records no error and builds no result, so the success
            // branch below throws and the catch answers with HTTP 500.
            default:
              break;
          }
          break;

        default:
          try {
            throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
          } catch (Exception e) {
            errorCollector.handleException(e, false);
          }
          break;
      }

    }
    if (errorCollector.hasError()) {
      JSONResult<ErrorInfo> errResult = new JSONResult<ErrorInfo>(req, resp);
      errResult.success = false;
      errResult.message = errorCollector.lastMessage;
      errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
      errResult.setData(errorCollector.getErrors());
      try {
        errResult.stream2Json();
      } catch (Exception e) {
        errorCollector.handleException(e);
        resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
      }
    } else {
      // PUT always reports "success" on the success path, replacing any message the route set.
      try {
        result.success = true;
        result.message = "success";
        result.stream2Json();
      } catch (Exception e) {
        errorCollector.handleException(e);
        resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
      }
    }

    // Cleanup failures are ignored, as in GET.
    try {
      params.getAgentData().cleanupStoreHandlers();
    } catch (Exception e) {
    }
  }

  /**
   * Handles deletions: the JSON body lists the objects to remove under data, mapped to the class
   * the route names, and each is handed to the contact handler's delete method in order.
   */
  @Override
  protected void doDelete(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {

    BackendLocalization.setupLocale(req.getLocale().getLanguage());

    try {
      Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
    } catch (Exception e) {
    }

    String path = req.getPathInfo();
    String basePath = "";

    if (path.startsWith("/enums")) {
      basePath = "/enums";
      path = path.replace("/enums", "");
    }
    if (path.startsWith("/contacts")) {
      basePath = "/contacts";
      path = path.replace("/contacts", "");
    }

    ErrorCollector errorCollector = new ErrorCollector(LogManager.logger);
    JSONResult<?> result = null;
    AgentRequestParams params = null;

    if (RuntimeUtils.getInstance().logRestRequests)
      LogManager.logger.getLog().info(req.toString());
    String inString = "";
    try {
      // The body is read before params are built, exactly as in PUT; a failure leaves params null
      // and skips dispatch.
      inString = StreamUtils.getStringFromRequest(req);
      if (RuntimeUtils.getInstance().logRestParams)
        LogManager.logger.getLog().info(inString);
      params = new AgentRequestParams(req);
      if (RuntimeUtils.getInstance().logRestParams)
        LogManager.logger.getLog().info(params.toString());
    } catch (Exception e) {
      errorCollector.handleException(e);
    }
    if (params != null) {

      switch (basePath) {

        case "/contacts":

          switch (path) {
            case "/locations":
              try {
                result = (JSONResult<?>) JSONMapper.fromJSON(inString,
                    JSONResult.class, Location.class);
                result.setReq(req);
                result.setResp(resp);
                // location
                for (Location location : (List<Location>) result.data) {
                  params.getAgentData().getContactHandler().deleteLocation(location);
                }
              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            case "/recipients":
              try {
                result = (JSONResult<?>) JSONMapper.fromJSON(inString,
                    JSONResult.class, Recipient.class);
                result.setReq(req);
                result.setResp(resp);
                // Recipients are deleted one by one in the order they appear in the body.
                for (Recipient recipient : (List<Recipient>) result.data) {
                  params.getAgentData().getContactHandler().deleteRecipient(recipient);
                }

              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            case "/recipientGroups":
              try {
                result = (JSONResult<?>) JSONMapper.fromJSON(inString,
                    JSONResult.class, RecipientGroup.class);
                result.setReq(req);
                result.setResp(resp);
                for (RecipientGroup recipientGroup : (List<RecipientGroup>) result.data) {
                  // As in PUT, each group gets the request's agentId before deletion, so
                  // deleteRecipientGroup sees that agent id.
                  recipientGroup.agentId = params.agentId;
                  params.getAgentData().getContactHandler().deleteRecipientGroup(recipientGroup);
                }

              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            // Deletes user logins posted as UserLogin objects through the contact handler.
            case "/logins":
              try {
                result = (JSONResult<?>) JSONMapper.fromJSON(inString,
                    JSONResult.class, UserLogin.class);
                result.setReq(req);
                result.setResp(resp);
                for (UserLogin userLogin : (List<UserLogin>) result.data) {
                  params.getAgentData().getContactHandler().deleteLogin(userLogin);
                }

              } catch (Exception e) {
                errorCollector.handleException(e);
              }
              break;
            // Unlike GET and PUT, an unknown /contacts sub-path here is reported as an invalid
            // call with the localized message.
            default:
              try {
                throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
              } catch (Exception e) {
                errorCollector.handleException(e, false);
              }
              break;
          }
          break;

        default:
          try {
            throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
          } catch (Exception e) {
            errorCollector.handleException(e, false);
          }
          break;
      }

    }
    if (errorCollector.hasError()) {
      JSONResult<ErrorInfo> errResult = new JSONResult<ErrorInfo>(req, resp);
      errResult.success = false;
      errResult.message = errorCollector.lastMessage;
      errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
      errResult.setData(errorCollector.getErrors());
      try {
        errResult.stream2Json();
      } catch (Exception e) {
        errorCollector.handleException(e);
        resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
      }
    } else {
      try {
        // DELETE also always reports "success" on the success path.
        result.success = true;
        result.message = "success";
        result.stream2Json();
      } catch (Exception e) {
        errorCollector.handleException(e);
        resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
      }
    }

    try {
      params.getAgentData().cleanupStoreHandlers();
    } catch (Exception e) {
    }

  }

  /**
   * Handles file uploads: the two import routes read a multipart part named fileUpload and return
   * the import's ScanResult.
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {

    BackendLocalization.setupLocale(req.getLocale().getLanguage());
    try {
      Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
    } catch (Exception e) {
    }

    String path = req.getPathInfo();
    String basePath = "";
    // The value is not kept, but the call still requires the session to hold a sessionTemp
    // attribute.
    req.getSession().getAttribute("sessionTemp").toString();

    if (path.startsWith("/enums")) {
      basePath = "/enums";
      path = path.replace("/enums", "");
    }
    if (path.startsWith("/contacts")) {
      basePath = "/contacts";
      path = path.replace("/contacts", "");
    }

    // These stay "success" and empty in every POST route, so the success response always carries
    // them.
    String message = "success";
    String nestedMessage = "";

    // A multipart config rooted at the JVM temp directory; Jetty reads the
    // org.eclipse.jetty.multipartConfig request attribute to allow getPart on a servlet without
    // its own multipart configuration.
    MultipartConfigElement MULTI_PART_CONFIG =
        new MultipartConfigElement(System.getProperty("java.io.tmpdir"));
    // Set only for multipart/form-data requests, and before params are built or getPart is called.
    if (req.getContentType() != null
        && req.getContentType().startsWith("multipart/form-data")) {
      req.setAttribute("org.eclipse.jetty.multipartConfig", MULTI_PART_CONFIG);
    }

    ErrorCollector errorCollector = new ErrorCollector(LogManager.logger);
    JSONResult<?> result = null;
    AgentRequestParams params = null;

    if (RuntimeUtils.getInstance().logRestRequests)
      LogManager.logger.getLog().info(req.toString());
    // Building params may read the request parameters, which for multipart bodies relies on the
    // attribute set above.
    try {
      params = new AgentRequestParams(req);
      if (RuntimeUtils.getInstance().logRestParams)
        LogManager.logger.getLog().info(params.toString());
    } catch (Exception e) {
      errorCollector.handleException(e);
    }
    if (params != null) {

      switch (basePath) {

        case "/contacts":

          switch (path) {
            case "/importLocationList":
              // The result is created before the try so that, when the import fails, the error
              // response can still carry the uploaded file name.
              result = new JSONResult(req, resp);
              try {

                // The answer is sent as text/html instead of a JSON content type.
                result.contentType = "text/html";

                Part part = req.getPart("fileUpload");

                // getFileName() keeps only the last name element, so a submitted
                // "dir/locations.csv" is reported as "locations.csv".
                Path uploadPath = Paths.get(part.getSubmittedFileName());
                result.fileName = uploadPath.getFileName().toString();

                ScanResult res = null;
                // The part's stream and the bare file name go to the import, and the returned
                // ScanResult becomes the only data element.
                res = params.getAgentData().getContactHandler()
                    .importLocationList(part.getInputStream(), result.fileName);
                result.data.add(res);

              } catch (Exception e) {
                errorCollector.handleException(e);
              }

              break;
            // Same flow as the location import, handing the upload to importRecipientsList.
            case "/importRecipients":
              result = new JSONResult(req, resp);
              try {

                result.contentType = "text/html";

                Part part = req.getPart("fileUpload");

                Path uploadPath = Paths.get(part.getSubmittedFileName());
                result.fileName = uploadPath.getFileName().toString();

                ScanResult res = null;
                res = params.getAgentData().getContactHandler()
                    .importRecipientsList(part.getInputStream(), result.fileName);
                result.data.add(res);

              } catch (Exception e) {
                errorCollector.handleException(e);
              }

              break;
            default:
              try {
                throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
              } catch (Exception e) {
                errorCollector.handleException(e, false);
              }
              break;
          }
          break;
        // A base path other than /contacts records no error and builds no result, so the success
        // branch throws and the catch answers with HTTP 500.
        default:
          break;
      }

    }
    if (errorCollector.hasError()) {
      JSONResult<ErrorInfo> errResult = new JSONResult<ErrorInfo>(req, resp);
      errResult.success = false;
      errResult.message = errorCollector.lastMessage;
      errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
      // Copies the uploaded file name into the error response when an import route got that far,
      // so the client can tell which file failed.
      if (result != null)
        errResult.fileName = result.fileName;
      errResult.setData(errorCollector.getErrors());
      try {
        errResult.stream2Json();
      } catch (Exception e) {
        errorCollector.handleException(e);
        resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
      }
    } else {
      try {
        result.success = true;
        // Sends the fixed message and empty nested message set at the top of doPost.
        result.message = message;
        result.nestedMessage = nestedMessage;
        result.stream2Json();
      } catch (Exception e) {
        errorCollector.handleException(e);
        resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
      }
    }

    // Same cleanup as the other methods, with any failure ignored.
    try {
      params.getAgentData().cleanupStoreHandlers();
    } catch (Exception e) {
    }

  }
}
