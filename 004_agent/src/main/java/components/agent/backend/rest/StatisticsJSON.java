/*
 * Answers HTTP GET calls for device, toner, counter and alert statistics, lists and exports,
 * choosing the call from the request's path info. Each request sets the locale, reads the
 * session's temporary directory, parses the request parameters and resolves the reporting period
 * as either a start/end date pair or a year and month. It then runs one case of a switch that
 * queries a statistics helper built on the agent's store handler. List cases filter, count, sort
 * and slice in memory, and several keep their full result in a per-session cache keyed by a string
 * built from the query inputs; export cases write a CSV or Excel file into the session directory
 * and report its path. Every exception goes into one ErrorCollector, and at the end either an
 * error JSON built from it or the filled success result is streamed, after which the store
 * handlers are cleaned up.
 */
package components.agent.backend.rest;

import components.agent.backend.AgentRequestParams;
import components.agent.history.AlertHistory;
import components.agent.history.CounterHistoryList;
import components.agent.history.EventHistory;
import components.agent.history.TicketHistory;
import components.agent.history.TonerChangeHistory;
import components.agent.history.TonerGraphicalHistory;
import components.agent.history.TonerOrderHistory;
import components.agent.statistics.CounterStatistics;
import components.agent.statistics.DeviceStatistics;
import components.agent.statistics.TonerStatistics;
import components.base.error.ErrorCollector;
import components.base.error.ErrorInfo;
import components.base.log.LogManager;
import components.base.utils.FileUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.backend.JSONResult;
import components.common.backend.login.IBackendLogin;
import components.common.backend.login.UserLogin;
import components.common.objects.StringValue;
import components.common.tplRenderer.RenderType;
import components.core.backend.BackendLocalization;
import components.core.device.TCounter;
import components.core.history.HistoryList;
import components.core.history.TonerLevelHistory;
import components.core.interfaces.CacheData;
import components.core.locale.ThreadLocalizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One servlet instance serves all requests, so the only field is the login provider given at
 * construction; every per-request value lives in local variables of doGet.
 */
public class StatisticsJSON extends HttpServlet {
    /**
     * Asked once per request for the caller's UserLogin, which is passed to every statistics query
     * and export in doGet.
     */
    public IBackendLogin agentLogin;
    /**
     * Stores the login provider that doGet uses to resolve each caller.
     */
    public StatisticsJSON(IBackendLogin backendLogin) {
        agentLogin = backendLogin;
    }

    /**
     * The order of stages is fixed. Period parsing must finish before the switch because every
     * case reads the period locals. The error collector is checked only after the switch, so an
     * error from any stage turns the whole answer into an error JSON, even if a case also filled a
     * result.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Localization is set up from the request's language before any localized message, such as
        // the missing-parameter or invalid-call text, is formatted.
        BackendLocalization.setupLocale(req.getLocale().getLanguage());
        try {
            // The container thread may still carry a priority from earlier work. setPriority can
            // throw a SecurityException, which is ignored so that a refused change does not stop
            // the request.
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        }
        catch(Exception e) {
        }
        // Directory used by every export case: each writes its file as sessionTemp/name plus
        // suffix and returns that path in result.fileName.
        String sessionTemp = req.getSession().getAttribute("sessionTemp").toString();
        // The period arrives either as a date pair or as a year and month. Whichever form is
        // unused stays null or zero and is passed that way to every statistics call.
        Date periodStart = null;
        Date periodEnd = null;
        int periodYear = 0, periodMonth = 0;
        // Path info such as "/tickets" selects the switch case below; a path with no matching case
        // ends in the default branch.
        String path = req.getPathInfo();
        // Collects every exception of the request; whether the final answer is an error or a
        // success depends only on hasError at the end.
        ErrorCollector errorCollector = new ErrorCollector(LogManager.logger);
        // Filled by the chosen case; the success branch at the end reads it, and that branch is
        // taken only when nothing was collected as an error.
        JSONResult result = null;
        // Logging of the raw request and of the parsed parameters is switched by two independent
        // runtime flags.
        if (RuntimeUtils.getInstance().logRestRequests)
            LogManager.logger.getLog().info(req.toString());
        // Stays null if the AgentRequestParams constructor throws; then the switch is skipped and
        // only the error answer is written.
        AgentRequestParams params = null;
        CacheData cache = null;
        try {
            // Supplies the agent data, paging start and limit, sort list and filter list that the
            // cases below read.
            params = new AgentRequestParams(req);
            if (RuntimeUtils.getInstance().logRestParams)
                LogManager.logger.getLog().info(params.toString());
            // The cache is looked up by the HTTP session id, so cached history lists are shared by
            // the requests of one session and not across sessions.
            cache = params.getAgentData().getSessionDataHandler().getSessionCache(req.getSession().getId());
            // When both dates are present the range is used and year and month stay zero, so the
            // date pair wins when both forms are sent.
            if (params.hasParameter("periodStart") && params.hasParameter("periodEnd")) {
                // A value that does not parse as a date throws here and is collected by the catch
                // below.
                periodStart = params.getParameterAsDate("periodStart");
                periodEnd = params.getParameterAsDate("periodEnd");
            }
            else {
                // A lone periodStart is not parsed at this point. The two counter level history
                // cases read it themselves further down, and every other path fails with the
                // localized missing periodEnd message.
                if (params.hasParameter("periodStart")) {
                    // the counter level history calls accept an open-ended period
                    if (!path.contains("counterLevelHistory") && !path.contains("exportCounterLevelHistory"))
                        throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().parameterMissing, "periodEnd"));
                }
                else
                if (params.hasParameter("periodEnd"))
                    throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().parameterMissing, "periodStart"));
                else
                if (params.hasParameter("periodYear") && params.hasParameter("periodMonth")) {

                    // When periodYear is present but not filled, 0 is used instead of parsing it;
                    // periodMonth below follows the same rule.
                    if (params.hasFilledParameter("periodYear"))
                        periodYear = params.getParameterAsInt("periodYear");
                    else
                        periodYear = 0;
                    if (params.hasFilledParameter("periodMonth"))
                        periodMonth = params.getParameterAsInt("periodMonth");
                    else
                        periodMonth = 0;
                }
                else {
                    // No period parameter at all: both dates stay null and year and month stay
                    // zero.
                    periodYear = 0;
                    periodMonth = 0;
                }
            }
        }
        catch (Exception e) {
            // If the failure comes after params was built, for example a lone periodEnd, the
            // switch below still runs. The collector already holds an error, so the error answer
            // is sent in place of the case's result.
            errorCollector.handleException(e);
            // The request is logged here regardless of the logRestRequests flag, so a failure
            // while parsing parameters always leaves the request in the log.
            LogManager.logger.getLog().info(req.toString());
        }
        // Dispatch needs params for the agent data, store handler and paging values, so it runs
        // only when parsing got at least as far as building them.
        if (params != null) {
            // Stays null if the lookup is interrupted.
            UserLogin login = null;
            try {
                // An interrupted lookup is recorded as an error and login stays null. The switch
                // still runs with the null login, and the error answer is sent at the end.
                login = agentLogin.getLogin(req);
            } catch (InterruptedException e) {
                errorCollector.handleException(e);
            }
            // Each case follows one of three shapes. A paged list builds the result, queries,
            // filters, counts, sorts and slices. A cached paged list does the same around a
            // session cache entry. An export opens a file in the session directory, writes it,
            // closes it and sets success.
            switch(path) {
                case "/getOrders":
                    try {
                        result = new JSONResult(req, resp);
                        // List filter built from the request with both flags false; the rewrites
                        // below act on the text of this condition.
                        String filter = params.getFilterString(false, false);
                        // an order counts as handled if it was handled by the ERP or its package was sent
                        filter = filter.replace("erpHandled = 1", "(erpHandled = 1 or packageSend = 1)");
                        // The replacements match the exact text with single spaces, so
                        // "erpHandled=0" without spaces passes through unchanged. Example:
                        // "erpHandled = 0" becomes "(erpHandled = 0 and packageSend = 0)". The
                        // first replacement inserts no "erpHandled = 0", so the two replacements
                        // do not interfere.
                        filter = filter.replace("erpHandled = 0", "(erpHandled = 0 and packageSend = 0)");
                        // Base condition restricting the rows to orders that belong to an order
                        // run; the request filter, when not empty, is joined to it with " and ".
                        String myFilter = "tonerorders.orderRunId is not null";
                        if (!StringUtils.isNullOrEmpty(filter))
                            myFilter += " and " + filter;
                        // A new statistics helper is built per request over the agent's store
                        // handler; the other cases do the same.
                        TonerStatistics st = new TonerStatistics(params.getAgentData().getStoreHandler());
                        HistoryList<TonerOrderHistory> resList = st.getOrderRuns(login, periodYear, periodMonth, periodStart, periodEnd, false, myFilter);
                        // Page bounds: end starts as start plus limit and is clamped to the
                        // filtered total. Example: start 50, limit 25 and 60 rows give end 75,
                        // clamped to 60, so rows 50 to 59 are returned and total reports 60.
                        int end = params.start + params.limit;
                        // params.filters are applied in memory on top of the condition already
                        // passed to the query. total is taken after this step, so it counts only
                        // matching rows.
                        if (params.filters.size() > 0)
                            resList = resList.getFiltered(params.filters);
                        result.total = resList.size();
                        if (end > result.total)
                            end = result.total;
                        // Sorting happens after counting and before slicing, so the page is cut
                        // from the sorted list and the total is unaffected.
                        if (params.sorts.size () > 0)
                            resList.sortBy(params.sorts);
                        // Only the requested window goes into the data, while total carries the
                        // full count for the client's paging.
                        result.setData(resList.subList(params.start, end));
                    }

                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                // Same paging flow as getOrders, but with the request filter unchanged and a null
                // second argument to getTickets.
                case "/tickets":
                    try {
                        result = new JSONResult(req, resp);
                        String filter = params.getFilterString(false, false);
                        DeviceStatistics st = new DeviceStatistics(params.getAgentData().getStoreHandler());
                        HistoryList<TicketHistory> resList = st.getTickets(login, null, periodYear, periodMonth, periodStart, periodEnd, false, filter);
                        int end = params.start + params.limit;
                        if (params.filters.size() > 0)
                            resList = resList.getFiltered(params.filters);
                        result.total = resList.size();
                        if (end > result.total)
                            end = result.total;
                        if (params.sorts.size () > 0)
                            resList.sortBy(params.sorts);
                        result.setData(resList.subList(params.start, end));
                    }

                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                // Same flow as tickets, querying events instead.
                case "/events":
                    try {
                        result = new JSONResult(req, resp);
                        String filter = params.getFilterString(false, false);
                        DeviceStatistics st = new DeviceStatistics(params.getAgentData().getStoreHandler());
                        HistoryList<EventHistory> resList = st.getEvents(login, null, periodYear, periodMonth, periodStart, periodEnd, false, filter);
                        int end = params.start + params.limit;
                        if (params.filters.size() > 0)
                            resList = resList.getFiltered(params.filters);
                        result.total = resList.size();
                        if (end > result.total)
                            end = result.total;
                        if (params.sorts.size () > 0)
                            resList.sortBy(params.sorts);
                        result.setData(resList.subList(params.start, end));
                    }

                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                // Writes the event list to a file in the session directory and answers with the
                // file's path instead of the rows.
                case "/exportEvents":
                    try {
                        String suffix = ".csv";
                        RenderType renderType = RenderType.csv;
                        // Only the exact value "excel" selects an .xlsx workbook; any other format
                        // value keeps CSV.
                        if (params.getParameter("format").equals("excel")) {
                            renderType = RenderType.excel;
                            suffix = ".xlsx";
                        }
                        String filter = params.getFilterString(false, false);
                        result = new JSONResult(req, resp);
                        // The name carries a short timestamp of the current time. The same name is
                        // also passed to the exporter together with the stream.
                        String name = "Events_" + StringUtils.FormatDateTimeShort(new Date());
                        result.fileName = sessionTemp + "/" + name + suffix;
                        // The stream is opened before the exporter runs and closed after it
                        // returns. success is set only when all three steps complete.
                        OutputStream out = new FileOutputStream(result.fileName);
                        DeviceStatistics st = new DeviceStatistics(params.getAgentData().getStoreHandler());
                        // The in-memory filters are passed along, so the file holds the same rows
                        // as the filtered list view.
                        st.exportEvents(login, periodYear, periodMonth, periodStart, periodEnd, filter, out, name, renderType, params.filters);
                        out.close();
                        result.success = true;
                    }
                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                // Same export flow as exportEvents, with the order-run base condition of
                // getOrders. The request filter is joined unchanged, without the erpHandled
                // rewrite that getOrders applies.
                case "/exportOrders":
                    try {
                        String suffix = ".csv";
                        RenderType renderType = RenderType.csv;
                        if (params.getParameter("format").equals("excel")) {
                            renderType = RenderType.excel;
                            suffix = ".xlsx";
                        }
                        String filter = params.getFilterString(false, false);
                        String myFilter = "tonerorders.orderRunId is not null";
                        if (!StringUtils.isNullOrEmpty(filter))
                            myFilter += " and " + filter;
                        result = new JSONResult(req, resp);
                        String name = "OrderRuns_" + StringUtils.FormatDateTimeShort(new Date());
                        result.fileName = sessionTemp + "/" + name + suffix;
                        OutputStream out = new FileOutputStream(result.fileName);
                        TonerStatistics st = new TonerStatistics(params.getAgentData().getStoreHandler());
                        // Like exportEvents, this export also receives params.filters.
                        st.exportOrders(login, periodYear, periodMonth, periodStart, periodEnd, myFilter, out, name, renderType, params.filters);
                        out.close();
                        result.success = true;
                    }
                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                // Streams a stored ticket file directly as the response body and returns, so no
                // JSON answer is written on success. On failure it falls through to the error
                // answer.
                case "/getHTMLTicket":
                    try {
                        resp.setHeader("Pragma", "public");
                        resp.setHeader("Content-type", "text/html");
                        resp.setHeader("Content-Disposition", "attachment;filename=\"qrimage.png\"");
                        // ticketFile is appended to the configured ticket directory. The check
                        // below compares canonical paths, so ".." segments and links are resolved
                        // before the prefix test.
                        String ticketDir = params.getAgentData().getConfigHandler().getSystemConfig().getTicketPath();
                        String ticketPath = ticketDir + "/" + params.getParameter("ticketFile");
                        // The canonical file path must start with the canonical directory plus a
                        // separator, which also rejects the directory itself. Example: ticketDir
                        // /t and ticketFile "../etc/x" resolve to /etc/x, which lacks the prefix
                        // "/t/", so the call fails with "Invalid ticketFile".
                        if (!new File(ticketPath).getCanonicalPath().startsWith(new File(ticketDir).getCanonicalPath() + File.separator))
                            throw new Exception("Invalid ticketFile: " + params.getParameter("ticketFile"));
                        // Writes the ticket file to the response output stream after the headers
                        // above are set.
                        FileUtils.rewrite(ticketPath, resp.getOutputStream());
                        // The early return skips the JSON answer because the body already holds
                        // the file.
                        return;
                    }
                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                // Chart data calls: the result is created outside the try, then a single
                // statistics call fills the data. These cases use the no-argument getFilterString,
                // unlike the list cases above.
                case "/counterRatioFormat":
                    result = new JSONResult(req, resp);
                    try {
                        result.setData(new CounterStatistics(params.getAgentData().getStoreHandler()).getCounterRatioFormat(login, periodYear, periodMonth, periodStart, periodEnd, false, params.getFilterString()));
                    }
                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                case "/counterRatios":
                    result = new JSONResult(req, resp);
                    try {
                        // The map holds three series under the keys 1, 2 and 3, which go into
                        // data, data2 and data3. A missing key yields null, and that null is what
                        // the setter receives.
                        Map<Integer, Object> res = new CounterStatistics(params.getAgentData().getStoreHandler()).getCounterRatios(login, periodYear, periodMonth, periodStart, periodEnd, false, params.getFilterString());
                        result.setData((List) res.get(1));
                        result.setData2((List) res.get(2));
                        result.setData3((List) res.get(3));
                    }
                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                case "/counterRatioColor":
                    result = new JSONResult(req, resp);
                    try {
                        result.setData(new CounterStatistics(params.getAgentData().getStoreHandler()).getClickRatioColor(login, periodYear, periodMonth, periodStart, periodEnd, false, params.getFilterString()));
                    }
                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                case "/counterMonthly":
                    result = new JSONResult(req, resp);
                    try {
                        result.setData(new CounterStatistics(params.getAgentData().getStoreHandler()).getCounterMonthly(login, periodYear, periodMonth, periodStart, periodEnd, false, params.getFilterString()));
                    }
                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                case "/counterDaily":
                    result = new JSONResult(req, resp);
                    try {
                        result.setData(new CounterStatistics(params.getAgentData().getStoreHandler()).getCounterDaily(login, periodYear, periodMonth, periodStart, periodEnd, false, params.getFilterString()));
                    }
                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                case "/counterHourly":
                    result = new JSONResult(req, resp);
                    try {
                        result.setData(new CounterStatistics(params.getAgentData().getStoreHandler()).getCounterHourly(login, periodYear, periodMonth, periodStart, periodEnd, false, params.getFilterString()));
                    }
                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                case "/manufacturerRatio":
                    result = new JSONResult(req, resp);
                    try {
                        result.setData(new DeviceStatistics(params.getAgentData().getStoreHandler()).getManufacturerRatio(login, periodYear, periodMonth, periodStart, periodEnd, false, params.getFilterString()));
                    }
                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                case "/modelRatio":
                    result = new JSONResult(req, resp);
                    try {
                        result.setData(new DeviceStatistics(params.getAgentData().getStoreHandler()).getModelRatio(login, periodYear, periodMonth, periodStart, periodEnd, false, params.getFilterString()));
                    }
                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                case "/tonerOrderRatio":
                    result = new JSONResult(req, resp);
                    try {
                        result.setData(new TonerStatistics(params.getAgentData().getStoreHandler()).getTonerOrderRatio(login, periodYear, periodMonth, periodStart, periodEnd, false, params.getFilterString()));
                    }
                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                case "/tonerChangeRatio":
                    result = new JSONResult(req, resp);
                    try {
                        result.setData(new TonerStatistics(params.getAgentData().getStoreHandler()).getTonerChangeRatio(login, periodYear, periodMonth, periodStart, periodEnd, false, params.getFilterString()));
                    }
                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                case "/totalDevices":
                    result = new JSONResult(req, resp);
                    try {
                        result.setData(new DeviceStatistics(params.getAgentData().getStoreHandler()).getTotalDevices(login, periodYear, periodMonth, periodStart, periodEnd, false, params.getFilterString()));
                    }
                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                // Lists counter name and field pairs from the device handler as StringValue items;
                // no period or filter is used.
                case "/tCounterNames":
                    result = new JSONResult(req, resp);
                    try {
                        for (TCounter t: params.getAgentData().getDeviceHandler().getTCounterNames()) {
                            StringValue item = new StringValue(t.counterName, t.counterField);
                            result.addData(item);
                        }
                    }
                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                // Toner order history, served from the session cache entry "orderHistory".
                case "/orderHistory":
                    try {
                        result = new JSONResult(req, resp);
                        String deviceId = null, tonerId = null;
                        boolean incUnmanaged = false;
                        // A deviceId or tonerId switches incUnmanaged on, so a scoped query passes
                        // true for that flag, while an unscoped one passes false.
                        if (params.hasParameter("deviceId")) {
                            deviceId = params.getParameter("deviceId");
                            incUnmanaged = true;
                        }
                        if (params.hasParameter("tonerId")) {
                            tonerId = params.getParameter("tonerId");
                            incUnmanaged = true;
                        }
                        try {
                            String filter = params.getFilterString();
                            // the session cache is reused while the request parameters stay the same
                            String historyFilter = deviceId + tonerId + periodYear + periodMonth + periodStart + periodEnd + filter;
                            // There is one entry per case name in each session. The entry is read
                            // as non-null, and a missing filter or missing data means nothing is
                            // cached yet.
                            CacheData.CacheEntry cEntry = cache.getCacheEntry("orderHistory");
                            boolean refill = false;
                            HistoryList<TonerOrderHistory> resList = null;
                            // A refill happens when nothing is cached or the stored key differs;
                            // otherwise the cached list is reused without a query.
                            if ((cEntry.filter == null) || (cEntry.data == null))
                                refill = true;
                            else
                            if (historyFilter.equals(cEntry.filter.toString()))
                                resList = (HistoryList<TonerOrderHistory>)cEntry.data;
                            else
                                refill = true;

                            // A clear parameter with any value forces a fresh query even when the
                            // key matches.
                            if (params.hasParameter("clear"))
                                refill = true;
                            if (refill) {
                                TonerStatistics tonerStatistics = new TonerStatistics(params.getAgentData().getStoreHandler());
                                resList = tonerStatistics.getTonerOrderHistory(login, deviceId, tonerId, periodYear, periodMonth, periodStart, periodEnd, incUnmanaged, params.getFilterString());
                                // Stores the new key and the full list, so later page requests
                                // with the same inputs only sort and slice.
                                cache.setCacheEntry("orderHistory", historyFilter, resList);
                            }
                            int end = params.start + params.limit;
                            result.total = resList.size();
                            if (end > result.total)
                                end = result.total;
                            // Sorting is applied to the cached list on every request before
                            // slicing, so the page order follows the current sort parameters.
                            if (params.sorts.size () > 0)
                                resList.sortBy(params.sorts);
                            result.setData(resList.subList(params.start, end));
                        }
                        catch (Exception e) {
                            // This inner catch takes query, cache and paging errors; the outer
                            // catch of the case only sees failures from building the result and
                            // reading the ids.
                            errorCollector.handleException(e);
                        }
                    }
                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                // Counter history, cached under "counterHistory"; the key has no device or toner
                // part.
                case "/counterHistory":
                    try {
                        result = new JSONResult(req, resp);
                        try {
                            String filter = params.getFilterString();
                            // The leading "" makes the key a string concatenation from the start.
                            // Without it, periodYear + periodMonth would first be added as ints,
                            // so year 2024 month 5 would give 2029 and match year 2028 month 1.
                            // With it the key starts with "20245".
                            String historyFilter = "" + periodYear + periodMonth + periodStart + periodEnd + filter;
                            CacheData.CacheEntry cEntry = cache.getCacheEntry("counterHistory");
                            boolean refill = false;
                            CounterHistoryList resList = null;
                            if ((cEntry.filter == null) || (cEntry.data == null))
                                refill = true;
                            else
                            if (historyFilter.equals(cEntry.filter.toString()))
                                resList = (CounterHistoryList)cEntry.data;
                            else
                                refill = true;

                            if (params.hasParameter("clear"))
                                refill = true;
                            if (refill) {
                                CounterStatistics counterStatistics = new CounterStatistics(params.getAgentData().getStoreHandler());
                                // Queried with false for the flag, as in the other unscoped
                                // counter calls.
                                resList = counterStatistics.getCounterHistory(login, periodYear, periodMonth, periodStart, periodEnd, false, params.getFilterString());
                                cache.setCacheEntry("counterHistory", historyFilter, resList);
                            }
                            int end = params.start + params.limit;
                            result.total = resList.size();
                            if (end > result.total)
                                end = result.total;
                            if (params.sorts.size () > 0)
                                resList.sortBy(params.sorts);
                            result.setData(resList.subList(params.start, end));
                        }
                        catch (Exception e) {
                            errorCollector.handleException(e);
                        }
                    }
                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                // Counter level history, the only list case that also accepts a lone periodStart.
                case "/counterLevelHistory":
                    try {
                        result = new JSONResult(req, resp);
                        // Reads periodStart here because the shared parsing skips it when
                        // periodEnd is absent; when both were given, this parses the same value
                        // again.
                        if (params.hasParameter("periodStart"))
                            periodStart = params.getParameterAsDate("periodStart");
                        try {
                            String filter = params.getFilterString();
                            // The key includes the re-read periodStart, so changing only the start
                            // date forces a new query.
                            String historyFilter = "" + periodYear + periodMonth + periodStart + periodEnd + filter;
                            CacheData.CacheEntry cEntry = cache.getCacheEntry("counterLevelHistory");
                            boolean refill = false;
                            CounterHistoryList resList = null;
                            if ((cEntry.filter == null) || (cEntry.data == null))
                                refill = true;
                            else
                            if (historyFilter.equals(cEntry.filter.toString()))
                                resList = (CounterHistoryList)cEntry.data;
                            else
                                refill = true;

                            if (params.hasParameter("clear"))
                                refill = true;
                            if (refill) {
                                CounterStatistics counterStatistics = new CounterStatistics(params.getAgentData().getStoreHandler());
                                resList = counterStatistics.getCounterLevelHistory(login, periodYear, periodMonth, periodStart, periodEnd, false, params.getFilterString());
                                cache.setCacheEntry("counterLevelHistory", historyFilter, resList);
                            }
                            int end = params.start + params.limit;
                            result.total = resList.size();
                            if (end > result.total)
                                end = result.total;
                            if (params.sorts.size () > 0)
                                resList.sortBy(params.sorts);
                            result.setData(resList.subList(params.start, end));
                        }
                        catch (Exception e) {
                            errorCollector.handleException(e);
                        }
                    }
                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                // Same flow as orderHistory for toner change history, cached under
                // "changeHistory".
                case "/changeHistory":
                    try {
                        result = new JSONResult(req, resp);
                        String deviceId = null, tonerId = null;
                        boolean incUnmanaged = false;
                        if (params.hasParameter("deviceId")) {
                            deviceId = params.getParameter("deviceId");
                            incUnmanaged = true;
                        }
                        if (params.hasParameter("tonerId")) {
                            tonerId = params.getParameter("tonerId");
                            incUnmanaged = true;
                        }
                        try {
                            String filter = params.getFilterString();
                            String historyFilter = deviceId + tonerId + periodYear + periodMonth + periodStart + periodEnd + filter;
                            CacheData.CacheEntry cEntry = cache.getCacheEntry("changeHistory");
                            boolean refill = false;
                            HistoryList<TonerChangeHistory> resList = null;
                            if ((cEntry.filter == null) || (cEntry.data == null))
                                refill = true;
                            else
                            if (historyFilter.equals(cEntry.filter.toString()))
                                resList = (HistoryList<TonerChangeHistory>)cEntry.data;
                            else
                                refill = true;

                            if (params.hasParameter("clear"))
                                refill = true;
                            if (refill) {
                                TonerStatistics tonerStatistics = new TonerStatistics(params.getAgentData().getStoreHandler());
                                resList = tonerStatistics.getTonerChangeHistory(login, deviceId, tonerId, periodYear, periodMonth, periodStart, periodEnd, incUnmanaged, params.getFilterString());
                                cache.setCacheEntry("changeHistory", historyFilter, resList);
                            }
                            int end = params.start + params.limit;
                            result.total = resList.size();
                            if (end > result.total)
                                end = result.total;
                            if (params.sorts.size () > 0)
                                resList.sortBy(params.sorts);
                            result.setData(resList.subList(params.start, end));
                        }
                        catch (Exception e) {
                            errorCollector.handleException(e);
                        }
                    }
                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                // Toner level history, cached under "levelHistory", with the same deviceId and
                // tonerId handling as orderHistory.
                case "/levelHistory":
                    try {
                        result = new JSONResult(req, resp);
                        String deviceId = null, tonerId = null;
                        boolean incUnmanaged = false;
                        if (params.hasParameter("deviceId")) {
                            deviceId = params.getParameter("deviceId");
                            incUnmanaged = true;
                        }
                        if (params.hasParameter("tonerId")) {
                            tonerId = params.getParameter("tonerId");
                            incUnmanaged = true;
                        }
                        try {
                            // The statistics object is created before the cache check because it
                            // also builds the start-level condition that becomes part of both the
                            // key and the query.
                            TonerStatistics tonerStatistics = new TonerStatistics(params.getAgentData().getStoreHandler());
                            String filter = params.getFilterString();
                            // The starting-level condition, limited by the configured maximum
                            // history depth, is appended to the request filter. The combined text
                            // is used for the key and passed to the query unchanged.
                            filter += tonerStatistics.getStartTonerLevelFilter(deviceId, tonerId, params.getAgentData().getConfigHandler().getSystemConfig().getMaxLevelHistoryDeep());
                            String historyFilter = deviceId + tonerId + periodYear + periodMonth + periodStart + periodEnd + filter;
                            CacheData.CacheEntry cEntry = cache.getCacheEntry("levelHistory");
                            boolean refill = false;
                            HistoryList<TonerLevelHistory> resList = null;
                            if ((cEntry.filter == null) || (cEntry.data == null))
                                refill = true;
                            else
                            if (historyFilter.equals(cEntry.filter.toString()))
                                resList = (HistoryList<TonerLevelHistory>)cEntry.data;
                            else
                                refill = true;

                            if (params.hasParameter("clear"))
                                refill = true;
                            if (refill) {
                                // The combined filter is passed directly here, while the other
                                // cached cases call getFilterString again for their query.
                                resList = tonerStatistics.getTonerLevelHistory(login, deviceId, tonerId, periodYear, periodMonth, periodStart, periodEnd, incUnmanaged, filter);
                                cache.setCacheEntry("levelHistory", historyFilter, resList);
                            }
                            int end = params.start + params.limit;
                            result.total = resList.size();
                            if (end > result.total)
                                end = result.total;
                            if (params.sorts.size () > 0)
                                resList.sortBy(params.sorts);
                            result.setData(resList.subList(params.start, end));
                        }
                        catch (Exception e) {
                            errorCollector.handleException(e);
                        }
                    }
                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                // Chart history for toner levels: like levelHistory, but without incUnmanaged,
                // with its own cache entry "levelHistoryG" and a fixed period start.
                case "/levelGraphicalHistory":
                    try {
                        result = new JSONResult(req, resp);
                        String deviceId = null, tonerId = null;
                        if (params.hasParameter("deviceId"))
                            deviceId = params.getParameter("deviceId");
                        if (params.hasParameter("tonerId"))
                            tonerId = params.getParameter("tonerId");
                        try {
                            TonerStatistics tonerStatistics = new TonerStatistics(params.getAgentData().getStoreHandler());
                            String filter = params.getFilterString();
                            // the graph always covers the last three years
                            Calendar cal = Calendar.getInstance();
                            cal.add(Calendar.YEAR, - 3);
                            // Any periodStart from the request is replaced by this value, while
                            // periodEnd, year and month still pass through.
                            periodStart = cal.getTime();
                            filter += tonerStatistics.getStartTonerLevelFilter(deviceId, tonerId, params.getAgentData().getConfigHandler().getSystemConfig().getMaxLevelHistoryDeep());
                            String historyFilter = deviceId + tonerId + periodYear + periodMonth + periodStart + periodEnd + filter;
                            CacheData.CacheEntry cEntry = cache.getCacheEntry("levelHistoryG");
                            boolean refill = false;
                            HistoryList<TonerGraphicalHistory> resList = null;
                            if ((cEntry.filter == null) || (cEntry.data == null))
                                refill = true;
                            else
                            if (historyFilter.equals(cEntry.filter.toString()))
                                resList = (HistoryList<TonerGraphicalHistory>)cEntry.data;
                            else
                                refill = true;

                            if (params.hasParameter("clear"))
                                refill = true;
                            if (refill) {
                                // Called with the combined filter and a final true flag; no
                                // incUnmanaged value is passed.
                                resList = tonerStatistics.getTonerGraphicalHistory(login, deviceId, tonerId, periodYear, periodMonth, periodStart, periodEnd, filter, true);
                                cache.setCacheEntry("levelHistoryG", historyFilter, resList);
                            }
                            int end = params.start + params.limit;
                            result.total = resList.size();
                            if (end > result.total)
                               end = result.total;
                            // The whole list is returned rather than a page, and no sort is
                            // applied; total still holds its size.
                            result.setData(resList);
                        }
                        catch (Exception e) {
                            errorCollector.handleException(e);
                        }
                    }
                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                // Alert history, cached under "alertHistory"; only deviceId narrows the query and
                // sets incUnmanaged.
                case "/alertHistory":
                    try {
                        result = new JSONResult(req, resp);
                        String deviceId = null;
                        boolean incUnmanaged = false;
                        if (params.hasParameter("deviceId")) {
                            deviceId = params.getParameter("deviceId");
                            incUnmanaged = true;
                        }
                        try {
                            String filter = params.getFilterString();
                            // The key has no toner part. It is deviceId followed by the period
                            // values and the filter, and a null deviceId appears as "null".
                            String historyFilter = deviceId + periodYear + periodMonth + periodStart + periodEnd + filter;
                            CacheData.CacheEntry cEntry = cache.getCacheEntry("alertHistory");
                            boolean refill = false;
                            HistoryList<AlertHistory> resList = null;
                            if ((cEntry.filter == null) || (cEntry.data == null))
                                refill = true;
                            else
                            if (historyFilter.equals(cEntry.filter.toString()))
                                resList = (HistoryList<AlertHistory>)cEntry.data;
                            else
                                refill = true;

                            if (params.hasParameter("clear"))
                                refill = true;
                            if (refill) {
                                DeviceStatistics deviceStatistics = new DeviceStatistics(params.getAgentData().getStoreHandler());
                                resList = deviceStatistics.getAlertHistory(login, deviceId, periodYear, periodMonth, periodStart, periodEnd, incUnmanaged, filter);
                                cache.setCacheEntry("alertHistory", historyFilter, resList);
                            }
                            int end = params.start + params.limit;
                            result.total = resList.size();
                            if (end > result.total)
                                end = result.total;
                            if (params.sorts.size () > 0)
                                resList.sortBy(params.sorts);
                            result.setData(resList.subList(params.start, end));
                        }
                        catch (Exception e) {
                            errorCollector.handleException(e);
                        }
                    }
                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                // Exports toner order history with the same deviceId and tonerId handling as
                // orderHistory. The cache is not used and the in-memory filters are not passed to
                // the exporter.
                case "/exportOrderHistory":
                    try {
                        String suffix = ".csv";
                        RenderType renderType = RenderType.csv;
                        String deviceId = null, tonerId = null;
                        boolean incUnmanaged = false;
                        if (params.hasParameter("deviceId")) {
                            deviceId = params.getParameter("deviceId");
                            incUnmanaged = true;
                        }
                        if (params.hasParameter("tonerId")) {
                            tonerId = params.getParameter("tonerId");
                            incUnmanaged = true;
                        }
                        if (params.getParameter("format").equals("excel")) {
                            renderType = RenderType.excel;
                            suffix = ".xlsx";
                        }
                        result = new JSONResult(req, resp);
                        String name = "OrderHistory_" + StringUtils.FormatDateTimeShort(new Date());;
                        result.fileName = sessionTemp + "/" + name + suffix;
                        OutputStream out = new FileOutputStream(result.fileName);
                        TonerStatistics tonerStatistics = new TonerStatistics(params.getAgentData().getStoreHandler());
                        tonerStatistics.exportTonerOrderHistory(login, deviceId, tonerId, periodYear, periodMonth, periodStart, periodEnd, incUnmanaged, params.getFilterString(), out, name, renderType);
                        out.close();
                        result.success = true;
                    }
                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                // Exports counter history without device scope, passing false for the flag as the
                // counterHistory list does.
                case "/exportCounterHistory":
                    try {
                        String suffix = ".csv";
                        RenderType renderType = RenderType.csv;
                        if (params.getParameter("format").equals("excel")) {
                            renderType = RenderType.excel;
                            suffix = ".xlsx";
                        }
                        result = new JSONResult(req, resp);
                        String name = "ClicksHistory_" + StringUtils.FormatDateTimeShort(new Date());;
                        result.fileName = sessionTemp + "/" + name + suffix;
                        OutputStream out = new FileOutputStream(result.fileName);
                        CounterStatistics counterStatistics = new CounterStatistics(params.getAgentData().getStoreHandler());
                        counterStatistics.exportCounterHistory(login, periodYear, periodMonth, periodStart, periodEnd, false, params.getFilterString(), out, name, renderType);
                        out.close();
                        result.success = true;
                    }
                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                // Export form of counterLevelHistory; periodStart is read here for the same reason
                // as in that case.
                case "/exportCounterLevelHistory":
                    try {
                        if (params.hasParameter("periodStart"))
                            periodStart = params.getParameterAsDate("periodStart");
                        String suffix = ".csv";
                        RenderType renderType = RenderType.csv;
                        if (params.getParameter("format").equals("excel")) {
                            renderType = RenderType.excel;
                            suffix = ".xlsx";
                        }
                        result = new JSONResult(req, resp);
                        String name = "CounterHistory_" + StringUtils.FormatDateTimeShort(new Date());;
                        result.fileName = sessionTemp + "/" + name + suffix;
                        OutputStream out = new FileOutputStream(result.fileName);
                        CounterStatistics counterStatistics = new CounterStatistics(params.getAgentData().getStoreHandler());
                        counterStatistics.exportCounterLevelHistory(login, periodYear, periodMonth, periodStart, periodEnd, false, params.getFilterString(), out, name, renderType);
                        out.close();
                        result.success = true;
                    }
                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                // Exports toner change history; as in changeHistory, a deviceId or tonerId sets
                // incUnmanaged.
                case "/exportChangeHistory":
                    try {
                        String suffix = ".csv";
                        RenderType renderType = RenderType.csv;
                        String deviceId = null, tonerId = null;
                        boolean incUnmanaged = false;
                        if (params.hasParameter("deviceId")) {
                            deviceId = params.getParameter("deviceId");
                            incUnmanaged = true;
                        }
                        if (params.hasParameter("tonerId")) {
                            tonerId = params.getParameter("tonerId");
                            incUnmanaged = true;
                        }
                        if (params.getParameter("format").equals("excel")) {
                            renderType = RenderType.excel;
                            suffix = ".xlsx";
                        }
                        result = new JSONResult(req, resp);
                        String name = "ChangeHistory_" + StringUtils.FormatDateTimeShort(new Date());;
                        result.fileName = sessionTemp + "/" + name + suffix;
                        OutputStream out = new FileOutputStream(result.fileName);
                        TonerStatistics tonerStatistics = new TonerStatistics(params.getAgentData().getStoreHandler());
                        String filter = params.getFilterString();
                        tonerStatistics.exportTonerChangeHistory(login, deviceId, tonerId, periodYear, periodMonth, periodStart, periodEnd, incUnmanaged, filter, out, name, renderType);
                        out.close();
                        result.success = true;
                    }
                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                // Exports toner level history with the deviceId and tonerId handling of
                // levelHistory.
                case "/exportLevelHistory":
                    try {
                        String suffix = ".csv";
                        RenderType renderType = RenderType.csv;
                        String deviceId = null, tonerId = null;
                        boolean incUnmanaged = false;
                        if (params.hasParameter("deviceId")) {
                            deviceId = params.getParameter("deviceId");
                            incUnmanaged = true;
                        }
                        if (params.hasParameter("tonerId")) {
                            tonerId = params.getParameter("tonerId");
                            incUnmanaged = true;
                        }
                        if (params.getParameter("format").equals("excel")) {
                            renderType = RenderType.excel;
                            suffix = ".xlsx";
                        }
                        result = new JSONResult(req, resp);
                        String name = "LevelHistory_" + StringUtils.FormatDateTimeShort(new Date());;
                        result.fileName = sessionTemp + "/" + name + suffix;
                        OutputStream out = new FileOutputStream(result.fileName);
                        TonerStatistics tonerStatistics = new TonerStatistics(params.getAgentData().getStoreHandler());
                        String filter = params.getFilterString();
                        // Unlike levelHistory, the starting-level condition is added only when a
                        // deviceId is given, so a toner-only or unscoped export uses the plain
                        // request filter.
                        if (!StringUtils.isNullOrEmpty(deviceId))
                            filter += tonerStatistics.getStartTonerLevelFilter(deviceId, tonerId, params.getAgentData().getConfigHandler().getSystemConfig().getMaxLevelHistoryDeep());
                        tonerStatistics.exportTonerLevelHistory(login, deviceId, tonerId, periodYear, periodMonth, periodStart, periodEnd, incUnmanaged, filter, out, name, renderType);
                        out.close();
                        result.success = true;
                    }
                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                // Exports alert history; deviceId alone scopes the query and sets incUnmanaged.
                case "/exportAlertHistory":
                    try {
                        String suffix = ".csv";
                        RenderType renderType = RenderType.csv;
                        String deviceId = null;
                        boolean incUnmanaged = false;
                        if (params.hasParameter("deviceId")) {
                            deviceId = params.getParameter("deviceId");
                            incUnmanaged = true;
                        }
                        if (params.getParameter("format").equals("excel")) {
                            renderType = RenderType.excel;
                            suffix = ".xlsx";
                        }
                        result = new JSONResult(req, resp);
                        String name = "AlertHistory_" + StringUtils.FormatDateTimeShort(new Date());;
                        result.fileName = sessionTemp + "/" + name + suffix;
                        OutputStream out = new FileOutputStream(result.fileName);
                        DeviceStatistics deviceStatistics = new DeviceStatistics(params.getAgentData().getStoreHandler());
                        deviceStatistics.exportAlertHistory(login, deviceId, periodYear, periodMonth, periodStart, periodEnd, incUnmanaged, params.getFilterString(), out, name, renderType);
                        out.close();
                        result.success = true;
                    }
                    catch (Exception e) {
                        errorCollector.handleException(e);
                    }
                    break;
                // An unknown path raises a localized invalid-call exception naming the path,
                // collected at once with false as the second argument to handleException.
                default:
                    try {
                        throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
                    }
                    catch (Exception e) {
                        errorCollector.handleException(e, false);
                    }
            }
        }
        // Error answer: success false, the collector's last message, the nested message of its
        // last error and the full error list as data.
        if (errorCollector.hasError()) {
            JSONResult<ErrorInfo> errResult = new JSONResult(req, resp);
            errResult.success = false;
            errResult.message = errorCollector.lastMessage;
            errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
            errResult.setData(errorCollector.getErrors());
            try {
                // If writing the error JSON itself fails, that exception is added too and the
                // client gets a plain HTTP 500 with the latest message.
                errResult.stream2Json();
            }
            catch (Exception e) {
                errorCollector.handleException(e);
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
            }
        }
        else {
            try {
                // Success answer: the case's result gets success and the message "success" here,
                // overwriting the flag an export already set. A streaming failure falls back to
                // HTTP 500 as in the error branch.
                result.success = true;
                result.message = "success";
                result.stream2Json();
            }
            catch (Exception e) {
                errorCollector.handleException(e);
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
            }
        }
        try {
            // Store handlers are cleaned up after the answer is written, and any failure here is
            // ignored, so it cannot change the response.
            params.getAgentData().cleanupStoreHandlers();
        }
        catch (Exception e){}
    }

}
