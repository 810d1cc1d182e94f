/*
 * Downloads a rescue database archive from the configured sync server once and unpacks it under
 * systemPath/dbRescue. getDBRescuePackage returns false without contacting the server whenever
 * that path already exists, and otherwise picks the HTTP or HTTPS transfer from the sync mode.
 * Both transfers configure proxy settings from NetworkConfig and send a GET with the agent id and
 * sync login. On 200 they write the body into systemPath/temp under a name taken from the
 * ArchiveName response header, then create the rescue directory and unzip into it. Status 403, 406
 * and any other code are logged and give false, while exceptions from the connection, file or zip
 * helpers reach the caller.
 */
package agent.watchdog;

import components.core.configuration.NetworkConfig;
import components.core.configuration.SyncConfig;
import components.core.sync.SyncModes;

import components.base.net.HTTPConnection;
import components.base.net.HTTPSConnection;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.ZipUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Paths;
import java.util.logging.Logger;

public class DBRescue {

    /**
     * The formats for 403 and 406 take one argument, the host:port string. syncErrorDefault also
     * takes the numeric status code.
     */
    private static final String syncError403 = "An authentication error occurred during sending Agentdata to Server: %s";
    private static final String syncError406 = "This Agent is not allowed to send agentdata to Server: %s";
    private static final String syncErrorDefault = "The Server: %s returned an unknown Errorcode: %d.";

    /**
     * The test is only whether the path exists, so an existing but empty dbRescue path also counts
     * as downloaded.
     */
    public static boolean hasRescueDb(String systemPath) throws Exception {
        String rescuePath = systemPath + "/dbRescue";
        if (FileUtils.exists(rescuePath)) {
            return true;
        }
        return false;
    }

    /**
     * Keeps only the text after the last '/' or '\', so a header value cannot place the archive
     * outside the temp directory. For example, "../x\\db.zip" becomes "db.zip". With no separator,
     * lastIndexOf gives -1 and the whole name is kept. A missing header is null, and
     * String.valueOf turns it into the name "null". Empty, "." and ".." are rejected.
     */
    private static String archiveFileName(String name) throws IOException {
        String fileName = String.valueOf(name);
        fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
            throw new IOException("Invalid archive name received from Server: " + name);
        }
        return fileName;
    }

    public static boolean getDBRescuePackage(Logger log, String systemPath, NetworkConfig networkConfig,
                                             SyncConfig syncConfig, String agentId) throws Exception {
        // Only deleting the rescue path lets a later call download again.
        if (hasRescueDb(systemPath)) {
            log.info("RescueDb already downloaded from from Server. Skipping new download");
            return false;
        }

        // Any mode that SyncModes maps to neither HTTP nor HTTPS ends in the default branch and
        // returns false.
        switch (SyncModes.get(syncConfig.getSyncMode())) {
            case HTTP:
                log.info("Trying to get RescueDb from Server: http://" + syncConfig.getSyncServerURL());
                return getByHTTP(log, systemPath, networkConfig, syncConfig, agentId);
            case HTTPS:
                log.info("Trying to get RescueDb from Server: https://" + syncConfig.getSyncServerURL());
                return getByHTTPS(log, systemPath, networkConfig, syncConfig, agentId);
            default:
                log.warning("receiving Server RescueDb not possible. Agent not Synced");
                return false;
        }

    }

    /**
     * Returns true only after the archive has been written and extracted. Error statuses return
     * false with a severe log entry.
     */
    private static boolean getByHTTP(Logger log, String systemPath, NetworkConfig networkConfig, SyncConfig syncConfig,
                                     String agentId) throws Exception {
        String rescuePath = systemPath + "/dbRescue";

        HTTPConnection http = new HTTPConnection();
        http.setTimeout(10000);
        http.setReadTimeout(90);
        http.setProxyServer(networkConfig.getProxyServer());
        http.setProxyPort(networkConfig.getProxyPort());
        http.setProxyUser(networkConfig.getProxyUser());
        http.setProxyPassword(networkConfig.getProxyPassword());
        http.setProxyUseDefault(networkConfig.isProxyUseDefault());

        String url = syncConfig.getSyncServerURL();
        // url is "host:port" without a scheme. The same string goes into the error messages below.
        url = url + ":" + syncConfig.getSyncServerPort();
        String urlPath = url + "/sync/getDBRescuePackage";
        http.sendGet(urlPath, agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd());

        int result = http.getResponse();
        switch (result) {
            case HttpURLConnection.HTTP_OK:
                InputStream stream = http.getResponseStream();
                // The header name is passed through archiveFileName before the temp path is built,
                // and that call throws IOException for unusable names.
                String dataArchive = systemPath + "/temp/" + archiveFileName(http.getConnection().getHeaderField("ArchiveName"));
                FileUtils.rewrite(stream, dataArchive);

                // The connection is closed once the body is on disk, before directory creation and
                // extraction.
                http.close();

                log.info("Received RescueDb from Server: http://" + syncConfig.getSyncServerURL());
                PathUtils.createDirectory(rescuePath);

                ZipUtils.unzipArchive(dataArchive, rescuePath, true);
                log.info("Extracted RescueDb to Directory" + rescuePath);
                return true;
            case HttpURLConnection.HTTP_FORBIDDEN:
                log.severe(String.format(syncError403, url));
                return false;
            case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                log.severe(String.format(syncError406, url));
                return false;
            default:
                log.severe(String.format(syncErrorDefault, url, result));
                return false;
        }
    }

    private static boolean getByHTTPS(Logger log, String systemPath, NetworkConfig networkConfig, SyncConfig syncConfig,
                                      String agentId) throws Exception {
        // Paths.get joins with the platform separator, so on Windows this yields
        // systemPath\dbRescue, unlike the string concatenation in getByHTTP.
        String rescuePath = Paths.get(systemPath, "/dbRescue").toString();

        HTTPSConnection http = new HTTPSConnection();
        http.setTimeout(10000);
        http.setReadTimeout(90);
        http.setTrusted(null);

        http.setProxyServer(networkConfig.getProxyServer());
        http.setProxyPort(networkConfig.getProxyPort());
        http.setProxyUser(networkConfig.getProxyUser());
        http.setProxyPassword(networkConfig.getProxyPassword());
        http.setProxyUseDefault(networkConfig.isProxyUseDefault());

        String url = syncConfig.getSyncServerURL();
        url = url + ":" + syncConfig.getSyncServerPort();
        String urlPath = url + "/sync/getDBRescuePackage";
        http.sendGet(urlPath, agentId, syncConfig.getSyncServerLoginName(), syncConfig.getSyncServerLoginPasswd());

        int result = http.getResponse();
        switch (result) {
            case HttpURLConnection.HTTP_OK:
                InputStream stream = http.getResponseStream();
                // The archive name is reduced the same way as in getByHTTP, and the archive is
                // still built with '/' concatenation.
                String dataArchive = systemPath + "/temp/" + archiveFileName(http.getConnection().getHeaderField("ArchiveName"));
                FileUtils.rewrite(stream, dataArchive);

                http.close();
                log.info("Received RescueDb from Server: https://" + syncConfig.getSyncServerURL());
                PathUtils.createDirectory(rescuePath);

                ZipUtils.unzipArchive(dataArchive, rescuePath, true);
                log.info("Extracted RescueDb to Directory " + rescuePath);
                return true;
            case HttpURLConnection.HTTP_FORBIDDEN:
                log.severe(String.format(syncError403, url));
                return false;
            case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                log.severe(String.format(syncError406, url));
                return false;
            default:
                log.severe(String.format(syncErrorDefault, url, result));
                return false;
        }
    }

}
