/*
 * Talks to the agent update server over HTTPS to check for a hotfix, download and validate its
 * archive, launch its updater, and post agent logs. getHotfixRequest fills an UpdateRequest from
 * runtime data. checkForHotFix sends it, getHotfix saves the archive in systemPath/temp, and
 * checkUpdate unpacks it and returns an UpdateInfo whose updatePath runUpdate hands to
 * updater.jar. The agent update URL inside UpdateConfig is shared mutable state: the two switch
 * methods overwrite it, and getHotfix and postLogFiles use whatever value it holds when called.
 * Server replies are Base64-encoded UpdateRequest objects, and any non-200 status becomes an
 * exception.
 */
package agent.watchdog;

import components.core.configuration.NetworkConfig;
import components.core.configuration.SyncConfig;
import components.core.configuration.TasksRunned;
import components.core.configuration.UpdateConfig;
import components.core.update.UpdateInfo;
import components.core.update.UpdateProductTypes;

import components.base.branding.Branding;
import components.base.net.HTTPSConnection;
import components.base.utils.FileUtils;
import components.base.utils.JavaProcess;
import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.utils.ZipUtils;
import components.base.version.UpdateRequest;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Properties;

public class Hotfix {

    /**
     * Takes the server's resultMessage. It is also used when a 200 reply reports success false.
     */
    private static final String updateServerError500 = "The Update Server has returned the Error: \"%s\".<br>The Request could not be sucessfully executed.";
    private static final String updateServerError = "The Updateserver has returned the resultcode: %d.<br>The Request could not be successfully executed.";

    /**
     * A null healthInfo gives an empty productId. productVersion and productMainVersion both
     * receive the same version string. productLine is the lower-cased specification title of the
     * agent.watchdog package.
     */
    public static UpdateRequest getHotfixRequest(TasksRunned healthInfo, String version, String build, Date releaseDate) {
        UpdateRequest updateRequest = new UpdateRequest();

        updateRequest.productId = healthInfo == null ? "" : healthInfo.getAgentId();
        updateRequest.productType = UpdateProductTypes.agentUpdate.getValue();
        updateRequest.productBrand = Branding.brand;
        updateRequest.osVersion = RuntimeUtils.getInstance().osVersion;
        updateRequest.osName = RuntimeUtils.getInstance().osName;
        updateRequest.osArch = RuntimeUtils.getInstance().osArch;
        updateRequest.javaVersion = RuntimeUtils.getInstance().javaVersion;
        updateRequest.javaVendor = RuntimeUtils.getInstance().javaVendor;
        updateRequest.javaMajorVersion = RuntimeUtils.getInstance().javaMajorVersion;
        updateRequest.javaSpecVersion = RuntimeUtils.getInstance().javaSpecVersion;
        updateRequest.productLine = RuntimeUtils.getInstance().getPackage("agent.watchdog").specificationTitle.toLowerCase();
        updateRequest.productBuildno = build;
        updateRequest.productVersion = version;
        updateRequest.productMainVersion = version;
        updateRequest.productReleaseDate = releaseDate;

        return updateRequest;
    }

    public static boolean switchToSyncServerUpdateURL(UpdateConfig uConfig, SyncConfig sConfig) throws Exception {
        if (!StringUtils.isNullOrEmpty(uConfig.getTestMode())) {
            return false;
        }

        if (!sConfig.isDirectSync()) {
            return false;
        }

        URL url = new URL(uConfig.getAgentUpdateUrl());
        String host = url.getHost();

        if (host.equalsIgnoreCase(sConfig.getSyncServerURL()) && url.getPort() == sConfig.getSyncServerPort()) {
            return false;
        }

        URL target = new URL("https", sConfig.getSyncServerURL(), sConfig.getSyncServerPort(), url.getFile());

        uConfig.setAgentUpdateUrl(target.toExternalForm());

        return true;
    }

    /**
     * In test mode the URL is kept. Otherwise it is reset to whatever a freshly constructed
     * UpdateConfig holds. The method returns true in both cases.
     */
    public static boolean switchToNormalUpdateURL(UpdateConfig uConfig) throws Exception {
        if (!StringUtils.isNullOrEmpty(uConfig.getTestMode())) {
            return true;
        }
        UpdateConfig u = new UpdateConfig();
        uConfig.setAgentUpdateUrl(u.getAgentUpdateUrl());
        return true;
    }

    public static UpdateRequest checkForHotFix(UpdateRequest uRequest, UpdateConfig updateConfig, NetworkConfig networkConfig, SyncConfig sConfig) throws Exception {
        HTTPSConnection http = getHTTPSConnection(networkConfig);

        uRequest.autoRequest = true;
        // Resetting first means a switch to the sync server from an earlier call is undone before
        // each check.
        switchToNormalUpdateURL(updateConfig);
        try {
            http.sendUpdateRequest((updateConfig).getAgentUpdateUrl() + "/checkhotFix", uRequest.productId,
                    (updateConfig).getUpdateLogin(), (updateConfig).getUpdatePasswd(), uRequest);
        } catch (Exception e) {
            // Only one retry is made. If no switch is possible, the original exception is
            // rethrown. If the retry also fails, its exception propagates and the URL stays
            // switched.
            if (!switchToSyncServerUpdateURL(updateConfig, sConfig)) {
                throw e;
            }
            http.sendUpdateRequest((updateConfig).getAgentUpdateUrl() + "/checkhotFix", uRequest.productId,
                    (updateConfig).getUpdateLogin(), (updateConfig).getUpdatePasswd(), uRequest);
        }
        // A 200 reply is successful only if the decoded success flag is true. A 500 reply carries
        // a decoded error message, and any other code is reported by number.
        if (http.getResponse() == HttpURLConnection.HTTP_OK) {
            StringWriter base64String = new StringWriter();
            FileUtils.rewrite(http.getResponseStream(), base64String);
            UpdateRequest uResponse = UpdateRequest.fromBase64(base64String.toString());
            if (uResponse.success) {
                return uResponse;
            } else {
                throw new Exception(String.format(updateServerError500, uResponse.resultMessage));
            }
        } else if (http.getResponse() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            StringWriter base64String = new StringWriter();
            FileUtils.rewrite(http.getResponseStream(), base64String);
            UpdateRequest uResponse = UpdateRequest.fromBase64(base64String.toString());
            throw new Exception(String.format(updateServerError500, uResponse.resultMessage));
        } else {
            throw new Exception(String.format(updateServerError, http.getResponse()));
        }
    }

    /**
     * Uses the current update URL, which may still point to the sync server after checkForHotFix.
     * The archive is saved as systemPath/temp/ plus uRequest.updateFileName, so the caller must
     * set that name beforehand, typically from the check response.
     */
    public static UpdateInfo getHotfix(String systemPath, UpdateConfig updateConfig, NetworkConfig networkConfig,
                                       UpdateRequest uRequest) throws Exception {
        HTTPSConnection http = getHTTPSConnection(networkConfig);

        http.sendUpdateRequest((updateConfig).getAgentUpdateUrl() + "/getHotfix", uRequest.productId,
                updateConfig.getUpdateLogin(), (updateConfig).getUpdatePasswd(), uRequest);
        if (http.getResponse() == HttpURLConnection.HTTP_OK) {
            String success = http.getHeaderField("Success");
            // The Success header decides how the body is read: when it is "true" the body is the
            // archive, otherwise it is a Base64 UpdateRequest holding the error.
            if (success.equals("true")) {
                String temp = systemPath + "/temp";

                FileUtils.rewrite(http.getResponseStream(), temp + '/' + uRequest.updateFileName);
                return checkUpdate(temp, temp + '/' + uRequest.updateFileName);
            } else {
                StringWriter base64String = new StringWriter();
                FileUtils.rewrite(http.getResponseStream(), base64String);
                UpdateRequest uResponse = UpdateRequest.fromBase64(base64String.toString());
                throw new Exception(String.format(updateServerError500, uResponse.resultMessage));
            }
        } else {
            throw new Exception(String.format(updateServerError, http.getResponse()));
        }

    }

    /**
     * Unpacks into a new directory under tempPath whose name starts with "agentUpdate", and
     * deletes the archive before validating. The package counts as valid only with
     * lib/version.nfo, lib/brand.nfo and updater.jar present. updateVersion is the version.agent
     * property, null if that key is absent.
     */
    public static UpdateInfo checkUpdate(String tempPath, String archive) throws Exception {
        boolean failed = false;

        String exportDir = Files.createTempDirectory(Paths.get(tempPath), "agentUpdate").toAbsolutePath().toString();

        ZipUtils.unzipArchive(archive, exportDir, false);
        PathUtils.delete(archive, false);

        // failed is set only by the three presence checks, so the finally block deletes the export
        // directory only for a package missing one of them. A valid package's directory is kept
        // for runUpdate.
        try {
            Properties version = null, brand = null;

            if (!FileUtils.exists(exportDir + "/lib/version.nfo")) {
                failed = true;
                throw new Exception("Invalid Hotfix Package");
            }

            version = new Properties();
            version.load(new FileInputStream(exportDir + "/lib/version.nfo"));

            if (!FileUtils.exists(exportDir + "/lib/brand.nfo")) {
                failed = true;
                throw new Exception("Invalid Hotfix Package");
            }
            brand = new Properties();
            brand.load(new FileInputStream(exportDir + "/lib/brand.nfo"));

            if (!FileUtils.exists(exportDir + "/updater.jar")) {
                failed = true;
                throw new Exception("Invalid Hotfix Package");
            }

            UpdateInfo info = new UpdateInfo();
            info.updatePath = exportDir;
            info.updateVersion = version.getProperty("version.agent");
            return info;
        } finally {
            if (failed) {
                PathUtils.delete(exportDir, true);
            }
        }
    }

    /**
     * Blocks until updater.jar exits, passing the update directory, the lower-cased product line,
     * the system path and the service name. On an OS detected as neither Unix nor Windows, nothing
     * is run.
     */
    public static void runUpdate(String systemPath, String updatePath) throws Exception {
        if (RuntimeUtils.getInstance().isUnix()) {
            JavaProcess.execJarWait(updatePath + "/updater.jar", updatePath, RuntimeUtils.getInstance().
                    getPackage("agent.watchdog").
                    specificationTitle.toLowerCase(), systemPath, Branding.agentNixServiceName);
        } else if (RuntimeUtils.getInstance().isWindows()) {
            JavaProcess.execJarWait(updatePath + "/updater.jar", updatePath, RuntimeUtils.getInstance().
                    getPackage("agent.watchdog").
                    specificationTitle.toLowerCase(), systemPath, Branding.agentWinServiceName);
        }
    }

    /**
     * Posts the fixed text "Not send" under the name agentLogs_<agentId>.zip, and the logExport
     * temp directory is removed in finally. The method returns true or throws, because every
     * unsuccessful path raises an exception. It can set uRequest.updateAvailable to true but never
     * clears it.
     */
    public static boolean postLogFiles(String agentId, String systemPath, UpdateConfig updateConfig, NetworkConfig networkConfig,
                                       UpdateRequest uRequest, SyncConfig sConfig) throws Exception {
        boolean result = false;

        String tempPath = systemPath + "/temp";

        String exportDir = Files.createTempDirectory(Paths.get(tempPath), "logExport").toAbsolutePath().toString();
        try {
            String str = "Not send";
            InputStream stream = new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8));
            // The length is the UTF-8 byte count, 8 for "Not send", which matches the bytes in the
            // stream.
            long fileSize = str.getBytes(StandardCharsets.UTF_8).length;

            HTTPSConnection http = getHTTPSConnection(networkConfig);

            http.sendPost((updateConfig).getAgentUpdateUrl() + "/postAgentLogs", stream, "agentLogs_" + agentId + ".zip", agentId,
                    updateConfig.getUpdateLogin(), (updateConfig).getUpdatePasswd(), fileSize, uRequest);

            if (http.getResponse() == HttpURLConnection.HTTP_OK) {
                StringWriter base64String = new StringWriter();
                FileUtils.rewrite(http.getResponseStream(), base64String);

                UpdateRequest uResponse = UpdateRequest.fromBase64(base64String.toString());
                if (uResponse.success) {
                    result = true;
                    if (uResponse.updateAvailable) {
                        uRequest.updateAvailable = true;
                    }
                } else {
                    throw new Exception(String.format(updateServerError500, uResponse.resultMessage));
                }
            } else {
                throw new Exception(String.format(updateServerError, http.getResponse()));
            }

            stream.close();
        } finally {
            PathUtils.delete(exportDir, true);
        }

        return result;
    }

    /**
     * Shared by all requests in this class: a 10000 timeout, a read timeout of 90, and the proxy
     * host, port, credentials and default-proxy flag from NetworkConfig.
     */
    private static HTTPSConnection getHTTPSConnection(NetworkConfig networkConfig) {
        HTTPSConnection http = new HTTPSConnection();
        http.setTimeout(10000);
        http.setReadTimeout(90);
        http.setTrusted(null);

        http.setProxyServer(networkConfig.getProxyServer());
        http.setProxyPort(networkConfig.getProxyPort());
        http.setProxyUser(networkConfig.getProxyUser());
        http.setProxyPassword(networkConfig.getProxyPassword());
        http.setProxyUseDefault(networkConfig.isProxyUseDefault());
        return http;
    }

}
